import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Base game canvas: runs the update loop, maps keys to key state flags,
 * handles screen wipes between levels, save games and an on-screen debug log.
 */
public abstract class GameCanvas extends Canvas implements Runnable {
	public volatile boolean	actionPending			= false;		// When set, the next key press calls onAction().

	
	public int				keyState;
	public int				pressedKeys;

	// Variables
	private int				prevKeyState;
	private int				releasedKeys;

	// Screen dimensions
	public static int				screenWidth;
	public static int				screenHeight;

	// Update loop controls
	private Thread			gameThread;
	public MonkeyBallMiniGolfMidlet	midlet;

	// Random generator
	private static Random	random;

	// Level handling
	public int				currentLevel;
	private int				pendingLevel;
	private int				frameRate;

	private boolean			showMessage;

	public SoundManager		soundManager;

	private Image			wipeImage;

	public int				gameState;
	public int				transition;

	public boolean pauseRequested = false;
	public boolean exitRequested = false;
	public long timestamp = 0;

	public int demoLevels = -1;
	public int demoPlays = -1;
	public int demoTime = -1;
	public String demoUrl;
	public boolean fullVersion;	// Never set: the trial limits always apply.
	public boolean demoResumed;

	public static final int[][] wipeFrames = {
		{ 0, -206 },
		{ 0, -146 },
		{ 0, -86 },
		{ 0, -36 },
		{ 0, -6 },
		{ 0, -3 },
		{ 0, -1 },
		{ 0, 0 } };

	public GameCanvas( MonkeyBallMiniGolfMidlet midlet, int displayWidth, int displayHeight ) {
		instance = this;

		try {
			demoLevels = Integer.parseInt( midlet.getAppProperty( "ms-dml" ));
			System.out.println("Levels: " + demoLevels );
			// A missing or non-numeric value leaves -1.
			if ( demoLevels > 5 ) {
				demoLevels = 5;
			}
		} catch ( Exception e ) {
			demoLevels = -1;
		}

		try {
			demoPlays = Integer.parseInt( midlet.getAppProperty( "ms-dmp" ));
			System.out.println("Plays: " + demoPlays);
			if ( demoPlays > 5 ) {
				demoPlays = 5;
			}
		} catch ( Exception e ) {
			demoPlays = -1;
		}

		try {
			demoTime = Integer.parseInt( midlet.getAppProperty( "ms-dmt" ));
			System.out.println("Time: " + demoTime);
			// The property is in seconds. It is capped at two minutes, which is also the value
			// used when the property is absent or not a number.
			demoTime *= 1000;

			if ( demoTime > 120000 ) {
				demoTime = 120000;
			}
		} catch ( Exception e ) {
			demoTime = 2 * 60 * 1000;
		}

		try {
			// With no such property, trim throws and demoUrl stays null.
			demoUrl = midlet.getAppProperty( "ms-demoUrl" );
			demoUrl = demoUrl.trim();
		} catch ( Exception e ) {
		}

		if (( demoLevels == -1 ) && ( demoPlays == -1 ) && ( demoTime == -1 )) {
			System.out.println( "Overriding missing jad params" );
			demoPlays = 5;
		}

		// Free memory
		Runtime.getRuntime().gc();

		// Create the random generator
		random = new Random();
		random.setSeed( System.currentTimeMillis() );

		// NULL the game thread
		gameThread = null;

		// Set our midlet
		this.midlet = midlet;

		// Use the given display dimensions if set, otherwise the canvas size.
		screenWidth = ( displayWidth > 0 ) ? displayWidth : getWidth();
		screenHeight = ( displayHeight > 0 ) ? displayHeight : getHeight();
		currentLevel = -1;
		pendingLevel = -1;
		showMessage = false;

		// Default framerate of 25 fps
		frameRate = 25;

		// Select the appropriate resource pack
		selectPack( 0 );

		// Load our screen wipe
		wipeImage = loadImage( "/wipe.png" );

		// Set default transition
		transition = ( wipeFrames.length - 1 ) << 10;
		gameState = 1;
	}

	/**
	 * Starts the canvas update loop.
	 */
	public final synchronized void startThread() {
		if ( gameThread == null ) {
			gameThread = new Thread( this );
			gameThread.start();
		}
	}

	/**
	 * Stops the canvas update loop.
	 */
	public final synchronized void stopThread() {
		gameThread = null;
	}

