package unnamed;

/**
 * The game's static settings and shared state: screen size, device profile, account, and the
 * values the screens hand to each other.
 */
public final class Commands {
    // Screen and device, measured by the splash.
    public static int screenWidth = 176;
    public static int screenHeight = 208;
    public static int platformId = 0;
    public static String deviceModel = null;
    public static int mode = 1;
    public static boolean basicMode = false;
    public static int layoutMode = 0;
    public static int rows = 3;
    public static Rect touchBounds = null;
    public static boolean extendedUi = true;
    public static boolean encrypted = true;
    public static boolean basicInput = false;
    public static boolean basicRender = false;
    public static boolean lowMemory = false;
    // Soft keys of devices that report other codes.
    public static boolean remappedSoftKeys = false;
    public static int leftSoftKey = -6;
    public static int rightSoftKey = -7;
    public static int fireKey = -5;
    // Priorities of the lcdui Commands the forms add.
    public static int okPriority = 1;
    public static int cancelPriority = 1;

    // Client identity, sent with login and registration.
    public static String clientId = "sanjie";
    public static String platformCode = "j2me";
    public static String channelCode = "0";
    public static String deviceToken = null;

    // The account: the area's server address, and the name and password last sent.
    public static String serverAddress = null;
    /** The sanjie.host system property points the two fixed server addresses at another host. */
    public static String serverHost = System.getProperty("sanjie.host");
    public static String account = null;
    public static String password = null;
    public static int gender = 0;
    public static int race = 0;
    /** Whether the start screen, set up again after registration, connects at once. */
    public static boolean startMode = true;
    /** Whether forms show long texts as StringItems rather than plain strings. */
    public static boolean useStringItem = false;
    public static boolean offline = false;
    /** Whether the MIDlet exits for a platform request (MIDP may serve it only after exit). */
    public static boolean canExit = false;
    /** Whether the registration screen keeps one Form for all its steps. */
    public static boolean formExists = false;
    public static int randomSeed = 0;
    // Values from the enter-game reply.
    public static int wins = 0;
    public static int losses = 0;
    public static int score = 0;
    public static int crime = 0;
    public static int[] itemCounts = new int[100];
    /** The system notice (1503) the map shows in a box once, then clears to "". */
    public static String pendingNotice = "";
    /**
     * The script variables rmstemp0.. that scripts set and test; a change is sent as 1600
     * (fields 151 index, 152 value) and the server sets them with 1605 (the same fields).
     */
    public static int[] rmsTempVars = new int[100];
    /** Map loading: 1 done, 2 in a battle, 3 loading the scene, 4 downloading the archive. */
    public static int loadState = 1;
    /** Load progress in percent, and the frames since the last load finished. */
    public static int progress = 0;
    public static int tick = 0;
    /** The map name bar (top right), and the side bar of layouts 2 and 3. */
    public static Rect titleRect = new Rect();
    public static Rect sideRect = new Rect();
    /** 0: options on the right soft key, 1: on the left. */
    public static int softKeyLayout = 0;
    /** Clears the record store before a scene loads (a debug switch). */
    public static boolean clearStoreOnLoad = false;
    /** Steps left before random encounters can start. */
    public static int encounterSteps = 0;
    /** Script variables: result (choice, fight), temp0.. (rmstemp0.. are rmsTempVars, kept by the server). */
    public static int scriptResult = 0;
    public static int[] tempVars = new int[32];
    /** The card-exchange screen 800's mode; not 0 while an exchange is open. */
    public static int friendMode = 0;
    /** Devices short of memory keep battle pictures (not released each round). */
    public static boolean keepImages = false;
    /** Whether mirrored battle pictures are made by transform (MIDP 2.0) instead of loaded as <name>m.png. */
    public static boolean fastMirror = true;
    /** Below this crime value a head-to-head defeat on a PK map costs half the experience. */
    public static int fullPenaltyCrime = 10;
    /** Set to 3 when a battle hands the screen back to the map. */
    public static int screenState = 0;
    /** The id sent with each nearby-players request (550); each request takes the next. */
    public static int requestId = 0;
    /** Which player form is open: 3 search, 4/5/6 message forms, 0 none. */
    public static int openForm = 0;
    /** At or above this crime value the PK switch cannot be turned off. */
    public static final int PK_LOCK_EVIL = 100;

    private Commands() {
    }
}
