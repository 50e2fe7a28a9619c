package javax.microedition.sound;

/**
 * Receives events sent by a {@link Player}.
 */
public interface PlayerEventListener {
    /**
     * The Player has reached the end of the media.
     */
    String END_OF_MEDIA = "endOfMedia";

    /**
     * An error occurred in the Player.
     */
    String ERROR = "error";

    /**
     * The Player has started.
     */
    String STARTED = "started";

    /**
     * The Player has stopped.
     */
    String STOPPED = "stopped";

    /**
     * The audio device has become available.
     */
    String DEVICE_AVAILABLE = "deviceAvailable";
    
    /**
     * The audio device has become unavailable.
     */
    String DEVICE_UNAVAILABLE = "deviceUnavailable";

    /**
     * The Player has been closed.
     */
    String CLOSED = "closed";

    /**
     * The duration of the media has been updated.
     */
    String DURATION_UPDATED = "durationUpdated";

    /**
     * The volume of the Player has changed.
     */
    String VOLUME_CHANGED = "volumeChanged";
    
    /**
     * Handles an event sent by a Player.
     * 
     * @param eventSource the Player sending the event.
     * @param eventType the type of the event, one of the constants of this interface.
     * @param data the data linked to the event.
     */
    void onPlayerEvent(Player eventSource, String eventType, Object data);
}
