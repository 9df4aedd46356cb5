// Stand-in for Nokia's UI API, which no registry serves: only what SpriteFont calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils
{
	/**
	 * Draws through g with its translation and clip at the time of each draw.
	 */
	public static DirectGraphics getDirectGraphics( final Graphics g )
	{
		return new DirectGraphics()
		{
			public void drawPixels( short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format )
			{
				int rotation = manipulation & 0x1fff;
				boolean turned = rotation == 90 || rotation == 270;
				int dw = turned ? height : width, dh = turned ? width : height;
				int[] argb = new int[ dw * dh ];
				for( int row = 0; row < height; row++ )
					for( int col = 0; col < width; col++ )
					{
						// rotation first, then the vertical flip, then the horizontal one
						int tx = col, ty = row;
						if( rotation == 90 )
						{
							tx = row;
							ty = width - 1 - col;
						}
						else if( rotation == 180 )
						{
							tx = width - 1 - col;
							ty = height - 1 - row;
						}
						else if( rotation == 270 )
						{
							tx = height - 1 - row;
							ty = col;
						}
						if( ( manipulation & 0x4000 ) != 0 )
							ty = dh - 1 - ty;
						if( ( manipulation & 0x2000 ) != 0 )
							tx = dw - 1 - tx;
						// 4444 to 8888: each nibble n becomes the byte n * 0x11
						int p = pixels[ offset + row * scanlength + col ];
						// format is never read, so pixels are always taken as 4444 ARGB here,
						// unlike Nokia's DirectGraphics, which reads them in the format passed.
						int c = ( ( p & 0xf000 ) << 12 | ( p & 0xf00 ) << 8 | ( p & 0xf0 ) << 4 | ( p & 0xf ) ) * 0x11;
						argb[ ty * dw + tx ] = transparency ? c : c | 0xff000000;
					}
				g.drawImage( Image.createRGBImage( argb, dw, dh, true ), x, y, Graphics.TOP | Graphics.LEFT );
			}
		};
	}
}
