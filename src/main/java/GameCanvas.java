/*
 * Runs a tile-based puzzle game on a full-screen canvas: splash and loading screens, a title
 * screen with a wandering figure, menus, play on a 16 by 16 tile map, per-level best and top-ten
 * tables, help and text pages. runStateTick does one tick for the integer state and paint draws
 * that same state, so the two switches must agree whenever a state is added. keyPressed and
 * keyReleased only set boolean flags, which the tick code reads and often clears itself. The map
 * is drawn into a wrapping off-screen buffer, with tileCache recording each buffer cell's tile so
 * only changed cells are redrawn. Options, one save slot per mode and the score tables live in
 * three record stores, written as big-endian ints and one byte per name character.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * All screens, game state and storage are held in this one canvas, so the tick methods and the
 * paint methods share its fields directly.
 */
public final class GameCanvas extends FullCanvas
{
    /**
     * Marks no value: an unset pending cell, the end of a helpTileRows row, or a waitTimer asking
     * for a new wait.
     */
    private static final int NONE = -1;
    /**
     * Row numbers into bobbyImages: playerAnim holds one of these and drawPlayer indexes the array
     * with it, so their order must match the order the images are loaded in initGame.
     */
    private static final int ANIM_WALK_LEFT = 0;
    private static final int ANIM_WALK_RIGHT = 1;
    private static final int ANIM_WALK_UP = 2;
    private static final int ANIM_WALK_DOWN = 3;
    private static final int ANIM_IDLE = 4;
    private static final int ANIM_DEATH = 5;
    private static final int ANIM_FADE = 6;
    private Bobby app;
    private Image logoImage;
    private Image splashImage;
    private Image titleImage;
    private Image endImage;
    private Image tilesetImage;
    private Image finishImage;
    private Image blendImage;
    private Image clearedImage;
    private Image numbersImage;
    private Image[] bobbyImages;
    private Image[] conveyorImages;
    /**
     * The map, indexed [row][column], mapRows by mapColumns bytes read straight from the level
     * file; tile codes are rewritten in place as the player picks up, unlocks, rotates or triggers
     * tiles.
     */
    private byte[][] levelGrid;
    /**
     * Tile code last drawn into each cell of playfieldImage, indexed [bufferRow][bufferColumn]; -1
     * marks a cell that has to be redrawn before it can be trusted.
     */
    private byte[][] tileCache;
    /**
     * Up to four tile codes per help page, drawn as icons above that page's text; the ten rows
     * line up one to one with helpTexts.
     */
    private byte[][] helpTileRows;
    private int screenHeight;
    private int screenWidth;
    /**
     * Current screen, 0 to 14: splash, loading, title, main menu, play, paused, pause menu, level
     * result, level bests, name entry, top ten, mode menu, end, text, help.
     */
    private int state;
    /**
     * State that was active when the pause menu opened; backing out of the menu restores it.
     */
    private int previousState;
    /**
     * Splash phase: 0 draws the logo, 1 draws the splash image; the state-0 tick advances it once.
     */
    private int splashStage;
    private Random random;
    private boolean soundOn;
    private boolean upHeld;
    private boolean downHeld;
    private boolean leftHeld;
    private Sound carrotSound;
    private Sound lockSound;
    private Sound deathSound;
    private boolean rightHeld;
    private boolean actionPressed;
    private boolean softLeftPressed;
    private boolean softRightPressed;
    /**
     * Contents of the two save slots read by loadGame: slot 1 is record 1, written in normal mode,
     * slot 2 is record 2, written in hard mode. A level of 0 means the slot is empty.
     */
    private int slot1Level;
    private int slot2Level;
    private int slot1Time;
    private int slot2Time;
    private int slot1Moves;
    private int slot2Moves;
    /**
     * Largest camera offset that keeps the view inside the map: the map size in pixels minus the
     * view size.
     */
    private int maxCameraX;
    private int maxCameraY;
    /**
     * Best packed time, moves and name per level of the current mode, at index level - 1; a time
     * of 0 marks an entry nobody has set. Sized for 30 entries so either mode's table fits.
     */
    private int[] levelBestTimes;
    private int[] levelBestMoves;
    /**
     * Top-ten table for the current mode, kept in rank order: a higher level reached ranks first,
     * then a lower packed total time, then fewer moves. scoreLevels, scoreMoves and scoreNames
     * share the same index.
     */
    private int[] scoreTimes;
    private int[] scoreMoves;
    private char[][] levelBestNames;
    private char[][] scoreNames;
    private byte[] scoreLevels;
    /**
     * Pixel position of the view's top-left corner within the map; also used for the title-screen
     * figure, where it stays at 0.
     */
    private int cameraX;
    private int cameraY;
    private int playerAnim;
    private int previousAnim;
    /**
     * Cell the player stands on or is stepping into; stepPlayer changes it as soon as a step
     * starts, while playerPixelX and playerPixelY slide one pixel per tick towards that cell's
     * centre.
     */
    private int playerCol;
    private int playerRow;
    /**
     * Pixel position of the centre of the player's feet cell in map coordinates; drawPlayer places
     * the sprite relative to this point.
     */
    private int playerPixelX;
    private int playerPixelY;
    /**
     * Ticks, and pixels, left in the current step: 16 for one tile during play, or any walking
     * distance on the title screen.
     */
    private int moveTicks;
    /**
     * totalMoves sums levelMoves over finished levels; levelMoves counts key-driven steps that
     * change direction, so a straight run counts once.
     */
    private int totalMoves;
    private int levelMoves;
    /**
     * Keys held for locks 33, 35 and 37, collected from tiles 32, 34 and 36 respectively.
     */
    private int keyCountA;
    private int keyCountB;
    private int keyCountC;
    /**
     * Ticks spent standing still in a walking pose; at 160 during play, or 64 on the title screen,
     * the idle animation begins.
     */
    private int idleTicks;
    /**
     * While above zero, updateGame only counts it down and animates belts; on reaching zero it
     * runs transitionAction: 0 restarts the level, 1 goes to the top-ten check, anything else does
     * nothing.
     */
    private int transitionTimer;
    private int transitionAction;
    /**
     * Cells whose change is held back until the player has walked off them: a trap to make deadly,
     * a hard-mode pickup to close, a rotating stone to turn. A column of NONE means nothing of
     * that kind is pending.
     */
    private int pendingTrapCol;
    private int pendingTrapRow;
    private int pendingGemCol;
    private int pendingGemRow;
    private int pendingRotateCol;
    private int pendingRotateRow;
    /**
     * Frame column in the current sprite strip; drawPlayer shifts the strip left by animFrame
     * frame widths.
     */
    private int animFrame;
    /**
     * True while the last step was a conveyor ride. stepPlayer lets a perpendicular key take over
     * only when it is set, so a belt always carries the player at least one tile first.
     */
    private boolean turnPending;
    /**
     * Set when a step starts; activateTile runs once when that step is halfway done.
     */
    private boolean actionPending;
    private boolean levelFinished;
    /**
     * When true the arrow keys scroll the view instead of moving the player, and clampCamera stops
     * following the player.
     */
    private boolean freeCamera;
    /**
     * Pickups still to collect, counted by scanLevel from tile 19 in normal mode or tile 45 in
     * hard mode. At 0 the finish tile animates and entering it ends the level.
     */
    private int gemsLeft;
    /**
     * Frames 0 to 3 of the belt and finish tile strips, each stepped on every other tick by
     * updateConveyors.
     */
    private int conveyorFrame;
    private int finishFrame;
    /**
     * Selects the hard level files, the 20-level limit, save slot 2 and score records 3 and 5
     * instead of normal mode's 30 levels, slot 1 and records 2 and 4.
     */
    private boolean hardMode;
    /**
     * Whether the pause key acts during play; it also controls the pause arrow and the continue
     * label on the result screen.
     */
    private boolean pauseEnabled;
    private boolean showLevelTitle;
    /**
     * Set when a level is finished in the current run and cleared when a run starts or loads;
     * checkRecordEntry offers the top ten only while it is set.
     */
    private boolean newRecordEligible;
    /**
     * Direction flag for the idle ping-pong; for the fade, true plays from NONE up to frame 9 and
     * ends the level, false plays from 9 down to 0 and starts play.
     */
    private boolean animReverse;
    /**
     * frameToggle and tickToggle flip every call so the player animation and the tile animation
     * each advance on every other tick.
     */
    private boolean frameToggle;
    private boolean tickToggle;
    /**
     * Set by setViewSize: with wrap the buffer has one spare tile row and column and markDirtyAt
     * adds no margin, without it three spare tiles and a one-tile margin.
     */
    private boolean wrapAround;
    /**
     * Play time is elapsedTime plus the time since levelStartTime; pausing adds the running part
     * into elapsedTime and resuming resets levelStartTime.
     */
    private long levelStartTime;
    private long elapsedTime;
    /**
     * Level and total times packed by packTime as minutes << 16 | seconds << 8 | hundredths.
     */
    private int levelTimeCode;
    /**
     * Total play time of the run in milliseconds, saved with the slot and packed into
     * totalTimeCode for the top ten.
     */
    private int totalTimeMs;
    private int totalTimeCode;
    private int mapColumns;
    private Image hudImage;
    private Image playfieldImage;
    private Image arrowDownImage;
    private Image arrowUpImage;
    private StringBuffer textBuffer;
    /**
     * Map size in tiles; tiles are 16 pixels, so the map is 256 by 256 pixels.
     */
    private static final int MAP_WIDTH = 16;
    private static final int MAP_HEIGHT = 16;
    /**
     * Pixels the free camera scrolls per tick while a direction key is held.
     */
    private static final int SCROLL_DX = 4;
    private static final int SCROLL_DY = 4;
    private int mapRows;
    /**
     * Visible area in pixels; tilesAcross and tilesDown give it in tiles, rounded up.
     */
    private int viewWidth;
    private int viewHeight;
    private int tilesAcross;
    private int tilesDown;
    /**
     * Size of the wrapping off-screen playfield in pixels; bufferColumns and bufferRows give it in
     * tiles.
     */
    private int bufferWidth;
    private int bufferHeight;
    private int bufferColumns;
    private int bufferRows;
    /**
     * loadProgress is the percentage, 0 to 100, that initGame has reached; the loading tick
     * repaints when it differs from lastProgress.
     */
    private int lastProgress;
    private int loadProgress;
    /**
     * Walking frame 0 to 7 of the figure that rides the loading bar.
     */
    private int spinnerFrame;
    private Graphics offGraphics;
    private boolean spinnerToggle;
    /**
     * Where backing out of the top ten leads: true returns to the main menu, false to the title
     * screen after name entry.
     */
    private boolean returnToMenu;
    private boolean started;
    private int waitTimer;
    /**
     * X position the title-screen figure is walking to.
     */
    private int targetX;
    /**
     * menuIndex is the highlighted item and menuScroll the first item shown; pollMenuSelection
     * keeps the highlight inside the window.
     */
    private int menuIndex;
    private int menuScroll;
    private Font textFont;
    private int menuCount;
    /**
     * Text rows that fit on one screen, set once in initGame; menus, lists and text pages all page
     * by it.
     */
    private int visibleRows;
    /**
     * Result screen phase: 0 shows the level's time and moves, 1 asks for a name for a new level
     * best.
     */
    private int levelPhase;
    /**
     * Position 0 to 5 of the character being edited in nameChars.
     */
    private int nameCursor;
    private String[] menuLabels;
    private String[] helpTexts;
    private Image arrowLeftImage;
    private Image arrowRightImage;
    private int frameCounter;
    private int listScroll;
    private int listCount;
    private int scrollTick;
    /**
     * Six-character player name, loaded from record 1 of the score store and edited in place by
     * editNameChars.
     */
    private char[] nameChars;
    private char[] textChars;
    /**
     * Top-ten row that checkRecordEntry chose for this run; updateNameEntry inserts the entry
     * there.
     */
    private int insertIndex;
    /**
     * What the mode menu does after a mode is chosen: 0 starts a new run, 1 opens the top ten, 2
     * opens the level bests, 3 loads that mode's save.
     */
    private int menuKind;
    /**
     * textScroll is the first laid-out line shown and textLineCount the number of lines layoutText
     * produced.
     */
    private int textScroll;
    private int textLineCount;
    private String helpText;
    private String aboutText;
    private String currentText;
    /**
     * End offset in currentText of each laid-out line, stored as Integer, in line order.
     */
    private Vector lineBreaks;
    private int helpPage;
    private int helpIconCount;
    /**
     * Level being played, counted from 1; tables index it as currentLevel - 1.
     */
    private int currentLevel;

    /**
     * Only the two splash images are loaded here, since state 0 shows them first; initGame loads
     * the rest. A failed load raises the error alert and leaves the image null, which paint checks
     * for.
     */
    public GameCanvas(Bobby app)
    {
        this.bobbyImages = null;
        this.mapColumns = MAP_WIDTH;
        this.mapRows = MAP_HEIGHT;
        this.spinnerToggle = true;
        started = false;

        this.app = app;
        this.loadProgress = 0;
        this.spinnerFrame = 0;
        this.screenWidth = getWidth();
        this.screenHeight = getHeight();
        try
        {
            this.logoImage = Image.createImage("/net.png");
            this.splashImage = Image.createImage("/sp.png");
        }
        catch (Exception e)
        {
            showError("BobbyCanvas(): " + e.toString());
        }
        this.state = 0;
    }

