/*
 * Writes, low byte first, a header of 991, the flags and the image count. After them come image
 * sizes, glyph parts, each glyph's part count and start, metrics, optional extra bytes, animation,
 * the pixel format, palettes, the comp value and each image's length-prefixed index data. The
 * flags choose which sections appear and how wide some fields are, so a test sets flags, pixFmt or
 * comp before build.
 */
import java.io.ByteArrayOutputStream;

/**
 * Packs a SpriteFont buffer in the sections that flags select. Images are 4444 palette indices;
 * each glyph is a composite frame of (image, x, y) parts with tile metrics (0, 0, w, h) of its
 * first part's image.
 */
final class Pack
{
	// 0 transparent pink, 1 red, 2 green, 3 blue, 4 white
	static final int[] PAL = { 0x0f0f, 0xff00, 0xf0f0, 0xf00f, 0xffff };

	/**
	 * 0x10000 in flags adds the animation section. Any comp other than 5632, 1024 and 512 packs 8
	 * bits an index, and 10225 also adds runs.
	 */
	int flags = 0x10101, pixFmt = 0x4444, comp = 22018;
	int[][] pals = { PAL };
	// w, h, then w * h indices or a single index for all
	int[][] images = { { 2, 3, 1 } };
	int[][] glyphs = { { 0, 0, 0 } };
	// 5 bytes a record, and length, start a sequence
	int[] anim = {}, seqs = {};
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	private void u8( int... v )
	{
		for( int b : v )
			out.write( b );
	}

	private void u16( int... v )
	{
		for( int s : v )
			u8( s, s >> 8 );
	}

	byte[] build()
	{
		u16( 991, flags, flags >>> 16, images.length );
		for( int[] im : images )
			if( im == null )
				u8( 255, 0, 0, 0, 0, 0, 0 );
			else
			{
				if( ( flags & 0x2 ) != 0 )
					u8( 0, 0 );
				u8( im[ 0 ], im[ 1 ] );
			}
		int parts = 0;
		for( int[] gl : glyphs )
			parts += gl. length / 3;
		u16( parts );
		for( int[] gl : glyphs )
			for( int i = 0; i < gl. length; i += 3 )
				if( ( flags & 0x400 ) != 0 )
				{
					u8( gl[ i ] );
					u16( gl[ i + 1 ], gl[ i + 2 ] );
					u8( 0 );
				}
				else
					u8( gl[ i ], gl[ i + 1 ], gl[ i + 2 ], 0 );
		u16( glyphs. length );
		parts = 0;
		for( int[] gl : glyphs )
		{
			if( ( flags & 0x800 ) != 0 )
				u8( gl. length / 3 );
			else
				u16( gl. length / 3 );
			u16( parts );
			parts += gl. length / 3;
		}
		for( int[] gl : glyphs )
			if( ( flags & 0x1000 ) == 0 )
				u8( 0, 0, gl. length > 0 ? images[ gl[ 0 ] ][ 0 ] : 0, gl. length > 0 ? images[ gl[ 0 ] ][ 1 ] : 0 );
		for( int i = 0; ( flags & 0x2000 ) != 0 && i < glyphs. length; i++ )
			u8( 9, 9, 9, 9 );
		if( ( flags & 0x10000 ) != 0 )
		{
			u16( anim. length / 5 );
			u8( anim );
			u16( seqs. length / 2 );
			for( int i = 0; i < seqs. length; i += 2 )
			{
				if( ( flags & 0x80000 ) != 0 )
					u8( seqs[ i ] );
				else
					u16( seqs[ i ] );
				u16( seqs[ i + 1 ] );
			}
		}
		u16( pixFmt );
		u8( pals. length, pals[ 0 ]. length );
		for( int[] pal : pals )
			for( int c : pal )
				if( pixFmt == 0x8888 )
					u8( ( c & 0xf ) * 0x11, ( c >> 4 & 0xf ) * 0x11, ( c >> 8 & 0xf ) * 0x11, ( c >> 12 & 0xf ) * 0x11 );
				else
					u16( c );
		u16( comp );
		for( int[] im : images )
		{
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			int n = im == null ? 0 : im[ 0 ] * im[ 1 ];
			int bits = comp == 5632 ? 4 : comp == 1024 ? 2 : comp == 512 ? 1 : 8;
			for( int i = 0, b = 0; i < n; i++ )
			{
				int idx = im. length == 3 ? im[ 2 ] : im[ 2 + i ];
				int run = 1;
				// A run of one index, up to 127 long, becomes the byte 128 + run followed by the
				// index once; the 2x2 image of index 1 packs as 132, 1.
				while( comp == 10225 && i + run < n && run < 127 && idx == ( im. length == 3 ? im[ 2 ] : im[ 2 + i + run ] ) )
					run++;
				if( run > 1 )
				{
					data.write( 128 + run );
					i += run - 1;
				}
				// lower bit depths fill each byte from its top bits
				b |= idx << ( 8 - bits * ( i % ( 8 / bits ) + 1 ) );
				// The last pixel flushes a part-filled byte, leaving its low bits zero.
				if( bits == 8 || i % ( 8 / bits ) == 8 / bits - 1 || i == n - 1 )
				{
					data.write( b );
					b = 0;
				}
			}
			u16( data.size() );
			out.write( data.toByteArray(), 0, data.size() );
		}
		return out.toByteArray();
	}
}
