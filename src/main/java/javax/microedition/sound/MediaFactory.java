package javax.microedition.sound;

import android.util.Log;

import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A <code>MediaFactory</code> creates Players for media.
 */
public final class MediaFactory {
    
    static Player cachedPlayer;

    public static final String     TONE_DEVICE_LOCATOR      = "device://tone";
    

    /**
     * Gets the supported content types.
     * 
     * @param contentType ignored
     * @return always null
     */
    public static String[] getSupportedContentTypes(String contentType) {
        return null;
    }

    /**
     * Gets the supported protocols.
     * 
     * @param contentType ignored
     * @return always null
     */
    public static String[] getSupportedProtocols(String contentType) {
        return null;
    }
    
    public static void playTone(int note, int duration, int loudnessPercent) {
    }
    
    public static Player createFromLocator(String urlString) {
        return null;
    }

    /**
     * Atomic, so concurrent createFromStream calls each get a distinct number. It starts at 0, so
     * the first file is SndDmp0.tmp.
     */
    static AtomicInteger tempFileCounter = new AtomicInteger(0);

    /**
     * Creates a Player that plays the stream from a numbered temp file.
     *
     * @param stream the input stream
     * @param type the type of player
     * @return an instance of TempFilePlayer
     */
    public static Player createFromStream(final InputStream stream, final String type) {
        
        // The number is taken before the increment, so the third call names its file
        // "SndDmp2.tmp". The type argument is not used.
        String tempFileName = "SndDmp" + tempFileCounter.getAndIncrement() + ".tmp";
        Player p = new TempFilePlayer(tempFileName, stream);
        
        Log.d("Player createPlayer", "created temp file '" + tempFileName + "' for sound");
        return p;
    }
    /**
     * Creates a Player that plays the stream from the temp file with the given number.
     *
     * @param stream the input stream
     * @param type the type of player
     * @param n the number of the temp file
     * @return an instance of TempFilePlayer
     */
    public static Player createFromStreamIndexed(final InputStream stream, final String type,final int n) {
        
        // The name comes only from n, not from the shared counter. For example, n = 0 gives
        // "SndDmp0.tmp", the same name as the first counter-based file, and the same n always
        // gives the same name.
        String tempFileName = "SndDmp" + n + ".tmp";
        Player p = new TempFilePlayer(tempFileName, stream);
        
        Log.d("Player createPlayer", "created temp file '" + tempFileName + "' for sound");
        return p;
    }
}
