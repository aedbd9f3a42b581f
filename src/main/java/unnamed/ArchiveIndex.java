package unnamed;

import java.util.Hashtable;

/**
 * The scene's tile index: the terrain grid (cell value = terrain kind, which also keys the
 * encounter table), the walk flags (0 free, 1 blocked) and the tile triggers (script lines run
 * when the player steps on the tile). The map view paints and walks on it as its `terrain`.
 */
public class ArchiveIndex {
    public int cols;
    public int rows;
    public TileMap tiles;
    public int[][] flags;
    /** "col,row" -> String[] script lines. */
    public final Hashtable triggers = new Hashtable();

    public void setGrid(int[][] cells, int[][] flags) {
        this.rows = cells.length;
        this.cols = rows > 0 ? cells[0].length : 0;
        this.tiles = new TileMap(cells, null, null, LoadingView.TILE, LoadingView.TILE);
        this.flags = flags;
    }

    public void addTrigger(int col, int row, String[] lines) {
        triggers.put(col + "," + row, lines);
    }

    public String[] getTrigger(int col, int row) {
        return (String[]) triggers.get(col + "," + row);
    }

    public void clear() {
        cols = 0;
        rows = 0;
        tiles = null;
        flags = null;
        triggers.clear();
    }
}
