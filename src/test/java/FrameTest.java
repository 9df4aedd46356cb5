/*
 * Checks where a 2x2 frame lands under transforms 1 to 4, and how drawMode 16 culls frames near
 * the screen edges, with isVisible applying the same limits. It also checks that getDirectGraphics
 * and initScratchTable reuse what Screen already holds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class FrameTest extends DrawTest
{
	// frame 0 is the 2x2 image "rg|bw"
	static SpriteFont font()
	{
		Pack p = new Pack();
		p.images = new int[][] { { 2, 2, 1, 2, 3, 4 } };
		return new SpriteFont( p.build(), 0, 0 );
	}

	@Test
	public void origins()
	{
		SpriteFont font = font();
		// mirrored frames extend left of and above x, y
		font.drawFrame( g, 0, 2, 0, 1, 0, 0 );
		font.drawFrame( g, 0, 5, 2, 2, 0, 0 );
		font.drawFrame( g, 0, 10, 2, 3, 0, 0 );
		font.drawFrame( g, 0, 12, 0, 4, 0, 0 );
		// Transform 1 fills x 0 and 1, left of x 2. Transform 2 fills rows 0 and 1, above y 2.
		// Transform 3 does both. Transform 4 turns the frame a quarter clockwise at (12, 0).
		assertEquals( "gr...bw.wb..br|wb...rg.gr..wg|", area( 0, 0, 14, 2 ) );
	}

	@Test
	public void culling()
	{
		SpriteFont font = font();
		// A new mutable MIDP image starts white, hence the w pixels. Its extra width lets a frame
		// reach screen x 177.
		image = Image.createImage( 200, 10 );
		g = image.getGraphics();
		Screen.drawMode = 16;
		Screen.translate( g, 20, 0 );
		font.drawFrame( g, 0, 156, 0, 0, 0, 0 );
		// at screen x 177
		font.drawFrame( g, 0, 157, 3, 0, 0, 0 );
		Screen.drawMode = 0;
		font.drawFrame( g, 0, 157, 6, 0, 0, 0 );
		assertEquals( "rgw|bww|www|www|www|www|wrg|", area( 176, 0, 3, 7 ) );
		// Top-left x -2 and 176 and y -2 and 208 pass, while x 177 and y -3 fail. Mirrored frame
		// 1, which reaches left of x, passes up to x 178.
		assertTrue( font.isVisible( 0, 176, 208, 0 ) && font.isVisible( 0, -2, -2, 0 ) && font.isVisible( 0, 178, 0, 1 ) );
		assertFalse( font.isVisible( 0, 177, 0, 0 ) || font.isVisible( 0, 0, -3, 0 ) || font.isVisible( 0, 179, 0, 1 ) );
	}

	@Test
	public void directGraphicsAndScratchTable()
	{
		DirectGraphics screen = DirectUtils.getDirectGraphics( g );
		Screen.screenGraphics = g;
		Screen.screenDirectGraphics = screen;
		assertSame( screen, SpriteFont.getDirectGraphics( g ) );
		Graphics other = Image.createImage( 4, 4 ).getGraphics();
		DirectGraphics own = SpriteFont.getDirectGraphics( other );
		assertNotSame( screen, own );
		// A Graphics other than Screen's gets its own DirectGraphics, and later calls for it
		// return that same object.
		assertSame( own, SpriteFont.getDirectGraphics( other ) );
		Screen.scratchTable = null;
		SpriteFont.initScratchTable();
		assertEquals( 1024, Screen.scratchTable. length );
		assertEquals( Integer.MIN_VALUE, Screen.scratchTable[ 1023 ] );
		Screen.scratchTable[ 0 ] = 5;
		SpriteFont.initScratchTable();
		// A table already present is kept, so the 5 survives the second call.
		assertEquals( 5, Screen.scratchTable[ 0 ] );
	}
}
