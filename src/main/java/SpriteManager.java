import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Manages the pool of enemy sprites: spawning, updating and drawing them.
 */
public final class SpriteManager
{
	/** The number of sprites in the list. */
	public static int spriteCount;

	/** The actual list of sprites. */
	public static Sprite[] sprites;

	/** The number of active sprites in the current frame. */
	public int activeCount;

	/**
	 * {@link GameEngine} which manages this sprite manager.
	 */
	private static GameEngine engine;

	/** Movement data, one array per movement pattern. */
	public byte[][] frameData;

	/** The collision map used to test sprite positions. */
	public static CollisionMap collider;

	/** Alternates the disappearing animation between two states. */
	public int blinkPhase;

	/**
	 * Read the movement data.
	 * 
	 * @param in
	 *            the input
	 * @param engine
	 *            the engine which manages this sprite manager
	 */
	public SpriteManager(DataInputStream in, GameEngine engine) throws
			IOException
	{
		// Static, so the last constructed manager's engine is the one used.
		SpriteManager.engine = engine;
		// The leading count is not needed.
		in.readShort();

		frameData = GameEngine.readByteMatrix(in);
	}

	/**
	 * Animate all sprites which are currently active.
	 */
	public final void updateSprites()
	{
		activeCount = 0;
		for (int i = 0, spriteCount = SpriteManager.spriteCount; i < spriteCount; i++) {
			Sprite s = sprites[i];

			if (s.active) {
				activeCount++;
				updateSprite(s);
			}
		}
	}

	private void updateSprite(Sprite s)
	{
		boolean endOfAnimation;

		if (s.delay > 0) {
			// Snap the vertical position to the tile grid.
			s.y = (s.y / CollisionMap.tileSize) * CollisionMap.tileSize;
			s.advance();
			if (!collider.hasGround(s, 0, 0))
				s.y += CollisionMap.tileSize;

			// Set to 15 by tickCountdown, so disappearing lasts 15 updates.
			if (--s.delay <= 0)
				s.active = false;

			return;
		} else if (s.moveIndex != 0) {
			if (s.entering)
				stepMovement(s);
			else if (s.falling) {
				if (collider.hasGround(s, 0, 0)) {
					s.falling = false;
					s.setState(12, false);
				} else {
					s.y += CollisionMap.tileSize;
					s.tileX = s.y >> CollisionMap.tileShift;
				}
			} else {
				int state = s.state;
				endOfAnimation = s.advance();

				if (endOfAnimation) {
					if (state == 10) {
						s.y = (s.y / CollisionMap.tileSize)
								* CollisionMap.tileSize;
						s.falling = true;

						return;
					} else if (state == 17) {
						// Play the turn animation and reverse direction.
						s.setState(18, false);
						s.animate();
						// Mirrors the direction about 2: 1 and 3 swap, 0 and 4 swap. The early
						// return skips the pattern step for this frame.
						s.facing = 4 - s.facing;

						return;
					}
				}

				GameEngine.stepAnimation(s, frameData[s.moveIndex - 1],
						endOfAnimation);
				// A status of -1 ends the pattern, and the sprite falls through to the branch
				// without a pattern.
				if (s.status == -1)
					s.moveIndex = 0;
			}
		} else {
			int state = s.state;
			endOfAnimation = s.advance();

			if (endOfAnimation) {
				if (state == 1) {
					engine.playEvent(1, true);
				} else if (state == 17) {
					// Play the turn animation and reverse direction.
					s.setState(18, false);
					s.animate();
					s.facing = 4 - s.facing;

					return;
				}

				engine.onAnimEnd(s);
			}
		}
	}

	public static void readSprites(DataInputStream in) throws IOException
	{
		int headerCount = in.readShort();
		byte[] names = new byte[headerCount];

		in.readFully(names);
		headerCount = in.readShort();

		// The loops index names with the second count, so it must not exceed the first. Totals are
		// signed bytes.
		byte[] spriteTotals = new byte[headerCount];
		in.readFully(spriteTotals);

		spriteCount = 0;

		for (int header = 0; header < headerCount; header++)
			spriteCount += spriteTotals[header];

		sprites = new Sprite[spriteCount];

		int sprite = 0;
		for (int header = 0; header < headerCount; header++) {
			byte name = names[header];

			for (int i = 0, number = spriteTotals[header]; i < number; i++) {
				Sprite newSprite = new Sprite(name);
				sprites[sprite++] = newSprite;
			}
		}
	}

