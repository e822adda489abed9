import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A panel which manages and renders a list of {@link DrawItem}s, together with
 * the labels for the soft keys.
 */
public final class MenuPanel implements Runnable
{
	/** Common offset - for spacing or placement. */
	public static int margin = 5;

	/** The thread which repaints the display while the panel is animated. */
	public static Thread thread;

	/**
	 * The listener to notify when a menu item has been selected, or null to
	 * bypass this.
	 */
	public MainCanvas listener;

	/**
	 * {@link MainCanvas} instance which is currently displaying this panel, or
	 * null if not being displayed.
	 */
	public static MainCanvas display;

	/** A sprite animated each time a panel is painted. */
	public static Sprite background;

	/** A sprite animated and placed beside the top icon. */
	public static Sprite overlay;

	/** Whether to ignore navigation and the right soft key. */
	public boolean inputLocked;

	/** The {@link DrawItem} activated by the left soft key or select key. */
	public DrawItem leftKeyItem;

	/**
	 * The {@link DrawItem} responsible for the item which should be displayed
	 * next to the bottom right soft/menu key.
	 */
	public DrawItem softKeyItem;

	/** The text to draw next to the bottom left soft/menu key. */
	private String leftLabel;

	/** The text to draw next to the bottom right soft/menu key. */
	private String rightLabel;

	/**
	 * The frame of the soft key icon to draw on the bottom left, or -1 for
	 * none.
	 */
	public int leftFrame = -1;

	/**
	 * The frame of the soft key icon to draw on the bottom right, or -1 for
	 * none.
	 */
	public int rightFrame = -1;

	/** An image to display instead of the bottom left soft/menu key. */
	private Image leftImage;

	/** The anchor of the items' text and images. */
	public int anchor = Graphics.TOP | Graphics.LEFT;

	/** The horizontal offset. */
	public int offsetX = 0;

	/** The vertical offset. */
	public int offsetY = 2;

	/** A collection of {@link DrawItem}s. */
	public final Vector items = new Vector();

	/** The {@link DrawItem} currently being hovered over. */
	public DrawItem selectedItem;

	/** The index to the {@link #selectedItem}. */
	public int selectedIndex = -1;

	/** The first {@link DrawItem} being displayed. */
	public int scrollIndex;

	/**
	 * The difference of indices between the first and last {@link DrawItem}
	 * currently being displayed.
	 */
	public int visibleCount = -1;

	/** The maximum number of pixels to draw in the vertical direction. */
	public int maxHeight = -1;

	/** Whether the panel is animated and should be repainted periodically. */
	public boolean animated;

	/**
	 * The index to the global image which should be rendered at the top of this
	 * panel - or -1 for nothing.
	 */
	public int topIconId = -1;

	/**
	 * The index to the string which should be rendered as a title at the top of
	 * this panel - or -1 for nothing.
	 */
	public int titleId = -1;

	/** Zero or more bit flags. */
	public int navFlags;

	/** Whether to display an arrow on the far-left. */
	public boolean hasLeftArrow;

	/** As above, for the far-right. */
	public boolean hasRightArrow;

	/** Whether moving the focus is disabled. */
	public boolean inactive;

	/** The {@link DrawItem} to activate once the slide animation finishes. */
	private DrawItem pendingItem;

	/** Whether to employ a slick slide effect to change the focused item. */
	public boolean slideMode;

	/**
	 * The item currently only partly visible when sliding from/toward another.
	 */
	public DrawItem leavingItem;

	/** Whether the content slides backward rather than forward. */
	public boolean slideBackward;

	/** The horizontal position of the leaving item's text. */
	public int leavingX;

	/** The horizontal position of the selected item's text. */
	public int selectedX;

	/** Whether the slide is currently in process. */
	public boolean sliding;

	/**
	 * Whether an item is being slided to (true) or the arrows are expanding
	 * apart (false).
	 */
	public boolean slideIn;

	/**
	 * The horizontal displacement either of the arrows in the slide controls or
	 * the text within.
	 */
	public int slideExtent;

	/**
	 * The pause in iterations between reaching a fully-compressed slide panel
	 * and recommencing.
	 */
	public int slideDelay;

	/** A reference to the widest width allowed when rendering. */
	public final int contentWidth;

