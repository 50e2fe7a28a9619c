package javax.microedition.sound.controls;

import javax.microedition.sound.Control;

/**
 * A control for the volume.
 */
public interface VolumeControl extends Control {
	
    /**
     * Sets the volume level.
     * 
     * @param volume the volume level to change to.
     * @return the volume level that was set.
     */
    public int setLevel(int volume);

    /**
     * Sets the mute state.
     * 
     * @param mute the mute state
     */
    public void setMute(boolean mute);

    /**
     * Checks if the control is muted.
     * 
     * @return true if the control is muted.
     */
    public boolean isMuted();

    /**
     * Gets the volume level.
     * 
     * @return the volume level.
     */
    public int getLevel();
	
}
