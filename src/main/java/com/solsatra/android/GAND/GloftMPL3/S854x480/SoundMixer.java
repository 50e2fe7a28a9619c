/*
 * Plays sampled sounds on four channels through a command queue, and separately steps and draws
 * one Sprite sequence per instance. Static callers post commands into a per-channel ring of seven
 * five-int entries. A background thread started by init drains these every 40 ms and drives cached
 * or newly created media players. init must run first: posts, loads and releases made before it do
 * nothing. Each instance keeps its own part index and loop count, which advance updates and render
 * draws.
 */
package com.solsatra.android.GAND.GloftMPL3.S854x480;

import java.io.ByteArrayInputStream;

final class SoundMixer implements Runnable
{
	int startOffset;
	int itemIndex;
	int restoreIndex;
	private int elapsedTicks;
	private int loopsLeft;
	private boolean ended;
	private int pendingParam;
	private int pendingEffect;
	int posX;
	int posY;
	Sprite sequence;
	int sequenceId;

	private static int tickScale;
	public static int emptyIndex;
	private static int channelCount;
	private static int mixRate;
	private static boolean initialized;
	private static volatile boolean processing;
	private static boolean paused;
	private static int slotCount;
	private static byte[][] slotData;
	private static int[] slotSampleRate;
	private static javax.microedition.sound.Player[] activePlayers;
	private static javax.microedition.sound.Player[] slotPlayers;
	private static int[] activeSlot;
	/**
	 * Priority of the sound playing on each channel; a smaller value wins in activateSlot.
	 */
	private static int[] activeTime;
	/**
	 * Per-channel state: 0 no player, 1 player ready or stopped, 2 playing, 3 paused.
	 */
	private static int[] activeState;
	private static int[] pendingLoops;
	private static int[] pendingVolume;
	/**
	 * The entry for channel c at ring position e starts at c*35 + e*5 and holds the opcode, the
	 * slot or volume, then three parameters; opcode 0 marks a superseded entry that
	 * processCommands skips.
	 */
	private static int[] eventQueue;
	private static int[] queueHead;
	private static int[] queueCount;
	private static int[] commandBuffer;
	private static Thread worker;
	private static SoundMixer task;
	private static short[] adpcmIndexTable;
	private static short[] adpcmStepTable;

	static
	{
		tickScale = 40;
		emptyIndex = -1;
		channelCount = 4;
		paused = false;
		adpcmIndexTable = new short[]{-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8};
		adpcmStepTable = new short[] {7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767};
	}

	SoundMixer()
	{
		reset();
	}

	SoundMixer(Sprite seq, int x, int y)
	{
		reset();
		posX = x;
		posY = y;
		sequence = seq;

		if (sequence != null)
			setSequence(emptyIndex, -1);
		else
			sequenceId = emptyIndex;
	}

	private static void activateSlot(int channel, int slot, int priority)
	{
		// A playing sound keeps the channel against requests with a larger priority value: while
		// playing at 2, a request at 5 is ignored and one at 1 takes over.
		if (activeState[channel] == 2 && activeTime[channel] < priority)
			return;

		// Re-requesting the slot already held leaves the existing player untouched.
		if (activeSlot[channel] == slot && activeState[channel] != 0)
			return;

		// Captured before releaseChannel, which resets activeSlot to -1.
		int prevSlot = activeSlot[channel];

		releaseChannel(channel);
		activePlayers[channel] = slotPlayers[slot];

		if (activePlayers[channel] == null)
		{
			if (slotData[slot] == null)
				return;

			// Without a cached player, the raw bytes are wrapped in a new player; releaseChannel
			// later closes it because no slot caches it.
			activePlayers[channel] = javax.microedition.media.Manager.createPlayer(new ByteArrayInputStream(slotData[slot]), projection.getContentType(slotSampleRate[slot]));
		}

		if (activePlayers[channel] != null)
		{
			activeState[channel] = 1;
			activeSlot[channel] = slot;

			// Stops the previous slot's cached player if it is still running.
			if (prevSlot >= 0 && prevSlot < slotCount && (initialized && prevSlot >= 0 && prevSlot < slotCount && slotPlayers != null && slotPlayers[prevSlot] != null ? slotPlayers[prevSlot].getState() : -1) == javax.microedition.sound.Player.STARTED)
				slotPlayers[prevSlot].stop();
		}
	}

