/*
 * Shares one fixed nine-entry int table with every class that implements this interface.
 */
package com.solsatra.android.GAND.GloftMPL3.S480x320;

interface LookupConstants {

    int INDEX_TABLE[] = { 20, 6, 36, 17, 3, 33, 24, 10, 40 };
}
