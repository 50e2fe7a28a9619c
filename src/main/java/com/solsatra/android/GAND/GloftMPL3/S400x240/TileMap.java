/*
 * Holds shared constants as interface fields, which Java makes public static final and sets in
 * declaration order the first time TileMap is initialized. Many scalars come from small static
 * methods that return a literal. A few are derived from fields above them or from GameEngine's
 * screen size, so those declarations must stay below what they read. Several groups of arrays
 * share a length: six entries for the price, level, bonus and lock tables, seven for the slot and
 * wave tables, and eight for the sound and effect tables.
 */
package com.solsatra.android.GAND.GloftMPL3.S400x240;

interface TileMap {
   /**
    * Rows of four values; the two dialog rows share 150, 51 and 27 and differ only in their first
    * value, 112 and 234.
    */
   int[][] DIALOG_BUTTONS = {{112, 150, 51, 27}, {234, 150, 51, 27}};
   int[][] LEFT_BUTTON = {{112, 150, 51, 27}};
   int[][] CENTER_BUTTON = {{169, 150, 51, 27}};
   /**
    * Same as CENTER_BUTTON except the second value, 158 in place of 150; the shifted row moves the
    * first two values by 3 and 7.
    */
   int[][] CENTER_BUTTON_LOW = {{169, 158, 51, 27}};
   int[][] CENTER_BUTTON_SHIFTED = {{172, 157, 51, 27}};
   int[] TIMER_VALUES = {30, 60};
   int FADE_STEP = initFadeStep();

   /**
    * Returns 1638, which is 65536 / 40 rounded down.
    */
   static int initFadeStep() {
      int[] brightColors = {16777198, 16578820, 290559, 16515598, 13238782, 16678401, 3858213, 13271623, 2829099, 16578820,
            290559, 16515598, 13238782, 16678401, 3858213, 13271623};
      int[] yellowRedColors = {16777198, 16578820, 16578820, 16578820, 16578820, 16578820, 16578820, 16578820, 2829099, 16515598,
            16515598, 16515598, 16515598, 16515598, 16515598, 16515598};
      int[] paleColors = {16777198, 16711386, 13033215, 16690095, 15841791, 16766894, 12448949, 15983574, 16777198, 16711386,
            13033215, 16690095, 15841791, 16766894, 12448949, 15983574};
      int[] darkColors = {16777198, 4079106, 6716, 5243141, 3473474, 4727808, 731142, 3153166, 16777198, 4079106, 6716,
            5243141, 3473474, 4727808, 731142, 3153166};
      int[] paleYellowRedColors = {16777198, 16711386, 16711386, 16711386, 16711386, 16711386, 16711386, 16711386, 2829099, 16690095,
            16690095, 16690095, 16690095, 16690095, 16690095, 16690095};
      int[] darkYellowRedColors = {16777198, 4079106, 4079106, 4079106, 4079106, 4079106, 4079106, 4079106, 263172, 5243141, 5243141,
            5243141, 5243141, 5243141, 5243141, 5243141};
      return 1638;
   }
   /**
    * Colour of each of the 16 balls (0 the cue ball, 8 the black) as 0xRRGGBB, and a paler shade of
    * each; the aim guide blends the two for the line of the struck ball. The values are the bright
    * and pale sets that initFadeStep also builds.
    */
   int[] primaryColors = {16777198, 16578820, 290559, 16515598, 13238782, 16678401, 3858213, 13271623, 2829099, 16578820,
         290559, 16515598, 13238782, 16678401, 3858213, 13271623};
   int[] secondaryColors = {16777198, 16711386, 13033215, 16690095, 15841791, 16766894, 12448949, 15983574, 16777198, 16711386,
         13033215, 16690095, 15841791, 16766894, 12448949, 15983574};

