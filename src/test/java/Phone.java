import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test helper: the game started from its JAD in headless MicroEmulator, driven by keys as a player
 * drives it, and read through its fields in the class loader that MicroEmulator loaded it with.
 */
final class Phone {
	static final int DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/** The URLs the game asked the phone to open. */
	static final List<String> requests = new Vector<>();
	private static Phone last;

	private ClassLoader game;

	/** MicroEmulator's default device, counting vibrations. */
	public static final class Device extends J2SEDevice {
		static int vibrations;

		public boolean vibrate(int duration) {
			vibrations++;
			return true;
		}
	}

	/**
	 * Starts the game from the built JAD with the given extra properties ("Key: value"), with no save
	 * unless keepSave. Once the emulator runs, a start goes through its MIDlet list, as a player
	 * starts the game again.
	 */
	static Phone start(boolean keepSave, String... properties) throws Exception {
		File jad = new File(System.getProperty("jad"));
		if (properties.length > 0) {
			File copy = new File(jad.getParentFile(), "test-" + System.nanoTime() + ".jad");
			Files.copy(jad.toPath(), copy.toPath());
			try (FileWriter out = new FileWriter(copy, true)) {
				for (String p : properties)
					out.write(p + "\n");
			}
			jad = copy;
		}
		if (!keepSave)
			try {
				RecordStore.deleteRecordStore("op");
			} catch (Exception e) {
			}
		Phone phone = new Phone();
		if (last == null) {
			Message.addListener((level, title, text, error) -> {
				if (text.startsWith("MIDlet requests"))
					requests.add(text.substring(text.indexOf(": ") + 2));
			});
			Headless.main(new String[] { "-d", Device.class.getName(), jad.getPath() });
		} else {
			last.quit();
			Common.openMIDletUrlSafe(jad.toURI().toURL().toString());
			await("the MIDlet list", () -> midlet().contains("Launcher")
					&& MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() != null);
			DisplayAccess list = MIDletBridge.getMIDletAccess().getDisplayAccess();
			list.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, list.getCurrent());
		}
		await("the game", () -> midlet().equals("GMIDlet"));
		phone.game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		return last = phone;
	}

	/** Starts the game and answers the sound prompt, yes for sound, to reach the main menu. */
	static Phone toMainMenu(boolean sound, String... properties) throws Exception {
		Phone phone = start(false, properties);
		phone.awaitMenu("startMenu");
		phone.press(sound ? LEFT_SOFT : RIGHT_SOFT);
		phone.awaitMenu("mainMenu");
		return phone;
	}

	/** The class of the MIDlet that the phone runs. */
	static String midlet() {
		return MIDletBridge.getCurrentMIDlet() == null ? "" : MIDletBridge.getCurrentMIDlet().getClass().getName();
	}

	/** Starts the game without sound and a new game from the main menu, up to play in level 1. */
	static Phone newGame() throws Exception {
		Phone phone = toMainMenu(false);
		phone.choose(25, RIGHT);
		await("play", () -> phone.state() == 1);
		return phone;
	}

	static void await(String what, BooleanSupplier condition) {
		await(what, () -> condition.getAsBoolean() ? "" : null);
	}

	/** Waits up to a minute for a value that is not null, and returns it. */
	static <T> T await(String what, java.util.function.Supplier<T> value) {
		long end = System.currentTimeMillis() + 60000;
		for (T found; ; sleep(20)) {
			if ((found = value.get()) != null)
				return found;
			assertTrue("waited for " + what, System.currentTimeMillis() < end);
		}
	}

	/**
	 * Gives the game progress, saved as the game saves it: the unlocked levels and the records from
	 * the first. A visit to the settings builds the main menu again.
	 */
	void seed(int unlocked, byte... records) {
		set("GameEngine", "unlockedLevels", unlocked);
		System.arraycopy(records, 0, (byte[]) get("MainCanvas", "saveBuffer"), 0, records.length);
		call(canvas(), "persistSave");
		choose(7, RIGHT);
		press(RIGHT_SOFT);
		awaitMenu("mainMenu");
	}

	/** From the main menu, plays the level with this row id (150 + its index) of the level list. */
	void playFromLevelList(int id) {
		choose(15, RIGHT);
		choose(id, RIGHT);
		await("play", () -> state() == 1);
		assertEquals(id - 150, get("GameEngine", "selectedLevel"));
	}

	/** The player's units in the level played. */
	Object[] units() {
		return (Object[]) get(get("MainCanvas", "gameScreen"), "units");
	}

	/** An active enemy, entering or not, or null. */
	Object enemy(boolean entering) {
		Object[] sprites = (Object[]) get("SpriteManager", "sprites");
		for (Object s : sprites)
			if ((Boolean) get(s, "active") && (Boolean) get(s, "entering") == entering)
				return s;
		return null;
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/** Ends the run as the game's exit does, with any level stopped, and waits for the MIDlet list. */
	void quit() {
		Object level = get("MainCanvas", "gameScreen");
		if (level != null)
			call(level, "stop");
		call(game("GMIDlet"), "quit");
		await("the MIDlet list", () -> midlet().contains("Launcher"));
	}

	/** A class of the game. */
	Class<?> game(String className) {
		try {
			return game.loadClass(className);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Calls a method of the game that takes no arguments: on the object, or static on the class. */
	static Object call(Object target, String method) {
		try {
			Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
			java.lang.reflect.Method m = type.getDeclaredMethod(method);
			m.setAccessible(true);
			return m.invoke(target instanceof Class ? null : target);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** A static field of a game class. */
	Object get(String className, String field) {
		try {
			return field(game(className), field).get(null);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** A field of an object of the game. */
	static Object get(Object object, String field) {
		try {
			return field(object.getClass(), field).get(object);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	void set(String className, String field, Object value) {
		try {
			field(game(className), field).set(null, value);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static Field field(Class<?> type, String name) throws NoSuchFieldException {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	Object canvas() {
		return get("MainCanvas", "instance");
	}

	int state() {
		return (Integer) get(canvas(), "state");
	}

	Object menu() {
		return get(canvas(), "currentMenu");
	}

	/** Whether the menu shown is the one MainCanvas holds in the named field. */
	boolean showing(String menuField) {
		Object menu = get(canvas(), menuField);
		return menu != null && menu == menu() && state() == 2;
	}

	void awaitMenu(String menuField) {
		await(menuField, () -> showing(menuField));
	}

	void awaitText(String text) {
		await("a page with " + text, () -> state() == 2 && text().contains(text));
	}

	/** The id of the focused item of the menu shown. */
	int focused() {
		Object item = get(menu(), "selectedItem");
		return item == null ? -1 : (Integer) get(item, "id");
	}

	/** Text of the menu's items, one line each. */
	String text() {
		StringBuilder text = new StringBuilder();
		for (Object item : (Vector<?>) get(menu(), "items"))
			text.append(get(item, "content")).append('\n');
		return text.toString();
	}

	/**
	 * A press and release, then time for the game loop, which takes one key a frame, to take it. A
	 * slide menu takes keys only once its arrows and text stand still.
	 */
	void press(int key) {
		if (state() != 1)
			await("the menu to stand still", () -> menu() == null || !(Boolean) get(menu(), "slideMode")
					|| get(menu(), "leavingItem") == null && !(Boolean) get(menu(), "sliding"));
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(key);
		display.keyReleased(key);
		if (state() != 1)
			await("the key to be taken", () -> (Integer) get(canvas(), "pendingKey") == 0);
		sleep(150);
	}

	/** Holds a key for the given time, or, with -1, until the level has ended. */
	void hold(int key, long ms) {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(key);
		if (ms < 0)
			await("the level to end", () -> state() != 1);
		else
			sleep(ms);
		display.keyReleased(key);
	}

	/** Moves the focus with the given key until it is on the item with this id, then selects it. */
	void choose(int id, int key) {
		for (int i = 0; i < 12 && focused() != id; i++)
			press(key);
		assertTrue("item " + id + " in the menu", focused() == id);
		press(SELECT);
	}
}
