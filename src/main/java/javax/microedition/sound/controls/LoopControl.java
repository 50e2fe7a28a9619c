package javax.microedition.sound.controls;

import javax.microedition.sound.Control;

/**
 * A control for looping.
 */
public interface LoopControl extends Control {

    /**
     * Returns the loop count.
     * @return the loop count.
     */
    public int getLoopCount();

    /**
     * Sets the loop count.
     * 
     * @param count the loop count.
     */
    public int setLoopCountValue(int count);

    /**
     * Returns the start of the loop.
     * 
     * @return the start of the loop.
     */
    public int getLoopStart();

    /**
     * Returns the end of the loop.
     * 
     * @return the end of the loop.
     */
    public int getLoopEnd();
    
}