   int[] TIME_LIMITS = {48, 1, 3600};
   /**
    * Each row sets one of three columns, in the order 0, 1, 2, 3, 6, 8, 4; SECOND and THIRD repeat
    * that order in columns two and three.
    */
   int[][] FIRST_SLOT_ORDER = {{0, 0, 0}, {1, 0, 0}, {2, 0, 0}, {3, 0, 0}, {6, 0, 0}, {8, 0, 0}, {4, 0, 0}};
   int[][] SECOND_SLOT_ORDER = {{0, 0, 0}, {0, 1, 0}, {0, 2, 0}, {0, 3, 0}, {0, 6, 0}, {0, 8, 0}, {0, 4, 0}};
   int[][] THIRD_SLOT_ORDER = {{0, 0, 0}, {0, 0, 1}, {0, 0, 2}, {0, 0, 3}, {0, 0, 6}, {0, 0, 8}, {0, 0, 4}};
   /**
    * The same seven rows as the ORDER tables, but ascending, with 4 moved between 3 and 6.
    */
   int[][] FIRST_SLOT_SORTED = {{0, 0, 0}, {1, 0, 0}, {2, 0, 0}, {3, 0, 0}, {4, 0, 0}, {6, 0, 0}, {8, 0, 0}};
   int[][] SECOND_SLOT_SORTED = {{0, 0, 0}, {0, 1, 0}, {0, 2, 0}, {0, 3, 0}, {0, 4, 0}, {0, 6, 0}, {0, 8, 0}};
   int[][] THIRD_SLOT_SORTED = {{0, 0, 0}, {0, 0, 1}, {0, 0, 2}, {0, 0, 3}, {0, 0, 4}, {0, 0, 6}, {0, 0, 8}};
   /**
    * Six entries each; DISCOUNTED_PRICES and RESALE_PRICES are equal value for value, for example
    * 65000 against a full price of 150000 at index 5.
    */
   int[] PRICES = {250, 4500, 20000, 10, 20, 150000};
   int[] DISCOUNTED_PRICES = {100, 2000, 12500, 5, 10, 65000};
   int[] RESALE_PRICES = {100, 2000, 12500, 5, 10, 65000};
   /**
    * Rises from 1 to 10, with 3 appearing twice.
    */
   int[] REQUIRED_LEVELS = {1, 2, 3, 3, 4, 10};
   int[] BONUS_POINTS = {0, 5, 10, 0, 5, 15};
   int[] BONUS_POINTS_SECOND = {0, 5, 10, 0, 5, 15};
   int[] BONUS_POINTS_THIRD = {0, 5, 10, 0, 5, 15};
   int[] LOCK_FLAGS = {0, 0, 0, 0, 0, 0};
   /**
    * These three tables set only indices 3 and 4; LOCK_FLAGS sets none.
    */
   int[] LOCK_FLAGS_SECOND = {0, 0, 0, 1, 1, 0};
   int[] LOCK_FLAGS_THIRD = {0, 0, 0, 1, 1, 0};
   int[] LOCK_FLAGS_FOURTH = {0, 0, 0, 1, 1, 0};
   int[] ENABLED_FLAGS = {1, 1, 1, 1, 1, 1};
   /**
    * TIER_PRICES rises from 250 to 150000; its discounted and resale tables are equal value for
    * value.
    */
   int[] TIER_PRICES = {250, 3000, 12500, 35000, 80000, 150000};
   int[] TIER_DISCOUNTED_PRICES = {100, 1000, 3000, 12500, 35000, 65000};
   int[] TIER_RESALE_PRICES = {100, 1000, 3000, 12500, 35000, 65000};
   int[] TIER_REWARDS = {750, 1250, 2500, 2500, 4000, 5000};
   /**
    * Steps by 4, from 0 at index 0 to 20 at index 5.
    */
   int[] TIER_BONUS_POINTS = {0, 4, 8, 12, 16, 20};
   int[] TIER_BONUS_POINTS_SECOND = {0, 4, 8, 12, 16, 20};
   int[] TIER_BONUS_POINTS_THIRD = {0, 4, 8, 12, 16, 20};
   int[] TIER_LOCK_FLAGS = {0, 0, 0, 0, 0, 0};
   /**
    * BASE_SPEED, MAX_SPEED, MIN_SPEED and ACCELERATION are whole multiples of FIXED_ONE (65536):
    * 15, 40, 5 and 8.
    */
   int BASE_SPEED = initBaseSpeed();

