/*
 * Combines a per-instance frame-sequence player with a static, queued sound system of 2 channels
 * and 42 sound slots. Callers post commands through playSound and stopChannel into a per-channel
 * ring. A thread started by initialize calls processQueue every 40 ms to drain each ring and drive
 * the players, and stopAll also drains at once while GameCore.suspended is set. loadSoundData
 * stores a sound either as raw bytes, which playChannel turns into a player on first use, or as a
 * preloaded player in loadedPlayers. initialize must run before any other static call, since the
 * static methods depend on active, and release stops the thread by nulling it. Instances step
 * through a TileMap sequence with advance and paint it with playCurrent.
 */
package com.solsatra.android.GAND.GloftMPL3.S240x320;

import java.io.ByteArrayInputStream;

final class SoundMixer implements Runnable
{

    int offsetX;
    int offsetY;
    int sequenceId;
    int frameIndex;
    TileMap sequence;
    int state;
    /**
     * Time banked toward the current frame, in the same units as advance's delta.
     */
    private int elapsed;
    /**
     * Replays left after the current pass: 0 means this pass is the last, and a negative value
     * means the sequence repeats forever.
     */
    private int loopsLeft;
    private boolean finished;
    int groupId;
    private int effectId;
    private int volumeLevel;
    public static int unsetValue = -1;
    /**
     * Multiplier applied to each TileMap frame time to get a duration that advance compares with
     * elapsed.
     */
    private static int frameDuration = 40;
    private static int channelCount = 2;
    private static javax.microedition.e.i players[];
    private static javax.microedition.e.i loadedPlayers[];
    /**
     * Slot of the sound attached to each channel, or -1 when the channel is empty.
     */
    private static int channelSounds[];
    /**
     * Priority of the sound last started by command 3 on each channel; playChannel compares new
     * priorities against it.
     */
    private static int channelPositions[];
    /**
     * Per-channel state: 0 after releaseChannel, 1 once a player is attached or stopped, 2 after
     * command 3 runs it, and 3 after command 5. processQueue and playChannel branch on these
     * values.
     */
    private static int channelStates[];
    /**
     * Holds command[3] of the last sound started, which playSound always sets to 100.
     */
    private static int channelLoops[];
    private static int channelModes[];
    private static int queueHead[];
    private static int queueCount[];
    /**
     * Scratch buffer for popCommand: five command fields, plus at index 5 the queue count seen
     * before the pop.
     */
    private static int currentCommand[];
    // each channel owns a ring of 7 queued commands, 5 ints per command
    private static int commandQueue[];
    private static boolean paused = false;
    private static int slotCount;
    /**
     * Raw sound bytes per slot, kept until a player is built from them; pendingSizes holds the
     * matching GameCore entry type.
     */
    private static byte pendingData[][];
    private static int pendingSizes[];
    private static int bufferLimit;
    private static boolean active;
    private static SoundMixer instance;
    private static Thread thread;
    /**
     * Keeps processQueue from re-entering itself.
     */
    private static boolean busy;
    private static short adpcmIndexTable[] = {
        -1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8
    };
    /**
     * 89 step sizes rising from 7 to 32767.
     */
    private static short adpcmStepTable[] = {
        7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 
        19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 
        50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 
        130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 
        337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 
        876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 
        2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 
        5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 
        15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767
    };

    private void initDefaults()
    {
        offsetX = 0;
        offsetY = 0;
        sequenceId = unsetValue;
        frameIndex = 0;
        sequence = null;
        state = 0;
        elapsed = 0;
        loopsLeft = 1;
        groupId = -1;
        finished = true;
        effectId = -1;
        volumeLevel = -1;
    }

    SoundMixer()
    {
        initDefaults();
    }

    SoundMixer(TileMap tileMap, int x, int y)
    {
        initDefaults();
        offsetX = x;
        offsetY = y;
        sequence = tileMap;
        // setSequence(unsetValue, -1) leaves sequenceId at -1 but sets finished to false and
        // loopsLeft to -2, so nothing is drawn until a real id is set.
        if(tileMap != null)
            setSequence(unsetValue, -1);
        else
            sequenceId = unsetValue;
    }

    /**
     * Detaches the channel's player and marks the channel empty. g() is skipped while
     * loadedPlayers holds a player for the channel's sound, so preloaded entries are not passed to
     * g() here.
     */
    private static void releaseChannel(int channel)
    {
        if(!active)
            return;
        if(players[channel] != null)
        {
            players[channel].e();
            if(channelSounds[channel] < 0 || loadedPlayers[channelSounds[channel]] == null)
                players[channel].g();
            players[channel] = null;
        }
        channelStates[channel] = 0;
        channelSounds[channel] = -1;
    }

