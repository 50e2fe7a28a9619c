package com.solsatra.android.GAND.GloftMPL3.S400x240;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Game type 161 as two sides: after the break the push offer (730) is answered and play goes on. */
public class PushOfferTest extends GameHarness {
    @Test
    public void theAnsweredPushOfferLetsTheNextShotBeAimed() throws Exception {
        start();
        toMainMenu();
        startPairMatch161();
        // The two lags and the break, each shot at the top of the power meter.
        for (int i = 0; i < 400 && !Integer.valueOf(730).equals(field("screenState")); i++) {
            int screen = (Integer) field("screenState");
            if (Integer.valueOf(40).equals(field("frameDelay"))) {
                if (screen == 520) {
                    tap(156, 186);
                } else if (screen == 530) {
                    for (int k = 0; k < 400 && (Integer) field("shotPower") < 25000; k++) {
                        pump(5);
                    }
                    tap(200, 214);
                } else if (screen == 507 || screen == 510 || screen == 513) {
                    tap(200, 214);
                }
            }
            pump(200);
        }
        assertEquals(730, field("screenState"));
        assertTrue((Boolean) field("offerPush"));
        // Yes: the offer is taken back and the player aims (510, then 520), not offered again.
        tap(110, 190);
        awaitScreen(510);
        assertTrue(!(Boolean) field("offerPush"));
    }
}
