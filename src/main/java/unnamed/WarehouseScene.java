/*
 * Runs a card warehouse screen where the player deposits cards they hold and withdraws cards kept
 * in storage. setupScreen shows a greeting and a three-item menu, and handleEvent then moves
 * through the steps by event type, tracking the current step in stage. Deposits work from the
 * player's own Vector of Card objects, indexed by selectedCardPos. Withdrawals work from four
 * parallel arrays read from the server, indexed by selectedIndex. Each request pushes a loading
 * screen and sets one pendingStates flag, and handleMessage treats the next packet as the reply to
 * that request. handleKeys reads stage to rebuild the previous screen when stepping back.
 */
package unnamed;

import java.util.Vector;

public final class WarehouseScene extends GameScreen {

    /**
     * Holds, in turn, the main menu, the held-card list and the stored-card list. Each rebuild
     * first removes the old instance and then assigns a new one.
     */
    private CardMenu cardMenu;
    /**
     * Pushed onto hub before each server request, and closed by handleMessage when the reply
     * arrives.
     */
    private LoadingScreen waitDialog;
    /**
     * Holds whichever text box is showing: the greeting, a notice, card details or a result. Where
     * a code is set on it, the value matches a later case in handleEvent.
     */
    private Dialog2 messageBox = null;
    private Rect menuArea = null;
    private Rect dialogArea = null;
    /**
     * Rectangle of the count prompt. sliderArea is placed relative to its bottom-right corner.
     */
    private Rect promptArea;
    private Rect sliderArea;
    private Dialog2 countBox;
    /**
     * Points at player().cards itself, so it always reflects the player's current holdings.
     */
    private Vector cards = null;
    private CountSlider countSlider;

    // 数据缓存
    private int[] cardIds = null;
    /**
     * cardIds, cardNames, cardCounts and cardDescriptions are parallel, so entry i of each
     * describes stored card i. handleMessage fills all four together from one reply.
     */
    private String[] cardNames = null;
    private int[] cardCounts = null;
    private String[] cardDescriptions = null;

    // 完成状态
    private boolean finished = false;

    // 数据请求状态标记
    private boolean[] pendingStates = new boolean[3];
    /**
     * Index into the stored-card arrays for the chosen withdrawal, or -1 when none is chosen.
     */
    private int selectedIndex;

    /**
     * Only clears fields. Every component is built later, by setupScreen or by the event handlers.
     */
    public WarehouseScene() {
        super(208);
        this.cardMenu = null;
        this.waitDialog = null;
        this.messageBox = null;
        this.menuArea = null;
        this.dialogArea = null;
        this.promptArea = null;
        this.sliderArea = null;
        this.countBox = null;
        this.cards = null;
        this.countSlider = null;
        this.cardIds = null;
        this.cardNames = null;
        this.cardCounts = null;
        this.cardDescriptions = null;
        this.finished = false;
    }

    public final void setupScreen() {
        // Stage 0 is the main menu. From there, handleKeys closes the whole screen on back.
        selectedIndex = -1;
        withdrawCount = -1;
        selectedCardPos = -1;
        stage = 0;

        /* 从玩家获取卡牌数据 */
        cards = new Vector();
        // This refers to the player's own list object, so reading it again in setupScreen and resetState
        // picks up changes after a deposit.
        cards = player().cards;

        /* 重置状态 */
        for (int i = 0; i < pendingStates.length; i++) {
            pendingStates[i] = false;
        }
        // While finished is false, keys[4] and keys[6] do not close the screen directly.
        finished = false;

        /* 显示基础界面 */
        dialogArea = centeredRect(BattleLayout.greetingArea);
        menuArea = centeredRect(BattleLayout.mainMenuArea);

        // Greeting box that stays above the main menu until an option is picked.
        messageBox = new Dialog2(dialogArea, true, false, BattleLayout.greetingStyle);
        cardMenu = new CardMenu(menuArea, BattleLayout.mainMenuStyle, 1, 10);

        messageBox.setAlign(1);
        messageBox.setText("保管员：您好，我是仓库保管员。");

        // Item ids 1, 2 and 3 are what case 11 in handleEvent compares against selectedId.
        cardMenu.addItem(1, "存");
        cardMenu.addItem(2, "取");
        cardMenu.addItem(3, "返回");

        // setupScreen only adds components and never removes any, so callers remove the old menu
        // and box first.
        addMenu(messageBox);
        addMenu(cardMenu);
    }

