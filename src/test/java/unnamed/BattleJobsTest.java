package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static unnamed.Emulator.*;

import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The battle jobs against the stand-in server: a monster met in the tall grass or by a script's
 * fight, the card rules, fleeing, loot, duels with the stand-in's players (attacking and being
 * attacked), and the map the player comes back to.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleJobsTest {
    static GameMapScreen map;
    static String name;

    @BeforeClass
    public static void start() throws Exception {
        map = enterAsGuest();
        waitFor("the map on top", () -> top() == map, 20000);
        name = hub().getPlayer().name;
        onTheMap();
    }

    static void set(Object owner, String field, Object value) throws Exception {
        Field f = owner.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(owner, value);
    }

    /** A random source that always gives the same number. */
    static Random fixed(final int value) {
        return new Random() {
            public int nextInt() {
                return value;
            }
        };
    }

    static void key(int action) throws Exception {
        press(hub().getKeyCode(action));
        frames(6);
    }

    static int scene() {
        return GameMapScreen.getMapInfo(map).mapSubId;
    }

    /** The map at the top, any popup or script line on it closed. */
    static void onTheMap() throws Exception {
        for (int i = 0; i < 400; i++) {
            boolean popup = widget() instanceof Dialog2 || top() instanceof MessageBox || field(map, "levelUpPopup") != null;
            if (top() == map && map.mapLoaded && Commands.loadState == 1 && !popup && GameMapScreen.getMapInfo(map) != null && i > 3) {
                return;
            } else if (popup) {
                fire();
            }
            frames(3);
        }
        fail("no map: " + top());
    }

    /** Goes to the grass of scene 102 and walks in it until a monster of this group appears. */
    static BattleScreen meetInTheGrass(int group) throws Exception {
        if (scene() != 102) {
            serverCommand("transfer " + name + " 102 1 6");
            waitFor("scene 102", () -> scene() == 102 && map.mapLoaded, 20000);
        }
        onTheMap();
        // The encounter roll picks the group by weight: 山猪 for 0-14, 树妖 for 15-24.
        map.random = fixed(group == 1 ? 0 : 20);
        for (int i = 0; i < 40 && !(top() instanceof BattleScreen); i++) {
            key(hub().getPlayer().getTile()[1] == 6 ? Canvas.UP : Canvas.DOWN);
        }
        return turn();
    }

    /** Waits for the battle's turn menu. */
    static BattleScreen turn() throws Exception {
        waitFor("a battle", () -> top() instanceof BattleScreen, 20000);
        final BattleScreen b = (BattleScreen) top();
        // Keys count once the battle has loaded (introStep 3).
        waitFor("the turn menu", () -> ((Integer) field(b, "introStep")).intValue() == 3
                && ((Integer) field(b, "turnPhase")).intValue() == 0 && widget() == null && b.widgets.isEmpty(), 20000);
        return b;
    }

    /** Quick attacks (fire on 快攻) until the battle's result shows; returns its text. */
    static String fightToTheEnd(final BattleScreen b) throws Exception {
        for (int i = 0; i < 60 && b.winner == null; i++) {
            if (((Integer) field(b, "turnPhase")).intValue() == 0 && widget() == null) {
                fire();
            }
            waitFor("the round", () -> b.winner != null || widget() != null
                    || ((Integer) field(b, "turnPhase")).intValue() == 0 && b.widgets.isEmpty(), 20000);
            if (widget() instanceof Dialog2 && b.winner == null) {
                fire();
            }
        }
        waitFor("the result", () -> widget() instanceof Dialog2, 20000);
        return text();
    }

    @Test
    public void test2QuickAttackWinsAGrassEncounter() throws Exception {
        // A level up heals the player after the last battle; at level 3 the player is faster than
        // the boar (level 2).
        serverCommand("levelup " + name + " 2");
        waitFor("the level", () -> hub().getPlayer().getLevel() == 3);
        onTheMap();
        serverCommand("drop " + name + " none");
        final PlayerData me = hub().getPlayer();
        int gold = me.getGold();
        int exp = me.getExp();
        BattleScreen b = meetInTheGrass(1);
        waitForLog("-> 1500 {1=1500, 9=1,");
        waitFor("1001", () -> serverLog().indexOf("<- 1001") >= 0);
        assertEquals(logged(1001, 9), ((Integer) field(b, "gold")).intValue());
        assertEquals(60, b.enemyFighter.getHp());
        assertTrue(((Integer) field(b, "timeLeft")).intValue() >= 28);
        String result = fightToTheEnd(b);
        assertTrue(result, result.startsWith("战斗胜利!"));
        // The faster side acts first.
        assertSame(b.playerFighter, field(b, "firstActor"));
        int hp = b.playerFighter.getHp();
        fire();
        onTheMap();
        assertEquals(1, logged(1002, 121));
        assertEquals(gold + logged(1001, 9), me.getGold());
        assertTrue(result.indexOf("获得 " + (me.getExp() - exp) + " 点经验") >= 0);
        assertEquals(hp, me.getHp());
        assertEquals(hp, logged(1002, 11));
    }

    /** Opens 卡片 and chooses the cards with these labels (the count shown after ×). */
    static void chooseCards(String... labels) throws Exception {
        for (String label : labels) {
            CardMenu menu = (CardMenu) widget();
            for (int i = 0; i < menu.labels.size(); i++) {
                if (((String) menu.labels.elementAt(i)).startsWith(label)) {
                    menu.selectItem(((Integer) menu.ids.elementAt(i)).intValue());
                }
            }
            fire();
        }
    }

    static void dialog(String expected) throws Exception {
        waitFor("the prompt " + expected, () -> widget() instanceof Dialog2);
        assertEquals(expected, text());
        fire();
    }

    @Test
    public void test1ScriptFightCardRulesAndDefeat() throws Exception {
        serverCommand("transfer " + name + " 102 1 7");
        waitFor("scene 102", () -> scene() == 102 && map.mapLoaded, 20000);
        onTheMap();
        // East along the road to the guard, whose script says a line and fights.
        for (int i = 0; i < 20 && hub().getPlayer().getTile()[0] < 12; i++) {
            key(Canvas.RIGHT);
        }
        key(Canvas.RIGHT);
        fire();
        waitFor("the guard's line", () -> top() instanceof MessageBox);
        fire();
        BattleScreen b = turn();
        assertEquals(140, b.enemyFighter.getHp());
        int mana = b.playerFighter.getMana();
        key(Canvas.RIGHT);
        // The chosen entry's label (卡片) shows on its panel 20 px above it.
        Image shown = Image.createImage(Commands.screenWidth, Commands.screenHeight);
        b.paint(shown.getGraphics());
        int[] pixel = new int[1];
        shown.getRGB(pixel, 0, 1, (Integer) field(b, "menuX") + (Integer) field(b, "menuSpacing") + 2,
                (Integer) field(b, "menuY") - 17, 1, 1);
        assertEquals(Draw.PANEL, pixel[0] & 0xFFFFFF);
        fire();
        chooseCards("火符", "空手搏击");
        dialog("一回合只能使用一种攻击型动作");
        // Choosing a queued card again takes it back.
        chooseCards("火符");
        assertEquals(0, b.playerFighter.cards.size());
        assertEquals(mana, ((Integer) field(b, "mana")).intValue());
        chooseCards("金疮药", "回神丹", "毒镖");
        dialog("一回合最多使用两种辅助型动作");
        chooseCards("金疮药", "回神丹", "火符");
        press(-7);
        // Quick attack plays 火符 again each round until the mana is spent.
        for (int round = 0; round < 12 && !(widget() instanceof Dialog2); round++) {
            b = turn();
            fire();
        }
        dialog("当前念力不足,无法成功施展 火符 !");
        chooseCards("火符");
        dialog("念力不足,无法使用该卡片!");
        chooseCards("空手搏击");
        press(-7);
        b = turn();
        int exp = hub().getPlayer().getExp();
        int sent = count("-> 1002 ");
        assertEquals("你失血过多,体力不支,晕倒在地。", fightToTheEnd(b));
        fire();
        onTheMap();
        assertEquals(2, logged(1002, 121));
        assertEquals(101, logged(1002, 30));
        waitFor("the village", () -> scene() == 101, 20000);
        // The loss is reported once.
        assertEquals(sent + 1, count("-> 1002 "));
        assertEquals(1, hub().getPlayer().getHp());
        // The guard's script rewards only a win.
        assertEquals(exp - Math.min(exp, hub().getPlayer().getLevelUpExp() / 20), hub().getPlayer().getExp());
    }

    @Test
    public void test3FleeFailsThenSucceeds() throws Exception {
        BattleScreen b = meetInTheGrass(1);
        // The flee roll (0-99) must not pass the chance: level gap plus 70 below level 11.
        b.random = fixed(99);
        key(Canvas.LEFT);
        fire();
        waitFor("the failed flee", () -> ((Integer) field(b, "resultTimer")).intValue() > 0);
        assertFalse(((Boolean) field(b, "fleeSuccess")).booleanValue());
        assertTrue(turn() == b);
        b.random = fixed(0);
        key(Canvas.LEFT);
        fire();
        waitFor("the flight", () -> top() == map, 20000);
        assertTrue(((Boolean) field(b, "fleeSuccess")).booleanValue());
        waitFor("1002 for the flight", () -> logged(1002, 121) == 3);
        // Scene 102 sends a fleeing player to its entry.
        onTheMap();
        assertEquals(102, scene());
        assertEquals(1, hub().getPlayer().getTile()[0]);
        assertEquals(7, hub().getPlayer().getTile()[1]);
    }

    @Test
    public void test4LootIsShownAndPacked() throws Exception {
        serverCommand("drop " + name + " 8");
        final PlayerData me = hub().getPlayer();
        assertEquals(-1, me.indexOfItem(8));
        int exp = me.getExp();
        BattleScreen b = meetInTheGrass(1);
        String result = fightToTheEnd(b);
        assertTrue(result.startsWith("战斗胜利!"));
        fire();
        waitFor("the drop", () -> widget() instanceof Dialog2 && top() == b, 20000);
        assertEquals("获得遁地符卡片一张!", text());
        assertEquals(8, logged(1002, 102));
        fire();
        onTheMap();
        Card card = me.getCard(me.indexOfItem(8));
        assertEquals(1, card.count);
        // The experience counts once, also when the drop follows the result.
        assertTrue(result.indexOf("获得 " + (me.getExp() - exp) + " 点经验") >= 0);
    }

    /** Plays a duel round after round (quick attack) until it ends; returns the closing text. */
    static String duel(final BattleScreen b) throws Exception {
        for (int i = 0; i < 40 && !(widget() instanceof Dialog2); i++) {
            waitFor("the duel's turn", () -> widget() instanceof Dialog2
                    || ((Integer) field(b, "turnPhase")).intValue() == 0 && b.widgets.isEmpty() && b.winner == null, 20000);
            if (!(widget() instanceof Dialog2)) {
                fire();
                frames(3);
            }
        }
        return text();
    }

    @Test
    public void test5DuelFromTheNearbyList() throws Exception {
        serverCommand("transfer " + name + " 101");
        waitFor("the village", () -> scene() == 101 && map.mapLoaded, 20000);
        onTheMap();
        // The map menu: the third group, 附近玩家.
        press(-7);
        for (int i = 0; i < 9 && ((Integer) field(map, "menuIndex")).intValue() != 2; i++) {
            key(Canvas.RIGHT);
        }
        if (!((Boolean) field(map, "submenuOpen")).booleanValue()) {
            fire();
        }
        assertEquals("附近玩家", Resources.menuLabels[2][((Integer) field(map, "submenuIndex")).intValue()]);
        fire();
        waitFor("紫霞 in the list", () -> widget() instanceof CardMenu && ((String) ((CardMenu) widget()).labels.elementAt(0)).indexOf("查看") < 0);
        CardMenu list = (CardMenu) widget();
        for (int i = 0; i < list.labels.size(); i++) {
            if (((String) list.labels.elementAt(i)).startsWith("紫霞")) {
                choose((String) list.labels.elementAt(i));
            }
        }
        waitFor("the actions", () -> widget() instanceof CardMenu && ((CardMenu) widget()).labels.contains("攻击"));
        choose("攻击");
        waitFor("the duel", () -> top() instanceof BattleScreen, 20000);
        BattleScreen b = (BattleScreen) top();
        waitFor("the opponent", () -> b.enemyFighter != null, 20000);
        // 1554 names the opponent: 11 hit points, 16 their maximum.
        assertEquals(logged(1554, 11), b.enemyFighter.getHp());
        assertEquals(logged(1554, 16), b.enemyFighter.getMaxHp());
        // Too weak to bring her below a quarter (when she would give up): she wins.
        int losses = hub().getPlayer().losses;
        int[] before = pack();
        assertDuelEnds(b, "你失血过多");
        assertEquals(2, logged(1558, 121));
        assertEquals(losses + 1, hub().getPlayer().losses);
        // She takes one card (27): the pack holds one less, and no stack is left with none.
        int taken = logged(1558, 27);
        assertEquals(before[taken] - 1, held(taken));
        for (int i = 0; i < hub().getPlayer().cards.size(); i++) {
            assertTrue(((Card) hub().getPlayer().cards.elementAt(i)).count > 0);
        }
    }

    /** Plays the duel out to the closing text starting with end; then back on the map. */
    static void assertDuelEnds(BattleScreen b, String end) throws Exception {
        String text = duel(b);
        assertTrue(text, text.startsWith(end));
        waitForLog("-> 1557 {1=1557, 74=[254], 116=1,");
        fire();
        onTheMap();
        assertEquals(1, ClientState.mode);
    }

    /** Level by level the stand-in gives: NAME reaches this level. */
    static void reachLevel(int level) throws Exception {
        serverCommand("levelup " + name + " " + (level - hub().getPlayer().getLevel()));
        waitFor("level " + level, () -> hub().getPlayer().getLevel() == level);
        onTheMap();
    }

    /** How many of each card (ids 1 to 11) the pack holds. */
    static int[] pack() {
        int[] counts = new int[12];
        for (int id = 1; id < counts.length; id++) {
            counts[id] = held(id);
        }
        return counts;
    }

    static BattleScreen attackedBy(String opponent) throws Exception {
        serverCommand("attack " + opponent + " " + name);
        waitFor("the attack", () -> top() instanceof BattleScreen, 20000);
        BattleScreen b = (BattleScreen) top();
        assertFalse(((Boolean) field(b, "isAmbush")).booleanValue());
        waitForLog("-> 1552 {1=1552, 4=\"" + opponent + "\"");
        waitFor("the opponent", () -> b.enemyFighter != null, 20000);
        return b;
    }

    @Test
    public void test6AttackedByAPlayerWhoGivesUpThenFalls() throws Exception {
        // At level 60 two blows leave 二郎神 (150 hit points) under a quarter: he gives up (1555).
        reachLevel(60);
        assertDuelEnds(attackedBy("二郎神"), "二郎神苦苦哀求,看起来很可怜。");
        // At level 150 one blow fells him: the player wins one of his cards (1558: 121=1, 27, 106).
        reachLevel(150);
        PlayerData me = hub().getPlayer();
        int wins = me.wins;
        int[] before = pack();
        assertDuelEnds(attackedBy("二郎神"), "你将二郎神打倒在地。");
        assertEquals(1, logged(1558, 121));
        int won = logged(1558, 27);
        assertEquals(before[won] + 1, held(won));
        assertEquals(wins + 1, me.wins);
    }
}
