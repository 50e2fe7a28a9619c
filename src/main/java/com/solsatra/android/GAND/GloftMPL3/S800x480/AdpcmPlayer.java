/*
 * Plays sound clips on four channels and steps a sprite sequence over time for drawing. The static
 * side holds up to 42 cached clip players, filled by loadSound, and a per-channel ring queue of
 * events. Callers post events (play, stop, pause) with queuePlay, stopChannel and pauseChannel,
 * and a background thread started by init drains the queues every 40 ms through processEvents.
 * init must run before anything is posted, and release tears everything down and ends the thread.
 * Each instance walks one sequence of a SpriteRenderer: advance moves the frame by elapsed time,
 * and render draws the current frame at locX/locY.
 */
package com.solsatra.android.GAND.GloftMPL3.S800x480;

import java.io.ByteArrayInputStream;

final class AdpcmPlayer implements Runnable {
   private static AdpcmPlayer instance;
   private static boolean initialized = false;
   private static boolean stopped = false;
   /**
    * Multiplier from a sequence value to a frame length; advance compares that length against the
    * time accumulated in sampleAccum.
    */
   private static int tickSize = 40;
   public static int noTrack;
   private static int channelCount;
   private static int volume;
   private static int[] channelLoops;
   private static int[] channelDelay;
   private static int[] sampleRates;
   private static byte[][] sampleData;
   private static int slotCount;
   private static javax.microedition.e.i[] channels;
   private static javax.microedition.e.i[] clips;
   private static int[] channelClip;
   /**
    * Time argument of the last play on each channel; assignChannel compares it against a new
    * request to decide whether a running channel may be taken.
    */
   private static int[] channelTime;
   /**
    * Per-channel state as the code sets it: 0 no player, 1 player assigned but not running, 2
    * started by a play event, 3 held by event 5 until event 6 restarts it.
    */
   private static int[] channelState;
   private static Thread thread;
   // 7 events of 5 ints per channel
   private static int[] eventQueue;
   private static int[] queueHead;
   private static int[] queueCount;
   // 5 event ints plus the queue count before dequeue at index 5
   private static int[] eventScratch;
   private static boolean processing;
   int locX;
   int locY;
   int position;
   int trackId;
   int trackPos;
   SpriteRenderer track;
   private int effectId;
   private int effectValue;
   /**
    * Elapsed time not yet used to step a frame; advance subtracts one frame length per step.
    */
   private int sampleAccum;
   /**
    * Remaining replays after the current pass; zero ends on the last frame, and negative values
    * repeat forever because only positive counts are decremented.
    */
   private int repeatsLeft;
   private boolean finished;
   int savedSlot;
   private static short[] indexAdjust = new short[]{-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8};
   private static short[] stepTable = new short[]{7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767};

   AdpcmPlayer() {
      this.reset();
   }

   AdpcmPlayer(SpriteRenderer renderer, int x, int y) {
      this.reset();
      this.locX = x;
      this.locY = y;
      this.track = renderer;
      if(renderer != null) {
         // noTrack is -1, so setTrack leaves the position alone but sets repeatsLeft to -2 and
         // clears finished; isDone still returns true because trackId is negative.
         this.setTrack(noTrack, -1);
      } else {
         this.trackId = noTrack;
      }

   }

   private static void assignChannel(int channel, int clip, int time) {
      int previousState = -1;
      // The channel is taken unless it is running with a stored time below the new one. For
      // example, a channel playing at time 5 is taken by a request at time 2 but not by one at
      // time 8. Re-requesting the clip already assigned is a no-op unless the channel is empty.
      if((channelState[channel] != 2 || channelTime[channel] >= time) && (channelClip[channel] != clip || channelState[channel] == 0)) {
         int previousClip = channelClip[channel];
         clearChannel(channel);
         channels[channel] = clips[clip];
         if(channels[channel] == null) {
            if(sampleData[clip] == null) {
               return;
            }

            // Fallback when the slot has no cached player; loadSound discards the raw bytes after
            // caching, so this path only runs while sampleData still holds them.
            channels[channel] = javax.microedition.e.e.a(new ByteArrayInputStream(sampleData[clip]), Engine.mimeType(sampleRates[clip]));
         }

         if(channels[channel] != null) {
            channelState[channel] = 1;
            channelClip[channel] = clip;
            // previousClip is -1 for an empty channel, so the range check skips the lookup.
            if(previousClip >= 0 && previousClip < slotCount) {
               if(initialized && previousClip >= 0 && previousClip < slotCount && clips != null && clips[previousClip] != null) {
                  previousState = clips[previousClip].i();
               }

               // stop the previously assigned clip if it is still running
               if(previousState == 400) {
                  clips[previousClip].e();
               }
            }
         }
      }
   }

