/*
 * Plays sound samples on two channels through queued commands, and also steps through and draws
 * frame sequences from a SpriteRenderer bank. Static callers such as playSample, stopSlot and
 * pauseSlot only enqueue commands; a worker thread started by init calls processQueue every 40 ms
 * to apply them to Player objects, while loadSampleData caches one prefetched Player per sample.
 * init must run first, because the ready flag makes most static methods do nothing before it and
 * after release. Each instance holds one sequence's state: setSequence starts it, advance moves
 * frames by elapsed ticks, and apply draws the current frame.
 */
package com.solsatra.android.GAND.GloftMPL3.S400x240;

import javax.microedition.sound.MediaFactory;

import com.solsatra.android.wrapper.AndroidWrapper;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import javax.microedition.sound.Player;

final class SoundPlayer implements Runnable {

    private static Player[] players = null; // Player currently assigned to each channel

    /**
     * Volume recorded when a channel last started playing.
     */
    private static int[] slotVolume;
    /**
     * Loop count recorded when a channel last started playing.
     */
    private static int[] slotLoops;

    private static byte[][] sampleData; // Raw sound data not yet turned into a player
    private static int[] sampleType; // Sound type
    private static int sampleCount; // Number of sound slots

    private static Player[][] sampleClips; // Cached sound players
    /**
     * Sample id loaded on each channel, or -1 when the channel is empty.
     */
    private static int[] slotSample;
    /**
     * Priority of the sample now playing on each channel; loadSlot compares new requests against
     * it.
     */
    private static int[] slotTime;
    /**
     * Channel state: 0 empty, 1 loaded but not playing, 2 playing, 3 paused.
     */
    private static int[] slotState;

    /**
     * Scratch entry filled by dequeue: the five queued ints, plus at index 5 the queue length
     * before removal.
     */
    private static int[] command;
    private static int[] eventQueue; // Per-channel ring buffers of 7 commands, 5 ints each
    /**
     * Ring index of the oldest pending command for each channel.
     */
    private static int[] queueHead;
    /**
     * Number of pending commands for each channel, at most QUEUE_SIZE.
     */
    private static int[] queueCount;
    private static final int QUEUE_SIZE = 7;
    /**
     * Set while processQueue runs, so a nested call returns at once.
     */
    private static boolean busy = false;

    /**
     * Set by init and cleared by release; while false, most static entry points return without
     * effect.
     */
    private static boolean ready = false;

    private static Thread thread;
    private static int volume;

    /**
     * Command codes stored in the first int of a queue entry; 0 marks an entry that was cancelled
     * and is skipped.
     */
    private static final int QUEUE_LOAD = 1;
    private static final int QUEUE_RELEASE = 2;
    private static final int QUEUE_PLAY_VOLUME = 3;
    private static final int QUEUE_STOP = 4;
    private static final int QUEUE_PAUSE = 5;
    private static final int QUEUE_RESUME = 6;

    /**
     * Sequence id meaning that no sequence is set.
     */
    public static int noValue = -1;

    private static SoundPlayer instance;

    /**
     * Multiplies each frame's delay from the bank to get the ticks it lasts.
     */
    private static int tickScale = 40;
    /**
     * Two channels, each with 7 entries of 5 ints, account for the 70-int eventQueue.
     */
    private static int channelCount = 2;

    private static boolean paused = false;

    SpriteRenderer bank; // Bank of sequences that it can process and play

    int sequenceId; 	// Sequence being played
    int trackIndex; 		// Entry position within bank
    private int tickCarry;		// Next tick countdown for updating position
    private int repeatsLeft;// Times still left for sequence to replay
    private boolean finished;		// Sequence finish flag
    int mode;
    int gain;
    int pan;
    int slotGroup;
    private int soundId;
    private int extraParam;

    SoundPlayer() {
        reset();
    }

    /**
     * With a bank, setSequence clears the sequence, leaving sequenceId at -1 and finished false;
     * isFinished still reports true because the id is negative.
     */
    SoundPlayer(SpriteRenderer param1, int param2, int param3) {
        reset();

        this.gain = param2;
        this.pan = param3;

        this.bank = param1;
        if (param1 != null) {
            setSequence(noValue, -1);
        } else {
            sequenceId = noValue;
        }
    }

