package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * An NPC's shop (207), opened by a script's trade command with the NPC's id. Buying asks for the
 * NPC's goods with 650 (field 76 the NPC id); the reply 651 lists them (ids in field 25, names in
 * 26, prices in 37), and choosing one sends 851 for one of it, answered by 853. Selling offers the
 * cards of the pack and sends 850 for one (the server sets the price), answered by 852. The
 * dispatcher changes the pack on 852 and 853 before they reach this screen. Back steps back, and
 * from the first menu closes.
 */
public final class NpcTradeScreen extends GameScreen {
    private int npcId;
    private CardMenu modeMenu;
    private CardMenu goodsMenu;
    private CardMenu packMenu;
    private Dialog2 textBox;
    private LoadingScreen waiting;
    private String title = "交易";

    public NpcTradeScreen(int npcId) {
        super(207);
        this.npcId = npcId;
    }

    private Rect listRect() {
        int top = Font.getDefaultFont().getHeight() + 6;
        return new Rect(4, top, Commands.screenWidth - 8, Commands.screenHeight - top - 4);
    }

    public void setupScreen() {
        int rowHeight = Font.getDefaultFont().getHeight() + 4;
        modeMenu = new CardMenu(centeredRect(80, 2 * rowHeight + 6), null, 20);
        modeMenu.addItem(1, "购买");
        modeMenu.addItem(2, "出售");
        addMenu(modeMenu);
    }

    private void wait(String text) {
        waiting = new LoadingScreen(text, "取消", this);
        hub.push(waiting);
    }

    private void showText(String text) {
        textBox = new Dialog2(centeredRect(Commands.screenWidth - 32, 60), true, true);
        textBox.code = 60;
        textBox.setText(text);
        addMenu(textBox);
    }

    private void showPack() {
        removeComponent(packMenu);
        packMenu = new CardMenu(listRect(), null, 50);
        packMenu.wrap = false;
        for (int i = 0; i < player().cards.size(); i++) {
            Card card = (Card) player().cards.elementAt(i);
            packMenu.addItem(card.cardId, card.name + " x" + card.count);
        }
        title = "出售";
        if (packMenu.ids.isEmpty()) {
            packMenu = null;
            showText("您没有可以出售的卡片");
        } else {
            addMenu(packMenu);
        }
    }

    public void paint(Graphics g) {
        if (goodsMenu != null || packMenu != null) {
            drawBackground(g, title + "   银子: " + player().getGold());
        }
        super.paint(g);
    }

    public void handleEvent(Event event) {
        switch (event.type) {
            case 21:
                if (modeMenu.selectedId() == 1) {
                    getConnection().send(PacketFactory.requestShopGoods(npcId));
                    wait("读取货物中,请稍候");
                } else {
                    showPack();
                }
                break;
            case 41:
                getConnection().send(PacketFactory.sendBuy(goodsMenu.selectedId(), 1));
                wait("购买中,请稍候");
                break;
            case 51:
                getConnection().send(PacketFactory.sendSell(packMenu.selectedId(), 1, 0));
                wait("出售中,请稍候");
                break;
            case 43:
                removeComponent(goodsMenu);
                goodsMenu = null;
                break;
            case 53:
                removeComponent(packMenu);
                packMenu = null;
                break;
            case 60:
            case 63:
                removeComponent((ActiveScreen) event.data);
                break;
            case 23:
            case -100:
                close();
                break;
        }
    }

    public void handleMessage(ResourceTable packet) {
        int command = packet.readInt(1);
        if (command != 651 && command != 852 && command != 853) {
            return;
        }
        if (waiting != null) {
            waiting.close();
            waiting = null;
        }
        if (command == 651) {
            int[] ids = packet.readIntArray(25);
            String[] names = packet.readStringArray(26);
            int[] prices = packet.readIntArray(37);
            removeComponent(goodsMenu);
            goodsMenu = new CardMenu(listRect(), null, 40);
            goodsMenu.wrap = false;
            for (int i = 0; ids != null && names != null && i < ids.length && i < names.length; i++) {
                goodsMenu.addItem(ids[i], names[i] + (prices != null && i < prices.length ? "  " + prices[i] + "两" : ""));
            }
            title = "购买";
            if (goodsMenu.ids.isEmpty()) {
                goodsMenu = null;
                showText("没有可以购买的货物");
            } else {
                addMenu(goodsMenu);
            }
        } else if (command == 853) {
            showText(packet.readInt(75) > 0 ? "购买成功" : "购买失败");
        } else {
            showPack();
            showText(packet.readInt(75) > 0 ? "出售成功" : "出售失败");
        }
    }

    /** The script line that opened this screen is done once it closes. */
    public void onHide() {
        GameScreen map = hub.getObject(3);
        if (map instanceof GameMapScreen) {
            ((GameMapScreen) map).completePendingScript();
        }
    }
}