	/** The available height for rendering at construction time. */
	public int availableHeight;

	/**
	 * Everything subtracted from availableHeight here is the same top icon, title line and margin
	 * that paint translates past, so the two must change together.
	 */
	public MenuPanel(boolean withIcon, int titleId)
	{
		// Ten pixels narrower than the screen; a 176-pixel screen gives 166.
		this.contentWidth = MainCanvas.screenWidth - 10;

		this.availableHeight = MainCanvas.screenHeight;

		int iconId = withIcon ? 0 : -1;
		if (iconId >= 0) {
			this.topIconId = iconId;
			this.availableHeight -= GMIDlet.iconHeight(topIconId);
		}

		if (titleId >= 0) {
			this.titleId = titleId;
			this.availableHeight -= TextRenderer.getLineHeight();
		}

		if (titleId >= 0 || iconId >= 0)
			this.availableHeight -= margin;

		this.offsetX = 40;
		// Starts with the slide arrows fully apart and no slide running.
		resetSlide(true);
	}

	/**
	 * Add a {@link DrawItem} to this panel, with the id that selecting it
	 * reports.
	 * 
	 * @param item
	 *            the item
	 * @param id
	 *            the item's id
	 */
	public final void addItemWithId(DrawItem item, int id)
	{
		item.id = id;
		addItem(item);
	}

	/**
	 * Add a {@link DrawItem} to this panel.
	 * 
	 * @param item
	 *            the item
	 */
	public final void addItem(DrawItem item)
	{
		items.addElement(item);
		item.container = this;
	}

	/**
	 * Create a {@link DrawItem} of the given type and add it to this panel.
	 * Text of type 2 is instead split into wrapped lines, and null returned.
	 * 
	 * @param type
	 *            the item type
	 * @param content
	 *            the item content
	 */
	public final DrawItem createItem(int type, Object content)
	{
		// Type-2 text becomes type-1 line items and no single item is returned; a String[] is
		// handled one element at a time, and any other non-String content fails the cast.
		if (type == 2 && content != null) {
			if (content instanceof String) {
				String s = (String) content;

				int lineStart = 0;
				int lineEnd = s.indexOf("\n");
				if (lineEnd < 0)
					lineEnd = s.length();
				// Text that starts with a newline is added whole as one item, with no wrapping.
				if (lineEnd == 0) {
					DrawItem item = new DrawItem(1, null, s);
					items.addElement(item);
				} else
					while (lineStart < s.length()) {
						// Wraps ten pixels narrower than the content width.
						String[] lines = wrapText(s.substring(lineStart,
								lineEnd), contentWidth - 10, 0);

						for (int i = 0; i < lines.length; i++) {
							DrawItem item = new DrawItem(1,
									null, lines[i]);
							item.topOffset = 0;
							items.addElement(item);
						}

						lineStart = lineEnd + 1;
						lineEnd = s.indexOf("\n", lineStart);
						if (lineEnd < 0)
							lineEnd = s.length();
					}
			} else {
				for (int i = 0, infoLength = ((String[]) content).length; i < infoLength; i++)
					createItem(2,
							((String[]) content)[i]);
			}

			return null;
		} else {
			DrawItem item = new DrawItem(type, null, content);
			items.addElement(item);
			item.container = this;

			return item;
		}
	}

	/**
	 * Focus on the first selectable item in the panel. If none can be found,
	 * leave it unfocused.
	 */
	public final void resetFocus()
	{
		scrollIndex = 0;
		selectedIndex = -1;

		computeVisibleCount();

		// Find the first selectable item.
		int limit = Math.min(visibleCount, items.size());
		// Pre-increments from -1. If no visible item is selectable, the last visible one is
		// focused instead; -1 remains only when nothing fits.
		for (; ++selectedIndex < limit;)
			if (((DrawItem) items.elementAt(selectedIndex)).isSelectable())
				break;

		if (selectedIndex == limit)
			selectedIndex = limit - 1;

		// Cursor offset 9 maps to index 0 and any other offset to offset+1, so offset 3 focuses
		// index 4. The index must exist in items.
		if (MainCanvas.rebuildingLevels && MainCanvas.allUnlocked
				&& MainCanvas.cursorOffset >= 0)
			if (MainCanvas.cursorOffset == 9)
				selectedIndex = 0;
			else
				selectedIndex = MainCanvas.cursorOffset + 1;

		if (selectedIndex >= 0)
			selectedItem = (DrawItem) items.elementAt(selectedIndex);

		updateLabels();
	}

