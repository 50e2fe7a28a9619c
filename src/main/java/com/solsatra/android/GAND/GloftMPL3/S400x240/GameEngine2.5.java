/*
 * Runs a stepwise loading sequence and prepares the text entries of a script for display.
 * runCurrentStep runs one step per call: it reads the step id at itemIndex in activeMenuItems,
 * loads or frees resources, then advances itemIndex until finished is set. flushPending reports
 * whether a finished load is still pending and hands nextState to resetEffect. buildSprites copies
 * a script's entries from cellFramesB into frameData, numbers its text entries (type 204), then
 * calls placeSprites to word-wrap each one into its own animData2 buffer. All state is static and
 * shared between these methods and later calls.
 */
package com.solsatra.android.GAND.GloftMPL3.S400x240;

import javax.microedition.wrapper.Graphics;
import java.lang.reflect.Array;

import javax.microedition.wrapper.Image;

/**
 * Holds only static state, so every method reads and writes the same loading counters, renderers
 * and text tables.
 */
public final class GameEngine2 extends GameEngine implements FixedPointConstants, MathConstants, MapConstants, LayoutConstants {
    static int gameMode;
    static byte[] rawBytes;
    static SpriteRenderer activeRoute;
    static GameObject mainSprite;
    static GameObject primaryObject;
    static GameObject secondaryObject;
    static boolean stateFlag;
    static boolean toggleFlag;
    static GameObject linkedObject;
    static boolean updateFlag;
    static int stateCounter;
    static int[][] levelGrid;
    static int[][] bonusTable;
    static int[] valueTable;
    public static ShadedPoint[][] cells;
    public static int[][][] animData;
    public static int[] frameCounts;
    /**
     * Screen or state id applied once loading finishes; flushPending resets it to -1 after passing
     * it to resetEffect, while 44 and 28 are kept pending.
     */
    private static int nextState;
    /**
     * Position in activeMenuItems of the step runCurrentStep runs next; it can grow past itemCount
     * while the minimum wait for states 44 and 28 runs.
     */
    private static int itemIndex;
    /**
     * Number of valid step ids in activeMenuItems; steps at or beyond this index are not run.
     */
    private static int itemCount;
    private static boolean busy2;
    /**
     * Set by runCurrentStep once every step has run and any minimum wait has passed; after that
     * runCurrentStep does no more bookkeeping.
     */
    private static boolean finished;
    /**
     * Set by step 600; while true, flushPending applies nextState only once
     * GameEngine.isStateTwo(0) holds.
     */
    private static boolean isMoving;
    /**
     * True while steps 140 or 141 still have work; runCurrentStep then runs the same step again
     * instead of advancing.
     */
    private static boolean isSelecting;
    /**
     * Counts how many times the current repeating step has run; reset to 0 whenever itemIndex
     * advances.
     */
    private static int pointerX2;
    /**
     * Total count reported by countUnlockedModes or countUnlockedLevels when step 140 or 141
     * starts.
     */
    private static int pointerY2;
    /**
     * Time in milliseconds when step 0 ran, used for the 8000 ms minimum load time of states 44
     * and 28.
     */
    private static long lastTickTime;
    private static boolean isAvailable;
    private static boolean isEnabled;
    private static SpriteRenderer bgLayer;
    private static Image badgeImage;
    private static Image backgroundImage;
    /**
     * Per-sound flags: step 39 sets entry i to 1 when SoundPlayer reports sound i as not loaded,
     * for i from 0 to 41.
     */
    private static byte[] byteTable;
    /**
     * Ordered step ids that runCurrentStep dispatches on, one per call.
     */
    private static int[] activeMenuItems;
    private static String titleText;
    private static String subtitleText;
    private static String footerText;
    private static String hintText;
    private static String hudLabelH;
    private static String hudLabelI;
    private static String countText;
    private static String bonusText;
    private static String hudLabelL;
    private static String hudLabelM;
    private static String hudLabelN;
    private static String hudLabelO;
    private static String hudLabelP;
    private static String hudLabelQ;
    private static String firstOption;
    private static String centerLabel;
    private static String countText2;
    private static String footerText2;
    private static String hudLabelV;
    private static String hudLabelW;
    private static String hudLabelX;
    private static String hudLabelY;
    private static String hudLabelZ;
    /**
     * Next buffer slot to give a text entry; buildSprites increments it without resetting it, so
     * numbering continues across scripts, and as a byte it wraps from 127 to -128.
     */
    private static byte nextSpriteIndex;
    /**
     * Holds a 500-value copy of SpriteRenderer.lineBreaks so placeSprites can restore the shared
     * buffer after each wrap.
     */
    private static short[] scratchShorts;
    private static int gameMode2;
    private static String messageText;
    private static String dialogText2;
    /**
     * Layer id returned by createLayer in step 31; placeSprites uses it for text entries whose
     * layer value is -2.
     */
    private static int defaultSprite;
    private static boolean isPending;
    private static SpriteRenderer hudBackground;
    private static SpriteRenderer fontLayer;
    private static SpriteRenderer introLayer;
    private static SpriteRenderer outroLayer;
    private static SpriteRenderer buttonLayer;
    private static SpriteRenderer iconLayer;
    private static SoundPlayer[] animators;
    private static int[][] tileLayout;
    private static int[][] tileAttributes;
    private static int[] levelIndexData;
    private static int[] levelFlags;
    private static Graphics offscreenTarget;
    private static int[] levelParams;
    private static SpriteRenderer2 spriteRenderer;
    private static SpriteRenderer2[] overlays;
    private static int[][] entries;
    private static Image[] images;
    private static SpriteRenderer[] animSprites;
    private static boolean dirty2;
    private static int currentLevel2;
    private static boolean paused;
    private static boolean debugEnabled = false;
    /**
     * Cache sizes for the two sprite cache slots rebuilt by resetSpriteCaches: slot 0 gets 200,
     * slot 1 gets 50.
     */
    private static int[] cutoffs = {200, 50};
    private static int[] optionMenuItems = {2, 172, 173};
    /**
     * Per script and per entry, the header-plus-payload shorts that buildSprites copies from
     * cellFramesB.
     */
    private static short[][][] frameData;
    /**
     * Source entries for buildSprites; each entry's value 0 is its type, which spriteSizeFor turns
     * into a length.
     */
    private static short[][][] cellFramesB;
    /**
     * Wrap results indexed by the buffer slot stored at value 18 of a text entry, 500 shorts each,
     * allocated on first use.
     */
    private static short[][] animData2;
    private static SpriteRenderer[] activeLayers;
    private static String levelNameA;
    private static String levelNameB;
    private static int counterA;
    static GameObject[] gameObjects;
    private static int[][] levelRowData;
    /**
     * Set to Integer.MIN_VALUE when level data is released, so it matches no real index
     * afterwards.
     */
    private static int cachedIndex;
    static int tickCounter;

