/*
 * Drives a running game through Phone to check the in-game menu, pausing when the canvas is
 * hidden, the demo limits set through JAD properties, and the key sequence that turns debug mode
 * on. Most tests reach aiming through teeOff and aim, then press keys and wait on the game's state
 * and screen numbers, which are read back by reflection. Each test keeps its Phone in one field so
 * the shared teardown can check and quit the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

/** Jobs 11, 12 and 13: the in-game menu and pause, the demo limits, debug mode. */
public class InGameTest {
	/**
	 * The harness for the running test; a test that starts or restarts the MIDlet must store the
	 * new Phone here so the teardown checks the right one.
	 */
	private Phone phone;

	@After
	public void stop() {
		if (phone != null) {
			// Any stack trace from GameCanvas.paint since this start fails the test, and the game
			// thread must still be alive, so no test here may end with the MIDlet quit.
			assertEquals("", phone.paintErrors());
			assertTrue(phone.running());
			phone.stop();
		}
	}

	/**
	 * Appends axis to the field name, so camera("X") reads cameraX.
	 */
	private int camera(String axis) {
		return phone.getInt("camera" + axis);
	}

	@Test
	public void inGameMenuResumesTogglesSoundViewsTheCourseAndQuits() throws Exception {
		phone = Phone.start().teeOff(1, 0).aim();
		// Soft right opens the in-game menu, state 6 with screen 13; fire on its first row resumes
		// aiming.
		phone.press(Phone.SOFT_RIGHT);
		phone.waitForState(6);
		assertEquals(13, phone.screen());
		assertEquals("Resume", phone.row(0));
		phone.choose(Phone.FIRE);
		phone.waitForState(3);
		assertEquals("Menu", phone.get("rightLabel"));

		phone.press(Phone.SOFT_RIGHT);
		phone.waitForState(6);
		// Row 1 toggles sound and saves at once: the record's first byte is the sound flag written
		// by writeBoolean, 0 for off.
		phone.pick(1);
		assertFalse(((Boolean) phone.get("soundOn")).booleanValue());
		assertEquals("Sound: Off", phone.row(1));
		assertEquals(0, Phone.record("MB_SETTINGS0")[0]);

		// Row 2 shows the course in state 7, where holding right raises cameraX and holding up
		// lowers cameraY; fire returns to aiming.
		phone.pick(2);
		phone.waitForState(7);
		int x = camera("X"), y = camera("Y");
		phone.hold(Phone.RIGHT, 500);
		phone.hold(Phone.UP, 500);
		assertTrue(camera("X") > x);
		assertTrue(camera("Y") < y);
		phone.press(Phone.FIRE);
		phone.waitForState(3);

		// key 7 views the course straight from aiming
		phone.press(Phone.VIEW);
		phone.waitForState(7);
		phone.press(Phone.VIEW);
		phone.waitForState(3);

		phone.press(Phone.SOFT_RIGHT);
		phone.waitForState(6);
		// Row 3 asks first on screen 5, whose row 1 returns to screen 13; row 3 again with fire on
		// the first row leaves the round for the main menu.
		phone.pick(3);
		assertEquals(5, phone.screen());
		phone.pick(1);
		assertEquals(13, phone.screen());
		phone.pick(3);
		phone.choose(Phone.FIRE);
		phone.waitForScreen(1);
	}

	@Test
	public void hidingTheCanvasPausesAndShowingItResumes() throws Exception {
		phone = Phone.start().teeOff(1, 0).aim();
		// Holds the sound manager's player array itself, so the check after the pause sees what
		// slot 3 holds then; slot 3 must be filled while aiming.
		final Object[] players = (Object[]) Phone.get(phone.get("soundManager"), "players");
		assertTrue(players[3] != null);
		phone.hide();
		phone.waitFor("the pause", new Phone.Check() {
			public boolean ok() {
				return ((Boolean) Phone.get(phone.midlet, "paused")).booleanValue();
			}
		});
		// Hiding lands on the same state and screen as the in-game menu, with player slot 3
		// released.
		assertEquals(6, phone.state());
		assertEquals(13, phone.screen());
		assertNull(players[3]);
		// waveTime stands still for 300 ms while paused.
		int wave = phone.getInt("waveTime");
		Phone.sleep(300);
		assertEquals(wave, phone.getInt("waveTime"));

		// Showing the canvas clears paused and waveTime moves again, yet the game stays in the
		// menu until fire resumes it.
		phone.show();
		phone.waitFor("the loop", new Phone.Check() {
			public boolean ok() {
				return !((Boolean) Phone.get(phone.midlet, "paused")).booleanValue();
			}
		});
		Phone.sleep(300);
		assertTrue(wave != phone.getInt("waveTime"));
		phone.choose(Phone.FIRE);
		phone.waitForState(3);
	}