    /**
     * Count taken from the slider when a withdrawal is confirmed in case 30.
     */
    private int withdrawCount;
    /**
     * Position of the chosen card inside cards, set in case 41 and read by cases 120 and 50 and by
     * back handling.
     */
    private int selectedCardPos;
    /**
     * Current step number. handleKeys switches on it to decide which screen a back press rebuilds.
     */
    private int stage;

    /**
     * Works like setupScreen but leaves stage at 10 and builds no components, so the caller must build
     * the list.
     */
    public final void resetState() {
        cards = new Vector();
        cards = player().cards;
        for (int i = 0; i < pendingStates.length; i++) {
            pendingStates[i] = false;
        }
        stage = 10;
        selectedIndex = -1;
        withdrawCount = -1;
        selectedCardPos = -1;
        finished = false;
    }

    /**
     * Each case tears down the visible components and builds the next step. It resets keys first
     * so the key press that fired the event is not handled again.
     */
    public final void handleEvent(Event event) {
        switch (event.type) {
            case 11:
                hub.resetKeys();
                stage = 10;
                // Selected ids 1, 2 and 3 match the items added in setupScreen.
                if (cardMenu.selectedId() == 1) {
                    removeComponent(cardMenu);
                    removeComponent(messageBox);
                    /* 显示卡牌列表 */
                    if (cards.size() == 0) {
                        // With nothing to deposit, a notice is shown and finished is set, so
                        // keys[4] or keys[6] will close the screen.
                        dialogArea = centeredRect(BattleLayout.noCardsArea[0], BattleLayout.noCardsArea[1]);
                        messageBox = new Dialog2(dialogArea, true, true, BattleLayout.noCardsStyle);
                        messageBox.setAlign(1);

                        messageBox.setText("您身边没有卡片，请下次再来");
                        addMenu(messageBox);
                        finished = true;
                        return;
                    } else {
                        menuArea = centeredRect(BattleLayout.storeListArea[0], BattleLayout.storeListArea[1]);
                        // Items are keyed by card id and not by position, which is why case 41
                        // maps the id back to a position.
                        cardMenu = new CardMenu(menuArea, null, 40);

                        /* 只显示玩家自己的卡片 */
                        for (int i = 0; i < cards.size(); i++) {
                            // A held card named X with count 3 is listed as "  X×3".
                            cardMenu.addItem(
                                    ((Card) cards.elementAt(i)).cardId,
                                    "  " + ((Card) cards.elementAt(i)).name +
                                    "×" + ((Card) cards.elementAt(i)).count);
                        }

                        addMenu(cardMenu);
                    }
                } else if (cardMenu.selectedId() == 2) {
                    removeComponent(cardMenu);
                    removeComponent(messageBox);
                    /* 显示加载界面 */
                    waitDialog = new LoadingScreen("正在清点您的卡片，您稍等。", null, this);
                    // The loading screen covers the wait until handleMessage gets the stored list
                    // and closes it.
                    hub.push(waitDialog);

                    // Withdrawing needs the stored list from the server first. The reply is
                    // handled under pendingStates[0] in handleMessage.
                    getConnection().send(PacketFactory.requestStoredCards());
                    pendingStates[0] = true;
                } else if (cardMenu.selectedId() == 3) {
                    /* 返回 */
                    hub.closeScreen(this, true);
                    return;
                }
                break;
            case 21: {
                hub.resetKeys();
                stage = 20;
                // Turns the chosen item id into an index for the parallel stored-card arrays.
                selectedIndex = findCardIndex(cardMenu.selectedId());
                removeComponent(cardMenu);
                removeComponent(messageBox);
                dialogArea = centeredRect(BattleLayout.cardInfoArea);
                messageBox = new Dialog2(dialogArea, true, true, BattleLayout.cardInfoStyle);
                messageBox.setAlign(1);
                messageBox.setText(cardDescriptions[selectedIndex] + "\n\n");
                // Code 110 matches the case that opens the withdraw count slider for this card.
                messageBox.code = 110;
                addMenu(messageBox);
                break;
            }
            case 120: {
                hub.resetKeys();
                stage = 120;
                removeComponent(messageBox);
                // Relies on selectedCardPos having been set by case 41 for the card whose details
                // were just shown.
                Card selectedCard = (Card) cards.elementAt(selectedCardPos);
                promptArea = centeredRect(BattleLayout.countPromptArea);
                // The slider sits at the prompt's bottom right, inset by countSliderBounds[0] and
                // [1]. For example, a prompt at x 10 with width 200 and an inset of 60 puts the
                // slider at x 150, sized by countSliderBounds[2] and [3].
                sliderArea = new Rect(promptArea.x + promptArea.width - BattleLayout.countSliderBounds[0], promptArea.y + promptArea.height - BattleLayout.countSliderBounds[1],
                        BattleLayout.countSliderBounds[2], BattleLayout.countSliderBounds[3]);
                countSlider = new CountSlider(sliderArea, 50);
                countSlider.minCount = 1;
                // The deposit range is 1 up to the stack size: a stack of 5 allows 1 to 5.
                countSlider.maxCount = selectedCard.count;
                countBox = new Dialog2(promptArea, true, false, BattleLayout.countPromptStyle);
                countBox.setText("您存多少张？");
                addMenu(countBox);
                addMenu(countSlider);
                break;
            }
            case 110: {
                hub.resetKeys();
                stage = 110;
                removeComponent(messageBox);
                promptArea = centeredRect(BattleLayout.countPromptArea);

                /* 创建计数滑块 */
                sliderArea = new Rect(promptArea.x + promptArea.width - BattleLayout.countSliderBounds[0], promptArea.y + promptArea.height - BattleLayout.countSliderBounds[1],
                        BattleLayout.countSliderBounds[2], BattleLayout.countSliderBounds[3]);
                countSlider = new CountSlider(sliderArea, 30);
                countSlider.minCount = 1;
                // The withdraw range is 1 up to the stored count of the chosen card.
                countSlider.maxCount = cardCounts[selectedIndex];

                countBox = new Dialog2(promptArea, true, false, BattleLayout.countPromptStyle);
                countBox.setText("您取多少张？");
                addMenu(countBox);
                addMenu(countSlider);
                break;
            }
            case 30: {
                hub.resetKeys();
                stage = 30;
                removeComponent(cardMenu);
                removeComponent(countBox);
                removeComponent(countSlider);
                removeComponent(messageBox);
                // The slider's value is read before the request is sent. The slider itself was
                // removed from view just above, but the object is still held.
                withdrawCount = countSlider.count;
                waitDialog = new LoadingScreen("小人去取卡片给您，请稍等。", "返 回", this);
                hub.push(waitDialog);
                player().refreshLoad();
                // Sends the stored card's id together with the chosen count. The reply is matched
                // by pendingStates[1].
                getConnection().send(PacketFactory.withdrawCards(cardIds[selectedIndex], withdrawCount));
                // The reply is handled under pendingStates[1] in handleMessage.
                pendingStates[1] = true;
                break;
            }
            case 50: {
                hub.resetKeys();
                stage = 50;
                removeComponent(messageBox);
                removeComponent(countSlider);
                removeComponent(countBox);
                waitDialog = new LoadingScreen("正在登记存放卡片，请稍等。", "返 回", this);
                hub.push(waitDialog);
                // Sends the held card's id and the slider count, which lies between 1 and the
                // stack size.
                getConnection().send(PacketFactory.depositCards(
                        ((Card) cards.elementAt(selectedCardPos)).cardId, countSlider.count));
                // The reply is handled under pendingStates[2]. A deposit sends the card id, which
                // names the player's one stack of that card.
                pendingStates[2] = true;
                break;
            }
            case 41: {
                hub.resetKeys();
                stage = 40;
                removeComponent(cardMenu);
                removeComponent(messageBox);
                // Menu items are keyed by card id, so the id is mapped back to its position in
                // the pack (cards holds it); it indexes cards here, in case 50 and in the back key handling.
                selectedCardPos = player().indexOfItem(cardMenu.selectedId());
                Card selectedCard = (Card) cards.elementAt(selectedCardPos);
                dialogArea = centeredRect(BattleLayout.cardInfoArea);
                String usage = "";
                // A kind outside 0 to 3 leaves this line empty.
                switch (selectedCard.kind) {
                    case 0:
                        usage = "适用:融合";
                        break;
                    case 1:
                        usage = "适用:非战斗";
                        break;
                    case 2:
                        usage = "适用:战斗";
                        break;
                    case 3:
                        usage = "适用:通用";
                        break;
                }

                messageBox = new Dialog2(dialogArea, true, true, BattleLayout.cardInfoStyle);
                messageBox.setAlign(1);
                // Builds the held-card detail text: name and level, element name looked up by
                // selectedCard.element, single-use or unlimited, then description, mana cost and
                // usage.
                messageBox.setText(selectedCard.name + " 等级" + selectedCard.requiredLevel + "\n" +
                        Resources.elementNames[selectedCard.element]
                        + "系 " + (selectedCard.consumable == 0 ? "无限使用\n" : "使用一次\n")
                        + selectedCard.description + "\n" + "消耗念力:" + selectedCard.manaCost + "\n" + usage);
                // Code 120 matches the case that opens the deposit count slider.
                messageBox.code = 120;
                addMenu(messageBox);
                break;
            }
            case 70: {
                hub.resetKeys();
                stage = 70;
                removeComponent(messageBox);
                removeComponent(cardMenu);
                // Reached from the withdraw result box (code 70). It returns to the main menu
                // after removing the old box and menu.
                setupScreen();
                break;
            }
            case 90: {
                hub.resetKeys();
                stage = 90;
                removeComponent(cardMenu);
                removeComponent(messageBox);
                removeComponent(countSlider);

                // Reached from the deposit result box (code 90). resetState re-reads the player's
                // cards so that a stack the deposit emptied drops out of the list.
                resetState();

                /* 显示卡牌列表 */
                if (cards.size() == 0) {
                    dialogArea = centeredRect(BattleLayout.emptyNoticeArea[0], BattleLayout.emptyNoticeArea[1]);
                    messageBox = new Dialog2(dialogArea, true, true, BattleLayout.emptyNoticeStyle);
                    messageBox.setAlign(1);
                    messageBox.setText("您身边没有卡片，请下次再来");
                    addMenu(messageBox);
                    finished = true;
                } else {
                    menuArea = centeredRect(BattleLayout.refreshedListArea[0], BattleLayout.refreshedListArea[1]);
                    cardMenu = new CardMenu(menuArea, null, 40);

                    /* 只显示玩家自己的卡片 */
                    for (int i = 0; i < cards.size(); i++) {
                        cardMenu.addItem(
                                ((Card) cards.elementAt(i)).cardId,
                                "  " + ((Card) cards.elementAt(i)).name +
                                "×" + ((Card) cards.elementAt(i)).count);
                    }
                    addMenu(cardMenu);
                }
            }
            default:
                break;
        }
    }

