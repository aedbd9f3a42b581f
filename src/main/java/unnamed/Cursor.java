package unnamed;

import javax.microedition.lcdui.Graphics;

/** The pointer beside the chosen row of a list: a small arrow pointing right that nudges back and forth. */
public class Cursor {
    public int x;
    public int y;
    private int frame = 0;

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void paint(Graphics g) {
        frame = (frame + 1) % 8;
        int dx = frame < 4 ? frame / 2 : (8 - frame) / 2;
        g.setColor(0xFBEC03);
        g.fillTriangle(x + dx, y, x + dx, y + 10, x + dx + 7, y + 5);
        g.setColor(0x000000);
        g.drawLine(x + dx, y, x + dx + 7, y + 5);
        g.drawLine(x + dx, y + 10, x + dx + 7, y + 5);
    }
}