    /**
     * Copies every entry of script i, runs initScriptSprites, gives each text entry a buffer slot,
     * then wraps all texts; placeSprites must run last because it reads the slots set here.
     */
    private static void buildSprites(int i) {
        // Each entry is cut to its 5-value header plus the payload length for its type; for type
        // 204 that is 5 + 17 = 22 shorts, so values 18 to 20 used later exist.
        for (int i2 = cellFramesB[i].length - 1; i2 >= 0; i2--) {
            int spriteSizeFor = spriteSizeFor(cellFramesB[i][i2][0]) + 5;
            frameData[i][i2] = new short[spriteSizeFor];
            // Only the first spriteSizeFor values are copied, so any extra source values are
            // dropped; the source entry must hold at least that many.
            for (int i3 = spriteSizeFor - 1; i3 >= 0; i3--) {
                frameData[i][i2][i3] = cellFramesB[i][i2][i3];
            }
        }
        // Runs after the copy and before numbering, on the newly built frameData entries.
        initScriptSprites(i);
        for (int i4 = 0; i4 < frameData[i].length; i4++) {
            // Text entries get consecutive slots in entry order: if nextSpriteIndex is 3, the
            // first two type-204 entries get slots 3 and 4, and value 19 is set to 1 on each.
            if (frameData[i][i4][0] == 204) {
                frameData[i][i4][18] = nextSpriteIndex;
                frameData[i][i4][19] = 1;
                nextSpriteIndex++;
            }
        }
        placeSprites(i);
    }

    // Number of values stored after the 5-value header for an entry of the given type.
    private static int spriteSizeFor(int i) {
        // Types 201 to 213 have fixed payload lengths; types 204 and 207 share 17, and 208, 211
        // and 212 share 2.
        switch (i) {
            case 201:
                return 8;
            case 202:
                return 9;
            case 203:
                return 13;
            case 204:
            case 207:
                return 17;
            case 205:
                return 14;
            case 206:
                return 11;
            case 208:
                return 2;
            case 209:
                return 14;
            case 210:
                return 4;
            case 211:
                return 2;
            case 212:
                return 2;
            case 213:
                return 10;
            // Unknown types get 0, so their copied entry keeps only the 5-value header.
            default:
                return 0;
        }
    }

