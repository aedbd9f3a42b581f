package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The map view of the loaded scene: the terrain (tile index) and the entities standing on it,
 * painted around the player. It tells its listener (the map screen) of each step.
 */
public class LoadingView {
    /** Tile size in pixels. */
    public static final int TILE = 16;
    /** Fill colour per terrain kind: ground, grass, water, wall, floor, stone. */
    private static final int[] COLORS = { 0x5A8A3C, 0x3E7A2A, 0x3060C0, 0x7A5A3A, 0xB8A070, 0x707070 };

    public final MapObjects objects = new MapObjects(this);
    public ArchiveIndex terrain;
    public GameMapScreen listener;
    /** The entity the view keeps in sight (the player). */
    public MapEntity focus;
    /** Scroll: the map pixel at the screen's top left. */
    public int viewX;
    public int viewY;

    public boolean isInside(int col, int row) {
        return terrain != null && col >= 0 && row >= 0 && col < terrain.cols && row < terrain.rows;
    }

    /** 0 free, 1 blocked; outside the map counts as blocked. */
    public int getTileFlag(int col, int row) {
        if (!isInside(col, row) || terrain.flags == null) {
            return 1;
        }
        return terrain.flags[row][col];
    }

    /** Free to walk onto: inside, not blocked, nobody standing there. */
    public boolean isFree(int col, int row) {
        return getTileFlag(col, row) == 0 && objects.getObjectsAt(col, row).size() == 0;
    }

    /** A step event for the listener (1 finished a step, 2 turned without stepping). */
    public void stepped(int type) {
        if (listener != null) {
            listener.onStepEvent(new GameEvent(type));
        }
    }

    /**
     * Runs the trigger of the tile, if it has one: its lines go to the script queue as one
     * request. True when there was a trigger.
     */
    public boolean checkTrigger(int[] tile) {
        String[] lines;
        if (terrain == null || (lines = terrain.getTrigger(tile[0], tile[1])) == null || listener == null) {
            return false;
        }
        Request request = new Request(Resources.nextId());
        for (int i = 0; i < lines.length; i++) {
            request.addLine(lines[i]);
        }
        listener.hub.scriptQueue.post(request);
        return true;
    }

    /** Scrolls so that the given screen point comes to the middle, kept inside the map. */
    public void centerOn(int x, int y) {
        viewX += x - Commands.screenWidth / 2;
        viewY += y - Commands.screenHeight / 2;
        clampView();
    }

    private void clampView() {
        if (terrain == null) {
            return;
        }
        int maxX = terrain.cols * TILE - Commands.screenWidth;
        int maxY = terrain.rows * TILE - Commands.screenHeight;
        // A map smaller than the screen is centred.
        viewX = maxX < 0 ? maxX / 2 : Math.max(0, Math.min(viewX, maxX));
        viewY = maxY < 0 ? maxY / 2 : Math.max(0, Math.min(viewY, maxY));
    }

    public void paint(Graphics g) {
        if (terrain == null) {
            return;
        }
        if (focus != null) {
            viewX = focus.mapX + focus.width / 2 - Commands.screenWidth / 2;
            viewY = focus.mapY + focus.height / 2 - Commands.screenHeight / 2;
            clampView();
        }
        g.setClip(0, 0, Commands.screenWidth, Commands.screenHeight);
        int firstCol = Math.max(0, viewX / TILE);
        int firstRow = Math.max(0, viewY / TILE);
        int lastCol = Math.min(terrain.cols - 1, (viewX + Commands.screenWidth) / TILE);
        int lastRow = Math.min(terrain.rows - 1, (viewY + Commands.screenHeight) / TILE);
        for (int row = firstRow; row <= lastRow; row++) {
            for (int col = firstCol; col <= lastCol; col++) {
                int kind = terrain.tiles.getCell(col, row);
                int x = col * TILE - viewX;
                int y = row * TILE - viewY;
                g.setColor(COLORS[kind >= 0 && kind < COLORS.length ? kind : 0]);
                g.fillRect(x, y, TILE, TILE);
                g.setColor(0x000000);
                if (terrain.flags[row][col] != 0) {
                    g.drawRect(x + 1, y + 1, TILE - 3, TILE - 3);
                } else {
                    g.drawLine(x, y + TILE - 1, x + 1, y + TILE - 1);
                }
                if (terrain.getTrigger(col, row) != null) {
                    g.setColor(0xF0E060);
                    g.drawRect(x + 3, y + 3, TILE - 7, TILE - 7);
                }
            }
        }
        objects.paint(g, viewX, viewY);
    }

    /** Forgets the scene. */
    public void release() {
        objects.clear();
        terrain = null;
        focus = null;
        viewX = 0;
        viewY = 0;
    }
}
