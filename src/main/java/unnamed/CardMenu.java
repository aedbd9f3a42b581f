package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A list menu. Built with code N, it sends event N + 1 when an item is chosen (fire or the left
 * soft key) and N + 3 on back; the chosen item's id is selectedId().
 */
public class CardMenu extends ActiveScreen {
    public Vector ids = new Vector();
    public Vector labels = new Vector();
    /** Boolean.FALSE for an item that is listed but cannot be chosen. */
    private Vector enabledItems = new Vector();
    private int[] style;
    /** Items per row. */
    private int columns = 1;
    public int cursor = 0;
    private int scroll = 0;
    /** Whether moving past either end goes round to the other. */
    public boolean wrap = true;
    /** Removes every item. */
    public void clear() {
        ids.removeAllElements();
        labels.removeAllElements();
        enabledItems.removeAllElements();
        itemColors.clear();
        cursor = 0;
        scroll = 0;
    }

    /** Where the item with this id is drawn, or null when it is not in view. */
    public Rect getItemRect(int id) {
        int index = ids.indexOf(new Integer(id));
        int rowHeight = Font.getDefaultFont().getHeight() + 4;
        int visible = Math.max(1, (height - 6) / rowHeight) * columns;
        if (index < scroll || index >= scroll + visible) {
            return null;
        }
        int cellWidth = (width - 6) / columns;
        return new Rect(x + 3 + (index % columns) * cellWidth, y + 3 + ((index - scroll) / columns) * rowHeight, cellWidth, rowHeight);
    }
    /** Item colours by item id, drawn instead of the style's text colour. */
    private java.util.Hashtable itemColors = new java.util.Hashtable();

    public void setItemColor(int id, int color) {
        itemColors.put(new Integer(id), new Integer(color));
    }

    /** The label of the item under the cursor, or null for an empty menu. */
    public String getSelectedText() {
        if (cursor < 0 || cursor >= labels.size()) {
            return null;
        }
        return (String) labels.elementAt(cursor);
    }

    public CardMenu(Rect rect, int[] style, int code) {
        super(rect);
        this.style = style;
        this.code = code;
    }

    public CardMenu(Rect rect, int[] style, int columns, int code) {
        this(rect, style, code);
        this.columns = columns < 1 ? 1 : columns;
    }

    public void addItem(int id, String label) {
        addItem(id, label, true);
    }

    /** A disabled item is drawn grey and choosing it does nothing. */
    public void addItem(int id, String label, boolean enabled) {
        ids.addElement(new Integer(id));
        labels.addElement(label);
        enabledItems.addElement(enabled ? Boolean.TRUE : Boolean.FALSE);
    }

    /** The id of the item under the cursor, or -1 for an empty menu. */
    public int selectedId() {
        if (cursor < 0 || cursor >= ids.size()) {
            return -1;
        }
        return ((Integer) ids.elementAt(cursor)).intValue();
    }

    /** Moves the cursor to the item with this id. */
    public void selectItem(int id) {
        int index = ids.indexOf(new Integer(id));
        if (index >= 0) {
            cursor = index;
        }
    }

    public boolean handleKeys(boolean[] keys) {
        int count = ids.size();
        if (keys[0] || keys[2] && columns > 1) {
            move(keys[0] ? -columns : -1, count);
            return true;
        } else if (keys[1] || keys[3] && columns > 1) {
            move(keys[1] ? columns : 1, count);
            return true;
        } else if (keys[4] || keys[5]) {
            if (count > 0 && ((Boolean) enabledItems.elementAt(cursor)).booleanValue()) {
                fire(code + 1);
            }
            return true;
        } else if (keys[6]) {
            fire(code + 3);
            return true;
        }
        return false;
    }

    private void move(int step, int count) {
        if (count == 0) {
            return;
        }
        int next = cursor + step;
        if (next < 0) {
            next = wrap ? count - 1 : 0;
        } else if (next >= count) {
            next = wrap ? 0 : count - 1;
        }
        cursor = next;
    }

    public void paint(Graphics g) {
        Font font = Font.getDefaultFont();
        int rowHeight = font.getHeight() + 4;
        Draw.drawPanel(g, x, y, width, height, style);
        int visible = Math.max(1, (height - 6) / rowHeight) * columns;
        if (cursor < scroll) {
            scroll = cursor - cursor % columns;
        } else if (cursor >= scroll + visible) {
            scroll = cursor - cursor % columns - visible + columns;
        }
        int cellWidth = (width - 6) / columns;
        g.setFont(font);
        for (int i = scroll; i < labels.size() && i < scroll + visible; i++) {
            int cx = x + 3 + (i % columns) * cellWidth;
            int cy = y + 3 + ((i - scroll) / columns) * rowHeight;
            if (i == cursor) {
                g.setColor(Draw.HIGHLIGHT);
                g.fillRect(cx, cy, cellWidth, rowHeight);
            }
            boolean enabled = ((Boolean) enabledItems.elementAt(i)).booleanValue();
            Integer itemColor = (Integer) itemColors.get(ids.elementAt(i));
            g.setColor(!enabled ? 0x808080 : itemColor != null ? itemColor.intValue() : style != null && style.length > 2 ? style[2] : Draw.TEXT);
            g.drawString((String) labels.elementAt(i), cx + 4, cy + 2, Graphics.TOP | Graphics.LEFT);
        }
    }
}
