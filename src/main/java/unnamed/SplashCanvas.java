/*
 * Shows a full-screen startup sequence, then hands the display to the game screen. run repaints at
 * most once every 40 ms, and each paint steps through phase: phases 1 and 2 draw the brand and
 * slogan on white, phase 3 draws the loading box and centred logo until SanJie.mainScreen reports
 * isLoaded, and phase 4 detects the device, switches the display and ends the loop. Device
 * detection writes platform id, model, screen size and UI flags into Commands, which PacketFactory
 * later reads when it builds the device block and the encryption flag.
 */
package unnamed;

import game.program.SanJie;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class SplashCanvas extends GameCanvas implements Runnable {
    /**
     * All drawing goes into this buffer, not into the g that paint receives; super.paint(g) at the
     * end of paint puts the buffer on screen.
     */
    private Graphics canvasGraphics = getGraphics();
    public Display display;
    private Image logo;
    private int logoWidth;
    private int logoHeight;
    /**
     * Cleared in phase 4, and run leaves its loop after that frame.
     */
    private boolean running = true;
    public Image brandImage;
    public Image sloganImage;
    public Image boxImage;
    /**
     * Grows by 50 per paint until it reaches the slogan width. It only paces the phase change and
     * is never used as a drawing position.
     */
    public int slideOffset;
    /** 状态：1、2=显示商标与口号，3=加载界面，4=结束 */
    public int phase;
    public SanJie game = null;
    /**
     * Counts phase-3 paints only, giving the loading screen its 30-frame minimum.
     */
    private int frameCount = 0;
    public String platform = null;
    /**
     * The height that the brand and slogan are centred within: a fixed 200 on 176-pixel-wide
     * screens, otherwise the canvas height.
     */
    public int contentHeight = 200;

    public SplashCanvas(Display display, SanJie game) {
        super(false);
        setFullScreenMode(true);
        this.display = display;
        this.game = game;
        // Only an initial size; paint re-reads getWidth and getHeight on every frame.
        Commands.screenWidth = getGraphics().getClipWidth();
        Commands.screenHeight = getGraphics().getClipHeight();
        try {
            brandImage = Image.createImage("/monternet.png");   // 商标图片
            sloganImage = Image.createImage("/slogan.png");      // 口号图片
            boxImage = Image.createImage("/bbox50.png"); // 加载界面背景框图片
            logo = Image.createImage("/logo.png");          // logo图片（用于加载界面）
        } catch (IOException ex) {
            // 图片加载失败，不做处理
        }
        // Cached so that phase 3 can centre the logo without asking the image each frame.
        logoWidth = logo.getWidth();
        logoHeight = logo.getHeight();
        slideOffset = 0;
        phase = 1;
    }

    @Override
    public final void run() {
        while (running) {
            try {
                long frameStartTime = System.currentTimeMillis();
                repaint();
                serviceRepaints();

                // 每帧至少间隔40毫秒
                long frameTime = System.currentTimeMillis() - frameStartTime;
                if (frameTime < 40) {
                    // wait needs this object's monitor. Example: a 15 ms frame waits 25 ms, and a
                    // frame of 40 ms or more does not wait at all.
                    synchronized (this) {
                        this.wait(40 - frameTime);
                    }
                }
            } catch (Exception e) {
                // 忽略单帧异常，继续循环
            }
        }
    }

    @Override
    public final void keyRepeated(int keyCode) {
        // 启动界面不处理按键重复事件
    }

    @Override
    public final void keyPressed(int keyCode) {
        // 启动界面不处理按键事件
    }

    @Override
    public final void paint(Graphics g) {
        // Refreshed on every paint, so the layout below always uses the current canvas size.
        if (Commands.screenHeight != getHeight()) {
            Commands.screenHeight = getHeight();
        }
        if (Commands.screenWidth != getWidth()) {
            Commands.screenWidth = getWidth();
        }

        switch (phase) {
            case 1:
            case 2:
                // 商标和口号显示阶段
                if (Commands.screenWidth == 176) {
                    // Fixed height for 176-wide screens; other widths use the real canvas height.
                    contentHeight = 200;
                } else {
                    contentHeight = getHeight();
                }

                // 提前创建游戏主界面
                if (SanJie.mainScreen == null) {
                    SanJie.mainScreen = new GameScreen2(game);
                }

                canvasGraphics.setColor(0xFFFFFF);
                canvasGraphics.setClip(0, 0, getWidth(), getHeight());
                canvasGraphics.fillRect(0, 0, Commands.screenWidth, Commands.screenHeight);

                // The two images are centred as a pair with a 4-pixel gap. Example: contentHeight
                // 200, slogan height 20 and brand height 40 give brand y = (200-20-40)/2 = 70 and
                // slogan y = 70+40+4 = 114.
                canvasGraphics.drawImage(sloganImage,
                        (Commands.screenWidth - sloganImage.getWidth()) / 2,
                        (contentHeight - sloganImage.getHeight() - brandImage.getHeight()) / 2 + brandImage.getHeight() + 4,
                        Graphics.TOP | Graphics.LEFT);

                // Example: slogan width 120 gives offsets 50, 100 and 150 over three frames. The
                // next frame moves to phase 2, and because the offset is still large enough, the
                // frame after that moves to phase 3.
                if (slideOffset < sloganImage.getWidth()) {
                    slideOffset += 50;
                } else {
                    phase++;
                }

                canvasGraphics.drawImage(brandImage,
                        (Commands.screenWidth - brandImage.getWidth()) / 2,
                        (contentHeight - sloganImage.getHeight() - brandImage.getHeight()) / 2,
                        Graphics.TOP | Graphics.LEFT);
                break;

            case 3:
                // 加载界面
                frameCount++;
                canvasGraphics.setColor(0xFFFFFF);
                canvasGraphics.fillRect(0, 0, Commands.screenWidth, Commands.screenHeight);

                canvasGraphics.drawImage(boxImage, 0, 0,
                        Graphics.TOP | Graphics.LEFT);

                // logo居中绘制
                canvasGraphics.drawImage(logo,
                        (Commands.screenWidth - logoWidth) >> 1,
                        (Commands.screenHeight - logoHeight) >> 1,
                        Graphics.TOP | Graphics.LEFT);

                // 等待游戏主界面加载完成，且至少显示30帧，切换到下一阶段
                if (SanJie.mainScreen.isLoaded() && frameCount > 30) {
                    phase++;
                }
                break;

            case 4:
                // Runs before setCurrent, so Commands already holds the device model and flags
                // when the game screen is shown.
                detectPlatform();

                // 切换到游戏主界面
                display.setCurrent(SanJie.mainScreen);

                releaseResources();

                logo = null;
                game.splash = null;
                running = false;  // 停止渲染循环
                break;

            default:
                break;
        }
        // Called in every phase, including the final one, so the last drawn frame still reaches
        // the screen.
        super.paint(g);
    }


    /**
     * Matches the microedition.platform property against known strings in order; a null property
     * falls back to a screen-height test. Example: a null platform with height 120 gives
     * platformId 2 and MotoC650, while a null platform with height 176 leaves platformId
     * unchanged.
     */
    public final void detectPlatform() {
        platform = System.getProperty("microedition.platform");
        if (platform == null) {
            if (Commands.screenHeight >= 116 && Commands.screenHeight <= 128) {
                Commands.platformId = 2;
                Commands.deviceModel = "MotoC650";
            }
        } else if (platform.equals("j2me")) {
            if (Commands.screenHeight == 160) {
                Commands.platformId = 7;
                Commands.deviceModel = "TCLGE55";
            } else {
                Commands.platformId = 1;
                Commands.deviceModel = "j2me";
            }
        } else if (platform.indexOf("SonyEricssonT687") >= 0) {
            Commands.platformId = 3;
            Commands.deviceModel = "SonyEricssonT687";
            Commands.screenWidth = 128;
            Commands.screenHeight = 128;
        } else if (platform.indexOf("SonyEricssonK5") >= 0) {
            Commands.platformId = 4;
            Commands.deviceModel = "SonyEricssonK50X";
            Commands.screenWidth = 128;
            Commands.screenHeight = 160;
        } else if (platform.indexOf("SonyEricssonK300") >= 0) {
            Commands.platformId = 5;
            Commands.deviceModel = "SonyEricssonK300";
            Commands.screenWidth = 128;
            Commands.screenHeight = 128;
        } else if (platform.indexOf("SonyEricssonZ520") >= 0) {
            Commands.platformId = 6;
            Commands.deviceModel = "SonyEricssonZ520";
            Commands.screenWidth = 128;
            Commands.screenHeight = 160;
        }
        // An unmatched non-null platform gives deviceModel the trimmed property string, but only
        // while platformId is still 0.
        if (Commands.platformId == 0 && platform != null) {
            Commands.deviceModel = platform.trim();
        }
        configureDevice();
    }

    /**
     * Sets Commands flags by platformId. Ids 3 to 6 get the same three settings, and any other id
     * passes through the switch with nothing set.
     */
    private void configureDevice() {
        switch (Commands.platformId) {
            case 1: // j2me 默认平台
            case 2: // MotoC650
                Commands.mode = 0;
                Commands.basicMode = true;
                Commands.layoutMode = 2;
                Commands.softKeyLayout = 1;
                // Only the MotoC650 id remaps the soft keys and the fire key to these negative
                // codes.
                if (Commands.platformId == 2) {
                    Commands.leftSoftKey = -21;
                    Commands.rightSoftKey = -22;
                    Commands.fireKey = -23;
                    Commands.remappedSoftKeys = true;
                }
                Commands.basicInput = true;
                Commands.basicRender = true;
                break;
            case 3: // SonyEricssonT687
            case 5: // SonyEricssonK300
                Commands.extendedUi = false;
                Commands.rows = 2;
                Commands.touchBounds = new Rect(0, 0, 15, 15);
                break;
            case 4: // SonyEricssonK50X
            case 6: // SonyEricssonZ520
                Commands.extendedUi = false;
                Commands.rows = 2;
                Commands.touchBounds = new Rect(0, 0, 15, 15);
                break;
        }
        // Applied after the switch, so any platform string containing SonyEricsson, matched above
        // or not, ends with extendedUi and encrypted false.
        if (platform != null && platform.indexOf("SonyEricsson") >= 0) {
            Commands.extendedUi = false;
            Commands.encrypted = false;
        }
        // Called last, once every Commands flag above has been set.
        Resources.buildHelpText();
    }

    /**
     * Drops the image references and then asks for a collection; System.gc is only a request to
     * the VM.
     */
    public final void releaseResources() {
        logo = null;
        brandImage = null;
        sloganImage = null;
        boxImage = null;
        brandImage = null;

        System.gc();
        Thread.yield();
    }
}
