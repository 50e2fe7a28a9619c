/*
 * Holds the fixed numbers the game reads: layout rectangles, index-based lookup tables, scalar
 * sizes and codes, and a few values taken from other classes when the interface is initialized.
 * Static fields initialize in textual order, so keyOrder and tableReady run their helper methods
 * during that initialization, and fields copied from others (initialSpeed, firstAd, sizeZ,
 * expAt50, sizeAO) must stay below their sources or the compiler rejects the forward reference.
 * Arrays here are final references only: any code that writes an element changes it for every
 * reader.
 */
package com.solsatra.android.GAND.GloftMPL3.S800x480;

interface GameConstants
{
  /**
   * Each row holds four ints; both rows share the last three values (301, 103, 54) and differ only
   * in the first, and buttonRect below repeats the first row as a separate array.
   */
  public static final int[][] buttonRects = { { 225, 301, 103, 54 }, { 468, 301, 103, 54 } };
  public static final int[][] buttonRect = { { 225, 301, 103, 54 } };
  public static final int[][] buttonRectAlt = { { 338, 301, 103, 54 } };
  public static final int[][] buttonRectFocus = { { 338, 317, 103, 54 } };
  public static final int[][] buttonRectHover = { { 345, 314, 103, 54 } };
  public static final int[] cursorOffsets = { 30, 60 };

  public static final int paletteSeed = 1638;

  public static final int[] frameTiming = { 48, 1, 3600 };

  /**
   * Row 0 is all zero and each later row has one nonzero entry, in column 0 here, column 1 in
   * moveTableY and column 2 in moveTableZ; rows 4 to 6 run 6, 8, 4, so index 6 yields 4 here but 8
   * in stepTableX.
   */
  public static final int[][] moveTableX = { { 0, 0, 0 }, { 1, 0, 0 }, { 2, 0, 0 }, { 3, 0, 0 }, { 6, 0, 0 }, { 8, 0, 0 }, { 4, 0, 0 } };
  public static final int[][] moveTableY = { { 0, 0, 0 }, { 0, 1, 0 }, { 0, 2, 0 }, { 0, 3, 0 }, { 0, 6, 0 }, { 0, 8, 0 }, { 0, 4, 0 } };
  public static final int[][] moveTableZ = { { 0, 0, 0 }, { 0, 0, 1 }, { 0, 0, 2 }, { 0, 0, 3 }, { 0, 0, 6 }, { 0, 0, 8 }, { 0, 0, 4 } };
  /**
   * Same magnitudes as moveTableX but in ascending order 0, 1, 2, 3, 4, 6, 8.
   */
  public static final int[][] stepTableX = { { 0, 0, 0 }, { 1, 0, 0 }, { 2, 0, 0 }, { 3, 0, 0 }, { 4, 0, 0 }, { 6, 0, 0 }, { 8, 0, 0 } };
  public static final int[][] stepTableY = { { 0, 0, 0 }, { 0, 1, 0 }, { 0, 2, 0 }, { 0, 3, 0 }, { 0, 4, 0 }, { 0, 6, 0 }, { 0, 8, 0 } };
  public static final int[][] stepTableZ = { { 0, 0, 0 }, { 0, 0, 1 }, { 0, 0, 2 }, { 0, 0, 3 }, { 0, 0, 4 }, { 0, 0, 6 }, { 0, 0, 8 } };

  /**
   * Every table from here to zeroTableB has six entries. pointsTableA and pointsTableB hold equal
   * values but are separate arrays, so a write to one does not reach the other; the delay, flag
   * and offset triples are separate arrays in the same way.
   */
  public static final int[] scoreThresholds = { 250, 4500, 20000, 10, 20, 150000 };
  public static final int[] pointsTableA = { 100, 2000, 12500, 5, 10, 65000 };
  public static final int[] pointsTableB = { 100, 2000, 12500, 5, 10, 65000 };
  public static final int[] levelBonuses = { 1, 2, 3, 3, 4, 10 };
  public static final int[] delayTableA = { 0, 5, 10, 0, 5, 15 };
  public static final int[] delayTableB = { 0, 5, 10, 0, 5, 15 };
  public static final int[] delayTableC = { 0, 5, 10, 0, 5, 15 };
  public static final int[] zeroTableA = { 0, 0, 0, 0, 0, 0 };
  public static final int[] flagTableA = { 0, 0, 0, 1, 1, 0 };
  public static final int[] flagTableB = { 0, 0, 0, 1, 1, 0 };
  public static final int[] flagTableC = { 0, 0, 0, 1, 1, 0 };
  public static final int[] onesTable = { 1, 1, 1, 1, 1, 1 };
  public static final int[] rewardThresholds = { 250, 3000, 12500, 35000, 80000, 150000 };
  public static final int[] rewardTableA = { 100, 1000, 3000, 12500, 35000, 65000 };
  public static final int[] rewardTableB = { 100, 1000, 3000, 12500, 35000, 65000 };
  public static final int[] durationTable = { 750, 1250, 2500, 2500, 4000, 5000 };
  public static final int[] offsetTableA = { 0, 4, 8, 12, 16, 20 };
  public static final int[] offsetTableB = { 0, 4, 8, 12, 16, 20 };
  public static final int[] offsetTableC = { 0, 4, 8, 12, 16, 20 };
  public static final int[] zeroTableB = { 0, 0, 0, 0, 0, 0 };

