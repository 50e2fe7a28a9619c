/*
 * Fixed tables and integer constants that implementing classes read as static fields. Literal and
 * constant-expression fields are inlined where used. Array fields are not compile-time constants,
 * so reading any of them initializes the interface in declaration order, and that runs initTableBD
 * and its engine call. Several families come as parallel A, B and C variants of six entries each.
 */
package com.solsatra.android.GAND.GloftMPL3.S480x320;

interface GameConstants {
  /**
   * Each row holds four values; rectsSingle is rectsPrimary's first row alone, and rectsAlt and
   * rectsAltLow differ only in the second value, 198 against 209.
   */
  static final int[][] rectsPrimary = {{121, 198, 61, 35}, {267, 198, 61, 35}};
  static final int[][] rectsSingle = {{121, 198, 61, 35}};
  static final int[][] rectsAlt = {{189, 198, 61, 35}};
  static final int[][] rectsAltLow = {{189, 209, 61, 35}};
  static final int[][] rectsSmall = {{207, 188, 61, 32}};
  static final int[] tileSize = {30, 60};
  static final int gridStep = 1638;
  static final int[] timingTable = {60, 1, 4000};
  /**
   * Rows 0 to 6 place the magnitudes 0, 1, 2, 3, 6, 8, 4 in column 0, 1 or 2 for X, Y and Z,
   * leaving the other columns zero.
   */
  static final int[][] stepsX = {{0, 0, 0}, {1, 0, 0}, {2, 0, 0}, {3, 0, 0}, {6, 0, 0}, {8, 0, 0}, {4, 0, 0}};
  static final int[][] stepsY = {{0, 0, 0}, {0, 1, 0}, {0, 2, 0}, {0, 3, 0}, {0, 6, 0}, {0, 8, 0}, {0, 4, 0}};
  static final int[][] stepsZ = {{0, 0, 0}, {0, 0, 1}, {0, 0, 2}, {0, 0, 3}, {0, 0, 6}, {0, 0, 8}, {0, 0, 4}};
  /**
   * Same layout as the steps tables but with magnitudes ascending, 0, 1, 2, 3, 4, 6, 8, so row 4
   * holds 4 here and 6 in stepsX.
   */
  static final int[][] levelsX = {{0, 0, 0}, {1, 0, 0}, {2, 0, 0}, {3, 0, 0}, {4, 0, 0}, {6, 0, 0}, {8, 0, 0}};
  static final int[][] levelsY = {{0, 0, 0}, {0, 1, 0}, {0, 2, 0}, {0, 3, 0}, {0, 4, 0}, {0, 6, 0}, {0, 8, 0}};
  static final int[][] levelsZ = {{0, 0, 0}, {0, 0, 1}, {0, 0, 2}, {0, 0, 3}, {0, 0, 4}, {0, 0, 6}, {0, 0, 8}};
  /**
   * Set A ends at 150000, the same as capsA's last entry, and sets B and C hold identical values
   * ending at 65000.
   */
  static final int[] scoreThresholdsA = {250, 4500, 20000, 5, 20, 150000};
  static final int[] scoreThresholdsB = {100, 2000, 12500, 5, 10, 65000};
  static final int[] scoreThresholdsC = {100, 2000, 12500, 5, 10, 65000};
  static final int[] rewards = {1, 2, 3, 3, 4, 10};
  /**
   * The three offset tables are identical.
   */
  static final int[] rewardOffsetsA = {0, 5, 10, 0, 5, 15};
  static final int[] rewardOffsetsB = {0, 5, 10, 0, 5, 15};
  static final int[] rewardOffsetsC = {0, 5, 10, 0, 5, 15};
  static final int[] flagsZero = {0, 0, 0, 0, 0, 0};
  /**
   * flagsA, flagsB and flagsC are identical and set only at indexes 3 and 4; flagsZero and
   * flagsOnes are the all-0 and all-1 rows of the same length.
   */
  static final int[] flagsA = {0, 0, 0, 1, 1, 0};
  static final int[] flagsB = {0, 0, 0, 1, 1, 0};
  static final int[] flagsC = {0, 0, 0, 1, 1, 0};
  static final int[] flagsOnes = {1, 1, 1, 1, 1, 1};
  /**
   * capsA rises strictly from 250 to 150000; capsB and capsC are identical and rise from 100 to
   * 65000.
   */
  static final int[] capsA = {250, 3000, 12500, 35000, 80000, 150000};
  static final int[] capsB = {100, 1000, 3000, 12500, 35000, 65000};
  static final int[] capsC = {100, 1000, 3000, 12500, 35000, 65000};
  static final int[] bonusTable = {6500, 12500, 25000, 25000, 40000, 50000};
  /**
   * Entries step by 4, so entry i is 4 * i, for example index 5 gives 20.
   */
  static final int[] indexOffsetsA = {0, 4, 8, 12, 16, 20};
  static final int[] indexOffsetsB = {0, 4, 8, 12, 16, 20};
  static final int[] indexOffsetsC = {0, 4, 8, 12, 16, 20};
  static final int[] zerosTable = {0, 0, 0, 0, 0, 0};
  static final int flagsMaskI = 983040;
  static final int flagsMaskJ = 2621440;
  static final int colorKey = 403280;
  static final int bufferSizeL = 16384;
  static final int bufferSizeM = 0x004B0000;
  static final int bufferSizeN = 16384;
  static final int bufferSizeO = 5734400;
  static final int bufferSizeP = 11059200;
  static final int bufferSizeQ = 278528;
  static final int bufferR = 4734976;
  /**
   * halfQ = 278528 >> 1 = 139264 and quarterR = 4734976 >> 2 = 1183744, both constant expressions
   * because their operands are.
   */
  static final int halfQ = bufferSizeQ >> 1;
  static final int quarterR = bufferR >> 2;
  static final int bufferU = 15360;
  static final int bufferV = 8192;
  static final int randomSeedW = 4915;
  static final int bufferX = 65536;
  /**
   * Alias of bufferSizeQ, 278528.
   */
  static final int bufferY = bufferSizeQ;
  static final int[] sizeTable = {0, 10};
  static final int[] levelPairA = {1, 20};
  static final int[] levelPairB = {2, 50};
  static final int[] levelPairC = {3, 50};
  static final int[] levelPairD = {4, 50};
  static final int[] levelPairE = {5, 75};
  static final int[] costTable = {6, 300, 300, 200, 200, 200, 400, 100};
  static final int[] priceTable = {20, 20, 50, 50, 50, 100, 50};
  /**
   * 51 entries indexed 0 to 50, starting at 0 and never decreasing; indexes 49 and 50 both hold
   * 409970.
   */
  static final int[] experienceTable = {0, 440, 920, 1150, 2020, 2660, 3350, 4120, 4950, 5870, 6870, 7970, 9180,
      10420, 11870, 13460, 15210, 17120, 19220, 21520, 24050, 26810, 29850, 33170, 36820, 40820, 45210, 50020, 55290,
      61080, 67420, 74370, 81990, 90350, 99510, 109560, 120580, 132660, 145900, 160430, 176350, 193810, 212960,
      233950, 256970, 282200, 309880, 340220, 373490, 409970, 409970};
  /**
   * Reads the final entry, index 50, giving 409970, assigned only when the interface initializes
   * because it comes from an array.
   */
  static final int experienceAt50 = experienceTable[50];
  static final int bufferAj = 1179648;
  static final int bufferAk = 24576;
  static final int bufferAl = 196608;
  static final int shiftAm = 8;
  static final int codeAn = 91;
  static final int codeAo = 227;
  static final int fixedAp = 26214;
  static final int bufferAq = 16384;
  static final int bufferAr = 49152;
  static final int bufferAs = 32768;
  static final int bufferAt = 294912;
  static final int bufferAu = 5308416;
  static final int bufferAv = 163840;
  static final int bufferAw = 11665408;
  static final int bufferAx = 1900544;
  static final int bufferAy = 1556480;
  static final int bufferAz = 1802240;
  static final int bufferAA = 7028736;
  static final int bufferAB = 6946816;
  static final int[] rangeAC = {0, 330};
  static final int bufferAD = 2015232;
  static final int bufferAE = 6684672;
  static final int bufferAF = 2015232;
  static final int bufferAG = 11091968;
  static final int bufferAH = 8863744;
  static final int bufferAI = 425984;
  static final int codeAJ = 285;
  static final int bufferAK = 4349952;
  static final int bufferAL = 6553600;
  static final int bufferAM = 4349952;
  static final int offsetAN = -4243456;
  /**
   * 58 + (285 >> 1) + 66 = 58 + 142 + 66 = 266, the shift halving codeAJ with the odd remainder
   * dropped.
   */
  static final int centerAO = 58 + (codeAJ >> 1) + 66;
  static final int codeAP = 541;
  static final int bufferAQ = 196608;
  static final int bufferAR = 2359296;
  static final int bufferAS = 851968;
  static final int bufferAT = 851968;
  /**
   * Half of Viewport.height, the shift rounding down for non-negative heights.
   */
  static final int halfAU = Viewport.height >> 1;
  /**
   * indexListA rises from 0 to 17 while indexListB holds equal pairs 1, 1, 5, 5, 4, 4, 0, 0; both
   * have eight entries.
   */
  static final int[] indexListA = {0, 2, 6, 8, 9, 11, 15, 17};
  static final int[] indexListB = {1, 1, 5, 5, 4, 4, 0, 0};
  static final int bufferAX = 2457600;
  /**
   * bufferAY, levelPairAZ and levelPairBA take the first element of levelPairD, levelPairB and
   * levelPairC, giving 4, 2 and 3; those arrays are declared above, so they are already set when
   * these run.
   */
  static final int bufferAY = levelPairD[0];
  static final int levelPairAZ = GameConstants.levelPairB[0];
  static final int levelPairBA = GameConstants.levelPairC[0];
  static final int[] pointsBB = {176, 261};
  static final int[] pointsBC = {168, 154};
  static final int bufferBD = 2408448;
  static final int bufferBE = 4489216;
  static final int bufferBF = 2048;
  static final int[] pointsBG = {147, 292};
  /**
   * halfBH is half of GameEngine.screenWidth, rounded down by the shift for non-negative widths,
   * and offsetBI is GameEngine.projection less 5.
   */
  static final int halfBH = GameEngine.screenWidth >> 1;
  static final int offsetBI = GameEngine.projection - 5;
  static final int codeBJ = 20726;
  static final int codeBK = 21982;
  static final int codeBL = 21533;
  static final int codeBM = 22838;
  static final int bufferBN = 6225920;
  static final int bufferBO = 327680;
  static final int bufferBP = 983040;
  static final int bufferBQ = 491520;
  static final int bufferBR = 8192;
  static final int bufferBS = 819200;
  static final int codeBT = 2731;
  static final int bufferBU = 4096;
  static final int bufferBV = 4096;
  /**
   * stagesBW, offsetsBX, offsetsBY and fivesBE each hold seven entries, and both offset tables
   * start at 0 and increase.
   */
  static final int[] stagesBW = {2, 2, 2, 3, 3, 3, 3};
  static final int[] offsetsBX = {0, 2, 4, 8, 16, 24, 30};
  static final int[] offsetsBY = {0, 1, 5, 10, 20, 30, 40};
  /**
   * shortsBZ, shortsBA, shortsBG and shortsBH each hold eight short values.
   */
  static final short[] shortsBZ = {2, 0, 0, 2, 1, 3, 2, 4};
  static final short[] shortsBA = {20, 2, 46, 44, 21, 45, 47, 49};
  static final int bufferBB = 16;
  static final int codeBC = 3277;
  /**
   * Built once by initTableBD during interface initialization; its 13 entries include 10 twice.
   */
  static final int[] tableBD = initTableBD();

  // Building this table also triggers the engine call made during initialization.
  static int[] initTableBD() {
    // Runs before the array is returned, so an exception here surfaces as
    // ExceptionInInitializerError and the interface cannot be used afterwards.
    GameEngine.applyIndex(GameEngine.baseIndex - 546);
    return new int[]{10, 10, 4, 2, 3, 1, 8, 5, 0, 7, 6, 9, 14};
  }

  static final int[] fivesBE = {5, 5, 5, 5, 5, 5, 5};
  static final int codeBF = 5461;
  static final short[] shortsBG = {48, 40, 3, 51, 52, 53, 54, 48};
  static final short[] shortsBH = {1, 0, 0, 0, 0, 0, 0, 0};
  /**
   * halfQ * 21845L is computed in long because the product, 3042222080, exceeds int range; adding
   * 8192 before the shift by 14 rounds to nearest, giving 185683, negated to -185683.
   */
  static final int negBI = -(int) (halfQ * 21845L + 8192L >> 14);
  static final int bufferBJ = 2457600;
  static final int bufferBK = 5406720;
  static final int codeBL2 = 2621;
  static final int flagBM = 1;
  static final int codeBN = 276;
}
