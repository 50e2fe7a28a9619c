package com.solsatra.android.GAND.GloftMPL3.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Makes the udid parameter of the web page's URL: the device id in URL-safe Base64 without
 * padding, which the "enc=1" parameter announces.
 */
public final class UdidEncoder {
	public static String encode(String deviceId) {
		return Base64.encodeToString(deviceId.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
	}
}
