import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A sprite type read from "/spr" (one animation per state), or a live sprite of such a type: its
 * place, its animation and what the engine and SpriteManager keep on it.
 */
public final class Sprite {
	/** The sprite types, by id. */
	public static Sprite[] pool;

	/** The frames read from "/fr", five bytes each: image id, then x, y, width and height of its cell. */
	private static byte[] frames;

	public int id;
	public int typeId;
	/** The enemy's class: kinds up to 2 are small. */
	public int kind;
	/** The position of the sprite's feet, in pixels. */
	public int x;
	public int y;
	public int tileX;
	/** 1 faces left, 3 right; facing - 2 is the direction of a step. */
	public int facing = 3;
	public int state = -1;
	public boolean active;

	// Movement: the pattern in use, the place in it, the entrance path and falling.
	public int moveIndex;
	public int phase;
	public int elapsed;
	public int status;
	public boolean entering;
	public int step;
	public int startX;
	public int startY;
	public int endX;
	public int endY;
	public boolean falling;

	/** Updates left of the disappearing animation, 0 while alive. */
	public int delay;
	public int timer;
	public int timerMax;
	/** The box, relative to x and y, that the sprite reaches. */
	public int rangeLeft;
	public int rangeTop;
	public int rangeRight;
	public int rangeBottom;

	// A unit's values from "/l".
	public int range;
	public int hp;
	public int maxHp;

	/** Frame ids of each state's animation (19 states); an empty one has no animation. */
	private byte[][] animations;
	private int frameIndex;
	private int frame;

	public Sprite() {
	}

	/** A live sprite of the given type. */
	public Sprite(int typeId) {
		this.typeId = typeId;
		animations = pool[typeId].animations;
	}

	public static void init(int frameCount) {
		frames = new byte[frameCount * 5];
	}

	public static void loadFrames(DataInputStream in) throws IOException {
		in.readFully(frames);
	}

	public static void allocate(int typeCount) {
		pool = new Sprite[typeCount];
	}

	/** Reads a type: a count of states, then each state's frame count and frame ids. */
	public void load(DataInputStream in) throws IOException {
		animations = new byte[in.readByte()][];
		for (int i = 0; i < animations.length; i++) {
			animations[i] = new byte[in.readByte()];
			in.readFully(animations[i]);
		}
	}

	/** Starts the animation of a state, from its first frame unless keepFrame. */
	public void setState(int state, boolean keepFrame) {
		this.state = state;
		if (!keepFrame)
			frameIndex = 0;
	}

	/**
	 * Moves the animation on by one frame. Returns true when it has played to its end, and always
	 * for a state with no animation.
	 */
	public boolean advance() {
		boolean end = state < 0 || ++frameIndex >= animations[state].length;
		if (end)
			frameIndex = 0;
		animate();
		return end;
	}

	/** Shows the current frame of the current state's animation, if it has one. */
	public void animate() {
		if (state >= 0 && animations[state].length > 0)
			frame = animations[state][frameIndex];
	}

	/** A unit reaches range cells to either side. */
	public void initStats() {
		rangeRight = range * CollisionMap.tileSize;
		rangeLeft = -rangeRight;
		rangeTop = -24;
		rangeBottom = 24;
	}

	/** Brings a unit back to life, standing. */
	public void reset() {
		active = true;
		delay = 0;
		setState(0, false);
		animate();
	}

	/** Draws the shown frame with the sprite's feet at (x + dx, y + dy); the sprite stays where it is. */
	public void draw(int dx, int dy) {
		int f = frame * 5;
		GMIDlet.graphics.drawRegion(GMIDlet.images[frames[f]], frames[f + 1] & 255, frames[f + 2] & 255,
				frames[f + 3] & 255, frames[f + 4] & 255,
				facing > 2 ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : 0, x + dx, y + dy,
				Graphics.BOTTOM | Graphics.HCENTER);
	}
}