   static int initBaseSpeed() {
      int[] emptyFlags = {0, 0, 0, 0, 0, 0};
      int[] emptyBonuses = {0, 0, 0, 0, 0, 0};
      int[] emptyPrices = {0, 0, 0, 0, 0, 0};
      int[] emptyRewards = {0, 0, 0, 0, 0, 0};
      return 983040;
   }

   int MAX_SPEED = initMaxSpeed();

   static int initMaxSpeed() {
      return 2621440;
   }

   int MIN_SPEED = initMinSpeed();

   static int initMinSpeed() {
      return 327680;
   }

   int ACCELERATION = initAcceleration();

   static int initAcceleration() {
      return 524288;
   }

   /**
    * FRICTION, DRAG and QUARTER_UNIT all equal 16384, one quarter of 65536.
    */
   int FRICTION = initFriction();

   static int initFriction() {
      return 16384;
   }

   int TRACK_LENGTH = initTrackLength();

   static int initTrackLength() {
      return 4915200;
   }

   int DRAG = initDrag();

   static int initDrag() {
      return 16384;
   }

   int NEAR_DISTANCE = initNearDistance();

   static int initNearDistance() {
      return 5734400;
   }

   int FAR_DISTANCE = initFarDistance();

   static int initFarDistance() {
      return 7372800;
   }

   int COLLISION_RADIUS = initCollisionRadius();

   static int initCollisionRadius() {
      return 278528;
   }

   int VIEW_DISTANCE = initViewDistance();

   static int initViewDistance() {
      return 4734976;
   }

   /**
    * Both values depend on fields declared above: 278528 >> 1 gives 139264, and 4734976 >> 2 gives
    * 1183744.
    */
   int HALF_COLLISION_RADIUS = COLLISION_RADIUS >> 1;
   int QUARTER_VIEW_DISTANCE = VIEW_DISTANCE >> 2;
   int TURN_RATE = initTurnRate();

   static int initTurnRate() {
      return 15360;
   }

   int HALF_FRACTION = initHalfFraction();

   static int initHalfFraction() {
      return 8192;
   }

   /**
    * 4915 is 0.075 × 65536 rounded down; HALF_FRACTION, 8192, is one eighth of it.
    */
   int SMALL_FRACTION = initSmallFraction();

   static int initSmallFraction() {
      return 4915;
   }

   int FIXED_ONE = initFixedOne();

   static int initFixedOne() {
      return 65536;
   }

   /**
    * Takes the value of COLLISION_RADIUS, 278528.
    */
   int CONTACT_RADIUS = COLLISION_RADIUS;
   int[] REWARD_NONE = initRewardNone();

   /**
    * Only the pair {0, 10} becomes REWARD_NONE.
    */
   static int[] initRewardNone() {
      int[] rewardTable = {3725, 3725, 3725, 3725, 3725, 3725, 3725, 3725, 3725, 3725, 3725, 3725, 4825, 4825, 4825, 4825,
            4825, 4825, 4825, 4825, 4825, 4825, 4825, 4825, 4825, 4825, 4825, 4825, 10250, 10250, 10250, 10250,
            10250, 10250, 10250, 10250, 10250, 10250, 10250, 10250, 32800, 32800, 32800, 32800, 32800};
      return new int[]{0, 10};
   }

   /**
    * The first entries of REWARD_NONE through REWARD_SIXTH count 0 to 6, and their second entries
    * are 10, 20, 50, 50, 50, 75 and 300; only REWARD_SIXTH has eight entries.
    */
   int[] REWARD_FIRST = {1, 20};
   int[] REWARD_SECOND = {2, 50};
   int[] REWARD_THIRD = {3, 50};
   int[] REWARD_FOURTH = {4, 50};
   int[] REWARD_FIFTH = {5, 75};
   int[] REWARD_SIXTH = {6, 300, 300, 200, 200, 200, 400, 100};
   int[] REWARD_AMOUNTS = {20, 20, 50, 50, 50, 100, 50};
   /**
    * Fifty-one ascending entries from 0; the last two are both 409970.
    */
   int[] EXPERIENCE_TABLE = {0, 440, 920, 1150, 2020, 2660, 3350, 4120, 4950, 5870, 6870, 7970, 9180, 10420, 11870, 13460, 15210,
         17120, 19220, 21520, 24050, 26810, 29850, 33170, 36820, 40820, 45210, 50020, 55290, 61080, 67420, 74370,
         81990, 90350, 99510, 109560, 120580, 132660, 145900, 160430, 176350, 193810, 212960, 233950, 256970, 282200,
         309880, 340220, 373490, 409970, 409970};
   /**
    * Index 50 is the last entry, 409970; this line must stay below EXPERIENCE_TABLE, or the array
    * would still be null when read.
    */
   int MAX_EXPERIENCE = EXPERIENCE_TABLE[50];
   int CAMERA_HEIGHT = initCameraHeight();