    public static final InputStream openResource(final Class cls, final String name) {
        return AndroidWrapper.openResource(name);
    }

    /**
     * Does nothing while the channel plays a sample whose stored priority is smaller than the new
     * one, so smaller values win and an equal value replaces. A sample already loaded is kept;
     * otherwise the channel is released and gets a cached clip that no channel is playing, or a
     * new Player built from the raw bytes with the type string from GameEngine.getStringAt.
     */
    private static final void loadSlot(int slot, int sampleId, int priority) {
        if (slotState[slot] == 2 && slotTime[slot] < priority) {
            return;
        }
        if (slotSample[slot] == sampleId && slotState[slot] != 0) {
            return;
        }
        releaseSlot(slot);
        players[slot] = findFreeClip(sampleId);
        if (players[slot] == null) {
            if (sampleData[sampleId] == null) {
                return;
            }
            players[slot] = MediaFactory.createFromStream(
                            new ByteArrayInputStream(sampleData[sampleId]),
                            GameEngine.getStringAt(sampleType[sampleId]));
        }
        if (players[slot] == null) {

            return;
        }
        // State 1 is set only when a player was found, so a sample with neither cached clip nor
        // raw bytes leaves the channel empty.
        slotState[slot] = 1;
        slotSample[slot] = sampleId;
    }

    /**
     * Drops negative sample ids and queues a play command carrying a volume of 100; the sound
     * starts only when the worker drains the queue.
     */
    static void playSample(int slot, int sampleId, int loopCount, int volume, int priority) {
        if (sampleId < 0) {
            return;
        }
        submitCommand(slot, QUEUE_PLAY_VOLUME, sampleId, priority, 100, loopCount);

    }

    /**
     * Synchronized with processQueue, which drains the same arrays. A full queue drops its oldest
     * entry. Pending entries of the same type are then cancelled, but for load and play only those
     * whose priority is at least the new one, so a new request replaces weaker ones. Entry k of
     * channel s begins at s*35 + k*5; for example, head 5 and count 3 on channel 1 write at ring
     * index wrapIndex(8) = 1, position 40.
     */
    private static synchronized void enqueue(int slot, int type, int param1, int param2, int param3, int param4) {
        if (ready == false) {
            return;
        }
        if (queueCount[slot] >= QUEUE_SIZE) {
            queueHead[slot] = wrapIndex(queueHead[slot] + 1);
            queueCount[slot] -= 1;
        }
        int pos = queueHead[slot];
        int count = queueCount[slot];
        int move = wrapIndex(pos + count);
        for (int i = 0; i < count; i++) {
            int pos2 = wrapIndex(move - i - 1) * 5 + slot * QUEUE_SIZE * 5 + 0;
            if (eventQueue[pos2] == type
                    && (type != QUEUE_PLAY_VOLUME && type != QUEUE_LOAD || eventQueue[(pos2 + 2)] >= param2)) {
                eventQueue[pos2] = 0;
            }
        }
        pos = slot * QUEUE_SIZE * 5 + move * 5;
        eventQueue[(pos + 0)] = type;
        eventQueue[(pos + 1)] = param1;
        eventQueue[(pos + 2)] = param2;
        eventQueue[(pos + 3)] = param3;
        eventQueue[(pos + 4)] = param4;
        queueCount[slot] += 1;
    }

    /**
     * entry[5] gets the count before removal, so a value above 0 means entry[0..4] holds a real
     * command.
     */
    private static void dequeue(int slot, int[] entry) {
        entry[5] = queueCount[slot];
        if (queueCount[slot] > 0) {
            int pos = queueHead[slot] * 5 + slot * QUEUE_SIZE * 5 + 0;

            System.arraycopy(eventQueue, pos, entry, 0, 5);

            queueHead[slot] = wrapIndex(queueHead[slot] + 1);

            queueCount[slot] -= 1;
        }
    }