	static void queuePlay(int channel, int slot, int priority, int playMode, int fadeInTime)
	{
		// Negative slots are ignored; priority and playMode are not passed on, and the fade value
		// is queued as the priority, with volume 100 and one loop.
		if (slot >= 0)
			postCommand(channel, 3, slot, fadeInTime, 100, 1);
	}

	private static synchronized void insertCommand(int channel, int opcode, int slotOrVolume, int param2, int param3, int param4)
	{
		if (!initialized)
			return;

		// A full ring drops its oldest entry to make room, so at most seven commands wait per
		// channel.
		if (queueCount[channel] >= 7)
		{
			queueHead[channel] = wrapIndex(queueHead[channel] + 1);
			queueCount[channel]--;
		}

		int tailIndex = queueHead[channel];
		int queueSize = queueCount[channel];
		int writePos = wrapIndex(tailIndex + queueSize);

		// drop queued commands of the same kind that this one supersedes
		for (int j = 0; j < queueSize; ++j)
		{
			int readPos = wrapIndex(writePos - j - 1);
			int offset = channel * 7 * 5 + readPos * 5;

			// For opcodes 1 and 3, an older entry is dropped only if its priority is at least the
			// new one: a queued play at priority 2 survives a new one at 4 but not one at 1. Other
			// opcodes always replace earlier entries of the same kind.
			if (eventQueue[offset] == opcode && (opcode != 3 && opcode != 1 || eventQueue[offset + 2] >= param2))
				eventQueue[offset] = 0;
		}

		int storePos = channel * 7 * 5 + writePos * 5;

		eventQueue[storePos] = opcode;
		eventQueue[storePos + 1] = slotOrVolume;
		eventQueue[storePos + 2] = param2;
		eventQueue[storePos + 3] = param3;
		eventQueue[storePos + 4] = param4;

		queueCount[channel]++;
	}

	private static synchronized void popCommand(int channel, int[] output)
	{
		// Index 5 receives the count before popping, so callers loop while it is positive; entries
		// 0-4 are valid only then.
		output[5] = queueCount[channel];

		if (queueCount[channel] > 0)
		{
			int commandSize = 5;
			int readPos = channel * 7 * commandSize + queueHead[channel] * commandSize;

			System.arraycopy(eventQueue, readPos, output, 0, commandSize);
			queueHead[channel] = wrapIndex(queueHead[channel] + 1);
			queueCount[channel]--;
		}
	}

	static void loadSample(String packName, int sampleIndex, boolean lazy, int unused)
	{
		if (!initialized || sampleIndex < 0)
			return;

		// lastEntryFormat is read right after readPackEntry and becomes the content type of the
		// entry just read.
		projection.openPack(packName);

		byte[] sampleData = projection.readPackEntry(sampleIndex);
		int sampleRate = projection.lastEntryFormat;

		if (!initialized || sampleData == null || sampleData.length <= 0)
			return;

		slotData[sampleIndex] = sampleData;
		slotSampleRate[sampleIndex] = sampleRate;

		slotPlayers[sampleIndex] = javax.microedition.media.Manager.createPlayer(new ByteArrayInputStream(slotData[sampleIndex]), projection.getContentType(slotSampleRate[sampleIndex]));
		slotPlayers[sampleIndex].realize();
		slotPlayers[sampleIndex].prefetch();
		// Once the prefetched player is cached, the bytes are dropped; isLoaded still reports true
		// through slotPlayers.
		slotData[sampleIndex] = null;
	}

