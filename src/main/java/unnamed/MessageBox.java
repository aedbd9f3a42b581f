package unnamed;

import javax.microedition.lcdui.Font;

/**
 * A message box over the current screen. With a rect it shows a text (a notice, the help or the
 * about text) and closes on fire or back. Opened by a map script it shows an NPC's words (echo)
 * or a choice (choice code,label,text: choosing the label sets the script result to code, back
 * leaves it 0); either way the script line waiting on it is completed when it closes.
 */
public final class MessageBox extends GameScreen {
    private Rect rect;
    private String text;
    private String title = null;
    /** The about box also shows the MIDlet's version. */
    private boolean about = false;
    private GameMapScreen map = null;
    private String choiceLabel = null;
    private int choiceCode = 0;
    private Dialog2 textBox;
    private CardMenu choiceMenu;

    public MessageBox(Rect rect, String text) {
        super(402);
        this.rect = rect;
        this.text = text;
    }

    public MessageBox(Rect rect, String text, boolean about) {
        this(rect, text);
        this.about = about;
    }

    /** echo: the NPC's name over its words. */
    public MessageBox(GameMapScreen map, String title, String text) {
        super(402);
        this.map = map;
        this.title = title;
        this.text = text;
        this.rect = centeredRect(Commands.screenWidth - 16, Commands.screenHeight / 2);
    }

    /** choice: the text, and the label that answers it with code. */
    public MessageBox(GameMapScreen map, String text, String label, int code) {
        this(map, null, text);
        this.choiceLabel = label;
        this.choiceCode = code;
        Commands.scriptResult = 0;
    }

    public void setupScreen() {
        String shown = text == null ? "" : text;
        if (title != null && title.length() > 0) {
            shown = title + ":\n" + shown;
        }
        String version = about ? hub.midlet.getAppProperty("MIDlet-Version") : null;
        if (version != null) {
            shown = shown + "\n\n版本 " + version;
        }
        if (choiceLabel == null) {
            textBox = new Dialog2(rect, true, true);
            textBox.code = 10;
            textBox.setText(shown);
            addMenu(textBox);
        } else {
            int rowHeight = Font.getDefaultFont().getHeight() + 4;
            textBox = new Dialog2(new Rect(rect.x, rect.y, rect.width, rect.height - 2 * rowHeight - 6), true, false);
            textBox.setText(shown);
            addMenu(textBox);
            choiceMenu = new CardMenu(new Rect(rect.x, rect.y + rect.height - 2 * rowHeight - 6, rect.width, 2 * rowHeight + 6), null, 20);
            choiceMenu.addItem(choiceCode, choiceLabel);
            choiceMenu.addItem(-1, "返回");
            addMenu(choiceMenu);
        }
    }

    public void handleEvent(Event event) {
        switch (event.type) {
            case 10:
            case 13:
            case 23:
                close();
                break;
            case 21:
                if (choiceMenu.selectedId() != -1) {
                    Commands.scriptResult = choiceCode;
                }
                close();
                break;
        }
    }

    /** The script line that opened this box is done once it closes. */
    public void onHide() {
        if (map != null) {
            map.completePendingScript();
        }
    }
}
