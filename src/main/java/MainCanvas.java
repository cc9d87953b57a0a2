/*
 * Runs a J2ME side-scrolling action game on one canvas. A thread started in the constructor loops
 * in run(): each frame it steps one level-script line, moves the player and on-screen enemies over
 * a tile map and repaints, while keyPressed and paint switch on the same static gameState. Script
 * commands load archives, build maps through startGame, spawn actors and show text. saveGame and
 * loadGameState write and read the "rms" save in one fixed field order, then queued 'M' and '6'
 * lines rebuild the level. Play from the menu depends on a flag in "hyn73" that background
 * SmsPayment sends, polled by run(), can set.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * Runnable supplies the game loop that runs on the thread the constructor starts. ItemListener
 * lets ItemGrid menus report choices to onMenuEvent, since the constructor registers this canvas
 * as ItemGrid.listener.
 */
public class MainCanvas extends GameCanvas
        implements Runnable, ItemListener {

    // 0 = text screen, 1 = sending, 2 = send failed
    public int textMode;
    /**
     * Pixel width of the red send-progress bar. It grows by one per painted frame while textMode
     * is 1, and drawTextScreen wraps it to 0 once it passes screenWidth - 20, so the bar loops
     * until the sends end.
     */
    public int sendProgress;
    /**
     * Message wrapped to screenWidth - 40 and drawn over the black overlay that drawTextScreen
     * shows while textMode is 1.
     */
    public String dialogText = "\u4fe1\u606f\u53d1\u9001\u4e2d\uff0c\u8bf7\u7a0d\u5019...\n";
    /**
     * Last value returned by connection.send. run() acts on a pending request only when this is 0,
     * then puts 57 back so the same success is not handled twice. Starting at 57 keeps run() idle
     * before any send.
     */
    public byte saveResult = 57;
    public String serverUrl = "http://sms.example";
    /**
     * The width is replaced by the device width in the constructor, while the height stays fixed
     * at 320 for every layout computed from it.
     */
    public int screenWidth = 240;
    public int screenHeight = 320;
    /**
     * Key codes tested on the payment text screens (states 88 and 89): leftKeyCode accepts,
     * rightKeyCode declines, and upKeyCode and downKeyCode scroll the text by one small-font line.
     */
    public int leftKeyCode = -6;
    public int rightKeyCode = -7;
    /**
     * Argument passed to connection.send; keyPressed sets 14 on the unlock screen and 16 on the
     * revival screen.
     */
    public byte textSpeed = 14;
    /**
     * What run() does once a send succeeds: 1 enters play after the unlock screen, 2 respawns the
     * player after the revival screen, 0 means nothing is pending. run() clears it after acting.
     */
    public int pendingState;
    public int upKeyCode = -1;
    public int downKeyCode = -2;
    public static int keyCode;
    /**
     * Number of successful sends the background thread in startLoading makes before stopping: 2 on
     * the unlock screen, 1 on the revival screen.
     */
    public int saveLimit = 2;
    /**
     * Successful sends so far, saved to "hyn73" after each one so the count survives a restart.
     * The revival screen resets it to 0; the unlock screen does not.
     */
    public int saveCount;
    /**
     * Stored in "hyn73" together with saveCount. The first two main-menu entries go to play only
     * when loadRecord reads it as true, otherwise to state 88. run() sets it and saves it once
     * saveCount reaches saveLimit after the unlock screen.
     */
    public boolean soundOn2;
    private boolean unusedFlag = false;
    /**
     * Loaded on first use by drawTextScreen from /d.png and kept afterwards; two copies of it
     * scroll across a 120 by 64 window.
     */
    public Image bannerImage;
    private long startTime = 0L;
    private long lastFrameTime = 0L;
    /**
     * Horizontal offsets of the two banner copies, each advanced by 1 px per painted frame.
     * scrollOffset wraps from 300 back to -300 and secondScrollOffset from 600 back to 0, so both
     * copies move in a 600-frame cycle.
     */
    private int scrollOffset = 0;
    /**
     * Vertical scroll of the intro lines in pixels, subtracted from each line's y. The up and down
     * keys change it by one small-font line height and accepting resets it to 0; it has no bounds.
     */
    private int textScroll;
    /**
     * Set to 120 by 64 in the constructor; drawTextScreen writes the same numbers as literals for
     * the banner window.
     */
    public final int bannerWidth;
    public final int bannerHeight;
    public String[] pageLines;
    /**
     * Index that splitText gives to the line ending just before the last '&' in the text.
     * drawTextScreen switches to red from that line on, and ignores a value of 0.
     */
    private int highlightLine;
    /**
     * Body of the text screens in states 88 and 89, split by splitText on every paint. The '&'
     * divides it into a normal and a highlighted part. updatePlayer replaces it before opening the
     * revival screen.
     */
    public String introText;
    /**
     * Shared handle, reused by the constructor for "ST" and by saveRecord and loadRecord for
     * "hyn73"; each of them opens, uses and closes it within one call.
     */
    public RecordStore recordStore;
    public static final Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public int secondScrollOffset;
    /**
     * Makes the sends started by startLoading; the send result is stored in saveResult, where 0
     * counts as success.
     */
    public SmsPayment connection;
    public String selectedText;
    public static final String[] helpTexts = {"\u706b\u5f71\u9e23\u4eba-\u6728\u53f6\u6751\u7684\u5fcd\u8005\n\n   \u706b\u5f71\u6751\u4e2d\uff0c\u4e3a\u4e86\u5b9e\u73b0\u81ea\u5df1\u6210\u4e3a\u706b\u5f71\u7684\u76ee\u6807\uff0c\u9e23\u4eba\u4e0d\u65ad\u7684\u8fdb\u884c\u7740\u8270\u82e6\u7684\u4fee\u884c\u3002\u4e00\u5929\uff0c\u5c0f\u6a31\u88ab\u5927\u86c7\u4e38\u6293\u8d70\uff0c\u4e3a\u4e86\u8425\u6551\u4f19\u4f34\uff0c\u9e23\u4eba\u4e00\u4eba\u8e0f\u4e0a\u4e86\u5371\u9669\u7684\u65c5\u7a0b\u3002\n",
            "\u7248\u672c\u53f7\uff1a1.0.0\n\u5ba2\u670d\u7535\u8bdd\uff1a020-12345678 \n \n \n \n",
            "\u786e\u5b9a\u53ca\u7cfb\u7edf\u83dc\u5355 \u5de6\u8f6f\u952e;\n\u8fd4\u56de \u53f3\u8f6f\u952e;\n\u653b\u51fb 5\u952e\u6216\u653b\u51fb\u952e;\n\u53d1\u9053\u5177 8\u952e\u6216\u4e0b\u952e;\n\u9009\u62e9\u5fc5\u6740 9\u952e;\n\u8df3\u8dc3 2\u952e\u6216\u4e0a\u952e;\n\u884c\u8d70\u6216\u9009\u62e9 4\u30016\u952e\u6216\u5de6\u53f3\u952e;\n\u8dd1\u52a8 \u524d\u524d"};
    public static final String[] helpTitles = {"\u6e38\u620f\u5e2e\u52a9", "\u5173\u4e8e\u6e38\u620f",
            "\u6309\u952e\u5e2e\u52a9"};
    public static final String[] onOffLabels = {"\u5f00", "\u5173"};
    public static final String[] pauseLabels = {"\u8fd4\u56de\u6e38\u620f", "\u4fdd\u5b58\u6e38\u620f", "\u58f0\u97f3\uff1a",
            "\u9000\u51fa\u6e38\u620f"};
    /**
     * Five hint strings drawn one at a time under the status bar during play. paint shows
     * controlTexts[tickCounter % 5] and advances tickCounter once every 20 animTicks.
     */
    public static final String[] controlTexts = {"\u524d\u524d \u5feb\u8dd1", "\u8df3\u8dc3\u4e2d \u4e0a \u4e8c\u6bb5\u8df3",
            "1\u30013\u952e\u8fdb\u5165\u5fc5\u6740\u9009\u62e9", "5\u952e \u653b\u51fb\u6216\u5fc5\u6740\u786e\u5b9a",
            "\u4e0b \u6295\u63b7\u6b66\u5668"};
    /**
     * Current screen or mode, read by run(), keyPressed and paint. Codes used here: 100 first
     * load, 101 title, 19 main menu, 99 start or continue, 13 loading, 11 play, 14 text box, 18
     * pause, 108 special selection, 20 to 22 special animations, 88 and 89 payment text, 102 game
     * over, 103 ending, 107 save notice, -1 quit.
     */
    public static byte gameState;
    /**
     * State to return to when a text box closes. showText stores the state it interrupted and
     * nextState restores it, or returns to play if that state was itself 14.
     */
    public byte savedState;
    public static final Font textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private Thread gameThread;
    /**
     * Target frame length in milliseconds. run() sleeps for whatever is left of it after a frame,
     * and state 14 adds it to textTicks to time text boxes.
     */
    public static int frameDelay;
    /**
     * Archive of the current level, which loadMap replaces. Images, maps, scripts and scenery are
     * read from it; loadMapImages and loadScript fall back to corePackFile when a name is not
     * found here.
     */
    public static ResourceArchive packFile;
    /**
     * Opened once in state 100 from /co.pak; it backs up packFile for tile images and scripts.
     */
    public static ResourceArchive corePackFile;
    /**
     * Opened once in state 100 from /bg.pak. Stage backgrounds, water, the pause image and the
     * special-attack images come from it.
     */
    public static ResourceArchive bgPackFile;
    /**
     * Static copies of the screen size, used by the static drawing and collision helpers; screenH
     * stays 320.
     */
    public static int screenW;
    public static int screenH;
    public static String blankText = " ";
    public static Random random = new Random();
    public static Image logoImage;
    public static Image logoImage2;
    public static Image backImage;
    /**
     * Nine 8 by 8 frames cut from rect.png. drawFrame uses them as a 3 by 3 border: 0, 2, 6 and 8
     * are the corners, 1 and 7 the top and bottom edges, 3 and 5 the sides.
     */
    public static Image[] rectImages;
    public static Image[] sideImages;
    public static Image bulletImage;
    public static Image gameOverImage;
    public static Image hillImage;
    public static Image barImage;
    public static Image menuImage;
    public static Image pauseImage;
    public static Image[] titleFrames;
    public static Image[] magicIcons;
    public static Image frogImage;
    public static Image[] colorImages;
    public static Image[] superTextImages;
    public static Image[] cutInFrames;
    public static Image[] starImages;
    public static Image[] heartImages;
    public static Image superTextArrow;
    public static Image listImage;
    public static Image[] iconImages;
    public static Image frogBackImage;
    public static Image fontImage;
    /**
     * Two frames indexed by soundSettings[0], so the menu and pause panels show the current sound
     * setting.
     */
    public static Image[] mouseImages;
    public static Image[] waterImages;
    public int titleScroll;
    public int frameIndex;
    public static String[] wrappedLines;
    /**
     * Record 1 of the "ST" store. Byte 0 is 1 when music is on and 0 when it is off, and it also
     * selects the mouseImages frame. The constructor writes 1 into both bytes when the store is
     * empty.
     */
    public static byte[] soundSettings = new byte[2];
    public int frameCounter;
    public int spareCounter;
    /**
     * Static flag read by paint during play. When it is set, the next frame respawns the player at
     * respawnX, respawnY, clears coins, freeze and swapped controls, restores the health bar,
     * grants 20 flashing frames and then clears the flag.
     */
    public static boolean restartFlag = false;
    public int bgMode;
    /**
     * At most one dropped item exists at a time, and a new drop replaces an uncollected one. Its
     * position is in map pixels, so paint adds mapOffsetX and mapOffsetY before drawing and
     * testing it.
     */
    public static boolean pickupVisible = false;
    public static int pickupX;
    public static int pickupY;
    /**
     * Kind of the dropped item, which is also its icon index in iconImages: 0 adds 5 coins, 1 adds
     * 30 health, 2 adds a life up to 5, 3 raises weaponLevel up to 3.
     */
    public static int pickupKind;
    /**
     * Grows by 2 for each ordinary melee hit while it is below 16 times weaponLevel, so with
     * weaponLevel 2 it stops at 32. resetGameDefaults puts it back to 16.
     */
    public static int powerMax = 16;
    /**
     * The stepSize each actor slot had before a freeze special set it to 0, indexed like actors;
     * run() copies the values back after 3 s.
     */
    public static int[] savedStepSizes = new int[50];
    /**
     * Slot index in actors chosen by findTarget for the targeted special. 0 means no target, and
     * endStage puts it back to 0.
     */
    public static int nearestActor;
    /**
     * Set by a jump from the ground and cleared by the second jump, so only one double jump is
     * allowed per jump.
     */
    public boolean jumpHeld;
    /**
     * While set, left and right input are swapped and a star is drawn over the player. run()
     * clears it once more than 3 s have passed since controlsSwapTime.
     */
    public static boolean controlsSwapped;
    public static boolean waterFlag;
    /**
     * Respawn point in tiles. Script command 'Y' sets it, and scrollToStart uses it after a fall,
     * a revival or restartFlag.
     */
    public static int respawnX;
    public static int respawnY;
    /**
     * Displayed bar values. paint lowers them by 2 per frame while they exceed the real value, so
     * a hit drains the bar over several frames; pickups and healing set them directly.
     */
    public static int healthBarValue = 100;
    public static int energyBarValue = 100;
    /**
     * Number of script lines before the first '4' or 'I' command, or all lines if there is none.
     * The loading screen draws its bar as loadLine out of this many, capped at 138 px.
     */
    public int loadProgress;
    public int progressWidth;
    /**
     * Vertical positions of the hill and title images in the game-over animation;
     * resetGameDefaults puts them back to -180 and -80.
     */
    public int hillY;
    public int gameOverY;
    /**
     * Frames left for the save notice of state 107; onMenuEvent sets 15 after saving.
     */
    public int pendingTimer;
    /**
     * Frame counter for the special animations in states 20 to 22. keyPressed resets it before a
     * special and endStage resets it after one.
     */
    public int screenTick;
    /**
     * How many cut-in rows mode 2 of drawCutIn shows. It grows by one every third screenTick up to
     * 3, and endStage resets it.
     */
    public int soldiers;
    /**
     * Throwing ammunition. Key 8 spends one, and a coin drop adds 5 while the count is below 99.
     * saveGame stores it as one byte.
     */
    public static int coinCount = 0;
    /**
     * Set when loadGameState restores a save, so that endLoading applies savedDirection to the
     * player once, after the restored level has loaded.
     */
    public boolean restorePending;
    public int startCameraX;
    public int startCameraY;
    public int startPosX;
    public int startPosY;
    public int startMoveX;
    public int startMoveY;
    public byte savedDirection;
    public int sceneryCount;
    /**
     * Parallel to sceneryImages. Both hold 20 entries, so at most 20 'W' images can be placed
     * before the next level clears sceneryCount.
     */
    public String[] sceneryNames;
    public long freezeTime;
    public static long controlsSwapTime = 0L;
    public String moveDir;
    /**
     * Map bytes of the current level: 4 header bytes (columns, rows, tile width, tile height),
     * then bytesPerTile bytes per cell in row-major order, then the trigger table that startGame
     * parses. Cell byte 0 is the back layer and byte 1 the front layer. A negative byte blocks
     * movement, its absolute value minus 1 indexes tileImages, and 0 means empty.
     */
    public static byte[] mapData;
    /**
     * Contents of x.spr. Its first two bytes, read big-endian, give the number of entries in the
     * x.sps key and value tables.
     */
    public static byte[] packData;
    /**
     * Keys and values read from x.sps; both arrays are sized by the count in packData.
     */
    public static String[] spriteKeys;
    public static String[] spriteValues;
    /**
     * Bytes per actor record in x.spr: the 12 shorts that Actor reads.
     */
    public static byte actorRecordSize = 24;
    public Image[] tileImages;
    /**
     * The player actor. startGame puts it in slot 0 of actors, and the loops over enemies start at
     * 1.
     */
    public static Actor player;
    /**
     * Fixed pool of 30 slots. Slots 0 to actorCount - 1 are in use, slot 0 holding the player.
     * spawnActor appends, and removeActor closes the gap by shifting later slots down.
     */
    public static Actor[] actors = new Actor[30];
    /**
     * Slots in use, counting the player. activeCount counts spawned actors other than type 6 and
     * drops on every removal; run() treats a value of 0 or less as no enemies left.
     */
    public static int actorCount;
    public static int activeCount;
    /**
     * Bytes stored for each map cell. tileFlag and isWalkable index cells as index * 2, which
     * matches this value of 2.
     */
    public static byte bytesPerTile = 2;
    /**
     * Camera offsets in pixels, 0 or negative: a map point at x is drawn at x + mapOffsetX.
     * scrollMap moves them, and scrollToStart resets them to 0 before walking to the respawn
     * point.
     */
    public static int mapOffsetX;
    public static int mapOffsetY;
    /**
     * Name of the script running when startGame ran. saveGame stores it so that loadGameState can
     * reload the same script with a '6' line.
     */
    public String levelScript;
    /**
     * Trigger table read from the map: tileIds holds cell indexes and tileNames the script each
     * cell runs when the player enters it. findTile searches it.
     */
    public String[] tileNames;
    public int[] tileIds;
    /**
     * Map size in tiles and tile size in pixels, the first four bytes of mapData.
     */
    public static int mapColumns;
    public static int mapRows;
    public static int tileWidth;
    public static int tileHeight;
    /**
     * Whole tiles that fit on screen, from screenW / tileWidth and screenH / tileHeight.
     * visibleColumns and tileCountX add one for a partly visible tile.
     */
    public int columnCount;
    public int rowCount;
    /**
     * Cache for cachedImages: up to maxCached paths, each with its split frames. clearActors
     * empties it.
     */
    public static byte cachedCount;
    public static byte maxCached = 50;
    public static String[] cachedPaths = new String[maxCached];
    public static Image[][] cachedFrames = new Image[maxCached][1];
    public static int lastActorIndex;
    /**
     * Cell index of the last point canPlaceActor tested, and whether that point blocked. Both
     * describe the most recent call only.
     */
    public int tileFlagIndex;
    public boolean blocked;
    /**
     * Read cursor into mapData, used by readByte while startGame parses the map.
     */
    public int readPosition;
    /**
     * Frame counters. mainTick restarts in showLoading and paces the title animation. animTicks
     * restarts in endLoading and drives two-frame animations. idleTicks is reset on key presses in
     * play, and tickCounter selects the control hint.
     */
    public static int mainTick;
    public static int animTicks;
    public static int idleTicks;
    public static int tickCounter;
    /**
     * Archive last requested by loadMap, even when it was already open; loadScriptFile copies it
     * into scriptPak for saving.
     */
    public String pendingPak;
    /**
     * Cell the player's centre was on after the previous step of moveBy; a trigger runs only when
     * the centre enters a different cell.
     */
    public int lastTile;
    public String tileSetName;
    public String scriptPak;
    /**
     * Archive currently open. loadMap skips reloading when asked for the same name, so resetGame
     * and loadGameState set it to " " to force the next load.
     */
    public String currentPak;
    /**
     * Last id handed out by spawnActor, reset to 0 by startGame; script commands refer to actors
     * by these ids.
     */
    public int actorId;
    public int tileCountExtra;
    public static long lastAttackTime;
    public static long lastDirectionTime;
    public static long throwReleaseTime;
    public static long lastHitTime;
    /**
     * Counts attack presses that each come within 800 ms of the previous one, capped at 4; only
     * counts 0, 2 and 4 start an attack.
     */
    public int attackCombo;
    /**
     * Enemy hits landed less than 800 ms apart. Once it exceeds 9, a boss in range attacks at once
     * and the count restarts.
     */
    public static int hitStreak = 0;
    /**
     * Number of special attacks available, 1 to 3. It sizes the special-selection grid and the HUD
     * icons, and a type-3 pickup raises it.
     */
    public static int weaponLevel = 3;
    /**
     * Frames of random offset still to apply to the tile layers, or of hill shaking on the
     * game-over screen.
     */
    public int shakeFrames;
    public static Sprite sprite;
    /**
     * Energy each special costs, by selection index. keyPressed refuses a special the player
     * cannot pay for, and the HUD greys the icon of any special that costs more than
     * player.energy.
     */
    public static int[] weaponCosts = {35, 45, 100};
    public static byte maxScenery = 20;
    public int stageCounter;
    public static Image[] sceneryImages = new Image[maxScenery];
    public static Image stageBackground;
    public static int[] sceneryX = new int[maxScenery];
    public static int[] sceneryY = new int[maxScenery];
    /**
     * Shift applied to the scenery images. It changes by 1 px for every 5 horizontal camera
     * scrolls, so scenery lags behind the tiles.
     */
    public int parallaxOffset;
    /**
     * Net count of horizontal camera scrolls: it goes up for rightward and down for leftward
     * scrolls. parallaxOffset moves whenever it lands on a multiple of 5.
     */
    public int mapShiftCount;
    public ItemGrid pauseMenu;
    public ItemGrid textDialog;
    public ItemGrid mainMenu;
    public ItemGrid superMenu;
    /**
     * Duration of the current text box in ms and the time elapsed. run() adds frameDelay each
     * frame in state 14 and closes the box once textTicks reaches textTarget.
     */
    public int textTarget;
    public int textTicks;
    public static String[] dialogLines;
    public boolean mapLoaded;
    public String loadingText;
    /**
     * Index of the next script line stepScript will run. gotoLabel and the '9' command move it; a
     * jump lands on the label line, so execution continues after it.
     */
    private static int loadLine;
    private static Vector scriptLines;
    /**
     * Script variables as Variable objects, created by '7' commands. saveGame stores only their
     * values, by position, so loading depends on var.s declaring them in the same order.
     */
    public static Vector variables;
    /**
     * Script runner state. 3 runs one line per frame, 4 pauses it while a text, a respawn or a
     * spawn is in progress, and 5 means the script has finished or is idle. moveBy runs trigger
     * scripts only in state 5.
     */
    public static int loadState;
    public String scriptName;
    public int unusedInt3;
    /**
     * Frames left of the player's hurt flashing. While it is above 0, paint toggles player.flashOn
     * each frame; when it reaches 0, attackReady becomes true again.
     */
    public static int flashTicks = 0;
    public long lastTime;
    /**
     * False while the player is invulnerable after a hit; hitTest applies damage only when it is
     * true.
     */
    public static boolean attackReady = true;
    public boolean spareFlag;
    public int spareInt;
    /**
     * Clearing it ends run(); the loop then stops the music and calls GameMidlet.quit().
     */
    public boolean gameLoopRunning;
    public MidiPlayer bgMusic;
    public MidiPlayer menuMusic;
    public boolean quitRequested;
    /**
     * Chosen on the main menu: new game (false) or continue (true), entered by run() in state 99.
     */
    public boolean loadSave;
    /**
     * True while enemies are frozen by a special; run() restores their step sizes once freezeTime
     * is more than 3 s old.
     */
    public boolean freezeActive;
    public static int attackCount;
    public static int frameLock;

    /**
     * Sets up fields, restores the sound settings, opens the first archive and starts the game
     * thread. Archives, music and images are loaded by run() on its first frame, in state 100.
     */
    public MainCanvas() {
        bannerWidth = 120;
        bannerHeight = 64;
        introText = "\u672c\u53f7\u7ec8\u8eab\u6c38\u4e45\u4eab\u53d7\u6e38\u620f\u4e50\u8da3\u9700\u5f00\u542f\u672c\u6e38\u620f\u6b63\u7248,\u53ea\u9700\u53d1\u90012\u6761\u77ed\u4fe1\u79d8\u7c4d,\u6bcf\u67612\u5143(\u4e0d\u542b\u901a\u4fe1\u8d39).\u5408\u8ba1\u82b1\u8d394\u5143!.\u5ba2\u670d\u7535\u8bdd\uff1a020-12345678\uff0c\u5de6\u8f6f\u952e \u786e\u5b9a \u53f3\u8f6f\u952e \u9000\u51fa\n& \u8d85\u7ecf\u5178\u6f2b\u753b\u6539\u7f16\u6e38\u620f\u706b\u5f71\u5fcd\u8005\uff01\u7acb\u5fd7\u8981\u5f53\u706b\u5f71\u7684\u9e23\u4eba\uff0c\u9047\u4e0a\u4e86\u524d\u6240\u672a\u6709\u7684\u5371\u673a\uff01\u80fd\u5426\u89e3\u6551\u6728\u53f6\u6751\uff0c\u5c31\u770b\u4f60\u7684\u8eab\u624b\uff01\u7ecf\u5178\u6f2b\u753b\u6539\u53d8\u624b\u6e38\u624b\u611f\u534e\u4e3d\u6280\u80fd\u4e30\u5bcc\u4e0d\u53ef\u4e0d\u8bd5\uff01";
        connection = new SmsPayment();
        selectedText = "";
        spareCounter = 0;
        bgMode = 0;
        hillY = -180;
        gameOverY = -80;
        pendingTimer = 0;
        sceneryNames = new String[20];
        freezeTime = 0L;
        moveDir = "";
        pendingPak = null;
        currentPak = new String(" ");
        stageCounter = 0;
        mapLoaded = true;
        unusedInt3 = 0;
        lastTime = 0L;
        spareFlag = false;
        spareInt = 0;
        gameLoopRunning = true;
        bgMusic = null;
        menuMusic = null;
        quitRequested = false;
        // Full-screen mode is set before getWidth() is read, so the width read next reflects
        // full-screen mode.
        setFullScreenMode(true);
        // Only the width follows the device; both heights are fixed at 320.
        screenWidth = screenW = getWidth();
        screenH = 320;
        screenHeight = 320;
        ResourceArchive.init();
        try {
            // Record 1 of "ST" holds the two sound bytes. An empty store is seeded with both bytes
            // set to 1, which turns music on. Any error leaves the static defaults in place.
            recordStore = RecordStore.openRecordStore("ST", true);
            if (recordStore.getNumRecords() > 0) {
                soundSettings = recordStore.getRecord(1);
            } else {
                byte[] settings = soundSettings;
                soundSettings[1] = 1;
                settings[0] = 1;
                recordStore.addRecord(soundSettings, 0, soundSettings.length);
            }
            recordStore.closeRecordStore();
        } catch (Throwable t1) {
        }
        // Registered before any ItemGrid is built, so that menu selections reach onMenuEvent.
        ItemGrid.listener = this;
        packFile = new ResourceArchive("/ma.pak", true);
        try {
            logoImage = Image.createImage("/sp.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // run() sees state 100 on its first frame and opens the remaining archives and music
        // there.
        gameState = 100;
        frameDelay = 100;
        // The thread starts last, once every field it reads has been set.
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Stores soundOn2 and saveCount in record 1 of "hyn73": a boolean byte followed by a 4-byte
     * big-endian int, 5 bytes in all. The record is created on first use. loadRecord reads the
     * same order, and failures are only printed.
     */
    public void saveRecord() {
        try {
            recordStore = RecordStore.openRecordStore("hyn73", true);
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            dataStream.writeBoolean(soundOn2);
            dataStream.writeInt(saveCount);
            byte[] data = byteStream.toByteArray();
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, data, 0, data.length);
            } else {
                recordStore.addRecord(data, 0, data.length);
            }
            dataStream.close();
            byteStream.close();
            recordStore.closeRecordStore();
        } catch (Exception e) {
            System.out.println("Can't save Role RMS");
        }
    }

    /**
     * Reads back what saveRecord wrote; when the store is empty, soundOn2 and saveCount keep their
     * current values.
     */
    public void loadRecord() {
        try {
            recordStore = RecordStore.openRecordStore("hyn73", true);
            if (recordStore.getNumRecords() > 0) {
                ByteArrayInputStream byteStream = new ByteArrayInputStream(recordStore.getRecord(1));
                DataInputStream dataStream = new DataInputStream(byteStream);
                soundOn2 = dataStream.readBoolean();
                saveCount = dataStream.readInt();
                byteStream.close();
                dataStream.close();
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
            System.out.println("Can't load Role RMS");
        }
    }

    // '&' starts the highlighted part of the text
    public String[] splitText(String text, int maxWidth) {
        int lastIndex = 0;
        int x = 0;
        int lineWidth = 0;
        int lineIndex = 0;
        Vector textLines = new Vector();
        // A trailing '\n' is added so the loop flushes the last line. Widths are summed per
        // character in smallFont, and a line also ends before the character that takes the sum to
        // maxWidth or more. The '&' and '\n' characters themselves are dropped.
        String str = new StringBuffer().append(text).append('\n').toString();
        for (int i = 0; i < str.length(); i++) {
            lineWidth += smallFont.charWidth(str.charAt(i));
            // Example: "ab&cd" with a wide limit gives ["ab", "cd"] and highlightLine 0.
            // "xy\nab&cd" gives ["xy", "ab", "cd"] and highlightLine 1, so drawTextScreen draws
            // "ab" and "cd" in red.
            if (lineWidth >= maxWidth || str.charAt(i) == '&' || str.charAt(i) == '\n') {
                textLines.addElement(new String(str.substring(lastIndex, i)));
                lastIndex = i;
                if (str.charAt(i) == '\n') {
                    lastIndex++;
                }
                if (str.charAt(i) == '&') {
                    lastIndex++;
                    highlightLine = lineIndex;
                }
                lineIndex++;
                lineWidth = 0;
            }
        }
        String[] arrStr = new String[textLines.size()];
        for (int j = 0; j < textLines.size(); j++) {
            arrStr[j] = (String) textLines.elementAt(j);
        }
        return arrStr;
    }

    /**
     * Paints the payment text screen of states 88 to 90: a scrolling banner, introText, the
     * soft-key labels and the scroll arrows. While textMode is 1 it adds a full-screen sending
     * overlay on top.
     */
    public void drawTextScreen(Graphics g) {
        g.setFont(smallFont);
        g.setColor(0);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (bannerImage == null) {
            bannerImage = loadImage("/d.png");
        }
        g.fillRect(0, 0, screenWidth, 165);
        scrollOffset++;
        secondScrollOffset++;
        // With c = ((screenWidth - 120) >> 1) + 120, the right edge of the banner window, this
        // test reduces to scrollOffset > 300, so the first copy's x runs from c - 600 to c before
        // wrapping. The second test reduces to secondScrollOffset > 600. Shift binds looser than
        // minus, so on a 240-wide screen the window spans x 60 to 180.
        if (-300 + (screenWidth - 120 >> 1) + 120 + scrollOffset > (screenWidth - 120 >> 1) + 120) {
            scrollOffset = -300;
        }
        if (-600 + (screenWidth - 120 >> 1) + 120 + secondScrollOffset > (screenWidth - 120 >> 1) + 120) {
            secondScrollOffset = 0;
        }
        // Clipping to the window shows only a 120 by 64 slice of the wide banner image.
        g.setClip(screenWidth - 120 >> 1, 3, 120, 64);
        g.drawImage(bannerImage, -300 + (screenWidth - 120 >> 1) + 120 + scrollOffset, 3, 0);
        g.setClip(screenWidth - 120 >> 1, 3, 120, 64);
        g.drawImage(bannerImage, -600 + (screenWidth - 120 >> 1) + 120 + secondScrollOffset, 3, 0);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(65280);
        g.drawLine(0, 74, screenWidth, 74);
        // Re-split on every paint with 50 px of margin; highlightLine is refreshed as a side
        // effect.
        pageLines = splitText(introText, screenWidth - 50);
        // Text is clipped between the divider at y 74 and the soft-key row, so scrolled lines
        // don't cover either of them.
        g.setClip(0, 76, screenWidth, screenHeight - smallFont.getHeight() - 5 - 74 + 2);
        for (int line = 0; line < pageLines.length; line++) {
            // The colour is never reset inside the loop. Lines before highlightLine use the green
            // left over from the divider, and every line from highlightLine on is red.
            if (line == highlightLine && line != 0) {
                g.setColor(16711680);
            }
            // Anchor 17 is TOP | HCENTER, which centres each line on the screen.
            g.drawString(pageLines[line], screenWidth >> 1, 77 + line * smallFont.getHeight() - textScroll, 17);
        }
        g.setClip(0, screenHeight - smallFont.getHeight() - 6, screenWidth, screenHeight);
        g.setColor(16711680);
        // Labels for the left and right soft keys, drawn in the row kept clear of the text.
        g.drawString("\u662f", 2, screenHeight - smallFont.getHeight() - 5, 0);
        g.drawString("\u5426", screenWidth - smallFont.stringWidth("\u5426"), screenHeight - smallFont.getHeight() - 5, 0);
        g.setColor(16776960);
        // scroll arrows
        for (int i = 0; i < 5; i++) {
            g.drawLine((screenWidth - 16) / 2 + i, screenHeight - 5 + i, (screenWidth - 16) / 2 + 8 - i, screenHeight - 5 + i);
            g.drawLine((screenWidth - 16) / 2 + i, screenHeight - 10 - i, (screenWidth - 16) / 2 + 8 - i, screenHeight - 10 - i);
        }
        // While sending, the whole screen is covered: a red bar that grows 1 px a frame, with
        // dialogText on top.
        if (textMode == 1) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            sendProgress++;
            g.setColor(16711680);
            if (sendProgress > screenWidth - 20) {
                sendProgress = 0;
            }
            g.fillRect(5, screenHeight - 15, 5 + sendProgress, 5);
            String[] lines = splitText(dialogText, screenWidth - 40);
            g.setColor(16711680);
            for (int line = 0; line < lines.length; line++) {
                g.drawString(lines[line], screenWidth >> 1, line * smallFont.getHeight() + 2, 17);
            }
        }
    }

    /**
     * Returns null when the image can't be created; the failure is only printed.
     */
    public Image loadImage(String path) {
        Image image = null;
        try {
            image = Image.createImage(path);
        } catch (Exception e) {
            System.out.println("\u52a0\u56fe\u7247\u51fa\u9519\uff01");
        }
        return image;
    }

    // sends the messages on a background thread until saveLimit is reached
    public void startLoading() {
        // textMode 1 switches drawTextScreen to the sending overlay.
        textMode = 1;
        new Thread(new Runnable() {
            public void run() {
                int sent = 0;
                // Each success is counted and saved before the next send, so run(), which polls
                // saveCount and saveResult, sees progress as it happens. The first non-zero result
                // sets textMode 2 and ends the thread with saveResult still non-zero, so run()
                // does not act. If saveCount already equals saveLimit, no send is made.
                while (saveCount < saveLimit) {
                    saveResult = connection.send(textSpeed);
                    if (saveResult != 0) {
                        textMode = 2;
                        return;
                    }
                    saveCount++;
                    saveRecord();
                    sent++;
                }
            }
        }).start();
    }

    /**
     * Turning music on rebuilds bgMusic from /bg.mid and loops it; turning it off releases the
     * player and requests garbage collection. Either way, byte 0 of soundSettings is updated and
     * written back to "ST".
     */
    public void toggleSound(boolean flag) {
        if (flag) {
            soundSettings[0] = 1;
            if (bgMusic != null) {
                bgMusic.release();
            }
            bgMusic = new MidiPlayer("/bg.mid", "");
            bgMusic.play(true);
        } else {
            soundSettings[0] = 0;
            bgMusic.release();
            bgMusic = null;
            System.gc();
        }
        saveSoundSetting();
    }

    /**
     * Overwrites record 1 of "ST", which the constructor creates on first run; errors are ignored.
     */
    private void saveSoundSetting() {
        try {
            RecordStore recordstore = RecordStore.openRecordStore("ST", true);
            recordstore.setRecord(1, soundSettings, 0, soundSettings.length);
            recordstore.closeRecordStore();
        } catch (Exception exception) {
        }
    }

    /**
     * Moves from the first archive to the title screen. It frees the game-over images, cuts the
     * border pieces from the archive still open, then replaces packFile with /oe.pak for the title
     * animation, resets the player defaults and starts the menu music in state 101.
     */
    public void loadGameImages() {
        logoImage = null;
        if (hillImage != null) {
            hillImage = null;
        }
        if (gameOverImage != null) {
            gameOverImage = null;
        }
        System.gc();
        // rect.png is read before packFile is replaced below, so it comes from the archive open at
        // this point, /ma.pak after the constructor or resetGame.
        rectImages = splitImage(packFile.loadImage("/rect.png"), 8, 8);
        // The title backdrop and logos are read from the jar only when backImage is null;
        // loadGameState drops them again when play starts.
        if (backImage == null) {
            try {
                backImage = Image.createImage("/back.png");
                logoImage = Image.createImage("/logo2.png");
                logoImage2 = Image.createImage("/logo3.png");
            } catch (IOException ioexception) {
                ioexception.printStackTrace();
            }
        }
        packFile = new ResourceArchive("/oe.pak", true);
        titleFrames = splitImage(packFile.loadImage("/swk_r.png"), 56, 42);
        frogBackImage = packFile.loadImage("/color.png");
        resetGameDefaults();
        if (bgMusic == null) {
            bgMusic = new MidiPlayer("/bg.mid", "");
        }
        // Menu music starts whatever the sound setting; state 101 is the title screen, which
        // keyPressed leaves on any key.
        menuMusic.play(true);
        gameState = 101;
    }

    /**
     * Builds the five-entry main menu and its images, then enters state 19, where keyPressed
     * passes keys to mainMenu and acts on its selectedIndex.
     */
    public void loadMenuImages() {
        Image[] images = new Image[5];
        mainMenu = new ItemGrid(images, 0, 0, 1, 5);
        menuImage = packFile.loadImage("/menu.png");
        mouseImages = splitImage(packFile.loadImage("/mouse.png"), 22, 30);
        controlsSwapped = false;
        gameState = 19;
    }

    /**
     * Opens the special-attack selection: three label images, an arrow, and a grid with
     * weaponLevel entries so only unlocked specials can be chosen. The player enters state 8 and
     * gameState becomes 108, which holds enemies in place until a special is chosen or key 1 or 3
     * cancels.
     */
    public void loadSuperTextImages() {
        Image[] superTexts = new Image[weaponLevel];
        superTextImages = new Image[3];
        try {
            superTextImages[0] = Image.createImage("/supertext1.png");
        } catch (IOException ioexception) {
            ioexception.printStackTrace();
        }
        superTextImages[1] = bgPackFile.loadImage("/supertext2.png");
        superTextImages[2] = bgPackFile.loadImage("/supertext3.png");
        if (superTextArrow == null) {
            superTextArrow = bgPackFile.loadImage("/x.png");
        }
        superMenu = new ItemGrid(superTexts, 0, 0, 1, weaponLevel);
        player.state = 8;
        gameState = 108;
    }

    /**
     * Values for a fresh game: full bars, Actor.killCount of 2 (drawn as life icons), one special,
     * the base powerMax, the game-over animation at its start and no scenery.
     */
    public void resetGameDefaults() {
        healthBarValue = 100;
        energyBarValue = 100;
        Actor.killCount = 2;
        weaponLevel = 1;
        powerMax = 16;
        hillY = -180;
        gameOverY = -80;
        bgMode = 0;
        sceneryCount = 0;
    }

    /**
     * Game loop. Runs until gameLoopRunning is cleared or gameState becomes -1.
     */
    public void run() {
        while (gameLoopRunning && gameState != -1) {
            // Frame start time, used at the end to sleep only for the rest of frameDelay.
            long curTime = System.currentTimeMillis();
            // One script line per frame, and only while loadState is 3.
            stepScript();
            mainTick++;
            animTicks++;
            // A successful send result is handled here on the game thread, not on the sending
            // thread.
            if (saveResult == 0) {
                // Unlock case: once every required send has succeeded, soundOn2 is set and saved,
                // the menu is dropped and play starts as a new game.
                if (pendingState == 1 && saveCount == saveLimit) {
                    if (!soundOn2) {
                        soundOn2 = true;
                        saveRecord();
                        saveResult = 57;
                        textMode = 0;
                    }
                    pendingState = 0;
                    backImage = null;
                    mainMenu = null;
                    System.gc();
                    loadGameState(false);
                } else if (pendingState == 2) {
                    scrollToStart(respawnX, respawnY);
                    player.health = player.maxHealth;
                    healthBarValue = 100;
                    Actor.killCount = 2;
                    gameState = 11;
                    saveResult = 57;
                    pendingState = 0;
                    textMode = 0;
                }
            }
            switch (gameState) {
                case 11:
                    if (System.currentTimeMillis() - controlsSwapTime > 3000L && controlsSwapped) {
                        controlsSwapped = false;
                    }
                    updateState();
                    updatePlayer(player);
                    // Enemy logic runs only for actors inside the visible area; off-screen actors
                    // stay put.
                    for (int i = 1; i < actorCount; i++) {
                        if (isOnScreen(actors[i])) {
                            updateActorLogic(actors[i]);
                        }
                    }
                    // When no counted enemy remains, script variable isdraw moves from 5 to 2 or
                    // from 6 to 3, a value that '9' commands can test.
                    if (activeCount <= 0) {
                        if (variableValue("isdraw") == 5) {
                            setVariable("isdraw", 2);
                        } else if (variableValue("isdraw") == 6) {
                            setVariable("isdraw", 3);
                        }
                    }
                    // unfreeze the enemies after the freeze attack
                    if (System.currentTimeMillis() - freezeTime > 3000L && freezeActive) {
                        // Type 2 actors are skipped here as they are in attackAt, so they keep
                        // whatever stepSize they had.
                        for (int i = actorCount - 1; i > 0; i--) {
                            Actor actor = actors[i];
                            if (isOnScreen(actor) && actor.type != 2) {
                                actor.stepSize = savedStepSizes[i];
                            }
                        }
                        freezeTime = 0L;
                        freezeActive = false;
                    }
                    frameCounter++;
                    break;
                case 14:
                    // Text boxes are timed by adding frameDelay per frame, not by the clock; a key
                    // press in state 14 jumps textTicks to the target.
                    textTicks += frameDelay;
                    textDialog.tickScroll();
                    if (textTicks >= textTarget) {
                        nextState();
                    }
                    break;
                case 100:
                    // Runs on the first frame only: it opens the remaining archives and both music
                    // players, then loadGameImages moves on to state 101.
                    bgPackFile = new ResourceArchive("/bg.pak", true);
                    corePackFile = new ResourceArchive("/co.pak", true);
                    bgMusic = new MidiPlayer("/bg.mid", "");
                    menuMusic = new MidiPlayer("/main.mid", "");
                    loadGameImages();
                    repaint();
                    break;
                case 99:
                    // Play is entered on this thread, which also steps the script.
                    loadGameState(loadSave);
                    break;
                case 108:
                    // During special selection, enemies are updated only so that updateActorLogic
                    // can hold them in state 3 with projectiles off.
                    for (int i = 1; i < actorCount; i++) {
                        if (isOnScreen(actors[i])) {
                            updateActorLogic(actors[i]);
                        }
                    }
                    break;
                default:
                    break;
            }
            // refresh() waits for the paint to finish, so paint sees the state this frame left.
            refresh();
            try {
                // When a frame overran, the sleep time is negative; the throw is ignored and the
                // next frame starts at once.
                Thread.sleep(frameDelay - (System.currentTimeMillis() - curTime));
            } catch (Exception e) {
            }
        }
        // Quitting through gameLoopRunning stops the music before GameMidlet.quit(). Reaching -1 any
        // other way just ends the loop.
        if (!gameLoopRunning) {
            gameState = -1;
            if (bgMusic != null) {
                bgMusic.stopPlayback();
            }
            if (menuMusic != null) {
                menuMusic.stopPlayback();
            }
            GameMidlet.quit();
        }
    }

    /**
     * Music stops whenever the canvas is hidden; showNotify restarts it.
     */
    protected void hideNotify() {
        if (bgMusic != null) {
            bgMusic.stopPlayback();
        }
        if (menuMusic != null) {
            menuMusic.stopPlayback();
        }
    }

    /**
     * Restarts the music for the current state if sound is on. It clears every held-key flag
     * because releases may have been missed while hidden, and opens the pause menu if play was
     * running.
     */
    protected void showNotify() {
        if (soundSettings[0] == 1) {
            if (gameState == 11) {
                bgMusic.play(true);
            }
            if (gameState == 101 || gameState == 19) {
                menuMusic.play(true);
            }
        }
        attackHeld = false;
        rightHeld = false;
        leftHeld = false;
        throwHeld = false;
        upHeld = false;
        won = false;
        if (gameState == 11) {
            showPause();
        }
    }

    /**
     * Sums the per-character widths of font, the same measure splitText and wrapText use for
     * wrapping.
     */
    public static int textWidth(String text, Font font) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += font.charWidth(text.charAt(i));
        }
        return width;
    }

    /**
     * Skips null images; anchor 20 is TOP | LEFT.
     */
    public static void drawImage(Graphics graphics, Image image, int ax, int ay) {
        if (image != null) {
            graphics.drawImage(image, ax, ay, 20);
        }
    }

    // draws digits from a strip image; 'X' maps to the glyph after '9'
    public static void drawNumber(Graphics graphics, Image image, String text,
                                  int beginX, int beginY, int template, int align) {
        Object obj = null;
        int pH = 0;
        int w = 0;
        int intTemp = 0;
        int j = 0;
        int j1 = graphics.getClipX();
        int k1 = graphics.getClipY();
        int l1 = graphics.getClipWidth();
        int i2 = graphics.getClipHeight();
        for (int i3 = 0; i3 < text.length(); i3++) {
            // A one-character String's hashCode is that character's code, so '0' gives 48. 'X'
            // (88) is moved to 58, the code just after '9'. Glyphs are template px wide in the
            // strip: the clip shows one cell and the strip is shifted left by code - 48 cells.
            // Cells are template + align apart, so template 13 with align -1 puts digits 12 px
            // apart.
            int j2 = text.substring(i3, i3 + 1).hashCode();
            int k2 = i3 * (template + align) + beginX;
            int l2 = beginY;
            if (j2 == 88) {
                j2 = 58;
            }
            int i4 = j2 - 48;
            graphics.setClip(k2, l2, template, image.getHeight());
            // 0x10 | 4 is TOP | LEFT.
            graphics.drawImage(image, k2 - i4 * template, l2, 0x10 | 4);
        }
        // The caller's clip is restored after the last digit.
        graphics.setClip(j1, k1, l1, i2);
    }

    /**
     * Wraps the image in a new one-frame Sprite so a transform such as a mirror can be applied;
     * the Sprite is kept in the static field until the next call.
     */
    public static void drawSprite(Graphics graphics, Image image, int ax, int ay,
                                  int transform) {
        sprite = new Sprite(image, image.getWidth(), image.getHeight());
        sprite.setTransform(transform);
        sprite.setPosition(ax, ay);
        sprite.paint(graphics);
    }

    /**
     * Draws text four times in shadowColor, offset 1 px left, right, up and down, then once in
     * color on top, giving a 1 px outline. Anchor 20 is TOP | LEFT.
     */
    public static void drawOutlinedText(Graphics g, String text, int textX,
                                        int textY, int shadowColor, int color) {
        g.setColor(shadowColor);
        g.drawString(text, textX - 1, textY, 20);
        g.drawString(text, textX + 1, textY, 20);
        g.drawString(text, textX, textY - 1, 20);
        g.drawString(text, textX, textY + 1, 20);
        g.setColor(color);
        g.drawString(text, textX, textY, 20);
    }

    /**
     * Wraps text to width - 20 in textFont and centres each line on screenW, 20 px apart starting
     * at y 40. The first line is placed 6 px further right than the others.
     */
    public static void drawCenteredText(Graphics graphics, String text, int width) {
        wrappedLines = wrapText(text, width - 20);
        for (int line = 0; line < wrappedLines.length; line++) {
            if (line >= 1) {
                drawOutlinedText(graphics, wrappedLines[line], screenW / 2
                                - textFont.stringWidth(wrappedLines[line]) / 2 - 1, 40 + line * 20,
                        16777215, 10044416);
            } else {
                drawOutlinedText(graphics, wrappedLines[line], screenW / 2
                                - textFont.stringWidth(wrappedLines[line]) / 2 + 5, 40 + line * 20,
                        16777215, 10044416);
            }
        }
    }

    // white pixels become transparent in the split frames
    public static Image[] splitImage(Image image, int template, int align) {
        if (image == null) {
            return null;
        }
        // offset steps backwards by template per frame. Java's remainder and division keep the
        // sign, so srcX and srcY come out as negative draw positions that bring the wanted frame
        // under the spare image. Example, a 24 by 16 image cut 8 by 8: offsets 0, -8, -16, -24
        // draw at (0,0), (-8,0), (-16,0) and (0,-8).
        int offset = 0;
        int crossNum = image.getWidth() / template;
        int vertNum = image.getHeight() / align;
        Image[] images = new Image[crossNum * vertNum];
        int[] rgb = new int[template * align];
        Image spare = Image.createImage(template, align);
        int count = 0;
        while (count < crossNum * vertNum) {
            int srcX = offset % image.getWidth();
            int srcY = offset / image.getWidth() * align;
            Graphics g1 = spare.getGraphics();
            // The spare image is cleared to opaque white first, so transparent source areas also
            // end up white and then transparent.
            g1.setColor(16777215);
            g1.fillRect(0, 0, spare.getWidth(), spare.getHeight());
            g1.drawImage(image, srcX, srcY, 0);
            spare.getRGB(rgb, 0, template, 0, 0, template, align);
            for (int i2 = 0; i2 < rgb.length; i2++) {
                // -1 is opaque white (0xFFFFFFFF). It becomes fully transparent, and
                // createRGBImage keeps the alpha because processAlpha is true.
                if (rgb[i2] == -1) {
                    rgb[i2] = 0;
                }
            }
            images[count] = Image.createRGBImage(rgb, template, align, true);
            count++;
            offset -= template;
        }
        return images;
    }

    /**
     * Same line breaking as splitText, but in textFont, without '&' handling and usable from
     * static code. Every '\n' ends a line and is dropped, and a line also ends before the
     * character that takes its width to maxWidth or more.
     */
    public static String[] wrapText(String text, int maxWidth) {
        int lastIndex = 0;
        int x = 0;
        int lineWidth = 0;
        int lineIndex = 0;
        Vector textLines = new Vector();
        String str = new StringBuffer().append(text).append('\n').toString();
        for (int i = 0; i < str.length(); i++) {
            lineWidth += textFont.charWidth(str.charAt(i));
            if (lineWidth >= maxWidth || str.charAt(i) == '\n') {
                textLines.addElement(new String(str.substring(lastIndex, i)));
                lastIndex = i;
                if (str.charAt(i) == '\n') {
                    lastIndex++;
                }
                lineIndex++;
                lineWidth = 0;
            }
        }
        String[] arrStr = new String[textLines.size()];
        for (int j = 0; j < textLines.size(); j++) {
            arrStr[j] = (String) textLines.elementAt(j);
        }
        return arrStr;
    }

    /**
     * Starts play as a new game or from the save in "rms". Both paths free the title images, show
     * the loading screen, switch to game music, load the HUD and effect images, read the sprite
     * table, create the player and run var.s to completion. The level itself is then built by
     * script lines that run() steps one per frame from loadState 3.
     */
    public void loadGameState(boolean saveMode) {
        activeCount = 0;
        logoImage = null;
        logoImage2 = null;
        backImage = null;
        frogBackImage = null;
        titleFrames = null;
        System.gc();
        showLoading("");
        if (menuMusic != null) {
            menuMusic.stopPlayback();
        }
        if (bgMusic != null) {
            bgMusic.play(true);
        }
        barImage = packFile.loadImage("/bar.png");
        fontImage = packFile.loadImage("/number1.png");
        iconImages = splitImage(packFile.loadImage("/Icon.png"), 16, 16);
        magicIcons = splitImage(packFile.loadImage("/magicicon.png"), 20, 20);
        listImage = packFile.loadImage("/list.png");
        Actor.castEffects = splitImage(packFile.loadImage("/power.png"), 54, 40);
        Actor.smokeFrames = splitImage(packFile.loadImage("/smoking.png"), 31, 22);
        Actor.fireFrames = splitImage(packFile.loadImage("/fire.png"), 29, 34);
        Actor.sharedHurtFrames = splitImage(packFile.loadImage("/fire.png"), 29, 34);
        try {
            cutInFrames = splitImage(Image.createImage("/font.png"), 49, 47);
        } catch (IOException ioexception) {
            ioexception.printStackTrace();
        }
        starImages = splitImage(packFile.loadImage("/star.png"), 15, 12);
        packData = packFile.loadBytes("/x.spr");
        // Big-endian 16-bit count: the first byte shifted up 8 bits, OR the second masked to
        // 0..255. For example, bytes 0x01 and 0x2C give 300.
        int k2 = packData[0] << 8 | packData[1] & 0xff;
        spriteKeys = new String[k2];
        spriteValues = new String[k2];
        loadSpriteTable("/x.sps", k2, spriteKeys, spriteValues);
        player = new Actor(0, 0);
        player.species = 1;
        gameLoopRunning = true;
        attackReady = true;
        unusedInt3 = 0;
        spareFlag = false;
        mapOffsetY = 0;
        mapOffsetX = 0;
        gameState = 13;
        refresh();
        // Declares the script variables before the save is read, since restored values are
        // assigned to them by position.
        initVariables();
        if (saveMode) {
            try {
                RecordStore recordstore = RecordStore.openRecordStore("rms", true);
                // No save yet: the first level loads, as for a new game.
                if (recordstore.getNumRecords() <= 0) {
                    loadMap("/1.pak");
                    loadScriptFile("/1.s");
                    loadState = 3;
                    recordstore.closeRecordStore();
                    return;
                }
                loadState = 5;
                // Clears what var.s left, so the two restore lines added below are the whole
                // script.
                scriptLines.removeAllElements();
                currentPak = " ";
                showLoading("");
                refresh();
                byte[] abyte0 = recordstore.getRecord(1);
                ByteArrayInputStream arrinputstream = new ByteArrayInputStream(abyte0);
                DataInputStream datainputstream = new DataInputStream(arrinputstream);
                // The reads below follow the exact order and widths of saveGame; changing one side
                // means changing both.
                short k1 = datainputstream.readShort();
                // Values are matched to variables by index, so the order in var.s must not change
                // between saving and loading.
                for (int l1 = 0; l1 < k1; l1++) {
                    ((Variable) variables.elementAt(l1)).value = datainputstream.readInt();
                }
                mapOffsetX = datainputstream.readShort();
                mapOffsetY = datainputstream.readShort();
                healthBarValue = datainputstream.readShort();
                weaponLevel = datainputstream.readShort();
                powerMax = datainputstream.readShort();
                player.health = datainputstream.readShort();
                player.posX = datainputstream.readShort();
                player.posY = datainputstream.readShort();
                player.moveX = datainputstream.readShort();
                player.moveY = datainputstream.readShort();
                Actor.killCount = datainputstream.readShort();
                player.state = datainputstream.readShort();
                player.screenX = datainputstream.readShort();
                player.screenY = datainputstream.readShort();
                player.facing = datainputstream.readShort();
                player.frameIndex = datainputstream.readShort();
                player.ammo = datainputstream.readShort();
                player.shots = datainputstream.readShort();
                player.hurtFrameIndex = datainputstream.readShort();
                player.orientation = datainputstream.readByte();
                coinCount = datainputstream.readByte();
                // The archive and script names are stored as a one-byte length followed by raw
                // bytes. The length is read as a signed byte, so each name must stay below 128
                // bytes.
                byte[] abyte1 = new byte[datainputstream.readByte()];
                datainputstream.read(abyte1, 0, abyte1.length);
                scriptPak = new String(abyte1);
                byte[] abyte2 = new byte[datainputstream.readByte()];
                datainputstream.read(abyte2, 0, abyte2.length);
                String s1 = new String(abyte2);
                // Kept as the restored start position. endLoading re-applies savedDirection
                // once, through restorePending.
                startCameraX = mapOffsetX;
                startCameraY = mapOffsetY;
                startPosX = player.posX;
                startPosY = player.posY;
                startMoveX = player.moveX;
                startMoveY = player.moveY;
                savedDirection = player.orientation;
                restorePending = true;
                // The queued lines run from index 0 once loadState becomes 3 below.
                loadLine = 0;
                // Reloading goes through the script: 'M' reloads the saved archive (scriptPak,
                // see loadScriptFile) and '6' reloads the saved script.
                addScriptLine(new StringBuffer().append("M").append(scriptPak).toString());
                addScriptLine(new StringBuffer().append("6").append(s1).toString());
                datainputstream.close();
                datainputstream = null;
                arrinputstream = null;
                recordstore.closeRecordStore();
            } catch (Exception exception1) {
            }
            System.gc();
            loadState = 3;
            return;
        }
        // New game: the first level's archive and script.
        loadMap("/1.pak");
        loadScriptFile("/1.s");
        loadState = 3;
    }

    /**
     * Writes the save into record 1 of "rms". It stores the variable count and each value as an
     * int; the camera offset, health bar, weapon level, powerMax and player fields as shorts;
     * orientation and coins as bytes; then the archive and script names as length-prefixed bytes.
     * writeShort and writeByte keep only the low 16 or 8 bits. Errors are ignored.
     */
    public void saveGame() {
        try {
            ByteArrayOutputStream arroutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(arroutputstream);
            dataoutputstream.writeShort(variables.size());
            for (int i1 = 0; i1 < variables.size(); i1++) {
                dataoutputstream.writeInt(((Variable) variables.elementAt(i1)).value);
            }
            dataoutputstream.writeShort(mapOffsetX);
            dataoutputstream.writeShort(mapOffsetY);
            dataoutputstream.writeShort(healthBarValue);
            dataoutputstream.writeShort(weaponLevel);
            dataoutputstream.writeShort(powerMax);
            dataoutputstream.writeShort(player.health);
            dataoutputstream.writeShort(player.posX);
            dataoutputstream.writeShort(player.posY);
            dataoutputstream.writeShort(player.moveX);
            dataoutputstream.writeShort(player.moveY);
            dataoutputstream.writeShort(Actor.killCount);
            dataoutputstream.writeShort(player.state);
            dataoutputstream.writeShort(player.screenX);
            dataoutputstream.writeShort(player.screenY);
            dataoutputstream.writeShort(player.facing);
            dataoutputstream.writeShort(player.frameIndex);
            dataoutputstream.writeShort(player.ammo);
            dataoutputstream.writeShort(player.shots);
            dataoutputstream.writeShort(player.hurtFrameIndex);
            dataoutputstream.writeByte(player.orientation);
            dataoutputstream.writeByte(coinCount);
            dataoutputstream.writeByte(scriptPak.length());
            dataoutputstream.write(scriptPak.getBytes());
            dataoutputstream.writeByte(levelScript.length());
            dataoutputstream.write(levelScript.getBytes());
            // An existing record is replaced, so there is only one save slot.
            RecordStore recordstore = RecordStore.openRecordStore("rms", true);
            if (recordstore.getNumRecords() > 0) {
                recordstore.setRecord(1, arroutputstream.toByteArray(), 0,
                        arroutputstream.toByteArray().length);
            } else {
                recordstore.addRecord(arroutputstream.toByteArray(), 0,
                        arroutputstream.toByteArray().length);
            }
            dataoutputstream.close();
            recordstore.closeRecordStore();
        } catch (Exception exception1) {
        }
    }

    // the table is a '|' separated list of alternating keys and values
    private void loadSpriteTable(String path, int count, String[] keys, String[] values) {
        String s3 = packFile.loadText(path);
        int m = 0;
        int i = 0;
        // Every '|' closes a field. Even-numbered fields go to keys and odd ones to values, at
        // half the field number; for example "a|b|c|d|" gives keys a and c and values b and d.
        // Text after the last '|' is dropped.
        for (int j = 0; j < s3.length(); j++) {
            if (s3.charAt(j) == '|') {
                if (m % 2 == 0) {
                    keys[m / 2] = new String(s3.substring(i, j));
                } else {
                    values[m / 2] = new String(s3.substring(i, j));
                }
                m++;
                i = j + 1;
            }
        }
    }

    /**
     * Drops every actor except the player in slot 0 and empties the image cache, so frames cut
     * from an old archive can be collected. Callers set actorCount themselves; startGame sets it
     * to 1 first.
     */
    public static void clearActors() {
        for (int i = 1; i < actorCount; i++) {
            actors[i] = null;
        }
        cachedPaths = null;
        cachedFrames = null;
        cachedPaths = new String[maxCached];
        cachedFrames = new Image[maxCached][1];
        cachedCount = 0;
    }

    /**
     * The path is the key, and each path is split only once until clearActors. No more than
     * maxCached distinct paths fit.
     */
    public static Image[] cachedImages(ResourceArchive resourceArchive, String path, int width, int height) {
        int j = -1;
        for (int m = 0; m < cachedCount; m++) {
            if (path.compareTo(cachedPaths[m]) == 0) {
                j = m;
                break;
            }
        }
        // A miss cuts the image into width by height frames and stores them in the next free slot.
        // A hit returns the stored frames, whatever size was asked for.
        if (j == -1) {
            cachedPaths[cachedCount] = path;
            cachedFrames[cachedCount] = splitImage(resourceArchive.loadImage(path), width, height);
            cachedCount++;
            return cachedFrames[cachedCount - 1];
        }
        return cachedFrames[j];
    }

    /**
     * Switches to the loading state and opens archive pak. Asking for the archive already open
     * only records it in pendingPak. Otherwise tile images, actors and the old archive are
     * released before the new one is opened, so the two are not held at once.
     */
    public void loadMap(String pak) {
        gameState = 13;
        pendingPak = pak;
        if (currentPak.compareTo(pak) == 0) {
            return;
        }
        clearImages();
        clearActors();
        packFile = null;
        System.gc();
        currentPak = pak;
        packFile = new ResourceArchive(pak, true);
    }

    /**
     * First map column under the screen's left edge; with mapOffsetX -70 and 16 px tiles it is 70
     * / 16 = 4. Returns 0 before a map has set tileWidth.
     */
    public final int tileXIndex() {
        if (tileWidth <= 0) {
            return 0;
        }
        return Math.abs(mapOffsetX) / tileWidth;
    }

    /**
     * First map row under the top edge, computed from mapOffsetY the way tileXIndex is.
     */
    public final int tileRowStart() {
        if (tileHeight <= 0) {
            return 0;
        }
        return Math.abs(mapOffsetY) / tileHeight;
    }

    /**
     * One extra column is drawn unless the map's right edge lines up exactly with the screen's,
     * when the last column is complete.
     */
    public final int visibleColumns() {
        if (mapColumns * tileWidth + mapOffsetX == screenW) {
            return columnCount;
        }
        return columnCount + 1;
    }

    /**
     * Rows to draw: rowCount, plus one unless the map's bottom edge lines up exactly with the
     * screen's.
     */
    public final int tileCountX() {
        if (mapRows * tileHeight + mapOffsetY == screenH) {
            return rowCount;
        }
        return rowCount + 1;
    }

    /**
     * Looks a cell up by column and row in row-major order; index picks the layer byte, 0 for back
     * and 1 for front.
     */
    public final byte tileAt(int col, int row, int index) {
        return tileFlag(mapColumns * row + col, index);
    }

    // map data: 4 header bytes, then bytesPerTile bytes per cell
    public final byte tileFlag(int index, int byteOffset) {
        // index * 2 steps over whole cells and + 4 over the header. Math.abs makes a blocking
        // (negative) tile give its positive number. Example: the front layer of cell 13 is
        // mapData[31].
        return (byte) Math.abs(mapData[index * 2 + byteOffset + 4]);
    }

    /**
     * Returns the byte at readPosition and advances it. Bytes are signed, so values above 127 come
     * back negative.
     */
    public byte readByte() {
        byte b1 = mapData[readPosition];
        readPosition++;
        return b1;
    }

    /**
     * Builds a level for script command '3' from map file mapName in packFile and tile image
     * tileImageName. It pauses the script, resets the camera, scenery and actors (keeping the
     * player in slot 0), parses the map and cuts the tiles, then lets the script continue.
     */
    public boolean startGame(String mapName, String tileImageName) {
        loadState = 4;
        mapOffsetY = 0;
        mapOffsetX = 0;
        stageCounter = 0;
        parallaxOffset = 0;
        actorCount = 1;
        // Records the running script so that saveGame can store it.
        levelScript = this.scriptName;
        tileNames = null;
        clearActors();
        stageBackground = null;
        sceneryImages = new Image[maxScenery];
        sceneryCount = 0;
        System.gc();
        actorId = 0;
        actors[0] = player;
        player.reset();
        readPosition = 0;
        mapData = packFile.loadBytes(mapName);
        // Header: columns, rows, tile width and tile height, one signed byte each.
        mapColumns = readByte();
        mapRows = readByte();
        tileWidth = readByte();
        tileHeight = readByte();
        // Cell data stays in mapData and is read in place by tileAt and isWalkable, so the parser
        // only skips over it.
        readPosition += mapColumns * mapRows * bytesPerTile;
        // Trigger table: a count, then for each entry a big-endian 2-byte cell index, a 1-byte
        // name length and the name's bytes.
        byte b1 = readByte();
        tileNames = new String[b1];
        tileIds = new int[b1];
        int i = 0;
        for (int j4 = 0; j4 < b1; j4++) {
            int j = readByte() << 8 | readByte() & 0xff;
            byte b3 = readByte();
            tileIds[i] = j;
            String s1 = new String(mapData, readPosition, b3);
            readPosition += b3;
            tileNames[i] = s1;
            i++;
        }
        tileCountExtra = readByte();
        loadMapImages(tileImageName);
        this.tileSetName = tileImageName;
        // Whole tiles on screen, needed by visibleColumns and tileCountX; tileWidth and tileHeight
        // must be non-zero here.
        columnCount = screenW / tileWidth;
        rowCount = screenH / tileHeight;
        loadState = 3;
        return true;
    }

    public void clearImages() {
        tileImages = null;
    }

    /**
     * Cuts the tile sheet into tileWidth by tileHeight frames. The sheet comes from packFile, or
     * from corePackFile when packFile has no such image. Frame n is drawn for a cell value of n +
     * 1.
     */
    public void loadMapImages(String imageName) {
        clearImages();
        System.gc();
        Image mapImage = packFile.loadImage(imageName);
        if (mapImage == null) {
            mapImage = corePackFile.loadImage(imageName);
        }
        tileImages = splitImage(mapImage, tileWidth, tileHeight);
    }

    /**
     * Returns the trigger-table slot for cell index i, or -1. Entries with a null name never
     * match.
     */
    public int findTile(int i) {
        for (int j = 0; j < tileIds.length; j++) {
            if (i == tileIds[j] && tileNames[j] != null) {
                return j;
            }
        }
        return -1;
    }

    /**
     * Left soft key (-6), key 5 and -5 all confirm.
     */
    public static boolean isActionKey(int key) {
        if (key != -6 && key != KEY_NUM5 && key != -5) {
            return false;
        }
        return true;
    }

    /**
     * Handles key input by gameState. In play it starts attacks, dashes, throws, jumps and
     * specials. In menus it forwards keys to the current ItemGrid. On the payment screens it
     * starts sends or leaves, and on the title, game-over and ending screens any key moves on.
     */
    public void keyPressed(int key) {
        // Input is ignored while a loading backdrop is up (set by showLoading, cleared by
        // endLoading).
        if (inputBlocked) {
            return;
        }
        // the target marker swaps left and right
        if (controlsSwapped) {
            // Key 4 and left become 6 (54), and key 6 and right become 4 (52), so the switch below
            // treats them as reversed.
            if (key != KEY_NUM4 && key != -3) {
                if (key == KEY_NUM6 || key == -4) {
                    key = 52;
                }
            } else {
                key = 54;
            }
        }
        switch (gameState) {
            case 11:
                // A dead player ignores input until the state changes.
                if (player.health <= 0) {
                    break;
                }
                switch (key) {
                    case -6:
                        showPause();
                        break;
                    case -5:
                    case KEY_NUM5:
                        attackHeld = true;
                        // On the ground the attack button builds a combo: presses under 800 ms
                        // apart raise attackCombo up to 4, and only counts 0, 2 and 4 start
                        // attacks 0, 1 and 2. Example: presses at 0, 300 and 600 ms give counts 0,
                        // 1 and 2, so the third press lunges 3 steps and starts attack 1.
                        if (player.state == 0) {
                            if (System.currentTimeMillis() - lastAttackTime < 800L) {
                                attackCombo++;
                                if (attackCombo > 4) {
                                    attackCombo = 4;
                                }
                            } else {
                                attackCombo = 0;
                            }
                            lastAttackTime = System.currentTimeMillis();
                            if (attackCombo == 0) {
                                player.startAttack((byte) 0);
                                break;
                            }
                            if (attackCombo == 2) {
                                // facing 2 is left and moveBy's direction 4 moves left, so the
                                // lunge goes the way the player faces.
                                if (player.facing == 2) {
                                    moveBy(4, 3);
                                } else {
                                    moveBy(2, 3);
                                }
                                player.startAttack((byte) 1);
                                break;
                            }
                            if (attackCombo == 4) {
                                player.startAttack((byte) 2);
                            }
                            break;
                        }
                        // In the air (jump 1, double jump 14 or falling 2), the button switches to
                        // falling with bouncing set, which stops letFall from forcing state 2
                        // again during the fall.
                        if (player.state != 1 && player.state != 14 && player.state != 2) {
                            break;
                        }
                        player.setState((byte) 2);
                        player.frameIndex = 0;
                        player.bouncing = true;
                        player.tickCount = 0L;
                        break;
                    case -4:
                    case KEY_NUM6:
                        rightHeld = true;
                        // A second press within 500 ms starts a dash (state 7) facing right,
                        // unless the player is in the air; each press restarts the window.
                        if (System.currentTimeMillis() - lastDirectionTime < 500L) {
                            if (player.state != 2 && player.state != 1 && player.state != 14) {
                                player.facing = 4;
                                player.setState((byte) 7);
                            }
                        }
                        lastDirectionTime = System.currentTimeMillis();
                        break;
                    case -3:
                    case KEY_NUM4:
                        // leftHeld and rightHeld are the held-direction flags for keys 4 and 6.
                        // keyReleased clears them.
                        leftHeld = true;
                        // The same double-tap dash as key 6, facing left.
                        if (System.currentTimeMillis() - lastDirectionTime < 500L) {
                            if (player.state != 2 && player.state != 1 && player.state != 14) {
                                player.facing = 2;
                                player.setState((byte) 7);
                            }
                        }
                        lastDirectionTime = System.currentTimeMillis();
                        break;
                    case -2:
                    case KEY_NUM8:
                        // Throwing needs 500 ms since the last throw-key release, at least one
                        // coin and a standing player; it spends one coin and enters state 6.
                        if (System.currentTimeMillis() - throwReleaseTime > 500L && coinCount > 0 && player.state == 0) {
                            throwHeld = true;
                            if (--coinCount < 0) {
                                coinCount = 0;
                            }
                            player.setState((byte) 6);
                        }
                        break;
                    case -1:
                    case KEY_NUM2:
                        // From the ground this starts a jump (state 1) and arms jumpHeld.
                        if (player.state != 1 && player.state != 2 && player.state != 14 && player.state != 10) {
                            upHeld = true;
                            jumpHeld = true;
                            player.setState((byte) 1);
                            break;
                        }
                        // In the air, a second press double-jumps (state 14) while the player is
                        // still rising, or while falling if jumpHeld is still armed. Clearing
                        // jumpHeld allows only one.
                        if (player.state != 1 && (player.state != 2 || player.state == 10 || !jumpHeld)) {
                            break;
                        }
                        upHeld = true;
                        jumpHeld = false;
                        player.setState((byte) 14);
                        break;
                    case KEY_NUM1:
                    case KEY_NUM3:
                        // Keys 1 and 3 open the special selection, but only from the ground.
                        if (player.state != 1 && player.state != 2 && player.state != 14) {
                            loadSuperTextImages();
                        }
                        break;
                    default:
                        break;
                }
                updateState();
                idleTicks = 0;
                break;
            case 12:
                // State 12 resumes play and the script on any key.
                loadState = 3;
                gameState = 11;
                break;
            case 14:
                // The game thread closes the text on its next frame.
                textTicks = textTarget;
                break;
            case 18:
                // In the pause menu the grid handles navigation and reports selections through
                // onMenuEvent; the right soft key closes it.
                pauseMenu.handleKey(key);
                if (key == -7) {
                    pauseMenu = null;
                    pauseImage = null;
                    System.gc();
                    gameState = 11;
                }
                break;
            case 19:
                mainMenu.handleKey(key);
                if (isActionKey(key)) {
                    switch (mainMenu.selectedIndex()) {
                        case 0: // new game
                            // Both play entries reload "hyn73" first; without soundOn2 they lead
                            // to the text screen of state 88 instead.
                            loadRecord();
                            if (soundOn2) {
                                backImage = null;
                                mainMenu = null;
                                System.gc();
                                loadSave = false;
                                // loadSave tells state 99 to start a new game here; the continue
                                // entry sets it true to load the save.
                                gameState = 99;
                                break;
                            }
                            gameState = 88;
                            break;
                        case 1: // continue
                            loadRecord();
                            if (soundOn2) {
                                backImage = null;
                                mainMenu = null;
                                System.gc();
                                loadSave = true;
                                gameState = 99;
                                break;
                            }
                            gameState = 88;
                            break;
                        case 2:
                            // selectedIndex() is 2 here, so PageForm receives 0.
                            new PageForm(mainMenu.selectedIndex() - 2);
                            break;
                        case 3: // toggle sound
                            // This toggles the menu music only; loadGameState starts bgMusic later
                            // if it exists.
                            if (soundSettings[0] == 1) {
                                soundSettings[0] = 0;
                                menuMusic.stopPlayback();
                            } else {
                                soundSettings[0] = 1;
                                menuMusic.play(true);
                            }
                            saveSoundSetting();
                            break;
                        case 4: // quit
                            if (bgMusic != null) {
                                bgMusic.stopPlayback();
                            }
                            if (menuMusic != null) {
                                menuMusic.stopPlayback();
                            }
                            // Stopping gameLoopRunning lets run() finish and call GameMidlet.quit().
                            gameLoopRunning = false;
                            gameState = -1;
                            return;
                        default:
                            break;
                    }
                }
                if (gameState != -1) {
                    repaint();
                }
                break;
            case 88:
                // Accepting asks for 2 sends. saveCount is not reset here, so sends counted
                // earlier still count toward the limit.
                if (key == leftKeyCode) {
                    textScroll = 0;
                    saveLimit = 2;
                    textSpeed = 14;
                    startLoading();
                    pendingState = 1;
                    leftHeld = false;
                    break;
                }
                if (key == rightKeyCode) {
                    // Declining ends the game loop, which quits.
                    gameLoopRunning = false;
                    break;
                }
                if (key == upKeyCode) {
                    textScroll -= smallFont.getHeight();
                    break;
                }
                if (key == downKeyCode) {
                    textScroll += smallFont.getHeight();
                }
                break;
            case 89:
                // Revival asks for one fresh send, so saveCount restarts at 0.
                if (key == leftKeyCode) {
                    saveLimit = 1;
                    saveCount = 0;
                    textScroll = 0;
                    textSpeed = 16;
                    startLoading();
                    leftHeld = false;
                    pendingState = 2;
                    break;
                }
                if (key == rightKeyCode) {
                    // Declining revival shows the game-over screen.
                    gameState = 102;
                    break;
                }
                if (key == upKeyCode) {
                    textScroll -= smallFont.getHeight();
                    break;
                }
                if (key == downKeyCode) {
                    textScroll += smallFont.getHeight();
                }
                break;
            case 101:
                // Any key on the title screen opens the main menu.
                loadMenuImages();
                break;
            case 102:
                // Any key on the game-over or ending screen tears the game down and returns to the
                // title.
                resetGame();
                break;
            case 103:
                resetGame();
                break;
            case 108:
                superMenu.handleKey(key);
                // Keys 1 and 3 cancel the selection. They are never action keys, so the branch
                // below does not read the cleared superMenu.
                if (key == KEY_NUM1 || key == KEY_NUM3) {
                    superMenu = null;
                    superTextImages = null;
                    System.gc();
                    gameState = 11;
                    player.setState((byte) 0);
                }
                if (isActionKey(key)) {
                    // A special is used only when player.energy covers its cost; otherwise the
                    // selection stays open.
                    if (player.energy < weaponCosts[superMenu.selectedIndex()]) {
                        return;
                    }
                    // screenTick restarts for the animation. 0 is the freeze special, 1 the
                    // targeted one and 2 the one that sweeps upward.
                    screenTick = 0;
                    switch (superMenu.selectedIndex()) {
                        case 0:
                            showHelp();
                            break;
                        case 1:
                            showAbout();
                            break;
                        case 2:
                            showCredits();
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Any key release clears every held-direction and action flag, not only the released key's.
     * Releasing during a throw records the time that starts the 500 ms throw cooldown.
     */
    protected void keyReleased(int key) {
        keyCode = 4444444;
        if (gameState != -1 && player != null) {
            if (throwHeld) {
                throwReleaseTime = System.currentTimeMillis();
            }
            attackHeld = false;
            rightHeld = false;
            leftHeld = false;
            throwHeld = false;
            upHeld = false;
            won = false;
            return;
        }
    }

    /**
     * Handles selections reported by ItemGrid; only pauseMenu events are acted on.
     */
    public void onMenuEvent(Object grid, int key, int index) {
        if (grid == pauseMenu) {
            switch (index) {
                case 0: // save game
                    // After saving, the pause menu closes and state 107 shows the save notice for
                    // 15 frames.
                    saveGame();
                    pauseMenu = null;
                    pauseImage = null;
                    pendingTimer = 15;
                    gameState = 107;
                    break;
                case 1: // toggle sound
                    if (soundSettings[0] == 1) {
                        toggleSound(false);
                        break;
                    }
                    toggleSound(true);
                    break;
                case 2: // help
                    // selectedIndex() is 2 here.
                    new PageForm(pauseMenu.selectedIndex());
                    break;
                case 3: // back to game
                    pauseMenu = null;
                    pauseImage = null;
                    gameState = 11;
                    break;
                case 4: // exit game
                    // Leaving from pause tears the level down and returns to the title.
                    resetGame();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Adds i to player health, capped at maxHealth, and sets the bar to the new value at once.
     */
    public void addHealth(int i) {
        player.health += i;
        if (player.health > player.maxHealth) {
            player.health = player.maxHealth;
        }
        healthBarValue = player.health;
    }

    /**
     * Works like addHealth, but for energy. It is static so attackAt can grant 8 energy per
     * special hit.
     */
    public static void addEnergy(int amount) {
        player.energy += amount;
        if (player.energy > player.maxEnergy) {
            player.energy = player.maxEnergy;
        }
        energyBarValue = player.energy;
    }

    /**
     * Repaints and waits for the paint to complete; does nothing once the game is quitting.
     */
    public void refresh() {
        if (gameState == -1) {
            return;
        }
        repaint();
        serviceRepaints();
    }

    public void updateState() {
        switch (player.state) {
            default:
                return;
        }
    }

    /**
     * Moves the player count steps, with directions numbered as callers here use them: 2 right, 4
     * left, 3 down, 1 up. Each step checks for trigger cells, sets lastMove to the matching
     * orientation code (1 down, 2 left, 3 up, 4 right), then moves the player or camera if
     * canPlaceActor allows. Returns false if any step was blocked, but still tries the remaining
     * steps.
     */
    public boolean moveBy(int facing, int count) {
        player.setDirection(facing);
        boolean flag = true;
        for (int i = 0; i < count; i++) {
            // Cell under the centre of the player's box; canPlaceActor treats marginRight and
            // marginBottom as the box's width and height.
            int j = tileIndexOf(player.posX + player.marginLeft + player.marginRight / 2,
                    player.posY + player.marginTop + player.marginBottom / 2);
            int k = findTile(j);
            // entering a trigger tile runs its script
            if (k != -1 && lastTile != j && loadState == 5) {
                // The trigger runs only when the centre enters a new cell while no script is
                // running (loadState 5). Its script is loaded by name from the current archive and
                // starts on the next frame.
                loadScript(packFile, new StringBuffer().append("/").append(tileNames[k]).toString());
                loadState = 3;
            }
            lastTile = j;
            if (facing == 2) {
                player.lastMove = 4;
            }
            if (facing == 4) {
                player.lastMove = 2;
            }
            if (facing == 3) {
                player.lastMove = 1;
            }
            if (facing == 1) {
                player.lastMove = 3;
            }
            if (canPlaceActor(player)) {
                moveCamera(facing);
            } else {
                flag = false;
            }
        }
        return flag;
    }

    /**
     * Probes one step down by switching the actor to orientation 1; bosses (species 2 with isBoss)
     * never fall. When the step is free the orientation stays 1, otherwise the old one is
     * restored.
     */
    private boolean canFall(Actor actor) {
        if (actor.species == 2 && actor.isBoss) {
            return false;
        }
        byte dir = actor.orientation;
        actor.setOrientation(1);
        if (canPlaceActor(actor)) {
            return true;
        }
        actor.orientation = dir;
        return false;
    }

    /**
     * Lets an unsupported actor fall. The player (id 0) goes through moveBy so the camera
     * follows; others use moveActor. Landing resets the actor to state 0.
     */
    private boolean letFall(Actor actor, int steps) {
        if (canFall(actor)) {
            if (actor.id == 0 && !player.bouncing) {
                actor.setState((byte) 2);
            }
            if (actor.id == 0) {
                moveBy(3, steps);
            } else {
                // Other actors move 4 steps down, whatever steps is.
                moveActor(actor, 1, 4);
            }
            return true;
        }
        actor.setState((byte) 0);
        return false;
    }

    /**
     * Moves the player steps in the held direction and faces that way; left wins when both are
     * held.
     */
    private void handleDirection(int steps) {
        if (leftHeld) {
            moveBy(4, steps);
            player.facing = 2;
        } else if (rightHeld) {
            moveBy(2, steps);
            player.facing = 4;
        }
    }

    /**
     * Deducts the cost of special index from energy; keyPressed has already checked that the
     * player can pay.
     */
    private void payWeapon(int index) {
        player.energy -= weaponCosts[index];
    }

    /**
     * Per-frame player movement by state: 0 standing, 1 jump, 2 falling, 3 walking, 7 dashing, 8
     * special selection, 14 double jump. Falling is the only state that can end in a respawn or
     * the revival screen.
     */
    private void updatePlayer(Actor a) {
        switch (a.state) {
            case 0:
                // Standing: with no floor a fall starts; on the floor fallSpeed is reset to 10 so
                // the next fall starts slow. A held direction starts walking.
                if (canFall(a)) {
                    a.setState((byte) 2);
                } else {
                    a.fallSpeed = 10;
                }
                if (!leftHeld && !rightHeld) {
                    break;
                }
                a.setState((byte) 3);
                break;
            case 1:
                // Rises riseSpeed per frame until stateTimer reaches jumpHeight, then falls.
                // fallSpeed restarts at 10.
                if (a.stateTimer < a.jumpHeight) {
                    moveBy(1, a.riseSpeed);
                    a.stateTimer += a.riseSpeed;
                } else {
                    a.setState((byte) 2);
                    a.fallSpeed = 10;
                }
                // Jumping keeps horizontal control at twice the walking speed.
                handleDirection(a.moveSpeed * 2);
                break;
            case 2:
                // fallSpeed grows by 1 per frame up to fallSpeedLimit - 1.
                if (a.fallSpeed < a.fallSpeedLimit - 1) {
                    a.fallSpeed++;
                }
                if (!letFall(a, a.fallSpeed)) {
                    // fell off the bottom of the map
                    if (a.posY + a.frameHeight >= tileHeight * mapRows - 3) {
                        // Falling past the map's bottom respawns the player at respawnX, respawnY
                        // with full health and costs one life. With none left, the revival text
                        // replaces introText and state 89 opens.
                        scrollToStart(respawnX, respawnY);
                        Actor.killCount--;
                        a.health = a.maxHealth;
                        healthBarValue = 100;
                        if (Actor.killCount <= 0) {
                            introText = "\u5f00\u542f\u6b7b\u4ea1\u590d\u6d3b\u529f\u80fd\uff0c\u53ea\u9700\u53d1\u9001\u77ed\u4fe1\u79d8\u7c4d1\u6761(2\u5143/\u6761,\u4e0d\u542b\u901a\u4fe1\u8d39)\u5373\u53ef\u83b7\u5f97";
                            gameState = 89;
                        }
                    } else {
                        // The player landed: the fall effect and the bounce end, and letFall has
                        // already set state 0.
                        a.resetEffect();
                        player.bouncing = false;
                    }
                }
                handleDirection(a.moveSpeed * 2);
                break;
            case 3:
                // Walking: losing the floor starts a fall, and releasing both directions stops.
                if (canFall(a)) {
                    a.setState((byte) 2);
                    break;
                }
                if (!leftHeld && !rightHeld) {
                    a.setState((byte) 0);
                }
                handleDirection(a.moveSpeed);
                break;
            // Dashing at dashSpeed in the facing direction ends on a wall, on a loss of floor or
            // when no direction is held.
            case 7: {
                if (canFall(a)) {
                    a.setState((byte) 2);
                    break;
                }
                boolean mobile;
                if (player.facing == 2) {
                    mobile = moveBy(4, a.dashSpeed);
                } else {
                    mobile = moveBy(2, a.dashSpeed);
                }
                if (mobile && (leftHeld || rightHeld)) {
                    break;
                }
                a.setState((byte) 0);
                break;
            }
            case 8:
                // During special selection the player moves to state 13 unless won is set.
                if (!won) {
                    a.setState((byte) 13);
                }
                break;
            case 14:
                // Same as state 1, but it rises to doubleJumpHeight.
                if (a.stateTimer < a.doubleJumpHeight) {
                    moveBy(1, a.riseSpeed);
                    a.stateTimer += a.riseSpeed;
                } else {
                    a.setState((byte) 2);
                    a.fallSpeed = 10;
                }
                handleDirection(a.moveSpeed * 2);
                break;
            default:
                break;
        }
    }

    /**
     * Per-frame enemy behaviour. Nothing happens during the targeted special (21), and during
     * special selection (108) enemies are held walking with projectiles off. Type 6 only toggles
     * active every 30 ticks and type 2 walkers go to updateGuard. Other types patrol, chase and
     * attack depending on distance, type, power and agility.
     */
    public void updateActorLogic(Actor a) {
        if (gameState == 21) {
            return;
        }
        if (gameState == 108) {
            a.projectileActive = false;
            a.setState((byte) 3);
            return;
        }
        if (a.type == 6) {
            a.walkFrames = a.specialFrames;
            a.frameIndex = 0;
            // tickCount % 30 == 29 flips active once in every 30 ticks.
            if (a.tickCount % 30L == 29L) {
                a.active = !a.active;
            }
            return;
        }
        switch (a.state) {
            // Whichever branch runs, the actor leaves state 0 in walking state 3; the floor check
            // only resets fallSpeed when the actor stands on something.
            case 0:
                if (canFall(a)) {
                    a.setState((byte) 2);
                } else {
                    a.fallSpeed = 10;
                }
                a.setState((byte) 3);
                break;
            case 2: {
                letFall(a, a.fallSpeedLimit);
                break;
            }
            case 3:
                if (canFall(a)) {
                    a.setState((byte) 2);
                    break;
                }
                if (a.type == 2) {
                    updateGuard(a);
                    return;
                }
                // Walking enemies turn around every 20 frames, a simple patrol.
                if (frameCounter % 20 == 19) {
                    flipActor(a);
                }
                // Type 8 regains 3 health each frame while walking.
                if (a.type == 8) {
                    a.health += 3;
                }
                // Chase range is strength * 3 px horizontally; types 2 and 3 also need the player
                // within 10 px vertically. In range, the enemy turns toward the player.
                if (Math.abs(player.screenX - a.screenX) < a.strength * 3
                        && (a.screenY > player.screenY - 10 && a.screenY < player.screenY + 10 || a.type != 3
                        && a.type != 2)) {
                    if (player.screenX - a.screenX > 0) {
                        a.orientation = 4;
                        a.facing = 4;
                    } else {
                        a.orientation = 2;
                        a.facing = 2;
                    }
                    // Ordinary types (below 7) within 30 + power * 2 px stop, and attack (state 5)
                    // when frameCounter is a multiple of 100 - agility; agility 70 means once
                    // every 30 frames.
                    if (Math.abs(player.screenX - a.screenX) < 30 + a.power * 2 && player.health > 0
                            && a.flashOn && a.type < 7) {
                        a.speed = 0;
                        if (frameCounter % (100 - a.agility) == 0) {
                            a.setState((byte) 5);
                        }
                    } else if (Math.abs(player.screenX - a.screenX) < 80 + a.power * 2 && player.health > 0
                            && a.type >= 7 && a.flashOn) {
                        a.speed = 0;
                        if (frameCounter % (100 - a.agility) == 0 || hitStreak > 9) {
                            hitStreak = 0;
                            a.finished = false;
                            if (frameCounter % 10 == 0 && a.type == 9
                                    && Math.abs(player.screenX - a.screenX) < 60 + a.power * 2
                                    && player.health > 0) {
                                a.setState((byte) 16);
                            } else if (frameCounter % 10 > 0 && frameCounter % 10 <= 5
                                    && Math.abs(player.screenX - a.screenX) < 70 + a.power * 2
                                    && Math.abs(player.screenX - a.screenX) > 30 + a.power * 2
                                    && player.health > 0) {
                                a.setState((byte) 15);
                            } else if (Math.abs(player.screenX - a.screenX) < 30 + a.power * 2
                                    && player.health > 0) {
                                a.setState((byte) 5);
                            } else {
                                a.speed = 2;
                            }
                        }
                    } else {
                        a.speed = 2;
                    }
                } else {
                    // Out of range, the enemy patrols at speed 1.
                    a.speed = 1;
                }
                // turn around at ledges
                if (a.facing == 2 && a.species == 1 && a.type != 2 && a.type != 5) {
                    // isWalkable true means the cell below the foot does not block, so there is no
                    // floor there. Facing left tests the cell under posX; facing right tests the
                    // one or two cells to its right. Species other than 1 and types 2 and 5 don't
                    // turn.
                    if (isWalkable(tileIndexOf(a.posX, a.posY + a.frameHeight))) {
                        flipActor(a);
                    }
                } else if (a.facing == 4 && a.species == 1 && a.type != 2 && a.type != 5
                        && (isWalkable(tileIndexOf(a.posX, a.posY + a.frameHeight) + 1)
                        || isWalkable(tileIndexOf(a.posX, a.posY + a.frameHeight) + 2))) {
                    flipActor(a);
                }
                // Moves speed steps in orientation, each step checked by canPlaceActor.
                moveActor(a, a.orientation, a.speed);
                break;
            default:
                break;
        }
    }

    /**
     * Reverses facing and orientation together, between left (2) and right (4).
     */
    private void flipActor(Actor a) {
        if (a.facing == 4) {
            a.orientation = 2;
            a.facing = 2;
        } else {
            a.orientation = 4;
            a.facing = 4;
        }
    }

    /**
     * Closes the text box: it clears the timer, lets the script continue and returns to the state
     * showText interrupted. If that state was itself 14, play resumes.
     */
    private void nextState() {
        textTicks = 0;
        textDialog = null;
        loadState = 3;
        if (gameState == savedState) {
            gameState = 11;
        } else {
            gameState = savedState;
        }
        refresh();
    }

    /**
     * Applies the player's hit at point (x, y). An enemy matches when the point lies in its screen
     * box widened by width px to the left and height px upward. Types 2 and 6 are never hit. In
     * state 20 the hit freezes instead of damaging.
     */
    public static void attackAt(int x, int y, int width, int height) {
        attackCount++;
        // Runs downward over the enemy slots so that k matches the savedStepSizes entry run()
        // restores.
        for (int k = actorCount - 1; k > 0; k--) {
            Actor actor = actors[k];
            if (isOnScreen(actor) && actor.type != 2 && actor.type != 6) {
                // In freeze mode the hit box is not tested; every on-screen target is frozen.
                if (gameState == 20) {
                    // freeze attack stops the enemies
                    savedStepSizes[k] = actor.stepSize;
                    actor.stepSize = 0;
                } else {
                    if (actor.health > 0) {
                        // The two branches are the same except for the drop position: 10 px right
                        // of posX when facing right, 10 px left when facing left.
                        if (player.facing == 4) {
                            if (x > actor.screenX - width && x < actor.screenX + actor.frameWidth
                                    && y > actor.screenY - height && y < actor.screenY + actor.frameHeight) {
                                actor.showEffect = true;
                                // Damage depends on the player's state. State 4 deals power for
                                // attackType 2 and damage otherwise, and gives 8 energy. Other
                                // melee deals damage and raises powerMax. A throw (state 6 or an
                                // active projectile) deals 110 to types below 7 and 70 to the
                                // others.
                                if (player.state == 4) {
                                    if (player.attackType == 2) {
                                        actor.health -= player.power;
                                    } else {
                                        actor.health -= player.damage;
                                    }
                                    addEnergy(8);
                                } else if (player.state != 6 && !player.projectileActive) {
                                    actor.health -= player.damage;
                                    if (powerMax < 16 * weaponLevel) {
                                        powerMax += 2;
                                    }
                                } else if (actor.type < 7) {
                                    actor.health -= 110;
                                } else {
                                    actor.health -= 70;
                                }
                                if (player.state == 7) {
                                    player.setState((byte) 0);
                                }
                                // A kill sets stepSize 2 for the death motion and may leave a
                                // drop. Ordinary species-1 enemies drop with a 1 in 5 chance,
                                // since random.nextInt() % 5 is 0 for a fifth of all ints,
                                // negatives included. The kind is coins for 0 to 3, a life for 4
                                // and health for 5 to 9. Types 7 and 8 always drop a weapon
                                // upgrade.
                                if (actor.health <= 0) {
                                    actor.stepSize = 2;
                                    if (actor.type <= 6 && actor.species == 1) {
                                        if (random.nextInt() % 5 == 0) {
                                            pickupVisible = true;
                                            pickupX = actor.posX + 10;
                                            pickupY = actor.posY + actor.frameHeight - 35;
                                            int l = Math.abs(random.nextInt() % 10);
                                            if (l < 4) {
                                                pickupKind = 0;
                                            } else if (l == 4) {
                                                pickupKind = 2;
                                            } else {
                                                pickupKind = 1;
                                            }
                                        }
                                    } else if (actor.type == 7 || actor.type == 8) {
                                        pickupVisible = true;
                                        pickupX = actor.posX;
                                        pickupY = actor.posY + actor.frameHeight - 35;
                                        pickupKind = 3;
                                    }
                                    actor.setState((byte) 9);
                                } else {
                                    // A surviving enemy is hurt (state 10); hits under 800 ms
                                    // apart build hitStreak.
                                    if (System.currentTimeMillis() - lastHitTime < 800L) {
                                        hitStreak++;
                                    } else {
                                        hitStreak = 0;
                                    }
                                    lastHitTime = System.currentTimeMillis();
                                    actor.setState((byte) 10);
                                }
                                player.projectileActive = false;
                            }
                        } else if (x > actor.screenX - width && x < actor.screenX + actor.frameWidth
                                && y > actor.screenY - height && y < actor.screenY + actor.frameHeight) {
                            actor.showEffect = true;
                            if (player.state == 4) {
                                if (player.attackType == 2) {
                                    actor.health -= player.power;
                                } else {
                                    actor.health -= player.damage;
                                }
                                addEnergy(8);
                            } else if (player.state != 6 && !player.projectileActive) {
                                actor.health -= player.damage;
                                if (powerMax < 16 * weaponLevel) {
                                    powerMax += 2;
                                }
                            } else if (actor.type < 7) {
                                actor.health -= 110;
                            } else {
                                actor.health -= 70;
                            }
                            if (player.state == 7) {
                                player.setState((byte) 0);
                            }
                            if (actor.health <= 0) {
                                actor.stepSize = 2;
                                if (actor.type <= 6 && actor.species == 1) {
                                    if (random.nextInt() % 5 == 0) {
                                        pickupVisible = true;
                                        pickupX = actor.posX - 10;
                                        pickupY = actor.posY + actor.frameHeight - 35;
                                        int l = Math.abs(random.nextInt() % 10);
                                        if (l < 4) {
                                            pickupKind = 0;
                                        } else if (l == 4) {
                                            pickupKind = 2;
                                        } else {
                                            pickupKind = 1;
                                        }
                                    }
                                } else if (actor.type == 7 || actor.type == 8) {
                                    pickupVisible = true;
                                    pickupX = actor.posX;
                                    pickupY = actor.posY + actor.frameHeight - 35;
                                    pickupKind = 3;
                                }
                                actor.setState((byte) 9);
                            } else {
                                if (System.currentTimeMillis() - lastHitTime < 800L) {
                                    hitStreak++;
                                } else {
                                    hitStreak = 0;
                                }
                                lastHitTime = System.currentTimeMillis();
                                actor.setState((byte) 10);
                            }
                            player.projectileActive = false;
                        }
                    }
                    // With no hit for 800 ms, the streak starts over.
                    if (System.currentTimeMillis() - lastHitTime > 800L) {
                        hitStreak = 0;
                    }
                }
            }
        }
    }

    // damage 0 picks up a dropped item, otherwise the player is hit
    public static boolean hitTest(int x, int y, int w, int h, int damage) {
        if (damage == 0) {
            // Facing right, the box spans x from screenX - w to screenX + 35; facing left, it is
            // the last 35 px of the frame widened by w. Vertically it runs from screenY - h to the
            // frame's bottom. Example: screenX 100 facing right with w 22 accepts x strictly
            // between 78 and 135.
            if (player.facing == 4) {
                if (x > player.screenX - w && x < player.screenX + 35
                        && y < player.screenY + player.frameHeight && y > player.screenY - h) {
                    // Collecting applies the item, caps health at maxHealth, updates the bar and
                    // removes the drop.
                    if (pickupKind == 0) {
                        if (coinCount < 99) {
                            coinCount += 5;
                        } else {
                            coinCount = 99;
                        }
                    } else if (pickupKind == 1) {
                        player.health += 30;
                    } else if (pickupKind == 2) {
                        if (Actor.killCount < 5) {
                            Actor.killCount++;
                        } else {
                            Actor.killCount = 5;
                        }
                    } else if (weaponLevel < 3) {
                        weaponLevel++;
                    }
                    if (player.health > player.maxHealth) {
                        player.health = player.maxHealth;
                    }
                    healthBarValue = player.health;
                    pickupVisible = false;
                    return true;
                }
            } else if (x > player.screenX + player.frameWidth - 35 - w
                    && x < player.screenX + player.frameWidth && y < player.screenY
                    + player.frameHeight && y > player.screenY - h) {
                if (pickupKind == 0) {
                    if (coinCount < 99) {
                        coinCount += 5;
                    } else {
                        coinCount = 99;
                    }
                } else if (pickupKind == 1) {
                    player.health += 30;
                } else if (pickupKind == 2) {
                    if (Actor.killCount < 5) {
                        Actor.killCount++;
                    } else {
                        Actor.killCount = 5;
                    }
                } else if (weaponLevel < 3) {
                    weaponLevel++;
                }
                if (player.health > player.maxHealth) {
                    player.health = player.maxHealth;
                }
                healthBarValue = player.health;
                pickupVisible = false;
                return true;
            }
            return false;
        }
        // Damage lands only while attackReady is set and the player is alive. A hit starts 20
        // flashing frames and pushes the player away from the side the box centre is on. It ends
        // in state 9 at 0 health or less, otherwise in state 10.
        if (attackReady && player.health > 0) {
            if (player.facing == 4) {
                if (x > player.screenX - w && x < player.screenX + 35 && y < player.screenY + player.frameHeight
                        && y > player.screenY - h) {
                    attackReady = false;
                    flashTicks = 20;
                    player.showEffect = true;
                    if (x + w / 2 > player.screenX + player.frameWidth / 2) {
                        player.movingRight = false;
                    } else {
                        player.movingRight = true;
                    }
                    player.health -= damage;
                    if (player.health <= 0) {
                        controlsSwapped = false;
                        player.setState((byte) 9);
                    } else {
                        player.setState((byte) 10);
                    }
                    won = false;
                    return true;
                }
                return false;
            }
            if (x > player.screenX + player.frameWidth - 35 - w && x < player.screenX + player.frameWidth
                    && y < player.screenY + player.frameHeight && y > player.screenY - h) {
                attackReady = false;
                flashTicks = 20;
                player.showEffect = true;
                if (x + w / 2 > player.screenX + player.frameWidth / 2) {
                    player.movingRight = false;
                } else {
                    player.movingRight = true;
                }
                player.health -= damage;
                if (player.health <= 0) {
                    controlsSwapped = false;
                    player.setState((byte) 9);
                } else {
                    player.setState((byte) 10);
                }
                won = false;
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Draws the screen for gameState. The play states draw the world and HUD and also run
     * per-frame effects, such as bar draining, flashing, pickups, respawn and the special
     * animations, so those advance with painting. Exceptions are printed and the frame is dropped.
     */
    protected void paint(Graphics g2) {
        try {
            g2.setFont(textFont);
            g2.setColor(185, 89, 10);
            switch (gameState) {
                case 11:
                case 18:
                case 20:
                case 21:
                case 22:
                case 108: {
                    int yOffset = 0;
                    int xOffset = 0;
                    // Skipped until startGame has set the tile sizes.
                    if (tileWidth != 0 && tileHeight != 0 && gameState != 13) {
                        // bgMode picks the backdrop. 0 draws the stage image anchored bottom-left
                        // 32 px above the screen bottom (0x20 | 4 is BOTTOM | LEFT). 4 fills the
                        // screen cyan with the image at the top. 1 to 3 paint a sky colour over
                        // the top half, plus the stage image.
                        if (bgMode == 0) {
                            g2.drawImage(stageBackground, 0, screenH - 32, 0x20 | 4);
                        } else if (bgMode == 4) {
                            g2.setColor(65535);
                            g2.fillRect(0, 0, screenW, screenH);
                            g2.drawImage(stageBackground, 0, 0, 20);
                        } else {
                            if (bgMode == 1) {
                                g2.setColor(10744317);
                            } else if (bgMode == 2) {
                                g2.setColor(5503481);
                            } else if (bgMode == 3) {
                                g2.setColor(11136252);
                            }
                            g2.fillRect(0, 0, screenW, screenH / 2);
                            if (stageBackground != null) {
                                g2.drawImage(stageBackground, 0, screenH - 32, 0x20 | 4);
                            }
                        }
                        // Scenery is shifted by parallaxOffset and drawn only while it overlaps
                        // the screen.
                        if (sceneryImages[0] != null) {
                            for (int i = 0; i < sceneryCount; i++) {
                                if (sceneryX[i] + parallaxOffset > -sceneryImages[i].getWidth()
                                        && sceneryX[i] + parallaxOffset < screenW) {
                                    drawImage(g2, sceneryImages[i], sceneryX[i] + parallaxOffset,
                                            sceneryY[i]);
                                }
                            }
                        }
                        // Shaking offsets both tile layers by random amounts strictly between -i
                        // and i, with i at most 3 and shrinking over the last frames.
                        if (shakeFrames > 0) {
                            int i = 3;
                            if (shakeFrames < 3) {
                                i = shakeFrames;
                            }
                            xOffset = random.nextInt() % i;
                            yOffset = random.nextInt() % i;
                            shakeFrames--;
                        }
                        // Back layer: visible cells with a non-zero byte 0. Tile n + 1 draws frame
                        // n at its map position plus the camera offset and shake.
                        for (int i = tileRowStart(); i < tileRowStart() + tileCountX(); i++) {
                            for (int j = tileXIndex(); j < tileXIndex() + visibleColumns(); j++) {
                                if (i < mapRows && j < mapColumns && i >= 0 && j >= 0 && tileAt(j, i, 0) != 0) {
                                    drawImage(g2, tileImages[tileAt(j, i, 0) - 1], j * tileWidth + mapOffsetX + xOffset,
                                            i * tileHeight + mapOffsetY + yOffset);
                                }
                            }
                        }
                        // Water shows once the player's posY reaches 190: two rows of 120 px tiles
                        // above the status bar, whose frames swap every other animTick.
                        if (waterFlag && player.posY >= 190) {
                            int heightValue = screenH - barImage.getHeight();
                            if (animTicks % 2 == 0) {
                                for (int i = 0; i < waterImages.length; i++) {
                                    g2.drawImage(waterImages[0], i * 120,
                                            heightValue - waterImages[0].getHeight() * 2 + 3, 20);
                                }
                                for (int i = 1; i >= 0; i--) {
                                    g2.drawImage(waterImages[1], i * 120, heightValue - waterImages[1].getHeight(), 20);
                                }
                            } else {
                                for (int i = 0; i < waterImages.length; i++) {
                                    g2.drawImage(waterImages[1], i * 120,
                                            heightValue - waterImages[1].getHeight() * 2 + 3, 20);
                                }
                                for (int i = 1; i >= 0; i--) {
                                    g2.drawImage(waterImages[0], i * 120, heightValue - waterImages[0].getHeight(), 20);
                                }
                            }
                        }
                        // blink while invulnerable
                        if (flashTicks > 0) {
                            player.flashOn = !player.flashOn;
                            flashTicks--;
                        } else if (player.state != 13) {
                            attackReady = true;
                            player.flashOn = true;
                        }
                        if (restartFlag) {
                            freezeActive = false;
                            controlsSwapped = false;
                            coinCount = 0;
                            scrollToStart(respawnX, respawnY);
                            healthBarValue = 100;
                            flashTicks = 20;
                            player.flashOn = true;
                            restartFlag = false;
                            player.setState((byte) 0);
                        }
                        // Actors are drawn from the last slot down, so the player in slot 0 is
                        // drawn last, over the enemies.
                        for (int index = actorCount - 1; index >= 0; index--) {
                            Actor actor = actors[index];
                            if (isOnScreen(actor) && actor.id != 0) {
                                actor.paint(g2, mapOffsetX, mapOffsetY);
                                // Types 7 and up get a 28 px health bar over the head, yellow on
                                // red for 28 * health / maxHealth px; 50 of 200 health fills 7 px.
                                if (actor.id != 0 && actor.type >= 7 && actor.state != 12) {
                                    g2.setColor(0);
                                    g2.drawRect(actor.screenX + (actor.frameWidth - 28) / 2, actor.screenY - 7, 29, 5);
                                    g2.setColor(255, 0, 0);
                                    g2.fillRect(actor.screenX + 1 + (actor.frameWidth - 28) / 2, actor.screenY - 6, 28, 4);
                                    g2.setColor(255, 255, 0);
                                    g2.fillRect(actor.screenX + 1 + (actor.frameWidth - 28) / 2, actor.screenY - 6,
                                            28 * actor.health / actor.maxHealth, 4);
                                }
                            } else if (actor.id == 0) {
                                actor.paint(g2, mapOffsetX, mapOffsetY);
                                if (controlsSwapped) {
                                    g2.drawImage(starImages[animTicks % 2], actor.screenX + 10, actor.screenY - 13, 20);
                                }
                            }
                            // An actor that reaches the map's bottom edge is removed. removeActor
                            // shifts only slots above index, which this downward loop has already
                            // drawn.
                            if (actor.posY + actor.frameHeight >= tileHeight * mapRows - 3 && index != 0) {
                                actor.health = 0;
                                actor.flashOn = false;
                                removeActor(actor.id);
                            }
                            if (actor.species == 2 && actor.health <= 0) {
                                actor.isBoss = false;
                            }
                        }
                    }
                    // The drop is drawn in screen space and tested for collection here each frame,
                    // through hitTest with damage 0.
                    if (pickupVisible) {
                        drawSprite(g2, iconImages[pickupKind], pickupX + mapOffsetX, pickupY + mapOffsetY,
                                Sprite.TRANS_NONE);
                        hitTest(pickupX + mapOffsetX, pickupY + mapOffsetY, 22, 26, 0);
                    }
                    // The front layer (byte 1) is drawn after the actors, so it covers them.
                    for (int i = tileRowStart(); i < tileRowStart() + tileCountX(); i++) {
                        for (int j = tileXIndex(); j < tileXIndex() + visibleColumns(); j++) {
                            if (i < mapRows && j < mapColumns && i >= 0 && j >= 0 && tileAt(j, i, 1) != 0) {
                                drawImage(g2, tileImages[tileAt(j, i, 1) - 1], j * tileWidth + mapOffsetX + xOffset,
                                        i * tileHeight + mapOffsetY + yOffset);
                            }
                        }
                    }
                    // Status area: one icon per life in Actor.killCount, three background slots
                    // (magic icon 6), then one icon per unlocked special, greyed (frame + 3) when
                    // energy is short.
                    g2.drawImage(listImage, 0, screenH - listImage.getHeight(), 20);
                    for (int j = 0; j < Actor.killCount; j++) {
                        g2.drawImage(iconImages[2], 8 + 17 * j, screenH - 23, 20);
                    }
                    for (int j = 0; j < 3; j++) {
                        g2.drawImage(magicIcons[6], 98 + j * 23, screenH - 26, 20);
                    }
                    for (int j = 0; j < weaponLevel; j++) {
                        if (player.energy >= weaponCosts[j]) {
                            g2.drawImage(magicIcons[j], 98 + j * 23, screenH - 26, 20);
                        } else {
                            g2.drawImage(magicIcons[j + 3], 98 + j * 23, screenH - 26, 20);
                        }
                    }
                    drawImage(g2, barImage, 0, 0);
                    // The health bar drains by 2 per frame down to the real value. The dark
                    // rectangle covers the lost part from x 77 leftward; with maxHealth 100 and a
                    // shown value of 60 it is 20 px wide, from x 57.
                    if (healthBarValue > player.health) {
                        healthBarValue -= 2;
                    }
                    g2.setColor(121, 0, 0);
                    if (healthBarValue >= 0) {
                        g2.fillRect(77 - 50 * (player.maxHealth - healthBarValue) / 100, 3,
                                50 * (player.maxHealth - healthBarValue) / 100, 4);
                    } else {
                        g2.fillRect(27, 3, 49, 4);
                    }
                    // The energy bar drains the same way.
                    if (energyBarValue > player.energy) {
                        energyBarValue -= 2;
                    }
                    g2.setColor(8864);
                    if (energyBarValue >= 0) {
                        g2.fillRect(69 - 42 * (player.maxEnergy - energyBarValue) / 100, 11,
                                42 * (player.maxHealth - energyBarValue) / 100, 4);
                    } else {
                        g2.fillRect(27, 11, 42, 4);
                    }
                    g2.setColor(16711680);
                    if (animTicks % 20 == 19) {
                        tickCounter++;
                    }
                    g2.drawString(controlTexts[tickCounter % 5], 2, barImage.getHeight() + 2, 20);
                    if (pauseImage != null) {
                        drawPanel(g2, pauseImage, 50, 120, pauseMenu.selectedIndex(), true);
                        if (pauseMenu.selectedIndex() == 3) {
                            g2.drawImage(mouseImages[soundSettings[0]], 87, 174, 20);
                        } else {
                            g2.drawImage(mouseImages[soundSettings[0]], 87, 174, 20);
                        }
                    }
                    // Coin count: an icon, an 'X' glyph and the number from the digit strip, 12 px
                    // per digit.
                    if (coinCount > 0) {
                        g2.drawImage(iconImages[0], screenW - 60, 4, 20);
                        drawNumber(g2, fontImage, "X", screenW - 40, 4, 13, -1);
                        drawNumber(g2, fontImage, new StringBuffer().append("").append(coinCount).toString(),
                                screenW - 25, 4, 13, -1);
                    }
                    // Selection arrow over the chosen special's slot, 23 px per slot, with its
                    // label above the status bar.
                    if (gameState == 108) {
                        g2.drawImage(superTextArrow, 97 + superMenu.selectedIndex() * 23, screenH - 26, 20);
                        g2.drawImage(superTextImages[superMenu.selectedIndex()], 88 + superMenu.selectedIndex() * 23,
                                screenH - listImage.getHeight() - superTextImages[0].getHeight() - 2, 20);
                    }
                    if (gameState == 20) {
                        // Special 0: 14 frames of hearts, then every on-screen enemy is frozen.
                        // run() restores them 3 seconds later through freezeActive.
                        if (++screenTick < 15) {
                            g2.setColor(16281792);
                            g2.fillRect(0, 0, screenW, screenH);
                            // Seven rows of three hearts, 70 px apart, with odd rows shifted 35
                            // px; the heart frames alternate each tick.
                            for (int row = 0; row < 7; row++) {
                                int rowShift;
                                if (row % 2 == 0) {
                                    rowShift = 0;
                                } else {
                                    rowShift = 35;
                                }
                                for (int col = 0; col < 3; col++) {
                                    g2.drawImage(heartImages[screenTick % 2], col * 70 + rowShift, row * 36, 20);
                                }
                            }
                            drawCutIn(g2, 0);
                            int colorFrame;
                            if (screenTick % 6 <= 2) {
                                colorFrame = 0;
                            } else {
                                colorFrame = 1;
                            }
                            g2.drawImage(colorImages[colorFrame], (screenW - colorImages[0].getWidth()) / 2,
                                    screenW - listImage.getHeight() - 32, 20);
                        } else {
                            freezeTime = System.currentTimeMillis();
                            freezeActive = true;
                            // In state 20, attackAt ignores the box and freezes every on-screen
                            // target; endStage then returns to play.
                            attackAt(0, 0, screenW, screenH);
                            endStage();
                        }
                    }
                    // Targeted special on a black screen. Ticks 0 to 7 show a sliding cut-in, 8 to
                    // 15 the cast frames spreading apart, 16 to 23 two attack frames either side
                    // with a 1 by 1 hit at the target's position each tick; endStage runs at 24.
                    if (gameState == 21) {
                        g2.setColor(0);
                        g2.fillRect(0, 0, screenW, screenH);
                        screenTick++;
                        Actor target = actors[nearestActor];
                        // From tick 8, the target's evade frame is drawn mirrored in the middle.
                        if (player.attackFrames != null && screenTick >= 8) {
                            drawSprite(g2, target.evadeFrames[0], (screenW - player.attackFrames[0].getWidth()) / 2 + 5,
                                    screenW - listImage.getHeight() - 32, mirrorTransform);
                        }
                        if (screenTick < 8) {
                            drawCutIn(g2, 1);
                        } else if (screenTick < 16) {
                            g2.drawImage(player.castFrames[0], 30 + (screenTick - 8) * 2,
                                    screenW - listImage.getHeight() - 32, 20);
                            g2.drawImage(player.castFrames[0], 30 - (screenTick - 8) * 2,
                                    screenW - listImage.getHeight() - 32, 20);
                        } else if (screenTick >= 16 && screenTick < 24) {
                            g2.drawImage(player.attackFrames[(screenTick - 16) % 4],
                                    (screenW - player.attackFrames[0].getWidth()) / 2 - 30,
                                    screenW - listImage.getHeight() - 32, 20);
                            drawSprite(g2, player.attackFrames[(screenTick - 16) % 4],
                                    (screenW - player.attackFrames[0].getWidth()) / 2 + 30,
                                    screenW - listImage.getHeight() - 32, mirrorTransform);
                            attackAt(target.screenX, target.screenY, 1, 1);
                        } else if (screenTick >= 24 && screenTick < 25) {
                            endStage();
                        }
                    }
                    // Sweeping special. Ticks 1 to 11 show the cut-in, up to 39 the image rises 5
                    // px per tick from below the screen, up to 43 it rests, then the screen
                    // flashes white and red until endStage at 47. Each tick hits a band of the
                    // image's height at screenH - screenTick * 5, e.g. y 220 at tick 20 on a 320
                    // px screen.
                    if (gameState == 22) {
                        if (++screenTick < 12) {
                            drawCutIn(g2, 2);
                        } else if (screenTick <= 39) {
                            g2.drawImage(frogImage, 0, screenH - (screenTick - 6) * 5, 20);
                        } else if (screenTick <= 43) {
                            g2.drawImage(frogImage, 0, screenH - frogImage.getHeight(), 20);
                        } else {
                            if (screenTick % 2 == 0) {
                                g2.setColor(16777215);
                            } else {
                                g2.setColor(16711680);
                            }
                            g2.fillRect(0, 0, screenW, screenH);
                            g2.drawImage(frogImage, 0, screenH - frogImage.getHeight(), 20);
                            if (screenTick == 47) {
                                endStage();
                            }
                        }
                        if (frogImage != null) {
                            attackAt(0, screenH - screenTick * 5, screenW, frogImage.getHeight());
                            return;
                        }
                    }
                    return;
                }
                // Loading screen: black, the loading text and, once loadProgress is over 5, a bar
                // of loadLine * 138 / loadProgress px; 10 of 40 lines gives 34 px. repaint() keeps
                // it redrawing while loading.
                case 13:
                    g2.setColor(0);
                    g2.fillRect(0, 0, screenW, screenH);
                    if (loadingText != null) {
                        drawCenteredText(g2, loadingText, screenW);
                    }
                    g2.setColor(16777215);
                    g2.drawString("加载中...", 5, 5, 20);
                    if (loadProgress <= 0) {
                        break;
                    }
                    progressWidth = loadLine * 138 / loadProgress;
                    if (progressWidth > 138) {
                        progressWidth = 138;
                    }
                    if (loadProgress > 5) {
                        drawFrame(g2, 18, screenW - 35, progressWidth + 5, 32, 14741712);
                    }
                    repaint();
                    return;
                case 14:
                    if (textDialog != null) {
                        textDialog.paint(g2);
                    }
                    return;
                // Main-menu panel; the mouse frame shows the sound setting.
                case 19:
                    g2.setColor(0);
                    g2.fillRect(0, 0, screenW, screenH);
                    if (mainMenu != null) {
                        drawPanel(g2, menuImage, 50, 120, mainMenu.selectedIndex(), true);
                        if (mainMenu.selectedIndex() == 3) {
                            g2.drawImage(mouseImages[soundSettings[0]], 134, 173, 20);
                            return;
                        }
                        g2.drawImage(mouseImages[soundSettings[0]], 134, 173, 20);
                    }
                    return;
                case 88:
                case 89:
                case 90:
                    drawTextScreen(g2);
                    return;
                case 101:
                    // Title animation: the character frame advances every second mainTick and
                    // slides in from the right 2 px per frame until titleScroll reaches screenW +
                    // 52. Once it has passed the left edge, the static image is drawn instead. The
                    // two logos alternate with the frame.
                    if (mainTick % 2 == 0 && ++frameIndex > titleFrames.length - 1) {
                        frameIndex = 0;
                    }
                    g2.setColor(0);
                    g2.fillRect(0, 0, screenW, screenH);
                    g2.drawImage(backImage, (screenW - backImage.getWidth()) / 2,
                            (getHeight() - backImage.getHeight()) / 2, 20);
                    if (frameIndex % 2 == 0) {
                        g2.drawImage(logoImage, screenW - titleScroll + 50, screenH - 150, 20);
                    } else {
                        g2.drawImage(logoImage2, screenW - titleScroll + 50, screenH - 150, 20);
                    }
                    if (screenW - titleScroll > 0) {
                        drawSprite(g2, titleFrames[frameIndex], screenW - titleScroll,
                                screenH - titleFrames[0].getHeight(), 2);
                    } else {
                        g2.drawImage(frogBackImage, 0, screenH - frogBackImage.getHeight(), 20);
                    }
                    if (titleScroll < screenW + 52) {
                        titleScroll += 2;
                    }
                    return;
                case 102:
                    System.out.println("进来了");
                    // The game-over images are loaded on the first paint of state 102 and dropped
                    // by loadGameImages.
                    if (hillImage == null) {
                        hillImage = packFile.loadImage("/5hill.png");
                    }
                    if (gameOverImage == null) {
                        gameOverImage = packFile.loadImage("/gameover.png");
                    }
                    g2.setColor(822083583);
                    g2.fillRect(0, 0, 240, 320);
                    drawSprite(g2, hillImage, 45, hillY + 60, Sprite.TRANS_NONE);
                    drawSprite(g2, gameOverImage, 45, gameOverY + 30, Sprite.TRANS_NONE);
                    g2.setColor(0);
                    // Reaching y 40 starts 10 frames of shaking.
                    if (hillY == 40) {
                        System.out.println("进来了eeeeeeeeeee");
                        shakeFrames = 10;
                    }
                    // The hill drops 10 px per frame and shakes for 10 frames as it lands, then
                    // the title image drops 5 px per frame, then the prompt appears.
                    if (hillY < 50) {
                        hillY += 10;
                    } else if (gameOverY < 15) {
                        gameOverY += 5;
                    } else {
                        g2.drawString("按任意键返回!", 80, 250, 0);
                    }
                    if (shakeFrames > 0) {
                        // While shaking, the hill sits at 50 plus a random offset strictly within
                        // the remaining shake frames.
                        hillY = 50 + random.nextInt() % shakeFrames--;
                    }
                    return;
                case 103: {
                    // Ending screen: a translucent overlay and four lines centred with textWidth.
                    fillRGBRect(g2, 1358954495, 0, 0, getWidth(), getHeight());
                    g2.setColor(255, 0, 0);
                    String str1 = "“哟，我赢了”鸣人成";
                    g2.drawString(str1, (screenW - textWidth(str1, textFont)) / 2, 50, 0);
                    String str2 = "功的击败大蛇丸，保护";
                    g2.drawString(str2, (screenW - textWidth(str2, textFont)) / 2, 70, 0);
                    String str3 = "了自己的村庄...";
                    g2.drawString(str3, (screenW - textWidth(str3, textFont)) / 2, 90, 0);
                    String str4 = "敬请期待《火影鸣人II》";
                    g2.drawString(str4, (screenW - textWidth(str4, textFont)) / 2, 160, 0);
                    return;
                }
                case 107:
                    // Save notice: a box drawn for pendingTimer frames, then back to play.
                    if (pendingTimer > 0) {
                        g2.setColor(16777215);
                        g2.fillRoundRect(58, 80, 80, 25, 15, 15);
                        g2.setColor(16711680);
                        g2.drawRoundRect(58, 80, 80, 25, 15, 15);
                        g2.drawString("保存成功", 65, 83, 0);
                        pendingTimer--;
                        return;
                    }
                    gameState = 11;
                    return;
                default:
                    return;
            }
            return;
        } catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }

    // checks the collision box of the actor against blocking tiles after one step
    public boolean canPlaceActor(Actor actor) {
        // The player cannot step off the right edge of the screen while facing right.
        if (actor.screenX > screenW - actor.frameWidth && actor.facing == 4) {
            return false;
        }
        tileFlagIndex = -1;
        blocked = false;
        int unusedOffset = 0;
        // (xx, yy) is the top-left of the collision box, the frame position plus marginLeft and
        // marginTop; (a, b) is the frame position. Both move one stepSize in orientation: 1 down,
        // 2 left, 3 up, 4 right. Example: posX 100, marginLeft 6, stepSize 4 and orientation 2
        // give xx 102 and a 96.
        int xx = actor.posX + actor.marginLeft;
        int yy = actor.posY + actor.marginTop;
        int a = actor.posX;
        int b = actor.posY;
        switch (actor.orientation) {
            case 1:
                yy += actor.stepSize;
                b += actor.stepSize;
                break;
            case 2:
                xx -= actor.stepSize;
                a -= actor.stepSize;
                break;
            case 3:
                yy -= actor.stepSize;
                b -= actor.stepSize;
                break;
            case 4:
                xx += actor.stepSize;
                a += actor.stepSize;
                break;
            default:
                break;
        }
        // The moved frame must lie fully inside the map, strictly short of the right and bottom
        // edges. Otherwise the step is refused, and for the player lastActorIndex is cleared.
        if (a >= 0 && b >= 0 && a + actor.frameWidth < mapColumns * tileWidth
                && b + actor.frameHeight < mapRows * tileHeight) {
            // Nine points of the box are tested: the four corners, the four edge midpoints and the
            // centre. The first blocking cell sets blocked and tileFlagIndex and refuses the step.
            int tileX = tileIndexOf(xx + actor.marginRight / 2, yy);
            tileFlagIndex = tileX;
            if (!isWalkable(tileX)) {
                blocked = true;
                return false;
            }
            tileX = tileIndexOf(xx + actor.marginRight / 2, yy + actor.marginBottom);
            tileFlagIndex = tileX;
            if (!isWalkable(tileX)) {
                blocked = true;
                return false;
            }
            tileX = tileIndexOf(xx, yy + actor.marginBottom / 2);
            tileFlagIndex = tileX;
            if (!isWalkable(tileX)) {
                blocked = true;
                return false;
            }
            tileX = tileIndexOf(xx + actor.marginRight, yy + actor.marginBottom / 2);
            tileFlagIndex = tileX;
            if (!isWalkable(tileX)) {
                blocked = true;
                return false;
            }
            tileX = tileIndexOf(xx, yy);
            tileFlagIndex = tileX;
            if (!isWalkable(tileX)) {
                blocked = true;
                return false;
            }
            tileX = tileIndexOf(xx + actor.marginRight, yy);
            tileFlagIndex = tileX;
            if (!isWalkable(tileX)) {
                blocked = true;
                return false;
            }
            tileX = tileIndexOf(xx + actor.marginRight, yy + actor.marginBottom);
            tileFlagIndex = tileX;
            if (!isWalkable(tileX)) {
                blocked = true;
                return false;
            }
            tileX = tileIndexOf(xx, yy + actor.marginBottom);
            tileFlagIndex = tileX;
            if (!isWalkable(tileX)) {
                blocked = true;
                return false;
            }
            tileX = tileIndexOf(xx + actor.marginRight / 2, yy + actor.marginBottom / 2);
            tileFlagIndex = tileX;
            if (!isWalkable(tileX)) {
                blocked = true;
                return false;
            }
            return true;
        }
        if (actor.id == 0) {
            lastActorIndex = -1;
        }
        return false;
    }

    /**
     * Sets the actor's orientation and moves it steps times by stepSize that way. canPlaceActor
     * checks each step, and a refused step leaves the position unchanged.
     */
    public void moveActor(Actor actor, int direction, int steps) {
        actor.orientation = (byte) direction;
        for (int i = 0; i < steps; i++) {
            if (canPlaceActor(actor)) {
                switch (actor.orientation) {
                    case 1:
                        actor.posY += actor.stepSize;
                        break;
                    case 2:
                        actor.posX -= actor.stepSize;
                        break;
                    case 3:
                        actor.posY -= actor.stepSize;
                        break;
                    case 4:
                        actor.posX += actor.stepSize;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // a negative tile byte marks a blocking tile
    public static boolean isWalkable(int index) {
        // Both layer bytes of the cell are checked. An index outside mapData throws, and the catch
        // treats that cell as open.
        try {
            for (int i = 0; i < bytesPerTile; i++) {
                if (mapData[index * 2 + i + 4] < 0) {
                    return false;
                }
            }
            return true;
        } catch (Exception exception) {
            return true;
        }
    }

    /**
     * Row-major cell index of a map pixel; with 16 px tiles and 30 columns, (40, 35) is row 2,
     * column 2, which is cell 62.
     */
    public static int tileIndexOf(int posX, int posY) {
        return posY / tileHeight * mapColumns + posX / tileWidth;
    }

    /**
     * Map-space overlap test between the actor's frame and the screen; with mapOffsetX -300 and a
     * 240 px screen, an actor overlapping x 300 to 540 counts as visible.
     */
    public static boolean isOnScreen(Actor actor) {
        if (actor.posX + actor.frameWidth > Math.abs(mapOffsetX)
                && actor.posY + actor.frameHeight > Math.abs(mapOffsetY)
                && actor.posX < Math.abs(mapOffsetX) + screenW
                && actor.posY < Math.abs(mapOffsetY) + screenH) {
            return true;
        }
        return false;
    }

    /**
     * True when the player's centre (moveX and moveY plus half the frame) is at or past the screen
     * middle toward direction; e.g. direction 2 on a 240-wide screen needs centre x of 120 or
     * more. The camera scrolls only then.
     */
    public boolean isSideVisible(int direction) {
        int centerX = player.moveX + player.frameWidth / 2;
        int centerY = player.moveY + player.frameHeight / 2;
        int halfWidth = screenW / 2;
        int halfHeight = screenH / 2;
        if (direction == 2) {
            if (centerX < halfWidth) {
                return false;
            }
            return true;
        }
        if (direction == 4) {
            if (centerX > halfWidth) {
                return false;
            }
            return true;
        }
        if (direction == 3) {
            if (centerY < halfHeight) {
                return false;
            }
            return true;
        }
        if (direction == 1) {
            if (centerY > halfHeight) {
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Returns null when none matches.
     */
    public Actor findActorById(int id) {
        try {
            // A miss gives -1, indexing actors with it throws, and the catch turns that into null.
            int j = indexOfActor(id);
            return actors[j];
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Linear search over the used slots; returns -1 when no actor has the id.
     */
    public static int indexOfActor(int id) {
        for (int j = 0; j < actorCount; j++) {
            if (actors[j].id == id) {
                return j;
            }
        }
        return -1;
    }

    /**
     * Scrolls the camera by scrollAmount in direction (2 right, 4 left, 3 down, 1 up) and returns
     * true if it moved.
     */
    public boolean scrollMap(int direction, int scrollAmount) {
        // a living boss behind the player locks the camera
        for (int i = actorCount - 1; i >= 1; i--) {
            Actor actor = actors[i];
            // The lock needs an on-screen boss (type 7 or more) with health left, placed left of
            // the player. The player must also be more than 50 px from the left edge and higher on
            // screen than the boss.
            if (isOnScreen(actor) && actor.type >= 7 && actor.screenX < player.screenX
                    && actor.health > 0 && player.screenX > 50 && player.screenY < actor.screenY) {
                return false;
            }
        }
        switch (direction) {
            case 1:
                if (mapOffsetY < 0) {
                    mapOffsetY += scrollAmount;
                    return true;
                }
                return false;
            case 2:
                // With scrollAmount subtracted on both sides, this allows scrolling while
                // mapOffsetX > screenW - map width; for a 960 px map on a 240 px screen, until
                // mapOffsetX reaches -720.
                if (mapOffsetX - scrollAmount > screenW - mapColumns * tileWidth - scrollAmount) {
                    mapOffsetX -= scrollAmount;
                    mapShiftCount++;
                    if (mapShiftCount % 5 == 0) {
                        parallaxOffset--;
                    }
                    return true;
                }
                return false;
            case 3:
                if (mapOffsetY - scrollAmount > screenH - mapRows * tileHeight - scrollAmount) {
                    mapOffsetY -= scrollAmount;
                    return true;
                }
                return false;
            case 4:
                // Left and up scroll only while the offset is below 0.
                if (mapOffsetX < 0) {
                    mapOffsetX += scrollAmount;
                    mapShiftCount--;
                    if (mapShiftCount % 5 == 0) {
                        parallaxOffset++;
                    }
                    return true;
                }
                return false;
            default:
                return true;
        }
    }

    /**
     * Scrolls the map when the player is at or past the screen middle in direction and the map can
     * still scroll, advancing the player's map position. Otherwise the player moves on screen,
     * kept within the screen rectangle.
     */
    private void moveCamera(int direction) {
        if (isSideVisible(direction)) {
            if (scrollMap(direction, player.stepSize)) {
                player.advance(direction);
            } else {
                player.stepMove(direction, 0, 0, screenW, screenH);
            }
        } else {
            player.stepMove(direction, 0, 0, screenW, screenH);
        }
    }

    /**
     * Places the player at tile (col, row): it resets the camera and the player, then walks there
     * one pixel at a time with moveCamera, so the camera ends where normal play would put it.
     * Column 3 with 16 px tiles takes 48 steps right. The script is paused during the walk, and
     * stepSize is restored afterwards.
     */
    public void scrollToStart(int col, int row) {
        loadState = 4;
        mapOffsetY = 0;
        mapOffsetX = 0;
        player.reset();
        player.lastMove = 1;
        int oldStepSize = player.stepSize;
        player.stepSize = 1;
        for (int i = 0; i < col * tileWidth; i++) {
            moveCamera(2);
        }
        for (int j = 0; j < row * tileHeight; j++) {
            moveCamera(3);
        }
        player.stepSize = oldStepSize;
        loadState = 3;
    }

    /**
     * Shows text above actor id for duration ms, or 1000 if that is not positive, and pauses the
     * script (loadState 4).
     */
    public void showActorText(int id, String text, int duration) {
        Actor actor = findActorById(id);
        if (duration <= 0) {
            duration = 1000;
        }
        actor.setText(text, duration);
        loadState = 4;
    }

    /**
     * Opens a text box for script command '4': text wrapped to screenW - 40, at most 4 rows shown,
     * centred vertically. It stores the interrupted state for nextState and pauses the script
     * until the box closes after target ms or on a key press. Six wrapped lines show 4 rows;
     * scroll goes to the grid's scrolling flag.
     */
    public void showText(String text, int target, boolean scroll) {
        textTarget = target;
        dialogLines = wrapText(text, screenW - 40);
        int displayRows = dialogLines.length;
        if (displayRows >= 5) {
            displayRows = 4;
        }
        textDialog = new ItemGrid(null, dialogLines, 8, (screenH - dialogLines.length * ItemGrid.lineHeight) / 2,
                displayRows, 1, screenW - 50);
        textDialog.enabled = false;
        textDialog.scrolling = scroll;
        textDialog.setVisible(true);
        textDialog.centerY();
        savedState = gameState;
        gameState = 14;
        loadState = 4;
    }

    /**
     * Tears the level down and returns to the title. Loading state 13 is painted first so paint
     * stops touching the level images. Then actors, map, menus, archive, music and shared frames
     * are dropped, /ma.pak is reopened and loadGameImages rebuilds the title.
     */
    public void resetGame() {
        gameState = 13;
        refresh();
        coinCount = 0;
        // " " matches no archive name, so the next loadMap reloads.
        currentPak = " ";
        tileSetName = null;
        tileImages = null;
        tileNames = null;
        clearActors();
        mapData = null;
        mouseImages = null;
        pauseMenu = null;
        pauseImage = null;
        packFile = null;
        if (bgMusic != null) {
            bgMusic.release();
            bgMusic = null;
        }
        System.gc();
        rectImages = null;
        barImage = null;
        bulletImage = null;
        sideImages = null;
        iconImages = null;
        magicIcons = null;
        System.gc();
        Actor.superImages = null;
        Actor.bulletFrames = null;
        Actor.sharedHurtFrames = null;
        Actor.castEffects = null;
        Actor.smokeFrames = null;
        player.walkFrames = null;
        player.attackFrames = null;
        player.castFrames = null;
        player.deadFrames = null;
        player.dodgeFrames = null;
        player.evadeFrames = null;
        player.frogFrames = null;
        player.tileFrames = null;
        player.extraFrames = null;
        player.specialFrames = null;
        player.hurtFrames = null;
        player.hitFrames = null;
        System.gc();
        packFile = new ResourceArchive("/ma.pak", true);
        loadGameImages();
    }

    /**
     * Appends an actor of type at tile (column, row), with the next id and the orientation of
     * direction, pausing the script while it is built. Types other than 6 count toward
     * activeCount. Returns the new actor.
     */
    public Actor spawnActor(int type, int direction, int column, int row) {
        actorId++;
        loadState = 4;
        actorCount++;
        if (type != 6) {
            activeCount++;
        }
        actors[actorCount - 1] = new Actor(type, actorId);
        actors[actorCount - 1].setOrientation(direction);
        actors[actorCount - 1].posX = column * tileWidth;
        actors[actorCount - 1].posY = row * tileHeight;
        loadState = 3;
        return actors[actorCount - 1];
    }

    /**
     * Removes the actor with id by shifting the later slots down one and clearing the last; both
     * counts drop by one.
     */
    public static void removeActor(int id) {
        lastActorIndex = -1;
        for (int i = indexOfActor(id); i < actorCount - 1; i++) {
            actors[i] = actors[i + 1];
        }
        actors[actorCount - 1] = null;
        actorCount--;
        activeCount--;
    }

    /**
     * Shows the loading screen with text. inputBlocked blocks input until endLoading (script
     * 'I').
     */
    public void showLoading(String text) {
        // Paints once before switching and again after, so the loading screen appears at once.
        // mainTick restarts for the title pacing and the water frames are dropped.
        refresh();
        this.loadingText = text;
        mainTick = 0;
        waterImages = null;
        System.gc();
        gameState = 13;
        inputBlocked = true;
        mapLoaded = false;
        refresh();
    }

    /**
     * Ends the loading screen for script command 'I'. It applies a pending restored direction,
     * raises negative health to 0 and returns to play with input enabled.
     */
    public void endLoading() {
        if (restorePending) {
            restorePending = false;
            player.orientation = savedDirection;
        }
        if (player.health < 0) {
            player.health = 0;
        }
        loadingText = "";
        gameState = 11;
        animTicks = 0;
        tickCounter = 0;
        mapLoaded = true;
        inputBlocked = false;
    }

    /**
     * Script command '\': 7 damage, shown on the bar at once. The player ends in state 9 at 0
     * health or less, otherwise in the hurt state 10.
     */
    public void loseHealth() {
        player.health -= 7;
        healthBarValue = player.health;
        if (player.health <= 0) {
            controlsSwapped = false;
            player.setState((byte) 9);
        } else {
            player.setState((byte) 10);
        }
    }

    /**
     * Creates empty variable and script lists and runs var.s to its end within this call, stepping
     * line by line until loadState is 5, so every variable exists before play or a restore.
     */
    public void initVariables() {
        variables = new Vector();
        scriptLines = new Vector();
        loadScript(packFile, "/var.s");
        loadState = 3;
        while (loadState != 5) {
            stepScript();
        }
    }

    // script lines are separated by '\r'
    private boolean loadScript(ResourceArchive resourceArchive, String scriptFileName) {
        loadProgress = 0;
        if (scriptFileName == null) {
            return false;
        }
        // A name not in the given archive is read from corePackFile.
        if (resourceArchive.indexOf(scriptFileName) < 0) {
            resourceArchive = corePackFile;
        }
        loadState = 4;
        this.scriptName = scriptFileName;
        // An extra '\r' flushes the last line.
        String s2 = new StringBuffer().append(resourceArchive.loadText(scriptFileName)).append('\r').toString();
        int k = 0;
        int l = 0;
        loadLine = 0;
        scriptLines.removeAllElements();
        for (int j = 0; j < s2.length(); j++) {
            if (s2.charAt(j) == '\r') {
                // Each '\r' closes a line, which is then trimmed. Blank lines are dropped, so
                // loadLine counts non-blank lines only.
                String s3 = new String(s2.substring(l, j).trim());
                l = j;
                if (s3.trim().length() > 0) {
                    // loadProgress becomes the index of the first '4' or 'I' line, the point where
                    // loading normally ends; lines 'H', '3', 'I' give 2.
                    if ((s3.charAt(0) == '4' || s3.charAt(0) == 'I') && loadProgress == 0) {
                        loadProgress = scriptLines.size();
                    }
                    scriptLines.addElement(s3);
                }
            }
        }
        if (loadProgress == 0) {
            loadProgress = scriptLines.size();
        }
        System.gc();
        loadState = 3;
        return true;
    }

    /**
     * scriptPak receives the archive name, which saveGame stores and the 'M' restore command
     * reloads.
     */
    private void loadScriptFile(String path) {
        scriptPak = pendingPak;
        loadState = 5;
        loadScript(packFile, path);
    }

    /**
     * Runs one script line. The first character selects the command, and the rest is a
     * comma-separated argument list read with argString, argInt and argBool. Each command is
     * followed by a repaint, and the result is true in every case.
     */
    public final boolean runCommand(String cmd) {
        // label lines end with ':'
        if (cmd.charAt(cmd.length() - 1) == ':') {
            return true;
        }
        switch (cmd.charAt(0)) {
            case '0':
                // '0' col,row: respawn the player at that tile.
                scrollToStart(argInt(cmd, 1), argInt(cmd, 2));
                break;
            case '1':
                // '1' id,text,ms: show text above an actor.
                showActorText(argInt(cmd, 1), argString(cmd, 2), argInt(cmd, 3));
                break;
            case '2':
                // '2': go back to the title.
                resetGame();
                break;
            case '3': {
                // '3' map,tiles: build a level from the current archive.
                startGame(argString(cmd, 1), argString(cmd, 2));
                break;
            }
            case '4': {
                // '4' text,ms,scroll: text box, shown for 1000 ms when ms isn't positive.
                int i = argInt(cmd, 2);
                if (i <= 0) {
                    i = 1000;
                }
                showText(argString(cmd, 1), i, argBool(cmd, 3));
                break;
            }
            case '6':
                // '6' path: load and start another script.
                loadScriptFile(argString(cmd, 1));
                break;
            case '7': {
                // '7' name,value: declare a variable; an existing one keeps its value.
                String s2 = argString(cmd, 1);
                int j = argInt(cmd, 2);
                if (findVariable(s2) == -1) {
                    Variable variable = new Variable();
                    variable.name = s2;
                    variable.value = j;
                    variables.addElement(variable);
                }
                break;
            }
            case '9':
                // '9' condition,label: jump to label when the condition holds. With no label and a
                // false condition, lines are skipped up to the next line equal to "Z". loadLine
                // stops on that line, and stepScript's increment resumes after it.
                if (evalCondition(argString(cmd, 1))) {
                    gotoLabel(argString(cmd, 2));
                    break;
                }
                if (argString(cmd, 2).length() > 0) {
                    break;
                }
                // skip to the next "Z" line
                for (int k = loadLine; k < scriptLines.size() && ((String) scriptLines.elementAt(k)).compareTo("Z") != 0; k++) {
                    loadLine++;
                }
                break;
            case ':':
                // ':' label: unconditional jump.
                gotoLabel(argString(cmd, 1));
                break;
            case ';':
                // ';': end the script now.
                loadState = 5;
                loadLine = scriptLines.size();
                break;
            case '<': {
                // '<' type,dir,col,row: spawn an actor.
                spawnActor(argInt(cmd, 1), directionCode(argString(cmd, 2).toLowerCase()), argInt(cmd, 3), argInt(cmd, 4));
                break;
            }
            case '>':
                // '>' dir: turn the player.
                player.setOrientation(directionCode(argString(cmd, 1).toLowerCase()));
                break;
            case '@':
                // '@' id: remove an actor.
                removeActor(argInt(cmd, 1));
                break;
            case 'C':
                // 'C' id,bool: set an actor's flashOn.
                findActorById(argInt(cmd, 1)).flashOn = argBool(cmd, 2);
                break;
            case 'H':
                // 'H' text,mode: show the loading screen and set the backdrop mode.
                showLoading(argString(cmd, 1));
                bgMode = argInt(cmd, 2);
                break;
            case 'I':
                // 'I': end loading.
                endLoading();
                break;
            case 'M':
                // 'M' pak: open a level archive.
                loadMap(argString(cmd, 1));
                break;
            case 'V':
                // 'V': refill health and energy.
                addHealth(player.maxHealth);
                addEnergy(player.maxEnergy);
                break;
            case 'W':
                // 'W' image,x,y: place scenery.
                placeScenery(argString(cmd, 1), argInt(cmd, 2), argInt(cmd, 3));
                break;
            case 'X':
                // 'X' image,bool: set the stage background, with water when true.
                setStageBackground(argString(cmd, 1), argBool(cmd, 2));
                break;
            case 'Y':
                // 'Y' col,row: set the respawn tile.
                setRespawn(argInt(cmd, 1), argInt(cmd, 2));
                break;
            case '[': {
                // '[' name,value,op: change a declared variable. op '*', '+', '-' or '/' applies
                // value to it, and any other, empty or missing op assigns value. "[hp,5,+" adds 5
                // to hp. Undeclared names are ignored.
                String s4 = argString(cmd, 1);
                int k1 = argInt(cmd, 2);
                String s1 = argString(cmd, 3);
                if (findVariable(s4) == -1) {
                    break;
                }
                Variable variable1 = (Variable) variables.elementAt(findVariable(s4));
                if (s1 != null) {
                    if (s1.trim().length() > 0) {
                        switch ((byte) s1.charAt(0)) {
                            case 42: // '*'
                                variable1.value *= k1;
                                break;
                            case 43: // '+'
                                variable1.value += k1;
                                break;
                            case 45: // '-'
                                variable1.value -= k1;
                                break;
                            case 47: // '/'
                                variable1.value /= k1;
                                break;
                            default:
                                variable1.value = k1;
                                break;
                        }
                        break;
                    }
                    variable1.value = k1;
                    break;
                }
                variable1.value = k1;
                break;
            }
            case '\\':
                // '\': lose 7 health.
                loseHealth();
                break;
            default:
                break;
        }
        refresh();
        return true;
    }

    /**
     * Adds a scenery image at (x, y). A name already placed reuses its loaded image instead of
     * reading the file again.
     */
    private void placeScenery(String imageFileName, int x, int y) {
        int found = -1;
        for (int j = 0; j < sceneryCount; j++) {
            if (imageFileName.compareTo(sceneryNames[j]) == 0) {
                found = j;
                break;
            }
        }
        if (found == -1) {
            sceneryNames[sceneryCount] = imageFileName;
            sceneryImages[sceneryCount] = packFile.loadImage(imageFileName);
        } else {
            sceneryNames[sceneryCount] = imageFileName;
            sceneryImages[sceneryCount] = sceneryImages[found];
        }
        sceneryX[sceneryCount] = x;
        sceneryY[sceneryCount] = y;
        sceneryCount++;
    }

    /**
     * With water set, the water rows are loaded and drawn.
     */
    private void setStageBackground(String path, boolean water) {
        // The stage image comes from bgPackFile; the water frames are 120 by 12 cuts of
        // /water.png.
        stageBackground = bgPackFile.loadImage(path);
        waterFlag = water;
        if (waterFlag) {
            waterImages = splitImage(bgPackFile.loadImage("/water.png"), 120, 12);
        }
    }

    /**
     * Maps a direction word by its first letter: 'l' gives 2, 'r' 4, 'u' 3, anything else 1.
     * Callers lower-case it first.
     */
    public int directionCode(String direction) {
        char first = direction.charAt(0);
        if (first == 'l') {
            return 2;
        }
        if (first == 'r') {
            return 4;
        }
        if (first == 'u') {
            return 3;
        }
        return 1;
    }

    // evaluates "variable<op>number" with op one of < = > !
    public final boolean evalCondition(String com) {
        String s2 = "";
        int i1 = 0;
        String[] as1 = {"<", "=", ">", "!"};
        int j = 0;
        int i = 0;
        // The first operator found, in the order <, =, >, !, splits the text, so "isdraw=2"
        // compares isdraw with 2. An unknown variable reads as 0, and so does a bad number.
        for (int j1 = 0; j1 < as1.length; j1++) {
            i = com.indexOf(as1[j1]);
            if (i >= 0) {
                j = j1;
                break;
            }
        }
        int l = variableValue(com.substring(0, i));
        int k = parseInt(com.substring(i + 1, com.length()));
        if (i < 0) {
            return false;
        }
        switch (j) {
            case 0:
                return l < k;
            case 1:
                return l == k;
            case 2:
                return l > k;
            case 3:
                return l != k;
            default:
                return true;
        }
    }

    /**
     * Moves loadLine to the first line equal to label + ':', ignoring case; stepScript then runs
     * the line after it. With no match, loadLine is unchanged.
     */
    public final void gotoLabel(String label) {
        for (int i = 0; i < scriptLines.size(); i++) {
            String s2 = ((String) scriptLines.elementAt(i)).toLowerCase();
            label = label.toLowerCase();
            if (s2.compareTo(new StringBuffer().append(label).append(":").toString()) == 0) {
                loadLine = i;
                break;
            }
        }
    }

    /**
     * Case-insensitive search; returns -1 when the name is undeclared.
     */
    public final int findVariable(String name) {
        for (int i = 0; i < variables.size(); i++) {
            if (((Variable) variables.elementAt(i)).name.toLowerCase().compareTo(name.toLowerCase()) == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Case-insensitive lookup that returns 0 for an undeclared name, so conditions on unknown
     * names compare against 0.
     */
    public final int variableValue(String name) {
        for (int i = 0; i < variables.size(); i++) {
            Variable variable = (Variable) variables.elementAt(i);
            if (variable.name.toLowerCase().compareTo(name.toLowerCase()) == 0) {
                return variable.value;
            }
        }
        return 0;
    }

    /**
     * Assigns to a declared variable by the index findVariable returns; run() calls it only with
     * isdraw.
     */
    public void setVariable(String name, int value) {
        int i = findVariable(name);
        ((Variable) variables.elementAt(i)).value = value;
    }

    // returns the comma separated argument at the 1-based position
    public final String argString(String com, int a) {
        try {
            // The command character is dropped and the rest trimmed; a trailing comma lets the
            // last field end like the others. "<1,l,5,3" gives "l" as field 2. Fields are not
            // trimmed here. A field past the end gives "" or null.
            String s3 = new String(com.substring(1, com.length()).trim());
            return substring(new StringBuffer().append(s3).append(",").toString(), a, ",");
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * True only for "true", in any case; missing or other text gives false.
     */
    public final boolean argBool(String com, int a) {
        try {
            if (argString(com, a).toLowerCase().compareTo("true") != 0) {
                return false;
            }
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    // an argument that names a variable yields the variable's value
    public final int argInt(String com, int a) {
        try {
            // Otherwise the trimmed text is parsed as an int; anything unparseable or missing
            // gives 0.
            String trim = argString(com, a).trim();
            if (findVariable(trim) >= 0) {
                return variableValue(trim);
            }
            return parseInt(trim);
        } catch (Exception exception) {
            return 0;
        }
    }

    /**
     * Appends a line after those already queued; loadGameState uses it to queue the restore
     * commands.
     */
    public final void addScriptLine(String line) {
        scriptLines.addElement(line);
    }

    /**
     * Runs the next script line while loadState is 3, then moves on. Past the last line it marks
     * the script finished (5) and clears the lines and loadProgress. A command that changes
     * loadState holds back later lines until something sets 3 again.
     */
    public final void stepScript() {
        if (loadState == 3) {
            if (loadLine < scriptLines.size()) {
                runCommand((String) scriptLines.elementAt(loadLine));
                loadLine++;
            } else {
                loadState = 5;
                scriptLines.removeAllElements();
                loadProgress = 0;
            }
        }
    }

    /**
     * Draws a bordered panel at (i, j), k wide and l high, filled with colour i1 inset 3 px. Edges
     * are tiled from rectImages, clipped to stay between the corners, and the corners go on top.
     * The clip is left at the full screen.
     */
    public static void drawFrame(Graphics g, int i, int j, int k, int l, int i1) {
        g.setColor(i1);
        g.fillRect(i + 3, j + 3, k - 6, l - 6);
        g.setClip(i - 3, j, k - 4, l);
        for (int j1 = 0; j1 < k / rectImages[1].getWidth() + 1; j1++) {
            drawImage(g, rectImages[1], i + rectImages[1].getWidth() * j1 + 4, j);
            drawImage(g, rectImages[7], i + rectImages[1].getWidth() * j1 + 4, j + l - rectImages[7].getHeight());
        }
        g.setClip(i, j + 3, k, l - 6);
        for (int k1 = 0; k1 < l / rectImages[3].getHeight() + 1; k1++) {
            drawImage(g, rectImages[3], i, j + rectImages[3].getHeight() * k1);
            drawImage(g, rectImages[5], i + k - rectImages[5].getWidth(), j + rectImages[5].getHeight() * k1);
        }
        g.setClip(0, 0, screenW, screenH);
        drawImage(g, rectImages[0], i, j);
        drawImage(g, rectImages[2], i + k - rectImages[2].getWidth(), j);
        drawImage(g, rectImages[6], i, j + l - rectImages[6].getHeight());
        drawImage(g, rectImages[8], i + k - rectImages[8].getWidth(), j + l - rectImages[8].getHeight());
    }

    /**
     * Fills a rectangle with one ARGB value through drawRGB with alpha processing, so the alpha
     * byte blends it over what is already drawn. The pixel array is built on every call.
     */
    public static void fillRGBRect(Graphics g, int argb, int x, int y, int wid, int hei) {
        int[] rgb = new int[wid * hei];
        for (int i = 0; i < wid * hei; i++) {
            rgb[i] = argb;
        }
        g.drawRGB(rgb, 0, wid, x, y, wid, hei, true);
    }

    /**
     * Returns field size (1-based) of s1 split by separateWord, or null when there are fewer
     * fields; field 2 of "a,b,c," is "b".
     */
    public static String substring(String s1, int size, String separateWord) {
        int start = indexOfField(s1, size, separateWord);
        if (start == -1) {
            return null;
        }
        return new String(s1.substring(start, endIndexOfField(s1, size, separateWord)));
    }

    /**
     * Start of field size: field 1 starts at 0 and field n just after the (n - 1)th separator.
     * Returns -1 when there are too few separators.
     */
    public static int indexOfField(String s1, int size, String separateWord) {
        if (size == 1) {
            return 0;
        }
        int countIndex = 0;
        int numIndex = 1;
        do {
            int tmp = s1.indexOf(separateWord, countIndex);
            numIndex++;
            if (tmp == -1) {
                return -1;
            }
            countIndex = tmp + separateWord.length();
        } while (numIndex != size);
        return countIndex;
    }

    /**
     * End of field i: the position of the ith separator, or the string's length when there are
     * fewer separators.
     */
    public static int endIndexOfField(String s1, int i, String separateWord) {
        int k = 0;
        int j = 0;
        while (true) {
            int l = s1.indexOf(separateWord, j);
            k++;
            if (l == -1) {
                return s1.length();
            }
            if (k == i) {
                return l;
            }
            j = l + separateWord.length();
        }
    }

    /**
     * Integer.valueOf, with 0 for null or non-numeric text.
     */
    public static int parseInt(String s1) {
        try {
            return Integer.valueOf(s1).intValue();
        } catch (Exception exception) {
            return 0;
        }
    }

    /**
     * Opens the five-entry pause grid, centred and focused, with its image from bgPackFile. It
     * enters state 18, where run() does no game logic.
     */
    public void showPause() {
        Image[] images = new Image[5];
        pauseMenu = new ItemGrid(images, 0, 0, 1, 5);
        pauseImage = bgPackFile.loadImage("/pause.png");
        pauseMenu.centerY();
        pauseMenu.centerX();
        pauseMenu.focus();
        pauseMenu.setVisible(true);
        gameState = 18;
    }

    /**
     * Starts special 0: pays its cost, loads the colour and heart frames and enters state 20,
     * which paint animates and ends with the freeze.
     */
    public void showHelp() {
        payWeapon(0);
        colorImages = splitImage(bgPackFile.loadImage("/color.png"), 48, 55);
        heartImages = splitImage(bgPackFile.loadImage("/heart.png"), 32, 32);
        gameState = 20;
    }

    /**
     * Starts special 1 only if findTarget finds an enemy near the player; otherwise it returns to
     * play without paying.
     */
    public void showAbout() {
        findTarget();
        if (nearestActor == 0) {
            gameState = 11;
            player.setState((byte) 0);
            return;
        }
        payWeapon(1);
        gameState = 21;
    }

    /**
     * Starts special 2: pays its cost, loads the rising image if needed and enters state 22.
     */
    public void showCredits() {
        payWeapon(2);
        if (frogImage == null) {
            frogImage = bgPackFile.loadImage("/frog.png");
        }
        gameState = 22;
    }

    /**
     * Draws the cut-in for a special from cutInFrames. Mode 0 shows three rows whose frames swap
     * between 0 to 2 and 3 to 5 every other animTick. Mode 1 slides frames 6 to 8 left and 9 to 11
     * right by 2 px per screenTick. Mode 2 adds a row every third screenTick, up to 3, alternating
     * frames 12 to 14 and 15 to 17 at the right edge.
     */
    public void drawCutIn(Graphics g, int mode) {
        int centerX = (screenW - cutInFrames[0].getWidth()) / 2;
        if (mode == 0) {
            for (int j = 0; j < 3; j++) {
                if (animTicks % 2 == 0) {
                    g.drawImage(cutInFrames[j], 5, 2 + j * 48, 20);
                } else {
                    g.drawImage(cutInFrames[j + 3], 5, 2 + j * 48, 20);
                }
            }
        } else if (mode == 1) {
            for (int k = 0; k < 3; k++) {
                g.drawImage(cutInFrames[k + 6], centerX - screenTick * 2, 2 + k * 48, 20);
                g.drawImage(cutInFrames[k + 9], centerX + screenTick * 2, 2 + k * 48, 20);
            }
        } else {
            g.setColor(0);
            g.fillRect(0, 0, screenW, screenH);
            for (int i = 0; i < soldiers; i++) {
                if (animTicks % 2 == 0) {
                    g.drawImage(cutInFrames[i + 12], screenW - cutInFrames[0].getWidth() - 2, 2 + i * 48, 20);
                } else {
                    g.drawImage(cutInFrames[i + 15], screenW - cutInFrames[0].getWidth() - 2, 2 + i * 48, 20);
                }
            }
            if (screenTick % 3 == 2 && soldiers < 3) {
                soldiers++;
            }
        }
    }

    /**
     * Type 2 behaviour: when its row is within 10 px of the player's, it faces the player and
     * steps toward the player's screen x. While it is above the screen bottom, it also steps with
     * direction 3.
     */
    public void updateGuard(Actor actor) {
        if (actor.screenY > player.screenY - 10 && actor.screenY < player.screenY + 10 && actor.species == 1) {
            if (actor.screenX - player.screenX > 0 && actor.species == 1) {
                actor.orientation = 2;
                actor.facing = 2;
                actor.stepMove(2, player.screenX, 0, 0, 0);
            } else {
                actor.orientation = 4;
                actor.facing = 4;
                actor.stepMove(4, 0, player.screenX, 0, 0);
            }
        }
        if (actor.screenY < screenH && actor.type == 2) {
            actor.stepMove(3, 0, 0, 0, screenH);
        }
    }

    /**
     * Picks the last on-screen enemy (not type 2 or 6) near the player. Horizontally the player
     * must be between 75 px left of it and its right edge, or between one frame width left and 50
     * px past its right edge. Vertically, between 50 px above it and its bottom. With no match
     * nearestActor keeps its value, which endStage leaves at 0.
     */
    public void findTarget() {
        for (int i = actorCount - 1; i > 0; i--) {
            Actor actor = actors[i];
            if (isOnScreen(actor) && actor.id != 0 && actor.type != 2 && actor.type != 6
                    && (player.screenX > actor.screenX - 75 && player.screenX < actor.screenX + actor.frameWidth
                    || player.screenX < actor.screenX + actor.frameWidth + 50
                    && player.screenX > actor.screenX - actor.frameWidth)
                    && player.screenY > actor.screenY - 50
                    && player.screenY < actor.screenY + actor.frameHeight) {
                nearestActor = i;
                return;
            }
        }
    }

    /**
     * Respawn tile used by scrollToStart, set by script command 'Y'.
     */
    public void setRespawn(int x, int y) {
        respawnX = x;
        respawnY = y;
    }

    /**
     * Ends a special: frees its images and menu, clears the counters and target, and returns the
     * player to play in state 0.
     */
    public void endStage() {
        screenTick = 0;
        frogImage = null;
        colorImages = null;
        heartImages = null;
        superMenu = null;
        superTextImages = null;
        soldiers = 0;
        nearestActor = 0;
        System.gc();
        gameState = 11;
        player.setState((byte) 0);
    }

    /**
     * Draws a 147 by 103 frame at (posX, posY), then a 24 by 80 highlight bar behind entry id at
     * 25 px per entry (red when selected, blue otherwise), then the menu image over it.
     */
    public void drawPanel(Graphics g, Image icon, int posX, int posY, int id, boolean selected) {
        drawFrame(g, posX, posY, 147, 103, 0);
        if (selected) {
            g.setColor(16711680);
        } else {
            g.setColor(255);
        }
        g.fillRect(posX + 9 + id * 25, posY + 8, 24, 80);
        g.drawImage(icon, posX + 4, posY + 7, 20);
    }
}
