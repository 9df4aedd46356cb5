/*
 * Checks animation playback on a font whose two 1x1 frames are red and green. It ticks
 * drawAnimated with and without looping, checks the offset a record applies and the sequence
 * lookups, and checks that a frame number above 127 reads back whole.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AnimationTest extends DrawTest
{
	/**
	 * Sequence 0 shows red frame 0 offset by dx -2 for 2 ticks, then green frame 1 for 1;
	 * sequence 1 names frame 200.
	 */
	static SpriteFont font()
	{
		Pack p = new Pack();
		p.images = new int[][] { { 1, 1, 1 }, { 1, 1, 2 } };
		p.glyphs = new int[][] { { 0, 0, 0 }, { 1, 0, 0 } };
		// -2 reaches the buffer as byte 254, because ByteArrayOutputStream.write keeps only the
		// low 8 bits.
		p.anim = new int[] { 0, 2, -2, 0, 0, 1, 1, 0, 0, 0, 200, 1, 0, 0, 0 };
		p.seqs = new int[] { 2, 0, 1, 2 };
		return new SpriteFont( p.build(), 0, 0 );
	}

	@Test
	public void playback()
	{
		SpriteFont font = font();
		font.prepareFrames( 0, 0, -1, -1 );
		int[] held = new int[ 4 ], looped = new int[ 4 ];
		font.setAnimation( 0, false );
		for( int i = 0; i < 4; i++ )
			held[ i ] = font.drawAnimated( g, 5, 5, 0, 0, 0 );
		assertArrayEquals( new int[] { 0, 1, 1, 1 }, held );
		assertEquals( 1, font.getCurrentFrame() );
		font.setAnimation( 0, true );
		for( int i = 0; i < 4; i++ )
			looped[ i ] = font.drawAnimated( g, 5, 5, 0, 0, 0 );
		assertArrayEquals( new int[] { 0, 1, 0, 0 }, looped );
		// Frame 0 at x 5 with dx -2 leaves red at x 3; frame 1, with no offset, leaves green at x
		// 5.
		assertEquals( "r.g|", area( 3, 5, 3, 1 ) );
		assertEquals( 2, font.getSequenceDuration( 0 ) );
		assertEquals( 1, font.getFrameIndexAt( 0, 1 ) );
		font.drawFrameScaled( g, 0, 0, 10, 10, 0, 0, 0 );
		assertEquals( ".r.|", area( 7, 10, 3, 1 ) );
	}

	@Test
	public void currentFrameAbove127()
	{
		SpriteFont font = font();
		font.setAnimation( 1, true );
		// Read as a signed byte, 200 would come back as -56.
		assertEquals( 200, font.getFrameIndexAt( 1, 0 ) );
		assertEquals( 200, font.getCurrentFrame() );
	}
}
