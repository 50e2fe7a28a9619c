/*
 * Holds one constant table, keyCodes, of nine int values.
 */
package com.solsatra.android.GAND.GloftMPL3.S240x320;

interface ValueTable {
    static final int keyCodes[] = { 
        20, 6, 36, 17, 3, 33, 24, 10, 40
    };
}
