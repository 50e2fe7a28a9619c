/*
 * Plays one sequence of a SpriteRenderer at a position: update advances the current frame once per
 * call using per-frame durations read from the sprite, and paint draws that frame. The constructor
 * that takes a sprite sets state 1, the only state either method acts in; update drops to state 0
 * when a sequence finishes without looping, and nothing is drawn after that. Bits in flags steer
 * it: 262144 stops both update and paint, 524288 stops update only, 1048576 holds the last frame
 * and 65536 keeps looping. A positive delay holds everything off for that many update calls.
 */
package com.solsatra.android.GAND.GloftMPL3.S400x240;

import javax.microedition.wrapper.Graphics;

final class Animation {
   public static boolean active;
   int flags;
   private int offsetX;
   private int offsetY;
   private short sequence;
   private short frame;
   private short frameTime;
   private byte delay;
   private int x;
   private int y;
   private byte state;
   private SpriteRenderer sprite;

   Animation() {
   }

   /**
    * x and y are the starting position; the sequence stays 0 until a() is called.
    */
   Animation(SpriteRenderer sprite, int x, int y) {
      this.x = x;
      this.y = y;
      this.state = 1;
      this.sprite = sprite;
   }

   final void update() {
      if (this.delay > 0) {
         --this.delay;
      } else if ((this.flags & 262144) == 0 && (this.flags & 524288) == 0) {
         int x = this.x;
         int y = this.y;
         switch(this.state) {
         case 1: {
            int lastFrameDone;
            // The sequence counts as done when its last frame is showing and that frame's duration
            // is 0 or frameTime is one tick short of it; for example, with a duration of 3 on the
            // last frame, frameTime 2 is done. The decrement only changes the local copy.
            if (this.frame == this.sprite.getEntryType(this.sequence) - 1) {
               int duration = this.sprite.getEntryValue(this.sequence, this.frame);
               if (duration == 0 || this.frameTime == --duration) {
                  lastFrameDone = 1;
               } else {
                  lastFrameDone = 0;
               }
            } else {
               lastFrameDone = 0;
            }

            // A finished sequence stops here unless 65536 or 1048576 is set; with either bit set,
            // playback goes on into the advance below.
            if (lastFrameDone != 0 && (this.flags & 65536) == 0 && (this.flags & 1048576) == 0) {
               this.state = 0;
               break;
            }

            if (this.sprite != null && this.frameTime >= 0) {
               int duration = this.sprite.getEntryValue(this.sequence, this.frame);
               // A zero duration freezes playback: frameTime never grows, so the frame never
               // changes.
               if (duration != 0) {
                  ++this.frameTime;
                  // With a duration of 3 the frame steps on every third call, and frameTime goes
                  // back to 0.
                  if (duration <= this.frameTime) {
                     this.frameTime = 0;
                     ++this.frame;
                     if (this.frame >= this.sprite.getEntryType(this.sequence)) {
                        // Past the end, 1048576 without 65536 clamps to the last frame; otherwise
                        // the sequence wraps to frame 0 and the offsets are cleared.
                        if ((this.flags & 65536) == 0 && (this.flags & 1048576) != 0) {
                           // hold on the last frame
                           this.frame = (short)(this.sprite.getEntryType(this.sequence) - 1);
                           break;
                        }

                        this.frame = 0;
                        this.offsetX = 0;
                        this.offsetY = 0;
                     }
                  }
               }
            }
            break;
         }
         default:
            break;
         }
      }
   }

   /**
    * Asking for the sequence already set changes nothing, so calling this on every tick does not
    * restart playback; a new sequence starts at frame 0.
    */
   final void a(int sequence) {
      if (sequence != this.sequence) {
         this.sequence = (short)sequence;
         this.frame = 0;
         this.frameTime = 0;
         this.offsetX = 0;
         this.offsetY = 0;
      }

   }

   public final void setPosition(int x, int y) {
      this.x = x;
      this.y = y;
   }

   final void paint(Graphics graphics) {
      if (this.delay <= 0 && (this.flags & 262144) == 0) {
         switch(this.state) {
         case 1:
            this.sprite.setCurrentLayer(0);
            if (this.sprite != null) {
               int x = this.x;
               int y = this.y;
               // A non-negative frameTime draws the current frame of the sequence; otherwise
               // sequence and then frame are each tried as a single item index. In every branch
               // bit 65536 is cleared from the flags passed to the sprite.
               if (this.frameTime >= 0) {
                  this.sprite.drawEntry(graphics, this.sequence, this.frame, x, y, ~65536 & this.flags, 0, 0);
                  break;
               }

               if (this.sequence >= 0) {
                  this.sprite.drawItemAt(graphics, this.sequence, x, y, ~65536 & this.flags);
                  break;
               }

               if (this.frame >= 0) {
                  this.sprite.drawItemTransformed(graphics, this.frame, x, y, ~65536 & this.flags, 0, 0);
               }
            }
            break;
         default:
            break;
         }
      }
   }

   final int getSequence() {
      return this.sequence;
   }
}
