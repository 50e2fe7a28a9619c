package com.solsatra.android.GAND.GloftMPL3.installer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.solsatra.android.GAND.GloftMPL3.Start;

/**
 * Runs before the game on the first start of the process: it sets sbStarted and goes back to
 * Start, which then launches the game.
 */
public class GameInstaller extends Activity {
	public static boolean sbStarted = false;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		sbStarted = true;
		startActivity(new Intent(this, Start.class));
		finish();
	}
}
