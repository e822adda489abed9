import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Plays one level on its own thread: the map, the enemies that SpriteManager moves, the player's
 * units on the keys, and the end of the level with its record. Also keeps the progress: the
 * unlocked levels and the records in MainCanvas.saveBuffer.
 */
public final class GameEngine implements Runnable {
	/** The time of one step, as MainCanvas paces its own loop. */
	private static final int frameTime = 70;
	/** What a shot takes off an enemy's timer: one unit of its enemyTimer. */
	private static final int shotDamage = 4;
	/** What an enemy's attack takes off each unit in its reach. */
	private static final int unitDamage = 10;

	public static Graphics graphics;
	/** The level steps while this is 8. */
	public static int phase;
	public static int frameCounter;
	/** The width of the visible part of the map. */
	public static int viewWidth;
	/** The left edge of the visible part of the map. */
	private static int viewX;

	// Progress.
	public static int unlockedLevels;
	public static int selectedLevel;
	public static int currentMapId;

	// The values read from "/l".
	public static int startHealth;
	public static int startLives;
	public static int startAmmo;
	/** Seconds a level may last. */
	public static int timeLimit;
	/** Ammo won back for each enemy destroyed. */
	public static int bonusRate;
	/** Pixels a unit moves in a step. */
	public static int playerSpeed;
	/** Steps between two shots. */
	public static int fireRate;
	/** Each tile id's cell in image 2, which is cut into tileCount cells. */
	public static byte[] tileMap = new byte[8];
	public static int tileCount;
	/** 1 where a tile id is solid. */
	public static byte[] tileTypes = new byte[8];
	public static int spawnCount;
	/** Spawns, three bytes each: enemy index, movement pattern, steps to wait before it. */
	public static byte[] spawnTable = new byte[24 * 3];
	/** A level n plays the first n + 1 of the waves. */
	public static int waveCount;
	/** Waves, two bytes each: the first spawn and the number of spawns. */
	public static byte[] waveData = new byte[4 * 2];
	// Entrance paths: the start cell (pathX, pathY), the cells walked in (pathData), the steps
	// waited after (pathDelay) and the facing (pathFlags).
	public static byte[] pathData = new byte[3];
	public static byte[] pathX = new byte[3];
	public static byte[] pathY = new byte[3];
	public static byte[] pathDelay = new byte[3];
	public static byte[] pathFlags = new byte[3];
	public static int bossFlag;
	public static byte[] scriptData;
	/** The y, in pixels, of each floor that the units stand on, from the top. */
	public static int[] rowOffsets = new int[3];

	private final MainCanvas canvas;
	private SpriteManager manager;
	private Sprite[] units;
	/** The unit that the keys move. */
	private int active;
	private int health;
	private int lives;
	private int ammo;
	private int waves;
	private int wave;
	private int spawned;
	private int wait;
	private int cooldown;
	/** -1 or 1 while left or right is held. */
	private int held;
	private boolean firing;
	// What goes into the record.
	private int shots;
	private int hits;
	private int destroyed;
	private int livesLost;
	/** 0 while the level plays, 1 once won, 2 once lost. */
	private volatile int result;
	private volatile Thread thread;

	public GameEngine(MainCanvas canvas) {
		this.canvas = canvas;
		viewWidth = MainCanvas.screenWidth;
	}

	/** Loads the map that currentMapId names, places the units and starts play. */
	public void start() {
		byte[] grid = new byte[MainCanvas.mapWidth * MainCanvas.mapHeight];
		try {
			// "/m<id>": the tile grid, the movement patterns, the sprite list, then the units (type,
			// column, floor).
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/m" + currentMapId));
			in.readFully(grid);
			canvas.setProgress(1, 3);
			manager = new SpriteManager(in, this);
			SpriteManager.readSprites(in);
			canvas.setProgress(2, 3);
			units = new Sprite[in.readByte()];
			for (int i = 0; i < units.length; i++) {
				units[i] = MainCanvas.createUnit(in.readByte());
				units[i].x = in.readByte() * CollisionMap.tileSize;
				units[i].y = rowOffsets[in.readByte()];
			}
			in.close();
		} catch (IOException e) {
		}
		SpriteManager.collider = new CollisionMap(grid, MainCanvas.mapWidth, MainCanvas.mapHeight);
		health = startHealth;
		lives = startLives;
		ammo = startAmmo;
		waves = Math.min(selectedLevel + 1, waveCount);
		wait = nextSpawn()[2];
		frameCounter = 0;
		canvas.setProgress(3, 3);
		thread = new Thread(this);
		thread.start();
		canvas.setCurrentMenu(null);
		SoundPlayer.playSound(1);
	}

