package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The wait dialog, pushed over a screen while a request is out. When it is closable, back (or its
 * cancel label's soft key) sends event -100 to its owner.
 */
public class LoadingScreen extends GameScreen {
    public String text;
    public String cancelLabel;
    public GameScreen owner;
    public boolean closable = true;
    /** A failed connection (event -100 from Network) ends the wait as cancel does: the owner gets it. */
    public void handleEvent(Event event) {
        if (event.type == -100 && owner != null) {
            GameScreen waiting = owner;
            hub.closeScreen(this, true);
            waiting.handleEvent(event);
        }
    }

    public LoadingScreen(String text, String cancelLabel, GameScreen owner) {
        super(-100);
        this.text = text;
        this.cancelLabel = cancelLabel;
        this.owner = owner;
    }

    public boolean handleKeys(boolean[] keys) {
        if (closable && (keys[6] || cancelLabel != null && keys[5])) {
            hub.resetKeys();
            hub.closeScreen(this, true);
            if (owner != null) {
                owner.handleEvent(new Event(-100, 0, this));
            }
            return true;
        }
        return false;
    }

    public void paint(Graphics g) {
        Font font = Font.getDefaultFont();
        Rect box = centeredRect(Commands.screenWidth - 16, 3 * font.getHeight() + 16);
        Draw.drawPanel(g, box.x, box.y, box.width, box.height, null);
        g.setFont(font);
        g.setColor(Draw.TEXT);
        java.util.Vector lines = Draw.wrap(text == null ? "" : text, font, box.width - 12);
        for (int i = 0; i < lines.size() && i < 2; i++) {
            g.drawString((String) lines.elementAt(i), box.x + 6, box.y + 6 + i * font.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        // A dot runs along the bottom of the box while the request is out.
        int dots = (int) (tickCount / 4 % 4);
        StringBuffer progress = new StringBuffer();
        for (int i = 0; i < dots; i++) {
            progress.append('.');
        }
        g.drawString(progress.toString(), box.x + 6, box.y + 6 + 2 * font.getHeight(), Graphics.TOP | Graphics.LEFT);
        if (closable && cancelLabel != null) {
            g.drawString(cancelLabel, Commands.screenWidth - 2, Commands.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /** Drops what the dialog holds once it is no longer needed. */
    public void close() {
        if (hub != null) {
            hub.closeScreen(this, false);
        }
        owner = null;
    }
}
