import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Covers each combination of prepared or not and initCache's second argument 0 or 1. It checks
 * that scale 512 draws the 2x1 frame at double size, that the repeated draw counts as a hit, and
 * that disableScaling draws one pixel a pixel again.
 */
public class ScaleTest extends DrawTest
{
	@Test
	public void scaledFrames()
	{
		for( int i = 0; i < 4; i++ )
		{
			clear();
			Pack p = new Pack();
			p.images = new int[][] { { 2, 1, 1, 2 } };
			SpriteFont font = new SpriteFont( p.build(), 0, 0 );
			if( i >= 2 )
				font.prepareFrames( 0, 0, -1, -1 );
			font.setScale( 512 );
			font.enableScaling();
			font.initCache( 4, i % 2, 0 );
			font.drawFrame( g, 0, 1, 1, 0, 0, 0 );
			font.drawFrame( g, 0, 1, 1, 0, 0, 0 );
			assertEquals( "rrgg.|rrgg.|.....|", area( 1, 1, 5, 3 ) );
			assertEquals( 1, font.cacheHits );
			assertEquals( 2, font.cacheMisses );
			font.clearCache();
			font.disableScaling();
			clear();
			font.drawFrame( g, 0, 1, 1, 0, 0, 0 );
			assertEquals( "rg.|...|", area( 1, 1, 3, 2 ) );
		}
	}
}
