package com.solsatra.android.GAND.GloftMPL3.S400x240;

/**
 * Holds a fixed table of nine int values, shared as an interface constant.
 */
interface SlotMap {

    public static final int slotMap[] = new int[]{
        20, 6, 36, 17, 3, 33, 24, 10, 40};

}
