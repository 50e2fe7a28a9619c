package javax.microedition.sound;

import android.media.AudioManager;

import javax.microedition.sound.controls.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * The Android implementation of the VolumeControl interface.
 *
 */
final class AudioVolumeControl implements VolumeControl {

    static private final int STREAM_TYPE = AudioManager.STREAM_MUSIC;
    AudioManager             audioManager;

    /**
     * Constructor taking a single <code>Object</code> which must be an instance of <code>AudioManager</code>.
     * @param androidMediaObject must be an instance of <code>AudioManager</code>.
     */
    public AudioVolumeControl(Object androidMediaObject) {
        audioManager = (AudioManager) androidMediaObject;
    }

    /**
     * Sets the volume in Android.
     * @param volume between 0 and 100.
     * @return the actual volume that was set.
     */
    @Override
    public int setLevel(int volume) {
        int savedLevel = audioManager.getStreamVolume(STREAM_TYPE);
        // map 0..100 onto the stream's volume range
        int androidVol = (volume * audioManager.getStreamMaxVolume(STREAM_TYPE)) / 100;

        // The volume moves one step per adjustStreamVolume call, so it is walked toward the
        // target. Each loop stops early when MIDlet.volumeLocked is set.
        if (androidVol < savedLevel) {
            while (androidVol < savedLevel) {
                if (MIDlet.volumeLocked) {
                    break;
                }
                audioManager.adjustStreamVolume(STREAM_TYPE, AudioManager.ADJUST_LOWER, 0);
                int level = audioManager.getStreamVolume(STREAM_TYPE);
                // Stops if a step left the level unchanged, for example at a limit, so the loop
                // cannot spin forever. The level actually reached is returned, not the requested
                // one.
                if (savedLevel == level) {
                    break;
                }
                savedLevel = level;
            }
            return toLevel(savedLevel);
        }
        while (androidVol > savedLevel) {
            if (MIDlet.volumeLocked) {
                break;
            }
            audioManager.adjustStreamVolume(STREAM_TYPE, AudioManager.ADJUST_RAISE, 0);
            int level = audioManager.getStreamVolume(STREAM_TYPE);
            // Same stop-on-no-change guard as the lowering loop, so raising past the stream
            // maximum ends the loop.
            if (savedLevel == level) {
                break;
            }
            savedLevel = level;
        }
        return toLevel(savedLevel);
    }

    /**
     * Mutes or unmutes the music stream.
     *
     * @param mute <code>true</code> to mute, <code>false</code> to unmute
     */
    @Override
    public void setMute(boolean mute) {
        audioManager.setStreamMute(STREAM_TYPE, mute);
    }

    /**
     * Reports muted while the music stream is silent.
     * 
     * @return <code>true</code> if the music stream is silent, <code>false</code> otherwise
     */
    @Override
    public boolean isMuted() {
        return audioManager.getStreamVolume(STREAM_TYPE) == 0;
    }

    /**
     * Gets the current volume of the music stream.
     *
     * @return the volume of the music stream, between 0 and 100
     */
    @Override
    public int getLevel() {
    	return toLevel(audioManager.getStreamVolume(STREAM_TYPE));
    }

    private int toLevel(int androidVol) {
        return (androidVol * 100) / audioManager.getStreamMaxVolume(STREAM_TYPE);
    }
}