	/**
	 * Determines how many {@link DrawItem}s, starting at the
	 * {@link #scrollIndex}, fit into the available height.
	 */
	private void computeVisibleCount()
	{
		int height = 0;
		int count = items.size();

		int contentHeightMax = availableHeight - offsetY;
		if (maxHeight > 0)
			contentHeightMax = maxHeight;

		// One text line plus two pixels is kept free for the soft-key row.
		int contentHeight = TextRenderer.getLineHeight() + 2;
		contentHeightMax -= contentHeight;

		int i = scrollIndex;
		// The item that would overflow is not counted. With a limit of 100 and rows of 30, three
		// fit and visibleCount is 3.
		for (; i < count; i++) {
			DrawItem item = (DrawItem) items.elementAt(i);
			height += item.getHeight() + item.topOffset;

			if (height > contentHeightMax)
				break;
		}

		visibleCount = i - scrollIndex;
	}

	/**
	 * Move focus to the item before or after the currently-selected one.
	 * 
	 * @param previous
	 *            whether to select above or below
	 */
	private void moveFocus(boolean previous)
	{
		if (items.isEmpty() || inactive)
			return;

		// Horizontal?
		if ((navFlags & 0x200) != 0) {
			// Find the next selectable item, wrapping around.
			for (int iStart = selectedIndex;;) {
				int iLast = items.size();

				// Adding size-1 before the modulo steps back without going negative: size 5, index
				// 0 gives 4.
				if (previous)
					selectedIndex += iLast - 1;
				else
					selectedIndex++;

				selectedIndex %= iLast;
				selectedItem = (DrawItem) items.elementAt(selectedIndex);

				// Return to starting position?
				if (selectedItem.isSelectable() || selectedIndex == iStart)
					break;
			}
			updateLabels();
		} else {
			DrawItem item = null;

			// Vertical.
			if (previous) {
				// One row above the window, so focus can move onto a hidden row and the scroll
				// loop then reveals it.
				int endIndex = Math.max(0, scrollIndex - 1);

				// Wrap around?
				if (selectedIndex == endIndex && (navFlags & 0x100) == 0) {
					// Wrapping shows the last page by placing the window's end at the final item.
					selectedIndex = items.size() - 1;
					selectedItem = (DrawItem) items.elementAt(selectedIndex);
					scrollIndex = items.size() - visibleCount;
					computeVisibleCount();

					return;
				}

				// If no selectable item is found, focus still stays on endIndex.
				while (selectedIndex > endIndex) {
					item = (DrawItem) items.elementAt(--selectedIndex);

					if (item.isSelectable())
						break;
					else
						item = null;
				}

				// Shall we scroll?
				while (selectedIndex < scrollIndex) {
					scrollIndex--;
					computeVisibleCount();
				}
				// Scrolling might alter the visible count.
			} else {
				// Temporarily widen the visible range for the last two rows.
				if (MainCanvas.allUnlocked
						&& (selectedIndex == 9 || selectedIndex == 8))
					visibleCount++;

				// One past the visible window, for the same reason as endIndex above.
				int last = Math.min(items.size() - 1, scrollIndex
						+ visibleCount);

				if (MainCanvas.allUnlocked
						&& (selectedIndex == 9 || selectedIndex == 8))
					visibleCount--;

				// Wrap around?
				if (selectedIndex == last && (navFlags & 0x100) == 0) {
					selectedIndex = 0;
					selectedItem = (DrawItem) items.elementAt(selectedIndex);

					scrollIndex = 0;
					computeVisibleCount();

					return;
				}

				while (selectedIndex < last) {
					item = (DrawItem) items.elementAt(++selectedIndex);

					if (item.isSelectable())
						break;
					else
						item = null;
				}

				// Shall we scroll?
				while (selectedIndex >= scrollIndex + visibleCount) {
					scrollIndex++;
					computeVisibleCount();
				}
			}

			selectedItem = (DrawItem) items.elementAt(selectedIndex);
			updateLabels();
		}
	}

