package unnamed;

/**
 * One stored message of the SlotList: who sent it, its text, its kind (0 chat, 1 system, 2 with
 * extra text, 3, 4 with a target name and id) and whether it was read. Each gets the next id.
 */
public final class CacheEntry {
    public int id = SlotList.nextId();
    public boolean acquired = false;
    public String name;
    public String text;
    public boolean read;
    public int kind;
    public String extra;
    public String targetName;
    public int targetId;

    /** The message as the inbox and the map's popup show it: sender, text, then extra and target. */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(name).append(":\n").append(this.text == null ? "" : this.text);
        if (extra != null) {
            buffer.append("\n").append(extra);
        }
        if (targetName != null) {
            buffer.append("\n").append(targetName);
        }
        return buffer.toString();
    }
}
