package javax.microedition.sound.controls;

import javax.microedition.sound.Control;

/**
 * A control that holds properties by index.
 */
public interface PropertyControl extends Control {
	
    /**
     * Value for no property.
     */
    public static final int   NO_VALUE = 0;

    /**
     * Gets the property for a key.
     * 
     * @param key the key of the property.
     * @return the property.
     */
    public Object getProperty(int key, Object value);
    
}
