package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Examining (打量) another player standing in front of the player on the map (the map's
 * examinedMember): the player's name and what can be done with them, view their details (309) or
 * write to them (310). Back closes.
 */
public final class MapEventScreen extends GameScreen {
    private GameMapScreen map;
    private String name;
    private CardMenu menu;

    public MapEventScreen(GameMapScreen map, int type) {
        super(type);
        this.map = map;
    }

    public void setupScreen() {
        name = map.examinedMember == null ? null : map.examinedMember.name;
        if (name == null) {
            close();
            return;
        }
        int rowHeight = Font.getDefaultFont().getHeight() + 4;
        Rect box = centeredRect(Commands.screenWidth - 40, 3 * rowHeight + 12);
        Dialog2 title = new Dialog2(new Rect(box.x, box.y, box.width, rowHeight + 6), true, false);
        title.setText(name);
        addMenu(title);
        menu = new CardMenu(new Rect(box.x, box.y + rowHeight + 6, box.width, 2 * rowHeight + 6), null, 20);
        menu.addItem(1, "查看");
        menu.addItem(2, "写信");
        addMenu(menu);
    }

    public void handleEvent(Event event) {
        if (event.type == 21) {
            int choice = menu.selectedId();
            close();
            hub.push(new PlayerMenuScreen(choice == 1 ? 309 : 310, name));
        } else if (event.type == 23) {
            close();
        }
    }
}
