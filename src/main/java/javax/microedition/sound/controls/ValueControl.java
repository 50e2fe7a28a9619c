package javax.microedition.sound.controls;

import javax.microedition.sound.Control;

/**
 * A control for an integer value within a range.
 */
public interface ValueControl extends Control {
	
    /**
     * Returns the value of the control.
     * @return the value of the control.
     */
    public int getValue();
	
    /**
     * Sets the value of the control.
     * @param value the value to set.
     * @return the value after it is set.
     */
    public int setValue(int value);

    /**
     * Minimum possible value.
     * @return the minimum value.
     */
    public int getMinValue();

    /**
     * Maximum possible value.
     * @return the maximum value.
     */
    public int getMaxValue();
    
}
