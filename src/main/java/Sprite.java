import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * image wrapper that keeps raw pixels in a short array
 * short because 4444 ARGB pixels fit in 16bits
 */
public class Sprite {

    public short[] pixels; // 16bit ARGB pixels in row-major order

    public short width;
    public short height;
    public int transform = 0; // manipulation flags passed to drawPixels

    public static DirectGraphics directGraphics = null;

    // channel permutation table for applyEffect()
    // each entry picks the source byte for R, G and B
    public static byte[][] channelMaps = {
            {0, 1, 2}, {0, 2, 1}, {2, 0, 0}, {2, 2, 0},
            {0, 2, 2}, {2, 0, 2}, {0, 0, 0}, {1, 1, 1},
            {2, 2, 2}, {0, 0, 0}, {1, 1, 2}
    };

    public static int alignEven(int n) {
        return (n >> 1) << 1;
    }

    public static int alignTo4(int n) {
        return (n >> 2) << 2;
    }

    public static void resetLights() {
        try {
            DeviceControl.setLights(0, 100);
        } catch (Throwable ex) {
        }
    }

    // sub-region extract from another sprite
    public Sprite(Sprite src, int x, int y, int w, int h) {
        this.width = (short) w;
        this.height = (short) h;
        this.pixels = new short[w * h];

        for (int row = 0; row < h; row++) {
            System.arraycopy(src.pixels,
                    (row + y) * src.width + x,
                    this.pixels, row * w, w);
        }
    }

    // basic image load from resource file
    public Sprite(String path) throws Exception {
        byte[] imgData = HighscoreCanvas.readResource(path);
        Image img1 = DirectUtils.createImage(imgData, 0, imgData.length);
        imgData = null;
        this.width = (short) img1.getWidth();
        this.height = (short) img1.getHeight();
        DirectGraphics dg = DirectUtils.getDirectGraphics(img1.getGraphics());
        this.pixels = new short[this.width * this.height];
        dg.getPixels(this.pixels, 0, this.width, 0, 0, this.width, this.height, DirectGraphics.TYPE_USHORT_4444_ARGB);
        dg = null;
    }

    // image load with pixel effect applied
    public Sprite(String path, int effectIndex) throws Exception {
        byte[] imgData = HighscoreCanvas.readResource(path);
        if (effectIndex != 0) {
            applyEffect(imgData, effectIndex, false);
        }
        Image img1 = DirectUtils.createImage(imgData, 0, imgData.length);
        imgData = null;
        this.width = (short) img1.getWidth();
        this.height = (short) img1.getHeight();
        DirectGraphics dg = DirectUtils.getDirectGraphics(img1.getGraphics());
        this.pixels = new short[this.width * this.height];
        dg.getPixels(this.pixels, 0, this.width, 0, 0, this.width, this.height, DirectGraphics.TYPE_USHORT_4444_ARGB);
        dg = null;
    }

    public static void setTarget(Graphics g) {
        directGraphics = DirectUtils.getDirectGraphics(g);
    }

    public static void setColor(Graphics g, int color) {
        directGraphics.setARGBColor(color);
    }

    /**
     * recolors PNG data in place: permutes the RGB bytes of the chunk that
     * follows IHDR (the palette) and rewrites that chunk's CRC32
     */
    public static void applyEffect(byte[] png, int effectIndex, boolean flag) {
        try {
            int p = 33;                   // length field of the chunk after signature + IHDR
            int chunkLen = ((png[p] & 0xFF) << 24 | (png[p + 1] & 0xFF) << 16
                    | (png[p + 2] & 0xFF) << 8 | png[p + 3] & 0xFF);

            p += 4;                       // now at chunk type

            int crc = 0xFFFFFFFF;
            for (int i = 0; i < 4; i++) {
                crc = crc32Update(png[p + i], crc);
            }
            p += 4;                       // now at chunk data

            int mapIdx = effectIndex % channelMaps.length;

            int swapChannels = 1;
            int brightness = 0;
            int blueExtra = 0;

            for (int i = p; i < p + chunkLen; i += 3) {
                if (swapChannels != 0) {
                    byte c0 = png[i + channelMaps[mapIdx][0]];
                    byte c1 = png[i + channelMaps[mapIdx][1]];
                    byte c2 = png[i + channelMaps[mapIdx][2]];
                    png[i] = c0;
                    png[i + 1] = c1;
                    png[i + 2] = c2;
                }

                if (brightness != 0) {
                    png[i] = (byte) (Math.max(0, Math.min(0xFF, (png[i] & 0xFF) + brightness)) & 0xFF);
                    png[i + 1] = (byte) (Math.max(0, Math.min(0xFF, (png[i + 1] & 0xFF) + brightness)) & 0xFF);
                    png[i + 2] = (byte) (Math.max(0, Math.min(0xFF, (png[i + 2] & 0xFF) + brightness + blueExtra)) & 0xFF);
                }

                // keep CRC honest so the PNG still loads
                crc = crc32Update(png[i], crc);
                crc = crc32Update(png[i + 1], crc);
                crc = crc32Update(png[i + 2], crc);
            }

            // rewrite the chunk's CRC trailer
            crc = ~crc;
            int crcPos = 41 + chunkLen;  // chunk data start + chunkLen
            png[crcPos] = (byte) (crc >> 24);
            png[crcPos + 1] = (byte) (crc >> 16);
            png[crcPos + 2] = (byte) (crc >> 8);
            png[crcPos + 3] = (byte) crc;

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static int crc32Update(byte b, int crc) {
        crc ^= b & 0xFF;
        for (int i = 0; i < 8; i++) {
            if ((crc & 1) != 0) {
                crc = (crc >>> 1) ^ 0xEDB88320;
            } else {
                crc = crc >>> 1;
            }
        }
        return crc;
    }

    public void draw(Graphics g, int x, int y, int anchor) {
        if (x > -width
                && x <= HighscoreCanvas.screenWidth
                && y > -height
                && y <= HighscoreCanvas.screenHeight) {
            directGraphics.drawPixels(pixels, true,
                    0, width, x, y, width, height,
                    transform, DirectGraphics.TYPE_USHORT_4444_ARGB);
        }
    }
}
