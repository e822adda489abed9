/*
 * Starts the game from its JAD and checks the boot screens' order and both answers to the sound
 * prompt.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The start from the JAD, the boot screens, the sound prompt, the main menu. */
public class StartIT {
	@Test
	public void bootScreensRunInOrderThenYesTurnsMusicOn() throws Exception {
		Phone phone = Phone.start(false);
		List<Integer> states = new ArrayList<>();
		while (!phone.showing("startMenu")) {
			int state = phone.state();
			// Only changes of state are kept, so each boot screen shows once however long it
			// lasts.
			if (states.isEmpty() || states.get(states.size() - 1) != state)
				states.add(state);
			Phone.sleep(10);
		}
		// The check starts at the first -5 and leaves out the last state recorded.
		assertEquals(Arrays.asList(-5, -4, -3, -2, -1), states.subList(states.indexOf(-5), states.size() - 1));
		assertTrue(phone.text().contains("开启声音"));
		phone.press(Phone.LEFT_SOFT);
		phone.awaitMenu("mainMenu");
		assertEquals(true, phone.get("MainCanvas", "musicOn"));
		// Yes sets musicOn and the low setting bits to 1.
		assertEquals(1, (Byte) phone.get("MainCanvas", "settings") & 3);
		assertEquals(25, phone.focused());
	}

	@Test
	public void noLeavesTheSoundOff() throws Exception {
		Phone phone = Phone.toMainMenu(false);
		assertEquals(false, phone.get("MainCanvas", "musicOn"));
		assertEquals(0, (Byte) phone.get("MainCanvas", "settings") & 3);
	}
}
