/*
 * Plays rounds: starting one from the menus, one hole from tee to cup with its score screens, the
 * rules of the roll, and the last hole's save of best scores. Holes are reached by teeOff, which
 * writes the wanted hole into MB_SETTINGS0 and restarts, so theRollsRules replaces phone several
 * times in one test. The ball's position fields keep 1024 units per pixel: the helpers shift right
 * by 10 to read pixels, and Phone's roll shifts left to place the ball before setting state 5 to
 * start it rolling.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** Jobs 8, 9 and 10: start a round, play a hole, and what follows it. */
public class RoundTest {
	private Phone phone;

	/**
	 * Every test must end with paint free of stack traces and the game thread still running.
	 */
	@After
	public void stop() {
		if (phone != null) {
			assertEquals("", phone.paintErrors());
			assertTrue(phone.running());
			phone.stop();
		}
	}

	/**
	 * Pixel x of the ball: 73728 units give 72.
	 */
	private int ballX() {
		return phone.getInt("ballX") >> 10;
	}

	private int ballY() {
		return phone.getInt("ballY") >> 10;
	}

	@Test
	public void startARoundThroughTheMenus() throws Exception {
		phone = Phone.start();
		// The first start only creates the host; the saved hole 3 is read after the restart.
		Phone.writeSettings(true, 0, 3, 0);
		phone = phone.restart();
		phone.mainMenu(0);
		phone.pick(1);
		phone.waitForScreen(3);
		// Rows 1 to 3 of the course menu are disabled, so fire on row 1 stays on screen 3; up
		// brings the cursor back to row 0.
		assertTrue(Arrays.equals(new byte[] {1, 2, 3}, (byte[]) Phone.get(phone.get("menu"), "disabled")));
		phone.pick(1);
		Phone.sleep(600);
		assertEquals(3, phone.screen());
		phone.choose(Phone.UP);
		phone.choose(Phone.FIRE);
		// A saved hole past 1 offers Continue on screen 4, which opens hole 3 with its number, par
		// and tip.
		phone.waitForScreen(4);
		assertEquals("Continue", phone.row(0));
		phone.pick(0);
		phone.waitForScreen(7);
		assertEquals("Hole 3", phone.row(0));
		assertEquals("Par 3", phone.row(1));
		assertEquals("Mind the slopes.", phone.row(2));

		// back to the courses, and a new round from the first hole
		phone.choose(Phone.SOFT_RIGHT);
		phone.waitForScreen(3);
		phone.pick(0);
		phone.waitForScreen(4);
		// Row 1 starts over; accepting on screen 5 sets the saved hole, byte 9 of the record, back
		// to 1 at once.
		phone.pick(1);
		phone.waitForScreen(5);
		phone.choose(Phone.FIRE);
		phone.waitForScreen(7);
		assertEquals("Hole 1", phone.row(0));
		assertEquals(1, Phone.record("MB_SETTINGS0")[9]);
		phone.choose(Phone.FIRE);
		phone.waitForScreen(20);
		assertTrue(phone.row(0).startsWith("Demo: 120"));
		phone.choose(Phone.FIRE);
		phone.waitForScreen(8);
		assertEquals("AiAi", phone.row(0));
		assertTrue(Arrays.equals(new byte[] {1, 2, 3}, (byte[]) Phone.get(phone.get("menu"), "disabled")));
		// On the character screen right opens the description on screen 9 and left returns; rows 1
		// to 3 are disabled there too.
		phone.choose(Phone.RIGHT);
		phone.waitForScreen(9);
		assertTrue(phone.row(0).startsWith("AiAi is"));
		phone.choose(Phone.LEFT);
		phone.waitForScreen(8);
		phone.choose(Phone.FIRE);
		// Fire starts the hole behind a loading message, caught while transition holds 7168.
		phone.waitFor("the loading message", new Phone.Check() {
			public boolean ok() {
				return ((Boolean) phone.get("showMessage")).booleanValue() && phone.getInt("transition") == 7168;
			}
		});
		phone.waitForState(0);
		// The round starts with timestamp 120000; hole 1's map has 12 columns, and shotsLeft stays
		// 0 until aiming.
		assertEquals(120000L, ((Long) phone.get("timestamp")).longValue());
		assertEquals(12, phone.getInt("mapCols"));
		assertEquals(0, phone.getInt("shotsLeft"));
	}

