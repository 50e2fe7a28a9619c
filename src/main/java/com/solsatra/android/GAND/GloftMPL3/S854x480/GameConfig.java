/*
 * Gathers the game's fixed tables and scalar values as interface constants, set in declaration
 * order once, when the interface is first initialised. Most scalars come from a static helper that
 * returns a literal; some fields are derived from earlier fields, and a few read Panel or
 * GameCanvas values at that moment. initTileOrder also changes GameCanvas.value as a side effect,
 * so initialising this interface has an effect outside it. The arrays are shared mutable objects,
 * so a write to any element is seen by every reader.
 */
package com.solsatra.android.GAND.GloftMPL3.S854x480;

interface GameConfig {
   /**
    * Each row holds four ints; every row in these button tables ends with 103 and 54, and
    * leftButtonRects repeats the first row of twoButtonRects.
    */
   int[][] twoButtonRects = new int[][]{{225, 301, 103, 54}, {468, 301, 103, 54}};
   int[][] leftButtonRects = new int[][]{{225, 301, 103, 54}};
   int[][] centerButtonRects = new int[][]{{338, 301, 103, 54}};
   int[][] lowerButtonRects = new int[][]{{338, 317, 103, 54}};
   int[][] buttonOffsets = new int[][]{
      {345, 314, 103, 54}
   };
   int[] buttonPadding = new int[]{30, 60};
   /**
    * Always 1638, the literal initColorScheme returns.
    */
   int colorScheme = initColorScheme();
   int[] timingValues = new int[]{48, 1, 3600};
   /**
    * Seven rows of three; in each steps table only one column is non-zero, holding 0, 1, 2, 3, 6,
    * 8, 4 down the rows.
    */
   int[][] stepsFirstColumn = new int[][]{{0, 0, 0}, {1, 0, 0}, {2, 0, 0}, {3, 0, 0}, {6, 0, 0}, {8, 0, 0}, {4, 0, 0}};
   int[][] stepsSecondColumn = new int[][]{{0, 0, 0}, {0, 1, 0}, {0, 2, 0}, {0, 3, 0}, {0, 6, 0}, {0, 8, 0}, {0, 4, 0}};
   int[][] stepsThirdColumn = new int[][]{{0, 0, 0}, {0, 0, 1}, {0, 0, 2}, {0, 0, 3}, {0, 0, 6}, {0, 0, 8}, {0, 0, 4}};
   /**
    * Same values as the three tables above in ascending order 0, 1, 2, 3, 4, 6, 8, so one row
    * index gives different values in the two forms: row 4 holds 6 above and 4 here.
    */
   int[][] sortedStepsFirstColumn = new int[][]{{0, 0, 0}, {1, 0, 0}, {2, 0, 0}, {3, 0, 0}, {4, 0, 0}, {6, 0, 0}, {8, 0, 0}};
   int[][] sortedStepsSecondColumn = new int[][]{{0, 0, 0}, {0, 1, 0}, {0, 2, 0}, {0, 3, 0}, {0, 4, 0}, {0, 6, 0}, {0, 8, 0}};
   int[][] sortedStepsThirdColumn = new int[][]{{0, 0, 0}, {0, 0, 1}, {0, 0, 2}, {0, 0, 3}, {0, 0, 4}, {0, 0, 6}, {0, 0, 8}};
   /**
    * This and every table down to zeroTable has six entries.
    */
   int[] scoreThresholds = new int[]{250, 4500, 20000, 10, 20, 150000};
   /**
    * rewardBase and rewardCap start with equal values but are separate arrays, so writing to one
    * leaves the other unchanged; the same holds for bonusA, bonusB and bonusC, the three flags
    * arrays, pointsTableB and pointsTableC, and the three offset tables.
    */
   int[] rewardBase = new int[]{100, 2000, 12500, 5, 10, 65000};
   int[] rewardCap = new int[]{100, 2000, 12500, 5, 10, 65000};
   int[] levelTiers = new int[]{1, 2, 3, 3, 4, 10};
   int[] bonusA = new int[]{0, 5, 10, 0, 5, 15};
   int[] bonusB = new int[]{0, 5, 10, 0, 5, 15};
   int[] bonusC = new int[]{0, 5, 10, 0, 5, 15};
   int[] penaltyA = new int[]{0, 0, 0, 0, 0, 0};
   int[] flagsA = new int[]{0, 0, 0, 1, 1, 0};
   int[] flagsB = new int[]{0, 0, 0, 1, 1, 0};
   int[] flagsC = new int[]{0, 0, 0, 1, 1, 0};
   int[] multipliers = new int[]{1, 1, 1, 1, 1, 1};
   /**
    * pointsTableA rises strictly and ends at 150000, the same as scoreThresholds[5]; pointsTableB
    * ends at 65000, the same as rewardBase[5].
    */
   int[] pointsTableA = new int[]{250, 3000, 12500, 35000, 80000, 150000};
   int[] pointsTableB = new int[]{100, 1000, 3000, 12500, 35000, 65000};
   int[] pointsTableC = new int[]{100, 1000, 3000, 12500, 35000, 65000};
   int[] speedTable = new int[]{750, 1250, 2500, 2500, 4000, 5000};
   /**
    * Each offset table rises by 4 per entry, from 0 at index 0 to 20 at index 5.
    */
   int[] offsetTableE = new int[]{0, 4, 8, 12, 16, 20};
   int[] offsetTableF = new int[]{0, 4, 8, 12, 16, 20};
   int[] offsetTableG = new int[]{0, 4, 8, 12, 16, 20};
   int[] zeroTable = new int[]{0, 0, 0, 0, 0, 0};
   /**
    * Each scalar set by an init helper takes that helper's literal once; a helper that read one of
    * these before its own line had run would see 0.
    */
   int fixed15 = initFixed15();
   int fixed40 = initFixed40();
   int fixed10 = initFixed10();
   int fixed16Quarter = initFixed16Quarter();
   int quarterScale = initQuarterScale();
   int fixed75 = initFixed75();
   int quarterStep = initQuarterStep();
   int fixed87Half = initFixed87Half();
   int fixed225 = initFixed225();
   int baseWidth = initBaseWidth();
   int heapLimit = initHeapLimit();
   /**
    * 278528 >> 1 gives 139264; it needs baseWidth above it, because interface fields are set in
    * textual order.
    */
   int halfBaseWidth = baseWidth >> 1;
   /**
    * 4734976 >> 2 gives 1183744.
    */
   int quarterHeapLimit = heapLimit >> 2;
   int bufferCapacity = initBufferCapacity();
   int pageSize = initPageSize();
   int frameBudget = initFrameBudget();
   int maskSize = initMaskSize();
   /**
    * Copies the int value 278528 once, so it stays separate from anything that later reads
    * baseWidth.
    */
   int defaultBaseWidth = baseWidth;
   /**
    * Holds the two-entry array {0, 10} that initLevelCosts returns.
    */
   int[] levelCosts = initLevelCosts();
   /**
    * The first entries of these item-cost arrays count up from 1 to 6; thirdItemIndex,
    * fourthItemIndex and initRegionY read them at index 0.
    */
   int[] secondItemCost = new int[]{1, 20};
   int[] thirdItemCost = new int[]{2, 50};
   int[] fourthItemCost = new int[]{3, 50};
   int[] fifthItemCost = new int[]{4, 50};
   int[] sixthItemCost = new int[]{5, 75};
   int[] seventhItemCosts = new int[]{6, 300, 300, 200, 200, 200, 400, 100};
   int[] itemCostSteps = new int[]{20, 20, 50, 50, 50, 100, 50};
   /**
    * 51 entries, non-decreasing, indexed 0 to 50; the last two are both 409970.
    */
   int[] experienceTable = new int[]{
      0,
      440,
      920,
      1150,
      2020,
      2660,
      3350,
      4120,
      4950,
      5870,
      6870,
      7970,
      9180,
      10420,
      11870,
      13460,
      15210,
      17120,
      19220,
      21520,
      24050,
      26810,
      29850,
      33170,
      36820,
      40820,
      45210,
      50020,
      55290,
      61080,
      67420,
      74370,
      81990,
      90350,
      99510,
      109560,
      120580,
      132660,
      145900,
      160430,
      176350,
      193810,
      212960,
      233950,
      256970,
      282200,
      309880,
      340220,
      373490,
      409970,
      409970
   };
   /**
    * Reads index 50, so experienceTable needs at least 51 entries or interface initialisation
    * fails with an index error; here it yields 409970.
    */
   int experienceCap = experienceTable[50];
   int memoryLimit = initMemoryLimit();
   int bufferRegion = initBufferRegion();
   int chunkSize = initChunkSize();
   int slotCount = initSlotCount();
   int shortLimit = initShortLimit();
   int byteLimit = initByteLimit();
   int alphaThreshold = initAlphaThreshold();
   int halfAlpha = initHalfAlpha();
   int highAlpha = initHighAlpha();
   int midAlpha = initMidAlpha();
   int regionA = initRegionA();
   int regionB = initRegionB();
   int regionC = initRegionC();
   int regionD = initRegionD();
   int regionE = initRegionE();
   int regionF = initRegionF();
   int regionG = initRegionG();
   int regionH = initRegionH();
   int regionI = initRegionI();
   int[] terrainCircleSizes = new int[]{0, 330};
   int regionJ = initRegionJ();
   int regionK = initRegionK();
   int regionL = initRegionL();
   int regionM = initRegionM();
   int regionN = initRegionN();
   int regionO = initRegionO();
   int frameLimit = initFrameLimit();
   int regionP = initRegionP();
   int regionQ = initRegionQ();
   int regionR = initRegionR();
   int regionS = initRegionS();
   /**
    * (285 >> 1) + 123 + 1 gives 142 + 124 = 266.
    */
   int frameLimitMidpoint = (frameLimit >> 1) + 123 + 1;
   int timerLimit = initTimerLimit();
   int regionT = initRegionT();
   int regionU = initRegionU();
   int regionV = initRegionV();
   int regionW = initRegionW();
   /**
    * Copies Panel.width once, at initialisation, so this field does not follow any later change to
    * it.
    */
   int halfPanelWidth = Panel.width >> 1;
   /**
    * cellIndices and cellRows both hold eight entries.
    */
   int[] cellIndices = new int[]{0, 2, 6, 8, 9, 11, 15, 17};
   int[] cellRows = new int[]{1, 1, 5, 5, 4, 4, 0, 0};
   int regionX = initRegionX();
   int regionY = initRegionY();
   /**
    * Copies thirdItemCost[0], giving 2; fourthItemIndex below gives 3.
    */
   int thirdItemIndex = thirdItemCost[0];
   int fourthItemIndex = fourthItemCost[0];
   int[] firstAnchor = new int[]{303, 425};
   int[] secondAnchor = new int[]{289, 246};
   int regionZ = initRegionZ();
   int regionAA = initRegionAA();
   int regionAB = initRegionAB();
   int[] terrainNamePositions = new int[]{268, 461};
   /**
    * halfScreenWidth and footerY are computed once from the GameCanvas screen size; footerY is
    * screenHeight - 10 + 5, that is screenHeight - 5, so a width of 854 gives 427 and a height of
    * 480 gives 475.
    */
   int halfScreenWidth = GameCanvas.screenWidth >> 1;
   int footerY = GameCanvas.screenHeight - 10 + 5;
   int regionAC = initRegionAC();
   int regionAD = initRegionAD();
   int regionAE = initRegionAE();
   int regionAF = initRegionAF();
   int regionAG = initRegionAG();
   int regionAH = initRegionAH();
   int regionAI = initRegionAI();
   int regionAJ = initRegionAJ();
   int regionAK = initRegionAK();
   int regionAL = initRegionAL();
   int regionAM = initRegionAM();
   int regionAN = initRegionAN();
   int regionAO = initRegionAO();
   /**
    * tierSizes, tierStarts and tierRewards each hold seven entries, and tierStarts and tierRewards
    * rise strictly.
    */
   int[] tierSizes = new int[]{2, 2, 2, 3, 3, 3, 3};
   int[] tierStarts = new int[]{0, 2, 4, 8, 16, 24, 30};
   int[] tierRewards = new int[]{0, 1, 5, 10, 20, 30, 40};
   /**
    * Both short arrays hold eight entries; int literals in range need no cast in a short[]
    * initialiser.
    */
   short[] defaultAttacks = new short[]{2, 0, 0, 2, 1, 3, 2, 4};
   short[] defaultDefenses = new short[]{20, 2, 46, 44, 21, 45, 47, 49};
   int regionAP = initRegionAP();
   int regionAQ = initRegionAQ();
   int[] tileOrder = initTileOrder();
   int[] formTerrainCosts = new int[]{5, 5, 5, 5, 5, 5, 5};
   int regionAR = initRegionAR();
   /**
    * abilityFlagsA and abilityFlagsB also hold eight entries each.
    */
   short[] abilityFlagsA = new short[]{48, 40, 3, 51, 52, 53, 54, 48};
   short[] abilityFlagsB = new short[]{1, 0, 0, 0, 0, 0, 0, 0};
   // Negated halfBaseWidth scaled by 4/3 (21845 / 16384), rounded.
   int scaledWidthOffset = -(int) (halfBaseWidth * 21845L + 8192L >> 14);
   /**
    * initTables always returns true, so tablesReady is true once initialisation finishes.
    */
   boolean tablesReady = initTables();