    /**
     * True only while active, for an existing channel whose player's i() returns 400; processQueue
     * uses a false result to take a channel out of state 2.
     */
    protected static boolean isChannelReady(int channel)
    {
        return active && channel < channelCount && players[channel] != null && players[channel].i() == 400;
    }

    /**
     * Attaches the player for a sound to a channel and moves the channel to state 1. It returns
     * early when the channel is in state 2 with a stored priority below the new one (stored 1, new
     * 3, for example). It also returns early when the same sound is already attached in a non-zero
     * state. It uses the preloaded player if there is one, otherwise builds one from pendingData;
     * with neither, the channel stays released.
     */
    private static void playChannel(int channel, int sound, int priority)
    {
        if(channelStates[channel] == 2 && channelPositions[channel] < priority)
            return;
        if(channelSounds[channel] == sound && channelStates[channel] != 0)
            return;
        int previous = channelSounds[channel];
        releaseChannel(channel);
        players[channel] = loadedPlayers[sound];
        if(players[channel] == null)
        {
            if(pendingData[sound] == null)
                return;
            else
                players[channel] = javax.microedition.e.e.a(new ByteArrayInputStream(pendingData[sound]), GameCore.getContentType(pendingSizes[sound]));
        }
        if(players[channel] == null)
            return;
        channelStates[channel] = 1;
        channelSounds[channel] = sound;
        if(previous < 0 || previous >= slotCount)
            return;
        // stop the sound that was on this channel if its preloaded player is still running
        if(((int) (active ? previous >= 0 && previous < slotCount ? loadedPlayers == null || loadedPlayers[previous] == null ? -1 : loadedPlayers[previous].i() : -1 : -1)) == 400)
            loadedPlayers[previous].e();
    }

    /**
     * Folds index into 0..6 by steps of 7, to match the 7-slot ring: 9 becomes 2, and -1 becomes
     * 6.
     */
    private static final int wrapIndex(int index)
    {
        do
            if(index < 7)
                break;
        while((index -= 7) >= 0);
        do
        {
            if(index >= 0)
                break;
        } while((index += 7) < 7);
        return index;
    }

    /**
     * Appends a five-int command to the channel's ring, holding the same class lock as
     * processQueue. A ring that already holds 7 entries drops its oldest one by advancing the
     * head.
     */
    private static synchronized void insertCommand(int channel, int command, int sound, int priority, int volume, int loopCount)
    {
        if(!active)
            return;
        if(queueCount[channel] >= 7)
        {
            queueHead[channel] = wrapIndex(queueHead[channel] + 1);
            queueCount[channel]--;
        }
        int head = queueHead[channel];
        int count = queueCount[channel];
        int tail = wrapIndex(head + count);
        // clear queued commands of the same type that the new one supersedes
        for(int n = 0; n < count; n++)
        {
            // Walks backward from the newest entry; slot k of channel c starts at c * 35 + k * 5,
            // so channel 1, slot 3 starts at 50. A match of the same type is overwritten with 0,
            // the no-op code, but types 1 and 3 are cleared only when their queued priority is at
            // least the new one.
            int offset = wrapIndex((tail - n) - 1) * 5 + channel * 7 * 5;
            if(commandQueue[offset] == command && (command != 3 && command != 1 || commandQueue[offset + 2] >= priority))
                commandQueue[offset] = 0;
        }

        int slot = channel * 7 * 5 + tail * 5;
        commandQueue[slot] = command;
        commandQueue[slot + 1] = sound;
        commandQueue[slot + 2] = priority;
        commandQueue[slot + 3] = volume;
        commandQueue[slot + 4] = loopCount;
        queueCount[channel]++;
    }

    private static void enqueueCommand(int channel, int command, int sound, int priority, int volume, int loopCount)
    {
        insertCommand(channel, command, sound, priority, volume, loopCount);
    }

    /**
     * Copies the head command into command[0..4] and advances the head. command[5] receives the
     * count from before the pop, so a caller sees 0 only once the ring was already empty.
     */
    private static void popCommand(int channel, int command[])
    {
        command[5] = queueCount[channel];
        if(queueCount[channel] > 0)
        {
            int offset = queueHead[channel] * 5 + channel * 7 * 5;
            System.arraycopy(commandQueue, offset, command, 0, 5);
            queueHead[channel] = wrapIndex(queueHead[channel] + 1);
            queueCount[channel]--;
        }
    }

