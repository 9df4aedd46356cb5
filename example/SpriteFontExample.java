/*
 * Reads the whole font.bin resource into a byte array at startup, builds a SpriteFont from it and
 * shows a canvas that fills itself black and draws three text lines centred on the screen. If the
 * read throws, the MIDlet ends instead. Each paint first puts its Graphics and that Graphics'
 * DirectGraphics into Screen's statics, where SpriteFont looks for them.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Draws a few lines of text from the packed font font.bin, a 1bpp font of the letters it uses
 * with two palette sets.
 */
public class SpriteFontExample extends MIDlet
{
	private SpriteFont font;

	protected void startApp()
	{
		try
		{
			InputStream in = getClass().getResourceAsStream( "/font.bin" );
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			for( int b; ( b = in.read() ) >= 0; )
				data.write( b );
			in.close();
			font = new SpriteFont( data.toByteArray(), 0, 0 );
		}
		catch( IOException e )
		{
			notifyDestroyed();
			return;
		}
		Display.getDisplay( this ).setCurrent( new Canvas()
		{
			protected void paint( Graphics g )
			{
				g.setColor( 0 );
				g.fillRect( 0, 0, getWidth(), getHeight() );
				Screen.screenGraphics = g;
				Screen.screenDirectGraphics = DirectUtils.getDirectGraphics( g );
				// '|' starts a new line and ^1 switches to palette set 1, as TextTest shows.
				font.drawAllLines( g, "HELLO|^1SPRITE FONT|IN ONE FILE", getWidth() / 2, getHeight() / 2, Graphics.HCENTER );
			}
		} );
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp( boolean unconditional )
	{
	}
}
