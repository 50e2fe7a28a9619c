/*
 * Drives one animation of an owning Sprite: setSequence picks a sequence and resets the frame
 * counters, advance moves through frames on each call using the owner's frame counts and per-frame
 * durations, and render draws the current frame through the owner. Both advance and render act
 * only in state 1, only once delayTicks has counted down to zero and only while bit 262144 of
 * flags is clear; advance also waits while bit 524288 is set. Bits 65536 and 1048576 decide what
 * follows the last frame.
 */
package com.solsatra.android.GAND.GloftMPL3.S854x480;

final class SpriteAnimator {
   public static boolean loaded = false;
   private short sequence;
   private short currentFrame;
   private short repeatCount;
   private int offsetX;
   private int offsetY;
   private Sprite owner;
   private byte state;
   private byte delayTicks;
   private int frameTick;
   private int frameIndex;
   int flags;

   SpriteAnimator() {
   }

   /**
    * Starts in state 1, the only state advance and render act on; an animator made with the
    * no-argument constructor stays in state 0, so both do nothing for it.
    */
   SpriteAnimator(Sprite parentSprite, int animIndex, int startFrame) {
      this.offsetX = 0;
      this.offsetY = 0;
      this.state = 1;
      this.owner = parentSprite;
   }

   // Steps to the next frame once the current one has been shown for its duration.
   final void advance() {
      if (this.delayTicks > 0) {
         this.delayTicks--;
      } else if ((this.flags & 262144) == 0 && (this.flags & 524288) == 0) {
         int ox = this.offsetX;
         int oy = this.offsetY;
         switch (this.state) {
            case 1:
               boolean finished = false;
               if (this.currentFrame == this.owner.getFrameCount(this.sequence) - 1) {
                  int duration = this.owner.getFrameDuration(this.sequence, this.currentFrame);
                  // With a duration of 3 the last frame counts as finished once repeatCount
                  // reaches 2; a duration of 0 counts as finished at once.
                  finished = duration == 0 || this.repeatCount == duration - 1;
               }

               // With both bits 65536 and 1048576 clear, the animation stops in state 0 instead of
               // looping or holding.
               if (finished && (this.flags & 65536) == 0 && (this.flags & 1048576) == 0) {
                  this.state = 0;
               } else {
                  if (this.owner != null && this.repeatCount >= 0) {
                     int duration = this.owner.getFrameDuration(this.sequence, this.currentFrame);
                     if (duration == 0) {
                        return;
                     }

                     // repeatCount counts calls on the current frame: with a duration of 3 it goes
                     // 1, 2, 3, and the third call moves to the next frame.
                     this.repeatCount++;
                     if (duration <= this.repeatCount) {
                        this.repeatCount = 0;
                        this.currentFrame++;
                        if (this.currentFrame >= this.owner.getFrameCount(this.sequence)) {
                           // After the last frame, bit 1048576 set with 65536 clear holds the last
                           // frame; any other mix wraps to frame 0.
                           if ((this.flags & 65536) == 0 && (this.flags & 1048576) != 0) {
                              this.currentFrame = (short)(this.owner.getFrameCount(this.sequence) - 1);
                           } else {
                              this.currentFrame = 0;
                              this.frameTick = 0;
                              this.frameIndex = 0;
                           }
                        }
                     }
                  }
               }
            default:
         }
      }
   }

   final void setSequence(int seqIndex) {
      // The same index leaves the counters alone, so calling this every tick does not restart the
      // animation.
      if (seqIndex != this.sequence) {
         this.sequence = (short)seqIndex;
         this.currentFrame = 0;
         this.repeatCount = 0;
         this.frameTick = 0;
         this.frameIndex = 0;
      }
   }

   public final void setOffset(int x, int y) {
      this.offsetX = x;
      this.offsetY = y;
   }

   final void render(javax.microedition.c.h g) {
      if (this.delayTicks <= 0) {
         if ((this.flags & 262144) == 0) {
            switch (this.state) {
               case 1:
                  this.owner.setPalette(0);
                  if (this.owner != null) {
                     int x = this.offsetX;
                     int y = this.offsetY;
                     if (this.repeatCount >= 0) {
                        // Bit 65536 is cleared from the flags passed to the owner; a negative
                        // repeatCount picks one of the other two draw calls, depending on whether
                        // sequence or currentFrame is non-negative.
                        this.owner.drawPart(g, this.sequence, this.currentFrame, x, y, this.flags & -65537, 0, 0);
                     } else if (this.sequence >= 0) {
                        this.owner.drawFrameTinted(g, this.sequence, x, y, this.flags & -65537);
                     } else if (this.currentFrame >= 0) {
                        this.owner.drawSequence(g, this.currentFrame, x, y, this.flags & -65537, 0, 0);
                     }
                  }
            }
         }
      }
   }

   final int getSequence() {
      return this.sequence;
   }
}
