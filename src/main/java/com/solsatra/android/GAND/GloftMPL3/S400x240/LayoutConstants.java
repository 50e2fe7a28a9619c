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
    /**
     * Palette index for each of the 16 ball numbers: the plain set maps every ball to its own
     * palette; the alternative set gives the cue ball 0, the black 8, balls 1 to 7 palette 17 and
     * balls 9 to 15 palette 16 (the two-colour set).
     */
    public static final int[] particleStyles = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
    public static final int[] altParticleStyles = {0, 17, 17, 17, 17, 17, 17, 17, 8, 16, 16, 16, 16, 16, 16, 16};
}
