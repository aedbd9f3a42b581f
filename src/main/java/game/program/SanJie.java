package game.program;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen2;
import unnamed.ImageLoader;
import unnamed.SplashCanvas;

/**
 * The MIDlet. It shows the splash, which creates the screen manager and hands over to it.
 */
public class SanJie extends MIDlet {
    /** The screen manager, created by the splash. */
    public static GameScreen2 mainScreen = null;
    public static SanJie instance = null;
    public SplashCanvas splash = null;

    public SanJie() {
        instance = this;
    }

    public static Display getDisplay() {
        return Display.getDisplay(instance);
    }

    protected void startApp() {
        if (mainScreen != null) {
            getDisplay().setCurrent(mainScreen);
            return;
        }
        if (splash == null) {
            splash = new SplashCanvas(getDisplay(), this);
            getDisplay().setCurrent(splash);
            new Thread(splash).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (mainScreen != null) {
            mainScreen.quit(false);
        }
    }

    /** Drops the cached images, so that memory is given back before a large screen loads. */
    public void releaseCache() {
        ImageLoader.clearCache();
        System.gc();
    }

}