   static int initCameraHeight() {
      return 1179648;
   }

   int CAMERA_TILT = initCameraTilt();

   static int initCameraTilt() {
      return 24576;
   }

   int CAMERA_OFFSET = initCameraOffset();

   static int initCameraOffset() {
      return 196608;
   }

   int SEGMENT_COUNT = initSegmentCount();

   static int initSegmentCount() {
      return 8;
   }

   int HORIZON_Y = initHorizonY();

   static int initHorizonY() {
      return 91;
   }

   int GROUND_Y = initGroundY();

   static int initGroundY() {
      return 227;
   }

   /**
    * 26214 is 0.4 × 65536 rounded down.
    */
   int SCALE_FACTOR = initScaleFactor();

   static int initScaleFactor() {
      return 26214;
   }

   int QUARTER_UNIT = initQuarterUnit();

   static int initQuarterUnit() {
      return 16384;
   }

   /**
    * 49152 is three quarters of 65536, and HALF_UNIT below is half of it.
    */
   int THREE_QUARTER_UNIT = initThreeQuarterUnit();

   static int initThreeQuarterUnit() {
      return 49152;
   }

   int HALF_UNIT = initHalfUnit();

   static int initHalfUnit() {
      return 32768;
   }

   int LANE_WIDTH = initLaneWidth();

   static int initLaneWidth() {
      return 294912;
   }

   int ROAD_LENGTH = initRoadLength();

   static int initRoadLength() {
      return 5308416;
   }

   int SHOULDER_WIDTH = initShoulderWidth();

   static int initShoulderWidth() {
      return 163840;
   }

   int START_X = initStartX();

   static int initStartX() {
      return 11665408;
   }

   int START_Y = initStartY();

   static int initStartY() {
      return 1900544;
   }

   int FINISH_X = initFinishX();

   static int initFinishX() {
      return 1556480;
   }

   int FINISH_Y = initFinishY();

   static int initFinishY() {
      return 1802240;
   }

   int GOAL_X = initGoalX();

   static int initGoalX() {
      return 7028736;
   }

   int GOAL_Y = initGoalY();

   static int initGoalY() {
      return 6946816;
   }

   int[] ANGLE_RANGE = {0, 330};
   int LEFT_EDGE = initLeftEdge();

   static int initLeftEdge() {
      return 2015232;
   }

   int RIGHT_EDGE = initRightEdge();

   static int initRightEdge() {
      return 6684672;
   }

   int LEFT_EDGE_ALT = initLeftEdgeAlt();

   static int initLeftEdgeAlt() {
      return 2015232;
   }

   int TOP_EDGE = initTopEdge();

   static int initTopEdge() {
      return 11091968;
   }

   int BOTTOM_EDGE = initBottomEdge();

   static int initBottomEdge() {
      return 8863744;
   }

   int EDGE_MARGIN = initEdgeMargin();

   static int initEdgeMargin() {
      return 425984;
   }

   int PANEL_WIDTH = initPanelWidth();

   static int initPanelWidth() {
      return 285;
   }

   int PANEL_LEFT = initPanelLeft();

   static int initPanelLeft() {
      return 4349952;
   }

   int PANEL_SCALE = initPanelScale();

   static int initPanelScale() {
      return 6553600;
   }

   int PANEL_RIGHT = initPanelRight();

