package javax.microedition.sound;

/**
 * Source of the current time.
 */
public interface MediaClock {
    /**
     * Gets the current time in ticks.
     *
     * @return the current time in ticks.
     */
    long getTicks();
}
