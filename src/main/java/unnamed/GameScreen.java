package unnamed;

import game.program.SanJie;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Base of every screen on the manager's stack. A screen has an id (type), holds widgets of which
 * one, currentDialog, takes the keys, and gets the manager's calls: setupScreen when pushed,
 * update every frame, handleEvent for its widgets' events, handleMessage for the packets routed to
 * its id, onHide when it leaves the stack.
 */
public class GameScreen {
    public int type;
    public GameScreen2 hub;
    public ActiveScreen currentDialog = null;
    public Vector widgets = new Vector();
    public long tickCount = 0;
    /** The loaded scene's map view, map info and tile index (held by the manager). */
    public LoadingView getLoadingView() {
        return hub.loadingView;
    }

    public ArchiveStore getMapInfo() {
        return hub.mapInfo;
    }

    public ArchiveIndex getArchiveIndex() {
        return hub.archiveIndex;
    }

    /** Battle records waiting to be saved in RmsResult (battle id -> int[3]). */
    public java.util.Hashtable getSlotTable() {
        return hub.slotTable;
    }

    /** Full-screen clip, default font, white: undoes what a clipped or coloured paint left. */
    public void restoreGraphics(Graphics g) {
        g.setClip(0, 0, Commands.screenWidth, Commands.screenHeight);
        g.setFont(javax.microedition.lcdui.Font.getDefaultFont());
        g.setColor(0xFFFFFF);
    }

    /** A full-width band: top y, the given width and height, from the left edge. */
    public Rect createRect(int y, int width, int height) {
        return new Rect(0, y, width, height);
    }

    public GameScreen(int type) {
        this.type = type;
        this.hub = SanJie.mainScreen;
    }

    public void setupScreen() {
    }

    /**
     * Called every frame; keys are live only while this screen is on top. The screen sees the keys
     * first, and the focused widget gets those it did not use.
     */
    public void update(boolean[] keys, Graphics g) {
        if (this == hub.topScreen && !handleKeys(keys) && currentDialog != null && currentDialog.enabled) {
            currentDialog.handleKeys(keys);
        }
        paint(g);
    }

    /** Paints the widgets in the order they were added. */
    public void paint(Graphics g) {
        for (int i = 0; i < widgets.size(); i++) {
            ((ActiveScreen) widgets.elementAt(i)).paint(g);
        }
    }

    /** The screen's own keys; returns true when it used them, so the widget does not get them. */
    public boolean handleKeys(boolean[] keys) {
        return false;
    }

    public void handleEvent(Event event) {
    }

    public void handleMessage(ResourceTable packet) {
    }

    public void onHide() {
    }

    /** Closes this screen. */
    public void close() {
        hub.closeScreen(this, true);
    }

    /** Adds the widget on top; it takes the keys when it is focusable. */
    public void addMenu(ActiveScreen widget) {
        if (widget == null) {
            return;
        }
        widget.owner = this;
        widgets.removeElement(widget);
        widgets.addElement(widget);
        if (widget.focusable) {
            currentDialog = widget;
        }
    }

    /** Removes the widget; the keys go to the topmost focusable widget left. */
    public void removeComponent(ActiveScreen widget) {
        if (widget == null || !widgets.removeElement(widget)) {
            return;
        }
        if (currentDialog == widget) {
            currentDialog = null;
            for (int i = widgets.size() - 1; i >= 0; i--) {
                ActiveScreen w = (ActiveScreen) widgets.elementAt(i);
                if (w.focusable) {
                    currentDialog = w;
                    break;
                }
            }
        }
    }

    /** Gives the keys to a widget of this screen. */
    public void focus(ActiveScreen widget) {
        if (widget != null && widgets.contains(widget)) {
            currentDialog = widget;
        }
    }

    /** A rectangle of the given size centred on the screen. */
    public Rect centeredRect(int width, int height) {
        return new Rect((Commands.screenWidth - width) / 2, (Commands.screenHeight - height) / 2, width, height);
    }

    /** The rectangle of a layout area {width, height[, offset down]}, centred on the screen. */
    public Rect centeredRect(int[] area) {
        Rect rect = centeredRect(area[0], area[1]);
        if (area.length > 2) {
            rect.y += area[2];
        }
        return rect;
    }

    public void drawBackground(Graphics g) {
        g.setColor(Draw.BACKGROUND);
        g.fillRect(0, 0, Commands.screenWidth, Commands.screenHeight);
    }

    /** The background with the screen's title centred at the top. */
    public void drawBackground(Graphics g, String title) {
        drawBackground(g);
        g.setFont(javax.microedition.lcdui.Font.getDefaultFont());
        g.setColor(Draw.TEXT);
        g.drawString(title, Commands.screenWidth / 2, 2, Graphics.TOP | Graphics.HCENTER);
    }

    public PlayerData player() {
        return hub.getPlayer();
    }

    public Network getConnection() {
        return Network.getInstance();
    }

    public SettingsStore getRmsStore() {
        return SettingsStore.getInstance();
    }
}
