/*
 * Loads a packed sprite and bitmap-font resource from a byte array and draws its frames through
 * the Nokia DirectGraphics 4444 pixel API. parseData fills frame sizes, sprite-part records,
 * per-frame metrics, animation entries, palettes and compressed images; unpackFrame expands one
 * frame through the current palette, and prepareFrames stores the result per palette set, in
 * packimg for format 0 or in fb for formats 1 and 2. Text and animation calls go through
 * drawFrame, which draws each sprite part with drawFrameDirect, optionally scaling through a small
 * frame cache. Text layout shares the static fields textStart, textEnd, maxLineWidth and
 * totalHeight, so each call to measure or drawLineRange overwrites them.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

final class SpriteFont
{
	// glyph remapping
	private int[][] glyphRemap;
	/**
	 * When 0 or more, drawFrameDirect swaps each frame for glyphRemap[remapSet][frame] before
	 * drawing; -1 draws frames as given.
	 */
	private int remapSet = -1;

	// text state
	static int maxLineWidth, totalHeight;
	public int lineSpacing = 1, charSpacing = 0;
	public boolean highlighted = false, highlightPending = false;
	/**
	 * Character range that measure and drawText work on; -1 means the whole string. drawLineRange
	 * sets them per line and resets both to -1 afterwards.
	 */
	static int textStart = -1, textEnd = -1;

	// animation sequence (one per playback channel)
	private int[] animSequence = new int[ 10 ], animFrame = new int[ 10 ], animTick = new int[ 10 ];
	/**
	 * Per-channel playback state, indexed by slot: sequence number, entry index within it, ticks
	 * spent on that entry, and whether to wrap. The public methods use slot 0.
	 */
	private boolean[] animLoop = new boolean[ 10 ];
	/**
	 * 0 keeps decoded frames in packimg and lets drawPixels flip them; 1 and 2 keep them in fb and
	 * mirror the pixel data itself in decodeFrame; 2 also rewrites palette alpha in parseData.
	 */
	public int format = 0;

	// framebuffer
	private short[] [][] fb;
	
	// stamps
	public int[][] frameStamp;
	/**
	 * Per palette set and frame, the mirror bits (origin & 3) that the fb pixels currently hold;
	 * decodeFrame compares against it to know which transform to apply.
	 */
	public byte[][] frameKey = null;
	/**
	 * Written into the alpha nibble (version << 12) of every opaque fb pixel; when it changes,
	 * drawFrameDirect re-decodes each format 1 or 2 frame on its next draw.
	 */
	public int version;

	// scratch space for pal->fb-friendly conversion
	public static short[] FBF = new short[ 4096 ];

	// flag bits
	private int flags;
	/**
	 * Palette entry layout read in parseData, compared with 0x8888 and 0x4444.
	 */
	private short pixFmt;

	public int frameCount;
	/**
	 * frameW and frameH are read as unsigned bytes; a frame whose width or height is zero is never
	 * drawn.
	 */
	byte[] frameDX, frameDY, frameW, frameH;
	/**
	 * With flag 0x800, the number of sprite parts in each frame as one unsigned byte.
	 */
	byte[] spritesPerFrameIndex;
	/**
	 * Without flag 0x800, the part count of each frame as an unsigned 16-bit value.
	 */
	short[] spriteDataIndex;
	/**
	 * Index of each frame's first part record in spriteDirectInfo.
	 */
	short[] spriteDataOffset;
	/**
	 * spriteInfo holds four bytes per frame: signed dx, signed dy, unsigned width, unsigned
	 * height.
	 */
	byte[] spriteOffsets, spriteInfo;

	int spriteCount;
	/**
	 * Part records, 6 bytes each with flag 0x400 (frame, 16-bit x, 16-bit y, effect) or 4 bytes
	 * otherwise (frame, signed byte x, signed byte y, effect).
	 */
	byte[] spriteDirectInfo;

	/**
	 * With flag 0x80000, each sequence's length in animation entries.
	 */
	public byte[] animSeqIndex;
	/**
	 * Despite its name, animSeqDuration holds each sequence's first entry index in animData; the
	 * length comes from getSequenceDuration.
	 */
	public short[] animSeqDurationShort, animSeqDuration;
	private int animDataCount;
	public byte[] animData;
	public int paletteSets;
	/**
	 * One array per palette set of 16-bit ARGB 4444 colours, indexed by the packed pixel values.
	 */
	private short[][] pal;
	private int palSet;
	/**
	 * True when any palette entry is not fully opaque; passed to drawPixels as its transparency
	 * flag.
	 */
	private boolean palAlpha;
	private short compression;
	private byte[] comprImages;
	/**
	 * Start of each frame's bytes in comprImages; stored as short and read with & 0xffff, so
	 * offsets up to 65535 work.
	 */
	private short[] comprImageOffsets;
	/**
	 * Decoded format 0 frames per palette set and frame; a null entry means not prepared yet.
	 */
	private short[][][] packimg;
	
	private static DirectGraphics directGraphics = null;
	private static DirectGraphics cachedDirectGraphics = null;
	/**
	 * The last non-screen Graphics and its DirectGraphics, so repeated draws to the same
	 * off-screen target reuse one wrapper.
	 */
	private static Graphics cachedGraphics = null;

	// scaling fields
	private int scale;
	/**
	 * Scale factor in 8.8 fixed point: 256 draws at full size, 384 at 1.5 times.
	 */
	public boolean scale_on;

	// caching fields
	private short[][] font_cache = null;
	/**
	 * Mode 1 cache of scaled frames; lookups return these arrays themselves, while mode 0
	 * (font_cache) returns copies.
	 */
	private short[][] font_wcache = null;
	// per entry: frame, scale, scaled width, scaled height, palette set
	private int[][] font_cache_stats = null;
	private boolean cache_on = false;

	// cache settings
	private int cacheSize;
	/**
	 * Slot the next stored entry overwrites, cycling round-robin through cacheSize slots.
	 */
	private int nextCacheEntry;
	/**
	 * 0 scales with scaleNearest, 1 with scaleTwoPass; initCache sets it to 0.
	 */
	private int scaleMode;
	/**
	 * 0 uses font_cache and fetchFrameCopy, 1 uses font_wcache and fetchFrame.
	 */
	private int cacheMode;
	
	// stats
	public int cacheHits;
	// counts every lookup, hits included
	public int cacheMisses;
	private int cacheTolerance = 0; // size tolerance when matching cache entries, 0 = exact size

	final void measure( String text )
	{
		// Fills the static maxLineWidth and totalHeight for the current textStart..textEnd range,
		// applying the same character-to-tile mapping and markup skipping as drawText so both
		// agree on size.
		maxLineWidth = 0;
		// The first line is counted up front from frame 0's height; each '|' then adds another
		// line.
		totalHeight = frameH[ 0 ] & 0xff;
		int linew = 0;
		int start = ( textStart >= 0 ? textStart : 0 );
		int end = ( textEnd >= 0 ? textEnd : text. length() );
		for( int i = start; i < end; i++ )
		{
			int c;
			if( ( c = text. charAt( i ) ) == ' ' )
				linew += charSpacing + getTileWidth( 0 );
			else if( c == '|' )
			{
				if( linew > maxLineWidth )
					maxLineWidth = linew;
				linew = 0;
				totalHeight += lineSpacing + getTileHeight( 0 );
			}
			else if( c == '^' )
				i++;
			else if( c != '{' && c != '}' )
			{
				// Lowercase letters map to the same tiles as uppercase: 'A' (65) becomes 33 and
				// 'a' (97) becomes 97 - 97 + 33 = 33. Characters from 0x80 shift down by 96, so
				// 0xC0 becomes tile 96.
				if( c >= 0x80 )
					c -= 96;
				else if( c >= 'a' )
					c = ( c - 'a' ) + 33;
				else if( c > 32 )
					c -= 32;
				// Each glyph adds spacing, its width and its dx; with charSpacing 0, width 5 and
				// dx 1, "AB" measures 12.
				linew += charSpacing + getTileWidth( c ) + getTileDX( c );
			}
		}
		if( linew > maxLineWidth )
			maxLineWidth = linew;
	}

	/**
	 * Draws text one tile per character starting at x, y. '|' starts a new line, '^' followed by a
	 * digit switches palette set, and '{' and '}' turn the highlight mark (tile 79) on and off.
	 */
	final void drawText( Graphics g, String text, int x, int y, int flags )
	{
		// Shifts up by byte 2 of the first sprite-part record before laying out.
		y -= spriteDirectInfo[ 2];

		// Only these alignments need the measured size; with none set, x and y are used as given.
		if( ( flags & ( Graphics.HCENTER | Graphics.VCENTER | Graphics.RIGHT | Graphics.TOP ) ) != 0 )
		{
			measure( text );
			if( ( flags & Graphics.RIGHT ) != 0 )
				x -= maxLineWidth;
			else if( ( flags & Graphics.HCENTER ) != 0 )
				x -= maxLineWidth >> 1;
			if( ( flags & Graphics.TOP ) != 0 )
				y += totalHeight;
			else if( ( flags & Graphics.VCENTER ) != 0 )
				y += ( totalHeight >> 1 );
		}

		int xx = x, yy = y;
		// '^' changes palSet while drawing; the saved value is restored at the end so the switch
		// does not outlast this call.
		int oldPal = palSet;
		int start = ( textStart >= 0 ? textStart : 0 );
		int end = ( textEnd >= 0 ? textEnd : text. length() );
		// highlightPending records whether a highlight appeared on the current line; callers read
		// it afterwards to add room for the marks.
		highlightPending = false;
		for( int i = start; i < end; i++ )
		{
			int c;
			if( ( c = text. charAt( i ) ) == ' ' )
			{
				if( highlighted )
					drawFrame( g, 79, xx + ( ( getTileWidth( 0 ) - getTileWidth( 79 ) ) >> 1 ), yy, 0, 0, 0 );
				xx += charSpacing + getTileWidth( 0 );
			}
			else if( c == '|' )
			{
				xx = x;
				yy += lineSpacing + getTileHeight( 0 );
				// A line that contained highlighted text gets the mark's height added so the next
				// line does not overlap it.
				if( highlightPending )
					yy += getTileHeight( 79 );
				if( !highlighted )
					highlightPending = false;
			}
			else if( c == '^' )
				palSet = text. charAt( ++i ) - '0';
			else if( c == '{' )
				highlightPending = highlighted = true;
			else if( c == '}' )
				highlighted = false;
			else
			{
				if( c >= 0x80 )
					c -= 96;
				else if( c >= 'a' )
					c = ( c - 'a' ) + 33;
				else if( c > 32 )
					c -= 32;
				drawFrame( g, c, xx, yy, 0, 0, 0 );
				if( highlighted )
					drawFrame( g, 79, xx + ( ( getTileWidth( c ) - getTileWidth( 79 ) ) >> 1 ), yy, 0, 0, 0 );
				xx += charSpacing + getTileWidth( c ) + getTileDX( c );
			}
		}
		palSet = oldPal;
	}

	/* draw all of the lines within a multi-line text field, returns
	 * true if every drawn line stayed above the top of the screen. */
	final boolean drawAllLines( Graphics g, String text, int x, int y, int flags )
	{
		// 9999 serves as a line count larger than any string holds, so every line is drawn.
		return drawLineRange( g, text, x, y, flags, 0, 9999 );
	}

	/* draw all of the lines within a multiline text field between the given ranges.
	 * x and y indicate where the first line should be drawn, firstLine and nLines restrict
	 * the range of lines that are visible. returns true if every drawn line
	 * stayed above the top of the screen */
	final boolean drawLineRange( Graphics g, String text, int x, int y, int flags, int firstLine, int nLines )
	{
		// Stays true until a line leaves the next y position below -10, meaning all drawn text
		// scrolled off the top.
		boolean clipped = true;
		int numLines = 0;
		int len = text. length();
		// Holds the index of each '|' plus a final entry for the string end, so line i spans
		// lineStart[i-1]+1 to lineStart[i]; the array takes at most 100 entries.
		int[] lineStart = new int[ 100 ];
		for( int i = 0; i < len; i++ )
		{
			if( text. charAt( i ) == '|' )
				lineStart[ numLines++ ] = i;
		}
		lineStart[ numLines++ ] = len;
		int ileading = lineSpacing + ( frameH[ 0] & 0xff );
		// Bottom and vertical centring shift by the drawn line count minus one: 3 lines with
		// leading 10 move y up 20 for BOTTOM or 10 for VCENTER. The same flags also reach
		// drawText, which aligns each single line again.
		if( ( flags & Graphics.BOTTOM ) != 0 )
			y -= ( ileading * ( ( numLines < nLines ? numLines : nLines ) - 1 ) );
		else if( ( flags & Graphics.VCENTER ) != 0 )
			y -= ( ileading * ( ( numLines < nLines ? numLines : nLines ) - 1) ) >> 1;
		int yy = y;
		for( int i = firstLine; i < firstLine + nLines && i < numLines; i++ )
		{
			textStart = i > 0 ? lineStart[ i - 1] + 1 : 0;
			textEnd = lineStart[ i ];
			drawText( g, text, x, yy, flags );
			yy += ileading;
			// drawText leaves highlightPending set when the line had highlighted text, and the
			// extra row keeps the next line clear of the marks.
			if( highlightPending )
				yy += getTileHeight( 79 );
			if( yy > -10 )
				clipped = false;
		}
		textStart = textEnd = -1;
		return clipped;
	}

	/* counts the line separators in a string */
	static int countLines( String str )
	{
		// Counts separators, so a string of n lines returns n - 1.
		int lines = 0, len = str. length();
		for( int i = 0; i < len; i++ )
		{
			if( str. charAt( i ) == '|' )
				lines++;
		}
		return lines;
	}

	public final void setAnimation( int aset, boolean aloop )
	{
		setAnimationSlot( 0, aset, aloop );
	}

	/**
	 * Restarts the slot at its sequence's first entry with a zero tick counter.
	 */
	private void setAnimationSlot( int slot, int aset, boolean aloop )
	{
		animSequence[ slot ] = aset;
		animFrame[ slot ] = 0;
		animTick[ slot ] = 0;
		animLoop[ slot ] = aloop;
	}

	public final int getCurrentFrame()
	{
		return getFrameOfSlot( 0 );
	}

	private int getFrameOfSlot( int slot )
	{
		// Entry index is the sequence start plus the slot's position, times 5 bytes per entry;
		// byte 0 is the frame number.
		return animData[ ( animSeqDuration[ animSequence[ slot ] ] + animFrame[ slot ] ) * 5 ] & 0xff;
	}

	public final int drawAnimated( Graphics g, int x, int y, int origin, int pivotX, int pivotY )
	{
		return drawAnimatedAt( g, 0, x, y, origin, pivotX, pivotY );
	}

