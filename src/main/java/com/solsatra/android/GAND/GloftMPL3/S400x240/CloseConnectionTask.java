/*
 * Timer task that runs only while PaySMS.completed is false. It sets PaySMS.timedOut, closes the
 * shared PaySMS.connection, then calls GameEngine.emptyHook, which it also calls after an
 * exception.
 */
package com.solsatra.android.GAND.GloftMPL3.S400x240;

import com.solsatra.android.wrapper.AndroidWrapper;
import java.io.InputStream;
import java.util.TimerTask;

final class CloseConnectionTask extends TimerTask
{
    /**
     * Only the name reaches AndroidWrapper; the class argument is not used.
     */
    public static final InputStream openResource(final Class clazz, final String s) {
        return AndroidWrapper.openResource(s);
    }
    
    @Override
    public final void run() {
        if (!PaySMS.completed) {
            try {
                // The flag is set before the close, so it stays set even when close throws.
                PaySMS.timedOut = true;
                PaySMS.connection.close();
                GameEngine.emptyHook();
            }
            catch (Exception ex) {
                new StringBuffer().append("PaySMS.buy: Failed to close connection in timer. Exception: ").append(ex.toString());
                GameEngine.emptyHook();
            }
        }
    }
}