    /**
     * Switches light 0 to level 100; any exception the device throws is ignored.
     */
    public final void setBacklight()
    {
        try
        {
            DeviceControl.setLights(0, 100);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * The detail string is not shown. Alert.FOREVER keeps the alert until it is dismissed, after
     * which this canvas returns.
     */
    public final void showError(String str)
    {
        Alert alert = new Alert("Program error", "An error has occurred. Please close the game and restart.", null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        app.display.setCurrent(alert, this);
    }

    /**
     * Loads sounds, text, images and stored options, raising loadProgress from 4 to 100 so the
     * loading screen can follow, then sizes the view and opens the title screen. Each group of
     * images sits in one try block, so a failed load raises the error alert and leaves that image
     * and every later one in the block unloaded.
     */
    public final void initGame()
    {
        textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.loadProgress = 4;
        this.soundOn = true;
        carrotSound = loadSound("/carrot.wav");
        lockSound = loadSound("/lock.wav");
        deathSound = loadSound("/death.wav");
        this.random = new Random();
        this.loadProgress = 8;
        this.textBuffer = new StringBuffer(128);
        this.textBuffer.append("游戏帮助:\n");
        this.textBuffer.append("玩家可以选择拾取宝石\n和火海拾木模式,拾取宝石模式你需要通过障碍收集所有的宝石\n当您通过了所有的拾取宝石关卡\n你可以尝试更难的火海拾木模式\n需要通过重重关卡把拾取所有\n木头");
        this.textBuffer.append("\n控制:\n");
        this.textBuffer.append("使用方向键来移动角色 ");
        // The help text names this handset's own keys for the four directions and FIRE.
        this.textBuffer.append(getKeyName(getKeyCode(Canvas.UP)));
        this.textBuffer.append(", ");
        this.textBuffer.append(getKeyName(getKeyCode(Canvas.DOWN)));
        this.textBuffer.append(", ");
        this.textBuffer.append(getKeyName(getKeyCode(Canvas.LEFT)));
        this.textBuffer.append(" 和 ");
        this.textBuffer.append(getKeyName(getKeyCode(Canvas.RIGHT)));
        this.textBuffer.append(".\n");
        this.textBuffer.append("按 ");
        this.textBuffer.append(getKeyName(getKeyCode(Canvas.FIRE)));
        this.textBuffer.append("键来获取关卡简介\n如果您的手机 有导航键, 您可以同时使用导航键和数字键 (通常是2, 8, 4, 6 和 5) ");
        this.helpText = this.textBuffer.toString();
        this.aboutText = "关于游戏：\n示例公司\n中国地区独家发行\nwww.publisher.example\n客服：00000000\nservice@publisher.example";
        // Rows of text that fit between 10-pixel top and bottom margins, each font height plus 2,
        // less one more row held back; e.g. a 208-pixel screen and a 14-pixel font give (208 - 20)
        // / 16 = 11, then 10.
        this.visibleRows = (this.screenHeight - 20) / (this.textFont.getHeight() + 2);
        this.visibleRows--;
        this.loadProgress = 12;
        // Twelve slots hold the longest menu, the main menu's eight labels.
        this.menuLabels = new String[12];
        this.bobbyImages = new Image[7];
        this.conveyorImages = new Image[4];
        this.levelGrid = new byte[this.mapRows][this.mapColumns];
        this.nameChars = new char[6];
        // Sized to the larger level count of the two modes, 30 normal and 20 hard.
        this.levelBestMoves = new int[Math.max(30, 20)];
        this.levelBestTimes = new int[Math.max(30, 20)];
        this.levelBestNames = new char[Math.max(30, 20)][6];
        this.scoreLevels = new byte[10];
        this.scoreMoves = new int[10];
        this.scoreTimes = new int[10];
        this.scoreNames = new char[10][6];
        // One row per helpTexts page, in the same order; a row shorter than four icons is ended by
        // NONE, which openHelp and updateHelpScreen stop at.
        this.helpTileRows = new byte[][]{{19, 20, NONE, NONE}, {46, 45, NONE, NONE}, {44, NONE, NONE, NONE}, {34, 35, NONE, NONE}, {30, 31, NONE, NONE}, {40, 41, 42, 43}, {38, 39, NONE, NONE}, {24, 25, 26, 27}, {28, 29, NONE, NONE}, {22, 23, NONE, NONE}};

        this.helpTexts = new String[]{"收集钻石模式:\n跨过钻石以收集钻石. 你需要收集 所以的钻石来开启过关之门.", "火海拾木模式:\n你需要拾取所有的 木头, 否则 出口的机关将不会打开. 注意，你不允许通过 n已经通过的木头.", "出口:\n在收集完所有的钻石或者拾取所有的木头后, 出口的机关将打开，跨越机关.", "钥匙和锁:\n为了跨越被锁的区域, 玩家需要一把和被锁区域相同颜色的钥匙", "陷阱:\n如果你跨越一个陷阱，这个陷阱将被激活. 此后将不能通过该区域...", "传送带:\n当触及传送带，玩家将被传送到指定 方向. 它只能放置在该方向，或者末尾. 注意你也不能移动到相反方向", "传送开关:\n按这个按钮所有的传送带将改变方向. 当按钮已经按下时 将没有任何作用.", "旋转石:\n你只能从特定方向跨过石头. 你可以从区域的边界来区分 它. 当离开这种石头, 石头顺时针旋转90度.", "旋转石:\n你只能从特定方向跨过石头. 你可以从区域的边界来区分 它. 当离开这种石头, 石头顺时针旋转90度.", "旋转开关:\n这些红色开关将翻转所有的旋转石90度. 同时me, 所有其它的红色开关将根据先前的配置改变其设置. 跨过激活的开关将不产生任何效果."};

        this.loadProgress = 16;
        try
        {
            // Indices follow the ANIM_ constants; the right-walking strip is loaded first so
            // paintLoading can use it as early as possible.
            this.bobbyImages[1] = Image.createImage("/bobby_right.png");
            this.loadProgress = 20;
            this.bobbyImages[0] = Image.createImage("/bobby_left.png");
            this.loadProgress = 24;
            this.bobbyImages[2] = Image.createImage("/bobby_up.png");
            this.loadProgress = 28;
            this.bobbyImages[3] = Image.createImage("/bobby_down.png");
            this.loadProgress = 32;
            this.blendImage = Image.createImage("/blend.png");
            this.loadProgress = 36;
            this.bobbyImages[4] = Image.createImage("/bobby_idle.png");
            this.loadProgress = 40;
            this.bobbyImages[5] = Image.createImage("/bobby_death.png");
            this.loadProgress = 44;
            this.bobbyImages[6] = Image.createImage("/bobby_fade.png");
            this.loadProgress = 48;
            this.conveyorImages[0] = Image.createImage("/tile_conveyor_left.png");
            this.loadProgress = 52;
            this.conveyorImages[1] = Image.createImage("/tile_conveyor_right.png");
            this.loadProgress = 56;
            this.conveyorImages[2] = Image.createImage("/tile_conveyor_up.png");
            this.loadProgress = 60;
            this.conveyorImages[3] = Image.createImage("/tile_conveyor_down.png");
            this.loadProgress = 64;
            this.finishImage = Image.createImage("/tile_finish.png");
            this.loadProgress = 68;
            this.arrowDownImage = Image.createImage("/arrow_d.png");
            this.arrowUpImage = Image.createImage("/arrow_u.png");
            this.arrowLeftImage = Image.createImage("/arrow_l.png");
            this.arrowRightImage = Image.createImage("/arrow_r.png");
            this.numbersImage = Image.createImage("/numbers.png");
            this.loadProgress = 72;
            this.hudImage = Image.createImage("/hud.png");
            this.loadProgress = 76;
            this.tilesetImage = Image.createImage("/tileset.png");
            this.clearedImage = Image.createImage("/cleared.png");
            this.loadProgress = 80;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            showError("init(): " + e.toString());
        }
        // The view covers the whole screen with wrap on, so the buffer is one tile larger than the
        // view each way.
        setViewSize(this.screenWidth, this.screenHeight, true);
        // E.g. a 176-pixel-wide view over the 256-pixel map gives maxCameraX 80.
        this.maxCameraX = (this.mapColumns << 4) - this.viewWidth;
        this.maxCameraY = (this.mapRows << 4) - this.viewHeight;
        this.loadProgress = 84;
        // The first run creates the options record from the default soundOn of true; later runs
        // read the stored value back.
        if (!hasRecordStore("BobbyOptions"))
            createOptions();
        else
            loadOptions();
        this.loadProgress = 88;
        System.gc();
        this.loadProgress = 92;
        loadTitleScreen();
        this.loadProgress = 96;
        this.loadProgress = 100;
        startTitleScreen(true);
    }

    /**
     * Frees the playfield buffer and the end image before loading the title image, so only one
     * large screen image is held at a time. Nothing happens when the title is already loaded and
     * no playfield exists.
     */
    private final void loadTitleScreen()
    {
        if ((playfieldImage != null) || (titleImage == null))
        {
            playfieldImage = null;
            offGraphics = null;
            endImage = null;
            titleImage = null;
            System.gc();
            try
            {
                titleImage = Image.createImage("/title.png");
            }
            catch (Exception e)
            {
                showError("destroyPlayfieldAndCreateTitle(): " + e.toString());
            }
        }
    }

    /**
     * Like loadTitleScreen, but loads the end image; nothing happens when it is already loaded and
     * no playfield exists.
     */
    private final void loadEndScreen()
    {
        if ((playfieldImage != null) || (endImage == null))
        {
            playfieldImage = null;
            offGraphics = null;
            endImage = null;
            titleImage = null;
            System.gc();
            try
            {
                endImage = Image.createImage("/end.png");
            }
            catch (Exception e)
            {
                showError("destroyPlayfieldAndCreateEnd(): " + e.toString());
            }
        }
    }

    /**
     * Drops the title image and builds a fresh playfield buffer, unless a buffer exists and the
     * title is already gone. The end image is not released here.
     */
    private final void loadPlayfield()
    {
        if ((titleImage != null) || (playfieldImage == null))
        {
            titleImage = null;
            System.gc();
            try
            {
                createPlayfieldBuffer();
            }
            catch (Exception e)
            {
                showError("destroyTitleAndCreatePlayfield(): " + e.toString());
            }
        }
    }

    /**
     * Turns presses into flags that the tick code polls. Key code 0 is ignored, and codes -6 and
     * -7 return before any game action is checked, so they set only the soft-key flags and never a
     * direction.
     */
    public final void keyPressed(int keyCode)
    {
        if (keyCode == 0)
            return;
        int action = getGameAction(keyCode);
        if (keyCode == -6)
        {
            softLeftPressed = true;
            return;
        }
        if (keyCode == -7)
        {
            softRightPressed = true;
            return;
        }
        if (action == Canvas.UP)
        {
            upHeld = true;
        }
        else if (action == Canvas.DOWN)
        {
            downHeld = true;
        }
        else if (action == Canvas.LEFT)
        {
            leftHeld = true;
        }
        else if (action == Canvas.RIGHT)
        {
            rightHeld = true;
        }
        else if (action == Canvas.FIRE)
        {
            actionPressed = true;
        }
    }

    /**
     * Mirror of keyPressed that clears the same flags. Several handlers clear a flag themselves
     * when they act on it, so one press acts once even if the key stays down.
     */
    public final void keyReleased(int keyCode)
    {
        if (keyCode == 0)
            return;
        int action = getGameAction(keyCode);
        if (keyCode == -6)
        {
            softLeftPressed = false;
            return;
        }
        if (keyCode == -7)
        {
            softRightPressed = false;
            return;
        }
        if (action == Canvas.UP)
        {
            upHeld = false;
        }
        else if (action == Canvas.DOWN)
        {
            downHeld = false;
        }
        else if (action == Canvas.LEFT)
        {
            leftHeld = false;
        }
        else if (action == Canvas.RIGHT)
        {
            rightHeld = false;
        }
        else if (action == Canvas.FIRE)
        {
            actionPressed = false;
        }
    }

    /**
     * Draws the screen for the current state. Drawing helpers leave a clip rectangle set, so the
     * states that layer a menu over another picture reset the clip to the whole screen before
     * drawing the menu.
     */
    public final void paint(Graphics g)
    {
        switch (this.state)
        {
            case 0:
                if (this.splashStage == 0 && this.logoImage != null)
                {
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    g.drawImage(this.logoImage, this.screenWidth >> 1, this.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                }
                else if (this.splashStage == 1 && splashImage != null)
                {
                    System.out.println("here");
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    g.drawImage(splashImage, this.screenWidth >> 1, this.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                }
                break;
            case 1:
                paintLoading(g);
                break;
            case 2:
                paintTitleScreen(g, true);
                break;
            case 3:
                paintTitleScreen(g, false);
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
                paintMenu(g, false);
                break;
            case 4:
            // Play and paused states share the playfield drawing; paintPlayfield adds the pause
            // label when the state is 5.
            case 5:
                paintPlayfield(g, true);
                break;
            case 6:
                // The pause menu sits over the map tiles covered by the tiled blend image.
                paintPlayfield(g, false);
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
                paintMenu(g, false);
                break;
            case 7:
                paintLevelResult(g);
                break;
            case 8:
                paintLevelRecords(g);
                break;
            case 9:
                paintNewRecord(g);
                break;
            case 10:
                paintRecords(g);
                break;
            case 11:
                paintTitleScreen(g, false);
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
                paintMenu(g, false);
                break;
            case 12:
                paintEnd(g);
                break;
            case 13:
                paintTextScreen(g);
                break;
            case 14:
                paintHelp(g);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the map, then with paintPlayer the player, the HUD unless the level is finished, the
     * pause or level label and the pause arrow; without it, blendImage is tiled over the map as a
     * menu backdrop.
     */
    private final void paintPlayfield(Graphics g, boolean paintPlayer)
    {
        drawPlayfieldTiles(g, this.cameraX, this.cameraY);
        if (paintPlayer)
        {
            drawPlayer(g, this.cameraX, this.cameraY);
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            if (!this.levelFinished)
            {
                drawHud(g);
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
            }
            if (this.state == 5)
            {
                paintPause(g);
            }
            else if (this.showLevelTitle)
            {
                paintLevelLabel(g);
                // The level label clears itself 2.5 seconds after levelStartTime; resuming from
                // pause resets that time, so a pause lengthens how long the label shows.
                if (System.currentTimeMillis() - this.levelStartTime > 2500L)
                    this.showLevelTitle = false;
            }
            if (this.pauseEnabled)
                g.drawImage(this.arrowDownImage, 2, this.screenHeight - 7, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            paintBackground(g);
        }
    }

    /**
     * Reads the level file for the current mode and number into levelGrid. Numbers below 10 get a
     * leading zero, e.g. hard level 7 opens /egg07.blm and normal level 12 opens /normal12.blm.
     * Four header bytes are skipped, then mapRows rows of mapColumns bytes are read; any failure
     * raises the error alert and returns false.
     */
    private final boolean loadLevel()
    {
        try
        {
            InputStream is = getClass().getResourceAsStream((this.hardMode ? "/egg" : "/normal") + (this.currentLevel >= 10 ? "" + this.currentLevel : "0" + this.currentLevel) + ".blm");
            DataInputStream dis = new DataInputStream(is);
            dis.skip(4L);
            for (int y = 0; y < this.mapRows; y++)
                dis.readFully(this.levelGrid[y]);
            is.close();
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            showError("loadCurrentLevel(): " + e.toString());
        }
        return false;
    }

    /**
     * Finds start tile 21 and places the player on the centre of that cell, e.g. column 3 gives
     * pixel x 56, and counts the mode's pickups into gemsLeft. It only adds to gemsLeft, so the
     * caller must zero it first, as startLevel does. When tile 21 appears more than once the last
     * one in row order wins.
     */
    private final void scanLevel()
    {

        for (int y = 0; y < this.mapRows; y++)
        {
            for (int x = 0; x < this.mapColumns; x++)
            {
                byte t = this.levelGrid[y][x];
                if (t == 21)
                {
                    this.playerCol = x;
                    this.playerRow = y;
                    this.playerPixelX = (this.playerCol << 4) + 8;
                    this.playerPixelY = (this.playerRow << 4) + 8;
                }
                else if (!this.hardMode && t == 19)
                {
                    this.gemsLeft += 1;
                }
                else if (this.hardMode && t == 45)
                {
                    this.gemsLeft += 1;
                }
            }
        }
    }

    /**
     * Linear search through the record store names; a null list means no stores exist yet.
     */
    private final boolean hasRecordStore(String name)
    {
        boolean found = false;
        String[] stores = RecordStore.listRecordStores();
        if (stores == null)
            return false;
        for (int i = 0; i < stores.length; i++)
        {
            if (stores[i].equals(name))
            {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Stores val big-endian in four bytes starting at off, e.g. 0x01020304 becomes 01 02 03 04.
     */
    private final void writeInt(byte[] dest, int off, int val)
    {
        int shift = 24;
        for (int i = 0; i < 4; i++)
        {
            dest[off + i] = (byte)(0xFF & val >>> shift);
            shift -= 8;
        }
    }

    /**
     * Inverse of writeInt. A byte is sign-extended when shifted, so masking with 0xFF << shift
     * keeps only its own eight bits; e.g. byte 0x80 at shift 0 gives 0x80 rather than a negative
     * value.
     */
    private final int readInt(byte[] src, int off)
    {
        int ret = 0;
        int shift = 24;
        for (int i = 0; i < 4; i++)
        {
            ret |= 0xFF << shift & src[off + i] << shift;
            shift -= 8;
        }
        return ret;
    }

    /**
     * Writes level + levelDelta, total time in milliseconds and total moves as one 12-byte record
     * into this mode's slot, record 1 for normal or record 2 for hard.
     */
    private final void saveGame(int levelDelta)
    {
        RecordStore rs;
        try
        {
            byte[] data = new byte[12];

            rs = RecordStore.openRecordStore("BobbySaveGame", true);
            writeInt(data, 0, this.currentLevel + levelDelta);
            writeInt(data, 4, this.totalTimeMs);
            writeInt(data, 8, this.totalMoves);

            // A new store gets both records at once, the other mode's as zeros, so record ids 1
            // and 2 keep their meaning whichever mode saves first.
            if (rs.getNumRecords() == 0)
            {
                byte[] data2 = new byte[12];

                if (!this.hardMode)
                {
                    rs.addRecord(data, 0, data.length);
                    rs.addRecord(data2, 0, data2.length);
                }
                else
                {
                    rs.addRecord(data2, 0, data2.length);
                    rs.addRecord(data, 0, data.length);
                }
            }
            else
            {
                rs.setRecord(this.hardMode ? 2 : 1, data, 0, data.length);
            }
            rs.closeRecordStore();
        }
        catch (Exception e)
        {
            showError("saveGame(): " + e.toString());
        }
    }

    /**
     * Zeroes this mode's slot, which showMainMenu reads as empty. setRecord needs record 1 or 2 to
     * exist already.
     */
    private final void clearSaveGame()
    {
        RecordStore rs;
        try
        {
            byte[] data = new byte[12];
            rs = RecordStore.openRecordStore("BobbySaveGame", true);
            rs.setRecord(this.hardMode ? 2 : 1, data, 0, data.length);
            rs.closeRecordStore();
        }
        catch (Exception e)
        {
            showError("removeSaveGame(): " + e.toString());
        }
    }

    /**
     * Reads both slots into the slot fields; its one caller, showMainMenu, runs it only after
     * hasRecordStore has found the store.
     */
    private final void loadGame()
    {
        RecordStore rs;
        try
        {
            byte[] data = new byte[12];
            rs = RecordStore.openRecordStore("BobbySaveGame", true);
            rs.getRecord(1, data, 0);
            this.slot1Level = readInt(data, 0);
            this.slot1Time = readInt(data, 4);
            this.slot1Moves = readInt(data, 8);
            rs.getRecord(2, data, 0);
            this.slot2Level = readInt(data, 0);
            this.slot2Time = readInt(data, 4);
            this.slot2Moves = readInt(data, 8);
            rs.closeRecordStore();
            this.totalTimeCode = packTime(this.totalTimeMs);
        }
        catch (Exception e)
        {
            showError("loadGame(): " + e.toString());
        }
    }

    /**
     * Reads the score store, creating it on a first run: record 1 holds the six-byte name, records
     * 2 and 3 the level bests for normal and hard, records 4 and 5 the top ten for normal and
     * hard. A level-best entry is 14 bytes, time, moves and name; a top-ten entry is 15 bytes, a
     * level byte, time, moves and name.
     */
    private final void loadHighScores()
    {

        try
        {
            if (!hasRecordStore("BobbyHighScore"))
                createHighScoreStore();
            RecordStore rs = RecordStore.openRecordStore("BobbyHighScore", true);

            int offset = 0;
            byte[] data = new byte[6];
            rs.getRecord(1, data, 0);
            for (int i = 0; i < 6; i++)
                this.nameChars[i] = (char) data[i];

            int bestsRecord;
            int topTenRecord;
            int count;
            int len;

            if (this.hardMode)
            {
                bestsRecord = 3;
                topTenRecord = 5;
                count = 20;
            }
            else
            {
                bestsRecord = 2;
                topTenRecord = 4;
                count = 30;
            }

            // E.g. normal mode reads 30 entries of 14 bytes, 420 bytes; hard mode reads 20
            // entries, 280 bytes.
            len = 14 * count;
            data = new byte[len];
            rs.getRecord(bestsRecord, data, 0);
            for (int j = 0; j < count; j++)
            {
                this.levelBestTimes[j] = readInt(data, offset);
                this.levelBestMoves[j] = readInt(data, offset + 4);
                for (int i = 0; i < 6; i++)
                    this.levelBestNames[j][i] = (char) data[offset + 4 + 4 + i];
                offset += 14;
            }

            offset = 0;
            // Ten top-ten entries of 15 bytes make 150 bytes.
            len = 150;
            data = new byte[len];
            rs.getRecord(topTenRecord, data, 0);
            for (int j = 0; j < 10; j++)
            {
                this.scoreLevels[j] = data[offset];
                this.scoreTimes[j] = readInt(data, offset + 1);
                this.scoreMoves[j] = readInt(data, offset + 1 + 4);
                for (int k = 0; k < 6; k++)
                {
                    this.scoreNames[j][k] = (char) data[offset + 1 + 4 + 4 + k];
                }
                offset += 15;
            }
            rs.closeRecordStore();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            showError("loadHighScore(): " + e.toString());
        }
    }

    /**
     * Writes the name and both tables of the current mode back in the layout loadHighScores reads.
     * The store is opened without create, so it must already exist; loadHighScores creates it when
     * missing.
     */
    private final void saveHighScores()
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore("BobbyHighScore", false);

            byte[] data = new byte[6];
            for (int i = 0; i < 6; i++)
                data[i] = (byte) this.nameChars[i];
            rs.setRecord(1, data, 0, 6);

            int offset = 0;
            int bestsRecord;
            int topTenRecord;
            int len;
            int count;

            if (this.hardMode)
            {
                bestsRecord = 3;
                topTenRecord = 5;
                count = 20;
            }
            else
            {
                bestsRecord = 2;
                topTenRecord = 4;
                count = 30;
            }
            len = 14 * count;
            data = new byte[len];
            for (int j = 0; j < count; j++)
            {
                writeInt(data, offset, this.levelBestTimes[j]);
                writeInt(data, offset + 4, this.levelBestMoves[j]);
                for (int k = 0; k < 6; k++)
                {
                    data[offset + 4 + 4 + k] = (byte) this.levelBestNames[j][k];
                }
                offset += 14;
            }
            rs.setRecord(bestsRecord, data, 0, data.length);

            offset = 0;
            len = 150;
            data = new byte[len];
            for (int j = 0; j < 10; j++)
            {
                data[offset] = this.scoreLevels[j];
                writeInt(data, offset + 1, this.scoreTimes[j]);
                writeInt(data, offset + 1 + 4, this.scoreMoves[j]);
                for (int k = 0; k < 6; k++)
                {
                    data[offset + 1 + 4 + 4 + k] = (byte) this.scoreNames[j][k];
                }
                offset += 15;
            }
            rs.setRecord(topTenRecord, data, 0, data.length);

            rs.closeRecordStore();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            showError("saveHighScore(): " + e.toString());
        }
    }

    /**
     * Adds the records in the id order loadHighScores expects: the default name, normal then hard
     * level bests, then normal then hard top tens, each entry zeroed and carrying the default
     * name.
     */
    private final void createHighScoreStore()
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore("BobbyHighScore", true);

            // default player name "AAAAAA"
            byte[] name = {65, 65, 65, 65, 65, 65};
            rs.addRecord(name, 0, 6);

            int offset = 0;
            int amount = Math.max(30, 20);
            int recordLength = 14 * amount;
            byte[] data = new byte[recordLength];
            for (int i = 0; i < amount; i++)
            {
                writeInt(data, offset, 0);
                writeInt(data, offset + 4, 0);
                System.arraycopy(name, 0, data, offset + 4 + 4, 6);
                offset += 14;
            }
            rs.addRecord(data, 0, 300);
            rs.addRecord(data, 0, 200);

            offset = 0;
            recordLength = 150;
            data = new byte[recordLength];
            for (int i = 0; i < 10; i++)
            {
                data[offset] = 0;
                writeInt(data, offset + 1, 0);
                writeInt(data, offset + 5, 0);
                System.arraycopy(name, 0, data, offset + 1 + 4 + 4, 6);
                offset += 15;
            }
            rs.addRecord(data, 0, recordLength);
            rs.addRecord(data, 0, recordLength);
            rs.closeRecordStore();
        }
        catch (Exception e)
        {
            showError("createHighScore(): " + e.toString());
        }
    }

    /**
     * Record 1 of the options store is one byte: 1 for sound on, 0 for off.
     */
    private final void createOptions()
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore("BobbyOptions", true);
            byte[] data = new byte[1];

            if (this.soundOn)
                data[0] = 1;
            else
                data[0] = 0;
            rs.addRecord(data, 0, 1);
            rs.closeRecordStore();
        }
        catch (Exception e)
        {
            showError("createOptions(): " + e.toString());
        }
    }

    /**
     * Overwrites the existing record 1; the store is opened without create, and initGame has made
     * it on the first run.
     */
    private final void saveOptions()
    {

        try
        {
            RecordStore rs = RecordStore.openRecordStore("BobbyOptions", false);

            byte[] data = new byte[1];
            if (this.soundOn)
                data[0] = 1;
            else
                data[0] = 0;
            rs.setRecord(1, data, 0, 1);
            rs.closeRecordStore();
        }
        catch (Exception e)
        {
            showError("saveOptions(): " + e.toString());
        }
    }

    /**
     * Any stored byte other than 1 reads as sound off.
     */
    private final void loadOptions()
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore("BobbyOptions", false);

            byte[] data = new byte[1];
            rs.getRecord(1, data, 0);
            if (data[0] == 1)
                this.soundOn = true;
            else
                this.soundOn = false;
            rs.closeRecordStore();
        }
        catch (Exception e)
        {
            showError("loadOptions(): " + e.toString());
        }
    }

    /**
     * Starts a new run at level 1 with zeroed totals.
     */
    private final void resetGame()
    {
        this.currentLevel = 1;
        this.totalTimeMs = 0;
        this.totalMoves = 0;
        startLevel();
    }

    /**
     * Loads the current level and resets every per-level counter and flag. transitionTimer 16
     * first freezes play for 16 ticks with no action to follow; then updateAnimation plays the
     * fade in from frame 9 down to 0, and steps wait because playerAnim is above ANIM_IDLE until
     * the fade hands over to the walk-down pose.
     */
    private final void startLevel()
    {
        this.levelMoves = 0;
        this.gemsLeft = 0;
        this.levelFinished = false;
        this.freeCamera = false;
        loadLevel();
        scanLevel();
        // The camera must be placed before markDirtyAt draws the cells around it.
        clampCamera();
        System.gc();
        this.playerAnim = ANIM_FADE;
        this.animReverse = false;
        this.frameToggle = false;
        this.animFrame = 9;
        this.moveTicks = 0;
        this.turnPending = false;
        this.actionPending = false;
        this.idleTicks = 0;
        this.transitionTimer = 16;
        this.transitionAction = NONE;
        this.keyCountA = 0;
        this.keyCountB = 0;
        this.keyCountC = 0;
        this.pendingTrapCol = NONE;
        this.pendingRotateCol = NONE;
        this.pendingGemCol = NONE;
        this.conveyorFrame = 3;
        this.finishFrame = 0;
        this.tickToggle = false;
        // Emptying the cache makes markDirtyAt redraw every visible cell from the new map, even
        // where the old level had the same tile code in that buffer cell.
        clearTileCache();
        markDirtyAt(this.cameraX, this.cameraY);
        this.elapsedTime = 0L;
        this.levelStartTime = System.currentTimeMillis();
        this.pauseEnabled = true;
        this.showLevelTitle = true;
    }

    /**
     * One play tick: count down a transition, handle the pause key, start a step when the player
     * stands still, advance animation and movement, then scroll the free camera and animate tiles.
     * Cells that came into view are drawn at the end by comparing the camera before and after.
     */
    private final void updateGame()
    {

        // During a transition only the tiles animate; movement, animation and keys are ignored.
        if (this.transitionTimer > 0)
        {
            updateConveyors();
            this.transitionTimer -= 1;
            if (this.transitionTimer == 0)
                switch (this.transitionAction)
                {
                    case 0:
                        startLevel();
                        break;
                    case 1:
                        checkRecordEntry();
                        break;
                    default:
                        break;
                }
            return;
        }

        int oldCX = this.cameraX;
        int oldCY = this.cameraY;

        if (this.pauseEnabled && this.softLeftPressed)
        {
            this.softLeftPressed = false;
            pauseGame();
            return;
        }
        // A step may start only from a walking or idle pose with no step in progress, so death and
        // the fades block movement.
        if ((this.playerAnim <= ANIM_IDLE) && (this.moveTicks == 0))
            if (stepPlayer())
            {
                this.actionPending = true;
                // Frame 3, so the first increment in updateAnimation wraps to frame 0.
                this.animFrame = 3;
            }
        updateAnimation();
        if (this.moveTicks != 0)
        {
            // the entered tile takes effect halfway through the step
            if (this.actionPending && (this.moveTicks == 8))
            {
                this.actionPending = false;
                activateTile();
            }
            this.idleTicks = 0;
            advanceMove(false);
            clampCamera();
        }
        else if (this.playerAnim < ANIM_IDLE)
        {
            // Standing still in a walking pose; after 160 ticks the idle animation starts from
            // frame 0.
            this.idleTicks += 1;
            if (this.idleTicks >= 160)
            {
                this.playerAnim = ANIM_IDLE;
                this.animFrame = 0;
                this.animReverse = true;
            }
        }
        moveFreeCamera();
        updateConveyors();
        if ((this.cameraX != oldCX) || (this.cameraY != oldCY))
            redrawNeighbours(this.cameraX, this.cameraY, 999);
    }

    /**
     * Centres the view on the player and clamps it to the map; e.g. player x 40 with a 176-wide
     * view gives 40 - 88 = -48, clamped to 0. In free-camera mode the camera stays where the keys
     * put it.
     */
    private final void clampCamera()
    {
        if (!this.freeCamera)
        {
            this.cameraX = this.playerPixelX - (this.viewWidth >> 1);
            this.cameraY = this.playerPixelY - (this.viewHeight >> 1);
            if (this.cameraX < 0)
                this.cameraX = 0;
            else if (this.cameraX > this.maxCameraX)
                this.cameraX = this.maxCameraX;
            if (this.cameraY < 0)
                this.cameraY = 0;
            else if (this.cameraY > this.maxCameraY)
                this.cameraY = this.maxCameraY;
        }
    }

    /**
     * Draws number right-aligned in length digits from numbersImage, glyphs 5 pixels wide at a
     * 6-pixel pitch, starting from the last digit. Digit k is number % 10^(k+1) / 10^k; e.g. 37
     * with length 2 draws 7 at x + 6, then 3 at x. Digits beyond length are not drawn.
     */
    private final void drawNumber(Graphics g, int x, int y, int number, int length)
    {
        int i = 10;
        int d = 1;
        x += 6 * (length - 1);
        for (int j = 0; j < length; j++)
        {
            g.setClip(x, y, 5, 8);
            g.drawImage(this.numbersImage, x - number % i / d * 5, y, Graphics.TOP | Graphics.LEFT);
            x -= 6;
            d = i;
            i *= 10;
        }
    }

    /**
     * Draws the mm:ss clock at the top left, the pickup icon and count at the top right, the
     * free-camera icon at the top centre and held keys below. The clock runs from levelStartTime
     * during play and shows the stored elapsedTime in any other state.
     */
    private final void drawHud(Graphics g)
    {
        int x = 2;
        int y = 2;
        long millis;
        if (this.state == 4)
            millis = System.currentTimeMillis() - this.levelStartTime + this.elapsedTime;
        else
            millis = this.elapsedTime;
        // Minutes are not capped; drawNumber shows only their last two digits.
        int n = (int) millis / 60000;
        long m = millis % 60000L;
        drawNumber(g, x, y, n, 2);
        x += 18;
        n = (int) m / 1000;
        drawNumber(g, x, y, n, 2);
        // blinking colon between minutes and seconds
        if ((this.state != 4) || (n % 2 == 0))
        {
            // Outside play the colon stays on. Its glyph sits at pixel 50 of numbersImage, right
            // after the ten 5-pixel digits.
            g.setClip(x - 6, y, 5, 8);
            g.drawImage(this.numbersImage, x - 56, y, Graphics.TOP | Graphics.LEFT);
        }
        // The HUD strip holds, left to right: the normal-mode gem icon (23 wide), the hard-mode
        // icon (17), the free-camera icon (21) and three key icons (11 each). Each icon is cut
        // out by clipping and offsetting the strip.
        if (!this.hardMode)
        {
            x = this.screenWidth - 23 - 2;
            g.setClip(x, y, 23, 22);
            g.drawImage(this.hudImage, x, y, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            x = this.screenWidth - 17 - 2;
            g.setClip(x, y, 17, 22);
            g.drawImage(this.hudImage, x - 23, y, Graphics.TOP | Graphics.LEFT);
        }
        // The two-digit count is drawn 14 pixels left of the icon and 8 pixels lower.
        x -= 14;
        drawNumber(g, x, y + 8, this.gemsLeft, 2);
        if (this.freeCamera)
        {
            // Subtraction binds tighter than the shift, so this is (screenWidth - 21) >> 1,
            // centring the 21-pixel icon.
            x = this.screenWidth - 21 >> 1;
            g.setClip(x, y, 21, 19);
            g.drawImage(this.hudImage, x - 23 - 17, y, Graphics.TOP | Graphics.LEFT);
        }
        // Key icons run right to left, 13 pixels apart, and appear only for counts above zero.
        x = this.screenWidth - 11 - 2;
        y += 24;
        if (this.keyCountA > 0)
        {
            g.setClip(x, y, 11, 18);
            g.drawImage(this.hudImage, x - 23 - 17 - 21, y, Graphics.TOP | Graphics.LEFT);
            x -= 13;
        }
        if (this.keyCountB > 0)
        {
            g.setClip(x, y, 11, 18);
            g.drawImage(this.hudImage, x - 23 - 17 - 21 - 11, y, Graphics.TOP | Graphics.LEFT);
            x -= 13;
        }
        if (this.keyCountC > 0)
        {
            g.setClip(x, y, 11, 18);
            g.drawImage(this.hudImage, x - 23 - 17 - 21 - 11 - 11, y, Graphics.TOP | Graphics.LEFT);
            x -= 13;
        }
    }

    // packs milliseconds as minutes << 16 | seconds << 8 | hundredths
    private final int packTime(int time)
    {
        // E.g. 125340 ms gives m 2, s 5340, sec 5 and hundredths 34, packed as 0x020522. Packed
        // codes compare in time order as plain ints, which the record checks rely on.
        int m = time / 60000;
        long s = time % 60000;
        int sec = (int) s / 1000;
        int hundredths = (int)(s % 1000L) / 10;
        return m << 16 | sec << 8 | hundredths;
    }

    /**
     * Cuts one frame out of a sprite strip by clipping. Walk, idle and fade frames are 18 by 25,
     * placed 9 left of and 17 above the player point; death frames are 22 by 27, placed 11 left
     * and 19 above. The strip shifts by animFrame * 18, or animFrame * 22 for death, e.g. walk
     * frame 2 shifts it 36 pixels.
     */
    private final void drawPlayer(Graphics g, int camX, int camY)
    {

        if (this.playerAnim != ANIM_DEATH)
        {
            int x = this.playerPixelX - 9 - camX;
            int y = this.playerPixelY - 17 - camY;
            g.setClip(x, y, 18, 25);
            g.drawImage(this.bobbyImages[this.playerAnim], x - ((this.animFrame << 4) + (this.animFrame << 1)), y, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            int x = this.playerPixelX - 11 - camX;
            int y = this.playerPixelY - 19 - camY;
            g.setClip(x, y, 22, 27);
            g.drawImage(this.bobbyImages[this.playerAnim], x - ((this.animFrame << 4) + (this.animFrame << 3) - (this.animFrame << 1)), y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Runs once, halfway through a step. It first applies a change left pending on the tile just
     * walked off, then acts on the tile entered. E.g. leaving trap 30 turns it into 31, and
     * entering 31 starts the death animation with transitionAction 0, which restarts the level
     * after the death frames.
     */
    private final void activateTile()
    {
        byte t = this.levelGrid[this.playerRow][this.playerCol];
        if (this.pendingGemCol != NONE)
        {
            if (this.soundOn)
                playSound(this.carrotSound);
            this.gemsLeft -= 1;
            // A hard-mode pickup becomes tile 46, which canMoveTo refuses, so each can be crossed
            // once.
            this.levelGrid[this.pendingGemRow][this.pendingGemCol] = 46;
            markDirtyAt(this.cameraX, this.cameraY);
            this.pendingGemCol = NONE;
        }
        else if (this.pendingTrapCol != NONE)
        {
            this.levelGrid[this.pendingTrapRow][this.pendingTrapCol] = 31;
            markDirtyAt(this.cameraX, this.cameraY);
            this.pendingTrapCol = NONE;
        }
        else if (this.pendingRotateCol != NONE)
        {
            // A rotating stone turns after the player has left it, so canMoveTo judged the exit
            // against its old direction.
            this.levelGrid[this.pendingRotateRow][this.pendingRotateCol] = rotateTile(this.levelGrid[this.pendingRotateRow][this.pendingRotateCol]);
            markDirtyAt(this.cameraX, this.cameraY);
            this.pendingRotateCol = NONE;
        }
        // Entering 22 turns every rotating tile in the map, 38 reverses every belt and switch, and
        // 32 to 37 go through useKeyOrLock.
        if (t == 22)
            rotateAllTiles();
        else if (t == 38)
            toggleSwitches();
        else if ((t >= 32) && (t <= 37))
            useKeyOrLock(t);
        else if (t == 19)
        {
            if (this.soundOn)
                playSound(this.carrotSound);
            this.gemsLeft -= 1;
            // Normal-mode pickups are taken on entry and leave tile 20 behind.
            this.levelGrid[this.playerRow][this.playerCol] = 20;
            markDirtyAt(this.cameraX, this.cameraY);
        }
        else if (t == 45)
        {
            this.pendingGemCol = this.playerCol;
            this.pendingGemRow = this.playerRow;
        }
        else if (t == 30)
        {
            this.pendingTrapCol = this.playerCol;
            this.pendingTrapRow = this.playerRow;
        }
        else if ((t >= 24) && (t <= 29))
        {
            this.pendingRotateCol = this.playerCol;
            this.pendingRotateRow = this.playerRow;
        }
        else if (t == 31)
        {
            // Death freezes the pause key and any step in progress; NONE lets the first death
            // frame shown be 0.
            this.pauseEnabled = false;
            this.moveTicks = 0;
            this.playerAnim = ANIM_DEATH;
            this.transitionAction = 0;

            this.animFrame = NONE;
            if (this.soundOn)
                playSound(this.deathSound);
        }
        else if ((this.gemsLeft == 0) && (t == 44))
        {
            // Finish: store the level time and add to the run totals, then play the fade out,
            // which calls startLevelResult at frame 9. previousAnim keeps the walking direction so
            // advanceMove can finish the step during the fade.
            this.pauseEnabled = false;
            // Time from before any pause is in elapsedTime; the running part comes from
            // levelStartTime.
            int timeDiff = (int)(System.currentTimeMillis() - this.levelStartTime + this.elapsedTime);
            this.levelTimeCode = packTime(timeDiff);
            this.totalTimeMs += timeDiff;
            this.totalTimeCode = packTime(this.totalTimeMs);
            this.totalMoves += this.levelMoves;
            this.newRecordEligible = true;
            this.levelFinished = true;
            this.previousAnim = this.playerAnim;
            this.playerAnim = ANIM_FADE;
            this.animFrame = NONE;
            this.animReverse = true;
        }
    }

    /**
     * Applies rotateTile to every map cell, so each 22 and 23 flips and each rotating stone turns,
     * then redraws the view.
     */
    private final void rotateAllTiles()
    {
        for (int y = 0; y < this.mapRows; y++)
        {
            for (int x = 0; x < this.mapColumns; x++)
            {
                this.levelGrid[y][x] = rotateTile(this.levelGrid[y][x]);
            }
        }
        markDirtyAt(this.cameraX, this.cameraY);
    }

    /**
     * Maps a tile to its turned form: 22 and 23 swap, 28 and 29 swap, and 24 to 27 cycle, e.g. 26
     * becomes 27 and 27 becomes 24. Other tiles come back unchanged.
     */
    private final byte rotateTile(byte t)
    {
        if (t == 23)
            return 22;
        if (t == 22)
            return 23;
        if (t == 28)
            return 29;
        if (t == 29)
            return 28;
        if ((t >= 24) && (t <= 27))
        {
            t = (byte) (t + 1);
            if (t > 27)
                t = 24;
            return t;
        }
        return t;
    }

    /**
     * Swaps 38 with 39 and reverses every belt, 40 with 41 and 42 with 43, across the whole map.
     */
    private final void toggleSwitches()
    {
        for (int y = 0; y < this.mapRows; y++)
        {
            for (int x = 0; x < this.mapColumns; x++)
            {
                byte t = this.levelGrid[y][x];
                if (t == 39)
                    this.levelGrid[y][x] = 38;
                else if (t == 38)
                    this.levelGrid[y][x] = 39;
                else if (t == 40)
                    this.levelGrid[y][x] = 41;
                else if (t == 41)
                    this.levelGrid[y][x] = 40;
                else if (t == 42)
                    this.levelGrid[y][x] = 43;
                else if (t == 43)
                    this.levelGrid[y][x] = 42;
            }
        }
        markDirtyAt(this.cameraX, this.cameraY);
    }

    /**
     * Codes 32, 34 and 36 add a key; 33, 35 and 37 spend one and play the lock sound. Either way
     * the cell becomes tile 18, so it acts once.
     */
    private final void useKeyOrLock(byte t)
    {
        boolean changed = false;
        if (t == 32)
            this.keyCountA += 1;
        else if (t == 34)
            this.keyCountB += 1;
        else if (t == 36)
            this.keyCountC += 1;
        else if (t == 33)
        {
            this.keyCountA -= 1;
            changed = true;
        }
        else if (t == 35)
        {
            this.keyCountB -= 1;
            changed = true;
        }
        else if (t == 37)
        {
            this.keyCountC -= 1;
            changed = true;
        }
        if ((changed) && (this.soundOn))
            playSound(this.lockSound);
        this.levelGrid[this.playerRow][this.playerCol] = 18;
        markDirtyAt(this.cameraX, this.cameraY);
    }

    /**
     * Tests a step by (i, j), where one is 0 and the other 1 or -1. Codes below 18 are never
     * enterable. For others, a stone entered must accept that side, a stone left must let the
     * player out that way, a belt refuses a step against its direction, a lock needs a key and 46
     * is closed. E.g. stone 24 can be entered moving left or up and left moving right or down.
     */
    private final boolean canMoveTo(int i, int j)
    {
        boolean flag = true;
        byte target = this.levelGrid[this.playerRow + j][this.playerCol + i];
        if (target >= 18)
        {
            byte source = this.levelGrid[this.playerRow][this.playerCol];
            // entering a rotating stone
            if (target == 28)
                flag = i != 0;
            else if (target == 29)
                flag = j != 0;
            else if (target == 24)
                flag = (i == -1) || (j == -1);
            else if (target == 25)
                flag = (i == 1) || (j == -1);
            else if (target == 26)
                flag = (i == 1) || (j == 1);
            else if (target == 27)
                flag = (i == -1) || (j == 1);
            if (!flag)
                return false;
            // leaving a rotating stone
            if (source == 28)
                flag = i != 0;
            else if (source == 29)
                flag = j != 0;
            else if (source == 24)
                flag = (i == 1) || (j == 1);
            else if (source == 25)
                flag = (i == -1) || (j == 1);
            else if (source == 26)
                flag = (i == -1) || (j == -1);
            else if (source == 27)
                flag = (i == 1) || (j == -1);
            if (!flag)
                return false;
            // no walking against a conveyor
            if (target == 40)
                flag = i != 1;
            else if (target == 41)
                flag = i != -1;
            else if (target == 42)
                flag = j != 1;
            else if (target == 43)
                flag = j != -1;
            if (!flag)
                return false;
            // Locks 33, 35 and 37 can be entered only while the matching count is positive,
            // so useKeyOrLock never takes a count below zero.
            if (target == 33)
                flag = this.keyCountA > 0;
            else if (target == 35)
                flag = this.keyCountB > 0;
            if (target == 37)
                flag = this.keyCountC > 0;
            if (!flag)
                return false;
            if (target == 46)
                flag = false;
            return flag;
        }
        return false;
    }

    /**
     * In free-camera mode one held direction scrolls 4 pixels per tick, left before right, up and
     * down, clamped to the map; a change redraws the view. The action key toggles the mode and is
     * consumed; turning it off re-centres on the player.
     */
    private final void moveFreeCamera()
    {

        if (this.freeCamera)
        {
            int oldX = this.cameraX;
            int oldY = this.cameraY;
            if (this.leftHeld)
                this.cameraX -= SCROLL_DX;
            else if (this.rightHeld)
                this.cameraX += SCROLL_DX;
            else if (this.upHeld)
                this.cameraY -= SCROLL_DY;
            else if (this.downHeld)
                this.cameraY += SCROLL_DY;
            if (this.cameraX < 0)
                this.cameraX = 0;
            else if (this.cameraX > this.maxCameraX)
                this.cameraX = this.maxCameraX;
            if (this.cameraY < 0)
                this.cameraY = 0;
            else if (this.cameraY > this.maxCameraY)
                this.cameraY = this.maxCameraY;
            if ((oldX != this.cameraX) || (oldY != this.cameraY))
                markDirtyAt(this.cameraX, this.cameraY);
        }
        if (this.actionPressed)
        {
            this.actionPressed = false;
            this.freeCamera = !this.freeCamera;
            if (!this.freeCamera)
            {
                clampCamera();
                markDirtyAt(this.cameraX, this.cameraY);
            }
        }
    }

    /**
     * Chooses the next step. A belt under the player moves them along it, unless the previous step
     * was also a ride and a held perpendicular key names an open cell; then the keys decide. Keys
     * move left first, then right, up, down, and not at all in free-camera mode. Returns true with
     * moveTicks 16 when a step starts.
     */
    private final boolean stepPlayer()
    {

        byte tile = this.levelGrid[this.playerRow][this.playerCol];
        // turn records whether the previous step was a ride; turnPending is set here and cleared
        // by every branch that does not ride.
        boolean turn = this.turnPending;
        this.turnPending = true;
        if ((tile == 40) && canMoveTo(-1, 0))
        {
            if ((turn) && (this.upHeld) && (canMoveTo(0, -1)))
            {
                this.turnPending = false;
            }
            else if ((turn) && (this.downHeld) && (canMoveTo(0, 1)))
            {
                this.turnPending = false;
            }
            else
            {
                this.playerCol -= 1;
                this.playerAnim = ANIM_WALK_LEFT;
            }

        }
        else if ((tile == 41) && (canMoveTo(1, 0)))
        {
            if ((turn) && (this.upHeld) && (canMoveTo(0, -1)))
            {
                this.turnPending = false;
            }
            else if ((turn) && (this.downHeld) && (canMoveTo(0, 1)))
            {
                this.turnPending = false;
            }
            else
            {
                this.playerCol += 1;
                this.playerAnim = ANIM_WALK_RIGHT;
            }
        }
        else if ((tile == 42) && (canMoveTo(0, -1)))
        {
            if ((turn) && (this.leftHeld) && (canMoveTo(-1, 0)))
            {
                this.turnPending = false;
            }
            else if ((turn) && (this.rightHeld) && (canMoveTo(1, 0)))
            {
                this.turnPending = false;
            }
            else
            {
                this.playerRow -= 1;
                this.playerAnim = ANIM_WALK_UP;
            }

        }
        else if ((tile == 43) && (canMoveTo(0, 1)))
        {
            if ((turn) && (this.leftHeld) && (canMoveTo(-1, 0)))
            {
                this.turnPending = false;
            }
            else if ((turn) && (this.rightHeld) && (canMoveTo(1, 0)))
            {
                this.turnPending = false;
            }
            else
            {
                this.playerRow += 1;
                this.playerAnim = ANIM_WALK_DOWN;
            }
        }
        else
        {
            // Not standing on a belt that can move the player, so the keys decide.
            this.turnPending = false;
        }

        // A ride does not add to levelMoves.
        if (this.turnPending)
        {
            this.moveTicks = 16;
            return true;
        }
        if (!this.freeCamera)
        {
            if (this.leftHeld)
            {
                if (canMoveTo(-1, 0))
                {
                    // A step counts only when it changes direction or starts from idle; e.g. three
                    // steps right in a row count once.
                    if (this.playerAnim != ANIM_WALK_LEFT)
                        this.levelMoves += 1;
                    this.playerCol -= 1;
                    this.playerAnim = ANIM_WALK_LEFT;
                    this.moveTicks = 16;
                    return true;
                }
            }
            else if (this.rightHeld)
            {
                if (canMoveTo(1, 0))
                {
                    if (this.playerAnim != ANIM_WALK_RIGHT)
                        this.levelMoves += 1;
                    this.playerCol += 1;
                    this.playerAnim = ANIM_WALK_RIGHT;
                    this.moveTicks = 16;
                    return true;
                }
            }
            else if (this.upHeld)
            {
                if (canMoveTo(0, -1))
                {
                    if (this.playerAnim != ANIM_WALK_UP)
                        this.levelMoves += 1;
                    this.playerRow -= 1;
                    this.playerAnim = ANIM_WALK_UP;
                    this.moveTicks = 16;
                    return true;
                }
            }
            else if (this.downHeld)
            {
                if (canMoveTo(0, 1))
                {
                    if (this.playerAnim != ANIM_WALK_DOWN)
                        this.levelMoves += 1;
                    this.playerRow += 1;
                    this.playerAnim = ANIM_WALK_DOWN;
                    this.moveTicks = 16;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Moves the player speed pixels in the walking direction and takes the same from moveTicks, so
     * a 16-tick step crosses one 16-pixel tile. During the fade the direction comes from
     * previousAnim; idle and death do not move.
     */
    private final void advanceMove(boolean fast)
    {

        int a = this.playerAnim;
        byte speed = (byte)(fast ? 2 : 1);
        this.moveTicks -= speed;
        if (this.playerAnim == ANIM_FADE)
            a = this.previousAnim;
        switch (a)
        {
            case ANIM_WALK_LEFT:
                this.playerPixelX -= speed;
                break;
            case ANIM_WALK_RIGHT:
                this.playerPixelX += speed;
                break;
            case ANIM_WALK_UP:
                this.playerPixelY -= speed;
                break;
            case ANIM_WALK_DOWN:
                this.playerPixelY += speed;
                break;
            default:
                break;
        }
    }

    /**
     * Advances the player's frame on every other call. Walk frames cycle 0 to 3 while moving; idle
     * ping-pongs between 0 and 2; death counts up to 2 and then sets transitionTimer 32 to run
     * transitionAction; the fade counts up to 9 to end the level, or down past 0 to hand over to
     * the walk-down pose.
     */
    private final void updateAnimation()
    {
        if (!this.frameToggle)
        {
            switch (this.playerAnim)
            {
                case ANIM_WALK_LEFT:
                case ANIM_WALK_RIGHT:
                case ANIM_WALK_UP:
                case ANIM_WALK_DOWN:
                    // During a belt ride the frame holds, so the player slides without walking.
                    if ((this.moveTicks != 0) && (!this.turnPending))
                        this.animFrame = (this.animFrame + 1 & 0x3);
                    break;
                case ANIM_IDLE:
                    if (this.animReverse)
                    {
                        this.animFrame += 1;
                        if (this.animFrame >= 3)
                        {
                            this.animFrame = 1;
                            this.animReverse = false;
                        }
                    }
                    else
                    {
                        this.animFrame -= 1;
                        if (this.animFrame < 0)
                        {
                            this.animFrame = 1;
                            this.animReverse = true;
                        }
                    }
                    break;
                case ANIM_DEATH:
                    this.animFrame += 1;
                    if (this.animFrame >= 3)
                    {
                        this.animFrame = 2;
                        // Once transitionTimer is set, updateGame stops calling this method, so
                        // the last death frame stays until the transition action runs.
                        this.transitionTimer = 32;
                    }
                    break;
                case ANIM_FADE:
                    if (this.animReverse)
                    {
                        this.animFrame += 1;
                        if (this.animFrame >= 9)
                            startLevelResult();
                    }
                    else
                    {
                        this.animFrame -= 1;
                        if (this.animFrame < 0)
                        {
                            this.playerAnim = ANIM_WALK_DOWN;
                            this.animFrame = 3;
                        }
                    }
                    break;
                default:
                    break;
            }
            this.frameToggle = true;
        }
        else
        {
            this.frameToggle = false;
        }
    }

    /**
     * On every other tick steps the belt frame and redraws every buffer cell holding a belt, plus
     * the finish cells while gemsLeft is 0. Only cells whose cached tile matches are touched, so
     * off-view map cells cost nothing.
     */
    private final void updateConveyors()
    {
        if (!this.tickToggle)
        {
            this.conveyorFrame = (this.conveyorFrame + 1 & 0x3);
            redrawTilesOfType((byte) 42);
            redrawTilesOfType((byte) 43);
            redrawTilesOfType((byte) 41);
            redrawTilesOfType((byte) 40);
            if (this.gemsLeft == 0)
            {
                this.finishFrame = (this.finishFrame + 1 & 0x3);
                redrawTilesOfType((byte) 44);
            }
            this.tickToggle = true;
        }
        else
        {
            this.tickToggle = false;
        }
    }

    /**
     * Draws tile t into the buffer at pixel (x, y). The finish tile uses its own four-frame strip
     * once all pickups are taken, belts use the strip for their direction, and everything else
     * comes from tilesetImage, 8 tiles per row. E.g. tile 21 is row 2, column 5, so the sheet
     * shifts 80 pixels left and 32 up.
     */
    private final void drawTileAt(byte t, int x, int y)
    {

        this.offGraphics.setClip(x, y, 16, 16);
        if ((t == 44) && (this.gemsLeft == 0))
        {
            int finishOffset = this.finishFrame << 4;
            this.offGraphics.drawImage(this.finishImage, x - finishOffset, y, Graphics.TOP | Graphics.LEFT);
        }
        else if ((t >= 40) && (t <= 43))
        {
            int conveyorOffset = this.conveyorFrame << 4;
            this.offGraphics.drawImage(this.conveyorImages[(t - 40)], x - conveyorOffset, y, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            int ty = t >> 3;
            int tx = t - (ty << 3) << 4;
            ty <<= 4;
            this.offGraphics.drawImage(this.tilesetImage, x - tx, y - ty, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Derives the view's tile counts, rounded up, and the buffer size. E.g. a 176 by 208 view with
     * wrap gives 11 by 13 tiles and a 12 by 14 tile buffer of 192 by 224 pixels; without wrap it
     * would be three tiles larger each way.
     */
    private final void setViewSize(int w, int h, boolean wrap)
    {
        this.viewWidth = w;
        this.viewHeight = h;
        this.wrapAround = wrap;
        this.tilesAcross = (w + 16 - 1 >> 4);
        this.tilesDown = (h + 16 - 1 >> 4);
        int overscan;
        if (!this.wrapAround)
            overscan = 3;
        else
            overscan = 1;
        this.bufferColumns = (this.tilesAcross + overscan);
        this.bufferRows = (this.tilesDown + overscan);
        this.bufferWidth = (this.bufferColumns << 4);
        this.bufferHeight = (this.bufferRows << 4);
    }

    /**
     * Allocates the buffer image, its Graphics and a tileCache filled with -1, so updateCell draws
     * each cell the first time it is reached.
     */
    private final void createPlayfieldBuffer()
    {

        this.playfieldImage = Image.createImage(this.bufferWidth, this.bufferHeight);
        this.offGraphics = this.playfieldImage.getGraphics();
        this.tileCache = new byte[this.bufferRows][this.bufferColumns];
        for (int y = 0; y < this.bufferRows; y++)
            for (int x = 0; x < this.bufferColumns; x++)
                this.tileCache[y][x] = -1;
    }

    /**
     * Marks every buffer cell as not drawn, without touching the image.
     */
    private final void clearTileCache()
    {

        for (int y = 0; y < this.bufferRows; y++)
            for (int x = 0; x < this.bufferColumns; x++)
                this.tileCache[y][x] = -1;
    }

    /**
     * Brings every buffer cell covering the view at camera (px, py) up to date with the map. Map
     * cell (x, y) lives in buffer cell (x mod bufferColumns, y mod bufferRows), so the buffer
     * wraps, and updateCell redraws only cells whose cached tile differs. E.g. with wrap on, a 176
     * by 208 view and camera (40, 0), columns 2 to 13 and rows 0 to 13 are checked.
     */
    private final void markDirtyAt(int px, int py)
    {
        int margin;
        if (!this.wrapAround)
            margin = 1;
        else
            margin = 0;
        // Without wrap, margin widens the range by one tile on each side of the view.
        int x1 = (px >> 4) - margin;
        int y1 = (py >> 4) - margin;
        int x2 = x1 + this.tilesAcross + margin;
        int y2 = y1 + this.tilesDown + margin;

        if (x1 < 0)
            x1 = 0;
        if (x2 >= this.mapColumns)
            x2 = this.mapColumns - 1;
        if (y1 < 0)
            y1 = 0;
        if (y2 >= this.mapRows)
            y2 = this.mapRows - 1;
        // u and v start at the buffer cell for (x1, y1) and wrap to 0 as they pass the buffer's
        // edge.
        int u = x1 % this.bufferColumns;
        int v = y1 % this.bufferRows;
        for (int y = y1; y <= y2; y++)
        {
            int bx = u;
            for (int x = x1; x <= x2; x++)
            {
                updateCell(x, y, bx, v);
                bx++;
                if (bx >= this.bufferColumns)
                    bx = 0;
            }
            v++;
            if (v >= this.bufferRows)
                v = 0;
        }
    }

    // refreshes the border rows and columns of the view, at most maxTiles changed cells
    private final void redrawNeighbours(int px, int py, int maxTiles)
    {
        int margin;
        if (!this.wrapAround)
            margin = 1;
        else
            margin = 0;

        // Same cell range as markDirtyAt, but only rows y1 and y2 and columns x1 and x2 are
        // checked; after the camera moves less than a tile, these edges are the cells that can be
        // new. Rows or columns outside the map are skipped rather than clamped.
        int x1 = (px >> 4) - margin;
        int y1 = (py >> 4) - margin;
        int x2 = x1 + this.tilesAcross + margin;
        int y2 = y1 + this.tilesDown + margin;
        int count = 0;
        int origx1 = x1 < 0 ? 0 : x1;
        int origx2 = x2 >= this.mapColumns ? this.mapColumns - 1 : x2;
        int tv = y1 % this.bufferRows;
        int bv = y2 % this.bufferRows;
        int u = origx1 % this.bufferColumns;
        // First pass: the top and bottom rows across the clamped column range, stopping once
        // maxTiles cells have been redrawn.
        for (int x = origx1; x <= origx2; x++)
        {
            if (y1 >= 0)
                count += updateCell(x, y1, u, tv);
            if (count >= maxTiles)
                break;
            if (y2 < this.mapRows)
                count += updateCell(x, y2, u, bv);
            if (count >= maxTiles)
                break;
            u++;
            if (u >= this.bufferColumns)
                u = 0;
        }
        // Second pass, only while under the limit: the left and right columns down the clamped row
        // range.
        if (count < maxTiles)
        {
            y1 = y1 < 0 ? 0 : y1;
            y2 = y2 >= this.mapRows ? this.mapRows - 1 : y2;
            u = x1 % this.bufferColumns;
            int v = x2 % this.bufferColumns;
            tv = y1 % this.bufferRows;
            for (int y = y1; y <= y2; y++)
            {
                if (x1 >= 0)
                    count += updateCell(x1, y, u, tv);
                if (count >= maxTiles)
                    break;
                if (x2 < this.mapColumns)
                    count += updateCell(x2, y, v, tv);
                if (count >= maxTiles)
                    break;
                tv++;
                if (tv >= this.bufferRows)
                    tv = 0;
            }

        }

    }

    /**
     * Redraws every buffer cell whose cached tile is t, for animated tiles whose picture changes
     * while the map does not.
     */
    private final void redrawTilesOfType(byte t)
    {
        for (int y = 0; y < this.bufferRows; y++)
        {
            for (int bx = 0; bx < this.bufferColumns; bx++)
            {
                if (this.tileCache[y][bx] != t)
                    continue;
                drawTileAt(t, bx << 4, y << 4);
            }
        }
    }

    /**
     * Redraws buffer cell (bx, by) from map cell (mx, my) when the cached tile differs, returning
     * 1 if it drew and 0 if not, so callers can count redraws.
     */
    private final int updateCell(int mx, int my, int bx, int by)
    {

        byte tileType = this.levelGrid[my][mx];
        if (this.tileCache[by][bx] == tileType)
            return 0;
        this.tileCache[by][bx] = tileType;
        drawTileAt(tileType, bx << 4, by << 4);
        return 1;
    }

    /**
     * Copies the wrapping buffer to the screen so the camera point lands at the top left. Where
     * the view crosses the buffer's edge, up to four copies place the parts side by side; e.g. a
     * 192-wide buffer and camera x 240 give u 48, and 48 + 176 exceeds 192, so a second copy at x
     * 144 supplies the wrapped columns.
     */
    private final void drawPlayfieldTiles(Graphics g, int camX, int camY)
    {

        if (this.playfieldImage != null)
        {
            boolean spanX = false;
            boolean spanY = false;
            int u = camX % this.bufferWidth;
            int v = camY % this.bufferHeight;
            if (u + this.viewWidth > this.bufferWidth)
                spanX = true;
            if (v + this.viewHeight > this.bufferHeight)
                spanY = true;
            g.drawImage(this.playfieldImage, -u, -v, Graphics.TOP | Graphics.LEFT);
            if (spanX)
                g.drawImage(this.playfieldImage, this.bufferWidth - u, -v, Graphics.TOP | Graphics.LEFT);
            if (spanY)
                g.drawImage(this.playfieldImage, -u, this.bufferHeight - v, Graphics.TOP | Graphics.LEFT);
            if ((spanX) && (spanY))
                g.drawImage(this.playfieldImage, this.bufferWidth - u, this.bufferHeight - v, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Runs one tick of the current state; returns true for states 0, 2, 4, 7 and 9 and false for
     * the rest. Any exception raises the error alert and returns false.
     */
    public final boolean runStateTick()
    {

        try
        {
            switch (this.state)
            {
                case 0:
                    // State 0 blocks for about four seconds, two on the logo and two on the splash
                    // image, then frees both images, moves to loading and starts a RenderThread
                    // with this canvas.
                    repaint();
                    serviceRepaints();
                    try
                    {
                        Thread.sleep(2000L);
                    }
                    catch (Exception e)
                    {
                        showError("GS_STARTINIT sleep(): " + e.toString());
                    }
                    this.splashStage += 1;
                    this.logoImage = null;
                    repaint();
                    serviceRepaints();
                    try
                    {
                        Thread.sleep(2000L);
                    }
                    catch (Exception e)
                    {
                        showError("GS_STARTINIT sleep(): " + e.toString());
                    }
                    this.state = 1;
                    this.splashImage = null;
                    System.gc();
                    new RenderThread(this).start();
                    return true;
                case 1:
                    updateLoadingSpinner();
                    return false;
                case 2:
                    updateTitleScreen();
                    return true;
                case 3:
                    handleMainMenu();
                    return false;
                case 4:
                    updateGame();
                    return true;
                case 5:
                    checkPauseKey();
                    return false;
                case 6:
                    handlePauseMenu();
                    return false;
                case 7:
                    updateLevelResult();
                    return true;
                case 8:
                    updateRecords();
                    return false;
                case 9:
                    updateNameEntry();
                    return true;
                case 10:
                    updateRecordList();
                    return false;
                case 11:
                    handleModeMenu();
                    return false;
                case 12:
                    updateEndScreen();
                    return false;
                case 13:
                    updateTextScreen();
                    return false;
                case 14:
                    updateHelpScreen();
                    break;
                default:
                    return false;
            }
            return false;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            showError("nextTick(): " + e.toString());
            return false;
        }
    }

    /**
     * Top-ten name entry. Confirm shifts the rows from insertIndex down by one, dropping the
     * tenth, writes this run into the freed row and saves. Otherwise the name editor runs on every
     * fourth tick, pacing a held key to one change per four ticks.
     */
    private final void updateNameEntry()
    {

        if (this.softLeftPressed)
        {
            this.softLeftPressed = false;
            for (int i = 9; i > this.insertIndex; i--)
            {
                this.scoreLevels[i] = this.scoreLevels[(i - 1)];
                this.scoreTimes[i] = this.scoreTimes[(i - 1)];
                this.scoreMoves[i] = this.scoreMoves[(i - 1)];
                System.arraycopy(this.scoreNames[(i - 1)], 0, this.scoreNames[i], 0, 6);
            }
            // The stored level is the last one finished, currentLevel - 1.
            this.scoreLevels[this.insertIndex] = ((byte)(this.currentLevel - 1));
            this.scoreTimes[this.insertIndex] = this.totalTimeCode;
            this.scoreMoves[this.insertIndex] = this.totalMoves;
            System.arraycopy(this.nameChars, 0, this.scoreNames[this.insertIndex], 0, 6);
            saveHighScores();
            // Shows the table; backing out of it goes to the title screen.
            openRecordList(false);
        }
        else if (this.frameCounter == 0)
        {
            editNameChars();
        }
        this.frameCounter += 1;
        if (this.frameCounter >= 4)
            this.frameCounter = 0;
    }

    /**
     * Steps the walking figure every other tick and repaints on those ticks, or on any tick where
     * loadProgress has changed.
     */
    private final void updateLoadingSpinner()
    {

        if (!this.spinnerToggle)
            this.spinnerFrame = (this.spinnerFrame + 1 & 0x7);
        if ((!this.spinnerToggle) || (this.loadProgress != this.lastProgress))
        {
            this.lastProgress = this.loadProgress;
            repaint();
            serviceRepaints();
        }
        this.spinnerToggle = (!this.spinnerToggle);
    }

    /**
     * The title-screen player alternates between waiting and walking to a random x. waitTimer NONE
     * asks for a new wait, 0 for a new walk, and larger values count the wait down.
     */
    private final void updateTitleScreen()
    {

        if (this.softLeftPressed)
        {
            this.softLeftPressed = false;
            showMainMenu();
            return;
        }
        updateAnimation();
        if (this.playerAnim <= ANIM_IDLE)
        {
            if (this.moveTicks != 0)
                advanceMove(false);
            else if (this.waitTimer <= 0)
            {
                if (this.waitTimer == NONE)
                {
                    // A wait that is a multiple of 32 ticks, up to 192; e.g. nextInt 14 gives 14 %
                    // 6 + 1 = 3, shifted to 96. A negative nextInt can give a negative product,
                    // which the next line flips.
                    this.waitTimer = this.random.nextInt() % 6 + 1 << 5;
                    if (this.waitTimer < 0)
                        this.waitTimer = (-this.waitTimer);
                    // The figure faces down while it waits.
                    this.animFrame = 3;
                    this.playerAnim = ANIM_WALK_DOWN;
                }
                else
                {
                    // An even x; e.g. for a 176-pixel screen, nextInt % 78 * 2 + 10 falls between
                    // -144 and 164, and the sign flip keeps it between 0 and 164.
                    this.targetX = (this.random.nextInt() % (this.screenWidth - 20 >> 1) << 1) + 10;
                    if (this.targetX < 0)
                        this.targetX = (-this.targetX);
                    if (this.playerPixelX < this.targetX)
                    {
                        this.playerAnim = ANIM_WALK_RIGHT;
                        // moveTicks is the distance in pixels, walked one pixel per tick by
                        // advanceMove.
                        this.moveTicks = (this.targetX - this.playerPixelX);
                    }
                    else
                    {
                        this.playerAnim = ANIM_WALK_LEFT;
                        this.moveTicks = (this.playerPixelX - this.targetX);
                    }
                    this.animFrame = 3;
                    // NONE asks for a new wait once this walk ends.
                    this.waitTimer = NONE;
                    this.idleTicks = 0;
                }
            }
            else
            {
                this.waitTimer -= 1;
                if (this.playerAnim != ANIM_IDLE)
                {
                    this.idleTicks += 1;
                    if (this.idleTicks >= 64)
                    {
                        this.playerAnim = ANIM_IDLE;
                        this.animFrame = 0;
                        this.animReverse = true;
                    }
                }
            }
        }
    }

    /**
     * Shows the two mode choices in state 11; kind decides what handleModeMenu does once a mode is
     * picked.
     */
    private final void openMenu(int kind)
    {
        this.menuKind = kind;
        this.menuLabels[0] = "拾取宝石";
        this.menuLabels[1] = "火海拾木";
        this.menuScroll = 0;
        this.menuIndex = 0;
        this.menuCount = 2;
        this.state = 11;
        repaint();
        serviceRepaints();
    }

    /**
     * Back returns to the main menu. A pick sets hardMode from its label and then, by menuKind,
     * starts a new run, opens the top ten, opens the level bests or resumes that mode's save slot.
     */
    private final void handleModeMenu()
    {

        int selection = pollMenuSelection();
        if (selection == NONE)
        {
            showMainMenu();
            return;
        }
        if (selection >= 0)
        {
            // The mode is decided by comparing label text, so a label must change here and in
            // openMenu together.
            if (this.menuLabels[selection].equals("拾取宝石"))
                this.hardMode = false;
            else
                this.hardMode = true;
            switch (this.menuKind)
            {
                case 0:
                    this.newRecordEligible = false;
                    // The playfield buffer must exist before startLevel draws into it, and the
                    // score tables are read for the chosen mode.
                    loadPlayfield();
                    loadHighScores();
                    resetGame();
                    this.state = 4;
                    break;
                case 1:
                    openRecordList(true);
                    break;
                case 2:
                    openRecordsScreen();
                    break;
                case 3:
                    if (!this.hardMode)
                    {
                        this.currentLevel = this.slot1Level;
                        this.totalTimeMs = this.slot1Time;
                        this.totalMoves = this.slot1Moves;
                    }
                    else
                    {
                        this.currentLevel = this.slot2Level;
                        this.totalTimeMs = this.slot2Time;
                        this.totalMoves = this.slot2Moves;
                    }
                    this.newRecordEligible = false;
                    loadPlayfield();
                    loadHighScores();
                    startLevel();
                    this.state = 4;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * When the canvas is hidden, a pending pause-key press opens the pause menu.
     */
    protected void hideNotify()
    {
        checkPauseKey();
    }

    /**
     * Builds the main menu: a load entry when either save slot holds a level, then new game, top
     * ten, level bests, sound toggle, help, about and exit. E.g. with a save there are 8 entries,
     * without one 7.
     */
    private final void showMainMenu()
    {
        int added = 0;
        if (hasRecordStore("BobbySaveGame"))
        {
            loadGame();
            if ((this.slot1Level != 0) || (this.slot2Level != 0))
            {
                this.menuLabels[0] = "装载游戏";
                added = 1;
            }
        }
        this.menuLabels[0 + added] = "新游戏";
        this.menuLabels[1 + added] = "积分排名";
        this.menuLabels[2 + added] = "关卡排名";
        // The label names the action, so it reads off while sound is on.
        if (this.soundOn)
            this.menuLabels[3 + added] = "声音 关闭";
        else
            this.menuLabels[3 + added] = "声音 开启";
        // The increment steps past the sound entry so the last three labels follow it.
        added++;
        this.menuLabels[3 + added] = "游戏帮助";
        this.menuLabels[4 + added] = "关于游戏";
        this.menuLabels[5 + added] = "退出游戏";
        this.menuScroll = 0;
        this.menuIndex = 0;
        this.menuCount = (6 + added);
        this.state = 3;
        repaint();
        serviceRepaints();
    }

    /**
     * Back returns to the title screen without resetting the figure. Picks are matched on label
     * text. Loading uses the one filled slot directly, or asks for a mode through openMenu(3) when
     * both are filled.
     */
    private final void handleMainMenu()
    {
        int selection = pollMenuSelection();
        if (selection == NONE)
        {
            startTitleScreen(false);
            return;
        }
        if (selection >= 0)
        {
            if (this.menuLabels[selection].equals("装载游戏"))
            {
                if ((this.slot1Level != 0) && (this.slot2Level != 0))
                {
                    openMenu(3);
                    return;
                }
                if (this.slot1Level != 0)
                {
                    this.hardMode = false;
                    this.currentLevel = this.slot1Level;
                    this.totalTimeMs = this.slot1Time;
                    this.totalMoves = this.slot1Moves;
                }
                else
                {
                    this.hardMode = true;
                    this.currentLevel = this.slot2Level;
                    this.totalTimeMs = this.slot2Time;
                    this.totalMoves = this.slot2Moves;
                }
                this.newRecordEligible = false;
                loadPlayfield();
                loadHighScores();
                startLevel();
                this.state = 4;
            }
            else if (this.menuLabels[selection].equals("新游戏"))
            {
                openMenu(0);
            }
            else if (this.menuLabels[selection].equals("积分排名"))
            {
                openMenu(1);
            }
            else if (this.menuLabels[selection].equals("关卡排名"))
            {
                openMenu(2);
            }
            else if (this.menuLabels[selection].startsWith("声音"))
            {
                // The sound setting is saved at once and its label is rewritten in place, so the
                // menu does not need rebuilding.
                this.soundOn = (!this.soundOn);
                saveOptions();
                if (this.soundOn)
                    this.menuLabels[selection] = "声音 关闭";
                else
                    this.menuLabels[selection] = "声音 开启";
                repaint();
                serviceRepaints();
            }
            else if (this.menuLabels[selection].equals("游戏帮助"))
            {
                showText(this.helpText);
            }
            else if (this.menuLabels[selection].equals("关于游戏"))
            {
                showText(this.aboutText);
            }
            else if (this.menuLabels[selection].equals("退出游戏"))
            {
                this.app.exitApp();
            }
        }
    }

    // returns the chosen index, -1 for back, -2 while nothing is chosen
    private final int pollMenuSelection()
    {
        // Up and down wrap around the list and are consumed, so one press moves one row. The
        // action key counts as the left confirm key. The scroll window then follows menuIndex;
        // e.g. with 5 visible rows, moving to index 6 sets menuScroll to 2.
        int oldIdx = this.menuIndex;
        if (this.upHeld)
        {
            if (this.menuIndex > 0)
                this.menuIndex -= 1;
            else
                this.menuIndex = (this.menuCount - 1);
            this.upHeld = false;
        }
        else if (this.downHeld)
        {
            if (this.menuIndex < this.menuCount - 1)
                this.menuIndex += 1;
            else
                this.menuIndex = 0;
            this.downHeld = false;
        }
        else if ((this.softLeftPressed) || (this.softRightPressed) || (this.actionPressed))
        {
            if (this.actionPressed)
            {
                this.actionPressed = false;
                this.softLeftPressed = true;
            }
            if (this.softLeftPressed)
            {
                this.softLeftPressed = false;
                return this.menuIndex;
            }
            this.softRightPressed = false;
            return NONE;
        }
        if (this.menuIndex < this.menuScroll)
            this.menuScroll = this.menuIndex;
        else if (this.menuIndex >= this.menuScroll + this.visibleRows)
            this.menuScroll = (this.menuIndex - this.visibleRows + 1);
        if (this.menuIndex != oldIdx)
        {
            repaint();
            serviceRepaints();
        }
        // -2: nothing was chosen on this tick.
        return NONE - 1;
    }

    /**
     * Opens the pause menu. From play it adds the running time into elapsedTime, and the first
     * entry offers to pause; from the paused state it offers to continue.
     */
    private final void pauseGame()
    {
        if (this.state == 4)
            this.elapsedTime += System.currentTimeMillis() - this.levelStartTime;
        // Turning pause off hides the pause arrow and stops the pause key from reopening the menu.
        this.pauseEnabled = false;
        if (this.state == 4)
            this.menuLabels[0] = "暂停";
        else
            this.menuLabels[0] = "继续";
        this.menuLabels[1] = "重启关卡";
        this.menuLabels[2] = "帮助";
        if (this.soundOn)
            this.menuLabels[3] = "声音 关闭";
        else
            this.menuLabels[3] = "声音 开启";
        this.menuLabels[4] = "返回主菜单";
        this.menuScroll = 0;
        this.menuIndex = 0;
        this.menuCount = 5;
        this.previousState = this.state;
        this.state = 6;
        repaint();
        serviceRepaints();
    }

    /**
     * Back restores the previous state, restarting the clock if play resumes. The first entry
     * pauses play in state 5, or resumes from there. Restart and return-to-menu both play the
     * death animation with transitionAction 0 or 1, so the level restarts or checkRecordEntry runs
     * once it ends.
     */
    private final void handlePauseMenu()
    {
        int selection = pollMenuSelection();
        if (selection == NONE)
        {
            this.pauseEnabled = true;
            if (this.previousState == 4)
                this.levelStartTime = System.currentTimeMillis();
            this.state = this.previousState;
            repaint();
            serviceRepaints();
        }
        else if (selection >= 0)
        {
            if ((this.menuLabels[selection].equals("暂停")) || (this.menuLabels[selection].equals("继续")))
            {
                this.pauseEnabled = true;
                if (this.previousState == 4)
                {
                    // The time is already stored in elapsedTime, so the paused HUD shows a frozen
                    // clock until play resumes.
                    this.state = 5;
                    repaint();
                    serviceRepaints();
                }
                else
                {
                    this.levelStartTime = System.currentTimeMillis();
                    this.state = 4;
                }
            }
            else if (this.menuLabels[selection].equals("重启关卡"))
            {
                this.playerAnim = ANIM_DEATH;
                // -1 so the first death frame shown is 0.
                this.animFrame = -1;
                this.moveTicks = 0;
                this.transitionAction = 0;
                if (this.previousState == 4)
                    this.levelStartTime = System.currentTimeMillis();
                if (this.soundOn)
                    playSound(this.deathSound);
                this.state = 4;
            }
            else if (this.menuLabels[selection].equals("帮助"))
            {
                openHelp();
            }
            else if (this.menuLabels[selection].startsWith("声音"))
            {
                this.soundOn = (!this.soundOn);
                saveOptions();
                if (this.soundOn)
                    this.menuLabels[selection] = "声音 关闭";
                else
                    this.menuLabels[selection] = "声音 开启";
                repaint();
                serviceRepaints();
            }
            else if (this.menuLabels[selection].equals("返回主菜单"))
            {
                this.playerAnim = ANIM_DEATH;
                this.animFrame = -1;
                this.moveTicks = 0;
                this.transitionAction = 1;
                if (this.previousState == 4)
                    this.levelStartTime = System.currentTimeMillis();
                if (this.soundOn)
                    playSound(this.deathSound);
                this.state = 4;
            }
        }
    }

    /**
     * Used by the paused state and by hideNotify.
     */
    private final void checkPauseKey()
    {
        if (this.softLeftPressed)
        {
            this.softLeftPressed = false;
            pauseGame();
        }
    }

    /**
     * Phase 0 waits for confirm, then moves on to the next level unless there is no stored best
     * for this level, this time beats it, or it ties with fewer moves; in those cases phase 1 asks
     * for a name and saves the new best on confirm. Past the mode's last level the end screen
     * follows instead.
     */
    private final void updateLevelResult()
    {
        switch (this.levelPhase)
        {
            case 0:
                if (this.softLeftPressed)
                {
                    waitForSound();
                    this.softLeftPressed = false;
                    // E.g. a stored best of 0x010000 (1:00.00) against this time 0x003B00
                    // (0:59.00): the best is not within this time, so the test fails and a new
                    // best is taken.
                    if ((this.levelBestTimes[(this.currentLevel - 1)] != 0) && (this.levelBestTimes[(this.currentLevel - 1)] <= this.levelTimeCode) && ((this.levelBestTimes[(this.currentLevel - 1)] != this.levelTimeCode) || (this.levelBestMoves[(this.currentLevel - 1)] <= this.levelMoves)))
                    {

                        this.currentLevel += 1;
                        int maxLevels;
                        if (this.hardMode)
                            maxLevels = 20;
                        else
                            maxLevels = 30;
                        if (this.currentLevel > maxLevels)
                        {
                            showEndScreen();
                            break;
                        }
                        startLevel();
                        this.state = 4;
                        break;
                    }
                    this.levelPhase = 1;
                    this.frameCounter = 0;
                    this.nameCursor = 0;
                }
                break;
            case 1:
                if (this.softLeftPressed)
                {
                    waitForSound();
                    this.softLeftPressed = false;
                    this.levelBestTimes[(this.currentLevel - 1)] = this.levelTimeCode;
                    this.levelBestMoves[(this.currentLevel - 1)] = this.levelMoves;
                    System.arraycopy(this.nameChars, 0, this.levelBestNames[(this.currentLevel - 1)], 0, 6);
                    saveHighScores();
                    this.currentLevel += 1;
                    int maxLevels;
                    if (this.hardMode)
                        maxLevels = 20;
                    else
                        maxLevels = 30;
                    if (this.currentLevel > maxLevels)
                    {
                        showEndScreen();
                        break;
                    }
                    startLevel();
                    this.state = 4;
                }
                else if (this.frameCounter == 0)
                {
                    editNameChars();
                }
                this.frameCounter += 1;
                if (this.frameCounter >= 4)
                    this.frameCounter = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Left and right move the cursor within six characters and are consumed. Up and down are not
     * consumed, so holding them keeps cycling at the caller's pace of one change per four ticks.
     */
    private final void editNameChars()
    {
        if (this.leftHeld)
        {
            if (this.nameCursor > 0)
                this.nameCursor -= 1;
            this.leftHeld = false;
        }
        else if (this.rightHeld)
        {
            if (this.nameCursor < 5)
                this.nameCursor += 1;
            this.rightHeld = false;
        }
        else if (this.downHeld)
        {
            // steps backwards through A-Z, 0-9, a-z and space
            char c = this.nameChars[this.nameCursor];
            char next;
            if (c == ' ')
                next = 'z';
            else if (c == 'a')
                next = '9';
            else if (c == '0')
                next = 'Z';
            else if (c == 'A')
                next = ' ';
            else
                next = (char)(c - 1);
            this.nameChars[this.nameCursor] = next;
        }
        else if (this.upHeld)
        {
            // Steps forwards through the same cycle: Z goes to 0, 9 to a, z to space, space to A.
            char c = this.nameChars[this.nameCursor];
            char next;
            if (c == 'Z')
                next = '0';
            else if (c == '9')
                next = 'a';
            else if (c == 'z')
                next = ' ';
            else if (c == ' ')
                next = 'A';
            else
                next = (char)(c + 1);
            this.nameChars[this.nameCursor] = next;
        }
        else if (this.softRightPressed)
        {
            // deletes the character under the cursor
            this.softRightPressed = false;
            for (int i = this.nameCursor; i < 5; i++)
                this.nameChars[i] = this.nameChars[i + 1];
            this.nameChars[5] = ' ';
        }
    }

    private final void showEndScreen()
    {
        loadEndScreen();
        this.state = 12;
        repaint();
        serviceRepaints();
    }

    /**
     * Confirm leaves the end screen for the top-ten check.
     */
    private void updateEndScreen()
    {
        if (this.softLeftPressed)
        {
            this.softLeftPressed = false;
            checkRecordEntry();
        }
    }

    /**
     * Lays out text and shows it in the scrolling text screen.
     */
    private final void showText(String text)
    {
        this.currentText = text;
        layoutText();
        this.state = 13;
        repaint();
        serviceRepaints();
    }

    /**
     * Back frees the laid-out text and returns to the main menu, the only place showText is called
     * from.
     */
    private final void updateTextScreen()
    {
        if (this.softRightPressed)
        {
            this.softRightPressed = false;
            this.textChars = null;
            this.lineBreaks = null;
            showMainMenu();
        }
        scrollText();
    }

    /**
     * One line per press; scrolling down stops once the last line reaches the last visible row.
     */
    private final void scrollText()
    {

        int oldIdx = this.textScroll;
        if (this.upHeld)
        {
            this.upHeld = false;
            if (this.textScroll > 0)
                this.textScroll -= 1;
        }
        else if (this.downHeld)
        {
            this.downHeld = false;
            if (this.textScroll < this.textLineCount - this.visibleRows)
                this.textScroll += 1;
        }
        if (this.textScroll != oldIdx)
        {
            repaint();
            serviceRepaints();
        }
    }

    private final void paintTextScreen(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        drawBorder(0, 0, this.screenWidth - 1, this.screenHeight - 1, 255, 128, 0, 64, 32, 0, g);
        drawTextLines(g, 16, this.visibleRows);
        if (this.textScroll > 0)
            g.drawImage(this.arrowUpImage, this.screenWidth >> 1, 6, Graphics.HCENTER | Graphics.TOP);
        if (this.textScroll < this.textLineCount - this.visibleRows)
            g.drawImage(this.arrowDownImage, this.screenWidth >> 1, this.screenHeight - 7, Graphics.HCENTER | Graphics.BOTTOM);
        g.setColor(0xFFFFFF);
        g.drawString("后退", this.screenWidth - 6, this.screenHeight - 6, Graphics.BOTTOM | Graphics.RIGHT);
    }

    // splits currentText into lines that fit the screen and stores each line's end offset
    private final void layoutText()
    {
        if (this.lineBreaks == null)
        {
            System.gc();
            this.lineBreaks = new Vector(100, 50);
        }
        else
        {
            this.lineBreaks.removeAllElements();
        }
        // Lines are measured in textFont against the screen width less 24 pixels.
        this.textChars = this.currentText.toCharArray();
        this.textLineCount = 0;
        this.textScroll = 0;

        int offset = 0;
        int moreLines = 1;

        int w = this.screenWidth - 24;
        if (this.currentText.length() <= 0)
        {
            this.textLineCount = this.lineBreaks.size();
            return;
        }
        while (moreLines != 0)
        {
            int cutInWord = 0;
            while ((offset < this.currentText.length()) && (this.currentText.charAt(offset) == ' '))
                offset += 1;
            if (offset >= this.currentText.length())
                return;
            int spaceIdx = this.currentText.indexOf(" ", offset);
            int nlIdx = this.currentText.indexOf("\n", offset);
            // The next break is the nearer of the next space and the next newline, falling back to
            // whichever exists, or to the text end.
            int nextSpaceIdx = Math.min(spaceIdx, nlIdx);
            if (nextSpaceIdx < 0)
                nextSpaceIdx = Math.max(spaceIdx, nlIdx);
            if (nextSpaceIdx < 0)
                nextSpaceIdx = this.currentText.length();
            if (this.textFont.substringWidth(this.currentText, offset, nextSpaceIdx - offset) > w)
            {
                // word too wide for a line: break inside it
                cutInWord = 1;
                // Characters are dropped from the end until the part fits, and the next line
                // starts at the cut with nothing skipped.
                nextSpaceIdx--;
                while (this.textFont.substringWidth(this.currentText, offset, nextSpaceIdx - offset) > w)
                    nextSpaceIdx--;
            }
            else if ((nextSpaceIdx < this.currentText.length()) && (this.currentText.charAt(nextSpaceIdx) != '\n'))
            {
                // The line fits up to this break, so later words are added while it stays narrower
                // than w and no newline is reached; if the last addition overflows, the break
                // falls back to the previous one.
                int prevSpaceIdx = nextSpaceIdx;
                while ((this.textFont.substringWidth(this.currentText, offset, nextSpaceIdx - offset) < w) && (nextSpaceIdx < this.currentText.length()) && (this.currentText.charAt(nextSpaceIdx) != '\n'))
                {
                    prevSpaceIdx = nextSpaceIdx;
                    spaceIdx = this.currentText.indexOf(" ", nextSpaceIdx + 1);
                    nlIdx = this.currentText.indexOf("\n", nextSpaceIdx + 1);
                    nextSpaceIdx = Math.min(spaceIdx, nlIdx);
                    if (nextSpaceIdx < 0)
                        nextSpaceIdx = Math.max(spaceIdx, nlIdx);
                    if (nextSpaceIdx < 0)
                        nextSpaceIdx = this.currentText.length();
                }

                if (this.textFont.substringWidth(this.currentText, offset, nextSpaceIdx - offset) > w)
                    nextSpaceIdx = prevSpaceIdx;
            }
            // Each stored offset is the line's exclusive end; drawTextLines takes the previous end
            // as the next line's start.
            this.lineBreaks.addElement(new Integer(nextSpaceIdx));
            // A space or newline break character is stepped over for the next line.
            if (cutInWord == 0)
                nextSpaceIdx++;
            offset = nextSpaceIdx;

            if (nextSpaceIdx >= this.currentText.length())
                moreLines = 0;
        }

        this.textLineCount = this.lineBreaks.size();
    }

    /**
     * Draws up to maxLines lines from textScroll, at x 6 and fh + 2 pixels apart. A line starts at
     * the previous line's end; a newline or space there is skipped, so break characters are not
     * drawn.
     */
    private final void drawTextLines(Graphics g, int startY, int maxLines)
    {

        int count = 0;
        int ltIdx = this.textScroll;
        int x = 6;
        int y = startY;
        int rowStart = 0;
        int fh = this.textFont.getHeight();
        if (ltIdx >= this.textLineCount)
            return;
        if (ltIdx > 0)
            rowStart = ((Integer)this.lineBreaks.elementAt(ltIdx - 1)).intValue();
        g.setColor(16777215);
        g.setFont(this.textFont);

        while ((ltIdx < this.textLineCount) && (count < maxLines))
        {
            int rowEnd = ((Integer)this.lineBreaks.elementAt(ltIdx)).intValue();
            char c = this.currentText.charAt(rowStart);
            if ((c == '\n') || (c == ' '))
                rowStart++;
            if (rowEnd > rowStart)
                g.drawChars(this.textChars, rowStart, rowEnd - rowStart, x, y, Graphics.TOP | Graphics.LEFT);
            y += fh + 2;
            count++;
            ltIdx++;
            rowStart = rowEnd;
        }
    }

    /**
     * Level bests of the current mode take two rows per level, 60 rows in normal mode or 40 in
     * hard.
     */
    private final void openRecordsScreen()
    {
        loadHighScores();
        this.listScroll = 0;
        this.listCount = (this.hardMode ? 20 : 30);
        this.listCount <<= 1;
        this.scrollTick = 0;
        this.state = 8;
        repaint();
        serviceRepaints();
    }

    private final void updateRecords()
    {
        if (this.softRightPressed)
        {
            this.softRightPressed = false;
            showMainMenu();
        }
        advanceScrollTimer();
    }

    /**
     * Scrolls one row per four ticks while up or down is held; the keys are not consumed.
     */
    private final void advanceScrollTimer()
    {
        if (this.scrollTick == 0)
        {
            int oldIdx = this.listScroll;
            if (this.upHeld)
            {
                if (this.listScroll > 0)
                    this.listScroll -= 1;
            }
            else if (this.downHeld)
            {
                if (this.listScroll < this.listCount - this.visibleRows)
                    this.listScroll += 1;
            }
            if (this.listScroll != oldIdx)
            {
                repaint();
                serviceRepaints();
            }
        }
        this.scrollTick += 1;
        if (this.scrollTick >= 4)
            this.scrollTick = 0;
    }

    /**
     * The top ten takes 20 rows, two per entry. fromMenu decides where back leads: the main menu,
     * or the title screen after name entry.
     */
    private final void openRecordList(boolean fromMenu)
    {
        this.returnToMenu = fromMenu;
        loadHighScores();
        this.listScroll = 0;
        this.listCount = 20;
        this.scrollTick = 0;
        this.state = 10;
        repaint();
        serviceRepaints();
    }

    private final void updateRecordList()
    {
        if (this.softRightPressed)
        {
            this.softRightPressed = false;
            if (this.returnToMenu)
                showMainMenu();
            else
                startTitleScreen(true);
        }
        advanceScrollTimer();
    }

    /**
     * Appends a packed time as mm:ss, plus :hh unless clock is set, padding each field to two
     * digits; e.g. 0x020522 gives 时间: 02:05:34.
     */
    private final void appendTime(int timeCode, boolean clock)
    {
        int m = timeCode >> 16;
        this.textBuffer.append("时间: ");
        if (m < 10)
            this.textBuffer.append('0');
        this.textBuffer.append(m);
        this.textBuffer.append(":");
        m = (timeCode & 0xFFFF) >> 8;
        if (m < 10)
            this.textBuffer.append('0');
        this.textBuffer.append(m);
        if (!clock)
        {
            this.textBuffer.append(":");
            m = timeCode & 0xFF;
            if (m < 10)
                this.textBuffer.append('0');
            this.textBuffer.append(m);
        }
    }

    /**
     * With reset, reloads the title image and puts the figure at half the screen width rounded
     * down to even, e.g. 88 for 176, ten pixels above the bottom, fading in from frame 9. Without
     * reset only the state changes.
     */
    private final void startTitleScreen(boolean reset)
    {
        if (reset)
        {
            loadTitleScreen();
            this.cameraY = 0;
            this.cameraX = 0;
            this.playerPixelX = this.targetX = (this.screenWidth >> 2 << 1);
            this.playerPixelY = (this.screenHeight - 10);
            this.waitTimer = NONE;
            this.playerAnim = ANIM_FADE;
            this.animReverse = false;
            this.frameToggle = false;
            this.animFrame = 9;
            this.moveTicks = 0;
            this.idleTicks = 0;
        }
        this.state = 2;
    }

    /**
     * Opens help at page 0 and counts that page's icons, stopping at NONE or at four.
     */
    private final void openHelp()
    {
        this.helpPage = 0;
        this.currentText = this.helpTexts[this.helpPage];
        layoutText();
        this.helpIconCount = 0;
        while ((this.helpIconCount < 4) && (this.helpTileRows[this.helpPage][this.helpIconCount] != NONE))
            this.helpIconCount += 1;
        this.state = 14;
        repaint();
        serviceRepaints();
    }

    /**
     * Up and down scroll the text and left and right turn among the ten pages, each press
     * consumed. A page change lays out the new text, which resets textScroll to 0. Back returns to
     * the pause menu, where help is opened from.
     */
    private final void updateHelpScreen()
    {
        int oldPage = this.helpPage;
        int oldScroll = this.textScroll;

        if (this.downHeld)
        {
            this.downHeld = false;
            // One row fewer is available than on other text screens, since the icon strip takes
            // the top.
            if (this.textScroll < this.textLineCount - (this.visibleRows - 1))
                this.textScroll += 1;
        }
        else if (this.upHeld)
        {
            this.upHeld = false;
            if (this.textScroll > 0)
                this.textScroll -= 1;
        }
        else if (this.rightHeld)
        {
            this.rightHeld = false;
            if (this.helpPage < 9)
                this.helpPage += 1;
        }
        else if (this.leftHeld)
        {
            this.leftHeld = false;
            if (this.helpPage > 0)
                this.helpPage -= 1;
        }
        else if (this.softRightPressed)
        {
            // back to the pause menu
            this.softRightPressed = false;
            this.state = 6;
            repaint();
            serviceRepaints();
            return;
        }
        if (oldPage != this.helpPage)
        {
            this.currentText = this.helpTexts[this.helpPage];
            layoutText();
            this.helpIconCount = 0;
            while ((this.helpIconCount < 4) && (this.helpTileRows[this.helpPage][this.helpIconCount] != NONE))
                this.helpIconCount += 1;
            repaint();
            serviceRepaints();
        }
        else if (oldScroll != this.textScroll)
        {
            repaint();
            serviceRepaints();
        }
    }

    /**
     * Centres the page's icons, 16 pixels each with 2 between, e.g. three icons need 54 pixels;
     * text starts at y 33. Icons are cut from tilesetImage the same way drawTileAt does.
     */
    private final void paintHelp(Graphics g)
    {
        g.setFont(this.textFont);
        g.setColor(0);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);

        drawBorder(0, 0, this.screenWidth - 1, this.screenHeight - 1, 255, 128, 0, 64, 32, 0, g);
        int iconsWidth = (this.helpIconCount << 4) + (this.helpIconCount << 1);
        int iconX = this.screenWidth - iconsWidth >> 1;
        int iconY = 7;
        for (int i = 0; i < this.helpIconCount; i++)
        {
            byte tid = this.helpTileRows[this.helpPage][i];
            g.setClip(iconX, iconY, 16, 16);
            int ty = tid >> 3;
            int tx = tid - (ty << 3) << 4;
            ty <<= 4;
            g.drawImage(this.tilesetImage, iconX - tx, iconY - ty, Graphics.TOP | Graphics.LEFT);
            iconX += 18;
        }
        int firstLine = 30;
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        drawTextLines(g, firstLine + 3, this.visibleRows - 1);

        if (this.textScroll > 0)
            g.drawImage(this.arrowUpImage, this.screenWidth >> 1, 24, Graphics.HCENTER | Graphics.TOP);
        if (this.textScroll < this.textLineCount - (this.visibleRows - 1))
            g.drawImage(this.arrowDownImage, this.screenWidth >> 1, this.screenHeight - 7, Graphics.HCENTER | Graphics.BOTTOM);
        if (this.helpPage > 0)
            g.drawImage(this.arrowLeftImage, 6, 15, Graphics.VCENTER | Graphics.LEFT);
        if (this.helpPage < 9)
            g.drawImage(this.arrowRightImage, this.screenWidth - 7, 15, Graphics.VCENTER | Graphics.RIGHT);
        g.setColor(0xFFFFFF);
        g.drawString("后退", this.screenWidth - 6, this.screenHeight - 6, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * While sound is on, sleeps in 25 ms steps for as long as deathSound.getState() returns 0,
     * blocking the tick that called it.
     */
    private final void waitForSound()
    {
        if (this.soundOn)
        {
            try
            {
                while (this.deathSound.getState() == 0)
                    Thread.sleep(25L);
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Enters the result screen. The save slot moves on to the next level, or is emptied after the
     * mode's last level so a finished run cannot be loaded again. The first paint omits the
     * continue label; pauseEnabled comes back once waitForSound returns.
     */
    private final void startLevelResult()
    {
        this.levelPhase = 0;
        int maxLevels;
        if (this.hardMode)
            maxLevels = 20;
        else
            maxLevels = 30;
        if (this.currentLevel < maxLevels)
            saveGame(1);
        else
            clearSaveGame();
        this.state = 7;
        this.pauseEnabled = false;
        repaint();
        serviceRepaints();
        waitForSound();
        this.pauseEnabled = true;
    }

    /**
     * Finds the first top-ten row this run outranks: a higher level finished, the same level in
     * less time, or the same time with fewer moves. Name entry is offered only when a level was
     * finished in this run, some time was recorded and a row qualifies; otherwise the title screen
     * returns.
     */
    private final void checkRecordEntry()
    {
        waitForSound();
        int i = 0;
        // E.g. with currentLevel 6, five levels done, i passes rows holding levels above 5 and
        // rows holding 5 with an equal or lower time, and stops at the first row with a lower
        // level.
        while ((i < 10) && (this.currentLevel - 1 <= this.scoreLevels[i]) && ((this.currentLevel - 1 != this.scoreLevels[i]) || (this.totalTimeCode >= this.scoreTimes[i])) && ((this.currentLevel - 1 != this.scoreLevels[i]) || (this.totalTimeCode != this.scoreTimes[i]) || (this.totalMoves >= this.scoreMoves[i])))
            i++;
        if ((this.newRecordEligible) && (this.totalTimeMs != 0) && (i < 10))
        {
            this.insertIndex = i;
            this.nameCursor = 0;
            this.frameCounter = 0;
            this.state = 9;
            return;
        }
        startTitleScreen(true);
    }

    private final void paintRecords(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        drawRecordRows(g, false);
        drawBorder(0, 0, this.screenWidth - 1, this.screenHeight - 1, 255, 128, 0, 64, 32, 0, g);
        g.setColor(0xFFFFFF);
        g.drawString("返回", this.screenWidth - 6, this.screenHeight - 6, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Draws the list two rows per entry from listScroll: an even row holds the level and time, an
     * odd row the moves, indented past the level label. singleLevel picks the level-best table,
     * numbered by position; otherwise the top ten, numbered by level reached. A time of 0, or
     * level 0, marks an empty entry, shown as zeros.
     */
    private final void drawRecordRows(Graphics g, boolean singleLevel)
    {
        int moves = 0;
        boolean compactLabel = false;
        boolean empty = false;
        g.setFont(this.textFont);
        int rowH = this.textFont.getHeight();
        int rowW = this.textFont.stringWidth("第88关 时间:88:88:88");
        int labelW = this.textFont.stringWidth("第88关 ");
        int x = (this.screenWidth - rowW) / 2;
        if (x < 6)
            x = 6;
        int rows;
        if (this.visibleRows > this.listCount)
            rows = this.listCount;
        else
            rows = this.visibleRows;
        // Rows are centred vertically: half of screenHeight minus the rows' total height.
        int y = this.screenHeight - (rows * (rowH + 2)) >> 1;

        g.setColor(16681216);
        for (int i = 0; i < rows; i++)
        {
            // Entry index is (listScroll + i) >> 1; e.g. listScroll 3 and i 0 give entry 1 on its
            // moves row.
            int idx = this.listScroll + i >> 1;
            this.textBuffer.delete(0, this.textBuffer.length());
            this.textBuffer.append("第");

            // each entry takes two rows: level and time, then moves
            if (((this.listScroll + i & 1) == 0))
            {
                if (singleLevel)
                {
                    if (this.levelBestTimes[idx] == 0)
                        empty = true;
                    if (idx + 1 < 10)
                        this.textBuffer.append('0');
                    this.textBuffer.append(idx + 1);
                }
                else
                {
                    if (this.scoreLevels[idx] > 0)
                    {
                        if (this.scoreLevels[idx] < 10)
                            this.textBuffer.append('0');
                        this.textBuffer.append(this.scoreLevels[idx]);
                    }
                    else
                    {
                        empty = true;
                        this.textBuffer.append("00");
                    }
                }
                this.textBuffer.append("关: ");
                if (!empty)
                    appendTime(singleLevel ? this.levelBestTimes[idx] : this.scoreTimes[idx], false);
                else
                    this.textBuffer.append("时间:00:00:00");
                this.textBuffer.append(" ");
                g.drawString(this.textBuffer.toString(), x, y + 1, Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                this.textBuffer.delete(0, this.textBuffer.length());
                if (singleLevel)
                {
                    if (this.levelBestTimes[idx] == 0)
                        empty = true;
                }
                else
                {
                    if (this.scoreLevels[idx] == 0)
                        empty = true;
                }
                if (!empty)
                {
                    if (!compactLabel)
                    {
                        this.textBuffer.append("步数: ");
                        moves = singleLevel ? this.levelBestMoves[idx] : this.scoreMoves[idx];
                        this.textBuffer.append(moves);
                    }
                    else
                    {
                        this.textBuffer.append("步数:");
                        moves = singleLevel ? this.levelBestMoves[idx] : this.scoreMoves[idx];
                        this.textBuffer.append(moves);
                        this.textBuffer.append(' ');
                        char[] name = singleLevel ? this.levelBestNames[idx] : this.scoreNames[idx];
                        this.textBuffer.append(name);
                    }
                }
                else
                {
                    if (!compactLabel)
                        this.textBuffer.append("步数: 0");
                    else
                        this.textBuffer.append("步数: 0");
                }
                g.drawString(this.textBuffer.toString(), x + labelW, y + 1, Graphics.TOP | Graphics.LEFT);
            }
            y += rowH + 2;
        }

        if (this.listScroll > 0)
            g.drawImage(this.arrowUpImage, this.screenWidth >> 1, 6, Graphics.HCENTER | Graphics.TOP);
        if (this.listScroll + rows < this.listCount)
            g.drawImage(this.arrowDownImage, this.screenWidth >> 1, this.screenHeight - 7, Graphics.HCENTER | Graphics.BOTTOM);
    }

    // draws a five pixel frame fading from the inner colour to the outer and back
    private final void drawBorder(int x1, int y1, int x2, int y2, int r, int gCol, int bCol, int r1, int g1, int b1, Graphics g)
    {
        int r2 = r1;
        // The outermost rectangle uses (r1, g1, b1); each of the next two steps half the
        // difference towards (r, gCol, bCol) and the last two step back. E.g. red from 64 to 255
        // steps by 95: 64, 159, 254, 159, 64.
        int rStep = (r - r1) / 2;
        int g2 = g1;
        int gStep = (gCol - g1) / 2;
        int b2 = b1;
        int bStep = (bCol - b1) / 2;
        for (int i = 0; i < 5; i++)
        {
            g.setColor(r2, g2, b2);
            g.drawRect(x1, y1, x2 - x1, y2 - y1);
            if (i < 2)
            {
                r2 += rStep;
                g2 += gStep;
                b2 += bStep;
            }
            else
            {
                r2 -= rStep;
                g2 -= gStep;
                b2 -= bStep;
            }
            x1++;
            y1++;
            x2--;
            y2--;
        }
    }

    private final void paintLevelRecords(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        drawRecordRows(g, true);
        drawBorder(0, 0, this.screenWidth - 1, this.screenHeight - 1, 255, 128, 0, 64, 32, 0, g);
        g.setColor(0xFFFFFF);
        g.drawString("返回", this.screenWidth - 6, this.screenHeight - 6, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Phase 0 draws the map, the cleared image, the level time and the moves, each as white text
     * over a black copy one pixel down and right; phase 1 draws a black screen with the best-time
     * heading and the name editor.
     */
    private final void paintLevelResult(Graphics g)
    {

        int fh = this.textFont.getHeight();
        g.setFont(this.textFont);
        switch (this.levelPhase)
        {
            case 0:
                drawPlayfieldTiles(g, this.cameraX, this.cameraY);
                // (fh + 4) << 2 is four text rows; halving the screen height left over centres
                // that block, with the cleared image ending at its top.
                int y = this.screenHeight - (fh + 4 << 2) >> 1;
                g.drawImage(this.clearedImage, this.screenWidth >> 1, y, Graphics.HCENTER | Graphics.BOTTOM);
                y += fh + 4 << 1;
                this.textBuffer.delete(0, this.textBuffer.length());
                appendTime(this.levelTimeCode, false);
                g.setColor(0);
                g.drawString(this.textBuffer.toString(), (this.screenWidth >> 1) + 1, y + 1, Graphics.BASELINE | Graphics.HCENTER);
                g.setColor(0xFFFFFF);
                g.drawString(this.textBuffer.toString(), this.screenWidth >> 1, y, Graphics.BASELINE | Graphics.HCENTER);
                y += fh + 4;
                this.textBuffer.delete(0, this.textBuffer.length());
                this.textBuffer.append("步数: ");
                this.textBuffer.append(this.levelMoves);
                g.setColor(0);
                g.drawString(this.textBuffer.toString(), (this.screenWidth >> 1) + 1, y + 1, Graphics.BASELINE | Graphics.HCENTER);
                g.setColor(0xFFFFFF);
                g.drawString(this.textBuffer.toString(), this.screenWidth >> 1, y, Graphics.BASELINE | Graphics.HCENTER);
                if (this.pauseEnabled)
                {
                    g.setFont(this.textFont);
                    g.setColor(0);
                    g.drawString("继续", 3, this.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
                    g.setColor(0xFFFFFF);
                    g.drawString("继续", 2, this.screenHeight - 3, Graphics.BOTTOM | Graphics.LEFT);
                }
                break;
            case 1:
                // One and a half text rows above the middle, leaving room for the heading and the
                // name below.
                y = (this.screenHeight >> 1) - fh - (fh >> 1);
                g.setColor(0);
                g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                g.setColor(16681216);
                g.drawString("新的最好时间!", this.screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
                drawNameChars(g, y + fh + 4);
                g.setFont(this.textFont);
                g.setColor(0);
                g.drawString("继续", 3, this.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
                g.setColor(0xFFFFFF);
                g.drawString("继续", 2, this.screenHeight - 3, Graphics.BOTTOM | Graphics.LEFT);
                break;
            default:
                break;
        }
    }

    /**
     * The label is drawn black one pixel down and right, then white, to stand out over any tiles.
     */
    private final void paintPause(Graphics g)
    {
        g.setFont(this.textFont);
        g.setColor(0);
        g.drawString("暂停", (this.screenWidth >> 1) + 1, (this.screenHeight >> 1) + 1, Graphics.BASELINE | Graphics.HCENTER);
        g.setColor(0xFFFFFF);
        g.drawString("暂停", this.screenWidth >> 1, this.screenHeight >> 1, Graphics.BASELINE | Graphics.HCENTER);
    }

    private final void paintLevelLabel(Graphics g)
    {
        g.setFont(this.textFont);
        g.setColor(0);
        g.drawString("关卡 " + this.currentLevel, (this.screenWidth >> 1) + 1, (this.screenHeight >> 1) + 1, Graphics.BASELINE | Graphics.HCENTER);
        g.setColor(0xFFFFFF);
        g.drawString("关卡 " + this.currentLevel, this.screenWidth >> 1, this.screenHeight >> 1, Graphics.BASELINE | Graphics.HCENTER);
    }

    /**
     * Menu items plus select and back labels at the bottom corners, each label drawn black one
     * pixel down and right, then white.
     */
    private final void paintMenu(Graphics g, boolean drawBg)
    {
        if (drawBg)
        {
            g.setColor(0);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        }
        drawMenuItems(g, this.menuLabels);
        g.setColor(0);
        g.drawString("选择", 3, this.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("后退", this.screenWidth - 2, this.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
        g.setColor(0xFFFFFF);
        g.drawString("选择", 2, this.screenHeight - 3, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("后退", this.screenWidth - 3, this.screenHeight - 3, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Draws the visible window of items from menuScroll, centred vertically. The selected row gets
     * a filled bar with light top and left edges and dark bottom and right edges; other rows get a
     * black shadow. Arrows mark items above or below the window.
     */
    private final void drawMenuItems(Graphics g, String[] items)
    {
        g.setFont(this.textFont);
        int rowH = this.textFont.getHeight();
        int rows;
        if (this.visibleRows > this.menuCount)
            rows = this.menuCount;
        else
            rows = this.visibleRows;
        int y = this.screenHeight - (rows * (rowH + 2)) >> 1;
        int idx = this.menuScroll;
        for (int i = 0; i < rows; i++)
        {
            if (this.menuIndex == idx)
            {
                g.setColor(16681216);
                g.fillRect(1, y - 1, this.screenWidth - 2, rowH + 2);
                g.setColor(16758884);
                g.drawLine(1, y - 1, this.screenWidth - 2, y - 1);
                g.drawLine(1, y - 1, 1, y + rowH + 1);
                g.setColor(12018432);
                g.drawLine(2, y + rowH + 1, this.screenWidth - 2, y + rowH + 1);
                g.drawLine(this.screenWidth - 2, y, this.screenWidth - 2, y + rowH + 1);
                g.setColor(0);
            }
            else
            {
                g.setColor(0);
                g.drawString(items[idx], (this.screenWidth >> 1) + 1, y + 2, Graphics.TOP | Graphics.HCENTER);
                g.setColor(0xFFFFFF);
            }
            g.drawString(items[idx], this.screenWidth >> 1, y + 1, Graphics.TOP | Graphics.HCENTER);
            idx++;
            y += rowH + 2;
        }
        if (this.menuScroll > 0)
            g.drawImage(this.arrowUpImage, this.screenWidth >> 1, 1, Graphics.HCENTER | Graphics.TOP);
        if (idx < this.menuCount)
            g.drawImage(this.arrowDownImage, this.screenWidth >> 1, this.screenHeight - 2, Graphics.HCENTER | Graphics.BOTTOM);
    }

    /**
     * The end image is anchored to the bottom centre; the null check covers a failed load in
     * loadEndScreen.
     */
    private final void paintEnd(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);

        if (this.endImage != null)
            g.drawImage(this.endImage, this.screenWidth >> 1, this.screenHeight - 1, Graphics.HCENTER | Graphics.BOTTOM);
        g.setFont(this.textFont);
        g.setColor(0);
        g.drawString("继续", 3, this.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
        g.setColor(0xFFFFFF);
        g.drawString("继续", 2, this.screenHeight - 3, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Title image anchored to the bottom centre; with paintPlayer the wandering figure and the
     * menu arrow, otherwise the blend backdrop for a menu drawn on top.
     */
    private final void paintTitleScreen(Graphics g, boolean paintPlayer)
    {

        if (this.titleImage != null)
            g.drawImage(this.titleImage, this.screenWidth >> 1, this.screenHeight - 1, Graphics.HCENTER | Graphics.BOTTOM);
        if (paintPlayer)
        {
            drawPlayer(g, this.cameraX, this.cameraY);
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            g.drawImage(this.arrowDownImage, 2, this.screenHeight - 7, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            paintBackground(g);
        }
    }

    /**
     * Tiles blendImage in 32-pixel steps from the top left, so the last row and column may extend
     * past the screen edge.
     */
    private final void paintBackground(Graphics g)
    {
        int y = 0;
        while (y < this.screenHeight)
        {
            int x = 0;
            while (x < this.screenWidth)
            {
                g.drawImage(this.blendImage, x, y, Graphics.TOP | Graphics.LEFT);
                x += 32;
            }
            y += 32;
        }
    }

    /**
     * Draws a progress bar whose length scales with loadProgress, with the walking figure at its
     * leading end once bobbyImages[1] is loaded. E.g. a 176-wide screen at 50 percent gives (176 -
     * 18) * 50 / 100 = 79 pixels.
     */
    private final void paintLoading(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        int pw = (this.screenWidth - 18) * this.loadProgress / 100;
        int y = this.screenHeight - 25 >> 1;

        g.setColor(16758884);
        g.drawLine(0, y + 17, pw - 1, y + 17);
        g.setColor(16681216);
        g.fillRect(0, y + 18, pw, 6);
        // textFont is set at the start of initGame, so the label appears only after loading has
        // begun.
        if (this.textFont != null)
        {
            g.setFont(this.textFont);
            g.drawString("装载中...", this.screenWidth >> 1, y - 5, Graphics.BASELINE | Graphics.HCENTER);
        }

        g.setColor(12018432);
        g.drawLine(0, y + 24, pw - 1, y + 24);
        if ((this.bobbyImages != null) && (this.bobbyImages[1] != null))
        {
            g.setClip(pw, y, 18, 25);
            g.drawImage(this.bobbyImages[1], pw - ((this.spinnerFrame << 4) + (this.spinnerFrame << 1)), y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Five rows of fh + 4, centred: heading, total time, total moves and the name editor.
     */
    private final void paintNewRecord(Graphics g)
    {
        int fh = this.textFont.getHeight();
        g.setFont(this.textFont);
        int y = this.screenHeight - (fh + 4) * 5 >> 1;

        g.setColor(0);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        g.setColor(16681216);
        g.drawString("新的历史纪录分!", this.screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
        y += fh + 4;
        this.textBuffer.delete(0, this.textBuffer.length());
        appendTime(this.totalTimeCode, false);
        g.drawString(this.textBuffer.toString(), this.screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
        y += fh + 4;
        this.textBuffer.delete(0, this.textBuffer.length());
        this.textBuffer.append("步数: ");
        this.textBuffer.append(this.totalMoves);
        g.drawString(this.textBuffer.toString(), this.screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
        drawNameChars(g, y + fh + 4);
        g.setFont(this.textFont);
        g.setColor(0);
        g.drawString("继续", 3, this.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
        g.setColor(0xFFFFFF);
        g.drawString("继续", 2, this.screenHeight - 3, Graphics.BOTTOM | Graphics.LEFT);
    }

    // the name being typed, centred at row y, with a line under the character at the cursor
    private final void drawNameChars(Graphics g, int y)
    {
        // The width of all six characters, so the name stays centred while it is edited.
        int x = this.screenWidth - this.textFont.charsWidth(this.nameChars, 0, 6) >> 1;
        g.drawChars(this.nameChars, 0, 6, x, y, Graphics.TOP | Graphics.LEFT);
        x += this.textFont.charsWidth(this.nameChars, 0, this.nameCursor);
        y += this.textFont.getHeight();
        g.drawLine(x, y, x + this.textFont.charWidth(this.nameChars[this.nameCursor]) - 1, y);
    }

    // reads the resource once to find its size, then again into a buffer of that size
    private final Sound loadSound(String fileName)
    {
        int size = 0;
        Sound snd;
        try
        {
            InputStream is = getClass().getResourceAsStream(fileName);
            byte[] buf = new byte[1024];
            do
            {
                // Counting the bytes first gives the exact buffer size, since the resource length
                // is not known in advance.
                int r = is.read(buf);
                if (r > -1)
                    size += r;
                else
                    break;
            }
            while (true);
            is.close();

            is = getClass().getResourceAsStream(fileName);
            DataInputStream dis = new DataInputStream(is);
            buf = new byte[size];
            dis.readFully(buf);
            is.close();
            snd = new Sound(buf, 5);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            showError("createSFXSound(): " + e.toString());
            snd = null;
        }
        return snd;
    }

    /**
     * Stops and restarts the sound so it plays once from the start; a null sound from a failed
     * load is skipped.
     */
    private final void playSound(Sound snd)
    {

        if (snd == null)
            return;
        try
        {
            snd.stop();
            snd.play(1);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            showError("playSFX(): " + e.toString());
        }
    }
 
}
