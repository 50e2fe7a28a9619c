package javax.microedition.sound.controls;

import javax.microedition.sound.Control;

/**
 * Gives access to the metadata of media.
 */
public interface MetadataControl extends Control {
	
    /**
     * Returns the metadata keys available in this control.
     * 
     * @return the metadata keys.
     */
    public String[] getKeys();
    
    /**
     * Gets the value of the given key.
     * 
     * @param key the key.
     * @return the value for the key.
     */
    public String getMetadata(String key);
    
    /**
     * All four separator constants are a single space. Comparing strings by value cannot tell them
     * apart.
     */
    public static final String SPACE = " ";
      
    public static final String PADDING = " ";
    
    public static final String SEPARATOR = " ";
    
    public static final String TERMINATOR = " ";
    
}
