/*
 * Animates one drifting sprite with positions and speeds scaled by 1024. update moves it, jitters
 * its sideways speed, adds downward speed once it is below zero, respawns it at -8 after it passes
 * floor, and wraps it sideways. paint shows the current phase of one of three animations.
 */
import javax.microedition.lcdui.Graphics;

public final class Floater
{

	private TileAnimation frames[];
	private int width;
	private int floor;
	private int posX;
	private int posY;
	private int speedX;
	private int speedY;
	private int frame;
	private int phase;

	public Floater( final TileAnimation frames[], int width, int floor, int startY )
	{
		this.frames = frames;
		this.width = width;
		this.floor = floor;

		reset( startY );
	}

	private void reset( int startY )
	{
		final int r = GameCanvas.randomInt( this.width );

		posX = r << 10;
		posY = startY << 10;

		frame = r % 3;

		// drift spans -4 to 2. For r = 10, frame is 1 and drift is -1, so speedX is -1024 and
		// speedY is 49 << 10.
		final int drift = ( r % 7 ) - 4;

		speedX = drift << 10;
		speedY = ( 50 + drift ) << 10;

		phase = 0;
	}

	public final void update( int t )
	{
		final int r = GameCanvas.randomInt( 256 );

		posX += ( speedX * t ) >> 10;
		posY += ( speedY * t ) >> 10;

		speedX += r - 128;

		if( posY > 0 )
			speedY += 10 * t;

		if( ( posY >> 10 ) > floor )
			reset( -8 );

		// Horizontal wrap uses an 8-pixel margin on each side of the 0 to width range.
		if( ( posX >> 10 ) > ( width + 8 ) )
			posX = -8 << 10;
		else if( ( posX >> 10 ) < -8 )
			posX = ( width + 8 ) << 10;

		phase += 15 * t;

		if( phase > 3072 )
			phase -= 3072;
	}

	public final void paint( Graphics g )
	{
		frames[ frame ].setFrame( phase >> 10 );
		frames[ frame ].draw( g, -( posX ) >> 10, -( posY ) >> 10 );
	}
}
