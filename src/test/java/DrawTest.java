/*
 * Each test starts with a fresh image and Graphics, and with Screen's static offsets and draw mode
 * zeroed, because those statics otherwise carry over between tests.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Draws into a black 40x40 MicroEmulator image and reads it back as one letter a pixel: . black,
 * r red, g green, b blue, w white, ? anything else, rows ended by '|'.
 */
abstract class DrawTest
{
	Image image;
	Graphics g;

	@BeforeClass
	public static void startDevice()
	{
		// sets up MicroEmulator's device, which its images need
		org.microemu.app.Headless.main( new String[ 0 ] );
	}

	@Before
	public void clear()
	{
		image = Image.createImage( 40, 40 );
		g = image.getGraphics();
		g.setColor( 0 );
		g.fillRect( 0, 0, 40, 40 );
		Screen.offsetX = Screen.offsetY = Screen.drawMode = 0;
	}

	String area( int x, int y, int w, int h )
	{
		int[] argb = new int[ w * h ];
		image.getRGB( argb, 0, w, x, y, w, h );
		StringBuffer s = new StringBuffer();
		for( int i = 0; i < argb. length; i++ )
		{
			// ORing with 0x1000000 and dropping the first hex digit pads the colour to six digits.
			// Entries sit 7 characters apart, so at / 7 picks the letter: ff0000 is found at 7 and
			// gives 'r'.
			int at = "000000 ff0000 00ff00 0000ff ffffff".indexOf( Integer.toHexString( 0x1000000 | argb[ i ] & 0xffffff ).substring( 1 ) );
			s.append( at < 0 ? '?' : ".rgbw".charAt( at / 7 ) );
			if( i % w == w - 1 )
				s.append( '|' );
		}
		return s.toString();
	}
}