	@Test
	public void playAHoleToTheCup() throws Exception {
		phone = Phone.start().teeOff(1, 0);
		// The tour has begun once cameraX moves above 0.
		phone.waitFor("the camera tour", new Phone.Check() {
			public boolean ok() {
				return phone.getInt("cameraX") > 0;
			}
		});
		phone.aim();
		// Aiming on hole 1 gives 2 shots, with par left at 0.
		assertEquals(2, phone.getInt("shotsLeft"));
		assertEquals(0, phone.getInt("par"));

		// shoot(82) fires when power reaches 82 << 10 = 83968 while powerStep is positive, on the
		// way up; from this tee that shot ends in the cup.
		phone.shoot(82);
		phone.waitForState(5);
		// The shot counts at once: one stroke, one shot left.
		assertEquals(1, phone.getInt("strokes"));
		assertEquals(1, phone.getInt("shotsLeft"));
		phone.waitForState(2);
		// the hop in the cup bounces with its own sound
		final Object sound = phone.get("soundManager");
		phone.waitFor("the bounce in the cup", new Phone.Check() {
			public boolean ok() {
				return ((Integer) Phone.get(sound, "currentSound")).intValue() == 1;
			}
		});
		phone.waitForState(8);
		assertEquals("Hole complete!", phone.row(0));
		phone.choose(Phone.FIRE);
		phone.waitForState(9);
		// The rows add up: 100 for one stroke, 10 for the shot left and 100 for the cup give 210.
		assertEquals("1 stroke: 100", phone.row(0));
		assertEquals("1 shot left: 10", phone.row(1));
		assertEquals("Cup bonus: 100", phone.row(2));
		assertEquals("Hole score: 210", phone.row(4));
		phone.choose(Phone.FIRE);
		phone.waitForState(10);
		assertEquals("Course total", phone.row(1));
		assertEquals("210", phone.row(3));
		phone.choose(Phone.FIRE);
		// After the totals comes hole 2's screen, and the saved hole, byte 9, becomes 2.
		phone.waitForScreen(7);
		assertEquals("Hole 2", phone.row(0));
		assertEquals(2, Phone.record("MB_SETTINGS0")[9]);
	}

