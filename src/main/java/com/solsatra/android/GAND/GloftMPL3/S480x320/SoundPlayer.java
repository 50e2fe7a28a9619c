/*
 * Combines a static sound mixer with per-instance sprite animation timed in milliseconds. Callers
 * put load, unload, play, stop, pause and resume commands into a per-channel ring queue through
 * queueCommand, and a background thread started by init drains every channel in processCommands
 * once per frameMillis; both methods are synchronized on the class. init must run before any
 * queueing or loading, since it allocates the channel and sample arrays; release stops the
 * channels, nulls those arrays and sets thread to null, which ends run. Instances separately step
 * a SpriteBank clip in advance and draw it with draw.
 */
package com.solsatra.android.GAND.GloftMPL3.S480x320;

import java.io.ByteArrayInputStream;

final class SoundPlayer implements Runnable {
    private static SoundPlayer instance;
    private static boolean enabled;
    private static javax.microedition.e.i[] players;
    private static byte[][] sampleData;
    private static int[] sampleRates;
    private static int[] channelState;
    private static int[] channelSample;
    private static int[] channelTime;
    private static int[] channelVolume;
    private static int[] channelLoop;
    /**
     * One ring of seven five-int slots per channel: slot s of channel c starts at c*35 + s*5 and
     * holds command, sample, priority, volume and loop in that order.
     */
    private static int[] queue;
    private static int[] queueHead;
    private static int[] queueCount;
    private static int[] cmdBuffer;
    public static int invalidId;
    private static int sampleCount;
    /**
     * Players built ahead by loadSample, indexed by sample id; a channel may borrow one, and
     * releasePlayer calls g() only on players that are not borrowed.
     */
    private static javax.microedition.e.i[] loadedPlayers;
    private static int maxVolume;
    private static Thread thread;
    private static int frameMillis;
    private static int maxChannels;
    private static boolean processing;
    private static boolean stopped;

    // Channel states: 0 = empty, 1 = loaded, 2 = playing, 3 = paused.
    // Player state 400 means the player is running.

    private static final int DEFAULT_INTER_FRAME_DELAY = 40;

    private static short[] indexTable = new short[]{
        (short)-1,  (short)-1,  (short)-1,  (short)-1,  (short)2,  (short)4,  (short)6,  (short)8,
        (short)-1,  (short)-1,  (short)-1,  (short)-1,  (short)2,  (short)4,  (short)6,  (short)8
    };
    private static short[] stepTable = new short[]{
        (short)7,    (short)8,    (short)9,    (short)10,   (short)11,   (short)12,   (short)13,   (short)14,
        (short)16,   (short)17,   (short)19,   (short)21,   (short)23,   (short)25,   (short)28,   (short)31,
        (short)34,   (short)37,   (short)41,   (short)45,   (short)50,   (short)55,   (short)60,   (short)66,
        (short)73,   (short)80,   (short)88,   (short)97,   (short)107,  (short)118,  (short)130,  (short)143,
        (short)157,  (short)173,  (short)190,  (short)209,  (short)230,  (short)253,  (short)279,  (short)307,
        (short)337,  (short)371,  (short)408,  (short)449,  (short)494,  (short)544,  (short)598,  (short)658,
        (short)724,  (short)796,  (short)876,  (short)963,  (short)1060, (short)1166, (short)1282, (short)1411,
        (short)1552, (short)1707, (short)1878, (short)2066, (short)2272, (short)2499, (short)2749, (short)3024,
        (short)3327, (short)3660, (short)4026, (short)4428, (short)4871, (short)5358, (short)5894, (short)6484,
        (short)7132, (short)7845, (short)8630, (short)9493, (short)10442,(short)11487,(short)12635,(short)13899,
        (short)15289,(short)16818,(short)18500,(short)20350,(short)22385,(short)24623,(short)27086,(short)29794,
        (short)32767
    };
    int volume;
    int frameIndex;
    int clipId;
    int trackIndex;
    private int fractionalTime;
    /**
     * Passes left after the current one; a negative value loops forever, and isFinished never
     * reports true for it.
     */
    private int loopCount;
    private boolean finished;
    /**
     * Mode values applied by draw before rendering; -1 means none, and a pendingValue of 100 is
     * handled like -1.
     */
    private int pendingValue;
    private int pendingParam;
    int soundX;
    int soundY;
    SpriteBank sprites;

