/*
 * Runs a side-scrolling stealth game on a 176 x 204 screen, with every piece of state held in
 * static fields. A background thread (run) repaints at a delay that depends on the state. paint
 * turns the buffered key bits into held, pressed and released masks and then hands over to
 * renderFrame, which is one large switch over the field state. Level maps, tile images and sprite
 * frames come from packed resource archives read through loadArchive and readEntry, and progress
 * and options persist in a 14-byte record. During play each frame runs updateEntities and then
 * drawWorld; the player's action state machine in updatePlayer and its helpers moves in
 * 1/256-pixel fixed point against the tile codes returned by tileAt.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Both the screen and the game loop. The constructor makes the canvas current and starts a thread
 * on run. Nearly all data is static, so the entity classes and the key callbacks reach the same
 * state without holding a reference.
 */
public class GameCanvas extends Canvas implements Runnable {
    /**
     * Set by the constructor; the most recently constructed canvas is the one stored.
     */
    public static GameCanvas instance = null;
    static Font fontDefault = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    static Font fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    static Font fontLarge = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    static Font fontBold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    /**
     * Strings are found only by fixed index. Indexes 0..8 feed the results screen. Each mission
     * briefing takes eight lines starting at 13 + 8 * (mission - 1). The credits start at 61, the
     * loading screen uses 109..117 and the paged text screen uses 118..160. Mission names are
     * 161..166, soft key labels 167..170 and the loading label 171. Menu items are 172..184, and
     * the cutscene captions are 185 and 186. Inserting or removing an entry shifts every later
     * index.
     */
    private static String[] texts = new String[] { "\u89e6\u53d1\u8b66\u62a5\u6b21\u6570:",
            "\u5f00\u67aa\u5c04\u51fb\u6b21\u6570:", "\u5e72\u6389\u8b66\u536b\u4e2a\u6570:",
            "\u7279\u5de5\u6b7b\u4ea1\u6b21\u6570:", "\u6240\u7528\u65f6\u95f4:", "\u7b49\u7ea7\u8bc4\u4ef7:",
            "\u5e7d\u7075\u822c\u7684\u4eba", "\u673a\u654f\u7684\u6218\u58eb", "\u51b7\u8840\u7684\u6740\u624b",
            "\u4efb\u52a1", "\u5b8c\u6210", "\u4efb\u52a1", "\u5931\u8d25", "\u7f8e\u56fd 02:04",
            "\u90e8\u95e8\u5730\u4e0b\u5ba4", "[  ] \u4e0e\u8054\u7edc\u4eba\u63a5\u5934",
            "[  ] \u5230\u8fbe\u505c\u8f66\u573a", "", "\u8fd9\u4e2a\u4efb\u52a1\u5df2\u7ecf ",
            "\u53ef\u4ee5\u7b97\u5b8c\u6210\u4e86. ", "\u7ed3\u675f!", "\u7f8e\u56fd 02:22",
            "\u90e8\u95e8\u505c\u8f66\u573a", "[  ] \u7a83\u53d6\u4e00\u5f20\u901a\u884c\u8bc1",
            "[  ] \u8fdb\u5165\u8fd9\u5e62\u5efa\u7b51", "", "\u7b80\u76f4\u592a", "\u5bb9\u6613\u4e86!", "",
            "\u683c\u9c81\u5409\u4e9a 18:56", "\u91cc\u6d77\u70bc\u6cb9\u5382",
            "[  ] \u4e0e\u5a01\u5c14\u514b\u65af\u63a5\u5934", "[  ] \u5230\u8fbe\u5e73\u53f0", "",
            "\u8fd9\u6b21\u7684\u4efb\u52a1", "\u5f88\u68d8\u624b!", "", "\u683c\u9c81\u5409\u4e9a 19:24",
            "\u5e73\u53f0\u533a", "[  ] \u7834\u89e3\u8ba1\u7b97\u673a", "[  ] \u8131\u79bb", "",
            "\u5bf9\u8fd9\u6b21\u4efb\u52a1", "\u6211\u6709\u4e00\u79cd", "\u4e0d\u7965\u7684\u9884\u611f...",
            "\u897f\u4f2f\u5229\u4e9a 05:49", "\u897f\u7ef4\u8bfa\u5c3c\u514b\u5c14\u5de5\u5382",
            "[  ] \u6062\u590d\u8ba1\u7b97\u673a", "[  ] \u627e\u5230\u5b9e\u9a8c\u5ba4", "",
            "\u9501\u5b9a\u4e14 ", "\u8bfb\u53d6\u5b8c\u6bd5!", "", "\u897f\u4f2f\u5229\u4e9a 6:22",
            "\u79d8\u5bc6\u5b9e\u9a8c\u5ba4", "[  ] \u91cd\u83b7\u624b\u63d0\u7bb1",
            "[  ] \u62f7\u8d1d\u786c\u76d8", "[  ] \u8131\u79bb", "\u5b50\u5f39\u548c ", "\u9634\u5f71\u662f",
            "\u6211\u6700\u597d\u7684\u5e2e\u624b!", "", "\u5e72\u5f97\u6f02\u4eae,\u8428\u59c6",
            "\u4f60\u5b8c\u6210\u4e86", "\u6240\u6709\u7684\u4efb\u52a1", "", "\u611f\u8c22\u60a8\u8d2d\u4e70",
            "Example Series", "\u79d8\u5bc6\u6f5c\u5165", "", "\u6280\u672f\u4e0e\u652f\u6301:",
            "www.studio.example", "support@studio.example", "", "\u79d8\u5bc6\u6f5c\u5165", "\u7248\u672c1.23",
            "\u00a9 Example Studio 2004", "", "\u6c49\u5316:", "\u5f20\u4e09", "\u674e\u56db", "",
            "\u6e38\u620f/\u5173\u5361 \u8bbe\u8ba1", "Alex Sample", "Chris Sample", "", "\u7a0b\u5e8f",
            "Dana Sample", "Evan Sample", "", "2D\u7f8e\u672f", "Frank Sample", "Gale Sample", "",
            "\u6d4b\u8bd5", "\u738b\u4e94", "", "", "\u5236\u4f5c\u4eba", "Chris Sample", "",
            "\u79d8\u5bc6\u6f5c\u5165 Tm", "\u7248\u6743\u6240\u6709", "Example Publisher S.A",
            "\u4fdd\u7559\u6240\u6709\u6743\u5229", "", "\u66f4\u591a\u6e38\u620f\u4f53\u9a8c,\u5c3d\u5728",
            "www.studio.example", "", "\u79d8\u5bc6\u6f5c\u5165",
            "2004 Example Publisher\u5a31\u4e50\u516c\u53f8", "\u7248\u6743\u6240\u6709",
            "\u79d8\u5bc6\u6f5c\u5165, Example Publisher", "\u548cExample Publisher\u4e4b\u56fe\u6807\u662f",
            "Example Publisher\u5a31\u4e50\u516c\u53f8", "\u5728\u7f8e\u56fd\u548c/\u6216\u5176\u4ed6",
            "\u56fd\u5bb6\u7684\u6ce8\u518c\u5546\u6807", "2004 Example Studio S.A.",
            "--\u6e38\u620f\u7b80\u4ecb--", "\u8428\u59c6\u4f5c\u4e3a\u7f8e\u56fd\u56fd\u5bb6",
            "\u5b89\u5168\u5c40\u7684\u7279\u5de5\uff0c\u80a9", "\u8d1f\u7740\u6700\u91cd\u8981\u7684\u79d8\u5bc6",
            "\u4efb\u52a1\u3002\u9762\u5bf9\u4f17\u591a\u654c", "\u4eba\u548c\u673a\u5173\uff0c\u9690\u79d8\u884c",
            "\u52a8\u65b9\u4e3a\u4e0a\u7b56\u3002", "--\u8fc7\u5173\u6761\u4ef6--",
            "\u5b8c\u6210\u5173\u5361\u6307\u5b9a\u7684\u4efb", "\u52a1\u3002", "--\u63a7\u5236--",
            "\u52a8\u4f5c\uff1a", "\u6309\u5de6/\u53f3\u62164/6", "\u79fb\u52a8, \u4e0a\u6216",
            "2\u8df3\u8dc3, \u4e0b\u6216", "8\u8e72\u4e0b\u3002", "\u518d\u6309\u4e00\u6b21",
            "\u53ef\u60ac\u6302\u3002", "\u9690\u853d\uff1a", "\u5f53\u8428\u59c6\u7684\u5934\u50cf",
            "\u53d8\u9ed1\u65f6,\u4ed6\u662f\u9690\u853d\u7684\u3002", "\u5728\u9ed1\u6697\u7684\u89d2\u843d\u6309\u4e0a",
            "\u62162\u5c31\u53ef\u4ee5\u8eb2\u85cf\u8d77\u6765\u3002", "\u6280\u80fd\uff1a",
            "\u6309\u5bfc\u822a\u952e\u62165", "\u53ef\u4ee5\u5c04\u51fb\u6216\u64cd",
            "\u4f5c\u4e00\u53f0\u8ba1\u7b97\u673a\u3002", "\u5728\u8e72\u4e0b\u7684\u65f6\u5019",
            "\u4f60\u4e5f\u53ef\u4ee5\u5c04\u51fb\u3002", "\u83dc\u5355\uff1a", "\u63090\u952e",
            "\u53ef\u4ee5\u67e5\u770b", "\u4efb\u52a1\uff1b", "\u6309\u53f3\u8f6f\u952e\u53ef\u4ee5",
            "\u5728\u6e38\u620f\u4e2d\u6253\u5f00", "\u6e38\u620f\u83dc\u5355\u3002", "--\u8054\u7cfb\u5ba2\u670d--",
            "\u5ba2\u670d\u7f51\u7ad9", "http://mbox.distributor.example", "\u5ba2\u670d\u7535\u8bdd",
            "010-00000000", "\u5ba2\u670demail", "service@distributor.example", "\u4efb\u52a1 1",
            "\u4efb\u52a1 2", "\u4efb\u52a1 3", "\u4efb\u52a1 4", "\u4efb\u52a1 5", "\u4efb\u52a1 6", "\u9009\u5b9a",
            "\u8fd4\u56de", "\u4e0b\u4e00\u9875", "\u9000\u51fa", "\u8bfb\u53d6\u4e2d...", "\u5f00\u59cb\u6e38\u620f",
            "\u5e2e\u52a9", "\u9009\u9879", "\u5173\u4e8e", "\u65b0\u624b", "\u8001\u5175", "\u7cbe\u82f1",
            "\u58f0\u97f3\u5f00\u542f", "\u58f0\u97f3\u5173\u95ed", "\u91cd\u8bbe\u8fdb\u7a0b",
            "\u56de\u5230\u6e38\u620f", "\u4e3b\u83dc\u5355", "\u9000\u51fa\u6e38\u620f", "\u76ee\u6807\u4e22\u5931",
            "\u672a\u5f00\u542f" };
    static byte[] extraBytes = null;
    static int[] extraInts = null;
    static int[] extraValues = null;
    /**
     * Kept so that readEntry can reopen the same resource for each entry when the data was not
     * kept in memory.
     */
    static String archivePath;
    static int archiveCount;
    /**
     * Start positions of the entries, measured from the first byte after the header. archiveData
     * uses the same base, so archiveData[archiveOffsets[i]] is the first byte of entry i.
     */
    static int[] archiveOffsets;
    static int archiveHeaderSize;
    /**
     * Entry lengths, taken from the gap to the next offset. The final offset only marks the end of
     * the data, so the last slot stays 0.
     */
    static int[] archiveSizes;
    static byte[] archiveData;
    /**
     * loadMusic prepares slots 1 and 2; slot 0 is only filled on demand by playMusic.
     */
    static InputStream[] midiStreams = new InputStream[3];
    static Player[] players = new Player[3];
    /**
     * Set to -1 by stopMusic, so the next playMusic call always takes the track-switching path.
     */
    static int currentTrack = 0;
    static Random random;
    /**
     * Mission number 1..6 that state 3 loads next. Any other value reaching state 3, such as 7
     * after the last mission, leads into the ending cutscene instead.
     */
    static int pendingLevel;
    /**
     * Fourteen persisted bytes. Slot 0 gates the difficulty menu (difficulty d can be chosen when
     * slot 0 > d) and is clamped to 1..4 on load. Slots 0..5 gate mission select, where entry c
     * needs slot c >= difficulty + 1. Slot 10 holds the last chosen difficulty, and slot 11 is 1
     * while sound is off.
     */
    static byte[] saveData;
    /**
     * Ranges 0..2, set by the difficulty menu. Spawn records whose minimum difficulty is above it
     * are skipped, and at 2 the third death ends the run.
     */
    static byte difficulty;
    static byte menuCursor;
    /**
     * Three mission objectives, set by triggers 501..503. Trigger 500 finishes the mission only
     * when all three are true.
     */
    static boolean[] objectiveDone;
    static boolean redrawPending;
    static long frameStart = System.currentTimeMillis() - 100L;
    static long timeA = 0L;
    static long timeB = 0L;
    /**
     * Incremented once per pass of the run loop. Blink timing in the menus counts these ticks
     * rather than milliseconds.
     */
    static long tickCount = 0L;
    static long timeC = 0L;
    /**
     * Together with blinkOn, flips the highlight whenever more than five ticks have passed since
     * the last flip.
     */
    static long lastBlinkTick = 0L;
    static boolean blinkOn = false;
    /**
     * Start time of each forced three-second wait in initGame.
     */
    static long loadTime;
    /**
     * Mission time in whole seconds. Each time timerRunning is switched off, the seconds since
     * sessionStart are added. The results screen formats the total as mm:ss.
     */
    static long playSeconds;
    static long sessionStart;
    static boolean timerRunning;
    // current level; the level select screen also uses it as its scroll offset
    static int levelNo;
    static int animFrame;
    static int auxCounter;
    /**
     * Sub-step of the current state; each state gives it its own meaning (menu entry marker,
     * typewriter position, fade frame, page number). A value of -1 commonly asks the state to
     * redraw from scratch.
     */
    static int stateStep;
    /**
     * Off-screen image used for the cutscene dot pattern. Several exits set it to null so it can
     * be collected.
     */
    static Image bufferImage;
    /**
     * Set by handleTrigger. While either focus field is non-null, gameplay switches to state 14 to
     * show the door or lift.
     */
    static Actor2 focusedDoor = null;
    static EnemyActor focusedLift = null;
    static int[] pendingRects;
    static int hudFlags = 0;
    static boolean keyLocked = false;
    /**
     * Bit masks produced by mapKeyCode. keysBuffer is written by the key callbacks; paint copies
     * it into keysHeld and derives keysPressed and keysReleased once per frame, so game code sees
     * a stable snapshot for the whole frame.
     */
    static int keysHeld = 0;
    static int keysPressed = 0;
    static int keysReleased = 0;
    private static int keysBuffer = 0;
    /**
     * Keys that were pressed and released between two paints. A nonzero value makes paint clear
     * keysBuffer after the frame, so such a tap counts for exactly one frame.
     */
    private static int keysReleaseBuffer = 0;
    static int subMenu = 0;
    static int menuScroll = 0;
    /**
     * Screen state, read by renderFrame and by the delay switch in run. -2 applies before the
     * thread starts and -1 ends the loop. 20 and 21 are splash screens; 17 and 1 load; 4, 12, 6
     * and 16 are menus; 5 is mission select; 13 is paged text; 3 loads a mission. 8 and 19 show
     * the briefing; 2 and 0 run gameplay; 14 shows a focused door or lift; 10 shows results; 11
     * and 18 handle death; 7 and 15 are cutscenes.
     */
    static int state = -2;
    /**
     * Set by pauseGame. While it is true the loop stops calling repaint and paint returns at once,
     * until resumeDisplay clears it.
     */
    static boolean repaintRequested = false;
    /**
     * Also set by pauseGame, and consumed once by state 3.
     */
    static boolean skipPaint = false;
    public static int lastKey = 0;
    /**
     * Set when the game is paused during the first splash; the run loop then calls initGame at the
     * start of its next pass.
     */
    static boolean reloadPending = false;
    /**
     * Cutscene counters: cutPhase picks the scene, cutStep the step inside it, and cutTimer counts
     * frames within the step.
     */
    static int cutStep;
    static int cutPhase;
    static int cutTimer;
    /**
     * Crosshair centre for the cutscene, before drawCrosshair adds its fixed 28 and 20 px screen
     * offsets.
     */
    static int circleX;
    static int circleY;
    static AnimSprite cutSprite;
    static Graphics bufferGraphics;
    /**
     * Thirty samples within plus or minus 65536. Dividing by 16384 in drawStaticNoise turns them
     * into vertical offsets of -4..4 px, and the table length sets the period of the traces drawn
     * there.
     */
    static int sinTable[] = { 65536, 64055, 59679, 52606, 43156, 31755, 18919, 5228, -8698, -22232, -34761, -45719,
            -54612, -61036, -64701, -65443, -63227, -58153, -50451, -40470, -28659, -15553, -1744, 12143, 25481,
            37669, 48154, 56462, 62219, 65164 };
    /**
     * Up to 64 live objects. addEntity fills the slots and each frame scans them by index, so slot
     * order is the update and draw order within a pass.
     */
    static Actor entities[] = null;
    /**
     * Rebuilt by scrollView from on-screen entities whose kind has bit 1 set. landOnEnemy and the
     * takedown search only look here.
     */
    static Actor2 actorSlots[] = null;
    /**
     * Parent of the player and of every spawned object. Its x and y hold the scroll as negative
     * fixed-point values, 256 units per pixel.
     */
    static Actor cameraActor = new Actor();
    static int tileW;
    static int tileH;
    static int tileCount;
    /**
     * Collision code per tile id, which is what tileAt returns. After initGame reduces the codes,
     * every nonzero one has 40 in its low six bits (40, 296, 360, ... 1000), so the off-map code
     * 4095 can never equal one of them.
     */
    static short[] tileProps = null;
    static int mapW;
    static int mapH;
    static int scrollFlag;
    /**
     * Tile id for each map cell, row by row with mapW cells per row; -1 marks an empty cell drawn
     * as sky.
     */
    static short[] mapTiles = null;
    static int[] tileImagePixels = null;
    /**
     * One 11 x 11 image per tile id.
     */
    static Image[] tileImages = null;
    static Image mapScratch = null;
    /**
     * Whether an on-screen entity uses each sprite set; scrollView frees the loaded images of sets
     * that are not marked. initGame sets index 7 to true and scrollView never clears it, so that
     * set stays loaded.
     */
    static boolean[] setsInView = new boolean[24];
    /**
     * Map column and row of the top-left visible cell, in whole tiles.
     */
    static int viewX;
    static int viewY;
    // per-cell redraw marks for the visible screen
    static byte[] visibleMap;
    static int visCols;
    static int visRows;
    static Image mapCache;
    static int spawnSeq;
    static byte[] levelHeader = null;
    /**
     * Mission counters: slot 0 counts shots, 2 guard takedowns, 3 alarms raised and 4 deaths. The
     * results screen adds slots 0, 1, 3 and 4 into the rank total.
     */
    static short[] stats = null;
    /**
     * Respawn point in fixed point, and the facing to use there. -1 in both coordinates means
     * there is no checkpoint, so the next player record in the spawn list sets it.
     */
    static int checkpointFacing;
    static int checkpointX;
    static int checkpointY;
    /**
     * Set to difficulty * 6 + mission when quitting from the pause menu, else -1. State 3 keeps
     * playSeconds only when the mission it loads matches this value; for example, difficulty 1
     * mission 2 gives 8.
     */
    static int savedProgress = -1;
    /**
     * Copies of stats taken before a respawn or a quit. When a checkpoint exists, spawnEntities
     * restores slots 0..3 and the objectives from these copies.
     */
    static short[] savedStats = null;
    static short[] liftPairs = null;
    /**
     * Six (id, open) pairs read when doors are spawned; startLevel resets them.
     */
    static short[] doorPairs = null;
    static boolean[] savedObjectives = null;
    /**
     * The mission currently loaded. It picks the briefing page and enables one camera rule in
     * mission 4.
     */
    static byte activeLevel;
    /**
     * Left offset of the moving window in the HUD marker strip; it advances 4 px per frame.
     */
    static byte hudScroll;
    static int menuOffset = 0;
    static boolean startupFlag = true;
    /**
     * Parallel to SpriteTables.cachedSets: whether each set was drawn in the current frame.
     */
    static boolean[] drawnFlags = new boolean[SpriteTables.cachedSets.length];
    /**
     * Time of the last objective completion, or -1. A briefing opened after a completion cannot be
     * left for 2400 ms.
     */
    static long triggerTime = -1L;
    static AnimSprite player;
    /**
     * Bit 1 is the low stance, 2 the raised weapon, 4 movement on tiles overhead and 16 falling.
     * Bit 8 is cleared after every update.
     */
    static int playerFlags;
    /**
     * 0 when drawPlayer found the player hidden, 8 otherwise.
     */
    static int playerVisible;
    /**
     * Frames left in which reducePlayerHealth ignores damage; it drops by one per update.
     */
    static int hitGrace;
    static int playerHealth;
    static int jumpDelay;
    /**
     * Alarm timer in frames. It is set to 155 when raised, lowered by one per drawn frame, and
     * shown as the length of the HUD bar.
     */
    static int alarmLevel;
    /**
     * The y where the current fall began, in fixed point; -1 marks a landing on a guard.
     */
    static int fallStartY;
    /**
     * Positive while counting hidden frames, negative while counting visible ones; drawPlayer uses
     * it to pick the portrait strip.
     */
    static byte portraitTimer;
    /**
     * Cleared at the start of each updatePlayer call; several action states set it again.
     */
    static boolean stanceLock;
    static boolean sprintFlag;
    static boolean actionLocked;
    static boolean pulledUp;
    /**
     * Whether state 6 may turn into a pull-up. handleIdleInput sets it, and the drop and climb
     * states clear it.
     */
    static boolean grabAllowed = true;
    static short[] codeTable = { 216, 87, 187, 136, 90, 238, 85, 28 };
    /**
     * Used by the difficulty menu: row r takes entry r * 3, shifted left 16 bits when that
     * difficulty is still locked.
     */
    static int[] colorTable = { 6349055, 1574912, 4243711, 4231408, 1772288, 2664703, 2113760, 2101248, 33023 };
    /**
     * Baseline of the first menu row; rows are 17 px apart.
     */
    static int menuY = 0;
    /**
     * Frame count of the opening wipe; at 20 the wipe is complete and the timed splash begins.
     */
    public static byte introStep = 0;
    public static long introTime = System.currentTimeMillis();
    /**
     * Archive entry for the current mission: level - 1 while the map is read, then 6 + level - 1
     * for its spawn list.
     */
    static int levelFileIndex;
    /**
     * Images are loaded on first use through loadImage by index into imagePaths, and
     * releaseResources sets them to null.
     */
    static Image portraitImage;
    static Image briefingIcon;
    static Image cornerImage;
    static Image briefingMark;
    static Image mapMarker;
    static Image hudBar;
    static Image introImage;
    static Image introImage2;
    static Image titleImage;
    static String[] imagePaths = { "/p0.png", "/p1.png", "/p2.png", "/p3.png", "/p4.png", "/p5.png", "/p6.png",
            "/p7.png", "/p8.png", "/p9.png", "/p10.png" };
    static String emptyString = "";
    static byte padByte = 0;
    static byte hintBlink = 0;
    static int[] tileScratch = new int[121];
    /**
     * When true, scrollView renders the whole visible screen into mapCache once, and drawMap
     * copies dirty cells from there instead of drawing tiles.
     */
    static boolean useImageMap = false;
    /**
     * Makes gameplay frames draw a blinking hint string near the bottom left.
     */
    static boolean showFireHint = false;
    /**
     * Makes drawMap repaint every cell, ignoring visibleMap. The pause state sets and clears it.
     */
    static boolean forceRedraw = false;

