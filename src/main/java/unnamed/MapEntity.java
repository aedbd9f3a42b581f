package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Something standing on a map tile: the player, an NPC or another player (MapMember). It keeps its
 * tile and its pixel place on the map; getX/getY give that place on the screen.
 */
public class MapEntity {
    public String name;
    public int col;
    public int row;
    /** Pixel place on the map (left, top). */
    public int mapX;
    public int mapY;
    public int width = LoadingView.TILE;
    public int height = LoadingView.TILE + 8;
    public Image image;
    /** Drawn instead of the image when there is none. */
    public int color = 0xC0C0C0;
    /** Facing: 1 down, 3 left, 5 up, 7 right. */
    public int facing = 1;
    public LoadingView view;

    public MapEntity(String name, Image image) {
        this.name = name;
        this.image = image;
    }

    public int[] getTile() {
        return new int[] { col, row };
    }

    /** Puts the entity on a tile (feet on the tile, head above it). */
    public void setTile(int col, int row) {
        this.col = col;
        this.row = row;
        mapX = col * LoadingView.TILE + (LoadingView.TILE - width) / 2;
        mapY = (row + 1) * LoadingView.TILE - height;
    }

    public int getX() {
        return view == null ? mapX : mapX - view.viewX;
    }

    public int getY() {
        return view == null ? mapY : mapY - view.viewY;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** One frame of the entity's own movement; nothing for entities that stand still. */
    public void update() {
    }

    /**
     * Paints at the screen place given by the view's scroll: a figure facing its way, and over it
     * the image's frame for that way (the image holds four frames stacked: down, left, up, right),
     * standing on the tile.
     */
    public void paint(Graphics g, int viewX, int viewY) {
        int x = mapX - viewX;
        int y = mapY - viewY;
        g.setColor(color);
        g.fillRoundRect(x + 2, y + 2, width - 4, height - 4, 6, 6);
        g.setColor(0);
        g.drawRoundRect(x + 2, y + 2, width - 5, height - 5, 6, 6);
        // A dot shows which way it faces.
        int cx = x + width / 2;
        int cy = y + height / 2;
        if (facing == 1) {
            cy += 5;
        } else if (facing == 5) {
            cy -= 5;
        } else if (facing == 3) {
            cx -= 4;
        } else if (facing == 7) {
            cx += 4;
        }
        g.fillRect(cx - 1, cy - 1, 3, 3);
        if (image != null) {
            int frameHeight = image.getHeight() / 4;
            int frame = facing == 3 ? 1 : facing == 5 ? 2 : facing == 7 ? 3 : 0;
            int left = x + (width - image.getWidth()) / 2;
            int top = y + height - frameHeight;
            g.setClip(left, top, image.getWidth(), frameHeight);
            g.drawImage(image, left, top - frame * frameHeight, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, Commands.screenWidth, Commands.screenHeight);
        }
        if (name != null && !(this instanceof PlayerData)) {
            g.setColor(0xFFFFFF);
            g.drawString(name, x + width / 2, y - 1, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }
}
