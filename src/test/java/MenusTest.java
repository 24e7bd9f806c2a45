/*
 * Checks the menus of a freshly started MIDlet: the language menu and splashes, the sound setting
 * kept in MB_SETTINGS0, the help pages, high scores, exit confirmation, the full-game offer and
 * the sound files. Tests move through the menus with Phone's pick and choose and read rows, fields
 * and the record by reflection. Unlike the other test classes, the teardown does not require the
 * game thread to be alive, because the exit and full-game tests end with the MIDlet quitting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.media.Player;
import javax.sound.midi.MidiSystem;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 2 to 7 and 14: the menus, run from the MIDlet in MicroEmulator. */
public class MenusTest {
	/**
	 * Each test stores its Phone here; left null, the teardown does nothing.
	 */
	private Phone phone;

	@After
	public void stop() {
		if (phone != null) {
			assertEquals("", phone.paintErrors());
			phone.stop();
		}
	}

	/**
	 * The MIDlet counts as quit once MicroEmulator's current MIDlet is another object; the short
	 * sleep gives the game thread time to end before running must report it stopped.
	 */
	private void assertQuit() {
		phone.waitFor("the MIDlet to quit", new Phone.Check() {
			public boolean ok() {
				return MIDletBridge.getCurrentMIDlet() != phone.midlet;
			}
		});
		Phone.sleep(200);
		assertFalse(phone.running());
	}

	@Test
	public void languageLoadsItsFileThenSplashesTitleAndMainMenu() throws Exception {
		phone = Phone.start();
		phone.waitForScreen(18);
		// Row 2 of the language menu loads German, as the Taste drücken and Spielen checks show;
		// the splash wait wants level 0 with gameState 2.
		phone.pick(2);
		phone.waitFor("splash", new Phone.Check() {
			public boolean ok() {
				return phone.level() == 0 && phone.getInt("gameState") == 2;
			}
		});
		Object[] splashes = (Object[]) phone.get("splashImages");
		assertNotNull(splashes[0]);
		assertNotNull(splashes[1]);
		assertEquals("Taste drücken", phone.text("PRESS_ANY_KEY"));
		Phone.sleep(600);
		phone.press(Phone.FIRE);
		// The first fire moves to the second splash, splashIndex 1; the second leads to the title,
		// screen 0.
		assertEquals(1, phone.getInt("splashIndex"));
		Phone.sleep(600);
		phone.press(Phone.FIRE);
		phone.waitForScreen(0);
		phone.press(Phone.FIRE);
		phone.waitForScreen(1);
		assertEquals("Spielen", phone.row(1));
		assertEquals("Bestenliste", phone.row(4));

		// a string file that cannot be read falls back to lang.dat
		Phone.call(phone.classOf("StringTable"), "loadStrings", "missing.dat");
		assertEquals("Play", phone.text("PLAY"));
	}

	@Test
	public void soundToggleIsSavedAndReadBackAtTheNextStart() throws Exception {
		phone = Phone.start();
		phone.mainMenu(0);
		assertEquals("Sound: On", phone.row(2));
		// Row 2 toggles sound on the main menu: the manager is disabled, all eight player slots
		// are null and the record's first byte is 0.
		phone.pick(2);
		phone.waitForScreen(1);
		assertEquals("Sound: Off", phone.row(2));
		Object sound = phone.get("soundManager");
		assertFalse(((Boolean) Phone.get(sound, "enabled")).booleanValue());
		assertEquals(Arrays.asList(new Object[8]), Arrays.asList((Object[]) Phone.get(sound, "players")));
		assertEquals(0, Phone.record("MB_SETTINGS0")[0]);

		// restart keeps the record stores, so the new start reads sound off before the language
		// menu; toggling back starts the theme, whose slot isPlaying is asked about with 0, and
		// saves 1.
		phone = phone.restart();
		phone.waitForScreen(18);
		assertFalse(((Boolean) phone.get("soundOn")).booleanValue());
		sound = phone.get("soundManager");
		assertFalse(((Boolean) Phone.get(sound, "enabled")).booleanValue());
		phone.mainMenu(0);
		assertEquals("Sound: Off", phone.row(2));
		phone.pick(2);
		final Object manager = phone.get("soundManager");
		phone.waitFor("the theme", new Phone.Check() {
			public boolean ok() {
				return ((Boolean) Phone.call(manager, "isPlaying", Integer.valueOf(0))).booleanValue();
			}
		});
		assertEquals(1, Phone.record("MB_SETTINGS0")[0]);
	}

	@Test
	public void helpTopicsAndPagesScroll() throws Exception {
		phone = Phone.start();
		phone.mainMenu(0);
		phone.pick(3);
		phone.waitForScreen(2);
		assertEquals("Rules", phone.row(0));
		phone.pick(0);
		phone.waitForScreen(15);
		String[] lines = (String[]) phone.getStatic("MiniGolfGame", "rulesLines");
		assertTrue(lines.length > 5);
		assertTrue(Arrays.asList(lines).toString().indexOf("Version 1.0.1") >= 0);
		assertEquals(lines[0], phone.row(0));
		// Help pages show five lines at a time: down moves scrollOffset to 5, up back to 0.
		phone.choose(Phone.DOWN);
		assertEquals(5, phone.getInt("scrollOffset"));
		assertEquals(lines[5], phone.row(0));
		phone.choose(Phone.UP);
		assertEquals(0, phone.getInt("scrollOffset"));
		assertEquals(lines[0], phone.row(0));
		// fire pages down to the end, then back to the topics
		for (int page = 0; page < (lines.length + 4) / 5; page++) {
			assertEquals(15, phone.screen());
			phone.choose(Phone.FIRE);
		}
		phone.waitForScreen(2);

		// Row 1 shows the controls on screen 14 and row 2 opens screen 16; soft right goes back
		// from each, and row 3 leaves help for the main menu.
		phone.pick(1);
		phone.waitForScreen(14);
		assertEquals(((String[]) phone.getStatic("MiniGolfGame", "controlsLines"))[0], phone.row(0));
		phone.choose(Phone.SOFT_RIGHT);
		phone.waitForScreen(2);
		phone.pick(2);
		phone.waitForScreen(16);
		phone.choose(Phone.SOFT_RIGHT);
		phone.waitForScreen(2);
		phone.pick(3);
		phone.waitForScreen(1);
	}

