/*
 * Runs the screens of a MIDP game around one integer, state. runState applies a state's entry
 * setup: the row count in lastItem, the soft-key labels and a few actor animations. It then calls
 * enterScreen, which rebuilds the canvas's touch areas from that setup, and the per-screen draw
 * methods paint from the canvas's sprites, text table and game mode. All text goes through
 * drawGlyphs, which cuts glyphs from bitmap font sheets for Latin-script languages and uses the
 * small monospace system font for Greek, Russian and Chinese; drawWrappedText and drawTextBox
 * split long text into rows and share the scroll field with the menus. Loading and scene screens
 * count frames in introTimer, load one resource group on fixed frames and switch state themselves,
 * while saveLoad stores progress as one SaveStore record in a fixed field order.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen implements LevelData {
    /**
     * The owning canvas. Every screen here reads its texts, sprites, language code, game mode and
     * level from it, and key and touch input reach this class through its pendingKey value and its
     * touch-area table.
     */
    MainCanvas app;
    /**
     * Current screen number, starting at 11. runState, enterScreen, drawTextList, drawGlyphs and
     * both wrapping methods branch on it. The splash, loading and scene screens move it forward
     * themselves (to 1, 9, 17 or 8) and call runState after each change, so the entry setup always
     * follows the new value.
     */
    public int state = 11;
    public Image background;
    public int[][] cellX;
    public int[][] cellY;
    public SpritePart[] viewParts;
    public SpritePart[] backdropParts;
    public Image overlay;
    /**
     * drawPanelPart uses frames 0 and 1 of this sheet as the scroll marks, and drawNameField uses
     * frame 2 beside the name field, so it has to be set before those screens draw.
     */
    SpriteSheet viewSprite;
    /**
     * Loaded on frame 40 of drawLevelLoading, together with its parts.
     */
    SpriteSheet hudSprite;
    /**
     * Running score. In state 9 drawHud adds 100 to it on each count-up step; drawResults and
     * drawLevelComplete add their bonuses only to the total they display, not to this field.
     */
    long score = 0L;
    /**
     * count is the target of drawHud's count-up and progress the amount counted so far; each call
     * moves progress up by 100 until it reaches count.
     */
    int count;
    int progress;
    int limit;
    int ballsPopped;
    int popsThisTurn;
    int tensionGauge;
    int flags = 0;
    int bonusCountdown = 154;
    int comboCount;
    /**
     * Best combo of the level. drawLevelComplete zeroes values of 2 or less, and both result
     * screens show it as a multiple of 1000.
     */
    int bestCombo;
    /**
     * Bonus points. drawHud's count-up adds to it outside state 9, and the level-complete total
     * includes it.
     */
    int bonus;
    int lives;
    int stage;
    int lastItem = 0;
    int selection = 0;
    /**
     * Shown as the level number in mode 2, and saved and restored with the profile.
     */
    public int difficulty = 1;
    /**
     * Set by drawHud: false while progress is still below a positive count, true once the count-up
     * has finished or count is zero or less.
     */
    boolean countUpDone = true;
    /**
     * Row offset of the state 23 list; each step moves every row up by one row pitch (lineHeight +
     * 40).
     */
    int scrollOffset;
    /**
     * Static scratch values shared by all instances. drawGlyphs sets charWidth and fontHeight to
     * the current font's cell size, and the wrapping methods overwrite them while measuring, so
     * they carry no lasting meaning between calls.
     */
    static int charWidth;
    static int fontHeight;
    /**
     * Extra height added to the 45 px (menus) or 40 px (level list) row pitch in drawTextList.
     * runState resets it to 0, and the wrapping methods set it to the font height, plus 10 in
     * state 12.
     */
    public static int lineHeight;
    /**
     * Multi-use cursor: the focused row for menus and lists, and the first visible row for the
     * wrapping methods, which clamp it to the text's row count. prevItem and nextItem compute its
     * next value.
     */
    public int scroll = 0;
    /**
     * lineAnchor, lineX and lineGap carry one wrapped row's anchor, x and row spacing into
     * drawGlyphs. lineGap survives between calls and is set again only for some fonts.
     */
    int lineAnchor = 20;
    int lineX = 10;
    int lineGap = 18;
    int lineBase = 0;
    int headingHighlight = 0;
    /**
     * Index of the last row found by the last drawWrappedText call, so the text had lineCount + 1
     * rows; -1 before any call.
     */
    int lineCount = -1;
    /**
     * Characters per forced break when Chinese text is wrapped; drawWrappedText sets it to 8 or 11
     * on every Chinese call.
     */
    int wrapWidth = 8;
    /**
     * Play time kept by tickTimer. drawLevelComplete shows it and subtracts it, in whole seconds,
     * from the level total.
     */
    int hours = 0;
    int minutes = 0;
    int seconds = 0;
    int hundredths = 0;
    /**
     * Frame counter of the splash, start and level loading screens; each of them advances or
     * resets it and loads resources on fixed values of it.
     */
    public int introTimer = 0;
    SpriteSheet splashSheet;
    /**
     * Ten spark actors on the splash sheet, built on splash frame 10 and relaunched in turn by
     * drawStart and drawLevelLoading through sparkIndex.
     */
    Actor[] actors;
    /**
     * Extra animated actor on the tile sheet, created on frame 5 of drawStart for the scenes that
     * use one; drawIntro moves it by its own per-frame offsets.
     */
    Actor actorFx;
    int pulse = 0;
    int pulseB = 0;
    int pulseC = 0;
    int pulseD = 0;
    int pulseE = 0;
    int pulseF = 0;
    boolean busy;
    /**
     * Which of the five digitCells actors the background animation launches next; cycles 0..4.
     */
    int spriteIndex;
    SpriteSheet tileSheet;
    SpriteSheet pieceSheet;
    SpriteSheet backdropSheet;
    SpriteSheet cursorSheet;
    SpriteSheet hintSheet;
    SpriteSheet sceneSheet;
    SpriteSheet extraSheet;
    public int actorX;
    public int actorY;
    /**
     * Step of the current scene. drawIntro and drawCutScene read it and advance it on timer
     * thresholds, and runState picks the state 17 soft keys from it.
     */
    public byte phase = 0;
    /**
     * Index of the text shown in the scene's speech box, chosen from phase and level.
     */
    int animText = -1;
    /**
     * Subtracted from 140 to give the scene text width, so 65 gives 75 px.
     */
    int textY = 65;
    SpritePart[] tileParts;
    SpritePart[] pieceParts;
    SpritePart[] sceneParts;
    /**
     * Notice that drawEnterNameNotice shows; nameNoticeTicks counts the calls it has been visible,
     * up to nameNoticeFrames.
     */
    boolean nameNoticeShowing = false;
    int nameNoticeTicks = 0;
    int nameNoticeFrames = 20;
    /**
     * While true, drawLoadGameSlots shows the empty-slot notice; drawEmptySlotNotice clears it
     * after 30 calls using hintTicks.
     */
    boolean showHint;
    int hintTicks;
    /**
     * Frame counter for the spawn timing of the background and spark animations. The background
     * screens wrap it after 201, the loading screens after 121.
     */
    int animTick = 0;
    /**
     * Next spark actor to relaunch, 0..9.
     */
    byte sparkIndex;
    int[][] positions;
    int cols;
    int minX;
    int maxX;
    int stateIdle;
    int stateWait;
    int stateAsk;
    int stateOk;
    int stateDone;
    int stateZero;
    int stateOne;
    /**
     * Five ints saved and restored with the profile and cleared by resetGame.
     */
    int[] unlocked;
    public byte prevUnlockFrame;
    /**
     * Picks the backdrop branch in loadSprites for mode 2; both loading screens set it to 0 before
     * calling loadSprites in that mode.
     */
    public byte tierIndex;
    public int selectedLanguage;
    String[] languageNames;
    boolean menuReady;
    String[] languageDisplayNames;
    /**
     * Row labels for drawLanguagePick, filled in the order of app.languageNames. There are 18
     * slots, so app.languageTotal may be at most 18.
     */
    String[] languageRowLabels;
    int flagSize;
    int flagCount;
    boolean hasFlag;
    /**
     * Highest world button on offer in the world pick, derived in runState from
     * storyLevelsCleared; drawWorldUnlocked also uses it to pick its image and name text.
     */
    int lastOpenWorld;
    /**
     * Story levels cleared; saved with the profile and reset by resetGame.
     */
    int storyLevelsCleared;
    /**
     * Saved scroll of the world pick, restored on entering state 22.
     */
    int worldPickScroll;
    int[][] buttonPos;
    /**
     * Focused world button. It selects which tileCells actor drawWorldPick animates and which
     * caption Greek and Russian show.
     */
    public int focusButton;
    /**
     * While set, the name field shows the busy message and a left-soft or fire press starts no
     * notice. updateInput clears it when a clear key leaves the cursor on the first cell.
     */
    boolean busyFlag;
    /**
     * True after Up or Down put a letter in the cursor cell. On the next blink restart updateInput
     * then moves the cursor right if the next cell is blank.
     */
    boolean typing;
    int repeatTicks;
    /**
     * Character code the Up/Down cycle is on; 45 ('-') stands for a blank cell, which the buffer
     * holds as '<'.
     */
    int currentChar;
    /**
     * Number of blank cells captureName found in the last captured name; -1 before any capture.
     */
    int blankCount;
    String activePlayerName;
    /**
     * Six '<' cells: the value of a slot with no name, also the shape of the starting name buffer.
     */
    String emptyName;
    /**
     * Names of the three save slots, read and written by saveLoad.
     */
    String[] names;
    String[] savedNames;
    public int slot;
    public int lastUsedSlot;
    public int cursorBlink;
    public int cursorPos;
    public int cursorState;
    public String alphabet;
    /**
     * Name being edited, six characters. '<' marks a blank cell, and clear deletes one cell and
     * appends '<', so the length stays at six.
     */
    public StringBuffer nameBuffer;
    public byte charIndex;
    byte charDelay;
    byte charCursor;
    byte charRepeat;
    /**
     * bonusKind and bonusLevelIndex are rolled on frame 25 of drawLevelLoading.
     */
    int bonusKind;
    int bonusLevelIndex;
    /**
     * Per-cell data for the play field in four layers. The pools are built on frame 20 of
     * drawLevelLoading as 77 rows of one Cell each, the same count as the 11 rows by 7 columns
     * layoutCells positions; the piece arrays hold one Cell per layer.
     */
    Cell[][] baseCells;
    Cell[][] leftCells;
    Cell[][] centreCells;
    Cell[][] rightCells;
    Cell[][] baseCellPool;
    Cell[][] leftCellPool;
    Cell[][] centreCellPool;
    Cell[][] rightCellPool;
    Cell[][] pieceBaseCells;
    Cell[][] pieceLeftCells;
    Cell[][] pieceCentreCells;
    Cell[][] pieceRightCells;
    /**
     * setSoftKeys clears both soft keys first whenever this is 0 or more; it starts at -1.
     */
    int levelCount;
    String playerName;
    String levelOrder;
    /**
     * Soft-key label indexes into app.fontTiles, or -1 for no key. setSoftKeys fills them, and
     * enterScreen sizes the two soft-key touch areas from those labels.
     */
    int leftButton;
    int rightButton;
    /**
     * Scene-seen flags, saved and restored by saveLoad in a fixed order and cleared by resetGame.
     */
    public boolean sceneSeenLevel1;
    public boolean sceneSeenLevel0;
    public boolean sceneSeenLevel5;
    public boolean sceneSeenLevel8;
    public boolean sceneSeenLevel18;
    public boolean sceneSeenLevel14;
    public boolean sceneSeenArcade;
    public boolean sceneSeenPuzzle;
    public boolean sceneSeenLevel12;
    /**
     * Set once a save has been written; drawContinueMenu then lists one more row, starting at text
     * 72 instead of 73.
     */
    boolean hasSave;
    boolean hasProfile;
    boolean markA;
    /**
     * gameLoaded and freshProfile decide how many rows runState gives the state 24 menu and which
     * texts drawGameModeMenu lists.
     */
    boolean gameLoaded;
    boolean freshProfile;
    int introTick; // bonus-scene intro counter: 0..30 intro, 31 waits for fire, 100..140 countdown, 141 play
    int savedTensionGauge; // tensionGauge saved at bonus-scene entry, restored on return
    int mainSelection; // main-menu scroll saved on confirm, restored when coming back
    int subSelection; // game-menu (state 26) scroll saved on confirm, restored when coming back
    int worldIndex; // chosen world; level = worldIndex * 5 + scroll
    int firstVisibleLanguage; // first visible row of the language list (states 39/46)
    int touchedIndex; // language row picked by touch, applied as scroll on the delayed confirm
    boolean nameEdited; // name-entry flag, only ever cleared
    int comboLevel; // turn total of the line bonus, picks combo icon 227 + comboLevel
    long startTime; // play start time, reset per level

    /**
     * Sets defaults and stores the canvas; no sheets, fonts or images load here. Those come later
     * from drawSplash, loadStep, drawStart and drawLevelLoading on their fixed frames.
     */
    public GameScreen(MainCanvas main) {
        positions = new int[][] { { 0, 0, 1, 0, 0 }, { 0, 0, 1, 0, 0 }, { 0, 0, 1, 0, 0 } };
        cols = 3;
        minX = -70;
        maxX = 310;
        stateIdle = 0;
        stateWait = 1;
        stateAsk = 2;
        stateOk = 3;
        stateDone = 4;
        stateZero = 0;
        stateOne = 1;
        unlocked = new int[5];
        prevUnlockFrame = 0;
        languageNames = new String[] { "English", "German", "French", "Spanish", "Italian", "Portugese", "Czech", "Polish", "Greek", "Russian", "Spanish", "Portugese", "Chinese(Simp)", "Chinese(Trad)" };
        // Nineteen labels in the order of drawLanguagePick's code chain: bp, cz, de, el, en, es,
        // fr, hr, hu, it, nl, pl, pt, ro, ru, sk, sn, zh-hans, zh-hant.
        languageDisplayNames = new String[] { "Brazilian Portuguese", "Czech", "German", "Greek", "English", "Spanish", "French", "Croatia", "Hungarian", "Italian", "Dutch", "Polish", "Portuguese", "Romania", "Russian", "Slovak", "Neutral Spanish", "Chinese Simplified", "Chinese Traditional" };
        languageRowLabels = new String[18];
        hasFlag = false;
        lastOpenWorld = 0;
        storyLevelsCleared = 0;
        worldPickScroll = 0;
        // One {x, y} pair per level-intro button; drawWorldPick adds 200 to x.
        buttonPos = new int[][] { { 33, 148 }, { 115, 167 }, { 200, 148 }, { 70, 265 }, { 168, 265 } };
        typing = false;
        repeatTicks = 0;
        // 45 is '-', the blank position of the Up/Down letter cycle.
        currentChar = 45;
        blankCount = -1;
        activePlayerName = "";
        emptyName = "<<<<<<";
        // All three slots start as the empty marker, and saveLoad later replaces them with stored
        // names.
        names = new String[] { emptyName, emptyName, emptyName };
        savedNames = new String[] { emptyName, emptyName, emptyName };
        slot = 0;
        lastUsedSlot = 0;
        cursorBlink = 0;
        alphabet = "_ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        charIndex = 0;
        charDelay = 0;
        charCursor = -1;
        charRepeat = 0;
        bonusKind = -1;
        bonusLevelIndex = -1;
        levelCount = -1;
        playerName = "";
        levelOrder = "";
        leftButton = -1;
        rightButton = -1;
        app = main;
    }

    /**
     * Applies the entry setup for the current state: lastItem, soft-key mode and a few actor
     * animations. enterScreen then builds the touch areas from the keys just chosen, so setSoftKeys
     * has to run before it.
     */
    public void runState() {
        switch (state) {
            case 0:
            case 8:
            case 16:
                clearSoftKeys();
                break;
            // Main menu: navDir goes back to 0 and that option actor restarts animation 7.
            // drawMainMenu shows the item text only while navDir is 0.
            case 1:
                lastItem = 6;
                setSoftKeys(1);
                app.navDir = 0;
                MainCanvas.optionCells[app.navDir].setAnimation(7);
                break;
            case 2:
                lastItem = 4;
                setSoftKeys(1);
                break;
            case 4:
                lastItem = 1;
                setSoftKeys(2);
                break;
            case 5:
            case 6:
                setSoftKeys(16);
                break;
            case 7:
                setSoftKeys(3);
                break;
            case 9:
                setSoftKeys(13);
                break;
            case 10:
                clearSoftKeys();
                break;
            case 11:
                setSoftKeys(3);
                break;
            // Every entry into state 12 restarts the two hudCellsA and five hudCellsB animations.
            case 12:
                busy = false;
                MainCanvas.hudCellsA[0].setAnimation(18);
                MainCanvas.hudCellsA[1].setAnimation(17);
                MainCanvas.hudCellsB[0].setAnimation(16);
                MainCanvas.hudCellsB[1].setAnimation(16);
                MainCanvas.hudCellsB[2].setAnimation(16);
                MainCanvas.hudCellsB[3].setAnimation(16);
                MainCanvas.hudCellsB[4].setAnimation(16);
                setSoftKeys(1);
                break;
            case 13:
                setSoftKeys(3);
                break;
            case 14:
                lastItem = 4;
                setSoftKeys(1);
                break;
            case 15:
                setSoftKeys(1);
                break;
            // Scene screen: level 0 runs phases up to 15, other scenes up to 3. Before that point
            // mode 8 applies (left 0, right 2), after it mode 14 (left 0, right 3). drawCutScene
            // calls runState after its phase jumps, so the keys follow; for example, level 5 at
            // phase 3 gets mode 14.
            case 17:
                if (app.level != 0 && phase < 3 || app.level == 0 && phase < 15) {
                    setSoftKeys(8);
                    break;
                }
                setSoftKeys(14);
                break;
            case 18:
                clearSoftKeys();
                break;
            case 19:
            case 47:
                setSoftKeys(3);
                break;
            // Restarts the name-notice counter so a notice from an earlier screen does not carry
            // over.
            case 20:
                nameNoticeTicks = 0;
                break;
            case 21:
                setSoftKeys(2);
                break;
            case 22:
                scroll = worldPickScroll;
                MainCanvas.tileCells[focusButton].setAnimation(0 + focusButton);
                // Integer division: storyLevelsCleared 12 gives lastOpenWorld 2, which means buttons 0..2, and
                // the selection starts on the highest one.
                lastOpenWorld = storyLevelsCleared / 5;
                lastItem = 5;
                selection = lastOpenWorld;
                setSoftKeys(2);
                break;
            case 23:
                scrollOffset = 0;
                // lastItem is levelIndex - 1. With no cells it becomes -1 and only the right soft key
                // is offered.
                lastItem = app.levelIndex - 1;
                if (app.levelIndex > 0) {
                    setSoftKeys(2);
                    break;
                }
                setSoftKeys(6);
                break;
            case 24:
                scroll = 0;
                worldPickScroll = 0;
                lastItem = 2;
                // freshProfile is tested after gameLoaded, so it wins when both are set. A non-null
                // extraInfo lowers each result by one page.
                if (gameLoaded) {
                    lastItem = 3;
                }
                if (freshProfile) {
                    lastItem = 2;
                }
                if (app.publisherLink != null) {
                    lastItem = 1;
                    if (gameLoaded) {
                        lastItem = 2;
                    }
                    if (freshProfile) {
                        lastItem = 1;
                    }
                }
                setSoftKeys(2);
                break;
            // lastItem ends at 1, so enterScreen builds two row areas; hasProfile is set just by
            // entering this state.
            case 25:
                hasProfile = true;
                lastItem = 2;
                lastItem = 1;
                setSoftKeys(2);
                break;
            case 26:
                lastItem = 1;
                setSoftKeys(2);
                break;
            case 29:
                lastItem = 2;
                setSoftKeys(2);
                break;
            case 30:
                lastItem = 2;
                setSoftKeys(2);
                break;
            case 31:
                // An empty slot still holds the six-'<' marker; scroll is the slot being named.
                if (names[scroll].equals(emptyName)) {
                    setSoftKeys(2);
                    break;
                }
                setSoftKeys(1);
                break;
            case 32:
                setSoftKeys(3);
                break;
            // Restarts the world-open animation that drawWorldUnlocked plays.
            case 33:
                MainCanvas.worldOpenCells[0].setAnimation(5);
                setSoftKeys(1);
                break;
            case 34:
                setSoftKeys(1);
                break;
            case 35:
                setSoftKeys(3);
                break;
            case 36:
                setSoftKeys(1);
                break;
            case 37:
                setSoftKeys(6);
                break;
            case 38:
                setSoftKeys(6);
                break;
            case 39:
                setSoftKeys(2);
                break;
            case 40:
                MainCanvas.hudCellsA[0].setAnimation(18);
                MainCanvas.hudCellsA[1].setAnimation(17);
                setSoftKeys(1);
                break;
            case 43:
                setSoftKeys(6);
                break;
            case 44:
            case 45:
                setSoftKeys(2);
                break;
            default:
                break;
        }
        // enterScreen reads the lastItem, leftButton and rightButton values set above, so it has
        // to come after the switch.
        enterScreen(state);
        // Cleared so the next menu draw uses the plain row pitch until a wrapping method sets it
        // again.
        lineHeight = 0;
    }

    /**
     * Draws the two scroll marks. Kind 3 (frame 1) is drawn when more rows lie below, kind 2
     * (frame 0) when rows lie above; any other kind draws nothing.
     */
    public void drawPanelPart(Graphics g, int kind, int x, int y) {
        if (kind == 2) {
            viewSprite.paintFrame(g, 0, x, y, 0);
        } else if (kind == 3) {
            viewSprite.paintFrame(g, 1, x, y, 0);
        }
    }

    /**
     * Draws the level label and number, and runs one step of the score count-up. The number is
     * level % 5 + 1 in mode 0 (level 7 shows 3), cursor + 1 in mode 1 and difficulty in mode 2.
     * Bitmap languages draw text 167 as the label; system-font languages show only the number, 23
     * px lower.
     */
    public void drawHud(Graphics g) {
        int pad = 0;
        if (app.languageCode.equals("el")
                || app.languageCode.equals("ru")
                || app.languageCode.equals("zh-hans")
                || app.languageCode.equals("zh-hant")) {
            g.setColor(0x7FEACD);
            pad = 11;
        }
        int levelNum = app.level % 5 + 1;
        if (app.gameMode == 0) {
            if (!app.languageCode.equals("el")
                    && !app.languageCode.equals("ru")
                    && !app.languageCode.equals("zh-hans")
                    && !app.languageCode.equals("zh-hant")) {
                drawGlyphs(g, app.getText(167), 270, 40, Graphics.BASELINE | Graphics.LEFT, 2);
            }
            if (!app.languageCode.equals("el")
                    && !app.languageCode.equals("ru")
                    && !app.languageCode.equals("zh-hans")
                    && !app.languageCode.equals("zh-hant")) {
                drawGlyphs(g, new StringBuffer().append(levelNum).toString(), 285, 71, Graphics.TOP | Graphics.BASELINE, 2);
            } else {
                drawGlyphs(g, new StringBuffer().append(levelNum).toString(), 285, 94, Graphics.TOP | Graphics.BASELINE, 2);
            }
        } else if (app.gameMode == 1) {
            if (!app.languageCode.equals("el")
                    && !app.languageCode.equals("ru")
                    && !app.languageCode.equals("zh-hans")
                    && !app.languageCode.equals("zh-hant")) {
                drawGlyphs(g, app.getText(167), 270, 40, Graphics.BASELINE | Graphics.LEFT, 2);
            }
            if (!app.languageCode.equals("el")
                    && !app.languageCode.equals("ru")
                    && !app.languageCode.equals("zh-hans")
                    && !app.languageCode.equals("zh-hant")) {
                drawGlyphs(g, new StringBuffer().append(app.cursor + 1).toString(), 285, 71, Graphics.TOP | Graphics.BASELINE, 2);
            } else {
                drawGlyphs(g, new StringBuffer().append(app.cursor + 1).toString(), 285, 94, Graphics.TOP | Graphics.BASELINE, 2);
            }
        } else if (app.gameMode == 2) {
            if (!app.languageCode.equals("el")
                    && !app.languageCode.equals("ru")
                    && !app.languageCode.equals("zh-hans")
                    && !app.languageCode.equals("zh-hant")) {
                drawGlyphs(g, app.getText(167), 270, 40, Graphics.BASELINE | Graphics.LEFT, 2);
            }
            if (!app.languageCode.equals("el")
                    && !app.languageCode.equals("ru")
                    && !app.languageCode.equals("zh-hans")
                    && !app.languageCode.equals("zh-hant")) {
                drawGlyphs(g, new StringBuffer().append(difficulty).toString(), 285, 71, Graphics.TOP | Graphics.BASELINE, 2);
            } else {
                drawGlyphs(g, new StringBuffer().append(difficulty).toString(), 285, 94, Graphics.TOP | Graphics.BASELINE, 2);
            }
        }
        // One count-up step per call: while progress is below a positive count it grows by 100,
        // and the same 100 goes to score in state 9 or to bonus elsewhere. Steps are whole
        // hundreds, so count 250 takes three calls and adds 300.
        if (state == 9) {
            if (progress < count && count > 0) {
                countUpDone = false;
                progress += 100;
                score = score + 100;
            } else {
                countUpDone = true;
            }
        } else {
            if (progress < count && count > 0) {
                countUpDone = false;
                if (progress < count) {
                    progress += 100;
                    bonus += 100;
                }
            } else {
                countUpDone = true;
            }
        }
        // State 9 shows text 168 with score, state 18 shows it with bonus, and other states show
        // neither.
        if (state == 9) {
            if (!app.languageCode.equals("el")
                    && !app.languageCode.equals("ru")
                    && !app.languageCode.equals("zh-hans")
                    && !app.languageCode.equals("zh-hant")) {
                drawGlyphs(g, app.getText(168), 70, 300, Graphics.BASELINE | Graphics.LEFT, 2);
            } else {
                drawGlyphs(g, app.getText(168), 59, 332, Graphics.BASELINE | Graphics.LEFT, 2);
            }
            if (!app.languageCode.equals("el")
                    && !app.languageCode.equals("ru")
                    && !app.languageCode.equals("zh-hans")
                    && !app.languageCode.equals("zh-hant")) {
                drawGlyphs(g, new StringBuffer().append(score).toString(), 124, 300 + pad, Graphics.TOP | Graphics.BASELINE, 2);
            } else {
                drawGlyphs(g, new StringBuffer().append(score).toString(), 131, 312, Graphics.TOP | Graphics.LEFT, 2);
            }
        } else if (state == 18) {
            if (!app.languageCode.equals("el")
                    && !app.languageCode.equals("ru")
                    && !app.languageCode.equals("zh-hans")
                    && !app.languageCode.equals("zh-hant")) {
                drawGlyphs(g, app.getText(168), 70, 300, Graphics.BASELINE | Graphics.LEFT, 2);
            } else {
                drawGlyphs(g, app.getText(168), 59, 332, Graphics.BASELINE | Graphics.LEFT, 2);
            }
            if (!app.languageCode.equals("el")
                    && !app.languageCode.equals("ru")
                    && !app.languageCode.equals("zh-hans")
                    && !app.languageCode.equals("zh-hant")) {
                drawGlyphs(g, new StringBuffer().append(bonus).toString(), 124, 300 + pad, Graphics.TOP | Graphics.BASELINE, 2);
            } else {
                drawGlyphs(g, new StringBuffer().append(bonus).toString(), 131, 312, Graphics.TOP | Graphics.LEFT, 2);
            }
        }
    }

    /**
     * Draws a screen heading with arrowCells[1] behind it. x places both; the heights are fixed:
     * the actor at 20 plus its animation offset, the text at 14 for bitmap fonts or 33 for the
     * system font, in font 1.
     */
    private void drawLabel(Graphics g, String text, int x, int y, int align) {
        int ty = 28;
        MainCanvas.arrowCells[1].update(app.tickCount);
        MainCanvas.arrowCells[1].setX(x + MainCanvas.arrowCells[1].getDx());
        MainCanvas.arrowCells[1].setY(20 + MainCanvas.arrowCells[1].getDy());
        MainCanvas.arrowCells[1].paint(g);
        if (!app.languageCode.equals("el")
                && !app.languageCode.equals("ru")
                && !app.languageCode.equals("zh-hans")
                && !app.languageCode.equals("zh-hant")) {
            drawGlyphs(g, text, x, 14, align, 1);
        } else {
            drawGlyphs(g, text, x, 33, align, 1);
        }
    }

    /**
     * Draws the rows for texts first..last, with focus counted from first (focus 0 is text first).
     * State 1 draws only the focused text as one carousel item, state 23 draws the level list with
     * icons and scrollOffset, and every other state draws a plain vertical list with an arrow on
     * the focused row.
     */
    private void drawTextList(Graphics g, int first, int last, int align, int focus) {
        int xStart = 0;
        int itemX = 320;
        int yy = 85;
        // itemX is the text x: 20 in state 12, 320 otherwise.
        if (state == 12) {
            itemX = 20;
        }
        if (state == 29) {
            itemX = 320;
        }
        if (state != 1) {
            if (state == 23) {
                // Level list: rows are 40 + lineHeight apart, starting at selY. With lineHeight 0
                // and scrollOffset 0, the fourth row sits at 70 + 3 × 40 = 190. Rows outside
                // 50..329 are skipped.
                int selY = 70;
                int ypitch = 40;
                if (app.languageCode.equals("el")
                        || app.languageCode.equals("ru")
                        || app.languageCode.equals("zh-hans")
                        || app.languageCode.equals("zh-hant")) {
                    selY = 74;
                }
                for (int i = first; i <= last; i++) {
                    int y = selY + (i - first - scrollOffset) * (lineHeight + ypitch);
                    final boolean onScreen = y > 49 && y < 330;
                    final String txt = app.texts[i];

                    // Backdrop frame at x 335: 44 for the focused row if it is unlocked (index
                    // below app.levelIndex), 13 otherwise. When focus is above 6 the frame is
                    // shifted up by scrollOffset rows, as the text is.
                    if (focus == i - first && i - first < app.levelIndex) {
                        if (focus > 6) {
                            if (onScreen) {
                                app.smallSprite.paintFrame(g, 44, 335, selY + (i - first) * (lineHeight + ypitch) - scrollOffset * (lineHeight + ypitch), 0);
                            }
                        } else {
                            if (onScreen) {
                                app.smallSprite.paintFrame(g, 44, 335, selY + (i - first) * (lineHeight + ypitch), 0);
                            }
                        }
                    } else if (focus > 6) {
                        if (onScreen) {
                            app.smallSprite.paintFrame(g, 13, 335, selY + (i - first) * (lineHeight + ypitch) - scrollOffset * (lineHeight + ypitch), 0);
                        }
                    } else {
                        if (onScreen) {
                            app.smallSprite.paintFrame(g, 13, 335, selY + (i - first) * (lineHeight + ypitch), 0);
                        }
                    }

                    // Status icon at x 170. Unlocked rows show 42, 41 or 40 for colBestStars 0, 1
                    // or 2 when colSolved is 1, otherwise 38; rows at or past levelIndex show 39.
                    if (i - first < app.levelIndex) {
                        if (focus > 6) {
                            if (onScreen) {
                                if (app.levelTable[i - first][app.colSolved] == 1) {
                                    if (app.levelTable[i - first][app.colBestStars] == 0) {
                                        app.smallSprite.paintFrame(g, 42, 170, selY + (i - first) * (lineHeight + ypitch) - scrollOffset * (lineHeight + ypitch), 0);
                                    } else if (app.levelTable[i - first][app.colBestStars] == 1) {
                                        app.smallSprite.paintFrame(g, 41, 170, selY + (i - first) * (lineHeight + ypitch) - scrollOffset * (lineHeight + ypitch), 0);
                                    } else if (app.levelTable[i - first][app.colBestStars] == 2) {
                                        app.smallSprite.paintFrame(g, 40, 170, selY + (i - first) * (lineHeight + ypitch) - scrollOffset * (lineHeight + ypitch), 0);
                                    }
                                } else {
                                    app.smallSprite.paintFrame(g, 38, 170, selY + (i - first) * (lineHeight + ypitch) - scrollOffset * (lineHeight + ypitch), 0);
                                }
                            }
                        } else {
                            if (onScreen) {
                                if (app.levelTable[i - first][app.colSolved] == 1) {
                                    if (app.levelTable[i - first][app.colBestStars] == 0) {
                                        app.smallSprite.paintFrame(g, 42, 170, selY + (i - first) * (lineHeight + ypitch) - scrollOffset * (lineHeight + ypitch), 0);
                                    } else if (app.levelTable[i - first][app.colBestStars] == 1) {
                                        app.smallSprite.paintFrame(g, 41, 170, selY + (i - first) * (lineHeight + ypitch) - scrollOffset * (lineHeight + ypitch), 0);
                                    } else if (app.levelTable[i - first][app.colBestStars] == 2) {
                                        app.smallSprite.paintFrame(g, 40, 170, selY + (i - first) * (lineHeight + ypitch) - scrollOffset * (lineHeight + ypitch), 0);
                                    }
                                } else {
                                    app.smallSprite.paintFrame(g, 38, 170, selY + (i - first) * (lineHeight + ypitch), 0);
                                }
                            }
                        }
                    } else {
                        if (focus > 6) {
                            if (onScreen) {
                                app.smallSprite.paintFrame(g, 39, 170, selY + (i - first) * (lineHeight + ypitch) - scrollOffset * (lineHeight + ypitch), 0);
                            }
                        } else {
                            if (onScreen) {
                                app.smallSprite.paintFrame(g, 39, 170, selY + (i - first) * (lineHeight + ypitch), 0);
                            }
                        }
                    }

                    // Text sits 6 px above the row y for bitmap fonts and 10 px below it for the
                    // system font.
                    if (onScreen) {
                        if (!app.languageCode.equals("el")
                                && !app.languageCode.equals("ru")
                                && !app.languageCode.equals("zh-hans")
                                && !app.languageCode.equals("zh-hant")) {
                            drawGlyphs(g, txt, itemX + 15, selY + (i - first - scrollOffset) * (lineHeight + ypitch) - 8 + 2, align, 0);
                        } else {
                            drawGlyphs(g, txt, itemX + 15, selY + (i - first - scrollOffset) * (lineHeight + ypitch) + 10, align, 0);
                        }
                    }
                    // The scroll marks are redrawn for each row while at least one level is
                    // unlocked.
                    if (scrollOffset <= 5 && app.levelIndex > 0) {
                        drawPanelPart(g, 3, 307, 340);
                    }
                    if (scrollOffset >= 0 && app.levelIndex > 0) {
                        drawPanelPart(g, 2, 320, 340);
                    }
                }
                return;
            }
            // Plain list: rows are 45 + lineHeight apart from 85, so with lineHeight 0 the third
            // row (i - first = 2) is at 175; the text is lifted 24 px (bitmap) or 5 px (system
            // font) from there.
            for (int i = first; i <= last; i++) {
                String txt = app.texts[i];

                // States 29 and 30 list the save-slot names instead of texts; first..last are then
                // slot numbers, so they must stay within 0..2.
                if (state == 30 || state == 29) {
                    txt = names[i];
                    if (app.languageCode.equals("el")
                            || app.languageCode.equals("ru")
                            || app.languageCode.equals("zh-hans")
                            || app.languageCode.equals("zh-hant")) {
                        // the system font shows empty name slots as dashes
                        StringBuffer iString = new StringBuffer(txt);
                        for (int jk = 0; jk < iString.length(); jk++) {
                            if (iString.charAt(jk) == '<') {
                                iString.setCharAt(jk, '-');
                            }
                        }
                        txt = iString.toString();
                    }
                }
                // Toggle rows: texts 63 and 28 get the sound word appended, texts 30 and 64 the
                // hint word; each word is text 70 when on and text 71 when off.
                if (i == 63 || i == 28) {
                    txt = txt + " " + app.texts[70 + (app.soundEnabled ? 0 : 1)];
                }
                if (i == 30 || i == 64) {
                    txt = txt + " " + app.texts[70 + (app.hintOn ? 0 : 1)];
                }
                if (app.languageCode.equals("el")
                        || app.languageCode.equals("ru")
                        || app.languageCode.equals("zh-hans")
                        || app.languageCode.equals("zh-hant")) {
                    // Bitmap glyphs treat y as their top, while system text with anchor BASELINE | HCENTER sits on
                    // y as its baseline, hence the different lifts.
                    drawGlyphs(g, txt, itemX, 85 + (i - first) * (lineHeight + 45) - 5, align, 0);
                } else {
                    drawGlyphs(g, txt, itemX, 85 + (i - first) * (lineHeight + 45) - 24, align, 0);
                }
                // The focused row gets the animated arrow at x 140; the other rows get the still
                // frame 12 there.
                if (focus == i - first) {
                    MainCanvas.arrowCells[0].update(app.tickCount);
                    MainCanvas.arrowCells[0].setX(140);
                    MainCanvas.arrowCells[0].setY(85 + (i - first) * (lineHeight + 45));
                    MainCanvas.arrowCells[0].paint(g);
                } else {
                    app.smallSprite.paintFrame(g, 12, 140, 85 + (i - first) * (lineHeight + 45), 0);
                }
                // With a publisher link, state 24 marks text 19's row with frame 39 at x 220.
                if (state == 24) {
                    if (app.publisherLink != null) {
                        if (i == 19) {
                            app.smallSprite.paintFrame(g, 39, 220, 85 + (i - first) * (lineHeight + 45) + 5, 0);
                        }
                    }
                }
            }
            return;
        }
        // State 1 draws only text first + focus, at y 267 (287 for system fonts), and only while
        // navDir is 0; text 67 gets the sound word appended.
        int v = 265;
        if (app.languageCode.equals("el")
                || app.languageCode.equals("ru")
                || app.languageCode.equals("zh-hans")
                || app.languageCode.equals("zh-hant")) {
            v = 285;
        }
        int textIdx = first + focus;
        String txt = app.texts[textIdx];

        if (textIdx == 67) {
            txt = txt + " " + app.getText(70 + (app.soundEnabled ? 0 : 1));
        }

        if (app.navDir == 0) {
            drawGlyphs(g, txt, itemX, v + 2, align, 0);
        }
    }

    /**
     * Wraps and draws text like drawWrappedText, but stops measuring once enough rows beyond
     * scroll are found and makes no language adjustments; drawAbout uses it for Greek. Fonts 0 and
     * 2 set the row gap to 20, other fonts keep the previous gap.
     */
    public void drawTextBox(Graphics g, String text, int x, int width, int maxLines, int y, int anchor, int unused, int font) {
        if (scroll < 0) {
            scroll = 0;
        }
        headingHighlight = 0;
        charWidth = 0;
        // fontHeight ends as 12, so lineHeight becomes 12, or 22 in state 12.
        fontHeight = app.font.getHeight();
        fontHeight = 12;
        if (font == 2) {
            lineGap = 20;
        }
        if (font == 0) {
            lineGap = 20;
        }
        if (state == 17 || state == 18) {
            lineHeight = fontHeight;
        } else {
            if (state == 12) {
                lineHeight = fontHeight + 10;
            } else {
                lineHeight = fontHeight;
            }
        }
        int b = -1;
        char[] chars = text.toCharArray();
        int length = text.length();
        // One break slot per possible row plus a margin: 300 chars at width 300 give 7 + 200 = 207
        // slots; ai, one shorter, holds each row's pixel width.
        int[] breaks = new int[(length * 7 / width) + 200];
        int[] ai = new int[breaks.length - 1];
        breaks[0] = -1;
        int i = breaks[scroll] + 1;
        int linePx = 0;

        // Same word-fitting steps as drawWrappedText, measured with glyphWidth only.
        while (i < length) {
            charWidth = glyphWidth(chars[i], font);
            if (chars[i] != 32 && chars[i] != '^') {
                linePx += charWidth;
            }
            if (i == length - 1 || chars[i] == 32 || chars[i] == '^') {
                if (b == -1 || ai[b] + linePx + 8 > width) {
                    b++;
                } else {
                    ai[b] += charWidth;
                }
                ai[b] += linePx;
                breaks[b + 1] = (i == length - 1) ? i + 1 : i;
                linePx = 0;
                if (chars[i] == '^') {
                    chars[i] = 32;
                    b++;
                }
            }
            // Stops scanning once the row index is more than maxLines past scroll, since later
            // rows cannot be shown.
            if (b - maxLines > scroll) {
                break;
            }
            i++;
        }

        StringBuffer sb = new StringBuffer(0);

        if (scroll < 0) {
            scroll = 0;
        }
        // Clamps scroll so the last window ends on the last row: 13 rows (b = 12) with maxLines 10
        // allow scroll 0..2, and text that fits resets it to 0.
        if (b >= maxLines) {
            if (scroll >= b - maxLines) {
                scroll = b - maxLines;
            }
        } else {
            scroll = 0;
        }
        lineAnchor = 20;
        lineX = x;
        i = scroll;

        // Draws rows scroll..scroll + maxLines, that is maxLines + 1 rows, lineGap apart from y +
        // 3; indexes past the last row are skipped.
        while (i <= scroll + maxLines) {
            if (anchor == -1) {
                int defaultAnchor = 1;
                lineAnchor = 20;
            }
            // TOP | HCENTER ends as 65, which is BASELINE | HCENTER, the anchor drawGlyphs centres
            // on lineX.
            if (anchor == (Graphics.TOP | Graphics.HCENTER)) {
                lineAnchor = 17;
                lineAnchor = 65;
            }
            if (anchor == (Graphics.TOP | Graphics.LEFT)) {
                lineAnchor = 20;
            }
            if (i < b + 1 && i >= 0) {
                sb.setLength(0);
                sb.insert(0, text.substring(breaks[i] + 1, breaks[i + 1]));

                // States 5 and 43 force font 2 for every row.
                if (state == 5 || state == 43) {
                    font = 2;
                }

                if (sb.length() > 0) {
                    // A line starting with '~' is a heading. The marker is removed, the line is
                    // drawn in font 0 with margin 17, and headingHighlight 200 tells drawGlyphs to use
                    // the highlight colour for that one draw. The font change persists for the
                    // following lines of this call unless state 5 or 43 sets font 2 again.
                    if (sb.charAt(0) == '~') {
                        sb = sb.deleteCharAt(0);
                        headingHighlight = 200;
                        int highlighted = 1;
                        lineAnchor = 17;
                        font = 0;
                    } else {
                        int highlighted = 0;
                        headingHighlight = 0;
                    }
                    if (anchor == (Graphics.TOP | Graphics.HCENTER)) {
                        lineAnchor = 17;
                        lineAnchor = 65;
                    }
                    if (anchor == (Graphics.TOP | Graphics.LEFT)) {
                        lineAnchor = 20;
                    }
                }
                drawGlyphs(g, sb.toString(), lineX, y + (i - scroll) * lineGap + 3, lineAnchor, font);
            }
            i++;
        }

        // Scroll marks appear only when there are more rows than maxLines; states 17 and 18 put
        // them at y 130 instead of 340.
        if (b > maxLines) {
            g.setClip(0, 0, 640, 360);
            g.setColor(0xffffff);

            if (scroll < b - maxLines) {
                int jx = 307;
                int jy = 340;
                if (state == 18 || state == 17) {
                    jy = 130;
                }
                drawPanelPart(g, 3, 307, jy);
            }
            if (scroll > 0) {
                int jx = 320;
                int jy = 340;
                if (state == 18 || state == 17) {
                    jy = 130;
                }
                drawPanelPart(g, 2, 320, jy);
            }
        }
    }

    /**
     * Splits text into rows no wider than width and draws up to maxLines + 1 of them from row
     * scroll, then the scroll marks if rows stay hidden. Breaks fall at spaces and at '^', which
     * forces a new row, and rows starting with '~' become highlighted headings. The measuring pass
     * and the drawing pass share the breaks array: row j is text from breaks[j] + 1 up to breaks[j
     * + 1].
     */
    public void drawWrappedText(Graphics g, String text, int x, int width, int maxLines, int y, int anchor, int unused, int font) {
        headingHighlight = 0;
        charWidth = 0;
        fontHeight = app.font.getHeight();
        // System-font languages on the scene screens (17, 18) and on the state 9 intro overlays
        // get at most three rows, through maxLines 2.
        if ((app.languageCode.equals("el")
                || app.languageCode.equals("ru")
                || app.languageCode.equals("zh-hans")
                || app.languageCode.equals("zh-hant"))
                && (state == 18 || state == 17
                || (state == 9 && app.gameMode == 0 && app.storyIntroState == 1)
                || (state == 9 && app.gameMode == 1 && app.puzzleIntroState == 1))) {
            maxLines = 2;
        }
        // lineGap is a field kept between calls. Fonts 0 and 2 set it afresh here, and so does
        // font 100, which stands for font 0 in system-font languages. Any other font keeps the
        // previous value, and the += 8 below for system-font languages is then added on top of it.
        if (font == 2) {
            // Font 2 row gap: 14 for Czech, 12 for English and German, 13 for every other
            // language.
            if (!app.languageCode.equals("en") && !app.languageCode.equals("de") && !app.languageCode.equals("cz")) {
                lineGap = 13;
            } else if (app.languageCode.equals("cz")) {
                lineGap = 14;
            } else if (app.languageCode.equals("de")) {
                lineGap = 12;
            } else {
                lineGap = 12;
            }
        }
        if (font == 0 || font == 100) {
            lineGap = 18;
        }
        // lineHeight set here feeds later drawTextList pitches; this method's own rows are spaced
        // by lineGap.
        if (state == 17 || state == 18) {
            lineHeight = fontHeight;
        } else {
            if (state == 12) {
                lineHeight = fontHeight + 10;
            } else {
                lineHeight = fontHeight;
            }
        }
        int b = -1;
        if (app.languageCode.equals("zh-hans") || app.languageCode.equals("zh-hant")) {
            if (state == 18 || state == 17
                    || (state == 9 && app.gameMode == 0 && app.storyIntroState == 1)
                    || (state == 9 && app.gameMode == 1 && app.puzzleIntroState == 1)
                    || (headingHighlight == 200)) {
                // Chinese breaks every 8 characters on the result and cut-scene screens and every
                // 11 elsewhere. headingHighlight was zeroed at the top of this call.
                wrapWidth = 8;
            } else {
                wrapWidth = 11;
            }
            // Chinese text has no spaces, so break markers are inserted every few characters
            if (text.length() > wrapWidth && state != 5 && state != 43) {
                // Inserts '^' at wrapWidth, 2 × wrapWidth and so on in the growing buffer while
                // the position stays within the original length. Each insert shifts later text by
                // one, so 20 chars with wrapWidth 8 split into pieces of 8, 7 and 5.
                int g1 = wrapWidth;
                StringBuffer sb1 = new StringBuffer(text);
                do {
                    sb1.insert(g1, "^");
                    g1 += wrapWidth;
                } while (g1 <= text.length());
                text = sb1.toString();
            }
        }
        // System-font languages get 35 px more width and 8 px more row gap.
        if (app.languageCode.equals("el")
                || app.languageCode.equals("ru")) {
            width += 35;
            lineGap += 8;
        }
        if (app.languageCode.equals("zh-hans")
                || app.languageCode.equals("zh-hant")) {
            width += 35;
            lineGap += 8;
        }
        char[] chars = text.toCharArray();
        int length = text.length();
        int[] breaks;
        if (!app.languageCode.equals("el")
                && !app.languageCode.equals("ru")
                && !app.languageCode.equals("zh-hans")
                && !app.languageCode.equals("zh-hant")) {
            // Slots for the break indexes: length × 7 / width possible rows plus 200 spare; ai
            // holds each row's pixel width.
            breaks = new int[(length * 7 / width) + 200];
        } else {
            breaks = new int[length * 7 / width + 200];
        }

        int[] ai = new int[breaks.length - 1];
        breaks[0] = -1;
        int linePx = 0;
        // Word pass: linePx sums the widths of the current word. At a space, '^' or the last
        // character the word is placed, on row b if ai[b] + linePx + 8 fits width (the separator's
        // own width is added too), otherwise on a new row, and breaks[b + 1] records where row b
        // ends. At width 100 with a 4 px space, words of 40 and 30 px share row 0 (40 + 30 + 8 =
        // 78), and a following 50 px word needs 74 + 50 + 8 = 132, so it starts row 1.
        for (int i = 0; i < length; i++) {
            // Greek and Russian are measured with app.font, the face drawGlyphs sets. Other
            // languages use the bitmap table, where Chinese characters have no entry and so
            // measure 5 px each through the glyphWidth fallback.
            if (!app.languageCode.equals("ru")
                    && !app.languageCode.equals("el")) {
                charWidth = glyphWidth(chars[i], font);
            } else {
                charWidth = app.font.charWidth(chars[i]);
            }
            if (chars[i] != 32 && chars[i] != '^') {
                linePx += charWidth;
            }
            if (i == length - 1 || chars[i] == 32 || chars[i] == '^') {
                if (b == -1 || ai[b] + linePx + 8 > width) {
                    b++;
                } else {
                    ai[b] += charWidth;
                }
                ai[b] += linePx;
                breaks[b + 1] = (i == length - 1) ? i + 1 : i;
                linePx = 0;
                // '^' becomes a space in chars and b moves on, so the next word opens a new row.
                // The marker stays in text at breaks[b], which the + 1 of the substring start
                // skips.
                if (chars[i] == '^') {
                    chars[i] = 32;
                    b++;
                }
            }
        }
        // lineCount is the index of the last row, so the text has lineCount + 1 rows.
        lineCount = b;
        Object previous = null;
        StringBuffer sb = new StringBuffer(0);

        if (scroll < 0) {
            scroll = 0;
        }
        // Same clamp as drawTextBox: scroll may not pass b - maxLines, and text that fits resets
        // it to 0.
        if (b >= maxLines) {
            if (scroll >= b - maxLines) {
                scroll = b - maxLines;
            }
        } else {
            scroll = 0;
        }
        lineAnchor = 20;
        lineX = x;

        // Draws rows scroll..scroll + maxLines, lineGap apart from y + 3; the anchor is TOP | LEFT
        // unless anchor is TOP | HCENTER, which is centred on lineX.
        for (int j = scroll; j <= scroll + maxLines; j++) {
            if (anchor == -1) {
                int defaultAnchor = 1;
                lineAnchor = 20;
            }
            if (anchor == (Graphics.TOP | Graphics.HCENTER)) {
                lineAnchor = 17;
                lineAnchor = 65;
            }
            if (anchor == (Graphics.TOP | Graphics.LEFT)) {
                lineAnchor = 20;
            }
            if (j < b + 1 && j >= 0) {
                sb.setLength(0);
                sb.insert(0, text.substring(breaks[j] + 1, breaks[j + 1]));
                if (state == 5 || state == 43) {
                    font = 2;
                }

                if (sb.length() > 0) {
                    if (sb.charAt(0) == '~') {
                        sb = sb.deleteCharAt(0);
                        headingHighlight = 200;
                        int highlighted = 1;
                        lineAnchor = 17;
                        font = 0;
                    } else {
                        int highlighted = 0;
                        headingHighlight = 0;
                    }
                    if (anchor == (Graphics.TOP | Graphics.HCENTER)) {
                        lineAnchor = 17;
                        lineAnchor = 65;
                    }
                    if (anchor == (Graphics.TOP | Graphics.LEFT)) {
                        lineAnchor = 20;
                    }
                }
                drawGlyphs(g, sb.toString(), lineX, y + (j - scroll) * lineGap + 3, lineAnchor, font);
            }
        }
        // Scroll marks only on overflow. System-font languages on the scene screens and the story
        // intro overlay place them at x 147/160, y 180, instead of x 307/320, y 335.
        if (b > maxLines) {
            g.setClip(-200, 0, 840, 360);
            g.setColor(0xffffff);
            if (scroll < b - maxLines) {
                int y_ = 307;
                int y__ = 335;
                if ((app.languageCode.equals("el")
                        || app.languageCode.equals("ru")
                        || app.languageCode.equals("zh-hans")
                        || app.languageCode.equals("zh-hant")) && (state == 18 || state == 17 || (state == 9 && app.gameMode == 0 && app.storyIntroState == 1))) {
                    y_ = 147;
                    y__ = 180;
                }
                drawPanelPart(g, 3, y_, y__);
            }
            if (scroll > 0) {
                int y_ = 320;
                int y__ = 335;
                if ((app.languageCode.equals("el")
                        || app.languageCode.equals("ru")
                        || app.languageCode.equals("zh-hans")
                        || app.languageCode.equals("zh-hant")) && (state == 18 || state == 17 || (state == 9 && app.gameMode == 0 && app.storyIntroState == 1))) {
                    y_ = 160;
                    y__ = 180;
                }
                drawPanelPart(g, 2, y_, y__);
            }
        }
    }

    /**
     * Returns the font-sheet code for the accented capitals and the Spanish ¡ and ¿ the bitmap
     * fonts carry, and 0 for every other char. Callers subtract 32 as they do for ASCII: 'É' gives
     * 102, cell 70, which is column 70 % 13 = 5 and row 70 / 13 = 5 of the sheet.
     */
    int glyphIndex(char c, int arg1) {
        int charIndex = 0;
        char cRef = c;
        switch (c) {
            case '\u00C0':
                charIndex = 97;
                break;
            case '\u00C1':
                charIndex = 99;
                break;
            case '\u00C2':
                charIndex = 98;
                break;
            case '\u00C3':
                charIndex = 119;
                break;
            case '\u00C4':
                charIndex = 100;
                break;
            case '\u00E6':
                charIndex = 118;
                break;
            case '\u00C7':
                charIndex = 117;
                break;
            case '\u00C8':
                charIndex = 101;
                break;
            case '\u00C9':
                charIndex = 102;
                break;
            case '\u00CA':
                charIndex = 103;
                break;
            case '\u00CC':
                charIndex = 107;
                break;
            case '\u00CD':
                charIndex = 106;
                break;
            case '\u00CF':
                charIndex = 121;
                break;
            case '\u00D1':
                charIndex = 116;
                break;
            case '\u00D3':
                charIndex = 104;
                break;
            case '\u00D6':
                charIndex = 105;
                break;
            case '\u00D4':
                charIndex = 115;
                break;
            case '\u00D5':
                charIndex = 120;
                break;
            case '\u00D9':
                charIndex = 110;
                break;
            case '\u00DA':
                charIndex = 108;
                break;
            case '\u00DB':
                charIndex = 114;
                break;
            case '\u00DC':
                charIndex = 109;
                break;
            case '\u00DF':
                charIndex = 113;
                break;
            case '\u00A1':
                charIndex = 111;
                break;
            case '\u00BF':
                charIndex = 112;
                break;
            default:
                break;
        }
        return charIndex;
    }

    /**
     * Returns the advance of c in font i (0, 1 or 2) from LevelData.glyphWidths; fonts 1 and 2 are
     * one pixel narrower than the table. The cell index is c - 32 for ' ' to '`' and '{' to '~'
     * ('A' gives 33); lowercase letters fall through to index 0 and measure as a space. Chars
     * above '~' use glyphIndex - 32, which is -32 for unlisted chars, so the array access throws
     * and 5 is returned.
     */
    int glyphWidth(char c, int i) {
        int charIndex = 0;
        if (i == 0 || i == 1 || i == 2) {
            if (c == ' ') {
                charIndex = 0;
            } else if (c == '!') {
                charIndex = 1;
            } else if (c == '"') {
                charIndex = 2;
            } else if ((c >= '#' && c < 'a') || ((c >= '{') && (c <= '~'))) {
                charIndex = c - 32;
            }

            if (c > '~') {
                int base = 0;
                charIndex = glyphIndex(c, i) - 32;
            }
        }
        try {
            if (i == 0) {
                return LevelData.glyphWidths[i][charIndex];
            } else if (i == 1) {
                return LevelData.glyphWidths[i][charIndex] - 1;
            } else {
                return LevelData.glyphWidths[i][charIndex] - 1;
            }
        } catch (Exception e) {
            return 5;
        }
    }

    /**
     * Sums glyphWidth over the chars as given, without upper-casing; drawGlyphs passes the
     * upper-cased text, so the total matches its per-glyph advance.
     */
    int textWidth(String s, int arg1) {
        int textPixels = 0;
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char cRef = chars[i];
            if (arg1 == 1) {
                textPixels += glyphWidth(cRef, arg1);
            } else {
                textPixels += glyphWidth(cRef, arg1);
            }
        }
        return textPixels;
    }

    /**
     * Draws text with the bitmap fonts for Latin-script languages and with the small monospace
     * system font for Greek, Russian and Chinese. In the bitmap path y is the top of the glyph
     * row. Anchor TOP | RIGHT puts the right edge at x, BASELINE | HCENTER centres the text on x, and any other
     * value starts the text at x.
     */
    public final void drawGlyphs(Graphics g, String text, int x, int y, int anchor, int font) {
        if (!app.languageCode.equals("el")
                && !app.languageCode.equals("ru")
                && !app.languageCode.equals("zh-hans")
                && !app.languageCode.equals("zh-hant")) {
            String lastLetter = "";
            // Upper-casing maps lowercase onto the capital cells, since the sheets are laid out by
            // char code from 32.
            String caps = text.toUpperCase();
            char[] chars = caps.toCharArray();
            int totalWidth = textWidth(caps, font);
            int offsetX = 0;
            Image imgGfx = MainCanvas.fontImages[font];
            // charWidth and fontHeight size the clip cell; they come from the widths loadStep
            // stored, or straight from LevelData in state 20.
            charWidth = app.fontWidths[font];
            fontHeight = app.fontHeights[font];
            if (state == 20) {
                charWidth = LevelData.fontCellWidths[font][0];
                fontHeight = LevelData.fontCellHeights[font][0];
                imgGfx = MainCanvas.fontImages[font];
            }
            // Example: text 90 px wide at x 320 with BASELINE | HCENTER starts at 275.
            int startX = anchor == (Graphics.TOP | Graphics.RIGHT) ? x - totalWidth : anchor == (Graphics.BASELINE | Graphics.HCENTER) ? x - totalWidth / 2 : x;

            // each glyph is cut from a 13-column sheet by clipping
            for (int i = 0; i < chars.length; i++) {
                g.setClip(startX + offsetX, y, charWidth, fontHeight);
                int charIndex = glyphIndex(chars[i], font);
                if (chars[i] >= '\u00A1') {
                    // Shifts the whole sheet so the glyph's cell lands in the clip: code c uses
                    // column (c - 32) % 13 and row (c - 32) / 13, so 'A' (65) is column 7, row 2.
                    // Codes from ¡ up take their cell from glyphIndex.
                    g.drawImage(imgGfx, startX + offsetX - ((charIndex - 32) % 13) * charWidth, y - ((charIndex - 32) / 13) * fontHeight, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(imgGfx, startX + offsetX - ((chars[i] - 32) % 13) * charWidth, y - ((chars[i] - 32) / 13) * fontHeight, Graphics.TOP | Graphics.LEFT);
                }
                // The pen moves by the glyph's own width, not the cell width, which gives
                // proportional spacing.
                offsetX += glyphWidth(chars[i], font);
            }
            // Leaves a wide clip (x -200 to 640, full height) for whatever draws next.
            g.setClip(-200, 0, 840, 360);
            return;
        }
        // TOP | BASELINE is both at once: Graphics.drawString rejects that combination with
        // IllegalArgumentException, so it is replaced by BASELINE | HCENTER.
        if (anchor == (Graphics.TOP | Graphics.BASELINE)) {
            anchor = Graphics.BASELINE | Graphics.HCENTER;
        }
        // Menu and list states drop system-font text by 3 px.
        if (state == 24 || state == 14 || state == 25 || state == 30
                || state == 29 || state == 26 || state == 4
                || state == 12) {
            y += 3;
        }
        // app.font is reset to the small monospace face on every call. drawWrappedText
        // measures Greek and Russian with this same face.
        app.font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        // Colour: 0x7FEACD on the scene screens, the intro overlays, headings and the rest of
        // state 9, black elsewhere; font 100 is always black.
        if (state == 18 || state == 17
                || (state == 9 && app.gameMode == 0 && app.storyIntroState == 1)
                || (state == 9 && app.gameMode == 1 && app.puzzleIntroState == 1)
                || (headingHighlight == 200)) {
            g.setColor(0x7FEACD);
        } else {
            if (state == 9) {
                g.setColor(0x7FEACD);
            } else {
                g.setColor(0);
            }
        }
        if (font == 100) {
            g.setColor(0);
        }

        g.setFont(app.font);
        g.drawString(text, x, y, anchor);
        headingHighlight = 0;
    }

    /**
     * Previous row for scroll: clamps at 0 in states 20, 39 and 46, and wraps from 0 to max
     * elsewhere, so scroll 0 with max 4 gives 4.
     */
    public final int prevItem(int max) {
        if (state == 20 || state == 39 || state == 46) {
            if (scroll > 0) {
                return scroll - 1;
            }
            return 0;
        } else if (scroll > 0) {
            return scroll - 1;
        }
        return max;
    }

    /**
     * Next row for scroll: clamps at max in states 20, 39 and 46, and wraps from max to 0
     * elsewhere.
     */
    public final int nextItem(int max) {
        if (state == 20 || state == 39 || state == 46) {
            if (scroll < max) {
                return scroll + 1;
            }
            return max;
        } else if (scroll < max) {
            return scroll + 1;
        }
        return 0;
    }

    /**
     * Wrapping step on an explicit index: 0 goes to max.
     */
    public final int prevIndex(int max, int index) {
        if (index > 0) {
            return index - 1;
        }
        return max;
    }

    /**
     * Wrapping step on an explicit index: max goes to 0.
     */
    public final int nextIndex(int max, int index) {
        if (index < max) {
            return index + 1;
        }
        return 0;
    }

    /**
     * Advances the play clock by 6 hundredths per call, only in state 9. A second passes when
     * hundredths reaches 99 or more, which takes 17 calls (17 × 6 = 102), and the remainder is
     * dropped. The post-increment test turns second 59 into a new minute, and 60 minutes make an
     * hour.
     */
    public void tickTimer() {
        if (state == 9) {
            hundredths += 6;
            if (hundredths >= 99) {
                hundredths = 0;
                if (seconds++ >= 59) {
                    seconds = 0;
                    minutes++;
                }
                if (minutes >= 60) {
                    hours++;
                    minutes = 0;
                    seconds = 0;
                }
            }
        }
    }

    /**
     * Splash sequence of 91 frames (introTimer 0..90), with loading spread over fixed frames:
     * splash sheet at 10, language at 25, fonts at 35, background at 45. The ten actors built here
     * are the ones drawStart and drawLevelLoading later use for falling sparks, indexed 0..9.
     */
    public void drawSplash(Graphics g) {
        if (introTimer <= 90) {
            g.setColor(0x000000);
            g.fillRect(0, 0, app.screenWidth(), app.screenHeight());

            if (introTimer == 45) {
                background = ResourceLoader.loadImage(40961);
            }
            g.drawImage(background, app.screenWidth() >> 1, app.screenHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);

            // The null test keeps the sheet and the ten actors from being rebuilt if the splash
            // runs again.
            if (introTimer == 10 && splashSheet == null) {
                SpritePart[] parts = ResourceLoader.loadParts(15361);
                splashSheet = ResourceLoader.loadSheet(15360);
                splashSheet.setParts(parts);
                actors = new Actor[10];
                for (int i = 0; i < 10; i++) {
                    actors[0 + i] = new Actor();
                    actors[0 + i].setSheet(splashSheet);
                }
            }
            loadStep(introTimer);
            introTimer++;
        } else {
            background = null;
            introTimer = 0;
            state = 1;
            runState();
        }
    }

    /**
     * Loads on two fixed splash frames: 25 sets English, and 35 loads the three bitmap font sheets
     * with their cell sizes, then the default demo info. A font sheet that fails to load is
     * skipped without stopping the other two.
     */
    public void loadStep(int step) {
        if (step == 25) {
            app.setLanguage("en");
        }
        if (step == 35) {
            for (int i = 0; i < 3; i++) {
                try {
                    MainCanvas.fontImages[i] = Image.createImage(new StringBuffer("/gamefont").append(i).append("__").append("en").append(".png").toString());
                    app.fontWidths[i] = LevelData.fontCellWidths[0][i];
                    app.fontHeights[i] = LevelData.fontCellHeights[0][i];
                } catch (Exception e) {
                }
            }
            app.loadDefaultDemoInfo();
            return;
        }
    }

    /**
     * Pause list: texts 61..65, with 63 and 64 showing the sound and hint words.
     */
    public void drawPauseMenu(Graphics g) {
        drawBg(g);
        drawTextList(g, 61, 65, 65, scroll);
    }

    /**
     * Mode 2 shows the popped count, the combo line and the total; every other mode shows only
     * text 164 near the middle.
     */
    public void drawResults(Graphics g) {
        app.largeSprite.paintFrame(g, 0, 320, 0, 0);
        if (app.gameMode == 2) {
            int titleY = 100;
            drawGlyphs(g, app.getText(204), app.screenWidth() >> 1, 60, Graphics.BASELINE | Graphics.HCENTER, 0);
            // The mode 2 total adds 1000 per bestCombo step: score 2500 with bestCombo 3 shows
            // 5500.
            int levelBonus = this.bestCombo * 1000;
            drawGlyphs(g, new StringBuffer().append(app.getText(76)).append(this.ballsPopped).toString(), 235, 100, Graphics.BASELINE | Graphics.LEFT, 0);
            drawGlyphs(g, new StringBuffer().append(app.getText(77)).append(this.bestCombo).append("x1000").toString(), 235, 125, Graphics.BASELINE | Graphics.LEFT, 0);
            drawGlyphs(g, new StringBuffer().append(app.getText(80)).append(this.score + levelBonus).toString(), 235, 150, Graphics.BASELINE | Graphics.LEFT, 0);
            drawGlyphs(g, app.getText(164), app.screenWidth() >> 1, 225, Graphics.BASELINE | Graphics.HCENTER, 0);
        } else {
            drawGlyphs(g, app.getText(164), app.screenWidth() >> 1, (app.screenHeight() >> 1) - 20, Graphics.BASELINE | Graphics.HCENTER, 0);
        }
    }

    /**
     * Title text 25 in mode 0, text 205 otherwise. Modes other than 0 and 2 show one wrapped
     * message made of text 142, piecesDealt - 1 and a closing text chosen by colPrev (2 gives 206,
     * 1 gives 207, 0 gives 208) and stop there; modes 0 and 2 go on to the stats table.
     */
    public void drawLevelComplete(Graphics g) {
        int unwanted = 86;
        app.largeSprite.paintFrame(g, 0, 320, 0, 0);
        if (app.gameMode == 0) {
            drawGlyphs(g, app.getText(25), app.screenWidth() >> 1, 40, Graphics.BASELINE | Graphics.HCENTER, 1);
        } else {
            drawGlyphs(g, app.getText(205), app.screenWidth() >> 1, 40, Graphics.BASELINE | Graphics.HCENTER, 1);
        }
        MainCanvas.hudCellsA[0].update(app.tickCount);
        MainCanvas.hudCellsA[0].setX(200);
        MainCanvas.hudCellsA[0].setY(0);
        MainCanvas.hudCellsA[0].paint(g);

        if (app.gameMode != 0 && app.gameMode != 2) {
            MainCanvas.digitCells[5].update(app.tickCount);
            MainCanvas.digitCells[5].setX(265);
            MainCanvas.digitCells[5].setY(71);
            MainCanvas.digitCells[5].paint(g);
            if (app.levelTable[app.cursor][app.colPrev] == 2) {
                drawWrappedText(g, app.getText(142) + " " + (app.piecesDealt - 1) + app.getText(206), app.screenWidth() >> 1, app.screenWidth() >> 1, 5, (app.screenHeight() >> 1) - 35 + 55, Graphics.TOP | Graphics.HCENTER, 0, 0);
                return;
            }
            if (app.levelTable[app.cursor][app.colPrev] == 1) {
                drawWrappedText(g, app.getText(142) + " " + (app.piecesDealt - 1) + app.getText(207), app.screenWidth() >> 1, app.screenWidth() >> 1, 5, (app.screenHeight() >> 1) - 35 + 55, Graphics.TOP | Graphics.HCENTER, 0, 0);
                return;
            }
            if (app.levelTable[app.cursor][app.colPrev] == 0) {
                drawWrappedText(g, app.getText(142) + " " + (app.piecesDealt - 1) + app.getText(208), app.screenWidth() >> 1, app.screenWidth() >> 1, 5, (app.screenHeight() >> 1) - 35 + 55, Graphics.TOP | Graphics.HCENTER, 0, 0);
            }
            return;
        }
        // Clock text: hours and seconds padded to two digits. System-font languages fold hours
        // into minutes, so 1:05:09 shows 65:09 there and 01:05:09 elsewhere.
        String s_hours = new StringBuffer().append(hours).toString();
        String s_secs = "";
        String s_minutes;
        if (!app.languageCode.equals("el")
                && !app.languageCode.equals("ru")
                && !app.languageCode.equals("zh-hans")
                && !app.languageCode.equals("zh-hant")) {
            s_minutes = new StringBuffer().append(minutes).toString();
        } else {
            s_minutes = new StringBuffer().append(minutes + hours * 60).toString();
        }
        String s_seconds = new StringBuffer().append(seconds).toString();
        if (hours < 10) {
            s_hours = new StringBuffer("0").append(hours).toString();
        }
        if (s_minutes.length() < 2) {
            s_minutes = new StringBuffer("0").append(s_minutes).toString();
        }
        if (seconds < 10) {
            s_seconds = new StringBuffer("0").append(seconds).toString();
        }
        // This writes the field during drawing. A bestCombo of 1 or 2 therefore stays 0 for every
        // later frame and for drawResults.
        if (bestCombo <= 2) {
            bestCombo = 0;
        }

        int totalSeconds = hours * 3600 + minutes * 60 + seconds;
        // Example: bonus 800, bestCombo 3 and 1:05 played (65 s) give 800 + 3000 - 65 = 3735,
        // which is added to score on the total line.
        int timeScore = bonus + bestCombo * 1000 - totalSeconds;

        // Stat rows sit 35 px apart from 88, 10 px lower for system fonts; the total row shows
        // score plus timeScore.
        int offsetY = 0;
        if (app.languageCode.equals("el")
                || app.languageCode.equals("ru")
                || app.languageCode.equals("zh-hans")
                || app.languageCode.equals("zh-hant")) {
            offsetY = 10;
        }

        drawGlyphs(g, new StringBuffer().append(app.getText(76)).append(this.ballsPopped).toString(), 221, 88 + offsetY, Graphics.BASELINE | Graphics.LEFT, 0);
        drawGlyphs(g, new StringBuffer().append(app.getText(77)).append(this.bestCombo).append("x1000").toString(), 221, 123 + offsetY, Graphics.BASELINE | Graphics.LEFT, 0);
        if (app.languageCode.equals("el")
                || app.languageCode.equals("ru")
                || app.languageCode.equals("zh-hans")
                || app.languageCode.equals("zh-hant")) {
            drawGlyphs(g, new StringBuffer().append(app.getText(78)).append(s_minutes).append(":").append(s_seconds).toString(), 221, 158 + offsetY, Graphics.BASELINE | Graphics.LEFT, 0);
        } else {
            drawGlyphs(g, new StringBuffer().append(app.getText(78)).append(s_hours).append(":").append(s_minutes).append(":").append(s_seconds).toString(), 221, 158 + offsetY, Graphics.BASELINE | Graphics.LEFT, 0);
        }
        drawGlyphs(g, new StringBuffer().append(app.getText(79)).append(this.bonus).toString(), 221, 193 + offsetY, Graphics.BASELINE | Graphics.LEFT, 0);
        drawGlyphs(g, new StringBuffer().append(app.getText(80)).append(this.score + timeScore).toString(), 221, 228 + offsetY, Graphics.BASELINE | Graphics.LEFT, 0);
    }

    public void drawLogo(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, app.screenWidth(), app.screenHeight());
        g.drawImage(app.logo, (app.screenWidth() >> 1), (app.screenHeight() >> 1), Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Background with five digitCells actors relaunched in turn: every 35 ticks one gets a random
     * animation and an event of type 6 is queued for it with a random 10..200 and the screen
     * height + 10. animTick runs 0..201, so six launches happen per 202 calls (ticks 0, 35, ...,
     * 175), and the queued events run on every call.
     */
    public void drawBackgroundAnim(Graphics g) {
        app.largeSprite.paintFrame(g, 0, 320, 0, 0);
        // In state 21, system-font languages get frame 1 raised by 15 px.
        if (state == 21 && (app.languageCode.equals("el")
                || app.languageCode.equals("ru")
                || app.languageCode.equals("zh-hans")
                || app.languageCode.equals("zh-hant"))) {
            app.largeSprite.paintFrame(g, 1, 320, -15, 0);
        } else {
            app.largeSprite.paintFrame(g, 1, 320, 0, 0);
        }
        if (animTick % 35 == 0) {
            int h = app.random(10, 200);
            int flame = app.random(0, 4);
            app.queueEvent(6, 0, h, app.screenHeight() + 10, 0, 0, 0 + spriteIndex);
            MainCanvas.digitCells[0 + spriteIndex].setAnimation(0 + flame);
            spriteIndex++;
            if (spriteIndex >= 5) {
                spriteIndex = 0;
            }
        }
        if (animTick >= 201) {
            animTick = 0;
        } else {
            animTick++;
        }
        app.tileUpdater.runEvents();
    }

    /**
     * Same launches as drawBackgroundAnim over the plain background frame, without frame 1; both
     * methods share animTick and spriteIndex.
     */
    public void drawBgTiles(Graphics g) {
        app.largeSprite.paintFrame(g, 0, 320, 0, 0);
        if (animTick % 35 == 0) {
            int h = app.random(10, 200);
            int flame = app.random(0, 4);
            app.queueEvent(6, 0, h, app.screenHeight() + 10, 0, 0, 0 + spriteIndex);
            MainCanvas.digitCells[0 + spriteIndex].setAnimation(0 + flame);
            spriteIndex++;
            if (spriteIndex >= 5) {
                spriteIndex = 0;
            }
        }
        if (animTick >= 201) {
            animTick = 0;
        } else {
            animTick++;
        }
        app.tileUpdater.runEvents();
    }

    public void drawBg(Graphics g) {
        app.largeSprite.paintFrame(g, 0, 320, 0, 0);
    }

    public void drawTitle(Graphics g) {
        app.largeSprite.paintFrame(g, 0, 320, 0, 0);
        app.largeSprite.paintFrame(g, 1, 320, 0, 0);
        drawGlyphs(g, app.getText(86), app.screenWidth() >> 1, 240, Graphics.BASELINE | Graphics.HCENTER, 0);
    }

    public void drawDemo(Graphics g) {
        drawGlyphs(g, " Demo Version ", 320, 30, Graphics.BASELINE | Graphics.HCENTER, 0);
        drawGlyphs(g, new StringBuffer(" Demo MSG - ").append(app.demoMsg).toString(), 120, 60, Graphics.BASELINE | Graphics.HCENTER, 2);
    }

    public void drawEmpty(Graphics g) {
    }

    public void drawDemoOver(Graphics g) {
        drawBgTiles(g);
        drawDemo(g);
    }

    /**
     * Text 109 in up to six rows across the full width, a quarter of the way down.
     */
    public void drawLoading(Graphics g) {
        drawBackgroundAnim(g);
        drawWrappedText(g, app.getText(109), 320, app.screenWidth(), 5, (app.screenHeight() >> 2), Graphics.TOP | Graphics.HCENTER, 0, 0);
    }

    /**
     * Without a save the list starts at text 73, with a save at text 72, one row more.
     */
    public void drawContinueMenu(Graphics g) {
        lineHeight = 0;
        drawBackgroundAnim(g);

        if (!hasSave) {
            drawTextList(g, 73, 75, 65, scroll);
            return;
        }
        drawTextList(g, 72, 75, 65, scroll);
    }

    /**
     * Rule text in font 2 on a panel; the row limit depends on language: 18 English, 13 Czech, 10
     * for system fonts (from y 75), 15 otherwise.
     */
    public void drawHowToPlay(Graphics g) {
        drawBgTiles(g);
        g.setColor(0x011576);
        app.drawPanel(g, 7, 50, app.screenWidth() - 14, 255, 100);
        int x = 320;
        int y = 90;
        drawLabel(g, app.getText(32), 320, 90, 65);

        if (app.languageCode.equals("en")) {
            drawWrappedText(g, app.getText(179), app.screenWidth() >> 1, app.screenWidth() >> 1, 18, 65, Graphics.TOP | Graphics.HCENTER, 0, 2);
        } else if (app.languageCode.equals("cz")) {
            drawWrappedText(g, app.getText(179), app.screenWidth() >> 1, app.screenWidth() >> 1, 13, 65, Graphics.TOP | Graphics.HCENTER, 0, 2);
        } else if (app.languageCode.equals("el")
                || app.languageCode.equals("ru")
                || app.languageCode.equals("zh-hans")
                || app.languageCode.equals("zh-hant")) {
            drawWrappedText(g, app.getText(179), app.screenWidth() >> 1, app.screenWidth() >> 1, 10, 75, Graphics.TOP | Graphics.HCENTER, 0, 2);
        } else {
            drawWrappedText(g, app.getText(179), app.screenWidth() >> 1, app.screenWidth() >> 1, 15, 65, Graphics.TOP | Graphics.HCENTER, 0, 2);
        }
    }

    public void drawMoreGames(Graphics g) {
        drawBgTiles(g);
        drawWrappedText(g, app.getText(226), app.screenWidth() >> 1, app.screenWidth() - 60, 18, 70, Graphics.TOP | Graphics.HCENTER, 0, 2);
    }

    /**
     * Scene for story level 0. Each call draws the board, chooses the speech text from phase
     * (phase 14 shows text 85), paints up to four headerCells and moves phase on timers: phase 11
     * becomes 12 once headerCells[3] reaches timer 670. The text box appears only while
     * headerCells[2] shows animation 4 at frame 12. At phase 15, with headerCells[2] on animation
     * 5 at timer 130, the scene resources are released and state 8 starts.
     */
    public void drawIntro(Graphics g) {
        app.boardLogic.drawScene(g);
        app.boardLogic.drawGame(g);
        switch (phase) {
            case 0:
                animText = 97;
                break;
            case 1:
                animText = 98;
                break;
            case 2:
                animText = 98;
                break;
            case 3:
                animText = 99;
                break;
            case 4:
                animText = 100;
                break;
            case 5:
                animText = 101;
                break;
            case 6:
                animText = 102;
                break;
            case 7:
                animText = 103;
                break;
            case 8:
                animText = 104;
                break;
            case 9:
                animText = 105;
                break;
            case 10:
                animText = 106;
                break;
            case 11:
                animText = 106;
                break;
            case 12:
                animText = 107;
                break;
            case 13:
                animText = 108;
                break;
            case 14:
                animText = 85;
                break;
            default:
                break;
        }

        for (int i = 0; i <= 3; i++) {
            MainCanvas.headerCells[i].setFlags(0);
            // headerCells[0] waits until headerCells[2] reaches frame 12 of animation 4; phase 11
            // hides cells 0..2 and phase 15 hides cells 0 and 1.
            if (phase <= 15
                    && (i != 0 || MainCanvas.headerCells[2].getAnimation() != 4 || MainCanvas.headerCells[2].getFrame() >= 12)
                    && (phase != 11 || i != 0 && i != 2 && i != 1)
                    && (phase != 15 || i != 0 && i != 1)) {
                MainCanvas.headerCells[i].update(app.tickCount);
                MainCanvas.headerCells[i].paint(g);
            }
        }
        if (phase == 11 && MainCanvas.headerCells[3].getTimer() >= 670) {
            phase++;
            actorFx.setAnimation(175);
            actorX = 165;
            actorY = 193;
            animText = 107;
        }
        if (phase <= 14 && MainCanvas.headerCells[2].getAnimation() == 4 && MainCanvas.headerCells[2].getFrame() == 12 && phase != 11) {
            if (app.languageCode.equals("pt")) {
                drawWrappedText(g, app.getText(animText), 65, 140 - textY, 10, 41, -1, 0, 2);
            } else if (app.languageCode.equals("cz")) {
                drawWrappedText(g, app.getText(animText), 55, 140 - textY, 10, 41, -1, 0, 2);
            } else {
                drawWrappedText(g, app.getText(animText), 55, 140 - textY, 10, 41, -1, 0, 2);
            }
        }

        // actorFx follows its own motion: after each update its offsets are added to actorX and
        // actorY, so the position drifts across calls in phases 3, 4, 9 and 12.
        if (phase == 3 || phase == 4 || phase == 12 || phase == 9) {
            actorFx.setX(actorX);
            actorFx.setY(actorY);
            actorFx.setFlags(0);
            actorFx.update(app.tickCount);
            actorX = actorX + actorFx.getDx();
            actorY = actorY + actorFx.getDy();
            actorFx.paint(g);
        }
        app.drawHud(g);

        // Scene end: the scene sheet and shared header and intro actors are released and the spark
        // counters reset before state 8 begins.
        if (phase == 15 && MainCanvas.headerCells[2].getAnimation() == 5 && MainCanvas.headerCells[2].getTimer() == 130) {
            app.releaseResources();
            sceneSheet = null;
            sceneParts = null;
            MainCanvas.headerCells = null;
            MainCanvas.introCells = null;
            extraSheet = null;
            introTimer = 0;
            pieceSheet = null;
            state = 8;
            app.stopSound();
            sparkIndex = 0;
            animTick = 0;
            spriteIndex = 0;
            runState();
        }
    }

    /**
     * Scene screen for state 17. Story scenes past level 0 choose speech text by level and phase,
     * and in phase 2 wait for a per-level timer (level 8 waits for headerCells[5] at 360) before
     * phase 3 and runState, which swaps the soft keys. Mode 1 and 2 scenes step phase 3 to 4 at
     * once. Story level 0 is handed to drawIntro. A scene ends at phase 4 when headerCells[2]
     * reaches timer 130 on animation 3 (story) or 5 (modes 1 and 2).
     */
    public void drawCutScene(Graphics g) {
        if (app.gameMode == 0 && app.level != 0) {
            app.boardLogic.drawScene(g);
            switch (phase) {
                case 0:
                    if (app.level == 1) {
                        animText = 81;
                    } else if (app.level == 5) {
                        animText = 83;
                    } else if (app.level == 12) {
                        animText = 87;
                    } else if (app.level == 18) {
                        animText = 89;
                    } else if (app.level == 8) {
                        animText = 91;
                    } else if (app.level == 14) {
                        animText = 94;
                    } else if (app.level == 0) {
                        animText = 97;
                    }
                    break;
                case 1:
                    if (app.level == 1) {
                        animText = 82;
                    } else if (app.level == 5) {
                        animText = 84;
                    } else if (app.level == 12) {
                        animText = 88;
                    } else if (app.level == 18) {
                        animText = 90;
                    } else if (app.level == 14) {
                        animText = 95;
                    }
                    break;
                case 2:
                    if (app.level == 1 && MainCanvas.headerCells[5].getTimer() >= 200
                            || app.level == 8 && MainCanvas.headerCells[5].getTimer() >= 360
                            || app.level == 14 && MainCanvas.headerCells[5].getTimer() >= 350
                            || app.level == 5 && MainCanvas.headerCells[3].getTimer() >= 570
                            || app.level == 12 && MainCanvas.headerCells[3].getTimer() >= 250
                            || app.level == 18 && MainCanvas.headerCells[5].getTimer() >= 630) {
                        animText = 85;
                        phase = 3;
                        runState();
                    }
                    break;
                case 3:
                    animText = 85;
                    break;
                default:
                    break;
            }
        }
        // Levels 1, 8, 14 and 18 pin headerCells[3] at (71, 54) and headerCells[4] on the shooter;
        // phase 2 draws only cells 4 and 5, and phase 4 hides cells 0, 1 and 3.
        if (app.gameMode == 0 && (app.level == 1 || app.level == 8 || app.level == 14 || app.level == 0 || app.level == 18)) {
            int loopStart = 6;
            if (app.level != 0) {
                app.boardLogic.drawGame(g);
                for (int i = 0; i <= 5; i++) {
                    MainCanvas.headerCells[3].setX(71);
                    MainCanvas.headerCells[3].setY(54);
                    MainCanvas.headerCells[4].setX(app.shooterX);
                    MainCanvas.headerCells[4].setY(app.shooterY);
                    MainCanvas.headerCells[i].setFlags(0);
                    if (phase != 0 && phase != 1 && phase != 3 && phase != 4) {
                        if (phase == 2 && (i == 4 || i == 5)) {
                            MainCanvas.headerCells[i].update(app.tickCount);
                            MainCanvas.headerCells[i].paint(g);
                        }
                    } else if (i != 0 && i != 3 || MainCanvas.headerCells[2].getAnimation() != 2 || MainCanvas.headerCells[2].getFrame() >= 12) {
                        if (phase == 4) {
                            if (i != 0 && i != 3 && i != 1) {
                                MainCanvas.headerCells[i].update(app.tickCount);
                                MainCanvas.headerCells[i].paint(g);
                            }
                        } else {
                            MainCanvas.headerCells[i].update(app.tickCount);
                            MainCanvas.headerCells[i].paint(g);
                        }
                    }
                }
                if (phase != 0 && phase != 1) {
                    if (phase == 3 && MainCanvas.headerCells[2].getAnimation() == 2) {
                        if (app.languageCode.equals("cz")) {
                            drawWrappedText(g, app.getText(animText), 60, 140 - textY, 10, 81, -1, 0, 2);
                        } else {
                            drawWrappedText(g, app.getText(animText), 60, 140 - textY, 10, 81, -1, 0, 2);
                        }
                    }
                } else if (MainCanvas.headerCells[2].getAnimation() == 2 && MainCanvas.headerCells[2].getFrame() == 12) {
                    if (app.languageCode.equals("cz")) {
                        drawWrappedText(g, app.getText(animText), 60, 140 - textY, 10, 81, -1, 0, 2);
                    } else {
                        drawWrappedText(g, app.getText(animText), 60, 140 - textY, 10, 81, -1, 0, 2);
                    }
                }
            } else {
                drawIntro(g);
            }
        } else if (app.gameMode == 0 && (app.level == 5 || app.level == 12)) {
            app.boardLogic.drawGame(g);
            for (int i = 0; i <= 5; i++) {
                MainCanvas.headerCells[5].setX(71);
                MainCanvas.headerCells[5].setY(54);
                MainCanvas.headerCells[4].setX(app.shooterX);
                MainCanvas.headerCells[4].setY(app.shooterY);
                MainCanvas.headerCells[i].setFlags(0);
                if (phase != 0 && phase != 1 && phase != 3 && phase != 4) {
                    if (phase == 2 && (i == 4 || i == 3)) {
                        MainCanvas.headerCells[i].update(app.tickCount);
                        MainCanvas.headerCells[i].paint(g);
                    }
                } else if (i != 0 && i != 5 || MainCanvas.headerCells[2].getFrame() >= 12) {
                    if (phase == 4) {
                        if (i != 0 && i != 5 && i != 1) {
                            MainCanvas.headerCells[i].update(app.tickCount);
                            MainCanvas.headerCells[i].paint(g);
                        }
                    } else {
                        MainCanvas.headerCells[i].update(app.tickCount);
                        MainCanvas.headerCells[i].paint(g);
                    }
                }
            }
            if (phase != 0 && phase != 1) {
                if (phase == 3) {
                    if (app.languageCode.equals("cz")) {
                        drawWrappedText(g, app.getText(animText), 60, 140 - textY, 10, 81, -1, 0, 2);
                    } else {
                        drawWrappedText(g, app.getText(animText), 60, 140 - textY, 10, 81, -1, 0, 2);
                    }
                }
            } else if (MainCanvas.headerCells[2].getFrame() == 12) {
                if (app.languageCode.equals("cz")) {
                    drawWrappedText(g, app.getText(animText), 60, 140 - textY, 10, 81, -1, 0, 2);
                } else {
                    drawWrappedText(g, app.getText(animText), 60, 140 - textY, 10, 81, -1, 0, 2);
                }
            }
        } else if (app.gameMode == 1 || app.gameMode == 2) {
            app.boardLogic.drawScene(g);
            app.boardLogic.drawGame(g);

            switch (phase) {
                case 0:
                    if (app.gameMode == 1) {
                        animText = 153;
                    } else if (app.gameMode == 2) {
                        animText = 156;
                    }
                    break;
                case 1:
                    if (app.gameMode == 1) {
                        animText = 154;
                    } else if (app.gameMode == 2) {
                        animText = 157;
                    }
                    break;
                case 2:
                    if (app.gameMode == 1) {
                        animText = 155;
                    } else if (app.gameMode == 2) {
                        animText = 158;
                    }
                    break;
                case 3:
                    animText = 85;
                    phase = 4;
                    runState();
                    break;
                default:
                    break;
            }
            app.boardLogic.drawGame(g);
            // In modes 1 and 2 only cells 2 and 3 are drawn, since cells 0 and 1 are excluded.
            for (int i = 0; i <= 3; i++) {
                if ((app.gameMode == 1 && (phase == 0 || phase == 1 || phase == 2 || phase == 3 || phase == 4)
                        || app.gameMode == 2 && (phase == 0 || phase == 1 || phase == 2 || phase == 3 || phase == 4))
                        && (i != 0 || MainCanvas.headerCells[2].getAnimation() != 2 || MainCanvas.headerCells[2].getFrame() >= 12)
                        && i != 0 && i != 1) {
                    MainCanvas.headerCells[i].update(app.tickCount);
                    MainCanvas.headerCells[i].paint(g);
                }
            }
            if ((phase == 0 || phase == 1 || phase == 2 || phase == 3 || phase == 4)
                    && MainCanvas.headerCells[2].getAnimation() == 4 && MainCanvas.headerCells[2].getFrame() == 12) {
                if (app.languageCode.equals("cz")) {
                    drawWrappedText(g, app.getText(animText), 60, 140 - textY - 15, 10, 47, -1, 0, 2);
                } else {
                    drawWrappedText(g, app.getText(animText), 60, 140 - textY, 10, 47, -1, 0, 2);
                }
            }
        }
        // HUD only for story scenes past level 0, mode 1 at cursor 0 and mode 2.
        if ((app.gameMode == 0 && app.level != 0)
                || (app.gameMode == 1 && app.cursor == 0)
                || app.gameMode == 2) {
            app.drawHud(g);
        }

        if ((((app.gameMode == 0 || app.gameMode == 2) && phase == 4)
                || (app.gameMode == 1 && phase == 4))
                && ((app.gameMode == 0 && MainCanvas.headerCells[2].getAnimation() == 3 && MainCanvas.headerCells[2].getTimer() == 130)
                || ((app.gameMode == 1 || app.gameMode == 2) && MainCanvas.headerCells[2].getAnimation() == 5 && MainCanvas.headerCells[2].getTimer() == 130))) {
            sceneSheet = null;
            sceneParts = null;
            MainCanvas.headerCells = null;
            backdropParts = null;
            backdropSheet = null;
            overlay = null;
            MainCanvas.cursorCell = null;
            MainCanvas.backdropCells = null;
            MainCanvas.introCells = null;
            extraSheet = null;
            introTimer = 0;
            pieceSheet = null;
            app.releaseResources();
            state = 8;
            app.stopSound();
            sparkIndex = 0;
            animTick = 0;
            spriteIndex = 0;
            runState();
        }
        // Level label and number as in drawHud, at 15 px below 60, or 26 px for system fonts,
        // which get no label.
        int fc = 15;
        if (!app.languageCode.equals("el")
                && !app.languageCode.equals("ru")
                && !app.languageCode.equals("zh-hans")
                && !app.languageCode.equals("zh-hant")) {
            drawGlyphs(g, app.getText(167), 270, 40, Graphics.BASELINE | Graphics.LEFT, 2);
        } else {
            fc = 26;
        }
        int levelNum = app.level % 5 + 1;
        if (app.gameMode == 0) {
            drawGlyphs(g, new StringBuffer().append(levelNum).toString(), 286, 60 + fc, Graphics.TOP | Graphics.BASELINE, 2);
        } else if (app.gameMode == 1) {
            drawGlyphs(g, new StringBuffer().append(app.cursor + 1).toString(), 286, 60 + fc, Graphics.TOP | Graphics.BASELINE, 2);
        } else if (app.gameMode == 2) {
            drawGlyphs(g, new StringBuffer().append(difficulty).toString(), 286, 60 + fc, Graphics.TOP | Graphics.BASELINE, 2);
        }
    }

    /**
     * Loading screen before a scene. After 30 frames it launches a spark every 20 ticks, with
     * animTick wrapping after 121. Scene resources load only for story levels 0, 1, 5, 8, 12, 14
     * and 18, mode 1 at cursor 0 and mode 2, one group per frame: tile sheet at 5, scene sheet and
     * header actors at 10, backdrop and cursor at 15, header animations at 20. Past frame 150 it
     * enters state 17.
     */
    public void drawStart(Graphics g) {
        app.largeSprite.paintFrame(g, 0, 320, 0, 0);

        if (introTimer > 30) {
            if (animTick % 20 == 0) {
                int x_ = app.random(10, 400);
                int hue = app.random(2, 5);
                int seed = app.random(0, 4);
                app.queueEvent(5, hue, x_, -10, 0, 0, 0 + sparkIndex);
                actors[0 + sparkIndex].setAnimation(0 + seed);
                sparkIndex++;
                if (sparkIndex > 9) {
                    sparkIndex = 0;
                }
            }
            app.tileUpdater.runEvents();

            if (animTick >= 121) {
                animTick = 0;
            } else {
                animTick++;
            }
        }

        // The switch below sees introTimer after this increment.
        if (introTimer++ > 150) {
            app.playSound(10);
            state = 17;
            app.initHudCells();
            runState();
            ResourceLoader.release(null);
        } else if (app.gameMode == 0 && (app.level == 1 || app.level == 8 || app.level == 14 || app.level == 0 || app.level == 18 || app.level == 5 || app.level == 12)
                || app.gameMode == 1 && app.cursor == 0
                || app.gameMode == 2) {
            // resources are loaded a piece at a time on specific frames of the loading screen
            switch (introTimer) {
                case 5:
                    if (tileSheet == null) {
                        tileParts = ResourceLoader.loadParts(3073);
                        tileSheet = ResourceLoader.loadSheet(3072);
                        tileSheet.setParts(tileParts);
                        // Level 0 moves tile part 145 by 50 and starts actorFx on animation 174;
                        // modes 1 and 2 get an actorFx with no animation set here.
                        if (app.gameMode == 0 && app.level == 0 || app.gameMode == 1 && app.cursor == 0 || app.gameMode == 2) {
                            if (app.gameMode == 0) {
                                tileParts[145] = tileParts[145].withOffset(50);
                                tileParts[145].setOffset(50);
                            }
                            actorFx = new Actor();
                            actorFx.setSheet(tileSheet);
                            if (app.gameMode == 0) {
                                actorFx.setAnimation(174);
                            }
                        }
                    }
                    break;
                case 10:
                    if (sceneSheet == null) {
                        sceneParts = ResourceLoader.loadParts(9217);
                        sceneSheet = ResourceLoader.loadSheet(9216);
                        sceneSheet.setParts(sceneParts);

                        // Six header actors for story scenes, five for level 0, four for modes 1
                        // and 2. The first three use the scene sheet and the rest the tile sheet,
                        // so the tile sheet from frame 5 must already exist.
                        int count = 6;
                        if (app.gameMode == 0 && app.level == 0) {
                            count = 5;
                        } else if (app.gameMode == 1 || app.gameMode == 2) {
                            count = 4;
                        }

                        MainCanvas.headerCells = new Actor[count];
                        for (int i = 0; i <= count - 1; i++) {
                            MainCanvas.headerCells[i] = new Actor();
                            if (i <= 2) {
                                MainCanvas.headerCells[i].setSheet(sceneSheet);
                            } else {
                                MainCanvas.headerCells[i].setSheet(tileSheet);
                            }
                        }
                    }
                    break;
                case 15:
                    if (app.gameMode == 2) {
                        tierIndex = 0;
                    }
                    loadSprites();
                    break;
                case 20:
                    // Level 0 and mode 1 and 2 scenes start cells 2, 0 and 1 on animations 4, 6
                    // and 7; other story scenes on 2, 0 and 1, followed by per-level animations
                    // for cells 3..5.
                    if (app.gameMode == 0 && app.level == 0 || app.gameMode == 1 || app.gameMode == 2) {
                        MainCanvas.headerCells[2].setAnimation(4);
                        MainCanvas.headerCells[0].setAnimation(6);
                        MainCanvas.headerCells[1].setAnimation(7);
                        if (app.gameMode == 1) {
                            MainCanvas.headerCells[3].setAnimation(179);
                        } else if (app.gameMode == 2) {
                            MainCanvas.headerCells[3].setAnimation(180);
                        }
                    } else {
                        MainCanvas.headerCells[2].setAnimation(2);
                        MainCanvas.headerCells[0].setAnimation(0);
                        MainCanvas.headerCells[1].setAnimation(1);
                    }
                    if (app.gameMode == 0) {
                        if (app.level == 1) {
                            MainCanvas.headerCells[3].setAnimation(10);
                            MainCanvas.headerCells[4].setAnimation(24);
                            MainCanvas.headerCells[5].setAnimation(160);
                        } else if (app.level == 8) {
                            MainCanvas.headerCells[3].setAnimation(11);
                            MainCanvas.headerCells[4].setAnimation(24);
                            MainCanvas.headerCells[5].setAnimation(161);
                        } else if (app.level == 14) {
                            MainCanvas.headerCells[3].setAnimation(15);
                            MainCanvas.headerCells[4].setAnimation(24);
                            MainCanvas.headerCells[5].setAnimation(164);
                        } else if (app.level == 0) {
                            MainCanvas.headerCells[3].setAnimation(165);
                        } else if (app.level == 18) {
                            MainCanvas.headerCells[5].setAnimation(169);
                            MainCanvas.headerCells[4].setAnimation(24);
                            MainCanvas.headerCells[3].setAnimation(14);
                        } else if (app.level == 5) {
                            MainCanvas.headerCells[3].setAnimation(181);
                            MainCanvas.headerCells[4].setAnimation(24);
                            MainCanvas.headerCells[5].setAnimation(19);
                        } else if (app.level == 12) {
                            MainCanvas.headerCells[3].setAnimation(208);
                            MainCanvas.headerCells[4].setAnimation(24);
                            MainCanvas.headerCells[5].setAnimation(13);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        // Greek and Russian wrap text 209 into up to three rows; other languages draw it on one
        // row.
        if (!app.languageCode.equals("ru")
                && !app.languageCode.equals("el")) {
            drawGlyphs(g, app.getText(209), app.screenWidth() >> 1, (app.screenHeight() >> 1) + 60, Graphics.BASELINE | Graphics.HCENTER, 0);
            return;
        }
        drawWrappedText(g, app.getText(209), app.screenWidth() >> 1, (app.screenWidth() >> 1) - 20, 2, (app.screenHeight() >> 1) + 60, Graphics.TOP | Graphics.HCENTER, 0, 0);
    }

    /**
     * Options list: texts 28 and 29, with 28 showing the sound word.
     */
    public void drawOptions(Graphics g) {
        int x = 320;
        int y = 90;
        drawBgTiles(g);
        drawLabel(g, app.getText(26), 320, 90, 65);
        drawTextList(g, 28, 29, 65, scroll);
    }

    /**
     * End screen. Mode 0 shows title 170 and text 169; mode 1 picks the title and second text by
     * puzzleRank (0 gives 176 and 177, 1 gives 174 and 175, 2 gives 172 and 173) with text 171
     * above. lang 100 keeps system-font text black.
     */
    public void drawGameEnd(Graphics g) {
        app.largeSprite.paintFrame(g, 0, 320, 0, 0);
        if (app.gameMode == 0) {
            drawGlyphs(g, app.getText(170), app.screenWidth() >> 1, 80, Graphics.BASELINE | Graphics.HCENTER, 1);
            drawWrappedText(g, app.getText(169), app.screenWidth() >> 1, (app.screenWidth() >> 1) - 20, 13, 130, Graphics.TOP | Graphics.HCENTER, 0, 0);
        } else if (app.gameMode == 1) {
            MainCanvas.digitCells[5].update(app.tickCount);
            MainCanvas.digitCells[5].setX(265);
            MainCanvas.digitCells[5].setY(71);
            MainCanvas.digitCells[5].paint(g);

            int lang = 0;
            if (app.languageCode.equals("el")
                    || app.languageCode.equals("ru")
                    || app.languageCode.equals("zh-hans")
                    || app.languageCode.equals("zh-hant")) {
                lang = 100;
            }
            if (app.puzzleRank == 0) {
                drawGlyphs(g, app.getText(176), app.screenWidth() >> 1, 45, Graphics.BASELINE | Graphics.HCENTER, 1);
                drawWrappedText(g, app.getText(171), app.screenWidth() >> 1, (app.screenWidth() >> 1) - 20, 13, 175, Graphics.TOP | Graphics.HCENTER, 0, lang);
                drawWrappedText(g, app.getText(177), app.screenWidth() >> 1, (app.screenWidth() >> 1) - 20, 13, 255, Graphics.TOP | Graphics.HCENTER, 0, lang);
            } else if (app.puzzleRank == 1) {
                drawGlyphs(g, app.getText(174), app.screenWidth() >> 1, 45, Graphics.BASELINE | Graphics.HCENTER, 1);
                drawWrappedText(g, app.getText(171), app.screenWidth() >> 1, (app.screenWidth() >> 1) - 20, 13, 175, Graphics.TOP | Graphics.HCENTER, 0, lang);
                drawWrappedText(g, app.getText(175), app.screenWidth() >> 1, (app.screenWidth() >> 1) - 20, 13, 255, Graphics.TOP | Graphics.HCENTER, 0, lang);
            } else if (app.puzzleRank == 2) {
                drawGlyphs(g, app.getText(172), app.screenWidth() >> 1, 45, Graphics.BASELINE | Graphics.HCENTER, 1);
                drawWrappedText(g, app.getText(171), app.screenWidth() >> 1, (app.screenWidth() >> 1) - 20, 13, 175, Graphics.TOP | Graphics.HCENTER, 0, lang);
                drawWrappedText(g, app.getText(173), app.screenWidth() >> 1, (app.screenWidth() >> 1) - 20, 13, 255, Graphics.TOP | Graphics.HCENTER, 0, lang);
            }
        }
        MainCanvas.hudCellsA[0].update(app.tickCount);
        MainCanvas.hudCellsA[0].setX(0);
        MainCanvas.hudCellsA[0].setY(0);
        MainCanvas.hudCellsA[0].paint(g);
    }

    public void drawFullVersion(Graphics g) {
        drawBgTiles(g);
        drawWrappedText(g, app.getText(226), app.screenWidth() >> 1, app.screenWidth() >> 1, 5, app.screenHeight() >> 2, Graphics.TOP | Graphics.HCENTER, 0, 0);
    }

    /**
     * Text 35 in font 2 on a panel; the row limit depends on language as in drawHowToPlay, and
     * Greek goes through drawTextBox instead.
     */
    public void drawAbout(Graphics g) {
        drawBgTiles(g);
        g.setColor(0x011576);
        app.drawPanel(g, 7, 50, app.screenWidth() - 14, 255, 100);
        int x = 320;
        int y = 90;
        drawLabel(g, app.getText(33), 320, 90, 65);
        if (app.languageCode.equals("en")) {
            drawWrappedText(g, app.getText(35), app.screenWidth() >> 1, app.screenWidth() - 20, 18, 65, Graphics.TOP | Graphics.HCENTER, 0, 2);
        } else if (app.languageCode.equals("cz")) {
            drawWrappedText(g, app.getText(35), app.screenWidth() >> 1, app.screenWidth() - 20, 13, 65, Graphics.TOP | Graphics.HCENTER, 0, 2);
        } else if (app.languageCode.equals("ru")
                || app.languageCode.equals("zh-hans")
                || app.languageCode.equals("zh-hant")) {
            drawWrappedText(g, app.getText(35), app.screenWidth() >> 1, app.screenWidth() - 20, 10, 75, Graphics.TOP | Graphics.HCENTER, 0, 2);
        } else if (app.languageCode.equals("el")) {
            drawTextBox(g, app.getText(35), app.screenWidth() >> 1, app.screenWidth() - 20, 10, 75, Graphics.TOP | Graphics.HCENTER, 0, 2);
        } else {
            drawWrappedText(g, app.getText(35), app.screenWidth() >> 1, app.screenWidth() - 20, 15, 65, Graphics.TOP | Graphics.HCENTER, 0, 2);
        }
    }

    public void drawScoreTable(Graphics g) {
        drawBgTiles(g);
        g.setColor(0x011576);
        app.drawPanel(g, 7, 50, app.screenWidth() - 14, 235, 100);
        int x = 320;
        int y = 90;
        drawLabel(g, app.getText(33), 320, 90, 65);
    }

    public void drawHelpMenu(Graphics g) {
        int x = 320;
        int y = 90;
        drawBgTiles(g);
        drawLabel(g, app.getText(31), 320, 90, 65);
        drawTextList(g, 32, 33, 65, scroll);
    }

    public void drawExitConfirm(Graphics g) {
        int x = 320;
        int y = 90;
        drawBgTiles(g);
        drawLabel(g, app.getText(42), 320, 90, 65);
        drawWrappedText(g, app.getText(43), app.screenWidth() >> 1, app.screenWidth() >> 1, 5, app.screenHeight() >> 2, Graphics.TOP | Graphics.HCENTER, 0, 0);
    }

    /**
     * Notice y: 60 px above the bottom, or 20 px below the middle in state 31.
     */
    public void drawEnterNameNotice(Graphics g) {
        int y = app.screenHeight() - 60;
        if (state == 31) {
            y = (app.screenHeight() >> 1) + 20;
        }
        // Left soft or fire starts a notice lasting nameNoticeFrames (20) frames. The press is ignored
        // while busyFlag is set.
        if ((isLeftSoftPressed() || isFirePressed()) && !busyFlag) {
            nameNoticeShowing = true;
        }
        // The increment comes before the test, so a notice draws on 19 calls and clears on the
        // 20th.
        if (nameNoticeShowing) {
            nameNoticeTicks++;
            if (nameNoticeTicks < nameNoticeFrames) {
                drawWrappedText(g, app.getText(161), app.screenWidth() >> 1, app.screenWidth() >> 1, 5, y, Graphics.TOP | Graphics.HCENTER, 0, 0);
                return;
            }
            nameNoticeTicks = 0;
            nameNoticeShowing = false;
        }
    }

    /**
     * Shows text 178 for 29 calls, then clears the counter and showHint on the 30th.
     */
    public void drawEmptySlotNotice(Graphics g) {
        hintTicks++;
        if (hintTicks < 30) {
            drawGlyphs(g, app.getText(178), 320, 200, Graphics.BASELINE | Graphics.HCENTER, 0);
            return;
        }
        hintTicks = 0;
        showHint = false;
    }

    /**
     * Loads the backdrop and cursor sheets once; a non-null backdropSheet makes the call do
     * nothing. The branch follows the world: story level / 5, mode 1 cursor in groups of three, or
     * tierIndex in mode 2. Story level 7 (7 / 5 = 1) gets two backdrop actors and onReady; worlds
     * 0, 2 and 3 get one actor and onStart; world 4 gets two actors and neither hook. If no branch
     * matches, backdropSheet stays null and the next call runs everything again, cursor included.
     */
    public void loadSprites() {
        if (backdropSheet == null) {
            backdropParts = null;
            if (app.gameMode == 0 && app.level / 5 == 0
                    || app.gameMode == 1 && (app.cursor == 0 || app.cursor == 1 || app.cursor == 2)
                    || app.gameMode == 2 && tierIndex == 0) {
                overlay = ResourceLoader.loadImage(19458);
                backdropParts = ResourceLoader.loadParts(19457);
                backdropSheet = ResourceLoader.loadSheet(19456);
                backdropSheet.setParts(backdropParts);
                int cellCount = 1;
                MainCanvas.backdropCells = new Actor[1];
                for (int i = 0; i <= 0; i++) {
                    MainCanvas.backdropCells[0] = new Actor();
                    MainCanvas.backdropCells[0].setSheet(backdropSheet);
                    MainCanvas.backdropCells[0].setAnimation(0);
                }
                onStart();
            } else if (app.gameMode == 0 && app.level / 5 == 1
                    || app.gameMode == 1 && (app.cursor == 3 || app.cursor == 4 || app.cursor == 5)
                    || app.gameMode == 2 && tierIndex == 1) {
                overlay = ResourceLoader.loadImage(19458);
                backdropParts = ResourceLoader.loadParts(19457);
                backdropSheet = ResourceLoader.loadSheet(19456);
                backdropSheet.setParts(backdropParts);
                int cellCount = 2;
                MainCanvas.backdropCells = new Actor[2];
                for (int i = 0; i < 2; i++) {
                    MainCanvas.backdropCells[i] = new Actor();
                    MainCanvas.backdropCells[i].setSheet(backdropSheet);
                }
                MainCanvas.backdropCells[0].setAnimation(0);
                onReady();
            } else if (app.gameMode == 0 && app.level / 5 == 2
                    || app.gameMode == 1 && (app.cursor == 6 || app.cursor == 7 || app.cursor == 8)
                    || app.gameMode == 2 && tierIndex == 2) {
                overlay = ResourceLoader.loadImage(19458);
                backdropParts = ResourceLoader.loadParts(19457);
                backdropSheet = ResourceLoader.loadSheet(19456);
                backdropSheet.setParts(backdropParts);
                int cellCount = 1;
                MainCanvas.backdropCells = new Actor[1];
                for (int i = 0; i <= 0; i++) {
                    MainCanvas.backdropCells[0] = new Actor();
                    MainCanvas.backdropCells[0].setSheet(backdropSheet);
                    MainCanvas.backdropCells[0].setAnimation(0);
                }
                onStart();
            } else if (app.gameMode == 0 && app.level / 5 == 4
                    || app.gameMode == 1 && (app.cursor == 12 || app.cursor == 13 || app.cursor == 14)
                    || app.gameMode == 2 && tierIndex == 4) {
                overlay = ResourceLoader.loadImage(19458);
                backdropParts = ResourceLoader.loadParts(19457);
                backdropSheet = ResourceLoader.loadSheet(19456);
                backdropSheet.setParts(backdropParts);
                int cellCount = 2;
                MainCanvas.backdropCells = new Actor[2];
                for (int i = 0; i < 2; i++) {
                    MainCanvas.backdropCells[i] = new Actor();
                    MainCanvas.backdropCells[i].setSheet(backdropSheet);
                }
                MainCanvas.backdropCells[0].setAnimation(0);
            } else if (app.gameMode == 0 && app.level / 5 == 3
                    || app.gameMode == 1 && (app.cursor == 9 || app.cursor == 10 || app.cursor == 11)
                    || app.gameMode == 2 && tierIndex == 3) {
                overlay = ResourceLoader.loadImage(19458);
                backdropParts = ResourceLoader.loadParts(19457);
                backdropSheet = ResourceLoader.loadSheet(19456);
                backdropSheet.setParts(backdropParts);
                int cellCount = 1;
                MainCanvas.backdropCells = new Actor[1];
                for (int i = 0; i <= 0; i++) {
                    MainCanvas.backdropCells[0] = new Actor();
                    MainCanvas.backdropCells[0].setSheet(backdropSheet);
                    MainCanvas.backdropCells[0].setAnimation(0);
                }
                onStart();
            }

            SpritePart[] items = ResourceLoader.loadParts(21505);
            cursorSheet = ResourceLoader.loadSheet(21504);
            cursorSheet.setParts(items);
            MainCanvas.cursorCell = new Actor();
            MainCanvas.cursorCell.setSheet(cursorSheet);
            // The cursor actor plays animation 1 in modes 1 and 2, and animation 0 in mode 0.
            if (app.gameMode == 2 || app.gameMode == 1) {
                MainCanvas.cursorCell.setAnimation(1);
                return;
            }
            MainCanvas.cursorCell.setAnimation(0);
        }
    }

    /**
     * Hook that loadSprites calls for world 1; empty here.
     */
    public void onReady() {
    }

    public void drawTwist(Graphics g) {
    }

    /**
     * Hook that loadSprites calls for worlds 0, 2 and 3; empty here.
     */
    public void onStart() {
    }

    public void drawSpareE(Graphics arg0) {
    }

    /**
     * Lists the three slot names and, while showHint is set, the empty-slot notice.
     */
    public void drawLoadGameSlots(Graphics g) {
        drawBgTiles(g);
        drawTextList(g, 0, 2, 65, scroll);
        if (showHint) {
            drawEmptySlotNotice(g);
        }
    }

    public void drawNewGameSlots(Graphics g) {
        drawBgTiles(g);
        drawTextList(g, 0, 2, 65, scroll);
    }

    /**
     * Heading 140, prompt 110, the name field and the name notice.
     */
    public void drawSlotNameEntry(Graphics g) {
        drawBgTiles(g);
        int x = 320;
        int y = 90;
        drawLabel(g, app.getText(140), 320, 90, 65);
        drawGlyphs(g, app.getText(110), 320, 90, Graphics.BASELINE | Graphics.HCENTER, 0);
        drawNameField(g);
        drawEnterNameNotice(g);
    }

    public void drawOverwriteConfirm(Graphics g) {
        drawBgTiles(g);
        drawWrappedText(g, app.getText(150), 320, app.screenWidth() >> 1, 5, app.screenHeight() >> 2, Graphics.TOP | Graphics.HCENTER, 0, 0);
    }

    /**
     * Shows world image 31 + lastOpenWorld with the opening animation on top. Once the animation's
     * update returns false, the world name (text 144 + lastOpenWorld) and text 151 appear.
     */
    public void drawWorldUnlocked(Graphics g) {
        drawBgTiles(g);
        int horizontal = app.screenWidth() >> 1;
        int cid = 55;
        drawLabel(g, app.getText(152), horizontal, 55, 65);

        app.tileSprite.paintFrame(g, 31 + lastOpenWorld, 320, 180, 0);
        int tmp = MainCanvas.worldOpenCells[0].getFrame();
        MainCanvas.worldOpenCells[0].update(app.tickCount);
        MainCanvas.worldOpenCells[0].setX(320);
        MainCanvas.worldOpenCells[0].setY(180);

        // Sound 6 plays once when the actor's frame changes to 1. prevUnlockFrame holds the previous
        // frame, so the sound does not repeat while the frame stays at 1.
        if (prevUnlockFrame != tmp && tmp == 1) {
            app.playSound(6);
        }

        prevUnlockFrame = (byte) tmp;
        MainCanvas.worldOpenCells[0].paint(g);

        if (!MainCanvas.worldOpenCells[0].update(app.tickCount)) {
            drawGlyphs(g, app.getText(144 + lastOpenWorld), app.screenWidth() >> 1, app.screenHeight() - 100, Graphics.BASELINE | Graphics.HCENTER, 2);
            drawWrappedText(g, app.getText(151), app.screenWidth() >> 1, app.screenWidth() >> 1, 7, app.screenHeight() - 80, Graphics.TOP | Graphics.HCENTER, 0, 0);
        }
    }

    public void drawQuitConfirm(Graphics g) {
        drawBgTiles(g);
        int horizontal = 320;
        int cid = 55;
        drawLabel(g, app.getText(163), 320, 55, 65);
        drawWrappedText(g, app.getText(162), app.screenWidth() >> 1, app.screenWidth() >> 1, 5, app.screenHeight() >> 2, Graphics.TOP | Graphics.HCENTER, 0, 0);
    }

    public void drawPuzzleUnlocked(Graphics g) {
        drawBgTiles(g);
        drawWrappedText(g, app.getText(165), app.screenWidth() >> 1, app.screenWidth() >> 1, 5, app.screenHeight() >> 2, Graphics.TOP | Graphics.HCENTER, 0, 0);
    }

    /**
     * Loading screen before play. Sparks start after frame 50. Resources load one group per frame:
     * tile sheet and 100 tile slots at 5, piece sheet and 201 piece slots at 10, level data, grid
     * actors, first pieces, backdrop and hint at 15, cell pools at 20, bonus rolls at 25, bonus
     * level at 30, overlay and piece cells at 35, special pieces and HUD sheet at 40. Past frame
     * 140 it enters state 9.
     */
    public void drawLevelLoading(Graphics g) {
        app.largeSprite.paintFrame(g, 0, 320, 0, 0);

        if (introTimer > 50) {
            if (animTick % 20 == 0) {
                // Spark x is a multiple of 40.
                int x_ = app.random(1, 11) * 40;
                int hue = app.random(2, 5);
                int seed = app.random(0, 4);
                app.queueEvent(5, hue, x_, -10, 0, 0, 0 + sparkIndex);
                actors[0 + sparkIndex].setAnimation(0 + seed);
                sparkIndex++;
                if (sparkIndex > 9) {
                    sparkIndex = 0;
                }
            }
            app.tileUpdater.runEvents();
            if (animTick >= 121) {
                animTick = 0;
            } else {
                animTick++;
            }
        }

        // Shows the mode's intro overlay as play starts (flag 1; fire makes it 2). drawWrappedText,
        // drawGlyphs and enterScreen read storyIntroState and puzzleIntroState.
        if (introTimer++ > 140) {
            state = 9;
            if (app.gameMode == 1) {
                app.puzzleIntroState = 1;
            }
            if (app.gameMode == 0) {
                app.storyIntroState = 1;
            }
            app.initHudCells();
            ResourceLoader.release(null);
            runState();
            return;
        }

        // The switch sees introTimer after its increment above.
        switch (introTimer) {
            case 5:
                if (tileSheet == null) {
                    tileParts = ResourceLoader.loadParts(3073);
                    tileSheet = ResourceLoader.loadSheet(3072);
                    tileSheet.setParts(tileParts);
                    app.cells = new Actor[2][];
                    app.cells[0] = new Actor[100];
                }
                break;
            case 10:
                if (pieceSheet == null) {
                    pieceParts = ResourceLoader.loadParts(11265);
                    pieceSheet = ResourceLoader.loadSheet(11264);
                    pieceSheet.setParts(pieceParts);
                    app.cells[1] = new Actor[201];
                }
                // cells[0][0] is the tile actor on animation 24; it is built once and kept across
                // later loads.
                if (app.cells[0][0] == null) {
                    app.cells[0][0] = new Actor();
                    app.cells[0][0].setSheet(tileSheet);
                    app.cells[0][0].setAnimation(24);
                }
                break;
            case 15: {
                if (app.gameMode != 0 && app.gameMode != 1) {
                    if (app.gameMode == 2) {
                        app.loadArcadeLevel();
                    }
                } else {
                    app.loadLevel();
                }
                int base = 0;
                // All 201 piece actors get the piece sheet; ones already built are reused.
                for (int i = 0; i < 201; i++) {
                    if (app.cells[1][i] == null) {
                        app.cells[1][i] = new Actor();
                        app.cells[1][i].setSheet(pieceSheet);
                    }
                }
                // Grid actors: rows are taken from 10 down to 0 and base grows by 7 after each
                // row, so row 10 fills cells[0][10..16] and row 0 fills cells[0][80..86]. A grid
                // value of -1 shows animation 8, values up to 23 show that animation, and higher
                // values get no animation here.
                for (int i = 10; i >= 0; i--) {
                    for (int col = 0; col < 7; col++) {
                        int offset = col;
                        int index = offset + base;
                        app.cells[0][10 + index] = new Actor();
                        app.cells[0][10 + index].setSheet(tileSheet);
                        if (MainCanvas.tileGrid[i][col] <= 23) {
                            if (MainCanvas.tileGrid[i][col] == -1) {
                                app.cells[0][10 + index].setAnimation(8);
                            } else {
                                app.cells[0][10 + index].setAnimation(0 + MainCanvas.tileGrid[i][col]);
                            }
                        }
                        if (col % 7 == 6 && col != 0) {
                            base += offset + 1;
                        }
                    }
                }
                // First piece: mode 0 takes one from pickNextType, and mode 2 a random type in
                // which 4 is moved to 5, so type 4 is never dealt first.
                if (app.gameMode == 0) {
                    app.currentType = app.pickNextType();
                    app.dealtType = app.currentType;
                } else if (app.gameMode == 2) {
                    int unusedType = 0;
                    app.currentType = app.random(0, 7);
                    if (app.currentType == 4) {
                        app.currentType++;
                    }
                    app.dealtType = app.currentType;
                } else if (app.gameMode == 1) {
                    // Mode 1 follows the scripted piece list for this cursor, taking one entry for
                    // the picked piece and one for the match piece. Once the list runs out,
                    // dealtType supplies pieces.
                    if (app.piecesDealt < LevelData.challengePieces[app.cursor].length) {
                        app.currentType = LevelData.challengePieces[app.cursor][app.piecesDealt];
                        app.piecesDealt++;
                    } else {
                        app.currentType = app.pickNextType();
                    }
                }
                // cells[0][90] shows the current piece as animation 27 + type.
                app.cells[0][90] = new Actor();
                app.cells[0][90].setSheet(tileSheet);
                app.cells[0][90].setAnimation(27 + app.currentType);
                if (app.cells[0][5] == null) {
                    app.cells[0][5] = new Actor();
                    app.cells[0][5].setSheet(tileSheet);
                }
                // Next piece. In mode 0 playCount rises only when this load runs while already in
                // state 9, and a next piece equal to the current one also counts in piecesDealt.
                // Mode 1 keeps following the script and counts every piece.
                if (app.gameMode == 0) {
                    if (state == 9) {
                        app.playCount++;
                    }
                    app.nextPiece = app.pickNextType();
                    if (app.nextPiece == app.currentType) {
                        app.piecesDealt++;
                    }
                } else if (app.gameMode == 2) {
                    app.nextPiece = app.randomArcadeType();
                } else if (app.gameMode == 1) {
                    if (app.piecesDealt < LevelData.challengePieces[app.cursor].length) {
                        app.nextPiece = LevelData.challengePieces[app.cursor][app.piecesDealt];
                        app.piecesDealt++;
                    } else {
                        app.piecesDealt++;
                        app.nextPiece = app.pickNextType();
                    }
                }

                if (app.gameMode == 2) {
                    tierIndex = 0;
                }
                // loadSprites does nothing if a backdrop is still loaded from an earlier screen.
                loadSprites();
                if (hintSheet == null) {
                    SpritePart[] items = ResourceLoader.loadParts(8193);
                    hintSheet = ResourceLoader.loadSheet(8192);
                    hintSheet.setParts(items);
                    MainCanvas.hintCell = new Actor();
                    MainCanvas.hintCell.setSheet(hintSheet);
                }
                layoutCells();
                break;
            }
            case 20:
                // Four pools of 77 one-Cell rows, plus one Cell per layer for the piece.
                baseCellPool = new Cell[77][];
                leftCellPool = new Cell[77][];
                centreCellPool = new Cell[77][];
                rightCellPool = new Cell[77][];
                for (int i = 0; i < 77; i++) {
                    baseCellPool[i] = new Cell[1];
                    leftCellPool[i] = new Cell[1];
                    centreCellPool[i] = new Cell[1];
                    rightCellPool[i] = new Cell[1];
                }
                for (int i = 0; i < 77; i++) {
                    for (int l = 0; l <= 0; l++) {
                        baseCellPool[i][l] = new Cell();
                        leftCellPool[i][l] = new Cell();
                        centreCellPool[i][l] = new Cell();
                        rightCellPool[i][l] = new Cell();
                    }
                }
                pieceBaseCells = new Cell[1][];
                pieceBaseCells[0] = new Cell[1];
                pieceBaseCells[0][0] = new Cell();
                pieceLeftCells = new Cell[1][];
                pieceLeftCells[0] = new Cell[1];
                pieceLeftCells[0][0] = new Cell();
                pieceCentreCells = new Cell[1][];
                pieceCentreCells[0] = new Cell[1];
                pieceCentreCells[0][0] = new Cell();
                pieceRightCells = new Cell[1][];
                pieceRightCells[0] = new Cell[1];
                pieceRightCells[0][0] = new Cell();
                break;
            case 25:
                // bonusKind comes from app.random(0, 1), and bonusLevelIndex is then rolled with
                // app.random(0, 4) for either kind.
                bonusKind = app.random(0, 1);
                if (bonusKind == 1) {
                    bonusLevelIndex = app.random(0, 4);
                    break;
                }
                if (bonusKind == 0) {
                    bonusLevelIndex = app.random(0, 4);
                }
                break;
            case 30:
                app.loadBonusLevel();
                break;
            case 35:
                app.overlay = ResourceLoader.loadImage(39936);
                app.initPieceCells();
                break;
            case 40: {
                // specialPieces keeps only this level's bonus slots that are not -1, in table order;
                // specialPieceCount counts them (resetLevelState zeroes it for each level).
                for (int i = 0; i < LevelData.levelSpecialPieces[app.level].length; i++) {
                    if (LevelData.levelSpecialPieces[app.level][i] != -1) {
                        app.specialPieceCount++;
                    }
                }
                if (app.specialPieceCount > 0) {
                    app.specialPieces = new int[app.specialPieceCount];
                    int ind = 0;
                    for (int i = 0; i < LevelData.levelSpecialPieces[app.level].length; i++) {
                        if (LevelData.levelSpecialPieces[app.level][i] != -1) {
                            app.specialPieces[ind] = LevelData.levelSpecialPieces[app.level][i];
                            ind++;
                        }
                    }
                }
                SpritePart[] parts = ResourceLoader.loadParts(5121);
                hudSprite = ResourceLoader.loadSheet(5120);
                hudSprite.setParts(parts);
                break;
            }
            default:
                break;
        }
        // Screen text: mode 0 text 224, mode 1 text 211 (wrapped for Polish), any other mode text
        // 215.
        if (app.gameMode == 0) {
            drawGlyphs(g, app.getText(224), app.screenWidth() >> 1, (app.screenHeight() >> 1) + 60, Graphics.BASELINE | Graphics.HCENTER, 1);
            return;
        }
        if (app.gameMode == 1) {
            if (!app.languageCode.equals("pl")) {
                drawGlyphs(g, app.getText(211), app.screenWidth() >> 1, (app.screenHeight() >> 1) + 60, Graphics.BASELINE | Graphics.HCENTER, 1);
                return;
            }
            drawWrappedText(g, app.getText(211), app.screenWidth() >> 1, app.screenWidth() - 20, 2, (app.screenHeight() >> 1) + 60, Graphics.TOP | Graphics.HCENTER, 0, 1);
            return;
        }
        drawGlyphs(g, app.getText(215), app.screenWidth() >> 1, (app.screenHeight() >> 1) + 60, Graphics.BASELINE | Graphics.HCENTER, 1);
    }

    /**
     * Language list. The title is drawn in the current language through FontSet, each available
     * language gets a label from languageDisplayNames, and a six-row window keeps the selected row
     * visible, drawn in red.
     */
    public void drawLanguagePick(Graphics g) {
        drawBg(g);
        menuReady = false;
        int align = 48;
        int x = 320;
        int y = 90;

        app.bgColor = 0;
        app.languageFont = FontSet.create(0, app.bgColor);

        if (app.languageCode.equals("en")) {
            app.languageFont.drawString(g, "Select Language", 320, 43, Graphics.BASELINE | Graphics.HCENTER);
        }
        if (app.languageCode.equals("bp")) {
            app.languageFont.drawString(g, "Selecionar idioma", 320, 43, Graphics.BASELINE | Graphics.HCENTER);
        }
        if (app.languageCode.equals("cz")) {
            app.languageFont.drawString(g, "Vybrat jazyk", 320, 43, Graphics.BASELINE | Graphics.HCENTER);
        }
        if (app.languageCode.equals("de")) {
            app.languageFont.drawString(g, "W\u00e4hle Sprache", 320, 43, Graphics.BASELINE | Graphics.HCENTER);
        }
        if (app.languageCode.equals("fr")) {
            app.languageFont.drawString(g, "S\u00e9lectionner ", 320, 34, Graphics.BASELINE | Graphics.HCENTER);
            app.languageFont.drawString(g, "la langue", 320, 53, Graphics.BASELINE | Graphics.HCENTER);
        }
        if (app.languageCode.equals("it")) {
            app.languageFont.drawString(g, "Seleziona Lingua", 320, 43, Graphics.BASELINE | Graphics.HCENTER);
        }
        if (app.languageCode.equals("pl")) {
            app.languageFont.drawString(g, "Wyb\u00f3r j\u0119zyka", 320, 43, Graphics.BASELINE | Graphics.HCENTER);
        }
        if (app.languageCode.equals("ru")) {
            app.languageFont.drawString(g, "\u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u044f\u0437\u044b\u043a", 320, 43, Graphics.BASELINE | Graphics.HCENTER);
        }
        if (app.languageCode.equals("pt")) {
            app.languageFont.drawString(g, "Selecionar idioma", 320, 43, Graphics.BASELINE | Graphics.HCENTER);
        }
        if (app.languageCode.equals("es")) {
            app.languageFont.drawString(g, "Selecciona idioma", 320, 43, Graphics.BASELINE | Graphics.HCENTER);
        }
        if (app.languageCode.equals("sn")) {
            app.languageFont.drawString(g, "Selecciona idioma", 320, 43, Graphics.BASELINE | Graphics.HCENTER);
        }
        if (app.languageCode.equals("zh-hans")) {
            app.languageFont.drawString(g, "\u9009\u62e9\u8bed\u8a00", 320, 43, Graphics.BASELINE | Graphics.HCENTER);
        }
        if (app.languageCode.equals("zh-hant")) {
            app.languageFont.drawString(g, "\u9078\u64c7\u8a9e\u8a00", 320, 43, Graphics.BASELINE | Graphics.HCENTER);
        }
        if (app.languageCode.equals("el")) {
            app.languageFont.drawString(g, "\u0395\u03c0\u03b9\u03bb\u03bf\u03b3\u03ae \u0393\u03bb\u03ce\u03c3\u03c3\u03b1\u03c2", 320, 43, Graphics.BASELINE | Graphics.HCENTER);
        }
        // languageRowLabels[i] follows app.languageNames[i]. A code missing from this chain leaves that
        // slot as it was.
        for (int i = 0; i < app.languageTotal; i++) {
            if (app.languageNames[i].equals("bp")) {
                languageRowLabels[i] = languageDisplayNames[0];
            } else if (app.languageNames[i].equals("cz")) {
                languageRowLabels[i] = languageDisplayNames[1];
            } else if (app.languageNames[i].equals("de")) {
                languageRowLabels[i] = languageDisplayNames[2];
            } else if (app.languageNames[i].equals("el")) {
                languageRowLabels[i] = languageDisplayNames[3];
            } else if (app.languageNames[i].equals("en")) {
                languageRowLabels[i] = languageDisplayNames[4];
            } else if (app.languageNames[i].equals("es")) {
                languageRowLabels[i] = languageDisplayNames[5];
            } else if (app.languageNames[i].equals("fr")) {
                languageRowLabels[i] = languageDisplayNames[6];
            } else if (app.languageNames[i].equals("hr")) {
                languageRowLabels[i] = languageDisplayNames[7];
            } else if (app.languageNames[i].equals("hu")) {
                languageRowLabels[i] = languageDisplayNames[8];
            } else if (app.languageNames[i].equals("it")) {
                languageRowLabels[i] = languageDisplayNames[9];
            } else if (app.languageNames[i].equals("nl")) {
                languageRowLabels[i] = languageDisplayNames[10];
            } else if (app.languageNames[i].equals("pl")) {
                languageRowLabels[i] = languageDisplayNames[11];
            } else if (app.languageNames[i].equals("pt")) {
                languageRowLabels[i] = languageDisplayNames[12];
            } else if (app.languageNames[i].equals("ro")) {
                languageRowLabels[i] = languageDisplayNames[13];
            } else if (app.languageNames[i].equals("ru")) {
                languageRowLabels[i] = languageDisplayNames[14];
            } else if (app.languageNames[i].equals("sk")) {
                languageRowLabels[i] = languageDisplayNames[15];
            } else if (app.languageNames[i].equals("sn")) {
                languageRowLabels[i] = languageDisplayNames[16];
            } else if (app.languageNames[i].equals("zh-hans")) {
                languageRowLabels[i] = languageDisplayNames[17];
            } else if (app.languageNames[i].equals("zh-hant")) {
                languageRowLabels[i] = languageDisplayNames[18];
            }
        }
        // Window: rows 0..5 while scroll is below 6, otherwise rows scroll - 5 .. scroll, so the
        // selected row is the last one shown; scroll 8 shows rows 3..8. Fewer than seven languages
        // show every row.
        int current = scroll;
        int lastVisible = 6 + scroll;
        int first;
        if (scroll < 6) {
            first = 0;
        } else {
            first = scroll - 6 + 1;
        }
        int end = first + 6;
        if (app.languageTotal < 7) {
            first = 0;
            end = app.languageTotal;
        }

        // A row that throws is printed and skipped while the others still draw; rows are
        // lineHeight + 35 apart from y 90.
        for (int i = first; i < end; i++) {
            try {
                app.smallSprite.paintFrame(g, 13, 330, 80 + (i - first) * (lineHeight + 35), 0);

                if (scroll == i) {
                    app.bgColor = 0xff0000;
                    app.languageFont = FontSet.create(0, app.bgColor);
                } else {
                    app.bgColor = 0;
                    app.languageFont = FontSet.create(0, app.bgColor);
                }
                app.languageFont.drawString(g, languageRowLabels[i], 320, 90 + (i - first) * (lineHeight + 35), Graphics.BASELINE | Graphics.HCENTER);
            } catch (Exception e) {
                System.out.println("here " + e);
            }
        }

        // Both scroll marks are always drawn on this screen.
        drawPanelPart(g, 3, 307, 290);
        drawPanelPart(g, 2, 320, 290);
    }

    /**
     * Prompt 110 above the name field, 20 px higher for system fonts.
     */
    public void drawProfileNameEntry(Graphics g) {
        int x = 320;
        int align = 0;
        int y;
        if (app.languageCode.equals("el")
                || app.languageCode.equals("ru")
                || app.languageCode.equals("zh-hans")
                || app.languageCode.equals("zh-hant")) {
            y = 225;
        } else {
            y = 245;
        }

        drawBackgroundAnim(g);
        drawGlyphs(g, app.getText(110), 320, y, Graphics.BASELINE | Graphics.HCENTER, 0);
        drawNameField(g);
        drawEnterNameNotice(g);
    }

    /**
     * World pick: base frame, the frame for lastOpenWorld, the focused button's animation and one
     * caption per open world.
     */
    public void drawWorldPick(Graphics g) {
        drawBgTiles(g);
        int x = 320;
        int y = 55;
        int vertical = 0;
        if (app.languageCode.equals("el")
                || app.languageCode.equals("ru")) {
            vertical = 15;
        }

        drawLabel(g, app.getText(111), 320, 55, 65);
        app.tileSprite.paintFrame(g, 0, 200, vertical, 0);
        app.tileSprite.paintFrame(g, 26 + lastOpenWorld, 200, vertical, 0);
        MainCanvas.tileCells[focusButton].update(app.tickCount);
        MainCanvas.tileCells[focusButton].setX(200);
        MainCanvas.tileCells[focusButton].setY(-1 + vertical);
        MainCanvas.tileCells[focusButton].paint(g);

        // Draws lastOpenWorld + 1 button captions at buttonPos shifted 200 px right. Greek and Russian
        // show only the focused caption, wrapped, below the buttons.
        for (int i = 0; i <= lastOpenWorld; i++) {
            if (app.languageCode.equals("fr")) {
                if (i == 0) {
                    drawGlyphs(g, app.getText(144 + i), buttonPos[i][0] + 10 + 200, buttonPos[i][1], Graphics.BASELINE | Graphics.HCENTER, 2);
                } else {
                    drawGlyphs(g, app.getText(144 + i), buttonPos[i][0] + 200, buttonPos[i][1], Graphics.BASELINE | Graphics.HCENTER, 2);
                }
            } else if (app.languageCode.equals("de")) {
                // German captions wrap into up to three rows at width buttonPos x + 85, which is
                // 200 for button 1.
                drawWrappedText(g, app.getText(144 + i), buttonPos[i][0] + 200, buttonPos[i][0] + 85, 2, buttonPos[i][1], Graphics.TOP | Graphics.HCENTER, 0, 2);
            } else if (app.languageCode.equals("it")
                    || app.languageCode.equals("pt")
                    || app.languageCode.equals("bp")
                    || app.languageCode.equals("sn")
                    || app.languageCode.equals("cz")
                    || app.languageCode.equals("pl")
                    || app.languageCode.equals("es")) {
                drawWrappedText(g, app.getText(144 + i), buttonPos[i][0] + 200, buttonPos[i][0] + 85, 2, buttonPos[i][1] - 10, Graphics.TOP | Graphics.HCENTER, 0, 2);
            } else if (app.languageCode.equals("zh-hans")
                    || app.languageCode.equals("zh-hant")) {
                drawGlyphs(g, app.getText(144 + i), buttonPos[i][0] + 200, buttonPos[i][1] + 20, Graphics.BASELINE | Graphics.HCENTER, 2);
            } else {
                if (!app.languageCode.equals("el")
                        && !app.languageCode.equals("ru")) {
                    drawGlyphs(g, app.getText(144 + i), buttonPos[i][0] + 200, buttonPos[i][1], Graphics.BASELINE | Graphics.HCENTER, 2);
                }
            }
        }
        if (app.languageCode.equals("el")
                || app.languageCode.equals("ru")) {
            drawWrappedText(g, app.getText(144 + focusButton), 320, 320, 4, 65, Graphics.TOP | Graphics.HCENTER, 0, 2);
        }
    }

    /**
     * Title 117 in font 1 and list texts 118..122.
     */
    public void drawLevelPick(Graphics g) {
        drawBgTiles(g);
        int align = 4;
        int x = 320;
        int y = 90;
        drawGlyphs(g, app.getText(117), 320, 90, Graphics.BASELINE | Graphics.HCENTER, 1);
        drawTextList(g, 118, 122, 65, scroll);
    }

    /**
     * Heading 123 and list texts 124..138, fifteen rows.
     */
    public void drawPuzzleList(Graphics g) {
        drawBgTiles(g);
        int x = 320;
        int y = 90;
        drawLabel(g, app.getText(123), 320, 90, 65);
        drawTextList(g, 124, 138, 65, scroll);
    }

    /**
     * Texts 16..19 only for a loaded profile that is not fresh, otherwise 17..19; freshProfile
     * wins, as in runState's state 24 setup.
     */
    public void drawGameModeMenu(Graphics g) {
        drawBgTiles(g);
        int x = 320;
        int y = 90;
        drawLabel(g, app.getText(7), 320, 90, 65);
        if (freshProfile) {
            drawTextList(g, 17, 19, 65, scroll);
        } else if (gameLoaded) {
            drawTextList(g, 16, 19, 65, scroll);
        } else {
            drawTextList(g, 17, 19, 65, scroll);
        }
    }

    public void drawNewLoadMenu(Graphics arg0) {
        drawBgTiles(arg0);
        drawTextList(arg0, 140, 141, 65, scroll);
    }

    /**
     * Main menu: the option text through drawTextList's state 1 path, then the option actor for
     * navDir and the left and right arrow actors chosen by app.leftMarker and app.rightMarker,
     * each at a fixed point plus its animation offset.
     */
    public void drawMainMenu(Graphics g) {
        drawBackgroundAnim(g);
        drawTextList(g, 1, 6, 65, scroll);

        MainCanvas.optionCells[app.navDir].update(app.tickCount);
        MainCanvas.optionCells[app.navDir].setX(140 + MainCanvas.optionCells[app.navDir].getDx());
        MainCanvas.optionCells[app.navDir].setY(240 + MainCanvas.optionCells[app.navDir].getDy());
        MainCanvas.optionCells[app.navDir].paint(g);

        MainCanvas.leftArrowCells[app.leftMarker].update(app.tickCount);
        MainCanvas.leftArrowCells[app.leftMarker].setX(142 + MainCanvas.leftArrowCells[app.leftMarker].getDx());
        MainCanvas.leftArrowCells[app.leftMarker].setY(250 + MainCanvas.leftArrowCells[app.leftMarker].getDy());
        MainCanvas.leftArrowCells[app.leftMarker].paint(g);

        MainCanvas.rightArrowCells[app.rightMarker].update(app.tickCount);
        MainCanvas.rightArrowCells[app.rightMarker].setX(476 + MainCanvas.rightArrowCells[app.rightMarker].getDx());
        MainCanvas.rightArrowCells[app.rightMarker].setY(250 + MainCanvas.rightArrowCells[app.rightMarker].getDy());
        MainCanvas.rightArrowCells[app.rightMarker].paint(g);
    }

    /**
     * Prepares name entry: six blank cells, cursor on the first, nothing typed. charDelay 20 keeps
     * the one-shot advance in updateInput idle until something lowers it.
     */
    public void resetInput() {
        cursorState = -1;
        cursorPos = 0;
        nameBuffer = null;
        nameBuffer = new StringBuffer("<<<<<<");
        charIndex = 0;
        charDelay = 20;
        charCursor = -1;
        charRepeat = 0;
        cursorPos = 0;
    }

    /**
     * One key is handled per call, in the order clear, left, right, up, down. Each branch calls
     * consumeKey to consume the key.
     */
    public void updateInput() {
        app.updateKeys();

        // cursorBlink counts 0..41 and then restarts. At each restart, if a letter was just typed
        // and the next cell is blank, the cursor moves there and typing ends.
        if (cursorBlink++ > 40) {
            cursorBlink = 0;
            if (cursorPos < 5 && typing && (nameBuffer.charAt(cursorPos + 1) == '-' || nameBuffer.charAt(cursorPos + 1) == '<')) {
                cursorPos++;
                typing = false;
                currentChar = 45;
            }
        }

        // Clear: on a blank cell the cursor first steps back, clearing busyFlag if it ends on the
        // first cell, then the cell is deleted and '<' appended. "AB<<<<" with the cursor on cell
        // 2 moves to cell 1 and becomes "A<<<<<".
        if (isClearPressed()) {
            if (nameBuffer.charAt(cursorPos) == '-' || nameBuffer.charAt(cursorPos) == '<') {
                if (cursorPos > 0) {
                    cursorPos--;
                }
                if (cursorPos == 0) {
                    busyFlag = false;
                }
            }
            typing = false;
            nameBuffer = nameBuffer.deleteCharAt(cursorPos);
            nameBuffer.append("<");
            currentChar = 45;
            consumeKey(6);
        } else if (isLeftPressed()) {
            cursorState = 0;
            if (cursorPos > 0) {
                cursorPos--;
            } else {
                cursorPos = nameBuffer.length() - 1;
            }
            // A blank cell holds '<'; the Up/Down cycle counts it as 45 ('-').
            currentChar = nameBuffer.charAt(cursorPos) == '<' ? 45 : nameBuffer.charAt(cursorPos);
            consumeKey(6);
        } else if (isRightPressed()) {
            cursorState = 0;
            if (cursorPos < nameBuffer.length() - 1) {
                cursorPos++;
            } else {
                cursorPos = 0;
            }
            currentChar = nameBuffer.charAt(cursorPos) == '<' ? 45 : nameBuffer.charAt(cursorPos);
            consumeKey(7);
        } else if (isUpPressed()) {
            // cycles '-' (blank) -> 'A'..'Z' -> '-'
            currentChar++;
            cursorBlink = 0;
            // 46 follows '-', so the cycle jumps to 'A'; 91 follows 'Z' and goes back to blank.
            if (currentChar == 46) {
                currentChar = 65;
            }
            if (currentChar == 91) {
                currentChar = 45;
            }
            if (currentChar == 45) {
                nameBuffer.setCharAt(cursorPos, '<');
            } else {
                nameBuffer.setCharAt(cursorPos, (char) currentChar);
            }
            if ((nameBuffer.charAt(cursorPos) != '<') && (nameBuffer.charAt(cursorPos) != '-')) {
                typing = true;
            } else {
                typing = false;
            }
            consumeKey(6);
        } else if (isDownPressed()) {
            currentChar--;
            cursorBlink = 0;
            // Reverse cycle: below 'A' comes blank, below blank comes 'Z'.
            if (currentChar == 64) {
                currentChar = 45;
            }
            if (currentChar == 44) {
                currentChar = 90;
            }
            if (currentChar == 45) {
                nameBuffer.setCharAt(cursorPos, '<');
            } else {
                nameBuffer.setCharAt(cursorPos, (char) currentChar);
            }
            if ((nameBuffer.charAt(cursorPos) != '<') && (nameBuffer.charAt(cursorPos) != '-')) {
                typing = true;
            } else {
                typing = false;
            }
            consumeKey(6);
        }

        // One-shot advance: once charDelay has been lowered below 20, it counts back up and on
        // reaching 20 moves the cursor one cell right.
        if (charDelay < 20 && ++charDelay == 20) {
            if (cursorPos < nameBuffer.length() - 1) {
                cursorPos++;
            }
            charCursor = 0;
            charRepeat = 0;
        }
    }

    /**
     * Turns every blank ('<' or '-') in nameBuffer into a space and stores the result as slot i's
     * name and the active name, unless all six cells were blank, in which case names[i] keeps its
     * old value. "AB<<<<" is stored as "AB    " with blankCount 4. The buffer itself is changed in
     * both cases.
     */
    public void captureName(int i) {
        blankCount = 0;
        for (int d = 0; d < nameBuffer.length(); d++) {
            if (nameBuffer.charAt(d) == '<' || nameBuffer.charAt(d) == '-') {
                blankCount++;
                nameBuffer.setCharAt(d, ' ');
            }
        }
        if (blankCount < nameBuffer.length()) {
            names[i] = nameBuffer.toString();
            activePlayerName = names[i];
        }
    }

    /**
     * Six cells 14 px apart from x 275 (275..345). The cursor cell is drawn only while cursorBlink
     * & 4 is 0, so it shows for four calls and hides for four.
     */
    public void drawNameField(Graphics g) {
        int x = 0;
        int y;
        if (app.languageCode.equals("el")
                || app.languageCode.equals("ru")
                || app.languageCode.equals("zh-hans")
                || app.languageCode.equals("zh-hant")) {
            y = 245;
        } else {
            y = 275;
        }
        // State 31 puts the field at y 135.
        if (state == 31) {
            y = 135;
        }

        int offsety = 0;
        if (app.languageCode.equals("el")
                || app.languageCode.equals("ru")
                || app.languageCode.equals("zh-hans")
                || app.languageCode.equals("zh-hant")) {
            offsety = 20;
        }

        for (int i = 0; i < nameBuffer.length(); i++) {
            if (app.languageCode.equals("el")
                    || app.languageCode.equals("ru")
                    || app.languageCode.equals("zh-hans")
                    || app.languageCode.equals("zh-hant")) {
                // '<' is swapped for '-' only while drawing with the system font
                if (i != cursorPos) {
                    if (nameBuffer.charAt(i) == '<') {
                        nameBuffer.setCharAt(i, '-');
                    }
                    drawGlyphs(g, new StringBuffer().append(nameBuffer.charAt(i)).toString(), 275 + i * 14, y + offsety, Graphics.BASELINE | Graphics.HCENTER, 0);
                }
                if ((cursorBlink & 4) == 0) {
                    if (nameBuffer.charAt(cursorPos) == '<') {
                        nameBuffer.setCharAt(cursorPos, '-');
                    }
                    drawGlyphs(g, new StringBuffer().append(nameBuffer.charAt(cursorPos)).toString(), 275 + cursorPos * 14, y + offsety, Graphics.BASELINE | Graphics.HCENTER, 0);
                }
                if (nameBuffer.charAt(i) == '-') {
                    nameBuffer.setCharAt(i, '<');
                }
                if (nameBuffer.charAt(cursorPos) == '-') {
                    nameBuffer.setCharAt(cursorPos, '<');
                }
            } else {
                if (i != cursorPos) {
                    drawGlyphs(g, new StringBuffer().append(nameBuffer.charAt(i)).toString(), 275 + i * 14, y + offsety, Graphics.BASELINE | Graphics.HCENTER, 0);
                }
                if ((cursorBlink & 4) == 0) {
                    drawGlyphs(g, new StringBuffer().append(nameBuffer.charAt(cursorPos)).toString(), 275 + cursorPos * 14, y + offsety, Graphics.BASELINE | Graphics.HCENTER, 0);
                }
            }
        }
        // Frame 13 under the field and frame 2 of viewSprite at x 240.
        if (state == 31) {
            app.smallSprite.paintFrame(g, 13, 320, y + 8, 0);
            viewSprite.paintFrame(g, 2, 240, y - 10, 0);
        } else {
            app.smallSprite.paintFrame(g, 13, 320, y + 9, 0);
            viewSprite.paintFrame(g, 2, 240, y - 10, 0);
        }

        // The busy message shows only while no notice from drawEnterNameNotice is counting.
        if (busyFlag && nameNoticeTicks == 0) {
            if (app.languageCode.equals("el")
                    || app.languageCode.equals("ru")
                    || app.languageCode.equals("zh-hans")
                    || app.languageCode.equals("zh-hant")) {
                drawWrappedText(g, app.getText(166), 320, 320, 2, y + 80, Graphics.TOP | Graphics.HCENTER, 0, 0);
            } else {
                drawGlyphs(g, app.getText(166), 320, y + 65, Graphics.BASELINE | Graphics.HCENTER, 0);
            }
        }
    }

    /**
     * Fills cellX and cellY for the 11 × 7 grid: columns 22 px apart, rows 21 px apart from y 38,
     * odd rows starting at x 52 instead of 41. Row 1, column 2 lands at (96, 59).
     */
    public void layoutCells() {
        for (int i = 10; i >= 0; i--) {
            int xOffset = 41;
            // odd rows are shifted to form the hex grid
            if (i % 2 != 0) {
                xOffset = 52;
            }
            for (int x = 0; x < 7; x++) {
                cellX[i][x] = x * 20 + xOffset + x * 2;
                cellY[i][x] = i * 20 + 38 + i * 1;
            }
        }
    }

    /**
     * Maps a mode to the two soft-key labels. Modes 1, 4, 11 and 15 give left 0 only; 6 and 16
     * right 1 only; 0 right 3 only; 13 neither; 2, 5, 7 and 9 left 0 with right 1; 3, 8 and 10
     * left 0 with right 2; 12 and 14 left 0 with right 3. An unlisted mode keeps the previous
     * keys. enterScreen has to run afterwards for the touch areas to match.
     */
    void setSoftKeys(int m) {
        if (levelCount >= 0) {
            clearSoftKeys();
        }
        if (m == 13) {
            leftButton = -1;
            rightButton = -1;
            return;
        }
        if (m == 0) {
            leftButton = -1;
            rightButton = 3;
            return;
        }
        if (m == 1) {
            leftButton = 0;
            rightButton = -1;
            return;
        }
        if (m == 2) {
            leftButton = 0;
            rightButton = 1;
            return;
        }
        if (m == 3) {
            leftButton = 0;
            rightButton = 2;
            return;
        }
        if (m == 4) {
            leftButton = 0;
            rightButton = -1;
            return;
        }
        if (m == 7) {
            leftButton = 0;
            rightButton = 1;
            return;
        }
        if (m == 5) {
            leftButton = 0;
            rightButton = 1;
            return;
        }
        if (m == 6) {
            leftButton = -1;
            rightButton = 1;
            return;
        }
        if (m == 8) {
            leftButton = 0;
            rightButton = 2;
            return;
        }
        if (m == 9) {
            leftButton = 0;
            rightButton = 1;
            return;
        }
        if (m == 10) {
            leftButton = 0;
            rightButton = 2;
            return;
        }
        if (m == 11) {
            leftButton = 0;
            rightButton = -1;
            return;
        }
        if (m == 12) {
            leftButton = 0;
            rightButton = 3;
            return;
        }
        if (m == 14) {
            leftButton = 0;
            rightButton = 3;
            return;
        }
        if (m == 15) {
            leftButton = 0;
            rightButton = -1;
            return;
        }
        if (m == 16) {
            leftButton = -1;
            rightButton = 1;
        }
    }

    void clearSoftKeys() {
        leftButton = -1;
        rightButton = -1;
    }

    /**
     * Consumes the pending key by setting it to -100. In states 21 and 31 only clear and the
     * arrows are consumed here; other codes stay pending.
     */
    public void consumeKey(int key) {
        if (state != 21 && state != 31) {
            app.pendingKey = -100;
        } else if (app.pendingKey == 10 || app.pendingKey == 1 || app.pendingKey == 6 || app.pendingKey == 2 || app.pendingKey == 5) {
            app.pendingKey = -100;
        }
        app.clearKeyState();
    }

    /**
     * The key tests read app.pendingKey: 10 clear, 1 up, 6 down, 2 left, 5 right. The soft keys
     * (27, 29) and fire (8, or 21) also count while held, through app.isKeyDown.
     */
    public boolean isClearPressed() {
        if (app.pendingKey == 10) {
            return true;
        }
        return false;
    }

    /**
     * Reports key 21 held, the same code isFirePressed accepts.
     */
    public boolean isSoftKey() {
        return app.isKeyDown(21);
    }

    public boolean isUpPressed() {
        if (app.pendingKey == 1) {
            return true;
        }
        return false;
    }

    public boolean isDownPressed() {
        if (app.pendingKey == 6) {
            return true;
        }
        return false;
    }

    public boolean isLeftPressed() {
        if (app.pendingKey == 2) {
            return true;
        }
        return false;
    }

    public boolean isRightPressed() {
        if (app.pendingKey == 5) {
            return true;
        }
        return false;
    }

    public boolean isLeftSoftPressed() {
        if (!app.isKeyDown(27) && app.pendingKey != 27) {
            return false;
        }
        return true;
    }

    public boolean isRightSoftPressed() {
        if (!app.isKeyDown(29) && app.pendingKey != 29) {
            return false;
        }
        return true;
    }

    public boolean isFirePressed() {
        if (!app.isKeyDown(8) && !app.isKeyDown(21) && app.pendingKey != 8) {
            return false;
        }
        return true;
    }

    /**
     * Mode 1 reads the record at index, mode 0 writes it, and other modes do nothing. Fields are
     * read in exactly the order they are written, so a new field must go in the same place on both
     * sides, and records written before such a change no longer line up. Any exception ends the
     * call without a message; a read that fails part-way keeps the fields already loaded.
     */
    public void saveLoad(byte mode, int index) {
        try {
            if (mode == 1) {
                SaveStore.readBuffer = app.loadRecord(index);
                SaveStore.readPos = 0;
                if (SaveStore.readBuffer != null) {
                    app.gameMode = SaveStore.readByte();
                    app.level = SaveStore.readInt();
                    app.cursor = SaveStore.readInt();
                    sceneSeenLevel0 = SaveStore.readBoolean();
                    sceneSeenLevel5 = SaveStore.readBoolean();
                    sceneSeenLevel18 = SaveStore.readBoolean();
                    sceneSeenArcade = SaveStore.readBoolean();
                    sceneSeenLevel8 = SaveStore.readBoolean();
                    sceneSeenLevel14 = SaveStore.readBoolean();
                    sceneSeenLevel1 = SaveStore.readBoolean();
                    sceneSeenPuzzle = SaveStore.readBoolean();
                    sceneSeenLevel12 = SaveStore.readBoolean();
                    storyLevelsCleared = SaveStore.readInt();
                    hasProfile = SaveStore.readBoolean();
                    slot = SaveStore.readInt();
                    lastUsedSlot = SaveStore.readInt();
                    for (int i = 0; i < 3; i++) {
                        names[i] = SaveStore.readString();
                    }
                    app.levelIndex = SaveStore.readInt();
                    for (int i = 0; i < app.levelTable.length; i++) {
                        for (int j = 0; j < app.levelTable[i].length; j++) {
                            app.levelTable[i][j] = SaveStore.readInt();
                        }
                    }
                    for (int i = 0; i < unlocked.length; i++) {
                        unlocked[i] = SaveStore.readInt();
                    }
                    worldPickScroll = SaveStore.readInt();
                    difficulty = SaveStore.readInt();
                    activePlayerName = SaveStore.readString();
                    freshProfile = SaveStore.readBoolean();
                    return;
                }
                // No stored record: puzzle progress, level, cursor, scene flags and hasProfile go
                // back to their starting values.
                app.resetPuzzleProgress();
                app.level = 0;
                app.cursor = 0;
                sceneSeenLevel0 = false;
                sceneSeenLevel5 = false;
                sceneSeenLevel18 = false;
                sceneSeenArcade = false;
                sceneSeenLevel8 = false;
                sceneSeenLevel14 = false;
                sceneSeenLevel1 = false;
                sceneSeenPuzzle = false;
                sceneSeenLevel12 = false;
                hasProfile = false;
                return;
            }
            if (mode == 0) {
                hasSave = true;
                // A fixed 1024-byte buffer holds the whole save. The three names, menuTable and
                // activePlayerName must fit inside it.
                SaveStore.writeBuffer = new byte[1024];
                SaveStore.writePos = 0;
                SaveStore.writeByte(app.gameMode);
                SaveStore.writeInt(app.level);
                SaveStore.writeInt(app.cursor);
                SaveStore.writeBoolean(sceneSeenLevel0);
                SaveStore.writeBoolean(sceneSeenLevel5);
                SaveStore.writeBoolean(sceneSeenLevel18);
                SaveStore.writeBoolean(sceneSeenArcade);
                SaveStore.writeBoolean(sceneSeenLevel8);
                SaveStore.writeBoolean(sceneSeenLevel14);
                SaveStore.writeBoolean(sceneSeenLevel1);
                SaveStore.writeBoolean(sceneSeenPuzzle);
                SaveStore.writeBoolean(sceneSeenLevel12);
                SaveStore.writeInt(storyLevelsCleared);
                SaveStore.writeBoolean(hasProfile);
                SaveStore.writeInt(slot);
                SaveStore.writeInt(lastUsedSlot);
                for (int i = 0; i < 3; i++) {
                    SaveStore.writeString(names[i]);
                }
                SaveStore.writeInt(app.levelIndex);
                for (int i = 0; i < app.levelTable.length; i++) {
                    for (int j = 0; j < app.levelTable[i].length; j++) {
                        SaveStore.writeInt(app.levelTable[i][j]);
                    }
                }
                for (int i = 0; i < unlocked.length; i++) {
                    SaveStore.writeInt(unlocked[i]);
                }
                SaveStore.writeInt(worldPickScroll);
                SaveStore.writeInt(difficulty);
                SaveStore.writeString(activePlayerName);
                SaveStore.writeBoolean(freshProfile);
                // The whole buffer is stored in one call and then dropped.
                app.saveRecord(index, SaveStore.writeBuffer);
                SaveStore.writeBuffer = null;
                return;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Starts the current slot's progress over: counters, scene flags, three levelTable columns per
     * level and the unlocked entries are cleared, then the record at LevelData.slotRecords[slot]
     * is rewritten. Slot names and the other levelTable columns are kept.
     */
    public void resetGame() {
        storyLevelsCleared = 0;
        app.levelIndex = 0;
        gameLoaded = false;
        markA = false;
        worldPickScroll = 0;
        lastOpenWorld = 0;
        app.level = 0;
        sceneSeenLevel0 = false;
        sceneSeenLevel5 = false;
        sceneSeenLevel18 = false;
        sceneSeenArcade = false;
        sceneSeenLevel8 = false;
        sceneSeenLevel14 = false;
        sceneSeenLevel1 = false;
        sceneSeenPuzzle = false;
        sceneSeenLevel12 = false;
        for (int i = 0; i < app.levelTable.length; i++) {
            app.levelTable[i][0] = 0;
            app.levelTable[i][app.colSolved] = 0;
            app.levelTable[i][app.colBestStars] = 0;
        }
        for (int i = 0; i < unlocked.length; i++) {
            unlocked[i] = 0;
        }
        saveLoad((byte) 0, LevelData.slotRecords[slot]);
    }

    /**
     * Runs from enterScreen after setSoftKeys, so these list screens never get a left soft key,
     * whatever mode was set.
     */
    public void clearLeftSoftKey(int s) {
        switch (s) {
            case 1:
            case 4:
            case 14:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 29:
            case 30:
            case 39:
            case 46:
                leftButton = -1;
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds the touch areas for screen s from lastItem, lastOpenWorld and the soft keys that
     * runState has just set. Clearing pendingKey drops any key still pending from the previous
     * screen.
     */
    public void enterScreen(int s) {
        clearLeftSoftKey(s);
        app.pendingKey = -100;
        System.out.println("setScreen " + s);
        // A new table of 25 areas of 7 ints each; areaCount restarts at 0, and each add uses the
        // current count as its slot.
        app.touchAreas = null;
        app.touchAreas = new int[25][7];
        int y = 0;
        app.areaCount = 0;
        // Soft-key areas at the bottom corners, each the label's tile size plus 20 × 12; the scene
        // state 17 gets none.
        if (leftButton != -1 && s != 17) {
            app.addTouchArea(27, app.areaCount, 2, 320, app.fontTiles[leftButton].getWidth(0) + 20, app.fontTiles[leftButton].getHeight(0) + 12);
        }
        if (rightButton != -1 && s != 17) {
            app.addTouchArea(29, app.areaCount, 592, 320, app.fontTiles[rightButton].getWidth(0) + 20, app.fontTiles[rightButton].getHeight(0) + 12);
        }
        switch (s) {
            // Main menu: a left-soft area over the option, plus two full-screen areas for the up
            // and down codes with modes 1 and 2.
            case 1: {
                int yyy = 255;
                app.addTouchArea(27, app.areaCount, 175, 255, app.smallSprite.getFrame(12).getWidth(0) - 25, app.smallSprite.getFrame(12).getHeight(0) - 5);
                app.addTouchAreaWithMode(1, app.areaCount, 30, 0, 610, 360, 1, 20);
                app.addTouchAreaWithMode(6, app.areaCount, 30, 0, 610, 360, 2, 20);
                return;
            }
            case 4:
            case 14:
            case 24:
            case 25:
            case 26:
            case 29:
            case 30: {
                int sx = 50;
                // lastItem + 1 rows, 45 px apart, starting at y 50.
                for (byte b = 0; b <= lastItem; b++) {
                    // With lastItem 2 this gives codes 100..102 at y 50, 95 and 140.
                    app.addTouchArea(100 + b, app.areaCount, 175, 50 + b * 45, app.smallSprite.getFrame(12).getWidth(0) - 25, app.smallSprite.getFrame(12).getHeight(0) - 5);
                }
                return;
            }
            case 5:
            case 43:
                // Full-screen up and down areas with modes 3 and 4.
                app.addTouchAreaWithMode(1, app.areaCount, 0, 0, 640, 360, 3, 20);
                app.addTouchAreaWithMode(6, app.areaCount, 0, 0, 640, 360, 4, 20);
                break;
            case 9:
            case 18:
                // While the story or mode 1 intro overlay is up, a 50 px left-soft area sits at
                // (225, 180); the right soft key and a full-screen fire area follow.
                if (app.gameMode == 0 && app.storyIntroState == 1
                        || app.gameMode == 1 && app.puzzleIntroState == 1) {
                    app.addTouchArea(27, app.areaCount, 225, 180, 50, 50);
                }
                app.addTouchArea(29, app.areaCount, 592, 320, 50, 40);
                app.addTouchArea(8, app.areaCount, 0, 0, 640, 360);
                return;
            case 20:
                return;
            case 21:
            case 31: {
                // Name entry: up and down areas above yFixed and a clear area (code 10) below.
                // yFixed is 300 for bitmap fonts, 270 for system fonts and 160 in state 31.
                int yFixed;
                if (!app.languageCode.equals("el")
                        && !app.languageCode.equals("ru")
                        && !app.languageCode.equals("zh-hans")
                        && !app.languageCode.equals("zh-hant")) {
                    yFixed = 300;
                } else {
                    yFixed = 270;
                }
                if (s == 31) {
                    yFixed = 160;
                }
                app.addTouchArea(1, app.areaCount, 205, yFixed - 65, 225, 40);
                app.addTouchArea(6, app.areaCount, 205, yFixed - 5, 225, 35);
                if (s == 21) {
                    if (!app.languageCode.equals("el")
                            && !app.languageCode.equals("ru")
                            && !app.languageCode.equals("zh-hans")
                            && !app.languageCode.equals("zh-hant")) {
                        app.addTouchArea(10, app.areaCount, 230, 335, 160, 25);
                        return;
                    }
                    app.addTouchArea(10, app.areaCount, 230, 305, 160, 25);
                    return;
                }
                app.addTouchArea(10, app.areaCount, 230, yFixed + 35, 160, 25);
                return;
            }
            case 22:
                // One area per open world button, codes 100 + b, at app.defaultAreas shifted 200
                // right and sized as tile frame 1.
                for (byte b = 0; b <= lastOpenWorld; b++) {
                    app.addTouchArea(100 + b, app.areaCount, app.defaultAreas[b][0] + 200, app.defaultAreas[b][1] + 0, app.tileSprite.getFrame(1).getWidth(0), app.tileSprite.getFrame(1).getHeight(0));
                }
                return;
            default:
                break;
        }
    }
}
