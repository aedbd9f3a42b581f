package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** The entities standing on a map view (player, NPCs, other players), in the order placed. */
public class MapObjects {
    public final Vector entities = new Vector();
    private final LoadingView view;

    public MapObjects(LoadingView view) {
        this.view = view;
    }

    /** Puts the entity on the tile, adding it to the map when it is not on it yet. */
    public void place(MapEntity entity, int col, int row) {
        if (entity == null) {
            return;
        }
        entity.view = view;
        entity.setTile(col, row);
        synchronized (entities) {
            if (!entities.contains(entity)) {
                entities.addElement(entity);
            }
        }
    }

    public void remove(MapEntity entity) {
        synchronized (entities) {
            entities.removeElement(entity);
        }
    }

    /** The first entity with this name, or null. */
    public MapEntity find(String name) {
        synchronized (entities) {
            for (int i = 0; i < entities.size(); i++) {
                MapEntity e = (MapEntity) entities.elementAt(i);
                if (e.name != null && e.name.equals(name)) {
                    return e;
                }
            }
        }
        return null;
    }

    /** The entities standing on the tile (empty when none). */
    public Vector getObjectsAt(int col, int row) {
        Vector found = new Vector();
        synchronized (entities) {
            for (int i = 0; i < entities.size(); i++) {
                MapEntity e = (MapEntity) entities.elementAt(i);
                if (e.col == col && e.row == row) {
                    found.addElement(e);
                }
            }
        }
        return found;
    }

    /** One frame of movement for every entity. */
    public void update() {
        MapEntity[] all;
        synchronized (entities) {
            all = new MapEntity[entities.size()];
            entities.copyInto(all);
        }
        for (int i = 0; i < all.length; i++) {
            all[i].update();
        }
    }

    public void clear() {
        synchronized (entities) {
            entities.removeAllElements();
        }
    }

    /** Paints the entities, those further down the map last so they stand in front. */
    public void paint(Graphics g, int viewX, int viewY) {
        MapEntity[] all;
        synchronized (entities) {
            all = new MapEntity[entities.size()];
            entities.copyInto(all);
        }
        for (int i = 1; i < all.length; i++) {
            MapEntity e = all[i];
            int j = i - 1;
            while (j >= 0 && all[j].mapY > e.mapY) {
                all[j + 1] = all[j];
                j--;
            }
            all[j + 1] = e;
        }
        for (int i = 0; i < all.length; i++) {
            all[i].paint(g, viewX, viewY);
        }
    }
}
