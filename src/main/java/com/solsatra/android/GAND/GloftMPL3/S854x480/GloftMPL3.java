/*
 * A MIDlet entry point that builds the single projection engine on first start, resumes it on
 * every start, and forwards pause and destroy to projection.
 */
package com.solsatra.android.GAND.GloftMPL3.S854x480;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftMPL3 extends MIDlet
{
	public static GloftMPL3 instance;
	public static projection engine;

	public GloftMPL3()
	{
		instance = this;
	}

	@Override
	public final void startApp()
	{
		if (engine == null)
		{
			engine = new projection(this, Display.getDisplay(this));
			engine.startGame();
		}

		engine.resumeGame();
	}

	@Override
	public final void destroyApp(boolean unconditional)
	{
		// Only sets projection.gameState to -1; no other cleanup happens here.
		if (engine != null)
			projection.gameState = -1;
	}

	@Override
	public final void pauseApp()
	{
		projection.pauseGame();
	}
}