   static void queuePlay(int channel, int clip, int loops, int option, int time) {
      if(clip >= 0) {
         // The event carries clip as arg1, time as arg2, 100 as the stored delay in arg3 and loops
         // as arg4; negative clips are ignored.
         postEvent(channel, 3, clip, time, 100, loops);
      }

   }

   /**
    * Nothing is queued before init or after release, because initialized guards the arrays that
    * release sets to null.
    */
   private static synchronized void enqueueEvent(int channel, int type, int arg1, int arg2, int arg3, int arg4) {
      if(initialized) {
         int head = queueHead[channel];
         int count = queueCount[channel];
         if(count >= 7) {
            // the ring is full, so the oldest pending event gives way
            head = wrapIndex(head + 1);
            queueHead[channel] = head;
            --count;
            queueCount[channel] = count;
         }

         // The write slot is head plus count, wrapped. For example head 5 and count 7 first become
         // head 6 and count 6, then 6 + 6 = 12 wraps to slot 5, the slot just given up.
         head += count;
         head = wrapIndex(head);

         // drop queued events of the same type that the new one supersedes
         for(int pending = 0; pending < count; ++pending) {
            int slot = wrapIndex(head - pending - 1);
            int offset = slot * 5 + channel * 7 * 5;
            // Types 1 and 3 only cancel queued entries whose time is at least the new one; other
            // types cancel any queued entry of the same type. Cancelled entries become type 0,
            // keep their place and are later dequeued and ignored by the switch.
            if(eventQueue[offset] == type && (type != 3 && type != 1 || eventQueue[offset + 2] >= arg2)) {
               eventQueue[offset] = 0;
            }
         }

         int offset = channel * 7 * 5 + head * 5;
         eventQueue[offset] = type;
         eventQueue[offset + 1] = arg1;
         eventQueue[offset + 2] = arg2;
         eventQueue[offset + 3] = arg3;
         eventQueue[offset + 4] = arg4;
         queueCount[channel]++;
      }
   }

   private static synchronized void dequeueEvent(int channel, int[] event) {
      // The count before removal lets processEvents tell whether an event was actually copied out.
      event[5] = queueCount[channel];
      if(queueCount[channel] > 0) {
         int offset = queueHead[channel] * 5 + channel * 7 * 5;
         System.arraycopy(eventQueue, offset, event, 0, 5);
         queueHead[channel] = wrapIndex(queueHead[channel] + 1);
         queueCount[channel]--;
      }

   }

   static void loadSound(String bankName, int slot, boolean flag, int mode) {
      if(initialized) {
         if(slot >= 0) {
            // The bank must be loaded before the bytes are read, and Engine.lastRate is read
            // straight after so it matches this slot.
            Engine.loadBank(bankName);
            byte[] data = Engine.loadSoundBytes(slot);
            int rate = Engine.lastRate;
            if(initialized && data != null && data.length > 0) {
               sampleData[slot] = data;
               sampleRates[slot] = rate;
               clips[slot] = javax.microedition.e.e.a(new ByteArrayInputStream(sampleData[slot]), Engine.mimeType(sampleRates[slot]));
               clips[slot].b();
               clips[slot].c();
               sampleData[slot] = null;
            }
         }

      }
   }

   static void init(int mode) {
      channels = new javax.microedition.e.i[4];
      clips = new javax.microedition.e.i[42];
      channelClip = new int[4];
      channelTime = new int[4];
      channelState = new int[4];
      channelDelay = new int[4];
      channelLoops = new int[4];
      // Four channels of seven events of five ints each gives 140.
      eventQueue = new int[140];
      queueHead = new int[4];
      queueCount = new int[4];
      eventScratch = new int[6];

      for(int channel = 0; channel < 4; ++channel) {
         // -1 marks a channel with no clip, which clearChannel and assignChannel rely on.
         channelClip[channel] = -1;
         queueHead[channel] = 0;
         queueCount[channel] = 0;
      }

      slotCount = 42;
      sampleData = new byte[42][];
      sampleRates = new int[slotCount];
      volume = 100;
      initialized = true;
      instance = new AdpcmPlayer();
      // The single instance exists only to be the thread's Runnable; resume reuses it.
      thread = new Thread(instance);
      thread.start();
   }