  public static final int maskI = 983040;
  public static final int maskJ = 2621440;
  public static final int maskK = 655360;
  public static final int maskL = 1064960;
  public static final int sizeM = 16384;
  public static final int sizeN = 4915200;
  public static final int sizeO = 16384;
  public static final int sizeP = 5734400;
  public static final int sizeQ = 14745600;
  public static final int sizeR = 278528;
  public static final int sizeS = 4734976;
  /**
   * 278528 >> 1 = 139264; quarterS below is 4734976 >> 2 = 1183744.
   */
  public static final int halfR = sizeR >> 1;
  public static final int quarterS = sizeS >> 2;
  public static final int sizeV = 15360;
  public static final int sizeW = 8192;
  public static final int sizeX = 4915;
  public static final int sizeY = 65536;
  /**
   * Same value as sizeR, 278528, copied at initialization.
   */
  public static final int sizeZ = sizeR;

  /**
   * Costs step up through four values, 3725, 4825, 10250 and 32800, each repeated over a run of
   * consecutive indices.
   */
  public static final int[] levelCosts = { 3725, 3725, 3725, 3725, 3725, 3725, 3725, 3725, 3725, 3725, 3725, 3725, 4825, 4825, 4825, 4825, 4825, 4825, 4825, 4825, 4825, 4825, 4825, 4825, 4825, 4825, 4825, 4825, 10250, 10250, 10250, 10250, 10250, 10250, 10250, 10250, 10250, 10250, 10250, 10250, 32800, 32800, 32800, 32800, 32800 };
  /**
   * The first elements of pairAb through pairAg run 0 to 5 in order; initialSpeed, firstAd and
   * firstAe below copy those of pairAf (4), pairAd (2) and pairAe (3).
   */
  public static final int[] pairAb = { 0, 10 };
  public static final int[] pairAc = { 1, 20 };
  public static final int[] pairAd = { 2, 50 };
  public static final int[] pairAe = { 3, 50 };
  public static final int[] pairAf = { 4, 50 };
  public static final int[] pairAg = { 5, 75 };
  public static final int[] itemCosts = { 6, 300, 300, 200, 200, 200, 400, 100 };
  public static final int[] bonusValues = { 20, 20, 50, 50, 50, 100, 50 };
  /**
   * 51 entries, indices 0 to 50, rising throughout except at the end, where indices 49 and 50 both
   * hold 409970; expAt50 copies that last value, so a lookup at 50 gives the same result as at 49.
   */
  public static final int[] expTable = { 0, 440, 920, 1150, 2020, 2660, 3350, 4120, 4950, 5870, 6870, 7970, 9180, 10420, 11870, 13460, 15210, 17120, 19220, 21520, 24050, 26810, 29850, 33170, 36820, 40820, 45210, 50020, 55290, 61080, 67420, 74370, 81990, 90350, 99510, 109560, 120580, 132660, 145900, 160430, 176350, 193810, 212960, 233950, 256970, 282200, 309880, 340220, 373490, 409970, 409970 };
  public static final int expAt50 = expTable[50];

  public static final int maskAl = 1179648;
  public static final int sizeAm = 24576;
  public static final int sizeAn = 196608;
  public static final int bitsAo = 8;
  public static final int codeAp = 91;
  public static final int codeAq = 227;

  public static final int fixedAr = 26214;
  public static final int sizeAs = 16384;
  public static final int maskAt = 49152;
  public static final int maskAu = 32768;
  public static final int sizeAv = 294912;
  public static final int sizeAw = 5308416;
  public static final int sizeAx = 163840;
  public static final int sizeAy = 11665408;
  public static final int sizeAz = 1900544;
  public static final int sizeAA = 1556480;
  public static final int sizeAB = 1802240;
  public static final int sizeAC = 7028736;
  public static final int sizeAD = 6946816;
  public static final int[] sceneOffset = { 0, 330 };
  public static final int sizeAF = 2015232;
  public static final int sizeAG = 6684672;
  public static final int sizeAH = 2015232;
  public static final int sizeAI = 11091968;
  public static final int sizeAJ = 8863744;
  public static final int sizeAK = 425984;

