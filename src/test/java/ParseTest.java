/*
 * Parses the same two-part glyph with the optional sections and narrow fields off and then on.
 * Separately, it checks that a changed first byte stops parsing before frames or animation are
 * read.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ParseTest extends DrawTest
{
	@Test
	public void twoPartFrameAcrossSectionFlags()
	{
		int[] variants = { 0x10101, 0x10101 | 0x2 | 0x400 | 0x800 | 0x1000 | 0x2000 | 0x80000 };
		for( int v = 0; v < 2; v++ )
		{
			clear();
			Pack p = new Pack();
			p.flags = variants[ v ];
			// the second variant has an unused entry, 8888 palettes and RLE images
			p.images = v == 0 ? new int[][] { { 2, 2, 1 }, { 3, 1, 2, 0, 2 } }
					: new int[][] { { 2, 2, 1 }, null, { 3, 1, 2, 0, 2 } };
			p.glyphs = new int[][] { { 0, 0, 0 }, { 0, 0, 0, 1 + v, 1, 2 } };
			p.anim = new int[] { 0, 1, 0, 0, 0 };
			p.seqs = new int[] { 1, 0 };
			if( v == 1 )
			{
				p.pixFmt = 0x8888;
				p.comp = 10225;
			}
			SpriteFont font = new SpriteFont( p.build(), 0, 0 );
			font.drawFrame( g, 1, 2, 1, 0, 0, 0 );
			// Glyph 1's 2x2 red part starts at (2, 1), and its green-gap-green part starts 1 right
			// and 2 down at (3, 3).
			assertEquals( "......|..rr..|..rr..|...g.g|", area( 0, 0, 6, 4 ) );
			assertEquals( 1, font.getSequenceDuration( 0 ) );
		}
	}

	@Test
	public void otherFirstValueParsesNothing()
	{
		byte[] buf = new Pack().build();
		buf[ 0 ]--;
		SpriteFont font = new SpriteFont( buf, 0, 0 );
		assertEquals( 0, font.frameCount );
		assertNull( font.animData );
	}
}
