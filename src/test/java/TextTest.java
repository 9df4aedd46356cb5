/*
 * Checks text on a font of coloured blocks: measuring, palette switching with ^n, highlights in
 * braces, left, right and centred alignment, and the spacing of lines split by '|'.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

public class TextTest extends DrawTest
{
	/**
	 * Space is 2 wide, 'A' a red 3x3, 'B' a green 2x3, 'C', '1' and the braces' codes a blue 1x3
	 * and highlight frame 79 a white 3x1. Palette set 1 draws red as blue, green as red and blue
	 * as green.
	 */
	static SpriteFont font()
	{
		Pack p = new Pack();
		p.images = new int[][] { { 2, 3, 0 }, { 3, 3, 1 }, { 2, 3, 2 }, { 1, 3, 3 }, { 3, 1, 4 } };
		p.glyphs = new int[ 80 ][];
		for( int i = 0; i < 80; i++ )
			p.glyphs[ i ] = new int[ 0 ];
		p.glyphs[ 0 ] = new int[] { 0, 0, 0 };
		p.glyphs[ 33 ] = new int[] { 1, 0, 0 };
		p.glyphs[ 34 ] = new int[] { 2, 0, 0 };
		p.glyphs[ 35 ] = p.glyphs[ 17 ] = p.glyphs[ 59 ] = p.glyphs[ 61 ] = new int[] { 3, 0, 0 };
		p.glyphs[ 79 ] = new int[] { 4, 0, 0 };
		p.pals = new int[][] { Pack.PAL, { 0x0f0f, 0xf00f, 0xff00, 0xf0f0, 0xffff } };
		return new SpriteFont( p.build(), 0, 0 );
	}

	@Test
	public void measure()
	{
		font().measure( "{a}^1b C|A" );
		assertEquals( 8, SpriteFont.maxLineWidth );
		assertEquals( 7, SpriteFont.totalHeight );
	}

	@Test
	public void drawText()
	{
		SpriteFont font = font();
		font.prepareFrames( 0, 0, -1, -1 );
		font.prepareFrames( 1, 0, -1, -1 );
		font.drawText( g, "{A}B^1A B", 0, 0, 0 );
		// A is red with the white highlight over its top row, and B is green. After ^1, A is blue,
		// then comes a 2-wide space and a red B; the braces add no width.
		assertEquals( "wwwggbbb..rr.|rrrggbbb..rr.|", area( 0, 0, 13, 2 ) );
		// The set chosen by ^1 does not outlast the call.
		assertEquals( 0, font.getPaletteSet() );
		font.drawText( g, "BA", 20, 10, Graphics.RIGHT );
		font.drawText( g, "BA", 20, 20, Graphics.HCENTER );
		assertEquals( ".ggrrr...|", area( 14, 10, 9, 1 ) );
		// "BA" is 5 wide, so RIGHT at 20 starts it at x 15, and HCENTER at 20 - 5 / 2 = 18.
		assertEquals( "....ggrrr|", area( 14, 20, 9, 1 ) );
	}

	@Test
	public void drawTextUnprepared()
	{
		SpriteFont font = font();
		for( int y = 0; y < 8; y += 4 )
			font.drawText( g, "AB^1AB", 0, y, 0 );
		// Row 2 is the bottom of the first call and row 4 the top of the second. They match, and
		// set 1's colours appear without prepareFrames.
		assertEquals( "rrrggbbbrr|..........|rrrggbbbrr|", area( 0, 2, 10, 3 ) );
	}

	@Test
	public void drawLines()
	{
		SpriteFont font = font();
		font.prepareFrames( 0, 0, -1, -1 );
		// a highlighted line leaves the highlight's height below it
		assertFalse( font.drawAllLines( g, "{A}|B|C", 0, 0, 0 ) );
		// A's three rows, one row of spacing and the highlight's row put B at y 5; B's rows and
		// one spacing row put C at y 9.
		assertEquals( "w|r|r|.|.|g|g|g|.|b|b|b|.|", area( 0, 0, 1, 13 ) );
		// lines 1 and 2 end at y 10, so they start one line pitch above it
		assertFalse( font.drawLineRange( g, "A|B|C", 5, 10, Graphics.BOTTOM, 1, 2 ) );
		assertEquals( ".|g|g|g|.|b|b|b|.|", area( 5, 5, 1, 9 ) );
		assertTrue( font.drawLineRange( g, "A|B", 0, -30, 0, 0, 9999 ) );
		assertEquals( 2, SpriteFont.countLines( "A|B|C" ) );
	}
}
