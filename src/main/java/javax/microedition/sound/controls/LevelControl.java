package javax.microedition.sound.controls;

/**
 * A control for a level.
 */
public interface LevelControl extends ValueControl {
	
    /**
     * Gets the level.
     * 
     * @return the level.
     */
    int getLevel();
    
	
    /**
     * Sets the level.
     * 
     * @param volume the level to set.
     * @return the level that was set.
     */
    public int setLevel(int volume);

}