	/**
	 * Called when this Displayable is shown on the display.
	 */
	public void showNotify() {
		try {
			midlet.startApp();
		} catch ( MIDletStateChangeException e ) {
		}
		// Clearing the keys stops a key held while hidden from staying down afterwards.
		keyState = pressedKeys = 0;
		log( "Called showNotify()" );
	}

	/**
	 * Called when this Displayable is hidden from the display.
	 */
	public void hideNotify() {
		log( "Called hideNotify()" );
		// The game's onPause runs before the midlet is told to pause.
		onPause();
		midlet.pauseApp();
	}

	/**
	 * Callback for the thread. Each frame it updates the game with the elapsed
	 * number of milliseconds since the last update, paints the game and then
	 * yields until the frame time for the frame rate has passed.
	 */
	public void run() {
		long last = System.currentTimeMillis();

		try {
			setFullScreenMode( true );
			sizeChanged( getWidth(), getHeight() );

			// Start the loop; stopThread ends it
			while ( gameThread != null ) {
				// Grab current time
				final long now = System.currentTimeMillis();
				frameDelta = ( int )( now - last );
				last = now;

				// Cap the maximum frame delta so it doesn't catch up with
				// itself
				if ( frameDelta > 100 ) {
					frameDelta = 100;
				}

				// While paused nothing is updated or painted, but onPause is called every frame.
				if ( !midlet.paused ) {
					// Update the game
					switch ( gameState ) {
						case 1: {
							// Screen wipe to black at end of level
							if ( transition < 7168 ) {
								// At 25 units per ms a full 0..7168 sweep takes about 287 ms. A 40
								// ms frame adds 1000, just under one wipe frame.
								transition += frameDelta * 25;

								if ( transition > 7168 ) {
									transition = 7168;
								}
								break;
							}

							// Unload the current level
							if ( currentLevel != -1 ) {
								unloadLevel( currentLevel );
								Runtime.getRuntime().gc();
							}

							// Load the next level
							if ( pendingLevel != -1 ) {
								// A failed load is only printed. The level still becomes current
								// and the wipe-in starts.
								try {
									// Load the level
									loadLevel( pendingLevel );
								} catch ( IOException e ) {
									e.printStackTrace();
								}

								// Start a level wipe from black
								currentLevel = pendingLevel;
								gameState = 0;
							}
						}
						break;

						case 0: {
							// Screen wipe out from black at start of level
							if ( transition > 0 ) {
								transition -= frameDelta * 25;

								if ( transition < 0 ) {
									transition = 0;
								}
								break;
							}

							// Start the level
							gameState = 2;
						}
						break;

						case 2: {
							// Work out the current state of the keys; the key events change it on
							// another thread
							synchronized ( this ) {
								pressedKeys = keyState & ~prevKeyState;
								prevKeyState = keyState;
							}

							// Update the game
							updateGame( frameDelta );

							// Remove all of the keys which have been released
							synchronized ( this ) {
								keyState &= ~releasedKeys;
								releasedKeys = 0;
							}

							// Do we need to change level?
							if ( pendingLevel != currentLevel ) {
								// Wipe out to the new menu
								gameState = 1;
							}
						}
						break;
					}

					// Render the canvas
					repaint();
					serviceRepaints();
				} else {
					// Let the game react to being paused
					onPause();
				}

				// Yield
				do {
					// This yields until 1000/frameRate ms (40 at 25 fps) have passed since the
					// frame began. A frame that already took longer goes on at once.
					Thread.yield();
				} while (( System.currentTimeMillis() - now ) < ( 1000 / frameRate ) );
			}
		} catch ( Throwable t ) {
			t.printStackTrace();
		}
	}

	// Methods
	public void onPause() {
	}

	public void onAction() {
	}

	private final synchronized void handleKey( int code, boolean down ) {
		// Only store pressed
		if ( down ) {
			keyState |= code;

			// Call the event if available
			if ( actionPending ) {
				// onAction runs on the key event thread, before the flag is cleared.
				onAction();
				actionPending = false;
			}
		} else {
			releasedKeys |= code;
		}
	}

	public int[]	cheatSequence	= { 2, 5, 2, 9, 6, 6 };
	public int		cheatIndex		= 0;