    /**
     * Runs the collector first to make room on a small heap. A missing or unreadable resource
     * prints its stack trace and yields null.
     */
    static Image loadImage(int index) {
        System.gc();
        Image img = null;
        try {
            img = Image.createImage(imagePaths[index]);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return img;
    }

    /**
     * Reads an archive's index: a two-byte little-endian count, then one four-byte little-endian
     * offset per entry, then the data. With keepData, the data up to the last offset is read into
     * archiveData; otherwise entries are fetched later by readEntry. The archive fields are
     * replaced on every call, so only one archive is current at a time. Returns false only when
     * the resource is missing; read errors are swallowed and still return true.
     */
    static boolean loadArchive(String path, boolean keepData) {
        InputStream file = path.getClass().getResourceAsStream(path);
        archivePath = path;
        archiveData = null;
        System.gc();

        if (file == null) {
            return false;
        }

        try {
            archiveCount = file.read();
            archiveCount += file.read() << 8;
            // Example: 3 entries give a header of 2 + 12 = 14 bytes.
            archiveHeaderSize = 2 + 4 * archiveCount;

            archiveOffsets = new int[archiveCount];
            archiveSizes = new int[archiveCount];

            for (int i = 0; i < archiveCount; i++) {
                archiveOffsets[i] = file.read();
                archiveOffsets[i] += file.read() << 8;
                archiveOffsets[i] += file.read() << 16;
                archiveOffsets[i] += file.read() << 24;

                if (i != 0) {
                    // Example: offsets 0, 100 and 250 give sizes 100 and 150.
                    archiveSizes[i - 1] = archiveOffsets[i] - archiveOffsets[i - 1];
                }
            }

            if (keepData) {
                // The last offset is the length of all the data, so the buffer ends exactly there.
                archiveData = new byte[archiveOffsets[archiveCount - 1]];
                new DataInputStream(file).readFully(archiveData);
            }

            file.close();
        } catch (Exception e) {
        }
        file = null;
        System.gc();
        return true;
    }

    /**
     * Reopens the resource, skips the header and the earlier entries, then reads one entry. An
     * index outside 0..archiveCount-1 gives null, and I/O errors are swallowed. Because the skip
     * starts at the beginning of the stream, each call reads past everything before the entry.
     */
    static byte[] readEntry(int index) {
        if (index < 0 || index >= archiveCount) {
            return null;
        }

        InputStream file = null;
        byte[] result = null;

        try {
            file = archivePath.getClass().getResourceAsStream(archivePath);
            DataInputStream in = new DataInputStream(file);
            in.skipBytes(archiveOffsets[index] + archiveHeaderSize);
            result = new byte[archiveSizes[index]];
            in.readFully(result);
            file.close();
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Prepares players for "/1.mid" and "/2.mid". realize is done now so that a later start needs
     * less work. A failure only logs, and playMusic can rebuild that slot later.
     */
    static void loadMusic() {
        for (int i = 1; i < 3; i++) {
            // A second initGame releases the players that the first one made.
            stopMusic(i);
            try {
                String musicPath = "/" + i + ".mid";
                InputStream in = "a".getClass().getResourceAsStream(musicPath);
                midiStreams[i] = in;
                players[i] = Manager.createPlayer(midiStreams[i], "audio/midi");
                players[i].realize();
            } catch (IOException e) {
                System.out.println("NR=" + i + "EXCEPTION READ FILE in LOAD" + e);
            } catch (MediaException e) {
                System.out.println("NR=" + i + "EXCEPTION CREATING MEDIA in LOAD" + e);
            }
        }
    }

    /**
     * Does nothing while sound is off (saveData[11] == 1) or for track numbers 3 and above.
     * Changing track first releases the current one through stopMusic, then builds the new player
     * from its resource if the slot is empty.
     */
    static void playMusic(int trackId) {
        if (saveData[11] == 1) {
            return;
        }
        if (trackId >= 3) {
            return;
        }
        if (trackId < 3) {
            try {
                if (currentTrack != trackId) {
                    stopMusic(currentTrack);

                    if (players[trackId] == null) {
                        if (midiStreams[trackId] == null) {
                            midiStreams[trackId] = "a".getClass().getResourceAsStream("/" + trackId + ".mid");
                        }

                        players[trackId] = Manager.createPlayer(midiStreams[trackId], "audio/midi");
                    }

                    // prefetch acquires the playback resources before start is called.
                    players[trackId].prefetch();
                } else {
                    // A track that is already playing is stopped before start is called again.
                    if (players[trackId].getState() == Player.STARTED) {
                        players[trackId].stop();
                    }
                }

                players[trackId].start();
                currentTrack = trackId;
            } catch (IOException e) {
                System.out.println("NR=" + trackId + "EXCEPTION READ FILE in PLAY" + e);
            } catch (MediaException e) {
                System.out.println("NR=" + trackId + "EXCEPTION CREATING MEDIA in PLAY" + e);
            }
        }
    }

    /**
     * Releases a track fully and nulls both of its slots, so playMusic must rebuild it. Errors,
     * such as an already empty slot, are caught and the slots are cleared anyway; -1 is ignored.
     */
    public static void stopMusic(int trackId) {
        if (trackId != -1 && trackId <= 3) {
            try {
                players[trackId].stop();
                players[trackId].deallocate();
                currentTrack = -1;
                players[trackId].close();
                midiStreams[trackId].close();
            } catch (Exception e) {
            }

            players[trackId] = null;
            midiStreams[trackId] = null;
            System.gc();
        }
    }

    /**
     * Runs behind the loading screen, and again if a splash pause requests it. The tile archive
     * "/t" is decoded only on the first call, because tileProps stays set afterwards. Music, the
     * saved data and the sprite archive "/sp" follow. Last, the level archive "/l" is loaded into
     * memory and kept there, because startLevel and spawnEntities index archiveData directly.
     */
    static void initGame() {
        loadArchive("/l", false);

        // Entry 0 of the level archive begins with the tile width and height, which the pixel
        // count below depends on.
        levelHeader = readEntry(0);
        tileW = levelHeader[0] & 255;
        tileH = levelHeader[1] & 255;

        if (tileProps == null) {
            loadArchive("/t", false);

            // load tile properties
            byte[] properties = readEntry(0);
            // Entry 0: a little-endian count, then one little-endian 16-bit code per tile.
            tileCount = (properties[0] & 255) + ((properties[1] & 255) << 8);
            tileProps = new short[tileCount];
            for (int i = 0; i < tileCount; i++) {
                tileProps[i] = (short) ((properties[i * 2 + 2] & 255) + ((properties[i * 2 + 1 + 2] & 255) << 8));
            }
            properties = null;
            System.gc();

            // Codes below 21 become 0 (passable). Others keep their upper bits and get 40 in the
            // low six. Example: 0x2A5 becomes 0x280 | 40 = 680.
            for (int i = 0; i < tileCount; i++) {
                if (tileProps[i] < 21) {
                    tileProps[i] = 0;
                } else {
                    tileProps[i] &= -64;
                    tileProps[i] |= 40;
                }
            }

            // load palette
            byte[] palette = readEntry(1);
            // Entry 1: a 16-bit tile image count, one byte of colour count, then 16-bit colours
            // with four bits each for alpha, red, green and blue.
            int paletteCount = (palette[0] & 255) + ((palette[1] & 255) << 8);
            int colorCount = palette[2] & 255;
            short[] paletteColors = new short[colorCount];
            for (int i = 0; i < colorCount; i++) {
                paletteColors[i] = (short) ((palette[i * 2 + 3] & 255) + ((palette[i * 2 + 1 + 3] & 255) << 8));
            }
            palette = null;
            System.gc();

            // load tile pixel data
            byte[] raw = readEntry(2);
            int pixelCount = paletteCount * tileW * tileH;
            tileImagePixels = new int[pixelCount];

            int[] colors = new int[paletteColors.length];
            for (int i = 0; i < paletteColors.length; i++) {

                // A nonzero alpha nibble gives full opacity and a zero one gives transparency;
                // each colour nibble becomes the high nibble of its byte. Example: 0xF84C becomes
                // 0xFF8040C0.
                if (((paletteColors[i] & 0xF000) >> 3) != 0) {
                    colors[i] = 0xFF000000;
                }
                colors[i] += (paletteColors[i] & 0x0F00) << 12;
                colors[i] += (paletteColors[i] & 0x00F0) << 8;
                colors[i] += (paletteColors[i] & 0x000F) << 4;
            }

            for (int i = 0; i < pixelCount; i++) {
                tileImagePixels[i] = colors[raw[i] & 255];
            }
            paletteColors = null;
            colors = null;
            raw = null;
            System.gc();

            // 494 tiles of 11x11 pixels
            tileImages = new Image[494];
            int[] rgbBuffer = new int[121];
            for (int i = 0; i < 494; i++) {
                System.arraycopy(tileImagePixels, 121 * i, rgbBuffer, 0, 121);
                tileImages[i] = Image.createRGBImage(rgbBuffer, 11, 11, true);
            }
            tileImagePixels = null;
            rgbBuffer = null;
            System.gc();
        }

        archiveData = null;

        // A fresh zeroed save buffer, which loadRecordStore then fills.
        saveData = new byte[14];

        repaintRequested = false;
        redrawPending = false;
        pendingLevel = 0;
        animFrame = 0;
        auxCounter = 0;
        stateStep = -1;
        menuCursor = 0;
        difficulty = 1;
        random = new Random();

        loadMusic();
        objectiveDone = new boolean[3];

        for (int i = 0; i < 3; i++) {
            objectiveDone[i] = false;
        }

        // Must come after the saveData allocation, because it fills that buffer.
        loadRecordStore();
        loadTime = System.currentTimeMillis();
        // Sprite frames are read from memory, so this archive is kept whole until all 24 sets are
        // loaded and is then dropped.
        loadArchive("/sp", true);
        AnimSprite.init(0, 24);

        for (int i = 0; i < 24; i++) {
            AnimSprite.loadFrames(i);
            System.gc();
        }

        for (int i = 0; i < 23; i++) {
            setsInView[i] = false;
        }

        archiveData = null;
        archiveSizes = null;
        archiveOffsets = null;
        loadArchive("/l", true);
        // Must come before any spawn, because spawnEntities places this player object.
        createPlayer();

        // Two busy waits, with the clock reset between them, hold the loading screen for at least
        // six seconds in total.
        while (System.currentTimeMillis() - loadTime < 3000L) {
            Thread.yield();
        }

        loadTime = System.currentTimeMillis();

        while (System.currentTimeMillis() - loadTime < 3000L) {
            Thread.yield();
        }

        System.gc();
        // Keeps set 7 flagged as in view so that scrollView never frees it.
        setsInView[7] = true;
        stateStep = 0;
        // The per-mission arrays are allocated last; startLevel and spawnEntities expect them to
        // exist.
        stats = new short[6];
        liftPairs = new short[12];
        doorPairs = new short[12];
        savedStats = new short[6];
        savedObjectives = new boolean[3];
        entities = new Actor[64];
        actorSlots = new Actor2[8];
    }

    /**
     * Draws one frame of the current state. Many states set state or stateStep for the next frame,
     * and a few fall through into the next case within the same frame.
     */
    static void renderFrame(Graphics graphics) {
        graphics.setClip(0, 0, 176, 204);

        switch (state) {
            case 1:
                // Runs inside paint after state 17 drew the loading text in the previous frame, so
                // that text stays on screen during the load.
                initGame();
                stateStep = -1;
                playMusic(1);
                state = 4;
                return;

            case 2:
                // Marks every cell dirty so the first gameplay frame repaints the whole map.
                clearVisibility();
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 204);

                if (titleImage == null) {
                    titleImage = loadImage(6);
                }

                graphics.drawImage(titleImage, 0, 172, 0);
                graphics.setColor(0, 255, 0);
                graphics.fillTriangle(160, 190, 165, 195, 170, 190);
                System.gc();
                stateStep = 0;
                redrawPending = true;
                animFrame = 0;
                // Drops buffered keys so the key that closed the menu or briefing is not seen
                // again by gameplay.
                keysBuffer = 0;
                keysReleaseBuffer = 0;

                if (!timerRunning) {
                    sessionStart = System.currentTimeMillis() / 1000L;
                    timerRunning = true;
                }

                state = 0;
                // falls through to the gameplay frame

            case 0:
                // Bit 32 (device codes -22 or 22) opens the pause menu from the next frame on.
                if ((keysHeld & 0x20) != 0) {
                    stateStep = -1;
                    forceRedraw = true;
                    state = 16;
                }

                // The update runs before drawing, so the positions drawn are this frame's.
                updateEntities(graphics);
                drawWorld(graphics);
                graphics.setClip(0, 0, 176, 204);

                // When a trigger has focused a door or a lift, the next frame switches to the
                // focus view.
                if (focusedDoor != null || focusedLift != null) {
                    stateStep = -1;
                    state = 14;
                }

                if (showFireHint) {
                    graphics.setFont(fontSmall);

                    if (hintBlink == 0) {
                        graphics.setColor(255, 0, 0);
                        hintBlink = 1;
                    } else {
                        graphics.setColor(255, 255, 255);
                        hintBlink = 0;
                    }

                    graphics.drawString("按开火键", 18, 150, Graphics.TOP | Graphics.LEFT);
                    // The hint lies over map cells. Marking those cells makes drawMap repaint them
                    // in the next frames, which erases the old hint.
                    markVisible(18, 150, 60, 17);
                }

                animFrame++;
                return;

            case 3:
                // Step 0 unloads the mission and blacks the screen for one frame. The next frame
                // draws the loading label and then loads.
                if (stateStep == 0) {
                    redrawPending = false;
                    System.gc();
                    unloadLevel();
                    System.gc();
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 204);
                    stateStep = 1;
                    return;
                }

                System.gc();

                if (pendingLevel <= 6 && pendingLevel > 0) {
                    graphics.setFont(fontLarge);
                    graphics.setColor(16777215);
                    graphics.drawString(texts[171], 88, 165, Graphics.HCENTER | Graphics.TOP);
                    // startLevel sets activeLevel, which the briefing below uses to choose its
                    // page.
                    startLevel(pendingLevel);
                    levelNo = pendingLevel;
                    pendingLevel = 0;
                    state = 8;
                    stateStep = 0;

                    // Time carries over only when the same mission and difficulty left from the
                    // pause menu are resumed.
                    if (savedProgress != levelNo + difficulty * 6) {
                        playSeconds = 0L;
                    }

                    savedProgress = -1;
                    timerRunning = false;

                    // skipPaint is set by pauseGame. The flag is consumed here, and this frame
                    // returns before the briefing draw.
                    if (skipPaint) {
                        skipPaint = false;
                        return;
                    }
                } else {
                    // Not a mission 1..6, so the ending cutscene follows, and it needs the scratch
                    // image.
                    initScratchBuffer();
                    stateStep = -1;
                    state = 15;
                    return;
                }
                // falls through to the mission briefing

            case 8:
            case 19: {
                // A briefing page is the eight texts starting at 13 + 8 * page.
                int page = activeLevel - 1;
                graphics.setFont(fontSmall);
                int line = stateStep / 1000;
                int charIndex = stateStep % 1000;
                int textX = 0;
                int textY = 0;
                int pause = 0;

                if (timerRunning) {
                    playSeconds += System.currentTimeMillis() / 1000L - sessionStart;
                    timerRunning = false;
                }

                // A key pressed while typing (stateStep >= 0 and the last line unfinished) jumps
                // to the full page. Once the page is complete, a key returns to gameplay, unless
                // an objective was completed less than 2400 ms ago.
                if (keysPressed != 0) {
                    if (stateStep >= 0 && (line != 7 || charIndex - 1 < texts[20 + page * 8].length())) {
                        stateStep = -1;
                    } else if (triggerTime < 0L || System.currentTimeMillis() - triggerTime > 2400L) {
                        stateStep = 0;
                        keysBuffer = 0;
                        keysReleaseBuffer = 0;
                        triggerTime = -1L;
                        state = 2;
                        return;
                    }
                }

                // The frame panels and images are drawn at the first typing step and on every
                // full-page frame.
                if (stateStep == 0 || stateStep < 0) {
                    graphics.setColor(0);
                    graphics.setClip(0, 0, 176, 204);
                    graphics.fillRect(0, 0, 176, 204);
                    drawFrame(graphics, 2, 2, 174, 206);
                    drawFrame(graphics, 5, 5, 141, 37);
                    drawFrame(graphics, 142, 5, 171, 37);
                    drawFrame(graphics, 5, 38, 171, 145);
                    drawFrame(graphics, 5, 178, 171, 203);
                    drawFrame(graphics, 35, 146, 171, 203);
                    drawFrame(graphics, 5, 146, 34, 177);
                    graphics.setClip(0, 0, 176, 204);
                    graphics.setColor(2829103);
                    graphics.drawLine(25, 201, 50, 201);
                    graphics.drawLine(25, 203, 50, 203);
                    graphics.setColor(5790817);
                    graphics.drawLine(25, 202, 50, 202);
                    graphics.setColor(7306074);
                    graphics.drawLine(25, 200, 50, 200);
                    graphics.setColor(8622186);
                    graphics.fillRect(30, 182, 40, 18);
                    graphics.setClip(146, 9, 22, 25);

                    if (briefingIcon == null) {
                        briefingIcon = loadImage(1);
                    }

                    graphics.drawImage(briefingIcon, 146, 9, 0);
                    graphics.setClip(9, 150, 22, 25);

                    if (portraitImage == null) {
                        portraitImage = loadImage(4);
                    }

                    graphics.drawImage(portraitImage, 9, 150, 0);
                    graphics.setClip(35, 178, 4, 4);

                    if (briefingMark == null) {
                        briefingMark = loadImage(3);
                    }

                    graphics.drawImage(briefingMark, 35, 178, 0);
                    System.gc();
                }

                if (stateStep >= 0) {
                    // typewriter: stateStep holds line * 1000 + character index
                    graphics.setClip(0, 0, 176, 204);
                    int shownLine = line;

                    if (line == 7) {
                        while (texts[13 + shownLine + page * 8].length() == 0) {
                            --shownLine;
                        }
                    }

                    switch (shownLine) {
                        case 0:
                            textY = 12;
                            textX = 15;
                            pause = 25;
                            break;
                        case 1:
                            textY = 48;
                            textX = 88 - fontSmall.stringWidth(texts[14 + page * 8]) / 2;
                            pause = 1;
                            break;
                        case 2:
                            textY = 80;
                            textX = 15;
                            pause = 1;
                            break;
                        case 3:
                            textY = 100;
                            textX = 15;
                            pause = 1;
                            break;
                        case 4:
                            textY = 120;
                            textX = 15;
                            pause = 25;
                            break;
                        case 5:
                            textY = 149;
                            textX = 45;
                            pause = 1;
                            break;
                        case 6:
                            textY = 165;
                            textX = 45;
                            pause = 1;
                            break;
                        case 7:
                            textY = 181;
                            textX = 15;
                            pause = 1;
                            break;
                        default:
                            break;
                    }

                    if (shownLine == line && charIndex - 1 < texts[13 + line + page * 8].length()) {
                        if (charIndex - 1 >= 0) {
                            if (charIndex != 0) {
                                textX += fontSmall.substringWidth(texts[13 + line + page * 8], 0, charIndex - 1);
                            }

                            // The old cursor is covered with the panel colour, the character is
                            // drawn, then a black cursor block is placed just past it. The cursor
                            // is skipped when it would start at x 159 or beyond.
                            graphics.setColor(8622186);

                            if (textX < 159) {
                                graphics.fillRect(textX + 2, textY + 3, 8, 10);
                            }

                            graphics.setColor(0);
                            graphics.drawChar(texts[13 + line + page * 8].charAt(charIndex - 1), textX, textY,
                                    Graphics.TOP | Graphics.LEFT);

                            if (fontSmall.substringWidth(texts[13 + line + page * 8], charIndex - 1, 1) + textX < 159) {
                                graphics.fillRect(
                                        fontSmall.substringWidth(texts[13 + line + page * 8], charIndex - 1, 1) + textX + 2,
                                        textY + 3, 8, 10);
                            }
                        } else {
                            graphics.setColor(0);

                            if (textX < 159) {
                                graphics.fillRect(textX + 2, textY + 3, 8, 10);
                            }
                        }
                    } else {
                        int cursorX = textX + fontSmall.stringWidth(texts[13 + shownLine + page * 8]);

                        // Once a line is done, the cursor blinks with stateStep mod 6, showing the
                        // panel colour on three frames of every six.
                        if (stateStep % 6 <= 2) {
                            graphics.setColor(8622186);
                        } else {
                            graphics.setColor(0);
                        }

                        if (cursorX < 159) {
                            graphics.fillRect(cursorX + 2, textY + 3, 8, 10);
                        }

                        if (charIndex - 1 >= texts[13 + shownLine + page * 8].length() + pause) {
                            if (line != 7) {
                                graphics.setColor(8622186);

                                if (cursorX < 159) {
                                    graphics.fillRect(cursorX + 2, textY + 3, 8, 10);
                                }

                                // The next line begins at char index 1, because of the increment
                                // below.
                                stateStep = (line + 1) * 1000;
                            } else {
                                // (7 * 1000 + 36) % 6 is 4, so stateStep becomes 7032 plus its own
                                // remainder mod 6. The blink phase is kept while the last line is
                                // held.
                                stateStep = 7036 - (line * 1000 + 36) % 6 + stateStep % 6;
                            }
                        }
                    }

                    ++stateStep;
                } else {
                    // -1 draws the full page once, with an X beside rows 2..4 whose objective is
                    // done. y = 41 + 20 * r gives 81, 101 and 121, one pixel below those rows.
                    if (stateStep <= -1) {
                        graphics.setColor(0);
                        graphics.setClip(0, 0, 176, 204);
                        graphics.drawString(texts[13 + page * 8], 15, 12, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString(texts[14 + page * 8], 88, 48, Graphics.TOP | Graphics.HCENTER);
                        graphics.drawString(texts[15 + page * 8], 15, 80, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString(texts[16 + page * 8], 15, 100, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString(texts[17 + page * 8], 15, 120, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString(texts[18 + page * 8], 45, 149, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString(texts[19 + page * 8], 45, 165, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString(texts[20 + page * 8], 15, 181, Graphics.TOP | Graphics.LEFT);

                        for (int r = 2; r <= 4; ++r) {
                            if (texts[13 + r + page * 8].length() > 0 && objectiveDone[r - 2]) {
                                graphics.drawString("X", 18, 41 + 20 * r, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }

                    // Negative steps cycle through -2..-7 for the blink. Remainders -4 and -5 hide
                    // the cursor, two frames of every six.
                    if (stateStep == -7) {
                        stateStep = -2;
                    } else {
                        --stateStep;
                    }

                    if (stateStep % 6 <= -4) {
                        graphics.setColor(8622186);
                    } else {
                        graphics.setColor(0);
                    }

                    int lastLine = 7;

                    if (17 + fontSmall.stringWidth(texts[20 + page * 8]) < 159) {
                        while (fontSmall.stringWidth(texts[13 + lastLine + page * 8]) <= 0 && lastLine > 5) {
                            --lastLine;
                        }

                        graphics.fillRect(
                                (lastLine == 7 ? 17 : 47) + fontSmall.stringWidth(texts[13 + lastLine + page * 8]),
                                189 - (7 - lastLine) * 17, 8, 10);
                    }
                }

                graphics.setColor(0, 255, 0);
                graphics.fillTriangle(160, 190, 165, 195, 170, 190);
                return;
            }

            case 4:
                graphics.setColor(0, 255, 0);
                graphics.setFont(fontLarge);
                graphics.drawString("秘密潜入", 88, 20, Graphics.TOP | Graphics.HCENTER);

                // Menus need no sprites, so entering the main menu drops the scratch image and all
                // sprite set images.
                if (stateStep == -1) {
                    bufferImage = null;

                    for (int i = 0; i < 24; i++) {
                        if (AnimSprite.images[i] != null) {
                            AnimSprite.images[i] = null;
                        }
                    }
                }

                drawMenu(graphics, 0);
                return;

            case 5: {
                graphics.fillRect(0, 0, 176, 204);
                graphics.setFont(fontSmall);

                if (stateStep == -1) {
                    System.gc();
                    stateStep = 0;
                    levelNo = 0;
                    menuCursor = 0;
                }

                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 204);
                graphics.setColor(0, 255, 0);
                graphics.setFont(fontLarge);
                graphics.drawString("秘密潜入", 88, 20, Graphics.TOP | Graphics.HCENTER);

                if (tickCount - lastBlinkTick > 5L) {
                    lastBlinkTick = tickCount;
                    blinkOn = !blinkOn;
                }

                // Seven rows, 17 px apart from y 65. Row 4 lands on y 133, which is the selected
                // entry and shows menuCursor's mission. During a scroll the rows shift by levelNo
                // pixels.
                for (int row = 0; row < 7; ++row) {
                    int rowY = 65 + row * 17;
                    int shade = 0;

                    if (stateStep == 1) {
                        rowY += levelNo;
                    }

                    if (stateStep == 2) {
                        rowY -= levelNo;
                    }

                    // Brightness falls with distance from y 133 over 34 px. Example: y 116 gives
                    // 255 * 17 / 34 = 127. A row whose colour is 0 is not drawn.
                    if (rowY < 133) {
                        shade += 255 * (rowY - 99) / 34;
                    }

                    if (rowY > 133) {
                        shade += 255 - 255 * (rowY - 133) / 34;
                    }

                    if (shade > 255) {
                        shade = 255;
                    }

                    if (shade < 0) {
                        shade = 0;
                    }

                    if (rowY != 133) {
                        graphics.setColor(shade << 8);
                    } else {
                        graphics.setColor(7405424);
                    }

                    // locked missions are drawn in red
                    if (saveData[(menuCursor + row - 4 + 6) % 6] < difficulty + 1) {
                        if (rowY != 133 && shade < 95) {
                            graphics.setColor(shade << 16);
                        } else {
                            graphics.setColor(16711680);
                        }
                    }

                    if (rowY == 133 && blinkOn) {
                        graphics.setColor(-1);
                    }

                    if (graphics.getColor() != 0) {
                        // (menuCursor + row - 4 + 6) % 6 maps a row to its entry; adding 6 keeps
                        // the sum non-negative for rows above the cursor. A row whose gate in
                        // saveData is below difficulty + 1 is drawn in red.
                        graphics.drawString(texts[161 + (menuCursor + row - 4 + 6) % 6], 88, rowY + 40,
                                Graphics.HCENTER | Graphics.BOTTOM);
                    }
                }

                if (stateStep == 0) {
                    if ((keysHeld & 0x201) != 0) {
                        stateStep = 1;
                        levelNo = 0;
                    } else if ((keysHeld & 0x8002) != 0) {
                        stateStep = 2;
                        levelNo = 0;
                    }

                    if ((keysPressed & 0x10) != 0) {
                        playMusic(2);
                        stateStep = -1;
                        state = 12;
                    }

                    // Fire or bit 32 starts the entry only when it is unlocked. Entry c is mission
                    // c + 1; entry 5 gives (5 + 1) % 6 = 0, which is mapped to mission 6.
                    if ((keysPressed & 0x1001020) != 0 && saveData[menuCursor % 6] >= difficulty + 1) {
                        playMusic(2);
                        pendingLevel = (menuCursor + 1) % 6;

                        if (pendingLevel == 0) {
                            pendingLevel = 6;
                        }

                        stateStep = 0;
                        state = 3;
                    }
                }

                // levelNo grows by 2 per frame, so after seven frames it reaches 14 and the cursor
                // steps one entry. The byte cursor is wrapped from -1 to 5 by hand, because Java's
                // remainder keeps the sign of the dividend.
                if ((stateStep == 1 || stateStep == 2) && levelNo >= 13) {
                    levelNo = 0;

                    if (stateStep == 2) {
                        ++menuCursor;
                        menuCursor %= 6;
                    }

                    if (stateStep == 1) {
                        --menuCursor;
                        menuCursor %= 6;

                        if (menuCursor == -1) {
                            menuCursor = 5;
                        }
                    }

                    stateStep = 0;
                }

                graphics.setColor(12632256);
                graphics.drawString(texts[168], 10, 202, Graphics.LEFT | Graphics.BOTTOM);
                graphics.drawString(texts[167], 166, 202, Graphics.RIGHT | Graphics.BOTTOM);
                levelNo += 2;
                return;
            }

            case 6:
                graphics.setColor(0, 255, 0);
                graphics.setFont(fontLarge);
                graphics.drawString("秘密潜入", 88, 20, Graphics.TOP | Graphics.HCENTER);
                drawMenu(graphics, 2);
                return;

            case 7:
                // The back key (bit 16) skips the credits; otherwise playCutscene returns true
                // when they end.
                if ((keysHeld & 0x10) == 0 && !playCutscene(graphics)) {
                    return;
                }

                playMusic(2);
                stateStep = -1;
                state = 4;
                bufferImage = null;
                System.gc();
                return;

            case 10: {
                graphics.setClip(0, 0, 176, 204);

                // The first frame records the unlock, saves, frees the mission and plays track 1.
                // Finishing mission L < 6 raises saveData[L], the gate of entry L (mission L + 1).
                // Finishing mission 6 raises slot 0 to difficulty + 2, which unlocks the next
                // difficulty.
                if (stateStep == 0) {
                    if (levelNo < 6) {
                        if (saveData[levelNo] < difficulty + 1) {
                            saveData[levelNo] = (byte) (difficulty + 1);
                        }
                    } else if (difficulty < 3 && saveData[0] < difficulty + 2) {
                        saveData[0] = (byte) (difficulty + 2);
                    }

                    saveRecordStore();
                    unloadLevel();
                    System.gc();
                    bufferImage = null;

                    for (int i = 0; i < 24; i++) {
                        if (AnimSprite.images[i] != null) {
                            AnimSprite.images[i] = null;
                        }
                    }

                    System.gc();
                    playMusic(1);
                }

                // Frames 0..40 slide the caption in from 40 px left of centre and brighten it from
                // black to white. A black copy 1 px lower right acts as a shadow.
                if (stateStep <= 40) {
                    graphics.setColor(0);
                    graphics.setClip(0, 0, 176, 204);
                    graphics.fillRect(0, 0, 176, 204);
                    int fade = stateStep > 10 ? 10 : stateStep;
                    graphics.setFont(fontLarge);
                    int slide = (fade - 10) * 10 + 60;
                    graphics.setColor(0);
                    graphics.drawString(texts[9], 88 + stateStep + 1 - 40, 150, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawString(texts[10], 88 + stateStep + 1 - 40, 167, Graphics.TOP | Graphics.HCENTER);
                    graphics.setColor(255 * stateStep / 40 + (255 * stateStep / 40 << 8)
                            + (255 * stateStep / 40 << 16));
                    graphics.drawString(texts[9], 88 + stateStep - 40, 149, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawString(texts[10], 88 + stateStep - 40, 166, Graphics.TOP | Graphics.HCENTER);
                }

                // Drawn once, at step 41. Later frames do not clear the screen, so the figures
                // stay.
                if (stateStep == 41) {
                    graphics.setFont(fontSmall);
                    graphics.setColor(12632256);

                    for (int i = 0; i < 5; ++i) {
                        graphics.drawString(texts[0 + i], 10, 10 + i * 17, Graphics.LEFT | Graphics.TOP);
                    }

                    graphics.setFont(fontDefault);
                    graphics.drawString(texts[5], 88, 100, Graphics.HCENTER | Graphics.TOP);
                    int total = 0;
                    total += stats[3];
                    String value = " " + stats[3];
                    graphics.setColor(65280);
                    graphics.setFont(fontDefault);
                    graphics.drawString(value, 166, 10, Graphics.RIGHT | Graphics.TOP);
                    total += stats[0];
                    value = " " + stats[0];
                    graphics.setColor(65280);
                    graphics.drawString(value, 167, 27, Graphics.RIGHT | Graphics.TOP);
                    total += stats[1];
                    value = " " + stats[1];
                    graphics.setColor(65280);
                    graphics.drawString(value, 167, 44, Graphics.RIGHT | Graphics.TOP);
                    total += stats[4];
                    value = " " + stats[4];
                    graphics.setColor(65280);
                    graphics.drawString(value, 167, 61, Graphics.RIGHT | Graphics.TOP);
                    playSeconds += System.currentTimeMillis() / 1000L - sessionStart;
                    int minutes = (int) playSeconds / 60;
                    int seconds = (int) playSeconds % 60;
                    value = " " + minutes / 10 + minutes % 10 + ":" + seconds / 10 + seconds % 10;
                    graphics.setColor(65280);
                    graphics.drawString(value, 166, 78, Graphics.RIGHT | Graphics.TOP);
                    String rank;
                    int rankColor;

                    // Example: counts 1, 2, 0 and 1 add up to 4, which gives the middle rank.
                    if (total <= 3) {
                        rank = texts[6];
                        rankColor = 16777088;
                    } else if (total <= 8) {
                        rank = texts[7];
                        rankColor = 8421504;
                    } else {
                        rank = texts[8];
                        rankColor = 12615808;
                    }

                    graphics.setColor(rankColor);
                    graphics.setFont(fontDefault);
                    graphics.drawString(rank, 88, 125, Graphics.HCENTER | Graphics.TOP);
                }

                ++stateStep;
                graphics.setColor(0, 255, 0);
                graphics.fillTriangle(160, 190, 165, 195, 170, 190);

                // A key pressed before step 10 only skips ahead in the fade. After that, state 3
                // loads pendingLevel, which trigger 500 set.
                if (keysPressed != 0) {
                    if (stateStep < 10) {
                        stateStep = 10;
                        return;
                    }

                    bufferImage = null;
                    System.gc();
                    stateStep = 0;
                    state = 3;
                }
                return;
            }

            case 11:
            case 18:
                hudFlags = 0;
                pendingRects = null;
                System.gc();

                // On difficulty 2 the third death ends the run. The first frame shows the message
                // and switches to state 18, whose 1800 ms delay holds it. The next frame unloads
                // and returns to the main menu.
                if (difficulty == 2 && stats[4] >= 3) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 204);
                    graphics.setFont(fontLarge);
                    graphics.setColor(16777215);
                    graphics.drawString(texts[11], 88, 102, Graphics.BOTTOM | Graphics.HCENTER);
                    graphics.drawString(texts[12], 88, 106, Graphics.TOP | Graphics.HCENTER);

                    if (stateStep == 1) {
                        bufferImage = null;

                        for (int i = 0; i < 24; ++i) {
                            AnimSprite.images[i] = null;
                        }

                        System.gc();
                        unloadLevel();
                        graphics.setColor(0, 255, 0);
                        graphics.setFont(fontLarge);
                        graphics.drawString("秘密潜入", 88, 20, Graphics.TOP | Graphics.HCENTER);
                        stateStep = -1;
                        state = 4;
                        return;
                    }

                    state = 18;
                    stateStep++;
                    return;
                }

                // Otherwise the counters are stored and the mission respawns from the checkpoint,
                // resuming through state 2.
                savedStats[3] = stats[3];
                savedStats[1] = stats[1];
                savedStats[0] = stats[0];
                System.gc();
                spawnEntities(0);
                state = 2;
                return;

            case 12:
                graphics.setColor(0, 255, 0);
                graphics.setFont(fontLarge);
                graphics.drawString("秘密潜入", 88, 20, Graphics.TOP | Graphics.HCENTER);
                drawMenu(graphics, 1);
                return;

            case 13:
                // pauseGame keeps page n as -(n + 1), and the page shows again on resume.
                if (stateStep < 0) {
                    stateStep = -(stateStep + 1);
                }

                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 204);
                graphics.setFont(fontDefault);
                graphics.setColor(12632256);

                // Page 6 is the last page, so it shows only the back label.
                if (stateStep != 6) {
                    graphics.drawString(texts[168], 10, 202, Graphics.LEFT | Graphics.BOTTOM);
                    graphics.drawString(texts[169], 166, 202, Graphics.RIGHT | Graphics.BOTTOM);
                } else {
                    graphics.drawString(texts[168], 10, 202, Graphics.LEFT | Graphics.BOTTOM);
                }

                graphics.setFont(fontBold);
                graphics.setColor(0, 192, 0);

                switch (stateStep) {
                    case 0:
                        graphics.drawString(texts[118], 88, 20, Graphics.TOP | Graphics.HCENTER);
                        graphics.setColor(16777215);

                        for (int i = 0; i < 6; ++i) {
                            graphics.drawString(texts[119 + i], 11, 50 + i * 17, Graphics.LEFT | Graphics.TOP);
                        }
                        break;

                    case 1:
                        graphics.drawString(texts[125], 88, 20, Graphics.TOP | Graphics.HCENTER);
                        graphics.setColor(16777215);

                        for (int i = 0; i < 2; ++i) {
                            graphics.drawString(texts[126 + i], 11, 50 + i * 17, Graphics.LEFT | Graphics.TOP);
                        }
                        break;

                    case 2:
                        graphics.drawString(texts[128], 88, 20, Graphics.TOP | Graphics.HCENTER);
                        graphics.setColor(16777215);

                        for (int i = 0; i < 7; ++i) {
                            graphics.drawString(texts[129 + i], 11, 50 + i * 17, Graphics.LEFT | Graphics.TOP);
                        }
                        break;

                    case 3:
                        graphics.setColor(16777215);

                        for (int i = 0; i < 5; ++i) {
                            graphics.drawString(texts[136 + i], 11, 50 + i * 17, Graphics.LEFT | Graphics.TOP);
                        }
                        break;

                    case 4:
                        graphics.setColor(16777215);

                        for (int i = 0; i < 6; ++i) {
                            graphics.drawString(texts[141 + i], 11, 50 + i * 17, Graphics.LEFT | Graphics.TOP);
                        }
                        break;

                    case 5:
                        graphics.setColor(16777215);

                        for (int i = 0; i < 7; ++i) {
                            graphics.drawString(texts[147 + i], 11, 50 + i * 17, Graphics.LEFT | Graphics.TOP);
                        }
                        break;

                    case 6:
                        graphics.drawString(texts[154], 88, 20, Graphics.TOP | Graphics.HCENTER);
                        graphics.setColor(16777215);

                        for (int i = 0; i < 6; ++i) {
                            graphics.drawString(texts[155 + i], 11, 50 + i * 17, Graphics.LEFT | Graphics.TOP);
                        }
                        break;

                    default:
                        break;
                }

                if ((keysPressed & 0x10) != 0) {
                    stateStep = -1;
                    state = 4;
                }

                // Fire or bit 32 goes to the next page, or back to the menu from page 6.
                if ((keysPressed & 0x1001020) != 0) {
                    if (stateStep == 6) {
                        stateStep = -1;
                        state = 4;
                        return;
                    }

                    ++stateStep;
                }
                return;

            case 14:
                // On entry, the view jumps to the screen holding the focused actor. A lift's
                // vertical position comes from its stored value 1 or 0, depending on its mode in
                // slot 3.
                if (stateStep == -1) {
                    if (focusedDoor != null) {
                        scrollView(-alignToScreen(focusedDoor.x), -alignToScreen(focusedDoor.y));
                    } else {
                        switch (focusedLift.readInt(3)) {
                            case 0:
                            case 1:
                            case 5:
                                scrollView(-alignToScreen(focusedLift.x), -alignToScreen(focusedLift.readInt(1) << 8));
                                break;
                            case 2:
                            case 3:
                            case 4:
                                scrollView(-alignToScreen(focusedLift.x), -alignToScreen(focusedLift.readInt(0) << 8));
                                break;
                            default:
                                break;
                        }
                    }
                }

                // Resets a finished player animation to the stand or crouch idle frame, because
                // updatePlayer returns early in this state.
                if (player.isLastFrame()) {
                    if ((playerFlags & 1) != 0) {
                        player.setFrame(3);
                    } else {
                        player.setFrame(0);
                    }
                }

                // A focused door stays in view for 20 frames. A lift stays in view until its mode
                // returns to 0 or 3.
                if (focusedDoor != null) {
                    if (stateStep >= 20) {
                        state = 0;
                        // Clearing flag 32 means the actor is again updated only while it is on
                        // screen.
                        focusedDoor.flags &= ~32;
                        focusedDoor = null;
                        System.gc();
                        updateCamera();
                    }
                } else {
                    switch (focusedLift.readInt(3)) {
                        case 0:
                        case 3:
                            state = 0;
                            focusedLift.flags &= ~32;
                            focusedLift = null;
                            System.gc();
                            updateCamera();
                            break;
                        default:
                            break;
                    }
                }

                updateEntities(graphics);
                drawWorld(graphics);

                // Four corner brackets, a caption and a dot that blinks every four frames frame
                // the view. markVisible makes them get erased in later frames.
                graphics.setColor(255, 255, 255);
                graphics.setClip(2, 2, 10, 10);
                graphics.fillRect(2, 2, 10, 5);
                graphics.fillRect(2, 6, 5, 5);
                markVisible(2, 2, 10, 10);
                graphics.setClip(165, 2, 10, 10);
                graphics.fillRect(165, 2, 10, 5);
                graphics.fillRect(170, 6, 5, 5);
                markVisible(165, 2, 10, 10);
                graphics.setClip(2, 161, 10, 10);
                graphics.fillRect(2, 161, 5, 5);
                graphics.fillRect(2, 166, 10, 5);
                markVisible(2, 161, 10, 10);
                graphics.setClip(165, 161, 10, 10);
                graphics.fillRect(170, 161, 5, 5);
                graphics.fillRect(165, 166, 10, 5);
                markVisible(165, 161, 10, 10);
                graphics.setClip(125, 7, 30, 17);
                graphics.setFont(fontSmall);
                graphics.setColor(255, 0, 0);
                graphics.drawString("录像", 125, 7, Graphics.TOP | Graphics.LEFT);
                markVisible(125, 7, 30, 17);

                if ((animFrame & 4) == 0) {
                    graphics.setClip(110, 10, 10, 11);
                    graphics.fillArc(110, 10, 10, 10, 0, 360);
                    markVisible(110, 10, 10, 11);
                }

                ++stateStep;
                ++animFrame;
                return;

            case 15:
                if ((keysHeld & 0x10) == 0 && !playCutscene(graphics)) {
                    return;
                }

                playMusic(2);
                stateStep = -1;
                bufferImage = null;
                cutSprite = null;
                System.gc();
                state = 4;
                return;

            case 16:
                if (timerRunning) {
                    playSeconds += System.currentTimeMillis() / 1000L - sessionStart;
                    timerRunning = false;
                }

                // On entry, the pause state repaints the whole map and the HUD image once behind
                // the menu box.
                if (forceRedraw) {
                    drawMap(graphics);
                    drawMenu(graphics, 3);
                    graphics.setClip(0, 172, 176, 32);

                    if (titleImage != null) {
                        graphics.drawImage(titleImage, 0, 172, 0);
                    }

                    forceRedraw = false;
                }

                drawMenu(graphics, 3);
                graphics.setColor(0, 255, 0);
                graphics.fillTriangle(160, 190, 165, 195, 170, 190);
                return;

            case 17:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 204);
                graphics.setColor(16777215);
                graphics.setFont(fontSmall);
                graphics.drawString(texts[109], 88, 10, Graphics.TOP | Graphics.HCENTER);

                for (int i = 1; i < 9; ++i) {
                    graphics.drawString(texts[109 + i], 88, 35 + 17 * (i - 1), Graphics.TOP | Graphics.HCENTER);
                }

                graphics.setColor(0, 255, 0);
                graphics.setFont(fontDefault);
                graphics.drawString("读取中...", 88, 199, Graphics.BOTTOM | Graphics.HCENTER);
                // The loading label appears in this frame; state 1 runs initGame in the next one.
                state = 1;
                return;

            case 20: {
                long time = System.currentTimeMillis();

                // For the first 20 frames, a clip that grows about 10 px per frame reveals the
                // caption.
                if (introStep < 20) {
                    graphics.setColor(255, 255, 255);
                    graphics.fillRect(0, 0, 176, 204);
                    graphics.setColor(255, 0, 0);
                    graphics.setClip(0, 0, introStep * 204 / 20, 204);
                    graphics.setFont(fontLarge);
                    graphics.drawString("移动互连 无限可能", 88, 136, Graphics.TOP | Graphics.HCENTER);
                    ++introStep;
                    introTime = System.currentTimeMillis();
                } else if (time - introTime < 2000L) {
                    graphics.setColor(255, 255, 255);
                    graphics.fillRect(0, 0, 176, 204);
                    graphics.drawImage(introImage, 88, 68, Graphics.TOP | Graphics.HCENTER);
                    graphics.setColor(255, 0, 0);
                    graphics.setClip(0, 0, 176, 204);
                    graphics.setFont(fontLarge);
                    graphics.drawString("移动互连 无限可能", 88, 136, Graphics.TOP | Graphics.HCENTER);
                } else {
                    introImage = null;
                    System.gc();

                    if (introImage2 == null) {
                        introImage2 = loadImage(10);
                    }

                    introTime = System.currentTimeMillis();
                    state = 21;
                }
                return;
            }

            case 21:
                if (System.currentTimeMillis() - introTime < 2000L) {
                    graphics.setColor(255, 255, 255);
                    graphics.fillRect(0, 0, 176, 204);
                    graphics.drawImage(introImage2, 5, 5, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(0, 0, 176, 204);
                    graphics.setColor(255, 128, 0);
                    graphics.setFont(fontLarge);
                    graphics.drawString("示例无线代理发行", 88, 92, Graphics.TOP | Graphics.HCENTER);
                    graphics.setFont(fontLarge);
                    graphics.drawString("Example Studio(示例软件)", 88, 142, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawString("出版发行", 88, 162, Graphics.TOP | Graphics.HCENTER);
                } else {
                    introImage2 = null;
                    System.gc();
                    state = 17;
                }
                return;

            default:
                return;
        }
    }

    /**
     * Draws a bevelled panel between the corners (x1, y1) and (x2, y2), inclusive. The corner
     * image is used as an 8 x 8 sheet: each 4 x 4 clip shows the quarter of it that fits that
     * corner, by drawing the image shifted 4 px where needed.
     */
    static void drawFrame(Graphics graphics, int x1, int y1, int x2, int y2) {
        graphics.setClip(0, 0, 176, 204);
        graphics.setColor(2829103);
        graphics.drawLine(x1 + 4, y1, x2 - 4, y1);
        graphics.drawLine(x1 + 4, y1 + 2, x2 - 4, y1 + 2);
        graphics.drawLine(x1, y1 + 4, x1, y2 - 4);
        graphics.drawLine(x1 + 2, y1 + 4, x1 + 2, y2 - 4);
        graphics.drawLine(x2 - 2, y1 + 4, x2 - 2, y2 - 4);
        graphics.drawLine(x2, y1 + 4, x2, y2 - 4);
        graphics.drawLine(x1 + 4, y2 - 2, x2 - 4, y2 - 2);
        graphics.drawLine(x1 + 4, y2, x2 - 4, y2);
        graphics.setColor(5790817);
        graphics.drawLine(x1 + 4, y1 + 1, x2 - 4, y1 + 1);
        graphics.drawLine(x1 + 1, y1 + 4, x1 + 1, y2 - 4);
        graphics.drawLine(x2 - 1, y1 + 4, x2 - 1, y2 - 4);
        graphics.drawLine(x1 + 4, y2 - 1, x2 - 4, y2 - 1);
        graphics.setColor(5989706);
        graphics.drawLine(x1 + 3, y1 + 4, x1 + 3, y2 - 4);
        graphics.drawLine(x1 + 4, y1 + 3, x2 - 4, y1 + 3);
        graphics.setColor(7306074);
        graphics.drawLine(x2 - 3, y1 + 4, x2 - 3, y2 - 4);
        graphics.drawLine(x1 + 4, y2 - 3, x2 - 4, y2 - 3);
        graphics.setColor(8622186);
        graphics.fillRect(x1 + 4, y1 + 4, x2 - x1 - 7, y2 - y1 - 7);

        if (cornerImage == null) {
            cornerImage = loadImage(2);
        }

        graphics.setClip(x1, y1, 4, 4);
        graphics.drawImage(cornerImage, x1, y1, 0);
        graphics.setClip(x2 - 3, y1, 4, 4);
        graphics.drawImage(cornerImage, x2 - 7, y1, 0);
        graphics.setClip(x2 - 3, y2 - 3, 4, 4);
        graphics.drawImage(cornerImage, x2 - 7, y2 - 7, 0);
        graphics.setClip(x1, y2 - 3, 4, 4);
        graphics.drawImage(cornerImage, x1, y2 - 7, 0);
    }

    /**
     * Rectangles are {left, top, right, bottom}. A's left and top are moved back by B's width and
     * height, and B's top-left corner is tested against the result, which checks overlap in one
     * step. Example: A {0,0,10,10} and B {8,8,12,12} move A to {-4,-4,10,10}; 8 lies in [-4,10) on
     * both axes, so the result is true. Touching A's left or top edge counts; touching its right
     * or bottom edge does not.
     */
    static boolean rectsOverlap(int[] rectA, int[] rectB) {
        int[] adjustedA = new int[4];
        int offsetX = rectB[2] - rectB[0];
        int offsetY = rectB[3] - rectB[1];

        adjustedA[0] = rectA[0] - offsetX;
        adjustedA[1] = rectA[1] - offsetY;
        adjustedA[2] = rectA[2];
        adjustedA[3] = rectA[3];

        if (adjustedA[0] <= rectB[0] && adjustedA[2] > rectB[0]) {
            if (adjustedA[1] <= rectB[1] && adjustedA[3] > rectB[1]) {
                return true;
            }

            return false;
        }

        return false;
    }

    /**
     * Codes 552, 680 and 808.
     */
    static boolean isWallTile(int tile) {
        if (tile == 552) {
            return true;
        }

        if (tile == 680) {
            return true;
        }

        if (tile == 808) {
            return true;
        }

        return false;
    }

    /**
     * The wall codes plus 4095, the code tileAt returns beside or above the map.
     */
    static boolean isSolidTile(int tile) {
        if (isWallTile(tile)) {
            return true;
        }

        if (tile == 4095) {
            return true;
        }

        return false;
    }

    /**
     * The blocking codes plus 872.
     */
    static boolean isHazardTile(int tile) {
        if (isBlockingTile(tile)) {
            return true;
        }

        if (tile == 872) {
            return true;
        }

        return false;
    }

    /**
     * The store keeps one record, and its first 14 bytes are copied when it is long enough. A
     * missing or short record leaves every slot 0 except slot 0, which becomes 1. Slot 0 is also
     * forced back to 1 when it lies outside 1..4, so the first difficulty always stays selectable.
     */
    static void loadRecordStore() {
        RecordStore store = null;
        byte[] recordData = null;

        try {
            store = RecordStore.openRecordStore("SplinterCell", true);

            if (store.getNumRecords() != 0) {
                recordData = store.getRecord(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Closing is attempted even after a failed open, and that error is caught as well.
        try {
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (recordData != null) {
            if (recordData.length >= 14) {
                for (int i = 0; i < 14; i++) {
                    saveData[i] = recordData[i];
                }
            } else {
                saveData[0] = 1;
            }
        } else {
            saveData[0] = 1;
        }

        if (saveData[0] < 1 || saveData[0] > 4) {
            saveData[0] = 1;
        }
    }

    /**
     * Overwrites record 1, or in an empty store adds the first record, which gets id 1 and so is
     * the one loadRecordStore reads.
     */
    static void saveRecordStore() {
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("SplinterCell", true);

            if (store.getNumRecords() != 0) {
                store.setRecord(1, saveData, 0, saveData.length);
            } else {
                store.addRecord(saveData, 0, saveData.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Drops images and large tables before the application is destroyed; called once, after the
     * loop in run ends.
     */
    static void releaseResources() {
        System.gc();

        for (int i = 0; i < 24; ++i) {
            AnimSprite.images[i] = null;
        }

        extraBytes = null;
        extraInts = null;
        extraValues = null;
        tileProps = null;
        tileImages = null;
        portraitImage = null;
        briefingIcon = null;
        cornerImage = null;
        briefingMark = null;
        mapMarker = null;
        hudBar = null;
        introImage = null;
        introImage2 = null;
        titleImage = null;
        mapCache = null;
        bufferImage = null;
        System.gc();
    }

    /**
     * Registers the canvas as the current displayable in full-screen mode and starts the frame
     * thread.
     */
    GameCanvas() {
        instance = this;
        this.setFullScreenMode(true);
        Display.getDisplay(cMIDlet.midlet).setCurrent(this);
        new Thread(this).start();
    }

    /**
     * Replaces the buffer with the new key's bit instead of adding it, so only the latest key
     * counts as held.
     */
    protected void keyPressed(int keyCode) {
        keysBuffer = mapKeyCode(keyCode);
        lastKey = keyCode;
    }

    protected void keyRepeated(int keyCode) {
        keysBuffer = mapKeyCode(keyCode);
    }

    /**
     * If the last paint already saw the key held, its bit is simply cleared. Otherwise the key was
     * pressed and released between two paints, so it is noted in the release buffer; the press
     * then shows for one frame, and paint clears the buffer afterwards.
     */
    protected void keyReleased(int keyCode) {
        if ((keysHeld & mapKeyCode(keyCode)) != 0) {
            keysBuffer &= ~mapKeyCode(keyCode);
        } else {
            keysReleaseBuffer |= mapKeyCode(keyCode);
        }
    }

    /**
     * Maps device key codes to the bits tested through keysHeld. Up (-1, 1, '2') is 1, down (-6,
     * 6, '8') is 2, left (-2, 2, '4') is 4, right (-5, 5, '6') is 8. Codes -21/21 give 16, -22/22
     * give 32, fire (-20, 20, '5') gives 0x1000000, '0' gives 256 and '*' gives 0x40000. Any other
     * code gives 0 and is ignored.
     */
    private static int mapKeyCode(int keyCode) {
        switch (keyCode) {
            case -22:
                return 32;
            case -21:
            case 21:
                return 16;
            case -20:
            case 53:
                return 0x1000000;
            case -6:
            case 6:
            case 56:
                return 2;
            case -5:
            case 5:
            case 54:
                return 8;
            case -2:
            case 2:
            case 52:
                return 4;
            case -1:
            case 1:
            case 50:
                return 1;
            case 20:
                return 0x1000000;
            case 22:
                return 32;
            case 42:
                return 0x40000;
            case 48:
                return 256;
            default:
                return 0;
        }
    }

    /**
     * Counterpart of pauseGame: makes the canvas current again when a pause was recorded, and asks
     * for a repaint.
     */
    public void resumeDisplay() {
        if (repaintRequested) {
            repaintRequested = false;
            Display.getDisplay(cMIDlet.midlet).setCurrent(this);
        }

        this.repaint();
    }

    /**
     * Called when the application is paused. Each state is set up to redraw fully on return:
     * gameplay stops the timer and opens the pause menu, menus and briefings restart with
     * stateStep -1, and the paged text screen keeps its page as a negative number.
     */
    public void pauseGame() {
        switch (state) {
            case 0:
                if (timerRunning) {
                    playSeconds += System.currentTimeMillis() / 1000L - sessionStart;
                    timerRunning = false;
                }
                // falls through
            case 14:
            case 16:
                state = 16;
                forceRedraw = true;
                stateStep = -1;
                break;
            case 3:
                stateStep = 0;
                break;
            case 4:
            case 5:
            case 6:
            case 12:
                stateStep = -1;
                break;
            case 8:
            case 19:
                state = 8;
                stateStep = -1;
                break;
            case 13:
                stateStep = -(stateStep + 1);
                break;
            case 20:
                reloadPending = true;
                break;
            default:
                break;
        }

        repaintRequested = true;
        skipPaint = true;
    }

    public void onResume() {
    }

    /**
     * Frame loop on its own thread. It shows the first splash, then repaints synchronously and
     * busy-waits until the state's delay has passed since the frame started. frameStart is taken
     * before painting, so render time counts toward the delay: a 30 ms gameplay frame waits 50 ms
     * more. When state becomes -1 the loop ends, resources are freed and the application is
     * destroyed.
     */
    public void run() {
        if (introImage == null) {
            introImage = loadImage(9);
        }
        state = 20;

        while (state != -1) {
            Thread.yield();

            if (reloadPending) {
                reloadPending = false;
                initGame();
            }

            frameStart = System.currentTimeMillis();
            ++tickCount;

            if (!repaintRequested) {
                // serviceRepaints blocks until paint has run, so game logic never overlaps the
                // wait below.
                this.repaint();
                this.serviceRepaints();
            }

            int delay = 0;

            // Delays in milliseconds: 80 for gameplay and most menus, and 50 for the first
            // briefing, mission select, paged text, cutscenes and death. Results and mid-game
            // briefings get 20, loading 200, and the game-over text 1800 to hold it on screen;
            // other states get 0.
            switch (state) {
                case 0:
                case 4:
                case 6:
                case 12:
                case 14:
                case 16:
                    delay = 80;
                    break;
                case 1:
                    delay = 200;
                    break;
                case 5:
                case 7:
                case 8:
                case 11:
                case 13:
                case 15:
                    delay = 50;
                    break;
                case 10:
                    delay = 20;
                    break;
                case 18:
                    delay = 1800;
                    break;
                case 19:
                    delay = 20;
                    break;
                default:
                    break;
            }

            while (System.currentTimeMillis() - frameStart < delay) {
                Thread.yield();
            }
        }

        releaseResources();
        cMIDlet.midlet.destroyApp(true);
    }

    /**
     * Key snapshot: pressed bits are new since the last frame, and released bits have gone.
     * Example: held 4 and buffer 1 give pressed 1, released 4 and held 1. The snapshot is taken
     * even while paused.
     */
    public void paint(Graphics graphics) {
        keysPressed = ~keysHeld & keysBuffer;
        keysReleased = keysHeld & ~keysBuffer;
        keysHeld = keysBuffer;

        if (repaintRequested) {
            return;
        }

        renderFrame(graphics);

        // A tap seen this frame is cleared now so it does not stay held.
        if (keysReleaseBuffer != 0) {
            keysBuffer = 0;
        }

        keysReleaseBuffer = 0;
    }

    /**
     * Resets the cutscene to phase -1 and creates the 35 x 20 black scratch image that phase 4
     * fills with dots.
     */
    static void initScratchBuffer() {
        cutStep = 0;
        cutPhase = -1;
        cutTimer = 0;
        bufferImage = Image.createImage(35, 20);
        bufferGraphics = bufferImage.getGraphics();
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, bufferImage.getWidth(), bufferImage.getHeight());
    }

    /**
     * Plays one frame of the credits (state 7) or the ending (state 15), and returns true once the
     * last credit page has finished. Phase -1 creates the walking sprite, for the ending only.
     * Phase 0 sends the ending to phase 2 and the credits straight to phase 6 at cutStep 8.
     */
    static boolean playCutscene(Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, 176, 204);
        graphics.fillRect(0, 0, 176, 204);
        graphics.setColor(0, 255, 0);
        graphics.setFont(fontLarge);
        graphics.drawString("秘密潜入", 88, 20, Graphics.TOP | Graphics.HCENTER);
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));

        switch (cutPhase) {
            case -1:
                System.gc();

                if (state == 15) {
                    cutSprite = new AnimSprite(0, null, 0, 151);
                    cutSprite.setFrame(2);
                }

                cutTimer = 0;
                cutStep = 0;
                cutPhase = 0;
                // falls through
            case 0:
                graphics.setClip((176 - cutTimer * 2) / 2 + 5, 0, cutTimer * 2, 204);

                if (state == 15) {
                    cutStep = 0;
                    cutTimer = 0;
                    cutPhase = 2;
                } else {
                    cutStep = 8;
                    cutTimer = 0;
                    cutPhase = 6;
                }

                break;
            case 1:
                cutStep = 0;
                cutTimer = 0;
                cutPhase = 2;
                break;
            case 2:
                // 704 units is 2.75 px per frame; 21120 is 82.5 px.
                cutSprite.x += 704;
                cutSprite.paint(graphics);
                ++cutTimer;

                if (cutSprite.x >= 21120) {
                    cutStep = 0;
                    cutTimer = 0;
                    cutPhase = 3;
                }
                break;
            case 3:
                // Waits 10 frames and moves a grey ellipse, then from frame 60 fades the noise
                // screen in over 20 frames. At full strength the channels 16, 176 and 16 give
                // 0x10B010 = 1093648, the colour used elsewhere in the scene.
                if (cutStep == 0 && cutTimer >= 10) {
                    cutStep = 1;
                    cutTimer = 0;
                }

                if (cutStep >= 1) {
                    graphics.setColor(4210752);

                    if (cutTimer <= 47) {
                        graphics.fillArc(cutTimer * 2 - 30 + 28, 148, 30, 10, 0, 360);
                    } else if (cutTimer <= 51) {
                        graphics.fillArc(43 + (51 - cutTimer) * 4 + 28, 148, 30, 10, 0, 360);
                    } else {
                        if (cutTimer >= 60) {
                            drawStaticNoise(graphics, (16 * (cutTimer - 60) / 20 << 16)
                                    + (176 * (cutTimer - 60) / 20 << 8) + 16 * (cutTimer - 60) / 20);
                        }

                        if (cutTimer >= 80) {
                            cutStep = 2;
                        }

                        graphics.setColor(4210752);
                        graphics.fillArc(71, 148, 30, 10, 0, 360);
                    }
                }

                if (cutStep >= 2) {
                    drawStaticNoise(graphics, 1093648);

                    if (cutTimer >= 80) {
                        cutStep = 0;
                        cutTimer = 0;
                        cutPhase = 4;
                    }
                }

                cutSprite.paint(graphics);
                ++cutTimer;
                break;
            case 4:
                if (cutStep == 0) {
                    // The crosshair enters from -15 and moves 2 px per frame until it reaches 58,
                    // then holds until frame 50.
                    circleX = -15;
                    circleY = 115;
                    ++cutStep;
                    cutTimer = 0;
                }

                if (cutStep == 1) {
                    circleX = cutTimer * 2;

                    if (circleX >= 58) {
                        circleX = 58;
                        circleY = 115;

                        if (cutTimer >= 50) {
                            cutStep = 2;
                            cutTimer = 0;
                        }
                    }
                }

                drawStaticNoise(graphics, 1093648);
                graphics.setColor(4210752);
                graphics.fillArc(71, 148, 30, 10, 0, 360);
                cutSprite.paint(graphics);
                graphics.setClip(0, 0, 176, 204);

                if (cutStep >= 2) {
                    bufferGraphics.setClip(0, 0, bufferImage.getWidth(), bufferImage.getHeight());
                    graphics.setColor(1093648);
                    graphics.drawLine(94, 130, 109, 130);
                    graphics.drawLine(109, 130, 116, 137);

                    // Each 96-frame cycle clears the scratch image during its first 17 frames.
                    // After that, frame t randomly sets the pixel at x t % 16, y (t / 16) * 2.
                    if (cutTimer % 96 <= 16) {
                        bufferGraphics.setColor(0);
                        bufferGraphics.fillRect(0, 0, 35, 20);
                    } else {
                        bufferGraphics.setColor(1093648);

                        if ((random.nextInt() & 255) % 6 >= 2) {
                            bufferGraphics.fillRect(cutTimer % 96 % 16, cutTimer % 96 / 16 * 2, 1, 1);
                        }
                    }

                    graphics.drawImage(bufferImage, 118, 139, 0);

                    if (cutTimer >= 96) {
                        cutStep = 3;
                    }
                }

                drawCrosshair(graphics);

                // After the dot pattern, a jittering red point and a blinking caption show for 150
                // frames.
                if (cutStep >= 3) {
                    graphics.setColor(16711680 - 1048576 * (cutTimer % 5));

                    if (random.nextInt() % 5 >= 2) {
                        graphics.fillRect(57 + (random.nextInt() % 3 - 1) + 29, 110 + (random.nextInt() % 3 - 1) + 24,
                                2, 2);
                    } else {
                        graphics.fillRect(86, 134, 2, 2);
                    }

                    if (cutTimer % 11 <= 5) {
                        graphics.setColor(16711680);
                        graphics.drawString(texts[186], 4, 146, Graphics.BOTTOM | Graphics.LEFT);
                    }

                    if (cutTimer >= 150) {
                        cutStep = 0;
                        cutTimer = 0;
                        cutPhase = 5;
                    }
                }

                ++cutTimer;
                break;
            case 5:
                if (cutStep == 0) {
                    cutSprite.setFrame(20);
                    cutStep = 1;
                }

                // The sprite walks back to the left at 1056 units (4.125 px) per frame, while the
                // noise fades out over frames 20..40.
                cutSprite.x -= 1056;

                if (cutStep == 1) {
                    if (cutTimer <= 20) {
                        drawStaticNoise(graphics, 1093648);
                    } else {
                        drawStaticNoise(graphics, (16 * (40 - cutTimer) / 20 << 16)
                                + (176 * (40 - cutTimer) / 20 << 8) + 16 * (40 - cutTimer) / 20);
                    }

                    cutSprite.paint(graphics);
                    graphics.setClip(0, 0, 176, 208);
                    drawCrosshair(graphics);

                    if (cutTimer >= 40) {
                        cutStep = 2;
                        cutTimer = 0;
                    }
                }

                if (cutStep <= 2) {
                    graphics.setColor(4210752);
                    graphics.fillArc(71, 148, 30, 10, 0, 360);
                }

                if (cutStep == 2) {
                    graphics.setColor(16711680);
                    graphics.drawString(texts[185], 88, 134, Graphics.BOTTOM | Graphics.HCENTER);

                    if (cutTimer >= 20) {
                        cutStep = 3;
                        cutTimer = 0;
                    }
                }

                // The ellipse and the caption fade to black over 20 frames.
                if (cutStep == 3) {
                    graphics.setColor((64 * (20 - cutTimer) / 20 << 16) + (64 * (20 - cutTimer) / 20 << 8)
                            + 64 * (20 - cutTimer) / 20);
                    graphics.fillArc(71, 148, 30, 10, 0, 360);
                    graphics.setColor(255 * (20 - cutTimer) / 20 << 16);
                    graphics.drawString(texts[185], 88, 134, Graphics.BOTTOM | Graphics.HCENTER);

                    if (cutTimer >= 20) {
                        cutStep = 0;
                        cutTimer = 0;
                        cutPhase = 6;
                    }
                }

                ++cutTimer;
                break;
            case 6:
                // credits
                if (cutStep < 41) {
                    for (int i = 0; i < 4; ++i) {
                        // A placeholder entry is replaced with the MIDlet-Version application
                        // property.
                        if (texts[61 + cutStep + i].compareTo("@@@version@@@") == 0) {
                            drawCreditLine(graphics,
                                    "v." + cMIDlet.midlet.getAppProperty("MIDlet-Version"), 73 + 22 * i);
                        } else {
                            drawCreditLine(graphics, texts[61 + cutStep + i], 73 + 22 * i);
                        }
                    }

                    if (cutTimer == 60) {
                        cutStep += 4;
                        cutTimer = 0;
                    }
                } else if (cutStep == 41) {
                    for (int i = 0; i < 5; ++i) {
                        drawCreditLine(graphics, texts[61 + cutStep + i], 73 + i * 20);
                    }

                    if (cutTimer == 60) {
                        cutStep = 46;
                        cutTimer = 0;
                    }
                } else {
                    drawCreditLine(graphics, texts[61 + cutStep + 1], 110);
                    drawCreditLine(graphics, texts[61 + cutStep + 2], 132);

                    if (cutTimer == 60) {
                        return true;
                    }
                }

                ++cutTimer;
                break;
            default:
                break;
        }

        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(12632256);
        graphics.setFont(fontDefault);
        graphics.drawString(texts[168], 10, 202, Graphics.LEFT | Graphics.BOTTOM);
        return false;
    }

    /**
     * Baselines are placed 24 px below the given y. Brightness rises over frames 0..10 and falls
     * over frames 50..60; example: frame 5 gives grey 127 in each channel.
     */
    static void drawCreditLine(Graphics graphics, String text, int y) {
        y += 24;
        int fade = cutTimer;

        if (fade <= 10) {
            graphics.setColor((255 * fade / 10 << 16) + (255 * fade / 10 << 8) + 255 * fade / 10);
        } else if (fade >= 50 && fade <= 60) {
            graphics.setColor(
                    (255 * (60 - fade) / 10 << 16) + (255 * (60 - fade) / 10 << 8) + 255 * (60 - fade) / 10);
        } else {
            graphics.setColor(16777215);
        }

        graphics.drawString(text, 88, y, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * Fixed offsets of 28 and 20 place circleX and circleY on screen, and a 21 px circle with four
     * ticks is drawn around that point. The colour fades in or out over a range of frames and
     * otherwise flickers by adding a multiple of 3149872 chosen by cutTimer % 5.
     */
    static void drawCrosshair(Graphics graphics) {
        if (cutPhase == 4) {
            if (cutStep <= 2) {
                if (cutTimer <= 20 && cutStep == 1) {
                    graphics.setColor((16 * cutTimer / 20 << 16) + (176 * cutTimer / 20 << 8) + 16 * cutTimer / 20);
                } else {
                    graphics.setColor(1093648 + 3149872 * (cutTimer % 5));
                }
            } else {
                graphics.setColor(11538448 + 1060912 * (cutTimer % 5));
            }
        } else if (cutTimer >= 20 && cutTimer <= 40 && cutStep <= 1) {
            graphics.setColor(
                    (16 * (40 - cutTimer) / 20 << 16) + (176 * (40 - cutTimer) / 20 << 8) + 16 * (40 - cutTimer) / 20);
        } else {
            graphics.setColor(1093648 + 3149872 * (cutTimer % 5));
        }

        graphics.drawArc(circleX - 10 + 28, circleY - 10 + 20, 21, 21, 0, 359);
        graphics.drawLine(circleX + 28, circleY - 12 + 20, circleX + 28, circleY - 8 + 20);
        graphics.drawLine(circleX + 28, circleY + 12 + 20, circleX + 28, circleY + 8 + 20);
        graphics.drawLine(circleX - 12 + 28, circleY + 20, circleX - 8 + 28, circleY + 20);
        graphics.drawLine(circleX + 12 + 28, circleY + 20, circleX + 8 + 28, circleY + 20);
    }

    /**
     * Clears the screen and draws a random monitor display in a single colour: bars, ticks, random
     * blocks, two traces from sinTable scrolled by cutTimer, and a random five-digit number. It
     * uses the shared random, so each frame differs.
     */
    static void drawStaticNoise(Graphics graphics, int color) {
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        graphics.setColor(color);
        graphics.fillRect(24, 94, 4 + Math.abs(random.nextInt()) % 32, 3);
        graphics.fillRect(24, 98, 4 + Math.abs(random.nextInt()) % 32, 3);
        graphics.setColor(0);

        for (int i = 0; i < 35; i += 2) {
            graphics.fillRect(4 + i + 20, 94, 1, 7);
        }

        graphics.setColor(color);

        for (int i = 0; i < 22; ++i) {
            graphics.drawLine(90 + 2 * i + 20, 102, 90 + 2 * i + 20, 98 + random.nextInt() % 5);
        }

        graphics.setColor(color);

        if (random.nextInt() < 0) {
            graphics.fillRect(24, 172, 5, 8);
        }

        if (random.nextInt() < 0) {
            graphics.fillRect(30, 172, 5, 8);
        }

        if (random.nextInt() < 0) {
            graphics.fillRect(36, 172, 5, 8);
        }

        if (random.nextInt() < 0) {
            graphics.fillRect(42, 172, 5, 8);
        }

        if (random.nextInt() < 0) {
            graphics.fillRect(48, 172, 5, 8);
        }

        graphics.setColor(color);

        for (int i = 0; i < sinTable.length; ++i) {
            // The second trace runs 10 samples ahead; (i + cutTimer) % 30 scrolls both traces one
            // sample per frame.
            graphics.fillRect(46 + i + 20, 175 + sinTable[(i + cutTimer) % sinTable.length] / 16384, 1, 1);
            graphics.fillRect(46 + i + 20, 175 + sinTable[(i + cutTimer + 10) % sinTable.length] / 16384, 1, 1);
        }

        graphics.setColor(color);
        // The modulo and the offset keep the number within 10000..99999.
        graphics.drawString("" + (Math.abs(random.nextLong()) % 90000L + 10000L), 106, 172,
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Sets every cell to 1, which drawMap repaints in this frame only, before drawWorld's halving
     * sets it to 0.
     */
    static void clearVisibility() {
        for (int i = 0; i < visibleMap.length; i++) {
            visibleMap[i] = 1;
        }
    }

    /**
     * Marks the cells under a pixel rectangle with 2, so drawMap repaints them in this frame and
     * the next. The end cell, (x + w) / tileW, is included. Example: (18, 150, 60, 17) with 11 px
     * tiles covers columns 1..7 and rows 13..15.
     */
    static void markVisible(int x, int y, int w, int h) {
        int col0 = x / tileW;
        int col1 = (x + w) / tileW;
        int row0 = y / tileH;
        int row1 = (y + h) / tileH;

        if (col0 < 0) {
            col0 = 0;
        }

        if (col1 > visCols - 1) {
            col1 = visCols - 1;
        }

        if (row0 < 0) {
            row0 = 0;
        }

        if (row1 > visRows - 1) {
            row1 = visRows - 1;
        }

        int offset = row0 * visCols;

        for (int row = row0; row <= row1; ++row) {
            for (int col = col0; col <= col1; ++col) {
                visibleMap[offset + col] = 2;
            }

            offset += visCols;
        }
    }

    // snaps a fixed-point coordinate to a whole screen (176 px)
    static int alignToScreen(int value) {
        // Truncates toward zero, so negative values round up. Example: 50000 becomes 45056.
        return value - value % 45056;
    }

    // snaps a fixed-point coordinate to a whole tile (11 px)
    static int alignToTile(int value) {
        // Example: 3000 becomes 2816.
        return value - value % 2816;
    }

    /**
     * Moves the camera to the negative fixed-point offsets (x, y) and rebuilds the per-screen
     * state. The offsets are clamped so the view stays inside the map, and viewX, viewY and the
     * redraw marks are reset. On-screen actors with kind bit 1 are collected into actorSlots, and
     * sprite sets with no on-screen user are freed.
     */
    static void scrollView(int x, int y) {
        scrollFlag = 0;

        if (x > 0) {
            x = 0;
        }

        // The lowest allowed offset is minus the map size less one screen, in fixed point.
        // Example: 48 columns of 11 px give (528 - 176) * 256 = 90112, so x stays within
        // -90112..0.
        if (x < -(mapW * tileW - 176 << 8)) {
            x = -(mapW * tileW - 176 << 8);
        }

        if (y > 0) {
            y = 0;
        }

        if (y < -(mapH * tileH - 176 << 8)) {
            y = -(mapH * tileH - 176 << 8);
        }

        viewX = -(x / 2816);
        viewY = -(y / 2816);
        clearVisibility();

        if (x > 0) {
            x = 0;
        }

        if (x < -(mapW * tileW - 176 << 8)) {
            x = -(mapW * tileW - 176 << 8);
        }

        cameraActor.x = x;

        if (y > 0) {
            y = 0;
        }

        if (y < -(mapH * tileH - 176 << 8)) {
            y = -(mapH * tileH - 176 << 8);
        }

        cameraActor.y = y;

        for (int i = 0; i < 8; ++i) {
            actorSlots[i] = null;
        }

        int n = 0;

        for (int i = 0; i < 64; ++i) {
            if (entities[i] != null && entities[i].isOnScreen()) {
                if ((entities[i].kind & 1) != 0) {
                    actorSlots[n++] = (Actor2) entities[i];
                }

                // Sets used by on-screen sprites are flagged; set 1 also keeps set 2.
                if (entities[i] instanceof AnimSprite && ((AnimSprite) entities[i]).currentSet != 0) {
                    setsInView[((AnimSprite) entities[i]).currentSet] = true;

                    if (((AnimSprite) entities[i]).currentSet == 1) {
                        setsInView[2] = true;
                    }
                }
            }
        }

        // Frees the images of sets that are not flagged, then clears the flags for the next call,
        // except for set 7.
        for (int i = 1; i < 24; ++i) {
            if (!setsInView[i] && AnimSprite.images[i] != null) {
                AnimSprite.images[i] = null;
            } else if (i != 7) {
                setsInView[i] = false;
            }
        }

        System.gc();

        if (useImageMap) {
            buildMapImage();
        }
    }

    /**
     * Renders the 16 x 16 visible cells into a 176 x 176 cache over the sky colour; the image mode
     * of drawMap then copies dirty cells from it.
     */
    static void buildMapImage() {
        if (mapCache == null) {
            mapCache = Image.createImage(176, 176);
        }

        Graphics g = mapCache.getGraphics();
        g.setColor(47, 175, 255);
        g.fillRect(0, 0, 176, 176);
        int mapY = 0;

        for (int screenY = 0; screenY < 176; screenY += tileH) {
            int mapX = 0;

            for (int screenX = 0; screenX < 176; screenX += tileW) {
                if (mapTiles[viewX + mapX + (viewY + mapY) * mapW] != -1) {
                    g.drawImage(tileImages[mapTiles[viewX + mapX + (viewY + mapY) * mapW]], screenX, screenY, 0);
                }

                ++mapX;
            }

            ++mapY;
        }
    }

    /**
     * Returns the collision code at a fixed-point point. Columns outside the map and rows above it
     * give 4095, rows below it give -1, and empty cells give 0. Division truncates toward zero, so
     * x or y from -2815 to -1 still reads column or row 0.
     */
    static int tileAt(int x, int y) {
        int col = x / 2816;
        int row = y / 2816;

        if (col >= 0 && col < mapW && row >= 0) {
            if (row >= mapH) {
                return -1;
            }

            short tileId = mapTiles[col + row * mapW];

            if (tileId < 0) {
                return 0;
            }

            return tileProps[tileId];
        }

        return 4095;
    }

    /**
     * Puts the object in the first free slot, searching from the front or from the back, and
     * returns false when all 64 are taken. Objects placed from the back are updated and drawn
     * after those placed from the front.
     */
    static boolean addEntity(Actor entity, boolean fromEnd) {
        if (fromEnd) {
            for (int i = 63; i >= 0; --i) {
                if (entities[i] == null) {
                    entities[i] = entity;
                    return true;
                }
            }

            return false;
        }

        for (int i = 0; i < 64; ++i) {
            if (entities[i] == null) {
                entities[i] = entity;
                return true;
            }
        }

        return false;
    }

    /**
     * Clears every slot that holds the object, including duplicates.
     */
    static void removeEntity(Actor entity) {
        for (int i = 0; i < 64; ++i) {
            if (entities[i] == entity) {
                entities[i] = null;
            }
        }

        System.gc();
    }

    /**
     * Loads mission level (1..6) from the level archive held in memory. Map entry level - 1 holds
     * tile width and height bytes, a 16-bit little-endian map width and height, a one-byte tile id
     * count, that many 16-bit ids, then one byte per cell indexing that list. Counters, door and
     * lift pairs and the checkpoint are reset before spawning from entry 6 + level - 1.
     */
    static void startLevel(int level) {
        unloadLevel();
        cameraActor.x = 0;
        cameraActor.y = 0;
        tileW = 0;
        tileH = 0;
        scrollFlag = 0;
        tileCount = 0;
        mapW = 0;
        mapH = 0;
        activeLevel = (byte) level;
        // -1 in both tells spawnEntities to take the checkpoint from the mission's first player
        // record.
        checkpointX = -1;
        checkpointY = -1;

        // Lift and door pairs reset for each level. Door pairs are (id, open flag) entries,
        // with -1 marking an unused entry.
        for (int i = 0; i < 12; ++i) {
            liftPairs[i] = -1;
        }

        for (int i = 0; i < 6; ++i) {
            doorPairs[i * 2] = -1;
            doorPairs[i * 2 + 1] = 0;
        }

        hudScroll = 0;
        resetPlayer();

        if (level != 3 && level != 4 && level != 5) {
            useImageMap = false;
        }

        // map entries come first in the level archive, spawn lists after them
        levelFileIndex = level - 1;
        tileW = archiveData[archiveOffsets[levelFileIndex] + 0] & 255;
        tileH = archiveData[archiveOffsets[levelFileIndex] + 1] & 255;
        mapW = (archiveData[archiveOffsets[levelFileIndex] + 2] & 255)
                + ((archiveData[archiveOffsets[levelFileIndex] + 3] & 255) << 8);
        mapH = (archiveData[archiveOffsets[levelFileIndex] + 4] & 255)
                + ((archiveData[archiveOffsets[levelFileIndex] + 5] & 255) << 8);
        int count = archiveData[archiveOffsets[levelFileIndex] + 6] & 255;
        int ptr = 7;
        int total = mapW * mapH;
        int[] table = new int[count];

        for (int i = 0; i < count; ++i) {
            table[i] = archiveData[archiveOffsets[levelFileIndex] + ptr++] & 255;
            table[i] += (archiveData[archiveOffsets[levelFileIndex] + ptr++] & 255) << 8;
        }

        mapTiles = new short[total];

        for (int i = 0; i < total; ++i) {
            // Each cell byte picks its tile id through the table, so one map can use at most 256
            // distinct tiles.
            mapTiles[i] = (short) table[archiveData[archiveOffsets[levelFileIndex] + ptr++] & 255];
        }

        table = null;
        levelFileIndex = 6 + level - 1;
        System.gc();

        for (int i = 0; i < 6; ++i) {
            stats[i] = 0;
            savedStats[i] = 0;
        }
        savedObjectives = new boolean[3];

        // Example: 11 px tiles give 16 by 16 visible cells.
        visCols = 176 / tileW;
        visRows = 176 / tileH;
        visibleMap = new byte[visCols * visRows];
        spawnEntities(0);
        levelNo = level;
    }

    /**
     * Calls onDestroy on every object and drops the map and its redraw marks; the tile images and
     * the level archive stay loaded.
     */
    static void unloadLevel() {
        System.gc();

        if (entities != null) {
            for (int i = 0; i < entities.length; ++i) {
                if (entities[i] != null) {
                    entities[i].onDestroy();
                }

                entities[i] = null;
            }
        }

        mapTiles = null;
        levelHeader = null;
        mapScratch = null;
        visibleMap = null;
        AnimSprite.samImage = null;
        System.gc();
    }

    /**
     * Repaints the dirty cells of the visible map inside a 176 x 172 clip, leaving the HUD below
     * untouched. In tile mode each cell is filled with the sky colour first, so transparent tile
     * pixels show sky.
     */
    static void drawMap(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.setFont(fontSmall);
        graphics.setClip(0, 0, 176, 172);
        int cell = 0;

        // Image mode copies cells from mapCache; empty cells still get the sky colour directly.
        if (useImageMap) {
            int mapY = 0;

            for (int screenY = 0; screenY < 176; screenY += tileH) {
                int mapX = 0;
                int screenX = 0;

                while (screenX < 176) {
                    if (visibleMap[cell] != 0) {
                        if (mapTiles[viewX + mapX + (viewY + mapY) * mapW] != -1) {
                            graphics.drawRegion(mapCache, screenX, screenY, tileW, tileH, Sprite.TRANS_NONE, screenX,
                                    screenY, 0);
                        } else {
                            graphics.setColor(47, 175, 255);
                            graphics.fillRect(screenX, screenY, tileW, tileH);
                        }
                    }

                    ++mapX;
                    screenX += tileW;
                    ++cell;
                }

                ++mapY;
            }

            return;
        }

        graphics.setColor(47, 175, 255);
        int mapY = 0;

        for (int screenY = 0; screenY < 176; screenY += tileH) {
            int mapX = 0;
            int screenX = 0;

            while (screenX < 176) {
                if (visibleMap[cell] != 0 || forceRedraw) {
                    graphics.fillRect(screenX, screenY, tileW, tileH);

                    if (mapTiles[viewX + mapX + (viewY + mapY) * mapW] != -1) {
                        graphics.drawImage(tileImages[mapTiles[viewX + mapX + (viewY + mapY) * mapW]], screenX,
                                screenY, 0);
                    }
                }

                ++mapX;
                screenX += tileW;
                ++cell;
            }

            ++mapY;
        }
    }

    /**
     * Sets listed in SpriteTables.frontSets are drawn in a second pass so they appear on top.
     * drawnFlags records which cached sets were drawn, so the rest can be freed.
     */
    static void drawWorld(Graphics graphics) {
        drawMap(graphics);

        for (int i = 0; i < drawnFlags.length; ++i) {
            drawnFlags[i] = false;
        }

        int set = -1;

        // first pass: everything except the sprite sets drawn on top
        for (int i = 0; i < 64; ++i) {
            if (entities[i] != null) {
                if (entities[i] instanceof AnimSprite) {
                    set = ((AnimSprite) entities[i]).currentSet;
                    int front;

                    // the set lists are sorted ascending
                    for (front = 0; front < SpriteTables.frontSets.length && SpriteTables.frontSets[front] < set; ++front) {
                    }

                    if (front < SpriteTables.frontSets.length && SpriteTables.frontSets[front] == set) {
                        continue;
                    }
                }

                // Flag 32 and the player override the on-screen test, so focused actors and the
                // player are drawn even when off screen.
                if (entities[i].isOnScreen() || (entities[i].flags & 32) != 0 || entities[i] == player) {
                    if (entities[i] == player) {
                        drawPlayer(graphics);
                    } else {
                        entities[i].paint(graphics);

                        if (entities[i] instanceof AnimSprite) {
                            int cached;

                            for (cached = 0; cached < SpriteTables.cachedSets.length && SpriteTables.cachedSets[cached] < set; ++cached) {
                            }

                            if (cached < SpriteTables.cachedSets.length && SpriteTables.cachedSets[cached] == set) {
                                drawnFlags[cached] = true;
                            }
                        }
                    }
                }
            }
        }

        // second pass: the sprite sets drawn on top
        for (int i = 0; i < 64; ++i) {
            if (entities[i] != null && entities[i] instanceof AnimSprite) {
                int frontSet = ((AnimSprite) entities[i]).currentSet;
                int front;

                for (front = 0; front < SpriteTables.frontSets.length && SpriteTables.frontSets[front] < frontSet; ++front) {
                }

                if (front < SpriteTables.frontSets.length && SpriteTables.frontSets[front] == frontSet
                        && (entities[i].isOnScreen() || (entities[i].flags & 32) != 0 || entities[i] == player)) {
                    if (entities[i] == player) {
                        drawPlayer(graphics);
                    } else {
                        entities[i].paint(graphics);

                        if (entities[i] instanceof AnimSprite) {
                            int cached;

                            for (cached = 0; cached < SpriteTables.cachedSets.length && SpriteTables.cachedSets[cached] < frontSet; ++cached) {
                            }

                            if (cached < SpriteTables.cachedSets.length && SpriteTables.cachedSets[cached] == frontSet) {
                                drawnFlags[cached] = true;
                            }
                        }
                    }
                }
            }
        }

        // The alarm loses one frame per drawn frame; at 80 ms or more per frame, the full 155
        // lasts at least about 12 seconds.
        --alarmLevel;

        if (alarmLevel < 0) {
            alarmLevel = 0;
        }

        graphics.setClip(0, 0, 176, 208);

        // Without an alarm, 19 rows of the bar image show. With one, 12 rows come from 19 px
        // further down the image, followed by a 7 px bar of width alarmLevel * 30 / 155 + 1; for
        // example, 155 gives 31 px and 77 gives 15 px.
        if (alarmLevel == 0) {
            graphics.setClip(119, 180, 30, 19);
            graphics.drawImage(hudBar, 119, 180, 0);
        } else {
            graphics.setClip(119, 180, 30, 12);
            graphics.drawImage(hudBar, 119, 161, 0);
            graphics.setClip(119, 192, alarmLevel * 30 / 155 + 1, 7);
            graphics.drawImage(hudBar, 119, 161, 0);
        }

        graphics.setClip(38, 180, 70, 14);
        graphics.setColor(64, 64, 48);
        graphics.fillRect(38, 181, 70, 12);
        // clipRect intersects the panel clip with a 20 px moving window.
        graphics.clipRect(hudScroll + 14, 182, 20, 10);
        // The marker strip is chosen by playerHealth, at 11 px per point. Its clip window moves 4
        // px per frame and restarts after passing 80.
        graphics.drawImage(mapMarker, 40, 149 + 11 * playerHealth, 0);
        hudScroll += 4;

        if (hudScroll > 80) {
            hudScroll = 0;
        }

        // free images of cached sets that were not drawn this frame
        for (int i = 0; i < drawnFlags.length; ++i) {
            if (!drawnFlags[i] && AnimSprite.images[SpriteTables.cachedSets[i]] != null) {
                AnimSprite.images[SpriteTables.cachedSets[i]] = null;
            }
        }

        // Halving turns 2 into 1 and 1 into 0, so each mark causes at most two frames of
        // repainting.
        for (int i = 0; i < visibleMap.length; ++i) {
            visibleMap[i] >>= 1;
        }
    }

    /**
     * Clears all objects, resets the player and replays the current mission's spawn list from
     * archiveData; seq is stored in spawnSeq. Afterwards the HUD images are loaded if needed and
     * the view moves to the player's screen.
     */
    static void spawnEntities(int seq) {
        for (int i = 0; i < 64; ++i) {
            if (entities != null && entities[i] != null) {
                entities[i].onDestroy();
                entities[i] = null;
            }
        }

        for (int i = 0; i < 8; ++i) {
            if (actorSlots[i] != null) {
                actorSlots[i].onDestroy();
                actorSlots[i] = null;
            }
        }

        resetPlayer();
        System.gc();
        int[] values = new int[16];
        int pos = 0;

        // Each record is a count byte followed by that many 16-bit big-endian values: type, x, y,
        // id, link, extra, flag and minimum difficulty. Values the record does not list stay 0,
        // because the array is cleared first.
        while (pos < archiveSizes[levelFileIndex]) {
            for (int i = 0; i < 16; ++i) {
                values[i] = 0;
            }

            int count = archiveData[archiveOffsets[levelFileIndex] + pos++] & 255;

            for (int i = 0; i < count; ++i) {
                values[i] = ((archiveData[archiveOffsets[levelFileIndex] + pos] & 255) << 8)
                        + (archiveData[archiveOffsets[levelFileIndex] + pos + 1] & 255);
                pos += 2;
            }

            int type = values[0];
            int x = values[1];
            int y = values[2];
            int id = values[3];
            int link = values[4];
            int extra = values[5];
            int flag = values[6];

            if (values[7] > difficulty) {
                type = -1;
            }

            for (int i = 0; i < 3; ++i) {
                objectiveDone[i] = false;
            }

            // A checkpoint means this is a respawn, so stats slots 0..3 and the objectives come
            // back from the saved copies.
            if (checkpointX != -1 || checkpointY != -1) {
                for (int i = 0; i < 4; ++i) {
                    stats[i] = savedStats[i];
                }

                for (int i = 0; i < 3; ++i) {
                    objectiveDone[i] = savedObjectives[i];
                }
            }

            switch (type) {
                case 0:
                    // A player record at (0, 0) is skipped.
                    if (x == 0 && y == 0) {
                        continue;
                    }

                    // The first player record of a level sets the checkpoint and its facing (id 0
                    // right), and later respawns place the player there, facing as the last save
                    // area kept.
                    if (checkpointX == -1 && checkpointY == -1) {
                        checkpointX = x << 8;
                        checkpointY = y << 8;
                        checkpointFacing = id != 0 ? 1 : 0;
                    }

                    player.x = checkpointX;
                    player.y = checkpointY;
                    fallStartY = cameraActor.y;
                    addEntity(player, false);
                    player.flags = player.flags & ~1 | checkpointFacing;
                    continue;
                case 1:
                    new Actor2(2, 15, cameraActor, x, y, (byte) 17, id, link, extra, flag != 0);
                    continue;
                case 2:
                    new Actor2(3, 17, cameraActor, x, y, (byte) 31, id, link, 0, true);
                    continue;
                case 3:
                    new AnimSprite(3, new EnemyActor(5, 3, cameraActor, x, y, (byte) 31, id, link, extra, true), 0, 0,
                            (byte) 31, true);
                    continue;
                case 4: {
                    // Door states from doorPairs are applied only to ids 100..199.
                    EnemyActor door = new EnemyActor(6, 4, cameraActor, x, y, (byte) 31, id, 0, 0, true);

                    if (id >= 100 && id <= 199) {
                        for (int i = 0; i < doorPairs.length / 2; ++i) {
                            if (doorPairs[i * 2 + 0] == id) {
                                door.active = doorPairs[i * 2 + 1] != 0;
                            }
                        }
                    }
                    continue;
                }
                case 5:
                    new EnemyActor(7, 16, cameraActor, x, y, (byte) 31, id, link, extra, flag != 0);
                    continue;
                case 6:
                    new EnemyActor(2, 1, cameraActor, x, y, (byte) 31, 0, 0, 0, true);
                    continue;
                case 9:
                    new EnemyActor(3, 6, cameraActor, x, y, (byte) 31, 0, 0, 0, true);
                    continue;
                case 10:
                    new Beam(0, cameraActor, player, x, y, id, link, extra, 1);
                    continue;
                case 13:
                    new Beam(1, cameraActor, player, x, y, id, link, extra, flag);
                    continue;
                case 14:
                    new Actor2(1, 18, cameraActor, x, y, (byte) 31, id, 0, 0, true);
                    continue;
                case 15:
                    new Actor2(0, 21, cameraActor, x, y, (byte) 0, id, link, extra, false);
                    continue;
                case 16:
                    new EnemyActor(10, 19, cameraActor, x, y, (byte) 31, id, link, extra, true);
                    continue;
                case 17:
                    new EnemyActor(9, 20, cameraActor, x, y, (byte) 31, id, link, 0, true);
                    continue;
                case 18:
                    new AnimSprite(22, cameraActor, x, y, (byte) 31, false);
                    continue;
                case 19:
                    // objective items already collected are not spawned again
                    if (link - 501 >= 0 && link - 501 < objectiveDone.length && objectiveDone[link - 501]) {
                        continue;
                    }

                    new EnemyActor(0, 23, cameraActor, x, y, (byte) 31, id, link, 0, true);
                    continue;
                default:
                    continue;
            }
        }

        // The HUD images are loaded on first use and kept across spawns.
        if (hudBar == null) {
            hudBar = loadImage(0);
        }

        if (mapMarker == null) {
            mapMarker = loadImage(5);
        }

        spawnSeq = seq;
        // Same screen rule as updateCamera: the point 704 units right of and two tiles above the
        // player picks the screen.
        scrollView(-alignToScreen(player.x + 704), -alignToScreen(player.y - 5632));
    }

    /**
     * Trigger ranges: 100..199 open and focus the matching door of kind 0x1000001 (slot 0);
     * 300..399 start and focus the matching lift of kind 0x2000000 (slot 2); 400 raises the alarm;
     * 500 ends the mission once all three objectives are done; 501..503 complete objectives 0..2.
     */
    static void handleTrigger(int trigger) {
        if (trigger >= 100 && trigger <= 199) {
            for (int i = 0; i < 64; ++i) {
                // Door sprites keep their trigger id in slot 0. Writing 1 to slot 3 and setting
                // flag 32 keeps the door active while off screen.
                if (entities[i] != null && entities[i].kind == 0x1000001) {
                    AnimSprite sprite = (AnimSprite) entities[i];

                    if (sprite.readInt(0) == trigger) {
                        sprite.writeInt(3, 1);
                        focusedDoor = (Actor2) sprite;
                        sprite.flags |= 32;
                        return;
                    }
                }
            }

            return;
        }

        if (trigger == 200 && trigger <= 299) {
            return;
        }

        if (trigger >= 300 && trigger <= 399) {
            playMusic(2);

            for (int i = 0; i < 64; ++i) {
                if (entities[i] != null && entities[i].kind == 0x2000000) {
                    AnimSprite sprite = (AnimSprite) entities[i];

                    if (sprite.readInt(2) == trigger) {
                        // Lift mode in slot 3: 0 or 5 becomes 1, and 2 or 3 becomes 4; any other
                        // mode only takes the focus.
                        focusedLift = (EnemyActor) sprite;
                        sprite.flags |= 32;

                        switch (sprite.readInt(3)) {
                            case 0:
                            case 5:
                                sprite.writeInt(3, 1);
                                return;
                            case 2:
                            case 3:
                                sprite.writeInt(3, 4);
                                return;
                            default:
                                return;
                        }
                    }
                }
            }

            return;
        }

        if (trigger == 400) {
            // A new alarm is counted only once the previous one has fallen to 38 frames or less,
            // so each alarm runs at least 117 frames before another is counted.
            if (alarmLevel <= 38) {
                alarmLevel = 155;
                stats[3]++;
            }
        } else if (trigger == 500) {
            if (objectiveDone[0] && objectiveDone[1] && objectiveDone[2]) {
                pendingLevel = levelNo + 1;
                stateStep = 0;
                state = 10;
                // Cleared so the next mission takes its own start point.
                checkpointX = -1;
                checkpointY = -1;
            }
        } else if (trigger == 501) {
            if (objectiveDone[0]) {
                return;
            }

            objectiveDone[0] = true;
            triggerTime = System.currentTimeMillis();

            // A completion opens the mid-game briefing, unless that mission's briefing row for
            // this objective is empty.
            if (texts[15 + (levelNo - 1) * 8].length() == 0) {
                return;
            }

            stateStep = -1;
            state = 19;
            playMusic(2);
        } else if (trigger == 502) {
            if (objectiveDone[1]) {
                return;
            }

            objectiveDone[1] = true;
            triggerTime = System.currentTimeMillis();

            if (texts[16 + (levelNo - 1) * 8].length() == 0) {
                return;
            }

            stateStep = -1;
            state = 19;
            playMusic(2);
        } else if (trigger == 503) {
            if (objectiveDone[2]) {
                return;
            }

            objectiveDone[2] = true;
            triggerTime = System.currentTimeMillis();

            if (texts[17 + (levelNo - 1) * 8].length() == 0) {
                return;
            }

            stateStep = -1;
            state = 19;
            playMusic(2);
        }
    }

    /**
     * Updates the player and every object that is on screen or carries flag 32; all others stay
     * frozen. Key bit 256 (the '0' key) then opens the briefing as state 19.
     */
    static void updateEntities(Graphics graphics) {
        for (int i = 0; i < 64; ++i) {
            if (entities[i] != null
                    && (entities[i].isOnScreen() || (entities[i].flags & 32) != 0 || entities[i] == player)) {
                if (entities[i] == player) {
                    updatePlayer(graphics);
                } else {
                    entities[i].update();
                }
            }
        }

        if ((keysPressed & 256) != 0) {
            stateStep = -1;
            state = 19;
            playMusic(3);
        }
    }

    /**
     * Builds the player sprite, parented to the camera actor, and loads the portrait image used by
     * the HUD.
     */
    static void createPlayer() {
        player = new AnimSprite();
        player.parent = cameraActor;
        player.currentSet = AnimSprite.toLocalIndex(0);
        if (portraitImage == null) {
            portraitImage = loadImage(4);
        }
        resetPlayer();
    }

    /**
     * Flag 32 keeps the player updated and drawn even off screen. Each spawn starts with three
     * health points.
     */
    static void resetPlayer() {
        player.flags = 32;
        playerHealth = 3;
        playerFlags = 0;
        pulledUp = false;
        jumpDelay = 0;
        alarmLevel = 0;
        hitGrace = 0;
        player.setFrame(0);
        player.priority = 0;
        portraitTimer = 0;
        player.speedX = 0;
        player.speedY = 0;
    }

    /**
     * Runs the player's action state held in player.priority. speedX and speedY are fixed point,
     * and player.flags bit 1 means facing left.
     * playerFlags bit 1 is the low stance (set by down or a blocking tile overhead), bit 2 means
     * the weapon is raised, bit 4 means moving along tiles overhead, and bit 16 means falling.
     */
    static void updatePlayer(Graphics graphics) {
        // Per-frame timers count down and stop at 0.
        stanceLock = false;
        sprintFlag = false;
        --jumpDelay;

        if (jumpDelay < 0) {
            jumpDelay = 0;
        }

        --hitGrace;

        if (hitGrace < 0) {
            hitGrace = 0;
        }

        // In the focus view the player is frozen; only the timers run.
        if (state == 14) {
            return;
        }

        // Each case is one action state. Helpers may change player.priority and call the next
        // handler within the same frame.
        switch (player.priority) {
            case 0:
                handleIdleInput();
                break;

            case 1:
                handleWalk();
                break;

            case 2:
                handleHang();
                break;

            case 3:
                handleAimStart();
                break;

            case 4:
                handleShoot();
                break;

            case 5:
                // State 5 follows a grab found by canClimb at foot level or one tile lower. While
                // the animation runs, the player moves down one tile when the grab code is found
                // three tiles up in front instead of four.
                grabAllowed = false;
                stanceLock = true;

                if (player.getEvent() != 255) {
                    int offsetX = (player.flags & 1) != 0 ? -1408 : 1408;
                    int upper = tileAt(player.x + offsetX, player.y - 11264);
                    int lower = tileAt(player.x + offsetX, player.y - 8448);

                    if (!isLedgeTile(upper) && isLedgeTile(lower)) {
                        player.y += 2816;
                    }
                }

                if (!player.isLastFrame()) {
                    break;
                }

                player.priority = 6;
                break;

            case 6:
                stanceLock = true;
                player.speedX = 0;

                if (!player.isLastFrame() && !player.isFrame(15)) {
                    break;
                }

                // A solid tile two tiles up in front, with grabs allowed, leads to a pull-up
                // (state 8); otherwise the player moves to state 71.
                if (grabAllowed
                        && isSolidTile(tileAt(player.x + ((player.flags & 1) != 0 ? -2816 : 1408), player.y - 5632))) {
                    player.speedY = 0;
                    player.setFrame(10);
                    player.priority = 8;
                    break;
                }

                player.priority = 71;
                break;

            case 7:
                stanceLock = true;

                // Animation offset 2 checks for a guard underneath.
                if (player.seqOffset == 2) {
                    landOnEnemy();
                }

                if (!player.isLastFrame()) {
                    break;
                }

                player.priority = 6;
                break;

            case 8:
                if (!player.isLastFrame()) {
                    break;
                }

                // End of the pull-up: the player moves one tile forward when facing left, or 1.375
                // px when facing right, is snapped to the tile centre (1408 = 5.5 px), and is
                // raised by 13824 units (54 px). A blocking tile overhead leaves the player
                // crouched.
                player.x += (player.flags & 1) != 0 ? -2816 : 352;
                player.x = alignToTile(player.x);
                player.x += 1408;
                player.y -= 13824;

                if (isBlockingTile(tileAt(player.x, player.y - 256 - 5632))) {
                    playerFlags |= 1;
                    player.setFrame(3);
                } else {
                    player.setFrame(0);
                }

                player.priority = 0;
                break;

            // Jump. Before the final event (255) and the landing event (10), the player moves
            // forward and tries to grab a ledge, as handleFall does.
            case 9: {
                playerFlags &= ~2;
                stanceLock = true;

                if (player.getEvent() != 255 && player.getEvent() != 10) {
                    player.x += player.speedX;
                    int savedX = player.x;
                    int savedY = player.y;
                    player.x = alignToTile(player.x);
                    player.y = alignToTile(player.y);
                    player.y -= 352;

                    if (canClimb(player.x, player.y + 5632)) {
                        int edgeX = player.x + ((player.flags & 1) == 0 ? -1408 : 4224);

                        if (!isBlockingTile(tileAt(edgeX, player.y)) && !isBlockingTile(tileAt(edgeX, player.y + 2816))) {
                            int left = tileAt(player.x - 2816, player.y - 2816);
                            int middle = tileAt(player.x, player.y - 2816);
                            int right = tileAt(player.x + 2816, player.y - 2816);

                            if (!isDangerTile(left) && !isDangerTile(middle) && !isDangerTile(right)) {
                                player.setFrame(34);
                                player.priority = 7;
                            } else {
                                player.setFrame(15);
                                pulledUp = true;
                                player.priority = 6;
                            }

                            player.x += (player.flags & 1) != 0 ? 2816 : 0;
                            player.y += 5632;
                        } else {
                            player.x = savedX;
                            player.y = savedY;
                        }
                    } else {
                        player.x = savedX;
                        player.y = savedY;
                    }
                }

                // Probes in front at head and waist height. ahead uses the next tile over once the
                // player has risen above fallStartY.
                int front = tileAt(player.x + ((player.flags & 1) != 0 ? -1408 : 1408), player.y - 5632);
                int frontLow = tileAt(player.x + ((player.flags & 1) != 0 ? -1408 : 1408), player.y - 2816);
                int ahead = fallStartY <= player.y ? front
                        : tileAt(player.x + ((player.flags & 1) != 0 ? -2816 : 2816), player.y);
                int aheadHigh = fallStartY <= player.y ? front
                        : tileAt(player.x + ((player.flags & 1) != 0 ? -2816 : 2816), player.y - 5632);

                if (!isDangerTile(front) && !isDangerTile(frontLow) && !isDangerTile(ahead)) {
                    // Event 10: on ground the jump ends. Otherwise it turns into a fall at half
                    // speed, with an extra 1760-unit step back when facing left.
                    if (player.getEvent() == 10) {
                        if (isBlockingTile(tileAt(player.x, player.y + 352))) {
                            if (!isBlockingTile(tileAt(player.x + ((player.flags & 1) != 0 ? -2816 : 2816),
                                    player.y + 352))) {
                                player.speedX = 0;
                            }
                            break;
                        }

                        player.speedX /= 2;
                        player.priority = 0;
                        player.setFrame(13);
                        player.seqOffset = 2;

                        if ((player.flags & 1) != 0) {
                            player.x -= 1760;
                        }
                    } else if (player.getEvent() != 255) {
                        // Other events move 11 px per frame forward, and the event value shapes
                        // the arc: 0 rises 1760 units, 1 rises 1056, 2 sinks 1056 and 3 sinks
                        // 1760.
                        if ((player.flags & 1) != 0) {
                            player.speedX = -2816;
                        } else {
                            player.speedX = 2816;
                        }

                        // Reaching tiles overhead (code 744 four tiles up) ends the jump on the
                        // overhead strip.
                        if (tileAt(player.x, player.y - 8448) == 744) {
                            player.y += 5632;
                            playerFlags |= 4;
                            player.priority = 0;
                            break;
                        }

                        switch (player.getEvent() + 1) {
                            case 1:
                                player.y -= 704;
                                player.y -= 1056;
                                break;
                            case 2:
                                player.y -= 1056;
                                break;
                            case 4:
                                player.y += 704;
                                // falls through
                            case 3: {
                                player.y += 1056;
                                int tile = tileAt(player.x, player.y);

                                // Landing inside ground moves the player up 1.375 px at a time
                                // until clear, then the player stands.
                                if (isBlockingTile(tile)) {
                                    for (; isBlockingTile(tile); tile = tileAt(player.x, player.y)) {
                                        player.y -= 352;
                                    }

                                    player.speedX = 0;
                                    player.priority = 0;
                                    handleIdleInput();
                                    updateCamera();
                                    playerFlags &= ~8;
                                    actionLocked = false;
                                    return;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }

                    if ((playerFlags & 4) == 0 && isDangerTile(aheadHigh)) {
                        player.speedX = 0;
                        player.priority = 0;
                        handleIdleInput();
                        break;
                    }

                    if (player.isLastFrame()) {
                        player.priority = 0;
                    }

                    // From animation offset 9, a left or right key ends the jump early.
                    if (player.seqOffset >= 9 && (keysHeld & 0x280c) != 0) {
                        player.priority = 0;
                    }
                    break;
                }

                // push back out of the obstacle
                int stepFront;
                int stepLow;
                int stepAhead;

                // Pushes the player back 1.375 px per step, against the motion, until the front
                // probes are clear.
                do {
                    player.x += player.speedX > 0 ? -352 : 352;
                    stepFront = tileAt(player.x + ((player.flags & 1) != 0 ? -1408 : 1408), player.y - 5632);
                    stepLow = tileAt(player.x + ((player.flags & 1) != 0 ? -1408 : 1408), player.y - 2816);
                    stepAhead = fallStartY <= player.y ? stepFront
                            : tileAt(player.x + ((player.flags & 1) != 0 ? -1408 : 1408), player.y);
                } while (isDangerTile(stepFront) || isDangerTile(stepLow) || isDangerTile(stepAhead));

                player.speedX = 0;
                player.priority = 0;
                handleIdleInput();
                break;
            }

            case 10:
                handleClimbOver();
                break;

            case 11: {
                grabAllowed = false;

                // Drop from a ledge: at offsets 4 and 5, a wall behind stops the drop and returns
                // the player to the top.
                if (player.seqOffset == 4
                        && isDangerTile(tileAt(player.x + ((player.flags & 1) != 0 ? 1408 : -1408), player.y - 5632))) {
                    player.x += (player.flags & 1) != 0 ? 1408 : -1408;
                    player.priority = 0;
                    player.y -= 8448;
                    handleIdleInput();
                    break;
                }

                if (player.seqOffset == 5
                        && isDangerTile(tileAt(player.x + ((player.flags & 1) != 0 ? 1408 : -1408), player.y - 2816))) {
                    player.x += (player.flags & 1) != 0 ? 1408 : -1408;
                    player.priority = 0;
                    player.y -= 5632;
                    handleIdleInput();
                    break;
                }

                stanceLock = true;

                if (!player.isLastFrame()) {
                    break;
                }

                int upper = tileAt(player.x + ((player.flags & 1) != 0 ? 1408 : -1408), player.y - 5632);
                int lower = tileAt(player.x + ((player.flags & 1) != 0 ? 1408 : -1408), player.y - 2816);

                // With space behind, the drop becomes a grab (frame 19, state 6); otherwise the
                // player steps back and idles.
                if (!isBlockingTile(upper) && !isBlockingTile(lower)) {
                    player.setFrame(19);
                    player.priority = 6;
                    break;
                }

                player.x += (player.flags & 1) != 0 ? 1408 : -1408;
                player.priority = 0;
                handleIdleInput();
                break;
            }

            case 12:
                player.setFrame(20);

                // The player stays hidden until any direction key is pressed.
                if ((keysPressed & 0xAA0F) != 0) {
                    player.priority = 0;
                }
                break;

            case 13:
                // Climbing up is blocked within three tiles of the map top. Each frame the player
                // moves up 2.75 px, stepping the animation forward and wrapping at the frame count
                // in animStarts.
                if ((keysHeld & 0x201) != 0) {
                    if (player.y / 2816 - 3 <= 0) {
                        break;
                    }

                    int tile = tileAt(player.x - 768, player.y - 5632);

                    // Codes 296 and 1000 at head height end the climb. With room above, the player
                    // moves up three tiles and climbs out (frame 26, state 10).
                    if (tile != 296 && tile != 1000) {
                        stanceLock = true;
                        ++player.seqOffset;

                        if (player.seqOffset >= AnimSprite.animStarts[player.currentSet][player.frame * 2]) {
                            player.seqOffset = 0;
                        }

                        player.y -= 704;
                        break;
                    }

                    if (isBlockingTile(tileAt(player.x - 768, player.y - 8448))) {
                        break;
                    }

                    player.flags &= ~8;
                    player.y -= 8448;
                    player.setFrame(26);
                    player.priority = 10;
                    break;
                }

                // Climbing down steps the animation backwards and stops on blocking ground.
                if ((keysHeld & 0x8002) != 0) {
                    if (isBlockingTile(tileAt(player.x - 768, player.y))) {
                        player.flags &= ~8;
                        player.priority = 0;
                        break;
                    }

                    stanceLock = true;
                    --player.seqOffset;

                    if (player.seqOffset < 0) {
                        player.seqOffset = AnimSprite.animStarts[player.currentSet][player.frame * 2] - 1;
                    }

                    player.y += 704;
                }
                break;

            case 14:
                if (!player.isLastFrame()) {
                    break;
                }

                // Entering a climb from above: after the animation the player moves down 9856
                // units (3.5 tiles) and climbs (state 13).
                player.y += 9856;
                player.setFrame(29);
                player.flags |= 8;
                player.priority = 13;
                break;

            case 15:
                if (player.isFrame(24) && !player.isLastFrame()) {
                    return;
                }

                if ((playerFlags & 1) != 0) {
                    player.setFrame(3);
                } else {
                    player.setFrame(0);
                }
                break;

            case 16: {
                // dying fall
                int landed = 0;
                player.flags &= ~8;
                // Gravity adds 1056 units per frame, capped at 5632 (22 px). Landing stops the
                // motion, and the end of the death animation counts a death and enters state 11.
                player.speedY += 1056;

                if (player.speedY > 5632) {
                    player.speedY = 5632;
                }

                player.x += player.speedX;
                player.y += player.speedY;

                if (player.speedY > 2816) {
                    int upperLeft = tileAt(player.x - 352, player.y - 2816);
                    int upperRight = tileAt(player.x, player.y - 2816);

                    if (isBlockingTile(upperLeft) || isBlockingTile(upperRight)) {
                        landed = 1;
                        player.y -= 2816;
                    }
                }

                int left = tileAt(player.x - 352, player.y);
                int right = tileAt(player.x, player.y);

                if (isBlockingTile(left) || isBlockingTile(right) || landed != 0) {
                    player.speedY = 0;
                    int stepLeft;
                    int stepRight;

                    do {
                        player.y -= 352;
                        stepLeft = tileAt(player.x - 352, player.y);
                        stepRight = tileAt(player.x, player.y);
                    } while (isBlockingTile(stepLeft) || isBlockingTile(stepRight));

                    player.speedX = 0;
                }

                if (!player.isLastFrame()) {
                    break;
                }

                stats[4]++;
                stateStep = 0;
                state = 11;
                player.speedX = 0;
                player.speedY = 0;
                break;
            }

            case 71: {
                // hanging from a ledge
                player.setFrame(15);
                pulledUp = true;
                // Code 744 four tiles up means the hanging player is under an overhead strip.
                int onLedge = tileAt(player.x, player.y - 11264) == 744 ? 1 : 0;

                // Down lets go into a fall, and up pulls up unless blocked. Left or right moves
                // onto an overhead strip when the tile four tiles up on that side is 616, 744 or
                // the matching end code and the tile below it is empty.
                if ((keysHeld & 0x8002) != 0) {
                    player.x += (player.flags & 1) != 0 ? 1760 : -352;
                    player.y -= 2816;
                    player.speedY = 0;
                    player.priority = 0;
                    player.setFrame(13);
                } else if ((keysHeld & 0x201) != 0) {
                    int tile;

                    if ((player.flags & 1) == 0) {
                        tile = tileAt(player.x + 2816, player.y - 11264);
                    } else {
                        tile = tileAt(player.x - 5632, player.y - 11264);
                    }

                    if (tile == 744
                            || isBlockingTile(tileAt(player.x + ((player.flags & 1) != 0 ? -1408 : 704), player.y - 14080))) {
                        break;
                    }

                    player.speedY = 0;
                    player.setFrame(10);
                    player.priority = 8;
                } else if ((keysHeld & 0x804) == 0 && onLedge == 0 || (player.flags & 1) == 0) {
                    if (((keysHeld & 0x2008) != 0 || onLedge != 0) && (player.flags & 1) == 0) {
                        System.out.println("RIGHT");
                        int tile = tileAt(player.x + 2816, player.y - 11264);

                        if (tile != 616 && tile != 744 && tile != 808 || tileAt(player.x + 2816, player.y - 8448) != 0) {
                            break;
                        }

                        player.y += 352;
                        playerFlags &= ~1;
                        playerFlags &= ~2;
                        playerFlags |= 4;
                        player.setFrame(30);
                        player.priority = 10;
                    }
                } else {
                    int tile = tileAt(player.x - 5632, player.y - 11264);

                    if (tile != 616 && tile != 744 && tile != 680 || tileAt(player.x - 2816, player.y - 8448) != 0) {
                        break;
                    }

                    if (tile == 680) {
                        player.x += 1408;
                    }

                    player.y += 352;
                    playerFlags &= ~1;
                    playerFlags &= ~2;
                    playerFlags |= 4;
                    player.setFrame(30);
                    player.priority = 10;
                }

                // Each hanging frame resets the fall start to just above the hands, so a drop is
                // measured from here.
                fallStartY = player.y - 1408;
                break;
            }

            default:
                break;
        }

        // Shared tail: the camera follows and the per-frame flags are cleared. Cases that return
        // early skip it.
        updateCamera();
        playerFlags &= ~8;
        actionLocked = false;
    }

    /**
     * Probes a 3 x 2 grid of points 2 px apart near the sprite centre. Tiles 40, 360 or 296 there,
     * or action state 12, hide the player and set playerVisible to 0. The portrait strip is chosen
     * by x offset: -19 for the first six hidden frames, then -41. While visible, it shows 3, or
     * -63 on frames 6..12 of each 12-frame cycle while the alarm runs.
     */
    static void drawPlayer(Graphics graphics) {
        int shadow = 8;
        player.getBounds(AnimSprite.bounds);
        int[] bounds = AnimSprite.bounds;
        // Probes start 2 px left of the box centre. Each column checks two rows 2 px apart, and
        // each column step moves 2 px to the right.
        int probeX = (bounds[0] + bounds[2]) / 2 - 512;
        int probeY = (bounds[1] + bounds[3]) / 2;

        // the player is hidden when standing in a dark tile
        for (int col = 0; col < 3 && shadow != 0; ++col) {
            for (int row = 0; row < 2; ++row) {
                int tile = tileAt(probeX, probeY);

                // Codes 40, 360 and 296.
                if (tile == 40 || tile == 360 || tile == 296) {
                    shadow = 0;
                    break;
                }

                probeY += 512;
            }

            probeX += 512;
            probeY -= 1024; // back to the first row
        }

        if (player.priority == 12) {
            shadow = 0;
        }

        playerVisible = shadow;
        graphics.setClip(3, 175, 22, 26);

        if (shadow == 0) {
            if (portraitTimer < 0) {
                portraitTimer = 0;
            }

            if (portraitTimer <= 5) {
                graphics.drawImage(portraitImage, -19, 175, 0);
                ++portraitTimer;
            } else {
                graphics.drawImage(portraitImage, -41, 175, 0);
            }
        } else {
            if (portraitTimer > 0) {
                portraitTimer = -1;
            }

            if (alarmLevel > 0 && portraitTimer < -5) {
                graphics.drawImage(portraitImage, -63, 175, 0);
            } else {
                graphics.drawImage(portraitImage, 3, 175, 0);
            }

            --portraitTimer;

            if (portraitTimer < -12) {
                portraitTimer = -1;
            }
        }

        player.paint(graphics);
    }

    /**
     * Looks four tiles above (x, y) for a grab code on the facing side: facing left accepts 808,
     * 872 or 744, facing right accepts 680, 872 or 744. Failing that it tries the next tile over
     * and, on success, moves player.x there; callers restore x when they refuse the grab.
     */
    static boolean canClimb(int x, int y) {
        int tile = tileAt(x, y - 11264);
        boolean result = false;

        if ((player.flags & 1) != 0) {
            if (tile == 808 || tile == 872 || tile == 744) {
                result = true;
            } else {
                tile = tileAt(x - 2816, y - 11264);

                if (tile == 808 || tile == 872 || tile == 744) {
                    player.x -= 2816;
                    result = true;
                }
            }
        } else if (tile == 680 || tile == 872 || tile == 744) {
            result = true;
        } else {
            tile = tileAt(x + 2816, y - 11264);

            if (tile == 680 || tile == 744) {
                player.x += 2816;
                result = true;
            }
        }

        return result;
    }

    /**
     * Returns false when the player stands on ground, and true when airborne or when a landing was
     * handled. When standing, the player moves by speedX, is lifted out of the ground 1 px per
     * step, and fallStartY is recorded; if nothing lies 1.375 px below, a fall starts (bit 16,
     * frame 13).
     */
    static boolean handleFall() {
        player.flags &= ~8;

        if ((playerFlags & 8) != 0) {
            return false;
        }

        if ((playerFlags & 16) == 0) {
            player.x += player.speedX;

            int left = tileAt(player.x - 352, player.y);
            int right = tileAt(player.x, player.y);

            if (isBlockingTile(left) || isBlockingTile(right)) {
                do {
                    player.y -= 256;
                    left = tileAt(player.x - 352, player.y);
                    right = tileAt(player.x, player.y);
                } while (isBlockingTile(left) || isBlockingTile(right));
            }

            fallStartY = player.y;
            left = tileAt(player.x - 352, player.y + 352);
            right = tileAt(player.x, player.y + 352);

            if (!isBlockingTile(left) && !isBlockingTile(right)) {
                playerFlags |= 16;
                player.setFrame(13);
                playerFlags &= ~2;
                return true;
            }

            return false;
        }

        stanceLock = true;
        // Gravity while falling is 1056 units per frame, capped at 5280 (20.6 px).
        player.speedY += 1056;

        if (player.speedY > 5280) {
            player.speedY = 5280;
        }

        player.y += player.speedY;

        // Falling at more than one tile per frame into a block overhead pushes the player up 2464
        // units.
        if (player.speedY > 2816) {
            int upperLeft = tileAt(player.x - 352, player.y - 2816);
            int upperRight = tileAt(player.x, player.y - 2816);

            if (isBlockingTile(upperLeft) || isBlockingTile(upperRight)) {
                player.y -= 2464;
            }
        }

        int left = tileAt(player.x - 352, player.y);
        int right = tileAt(player.x, player.y);

        if (isBlockingTile(left) || isBlockingTile(right)) {
            player.speedY = 0;
            int stepLeft;
            int stepRight;

            // Lifts the player one unit (1/256 px) at a time, so the feet end exactly on the
            // surface.
            do {
                --player.y;
                stepLeft = tileAt(player.x - 352, player.y);
                stepRight = tileAt(player.x, player.y);
            } while (isBlockingTile(stepLeft) || isBlockingTile(stepRight));

            if ((playerFlags & 16) != 0) {
                player.speedX = 0;
                playerFlags &= ~16;
                pulledUp = false;
                // The fall height is counted in whole tiles. Over 11 kills, and 8 to 11 costs 1
                // health; landing 90 px below the start gives 8. fallStartY == -1 marks a landing
                // on a guard, which only plays frame 14.
                int fallHeight = (player.y - fallStartY) / 2816;

                if (fallStartY == -1) {
                    player.setFrame(14);
                    player.priority = 10;
                    return true;
                }

                if (fallHeight > 11) {
                    player.setFrame(25);
                    player.priority = 16;
                    playMusic(3);
                    return true;
                }

                if (fallHeight > 7) {
                    if (reducePlayerHealth(1, false)) {
                        player.setFrame(14);
                        player.priority = 10;
                    }

                    return true;
                }

                return true;
            }
        }

        // In the air speedX is kept, and the player is pushed back 1 px per step out of any wall
        // in front.
        if (player.speedX != 0 && player.y >> 8 < mapH * 16) {
            player.x += player.speedX;

            int front = tileAt(player.x + ((player.flags & 1) != 0 ? -1408 : 1408), player.y);
            int frontHigh = tileAt(player.x + ((player.flags & 1) != 0 ? -256 : 256), player.y - 5632);

            if (isDangerTile(front) || isDangerTile(frontHigh)) {
                for (; isDangerTile(front) || isDangerTile(frontHigh); front = tileAt(
                        player.x + ((player.flags & 1) != 0 ? -1408 : 1408), player.y), frontHigh = tileAt(
                        player.x + ((player.flags & 1) != 0 ? -1408 : 1408), player.y - 5632)) {
                    player.x += player.speedX > 0 ? -256 : 256;
                }

                player.speedX = 0;
            }
        }

        // try to grab a ledge while falling
        if (player.seqOffset < 4) {
            int savedX = player.x;
            int savedY = player.y;

            // Ledge grab early in the fall animation: the player is snapped to the tile grid, and
            // grab codes are tested three and four tiles up.
            player.x += (player.flags & 1) != 0 ? 0 : 1056;
            player.x = alignToTile(player.x);
            player.y = alignToTile(player.y);
            player.y -= 352;

            if (!canClimb(player.x, player.y + 5632) && !canClimb(player.x, player.y + 8448)) {
                player.x = savedX;
                player.y = savedY;
            } else {
                if (canClimb(player.x, player.y + 8448)) {
                    player.y += 2816;
                }

                int edgeX = player.x + ((player.flags & 1) == 0 ? -1408 : 4224);

                if (!isBlockingTile(tileAt(edgeX, player.y)) && !isBlockingTile(tileAt(edgeX, player.y + 2816))) {
                    int tileTL = tileAt(player.x - 2816, player.y - 2816);
                    int tileTC = tileAt(player.x, player.y - 2816);
                    int tileTR = tileAt(player.x + 2816, player.y - 2816);

                    if (!isDangerTile(tileTL) && !isDangerTile(tileTC) && !isDangerTile(tileTR)) {
                        player.setFrame(34);
                        player.priority = 7;
                    } else {
                        player.setFrame(15);
                        pulledUp = true;
                        player.priority = 6;
                    }

                    player.x += (player.flags & 1) != 0 ? 2816 : 0;
                    player.y += 5632;
                    fallStartY = player.y;
                } else {
                    player.x = savedX;
                    player.y = savedY;
                }
            }
        }

        // A fall of 3 tiles, or of 1 after a pull-up, that ends on a guard sets fallStartY to -1,
        // so the landing does no damage.
        int fallHeight = (player.y - fallStartY) / 2816;

        if ((fallHeight >= 3 && !pulledUp || fallHeight >= 1 && pulledUp) && landOnEnemy()) {
            fallStartY = -1;
        }

        return true;
    }

    /**
     * Hits the first active guard (kind bit 2, not at priority 20, health >= 0) whose box overlaps
     * the player's, with the player's bottom above the guard's. Kind 0x3000003 is also counted in
     * stats[2].
     */
    static boolean landOnEnemy() {
        // The player and guard boxes use the shared AnimSprite.bounds arrays, so each result must
        // be read before the next getBounds call.
        player.getBounds(AnimSprite.bounds);
        int[] playerBounds = AnimSprite.bounds;

        for (int index = 0; index < 8; ++index) {
            if (actorSlots[index] != null
                    && (actorSlots[index].kind & 2) != 0
                    && actorSlots[index].priority != 20) {
                actorSlots[index].getBounds(AnimSprite.bounds2);
                int[] guardBounds = AnimSprite.bounds2;

                if (actorSlots[index].health >= 0
                        && playerBounds[3] < guardBounds[3]
                        && rectsOverlap(playerBounds, guardBounds)) {
                    actorSlots[index].takeHit(-1);

                    if (actorSlots[index].kind == 0x3000003) {
                        ++stats[2];
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * During the 5-frame grace period after a hit, damage is ignored and true is returned.
     * Otherwise health drops by damage; at 0 or below the death animation starts and false is
     * returned.
     */
    static boolean reducePlayerHealth(int damage, boolean isGunshot) {
        if (hitGrace != 0) {
            return true;
        }

        player.getBounds(AnimSprite.bounds);
        int[] playerBounds = AnimSprite.bounds;
        hitGrace = 5;
        playerHealth -= damage;

        boolean survived;

        if (playerHealth <= 0) {
            player.setFrame(25);
            player.priority = 16;
            playMusic(3);
            survived = false;
        } else {
            player.setFrame(24);

            if (player.priority != 15) {
                player.priority = 10;
            }

            player.speedX = 0;
            player.speedY = 0;
            survived = true;
        }

        if (isGunshot) {
            player.getBounds(AnimSprite.bounds);
            int[] bounds2 = AnimSprite.bounds;

            if (playerBounds[1] < bounds2[1]) {
                player.y += playerBounds[1] - bounds2[1];
            }
        }

        return survived;
    }

    /**
     * Idle and input handling for the standing, crouching and overhead-strip poses. It may start
     * any other action state and call that state's handler in the same frame. Gravity is checked
     * first, so a player in the air never reacts to keys.
     */
    static void handleIdleInput() {
        grabAllowed = true;

        if ((playerFlags & 4) == 0) {
            if (handleFall()) {
                return;
            }

            pulledUp = false;
        }

        player.speedX = 0;
        // Every idle frame snaps x to the centre of its tile column.
        player.x = alignToTile(player.x);
        player.x += 1408;

        int tileAbove = tileAt(player.x, player.y - 5632);

        // A blocking tile at head height forces the crouch.
        if (isBlockingTile(tileAbove)) {
            playerFlags |= 1;
        }

        if ((playerFlags & 1) != 0) {
            // Up from a crouch stands the player up.
            if ((keysHeld & 0x201) != 0) {
                playerFlags &= ~3;
                player.setFrame(28);
                return;
            }

            if ((keysPressed & 0x8002) != 0) {
                int tileLA = tileAt(player.x - 2816, player.y + 2816);
                int tileLB = tileAt(player.x, player.y + 2816);
                int tileLC = tileAt(player.x + 2816, player.y + 2816);

                // Down while crouched on a ledge code drops over that edge: 680 faces right, 808
                // faces left, and 872 keeps the facing. Walls beside it refuse the drop. The
                // player moves five tiles down for the drop animation (state 11).
                if (tileLB == 680 || tileLB == 872 || tileLB == 808) {
                    if (tileLB == 680 && isDangerTile(tileLA) || tileLB == 808 && isDangerTile(tileLC)) {
                        return;
                    }

                    int tileLD = tileAt(player.x - 2816, player.y + 5632);
                    int tileLE = tileAt(player.x + 2816, player.y + 5632);

                    if (tileLB == 680 && isDangerTile(tileLD) || tileLB == 808 && isDangerTile(tileLE)) {
                        return;
                    }

                    playerFlags &= ~3;

                    if (tileLB != 872) {
                        if (tileLB == 680) {
                            player.flags &= ~1;
                        } else {
                            player.flags |= 1;
                        }
                    }

                    player.setFrame(18);
                    player.x = alignToTile(player.x);
                    player.x += (player.flags & 1) != 0 ? 2816 : 0;
                    player.y += 14080;
                    player.priority = 11;
                    return;
                }

                // Codes 1000 or 296 below start a climb down from the nearest such column,
                // checking left first.
                if (tileLA == 1000 || tileLB == 1000 || tileLC == 1000 || tileLA == 296 || tileLB == 296
                        || tileLC == 296) {
                    playerFlags &= ~3;
                    player.setFrame(27);

                    if (tileLA != 1000 && tileLA != 296) {
                        if (tileLB != 1000 && tileLB != 296) {
                            player.x += 2816;
                        } else {
                            player.x += 0;
                        }
                    } else {
                        player.x -= 2816;
                    }

                    player.priority = 14;
                    return;
                }
            }
        } else {
            if ((keysPressed & 0x201) != 0) {
                if ((playerFlags & 4) != 0) {
                    int tileUpA = tileAt(player.x, player.y - 11264);
                    int tileUpB = tileAt(player.x, player.y - 14080);

                    // On an overhead strip, up pulls up only when 616 is four tiles up and the
                    // tile above it is empty.
                    if (tileUpA == 616 && tileUpB == 0) {
                        playerFlags &= ~4;
                        player.setFrame(10);
                        player.priority = 8;
                        return;
                    }

                    return;
                }

                // canClimb probes at the feet and one, two and three tiles lower. A grab found at
                // the first two starts state 5; a grab found only lower moves the player down to
                // it and starts a pull-up.
                boolean blockA = canClimb(player.x, player.y);
                boolean blockB = canClimb(player.x, player.y + 2816);
                boolean blockC = canClimb(player.x, player.y + 5632);
                boolean anyBlock = canClimb(player.x, player.y + 8448) || blockC || blockB || blockA;
                int tileCA = tileAt(player.x - 2816, player.y);
                int tileCB = tileAt(player.x, player.y);
                int tileCC = tileAt(player.x + 2816, player.y);

                // Codes 936 or 360 at the feet start a climb (state 13) on that column instead.
                if (tileCA != 936 && tileCB != 936 && tileCC != 936 && tileCA != 360 && tileCB != 360
                        && tileCC != 360) {
                    if (anyBlock) {
                        if (!blockB && !blockA) {
                            if (blockC) {
                                player.y += 5632;
                                player.setFrame(10);
                            } else {
                                player.y += 8448;
                                player.setFrame(11);
                            }
                        } else {
                            player.setFrame(9);
                        }

                        if (!blockB && !blockA) {
                            if ((player.flags & 1) != 0) {
                                player.x -= 704;
                            }

                            player.priority = 8;
                        } else {
                            player.priority = 5;
                        }

                        player.x += (player.flags & 1) != 0 ? 2816 : 0;
                        player.x = alignToTile(player.x);
                        return;
                    }

                    // With no hiding code 424 near the feet, a jump is tried. State 10 with frame
                    // 1 is set before the front checks, so a jump blocked in front plays a hop in
                    // place.
                    if (tileCA != 424 && tileCB != 424 && tileCC != 424) {
                        int tileHigh = tileAt(player.x, player.y - 8448);

                        if (isDangerTile(tileHigh)) {
                            return;
                        }

                        player.setFrame(1);
                        player.priority = 10;

                        if ((player.flags & 1) != 0) {
                            if (isDangerTile(tileCA)) {
                                return;
                            }

                            if (isDangerTile(tileAt(player.x - 2816, player.y - 2816))) {
                                return;
                            }

                            if (isDangerTile(tileAt(player.x - 2816, player.y - 5632))) {
                                return;
                            }
                        } else {
                            if (isDangerTile(tileHigh)) {
                                return;
                            }

                            if (isDangerTile(tileAt(player.x + 2816, player.y - 2816))) {
                                return;
                            }

                            if (isDangerTile(tileAt(player.x + 2816, player.y - 5632))) {
                                return;
                            }
                        }

                        player.priority = 9;
                        player.setFrame(12);

                        if (jumpDelay != 0) {
                            player.seqOffset = 2;
                        }

                        return;
                    }

                    // Hiding place 424: the player is put 7 px left of the right edge of the first
                    // column that holds it, checking left first, and then hides (state 12).
                    if (tileCA == 424) {
                        player.x = alignToTile(player.x) - 1792;
                    } else if (tileCB == 424) {
                        player.x = alignToTile(player.x + 2816) - 1792;
                    } else {
                        player.x = alignToTile(player.x + 5632) - 1792;
                    }

                    player.priority = 12;
                    return;
                }

                player.setFrame(29);
                player.flags |= 8;

                if (tileCA != 936 && tileCA != 360) {
                    if (tileCB != 936 && tileCB != 360) {
                        player.x = alignToTile(player.x + 2816) + 1408;
                    } else {
                        player.x = alignToTile(player.x) + 1408;
                    }
                } else {
                    player.x = alignToTile(player.x - 2816) + 1408;
                }

                player.priority = 13;
                return;
            }

            // Down on a strip leaves it, moving one tile up; on the ground, down crouches.
            if ((keysHeld & 0x8002) != 0) {
                if ((playerFlags & 4) != 0) {
                    playerFlags &= ~4;
                    player.y -= 2816;
                    return;
                }

                player.setFrame(28);
                playerFlags |= 1;
                playerFlags &= ~2;
                return;
            }
        }

        // Fire shoots when the weapon is raised. Otherwise a guard close in front is taken down,
        // or failing that, a new press starts aiming.
        if ((keysHeld & 0x1001000) != 0 && (playerFlags & 4) == 0) {
            if (actionLocked) {
                return;
            }

            if ((playerFlags & 2) != 0) {
                player.priority = 4;
                player.seqOffset = 0;
                player.ticks = 0;
                handleShoot();
                return;
            }

            // silent takedown of a guard close in front
            for (int index = 0; index < 8; ++index) {
                if (actorSlots[index] != null
                        && actorSlots[index].kind == 0x3000003
                        && actorSlots[index].priority != 20
                        && actorSlots[index].health >= 0) {
                    Actor2 target = actorSlots[index];

                    // A guard qualifies in states 17, 18 or 22, within 2 px vertically and from
                    // 5.5 px behind to 22 px ahead of the player, and not while the player is
                    // crouched under a blocking tile.
                    if ((target.priority == 17 || target.priority == 18 || target.priority == 22)
                            && target.y - player.y <= 512 && target.y - player.y >= -512
                            && ((player.flags & 1) != 0
                                    ? target.x <= player.x + 1408 && target.x >= player.x - 5632
                                    : target.x >= player.x - 1408 && target.x <= player.x + 5632)
                            && ((playerFlags & 1) == 0 || !isBlockingTile(tileAbove))) {
                        // The guard is placed 8.25 px in front, switched to state 20, and slot 2
                        // gets the current second plus 30.
                        if ((player.flags & 1) != 0) {
                            target.x = player.x - 2112;
                            target.flags |= 1;
                        } else {
                            target.x = player.x + 2112;
                            target.flags &= ~1;
                        }

                        ++stats[2];
                        player.setFrame(36);
                        target.setFrame(9);
                        target.writeInt(2, (int) (System.currentTimeMillis() / 1000L) + 30);
                        player.priority = 10;
                        target.priority = 20;
                        playMusic(3);
                        return;
                    }
                }
            }

            if ((keysPressed & 0x1001000) != 0) {
                player.priority = 3;
                handleAimStart();
            }
        }

        // Left: a turn plays first (state 10). Moving needs both body-height tiles one tile to the
        // left to be free. Crouched or on a strip, the player uses state 2 at 2.75 or 1.375 px per
        // frame; standing, it walks in state 1 at 2.75 px.
        if ((keysHeld & 0x804) != 0) {
            if ((player.flags & 1) == 0) {
                player.flags |= 1;

                if ((playerFlags & 4) != 0) {
                    return;
                }

                player.setFrame((playerFlags & 1) != 0 ? 22 : 21);
                player.priority = 10;
                return;
            }

            int tileSA = tileAt(player.x - 2816, player.y + ((playerFlags & 1) != 0 ? -3168 : -2816));
            int tileSB = tileAt(player.x - 2816, player.y + ((playerFlags & 1) != 0 ? -3168 : -5632));

            if (!isDangerTile(tileSA) && !isDangerTile(tileSB)) {
                playerFlags &= ~2;

                if ((playerFlags & 1) != 0) {
                    player.speedX = -704;
                    player.priority = 2;
                    handleHang();
                } else if ((playerFlags & 4) != 0) {
                    player.speedX = -352;
                    player.priority = 2;
                    handleHang();
                } else {
                    player.speedX = -704;
                    player.priority = 1;
                    handleWalk();
                }

                return;
            }

            player.setFrame((playerFlags & 1) != 0 ? 3 : 0);
            return;
        }

        // Right mirrors left, probing 5.5 px to the right.
        if ((keysHeld & 0x2008) != 0) {
            if ((player.flags & 1) != 0) {
                player.flags &= ~1;

                if ((playerFlags & 4) != 0) {
                    return;
                }

                player.setFrame((playerFlags & 1) != 0 ? 22 : 21);
                player.priority = 10;
                return;
            }

            int tileSC = tileAt(player.x + 1408, player.y + ((playerFlags & 1) != 0 ? -3168 : -2816));
            int tileSD = tileAt(player.x + 1408, player.y + ((playerFlags & 1) != 0 ? -3168 : -5632));

            if (!isDangerTile(tileSC) && !isDangerTile(tileSD)) {
                playerFlags &= ~2;

                if ((playerFlags & 1) != 0) {
                    player.speedX = 704;
                    player.priority = 2;
                    handleHang();
                } else if ((playerFlags & 4) != 0) {
                    player.speedX = 352;
                    player.priority = 2;
                    handleHang();
                } else {
                    player.speedX = 704;
                    player.priority = 1;
                    handleWalk();
                }

                return;
            }

            player.setFrame((playerFlags & 1) != 0 ? 3 : 0);
            return;
        }

        // No key: the idle frame is chosen. With the weapon raised, its frame is held at the last
        // offset so it does not replay.
        if ((playerFlags & 2) == 0) {
            if ((playerFlags & 1) != 0) {
                player.setFrame(3);
            } else if ((playerFlags & 4) != 0) {
                player.setFrame(31);
            } else {
                player.setFrame(0);
            }
        } else {
            if ((playerFlags & 1) != 0) {
                player.setFrame(8);
            } else {
                player.setFrame(6);
            }

            player.seqOffset = AnimSprite.animStarts[player.currentSet][player.frame * 2] - 1;
        }
    }

    /**
     * Moves by speedX, then falls if the ground is gone. The walk continues while the two tiles
     * ahead are free. On animation event 1, with the direction still held, it becomes a run (state
     * 2) at 5.5 px per frame.
     */
    static void handleWalk() {
        stanceLock = true;
        // speedX is applied here and zeroed for handleFall, so it is not applied twice.
        int savedSpeedX = player.speedX;
        player.x += player.speedX;
        player.speedX = 0;

        if (handleFall()) {
            player.priority = 0;
            return;
        }

        player.speedX = savedSpeedX;
        int tileWA = tileAt(player.x + ((player.flags & 1) != 0 ? -2816 : 1408), player.y - 2816);
        int tileWB = tileAt(player.x + ((player.flags & 1) != 0 ? -2816 : 1408), player.y
                + ((playerFlags & 1) != 0 ? -2816 : -5632));

        if (!isDangerTile(tileWA) && !isDangerTile(tileWB)) {
            player.setFrame(35);
            // 2052 and 8200 are the left and right key masks.
            int runKeys = (player.flags & 1) != 0 ? 2052 : 8200;

            if (player.getEvent() == 1 && (keysHeld & runKeys) != 0) {
                player.speedX = (player.flags & 1) != 0 ? -1408 : 1408;
                player.priority = 2;
            }

            if (player.isLastFrame()) {
                player.speedX = 0;
                player.priority = 0;
            }

            return;
        }

        player.speedX = 0;
        player.priority = 0;
        player.setFrame((playerFlags & 1) != 0 ? 3 : 0);
    }

    /**
     * State 2 covers movement on an overhead strip and crouched movement on the ground. On the
     * strip, losing the strip code five tiles up ends the movement and a wall stops it. The end
     * codes 680 (moving left) and 808 (moving right) turn the player around into state 6.
     */
    static void handleHang() {
        stanceLock = true;

        if ((playerFlags & 4) != 0) {
            player.x += player.speedX;

            int tileHA = tileAt(player.x, player.y - 14080);

            if (tileHA != 616 && tileHA != 680 && tileHA != 744 && tileHA != 808) {
                playerFlags &= ~4;
                player.priority = 0;
                return;
            }

            if (isDangerTile(tileAt(player.x + ((player.flags & 1) != 0 ? -2816 : 2816), player.y - 5632))) {
                player.priority = 0;
                player.setFrame(31);
                return;
            }

            int tileHB = tileAt(player.x, player.y - 14080);

            if ((player.flags & 1) != 0) {
                if (tileHB == 680) {
                    player.x -= 2112;
                    player.y -= 352;
                    player.speedX = 0;
                    player.flags &= ~1;
                    playerFlags &= ~4;
                    player.setFrame(33);
                    player.priority = 6;
                    player.x = alignToTile(player.x);
                    return;
                }
            } else if (tileHB == 808) {
                player.x += 3520;
                player.y -= 352;
                player.speedX = 0;
                player.flags |= 1;
                playerFlags &= ~4;
                player.setFrame(33);
                player.priority = 6;
                player.x = alignToTile(player.x);
                return;
            }

            player.setFrame(32);
        } else {
            int savedSpeedX = player.speedX;
            player.x += player.speedX;
            player.speedX = 0;

            if (handleFall()) {
                player.priority = 0;
                return;
            }

            player.speedX = savedSpeedX;
            int tileHC = tileAt(player.x + ((player.flags & 1) != 0 ? -2816 : 1408), player.y
                    + ((playerFlags & 1) != 0 ? -3168 : -2816));
            int tileHD = tileAt(player.x + ((player.flags & 1) != 0 ? -2816 : 1408), player.y
                    + ((playerFlags & 1) != 0 ? -3168 : -5632));

            if (isDangerTile(tileHC) || isDangerTile(tileHD)) {
                player.speedX = 0;
                player.priority = 0;
                player.setFrame((playerFlags & 1) != 0 ? 3 : 0);
                return;
            }

            if ((playerFlags & 1) != 0) {
                player.setFrame(4);
            } else {
                player.setFrame(2);
            }
        }

        // At an animation event with no left or right key held, the last step is undone and the
        // player stops. Up with all playerFlags clear turns this into a running jump from offset
        // 2.
        if (player.getEvent() != 255 && (keysHeld & 0x280c) == 0) {
            player.x -= player.speedX;
            player.speedX = 0;
            player.priority = 0;

            if ((keysHeld & 0x201) != 0 && playerFlags == 0) {
                if ((player.flags & 1) != 0) {
                    if (isDangerTile(tileAt(player.x, player.y - 8448))) {
                        return;
                    }

                    if (isDangerTile(tileAt(player.x - 2816, player.y - 2816))) {
                        return;
                    }

                    if (isDangerTile(tileAt(player.x - 2816, player.y - 5632))) {
                        return;
                    }
                } else {
                    if (isDangerTile(tileAt(player.x, player.y - 8448))) {
                        return;
                    }

                    if (isDangerTile(tileAt(player.x + 2816, player.y - 2816))) {
                        return;
                    }

                    if (isDangerTile(tileAt(player.x + 2816, player.y - 5632))) {
                        return;
                    }
                }

                player.priority = 9;
                player.setFrame(12);
                player.seqOffset = 2;
            }
        }
    }

    /**
     * Raises the weapon: offset 1 sets bit 2, and the end of the animation leads to state 4.
     */
    static void handleAimStart() {
        stanceLock = true;

        if ((playerFlags & 1) != 0) {
            player.setFrame(7);

            if (player.seqOffset == 1) {
                playerFlags |= 2;
            }
        } else {
            player.setFrame(5);

            if (player.seqOffset == 1) {
                playerFlags |= 2;
            }
        }

        if (!player.isLastFrame()) {
            return;
        }

        player.priority = 4;
    }

    static void handleShoot() {
        stanceLock = true;

        if ((playerFlags & 1) != 0) {
            player.setFrame(8);
        } else {
            player.setFrame(6);
        }

        // The muzzle is 15 px ahead and 27 px up when standing, 16 px and 18 px when crouched. The
        // shot is spawned once, at the first tick of offset 0, and counted in stats[0].
        int crouched = (playerFlags & 1) != 0 ? 1 : 0;
        int shotX = crouched != 0 ? 4096 : 3840;
        int shotY = crouched != 0 ? 4608 : 6912;

        if ((player.flags & 1) != 0) {
            shotX = -shotX;
        }

        if (player.seqOffset == 0 && player.ticks == 0) {
            new EnemyActor(8, 8, cameraActor, player.x + shotX >> 8, player.y - shotY >> 8, (byte) 30,
                    (player.flags & 1) != 0 ? 1 : 0, 0, 0, true);
            new Beam(2, cameraActor, player, player.x + shotX, player.y - shotY, 0, 0, player.flags & 1, 0);
            ++stats[0];
        }

        if (!player.isLastFrame()) {
            return;
        }

        player.priority = 0;
    }

    /**
     * Frame 30 moves the player forward each frame. The state ends at the last frame or on frame
     * 0.
     */
    static void handleClimbOver() {
        stanceLock = true;

        if (player.isFrame(30)) {
            player.x += (player.flags & 1) != 0 ? -1408 : 1056;
        }

        if (!player.isLastFrame() && !player.isFrame(0)) {
            return;
        }

        player.priority = 0;
    }

    /**
     * Scrolls to the screen under the point 2.75 px right of and two tiles above the feet, when
     * that differs from the current screen. In mission 4, the screen at x 315392 (screen column 7)
     * is entered only once y exceeds 16895. A point outside the map kills the player.
     */
    static void updateCamera() {
        if (player.priority == 16) {
            return;
        }

        int camX = alignToScreen(player.x + 704);
        int camY = alignToScreen(player.y - 5632);

        if (camX < mapW * 2816 && camY < mapH * 2816 && camX >= 0 && camY >= 0) {
            int curRootX = alignToTile(player.parent.x);
            int curRootY = alignToTile(player.parent.y);

            if ((curRootX != -camX || curRootY != -camY)
                    && (activeLevel != 4 || camX != 315392 || player.y <= 16895)) {
                scrollView(-camX, -camY);
            }

            return;
        }

        // left the map
        player.setFrame(25);
        player.priority = 16;
        playMusic(3);
    }

    /**
     * Codes 680, 808 and 744.
     */
    static boolean isLedgeTile(int tile) {
        if (tile == 680) {
            return true;
        }

        if (tile == 808) {
            return true;
        }

        if (tile == 744) {
            return true;
        }

        return false;
    }

    /**
     * Codes 552, 4095, 680, 808, 1000, 296 and 616, which stop falls and movement.
     */
    static boolean isBlockingTile(int tile) {
        if (tile == 552) {
            return true;
        }

        if (tile == 4095) {
            return true;
        }

        if (tile == 680) {
            return true;
        }

        if (tile == 808) {
            return true;
        }

        if (tile == 1000) {
            return true;
        }

        if (tile == 296) {
            return true;
        }

        if (tile == 616) {
            return true;
        }

        return false;
    }

    /**
     * The solid codes plus -2.
     */
    static boolean isDangerTile(int tile) {
        if (isSolidTile(tile)) {
            return true;
        }

        if (tile == -2) {
            return true;
        }

        return false;
    }

    /**
     * Bordered panel drawn behind the pause menu items.
     */
    static void drawMenuBox(Graphics graphics) {
        int x = 50;
        int y = 50;
        int w = 74;
        int h = 64;
        int arc = 7;
        graphics.setColor(7567230);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(0);
        graphics.drawRect(x, y, w, h);
        graphics.drawRoundRect(x, y, w, h, arc, arc);
        graphics.setColor(4409911);
        graphics.fillRoundRect(x + 2, y + 2, w - 5, h - 5, arc, arc);
        graphics.setColor(0);
        graphics.drawRoundRect(x + 2, y + 2, w - 5, h - 5, arc, arc);
    }

    /**
     * Draws and runs one of four menus: 0 main, 1 difficulty, 2 sound and progress reset, 3 pause.
     * Their texts start at 172, 176, 179 and 182. Input is handled in the same call, and any
     * handled key clears the key buffers so the next state does not see it.
     */
    static void drawMenu(Graphics graphics, int menuType) {
        int firstText = 0;
        int itemCount = 0;
        boolean handled = false;
        graphics.setFont(fontDefault);

        if (tickCount - lastBlinkTick > 5L) {
            lastBlinkTick = tickCount;
            blinkOn = !blinkOn;
        }

        switch (menuType) {
            case 0:
                firstText = 172;
                itemCount = 4;
                break;
            case 1:
                firstText = 176;
                itemCount = 3;
                break;
            case 2:
                firstText = 179;
                itemCount = 3;
                break;
            case 3:
                firstText = 182;
                itemCount = 3;
                break;
            default:
                break;
        }

        if (menuType == 3) {
            drawMenuBox(graphics);
        }

        // -1 marks entry. The cursor resets, full-screen menus clear the screen and draw the soft
        // key labels, and the difficulty menu starts on the saved difficulty.
        if (stateStep == -1) {
            ++stateStep;
            menuCursor = 0;

            if (menuType < 3) {
                // Rows sit at the bottom of the screen: 4 items give y 136, so the baselines are
                // 136, 153, 170 and 187.
                menuY = 204 - itemCount * 17;
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 204);
                graphics.setColor(12632256);

                if (menuType == 0) {
                    graphics.drawString(texts[170], 10, 202, Graphics.LEFT | Graphics.BOTTOM);
                } else {
                    graphics.drawString(texts[168], 10, 202, Graphics.LEFT | Graphics.BOTTOM);
                }

                graphics.drawString(texts[167], 166, 202, Graphics.RIGHT | Graphics.BOTTOM);

                if (menuType == 1) {
                    menuCursor = difficulty = saveData[10];
                }
            } else {
                menuY = 75;
            }
        }

        int item = 0;
        int row = 0;

        // In menu 2, only one of the first two texts is shown: item 0 while sound is on, item 1
        // while it is off.
        while (item < itemCount) {
            // the sound menu shows only the entry that toggles the current setting
            if (menuType == 2 && (item == 0 && saveData[11] != 0 || item == 1 && saveData[11] == 0)) {
                ++item;
            }

            // Difficulty rows are coloured according to whether saveData[0] unlocks them.
            graphics.setColor(menuType == 1 ? saveData[0] > item ? colorTable[row * 3] : colorTable[row * 3] << 16
                    : 49152);
            graphics.drawString(texts[firstText + item], 88, menuY + row * 17, Graphics.HCENTER | Graphics.BOTTOM);
            ++item;
            ++row;
        }

        // The highlight adds 1 on the second row, or on the first row while muted, so it lands on
        // the same text as the row drawn.
        int skip = menuType == 2 && (menuCursor > 0 || saveData[11] != 0) ? 1 : 0;

        if (blinkOn) {
            graphics.setColor(16777215);
            graphics.drawString(texts[firstText + menuCursor + skip], 88, menuY + menuCursor * 17,
                    Graphics.HCENTER | Graphics.BOTTOM);
        }

        // The sound menu shows one row fewer than it has texts.
        if (menuType == 2) {
            --itemCount;
        }

        ++stateStep;

        if (stateStep >= 16) {
            stateStep = 0;
        }

        // Up and down wrap the cursor around the rows.
        if ((keysPressed & 0x201) != 0) {
            --menuCursor;

            if (menuCursor < 0) {
                menuCursor = (byte) (itemCount - 1);
            }

            handled = true;
        }

        if ((keysPressed & 0x8002) != 0) {
            ++menuCursor;

            if (menuCursor > (byte) (itemCount - 1)) {
                menuCursor = 0;
            }

            handled = true;
        }

        // Back: the main menu exits the game, the difficulty and sound menus return to the main
        // menu, and the pause menu resumes.
        if ((keysPressed & 0x10) != 0) {
            playMusic(2);
            handled = true;

            switch (menuType) {
                case 0:
                    state = -1;
                    break;
                case 1:
                case 2:
                    stateStep = -1;
                    state = 4;
                    break;
                case 3:
                    stateStep = 0;
                    state = 2;
                    break;
                default:
                    break;
            }
        }

        if ((keysPressed & 0x1001020) != 0) {
            handled = true;

            switch (menuType) {
                case 0:
                    playMusic(2);

                    switch (menuCursor) {
                        case 0:
                            stateStep = -1;
                            state = 12;
                            break;
                        case 1:
                            stateStep = 0;
                            state = 13;
                            break;
                        case 2:
                            stateStep = -1;
                            state = 6;
                            break;
                        case 3:
                            initScratchBuffer();
                            stateStep = -1;
                            state = 7;
                            break;
                        default:
                            break;
                    }
                    break;
                case 1:
                    // Fire is ignored on a locked difficulty.
                    if (saveData[0] > menuCursor) {
                        playMusic(2);
                        stateStep = -1;
                        difficulty = menuCursor;
                        state = 5;
                        saveData[10] = difficulty;
                        lastBlinkTick = tickCount;
                    }
                    break;
                case 2:
                    playMusic(2);

                    switch (menuCursor) {
                        case 0:
                            if (saveData[11] == 0) {
                                saveData[11] = 1;
                            } else {
                                saveData[11] = 0;
                            }

                            saveRecordStore();
                            stateStep = -1;
                            state = 6;
                            break;
                        case 1:
                            // Progress reset: mission gates 1..5 are cleared and slot 0 goes back
                            // to 1; the difficulty and sound slots stay.
                            saveData[0] = 1;

                            for (int i = 1; i < 6; ++i) {
                                saveData[i] = 0;
                            }

                            saveRecordStore();
                            stateStep = -1;
                            state = 4;
                            break;
                        default:
                            break;
                    }
                    break;
                case 3:
                    playMusic(2);

                    switch (menuCursor) {
                        case 0:
                            stateStep = 0;
                            state = 2;
                            break;
                        case 1:
                            System.gc();
                            unloadLevel();
                            graphics.setColor(0, 0, 255);
                            graphics.setFont(fontLarge);
                            graphics.drawString("秘密潜入", 88, 20, Graphics.TOP | Graphics.HCENTER);
                            // Quitting keeps the counters and savedProgress, so reloading the same
                            // mission keeps its time.
                            savedStats[3] = stats[3];
                            savedStats[1] = stats[1];
                            savedStats[0] = stats[0];
                            savedProgress = difficulty * 6 + levelNo;
                            playSeconds += System.currentTimeMillis() / 1000L - sessionStart;
                            timerRunning = false;
                            stateStep = -1;
                            state = 4;
                            break;
                        case 2:
                            stateStep = -1;
                            state = -1;
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }

        if (handled) {
            keysBuffer = 0;
            keysReleaseBuffer = 0;
        }
    }
}
