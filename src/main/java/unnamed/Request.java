package unnamed;

import java.util.Vector;

/**
 * A script request: the lines of one script (an NPC's talk, a tile trigger, a server transfer),
 * posted as a whole to the script queue, which runs them in order.
 */
public class Request {
    public int id;
    public Vector lines = new Vector();

    public Request(int id) {
        this.id = id;
    }

    /** Appends one script line. */
    public void addLine(String line) {
        if (line != null) {
            lines.addElement(new FightInfo(line));
        }
    }
}