	static void init(int maxSlots)
	{
		activePlayers = new javax.microedition.sound.Player[channelCount];
		slotPlayers = new javax.microedition.sound.Player[42];
		activeSlot = new int[channelCount];
		activeTime = new int[channelCount];
		activeState = new int[channelCount];
		pendingLoops = new int[channelCount];
		pendingVolume = new int[channelCount];
		eventQueue = new int[channelCount * 7 * 5];
		queueHead = new int[channelCount];
		queueCount = new int[channelCount];
		commandBuffer = new int[6];

		for (int j = 0; j < channelCount; ++j)
		{
			activeSlot[j] = -1;
			queueHead[j] = 0;
			queueCount[j] = 0;
		}

		slotCount = 42;
		slotData = new byte[slotCount][];
		slotSampleRate = new int[slotCount];

		mixRate = 100;
		// Set before the thread starts, so processCommands does not return early.
		initialized = true;
		task = new SoundMixer();
		worker = new Thread(task);
		worker.start();
	}

	private static void postCommand(int channel, int opcode, int slotOrVolume, int param1, int param2, int param3)
	{
		insertCommand(channel, opcode, slotOrVolume, param1, param2, param3);
	}

	static boolean isLoaded(int slot)
	{
		// True when either raw bytes or a prepared player is held; slots past the arrays count as
		// not loaded.
		return (slotData != null && slot < slotData.length && slotData[slot] != null) || (slotPlayers != null && slot < slotPlayers.length && slotPlayers[slot] != null);
	}

	static void resumeThread()
	{
		// Starts a new thread on the same task only when the old one has ended.
		if (worker != null && !worker.isAlive())
		{
			worker = new Thread(task);
			worker.start();
		}
	}

	static void releaseSlot(int slot)
	{
		if (!initialized || slot < 0)
			return;

		slotData[slot] = null;

		if (slotPlayers != null && slotPlayers[slot] != null)
			slotPlayers[slot].close();

		slotPlayers[slot] = null;

		// Channels using this slot lose their player reference; that player was already closed
		// above.
		for (int ch = 0; ch < channelCount; ++ch)
		{
			if (slot == getActiveSlot(ch))
			{
				activeState[ch] = 0;
				activePlayers[ch] = null;
			}
		}
	}

	static void stopAll()
	{
		try
		{
			for (int j = 0; j < channelCount; ++j)
				stopChannel(j);

			// While interrupted, the queues are drained here on the calling thread instead of
			// waiting for the 40 ms worker.
			if (projection.interrupted)
				processCommands();

			if (projection.interrupted)
				processCommands();
		}

		catch (Exception e)
		{
		}
	}

	static final void closeChannel(int channel)
	{
		postCommand(channel, 2, -1, -1, -1, -1);
	}

	private void reset()
	{
		posX = 0;
		posY = 0;
		sequenceId = emptyIndex;
		itemIndex = 0;
		sequence = null;
		startOffset = 0;
		elapsedTicks = 0;
		loopsLeft = 1;
		restoreIndex = -1;
		ended = true;
		pendingEffect = -1;
		pendingParam = -1;
	}

	static final void stopChannel(int channel)
	{
		postCommand(channel, 4, -1, -1, -1, -1);
	}