	/**
	 * Recalculates the text/numbers which to display next to either soft key.
	 */
	public final void updateLabels()
	{
		leftLabel = rightLabel = null;
		if (leftFrame == -1) {
			if (selectedItem != null) {
				// A type-4 left key item supplies an Image, drawn in preference to leftLabel.
				if (leftKeyItem != null && leftKeyItem.kind == 4) {
					leftLabel = MainCanvas.strings[0];
					leftImage = (Image) leftKeyItem.content;
				} else if (selectedItem.kind == 0) {
					if (((selectedItem.content instanceof String) || (selectedItem.content instanceof DrawItem) || selectedItem.stringIds != null)
							&& selectedItem.labelId == -1)
						leftLabel = MainCanvas.strings[15];
					else
						leftLabel = MainCanvas.strings[16];
				} else if (selectedItem.kind == 8)
					leftLabel = MainCanvas.strings[15];
			}

			if (leftLabel == null)
				leftLabel = labelOf(this.leftKeyItem);
		}

		if (rightFrame == -1 && rightLabel == null) {
			// The right label is hidden while the selected item is highlighted; handleKey ignores
			// the right soft key under the same condition.
			if (selectedItem == null || !selectedItem.highlighted)
				rightLabel = labelOf(this.softKeyItem);
		}
	}

	/**
	 * Obtains a short string to represent a given {@link DrawItem}, or null if
	 * it has none.
	 */
	private static String labelOf(DrawItem item)
	{
		if (item != null) {
			if (item.kind == 0) {
				// Non-String type-0 content relies on stringIds being set.
				if (item.content instanceof String)
					return (String) item.content;
				else
					return MainCanvas.strings[item.stringIds[0]];
			} else if (item.kind == 3)
				return MainCanvas.strings[item.stringIds[0]];
		}

		return null;
	}

	/**
	 * Update focus when a given key has been pressed.
	 * 
	 * @param code
	 *            the key code
	 */
	public final void handleKey(int code)
	{
		// Don't continue while scrolling in slide mode, else
		// you can break the UI. In this case, consume the key.
		if (slideMode && (leavingItem != null || sliding))
			return;

		DrawItem pendingItem = null;

		boolean next;
		boolean previous;
		if (slideMode) {
			// In slide mode the horizontal keys move focus; otherwise the vertical keys do.
			next = code == -4 || code == Canvas.KEY_NUM6;
			previous = code == -3 || code == Canvas.KEY_NUM4;
		} else {
			next = code == -2 || code == Canvas.KEY_NUM8;
			previous = code == -1 || code == Canvas.KEY_NUM2;
		}

		if (next && !inputLocked) {
			leavingItem = selectedItem;
			moveFocus(false);

			if (slideMode) {
				leavingX = 0;
				selectedX = 100;

				slideBackward = false;
			}

			display.repaint();
		} else if (previous && !inputLocked) {
			leavingItem = selectedItem;
			moveFocus(true);

			if (slideMode) {
				leavingX = 0;
				selectedX = -100;

				slideBackward = true;
			}

			display.repaint();
		} else if (selectedItem != null
				&& (selectedItem.kind == 0 || selectedItem.kind == 8)) {
			if (code == -6
					|| code == -5
					|| code == Canvas.KEY_NUM5) {
				pendingItem = selectedItem;

				// Cycles the choice, wrapping: with three options, index 2 becomes 0. The item is
				// also passed on as activated.
				if (selectedItem.content instanceof Object[]
						&& selectedItem.kind == 0) {
					if (code == -3) {
						selectedItem.index--;

						if (selectedItem.index < 0)
							selectedItem.index = ((Object[]) selectedItem.content).length - 1;
					} else {
						selectedItem.index++;

						if (selectedItem.index == ((Object[]) selectedItem.content).length)
							selectedItem.index = 0;
					}
				} else if (selectedItem.stringIds != null
						&& selectedItem.stringIds.length > 1
						&& selectedItem.kind == 0) {
					if (code == -3) {
						selectedItem.index--;

						if (selectedItem.index < 0)
							selectedItem.index = selectedItem.stringIds.length - 1;
					} else {
						selectedItem.index++;

						if (selectedItem.index >= selectedItem.stringIds.length)
							selectedItem.index = 0;
					}
				} else {
					if (code == -3
							|| code == -4)
						pendingItem = null;
				}
			}

			display.repaint();
		}

		// Handle left soft key, select key or number 5.
		if (pendingItem == null
				&& (code == -6
						|| code == -5
						|| code == 0
						|| !inputLocked && code == Canvas.KEY_NUM5)
				&& this.leftKeyItem != null)
			pendingItem = this.leftKeyItem;

		// Also right soft key.
		if (pendingItem == null
				&& code == -7
				&& softKeyItem != null
				&& !inputLocked
				&& (selectedItem == null || !selectedItem.highlighted))
			pendingItem = this.softKeyItem;

		// In slide mode activation waits until the arrows have collapsed. paintSlide then calls
		// activate, so returning here avoids a double activation.
		if (slideMode && pendingItem != null && pendingItem.focused) {
			sliding = true;
			slideIn = true;
			this.pendingItem = pendingItem;

			return;
		}

		activate(pendingItem);
	}

