/*
 * Draws a red-then-transparent frame through framebuffer formats 1 and 2, and a 3x3 frame packed
 * at 4, 2 and 1 bits per index, checking the pixels each gives.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FormatTest extends DrawTest
{
	@Test
	public void framebufferFormats()
	{
		for( int format = 1; format <= 2; format++ )
		{
			clear();
			Pack p = new Pack();
			// red then pink
			p.images = new int[][] { { 2, 1, 1, 0 } };
			p.pals = new int[][] { Pack.PAL, Pack.PAL };
			SpriteFont font = new SpriteFont( p.build(), 0, format );
			// format 2 is unpacked as it is drawn
			if( format == 1 )
				font.prepareFrames( 0, 0, -1, -1 );
			Screen.translate( g, 0, 1 );
			// version 0 is alpha 0
			font.drawFrame( g, 0, 0, 0, 0, 0, 0 );
			font.version = 15;
			font.drawFrame( g, 0, 2, 2, 1, 0, 0 );
			font.drawFrame( g, 0, 0, 4, 0, 0, 0 );
			// After the 1-pixel translation, the version 0 draw leaves row 1 empty. The mirrored
			// draw at (2, 2) puts red at x 1 of row 3, and the plain one at row 5 starts red at x
			// 0.
			assertEquals( "..|..|.r|..|r.|", area( 0, 1, 2, 5 ) );
		}
	}

	@Test
	public void lowBitDepths()
	{
		int[] comps = { 5632, 1024, 512 };
		for( int i = 0; i < 3; i++ )
		{
			clear();
			Pack p = new Pack();
			p.comp = comps[ i ];
			p.images = new int[][] { { 3, 3, 1, 0, 1, 0, 1, 0, 1, 1, 0 } };
			SpriteFont font = new SpriteFont( p.build(), 0, 1 );
			font.prepareFrames( 0, 0, -1, -1 );
			font.version = 15;
			font.drawFrame( g, 0, 0, 0, 0, 0, 0 );
			assertEquals( "r.r|.r.|rr.|", area( 0, 0, 3, 3 ) );
		}
	}
}
