/*
 * Starts the MIDlet through Phone with the given JAD properties and checks what reaches the phone:
 * the platform requests it makes, the levels demo mode unlocks, whether it ends, and SoundPlayer's
 * current sound. Each check waits on a condition passed to Phone.await.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** More games and demo mode as the JAD sets them, and sound. */
public class ExtrasIT {
	@Test
	public void moreGamesAsksThenRequestsItsUrl() throws Exception {
		Phone phone = Phone.toMainMenu(false, "EnableMoreGames: true", "More-Games-Name: http://localhost/more");
		phone.choose(18, Phone.RIGHT);
		phone.awaitText("访问更多游戏");
		phone.press(Phone.LEFT_SOFT);
		Phone.await("the request", () -> Phone.requests.contains("http://localhost/more"));
	}

	@Test
	public void demoModeOffersTwoLevelsThenItsPage() throws Exception {
		Phone phone = Phone.toMainMenu(false, "DemoMode: true", "DemoText: 试玩到此结束", "DemoUrl: http://localhost/buy");
		phone.seed(5);
		phone.playFromLevelList(151);
		// Demo mode stops after two unlocked levels, then shows its text.
		assertEquals(2, phone.get("GameEngine", "unlockedLevels"));
		phone.awaitText("试玩到此结束");
		phone.press(Phone.LEFT_SOFT);
		Phone.await("the request", () -> Phone.requests.contains("http://localhost/buy"));
		phone.press(Phone.RIGHT_SOFT);
		Phone.await("the MIDlet to end", () -> Phone.midlet().contains("Launcher"));
	}

	@Test
	public void musicAndInGameSoundFollowTheSoundSetting() throws Exception {
		Phone phone = Phone.toMainMenu(true);
		phone.choose(13, Phone.RIGHT);
		phone.press(Phone.RIGHT_SOFT);
		Phone.await("the menu music", () -> phone.showing("mainMenu") && sound(phone) == 0);
		phone.choose(25, Phone.RIGHT);
		Phone.await("the in-game sound", () -> phone.state() == 1 && sound(phone) == 1);

		phone.press(Phone.RIGHT_SOFT);
		phone.awaitMenu("pauseMenu");
		// Pausing leaves no sound playing.
		assertEquals(-1, sound(phone));
		phone.choose(7, Phone.DOWN);
		phone.choose(8, Phone.DOWN);
		// The two menu choices leave the low two bits of settings clear.
		assertEquals(0, (Byte) phone.get("MainCanvas", "settings") & 3);
		phone.press(Phone.RIGHT_SOFT);
		phone.choose(16, Phone.DOWN);
		Phone.await("play", () -> phone.state() == 1);
		// With those bits clear, resuming play starts no sound.
		assertEquals(-1, sound(phone));
		assertTrue(Phone.requests.isEmpty());
	}

	private static int sound(Phone phone) {
		return (Integer) phone.get("SoundPlayer", "currentSound");
	}
}