    /**
     * Returns true whenever busy2 and finished are both set, and false otherwise; the pending
     * nextState is applied at most once per load.
     */
    private static boolean flushPending() {
        if (busy2 && finished) {
            // When step 600 has set isMoving, the state change waits until
            // GameEngine.isStateTwo(0) is true, but the method still reports true meanwhile.
            if (!isMoving || GameEngine.isStateTwo(0)) {
                // For states 44 and 28 nothing is applied and busy2 stays set, so every later call
                // also returns true.
                if (nextState == 44 || nextState == 28) {
                    return true;
                }
                // resetEffect gets the value before nextState is cleared to -1, and clearing busy2
                // makes later calls return false.
                resetEffect(nextState);
                busy2 = false;
                nextState = -1;
            }
            return true;
        }
        return false;
    }

    // Runs the loading step at itemIndex, then advances to the next one.
    private static void runCurrentStep() {
        // The start time is taken only at step 0, so the elapsed time below covers the whole
        // sequence.
        if (itemIndex == 0) {
            lastTickTime = System.currentTimeMillis();
        }
        // Any exception thrown by a step is caught and ignored, and the bookkeeping below still
        // advances, so a failing step is skipped rather than retried.
        try {
            // Once itemIndex reaches itemCount no step runs, and only the finishing checks below
            // are done.
            if (itemIndex < itemCount) {
                switch (activeMenuItems[itemIndex]) {
                    case 0:
                        GameEngine.syncResource();
                        break;
                    case 1:
                        GameEngine.openSound("/2");
                        break;
                    case 7:
                        GameEngine.openSound("/7");
                        break;
                    case 8:
                        GameEngine.openSound("/10");
                        break;
                    case 20:
                        // Releases each renderer that exists before dropping its reference; the
                        // null checks let this step run when those were never loaded.
                        if (hudBackground != null) {
                            hudBackground.release();
                            hudBackground = null;
                        }
                        if (fontLayer != null) {
                            fontLayer.release();
                            fontLayer = null;
                        }
                        if (introLayer != null) {
                            introLayer.release();
                            introLayer = null;
                        }
                        releaseAllLayers();
                        levelFlags = null;
                        levelParams = null;
                        overlays = null;
                        spriteRenderer = null;
                        cells = null;
                        animData = null;
                        frameCounts = null;
                        // Garbage collection is requested after the large cell and animation
                        // arrays are dropped, so their memory can be reused before the next level
                        // loads.
                        System.gc();
                        levelIndexData = null;
                        // Leaves two empty row slots in place of the old level row data instead of
                        // null.
                        levelRowData = new int[2][];
                        levelGrid = null;
                        tileLayout = null;
                        tileAttributes = null;
                        cachedIndex = Integer.MIN_VALUE;
                        resetSpriteCaches();
                        closeConnection();
                        bgLayer = null;
                        break;
                    case 22:
                        FreeList.unlinkAll();
                        break;
                    case 30:
                        StringBuffer stringBuffer = new StringBuffer().append("/");
                        GameEngine2 engine = GloftMPL3.game;
                        // Builds the path "/" plus the language code for currentLevel2; slot 0 is
                        // loaded with loadSlot, then slots 1, 2, 4 and 3 with reloadSlot.
                        String path = stringBuffer.append(GameEngine.getLanguageCode(currentLevel2)).toString();
                        GameEngine.loadSlot(path, 0);
                        GameEngine.reloadSlot(path, 1);
                        GameEngine.reloadSlot(path, 2);
                        GameEngine.reloadSlot(path, 4);
                        GameEngine.reloadSlot(path, 3);
                        break;
                    case 31:
                        // Creates the three font widgets kept in animSprites 1 to 3;
                        // animSprites[5] must already exist, since createLayer is called on it.
                        animSprites[1] = loadSprite(1, 35331, false, false);
                        animSprites[2] = loadSprite(2, 15, false, false);
                        animSprites[1].setActiveCache(2);
                        animSprites[2].setActiveCache(2);
                        animSprites[3] = loadSprite(3, 0, true, false);
                        // Keeps the layer made on font 2 as defaultSprite, which placeSprites uses
                        // when an entry asks for layer -2.
                        defaultSprite = animSprites[2].createLayer(1, 11, 0, false, false);
                        animSprites[5].createLayer(1, 11, 0, false, false);
                        // activeLayers 0, 1 and 2 point to fonts 1, 2 and 3.
                        activeLayers[1] = animSprites[2];
                        activeLayers[0] = animSprites[1];
                        activeLayers[2] = animSprites[3];
                        break;
                    case 32:
                        // One glyph map read from object 0 is given to all three fonts, so step 31
                        // must have created them first.
                        short[] sArr = (short[]) GameEngine.readObjectAt(0);
                        animSprites[1].loadGlyphMap(sArr);
                        animSprites[2].loadGlyphMap(sArr);
                        animSprites[3].loadGlyphMap(sArr);
                        break;
                    case 34:
                        AudioPlayer.initialize(GloftMPL3.instance, GameEngine.instance, GameEngine.screenWidth, GameEngine.screenHeight);
                        // These results decide later choices, such as step 40 enabling item 2 or
                        // item 99.
                        isAvailable = AudioPlayer.isAvailable();
                        isEnabled = AudioPlayer.isEnabled();
                        break;
                    case 36:
                        if (paused) {
                            // When detection gives -1, nextState becomes 14 and the break skips
                            // both the reload and the final nextState of 5.
                            int detectLocaleIndex = detectLocaleIndex();
                            if (detectLocaleIndex == -1) {
                                nextState = 14;
                                break;
                            }
                            // A detected index replaces currentLevel2, all slots are cleared and
                            // the text slots are reloaded for that language, then progress is
                            // saved.
                            currentLevel2 = detectLocaleIndex;
                            GameEngine.releaseAllSlots();
                            StringBuffer localeBuffer = new StringBuffer().append("/");
                            GameEngine2 localeEngine = GloftMPL3.game;
                            String localePath = localeBuffer.append(GameEngine.getLanguageCode(currentLevel2)).toString();
                            GameEngine.loadSlot(localePath, 0);
                            GameEngine.reloadSlot(localePath, 1);
                            GameEngine.reloadSlot(localePath, 2);
                            GameEngine.reloadSlot(localePath, 4);
                            GameEngine.reloadSlot(localePath, 3);
                            saveProgress();
                        }
                        nextState = 5;
                        break;
                    case 37:
                        GameEngine.openSound("/1");
                        // Object 1 is read as an int array and stored as the shared sine table.
                        GameEngine.sineTableFixed = (int[]) GameEngine.readObjectAt(1);
                        GameEngine.readObjectAt(0);
                        GameEngine.syncResource();
                        break;
                    case 38:
                        loadProgress();
                        break;
                    case 39:
                        GameEngine.loadStringTable("/0");
                        SoundPlayer.init(42);
                        SoundPlayer.resetVolume(100);
                        // Covers sound ids 0 to 41, matching SoundPlayer.init(42); byteTable must
                        // hold at least 42 entries.
                        for (int i = 0; i < 42; i++) {
                            if (!SoundPlayer.isLoaded(i)) {
                                byteTable[i] = 1;
                            }
                        }
                        break;
                    case 40:
                        initBoards();
                        loadTrack(0, true);
                        loadTrack(1, true);
                        // Item 2 is enabled only when AudioPlayer was reported available in step
                        // 34, otherwise item 99 is enabled.
                        if (isAvailable) {
                            loadTrack(2, true);
                        } else {
                            loadTrack(99, true);
                        }
                        loadTrack(43, true);
                        loadTrack(25, true);
                        loadTrack(112, true);
                        loadTrack(114, true);
                        loadTrack(115, true);
                        loadTrack(27, true);
                        loadTrack(30, true);
                        loadTrack(26, true);
                        loadTrack(29, true);
                        loadTrack(28, true);
                        loadTrack(3, true);
                        loadTrack(23, true);
                        loadTrack(76, true);
                        loadTrack(24, true);
                        loadTrack(31, true);
                        loadTrack(32, true);
                        loadTrack(4, true);
                        loadTrack(10, true);
                        loadTrack(42, true);
                        loadTrack(45, true);
                        loadTrack(61, true);
                        loadTrack(62, true);
                        loadTrack(63, true);
                        loadTrack(46, true);
                        loadTrack(51, true);
                        loadTrack(84, true);
                        loadTrack(54, true);
                        loadTrack(57, true);
                        loadTrack(67, true);
                        loadTrack(66, true);
                        loadTrack(69, true);
                        loadTrack(70, true);
                        loadTrack(98, true);
                        loadTrack(73, true);
                        loadTrack(74, true);
                        loadTrack(71, true);
                        loadTrack(75, true);
                        loadTrack(72, true);
                        loadTrack(16, true);
                        loadTrack(77, true);
                        loadTrack(78, true);
                        loadTrack(79, true);
                        loadTrack(80, true);
                        loadTrack(95, true);
                        loadTrack(82, true);
                        loadTrack(85, true);
                        loadTrack(86, true);
                        loadTrack(87, true);
                        loadTrack(90, true);
                        loadTrack(93, true);
                        loadTrack(96, true);
                        loadTrack(108, true);
                        loadTrack(109, true);
                        loadTrack(110, true);
                        loadTrack(100, true);
                        loadTrack(101, true);
                        loadTrack(102, true);
                        loadTrack(103, true);
                        loadTrack(104, true);
                        loadTrack(105, true);
                        loadTrack(110, true);
                        loadTrack(116, true);
                        loadTrack(97, true);
                        break;
                    case 41:
                        resetSpriteCaches();
                        initSprites();
                        break;
                    case 42:
                        GameEngine.openSound("/5");
                        // 19 tables of 16384 ints each, one per 128 by 128 image, since 128 times
                        // 128 is 16384.
                        int[] iArr = {19, 16384};
                        bonusTable = (int[][]) Array.newInstance(Integer.TYPE, iArr);
                        for (int i2 = 0; i2 < 19; i2++) {
                            byte[] bArr = GameEngine.fixedSlot(i2 + 0);
                            Image image = Image.fromBytes(bArr, 0, bArr.length);
                            // Decodes image i2 from fixed slot i2 into its table using a scan
                            // length of 128, row by row from the top left.
                            image.getRGB(bonusTable[i2], 0, 128, 0, 0, 128, 128);
                            for (int i3 = 0; i3 < 16384; i3++) {
                                // Masking with 16777215 keeps only the RGB bits and drops alpha,
                                // so a pixel 0xFF112233 becomes 0x112233.
                                bonusTable[i2][i3] = bonusTable[i2][i3] & 16777215;
                            }
                        }
                        break;
                    case 43:
                        // The old screen buffer is dropped and garbage collection requested before
                        // the new one is allocated, so both full-screen images need not be held at
                        // once.
                        images[1] = null;
                        System.gc();
                        images[1] = Image.createBlank(GameEngine.screenWidth, GameEngine.screenHeight);
                        // Drawing through offscreenTarget goes into the screen-sized image in
                        // images[1].
                        offscreenTarget = images[1].getGraphics();
                        break;
                    case 47:
                        loadScript(findNextAction());
                        break;
                    case 48:
                        initBoards();
                        loadTrack(43, true);
                        loadTrack(5, true);
                        loadTrack(6, true);
                        loadTrack(7, true);
                        loadTrack(49, true);
                        loadTrack(8, true);
                        loadTrack(9, true);
                        loadTrack(12, true);
                        loadTrack(13, true);
                        loadTrack(14, true);
                        loadTrack(15, true);
                        loadTrack(16, true);
                        loadTrack(17, true);
                        loadTrack(18, true);
                        loadTrack(19, true);
                        loadTrack(20, true);
                        loadTrack(21, true);
                        loadTrack(22, true);
                        loadTrack(33, true);
                        loadTrack(37, true);
                        loadTrack(38, true);
                        loadTrack(39, true);
                        loadTrack(40, true);
                        loadTrack(44, true);
                        loadTrack(34, true);
                        loadTrack(35, true);
                        loadTrack(47, true);
                        loadTrack(48, true);
                        loadTrack(50, true);
                        loadTrack(52, true);
                        loadTrack(53, true);
                        loadTrack(55, true);
                        loadTrack(58, true);
                        loadTrack(4, true);
                        loadTrack(56, true);
                        loadTrack(57, true);
                        // Items 59 and 60 are enabled only when gameMode is 5, or when gameMode is
                        // 1 and gameMode2 is 6, 3 or 2.
                        if (((gameMode2 == 6 || gameMode2 == 3 || gameMode2 == 2) && gameMode == 1) || gameMode == 5) {
                            loadTrack(59, true);
                            loadTrack(60, true);
                        }
                        loadTrack(64, true);
                        loadTrack(65, true);
                        loadTrack(66, true);
                        loadTrack(81, true);
                        loadTrack(69, true);
                        loadTrack(70, true);
                        loadTrack(98, true);
                        loadTrack(73, true);
                        loadTrack(74, true);
                        loadTrack(71, true);
                        loadTrack(75, true);
                        loadTrack(72, true);
                        loadTrack(80, true);
                        loadTrack(95, true);
                        loadTrack(83, true);
                        // currentLevel2 values 15 and 16 get item 113; every other value gets item
                        // 91.
                        if (currentLevel2 == 16 || currentLevel2 == 15) {
                            loadTrack(113, true);
                        } else {
                            loadTrack(91, true);
                        }
                        loadTrack(107, true);
                        loadTrack(94, true);
                        loadTrack(106, true);
                        loadTrack(101, true);
                        loadTrack(102, true);
                        loadTrack(103, true);
                        loadTrack(104, true);
                        loadTrack(105, true);
                        loadTrack(92, true);
                        loadTrack(111, true);
                        loadTrack(117, true);
                        loadTrack(97, true);
                        loadTrack(82, true);
                        loadTrack(67, true);
                        loadTrack(77, true);
                        loadTrack(78, true);
                        loadTrack(79, true);
                        loadTrack(93, true);
                        // The title texts must be set before buildSprites(4), because placeSprites
                        // reads titleText, subtitleText and footerText as text sources 2, 3 and 4.
                        titleText = levelNameA;
                        subtitleText = levelNameB;
                        footerText = "";
                        initTables();
                        buildSprites(4);
                        setFrameValue(4, 11, 10, 0);
                        break;
                    case 50:
                        GameEngine.openSound("/11");
                        loadMapTables();
                        GameEngine.syncResource();
                        break;
                    case 100:
                        GameEngine.openSound("/13");
                        bgLayer = loadSprite(0, 1, true, true);
                        GameEngine.syncResource();
                        break;
                    case 102:
                        GameEngine.openSound("/6");
                        byte[] bArr2 = GameEngine.fixedSlot(9);
                        // Each image is decoded only if it is still null, so repeating this step
                        // keeps the first images.
                        if (badgeImage == null) {
                            badgeImage = Image.fromBytes(bArr2, 0, bArr2.length);
                        }
                        byte[] bArr3 = GameEngine.fixedSlot(0);
                        if (backgroundImage == null) {
                            backgroundImage = Image.fromBytes(bArr3, 0, bArr3.length);
                        }
                        GameEngine.syncResource();
                        break;
                    case 103:
                        // counterA of 0 turns on debugEnabled before the check below.
                        if (counterA == 0) {
                            debugEnabled = true;
                        }
                        // Unless isPending or debugEnabled is set, both badgeImage and
                        // backgroundImage are set to null.
                        if (!isPending && !debugEnabled) {
                            Image oldBadge = badgeImage;
                            badgeImage = null;
                            Image oldBackground = backgroundImage;
                            backgroundImage = null;
                            break;
                        }
                        break;
                    case 140:
                        // On the first call the sprite caches are reset and the total count is
                        // stored in pointerY2; later calls only check for remaining work.
                        if (!isSelecting) {
                            resetSpriteCaches();
                            isSelecting = true;
                            int countUnlockedModes = countUnlockedModes();
                            pointerY2 = countUnlockedModes;
                            new StringBuffer().append("[0/").append(countUnlockedModes).append("] - EXECUTE SPRITE REQUESTS");
                        }
                        // While hasPendingEntry returns true, isSelecting stays set and the
                        // bookkeeping below runs this same step again.
                        isSelecting = hasPendingEntry();
                        break;
                    case 141:
                        if (!isSelecting) {
                            isSelecting = true;
                            int countUnlockedLevels = countUnlockedLevels();
                            pointerY2 = countUnlockedLevels;
                            new StringBuffer().append("[0/").append(countUnlockedLevels).append("] - EXECUTE SOUND REQUESTS");
                        }
                        // Same repeat pattern as step 140, driven by hasNextEntry.
                        isSelecting = hasNextEntry();
                        break;
                    case 300:
                        GameEngine.openSound("/9");
                        new SpriteRenderer();
                        hudBackground = new SpriteRenderer();
                        // Each renderer here is loaded from a fixed slot, rendered once over its
                        // full range with -1, -1, then has its caches cleared.
                        hudBackground.loadFromBytes(GameEngine.fixedSlot(5), 0);
                        hudBackground.renderLayer(0, 0, -1, -1);
                        hudBackground.clearCaches(true);
                        activeRoute = new SpriteRenderer();
                        activeRoute.loadFromBytes(GameEngine.fixedSlot(2), 0);
                        activeRoute.renderLayer(0, 0, -1, -1);
                        activeRoute.clearCaches(true);
                        buttonLayer = new SpriteRenderer();
                        buttonLayer.loadFromBytes(GameEngine.fixedSlot(4), 0);
                        buttonLayer.renderLayer(0, 0, -1, -1);
                        buttonLayer.clearCaches(true);
                        // Sixteen players share buttonLayer, and each starts with sequence -1, -1.
                        animators = new SoundPlayer[16];
                        for (int i5 = 0; i5 < 16; i5++) {
                            animators[i5] = new SoundPlayer(buttonLayer, 0, 0);
                            animators[i5].setSequence(-1, -1);
                        }
                        break;
                    case 304:
                        fontLayer = new SpriteRenderer();
                        fontLayer.loadFromBytes(GameEngine.fixedSlot(0), 0);
                        fontLayer.renderLayer(0, 0, -1, -1);
                        fontLayer.clearCaches(true);
                        iconLayer = new SpriteRenderer();
                        // iconLayer is only loaded here, without the render and cache clearing the
                        // other layers get.
                        iconLayer.loadFromBytes(GameEngine.fixedSlot(6), 0);
                        break;
                    case 305:
                        introLayer = new SpriteRenderer();
                        introLayer.enableLayers(true);
                        introLayer.loadFromBytes(GameEngine.fixedSlot(1), 0);
                        introLayer.renderLayer(0, 0, -1, -1);
                        introLayer.clearCaches(true);
                        // The intro renderer is built into mipmap slot 0, then its reference is
                        // dropped; the outro is handled the same way with slot 1.
                        buildMipmap(introLayer, 0);
                        introLayer = null;
                        outroLayer = new SpriteRenderer();
                        outroLayer.enableLayers(true);
                        outroLayer.loadFromBytes(GameEngine.fixedSlot(3), 0);
                        outroLayer.renderLayer(0, 0, -1, -1);
                        outroLayer.clearCaches(true);
                        buildMipmap(outroLayer, 1);
                        outroLayer = null;
                        break;
                    case 306:
                        GameEngine.syncResource();
                        break;
                    case 400:
                        initRenderers();
                        loadTables();
                        break;
                    case 600:
                        // Makes flushPending wait for GameEngine.isStateTwo(0) before applying
                        // nextState.
                        isMoving = true;
                        break;
                }
            }
        } catch (Exception e) {
        }
        // Once finished is set, later calls still run the switch guard but change no counters.
        if (!finished) {
            // A repeating step returns before advancing, so the same step id runs on the next call
            // while pointerX2 counts the repeats.
            if (isSelecting) {
                pointerX2++;
                return;
            }
            itemIndex++;
            pointerX2 = 0;
            // Elapsed milliseconds since step 0 ran, narrowed to int.
            int currentTimeMillis = (int) (System.currentTimeMillis() - lastTickTime);
            if (itemIndex < itemCount) {
                return;
            }
            // For states 44 and 28, finishing is held back until 8000 ms have passed unless
            // gameMode2 is 4; if all steps end at 3000 ms, later calls keep returning here until
            // the time passes, with itemIndex beyond itemCount.
            if ((nextState == 44 || nextState == 28) && currentTimeMillis < 8000 && gameMode2 != 4) {
                return;
            }
            finished = true;
        }
    }

