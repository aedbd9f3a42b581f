package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A notice shown alone on the screen: a server's title and text (3003, 3006, a declined 3008),
 * or one of the client's own notices by its key (ex2: the map could not be loaded). Fire or back
 * ends the session and goes back to the start screen.
 */
public final class Notice extends GameScreen {
    /** The client's notices: key, title, text. */
    private static final String[][] NOTICES = {
        {"ex2", "提示", "地图载入失败,请重新进入游戏。"},
    };
    private String title;
    private String text;
    private Dialog2 box;

    public Notice(String title, String text) {
        super(211);
        this.title = title;
        this.text = text;
    }

    public Notice(String key) {
        super(211);
        for (int i = 0; i < NOTICES.length; i++) {
            if (NOTICES[i][0].equals(key)) {
                title = NOTICES[i][1];
                text = NOTICES[i][2];
            }
        }
        if (text == null) {
            title = "提示";
            text = key;
        }
    }

    public void setupScreen() {
        int top = Font.getDefaultFont().getHeight() + 8;
        box = new Dialog2(new Rect(4, top, Commands.screenWidth - 8, Commands.screenHeight - top - 4), true, true);
        box.code = 10;
        box.setText(text);
        addMenu(box);
    }

    public void paint(Graphics g) {
        drawBackground(g);
        g.setFont(Font.getDefaultFont());
        g.setColor(Draw.TEXT);
        g.drawString(title == null ? "" : title, Commands.screenWidth / 2, 4, Graphics.TOP | Graphics.HCENTER);
        super.paint(g);
    }

    public void handleEvent(Event event) {
        if (event.type == 10 || event.type == 13) {
            getConnection().disconnect();
            hub.switchScreen(new StartScreen());
        }
    }
}
