/*
 * Shows text wrapped to the box width, a window of lines at a time, optionally on a framed panel.
 * setText stores the text and clears the wrapped lines, which paint or getPageCount rebuild on
 * next use, so wrapping runs once per text. Scroll is the first line shown: keys or nextPage move
 * it, and paint pulls it back so the last page stays full. Owners react to the code it fires.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text box. An interactive one takes the keys: up and down scroll, fire or the left soft key
 * send its code, back sends code + 3. A framed one draws its panel.
 */
public class Dialog2 extends ActiveScreen {
    private String text = "";
    /**
     * Null means the text changed and must be wrapped again; wrapping to width minus 12 leaves a
     * 6-pixel margin on each side.
     */
    private Vector lines = new Vector();
    private int[] style;
    private boolean framed;
    private int scroll = 0;
    /** 0 centres the lines, 1 aligns them left. */
    private int align = 1;
    /** Whether back closes the owner screen instead of sending code + 3. */
    public boolean closeOnBack = false;
    /** The page shown, for owners that page through the text with nextPage. */
    public int page = 0;

    /**
     * Rows that fit inside 4 pixels of padding top and bottom; a 60-pixel box with a 14-pixel font
     * gives (60 - 8) / 16 = 3.
     */
    private int rowsPerPage() {
        return Math.max(1, (height - 8) / (Font.getDefaultFont().getHeight() + 2));
    }

    public int getPageCount() {
        if (lines == null) {
            lines = Draw.wrap(text, Font.getDefaultFont(), width - 12);
        }
        // Rounds up, so 7 lines at 3 rows a page give 3 pages; empty text still counts as one
        // page.
        return Math.max(1, (lines.size() + rowsPerPage() - 1) / rowsPerPage());
    }

    public void nextPage() {
        if (page < getPageCount() - 1) {
            page++;
            scroll = page * rowsPerPage();
        }
    }

    public Dialog2(Rect rect, boolean framed, boolean interactive) {
        this(rect, framed, interactive, null);
    }

    public Dialog2(Rect rect, boolean framed, boolean interactive, int[] style) {
        super(rect);
        this.framed = framed;
        this.focusable = interactive;
        this.style = style;
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        lines = null;
        scroll = 0;
    }

    public String getText() {
        return text;
    }

    public void setAlign(int align) {
        this.align = align;
    }

    public boolean handleKeys(boolean[] keys) {
        if (keys[0]) {
            if (scroll > 0) {
                scroll--;
            }
            return true;
        } else if (keys[1]) {
            // Down has no upper limit here, because paint clamps scroll against the line count.
            scroll++;
            return true;
        } else if (keys[4] || keys[5]) {
            fire(code);
            return true;
        } else if (keys[6]) {
            if (closeOnBack && owner != null) {
                owner.close();
            } else {
                fire(code + 3);
            }
            return true;
        }
        return false;
    }

    public void paint(Graphics g) {
        Font font = Font.getDefaultFont();
        if (lines == null) {
            lines = Draw.wrap(text, font, width - 12);
        }
        if (framed) {
            Draw.drawPanel(g, x, y, width, height, style);
        }
        int rowHeight = font.getHeight() + 2;
        int visible = Math.max(1, (height - 8) / rowHeight);
        // With 10 lines and 3 visible, scroll stops at 7 so the last rows stay filled; with fewer
        // lines than rows it becomes 0.
        if (scroll > lines.size() - visible) {
            scroll = Math.max(0, lines.size() - visible);
        }
        g.setFont(font);
        g.setColor(style != null && style.length > 2 ? style[2] : Draw.TEXT);
        for (int i = scroll; i < lines.size() && i < scroll + visible; i++) {
            String line = (String) lines.elementAt(i);
            // Centred lines are placed by their own width; left-aligned lines start 6 pixels in.
            int left = align == 0 ? x + (width - font.stringWidth(line)) / 2 : x + 6;
            g.drawString(line, left, y + 4 + (i - scroll) * rowHeight, Graphics.TOP | Graphics.LEFT);
        }
    }
}