	@Test
	public void theRollsRules() throws Exception {
		phone = Phone.start();

		// a banana on the way adds a shot
		phone = phone.teeOff(2, 0).aim();
		// Hole 2 gives 3 shots; the stroke takes one and two bananas add two, so shotsLeft ends at
		// 3 - 1 + 2 = 4.
		assertEquals(3, phone.getInt("shotsLeft"));
		phone.shoot(60);
		phone.waitFor("two bananas", new Phone.Check() {
			public boolean ok() {
				return phone.getInt("bananaCount") == 0;
			}
		});
		assertEquals(4, phone.getInt("shotsLeft"));

		// a bumper wall sends the ball back faster
		phone = phone.teeOff(4, 0).aim();
		// Starts the ball at (72, 170) in direction 64 at speed 40000; after the turn its speed
		// must top 51200, 1.28 times as fast, and its direction be negative.
		phone.roll(72, 170, 64, 40000);
		phone.waitFor("the bumper", new Phone.Check() {
			public boolean ok() {
				return ((Byte) phone.get("direction")).byteValue() != 64;
			}
		});
		Phone.sleep(60);
		assertTrue(phone.getInt("speed") > 51200);
		assertTrue(((Byte) phone.get("direction")).byteValue() < 0);

		// a warp moves a slow ball to its pair
		phone = phone.teeOff(5, 0).aim();
		// A slow ball over the warp comes to rest at its pair: x stays 96 while y moves from 226
		// to about 136.
		phone.roll(96, 226, 64, 6000);
		phone.waitForState(3);
		assertEquals(96, ballX());
		assertEquals(136, ballY(), 2);

		// a plain wall sends the ball back slower
		phone.roll(40, 40, 64, 60000);
		// After the wall the direction is -64 and the speed must be below 60000 × 800 / 1024 =
		// 46875.
		phone.waitFor("the wall", new Phone.Check() {
			public boolean ok() {
				return ((Byte) phone.get("direction")).byteValue() == -64;
			}
		});
		Phone.sleep(60);
		assertTrue(phone.getInt("speed") < 60000 * 800 / 1024);

		// falling off the course shows the ball lost, then puts it back where the shot began
		phone = phone.teeOff(6, 0).aim();
		// Rolling in direction 192 from (96, 118) leaves hole 6; state 11 shows Ball lost! before
		// aiming resumes at (96, 216).
		phone.roll(96, 118, 192, 10000);
		phone.waitForState(11);
		assertEquals("Ball lost!", phone.row(0));
		phone.waitForState(3);
		assertEquals(96, ballX());
		assertEquals(216, ballY());

		// a diagonal roll into a blocked tile, whose step back lands off the course, puts the ball
		// back where it was
		byte[] map = (byte[]) phone.get("collisionMap");
		int cols = phone.getInt("mapCols"), col = ballX() / 16, row = ballY() / 16;
		map[(row - 1) * cols + col + 1] = 1;
		map[row * cols + col + 1] = 0;
		phone.set("ballX", Integer.valueOf((col * 16 + 16 << 10) - 100));
		phone.set("ballY", Integer.valueOf((row * 16 << 10) + 500));
		phone.set("direction", Byte.valueOf((byte) 32));
		phone.set("speed", Integer.valueOf(20000));
		phone.set("state", Integer.valueOf(5));
		phone.waitForState(3);
		assertEquals(col * 16 + 16, ballX(), 1);
		assertEquals(row * 16, ballY());

		// a slope pushes a ball at rest downhill
		phone = phone.teeOff(3, 0).aim();
		// A ball at rest at (172, 112) on hole 3's slope starts moving; once x is below 150 its
		// direction reads -128.
		phone.roll(172, 112, 0, 0);
		phone.waitFor("the slope", new Phone.Check() {
			public boolean ok() {
				return ballX() < 150;
			}
		});
		assertEquals(-128, ((Byte) phone.get("direction")).byteValue());

		// with no shots left the hole ends
		phone.set("shotsLeft", Integer.valueOf(0));
		phone.waitForState(8);
		assertEquals("Out of shots!", phone.row(0));
	}

	@Test
	public void theLastHoleSavesBestScoresAndShowsTheBestTotal() throws Exception {
		// teeOff(18, 5) saves hole 18 with a best of 5 on every hole; the 82 percent shot there
		// scores 260.
		phone = Phone.start().teeOff(18, 5).aim();
		phone.shoot(82);
		phone.waitForState(8);
		phone.choose(Phone.FIRE);
		phone.waitForState(9);
		assertEquals("Hole score: 260", phone.row(4));
		phone.choose(Phone.FIRE);
		phone.waitForState(10);
		// Row 1 holds the 260 and row 3 shows 170, with row 4 saying the round is above your best;
		// the best total that follows reads 260 and the saved hole is back to 1.
		assertEquals("260", phone.row(1));
		assertEquals("170", phone.row(3));
		assertEquals("above your best", phone.row(4));
		phone.choose(Phone.FIRE);
		phone.waitForScreen(11);
		assertEquals("Best total: 260", phone.row(0));
		byte[] saved = Phone.record("MB_SETTINGS0");
		assertEquals(1, saved[9]);
		// hole 18's best score: after the saved hole, 17 holes of 6 bytes
		assertEquals(260, ((saved[10 + 17 * 6] & 0xff) << 8) | (saved[11 + 17 * 6] & 0xff));
		// Hole 1's best, bytes 10 and 11, reads 0 although teeOff saved 5 there.
		assertEquals(0, saved[10] | saved[11]);
		// Fire and then soft right lead back to the main menu.
		phone.choose(Phone.FIRE);
		Phone.sleep(300);
		phone.choose(Phone.SOFT_RIGHT);
		phone.waitForScreen(1);
	}
}
