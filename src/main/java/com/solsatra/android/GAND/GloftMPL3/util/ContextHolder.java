package com.solsatra.android.GAND.GloftMPL3.util;

import android.content.Context;

/**
 * The context of the web page screen, set when that activity is built.
 */
public final class ContextHolder {
	private static Context context;

	public static void setContext(Context c) {
		context = c;
	}

	public static Context getContext() {
		return context;
	}
}