   private static void postEvent(int channel, int type, int arg1, int arg2, int arg3, int arg4) {
      enqueueEvent(channel, type, arg1, arg2, arg3, arg4);
   }

   static boolean isLoaded(int slot) {
      return sampleData != null && slot < sampleData.length && sampleData[slot] != null || clips != null && slot < clips.length && clips[slot] != null;
   }

   static void release() {
      // Order matters: pauses are posted and channels cleared while initialized is still true,
      // because clearChannel and enqueueEvent do nothing once it is false. Clearing it before the
      // arrays are nulled also makes processEvents return early on the background thread.
      stopAll();

      for(int channel = 0; channel < 4; ++channel) {
         clearChannel(channel);
      }

      channels = null;
      initialized = false;

      int slot;
      for(slot = 0; slot < slotCount; ++slot) {
         sampleData[slot] = null;
      }

      sampleData = null;
      sampleRates = null;

      for(slot = 0; slot < slotCount; ++slot) {
         if(clips[slot] != null) {
            clips[slot].g();
         }

         clips[slot] = null;
      }

      channelClip = null;
      channelTime = null;
      channelState = null;
      channelDelay = null;
      channelLoops = null;
      // run checks this field on each pass, so nulling it ends the background loop after its
      // current sleep.
      thread = null;
      eventQueue = null;
      queueHead = null;
      queueCount = null;
      eventScratch = null;
   }

   static void unloadClip(int slot) {
      if(initialized) {
         if(slot >= 0) {
            sampleData[slot] = null;
            if(clips != null && clips[slot] != null) {
               clips[slot].g();
            }

            clips[slot] = null;

            // Channels using the slot go back to state 0 and drop their reference without a call
            // to clearChannel; their channelClip entry is left as it was.
            for(int channel = 0; channel < 4; ++channel) {
               int assigned = -1;
               if(initialized && channelClip != null) {
                  assigned = channelClip[channel];
               }

               if(slot == assigned) {
                  channelState[channel] = 0;
                  channels[channel] = null;
               }
            }

         }
      }
   }

   static void resume() {
      // Only restarts a thread that has died while the field is still set, so after release
      // (thread null) this does nothing.
      if(thread != null && !thread.isAlive()) {
         thread = new Thread(instance);
         thread.start();
      }

   }

   static final void stopChannel(int channel) {
      postEvent(channel, 2, -1, -1, -1, -1);
   }

   static void flush() {
      try {
         stopAll();
         if(Engine.suspended) {
            // stopAll already drains the queue when suspended, so this second pass only handles
            // events posted in between; any exception is swallowed.
            processEvents();
         }
      } catch (Exception e) {
         ;
      }

   }

   static final void pauseChannel(int channel) {
      postEvent(channel, 4, -1, -1, -1, -1);
   }

   private void reset() {
      this.locX = 0;
      this.locY = 0;
      this.trackId = noTrack;
      this.trackPos = 0;
      this.track = null;
      this.position = 0;
      this.sampleAccum = 0;
      this.repeatsLeft = 1;
      this.savedSlot = -1;
      // finished starts true so the first setTrack always takes effect, even for the same track
      // id.
      this.finished = true;
      this.effectId = -1;
      this.effectValue = -1;
   }

   static void setVolume(int level) {
      if(initialized) {
         volume = level;

         for(int channel = 0; channel < 4; ++channel) {
            try {
               int delay = channelDelay[channel];
               if(initialized && channels[channel] != null) {
                  try {
                     javax.microedition.e.i[] players = channels;
                  } catch (Exception e) {
                     continue;
                  }
               }
            } catch (Exception e) {
               break;
            }
         }

      }
   }

