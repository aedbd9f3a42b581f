package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/** A non-player character on the map: its id (for NPC trade), name and script lines. */
public class Npc extends MapEntity {
    public int id;
    private final Vector scripts = new Vector();

    public Npc(int id, String name, Image image) {
        super(name, image);
        this.id = id;
        this.color = 0xE0B050;
    }

    public void addScript(String line) {
        scripts.addElement(line);
    }

    public int getScriptCount() {
        return scripts.size();
    }

    public String getScript(int index) {
        return (String) scripts.elementAt(index);
    }
}
