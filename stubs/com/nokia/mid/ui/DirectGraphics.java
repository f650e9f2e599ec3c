/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. Only the member
 * GameScreen calls and the format it passes are here.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {

	/**
	 * ARGB, 4 bits a channel, one pixel to a short.
	 */
	int TYPE_USHORT_4444_ARGB = 4444;

	/**
	 * Draws pixels of the given format; only TYPE_USHORT_4444_ARGB is supported.
	 */
	void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x,
			int y, int width, int height, int manipulation, int format);
}