	public void run() {
		while (thread == Thread.currentThread()) {
			long begin = System.currentTimeMillis();
			if (phase == 8) {
				step();
				canvas.repaint();
			}
			long rest = frameTime - (System.currentTimeMillis() - begin);
			try {
				Thread.sleep(rest > 0 ? rest : 1);
			} catch (InterruptedException e) {
			}
		}
	}

	public void suspend() {
		phase = 0;
	}

	public void resume() {
		phase = 8;
	}

	/** Ends the level's thread and clears its sprites. */
	public void stop() {
		thread = null;
		SpriteManager.deactivateAll();
	}

	public boolean isComplete() {
		return result != 0;
	}

	private synchronized void step() {
		if (result != 0)
			return;
		frameCounter++;
		if (wave < waves && --wait <= 0) {
			byte[] spawn = nextSpawn();
			SpriteManager.spawnSprite(spawn[0], spawn[1]);
			if (++spawned == waveData[wave * 2 + 1]) {
				wave++;
				spawned = 0;
			}
			if (wave < waves)
				wait = nextSpawn()[2];
		}
		manager.updateSprites();

		Sprite u = units[active];
		int dx = held * playerSpeed;
		// Auto-track (setting 8) walks an idle unit toward the nearest enemy.
		if (dx == 0 && MainCanvas.getSetting(8) == 1)
			dx = track(u);
		if (u.active && dx != 0 && SpriteManager.collider.hasGround(u, dx, 0)) {
			u.x += dx;
			u.facing = dx < 0 ? 1 : 3;
		}
		if (cooldown > 0)
			cooldown--;
		else if (firing && u.active && ammo > 0)
			fire(u);
		for (int i = 0; i < units.length; i++)
			if (units[i].advance())
				units[i].setState(0, false);
		viewX = Math.max(0, Math.min(u.x - (viewWidth >> 1), MainCanvas.mapWidth * CollisionMap.tileSize - viewWidth));

		if (lives <= 0 || frameCounter * frameTime / 1000 >= timeLimit)
			finish(false);
		else if (wave >= waves && manager.activeCount == 0)
			finish(true);
	}

	/** The wave's next spawn: enemy index, movement pattern, steps to wait before it. */
	private byte[] nextSpawn() {
		int k = (waveData[wave * 2] + spawned) * 3;
		return new byte[] { spawnTable[k], spawnTable[k + 1], spawnTable[k + 2] };
	}

	/** A step toward the nearest living enemy, or 0 when there is none or it is within reach. */
	private int track(Sprite u) {
		Sprite near = null;
		for (int i = 0; i < SpriteManager.spriteCount; i++) {
			Sprite s = SpriteManager.sprites[i];
			if (s.active && s.delay == 0 && (near == null || Math.abs(s.x - u.x) < Math.abs(near.x - u.x)))
				near = s;
		}
		if (near == null || Math.abs(near.x - u.x) < u.rangeRight)
			return 0;
		return near.x < u.x ? -playerSpeed : playerSpeed;
	}

	/** One shot: it wears down every living enemy within the unit's reach. */
	private void fire(Sprite u) {
		ammo--;
		shots++;
		cooldown = fireRate;
		u.setState(1, false);
		boolean hit = false;
		for (int i = 0; i < SpriteManager.spriteCount; i++) {
			Sprite s = SpriteManager.sprites[i];
			if (s.active && s.delay == 0 && reaches(u, s)) {
				hit = true;
				manager.tickCountdown(s, shotDamage);
				if (s.delay > 0) {
					destroyed++;
					ammo += bonusRate;
				}
			}
		}
		if (hit)
			hits++;
	}

