/*
 * Drives the game with keys through the main menu, the settings menu and the help and about pages,
 * reading focus, menu text and the settings byte through Phone. Each test starts its own run at
 * the main menu.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The main menu and exit, the settings, help and about. */
public class MenuIT {
	@Test
	public void mainMenuMovesBothWaysAndExitAsksFirst() throws Exception {
		Phone phone = Phone.toMainMenu(false);
		// The first id is the focus on arrival, and six RIGHT presses wrap from 4 back to it.
		int[] order = { 25, 20, 7, 13, 14, 4, 25 };
		for (int i = 1; i < order.length; i++) {
			phone.press(Phone.RIGHT);
			assertEquals(order[i], phone.focused());
		}
		phone.press(Phone.LEFT);
		assertEquals(4, phone.focused());
		phone.press(Phone.SELECT);
		phone.awaitText("确定吗");
		// RIGHT_SOFT declines the prompt, and pressed again on the main menu it opens the same
		// prompt.
		phone.press(Phone.RIGHT_SOFT);
		phone.awaitMenu("mainMenu");
		phone.press(Phone.RIGHT_SOFT);
		phone.awaitText("确定吗");
		phone.press(Phone.LEFT_SOFT);
		Phone.await("the MIDlet to end", () -> Phone.midlet().contains("Launcher"));
	}

	@Test
	public void settingsToggleAndBackSavesThem() throws Exception {
		// With sound answered yes the low two bits start at 1, so item 8 turns them to 0 and back.
		Phone phone = Phone.toMainMenu(true);
		phone.choose(7, Phone.RIGHT);
		phone.choose(8, Phone.RIGHT);
		assertEquals(0, setting(phone) & 3);
		phone.choose(8, Phone.RIGHT);
		assertEquals(1, setting(phone) & 3);

		// The counter is static across runs, so only its change is checked: one vibration when bit
		// 4 turns on.
		int vibrations = Phone.Device.vibrations;
		phone.choose(9, Phone.RIGHT);
		assertEquals(0, setting(phone) & 4);
		assertEquals(vibrations, Phone.Device.vibrations);
		phone.choose(9, Phone.RIGHT);
		assertEquals(4, setting(phone) & 4);
		assertEquals(vibrations + 1, Phone.Device.vibrations);

		phone.choose(12, Phone.RIGHT);
		assertEquals(8, setting(phone) & 8);
		phone.press(Phone.RIGHT_SOFT);
		phone.awaitMenu("mainMenu");
		RecordStore store = RecordStore.openRecordStore("op", false);
		assertEquals(setting(phone), store.getRecord(1)[0]);
		store.closeRecordStore();
	}

	@Test
	public void helpTopicsAndAboutOpenAndGoBack() throws Exception {
		Phone phone = Phone.toMainMenu(false);
		phone.choose(13, Phone.RIGHT);
		phone.awaitMenu("helpTopicsMenu");
		String[] firstLines = { "敌军从右方", "移动部队", "每关结束后" };
		for (int topic = 29; topic <= 31; topic++) {
			phone.choose(topic, Phone.RIGHT);
			String line = firstLines[topic - 29];
			Phone.await("help page " + (topic - 11), () -> phone.text().contains(line));
			phone.press(Phone.RIGHT_SOFT);
			phone.awaitMenu("helpTopicsMenu");
		}
		phone.press(Phone.RIGHT_SOFT);
		phone.awaitMenu("mainMenu");
		phone.choose(14, Phone.RIGHT);
		Phone.await("the about page", () -> phone.text().contains("版本: 1.0.0"));
		phone.press(Phone.RIGHT_SOFT);
		phone.awaitMenu("mainMenu");
	}

	/**
	 * Read by name, since the MainCanvas that runs is the class the emulator loaded.
	 */
	private static byte setting(Phone phone) {
		return (Byte) phone.get("MainCanvas", "settings");
	}
}