   static int initColorScheme() {
      int[] normalColors = new int[]{
         16777198, 16578820, 290559, 16515598, 13238782, 16678401, 3858213, 13271623, 2829099, 16578820, 290559, 16515598, 13238782, 16678401, 3858213, 13271623
      };
      int[] normalUniformColors = new int[]{
         16777198, 16578820, 16578820, 16578820, 16578820, 16578820, 16578820, 16578820, 2829099, 16515598, 16515598, 16515598, 16515598, 16515598, 16515598, 16515598
      };
      int[] lightColors = new int[]{
         16777198, 16711386, 13033215, 16690095, 15841791, 16766894, 12448949, 15983574, 16777198, 16711386, 13033215, 16690095, 15841791, 16766894, 12448949, 15983574
      };
      int[] darkColors = new int[]{
         16777198, 4079106, 6716, 5243141, 3473474, 4727808, 731142, 3153166, 16777198, 4079106, 6716, 5243141, 3473474, 4727808, 731142, 3153166
      };
      int[] lightUniformColors = new int[]{
         16777198, 16711386, 16711386, 16711386, 16711386, 16711386, 16711386, 16711386, 2829099, 16690095, 16690095, 16690095, 16690095, 16690095, 16690095, 16690095
      };
      int[] darkUniformColors = new int[]{
         16777198, 4079106, 4079106, 4079106, 4079106, 4079106, 4079106, 4079106, 263172, 5243141, 5243141, 5243141, 5243141, 5243141, 5243141, 5243141
      };
      return 1638;
   }

