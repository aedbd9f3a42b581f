/*
 * Drives the client through its social menus as a guest on the map, checking both the screens it
 * shows and the requests the server logs. A single guest session, opened once in start, is shared
 * by all tests, and the name-sorted order lets each test begin where the previous one left off,
 * with the map on top. The helpers wait on the top screen's widget or on a logged request line.
 * Reflection reaches private fields and the network's queue so that tests can inject an empty
 * roster and move the keep-alive clock back. The last test points the network at a local socket
 * that never replies.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;
import static unnamed.LoginJobsTest.command;
import static unnamed.LoginJobsTest.waitForMenu;

import java.io.DataInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The social jobs against the stand-in server, played by a guest on the map: the own card, card
 * exchanges, friends, nearby players and search, the social switches, voice calls, incoming
 * messages with the heartbeat, and the keep-alive's schedule.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SocialJobsTest {
    /**
     * The screen the guest lands on; tests compare top() with it to confirm their dialogs were
     * closed.
     */
    static GameMapScreen map;
    /**
     * The guest's name, read once after loading; server commands use it as the target of
     * exchanges, calls and messages.
     */
    static String me;

    @BeforeClass
    public static void start() throws Exception {
        map = enterAsGuest();
        // Both the map on top and Commands.loadState of 1 must hold, within 20000 ms.
        waitFor("the map loaded", () -> top() == map && Commands.loadState == 1, 20000);
        me = hub().getPlayer().name;
    }

    /**
     * getDeclaredField looks only at the owner's own class, so the field must be declared there or
     * NoSuchFieldException is thrown.
     */
    static void setField(Object owner, String name, long value) throws Exception {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.setLong(owner, value);
    }

    /**
     * Goes through the hub's mapping from game action to key code, so tests pass actions such as
     * Canvas.RIGHT, not raw codes.
     */
    static void key(int action) throws Exception {
        press(hub().getKeyCode(action));
    }

    static void waitForText(final String part) throws Exception {
        // Matches a substring, so callers can check just a distinctive part of a longer text.
        waitFor("a text with " + part, () -> widget() instanceof Dialog2 && text().indexOf(part) >= 0);
    }

    /** Waits for a request of this command that holds this field. */
    static void waitForRequest(final int cmd, final String field) throws Exception {
        waitFor("the request " + cmd + " with " + field, () -> {
            // Both the marker and the field must be on the same logged line, so a field in another
            // request does not count; lines logged earlier also match, so a repeat of an identical
            // request passes at once.
            for (String line : serverLog().split("\n")) {
                // For example, cmd 600 with 4="二郎神" matches a line containing "-> 600 {" and that
                // field.
                if (line.indexOf("-> " + cmd + " {") >= 0 && line.indexOf(field) >= 0) {
                    return true;
                }
            }
            return false;
        });
    }

    /** The item of a player list starting with the player's name, then an action for that player. */
    static void chooseFrom(final String player, String action) throws Exception {
        // label() casts the widget to CardMenu, so the instanceof check must come first; && skips
        // the cast otherwise.
        waitFor("a list with " + player, () -> widget() instanceof CardMenu && label(player) != null);
        // Chooses the full label found by its prefix, since the item text goes on past the name.
        choose(label(player));
        pick(action);
    }

    /** Types into a form's field and chooses its OK command. */
    static void type(GameScreen screen, String field, String text) throws Exception {
        ((TextField) field(screen, field)).setString(text);
        // Setting the string directly stands in for typing; the OK command is then fired through
        // LoginJobsTest.command.
        command(screen, "okCommand");
    }

    /** The trade asked of a player is open; its third button cancels it. */
    static void cancelTrade(String player) throws Exception {
        waitFor("the trade", () -> top() instanceof TradeScreen);
        // Waits until request 4000 names the partner in field 176 before pressing any button.
        waitForRequest(4000, "176=\"" + player + "\"");
        // Two RIGHT presses move to the third button from where the trade screen opens.
        key(Canvas.RIGHT);
        key(Canvas.RIGHT);
        fire();
    }

    /** Waits for a menu with this item and chooses it. */
    static void pick(String label) throws Exception {
        waitForMenu(label);
        choose(label);
    }

    static String label(String start) {
        // Returns the first label with this prefix, or null when none matches or the list is
        // empty; the widget must be a CardMenu or the cast fails.
        java.util.Vector labels = ((CardMenu) widget()).labels;
        for (int i = 0; i < labels.size(); i++) {
            if (labels.elementAt(i).toString().startsWith(start)) {
                return labels.elementAt(i).toString();
            }
        }
        return null;
    }

    @Test
    public void test1OwnCardShowsThreeTabs() throws Exception {
        // The map drops a key in a frame in which it pushes something first: press again until it opens.
        pressUntil(Canvas.KEY_NUM7, () -> top().type == 200);
        // The card screen has type 200 and its text is a Dialog2.
        waitFor("the own card", () -> top().type == 200 && widget() instanceof Dialog2);
        PlayerData p = hub().getPlayer();
        // The role and values the stand-in gave in the enter-game reply.
        waitForLog("7=" + p.sex + ", 8=" + p.tribe + ", 9=" + p.getHp() + ",");
        waitForLog("18=" + p.getMaxHp() + ", 19=" + p.getMaxMp() + ",");
        // The role index is tribe * 2 + sex; for example, tribe 1 and sex 0 give index 2, 小龙女.
        String role = new String[] {"紫霞", "至尊宝", "小龙女", "二郎神", "铁扇公主", "牛魔王"}[p.tribe * 2 + p.sex];
        assertTrue(text(), text().startsWith(me + "   1级\n角色: " + role));
        assertTrue(text(), text().indexOf("气血: " + p.getHp() + "/" + p.getMaxHp() + "\n") >= 0);
        assertTrue(text(), text().indexOf("经验: 0/100\n") >= 0 && text().endsWith("PK设置: 关"));
        key(Canvas.RIGHT);
        // The second tab is compared exactly, including its three-space separators and the
        // position (7,9).
        assertEquals(me + "   " + Resources.raceNames[p.tribe] + "   1级\n所在:青石村\n位置: (7,9)", text());
        key(Canvas.RIGHT);
        // The third tab ends with the money and card counts of a fresh guest.
        assertTrue(text(), text().endsWith("银子100两\n携带卡片4种,共8张"));
        back();
        // Opening the card from the map menu instead of the number key shows the same role.
        openMenu(0, 0);
        assertTrue(text().indexOf("角色: " + role) >= 0);
        back();
    }

    @Test
    public void test2CardExchangeAskedAndOffered() throws Exception {
        openMenu(2, 0);
        chooseFrom("二郎神", "名片");
        waitForText("二郎神同意与您交换名片");
        // Request 4512 carries the asked player's name in field 202.
        waitForRequest(4512, "202=\"二郎神\"");
        fire();
        assertEquals(map, top());

        // The server makes 紫霞 offer an exchange; accepting answers 4514 with 198=1.
        serverCommand("exchange 紫霞 " + me);
        waitForMenu("同意");
        assertEquals("紫霞请求与你交换名片", ((Dialog2) top().widgets.elementAt(0)).getText());
        pick("同意");
        waitForText("您与紫霞交换了名片");
        waitForRequest(4514, "198=1");
        fire();
        assertEquals(map, top());

        serverCommand("exchange 铁扇 " + me);
        pick("拒绝");
        assertEquals(map, top());
        // Refusing answers 4514 with 198=0; test8 shows 198=2 when an offer comes during a call.
        waitForRequest(4514, "198=0");
    }

    @Test
    public void test3FriendsViewWriteTradeDeleteAndCardSettings() throws Exception {
        openMenu(1, 1);
        pick("好友名片");
        chooseFrom("二郎神", "查看");
        waitForText("名片:二郎神\n等级:4\n种族:仙族");
        fire();
        waitForText("没有和二郎神的聊天记录");
        fire();
        type(top(), "contentField", "你好");
        waitForText("信息已发出");
        // Request 600 carries the addressee in field 4 and the text in field 31.
        waitForRequest(600, "4=\"二郎神\", 31=\"你好\"");
        fire();
        back();
        pick("交易");
        cancelTrade("二郎神");
        assertEquals(map, top());

        openMenu(1, 1);
        pick("好友名片");
        chooseFrom("二郎神", "删除");
        // The confirmation text is second from the top of the widget stack, under the yes/no menu
        // that pick() chooses from.
        assertEquals("确实删除好友二郎神么?", ((Dialog2) top().widgets.elementAt(top().widgets.size() - 2)).getText());
        pick("否");
        back();
        chooseFrom("紫霞", "删除");
        pick("是");
        // One friend is left, shown as [二郎神] by Vector.toString.
        assertEquals("[二郎神]", ((CardMenu) widget()).labels.toString());
        waitForRequest(4506, "紫霞");
        chooseFrom("二郎神", "删除");
        pick("是");
        // With the last friend gone, the list gives way to a text, and opening the list again
        // shows the same text.
        assertEquals("您的好友列表为空", text());
        back();
        pick("好友名片");
        waitForText("您的好友列表为空");
        back();

        pick("名片设置");
        type(top(), "noteField", "常来玩");
        assertEquals("提交成功", text());
        // Request 4508 carries the note in field 195, with 196=0.
        waitForRequest(4508, "195=\"常来玩\", 196=0");
        fire();
        pick("聊天记录");
        // The chat record holds the message sent earlier in this test, followed by the partner's
        // line.
        waitForText(me + "对二郎神说:你好\n二郎神对" + me + "说:");
        fire();
        back();
        assertEquals(map, top());
    }

    @Test
    public void test4NearbyAndSearchedPlayers() throws Exception {
        openMenu(2, 0);
        chooseFrom("铁扇", "查看");
        waitForText("角色: 铁扇公主");
        assertTrue(text().indexOf("PK设置: 开启") >= 0);
        back();
        pick("交易");
        cancelTrade("铁扇");

        openMenu(2, 2);
        GameScreen search = top();
        // An empty name is stopped on the client: the form stays up and no search request 450
        // appears in the log.
        type(search, "nameField", "");
        assertFalse(hub().isShown());
        assertTrue(serverLog().indexOf("-> 450 {") < 0);
        type(search, "nameField", "紫");
        chooseFrom("紫霞", "写信");
        // The message field is filled on the search screen captured above, not on whatever is on
        // top.
        type(search, "contentField", "在吗");
        waitForText("信息已发出");
        waitForRequest(600, "4=\"紫霞\", 31=\"在吗\"");
        fire();
        back();
        back();
        assertEquals(map, top());

        // An empty zone's roster comes with no names and no sexes: the list says so.
        openMenu(2, 0);
        waitFor("the nearby list", () -> widget() instanceof CardMenu && label("铁扇") != null);
        // Builds a packet for command 551 with field 129 set to 1 and the current map's sub id in
        // field 30, but with no names or sexes.
        PacketWriter roster = new PacketWriter();
        roster.writeInt(1, 551);
        roster.writeInt(129, 1);
        roster.writeInt(30, hub().mapInfo.mapSubId);
        // queue is private, so reflection hands it a ResourceTable parsed from these bytes, and
        // the client handles it like the other packets it receives.
        java.lang.reflect.Method queue = Network.class.getDeclaredMethod("queue", Object.class);
        queue.setAccessible(true);
        queue.invoke(Network.getInstance(), new ResourceTable(roster.toByteArray()));
        waitForText("只有你一个人");
        fire();
        assertEquals(map, top());
    }

    @Test
    public void test5SocialSwitchesToggleAndExplain() throws Exception {
        PlayerData p = hub().getPlayer();
        // Each row holds the menu item, the choice, the expected answer, the request's command, a
        // field that request must hold, and a phrase from the explanation.
        String[][] switches = {
            {"PK  开关", "  打开", "PK开关已被打开。", "1502", "110=1", "PK开关开启才能"},
            {"交易开关", "  拒绝", "交易开关已关闭。", "4006", "182=0", "拒绝交易后"},
            {"语音开关", "  关闭", "语音开关已关闭。", "614", "230=0", "语音开关打开时"},
            {"群聊设定", "  拒绝", "已设定拒绝接受群聊信息。", "1504", "163=0", "设定自动接收群聊信息后"},
            {"名片设置", "  拒绝", "好友开关已关闭。", "4516", "212=0", "好友名片系统"},
        };
        openMenu(0, 2);
        // 返回 ends each round, so the next switch is picked from the switch menu again.
        for (int i = 0; i < switches.length; i++) {
            pick(switches[i][0]);
            pick(switches[i][1]);
            assertEquals(switches[i][2], text());
            waitForRequest(Integer.parseInt(switches[i][3]), switches[i][4]);
            fire();
            pick("  说明");
            assertTrue(text(), text().indexOf(switches[i][5]) >= 0);
            fire();
            pick("  返回");
        }
        // The client's flags match the choices: PK on, the other four off.
        assertTrue(p.pkEnabled && !p.tradeEnabled && !p.voiceEnabled && !p.groupChatEnabled && !p.cardExchangeEnabled);
        // At the evil limit PK cannot be switched off: no packet, the flag stays on.
        p.setCrime(Commands.PK_LOCK_EVIL);
        pick("PK  开关");
        pick("  关闭");
        assertEquals("您的罪恶度已超过100，因此PK开关无法关闭。", text());
        assertTrue(p.pkEnabled);
        fire();
        p.setCrime(Commands.PK_LOCK_EVIL - 1);
        // The on/off choices are still open after the refusal, so PK does not need to be picked
        // again; one below the limit the switch-off goes through.
        pick("  关闭");
        assertEquals("PK开关已关闭。", text());
        waitForRequest(1502, "110=0");
        fire();
        back();
        back();
        assertEquals(map, top());
    }

    @Test
    public void test6VoiceCallsMadeAndTaken() throws Exception {
        openMenu(2, 0);
        chooseFrom("二郎神", "语音");
        // The charge question is the bottom widget, shown before the call is confirmed.
        assertEquals("资费5分钟2元，要语音聊天么？", ((Dialog2) top().widgets.elementAt(0)).getText());
        pick("语音");
        waitForText("正在接通二郎神的语音");
        waitForRequest(610, "226=\"二郎神\"");
        // The client also asks the platform to dial, which shows in its output as a tel: request.
        assertTrue(clientOutput().indexOf("tel:1259") >= 0);
        fire();
        pick("是");
        // Ending the call with 是 sends 617 naming the partner, with 228=1.
        waitForRequest(617, "226=\"二郎神\", 228=1");
        assertEquals(map, top());

        openMenu(2, 0);
        chooseFrom("铁扇", "语音");
        pick("语音");
        waitForText("铁扇关闭了语音。");
        fire();
        assertEquals(map, top());

        // split gives one more piece per tel: in the output; for example, two requests give three
        // pieces, so one new dial adds exactly one.
        int dialled = clientOutput().split("tel:").length;
        serverCommand("call 紫霞 " + me);
        waitForMenu("接受");
        assertEquals("紫霞要求语聊，2元5分钟", ((Dialog2) top().widgets.elementAt(0)).getText());
        pick("接受");
        waitForText("正在接通紫霞的语音");
        waitForRequest(616, "226=\"紫霞\"");
        assertEquals(dialled + 1, clientOutput().split("tel:").length);
        fire();
        pick("是");
        waitForRequest(617, "226=\"紫霞\", 228=1");

        serverCommand("call 二郎神 " + me);
        waitForMenu("拒绝");
        pick("拒绝");
        assertEquals(map, top());
        // This line already passes from the call to 二郎神 at the start of this test, since earlier
        // log lines also match.
        waitForRequest(617, "226=\"二郎神\", 228=1");
    }

    @Test
    public void test7MessagesReachTheInboxAndTheHeartbeatIsAnswered() throws Exception {
        SlotList slots = SlotList.getInstance();
        // The slot count before the message; each stored message adds one.
        int stored = slots.size();
        serverCommand("say 紫霞 " + me + " 晚上见");
        waitFor("the message stored", () -> slots.size() == stored + 1);
        assertTrue(slots.hasUnread());
        openMenu(3, 1);
        waitForMenu("*紫霞");
        pick("*紫霞");
        // A leading * marks an unread entry; once the message is read, the label appears without
        // it.
        assertEquals("紫霞:\n晚上见", text());
        fire();
        assertEquals("紫霞", ((CardMenu) widget()).labels.elementAt(0));
        back();
        serverCommand("system " + me + " 今晚维护");
        waitFor("the notice stored", () -> slots.size() == stored + 2);
        // A system message pops up over the map, and waits in 系统信息.
        waitFor("the message over the map", () -> top() instanceof MessageScreen && top().type == 1000);
        assertEquals("系统信息:\n今晚维护", text());
        back();
        assertEquals(map, top());
        // The notice counts as unread even after its pop-up is closed.
        assertTrue(slots.hasUnread());
        openMenu(3, 0);
        pick("*系统信息");
        assertEquals("系统信息:\n今晚维护", text());
        back();
        back();
        assertEquals(map, top());

        // Silent for 40 s: the keep-alive reports the position (404), the stand-in answers with
        // the heartbeat (405), which is answered (3) and starts the schedule again.
        KeepAliveThread keepAlive = (KeepAliveThread) field(Network.getInstance(), "keepAlive");
        // Moving markTime 40 s into the past triggers the keep-alive without waiting 40 s.
        setField(keepAlive, "markTime", System.currentTimeMillis() - 40000);
        // The report carries the position (7,9) in fields 86 and 87.
        waitForRequest(404, "86=7, 87=9");
        waitForRequest(3, "1=3");
        // The field is read back as a boxed Long; a value under 5 s old shows it was reset on the
        // reply.
        waitFor("the mark reset", () -> System.currentTimeMillis() - (Long) field(keepAlive, "markTime") < 5000);
        assertEquals(1, Network.getInstance().state);
    }

    /** While a call screen is up, an offered exchange and an incoming call are answered busy. */
    @Test
    public void test8OffersWhileInACallAreAnsweredBusy() throws Exception {
        serverCommand("call 紫霞 " + me);
        pick("接受");
        waitForText("正在接通紫霞的语音");
        serverCommand("exchange 二郎神 " + me);
        waitForRequest(4514, "198=2");
        serverCommand("call 铁扇 " + me);
        waitForRequest(617, "226=\"铁扇\", 228=3");
        assertTrue(top() instanceof VoiceChatScreen);
        fire();
        pick("是");
        assertEquals(map, top());
    }

    /**
     * The keep-alive's schedule on a connection that stays silent, its clock (the time of the
     * last packet received) moved back: a position report at 40 s and at 60 s, none between, and
     * the connection dropped at 80 s.
     */
    @Test
    public void test9KeepAliveReportsAt40And60AndDropsAt80() throws Exception {
        // Port 0 picks a free port; the server accepts but never writes, so nothing resets the
        // keep-alive's clock.
        ServerSocket silent = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        final Network net = Network.getInstance();
        net.serverAddress = "socket://127.0.0.1:" + silent.getLocalPort();
        net.connect();
        Socket socket = silent.accept();
        DataInputStream in = new DataInputStream(socket.getInputStream());
        waitFor("the connection", () -> net.isOpen());
        // In the game the login phase's idle timer is off.
        net.close();
        KeepAliveThread keepAlive = (KeepAliveThread) field(net, "keepAlive");
        // Each read gives up after 3 s, so a missing report fails the test instead of hanging it.
        socket.setSoTimeout(3000);
        setField(keepAlive, "markTime", System.currentTimeMillis() - 40000);
        LoginJobsTest.read(in, 404);
        // At 50 s no report is due, so a read with a 1.5 s timeout must end in
        // SocketTimeoutException.
        setField(keepAlive, "markTime", System.currentTimeMillis() - 50000);
        socket.setSoTimeout(1500);
        try {
            in.readByte();
            assertTrue("nothing is sent between 40 s and 60 s", false);
        } catch (SocketTimeoutException e) {
        }
        socket.setSoTimeout(3000);
        setField(keepAlive, "markTime", System.currentTimeMillis() - 60000);
        LoginJobsTest.read(in, 404);
        // At 78 s, and still open 1.2 s later, the connection holds until the 80 s mark is
        // reached.
        setField(keepAlive, "markTime", System.currentTimeMillis() - 78000);
        Thread.sleep(1200);
        assertTrue(net.isOpen());
        setField(keepAlive, "markTime", System.currentTimeMillis() - 80000);
        waitFor("the connection dropped", () -> !net.isOpen(), 3000);
        // read returns -1 because the client closed its end.
        assertEquals(-1, in.read());
        socket.close();
        silent.close();
    }
}
