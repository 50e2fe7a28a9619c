package javax.microedition.sound;

import static org.junit.Assert.assertEquals;

import com.solsatra.android.driver.J2meSandboxRunner;
import com.solsatra.android.wrapper.AndroidWrapper;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(J2meSandboxRunner.class)
public class MediaFactoryTest {
    @Before
    public void setUp() {
        AndroidWrapper.setContext(RuntimeEnvironment.getApplication());
        // The device's decoder: every file plays for one second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @Test
    public void playerFromStreamStartsLoopsAndStops() {
        Player player = MediaFactory.createFromStream(new ByteArrayInputStream(new byte[] {1, 2, 3}), "audio/midi");
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "SndDmp0.tmp");
        assertEquals(3, file.length());
        player.realize();
        player.prefetch();
        assertEquals(Player.PREFETCHED, player.getState());
        player.setLoopCount(-1);
        player.start();
        assertEquals(Player.STARTED, player.getState());
        ShadowLooper.idleMainLooper(2500, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(Player.STARTED, player.getState());
        player.stop();
        assertEquals(Player.PREFETCHED, player.getState());
    }

    @Test
    public void playerWithLoopCountPlaysThatManyTimes() {
        Player player = MediaFactory.createFromStreamIndexed(new ByteArrayInputStream(new byte[] {1}), "audio/x-wav", 7);
        player.setLoopCount(2);
        player.start();
        ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(Player.STARTED, player.getState());
        ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(Player.PREFETCHED, player.getState());
        player.close();
        assertEquals(false, new File(RuntimeEnvironment.getApplication().getCacheDir(), "SndDmp7.tmp").exists());
    }
}
