package unnamed;

import java.util.Vector;

/**
 * The script queue (the manager's scriptQueue): posted requests' lines, run one at a time on the
 * map screen by GameMapScreen.runScriptLine. A line that finishes at once lets the next start on
 * the next frame, or in the same frame when the line called resume().
 */
public class ScriptQueue {
    private final Vector lines = new Vector();
    private FightInfo current = null;
    private boolean resumed = false;

    /** Queues every line of the request after the lines already waiting. */
    public synchronized void post(Request request) {
        for (int i = 0; i < request.lines.size(); i++) {
            lines.addElement(request.lines.elementAt(i));
        }
    }

    /** Lines waiting or running. */
    public synchronized int pendingCount() {
        return lines.size() + (current != null ? 1 : 0);
    }

    /** Lets the next line start in the same frame as the one that just finished. */
    public synchronized void resume() {
        resumed = true;
    }

    /** Drops every line (the map screen is leaving). */
    public synchronized void clear() {
        lines.removeAllElements();
        current = null;
    }

    /** Called by the map screen every frame it is on top: starts lines as the earlier ones end. */
    public void update(GameMapScreen screen) {
        for (int guard = 0; guard < 64; guard++) {
            FightInfo line;
            synchronized (this) {
                if (current != null && !current.done) {
                    return;
                }
                if (current != null && !resumed && guard > 0) {
                    return;
                }
                current = null;
                resumed = false;
                if (lines.isEmpty()) {
                    return;
                }
                current = (FightInfo) lines.elementAt(0);
                lines.removeElementAt(0);
                line = current;
            }
            line.done = false;
            screen.runScriptLine(line);
        }
    }
}