    /**
     * Runs on the mixer thread, and also from stopAll while suspended. The class lock and the busy
     * flag keep it from overlapping itself or insertCommand.
     */
    private static synchronized void processQueue()
    {
        if(!active || busy)
            return;
        busy = true;
        for(int channel = 0; channel < channelCount; channel++)
        {
            popCommand(channel, currentCommand);
            if(currentCommand[5] > 0)
            {
                // A channel left in state 2 whose player no longer reports 400 goes back to state
                // 1, so playChannel's priority check stops holding that channel.
                if(channelStates[channel] == 2)
                {
                    boolean ready = false;
                    try
                    {
                        ready = isChannelReady(channel);
                    }
                    catch(Exception e) { }
                    if(!ready)
                        channelStates[channel] = 1;
                }
                // Drains every queued command for this channel in one pass; entries with code 0
                // are those insertCommand cleared.
                while(currentCommand[5] > 0) 
                {
                    try
                    {
                        switch(currentCommand[0])
                        {
                        case 0:
                            break;

                        case 1:
                            playChannel(channel, currentCommand[1], currentCommand[2]);
                            break;

                        case 2:
                            releaseChannel(channel);
                            break;

                        case 3:
                            int sound = currentCommand[1];
                            int priority = currentCommand[2];
                            int loopCount = currentCommand[4];
                            int volume = currentCommand[3];
                            // While GameCore.suspended is set, a play command is consumed without
                            // effect.
                            if(!GameCore.suspended)
                            {
                                playChannel(channel, sound, priority);
                                if(!GameCore.suspended && channelStates[channel] == 1 && players[channel] != null)
                                {
                                    // A loopCount of 0 is passed to a() as -1; any other count is
                                    // passed unchanged.
                                    if(loopCount == 0)
                                        players[channel].a(-1);
                                    else
                                        players[channel].a(loopCount);
                                    players[channel].a(0L);
                                    players[channel].d();
                                    channelStates[channel] = 2;
                                    channelLoops[channel] = volume;
                                    channelModes[channel] = loopCount;
                                    channelPositions[channel] = priority;
                                    channelSounds[channel] = sound;
                                }
                            }
                            break;

                        case 4:
                            if(players[channel] != null)
                            {
                                players[channel].e();
                                channelStates[channel] = 1;
                            }
                            break;

                        // Commands 5 and 6 toggle a channel between states 2 and 3, and each acts
                        // only from the other state.
                        case 5:
                            if(channelStates[channel] == 2 && players[channel] != null)
                            {
                                players[channel].e();
                                channelStates[channel] = 3;
                            }
                            break;

                        case 6:
                            if(channelStates[channel] == 3 && players[channel] != null)
                            {
                                players[channel].d();
                                channelStates[channel] = 2;
                            }
                            break;
                        }
                    }
                    catch(Exception e) { }
                    popCommand(channel, currentCommand);
                }
            }
        }

        busy = false;
    }

    /**
     * Queues stop command 4 on each channel. The queue is drained at once only while
     * GameCore.suspended is set; otherwise the thread handles it on its next 40 ms pass.
     */
    private static void stopAll()
    {
        for(int i = 0; i < channelCount; i++)
            stopChannel(i);

        if(GameCore.suspended)
            processQueue();
    }

    /**
     * Drops both the raw bytes and the preloaded player of a slot, calling g() on the player. Any
     * channel holding that sound returns to state 0 with no player.
     */
    static void unloadSound(int sound)
    {
        if(!active || sound < 0)
            return;
        pendingData[sound] = null;
        if(loadedPlayers != null && loadedPlayers[sound] != null)
            loadedPlayers[sound].g();
        loadedPlayers[sound] = null;
        for(int j = 0; j < channelCount; j++)
            if(sound == (active && channelSounds != null ? channelSounds[j] : -1))
            {
                channelStates[j] = 0;
                players[j] = null;
            }

    }

    /**
     * Negative slots are ignored. unused is not read, and the volume field is always 100.
     */
    static void playSound(int channel, int sound, int loopCount, int unused, int priority)
    {
        if(sound >= 0)
            enqueueCommand(channel, 3, sound, priority, 100, loopCount);
    }