   private static void processEvents() {
      if(initialized) {
         // processing keeps a call from a caller's thread (through flush or stopAll) and one from
         // the background thread from draining the same queues at once.
         if(!processing) {
            processing = true;

            for(int channel = 0; channel < 4; ++channel) {
               dequeueEvent(channel, eventScratch);
               if(eventScratch[5] > 0) {
                  // A channel marked running whose player no longer reports 400 drops back to
                  // state 1, so the priority check in assignChannel does not block a new play.
                  if(channelState[channel] == 2) {
                     boolean playing = false;

                     try {
                        playing = isPlaying(channel);
                     } catch (Exception e) {
                        ;
                     }

                     if(!playing) {
                        channelState[channel] = 1;
                     }
                  }

                  // Each event is handled in its own try block, so one failing event does not stop
                  // the rest of the channel's queue.
                  while(eventScratch[5] > 0) {
                     try {
                        switch(eventScratch[0]) {
                        case 1:
                           assignChannel(channel, eventScratch[1], eventScratch[2]);
                           break;
                        case 2:
                           clearChannel(channel);
                           break;
                        case 3:
                           int clip = eventScratch[1];
                           int time = eventScratch[2];
                           int loops = eventScratch[4];
                           int delay = eventScratch[3];
                           // While the engine is suspended, play events are consumed without
                           // starting anything.
                           if(!Engine.suspended) {
                              assignChannel(channel, clip, time);
                              if(!Engine.suspended && channelState[channel] == 1 && channels[channel] != null) {
                                 // A loop count of 0 is passed on as -1; any other count is passed
                                 // as given.
                                 if(loops == 0) {
                                    channels[channel].a(-1);
                                 } else {
                                    channels[channel].a(loops);
                                 }

                                 channels[channel].a(0L);
                                 channels[channel].d();
                                 channelState[channel] = 2;
                                 channelDelay[channel] = delay;
                                 channelLoops[channel] = loops;
                                 channelTime[channel] = time;
                                 channelClip[channel] = clip;
                              }
                           }
                           break;
                        case 4:
                           if(channels[channel] != null) {
                              channels[channel].e();
                              channelState[channel] = 1;
                           }
                           break;
                        case 5:
                           if(channelState[channel] == 2 && channels[channel] != null) {
                              channels[channel].e();
                              channelState[channel] = 3;
                           }
                           break;
                        case 6:
                           if(channelState[channel] == 3 && channels[channel] != null) {
                              channels[channel].d();
                              channelState[channel] = 2;
                           }
                        }
                     } catch (Exception e) {
                        ;
                     }

                     dequeueEvent(channel, eventScratch);
                  }
               }
            }

            processing = false;
         }
      }
   }

   protected static boolean isPlaying(int channel) {
      return initialized && channel < 4 && channels[channel] != null && channels[channel].i() == 400;
   }

   private static final int wrapIndex(int index) {
      // Brings any int into 0..6, for example 12 becomes 5 and -2 becomes 5.
      while(true) {
         if(index < 7) {
            while(index < 0) {
               index += 7;
            }

            return index;
         }

         index -= 7;
      }
   }

   private static void stopAll() {
      for(int channel = 0; channel < 4; ++channel) {
         pauseChannel(channel);
      }

      // When suspended, the queued pauses are applied at once on the calling thread instead of
      // waiting for the next background tick.
      if(Engine.suspended) {
         processEvents();
      }

   }

   private static void clearChannel(int channel) {
      if(initialized) {
         if(channels[channel] != null) {
            channels[channel].e();
            int clip = channelClip[channel];
            // players not owned by the clip cache are closed here
            if(clip < 0 || clips[clip] == null) {
               channels[channel].g();
            }

            channels[channel] = null;
         }

         channelState[channel] = 0;
         channelClip[channel] = -1;
      }
   }

   final int currentValue() {
      // Returns -1 when there is no renderer or no track.
      return this.track != null && this.trackId != noTrack?this.track.getTileLayer(this.trackId, this.trackPos):-1;
   }

