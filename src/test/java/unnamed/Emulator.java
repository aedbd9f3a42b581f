package unnamed;

import static org.junit.Assert.assertTrue;

import game.program.SanJie;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

/**
 * Test harness: runs the MIDlet in MicroEmulator without a window, optionally against the
 * stand-in server in stubs/, and presses keys as a player would.
 */
final class Emulator {
    /** What the client printed, for checking platform requests. */
    static final ByteArrayOutputStream output = new ByteArrayOutputStream();
    static Process server;
    static OutputStream serverInput;
    static final StringBuffer serverLog = new StringBuffer();

    private Emulator() {
    }

    /** Starts the stand-in server on its default ports, with one more area on gamePorts. */
    static void startServer(String... gamePorts) throws Exception {
        String[] command = new String[4 + gamePorts.length];
        command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
        command[1] = "stubs/GameServer.java";
        command[2] = "8338";
        command[3] = "8821";
        System.arraycopy(gamePorts, 0, command, 4, gamePorts.length);
        server = new ProcessBuilder(command).redirectErrorStream(true).start();
        final PrintStream log = new PrintStream(new java.io.FileOutputStream("target/stand-in.log"), true, "UTF-8");
        serverInput = server.getOutputStream();
        final BufferedReader in = new BufferedReader(new InputStreamReader(server.getInputStream(), "UTF-8"));
        Thread reader = new Thread() {
            public void run() {
                try {
                    for (String line; (line = in.readLine()) != null;) {
                        synchronized (serverLog) {
                            serverLog.append(line).append('\n');
                        }
                        log.println(line);
                    }
                } catch (Exception e) {
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                server.destroy();
            }
        });
        waitFor("the stand-in server listening", () -> serverLog().indexOf("stand-in game server") >= 0, 30000);
        System.setProperty("sanjie.host", "127.0.0.1");
    }

    static String serverLog() {
        synchronized (serverLog) {
            return serverLog.toString();
        }
    }

    /** Waits for this text in the stand-in's log (a request is logged as the server reads it). */
    static void waitForLog(final String text) throws Exception {
        waitFor("\"" + text + "\" in the stand-in's log", () -> serverLog().indexOf(text) >= 0);
    }

    /** How many times this text stands in the stand-in's log. */
    static int count(String text) {
        int n = 0;
        for (int i = serverLog().indexOf(text); i >= 0; i = serverLog().indexOf(text, i + 1)) {
            n++;
        }
        return n;
    }

    /** A number field of the last packet of this command in the stand-in's log, sent or received. */
    static int logged(int command, int field) {
        String log = serverLog();
        int at = log.lastIndexOf(command + " {");
        String entry = log.substring(at, log.indexOf('\n', at));
        int f = entry.indexOf(" " + field + "=");
        return Integer.parseInt(entry.substring(f + (" " + field + "=").length()).split("[,}]")[0]);
    }

    /** Types a console line into the stand-in server. */
    static void serverCommand(String line) throws Exception {
        serverInput.write((line + "\n").getBytes("UTF-8"));
        serverInput.flush();
    }

