package com.solsatra.android.GAND.GloftMPL3.S800x480;

interface SizeConstants {
    /**
     * MIN_SIZE is 1048. MIDDLE_OFFSET is then 12583 and TOTAL_SPAN 13631.
     */
    int MIN_SIZE = 131 * 8;
    
    int MAX_SIZE = 26214;
    
    /** Half the gap between MIN_SIZE and MAX_SIZE */
    int MIDDLE_OFFSET = (MAX_SIZE - MIN_SIZE) / 2;
    
    /** MIN_SIZE + MIDDLE_OFFSET */
    int TOTAL_SPAN = MIN_SIZE + MIDDLE_OFFSET;
    
    int STEP_SMALL = 2048;
    
    /** 7 * STEP_SMALL */
    int STEP_LARGE = 7 * STEP_SMALL;
    
    /** MAX_SIZE scaled by SCALE_FACTOR */
    int SCALED_MAX = (int)(((long)MAX_SIZE * (15795) + 8192L) >> 14);
    
    int SCALE_FACTOR = 15795;
}
