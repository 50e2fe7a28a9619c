/*
 * Timer callback that, unless IapBilling.verbose is set, flags billing ready, closes
 * IapBilling.connection and ends the purchase log.
 */
package com.solsatra.android.GAND.GloftMPL3.S854x480;

import java.util.TimerTask;

// closes the pending payment connection when the timer fires
final class PaymentTimeoutTask extends TimerTask
{
    @Override
    public final void run()
    {
        if ( !IapBilling.verbose )
        {
            try
            {
                // ready is set before close, so it stays true even if close throws;
                // BillingLog.endPurchase runs on both the normal and the exception path.
                IapBilling.ready = true;

                IapBilling.connection.close();

                BillingLog.endPurchase();
            }
            catch ( Exception e )
            {
                new StringBuffer().append( "PaySMS.buy: Failed to close connection in timer. Exception: " )
                .append( e.toString() );

                BillingLog.endPurchase();
            }
        }
    }
}
