import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager {
	private Player[]	players;
	private boolean[]	playing;

	public boolean	enabled;

	private int		currentSound;
	private int		resumeSound	= -1;

	private String[] soundFiles = {
		"/a/theme.mid",					// Main
		"/a/hitground.mid",				// Bounce things
		"/a/speedup.mid",					// Speed things
		"/a/getbanana.mid",				// When get the banana
		"/a/hitbumper.mid",				// Hit a bumper
		"/a/loss.mid",					// Loss level
		"/a/victory.mid",					// Victory
		"/a/maxpower.mid" };				// Max power

	/** Creates a new instance of SoundManager */
	public SoundManager() {
		// Slots line up with soundFiles by index.
		players = new Player[soundFiles.length];
		playing = new boolean[soundFiles.length];
		enabled = true;
	}

	/**
	 * Gets rid of all loaded sounds
	 */
	public final void releaseAll() {
		for ( int x = 0; x < players.length; x++ ) {
			releaseSound( x );
		}

		System.gc();
	}

	/**
	 * Sets if the system should be able to produce sounds (ie, sound icon
	 * pressed or not?), if this is false then no sound commands work
	 */
	public final void setEnabled( boolean enable ) {
		enabled = enable;
		if ( !enabled ) {
			stopAll();
		}
	}

	/**
	 * Loads a sound file
	 */
	public final void loadSound( int number ) {
		InputStream is = null;
		Player player = null;

		try {
			// Create a temp player
			is = new Object().getClass().getResourceAsStream( soundFiles[number] );
			player = Manager.createPlayer( is, "audio/midi" );
			player.realize();
			player.prefetch();
			is.close();
		} catch ( Exception e ) {
			// A player that could not be made ready is closed, with its stream, and not kept
			try {
				if ( player != null ) {
					player.close();
				}
				if ( is != null ) {
					is.close();
				}
			} catch ( Exception ex ) {
			}
			player = null;
			GameCanvas.log( e.toString() );
			GameCanvas.log( "Loading Error!! (" + number + "): " + soundFiles[number] );
		}

		// Store the player (null if loading failed)
		players[number] = player;
	}

	/**
	 * Plays a sound once
	 */
	public final void playSound( int number ) {
		startSound( number, 1 );
	}

	/**
	 * Handles the actual playing of a sound
	 */
	private void startSound( int number, int repeat ) {
		if ( !enabled ) {
			return;
		}

		// Only negative numbers are rejected; number must also be below soundFiles.length.
		if (( players == null ) || ( number < 0 ) ) {
			return;
		}

		stopCurrent();

		// Check to see if the sound is loaded
		if (( players[number] == null ) && ( soundFiles[number] != null ) ) {
			// If its not, but the filename is then try to load it
			GameCanvas.log( "Player Null! Loading file" );
			// If loading fails the slot stays null. The calls below then throw and are caught, and
			// the next play tries to load again.
			loadSound( number );
		}

		currentSound = number;

		// Reset the system
		try {
			// Rewinding makes a replayed sound start over.
			players[number].setMediaTime( 0 );
		} catch ( Exception ex ) {
		}

		// Set the repeat value
		if ( repeat == 0 ) {
			repeat = -1;
		}

		// Set the repeat
		try {
			players[number].setLoopCount( repeat );
		} catch ( Exception ex ) {
		}

		// Play the sound
		try {
			GameCanvas.log( "Sound State = " + players[number].getState() );
			players[number].start();
			playing[number] = true;
			GameCanvas.log( "Playing sound " + number );
		} catch ( Exception ex ) {
			currentSound = -1;
			GameCanvas.log( ex.toString() );
			GameCanvas.log( "Error Playing sound " + number );
		}
	}

	/**
	 * Removes an instance of a playing sound or an unused sound.
	 */
	public final void releaseSound( int number ) {
		// number must be -1 or a valid index. A closed player cannot be reused, so the slot is
		// nulled and the next play reloads it. If any step throws, the slot keeps the old player.
		if (( number == -1 ) || ( players[number] == null ) ) {
			return;
		}

		try {
			{
				playing[number] = false;
				players[number].stop();
				players[number].deallocate();
				players[number].close();
				if ( number == currentSound ) {
					currentSound = -1;
				}

				players[number] = null;
				GameCanvas.log( "Killed sound " + number );
			}
		} catch ( Exception e ) {
			GameCanvas.log( e.toString() );
			GameCanvas.log( "Error Killing sound " + number );
		}
	}

	/**
	 * Stops playing the current sound (not release, won't play with resume
	 * sound command).
	 */
	private void stopCurrent() {
		if ( currentSound == -1 ) {
			return;
		}

		try {
			// stop the actual players
			if (( players != null ) && ( players[currentSound] != null ) ) {
				// The player is stopped, not released, so it stays prefetched for a quick restart.
				players[currentSound].stop();
				playing[currentSound] = false;
				GameCanvas.log( "Stopped sound " + currentSound );
			}
		} catch ( Exception ex ) {
		}

		currentSound = -1;
	}

	/**
	 * Stops all the sound
	 */
	private void stopAll() {

		for ( int x = 0; x < players.length; x++ ) {
			try {
				// stop the actual players
				if (( players == null ) || ( players[x] == null ) ) {
					continue;
				}

				players[x].stop();
				playing[x] = false;
			} catch ( Exception ex ) {
			}
		}

		GameCanvas.log( "Stopped All sound" );

		currentSound = -1;
	}

	/**
	 * Releases the current sound and flags it to be resumed.
	 */
	public final void pauseCurrent() {
		if ( currentSound == -1 ) {
			return;
		}

		// Releasing frees the player, so a resume reloads it and plays once from the start.
		resumeSound = currentSound;
		releaseSound( currentSound );
	}

	/**
	 * Plays the sound flagged to be resumed, unless another sound has started since
	 */
	public final void resumeCurrent() {
		if (( resumeSound == -1 ) || ( currentSound != -1 ) ) {
			return;
		}

		playSound( resumeSound );
		resumeSound = -1;
	}

	/**
	 * Returns true if the given sound is playing
	 */
	public final boolean isPlaying( int number ) {
		if (( number < 0 ) || ( number >= players.length ) ) {
			return false;
		}

		// Is there a current sound?
		if ( players[number] == null ) {
			return false;
		}

		// Only a started player counts as playing
		if ( players[number].getState() != Player.STARTED ) {
			return false;
		}

		return playing[number];
	}
}
