/*
 * Checks which palette sets setPaletteSet accepts: only sets whose frames prepareFrames has made,
 * or that share them, while out-of-range sets are ignored.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PaletteTest extends DrawTest
{
	@Test
	public void paletteSets()
	{
		Pack p = new Pack();
		p.images = new int[][] { { 2, 1, 1, 2 } };
		p.pals = new int[][] { Pack.PAL, { 0x0f0f, 0xf00f, 0xff00, 0, 0 }, { 0x0f0f, 0xffff, 0xffff, 0, 0 } };
		SpriteFont font = new SpriteFont( p.build(), 0, 0 );
		// format 0 takes no set before it is prepared
		font.setPaletteSet( 1 );
		font.prepareFrames( 0, 0, -1, -1 );
		font.setPaletteSet( 1 );
		assertEquals( 0, font.getPaletteSet() );
		font.prepareFrames( 1, 0, -1, -1 );
		font.setPaletteSet( 1 );
		font.drawFrame( g, 0, 0, 0, 0, 0, 0 );
		// set 2 shares the frames prepared for set 1
		font.prepareFrames( 2, 0, -1, 1 );
		font.setPaletteSet( 2 );
		font.setPaletteSet( 3 );
		font.setPaletteSet( -1 );
		assertEquals( 2, font.getPaletteSet() );
		font.releasePacked();
		font.drawFrame( g, 0, 0, 1, 0, 0, 0 );
		// Row 1 matches row 0's blue and red rather than set 2's white, because set 2 draws with
		// set 1's frames, which still draw after releasePacked.
		assertEquals( "br|br|", area( 0, 0, 2, 2 ) );
	}
}