	/** Whether b stands within a's reach. */
	private static boolean reaches(Sprite a, Sprite b) {
		return b.x >= a.x + a.rangeLeft && b.x <= a.x + a.rangeRight && b.y >= a.y + a.rangeTop
				&& b.y <= a.y + a.rangeBottom;
	}

	/**
	 * Writes the level's record into saveBuffer, unlocks the next level on a win, fills the results
	 * page and saves.
	 */
	private void finish(boolean won) {
		int seconds = (frameCounter * frameTime + 999) / 1000;
		int awards = 0;
		if (won) {
			if (livesLost == 0)
				awards |= 1;
			if (seconds * 2 <= timeLimit)
				awards |= 2;
			if (ammo * 2 >= startAmmo)
				awards |= 4;
			if (livesLost == 0 && health == startHealth)
				awards |= 8;
			if (shots > 0 && hits == shots)
				awards |= 16;
		}
		int count = 0;
		for (int bits = awards; bits != 0; bits >>= 1)
			count += bits & 1;
		int enemies = destroyed;
		for (int i = 0; i < SpriteManager.spriteCount; i++)
			if (SpriteManager.sprites[i].active && SpriteManager.sprites[i].delay == 0)
				enemies++;
		// Bytes 0-1 the seconds played, then the enemies that came (those destroyed and those left),
		// the enemies destroyed, shots, lives lost, awards possible, awards won and the award bits.
		byte[] record = MainCanvas.saveBuffer;
		int base = selectedLevel * 9;
		record[base] = (byte) (seconds >> 8);
		record[base + 1] = (byte) seconds;
		record[base + 2] = (byte) enemies;
		record[base + 3] = (byte) destroyed;
		record[base + 4] = (byte) shots;
		record[base + 5] = (byte) livesLost;
		record[base + 6] = 5;
		record[base + 7] = (byte) count;
		record[base + 8] = (byte) awards;
		if (won && selectedLevel == unlockedLevels)
			unlockedLevels++;
		// -11 matches no level, so the record is copied afresh.
		MainCanvas.currentLevel = -11;
		MainCanvas.updateLevelStats(record, (byte) selectedLevel, (byte) selectedLevel);
		canvas.persistSave();
		result = won ? 1 : 2;
	}

	/** Event 1: an enemy's attack has reached the base. */
	public void playEvent(int event, boolean hit) {
		if (event == 1 && hit) {
			GMIDlet.vibrate(200);
			if (--health <= 0) {
				lives--;
				livesLost++;
				health = startHealth;
			}
		}
	}

	/** An enemy at the end of its pattern attacks; each attack that ends hurts the units in its reach. */
	public void onAnimEnd(Sprite s) {
		if (s.state == 1)
			for (int i = 0; i < units.length; i++)
				if (units[i].active && reaches(s, units[i]) && (units[i].hp -= unitDamage) <= 0)
					units[i].active = false;
		s.setState(1, false);
	}

	/**
	 * Walks a sprite's movement pattern: byte 0 is its entrance path, then steps of three bytes (state,
	 * pixels a step toward the facing, steps, 0 meaning until the state's animation ends). Sets status
	 * -1 at the end.
	 */
	public static void stepAnimation(Sprite s, byte[] pattern, boolean endOfAnimation) {
		int path = pattern[0];
		if (s.phase == 0) {
			s.startX = pathX[path] * CollisionMap.tileSize;
			s.startY = s.endY = pathY[path] * CollisionMap.tileSize;
			s.endX = s.startX + pathData[path] * CollisionMap.tileSize * (pathFlags[path] - 2);
			s.facing = pathFlags[path];
			s.step = 0;
			s.entering = true;
			s.phase = 1;
			s.elapsed = 0;
			return;
		}
		if (s.phase == 1) {
			if (++s.elapsed >= pathDelay[path]) {
				s.phase = 2;
				s.elapsed = 0;
			}
			return;
		}
		int i = (s.phase - 2) * 3 + 1;
		if (i >= pattern.length) {
			s.status = -1;
			return;
		}
		if (s.elapsed++ == 0)
			s.setState(pattern[i], false);
		s.x += pattern[i + 1] * (s.facing - 2);
		if (pattern[i + 2] == 0 ? endOfAnimation && s.elapsed > 1 : s.elapsed >= pattern[i + 2]) {
			s.phase++;
			s.elapsed = 0;
		}
	}

