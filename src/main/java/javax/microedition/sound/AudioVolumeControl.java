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
        int savedLevel = getLevel();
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
                int level = getLevel();
                // Stops if a step left the level unchanged, for example at a limit, so the loop
                // cannot spin forever. The level actually reached is returned, not the requested
                // one.
                if (savedLevel == level) {
                    break;
                }
                savedLevel = level;
            }
            return savedLevel;
        }
        while (androidVol > savedLevel) {
            if (MIDlet.volumeLocked) {
                break;
            }
            audioManager.adjustStreamVolume(STREAM_TYPE, AudioManager.ADJUST_RAISE, 0);
            int level = getLevel();
            // Same stop-on-no-change guard as the lowering loop, so raising past the stream
            // maximum ends the loop.
            if (savedLevel == level) {
                break;
            }
            savedLevel = level;
        }
        return savedLevel;
    }

    /**
     * Mutes or unmutes the microphone.
     *
     * @param mute <code>true</code> to mute, <code>false</code> to unmute
     */
    @Override
    public void setMute(boolean mute) {
        audioManager.setMicrophoneMute(mute);
    }

    /**
     * Reports muted while the speakerphone is off.
     * 
     * @return <code>true</code> if the speakerphone is off, <code>false</code> otherwise
     */
    @Override
    public boolean isMuted() {
        return !audioManager.isSpeakerphoneOn();
    }

    /**
     * Gets the current volume of the music stream.
     *
     * @return the volume of the music stream
     */
    @Override
    public int getLevel() {
    	return audioManager.getStreamVolume(STREAM_TYPE);
    }
}
