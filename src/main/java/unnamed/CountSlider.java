package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A widget for choosing a count between minCount and maxCount: left and right change it by one,
 * going round at either end, down and up by ten, stopping at the ends; fire or the left soft key
 * send its code (back sends code + 3), and the owner reads the chosen count from count.
 */
public class CountSlider extends ActiveScreen {
    public int count = 1;
    public int minCount = 1;
    public int maxCount = 1;

    public CountSlider(Rect rect, int code) {
        super(rect);
        this.code = code;
    }

    /** Keeps count inside minCount..maxCount, which the owner may set after construction. */
    private void clamp() {
        if (maxCount < minCount) {
            maxCount = minCount;
        }
        if (count < minCount) {
            count = minCount;
        } else if (count > maxCount) {
            count = maxCount;
        }
    }

    public boolean handleKeys(boolean[] keys) {
        clamp();
        if (keys[2]) {
            count = count > minCount ? count - 1 : maxCount;
            return true;
        } else if (keys[3]) {
            count = count < maxCount ? count + 1 : minCount;
            return true;
        } else if (keys[1]) {
            count = count - 10 > minCount ? count - 10 : minCount;
            return true;
        } else if (keys[0]) {
            count = count + 10 < maxCount ? count + 10 : maxCount;
            return true;
        } else if (keys[4] || keys[5]) {
            fire(code);
            return true;
        } else if (keys[6]) {
            fire(code + 3);
            return true;
        }
        return false;
    }

    public void paint(Graphics g) {
        clamp();
        Font font = Font.getDefaultFont();
        Draw.drawPanel(g, x, y, width, height, null);
        int midY = y + height / 2;
        g.setColor(count > minCount ? Draw.HIGHLIGHT : Draw.BORDER);
        g.fillTriangle(x + 4, midY, x + 10, midY - 5, x + 10, midY + 5);
        g.setColor(count < maxCount ? Draw.HIGHLIGHT : Draw.BORDER);
        g.fillTriangle(x + width - 5, midY, x + width - 11, midY - 5, x + width - 11, midY + 5);
        g.setFont(font);
        g.setColor(Draw.TEXT);
        g.drawString(String.valueOf(count), x + width / 2, midY - font.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
    }
}
