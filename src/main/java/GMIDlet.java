import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the JAD starts, with the game's image table and the helpers that draw from it.
 */
public final class GMIDlet extends MIDlet {
	/** The images read from "/l", by id. */
	public static Image[] images;
	/** A second slot for each image, filled by loadFrame when it is given a cache index. */
	public static Image[] imageCache;
	/** The context of the paint in progress. */
	public static Graphics graphics;

	protected void startApp() {
		// startApp runs again after a pause, and the one canvas already exists then.
		if (MainCanvas.instance == null) {
			MainCanvas canvas = new MainCanvas(this);
			canvas.setFullScreenMode(true);
			canvas.startGame();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		SoundPlayer.stop();
	}

	/** Ends the MIDlet: the game loop leaves its last state and calls notifyDestroyed. */
	public static void quit() {
		MainCanvas.instance.loopState = -1;
	}

	/** Sizes the image table for the given number of images. */
	public static void setImageCount(int count) {
		images = new Image[count];
		imageCache = new Image[count];
	}

	/** Reads one image, a short length and its PNG bytes, and stores it at index unless that is -1. */
	public static Image loadImage(DataInputStream in, int index) throws IOException {
		byte[] data = new byte[in.readShort()];
		in.readFully(data);
		Image image = Image.createImage(data, 0, data.length);
		if (index >= 0)
			images[index] = image;
		return image;
	}

	/**
	 * Reads one image into table at index, unless cacheOnly, and into cache at cacheIndex unless
	 * that is -1.
	 */
	public static void loadFrame(DataInputStream in, Image[] table, Image[] cache, int index, int cacheIndex,
			boolean cacheOnly) throws IOException {
		Image image = loadImage(in, -1);
		if (!cacheOnly)
			table[index] = image;
		if (cacheIndex >= 0)
			cache[cacheIndex] = image;
	}

	public static void drawImage(Image image, int x, int y, int anchor) {
		graphics.drawImage(image, x, y, anchor);
	}

	public static void drawIcon(int id, int x, int y, int anchor) {
		drawImage(images[id], x, y, anchor);
	}

	/** Draws cell (col, row) of an image cut into cols x rows equal cells, its top left at (x, y). */
	public static void drawImagePart(Image image, int x, int y, int cols, int rows, int col, int row) {
		int w = image.getWidth() / cols;
		int h = image.getHeight() / rows;
		graphics.drawRegion(image, col * w, row * h, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static void drawIconPart(int id, int x, int y, int cols, int rows, int col, int row) {
		drawImagePart(images[id], x, y, cols, rows, col, row);
	}

	public static int iconWidth(int id) {
		return images[id].getWidth();
	}

	public static int iconHeight(int id) {
		return images[id].getHeight();
	}

	/** Reads a short count, then that many UTF strings. */
	public static String[] readStringList(DataInputStream in) throws IOException {
		String[] list = new String[in.readShort()];
		for (int i = 0; i < list.length; i++)
			list[i] = in.readUTF();
		return list;
	}

	/** A JAD property read as a boolean: true only when it says "true". */
	public static boolean getFlag(String key) {
		return "true".equalsIgnoreCase(MainCanvas.midlet.getAppProperty(key));
	}

	/** Asks the phone to open the more-games address that the JAD names. */
	public static void openMoreGames() throws ConnectionNotFoundException {
		MainCanvas.midlet.platformRequest(MainCanvas.moreGamesUrl);
	}

	/** Vibrates for the given milliseconds when vibration (setting 4) is on. */
	public static void vibrate(int duration) {
		if (MainCanvas.getSetting(4) == 1)
			MainCanvas.instance.display.vibrate(duration);
	}
}
