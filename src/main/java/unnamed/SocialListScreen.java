package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The talk heard in the game (100): the lines the manager has collected from the server's chat
 * and battle reports (getMessages), newest last, scrolled with up and down. Back closes.
 */
public final class SocialListScreen extends GameScreen {
    private Dialog2 box;

    public SocialListScreen(int type) {
        super(type);
    }

    public void setupScreen() {
        int top = Font.getDefaultFont().getHeight() + 6;
        box = new Dialog2(new Rect(4, top, Commands.screenWidth - 8, Commands.screenHeight - top - 4), true, true);
        box.code = 10;
        Vector lines = hub.getMessages();
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.size(); i++) {
            if (i > 0) {
                text.append("\n");
            }
            text.append(lines.elementAt(i).toString());
        }
        box.setText(lines.isEmpty() ? "还没有消息" : text.toString());
        addMenu(box);
    }

    public void paint(Graphics g) {
        drawBackground(g);
        g.setFont(Font.getDefaultFont());
        g.setColor(Draw.TEXT);
        g.drawString("消息", Commands.screenWidth / 2, 2, Graphics.TOP | Graphics.HCENTER);
        super.paint(g);
    }

    public void handleEvent(Event event) {
        if (event.type == 10 || event.type == 13) {
            close();
        }
    }
}
