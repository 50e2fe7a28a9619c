package javax.microedition.sound.controls;

/**
 * A control for the playback of a media stream.
 */
public interface PlaybackControl extends PropertyControl {

    /**
     * Constant value for no value.
     */
    public static final int   NONE     = 0;

    /**
     * Gets the property for a given index.
     * 
     * @param index index of the wanted property.
     * @param defaultValue value used when there is no property.
     * @return the property.
     */
    @Override
    public Object getProperty(int index, Object defaultValue);

    /**
     * Retrieves the data with the given key.
     * 
     * @param key key of the data
     * @return the data
     */
    public byte[] getData(String key);

    /**
     * Sets the bounds of the stream.
     */
    public void setBounds(int position, int value);

    /**
     * Gets the mode of this control.
     * 
     * @return the mode.
     */
    public int getMode();

    /**
     * Gets the channel this control is linked to.
     * 
     * @return the channel.
     */
    public int getChannel();

    /**
     * Enables or disables this control.
     */
    public void setEnabled(boolean enabled);

    /**
     * Gets the track this control is linked to.
     * 
     * @return the track.
     */
    public int getTrack();

    /**
     * Gets the index.
     */
    public int getIndex();

    /**
     * Gets the position.
     * 
     * @return the position.
     */
    public int getPosition();

    /**
     * Sets the range to play.
     * 
     * @param start the start of the range
     * @param len the length of the range
     */
    public void setRange(int start, int len);

    /**
     * Gets the length.
     * 
     * @return the length.
     */
    public int getLength();

    /**
     * Turns looping on or off.
     * 
     * @param looped Loop flag.
     */
    public void setLooping(boolean looped);
}
