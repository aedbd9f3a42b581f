/*
 * Starts the server and the game once, then walks the start screen in name order, each test
 * leaving a start screen on top for the next one. The tests check the menu after the splash, the
 * site and help texts, the area choice that saves the address and closes its connection, and
 * quitting, which stops the screen's loop.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;
import static unnamed.LoginJobsTest.command;

import game.program.SanJie;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The start jobs: the splash hands over to the start screen and its menu, the site and help
 * notices come and go, the one area of the stand-in server is taken at once, and quitting ends
 * the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartJobsTest {
    @BeforeClass
    public static void start() throws Exception {
        startServer();
        startGame();
    }

    @Test
    public void test1SplashHandsOverToTheStartMenu() throws Exception {
        // The hub canvas is the current Displayable, and the splash reference has been dropped.
        assertEquals(hub(), SanJie.getDisplay().getCurrent());
        assertNull(SanJie.instance.splash);
        assertTrue(top() instanceof StartScreen);
        assertEquals(Arrays.asList("快速开始", "选择分区", "官方网站", "游戏说明", "退出游戏"), ((CardMenu) widget()).labels);
        down();
        down();
        // The ids follow the item order: two downs give 3, and one up goes back to 2.
        assertEquals(3, ((CardMenu) widget()).selectedId());
        press(hub().getKeyCode(Canvas.UP));
        assertEquals(2, ((CardMenu) widget()).selectedId());
    }

    @Test
    public void test2SiteNoticeCallsThePlatformAndCloses() throws Exception {
        ActiveScreen menu = widget();
        choose("官方网站");
        assertTrue(text().indexOf("官方网站") >= 0);
        // The request to the platform shows in the client output while the notice is up.
        assertTrue(clientOutput().indexOf("http://wap.game.example/f/reg/login.aspx?id=2") >= 0);
        fire();
        assertEquals(menu, widget());
        // Closing the notice leaves only the menu widget on the screen.
        assertEquals(1, top().widgets.size());
    }

    @Test
    public void test3HelpShowsItsTextsThenTheMenu() throws Exception {
        ActiveScreen menu = widget();
        choose("游戏说明");
        assertEquals(Resources.helpText, text());
        fire();
        assertEquals(Resources.aboutText, text());
        back();
        assertEquals(menu, widget());
    }

    @Test
    public void test3bOneAreaIsTakenAndItsConnectionClosed() throws Exception {
        choose("选择分区");
        waitFor("the registration screen", () -> top() instanceof RegisterScreen2);
        // The area's address is saved in the record store under RmsAreaIP before anything is
        // chosen.
        assertEquals("127.0.0.1:8821", top().getRmsStore().getString("RmsAreaIP"));
        waitFor("the area list's connection closed", () -> !Network.getInstance().isOpen());
        // Refusing leads to the login menu, which offers 注册帐户.
        command(top(), "refuseCommand");
        waitFor("the login menu", () -> top() instanceof StartScreen && ((CardMenu) widget()).labels.contains("注册帐户"));
    }

    @Test
    public void test4QuitEndsTheMidlet() throws Exception {
        GameScreen start = top();
        choose("退出游戏");
        assertNull(SanJie.mainScreen);
        // The tick count stays the same over 300 ms, so the screen's loop has stopped.
        long ticks = start.tickCount;
        Thread.sleep(300);
        assertEquals(ticks, start.tickCount);
    }
}
