package unnamed;

/**
 * One script line in the script queue: the command text, and whether it has finished. A line that
 * opens a screen (echo, choice, fight, transfer to another scene...) stays unfinished until that
 * screen or the load marks it done.
 */
public class FightInfo {
    public String line;
    public boolean done = false;

    public FightInfo(String line) {
        this.line = line;
    }
}
