// Stand-in for Nokia's UI API, which no registry serves: only what SpriteFont calls.
package com.nokia.mid.ui;

public interface DirectGraphics
{
	/**
	 * Draws 4444 ARGB pixels read from offset, scanlength per row. manipulation is FLIP_HORIZONTAL
	 * 0x2000 and/or FLIP_VERTICAL 0x4000 ORed with a counter-clockwise rotation of 0, 90, 180 or
	 * 270 degrees; the top-left corner of the result goes at (x, y).
	 */
	void drawPixels( short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format );
}
