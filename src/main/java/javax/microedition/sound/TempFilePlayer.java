package javax.microedition.sound;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import com.solsatra.android.wrapper.AndroidWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.sound.controls.VolumeControl;

/**
 * A Player that copies its stream into a file of the app's cache folder and plays that file with
 * Android's MediaPlayer.
 */
class TempFilePlayer implements Player {
    private final File file;
    private final List<PlayerEventListener> listeners = new ArrayList<>();
    private MediaPlayer mediaPlayer;
    private VolumeControl volumeControl;
    private int loopCount = 1;
    private int loopsLeft;
    /** Set back to PREFETCHED by PlaybackRewinder when the media ends. */
    int state = UNREALIZED;

    TempFilePlayer(String tempFileName, InputStream stream) {
        file = new File(AndroidWrapper.getContext().getCacheDir(), tempFileName);
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = stream.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (Exception e) {
            Log.e("TempFilePlayer", "cannot write " + file + ": " + e);
        }
    }

    @Override
    public void addListener(PlayerEventListener playerListener) {
        listeners.add(playerListener);
    }

    @Override
    public void removeListener(PlayerEventListener playerListener) {
        listeners.remove(playerListener);
    }

    private void notifyListeners(String event) {
        for (PlayerEventListener listener : new ArrayList<>(listeners)) {
            listener.onPlayerEvent(this, event, null);
        }
    }

    @Override
    public void realize() {
        if (state >= REALIZED) {
            return;
        }
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(file.getAbsolutePath());
            final PlaybackRewinder rewinder = new PlaybackRewinder(this);
            mediaPlayer.setOnCompletionListener(mp -> {
                if (loopCount == -1 || --loopsLeft > 0) {
                    mp.seekTo(0);
                    mp.start();
                } else {
                    rewinder.onCompletion(mp);
                    notifyListeners(PlayerEventListener.END_OF_MEDIA);
                }
            });
            state = REALIZED;
        } catch (Exception e) {
            Log.e("TempFilePlayer", "cannot realize " + file + ": " + e);
        }
    }

    @Override
    public void prefetch() {
        realize();
        if (state != REALIZED) {
            return;
        }
        try {
            mediaPlayer.prepare();
            state = PREFETCHED;
        } catch (Exception e) {
            Log.e("TempFilePlayer", "cannot prefetch " + file + ": " + e);
        }
    }

    @Override
    public void start() {
        prefetch();
        if (state != PREFETCHED) {
            return;
        }
        loopsLeft = loopCount;
        Log.d("TempFilePlayer", "start " + file);
        mediaPlayer.start();
        state = STARTED;
        notifyListeners(PlayerEventListener.STARTED);
    }

    @Override
    public void stop() {
        if (state == STARTED) {
            mediaPlayer.pause();
            state = PREFETCHED;
            notifyListeners(PlayerEventListener.STOPPED);
        }
    }

    @Override
    public void deallocate() {
        stop();
        if (state == PREFETCHED) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            state = UNREALIZED;
        }
    }

    @Override
    public void close() {
        deallocate();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        state = UNKNOWN;
        file.delete();
        notifyListeners(PlayerEventListener.CLOSED);
    }

    @Override
    public long getMediaTime() {
        return state >= PREFETCHED ? mediaPlayer.getCurrentPosition() * 1000L : TIME_UNKNOWN;
    }

    @Override
    public long setMediaTime(long now) {
        if (state >= PREFETCHED) {
            mediaPlayer.seekTo((int) (now / 1000));
        }
        return getMediaTime();
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public long getDuration() {
        return state >= PREFETCHED ? mediaPlayer.getDuration() * 1000L : TIME_UNKNOWN;
    }

    @Override
    public String getContentType() {
        return null;
    }

    /** Only "VolumeControl" is served. */
    @Override
    public Control getControl(String controlType) {
        if (controlType != null && controlType.endsWith("VolumeControl")) {
            if (volumeControl == null) {
                volumeControl = new AudioVolumeControl(AndroidWrapper.getContext().getSystemService(Context.AUDIO_SERVICE));
            }
            return volumeControl;
        }
        return null;
    }

    @Override
    public Control[] getControls() {
        return new Control[] { getControl("VolumeControl") };
    }

    /** -1 loops until stop; n plays n times. */
    @Override
    public void setLoopCount(int nloops) {
        loopCount = nloops;
    }
}
