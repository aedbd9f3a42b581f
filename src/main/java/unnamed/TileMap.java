package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A grid of tiles cut from one image: cell value n (from 1) is the n-th tile of the image, counted
 * left to right and row by row; 0 is left empty. An overlay grid, when given, is drawn the same way
 * on top.
 */
public final class TileMap {
    public int x;
    public int y;
    private int[][] cells;
    private int[][] overlay;
    private Image tiles;
    private int tileWidth;
    private int tileHeight;

    public TileMap(int[][] cells, int[][] overlay, Image tiles, int tileWidth, int tileHeight) {
        this.cells = cells;
        this.overlay = overlay;
        this.tiles = tiles;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void paint(Graphics g) {
        paintLayer(g, cells);
        paintLayer(g, overlay);
    }

    private void paintLayer(Graphics g, int[][] layer) {
        if (layer == null || tiles == null) {
            return;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int perRow = Math.max(1, tiles.getWidth() / tileWidth);
        for (int row = 0; row < layer.length; row++) {
            for (int col = 0; col < layer[row].length; col++) {
                int tile = layer[row][col] - 1;
                if (tile < 0) {
                    continue;
                }
                int tx = x + col * tileWidth;
                int ty = y + row * tileHeight;
                g.setClip(clipX, clipY, clipW, clipH);
                g.clipRect(tx, ty, tileWidth, tileHeight);
                g.drawImage(tiles, tx - (tile % perRow) * tileWidth, ty - (tile / perRow) * tileHeight,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /** The cell value at col, row, or -1 outside the grid. */
    public int getCell(int col, int row) {
        if (cells == null || row < 0 || row >= cells.length || col < 0 || col >= cells[row].length) {
            return -1;
        }
        return cells[row][col];
    }
}
