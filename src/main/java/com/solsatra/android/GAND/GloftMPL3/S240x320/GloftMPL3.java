/*
 * Acts as the MIDlet entry point. a() creates and initializes the shared GameCore only once, then
 * starts it on every call, a(boolean) sets GameCore.gameState to −1, and b() pauses the game.
 */
package com.solsatra.android.GAND.GloftMPL3.S240x320;

import javax.microedition.midlet.MIDlet;

public class GloftMPL3 extends MIDlet {
    public static GameCore core;
    public static GloftMPL3 instance;

    public GloftMPL3() {
        instance = this;
    }

    @Override
    public final void a() {
        if (core == null) {
            core = new GameCore(this, javax.microedition.c.k.a(this));
            core.init();
        }
        core.start();
    }

    @Override
    public final void a(boolean unconditional) {
        if (core != null) {
            GameCore.gameState = -1;
        }
    }

    @Override
    public final void b() {
        GameCore.pause();
    }
}
