/*
 * Runs one level of a timing game: entries from a per-level table become balls, one entry per
 * beat, and the balls circle in toward a point beside the scrolling wheel sprite. A key of the
 * right kind pressed close to a ball's deadline counts as a hit, while wrong keys, early presses
 * and expired balls count as misses that fill a gauge. update() drives a state machine (setup,
 * intro, play, life lost, level end, result tally) and returns an exit code, and paint() draws the
 * matching layers in a fixed order. Vertical motion comes from Bezier curves sampled in
 * buildCurves and applied each frame in applyCurve, and horizontal motion from a 24.8 fixed-point
 * scroll drawn through a ring of cached tile columns. loadTables and then initTables must run
 * before a LevelScreen is built, because the constructor reads the static sequences they fill.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LevelScreen {

   /**
    * Screen size copied from GameCanvas once, when the screen is built.
    */
   public int screenWidth;
   public int screenHeight;

   private GameEngine game = null;
   /**
    * Value handed back by update(): 0 while the level runs, 2 while paused, 4 after the last life
    * is lost, and resultKind (3 for a pass, 4 for a fail) once the result screen times out.
    */
   private int exitCode = 0;
   private boolean paused = false;
   /**
    * paintHud shows its hint text until this frame time; startPauseTimer sets it 5 s ahead at
    * level setup and after each resume.
    */
   private long pauseEndTime = 0L;
   public Random random = new Random();// random numbers used in the game

   /**
    * phaseType selects the per-beat behaviour in spawnBall and applyPhase. Hit and miss handling
    * write nextPhase, and spawnBall copies it into phaseType at the next beat.
    */
   private int phaseType = 0;
   private int nextPhase = 0;

   /**
    * While pulseActive is set, paintPulse draws the pointer at frame pulseFrom and walks it toward
    * pulseTo, which animates a change of the gauge.
    */
   private boolean pulseActive = false;
   private int pulseFrom;
   private int pulseTo;

   /**
    * Main state for update() and paint(): 0 setup, 1 intro, 2 play, 3 life lost, 4 level end, 5
    * result screen. Comparing it with lastState lets each case run its set-up block only on the
    * first frame after a change.
    */
   private int state = 0;
   private int lastState = -1;

   /**
    * Map resources by level index. Entries 4 to 7 reuse the maps of levels 0 to 3, while
    * tableDataFiles gives every level its own ball table.
    */
   String[] mapDataFiles = { 
         "/l1.dat", "/l2.dat", "/l3.dat", "/l4.dat", 
         "/l1.dat", "/l2.dat", "/l3.dat", "/l4.dat" };
   
   static final String[] tableDataFiles = new String[] { 
         "/l1.swg", "/l2.swg", "/l3.swg", "/l4.swg", 
         "/l5.swg", "/l6.swg", "/l7.swg", "/l8.swg" };

   /**
    * Filled by loadLevel: mapTileRows holds one column of tile bytes per column pattern, mapTiles
    * lists the pattern of each horizontal map column, mapLength is that column count and
    * mapPixelHeight is mapRows * 16.
    */
   byte[] mapTiles = null;
   byte[][] mapTileRows = null;
   byte[] mapBuffer = null;
   int mapCols;
   int mapRows;
   int mapLength;
   int mapPixelHeight;

   /**
    * Per-entry tables from the level's .swg file, all the same length. ballKinds chooses actors
    * and reactions, ballTypes chooses the balls (0 none, 1 to 5 a single ball, 6 and up a group),
    * and ballRows gives a height used by the camera and by some actors.
    */
   byte[] ballKinds = null;
   byte[] ballTypes = null;
   byte[] ballRows = null;

   // each set holds pairs of int[] {gradient steps, colour}
   int[] gradientColors = new int[50];
   private int[][] colorSetA = { { 50, 5142004 }, { 0, 11049977 } };
   private int[][] colorSetB = { { 50, 7180543 }, { 0, 13814527 } };
   private int[][] colorSetC = { { 50, 5931760 }, { 0, 13806280 } };
   private int[][] colorSetD = { { 50, 5140704 }, { 0, 13666163 } };
   private int[][] colorSetE = { { 50, 4284367 }, { 0, 13525278 } };
   private int[][] colorSetF = { { 50, 2643380 }, { 0, 9850960 } };
   private int[][] colorSetG = { { 50, 1330060 }, { 0, 7224410 } };
   private int[][] colorSetH = { { 50, 1327460 }, { 0, 5255780 } };

   /**
    * Indexed by levelIndex in the constructor, so it needs one set per level; fillGradient turns
    * the chosen set into the 50 gradientColors painted behind every tile column.
    */
   private int[][][] skyColorSets = new int[][][] {  
         colorSetA, colorSetB, colorSetC, 
         colorSetD, colorSetE, 
         colorSetF, colorSetG,
         colorSetH };

   public static short[][] animationSeqs;// animation sequences, the whole table

   /**
    * Frame tables for the wheel sprite, built in initTables from seq13 to seq29. Animator event 4
    * picks entry argB together with game.sprites[13 + argB].
    */
   public static short[][] frameSeqs;

   /**
    * Animation scripts built in initTables; animationSeqs lists most of them for playAnimation,
    * and the others are set directly with animator.setSequence.
    */
   private static short[] pattern20;
   private static short[] pattern19;
   private static short[] pattern21;
   private static short[] pattern22;
   private static short[] pattern18;
   private static short[] pattern17;
   private static short[] pattern16;
   private static short[] pattern15;
   private static short[] pattern14;
   private static short[] pattern13;
   private static short[] pattern12;
   private static short[] pattern11;
   private static short[] pattern10;
   private static short[] pattern9;
   private static short[] pattern8;
   private static short[] pattern7;
   private static short[] pattern6;
   private static short[] pattern5;
   private static short[] pattern4;
   private static short[] pattern3;
   private static short[] pattern2;
   private static short[] pattern1;
   /**
    * Groups of loaded sequences assembled in initTables from seq2 to seq11.
    */
   public static short[][] sheetF;
   public static short[][] sheetE;
   public static short[][] sheetD;
   public static short[][] sheetC;
   public static short[][] sheetB;
   public static short[][] sheetA;

   // Text messages
   private boolean[] slotUsed = new boolean[6];
   private int[] messageType = new int[6];// the arrays below all belong to the message texts
   private String[] messageText = new String[6];
   /**
    * messageStart plus messageDuration (ms, 0 for no limit) decide when updateMessages clears a
    * slot. messageFade and messageDrift move the text in x and y in pixels per second, and
    * messageTag lets removeMessage replace one line, such as tag 6001 for the judgement line and
    * 6000 for the combo counter.
    */
   private long[] messageStart = new long[6];
   private int[] messageX = new int[6];
   private int[] messageY = new int[6];
   private int[] messageFade = new int[6];
   private int[] messageDrift = new int[6];
   private int[] messageDuration = new int[6];
   private int[] messageWidth = new int[6];
   private int[] messageColor = new int[6];
   private int[] messageTag = new int[6];

   /**
    * cameraX is used as a vertical map position: applyCurve moves it linearly from cameraStartX to
    * cameraEndX over one beat and centres the view on it.
    */
   public int cameraX;
   public int cameraStartX;
   public int cameraEndX;
   /**
    * Percentage of the current curve value that moves the wheel on screen; the rest scrolls the
    * background vertically.
    */
   int dropLimit;
   /**
    * Pixel position of the progress marker, raised by at most one pixel per painted frame.
    */
   int barOffset;

   /**
    * paintBalls subtracts this from the frame time, so balls are drawn 140 ms further along their
    * arc than their deadlines alone would place them.
    */
   public static int[] timeOffset = new int[] { -140 };

   /**
    * Static, so the 30 actor slots outlive a single LevelScreen. clearActors empties them at setup
    * and at each intro, and a null entry is a free slot.
    */
   private static Actor[] actors = new Actor[30];

   /**
    * Filled from /tables.bin by loadTables in this order.
    */
   static short[] seq0;
   static short[] seq1;
   static short[] seq2;
   static short[] seq3;
   static short[] seq4;
   static short[] seq5;
   static short[] seq6;
   static short[] seq7;
   static short[] seq8;
   static short[] seq9;
   static short[] seq10;
   static short[] seq11;
   static short[] seq12;
   static short[] seq13;
   static short[] seq14;
   static short[] seq15;
   static short[] seq16;
   static short[] seq17;
   static short[] seq18;
   static short[] seq19;
   static short[] seq20;
   static short[] seq21;
   static short[] seq22;
   static short[] seq23;
   static short[] seq24;
   static short[] seq25;
   static short[] seq26;
   static short[] seq27;
   static short[] seq28;
   static short[] seq29;

   /**
    * Scripted animation of the wheel. Its current frame, events and start time drive
    * updateCannonPos, updateView and applyCurve.
    */
   private Animation animator;
   private long pauseStart;

   private Sprite ballSprite = null;
   private Sprite bgSprite = null;
   private Sprite cannonSprite = null;
   private Sprite pointerSprite = null;
   private Sprite gaugeSprite = null;
   private Sprite hudLeft = null;
   private Sprite hudRight = null;
   private Sprite hudTop = null;
   private Sprite progressBar = null;
   private Sprite lifeIcon = null;
   private Sprite wheelSprite = null;
   public Sprite flagSprite = null;
   public Sprite spareSprite = null;
   /**
    * Sine for whole degrees 0 to 449, scaled so 65535 stands for 1. The extra 90 entries let
    * cos(a) be read as sinTable[a + 90] for any a up to 359.
    */
   public int[] sinTable = new int[450];
   /**
    * Quarter wave for degrees 0 to 90 in the same scale, 91 entries; initSinTable mirrors it into
    * the other quadrants.
    */
   static final int[] sinValues = new int[] { 0, 1143, 2287, 3429, 4571, 5711,
         6850, 7986, 9120, 10252, 11380, 12504, 13625, 14742, 15854, 16962,
         18064, 19160, 20251, 21336, 22414, 23485, 24550, 25606, 26656, 27696,
         28729, 29752, 30767, 31772, 32768, 33753, 34728, 35693, 36647, 37590,
         38521, 39440, 40347, 41243, 42125, 42995, 43852, 44695, 45525, 46340,
         47142, 47930, 48702, 49460, 50203, 50930, 51643, 52339, 53019, 53683,
         54331, 54963, 55577, 56175, 56755, 57319, 57864, 58393, 58903, 59395,
         59870, 60326, 60763, 61183, 61583, 61965, 62328, 62672, 62997,
         63302, 63589, 63856, 64103, 64332, 64540, 64729, 64898, 65047,
         65177, 65286, 65376, 65446, 65496, 65526, 65535 };

   public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   public static Font boldSmallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
   public static Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
   public static Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
   public static Font textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);

   private GameCanvas canvas = null;
   private int frameCounter = 0;
   private int levelIndex;
   private int lives = 3;
   private int score = 0;
   /**
    * Score at which bonusReady is set; addScore raises it by 20000 each time it is crossed.
    */
   private int nextBonusAt;
   private boolean bonusReady;
   private int resultStep;
   /**
    * Chosen when the table is finished: 0 normally, 1 when the gauge ended at 1 or less, 2 when
    * bonusState was set. It picks the end animation in state 4.
    */
   private int bonusStep;
   private int bonusState;
   private int bonusLevel;

   /**
    * Wheel position on screen in 16.16 fixed point. x stays at the screen centre, and y is set
    * each frame by applyCurve or by the fall in state 3.
    */
   public int scrollX = 0;
   public int scrollY = 0;

   /**
    * Screen point where the web starts, read from the wheel's current frame.
    */
   private int cannonX = 0;
   private int cannonY = 0;

   private boolean finishing = false;
   /**
    * Horizontal world scroll in 24.8 fixed point, so getScrollPixelX shifts it by 8. scrollSpeed,
    * scrollTarget and scrollAccel are 16.16 pixels per second.
    */
   private int scrollOffset;
   private int dropY;
   public int scrollSpeed = 0;
   private int scrollTarget = 0;
   private int scrollAccel = 0;
   /**
    * Cruising scroll speed per level in pixels per second, shifted into 16.16 when used as
    * scrollTarget.
    */
   private int[] levelLimits = new int[] { 198, 204, 210, 216, 222, 228, 234,
         240 };
   /**
    * Lets the one-time events of phases 9, 10 and 12 fire once per beat; spawnBall resets it when
    * it starts those phases.
    */
   private boolean bonusFired = false;
   /**
    * Gauge value from 0 to 7, set to 3 at each intro. Misses raise it and five hits in a row lower
    * it. It indexes heightSteps for the timing window, and passing 7 ends the life.
    */
   private int hitCount;
   /**
    * Alternates between 0 and 1, so that plain beats switch between animations 0 and 1.
    */
   private int ballStyle;
   /**
    * Sampled curve that applyCurve reads across one beat; spawnBall, pickCurve and state changes
    * switch it.
    */
   private int[] curveValues = null;
   int[] curveDefault = null;
   int[] curveDrop = null;
   int[] curveRise = null;
   int[] curveArc = null;
   int[] curveFlat = null;
   int[] curveDip = null;
   int[] curveBump = null;
   /**
    * curveSetsA holds 20 variants of curveA, chosen by beat length in pickCurve; curveSetsB holds
    * 10 variants of curveI, chosen by press timing in phase 6 of spawnBall.
    */
   int[][] curveSetsA = new int[20][];
   int[][] curveSetsB = new int[10][];

   /**
    * Wait deadline for states 3 and 4; in state 4 a value of 0 means none has been set yet.
    */
   private long timerDeadline;
   /**
    * Mode 0 plays the table once and ends with a pass or a fail. Mode 1 loops the table, shortens
    * the beat on each entry and ends only when the lives run out.
    */
   private int mode;
   /**
    * Totals of kind 1, kind 4 and kind 2/6/13 entries, counted in loadLevel. The last* fields
    * count hits on those kinds in onBallHit, and equal non-zero pairs earn result bonuses.
    */
   private int typeOneCount = 0;
   private int typeFourCount = 0;
   private int typeTwoCount = 0;
   private int lastTypeOne = 0;
   private int lastTypeFour = 0;
   private int lastTypeTwo = 0;
   /**
    * targetHits is the number of balls in the table, with a group counting all its balls. hitTotal
    * counts hits, and equality earns the perfect-run bonus.
    */
   private int targetHits = 0;
   private int hitTotal = 0;
   /**
    * Largest phase-6 timing bonus, paid once more in the results; bonusCounter is set to 1 by
    * phase 12.
    */
   private int maxScore = 0;
   private int bonusCounter = 0;
   /**
    * Milliseconds since the previous update(). elapsedMs follows the wall clock, and resumeGame
    * pushes it forward so a pause does not count as one long frame.
    */
   public long frameDelta = 0L;
   long elapsedMs = 0L;
   /**
    * The web runs from cannonX/cannonY to a target stored in world x and screen y; webAttached is
    * passed on to game.updateChain.
    */
   boolean webActive = false;
   boolean webAttached = true;
   int webStartX;
   int webStartY;
   int webTargetX;
   int webTargetY;

   /**
    * Ring of pre-rendered 16-pixel tile columns. Map column c is kept in slot c % cacheLen, and
    * cachedRow holds the first visible map column of the last draw; -16383 forces a full redraw.
    */
   static Image[] tileCache = null;
   static int cachedRow = -16383;
   static int cacheMarker = -16383;
   static int tileWidth = 16;// pixels of a background tile
   static int cacheLen = 0;// number of tile columns across
   static int cacheRows = 0;// rows in the map

   private int pathIndex;

   private static final int[] kind1Pair = { 1, 1 };
   private static final int[] kind1Triple = { 1, 1, 1 };
   private static final int[] kind4Pair = { 4, 4 };
   private static final int[] kind4Triple = { 4, 4, 4 };
   private static final int[] kind5Pair = { 5, 5 };
   private static final int[] kind5Triple = { 5, 5, 5 };
   private static final int[] kind2Pair = { 2, 2 };
   private static final int[] kind2Triple = { 2, 2, 2 };
   private static final int[] kind3Pair = { 3, 3 };
   private static final int[] kind3Triple = { 3, 3, 3 };
   /**
    * Indexed by ball type minus 6: types 6 to 15 spawn two or three balls that all need the same
    * key kind.
    */
   private static final int[][] hitPatterns = new int[][] { kind1Pair,
         kind1Triple, kind4Pair, kind4Triple, kind5Pair, kind5Triple,
         kind2Pair, kind2Triple, kind3Pair, kind3Triple };

   // keys that each kind of ball accepts
   private static final int[][] hitRules = { { -5, Canvas.KEY_NUM5, GameCanvas.leftSoftKey },
         { -1, Canvas.KEY_NUM2 }, { -2, Canvas.KEY_NUM8 }, { -3, Canvas.KEY_NUM4 }, { -4, Canvas.KEY_NUM6 } };

   /**
    * Index of the next table entry; it is -1 before the first beat of play, so updateSpawns starts
    * it at 0 with a fresh beat.
    */
   private int activeIndex = -1;
   /**
    * Set by clearBalls during spawnBall, so the current beat spawns no wave and does not advance
    * activeIndex.
    */
   private boolean spawnDone = false;
   /**
    * Outcome of the last judged ball, read by phase 6: state 1 for a hit or 2 for a miss, a detail
    * code, and the press's distance in ms before the deadline, or -1.
    */
   private int lastSlotState = -1;
   private int lastSlot = -1;
   private int lastDistance = -1;
   /**
    * Frame time of the next beat. resumeGame shifts it by the pause length.
    */
   public static long phaseEndTime = 0L;

   private int missCount = 0;
   private int clickCount = 0;
   private int hitStreak = 0;
   private int streakCount = 0;
   private int streak = 0;
   private int comboCount = 0;
   private int comboPeak = 0;

   /**
    * Ten ball slots. slotState stays set until paintBalls, clearBalls or clearBallSlots frees the
    * slot. slotStateCode is 0 pending, 1 hit, 2 miss. unusedSlots records how a ball ended: 1 hit,
    * 2 right key outside the window, 3 wrong key, 4 expired. slotKind is the key kind 1 to 5,
    * slotDeadline the frame time of the ideal press, and slotSource the table entry. slotFlags
    * uses bit 1 for grouped, bit 2 for the last spawned (earliest) ball of a group and bit 4 for
    * its first (latest).
    */
   private boolean[] slotState = new boolean[10];
   private int[] slotStateCode = new int[10];
   private int[] unusedSlots = new int[10];
   private int[] slotKind = new int[10];
   private int[] slotType = new int[10];
   private int[] kindA = new int[10];
   private long[] slotDeadline = new long[10];
   private int[] slotFlags = new int[10];
   private int[] slotSource = new int[10];

   /**
    * Current beat in ms, held as a static one-element array so it is shared; state changes and
    * mode 1 rewrite it.
    */
   public static int[] beatLength = new int[] { 1200 };
   /**
    * Timing window in ms, indexed by hitCount: 180 at 0 down to 131 at 7, so a fuller gauge
    * narrows the window.
    */
   public int[] heightSteps = { 180, 173, 166, 159, 152, 145, 138, 131, 124, 117 };
   /**
    * Gap in ms between the deadlines of the balls in one group.
    */
   public static int[] ballTimeline = new int[] { 350 };
   /**
    * Beat in ms for each level during play.
    */
   private static final int[] beatLengths = new int[] { 1350, 1300, 1300,
         1275, 1250, 1225, 1200, 1175 };
   /**
    * Bezier control values in chains where every third entry starts a new cubic segment;
    * buildCurves samples them into the tables that applyCurve reads.
    */
   int[] curveA = { 1, 46, 32, -5, -44, -23, 0 };
   int[] curveB = { -200, 58, 107, 56, -1, -24, 0 };
   int[] curveC = { 0, -46, -50, 0 };
   int[] curveD = { -1, -93, -191, -126, -82, -41, -18, 55, 173, 280 };
   int[] curveE = { 0, 163, 114, 0, -63, -23, 0 };
   int[] curveF = { 0, 0, 0, 0, 0, 0, 0 };
   int[] curveG = { 0, -98, -140, 0 };
   int[] curveH = { 0, 44, -46, -87, -151, -43, 1 };
   int[] curveI = { 0, -98, -140, 0 };
   int curvePoint;

   /**
    * Sub-state of the result screen, handled in updateResult with its own change detection through
    * lastResultState.
    */
   private int resultState = 0;
   private int lastResultState = -1;
   private boolean resultShown = false;
   private boolean resultOnly = false;
   private boolean resultHeaderShown = false;
   private boolean resultBonusFlag = false;
   private boolean resultVisible = false;
   private boolean resultNewBest = false;
   /**
    * Delayed move: updateResult switches to nextState once frameTime passes stateDeadline, then
    * sets nextState to -1.
    */
   private int nextState;
   private long stateDeadline;
   /**
    * bonusTotal is the points counted up so far and bonusPending the points still waiting to be
    * counted in.
    */
   private int bonusTotal;
   private int bonusPending;
   private int resultIndex;// index of the bonus title on the level result screen

   /**
    * Result bonuses as {points per count, text id, display}. resultCounts at the same index holds
    * the count, so a rule pays count * points; display 0 shows the text with "x" and the points.
    */
   private int[][] scoreRules = { { 2500, 13, 0 }, { 500, 71, 1 },
         { 500, 72, 1 }, { 500, 73, 1 }, { 400, 74, 1 }, { 1000, 75, 1 },
         { 2500, 76, 1 }, { 10000, 77, 1 }, { 500, 78, 1 }, { 1000, 79, 1 },
         { 100000, 80, 1 }, { 1, 81, 1 }, { 500000, 82, 1 } };
   private String[] separators = { "x", ":" };
   private int[] resultCounts = new int[scoreRules.length];
   private String[] resultLines;
   private int resultY;

   private int resultKind;
   boolean advanced;

   /**
    * Reads size values through readShort without checking for the end of the stream.
    */
   static final short[] readShortArray(DataInputStream dis, int size) {
      short[] temp = new short[size];
      for (int i = 0; i < temp.length; i += 1) {
         temp[i] = readShort(dis);
      }
      return temp;
   }

   /**
    * Loads the 30 static sequences; the sizes and their order must match the layout of the file.
    * If the resource is missing, the stream is null, every read throws inside readShort and each
    * value becomes 0. Errors on close are ignored.
    */
   static void loadTables() {
      String filePath = "/tables.bin";
      InputStream stream = filePath.getClass().getResourceAsStream(filePath);
      DataInputStream dis = new DataInputStream(stream);
      seq0 = readShortArray(dis, 20);
      seq1 = readShortArray(dis, 24);
      seq2 = readShortArray(dis, 32);
      seq3 = readShortArray(dis, 36);
      seq4 = readShortArray(dis, 32);
      seq5 = readShortArray(dis, 84);
      seq6 = readShortArray(dis, 8);
      seq7 = readShortArray(dis, 8);
      seq8 = readShortArray(dis, 8);
      seq9 = readShortArray(dis, 8);
      seq10 = readShortArray(dis, 8);
      seq11 = readShortArray(dis, 8);
      seq12 = readShortArray(dis, 88);
      seq13 = readShortArray(dis, 40);
      seq14 = readShortArray(dis, 40);
      seq15 = readShortArray(dis, 32);
      seq16 = readShortArray(dis, 32);
      seq17 = readShortArray(dis, 48);
      seq18 = readShortArray(dis, 44);
      seq19 = readShortArray(dis, 56);
      seq20 = readShortArray(dis, 48);
      seq21 = readShortArray(dis, 44);
      seq22 = readShortArray(dis, 52);
      seq23 = readShortArray(dis, 48);
      seq24 = readShortArray(dis, 56);
      seq25 = readShortArray(dis, 68);
      seq26 = readShortArray(dis, 36);
      seq27 = readShortArray(dis, 28);
      seq28 = readShortArray(dis, 24);
      seq29 = readShortArray(dis, 56);
      try {
         dis.close();
      } catch (Exception e) {
      }
      
      dis = null;
      stream = null;
   }

   // reads two bytes, little-endian
   static final short readShort(DataInputStream dis) {
      // The first byte is the low one: 0x34 then 0x12 give 0x1234. Sums above 32767 turn negative
      // in the cast. At the end of the stream read() returns -1 for both bytes, which gives -257,
      // and an exception gives 0.
      try {
         return (short) (dis.read() + (dis.read() << 8));
      } catch (Exception e) {
         return 0;
      }
   }
   
   /**
    * Copies GameEngine's tint colour onto the sprite when flag number bit is set; a null or too
    * short flag array leaves the sprite unchanged.
    */
   static void setupSprite(int bit, Sprite sprite) {
      if (GameEngine.spriteTinted == null)
         return;
       
      if (GameEngine.spriteTinted.length <= bit)
         return;
       
      if (GameEngine.spriteTinted[bit]) {
         sprite.tinted = true;
         sprite.tintRed = GameEngine.tintRed;
         sprite.tintGreen = GameEngine.tintGreen;
         sprite.tintBlue = GameEngine.tintBlue;
      }
   }

   /**
    * Builds the screen for one level. initSinTable and buildCurves must come before pickCurve,
    * which reads curveSetsA. The sprites use seq0, seq13 and pattern1 from loadTables and
    * initTables, and levelIndex must be 0 to 7 for skyColorSets and the resource lists.
    */
   LevelScreen(GameEngine game, int levelIndex, int mode) {
      this.game = game;

      // get the text table and the current screen width and height
      canvas = this.game.canvas;
      this.screenWidth = GameCanvas.screenWidth;
      this.screenHeight = GameCanvas.screenHeight;

      Actor.attach(this, this.game);
      this.levelIndex = levelIndex; // levelIndex counts from 0 and says which level this is
      this.mode = mode;
      initSinTable();// fill the sine table
      buildCurves();
      state = 0;
      lastState = -1;

      ballSprite = new Sprite(this.game.sprites[0], 21);
      setupSprite(0, ballSprite);
      bgSprite = new Sprite(this.game.sprites[1], 1);
      setupSprite(1, bgSprite);
      cannonSprite = new Sprite(this.game.sprites[2], 10);
      setupSprite(2, cannonSprite);
      pointerSprite = new Sprite(this.game.sprites[3], 10);
      setupSprite(3, pointerSprite);
      gaugeSprite = new Sprite(this.game.tileSheet, this.game.tileSheet.getWidth() / 16);
      wheelSprite = new Sprite(this.game.sprites[13], seq13);
      setupSprite(13, wheelSprite);

      flagSprite = new Sprite(this.game.sprites[4], 6);
      setupSprite(4, flagSprite);
      animator = new Animation(pattern1);
      // All five HUD pieces share sheet 9 and seq0 and differ only in their frame.
      hudLeft = new Sprite(this.game.sprites[9], seq0);
      hudLeft.setFrame(3);
      hudLeft.setPosition(0, 0);
      hudRight = new Sprite(this.game.sprites[9], seq0);
      hudRight.setFrame(4);
      hudRight.setPosition(screenWidth - hudRight.getWidth(), 0);
      hudTop = new Sprite(this.game.sprites[9], seq0);
      hudTop.setFrame(0);
      hudTop.setPosition(40, 5);
      progressBar = new Sprite(this.game.sprites[9], seq0);
      progressBar.setFrame(1);
      progressBar.setPosition(40, 2);
      lifeIcon = new Sprite(this.game.sprites[9], seq0);
      lifeIcon.setFrame(2);
      
      fillGradient(skyColorSets[levelIndex], gradientColors);
      // The wheel's x stays at the screen centre, in 16.16.
      scrollX = (screenWidth / 2) << 16;
      scrollY = 0;
      barOffset = 0;

      pickCurve();
      resetSlots();
      loadLevel(levelIndex);// load the level's data
   }

   /**
    * For i from 0 to 89, entry 90 + i reads back down from 90, entries 180 + i and 270 + i are
    * negated copies, and 360 + i repeats the first quadrant. The i = 0 pass sets entry 90 to 65535
    * and entry 180 to -0 = 0.
    */
   public void initSinTable() {
      for (int i = 0; i < 90; i += 1) {
         sinTable[i] = sinValues[i];
         sinTable[i + 90] = sinValues[90 - i];
         sinTable[i + 180] = -sinValues[i];
         sinTable[i + 270] = -sinValues[90 - i];
         sinTable[i + 360] = sinValues[i];
      }
   }

   private void startPauseTimer() {
      pauseEndTime = GameEngine.frameTime + 5000L;
   }

   /**
    * Draws text 93 at the bottom right, first in black and then one pixel down and right in
    * colour, so the black copy shows as an edge.
    */
   private void paintHud(Graphics g) {
      g.setFont(boldFont);

      String s = canvas.getText(93);
      int x = GameCanvas.screenWidth - 2;
      int y = GameCanvas.screenHeight - boldFont.getHeight() + 10;
      g.setColor(0);
      g.drawString(s, x, y, Graphics.RIGHT | Graphics.BASELINE);
      g.setColor(16776960);
      g.drawString(s, x + 1, y + 1, Graphics.RIGHT | Graphics.BASELINE);
   }

   /**
    * Advances one frame and returns exitCode. frameDelta is measured here from the wall clock and
    * is used by scrolling, messages and the fall in state 3.
    */
   public int update() {
      boolean stateChanged = state != lastState;
      lastState = state;

      frameDelta = System.currentTimeMillis() - elapsedMs;
      elapsedMs += frameDelta;
      switch (state) {
      // Setup frame: resets slots, messages, actors and bonus counters, then the intro begins on
      // the next call.
      case 0:
         resetSlots();
         barOffset = 0;
         finishing = false;
         clearMessages();
         scrollSpeed = 0;
         state = 1;
         wheelSprite.hide();
         nextBonusAt = 20000;
         bonusState = 0;
         bonusLevel = 0;
         clearActors();
         startPauseTimer();
         break;

      case 1:
         // Runs once per intro: a 3000 ms beat for the intro animation, the default curve with 80
         // % of it applied to the wheel, the scroll accelerating toward the level speed and the
         // gauge back at 3.
         if (stateChanged) {
            SpriteSheet.resetDefaults();
            beatLength[0] = 3000;
            phaseEndTime = GameEngine.frameTime + 3000L;
            playAnimation(4);
            curveValues = curveDefault;
            nextPhase = 0;
            phaseType = 4;
            dropLimit = 80;
            scrollTarget = levelLimits[levelIndex] << 16;
            scrollAccel = 2097152;
            scrollSpeed = 0;
            cameraX = 0;
            cameraStartX = 0;
            cameraEndX = screenHeight / 2;
            hitCount = 3;
            wheelSprite.reset();
            bonusReady = false;
            clearActors();
            stopPulse();
         }

         applyCurve();
         updateScroll();
         updateCannonPos();
         updateView();
         updateWeb();
         cullActors();
         // When the intro animation ends, play starts with the level's beat and 35 % of the curve
         // on the wheel, and the first beat is spawned at once.
         if (animator.isFinished()) {
            state = 2;
            beatLength[0] = beatLengths[levelIndex];// each level has its own beat length
            dropLimit = 35;
            phaseEndTime = GameEngine.frameTime + beatLength[0];
            nextPhase = 0;
            spawnBall();
            focusCamera(0);
         }

         break;

      case 2:
         // Nothing advances while paused; resumeGame later shifts the deadlines by the length of
         // the pause.
         if (!paused) {
            updateSpawns();
            applyCurve();
            updateScroll();
            updateCannonPos();
            updateView();
            updateWeb();
            cullActors();
            updateMessages();
         }
         break;

      case 3: {
         // Entered when the gauge overflows: all balls are dropped, the scroll slows to 0 and a
         // life is taken. With no lives left the game-over lines are queued, and in mode 1 a score
         // above the stored endless best replaces it and is saved.
         if (stateChanged) {
            beatLength[0] = 2000;
            phaseEndTime = GameEngine.frameTime + 2000L;
            playAnimation(14);
            clearBallSlots();
            scrollTarget = 0;
            scrollAccel = 2097152;
            timerDeadline = GameEngine.frameTime + 4000L;
            loseLife();
            if (lives <= 0) {
               int centerY = (screenHeight >> 1) - 30;
               addMessage(60, null, -1, centerY, 0, 0, 0, 267386880, 60);
               if (mode == 1) {
                  resultVisible = true;
                  boolean newBest = false;
                  if (score > game.endlessBestScores[levelIndex]) {
                     game.endlessBestScores[levelIndex] = score;
                     game.saveProgress();
                     newBest = true;
                  }

                  resultLines = GameEngine.wrapText(new StringBuffer()
                        .append(canvas.getText(64)).append(" ").append(score)
                        .append(" ").append(canvas.getText(65)).toString(),
                        screenWidth - 2, textFont);
                  centerY += 20;
                  for (int i = 0; i < resultLines.length; i += 1) {
                     addMessage(-1, resultLines[i], -1, centerY, 0, 0, 0,
                           16776960, 60);
                     centerY += textFont.getHeight();
                  }

                  if (newBest) {
                     centerY += 10;
                     addMessage(56, null, -1, centerY, 0, 0, 0, 65535, 60);
                  }
               }
            }
         }

         // The fall speed is 100 * frameDelta * 65 in 16.16, about 100 px per second, since
         // 65/65536 is close to 1/1000. With frameDelta 40 the step is 260000, almost 4 px for
         // scrollY, while dropY loses its whole-pixel part, 3.
         int down = 100 * ((int) frameDelta) * 65;
         scrollY += down;
         dropY -= down >> 16;
         if (dropY < 0)
            dropY = 0;

         // Leaves only when the wheel is more than 300 px down, dropY has reached 0, and either 4
         // s have passed or key flag 0x10 is set; it then ends the game with code 4 or starts a
         // new intro.
         if (scrollY >> 16 > 300 && dropY == 0
               && (GameEngine.frameTime > timerDeadline || (canvas.keyFlags & 0x10) == 16)) {
            clearMessages();

            if (lives <= 0) {
               exitCode = 4;
            } else {
               state = 1;
            }
         }

         updateScroll();
         updateCannonPos();
         updateView();
         updateWeb();
         cullActors();
         updateMessages();
         break;
      }

      case 4: {
         // Level end, reached from updateSpawns. bonusStep picks animation 11, 12 or 13
         // (pattern12, pattern14 or pattern16 in animationSeqs), the rising curve drives the
         // wheel, and the camera heads for 32 px above the bottom of the map.
         if (stateChanged) {
            resultStep = 0;
            beatLength[0] = 1400;
            phaseEndTime = GameEngine.frameTime + 1400L;
            if (bonusStep == 0) {
               playAnimation(11);
            }

            if (bonusStep == 1) {
               playAnimation(12);
            }

            if (bonusStep == 2) {
               playAnimation(13);
            }

            curveValues = curveRise;
            phaseType = 0;
            scrollTarget = 0;
            scrollAccel = 262144;
            cameraStartX = cameraX;
            cameraEndX = mapPixelHeight - 32;
            timerDeadline = 0L;
         }

         // Once the wheel's y passes screenHeight - 32 it is pinned there, the message shows and
         // the animation is held on a one-entry pattern; 2 s later the result screen starts.
         if (resultStep == 0) {
            applyCurve();
         }

         int offset = scrollY >> 16;
         int limit = screenHeight - 32;
         if (offset > limit && resultStep == 0) {
            resultStep = 1;
            scrollY = limit << 16;
            addMessage(7, null, -1, screenHeight >> 1, 0, 0, 0, 8508902, 7);
            timerDeadline = GameEngine.frameTime + 2000L;
            scrollSpeed = 0;
            scrollTarget = 0;
            if (bonusStep == 0)
               animator.setSequence(pattern13);

            if (bonusStep == 1)
               animator.setSequence(pattern15);

            if (bonusStep == 2) {
               animator.setSequence(pattern17);
            }
         }

         updateScroll();
         updateCannonPos();
         updateView();
         updateWeb();
         cullActors();
         updateMessages();
         if (timerDeadline != 0L && GameEngine.frameTime > timerDeadline) {
            state = 5;
         }

         break;
      }

      case 5: {
         updateResult();
         break;
      }
      }

      return exitCode;
   }

   /**
    * Nothing is drawn while paused. The result screen leaves out the play HUD and always shows the
    * hint. frameCounter counts painted frames and paces paintPulse.
    */
   public void paint(Graphics g) {
      if (paused) {
         return;
      }

      frameCounter += 1;

      setClip(g);
      switch (state) {
      case 1:
      case 2:
      case 3:
      case 4:
         setClip(g);
         paintBackground(g);
         paintActors(g, 0);
         paintSprites(g);
         paintWeb(g);
         paintActors(g, 1);
         setClip(g);
         paintCannon(g);
         setClip(g);
         paintBalls(g);
         paintScore(g);
         paintMessages(g);
         if (GameEngine.frameTime < pauseEndTime) {
            paintHud(g);
         }
         break;
      case 5:
         setClip(g);
         paintBackground(g);
         paintActors(g, 0);
         paintSprites(g);
         paintActors(g, 1);
         paintResult(g);
         paintHud(g);
         break;
      }
   }

   /**
    * Fills 50 bands of 4 px (200 px in all) at the width held in tileWidth, one gradientColors
    * entry per band, as the backdrop of a cached tile column.
    */
   private void paintGradient(Graphics g) {
      int offsetY = 0;
      int width = tileWidth;
      for (int i = 0; i < 50; i += 1) {
         g.setColor(gradientColors[i]);
         g.fillRect(0, offsetY, width, 4);
         offsetY += 4;
      }
   }

   /**
    * With the cheat unlocked, the star key sets the score to the level's pass threshold and jumps
    * to the last table entry.
    */
   public void keyPressed(int keyCode) {
      if (paused) {
         return;
      }

      if (game.cheatUnlocked && keyCode == Canvas.KEY_STAR) {
         score = game.scoreThresholds[levelIndex];
         activeIndex = ballTypes.length - 1;
      }

      handleKey(keyCode);
   }

   private void setClip(Graphics g) {
      g.setClip(0, 0, screenWidth, screenHeight);
   }

   /**
    * With the cheat unlocked only the sound plays.
    */
   private void loseLife() {
      game.playSound(6);
      if (!game.cheatUnlocked)
         lives -= 1;
   }

   private void playAnimation(int sequence) {
      animator.setSequence(animationSeqs[sequence]);
   }

   /**
    * The speed steps toward the target by scrollAccel per call, so acceleration depends on the
    * frame rate, while the distance moved depends on frameDelta. Example at level 0's full speed:
    * 198 << 16 = 12976128, shifted by 8 gives 50688; times 40 ms times 65 is 131788800, and
    * shifted by 16 that adds 2010 to scrollOffset, about 7.85 px.
    */
   private void updateScroll() {
      if (scrollSpeed < scrollTarget) {
         scrollSpeed += scrollAccel;
         if (scrollSpeed > scrollTarget) {
            scrollSpeed = scrollTarget;
         }
      } else if (scrollSpeed > scrollTarget) {
         scrollSpeed -= scrollAccel;
         if (scrollSpeed < scrollTarget) {
            scrollSpeed = scrollTarget;
         }
      }

      // A negative delta, from the clock going back, counts as 1 ms.
      if (frameDelta < 0L)
         frameDelta = 1L;

      long offset = (scrollSpeed >> 8) * ((int) frameDelta) * 65L;
      scrollOffset = (int) (scrollOffset + (offset >> 16));
   }

   /**
    * Advances the animation once per update and places the wheel at the scroll position with its
    * current frame. Each frame has four shorts in the cell table; the third and fourth are an
    * offset from the sprite position that gives cannonX and cannonY.
    */
   private void updateCannonPos() {
      animator.advance();
      int af = animator.getFrame();
      short[] cs = wheelSprite.getCells();
      int i = af << 2;
      int sx = scrollX >> 16;
      int sy = scrollY >> 16;
      wheelSprite.setPosition(sx, sy);
      wheelSprite.setFrame(af);
      cannonX = sx + cs[i + 2];
      cannonY = sy + cs[i + 3];
   }

   /**
    * The magnitude is scaled and the sign applied afterwards, so negative speeds truncate the same
    * way as positive ones. Drift -35 over 40 ms gives 91000 >> 16 = 1 px up.
    */
   private void updateMessages() {
      for (int i = 0; i < 6; i += 1) {
         if (!slotUsed[i])
            continue;

         if (messageFade[i] > 0) {
            int curve = messageFade[i] * ((int) frameDelta) * 65;
            messageX[i] += curve >> 16;
         } else if (messageFade[i] < 0) {
            int curve = -messageFade[i] * ((int) frameDelta) * 65;
            messageX[i] -= curve >> 16;
         }

         if (messageDrift[i] > 0) {
            int curve = messageDrift[i] * ((int) frameDelta) * 65;
            messageY[i] += curve >> 16;
         } else if (messageDrift[i] < 0) {
            int curve = -messageDrift[i] * ((int) frameDelta) * 65;
            messageY[i] -= curve >> 16;
         }

         // A duration of 0 keeps the message until it is cleared.
         if (messageDuration[i] != 0
               && GameEngine.frameTime > messageStart[i] + messageDuration[i]) {
            clearMessage(i);
         }
      }
   }

   /**
    * Each frame the animation can yield two events: getEvent() with argument 0, and getArgA() used
    * as a second event with getArgB() as its argument.
    */
   private void updateView() {
      handleEvent(animator.getEvent(), 0);
      handleEvent(animator.getArgA(), animator.getArgB());
   }

   /**
    * Event 1 starts the web with a sound, 2 clears webAttached, and 4 swaps the wheel's image and
    * frame table to set argB; other values do nothing.
    */
   private void handleEvent(int event, int argB) {
      switch (event) {
      case 1:
         game.playSound(2);
         startWeb();
         break;
      case 2:
         webAttached = false;
         break;
      case 4:
         wheelSprite.setSource(this.game.sprites[13 + argB], frameSeqs[argB], 0);
         break;
      default:
         break;
      }
   }

   /**
    * Aims at a world x 70 px right of the screen centre and a y 200 px above the cannon, capped at
    * 0 so the target is at or above the top edge.
    */
   private void startWeb() {
      stopWeb();
      webActive = true;
      webAttached = true;
      webStartX = cannonX;
      webStartY = cannonY;
      webTargetX = getScrollPixelX() + screenWidth / 2 + 70;
      webTargetY = webStartY - 200;
      if (webTargetY > 0)
         webTargetY = 0;
   }

   private void stopWeb() {
      webActive = false;
      game.resetChain();
   }

   /**
    * Converts both ends to offsets from the screen centre with y pointing up, makes the target's
    * world x screen-relative by subtracting the current scroll, and hands them to game.updateChain
    * every frame.
    */
   private void updateWeb() {
      if (!webActive)
         return;

      webStartX = cannonX;
      webStartY = cannonY;
      int hw = screenWidth / 2;
      int hh = screenHeight / 2;
      int cannonOffX = webStartX - hw;
      int cannonOffY = hh - webStartY;
      int dialogOffX = (webTargetX - getScrollPixelX()) - hw;
      int dialogOffY = hh - webTargetY;
      game.updateChain(cannonOffX, cannonOffY, webAttached, dialogOffX,
            dialogOffY);
   }

   private void paintWeb(Graphics g) {
      if (!webActive) {
         return;
      }

      setClip(g);
      game.paintChain(g);
   }

   private void paintScore(Graphics g) {// shows everything that has to do with the score
      this.hudLeft.draw(g);
      this.hudRight.draw(g);

      int trackWidth = GameCanvas.screenWidth - 80;
      int trackY = 7;
      int trackX = (GameCanvas.screenWidth - trackWidth) >> 1;// progress bar centred
      int barWidth = progressBar.getWidth() >> 1;
      if (mode == 0) {
         g.setColor(221, 221, 221);
         g.fillRect(trackX, trackY, trackWidth + 2, 3);
         g.setColor(0, 119, 187);
         g.fillRect(trackX + 1, trackY + 1, trackWidth, 1);
         // The marker moves one pixel per frame toward activeIndex's share of the track. On a 240
         // px screen the track is 160 px wide at x 40, so entry 50 of 200 aims at 40 px.
         if (activeIndex * trackWidth / ballKinds.length > barOffset)
            barOffset += 1;

         progressBar.setX(barOffset + trackX - barWidth);
         progressBar.draw(g);
      }

      int offsetX = 4;

      // Life icons go 20 px apart from x 4 at y 20.
      if (lives > 0) {
         for (int i = 0; i < lives; i += 1) {
            lifeIcon.setPosition(offsetX, 20);
            offsetX += 20;
            lifeIcon.draw(g);
         }
      }

      setClip(g);
      g.setFont(titleFont);

      // The score is drawn first one pixel right and down, then on top, which gives a shadow.
      String s = new StringBuffer().append("").append(score).toString();
      int x = screenWidth - 3;
      g.setColor(237, 28, 36);
      g.drawString(s, x + 1, 33, Graphics.RIGHT | Graphics.BASELINE);
      g.setColor(255, 255, 255);
      g.drawString(s, x, 32, Graphics.RIGHT | Graphics.BASELINE);
   }

   private void paintSprites(Graphics g) {
      setClip(g);
      wheelSprite.draw(g);
   }

   /**
    * The right soft key pauses, but the key still reaches checkHitSlot below. On the result
    * screen, fire first finishes the counting in progress, and otherwise cuts the current delay
    * short.
    */
   private void handleKey(int k) {
      if (k == GameCanvas.rightSoftKey) {
         pauseGame();
      }

      if (state == 5 && GameEngine.isFireKey(k, false)) {
         if (bonusPending != 0) {
            flushBonus();
         } else if (nextState != -1) {
            stateDeadline = GameEngine.frameTime;
         }
      }

      checkHitSlot(k);
   }

   /**
    * Approximates sqrt(a * a + b * b) with one Newton step that starts from a + b. For 3 and 4:
    * sum 7, 25 / 7 = 3, (3 + 7) >> 1 = 5. Both zero return 0, and a * a + b * b must fit in an
    * int.
    */
   public static int distance(int a, int b) {
      if (a < 0)
         a = -a;
      if (b < 0)
         b = -b;
      int sum = a + b;
      if (sum == 0)
         return 0;
      return (((a * a + b * b) / sum) + sum) >> 1;
   }

   /**
    * Returns a bearing in whole degrees 0 to 359 from start to target in screen coordinates. A
    * target straight above gives 0, straight right 90 and straight left 270. Within each 45-degree
    * octant the value is linear in the ratio of the smaller difference to the larger, not its
    * arctangent. Differences must stay below 32768 so the << 16 keeps them.
    */
   public static int angle(int startX, int startY, int targetX, int targetY) {
      int dx = (startX - targetX) << 16;
      int dy = (startY - targetY) << 16;
      int adx = Math.abs(dx);
      int ady = Math.abs(dy);
      int angle = 0;
      if (dx == 0 && dy == 0)
         return 0;

      try {
         // Each branch adds its octant number times 65536 to a 16.16 ratio, mirrored as 65536
         // minus the ratio in alternate octants so the value rises continuously; * 45 >> 16 then
         // gives degrees.
         if (dx > 0)
            if (dy > 0) {
               if (adx < ady) {
                  angle = 65536 - adx / (ady >> 16) + 65536;
               } else {
                  angle = ady / (adx >> 16);
               }
            } else if (adx < ady) {
               angle = adx / (ady >> 16) + 393216;
            } else {
               angle = 65536 - ady / (adx >> 16) + 458752;
            }
         else if (dy > 0)
            if (adx < ady) {
               angle = adx / (ady >> 16) + 131072;
            } else {
               angle = 65536 - ady / (adx >> 16) + 196608;
            }
         else if (adx < ady) {
            angle = 65536 - adx / (ady >> 16) + 327680;
         } else {
            angle = ady / (adx >> 16) + 262144;
         }
         // octant number converted to degrees
         angle *= 45;
         angle >>= 16;
         angle -= 90;
         if (angle < 0)
            angle += 360;
      } catch (ArithmeticException e) {
      }

      return angle;
   }

   public void paintBackground(Graphics g) { // draw the background
      int height = 0;
      int top = 0;
      int endY = mapRows * 16 - screenHeight;// background height in pixels less the window height
      // dropY is kept within 0 .. endY - 1 before drawing.
      if (dropY < 0)
         dropY = 0;

      if (dropY > endY - 1)
         dropY = endY - 1;

      // The map repeats every mapLength columns; offsetX is the scroll within one repeat, and the
      // first visible column starts offsetX % 16 px left of the screen edge.
      int offsetX = getScrollPixelX() % (mapLength * 16);
      int offsetY = dropY;
      int potX = screenWidth / 16;
      int potY = screenHeight / 16;
      int startCol = -(offsetX % 16);
      int startRow = -(offsetY % 16);
      int potCol = offsetX / 16;
      int potRow = offsetY / 16;
      int colCount = potX + 2;
      int rowCount = potY + 2;
      int firstX = startCol;
      int bgHeight = cacheRows * 16;
      int unusedY = 0;
      // The cached path runs only once the ring exists and is tall enough for this map; otherwise
      // the ring is created below and nothing is drawn this frame.
      if (tileCache != null && cacheRows >= mapRows) {
         // only redraw the columns that scrolled in; the cache is used column by column in a ring
         int drawRowCount = potCol - cachedRow;
         // A jump of a whole ring or more, such as the first draw after cachedRow was reset to
         // -16383, is cut to cacheLen - 1 columns.
         if (drawRowCount >= cacheLen)
            drawRowCount = cacheLen - 1;
         if (drawRowCount < -cacheLen)
            drawRowCount = -cacheLen;

         int cachePos = potCol % cacheLen;
         cachedRow = potCol;
         // a negative count (scrolled back, or the map wrapped) redraws the columns from the left edge on
         for (int i = 0; i < Math.abs(drawRowCount); i += 1) {
            // Map column c always goes to slot c % cacheLen. Going forward, the newest columns,
            // from potCol + cacheLen - 1 downwards, fill the slots just before cachePos; going
            // backward, the columns from potCol on fill the slots from cachePos on.
            int bufferY = drawRowCount < 0 ? (cachePos + i) % cacheLen : ((cachePos - 1 - i) + cacheLen) % cacheLen;
            int mapCol = drawRowCount < 0 ? potCol + i : (potCol + cacheLen - 1) - i;
            // Each column image gets the sky gradient first, then its non-zero tiles.
            Graphics g2 = tileCache[bufferY].getGraphics();
            g2.setClip(0, 0, 16, bgHeight);
            tileWidth = 16;
            paintGradient(g2);

            // Brings the column number back into one repeat of the map.
            do {
               if (mapCol >= mapLength) {
                  mapCol -= mapLength;
               }
            } while (mapCol >= mapLength);

            // Java bytes are signed, so 256 is added to read the pattern as 0..255.
            int pattern = 0;
            try {
               pattern = mapTiles[mapCol];
            } catch (Exception e) {
            }
            if (pattern < 0)
               pattern += 256;

            byte[] column = null;
            try {
               column = mapTileRows[pattern];
            } catch (Exception e) {
            }

            // The column's first byte goes at the top; tile 0 is left out so the gradient shows.
            int ny = 0;
            for (int j = 0; j < column.length; j += 1) {
               int tile = column[j];
               if (tile < 0)
                  tile += 256;
               if (tile > 0) {
                  game.tileSheet.drawFrame(g2, 0, ny, tile, 0);
               }
               ny += 16;
            }
         }
         // drawY works out to -dropY, so every full-height column is shifted up by the vertical
         // scroll. Columns are drawn from slot cachePos (map column potCol) rightwards until they
         // pass the screen edge.
         int drawY = startRow - potRow * 16;
         int drawX = startCol;
         g.setClip(0, 0, screenWidth, screenHeight);
         int j = cachePos - 1;
         for (int n = 0; n < cacheLen; n += 1) {
            if (drawX >= screenWidth)
               return;
            j += 1;
            if (j >= cacheLen)
               j -= cacheLen;
            g.drawImage(tileCache[j], drawX, drawY, Graphics.TOP
                  | Graphics.LEFT);
            drawX += 16;
         }
         return;
      }

      // set up tileCache
      tileCache = new Image[colCount];
      cacheLen = colCount;
      if (cacheRows < mapRows)
         cacheRows = mapRows;

      for (int i = 0; i < cacheLen; i += 1) {
         tileCache[i] = Image.createImage(16, cacheRows * 16);
      }
   }

   /**
    * Setting activeIndex to -1 makes updateSpawns restart the table at entry 0 with a fresh beat.
    */
   private void resetSlots() {
      this.activeIndex = -1;
      for (int i = 0; i < 10; i++) {
         slotState[i] = false;
      }
   }

   /**
    * Lowest free ball slot, or -1 when all ten are taken, in which case the caller spawns nothing
    * for that ball.
    */
   private int freeSlot() {
      for (int i = 0; i < 10; i++) {
         if (!slotState[i])
            return i;
      }
      return -1;
   }

   // of the balls not yet judged, check the one closest to its moment for a hit
   private void checkHitSlot(int keyCode) {
      // distance is the ms left until the deadline, measured here on the wall clock, and negative
      // once it has passed. The smallest wins, so an overdue ball takes precedence over one still
      // coming.
      long now = System.currentTimeMillis();
      long distance = 100000L;
      int slotIndex = -1;
      for (int i = 0; i < 10; i++) {
         if (slotState[i] && slotStateCode[i] == 0) {
            long sd = slotDeadline[i] - now;
            if (sd < distance) {
               distance = sd;
               slotIndex = i;
            }
         }
      }
      if (slotIndex != -1) {
         judgeHit(keyCode, slotIndex, (int) distance);
      }
   }

   /**
    * Degrees of arc a ball covers per beat in paintBalls.
    */
   private int curveLength() {
      return 140;
   }

   /**
    * Sets the camera to move over the next beat from where it is to mapRows * 16 minus twice the
    * entry's ballRows value: 20 rows and a value of 45 give 320 - 90 = 230. Once the table is
    * finished, index can be past its end, so finishing keeps the camera still without reading it.
    */
   private void focusCamera(int index) {
      if (finishing) {
         cameraStartX = cameraEndX;
         return;
      }

      int slotBottom = ballRows[index];
      if (slotBottom < 0) {
         slotBottom += 256;
      }

      cameraStartX = cameraX;
      cameraEndX = mapRows * 16 - (slotBottom << 1);
   }

   /**
    * Hidden in states 1, 3 and 4, and at level 0 for the first two entries or while a type 11
    * actor exists. The back sprite goes 21 px left of the wheel's x and the gauge 7 px right of
    * that and 25 px lower.
    */
   private void paintCannon(Graphics g) {// draw the cannon
      if (state == 1 || state == 3 || state == 4) {
         return;
      }

      if (levelIndex == 0 && (activeIndex < 2 || findActor(11) != -1)) {
         return;
      }

      int x = (scrollX >> 16) - 21;
      int y = scrollY >> 16;

      bgSprite.setFrame(0);
      bgSprite.setPosition(x, y);
      bgSprite.draw(g);
      x += 7;
      y += 25;
      cannonSprite.setFrame(hitCount);// the gauge shows the miss count
      cannonSprite.setPosition(x, y);
      cannonSprite.draw(g);
      paintPulse(g);
   }

   // cubic Bezier interpolation, time in 0..256
   void interpolate(int offset, int time, int[] table) {
      // Each Bernstein weight comes out scaled by 65536 (256³ >> 8). Multiplied by the control
      // values, summed and shifted by 8, curvePoint is the curve value times 256; the shift
      // applies to the whole sum because >> binds looser than +. Time 0 gives table[offset] * 256,
      // and time 256 gives table[offset + 3] * 256.
      int inverted = 256 - time;
      this.curvePoint = (inverted * inverted * inverted >> 8) * table[offset + 0]
            + (3 * time * inverted * inverted >> 8) * table[offset + 1]
            + (3 * time * time * inverted >> 8) * table[offset + 2]
            + (time * time * time >> 8) * table[offset + 3] >> 8;
   }

   /**
    * Entries 0, 3, 6 and so on are shared segment ends. Each segment gives totalSteps samples at t
    * = 1..totalSteps, so its start point is skipped and its end point included. curveA's 7 entries
    * give 2 segments and 200 samples; curveD's 10 entries give 300.
    */
   int[] sampleCurve(int[] buffer, int totalSteps) {
      int end = buffer.length - 3;
      int pos = 0;
      int[] curveArray = new int[((buffer.length - 1) / 3) * totalSteps];
      for (int i = 0; i < end; i += 3) {
         for (int t = 1; t <= totalSteps; t++) {
            interpolate(i, (t << 8) / totalSteps, buffer);
            curveArray[pos++] = curvePoint >> 8;
         }
      }
      return curveArray;
   }

   /**
    * Reward for five hits in a row: the gauge drops one step with a message (a different one once
    * it reaches 0) and the pointer animates the change. With the gauge already at 0 only the sound
    * plays.
    */
   private void addStreakBonus() {
      game.playSound(4);
      int oldHits = hitCount;
      if (hitCount > 0) {
         hitCount -= 1;
         if (hitCount > 0) {
            addMessage(69, null, -1, 50, 0, -35, 800, 57344, 69);
         } else {
            addMessage(70, null, -1, 50, 0, 0, 800, 14737632, 70);
         }
         startPulse(oldHits, hitCount);
      }
   }

   /**
    * Above 7 the gauge is capped at 7 and the life ends (state 3), unless the cheat is on, or in
    * mode 0 play has gone past the last table entry, in which case bonusState is set instead.
    * Example: at 6, a single ball's miss adds 2, giving 8, so state 3 starts. Below the cap a
    * sound and a message mark the change.
    */
   private void addBallHits(int amount) {
      int oldHits = hitCount;
      hitCount += amount;
      if (hitCount > 7) {
         hitCount = 7;
         if (mode == 1) {
            if (!game.cheatUnlocked) {
               state = 3;
            }
         } else if (activeIndex == ballTypes.length) {
            bonusState = 1;
         } else if (!game.cheatUnlocked) {
            state = 3;
         }
      } else {
         game.playSound(4);
         addMessage(68, null, -1, 30, 0, 35, 800, 14680064, 68);
      }

      if (state != 3)
         startPulse(oldHits, hitCount);
   }

   private void startPulse(int from, int to) {
      pulseFrom = from;
      pulseTo = to;
      pulseActive = true;
   }

   private void paintPulse(Graphics g) {
      if (pulseActive) {
         // Drawn at the gauge sprite's position, so it lies over the gauge frame.
         pointerSprite.reset();
         pointerSprite.setFrame(pulseFrom);
         pointerSprite.setPosition(cannonSprite.getX(), cannonSprite.getY());
         pointerSprite.draw(g);
         if ((frameCounter & 3) == 0) {
            // every fourth frame pulseFrom steps towards pulseTo; it ends when they are equal
            if (pulseFrom > pulseTo) {
               pulseFrom -= 1;
            } else if (pulseFrom < pulseTo) {
               pulseFrom += 1;
            } else {
               stopPulse();
            }
         }
      }
   }

   private void stopPulse() {
      pulseActive = false;
      pointerSprite.hide();
   }

   /**
    * Map file: pattern count and row count (two bytes each), then the tile bytes row by row, then
    * the map length and one pattern byte per map column. Table file: a count, then that many
    * kinds, types and height bytes. Kinds 1 and 3 rewrite the heights on both sides of their entry
    * and kinds 2 and 6 the next one, so they cannot sit at the ends of the table.
    */
   private void loadLevel(int level) {
      mapTiles = null;
      mapTileRows = null;
      int pos = 0;
      byte[] data = GameEngine.readResource(mapDataFiles[level]);
      short cols = readValue(pos, data);
      pos += 2;
      short rows = readValue(pos, data);
      pos += 2;
      mapTileRows = new byte[cols][rows];
      mapCols = cols;
      mapRows = rows;
      mapPixelHeight = mapRows * 16;
      // The first row in the file fills index rows - 1, which is drawn at the bottom of a column.
      for (int row = rows - 1; row >= 0; row -= 1) {
         for (int col = 0; col < cols; col += 1) {
            mapTileRows[col][row] = data[pos];
            pos += 1;
         }
      }

      mapLength = readValue(pos, data);
      pos += 2;
      mapTiles = new byte[mapLength];
      for (int col = 0; col < mapLength; col += 1) {
         mapTiles[col] = data[pos++];
      }

      data = null;

      byte[] tableData = GameEngine.readResource(tableDataFiles[level]);
      // Resetting cachedRow makes the next paintBackground redraw the tile ring.
      cachedRow = -16383;
      int tpos = 0;

      short eventCount = readValue(tpos, tableData);
      tpos += 2;
      ballKinds = new byte[eventCount];
      for (int i = 0; i < eventCount; i++) {
         ballKinds[i] = tableData[tpos++];
      }
      ballTypes = new byte[eventCount];
      for (int i = 0; i < eventCount; i++) {
         ballTypes[i] = tableData[tpos++];
      }
      ballRows = new byte[eventCount];
      for (int i = 0; i < eventCount; i++) {
         ballRows[i] = tableData[tpos++];
      }
      
      // Kinds with a fixed height overwrite ballRows around them: kind 1 puts 45 on itself and
      // both neighbours, kind 2 puts 40 on itself and the next, kind 3 puts 55 on three entries,
      // and kind 6 puts 55 on two.
      for (int i = 0; i < ballKinds.length; i++) {
         switch (ballKinds[i]) {
         case 1:
            ballRows[i - 1] = 45;
            ballRows[i] = 45;
            ballRows[i + 1] = 45;
            break;

         case 2:
            ballRows[i] = 40;
            ballRows[i + 1] = 40;
            break;

         case 3:
            ballRows[i - 1] = 55;
            ballRows[i] = 55;
            ballRows[i + 1] = 55;
            break;

         case 6:
            ballRows[i] = 55;
            ballRows[i + 1] = 55;
            break;

         default:
            break;
         }
      }

      // Types 1 to 5 add one to targetHits, and a group type adds its pattern length; type 7, for
      // example, adds 3.
      for (int i = 0; i < ballKinds.length; i++) {
         if (ballKinds[i] == 1) {
            typeOneCount++;
         }
         if (ballKinds[i] == 4) {
            typeFourCount++;
         }
         if (ballKinds[i] == 6 || ballKinds[i] == 2 || ballKinds[i] == 13) {
            typeTwoCount++;
         }
         byte type = ballTypes[i];
         if (type != 0) {
            if (type >= 6) {
               targetHits += hitPatterns[type - 6].length;
            } else {
               targetHits++;
            }
         }
      }

      // The last entry always gets height 100.
      ballRows[ballRows.length - 1] = 100;
      tableData = null;
   }

   /**
    * Little-endian from unsigned bytes: 0x10 then 0x02 give 0x0210 = 528. The short cast turns
    * values of 32768 and above negative.
    */
   private short readValue(int o, byte[] data) {
      int b0 = data[o];
      int b1 = data[o + 1];
      if (b0 < 0)
         b0 += 256;
      if (b1 < 0)
         b1 += 256;

      int val = b0 | (b1 << 8);
      if (val < 0) {
         val = -val;
      }
      return (short) val;
   }

   /**
    * Each taken slot is placed on a 34 px circle around the wheel by its time to deadline:
    * position = 180 - remaining * 140 / beat, in degrees. At the deadline (shifted 140 ms by
    * timeOffset) it sits at 180, straight below the wheel; with a 1350 ms beat and 675 ms left it
    * is at 110. Balls show from 80 to 229, and at 230 or more the slot is freed.
    */
   private void paintBalls(Graphics g) {
      long now = GameEngine.frameTime - timeOffset[0];
      for (int i = 0; i < 10; i++) {
         if (!slotState[i])
            continue;

         int length = curveLength();
         int position = 180 - (int) (slotDeadline[i] - now) * length
               / beatLength[0];
         if (position >= 80 && position < 230) {
            int s = 34;
            int screenX = sinTable[position] * s;
            int screenY = sinTable[position + 90] * s;
            int frameOffset = 0;
            // Key kinds 1 to 5 map to frames 4, 0, 1, 2 and 3, plus 5 inside the timing window
            // before the deadline and plus 11 for grouped balls other than the group's first.
            int spriteIndex = (new int[] { 4, 0, 1, 2, 3 })[slotKind[i] - 1];
            long close = slotDeadline[i] - GameEngine.frameTime;
            if (close > 0L && close < heightSteps[hitCount]) {
               frameOffset = 5;
            }

            if ((slotFlags[i] & 1) == 1 && (slotFlags[i] & 4) != 4) {
               frameOffset += 11;
            }

            ballSprite.setFrame(spriteIndex + frameOffset);
            int sx = (scrollX >> 16) + (screenX >> 16)
                  - (ballSprite.getWidth() >> 1);
            int sy = (scrollY >> 16) - (screenY >> 16)
                  - (ballSprite.getHeight() >> 1);
            ballSprite.setPosition(sx, sy);
            ballSprite.draw(g);
         } else if (position >= 230) {
            slotState[i] = false;
         }
      }
   }

   private int freeMessageSlot() {
      for (int i = 0; i < 6; i += 1) {
         if (!slotUsed[i]) {
            return i;
         }
      }
      return -1;
   }

   /**
    * Returns the highest slot with that tag, or -1.
    */
   private int findMessageSlot(int tag) {
      int index = -1;
      for (int i = 0; i < 6; i += 1) {
         if (slotUsed[i] && messageTag[i] == tag) {
            index = i;
         }
      }
      return index;
   }

   private void removeMessage(int tag) {
      int i = findMessageSlot(tag);
      if (i != -1) {
         slotUsed[i] = false;
      }
   }

   /**
    * Takes the lowest of six free slots, and drops the message when all are taken. The text is
    * canvas text messageId with argA appended after a space; id -1 starts from an empty string, so
    * the result begins with a space. x = -1 centres the line using the width measured here in
    * boldFont.
    */
   private void addMessage(int messageId, String argA, int x, int y, int fade,
         int drift, int duration, int color, int tag) {
      int i = freeMessageSlot();
      if (i != -1) {
         slotUsed[i] = true;
         messageType[i] = messageId;
         messageText[i] = messageId == -1 ? "" : canvas.getText(messageId);
         if (argA != null) {
            messageText[i] = new StringBuffer().append(messageText[i])
                  .append(" ").append(argA).toString();
         }

         messageStart[i] = GameEngine.frameTime;
         messageX[i] = x;
         messageY[i] = y;
         messageFade[i] = fade;
         messageDrift[i] = drift;
         messageDuration[i] = duration;
         messageColor[i] = color;
         messageTag[i] = tag;
         messageWidth[i] = boldFont.stringWidth(messageText[i]);
      }
   }

   private void clearMessages() {
      for (int i = 0; i < 6; i += 1)
         clearMessage(i);
   }

   private void clearMessage(int f) {
      slotUsed[f] = false;
   }

   private void paintMessages(Graphics g) {
      for (int i = 0; i < 6; i += 1) {
         if (!slotUsed[i]) {
            continue;
         }
         paintMessage(g, i);
      }
   }

   /**
    * A black copy one pixel down and right goes first, then the coloured text, which gives a
    * shadow.
    */
   private void paintMessage(Graphics g, int i) {
      setClip(g);
      g.setFont(boldFont);
      int x;
      if (messageX[i] == -1)
         x = (screenWidth >> 1) - (messageWidth[i] >> 1);
      else
         x = messageX[i];

      int y = messageY[i];
      g.setColor(0);
      g.drawString(messageText[i], x + 1, y + 1, Graphics.LEFT | Graphics.BASELINE);
      g.setColor(messageColor[i]);
      g.drawString(messageText[i], x, y, Graphics.LEFT | Graphics.BASELINE);
   }

   /**
    * Picks one of 20 curveA variants from how far the beat is from the level's play beat, 40 ms
    * per step around index 10, clamped to 0..19. Mode 1 shortens the beat by 1 ms per entry, so
    * 200 entries into level 0 (1350 down to 1150) give -2000 / 400 = -5, index 5. During the 3000
    * ms intro beat the index clamps to 19.
    */
   private void pickCurve() {
      int i = ((beatLength[0] - beatLengths[levelIndex]) * 10) / 400;
      i += 10;
      if (i >= 20) {
         i = 19;
      }
      if (i < 0) {
         i = 0;
      }
      curveValues = curveSetsA[i];
   }

   /**
    * Drops every ball, judged or not, unlike clearBalls.
    */
   private void clearBallSlots() {
      for (int i = 0; i < 10; i++) {
         slotState[i] = false;
      }
   }

   /**
    * Time within the current animation is clamped to 1..beat - 1, which keeps curveIndex below
    * curveValues.length and phase below 100.
    */
   private void applyCurve() {
      long now = GameEngine.frameTime - animator.getStartTime();
      if (now == 0L)
         now = 1L;

      if (now >= beatLength[0])
         now = beatLength[0] - 1;

      int curveIndex = (((int) now) * curveValues.length) / beatLength[0];
      int phase = (((int) now) * 100) / beatLength[0];
      int px = (cameraEndX - cameraStartX) * phase / 100;
      cameraX = cameraStartX + px;

      // yOff is the top of the view for a camera centred on cameraX. When it would leave
      // 0..maxDrop, the overshoot moves yBias instead, so the wheel shifts on screen while the
      // background stops.
      int maxDrop = mapRows * 16 - screenHeight;
      int yBias = screenHeight / 2;
      int yOff = cameraX - screenHeight / 2;

      if (yOff < 0) {
         yBias += yOff;
         yOff = 0;
      }

      if (yOff > maxDrop) {
         yBias += yOff - maxDrop;
         yOff = maxDrop;
      }

      // dropLimit percent of the curve value moves the wheel and the rest scrolls the background.
      // With screenHeight 320, cameraX 230, value 50 and dropLimit 35: yOff 70, curve 17, dropY 70
      // + 33 = 103, and the wheel at y 160 + 17 = 177.
      int amount = curveValues[curveIndex];
      int curve = dropLimit * amount / 100;
      dropY = yOff + (amount - curve);

      if (dropY > maxDrop - 1)
         dropY = maxDrop - 1;

      // A negative dropY is passed on to the wheel's y instead, and paintBackground then clamps
      // dropY to 0; the << 16 applies to the whole sum.
      int correction = 0;
      if (dropY < 0)
         correction = dropY;

      scrollY = yBias + curve + correction << 16;
      
      applyPhase((int) now);
   }

   /**
    * Per-beat extras for the current phaseType, with p the ms into the beat. Since p stays below
    * the beat, indexes into curveDrop stay below its length.
    */
   private void applyPhase(int p) {
      switch (phaseType) {
      // Phases 1 and 11 add curveDrop's offset for this moment to the wheel's y.
      case 1: {
         int index2 = (p * curveDrop.length) / beatLength[0];
         int val = curveDrop[index2];
         scrollY += val << 16;
         break;
      }

      // Once the scroll position plus this frame's step passes the point where the type 0 actor
      // would sit 8 px left of the screen centre, the scroll stops and scrollOffset is set to that
      // point.
      case 7: {
         int indexA = findActor(0);
         if (indexA != -1) {
            int sx = actors[indexA].getScreenX();
            int screenMiddle = screenWidth / 2 - 8;
            int offset = sx + getScrollPixelX() - screenMiddle;

            long delta = (scrollSpeed >> 8) * (int) frameDelta * 65L;
            if (getScrollPixelX() + delta > offset) {
               scrollSpeed = 0;
               scrollTarget = 0;
               scrollOffset = offset << 8;
            }
         }

         break;
      }

      // Past a quarter of the beat (sample 50 of curveBump's 200), the scroll is thrown backwards
      // at -192 px/s (-12582912 = -192 << 16) and accelerates back toward the level speed, and
      // actor 7 is added at the wheel's world position.
      case 9:
         if (!bonusFired && p * curveValues.length / beatLength[0] > 50) {
            game.playSound(6);
            bonusFired = true;
            scrollTarget = levelLimits[levelIndex] << 16;
            scrollAccel = 2097152;
            scrollSpeed = -12582912;
            addActor(7, getScrollPixelX() + (scrollX >> 16),
                  getScrollY() + (scrollY >> 16), 0);
         }

         break;

      // Past half the beat, the type 4 actor is boosted and marked with actor 7, and 100 points
      // are added with a rising "100".
      case 10:
         if (!bonusFired) {
            int length = curveDrop.length;
            if (p * length / beatLength[0] > length / 2) {
               bonusFired = true;
               int indexA = findActor(4);
               if (indexA != -1) {
                  game.playSound(3);
                  actors[indexA].boost();
                  addActor(7, getScrollPixelX() + actors[indexA].getScreenX(),
                        getScrollY() + actors[indexA].getScreenY(), 1);
                  addMessage(-1, "100", actors[indexA].getScreenX() - 10,
                        actors[indexA].getScreenY() + 10, 0, -35, 800,
                        16776960, 5000);
                  addScore(100);
               }
            }
         }

         break;

      // This phase has no flag; removing the type 5 actor is what keeps the 100 points from being
      // paid on later frames.
      case 11: {
         int length = curveDrop.length;
         int curveIndex = p * length / beatLength[0];
         int val = curveDrop[curveIndex];
         scrollY += val << 16;
         if (curveIndex > length / 2) {
            int indexA = findActor(5);
            if (indexA != -1) {
               game.playSound(3);
               addMessage(-1, "100", actors[indexA].getScreenX() - 10,
                     actors[indexA].getScreenY() + 10, 0, -35, 800, 16776960,
                     5000);
               addScore(100);
               removeActor(indexA);
            }
         }

         break;
      }

      // Past half the beat the type 11 actor starts its exit, and bonusCounter = 1 pays rule 12 in
      // the results.
      case 12:
         if (!bonusFired) {
            int length = curveDrop.length;
            if (p * length / beatLength[0] > length / 2) {
               bonusFired = true;
               int diverIndex = findActor(11);
               if (diverIndex != -1) {
                  actors[diverIndex].startExit();
                  bonusCounter = 1;
               }
            }
         }

         break;

      default:
         break;
      }
   }

   /**
    * curveSetsA[10] to [19] are curveA plus 0 to 9 times shift, and curveSetsA[9] down to [0] are
    * curveA plus 0 to 9 times revShift, so entries 9 and 10 both equal plain curveA. curveSetsB[9]
    * is curveI, and each lower index adds 8 more to its two middle control values, up to 72 at
    * index 0.
    */
   private void buildCurves() {
      int[] shift = { 0, 10, 5, 3, 2, 1, 0 };
      int[] revShift = { 0, -5, -2, 1, 3, -1, 0 };
      int[] work = new int[curveA.length];
      System.arraycopy(curveA, 0, work, 0, curveA.length);
      for (int i = 0; i < 10; i += 1) {
         curveSetsA[10 + i] = sampleCurve(work, 100);
         for (int b = 0; b < work.length; b += 1) {
            work[b] += shift[b];
         }
      }

      System.arraycopy(curveA, 0, work, 0, curveA.length);
      for (int i = 9; i >= 0; i -= 1) {
         curveSetsA[i] = sampleCurve(work, 100);
         for (int b = 0; b < work.length; b += 1) {
            work[b] += revShift[b];
         }
      }

      curveDefault = sampleCurve(curveB, 100);
      curveDrop = sampleCurve(curveC, 100);
      curveRise = sampleCurve(curveD, 100);
      curveArc = sampleCurve(curveE, 100);
      curveFlat = sampleCurve(curveF, 100);
      curveDip = sampleCurve(curveG, 100);
      curveBump = sampleCurve(curveH, 100);
      int[] workI = new int[this.curveI.length];
      int[] tindex = new int[] { 0, 8, 8, 0 };
      System.arraycopy(this.curveI, 0, workI, 0, this.curveI.length);
      for (int i = 9; i >= 0; i -= 1) {
         curveSetsB[i] = sampleCurve(workI, 100);

         for (int b = 0; b < workI.length; b += 1) {
            workI[b] += tindex[b];
         }
      }
   }

   // states of the level result screen
   private void updateResult() {
      boolean stateChanged = resultState != lastResultState;
      lastResultState = resultState;

      boolean found = false;
      boolean nextFound = false;
      // Sub-states: 0 gathers the counts, 1 counts the score into bonusTotal, 2 finds the next
      // paying rule, 3 counts it, 5 slides the total up, and 6 decides pass or fail. Delayed moves
      // go through setResultState and the check at the end.
      switch (resultState) {
      case 0:
         if (stateChanged) {
            // The final combo is folded into the peak first. A perfect run, with every ball hit,
            // zeroes comboPeak so the combo bonuses give way to the perfect bonus.
            if (comboCount > comboPeak)
               comboPeak = comboCount;

            if (targetHits == hitTotal)
               comboPeak = 0;

            // resultCounts[i] pairs with scoreRules[i]: lives (2500 each); whether all kind
            // 2/6/13, kind 1 and kind 4 entries were hit; one combo band of 5–9, 10–19, 20–49 or
            // 50 and up; bonusState; bonusLevel; the perfect run; maxScore at 1 point each; and
            // bonusCounter.
            int n = 0;
            resultCounts[n++] = lives;
            resultCounts[n++] = typeTwoCount == lastTypeTwo
                  && typeTwoCount > 0 ? 1 : 0;
            resultCounts[n++] = typeOneCount == lastTypeOne
                  && typeOneCount > 0 ? 1 : 0;
            resultCounts[n++] = typeFourCount == lastTypeFour
                  && typeFourCount > 0 ? 1 : 0;
            resultCounts[n++] = comboPeak >= 5 && comboPeak < 10 ? 1 : 0;
            resultCounts[n++] = comboPeak >= 10 && comboPeak < 20 ? 1 : 0;
            resultCounts[n++] = comboPeak >= 20 && comboPeak < 50 ? 1 : 0;
            resultCounts[n++] = comboPeak >= 50 ? 1 : 0;
            resultCounts[n++] = bonusState;
            resultCounts[n++] = bonusLevel;
            resultCounts[n++] = targetHits == hitTotal ? 1 : 0;
            resultCounts[n++] = maxScore;
            resultCounts[n++] = bonusCounter;
            resultShown = true;
            resultOnly = true;
            resultVisible = false;
            bonusTotal = 0;
            nextState = 0;
            setResultState(1, 500L);
         }

         break;

      case 1:
         if (stateChanged) {
            bonusPending = score;
            resultHeaderShown = true;
            resultY = 180;
            found = false;
         }

         // Counting starts 500 ms after this state's own delay ran out; && keeps tickBonus from
         // being called before then.
         if (GameEngine.frameTime > stateDeadline + 500L && tickBonus() & !found) {
            resultIndex = -1;
            setResultState(2, 500L);
         }

         break;

      case 2:
         if (stateChanged) {
            nextFound = false;
            // At the last rule, break leaves the switch, and on the next frame no rule is found
            // and the tally moves to state 5. Otherwise resultIndex walks forward to the first
            // rule whose count times points is positive, and ends at resultCounts.length if there
            // is none.
            if (resultIndex == resultCounts.length - 1) {
               break;
            }

            resultIndex += 1;
            do {
               bonusPending = resultCounts[resultIndex] * scoreRules[resultIndex][0];
               if (bonusPending > 0) {
                  nextFound = true;
                  break;
               }
               resultIndex += 1;
            } while (resultIndex < resultCounts.length);
         }

         if (nextFound) {
            resultBonusFlag = true;
            resultState = 3;
            break;
         }
         resultBonusFlag = false;
         resultState = 5;
         break;

      case 3:
         // After counting finishes, the nextState == -1 test keeps the 500 ms delay from being
         // restarted on every later frame.
         if (tickBonus() && nextState == -1) {
            setResultState(2, 500L);
         }

         break;

      case 5:
         if (stateChanged) {
            resultOnly = false;
            resultBonusFlag = false;
            resultY = 180;
         }

         // The total slides up 12 px per frame from 180 and stops at 50: 168, 156, ..., 60, then
         // 48 clamped to 50, and the next frame moves to state 6.
         if (resultY > 50) {
            resultY -= 12;
            if (resultY < 50) {
               resultY = 50;
            }
            break;
         }
         resultY = 50;
         resultState = 6;
         break;

      case 6:// settle the final level score and decide whether the level is passed
         // Mode 0 only. A total above the level's threshold passes, advances
         // GameEngine.worldIndex, raises game.progress to it when higher and saves; the note about
         // the next level is added only when this level equals progress and is not index 7.
         // Otherwise the fail text names the threshold. A total above the stored story best
         // replaces it.
         if (stateChanged && mode == 0) {
            if (bonusTotal > game.scoreThresholds[levelIndex]) {
               String text = canvas.getText(54);
               if (levelIndex != 7 && levelIndex == game.progress) {
                  text = new StringBuffer().append(text).append("\n")
                        .append(canvas.getText(55)).toString();
               }
               resultLines = GameEngine.wrapText(text, screenWidth - 2, textFont);
               resultVisible = true;
               resultKind = 3;
               GameEngine.worldIndex++;
               if (GameEngine.worldIndex > game.progress) {
                  game.progress = GameEngine.worldIndex;
               }
               game.saveProgress();
            } else {
               resultLines = GameEngine.wrapText(new StringBuffer()
                     .append(canvas.getText(57)).append("\n")
                     .append(canvas.getText(58)).append(" ")
                     .append(game.scoreThresholds[levelIndex]).append(" ")
                     .append(canvas.getText(59)).toString(),
                     screenWidth - 2, textFont);
               resultVisible = true;
               resultKind = 4;
            }

            if (bonusTotal > game.storyBestScores[levelIndex]) {
               game.storyBestScores[levelIndex] = bonusTotal;
               game.saveProgress();
               resultNewBest = true;
            }
         }

         // The 5 s are counted from the last deadline set by setResultState, not from entering
         // this state.
         if (GameEngine.frameTime > stateDeadline + 5000L) {
            exitCode = resultKind;
         }

         break;

      default:
         break;
      }

      // The strict > means a fire press that sets stateDeadline to now takes effect on the next
      // frame.
      if (nextState != -1 && GameEngine.frameTime > stateDeadline) {
         resultState = nextState;
         nextState = -1;
      }
   }

   /**
    * Moves an eighth of what remains per call: with 1000 pending it moves 125, then 109 of the
    * remaining 875, and so on. Below 8 the eighth is 0, so the rest moves at once and it returns
    * true.
    */
   private boolean tickBonus() {
      boolean done = false;
      int delta = bonusPending / 8;// each step settles one eighth of the remaining points
      if (delta > 0) {
         bonusPending -= delta;
         bonusTotal += delta;
      } else {
         flushBonus();
         done = true;
      }
      return done;
   }

   private void flushBonus() {
      bonusTotal += bonusPending;
      bonusPending = 0;
   }

   private void setResultState(int state, long delay) {
      nextState = state;
      stateDeadline = GameEngine.frameTime + delay;
   }

   /**
    * Lines appear according to flags set in updateResult: the score until state 5, the running
    * total at resultY, the current rule with its text and points, then the pass or fail lines and
    * the new-best note.
    */
   private void paintResult(Graphics g) {
      paintResultTitle(g);
      if (resultOnly) {
         drawResultLine(g, 2, 50, canvas.getText(8), new StringBuffer()
               .append("").append(score).append(" ")
               .append(canvas.getText(14)).toString());
      }

      if (resultHeaderShown) {
         drawResultLine(g, 2, resultY, canvas.getText(10), new StringBuffer()
               .append("").append(bonusTotal).append(" ")
               .append(canvas.getText(14)).toString());
      }

      if (resultBonusFlag) {// draw the bonuses one by one
         String left;
         // Display value 0, as for lives, shows the text with "x" and the points per count.
         if (scoreRules[resultIndex][2] == 0)
            left = new StringBuffer().append(
                  canvas.getText(scoreRules[resultIndex][1])).append(
                  " x ").append(scoreRules[resultIndex][0]).toString();
         else
            left = new StringBuffer().append("")
                  .append(canvas.getText(scoreRules[resultIndex][1]))
                  .toString();

         String[] lines = GameEngine.wrapText(left, screenWidth - 4, textFont);
         String right = new StringBuffer().append("")
               .append(resultCounts[resultIndex] * scoreRules[resultIndex][0])
               .toString();
         drawResultList(g, 2, 110, canvas.getText(9), lines, right);
      }

      if (resultVisible) {
         int y = 110;
         g.setFont(textFont);
         for (int i = 0; i < resultLines.length; i += 1) {
            drawOutlined(g, resultLines[i], screenWidth / 2, y,
                  Graphics.HCENTER | Graphics.BASELINE, 0, 16776960);
            y += 18;
         }

         if (resultNewBest) {
            drawOutlined(g, canvas.getText(56), screenWidth / 2, y,
                  Graphics.HCENTER | Graphics.BASELINE, 0, 65535);
         }
      }

      switch (resultState) {
      default:
         return;
      }
   }

   private void paintResultTitle(Graphics g) {
      if (!resultShown) {
         return;
      }
      setClip(g);
      g.setColor(0);
      g.setFont(titleFont);
      g.drawString(this.canvas.getText(7), screenWidth / 2, 15,
            Graphics.HCENTER | Graphics.BASELINE);

      g.setColor(16777215);
      g.drawString(this.canvas.getText(7), screenWidth / 2 + 1, 16,
            Graphics.HCENTER | Graphics.BASELINE);
   }

   private void drawResultLine(Graphics g, int x1, int y1, String title,
         String value) {
      setClip(g);
      g.setColor(0);
      g.setFont(textFont);
      drawOutlined(g, title, x1, y1, Graphics.LEFT | Graphics.BASELINE, 0, 16752800);
      int x2 = screenWidth - 2;
      y1 += 18;
      drawOutlined(g, value, x2, y1, Graphics.RIGHT | Graphics.BASELINE, 0, 16777215);
   }

   /**
    * The value goes at y1 + 36, level with the second item line.
    */
   private void drawResultList(Graphics g, int x1, int y1, String title,
         String[] items, String value) {
      setClip(g);
      g.setColor(0);
      g.setFont(textFont);
      drawOutlined(g, title, x1, y1, Graphics.LEFT | Graphics.BASELINE, 0, 16752800);
      y1 += 18;
      int y = y1;
      for (int i = 0; i < items.length; i += 1) {
         drawOutlined(g, items[i], x1, y, Graphics.LEFT | Graphics.BASELINE, 0, 65280);
         y += 18;
      }
      int x2 = screenWidth - 2;
      y1 += 18;
      drawOutlined(g, value, x2, y1, Graphics.RIGHT | Graphics.BASELINE, 0, 16777215);
   }

   /**
    * Four copies one pixel off on the diagonals in the outline colour, then the text in the fill
    * colour on top.
    */
   private void drawOutlined(Graphics g, String s, int x, int y, int anchor,
         int outline, int fill) {
      g.setColor(outline);
      g.drawString(s, x - 1, y - 1, anchor);
      g.drawString(s, x + 1, y - 1, anchor);
      g.drawString(s, x - 1, y + 1, anchor);
      g.drawString(s, x + 1, y + 1, anchor);
      g.setColor(fill);
      g.drawString(s, x, y, anchor);
   }

   /**
    * Returns the slot used, or -1 when all 30 are taken.
    */
   private int addActor(int type, int px, int py, int variant) {
      int index = freeActorSlot();
      if (index != -1) {
         actors[index] = new Actor(type, px, py, variant);
      }
      return index;
   }

   private void clearActors() {
      for (int i = 0; i < 30; i += 1) {
         actors[i] = null;
      }
   }

   private int freeActorSlot() {
      for (int i = 0; i < 30; i += 1) {
         if (actors[i] == null) {
            return i;
         }
      }
      return -1;
   }

   /**
    * An actor whose update() returns true is dropped from its slot.
    */
   private void cullActors() {
      for (int i = 0; i < 30; i += 1) {
         if (actors[i] != null && actors[i].update()) {
            actors[i] = null;
         }
      }
   }

   private void paintActors(Graphics g, int layer) {
      for (int i = 0; i < 30; i += 1) {
         if (actors[i] != null) {
            actors[i].render(g, layer);
         }
      }
   }

   /**
    * Highest slot holding that type, or -1.
    */
   private int findActor(int type) {
      int index = -1;
      for (int i = 0; i < 30; i += 1) {
         if (actors[i] != null && actors[i].getType() == type) {
            index = i;
         }
      }
      return index;
   }

   private void removeActor(int index) {
      actors[index].clearSprites();
      actors[index] = null;
   }

   /**
    * Whole pixels of the 24.8 scroll.
    */
   public int getScrollPixelX() {
      return scrollOffset >> 8;
   }

   public int getScrollY() {
      return dropY;
   }

   /**
    * Acts once per beat, when phaseEndTime is reached. After the table, mode 0 sets finishing, and
    * the following beat goes to state 4. Otherwise spawnBall starts the beat's animation; unless
    * it cleared the balls, startPhase spawns the entry's balls and actor and activeIndex moves on.
    * Reaction beats that clear the balls spawn nothing from the table and leave activeIndex where
    * it is.
    */
   private void updateSpawns() {
      long now = GameEngine.frameTime;

      // Expiry runs first, so misses set nextPhase before spawnBall reads it.
      expireBalls();
      if (activeIndex == -1) {
         activeIndex = 0;
         phaseEndTime = now + beatLength[0];
      }
      
      if (now >= phaseEndTime) {
         if (finishing) {
            bonusStep = 0;

            if (hitCount <= 1) {
               bonusStep = 1;
               bonusLevel = 1;
            }

            if (bonusState > 0) {
               bonusStep = 2;
            }

            state = 4;
            return;
         }

         if (activeIndex >= ballTypes.length) {
            if (mode == 1) {
               activeIndex = 0;
            } else {
               finishing = true;
            }
         }
         
         advanced = false;
         spawnDone = false;
         phaseEndTime = now + beatLength[0];
         spawnBall();
         if (!spawnDone) {
            advanced = true;
            startPhase(now);
         }

         focusCamera(activeIndex);
         spawnFlags();
         if (advanced && !finishing) {
            activeIndex++;
         }
      }
   }

   /**
    * Every beat adds actor 8 at the right screen edge in world x, with variant 0..8. When neither
    * actor 1 nor actor 2 exists (both -1, summing to -2), a roll of 2 or 6 out of 0..9 adds one of
    * them, a 1 in 5 chance.
    */
   private void spawnFlags() {
      if (finishing) {
         return;
      }

      int offset = Math.abs(random.nextInt() % 9);
      addActor(8, getScrollPixelX() + screenWidth, 277, offset);
      if (findActor(1) + findActor(2) == -2) {
         int type = Math.abs(random.nextInt() % 10);
         int actorType = -1;
         if (type == 2)
            actorType = 1;

         if (type == 6)
            actorType = 2;

         if (actorType != -1) {
            addActor(actorType, getScrollPixelX() + screenWidth, 280, type);
         }
      }
   }

   /**
    * Copies nextPhase into phaseType, starts that phase's animation and curve, and resets
    * nextPhase, mostly to 0. The bonus beat and phases 6 and 8 to 12 call clearBalls, which drops
    * pending balls and sets spawnDone so the beat spawns nothing.
    */
   private void spawnBall() {
      int value = 0;

      if (state == 1)
         beatLength[0] = beatLengths[levelIndex];

      phaseType = nextPhase;
      switch (phaseType) {
      case 0: {
         // addScore sets bonusReady at each 20000 points; the bonus beat picks animation 5, 6 or 7
         // and runs as phase 1.
         if (bonusReady) {
            bonusReady = false;
            int[] sequences = new int[] { 5, 6, 7 };
            value = Math.abs(random.nextInt() % sequences.length);
            playAnimation(sequences[value]);
            nextPhase = 0;
            phaseType = 1;
            clearBalls();
            break;
         }

         pickCurve();
         int style;
         if (ballStyle == 0) {
            style = 1;
            ballStyle = style;
         } else {
            style = 0;
            ballStyle = style;
         }
         playAnimation(style);
         nextPhase = 0;
         break;
      }

      case 2:
         pickCurve();
         playAnimation(2);
         nextPhase = 0;
         break;

      case 3:
         pickCurve();
         playAnimation(3);
         nextPhase = 0;
         break;

      // After a miss this takes curveSetsB[0] with no bonus. After a hit, value2 grows with the
      // gap between the window and the press distance, from 1 to 9, and pays value2 * 100. With
      // the gauge at 3 (window 159 ms) and a press 20 ms early: 139 * 10 / 159 = 8, so 800 points
      // and curveSetsB[8].
      case 6: {
         scrollTarget = levelLimits[levelIndex] << 16;
         scrollAccel = 2097152;
         playAnimation(9);
         nextPhase = 0;
         clearBalls();
         if (lastSlotState == 2) {
            curveValues = curveSetsB[0];
            break;
         }
         int distance = Math.abs(heightSteps[hitCount] - lastDistance);
         if (distance > heightSteps[hitCount] - 1) {
            distance = heightSteps[hitCount] - 1;
         }
         int value2 = (distance * 10) / heightSteps[hitCount];
         if (value2 == 0)
            value2 = 1;

         curveValues = curveSetsB[value2];
         int bonus = value2 * 100;
         if (bonus > maxScore)
            maxScore = bonus;

         addScore(bonus);

         String s1 = new StringBuffer().append("").append(bonus).toString();
         String s = new StringBuffer().append(s1).append(" ")
               .append(canvas.getText(84)).toString();
         removeMessage(6001);
         addMessage(-1, s, -1, screenHeight - 10, 0, 0, 800, 16776960, 6001);
         break;
      }

      // Slows the scroll to a stop (13 px/s less per frame) and queues phase 6 for the next beat,
      // while this beat's balls still spawn.
      case 7:
         playAnimation(10);
         scrollTarget = 0;
         scrollAccel = 851968;
         curveValues = curveFlat;
         nextPhase = 6;
         break;

      case 8:
         playAnimation(8);
         curveValues = curveDip;
         nextPhase = 0;
         clearBalls();
         break;

      case 9:
         animator.setSequence(pattern20);
         curveValues = curveBump;
         nextPhase = 0;
         bonusFired = false;
         clearBalls();
         break;

      case 10:
         animator.setSequence(pattern19);
         curveValues = curveArc;
         nextPhase = 0;
         bonusFired = false;
         clearBalls();
         break;

      case 11:
         playAnimation(8);
         curveValues = curveDrop;
         nextPhase = 0;
         clearBalls();
         break;

      case 12:
         animator.setSequence(pattern19);
         curveValues = curveArc;
         nextPhase = 2;
         bonusFired = false;
         clearBalls();
         break;

      default:
         break;
      }
   }

   /**
    * Does nothing once finishing is set; in mode 1 each entry also shortens the beat by 1 ms.
    */
   private void startPhase(long now) {
      if (finishing) {
         return;
      }
      spawnWave(activeIndex, now);
      spawnActor(activeIndex);
      if (mode == 1) {
         beatLength[0] -= 1;
      }
   }

   /**
    * Type 0 spawns nothing; types 1 to 5 spawn one ball of that key kind due one beat from now;
    * types 6 and up spawn a group from hitPatterns. Group balls are due 350 ms apart counting back
    * from one beat: for a pair with a 1350 ms beat, the first (flag 5, +100 points) is due at now
    * + 1350 and the second (flag 3) at now + 1000, so it arrives first. With the slots full the
    * rest are dropped.
    */
   private void spawnWave(int index, long now) {
      long deadline = 0L;
      byte spawnVal = ballTypes[index];
      if (spawnVal != 0) {
         if (spawnVal >= 6) {// balls that come in a group
            int[] pattern = hitPatterns[spawnVal - 6];
            pathIndex = 0;
            long ballStartDeadline = now + beatLength[0];
            for (int slotIndex = 0; slotIndex < pattern.length; slotIndex += 1) {
               int slot = freeSlot();
               if (slot != -1) {
                  slotState[slot] = true;
                  slotKind[slot] = pattern[slotIndex];
                  slotType[slot] = ballTypes[activeIndex];
                  slotDeadline[slot] = ballStartDeadline;
                  slotStateCode[slot] = 0;
                  unusedSlots[slot] = 0;
                  kindA[slot] = ballKinds[activeIndex];
                  if (slotIndex == pattern.length - 1) {
                     slotFlags[slot] = 3;
                  } else if (slotIndex == 0) {
                     slotFlags[slot] = 5;
                  } else {
                     slotFlags[slot] = 1;
                  }

                  slotSource[slot] = activeIndex;
               }

               ballStartDeadline -= ballTimeline[0];
            }
         } else {
            int slot = freeSlot();
            if (slot != -1) {
               slotState[slot] = true;   
               slotKind[slot] = ballTypes[activeIndex];
               slotType[slot] = ballTypes[activeIndex];
               slotDeadline[slot] = now + beatLength[0];
               slotStateCode[slot] = 0;
               unusedSlots[slot] = 0;
               slotFlags[slot] = 0;
               slotSource[slot] = activeIndex;
               kindA[slot] = ballKinds[activeIndex];
            }
         }
      }
   }

   /**
    * Places the entry's actor at the screen centre in world pixels plus an offset of (scroll px/s
    * - getSpeed()) times 1.5 beats in seconds; kinds 2, 6 and 13 use 1.25 beats and kind 3 one
    * beat. With a difference of 100 and a 1200 ms beat: 120 + 60 = 180 px. Kinds 7 to 12 create or
    * steer the type 11 actor instead.
    */
   private void spawnActor(int index) {
      switch (ballKinds[index]) {
      case 1: {
         int index2 = addActor(4, 0, 282, 0);
         int px = ((scrollSpeed >> 16) - actors[index2].getSpeed()) * beatLength[0] / 1000
               + ((scrollSpeed >> 16) - actors[index2].getSpeed()) * (beatLength[0] / 2) / 1000
               + (getScrollPixelX() + screenWidth / 2);
         actors[index2].setXPixels(px);
         int index3 = addActor(3, 0, 282, 0);
         actors[index3].setXPixels(px - 20);
         break;
      }

      case 2: {
         int index2 = addActor(6, 0, 232, 0);
         int px2 = ((scrollSpeed >> 16) - actors[index2].getSpeed()) * beatLength[0] / 1000
               + ((scrollSpeed >> 16) - actors[index2].getSpeed()) * (beatLength[0] / 4) / 1000
               + (getScrollPixelX() + screenWidth / 2);
         actors[index2].setXPixels(px2);
         break;
      }

      case 3: {
         int index2 = addActor(0, 0, 190, 0);
         int px2 = ((scrollSpeed >> 16) - actors[index2].getSpeed()) * beatLength[0] / 1000
               + (getScrollPixelX() + screenWidth / 2);
         actors[index2].setXPixels(px2);
         break;
      }

      case 4: {
         int value = Math.abs(random.nextInt() % 7);
         int min = ballRows[activeIndex];
         if (min < 0)
            min += 256;
         min = mapRows * 16 - (min << 1);
         int max = ballRows[activeIndex + 1];
         if (max < 0)
            max += 256;
         // y lies halfway between the heights from this entry's and the next entry's ballRows,
         // less 90, so kind 4 needs a following entry.
         int index5 = addActor(5, 0, min + (mapRows * 16 - (max << 1) - min) / 2 - 90, value);
         int px = ((scrollSpeed >> 16) - actors[index5].getSpeed()) * beatLength[0] / 1000
               + ((scrollSpeed >> 16) - actors[index5].getSpeed()) * (beatLength[0] / 2) / 1000
               + (getScrollPixelX() + screenWidth / 2);
         actors[index5].setXPixels(px);
         break;
      }

      case 6: {
         int index2 = addActor(9, 0, 160, 0);
         int px2 = ((scrollSpeed >> 16) - actors[index2].getSpeed()) * beatLength[0] / 1000
               + ((scrollSpeed >> 16) - actors[index2].getSpeed()) * (beatLength[0] / 4) / 1000
               + (getScrollPixelX() + screenWidth / 2);
         actors[index2].setXPixels(px2);
         break;
      }

      case 7:
         addActor(11, -50, screenHeight / 2, 1);
         break;

      case 8:
         addActor(11, screenWidth, screenHeight / 2, 0);
         break;

      case 9: {
         int diverIndex = findActor(11);
         if (diverIndex != -1 && actors[diverIndex].active) {
            actors[diverIndex].startLeavingRight();
         }
         break;
      }

      case 10: {
         int diverIndex = findActor(11);
         if (diverIndex != -1 && actors[diverIndex].active) {
            actors[diverIndex].startLeavingLeft();
         }
         break;
      }

      case 11: {
         int diverIndex = findActor(11);
         if (diverIndex != -1 && actors[diverIndex].active) {
            int top = ballRows[activeIndex + 1];
            if (top < 0)
               top += 256;
            top = mapRows * 16 - (top << 1);
            actors[diverIndex].launch((scrollX >> 16) + wheelSprite.getWidth() / 2, top);
         }
         break;
      }

      case 12:
         if (mode != 1) {
            int diverIndex = findActor(11);
            if (diverIndex != -1 && actors[diverIndex].active) {
               actors[diverIndex].detach();
            }
         }
         break;

      case 13: {
         int index6 = addActor(10, 0, 172, 0);
         int px = ((scrollSpeed >> 16) - actors[index6].getSpeed()) * beatLength[0] / 1000
               + ((scrollSpeed >> 16) - actors[index6].getSpeed()) * (beatLength[0] / 4) / 1000
               + (getScrollPixelX() + screenWidth / 2);
         actors[index6].setXPixels(px);
         break;
      }

      default:
         break;
      }
   }

   // a ball not hit by its moment counts as a miss
   private void expireBalls() {
      long now = GameEngine.frameTime;
      for (int i = 0; i < 10; i++) {
         // Grouped balls (flag bit 1) add 1 to the gauge and single balls 2; the next beat is
         // phase 3, or 6 while phase 7 runs.
         if (slotState[i] && slotStateCode[i] == 0 && slotDeadline[i] - now < 0L) {
            if (phaseType == 7) {
               nextPhase = 6;
            } else {
               nextPhase = 3;
            }
            slotStateCode[i] = 2; // miss
            unusedSlots[i] = 4;
            lastSlotState = slotStateCode[i];
            lastSlot = unusedSlots[i];
            lastDistance = -1;
            addBallHits((slotFlags[i] & 1) == 1 ? 1 : 2);
            clickCount += 1;
            streak = 0;
            if (comboCount > comboPeak) {
               comboPeak = comboCount;
            }
            comboCount = 0;
            removeMessage(6001);
            addMessage(3, null, -1, screenHeight - 10, 0, 0, 800, 14680064, 6001);
            onBallMiss(i);
         }
      }
   }

   /**
    * Misses on kinds 2, 6 and 13 make the next beat phase 9; on kind 11 the type 11 actor lands
    * and the next beat is phase 3.
    */
   private void onBallMiss(int slot) {
      int index = slotSource[slot];
      switch (ballKinds[index]) {
      case 2:
      case 6:
      case 13:
         nextPhase = 9;
         break;

      case 11: {
         int diverIndex = findActor(11);
         if (diverIndex != -1) {
            actors[diverIndex].startLanding();
            nextPhase = 3;
         }
         break;
      }

      default:
         break;
      }
   }

   /**
    * Picks the next beat's reaction phase from the entry's kind and counts hits per kind for the
    * result bonuses; kind 14 leads to phase 12 only outside mode 1 and with an active type 11
    * actor.
    */
   private void onBallHit(int slot) {
      int index = slotSource[slot];
      switch (ballKinds[index]) {
      case 1:
         nextPhase = 10;
         lastTypeOne++;
         break;

      case 2:
      case 6:
      case 13:
         nextPhase = 8;
         lastTypeTwo++;
         break;

      case 3:
         nextPhase = 7;
         break;

      case 4:
         nextPhase = 11;
         lastTypeFour++;
         break;

      case 11:
         nextPhase = 8;
         break;

      case 14:
         if (mode != 1) {
            int diverIndex = findActor(11);
            if (diverIndex != -1 && actors[diverIndex].active) {
               nextPhase = 12;
            }
         }
         break;

      default:
         break;
      }
   }

   private void clearBalls() {// clear the balls not yet judged and stop this advance
      spawnDone = true;
      for (int i = 0; i < 10; i += 1) {
         if (slotState[i] && slotStateCode[i] == 0) {
            slotState[i] = false;
         }
      }

      advanced = false;
   }

   /**
    * distance is the ms before the deadline. Beyond 600 either way the press is ignored and the
    * ball stays pending. Otherwise a wrong key is a miss; the right key is a hit when distance is
    * below heightSteps[hitCount], which includes every late press, and an early miss when it is
    * not.
    */
   private void judgeHit(int keyCode, int slotIndex, int distance) {
      if (distance > 600 || distance < -600)
         return;

      boolean inZone = false;
      if (distance < heightSteps[hitCount]) {
         inZone = true;
      }

      int keyIndex = slotKind[slotIndex] - 1;
      int[] keyPattern = hitRules[keyIndex];
      boolean success = false;
      // Kind 1 accepts whatever GameEngine.isFireKey accepts; the other kinds must match one code
      // in their hitRules row.
      if (keyIndex == 0) {
         if (GameEngine.isFireKey(keyCode, false)) {
            success = true;
         }
      } else {
         for (int i = 0; i < keyPattern.length; i++) {
            if (keyCode == keyPattern[i]) {
               success = true;
            }
         }
      }

      if (!success) {
         slotStateCode[slotIndex] = 2;
         unusedSlots[slotIndex] = 3;
         lastSlotState = slotStateCode[slotIndex];
         lastSlot = unusedSlots[slotIndex];
         lastDistance = distance;
         missCount += 1;
         streak = 0;
         if (comboCount > comboPeak) {
            comboPeak = comboCount;
         }
         comboCount = 0;
         removeMessage(6001);
         addMessage(5, null, -1, screenHeight - 10, 0, 0, 800, 8508902, 6001);
         if (phaseType == 7) {
            nextPhase = 6;
         } else {
            nextPhase = 3;
         }
         addBallHits((slotFlags[slotIndex] & 1) == 1 ? 1 : 2);
         onBallMiss(slotIndex);
         return;
      }

      if (inZone) {
         slotStateCode[slotIndex] = 1; // hit
         unusedSlots[slotIndex] = 1;
         lastSlotState = slotStateCode[slotIndex];
         lastSlot = unusedSlots[slotIndex];
         lastDistance = distance;
         // Phase 2 follows hits under 15 ms, late ones included, and phase 0 follows other hits.
         if (phaseType == 7)
            nextPhase = 6;
         else if (distance < 15)
            nextPhase = 2;
         else
            nextPhase = 0;

         pickCurve();

         hitStreak += 1;
         streak += 1;
         comboCount += 1;
         hitTotal += 1;

         if (distance < 0) {
            removeMessage(6001);
            addMessage(105, null, -1, screenHeight - 10, 0, 0, 800,
                  8508902, 6001);
         } else {
            String text = new StringBuffer().append("x").append(comboCount)
                  .toString();

            removeMessage(6000);
            if (comboCount == 1) {
               addMessage(0, text, -1, screenHeight - 25, 0, 0, 800,
                     8508902, 6000);
            } else {
               addMessage(-1, text, GameCanvas.screenWidth / 2 + 35,
                     screenHeight - 25, 0, 0, 800, 8508902, 6000);
            }
         }

         onBallHit(slotIndex);
         if (streak == 5) {
            addStreakBonus();
            streak = 0;
            streakCount += 1;
         }

         // Key kind 1 scores 50 and the others 100, plus 100 for the first ball of a group, then
         // times levelIndex * 4 above level 0: a group-first kind 3 ball at level 2 gives (100 +
         // 100) * 8 = 1600.
         int extra = (slotFlags[slotIndex] & 4) == 4 ? 100 : 0;
         int scoreVal;
         if (slotKind[slotIndex] - 1 == 0) {
            scoreVal = 50 + extra;
         } else {
            scoreVal = 100 + extra;
         }

         if (levelIndex > 0)
            scoreVal *= levelIndex * 4;

         addScore(scoreVal);
      } else {
         slotStateCode[slotIndex] = 2; // miss
         unusedSlots[slotIndex] = 2;
         lastSlotState = slotStateCode[slotIndex];
         lastSlot = unusedSlots[slotIndex];
         lastDistance = -1;
         if (phaseType == 7) {
            nextPhase = 6;
         } else {
            nextPhase = 3;
         }
         missCount += 1;
         streak = 0;
         if (comboCount > comboPeak) {
            comboPeak = comboCount;
         }
         comboCount = 0;
         removeMessage(6001);
         addMessage(4, null, -1, screenHeight - 10, 0, 0, 800, 14680064,
               6001);
         addBallHits((slotFlags[slotIndex] & 1) == 1 ? 1 : 2);
         onBallMiss(slotIndex);
      }
   }

   /**
    * Crossing nextBonusAt sets bonusReady and moves the mark 20000 on: from 19950, +100 reaches
    * 20050 and the next mark is 40000. An award that crosses two marks still moves it only once.
    */
   private void addScore(int amount) {
      int prev = score;
      score += amount;
      if (score >= nextBonusAt && prev < nextBonusAt) {
         bonusReady = true;
         nextBonusAt += 20000;
      }
   }

   /**
    * exitCode 2 tells the caller of update() that the level is paused; pauseStart records the
    * frame time for resumeGame.
    */
   public void pauseGame() {
      if (paused)
         return;

      paused = true;
      pauseStart = GameEngine.frameTime;
      exitCode = 2;
   }

   /**
    * Shifts the timed state by the pause: elapsedMs, the next beat, the animation start and the
    * deadlines of taken slots, so the beat and the balls carry on where they stopped. It then
    * clears exitCode and shows the hint for 5 s.
    */
   public void resumeGame() {
      long elapsed = System.currentTimeMillis() - pauseStart;
      elapsedMs += elapsed;
      phaseEndTime += elapsed;
      animator.setStartTime(animator.getStartTime() + elapsed);
      for (int i = 0; i < 10; i++) {
         if (slotState[i]) {
            slotDeadline[i] += elapsed;
         }
      }
      exitCode = 0;
      paused = false;
      startPauseTimer();
   }

   // colorSet comes as {gradient steps, colour}; RGB is interpolated linearly line by line
   private void fillGradient(int[][] colorSet, int[] gradient) {
      int index = 0;
      int count = 0;
      int list = gradient.length;
      do {
         int ni = colorSet[index][0];
         if (ni == 0)
            return;
         int from = colorSet[index][1];
         int to = colorSet[index + 1][1];
         // Each channel is held in 16.16 with its 8-bit value in bits 16 to 23, so the steps keep
         // their fractions. The first stored colour is already one step past from, and the last
         // lands close to to. With 50 steps the first pair fills all 50 entries, and a step count
         // of 0 ends early.
         int b = (from & 0xFF) << 16;
         int db = (((to & 0xFF) << 16) - b) / ni;
         int g = (from & 0xFF00) << 8;
         int dg = (((to & 0xFF00) << 8) - g) / ni;
         int r = from & 0xFF0000;
         int dr = ((to & 0xFF0000) - r) / ni;
         for (int j = 0; j < ni; j += 1) {
            b += db;
            g += dg;
            r += dr;
            gradient[count++] = r & 0xFF0000 | (g & 0xFF0000) >> 8 | (b & 0xFF0000) >> 16;
         }

         index += 1;
      } while (count < list);
   }

   /**
    * Must run after loadTables, since it groups the loaded seq arrays. playAnimation indexes
    * animationSeqs: 0 to 11 are pattern1 to pattern12, and 12, 13 and 14 are pattern14, pattern16
    * and pattern18. pattern13, 15, 17, 19 and 20 are set directly with setSequence. frameSeqs[0]
    * is seq13, the wheel's starting frames, matching game.sprites[13 + 0].
    */
   static void initTables() {
      sheetA = new short[][] { seq2 };
      sheetB = new short[][] { seq3 };
      sheetC = new short[][] { seq4 };
      sheetD = new short[][] { seq6, seq7 };
      sheetE = new short[][] { seq8, seq9 };
      sheetF = new short[][] { seq10, seq11 };
      pattern1 = new short[] { 16392, -1, 16388, 4, 0, 16387, 1, 0, 1, 2, 3,
            4, 16387, 2, 5, 6, 7, 8, 9, 16387, 3, 16385 };
      pattern2 = new short[] { 16392, -1, 16388, 4, 1, 16387, 1, 0, 1, 2, 3,
            4, 16387, 2, 5, 6, 7, 8, 9, 16387, 3, 16385 };
      pattern3 = new short[] { 16392, -1, 16388, 4, 2, 16387, 1, 0, 1, 2, 3,
            4, 5, 6, 7, 16387, 3, 16385 };
      pattern4 = new short[] { 16392, -1, 16388, 4, 3, 16387, 1, 0, 1, 2,
            16387, 2, 3, 4, 5, 6, 7, 16387, 3, 16385 };
      pattern5 = new short[] { 16392, -1, 16388, 4, 4, 16387, 1, 0, 1, 2, 3,
            4, 5, 6, 7, 16387, 2, 8, 9, 10, 11, 16387, 3, 16385 };
      pattern6 = new short[] { 16392, -1, 16388, 4, 5, 16387, 1, 0, 1, 2,
            16387, 2, 3, 4, 5, 6, 7, 8, 9, 10, 16387, 3, 16385 };
      pattern7 = new short[] { 16392, -1, 16388, 4, 6, 16387, 1, 0, 1, 2, 3,
            16387, 2, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 16387, 3, 16385 };
      pattern8 = new short[] { 16392, -1, 16388, 4, 7, 16387, 1, 0, 1, 2, 3,
            4, 16387, 2, 5, 6, 7, 8, 9, 10, 11, 16387, 3, 16385 };
      pattern9 = new short[] { 16392, -1, 16388, 4, 8, 16387, 1, 0, 1, 2,
            16387, 2, 3, 4, 5, 6, 7, 8, 9, 10, 16387, 3, 16385 };
      pattern10 = new short[] { 16392, -1, 16388, 4, 9, 16387, 2, 4, 5, 6, 7,
            8, 9, 6, 7, 8, 9, 6, 7, 8, 9, 10, 11, 12, 16387, 3, 16385 };
      pattern11 = new short[] { 16392, -1, 16388, 4, 10, 16387, 1, 0, 1, 2, 3,
            16387, 2, 4, 5, 6, 7, 8, 9, 10, 11, 4, 5, 6, 7, 8, 9, 10, 11,
            16387, 3, 16385 };
      pattern12 = new short[] { 16392, -1, 16388, 4, 11, 16387, 1, 0, 1, 2, 3,
            16387, 2, 4, 5, 6, 7, 8, 9, 10, 11, 12, 12, 12, 12, 12, 12, 12,
            16385 };
      pattern13 = new short[] { 13, 16385 };
      pattern14 = new short[] { 16392, -1, 16388, 4, 12, 16387, 1, 0, 1, 2, 3,
            16387, 2, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 15, 15, 15, 15, 15,
            15, 15, 16385 };
      pattern15 = new short[] { 16, 16385 };
      pattern16 = new short[] { 16392, -1, 16388, 4, 13, 16387, 1, 0, 1,
            16387, 2, 2, 3, 4, 5, 6, 7, 7, 7, 7, 7, 7, 7, 7, 7, 16385 };
      pattern17 = new short[] { 8, 16385 };
      pattern18 = new short[] { 16392, -1, 16388, 4, 14, 16387, 2, 0, 1, 2,
            3, 4, 16391, 5, 6, 16386, 16385 };
      pattern19 = new short[] { 16392, -1, 16388, 4, 4, 16387, 1, 0, 1, 2, 3,
            4, 5, 6, 7, 7, 7, 7, 7, 16387, 2, 8, 9, 10, 11, 16387, 3, 16385 };
      pattern20 = new short[] { 16392, -1, 16388, 4, 14, 16387, 2, 1, 1, 1, 1,
            2, 2, 2, 2, 16387, 3, 16385 };
      frameSeqs = new short[][] { seq13, seq14, seq15, seq16, seq17, seq18,
            seq19, seq20, seq21, seq22, seq23, seq24, seq25, seq26, seq27,
            seq28, seq29 };
      animationSeqs = new short[][] { pattern1, pattern2, pattern3, pattern4,
            pattern5, pattern6, pattern7, pattern8, pattern9, pattern10,
            pattern11, pattern12, pattern14, pattern16, pattern18, pattern22,
            pattern21 };
   }
}