   static int initFixed15() {
      int[] firstCounts = new int[]{0, 0, 0, 0, 0, 0};
      int[] secondCounts = new int[]{0, 0, 0, 0, 0, 0};
      int[] thirdCounts = new int[]{0, 0, 0, 0, 0, 0};
      int[] fourthCounts = new int[]{0, 0, 0, 0, 0, 0};
      return 983040;
   }

   static int initFixed40() {
      return 2621440;
   }

   static int initFixed10() {
      return 655360;
   }

   static int initFixed16Quarter() {
      return 1064960;
   }

   static int initQuarterScale() {
      return 16384;
   }

   static int initFixed75() {
      return 4915200;
   }

   static int initQuarterStep() {
      return 16384;
   }

   static int initFixed87Half() {
      return 5734400;
   }

   static int initFixed225() {
      return 14745600;
   }

   static int initBaseWidth() {
      return 278528;
   }

   static int initHeapLimit() {
      return 4734976;
   }

   static int initBufferCapacity() {
      return 15360;
   }

   static int initPageSize() {
      return 8192;
   }

   static int initFrameBudget() {
      return 4915;
   }

   static int initMaskSize() {
      return 65536;
   }

   static int[] initLevelCosts() {
      int[] costs = new int[]{
         3725, 3725, 3725, 3725, 3725, 3725, 3725, 3725, 3725, 3725, 3725, 3725, 4825, 4825, 4825, 4825, 4825, 4825, 4825, 4825, 4825, 4825, 4825, 4825, 4825, 4825, 4825, 4825, 10250, 10250, 10250, 10250, 10250, 10250, 10250, 10250, 10250, 10250, 10250, 10250, 32800, 32800, 32800, 32800, 32800
      };
      return new int[]{0, 10};
   }

