package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import game.program.SanJie;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The start jobs, in MicroEmulator without a window: the splash hands over to the start screen and
 * its menu, the site and help notices come and go, and quitting ends the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartJobsTest {
    private static final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private static StartScreen start;

    @BeforeClass
    public static void startEmulator() throws Exception {
        final PrintStream console = System.out;
        System.setOut(new PrintStream(new java.io.OutputStream() {
            public void write(int b) {
                output.write(b);
                console.write(b);
            }
        }, true));
        new Thread() {
            public void run() {
                org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "game.program.SanJie"});
            }
        }.start();
        for (int i = 0; i < 200 && (SanJie.mainScreen == null || !SanJie.mainScreen.isShown()); i++) {
            Thread.sleep(50);
        }
        start = (StartScreen) SanJie.mainScreen.getObject(209);
        frames(3);
    }

    /** Waits until the manager has drawn n more frames. */
    static void frames(int n) throws InterruptedException {
        long until = start.tickCount + n;
        for (int i = 0; i < 100 && start.tickCount < until; i++) {
            Thread.sleep(20);
        }
    }

    static void press(int keyCode) throws InterruptedException {
        SanJie.mainScreen.keyPressed(keyCode);
        frames(2);
    }

    static CardMenu menu() {
        return (CardMenu) start.currentDialog;
    }

    @Test
    public void test1SplashHandsOverToTheStartMenu() throws Exception {
        assertTrue(SanJie.mainScreen.isLoaded());
        assertEquals(SanJie.mainScreen, SanJie.getDisplay().getCurrent());
        assertNull(SanJie.instance.splash);
        String[] expected = {"快速开始", "选择分区", "官方网站", "游戏说明", "退出游戏"};
        assertEquals(expected.length, menu().labels.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], menu().labels.elementAt(i));
        }
        int down = SanJie.mainScreen.getKeyCode(Canvas.DOWN);
        press(down);
        press(down);
        assertEquals(3, menu().getSelectedIndex());
        press(SanJie.mainScreen.getKeyCode(Canvas.UP));
        assertEquals(2, menu().getSelectedIndex());
    }

    @Test
    public void test2SiteNoticeCallsThePlatformAndCloses() throws Exception {
        CardMenu main = menu();
        main.selectItem(3);
        press(SanJie.mainScreen.getKeyCode(Canvas.FIRE));
        assertTrue(start.currentDialog instanceof Dialog2);
        assertTrue(((Dialog2) start.currentDialog).getText().indexOf("官方网站") >= 0);
        assertTrue(output.toString("UTF-8").indexOf("http://wap.game.example/f/reg/login.aspx?id=2") >= 0);
        press(SanJie.mainScreen.getKeyCode(Canvas.FIRE));
        assertEquals(main, start.currentDialog);
        assertFalse(start.widgets.contains(main) && start.widgets.size() > 1);
    }

    @Test
    public void test3HelpShowsItsTextsThenTheMenu() throws Exception {
        CardMenu main = menu();
        main.selectItem(4);
        press(SanJie.mainScreen.getKeyCode(Canvas.FIRE));
        assertEquals(Resources.helpText, ((Dialog2) start.currentDialog).getText());
        press(SanJie.mainScreen.getKeyCode(Canvas.FIRE));
        assertEquals(Resources.aboutText, ((Dialog2) start.currentDialog).getText());
        press(-7);
        assertEquals(main, start.currentDialog);
    }

    @Test
    public void test4QuitEndsTheMidlet() throws Exception {
        GameScreen2 manager = SanJie.mainScreen;
        menu().selectItem(5);
        press(manager.getKeyCode(Canvas.FIRE));
        assertNull(SanJie.mainScreen);
        long ticks = start.tickCount;
        Thread.sleep(300);
        assertEquals(ticks, start.tickCount);
    }
}
