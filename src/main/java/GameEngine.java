/*
 * Runs a J2ME game as a numbered state machine: update advances one step per frame, paint draws
 * the current state, and keyPressed passes keys to the cheat matcher, the live level, the open
 * menu and the timed screens. Startup goes through logo, language and splash screens to the main
 * menu. Choosing a world loads its sprite sheets one per frame, then runs a LevelScreen until it
 * returns a result that maps to a menu state. Settings and best scores persist as one record in
 * the record store, read in the constructor. The class also holds 10-bit fixed-point helpers and a
 * Verlet rope of 15 nodes in static arrays, stepped by updateChain and drawn by paintChain.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Each instance owns state, lastState, menu and level, while the sound, rope and tint fields are
 * static and shared by every instance.
 */
public class GameEngine {

    /**
     * Time stamp of the current frame, refreshed at the start of each update call.
     */
    public static long frameTime;
    static SoundManager soundManager = new SoundManager();
    static MusicTrack musicTrack = new MusicTrack();
    /**
     * Current screen number; lastState holds the value seen by the previous update, so entry work
     * runs once per change.
     */
    private int state;
    private int lastState;
    public LevelScreen level = null;
    private Menu menu = null;
    public GameCanvas canvas = null;
    /**
     * Chooses where the buy screens lead when back is pressed: true returns to the main menu,
     * false ends the application.
     */
    private boolean returnToMenu;
    private String[] buyLines;
    private Font hintFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private long buyTimeout;
    /**
     * 1 means sound on, and isSoundOn treats any other value as off; it is saved with the scores.
     */
    public int soundSetting = 0;
    public int progress = 0;
    public int[] storyBestScores = new int[8];
    public int[] endlessBestScores = new int[8];
    /**
     * World whose sprites are loaded now, -1 before any; state 5 skips reloading when this matches
     * worldIndex.
     */
    private int loadedWorld = -1;
    public boolean cheatUnlocked = false;
    public int[] scoreThresholds = new int[]{3000, 15000, 50000, 80000, 120000, 180000, 450000, 1000000};
    public Image logo = null;
    /**
     * Selected world, shared with other code; the main menu sets it to 0 through 7.
     */
    public static int worldIndex;
    /**
     * 0 for main menu results 1 to 8, 1 for results 9 to 16; each new LevelScreen receives it.
     */
    private int mode;
    private String cheatCode = "38675464";
    /**
     * Number of cheat digits matched so far in the current key sequence.
     */
    private int cheatIndex = 0;
    public SpriteSheet[] sprites = null;
    public SpriteSheet tileSheet = null;
    /**
     * Index into the sprite tables of the next sheet to load; paint also uses it to size the
     * loading border.
     */
    private int loadStep = 0;
    /**
     * Deadline in milliseconds for the timed screens; keyPressed can pull it to the present to
     * skip a screen.
     */
    private long timeout;
    private Image splash = null;
    private Image introLogo = null;
    private Image publisherLogo = null;
    private Image buyMore = null;
    /**
     * spriteIds, spriteKinds, spriteModes and spriteTinted are parallel tables read at the same
     * loadStep index; spriteIds.length sets both the number of loading steps and the size of
     * sprites.
     */
    private int[] spriteIds = new int[]{41, 6, 39, 40, 5, 7, 8, -1, -2, 13, 14, 15, -3, 16, 17, 18, 19, 20, 21, 24, 25, 26, 22, 23, 27, 29, 28, 30, 31, 32, 4, 0, 1, 2, 3, 9, 10, 11, 12};
    /**
     * Kind 1 loads a single image, kinds above 1 load a sequence with that many frames, and kinds
     * below 1 leave the slot null.
     */
    private int[] spriteKinds = new int[]{21, 1, 10, 10, 6, 6, 21, -1, -2, 5, 8, 7, -3, 10, 10, 8, 8, 12, 11, 14, 12, 11, 13, 12, 14, 17, 9, 7, 6, 14, 22, 2, 2, 2, 2, 2, 2, 9, 8};
    /**
     * Mode 1 uses one draw flag plus an extra cache refresh; any other mode uses a second flag, or
     * the first again when the mode is negative.
     */
    private int[] spriteModes = new int[]{3, 1, 1, 1, 3, 1, 8, 1, 1, 5, 8, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 6, 1, 2, 2, 2, 2, 2, 2, 9, 8};
    /**
     * Tinted entries use the halfway point between the world colour and 32; the others use 32 on
     * every channel.
     */
    static boolean[] spriteTinted = new boolean[]{false, false, false, false, true, true, true, false, false, false, true, true, false, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true};
    /**
     * Tile sheet resource for each world; worlds 4 to 7 reuse the sheets of worlds 0 to 3.
     */
    static final int[] worldTileSheets = new int[]{33, 34, 35, 36, 33, 34, 35, 36};
    /**
     * Three channel values per world, read at worldIndex * 3; world 1 uses 30, 28 and 26.
     */
    public static final byte[] worldColors = new byte[]{28, 28, 28, 30, 28, 26, 32, 29, 28, 29, 29, 29, 25, 26, 28, 21, 22, 23, 17, 18, 21, 14, 15, 19};
    /**
     * Tint computed most recently during loading, (world channel + 32) / 2; 32 on each channel
     * until the first load.
     */
    static int tintRed = 32;
    static int tintGreen = 32;
    static int tintBlue = 32;
    static byte[] tableData = null;
    /**
     * ratio(1, 10) comes to 102, a tenth in 10-bit fixed point with the .4 truncated; its square
     * is 10404 >> 10 = 10, which integrate uses as the step time squared.
     */
    static int ratioSmall = ratio(1, 10);
    static int ratioSquare = mulFixed(ratioSmall, ratioSmall);
    /**
     * Share of velocity kept per Verlet step: 995/1000 comes to 1018 of 1024.
     */
    static int damping = ratio(995, 1000);
    /**
     * -10.0 in fixed point; integrate turns it into -10240 * 10 >> 10 = -100 per step, pulling the
     * rope toward negative y, which screenY draws lower on screen.
     */
    static int gravity = -10 << 10;
    /**
     * Constraint passes per simulate call; more passes keep link lengths closer to rest.
     */
    static int solverPasses = 5;
    static boolean initialized = false;
    static int nodeCount;
    static int pointCount;
    static int linkLimit;
    static int linkCount;
    /**
     * Rope nodes take 8 ints each: x, y, previous x, previous y, weight, x and y acceleration, and
     * a colour word. Links take 3 ints each: first node, second node and rest length.
     */
    static int[] stateNodes;
    static int[] stateLinks;
    static int frameStep = 0;
    static int frameAux = 0;
    /**
     * Working arrays for integrate, constrain and drawChain; setData points them at the static
     * rope before each use.
     */
    int[] nodes;
    int[] links;
    int nodeTotal;
    int linkTotal;
    /**
     * Box that constrain keeps every node inside, ±500.0 on each axis.
     */
    static int minX = -(500 << 10);
    static int maxX = 500 << 10;
    static int minY = -(500 << 10);
    static int maxY = 500 << 10;
    /**
     * Camera for screenX and screenY: a world offset and a zoom of 1.0 (1024).
     */
    static int offsetX = 0;
    static int offsetY = 0;
    static int scale = 1 << 10;
    static int solverSteps = 10;
    /**
     * Set to a 176 by 220 view on the first updateChain, so world origin maps to screen point (88,
     * 110).
     */
    static int viewWidth;
    static int viewHeight;
    static int centerX;
    static int centerY;
    /**
     * Filled by loadBuyUrl; hasBuyUrl and buyOnOutro together decide whether leaving from the main
     * menu shows the buy screen first.
     */
    public static boolean hasBuyUrl = false;
    public static boolean buyOnOutro = false;
    public static String buyUrl = "";

