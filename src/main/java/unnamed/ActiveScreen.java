package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base of the widgets a screen shows (menus, text boxes, sliders). The focused one gets the keys
 * and reports to its owner screen through events.
 */
public abstract class ActiveScreen {
    public int x;
    public int y;
    public int width;
    public int height;
    public boolean enabled = true;
    /** Whether the widget takes the keys when it is added. */
    public boolean focusable = true;
    public GameScreen owner;
    /** The event this widget sends. */
    public int code;

    public ActiveScreen(Rect rect) {
        if (rect != null) {
            x = rect.x;
            y = rect.y;
            width = rect.width;
            height = rect.height;
        } else {
            width = Commands.screenWidth;
            height = Commands.screenHeight;
        }
    }

    public abstract void paint(Graphics g);

    /** Returns true when the keys were used. */
    public abstract boolean handleKeys(boolean[] keys);

    /** Sends an event of the given type, carrying this widget, to the owner. */
    public void fire(int type) {
        if (owner != null) {
            owner.handleEvent(new Event(type, 0, this));
        }
    }
}