    SoundPlayer() { initFields(); }

    SoundPlayer(SpriteBank spriteBank, int x, int y) {
        initFields();
        soundX = x;
        soundY = y;
        sprites = spriteBank;
        // invalidId starts at -1, so setSound here only clears finished and sets loopCount to -2
        // without touching frames.
        if (spriteBank != null) setSound(SoundPlayer.invalidId, -1); else clipId = SoundPlayer.invalidId;
    }

    private static void loadPlayer(int channelIdx, int sampleIdx, int priority) {
        // Replaces the channel only if it is not playing or its playing priority number is at
        // least the new one, and only if the sample differs or the channel is empty. A channel
        // playing at 5 yields to a request at 3 but not to one at 7.
        if ((channelState[channelIdx] != 2 || channelTime[channelIdx] >= priority) && (channelSample[channelIdx] != sampleIdx || channelState[channelIdx] == 0)) {
            int oldSample = channelSample[channelIdx];
            releasePlayer(channelIdx);

            // Try pre-loaded player first
            players[channelIdx] = loadedPlayers[sampleIdx];

            // If no pre-loaded player, create from sample data
            if (players[channelIdx] == null) {
                // Without bytes either, the channel has already been released and stays empty.
                if (sampleData[sampleIdx] == null) return;
                players[channelIdx] = javax.microedition.e.e.a(new ByteArrayInputStream(sampleData[sampleIdx]), GameEngine.mediaType(sampleRates[sampleIdx]));
            }

            if (players[channelIdx] != null) {
                channelState[channelIdx] = 1;
                channelSample[channelIdx] = sampleIdx;
                // After the switch, the old sample's pre-built player is stopped with e() when it
                // reports state 400.
                if (oldSample >= 0 && oldSample < sampleCount) {
                    boolean isPlaying = false;
                    if (enabled && oldSample >= 0 && oldSample < sampleCount && loadedPlayers != null && loadedPlayers[oldSample] != null) {
                        if (loadedPlayers[oldSample].i() == 400) isPlaying = true;
                    }
                    if (isPlaying) loadedPlayers[oldSample].e();
                }
            }
        }
    }

    /**
     * Queues a play command with volume 100 and the given priority and loop count; negative sample
     * ids queue nothing.
     */
    static void playClip(int channelIdx, int sampleIdx, int loopCount, int volume, int priority) {
        if (sampleIdx >= 0) enqueueCommand(channelIdx, CMD_PLAY, sampleIdx, priority, 100, loopCount);
    }

    private static final int MAX_QUEUE_DEPTH = 7;
    private static final int CMD_PLAY = 3;
    private static final int CMD_RESUME = 6;
    private static final int CMD_PAUSE = 5;
    private static final int QUEUE_STRIDE = 5;
    private static final int CMD_STOP = 4;

