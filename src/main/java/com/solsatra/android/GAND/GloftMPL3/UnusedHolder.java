package com.solsatra.android.GAND.GloftMPL3;

/**
 * Holds no members.
 */
public final class UnusedHolder
{
}
