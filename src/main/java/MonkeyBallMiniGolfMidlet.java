/*
 * Builds the game canvas, shows it and starts its thread as soon as the MIDlet is constructed.
 * startApp and pauseApp only toggle paused. destroyApp and quit stop the thread and end the
 * MIDlet. commandAction returns the display to the canvas when the pending command fires.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MonkeyBallMiniGolfMidlet extends MIDlet implements CommandListener
{
	private Display display;
	public boolean paused;

	private MiniGolfGame gameCanvas;
	private Command pendingCommand;

	public MonkeyBallMiniGolfMidlet()
	{
		display = Display.getDisplay( this );

		// Create and display the game canvas
		gameCanvas = new MiniGolfGame( this, -1, -1 );
		display.setCurrent( gameCanvas );

		// Start thread
		gameCanvas.startThread();

		paused = false;
	}



	// Start
	public void startApp() throws MIDletStateChangeException
	{
		paused = false;
	}
    

	// Pause
	public void pauseApp() 
	{
		paused = true;
	}
    

	// Destroy
	public void destroyApp( boolean b ) throws MIDletStateChangeException
	{
		gameCanvas.stopThread();
		notifyDestroyed();
	}
    

	// Quit
	public final void quit()
	{
		// Any MIDletStateChangeException from destroyApp is ignored here.
		try
		{
			destroyApp( true );
		}
		catch( MIDletStateChangeException e )
		{
		}
	}


    // MENU BINDING:
    public void commandAction( Command c, Displayable d )
    {
        // equals returns false while pendingCommand is null, so nothing happens then.
        if( c.equals( pendingCommand ) )
        {
            display.setCurrent( gameCanvas );
            pendingCommand = null;
        }
    }
}
