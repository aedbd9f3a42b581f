/*
 * Holds a rectangle as four public mutable ints, a top-left corner plus a size, which callers read
 * and change directly without any checks.
 */
package unnamed;

/** A rectangle on the screen. */
public final class Rect {
    public int x;
    public int y;
    public int width;
    public int height;

    /**
     * Overwrites all four fields in place, so one Rect can be reused.
     */
    public void set(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public Rect() {
    }

    public Rect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
