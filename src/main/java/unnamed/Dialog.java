package unnamed;

import javax.microedition.lcdui.Font;

/**
 * A question from the server (3008): a title, the message and the options to answer it with.
 * Choosing the n-th option reports n (1 for the first) to the listener's onDialogResult, back
 * reports 0; the listener closes the dialog. Without options, type 0 offers only OK and any other
 * type OK and cancel.
 */
public final class Dialog extends GameScreen {
    private String title;
    private String[] options;
    private String message;
    private StartScreen listener;
    private Dialog2 textBox;
    private CardMenu menu;

    public Dialog(String title, String[] options, String message, int type, StartScreen listener) {
        super(210);
        this.title = title;
        this.message = message;
        this.listener = listener;
        if (options == null || options.length == 0) {
            options = type == 0 ? new String[] {"确定"} : new String[] {"确定", "取消"};
        }
        this.options = options;
    }

    /** Puts the dialog over the current screen. */
    public void show() {
        hub.push(this);
    }

    public void setupScreen() {
        int rowHeight = Font.getDefaultFont().getHeight() + 4;
        int menuHeight = Math.min(options.length, 4) * rowHeight + 6;
        Rect box = centeredRect(Commands.screenWidth - 16, Commands.screenHeight - 24);
        textBox = new Dialog2(new Rect(box.x, box.y, box.width, box.height - menuHeight), true, false);
        textBox.setText((title == null ? "" : title + "\n") + (message == null ? "" : message));
        addMenu(textBox);
        menu = new CardMenu(new Rect(box.x, box.y + box.height - menuHeight, box.width, menuHeight), null, 20);
        for (int i = 0; i < options.length; i++) {
            menu.addItem(i + 1, options[i]);
        }
        addMenu(menu);
    }

    public void handleEvent(Event event) {
        if (event.type == 21) {
            listener.onDialogResult(menu.selectedId(), this);
        } else if (event.type == 23) {
            listener.onDialogResult(0, this);
        }
    }
}
