import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Test harness: starts the MIDlet in-process in MicroEmulator's headless host, presses keys
 * through the platform's display and reads the game's fields by reflection (the game's classes
 * come through MicroEmulator's MIDlet class loader).
 */
public final class Phone {
	public static final String MIDLET = "MonkeyBallMiniGolfMidlet";
	public static final int UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8, LEFT = Canvas.KEY_NUM4,
			RIGHT = Canvas.KEY_NUM6, FIRE = Canvas.KEY_NUM5, SOFT_LEFT = -6, SOFT_RIGHT = -7, VIEW = Canvas.KEY_NUM7,
			ARROW_UP = -1, ARROW_DOWN = -2, SELECT = -5;

	private static final StringBuffer errors = new StringBuffer();
	private static final List requests = new ArrayList();

	static {
		System.setProperty("java.awt.headless", "true");
		final PrintStream err = System.err;
		System.setErr(new PrintStream(new OutputStream() {
			public void write(int b) {
				errors.append((char) b);
				err.write(b);
			}
		}, true));
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable throwable) {
				synchronized (requests) {
					requests.add(text);
				}
			}
		});
	}

	public Object midlet;
	public Object game;
	private int errorsAtStart;

	private Phone() {
		errorsAtStart = errors.length();
		midlet = MIDletBridge.getCurrentMIDlet();
		game = get(midlet, "gameCanvas");
	}

	/** Starts the MIDlet with a fresh memory record store; jadLines become its JAD properties. */
	public static Phone start(String... jadLines) throws IOException {
		List args = new ArrayList();
		args.add("--rms");
		args.add("memory");
		if (jadLines.length > 0) {
			File jad = File.createTempFile("minigolf", ".jad");
			jad.deleteOnExit();
			FileWriter w = new FileWriter(jad);
			for (int i = 0; i < jadLines.length; i++) {
				w.write(jadLines[i] + "\n");
			}
			w.close();
			args.add("--propertiesjad");
			args.add(jad.getPath());
		}
		args.add(MIDLET);
		Headless.main((String[]) args.toArray(new String[0]));
		return new Phone();
	}

	/** Starts the MIDlet again in the same host: new classes, the same record stores. */
	public Phone restart() {
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		return new Phone();
	}

	public void stop() {
		call(midlet, "quit");
	}

	public static List requests() {
		synchronized (requests) {
			return new ArrayList(requests);
		}
	}

	// ---- keys, through the platform's display as the device sends them

	public void press(int key) {
		hold(key, 60);
	}

	/** Holds the key down for ms. */
	public void hold(int key, long ms) {
		display().keyPressed(key);
		sleep(ms);
		display().keyReleased(key);
		sleep(60);
	}

	/** Types the keys quickly, as a player enters a code. */
	public void type(int[] keys) {
		for (int i = 0; i < keys.length; i++) {
			display().keyPressed(keys[i]);
			display().keyReleased(keys[i]);
			sleep(30);
		}
	}

	/** Presses the key once the menu has slid in, and waits for a choice to slide out. */
	public void choose(int key) {
		final Object menu = get(game, "menu");
		waitFor("menu ready", new Check() {
			public boolean ok() {
				return ((Integer) get(menu, "animationPhase")).intValue() == 2;
			}
		});
		press(key);
		waitFor("menu choice", new Check() {
			public boolean ok() {
				return ((Integer) get(menu, "animationPhase")).intValue() != 1
						|| ((Integer) get(menu, "animationFrame")).intValue() == 0;
			}
		});
		sleep(80);
	}

	/** From the language menu through the splash screens and the title to the main menu. */
	public void mainMenu(int languageRow) {
		waitForScreen(18);
		pick(languageRow);
		for (int i = 0; i < 2; i++) {
			waitFor("splash", new Check() {
				public boolean ok() {
					return level() == 0 && getInt("gameState") == 2;
				}
			});
			sleep(600);
			press(FIRE);
		}
		waitForScreen(0);
		press(FIRE);
		waitForScreen(1);
	}

	/**
	 * Saves the full course at hole with best scores of best, starts again and goes through the
	 * menus with the first character to the hole's camera tour.
	 */
	public Phone teeOff(int hole, int best) throws Exception {
		writeSettings(true, 0, hole, best);
		Phone phone = restart();
		phone.mainMenu(0);
		phone.pick(1);
		phone.waitForScreen(3);
		phone.pick(0);
		if (hole != 1) {
			phone.waitForScreen(4);
			phone.pick(0);
		}
		phone.waitForScreen(7);
		phone.choose(FIRE);
		phone.waitForScreen(20);
		phone.choose(FIRE);
		phone.waitForScreen(8);
		phone.choose(FIRE);
		phone.waitForState(0);
		return phone;
	}

	/** Ends the camera tour and waits through the drop-in to aiming. */
	public Phone aim() {
		press(FIRE);
		waitForState(3);
		return this;
	}

	/** Starts the power bar and shoots once it passes percent on the way up. */
	public void shoot(final int percent) {
		press(FIRE);
		waitForState(4);
		waitFor("power", new Check() {
			public boolean ok() {
				return getInt("power") >= percent << 10 && getInt("powerStep") > 0;
			}
		});
		press(FIRE);
	}

	/** Puts the aiming ball at (x, y) rolling in direction at speed. */
	public void roll(int x, int y, int direction, int speed) {
		set("ballX", Integer.valueOf(x << 10));
		set("ballY", Integer.valueOf(y << 10));
		set("aimAngle", Integer.valueOf(direction << 10));
		set("direction", Byte.valueOf((byte) direction));
		set("speed", Integer.valueOf(speed));
		set("state", Integer.valueOf(5));
	}

	/** Moves the menu cursor down to row and selects it. */
	public void pick(int row) {
		for (int i = 0; i < row; i++) {
			choose(DOWN);
		}
		choose(FIRE);
	}

	public DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Another Displayable becomes current, as the platform does for a call. */
	public void hide() {
		display().setCurrent(new Form("call"));
	}

	public void show() {
		display().setCurrent((Displayable) game);
	}

	// ---- the game's state

	public int screen() {
		return getInt("screenId");
	}

	public int state() {
		return getInt("state");
	}

	public int level() {
		return getInt("currentLevel");
	}

	/** A row of the menu's items. */
	public String row(int i) {
		return ((String[]) get(get(game, "menu"), "items"))[i];
	}

	/** The string table's text for the key named key. */
	public String text(String key) throws ClassNotFoundException {
		Class table = classOf("StringTable");
		return (String) call(table, "getString", get(table, key));
	}

	public int getInt(String field) {
		return ((Number) get(game, field)).intValue();
	}

	public Object get(String field) {
		return get(game, field);
	}

	public void set(String field, Object value) {
		set(game, field, value);
	}

	/** A static field of one of the game's classes. */
	public Object getStatic(String className, String field) {
		try {
			return get(classOf(className), field);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	public Class classOf(String className) throws ClassNotFoundException {
		return Class.forName(className, true, game.getClass().getClassLoader());
	}

	public boolean running() {
		Thread t = (Thread) get(game, "gameThread");
		return t != null && t.isAlive();
	}

	/** The stack traces that painting printed since this start. */
	public String paintErrors() {
		String text = errors.substring(errorsAtStart);
		return text.indexOf("GameCanvas.paint(") >= 0 ? text : "";
	}

	/** Waits for a menu screen of the menu level. */
	public void waitForScreen(final int id) {
		waitFor("screen " + id, new Check() {
			public boolean ok() {
				return level() == 1 && screen() == id && getInt("gameState") == 2;
			}
		});
		// a key still down when the level changed counts as held for one more frame
		sleep(100);
	}

	public void waitForState(final int id) {
		waitFor("state " + id, new Check() {
			public boolean ok() {
				return level() == 2 && state() == id && getInt("gameState") == 2;
			}
		});
		sleep(100);
	}

	public interface Check {
		boolean ok();
	}

	public void waitFor(String what, Check check) {
		long end = System.currentTimeMillis() + 20000;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end || !running()) {
				throw new AssertionError("timed out waiting for " + what + " (screen " + screen() + ", level "
						+ level() + ", state " + state() + ", running " + running() + ")");
			}
			sleep(20);
		}
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** The bytes of a record store's first record, or null. */
	public static byte[] record(String name) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			byte[] data = store.getRecord(1);
			store.closeRecordStore();
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Writes the settings record MB_SETTINGS0 as the game saves it: sound, demo time left, then for
	 * each course its saved hole and per hole the best score and character, the round score and
	 * character. Course 0 gets savedHole and best scores of best on every hole.
	 */
	public static void writeSettings(boolean sound, long timeLeft, int savedHole, int best) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBoolean(sound);
		out.writeLong(timeLeft);
		for (int course = 0; course < 4; course++) {
			out.writeByte(course == 0 ? savedHole : 1);
			for (int hole = 0; hole < 18; hole++) {
				out.writeShort(course == 0 ? best : 0);
				out.writeByte(0);
				out.writeShort(0);
				out.writeByte(0);
			}
		}
		try {
			RecordStore.deleteRecordStore("MB_SETTINGS0");
		} catch (Exception e) {
		}
		RecordStore store = RecordStore.openRecordStore("MB_SETTINGS0", true);
		store.addRecord(bytes.toByteArray(), 0, bytes.size());
		store.closeRecordStore();
	}

	// ---- reflection

	public static Object get(Object target, String name) {
		try {
			Field f = field(target, name);
			return f.get(target instanceof Class ? null : target);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	public static void set(Object target, String name, Object value) {
		try {
			field(target, name).set(target instanceof Class ? null : target, value);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	public static Object call(Object target, String name, Object... args) {
		for (Class c = target instanceof Class ? (Class) target : target.getClass(); c != null; c = c.getSuperclass()) {
			Method[] methods = c.getDeclaredMethods();
			for (int i = 0; i < methods.length; i++) {
				if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
					try {
						methods[i].setAccessible(true);
						return methods[i].invoke(target, args);
					} catch (Exception e) {
						throw new AssertionError(e);
					}
				}
			}
		}
		throw new AssertionError("no method " + name);
	}

	private static Field field(Object target, String name) {
		for (Class c = target instanceof Class ? (Class) target : target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new AssertionError("no field " + name);
	}
}
