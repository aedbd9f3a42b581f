/*
 * Builds one multi-line text from the player's figures and the map's info and shows it in a
 * centred dialog. The map name line is added only when the map info has a name, and the position
 * line only when the player has a tile. handleEvent closes the screen on 10 or 13.
 */
package unnamed;

/**
 * The player's status (状态), from the data the client holds: level, HP, MP, experience, the
 * three attributes, silver and crime, and where on the map the player stands. Back closes.
 */
public final class StatusScreen extends GameScreen {
    private GameMapScreen map;
    private Dialog2 box;

    public StatusScreen(GameMapScreen map) {
        super(302);
        this.map = map;
    }

    public void setupScreen() {
        PlayerData p = player();
        StringBuffer text = new StringBuffer();
        text.append(p.name).append("   ").append(p.getLevel()).append("级\n");
        text.append("气血: ").append(p.getHp()).append("/").append(p.getMaxHp()).append("\n");
        text.append("念力: ").append(p.getMp()).append("/").append(p.getMaxMp()).append("\n");
        text.append("经验: ").append(p.getExp()).append("/").append(p.getLevelUpExp()).append("\n");
        text.append("力量: ").append(p.getStrength()).append("\n");
        text.append("防御: ").append(p.getDefense()).append("\n");
        text.append("智力: ").append(p.getIntelligence()).append("\n");
        text.append("银子: ").append(p.getGold()).append("两\n");
        text.append("罪恶: ").append(p.getCrime()).append("\n");
        // The map name comes from the map info rather than from the player data.
        ArchiveStore info = GameMapScreen.getMapInfo(map);
        if (info != null && info.name != null) {
            text.append("所在: ").append(info.name).append("\n");
        }
        int[] tile = p.getTile();
        if (tile != null) {
            // Prints tile[0] and then tile[1] as the position pair.
            text.append("位置: (").append(tile[0]).append(",").append(tile[1]).append(")");
        }
        // The dialog is centred, 16 px narrower and 24 px shorter than the screen, so the whole
        // status fits in one box.
        box = new Dialog2(centeredRect(Commands.screenWidth - 16, Commands.screenHeight - 24), true, true);
        // Code 10 is one of the two event types handleEvent closes on.
        box.code = 10;
        box.setText(text.toString());
        addMenu(box);
    }

    public void handleEvent(Event event) {
        if (event.type == 10 || event.type == 13) {
            close();
        }
    }
}
