/*
 * Runs the title screen: it draws the logo and a randomly picked hero, shows either a first-launch
 * menu or a login menu, and walks the player from area choice through login and server choice into
 * the game map. Menu picks and dialog closes arrive in handleEvent, which sets the state and opens
 * a connection. Server replies arrive in handleMessage, which chooses what to send or show by the
 * reply's command and the state. The address, credentials, seed and player counters live in static
 * Commands fields and the record store, both shared with the registration screens. setupScreen
 * must run before any other method, since it loads the store and builds the first menu.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The state field selects the next step: 0 idle, 1 fetching the area list, 2 logging in from the
 * login menu, 3 entering a chosen server, 4 quick start from the main menu, 5 direct connect
 * through connectToHost.
 */
public final class StartScreen extends GameScreen {
    /**
     * Record store fetched in setupScreen; every saved name, password, area address and server id
     * is read and written through it.
     */
    private SettingsStore settings;
    /**
     * Wait screen pushed while the area-list connection opens; made by buildMainMenu or, when
     * absent, by connectToServer.
     */
    private LoadingScreen connectingScreen;
    private Image roleImage;
    private Image heroImage;
    private Image logoImage;
    private CardMenu mainMenu;
    /**
     * Menu to refocus when a notice dialog closes; each opener of such a dialog sets it first.
     */
    private CardMenu pendingMenu;
    private CardMenu areaMenu;
    private CardMenu loginMenu;
    private CardMenu serverMenu;
    private LoadingScreen connectingScreenLogin;
    private LoadingScreen connectingScreenServer;
    /**
     * The area host and port arrays are parallel and indexed by area menu item id; they are
     * replaced on each area-list reply.
     */
    private String[] areaHosts;
    private int[] areaPorts;
    /**
     * Server ids from the last server-list reply, indexed by server menu item id.
     */
    private int[] serverIds;
    /**
     * Card ids from the player data, read in setupScreen and sent along with every enter-server
     * request and dialog result.
     */
    private int[] clientInfo;
    /**
     * Stored result bytes trimmed to their recorded length, or null when none are stored or they
     * cannot be read; sent with the enter-server request.
     */
    private byte[] resultData;
    private int resultLength;
    /**
     * One prompt box reused for both the area list and the server list; handleEvent removes it on
     * either menu's event.
     */
    private Dialog2 areaPromptBox;
    /**
     * Credentials picked when the login connection opens and reused if the player then chooses a
     * server from the list.
     */
    private String password;
    private String userName;
    /**
     * Title and text from a 3008 reply, held until onDialogResult shows them if the player
     * declines.
     */
    private String pendingTitle;
    private String pendingText;
    /**
     * When true, setupScreen goes straight to the area-list connection without waiting for a menu
     * pick.
     */
    public boolean autoConnect;
    /**
     * Each offset array has one entry per hero index 0 to 5 and places the hero and its role
     * picture relative to the logo corner.
     */
    private int[] heroXOffsets = new int[]{3, -4, -2, -13, -10, -10};
    private int[] heroYOffsets = new int[]{10, 10, 10, 10, 10, 3};
    private int[] roleXOffsets = new int[]{-7, -10, -10, -10, -8, -8};
    private int[] roleYOffsets = new int[]{45, 45, 45, 48, 45, 45};
    private int heroX;
    private int heroY;
    private int roleX;
    private int roleY;
    /**
     * Vertical bob of -1, 0 or 1 pixel, recomputed on each paint from the tick count.
     */
    private int bobOffset;
    public int state;
    /**
     * Launches this process has completed; while it is zero the main menu is shown even when an
     * area address is saved.
     */
    public static int launchCount = 0;

    public StartScreen() {
        super(209);
        connectingScreen = null;
        connectingScreenLogin = null;
        connectingScreenServer = null;
        pendingMenu = null;
        mainMenu = null;
        areaMenu = null;
        loginMenu = null;
        serverMenu = null;
        state = 0;
        areaHosts = null;
        areaPorts = null;
        serverIds = null;
        userName = null;
        password = null;
        resultData = null;
        resultLength = 0;
        areaPromptBox = null;
        clientInfo = null;
        pendingTitle = null;
        pendingText = null;
        autoConnect = false;
    }

    public StartScreen(boolean autoConnect) {
        super(209);
        connectingScreen = null;
        connectingScreenLogin = null;
        connectingScreenServer = null;
        pendingMenu = null;
        mainMenu = null;
        areaMenu = null;
        loginMenu = null;
        serverMenu = null;
        state = 0;
        areaHosts = null;
        areaPorts = null;
        serverIds = null;
        userName = null;
        password = null;
        resultData = null;
        resultLength = 0;
        areaPromptBox = null;
        clientInfo = null;
        pendingTitle = null;
        pendingText = null;
        this.autoConnect = false;
        this.autoConnect = autoConnect;
    }

