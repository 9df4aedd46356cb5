/*
 * Static drawing state that SpriteFont reads: a scratch table, a draw mode, the current Graphics
 * with its DirectGraphics, and offsets that translate keeps equal to the sum of all translations
 * made through it.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

/**
 * The game's screen state, with the members SpriteFont reads. offsetX and offsetY hold the
 * translation made through translate.
 */
final class Screen
{
	static int[] scratchTable;
	// 16 turns on SpriteFont.drawFrame's off-screen culling
	static int drawMode;
	static int offsetX, offsetY;
	static Graphics screenGraphics;
	static DirectGraphics screenDirectGraphics;

	static void translate( Graphics g, int x, int y )
	{
		g.translate( x, y );
		offsetX += x;
		offsetY += y;
	}
}
