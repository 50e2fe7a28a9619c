package javax.microedition.sound;

/**
 * A player for time-based media.
 */
public interface Player {

    /**
     * Unknown state.
     */
    public static final int UNKNOWN = 0;
    
    /**
     * The Player has not acquired its resources.
     */
    public static final int        UNREALIZED          = 100;

    /**
     * The Player knows which resources it needs.
     */
    public static final int        REALIZED            = 200;

    /**
     * The Player is ready to start.
     */
    public static final int        PREFETCHED          = 300;

    /**
     * The Player is playing.
     */
    public static final int        STARTED             = 400;

    /**
     * Returned when a time is not known.
     */
    public static final long       TIME_UNKNOWN        = -1L;

    /**
     * Registers a listener for the events of this Player.
     * 
     * @param playerListener the listener to add.
     */
    public void addListener(PlayerEventListener playerListener);

    /**
     * Removes a listener for the events of this Player.
     * 
     * @param playerListener the listener to remove.
     */
    public void removeListener(PlayerEventListener playerListener);

    /**
     * Closes the player and releases its resources.
     */
    public void close();

    /**
     * Prepares the Player so that it can start quickly.
     */
    public void prefetch();

    /**
     * Moves the Player to the <code>REALIZED</code> state.
     */
    public void realize();

    /**
     * Releases the resources that this Player is using.
     */
    public void deallocate();

    /**
     * Retrieves the media time.
     * 
     * @return the current media time, or TIME_UNKNOWN.
     */
    public long getMediaTime();

    /**
     * Returns the current state of this Player.
     *
     * @return the current state of this Player.
     */
    public int getState();

    /**
     * Gets the duration of the media.
     * 
     * @return the duration of the media, or TIME_UNKNOWN.
     */
    public long getDuration();

    /**
     * Gets the content type of the media processed by this player.
     * 
     * @return the content type of the media.
     */
    public String getContentType();

    /**
     * Gets the <code>Control</code> of the given type.
     * 
     * @param controlType the type of the <code>Control</code> to retrieve.
     * @return the matching Control.
     */
    public Control getControl(String controlType);

    /**
     * Gets the <code>Control</code>s of this <code>Player</code>.
     * 
     * @return the controls of this Player.
     */
    public Control[] getControls();

    /**
     * Sets how many times the media is played.
     * 
     * @param nloops the number of times the media is played.
     */
    public void setLoopCount(int nloops);

    /**
     * Sets the current media time of this <code>Player</code>.
     * 
     * @param now the media time to set.
     * @return the media time that was set.
     */
    public long setMediaTime(long now);

    /**
     * Starts playback.
     */
    public void start();

    /**
     * Stops playback.
     */
    public void stop();
}
