package unnamed;

import game.program.SanJie;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The screen manager: the full-screen Canvas made current after the splash. It holds the screen
 * stack, turns key presses into the keys array the screens read (0 up, 1 down, 2 left, 3 right,
 * 4 fire, 5 left soft key, 6 right soft key / back, 7 the '7' key), and runs the frame loop that
 * updates and paints every screen on the stack, bottom to top.
 */
public final class GameScreen2 extends Canvas implements Runnable {
    public SanJie midlet;
    public final boolean[] keys = new boolean[8];
    private final boolean[] noKeys = new boolean[8];
    /** Keys pressed since the last frame began; each frame takes them into keys. */
    private final boolean[] pressed = new boolean[8];
    private final Vector screens = new Vector();
    public GameScreen topScreen = null;
    public MessageDispatcher dispatcher;
    private PlayerData player = new PlayerData();
    private Hashtable pending = new Hashtable();
    private boolean loaded = false;
    private boolean running = true;
    /** Server texts (608, and 611-613's field 115) waiting to be shown on the map (MessageScreen 910). */
    private Vector messages = new Vector();

    public Vector getMessages() {
        return messages;
    }
    /** The script queue the map screen runs (NPC talk, triggers, transfers). */
    public final ScriptQueue scriptQueue = new ScriptQueue();
    /** The loaded scene: the map view, its map info and its tile index. */
    public final LoadingView loadingView = new LoadingView();
    public final ArchiveStore mapInfo = new ArchiveStore();
    public final ArchiveIndex archiveIndex = new ArchiveIndex();
    /** Battle records not yet saved to RmsResult: battle id -> {exp before, monster, exp change}. */
    public final java.util.Hashtable slotTable = new java.util.Hashtable();
    /** Touch: [0] pressed, [1] dragged since the press. */
    public final boolean[] pointerState = new boolean[2];

    protected void pointerPressed(int x, int y) {
        pointerState[0] = true;
        pointerState[1] = false;
    }

    protected void pointerDragged(int x, int y) {
        pointerState[1] = true;
    }