	private static void processCommands()
	{
		synchronized (SoundMixer.class)
		{
			// The class lock makes the test-and-set atomic, so only one thread drains at a time; a
			// concurrent caller returns without waiting.
			if (!initialized || processing)
				return;

			processing = true;
		}

		for (int channel = 0; channel < channelCount; ++channel)
		{
			popCommand(channel, commandBuffer);

			if (commandBuffer[5] > 0)
			{
				// A channel marked playing whose player has stopped is set back to 1, so its
				// priority no longer blocks the commands below.
				if (activeState[channel] == 2)
				{
					boolean isActive = false;

					try
					{
						isActive = isPlaying(channel);
					}

					catch (Exception ignored)
					{
					}

					if (!isActive)
						activeState[channel] = 1;
				}

				// Keeps popping this channel's entries until its count reaches zero, including any
				// posted while draining.
				for (; commandBuffer[5] > 0; popCommand(channel, commandBuffer))
				{
					try
					{
						switch (commandBuffer[0])
						{
							case 1:
								activateSlot(channel, commandBuffer[1], commandBuffer[2]);
								break;

							case 2:
								releaseChannel(channel);
								break;

							case 3:
								int slot = commandBuffer[1];
								int prio = commandBuffer[2];
								int fade = commandBuffer[4];
								int vol = commandBuffer[3];

								// While projection.interrupted is set, play commands are consumed
								// but do nothing.
								if (projection.interrupted)
									break;

								activateSlot(channel, slot, prio);

								if (projection.interrupted || activeState[channel] != 1 || activePlayers[channel] == null)
									break;

								// The last parameter is the loop count: 0 loops forever through
								// setLoopCount(-1), and queuePlay always sends 1.
								if (fade == 0)
									activePlayers[channel].setLoopCount(-1);
								else
									activePlayers[channel].setLoopCount(fade);

								activePlayers[channel].setMediaTime(0L);
								activePlayers[channel].start();

								activeState[channel] = 2;
								pendingLoops[channel] = vol;
								pendingVolume[channel] = fade;
								activeTime[channel] = prio;
								activeSlot[channel] = slot;
								break;

							case 4:
								if (activePlayers[channel] != null)
								{
									activePlayers[channel].stop();
									activeState[channel] = 1;
								}

								break;

							case 5:
								if (activeState[channel] == 2 && activePlayers[channel] != null)
								{
									activePlayers[channel].stop();
									// State 3 marks a pause that opcode 6 can resume; a stop (4)
									// sets 1 instead.
									activeState[channel] = 3;
								}

								break;

							case 6:
								if (activeState[channel] == 3 && activePlayers[channel] != null)
								{
									activePlayers[channel].start();
									activeState[channel] = 2;
								}

								break;
						}
					}

					catch (Exception ignored)
					{
					}
				}
			}
		}

		// Cleared outside the lock; the field is volatile, so other threads see the change.
		processing = false;
	}

	static void setMixRate(int bars)
	{
		if (!initialized)
			return;

		mixRate = bars;

		for (int channel = 0; channel < channelCount; ++channel)
		{
			try
			{
				int vol = pendingLoops[channel];

				if (initialized && activePlayers[channel] != null)
				{
					try
					{
						javax.microedition.sound.Player[] players = activePlayers;
					}

					catch (Exception ignored)
					{
					}
				}
			}

			catch (Exception ignored)
			{
				return;
			}
		}
	}

	protected static boolean isPlaying(int channel)
	{
		return initialized && channel < channelCount && activePlayers[channel] != null && activePlayers[channel].getState() == javax.microedition.sound.Player.STARTED;
	}

	static int getActiveSlot(int channel)
	{
		if (!initialized || activeSlot == null)
			return -1;

		return activeSlot[channel];
	}

	private static final int wrapIndex(int index)
	{
		// Brings an index into 0..6 in steps of 7: 9 becomes 2 and -1 becomes 6.
		for (; index >= 7; index -= 7)
		{
		}

		for (; index < 0; index += 7)
		{
		}

		return index;
	}

	private static void releaseChannel(int channel)
	{
		if (!initialized)
			return;

		if (activePlayers[channel] != null)
		{
			activePlayers[channel].stop();

			int slot = activeSlot[channel];

			// players not cached in a slot are owned by the channel
			if (slot < 0 || slotPlayers[slot] == null)
				activePlayers[channel].close();

			activePlayers[channel] = null;
		}

		activeState[channel] = 0;
		activeSlot[channel] = -1;
	}

