/*
 * Plays one sequence of a SpriteRenderer at a position. update advances a frame index inside the
 * sequence chosen with setFrame, using per-frame tick counts from the sprite, and draw renders the
 * current frame. playMode 1 means playing and 0 means stopped; update and draw do nothing while it
 * is 0. Bits in flags pause or hide playback and decide whether the sequence loops, holds its last
 * frame or stops at the end.
 */
package com.solsatra.android.GAND.GloftMPL3.S800x480;

import javax.microedition.lcdui.Graphics;

/**
 * Handles sprite animation playback with delay, position, flags, and frame sequencing.
 */
final class AnimationPlayer
{

    public static boolean enabled;
    int flags;
    private int frameOffset;
    private int frameTime;
    private short currentFrame, nextFrame, frameCounter;
    private byte delayTicks;
    private int posX, posY;
    /**
     * Current animation phase: 0 = stopped, 1 = playing.
     */
    private byte playMode;
    private SpriteRenderer sprite;

    AnimationPlayer()
    {
    }

    AnimationPlayer(SpriteRenderer spr, int x, int y)
    {
        // The position starts at the given x and y coordinates.
        posX = x;
        posY = y;
        // A new player starts playing at frame 0 of sequence 0.
        playMode = 1;
        sprite = spr;
    }

    /**
     * Each call is one tick. While delayTicks is positive the call only counts it down, and bits
     * 0x40000 or 0x80000 freeze the animation. Otherwise frameCounter counts ticks on the current
     * frame until it reaches the sprite's sequence value, and then nextFrame moves on.
     */
    final void update()
    {
        if(delayTicks > 0)
        {
            delayTicks--;
        }
        else if((flags & 0x40000) == 0 && (flags & 0x80000) == 0)
        {
            int _x = posX;
            int _y = posY;
            switch(playMode)
            {
                case 1:
                    boolean atEndSpinnig = false;
                    boolean isOut = false;

                    // The end is reached on the last frame once frameCounter is one short of that
                    // frame's tick count, or at once if the count is 0. With 3 frames of 2 ticks
                    // each, the stop comes on the sixth update, which finds nextFrame 2 and
                    // frameCounter 1.
                    if(nextFrame == sprite.getFrameDuration(currentFrame) - 1)
                    {
                        int endSpin = sprite.getSequenceValue(currentFrame, nextFrame);
                        if(endSpin == 0 || frameCounter == --endSpin)
                        {
                            atEndSpinnig = true;
                        }
                    }

                    // Without 0x10000 or 0x100000, reaching the end stops playback; with either
                    // bit set, playback continues into the wrap handling below.
                    if(atEndSpinnig && (flags & 0x10000) == 0 && (flags & 0x100000) == 0)
                    {
                        isOut = true;
                    }

                    if(isOut)
                    {
                        playMode = 0;
                    }
                    else if(sprite != null && frameCounter >= 0)
                    {
                        int spinCount = sprite.getSequenceValue(currentFrame, nextFrame);
                        // A tick count of 0 never advances the frame, because frameCounter is left
                        // unchanged.
                        if(spinCount != 0)
                        {
                            frameCounter++;
                            if(spinCount <= frameCounter)
                            {
                                frameCounter = 0;
                                nextFrame++;
                                if(nextFrame >= sprite.getFrameDuration(currentFrame))
                                {
                                    // With 0x100000 set and 0x10000 clear, the index holds on the
                                    // last frame. Otherwise it wraps to frame 0 and clears
                                    // frameOffset and frameTime.
                                    if((flags & 0x10000) == 0 && (flags & 0x100000) != 0)
                                    {
                                        nextFrame = (short)(sprite.getFrameDuration(currentFrame) - 1);
                                    }
                                    else
                                    {
                                        nextFrame = 0;
                                        frameOffset = 0;
                                        frameTime = 0;
                                    }
                                }
                            }
                        }
                    }
                    return;
            }
            return;
        }
    }

    /**
     * Only a different index restarts from frame 0 with the counters cleared; passing the current
     * index leaves progress untouched.
     */
    final void setFrame(int i)
    {
        if(i != (currentFrame))
        {
            currentFrame = (short)i;
            nextFrame = 0;
            frameCounter = 0;
            frameOffset = 0;
            frameTime = 0;
        }
    }

    public final void setPosition(int x, int y)
    {
        posX = x;
        posY = y;
    }

    final void draw(Graphics g)
    {
        // Nothing is drawn while delayed or while 0x40000 is set. Bit 0x80000 freezes update but
        // does not hide the frame.
        if(delayTicks > 0 || (flags & 0x40000) != 0)
        {
            return;
        }
        switch(playMode)
        {
            case 1:
                sprite.setCurrentLayer(0);
                SpriteRenderer spr = sprite;
                int _x = posX;
                int _y = posY;
                if(spr == null)
                {
                    return;
                }
                // A non-negative frameCounter draws frame nextFrame of sequence currentFrame. A
                // negative counter falls back to a glyph for currentFrame, or else a sprite for
                // nextFrame, and each path passes the flags with bit 0x10000 cleared.
                int i1 = frameCounter;
                if(i1 >= 0)
                {
                    spr.drawTileTransformed(g, currentFrame, nextFrame, _x, _y, flags & ~0x10000, 0, 0);
                }
                else if(currentFrame >= 0)
                {
                    spr.drawGlyphAt(g, currentFrame, _x, _y, flags & ~0x10000);
                }
                else if(nextFrame >= 0)
                {
                    spr.drawSprite(g, nextFrame, _x, _y, flags & ~0x10000, 0, 0);
                    return ;
                }
                break;
        }
    }

    /**
     * Returns the current frame index.
     */
    final int getCurrentFrame()
    {
        return currentFrame;
    }
}