    /**
     * Always builds a ready player with one copy.
     */
    static void loadSample(String path, int sampleId, boolean forPlayback) {
        loadSampleData(path, sampleId, true, 1);
    }

    /**
     * GameEngine.openSoundAlias prepares the source and GameEngine.fixedSlot returns the bytes,
     * with the type index left in GameEngine.readValue. If ready is false or no bytes come back,
     * nothing is stored.
     */
    static void loadSampleData(String path, int sampleId, boolean forPlayback, int copies) {
        if (ready == false || sampleId < 0) {
            return;
        }
        GameEngine.openSoundAlias(path);
        byte[] temp = GameEngine.fixedSlot(sampleId);
        int fileType = GameEngine.readValue;
        if (ready == false || temp == null || temp.length <= 0) {
            return;
        }
        sampleData[sampleId] = temp;
        sampleType[sampleId] = fileType;
        // Each sample caches a single Player, so it can play on only one channel at a time.
        sampleClips[sampleId] = new Player[1];
        for (int i = 0; i < 1; i++) {
            if (forPlayback) {
                sampleClips[sampleId][i] = MediaFactory.createFromStream(
                                new ByteArrayInputStream(sampleData[sampleId]),
                                GameEngine.getStringAt(sampleType[sampleId]));
                sampleClips[sampleId][i].realize();
                sampleClips[sampleId][i].prefetch();
                if (i == 0) {
                    // Once the prefetched player exists, the raw bytes are dropped; isLoaded then
                    // relies on the cached clip. Without forPlayback the bytes stay and loadSlot
                    // builds a player from them later.
                    sampleData[sampleId] = null;
                }
            }
        }
    }

    /**
     * Allocates per-channel state for 2 channels and 42 sample slots, sets every channel empty,
     * marks the system ready and starts the worker thread that drains the queues.
     */
    static void init(int audioCapability) {
        players = new Player[channelCount];
        sampleClips = new Player[42][];

        slotSample = new int[channelCount];
        slotTime = new int[channelCount];
        slotState = new int[channelCount];

        slotVolume = new int[channelCount];
        slotLoops = new int[channelCount];
        eventQueue = new int[70];
        queueHead = new int[channelCount];
        queueCount = new int[channelCount];
        command = new int[6];

        for (int i = 0; i < channelCount; i++) {
            slotSample[i] = -1;

            queueHead[i] = 0;
            queueCount[i] = 0;
        }
        sampleCount = 42;
        sampleData = new byte[sampleCount][];
        sampleType = new int[sampleCount];

        volume = 100;
        ready = true;

        instance = new SoundPlayer();
        thread = new Thread(instance);
        thread.start();


    }

    /**
     * Maps priority, volume and loop count onto the queue entry's second to fourth parameters.
     */
    private static void submitCommand(int slot, int type, int param1, int priority, int volume, int cur_loops) {
        enqueue(slot, type, param1, priority, volume, cur_loops);
    }

    /**
     * A sample counts as loaded if it has raw bytes or a first cached player.
     */
    static boolean isLoaded(int id) {
        if ((sampleData != null && id < sampleData.length && sampleData[id] != null)
                || (sampleClips != null && id < sampleClips.length && sampleClips[id] != null && sampleClips[id][0] != null)) {
            return true;
        }
        return false;
    }

    /**
     * Channels are released before ready is cleared, because releaseSlot does nothing when not
     * ready. Setting thread to null makes run exit after its current sleep.
     */
    static synchronized void release() {
        stopAllSlots();

        for (int i = 0; i < channelCount; i++) {
            releaseSlot(i);
        }
        players = null;

        ready = false;
        for (int i = 0; i < sampleCount; i++) {
            sampleData[i] = null;
        }
        sampleData = null;
        sampleType = null;
        for (int i = 0; i < sampleCount; i++) {
            if (sampleClips[i] != null) {
                for (int j = 0; j < sampleClips[i].length; j++) {
                    if (sampleClips[i][j] != null) {
                        sampleClips[i][j].close();
                    }
                    sampleClips[i][j] = null;
                }
                sampleClips[i] = null;
            }
        }
        slotSample = null;
        slotTime = null;
        slotState = null;

        slotVolume = null;
        slotLoops = null;


        thread = null;

        eventQueue = null;
        queueHead = null;
        queueCount = null;
        command = null;

    }

