package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Compounding (合成, 307), opened by a script's compound command: the player picks two cards from
 * the pack, 900 sends their ids (fields 97 and 98), and the reply 903, routed here, is shown (its
 * text in field 137; the dispatcher has already taken the two cards and added what was made).
 * Back steps back, and from the first choice closes.
 */
public final class CompoundScreen extends GameScreen {
    private CardMenu list;
    private Dialog2 textBox;
    private LoadingScreen waiting;
    private Card first = null;

    public CompoundScreen(int type) {
        super(type);
    }

    public void setupScreen() {
        int top = Font.getDefaultFont().getHeight() + 6;
        list = new CardMenu(new Rect(4, top, Commands.screenWidth - 8, Commands.screenHeight - top - 4), null, 20);
        list.wrap = false;
        for (int i = 0; i < player().cards.size(); i++) {
            Card card = (Card) player().cards.elementAt(i);
            list.addItem(i, card.name + " x" + card.count);
        }
        if (list.ids.isEmpty()) {
            showText("您没有可以合成的卡片");
        } else {
            addMenu(list);
        }
    }

    private void showText(String text) {
        textBox = new Dialog2(centeredRect(Commands.screenWidth - 32, Commands.screenHeight / 2), true, true);
        textBox.code = 30;
        textBox.setText(text);
        addMenu(textBox);
    }

    public void paint(Graphics g) {
        drawBackground(g, first == null ? "合成: 选第一张卡片" : "合成: " + first.name + " + ?");
        super.paint(g);
    }

    public void handleEvent(Event event) {
        switch (event.type) {
            case 21: {
                Card card = (Card) player().cards.elementAt(list.selectedId());
                if (first == null) {
                    first = card;
                } else {
                    getConnection().send(PacketFactory.composeCards(first.cardId, card.cardId));
                    waiting = new LoadingScreen("合成中,请稍候", "取消", this);
                    hub.push(waiting);
                }
                break;
            }
            case 23:
                if (first != null) {
                    first = null;
                } else {
                    close();
                }
                break;
            case -100:
            case 30:
            case 33:
                close();
                break;
        }
    }

    public void handleMessage(ResourceTable packet) {
        if (packet.readInt(1) != 903) {
            return;
        }
        if (waiting != null) {
            waiting.close();
        }
        removeComponent(list);
        String text = packet.readString(137);
        showText(text == null || text.length() == 0 ? "合成完成" : text);
    }

    /** The script line that opened this screen is done once it closes. */
    public void onHide() {
        GameScreen map = hub.getObject(3);
        if (map instanceof GameMapScreen) {
            ((GameMapScreen) map).completePendingScript();
        }
    }
}