	/** Draws a bar 16 * scale pixels wide, centred below map point (x, y), filled value / max. */
	public static void drawCountdown(int x, int y, int value, int max, int scale) {
		int width = 16 * scale;
		x -= viewX + (width >> 1);
		graphics.setColor(0x800000);
		graphics.fillRect(x, y, width, 3);
		graphics.setColor(0x00FF00);
		graphics.fillRect(x, y, width * value / max, 3);
	}

	public synchronized void render() {
		Graphics g = graphics;
		int cell = CollisionMap.tileSize;
		CollisionMap map = SpriteManager.collider;
		g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		g.setColor(0x102040);
		g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		for (int row = 0; row < map.height; row++)
			for (int col = viewX / cell; col < map.width && col * cell < viewX + viewWidth; col++) {
				int tile = map.cells[row * map.width + col];
				if (tile != 0)
					GMIDlet.drawIconPart(2, col * cell - viewX, row * cell, tileCount, 1, tileMap[tile], 0);
			}
		SpriteManager.drawAll(g, viewX, 0);
		for (int i = 0; i < units.length; i++) {
			Sprite u = units[i];
			if (u.active) {
				u.draw(-viewX, 0);
				drawCountdown(u.x, u.y - 30, u.hp, u.maxHp, 1);
			}
		}
		Sprite u = units[active];
		g.setColor(0xFFFF00);
		g.drawLine(u.x - viewX - 8, u.y + 1, u.x - viewX + 8, u.y + 1);
		String[] s = MainCanvas.strings;
		TextRenderer.drawText(0, s[30] + health + " " + s[31] + lives + " " + s[32] + ammo + " " + s[33]
				+ (timeLimit - frameCounter * frameTime / 1000), 2, 1, Graphics.TOP | Graphics.LEFT);
	}

	public synchronized void keyPress(int key) {
		if (direction(key) != 0)
			held = direction(key);
		else if (key == -5 || key == Canvas.KEY_NUM5)
			firing = true;
		else if (key == -1 || key == Canvas.KEY_NUM2)
			changeFloor(-1);
		else if (key == -2 || key == Canvas.KEY_NUM8)
			changeFloor(1);
		else if (key == -7)
			active = (active + 1) % units.length;
	}

	public synchronized void keyRelease(int key) {
		if (direction(key) != 0)
			held = 0;
		else if (key == -5 || key == Canvas.KEY_NUM5)
			firing = false;
	}

	private static int direction(int key) {
		if (key == -3 || key == Canvas.KEY_NUM4)
			return -1;
		if (key == -4 || key == Canvas.KEY_NUM6)
			return 1;
		return 0;
	}

	/** Moves the unit to the floor above (-1) or below (1), where there is floor under it. */
	private void changeFloor(int dir) {
		Sprite u = units[active];
		for (int r = 0; r < rowOffsets.length; r++)
			if (rowOffsets[r] == u.y) {
				r += dir;
				if (r >= 0 && r < rowOffsets.length && SpriteManager.collider.hasGround(u, 0, rowOffsets[r] - u.y))
					u.y = rowOffsets[r];
				return;
			}
	}

	/** Reads a short count of rows, then each row as a short length and its bytes. */
	public static byte[][] readByteMatrix(DataInputStream in) throws IOException {
		byte[][] rows = new byte[in.readShort()][];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = new byte[in.readShort()];
			in.readFully(rows[i]);
		}
		return rows;
	}

	/** No level unlocked and every record zeroed. */
	public static void resetProgress() {
		unlockedLevels = 0;
		if (MainCanvas.saveBuffer != null)
			for (int i = 0; i < MainCanvas.saveBuffer.length; i++)
				MainCanvas.saveBuffer[i] = 0;
	}

	public static void save(DataOutputStream out) throws IOException {
		out.writeByte(unlockedLevels);
		out.write(MainCanvas.saveBuffer);
	}

	public static void load(DataInputStream in) throws IOException {
		unlockedLevels = in.readByte();
		in.readFully(MainCanvas.saveBuffer);
	}
}
