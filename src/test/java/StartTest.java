/*
 * Starts the MIDlet in an emulated phone, waits for screen 18 at level 1, and after a pause checks
 * it still runs, painted without errors, and lists English first and Español fifth.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Job 1: the MIDlet starts in MicroEmulator and shows the language menu. */
public class StartTest {
	private Phone phone;

	@After
	public void stop() {
		// Phone stays null when Phone.start() throws, so there is nothing to stop.
		if (phone != null) {
			phone.stop();
		}
	}

	@Test
	public void startsOnTheLanguageMenu() throws Exception {
		phone = Phone.start();
		phone.waitForScreen(18);
		assertEquals(1, phone.level());
		Phone.sleep(600);
		assertTrue(phone.running());
		assertEquals("", phone.paintErrors());
		// getStatic returns Object, so the cast assumes menuLines is a String array.
		String[] rows = (String[]) phone.getStatic("MiniGolfGame", "menuLines");
		assertEquals("English", rows[0]);
		assertEquals("Español", rows[4]);
	}
}
