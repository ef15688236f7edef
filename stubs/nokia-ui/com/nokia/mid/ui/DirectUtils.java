/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves: real pixel work over
 * MIDP 2.0. Images are decoded by the phone runtime; pixels go to and from 4444 ARGB through
 * Image.getRGB and Graphics.drawRGB, alpha kept.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

    /**
     * Decodes the image. MIDP lets only mutable images hand out a Graphics, and those have no
     * alpha, so the decoded image is wrapped: its Graphics reads the decoded pixels.
     */
    public static Image createImage(byte[] imageData, int imageOffset, int imageLength) {
        return new DecodedImage(Image.createImage(imageData, imageOffset, imageLength));
    }

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new PixelGraphics(g);
    }

    static class DecodedImage extends Image {
        final Image decoded;

        DecodedImage(Image decoded) {
            this.decoded = decoded;
        }

        public Graphics getGraphics() {
            return new ImageGraphics(decoded);
        }

        public int getWidth() {
            return decoded.getWidth();
        }

        public int getHeight() {
            return decoded.getHeight();
        }
    }

    /** The Graphics of a decoded image: it only lets its pixels be read. */
    static class ImageGraphics extends Graphics {
        final Image source;

        ImageGraphics(Image source) {
            this.source = source;
        }
    }

    static class PixelGraphics implements DirectGraphics {
        private final Graphics g;

        PixelGraphics(Graphics g) {
            this.g = g;
        }

        public void getPixels(short[] pixels, int offset, int scanlength, int x, int y,
                int width, int height, int format) {
            int[] argb = new int[width * height];
            ((ImageGraphics) g).source.getRGB(argb, 0, width, x, y, width, height);
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int p = argb[row * width + col];
                    pixels[offset + row * scanlength + col] = (short) (((p >>> 28) << 12)
                            | (((p >> 20) & 0xF) << 8) | (((p >> 12) & 0xF) << 4)
                            | ((p >> 4) & 0xF));
                }
            }
        }

        /**
         * The runtime's drawRGB refuses pixels outside its target, so only the part inside the
         * clip rectangle is drawn.
         */
        public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                int x, int y, int width, int height, int manipulation, int format) {
            int left = Math.max(x, g.getClipX());
            int top = Math.max(y, g.getClipY());
            int right = Math.min(x + width, g.getClipX() + g.getClipWidth());
            int bottom = Math.min(y + height, g.getClipY() + g.getClipHeight());
            if (left >= right || top >= bottom) {
                return;
            }
            int w = right - left;
            int h = bottom - top;
            int[] argb = new int[w * h];
            for (int row = 0; row < h; row++) {
                int from = offset + (row + top - y) * scanlength + (left - x);
                for (int col = 0; col < w; col++) {
                    int p = pixels[from + col];
                    argb[row * w + col] = (((p >> 12) & 0xF) * 0x11) << 24
                            | (((p >> 8) & 0xF) * 0x11) << 16 | (((p >> 4) & 0xF) * 0x11) << 8
                            | (p & 0xF) * 0x11;
                }
            }
            g.drawRGB(argb, 0, w, left, top, w, h, transparency);
        }

        /** MIDP fills have no alpha, so the colour is set without it. */
        public void setARGBColor(int argbColor) {
            g.setColor(argbColor & 0xFFFFFF);
        }
    }
}