   static int initMemoryLimit() {
      return 1179648;
   }

   static int initBufferRegion() {
      return 24576;
   }

   static int initChunkSize() {
      return 196608;
   }

   static int initSlotCount() {
      return 8;
   }

   static int initShortLimit() {
      return 91;
   }

   static int initByteLimit() {
      return 227;
   }

   static int initAlphaThreshold() {
      return 26214;
   }

   static int initHalfAlpha() {
      return 16384;
   }

   static int initHighAlpha() {
      return 49152;
   }

   static int initMidAlpha() {
      return 32768;
   }

   static int initRegionA() {
      return 294912;
   }

   static int initRegionB() {
      return 5308416;
   }

   static int initRegionC() {
      return 163840;
   }

   static int initRegionD() {
      return 11665408;
   }

   static int initRegionE() {
      return 1900544;
   }

   static int initRegionF() {
      return 1556480;
   }

   static int initRegionG() {
      return 1802240;
   }

   static int initRegionH() {
      return 7028736;
   }

   static int initRegionI() {
      return 6946816;
   }

   static int initRegionJ() {
      return 2015232;
   }

   static int initRegionK() {
      return 6684672;
   }

   static int initRegionL() {
      return 2015232;
   }

   static int initRegionM() {
      return 11091968;
   }