    /**
     * Loads saved settings and scores before the first update, so state 1 can apply the stored
     * sound setting; the machine starts in state 0.
     */
    GameEngine(GameCanvas canvas) {
        this.state = 0;
        this.canvas = canvas;
        this.cheatUnlocked = false;
        loadProgress();
    }

    public void playSound(int i) {
        soundManager.play(i);
    }

    public void stopSound(int i) {
        soundManager.stop(i);
    }

    public boolean isSoundOn() {
        return this.soundSetting == 1;
    }

    /**
     * Pushes the current soundSetting to the shared sound manager; call it again after
     * soundSetting changes.
     */
    public void applySoundSetting() {
        soundManager.setEnabled(isSoundOn());
    }

    public void silenceAll() {
        soundManager.stopAll();
    }

    /**
     * With supportExpanded true the left soft key also counts as fire; the buy screens pass true,
     * the timed screens pass false.
     */
    public static boolean isFireKey(int keyCode, boolean supportExpanded) {
        if (supportExpanded) {
            return keyCode == -5 || keyCode == GameCanvas.leftSoftKey || keyCode == Canvas.KEY_NUM5;
        }
        return keyCode == -5 || keyCode == Canvas.KEY_NUM5;
    }

    public static boolean isBackKey(int keyCode) {
        return keyCode == GameCanvas.rightSoftKey;
    }

    public static boolean isUpKey(int keyCode) {
        return keyCode == -1 || keyCode == Canvas.KEY_NUM2;
    }

    public static boolean isDownKey(int keyCode) {
        return keyCode == -2 || keyCode == Canvas.KEY_NUM8;
    }

    public static boolean isLeftKey(int keyCode) {
        return keyCode == -3 || keyCode == Canvas.KEY_NUM4;
    }

    public static boolean isRightKey(int keyCode) {
        return keyCode == -4 || keyCode == Canvas.KEY_NUM6;
    }

    /**
     * Releases and drops the open menu; the next menu state finds null and builds its own, so
     * every exit from a menu state goes through here.
     */
    private void releaseMenu() {
        this.menu.release();
        this.menu = null;
    }