    /**
     * Replies are not checked for type. The first raised flag, in order 0, 1, 2, decides how the
     * packet is read, and with no flag raised the packet is ignored.
     */
    public final void handleMessage(ResourceTable packet) {
        if (pendingStates[0]) {
            if (waitDialog != null) {
                hub.closeScreen(waitDialog, true);
            }
            // Dropping the old arrays before the gc hint lets their memory be reclaimed before the
            // new arrays are read.
            cardIds = null;
            cardNames = null;
            cardCounts = null;
            cardDescriptions = null;
            System.gc();
            Thread.yield();

            /* 数据获取和解析逻辑 */
            cardIds = packet.readIntArray(25);
            cardNames = packet.readStringArray(26);
            cardCounts = packet.readIntArray(90);
            cardDescriptions = packet.readStringArray(77);

            /* 检查是否有卡片 */
            if (cardIds.length == 0) {
                dialogArea = centeredRect(BattleLayout.emptyNoticeArea[0], BattleLayout.emptyNoticeArea[1]);
                messageBox = new Dialog2(dialogArea, true, true, BattleLayout.emptyNoticeStyle);
                messageBox.setAlign(1);
                messageBox.setText("您的仓库里没有存货。");
                messageBox.code = 100;
                addMenu(messageBox);
                finished = true;
            } else {
                menuArea = centeredRect(BattleLayout.stockListArea[0], BattleLayout.stockListArea[1]);
                cardMenu = new CardMenu(menuArea, null, 20);
                String prefix = null;
                for (int i = 0; i < cardIds.length; i++) {
                    /* 编号补零到三位 */
                    prefix = "";
                    // Pads non-negative ids below 100 to three digits: 7 becomes "007", 42 becomes
                    // "042", and 123 stays "123".
                    if (cardIds[i] / 100 == 0) {
                        if (cardIds[i] / 10 == 0) {
                            prefix = "00";
                        } else {
                            prefix = "0";
                        }
                    }
                    cardMenu.addItem(
                            cardIds[i],
                            prefix + cardIds[i] + "  " + cardNames[i] + "×" + cardCounts[i]);
                }
                addMenu(cardMenu);
            }
            // The flag is cleared only after the list is built, so it also marks the request as
            // answered.
            pendingStates[0] = false;
        } else if (pendingStates[1]) {
            if (waitDialog != null) {
                hub.closeScreen(waitDialog, true);
            }
            hub.resetKeys();
            removeComponent(messageBox);
            removeComponent(countSlider);
            // The count actually handed over. Zero or less is shown as a full bag.
            int count = packet.readInt(75);

            dialogArea = centeredRect(BattleLayout.resultArea[0], BattleLayout.resultArea[1]);
            messageBox = new Dialog2(dialogArea, true, true, BattleLayout.resultStyle);
            messageBox.setAlign(1);

            // Code 70 matches the handleEvent case that returns to the main menu.
            messageBox.code = 70;
            if (count > 0) {
                // The message names the card using selectedIndex, which still points at the
                // withdrawn entry.
                messageBox.setText("客官，这是您要的" + count + "张" + cardNames[selectedIndex] + "卡片，您收好！");
            } else {
                messageBox.setText("客官，您的行囊太满了，恐怕放不下更多的卡片了。");
            }
            addMenu(messageBox);
            pendingStates[1] = false;
        } else if (pendingStates[2]) {
            if (waitDialog != null) {
                hub.closeScreen(waitDialog, true);
            }
            hub.resetKeys();
            dialogArea = centeredRect(BattleLayout.resultArea[0], BattleLayout.resultArea[1]);
            messageBox = new Dialog2(dialogArea, true, true, BattleLayout.resultStyle);
            messageBox.setAlign(1);

            // Code 90 matches the handleEvent case that rebuilds the held-card list from fresh
            // data.
            messageBox.code = 90;
            messageBox.setText("客官，卡片已存放入库，您走好！");
            addMenu(messageBox);
            pendingStates[2] = false;
        }
    }