  public static final int codeAL = 285;
  public static final int sizeAM = 4349952;
  public static final int sizeAN = 6553600;
  /**
   * Alias of sizeAM, 4349952.
   */
  public static final int sizeAO = sizeAM;
  public static final int negativeAP = -4243456;
  /**
   * (285 >> 1) + 123 + 1 = 142 + 124 = 266.
   */
  public static final int derivedAQ = (codeAL >> 1) + 123 + 1;
  public static final int codeAR = 541;
  public static final int sizeAS = 196608;
  /**
   * 196608 * 12 = 2359296.
   */
  public static final int sizeAT = sizeAS * 12;
  public static final int sizeAU = 851968;
  public static final int sizeAV = 851968;

  /**
   * Half of FixedVectorMath.TRIG_ONE, read when this interface initializes.
   */
  public static final int halfAF = FixedVectorMath.TRIG_ONE >> 1;

  public static final int[] indexTableX = { 0, 2, 6, 8, 9, 11, 15, 17 };
  public static final int[] indexTableY = { 1, 1, 5, 5, 4, 4, 0, 0 };

  public static final int sizeAZ = 2457600;

  public static final int initialSpeed = pairAf[0];

  public static final int firstAd = pairAd[0];
  public static final int firstAe = pairAe[0];

  public static final int[] pairBd = { 303, 425 };
  public static final int[] pairBe = { 289, 246 };

  public static final int sizeBf = 3063808;
  public static final int sizeBg = 6979584;
  public static final int sizeBh = 2048;

  public static final int[] pairBi = { 268, 461 };

  /**
   * Both values are computed once from Engine's statics when this interface initializes; later
   * changes to Engine.screenWidth or Engine.screenHeight are not seen here.
   */
  public static final int halfScreenWidth = Engine.screenWidth >> 1;
  public static final int screenHeightMinus10 = Engine.screenHeight - 10;

  public static final int codeBl = 20726;
  public static final int codeBm = 21982;
  public static final int codeBn = 21533;
  public static final int codeBo = 22838;

  public static final int sizeBp = 6225920;
  public static final int sizeBq = 327680;
  public static final int sizeBr = 983040;
  public static final int sizeBs = 491520;
  public static final int sizeBt = 8192;
  public static final int sizeBu = 819200;

  public static final int codeBv = 2731;
  public static final int sizeBw = 4096;
  public static final int sizeBx = 4096;

  public static final int[] stageCounts = { 2, 2, 2, 3, 3, 3, 3 };
  public static final int[] stageOffsets = { 0, 2, 4, 8, 16, 24, 30 };
  public static final int[] stageDelays = { 0, 1, 5, 10, 20, 30, 40 };

  public static final short[] keyCodesA = { 2, 0, 0, 2, 1, 3, 2, 4 };
  public static final short[] keyCodesB = { 20, 2, 46, 44, 21, 45, 47, 49 };
  public static final int sizeBD = 16;

  public static final int codeBE = 3277;

  /**
   * Filled by initKeyOrder during static initialization, so its trig lookup also runs then; the
   * 13-entry array starts with two entries of 10.
   */
  public static final int[] keyOrder = initKeyOrder();

  public static int[] initKeyOrder()
  {
    // the trig lookup's result is not used
    Engine.lookupTrig(Engine.trigFull - 546);
    return new int[] { 10, 10, 4, 2, 3, 1, 8, 5, 0, 7, 6, 9, 14 };
  }

  public static final int[] fiveTable = { 5, 5, 5, 5, 5, 5, 5 };

  public static final int codeBH = 5461;

  /**
   * The sums evaluate to 48, 40, 3, 51, 52, 53, 54, 48; like keyCodesA, keyCodesB and flagsJ it
   * has eight entries.
   */
  public static final short[] keyCodesC = { 30 + 18, 25 + 15, 3, 27 + 24, 27 + 25, 27 + 26, 27 + 27, 30 + 18 };
  public static final short[] flagsJ = { 1, 0, 0, 0, 0, 0, 0, 0 };

  /**
   * halfR * 21845 is done in long because it exceeds int range, then rounded by adding 8192 and
   * shifting right 14: 139264 * 21845 = 3042222080, plus 8192 is 3042230272, which >> 14 is
   * 185683, so the field holds -185683.
   */
  public static final int negatedBK = -(int) (halfR * 21845L + 8192L >> 14);

  /**
   * Always true, since initTableReady has a single return of true.
   */
  public static final boolean tableReady = initTableReady();

  public static boolean initTableReady()
  {
    final int pairTable[][][] = {
        { { Short.MIN_VALUE, 0 }, { 0, 0 } },
        { { Short.MIN_VALUE, 0 }, { 0, 0 } },
        { { Short.MIN_VALUE, 0 }, { 0, 0 } },
        { { Short.MIN_VALUE, 0 }, { 0, 0 } },
    
        { { 0, 0 }, { 0, 0 } },
        { { 0, 0 }, { 0, 0 } },
        { { 0, 0 }, { 0, 0 } },
        { { 0, 0 }, { 0, 0 } }
      };
    
    return true;
  }
}
