/*
 * MIDlet entry point that builds one shared GameEngine2 on the first startApp and calls start on
 * it every time. destroyApp only sets the engine's runState to -1, and pauseApp calls ensureInit.
 */
package com.solsatra.android.GAND.GloftMPL3.S400x240;

import javax.microedition.wrapper.Display;

import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

public class GloftMPL3 extends MIDlet {

	public static GameEngine2 game;
	public static GloftMPL3 instance;
	
	public GloftMPL3() {
		instance = this;
	}
	
	public static final InputStream openResource(Class cls, String s) {
		return com.solsatra.android.wrapper.AndroidWrapper.openResource(s);
	}

	@Override
	public final void startApp() {
		// The engine is created only once, so a later startApp after a pause reuses the same
		// engine and its state.
		if (GloftMPL3.game == null) {
			GloftMPL3.game = new GameEngine2(this, Display.getDisplay(this));
			GloftMPL3.game.emptyCallback();
		}
		GloftMPL3.game.start();
	}

	@Override
	public final void destroyApp(boolean flag) {
		if (GloftMPL3.game != null) {
			GloftMPL3.game.runState = -1;
		}
	}

	@Override
	public final void pauseApp() {
		GloftMPL3.game.ensureInit();
	}
}
