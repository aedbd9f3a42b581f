package unnamed;

import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import org.junit.Test;

/** The guest job: quick start with no saved account enters the map as a new guest. */
public class GuestJobTest {
    @Test
    public void quickStartWithoutAccountEntersAsGuest() throws Exception {
        startServer();
        startGame();
        choose("快速开始");
        waitFor("the guest popup", () -> widget() instanceof Dialog2 && text().indexOf("免费游客") >= 0);
        fire();
        waitFor("the map", () -> hub().getObject(3) != null, 20000);
        waitFor("the request in the log", () -> serverLog().indexOf("-> 3005 {1=3005, 4=\"\", 5=\"\"") >= 0);
        assertTrue(hub().getPlayer().name.startsWith("游客"));
    }
}
