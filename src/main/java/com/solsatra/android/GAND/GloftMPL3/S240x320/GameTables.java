/*
 * Collects shared int and short constants as interface fields: small groups of four values, tables
 * of six or seven rows, a long rising table and many scalar values. A few fields come from static
 * helper methods or from Screen and GameCore values, and these run in declaration order when the
 * interface is initialized. Constant-expression fields are inlined by the compiler, so only
 * reading a field that is not a constant variable, such as any array or colorStep, triggers that
 * initialization, including the GameCore.updateIndex call in initIndexTable.
 */
package com.solsatra.android.GAND.GloftMPL3.S240x320;

interface GameTables {
    /**
     * Each inner array here and in the next few tables holds four values.
     */
    static final int pressRect[][] = {{
        135, 155, 50, 30
    }};
    /**
     * buttonRects holds two four-value groups that differ only in their first value, 90 and 187;
     * softKeyRects repeats the first of them.
     */
    static final int softKeyRects[][] = {{
        90, 150, 41, 27
    }},
            buttonRects[][] = new int[][] {
            {
                90, 150, 41, 27
            }, {
                187, 150, 41, 27
            }};
    static final int focusRectSmall[][] = {{
        135, 150, 41, 27
    }},
            focusRect[][] = {{
        135, 158, 41, 27
    }};
    static final int retryDelays[] = {
        30, 60
    };
    /**
     * Always 1638; the helper returns a literal, so the palette arrays do not affect it.
     */
    static final int colorStep = initColorStep();