    /** Starts the MIDlet and waits for the start screen. */
    static void startGame() throws Exception {
        final PrintStream console = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                synchronized (output) {
                    output.write(b);
                }
                console.write(b);
            }
        }, true));
        new Thread() {
            public void run() {
                org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "game.program.SanJie"});
            }
        }.start();
        waitFor("the start screen", () -> SanJie.mainScreen != null && SanJie.mainScreen.isShown()
                && SanJie.mainScreen.getObject(209) != null && SanJie.mainScreen.getObject(209).tickCount > 2, 20000);
    }

    static String clientOutput() throws Exception {
        synchronized (output) {
            return output.toString("UTF-8");
        }
    }

    static void waitFor(String what, Callable<Boolean> condition, long millis) throws Exception {
        long until = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what + " (top: " + (SanJie.mainScreen == null ? null : top())
                    + ", focus: " + (SanJie.mainScreen == null || top() == null ? null : widget()) + ")", System.currentTimeMillis() < until);
            Thread.sleep(20);
        }
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        waitFor(what, condition, 10000);
    }

    static GameScreen2 hub() {
        return SanJie.mainScreen;
    }

    static GameScreen top() {
        return SanJie.mainScreen.topScreen;
    }

    /** Waits until the manager has drawn n more frames. */
    static void frames(int n) throws Exception {
        if (!hub().isShown()) {
            // A Form is shown: the manager draws no frames until it comes back.
            Thread.sleep(100);
            return;
        }
        final GameScreen screen = hub().screenAt(0);
        final long until = screen.tickCount + n;
        waitFor(n + " frames", () -> SanJie.mainScreen == null || !SanJie.mainScreen.isShown()
                || SanJie.mainScreen.screenAt(0) != screen || screen.tickCount >= until);
    }

    /** Presses a key as the player would and lets two frames pass. */
    static void press(int keyCode) throws Exception {
        hub().keyPressed(keyCode);
        frames(2);
    }

    static void fire() throws Exception {
        press(hub().getKeyCode(Canvas.FIRE));
    }

    static void back() throws Exception {
        press(-6);
    }

    static void down() throws Exception {
        press(hub().getKeyCode(Canvas.DOWN));
    }

    /**
     * Presses until the press shows: a key pressed while the map's frame runs can be dropped by
     * that frame's resetKeys (the open menu resets the keys every frame).
     */
    static void pressUntil(int keyCode, Callable<Boolean> shown) throws Exception {
        for (int i = 0; i < 5 && !shown.call(); i++) {
            press(keyCode);
        }
        waitFor("the key's effect", shown);
    }

    /** A number field of the map screen. */
    static int menuField(String name) throws Exception {
        return ((Integer) field(hub().getObject(3), name)).intValue();
    }

    /** Slides the map's menu up (right soft key, under 菜单), moves to the group and item and chooses it. */
    static void openMenu(int group, int item) throws Exception {
        waitFor("the menu closed", () -> menuField("menuState") == 0 && top() == hub().getObject(3));
        pressUntil(-7, () -> menuField("menuState") != 0);
        waitFor("the menu open", () -> menuField("menuState") == 3);
        while (menuField("menuIndex") != group) {
            press(hub().getKeyCode(Canvas.RIGHT));
        }
        while (menuField("submenuIndex") != item) {
            press(hub().getKeyCode(Canvas.DOWN));
        }
        pressUntil(hub().getKeyCode(Canvas.FIRE), () -> menuField("menuState") != 3);
    }

    /** The focused widget of the top screen. */
    static ActiveScreen widget() {
        return top().currentDialog;
    }

    /** Moves the focused menu to the item with this label and chooses it. */
    static void choose(String label) throws Exception {
        CardMenu menu = (CardMenu) widget();
        int index = menu.labels.indexOf(label);
        assertTrue("no item " + label + " in " + menu.labels, index >= 0);
        menu.selectItem(((Integer) menu.ids.elementAt(index)).intValue());
        fire();
    }

    /** A private field of a screen, read as a test must to see what it holds. */
    static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** Starts the stand-in server and the game, and enters the map as a new guest (quick start). */
    static GameMapScreen enterAsGuest() throws Exception {
        startServer();
        startGame();
        choose("快速开始");
        waitFor("the guest popup", () -> widget() instanceof Dialog2 && text().indexOf("免费游客") >= 0);
        fire();
        waitFor("the map", () -> hub().getObject(3) != null, 20000);
        return (GameMapScreen) hub().getObject(3);
    }

    /** How many of this card the pack holds. */
    static int held(int cardId) {
        Card card = hub().getPlayer().getItem(cardId);
        return card == null ? 0 : card.count;
    }

    static String text() {
        return ((Dialog2) widget()).getText();
    }
}
