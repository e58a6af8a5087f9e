// Stand-in for the Siemens phone's image extension (com.siemens.mp.ui.Image), which no registry
// serves. Only the members the game calls. Pixels are one byte each, packed as red 3 bits, green
// 3 bits, blue 2 bits; the images are mutable so that they can be mirrored in place.
package com.siemens.mp.ui;

import javax.microedition.lcdui.Graphics;

public class Image {

    public static javax.microedition.lcdui.Image createRGBImage(byte[] pixels, int width, int height, int depth) {
        int[] rgb = new int[width * height];
        for (int i = 0; i < rgb.length; i++) {
            int p = pixels[i] & 0xFF;
            rgb[i] = 0xFF000000 | ((p >> 5) * 255 / 7) << 16 | ((p >> 2 & 7) * 255 / 7) << 8 | (p & 3) * 85;
        }
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(width, height);
        image.getGraphics().drawRGB(rgb, 0, width, 0, 0, width, height, false);
        return image;
    }

    public static void mirrorImageHorizontally(javax.microedition.lcdui.Image image) {
        mirror(image, true);
    }

    public static void mirrorImageVertically(javax.microedition.lcdui.Image image) {
        mirror(image, false);
    }

    private static void mirror(javax.microedition.lcdui.Image image, boolean horizontally) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] rgb = new int[width * height];
        int[] mirrored = new int[rgb.length];
        image.getRGB(rgb, 0, width, 0, 0, width, height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int from = horizontally ? y * width + width - 1 - x : (height - 1 - y) * width + x;
                mirrored[y * width + x] = rgb[from];
            }
        }
        Graphics g = image.getGraphics();
        g.drawRGB(mirrored, 0, width, 0, 0, width, height, false);
    }
}
