/*
 * Drives the login flow against the local game server started with one extra area port, 8822. Each
 * test starts from the screen the previous one left, so the name-ordered run is part of the setup.
 * command fires a Form's soft-key command by reading the screen's private Command field and
 * passing it to the screen's CommandListener. formText flattens the shown Form into one searchable
 * string, and read takes framed packets from a second raw socket. The tests check RMS values,
 * logged packets and which screen or dialog is on top.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import game.program.SanJie;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The login jobs against the stand-in server: the area list, registration with its error prompts,
 * entering an account, the server notices, and starting the game into the map.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginJobsTest {
    @BeforeClass
    public static void start() throws Exception {
        startServer("8822");
        startGame();
    }

    /** Chooses a Form command as the player would with a soft key. */
    static void command(GameScreen screen, String name) throws Exception {
        // The current Form is read before the command runs, so the listener gets the Form the soft
        // key belongs to even if the command switches the display.
        final Displayable form = SanJie.getDisplay().getCurrent();
        ((javax.microedition.lcdui.CommandListener) screen).commandAction((Command) field(screen, name), form);
        // Two frames give the manager time to show whatever the command opened.
        frames(2);
    }

    static String formText() {
        Form form = (Form) SanJie.getDisplay().getCurrent();
        // The result starts with the title, then each item after a '|': a StringItem adds its text
        // and any other item its label. A title 注册 with one prompt gives "注册|prompt", so tests can
        // use indexOf, startsWith or endsWith.
        StringBuffer text = new StringBuffer(form.getTitle());
        for (int i = 0; i < form.size(); i++) {
            text.append('|').append(form.get(i) instanceof javax.microedition.lcdui.StringItem
                    ? ((javax.microedition.lcdui.StringItem) form.get(i)).getText() : form.get(i).getLabel());
        }
        return text.toString();
    }

    /**
     * Sets the text fields directly through reflection, with no typing; the field names must match
     * the screen's private fields or getDeclaredField throws.
     */
    static void fillIn(GameScreen screen, String nameField, String name, String passwordField, String password) throws Exception {
        ((TextField) field(screen, nameField)).setString(name);
        ((TextField) field(screen, passwordField)).setString(password);
    }

    /** Walks the registration forms with a name and password; the agreement is accepted. */
    static void register(String name, String password) throws Exception {
        // Accepting the agreement comes before filling in, so the caller continues from whatever
        // okCommand opens next: an error prompt or the role form.
        waitFor("the registration screen", () -> top() instanceof RegisterScreen2);
        GameScreen register = top();
        command(register, "agreeCommand");
        fillIn(register, "nicknameField", name, "passwordField", password);
        command(register, "okCommand");
    }

    static CardMenu waitForMenu(final String label) throws Exception {
        // Used as a marker that a given menu is up; the returned menu is then driven with
        // selectItem and fire.
        waitFor("a menu with " + label, () -> widget() instanceof CardMenu && ((CardMenu) widget()).labels.contains(label));
        return (CardMenu) widget();
    }

    @Test
    public void test1AreaListIsChosenAndStored() throws Exception {
        choose("选择分区");
        CardMenu areas = waitForMenu("返回");
        assertEquals(3, areas.labels.size());
        areas.selectItem(1);
        fire();
        assertEquals("127.0.0.1:8822", top().getRmsStore().getString("RmsAreaIP"));
        assertEquals("socket://127.0.0.1:8822", Commands.serverAddress);
        // No account is saved yet, so registration opens over the login menu.
        waitFor("the registration screen", () -> top() instanceof RegisterScreen2);
        // The login menu stays underneath as the focused dialog of screen 209 while registration
        // is on top.
        assertTrue(((CardMenu) hub().getObject(209).currentDialog).labels.contains("注册帐户"));
    }

    @Test
    public void test2RegistrationPromptsThenSavesTheAccount() throws Exception {
        // The registration screen is the one the first test left open.
        GameScreen register = top();
        // Nine bytes: four characters above 0xFF and one letter.
        register("三界传说a", "1234");
        // Each refusal shows as a Form; backCommand returns to the entry form before the fields
        // are filled again.
        assertTrue(formText().indexOf("您的昵称长度超过4个汉字") >= 0);
        command(register, "backCommand");
        fillIn(register, "nicknameField", "hero", "passwordField", "123");
        command(register, "okCommand");
        // Three characters are below the four-character minimum, so this prompt shows instead of
        // the role form.
        assertTrue(formText().indexOf("密码长度不能少于4位") >= 0);
        command(register, "backCommand");
        fillIn(register, "nicknameField", "hero", "passwordField", "1234");
        command(register, "okCommand");
        ((ChoiceGroup) field(register, "roleChoice")).setSelectedIndex(2, true);
        // Role index 2 was selected, and the result dialog must name 二郎神.
        command(register, "okCommand");
        waitFor("the registration result", () -> widget() instanceof Dialog2 && text().indexOf("成功注册") >= 0);
        assertTrue(text().indexOf("二郎神") >= 0);
        // The logged request carries the nickname in field 4 and the password in field 5.
        waitForLog("-> 200 {1=200, 4=\"hero\", 5=\"1234\"");
        fire();
        // The account is in RMS once the result dialog is closed.
        assertEquals("hero", top().getRmsStore().getString("RmsUserName"));
        assertEquals("1234", top().getRmsStore().getString("RmsPassword"));
        // Logging in goes on from the area list.
        CardMenu areas = waitForMenu("返回");
        // Picking the same area again logs in with the saved account and reaches the menu holding
        // 开始游戏.
        areas.selectItem(1);
        fire();
        waitForMenu("开始游戏");
    }

    @Test
    public void test3TakenNameShowsTheReason() throws Exception {
        choose("注册帐户");
        register("hero", "5678");
        GameScreen register = top();
        // register already submitted the name; this okCommand confirms the role form with its
        // default role.
        command(register, "okCommand");
        // The refusal comes as a dialog over the same registration screen, and its text must not
        // be the success text.
        waitFor("the refusal", () -> widget() instanceof Dialog2 && top() == register);
        assertTrue(text().length() > 0 && text().indexOf("成功注册") < 0);
        fire();
        assertTrue(formText().startsWith("注册"));
        // Two backs unwind the role form and the entry form, returning to StartScreen.
        command(register, "backCommand");
        command(register, "backCommand");
        waitFor("the login menu", () -> top() instanceof StartScreen);
    }

    @Test
    public void test4WrongPasswordShowsTheNotice() throws Exception {
        choose("输入帐号");
        waitFor("the account form", () -> top() instanceof RegisterScreen);
        fillIn(top(), "nameField", "hero", "passwordField", "");
        command(top(), "okCommand");
        // An empty password is refused on the form before anything is sent.
        assertTrue(formText().endsWith("帐号和密码都不能为空"));
        fillIn(top(), "nameField", "hero", "passwordField", "9999");
        command(top(), "okCommand");
        // The entered password is saved to RMS at once, before the server has answered.
        assertEquals("9999", SettingsStore.getInstance().getString("RmsPassword"));
        // 确定 goes on to the login with the entered account.
        waitFor("the notice", () -> top() instanceof Notice);
        fire();
        waitFor("the start screen", () -> top() instanceof StartScreen);
    }

    @Test
    public void test5EnteredAccountStartsTheGame() throws Exception {
        // A session of the same role elsewhere makes the server ask first (3008).
        Socket other = new Socket("127.0.0.1", 8822);
        // The timeout makes read throw instead of hanging if an expected packet never comes.
        other.setSoTimeout(10000);
        OutputStream out = other.getOutputStream();
        DataInputStream in = new DataInputStream(other.getInputStream());
        out.write(PacketFactory.login("hero", "1234"));
        // Field 172 of the 3004 reply holds the server ids; the raw session enters the first of
        // them and waits for 3007.
        int[] servers = read(in, 3004).readIntArray(172);
        out.write(PacketFactory.enterServer("hero", "1234", servers[0], null, null));
        read(in, 3007);

        waitForMenu("输入帐号");
        choose("输入帐号");
        waitFor("the account form", () -> top() instanceof RegisterScreen);
        fillIn(top(), "nameField", "hero", "passwordField", "1234");
        command(top(), "okCommand");
        CardMenu list = waitForMenu("返回");
        // The server list menu has four labels; selectItem(0) picks the entry whose id is 0.
        assertEquals(4, list.labels.size());
        list.selectItem(0);
        fire();
        // Because the raw session already holds the role, the client asks a question first;
        // confirming sends 3009, and the raw session then receives 3006.
        waitFor("the question", () -> top() instanceof Dialog);
        fire();
        waitForLog("-> 3009");
        assertEquals(3006, read(in, 3006).readInt(1));
        // The raw session is closed before waiting for the map.
        other.close();
        waitFor("the map", () -> hub().getObject(3) != null, 20000);
        // The server the client saved is the first id from the raw session's 3004 reply.
        assertEquals(servers[0], top().getRmsStore().getInt("RmsSrvID"));
        assertEquals("hero", hub().getPlayer().name);
    }

    @Test
    public void test6QuickStartUsesTheSavedServer() throws Exception {
        // The player leaves, and the game is launched again in a new process.
        Network.getInstance().disconnect();
        // launchCount is static and survives in this JVM, so it is reset along with the network
        // connection to make the new StartScreen act as a fresh launch.
        StartScreen.launchCount = 0;
        hub().switchScreen(new StartScreen());
        // Only log text written after this offset is checked, so packets from earlier tests cannot
        // satisfy the asserts.
        final int sent = serverLog().length();
        choose("快速开始");
        waitFor("the map", () -> hub().getObject(3) != null, 20000);
        String log = serverLog().substring(sent);
        // Quick start sends 3005 with the saved name and sends no 3002.
        assertTrue(log.indexOf("-> 3005 {1=3005, 4=\"hero\"") >= 0);
        assertTrue(log.indexOf("-> 3002") < 0);
    }

    /** Reads packets from a raw session until one of this command comes. */
    static ResourceTable read(DataInputStream in, int command) throws Exception {
        while (true) {
            byte[] header = new byte[8];
            in.readFully(header);
            // The int at offset 0 of the header is the whole frame length, header included: a
            // length of 20 reads 12 more bytes after the 8 already read.
            byte[] frame = new byte[ByteReader.readInt(header, 0)];
            System.arraycopy(header, 0, frame, 0, 8);
            in.readFully(frame, 8, frame.length - 8);
            ResourceTable packet = new ResourceTable(frame);
            // Field 1 of every packet is its command; packets with other commands are dropped.
            if (packet.readInt(1) == command) {
                return packet;
            }
        }
    }
}