    /**
     * Loads images and settings, then builds the first menu. When player data failed to load, only
     * a warning dialog is added and nothing else runs.
     */
    public final void setupScreen() {
        settings = getRmsStore();
        logoImage = ImageLoader.loadImage("logotitle.png");
        Random random = new Random();
        // Takes the random int's remainder by 6 as the hero index, e.g. 17 gives 5; that index
        // then picks the offsets and the role picture.
        int heroIndex = Math.abs(random.nextInt()) % 6;
        Image heroSheet = ImageLoader.loadImage("/role/hero" + heroIndex + ".png");
        if (heroSheet == null) {
            // Without a hero sheet, index 2 is forced so the fallback model gets index 2's offsets
            // and the cloud role picture.
            heroIndex = 2;
            heroImage = ImageLoader.loadImage("/role/model.png");
        } else {
            // Keeps only the top quarter of the sheet, so a 32x96 sheet gives a 32x24 frame
            // starting at 0,0 with no transform.
            heroImage = Image.createImage(heroSheet, 0, 0, heroSheet.getWidth(), heroSheet.getHeight() / 4, 0);
        }

        heroX = heroXOffsets[heroIndex];
        heroY = heroYOffsets[heroIndex];
        roleX = roleXOffsets[heroIndex];
        roleY = roleYOffsets[heroIndex];

        String roleFile;
        // Indexes 0 and 1 use the first role picture, 2 and 3 the second, and 4 and 5 the third.
        if (heroIndex < 2) {
            roleFile = "yun.png";
        } else if (heroIndex < 4) {
            roleFile = "cloud.png";
        } else {
            roleFile = "fire1.png";
        }

        roleImage = ImageLoader.loadImage("/role/" + roleFile);
        if (!player().loaded) {
            // The warning's code 80 comes back to handleEvent, which quits the game.
            Dialog2 warning = new Dialog2(centeredRect(110, 140), true, true, BattleLayout.startNoticeStyle);
            warning.height = 80;
            warning.code = 80;
            warning.setText("注意!\n为保证本游戏的顺利运行,请先退出游戏然后释放 36 K以上存储空间,之后重新进入游戏即可,谢谢。");
            addMenu(warning);
        } else {
            String areaIp;
            // Three cases: no saved address gives null, the marker written by the area menu item
            // gives "", and any other value becomes a socket URL.
            if ((areaIp = settings.getString("RmsAreaIP")) == null) {
                Commands.serverAddress = null;
            } else if (areaIp.equals("000.000.000.000")) {
                Commands.serverAddress = "";
            } else {
                Commands.serverAddress = "socket://" + areaIp;
            }

            // On the first launch, or with no usable address, the main menu is shown; otherwise an
            // area is already known and the login menu appears.
            if (launchCount == 0 || Commands.serverAddress == null || Commands.serverAddress.equals("")) {
                buildMainMenu();
                addMenu(mainMenu);
            } else {
                buildLoginMenu();
                addMenu(loginMenu);
            }

            // RmsResult starts with two bytes giving the record's used length, counted from byte 0
            // and so including them. Zero means no stored result. A larger array is cut to that
            // length, e.g. 1000 stored bytes with a leading 120 keep only the first 120.
            // Unreadable data is dropped rather than sent.
            resultData = getRmsStore().getBytes("RmsResult");
            if (resultData != null) {
                try {
                    resultLength = ByteReader.readUnsignedShort(resultData, 0);
                    if (resultLength == 0) {
                        resultData = null;
                    } else if (resultLength < resultData.length) {
                        byte[] trimmed = new byte[resultLength];
                        System.arraycopy(resultData, 0, trimmed, 0, resultLength);
                        resultData = trimmed;
                    }
                } catch (Exception e) {
                    resultData = null;
                }
            }

            clientInfo = player().getCardIds();
            // Empties the screen history so this screen becomes the base from which later screens
            // return.
            ScreenHistory.getStack().clear();
            if (autoConnect) {
                state = 1;
                connectToServer();
            }

            ++launchCount;
        }
    }

    /**
     * Draws a nonzero seed in -999..999 from a time-seeded generator; the loop repeats on zero, so
     * a zero seed never reaches Commands.
     */
    private void seedRandom() {
        Random random = new Random(System.currentTimeMillis());

        for (Commands.randomSeed = 0; Commands.randomSeed == 0; Commands.randomSeed = random.nextInt() % 1000) {
        }

    }