    // The palette arrays are built but never used
    static int initColorStep() {
        int palette0[] = {
            16777198, 16578820, 290559, 16515598, 13238782, 16678401, 3858213, 13271623,
            2829099, 16578820, 290559, 16515598, 13238782, 16678401, 3858213, 13271623
        };
        int palette1[] = {
            16777198, 16578820, 16578820, 16578820, 16578820, 16578820, 16578820, 16578820,
            2829099, 16515598, 16515598, 16515598, 16515598, 16515598, 16515598, 16515598
        };
        int palette2[] = {
            16777198, 16711386, 13033215, 16690095, 15841791, 16766894, 12448949, 15983574,
            16777198, 16711386, 13033215, 16690095, 15841791, 16766894, 12448949, 15983574
        };
        int palette3[] = {
            16777198, 4079106, 6716, 5243141, 3473474, 4727808, 731142, 3153166,
            16777198, 4079106, 6716, 5243141, 3473474, 4727808, 731142, 3153166
        };
        int palette4[] = {
            16777198, 16711386, 16711386, 16711386, 16711386, 16711386, 16711386, 16711386,
            2829099, 16690095, 16690095, 16690095, 16690095, 16690095, 16690095, 16690095
        };
        int palette5[] = {
            16777198, 4079106, 4079106, 4079106, 4079106, 4079106, 4079106, 4079106,
            263172, 5243141, 5243141, 5243141, 5243141, 5243141, 5243141, 5243141
        };
        return 1638;
    }
    static final int frameTiming[] = {
        48,
        1,
        3600
    };
    /**
     * Each of these six tables has seven rows of three values with one non-zero column: A and D
     * use column 0, B and E column 1, C and F column 2. A to C run 0, 1, 2, 3, 6, 8, 4, while D to
     * F run 0, 1, 2, 3, 4, 6, 8, so row 4 holds 6 in A but 4 in D.
     */
    static final int levelOffsetsA[][] = {
        { 0, 0, 0 },
        { 1, 0, 0 },
        { 2, 0, 0 },
        { 3, 0, 0 },
        { 6, 0, 0 },
        { 8, 0, 0 },
        { 4, 0, 0 }
    }, levelOffsetsB[][] = {
        { 0, 0, 0 },
        { 0, 1, 0 },
        { 0, 2, 0 },
        { 0, 3, 0 },
        { 0, 6, 0 },
        { 0, 8, 0 },
        { 0, 4, 0 }
    }, levelOffsetsC[][] = {
        { 0, 0, 0 },
        { 0, 0, 1 },
        { 0, 0, 2 },
        { 0, 0, 3 },
        { 0, 0, 6 },
        { 0, 0, 8 },
        { 0, 0, 4 }
    }, levelOffsetsD[][] = {
        { 0, 0, 0 },
        { 1, 0, 0 },
        { 2, 0, 0 },
        { 3, 0, 0 },
        { 4, 0, 0 },
        { 6, 0, 0 },
        { 8, 0, 0 }
    }, levelOffsetsE[][] = {
        { 0, 0, 0 },
        { 0, 1, 0 },
        { 0, 2, 0 },
        { 0, 3, 0 },
        { 0, 4, 0 },
        { 0, 6, 0 },
        { 0, 8, 0 }
    }, levelOffsetsF[][] = {
        { 0, 0, 0 },
        { 0, 0, 1 },
        { 0, 0, 2 },
        { 0, 0, 3 },
        { 0, 0, 4 },
        { 0, 0, 6 },
        { 0, 0, 8 }
    };
    /**
     * This table and those below it all have six entries; the two scoreThresholds tables match,
     * timeLimitsB matches timeLimitsC, and the A, B and C variants of the bonus, flag and offset
     * tables match.
     */
    static final int experienceThresholds[] = {
        250, 4500, 20000, 10, 20, 150000
    };
    static final int scoreThresholdsA[] = {
        100, 2000, 12500, 5, 10, 65000
    }, scoreThresholdsB[] = {
        100, 2000, 12500, 5, 10, 65000
    }, roundCounts[] = {
        1, 2, 3, 3, 4, 10
    }, bonusStepsA[] = {
        0, 5, 10, 0, 5, 15
    }, bonusStepsB[] = {
        0, 5, 10, 0, 5, 15
    }, bonusStepsC[] = {
        0, 5, 10, 0, 5, 15
    }, zeroTableA[] = {
        0, 0, 0, 0, 0, 0
    }, flagTableA[] = {
        0, 0, 0, 1, 1, 0
    }, flagTableB[] = {
        0, 0, 0, 1, 1, 0
    }, flagTableC[] = {
        0, 0, 0, 1, 1, 0
    }, unitMultipliers[] = {
        1, 1, 1, 1, 1, 1
    }, timeLimitsA[] = {
        250, 3000, 12500, 35000, 80000, 150000
    }, timeLimitsB[] = {
        100, 1000, 3000, 12500, 35000, 65000
    }, timeLimitsC[] = {
        100, 1000, 3000, 12500, 35000, 65000
    }, damageTable[] = {
        750, 1250, 2500, 2500, 4000, 5000
    }, offsetTableA[] = {
        0, 4, 8, 12, 16, 20
    }, offsetTableB[] = {
        0, 4, 8, 12, 16, 20
    }, offsetTableC[] = {
        0, 4, 8, 12, 16, 20
    }, zeroTableB[] = {
        0, 0, 0, 0, 0, 0
    };
    /**
     * maskA is 983040, the literal initMaskA returns, which equals maskBa.
     */
    static final int maskA = initMaskA(), maskB = 2621440, maskC = 257000;