    protected void pointerReleased(int x, int y) {
        pointerState[0] = false;
        pointerState[1] = false;
    }
    /** Closes the wait dialogs (LoadingScreen) on the stack. */
    public void hideWaiting() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            if (screens.elementAt(i) instanceof LoadingScreen) {
                closeScreen(i, false);
            }
        }
    }
    /** Set when a screen hands the display back from a Form; showNotify then drops the keys held meanwhile. */
    private boolean paused = false;

    public void setPaused(boolean paused) {
        this.paused = paused;
        resetKeys();
    }

    protected void showNotify() {
        if (paused) {
            paused = false;
            resetKeys();
        }
    }

    /** Makes the manager the current Displayable again after a Form; clearKeys drops the keys held. */
    public void restoreScreen(boolean clearKeys) {
        SanJie.getDisplay().setCurrent(this);
        if (clearKeys) {
            resetKeys();
        }
    }

    /** A short key click, played off the frame thread; silent where the device has no tone player. */
    public void playClick() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    javax.microedition.media.Manager.playTone(84, 20, 40);
                } catch (Throwable t) {
                }
            }
        }).start();
    }

    public GameScreen2(SanJie midlet) {
        this.midlet = midlet;
        SanJie.mainScreen = this;
        setFullScreenMode(true);
        dispatcher = new MessageDispatcher(this);
        new Thread(this).start();
    }

    /** True once the start screen is loaded and on the stack. */
    public boolean isLoaded() {
        return loaded;
    }

    public void run() {
        push(new StartScreen());
        loaded = true;
        while (running) {
            long start = System.currentTimeMillis();
            try {
                // While a Form is shown the packets are handled here; otherwise paint does it, so
                // that packets, keys and frames all run on one thread.
                if (isShown()) {
                    repaint();
                    serviceRepaints();
                } else {
                    Network.getInstance().poll();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            long left = 60 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(left > 10 ? left : 10);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        Network.getInstance().poll();
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        synchronized (pressed) {
            for (int i = 0; i < keys.length; i++) {
                keys[i] = pressed[i];
                pressed[i] = false;
            }
        }
        GameScreen top = topScreen;
        for (int i = 0; i < screens.size(); i++) {
            GameScreen screen = (GameScreen) screens.elementAt(i);
            g.setClip(0, 0, getWidth(), getHeight());
            screen.tickCount++;
            try {
                screen.update(screen == top ? keys : noKeys, g);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void push(GameScreen screen) {
        screen.hub = this;
        screens.addElement(screen);
        topScreen = screen;
        resetKeys();
        screen.setupScreen();
    }

    /** Takes the screen off the stack; resumeBelow also drops the keys that closed it. */
    public void closeScreen(GameScreen screen, boolean resumeBelow) {
        if (screens.removeElement(screen)) {
            topScreen = screens.isEmpty() ? null : (GameScreen) screens.lastElement();
            screen.onHide();
        }
        if (resumeBelow) {
            resetKeys();
        }
    }

    public void closeScreen(int index, boolean resumeBelow) {
        if (index >= 0 && index < screens.size()) {
            closeScreen((GameScreen) screens.elementAt(index), resumeBelow);
        }
    }

    /** Closes every screen and shows the given one alone. */
    public void switchScreen(GameScreen screen) {
        while (!screens.isEmpty()) {
            closeScreen(screens.size() - 1, false);
        }
        push(screen);
    }

    /** Closes every screen above the given one. */
    public void returnTo(GameScreen screen) {
        int index = screens.indexOf(screen);
        if (index < 0) {
            return;
        }
        while (screens.size() > index + 1) {
            closeScreen(screens.size() - 1, true);
        }
    }

    /** Requests sent and not answered yet, by request id. */
    public Hashtable getPending() {
        return pending;
    }

    public int getScreenCount() {
        return screens.size();
    }

    public GameScreen screenAt(int index) {
        return index >= 0 && index < screens.size() ? (GameScreen) screens.elementAt(index) : null;
    }

    public int stackIndexOf(GameScreen screen) {
        return screens.indexOf(screen);
    }

    /** The topmost screen whose type is the given id, or null. */
    public GameScreen getObject(int type) {
        for (int i = screens.size() - 1; i >= 0; i--) {
            GameScreen screen = (GameScreen) screens.elementAt(i);
            if (screen.type == type) {
                return screen;
            }
        }
        return null;
    }

    /** Puts the player on the tile the enter-game reply gives. */
    public void setMapPosition(int col, int row) {
        player.setTile(col, row);
    }

    public PlayerData getPlayer() {
        return player;
    }

    public Network getConnection() {
        return Network.getInstance();
    }

    /** Drops this frame's keys; a key pressed after the frame began is kept for the next one. */
    public void resetKeys() {
        for (int i = 0; i < keys.length; i++) {
            keys[i] = false;
        }
    }

    /** Stops the frame loop; destroy also ends the MIDlet. */
    public void quit(boolean destroy) {
        running = false;
        if (destroy) {
            SanJie.mainScreen = null;
            midlet.notifyDestroyed();
        }
    }

    protected void keyPressed(int keyCode) {
        int key = keyIndex(keyCode);
        if (key >= 0) {
            synchronized (pressed) {
                pressed[key] = true;
            }
        }
    }

    protected void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    /**
     * The soft key under the screens' options label (确定, 菜单) gives keys[5], the other keys[6]
     * (返回): layout 0 draws the options on the right soft key, layout 1 on the left.
     */
    private static int softKey(boolean left) {
        return left == (Commands.softKeyLayout == 1) ? 5 : 6;
    }

    private int keyIndex(int keyCode) {
        if (Commands.remappedSoftKeys) {
            if (keyCode == Commands.leftSoftKey) {
                return softKey(true);
            } else if (keyCode == Commands.rightSoftKey) {
                return softKey(false);
            } else if (keyCode == Commands.fireKey) {
                return 4;
            }
        }
        switch (keyCode) {
            case -6:
                return softKey(true);
            case -7:
                return softKey(false);
            case KEY_NUM7:
                return 7;
        }
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return -1;
        }
        switch (action) {
            case UP:
                return 0;
            case DOWN:
                return 1;
            case LEFT:
                return 2;
            case RIGHT:
                return 3;
            case FIRE:
                return 4;
        }
        return -1;
    }
}
