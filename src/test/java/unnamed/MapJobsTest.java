/*
 * Plays the map as a guest against the local game server: the class setup enters the map and waits
 * for the scene 青石村. Each name-ordered test starts on the tile and screen the previous one left,
 * so the tile asserts also check the route between tests. walk turns an arrow key into one step,
 * retrying the key until the player moves or is seen blocked. waitForMap waits for a fully loaded
 * scene with no pending scripts, and says closes an NPC's words. The checks read logged packets,
 * RMS values, player fields and private map fields.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import game.program.SanJie;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The map jobs against the stand-in server, entered by a guest login: the scene download and its
 * cache, walking, NPC scripts, examining a player, the slide-up menu and the server's pushes.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapJobsTest {
    /**
     * Canvas game actions, turned into key codes through hub().getKeyCode before each press.
     */
    static final int FIRE = Canvas.FIRE, UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT;
    /**
     * Shared by every test; the ninth test replaces it when it switches in a new GameMapScreen.
     */
    static GameMapScreen map;

    @BeforeClass
    public static void start() throws Exception {
        map = enterAsGuest();
        waitForMap("青石村");
    }

    static PlayerData player() {
        return hub().getPlayer();
    }

    static void waitForMap(String name) throws Exception {
        // Every condition must hold at once: scene loaded, Commands.loadState 1, the map on top,
        // the expected scene name and an empty script queue. The longer timeout covers a scene
        // download.
        waitFor("the scene " + name, () -> map.mapLoaded && Commands.loadState == 1 && top() == map
                && name.equals(hub().mapInfo.name) && hub().scriptQueue.pendingCount() == 0, 20000);
        frames(2);
    }

    static void assertTile(int col, int row) {
        // Compared as one "col,row" string so a failure shows both coordinates.
        assertEquals(col + "," + row, player().getTile()[0] + "," + player().getTile()[1]);
    }

    /** Presses an arrow key and waits until the step (if any) is walked. */
    static void walk(int action, int times) throws Exception {
        // Direction codes used by the player's motion: UP 5, DOWN 1, LEFT 3, and 7 for anything
        // else (RIGHT).
        final int direction = action == UP ? 5 : action == DOWN ? 1 : action == LEFT ? 3 : 7;
        for (int i = 0; i < times; i++) {
            final int[] from = player().getTile();
            // The tile the step aims at: RIGHT from 7,9 aims at 8,9, and UP from it at 7,8.
            final int col = from[0] + (direction == 7 ? 1 : direction == 3 ? -1 : 0);
            final int row = from[1] + (direction == 1 ? 1 : direction == 5 ? -1 : 0);
            // A press counts as taken when the player starts moving, has changed tile, or faces
            // the direction with the target tile not free. A step into an NPC or wall therefore
            // turns the player without looping.
            pressUntil(hub().getKeyCode(action), () -> player().motion.moving || player().getTile()[0] != from[0]
                    || player().getTile()[1] != from[1] || player().motion.direction == direction && !player().view.isFree(col, row));
            waitFor("the step", () -> !player().motion.moving);
            frames(2);
        }
    }

    /** Waits for an NPC's words (a MessageBox over the map) and closes them with fire. */
    static void says(String words) throws Exception {
        waitFor("the words " + words, () -> top() instanceof MessageBox && widget() instanceof Dialog2 && text().indexOf(words) >= 0);
        fire();
    }

    @Test
    public void test1EntersFromLoginThroughTheDownload() throws Exception {
        // Each of these requests for scene 1 went out exactly once on entry, and the start tile is
        // 7,9.
        assertEquals(1, count("-> 706 {1=706, 79=1}"));
        assertEquals(1, count("-> 700 {1=700, 79=1}"));
        waitForLog("-> 552 {1=552, 30=101}");
        assertTile(7, 9);
        assertTrue(Commands.titleRect.width > 0);
        assertEquals(100, Commands.progress);
        int[] record = SettingsStore.getInstance().getRecordInfo(1);
        assertNotNull(record);
        // The scene's RMS record is at least the expected size, so the download was saved.
        assertTrue(record[2] >= SettingsStore.getInstance().getExpectedSize(1));
    }

    @Test
    public void test2WalksAndBlockedTilesStop() throws Exception {
        walk(RIGHT, 1);
        walk(DOWN, 3);
        // The route from 7,9: one step right to 8,9, then three down to 8,12.
        assertTile(8, 12);
        down();
        down();
        frames(10);
        // The tiles below 8,12 are blocked, so extra downs and ten frames leave the tile as it
        // was.
        assertTile(8, 12);
    }

    @Test
    public void test3aCoachmanScriptTakesTheElseBranchesAndNothingOnBack() throws Exception {
        player().setGold(5);
        // This press only turns the player toward the coachman: the tile stays 8,12.
        walk(RIGHT, 1);
        assertTile(8, 12);
        fire();
        waitFor("the choice", () -> top() instanceof MessageBox && widget() instanceof CardMenu);
        choose("出发");
        // With 5 silver the fare is refused, and back at the choice ends the script with no change
        // to gold, tile or scene.
        says("银子不够");
        waitFor("the script's end", () -> top() == map && hub().scriptQueue.pendingCount() == 0);
        fire();
        waitFor("the choice", () -> top() instanceof MessageBox && widget() instanceof CardMenu);
        back();
        waitFor("the script's end", () -> top() == map && hub().scriptQueue.pendingCount() == 0);
        frames(5);
        assertTrue(top() == map && "青石村".equals(hub().mapInfo.name));
        assertEquals(5, player().getGold());
        assertTile(8, 12);
    }

    @Test
    public void test3bCoachmanScriptChangesGoldAndTransfersFromTheCache() throws Exception {
        player().setGold(100);
        fire();
        waitFor("the choice", () -> top() instanceof MessageBox && widget() instanceof CardMenu);
        choose("出发");
        waitForMap("城外荒野");
        assertTile(1, 7);
        // The fare takes 10: 100 becomes 90, and the 1500 packet reports 90 in field 9.
        assertEquals(90, player().getGold());
        waitForLog("-> 1500 {1=1500, 9=90}");
        // Request 700 for scene 1 is still logged only once, so this transfer sent no new one.
        assertEquals(1, count("-> 700 {1=700, 79=1}"));
        walk(LEFT, 1);
        waitForMap("青石村");
        // Walking left from 1,7 leaves 城外荒野 and lands on 7,12 in 青石村.
        assertTile(7, 12);
    }

    @Test
    public void test4ElderScriptRunsIfElseChoiceRecoverAndSet() throws Exception {
        player().setHp(20);
        int temp = Commands.tempVars[1];
        walk(UP, 3);
        walk(LEFT, 3);
        walk(UP, 4);
        walk(RIGHT, 1);
        // From 7,12: up three to 7,9, left three to 4,9, up four to 4,5, then one step right to
        // 5,5.
        assertTile(5, 5);
        fire();
        says("欢迎来到青石村");
        says("新手");
        waitFor("the choice", () -> top() instanceof MessageBox && widget() instanceof CardMenu);
        choose("好的");
        says("已经恢复");
        waitFor("the script's end", () -> top() == map && hub().scriptQueue.pendingCount() == 0);
        assertTrue(player().getMaxHp() > 20);
        assertEquals(player().getMaxHp(), player().getHp());
        waitForLog("-> 1500 {1=1500, 11=" + player().getMaxHp() + ", 12=" + player().getMaxMp() + "}");
        // The elder's script restores HP to its maximum, reports HP and MP in fields 11 and 12 of
        // a 1500 packet, and adds 1 to temp variable 1.
        assertEquals(temp + 1, Commands.tempVars[1]);
    }

    @Test
    public void test4bShopSaleAndPurchaseChangeTheMoney() throws Exception {
        walk(LEFT, 1);
        walk(DOWN, 3);
        walk(LEFT, 1);
        // From 5,5: left to 4,5, down three to 4,8; the last left press only turns the player
        // toward the shopkeeper.
        assertTile(4, 8);
        fire();
        says("看看我的货吧");
        waitFor("the shop", () -> top() instanceof NpcTradeScreen && widget() instanceof CardMenu);
        choose("出售");
        int before = held(1);
        // Sale items are labelled with the count held, so the label is built from the count read
        // just before.
        choose("金疮药 x" + before);
        waitFor("the sale", () -> widget() instanceof Dialog2);
        assertEquals("出售成功", text());
        assertEquals(before - 1, held(1));
        // The money the stand-in holds after the sale (852 field 9) is the client's too.
        waitForLog("<- 1604");
        // The client's gold must match field 9 of the last 852 packet; after buying, field 9 of
        // the last 853.
        waitFor("the money after the sale", () -> player().getGold() == logged(852, 9));
        fire();
        back();
        choose("购买");
        waitFor("the goods", () -> widget() instanceof CardMenu && ((CardMenu) widget()).labels.size() > 2);
        choose("金疮药  20两");
        waitFor("the purchase", () -> widget() instanceof Dialog2);
        assertEquals("购买成功", text());
        assertEquals(before, held(1));
        waitFor("the money after the purchase", () -> player().getGold() == logged(853, 9));
        fire();
        back();
        back();
        waitFor("the script's end", () -> top() == map && hub().scriptQueue.pendingCount() == 0);
        walk(UP, 3);
        walk(RIGHT, 1);
        // Backing out and walking up three and right one returns to 5,5 for the next test.
        assertTile(5, 5);
    }

    @Test
    public void test5ExaminesAPlayerStandingInFront() throws Exception {
        walk(LEFT, 1);
        walk(DOWN, 4);
        walk(RIGHT, 2);
        assertTile(6, 9);
        walk(UP, 1);
        // From 5,5: left, four down, two right to 6,9; the up press is blocked by the player 紫霞
        // and only turns.
        assertTile(6, 9);
        fire();
        waitFor("the examine screen", () -> top() instanceof MapEventScreen);
        assertEquals("紫霞", map.examinedMember.name);
        back();
        waitFor("the map", () -> top() == map);
    }

    @Test
    public void test6StorageScriptEndsWhenTheWarehouseCloses() throws Exception {
        walk(RIGHT, 5);
        walk(UP, 6);
        // From 6,9: five right to 11,9, six up to 11,3; the right press then turns toward the
        // warehouse keeper.
        assertTile(11, 3);
        walk(RIGHT, 1);
        fire();
        says("替你保管");
        waitFor("the warehouse", () -> top() instanceof WarehouseScene && widget() instanceof CardMenu);
        choose("返回");
        waitFor("the map", () -> top() == map && hub().scriptQueue.pendingCount() == 0);
        walk(LEFT, 1);
        assertTile(10, 3);
    }

    @Test
    public void test7EveryMenuItemOpensItsScreenAndBackCloses() throws Exception {
        // For each menu group and item, the type of the screen it must open; 2 also accepts a
        // StatusScreen. The fifth group's first two items must show the help and about texts.
        int[][] types = { { 200, 100, 600 }, { 201, 800 }, { 300, 2, 301 }, { 501, 303, 304 }, { 402, 402, 206 } };
        for (int g = 0; g < types.length; g++) {
            assertEquals(types[g].length, Resources.menuLabels[g].length);
            for (int i = 0; i < types[g].length; i++) {
                openMenu(g, i);
                final int type = types[g][i];
                waitFor("screen " + type, () -> top().type == type || type == 2 && top() instanceof StatusScreen);
                if (g == 4 && i < 2) {
                    assertTrue(text().indexOf(i == 0 ? Resources.helpText : Resources.aboutText) >= 0);
                }
                // When the hub is not shown a Form is up, which has to be closed through its
                // backCommand.
                if (hub().isShown()) {
                    back();
                } else {
                    LoginJobsTest.command(top(), "backCommand");
                }
                waitFor("the map again after " + type, () -> top() == map);
            }
        }
    }

    static Object mapField(String name) throws Exception {
        return field(map, name);
    }

    @Test
    public void test8ServerPushesShowOnTheMap() throws Exception {
        // The other player seen in the fifth test is on the map as a MapMember.
        assertTrue(hub().loadingView.objects.find("紫霞") instanceof MapMember);
        int level = player().getLevel();
        serverCommand("levelup " + player().name);
        waitFor("the level-up popup", () -> mapField("levelUpPopup") != null && player().getLevel() == level + 1);
        assertTrue(((Dialog2) mapField("levelUpPopup")).getText().indexOf("等级提高1级") >= 0);
        // Fire is pressed until the popup is gone, and the menu must have stayed closed (state 0)
        // through those presses.
        while (mapField("levelUpPopup") != null) {
            fire();
        }
        assertEquals(0, menuField("menuState"));
        serverCommand("notice 今晚维护");
        // The notice may already be scrolling or may still wait last in the queue; either counts.
        waitFor("the notice", () -> "今晚维护".equals(map.scrollText)
                || ((java.util.Vector) mapField("scrollQueue")).size() > 0
                && "今晚维护".equals(((String[]) ((java.util.Vector) mapField("scrollQueue")).lastElement())[0]));
        serverCommand("transfer " + player().name + " 102 3 7");
        waitForMap("城外荒野");
        assertTile(3, 7);
    }

    @Test
    public void test9LeavingSavesTheTileAndReenteringRestoresIt() throws Exception {
        walk(RIGHT, 1);
        assertTile(4, 7);
        // Switching in a new map saves the tile and scene to RMS at once; the new screen must then
        // restore the tile 4,7 it saved.
        hub().switchScreen(new GameMapScreen(1, 102));
        assertEquals(102, SettingsStore.getInstance().getInt("RmsLastMapID"));
        assertEquals(4, SettingsStore.getInstance().getInt("RmsLastCol"));
        assertEquals(7, SettingsStore.getInstance().getInt("RmsLastMapRow"));
        map = (GameMapScreen) hub().getObject(3);
        waitForMap("城外荒野");
        assertTile(4, 7);
    }

    @Test
    public void testZQuitFromTheSystemMenuSavesTheResult() throws Exception {
        // From 3,7 after the ninth test: two steps left reach 2,7, and back opens the system menu.
        walk(LEFT, 2);
        assertTile(2, 7);
        back();
        waitFor("the system menu", () -> top() instanceof Command2);
        choose("退出游戏");
        waitFor("the MIDlet ended", () -> SanJie.mainScreen == null);
        // Quitting ends the MIDlet and leaves a 1000-byte result record plus the last column and
        // scene in RMS.
        assertEquals(1000, SettingsStore.getInstance().getBytes("RmsResult").length);
        assertEquals(2, SettingsStore.getInstance().getInt("RmsLastCol"));
        assertEquals(102, SettingsStore.getInstance().getInt("RmsLastMapID"));
    }
}