    /**
     * A full channel queue drops its oldest command to make room, so a burst of more than seven
     * keeps only the newest. For example head 2 with count 7 becomes head 3, count 6, and the new
     * command goes into slot 2.
     */
    private static synchronized void queueCommand(int channel, int cmd, int sample, int priority, int vol, int loop) {
        if (!enabled) return;
        if (queueCount[channel] >= MAX_QUEUE_DEPTH) {
            queueHead[channel] = wrapIndex(queueHead[channel] + 1);
            queueCount[channel]--;
        }
        int head = queueHead[channel];
        int count = queueCount[channel];
        int insertAt = wrapIndex(head + count);

        // Cancel already queued commands of the same kind (cmd=0 is a no-op)
        for (int k = 0; k < count; k++) {
            int idx = wrapIndex(insertAt - k - 1);
            int off = (channel * 7 * QUEUE_STRIDE) + idx * QUEUE_STRIDE;
            if (queue[off] != cmd) continue;
            // Older play or load commands are cancelled only when their priority number is at
            // least the new one; other kinds are cancelled whenever they match.
            if (cmd == CMD_PLAY || cmd == CMD_LOAD) {
                if (queue[off + 2] < priority) continue;
            }
            queue[off] = 0; // mark as no-op
        }

        // Write new command at insertAt
        int base = (channel * 7 * QUEUE_STRIDE) + (insertAt * QUEUE_STRIDE);
        queue[base] = cmd;
        queue[base + 1] = sample;
        queue[base + 2] = priority;
        queue[base + 3] = vol;
        queue[base + 4] = loop;
        queueCount[channel]++;
    }

    private static void dequeueCommand(int channel, int[] out) {
        // out[5] receives the count before removal, so callers treat out[5] > 0 as meaning
        // out[0..4] hold a fresh command.
        out[5] = queueCount[channel];
        if (queueCount[channel] > 0) {
            int pos = (queueHead[channel] * QUEUE_STRIDE) + channel * 7 * QUEUE_STRIDE;
            System.arraycopy(queue, pos, out, 0, QUEUE_STRIDE);
            queueHead[channel] = wrapIndex(queueHead[channel] + 1);
            queueCount[channel]--;
        }
    }

    static void loadSample(String trackRef, int soundId, boolean usePlayer) {
        loadSample(trackRef, soundId, usePlayer, 1);
    }

    /**
     * Reads the bytes and GameEngine.lastSampleRate after selecting trackRef; missing or empty
     * data leaves the slot unchanged. With usePlayer a player is built, b() and c() are called on
     * it and the bytes are dropped, so hasSample then finds it only through loadedPlayers.
     */
    static void loadSample(String trackRef, int soundId, boolean usePlayer, int priority) {
        if (enabled && soundId >= 0) {
            GameEngine.selectTrack(trackRef);
            byte[] data = GameEngine.loadBytes(soundId);
            int rate = GameEngine.lastSampleRate;
            if (enabled && data != null && data.length > 0) {
                sampleData[soundId] = data;
                sampleRates[soundId] = rate;
                if (usePlayer) {
                    loadedPlayers[soundId] = javax.microedition.e.e.a(new ByteArrayInputStream(sampleData[soundId]), GameEngine.mediaType(sampleRates[soundId]));
                    loadedPlayers[soundId].b();
                    loadedPlayers[soundId].c();
                    sampleData[soundId] = null;
                }
            }
        }
    }

    /**
     * Sizes the per-channel arrays by maxChannels, two unless changed, fixes 42 sample slots,
     * marks every channel as holding no sample, and starts the command thread.
     */
    static void init(int volume) {
        players = new javax.microedition.e.i[maxChannels];
        loadedPlayers = new javax.microedition.e.i[42];
        channelSample = new int[maxChannels];
        channelTime = new int[maxChannels];
        channelState = new int[maxChannels];
        channelLoop = new int[maxChannels];
        channelVolume = new int[maxChannels];
        queue = new int[MAX_QUEUE_DEPTH * maxChannels * QUEUE_STRIDE];
        queueHead = new int[maxChannels];
        queueCount = new int[maxChannels];
        cmdBuffer = new int[6];
        for (int i = 0; i < maxChannels; i++) {
            channelSample[i] = -1;
            queueHead[i] = 0;
            queueCount[i] = 0;
        }
        sampleCount = 42;
        sampleData = new byte[sampleCount][];
        sampleRates = new int[sampleCount];
        maxVolume = 100;
        enabled = true;
        instance = new SoundPlayer();
        thread = new Thread(instance);
        thread.start();
    }

    private static void enqueueCommand(int channel, int cmd, int sample, int priority, int vol, int loop) {
        queueCommand(channel, cmd, sample, priority, vol, loop);
    }

