/*
 * Draws a list or a scrolling text page of MenuItems inside a clipped width x height area and
 * turns key presses into selection moves, scrolling, option cycling and multi-tap typing.
 * handleKey is the single entry for input: it updates selected, scroll or the typed text and hands
 * back the item a key activated or changed. select, itemHeight and contentHeight share one height
 * rule, hidden items taking no space, so paint, the scroll limits and the keep-in-view step agree.
 * Labels and margins are read when items are added, so set them first.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A screen of items drawn inside width x height. Kind 0 is a list with one selected item, kind 1
 * a text page that scrolls by scrollStep pixels. A menu given a text with setText(0, ..) also
 * takes a short name typed with the phone's keys.
 */
public class Menu {
    // The longest text that can be typed.
    public static final int textLength = 8;
    // Keys 0 to 9 give these characters; a quick repeat of the same key cycles through them.
    private static final String[] keyLetters = { " 0", ".1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9" };
    /**
     * Static, so one pair of insets serves every menu: marginX is the left inset and is taken off
     * both sides when wrapping, and marginY pads the top and bottom of the content.
     */
    public static int marginX, marginY;
    public int scrollStep;
    public int align;
    private int width, height, kind;
    private Vector items = new Vector();
    private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * -1 means nothing is selected: both selection queries answer false and LEFT, RIGHT and FIRE
     * are ignored.
     */
    private int selected = -1;
    private int scroll;
    private String optionLabel;
    /**
     * Null until setText(0, ..); while set, digits type, LEFT and RIGHT edit, and a text box is
     * drawn and counted in the content height.
     */
    private StringBuffer text;
    private int lastKey;
    private long lastKeyTime;

    public Menu(int width, int height, int kind) {
        this.width = width;
        this.height = height;
        this.kind = kind;
        this.scrollStep = this.font.getHeight();
    }

    public MenuItem addItem(int type, String text) {
        MenuItem item = new MenuItem();
        item.type = type;
        // A paragraph is wrapped here, once, with the width and marginX of this moment; every
        // other type keeps the text as one line.
        item.lines = type == 2 ? this.wrap(text) : new String[] { text };
        this.items.addElement(item);
        return item;
    }

    public MenuItem addItem(int type, String[] values) {
        MenuItem item = new MenuItem();
        item.type = type;
        item.values = values;
        item.label = this.optionLabel;
        item.lines = new String[1];
        item.setSelectedIndex(0);
        this.items.addElement(item);
        return item;
    }

    /**
     * Slot 0 is the text typed into the menu, slot 1 the label of the options added after it.
     */
    public void setText(int slot, String text) {
        if (slot == 0) {
            this.text = new StringBuffer(text);
        } else {
            this.optionLabel = text;
        }
    }

    public String getText() {
        return this.text.toString();
    }

    public void show() {
        this.reset();
    }

    public void reset() {
        this.scroll = 0;
        this.selected = -1;
        // With selected at -1 the scan in select starts at index 0, so the first visible type-0
        // item is chosen, or none if there is no such item.
        this.select(1);
    }

    public boolean canScrollUp() {
        return this.scroll > 0;
    }

    public boolean canScrollDown() {
        return this.scroll + this.height < this.contentHeight();
    }

    public boolean isOptionSelected() {
        return this.selected >= 0 && this.selectedItem().values != null;
    }

    public boolean isActionSelected() {
        return this.selected >= 0 && this.selectedItem().values == null;
    }

    /**
     * Returns the item activated (an action) or changed (an option), else null.
     */
    public MenuItem handleKey(int keyCode, int gameAction) {
        // Digits are checked before any game action, so a digit key that also arrives with a game
        // action such as UP only types.
        if (this.text != null && keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            this.type(keyCode);
            return null;
        }
        if (this.text != null && (gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT)) {
            // Left deletes the last character, right ends the cycling so the key types anew.
            if (gameAction == Canvas.LEFT && this.text.length() > 0) {
                this.text.setLength(this.text.length() - 1);
            }
            this.lastKey = 0;
            return null;
        }
        switch (gameAction) {
            case Canvas.UP:
            case Canvas.DOWN: {
                int step = gameAction == Canvas.UP ? -1 : 1;
                if (this.kind == 0) {
                    this.select(step);
                } else {
                    // Clamped to 0..contentHeight - height: with content 300, height 100 and
                    // scroll 195, a step of 10 stops at 200, and content shorter than the area
                    // keeps scroll at 0.
                    this.scroll = Math.max(0, Math.min(this.scroll + step * this.scrollStep, this.contentHeight() - this.height));
                }
                return null;
            }
            case Canvas.LEFT:
            case Canvas.RIGHT:
            case Canvas.FIRE: {
                if (this.selected < 0) {
                    return null;
                }
                MenuItem item = this.selectedItem();
                if (item.values != null) {
                    int count = item.values.length;
                    // LEFT adds count - 1, one step back without going negative: with three
                    // values, index 0 becomes (0 + 2) % 3 = 2. FIRE steps forward like RIGHT.
                    item.setSelectedIndex((item.getSelectedIndex() + (gameAction == Canvas.LEFT ? count - 1 : 1)) % count);
                    return item;
                }
                return gameAction == Canvas.FIRE ? item : null;
            }
        }
        return null;
    }