	@Test
	public void demoTimeRunsOnlyInPlayAndPlaysRunOut() throws Exception {
		// Both demo properties are set to 2; starting the round uses one play, so demoPlays reads
		// 1.
		phone = Phone.start("ms-dmt: 2", "ms-dmp: 2");
		phone = phone.teeOff(1, 0).aim();
		assertEquals(1, phone.getInt("demoPlays"));
		// the tour and the drop-in took longer than the two seconds
		assertTrue(((Long) phone.get("timestamp")).longValue() > 1000);
		// Opening the menu stops the demo clock: timestamp keeps its value for half a second.
		phone.press(Phone.SOFT_RIGHT);
		phone.waitForState(6);
		long left = ((Long) phone.get("timestamp")).longValue();
		Phone.sleep(500);
		assertEquals(left, ((Long) phone.get("timestamp")).longValue());
		// Resuming lets the time run out, which leads to screen 21 with timestamp at 0 and
		// fullVersion false.
		phone.choose(Phone.FIRE);
		phone.waitForScreen(21);
		assertEquals(0L, ((Long) phone.get("timestamp")).longValue());
		assertFalse(((Boolean) phone.get("fullVersion")).booleanValue());
		phone.stop();

		// A demo time of 500 still gives demoTime 120000, the value a round starts with in
		// RoundTest.
		phone = Phone.start("ms-dmt: 500");
		assertEquals(120000, phone.getInt("demoTime"));
		phone.stop();

		// With no plays left, the hole screen leads to screen 20 reporting 0 plays, and fire there
		// keeps it on screen 20.
		phone = Phone.start("ms-dmp: 0");
		phone.mainMenu(0);
		phone.pick(1);
		phone.waitForScreen(3);
		phone.pick(0);
		phone.waitForScreen(7);
		phone.choose(Phone.FIRE);
		phone.waitForScreen(20);
		assertTrue(phone.row(0).startsWith("Demo: 0 plays"));
		phone.choose(Phone.FIRE);
		Phone.sleep(500);
		assertEquals(20, phone.screen());
	}

	@Test
	public void debugModeStringsAndLog() throws Exception {
		phone = Phone.start();
		phone.waitForScreen(18);
		phone.pick(0);
		phone.waitForScreen(0);
		Phone.sleep(400);
		phone.waitForScreen(0);
		// a wrong digit restarts the sequence; 5 also acts as fire and opens the main menu
		phone.type(new int[] {Phone.UP, Phone.FIRE, Phone.UP, Canvas.KEY_NUM1, Canvas.KEY_NUM9, Phone.RIGHT, Phone.RIGHT});
		// The first attempt breaks at the wrong digit and its fire opens the main menu, so
		// debugMode is still off.
		phone.waitForScreen(1);
		assertFalse(((Boolean) phone.getStatic("GameCanvas", "debugMode")).booleanValue());
		// Row 3 opens help, screen 2, where the sequence without the wrong digit sets debugMode.
		phone.pick(3);
		phone.waitFor("help", new Phone.Check() {
			public boolean ok() {
				return phone.screen() == 2;
			}
		});
		phone.type(new int[] {Phone.UP, Phone.FIRE, Phone.UP, Canvas.KEY_NUM9, Phone.RIGHT, Phone.RIGHT});
		assertTrue(((Boolean) phone.getStatic("GameCanvas", "debugMode")).booleanValue());
		phone.waitForScreen(2);

		// Each star press shows a string from the game's table on a screen chosen for it; setting
		// debugStringIndex picks where the walk continues, so after 40 a description appears on
		// screen 9 and after 69 a line on screen 19.
		phone.press(Canvas.KEY_STAR);
		phone.waitForScreen(19);
		assertEquals("English", phone.row(0));
		phone.set("debugStringIndex", Integer.valueOf(40));
		phone.press(Canvas.KEY_STAR);
		phone.waitForScreen(9);
		assertTrue(phone.row(0).startsWith("AiAi is"));
		phone.set("debugStringIndex", Integer.valueOf(69));
		phone.press(Canvas.KEY_STAR);
		phone.waitForScreen(19);
		assertEquals("above your best", phone.row(0));
		// One more star press ends on the main menu.
		phone.press(Canvas.KEY_STAR);
		phone.waitForScreen(1);

		// turning the sound off writes to the log
		phone.pick(2);
		// Pound shows the overlay; the sound toggle has by then put more than two lines in
		// debugLog.
		phone.press(Canvas.KEY_POUND);
		assertTrue(((Boolean) phone.getStatic("GameCanvas", "debugOverlay")).booleanValue());
		Phone.sleep(200);
		assertTrue(((String[]) phone.getStatic("GameCanvas", "debugLog")).length > 2);
		// Up counts logScroll up from 0 and down counts it back; select clears the log to one line
		// and resets the scroll to 0.
		phone.press(Phone.ARROW_UP);
		phone.press(Phone.ARROW_UP);
		assertEquals(2, ((Integer) phone.getStatic("GameCanvas", "logScroll")).intValue());
		phone.press(Phone.ARROW_DOWN);
		assertEquals(1, ((Integer) phone.getStatic("GameCanvas", "logScroll")).intValue());
		phone.press(Phone.SELECT);
		assertEquals(1, ((String[]) phone.getStatic("GameCanvas", "debugLog")).length);
		assertEquals(0, ((Integer) phone.getStatic("GameCanvas", "logScroll")).intValue());
		// A second pound hides the overlay again.
		phone.press(Canvas.KEY_POUND);
		assertFalse(((Boolean) phone.getStatic("GameCanvas", "debugOverlay")).booleanValue());
	}
}