    static boolean hasSample(int index) {
        return (sampleData != null && index < sampleData.length && sampleData[index] != null)
            || (loadedPlayers != null && index < loadedPlayers.length && loadedPlayers[index] != null);
    }

    /**
     * stopAll runs first while the arrays still exist; afterwards enabled false makes queueCommand
     * and processCommands return at once, and clearing thread ends run after its current sleep.
     */
    static synchronized void release() {
        stopAll();
        for (int i = 0; i < maxChannels; i++) releasePlayer(i);
        players = null;
        enabled = false;
        for (int i = 0; i < sampleCount; i++) sampleData[i] = null;
        sampleData = null;
        sampleRates = null;
        for (int i = 0; i < sampleCount; i++) {
            if (loadedPlayers[i] != null) loadedPlayers[i].g();
            loadedPlayers[i] = null;
        }
        channelSample = null;
        channelTime = null;
        channelState = null;
        channelLoop = null;
        channelVolume = null;
        thread = null;
        queue = null;
        queueHead = null;
        queueCount = null;
        cmdBuffer = null;
        System.gc();
    }

    /**
     * Besides dropping the bytes and the pre-built player, every channel still holding this sample
     * is marked empty and loses its player reference.
     */
    static void releaseSample(int soundId) {
        if (enabled && soundId >= 0) {
            sampleData[soundId] = null;
            if (loadedPlayers != null && loadedPlayers[soundId] != null) loadedPlayers[soundId].g();
            loadedPlayers[soundId] = null;
            for (int i = 0; i < maxChannels; i++) {
                if (soundId == (enabled && channelSample != null ? channelSample[i] : -1)) {
                    channelState[i] = 0;
                    players[i] = null;
                }
            }
            System.gc();
        }
    }

    /**
     * Restarts only a thread that exists but has ended; after release thread is null and nothing
     * restarts.
     */
    static void resumeThread() {
        if (thread != null && !thread.isAlive()) {
            thread = new Thread(instance);
            thread.start();
        }
    }

    static final void stopChannel(int channel) {
        enqueueCommand(channel, CMD_STOP, -1, -1, -1, -1);
    }

    /**
     * Exceptions from stopping are swallowed; while muted the stop commands are executed at once
     * instead of waiting for the thread.
     */
    static void flushQueue() {
        try {
            stopAll();
            if (GameEngine.isMuted) processCommands();
        } catch (Exception _ex) {}
    }

    static void resetChannel(int channel) {
        if (enabled) {
            maxVolume = 100;
            for (int i = 0; i < maxChannels; i++) {
                try {
                    int mappedChannel = channelLoop[i];
                    if (enabled && players[i] != null) {
                        try {
                            javax.microedition.e.i[] channelPlayers = players;
                        } catch (Exception _ex) {}
                    }
                } catch (Exception _ex) { return; }
            }
        }
    }

    private void initFields() {
        soundX = soundY = 0;
        clipId = invalidId;
        frameIndex = 0;
        sprites = null;
        volume = 0;
        fractionalTime = 0;
        loopCount = 1;
        trackIndex = -1;
        finished = true;
        pendingValue = pendingParam = -1;
    }

    protected static boolean isChannelPlaying(int index) {
        return enabled && index < maxChannels && players[index] != null && players[index].i() == 400;
    }

    /**
     * Brings any index into 0..6 by adding or subtracting seven, so -1 becomes 6 and 9 becomes 2.
     */
    private static final int wrapIndex(int i) {
        while (i >= MAX_QUEUE_DEPTH) i -= MAX_QUEUE_DEPTH;
        while (i < 0) i += MAX_QUEUE_DEPTH;
        return i;
    }

    private static final int CMD_UNLOAD = 2;
    private static final int CMD_LOAD = 1;

