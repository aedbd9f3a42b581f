package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The ranking (排行榜, 201). It asks the server with 500 (the player's tile in 86/87, as most
 * requests carry it) and shows the reply 501, which the dispatcher routes to 201: the names in
 * field 26 and their scores in field 90, best first. Back closes.
 */
public final class RankListScreen extends GameScreen {
    private LoadingScreen waiting;
    private Dialog2 box;

    public RankListScreen(int type) {
        super(type);
    }

    public void setupScreen() {
        int top = Font.getDefaultFont().getHeight() + 6;
        box = new Dialog2(new Rect(4, top, Commands.screenWidth - 8, Commands.screenHeight - top - 4), true, true);
        box.code = 10;
        addMenu(box);
        int[] tile = player().getTile();
        getConnection().send(PacketFactory.requestRankList(tile == null ? 255 : tile[0], tile == null ? 255 : tile[1]));
        waiting = new LoadingScreen("读取排行中,请稍候", "取消", this);
        hub.push(waiting);
    }

    public void paint(Graphics g) {
        drawBackground(g, "排行榜");
        super.paint(g);
    }

    public void handleMessage(ResourceTable packet) {
        if (packet.readInt(1) != 501) {
            return;
        }
        waiting.close();
        String[] names = packet.readStringArray(26);
        int[] scores = packet.readIntArray(90);
        StringBuffer text = new StringBuffer();
        for (int i = 0; names != null && i < names.length; i++) {
            text.append(i + 1).append(". ").append(names[i]);
            if (scores != null && i < scores.length) {
                text.append("  ").append(scores[i]);
            }
            text.append("\n");
        }
        box.setText(text.length() == 0 ? "暂无排行" : text.toString());
    }

    public void handleEvent(Event event) {
        if (event.type == 10 || event.type == 13 || event.type == -100) {
            close();
        }
    }
}