    // Wraps the text of every text entry (type 204) of the script and keeps the wrap result per entry.
    private static void placeSprites(int i) {
        for (int i2 = 0; i2 < frameData[i].length; i2++) {
            if (frameData[i][i2][0] == 204) {
                try {
                    short[] sArr = frameData[i][i2];
                    // The shared wrap buffer is saved here and restored after the wrap, so callers
                    // see its old content; when it is null the save is skipped.
                    if (SpriteRenderer.lineBreaks != null) {
                        GameEngine.copyArray(SpriteRenderer.lineBreaks, 0, scratchShorts, 0, 500);
                    }
                    // Entry layout: 5 is the wrap width, 7 is the font index minus one, 8 is the
                    // string id, 10 the layer, 11 and 12 the spacing and line height offsets, 17
                    // the text source, 18 the buffer slot, 20 a linked entry id.
                    short wrapWidth = sArr[5];
                    int fontIndex = sArr[7] + 1;
                    short stringId = sArr[8];
                    short layer = sArr[10];
                    short offsetX = sArr[11];
                    short offsetY = sArr[12];
                    short textSource = sArr[17];
                    short bufferSlot = sArr[18];
                    short linkedId = sArr[20];
                    String text = null;
                    // Sources 0 and 1 use the string table; 2 to 25 and 27 read the matching
                    // static label; 14 and any source not listed leave the text null.
                    if (textSource == 0 || textSource == 1) {
                        text = formatItemName(stringId);
                    } else if (textSource == 2) {
                        text = titleText;
                    } else if (textSource == 3) {
                        text = subtitleText;
                    } else if (textSource == 4) {
                        text = footerText;
                    } else if (textSource == 5) {
                        text = hintText;
                    } else if (textSource == 6) {
                        text = hudLabelH;
                    } else if (textSource == 7) {
                        text = hudLabelI;
                    } else if (textSource == 8) {
                        text = countText;
                    } else if (textSource == 9) {
                        text = bonusText;
                    } else if (textSource == 10) {
                        text = hudLabelL;
                    } else if (textSource == 11) {
                        text = hudLabelM;
                    } else if (textSource == 12) {
                        text = hudLabelN;
                    } else if (textSource == 13) {
                        text = hudLabelO;
                    } else if (textSource == 14) {
                        text = null;
                    } else if (textSource == 15) {
                        text = hudLabelP;
                    } else if (textSource == 16) {
                        text = hudLabelQ;
                    } else if (textSource == 17) {
                        text = firstOption;
                    } else if (textSource == 18) {
                        text = centerLabel;
                    } else if (textSource == 19) {
                        text = countText2;
                    } else if (textSource == 20) {
                        text = footerText2;
                    } else if (textSource == 21) {
                        text = hudLabelV;
                    } else if (textSource == 22) {
                        text = hudLabelW;
                    } else if (textSource == 23) {
                        text = hudLabelX;
                    } else if (textSource == 24) {
                        text = hudLabelY;
                    } else if (textSource == 25) {
                        text = hudLabelZ;
                    } else if (textSource == 27) {
                        text = dialogText2;
                    }
                    // Source 26 uses messageText; this separate test gives the same result as
                    // another else-if branch.
                    if (textSource == 26) {
                        text = messageText;
                    }
                    // The font's current spacing and line height are saved so they can be restored
                    // after wrapping, leaving the font as it was for other users.
                    int savedSpacing = animSprites[fontIndex].getCharSpacing();
                    int savedLineHeight = animSprites[fontIndex].getLineHeight();
                    // Fresh default metrics are computed, then the entry's offsets are added: with
                    // default spacing 1, offsetX 2 and currentLevel2 8, spacing becomes 1 + 2 + 2
                    // = 5.
                    animSprites[fontIndex].computeLineHeight();
                    animSprites[fontIndex].resetCharSpacing();
                    int spacing = animSprites[fontIndex].getCharSpacing();
                    int lineHeight = animSprites[fontIndex].getLineHeight();
                    if (currentLevel2 == 8) {
                        spacing += 2;
                    }
                    if (currentLevel2 == 16) {
                        lineHeight += 2;
                    }
                    animSprites[fontIndex].setCharSpacing(spacing + offsetX);
                    animSprites[fontIndex].baseLineHeight = lineHeight + offsetY;
                    boolean linked = false;
                    // An entry linked to another uses layer 1 when the first entry found whose id
                    // at value 1 matches has a state at entries[slot][4] other than 0 or 5;
                    // matches with state 0 or 5 do not stop the search.
                    if (linkedId != -1) {
                        for (int i3 = 0; i3 < frameData[i].length; i3++) {
                            if (frameData[i][i3][1] == linkedId) {
                                short entryIndex = frameData[i][i3][18];
                                int state = entries[entryIndex][4];
                                if (state != 0 && state != 5) {
                                    animSprites[fontIndex].setCurrentLayer(1);
                                    linked = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (!linked) {
                        // Without such a link, layer -2 selects defaultSprite from step 31, and
                        // any other value is used directly.
                        if (layer == -2) {
                            animSprites[fontIndex].setCurrentLayer(defaultSprite);
                        } else {
                            animSprites[fontIndex].setCurrentLayer(layer);
                        }
                    }
                    animSprites[fontIndex].wrapText(text, wrapWidth, false);
                    animSprites[fontIndex].setCharSpacing(savedSpacing);
                    animSprites[fontIndex].baseLineHeight = savedLineHeight;
                    // Each slot's 500-short buffer is allocated once and reused by later wraps of
                    // the same slot.
                    if (animData2[bufferSlot] == null) {
                        animData2[bufferSlot] = new short[500];
                    }
                    // The wrapped result is copied out before the saved content is copied back, so
                    // the order of these two copies matters.
                    GameEngine.copyArray(SpriteRenderer.lineBreaks, 0, animData2[bufferSlot], 0, 500);
                    GameEngine.copyArray(scratchShorts, 0, SpriteRenderer.lineBreaks, 0, 500);
                } catch (Exception e) {
                }
                // Set for every text entry, even when its wrap threw and was skipped.
                dirty2 = true;
            }
        }
    }

    /**
     * Empties cache slots 0 and 1 and reallocates them with the sizes in cutoffs, 200 and 50.
     */
    private static void resetSpriteCaches() {
        for (int i = 0; i < 2; i++) {
            SpriteRenderer.clearCacheSlot(i);
            SpriteRenderer.allocateCache(i, cutoffs[i]);
        }
    }
}
