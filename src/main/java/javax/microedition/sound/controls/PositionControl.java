package javax.microedition.sound.controls;

import javax.microedition.sound.Control;

/**
 * A control for the media position.
 */
public interface PositionControl extends Control {
    
    /**
     * The start position, 0.
     */
    public static final long START_POSITION = 0L;
    
    /**
     * Returns the media position.
     * 
     * @return the position of the stream.
     */
    public long getPosition();

    /**
     * Sets the media position.
     * 
     * @param position the position to set.
     */
    public void setPosition(long position);
}