    // The zero arrays are built but never used
    static int initMaskA() {
        int zeros1[] = {0, 0, 0, 0, 0, 0};
        int zeros2[] = {0, 0, 0, 0, 0, 0};
        int zeros3[] = {0, 0, 0, 0, 0, 0};
        int zeros4[] = {0, 0, 0, 0, 0, 0};
        return 983040;
    }
    static final int maskD = 344064;
    static final int maskE = 16384;
    static final int maskF = 4915200;
    static final int maskG = 16384, maskH = 5734400;
    static final int maskI = 7372800, rowStride = 278528;
    static final int bufferSize = 4734976;
    /**
     * halfRowStride is 278528 >> 1 = 139264 and quarterStride is 4734976 >> 2 = 1183744; both are
     * compile-time constants.
     */
    static final int halfRowStride = rowStride >> 1, quarterStride = bufferSize >> 2;
    static final int maskJ = 15360, maskK = 8192;
    static final int maskL = 4915, maskM = 0x10000;
    static final int k_rowStride = rowStride;
    /**
     * spriteIds has 45 entries in four runs: twelve of 3725, sixteen of 4825, twelve of 10250 and
     * five of 32800. expTable has 51 non-decreasing entries whose last two are both 409970, so
     * expCap is 409970.
     */
    static final int spriteIds[] = {
        3725, 3725, 3725, 3725, 3725, 3725,
        3725, 3725, 3725, 3725, 3725, 3725,
        4825, 4825, 4825, 4825, 4825, 4825,
        4825, 4825, 4825, 4825, 4825, 4825,
        4825, 4825, 4825, 4825, 10250, 10250,
        10250, 10250, 10250, 10250, 10250, 10250,
        10250, 10250, 10250, 10250, 32800, 32800,
        32800, 32800, 32800
    }, pairA[] = {
        0, 10
    }, pairB[] = {
        1, 20
    }, pairC[] = {
        2, 50
    }, pairD[] = {
        3, 50
    }, pairE[] = {
        4, 50
    }, pairF[] = {
        5, 75
    }, itemParams[] = {
        6, 300, 300, 200, 200, 200, 400, 100
    }, itemCosts[] = {
        20, 20, 50, 50, 50, 100, 50
    }, expTable[] = {
        0, 440, 920, 1150, 2020, 2660,
        3350, 4120, 4950, 5870, 6870, 7970,
        9180, 10420, 11870, 13460, 15210, 17120,
        19220, 21520, 24050, 26810, 29850, 33170,
        36820, 40820, 45210, 50020, 55290, 61080,
        67420, 74370, 81990, 90350, 99510, 109560,
        120580, 132660, 145900, 160430, 176350, 193810,
        212960, 233950, 256970, 282200, 309880, 340220,
        373490, 409970, 409970
    }, expCap = expTable[expTable.length - 1];
    static final int maskN = 0x120000;
    static final int maskO = 24576;
    /**
     * maskQ is 1 << 3 = 8.
     */
    static final int maskP = 196608, maskQ = (1 << 3), maskR = 91;
    /**
     * maskT is 32768 - 6554 = 26214.
     */
    static final int maskS = 227, maskT = (0x8000 - 6554);
    /**
     * maskV is 0x4000 + 0x8000 = 0xC000, which is 49152.
     */
    static final int maskU = 0x4000, maskV = maskU + 0x8000, maskW = 0x8000;
    static final int maskX = 294912;
    static final int maskY = 5308416;
    static final int maskZ = 163840;
    static final int maskAa = 11665408;
    static final int maskAb = 1900544;
    static final int maskAc = 1556480;
    static final int maskAd = 1802240;
    static final int maskAe = 7028736;
    static final int maskAf = 6946816;
    static final int timeSteps[] = {
        0, 330
    };
    static final int maskAg = 2015232,
            maskAh = 6684672;
    /**
     * maskAi repeats maskAg, 2015232.
     */
    static final int maskAi = maskAg, maskAj = 11091968,
            maskAk = 8863744;
    static final int maskAl = 425984,
            constantL = 285;
    static final int maskAm = 4349952, maskAn = 6553600, maskAo = 4349952;
    static final int negativeMask = -4243456;
    /**
     * constantQ is (285 >> 1) + 123 + 1 = 142 + 124 = 266.
     */
    static final int constantQ = (constantL >> 1) + 123 + 1, constantR = 541;
    static final int maskAp = 196608, maskAq = 2359296;
    static final int maskAr = 851968,
            maskAs = 851968;
    /**
     * Read from Screen.width once, when GameTables initializes; later changes to that field do not
     * reach halfW.
     */
    static final int halfW = Screen.width >> 1;
    /**
     * Both tables have eight entries; stepIndices rises from 0 to 17, and stepValues pairs up as
     * 1, 1, 5, 5, 4, 4, 0, 0.
     */
    static final int stepIndices[] = {
        0, 2, 6, 8, 9, 11, 15, 17
    }, stepValues[] = {
        1, 1, 5, 5, 4, 4, 0, 0
    };
    static final int maskAt = 2457600;
    /**
     * pairE is declared above, so its first entry, 4, is already set when the helper runs.
     */
    static final int pairEFirst = readPairEFirst();