   final void advance(int elapsed) {
      if(!this.finished && this.trackId >= 0) {
         int frameValue;
         if(this.trackId >= 0) {
            frameValue = this.track.getSequenceValue(this.trackId, this.trackPos);
         } else {
            frameValue = 0;
         }

         // Frame length in the units of elapsed; for example a sequence value of 2 gives 80.
         int frameTime = frameValue * tickSize;
         if(frameTime != 0) {
            // Steps as many frames as the accumulated time covers. For example, with sampleAccum
            // 100 and frame length 80, one step leaves 20. The elapsed time is added only after
            // stepping, so it moves frames on the next call.
            while(this.sampleAccum >= frameTime) {
               this.sampleAccum -= frameTime;
               if(this.trackPos < this.track.getFrameDuration(this.trackId) - 1) {
                  ++this.trackPos;
               } else {
                  // On the last frame, zero repeats ends the sequence, a positive count is spent
                  // and restarts at frame 0, and a negative count restarts without limit.
                  if(this.repeatsLeft == 0) {
                     this.finished = true;
                     break;
                  }

                  if(this.repeatsLeft > 0) {
                     --this.repeatsLeft;
                  }

                  this.trackPos = 0;
               }

               if(this.trackId >= 0) {
                  frameValue = this.track.getSequenceValue(this.trackId, this.trackPos);
               } else {
                  frameValue = 0;
               }

               frameTime = frameValue * tickSize;
               // A zero-length frame holds the sequence there; if the starting frame has zero
               // length, no time accumulates either.
               if(frameTime == 0) {
                  break;
               }
            }

            this.sampleAccum += elapsed;
         }
      }
   }

   final void setTrack(int newTrack, int repeats) {
      // Restarting the same unfinished track is ignored, so calling this every frame does not
      // reset playback.
      if(this.finished || newTrack != this.trackId) {
         this.trackId = newTrack;
         if(this.trackId >= 0) {
            int duration;
            if(this.trackId >= 0) {
               duration = this.track.getFrameDuration(this.trackId);
            } else {
               duration = -1;
            }

            int start;
            // With a non-negative duration the loop body never runs and the start stays 0.
            for(start = 0; start > duration; start -= duration) {
               ;
            }

            this.trackPos = start;
            this.sampleAccum = 0;
         }

         // repeats is a total pass count: 1 gives 0 (play once), while 0 or -1 give negative
         // values that loop forever.
         this.repeatsLeft = repeats - 1;
         this.finished = false;
      }

   }

   final boolean isDone() {
      // A looping sequence (negative repeatsLeft) never reports done; a negative trackId always
      // does.
      return this.trackId < 0?true:(this.repeatsLeft < 0?false:this.finished);
   }

   final void render() {
      if(this.trackId >= 0) {
         // Effect ids -1 and 100 select layer 12 and write effectValue into paramTable[12][1]; any
         // other id goes through layer 13 and applyEffect, writing into paramTable[13][2]. In both
         // cases -1 leaves the table untouched.
         if(this.effectId == -1 || this.effectId == 100) {
            if(this.effectValue != -1) {
               Engine.selectLayer(12, false);
               int value = this.effectValue;
               Engine.paramTable[12][1] = value;
            }
         } else {
            Engine.selectLayer(13, false);
            Engine.applyEffect(this.effectId);
            if(this.effectValue != -1) {
               int value = this.effectValue;
               Engine.paramTable[13][2] = value;
            }
         }

         // The renderer's current layer is swapped to savedSlot only for this draw and then put
         // back.
         if(this.savedSlot != -1) {
            int previousLayer = this.track.getCurrentLayer();
            this.track.setCurrentLayer(this.savedSlot);
            this.track.drawTileTransformed(Engine.graphics, this.trackId, this.trackPos, this.locX, this.locY, 0, 0, 0);
            this.track.setCurrentLayer(previousLayer);
         } else {
            this.track.drawTileTransformed(Engine.graphics, this.trackId, this.trackPos, this.locX, this.locY, 0, 0, 0);
         }

         int flags = Engine.flags;
         // The bits in 0x1f7e0 are cleared after each draw, so they have no effect on later draws.
         Engine.flags = flags & ~0x1f7e0;
      }

   }

   @Override
   public final void run() {
      while(thread != null) {
         processEvents();

         try {
            // This sleep sets the 40 ms gap between passes over the queues; an interrupt only
            // shortens one wait.
            Thread.sleep(40L);
         } catch (Exception e) {
            ;
         }
      }
   }

   static {
      instance = null;
      noTrack = -1;
      channelCount = 4;
   }
}