	@Test
	public void highScoresWithoutAndWithBestScores() throws Exception {
		phone = Phone.start();
		phone.mainMenu(0);
		phone.pick(4);
		phone.waitForScreen(10);
		// With no best scores saved, rows 1 to 3 are disabled, so fire on row 1 leaves screen 10
		// in place even after 700 ms; up and fire then open row 0, which says there are none.
		assertTrue(Arrays.equals(new byte[] {1, 2, 3}, (byte[]) Phone.get(phone.get("menu"), "disabled")));
		phone.pick(1);
		Phone.sleep(700);
		assertEquals(10, phone.screen());
		phone.choose(Phone.UP);
		phone.choose(Phone.FIRE);
		phone.waitForScreen(12);
		assertTrue(phone.row(0).startsWith("No best scores"));
		phone.choose(Phone.FIRE);
		phone.waitForScreen(10);

		// Course 0 gets a best of 50 on each of its 18 holes, so the best total reads 18 × 50 =
		// 900.
		Phone.writeSettings(true, 0, 1, 50);
		phone = phone.restart();
		phone.mainMenu(0);
		phone.pick(4);
		phone.waitForScreen(10);
		phone.pick(0);
		phone.waitForScreen(11);
		assertEquals("Best total: 900", phone.row(0));
		// Down and up step through screen 11 and wrap: down from the total shows hole 1, up from
		// the total shows hole 18.
		phone.choose(Phone.DOWN);
		phone.waitForScreen(11);
		assertEquals("Hole 1", phone.row(0));
		assertEquals("Best: 50", phone.row(1));
		phone.choose(Phone.UP);
		phone.waitForScreen(11);
		assertEquals("Best total: 900", phone.row(0));
		phone.choose(Phone.UP);
		phone.waitForScreen(11);
		assertEquals("Hole 18", phone.row(0));
		phone.choose(Phone.SOFT_RIGHT);
		phone.waitForScreen(10);
	}

	@Test
	public void exitAsksToConfirm() throws Exception {
		phone = Phone.start();
		phone.mainMenu(0);
		// Row 5 opens the confirmation on screen 5; row 1 cancels back to the main menu with the
		// game still running, while fire on row 0 quits.
		phone.pick(5);
		phone.waitForScreen(5);
		assertEquals("Are you sure?", phone.row(0));
		phone.pick(1);
		phone.waitForScreen(1);
		assertTrue(phone.running());
		phone.pick(5);
		phone.waitForScreen(5);
		phone.choose(Phone.FIRE);
		assertQuit();
	}

	@Test
	public void getTheFullGameHandsOnTheUrlAndResetsProgress() throws Exception {
		// ms-demoUrl gives the address to hand on; the saved progress is hole 7 with best scores
		// of 40 and timeLeft 5000.
		phone = Phone.start("ms-demoUrl: http://localhost/full-game");
		Phone.writeSettings(true, 5000, 7, 40);
		phone = phone.restart();
		phone.mainMenu(0);
		phone.pick(0);
		phone.waitForScreen(21);
		// Soft right declines: the MIDlet quits with no request for the URL, and the record is
		// reset, byte 9 (course 0's hole) back to 1 and bytes 10 and 11 (hole 1's best) to 0.
		phone.choose(Phone.SOFT_RIGHT);
		assertQuit();
		assertTrue(Phone.requests().toString().indexOf("http://localhost/full-game") < 0);
		byte[] reset = Phone.record("MB_SETTINGS0");
		assertEquals(1, reset[9]);
		assertEquals(0, reset[10] | reset[11]);

		// The same progress again; fire accepts, the MIDlet quits, and the URL appears among the
		// MicroEmulator message texts Phone collects.
		Phone.writeSettings(true, 5000, 7, 40);
		phone = phone.restart();
		assertFalse(((Boolean) phone.get("fullVersion")).booleanValue());
		phone.mainMenu(0);
		phone.pick(0);
		phone.waitForScreen(21);
		phone.choose(Phone.FIRE);
		assertQuit();
		phone.waitFor("the platform request", new Phone.Check() {
			public boolean ok() {
				return Phone.requests().toString().indexOf("http://localhost/full-game") >= 0;
			}
		});
		// Accepting leaves the record exactly as declining did.
		assertTrue(Arrays.equals(reset, Phone.record("MB_SETTINGS0")));
		// Cleared because the MIDlet has already quit, so the teardown must not call quit.
		phone = null;
	}

	@Test
	public void themePlaysOnTheMenusAndEverySoundIsMidi() throws Exception {
		phone = Phone.start();
		phone.waitForScreen(18);
		Object[] players = (Object[]) Phone.get(phone.get("soundManager"), "players");
		// The theme in player 0 has started by the language menu; each file in soundFiles must
		// load through the JDK's MIDI system as a sequence at least one tick long.
		assertEquals(Player.STARTED, ((Player) players[0]).getState());
		String[] files = (String[]) Phone.get(phone.get("soundManager"), "soundFiles");
		for (int i = 0; i < files.length; i++) {
			assertTrue(files[i], MidiSystem.getSequence(getClass().getResourceAsStream(files[i])).getTickLength() > 0);
		}
	}
}
