/*
 * DrawItem is one drawable entry of a MenuPanel. Its body comes from literal content or from ids
 * into MainCanvas.strings, and kind decides how either is read. paint draws an optional label and
 * then the body through TextRenderer and GMIDlet. It finishes by moving the Graphics origin down
 * by the item's height, so items painted one after another stack vertically. getHeight and
 * getWidth size the item using the same kind and content rules, and paint uses both for its
 * advances and row layout. index picks the element shown from array content or from several string
 * ids.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DrawItem {
	public int topOffset;
	/**
	 * kinds 0, 1, 4, 5 and 8 are painted; kind 3 only matters to isSelectable, and every other
	 * kind paints nothing but a label.
	 */
	public final int kind;

	/**
	 * Entries index MainCanvas.strings; null when a single-id constructor gets a negative id.
	 */
	public int[] stringIds;

	/**
	 * Depending on kind this is a String, String[], Image, DrawItem, DrawItem[], icon byte[] or an
	 * Object[] of text and icon bytes.
	 */
	public Object content;

	public int fontId;

	public int labelId;
	public String label;
	public boolean focused;

	public int id;
	/**
	 * Chooses the element of String[] or DrawItem[] content, or of stringIds for kind 0; paint
	 * does not bounds-check it against content arrays.
	 */
	public int index;

	public boolean highlighted;
	/**
	 * When the container is in slideMode, paint skips its final origin advance.
	 */
	public MenuPanel container;
	public boolean selectable;

	public DrawItem(int kind, int[] stringIds, Object content) {
		// labelId -1 means no label. A topOffset of 3 is the default.
		this.topOffset = 3;
		this.stringIds = null;
		this.selectable = true;
		this.kind = kind;
		this.stringIds = stringIds;
		this.content = content;
		this.labelId = -1;
		initFont(kind);
	}

	/**
	 * A negative stringId leaves stringIds null, so only content can draw.
	 */
	public DrawItem(int kind, int stringId, Object content) {
		this.topOffset = 3;
		this.stringIds = null;
		this.selectable = true;
		this.kind = kind;
		if (stringId >= 0) {
			this.stringIds = new int[] { stringId };
		}
		this.content = content;
		this.labelId = -1;
		initFont(kind);
	}

	public DrawItem(int kind, int stringId) {
		this.topOffset = 3;
		this.stringIds = null;
		this.selectable = true;
		this.kind = kind;
		if (stringId >= 0) {
			this.stringIds = new int[] { stringId };
		}
		this.content = null;
		this.labelId = -1;
		initFont(kind);
	}

	/**
	 * Every kind ends up with fontId 0.
	 */
	private void initFont(int type) {
		switch (type) {
		case 0:
		case 1:
			this.fontId = 0;
			break;
		default:
			this.fontId = 0;
			break;
		}
	}

	public final void paint(Graphics g, int anchor) {
		int labelHeight = 0;
		// The label is drawn in font 0, then the origin drops by one line plus 2 so the body draws
		// below it.
		if(this.labelId != -1) {
		    labelHeight = TextRenderer.getLineHeight() + 2;
		    if(MainCanvas.strings != null && MainCanvas.strings[this.labelId] != null) {
		    	TextRenderer.drawText(0, MainCanvas.strings[this.labelId], 0, this.topOffset, anchor);
		    }

		    g.translate(0, labelHeight);
		}

		if(this.content != null) {
		    switch(this.kind) {
		        case 0: {
		            if(this.content instanceof String) {
		            	TextRenderer.drawText(this.fontId, ((String)this.content), 0, this.topOffset, anchor);
		            }
		            else if(this.content instanceof String[]) {
		            	TextRenderer.drawText(this.fontId, ((String[])this.content)[this.index], 0, this.topOffset, anchor);
		            }
		            else if(this.content instanceof DrawItem) {
		                ((DrawItem)this.content).paint(g, anchor);
		            }
		            else if(this.content instanceof Image) {
		                // Drawn at topOffset - 3, so with the default topOffset of 3 the image sits at
		                // the item's top.
		                GMIDlet.drawImage(((Image)this.content), 0, this.topOffset - 3, anchor);
		            }
		            else {
		                ((DrawItem[])this.content)[this.index].paint(g, anchor);
		            }

		            break;
		        }
		        case 1: {
		        	TextRenderer.drawText(this.fontId, ((String)this.content), 0, this.topOffset, anchor);
		           break;
		        }
		        case 4: {
		            // A 2-byte array is icon id plus one argument; longer arrays need at least 5
		            // bytes for drawIconPart.
		            if(this.content instanceof byte[]) {
		                if((((byte[])this.content)).length == 2) {
		                    GMIDlet.drawIcon(((byte[])this.content)[0], 0, this.topOffset, ((byte[])this.content)[1]);
		                }
		                else {
		                    GMIDlet.drawIconPart(((byte[])this.content)[0], 0, this.topOffset, ((byte[])this.content)[1], ((byte[])this.content)[2], ((byte[])this.content)[3], ((byte[])this.content)[4]);
		                }
		            }

		            break;
		        }
		        // Lays children left to right. A kind 1 child is dropped by the previous child's
		        // height, drawn bottom-anchored, then the origin moves right by its width with y
		        // restored. Any other child advances the origin itself, so this undoes its height
		        // and moves right by its width plus a 2-pixel gap.
		        case 5: {
		            DrawItem[] items = (DrawItem[])this.content;
		            int translateX = g.getTranslateX();
		            int previousHeight = 0;
		            for(int i = 0; i < items.length; ++i) {
		                DrawItem item = items[i];
		                if(item.kind == 1) {
		                    int translateY = g.getTranslateY();
		                    g.translate(0, previousHeight);
		                    item.paint(g, Graphics.BOTTOM | Graphics.LEFT);
		                    previousHeight = item.getHeight();
		                    g.translate(item.getWidth(), translateY - g.getTranslateY());
		                }
		                else {
		                    item.paint(g, anchor);
		                    previousHeight = item.getHeight();
		                    g.translate(item.getWidth() + 2, -previousHeight);
		                }
		            }

		            // Only x is restored to where the row began.
		            g.translate(translateX - g.getTranslateX(), 0);
		            break;
		        }
		        case 8: {
		            // Each String of kind 8 content gets its own line, one line height plus 2
		            // apart.
		            int y = this.topOffset;
		            int lineStep = TextRenderer.getLineHeight() + 2;
		            for(int i = 0; i < ((String[])this.content).length; ++i) {
		            	TextRenderer.drawText(this.fontId, ((String[])this.content)[i], 0, y, anchor);
		                y += lineStep;
		            }
		        }
		    }

		    // Nested items already moved the origin in their own paint, so returning here avoids a
		    // second advance and skips stringIds.
		    if(this.kind == 0) {
		        if((this.content instanceof DrawItem)) {
		            return;
		        }
		        else if((this.content instanceof DrawItem[])) {
		            return;
		        }
		    }
		}

		if(this.stringIds != null) {
		    switch(this.kind) {
		            case 0: {
		            // With several ids, index selects one. A single id or an out-of-range index
		            // falls back to stringIds[0].
		            if(this.stringIds.length > 1) {
		                if(this.index < this.stringIds.length) {
		                    if(MainCanvas.strings != null) {
		                    	TextRenderer.drawText(this.fontId, MainCanvas.strings[this.stringIds[this.index]], 0, this.topOffset, anchor);
		                    }

		                    break;
		                }
		            }

		            TextRenderer.drawText(this.fontId, MainCanvas.strings[this.stringIds[0]], 0, this.topOffset, anchor);
		            break;
		            }
		        case 1: {
		        	TextRenderer.drawText(this.fontId, MainCanvas.strings[this.stringIds[0]], 0, this.topOffset, anchor);
		            break;
		            }
		        case 8: {
		            // Lines start at topOffset and step by line height plus 2.
		            int offset = 0;
		            int lineStep = TextRenderer.getLineHeight() + 2;
		            for(int i = 0; i < this.stringIds.length; ++i) {
		            	TextRenderer.drawText(this.fontId, MainCanvas.strings[this.stringIds[i]], 0, offset + this.topOffset, anchor);
		                offset += lineStep;
		            }

		        }
		    }
		}

		// In slideMode the origin stays put, leaving any label shift in place.
		if(this.container != null) {
		    if(this.container.slideMode) {
		        return;
		    }
		}

		// Since getHeight() already counts the label, this and the earlier label shift together
		// move the origin down by topOffset + getHeight(). Example: line height 10, topOffset 3, a
		// labelled string: 12 at the label, then 3 + 22 - 12 = 13 here, 25 overall.
		g.translate(0, this.topOffset + this.getHeight() - labelHeight);
	}

	/**
	 * Builds "label:text". The prefix comes from labelId, else from label. The text comes from
	 * String[] content by index, String content, or else stringIds[index]. Example: label "Vol",
	 * content {"Low","High"}, index 1 gives "Vol:High".
	 */
	public final String getText() {
		String prefix = null;
		if(this.labelId != -1) {
		    prefix = MainCanvas.strings[this.labelId] + ":";
		}
		else if(this.label != null) {
		    prefix = "" + this.label + ":";
		}

		// Content that is neither String nor String[] needs non-null stringIds, or this throws.
		String text = !(this.content instanceof String[]) ? !(this.content instanceof String) ? 
				MainCanvas.strings[this.stringIds[this.index]] : ((String)this.content) : ((String[])this.content)[this.index];
		if(prefix == null) {
		    return text;
		}

		return prefix + text;
	}

	/**
	 * Only kinds 0, 3 and 8 can be selected, and only while selectable is true.
	 */
	public final boolean isSelectable() {
		if(this.selectable && (this.kind == 3 || this.kind == 0 || this.kind == 8)) {
		    return true;
		}

		return false;
	}

	/**
	 * Starts with one line plus 2 for a label, then adds the body height; paint relies on this for
	 * its advance.
	 */
	public final int getHeight() {
		int height = 0;
		if(this.labelId != -1) {
		    height = 0 + TextRenderer.getLineHeight() + 2;
		}

		if(this.content != null) {
		    switch(this.kind) {
		        // Kinds 0 and 1 return here whenever content is set, so stringIds never add to
		        // their height in that case.
		        case 0: {
		            if((this.content instanceof DrawItem)) {
		                height += ((DrawItem)this.content).getHeight();
		            }
		            else if((this.content instanceof DrawItem[])) {
		                height += ((DrawItem[])this.content)[this.index].getHeight();
		            }
		            else {
		                height += TextRenderer.getLineHeight();
		            }

		            return height;
		        }
		        case 1: {
		            if((this.content instanceof DrawItem)) {
		                height += ((DrawItem)this.content).getHeight();
		            }
		            else if((this.content instanceof DrawItem[])) {
		                height += ((DrawItem[])this.content)[this.index].getHeight();
		            }
		            else {
		                height += TextRenderer.getLineHeight();
		            }

		            return height;
		        }
		        case 4: {
		            // As in getWidth, an Object[] holds text, then the image bytes.
		            Object image = this.content instanceof Object[] ? ((Object[])this.content)[1] : this.content;
		            if((image instanceof byte[])) {
		                if((((byte[])image)).length == 2) {
		                    height += GMIDlet.iconHeight(((byte[])image)[0]);
		                }
		                else {
		                    // Icon height is divided by the third byte: height 40 with byte 4
		                    // gives 10.
		                    height += GMIDlet.iconHeight(((byte[])image)[0]) / ((byte[])image)[2];
		                }

		                return height;
		            }

		            // any other content falls through to the item loop below
		        }
		        // Kind 8 is lines times (line height + 2), e.g. 3 lines at line height 10 give 36.
		        // Kind 5 is its tallest child.
		        case 5: 
		        case 8: {
		            if(this.kind == 8) {
		                return height + ((String[])this.content).length * (TextRenderer.getLineHeight() + 2);
		            }

		            int maxHeight = 0;
		            DrawItem[] items = (DrawItem[])this.content;
		            for(int i = 0; i < items.length; ++i) {
		                int itemHeight = items[i].getHeight();
		                if(itemHeight > maxHeight) {
		                    maxHeight = itemHeight;
		                }
		            }

		            height += maxHeight;
		            return height;
		        }
		    }
		}

		// Reached only with null content or a kind not matched above, such as kind 3.
		if(this.stringIds != null) {
		    switch(this.kind) {
		            // Kind 0 counts one line however many ids it holds.
		            case 0: {
		                return height + TextRenderer.getLineHeight();
		            }
		            case 1: {
		                height += TextRenderer.getLineHeight();
		                break;
		            }
		            case 8: {
		                height += this.stringIds.length * (TextRenderer.getLineHeight() + 2);
		            }
		    }
		}

		return height;
	}

	/**
	 * Used by kind 5 row layout and by nested items; it picks text the same way paint does.
	 */
	private int getWidth() {
		int width = 0;
		switch(this.kind) {
		        case 0: 
		        case 1: {
		            if(this.content != null) {
		                if((this.content instanceof String)) {
		                    width = TextRenderer.getStringWidth((String)this.content);
		                }
		                else if((this.content instanceof String[])) {
		                    width = TextRenderer.getStringWidth(((String[])this.content)[this.index]);
		                }
		                else if((this.content instanceof DrawItem)) {
		                    width = ((DrawItem)this.content).getWidth();
		                }
		                else if((this.content instanceof DrawItem[])) {
		                    width = ((DrawItem[])this.content)[this.index].getWidth();
		                }
		            }
		            else if(this.stringIds != null) {
		                if(this.stringIds.length > 1 && (this.index < this.stringIds.length)) {
		                    width = TextRenderer.getStringWidth(MainCanvas.strings[this.stringIds[this.index]]);
		                }
		                else {
		                    width = TextRenderer.getStringWidth(MainCanvas.strings[this.stringIds[0]]);
		                }
		            }

		            break;
		        }
		        case 4: {
		            if(this.content != null) {
		                byte[] image;
		                if((this.content instanceof byte[])) {
		                    image = ((byte[])this.content);
		                }
		                else {
		                    // The Object[] form is {String, byte[]}: text width plus icon width.
		                    width = TextRenderer.getStringWidth(((String)((Object[])this.content)[0]));
		                    image = ((byte[])((Object[])this.content)[1]);
		                }

		                if(image.length == 2) {
		                    width += GMIDlet.iconWidth(image[0]);
		                }
		                else {
		                    // Width divides by the second byte, while getHeight divides by the
		                    // third: width 60 with byte 3 gives 20.
		                    width += GMIDlet.iconWidth(image[0]) / image[1];
		                }
		            }

		            break;
		        }
		        case 5: {
		            DrawItem[] items = (DrawItem[])this.content;
		            // The sum leaves out the 2-pixel gaps paint puts after non-kind-1 children.
		            for(int i = 0; i < items.length; ++i) {
		                width += items[i].getWidth();
		            }

		            break;
		        }
		        case 8: {
		            if(this.content != null) {
		                String[] lines = (String[])this.content;
		                int i = 0;
		                while(i < lines.length) {
		                    // The widest line sets the width.
		                    width = Math.max(width, TextRenderer.getStringWidth(lines[i]));
		                    ++i;
		                }
		            }

		            break;
		        }
		        default: {
		            break;
		        }
		}

		// A label wider than the body widens the item.
		if(this.labelId != -1) {
		    width = Math.max(width, TextRenderer.getStringWidth(MainCanvas.strings[this.labelId]));
		}

		return width;
	}
}
