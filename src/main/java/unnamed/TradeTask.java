package unnamed;

import java.util.Vector;

/**
 * The add screen of a trade (TradeScreen's 添加 button): the player picks one held card or an
 * amount of money to offer. A card offered leaves the pack (one at a time); when its stack runs
 * out, a copy is kept in TradeScreen.tradeItems so the trade can give it back. The choice goes to
 * the trade through addOffer; leaving without a choice calls the trade's resetState.
 */
public final class TradeTask extends GameScreen {
    private TradeScreen trade;
    private CardMenu menu = null;
    private Dialog2 promptBox = null;
    private CountSlider moneySlider = null;

    public TradeTask(TradeScreen trade) {
        super(702);
        this.trade = trade;
    }

    /** The top menu: a card, money, or back to the trade. */
    public final void setupScreen() {
        menu = new CardMenu(centeredRect(BattleLayout.mainMenuArea), BattleLayout.mainMenuStyle, 10);
        menu.addItem(1, "卡片");
        menu.addItem(2, "金钱");
        menu.addItem(3, "返回");
        addMenu(menu);
    }

    private void clearWidgets() {
        removeComponent(menu);
        removeComponent(promptBox);
        removeComponent(moneySlider);
    }

    private void showCards() {
        clearWidgets();
        Vector cards = player().cards;
        menu = new CardMenu(centeredRect(BattleLayout.storeListArea), BattleLayout.mainMenuStyle, 20);
        for (int i = 0; i < cards.size(); i++) {
            Card card = (Card) cards.elementAt(i);
            if (card.count > 0) {
                menu.addItem(card.cardId, card.name + "×" + card.count);
            }
        }
        if (menu.ids.isEmpty()) {
            promptBox = new Dialog2(centeredRect(BattleLayout.noCardsArea), true, true, BattleLayout.noCardsStyle);
            promptBox.code = 30;
            promptBox.setText("您身边没有可以交易的卡片。");
            addMenu(promptBox);
        } else {
            addMenu(menu);
        }
    }

    private void showMoney() {
        clearWidgets();
        Rect area = centeredRect(BattleLayout.countPromptArea);
        moneySlider = new CountSlider(new Rect(area.x + area.width - BattleLayout.countSliderBounds[0], area.y + area.height - BattleLayout.countSliderBounds[1],
                BattleLayout.countSliderBounds[2], BattleLayout.countSliderBounds[3]), 40);
        moneySlider.minCount = 0;
        // The sum goes out in one signed byte (field 179 of 4002 and 4004), so at most 127.
        moneySlider.maxCount = Math.min(player().getGold(), 127);
        moneySlider.count = 0;
        promptBox = new Dialog2(area, true, false, BattleLayout.countPromptStyle);
        promptBox.setText("您出多少两？(0为不出)");
        addMenu(promptBox);
        addMenu(moneySlider);
    }

    /** Offers one card of the stack with this id. */
    private void offerCard(int cardId) {
        PlayerData player = player();
        Card card = player.getItem(cardId);
        if (card == null || card.count <= 0) {
            return;
        }
        player.changeItemCount(cardId, -1);
        if (card.count == 1) {
            TradeScreen.tradeItems.addElement(card);
        }
        player.refreshLoad();
        hub.closeScreen(this, true);
        trade.addOffer(card.name, card.cardId);
    }

    private void cancel() {
        hub.closeScreen(this, true);
        trade.resetState();
    }

    public final void handleEvent(Event event) {
        switch (event.type) {
            case 11:
                if (menu.selectedId() == 1) {
                    showCards();
                } else if (menu.selectedId() == 2) {
                    showMoney();
                } else {
                    cancel();
                }
                break;
            case 13:
                cancel();
                break;
            case 21:
                offerCard(menu.selectedId());
                break;
            case 40:
                hub.closeScreen(this, true);
                trade.addOffer(moneySlider.count + "两", -100);
                break;
            case 23:
            case 30:
            case 33:
            case 43:
                clearWidgets();
                setupScreen();
                break;
            default:
                break;
        }
    }
}
