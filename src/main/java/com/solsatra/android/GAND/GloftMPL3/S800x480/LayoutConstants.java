package com.solsatra.android.GAND.GloftMPL3.S800x480;

/**
 * Values are fixed when the interface is first initialized, from the engine screen size.
 */
interface LayoutConstants {
    /** Half of the screen width */
    int HALF_WIDTH = Engine.SCREEN_WIDTH >> 1;
    
    /** Half of the remaining screen width */
    int QUARTER_WIDTH = (Engine.SCREEN_WIDTH - HALF_WIDTH) >> 1;
    
    /** Bottom margin (screen height - 56) */
    int BOTTOM_MARGIN = Engine.SCREEN_HEIGHT - 56;
}