	/**
	 * Either display the panel of a sub-menu item, or notify the listener of
	 * the chosen {@link DrawItem} and play the selection sound.
	 * 
	 * @param item
	 *            specifically one which is 'selected'
	 */
	private void activate(DrawItem item)
	{
		// A type-3 item must hold a MenuPanel. The listener is notified, and the sound is skipped
		// because item is cleared.
		if (item != null && item.kind == 3) {
			// Listeners are notified before any new menu is displayed.
			if (listener != null)
				listener.onItemSelected(item, this);

			MenuPanel panel = (MenuPanel) item.content;

			// Panels whose flags are exactly 513 (0x200 plus 0x1), other than the help topics,
			// are replaced by a new type-4 screen.
			if (panel != display.helpTopicsMenu
					&& panel.navFlags == 513) {
				panel = display.createScreen(4, null);

				MainCanvas.cursorOffset = -10;
			}

			display.setCurrentMenu(panel);
			// The new panel's arrows start expanding from closed.
			panel.resetSlide(false);

			item = null;
		}

		if (item != null) {
			if (listener != null)
				listener.onItemSelected(item, this);

			SoundPlayer.playSound(6);
		}
	}

	/**
	 * Paint this menu, which includes rendering the labels of the left and
	 * right soft keys.
	 * 
	 * @param g
	 *            the screen context
	 * @see #updateLabels()
	 */
	public final void paint(Graphics g)
	{
		// The thread is static, so one animated panel keeps repainting whichever panel is shown.
		// Clearing it stops run at its next check.
		if (animated) {
			if (thread == null) {
				thread = new Thread(this);
				thread.start();
			}
		} else
			thread = null;

		if (background != null)
			background.animate();

		int translateX = 0;

		// Top icon?
		if (topIconId >= 0) {
			translateX = ((Displayable) display).getWidth() >> 1;
			// Subtracting the current translation places the icon at the absolute centre of the
			// screen.
			GMIDlet.drawIcon(topIconId, -g.getTranslateX() + translateX,
					margin, Graphics.HCENTER | Graphics.TOP);

			if (overlay != null) {
				overlay.animate();
				overlay.draw(translateX, margin);
			}

			g.translate(0, GMIDlet.iconHeight(topIconId));
		}

		// Top label?
		if (titleId >= 0) {
			g.setColor(0xff5900);
			TextRenderer.drawText(1,
					MainCanvas.strings[titleId], contentWidth >> 1,
					margin + 2, Graphics.HCENTER | Graphics.TOP);
			g.translate(0, TextRenderer.getLineHeight());
		}

		// Spacing below the icon or label.
		if (topIconId >= 0 || titleId >= 0) {
			g.translate(0, margin);
		}

		int currentY;

		if (!slideMode) {
			g.translate(offsetX, offsetY);

			// i counts down from visibleCount. A count of 0 or -1 never reaches zero, so every
			// remaining item is drawn.
			for (int i = visibleCount, index = scrollIndex; index < items.size(); index++) {
				// Display a maximum of 'visibleCount' items.
				DrawItem item = (DrawItem) items.elementAt(index);
				boolean highlight = selectedItem != null
						&& item == selectedItem
						&& (selectedItem.kind == 0
								|| selectedItem.kind == 8);

				if (highlight) {
					// The horizontal translation is undone so the highlight bar spans the full
					// screen width.
					int offset = g.getTranslateX();
					g.translate(-offset, 0);

					g.setColor(0x60a060);

					g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
					g.fillRect(0, 2, MainCanvas.screenWidth, item.getHeight()
							+ item.topOffset + 1);

					g.translate(offset, 0);
				}

				// The clip is reset to the whole screen, in translated coordinates, before each
				// item.
				g.setClip(-g.getTranslateX(), -g.getTranslateY(), MainCanvas.screenWidth,
						MainCanvas.screenHeight);
				item.paint(g, anchor);

				if (--i == 0)
					break;
			}
		} else {
			paintSlide(g);
		}

		// Returns to the screen origin so the soft-key row is placed absolutely.
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

		currentY = MainCanvas.screenHeight
				- GMIDlet.iconHeight(10) - 4;

		// A frame number beats an image, and an image beats text.
		if (leftFrame != -1)
			GMIDlet.drawIconPart(10, 4, currentY, 2, 1,
					leftFrame, 0);
		else if (leftImage != null)
			GMIDlet.drawImage(leftImage, 4, MainCanvas.screenHeight - 2,
					Graphics.BOTTOM | Graphics.LEFT);
		else if (leftLabel != null)
			TextRenderer.drawText(0, leftLabel, 4,
					MainCanvas.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);

		if (rightFrame != -1)
			GMIDlet.drawIconPart(10, MainCanvas.screenWidth
					- GMIDlet.iconWidth(10) / 2 - 4,
					currentY,
					2, 1, rightFrame, 0);
		else if (rightLabel != null)
			TextRenderer.drawText(0, rightLabel,
					MainCanvas.screenWidth - 4, MainCanvas.screenHeight - 2,
					Graphics.BOTTOM | Graphics.RIGHT);

		if (!slideMode) {
			translateX = MainCanvas.screenWidth >> 1;

			boolean hasNext = hasNext();
			boolean hasPrevious = hasPrevious();

			if (hasNext || hasPrevious || hasLeftArrow || hasRightArrow) {
				int width = GMIDlet.iconWidth(1);
				int height = GMIDlet.iconHeight(1);

				// With both arrows, the pair is centred; with one, it is centred on its own.
				int translateY = MainCanvas.screenHeight - (height >> 1) - 11;
				Image icon = GMIDlet.images[1];

				// Draw the arrows...
				if (hasNext)
					GMIDlet.drawImagePart(icon, translateX
							+ (hasPrevious ? -width : -(width >> 1)), translateY,
							1, 2, 0, 1);

				if (hasPrevious)
					GMIDlet.drawImagePart(icon, translateX + (hasNext ? 0 : -(width >> 1)), translateY,
							1, 2, 0, 0);

				// The side arrows sit slightly higher than the up and down pair.
				translateY -= (width >> 1) - 1;

				if (hasLeftArrow)
					GMIDlet.drawImagePart(icon, translateX - (width << 1),
							translateY, 2, 1, 0, 0);

				if (hasRightArrow)
					GMIDlet.drawImagePart(icon, translateX + width + (width >> 1),
							translateY, 2, 1, 1, 0);
			}
		}

	}

