package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Something drawn on the battle field (a fighter, a floating number, the waiting sign): a box
 * that draws and animates itself once per frame in render.
 */
public abstract class Sprite {
    public int x;
    public int y;
    public int width;
    public int height;

    public Sprite(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** Draws one frame, moving the animation on by one step. */
    public abstract void render(Graphics g);
}
