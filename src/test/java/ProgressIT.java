/*
 * Seeds saved progress with Phone.seed and checks the level list, the totals, a restart, reset,
 * the overwrite prompt and the pages after the second and last levels. Records are 9 bytes a
 * level, the second from byte 9.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** Progress and records, reset progress and new game's overwrite prompt. */
public class ProgressIT {
	/** Level 1's record: 30 seconds, 3 enemies, 3 destroyed, 6 shots, no life lost, 4 of 5 awards. */
	private static final byte[] RECORD = { 0, 30, 3, 3, 6, 0, 5, 4, 0x0F };

	@Test
	public void levelListShowsEachRecordAndResultsReturnToIt() throws Exception {
		Phone phone = Phone.toMainMenu(false);
		phone.seed(1, RECORD);
		phone.choose(15, Phone.RIGHT);
		phone.awaitMenu("levelMenu");
		// With level 1 seeded and unlocked at 1, the list opens on 151, and one RIGHT moves to
		// 150.
		assertEquals(151, phone.focused());
		phone.press(Phone.RIGHT);
		assertEquals(150, phone.focused());
		Phone.await("level 1's record", () -> Arrays.equals(RECORD, (byte[]) phone.get("MainCanvas", "statsCache")));
		// Level 1's score: the four parts sum to 9925, the figure the totals test starts from.
		assertEquals(4800 + 1125 + 2000 + 2000, phone.get("MainCanvas", "levelScore"));

		phone.press(Phone.SELECT);
		Phone.await("play", () -> phone.state() == 1);
		assertEquals(0, phone.get("GameEngine", "selectedLevel"));
		phone.awaitMenu("levelEndMenu");
		// No keys are pressed in play, so the level is lost, and LEFT_SOFT on the results goes
		// back to the list.
		assertEquals(2, ((byte[]) phone.get("MainCanvas", "statsCache"))[5]);
		phone.press(Phone.LEFT_SOFT);
		phone.awaitMenu("levelMenu");
	}

	@Test
	public void totalResultsSumAllRecords() throws Exception {
		Phone phone = Phone.toMainMenu(false);
		byte[] two = Arrays.copyOf(RECORD, 18);
		// The second record fills bytes 9 to 17.
		System.arraycopy(new byte[] { 0, 60, 0, 0, 0, 0, 5, 1, 0x10 }, 0, two, 9, 9);
		phone.seed(2, two);
		phone.choose(20, Phone.RIGHT);
		phone.awaitMenu("resultsMenu");
		Phone.await("the totals", () -> (Integer) phone.get("MainCanvas", "levelScore") == 9925 + 600 + 2000 + 500);
		byte[] totals = (byte[]) phone.get("MainCanvas", "statsCache");
		// 5 + 5 = 10 and 4 + 1 = 5; 0x0F | 0x10 gives all five low bits, 0x1F, and the expected
		// 0x3F adds 0x20 for having them all.
		assertEquals(10, totals[6]);
		assertEquals(5, totals[7]);
		assertEquals(0x3F, totals[8]);
	}

	@Test
	public void progressAndSettingsSurviveARestart() throws Exception {
		Phone phone = Phone.toMainMenu(false);
		phone.seed(1, RECORD);
		phone.choose(7, Phone.RIGHT);
		phone.choose(9, Phone.RIGHT);
		phone.press(Phone.RIGHT_SOFT);
		phone.awaitMenu("mainMenu");
		byte settings = (Byte) phone.get("MainCanvas", "settings");
		phone.choose(4, Phone.RIGHT);
		phone.press(Phone.LEFT_SOFT);
		Phone.await("the MIDlet to end", () -> Phone.midlet().contains("Launcher"));

		// The save is kept, and the values are checked at the sound prompt, so they come from the
		// store read at start.
		Phone again = Phone.start(true);
		again.awaitMenu("startMenu");
		assertEquals(1, again.get("GameEngine", "unlockedLevels"));
		assertArrayEquals(RECORD, Arrays.copyOf((byte[]) again.get("MainCanvas", "saveBuffer"), 9));
		assertEquals(settings, again.get("MainCanvas", "settings"));
	}

	@Test
	public void resetProgressAsksThenClearsIt() throws Exception {
		Phone phone = Phone.toMainMenu(false);
		phone.seed(1, RECORD);
		phone.choose(7, Phone.RIGHT);
		phone.choose(22, Phone.RIGHT);
		phone.awaitText("确定吗");
		phone.press(Phone.LEFT_SOFT);
		Phone.await("the reset", () -> (Integer) phone.get("GameEngine", "unlockedLevels") == 0);
		// Reset zeroes all 90 bytes of the save buffer and leaves the focus on the reset item.
		assertArrayEquals(new byte[90], (byte[]) phone.get("MainCanvas", "saveBuffer"));
		assertEquals(22, phone.focused());
	}

	@Test
	public void newGameWithProgressAsksBeforeOverwriting() throws Exception {
		Phone phone = Phone.toMainMenu(false);
		phone.seed(1, RECORD);
		phone.choose(25, Phone.RIGHT);
		phone.awaitText("覆盖旧游戏");
		phone.press(Phone.RIGHT_SOFT);
		phone.awaitMenu("mainMenu");
		assertEquals(1, phone.get("GameEngine", "unlockedLevels"));
		// The quit prompt shares its yes with the overwrite prompt, and must still quit.
		phone.playFromLevelList(150);
		phone.press(Phone.RIGHT_SOFT);
		phone.awaitMenu("pauseMenu");
		phone.choose(5, Phone.DOWN);
		phone.awaitText("返回主菜单");
		phone.press(Phone.LEFT_SOFT);
		phone.awaitMenu("mainMenu");
		assertEquals(1, phone.get("GameEngine", "unlockedLevels"));
		// Yes on the overwrite prompt starts play and clears the unlocked count and the first
		// record's time byte.
		phone.choose(25, Phone.RIGHT);
		phone.press(Phone.LEFT_SOFT);
		Phone.await("play", () -> phone.state() == 1);
		assertEquals(0, phone.get("GameEngine", "unlockedLevels"));
		assertEquals(0, ((byte[]) phone.get("MainCanvas", "saveBuffer"))[1]);
	}

	@Test
	public void afterTheSecondLevelTheAutoTrackPrompt() throws Exception {
		Phone phone = Phone.toMainMenu(false);
		phone.seed(1, RECORD);
		phone.playFromLevelList(151);
		// Level 151 is played with no input, and its end brings the auto-track prompt; yes sets
		// bit 8 of the settings.
		phone.awaitText("开启自动跟踪");
		phone.press(Phone.LEFT_SOFT);
		phone.awaitMenu("levelMenu");
		assertEquals(8, (Byte) phone.get("MainCanvas", "settings") & 8);
	}

	@Test
	public void afterTheLastLevelTheCongratulation() throws Exception {
		Phone phone = Phone.toMainMenu(false);
		phone.seed(10, RECORD);
		phone.playFromLevelList(159);
		phone.awaitMenu("levelEndMenu");
		phone.press(Phone.LEFT_SOFT);
		// Leaving the results of the last level, 159, shows the congratulation until SELECT.
		Phone.await("the congratulation", () -> (Boolean) phone.get("MainCanvas", "showingWin"));
		phone.press(Phone.SELECT);
		phone.awaitMenu("mainMenu");
	}
}
