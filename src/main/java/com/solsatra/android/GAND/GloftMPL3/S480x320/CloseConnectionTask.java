/*
 * Timer callback that, while PaySms.done is false, sets PaySms.timedOut, closes PaySms.connection
 * and then calls GameEngine.onConnectionClosed.
 */
package com.solsatra.android.GAND.GloftMPL3.S480x320;

import java.util.TimerTask;

final class CloseConnectionTask extends TimerTask {
  @Override
  public final void run() {
    if (!PaySms.done)
      try {
        PaySms.timedOut = true;
        PaySms.connection.close();
        GameEngine.onConnectionClosed();
        return;
      } catch (Exception exception) {
        (new StringBuffer()).append("PaySMS.buy: Failed to close connection in timer. Exception: ").append(exception
                .toString());
        // The engine is notified here too, so a close that throws still reaches
        // onConnectionClosed.
        GameEngine.onConnectionClosed();
        return;
      }
  }
}