	/**
	 * Restart the slide controls: either show the arrows fully apart at once,
	 * or begin expanding them.
	 */
	public final void resetSlide(boolean immediate)
	{
		if (immediate) {
			this.sliding = false;
			// 42 is fully apart and 0 is collapsed; paintSlide moves between them 8 pixels per
			// frame.
			this.slideExtent = 42;
		} else {
			this.sliding = true;
			this.slideIn = false;
			this.slideExtent = 0;
		}
	}

	/**
	 * Paint this panel in slide mode.
	 */
	private void paintSlide(Graphics g)
	{
		int height = TextRenderer.getLineHeight();

		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.translate(MainCanvas.screenWidth >> 1, MainCanvas.screenHeight - height
				- 8);

		// Draw the arrows.
		GMIDlet.drawIconPart(4, slideExtent + 2, 5, 1, 5,
				0, 4);

		GMIDlet.drawIconPart(4, -slideExtent - 7, 5, 1, 5,
				0, 3);

		// Text is visible only between the arrows.
		g.setClip(-slideExtent, 0, slideExtent + slideExtent, height);

		if (sliding) {
			if (slideIn) {
				if (slideDelay > 0) {
					slideDelay--;
					if (slideDelay == 0) {
						sliding = false;
						activate(pendingItem);
					}
				} else {
					// Collapse from 42: 34, 26, 18, 10, 2, then snap to 0. After a 3-frame pause
					// the pending item is activated.
					slideExtent -= 8;

					if (slideExtent < 8) {
						slideDelay = 3;
						slideExtent = 0;
					}
				}
			} else {
				// Expanding takes six frames: 8 up to 48, then clamped to 42.
				slideExtent += 8;
				if (slideExtent > 42) {
					slideExtent = 42;
					sliding = false;
				}
			}
		}

		// Slide mode requires a selected item. selectedX holds its x, starting at ±100.
		TextRenderer.drawText(this.selectedItem.fontId, this.selectedItem
				.getText(),
				selectedX, -1, Graphics.HCENTER);
		if (leavingItem != null) {
			TextRenderer.drawText(this.leavingItem.fontId, this.leavingItem
					.getText(), leavingX, -1, Graphics.HCENTER);

			if (slideBackward) {
				leavingX += 10;
				selectedX += 10;
			} else {
				leavingX -= 10;
				selectedX -= 10;
			}

			// After ten frames of 10 pixels, the incoming text reaches 0 and the leaving item is
			// dropped.
			if (Math.abs(selectedX) < 10) {
				leavingItem = null;
				selectedX = 0;
			}
		}
	}

