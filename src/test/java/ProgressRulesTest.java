/*
 * Calls the progress rules on MainCanvas and GameEngine directly, outside the emulator, and checks
 * the static results they leave: levelScore, statsCache, saveBuffer and unlockedLevels.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;

import org.junit.Test;

/** The rules under progress: a record's score, the totals of all records, a save read back. */
public class ProgressRulesTest {
	@Test
	public void aRecordIsScoredAndZeroTotalMeansNoRecord() {
		byte[] stats = { 0, 120, 9, 2, 0, 1, 0, 1, 0, 0, 0, 9, 2, 0, 1, 0, 1, 0 };
		MainCanvas.currentLevel = -11;
		// Level 0's 9 bytes are copied to statsCache and scored 6510; level 1's bytes start with
		// two zeros and score 0.
		MainCanvas.updateLevelStats(stats, (byte) 0, (byte) 0);
		assertEquals(6510, MainCanvas.levelScore);
		assertArrayEquals(new byte[] { 0, 120, 9, 2, 0, 1, 0, 1, 0 }, MainCanvas.statsCache);
		MainCanvas.updateLevelStats(stats, (byte) 1, (byte) 1);
		assertEquals(0, MainCanvas.levelScore);
	}

	@Test
	public void totalsSumTheAwardsAndAllFiveAddTheSixth() throws Exception {
		byte[] stats = new byte[27];
		stats[1] = 120;
		stats[2] = 9;
		stats[3] = 2;
		stats[5] = 1;
		stats[6] = 5;
		stats[7] = 2;
		// Award bits 0x03 and 0x1C join to 0x1F, all five, so the sixth bit 0x20 is added; counts
		// sum 5 + 5 and 2 + 3.
		stats[8] = 0x03;
		stats[9 + 1] = 60;
		stats[9 + 6] = 5;
		stats[9 + 7] = 3;
		stats[9 + 8] = 0x1C;
		// sumAllStats is private, so it is called through reflection.
		Method sum = MainCanvas.class.getDeclaredMethod("sumAllStats", byte[].class, byte.class);
		sum.setAccessible(true);
		sum.invoke(null, stats, (byte) 99);
		assertEquals(10, MainCanvas.statsCache[6]);
		assertEquals(5, MainCanvas.statsCache[7]);
		assertEquals(0x3F, MainCanvas.statsCache[8]);
		assertEquals(7010 + 4100, MainCanvas.levelScore);
	}

	@Test
	public void aSaveIsReadBackAndResetClearsIt() throws Exception {
		MainCanvas.saveBuffer = new byte[90];
		MainCanvas.saveBuffer[9] = 7;
		GameEngine.unlockedLevels = 3;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		GameEngine.save(new DataOutputStream(bytes));
		// Cloned after save, the buffer is the state that load must restore once reset has zeroed
		// it.
		byte[] saved = MainCanvas.saveBuffer.clone();
		GameEngine.resetProgress();
		assertEquals(0, GameEngine.unlockedLevels);
		assertArrayEquals(new byte[90], MainCanvas.saveBuffer);
		GameEngine.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertEquals(3, GameEngine.unlockedLevels);
		assertArrayEquals(saved, MainCanvas.saveBuffer);
	}
}
