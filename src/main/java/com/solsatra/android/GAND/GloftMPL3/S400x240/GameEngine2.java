/*
 * Declares the shared state of a final GameEngine subclass. Almost every field is static, so one
 * copy serves the whole program rather than each instance. Most fields get no initializer and
 * start at Java's defaults: 0, false or null. Only a block of int tables, a few two-slot arrays
 * and some sentinels are filled in here. Several tables mix plain small values with entries whose
 * sign bit or bit 15 is set. The package-private and public fields can also be read and written by
 * other classes in the package, so changes to them are visible there too.
 */
package com.solsatra.android.GAND.GloftMPL3.S400x240;

import javax.microedition.wrapper.Graphics;
import javax.microedition.wrapper.Image;


/**
 * Being final, the class cannot be subclassed. Constants inherited from the four implemented
 * interfaces are usable here without qualification. Besides the static block, only two instance
 * fields are declared, at the end.
 */
public final class GameEngine2 extends GameEngine implements FixedPointConstants, MathConstants, MapConstants, LayoutConstants {

    /**
     * Fields without an access modifier, such as this group down to frameCounts, are
     * package-private. Any class in this package can change them, so their values cannot be
     * assumed to move only through this class.
     */
    static int levelIndex;
    static int gameMode;
    static GameObject hero;
    static boolean heroDead;
    static byte[] packedData;
    static int count;
    static SpriteRenderer activeRoute;
    static GameObject loader;
    static GameObject mainSprite;
    static GameObject playerSprite;
    static GameObject cameraSprite;
    static boolean dirty;
    static int teamScore;
    static int menuBackground;
    static int activeSide;
    static boolean paused;
    static GameObject cameraSprite2;
    static boolean isActive;
    static boolean loaded;
    static boolean busy;
    static int frameCounter;
    static int dragStartX;
    static int cameraAngle;
    static boolean isPaused;
    static int[][] animFrames;
    static int[][] layoutTable;
    static int[][] bonusTable;
    static int[] colorTable;
    static int[] timerTable;
    /**
     * Public static, so code in any package can replace the whole array reference or its elements.
     * The element type is a two-dimensional array of ShadedPoint, and each row starts null until
     * assigned.
     */
    public static ShadedPoint[][] cells;
    public static int[][][] animData;
    public static int[] frameCounts;
    private static int difficulty;
    private static boolean ballsMoving;
    private static int nextState;
    private static int itemIndex;
    private static int itemCount;
    private static boolean busy2;
    private static boolean finished;
    private static boolean isMoving;
    private static boolean isSelecting;
    private static int pointerX2;
    private static int pointerY2;
    private static long lastTickTime;
    private static boolean hasBonus;
    private static boolean dirty2;
    private static SpriteRenderer bgLayer;
    /**
     * The Image type comes from the imported javax.microedition.wrapper package. Like every other
     * reference field here without an initializer, this stays null until something assigns it.
     */
    private static Image badgeImage;
    private static Image backgroundImage;
    private static byte[] stateBytes;
    private static short[] shortTable;
    private static byte[] byteTable;
    private static int menuOption;
    private static int errorCode;
    private static String dialogText;
    private static int lastState;
    private static int lastKey;
    private static int nextState2;
    private static boolean isLoading;
    private static boolean isMuted;
    private static int frameCount2;
    private static int frameCounter2;
    private static int[] activeMenuItems;
    private static int[] cursorPos;
    private static int[] levelIds;
    private static int extraRows;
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
    private static int[] itemFlags;
    private static int selectedIndex;
    private static int selectedIndex2;
    private static int activeSlot;
    private static int scrollOffset;
    private static int itemCount2;
    private static int visibleCount;
    private static boolean canScroll;
    private static boolean[] particleBounced;
    private static int menuId;
    private static byte nextSpriteIndex;
    private static byte mode;
    private static short[] scratchShorts;
    private static boolean isTimedOut;
    private static int difficulty2;
    private static int randomFirst;
    private static int randomSecond;
    private static int monthIndex;
    private static int dayIndex;
    private static int activeSide2;
    private static int animId;
    private static String messageText;
    private static String dialogText2;
    private static Image activeConnection;
    private static int defaultSprite;
    private static int elapsedTicks;
    private static int[][] parsedCommands;
    private static int scriptPos;
    private static int commandArgA;
    private static int commandArgB;
    private static int lastCommand2;
    private static int loadedScript;
    private static int commandCount;
    private static boolean isPending;
    private static int fadeTimer;
    private static int animIndex;
    private static boolean hasMedal;
    private static int cameraX;
    private static int doneMask;
    private static int nextSide;
    private static int turnPhase;
    private static int turnCounter;
    private static int phaseTimer;
    private static boolean dropPending;
    private static boolean hasStorageError;
    private static boolean hasSoundCheck;
    private static boolean hasSaveCheck;
    private static int forcedSide;
    private static boolean isRecovering;
    private static int blockedMask;
    private static int frameDelay;
    private static int prevScreen;
    private static int gameMode3;
    private static long elapsed;
    private static SpriteRenderer hudBackground;
    private static int counter2;
    private static int highestUnlocked;
    private static int levelCost;
    private static int focusIndex2;
    private static boolean dirty3;
    private static int lastScreen;
    private static int currentMap;
    private static int fundsGained;
    private static int coins;
    private static int cycleA;
    private static int cycleB;
    private static int cycleC;
    private static int[][] pathPoints;
    private static int[][] unitStatsB;
    private static int[][] unitStatsC;
    private static int offsetX;
    private static int offsetY;
    private static int offsetStep;
    private static boolean flipped;
    private static int activeMask;
    private static int secondaryMask;
    private static boolean hasValidated;
    private static boolean hasError;
    private static boolean hasCheckedRetreat;
    private static GameObject[] currentSegment;
    private static int animPhaseA;
    private static int animPhaseB;
    private static int altKeyIndex;
    private static int cursorX;
    private static int cursorY;
    private static int comboCount;
    private static int dragX;
    private static int dragY;
    private static int traversalDepth;
    private static SpriteRenderer fontLayer;
    private static SpriteRenderer introLayer;
    private static SpriteRenderer outroLayer;
    private static SpriteRenderer buttonLayer;
    private static SpriteRenderer iconLayer;
    private static SoundPlayer[] animators;
    private static int cursorCell;
    private static int heroHp;
    private static int lockedMask;
    private static int targetCount;
    private static int attemptCount;
    private static int heroLevel;
    private static int pieceMaskB;
    private static int pieceMaskC;
    private static boolean hasFinished;
    private static boolean allowSpecialKey;
    private static int requiredCount;
    private static boolean cancelled;
    private static int cooldown;
    private static int killCount;
    private static int comboCount2;
    private static int comboCount3;
    private static int activeCount;
    private static int[][] rowPixels;
    private static int[][] rowInfo;
    private static int rowCount;
    private static int lastFacing;
    private static int[] levelFlags;
    private static int scaleX;
    private static int scaleY;
    private static int lastIndex3;
    private static boolean gameOver;
    private static boolean wasInputHandled;
    private static boolean effectsOn;
    private static boolean hasFocusSprite;
    private static boolean overlayShown;
    private static boolean menuRequested;
    private static boolean purchaseOpen;
    private static boolean bonusFlag;
    private static boolean soundToggled;
    private static boolean pauseRequested;
    private static SoundPlayer loadingLevel;
    private static long elapsedMillis;
    private static long scrollEndTime;
    private static long startTime;
    private static short[][][] tileData;
    private static int[] cachedIndexes;
    private static GameObject[] bulletSprites;
    private static GameObject backdrop;
    private static GameObject cursorLayer;
    static GameObject firstHit;
    private static GameObject overlay;
    private static GameObject firstCell;
    private static GameObject targetMarker;
    private static boolean introShown;
    private static boolean introDone;
    private static boolean hintShown;
    private static boolean inputLocked;
    private static boolean aimLocked;
    private static boolean optionSet;
    private static boolean actionStarted;
    private static boolean actionResolved;
    private static boolean turnEnded;
    private static boolean penaltyPending;
    private static boolean freePlacement;
    private static boolean firstMove;
    private static boolean targetChosen;
    private static boolean finalTarget;
    private static boolean replayOn;
    private static boolean replayDone;
    private static boolean freeCamera;
    private static boolean zoomedIn;
    private static boolean guideOn;
    private static boolean hudHidden;
    private static boolean menuOpen;
    private static int replayFrame;
    private static int replayLength;
    private static long animStart;
    private static int animDuration;
    private static int zoomLevel;
    private static int zoomTarget;
    private static String playerName;
    private static String opponentName;
    private static int aimAngle;
    private static int aimPower;
    private static int spinX;
    private static int spinY;
    private static int cueOffset;
    private static int targetX;
    private static int targetY;
    private static int ghostX;
    private static int ghostY;
    private static boolean shotReady;
    private static int shotTimer;
    private static int pocketCount;
    private static int pottedCount;
    private static int foulCount;
    private static int breakCount;
    private static int streakCount;
    private static GameObject cueSprite;
    private static int tableWidth;
    private static int tableHeight;
    private static boolean tableLoaded;
    private static boolean tableDirty;
    private static int tableStyle;
    private static boolean soundReady;
    private static boolean musicReady;
    private static int musicTrack;
    private static boolean musicOn;
    private static boolean soundOn;
    private static boolean vibrationOn;
    private static boolean autoSave;
    private static boolean hintsOn;
    private static boolean confirmExit;
    private static boolean saveLoaded;
    private static boolean saveDirty;
    private static boolean profileLoaded;
    private static boolean profileDirty;
    private static boolean rulesShown;
    private static int ruleSet;
    private static int opponentIndex;
    private static int opponentLevel;
    private static int playerLevel;
    private static int playerCash;
    private static int wagerAmount;
    private static int rankPoints;
    private static int rankIndex;
    private static int rankProgress;
    private static int popupType;
    private static boolean popupShown;
    private static boolean popupClosing;
    private static int popupX;
    private static int popupY;
    private static int popupWidth;
    private static int popupHeight;
    private static int popupTimer;
    private static int popupText;
    private static int popupIcon;
    private static int[] popupArgs;
    private static boolean listWraps;
    private static boolean listDirty;
    private static GameObject listCursor;
    private static int listTop;
    private static int listSize;
    private static int listSelection;
    private static int listStep;
    private static int listOffset;
    private static byte listMode;
    private static boolean listLocked;
    private static boolean touchActive;
    private static int touchX;
    private static int touchY;
    private static int touchStartX;
    private static int touchStartY;
    private static boolean touchMoved;
    private static int touchDeltaX;
    private static int touchDeltaY;
    private static long touchTime;
    private static boolean longPress;
    /**
     * Declared with its fully qualified type name instead of an import, so the short name h never
     * appears in the imports.
     */
    private static Graphics renderTarget;
    private static int softKeyLeft;
    private static int softKeyRight;
    private static int softKeyCenter;
    private static int softKeyHeight;
    private static int softKeyWidth;
    private static boolean softKeysShown;
    private static int loadStep;
    private static int loadTotal;
    private static boolean loadDone;
    private static int fadeStep;
    private static boolean fadingIn;
    private static int fadeColor;
    private static boolean fadingOut;
    private static int shakeX;
    private static int shakeY;
    private static int shakeTimer;
    private static int shakeStrength;
    private static int[] scoreDigits;
    private static int[] timeDigits;
    private static short[] textBuffer;
    private static short[] widthBuffer;
    private static int textX;
    private static int textY;
    private static int textWidth;
    private static int textHeight;
    private static int textAnchor;
    private static int textColor;
    private static int textLines;
    private static int textScroll;
    private static int textSpeed;
    private static int textTimer;
    private static int[] lineBreaks;
    private static int lineCount;
    private static int lineHeight;
    private static int lineSpacing;
    private static boolean ballsStopped;
    private static int ballCount;
    private static boolean collisionFound;
    private static SoundPlayer[] ballSounds;
    private static int soundIndex;
    private static String statusText;
    private static Quaternion cameraRotation;
    private static SpriteRenderer2 tableRenderer;
    private static SpriteRenderer2[] ballRenderers;
    private static int rendererCount;
    private static int[][] ballPositions;
    private static int[] ballStates;
    private static int cueBallX;
    private static int cueBallY;
    private static int cueBallZ;
    private static boolean cueBallPotted;
    private static int collisionX;
    private static int collisionY;
    private static int collisionBall;
    private static int collisionTime;
    private static int collisionCount;
    private static boolean railHit;
    private static int railIndex;
    private static int railCount;
    private static Quaternion viewRotation;
    private static Quaternion targetRotation;
    private static Pair pocketRange;
    private static Pair railRange;
    private static int pairCount;
    private static Pair aimRange;
    private static Pair spinRange;
    private static int frictionX;
    private static int frictionY;
    private static int velocityX;
    private static int velocityY;
    private static int velocityScale;
    private static int stepCount;
    private static int stepTime;
    private static int achievementIndex;
    private static int[] achievementFlags;
    private static boolean achievementShown;
    private static int[] achievementProgress;
    private static int bannerX;
    private static int bannerY;
    private static int bannerTimer;
    private static int bannerType;
    private static int resultScore;
    private static int resultTime;
    private static int resultBonus;
    private static int resultCash;
    private static int resultRank;
    private static int resultShots;
    private static int resultFouls;
    private static int resultStreak;
    private static int resultStars;
    private static boolean resultShown;
    private static boolean resultSaved;
    private static boolean newRecord;
    private static int recordIndex;
    private static int highScore;
    private static String highScoreName;
    private static boolean highScoreSet;
    private static int chapterIndex;
    private static int stageIndex;
    private static int stageCount;
    private static int unlockedStages;
    private static int unlockedChapters;
    private static int unlockedTables;
    private static boolean everythingUnlocked;
    private static String unlockText;
    private static int unlockTimer;
    private static boolean unlockShown;
    private static int shopIndex;
    private static boolean shopOpen;
    private static boolean shopBought;
    private static int shopPrice;
    private static int shopCount;
    private static int shopScroll;
    private static boolean confirmShown;
    private static boolean confirmResult;
    private static int confirmType;
    private static Image[] thumbnails;
    private static SpriteRenderer[] tableLayers;
    private static String versionText;
    private static int creditsScroll;
    private static int creditsHeight;
    private static short[] creditsLines;
    private static boolean creditsDone;
    private static int loadingPercent;
    private static int splashIndex;
    private static int splashTimer;
    private static boolean splashDone;
    private static boolean languageChosen;
    private static int languageIndex;
    private static boolean languageDirty;
    private static int screenWidth;
    private static int screenHeight;
    private static boolean portrait;
    private static boolean resized;
    private static String[] languageNames;
    private static int languageCount;
    private static boolean exitRequested;
    private static boolean suspended;
    private static boolean resumed;
    private static int resumeTimer;
    private static boolean firstLaunch;

