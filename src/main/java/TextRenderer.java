import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the game's text in the phone's fonts: id 0 is the small plain system font, id 1 its bold
 * face. Line height and widths are those of font 0.
 */
public final class TextRenderer {
	/** The context of the paint in progress. */
	public static Graphics graphics;

	private static final Font[] fonts = { Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
			Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL) };

	/** Text has its own light colour; an anchor with no vertical part is placed by its top. */
	public static void drawText(int fontId, String text, int x, int y, int anchor) {
		if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0)
			anchor |= Graphics.TOP;
		graphics.setColor(0xFFFFFF);
		graphics.setFont(fonts[fontId]);
		graphics.drawString(text, x, y, anchor);
	}

	public static int getLineHeight() {
		return fonts[0].getHeight();
	}

	public static int getStringWidth(String text) {
		return fonts[0].stringWidth(text);
	}
}