// animation sequence channels
	private int drawAnimatedAt( Graphics g, int slot, int x, int y, int origin, int pivotX, int pivotY )
	{
		return drawAnimatedFrame( g, slot, x, y, origin, pivotX, pivotY, true );
	}

	/**
	 * Draws the slot's current entry and, when advance is set, counts a tick; once the entry's
	 * tick count (byte 1) is reached it moves to the next entry. Returns the slot's entry index
	 * after advancing.
	 */
	private int drawAnimatedFrame( Graphics g, int slot, int x, int y, int origin, int pivotX, int pivotY, boolean advance )
	{
		int fd = ( animSeqDuration[ animSequence[ slot ] ] + animFrame[ slot ] ) * 5;
		int frame = animData[ fd + 0 ] & 0xff;
		int fx;
		// Origin bit 1 mirrors horizontally, so the entry's dx offset is added instead of
		// subtracted; bit 2 does the same for dy.
		if( ( origin & 1 ) != 0 )
			fx = pivotX + animData[ fd + 2];
		else
			fx = pivotX - animData[ fd + 2];
		int fy;
		if( ( origin & 2 ) != 0 )
			fy = pivotY + animData[ fd + 3];
		else
			fy = pivotY - animData[ fd + 3];
		// The entry's low four flip bits are XORed with the requested origin, so a mirrored entry
		// drawn mirrored comes out unmirrored.
		drawFrame( g, frame, x - fx, y - fy, origin ^ ( animData[ fd + 4] & 0xf ), fx, fy );
		if( advance && ++animTick[ slot ] >= ( animData[ fd + 1] & 0xff ) )
		{
			// At the end of a looping sequence both counters wrap to 0; otherwise the position
			// steps back and stays on the last entry.
			if( ++animFrame[ slot ] >= getSequenceDuration( animSequence[ slot ] ) )
				if( animLoop[ slot ] )
					animTick[ slot ] = animFrame[ slot ] = 0;
				else
					animFrame[ slot ]--;
			else
				animTick[ slot ] = 0;
		}
		return animFrame[ slot ];
	}

	private int getTileDX( int frame )
	{
		return spriteInfo[ frame * 4 + 0];
	}

	private int getTileDY( int frame )
	{
		return spriteInfo[ frame * 4 + 1];
	}

	private int getTileWidth( int frame )
	{
		return 0xff & spriteInfo[ frame * 4 + 2];
	}

	private int getTileHeight( int frame )
	{
		return 0xff & spriteInfo[ frame * 4 + 3];
	}

	/**
	 * Formats 1 and 2: brings fb[palSet][frame] into the mirror state flag. XOR with the stored
	 * key gives the change needed: bit 1 reverses each row, bit 2 reverses row order, both reverse
	 * the whole buffer. Results go through the static FBF, which must hold w*h pixels.
	 */
	private void decodeFrame( byte flag, int frame, int w, int h )
	{
		int xx = 0;
		byte combined = (byte) ( flag ^ frameKey[ palSet ][ frame ] );
		int t = 0;
		short[] dd = fb[ palSet ][ frame ];
		int numpixels = w * h;
		switch( combined & 3 )
		{
			case 1: // mirror each row
				for( int y = 0; y < h; y++ )
				{
					t = ( y + 1) * w;
					for( int x = 0; x < w; x++ )
						FBF[xx++] = dd[--t];
				}
			break;

			case 2: // flip the rows
				for( int y = 0; y < h; y++ )
				{
					System.arraycopy( dd, ( h - y - 1 ) * w, FBF, xx, w );
					xx += w;
				}
			break;

			case 3: // reverse the whole frame
				t = numpixels;
				for( int i = 0; i < numpixels; i++ )
					FBF[xx++] = dd[--t];
			break;
		}
		// A stale version stamp rewrites every pixel: the colour 0xf0f in the low 12 bits becomes
		// fully transparent, all others get version as their alpha nibble. The source is FBF when
		// a mirror was applied, else the buffer itself.
		if( frameStamp[ palSet ][ frame ] != version )
		{
			frameStamp[ palSet ][ frame ] = version;
			short[] buf = dd;
			if( ( combined & 3 ) != 0 )
				buf = FBF;
			int top = version << 12;
			for( int i = 0; i < numpixels; i++ )
				if( ( buf[i] & 0xfff ) == 0xf0f ) // pink to transparent
					dd[i] = (short) 0xf0f;
				else
					dd[i] = (short) ( ( buf[i] & 0xfff ) | top );
		}
		else
			for( int i = 0; i < numpixels; i++ )
				dd[i] = FBF[i];
		frameKey[ palSet ][ frame ] = flag;
	}

	public static void initScratchTable()
	{
		// Created once with 1024 entries, all set to Integer.MIN_VALUE; later calls leave an
		// existing table alone.
		if( Screen.scratchTable == null )
		{
			Screen.scratchTable = new int[ 1024 ];
			for( int i = 0; i < 1024; i++ )
				Screen.scratchTable[ i ] = Integer.MIN_VALUE;
		}
	}

	public SpriteFont( byte[] buf, int aOffset, int f )
	{
		format = f;
		parseData( buf, aOffset );
	}
	
	/**
	 * Reads the little-endian resource layout in order, with each section guarded by a flag bit.
	 * Any exception, such as running past the end of data, is swallowed and leaves the fields
	 * parsed so far.
	 */
	private void parseData( byte[] data, int ofs )
	{
		try
		{
			// A different 16-bit tag leaves the object empty.
			if( ( data[ ofs++] & 0xff ) + ( ( data[ ofs++] & 0xff ) << 8 ) != 991 )
				return;

			flags = ( data[ ofs++] & 0xff ) + ( ( data[ ofs++] & 0xff ) << 8 ) + ( ( data[ ofs++] & 0xff ) << 16 ) + ( ( data[ ofs++] & 0xff ) << 24 );
			if( ( flags & 0x1 ) != 0 )
			{
				frameCount =  ( data[ ofs++] & 0xff ) + ( ( data[ ofs++] & 0xff ) << 8 );
				if( frameCount > 0 )
				{
					if( ( flags & 0x2 ) != 0 )
					{
						frameDX = new byte[ frameCount ];
						frameDY = new byte[ frameCount ];
					}
					frameW = new byte[ frameCount ];
					frameH = new byte[ frameCount ];
					for( int i = 0; i < frameCount; i++ )
					{
						// An entry whose first byte is 255 skips 7 bytes and keeps a width and
						// height of zero, so that frame draws nothing.
						if( (data[ofs] & 0xff) == 255 ) // unused entry
							ofs += 7;
						else {
							if( ( flags & 0x2 ) != 0 )
							{
								frameDX[i] = data[ofs++];
								frameDY[i] = data[ofs++];
							}
							frameW[i]  = data[ofs++];
							frameH[i]  = data[ofs++];
						}
					}
				}
			}
			if( ( flags & 0x100 ) != 0 )
			{
				spriteCount = ( data[ ofs++] & 0xff ) + ( ( data[ ofs++] & 0xff ) << 8 );
				if( spriteCount > 0 )
				{
					// Flag 0x400 selects 6-byte part records with 16-bit offsets; otherwise
					// records are 4 bytes.
					if( ( flags & 0x400 ) != 0 )
						spriteDirectInfo = new byte[ spriteCount * 6 ];
					else
						spriteDirectInfo = new byte[ spriteCount << 2 ];
					System.arraycopy( data, ofs, spriteDirectInfo, 0, spriteDirectInfo.length );
					ofs += spriteDirectInfo. length;
				}
				int count;
				count = ( data[ ofs++] & 0xff ) + ( ( data[ ofs++] & 0xff ) << 8 );
				if( count > 0 )
				{
					if( ( flags & 0x800 ) != 0 )
					{
						spritesPerFrameIndex = new byte[ count ];
						spriteDataOffset = new short[ count ];
						for( int i = 0; i < count; i++ )
						{
							spritesPerFrameIndex[i] = data[ofs++];
							spriteDataOffset[i] = (short) ( ( data[ ofs++ ] & 0xff ) + ( ( data[ ofs++ ] & 0xff ) << 8 ) );
						}
					}
					else
					{
						spriteDataIndex = new short[ count ];
						spriteDataOffset = new short[ count ];
						for( int i = 0; i < count; i++ )
						{
							spriteDataIndex[i] = (short) ( ( data[ ofs++ ] & 0xff ) + ( ( data[ ofs++ ] & 0xff ) << 8 ) );
							spriteDataOffset[i] = (short) ( ( data[ ofs++ ] & 0xff ) + ( ( data[ ofs++ ] & 0xff ) << 8 ) );
						}
					}
					if( ( flags & 0x1000 ) == 0 )
					{
						/* per-frame metrics: dx, dy, width, height */
						spriteInfo = new byte[count << 2];
						System.arraycopy(data, ofs, spriteInfo, 0, spriteInfo.length);
						ofs += spriteInfo.length;
					}
					if( ( flags & 0x2000 ) != 0 )
					{
						/* four extra bytes per frame */
						spriteOffsets = new byte[ count << 2 ];
						System.arraycopy( data, ofs, spriteOffsets, 0, spriteOffsets. length );
						ofs += spriteOffsets. length;
					}
				}
			}
			if( ( flags & 0x10000 ) != 0 )
			{
				animDataCount = ( data[ ofs++] & 0xff ) + ( ( data[ ofs++] & 0xff ) << 8 );
				if( animDataCount > 0 )
				{
					/* animation frames: frame, ticks, dx, dy, flip flags */
					animData = new byte[ animDataCount * 5 ];
					System.arraycopy( data, ofs, animData, 0, animData. length );
					ofs += animData. length;
				}
				int seqc = ( data[ ofs++] & 0xff ) + ( ( data[ ofs++] & 0xff ) << 8 );
				if( seqc > 0 )
				{
					if( ( flags & 0x80000 ) != 0 )
					{
							/* animation/sequence indices */
						animSeqIndex = new byte[ seqc ];
						animSeqDuration = new short[ seqc ];
						for( int i = 0; i < seqc; i++ )
						{
							animSeqIndex[ i ] = data[ ofs++ ];
							animSeqDuration[ i ] = (short)( ( data[ ofs++ ] & 0xff ) + ( ( data[ ofs++ ] & 0xff ) << 8 ) );
						}
					}
					else
					{
							/* animation/sequence indices */
						animSeqDurationShort = new short[ seqc ];
						animSeqDuration = new short[ seqc ];
						for( int i = 0; i < seqc; i++ )
						{
							animSeqDurationShort[ i ] = (short)( ( data[ ofs++ ] & 0xff ) + ( ( data[ ofs++ ] & 0xff ) << 8 ) );
							animSeqDuration[ i ] = (short)( ( data[ ofs++ ] & 0xff ) + ( ( data[ ofs++ ] & 0xff ) << 8 ) );
						}
					}
				}
			}
			// Without frames there are no palettes or images to read.
			if( frameCount <= 0 )
				return;

			pixFmt = (short)( ( data[ ofs++] & 0xff ) + ( ( data[ ofs++] & 0xff ) << 8 ) );
			paletteSets = data[ ofs++] & 0xff;
			int palSiz = data[ ofs++] & 0xff;
			// A stored size of 0 stands for 256 entries, since the count fits in one byte.
			if( palSiz == 0 )
				palSiz = 256;
			pal = new short[ paletteSets ][];
			for( int ps = 0; ps < paletteSets; ps++ )
			{
				pal[ ps] = new short[ palSiz ];
				// The cast is needed because pixFmt is a signed short, and 0x8888 read that way is
				// negative.
				if( pixFmt == (short) 0x8888 )
				{
					// 8888 entries keep the high nibble of each channel
					for( int i = 0; i < palSiz; i++ )
					{
						// Takes the high nibble of four consecutive bytes, with the first byte in
						// the lowest nibble and the fourth as alpha.
						int argb = ( ( data[ ofs++ ] & 0xf0 ) >> 4 )
								+ ( data[ ofs++ ] & 0xf0 )
								+ ( ( data[ ofs++ ] & 0xf0 ) << 4 )
								+ ( ( data[ ofs++ ] & 0xf0 ) << 8 );
						if( ( argb & 0xf000 ) != 0xf000 )
							palAlpha = true;
						pal[ ps][ i ] = (short)( argb & 0xffff );
					}
				}
				else if( pixFmt == 0x4444 )
				{
					for( int i = 0; i < palSiz; i++ )
					{
						int argb = ( data[ ofs++] & 0xff) + ( ( data[ ofs++ ] & 0xff) << 8 );
						if( ( argb & 0xf000 ) != 0xf000 )
							palAlpha = true;
						pal[ ps][ i] = (short)( argb & 0xffff );
					}
				}
			}
			// Copies the red nibble of the last set's entry into the alpha nibble of the same
			// entry in each other set.
			if( format == 2 )
			{
				// the other sets take their alpha from the red channel of the last set
				for( int ps = 0; ps < paletteSets - 1; ps++ )
					for( int i = 0; i < pal[ ps].length; i++ )
						pal[ ps][ i] = (short)( ( ( pal[ paletteSets - 1][ i] & 0x0f00 ) << 4 ) | ( pal[ ps][ i] & 0x0fff ) );
			}
			compression = (short)( ( data[ ofs++] & 0xff ) + ( ( data[ ofs++] & 0xff ) << 8 ) );
			if( frameCount > 0 )
			{
				comprImageOffsets = new short[ frameCount ];
				// First pass sums the per-frame sizes to get each frame's start and the total, so
				// the second pass can copy every frame into one array of exact size.
				int acc = 0;
				int ofs2 = ofs;
				for( int i = 0; i < frameCount; i++ )
				{
					int size = ( data[ ofs2++ ] & 0xff ) + ( ( data[ ofs2++ ] & 0xff ) << 8 );
					comprImageOffsets[ i ] = (short) acc;
					ofs2 += size;
					acc += size;
				}
				comprImages = new byte[ acc ];
				for( int i = 0; i < frameCount; i++ ) {
					int size = ( data[ ofs++ ] & 0xff ) + ( ( data[ ofs++ ] & 0xff ) << 8 );
					System.arraycopy( data, ofs, comprImages, comprImageOffsets[ i ] & 0xffff, size );
					ofs += size;
				}
			}
		}
		catch( Exception e )
		{
		}
	}

	public final void releasePacked()
	{
		// Afterwards unpackFrame returns null, so only frames already prepared by prepareFrames
		// can still be drawn.
		comprImages = null;
		comprImageOffsets = null;
	}

	/**
	 * Expands frame f through pal[palSet] into 4444 pixels; the compression code selects the
	 * decoder. An unrecognised code returns the buffer unfilled, and it returns null when packed
	 * data or the palette is missing.
	 */
	private short[] unpackFrame( int f )
	{
		if( comprImages == null || comprImageOffsets == null )
			return null;
		int w = frameW[ f] & 0xff;
		int h = frameH[ f] & 0xff;
		// Format 0 decodes into the current FBF array and returns it. prepareFrames swaps in a
		// fresh FBF per frame, so each frame it stores has its own array. Formats 1 and 2 get a new
		// array of the same size.
		short[] d = FBF;
		if( format == 1 || format == 2 )
			d = new short[ w * ( h + 1 ) + 10 ];
		short[] p;
		if( ( p = pal[ palSet ] ) == null )
			return null;
		byte[] comp = comprImages;
		int compOffs = comprImageOffsets[ f ] & 0xffff;
		int xx = 0;
		int numpixels = w * h;
		if( compression == 22018 )
		{
			// 8bpp
			while( xx < numpixels )
				d[ xx++] = p[ comp[ compOffs++ ] & 0xff ];
		}
		else if( compression == 10225 )
		{
			while( xx < numpixels )
			{
				// test for RLE marker
				short b = (short)( comp[ compOffs++ ] & 0xff );
				// A byte above 127 starts a run of (b - 128) copies of the next byte's colour, so
				// 0x83 0x05 writes three pixels of p[5]; smaller bytes are single palette indexes.
				if( b > 127 )
				{
					// RLE block
					short c = p[ comp[ compOffs++ ] & 0xff ];
					// write c x (b - 128) times
					for( b -= 128; b > 0; b-- )
						d[ xx++ ] = c;
				}
				else
					// regular block
					d[ xx++] = p[ b ];
			}
		}
		else if( compression == 5632 )
		{
			// 4bpp
			while( xx < numpixels )
			{
				d[xx++] = p[( comp[ compOffs ] >> 4 ) & 0xf ];
				d[xx++] = p[ comp[ compOffs ] & 0xf ];
				++compOffs;
			}
		}
		else if( compression == 1024 )
		{
			// 2bpp
			while( xx < numpixels )
			{
				d[xx++] = p[( comp[ compOffs ] >> 6 ) & 0x3 ];
				d[xx++] = p[( comp[ compOffs ] >> 4 ) & 0x3 ];
				d[xx++] = p[( comp[ compOffs ] >> 2 ) & 0x3 ];
				d[xx++] = p[ comp[ compOffs ] & 0x3 ];
				++compOffs;
			}
		}
		else if( compression == 512 )
		{
			// 1bpp
			while( xx < numpixels )
			{
				d[xx++] = p[( comp[ compOffs  ] >> 7 ) & 0x1 ];
				d[xx++] = p[( comp[ compOffs  ] >> 6 ) & 0x1 ];
				d[xx++] = p[( comp[ compOffs  ] >> 5 ) & 0x1 ];
				d[xx++] = p[( comp[ compOffs  ] >> 4 ) & 0x1 ];
				d[xx++] = p[( comp[ compOffs  ] >> 3 ) & 0x1 ];
				d[xx++] = p[( comp[ compOffs  ] >> 2 ) & 0x1 ];
				d[xx++] = p[( comp[ compOffs  ] >> 1 ) & 0x1 ];
				d[xx++] = p[ comp[ compOffs  ] & 0x1 ];
				++compOffs;
			}
		}
		return d;
	}

	// this method unpacks the frames 'floor' to 'ceil' of palette set 'fill'
	// ahead of drawing; 'ceil' of -1 means the last frame. it is not necessary
	// to call this method, as frame data is also unpacked as it is drawn.
	// if 'fillon' is not negative, palette set 'fill' shares the already
	// prepared frames of palette set 'fillon' instead.
	public final void prepareFrames( int fill, int floor, int ceil, int fillon )
	{
		// Decodes each frame in floor..ceil that has a nonzero size into its own array and keeps
		// it for palette set fill. palSet is switched to fill while decoding because unpackFrame
		// reads pal[palSet].
		if( frameCount == 0)
			return;
		if( ceil == -1 )
			ceil = frameCount - 1;
		if( packimg == null )
			packimg = new short[ paletteSets ][][];
		if( packimg[ fill ] == null )
			packimg[ fill ] = new short[ frameCount ][];
		if (FBF == null)
			FBF = new short[ 4096 ];
		// Shares array references, so both palette sets then point at the same pixel buffers for
		// these frames.
		if( fillon >= 0 )
		{
			for( int i = floor; i <= ceil; i++ )
				packimg[ fill ][ i ] = packimg[ fillon ][ i ];
		}
		else
		{
			int origset = palSet;
			palSet = fill;
			for( int i = floor; i <= ceil; i++ )
			{
				int w = frameW[ i ] & 0xff;
				int h = frameH[ i ] & 0xff;
				if( w > 0 && h > 0 )
				{
					short[] oldbuf = FBF;
					try
					{
						// A fresh FBF per frame keeps each stored format 0 frame in its own array;
						// the finally block puts the shared scratch buffer back.
						FBF = new short[ w * ( h + 1 ) + 10 ];
						short[] data = unpackFrame( i );
						if( data != null )
						{
							if( format == 0 )
								packimg[ fill ][ i ] = data;
							else
							{
								if( fb == null )
								{
									fb = new short[ paletteSets ][][];
									frameStamp = new int[ paletteSets ][];
									frameKey = new byte[ paletteSets ][];
								}
								if( fb[ palSet ] == null )
								{
									fb[ palSet ] = new short[ frameCount ][];
									frameStamp[ palSet ] = new int[ frameCount ];
									frameKey[ palSet ] = new byte[ frameCount ];
								}
								fb[ palSet][ i ] = data;
								// 255 differs from version whenever version stays below 255, so
								// the first decodeFrame pass rewrites alpha; key 0 marks the
								// pixels as unmirrored.
								frameStamp[ palSet ][ i ] = 255;
								frameKey[ palSet ][ i ] = 0;
							}
						}
					}
					catch( Exception e )
					{
					}
					finally
					{
						FBF = oldbuf;
					}
				}
			}
			palSet = origset;
		}
	}

	public final int getSequenceDuration( int sequence )
	{
		// Sequence length in animation entries, read from whichever table parseData filled for
		// flag 0x80000.
		if( ( flags & 0x80000 ) != 0 )
			return animSeqIndex[ sequence ] & 0xff;
		return animSeqDurationShort[ sequence ] & 0xffff;
	}

	private int getSpriteCount( int frame )
	{
		if( ( flags & 0x800 ) != 0 )
			return spritesPerFrameIndex[ frame ] & 0xff;
		return spriteDataIndex[ frame ] & 0xffff;
	}

	/**
	 * time is an entry index within the sequence, not a tick count.
	 */
	public final int getFrameIndexAt( int sequence, int time )
	{
		int fd = ( animSeqDuration[ sequence ] + time ) * 5;
		return animData[ fd ] & 0xff;
	}

	/**
	 * Draws the entry at position time of a sequence without touching any playback slot; when
	 * scaling is on, the entry's offsets are scaled before the origin mirroring.
	 */
	public final void drawFrameScaled( Graphics g, int sequence, int time, int x, int y, int origin, int pivotX, int pivotY )
	{
		int fd = ( animSeqDuration[ sequence ] + time ) * 5;
		int frame = animData[ fd ] & 0xff;
		int fx = animData[ fd + 2];
		int fy = animData[ fd + 3];
		if( scale_on )
		{
			int tmp[] = scaleSize( fx, fy );
			fx = tmp[ 0];
			fy = tmp[ 1];
		}
		if( ( origin & 1 ) != 0 )
			fx = pivotX + fx;
		else
			fx = pivotX - fx;
		if( ( origin & 2 ) != 0 )
			fy = pivotY + fy;
		else
			fy = pivotY - fy;
		drawFrame( g, frame, x - fx, y - fy, origin ^ ( animData[ fd + 4] & 0xf ), fx, fy );
	}

	/**
	 * Draws every sprite part of frame. In Screen draw mode 16 with metrics present, a frame whose
	 * box, shifted by Screen.offsetX and offsetY, lies wholly off screen is skipped first.
	 */
	public final void drawFrame( Graphics g, int frame, int x, int y, int origin, int pivotX, int pivotY )
	{
		// skip frames that lie wholly outside the 176x208 screen
		if( spriteInfo != null && Screen.drawMode == 16 )
		{
			int dx = getTileDX( frame );
			int dy = getTileDY( frame );
			int w = getTileWidth( frame );
			int h = getTileHeight( frame );
			int sx;
			if( ( origin & 1 ) != 0 )
				sx = x + Screen.offsetX - dx - w;
			else
				sx = x + Screen.offsetX + dx;
			int sy;
			if( ( origin & 2 ) != 0 )
				sy = y + Screen.offsetY - dy - h;
			else
				sy = y + Screen.offsetY + dy;
			if( sx > 176 || sx + w < 0 || sy > 208 || sy + h < 0 )
				return;
		}
		int numSprites = getSpriteCount( frame );
		/* iterate through all the sprites in the frame data
		 * and draw each - very simplistic. */
		for( int i = 0; i < numSprites; i++ )
			drawSpritePart( g, frame, i, x, y, origin );
	}

	/**
	 * Reads one part record and places its frame relative to x, y. Under mirroring the offset is
	 * subtracted and the part's width taken off as well, so the part stays flush on the mirrored
	 * side: x 100, offset 10, width 8 gives 82.
	 */
	private void drawSpritePart( Graphics g, int frame, int part, int x, int y, int origin )
	{
		int sframe;
		int dataOffs;
		int effect;
		if( ( flags & 0x400 ) != 0 )
		{
			dataOffs = ( spriteDataOffset[frame ]+ part) * 6;
			effect = spriteDirectInfo[dataOffs + 5] & 0xff;
		}
		else
		{
			dataOffs = ( spriteDataOffset[frame ]+ part) << 2;
			effect = spriteDirectInfo[ dataOffs + 3] & 0xff;
		}
		sframe = spriteDirectInfo[ dataOffs ] & 0xff;
		int fx, fy;
		if( ( flags & 0x400 ) != 0 )
		{
			fx = ( short )( ( spriteDirectInfo[ dataOffs + 1] & 0xff ) + ( ( spriteDirectInfo[ dataOffs + 2] & 0xff ) << 8 ) );
			fy = ( short )( ( spriteDirectInfo[ dataOffs + 3] & 0xff ) + ( ( spriteDirectInfo[ dataOffs + 4] & 0xff ) << 8 ) );
			if( scale_on )
			{
				int tmp[] = scaleSize( fx, fy );
				fx = tmp[ 0];
				fy = tmp[ 1];
			}
			if( ( origin & 1 ) != 0 )
				fx = x - fx;
			else
				fx = x + fx;
			if( ( origin & 2 ) != 0 )
				fy = y - fy;
			else
				fy = y + fy;
		}
		else
		{
			fx = spriteDirectInfo[ dataOffs + 1];
			fy = spriteDirectInfo[ dataOffs + 2];
			if( scale_on )
			{
				int tmp[] = scaleSize( fx, fy );
				fx = tmp[ 0];
				fy = tmp[ 1];
			}
			if( ( origin & 1 ) != 0 )
				fx = x - fx;
			else
				fx = x + fx;
			if( ( origin & 2 ) != 0 )
				fy = y - fy;
			else
				fy = y + fy;
		}
		int fw = frameW[sframe] & 0xff;
		int fh = frameH[sframe] & 0xff;
		if( scale_on )
		{
			int scl[];
			scl = scaledFrameSize( sframe );
			fw = scl[ 0];
			fh = scl[ 1];
		}
		if( ( origin & 1 ) != 0 )
			fx -= fw;
		if( ( origin & 2 ) != 0 )
			fy -= fh;
		// The part's effect nibble combines with the caller's origin by XOR, the same rule
		// animation entries use.
		drawFrameDirect( g, sframe, fx, fy, origin ^ ( effect & 0xf ) );
	}

	/**
	 * Reuses the DirectGraphics of the last non-screen Graphics. It also sets the static
	 * directGraphics that drawFrameDirect draws through.
	 */
	public static DirectGraphics getDirectGraphics( Graphics g )
	{
		// The screen Graphics uses Screen's own DirectGraphics; any other target is wrapped only
		// when it differs from the last one seen.
		if( g == Screen.screenGraphics )
			directGraphics = Screen.screenDirectGraphics;
		else
		{
			if( cachedGraphics != g )
			{
				cachedDirectGraphics = DirectUtils.getDirectGraphics( g );
				cachedGraphics = g;
			}
			directGraphics = cachedDirectGraphics;
		}
		return directGraphics;
	}

	/**
	 * Draws one frame image at x, y. Format 0 passes the decoded pixels with a flip or rotation
	 * chosen from origin bits 1, 2 and 4; formats 1 and 2 pre-mirror pixel data and draw it
	 * unrotated.
	 */
	public final void drawFrameDirect( Graphics g, int frame, int x, int y, int origin )
	{
		if (remapSet >= 0) {
			frame = glyphRemap[remapSet][frame];
		}
		int w = frameW[frame] & 0xff;
		int h = frameH[frame] & 0xff;
		if (w <= 0 || h <= 0) {
			return;
		}
		if( format != 1 && format != 2 )
		{
			short[] p = null;
			if (packimg != null && packimg[palSet] != null)
			{
				p = packimg[ palSet][ frame];
			}
			// When scaling, a frame not yet in packimg is unpacked into the shared FBF and handed
			// to the cache, which scales it; the drawn size becomes the scaled size.
			if( scale_on )
			{
				short[] data = ( p == null ? unpackFrame( frame ) : null );
				switch( cacheMode )
				{
					case 0:
						p = fetchFrameCopy( frame, scale, data, p );
						break;
					case 1:
						p = fetchFrame( frame, scale, data, p );
						break;
				}
				w = scaledFrameSize( frame )[ 0];
				h = scaledFrameSize( frame )[ 1];
			}
			else if( p == null )
			{
				// Prepares just this frame on first use and gives up if decoding yielded nothing.
				prepareFrames( palSet, frame, frame, -1 );
				if( ( p = packimg[ palSet][ frame] ) == null )
					return;
			}
			getDirectGraphics( g);
			// 8192 = FLIP_HORIZONTAL added to a rotation in degrees, 4444 = TYPE_USHORT_4444_ARGB
			if( ( origin & 1 ) != 0 )
				if( ( origin & 2 ) != 0 )
					if( ( origin & 4 ) != 0 )
						directGraphics.drawPixels( p, palAlpha, 0, w, x, y, w, h, 270, 4444);
					else
						directGraphics.drawPixels( p, palAlpha, 0, w, x, y, w, h, 180, 4444);
				else
					if( ( origin & 4 ) != 0 )
						directGraphics.drawPixels( p, palAlpha, 0, w, x, y, w, h, 8282, 4444);
					else
						directGraphics.drawPixels( p, palAlpha, 0, w, x, y, w, h, 8192, 4444);
			else
				if( ( origin & 2 ) != 0 )
					if( ( origin & 4 ) != 0 )
						directGraphics.drawPixels( p, palAlpha, 0, w, x, y, w, h, 8282, 4444);
					else
						directGraphics.drawPixels( p, palAlpha, 0, w, x, y, w, h, 8372, 4444);
				else
					if( ( origin & 4 ) != 0 )
						directGraphics.drawPixels( p, palAlpha, 0, w, x, y, w, h, 270, 4444);
					else
						directGraphics.drawPixels( p, palAlpha, 0, w, x, y, w, h, 0, 4444);
			return;
		}
		byte mirror;
		if( fb == null || fb[ palSet] == null || fb[ palSet][ frame] == null )
			prepareFrames( palSet, frame, frame, -1 );
		// Re-decodes when the wanted mirror state or the version stamp differs from what fb holds.
		if( ( mirror = (byte)( origin & 3 ) ) != frameKey[ palSet][ frame] || frameStamp[ palSet][ frame] != version )
			decodeFrame( mirror, frame, w, h );
		int dx = Screen.offsetX;
		int dy = Screen.offsetY;
		// The Graphics is shifted back by the screen offset for the draw and the offset added to x
		// and y instead; the second translate restores the original shift.
		Screen.translate(g, -dx, -dy);
		directGraphics = getDirectGraphics( g);
		directGraphics.drawPixels( fb[ palSet][ frame], true, 0, w, x + dx, y + dy, w, h, 0, 4444);
		Screen.translate(g, dx, dy);
	}

	public final void setPaletteSet( int num )
	{
		// Out-of-range numbers are ignored; format 0 also requires the set to have been prepared,
		// so drawing never falls on an empty packimg set.
		if( num < paletteSets && num >= 0 )
			if( packimg != null && packimg[ num ] != null || format != 0 )
				palSet = num;
	}

	public final int getPaletteSet()
	{
		return palSet;
	}

	public final void setScale( int value )
	{
		scale = value;
	}

	public final void enableScaling()
	{
		scale_on = true;
	}

	public final void disableScaling()
	{
		scale_on = false;
	}

	/**
	 * Scales an offset pair by scale / 256, dividing so negative values round toward zero: -3 at
	 * scale 384 gives -1152 / 256 = -4.
	 */
	private int[] scaleSize(int fx, int fy) {

		int tmp[] = newPair( fx, fy );
		tmp[ 0] = unscale( scale * fx );
		tmp[ 1] = unscale( scale * fy );
		return tmp;
	}

	private static int[] newPair( int a, int b )
	{
		int ret[] = new int[ 2];

		ret[ 0] = a;
		ret[ 1] = b;
		return ret;
	}

	/**
	 * Uses a right shift, which floors: -3 at scale 384 gives -1152 >> 8 = -5, unlike scaleSize's
	 * -4.
	 */
	private static void scalePair( int scale, int pair[] )
	{
		pair[ 0] = mulShift8( scale, pair[ 0]);
		pair[ 1] = mulShift8( scale, pair[ 1]);
	}

	private static int unscale( int a )
	{
		return a / 256;
	}

	private static int mulShift8( int a, int b )
	{
		return ( a * b ) >> 8;
	}
	
	/**
	 * Frame 10 by 12 at scale 384 gives 15 by 18.
	 */
	private int[] scaledFrameSize( int f )
	{
		int ret[] = newPair( frameW[ f] & 0xff, frameH[ f] & 0xff );
		scalePair( scale, ret );
		return ret;
	}
	
	/**
	 * Maps each target pixel back by integer division; with source width 4 and target 6, target
	 * column 5 reads source column 20 / 6 = 3.
	 */
	private static short[] scaleNearest( short src[], int w, int h, int w2, int h2 )
	{
		short ret[] = new short[ w2 * h2 ];
		
		for( int y = 0; y < h2; y++ )
		{
			// get nearest source row
			int y_src = ( y * h ) / h2;
			for( int x = 0; x < w2; x++ )
			{
				// get nearest source col
				int x_src = ( x * w ) / w2;
				// replicate nearest src pixel
				ret[ y * w2 + x ] = src[ y_src * w + x_src ];
			}
		}
		return ret;
	}
	
	/**
	 * Scales horizontally only, with 8.8 fixed-point source positions. Each pixel blends its left
	 * source neighbour weighted 255 minus the fraction with the right one; target column 1 of 2
	 * from width 3 gives 384, so column 1 with weight 127. The last column is copied to avoid
	 * reading past the row.
	 */
	private static short[] scaleBilinear( short src[], int w, int h, int w2, int h2 )
	{
		short ret[] = new short[ w2 * h2 ];
		int drow = 0;
		
		int fpw = w << 8;
		int fph = h << 8;
		
		for( int v = 0; v < h2; v++ )
		{
			int fpv = ( v * fph ) / h2;
			int v0 = fpv >> 8;
			int dcol = drow;
			for( int u = 0; u < w2; u++ )
			{
				int fpu = ( u * fpw ) / w2;
				int wu = 255 - ( fpu & 255 );
				int u0 = fpu >> 8;
				if( u == w2 - 1 )
					ret[ dcol++ ] = src[ v0 * w + u0 ];
				else
					ret[ dcol++ ] = blendPixels( src[ v0 * w + u0 ], src[ v0 * w + u0 + 1 ], wu );
			}
			drow += w2;
		}
		return ret;
	}
	
	/**
	 * Same as scaleBilinear but along rows, blending each pixel with the one below; the last row
	 * is copied.
	 */
	private static short[] scaleBilinearVertical( short src[], int w, int h, int w2, int h2 )
	{
		short ret[] = new short[ w2 * h2 ];
		int drow = 0;
		
		int fpw = w << 8;
		int fph = h << 8;
		
		for( int v = 0; v < h2; v++ )
		{
			int fpv = ( v * fph ) / h2;
			int v0 = fpv >> 8;
			int wv = 255 - ( fpv & 255 );
			int dcol = drow;
			for( int u = 0; u < w2; u++ )
			{
				int fpu = ( u * fpw ) / w2;
				int u0 = fpu >> 8;
				if( v == h2 - 1 )
					ret[ dcol++ ] = src[ v0 * w + u0 ];
				else
					ret[ dcol++ ] = blendPixels( src[ v0 * w + u0 ], src[ ( v0 + 1 ) * w + u0 ], wv );
			}
			drow += w2;
		}
		
		return ret;
	}
	
	/**
	 * Scales width first at the source height, then height, so each pass only blends along one
	 * axis.
	 */
	private static short[] scaleTwoPass( short src[], int w, int h, int w2, int h2 )
	{
		short horizontal[] = scaleBilinear( src, w, h, w2, h );
		return scaleBilinearVertical( horizontal, w2, h, w2, h2 );
	}
	
	/**
	 * Blends each 4-bit channel as (p0 * weight + p1 * (256 - weight)) >> 8. If either pixel has
	 * zero alpha, p0 is returned unblended so transparent pixels do not mix into opaque ones.
	 */
	private static short blendPixels( short p0, short p1, int weight )
	{
		if( ( p1 & 0xf000 ) == 0 ) return p0;
		if( ( p0 & 0xf000 ) == 0 ) return p0;
		int iweight = 256 - weight;
		return (short)( ( ( ( ( p0 >> 12 ) & 15 ) * weight + ( ( p1 >> 12 ) & 15 ) * iweight ) >> 8 ) << 12
					| ( ( ( ( p0 >> 8 ) & 15 ) * weight + ( ( p1 >> 8 ) & 15 ) * iweight ) >> 8 ) << 8
					| ( ( ( ( p0 >> 4 ) & 15 ) * weight + ( ( p1 >> 4 ) & 15 ) * iweight ) >> 8 ) << 4
					| ( ( ( p0 & 15 ) * weight + ( p1 & 15 ) * iweight ) >> 8 ) );
	}

	/**
	 * Replaces any existing cache with count empty slots and resets the statistics; count must be
	 * at least 1 because storeCacheEntry wraps modulo cacheSize.
	 */
	public final void initCache( int count, int mode, int tolerance )
	{
		clearCache();
		cacheSize = count;
		cacheMode = mode;
		scaleMode = 0;
		cacheTolerance = tolerance;
		switch( cacheMode )
		{
			case 0:
				font_cache = new short[ cacheSize ][];
				font_wcache = null;
				break;
			case 1:
				font_wcache = new short[ cacheSize ][];
				font_cache = null;
				break;
		}
		font_cache_stats = new int[ cacheSize ][];
		for( int i = 0; i < cacheSize; i++ )
		{
			font_cache_stats[ i] = new int[ 5];
			// Frame -1 matches no real frame, so empty slots are never returned by findCacheEntry.
			resetCacheEntry( i );
		}
		cache_on = true;
		cacheHits = 0;
		cacheMisses = 0;
		nextCacheEntry = 0;
	}

	private void resetCacheEntry( int entry )
	{
		font_cache_stats[ entry][ 0] = -1;
		font_cache_stats[ entry][ 1] = -1;
	}

	public final void clearCache()
	{
		font_wcache = null;
		font_cache = null;
		font_cache_stats = null;
		cache_on = false;
	}

	/**
	 * Scales the one source buffer given into slot nextCacheEntry, overwriting the oldest entry:
	 * with 4 slots they fill 0, 1, 2, 3, then 0 again. Returns the slot, or -1 when both or
	 * neither buffers are given.
	 */
	private int storeCacheEntry( int frame, int scale, short[] bufdirect, short[] buf )
	{
		int w = frameW[ frame] & 0xff;
		int h = frameH[ frame] & 0xff;
		int w2, h2;
		int pair[];
		pair = scaledFrameSize( frame );
		w2 = pair[ 0];
		h2 = pair[ 1];
		
		font_cache_stats[ nextCacheEntry][ 0] = frame;
		font_cache_stats[ nextCacheEntry][ 1] = scale;
		font_cache_stats[ nextCacheEntry][ 2] = w2;
		font_cache_stats[ nextCacheEntry][ 3] = h2;
		font_cache_stats[ nextCacheEntry][ 4] = palSet;

		// exactly one of the two buffers is the source
		short[] src;
		if( buf != null && bufdirect == null )
			src = buf;
		else if( buf == null && bufdirect != null )
			src = bufdirect;
		else
			return -1;
		short ret[] = null;
		
		switch( scaleMode )
		{
			case 0: ret = scaleNearest( src, w, h, w2, h2 );
				break;
			case 1: ret = scaleTwoPass( src, w, h, w2, h2 );
				break;
		}
		switch( cacheMode )
		{
			case 0:
				font_cache[ nextCacheEntry ] = ret;
				break;
			case 1:
				if( ret == null )
					return -1;
				font_wcache[ nextCacheEntry ] = ret;
				break;
		}
		// Returns the filled slot and moves the round-robin position on.
		int pidx = nextCacheEntry++;
		nextCacheEntry %= cacheSize;
		return pidx;
	}

	private int findCacheEntry( int frame )
	{
		int dim[] = scaledFrameSize( frame );
		for( int i = 0; i < cacheSize; i++ )
		{
			// Matches frame and palette set within cacheTolerance pixels of the scaled size; the
			// stored scale is not compared.
			if( font_cache_stats[ i][ 0] == frame
				&& font_cache_stats[ i][ 4] == palSet
				&& Math.abs( dim[ 0] - font_cache_stats[ i][ 2] ) <= cacheTolerance
				&& Math.abs( dim[ 1] - font_cache_stats[ i][ 3] ) <= cacheTolerance )
				return i;
		}
		return -1;
	}

	/**
	 * Returns a private copy so the caller may change the pixels without altering the cached
	 * entry.
	 */
	private short[] copyCachedFrame( int idx )
	{
		if( font_cache[ idx] == null )
			return null;
		short[] tmp = new short[ font_cache[ idx].length ];
		System.arraycopy( font_cache[ idx], 0, tmp, 0, tmp. length );
		return tmp;
	}

	private short[] getCachedFrame( int idx )
	{
		if( font_wcache[ idx] == null )
			return null;
		return font_wcache[ idx];
	}

	/**
	 * Returns a copy of the cached scaled frame, scaling and storing it first on a miss; null when
	 * caching is off.
	 */
	private short[] fetchFrameCopy( int frame, int scale, short[] bufdirect, short[] buf )
	{
		if( !cache_on )
			return null;
		int idx = -1;
		if( ( idx = findCacheEntry( frame )) == -1 )
				idx = storeCacheEntry( frame, scale, bufdirect, buf );
		else
			cacheHits++;
		cacheMisses++;
		return copyCachedFrame( idx );
	}

	/**
	 * Like fetchFrameCopy, but returns the cached array itself, so callers must not modify it.
	 */
	private short[] fetchFrame( int frame, int scale, short[] bufdirect, short[] buf )
	{
		if( !cache_on )
			return null;
		int idx = -1;
		if( ( idx = findCacheEntry( frame )) == -1 )
				idx = storeCacheEntry( frame, scale, bufdirect, buf );
		else
			cacheHits++;
		cacheMisses++;
		return getCachedFrame( idx );
	}

	// returns true if this frame will be visible on the screen given its origin and size.
	public final boolean isVisible( int frame, int x, int y, int origin )
	{
		int w = getTileWidth( frame );
		int h = getTileHeight( frame );
		if( ( origin & 1 ) != 0 )
			x -= w;
		if( ( origin & 2 ) != 0 )
			y -= h;
		return ( x <= 176 && x + w >= 0 && y <= 208 && y + h >= 0 );
	}
}