    /**
     * Twenty-one strictly ascending ids, from 1 up to 48. Keeping the order matters to any search
     * that relies on it, such as a binary search. Adding an id out of order would break such a
     * lookup, though a linear scan would still work.
     */
    private static int[] savedStatIds = {1, 13, 16, 19, 23, 24, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 38, 39, 43, 48};
    /**
     * This and the next three arrays each have exactly two slots, so valid indexes are 0 and 1.
     * Any index taken from currentPlayer, winner or pendingWinner must be one of these before
     * indexing, or the access throws ArrayIndexOutOfBoundsException.
     */
    private static int[] playerScores = new int[2];
    private static int[] playerPocketed = new int[2];
    private static boolean[] playerSolids = new boolean[2];
    /**
     * Holds long values, unlike the int score and count arrays beside it. This leaves room for
     * millisecond-scale values larger than an int can hold.
     */
    private static long[] playerTimes = new long[2];
    /**
     * Starts at -1 rather than the default 0. A test for a negative value can therefore tell that
     * no time has been stored yet, since a millisecond reading from the system clock is never
     * negative.
     */
    private static long lastFrameTime = -1L;
    /**
     * Starts at 0, the first of the two slots in the per-player arrays above.
     */
    private static int currentPlayer = 0;
    /**
     * Starts at -1, which is outside the 0..1 range of the two-slot player arrays. It cannot be
     * mistaken for either player and must never be used directly as an index into them.
     */
    private static int winner = -1;
    private static int pendingWinner = -1;
    /**
     * Set to null explicitly, which matches the default. Code must test for null before reading
     * its length or elements.
     */
    private static int[] pendingMenu = null;
    /**
     * Twenty-three entries in a fixed order, with 0 at positions 7, 16 and 19. Because 0 repeats,
     * a search by value finds only its first occurrence at position 7. Position, not value, is
     * what tells those entries apart.
     */
    private static int[] menuLoadSteps = {35, 38, 37, 30, 1, 31, 32, 0, 33, 42, 36, 43, 34, 40, 7, 41, 0, 9, 500, 0, 39, 141, 102};
    /**
     * Also twenty-three entries. It contains the consecutive run 300 to 306 at positions 11 to 17,
     * and 0 at positions 3, 5 and 10.
     */
    private static int[] optionsMenuItems = {45, 6, 140, 0, 8, 0, 47, 48, 7, 41, 0, 300, 301, 302, 303, 304, 305, 306, 400, 50, 600, 100, 103};
    /**
     * Twelve entries; 0 appears at positions 6 and 10.
     */
    private static int[] pauseMenuItems = {22, 21, 20, 40, 7, 41, 0, 33, 9, 500, 0, 102};
    /**
     * Initialized to false explicitly, the same as the Java default.
     */
    private static boolean menuInitialized = false;
    /**
     * Two values, 200 at index 0 and 50 at index 1. Index 0 is four times index 1.
     */
    private static int[] menuTiming = {200, 50};
    /**
     * Two rows, each a one-element array holding -1. Each row exists from the start, so indexing
     * row 0 or 1 never meets null, but only index 0 is valid within a row until the row is
     * replaced.
     */
    private static int[][] menuHistory = {{-1}, {-1}};
    /**
     * A zero-length array rather than null. A loop over it runs zero times, and reading its length
     * returns 0 instead of throwing NullPointerException.
     */
    private static int[] emptyMenu = new int[0];
    private static int[] gameModeItems = {375, 379, 377, 378, 65, 70, 66, 62};
    private static int[] careerItems = {183, 184, 67, 2};
    private static int[] confirmItems = {2, 174, 175};
    private static int[] quitItems = {2, 4, 174, 175, 376};
    private static int[] saveItems = {174, 175, 172, 173, 2, 56};
    private static int[] retryItems = {174, 175, 2, 638};
    /**
     * Two entries are negative only because bit 31 is set. -2147483646 is 0x80000002 and
     * -2147483645 is 0x80000003. With that bit masked off, the low values read 0, 1, 2, 3, 5, 6,
     * so the run skips 4. A sign test or a mask with 0x80000000 separates the two kinds of entry.
     */
    private static int[] soundItems = {0, 1, -2147483646, -2147483645, 5, 6};
    private static int[] yesNoItems = {174, 175, 2};
    private static int[] overwriteItems = {172, 173, 2, 56};
    /**
     * Seven entries containing the run 50, 51, 52. The next table, difficultyLabels, begins with
     * the same three values.
     */
    private static int[] difficultyItems = {0, 1, 50, 51, 52, 4, 5};
    private static int[] difficultyLabels = {50, 51, 52, 2};
    /**
     * The five negative entries are 0x80000000 added to 370, 371, 372, 373 and 374. For example,
     * -2147483648 + 370 = -2147483278. Masking off bit 31 leaves a consecutive run between the
     * leading 2 and the trailing 174, 175 and 1.
     */
    private static int[] ruleItems = {2, -2147483278, -2147483277, -2147483276, -2147483275, -2147483274, 174, 175, 1};
    private static int[] tableItems = {159, 161, 160, 169, 2, 376};
    private static int[] resultItems = {174, 175, 2, 376, 418};
    /**
     * Twelve entries from 0 to 11 in order, so each entry equals its own index.
     */
    private static int[] languageItems = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
    private static int[] controlItems = {0, 1, 8, 494};
    private static int[] stateCodesM = {0, 8, 494};
    private static int[] downloadItems = {459, 2, 70};
    /**
     * Twenty entries. The negatives are 0x80000000 added to 12 through 16 and to 19. For example,
     * -2147483636 is Integer.MIN_VALUE + 12. With bit 31 masked off, the low values read 1 to 9,
     * then 0, then 10 to 19 with no gaps.
     */
    private static int[] shopItems = {1, 2, 3, 4, 5, 6, 7, 8, 9, 0, 10, 11, -2147483636, -2147483635, -2147483634, -2147483633, -2147483632, 17, 18, -2147483629};
    private static int[] statsItems = {83, 84, 56, 70, 65, 66, 371, 656};
    private static int[] cueItems = {29, 74, 637, 2};
    private static int[] careerBackItems = {184, 67, 2};
    private static int[] overwriteBackItems = {2, 172, 173};
    /**
     * The last entry, 32768, is 0x8000: bit 15 set with nothing below it. The same value appears
     * at the start or end of several tables that follow.
     */
    private static int[] opponentItems = {174, 175, 1, 32768};
    private static int[] tournamentItems = {71, 72, 73, 74, 75, 76, 2};
    private static int[] backItems = {2, 376};
    /**
     * A one-element table holding only 32768 (0x8000).
     */
    private static int[] blankItems = {32768};
    private static int[] trainingItems = {35, 36};
    private static int[] replayItems = {6, 7};
    /**
     * Same first two values as replayItems, with 32768 (0x8000) added as a third entry.
     */
    private static int[] replayBackItems = {6, 7, 32768};
    private static int[] continueItems = {1};
    /**
     * Same first value as continueItems, with 32768 added after it. backContinueItems holds the
     * same two values in the opposite order.
     */
    private static int[] continueBackItems = {1, 32768};
    private static int[] exitItems = {494, 6, 7};
    private static int[] backContinueItems = {32768, 1};
    /**
     * Starts with 32768 (0x8000), then 1 to 6. It ends with -2147483641, which is 0x80000007: bit
     * 31 set over 7, continuing the run with its sign bit set.
     */
    private static int[] chapterItems = {32768, 1, 2, 3, 4, 5, 6, -2147483641};
    private static int[] unlockItems = {404, 405, 2};
    private static int[] skipItems = {32768, 2};
    /**
     * Eight entries with 32768 first and 2 last. The middle is the consecutive run 539 to 544.
     */
    private static int[] trophyItems = {32768, 539, 540, 541, 542, 543, 544, 2};
    /**
     * Nine entries. -2147478528 is Integer.MIN_VALUE + 5120, which is 0x80001400: bit 31 set over
     * 0x1400.
     */
    private static int[] ingameMenuItems = {0, 1, 2, 75, 68, 637, 3, -2147478528, 9};
    /**
     * The same values as ingameMenuItems except that 75 is absent. Their order is also changed: 9
     * moves from last to fourth, and the 0x80001400 entry comes last.
     */
    private static int[] practiceMenuItems = {0, 1, 2, 9, 68, 637, 3, -2147478528};
    private static int[] resetItems = {613, 614, 2};
    /**
     * None of this group of menu arrays is allocated here, so each is null until assigned. Code
     * that indexes several of them together relies on all having been allocated with enough
     * length.
     */
    private static int[] currentMenuItems;
    private static int[] currentMenuFlags;
    private static int[] menuItemX;
    private static int[] menuItemY;
    private static int[] menuItemWidth;
    private static int[] menuItemHeight;
    private static int[] menuItemColors;
    private static int[] menuItemIcons;
    private static int[] menuItemStates;
    private static int[] menuItemTexts;
    private static int[] menuItemOffsets;
    private static int[] menuItemTimers;
    private static int[] menuItemValues;
    private static short[][][] frameData;
    private static short[][][] cellFramesB;
    static SpriteRenderer[] sprites;
    private static short[][] activeRecords;
    private static short[][] rowSpritesB;
    private static short[][] animData2;
    private static SoundPlayer[] layers;
    private static SoundPlayer[] backLayers;
    private static int focusIndex;
    private static int currentBank;
    private static int curSoftKey;
    private static int anchorRow;
    private static int anchorCol;
    private static int markZ;
    private static boolean active;
    private static boolean finished2;
    private static int currentLevel;
    private static int defaultSprite2;
    private static boolean saveRequested;
    /**
     * Package-private ints that start at 0. Any class in the package may set them, so readers
     * cannot assume they are changed only here.
     */
    static int screenOffsetX;
    static int screenOffsetY;
    private static byte[] ballOwned;
    private static byte[] saveBufferB;
    private static byte[] saveBufferC;
    private static byte[] itemFlags2;
    private static byte[] saveBufferE;
    private static byte[] config;
    private static SpriteRenderer[] activeLayers;
    private static boolean hintActive;
    private static boolean isTrial;
    private static String levelNameA;
    private static String levelNameB;
    private static int savedRowA;
    private static int savedColumnA;
    private static int savedRowB;
    private static int savedColumnB;
    private static int counterA;
    private static int counterB;
    private static int counterC;
    private static int bestWins;
    private static int bestLosses;
    private static int counterF;
    private static int counterG;
    private static int counterH;
    private static int counterI;
    private static int selectedItem;
    private static int[] scoreTable;
    private static int[][] cellFlags;
    private static int[] cellValues;
    private static int fireMode;
    private static int menuEnd;
    private static boolean flagA2;
    private static boolean muteAll;
    private static boolean flagWarn1;
    private static boolean autoRepeat;
    private static boolean centerFlag;
    private static int scoreBonus;
    private static boolean[] stageCleared;
    private static int[] stageScores;
    private static boolean flagA3;
    private static boolean flagB;
    private static boolean flagC;
    private static boolean flagD;
    private static int lastChoice;
    private static int[] screenStack;
    /**
     * Package-private and starts at 0. An int can hold at most about 2.1 billion, so if it is ever
     * used for raw millisecond timestamps, a value taken from a long clock reading may overflow
     * when narrowed.
     */
    static int frameTime;
    private static long bonusTimer;
    private static long elapsedTime;
    private static boolean isTimerRunning;
    private static long bonusTime;
    private static int maxRetries;
    private static int currentTime;
    private static int[] activeMasks;
    private static int[] bufferB;
    private static GameObject[][] layerPairs;
    private static int[] spriteCounts;
    private static GameObject[] ballSprites;
    /**
     * Package-private array reference, null until assigned.
     */
    static GameObject[] pocketSprites;
    private static GameObject[] markerSprites;
    private static int spriteFrame;
    private static int spriteTimer;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static int viewTargetX;
    private static int viewTargetY;
    private static int[][] viewBounds;
    private static int scrollX;
    private static int scrollY;
    private static int scrollTargetX;
    private static int scrollTargetY;
    private static int[][] scrollLimits;
    private static int scrollSpeed;
    private static int idleTicks;
    private static int focusIndex3;
    private static int hitCount;
    private static int missCount;
    static int hudHeight;
    private static int[] hudIconX;
    private static int[] hudIconY;
    private static int hudIconCount;
    private static boolean hudVisible;
    private static boolean hudDirty;
    private static int[] hudValues;
    private static boolean tableReady;
    private static int[] pocketX;
    private static int[] pocketY;
    private static int[] pocketRadius;
    private static int[] cushionX;
    private static int[] cushionY;
    /**
     * Package-private, so classes elsewhere in the package can read or replace it.
     */
    static int[] cushionAngles;
    private static int[] cushionLengths;
    private static int[][] cushionSegments;
    private static int[][] pocketShapes;
    private static int[] ballColors;
    private static int[] ballNumbers;
    private static int[] ballOrder;
    private static int ballOrderCount;
    private static int[] rackPattern;
    private static GameObject[] rackSprites;
    private static int[] shotHistoryX;
    private static int[] shotHistoryY;
    private static int[] shotHistoryPower;
    private static int[] shotHistorySpin;
    private static int[] shotHistoryResult;
    private static int[][] shotHistory;
    private static int historyCount;
    private static int historyIndex;
    private static int historyStart;
    private static int[] replayBuffer;
    private static int replayIndex;
    private static boolean replayRecording;
    private static int replayTick;
    private static int[] replayEvents;
    private static int replayEventCount;
    private static Quaternion[] ballRotations;
    private static int[][] ballPaths;
    private static int[][] ballSpeeds;
    private static int[][] ballSpins;
    static byte[] ballFlags;
    private static boolean ballPotted;
    private static boolean[] ballMoving;
    private static int[] ballPockets;
    private static boolean allStopped;
    private static int[][] collisionPairs;
    private static int[][] collisionTimes;
    private static Object[][] pendingEvents;
    private static int[] eventCodes;
    private static int eventCount;
    private static int eventIndex;
    private static int keyframeIndex;
    private static int keyframeCount;
    private static boolean keyframesDone;
    private static int[] effectX;
    private static int[] effectY;
    private static int[] effectType;
    private static int[] effectTimer;
    private static int[] effectFrame;
    private static int[] effectColor;
    private static int[] effectScale;
    private static int[] effectLayer;
    private static int[] trophyIds;
    private static String[] trophyNames;
    private static int[] trophyProgress;
    private static int[] trophyTargets;
    private static int[] trophyRewards;
    private static int trophyCount;
    private static int trophyIndex;
    private static int dialogX;
    private static int dialogY;
    private static int dialogWidth;
    private static int dialogHeight;
    /**
     * Package-private, while iconSprites just below is public. Both stay null until some code
     * allocates them.
     */
    static int[] dialogLines;
    /**
     * Public static array of GameObject. Reassigning it replaces the array for every reader at
     * once, and each element starts null once the array is allocated.
     */
    public static GameObject[] iconSprites;
    private static int[] dialogOptions;
    private static boolean dialogOpen;
    private static int dialogResult;
    private static int dialogTimer;
    private static int tipIndex;
    private static int[] tipOrder;
    private static int[] tipTimes;
    private static int tipCount;
    private static int tipTimer;
    private static boolean tipVisible;
    private static int secretIndex;
    private static int[] secretSequence;
    private static boolean[] secretUnlocked;
    private static int[] secretRewards;
    private static int secretCount;
    private static boolean pointerDown;
    private static int pointerId;
    private static boolean pointerReleased;
    /**
     * This and the next field are the only instance fields in the class. Each object gets its own
     * pair, both starting false, while every other field is shared by all instances.
     */
    private boolean keysLocked;
    private boolean repaintPending;
}
