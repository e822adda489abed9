/*
 * Plays level 1 through Phone: a win by holding SELECT, a loss with no input, and the pause menu.
 * Results come from the record the game keeps in statsCache.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** A new game loads level 1, which plays to a win or a loss, and pauses. */
public class PlayIT {
	@Test
	public void newGameLoadsLevelOneWhichEnemiesAndUnitsPlayToAWin() throws Exception {
		Phone phone = Phone.newGame();
		assertTrue(phone.text().contains("关卡: 1"));
		Object unit = phone.units()[0];
		int x = (Integer) Phone.get(unit, "x");
		// 300 ms of RIGHT must move the first unit right, and LEFT then moves it back.
		phone.hold(Phone.RIGHT, 300);
		assertTrue((Integer) Phone.get(unit, "x") > x);
		phone.hold(Phone.LEFT, 300);

		Object enemy = Phone.await("an enemy", () -> phone.enemy(true));
		assertTrue((Boolean) Phone.get(enemy, "entering"));
		Phone.await("the enemy to walk its pattern", () -> (Integer) Phone.get(enemy, "phase") > 1);
		int walked = (Integer) Phone.get(enemy, "x");
		Phone.await("the enemy to move", () -> (Integer) Phone.get(enemy, "x") < walked);

		// With -1 the key stays held until play ends, here in a win.
		phone.hold(Phone.SELECT, -1);
		phone.awaitMenu("levelEndMenu");
		assertEquals(1, phone.get("GameEngine", "unlockedLevels"));
		byte[] record = (byte[]) phone.get("MainCanvas", "statsCache");
		// Byte 5 of the record is 0 after this win and 2 after a loss.
		assertEquals(3, record[2]);
		assertEquals(3, record[3]);
		assertEquals(0, record[5]);
	}

	@Test
	public void levelOneIsLostWhenTheEnemiesAttackUnopposed() throws Exception {
		// Read before the run, as the counter is static; the loss must add at least six.
		int vibrations = Phone.Device.vibrations;
		Phone phone = Phone.newGame();
		phone.awaitMenu("levelEndMenu");
		assertEquals(0, phone.get("GameEngine", "unlockedLevels"));
		byte[] record = (byte[]) phone.get("MainCanvas", "statsCache");
		assertEquals(2, record[5]);
		assertEquals(0, record[8]);
		assertTrue(Phone.Device.vibrations >= vibrations + 6);
	}

	@Test
	public void pauseMenuItemsWorkAndHidingPauses() throws Exception {
		Phone phone = Phone.newGame();
		phone.press(Phone.RIGHT_SOFT);
		phone.awaitMenu("pauseMenu");
		// Opening the settings and help from pause must leave frameCounter unchanged, and it rises
		// only after item 16 resumes.
		int frame = (Integer) phone.get("GameEngine", "frameCounter");
		phone.choose(7, Phone.DOWN);
		// The settings opened from pause show two items, with the focus on item 8.
		assertEquals(2, ((java.util.Vector<?>) Phone.get(phone.menu(), "items")).size());
		assertEquals(8, phone.focused());
		phone.press(Phone.RIGHT_SOFT);
		phone.awaitMenu("pauseMenu");
		phone.choose(13, Phone.DOWN);
		phone.awaitMenu("helpTopicsMenu");
		phone.press(Phone.RIGHT_SOFT);
		phone.awaitMenu("pauseMenu");
		assertEquals(frame, phone.get("GameEngine", "frameCounter"));
		phone.choose(16, Phone.DOWN);
		Phone.await("play", () -> phone.state() == 1 && (Integer) phone.get("GameEngine", "frameCounter") > frame);

		Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		Displayable canvas = display.getCurrent();
		// Hiding the canvas behind another screen for 300 ms must leave the game on the pause
		// menu.
		display.setCurrent(new Form("call"));
		Phone.sleep(300);
		display.setCurrent(canvas);
		phone.awaitMenu("pauseMenu");

		phone.choose(5, Phone.DOWN);
		phone.awaitText("返回主菜单");
		// Yes on the return prompt drops the level screen and goes to the main menu.
		phone.press(Phone.LEFT_SOFT);
		phone.awaitMenu("mainMenu");
		assertEquals(null, phone.get("MainCanvas", "gameScreen"));
		assertNotEquals(8, phone.get("GameEngine", "phase"));
	}
}
