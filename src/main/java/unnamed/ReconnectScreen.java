package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Shown by the enter-game reply (3007) when the server's record of the character (at least
 * minLevel, minExp) is ahead of the one kept on this phone. Confirming takes the server's record
 * and enters the map; back stays at the start screen.
 */
public final class ReconnectScreen extends GameScreen {
    private StartScreen start;
    private ResourceTable packet;
    private int minLevel;
    private int minExp;
    private int mapId;
    private int mapCode;
    private CardMenu menu;

    public ReconnectScreen(StartScreen start, ResourceTable packet, int minLevel, int minExp, int mapId, int mapCode) {
        super(214);
        this.start = start;
        this.packet = packet;
        this.minLevel = minLevel;
        this.minExp = minExp;
        this.mapId = mapId;
        this.mapCode = mapCode;
    }

    public void setupScreen() {
        int rowHeight = Font.getDefaultFont().getHeight() + 4;
        int menuHeight = 2 * rowHeight + 6;
        Rect box = centeredRect(Commands.screenWidth - 16, Commands.screenHeight - 24);
        Dialog2 text = new Dialog2(new Rect(box.x, box.y, box.width, box.height - menuHeight), true, false);
        text.setText("服务器记录您的角色为" + minLevel + "级,本机记录为" + player().getLevel() + "级。\n确定后将使用服务器的记录进入游戏。");
        addMenu(text);
        menu = new CardMenu(new Rect(box.x, box.y + box.height - menuHeight, box.width, menuHeight), null, 20);
        menu.addItem(1, "确定");
        menu.addItem(0, "返回");
        addMenu(menu);
    }

    public void handleEvent(Event event) {
        if (event.type == 21 && menu.selectedId() == 1) {
            start.applyPlayerData(packet);
            if (player().getLevel() < minLevel) {
                player().setLevel(minLevel);
            }
            if (player().getExp() < minExp) {
                player().setExp(minExp);
            }
            hub.switchScreen(new GameMapScreen(mapId, mapCode));
        } else if (event.type == 21 || event.type == 23) {
            close();
        }
    }
}
