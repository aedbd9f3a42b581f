package unnamed;

import javax.microedition.lcdui.Font;

/**
 * The system menu (206), opened with back on the map and in battle: continue the game, or quit
 * it. Quitting closes the screens from the top, so each one lets go of what it holds, then ends
 * the MIDlet.
 */
public final class Command2 extends GameScreen {
    private CardMenu menu;

    public Command2(int type) {
        super(type);
    }

    public void setupScreen() {
        int rowHeight = Font.getDefaultFont().getHeight() + 4;
        menu = new CardMenu(centeredRect(90, 2 * rowHeight + 6), null, 20);
        menu.addItem(0, "继续游戏");
        menu.addItem(1, "退出游戏");
        addMenu(menu);
    }

    public void handleEvent(Event event) {
        if (event.type == 21 && menu.selectedId() == 1) {
            GameScreen2 manager = hub;
            while (manager.getScreenCount() > 0) {
                manager.closeScreen(manager.getScreenCount() - 1, false);
            }
            getConnection().close();
            manager.quit(true);
        } else if (event.type == 21 || event.type == 23) {
            close();
        }
    }
}
