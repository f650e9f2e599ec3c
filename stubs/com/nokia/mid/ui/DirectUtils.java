/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves: getDirectGraphics wraps a
 * MIDP Graphics, and drawPixels in format 4444 converts each pixel to ARGB8888 and draws it as an
 * RGB image, which the emulator blends by its alpha.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			// The manipulation argument is ignored here, unlike the Nokia UI API, which flips or
			// rotates the pixels by it.
			public void drawPixels(short[] pixels, boolean transparency, int offset,
					int scanlength, int x, int y, int width, int height, int manipulation,
					int format) {
				if (format != TYPE_USHORT_4444_ARGB) {
					throw new IllegalArgumentException("format " + format);
				}
				int[] rgb = new int[width * height];
				for (int row = 0; row < height; row++) {
					for (int col = 0; col < width; col++) {
						int p = pixels[offset + row * scanlength + col] & 0xFFFF;
						int argb = 0;
						for (int shift = 0; shift < 16; shift += 4) {
							argb |= ((p >> shift) & 0xF) * 0x11 << (shift * 2);
						}
						if (!transparency) {
							argb |= 0xFF000000;
						}
						rgb[row * width + col] = argb;
					}
				}
				g.drawImage(Image.createRGBImage(rgb, width, height, transparency), x, y,
						Graphics.TOP | Graphics.LEFT);
			}
		};
	}
}