    /**
     * Builds the first-launch menu with fixed item ids 1 to 5, which handleEvent's event 11 branch
     * matches.
     */
    private void buildMainMenu() {
        connectingScreen = new LoadingScreen("正在连接三界传说，请稍候…", null, this);
        connectingScreen.closable = false;
        // handleEvent handles this menu under event 11, and the area, login and server menus under
        // 21, 31 and 41.
        mainMenu = new CardMenu(centeredRect(BattleLayout.startMenuArea), BattleLayout.startMenuStyle, 10);
        mainMenu.addItem(1, "快速开始");
        mainMenu.addItem(2, "选择分区");
        mainMenu.addItem(3, "官方网站");
        mainMenu.addItem(4, "游戏说明");
        mainMenu.addItem(5, "退出游戏");
        mainMenu.wrap = false;
    }

    /**
     * Besides the login menu, makes the wait screens for the login connection and the server
     * entry.
     */
    private void buildLoginMenu() {
        connectingScreenLogin = new LoadingScreen("正在连接三界传说，请稍候…", null, this);
        connectingScreenLogin.closable = false;
        connectingScreenServer = new LoadingScreen("正在连接三界传说，请稍候…", null, this);
        connectingScreenServer.closable = false;
        loginMenu = new CardMenu(centeredRect(BattleLayout.startMenuArea), BattleLayout.startMenuStyle, 30);
        String savedUser = settings.getString("RmsUserName");
        String savedPassword = settings.getString("RmsPassword");
        // "Start game" is offered only when both saved name and password are non-blank. The other
        // items keep fixed ids, so handleEvent's numbering does not shift when it is absent.
        if (savedUser != null && savedUser.trim().length() > 0 && savedPassword != null && savedPassword.trim().length() > 0) {
            loginMenu.addItem(1, "开始游戏");
        }

        loginMenu.addItem(2, "输入帐号");
        loginMenu.addItem(3, "注册帐户");
        loginMenu.addItem(4, "官方网站");
        loginMenu.addItem(5, "游戏说明");
        loginMenu.addItem(6, "退出游戏");
        loginMenu.wrap = false;
    }

    /**
     * Draws the background, the logo, then the hero and role pictures shifted by the bob, and
     * finally the menus and dialogs through the superclass.
     */
    public final void paint(Graphics graphics) {
        drawBackground(graphics);
        // The tick's remainder by 6 maps 0 and 1 to -1, 2 and 3 to 0, and 4 and 5 to 1; tick 14
        // gives 2, so no shift.
        switch ((int) tickCount % 6 / 1) {
            case 0:
            case 1:
                bobOffset = -1;
                break;
            case 2:
            case 3:
                bobOffset = 0;
                break;
            case 4:
            case 5:
                bobOffset = 1;
        }

        // Anchor 20 is TOP|LEFT, so each picture's top-left corner sits at the given point.
        graphics.drawImage(logoImage, 11, 5, 20);
        // The logo is always drawn, but the hero and role only when both images loaded.
        if (heroImage != null && roleImage != null) {
            graphics.drawImage(heroImage, 11 + heroX, 5 + heroY + bobOffset, 20);
            graphics.drawImage(roleImage, 11 + roleX, 5 + roleY + bobOffset, 20);
        }

        super.paint(graphics);
    }

    /**
     * Connects to a fixed port on Commands.serverHost, or on a built-in default host when that is
     * null. With state 5, the connect reply makes handleMessage send an enter-server request with
     * empty credentials and server 1.
     */
    public final void connectToHost() {
        state = 5;
        if (connectingScreenLogin == null) {
            connectingScreenLogin = new LoadingScreen("正在连接三界传说，请稍候…", null, this);
            connectingScreenLogin.closable = false;
        }

        hub.push(connectingScreenLogin);
        getConnection().serverAddress = "socket://" + (Commands.serverHost != null ? Commands.serverHost : "203.0.113.10") + ":8821";
        getConnection().connect();
    }

    /**
     * Starts a login connection when both a saved name and a saved password are non-blank.
     * Otherwise it shows a notice whose code 70 later opens the matching registration screen, and
     * records returnMenu for refocusing.
     */
    void tryLogin(CardMenu returnMenu) {
        hub.resetKeys();
        String savedUser = settings.getString("RmsUserName");
        String savedPassword = settings.getString("RmsPassword");
        if (savedUser != null && savedUser.trim().length() > 0 && savedPassword != null && savedPassword.trim().length() > 0) {
            if (connectingScreenLogin == null) {
                // On the quick-start path the login set was never built, so this creates the wait
                // screen, replacing the login menu field without adding it to the screen.
                buildLoginMenu();
            }

            hub.push(connectingScreenLogin);
            // The login goes to the saved area address, not to the fixed ports used elsewhere.
            getConnection().serverAddress = Commands.serverAddress;
            getConnection().connect();
        } else {
            Dialog2 notice = new Dialog2(centeredRect(110, 140), true, true, BattleLayout.startNoticeStyle);
            // A saved name with a blank password asks for the password; every other case asks the
            // player to register.
            if (savedUser != null && savedUser.trim().length() > 0 && (savedPassword == null || savedPassword.trim().length() == 0)) {
                notice.setText("密码为空，按确定键输入密码");
            } else {
                notice.setText("您还没有注册，请先注册。");
            }

            pendingMenu = returnMenu;
            notice.height = 70;
            notice.code = 70;
            addMenu(notice);
        }
    }

