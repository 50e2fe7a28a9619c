package com.solsatra.android.GAND.GloftMPL3.util;

import android.content.Context;

import com.solsatra.android.GAND.GloftMPL3.IGPActivity;

/**
 * The device id for the web page's URL, from the sources that IGPActivity.resolveDeviceId tries in
 * turn; null while no such screen is held or no source has a value.
 */
public final class DeviceIdProvider {
	public static String getDeviceId() {
		Context context = ContextHolder.getContext();
		return context instanceof IGPActivity ? ((IGPActivity) context).resolveDeviceId() : null;
	}
}