    /**
     * Closes the sample's cached players and empties every channel that held the sample, so
     * processQueue will not use a closed player.
     */
    static void unloadSample(int i) {
        if (ready == false || i < 0) {
            return;
        }
        sampleData[i] = null;
        if (sampleClips != null && sampleClips[i] != null) {
            for (int j = 0; j < sampleClips[i].length; j++) {
                if (sampleClips[i][j] != null) {
                    sampleClips[i][j].close();
                }
                sampleClips[i][j] = null;
            }
        }
        sampleClips[i] = null;
        for (int j = 0; j < channelCount; j++) {
            if (i == (ready && slotSample != null ? slotSample[j] : -1)) {
                slotState[j] = 0;
                players[j] = null;
            }
        }
    }

    /**
     * Restarts the worker only when it has died after init; after release, thread is null and
     * nothing is started.
     */
    static void ensureThread() {
        if (thread != null && thread.isAlive() == false) {
            thread = new Thread(instance);
            thread.start();
        }
    }

    /**
     * Queues a release, which stops the channel and empties it.
     */
    static final void stopSlot(int slot) {
        submitCommand(slot, QUEUE_RELEASE, -1, -1, -1, -1);
    }

    /**
     * Stops every channel; while GameEngine.suspended is set, the queue is also drained on the
     * calling thread. Any exception is swallowed.
     */
    static void flush() {
        try {
            stopAllSlots();
            if (GameEngine.suspended) {
                processQueue();
            }

        } catch (Exception _ex) {
        }
    }

    /**
     * Queues QUEUE_STOP, which leaves the channel in state 1, so QUEUE_RESUME, which needs state
     * 3, will not restart it.
     */
    static final void pauseSlot(int s) {
        submitCommand(s, QUEUE_STOP, -1, -1, -1, -1);
    }

    // Initialize members to sensible defaults
    private void reset() {
        this.gain = 0;
        this.pan = 0;
        sequenceId = noValue;
        trackIndex = 0;
        bank = null;
        mode = 0;
        tickCarry = 0;
        repeatsLeft = 1;
        slotGroup = -1;
        finished = true;
        soundId = -1;
        extraParam = -1;
    }

    // Reset the master volume to its default
    static void resetVolume(int i) {
        if (ready == false) {
            return;
        }
        volume = 100;
        for (int j = 0; j < channelCount; j++) {
            try {
                int value = slotVolume[j];
                if (ready && players[j] != null) {
                    // the volume is not applied to the player
                }
            } catch (Exception _ex) {
                return;
            }
        }

    }

