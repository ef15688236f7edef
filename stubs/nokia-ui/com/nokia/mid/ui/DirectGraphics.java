/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: pixel access to a
 * Graphics in 16-bit 4444 ARGB. DirectUtils.getDirectGraphics hands out the implementation.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {

    /** One short a pixel: 4 bits each of alpha, red, green and blue. */
    int TYPE_USHORT_4444_ARGB = 4444;

    void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width,
            int height, int format);

    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x,
            int y, int width, int height, int manipulation, int format);

    void setARGBColor(int argbColor);
}