   static int initPanelRight() {
      return 4349952;
   }

   int PANEL_OFFSET = initPanelOffset();

   static int initPanelOffset() {
      return -4243456;
   }

   /**
    * (285 >> 1) + 123 + 1 gives 142 + 124 = 266.
    */
   int PANEL_CENTER = (PANEL_WIDTH >> 1) + 123 + 1;
   int PANEL_HEIGHT = initPanelHeight();

   static int initPanelHeight() {
      return 541;
   }

   int LABEL_OFFSET = initLabelOffset();

   static int initLabelOffset() {
      return 196608;
   }

   int LABEL_WIDTH = initLabelWidth();

   static int initLabelWidth() {
      return 2359296;
   }

   int ICON_SIZE = initIconSize();

   static int initIconSize() {
      return 851968;
   }

   int ICON_SPACING = initIconSpacing();

   static int initIconSpacing() {
      return 851968;
   }

   /**
    * Half of LayoutConstants.PANEL_WIDTH (200), so 100.
    */
   int HALF_PANEL = LayoutConstants.PANEL_WIDTH >> 1;
   int[] FRAME_STARTS = {0, 2, 6, 8, 9, 11, 15, 17};
   int[] FRAME_DIRECTIONS = {1, 1, 5, 5, 4, 4, 0, 0};
   int ARROW_OFFSET = initArrowOffset();

   static int initArrowOffset() {
      return 2457600;
   }

   int FOURTH_REWARD_TYPE = initFourthRewardType();

   /**
    * Returns REWARD_FOURTH[0], which is 4; it runs while TileMap is being initialized, so
    * REWARD_FOURTH must stay declared above it, or the read would hit a null array. Reading
    * GameEngine.screenWidth first initializes GameEngine if it has not been already.
    */
   static int initFourthRewardType() {
      int width = GameEngine.screenWidth;
      return REWARD_FOURTH[0];
   }

   /**
    * These copy the first entries of REWARD_SECOND and REWARD_THIRD, 2 and 3, and need those
    * arrays declared above.
    */
   int SECOND_REWARD_TYPE = REWARD_SECOND[0];
   int THIRD_REWARD_TYPE = REWARD_THIRD[0];
   int[] MENU_POSITION = {151, 212};
   int[] TITLE_POSITION = {144, 123};
   int SCROLL_LIMIT = initScrollLimit();

   static int initScrollLimit() {
      return 1605632;
   }

   int SCROLL_RANGE = initScrollRange();

   static int initScrollRange() {
      return 3489792;
   }

   int SCROLL_STEP = initScrollStep();

   static int initScrollStep() {
      // 2048 is 65536 / 32.
      return 2048;
   }

   int[] HINT_POSITION = {135, 232};
   /**
    * Computed from GameEngine.screenWidth and screenHeight at class initialization, so later
    * changes to them are not seen here.
    */
   int SCREEN_CENTER_X = GameEngine.screenWidth >> 1;
   int SCREEN_BOTTOM = GameEngine.screenHeight - 4;
   int TILT_MIN = initTiltMin();

   /**
    * TILT_MIN sits below TILT_MAX, and PITCH_MIN below PITCH_MAX.
    */
   static int initTiltMin() {
      return 20726;
   }

   int TILT_MAX = initTiltMax();

   static int initTiltMax() {
      return 21982;
   }

   int PITCH_MIN = initPitchMin();

   static int initPitchMin() {
      return 21533;
   }

   int PITCH_MAX = initPitchMax();

   static int initPitchMax() {
      return 22838;
   }

   int JUMP_HEIGHT = initJumpHeight();

   static int initJumpHeight() {
      return 6225920;
   }

   int JUMP_SPEED = initJumpSpeed();

   static int initJumpSpeed() {
      return 327680;
   }

   int FALL_SPEED = initFallSpeed();

   static int initFallSpeed() {
      return 983040;
   }

   int BOUNCE_SPEED = initBounceSpeed();

   static int initBounceSpeed() {
      return 491520;
   }

   /**
    * 8192 is one eighth of 65536.
    */
   int BOUNCE_DAMPING = initBounceDamping();