   static int initRegionN() {
      return 8863744;
   }

   static int initRegionO() {
      return 425984;
   }

   static int initFrameLimit() {
      return 285;
   }

   static int initRegionP() {
      return 4349952;
   }

   static int initRegionQ() {
      return 6553600;
   }

   static int initRegionR() {
      return 4349952;
   }

   static int initRegionS() {
      return -4243456;
   }

   static int initTimerLimit() {
      return 541;
   }

   static int initRegionT() {
      return 196608;
   }

   static int initRegionU() {
      return 2359296;
   }

   static int initRegionV() {
      return 851968;
   }

   static int initRegionW() {
      return 851968;
   }

   static int initRegionX() {
      return 2457600;
   }

   /**
    * Returns fifthItemCost[0], which is 4; this holds because fifthItemCost is set earlier in
    * textual order, while a helper reading it before then would see null.
    */
   static int initRegionY() {
      int width = GameCanvas.screenWidth;
      return fifthItemCost[0];
   }

   static int initRegionZ() {
      return 3063808;
   }

   static int initRegionAA() {
      return 6979584;
   }

   static int initRegionAB() {
      return 2048;
   }

   static int initRegionAC() {
      return 20726;
   }

   static int initRegionAD() {
      return 21982;
   }

   static int initRegionAE() {
      return 21533;
   }

   static int initRegionAF() {
      return 22838;
   }

   static int initRegionAG() {
      return 6225920;
   }

   static int initRegionAH() {
      return 327680;
   }

   static int initRegionAI() {
      return 983040;
   }

   static int initRegionAJ() {
      return 491520;
   }

   static int initRegionAK() {
      return 8192;
   }

   static int initRegionAL() {
      return 819200;
   }

   static int initRegionAM() {
      return 2731;
   }

   static int initRegionAN() {
      return 4096;
   }

   static int initRegionAO() {
      return 4096;
   }

   static int initRegionAP() {
      return 16;
   }

   static int initRegionAQ() {
      return 3277;
   }

   /**
    * Runs during interface initialisation, so the setValue call subtracts 546 from
    * GameCanvas.value once, when tileOrder is set; the returned thirteen-entry array holds 10
    * twice.
    */
   static int[] initTileOrder() {
      GameCanvas.setValue(GameCanvas.value - 546);
      return new int[]{10, 10, 4, 2, 3, 1, 8, 5, 0, 7, 6, 9, 14};
   }

   static int initRegionAR() {
      return 5461;
   }

   static boolean initTables() {
      int[][][] tables = new int[][][]{
         new int[][]{new int[]{-32768, 0}, new int[]{0, 0}},
         new int[][]{new int[]{-32768, 0}, new int[]{0, 0}},
         new int[][]{new int[]{-32768, 0}, new int[]{0, 0}},
         new int[][]{new int[]{-32768, 0}, new int[]{0, 0}},
         new int[][]{new int[]{0, 0}, new int[]{0, 0}},
         new int[][]{new int[]{0, 0}, new int[]{0, 0}},
         new int[][]{new int[]{0, 0}, new int[]{0, 0}},
         new int[][]{new int[]{0, 0}, new int[]{0, 0}}
      };
      return true;
   }
}
