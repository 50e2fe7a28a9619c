/*
 * Halves and quarters BillingLog.screenWidth and sets an offset 56 above screenHeight.
 */
package com.solsatra.android.GAND.GloftMPL3.S854x480;

interface ScreenLayout
{
    int halfV = BillingLog.screenWidth >> 1;
    int quarterV = ( BillingLog.screenWidth - ScreenLayout.halfV ) >> 1;
    int bottomOffset = BillingLog.screenHeight - 56;
}