    public void paint(Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setClip(0, 0, this.width, this.height);
        g.setFont(this.font);
        int lineHeight = this.font.getHeight();
        int x = this.align == 1 ? this.width >> 1 : marginX;
        int anchor = Graphics.TOP | (this.align == 1 ? Graphics.HCENTER : Graphics.LEFT);
        int y = marginY - this.scroll;
        for (int i = 0; i < this.items.size(); ++i) {
            MenuItem item = (MenuItem) this.items.elementAt(i);
            if (!item.visible) {
                continue;
            }
            g.setColor(16777215);
            if (i == this.selected) {
                g.setColor(4210816);
                g.fillRect(0, y, this.width, item.lines.length * lineHeight);
                g.setColor(16776960);
            }
            for (int line = 0; line < item.lines.length; ++line, y += lineHeight) {
                g.drawString(item.lines[line], x, y, anchor);
            }
        }
        if (this.text != null) {
            // The typed text sits in a box, its cursor after the last character.
            g.setColor(16777215);
            // The box starts one pixel below the last item and drawRect spans lineHeight + 1 rows,
            // which the + 2 in contentHeight covers.
            g.drawRect(marginX, y + 1, this.width - (marginX << 1) - 1, lineHeight);
            g.drawString(this.text + "_", marginX + 2, y + 1, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private MenuItem selectedItem() {
        return (MenuItem) this.items.elementAt(this.selected);
    }

    /**
     * Moves the selection by step over the visible selectable items, then scrolls it into view.
     */
    private void select(int step) {
        // Scans from the neighbour in the step's direction and stops at the first visible type-0
        // item; if none lies that way, selected stays as it was, so DOWN on the last such item
        // keeps it.
        for (int i = this.selected + step; i >= 0 && i < this.items.size(); i += step) {
            MenuItem item = (MenuItem) this.items.elementAt(i);
            if (item.visible && item.type == 0) {
                this.selected = i;
                break;
            }
        }
        if (this.selected < 0) {
            return;
        }
        int top = marginY;
        for (int i = 0; i < this.selected; ++i) {
            top += this.itemHeight((MenuItem) this.items.elementAt(i));
        }
        int bottom = top + this.itemHeight(this.selectedItem());
        // Scrolls just enough to show the item with marginY of room: with marginY 4, one-line
        // items 12 high and the tenth item selected, top is 112 and bottom 124; in a 100-high area
        // at scroll 0, 128 > 100 gives scroll 28.
        if (top - marginY < this.scroll) {
            this.scroll = top - marginY;
        } else if (bottom + marginY > this.scroll + this.height) {
            this.scroll = bottom + marginY - this.height;
        }
    }

    private int itemHeight(MenuItem item) {
        return item.visible ? item.lines.length * this.font.getHeight() : 0;
    }

    private int contentHeight() {
        int total = marginY << 1;
        for (int i = 0; i < this.items.size(); ++i) {
            total += this.itemHeight((MenuItem) this.items.elementAt(i));
        }
        return this.text != null ? total + this.font.getHeight() + 2 : total;
    }

    private void type(int keyCode) {
        String letters = keyLetters[keyCode - Canvas.KEY_NUM0];
        long now = System.currentTimeMillis();
        int length = this.text.length();
        // The same key within 1000 ms replaces the last character with the key's next letter,
        // wrapping: pressing 2 gives A, B, C, 2, then A again. A repeat works at full length
        // because it replaces.
        if (keyCode == this.lastKey && now - this.lastKeyTime < 1000L) {
            int next = (letters.indexOf(this.text.charAt(length - 1)) + 1) % letters.length();
            this.text.setCharAt(length - 1, letters.charAt(next));
        } else if (length < textLength) {
            this.text.append(letters.charAt(0));
        } else {
            // At textLength a new key is refused, and returning here leaves lastKey unchanged so
            // the refused press does not begin a cycle.
            return;
        }
        this.lastKey = keyCode;
        this.lastKeyTime = now;
    }

    /**
     * Breaks a paragraph at spaces into lines that fit the width inside the margins.
     */
    private String[] wrap(String paragraph) {
        Vector lines = new Vector();
        String line = "";
        int start = 0;
        while (start < paragraph.length()) {
            int end = paragraph.indexOf(' ', start);
            if (end < 0) {
                end = paragraph.length();
            }
            String word = paragraph.substring(start, end);
            String longer = line.length() == 0 ? word : line + " " + word;
            // The length check keeps a first word on its line even when it alone is too wide, so
            // an over-wide word sits alone on a line instead of leaving an empty one.
            if (line.length() > 0 && this.font.stringWidth(longer) > this.width - (marginX << 1)) {
                lines.addElement(line);
                line = word;
            } else {
                line = longer;
            }
            start = end + 1;
        }
        // The last line is always added, so an empty paragraph still gives one empty line.
        lines.addElement(line);
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
