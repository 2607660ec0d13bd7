/*
 * Runs a Java ME game around a staggered board of 11 rows by 7 columns: event 0 loads sprites,
 * sounds and language data, update() turns keys and touches into actions each tick, and render()
 * draws the screen that game.state names. Input arrives through keyPressed, keyReleased and the
 * pointer callbacks, which set fields such as pendingKey, fireState and tapConfirmTicks. update()
 * then runs updateInput, whose state switch is followed by four nav handlers that each switch on
 * the state again. The board lives in static grids indexed [row][col]; row 10 maps to cell indexes
 * 0..6 through (10 - row) * 7 + col, and cells[0][10 + index] is that cell's actor. BoardLogic and
 * TileUpdater call the match, support and marking helpers here and share this object's fields,
 * while levels are read through SaveStore.readByte and readInt and texts from per-language files.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class MainCanvas extends SaveStore implements LevelData
{
    /**
     * Eleven-slot player built by loadSounds; playSound queues onto channel 0 and stopSound stops
     * that same channel.
     */
    private SoundControl soundChannels;
    protected byte phase = -1;
    public FontSet mainMenu;
    public FontSet languageFont;
    public int bgColor = 8135688;
    /**
     * Static sprite-part tables; bgSheets is loaded once by initPieceCells and attached to
     * tileSprite.
     */
    public static SpritePart[] spriteSheets;
    public static SpritePart[] bgSheets;
    /**
     * One image per font slot 0..2, replaced by loadFonts for the chosen language; being static,
     * it is shared by every instance.
     */
    public static Image[] fontImages = new Image[3];
    /**
     * Screen controller created on event 0. Its state field picks the branch in render,
     * updateInput and the four nav handlers, and runState is called after each change of state.
     */
    GameScreen game;
    public Image logo;
    public Image overlay;
    public int level;
    public int cursor = 0;
    /**
     * Board tile types by [row][col], each row 11 wide with columns 0..6 in use; -1 is empty.
     * loadLevel or loadArcadeLevel takes the row count from the level resource, and
     * releaseResources drops the grid.
     */
    protected static int[][] tileGrid;
    /**
     * Holds the main board while the bonus scene runs: drawPlay copies tileGrid in when its fade
     * reaches 225, and drawBonusScene copies it back on the way out.
     */
    protected static int[][] savedGrid;
    /**
     * Layout read by loadBonusLevel and laid into tileGrid by drawPlay when the fade into the
     * bonus scene reaches 225.
     */
    protected static int[][] bonusBoard;
    protected static int[][] pieceGrid;
    /**
     * Set to -1 in every used cell by both level loaders.
     */
    protected static int[][] flagGrid;
    /**
     * Per-cell count of same-type supported neighbours. findMatches adds to it without clearing,
     * while countMatches and countMatchesArcade reset the cell before counting.
     */
    public static int[][] likeNeighbourGrid;
    /**
     * movingTileGrid and moveTargetGrid start at -1 in every used cell after either level loader.
     */
    protected static int[][] movingTileGrid;
    protected static int[][] moveTargetGrid;
    /**
     * Set to -1 at load and again on each mode-2 row refill in shiftRowsDown.
     */
    protected static int[][] lockGrid;
    /**
     * Cell owner codes written through setCellOwner: -1 empty, 0 resting tile, 2 placed or
     * converted, 3 a triggered special. isBoardCleared treats -1 as gone even when tileGrid still
     * holds a type.
     */
    public static int[][] ownerGrid;
    /**
     * Mode-2 grid, allocated only by loadArcadeLevel. Values written here: -1 for cells empty at
     * load, 1 for ordinary tiles, 0 for type 4 and for neighbours marked by markNeighbours or
     * convertNeighbours, 2 for tile 13.
     */
    public static int[][] rotGrid;
    /**
     * Copy of tileGrid taken at load, after each shift and on return from the bonus scene;
     * convertNeighbours reads the centre cell from here rather than from tileGrid.
     */
    public static int[][] snapshotGrid;
    SpriteSheet smallSprite;
    SpriteSheet largeSprite;
    /**
     * Actor table. cells[0][0] is the shooter, cells[0][90] the piece on the shooter and in
     * flight, and cells[0][10 + index] the board tile for cell index (10 - row) * 7 + col.
     */
    public Actor[][] cells;
    public static Actor cursorCell;
    public static Actor hintCell;
    /**
     * render reads the frame and animation of headerCells[2] to decide whether the cut scene shows
     * its soft-key labels.
     */
    public static Actor[] headerCells;
    /**
     * Ten actors on smallSprite; updateInput sets digitCells[5] to animation 20 + puzzleRank when
     * the puzzle set is complete.
     */
    public static Actor[] digitCells;
    public static Actor[] buttonCells;
    /**
     * Indexed by navDir: entry 1 plays animation 5 for a left step, entry 2 animation 6 for a
     * right step, and entry 0 gets animation 7 when a step ends.
     */
    public static Actor[] optionCells;
    /**
     * Main menu step in progress: 0 none, 1 left, 2 right. A new step starts only at 0, so each
     * step finishes its animation before the next begins.
     */
    public int navDir = 0;
    public static Actor[] arrowCells;
    /**
     * Only entry 0 gets a fixed animation at load; entry 1 (leftMarker) gets animation 13 when the
     * main menu steps left, and rightArrowCells[1] gets 12 for a right step.
     */
    public static Actor[] leftArrowCells;
    public static Actor[] rightArrowCells;
    public int leftMarker = 0;
    public int rightMarker = 0;
    /**
     * Five world buttons on tileSprite, indexed by world number; in world pick the focused entry
     * is set to the animation with its own index.
     */
    public static Actor[] tileCells;
    SpriteSheet tileSprite;
    public static Actor[] hudCellsA;
    public static Actor[] hudCellsB;
    public static Actor[] worldOpenCells;
    public static Actor[] backdropCells;
    /**
     * Soft-key label images, indexed by game.leftButton and game.rightButton outside the cut
     * scene; pointerPressed also uses the right label's size as the back button's touch box.
     */
    SpritePart fontTiles[];
    /**
     * Created on event 0 and used by random(); shuffleTypes makes its own generator instead.
     */
    private Random rng;
    /**
     * 0 story levels, 1 puzzles from the state 23 list, 2 arcade; chosen in states 2, 22, 23 and
     * 24 and read throughout play.
     */
    public byte gameMode = 0;
    public TileUpdater tileUpdater;
    public BoardLogic boardLogic;
    public BoardLogic2 boardLogic2;
    public GameTimer timer;
    public Font font;
    /**
     * Last key code pressed, shared as a static; keyReleased puts -100 back.
     */
    static int pressedKey;
    /**
     * Tick count read from getTicks at the start of each update; actor updates use it as their
     * clock.
     */
    int tickCount = 0;
    int frameSkip = 0;
    public Graphics graphics;
    int lastKeyCode = -100;
    /**
     * Bonus scene crossing: 0 none, 1 fading in (drawPlay rises to 250, then drawBonusScene
     * falls), 2 fading out (drawBonusScene rises to 250, then drawPlay falls).
     */
    byte transition;
    /**
     * State, 9 or 18, that the pause menu and its language list return to; event 1 and both
     * crossing fades record it.
     */
    public byte savedMode;
    int keyHeld = -100;
    /**
     * Main menu left/right accept one step per press: a step clears this flag, and keyReleased or
     * pointerReleased sets it again.
     */
    boolean releaseReady = true;
    /**
     * Point of the last press; pointerDragged moves lastY each time it turns drag distance into a
     * key.
     */
    int lastX;
    int lastY;
    /**
     * Touch boxes, one row per area: [0] id or key code, [1] x, [2] y, [3] width, [4] height, [5]
     * mode (0 tap, above 0 drag), [6] swipe threshold. Only the first areaCount rows are live.
     */
    int touchAreas[][];
    int defaultAreas[][] = { { 2, 73 }, { 82, 93 }, { 161, 73 }, { 36, 189 }, { 128, 189 }};
    /**
     * Number of live rows in touchAreas; both add methods write at this index and then advance it.
     */
    int areaCount = 0;
    int prevDragX = 0;
    int prevDragY = 0;
    int dragAccX = 0;
    int dragAccY = 0;
    /**
     * 0 idle, 1 fire or touch held while aiming, 2 released and waiting for handleCommonNav to
     * fire the shot.
     */
    int fireState = 0;
    /**
     * Key or touch code for screens that poll it; update clears it after input processing except
     * in states 21 and 31, where only code 10 is cleared.
     */
    int pendingKey = -100;
    /**
     * Delayed-confirm counter: 0 off; a tap sets it to 2, then update counts it up until it sends
     * key 27.
     */
    int tapConfirmTicks = 0;
    /**
     * Read by playSound on every call; the state 11 prompt sets it and the pause and options menus
     * toggle it.
     */
    boolean soundEnabled;
    /**
     * Shows the aim overlay and aim line. updateHintVisibility sets it again from mode and level
     * at each level reset, so a toggle from the pause menu lasts until then.
     */
    boolean hintOn;
    /**
     * 0 before aiming, 1 while the shooter's sweep animation runs.
     */
    byte aimPhase = 0;
    /**
     * Counts 0..4 in tickBonusClock so that the clock acts on every fifth call.
     */
    public byte clockDivider;
    /**
     * Set when the move timer runs out; it blocks new shots in state 18 and keeps tickBonusClock
     * from queueing event 7 again.
     */
    public boolean timeUp;
    public boolean noPrompt;
    public boolean flagB;
    public boolean flagC;
    public boolean flagD;
    public byte lastMode = -1;
    byte flagF;
    /**
     * Index into the current LevelData.rowPatterns row, chosen in shiftRowsDown.
     */
    int pickIndex = -1;
    /**
     * Row-pattern tier for mode 2 and the band randomArcadeType uses; shiftRowsDown keeps it at
     * most 13, and resetLevelState sets it to 0.
     */
    int typeLimit = 4;
    /**
     * Set to 1 once, in drawPlay, when dropCount reaches its target for the mode.
     */
    byte cleared;
    public int bonusTimer;
    /**
     * Mode-2 frame count that drives the bonusThreshold decrease in drawPlay; it stops counting
     * once bonusThreshold is 2.
     */
    public long frameCounter = 0L;
    /**
     * Intro panel state: 0 none, 1 showing (drawn by drawPlay, keeps key 5 and taps from arming),
     * 2 dismissed by fire. Shots are let through only at 2.
     */
    public byte puzzleIntroState;
    public byte storyIntroState;
    /**
     * fadeStep as it stood when the pause menu opened during a crossing.
     */
    public int savedFadeStep;
    /**
     * When true on return from the bonus scene, the shooter comes back reset and ready, and
     * drawPlay clears the flag once fadeTick has counted up.
     */
    public boolean returningFromBonus;
    /**
     * Counts up to 26 in drawPlay after a return from the bonus scene; resetLevelState starts it
     * at 25.
     */
    public byte fadeTick;
    /**
     * Black overlay alpha for the bonus crossing, moved in steps of 25 between 0 and 250.
     */
    int fadeStep = 0;
    /**
     * Lower end of the gauge drawn by drawHud.
     */
    public int bottomY = 242;
    /**
     * Draw position of the shooter actor cells[0][0].
     */
    public int shooterX = 8;
    public int shooterY = 270;
    /**
     * Left edge of the aim overlay image; drawShooter moves it 11 px per aim step, and resets
     * return it to 46.
     */
    public int aimOverlayX = 46;
    /**
     * x of the aim line, kept 3 px right of aimOverlayX, so it starts at 49.
     */
    public int aimLineX = aimOverlayX + 3;
    /**
     * Last shooter frame drawShooter handled, used to detect the next frame change.
     */
    int aimFrame = 0;
    /**
     * Aim step 0..14 derived from the shooter frame; a release turns it into shotCol = aimStep / 2
     * and selectedX.
     */
    public byte aimStep = 0;
    public int stageA = -1;
    public int cursorCol = -1;
    /**
     * Subtracted from the frame number on the backward sweep; it starts at 3 and grows by 2 per
     * frame.
     */
    public int stepOffset = 3;
    /**
     * Height of the aim line drawn by drawShooter.
     */
    public int aimLineHeight = 238;
    int lastRow = -1;
    public byte waitTicks = 0;
    /**
     * Reveal counter for the next piece; drawPlay and drawBonusScene draw nextPiece only from 25
     * up.
     */
    public int pieceVisible;
    /**
     * Type of the piece on the shooter, -1 when none; the piece actor's animations are offsets
     * from this value.
     */
    public int currentType = -1;
    /**
     * Type most recently dealt; pickNextType counts repeats against it, and placeShot compares the
     * target actor with 200 + dealtType.
     */
    public int dealtType = -1;
    public int pieceX = 0;
    public int pieceY = 0;
    /**
     * Shot phase as used here: 1 ready to aim, 2 set on release, 4 moving through the rows, 5 on
     * arrival, then 6 when an effect plays or 8 otherwise.
     */
    public byte subState = 0;
    /**
     * Column under the shot; it starts as aimStep / 2, and updateShotMotion lowers it on alternate
     * rows when the aim is off centre.
     */
    public byte shotCol = -1;
    /**
     * x of the aimed column in an unshifted row, aimStep * 11 + 41.
     */
    public int selectedX;
    /**
     * Row the travelling shot has reached; updateShotMotion tests the cells of row rowIndex + 1
     * against the piece's boxes.
     */
    public int rowIndex = 1;
    /**
     * Where nextPiece is drawn.
     */
    public int ballX = -5;
    public int ballY = 6;
    /**
     * Upcoming piece type, -1 when none.
     */
    public int nextPiece = -1;
    /**
     * prevPiece, prevNext, savedRowShift and savedTick keep the main board's piece state while the
     * bonus scene runs; drawBonusScene restores them at fade 225.
     */
    public int prevPiece = -1;
    public int prevNext = -1;
    public int savedRowShift = -1;
    public int savedTick = -1;
    /**
     * Scratch list for pickNextType, -1 in unused slots and emptied after every pick.
     */
    public int candidateTypes[] = new int[17];
    public int candidateCount = 0;
    /**
     * Consecutive picks equal to dealtType, which pickNextType uses to break long repeats.
     */
    public int repeatCount = 0;
    /**
     * Pieces dealt this level; rateLevel counts piecesDealt - 1 as the moves taken.
     */
    public int piecesDealt;
    int lastIndex = -1;
    byte lastType = -1;
    public static int turnCount;
    /**
     * Piece position stored when a shot ends in bonus kind 0 during state 18.
     */
    public int savedX;
    public int savedY;
    /** How many special pieces this level mixes in (the loader counts levelSpecialPieces). */
    public int specialPieceCount = 0;
    /**
     * Alpha of the mode-2 theme fade in updateThemeFade, moved in steps of 10 up to 250 and back
     * to 0.
     */
    public int fadeAlpha;
    /**
     * Resuming play from the pause menu or its language list queues event 7 only while canStart is
     * true, wasDone is false and no crossing runs.
     */
    boolean wasDone;
    boolean canStart;
    /**
     * canPress and acceptInput must both be true for a shot; releaseResources sets both back to
     * true.
     */
    boolean canPress = true;
    boolean overEnd;
    byte lastCount;
    boolean acceptInput = true;
    /** Those special pieces (BoardLogic picks one per mixLengths run from level 8). */
    public int specialPieces[];
    public byte leftIcon;
    public byte rightIcon;
    /**
     * Set when a shot is fired; level reset and the bonus return clear it.
     */
    boolean settleCheckPending;
    int flagOne = 0;
    public int flagFive = 100;
    /**
     * Compared with 9 in story mode and with bonusThreshold in mode 2 to set cleared.
     */
    public int dropCount = 0;
    public byte rowShift = 0;
    public static int dropCountCap = 100;
    /**
     * Mode-2 target for dropCount; drawPlay lowers it by one every 3000 frames while it is above
     * 2, and resetLevelState puts it back to 8.
     */
    public static int bonusThreshold = 8;
    boolean blockedA;
    /**
     * Mode-2 theme change: 2 fading to black, 3 fading back, 4 done; drawPlay runs updateThemeFade
     * while it is 2 or 3.
     */
    public byte winState;
    public int textIndexA = 0;
    /**
     * Column indexes into each levelTable row.
     */
    public int colRewardLevel = 1;
    public int colSolved = 2;
    public int colPrev = 3;
    public int colBestStars = 4;
    /**
     * Each row holds [0] reward status, [colRewardLevel] the level it belongs to, [colSolved] 1 once solved,
     * [colPrev] the stars of the last run and [colBestStars] the best.
     */
    public int levelTable[][] = { { 0, 0, 0, 0, 0 }, { 0, 2, 0, 0, 0 }, { 0, 3, 0, 0, 0 }, { 0, 6, 0, 0, 0 }, { 0, 7, 0, 0, 0 }, { 0, 8, 0, 0, 0 }, { 0, 11, 0, 0, 0 }, { 0, 12, 0, 0, 0 }, { 0, 13, 0, 0, 0 }, { 0, 15, 0, 0, 0 }, { 0, 16, 0, 0, 0 }, { 0, 18, 0, 0, 0 }, { 0, 20, 0, 0, 0 }, { 0, 21, 0, 0, 0 }, { 0, 22, 0, 0, 0 }, { 0, 23, 0, 0, 0 } };
    /**
     * Puzzle progress index: the state 23 list lets the player pick only rows below it, and
     * checkReward examines row levelIndex.
     */
    public int levelIndex = 0;
    /**
     * Set by checkReward; the level-complete handler moves row levelIndex - 1 from status 1 to 2
     * and shows state 34.
     */
    public boolean rewardPending;
    /** Pieces dropped in story mode. */
    public int playCount;
    public static Actor[] introCells;
    /** The polled move code (BoardLogic.computeMoveCode), read by BoardLogic and TileUpdater. */
    public int inputCode;
    /** 1 keeps the combo across the turn; TileUpdater sets it when a removal makes progress. */
    public int keepScore;
    /** The mode-2 difficulty notice is pending (event 11 after event 7). */
    public boolean showNotice;
    // Per-turn flags and counters of BoardLogic's piece handling.
    public boolean landed, lineAvail, scoreAvail, lineBonusSet, scoreBonusSet, flashOn, mixActive, hintShown;
    public boolean bonusPending, hintSkipped;
    public byte mixLimit;
    public int mixSteps, holdTicks;
    // Counters and flags of TileUpdater's board pass, banners and events.
    public int columnOffset, emptyCount, stableTicks, removedCount, pauseTicks, idleTurns;
    public int resetTimer, pendingMenu;
    public boolean hintFinished, tensionPenalized, waiting, cloudFlag, blocked;
    public boolean holdLevel, pendingAdvance;
    /**
     * Rank from boardLogic2.evaluateScore once the puzzle set is complete.
     */
    int puzzleRank = 0;
    boolean flagG;
    byte flagH;
    /**
     * Mode-2 per-cell score: -1 at load, the tile type after a shift or refill, 50 for a matched
     * cell. It has 11 rows, so a loaded board must not have more.
     */
    public int cellScore[][] = new int[11][7];
    /**
     * cellDone, cellChanged and cellVisited each hold 77 entries (11 rows of 7) indexed by (10 -
     * row) * 7 + col.
     */
    public int cellDone[] = new int[77];
    public int cellChanged[] = new int[77];
    public int cellCountC[] = new int[77];
    public byte flagM = 0;
    public int cellVisited[] = new int[77];
    public byte flagO;
    public boolean hasSaved;
    boolean flagQ;
    boolean pausedFlag;
    boolean showOverlay;
    /**
     * Per-cell marks by cell index: 0 none, 1 marked, 3 hit by the shot or marked during bonus
     * kind 0 in state 18.
     */
    public int cellMarks[] = new int[77];
    /**
     * Count of playable tiles added up by the level loaders; loadLevel sets cellsLeft to 77 minus
     * it.
     */
    public byte cellTotal;
    public byte cellsLeft;
    /**
     * shuffleColors uses typeSet first as a presence flag per type value, so types must be below
     * 23, then as the shuffled replacement list; typeList keeps the original types in the same
     * order.
     */
    public int typeSet[] = new int[23];
    public int typeList[] = new int[23];
    int typeCount = 0;
    /**
     * Free-slot order for the event queue: queueEvent hands out the entry at eventHead, and
     * releaseEvent puts freed slots back at eventTail.
     */
    int eventOrder[];
    /**
     * 512 events of 8 ints: [0] type (0 free), [1..6] arguments, [7] set to 0 when queued.
     */
    int eventQueue[][];
    int eventHead = 0;
    int eventTail = 0;
    byte eventFlag;
    boolean eventBusy;
    public static String portalUrl = null;
    public static String publisherUrl = null;
    public static String communityUrl = null;
    public static String rimUrl = null;
    /**
     * Language codes from /lang in file order; the language lists select by index and pass the
     * code to setLanguage and the index to loadFonts.
     */
    String languageNames[] = null;
    /**
     * portalLink, publisherLink and rimLink come from /lang through resolveUrl; portalLink also
     * decides which main menu item is skipped.
     */
    String portalLink = null;
    String publisherLink = null;
    String rimLink = null;
    /**
     * Set when /lang contains the demo key.
     */
    boolean demoBuild = false;
    /**
     * Demo message for the chosen language; while set, render draws the demo banner over every
     * screen.
     */
    String demoMsg = null;
    /**
     * Demo link for the chosen language. While set, story levels stop advancing past 5 and the
     * main menu shows its full-version item.
     */
    String demoUrl = null;
    /**
     * Number of languages; the language lists scroll only when it is above 6.
     */
    int languageTotal = 0;
    DataInputStream langStream;
    DataInputStream demoStream;
    /**
     * Text table filled by setLanguage and read through getText.
     */
    String texts[];
    int textCount;
    /**
     * Code of the loaded language; four codes switch many screens to alternate positions and extra
     * text scrolling.
     */
    String languageCode;
    /**
     * Per-slot font sizes from LevelData tables, set by loadFonts.
     */
    int fontWidths[];
    int fontHeights[];

    /**
     * Builds the four helpers with this canvas, so they read and write its fields directly;
     * resources wait for event 0.
     */
    public MainCanvas(MIDlet dlet)
    {
        super(dlet);
        // 230 slots, the same count setLanguage clears and fills.
        texts = new String[230];
        textCount = 0;
        languageCode = "";
        fontWidths = new int[3];
        fontHeights = new int[3];
        tileUpdater = new TileUpdater(this);
        boardLogic = new BoardLogic(this);
        boardLogic2 = new BoardLogic2(this);
        timer = new GameTimer(this);
    }

    public void onEvent(int i)
    {
        // Event 0 loads everything once. Event 1 moves play or the bonus scene into the state 14
        // menu, keeping which one in savedMode and a running fade in savedFadeStep. Event 2 plays
        // sound slot 10 in state 17. Event 3 saves record 0, then the current slot. The superclass
        // sees every event after this.
        if(i == 0)
        {
            // Both superclass delays are set to 10 before anything loads.
            setFrameDelay(10);
            setSleepDelay(10);
            // The event queue must exist before releaseResources or resetLevelState run, since
            // both clear it.
            initEventQueue();
            mainMenu = new FontSet();
            game = new GameScreen(this);
            font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            // Each parts table is attached to its sheet with setParts after loading, so a sheet is
            // ready only after both calls.
            game.background = ResourceLoader.loadImage(40960);
            fontTiles = ResourceLoader.loadParts(3074);
            game.viewParts = ResourceLoader.loadParts(4097);
            game.viewSprite = ResourceLoader.loadSheet(4096);
            game.viewSprite.setParts(game.viewParts);
            SpritePart largeParts[] = ResourceLoader.loadParts(23553);
            largeSprite = ResourceLoader.loadSheet(23552);
            largeSprite.setParts(largeParts);

            buttonCells = new Actor[2];

            for(int i1 = 0; i1 < 2; i1++)
            {
                buttonCells[i1] = new Actor();
                buttonCells[i1].setSheet(smallSprite);
            }

            // smallSprite backs the digit, option, arrow and HUD actors created after it.
            SpritePart smallParts[] = ResourceLoader.loadParts(12289);
            smallSprite = ResourceLoader.loadSheet(12288);
            smallSprite.setParts(smallParts);
            digitCells = new Actor[10];

            for(int j1 = 0; j1 < 10; j1++)
            {
                digitCells[j1] = new Actor();
                digitCells[j1].setSheet(smallSprite);
            }

            optionCells = new Actor[4];

            for(int k1 = 0; k1 < 4; k1++)
            {
                optionCells[k1] = new Actor();
                optionCells[k1].setSheet(smallSprite);
            }

            // The two arrow actors keep fixed animations 10 and 11.
            arrowCells = new Actor[2];
            arrowCells[0] = new Actor();
            arrowCells[0].setSheet(smallSprite);
            arrowCells[0].setAnimation(10);
            arrowCells[1] = new Actor();
            arrowCells[1].setSheet(smallSprite);
            arrowCells[1].setAnimation(11);

            leftArrowCells = new Actor[2];

            for(int l1 = 0; l1 < 2; l1++)
            {
                leftArrowCells[l1] = new Actor();
                leftArrowCells[l1].setSheet(smallSprite);
            }

            leftArrowCells[0].setSheet(smallSprite);
            leftArrowCells[0].setAnimation(15);
            rightArrowCells = new Actor[2];

            for(int i2 = 0; i2 < 2; i2++)
            {
                rightArrowCells[i2] = new Actor();
                rightArrowCells[i2].setSheet(smallSprite);
            }

            rightArrowCells[0].setSheet(smallSprite);
            rightArrowCells[0].setAnimation(14);
            // The logo image is dropped again once the sound prompt is answered or a level starts.
            logo = ResourceLoader.loadImage(41984);
            // runState enters the starting state, then saveLoad(1, 0) reads record 0; rng is
            // created here for random().
            game.runState();
            game.saveLoad((byte)1, 0);
            rng = new Random();
            // Sounds load before the language data; /lang supplies the language list and links.
            loadSounds();
            loadLanguageUrls();
        } else
        if(i == 1)
        {
            // Event 1 acts only during play or the bonus scene; other states stay as they are.
            if(game.state == 9 || game.state == 18)
            {
                GameScreen.lineHeight = 0;
                savedMode = (byte)game.state;
                game.state = 14;
                if(transition == 1)
                    savedFadeStep = fadeStep;
                game.runState();
            }
        } else
        if(i == 2)
        {
            // Event 2 replays sound slot 10 only in the cut scene with sound on.
            if(game.state == 17 && soundEnabled)
                playSound(10);
        } else
        if(i == 3)
        {
            // Record 0 is written first, then the slot's own record from LevelData.slotRecords.
            game.lastUsedSlot = game.slot;
            game.saveLoad((byte)0, 0);
            game.saveLoad((byte)0, LevelData.slotRecords[game.slot]);
        }
        super.onEvent(i);
    }

    /**
     * Creates the world-pick sheet and its actors once; the tileSprite null check makes later
     * calls do nothing, and releaseResources leaves tileSprite alone, so the table survives.
     */
    public void initPieceCells()
    {
        if(tileSprite == null)
        {
            bgSheets = ResourceLoader.loadParts(1024);
            tileSprite = ResourceLoader.loadSheet(22528);
            tileSprite.setParts(bgSheets);
            tileCells = new Actor[5];

            for(int i = 0; i < 5; i++)
            {
                tileCells[i] = new Actor();
                tileCells[i].setSheet(tileSprite);
            }

            // Only button 0 gets an animation here; world pick sets the focused one as focus
            // moves.
            tileCells[0].setAnimation(0);
            worldOpenCells = new Actor[1];
            worldOpenCells[0] = new Actor();
            worldOpenCells[0].setSheet(tileSprite);
        }
    }

    /**
     * Makes HUD actors on smallSprite on each call; hudCellsA has three slots but only entries 0
     * and 1 get actors, so entry 2 stays null.
     */
    public void initHudCells()
    {
        hudCellsA = new Actor[3];

        for(int i = 0; i < 2; i++)
        {
            hudCellsA[i] = new Actor();
            hudCellsA[i].setSheet(smallSprite);
        }

        hudCellsB = new Actor[6];

        for(int j = 0; j < 6; j++)
        {
            hudCellsB[j] = new Actor();
            hudCellsB[j].setSheet(smallSprite);
        }
    }

    public void loadSounds()
    {
        // There are 11 sound slots, and playSound(i) plays slot i. Slot 10 is the only one loaded
        // with -1 as its third argument.
        soundChannels = new SoundPlayer(this, 11);
        soundChannels.load(0, 51206, 1, 0);
        soundChannels.load(1, 51209, 1, 0);
        soundChannels.load(2, 51203, 1, 0);
        soundChannels.load(3, 51204, 1, 0);
        soundChannels.load(4, 51205, 1, 0);
        soundChannels.load(5, 51201, 1, 0);
        soundChannels.load(6, 51200, 1, 0);
        soundChannels.load(7, 51207, 1, 0);
        soundChannels.load(8, 51202, 1, 0);
        soundChannels.load(9, 51208, 1, 0);
        soundChannels.load(10, 51210, -1, 0);
    }

    public void playSound(int i)
    {
        // Skips a slot that is still playing. soundEnabled is applied on every play, so a toggle
        // counts from the next sound. Only slots 0..10 are loaded: the combo and line-bonus
        // sounds BoardLogic asks for (comboCount, 21) have no slot above that and stay silent.
        if(i > 10 || soundChannels.isPlaying(i))
            return;
        soundChannels.setEnabled(soundEnabled);
        soundChannels.queue(0, i);
    }

    /**
     * Stops channel 0, the one playSound queues on.
     */
    public void stopSound()
    {
        soundChannels.stop(0);
    }

    public void update()
    {
        // Once a touch sets tapConfirmTicks to 2 it counts up each tick. Key 27 fires when it reaches 20
        // in state 1, 18 ticks later, or 10 elsewhere. In states 39 and 46 the touched row is the
        // selection while it counts.
        tickCount = getTicks();
        if(tapConfirmTicks > 1)
        {
            if(game.state == 39 || game.state == 46)
            {
                game.scroll = game.touchedIndex;
                game.menuReady = true;
            }
            tapConfirmTicks++;
        }
        if(game.state == 1 && tapConfirmTicks == 20)
        {
            keyPressed(27);
            tapConfirmTicks = 0;
        }
        if(game.state != 1 && tapConfirmTicks == 10)
        {
            keyPressed(27);
            tapConfirmTicks = 0;
        }
        // updateInput runs before the superclass's processInput in every tick.
        updateInput();
        processInput();
        // States 21 and 31 keep pendingKey across ticks unless it is 10; every other state clears
        // it here, so a code lasts one tick.
        if(game.state == 21 || game.state == 31)
        {
            if(pendingKey == 10)
                pendingKey = -100;
        } else
        {
            pendingKey = -100;
        }
    }

    public int screenWidth()
    {
        return getScreenWidth();
    }

    public int screenHeight()
    {
        return getScreenHeight();
    }

    /**
     * Returns null for an index setLanguage did not fill.
     */
    public String getText(int index)
    {
        return texts[index];
    }

    /**
     * Stores g in graphics for updateThemeFade, draws the current state's screen, then the demo
     * banner and the soft-key labels on top.
     */
    public void render(Graphics g)
    {
        graphics = g;
        switch(game.state)
        {
        case 0:
            game.drawSplash(g);
            break;

        case 1:
            game.drawMainMenu(g);
            break;

        case 2:
            game.drawLevelPick(g);
            break;

        case 4:
            game.drawOptions(g);
            break;

        case 5:
            game.drawAbout(g);
            break;

        case 6:
            game.drawAbout(g);
            break;

        case 7:
            game.drawExitConfirm(g);
            break;

        case 8:
            game.drawLevelLoading(g);
            break;

        case 9:
            // Play, cut scene and bonus scene draw with the origin moved 200 px right; their
            // full-screen fills use x -200 so they start at the screen's left edge.
            g.translate(200, 0);
            drawPlay(g);
            g.translate(-200, 0);
            break;

        case 10:
            game.drawTitle(g);
            break;

        case 11:
            game.drawLogo(g);
            break;

        case 12:
            game.drawLevelComplete(g);
            break;

        case 13:
            game.drawResults(g);
            break;

        case 14:
            game.drawPauseMenu(g);
            break;

        case 15:
            game.drawContinueMenu(g);
            break;

        case 16:
            game.drawStart(g);
            break;

        case 17:
            g.translate(200, 0);
            game.drawCutScene(g);
            g.translate(-200, 0);
            break;

        case 18:
            g.translate(200, 0);
            drawBonusScene(g);
            g.translate(-200, 0);
            break;

        case 19:
            game.drawLoading(g);
            break;

        case 20:
        case 39:
        case 46:
            game.drawLanguagePick(g);
            break;

        case 21:
            game.drawProfileNameEntry(g);
            break;

        case 22:
            game.drawWorldPick(g);
            break;

        case 23:
            game.drawPuzzleList(g);
            break;

        case 24:
            game.drawGameModeMenu(g);
            break;

        case 25:
            game.drawNewLoadMenu(g);
            break;

        case 26:
            game.drawHelpMenu(g);
            break;

        case 29:
            game.drawNewGameSlots(g);
            break;

        case 30:
            game.drawLoadGameSlots(g);
            break;

        case 31:
            game.drawSlotNameEntry(g);
            break;

        case 32:
            game.drawOverwriteConfirm(g);
            break;

        case 33:
            game.drawWorldUnlocked(g);
            break;

        case 34:
            game.drawPuzzleUnlocked(g);
            break;

        case 35:
            game.drawQuitConfirm(g);
            break;

        case 36:
            game.drawDemoOver(g);
            break;

        case 40:
            game.drawGameEnd(g);
            break;

        case 43:
            game.drawHowToPlay(g);
            break;

        case 44:
        case 45:
            game.drawMoreGames(g);
            break;

        case 47:
            game.drawFullVersion(g);
            break;

        default:
            break;
        }
        // The demo banner draws over every screen while demoMsg is set.
        if(demoMsg != null)
            game.drawDemo(g);
        // leftButton -1 means there is no left label.
        if(game.leftButton != -1)
        {
            if(game.state != 17)
            {
                // Outside the cut scene the label is a font tile at the bottom left.
                fontTiles[game.leftButton].draw(g, 2, 332, 0);
            } else
            if(
               ((headerCells[2].getFrame()==12) &&
                ((gameMode==0 && level!=0 && (game.phase==0 || game.phase==1 || game.phase==3))
                 ||
                 (gameMode==0 && level==0 && game.phase<=14 && game.phase!=11)
                 ||
                 (gameMode==1 && (game.phase==0 || game.phase==1 || game.phase==2 || game.phase==3 || game.phase==4) && headerCells[2].getAnimation()==4)
                 ||
                 (gameMode==2 && (game.phase==0 || game.phase==1 || game.phase==2 || game.phase==3 || game.phase==4) && headerCells[2].getAnimation()==4))
               ))
            {
                // In the cut scene a label shows only while headerCells[2] is on frame 12 and the
                // phase allows it for the mode. Story levels above 0 use frame 45, every other
                // case 69.
                int b = 45;
                if((level==0 && gameMode==0) || gameMode==2 || gameMode==1) b=69;
                int ml = 0;
                // The four listed languages draw the label 15 px lower: y -27 instead of -42.
                if(languageCode.equals("el") || languageCode.equals("ru") || languageCode.equals("zh-hans") || languageCode.equals("zh-hant")) ml=15;
                game.sceneSheet.paintFrame(g, b, 140, 0+ml-42, 0);
            }
        }
        if(game.rightButton != -1)
        {
            if(game.state != 17)
            {
                // Outside the cut scene the right label sits at x 612, level with the left one.
                fontTiles[game.rightButton].draw(g, 612, 332, 0);
            } else
            if(
               ((headerCells[2].getFrame()==12) &&
                ((gameMode==0 && level!=0 && (game.phase==0 || game.phase==1 || game.phase==3))
                 ||
                 (gameMode==0 && level==0 && game.phase<=14 && game.phase!=11)
                 ||
                 (gameMode==1 && (game.phase==0 || game.phase==1 || game.phase==2 || game.phase==3 || game.phase==4) && headerCells[2].getAnimation()==4)
                 ||
                 (gameMode==2 && (game.phase==0 || game.phase==1 || game.phase==2 || game.phase==3 || game.phase==4) && headerCells[2].getAnimation()==4))
               ))
            {
                // a and b are the right label before and at the last phase: 46 and 47 for story
                // levels above 0, 70 and 71 otherwise.
                int a = 46;
                int b = 47;
                if((level==0 && gameMode==0) || gameMode==2 || gameMode==1) {a=70;b=71;}
                int ml = 0;
                if(languageCode.equals("el") || languageCode.equals("ru") || languageCode.equals("zh-hans") || languageCode.equals("zh-hant")) ml=15;
                // The first frame shows until phase 3 for story levels above 0, phase 14 for level
                // 0, or phase 4 for modes 1 and 2; then the second frame shows.
                if(((gameMode==0 && level!=0 && game.phase!=3) ||
                   (gameMode==0 && level==0 && (game.phase!=14 && game.phase!=11)) ||
                   ((gameMode==1 || gameMode==2) && game.phase != 4)
                ))
                {
                    game.sceneSheet.paintFrame(g, a, 200, 0+ml-42, 0);
                }else
                {
                    game.sceneSheet.paintFrame(g, b, 200, 0+ml-42, 0);
                }
            }
        }
        if(game.state == 9 || game.state == 18)
        {
            boolean blocked = blockedA;
        }
    }

    /**
     * Drops references to the level's grids, sheets, pools and actors so the garbage collector can
     * reclaim them; loadLevel or loadArcadeLevel must rebuild tileGrid and the cell pools before
     * play draws again.
     */
    public void releaseResources()
    {
        if(tileGrid != null)
            tileGrid = null;
        if(game.tileParts != null)
            game.tileParts = null;
        if(game.tileSheet != null)
            game.tileSheet = null;
        if(game.actorFx != null)
            game.actorFx = null;
        cells = null;
        game.hintSheet = null;
        pieceGrid = null;
        hintCell = null;
        if(game.pieceParts != null)
            game.pieceParts = null;
        if(game.pieceSheet != null)
            game.pieceSheet = null;
        game.backdropParts = null;
        game.backdropSheet = null;
        game.cursorSheet = null;
        cursorCell = null;
        backdropCells = null;
        game.pieceBaseCells = null;
        game.pieceLeftCells = null;
        game.pieceCentreCells = null;
        game.pieceRightCells = null;
        game.baseCellPool = null;
        game.leftCellPool = null;
        game.centreCellPool = null;
        game.rightCellPool = null;
        game.baseCells = null;
        game.leftCells = null;
        game.rightCells = null;
        game.centreCells = null;
        // Pending events are discarded, and both input gates reopen for the next screen.
        clearEventQueue();
        canPress = true;
        acceptInput = true;
        cells = null;
        collectGarbage();
    }

    /**
     * Handles the states with special exits (level complete, results, pause menu, cut scene, game
     * end, full version), then passes the state to the four nav handlers for the rest.
     */
    public void updateInput()
    {
        switch(game.state)
        {
        case 12:
            // Level complete waits for fire, the left soft key or a soft key.
            if(gameMode == 1 && gameMode != 1 || !game.isFirePressed() && !game.isLeftSoftPressed() && !game.isSoftKey())
                break;
            releaseResources();
            game.progress = 0;
            if(gameMode == 0)
            {
                // Story mode: levels below 24 advance and level 24 leads to the game end (state
                // 40). A demo build stops advancing once level is 5.
                if(level < 24)
                {
                    if(demoUrl != null)
                    {
                        if(level <= 4)
                            level++;
                    } else
                    {
                        level++;
                    }
                    // Every fifth level opens a new world: game.count becomes level / 5, so
                    // advancing into level 10 gives world 2 and sets unlocked[1].
                    if(gameMode == 0 && level % 5 == 0)
                    {
                        releaseResources();
                        game.scroll = game.worldIndex;
                        int i = 0;
                        int previousCount = game.count;
                        // A demo build shows the full-version screen instead and pulls level back
                        // to 4, so replay stays inside the demo's levels.
                        if(demoUrl != null)
                        {
                            game.count = 0;
                            game.ballsPopped = 4;
                        } else
                        {
                            game.count = level / 5;
                        }
                        initPieceCells();
                        if(demoUrl != null)
                        {
                            if(level > 4)
                                level = 4;
                            game.state = 47;
                            game.runState();
                        } else
                        {
                            // A world reached for the first time shows state 33 before world pick;
                            // one already open restores count and goes straight to world pick
                            // (22).
                            if(game.unlocked[game.count - 1] == 0)
                            {
                                game.state = 33;
                            } else
                            {
                                game.count = previousCount;
                                game.state = 22;
                            }
                            game.unlocked[game.count - 1] = 1;
                        }
                    } else
                    if(rewardPending && levelTable[levelIndex - 1][0] == 1)
                    {
                        // A reward earned on the previous puzzle row is shown once: status 1
                        // becomes 2, and state 34 announces it with sound 9.
                        levelTable[levelIndex - 1][0] = 2;
                        rewardPending = false;
                        game.state = 34;
                        playSound(9);
                    } else
                    if(level == 0 && !game.sceneSeenLevel0 || level == 1 && !game.sceneSeenLevel1 || level == 5 && !game.sceneSeenLevel5 || level == 12 && !game.sceneSeenLevel12 || level == 18 && !game.sceneSeenLevel18 || level == 8 && !game.sceneSeenLevel8 || level == 14 && !game.sceneSeenLevel14)
                    {
                        // Levels 0, 1, 5, 8, 12, 14 and 18 play a cut scene (state 16) the first
                        // time; the same test appears wherever a story level starts.
                        releaseResources();
                        game.state = 16;
                    } else
                    {
                        // Otherwise the next level loads through state 8.
                        releaseResources();
                        game.state = 8;
                    }
                } else
                {
                    releaseResources();
                    game.state = 40;
                }
            } else
            if(gameMode == 1)
            {
                // Mode 1 returns to the puzzle list. When boardLogic2 reports completion it goes to
                // state 40 instead, and the score picks animation 20 + score.
                game.state = 23;
                if(boardLogic2.isComplete())
                {
                    puzzleRank = boardLogic2.evaluateScore();
                    digitCells[5].setAnimation(20 + puzzleRank);
                    game.state = 40;
                }
            }
            // Story and arcade progress is saved to the slot's record before the level state is
            // reset; a demo build saves only while level is at most 4.
            if(gameMode != 1)
            {
                if(demoUrl != null)
                {
                    if(level <= 4)
                        game.saveLoad((byte)0, LevelData.slotRecords[game.slot]);
                } else
                {
                    game.saveLoad((byte)0, LevelData.slotRecords[game.slot]);
                }
                resetLevelState();
            }
            // GameScreen.lineHeight is reset before the next state starts.
            GameScreen.lineHeight = 0;
            game.runState();
            game.consumeKey(556);
            break;

        // Results: fire replays the same level through state 8 without advancing it; the right
        // soft key saves and returns to the main menu.
        case 13:
            if(game.isFirePressed())
            {
                releaseResources();
                game.state = 8;
                resetLevelState();
                game.runState();
                game.consumeKey(556);
            }
            if(game.isRightSoftPressed())
            {
                releaseResources();
                game.state = 1;
                game.saveLoad((byte)0, LevelData.slotRecords[game.slot]);
                game.runState();
                game.consumeKey(556);
            }
            break;

        // Pause menu: up and down move through the items; fire picks 0 resume, 1 language, 2
        // sound, 3 hint, 4 quit confirm.
        case 14:
            if(game.isUpPressed())
            {
                game.scroll = game.prevItem(game.lastItem);
                game.consumeKey(450);
            } else
            if(game.isDownPressed())
            {
                game.scroll = game.nextItem(game.lastItem);
                game.consumeKey(460);
            }
            if(!game.isFirePressed() && !game.isLeftSoftPressed() && !game.isSoftKey())
                break;
            switch(game.scroll)
            {
            case 0:
                // Resume returns to the bonus scene or to play, whichever savedMode holds.
                if(savedMode == 18)
                {
                    game.state = 18;
                } else
                {
                    game.state = 9;
                    // When canStart is set, wasDone is clear and no crossing runs, resuming queues
                    // event 7 and resets the clock divider and the bonus countdown to 154.
                    if(canStart && !wasDone && transition == 0)
                    {
                        eventFlag = 0;
                        cells[1][0].setAnimation(2);
                        queueEvent(7, 0, 0, 0, 0, 0, 0);
                        eventFlag = 0;
                        clockDivider = 0;
                        game.bonusCountdown = 154;
                        transition = 0;
                        fadeStep = 0;
                        if(transition == 1)
                            fadeStep = savedFadeStep;
                        else
                            fadeStep = 0;
                        stopSound();
                    }
                }
                game.runState();
                game.consumeKey(57);
                break;

            case 1:
                // The language item opens state 39 at the top of its list; that list returns here
                // or to play.
                game.firstVisibleLanguage = 0;
                game.scroll = 0;
                game.state = 39;
                game.runState();
                game.consumeKey(57);
                break;

            case 2:
                // The sound and hint toggles stay in the menu.
                soundEnabled = !soundEnabled;
                game.consumeKey(57);
                break;

            case 3:
                hintOn = !hintOn;
                game.consumeKey(59);
                break;

            case 4:
                game.state = 35;
                game.runState();
                game.consumeKey(59);
                break;

            default:
                break;
            }
            break;

        // The cut scene's keys are handled by boardLogic.
        case 17:
            boardLogic.handleCutsceneKeys();
            break;

        // Game end: story returns to the main menu and puzzles to their list; other modes have no
        // exit here.
        case 40:
            if(gameMode == 0 && (game.isFirePressed() || game.isSoftKey() || game.isLeftSoftPressed()))
            {
                game.state = 1;
                game.runState();
                game.consumeKey(5);
            }
            if(gameMode == 1 && (game.isFirePressed() || game.isSoftKey() || game.isLeftSoftPressed()))
            {
                game.state = 23;
                GameScreen.lineHeight = 0;
                game.runState();
                game.consumeKey(5);
            }
            break;

        // Full-version screen: fire opens demoUrl and ignores a failure to open it; the right soft
        // key goes back to the main menu.
        case 47:
            if(game.isFirePressed())
            {
                try
                {
                    openUrl(demoUrl);
                    game.consumeKey(5);
                    break;
                }
                catch(Exception exception)
                {
                    break;
                }
            }
            if(game.isRightSoftPressed())
            {
                game.state = 1;
                game.runState();
                game.consumeKey(5);
            }
            break;

        default:
            break;
        }
        // Each handler switches on game.state as it stands when called, so a state changed by an
        // earlier handler can be handled by a later one in the same tick; most actions consume
        // their key to prevent that.
        handleCommonNav(game.state);
        handleLevelNav(game.state);
        handleMainNav(game.state);
        handleOptionNav(game.state);
    }

    /**
     * Covers the title, the sound prompt, the bonus scene, the first language pick and play. Only
     * states 9 and 18 break out of the switch into the soft-key, scrolling and shooting code
     * below; the others return.
     */
    public void handleCommonNav(int i)
    {
        switch(i)
        {
        case 9:
            break;

        case 10:
            // Any key on the title goes to the main menu with sound 1.
            if(getAnyKey() != 0)
            {
                game.scroll = 0;
                game.state = 1;
                playSound(1);
                game.runState();
                game.consumeKey(57);
                return;
            }
            return;

        // Sound prompt: fire turns sound on and the right soft key turns it off; both go to the
        // splash state and drop the logo image.
        case 11:
            if(game.isFirePressed())
            {
                soundEnabled = true;
                game.state = 0;
                game.runState();
                game.consumeKey(55);
                logo = null;
                return;
            }
            if(game.isRightSoftPressed())
            {
                soundEnabled = false;
                game.state = 0;
                game.runState();
                game.consumeKey(56);
                logo = null;
                return;
            }
            return;

        case 18:
            // A fire at introTick 31 jumps the bonus message straight to the countdown at 100.
            if(game.introTick == 31 && game.isFirePressed())
                game.introTick = 100;
            // Only the four listed languages scroll the bonus text with up and down, from 0 up to
            // lineCount.
            if(!languageCode.equals("el") && !languageCode.equals("ru") && !languageCode.equals("zh-hans") && !languageCode.equals("zh-hant"))
                break;
            if(game.isUpPressed())
            {
                if(game.scroll > 0)
                    game.scroll--;
                game.consumeKey(450);
                break;
            }
            if(game.isDownPressed())
            {
                if(game.scroll < game.lineCount)
                    game.scroll++;
                game.consumeKey(460);
            }
            break;

        case 20:
            // Six languages fit on screen, and firstVisibleLanguage is the first visible row. When a move up
            // leaves scroll above 6, firstVisibleLanguage jumps to languageTotal - 6 so the end of the list
            // shows; with 9 languages that is 3.
            if(game.isUpPressed())
            {
                game.scroll = game.prevItem(languageTotal-1);
                if(languageTotal> 6)
                {
                    if(game.scroll>6) game.firstVisibleLanguage= languageTotal-6;else
                    if(game.firstVisibleLanguage>0) game.firstVisibleLanguage--;
                }
                game.consumeKey(450);
            } else
            if(game.isDownPressed())
            {
                game.scroll = game.nextItem(languageTotal-1);
                if(languageTotal>6)
                {
                    if(game.scroll>=6 && game.firstVisibleLanguage<(languageTotal-6)) game.firstVisibleLanguage++;else
                    if(game.scroll==0) game.firstVisibleLanguage=0;
                }
                game.consumeKey(460);
            }
            // With six or fewer languages the list never scrolls.
            if(languageTotal<7) game.firstVisibleLanguage = 0;
            if(!game.isFirePressed() && !game.isSoftKey())
                return;
            game.firstVisibleLanguage = 0;
            game.state = 10;
            // Demo data is read before the texts and fonts for the picked index.
            loadDemoInfo(game.scroll);
            setLanguage(languageNames[game.scroll]);
            loadFonts(game.scroll);

            if(demoMsg != null)
                game.state = 36;
            else
                game.state = 10;
            // This last assignment wins, so the first language choice always leads to the main
            // menu.
            game.state = 1;
            playSound(1);
            game.scroll=0;
            game.runState();
            game.consumeKey(555);
            return;

        default:
            return;
        }
        // Fire dismisses a showing intro panel, moving it from 1 to 2, which opens the shooting
        // gate below.
        if(game.isFirePressed())
        {
            if(gameMode == 1 && puzzleIntroState == 1)
                puzzleIntroState = 2;
            if(gameMode == 0 && storyIntroState == 1)
                storyIntroState = 2;
        }
        // The four listed languages also scroll text with up and down during play.
        if(languageCode.equals("el") || languageCode.equals("ru") || languageCode.equals("zh-hans") || languageCode.equals("zh-hant"))
        {
            if(game.isUpPressed())
            {
                if(game.scroll>0) game.scroll--;
                game.consumeKey(450);
            } else
            if(game.isDownPressed())
            {
                if(game.scroll < game.lineCount) game.scroll++;
                game.consumeKey(460);
            }
        }
        // Back opens the state 14 menu unless blockedA or pausedFlag is set. A fade in progress is
        // kept in savedFadeStep.
        if(game.isRightSoftPressed() && !blockedA && !pausedFlag)
        {
            stopSound();
            game.scroll = 0;
            game.state = 14;
            if(transition == 1)
                savedFadeStep = fadeStep;
            game.runState();
            game.consumeKey(555);
        }
        // A shot needs the play state to be idle. In state 9 that means subState 1, input
        // accepted, and blockedA, returningFromBonus, pausedFlag, noPrompt and flagB all false.
        // cells[1][0] must also not be on animation 2, which is set whenever event 7 is queued. In
        // state 18 it also waits for introTick 141, after the countdown, and for timeUp to be
        // false.
        if(game.state == 9 && subState == 1 && !blockedA && !returningFromBonus && !pausedFlag && !noPrompt && !flagB && cells[1][0].getAnimation() != 2 && acceptInput && canPress ||
           game.state == 18 && game.introTick >= 141 && !timeUp && subState == 1 && acceptInput && canPress)
        {
            // A mode whose intro panel is not yet dismissed cannot shoot; mode 2 has no intro
            // gate.
            if(gameMode == 1 && puzzleIntroState != 2)
                return;
            if(gameMode == 0 && storyIntroState != 2)
                return;
            // fireState 1 means fire or a touch is being held. Aim animation 26 starts once.
            // After that actor has run 290, the guide resets and the animation restarts, so
            // holding longer restarts the sweep.
            if(fireState == 1)
            {
                if(aimPhase == 0)
                {
                    cells[0][0].setAnimation(26);
                    aimPhase = 1;
                }
                if(aimPhase == 1 && cells[0][0].getTimer() >= 290)
                {
                    lastRow = -1;
                    aimOverlayX = 46;
                    aimLineX = aimOverlayX + 3;
                    aimFrame = 0;
                    cells[0][0].setAnimation(26);
                    waitTicks = 0;
                }
            }
            // fireState 2 is set on release. It is cleared here so each release fires once.
            if(fireState == 2)
            {
                fireState = 0;
                if(aimPhase == 1)
                {
                    playSound(4);
                    // aimStep is lowered by one before it is used, so a release seen at step 1
                    // fires as step 0, column 0.
                    if(aimStep>0) aimStep--;
                    showOverlay = false;
                    shotCol = (byte)(aimStep / 2);
                    cursorCol = shotCol;
                    // selectedX equals the x of the aimed column in an unshifted row. aimStep
                    // 6 gives column 3 and x 107, the same as 3 * 22 + 41.
                    selectedX = aimStep * 11 + 41;
                    aimFrame = 0;
                    cells[0][0].setAnimation(24);
                    aimPhase = 0;
                    lastRow = -1;
                    waitTicks = 0;
                    // subState 2 marks the shot as fired; the piece actor switches to animation 43
                    // + currentType and starts at y 224.
                    subState = 2;
                    cells[0][90].setAnimation(43 + currentType);
                    pieceY = 224;
                    settleCheckPending = true;
                    return;
                }
            }
        }
    }

    /**
     * Covers the main menu, first name entry, world pick and the two language lists opened from
     * menus.
     */
    public void handleLevelNav(int i)
    {
       switch(i)
       {
       case 1:
           // Left and right step through main items 0..lastItem - 1, one step per press
           // (releaseReady) and only while no step animation runs (navDir 0).
           if(game.isLeftPressed() && navDir == 0 && releaseReady)
           {
               int unused = 0;
               // Item 2 shows only while demoUrl is set and item 3 only while portalLink is set;
               // moving left onto a hidden item jumps past it, and with both hidden, landing on 3
               // goes to 1.
               game.scroll = game.prevItem(game.lastItem - 1);
               int hide=3;
               if(portalLink!=null && demoUrl==null) hide=2;
               if(game.scroll==hide)
               {
                   if(portalLink==null && demoUrl==null)
                   {
                       if(portalLink==null)
                           game.scroll--;
                       if(demoUrl==null)
                           game.scroll--;
                   }
                   if(portalLink!=null && demoUrl==null && demoUrl==null)
                       game.scroll--;
                   if(portalLink==null && demoUrl!=null && portalLink==null)
                       game.scroll--;
               }
               // A step that lands at 0 or above starts the left-step animations.
               if(game.scroll >= 0)
               {
                   navDir = 1;
                   optionCells[navDir].setAnimation(5);
                   leftMarker = 1;
                   leftArrowCells[leftMarker].setAnimation(13);
               }
               releaseReady = false;
               game.consumeKey(555);
           }
           if(game.isRightPressed() && navDir == 0 && releaseReady)
           {
               int unused = 0;
               // Moving right skips a hidden item the same way; with both hidden, landing on 2
               // goes to 4.
               game.scroll = game.nextItem(game.lastItem - 1);
               int hide=2;
               if(portalLink==null && demoUrl!=null) hide=3;
               if(game.scroll==hide)
               {
                   if(portalLink==null && demoUrl==null)
                   {
                       if(portalLink==null)
                           game.scroll++;
                       if(demoUrl==null)
                           game.scroll++;
                   }
                   if(portalLink!=null && demoUrl==null && demoUrl==null)
                       game.scroll++;
                   if(portalLink==null && demoUrl!=null && portalLink==null)
                       game.scroll++;
               }
               // The right-step animations start only while scroll stays within the items.
               if(game.scroll <= game.lastItem - 1)
               {
                   navDir = 2;
                   optionCells[navDir].setAnimation(6);
                   rightMarker = 1;
                   rightArrowCells[rightMarker].setAnimation(12);
               }
               releaseReady = false;
               game.consumeKey(555);
           }
           // When the step animation ends (update returns false), navDir returns to 0 and the
           // resting animation plays.
           if((navDir == 2 || navDir == 1) && !optionCells[navDir].update(tickCount))
           {
               navDir = 0;
               optionCells[navDir].setAnimation(7);
           }
           if(!game.isFirePressed() && !game.isSoftKey())
               break;
           // mainSelection lets back from a submenu return to this item.
           game.mainSelection = game.scroll;
           switch(game.scroll)
           {
           case 0:
               // Play with no profile yet starts name entry (state 21) at character 45; otherwise
               // the new/load menu opens with the current slot's record loaded.
               if(!game.hasProfile)
               {
                   game.state = 21;
                   game.currentChar = 45;
                   game.resetInput();
                   break;
               }
               game.state = 25;
               game.saveLoad((byte)1, LevelData.slotRecords[game.slot]);
               break;

           case 1:
               game.state = 26;
               break;

           case 2:
               game.state = 47;
               break;

           case 3:
               game.state = 45;
               break;

           case 4:
               game.state = 4;
               break;

           case 5:
               game.state = 7;
               break;

           default:
               break;
           }
           game.scroll = 0;
           game.runState();
           game.consumeKey(555);
           return;

       case 21:
           // Name entry accepts only when the buffer is not one of three placeholder strings.
           if(!game.nameBuffer.toString().equals("<<<<<<") && !game.nameBuffer.toString().equals("------") && !game.nameBuffer.toString().equals("      "))
               game.typing = true;
           else
               game.typing = false;
           // Accepting stores the name as profile 0 and opens the mode menu (24).
           if((game.isFirePressed() || game.isSoftKey()) && game.typing)
           {
               game.typing = false;
               game.hasProfile = true;
               game.freshProfile = true;
               game.state = 24;
               game.runState();
               game.captureName(0);
               game.consumeKey(555);
           }
           // Character input for the name is processed after the accept check.
           game.updateInput();
           if(game.isRightSoftPressed())
           {
               game.busyFlag = false;
               game.state = 1;
               game.runState();
               game.consumeKey(555);
               return;
           }
           break;

        case 22:
          // World pick: left and right move focus among open worlds, and fire starts that world's
          // first level, so world 2 starts level 10.
          if(game.isLeftPressed())
          {
              game.focusButton = game.prevIndex(game.lastOpenWorld, game.focusButton);
              tileCells[game.focusButton].setAnimation(0 + game.focusButton);
              game.consumeKey(555);
          }
          if(game.isRightPressed())
          {
              game.focusButton = game.nextIndex(game.lastOpenWorld, game.focusButton);
              tileCells[game.focusButton].setAnimation(0 + game.focusButton);
              game.consumeKey(555);
          }
          if(game.isFirePressed() || game.isSoftKey())
          {
              game.freshProfile = false;
              game.hasProfile = true;
              logo = null;
              game.worldIndex = game.focusButton;
              level = game.worldIndex * 5;
              // resetLevelState runs before gameMode is set to 0, so its hint choice sees the mode
              // held before.
              resetLevelState();
              game.comboCount = 0;
              gameMode = 0;
              if(level == 0 && !game.sceneSeenLevel0 || level == 1 && !game.sceneSeenLevel1 || level == 5 && !game.sceneSeenLevel5 || level == 12 && !game.sceneSeenLevel12 || level == 18 && !game.sceneSeenLevel18 || level == 8 && !game.sceneSeenLevel8 || level == 14 && !game.sceneSeenLevel14)
              {
                  stopSound();
                  game.state = 16;
                  game.runState();
              } else
              {
                  stopSound();
                  game.state = 8;
                  game.runState();
              }
              game.consumeKey(59);
          }
          if(game.isRightSoftPressed())
          {
              game.state = 24;
              game.scroll = 0;
              game.runState();
              game.consumeKey(59);
          }
          break;

        // Language list opened from the pause menu: fire resumes the bonus scene or play and loads
        // the new texts and fonts; back returns to the pause menu on its language item.
        case 39:
            if(game.isUpPressed())
            {
                game.scroll = game.prevItem(languageTotal-1);
                if(languageTotal> 6)
                {
                    if(game.scroll>6) game.firstVisibleLanguage= languageTotal-6;else
                    if(game.firstVisibleLanguage>0) game.firstVisibleLanguage--;
                }
                game.consumeKey(450);
            } else
            if(game.isDownPressed())
            {
                game.scroll = game.nextItem(languageTotal-1);
                if(languageTotal>6)
                {
                    if(game.scroll>=6 && game.firstVisibleLanguage<(languageTotal-6)) game.firstVisibleLanguage++;else
                    if(game.scroll==0) game.firstVisibleLanguage=0;
                }
                game.consumeKey(460);
            }
            if(languageTotal<7) game.firstVisibleLanguage = 0;
            if(game.isFirePressed() || game.isSoftKey())
            {
                game.firstVisibleLanguage = 0;
                if(savedMode == 18)
                {
                    game.state = 18;
                } else
                {
                    game.state = 9;
                    // Resuming queues event 7 under the same conditions as the pause menu's
                    // resume.
                    if(canStart && !wasDone && transition == 0)
                    {
                        eventFlag = 0;
                        cells[1][0].setAnimation(2);
                        queueEvent(7, 0, 0, 0, 0, 0, 0);
                        eventFlag = 0;
                        clockDivider = 0;
                        game.bonusCountdown = 154;
                        transition = 0;
                        fadeStep = 0;
                        stopSound();
                    }
                }
                loadDemoInfo(game.scroll);
                setLanguage(languageNames[game.scroll]);
                loadFonts(game.scroll);
                game.runState();
                game.consumeKey(555);
            }
            if(game.isRightSoftPressed())
            {
                game.scroll=1;
                game.state = 14;
                game.runState();
                game.consumeKey(555);
                return;
            }
            break;

        // Language list opened from options: fire loads the choice and returns to options on the
        // language item.
        case 46:
            if(game.isUpPressed())
            {
                game.scroll = game.prevItem(languageTotal-1);
                if(languageTotal> 6)
                {
                    if(game.scroll>6) game.firstVisibleLanguage= languageTotal-6;else
                    if(game.firstVisibleLanguage>0) game.firstVisibleLanguage--;
                }
                // pointerReleased runs after each step, clearing pendingKey and fireState.
                pointerReleased(lastX,lastY);
                game.consumeKey(450);
            } else
            if(game.isDownPressed())
            {
                game.scroll = game.nextItem(languageTotal-1);
                if(languageTotal>6)
                {
                    if(game.scroll>=6 && game.firstVisibleLanguage<(languageTotal-6)) game.firstVisibleLanguage++;else
                    if(game.scroll==0) game.firstVisibleLanguage=0;
                }
                pointerReleased(lastX,lastY);
                game.consumeKey(460);
            }
            if(languageTotal<7) game.firstVisibleLanguage = 0;
            if(game.isFirePressed() || game.isSoftKey())
            {
                game.firstVisibleLanguage = 0;
                game.state = 4;
                loadDemoInfo(game.scroll);
                setLanguage(languageNames[game.scroll]);
                loadFonts(game.scroll);
                game.scroll=1;
                game.runState();
                game.consumeKey(555);
            }
            if(game.isRightSoftPressed())
            {
                game.scroll=1;
                game.state = 4;
                game.runState();
                game.consumeKey(555);
                return;
            }
            break;

        default:
            break;
        }
    }

    /**
     * Covers level pick, options, the first about page, exit confirm, puzzle list, mode menu,
     * new/load menu and help.
     */
    public void handleMainNav(int i)
    {
        switch(i)
        {
        case 2:
           if(game.isLeftPressed())
           {
               game.scroll = game.prevItem(game.lastItem);
               game.consumeKey(555);
           }
           if(game.isRightPressed())
           {
               game.scroll = game.nextItem(game.lastItem);
               game.consumeKey(555);
           }
           if(!game.isFirePressed() && !game.isSoftKey())
               break;
           // Level pick reads slot record 0 and starts level worldIndex * 5 + scroll, so world 1,
           // item 2 is level 7.
           logo = null;
           game.saveLoad((byte)1, LevelData.slotRecords[0]);
           level = game.worldIndex * 5 + game.scroll;
           resetLevelState();
           game.comboCount = 0;
           gameMode = 0;
           if(level == 0 && !game.sceneSeenLevel0 || level == 1 && !game.sceneSeenLevel1 || level == 5 && !game.sceneSeenLevel5 || level == 12 && !game.sceneSeenLevel12 || level == 18 && !game.sceneSeenLevel18 || level == 8 && !game.sceneSeenLevel8 || level == 14 && !game.sceneSeenLevel14)
           {
               stopSound();
               game.state = 16;
               game.runState();
           } else
           {
               stopSound();
               game.state = 8;
               game.runState();
           }
           game.consumeKey(59);
           return;

        case 4:
           if(game.isUpPressed())
           {
               game.scroll = game.prevItem(game.lastItem);
               game.consumeKey(555);
           }
           if(game.isDownPressed())
           {
               game.scroll = game.nextItem(game.lastItem);
               game.consumeKey(555);
           }
           if(game.isFirePressed() || game.isSoftKey())
           {
               // Options: item 0 toggles sound, item 1 opens the language list (46).
               switch(game.scroll)
               {
               case 0:
                   soundEnabled = !soundEnabled;
                   game.consumeKey(57);
                   break;

               case 1:
                   game.firstVisibleLanguage=0;
                   game.scroll = 0;
                   game.state = 46;
                   game.consumeKey(57);
                   break;

               default:
                   break;
               }
               game.runState();
               game.consumeKey(555);
           }
           if(game.isRightSoftPressed())
           {
               game.state = 1;
               game.scroll = 0;
               game.scroll = game.mainSelection;
               game.runState();
               game.consumeKey(555);
               return;
           }
           break;

       case 5:
           // The about page changes scroll with no bounds check here.
           if(game.isUpPressed())
               game.scroll--;
           if(game.isDownPressed())
               game.scroll++;
           if(game.isRightSoftPressed())
           {
               game.state = 26;
               game.scroll = 0;
               game.scroll = game.subSelection;
               game.runState();
               game.consumeKey(555);
           }
           break;

       case 7:
           // Exit confirm posts event 3, which onEvent turns into saving record 0 and the current
           // slot.
           if(game.isFirePressed())
           {
                postEvent(3);
                game.consumeKey(555);
           }
           if(game.isRightSoftPressed())
           {
               game.state = 1;
               game.scroll = 0;
               game.scroll = game.mainSelection;
               game.runState();
               game.consumeKey(555);
               return;
           }
           break;

       case 23:
           // Puzzle list: fire starts puzzle cursor = scroll in mode 1 once at least one row is
           // open; the first puzzle plays its cut scene the first time.
           if((game.isFirePressed() || game.isLeftSoftPressed() || game.isSoftKey()) && levelIndex > 0)
           {
              game.scrollOffset = 0;
              gameMode = 1;
              cursor = game.scroll;
              releaseResources();
              resetLevelState();
              if(cursor == 0 && !game.sceneSeenPuzzle)
              {
                  game.state = 16;
              } else
              {
                  game.state = 8;
              }
              game.runState();
              game.consumeKey(555);
           }
           if(game.isUpPressed() && levelIndex > 0)
           {
              // Up first rebuilds scroll from scrollOffset when the list is scrolled, so the
              // cursor stays tied to the visible rows.
              if (game.scrollOffset>0 && game.lastItem>6) game.scroll=6+game.scrollOffset;
              if(game.scroll > 0) game.scroll--;
              if(game.scrollOffset>0) game.scrollOffset--;
              System.out.println("intf.scrollforPuzzle "+game.scrollOffset+" scrollCounter "+game.scroll+" MAX_ITEMS "+game.lastItem);
              game.consumeKey(555);
           }
           if(game.isDownPressed() && levelIndex > 0)
           {
              // Six rows show at once and scrollOffset is the first. With scroll 6, scrollOffset 0
              // and levelIndex 10, Down gives scroll 7 and scrollOffset 1; scroll never passes
              // levelIndex - 1.
              if (game.scrollOffset>0 && game.lastItem>6) game.scroll=6+game.scrollOffset;
              if(game.scroll <= game.lastItem)  game.scroll++;
              if (game.scroll >6 && game.scroll <= game.lastItem) game.scrollOffset++;
              if (game.scroll !=0 && game.scroll >= levelIndex) game.scroll=levelIndex-1;
              System.out.println("intf.scrollforPuzzle @ "+game.scrollOffset+" scrollCounter "+game.scroll+" MAX_ITEMS "+game.lastItem);
              game.consumeKey(555);
           }
           if(game.isRightSoftPressed())
           {
              game.scrollOffset = 0;
              game.state = 24;
              game.scroll = 0;
              game.runState();
              game.consumeKey(555);
              return;
           }
           break;

       case 24:
           if(game.isUpPressed())
           {
               game.scroll = game.prevItem(game.lastItem);
               game.consumeKey(555);
           }
           if(game.isDownPressed())
           {
               game.scroll = game.nextItem(game.lastItem);
               game.consumeKey(555);
           }
           if(game.isFirePressed() || game.isSoftKey())
           {
               // While gameLoaded is set and ready is not, the menu has four items with a new game
               // first; otherwise it has three.
               if(game.gameLoaded && !game.freshProfile)
               {
                   switch(game.scroll)
                   {
                   // Continue starts the current level, through its cut scene if unseen.
                   case 0:
                       game.nameEdited = false;
                       resetLevelState();
                       game.comboCount = 0;
                       gameMode = 0;
                       if(level == 0 && !game.sceneSeenLevel0 || level == 1 && !game.sceneSeenLevel1 || level == 5 && !game.sceneSeenLevel5 || level == 12 && !game.sceneSeenLevel12 || level == 18 && !game.sceneSeenLevel18 || level == 8 && !game.sceneSeenLevel8 || level == 14 && !game.sceneSeenLevel14)
                       {
                           releaseResources();
                           stopSound();
                           game.state = 16;
                           game.runState();
                           break;
                       }
                       releaseResources();
                       stopSound();
                       game.state = 8;
                       game.runState();
                       break;

                   case 1:
                       // World pick reloads the slot's record first when a game is loaded; names
                       // is then refreshed from savedNames.
                       if(game.gameLoaded)
                       {
                           game.saveLoad((byte)1, LevelData.slotRecords[game.slot]);
                           game.names[0] = game.savedNames[0];
                           game.names[1] = game.savedNames[1];
                           game.names[2] = game.savedNames[2];
                           game.focusButton = 0;
                           initPieceCells();
                           game.state = 22;
                           break;
                       }
                       game.focusButton = 0;
                       initPieceCells();
                       game.state = 22;
                       break;

                   case 2:
                       game.state = 23;
                       game.runState();
                       stopSound();
                       break;

                   case 3:
                       stopSound();
                       // Arcade (mode 2) plays its own cut scene the first time.
                       gameMode = 2;
                       resetLevelState();
                       logo = null;
                       game.comboCount = 0;
                       if(!game.sceneSeenArcade)
                           game.state = 16;
                       else
                           game.state = 8;
                       game.runState();
                       game.consumeKey(590);
                       break;

                   default:
                       break;
                   }
               }
               else
               {
                   switch(game.scroll)
                   {
                   case 0:
                   {
                       GameScreen screen = game;
                       if(game.gameLoaded)
                       {
                           game.gameLoaded = false;
                           game.saveLoad((byte)1, LevelData.slotRecords[game.slot]);
                           game.names[0] = game.savedNames[0];
                           game.names[1] = game.savedNames[1];
                           game.names[2] = game.savedNames[2];
                           game.focusButton = 0;
                           initPieceCells();
                           game.state = 22;
                           break;
                       }
                       game.focusButton = 0;
                       initPieceCells();
                       game.state = 22;
                       break;
                   }

                   case 1:
                       game.state = 23;
                       game.runState();
                       stopSound();
                       break;

                   case 2:
                       stopSound();
                       gameMode = 2;
                       resetLevelState();
                       logo = null;
                       game.comboCount = 0;
                       if(!game.sceneSeenArcade)
                           game.state = 16;
                       else
                           game.state = 8;
                       game.runState();
                       game.consumeKey(590);
                       break;

                   default:
                       break;
                   }
               }
               game.scroll = 0;
               game.runState();
               game.consumeKey(555);
           }
           // Back saves the slot, forgets the loaded game and returns to the main menu.
           if(game.isRightSoftPressed())
           {
               game.gameLoaded = false;
               game.state = 1;
               game.saveLoad((byte)0, LevelData.slotRecords[game.slot]);
               game.scroll = 0;
               game.runState();
               game.consumeKey(555);
               return;
           }
           break;

       case 25:
           if(game.isUpPressed())
           {
               game.scroll = game.prevItem(game.lastItem);
               game.consumeKey(555);
           }
           if(game.isDownPressed())
           {
               game.scroll = game.nextItem(game.lastItem);
               game.consumeKey(555);
           }
           if(game.isFirePressed() || game.isSoftKey())
           {
               // New/load menu: 0 opens the new-game slots (29), 1 the load slots (30).
               switch(game.scroll)
               {
               case 0:
                   game.state = 29;
                   break;

               case 1:
                   game.nameEdited = false;
                   game.state = 30;
                   break;

               default:
                   break;
               }
               game.scroll = 0;
               game.runState();
               game.consumeKey(555);
           }
           if(game.isRightSoftPressed())
           {
               game.state = 1;
               game.scroll = 0;
               game.runState();
               game.consumeKey(555);
               return;
           }
           break;

       case 26:
           if(game.isUpPressed())
           {
               game.scroll = game.prevItem(game.lastItem);
               game.consumeKey(555);
           }
           if(game.isDownPressed())
           {
               game.scroll = game.nextItem(game.lastItem);
               game.consumeKey(555);
           }
           if(game.isFirePressed() || game.isSoftKey())
           {
               // Help menu: 0 how to play, 1 and 2 the two about pages; subSelection lets back
               // return to the same item.
               game.subSelection = game.scroll;
               switch(game.scroll)
               {
               case 0:
                   game.state = 43;
                   break;

               case 1:
                   game.state = 5;
                   game.scroll=0;
                   break;

               case 2:
                   game.state = 6;
                   game.scroll=0;
                   break;

               default:
                   break;
               }
               game.runState();
               game.consumeKey(555);
           }
           if(game.isRightSoftPressed())
           {
               game.scroll = game.mainSelection;
               game.state = 1;
               game.runState();
               game.consumeKey(555);
               return;
           }
           break;

       default:
           break;
       }
    }

    /**
     * Covers the second about page, slot pick and naming, overwrite confirm, unlock notices, quit
     * confirm, demo notice, how to play and the more-games screens.
     */
    public void handleOptionNav(int i)
    {
       switch(i)
       {
       case 6:
           if(game.isUpPressed())
               game.scroll--;
           if(game.isDownPressed())
               game.scroll++;
           if(game.isRightSoftPressed())
           {
               game.state = 26;
               game.scroll = 0;
               game.scroll = game.subSelection;
               game.runState();
               game.consumeKey(555);
               return;
           }
           break;

       case 29:
           if(game.isUpPressed())
           {
               game.scroll = game.prevItem(game.lastItem);
               game.runState();
               game.consumeKey(555);
           }
           if(game.isDownPressed())
           {
               game.scroll = game.nextItem(game.lastItem);
               game.runState();
               game.consumeKey(555);
           }
           if(game.isFirePressed() || game.isSoftKey())
           {
               // An occupied slot asks before overwriting (32). An empty slot starts name entry
               // (31) with currentChar 45 ('-'). scroll names the chosen slot; game.slot stays the
               // loaded one until a name is accepted.
               if(!game.names[game.scroll].equals(game.emptyName))
               {
                   game.state = 32;
               } else
               {
                   game.state = 31;
                   game.currentChar = 45;
                   game.resetInput();
               }
               game.runState();
               game.consumeKey(555);
           }
           if(game.isRightSoftPressed())
           {
               game.scroll = 0;
               game.state = 25;
               game.runState();
               game.consumeKey(555);
               return;
           }
           break;

       case 30:
           if(game.isUpPressed())
           {
               game.scroll = game.prevItem(game.lastItem);
               game.runState();
               game.consumeKey(555);
           }
           if(game.isDownPressed())
           {
               game.scroll = game.nextItem(game.lastItem);
               game.runState();
               game.consumeKey(555);
           }
           if(game.isFirePressed() || game.isSoftKey())
           {
               // Loading a named slot makes it current, writes record 0, reads the slot's record
               // and opens the mode menu; an empty slot shows a hint instead.
               game.gameLoaded = true;
               game.slot = game.scroll;
               if(!game.names[game.slot].equals(game.emptyName))
               {
                   game.activePlayerName = game.names[game.slot];
                   game.savedNames[0] = game.names[0];
                   game.savedNames[1] = game.names[1];
                   game.savedNames[2] = game.names[2];
                   game.saveLoad((byte)0, 0);
                   game.slot = game.scroll;
                   game.saveLoad((byte)1, LevelData.slotRecords[game.slot]);
                   game.names[0] = game.savedNames[0];
                   game.names[1] = game.savedNames[1];
                   game.names[2] = game.savedNames[2];
                   game.state = 24;
                   game.runState();
               } else
               {
                   game.showHint = true;
               }
               game.consumeKey(555);
           }
           if(game.isRightSoftPressed())
           {
               game.hintTicks = 0;
               game.showHint = false;
               game.gameLoaded = false;
               game.scroll = 0;
               game.state = 25;
               game.runState();
               game.consumeKey(555);
               return;
           }
           break;

       case 31:
           // Slot name entry uses the same placeholder test as the first name entry.
           if(!game.nameBuffer.toString().equals("<<<<<<") && !game.nameBuffer.toString().equals("------") && !game.nameBuffer.toString().equals("      "))
               game.typing = true;
           else
               game.typing = false;
           if((game.isFirePressed() || game.isSoftKey()) && game.typing)
           {
               // Accepting names the chosen slot, resets the game data, and saves both the slot's
               // record and record 0.
               game.slot = game.scroll;
               game.typing = false;
               game.nameEdited = false;
               game.state = 24;
               game.runState();
               game.captureName(game.slot);
               game.resetGame();
               game.saveLoad((byte)0, LevelData.slotRecords[game.slot]);
               game.saveLoad((byte)0, 0);
               game.consumeKey(555);
           }
           // Back returns to slot pick only for a slot that was empty.
           if(game.isRightSoftPressed() && game.names[game.scroll].equals(game.emptyName))
           {
               game.busyFlag = false;
               game.state = 29;
               game.runState();
               game.consumeKey(555);
           }
           game.updateInput();
           return;

       case 32:
           // Overwrite confirm reads the chosen slot's record, keeping names through savedNames,
           // and starts name entry for that slot.
           if(game.isFirePressed())
           {
               game.currentChar = 45;
               game.state = 31;
               int index = game.scroll;
               game.savedNames[0] = game.names[0];
               game.savedNames[1] = game.names[1];
               game.savedNames[2] = game.names[2];
               game.saveLoad((byte)1, LevelData.slotRecords[index]);
               game.slot = index;
               game.names[0] = game.savedNames[0];
               game.names[1] = game.savedNames[1];
               game.names[2] = game.savedNames[2];
               game.resetInput();
               game.runState();
               game.consumeKey(555);
           }
           if(game.isRightSoftPressed())
           {
               game.state = 29;
               game.runState();
               game.consumeKey(555);
               return;
           }
           break;

       case 33:
           if(!game.isFirePressed() && !game.isSoftKey() && !game.isLeftSoftPressed())
               break;
           // World unlocked notice: fire makes the new world current and opens world pick.
           game.worldIndex = game.count;
           tileCells[game.worldIndex].setAnimation(0 + game.worldIndex);
           initPieceCells();
           game.state = 22;
           game.runState();
           game.consumeKey(555);
           return;

       case 34:
           if(!game.isFirePressed() && !game.isSoftKey())
               break;
           // Puzzle unlocked notice leads on to the next story level, through its cut scene if
           // unseen.
           if(level == 0 && !game.sceneSeenLevel0 || level == 1 && !game.sceneSeenLevel1 || level == 5 && !game.sceneSeenLevel5 || level == 12 && !game.sceneSeenLevel12 || level == 18 && !game.sceneSeenLevel18 || level == 8 && !game.sceneSeenLevel8 || level == 14 && !game.sceneSeenLevel14)
           {
               releaseResources();
               game.state = 16;
           } else
           {
               releaseResources();
               game.state = 8;
           }
           game.runState();
           game.consumeKey(555);
           return;

       case 35:
           if(game.isFirePressed())
           {
               // Quit confirm saves the slot and returns to the main menu; savedMode is set to 9
               // for the next resume.
               releaseResources();
               game.state = 1;
               savedMode = 9;
               game.saveLoad((byte)0, LevelData.slotRecords[game.slot]);
               game.runState();
               game.comboCount = 0;
               game.scroll = 0;
               game.consumeKey(59);
           }
           if(game.isRightSoftPressed())
           {
               game.state = 14;
               game.runState();
               game.consumeKey(555);
               return;
           }
           break;

       case 36:
           // Demo notice returns to the title.
           if(game.isFirePressed())
           {
               game.state = 10;
               game.runState();
               game.consumeKey(555);
               return;
           }
           break;

       case 43:
           // How to play scrolls with no bounds check and returns to its help menu item.
           if(game.isUpPressed())
               game.scroll--;
           if(game.isDownPressed())
               game.scroll++;
           if(game.isRightSoftPressed())
           {
               game.scroll = 0;
               game.scroll = game.subSelection;
               game.state = 26;
               game.runState();
               game.consumeKey(555);
               return;
           }
           break;

       case 44:
           // Fire only restarts this screen; back returns to the main menu item.
           if(game.isFirePressed() || game.isSoftKey())
           {
               game.scroll = 0;
               game.runState();
               game.consumeKey(555);
           }
           if(game.isRightSoftPressed())
           {
               game.scroll = game.mainSelection;
               game.state = 1;
               game.runState();
               game.consumeKey(555);
               return;
           }
           break;

       case 45:
           // More games: fire opens portalLink and ignores a failure.
           if(game.isFirePressed() || game.isSoftKey())
           {
               game.scroll = 0;
               game.runState();
               game.consumeKey(555);
               try
               {
                   openUrl(portalLink);
               }
               catch(Exception exception) {}
           }
           if(game.isRightSoftPressed())
           {
               game.scroll = 0;
               game.scroll = game.mainSelection;
               game.state = 1;
               game.runState();
               game.consumeKey(555);
           }
           break;

       default:
           break;
       }
    }

    /**
     * Records every key in pressedKey, pendingKey and keyHeld before the superclass sees it.
     */
    protected void keyPressed(int i)
    {
        switch(i)
        {
        case 111:
        case 112:
            pressedKey = i;
            break;

        case 113:
            pressedKey = i;
            break;

        default:
            break;
        }
        pressedKey = i;
        pendingKey = i;
        keyHeld = i;
        // Key 5 arms a shot in states 9 and 18, unless the mode's intro flag is still 1.
        if(i == KEY_NUM5 && (game.state == 9 || game.state == 18) && (gameMode == 0 && storyIntroState != 1 || gameMode == 1 && puzzleIntroState != 1 || gameMode == 2))
            fireState = 1;
        super.keyPressed(i);
    }

    protected void keyReleased(int i)
    {
        pressedKey = -100;
        // A released key, like a released pointer, lets the main menu step again.
        releaseReady = true;
        // Outside play, or when fire was not held, the release clears fireState; otherwise it
        // becomes 2 and handleCommonNav fires on its next pass.
        if(game.state != 9 && game.state != 18 || fireState != 1)
        {
            fireState = 0;
            return;
        }
        fireState = 2;
    }

    protected void pointerDragged(int x, int y)
    {
        // Dragging cancels a pending delayed confirm in most states. In state 1 it does so only
        // after tapConfirmTicks has passed 15.
        if(game.state == 1 && tapConfirmTicks > 15)
        {
            tapConfirmTicks = 0;
        }
        if(!(game.state == 1 || game.state == 39 || game.state == 46 || game.state == 23))
        {
            tapConfirmTicks = 0;
        }

        // Drag distance turns into key codes 6 (down) and 1 (up): 10 px per step on the about and
        // how-to pages, 5 in play and the cut scene, 20 in the lists. lastY moves only when a step
        // fires, so a 23 px drag down in a list gives one key 6.
        if(game.state == 5 || game.state == 43)
        {
            if((y - lastY) / 10 > 0)
            {
                lastY = y;
                keyPressed(6);
            }
            if((lastY - y) / 10 > 0)
            {
                lastY = y;
                keyPressed(1);
            }
        }
        else if(game.state == 18 || game.state == 9 || game.state == 17)
        {
            if((y - lastY) / 5 > 0)
            {
                lastY = y;
                keyPressed(6);
                tapConfirmTicks = 0;
            }
            if((lastY - y) / 5 > 0)
            {
                lastY = y;
                keyPressed(1);
                tapConfirmTicks = 0;
            }
        }
        else if(game.state == 39 || game.state == 46 || game.state == 23)
        {
            if((y - lastY) / 20 > 0)
            {
                lastY = y;
                keyPressed(6);
                tapConfirmTicks = 0;
            }
            if((lastY - y) / 20 > 0)
            {
                lastY = y;
                keyPressed(1);
                tapConfirmTicks = 0;
            }
        }
        // The drag also goes through the touch areas as a move (j 1), where drag-mode areas scroll
        // or swipe.
        checkTouch(x, y, 1);
    }

    protected void pointerPressed(int x, int y)
    {
        // Presses are ignored while fireState is nonzero, so aiming cannot be restarted mid-shot.
        if(fireState != 0)
            return;
        tapConfirmTicks = 0;
        lastX = x;
        lastY = y;
        // In the cut scene two boxes set pendingKey: 27 for the left one, 29 for the right.
        if(game.state == 17)
        {
            if(x > 210 && x < 305 && y > 155 && y < 245)
                pendingKey = 27;
            if(x > 380 && x < 460 && y > 155 && y < 245)
                pendingKey = 29;
        }
        if(game.state == 39 || game.state == 46)
        {
            int listTop = 63;
            // Only a press inside the list column between y 63 and 273 picks a row.
            if(x > 225 && x < smallSprite.getFrame(12).getWidth(0) - 25 + 200 && y > 63 && y < 273)
            {
                System.out.println("langCounter  " + game.firstVisibleLanguage + "  " + (game.firstVisibleLanguage + (y - 63) / 33));
                // Language rows are 35 px tall from y 63, so y 133 picks firstVisibleLanguage + 2. The choice
                // takes effect in update() after the delay.
                game.touchedIndex = game.firstVisibleLanguage + (y - 63) / 35;
                tapConfirmTicks = 2;
            }
            // The back button box starts at x 612 and is the right label's size plus 12 px of
            // height.
            if(x > 612 && x < 612 + fontTiles[game.rightButton].getWidth(0) && y > 320 && y < 320 + fontTiles[game.rightButton].getHeight(0) + 12)
                checkTouch(x, y, 0);
        } else
        if(game.state == 18 && game.introTick > 30 && game.introTick < 100)
        {
            // During the bonus message a touch in this strip gives key 27 at once, as the left soft key.
            if(x > 225 && x < 265 && y > 175 && y < 575)
            {
                pendingKey = 27;
                keyPressed(27);
            }
            int x1 = 592;
            int x2 = 640;
            int y1 = 320;
            int y2 = 360;
            // The box from x 592 to 640 and y 320 to 360 sends key 29 at once.
            if(x > 592 && x < 640 && y > 320 && y < 360)
            {
                pendingKey = 29;
                keyPressed(29);
            }
        } else
        if(game.state == 23)
        {
            // Puzzle list: the back box is tested first, and a hit returns at once.
            int x1 = 592;
            int x2 = 612 + fontTiles[game.rightButton].getWidth(0);
            int y1 = 320;
            int y2 = 320 + fontTiles[game.rightButton].getHeight(0) + 32;
            if(x > 592 && x < x2 && y > 320 && y < y2)
            {
                keyPressed(29);
                return;
            }
            int y3 = 52;
            int width = smallSprite.getFrame(12).getWidth(0);
            // Rows are 40 px tall from y 52, so y 132 with scrollOffset 1 picks row 3. Rows at or
            // past levelIndex are ignored, and the pick is capped at 14 before the delayed
            // confirm.
            if(x > 200 && x < width + 100 && y > 52 && y < 322)
            {
                System.out.println("scrollCounter  " + ((y - 52) / 40 + game.scrollOffset) + "  " + levelTable[(y - 52) / 40 + game.scrollOffset][colSolved] + "  " + levelIndex);
                if((y - 52) / 40 + game.scrollOffset >= levelIndex)
                    return;
                game.scroll = (y - 52) / 40 + game.scrollOffset;
                if (game.scroll >14) game.scroll=14;
                tapConfirmTicks = 2;
            }
        } else
        {
            // Other states test the touch areas as a press (j 0).
            checkTouch(x, y, 0);
        }
        // Each press starts drag tracking from zero.
        resetPointer();
    }

    /**
     * A release always re-arms main menu steps and drops pendingKey; in play a held fire becomes a
     * shot (2), otherwise fireState goes to 0.
     */
    protected void pointerReleased(int x, int y)
    {
        releaseReady = true;
        pendingKey = -100;
        if((game.state == 9 || game.state == 18) && fireState == 1)
            fireState = 2;
        else
            fireState = 0;
        resetPointer();
    }

    /**
     * Zeroes the drag sums and last positions used by dragScroll and dragSwipe.
     */
    public void resetPointer()
    {
        dragAccX = 0;
        dragAccY = 0;
        prevDragX = 0;
        prevDragY = 0;
    }

    /**
     * Finds the first live touch area that contains (x, y) and acts on it; j is 0 for a press and
     * 1 for a drag.
     */
    public void checkTouch(int x, int y, int j)
    {
        for(int i = 0; i < areaCount; i++)
        {
            // The test is exclusive on all four sides, so a point on an area's edge does not
            // count.
            if(x <= touchAreas[i][1] || x >= touchAreas[i][1] + touchAreas[i][3] || y <= touchAreas[i][2] || y >= touchAreas[i][2] + touchAreas[i][4])
                continue;
            // Ids from 100 up select list item id - 100. In state 22 that moves focusButton. In
            // states 23, 39 and 46 pointerPressed does the selection instead. tapConfirmTicks = 2
            // schedules the delayed confirm in update().
            if(touchAreas[i][0] >= 100)
            {
                if(game.state == 22)
                {
                    game.focusButton = touchAreas[i][0] - 100;
                    tileCells[game.focusButton].setAnimation(0 + game.focusButton);
                } else
                if(game.state != 46 && game.state != 23 && game.state != 39)
                    game.scroll = touchAreas[i][0] - 100;
                tapConfirmTicks = 2;
                break;
            }
            // Drag-mode areas react only to moves: the puzzle list and the options language list
            // scroll, other states swipe.
            if(touchAreas[i][5] > 0 && j == 1)
            {
                if(game.state == 46 || game.state == 23)
                    dragScroll(x, y, i);
                else
                    dragSwipe(x, y, i);
                break;
            }
            // A press acts only on tap-mode areas.
            if(j != 0 || touchAreas[i][5] != 0)
                continue;
            // Outside play a tap sends the area's id as a key, except on the main menu, which arms
            // the delayed confirm instead.
            if(game.state != 9 && game.state != 18)
            {
                if(game.state != 1)
                    keyPressed(touchAreas[i][0]);
                else
                if(touchAreas[i][5] == 0)
                    tapConfirmTicks = 2;
            } else
            {
                // In play a tap arms fire unless the mode's intro panel is still showing, then
                // sends the key.
                if(gameMode == 0 && storyIntroState != 1 || gameMode == 1 && puzzleIntroState != 1 || gameMode == 2)
                    fireState = 1;
                keyPressed(touchAreas[i][0]);
            }
            break;
        }
    }

    /**
     * Appends a tap area; j is not stored, and columns 5 and 6 keep what the row held before.
     */
    public void addTouchArea(int i, int j, int x, int y, int width, int height)
    {
        touchAreas[areaCount][0] = i;
        touchAreas[areaCount][1] = x;
        touchAreas[areaCount][2] = y;
        touchAreas[areaCount][3] = width;
        touchAreas[areaCount][4] = height;
        areaCount++;
    }

    /**
     * Appends an area with its mode and swipe threshold; j is not stored.
     */
    public void addTouchAreaWithMode(int i, int j, int x, int y, int width, int height, int mode, int threshold)
    {
        touchAreas[areaCount][0] = i;
        touchAreas[areaCount][1] = x;
        touchAreas[areaCount][2] = y;
        touchAreas[areaCount][3] = width;
        touchAreas[areaCount][4] = height;
        touchAreas[areaCount][5] = mode;
        touchAreas[areaCount][6] = threshold;
        areaCount++;
    }

    /**
     * Sends one key for every fourth drag event: 6 when the last move went down, 1 when it went up
     * or stayed. After a reset the fourth event sends the first key.
     */
    public void dragScroll(int x, int y, int i)
    {
        dragAccY++;
        if(y > prevDragY)
        {
            if(dragAccY % 4 == 0)
                dragAccY = 0;
            if(dragAccY == 0)
                keyPressed(6);
        } else
        {
            if(dragAccY % 4 == 0)
                dragAccY = 0;
            if(dragAccY == 0)
                keyPressed(1);
        }
        prevDragY = y;
    }

    /**
     * Sums the drag from the first move; past the area's threshold it sends 5 for a rightward sum,
     * 2 leftward, 1 downward or 6 upward, and cancels the delayed confirm. The sums are not reset
     * after a key, so each further move past the threshold sends again until resetPointer.
     */
    public void dragSwipe(int x, int y, int i)
    {
        // The first move only sets each sum to 1, because the previous positions are 0 after a
        // reset.
        dragAccX = dragAccX == 0 ? dragAccX + 1 : dragAccX + (x - prevDragX);
        dragAccY = dragAccY == 0 ? dragAccY + 1 : dragAccY + (y - prevDragY);
        if(dragAccX > touchAreas[i][6])
        {
            keyPressed(5);
            tapConfirmTicks = 0;
        }
        if(dragAccX < -touchAreas[i][6])
        {
            keyPressed(2);
            tapConfirmTicks = 0;
        }
        if(dragAccY > touchAreas[i][6])
        {
            keyPressed(1);
            tapConfirmTicks = 0;
        }
        if(dragAccY < -touchAreas[i][6])
        {
            keyPressed(6);
            tapConfirmTicks = 0;
        }
        prevDragX = x;
        prevDragY = y;
    }

    public void tickBonusClock()
    {
        // This acts on every fifth call (clockDivider 0..4). It first lowers game.bonusCountdown by 1 per
        // action; from the 154 set on reset that takes 770 calls. Only once baseY is 0 is the move
        // timer advanced. When the timer reports false in subState 0 or 1, timeUp is set and event
        // 7 is queued, once.
        if(clockDivider >= 4)
        {
            clockDivider = 0;
            if(game.bonusCountdown > 0)
            {
                game.bonusCountdown--;
                return;
            }
            game.bonusCountdown = 0;
            if(!tileUpdater.advanceMoveTimer() && (subState == 0 || subState == 1) && !timeUp)
            {
                timeUp = true;
                cells[1][0].setAnimation(2);
                queueEvent(7, 30, 0, 0, 0, 0, 0);
                eventFlag = 0;
                return;
            }
        } else
        {
            clockDivider++;
        }
    }

    /**
     * Story levels 0..9 and bonus kinds 0 and 1 in state 18 show the hint, while story levels from
     * 10 hide it; modes 1 and 2 always show it.
     */
    public void updateHintVisibility()
    {
        if(gameMode == 0)
        {
            if(level <= 9)
                hintOn = true;
            else
                hintOn = false;
            if(game.state == 18 && (game.bonusKind == 0 || game.bonusKind == 1))
            {
                hintOn = true;
                return;
            }
        } else
        {
            if(gameMode == 1)
            {
                hintOn = true;
                return;
            }
            if(gameMode == 2)
                hintOn = true;
        }
    }

    /** Puzzle progress returns to its defaults: no reward, stars or completion, nothing unlocked. */
    public void resetPuzzleProgress()
    {
        // colRewardLevel is fixed table data and is kept.
        for(int i = 0; i < levelTable.length; i++)
        {
            levelTable[i][0] = 0;
            levelTable[i][colSolved] = 0;
            levelTable[i][colPrev] = 0;
            levelTable[i][colBestStars] = 0;
        }
        levelIndex = 0;
        rewardPending = false;
    }

    /**
     * Puts every per-level counter, flag and mark back to its start value; it must run before
     * loadLevel, because cellTotal and typeCount are only ever added to.
     */
    public void resetLevelState()
    {
        flagH = 0;
        flagB = false;
        storyIntroState = 0;
        game.tierIndex = 0;
        fadeAlpha = 0;
        winState = 0;
        puzzleIntroState = 0;
        fadeTick = 25;
        returningFromBonus = false;
        blockedA = false;
        pausedFlag = false;
        timeUp = false;
        noPrompt = false;
        // updateHintVisibility reads gameMode, level and game.state as they are at this call.
        updateHintVisibility();
        transition = 0;
        wasDone = false;
        game.introTick = 0;
        canStart = false;
        specialPieceCount = 0;
        game.difficulty = 1;
        eventBusy = false;
        eventFlag = 0;
        bonusThreshold = 8;
        turnCount = 0;
        piecesDealt = 0;
        rightIcon = 0;
        game.introTimer = 0;
        game.hundredths = 0;
        game.seconds = 0;
        bonusTimer = 0;
        lastCount = 0;
        overEnd = false;
        // 154 is the same countdown the resume paths set.
        game.bonusCountdown = 154;
        repeatCount = 0;
        game.phase = 0;
        game.score = 0;
        game.bonus = 0;
        game.progress = 0;
        game.count = 0;
        game.sparkIndex = 0;
        flagG = false;
        game.startTime = 0L;
        game.hours = 0;
        game.tensionGauge = 0;
        game.minutes = 0;
        game.popsThisTurn = 0;
        game.ballsPopped = 0;
        game.animTick = 0;
        game.spriteIndex = 0;
        game.bestCombo = 0;
        cellTotal = 0;
        cellsLeft = 0;
        stepOffset = 3;
        candidateCount = 0;
        typeCount = 0;
        rowShift = 0;
        flagO = 0;
        showOverlay = false;
        hasSaved = false;
        dropCount = 0;
        cleared = 0;
        // Pending events are discarded.
        clearEventQueue();
        // cellMarks, cellDone and cellVisited are all 77 long.
        for(int i = 0; i < cellMarks.length; i++)
        {
            cellMarks[i] = 0;
            cellDone[i] = 0;
            cellVisited[i] = 0;
        }
        leftIcon = 0;
        game.comboCount = 0;
        aimPhase = 0;
        settleCheckPending = false;
        pieceVisible = 0;
        currentType = -1;
        pieceX = 0;
        pieceY = 0;
        subState = 0;
        aimStep = 0;
        aimOverlayX = 46;
        aimLineX = aimOverlayX + 3;
        // The loop runs candidateTypes.length (17) times, so in mode 2 only cellChanged[0..16] are
        // cleared.
        for(int i = 0; i < candidateTypes.length; i++)
        {
            candidateTypes[i] = -1;
            if(gameMode == 2)
                cellChanged[i] = 0;
        }
        // Arcade row patterns start again from tier 0.
        typeLimit = 0;
        rowShift = 0;
    }

    /**
     * Rebuilds the four hit boxes of a cell from its actor at cells[0][10 + index]: a 20 x 20 base
     * box, 6 x 6 left and right boxes and a 10 x 10 centre box. isSupported, updateShotMotion and
     * checkShotHit compare these boxes between rows.
     */
    public void buildCellBoxes(int row, int col, int index)
    {
        game.baseCells[row][col] = new Cell();
        game.leftCells[row][col] = new Cell();
        game.centreCells[row][col] = new Cell();
        game.rightCells[row][col] = new Cell();
        game.baseCellPool[index][0] = new Cell();
        game.leftCellPool[index][0] = new Cell();
        game.centreCellPool[index][0] = new Cell();
        game.rightCellPool[index][0] = new Cell();
        // fillBox fills each pool box from the actor, with 12..15 choosing which one; the cell's
        // position is then added to x and y.
        cells[0][10 + index].fillBox(game.baseCellPool[index], 12);
        cells[0][10 + index].fillBox(game.leftCellPool[index], 13);
        cells[0][10 + index].fillBox(game.centreCellPool[index], 14);
        cells[0][10 + index].fillBox(game.rightCellPool[index], 15);
        // The grid entries become the pool boxes themselves, replacing the Cells made at the top,
        // so grid and pool share one object per box.
        game.baseCells[row][col] = game.baseCellPool[index][0];
        game.baseCells[row][col].x += game.cellX[row][col];
        game.baseCells[row][col].y += game.cellY[row][col];
        game.baseCells[row][col].width = 20;
        game.baseCells[row][col].height = 20;
        game.leftCells[row][col] = game.leftCellPool[index][0];
        game.leftCells[row][col].x += game.cellX[row][col];
        game.leftCells[row][col].y += game.cellY[row][col];
        game.leftCells[row][col].width = 6;
        game.leftCells[row][col].height = 6;
        game.centreCells[row][col] = game.centreCellPool[index][0];
        game.centreCells[row][col].x += game.cellX[row][col];
        game.centreCells[row][col].y += game.cellY[row][col];
        game.centreCells[row][col].width = 10;
        game.centreCells[row][col].height = 10;
        game.rightCells[row][col] = game.rightCellPool[index][0];
        game.rightCells[row][col].x += game.cellX[row][col];
        game.rightCells[row][col].y += game.cellY[row][col];
        game.rightCells[row][col].width = 6;
        game.rightCells[row][col].height = 6;
    }

    /**
     * Moves the board one row (two in mode 2) toward row 0: each row takes the contents, actor
     * animation and x of the row after it, and the last rows are refilled. In mode 1 nothing
     * changes.
     */
    public void shiftRowsDown()
    {
        for(int i = 0; i < 11; i++)
        {
            for(int j = 0; j < 7; j++)
            {
                if(gameMode == 0)
                {
                    // Row i takes row i + 1; actor (10 - i) * 7 + j takes the animation of actor
                    // (10 - (i + 1)) * 7 + j, seven places below it.
                    if(i != 10)
                    {
                        int from = (10 - (i + 1)) * 7 + j;
                        int to = (10 - i) * 7 + j;
                        int animation = cells[0][10 + from].getAnimation();
                        tileGrid[i][j] = tileGrid[i + 1][j];
                        setCellOwner(i, j, 0);
                        setCellOwner(i + 1, j, 0);
                        game.cellX[i][j] = game.cellX[i + 1][j];
                        cells[0][10 + to].setX(game.cellX[i][j]);
                        cells[0][10 + to].setY(game.cellY[i][j]);
                        cells[0][10 + to].setZ(0);
                        cells[0][10 + to].setAnimation(animation);
                        buildCellBoxes(i, j, to);
                        if(tileGrid[i][j] == -1)
                            setCellOwner(i, j, -1);
                    }
                    // Row 10 is refilled with type 9 at the stagger rowShift gives: x 52 when
                    // even, 41 when odd, so column 3 sits at 118 or 107.
                    if(i == 10)
                    {
                        cells[0][10 + j].setAnimation(9);
                        int x = 52;
                        if(rowShift % 2 != 0)
                            x = 41;
                        game.cellX[i][j] = j * 20 + x + j * 2;
                        cells[0][10 + j].setX(game.cellX[i][j]);
                        cells[0][10 + j].setY(game.cellY[i][j]);
                        cells[0][10 + j].setZ(0);
                        tileGrid[i][j] = 9;
                        setCellOwner(i, j, 0);
                        buildCellBoxes(i, j, j);
                    }
                    snapshotGrid[i][j] = tileGrid[i][j];
                } else
                if(gameMode == 2)
                {
                    // Mode 2 moves two rows at once, so rows 9 and 10 are both refilled.
                    if(i != 10 && i != 9)
                    {
                        int from = (10 - (i + 2)) * 7 + j;
                        int to = (10 - i) * 7 + j;
                        int animation = cells[0][10 + from].getAnimation();
                        tileGrid[i][j] = tileGrid[i + 2][j];
                        cellScore[i][j] = tileGrid[i][j];
                        setCellOwner(i + 2, j, 0);
                        if(tileGrid[i][j] != 4)
                            rotGrid[i][j] = 1;
                        else
                            rotGrid[i][j] = 0;
                        game.cellX[i][j] = game.cellX[i + 2][j];
                        cells[0][10 + to].setX(game.cellX[i][j]);
                        cells[0][10 + to].setY(game.cellY[i][j]);
                        cells[0][10 + to].setZ(0);
                        cells[0][10 + to].setAnimation(animation);
                        ownerGrid[i][j] = ownerGrid[i + 2][j];
                        if(tileGrid[i][j] == -1)
                            setCellOwner(i, j, -1);
                        cellMarks[to] = 0;
                        cellDone[to] = 0;
                        buildCellBoxes(i, j, to);
                    }
                    if(i == 10 || i == 9)
                    {
                        // index equals the usual (10 - i) * 7 + j.
                        int index = j + 7 * (11 - i - 1);
                        // Up to tier 3 one pattern entry is picked per row at column 0, so a
                        // refilled row is a single type; from tier 4 each cell picks its own.
                        if(typeLimit <= 3)
                        {
                            if(j == 0)
                                pickIndex = random(0, LevelData.rowPatterns[typeLimit].length - 1);
                            if(i == 10)
                                cells[0][10 + index].setAnimation(LevelData.rowPatterns[typeLimit][pickIndex]);
                            else
                                cells[0][10 + index].setAnimation(LevelData.rowPatterns[typeLimit][pickIndex]);
                        } else
                        {
                            pickIndex = random(0, LevelData.rowPatterns[typeLimit].length - 1);
                        }
                        cells[0][10 + index].setAnimation(LevelData.rowPatterns[typeLimit][pickIndex]);
                        int parity = rowShift % 2;
                        cells[0][10 + index].setX(game.cellX[i][j]);
                        cells[0][10 + index].setY(game.cellY[i][j]);
                        cells[0][10 + index].setZ(0);
                        tileGrid[i][j] = LevelData.rowPatterns[typeLimit][pickIndex];
                        cellScore[i][j] = tileGrid[i][j];
                        setCellOwner(i, j, 0);
                        rotGrid[i][j] = 1;
                        if(tileGrid[i][j] != 4)
                            rotGrid[i][j] = 1;
                        else
                            rotGrid[i][j] = 0;
                        buildCellBoxes(i, j, index);
                        cellMarks[index] = 0;
                        cellDone[index] = 0;
                        lockGrid[i][j] = -1;
                    }
                    if(typeLimit > 13)
                        typeLimit = 13;
                    snapshotGrid[i][j] = tileGrid[i][j];
                }
            }
        }
    }

    /**
     * Draws one play frame and advances play in the same pass: scene and board, shooter, tiles,
     * piece turn, queued events, backdrop, aim overlay and next piece, then HUD, timer, intro
     * panels, theme fade, the crossing fade and the mode-2 pace.
     */
    public void drawPlay(Graphics graphics)
    {
        boardLogic.drawScene(graphics);
        boardLogic.drawGame(graphics);
        drawShooter(graphics);
        tileUpdater.paintTiles(graphics);
        boardLogic.updatePieceTurn(graphics);
        tileUpdater.runEvents();
        drawBackground(graphics);
        if(hintOn)
            graphics.drawImage(overlay, aimOverlayX, 0, Graphics.TOP | Graphics.LEFT);
        if(gameMode != 1)
        {
            // nextPiece appears only once pieceVisible reaches 25.
            if(pieceVisible >= 25 && nextPiece != -1)
                game.tileSheet.paintFrame(graphics, nextPiece, ballX, ballY, 0);
        } else
        if(pieceVisible >= 25 && nextPiece != -1)
        {
            game.tileSheet.paintFrame(graphics, nextPiece, ballX, ballY, 0);
        }
        // After a return from the bonus scene fadeTick counts to 26, then returningFromBonus is
        // cleared.
        if(game.state == 9 && gameMode == 0 && returningFromBonus)
        {
            if(fadeTick <= 25)
                fadeTick++;
            else
                returningFromBonus = false;
        }
        // cleared is set when dropCount reaches 9 in mode 0, or reaches bonusThreshold in mode 2.
        if(game.state == 9)
        {
            if(gameMode == 0)
            {
                if(dropCount == 9 && cleared == 0)
                    cleared = 1;
            } else
            if(gameMode == 2 && dropCount == bonusThreshold && cleared == 0)
            {
                cleared = 1;
            }
        }
        game.drawHud(graphics);
        game.tickTimer();
        // The puzzle intro panel lists the move limits of puzzle cursor: the first line uses limit
        // 0, the second and third limit 1, with texts 220 and 221.
        if(gameMode == 1 && puzzleIntroState == 1)
        {
            game.hudSprite.paintFrame(graphics, 0, 0, 0, 0);
            if(!languageCode.equals("el") && !languageCode.equals("ru") && !languageCode.equals("zh-hans") && !languageCode.equals("zh-hant"))
                game.drawWrappedText(graphics, getText(219), (screenWidth() >> 1) - 200, 140, 5, 78, Graphics.TOP | Graphics.HCENTER, 0, 2);
            int rows = 4;
            if(!languageCode.equals("el") && !languageCode.equals("ru") && !languageCode.equals("zh-hans") && !languageCode.equals("zh-hant"))
            {
                if(languageCode.equals("bp"))
                {
                    smallSprite.paintFrame(graphics, 40, 80, 123, 0);
                    smallSprite.paintFrame(graphics, 41, 80, 138, 0);
                    smallSprite.paintFrame(graphics, 42, 80, 153, 0);
                } else
                {
                    smallSprite.paintFrame(graphics, 40, 80, 105, 0);
                    smallSprite.paintFrame(graphics, 41, 80, 124, 0);
                    smallSprite.paintFrame(graphics, 42, 80, 143, 0);
                }
            } else
            {
                smallSprite.paintFrame(graphics, 40, 65, 60, 0);
                smallSprite.paintFrame(graphics, 41, 65, 105, 0);
                smallSprite.paintFrame(graphics, 42, 65, 155, 0);
            }
            if(languageCode.equals("en"))
            {
                game.drawWrappedText(graphics, new StringBuffer(" - ").append(LevelData.moveLimits[cursor][0]).append(getText(220)).toString(), 104, 140 - game.textY, 5, 95, -1, 0, 2);
                game.drawWrappedText(graphics, new StringBuffer(" - ").append(LevelData.moveLimits[cursor][1]).append(getText(220)).toString(), 104, 140 - game.textY, 5, 114, -1, 0, 2);
                game.drawWrappedText(graphics, new StringBuffer(" - ").append(LevelData.moveLimits[cursor][1]).append(getText(221)).toString(), 104, 140 - game.textY, 5, 133, -1, 0, 2);
            } else
            if(languageCode.equals("bp"))
            {
                game.drawWrappedText(graphics, new StringBuffer(" - ").append(LevelData.moveLimits[cursor][0]).append(getText(220)).toString(), 89, 140 - game.textY, 5, 110, -1, 0, 2);
                game.drawWrappedText(graphics, new StringBuffer(" - ").append(LevelData.moveLimits[cursor][1]).append(getText(220)).toString(), 89, 140 - game.textY, 5, 125, -1, 0, 2);
                game.drawWrappedText(graphics, new StringBuffer(" - ").append(LevelData.moveLimits[cursor][1]).append(getText(221)).toString(), 89, 140 - game.textY, 5, 140, -1, 0, 2);
            } else
            if(!languageCode.equals("el") && !languageCode.equals("ru") && !languageCode.equals("zh-hans") && !languageCode.equals("zh-hant"))
            {
                game.drawWrappedText(graphics, new StringBuffer(" - ").append(LevelData.moveLimits[cursor][0]).append(getText(220)).toString(), 89, 140 - game.textY, 5, 95, -1, 0, 2);
                game.drawWrappedText(graphics, new StringBuffer(" - ").append(LevelData.moveLimits[cursor][1]).append(getText(220)).toString(), 89, 140 - game.textY, 5, 114, -1, 0, 2);
                game.drawWrappedText(graphics, new StringBuffer(" - ").append(LevelData.moveLimits[cursor][1]).append(getText(221)).toString(), 89, 140 - game.textY, 5, 133, -1, 0, 2);
            } else
            {
                game.drawWrappedText(graphics, new StringBuffer(" - ").append(LevelData.moveLimits[cursor][0]).append(getText(220)).toString(), 84, 140 - game.textY, 5, 38, -1, 0, 2);
                game.drawWrappedText(graphics, new StringBuffer(" - ").append(LevelData.moveLimits[cursor][1]).append(getText(220)).toString(), 84, 140 - game.textY, 5, 85, -1, 0, 2);
                game.drawWrappedText(graphics, new StringBuffer(" - ").append(LevelData.moveLimits[cursor][1]).append(getText(221)).toString(), 84, 180 - game.textY, 5, 125, -1, 0, 2);
            }
        }
        // The story intro panel shows the level's name between texts 222 and 223; up and down
        // change scroll while it shows.
        if(gameMode == 0 && storyIntroState == 1)
        {
            game.hudSprite.paintFrame(graphics, 0, 0, 0, 0);
            if(languageCode.equals("en"))
            {
                game.drawWrappedText(graphics, new StringBuffer(String.valueOf(getText(222))).append(LevelData.levelNames[level]).append(getText(223)).toString(), 60, 140 - game.textY, 5, 90, -1, 0, 2);
            } else
            if(languageCode.equals("cz"))
            {
                game.drawWrappedText(graphics, new StringBuffer(String.valueOf(getText(222))).append(LevelData.levelNames[level]).append(getText(223)).toString(), 60, 140 - game.textY, 5, 75, -1, 0, 2);
            } else
            if(!languageCode.equals("el") && !languageCode.equals("ru") && !languageCode.equals("zh-hans") && !languageCode.equals("zh-hant"))
            {
                game.drawWrappedText(graphics, new StringBuffer(String.valueOf(getText(222))).append(LevelData.levelNames[level]).append(getText(223)).toString(), 60, 140 - game.textY, 5, 75, -1, 0, 2);
            } else
            {
                game.drawWrappedText(graphics, new StringBuffer(String.valueOf(getText(222))).append(LevelData.levelNamesWide[level]).append(getText(223)).toString(), 60, 140 - game.textY, 5, 75, -1, 0, 2);
            }
            if(game.isUpPressed())
            {
                game.scroll--;
                game.consumeKey(5);
            } else
            if(game.isDownPressed())
            {
                game.scroll++;
                game.consumeKey(5);
            }
        }
        if(gameMode == 2 && (winState == 2 || winState == 3))
            updateThemeFade();
        // Entering the bonus scene fades to black in steps of 25 per frame. At 225 the main board
        // and the piece state are stored in savedGrid and the prev* and saved* fields, and bonusBoard is laid
        // in. At 250 the state becomes 18. Starting from 0, 225 is reached on the ninth frame.
        if(transition == 1)
        {
            graphics.setColor(0);
            fillAlpha(graphics, -200, 0, screenWidth(), screenHeight(), fadeStep);
            // transition stays 1 after the switch to state 18, so drawBonusScene takes over and
            // fades down from 250.
            if(fadeStep >= 250)
            {
                fadeStep = 250;
                rowShift = 0;
                game.state = 18;
                savedMode = (byte)game.state;
            } else
            {
                fadeStep += 25;
                if(fadeStep == 225)
                {
                    game.savedTensionGauge = game.tensionGauge;
                    prevPiece = currentType;
                    prevNext = nextPiece;
                    savedRowShift = rowShift;
                    savedTick = game.popsThisTurn;
                    currentType = -1;
                    for(int i = 0; i < candidateTypes.length; i++)
                        candidateTypes[i] = -1;

                    // Both pieces are drawn from the bonus board after candidateTypes is emptied,
                    // because pickNextType only offers types still present in tileGrid.
                    nextPiece = pickNextType();
                    currentType = pickNextType();
                    dealtType = currentType;
                    // The bonus piece starts hidden (pieceVisible 0) on an unshifted board.
                    pieceX = 0;
                    pieceY = 0;
                    cells[0][90].setAnimation(27 + currentType);
                    rowShift = 0;
                    pieceVisible = 0;
                    for(int i = 10; i >= 0; i--)
                    {
                        for(int j = 0; j < 7; j++)
                        {
                            savedGrid[i][j] = tileGrid[i][j];
                            tileGrid[i][j] = -1;
                        }
                    }

                    for(int i = 0; i < 11; i++)
                    {
                        for(int j = 0; j < 7; j++)
                        {
                            tileGrid[i][j] = bonusBoard[i][j];
                            int k = (10 - i) * 7 + j;
                            if(tileGrid[i][j] != -1)
                            {
                                cells[0][10 + k].setAnimation(0 + tileGrid[i][j]);
                                setCellOwner(i, j, 0);
                            } else
                            {
                                cells[0][10 + k].setAnimation(8);
                                setCellOwner(i, j, -1);
                            }
                            // The bonus board uses a fixed stagger: even rows at x 41, odd rows at
                            // 52; rows are 21 px apart from y 38, so row 2 sits at y 80.
                            int x = 41;
                            if(i % 2 != 0)
                                x = 52;
                            game.cellX[i][j] = j * 20 + x + j * 2;
                            game.cellY[i][j] = i * 20 + 38 + i * 1;
                        }
                    }
                }
            }
        }
        // This is the second half of the return from the bonus scene. transition stays 2 after
        // drawBonusScene switches back to state 9, and this fades from 250 down to 0 before
        // clearing it.
        if(transition == 2)
        {
            if(fadeStep > 0)
            {
                fadeStep -= 25;
            } else
            {
                fadeStep = 0;
                transition = 0;
            }
            graphics.setColor(0);
            fillAlpha(graphics, -200, 0, screenWidth(), screenHeight(), fadeStep);
        }
        // Mode-2 pace: the counter rises before the test, so bonusThreshold first drops on frame
        // 3000 and from 8 reaches its floor of 2 after 18000 frames.
        if(gameMode == 2)
        {
            if(bonusThreshold > 2)
                frameCounter += 1L;
            if(frameCounter % 3000L == 0L && bonusThreshold > 2)
            {
                frameCounter = 0L;
                bonusThreshold--;
            }
        }
    }

    /**
     * Draws the bonus scene and runs its timeline on introTick: up to 30 it swallows keys, 31..99
     * shows the message for bonusKind 0 or 1, 100..140 shows four countdown texts of ten ticks
     * each, and 141 runs the clock. It also carries the crossing: fading in from drawPlay
     * (transition 1) and fading out toward play (transition 2).
     */
    public void drawBonusScene(Graphics graphics)
    {
        boardLogic.drawScene(graphics);
        boardLogic.drawGame(graphics);
        drawShooter(graphics);
        tileUpdater.paintTiles(graphics);
        boardLogic.updatePieceTurn(graphics);
        if(game.introTick <= 30)
        {
            game.introTick++;
            // Keys are consumed on each tick while introTick is 30 or less.
            game.consumeKey(222222);
        } else
        if(game.introTick > 30 && game.introTick < 100)
        {
            game.hudSprite.paintFrame(graphics,0,0,0,0);
            int ml = 10;
            // The four listed languages indent the message 5 px instead of 10.
            if(languageCode.equals("el") || languageCode.equals("ru") || languageCode.equals("zh-hans") || languageCode.equals("zh-hant")) ml=5;
            if(game.bonusKind == 0)
                game.drawWrappedText(graphics, getText(159), 60, 140 - game.textY, ml, 80, -1, 0, 2);
            else if(game.bonusKind == 1)
                game.drawWrappedText(graphics, getText(160), 60, 140 - game.textY, ml, 80, -1, 0, 2);
        }
        if(game.introTick >= 100)
        {
            if(game.introTick >= 100 && game.introTick <= 110)
                game.drawGlyphs(graphics, getText(180), (screenWidth() >> 1) - 200, (screenHeight() >> 1) - 45, Graphics.BASELINE | Graphics.HCENTER, 1);
            else if(game.introTick > 110 && game.introTick <= 120)
                game.drawGlyphs(graphics, getText(181), (screenWidth() >> 1) - 200, (screenHeight() >> 1) - 45, Graphics.BASELINE | Graphics.HCENTER, 1);
            else if(game.introTick > 120 && game.introTick <= 130)
                game.drawGlyphs(graphics, getText(182), (screenWidth() >> 1) - 200, (screenHeight() >> 1) - 45, Graphics.BASELINE | Graphics.HCENTER, 1);
            else if(game.introTick > 130 && game.introTick <= 140)
                game.drawGlyphs(graphics, getText(183), (screenWidth() >> 1) - 200, (screenHeight() >> 1) - 45, Graphics.BASELINE | Graphics.HCENTER, 1);
            else if(game.introTick == 141)
                tickBonusClock();
            // The count is held at 141 so the tickBonusClock call above, and the introTick >= 141
            // input gate, stay active.
            if(game.introTick<=140) game.introTick++;else game.introTick=141;
        }
        tileUpdater.runEvents();
        drawBackground(graphics);
        if(hintOn)
            graphics.drawImage(overlay, aimOverlayX, 0, Graphics.TOP | Graphics.LEFT);
        if(pieceVisible >= 25 && nextPiece != -1)
            game.tileSheet.paintFrame(graphics, nextPiece, ballX, ballY, 0);
        game.drawHud(graphics);
        game.tickTimer();

        if(transition == 1)
        {
            if(fadeStep > 0)
            {
                fadeStep -= 25;
                graphics.setColor(0);
                fillAlpha(graphics, -200, 0, screenWidth(), screenHeight(), fadeStep);
                return;
            }
            // With the fade finished, introTick 100 sets fadeStep to 0.
            if(game.introTick == 100)
            {
                fadeStep = 0;
                return;
            }
        } else
        if(transition == 2)
        {
            // Fading out rises by 25 a frame; at 250 play resumes in state 9 with transition left
            // at 2 for drawPlay's fade down.
            if(fadeStep < 250)
            {
                fadeStep += 25;
            } else
            {
                fadeStep = 250;
                game.state = 9;
                savedMode = (byte)game.state;
                fadeTick = 0;
                hasSaved = false;
                pausedFlag = false;
            }
            graphics.setColor(0);
            fillAlpha(graphics, -200, 0, screenWidth(), screenHeight(), fadeStep);
            // The main board comes back at 225, one frame before the state switch.
            if(fadeStep == 225)
            {
                game.tensionGauge = game.savedTensionGauge;
                currentType = prevPiece;
                nextPiece = prevNext;
                rowShift = (byte)savedRowShift;
                game.popsThisTurn = savedTick;
                cells[0][90].setAnimation(currentType);
                for(int i = 0; i < 11; i++)
                {
                    for(int j = 0; j < 7; j++)
                    {
                        tileGrid[i][j] = savedGrid[i][j];
                        int k = (10 - i) * 7 + j;
                        // rowShift decides the stagger: when even, even rows sit at x 41 and odd
                        // rows at 52; when odd, the two swap, so with rowShift 1 row 0 starts at
                        // 52.
                        int x = 41;
                        if(rowShift % 2 != 0)
                        {
                            x = 52;
                            if(i % 2 != 0)
                                x = 41;
                        } else
                        if(i % 2 != 0)
                            x = 52;
                        game.cellX[i][j] = j * 20 + x + j * 2;
                        game.cellY[i][j] = i * 20 + 38 + i * 1;
                        snapshotGrid[i][j] = tileGrid[i][j];
                        if(tileGrid[i][j] != -1)
                        {
                            cells[0][10 + k].setAnimation(0 + tileGrid[i][j]);
                            setCellOwner(i, j, 0);
                        } else
                        {
                            setCellOwner(i, j, -1);
                            cells[0][10 + k].setAnimation(8);
                        }
                        // Hit boxes are rebuilt for every cell because the bonus layout overwrote
                        // cellX and cellY.
                        buildCellBoxes(i, j, k);
                    }
                }

                // If returningFromBonus is set on return, the shooter comes back ready: subState 1, a
                // piece fully shown (25), and the aim and guide back at their start.
                if(returningFromBonus)
                {
                    flagB = false;
                    aimPhase = 0;
                    cells[0][0].setAnimation(24);
                    settleCheckPending = false;
                    pieceVisible = 25;
                    subState = 0;
                    aimStep = 0;
                    aimOverlayX = 46;
                    aimLineX = aimOverlayX + 3;
                    subState = 1;
                    pieceX = 8;
                    pieceY = 203;
                    cursorCol = 0;
                }
                return;
            }
        }
    }

    /**
     * Whichever branch matches, frame 1 of backdropSheet is painted at the origin; the branches
     * only set locals.
     */
    public void drawBackground(Graphics graphics)
    {
        int frame = 1;
        if(gameMode == 0 && level / 5 == 0 || gameMode == 1 && (cursor == 0 || cursor == 1 || cursor == 2) || gameMode == 2 && game.tierIndex == 0)
        {
            int theme = 1;
        } else
        if(gameMode == 0 && level / 5 == 1 || gameMode == 1 && (cursor == 3 || cursor == 4 || cursor == 5) || gameMode == 2 && game.tierIndex == 1)
        {
            int theme = 1;
        } else
        if(gameMode == 0 && level / 5 == 2 || gameMode == 1 && (cursor == 6 || cursor == 7 || cursor == 8) || gameMode == 2 && game.tierIndex == 2)
        {
            int theme = 1;
        } else
        if(gameMode == 0 && level / 5 == 3 || gameMode == 1 && (cursor == 9 || cursor == 10 || cursor == 11) || gameMode == 2 && game.tierIndex == 3)
        {
            int theme = 1;
        } else
        if(gameMode == 0 && level / 5 == 4 || gameMode == 1 && (cursor == 12 || cursor == 13 || cursor == 14) || gameMode == 2 && game.tierIndex == 4)
        {
            int theme = 1;
        }
        game.backdropSheet.paintFrame(graphics, 1, 0, 0, 0);
    }

    public void drawHud(Graphics g)
    {
        // Draws a gauge of one-pixel vertical lines next to x 216, from bottomY - q down to
        // bottomY. q is tensionGauge in play, baseY in state 18 and 105 in state 17. With bottomY 242
        // and q 74 the gauge runs from y 168 to 242.
        int q = game.tensionGauge;
        if(game.state == 18)
            q = this.game.bonusCountdown;
        if(game.state == 17)
            q = 105;
        // The five colour sets follow the world (level / 5), the puzzle group (cursor 0..2, 3..5
        // and so on) or the arcade tier; a value that matches none, such as level 25, draws no
        // gauge.
        if(gameMode == 0 && level / 5 == 2 || gameMode == 1 && (cursor == 6 || cursor == 7 || cursor == 8) || gameMode == 2 && game.tierIndex == 2)
        {
        g.setColor(9366733);
        g.drawLine(216 + 6, this.bottomY - q, 216 + 6, this.bottomY);
        g.setColor(11727826);
        g.drawLine(216 + 7, this.bottomY - q, 216 + 7, this.bottomY);
        g.setColor(12777147);
        g.drawLine(216 + 8, this.bottomY - q, 216 + 8, this.bottomY);
        g.setColor(14023126);
        g.drawLine(216 + 9, this.bottomY - q, 216 + 9, this.bottomY);
        g.setColor(11662271);
        g.drawLine(216 + 10, this.bottomY - q, 216 + 10, this.bottomY);
        g.setColor(10219221);
        g.drawLine(216 + 11, this.bottomY - q, 216 + 11, this.bottomY);
        g.setColor(8383181);
        g.drawLine(216 + 12, this.bottomY - q, 216 + 12, this.bottomY);
        } else if(gameMode == 0 && level / 5 == 0 || gameMode == 1 && (cursor == 0 || cursor == 1 || cursor == 2) || gameMode == 2 && game.tierIndex == 0)
        {
        g.setColor(6091922);
        g.drawLine(216 + 5, this.bottomY - q, 216 + 5, this.bottomY);
        g.setColor(8255346);
        g.drawLine(216 + 6, this.bottomY - q, 216 + 6, this.bottomY);
        g.setColor(12252286);
        g.drawLine(216 + 7, this.bottomY - q, 216 + 7, this.bottomY);
        g.setColor(14217348);
        g.drawLine(216 + 8, this.bottomY - q, 216 + 8, this.bottomY);
        g.setColor(11594121);
        g.drawLine(216 + 9, this.bottomY - q, 216 + 9, this.bottomY);
        g.setColor(8052872);
        g.drawLine(216 + 10, this.bottomY - q, 216 + 10, this.bottomY);
        g.setColor(393206);
        g.drawLine(216 + 11, this.bottomY - q, 216 + 11, this.bottomY);
        } else if(gameMode == 0 && level / 5 == 1 || gameMode == 1 && (cursor == 3 || cursor == 4 || cursor == 5) || gameMode == 2 && game.tierIndex == 1)
        {
        g.setColor(5962129);
        g.drawLine(216 + 6, this.bottomY - q, 216 + 6, this.bottomY);
        g.setColor(8125805);
        g.drawLine(216 + 7, this.bottomY - q, 216 + 7, this.bottomY);
        g.setColor(12516981);
        g.drawLine(216 + 8, this.bottomY - q, 216 + 8, this.bottomY);
        g.setColor(15072886);
        g.drawLine(216 + 9, this.bottomY - q, 216 + 9, this.bottomY);
        g.setColor(12516981);
        g.drawLine(216 + 10, this.bottomY - q, 216 + 10, this.bottomY);
        g.setColor(8125805);
        g.drawLine(216 + 11, this.bottomY - q, 216 + 11, this.bottomY);
        g.setColor(5962129);
        g.drawLine(216 + 12, this.bottomY - q, 216 + 12, this.bottomY);
        } else if(gameMode == 0 && level / 5 == 3 || gameMode == 1 && (cursor == 9 || cursor == 10 || cursor == 11) || gameMode == 2 && game.tierIndex == 3)
        {
        g.setColor(16776960);
        g.drawLine(216 + 6, this.bottomY - q, 216 + 6, this.bottomY);
        g.setColor(6807960);
        g.drawLine(216 + 7, this.bottomY - q, 216 + 7, this.bottomY);
        g.setColor(55807);
        g.drawLine(216 + 8, this.bottomY - q, 216 + 8, this.bottomY);
        g.setColor(63743);
        g.drawLine(216 + 9, this.bottomY - q, 216 + 9, this.bottomY);
        g.setColor(55807);
        g.drawLine(216 + 10, this.bottomY - q, 216 + 10, this.bottomY);
        g.setColor(6807960);
        g.drawLine(216 + 11, this.bottomY - q, 216 + 11, this.bottomY);
        g.setColor(16776960);
        g.drawLine(216 + 12, this.bottomY - q, 216 + 12, this.bottomY);
        } else if(gameMode == 0 && level / 5 == 4 || gameMode == 1 && (cursor == 12 || cursor == 13 || cursor == 14) || gameMode == 2 && game.tierIndex == 4)
        {
        g.setColor(16711680);
        g.drawLine(216 + 6, this.bottomY - q, 216 + 6, this.bottomY);
        g.setColor(7050388);
        g.drawLine(216 + 7, this.bottomY - q, 216 + 7, this.bottomY);
        g.setColor(3866309);
        g.drawLine(216 + 8, this.bottomY - q, 216 + 8, this.bottomY);
        g.setColor(14613537);
        g.drawLine(216 + 9, this.bottomY - q, 216 + 9, this.bottomY);
        g.setColor(3866309);
        g.drawLine(216 + 10, this.bottomY - q, 216 + 10, this.bottomY);
        g.setColor(7050388);
        g.drawLine(216 + 11, this.bottomY - q, 216 + 11, this.bottomY);
        g.setColor(16711680);
        g.drawLine(216 + 12, this.bottomY - q, 216 + 12, this.bottomY);
        }
    }

    /**
     * Positions and advances the shooter actor, turns its frame changes into aim steps and guide
     * moves, paints it, then draws the aim line when hints are on.
     */
    public void drawShooter(Graphics graphics)
    {
        cells[0][0].setX(shooterX);
        cells[0][0].setY(shooterY);
        cells[0][0].setZ(0);
        cells[0][0].update(tickCount);
        int frame = cells[0][0].getFrame();
        // A change is detected only by comparing with aimFrame. If frames are skipped, a jump
        // of several frames still moves the guide just one step.
        if(frame != aimFrame)
        {
            // Aim frames 0..14 sweep one way and frames 16..28 sweep back. Each frame change moves
            // the guide (aimOverlayX, aimLineX) by 11 px and pieceY by 2. aimStep holds the aim
            // step 0..14.
            aimFrame = frame;
            if(frame <= 14)
            {
                if(aimStep != 0)
                {
                    aimOverlayX += 11;
                    aimLineX += 11;
                }
                aimStep = (byte)frame;
                if(frame != 14)
                    pieceY += 2;
            } else
            if(frame > 15 && frame <= 28)
            {
                aimOverlayX -= 11;
                aimLineX -= 11;
                pieceY -= 2;
                if(frame == 28)
                {
                    // Frame 28 sends the actor back to frame 1 and restores the start of the
                    // forward sweep.
                    cells[0][0].setFrame(1);
                    aimStep = 1;
                    aimFrame = 1;
                    stepOffset = 3;
                    pieceY += 2;
                } else
                {
                    // On the way back stepOffset grows by 2 each frame, so aimStep counts
                    // down. Frames 16, 17 and 18 give 13, 12 and 11. Frame 28 wraps the actor to
                    // frame 1 with level 1 and resets stepOffset to 3.
                    aimStep = (byte)(frame - stepOffset);
                    stepOffset += 2;
                }
            }
        }
        cells[0][0].paint(graphics);
        // The aim line is 3 px wide and aimLineHeight tall, drawn from y 28 at aimLineX with alpha 100.
        if(hintOn)
        {
            graphics.setColor(16711680);
            fillAlpha(graphics, aimLineX, 28, 3, aimLineHeight, 100);
        }
    }

    /**
     * True for every type except -1, 9, 10 and 11, so types 4, 13 and 14 count as balls here.
     */
    public boolean isBall(int row, int col)
    {
        boolean ball = false;
        if(tileGrid[row][col] != -1 && tileGrid[row][col] != 9 && tileGrid[row][col] != 10 && tileGrid[row][col] != 11)
            ball = true;
        return ball;
    }

    public int pickNextType()
    {
        // Picks the next piece from types still on the board. Variant tiles count as their base
        // type: 16→0, 17→1, 18→2, 19→3, 21→5, 22→6, 23→7. Tiles -1, 4, 9, 10, 11, 13 and 15 are
        // skipped, and isCandidateType drops duplicates. With no candidates the result is 0.
        int type = 0;
        // Row 10 is scanned first and row 0 last.
        for(int i = 10; i >= 0; i--)
        {
            for(int j = 0; j < 7; j++)
            {
                if(!isCandidateType(tileGrid[i][j]) && tileGrid[i][j] != -1 && tileGrid[i][j] != 9 && tileGrid[i][j] != 10 && tileGrid[i][j] != 13
                        && tileGrid[i][j] != 11 && tileGrid[i][j] != 15 && tileGrid[i][j] != 4)
                {
                    int value = tileGrid[i][j];
                    if(tileGrid[i][j] == 16)
                        value = 0;
                    if(tileGrid[i][j] == 18)
                        value = 2;
                    if(tileGrid[i][j] == 17)
                        value = 1;
                    if(tileGrid[i][j] == 19)
                        value = 3;
                    if(tileGrid[i][j] == 22)
                        value = 6;
                    if(tileGrid[i][j] == 23)
                        value = 7;
                    if(tileGrid[i][j] == 21)
                        value = 5;
                    candidateTypes[candidateCount] = value;
                    candidateCount++;
                }
            }
        }
        lastIndex = -1;
        if(candidateCount > 0)
        {
            lastIndex = random(0, candidateCount - 1);
            type = candidateTypes[lastIndex];
            // repeatCount grows on every pick that equals dealtType. It is reset only when a pick
            // is forced here, or by resetLevelState. Once it passes 2 with three or more
            // candidates, or passes 1 with exactly two, the next entry is taken instead. With a
            // single candidate the repeat stands.
            if(type == dealtType)
            {
                // For example, with two candidates and repeatCount at 1, picking dealtType again
                // raises repeatCount to 2 and takes the other entry instead.
                repeatCount++;
                if(candidateCount > 2 && repeatCount > 2 || candidateCount == 2 && repeatCount > 1)
                {
                    repeatCount = 1;
                    lastIndex++;
                    if(lastIndex > candidateCount - 1)
                        lastIndex = 0;
                    type = candidateTypes[lastIndex];
                }
            }
        }
        // The candidate list is emptied so the next call starts clean, and isCandidateType depends on
        // that.
        for(int i = 0; i < candidateTypes.length; i++)
            candidateTypes[i] = -1;
        candidateCount = 0;
        return type;
    }

    /**
     * Maps a variant to its base type, then reports whether it is already in candidateTypes. Empty
     * slots hold -1, so -1 is found whenever a slot is empty.
     */
    public boolean isCandidateType(int type)
    {
        boolean found = false;
        for(int i = 0; i < candidateTypes.length; i++)
        {
            if(type == 16)
                type = 0;
            if(type == 18)
                type = 2;
            if(type == 17)
                type = 1;
            if(type == 19)
                type = 3;
            if(type == 22)
                type = 6;
            if(type == 23)
                type = 7;
            if(type == 21)
                type = 5;
            if(candidateTypes[i] == type)
            {
                candidateTypes[candidateCount] = type;
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Drives the mode-2 theme change from winState: fading up by 10 a frame, it reloads the next
     * tier's sprites at 240 (tier 4 wraps to 0), and at 250 raises difficulty and turns to fading
     * down; at 0 winState becomes 4. From 0, 240 is reached on the 24th frame. It draws with
     * graphics as stored by render.
     */
    public void updateThemeFade()
    {
        graphics.setColor(0);
        fillAlpha(graphics, -200, 0, screenWidth(), screenHeight(), fadeAlpha);
        if(winState == 2)
        {
            if(fadeAlpha >= 250)
            {
                fadeAlpha = 250;
                winState = 3;
                game.difficulty++;
                return;
            }
            fadeAlpha += 10;
            if(fadeAlpha == 240)
            {
                game.backdropParts = null;
                game.backdropSheet = null;
                game.cursorSheet = null;
                if(game.tierIndex < 4)
                    game.tierIndex++;
                else
                    game.tierIndex = 0;
                game.loadSprites();
                return;
            }
        } else
        if(winState == 3)
        {
            if(fadeAlpha > 0)
            {
                fadeAlpha -= 10;
                return;
            }
            winState = 4;
            fadeAlpha = 0;
        }
    }

    /**
     * Returns a random mode-2 piece type: a plain type 0..7 where a roll of 4 becomes 5, so 5
     * comes up twice as often, or sometimes a special type. Tier 8 adds type 12, tier 11 adds 15
     * and tier 13 adds 14, and the roll range follows game.difficulty in bands of five.
     */
    public int randomArcadeType()
    {
        int type = -1;
        // Below tier 8 only plain types appear.
        if(typeLimit <= 7)
        {
            type = random(0, 7);
            if(type == 4)
                type++;
        } else
        if(typeLimit >= 8 && typeLimit < 11)
        {
            if(game.difficulty <= 5)
            {
                if(random(0, 20) <= 18)
                {
                    type = random(0, 7);
                    if(type == 4)
                        type++;
                } else
                {
                    type = 12;
                }
            } else
            if(game.difficulty > 5 && game.difficulty <= 10)
            {
                if(random(0, 25) <= 22)
                {
                    type = random(0, 7);
                    if(type == 4)
                        type++;
                } else
                {
                    type = 12;
                }
            } else
            if(game.difficulty > 10 && game.difficulty <= 15)
            {
                if(random(0, 35) <= 33)
                {
                    type = random(0, 7);
                    if(type == 4)
                        type++;
                } else
                {
                    type = 12;
                }
            } else
            if(game.difficulty > 15 && game.difficulty <= 20)
            {
                if(random(0, 45) <= 44)
                {
                    type = random(0, 7);
                    if(type == 4)
                        type++;
                } else
                {
                    type = 12;
                }
            } else
            if(random(0, 50) <= 48)
            {
                type = random(0, 7);
                if(type == 4)
                    type++;
            } else
            {
                type = 12;
            }
        } else
        if(typeLimit >= 11 && typeLimit < 13)
        {
            // At difficulty 7 the roll is 0..24: 0..20 plain, 21..22 type 12, 23..24 type 15.
            if(game.difficulty <= 5)
            {
                int roll = random(0, 20);
                if(roll <= 16)
                {
                    type = random(0, 7);
                    if(type == 4)
                        type++;
                } else if(roll > 16 && roll <= 18)
                    type = 12;
                else if(roll > 18 && roll <= 20)
                    type = 15;
            } else
            if(game.difficulty > 5 && game.difficulty <= 10)
            {
                int roll = random(0, 24);
                if(roll <= 20)
                {
                    type = random(0, 7);
                    if(type == 4)
                        type++;
                } else if(roll > 20 && roll <= 22)
                    type = 12;
                else if(roll > 22 && roll <= 24)
                    type = 15;
            } else
            if(game.difficulty > 10 && game.difficulty <= 15)
            {
                int roll = random(0, 30);
                if(roll <= 28)
                {
                    type = random(0, 7);
                    if(type == 4)
                        type++;
                } else if(roll > 28 && roll <= 29)
                    type = 12;
                else if(roll > 29 && roll <= 30)
                    type = 15;
            } else
            if(game.difficulty > 15 && game.difficulty <= 20)
            {
                int roll = random(0, 35);
                if(roll <= 33)
                {
                    type = random(0, 7);
                    if(type == 4)
                        type++;
                } else if(roll > 33 && roll <= 34)
                    type = 12;
                else if(roll > 34 && roll <= 35)
                    type = 15;
            } else
            {
                int roll = random(0, 40);
                if(roll <= 38)
                {
                    type = random(0, 7);
                    if(type == 4)
                        type++;
                } else if(roll > 38 && roll <= 39)
                    type = 12;
                else if(roll > 39 && roll <= 40)
                    type = 15;
            }
        } else
        if(typeLimit >= 13)
        {
            // From tier 13 type 14 joins; at difficulty 3, rolls 18, 19 and 20 give types 12, 15
            // and 14.
            if(game.difficulty <= 5)
            {
                int roll = random(0, 20);
                if(roll <= 17)
                {
                    type = random(0, 7);
                    if(type == 4)
                        type++;
                } else if(roll > 17 && roll <= 18)
                    type = 12;
                else if(roll > 18 && roll <= 19)
                    type = 15;
                else if(roll > 19 && roll <= 20)
                    type = 14;
            } else
            if(game.difficulty > 5 && game.difficulty <= 10)
            {
                int roll = random(0, 25);
                if(roll <= 22)
                {
                    type = random(0, 7);
                    if(type == 4)
                        type++;
                } else if(roll > 22 && roll <= 23)
                    type = 12;
                else if(roll > 23 && roll <= 24)
                    type = 15;
                else if(roll > 24 && roll <= 25)
                    type = 14;
            } else
            if(game.difficulty > 10 && game.difficulty <= 15)
            {
                int roll = random(0, 30);
                if(roll <= 27)
                {
                    type = random(0, 7);
                    if(type == 4)
                        type++;
                } else if(roll > 27 && roll <= 28)
                    type = 12;
                else if(roll > 28 && roll <= 29)
                    type = 15;
                else if(roll > 29 && roll <= 30)
                    type = 14;
            } else
            if(game.difficulty > 15 && game.difficulty <= 20)
            {
                int roll = random(0, 35);
                if(roll <= 32)
                {
                    type = random(0, 7);
                    if(type == 4)
                        type++;
                } else if(roll > 32 && roll <= 33)
                    type = 12;
                else if(roll > 33 && roll <= 34)
                    type = 15;
                else if(roll > 34 && roll <= 35)
                    type = 14;
            } else
            {
                int roll = random(0, 40);
                if(roll <= 37)
                {
                    type = random(0, 7);
                    if(type == 4)
                        type++;
                } else if(roll > 37 && roll <= 38)
                    type = 12;
                else if(roll > 38 && roll <= 39)
                    type = 15;
                else if(roll > 39 && roll <= 40)
                    type = 14;
            }
        }
        return type;
    }

    /**
     * Reports whether the shot keeps moving in subState 4 and picks the arrival effect in subState
     * 5. The shot moves on while rowIndex is below 10 and both side boxes of the piece overlap the
     * base box of row rowIndex + 1 at cursorCol.
     */
    public boolean updateShotMotion()
    {
        boolean moving = false;
        if(subState == 4)
        {
            if(rowIndex < 10 && game.pieceLeftCells[0][0].intersects(game.baseCells[rowIndex + 1][cursorCol]) && game.pieceRightCells[0][0].intersects(game.baseCells[rowIndex + 1][cursorCol]))
            {
                int unused = 0;
                // Plain pieces use animation 132 + type when aimed off centre and 108 + type when
                // straight; types 12 and 15 keep their own.
                if(currentType != 15 && currentType != 12)
                {
                    if(aimStep != 0)
                        cells[0][90].setAnimation(132 + currentType);
                    else
                        cells[0][90].setAnimation(108 + currentType);
                } else
                if(currentType == 12)
                    cells[0][90].setAnimation(12);
                else
                    cells[0][90].setAnimation(15);
                // When the aim is off centre (aimStep not 0), the column under the shot drops
                // by one on alternate rows. Which rows depends on rowShift parity.
                if(rowShift % 2 == 0)
                {
                    if(rowIndex % 2 != 0 && aimStep != 0)
                        shotCol--;
                } else
                if(rowIndex % 2 == 0 && aimStep != 0)
                    shotCol--;
                moving = true;
            } else
            {
                // Once the overlap fails the shot stops (subState 6) with animation 132 + type for
                // aim steps 1..13; steps 0 and 14 keep their animation.
                subState = 6;
                if(aimStep > 0 && aimStep < 13)
                {
                    if(currentType != 15 && currentType != 12)
                    {
                        int unused = 0;
                        cells[0][90].setAnimation(132 + currentType);
                    } else
                    if(currentType == 12)
                        cells[0][90].setAnimation(12);
                    else
                        cells[0][90].setAnimation(15);
                } else
                if(aimStep == 13)
                {
                    if(currentType != 15 && currentType != 12)
                        cells[0][90].setAnimation(132 + currentType);
                    else
                    if(currentType == 12)
                        cells[0][90].setAnimation(12);
                    else
                        cells[0][90].setAnimation(15);
                }
            }
        } else
        if(subState == 5)
        {
            // Types 15 and 12 play their own effect animation and go to subState 6. Bonus kind 0
            // in state 18 stores pieceX and pieceY in savedX and savedY. Everything else goes
            // to 8.
            if(currentType == 15)
            {
                cells[0][90].setAnimation(157);
                playSound(8);
                subState = 6;
            } else
            if(currentType == 12)
            {
                cells[0][90].setAnimation(158);
                subState = 6;
            } else
            if(game.state == 18 && game.bonusKind == 0)
            {
                savedX = pieceX;
                savedY = pieceY;
                cells[0][90].setAnimation(168);
                subState = 6;
            } else
            {
                subState = 8;
            }
        }
        return moving;
    }

    public void markSpecialCells()
    {
        // Tile 13 cells are marked. In mode 2 they also get cellChanged 100 and rotGrid 2.
        for(int i = 10; i >= 0; i--)
        {
            for(int j = 0; j < 7; j++)
            {
                if(tileGrid[i][j] == 13)
                {
                    int k = (10 - i) * 7 + j;
                    cellMarks[k] = 1;
                    if(gameMode == 2)
                    {
                        cellChanged[k] = 100;
                        rotGrid[i][j] = 2;
                    }
                }
            }
        }
    }

    /**
     * Marks the staggered neighbours of (row, col): the 3 x 3 block minus the two corners away
     * from the row's offset, chosen by rowShift and nRow parity. A tile 10 neighbour is triggered
     * the first time it is marked, and index is not used.
     */
    public void markNeighbours(int row, int col, int index)
    {
        for(int nRow = row - 1; nRow <= row + 1; nRow++)
        {
            for(int nCol = col - 1; nCol <= col + 1; nCol++)
            {
                // Row 0 and column 0 skip the first type test, but the inner tests still skip
                // empty and fixed cells; the row != 0 || nRow != row - 1 test keeps row -1 from
                // being read.
                if(nRow <= 10 && nCol >= 0 && nCol <= 6 && (col <= 0 || row <= 0
                        || tileGrid[nRow][nCol] != -1 && tileGrid[nRow][nCol] != 9 && tileGrid[nRow][nCol] != 13 && tileGrid[nRow][nCol] != 14 && tileGrid[nRow][nCol] != 4))
                {
                    if(rowShift % 2 == 0)
                    {
                        if(nRow % 2 == 0)
                        {
                            if((nRow != row + 1 || nCol != col - 1) && (nRow != row - 1 || nCol != col - 1)
                                    && (row != 0 || nRow != row - 1) && tileGrid[nRow][nCol] != 11 && tileGrid[nRow][nCol] != 9 && tileGrid[nRow][nCol] != 13
                                    && tileGrid[nRow][nCol] != 14 && tileGrid[nRow][nCol] != 4 && tileGrid[nRow][nCol] != -1)
                            {
                                int cell = (10 - nRow) * 7 + nCol;
                                if(cellMarks[cell] == 0)
                                {
                                    cellMarks[cell] = 1;
                                    if(tileGrid[nRow][nCol] == 10)
                                        triggerSpecial(nRow, nCol, cell);
                                }
                                if(gameMode == 2)
                                    rotGrid[nRow][nCol] = 0;
                            }
                        } else
                        if((nRow != row + 1 || nCol != col + 1) && (nRow != row - 1 || nCol != col + 1)
                                && (row != 0 || nRow != row - 1) && tileGrid[nRow][nCol] != 11 && tileGrid[nRow][nCol] != 9 && tileGrid[nRow][nCol] != 13
                                && tileGrid[nRow][nCol] != 14 && tileGrid[nRow][nCol] != 4 && tileGrid[nRow][nCol] != -1)
                        {
                            int cell = (10 - nRow) * 7 + nCol;
                            if(cellMarks[cell] == 0)
                            {
                                cellMarks[cell] = 1;
                                if(tileGrid[nRow][nCol] == 10)
                                    triggerSpecial(nRow, nCol, cell);
                            }
                            if(gameMode == 2)
                                rotGrid[nRow][nCol] = 0;
                        }
                    } else
                    if(nRow % 2 == 0)
                    {
                        if((nRow != row + 1 || nCol != col + 1) && (nRow != row - 1 || nCol != col + 1)
                                && (row != 0 || nRow != row - 1) && tileGrid[nRow][nCol] != 11 && tileGrid[nRow][nCol] != 9 && tileGrid[nRow][nCol] != 13
                                && tileGrid[nRow][nCol] != 14 && tileGrid[nRow][nCol] != 4 && tileGrid[nRow][nCol] != -1)
                        {
                            int cell = (10 - nRow) * 7 + nCol;
                            if(cellMarks[cell] == 0)
                            {
                                cellMarks[cell] = 1;
                                if(tileGrid[nRow][nCol] == 10)
                                    triggerSpecial(nRow, nCol, cell);
                            }
                            if(gameMode == 2)
                                rotGrid[nRow][nCol] = 0;
                        }
                    } else
                    if((nRow != row + 1 || nCol != col - 1) && (nRow != row - 1 || nCol != col - 1)
                            && (row != 0 || nRow != row - 1) && tileGrid[nRow][nCol] != 11 && tileGrid[nRow][nCol] != 9 && tileGrid[nRow][nCol] != 13
                            && tileGrid[nRow][nCol] != 14 && tileGrid[nRow][nCol] != 4 && tileGrid[nRow][nCol] != -1)
                    {
                        int cell = (10 - nRow) * 7 + nCol;
                        if(cellMarks[cell] == 0)
                        {
                            cellMarks[cell] = 1;
                            if(tileGrid[nRow][nCol] == 10)
                                triggerSpecial(nRow, nCol, cell);
                        }
                        if(gameMode == 2)
                            rotGrid[nRow][nCol] = 0;
                    }
                }
            }
        }
    }

    public void checkShotHit(int row)
    {
        // Decides which cells of row + 1 the shot touched, using its left, centre and right boxes
        // around column shotCol. A shot over two neighbours claims both: each gets mark 3 and
        // its own match search. Those two-cell cases are tested first so a straddling shot is not
        // narrowed to one cell. The shotCol < 6 and > 0 tests guard the col + 1 and col - 1
        // indexes.
        if(game.pieceLeftCells[0][0].intersects(game.baseCells[row + 1][shotCol]) && shotCol < 6 && game.pieceRightCells[0][0].intersects(game.baseCells[row + 1][shotCol + 1]))
        {
            int first = (10 - (row + 1)) * 7 + shotCol;
            int second = (10 - (row + 1)) * 7 + shotCol + 1;
            cellMarks[first] = 3;
            cellMarks[second] = 3;
            findMatches(row + 1, shotCol, first);
            findMatches(row + 1, shotCol + 1, second);
            return;
        }
        if(game.pieceRightCells[0][0].intersects(game.baseCells[row + 1][shotCol]) && shotCol > 0 && game.pieceLeftCells[0][0].intersects(game.baseCells[row + 1][shotCol - 1]))
        {
            int first = (10 - (row + 1)) * 7 + shotCol;
            int second = (10 - (row + 1)) * 7 + shotCol - 1;
            cellMarks[first] = 3;
            cellMarks[second] = 3;
            findMatches(row + 1, shotCol, first);
            findMatches(row + 1, shotCol - 1, second);
            return;
        }
        if(game.pieceLeftCells[0][0].intersects(game.baseCells[row + 1][shotCol]) && shotCol < 6 && !game.pieceRightCells[0][0].intersects(game.baseCells[row + 1][shotCol + 1]))
        {
            int cell = (10 - (row + 1)) * 7 + shotCol;
            cellMarks[cell] = 3;
            findMatches(row + 1, shotCol, cell);
            return;
        }
        if(!game.pieceLeftCells[0][0].intersects(game.baseCells[row + 1][shotCol]) && shotCol < 6 && game.pieceRightCells[0][0].intersects(game.baseCells[row + 1][shotCol + 1]))
        {
            int cell = (10 - (row + 1)) * 7 + shotCol + 1;
            cellMarks[cell] = 3;
            findMatches(row + 1, shotCol + 1, cell);
            return;
        }
        if(aimStep == 13 && (game.pieceLeftCells[0][0].intersects(game.baseCells[row + 1][shotCol]) || game.pieceRightCells[0][0].intersects(game.baseCells[row + 1][shotCol])))
        {
            int cell = (10 - (row + 1)) * 7 + shotCol;
            findMatches(row + 1, shotCol, cell);
            cellMarks[cell] = 3;
            return;
        }
        if(game.pieceLeftCells[0][0].intersects(game.baseCells[row + 1][shotCol]) && game.pieceRightCells[0][0].intersects(game.baseCells[row + 1][shotCol]) && game.pieceCentreCells[0][0].intersects(game.baseCells[row + 1][shotCol]))
        {
            int cell = (10 - (row + 1)) * 7 + shotCol;
            cellMarks[cell] = 3;
            findMatches(row + 1, shotCol, cell);
            return;
        }
        if(!game.pieceRightCells[0][0].intersects(game.baseCells[row + 1][shotCol]) && shotCol > 0 && game.pieceLeftCells[0][0].intersects(game.baseCells[row + 1][shotCol - 1]))
        {
            int cell = (10 - (row + 1)) * 7 + shotCol - 1;
            cellMarks[cell] = 3;
            findMatches(row + 1, shotCol - 1, cell);
            return;
        }
        if(game.pieceRightCells[0][0].intersects(game.baseCells[row + 1][shotCol]) && shotCol > 0 && !game.pieceLeftCells[0][0].intersects(game.baseCells[row + 1][shotCol - 1]))
        {
            int cell = (10 - (row + 1)) * 7 + shotCol;
            cellMarks[cell] = 3;
            findMatches(row + 1, shotCol, cell);
            return;
        }
        if(game.pieceRightCells[0][0].intersects(game.baseCells[row + 1][shotCol]) && shotCol == 0)
        {
            int cell = (10 - (row + 1)) * 7 + shotCol;
            cellMarks[cell] = 3;
            findMatches(row + 1, shotCol, cell);
        }
    }

    /**
     * Lays the current piece into (row, col): owner 2, the cell's position and animation 200 +
     * currentType, unless the actor already shows 200 + dealtType.
     */
    public void placeShot(int row, int col)
    {
        int cell = (10 - row) * 7 + col;
        if(cells[0][10 + cell].getAnimation() != 200 + dealtType)
        {
            setCellOwner(row, col, 2);
            cells[0][10 + cell].setX(game.cellX[row][col]);
            cells[0][10 + cell].setY(game.cellY[row][col]);
            cells[0][10 + cell].setZ(0);
            cells[0][10 + cell].setAnimation(200 + currentType);
        }
    }

    public void setCellOwner(int row, int col, int owner)
    {
        ownerGrid[row][col] = owner;
    }

    public boolean checkReward()
    {
        // levelTable column 0 is the reward status (0 none, 1 earned, 2 shown), and colRewardLevel is the
        // level that earns it. This applies only in mode 0.
        if(levelTable[levelIndex][colRewardLevel] == level && levelTable[levelIndex][0] == 0 && gameMode == 0)
        {
            levelTable[levelIndex][0] = 1;
            rewardPending = true;
            return true;
        }
        return false;
    }

    public int rateLevel(int index)
    {
        int base = 0;
        // Stars come from moves = piecesDealt - 1 compared with LevelData.moveLimits[index]. Up to
        // the first limit gives 2, up to the second gives 1, and beyond that 0. With limits 10 and
        // 15 and piecesDealt 13, that is 12 moves and 1 star.
        int moves = piecesDealt - 1;
        int stars;
        if(moves <= LevelData.moveLimits[index][0])
            stars = 2;
        else
        if(moves > LevelData.moveLimits[index][0] && moves <= LevelData.moveLimits[index][1])
            stars = 1;
        else
        if(moves > LevelData.moveLimits[index][1])
            stars = 0;
        else
            stars = 0;
        // Only a result better than the best in column colBestStars is saved. colBestStars always ends up
        // holding the best; the caller keeps this run's stars in colPrev.
        if(stars > levelTable[index][colBestStars])
        {
            levelTable[index][colBestStars] = stars;
            game.saveLoad((byte)0, LevelData.slotRecords[game.slot]);
        } else
        {
            levelTable[index][colBestStars] = levelTable[index][colBestStars];
        }
        return stars;
    }

    public void findMatches(int row, int col, int index)
    {
        // Adds one to likeNeighbourGrid[row][col] for each supported neighbour of the same type, without
        // clearing the count first. The match is marked as soon as the count is positive.
        // Neighbours here follow row parity only, not rowShift: even rows pair with col - 1 and
        // col.
        for(int nRow = row - 1; nRow <= row + 1; nRow++)
        {
            for(int nCol = col - 1; nCol <= col + 1; nCol++)
            {
                if(row != 11 && tileGrid[row][col] != -1 && tileGrid[row][col] != 9 && tileGrid[row][col] != 10 && tileGrid[row][col] != 11
                        && tileGrid[row][col] != 15 && tileGrid[row][col] != 14 && tileGrid[row][col] != 4 && tileGrid[row][col] != 16 && tileGrid[row][col] != 17
                        && tileGrid[row][col] != 19 && tileGrid[row][col] != 18 && tileGrid[row][col] != 21 && tileGrid[row][col] != 22 && tileGrid[row][col] != 23
                        && (row != nRow || col != nCol)
                        && (row % 2 != 0 || (nRow != row - 1 || nCol != col + 1) && (nRow != row + 1 || nCol != col + 1))
                        && (row % 2 == 0 || (nRow != row - 1 || nCol != col - 1) && (nRow != row + 1 || nCol != col - 1)) && nRow <= 10
                        && nRow >= 0 && nCol >= 0 && nCol <= 6 && tileGrid[nRow][nCol] != -1 && tileGrid[nRow][nCol] != 9 && tileGrid[nRow][nCol] != 10
                        && tileGrid[nRow][nCol] != 11 && tileGrid[nRow][nCol] != 4 && tileGrid[nRow][nCol] != 13 && tileGrid[nRow][nCol] != 15 && tileGrid[nRow][nCol] != 14)
                {
                    if(tileGrid[row][col] == tileGrid[nRow][nCol] && isSupported(row, col) && isSupported(nRow, nCol))
                        likeNeighbourGrid[row][col]++;
                    if(likeNeighbourGrid[row][col] > 0)
                        markMatch(row, col, index);
                }
            }
        }
    }

    /**
     * Mode-2 match search: for each same-type supported neighbour it recounts that neighbour, and
     * when the neighbour or this cell has two or more like neighbours they score 50, get rotGrid 1
     * and boardLogic marks the group. Types 16..19 and 21..23 are excluded on both sides.
     */
    public void countMatchesArcade(int row, int col, int index)
    {
        likeNeighbourGrid[row][col] = 0;
        for(int nRow = row - 1; nRow <= row + 1; nRow++)
        {
            for(int nCol = col - 1; nCol <= col + 1; nCol++)
            {
                if(row != 11 && tileGrid[row][col] != -1 && tileGrid[row][col] != 9 && tileGrid[row][col] != 10 && tileGrid[row][col] != 11
                        && tileGrid[row][col] != 15 && tileGrid[row][col] != 14 && tileGrid[row][col] != 4 && tileGrid[row][col] != 16 && tileGrid[row][col] != 17
                        && tileGrid[row][col] != 19 && tileGrid[row][col] != 18 && tileGrid[row][col] != 21 && tileGrid[row][col] != 22 && tileGrid[row][col] != 23
                        && tileGrid[row][col] != 4 && (row != nRow || col != nCol)
                        && (row % 2 != 0 || (nRow != row - 1 || nCol != col + 1) && (nRow != row + 1 || nCol != col + 1))
                        && (row % 2 == 0 || (nRow != row - 1 || nCol != col - 1) && (nRow != row + 1 || nCol != col - 1)) && nRow <= 10
                        && nRow >= 0 && nCol >= 0 && nCol <= 6 && tileGrid[nRow][nCol] != -1 && tileGrid[nRow][nCol] != 9 && tileGrid[nRow][nCol] != 10
                        && tileGrid[nRow][nCol] != 11 && tileGrid[nRow][nCol] != 4 && tileGrid[nRow][nCol] != 13 && tileGrid[nRow][nCol] != 15 && tileGrid[nRow][nCol] != 14
                        && tileGrid[nRow][nCol] != 4 && tileGrid[nRow][nCol] != 16 && tileGrid[nRow][nCol] != 17 && tileGrid[nRow][nCol] != 19 && tileGrid[nRow][nCol] != 18
                        && tileGrid[nRow][nCol] != 21 && tileGrid[nRow][nCol] != 22 && tileGrid[nRow][nCol] != 23)
                {
                    if(tileGrid[row][col] == tileGrid[nRow][nCol] && isSupported(row, col) && isSupported(nRow, nCol))
                    {
                        int cell = (10 - nRow) * 7 + nCol;
                        likeNeighbourGrid[row][col]++;
                        // This rewrites the neighbour's likeNeighbourGrid entry, so afterwards that entry
                        // holds only the neighbour's own count.
                        countMatches(nRow, nCol, cell);
                        if(likeNeighbourGrid[nRow][nCol] >= 2)
                        {
                            cellScore[row][col] = 50;
                            rotGrid[row][col] = 1;
                            cellScore[nRow][nCol] = 50;
                            boardLogic.markMatchingNeighbours(nRow, nCol, cell);
                            rotGrid[nRow][nCol] = 1;
                        }
                    }
                    if(likeNeighbourGrid[row][col] >= 2)
                    {
                        cellScore[row][col] = 50;
                        boardLogic.markMatchingNeighbours(row, col, index);
                        rotGrid[row][col] = 1;
                    }
                }
            }
        }
    }

    public void countMatches(int row, int col, int index)
    {
        // Uses the same neighbour rule as findMatches, but resets likeNeighbourGrid[row][col] to 0 and
        // only counts.
        likeNeighbourGrid[row][col] = 0;
        for(int nRow = row - 1; nRow <= row + 1; nRow++)
        {
            for(int nCol = col - 1; nCol <= col + 1; nCol++)
            {
                if(row != 11 && tileGrid[row][col] != -1 && tileGrid[row][col] != 9 && tileGrid[row][col] != 10 && tileGrid[row][col] != 11
                        && tileGrid[row][col] != 15 && tileGrid[row][col] != 14 && tileGrid[row][col] != 4 && tileGrid[row][col] != 16 && tileGrid[row][col] != 17
                        && tileGrid[row][col] != 19 && tileGrid[row][col] != 18 && tileGrid[row][col] != 21 && tileGrid[row][col] != 22 && tileGrid[row][col] != 23
                        && tileGrid[row][col] != 4 && (row != nRow || col != nCol)
                        && (row % 2 != 0 || (nRow != row - 1 || nCol != col + 1) && (nRow != row + 1 || nCol != col + 1))
                        && (row % 2 == 0 || (nRow != row - 1 || nCol != col - 1) && (nRow != row + 1 || nCol != col - 1)) && nRow <= 10
                        && nRow >= 0 && nCol >= 0 && nCol <= 6 && tileGrid[nRow][nCol] != -1 && tileGrid[nRow][nCol] != 9 && tileGrid[nRow][nCol] != 10
                        && tileGrid[nRow][nCol] != 11 && tileGrid[nRow][nCol] != 4 && tileGrid[nRow][nCol] != 13 && tileGrid[nRow][nCol] != 15 && tileGrid[nRow][nCol] != 14
                        && tileGrid[nRow][nCol] != 4 && tileGrid[nRow][nCol] != 16 && tileGrid[nRow][nCol] != 17 && tileGrid[nRow][nCol] != 19 && tileGrid[nRow][nCol] != 18
                        && tileGrid[nRow][nCol] != 21 && tileGrid[nRow][nCol] != 22 && tileGrid[nRow][nCol] != 23 && tileGrid[row][col] == tileGrid[nRow][nCol] && isSupported(row, col)
                        && isSupported(nRow, nCol))
                {
                    likeNeighbourGrid[row][col]++;
                }
            }
        }
    }

    /**
     * True when every cell holds a fixed type (9, 13, 10, 11, 14 or 4) or has owner -1; a cell
     * cleared through ownerGrid counts even if tileGrid still holds a type.
     */
    public boolean isBoardCleared()
    {
        boolean cleared = true;
        for(int i = 10; i >= 0; i--)
        {
            for(int j = 0; j < 7; j++)
            {
                if(tileGrid[i][j] != 9 && tileGrid[i][j] != 13 && tileGrid[i][j] != 10 && tileGrid[i][j] != 11 && tileGrid[i][j] != 14
                        && tileGrid[i][j] != 4 && ownerGrid[i][j] != -1)
                    cleared = false;
            }
        }
        return cleared;
    }

    /**
     * For each staggered neighbour (rule chosen by rowShift) holding type 16..19 or 21..23, marks
     * it and sets this cell's owner to 2, unless the neighbour is already marked or snapshotGrid
     * shows the centre as one of those types. When the centre holds such a type now, the
     * neighbour's actor gets animation 183 + (type - 16), so 185 for type 18.
     */
    public void convertNeighbours(int row, int col)
    {
        int unused = -1;
        for(int nRow = row - 1; nRow <= row + 1; nRow++)
        {
            for(int nCol = col - 1; nCol <= col + 1; nCol++)
            {
                if(tileGrid[row][col] != -1 && tileGrid[row][col] != 9 && (row != nRow || col != nCol) && (rowShift % 2 == 0
                        ? (row % 2 != 0 || (nRow != row - 1 || nCol != col + 1) && (nRow != row + 1 || nCol != col + 1))
                        && (row % 2 == 0 || (nRow != row - 1 || nCol != col - 1) && (nRow != row + 1 || nCol != col - 1))
                        : (row % 2 == 0 || (nRow != row - 1 || nCol != col + 1) && (nRow != row + 1 || nCol != col + 1))
                        && (row % 2 != 0 || (nRow != row - 1 || nCol != col - 1) && (nRow != row + 1 || nCol != col - 1)))
                        && nRow <= 10 && nRow >= 0 && nCol >= 0 && nCol <= 6 && (tileGrid[nRow][nCol] == 16 || tileGrid[nRow][nCol] == 18
                        || tileGrid[nRow][nCol] == 17 || tileGrid[nRow][nCol] == 19 || tileGrid[nRow][nCol] == 21 || tileGrid[nRow][nCol] == 23 || tileGrid[nRow][nCol] == 22)
                        && (tileGrid[nRow][nCol] == 16 || tileGrid[nRow][nCol] == 18 || tileGrid[nRow][nCol] == 17 || tileGrid[nRow][nCol] == 19 || tileGrid[nRow][nCol] == 21
                        || tileGrid[nRow][nCol] == 22 || tileGrid[nRow][nCol] == 23))
                {
                    int cell = (10 - nRow) * 7 + nCol;
                    if(cell != -1 && cellMarks[cell] != 1 && snapshotGrid[row][col] != 16 && snapshotGrid[row][col] != 18 && snapshotGrid[row][col] != 17
                            && snapshotGrid[row][col] != 19 && snapshotGrid[row][col] != 21 && snapshotGrid[row][col] != 22 && snapshotGrid[row][col] != 23)
                    {
                        setCellOwner(row, col, 2);
                        cellMarks[cell] = 1;
                        if(gameMode == 2)
                        {
                            cellScore[nRow][nCol] = 50;
                            rotGrid[nRow][nCol] = 0;
                        }
                        if((tileGrid[row][col] == 16 || tileGrid[row][col] == 18 || tileGrid[row][col] == 17 || tileGrid[row][col] == 19 || tileGrid[row][col] == 22
                                || tileGrid[row][col] == 21 || tileGrid[row][col] == 23) && cellMarks[cell] == 1)
                        {
                            cells[0][10 + cell].setAnimation(183 + (tileGrid[row][col] - 16));
                            if(gameMode == 2)
                            {
                                cellScore[nRow][nCol] = 50;
                                rotGrid[nRow][nCol] = 0;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A ball in row 10 is always supported. Above that, its left and right boxes must overlap the
     * base boxes of two cells in row + 1, chosen by rowShift and row parity; at the edge column
     * only one is needed. With rowShift even, row 4, column 3 needs cells (5, 2) and (5, 3).
     */
    public boolean isSupported(int row, int col)
    {
        boolean supported = false;
        if(isBall(row, col) && row != 10)
        {
            if(rowShift % 2 == 0)
            {
                if(row % 2 == 0)
                {
                    if(col != 0 && game.baseCells[row + 1][col - 1] != null && game.leftCells[row][col].intersects(game.baseCells[row + 1][col - 1])
                            && game.baseCells[row + 1][col] != null && game.rightCells[row][col].intersects(game.baseCells[row + 1][col]))
                        supported = true;
                    else
                    if(col == 0 && game.baseCells[row + 1][col] != null && game.rightCells[row][col].intersects(game.baseCells[row + 1][col]))
                        supported = true;
                } else
                if(row % 2 != 0)
                {
                    if(game.baseCells[row + 1][col] != null && game.leftCells[row][col].intersects(game.baseCells[row + 1][col]) && col != 6
                            && game.baseCells[row + 1][col + 1] != null && game.rightCells[row][col].intersects(game.baseCells[row + 1][col + 1]))
                        supported = true;
                    else
                    if(col == 6 && game.baseCells[row + 1][col] != null && game.leftCells[row][col].intersects(game.baseCells[row + 1][col]))
                        supported = true;
                }
            } else
            if(row % 2 != 0)
            {
                if(col != 0 && game.baseCells[row + 1][col - 1] != null && game.leftCells[row][col].intersects(game.baseCells[row + 1][col - 1])
                        && game.baseCells[row + 1][col] != null && game.rightCells[row][col].intersects(game.baseCells[row + 1][col]))
                    supported = true;
                else
                if(col == 0 && game.baseCells[row + 1][col] != null && game.rightCells[row][col].intersects(game.baseCells[row + 1][col]))
                    supported = true;
            } else
            if(row % 2 == 0)
            {
                if(game.baseCells[row + 1][col] != null && game.leftCells[row][col].intersects(game.baseCells[row + 1][col]) && col != 6
                        && game.baseCells[row + 1][col + 1] != null && game.rightCells[row][col].intersects(game.baseCells[row + 1][col + 1]))
                    supported = true;
                else
                if(col == 6 && game.baseCells[row + 1][col] != null && game.leftCells[row][col].intersects(game.baseCells[row + 1][col]))
                    supported = true;
            }
        } else
        if(isBall(row, col) && row == 10)
        {
            supported = true;
        }
        return supported;
    }

    /**
     * Bonus kind 0 in the bonus scene marks with 3, every other case with 1.
     */
    private void markCell(int cell)
    {
        if(game.state == 18 && game.bonusKind == 0)
            cellMarks[cell] = 3;
        else
            cellMarks[cell] = 1;
    }

    /**
     * Marks this ball and each same-type staggered neighbour: the two cells beside it and, by
     * rowShift and row parity, two above and two below. In row 10 the second parity branch sets
     * the cell's own mark again and returns.
     */
    public void markMatch(int row, int col, int index)
    {
        if(isBall(row, col))
        {
            // The centre is marked only when it is not already 1.
            if(cellMarks[index] != 1)
                markCell(index);
            if(col > 0 && tileGrid[row][col] == tileGrid[row][col - 1])
                markCell((10 - row) * 7 + (col - 1));
            if(col < 6 && tileGrid[row][col] == tileGrid[row][col + 1])
                markCell((10 - row) * 7 + (col + 1));
            if(rowShift % 2 == 0)
            {
                if(row % 2 != 0)
                {
                    if(row > 0 && tileGrid[row][col] == tileGrid[row - 1][col])
                        markCell((10 - (row - 1)) * 7 + col);
                    if(row > 0 && col < 6 && tileGrid[row][col] == tileGrid[row - 1][col + 1])
                        markCell((10 - (row - 1)) * 7 + (col + 1));
                    if(row < 10 && tileGrid[row][col] == tileGrid[row + 1][col])
                        markCell((10 - (row + 1)) * 7 + col);
                    if(row < 10 && col < 6 && tileGrid[row][col] == tileGrid[row + 1][col + 1])
                        markCell((10 - (row + 1)) * 7 + (col + 1));
                }
                if(row % 2 == 0)
                {
                    if(row > 0 && col > 0 && tileGrid[row][col] == tileGrid[row - 1][col - 1])
                        markCell((10 - (row - 1)) * 7 + (col - 1));
                    if(row > 0 && tileGrid[row][col] == tileGrid[row - 1][col])
                        markCell((10 - (row - 1)) * 7 + col);
                    if(row < 10 && col > 0 && tileGrid[row][col] == tileGrid[row + 1][col - 1])
                        markCell((10 - (row + 1)) * 7 + (col - 1));
                    if(row < 10 && tileGrid[row][col] == tileGrid[row + 1][col])
                        markCell((10 - (row + 1)) * 7 + col);
                    if(row == 10)
                    {
                        int cell = index;
                        if(game.state == 18 && game.bonusKind == 0)
                        {
                            cellMarks[index] = 3;
                            return;
                        }
                        cellMarks[index] = 1;
                        return;
                    }
                }
            } else
            {
                if(row % 2 == 0)
                {
                    if(row > 0 && tileGrid[row][col] == tileGrid[row - 1][col])
                        markCell((10 - (row - 1)) * 7 + col);
                    if(row > 0 && col < 6 && tileGrid[row][col] == tileGrid[row - 1][col + 1])
                        markCell((10 - (row - 1)) * 7 + (col + 1));
                    if(row < 10 && tileGrid[row][col] == tileGrid[row + 1][col])
                        markCell((10 - (row + 1)) * 7 + col);
                    if(row < 10 && col < 6 && tileGrid[row][col] == tileGrid[row + 1][col + 1])
                        markCell((10 - (row + 1)) * 7 + (col + 1));
                }
                if(row % 2 != 0)
                {
                    if(row > 0 && col > 0 && tileGrid[row][col] == tileGrid[row - 1][col - 1])
                        markCell((10 - (row - 1)) * 7 + (col - 1));
                    if(row > 0 && tileGrid[row][col] == tileGrid[row - 1][col])
                        markCell((10 - (row - 1)) * 7 + col);
                    if(row < 10 && col > 0 && tileGrid[row][col] == tileGrid[row + 1][col - 1])
                        markCell((10 - (row + 1)) * 7 + (col - 1));
                    if(row < 10 && tileGrid[row][col] == tileGrid[row + 1][col])
                        markCell((10 - (row + 1)) * 7 + col);
                    if(row == 10)
                    {
                        int cell = index;
                        if(game.state == 18 && game.bonusKind == 0)
                        {
                            cellMarks[index] = 3;
                            return;
                        }
                        cellMarks[index] = 1;
                    }
                }
            }
        }
    }

    /**
     * True when any cell of row 0 is occupied.
     */
    public boolean reachedTop()
    {
        boolean reached = false;
        for(int i = 0; i < 7; i++)
        {
            if(tileGrid[0][i] != -1)
                reached = true;
        }
        return reached;
    }

    /**
     * Same test for row 2, stopping at the first occupied cell.
     */
    public boolean reachedRowTwo()
    {
        boolean reached = false;
        for(int i = 0; i < 7; i++)
        {
            if(tileGrid[2][i] != -1)
            {
                reached = true;
                break;
            }
        }
        return reached;
    }

    /**
     * Puts a tile 10 cell into its triggered state: animation 191 at its position, sound 0 and
     * owner 3.
     */
    public void triggerSpecial(int row, int col, int cell)
    {
        cells[0][10 + cell].setX(game.cellX[row][col]);
        cells[0][10 + cell].setY(game.cellY[row][col]);
        cells[0][10 + cell].setZ(0);
        cells[0][10 + cell].setAnimation(191);
        playSound(0);
        playSound(0);
        setCellOwner(row, col, 3);
    }

    /**
     * Returns min..max inclusive as |nextInt % (max + 1 - min)| + min, so random(0, 7) gives 0..7.
     * A range of max + 1 - min equal to 0 throws ArithmeticException.
     */
    public int random(int min, int max)
    {
        return Math.abs(rng.nextInt() % (max + 1 - min)) + min;
    }

    public int maxOf(int a, int b)
    {
        return Math.max(a, b);
    }

    public void loadBonusLevel()
    {
        if(game.bonusKind == 0)
            SaveStore.data = ResourceLoader.loadData(54272 + game.bonusLevelIndex);
        else
            SaveStore.data = ResourceLoader.loadData(55296 + game.bonusLevelIndex);
        SaveStore.dataPos = 0;
        // This reads into bonusBoard, which drawPlay copies into tileGrid when the fade reaches
        // 225. Only 7 of the 11 columns are filled. The resource id is 54272 + bonusLevel for
        // bonusKind 0, otherwise 55296 + bonusLevel.
        byte rows = SaveStore.readByte();
        bonusBoard = new int[rows][];
        for(int i = 0; i < rows; i++)
        {
            bonusBoard[i] = new int[11];
            for(int j = 0; j < 7; j++)
                bonusBoard[i][j] = SaveStore.readInt();
        }
    }

    /**
     * Reads the arcade board like loadLevel, but also sets rotGrid (1 for tiles, -1 for empty) and
     * cellScore to -1, and leaves type 4 out of cellTotal. cellsLeft and tensionGauge are left as
     * they are, and cellScore's 11 rows limit the board's row count.
     */
    public void loadArcadeLevel()
    {
        SaveStore.data = ResourceLoader.loadData(57344);
        SaveStore.dataPos = 0;
        byte rows = SaveStore.readByte();
        tileGrid = new int[rows][];
        savedGrid = new int[rows][];
        flagGrid = new int[rows][];
        likeNeighbourGrid = new int[rows][];
        movingTileGrid = new int[rows][];
        moveTargetGrid = new int[rows][];
        lockGrid = new int[rows][];
        ownerGrid = new int[rows][];
        rotGrid = new int[rows][];
        snapshotGrid = new int[rows][];
        game.cellX = new int[rows][];
        game.cellY = new int[rows][];
        game.baseCells = new Cell[rows][];
        game.leftCells = new Cell[rows][];
        game.centreCells = new Cell[rows][];
        game.rightCells = new Cell[rows][];
        for(int i = 0; i < rows; i++)
        {
            tileGrid[i] = new int[11];
            flagGrid[i] = new int[11];
            likeNeighbourGrid[i] = new int[11];
            movingTileGrid[i] = new int[11];
            moveTargetGrid[i] = new int[11];
            lockGrid[i] = new int[11];
            ownerGrid[i] = new int[11];
            rotGrid[i] = new int[11];
            snapshotGrid[i] = new int[11];
            game.cellX[i] = new int[11];
            game.cellY[i] = new int[11];
            game.baseCells[i] = new Cell[11];
            game.leftCells[i] = new Cell[11];
            game.centreCells[i] = new Cell[11];
            game.rightCells[i] = new Cell[11];
            for(int j = 0; j < 7; j++)
            {
                tileGrid[i][j] = SaveStore.readInt();
                if(tileGrid[i][j] != -1 && tileGrid[i][j] != 9 && tileGrid[i][j] != 13 && tileGrid[i][j] != 10 && tileGrid[i][j] != 11
                        && tileGrid[i][j] != 14 && tileGrid[i][j] != 4)
                    cellTotal++;
                movingTileGrid[i][j] = -1;
                cellScore[i][j] = -1;
                moveTargetGrid[i][j] = -1;
                lockGrid[i][j] = -1;
                likeNeighbourGrid[i][j] = 0;
                snapshotGrid[i][j] = tileGrid[i][j];
                flagGrid[i][j] = -1;
                if(tileGrid[i][j] != -1)
                    setCellOwner(i, j, 0);
                else
                    setCellOwner(i, j, -1);
                if(ownerGrid[i][j] == 0)
                    rotGrid[i][j] = 1;
                else
                    rotGrid[i][j] = -1;
                // This reset of typeSet and typeList runs once per cell; the result matches a
                // single pass.
                for(int k = 0; k < typeSet.length; k++)
                {
                    typeSet[k] = -1;
                    typeList[k] = -1;
                }
            }
        }
    }

    /**
     * Reads a story level by number or a puzzle by cursor: a row count byte, then seven ints per
     * row. Every grid gets that many 11-wide rows, the work grids start at -1, owners follow
     * occupancy, and snapshotGrid copies the tiles.
     */
    public void loadLevel()
    {
        if(gameMode == 0)
            SaveStore.data = ResourceLoader.loadData(2048 + level);
        else
            SaveStore.data = ResourceLoader.loadData(56320 + cursor);
        SaveStore.dataPos = 0;
        byte rows = SaveStore.readByte();
        tileGrid = new int[rows][];
        savedGrid = new int[rows][];
        flagGrid = new int[rows][];
        likeNeighbourGrid = new int[rows][];
        movingTileGrid = new int[rows][];
        moveTargetGrid = new int[rows][];
        lockGrid = new int[rows][];
        ownerGrid = new int[rows][];
        snapshotGrid = new int[rows][];
        game.cellX = new int[rows][];
        game.cellY = new int[rows][];
        game.baseCells = new Cell[rows][];
        game.leftCells = new Cell[rows][];
        game.centreCells = new Cell[rows][];
        game.rightCells = new Cell[rows][];
        for(int i = 0; i < rows; i++)
        {
            tileGrid[i] = new int[11];
            savedGrid[i] = new int[11];
            flagGrid[i] = new int[11];
            likeNeighbourGrid[i] = new int[11];
            movingTileGrid[i] = new int[11];
            moveTargetGrid[i] = new int[11];
            lockGrid[i] = new int[11];
            ownerGrid[i] = new int[11];
            snapshotGrid[i] = new int[11];
            game.cellX[i] = new int[11];
            game.cellY[i] = new int[11];
            game.baseCells[i] = new Cell[11];
            game.leftCells[i] = new Cell[11];
            game.centreCells[i] = new Cell[11];
            game.rightCells[i] = new Cell[11];
            for(int j = 0; j < 7; j++)
            {
                tileGrid[i][j] = SaveStore.readInt();
                if(tileGrid[i][j] != -1 && tileGrid[i][j] != 9 && tileGrid[i][j] != 13 && tileGrid[i][j] != 10 && tileGrid[i][j] != 11
                        && tileGrid[i][j] != 14)
                    cellTotal++;
                movingTileGrid[i][j] = -1;
                moveTargetGrid[i][j] = -1;
                lockGrid[i][j] = -1;
                likeNeighbourGrid[i][j] = 0;
                snapshotGrid[i][j] = tileGrid[i][j];
                flagGrid[i][j] = -1;
                if(tileGrid[i][j] != -1)
                    setCellOwner(i, j, 0);
                else
                    setCellOwner(i, j, -1);
            }
        }
        // cellsLeft is 77 - cellTotal and tensionGauge is twice that, so 40 counted cells give
        // cellsLeft 37 and tensionGauge 74. cellTotal is only ever added to, so resetLevelState must
        // clear it before this load.
        cellsLeft = (byte)(77 - cellTotal);
        game.tensionGauge = cellsLeft * 2;
        for(int i = 0; i < typeSet.length; i++)
        {
            typeSet[i] = -1;
            typeList[i] = -1;
        }
    }

    /**
     * Swaps the plain colours on the board for a random permutation of the colours present. Types
     * found are listed in ascending order in typeList and typeSet, typeSet is shuffled, and each
     * tile is rewritten from typeList[k] to typeSet[k]; with colours 0, 2, 5 and typeSet shuffled
     * to 5, 0, 2, 0 becomes 5, 2 becomes 0 and 5 becomes 2. Changed cells get animation 156.
     */
    public void shuffleColors()
    {
        for(int i = 0; i < 11; i++)
        {
            for(int j = 0; j < 7; j++)
            {
                if(tileGrid[i][j] != -1 && tileGrid[i][j] != 9 && tileGrid[i][j] != 10 && tileGrid[i][j] != 11 && tileGrid[i][j] != 13
                        && tileGrid[i][j] != 16 && tileGrid[i][j] != 17 && tileGrid[i][j] != 18 && tileGrid[i][j] != 19 && tileGrid[i][j] != 22
                        && tileGrid[i][j] != 21 && tileGrid[i][j] != 23 && tileGrid[i][j] != 13 && tileGrid[i][j] != 14 && tileGrid[i][j] != 4
                        && typeSet[tileGrid[i][j]] == -1)
                    typeSet[tileGrid[i][j]] = 1;
            }
        }
        // Compacting in place works because typeCount never passes i. typeCount is not reset here,
        // so resetLevelState must run between calls.
        for(int i = 0; i < typeSet.length; i++)
        {
            if(typeSet[i] != -1)
            {
                typeList[typeCount] = i;
                typeSet[typeCount] = i;
                typeCount++;
            }
        }
        shuffleTypes(typeCount);
        for(int i = 0; i < 11; i++)
        {
            for(int j = 0; j < 7; j++)
            {
                if(tileGrid[i][j] != -1 && tileGrid[i][j] != 9 && tileGrid[i][j] != 10 && tileGrid[i][j] != 11 && tileGrid[i][j] != 13
                        && tileGrid[i][j] != 16 && tileGrid[i][j] != 17 && tileGrid[i][j] != 18 && tileGrid[i][j] != 19 && tileGrid[i][j] != 22
                        && tileGrid[i][j] != 21 && tileGrid[i][j] != 23 && tileGrid[i][j] != 13 && tileGrid[i][j] != 14 && tileGrid[i][j] != 4)
                {
                    for(int k = 0; k < typeCount; k++)
                    {
                        if(tileGrid[i][j] == typeList[k])
                        {
                            tileGrid[i][j] = typeSet[k];
                            break;
                        }
                    }
                    cells[0][10 + ((10 - i) * 7 + j)].setAnimation(156);
                }
            }
        }
    }

    /**
     * Swaps each of the first count entries with a random one of them, using a new Random per
     * call.
     */
    public void shuffleTypes(int count)
    {
        Random random = new Random();
        for(int i = 0; i < count; i++)
        {
            int other = random.nextInt(count);
            int swap = typeSet[i];
            typeSet[i] = typeSet[other];
            typeSet[other] = swap;
        }
    }

    // ring buffer of free event slots; eventHead takes, eventTail returns
    void initEventQueue()
    {
        eventQueue = new int[512][8];
        eventOrder = new int[512];
        eventHead = 0;
        eventTail = 0;
        for(int i = 0; i < 512; i++)
            eventOrder[i] = i;
    }

    /**
     * Takes the next free slot and fills it; when eventHead is 512 ahead of eventTail the event is
     * dropped without notice. Both counters only grow and are used modulo 511.
     */
    void queueEvent(int type, int a, int b, int c, int d, int e, int f)
    {
        if(eventHead < eventTail + 512)
        {
            int slot = eventOrder[eventHead++ % 511];
            int[] event = eventQueue[slot];
            event[0] = type;
            event[1] = a;
            event[2] = b;
            event[3] = c;
            event[4] = d;
            event[5] = e;
            event[6] = f;
            event[7] = 0;
        }
    }

    /**
     * Frees a slot by zeroing its type and returning it to the order list at eventTail.
     */
    void releaseEvent(int slot)
    {
        eventQueue[slot][0] = 0;
        eventOrder[eventTail++ % 511] = slot;
    }

    /**
     * Resets both counters and frees all 512 slots; initEventQueue must have run first.
     */
    void clearEventQueue()
    {
        eventHead = 0;
        eventTail = 0;
        for(int i = 0; i < 512; i++)
        {
            eventOrder[i] = i;
            eventQueue[i][0] = 0;
        }
    }

    /**
     * Reads /lang: a short count, that many language codes, then key strings. Link keys are
     * followed by a value passed through resolveUrl, and the demo key sets demoBuild. readUTF
     * never returns null, so reading stops when the end of the stream throws, which the catch
     * absorbs.
     */
    public void loadLanguageUrls()
    {
        try
        {
            langStream = new DataInputStream(getClass().getResourceAsStream("/lang"));
            short count = langStream.readShort();
            languageTotal = count;
            languageNames = new String[count];
            for(int i = 0; i < count; i++)
                languageNames[i] = langStream.readUTF();
            while(true)
            {
                String key = langStream.readUTF();
                if(key == null)
                    return;
                if("portalURL".equals(key))
                {
                    portalLink = resolveUrl(langStream.readUTF());
                    continue;
                }
                if("disneyURL".equals(key))
                {
                    publisherLink = resolveUrl(langStream.readUTF());
                    continue;
                }
                if("communityURL".equals(key))
                {
                    publisherLink = resolveUrl(langStream.readUTF());
                    continue;
                }
                if("rimURL".equals(key))
                {
                    rimLink = resolveUrl(langStream.readUTF());
                    continue;
                }
                if("demo".equals(key))
                    demoBuild = true;
            }
        }
        catch(Exception exception) {}
        finally
        {
            try
            {
                langStream.close();
            }
            catch(Exception exception) {}
        }
    }

    // "jad:" values name an application property, optionally followed by "|" and a prefix for the encoded value
    private String resolveUrl(String value)
    {
        if(!value.startsWith("jad:"))
            return value;
        String spec = value.substring("jad:".length());
        int separator = spec.lastIndexOf(124);
        // With a non-blank prefix after the last '|', the result is prefix + "&url=" + the encoded
        // property value, or null when the property is missing.
        if(separator != -1 && spec.substring(separator + 1).trim().length() != 0)
        {
            String property = spec.substring(0, separator);
            String prefix = spec.substring(separator + 1);
            String appProperty = midlet.getAppProperty(property);
            if(appProperty == null)
                return null;
            String url = new StringBuffer(String.valueOf(prefix)).append("&url=").append(urlEncode(appProperty)).toString();
            // Past 128 characters the raw property value is returned instead.
            if(url.length() > 128)
                return appProperty;
            return url;
        }
        // Without a prefix, the property named before any '|' is returned.
        String property = separator == -1 ? spec : spec.substring(0, separator);
        return midlet.getAppProperty(property);
    }

    /**
     * Form-encodes a value: space becomes '+', letters, digits, '-', '_' and '.' stay, and any
     * other char becomes '%' plus its unpadded hex code, so ':' gives %3a.
     */
    private static String urlEncode(String value)
    {
        StringBuffer buffer = new StringBuffer();
        for(int i = 0; i < value.length(); i++)
        {
            char ch = value.charAt(i);
            if(ch == ' ')
                buffer.append("+");
            else
            if(ch >= '0' && ch <= '9' || ch >= 'A' && ch <= 'Z' || ch >= 'a' && ch <= 'z')
                buffer.append(ch);
            else
            if(ch != '-' && ch != '_' && ch != '.')
            {
                buffer.append("%");
                buffer.append(Integer.toString(ch, 16));
            } else
            {
                buffer.append(ch);
            }
        }
        return buffer.toString();
    }

    /**
     * Looks up the demo message and link for language index in /lang, taking the string after the
     * key demoMsg__ or demoURL__ plus the lower-cased code. Every string after the header is read
     * in turn and compared, and the loop ends when reading fails at the end of the stream.
     */
    public void loadDemoInfo(int index)
    {
        demoMsg = null;
        demoUrl = null;
        try
        {
            demoStream = new DataInputStream(getClass().getResourceAsStream("/lang"));
            int count = demoStream.readShort();
            // The loop runs count + 1 times, skipping count + 1 length-prefixed strings.
            while(count-- >= 0)
                demoStream.skipBytes(demoStream.readShort());
            String msgKey = new StringBuffer("demoMsg__").append(languageNames[index].toLowerCase()).toString();
            String urlKey = new StringBuffer("demoURL__").append(languageNames[index].toLowerCase()).toString();
            String key;
            do
            {
                key = demoStream.readUTF();
                if(msgKey.equals(key))
                {
                    demoMsg = demoStream.readUTF();
                } else
                if(urlKey.equals(key))
                {
                    demoUrl = demoStream.readUTF();
                    demoUrl = demoUrl.substring(demoUrl.indexOf(124) + 1, demoUrl.length());
                }
            } while(key != null);
            return;
        }
        catch(Exception exception) {}
        finally
        {
            try
            {
                demoStream.close();
            }
            catch(Exception exception) {}
        }
    }

    /**
     * Loads /text__<code>.txt into texts. Bytes up to each '%' make one entry and '$' ends the
     * file; for the four listed languages each entry gets a closing '#' and is decoded from hex
     * runs. texts is cleared first, so a missing file leaves every text null.
     */
    public void setLanguage(String code)
    {
        this.languageCode = code;
        System.out.println(new StringBuffer("language ").append(this.languageCode).toString());
        String line = "";
        for(int i = 0; i < 230; i++)
            texts[i] = null;
        System.gc();
        try
        {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer("/text__").append(code).append(".txt").toString()));
            char ch = (char)stream.readUnsignedByte();
            String decoded = "";
            for(; ch != '$'; ch = (char)stream.readUnsignedByte())
            {
                while(ch != '%')
                {
                    line = new StringBuffer(String.valueOf(line)).append(ch).toString();
                    ch = (char)stream.readUnsignedByte();
                    if(!this.languageCode.equals("el") && !this.languageCode.equals("ru") && !this.languageCode.equals("zh-hans")
                            && !this.languageCode.equals("zh-hant") || ch != '%')
                        continue;
                    line = new StringBuffer(String.valueOf(line)).append('#').toString();
                }
                // these languages store text as '%'-separated hex character codes
                if(this.languageCode.equals("el") || this.languageCode.equals("ru") || this.languageCode.equals("zh-hans")
                        || this.languageCode.equals("zh-hant"))
                {
                    // Decoding starts at the second character and turns each run of hex digits
                    // ended by '#' into one character; runs 7e and 5e are written as '~' and '^'.
                    int i = 1;
                    String hex = "";
                    while(i < line.length())
                    {
                        if(line.charAt(i) == '#')
                        {
                            if(hex.equals("7e"))
                                decoded = new StringBuffer(String.valueOf(decoded)).append("~").toString();
                            else
                            if(hex.equals("5e"))
                                decoded = new StringBuffer(String.valueOf(decoded)).append("^").toString();
                            else
                                decoded = new StringBuffer(String.valueOf(decoded)).append((char)Integer.parseInt(hex, 16)).toString();
                            hex = "";
                            i++;
                            continue;
                        }
                        hex = new StringBuffer(String.valueOf(hex)).append(line.charAt(i)).toString();
                        i++;
                    }
                    line = decoded;
                }
                texts[textCount] = line;
                textCount++;
                line = "";
                decoded = "";
            }
            stream.close();
            Object released = null;
            System.gc();
        }
        catch(Exception exception) {}
        Object released = null;
        // textCount goes back to 0 so the next load fills from slot 0.
        textCount = 0;
        System.gc();
    }

    /**
     * Loads the three font images named after the language code and takes their sizes from
     * LevelData by language index; a slot whose image fails keeps its previous image and sizes.
     */
    public void loadFonts(int index)
    {
        for(int i = 0; i < 3; i++)
        {
            try
            {
                fontImages[i] = Image.createImage(new StringBuffer("/gamefont").append(i).append("__").append(languageNames[index]).append(".png").toString());
                fontWidths[i] = LevelData.fontWidthTable[index][i];
                fontHeights[i] = LevelData.fontHeightTable[index][i];
            }
            catch(Exception exception) {}
        }
    }

    /**
     * Same lookup as loadDemoInfo, fixed to the en keys.
     */
    public void loadDefaultDemoInfo()
    {
        demoMsg = null;
        demoUrl = null;
        try
        {
            demoStream = new DataInputStream(getClass().getResourceAsStream("/lang"));
            int count = demoStream.readShort();
            while(count-- >= 0)
                demoStream.skipBytes(demoStream.readShort());
            String msgKey = "demoMsg__en";
            String urlKey = "demoURL__en";
            String key;
            do
            {
                key = demoStream.readUTF();
                if(msgKey.equals(key))
                {
                    demoMsg = demoStream.readUTF();
                } else
                if(urlKey.equals(key))
                {
                    demoUrl = demoStream.readUTF();
                    demoUrl = demoUrl.substring(demoUrl.indexOf(124) + 1, demoUrl.length());
                }
            } while(key != null);
            return;
        }
        catch(Exception exception) {}
        finally
        {
            try
            {
                demoStream.close();
            }
            catch(Exception exception) {}
        }
    }
}
