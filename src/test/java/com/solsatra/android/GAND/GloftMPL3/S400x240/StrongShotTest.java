package com.solsatra.android.GAND.GloftMPL3.S400x240;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** A shot stopped at the top of the meter goes through 535 to 540 with the meter's texts wrapped. */
public class StrongShotTest extends GameHarness {
    @Test
    public void theStrongShotScreensDrawThePowerMetersTexts() throws Exception {
        start();
        toMainMenu();
        startPairMatch161();
        tap(200, 214);
        awaitScreen(530);
        for (int k = 0; k < 2000 && (Integer) field("shotPower") < 25900; k++) {
            pump(5);
        }
        drag(200, 214, 200, 216);
        // 535 rebuilds the tables (initTables, layout 14) and goes on to 540; the menu drawn over
        // both is still the meter (13), whose texts read the wraps kept by their slots.
        awaitScreen(540);
        assertEquals(13, field("menuId"));
        short[][] wraps = (short[][]) field("animData2");
        for (short[] record : ((short[][][]) field("frameData"))[13]) {
            if (record[0] == 204) {
                assertNotNull(wraps[record[18]]);
            }
        }
    }
}
