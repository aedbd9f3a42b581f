package unnamed;

/**
 * Layout areas and styles. An area is {width, height} of a box centred on the screen, with an
 * optional third value moving it down (or up, when negative); a style is {background, border,
 * text} colours.
 */
public final class BattleLayout {
    // The start screen: menu, its prompt above it, and the notice boxes.
    public static final int[] startMenuArea = {120, 96, 36};
    public static final int[] startMenuStyle = {0x1E4C7A, 0xE8D9A0, 0xFFFFFF};
    public static final int[] startNoticeStyle = {0x2A3A5A, 0xE8D9A0, 0xFFFFFF};
    public static final int[] startPromptArea = {120, 22, -32};
    public static final int[] startPromptStyle = {0x10284A, 0x10284A, 0xFFE080};
    // Registration results.
    public static final int[] registerSuccessArea = {150, 150};
    public static final int[] registerFailureArea = {150, 80};
    // Battle: where the five element marks (e99.png, anchored bottom left) stand on the field, and
    // the rows of the six status icons in extra.png (icon i spans rows [i-1] to [i]).
    public static final int[] auraPosX = {6, 42, 78, 114, 150};
    public static final int[] auraPosY = {124, 136, 128, 136, 124};
    public static final int[] extraIconOffsets = {0, 12, 24, 36, 48, 60, 72};
    // Warehouse (WarehouseScene) and trade add screen (TradeTask): the keeper's greeting and the
    // menu under it, the card lists, a card's details, the count prompt and the slider in its
    // bottom-right corner ({from the right edge, from the bottom edge, width, height}), notices.
    public static final int[] greetingArea = {164, 44, -66};
    public static final int[] greetingStyle = {0x1E4C7A, 0xE8D9A0, 0xFFFFFF};
    public static final int[] mainMenuArea = {84, 70, 24};
    public static final int[] mainMenuStyle = {0x2A3A5A, 0xE8D9A0, 0xFFFFFF};
    public static final int[] noCardsArea = {150, 56};
    public static final int[] noCardsStyle = {0x1E4C7A, 0xE8D9A0, 0xFFFFFF};
    public static final int[] storeListArea = {164, 150};
    public static final int[] stockListArea = {164, 150};
    public static final int[] refreshedListArea = {164, 150};
    public static final int[] cardInfoArea = {164, 136};
    public static final int[] cardInfoStyle = {0x1E4C7A, 0xE8D9A0, 0xFFFFFF};
    public static final int[] countPromptArea = {150, 66};
    public static final int[] countPromptStyle = {0x1E4C7A, 0xE8D9A0, 0xFFFFFF};
    public static final int[] countSliderBounds = {80, 30, 70, 24};
    public static final int[] emptyNoticeArea = {150, 56};
    public static final int[] emptyNoticeStyle = {0x1E4C7A, 0xE8D9A0, 0xFFFFFF};
    public static final int[] resultArea = {156, 80};
    public static final int[] resultStyle = {0x1E4C7A, 0xE8D9A0, 0xFFFFFF};
    // Trade (TradeScreen): x of the three buttons 添加 / 交易 / 取消 in the bottom bar, and the
    // accept-or-refuse prompt of an incoming request with its menu.
    public static final int[] buttonX = {22, 80, 138};
    public static final int[] confirmDialogArea = {160, 60, -34};
    public static final int[] choiceMenuArea = {80, 52, 30};
    public static final int[] choiceMenuStyle = {0x2A3A5A, 0xE8D9A0, 0xFFFFFF};
    // Social screens. The own card: the tab bar (titles at tabOffsets from its left) above the text.
    public static final int[] tabOffsets = {20, 66, 112};
    public static final int[] cardTabArea = {164, 20, -88};
    public static final int[] cardTextArea = {164, 172, 14};
    // The friend list (800): its menu, the list, a friend's menu, replies, delete and submit notes.
    public static final int[] friendMenuArea = {100, 64};
    public static final int[] friendMessageArea = {150, 140};
    public static final int[] friendListArea = {120, 150};
    public static final int[] friendListStyle = {0x1E4C7A, 0xE8D9A0, 0xFFFFFF};
    public static final int[] friendActionArea = {72, 82, 10};
    public static final int[] friendActionStyle = {0x2A3A5A, 0xE8D9A0, 0xFFFFFF};
    public static final int[] deleteMessageArea = {140, 44, -30};
    public static final int[] deleteMenuArea = {60, 46, 22};
    public static final int[] deleteMenuStyle = {0x5A2A2A, 0xE8D9A0, 0xFFFFFF};
    public static final int[] submitMessageArea = {100, 36};
    // The card exchange offer (802): the request text and agree / refuse.
    public static final int[] swapMessageArea = {140, 44, -30};
    public static final int[] swapMenuArea = {60, 46, 22};
    public static final int[] swapMenuStyle = {0x2A3A5A, 0xE8D9A0, 0xFFFFFF};
    // Player lists (300, 301): the action menu in two columns, the detail box and the sent note.
    public static final int[] menuArea = {110, 64};
    public static final int[] menuStyle = {0x1E4C7A, 0xE8D9A0, 0xFFFFFF};
    public static final int[] detailStyle = {0x10284A, 0xE8D9A0, 0xFFFFFF};
    public static final int[] sentStyle = {0x1E5A3A, 0xE8D9A0, 0xFFFFFF};
    // Social switches (308, 601, 702, 803, 901): the prompt above its menu, result and help boxes.
    public static final int[] DIALOG_FRAME = {150, 60, -34};
    public static final int[] MENU_FRAME = {70, 64, 34};
    public static final int[] DIALOG_STYLE = {0x1E4C7A, 0xE8D9A0, 0xFFFFFF};
    public static final int[] MENU_STYLE = {0x2A3A5A, 0xE8D9A0, 0xFFFFFF};
    public static final int[] RESULT_STYLE = {0x1E5A3A, 0xE8D9A0, 0xFFFFFF};
    public static final int[] HELP_STYLE = {0x10284A, 0xE8D9A0, 0xFFE080};
    // Voice chat (900, 902): the question, its two-item menu, and the reply box.
    public static final int[] protectValue = {150, 50, -30};
    public static final int[] voiceMenuArea = {60, 46, 22};
    public static final int[] voiceMenuStyle = {0x2A3A5A, 0xE8D9A0, 0xFFFFFF};
    public static final int[] voiceReplyArea = {150, 80};

    private BattleLayout() {
    }
}
