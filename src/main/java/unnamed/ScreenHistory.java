package unnamed;

import java.util.Vector;

/**
 * The history of screens the player came through; the start screen clears it, so that backing
 * out cannot return past it.
 */
public final class ScreenHistory {
    private static Vector stack = new Vector();

    private ScreenHistory() {
    }

    public static Vector getStack() {
        return stack;
    }
}