	/**
	 * Split a piece of text into lines no wider than the given width, breaking
	 * at ideographic spaces.
	 * 
	 * @param text
	 *            the text to split
	 * @param maxWidth
	 *            the largest allowed width of a line
	 * @param maxLines
	 *            unused
	 */
	public static String[] wrapText(String text, int maxWidth, int maxLines)
	{
		// Text that already fits is returned as a single line.
		if (TextRenderer.getStringWidth(text) > maxWidth) {
			Vector lines = new Vector();

			int charStart = 0;
			// Breaks only at U+3000 (ideographic space, 12288).
			int charEnd = text.indexOf(12288);
			// The previous break point.
			int limit = charEnd;
			if (-1 == charEnd)
				limit = charEnd = text.length();

			while (charStart < charEnd) {
				if (TextRenderer.getStringWidth(text.substring(charStart, charEnd)) >= maxWidth) {
					// Shrinks one character at a time from the previous break point until the line
					// fits.
					while (TextRenderer.getStringWidth(text.substring(charStart, limit)) >= maxWidth)
						limit--;

					// Remove extra beginning character...
					if (text.charAt(charStart) == '\u3000'
							&& (charStart + 1 < limit))
						lines.addElement(text.substring(charStart + 1, limit));
					else
						lines.addElement(text.substring(charStart, limit));

					charStart = limit;

				} else if (charEnd == text.length()) {
					if (text.charAt(charStart) == '\u3000'
							&& (charStart + 1 < limit)) // Beginning of string only?
						lines.addElement(text
								.substring(charStart + 1, charEnd));
					else
						lines.addElement(text.substring(charStart, charEnd));

					break;
				}

				limit = charEnd;
				charEnd = text.indexOf(12288, charEnd + 1);

				if (charEnd == -1)
					charEnd = text.length();
			}

			String[] array = new String[lines.size()];
			lines.copyInto(array);
			return array;
		} else
			return new String[] { text };
	}

	/**
	 * Whether another readable page is available above the current one.
	 */
	private boolean hasPrevious()
	{
		if (scrollIndex > 0)
			return true;

		return false;
	}

	/**
	 * Whether another readable page is available below the current one.
	 */
	private boolean hasNext()
	{
		// Also consider a blank form.
		if (items.size() == 0 || visibleCount == -1)
			return false;

		if (scrollIndex + visibleCount < items.size())
			return true;

		return false;
	}

	/**
	 * Keep refreshing the screen while there is animation involved.
	 */
	public final void run()
	{
		while (thread == Thread.currentThread()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}

			// Checked again after the sleep so a panel that stopped animating, or a newer thread,
			// does not repaint from here.
			if (thread != Thread.currentThread())
				return;

			display.repaint();
		}
	}
}
