package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The warehouse and trade jobs against the stand-in server, as a new guest: the storage keeper of
 * scene 101 (deposit, withdraw, the empty store, the full pack), a trade started from the nearby
 * players (exchange, cancel, a busy partner) and a trade offered by another player (accept,
 * refuse).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TradeJobsTest {
    @BeforeClass
    public static void start() throws Exception {
        final GameMapScreen map = enterAsGuest();
        waitFor("the map on top", () -> top() == map, 20000);
        frames(10);
    }

    static void step(int action, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            Emulator.press(hub().getKeyCode(action));
            frames(10);
        }
    }

    /** The last packet of this command the client sent, as the stand-in logged it. */
    static String lastSent(int command) {
        String log = serverLog();
        int at = log.lastIndexOf("-> " + command + " {");
        return at < 0 ? "" : log.substring(at, log.indexOf('\n', at));
    }

    /** Talks to the storage keeper, who stands ahead, and opens the store. */
    static void openStore() throws Exception {
        fire();
        waitFor("the keeper's line", () -> widget() instanceof Dialog2 && text().indexOf("替你保管") >= 0);
        fire();
        waitFor("the warehouse", () -> top() instanceof WarehouseScene && widget() instanceof CardMenu);
    }

    /** Opens the nearby players from the map menu and offers a trade to one of them. */
    static TradeScreen offerTrade(String name) throws Exception {
        openMenu(2, 0);
        waitFor("the nearby players", () -> top() instanceof PlayerMenuScreen && widget() instanceof CardMenu);
        CardMenu list = (CardMenu) widget();
        for (int i = 0; i < list.labels.size(); i++) {
            if (((String) list.labels.elementAt(i)).startsWith(name)) {
                list.selectItem(((Integer) list.ids.elementAt(i)).intValue());
            }
        }
        fire();
        choose("交易");
        waitFor("the trade", () -> top() instanceof TradeScreen);
        waitFor("4000 sent", () -> lastSent(4000).endsWith("176=\"" + name + "\"}"));
        return (TradeScreen) top();
    }

    /** Adds one card, or money (ups presses of up on the slider), with the trade's add button. */
    static void offer(String card, int ups) throws Exception {
        fire();
        waitFor("the add screen", () -> top() instanceof TradeTask);
        if (card != null) {
            choose("卡片");
            choose(card);
        } else {
            choose("金钱");
            step(Canvas.UP, ups);
            fire();
        }
        waitFor("the trade", () -> top() instanceof TradeScreen);
    }

    @Test
    public void test1EmptyStoreSaysSo() throws Exception {
        step(Canvas.RIGHT, 3);
        step(Canvas.UP, 6);
        step(Canvas.RIGHT, 2);
        openStore();
        choose("取");
        waitFor("the store's answer", () -> widget() instanceof Dialog2);
        assertEquals("您的仓库里没有存货。", text());
        fire();
        waitFor("the map", () -> top() instanceof GameMapScreen);
        // The keeper's script line is done, so he can be talked to again.
        openStore();
    }

    @Test
    public void test2DepositStoresHeldCards() throws Exception {
        choose("存");
        choose("  金疮药×3");
        assertTrue(text(), text().startsWith("金疮药 等级1"));
        assertTrue(text(), text().indexOf("恢复60点气血") >= 0);
        fire();
        CountSlider slider = (CountSlider) widget();
        assertEquals(3, slider.maxCount);
        step(Canvas.RIGHT, 1);
        fire();
        waitFor("the deposit result", () -> top() instanceof WarehouseScene && widget() instanceof Dialog2);
        assertEquals("客官，卡片已存放入库，您走好！", text());
        assertEquals("-> 513 {1=513, 27=1, 75=2}", lastSent(513));
        assertEquals(1, held(1));
        fire();
        assertTrue(((CardMenu) widget()).labels.contains("  金疮药×1"));
        back();
    }

    @Test
    public void test3WithdrawBringsCardsBack() throws Exception {
        choose("取");
        waitFor("the stored list", () -> widget() instanceof CardMenu && ((CardMenu) widget()).labels.contains("001  金疮药×2"));
        choose("001  金疮药×2");
        assertEquals("恢复60点气血\n\n", text());
        fire();
        // Left from the least goes round to the most.
        step(Canvas.LEFT, 1);
        assertEquals(2, ((CountSlider) widget()).count);
        fire();
        waitFor("the withdraw result", () -> top() instanceof WarehouseScene && widget() instanceof Dialog2);
        assertEquals("客官，这是您要的2张金疮药卡片，您收好！", text());
        assertEquals(3, held(1));
        fire();
        assertEquals(3, ((CardMenu) widget()).labels.size());
        back();
        waitFor("the map", () -> top() instanceof GameMapScreen);
    }

    @Test
    public void test4TradeWithAStandInPlayer() throws Exception {
        TradeScreen trade = offerTrade("紫霞");
        waitFor("the partner's offer", () -> serverLog().indexOf("<- 4007 {179=0, 180=[金疮药], 185=[1]}") >= 0);
        offer("毒镖×1", 0);
        assertEquals(0, held(5));
        offer(null, 1);
        // A new sum replaces the money row.
        offer(null, 2);
        assertEquals(2, trade.myOffers.size());
        waitFor("4002 sent", () -> lastSent(4002).equals("-> 4002 {1=4002, 179=20, 185=[5]}"));
        step(Canvas.RIGHT, 1);
        fire();
        waitFor("the result", () -> top() == trade && widget() instanceof Dialog2);
        assertEquals("与紫霞的交易完成。", text());
        assertEquals(0, held(5));
        assertEquals(4, held(1));
        assertEquals(80, hub().getPlayer().getGold());
        fire();
        waitFor("the map", () -> top() instanceof GameMapScreen);
    }

    @Test
    public void test5CancelReturnsTheOfferedCards() throws Exception {
        offerTrade("铁扇");
        waitFor("the partner's offer", () -> serverLog().lastIndexOf("<- 4007") > serverLog().lastIndexOf("-> 4000"));
        offer("火符×2", 0);
        offer("火符×1", 0);
        offer(null, 1);
        assertEquals(0, held(3));
        // The cursor goes down my list (money first, then the cards) and back to the buttons.
        step(Canvas.UP, 1);
        step(Canvas.DOWN, 2);
        step(Canvas.LEFT, 1);
        step(Canvas.RIGHT, 2);
        fire();
        waitFor("the map", () -> top() instanceof GameMapScreen);
        assertEquals(2, held(3));
        assertEquals(80, hub().getPlayer().getGold());
        waitFor("4003 sent", () -> lastSent(4003).length() > 0);
    }

    /** The stand-in's player name offers the client a trade (4009); the prompt comes up. */
    static void tradeOfferedBy(String name) throws Exception {
        serverCommand("trade " + name + " " + hub().getPlayer().name);
        waitFor("the trade prompt", () -> top() instanceof TradeScreen && widget() instanceof CardMenu);
        assertEquals(name + "希望与您交易,是否同意?", ((Dialog2) top().widgets.elementAt(0)).getText());
    }

    @Test
    public void test6OfferedTradeAccepted() throws Exception {
        tradeOfferedBy("二郎神");
        choose("同意");
        waitFor("the trade", () -> top() instanceof TradeScreen && top().type == 700);
        waitFor("4010 sent", () -> lastSent(4010).endsWith(", 177=1}"));
        waitFor("the partner's offer", () -> serverLog().lastIndexOf("<- 4007") > serverLog().lastIndexOf("-> 4010"));
        step(Canvas.RIGHT, 2);
        fire();
        waitFor("the map", () -> top() instanceof GameMapScreen);
    }

    @Test
    public void test7OfferedTradeRefused() throws Exception {
        tradeOfferedBy("铁扇");
        choose("拒绝");
        waitFor("the map", () -> top() instanceof GameMapScreen);
        waitFor("4010 sent", () -> lastSent(4010).endsWith(", 177=0}"));
    }

    @Test
    public void test8BusyPartnerRefusesTheRequest() throws Exception {
        // Two of the stand-in's players start trading with each other.
        serverCommand("trade 紫霞 二郎神");
        offerTrade("二郎神");
        waitFor("the refusal", () -> widget() instanceof Dialog2);
        assertEquals("二郎神正忙,请稍后再试。", text());
        fire();
        waitFor("the map", () -> top() instanceof GameMapScreen);
    }

    @Test
    public void test9FullPackTakesNothingFromTheStore() throws Exception {
        openStore();
        choose("存");
        // The last card of the list, the whole stack (left from the least goes round to the most).
        CardMenu list = (CardMenu) widget();
        final int stored = ((Integer) list.ids.lastElement()).intValue();
        choose((String) list.labels.lastElement());
        fire();
        step(Canvas.LEFT, 1);
        fire();
        waitFor("the deposit result", () -> widget() instanceof Dialog2 && text().indexOf("入库") >= 0);
        // Back on the result box shows the held cards again, the stored stack gone.
        back();
        assertFalse(((CardMenu) widget()).ids.contains(new Integer(stored)));
        final int given = held(2) + 60;
        serverCommand("give " + hub().getPlayer().name + " 2 60");
        waitFor("the cards given", () -> held(2) == given);
        int kept = held(stored);
        back();
        choose("取");
        waitFor("the stored list", () -> widget() instanceof CardMenu);
        ((CardMenu) widget()).selectItem(stored);
        fire();
        fire();
        fire();
        waitFor("the withdraw result", () -> widget() instanceof Dialog2 && text().indexOf("客官") >= 0);
        assertEquals("客官，您的行囊太满了，恐怕放不下更多的卡片了。", text());
        assertEquals(kept, held(stored));
    }
}