    static final void stopChannel(int channel)
    {
        enqueueCommand(channel, 4, -1, -1, -1, -1);
    }

    /**
     * Restarts the mixer thread only when one was created and has ended. After release the thread
     * field is null, so nothing restarts.
     */
    static void resumeThread()
    {
        if(thread != null && !thread.isAlive())
        {
            thread = new Thread(instance);
            thread.start();
        }
    }

    static void resetBuffers(int unused)
    {
        if(!active)
            return;
        bufferLimit = 100;
        for(int j = 0; j < channelCount; j++)
            try
            {
                int volume = channelLoops[j];
                if(active && players[j] != null)
                    try
                    {
                        javax.microedition.e.i channelPlayers[] = players;
                    }
                    catch(Exception e) { }
            }
            catch(Exception e)
            {
                return;
            }

    }

    /**
     * Allocates state for 2 channels and 42 slots and starts the thread that calls processQueue.
     * The per-channel arrays are sized 2 to match channelCount, and commandQueue's 70 ints equal 2
     * * 7 * 5.
     */
    static void initialize(int unused)
    {
        players = new javax.microedition.e.i[2];
        loadedPlayers = new javax.microedition.e.i[42];
        channelSounds = new int[2];
        channelPositions = new int[2];
        channelStates = new int[2];
        channelLoops = new int[2];
        channelModes = new int[2];
        commandQueue = new int[70];
        queueHead = new int[2];
        queueCount = new int[2];
        currentCommand = new int[6];
        for(int j = 0; j < channelCount; j++)
        {
            channelSounds[j] = -1;
            queueHead[j] = 0;
            queueCount[j] = 0;
        }

        slotCount = 42;
        pendingData = new byte[slotCount][];
        pendingSizes = new int[slotCount];
        bufferLimit = 100;
        active = true;
        instance = new SoundMixer();
        thread = new Thread(instance);
        thread.start();
    }

    /**
     * True if the slot has raw bytes waiting or holds a preloaded player; false before initialize,
     * and false after release clears both.
     */
    static boolean isLoaded(int sound)
    {
        if(pendingData != null && sound < pendingData.length && pendingData[sound] != null)
            return true;
        return loadedPlayers != null && sound < loadedPlayers.length && loadedPlayers[sound] != null;
    }

    /**
     * Always preloads; the boolean argument is not read.
     */
    static void loadSound(String file, int sound, boolean unused)
    {
        loadSoundData(file, sound, true, 1);
    }

    /**
     * Reads entry sound from the pack named by file, and takes lastEntryType right after
     * readPackEntry as that slot's type. With preload, the bytes become a player in loadedPlayers,
     * b() and c() are called on it, and the bytes are dropped. Without preload, the bytes wait in
     * pendingData for playChannel. Missing or empty data leaves the slot unchanged.
     */
    static void loadSoundData(String file, int sound, boolean preload, int unused)
    {
        if(!active || sound < 0)
            return;
        GameCore.openPack(file);
        byte data[] = GameCore.readPackEntry(sound);
        int type = GameCore.lastEntryType;
        if(active)
            if(data != null && data.length > 0)
            {
                pendingData[sound] = data;
                pendingSizes[sound] = type;
                if(preload)
                {
                    loadedPlayers[sound] = javax.microedition.e.e.a(new ByteArrayInputStream(pendingData[sound]), GameCore.getContentType(pendingSizes[sound]));
                    loadedPlayers[sound].b();
                    loadedPlayers[sound].c();
                    pendingData[sound] = null;
                }
            }
    }

    /**
     * Queues a stop on every channel and drains the queue immediately while suspended; any
     * exception is swallowed.
     */
    static void updateChannels()
    {
        try
        {
            stopAll();
            if(GameCore.suspended)
                processQueue();
        }
        catch(Exception e) { }
    }

    /**
     * Channels are released before active becomes false, because releaseChannel does nothing once
     * active is false. Setting thread to null makes run's loop exit at its next check.
     */
    static void release()
    {
        stopAll();
        for(int i = 0; i < channelCount; i++)
            releaseChannel(i);

        players = null;
        active = false;
        for(int j = 0; j < slotCount; j++)
            pendingData[j] = null;

        pendingData = null;
        pendingSizes = null;
        for(int k = 0; k < slotCount; k++)
        {
            if(loadedPlayers[k] != null)
                loadedPlayers[k].g();
            loadedPlayers[k] = null;
        }

        channelSounds = null;
        channelPositions = null;
        channelStates = null;
        channelLoops = null;
        channelModes = null;
        thread = null;
        commandQueue = null;
        queueHead = null;
        queueCount = null;
        currentCommand = null;
    }