    /**
     * Each channel first pulls one command. If one is waiting and the channel is marked playing
     * but its player has stopped, the channel drops to state 1, so loadSlot's priority guard no
     * longer protects a finished sound. Commands then run until the queue is empty, and an
     * exception in one command is swallowed so the rest still run.
     */
    private static synchronized void processQueue() {
        if (ready && busy == false) {
            busy = true;
            for (int s = 0; s < channelCount; s++) {
                dequeue(s, command);
                if (command[5] > 0) {
                    if (slotState[s] == 2) {
                        boolean isPlaying = false;
                        try {
                            isPlaying = isPlaying(s);
                        } catch (Exception _ex) {
                        }
                        if (!isPlaying) {
                            slotState[s] = 1;
                        }
                    }
                    while (command[5] > 0) {
                        try {
                            switch (command[0]) {
                                case 0:
                                    break;
                                case QUEUE_LOAD:
                                    loadSlot(s, command[1], command[2]);
                                    break;
                                case QUEUE_RELEASE:
                                    releaseSlot(s);
                                    break;
                                case QUEUE_PLAY_VOLUME: {
                                    int sid = command[1];
                                    int vol = command[3];
                                    int cur_loops = command[4];
                                    int pri = command[2];
                                    // While GameEngine.suspended is set, play commands are
                                    // discarded rather than kept for later.
                                    if (GameEngine.suspended == false) {
                                        loadSlot(s, sid, pri);
                                        if (GameEngine.suspended == false && (slotState[s] == 1) && players[s] != null) {
                                            // A loop count of 0 becomes -1, which makes the Player
                                            // loop forever.
                                            if (cur_loops == 0) {
                                                players[s].setLoopCount(-1);
                                            } else {
                                                players[s].setLoopCount(cur_loops);
                                            }
                                            // Rewinding to 0 makes a reused cached clip start from
                                            // the beginning.
                                            players[s].setMediaTime(0L);
                                            players[s].start();
                                            slotState[s] = 2;
                                            slotVolume[s] = vol;
                                            slotLoops[s] = cur_loops;
                                            slotTime[s] = pri;
                                            slotSample[s] = sid;
                                        }
                                    }
                                }
                                break;
                                case QUEUE_STOP:
                                    if (players[s] != null) {
                                        players[s].stop();
                                        slotState[s] = 1;
                                    }
                                    break;
                                case QUEUE_PAUSE:
                                    if (slotState[s] == 2 && players[s] != null) {
                                        players[s].stop();
                                        slotState[s] = 3;
                                    }
                                    break;
                                case QUEUE_RESUME:
                                    if (slotState[s] == 3 && players[s] != null) {
                                        players[s].start();
                                        slotState[s] = 2;
                                    }
                                    break;
                            }

                        } catch (Exception _ex) {
                        }

                        dequeue(s, command);
                    }
                }
            }
            busy = false;
        }
    }

    /**
     * True only while the system is ready, the index is a channel, and its player is in the
     * STARTED state.
     */
    protected static boolean isPlaying(int i) {
        return (ready
                && i < channelCount
                && players[i] != null
                && players[i].getState() == Player.STARTED);
    }

    /**
     * Returns the first cached clip of the sample that no channel is playing. A channel that holds
     * the clip while idle is released, so the clip can move to the new channel. Returns null when
     * the sample has no cache or every clip is busy.
     */
    private static final Player findFreeClip(int sampleId) {
        if (sampleClips[sampleId] == null) {
            return null;
        }
        Player[] arr = sampleClips[sampleId];
        for (int i = 0; i < arr.length; i++) {
            Player c = arr[i];
            boolean found = false;
            for (int j = 0; j < players.length; j++) {
                try {
                    if (players[j] == c) {
                        if (isPlaying(j)) {
                            found = true;
                        } else {
                            releaseSlot(j);
                        }
                    }
                } catch (Exception _ex) {
                }
            }
            if (found == false) {
                return c;
            }
        }
        return null;
    }

    /**
     * Queues a stop on each channel; while GameEngine.suspended is set, the queue is drained at
     * once.
     */
    private static void stopAllSlots() {
        for (int i = 0; i < channelCount; i++) {
            pauseSlot(i);
        }
        if (GameEngine.suspended) {
            processQueue();
        }

    }

    /**
     * Folds any int into 0..6, e.g. 9 becomes 2 and -1 becomes 6.
     */
    private static final int wrapIndex(int index) {
        while (index >= QUEUE_SIZE) {
            index -= QUEUE_SIZE;
        }
        while (index < 0) {
            index += QUEUE_SIZE;
        }
        return index;
    }

    /**
     * Closes the player only when it is not a cached clip (no sample id, or no cache for it), so
     * cached clips stay open for reuse.
     */
    private static void releaseSlot(int slot) {
        if (ready == false) {
            return;
        }
        if (players[slot] != null) {
            players[slot].stop();

            int sid = slotSample[slot];

            if (sid < 0 || sampleClips[sid] == null) {
                players[slot].close();
            }
            players[slot] = null;
        }
        slotState[slot] = 0;
        slotSample[slot] = -1;
    }

    // Get the index of the track's current sprite
    final int getTrackValue() {
        // Gives -1 when there is no bank or no sequence set.
        return bank != null && sequenceId != noValue ? bank.getEntryPart(sequenceId, trackIndex)
                : -1;
    }