    /**
     * Linear search over cardIds. It returns the first match, or -1 when the id is absent.
     */
    private int findCardIndex(int cardId) {
        for (int i = 0; i < cardIds.length; i++) {
            if (cardIds[i] == cardId) {
                return i;
            }
        }
        return -1;
    }

    /** The script line that opened this screen is done once it closes. */
    public final void onHide() {
        ((GameMapScreen) hub.getObject(3)).completePendingScript();
    }

    /**
     * Drops the stored-card arrays. The next stored-list reply in handleMessage fills them again.
     */
    public final void clearCardData() {
        cardIds = null;
        cardNames = null;
        cardCounts = null;
        cardDescriptions = null;
    }

    /**
     * Returns true when a key was consumed. keys[6] steps back one screen according to stage.
     */
    public final boolean handleKeys(boolean[] keys) {
        // Once an empty notice has been shown, either key closes the screen whatever the stage.
        if (finished && (keys[4] || keys[6])) {
            hub.resetKeys();
            hub.closeScreen(this, true);
            return true;
        }
        if (keys[6]) {
            hub.resetKeys();
            switch (stage) {
                case 0:
                    hub.closeScreen(this, true);
                    return true;
                // From the list stage, or after a withdraw request is sent, back rebuilds the main
                // menu through setupScreen.
                case 10:
                case 30:
                    stage = 0;
                    removeComponent(cardMenu);
                    removeComponent(messageBox);
                    setupScreen();
                    return true;
                // From stored-card details, back rebuilds the stored list with the same
                // zero-padded labels that handleMessage uses.
                case 20: {
                    stage = 10;
                    removeComponent(messageBox);
                    removeComponent(countSlider);
                    removeComponent(countBox);
                    int lastIndex = this.selectedIndex;
                    menuArea = centeredRect(BattleLayout.storeListArea[0], BattleLayout.storeListArea[1]);
                    cardMenu = new CardMenu(menuArea, null, 20);
                    for (int i = 0; i < cardIds.length; i++) {
                        String prefix = "";
                        if (cardIds[i] / 100 == 0) {
                            if (cardIds[i] / 10 == 0) {
                                prefix = "00";
                            } else {
                                prefix = "0";
                            }
                        }
                        cardMenu.addItem(
                                cardIds[i],
                                prefix + cardIds[i] + "  " + cardNames[i] + "×" + cardCounts[i]);
                    }
                    // Reselects the card the player was viewing, found through selectedIndex.
                    cardMenu.selectItem(cardIds[lastIndex]);
                    addMenu(cardMenu);
                    return true;
                }
                // After a deposit, back on the result box does what fire does (case 90): the held
                // card list is read again, since the deposit may have emptied a stack.
                case 50:
                    handleEvent(new Event(90, 0, messageBox));
                    return true;
                // Goes from held card details back to the held card list.
                case 40: {
                    stage = 10;
                    removeComponent(cardMenu);
                    removeComponent(messageBox);
                    removeComponent(countBox);
                    removeComponent(countSlider);
                    int lastPos = this.selectedCardPos;
                    menuArea = centeredRect(BattleLayout.refreshedListArea[0], BattleLayout.refreshedListArea[1]);
                    cardMenu = new CardMenu(menuArea, null, 40);
                    for (int i = 0; i < cards.size(); i++) {
                        cardMenu.addItem(
                                ((Card) cards.elementAt(i)).cardId,
                                "  " + ((Card) cards.elementAt(i)).name +
                                "×" + ((Card) cards.elementAt(i)).count);
                    }
                    // Reselects the held card by its id at the saved position.
                    cardMenu.selectItem(((Card) cards.elementAt(lastPos)).cardId);
                    addMenu(cardMenu);
                    return true;
                }
                // From the withdraw slider, back shows the stored card's description again with
                // code 110, so fire reopens the slider.
                case 110: {
                    stage = 20;
                    removeComponent(countSlider);
                    removeComponent(countBox);
                    dialogArea = centeredRect(BattleLayout.cardInfoArea);
                    messageBox = new Dialog2(dialogArea, true, true, BattleLayout.cardInfoStyle);
                    messageBox.setAlign(1);

                    messageBox.setText(cardDescriptions[selectedIndex] + "\n\n");
                    messageBox.code = 110;
                    addMenu(messageBox);
                    return true;
                }
                // From the deposit slider, back shows the card's details with code 120, so fire
                // reopens the slider.
                case 120: {
                    stage = 40;
                    removeComponent(countSlider);
                    removeComponent(countBox);
                    Card selectedCard = (Card) cards.elementAt(selectedCardPos);
                    dialogArea = centeredRect(BattleLayout.cardInfoArea);
                    String usage = "";
                    switch (selectedCard.kind) {
                        case 0:
                            usage = "适用:融合";
                            break;
                        case 1:
                            usage = "适用:非战斗";
                            break;
                        case 2:
                            usage = "适用:战斗";
                            break;
                        case 3:
                            usage = "适用:通用";
                            break;
                    }
                    messageBox = new Dialog2(dialogArea, true, true, BattleLayout.cardInfoStyle);
                    messageBox.setAlign(1);
                    // This detail text includes a quarter of the price, using integer division: a
                    // price of 100 shows 25, and 7 shows 1.
                    messageBox.setText("等级: " + selectedCard.requiredLevel + "   价格: " + selectedCard.price / 4 + "\n" +
                            selectedCard.description + "\n" + "念力:" + selectedCard.manaCost + "\n" +
                            usage + "\n" + (selectedCard.consumable == 0 ? "非消耗" : "消耗型") + "\n");
                    messageBox.code = 120;
                    addMenu(messageBox);
                    return true;
                }
            }
        }
        // Also reached when keys[6] is pressed at a stage with no case here, such as 70 or 90.
        // Keys were already reset in that case.
        return false;
    }
}