	final int currentTime()
	{
		return (sequence == null || sequenceId == emptyIndex) ? -1 : sequence.getPartType(sequenceId, itemIndex);
	}

	final void advance(int delta)
	{
		if (ended || sequenceId < 0)
			return;

		// A part's length is the sprite's per-part value times 40.
		int length = sequenceId >= 0 ? sequence.getPartIndex(sequenceId, itemIndex) * tickScale : 0;
		int length2 = length;

		if (length2 == 0)
			return;

		// Consumes whole parts while enough time has built up: with parts of 80 and 100 elapsed,
		// one part advances and 20 carries over.
		for (; elapsedTicks >= length2; length2 = length)
		{
			int previousLength = length2;

			elapsedTicks -= previousLength;

			if (itemIndex < sequence.getSequenceSize(sequenceId) - 1)
			{
				itemIndex++;
			}

			else
			{
				// At the last part, loopsLeft 0 ends the sequence, a positive count is
				// decremented, and a negative one loops forever.
				if (loopsLeft == 0)
				{
					ended = true;
					break;
				}

				if (loopsLeft > 0)
					loopsLeft--;

				itemIndex = 0;
			}

			length = sequenceId >= 0 ? sequence.getPartIndex(sequenceId, itemIndex) * tickScale : 0;

			// A zero-length part stops the catch-up so the loop cannot spin.
			if (length == 0)
				break;
		}

		// The new delta is added after stepping, so it takes effect on the next call.
		elapsedTicks += delta;
	}

	final void setSequence(int id, int loops)
	{
		// Restarts only for a new id or after the sequence has ended; the same running id is left
		// alone.
		if (ended || id != sequenceId)
		{
			sequenceId = id;

			if (sequenceId >= 0)
			{
				int size = sequenceId >= 0 ? sequence.getSequenceSize(sequenceId) : -1;
				int j;

				for (j = 0; j > size; j -= size)
				{
				}

				itemIndex = j;
				elapsedTicks = 0;
			}

			// loops 1 gives loopsLeft 0, which plays once; loops 0 gives -1, which loops forever.
			loopsLeft = loops - 1;
			ended = false;
		}
	}

	final boolean isDone()
	{
		// A negative id counts as done, and an endless sequence is never done.
		return sequenceId < 0 ? true : loopsLeft < 0 ? false : ended;
	}

	final void render()
	{
		if (sequenceId < 0)
			return;

		// A pending effect other than -1 or 100 goes to effect 13, with pendingParam as its third
		// parameter; otherwise a pending param alone goes to effect 12.
		if (pendingEffect != -1 && pendingEffect != 100)
		{
			projection.setEffect(13, false);
			projection.setEffectMode(pendingEffect);

			if (pendingParam != -1)
			{
				int val = pendingParam;

				projection.effectParams[13][2] = val;
			}
		}

		else if (pendingParam != -1)
		{
			projection.setEffect(12, false);

			int val = pendingParam;

			projection.effectParams[12][1] = val;
		}

		if (restoreIndex != -1)
		{
			// The palette is swapped for this draw only and then restored, so the shared sprite is
			// unchanged for other users.
			int palette = sequence.getCurrentPalette();

			sequence.setPalette(restoreIndex);
			sequence.drawPart(projection.graphics, sequenceId, itemIndex, posX, posY, 0, 0, 0);
			sequence.setPalette(palette);

		}

		else
		{
			sequence.drawPart(projection.graphics, sequenceId, itemIndex, posX, posY, 0, 0, 0);
		}

		// Clears bits 0x1F7E0 of projection.dirtyFlags after each draw.
		projection.dirtyFlags &= ~(0x1F7E0);
	}

	@Override
	public final void run()
	{
		// Runs until the static worker reference is cleared, draining the queues every 40 ms.
		while (worker != null)
		{
			processCommands();

			try
			{
				Thread.sleep(40L);
			}

			catch (Exception ignored)
			{
			}
		}
	}
}
