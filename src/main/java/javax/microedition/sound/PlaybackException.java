package javax.microedition.sound;

/**
 * Thrown when an error occurs in a Player.
 */
public class PlaybackException extends Exception {

    /**
     * Constructs a new PlaybackException instance with null as its detail message.
     */
    public PlaybackException() {}

    /**
     * Constructs a new PlaybackException instance with the specified detail message.
     * @param message The detail message.
     */
    public PlaybackException(final String message) {
        // Hands the message to Exception, so getMessage() returns it; the no-argument constructor
        // leaves it null.
        super(message);
    }

}