   static int initBounceDamping() {
      return 8192;
   }

   int LANDING_DISTANCE = initLandingDistance();

   static int initLandingDistance() {
      return 819200;
   }

   int SPIN_RATE = initSpinRate();

   static int initSpinRate() {
      return 2731;
   }

   int ROLL_RATE = initRollRate();

   static int initRollRate() {
      return 4096;
   }

   int YAW_RATE = initYawRate();

   static int initYawRate() {
      return 4096;
   }

   /**
    * Seven entries each; WAVE_DELAYS and WAVE_SCORES rise from 0, and WAVE_COUNTS goes from 2 to 3
    * at index 3.
    */
   int[] WAVE_COUNTS = {2, 2, 2, 3, 3, 3, 3};
   int[] WAVE_DELAYS = {0, 2, 4, 8, 16, 24, 30};
   int[] WAVE_SCORES = {0, 1, 5, 10, 20, 30, 40};
   /**
    * SOUND_CHANNELS and SOUND_IDS have eight entries each, while SOUND_COUNT is a separate 16.
    */
   short[] SOUND_CHANNELS = {2, 0, 0, 2, 1, 3, 2, 4};
   short[] SOUND_IDS = {20, 2, 46, 44, 21, 45, 47, 49};
   int SOUND_COUNT = initSoundCount();

   static int initSoundCount() {
      return 16;
   }

   int VOLUME_STEP = initVolumeStep();

   /**
    * 3277 is 65536 / 20 rounded up; SHAKE_DECAY has the same value.
    */
   static int initVolumeStep() {
      return 3277;
   }

   /**
    * Thirteen entries, of which the first two are both 10; MUSIC_REPEATS holds seven 5s.
    */
   int[] MUSIC_ORDER = initMusicOrder();

   /**
    * Calls GameEngine.sineFixed as a side effect the first time this interface is initialized, before
    * the music order is returned.
    */
   static int[] initMusicOrder() {
      GameEngine.sineFixed(GameEngine.FIX_FULL_TURN - 546);
      return new int[]{10, 10, 4, 2, 3, 1, 8, 5, 0, 7, 6, 9, 14};
   }

   int[] MUSIC_REPEATS = {5, 5, 5, 5, 5, 5, 5};
   int FADE_RATE = initFadeRate();

   static int initFadeRate() {
      // 5461 is 65536 / 12 rounded down.
      return 5461;
   }

   /**
    * EFFECT_IDS starts and ends with 48, and EFFECT_LOOPS sets only its first entry.
    */
   short[] EFFECT_IDS = {48, 40, 3, 51, 52, 53, 54, 48};
   short[] EFFECT_LOOPS = {1, 0, 0, 0, 0, 0, 0, 0};
   /**
    * Scales HALF_COLLISION_RADIUS by 21845 / 16384, about 4/3, and adding 8192 (half of 16384)
    * rounds to nearest: 139264 × 21845 / 16384 is 185682.5, so the field is -185683; the long math
    * keeps the product from overflowing int.
    */
   int NEGATIVE_SCALED_RADIUS = -(int) (HALF_COLLISION_RADIUS * 21845L + 8192L >> 14);
   int SHAKE_DURATION = initShakeDuration();

   static int initShakeDuration() {
      int[][][] shakeOffsets = {{{-32768, 0}, {0, 0}}, {{-32768, 0}, {0, 0}}, {{-32768, 0}, {0, 0}}, {{-32768, 0}, {0, 0}},
            {{0, 0}, {0, 0}}, {{0, 0}, {0, 0}}, {{0, 0}, {0, 0}}, {{0, 0}, {0, 0}}};
      return 2048000;
   }

   int SHAKE_DISTANCE = initShakeDistance();

   static int initShakeDistance() {
      return 4505600;
   }

   int SHAKE_DECAY = initShakeDecay();

   static int initShakeDecay() {
      return 3277;
   }

   /**
    * Unlike its neighbours, 276 is not a multiple of 65536 or a simple fraction of it.
    */
   int SHAKE_LIMIT = initShakeLimit();

   static int initShakeLimit() {
      return 276;
   }
}