	/**
	 * Maps raw number keys, soft keys and game actions to the keyState flags
	 * and checks the number keys for the debug sequence.
	 */
	private final void processKey( int keyCode, boolean down ) {
		// If in debug mode intercept the key handler calls
		if ( debugOverlay ) {
			handleDebugKey( keyCode, down );
			return;
		}

		// Raw keys
		int n = -1;
		switch ( keyCode ) {
			case Canvas.KEY_NUM0:
				n = 0;
				break;
			case Canvas.KEY_NUM1:
				n = 1;
				break;
			case Canvas.KEY_NUM2:
				n = 2;
				handleKey( 16, down );
				break;
			case Canvas.KEY_NUM3:
				n = 3;
				break;
			case Canvas.KEY_NUM4:
				n = 4;
				handleKey( 8, down );
				break;
			case Canvas.KEY_NUM5:
				n = 5;
				handleKey( 1, down );
				break;
			case Canvas.KEY_NUM6:
				n = 6;
				handleKey( 4, down );
				break;
			case Canvas.KEY_NUM7:
				n = 7;
				handleKey( 64, down );
				break;
			case Canvas.KEY_NUM8:
				n = 8;
				handleKey( 32, down );
				break;
			case Canvas.KEY_NUM9:
				n = 9;
				break;

			case Canvas.KEY_STAR:
				if ( debugMode && down ) {
					onDebugKey();
					keyReleased( keyCode );
				}

				break;
			case Canvas.KEY_POUND:
				if ( debugMode ) {
					if ( down ) {
						debugOverlay = !debugOverlay;
						keyReleased( keyCode );
					}
				}
				break;

			default: {
				// Soft keys and game actions
				int gameAction = getGameAction( keyCode );
				switch ( keyCode ) {
					// Soft keys are pressed and released in the same event. Their flag lasts
					// exactly one update and never reads as held.
					case -7:
						handleKey( 2, down );
						if ( down ) {
							handleKey( 2, false );
						}
						return;

					case -6:
						handleKey( 1, down );
						if ( down ) {
							handleKey( 1, false );
						}
						return;

					default: {
						switch ( gameAction ) {
							case Canvas.UP:
								handleKey( 16, down );
								return;

							case Canvas.DOWN:
								handleKey( 32, down );
								return;

							case Canvas.LEFT:
								handleKey( 8, down );
								return;

							case Canvas.RIGHT:
								handleKey( 4, down );
								return;

							case Canvas.FIRE:
							case Canvas.GAME_A:
								handleKey( 1, down );
								return;

							case Canvas.GAME_B:
								handleKey( 2, down );
								return;

							case Canvas.GAME_C:
								handleKey( 64, down );
								return;
						}
					}
					break;
				}
			}
			break;
		}

		// Check for debug sequence
		if ( down ) {
			// The digits 2,5,2,9,6,6 toggle debugMode. Any other press restarts the sequence,
			// including non-digit keys, where n stays -1. Digits 2, 5 and 6 also act as normal
			// keys while being entered.
			if ( n == cheatSequence[cheatIndex] ) {
				if ( ++cheatIndex < cheatSequence.length ) {
					return;
				}

				debugMode = !debugMode;
			}
			cheatIndex = 0;
		}
	}

	/**
	 * Called when a key is pressed; sets the matching key state flags.
	 */
	public final void keyPressed( int keyCode ) {
		processKey( keyCode, true );
	}

	/**
	 * Called when a key is released; flags the matching keys as released.
	 */
	public final void keyReleased( int keyCode ) {
		processKey( keyCode, false );
	}

	public final void keyRepeated( int keyCode ) {
		// Repeats count as new presses, so they can also trigger onAction.
		if ( hasRepeatEvents() ) {
			keyPressed( keyCode );
		}
	}

	/**
	 * Request that a level is loaded in.
	 */
	public final void requestLevel( int levelId, boolean showMessage ) {
		// This takes effect at the next update in state 2, which starts the wipe-out. Requesting
		// the level that is already current does nothing.
		pendingLevel = levelId;
		this.showMessage = showMessage;
	}

	/**
	 * Loads a game by reading its state from a save game record from
	 * persistent storage.
	 */
	public final boolean loadGame( String gameId, int recordNumber ) {
		boolean failed = false;
		RecordStore store = null;
		DataInputStream de = null;
		ByteArrayInputStream bi = null;

		try {
			// Open the save game record store
			String name = gameId + recordNumber;

			// Opening with create set means a missing save leaves an empty store behind.
			// getRecord(1) then throws, so the result is false.
			store = RecordStore.openRecordStore( name, true );

			// Retrieve the game state
			byte bytes[] = store.getRecord( 1 );

			// Read in the players state
			bi = new ByteArrayInputStream( bytes );
			de = new DataInputStream( bi );
			readState( de );
		} catch ( Exception re ) {
			failed = true;
			re.printStackTrace();
		} finally {
			// Close record store
			try {
				if ( de != null ) {
					de.close();
				}

				if ( bi != null ) {
					bi.close();
				}

				if ( store != null ) {
					store.closeRecordStore();
				}
			} catch ( Exception re ) {
				re.printStackTrace();
			}
		}

		return !failed;
	}

