/*
 * Plays one sprite animation through a SpriteModel. update advances tick and frame using the
 * model's frame counts and durations, and render draws the frame that update left at the stored
 * position. Both skip while delayCounter is positive or flag 0x40000 is set, flag 0x80000 freezes
 * only update, and both act only in state 1.
 */
package com.solsatra.android.GAND.GloftMPL3.S240x320;

final class AnimationPlayer {
    int flags;
    private SpriteModel renderer;
    private short frame;
    private short sequence;
    private short tick;
    private int offsetX;
    private int offsetY;
    private byte delayCounter;
    private int posX;
    private int posY;
    /**
     * 1 while playing. update sets 0 at the end of a sequence when neither 0x10000 nor 0x100000 is
     * set, and only the three-argument constructor sets 1, so an instance from the no-argument
     * constructor stays idle.
     */
    private byte state;
    public static boolean enabled;

    AnimationPlayer() {
    }

    /**
     * x and y are the starting position; playback begins at sequence 0, frame 0.
     */
    AnimationPlayer(SpriteModel renderer, int x, int y) {
        posX = x;
        posY = y;
        state = 1;
        this.renderer = renderer;
    }

    final void update() {
        if(delayCounter > 0) {
            --delayCounter;
            return;
        }
        if((flags & 0x40000) != 0)
            return;
        if((flags & 0x80000) != 0)
            return;
        int i = posX;
        int j = posY;
        switch(state) {
            case 1:
                int k;
                boolean lastTick;
                // lastTick is true only on the final frame once tick reaches that frame's duration
                // minus one, or at once if the duration is 0; with 3 frames and duration 4 it
                // holds at frame 2, tick 3.
                if(frame == renderer.getFrameCount(sequence) - 1) {
                    k = renderer.getFrameDuration(sequence, frame);
                    if(k == 0 || tick == k - 1)
                        lastTick = true;
                    else
                        lastTick = false;
                } else {
                    lastTick = false;
                }
                // Stops at the end of the sequence unless flag 0x10000 or 0x100000 is set
                if(lastTick && (flags & 0x10000) == 0 && (flags & 0x100000) == 0) {
                    state = 0;
                    break;
                }
                if(renderer == null)
                    break;
                if(tick < 0)
                    break;
                int l = renderer.getFrameDuration(sequence, frame);
                if(l == 0)
                    break;
                tick++;
                if(l <= tick) {
                    tick = 0;
                    frame++;
                    if(frame >= renderer.getFrameCount(sequence)) {
                        // Getting past the last frame needs 0x10000 or 0x100000, since otherwise
                        // the end check above stopped playback one call earlier. 0x100000 alone
                        // holds the final frame, and any case with 0x10000 loops to frame 0.
                        if((flags & 0x10000) == 0 && (flags & 0x100000) != 0) {
                            frame = (short)(renderer.getFrameCount(sequence) - 1);
                        } else {
                            frame = 0;
                            offsetX = 0;
                            offsetY = 0;
                        }
                        break;
                    }
                }
            default:
                break;
        }
    }

    final void setSequence(int seqID) {
        // Repeating the current ID keeps frame and tick, so this can be called on every update
        // without restarting.
        if(seqID != sequence) {
            sequence = (short) seqID;
            frame = 0;
            tick = 0;
            offsetX = 0;
            offsetY = 0;
        }
    }

    public final void setPosition(int i, int j) {
        posX = i;
        posY = j;
    }

    final void render(javax.microedition.c.h g) {
        if(delayCounter > 0)
            return;
        if((flags & 0x40000) != 0)
            return;
        switch(state) {
            case 1:
                renderer.setPalette(0);
                if(renderer == null)
                    return;
                int i = posX;
                int j = posY;
                // A non-negative tick draws the single current frame. A negative one draws by
                // sequence, or by frame index when the sequence is negative.
                if(tick >= 0) {
                    renderer.drawAnimationFrame(g, sequence, frame, i, j, flags & ~0x10000, 0, 0);
                    break;
                }
                if (sequence >= 0)
                    renderer.drawAnimation(g, sequence, i, j, flags & ~0x10000);
                else if (frame >= 0)
                    renderer.drawFrame(g, frame, i, j, flags & ~0x10000, 0, 0);
                break;

            default:
                break;
        }
    }

    final int getSequence() {
        return sequence;
    }
}
