import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;

/** The rules a level rests on: SpriteManager moving sprites over a CollisionMap with GameEngine's patterns. */
public class LevelRulesTest {
	private SpriteManager manager;

	/** A stream of shorts and bytes: a value over 255 or below 0 is written as a short. */
	private static DataInputStream stream(int... values) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int v : values)
			if (v > 255)
				out.writeShort(v - 1000);
			else
				out.writeByte(v);
		return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
	}

	@Before
	public void setUp() throws IOException {
		// One sprite type: each of its 19 states a two-frame animation.
		Sprite.init(1);
		Sprite.allocate(1);
		int[] type = new int[1 + 19 * 3];
		type[0] = 19;
		for (int i = 1; i < type.length; i += 3)
			type[i] = 2;
		Sprite.pool[0] = new Sprite();
		Sprite.pool[0].load(stream(type));
		// A map four tiles wide and tall, solid along its bottom row; the path from (0, 3), 1 cell in.
		GameEngine.tileTypes[1] = 1;
		SpriteManager.collider = new CollisionMap(new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1 }, 4, 4);
		GameEngine.pathX[0] = 0;
		GameEngine.pathY[0] = 3;
		GameEngine.pathData[0] = 1;
		GameEngine.pathDelay[0] = 0;
		GameEngine.pathFlags[0] = 3;
		// One pattern: walk (state 2) 1 pixel a step for 2 steps. Two sprites of type 0.
		manager = new SpriteManager(stream(1001, 1001, 1004, 0, 2, 1, 2), new GameEngine(null));
		SpriteManager.readSprites(stream(1001, 0, 1001, 2));
		MainCanvas.enemyType = new int[] { 0 };
		MainCanvas.enemyKind = new int[] { 1 };
		MainCanvas.enemyTimer = new int[] { 2 };
	}

	@Test
	public void aFallStopsOnASolidTile() {
		SpriteManager.spawnSprite(0, 0);
		Sprite s = SpriteManager.sprites[0];
		s.x = 8;
		s.y = 0;
		s.falling = true;
		for (int i = 0; i < 3; i++) {
			manager.updateSprites();
			assertEquals(16 * (i + 1), s.y);
		}
		manager.updateSprites();
		assertFalse(s.falling);
		assertEquals(12, s.state);
		assertEquals(48, s.y);
	}

	@Test
	public void anExpiredTimerRemovesItsEnemy() {
		SpriteManager.spawnSprite(0, 0);
		Sprite s = SpriteManager.sprites[0];
		manager.tickCountdown(s, 4);
		assertEquals(0, s.delay);
		manager.tickCountdown(s, 4);
		assertEquals(15, s.delay);
		assertEquals(4, s.state);
		for (int i = 0; i < 14; i++)
			manager.updateSprites();
		assertTrue(s.active);
		manager.updateSprites();
		assertFalse(s.active);
	}

	@Test
	public void aPatternEntersWalksAndEnds() {
		SpriteManager.spawnSprite(0, 0);
		Sprite s = SpriteManager.sprites[0];
		manager.updateSprites();
		assertTrue(s.entering);
		while (s.entering)
			manager.updateSprites();
		assertEquals(16, s.x);
		assertEquals(48, s.y);
		for (int i = 0; i < 3; i++)
			manager.updateSprites();
		assertEquals(2, s.state);
		assertEquals(18, s.x);
		assertEquals(1, s.moveIndex);
		manager.updateSprites();
		assertEquals(-1, s.status);
		assertEquals(0, s.moveIndex);
	}

	@Test
	public void aSpawnWithNoFreeSpriteSpawnsNothing() {
		SpriteManager.spawnSprite(0, 0);
		SpriteManager.spawnSprite(0, 0);
		SpriteManager.sprites[0].timer = SpriteManager.sprites[1].timer = 1;
		SpriteManager.spawnSprite(0, 0);
		assertEquals(1, SpriteManager.sprites[0].timer);
		assertEquals(1, SpriteManager.sprites[1].timer);
		SpriteManager.deactivateAll();
		SpriteManager.spawnSprite(0, 0);
		assertEquals(8, SpriteManager.sprites[0].timer);
	}
}