    /**
     * True only for a non-null saved name with non-blank content after trimming.
     */
    private boolean hasSavedUser() {
        String savedUser;
        if ((savedUser = settings.getString("RmsUserName")) != null && savedUser.trim().length() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Opens the connection used for the area list on port 8338. Callers set the state first,
     * usually 1, so handleMessage knows to request the list once the connect reply arrives.
     */
    public final void connectToServer() {
        // Set up again after a registration, the screen holds the login menu set, not this dialog.
        if (connectingScreen == null) {
            connectingScreen = new LoadingScreen("正在连接三界传说，请稍候…", null, this);
            connectingScreen.closable = false;
        }

        // The wait screen is pushed before connecting so it stays up until a reply closes it or
        // the player returns.
        hub.push(connectingScreen);
        getConnection().serverAddress = "socket://" + (Commands.serverHost != null ? Commands.serverHost : "203.0.113.11") + ":8338";
        getConnection().connect();
    }

    /**
     * Routes menu events (11 main, 21 area, 31 login, 41 server) and dialog close codes. Each
     * dialog code c is handled the same whether it arrives as c or c + 3. Any exception is printed
     * and the event dropped.
     */
    public final void handleEvent(Event event) {
        int value = event.type;

        try {
            Dialog2 dialog;
            switch (value) {
                // Returns to this screen from any wait screen, puts the login menu back if a
                // server had been chosen, and resets to idle before disconnecting.
                case -100:
                    hub.returnTo(this);
                    if (state == 3) {
                        removeComponent(serverMenu);
                        addMenu(loginMenu);
                    }

                    state = 0;
                    getConnection().disconnect();
                    break;
                case 11:
                    value = mainMenu.selectedId();
                    switch (value) {
                        case 1:
                            // Falls back to "" so the trim below never sees null.
                            String savedName = "";
                            if (settings.getString("RmsUserName") != null && settings.getString("RmsUserName").trim().length() > 0) {
                                savedName = settings.getString("RmsUserName");
                            }

                            // Reduces to "an address is set and a name is saved". With the marker
                            // address "" the area list is fetched; with a real address quick start
                            // logs in; otherwise registration opens, e.g. a first run with no
                            // saved name.
                            if (Commands.serverAddress != null && (Commands.serverAddress == null || !savedName.trim().equals(""))) {
                                if (Commands.serverAddress.equals("")) {
                                    state = 1;
                                    connectToServer();
                                } else {
                                    state = 4;
                                    tryLogin(mainMenu);
                                }
                            } else {
                                pendingMenu = mainMenu;
                                hub.push(new RegisterScreen2(this));
                            }
                            break;
                        case 2:
                            state = 1;
                            // Writing the marker makes the next setupScreen map the address to "", so
                            // the area must be picked again.
                            settings.save("RmsAreaIP", "000.000.000.000");
                            connectToServer();
                            break;
                        case 3:
                            pendingMenu = mainMenu;
                            openWebsite();
                            break;
                        case 4:
                            pendingMenu = mainMenu;
                            openHelp();
                            break;
                        case 5:
                            hub.quit(true);
                    }
                    break;
                case 21:
                    // The prompt is removed for every outcome, but the area menu only when a
                    // choice is made or back is pressed.
                    removeComponent(areaPromptBox);
                    // A null host list means the menu holds only back with id 0; otherwise back
                    // has id equal to the host count.
                    if (areaHosts == null) {
                        if (areaMenu.selectedId() == 0) {
                            addMenu(mainMenu);
                        }
                    } else if (areaMenu.selectedId() == areaHosts.length) {
                        addMenu(mainMenu);
                    } else {
                        // A negative id means nothing is selected, so the area menu stays open.
                        if (areaMenu.selectedId() < 0) {
                            return;
                        }

                        // The choice is stored without the socket prefix, which setupScreen adds
                        // again, e.g. host and port 9000 are saved as "host:9000".
                        String address = areaHosts[areaMenu.selectedId()] + ":" + areaPorts[areaMenu.selectedId()];
                        Commands.serverAddress = "socket://" + address;
                        settings.save("RmsAreaIP", address);
                        buildLoginMenu();
                        addMenu(loginMenu);
                        // A player with no saved name is sent to registration at once, over the
                        // new login menu.
                        if (!hasSavedUser()) {
                            hub.push(new RegisterScreen2());
                        }
                    }

                    removeComponent(areaMenu);
                    state = 0;
                    break;
                default:
                    break;
                case 31:
                    // The login menu's ids stay fixed whether or not item 1 was added, so 2 always
                    // means entering an account.
                    value = loginMenu.selectedId();
                    switch (value) {
                        case 1:
                            state = 2;
                            tryLogin(loginMenu);
                            break;
                        case 2:
                            state = 2;
                            hub.push(new RegisterScreen());
                            break;
                        case 3:
                            hub.push(new RegisterScreen2());
                            break;
                        case 4:
                            pendingMenu = loginMenu;
                            openWebsite();
                            break;
                        case 5:
                            pendingMenu = loginMenu;
                            openHelp();
                            break;
                        case 6:
                            hub.quit(true);
                    }
                    break;
                case 41:
                    removeComponent(areaPromptBox);
                    int serverId;
                    // With no server list only back (id 0) exists; choosing it returns to the
                    // login menu and drops the connection.
                    if (serverIds == null) {
                        if (serverMenu.selectedId() == 0) {
                            state = 0;
                            removeComponent(serverMenu);
                            addMenu(loginMenu);
                            getConnection().disconnect();
                        }

                        return;
                    } else {
                        if (serverMenu.selectedId() == serverIds.length) {
                            state = 0;
                            removeComponent(serverMenu);
                            addMenu(loginMenu);
                            getConnection().disconnect();
                            return;
                        }

                        if (serverMenu.selectedId() < 0) {
                            return;
                        }

                        // The chosen id is saved so a later quick start can skip this list.
                        serverId = serverIds[serverMenu.selectedId()];
                        settings.putInt("RmsSrvID", serverId);
                        state = 3;
                        // The enter-server request goes over the connection still open from login;
                        // its 3007 reply in state 3 opens the map.
                        hub.push(connectingScreenServer);
                        getConnection().send(PacketFactory.enterServer(userName, password, serverId, resultData, clientInfo));
                    }
                    break;
                // Closing the website or about notice returns focus to the menu that opened it.
                case 50:
                case 53:
                case 90:
                case 93:
                    dialog = (Dialog2) event.data;
                    removeComponent(dialog);
                    focus(pendingMenu);
                    break;
                // Closing the help notice opens the about notice, so the two are always seen in
                // sequence.
                case 60:
                case 63:
                    dialog = (Dialog2) event.data;
                    removeComponent(dialog);
                    openAbout();
                    break;
                case 70:
                case 73:
                    dialog = (Dialog2) event.data;
                    removeComponent(dialog);
                    focus(pendingMenu);
                    // Runs the same test as tryLogin: a name without a password opens one
                    // registration screen, any other case the other.
                    if (settings.getString("RmsUserName") != null && settings.getString("RmsUserName").trim().length() > 0 && (settings.getString("RmsPassword") == null || settings.getString("RmsPassword").trim().length() == 0)) {
                        hub.push(new RegisterScreen());
                    } else {
                        hub.push(new RegisterScreen2());
                    }
                    break;
                // Code 80 is the storage warning from setupScreen, after which the game cannot go
                // on.
                case 80:
                    hub.quit(true);
                    break;
                case 100:
                case 103:
                    dialog = (Dialog2) event.data;
                    removeComponent(dialog);
                    focus(pendingMenu);
                    // State 1 means that once registration returns here and connects, the area
                    // list is requested.
                    state = 1;
                    hub.push(new RegisterScreen2(this));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows a notice with the site address, asks the platform to open the site, waits briefly, and
     * then either quits or just clears the keys.
     */
    private void openWebsite() {
        Dialog2 notice = new Dialog2(centeredRect(110, 140), true, true, null);
        notice.setText("欢迎访问三界传说\nWAP官方网站:\nhttp://wap.game.example");
        notice.height = 50;
        notice.code = 50;
        addMenu(notice);

        try {
            // Under MIDP a platform request may only be serviced after the MIDlet exits.
            // Commands.canExit decides whether to quit or just pop the screen.
            hub.midlet.platformRequest("http://wap.game.example/f/reg/login.aspx?id=2");
            // The half-second pause gives the platform time to take the request before any quit.
            Thread.sleep(500L);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (Commands.canExit) {
            hub.quit(true);
        } else {
            hub.resetKeys();
        }

    }

    /**
     * The help notice's code 60 makes handleEvent open the about notice when it closes.
     */
    private void openHelp() {
        Dialog2 notice = new Dialog2(centeredRect(110, 140), true, true, null);
        notice.setText(Resources.helpText);
        notice.height = 60;
        notice.code = 60;
        addMenu(notice);
        hub.resetKeys();
    }

    /**
     * The about notice's code 90 leads handleEvent to refocus pendingMenu on close.
     */
    private void openAbout() {
        Dialog2 notice = new Dialog2(centeredRect(110, 140), true, true, null);
        notice.setText(Resources.aboutText);
        notice.height = 90;
        notice.code = 90;
        addMenu(notice);
        hub.resetKeys();
    }

    /**
     * Dispatches on the command in key 1. Most replies check the state, so replies that do not
     * belong to the current step are ignored.
     */
    public final void handleMessage(ResourceTable packet) {
        int command = packet.readInt(1);
        switch (command) {
            case 100:
                // Command 100 triggers the first request on a new connection, chosen by state:
                // state 1 asks for areas, states 2 and 4 log in or enter, and state 5 enters
                // server 1 anonymously.
                if (state == 1) {
                    getConnection().send(PacketFactory.requestAreaList());
                } else if (state == 2 || state == 4) {
                    // In quick start (state 4) a saved server id above zero skips the server list
                    // and registers at once. The login menu (state 2) always asks for the list
                    // through login.
                    int useSavedServer = 0;
                    int savedServerId = 0;
                    if (state == 4) {
                        savedServerId = settings.getIntOrDefault("RmsSrvID", 0);
                        if (savedServerId > 0) {
                            useSavedServer = 1;
                        }
                    } else {
                        useSavedServer = 0;
                    }

                    // Commands credentials win only when both are non-blank; otherwise the
                    // stored pair is used.
                    if (Commands.account == null || Commands.account.trim().length() <= 0 || Commands.password == null || Commands.password.trim().length() <= 0) {
                        userName = settings.getString("RmsUserName");
                        password = settings.getString("RmsPassword");
                    } else {
                        userName = Commands.account;
                        password = Commands.password;
                    }

                    // A saved id of, say, 7 in quick start skips the list and enters server 7
                    // straight away; otherwise the login reply brings the server list as 3004.
                    if (useSavedServer != 0) {
                        getConnection().send(PacketFactory.enterServer(userName, password, savedServerId, resultData, clientInfo));
                    } else {
                        getConnection().send(PacketFactory.login(userName, password));
                    }
                } else if (state == 5) {
                    getConnection().send(PacketFactory.enterServer("", "", 1, null, null));
                }
                break;
            case 3001:
                // An area list is accepted only while fetching areas; the other states just ignore
                // it.
                if (state != 1) {
                    break;
                }

                hub.hideWaiting();
                // The five arrays are read as parallel lists, one entry per area, in host order.
                areaHosts = packet.readStringArray(167);
                areaPorts = packet.readIntArray(168);
                String[] areaCities = packet.readStringArray(169);
                String[] areaLocations = packet.readStringArray(170);
                int[] areaRecommended = packet.readIntArray(171);
                removeComponent(mainMenu);
                areaMenu = new CardMenu(centeredRect(BattleLayout.startMenuArea), BattleLayout.startMenuStyle, 20);
                areaPromptBox = new Dialog2(centeredRect(BattleLayout.startPromptArea), true, false, BattleLayout.startPromptStyle);
                areaPromptBox.setText("请选择分区");
                if (areaHosts != null) {
                    // A single area is chosen without showing a menu, exactly as if picked in
                    // handleEvent's area branch.
                    if (areaHosts.length == 1) {
                        String address = areaHosts[0] + ":" + areaPorts[0];
                        Commands.serverAddress = "socket://" + address;
                        settings.save("RmsAreaIP", address);
                        buildLoginMenu();
                        addMenu(loginMenu);
                        if (!hasSavedUser()) {
                            hub.push(new RegisterScreen2());
                        }
                        getConnection().disconnect();
                        break;
                    }

                    for (int index = 0; index < areaHosts.length; ++index) {
                        // Item ids equal array indexes, which handleEvent uses to index the host
                        // and port arrays; a flag of 1 marks the recommended entry.
                        areaMenu.addItem(index, areaCities[index] + " " + areaLocations[index], areaRecommended[index] == 1);
                    }

                    areaMenu.addItem(areaHosts.length, "返回");
                } else {
                    areaMenu.addItem(0, "返回");
                }

                areaMenu.wrap = false;
                addMenu(areaPromptBox);
                addMenu(areaMenu);
                // The area list connection is closed once the menu is built; login later opens its
                // own connection.
                getConnection().disconnect();
                break;
            default:
                break;
            case 3003:
            case 3006:
                // Both notice commands replace this screen with a notice built from keys 96 and
                // 108.
                String noticeTitle = packet.readString(96);
                String noticeText = packet.readString(108);
                showNotice(noticeTitle, noticeText);
                break;
            case 3004:
                if (state == 2 || state == 4) {
                    // The login wait screen is closed only if it is still on top, and then the hub
                    // returns here.
                    if (hub.topScreen instanceof LoadingScreen) {
                        hub.closeScreen(hub.topScreen, true);
                    }

                    hub.returnTo(this);
                    serverIds = packet.readIntArray(172);
                    String[] serverCities = packet.readStringArray(169);
                    String[] serverLocations = packet.readStringArray(170);
                    int[] serverRecommended = packet.readIntArray(171);
                    removeComponent(loginMenu);
                    serverMenu = new CardMenu(centeredRect(BattleLayout.startMenuArea), BattleLayout.startMenuStyle, 40);
                    areaPromptBox = new Dialog2(centeredRect(BattleLayout.startPromptArea), true, false, BattleLayout.startPromptStyle);
                    areaPromptBox.setText("请选服务器");
                    if (serverIds != null) {
                        // With one server the list is skipped and entry starts right away, as in
                        // handleEvent's server branch.
                        if (serverIds.length == 1) {
                            settings.putInt("RmsSrvID", serverIds[0]);
                            state = 3;
                            hub.push(connectingScreenServer);
                            getConnection().send(PacketFactory.enterServer(userName, password, serverIds[0], resultData, clientInfo));
                            return;
                        }

                        for (int index = 0; index < serverIds.length; ++index) {
                            serverMenu.addItem(index, serverCities[index] + " " + serverLocations[index], serverRecommended[index] == 1);
                        }

                        serverMenu.addItem(serverIds.length, "返回");
                    } else {
                        serverMenu.addItem(0, "返回");
                    }

                    serverMenu.wrap = false;
                    addMenu(areaPromptBox);
                    addMenu(serverMenu);
                }
                break;
            // Command 3007 places the player in the world. Only states 3, 4 and 5, the states that
            // send an enter-server request, apply its data and switch screens; any other state
            // just disconnects.
            case 3007:
                seedRandom();
                if (resultLength > 0) {
                    // Once a non-empty result has been loaded, the record is overwritten with 1000
                    // zero bytes so its leading length reads as zero on the next setupScreen.
                    getRmsStore().putBytes("RmsResult", new byte[1000]);
                }

                int mapCode = packet.readInt(30);
                // Integer division gives the group, e.g. map code 1203 gives group 12 and stays
                // 1203 as the map id.
                int mapId = mapCode / 100;
                // The scene entered at login is home: a lost battle may send the player back there.
                player().mapGroup = mapId;
                player().mapId = mapCode;
                int[] itemIds = packet.readIntArray(215);
                int[] itemAmounts = packet.readIntArray(216);
                // A missing minimum level reads as -100, which is never above any normal level, so
                // the player data is applied.
                int minLevel = packet.readIntOr(217, -100);
                int minExp = packet.readIntOr(218, -100);
                if (state == 3 || state == 4 || state == 5) {
                    int index;
                    if (itemIds != null && itemAmounts != null) {
                        for (index = 0; index < itemIds.length && index < itemAmounts.length; ++index) {
                            player().setItemCount(itemIds[index], itemAmounts[index]);
                        }
                    }

                    // Offline play always takes the data; online play only when the player meets
                    // the minimum level.
                    if (Commands.offline || minLevel <= player().getLevel()) {
                        applyPlayerData(packet);
                    }

                    Commands.wins = packet.readInt(164);
                    Commands.losses = packet.readInt(165);
                    Commands.score = packet.readInt(166);
                    Commands.crime = packet.readInt(161);
                    int[] slotIds = packet.readIntArray(149);
                    int[] slotValues = packet.readIntArray(150);
                    index = 0;

                    // All 100 counters are zeroed first, so slots absent from the reply end at
                    // zero.
                    for (; index < 100; ++index) {
                        Commands.itemCounts[index] = 0;
                    }

                    if (slotIds != null && slotValues != null) {
                        for (index = 0; index < slotIds.length && index < slotValues.length; ++index) {
                            int slot = slotIds[index];
                            // Slot ids outside the counter array are skipped instead of being
                            // stored.
                            if (slot >= 0 && slot < Commands.itemCounts.length) {
                                Commands.itemCounts[slot] = slotValues[index];
                            }
                        }
                    }
                }

                if (state == 3 || state == 4 || state == 5) {
                    // The server wait screen is closed and the network and pending queue cleared
                    // before leaving this screen.
                    hub.closeScreen(connectingScreenServer, false);
                    Network.getInstance().close();
                    hub.getPending().clear();
                    if (Commands.offline) {
                        hub.switchScreen(new GameMapScreen(mapId, mapCode));
                    } else if (minLevel > player().getLevel()) {
                        hub.push(new ReconnectScreen(this, packet, minLevel, minExp, mapId, mapCode));
                    } else {
                        hub.switchScreen(new GameMapScreen(mapId, mapCode));
                    }
                } else {
                    getConnection().disconnect();
                }
                break;
            case 3008:
                // These are saved for onDialogResult, which shows them only if the player
                // declines.
                pendingTitle = packet.readString(96);
                pendingText = packet.readString(108);
                // The dialog reports back to onDialogResult. The title and text saved here are
                // shown there if the player declines.
                String[] options = packet.readStringArray(221);
                String message = packet.readString(222);
                int confirmType = packet.readInt(223);
                new Dialog(pendingText, options, message, confirmType, this).show();
                break;
        }

    }

    private void showNotice(String title, String text) {
        hub.switchScreen(new Notice(title, text));
    }

    /**
     * Copies the player's map position, stats, flags and carried cards from the reply keys into
     * the player data; other screens read these values after login.
     */
    public final void applyPlayerData(ResourceTable packet) {
        int mapX = packet.readInt(21);
        int mapY = packet.readInt(6);
        hub.setMapPosition(mapX, mapY);
        PlayerData view;
        (view = player()).name = packet.readString(4);
        view.setLevel(packet.readInt(6));
        view.sex = packet.readInt(7);
        view.tribe = packet.readInt(8);
        view.setHp(packet.readInt(9));
        view.setMp(packet.readInt(10));
        view.setLevelUpExp(packet.readInt(22));
        view.setStrength(packet.readInt(11));
        view.setDefense(packet.readInt(12));
        view.setSpeed(packet.readInt(13));
        view.setLuck(packet.readInt(14));
        view.setExp(packet.readInt(15));
        view.setGold(packet.readInt(16));
        view.rank = packet.readInt(17);
        view.setMaxHp(packet.readInt(18));
        view.setMaxMp(packet.readInt(19));
        view.setIntelligence(packet.readInt(20));
        view.pkEnabled = packet.readInt(110) != 0;
        view.tradeEnabled = packet.readInt(182) != 0;
        view.setCrime(packet.readInt(109));
        view.guild = packet.readString(140);
        view.title = packet.readString(141);
        view.wins = packet.readInt(144);
        view.losses = packet.readInt(145);
        view.groupChatEnabled = packet.readInt(163) != 0;
        view.money = packet.readInt(189);
        view.cardExchangeEnabled = packet.readInt(212) != 0;
        packet.readInt(201);
        view.note = packet.readString(195);
        view.phoneSecret = packet.readInt(196);
        view.voiceEnabled = packet.readInt(230) != 0;
        byte[][] entries;
        // Each byte entry is decoded into a card and added; a null list adds nothing.
        if ((entries = packet.readByteArrays(95)) != null) {
            for (int index = 0; index < entries.length; ++index) {
                view.addItem(Draw.decodeCard(entries[index]));
            }
        }

        // The load is recomputed once, after every card has been added.
        view.refreshLoad();
    }

    /**
     * Key 6 closes an open notice dialog and refocuses pendingMenu; it returns true only when key
     * 6 is pressed with no such dialog open.
     */
    public final boolean handleKeys(boolean[] keys) {
        if (keys[6]) {
            hub.resetKeys();
            if (currentDialog instanceof Dialog2) {
                removeComponent(currentDialog);
                focus(pendingMenu);
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    public final void release() {
        // The three wait dialogs are closed before their references are dropped. The logo and the
        // menus stay, since the screen is shown again when a registration is left.
        if (connectingScreen != null) {
            connectingScreen.close();
            connectingScreen = null;
        }

        if (connectingScreenLogin != null) {
            connectingScreenLogin.close();
            connectingScreenLogin = null;
        }

        if (connectingScreenServer != null) {
            connectingScreenServer.close();
            connectingScreenServer = null;
        }
    }

    public final void onDialogResult(int result, Dialog dialog) {
        // Any result other than 1 is sent as 0, along with the Commands credentials and the card
        // ids.
        getConnection().send(PacketFactory.sendDialogResult(result == 1 ? 1 : 0, Commands.account, Commands.password, clientInfo));
        // A decline shows the saved 3008 notice, replacing this screen.
        if (result != 1) {
            showNotice(pendingTitle, pendingText);
        }

        dialog.close();
    }
}