    /**
     * processing keeps a nested call from draining twice. For each channel a first command is
     * taken; channels with none are skipped, and the others drain until their queue is empty. Each
     * command's exceptions are caught so one failure does not stop the rest.
     */
    private static synchronized void processCommands() {
        if (!enabled || processing) return;
        processing = true;
        for (int i = 0; i < maxChannels; i++) {
            dequeueCommand(i, cmdBuffer);
            if (cmdBuffer[5] <= 0) continue;
            // A channel marked playing whose player has stopped goes back to loaded
            if (channelState[i] == 2) {
                boolean isPlaying = false;
                try { isPlaying = isChannelPlaying(i); } catch (Exception _ex) {}
                if (!isPlaying) channelState[i] = 1;
            }
            while (cmdBuffer[5] > 0) {
                try {
                    switch (cmdBuffer[0]) {
                    case CMD_LOAD:
                        loadPlayer(i, cmdBuffer[1], cmdBuffer[2]);
                        break;
                    case CMD_UNLOAD:
                        releasePlayer(i);
                        break;
                    case CMD_PLAY:
                        int sampleIdx = cmdBuffer[1];
                        int priority = cmdBuffer[2];
                        int vol = cmdBuffer[3];
                        int loop = cmdBuffer[4];
                        // While muted a play command does nothing, not even loading the player.
                        if (!GameEngine.isMuted) {
                            loadPlayer(i, sampleIdx, priority);
                            if (!GameEngine.isMuted && channelState[i] == 1 && players[i] != null) {
                                // A volume of 0 is passed as -1; then the player gets a(0L) and
                                // d(), and the channel records playing state, loop, volume,
                                // priority and sample.
                                if (vol == 0) players[i].a(-1);
                                else players[i].a(vol);
                                players[i].a(0L);
                                players[i].d();
                                channelState[i] = 2;
                                channelLoop[i] = loop;
                                channelVolume[i] = vol;
                                channelTime[i] = priority;
                                channelSample[i] = sampleIdx;
                            }
                        }
                        break;
                    case CMD_STOP:
                        if (players[i] != null) {
                            players[i].e();
                            channelState[i] = 1; // loaded, not playing
                        }
                        break;
                    case CMD_PAUSE:
                        // Pause and resume act only from the playing and paused states, so a pause
                        // on a stopped channel is ignored.
                        if (channelState[i] == 2 && players[i] != null) {
                            players[i].e();
                            channelState[i] = 3;
                        }
                        break;
                    case CMD_RESUME:
                        if (channelState[i] == 3 && players[i] != null) {
                            players[i].d();
                            channelState[i] = 2;
                        }
                    default:
                        break;
                    }
                } catch (Exception _ex) {}
                dequeueCommand(i, cmdBuffer);
            }
        }
        processing = false;
    }

    private static void stopAll() {
        for (int i = 0; i < maxChannels; i++) stopChannel(i);
        if (GameEngine.isMuted) processCommands();
    }

    /**
     * A player borrowed from loadedPlayers is stopped with e() but g() is skipped, leaving the
     * shared entry alone; other players get both.
     */
    private static void releasePlayer(int channelIndex) {
        if (enabled) {
            if (players[channelIndex] != null) {
                players[channelIndex].e();
                int sampleIdx = channelSample[channelIndex];
                if (sampleIdx < 0 || loadedPlayers[sampleIdx] == null) players[channelIndex].g();
                players[channelIndex] = null;
                System.gc();
            }
            channelState[channelIndex] = 0;
            channelSample[channelIndex] = -1;
        }
    }

    final int getFrameId() {
        // Returns -1 when no bank or no clip is set.
        return sprites != null && clipId != invalidId ? sprites.getAnimFrame(clipId, frameIndex) : -1;
    }