	/**
	 * Save a game to a persistent record store.
	 */
	public final void saveGame( String gameId, int recordNumber ) {
		RecordStore store = null;
		ByteArrayOutputStream bo = null;
		DataOutputStream da = null;

		try {
			// Write out the players state first, so a failure keeps the previous save
			bo = new ByteArrayOutputStream();
			da = new DataOutputStream( bo );
			writeState( da );

			// Delete the previous record store
			try {
				// Deleting before adding keeps exactly one record per store. A store that does not
				// exist throws, and that is ignored.
				RecordStore.deleteRecordStore( gameId + recordNumber );
			} catch ( RecordStoreException re ) {
			}

			// Open the save game record store
			store = RecordStore.openRecordStore( gameId + recordNumber, true );

			// The store was just recreated, so this record gets id 1, the id loadGame reads.
			store.addRecord( bo.toByteArray(), 0, bo.size() );
		} catch ( Exception e ) {
			e.printStackTrace();
		} finally {
			// Close record store
			try {
				if ( da != null ) {
					da.close();
				}

				if ( bo != null ) {
					bo.close();
				}

				if ( store != null ) {
					store.closeRecordStore();
				}
			} catch ( Exception e ) {
				e.printStackTrace();
			}
		}
	}

	public abstract void loadLevel( int levelId ) throws IOException;

	public abstract void unloadLevel( int levelId );

	public abstract void updateGame( int timestep );

	public abstract void renderGame( Graphics g );

	public abstract void readState( DataInputStream in ) throws IOException;

	public abstract void writeState( DataOutputStream out ) throws IOException;

	public int frameDelta;

