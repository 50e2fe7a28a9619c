/*
 * Timer callback that, unless PaySMS.finished is set, marks the payment as timed out, cancels
 * PaySMS.connection and calls GameCore.handlePaymentTimeout, which runs even if cancel throws.
 */
package com.solsatra.android.GAND.GloftMPL3.S240x320;

import java.util.TimerTask;

final class PaySmsTimeoutTask extends TimerTask {

	public final void run() {

		if (!PaySMS.finished)
			try {
				PaySMS.timedOut = true;
				PaySMS.connection.cancel();
				GameCore.handlePaymentTimeout();
			} catch (Exception ex) {
				new StringBuffer().append("PaySMS.buy: Failed to close connection in timer. Exception: ").append(ex.toString());
				GameCore.handlePaymentTimeout();
			}
	}
}