    /**
     * Runs one frame of the state machine. isEnter is true only on the first call after state
     * changes, which is where timed screens set their deadline. Any exception is printed and ends
     * the frame, keeping whatever state was already set.
     */
    public void update() {
        boolean isEnter = this.state != this.lastState;
        this.lastState = this.state;
        frameTime = System.currentTimeMillis();
        try {
            switch (this.state) {
                case 0:
                    // Loads the image shown in states 11 and 12, then moves straight to state 11.
                    this.publisherLogo = Image.createImage("/handson.png");
                    this.state = 11;
                    return;
                case 1:
                    if (isEnter) {
                        this.introLogo = Image.createImage("/marvellogo.png");
                        soundManager.setTrack(musicTrack);
                        applySoundSetting();
                        soundManager.start();
                        // Static level tables are loaded once, here, while the intro logo is on
                        // screen.
                        LevelScreen.loadTables();
                        LevelScreen.initTables();
                        this.timeout = System.currentTimeMillis() + 4000;
                    }
                    // After four seconds, or sooner when keyPressed moves the deadline, the logo
                    // is dropped and collected before the splash state.
                    if (System.currentTimeMillis() > this.timeout) {
                        this.state = 2;
                        this.introLogo = null;
                        System.gc();
                        return;
                    }
                    return;
                case 2:
                    if (isEnter) {
                        // Keeps the splash loaded in state 11 up for four more seconds, then frees
                        // it on the way to the main menu.
                        this.timeout = System.currentTimeMillis() + 4000;
                    }
                    if (System.currentTimeMillis() > this.timeout) {
                        this.state = 4;
                        this.splash = null;
                        System.gc();
                        return;
                    }
                    return;
                // Language menu: results 19 to 23 pick languages 0 to 4 and continue to the intro,
                // 27 goes to the exit screen, and any other result waits another frame.
                case 3: {
                    if (this.menu == null) {
                        this.menu = new Menu(this, 2);
                    }
                    int action = this.menu.takeResult();
                    int languageChoice = -1;
                    switch (action) {
                        case 19:
                            languageChoice = 0;
                            break;
                        case 20:
                            languageChoice = 1;
                            break;
                        case 21:
                            languageChoice = 2;
                            break;
                        case 22:
                            languageChoice = 3;
                            break;
                        case 23:
                            languageChoice = 4;
                            break;
                        case 27:
                            releaseMenu();
                            this.state = 12;
                            break;
                        default:
                            break;
                    }
                    if (languageChoice != -1) {
                        selectLanguage(languageChoice);
                        releaseMenu();
                        this.state = 1;
                    }
                    return;
                }
                case 4:
                    // Main menu: results 1 to 8 start worlds 0 to 7 in mode 0, and 9 to 16 start
                    // them in mode 1; for example result 11 calls startLevel(2, 1).
                    if (this.menu == null) {
                        this.menu = new Menu(this, 0);
                    }
                    switch (this.menu.takeResult()) {
                        case 1:
                            startLevel(0, 0);
                            return;
                        case 2:
                            startLevel(1, 0);
                            return;
                        case 3:
                            startLevel(2, 0);
                            return;
                        case 4:
                            startLevel(3, 0);
                            return;
                        case 5:
                            startLevel(4, 0);
                            return;
                        case 6:
                            startLevel(5, 0);
                            return;
                        case 7:
                            startLevel(6, 0);
                            return;
                        case 8:
                            startLevel(7, 0);
                            return;
                        case 9:
                            startLevel(0, 1);
                            return;
                        case 10:
                            startLevel(1, 1);
                            return;
                        case 11:
                            startLevel(2, 1);
                            return;
                        case 12:
                            startLevel(3, 1);
                            return;
                        case 13:
                            startLevel(4, 1);
                            return;
                        case 14:
                            startLevel(5, 1);
                            return;
                        case 15:
                            startLevel(6, 1);
                            return;
                        case 16:
                            startLevel(7, 1);
                            return;
                        // Exit shows the timed buy screen with returnToMenu false only when a buy
                        // URL exists and the outro flag is set; otherwise it goes to the exit
                        // screen.
                        case 27:
                            releaseMenu();
                            if (hasBuyUrl && buyOnOutro) {
                                this.returnToMenu = false;
                                this.state = 13;
                                return;
                            } else {
                                this.state = 12;
                                return;
                            }
                        // Opens the buy text screen directly, with back leading to the main menu.
                        case 28:
                            releaseMenu();
                            this.returnToMenu = true;
                            this.state = 14;
                            return;
                        default:
                            return;
                    }
                case 5:
                    // Loads one sprite sheet per frame so the progress border can be drawn
                    if (isEnter) {
                        this.splash = Image.createImage("/splash.png");
                        // When the same world is already loaded, its sheets are kept and the level
                        // starts at once.
                        if (this.loadedWorld == worldIndex) {
                            this.state = 6;
                            return;
                        }
                        // Drops the previous world's sheets and collects before allocating, so old
                        // and new sheets are not held at the same time.
                        this.sprites = null;
                        System.gc();
                        if (this.sprites == null) {
                            this.sprites = new SpriteSheet[this.spriteIds.length];
                        }
                        this.loadStep = 0;
                    }
                    try {
                        // Each step starts from SpriteSheet defaults, so flags and scale from the
                        // previous step do not carry over.
                        SpriteSheet.resetDefaults();
                        if (this.spriteKinds[this.loadStep] == 1) {
                            if (this.spriteIds[this.loadStep] >= 0) {
                                this.sprites[this.loadStep] = SpriteSheet.loadSingleImage(this.spriteIds[this.loadStep]);
                            }
                        }
                        if (this.spriteKinds[this.loadStep] > 1) {
                            // For world 1 this gives (30 + 32) / 2 = 31, (28 + 32) / 2 = 30 and
                            // (26 + 32) / 2 = 29; shifted left by 3 they reach setScale as 248,
                            // 240 and 232, against 256 for untinted entries.
                            tintRed = (worldColors[worldIndex * 3] + 32) / 2;
                            tintGreen = (worldColors[(worldIndex * 3) + 1] + 32) / 2;
                            tintBlue = (worldColors[(worldIndex * 3) + 2] + 32) / 2;
                            int red;
                            int green;
                            int blue;
                            if (spriteTinted[this.loadStep]) {
                                red = tintRed;
                                green = tintGreen;
                                blue = tintBlue;
                            } else {
                                red = 32;
                                green = 32;
                                blue = 32;
                            }
                            // In both branches the frame count comes from the kind; mode 1 sheets
                            // also get refreshCache(1) after loading.
                            if (this.spriteModes[this.loadStep] == 1) {
                                SpriteSheet.setDrawFlags(262144);
                                SpriteSheet.setScale(red << 3, green << 3, blue << 3);
                                this.sprites[this.loadStep] = SpriteSheet.loadSequence(this.spriteIds[this.loadStep], this.spriteKinds[this.loadStep], true);
                                this.sprites[this.loadStep].setFrameCount(this.spriteKinds[this.loadStep]);
                                this.sprites[this.loadStep].refreshCache(1);
                            }
                            if (this.spriteModes[this.loadStep] != 1) {
                                if (this.spriteModes[this.loadStep] < 0) {
                                    SpriteSheet.setDrawFlags(262144);
                                } else {
                                    SpriteSheet.setDrawFlags(16384);
                                }
                                SpriteSheet.setScale(red << 3, green << 3, blue << 3);
                                this.sprites[this.loadStep] = SpriteSheet.loadSequence(this.spriteIds[this.loadStep], this.spriteKinds[this.loadStep], true);
                                this.sprites[this.loadStep].setFrameCount(this.spriteKinds[this.loadStep]);
                            }
                        }
                    } catch (Exception e) {
                        // A failed sheet is printed, its slot is left as it was, and loading moves
                        // on to the next step.
                        e.printStackTrace();
                    }
                    // One step per update, so paint can redraw the growing border between steps.
                    this.loadStep++;
                    if (this.loadStep >= this.spriteIds.length) {
                        // Tile counts per world, in the same order as worldTileSheets; the tile
                        // sheet uses the full world colour rather than the halved tint, cut into
                        // 16 by 16 tiles.
                        int[] tileCounts = {129, 128, 122, 132, 129, 128, 122, 132};
                        try {
                            SpriteSheet.resetDefaults();
                            SpriteSheet.setScale(worldColors[worldIndex * 3] << 3, worldColors[(worldIndex * 3) + 1] << 3, worldColors[(worldIndex * 3) + 2] << 3);
                            this.tileSheet = SpriteSheet.load(worldTileSheets[worldIndex], tileCounts[worldIndex], 16, 16);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        this.state = 6;
                        this.splash = null;
                        System.gc();
                        // Recorded after the last step, so the next visit to state 5 with this
                        // world skips loading.
                        this.loadedWorld = worldIndex;
                        return;
                    }
                    return;
                case 6:
                    // A null level means a new one is needed: on first entry, after retry from
                    // state 8, or after state 10 continues.
                    if (this.level == null) {
                        SpriteSheet.clearBuffer();
                        this.level = new LevelScreen(this, worldIndex, this.mode);
                    }
                    if (this.level != null) {
                        // Result 2 opens the menu of state 7 with the level kept. Results 3 and 4
                        // drop the level and open the menus of states 9 or 10 and 8, and 5 drops
                        // it and returns to the main menu. Any other value keeps the level
                        // running.
                        switch (this.level.update()) {
                            case 2:
                                this.state = 7;
                                return;
                            case 3:
                                this.level = null;
                                // Only when worldIndex is 8 does completion set progress to 8,
                                // save and show state 9; otherwise state 10 follows.
                                if (worldIndex == 8) {
                                    this.level = null;
                                    this.progress = 8;
                                    this.state = 9;
                                    saveProgress();
                                    return;
                                }
                                this.level = null;
                                this.state = 10;
                                return;
                            case 4:
                                this.level = null;
                                this.state = 8;
                                return;
                            case 5:
                                this.level = null;
                                this.state = 4;
                                return;
                            default:
                                return;
                        }
                    } else {
                        return;
                    }
                case 7:
                    if (this.menu == null) {
                        this.menu = new Menu(this, 1);
                    }
                    // Result 17 drops the level and goes to the main menu; 18 resumes the kept
                    // level in state 6.
                    switch (this.menu.takeResult()) {
                        case 17:
                            this.level = null;
                            releaseMenu();
                            this.state = 4;
                            return;
                        case 18:
                            releaseMenu();
                            this.level.resumeGame();
                            this.state = 6;
                            return;
                        default:
                            return;
                    }
                case 8:
                    if (this.menu == null) {
                        this.menu = new Menu(this, 3);
                    }
                    // Result 24 returns to state 6, which builds a fresh level because the level
                    // was set to null before this state; 25 goes to the main menu.
                    switch (this.menu.takeResult()) {
                        case 24:
                            releaseMenu();
                            this.state = 6;
                            return;
                        case 25:
                            releaseMenu();
                            this.state = 4;
                            return;
                        default:
                            return;
                    }
                case 9:
                    if (this.menu == null) {
                        this.menu = new Menu(this, 4);
                    }
                    switch (this.menu.takeResult()) {
                        case 26:
                            releaseMenu();
                            this.state = 4;
                            return;
                        default:
                            return;
                    }
                case 10:
                    if (this.menu == null) {
                        this.menu = new Menu(this, 5);
                    }
                    // Any result other than 0 goes back to loading, which is skipped when
                    // worldIndex still names the loaded world, and state 6 then builds a new
                    // level.
                    switch (this.menu.takeResult()) {
                        case 0:
                            return;
                        default:
                            releaseMenu();
                            this.state = 5;
                            return;
                    }
                case 11:
                    if (isEnter) {
                        this.timeout = System.currentTimeMillis() + 4000;
                        // The splash loaded here stays in memory for state 2.
                        this.splash = Image.createImage("/splash.png");
                    }
                    if (System.currentTimeMillis() > this.timeout) {
                        this.publisherLogo = null;
                        System.gc();
                        // With a single language there is no menu: language 0 is chosen and the
                        // intro follows.
                        if (this.canvas.languageCodes.length == 1) {
                            selectLanguage(0);
                            this.state = 1;
                            return;
                        }
                        this.state = 3;
                        return;
                    }
                    return;
                case 12:
                    // Image and deadline are set on the first frame only, detected by the null
                    // image rather than by isEnter.
                    if (this.publisherLogo == null) {
                        this.publisherLogo = Image.createImage("/handson.png");
                        this.timeout = System.currentTimeMillis() + 4000;
                    }
                    if (System.currentTimeMillis() > this.timeout) {
                        this.publisherLogo = null;
                        SpidermanPursuit.instance.notifyDestroyed();
                        return;
                    }
                    return;
                case 13:
                    if (this.buyMore == null) {
                        this.buyMore = Image.createImage("/buymore.png");
                    }
                    if (isEnter) {
                        this.buyTimeout = System.currentTimeMillis() + 4000;
                    }
                    // The timed buy screen ends the application after four seconds unless a key
                    // has already moved it on.
                    if (System.currentTimeMillis() > this.buyTimeout) {
                        this.buyMore = null;
                        SpidermanPursuit.instance.notifyDestroyed();
                        return;
                    }
                    return;
                case 14:
                    if (this.buyMore == null) {
                        this.buyMore = Image.createImage("/buymore.png");
                    }
                    if (isEnter) {
                        // Text 97, plus text 98 on a new line when back leads to the menu, is
                        // wrapped once on entry to the screen width.
                        String buyMoreText = this.canvas.getText(97);
                        if (this.returnToMenu) {
                            buyMoreText = new StringBuffer().append(buyMoreText).append("\n").append(this.canvas.getText(98)).toString();
                        }
                        this.buyLines = wrapText(buyMoreText, GameCanvas.screenWidth, this.hintFont);
                        return;
                    }
                    return;
                default:
                    return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the chosen language, hands its data stream to SpriteSheet when there is one, and reads
     * the buy URL for that language's code.
     */
    private void selectLanguage(int languageId) {
        this.canvas.loadLanguage("/language", null, languageId);
        if (this.canvas.languageData != null) {
            SpriteSheet.setDataStream(this.canvas.languageData);
        }
        loadBuyUrl(languageId);
    }

    /**
     * Releases the menu before the state change; state 5 then reads worldIndex and mode.
     */
    private void startLevel(int world, int mode) {
        releaseMenu();
        worldIndex = world;
        this.mode = mode;
        this.state = 5;
    }

    /**
     * Draws the current state with the clip reset to the whole screen; states without a case, such
     * as 0, draw nothing, and exceptions are printed.
     */
    public void paint(Graphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        try {
            switch (this.state) {
                case 1:
                    if (this.introLogo != null) {
                        g.setColor(0, 0, 0);
                        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        g.drawImage(this.introLogo, (this.canvas.getWidth() / 2) - (this.introLogo.getWidth() / 2), (this.canvas.getHeight() / 2) - (this.introLogo.getHeight() / 2), Graphics.TOP | Graphics.LEFT);
                        return;
                    }
                    return;
                case 2:
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    if (this.splash != null) {
                        g.drawImage(this.splash, 0, 0, Graphics.TOP | Graphics.LEFT);
                        return;
                    } else {
                        paintBackground(g);
                        return;
                    }
                case 3:
                case 4:
                case 7:
                case 8:
                case 9:
                case 10:
                    if (this.menu != null) {
                        this.menu.paint(g);
                        return;
                    }
                    return;
                case 5:
                    if (this.splash != null) {
                        g.setColor(0, 0, 0);
                        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        g.drawImage(this.splash, 0, 0, Graphics.TOP | Graphics.LEFT);
                    } else {
                        paintBackground(g);
                    }
                    paintTitle(g);
                    // Loading progress is drawn as a border growing around the screen
                    int progress = scaleValue(this.loadStep, this.spriteIds.length - 1, GameCanvas.screenWidth);
                    int progress2 = scaleValue(this.loadStep, this.spriteIds.length - 1, GameCanvas.screenHeight);
                    // All four edges grow by the same fraction, top from the left, right from the
                    // top, bottom from the right and left from the bottom, so the border closes at
                    // the last step.
                    g.setColor(16777215);
                    g.fillRect(0, 0, progress, 3);
                    g.fillRect(GameCanvas.screenWidth - 3, 0, 3, progress2);
                    g.fillRect(GameCanvas.screenWidth - progress, GameCanvas.screenHeight - 3, progress, 3);
                    g.fillRect(0, GameCanvas.screenHeight - progress2, 3, progress2);
                    return;
                case 6:
                    if (this.level != null) {
                        this.level.paint(g);
                        return;
                    }
                    return;
                case 11:
                case 12:
                    if (this.publisherLogo != null) {
                        g.setColor(16777215);
                        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        g.drawImage(this.publisherLogo, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                        // State 12 adds two text lines to the logo screen, one near the top and
                        // one near the bottom.
                        if (this.state == 12) {
                            g.setColor(0, 0, 0);
                            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                            g.drawString("\u00a9 Example Studio Ltd. 2006.", GameCanvas.screenWidth >> 1, 13, Graphics.HCENTER | Graphics.BASELINE);
                            g.drawString("www.studio.example", GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - (13 >> 1), Graphics.HCENTER | Graphics.BASELINE);
                            return;
                        }
                        return;
                    }
                    return;
                case 13:
                case 14:
                    if (this.buyMore != null) {
                        g.setColor(35, 31, 32);
                        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        g.drawImage(this.buyMore, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                        g.setFont(this.hintFont);
                        if (this.state == 14) {
                            int lineY = 10;
                            // Each wrapped line is drawn twice, in black and then in a second
                            // colour one pixel down and to the right, starting 10 pixels down and
                            // spaced one font height apart.
                            for (int i = 0; i < this.buyLines.length; i++) {
                                g.setColor(0);
                                g.drawString(this.buyLines[i], GameCanvas.screenWidth >> 1, lineY, Graphics.HCENTER | Graphics.BASELINE);
                                g.setColor(13684944);
                                g.drawString(this.buyLines[i], (GameCanvas.screenWidth >> 1) + 1, lineY + 1, Graphics.HCENTER | Graphics.BASELINE);
                                lineY += this.hintFont.getHeight();
                            }
                        }
                        g.setColor(13684944);
                        // Soft key labels sit in the bottom corners: text 94 on the left, and on
                        // the right text 33 or 96 depending on returnToMenu.
                        g.drawString(this.canvas.getText(94), 2, (GameCanvas.screenHeight - g.getFont().getBaselinePosition()) + 5, Graphics.LEFT | Graphics.BASELINE);
                        g.drawString(this.canvas.getText(this.returnToMenu ? 33 : 96), GameCanvas.screenWidth - 2, (GameCanvas.screenHeight - g.getFont().getBaselinePosition()) + 5, Graphics.RIGHT | Graphics.BASELINE);
                        return;
                    }
                    return;
                default:
                    return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Flat dark fill used when no splash image is loaded.
     */
    public static void paintBackground(Graphics g) {
        g.setColor(12, 24, 48);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Text 12 is centred 8 pixels above the bottom edge, with a black copy one pixel down and to
     * the right behind it.
     */
    public void paintTitle(Graphics g) {
        int x = GameCanvas.screenWidth / 2;
        int y = GameCanvas.screenHeight - 8;
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0);
        g.drawString(this.canvas.getText(12), x + 1, y + 1, Graphics.HCENTER | Graphics.BASELINE);
        g.setColor(16777215);
        g.drawString(this.canvas.getText(12), x, y, Graphics.HCENTER | Graphics.BASELINE);
    }

    /**
     * Multiplying by 100 before dividing keeps the fraction: 10 of 38 on 220 gives 220 * 1000 / 38
     * / 100 = 57. maxValue must not be 0.
     */
    private int scaleValue(int value, int maxValue, int range) {
        return range * (value * 100) / maxValue / 100;
    }

    /**
     * Each key goes first to the cheat matcher, then to the level and the menu when present, and
     * last to the timed and buy screens.
     */
    public void keyPressed(int keyCode) {
        // Typing the cheat code toggles cheatUnlocked
        if (keyCode == this.cheatCode.charAt(this.cheatIndex)) {
            this.cheatIndex++;
            if (this.cheatIndex == this.cheatCode.length()) {
                playSound(1);
                this.cheatUnlocked = !this.cheatUnlocked;
                this.cheatIndex = 0;
            }
        } else {
            this.cheatIndex = 0;
        }
        if (this.level != null) {
            try {
                this.level.keyPressed(keyCode);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (this.menu != null) {
            try {
                this.menu.onKey(keyCode);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Fire on a timed screen moves its deadline to now, so the first update after the clock
        // advances leaves the screen.
        if ((this.state == 1 || this.state == 11 || this.state == 12 || this.state == 2) && isFireKey(keyCode, false)) {
            this.timeout = System.currentTimeMillis();
        }
        if (this.state == 13) {
            // On the timed buy screen, fire moves to the text screen, and back either returns to
            // the main menu or ends the application, as returnToMenu says.
            if (isFireKey(keyCode, true)) {
                this.state = 14;
                return;
            } else if (isBackKey(keyCode)) {
                if (this.returnToMenu) {
                    this.buyMore = null;
                    this.state = 4;
                    return;
                }
                SpidermanPursuit.instance.notifyDestroyed();
                return;
            } else {
                return;
            }
        }
        if (this.state == 14) {
            // Fire asks the platform to open the buy URL, then ends the application whatever the
            // request returned.
            if (isFireKey(keyCode, true)) {
                openBuyUrl();
                SpidermanPursuit.instance.notifyDestroyed();
            }
            if (isBackKey(keyCode)) {
                if (this.returnToMenu) {
                    this.buyMore = null;
                    this.state = 4;
                    return;
                }
                SpidermanPursuit.instance.notifyDestroyed();
            }
        }
    }

    /**
     * Reads a whole resource by first sizing it with resourceSize, so the stream is opened and
     * read twice. The loop ends when readUnsignedByte throws at end of stream, and the array is
     * returned with whatever was filled.
     */
    public static byte[] readResource(String resourcePath) {
        byte[] data = null;
        try {
            data = new byte[resourceSize(resourcePath)];
            int index = 0;
            InputStream is = SpidermanPursuit.instance.getClass().getResourceAsStream(resourcePath);
            DataInputStream dis = new DataInputStream(is);
            // Reads until the end of the stream raises an exception
            while (true) {
                try {
                    data[index++] = (byte) dis.readUnsignedByte();
                } catch (Exception e) {
                    dis.close();
                    is.close();
                    return data;
                }
            }
        } catch (Exception e) {
        }
        return data;
    }

    /**
     * Counts bytes one at a time until a read throws, which is normally end of stream; a resource
     * that cannot be read yields 0.
     */
    public static int resourceSize(String resourcePath) {
        int count = 0;
        try {
            InputStream is = SpidermanPursuit.instance.getClass().getResourceAsStream(resourcePath);
            DataInputStream dis = new DataInputStream(is);
            while (true) {
                try {
                    dis.readUnsignedByte();
                    count++;
                } catch (Exception e) {
                    dis.close();
                    is.close();
                    return count;
                }
            }
        } catch (Exception e) {
        }
        return count;
    }

    /**
     * Defaults for a new or unreadable save: sound on, no progress, and every story and endless
     * best score set to zero.
     */
    private void resetProgress() {
        this.soundSetting = 1;
        this.progress = 0;
        for (int i = 0; i < this.storyBestScores.length; i++) {
            this.storyBestScores[i] = 0;
            this.endlessBestScores[i] = 0;
        }
    }

    /**
     * Writes the serialized settings as the store's only record: it is added on the first save and
     * record 1 is replaced after that, since the first record added to a new store gets ID 1.
     * Returns false if the store throws.
     */
    public boolean saveProgress() {
        byte[] data = serializeProgress();
        RecordStore mRs = null;
        try {
            mRs = RecordStore.openRecordStore("webslinger", true);
            if (mRs.getNumRecords() == 0) {
                mRs.addRecord(data, 0, data.length);
            } else {
                mRs.setRecord(1, data, 0, data.length);
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                mRs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads record 1 into the fields. When the store is empty or the record lacks the marker,
     * defaults are set and saved at once. Store errors are ignored, leaving the field initial
     * values.
     */
    public void loadProgress() {
        try {
            RecordStore mRs = RecordStore.openRecordStore("webslinger", true);
            if (mRs != null) {
                if (mRs.getNumRecords() > 0) {
                    boolean loaded = parseProgress(mRs.getRecord(1));
                    mRs.closeRecordStore();
                    if (!loaded) {
                        resetProgress();
                        saveProgress();
                        return;
                    }
                    return;
                }
                resetProgress();
                saveProgress();
                return;
            }
            resetProgress();
            saveProgress();
        } catch (Exception e) {
        }
    }

    /**
     * Layout is a marker int, soundSetting, progress, 8 story scores and 8 endless scores: 19
     * big-endian ints, or 76 bytes. parseProgress reads the same order, so the two must change
     * together.
     */
    private byte[] serializeProgress() {
        byte[] data = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeInt(-1161901314);
            dos.writeInt(this.soundSetting);
            dos.writeInt(this.progress);
            for (int i = 0; i < this.storyBestScores.length; i++) {
                dos.writeInt(this.storyBestScores[i]);
            }
            for (int i = 0; i < this.endlessBestScores.length; i++) {
                dos.writeInt(this.endlessBestScores[i]);
            }
            data = bos.toByteArray();
            dos.close();
        } catch (Exception e) {
        }
        return data;
    }

    /**
     * Returns false on null data or a wrong first int, which makes loadProgress reset; otherwise
     * fields are overwritten in the order serializeProgress wrote them.
     */
    private boolean parseProgress(byte[] data) {
        if (data == null) {
            return false;
        }
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            if (dis.readInt() != -1161901314) {
                return false;
            }
            this.soundSetting = dis.readInt();
            this.progress = dis.readInt();
            for (int i = 0; i < this.storyBestScores.length; i++) {
                this.storyBestScores[i] = dis.readInt();
            }
            for (int i = 0; i < this.endlessBestScores.length; i++) {
                this.endlessBestScores[i] = dis.readInt();
            }
            dis.close();
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Breaks text into lines no wider than availableWidth at spaces and newlines. minPos holds the
     * last space where the line still fits, and a newline or the end of text forces a break. An
     * empty string gives one empty line.
     */
    public static String[] wrapText(String str, int availableWidth, Font font) {
        int strLen = str.length();
        Vector output = new Vector();
        int pos = 0;
        int start = 0;
        int minPos = 0;
        int minPos2 = 0;
        while (true) {
            char currentChar;
            if (pos == strLen) {
                currentChar = '\n';
            } else {
                currentChar = str.charAt(pos);
                if (currentChar != '\n' && currentChar != ' ') {
                    pos++;
                    continue;
                }
            }
            // A space where start to pos still fits becomes the candidate break, and scanning
            // continues past it.
            if (font.stringWidth(str.substring(start, pos)) <= availableWidth && currentChar != '\n') {
                minPos = pos;
                pos++;
            } else {
                if (currentChar == '\n') {
                    minPos2 = minPos;
                    minPos = pos;
                }
                // For "ab cd" where only "ab" fits, the end of text forces a break with minPos2 =
                // 2. The whole text is too wide, so "ab" is emitted, and the next line starts at
                // index 3 with "cd".
                String substr = str.substring(start, minPos);
                if (font.stringWidth(substr) > availableWidth) {
                    // With no earlier fitting break recorded (minPos2 of -1), the over-wide line
                    // is kept and a warning is printed.
                    if (minPos2 == -1) {
                        System.out.println(new StringBuffer().append("String too long:::").append(substr).toString());
                    } else {
                        substr = str.substring(start, minPos2);
                        minPos = minPos2;
                    }
                }
                output.addElement(substr);
                // start skips the break character itself; minPos is reset to -1 so the next line
                // has no candidate until a fitting space is found.
                start = minPos + 1;
                pos = start;
                minPos = -1;
            }
            if (pos >= strLen) {
                String[] rtn = new String[output.size()];
                output.copyInto(rtn);
                return rtn;
            }
        }
    }

    // Fixed-point arithmetic with a 10-bit fraction
    static int mulFixed(int a, int b) {
        // The product is formed in long before the shift: 2048 * 3072 >> 10 = 6144, that is 2.0 *
        // 3.0 = 6.0.
        return (int) (((long) a * b) >> 10);
    }

    /**
     * A zero divisor is replaced by 1, so divFixed(a, 0) returns a << 10 instead of throwing;
     * divFixed(1024, 4096) = 1048576 / 4096 = 256, or 0.25.
     */
    static int divFixed(int a, int b) {
        long ax = a;
        int bx = b != 0 ? b : 1;
        return (int) ((ax << 10) / bx);
    }

    /**
     * Newton's iteration, starting at (value + 1.0) / 2 and run 8 times: for 4096 (4.0) it goes
     * 2560, 2099, 2048 and stays there.
     */
    int sqrtFixed(int value) {
        int s = (value + 1024) >> 1;
        for (int i = 0; i < 8; i++) {
            s = (s + divFixed(value, s)) >> 1;
        }
        return s;
    }

    /**
     * Builds numerator / denominator in fixed point; both are shifted, so whole numbers are passed
     * in.
     */
    static int ratio(int numerator, int denominator) {
        return divFixed(numerator << 10, denominator << 10);
    }

    /**
     * Builds a straight chain of segments nodes, each 8.0 right and 10.0 up from the one before,
     * with previous position equal to current so it starts at rest. Each weight is 20480 / 10240 =
     * 2.0 (2048), and link i joins node i to i + 1 with rest length 10.0.
     */
    void initChain(int x, int y, int segments) {
        pointCount = segments;
        nodeCount = pointCount;
        linkCount = pointCount - 1;
        linkLimit = linkCount;
        stateNodes = new int[nodeCount * 8];
        stateLinks = new int[linkLimit * 8];
        for (int i = 0; i < nodeCount; i++) {
            stateNodes[(i * 8) + 0] = x + (i * 8192);
            stateNodes[(i * 8) + 2] = stateNodes[(i * 8) + 0];
            stateNodes[(i * 8) + 1] = y + (i * 10240);
            stateNodes[(i * 8) + 3] = stateNodes[(i * 8) + 1];
            stateNodes[(i * 8) + 5] = 0;
            stateNodes[(i * 8) + 6] = 0;
            stateNodes[(i * 8) + 4] = divFixed(20480, 10240);
            stateNodes[(i * 8) + 7] = -16711681;
        }
        for (int i = 0; i < linkLimit; i++) {
            stateLinks[(i * 3) + 0] = i;
            stateLinks[(i * 3) + 1] = i + 1;
            stateLinks[(i * 3) + 2] = 10240;
        }
    }

    // Verlet step: each node keeps its current and previous position
    void integrate() {
        int[] nodes = this.nodes;
        for (int i = 0; i < this.nodeTotal * 8; i += 8) {
            int x = nodes[i + 0];
            int y = nodes[i + 1];
            int px = nodes[i + 0];
            int py = nodes[i + 1];
            int pox = nodes[i + 2];
            int poy = nodes[i + 3];
            int ax = nodes[i + 5];
            int ay = nodes[i + 6] + gravity;
            // New position = current + (current - previous) * damping + acceleration *
            // ratioSquare, with gravity added to the y acceleration.
            nodes[i + 0] = x + mulFixed(x - pox, damping) + mulFixed(ax, ratioSquare);
            nodes[i + 1] = y + mulFixed(y - poy, damping) + mulFixed(ay, ratioSquare);
            // px and py hold the position before the step, which becomes the previous position for
            // the next step.
            nodes[i + 2] = px;
            nodes[i + 3] = py;
        }
    }

    /**
     * First keeps nodes inside the bounding box, then pulls each link toward its rest length.
     */
    void constrain() {
        int[] nodes = this.nodes;
        int[] links = this.links;
        for (int i = 0; i < this.nodeTotal * 8; i += 8) {
            // A node past a bound is placed on it, with its previous position mirrored to the
            // other side, so the next integrate reverses that velocity component. At most one
            // bound is handled per node per pass, checked in the order shown.
            if (nodes[i + 0] < minX) {
                int ux = nodes[i + 0] - nodes[i + 2];
                nodes[i + 0] = minX;
                nodes[i + 2] = minX + ux;
            } else if (nodes[i + 0] > maxX) {
                int ux = nodes[i + 0] - nodes[i + 2];
                nodes[i + 0] = maxX;
                nodes[i + 2] = maxX + ux;
            } else if (nodes[i + 1] < minY) {
                int uy = nodes[i + 1] - nodes[i + 3];
                nodes[i + 1] = minY;
                nodes[i + 3] = minY + uy;
            } else if (nodes[i + 1] > maxY) {
                int uy = nodes[i + 1] - nodes[i + 3];
                nodes[i + 1] = maxY;
                nodes[i + 3] = maxY + uy;
            }
        }
        for (int i = 0; i < this.linkTotal * 3; i += 3) {
            int first = links[i + 0] * 8;
            int second = links[i + 1] * 8;
            int delx = nodes[second + 0] - nodes[first + 0];
            int dely = nodes[second + 1] - nodes[first + 1];
            // rest is the square root of the rest length squared, which comes back to the rest
            // length up to rounding.
            int rest = sqrtFixed(mulFixed(links[i + 2], links[i + 2]));
            int length = sqrtFixed(mulFixed(delx, delx) + mulFixed(dely, dely));
            // Each end moves by the stretch times the other end's weight over the sum of weights.
            // With weights of 2.0, a horizontal link of 12.0 and rest 10.0 gives diff 42 and rdx
            // 504, so each end moves about 1008 (1.0) toward the other, leaving 10.0.
            int diff = divFixed(length - rest, mulFixed(length, nodes[first + 4] + nodes[second + 4]));
            int rdx = mulFixed(delx, diff);
            int rdy = mulFixed(dely, diff);
            nodes[first + 0] += mulFixed(rdx, nodes[second + 4]);
            nodes[first + 1] += mulFixed(rdy, nodes[second + 4]);
            nodes[second + 0] -= mulFixed(rdx, nodes[first + 4]);
            nodes[second + 1] -= mulFixed(rdy, nodes[first + 4]);
        }
    }

    /**
     * Points the working arrays and counts at a node and link set; integrate, constrain and
     * drawChain read only these.
     */
    void setData(int[] nodes, int[] links, int nodeTotal, int linkTotal) {
        this.nodes = nodes;
        this.links = links;
        this.nodeTotal = nodeTotal;
        this.linkTotal = linkTotal;
    }

    /**
     * One rope step: pin the ends, integrate, run solverPasses constraint passes, then pin again
     * because the solver moves the pinned nodes. Arguments are whole units shifted into fixed
     * point. Setting current and previous positions together gives pinned nodes zero velocity, and
     * node 14 is the last of the 15 nodes built by updateChain.
     */
    void simulate(int startX, int startY, boolean fixStart, int endX, int endY) {
        setData(stateNodes, stateLinks, pointCount, linkCount);
        if (fixStart) {
            stateNodes[0] = stateNodes[2] = startX << 10;
            stateNodes[1] = stateNodes[3] = startY << 10;
        }
        // Node 14 (offset 112) is pinned to the end point
        stateNodes[112] = stateNodes[114] = endX << 10;
        stateNodes[113] = stateNodes[115] = endY << 10;
        integrate();
        for (int i = 0; i < solverPasses; i++) {
            constrain();
        }
        if (fixStart) {
            stateNodes[0] = stateNodes[2] = startX << 10;
            stateNodes[1] = stateNodes[3] = startY << 10;
        }
        stateNodes[112] = stateNodes[114] = endX << 10;
        stateNodes[113] = stateNodes[115] = endY << 10;
    }

    /**
     * Draws one line per link, converting node positions to screen space with screenX and screenY
     * and dropping the 10 fraction bits to get pixels.
     */
    void drawChain(Graphics g) {
        int[] p = this.nodes;
        int[] l = this.links;
        scaleLength(2048);
        g.setColor(-1);
        for (int i = 0; i < this.linkTotal * 3; i += 3) {
            int from = l[i + 0] * 8;
            int to = l[i + 1] * 8;
            g.drawLine(screenX(p[from + 0]) >> 10, screenY(p[from + 1]) >> 10, screenX(p[to + 0]) >> 10, screenY(p[to + 1]) >> 10);
        }
    }

    void renderChain(Graphics g) {
        // Re-points the working arrays at the static rope before drawing.
        setData(stateNodes, stateLinks, pointCount, linkCount);
        drawChain(g);
    }

    static int screenX(int x) {
        // World x to screen x, still in fixed point: with offset 0 and scale 1.0, x = 5.0 (5120)
        // gives 5120 + (88 << 10) = 95232, which is pixel 93 after >> 10.
        return (((x - offsetX) * scale) >> 10) + (centerX << 10);
    }

    static int screenY(int y) {
        // y is negated, so larger world y draws higher on screen.
        return (((-y + offsetY) * scale) >> 10) + (centerY << 10);
    }

    static int scaleLength(int len) {
        // Shifts out both the scale fraction and the length fraction, leaving whole pixels.
        return (len * scale) >> 20;
    }

    /**
     * The first call after resetChain builds the 15-node rope at the origin and sets the 176 by
     * 220 view; every call then runs one simulate step.
     */
    public void updateChain(int startX, int startY, boolean fixStart, int endX, int endY) {
        if (!initialized) {
            initialized = true;
            initChain(0, 0, 15);
            viewWidth = 176;
            viewHeight = 220;
            centerX = viewWidth >> 1;
            centerY = viewHeight >> 1;
        }
        simulate(startX, startY, fixStart, endX, endY);
    }

    public void paintChain(Graphics g) {
        renderChain(g);
    }

    public void resetChain() {
        // The next updateChain rebuilds the rope from scratch.
        initialized = false;
    }

    /**
     * Reads the buy URL from an application property named with the language's code. Only when it
     * exists is the outro flag read, and the flag is true when its value begins with "yes" in any
     * case.
     */
    private void loadBuyUrl(int languageId) {
        hasBuyUrl = false;
        buyUrl = SpidermanPursuit.instance.getAppProperty(new StringBuffer().append("Mforma-URL_").append(this.canvas.languageCodes[languageId]).toString());
        if (buyUrl != null) {
            hasBuyUrl = true;
            String buyOnOutroValue = SpidermanPursuit.instance.getAppProperty("Mforma-BuyOnOutro");
            buyOnOutro = buyOnOutroValue != null && buyOnOutroValue.toLowerCase().startsWith("yes");
        }
    }

    /**
     * Asks the platform to open buyUrl; an exception is printed and reported as false.
     */
    private boolean openBuyUrl() {
        boolean ret = false;
        try {
            ret = SpidermanPursuit.instance.platformRequest(buyUrl);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ret;
    }
}
