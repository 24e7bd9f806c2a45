/*
 * Shows one frame of a sprite sheet by clipping to a frameWidth by frameHeight cell and drawing
 * the whole image shifted by that cell's offset. setFrame computes the offset. advance steps
 * through a sequence set by setSequence using a counter scaled by 1024. draw places the cell at
 * posX, and at posY plus elevation, relative to an origin.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileAnimation
{

	private Image image;
	private int width;
	private int height;
	public int posX = 0;
	public int posY = 0;
	public int elevation = 0;
	private int[] frames;
	private int speed;
	private int length;
	private int counter;
	private int frameWidth;
	private int frameHeight;
	private int columns;
	private int rows;
	private int offsetX;
	private int offsetY;

	public TileAnimation( Image image, int frameWidth, int frameHeight )
	{

		this.image = image;

		this.width = image.getWidth();
		this.height = image.getHeight();

		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;

		frames = null;

		columns = this.width / this.frameWidth;
		rows = this.height / this.frameHeight;

		setFrame( 0 );
	}

	public final void dispose()
	{
		image = null;
	}

	public final void setPosition( int x, int y, int elevation )
	{
		posX = x;
		posY = y;
		this.elevation = elevation;

	}

	public final void setSequence( int[] frames, int speed )
	{
		this.frames = frames;
		this.speed = speed;
		length = frames.length << 10;
		counter = 0;

		setFrame( 0 );
	}

	public final void setFrame( int frame )
	{
		if( rows == 1 )
		{
			offsetX = frame * frameWidth;
			offsetY = 0;
		}
		else
		{
			// Frames run left to right, then down: with 4 columns, frame 6 is at column 2, row 1.
			offsetX = ( frame % columns ) * frameWidth;
			offsetY = ( frame / columns ) * frameHeight;
		}
	}

	public final void advance( int delta )
	{
		if( frames != null )
		{
			// A step of 1024 advances one frame, and a 3-frame sequence has length 3072.
			counter += this.speed * delta;

			// The counter wraps only once, so one step (this.speed * delta) must stay below
			// length.
			if( counter >= length )
				counter -= length;

			setFrame( frames[counter >> 10] );
		}
	}

	public final void draw( Graphics g, int originX, int originY )
	{

		int cx = posX - originX;
		int cy = posY + elevation - originY;

		// The clip is left set to this cell after drawing.
		g.setClip( cx, cy, frameWidth, frameHeight );

		g.drawImage( this.image, cx - offsetX, cy - offsetY, Graphics.LEFT | Graphics.TOP );

	}
}
