/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. Only the member
 * GameScreen calls is here.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {

	/**
	 * Draws pixels of the given format; only 4444 (ARGB, 4 bits a channel) is supported.
	 */
	void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x,
			int y, int width, int height, int manipulation, int format);
}