	/**
	 * Renders the game, the debug log if shown, the screen wipe and the
	 * optional message once the screen is fully wiped.
	 */
	public void paint( Graphics g ) {
		// Render the game
		renderGame( g );

		if ( debugMode && debugOverlay ) {
			drawLog( g );
		}

		if ( gameState == 2 ) {
			return;
		}

		// Wipe the screen
		try {
			// The index stays within 0..7 because transition is kept within 0..7168.
			int frame = transition >> 10;

			g.setClip( 0, 0, screenWidth, screenHeight );

			if ( wipeImage != null ) {
				g.drawImage( wipeImage, wipeFrames[frame][0], wipeFrames[frame][1], Graphics.TOP | Graphics.LEFT );
			}
		} catch ( Exception e ) {
		}

		if ( showMessage ) {
			// The message shows only on the last wipe frame, while state 1 unloads and loads
			// levels.
			if ( transition == 7168 ) {
				g.setColor( 0 );
				g.fillRect( 0, 0, screenWidth, screenHeight );
				g.setFont( Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL ) );
				g.setColor( 0xFFFFFF );
				g.drawString( StringTable.getString( StringTable.LOADING ), screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.BASELINE );
			}
		}
	}

	/**
	 * returns n, where n is a number between ( 0 to param, EXCLUDING param )
	 */
	public static int randomInt( int mod ) {
		// mod must be positive; zero throws ArithmeticException.
		return ( random.nextInt() >>> 1 ) % mod;
	}

	// ////////////////////
	// / handy debugging
	// ////////////////////
	public static boolean	debugMode		= false;													// game will be started in debug mode if this is true.
	public static boolean	debugOverlay	= false;													// this can be toggled using # if debug mode is enabled.
	public static boolean	unlockFlag		= false;

	public static String[]	debugLog;

	public static int		logScroll		= 0;
	public static int		logOffset		= 3;
	private static Object	instance;

	public void onDebugKey() {
	}

	// for debugging

	public final void handleDebugKey( int keyCode, boolean down ) {
		if ( !debugOverlay ) {
			return;
		}

		switch ( keyCode ) {

			case Canvas.KEY_POUND: {
				if ( debugMode && down ) {
					debugOverlay = !debugOverlay;
				}
			}
			break;

			default: {
				switch ( getGameAction( keyCode ) ) {
					case Canvas.UP:
						if ( down ) {
							// UP moves toward older entries and stops at the last one.
							if (( logScroll + 1 ) < debugLog.length ) {
								logScroll++;
							}
						}
						break;

					case Canvas.DOWN:
						if ( down ) {
							if (( logScroll - 1 ) >= 0 ) {
								logScroll--;
							}
						}
						break;

					case Canvas.LEFT:
						if ( down ) {
							if ( logOffset < 3 ) {
								logOffset += 15;
							}
						}
						break;

					case Canvas.RIGHT:
						if ( down ) {
							// RIGHT shifts the text 15 px left with no limit. LEFT shifts it back
							// only until the start offset 3 is reached, e.g. 3, -12, -27 and back.
							logOffset -= 15;
						}
						break;

					case Canvas.FIRE:
						clearLog();
						logScroll = 0;
						break;
				}
			}
			break;
		}
	}

	/**
	 * Adds a String to the top of the log by growing the array. Only active
	 * if debug mode is set.
	 */
	public static void log( String message ) {
		if ( !debugMode ) {
			return;
		}

		// Entries are kept newest first at index 0. Each call copies the whole array, so the log
		// grows by one per call until cleared.
		if ( debugLog == null ) {
			clearLog();
		}

		// Grow the array
		String[] temp = new String[debugLog.length + 1];

		// Add the newest value to the array
		temp[0] = message;

		// Move the old array onto the new one
		for ( int i = 0; i < debugLog.length; i++ ) {
			temp[i + 1] = debugLog[i];
		}

		// Return the new array
		debugLog = temp;
	}

	/**
	 * Outside debug mode this does nothing and debugLog may stay null. drawLog is only reached in
	 * debug mode.
	 */
	public static void clearLog() {
		if ( !debugMode ) {
			return;
		}

		debugLog = null;
		// free memory for new array
		System.gc();

		// Re-initialise
		logScroll = 0;
		logOffset = 3;
		debugLog = new String[1];
		debugLog[0] = "== DEBUG LOG ==";
	}

	/**
	 * Draws the log lines from the bottom of the screen up to its middle.
	 */
	public final void drawLog( Graphics g ) {
		// Work sizes
		int fh = g.getFont().getHeight();
		int width = getWidth();
		int height = getHeight();
		boolean section = false;

		if ( debugLog == null ) {
			clearLog();
		}

		// Print out all items of the array
		for ( int i = 0; i < debugLog.length && !section; i++ ) {
			// Work out where the mesage should go
			int y = height - (( i * fh ) + 2 );

			// Line i counts up from the bottom. Entries are numbered from the oldest, which is 1.
			// Drawing stops at the first null entry or at mid-screen.
			if ( debugLog.length > ( i + logScroll ) ) {
				// Print out the text
				if ( debugLog[i + logScroll] != null && y > ( height / 2 ) ) {
					g.setClip( 2, y - ( fh + 2 ), width - 4, fh + 2 );
					g.setColor( 0 );
					g.fillRect( 2, y - ( fh + 2 ), width - 4, fh + 2 );
					g.setColor( 0xffffff );
					g.drawString(( debugLog.length - ( i + logScroll )) + ": " + debugLog[i + logScroll], logOffset, y, Graphics.BOTTOM | Graphics.LEFT );
				} else {
					section = true;
				}
			} else {
				section = true;
			}
		}
	}

	// ///////////////
	// 
	// DATA RELATED CODE
	// ///////////////

	public static final String	packPaths[]	= new String[] { "/0.pak" };
	private static String		currentPack	= "";

	public static Image loadImage( String aPath ) {
		return GameCanvas.createImage( aPath );
	}

	public static byte[] readResource( String rsc ) {
		rsc = rsc.substring( 1 );
		try {
			return readResourceBytes( rsc );
		} catch ( Throwable t ) {
			return readResourceBytes( rsc );
		}
	}

	public static void selectPack( int i ) {
		// Get the path
		String path = packPaths[i];

		// Do we need to load the pack?
		if ( currentPack.equals( path ) ) {
			return;
		}

		currentPack = "";
	}

	public static final Image createImage( String rsc ) {
		try {
			byte data[] = readResource( rsc );
			return Image.createImage( data, 0, data.length );
		} catch ( Throwable t ) {
			// A missing resource gives null data and so a null image, not an exception.
			return null;
		}
	}

	public static final InputStream openResource( String rsc ) {
		// This needs instance, which the constructor sets. Before that the call throws and
		// readResourceBytes returns null. The leading slash removed in readResource is added back
		// here.
		return instance.getClass().getResourceAsStream( "/" + rsc );
	}

	public static final byte[] readResourceBytes( String rsc ) {
		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			InputStream is = openResource( rsc );

			int i;
			while (( i = is.read() ) != -1 ) {
				bo.write( i );
			}

			is.close();
			return bo.toByteArray();
		} catch ( Throwable t ) {
			return null;
		}
	}
}