    /**
     * Returns sequence.getFrameModule for the current frame, or -1 when no sequence is set.
     */
    final int getCurrentDuration()
    {
        if(sequence != null && sequenceId != unsetValue)
            return sequence.getFrameModule(sequenceId, frameIndex);
        else
            return -1;
    }

    /**
     * Steps frames while elapsed covers the current frame's duration, getFrameTime times 40. A
     * frame time of 2 gives 80, so elapsed 100 moves one frame and keeps 20. delta is added only
     * after the loop, so it counts toward the next call. A zero duration stops stepping, so the
     * loop cannot spin.
     */
    final void advance(int delta)
    {
        if(finished || sequenceId < 0)
            return;
        int duration = 0;
        if(sequenceId >= 0)
            duration = sequence.getFrameTime(sequenceId, frameIndex) * frameDuration;
        if(duration == 0)
            return;
        while(elapsed >= duration)
        {
            elapsed -= duration;
            if(frameIndex < sequence.getFrameCount(sequenceId) - 1)
                frameIndex++;
            else
            if(loopsLeft == 0)
            {
                finished = true;
                break;
            } else
            {
                // A negative loopsLeft is never decremented, so such a sequence wraps forever.
                if(loopsLeft > 0)
                    loopsLeft--;
                frameIndex = 0;
            }
            duration = sequenceId >= 0 ? sequence.getFrameTime(sequenceId, frameIndex) * frameDuration : 0;
            if(duration == 0)
                break;
        }

        elapsed += delta;
    }

    final void setSequence(int id, int loops)
    {
        // Restarts only when the current run has finished or the id changes, so calling this every
        // frame with the same id keeps progress.
        if(finished || id != sequenceId)
        {
            sequenceId = id;
            if(sequenceId >= 0)
            {
                int frameCount = -1;
                if(sequenceId >= 0)
                    frameCount = sequence.getFrameCount(sequenceId);
                int start;
                // With a non-negative frame count the loop body never runs, so playback starts at
                // frame 0.
                for(start = 0; start > frameCount; start -= frameCount);
                frameIndex = start;
                elapsed = 0;
            }
            // loops = 1 gives loopsLeft = 0, a single pass; loops of 0 or less gives a negative
            // value and endless repetition.
            loopsLeft = loops - 1;
            finished = false;
        }
    }

    /**
     * No sequence counts as done, and an endless sequence (negative loopsLeft) never does.
     */
    final boolean isSequenceDone()
    {
        if(sequenceId < 0)
            return true;
        if(loopsLeft < 0)
            return false;
        return finished;
    }

    /**
     * Before painting, sets GameCore effect 12 with volumeLevel when effectId is -1 or 100, and
     * otherwise effect 13 with effectId as its type. A volumeLevel of -1 leaves the effect
     * parameter untouched.
     */
    final void playCurrent()
    {
        if(sequenceId >= 0)
        {
            if(effectId == -1 || effectId == 100)
            {
                if(volumeLevel != -1)
                {
                    GameCore.setEffect(12, false);
                    int i = volumeLevel;
                    GameCore.effectParams[12][1] = i;
                }
            } else
            {
                GameCore.setEffect(13, false);
                GameCore.setEffectType(effectId);
                if(volumeLevel != -1)
                {
                    int j = volumeLevel;
                    GameCore.effectParams[13][2] = j;
                }
            }
            if(groupId != -1)
            {
                // Swaps in groupId's palette only for this paint and restores the previous palette
                // afterwards.
                int palette = sequence.getPalette();
                sequence.setPalette(groupId);
                sequence.paintFrame(GameCore.graphics, sequenceId, frameIndex, offsetX, offsetY, 0, 0, 0);
                sequence.setPalette(palette);
            } else
            {
                sequence.paintFrame(GameCore.graphics, sequenceId, frameIndex, offsetX, offsetY, 0, 0, 0);
            }
            GameCore.renderFlags &= ~0x1f7e0;
        }
    }

    /**
     * Mixer thread loop: drains the queue every 40 ms until release sets thread to null.
     */
    public final void run()
    {
        do
        {
            if(thread == null)
                break;
            processQueue();
            try
            {
                Thread.sleep(40L);
            }
            catch(Exception e) { }
        } while(true);
    }

}
