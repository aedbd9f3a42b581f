package unnamed;

import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import org.junit.Test;

/** The guest job: quick start with no saved account enters the map as a new guest. */
public class GuestJobTest {
    @Test
    public void quickStartWithoutAccountEntersAsGuest() throws Exception {
        enterAsGuest();
        waitForLog("-> 3005 {1=3005, 4=\"\", 5=\"\"");
        assertTrue(hub().getPlayer().name.startsWith("游客"));
    }
}
