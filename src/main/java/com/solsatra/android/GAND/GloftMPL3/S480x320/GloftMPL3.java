/*
 * Application entry: the first a() builds the GameEngine from this MIDlet and runs init once, and
 * every a() then resumes it; a(boolean) sets GameEngine.pendingState to -1 once an engine exists,
 * and b() suspends the engine.
 */
package com.solsatra.android.GAND.GloftMPL3.S480x320;

import javax.microedition.midlet.MIDlet;

public class GloftMPL3 extends MIDlet {
    public static GloftMPL3 instance;
    public static GameEngine engine;

    public GloftMPL3()
    {
        GloftMPL3.instance = this;
    }

    @Override
    public final void a()
    {
        if(engine == null)
        {
            engine = new GameEngine(this, javax.microedition.c.k.a(this));
            engine.init();
        }
        engine.resume();
    }

    @Override
    public final void a(boolean flag)
    {
        if(engine != null)
            GameEngine.pendingState = -1;
    }

    @Override
    public final void b()
    {
        GameEngine.suspend();
    }
}
