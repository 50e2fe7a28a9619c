package com.solsatra.android.GAND.GloftMPL3.S400x240;

/**
 * Panel size in pixels; PANEL_HEIGHT is twice PANEL_HALF_HEIGHT.
 */
interface LayoutConstants
{
    public static final int PANEL_WIDTH = 200;
    public static final int PANEL_MARGIN = 14;
    public static final int PANEL_HALF_HEIGHT = 92;
    public static final int PANEL_HEIGHT = 184;
}
