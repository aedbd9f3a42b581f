package unnamed;

/**
 * A tile position (col, row) on the map. As the player's `motion` it is also the walking state:
 * the tile being walked to (-1, -1 when none), whether a step is under way, and the facing
 * direction (1 down, 3 left, 5 up, 7 right).
 */
public class Position {
    public int col = -1;
    public int row = -1;
    public boolean moving = false;
    public int direction = 1;

    public Position() {
    }

    public Position(int col, int row) {
        this.col = col;
        this.row = row;
    }

    /** Sets the tile; (-1, -1) clears it. */
    public void set(int col, int row) {
        this.col = col;
        this.row = row;
    }

    /** Ends the step under way and forgets its target tile. */
    public void stop() {
        moving = false;
        col = -1;
        row = -1;
    }
}