    // The view width is read but not used
    static int readPairEFirst() {
        int width = GameCore.viewWidth;
        return pairE[0];
    }
    /**
     * pairG is 2 and pairH is 3, the first entries of pairC and pairD. Array reads are not
     * constant expressions, so these are set at initialization rather than inlined.
     */
    static final int pairG = pairC[0], pairH = pairD[0];
    static final int sizesA[] = {
        121, 170
    }, sizesB[] = {
        115, 99
    };
    static final int maskAv = 1605632;
    static final int maskAw = 3489792;
    static final int maskAx = 0x800;
    static final int sizesC[] = {
        108, 186
    };
    /**
     * Both come from GameCore when GameTables initializes: half the view width, and the view
     * height minus 4.
     */
    static final int halfViewWidth = GameCore.viewWidth >> 1, rowsMinus4 = GameCore.viewHeight - 4;
    static final int constantBl = 20726, constantBm = 21982,
            constantBn = 21533,
            constantBo = 22838;
    static final int maskAy = 6225920;
    static final int maskAz = 327680, maskBa = 983040;
    static final int maskBb = 491520;
    static final int maskBc = 8192;
    static final int maskBd = 4096, maskBe = maskBd;
    /**
     * Seven entries each; offsetsA and offsetsB both start at 0 and rise.
     */
    static final int countsA[] = {
        2, 2, 2, 3, 3, 3, 3
    }, offsetsA[] = {
        0, 2, 4, 8, 16, 24, 30
    }, offsetsB[] = {
        0, 1, 5, 10, 20, 30, 40
    };
    static final short shortsA[] = {
        2, 0, 0, 2, 1, 3, 2, 4
    }, shortsB[] = {
        20, 2, 46, 44, 21, 45, 47, 49
    };
    static final int constantBB = 16, constantBC = 3277;
    static final int indexTable[] = initIndexTable(), fiveSeven[] = {
        5, 5, 5, 5, 5, 5, 5
    };

    /**
     * Calls GameCore.updateIndex with baseIndex - 546 before returning the 13-entry table, so the
     * call happens once, at interface initialization, whichever field read first triggers it.
     */
    static int[] initIndexTable() {
        GameCore.updateIndex(GameCore.baseIndex - 546);
        return new int[]{
            10, 10, 4, 2, 3, 1, 8, 5, 0, 7, 6, 9, 14
        };
    }
    static final int constantBF = 5461;
    /**
     * shortsC and shortsD have eight entries each; shortsD is 1 followed by seven zeros.
     */
    static final short shortsC[] = {
        0x30, 40, 3, 0x33, 0x34, 0x35, 0x36, 0x30
    }, shortsD[] = {
        1, 0, 0, 0, 0, 0, 0, 0
    };
    /**
     * The long arithmetic keeps 139264 * 21845 + 8192 = 3042230272 from overflowing int, and
     * shifting right by 14 gives 185683, so negativeBI is -185683. The added 8192 is half of 2^14,
     * which rounds the division to nearest.
     */
    static final int negativeBI = -(int) (halfRowStride * 21845L + 8192L >> 14);
    /**
     * maskBg is 1638400, the literal initMaskBg returns.
     */
    static final int maskBg = initMaskBg();

    // The table is built but never used
    static int initMaskBg() {
        int tableBJ[][][] = {
            {
                {
                    -32768, 0
                }, {
                    0, 0
                }
            }, {
                {
                    -32768, 0
                }, {
                    0, 0
                }
            }, {
                {
                    -32768, 0
                }, {
                    0, 0
                }
            }, {
                {
                    -32768, 0
                }, {
                    0, 0
                }
            }, {
                {
                    0, 0
                }, {
                    0, 0
                }
            }, {
                {
                    0, 0
                }, {
                    0, 0
                }
            }, {
                {
                    0, 0
                }, {
                    0, 0
                }
            }, {
                {
                    0, 0
                }, {
                    0, 0
                }
            }
        };
        return 1638400;
    }
    static final int maskBf = 0x370000, constantBL = 2621,
            constantBM = 276;
}