	/**
	 * Move a sprite one tenth further along its entrance path.
	 * 
	 * @param s
	 *            the sprite to move
	 */
	private static void stepMovement(Sprite s)
	{
		int n = s.step++;

		int pixelsX = s.endX - s.startX;
		int pixelsY = s.endY - s.startY;

		// Linear interpolation with truncation: 33 pixels at step 3 moves 9. Step 10 lands on the
		// end point.
		s.x = s.startX + n * pixelsX / 10;
		s.y = s.startY + n * pixelsY / 10;

		if (n >= 10)
			s.entering = false;
	}

	/**
	 * Count down a sprite's timer; when it runs out, start its disappearing
	 * animation.
	 * 
	 * @param s
	 *            the sprite
	 * @param attackTime
	 *            the amount to subtract from the timer
	 */
	public final void tickCountdown(Sprite s, int attackTime)
	{
		if (s.timer > 0) {
			s.timer -= attackTime;

			if (s.timer <= 0) {
				s.delay = 5 * 3;
				// Successive expiring sprites alternate between states 4 and 5.
				s.setState(4 + blinkPhase++ % 2, false);
			}
		}
	}

	/**
	 * Properly initialise a free sprite of a specific enemy type in
	 * preparation for its animation.
	 * 
	 * @param index
	 *            the index to the enemy
	 * @param moveIndex
	 *            the movement pattern to follow
	 * @see #updateSprites()
	 */
	public static void spawnSprite(int index, int moveIndex)
	{
		Sprite map;

		finder: {
			// Reuses the first inactive sprite of the enemy's type. If none is free, nothing
			// spawns.
			int enemyType = MainCanvas.enemyType[index];

			for (int i = 0, spriteCount = SpriteManager.spriteCount; i < spriteCount; i++) {
				map = sprites[i];

				// Determine whether the sprite should be recycled.
				if (!map.active && map.typeId == enemyType)
					break finder;
			}

			System.out.println("Unable to find free sprite with ID: "
					+ enemyType);

			return;
		}

		map.kind = MainCanvas.enemyKind[index];

		map.active = true;
		map.elapsed = 0;
		map.delay = 0;
		map.status = 0;

		map.entering = false;
		map.phase = 0;

		map.state = -1;
		map.falling = false;
		map.setState(0, false);

		map.animate();
		// Left at -1 after the first frame is set up.
		map.state = -1;

		// Four timer units to each enemyTimer unit.
		map.timer = map.timerMax = MainCanvas.enemyTimer[index] * 4;

		map.rangeLeft = -CollisionMap.tileSize;
		map.rangeTop = -24;
		map.rangeRight = 2 * CollisionMap.tileSize;
		map.rangeBottom = 24;

		map.moveIndex = moveIndex + 1;
	}

	/**
	 * Paint a specific sprite, its countdown and any off-screen indicator.
	 * 
	 * @param beginX
	 *            the beginning X-axis where to begin drawing sprite from
	 * @param beginY
	 *            the beginning Y-axis where to begin drawing sprite from
	 * @param s
	 *            the sprite to draw
	 */
	private static void drawSprite(int beginX, int beginY, Sprite s)
	{
		s.draw(-beginX, -beginY);

		if (s.delay == 0) {
			int offsetY;
			// The countdown is drawn 45 pixels above kinds up to 2 and 30 above others, and only
			// while not disappearing.
			if (s.kind <= 2)
				offsetY = -15 * 3;
			else
				offsetY = -10 * 3;

			GameEngine.drawCountdown(s.x, s.y + offsetY, s.timer, s.timerMax,
					1);
		}

		// Render any off-screen indicator.
		if (GameEngine.frameCounter % 4 < 2) {
			int offsetX = s.x - beginX;

			if (offsetX < 0) {
				GMIDlet.drawIconPart(8, 4, s.y - beginY - 20, 5, 1, 4, 0);
			} else if (offsetX >= GameEngine.viewWidth) {
				GMIDlet.drawIconPart(8, GameEngine.viewWidth - 19, s.y - beginY - 20, 5, 1, 3, 0);
			}
		}
	}

	/**
	 * Paint all current animating units.
	 * 
	 * @param g
	 *            the screen context
	 */
	public static void drawAll(Graphics g, int beginX, int beginY)
	{
		for (int i = 0, spriteCount = SpriteManager.spriteCount; i < spriteCount; i++) {
			Sprite map = sprites[i];

			if (map.active)
				SpriteManager.drawSprite(beginX, beginY, map);
		}
	}

	public static void deactivateAll()
	{
		for (int i = 0, spriteCount = SpriteManager.spriteCount; i < spriteCount; i++) {
			Sprite map = sprites[i];

			map.active = false;
		}
	}
}
