/*
 * Records itself in instance and creates and inits one Engine on the first startApp. It resumes
 * that Engine on every start, forwards pauses to Engine.pause and sets Engine.gameState to -1 on
 * destroy.
 */
package com.solsatra.android.GAND.GloftMPL3.S800x480;

import javax.microedition.midlet.MIDlet;

public class GloftMPL3 extends MIDlet
{

	public GloftMPL3()
    {
        instance = this;
    }
	
	// midlet entry point
	@Override
	public final void startApp()
	{
		if(game == null) {
			game = new Engine(this, javax.microedition.lcdui.Display.getDisplay(this));
			game.init();
	    }
		game.resume();
	}
	
	@Override
	public final void destroyApp(boolean unconditional)
	{
		if(game != null) {
			Engine.gameState = -1;
		}
	}

	@Override
	public final void pauseApp()
	{
        Engine.pause();
	}
	
	public static GloftMPL3 instance;
	public static Engine game;
}
