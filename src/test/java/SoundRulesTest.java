import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** SoundPlayer.loadSounds on the records that /l holds: media, tone, and an unknown kind. */
public class SoundRulesTest {
	@Test
	public void mediaAndToneRecordsFillTheirSlotsAndAnUnknownKindEndsLoading() throws Exception {
		byte[] records = {
				0, 4, // four records
				4, 0, 2, 'M', 'T', 0, 0, 2, 0, 2, 0, 0, // media: 2 bytes and MIME index 0, for slots 0 and 2
				5, 72, 0, 80, 90, 0, 1, 6, 0, 0, // tone: note 72, 80 ms, volume 90, for slot 6
				9, // an unknown kind
				5, 60, 0, 10, 50, 0, 1, 1, 0, 0 }; // left unread
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(records));
		SoundPlayer.loadSounds(in);
		assertArrayEquals(new byte[] { 'M', 'T', 0 }, (byte[]) SoundPlayer.soundData[0]);
		assertSame(SoundPlayer.soundData[0], SoundPlayer.soundData[2]);
		assertArrayEquals(new short[] { 72, 80, 90 }, (short[]) SoundPlayer.soundData[6]);
		assertNull(SoundPlayer.soundData[1]);
		assertEquals(10, in.available());
	}
}