    // Advance sequence position across ticks
    final void advance(int ticksElapsed) {
        // Each frame lasts bank.getEntryValue × tickScale ticks. The loop steps frames while
        // tickCarry covers the current delay; after the last frame it wraps to frame 0 and counts
        // down repeatsLeft, ending at 0, while a negative repeatsLeft loops forever. New ticks are
        // added after the stepping, so they count toward the next call. Example: a delay of 2
        // gives 80; a carry of 100 steps one frame and leaves 20 before ticksElapsed is added. A
        // frame with delay 0 stops the stepping.
        if (finished || sequenceId < 0) {
            return;
        }
        int nextDelay = (sequenceId >= 0 ? bank.getEntryValue(sequenceId, trackIndex) : 0)
                * tickScale;
        if (nextDelay == 0) {
            return;
        }
        while (tickCarry >= nextDelay) {
            tickCarry -= nextDelay;
            if (trackIndex < bank.getEntryType(sequenceId) - 1) {
                trackIndex++;
            } else {
                if (repeatsLeft == 0) {
                    finished = true;
                    break;
                }
                if (repeatsLeft > 0) {
                    repeatsLeft--;
                }
                trackIndex = 0;
            }
            nextDelay = (sequenceId >= 0 ? bank.getEntryValue(
                    sequenceId, trackIndex) : 0)
                    * tickScale;
            if (nextDelay == 0) {
                break;
            }
        }
        tickCarry += ticksElapsed;
    }

    // Set what sequence the player will be playing
    final void setSequence(int id, int times) {
        // Restarts only when the sequence has finished or the id changes, so repeated calls with
        // the running id keep its position.
        if (finished || id != sequenceId) {
            sequenceId = id;
            if (sequenceId >= 0) {
                int j = -1;

                j = bank.getEntryType(sequenceId);

                int temp = 0;
                while (temp > j) {
                    temp -= j;
                }
                // trackIndex begins at 0 for any sequence with a non-negative entry count.
                trackIndex = temp;

                tickCarry = 0;
            }
            // times 1 gives repeatsLeft 0, a single pass; times 0 or less makes it negative, so
            // the sequence loops and isFinished stays false.
            repeatsLeft = times - 1;
            finished = false;
        }
    }

    // Call a function used to query whether the player completed the sequence
    final boolean isFinished() {
        // No sequence counts as finished, and an endless sequence (repeatsLeft negative) never
        // does.
        return (sequenceId < 0) ? true : (repeatsLeft < 0) ? false
                : finished;
    }

    // Draw the player to the current presentation surface
    final void apply() {
        if (sequenceId < 0) {
            return;
        }
        // A soundId of -1 or 100 skips effect 13, and then extraParam alone sets up effect 12.
        if (soundId != -1 && soundId != 100) {
            GameEngine.setEffectFlag(13, false);
            GameEngine.setAlphaOverride(soundId);
            if (extraParam != -1) {
                int param = extraParam;
                GameEngine.effectParams[13][2] = param;
            }
        } else if (extraParam != -1) {
            GameEngine.setEffectFlag(12, false);
            int param = extraParam;
            GameEngine.effectParams[12][1] = param;
        }
        // A set slotGroup makes the bank draw with that layer, and the previous layer is restored
        // afterwards.
        if (slotGroup != -1) {
            int tmp = bank.getCurrentLayer();
            bank.setCurrentLayer(slotGroup);
            bank.drawEntry(GameEngine.currentGraphics, sequenceId,
                    trackIndex, gain, pan, 0, 0, 0);
            bank.setCurrentLayer(tmp);
        } else {
            bank.drawEntry(GameEngine.currentGraphics, sequenceId,
                    trackIndex, gain, pan, 0, 0, 0);
        }
        GameEngine.effectMask &= ~0x1f7e0;
    }

    public final void run() {
        // The worker drains the queues every 40 ms until release sets thread to null;
        // interruptions are ignored.
        while (thread != null) {
            processQueue();
            try {
                Thread.sleep(40L);
            } catch (Exception _ex) {
            }
        }
    }
}
