package com.solsatra.android.GAND.GloftMPL3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.solsatra.android.GAND.GloftMPL3.installer.GameInstaller;
import com.solsatra.android.driver.J2meSandboxRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(J2meSandboxRunner.class)
public class StartTest {
    @Before
    public void setUp() {
        Start.screenConfigs.clear();
        GameInstaller.sbStarted = false;
    }

    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp-port-mdpi")
    public void firstStartGoesThroughTheInstallerThenLaunchesTheGameInLandscape() {
        Robolectric.buildActivity(Start.class).setup();
        Intent installer = next();
        assertEquals(GameInstaller.class.getName(), installer.getComponent().getClassName());

        Robolectric.buildActivity(GameInstaller.class, installer).setup();
        assertTrue(GameInstaller.sbStarted);
        Intent again = next();
        assertEquals(Start.class.getName(), again.getComponent().getClassName());

        Robolectric.buildActivity(Start.class, again).setup();
        Intent game = next();
        assertEquals("com.solsatra.android.GAND.GloftMPL3.S400x240.GloftMPL3", game.getComponent().getClassName());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, game.getIntExtra("SCREEN_ORIENTATION", -1));
        assertEquals("400x240", Start.resolutionText);
        ScreenConfig config = (ScreenConfig) Start.screenConfigs.get(Start.selectedIndex);
        // Scale 2 falls past the buckets, so the second pass keeps the game unscaled and centred.
        assertEquals(1f, config.scaleX, 0f);
        assertEquals(200, config.offsetX);
        assertEquals(120, config.offsetY);
    }

    @Test
    public void scaleRulesPickTheBucketOrFallBackToUnscaled() {
        Start.screenConfigs.add(new ScreenConfig("a.S400x240.b", 400, 240));
        // 1.25 times: the first bucket, scaled, the aspect kept with the smaller scale.
        assertEquals(0, Start.findBestConfig(500, 320));
        ScreenConfig c = (ScreenConfig) Start.screenConfigs.get(0);
        assertEquals(1.25f, c.scaleX, 0f);
        assertEquals(1.25f, c.scaleY, 0f);
        assertEquals(8, c.offsetY);
        // A portrait screen is turned to match the landscape config.
        assertEquals(0, Start.findBestConfig(320, 500));
        assertEquals(1.25f, c.scaleX, 0f);
        // A screen smaller than the config fits nowhere.
        Start.screenConfigs.clear();
        Start.screenConfigs.add(new ScreenConfig("a.S400x240.b", 400, 240));
        assertEquals(-1, Start.findBestConfig(320, 240));
    }

    @Test
    public void activityNamesAreReadFromOldAndNewResolveInfoText() {
        assertEquals("com.solsatra.android.GAND.GloftMPL3.S400x240.GloftMPL3",
                Start.extractActivityName("ResolveInfo{1f2 com.solsatra.android.GAND.GloftMPL3/.S400x240.GloftMPL3 m=0x108000}"));
        assertEquals("com.solsatra.android.GAND.GloftMPL3.S400x240.GloftMPL3",
                Start.extractActivityName("ResolveInfo{1f2 com.solsatra.android.GAND.GloftMPL3.S400x240.GloftMPL3 p=0 o=0 m=0x108000}"));
        assertEquals(null, Start.extractActivityName("com.solsatra.android.GAND.GloftMPL3.Start"));
        assertEquals(400, Start.parseDimension("com.solsatra.android.GAND.GloftMPL3.S400x240.GloftMPL3", true));
        assertEquals(240, Start.parseDimension("com.solsatra.android.GAND.GloftMPL3.S400x240.GloftMPL3", false));
        assertEquals(-1, Start.parseDimension("com.solsatra.android.GAND.GloftMPL3.Start", true));
    }
}
