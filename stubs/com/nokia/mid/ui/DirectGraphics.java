/*
 * Stand-in for the Nokia UI API type com.nokia.mid.ui.DirectGraphics, which no package registry
 * serves. Only the members that SpriteSheet calls, done on MIDP Image.createRGBImage/drawRegion.
 * Mutable MIDP images are opaque, so a transparent pixel of one is kept as KEY_COLOUR
 * (no 4444 colour can equal it) and turned into alpha 0 when that image is drawn.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {

    private static final int FLIP_HORIZONTAL = 8192;
    private static final int FLIP_VERTICAL = 16384;
    static final int KEY_COLOUR = 0x010203;
    // MIDP transforms for a counter-clockwise rotation of 0, 90, 180, 270, then the same mirrored
    private static final int[] TRANSFORMS = {0, 6, 3, 5, 2, 4, 1, 7};

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void setARGBColor(int argb) {
        this.g.setColor((argb >>> 24) == 0 ? KEY_COLOUR : argb & 0xFFFFFF);
    }

    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format) {
        int[] rgb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                int alpha = transparency ? ((p >> 12) & 15) * 17 : 255;
                rgb[row * width + col] = (alpha << 24) | (((p >> 8) & 15) * 0x110000)
                        | (((p >> 4) & 15) * 0x1100) | ((p & 15) * 0x11);
            }
        }
        draw(rgb, x, y, width, height, Graphics.TOP | Graphics.LEFT, manipulation);
    }

    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] rgb = new int[width * height];
        image.getRGB(rgb, 0, width, 0, 0, width, height);
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xFFFFFF) == KEY_COLOUR) {
                rgb[i] = 0;
            }
        }
        draw(rgb, x, y, width, height, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor, manipulation);
    }

    private void draw(int[] rgb, int x, int y, int width, int height, int anchor, int manipulation) {
        // a vertical flip is a horizontal one turned by 180 degrees
        boolean mirror = ((manipulation & FLIP_HORIZONTAL) != 0) != ((manipulation & FLIP_VERTICAL) != 0);
        int rotation = (manipulation & ~(FLIP_HORIZONTAL | FLIP_VERTICAL))
                + ((manipulation & FLIP_VERTICAL) != 0 ? 180 : 0);
        int transform = TRANSFORMS[(mirror ? 4 : 0) + (rotation / 90) % 4];
        this.g.drawRegion(Image.createRGBImage(rgb, width, height, true), 0, 0, width, height,
                transform, x, y, anchor);
    }
}
