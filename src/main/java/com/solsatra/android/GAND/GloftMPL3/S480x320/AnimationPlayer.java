/*
 * Steps and draws one sequence from a SpriteBank. update holds each frame for the bank's per-frame
 * duration, counted in update calls through repeatCount, then moves frameIndex on; render draws
 * the current frame at offsetX, offsetY. Both do nothing while delayTicks is positive or flag
 * 0x40000 is set, update also stops for 0x80000, and only state 1 does any work. Reaching the last
 * frame without loop flag 0x10000 or 0x100000 sets state to 0, after which neither method acts.
 */
package com.solsatra.android.GAND.GloftMPL3.S480x320;

final class AnimationPlayer {

    private int frameTime;

    int flags;

    private int loopCounter;

    private short currentSeq;

    private short frameIndex;

    private short repeatCount;

    private byte delayTicks;

    private int offsetX;

    private int offsetY;

    private byte state;

    private SpriteBank tileMap;

    AnimationPlayer() {
    }

    AnimationPlayer(SpriteBank tm, int x, int y) {
        offsetX = x;
        offsetY = y;
        state = 1;
        tileMap = tm;
    }

    final void update() {
        if (delayTicks > 0) {
            delayTicks--;
            return;
        }

        if ((flags & 0x40000) != 0 || (flags & 0x80000) != 0) {
            return;
        }

        int savedX = offsetX;
        int savedY = offsetY;

        switch (state) {
            case 1:
                boolean atLastFrame = false;
                // The last frame counts as done when its duration is 0 or repeatCount has already
                // reached the duration minus one; for a duration of 3, repeatCount 2 ends it.
                if (frameIndex == tileMap.getFrameCount(currentSeq) - 1) {
                    int lastDur = tileMap.getFrameDuration(currentSeq, frameIndex);
                    if (lastDur == 0 || repeatCount == --lastDur) {
                        atLastFrame = true;
                    }
                }

                if (atLastFrame && (flags & 0x10000) == 0 && (flags & 0x100000) == 0) {
                    state = 0;
                    return;
                }

                if (tileMap == null || repeatCount < 0) {
                    return;
                }

                int dur = tileMap.getFrameDuration(currentSeq, frameIndex);
                if (dur == 0) {
                    return;
                }

                repeatCount++;

                // A frame with duration 3 is held for three calls: repeatCount goes to 1 and 2
                // with early returns, and on 3 it resets to 0 and the frame advances.
                if (dur > repeatCount) {
                    return;
                }

                repeatCount = 0;
                frameIndex++;

                if (frameIndex >= tileMap.getFrameCount(currentSeq)) {
                    // Past the end, flag 0x100000 without 0x10000 pins the last frame; every other
                    // case wraps to frame 0 and clears the timers.
                    if ((flags & 0x10000) == 0 && (flags & 0x100000) != 0) {
                        frameIndex = (short) (tileMap.getFrameCount(currentSeq) - 1);
                    } else {
                        frameIndex = 0;
                        frameTime = 0;
                        loopCounter = 0;
                    }
                }
            default:
                break;
        }
    }

    final void setSequence(int seqId) {
        // Counters reset only on a change, so calling this every tick with the same id keeps the
        // animation running.
        if (seqId != currentSeq) {
            currentSeq = (short) seqId;
            frameIndex = 0;
            repeatCount = 0;
            frameTime = 0;
            loopCounter = 0;
        }
    }

    public final void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    final void render(javax.microedition.c.h g) {
        if (delayTicks > 0) {
            return;
        }

        if ((flags & 0x40000) != 0) {
            return;
        }

        switch (state) {
            case 1:
                tileMap.setClip(0);
                if (tileMap != null) {
                    int drawX = offsetX;
                    int drawY = offsetY;

                    // A non-negative repeatCount draws the sequence frame; otherwise currentSeq,
                    // then frameIndex, picks a different bank draw call. Flag 0x10000 is always
                    // stripped before drawing.
                    if (repeatCount >= 0) {
                        tileMap.renderSprite(g, currentSeq, frameIndex,
                                drawX, drawY, flags & ~0x10000, 0, 0);
                    } else if (currentSeq >= 0) {
                        tileMap.renderFrame(g, currentSeq, drawX, drawY, flags & ~0x10000);
                    } else if (frameIndex >= 0) {
                        tileMap.renderSpriteAt(g, frameIndex, drawX, drawY,
                                flags & ~0x10000, 0, 0);
                    }
                }
            default:
                break;
        }
    }

    final int getSequence() {
        return currentSeq;
    }

    public static boolean paused = false;
}
