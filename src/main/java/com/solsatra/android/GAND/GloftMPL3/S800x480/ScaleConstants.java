/*
 * Groups int constants for implementing classes; as interface fields they are implicitly public
 * static final. LIMIT_NEG is the only one taken from another class, as the negation of
 * GameConstants.halfR.
 */
package com.solsatra.android.GAND.GloftMPL3.S800x480;

interface ScaleConstants {
    int LIMIT_LARGE = 8192000;
    
    int LIMIT_NEG = -GameConstants.halfR;
    
    int UNIT_SHIFT = 8192;
    
    int SCALE_BASE = 32768;
    
    int SCALE_SMALL = 4096;
    
    /** SCALE_SMALL * -200 */
    int LIMIT_NEG_SMALL = -819200;
    
    /** SCALE_SMALL * -600 */
    int LIMIT_NEG_LARGE = -2457600;
    
    /** SCALE_SMALL * 200 */
    int LIMIT_POS_SMALL = 819200;
    
    int SQRT_HALF = 546133;
    
    /** SCALE_SMALL * 400 */
    int LIMIT_MID = 1638400;
    
    /** SCALE_SMALL * 800 */
    int LIMIT_DOUBLE = 3276800;
    
    /** Negated LIMIT_DOUBLE */
    int LIMIT_NEG_DOUBLE = -3276800;
    
    /** UNIT_SHIFT * 514 */
    int LIMIT_OFFSET = 4210688;
    
    int LIMIT_TOP = 8519680;
    
}
