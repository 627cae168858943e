/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves. Only the
 * members that the game calls, working on MicroEmulator's Graphics and images. It uses only java.*
 * and javax.* classes: MicroEmulator's window loads its own org.microemu classes a second time for
 * the MIDlet, and the MIDlet's copies find no device.
 */
package com.nokia.mid.ui;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new Direct(g);
    }

    /** A mutable image with an alpha channel, filled with argb; 0 makes it fully transparent. */
    public static Image createImage(int width, int height, int argb) {
        return new ArgbImage(width, height, argb);
    }

    /** MicroEmulator's own mutable images are opaque RGB, so this one keeps its pixels itself. */
    static class ArgbImage extends Image {
        private BufferedImage img;

        ArgbImage(int width, int height, int argb) {
            img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Arrays.fill(((DataBufferInt) img.getRaster().getDataBuffer()).getData(), argb);
        }

        public Graphics getGraphics() {
            return new ArgbGraphics(this);
        }

        public int getWidth() {
            return img.getWidth();
        }

        public int getHeight() {
            return img.getHeight();
        }

        public void getRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height) {
            img.getRGB(x, y, width, height, rgbData, offset, scanlength);
        }
    }

    /** Draws into an ArgbImage: drawImage at the top left, the one call that the game makes. */
    static class ArgbGraphics extends Graphics {
        private ArgbImage image;

        ArgbGraphics(ArgbImage image) {
            this.image = image;
        }

        /** Draws src over the image, so where the image is transparent src keeps its own alpha. */
        public void drawImage(Image src, int x, int y, int anchor) {
            BufferedImage pixels = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
            src.getRGB(((DataBufferInt) pixels.getRaster().getDataBuffer()).getData(), 0, src.getWidth(), 0, 0,
                    src.getWidth(), src.getHeight());
            image.img.createGraphics().drawImage(pixels, x, y, null);
        }
    }

    static class Direct implements DirectGraphics {
        private Graphics g;

        Direct(Graphics g) {
            this.g = g;
        }

        public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
            if (manipulation == FLIP_HORIZONTAL) {
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
            } else {
                g.drawImage(img, x, y, anchor);
            }
        }

        /**
         * Goes through an image and Graphics.drawImage, which honours alpha, the clip and the
         * translation; MicroEmulator's drawRGB honours none of them.
         */
        public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
                int width, int height, int manipulation, int format) {
            if (width <= 0 || height <= 0) {
                return;
            }
            int[] argb = new int[width * height];
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int p = pixels[offset + row * scanlength + col];
                    // each 4-bit channel n widens to the 8-bit n * 17 (0xn to 0xnn)
                    int c = ((p >> 12 & 0xf) << 24 | (p >> 8 & 0xf) << 16 | (p >> 4 & 0xf) << 8 | (p & 0xf)) * 17;
                    argb[row * width + (manipulation == FLIP_HORIZONTAL ? width - 1 - col : col)] = c;
                }
            }
            g.drawImage(Image.createRGBImage(argb, width, height, transparency), x, y, Graphics.TOP | Graphics.LEFT);
        }

        public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height,
                int format) {
            int[] argb = new int[width * height];
            // the game reads back only the images that createImage makes
            ((ArgbGraphics) g).image.getRGB(argb, 0, width, x, y, width, height);
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int c = argb[row * width + col];
                    pixels[offset + row * scanlength + col] =
                            (short) ((c >>> 28) << 12 | (c >> 20 & 0xf) << 8 | (c >> 12 & 0xf) << 4 | (c >> 4 & 0xf));
                }
            }
        }
    }
}