    /**
     * dt is added to fractionalTime, and a frame lasts the bank's duration times frameMillis, 40
     * by default. With a duration of 2 (80 ms), fractionalTime 70 and dt 40, the call only raises
     * it to 110; the next call subtracts 80, moves on a frame and, if that frame also lasts 80,
     * stores 30 plus 40. A zero-duration frame halts stepping, and the last frame with loopCount 0
     * sets finished.
     */
    final void advance(int dt) {
        if (finished || clipId < 0) return;
        int frameDuration;
        if (clipId >= 0) frameDuration = sprites.getFrameDuration(clipId, frameIndex) * SoundPlayer.frameMillis; else frameDuration = 0;
        if (frameDuration == 0) return;
        do {
            if (fractionalTime < frameDuration) {
                fractionalTime += dt;
                return;
            }
            fractionalTime -= frameDuration;
            if (frameIndex < sprites.getFrameCount(clipId) - 1) {
                frameIndex++;
            } else {
                if (loopCount == 0) {
                    finished = true;
                    break;
                }
                if (loopCount > 0) {
                    loopCount--;
                }
                frameIndex = 0;
            }
            if (clipId >= 0) frameDuration = sprites.getFrameDuration(clipId, frameIndex) * SoundPlayer.frameMillis; else frameDuration = 0;
        } while (frameDuration != 0);
        fractionalTime += dt;
    }

    final void setSound(int id, int repeatCount) {
        // Restarts only when finished or given a different clip, so repeated calls with the
        // playing id do not rewind it.
        if (finished || id != clipId) {
            clipId = id;
            if (clipId >= 0) {
                int totalFrames;
                if (clipId >= 0) totalFrames = sprites.getFrameCount(clipId); else totalFrames = -1;
                int frame;
                // With a non-negative frame count this loop never runs, so the clip starts at
                // frame 0.
                for (frame = 0; frame > totalFrames; frame -= totalFrames) {}
                frameIndex = frame;
                fractionalTime = 0;
            }
            // repeatCount 1 gives loopCount 0, one pass; 3 gives three passes; 0 or less gives a
            // negative count that loops forever.
            loopCount = repeatCount - 1;
            finished = false;
        }
    }

    final boolean isFinished() {
        // No clip reads as finished; an endless loop never does.
        return clipId < 0 ? true : loopCount < 0 ? false : finished;
    }

    final void draw() {
        if (clipId < 0) return;
        // Pending values switch GameEngine modes 13 or 12 and write the parameter into its table
        // before the sprite is drawn.
        if (pendingValue != -1 && pendingValue != 100) {
            GameEngine.setMode(13, false);
            GameEngine.applyMode(pendingValue);
            if (pendingParam != -1) GameEngine.table[13][2] = pendingParam;
        } else if (pendingParam != -1) {
            GameEngine.setMode(12, false);
            GameEngine.table[12][1] = pendingParam;
        }
        // A set trackIndex is applied as the bank clip only for this draw, and the previous clip
        // is restored afterwards.
        if (trackIndex != -1) {
            int clipHandle = sprites.saveClip();
            sprites.setClip(trackIndex);
            sprites.renderSprite(GameEngine.bank, clipId, frameIndex, soundX, soundY, 0, 0, 0);
            sprites.setClip(clipHandle);
        } else {
            sprites.renderSprite(GameEngine.bank, clipId, frameIndex, soundX, soundY, 0, 0, 0);
        }
        // Clears GameEngine flag bits 0x1f7e0 after each draw that has a clip.
        GameEngine.flagsWord &= ~0x1f7e0;
    }

    @Override
    public final void run() {
        // Drains the queues every frameMillis until release sets thread to null.
        while (thread != null) {
            processCommands();
            try { Thread.sleep(SoundPlayer.frameMillis); } catch (Exception _ex) {}
        }
    }

    static {
        // Defaults before init: two channels, 40 ms per step, and sound disabled so early queue
        // calls are ignored.
        enabled = false;
        players = null;
        sampleData = null;
        sampleRates = null;
        channelState = null;
        channelSample = null;
        channelTime = null;
        channelVolume = null;
        channelLoop = null;
        queue = null;
        queueHead = null;
        queueCount = null;
        cmdBuffer = null;
        invalidId = -1;
        sampleCount = 0;
        loadedPlayers = null;
        frameMillis = DEFAULT_INTER_FRAME_DELAY;
        maxChannels = 2;
        processing = false;
        stopped = false;
    }
}
