/*
 * Reacts to an Android MediaPlayer finishing by marking the owning TempFilePlayer prefetched and
 * rewinding.
 */
package javax.microedition.sound;

import android.media.MediaPlayer;

/**
 * Auto-rewind helper class.
 */
class PlaybackRewinder implements MediaPlayer.OnCompletionListener {
    
    final TempFilePlayer  owner;
    
    PlaybackRewinder(TempFilePlayer mmp) {
        owner = mmp;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        owner.state = Player.PREFETCHED;
        // Seeking to 0 makes the next start replay from the beginning.
        mp.seekTo(0);
    }
    
}
