package unnamed;

/** The images and text tables the screens show. */
public final class Resources {
    /** The game help, built for the device's keys by buildHelpText. */
    public static String helpText = null;
    public static String aboutText = "三界传说\n\n在三界之中行走、交谈、战斗，收集卡片，结交朋友。\n\n本游戏为多人在线的连网游戏，需要连接游戏服务器。";
    private static int lastId = 0;

    /** A new id for a script request. */
    public static synchronized int nextId() {
        return ++lastId;
    }
    /** The map menu: one label group per menu icon (the menu's order of screens). */
    public static String[][] menuLabels = {
        { "我的名片", "同场玩家", "社交设置" },
        { "排行榜", "好友列表" },
        { "附近玩家", "人物状态", "查找玩家" },
        { "系统信息", "收件箱", "其它信息" },
        { "游戏帮助", "关于游戏", "系统菜单" },
    };
    /** Left edge of each group's label panel, under its icon. */
    public static int[] spriteIndexes = { 3, 27, 51, 75, 99 };
    /** Two images per head (one per sex): /role/hero0..5.png. */
    public static javax.microedition.lcdui.Image[] heroImages = loadHeroImages();
    /** Soft-key labels the map draws in the bottom corners, and the unread-message mark. */
    public static javax.microedition.lcdui.Image optionImage = labelImage("菜单", 0xFFFFFF);
    public static javax.microedition.lcdui.Image okImage = labelImage("确定", 0xFFFFFF);
    public static javax.microedition.lcdui.Image returnImage = labelImage("返回", 0xFFFFFF);
    public static javax.microedition.lcdui.Image messageImage = labelImage("信息", 0xFBEC03);

    private static javax.microedition.lcdui.Image[] loadHeroImages() {
        javax.microedition.lcdui.Image[] images = new javax.microedition.lcdui.Image[6];
        try {
            for (int i = 0; i < images.length; i++) {
                images[i] = ImageLoader.loadImage("/role/hero" + i + ".png");
            }
        } catch (Throwable e) {
            // No display yet: the entities are drawn as figures.
        }
        return images;
    }

    /** A small framed label image drawn with the default font. */
    private static javax.microedition.lcdui.Image labelImage(String text, int color) {
        try {
            return drawLabel(text, color);
        } catch (Throwable e) {
            // No display yet (a test without a device): the map does not paint then.
            return null;
        }
    }

    private static javax.microedition.lcdui.Image drawLabel(String text, int color) {
        javax.microedition.lcdui.Font font = javax.microedition.lcdui.Font.getDefaultFont();
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(font.stringWidth(text) + 6, font.getHeight() + 4);
        javax.microedition.lcdui.Graphics g = image.getGraphics();
        g.setColor(Draw.PANEL);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Draw.BORDER);
        g.drawRect(0, 0, image.getWidth() - 1, image.getHeight() - 1);
        g.setColor(color);
        g.setFont(font);
        g.drawString(text, 3, 2, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
        return image;
    }
    /** Low memory: a battle lets the cached pictures go while it runs. */
    public static void releaseMapImages() {
        ImageLoader.clearCache();
        System.gc();
    }

    /**
     * Low memory: when the battle is over its pictures leave the cache, so the map's pictures,
     * loaded again through the cache as the map draws them, have the room.
     */
    public static void reloadMapImages() {
        ImageLoader.clearCache();
        System.gc();
    }
    /** Element names by Card.element (0 none; 1-5 as BattleScreen's counter cycle: 1 beats 2 ...). */
    public static String[] elementNames = { "无", "金", "木", "水", "火", "土" };
    /** The scroll marks of the trade lists: an arrow up, and the same arrow turned down. */
    public static javax.microedition.lcdui.Image arrowImage = arrowImage(true);
    public static javax.microedition.lcdui.Image arrowImageRotated = arrowImage(false);

    /** A 9x5 filled triangle on a transparent ground, pointing up or down. */
    private static javax.microedition.lcdui.Image arrowImage(boolean up) {
        int w = 9;
        int h = 5;
        int[] rgb = new int[w * h];
        for (int row = 0; row < h; row++) {
            int half = up ? row : h - 1 - row;
            for (int col = 0; col < w; col++) {
                rgb[row * w + col] = Math.abs(col - w / 2) <= half ? 0xFFFBEC03 : 0x00000000;
            }
        }
        return javax.microedition.lcdui.Image.createRGBImage(rgb, w, h, true);
    }
    /** Race names by race id (the roles are race * 2 + gender). */
    public static final String[] raceNames = {"人族", "仙族", "魔族"};
    /** A player's PK switch (field 110): 0 off, 1 on. */
    public static final String[] switchStates = {"关闭", "开启"};

    private Resources() {
    }

    /** Builds the help text, naming the soft keys by the device's layout. */
    public static void buildHelpText() {
        boolean optionsRight = Commands.softKeyLayout == 0;
        String menu = Commands.remappedSoftKeys ? "确定键" : optionsRight ? "右软键" : "左软键";
        String back = Commands.remappedSoftKeys ? "返回键" : optionsRight ? "左软键" : "右软键";
        helpText = "游戏说明\n\n方向键: 行走、选择\n确定键(5): 交谈、确认\n" + menu + ": 打开菜单\n" + back
                + ": 返回\n7键: 查看自己的名片\n\n与NPC交谈可以接受任务、交易和传送; 在野外行走会遇到怪物。";
    }
}
