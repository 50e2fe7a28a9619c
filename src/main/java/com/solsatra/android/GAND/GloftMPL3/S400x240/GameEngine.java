/*
 * Runs a fixed-rate game loop on a full-screen canvas and gathers the static services the game
 * code shares: key and pointer input, packed resource loading, string tables, saved records,
 * fixed-point math and pixel effects. start() sets up the state and queues run() through
 * Display.callSerially. Each run() call repaints, paces the frame and queues itself again, and
 * paint() turns the input gathered by the event callbacks into per-frame state before it calls the
 * subclass's update(). Resources come from a pack whose part 0 starts with a table of chunk
 * offsets, and later parts are named with a numeric suffix; openPack, seekResource and loadBytes
 * share one open stream and its position. Drawing goes to the Graphics or, when
 * SpriteRenderer.targetBuffer is set, to that offscreen buffer, and fixed-point values use 14
 * fraction bits with 16384 angle units per turn.
 */
package com.solsatra.android.GAND.GloftMPL3.S400x240;

import javax.microedition.wrapper.Command;
import javax.microedition.wrapper.Display;
import javax.microedition.wrapper.Displayable;
import javax.microedition.wrapper.GameCanvas;
import javax.microedition.wrapper.Graphics;
import javax.microedition.wrapper.Image;
import javax.microedition.recordstore.RecordStore;
import javax.microedition.recordstore.RecordStoreException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import com.solsatra.android.wrapper.AndroidWrapper;
import javax.microedition.midlet.MIDlet;

/**
 * Subclasses supply update(). The canvas is its own Runnable, so each frame is one run() call
 * queued on the Display. Nearly all engine state is static, so helpers are called without a
 * reference to the instance.
 */
public abstract class GameEngine extends GameCanvas implements Runnable
{

    /**
     * End time of the previous frame, which run() uses to wait out the frame interval; taking the
     * minimum with the current time keeps a clock that jumps backwards from stalling the wait.
     */
    private long lastFrameMillis;
    /**
     * Set by renderEffects and the effect helpers when the pixels they return carry partial alpha,
     * so the caller knows it must draw with alpha processing.
     */
    static boolean effectUsesAlpha;
    /**
     * Source size after any 90-degree transform inside renderEffects; width and height are swapped
     * when transform bit 4 is set.
     */
    static int sourceWidth;
    static int sourceHeight;
    /**
     * Output size of the last renderEffects call, which differs from the source size only on the
     * scaling path.
     */
    static int drawWidth;
    static int drawHeight;
    public static int pointerX;
    public static int pointerY;
    /**
     * Timestamp taken by paint() for the current frame.
     */
    private static long lastTimeMillis;
    private static Display host;
    /**
     * Guard for paint(). It is true from construction until run() first clears it, and paint()
     * sets it again while a frame is in progress, so a nested paint() returns at once.
     */
    private static boolean notRunning;
    /**
     * Timestamp of the previous paint(); the gap between it and lastTimeMillis becomes
     * frameDeltaMillis.
     */
    private static long startTimeMillis;
    private static int accumulatedTime;
    private static int frameCount;
    /**
     * One byte per logical key, snapshotted by paint() from keyStatePending: 0 means up, a
     * positive count is frames held (1 is the first frame), and a negative value means released
     * this frame.
     */
    private static byte[] keyState;
    /**
     * Written by the key callbacks between frames and aged by paint(). Positive counts stop
     * growing at 126 so the byte never overflows.
     */
    private static byte[] keyStatePending;
    /**
     * While positive, paint() clears all keys every frame and counts this down by the frame time;
     * Integer.MAX_VALUE keeps input blocked without counting down.
     */
    static int timeLeft;
    /**
     * Maps device key codes to logical key indices. It is consulted before keyCodeMap, and
     * setKeyMapping edits it at run time.
     */
    private static Hashtable keyMap;
    private static Hashtable keyCodeMap;
    /**
     * Built on the first computeFixedRatio call: 16385 angles for the ratios 0..16384 in 14-bit
     * fixed point.
     */
    private static int[] angleTable;
    private static InputStream resourceStream;
    private static boolean resourceMarkSupported;
    private static String resourceName;
    private static int resourceIndex;
    /**
     * Byte count of pack part 0, taken from available() when the part opens; seekResource divides
     * chunk offsets by it to pick the part file.
     */
    private static int resourceChunkSize;
    /**
     * Chunk start offsets read from the pack header. Chunk n spans from entry n to entry n+1, so
     * the last entry only ends the chunk before it.
     */
    private static int[] chunkOffsets;
    private static String fileName;
    private static InputStream dataStream;
    /**
     * Source used by openStream: 1 opens through AndroidWrapper and 3 reads from loadBuffer; with
     * any other value openStream returns null.
     */
    private static int loadMode;
    private static byte[] loadBuffer;
    private static int loadBufferPos;
    /**
     * Read position inside the open pack part. seekResource compares it with the target to decide
     * between skipping forward and reopening the part.
     */
    private static int streamPos;
    private static boolean releasePending;
    private static boolean releaseDone;
    private static short chunkCount;
    private static boolean flagBit;
    /**
     * Strings loaded once by loadStringTable, kept as raw UTF-8 bytes and decoded on demand by
     * getStringAt.
     */
    private static byte[][] stringTable;
    /**
     * For each of the 32 slot indices, the table number its data was loaded into, or -1 when the
     * slot is empty.
     */
    private static int[] slotHashes;
    /**
     * Per-table string bytes. slotHashesTable[t] holds offsets into slotData[t], where entry k+1
     * minus entry k is the length of string k and entry 0 stays 0.
     */
    private static byte[][] slotData;
    private static int[] slotSize;
    private static int[][] slotHashesTable;
    private static RecordStore recordStore;
    /**
     * The colour, scratch buffer and 100x100 solid image used by drawTiledBackground; setFillColor
     * rebuilds them only when the colour changes.
     */
    private static int fillColor;
    private static int[] fillBuffer;
    private static Image dotPattern;
    private static int designWidth;
    private static int designHeight;
    /**
     * Pointer phase for the current frame: 0 idle, 1 just pressed, 2 just released, 3 dragged, 4
     * held after a press. paint() moves 1 to 4 and 2 to 0 before applying new events.
     */
    private static int inputState;
    private static int lastPointerX;
    private static int lastPointerY;
    private static boolean pointerPressed;
    static boolean suspended;
    static int runState;
    static boolean wasSuspended;
    static MIDlet midlet;
    /**
     * Milliseconds between the two latest paint() calls, clamped to 0..1000 so a pause or a clock
     * change cannot make one frame step huge.
     */
    static int frameDeltaMillis;
    static GameEngine instance;
    static Random random;
    /**
     * Quarter-wave sine in 14-bit fixed point; sineFixed reads indices 0..4096, so it needs at
     * least FIX_QUARTER + 1 entries.
     */
    static int[] sineTableFixed;
    /**
     * First byte of the chunk that seekResource last positioned on.
     */
    static int readValue;
    public static Graphics currentGraphics = null;
    static Graphics screenGraphics = null;
    private static Graphics activeGraphics = null;
    /**
     * Bounds for drawing to the screen Graphics; sizeChanged overwrites them and start() resets
     * them to 400x240.
     */
    static int screenWidth = 400;
    static int screenHeight = 240;
    /**
     * Target frame length used by run() when sleepMillis is negative, 40 ms giving at most 25
     * frames per second.
     */
    private static int frameIntervalMillis = 40;
    /**
     * Frame pacing mode for run(): negative waits out frameIntervalMillis, 0 only yields once, and
     * a positive value sleeps that many milliseconds.
     */
    static int sleepMillis = -1;
    private static Image fontBuffer = null;
    private static Graphics fontImage = null;
    static boolean defaultEnabled = true;
    private static int lastKeyCode = -9999;
    /**
     * Length of both key arrays; the key maps produce indices up to 24, so every mapped key fits.
     */
    private static int keyCount = 25;
    private static int keyBufferSize = 500;
    private static int keyRepeatDelay = 5;
    private static int colorMask = 65280;
    private static int zeroValue = 0;
    static boolean optionOff = false;
    static boolean optionOn = true;
    private static int lastIndex = -1;
    /**
     * 1.0 in fixed point with 14 fraction bits; sqrtFixed and toFixedLog return it unchanged.
     */
    static final int FIX_ONE = 16384;
    static final int HALF_FIX_ONE = 8192;
    static final int FIX_QUARTER_RANGE = 16384;
    /**
     * Angle constants in units where a full turn is 16384, so FIX_QUARTER is 90 degrees,
     * FIX_HALF_TURN 180 and FIX_THREE_QUARTER 270.
     */
    static final int FIX_QUARTER = 4096;
    private static int FIX_HALF_TURN = 8192;
    private static int FIX_THREE_QUARTER = 12288;
    static int FIX_FULL_TURN = 16384;
    static final int FIX_FACTOR = 51471;
    private static final int FIX_SCALE = 745654;
    /**
     * Count of bytes taken through readUnsignedByte and readFully.
     */
    private static int byteCounter = 0;
    static String encoding = "UTF-8";
    private static boolean tracing = false;
    static final boolean ENABLED = true;
    static boolean transformActive = false;
    /**
     * Bit i is set by setEffectFlag(i). renderEffects reads bits 9, 10, 12, 13, 14 and 16 (0x200,
     * 0x400, 0x1000, 0x2000, 0x4000, 0x10000) to choose an effect, and bits 5..8 block the fill
     * effect.
     */
    static int effectMask = 0;
    /**
     * Parameter rows indexed by effect bit number; resetEffects allocates rows 9, 10, 12, 13 and
     * 14 and fills their defaults through resetEffect.
     */
    static int effectParams[][] = null;
    private static Image savedImage = null;
    private static Graphics savedGraphics = null;
    static Image savedDots = null;
    /**
     * Copy of effectMask restricted to bits 0..4, kept in step by setEffectFlag and
     * unsetEffectFlag.
     */
    private static int stateMask = 0;
    private static int stateExtra = 0;

    /**
     * Records the instance, MIDlet and Display, makes the canvas current and builds the default
     * key maps. runState stays -1 so start() will run its setup once.
     */
    public GameEngine(Object obj, Object obj1)
    {
        // Static code reaches the canvas through this field, for example to queue run().
        instance = this;
        runState = -1;
        // Keeps paint() idle until run() clears the flag on its first call.
        notRunning = true;
        midlet = (MIDlet)obj;
        host = (Display)obj1;
        initHost();
        keyCodeMap = new Hashtable();
        keyMap = new Hashtable();
        // ASCII codes of the digit keys '0'..'9', followed by '#' (35) and '*' (42).
        keyMap.put(new Integer(48), new Integer(6));
        keyMap.put(new Integer(49), new Integer(7));
        keyMap.put(new Integer(50), new Integer(1));
        keyMap.put(new Integer(51), new Integer(9));
        keyMap.put(new Integer(52), new Integer(3));
        keyMap.put(new Integer(53), new Integer(5));
        keyMap.put(new Integer(54), new Integer(4));
        keyMap.put(new Integer(55), new Integer(13));
        keyMap.put(new Integer(56), new Integer(2));
        keyMap.put(new Integer(57), new Integer(15));
        keyMap.put(new Integer(35), new Integer(17));
        keyMap.put(new Integer(42), new Integer(16));
        // Negative codes -6, -7 and -8 map to 18, 19 and 24; paint() treats indices from 18 up as
        // one-frame taps.
        keyMap.put(new Integer(-6), new Integer(18));
        keyMap.put(new Integer(-7), new Integer(19));
        keyMap.put(new Integer(-8), new Integer(24));
        // Codes -1..-5 share indices 1..5 with the digits 2, 4, 6, 8 and 5, so either key of a
        // pair sets the same logical key.
        keyCodeMap.put(new Integer(-5), new Integer(5));
        keyCodeMap.put(new Integer(-1), new Integer(1));
        keyCodeMap.put(new Integer(-2), new Integer(2));
        keyCodeMap.put(new Integer(-3), new Integer(3));
        keyCodeMap.put(new Integer(-4), new Integer(4));
        // Both clocks start together, so the first frame delta measures from construction.
        startTimeMillis = System.currentTimeMillis();
        lastFrameMillis = startTimeMillis;
    }

    /**
     * Returns the vertical scale percentage for the scaling effect: row 13 entry 1 when it differs
     * from 100, else entry 4. After resetEffect(13) both are 100, so the result is 100 and the
     * height is unchanged.
     */
    static final int getAlphaOverride()
    {
        int i = effectParams[13][1];
        if(i == 100)
            return effectParams[13][4];
        else
            return i;
    }

    /**
     * Switches to full-screen mode and makes this canvas current only when the Display shows
     * something else, so calling it again on resume does no work.
     */
    private void initHost()
    {
        setFullScreenMode(true);
        if(host != null && host.getCurrent() != this)
            host.setCurrent((Displayable)this);
    }

    /**
     * Positions the shared pack stream at chunk index and returns the chunk's payload length, one
     * less than the gap between its offset and the next since the first byte is consumed into
     * readValue. Errors are swallowed, so the length is returned even when positioning failed.
     */
    private static int seekResource(int index)
    {
        int startOffset = chunkOffsets[index];
        // Example: offsets 100 and 150 give a length of 49 bytes after the one-byte header.
        int length = chunkOffsets[index + 1] - startOffset - 1;
        int i = 0;
        try
        {
            // Finds the part file holding the offset. With resourceChunkSize 1000, offset 2500
            // gives part 2 at local offset 500.
            while(startOffset > resourceChunkSize)
            {
                startOffset = startOffset - resourceChunkSize;
                i++;
            }
            InputStream stream = openResource(resourceName, i, null, 0);
            stream.available();
            // Streams only move forward, so a target behind the current position forces the part
            // to be closed and reopened from its start.
            if(streamPos > startOffset)
            {
                closeResourceStream();
                stream = openResource(resourceName, i, null, 0);
            }
            // Skips from the current position to the chunk start inside this part.
            stream.skip(startOffset - streamPos);
            readValue = (byte)stream.read() & 0xff;
            if(readValue >= 127)
            {
                readValue -= 127;
                flagBit = true;
            }
            flagBit = false;
            // The header byte was consumed, so the tracked position is one past the chunk start,
            // where loadBytes continues reading.
            streamPos = startOffset + 1;
        }
        catch(Throwable error)
        {
        }
        return length;
    }

    /**
     * Frees the table that slot slotIndex points to and marks the slot empty; it does nothing
     * before the slot tables exist or when the slot is already -1.
     */
    private static void releaseSlot(int slotIndex)
    {
        if(slotHashes != null)
        {
            int slot = slotHashes[slotIndex];
            if(slot != -1)
            {
                // Clearing the table, data and size lets the memory go, and getSlotString then
                // returns null for that table.
                slotHashesTable[slot] = null;
                slotData[slot] = null;
                slotSize[slot] = 0;
                slotHashes[slotIndex] = -1;
            }
        }
    }

    /**
     * Restores the default parameters of one effect row. The row must already exist, which
     * resetEffects ensures for 9, 10, 12, 13 and 14.
     */
    private static void resetEffect(int i)
    {
        switch(i)
        {
        default:
            break;

        // Grayscale effect: entry 1 is the alpha (-1 picks the pure grayscale path), entry 2 the
        // blend factor, and entry 0 the transparency override.
        case 9:
            effectParams[9][1] = -1;
            effectParams[9][0] = -1;
            effectParams[9][2] = 0;
            break;

        // Shadow band: start 0, width 40, white, centring off and shift 8, which gives a peak band
        // alpha of 255.
        case 10:
            effectParams[10][1] = 0;
            effectParams[10][2] = 40;
            effectParams[10][3] = 0xffffff;
            effectParams[10][4] = 0;
            effectParams[10][5] = 8;
            effectParams[10][0] = -1;
            break;

        // Alpha effect: full opacity and no override of the caller's transparency mode.
        case 12:
            effectParams[12][1] = 255;
            effectParams[12][0] = -1;
            break;

        // Scale effect: 100 percent both ways, and blend mode -1, which selects the opaque copy
        // path in renderEffects.
        case 13:
            effectParams[13][1] = 100;
            effectParams[13][2] = -1;
            effectParams[13][0] = -1;
            effectParams[13][3] = 100;
            effectParams[13][4] = 100;
            break;

        // Fill effect colour, opaque black by default.
        case 14:
            effectParams[14][0] = 0xff000000;
            break;

        case 16:
            effectParams[16][0] = 0;
            break;
        }
    }

    /**
     * Central point for changing the pointer phase read by the isState* queries.
     */
    private static final void setInputState(int i)
    {
        int j = inputState;
        inputState = i;
    }

    /**
     * Reports a single pointer; Pointer_SetCurrentPointer has nothing to switch.
     */
    protected static int Pointer_GetNumPointers()
    {
        return 1;
    }

    protected static void Pointer_SetCurrentPointer(int i)
    {
    }

    /**
     * Zeroes both key arrays so no key reads as pressed, held or released; it does nothing before
     * start() has allocated them.
     */
    private static void clearKeys()
    {
        if(keyState != null && keyStatePending != null)
        {
            for(int i = 0; i < keyCount; i++)
            {
                keyState[i] = 0;
                keyStatePending[i] = 0;
            }

        }
    }

    /**
     * Closes the shared pack stream and drops it together with dataStream, ignoring close errors,
     * so the next openResource opens a fresh stream.
     */
    private static void closeResourceStream()
    {
        try
        {
            if (resourceStream != null)
            {
                try
                {
                    resourceStream.close();
                }
                catch (Throwable t)
                {
                }
                resourceStream = null;
                dataStream = null;
            }
        }catch(Throwable error){

        }
    }

    /**
     * Also forgets the pack name and chunk table, so the next openPack reads the header again.
     */
    private static void resetResource()
    {
        closeResourceStream();
        resourceName = null;
        chunkOffsets = null;
    }

    /**
     * Reads one byte from dataStream, giving 0 if the read throws and -1 at end of stream.
     * streamPos advances in every case.
     */
    private static int readByteFromData()
    {
        int i = 0;
        try
        {
            i = dataStream.read();
        }
        catch(Exception exception)
        {
        }
        streamPos++;
        return i;
    }

    /**
     * Closes and drops the store so the next openRecordStore reopens it by name.
     */
    private static void closeRecordStore()
    {
        if(recordStore != null)
        {
            recordStore.closeRecordStore();
            recordStore = null;
        }
    }

    /**
     * Returns a value from i up to but not including j when j is greater than i, and returns j
     * when the two are equal.
     */
    static int randomRange(int i, int j) {
        if (j != i) {
            int k = random.nextInt();
            // Example: randomRange(3, 7) with nextInt() = -10 gives 3 + (10 % 4) = 5.
            j = i + ((k < 0 ? -k : k) % (j - i));

        }
        return j;
    }

    /**
     * Bisects the angle range [i, j] by comparing k with getStepFixed at the midpoint.
     */
    private static int binarySearchIndex(int i, int j, int k)
    {
        for(; i + 1 < j;)
        {
            // Midpoint by shift; the lower bound moves up while k is larger, otherwise the upper
            // bound moves down, until the bounds are adjacent.
            int l = i + j >> 1;
            if(k > getStepFixed(l))
                i = l;
            else
                j = l;
        }

        // Picks between the two adjacent bounds: i when k is below the value at j, otherwise j.
        if(k < getStepFixed(j))
            return i;
        else
            return j;
    }

    // Integer square root; large values are handled bit by bit
    static int sqrtFixed(long l)
    {
        int temp;
        // 0 and FIX_ONE are their own roots in this format, so they return unchanged.
        if(l != 0L && l != FIX_ONE)
        {
            // Values that do not fit an int take the long loop below, which tests one result bit
            // per pass against a candidate shifted by a falling shift count and stops once that
            // count drops below zero.
            if(l >= 2147483647L)
            {
                temp = 0;
                int k = 1 << 30;
                int shift = 16;
                while(true)
                {
                    long l1 = (long)(temp + temp + k) << shift;
                    if(l >= l1)
                    {
                        temp += k;
                        l -= l1;
                    }
                    k >>= 1;
                    int next = shift - 1;
                    if(shift < 0)
                        return temp;
                    shift = next;
                }
            }
            // Anything that fits an int goes to the bit-by-bit fixed-point root.
            temp = toFixedLog((int)l);
        }
        else
        {
            temp = (int)l;
        }
        return temp;
    }

    /**
     * Single read into abyte0 at offset i for up to j bytes; it returns -1 when the read throws,
     * the same value as end of stream.
     */
    private static int readInto(InputStream inputstream, byte abyte0[], int i, int j)
    {
        int k = -1;
        try
        {
            k = inputstream.read(abyte0, i, j);
        }
        catch(Exception _ex) { }
        return k;
    }

    /**
     * Reads j bytes from dataStream into abyte0 from index 0 (i is not used), repeating partial
     * reads and stopping early on an exception.
     */
    private static int readFromData(byte abyte0[], int i, int j)
    {
        int k = 0;
        for(int l = j; l > 0;)
            try
            {
                int i1 = dataStream.read(abyte0, k, l);
                l -= i1;
                k += i1;
            }
            catch(Exception _ex)
            {
                break;
            }

        // Reports and counts the full j bytes even when the loop stopped early.
        streamPos += j;
        return j;
    }

    /**
     * The class argument is not used; the named resource is opened through AndroidWrapper.
     */
    public static final InputStream loadResourceStream(Class class1,
            String s) {
        return AndroidWrapper.openResource(s);
    }

    /**
     * Opens part index of pack name, or returns the open stream when it is already that part.
     * Opening part 0 also reads the header into chunkOffsets.
     */
    private static InputStream openResource(String name, int index,
            byte buffer[], int bufferStart) {
        int count = 0;
        fileName = name;
        loadBuffer = null;
        loadBufferPos = 0;
        // An open stream is reused for the same name and part. The same name with another part
        // closes only the stream, keeping the chunk table, while a new name resets everything.
        if (resourceStream != null) {
            if ((name != null) && (name.compareTo(resourceName) == 0)) {
                if (resourceIndex == index) {
                    return resourceStream;
                }
                closeResourceStream();
            } else {
                resetResource();
            }
        }

        if (resourceStream == null) {
            try {
                // Parts after the first carry a numeric suffix, so part 2 of "data" opens
                // "data.2".
                if (index > 0)
                    name = name + '.' + index;

                InputStream result = openStream(name);

                resourceIndex = index;
                // Recorded for later use; the shown reading code only reads and skips forward.
                resourceMarkSupported = result.markSupported();

                // Only part 0 carries the header, a little-endian 16-bit chunk count followed by
                // that many 32-bit little-endian offsets.
                if (index == 0) {
                    resourceName = name;
                    // Size of part 0, used by seekResource as the span that each part covers.
                    resourceChunkSize = result.available();
                    int total = (result.read() & 0xff) + ((result.read() & 0xff) << 8);
                    chunkCount = (short) total;
                    result.available();

                    chunkOffsets = new int[total];

                    for (; count < total; count++) {
                        // Example: bytes 10 02 00 00 give offset 0x210, which is 528.
                        int value = (result.read() & 0xff) + ((result.read() & 0xff) << 8) + ((result.read() & 0xff) << 16) + ((result.read() & 0xff) << 24);

                        chunkOffsets[count] = value;
                    }

                    // The position after the header is taken as the first chunk offset.
                    streamPos = chunkOffsets[0];
                } else {
                    // Later parts hold only payload, so reading starts at position 0.
                    streamPos = 0;
                }

                // Assigned only after the header is read, so a failure while opening or reading
                // leaves no stream and null is returned.
                resourceStream = result;

            } catch (Throwable error) {
            }

        }
        return resourceStream;
    }

    /**
     * Reads a typed array from a tag byte and a length: bytes, shorts or ints, or nested arrays
     * read recursively. Any exception, including one from a nested read, makes the result null.
     */
    private static Object readObject(InputStream inputstream)
    {
        int i = 0;
        Object obj;
        try
        {
            // Tag layout: the high nibble selects the stored width or nesting depth, bit 3 makes
            // the length 16 bits instead of 8, and the low three bits give the element type.
            int k1 = readUnsignedByte(inputstream);
            // For example tag 0x12 followed by 3 yields an int[3] whose elements are stored as
            // signed 16-bit values, six bytes in all.
            int l1 = k1 >> 4;
            int i2 = k1 & 7;
            int j2;
            if((k1 & 8) != 0)
                j2 = readShortStream(inputstream);
            else
                j2 = readUnsignedByte(inputstream);
            // Types 0, 1 and 2 are byte, short and int arrays; 3 and above are arrays of arrays
            // whose leaf type is type & 3.
            switch(i2)
            {
            case 0:
            {
                byte abyte0[] = new byte[j2];
                obj = abyte0;
                for(; i < j2; i++)
                    abyte0[i] = (byte)readUnsignedByte(inputstream);
                break;
            }

            case 1:
            {
                short aword0[] = new short[j2];
                obj = aword0;
                // A width nibble of 0 stores each short as one signed byte, which the cast
                // sign-extends.
                if(l1 == 0)
                {
                    for(; i < j2; i++)
                        aword0[i] = (byte)readUnsignedByte(inputstream);
                    break;
                }
                for(; i < j2; i++)
                    aword0[i] = (short)readShortStream(inputstream);
                break;
            }

            case 2:
            {
                int ai[] = new int[j2];
                obj = ai;
                // Ints can be stored as 1, 2 or 4 bytes; the narrower forms are sign-extended
                // through the casts.
                if(l1 == 0)
                {
                    for(; i < j2; i++)
                        ai[i] = (byte)readUnsignedByte(inputstream);
                    break;
                }
                if(l1 == 1)
                {
                    for(; i < j2; i++)
                        ai[i] = (short)readShortStream(inputstream);
                    break;
                }
                for(; i < j2; i++)
                    ai[i] = readIntStream(inputstream);
                break;
            }

            // Nested arrays: a width nibble of 2 makes a two-dimensional array, any other value a
            // three-dimensional one.
            default:
            {
                Object aobj[];
                switch(i2 & 3)
                {
                case 0:
                    if(l1 == 2)
                        aobj = new byte[j2][];
                    else
                        aobj = new byte[j2][][];
                    break;

                case 1:
                    if(l1 == 2)
                        aobj = new short[j2][];
                    else
                        aobj = new short[j2][][];
                    break;

                default:
                    if(l1 == 2)
                        aobj = new int[j2][];
                    else
                        aobj = new int[j2][][];
                    break;
                }
                obj = aobj;
                // Each element is a complete tagged array of its own, read by recursion.
                for(; i < j2; i++)
                    aobj[i] = readObject(inputstream);
                break;
            }
            }
        }
        catch(Exception _ex)
        {
            obj = null;
        }
        return obj;
    }

    /**
     * Substitutes %s0..%s9 with the matching entry of as; a '%' not followed by 's' and a digit
     * stays as it is, and strings without '%' return unchanged.
     */
    public static String formatString(String s, String as[])
    {
        String s1 = "";
        int i = 0;
        // Example: "Score %s0 of %s1" with {"5", "9"} copies "Score ", adds "5", copies " of ",
        // adds "9", then appends the empty tail, giving "Score 5 of 9".
        if(s.indexOf('%') >= 0)
        {
            int from = 0;
            do
            {
                int j = s.indexOf('%', from);
                // When no further '%' exists, or it is the last character, the rest from i is
                // appended and the loop ends.
                if(j >= 0 && j != s.length() - 1)
                {
                    if(s.charAt(j + 1) == 's')
                    {
                        int k;
                        // The digit after "%s" picks the argument; a missing or non-digit
                        // character gives -1, and the search goes on after this '%'.
                        if(j + 2 < s.length())
                            k = s.charAt(j + 2) - 48;
                        else
                            k = -1;
                        if(k >= 0 && k <= 9)
                        {
                            s1 = s1 + s.substring(i, j);
                            s1 = s1 + as[k];
                            // Skips the three marker characters so copying resumes after them.
                            i = j + 3;
                            from = i;
                        }
                        else
                            from = j + 1;
                    }
                    else
                        from = j + 1;
                } else
                {
                    s1 = s1 + s.substring(i);
                    from = -1;
                }
            } while(from >= 0);
            s = s1;
        }
        return s;
    }

    /**
     * Little-endian signed 16-bit value at i; bytes 0x34, 0x12 give 0x1234.
     */
    static short readShort(byte abyte0[], int i)
    {
        int j = abyte0[i] & 0xff;
        return (short)((abyte0[i + 1] & 0xff) << 8 | j);
    }

    /**
     * Sets effect bit i in effectMask; bits 0..4 are copied into stateMask as well.
     */
    static final void setEffectFlag(int i, boolean flag)
    {
        effectMask |= 1 << i;
        if((1 << i & 0x1f) != 0)
            stateMask |= 1 << i;
    }

    static void copyArray(Object obj, int i, Object obj1, int j, int k)
    {
        System.arraycopy(obj, 0, obj1, 0, 500);
    }

    /**
     * Opens part 0 of the named pack unless that pack is already open, and always sets loadMode to
     * 1 so the pack is read through AndroidWrapper.
     */
    public static void openPack(String name)
    {
        if ((resourceStream == null) || (name == null)
                || (name.compareTo(resourceName) != 0)) {
            loadMode = 1;
            openResource(name, 0, null, 0);
        }
    }

    /**
     * Loads chunk i of pack s as a string table and points slot i at it, first releasing what the
     * slot held before.
     */
    static void loadSlot(String s, int i)
    {
        releaseSlot(i);
        // The four parallel 32-entry tables are created on the first load, with every slot marked
        // empty.
        if(slotHashes == null)
        {
            slotHashes = new int[32];
            for(int j = 0; j < 32; j++)
                slotHashes[j] = -1;

            slotData = new byte[32][];
            slotHashesTable = new int[32][];
            slotSize = new int[32];
        }
        openPack(s);
        // loadSlotData returns the table number written in the chunk, which may differ from i;
        // getSlotString addresses strings by that table number.
        int k = loadSlotData(new ByteArrayInputStream(fixedSlot(i)));
        slotHashes[i] = k;
        // Closes the pack once the chunk is copied into memory.
        syncResource();
    }

    /**
     * Keeps a single record per store: record 1 is overwritten when present, otherwise the bytes
     * become the first record. Store errors are ignored.
     */
    static void writeRecord(String s, byte abyte0[])
    {
        int i = abyte0.length;
        try
        {
            openRecordStore(s);

            // Records are numbered from 1, so any record present means record 1 exists to
            // overwrite.
            if (recordStore.getNumRecords() > 0)
                recordStore.setRecord(1, abyte0, 0, i);
            else
                recordStore.addRecord(abyte0, 0, i);

        } catch (RecordStoreException _ex) {
        }
        // The store is closed whether or not the write succeeded.
        closeRecordStore();
    }

    /**
     * Copies a region of image into ai through Image.getRGB, using the same argument order.
     */
    public static final void readRgb(Image image, int ai[], int i, int j, int k, int l, int i1, int j1)
    {
        image.getRGB(ai, i, j, k, l, i1, j1);
    }

    /**
     * Sets the clip rectangle: the SpriteRenderer clip fields while an offscreen target is active,
     * otherwise the Graphics clip.
     */
    static final void fillRect(Graphics g, int i, int j, int k, int l)
    {
        if(SpriteRenderer.targetBuffer != null)
        {
            SpriteRenderer.clipX = i;
            SpriteRenderer.clipY = j;
            SpriteRenderer.clipWidth = k;
            SpriteRenderer.clipHeight = l;
        } else
        {
            g.setClip(i, j, k, l);
        }
    }

    /**
     * Draws a rectangle outline of w x h at (i, j) from four anti-aliased lines, with i1 as ARGB
     * colour.
     */
    static void drawBorder(Graphics g, int i, int j, int k, int l, int i1)
    {
        // The top byte is the alpha for both ends of each line; the low 24 bits are the colour.
        int j1 = i1 >>> 24;
        int k1 = i1 & 0xffffff;
        // Top, left, right and bottom edges; the right edge runs upwards and the bottom edge right
        // to left.
        drawLineSegment(g, i + 1, j, i + k, j, k1, j1, j1);
        drawLineSegment(g, i, j, i, j + l, k1, j1, j1);
        drawLineSegment(g, i + k, j + l, i + k, j, k1, j1, j1);
        drawLineSegment(g, i + k + 1, j + l, i, j + l, k1, j1, j1);
    }

    /**
     * Fills an arc through Graphics.fillArc with the given bounds, start angle and arc angle.
     */
    static final void drawRoundRect(Graphics g, int i, int j, int k, int l, int i1, int j1)
    {
        g.fillArc(i, j, k, l, i1, j1);
    }

    /**
     * Fills a rectangle with a linear gradient from colour i1 to j1 one line at a time; k1 chooses
     * the direction, and any other value draws nothing.
     */
    public static void drawGradient(Graphics g, int i, int j, int k, int l, int i1, int j1, int k1)
    {
        // Start channels and per-channel differences are kept separately so each can step on its
        // own.
        int l1 = i1 >> 16 & 0xff;
        int i2 = i1 >> 8 & 0xff;
        int j2 = i1 & 0xff;
        int k2 = (j1 >> 16 & 0xff) - l1;
        int l2 = (j1 >> 8 & 0xff) - i2;
        int i3 = (j1 & 0xff) - j2;
        int j3 = i + k - 1;
        int k3 = j + l - 1;
        // Channels run as 16.16 fixed point; the integer part is taken for each line.
        int l3 = l1 << 16;
        int i4 = i2 << 16;
        int j4 = j2 << 16;
        // Direction 4 draws columns from the right edge leftward, so i1 lands on the right; 8 goes
        // left to right, 16 draws rows bottom to top and 32 top to bottom.
        if(k1 == 4)
        {
            // The step divides by the span minus one, so the width (or the height for 16 and 32)
            // must be at least 2. Example: blue 0 to 255 over 256 columns gives a step of 65536,
            // one level per column.
            int k4 = (k2 << 16) / (j3 - i);
            int k5 = (l2 << 16) / (j3 - i);
            int i6 = (i3 << 16) / (j3 - i);
            for(int j7 = j3; j7 >= i; j7--)
            {
                g.setColor(l3 >> 16 << 16 | i4 >> 16 << 8 | j4 >> 16);
                drawSpan(g, j7, j, j7, k3);
                l3 += k4;
                i4 += k5;
                j4 += i6;
            }

        } else
        if(k1 == 8)
        {
            int l4 = (k2 << 16) / (j3 - i);
            int l5 = (l2 << 16) / (j3 - i);
            int j6 = (i3 << 16) / (j3 - i);
            for(int k7 = i; k7 <= j3; k7++)
            {
                g.setColor(l3 >> 16 << 16 | i4 >> 16 << 8 | j4 >> 16);
                drawSpan(g, k7, j, k7, k3);
                l3 += l4;
                i4 += l5;
                j4 += j6;
            }

        } else
        if(k1 == 16)
        {
            // Vertical variants step once per row and draw horizontal spans across the full width.
            int i5 = (k2 << 16) / (k3 - j);
            int i6 = (l2 << 16) / (k3 - j);
            int k6 = (i3 << 16) / (k3 - j);
            for(int l7 = k3; l7 >= j; l7--)
            {
                g.setColor(l3 >> 16 << 16 | i4 >> 16 << 8 | j4 >> 16);
                drawSpan(g, i, l7, j3, l7);
                l3 += i5;
                i4 += i6;
                j4 += k6;
            }

        } else
        if(k1 == 32)
        {
            int j5 = (k2 << 16) / (k3 - j);
            int j6 = (l2 << 16) / (k3 - j);
            int l6 = (i3 << 16) / (k3 - j);
            for(int i8 = j; i8 <= k3; i8++)
            {
                g.setColor(l3 >> 16 << 16 | i4 >> 16 << 8 | j4 >> 16);
                drawSpan(g, i, i8, j3, i8);
                l3 += j5;
                i4 += j6;
                j4 += l6;
            }

        }
    }

    /**
     * Draws a block of ARGB pixels through drawRGB after clipping it to a width x height area,
     * copying it into the shared work buffer when the source does not start at index 0.
     */
    private static void drawScaledPixels(Graphics g, int width, int height, int data[], int pitch, int offsetX, int offsetY, int dstX, int dstY, int srcW, int srcH, boolean flush)
    {
        // Removes the Graphics translation so all clipping uses absolute coordinates; the last
        // line restores it.
        int clipX = g.getTranslateX();
        int clipY = g.getTranslateY();
        g.translate(-clipX, -clipY);
        int x = dstX + clipX;
        int y = dstY + clipY;
        int nSourceIndex = offsetX + offsetY * pitch;
        Graphics screen = screenGraphics;
        // Nothing is drawn when the block lies wholly outside the area, or when the current clip
        // of currentGraphics does not overlap it.
        if(x < width && x + srcW > 0 && y < height && y + srcH > 0)
        {
            int cx = getClipX(currentGraphics);
            int cy = getClipY(currentGraphics);
            int cw = getClipWidth(currentGraphics);
            int ch = getClipHeight(currentGraphics);
            if(cx < width && cx + cw > 0 && cy < height && cy + ch > 0)
            {
                if(x <= 0) //if destination goes out left edge, clip width
                {
                    nSourceIndex -= x;
                    srcW += x;
                    x = 0;
                }
                if(x + srcW >= width) //if destination goes out right edge, clip width
                    srcW = width - x;
                // The bottom is trimmed the same way as the right edge; a block above the top
                // moves its start down by whole rows of the pitch.
                if(y + srcH >= height)
                    srcH = height - y;
                if(y <= 0)
                {
                    nSourceIndex -= y * pitch;
                    srcH += y;
                    y = 0;
                }
                int nTransformData[];
                int rows;
                // A non-zero start index is copied to the start of the work buffer so drawRGB
                // always reads from index 0.
                if(nSourceIndex > 0)
                {
                    nTransformData = SpriteRenderer.acquireBuffer(data);
                    // The buffer cannot hold the rest of the source, so the block is drawn in
                    // bands of as many rows as fit.
                    if(nTransformData.length < data.length - nSourceIndex)
                    {
                        // copy and draw in bands that fit the work buffer
                        rows = nTransformData.length / pitch;
                        // Example: pitch 100, buffer 2000 and 50 rows give bands of 20; the loop
                        // draws two, and the last 10 rows are drawn at the end. With exactly 40
                        // rows, one band is drawn in the loop and the second at the end.
                        int bands = srcH / rows;
                        int ii = (srcH % rows == 0 ? -1 : 0) + bands;
                        int lh = pitch * rows;
                        // Each band copy stops at a row boundary, measured from the column the
                        // source starts at.
                        int offset = lh - nSourceIndex % pitch;
                        int bottom = y + srcH;
                        while(true)
                        {
                            int next = ii - 1;
                            if(ii <= 0)
                                break;
                            System.arraycopy(data, nSourceIndex, nTransformData, 0, offset);
                            g.drawRGB(nTransformData, 0, pitch, x, y, srcW, rows, flush);
                            y += rows;
                            ii = next;
                            nSourceIndex += lh;
                        }
                        // Shortens the last band so it does not draw rows past the bottom of the
                        // block.
                        if(y + rows > bottom)
                        {
                            int over = y + rows - bottom;
                            rows -= over;
                            offset -= over * pitch;
                        }
                        System.arraycopy(data, nSourceIndex, nTransformData, 0, offset);
                    }
                    else
                    {
                        // Everything from the start index fits in the buffer, so one copy serves
                        // the whole block.
                        System.arraycopy(data, nSourceIndex, nTransformData, 0, data.length - nSourceIndex);
                        rows = srcH;
                    }
                    nSourceIndex = 0;
                }
                else
                {
                    // A source starting at index 0 is passed to drawRGB directly, with no copy.
                    rows = srcH;
                    nTransformData = data;
                }
                g.drawRGB(nTransformData, nSourceIndex, pitch, x, y, srcW, rows, flush);
            }
        }
        // Puts back the translation removed at the start.
        g.translate(clipX, clipY);
    }

    /**
     * Draws image with its top-left at (i, j). For an offscreen target the image goes through the
     * work buffer in horizontal bands, since only pixel arrays can be blitted there.
     */
    static final void drawImageTiled(Graphics g, Image image, int i, int j, int k, boolean flag)
    {
        if(SpriteRenderer.targetBuffer != null)
        {
            int l = image.getWidth();
            int i1 = image.getHeight();
            // Band height is the number of full image rows that fit in the buffer; if not even one
            // row fits, nothing is drawn.
            int aint[] = SpriteRenderer.acquireBuffer((int[])null);
            int k1 = aint.length / l;
            int j1 = 0;
            while(k1 != 0)
            {
                // The last band is cut to the rows left, and the loop ends once the whole height
                // is done and the band size becomes 0.
                if(k1 >= i1 - j1)
                    k1 = i1 - j1;
                readRgb(image, aint, 0, l, 0, j1, l, k1);
                drawPixels(g, aint, 0, l, i, j + j1, l, k1, false, true, 0, -1, true);
                j1 += k1;
            }
        } else
        {
            try
            {
                // Anchor 20 is TOP | LEFT; drawing errors are ignored.
                g.drawImage(image, i, j, 20);
            }
            catch(Exception _ex) { }
        }
    }

    /**
     * Draws pixels from index 0 with clipping, ignoring pos; flag sets whether alpha is processed.
     */
    private static final void drawPixelRows(Graphics g, int pixels[], int pos, int w, int x, int y, int width, int height, boolean flag)
    {
        drawPixels(g, pixels, 0, w, x, y, width, height, flag, true, 0, -1, true);
    }

    /**
     * Draws a block of pixels with optional transform and transparency, either blitted into the
     * offscreen target buffer or drawn on g through drawScaledPixels.
     */
    static final void drawPixels(Graphics g, int nSource[], int nSourceIndex, int nSourceWidth, int nX, int nY, int nWidth, int nHeight, boolean bTransparent, boolean bClip, int nTransform, int nColorFilter, boolean flag)
    {
        if(SpriteRenderer.targetBuffer != null)
        {
            // Blit mode 2 is transparent with clipping, 1 transparent only and 0 opaque.
            SpriteRenderer.blitPixels(SpriteRenderer.targetBuffer, SpriteRenderer.savedWidth, SpriteRenderer.savedHeight, SpriteRenderer.targetMode, nX, nY, nSource, nWidth, nHeight, bTransparent? bClip? 2 : 1 : 0, nTransform, -1);
        } else
        {
            int nTransformData[];
            int nDrawWidth;
            int nDrawHeight;
            int nPitch;
            // Transform bit 4 turns the block by 90 degrees, so the output width and height are
            // swapped and the pitch becomes the source height.
            if(nTransform != 0)
            {
                if((nTransform & 4) != 0)
                {
                    nPitch = nHeight;
                    nTransformData = SpriteRenderer.transformPixels(nSource, nHeight, nSourceWidth, nTransform, null);
                    nDrawWidth = nHeight;
                    nDrawHeight = nWidth;
                }
                else
                {
                    nPitch = nSourceWidth;
                    nTransformData = SpriteRenderer.transformPixels(nSource, nWidth, nHeight, nTransform, null);
                    nDrawWidth = nWidth;
                    nDrawHeight = nHeight;
                }
            }
            else
            {
                nDrawHeight = nHeight;
                nDrawWidth = nWidth;
                nPitch = nSourceWidth;
                nTransformData = nSource;
            }

            // On the screen Graphics the screen size bounds the drawing; other Graphics use their
            // clip's right and bottom edges.
            if(g == screenGraphics)
            {
                // Splits the start index into a column and a row of the pitch; index 250 with
                // pitch 100 is column 50 of row 2.
                int x = nSourceIndex % nPitch;
                int y = nSourceIndex / nPitch;
                drawScaledPixels(g, screenWidth, screenHeight, nTransformData, nPitch, x, y, nX, nY, nDrawWidth, nDrawHeight, bTransparent);
            } else
            {
                int x = g.getClipX() + g.getClipWidth();
                int y = g.getClipY() + g.getClipHeight();
                drawScaledPixels(g, x, y, nTransformData, nPitch, nSourceIndex % nPitch, nSourceIndex / nPitch, nX, nY, nDrawWidth, nDrawHeight, bTransparent);
            }
        }
    }

    /**
     * Binds device key code i to logical key j in keyMap, replacing any earlier binding.
     */
    public static void setKeyMapping(boolean flag, int i, int j)
    {
        Integer integer = new Integer(i);
        Hashtable hashtable = keyMap;
        if((Integer)hashtable.get(integer) != null)
            hashtable.remove(integer);
        hashtable.put(integer, new Integer(j));
    }

    /**
     * True on every frame the key is down, including the first.
     */
    public static boolean isKeyHeld(int i)
    {
        return keyState[i] > 0;
    }

    /**
     * True when the pointer lies strictly inside the rectangle (edges excluded) and the pointer
     * phase matches event 0..4; other event values give false.
     */
    public static boolean isPointerInRect(int key, int event, int x, int y, int w, int h)
    {
        boolean flag = false;
        if(pointerX > x && pointerX < x + w && pointerY > y && pointerY < y + h)
            switch(event)
            {
            case 0:
                flag = isStateZero(0);
                break;

            case 1:
                flag = isStateOne(0);
                break;

            case 2:
                flag = isStateTwo(0);
                break;

            case 3:
                flag = isStateThree(0);
                break;

            case 4:
                flag = isStateFour(0);
                break;
            }
        return flag;
    }

    /**
     * Reads chunk index of pack name into a new array, continuing into the following numbered part
     * when the chunk runs past the end of the current one.
     */
    private static byte[] loadBytes(String name, int index, boolean flag) {

        byte result[] = null;

        int start_pos = 0;
        openPack(name);

        try {
            // Positions the stream past the chunk's header byte and returns how many payload bytes
            // remain.
            int j1 = seekResource(index);
            InputStream inputstream = resourceStream;
            // Each read asks for at most what the current part reports as available.
            int i1 = inputstream.available();
            result = new byte[j1];
            while (j1 > 0) {
                // readInto returns -1 at end of part or on error, which ends the copy.
                int k1 = readInto(inputstream, result, start_pos, Math.min(j1, i1));
                start_pos += k1;
                streamPos += k1;
                j1 -= k1;

                if (j1 == 0 || k1 == -1)
                    return result;

                // The current part is used up with bytes still owed, so the next numbered part is
                // opened and reading continues from its start.
                inputstream = openResource(name, resourceIndex + 1, null, 0);
                i1 = inputstream.available();
            }
        } catch (Throwable throwable) {
        }

        return result;
    }

    /**
     * Applies the active effect from effectMask to a width x height block and returns the
     * resulting pixels, or null when no effect applies, the block is clipped away or the scaled
     * result has already been drawn.
     */
    static final int[] renderEffects(Graphics g, int[] nSource, int x, int y, int width, int height, int transform, boolean bTransparent, boolean bTransparentAddress, boolean flag)
    {
        // The size and alpha results left in these statics are read by the caller after the call.
        effectUsesAlpha = bTransparent;
        sourceWidth = width;
        sourceHeight = height;
        drawWidth = width;
        drawHeight = height;

        int nTransformData[];
        // Fill, alpha, shadow and grayscale work on pixels already turned by transform, so the
        // block is transformed up front.
        if((effectMask & 0x5600) != 0)
        {
            if((transform & 4) != 0)
            {
                sourceWidth = height;
                sourceHeight = width;
                width = sourceWidth;
                height = sourceHeight;
            }
            nTransformData = SpriteRenderer.transformPixels(nSource, width, height, transform, null);
        }
        else
            nTransformData = nSource;

        // Scratch output from SpriteRenderer, sized to the block.
        int nData2[] = SpriteRenderer.acquireBufferFor(nTransformData, width, height);

        // Scaling (bit 13) resizes by two percentages and draws as it goes, in bands the size of
        // the work buffer.
        if((effectMask & 0x2000) != 0)
        {
            // Entry 0 overrides per-pixel alpha handling: 1 ignores source alpha, 2 uses it,
            // anything else keeps the caller's choice.
            int i3 = effectParams[13][0];
            if(i3 == 1)
                bTransparentAddress = false;
            else
            if(i3 == 2)
                bTransparentAddress = true;
            // Horizontal and vertical percentages, 100 meaning unchanged.
            int width_scale = getScaleWidth();
            int height_scale = getAlphaOverride();
            int alpha_blend_mode = effectParams[13][2];
            int pos = 0;

            // Without a 90-degree turn, bit 0 is kept in flip and applied by reversing the
            // sampling direction, and the rest of the transform is applied to the pixels.
            int value = transform & ~1;
            int flip;
            if((transform & 4) != 0)
                flip = 0;
            else
            {
                flip = transform;
                transform = value;
            }
            if(transform != 0)
            {
                if((transform & 4) != 0)
                {
                    sourceWidth = height;
                    sourceHeight = width;
                    width = sourceWidth;
                    height = sourceHeight;
                }
                nTransformData = SpriteRenderer.transformPixels(nTransformData, width, height, transform, null);
                nData2 = SpriteRenderer.acquireBufferFor(nTransformData, width, height);
            }

            // Sizes round up. Example: width 7 at 50 percent is 350 / 100 = 3 with remainder 50,
            // so 4.
            int scaled_w = width * width_scale / 100 + (width * width_scale % 100 != 0 ? 1 : 0);
            int scaled_h = height * height_scale / 100 + (height * height_scale % 100 != 0 ? 1 : 0);

            drawWidth = scaled_w;
            drawHeight = scaled_h;

            if(scaled_w > 0 && scaled_h > 0)
            {
                // Source step per output pixel in 14-bit fixed point; 10 source pixels over 15
                // output pixels give 163840 / 15 = 10922, about two thirds.
                int xscale = (width << 14) / scaled_w;
                int yscale = (height << 14) / scaled_h;
                int maxWidth = SpriteRenderer.targetWidth;
                int maxHeight = SpriteRenderer.targetHeight;

                int startX;
                int scaled_width;
                // Off-screen edges are cut away: startX and startY count the output pixels skipped
                // on the left and top, and a block that ends up empty returns null.
                if(x < 0)
                {
                    scaled_width = scaled_w + x;
                    if(scaled_width <= 0)
                        return null;
                    startX = -x;
                    x = 0;
                }
                else
                {
                    startX = 0;
                    scaled_width = scaled_w;
                }

                int startY;
                if(y < 0)
                {
                    scaled_h += y;
                    if(scaled_h <= 0)
                        return null;
                    startY = -y;
                    y = 0;
                }
                else
                    startY = 0;

                // The right edge is cut to the target width; endX is where output columns stop.
                int endX;
                if(x + scaled_width > maxWidth)
                {
                    scaled_width = maxWidth - x;
                    if(scaled_width <= 0)
                        return null;
                    endX = startX + scaled_width;
                }
                else
                    endX = scaled_w;

                if(y + scaled_h > maxHeight)
                {
                    scaled_h = maxHeight - y;
                    if(scaled_h <= 0)
                        return null;
                }

                // Rows per band that fit in the work buffer; a buffer narrower than one output row
                // makes the result null.
                int lh = nData2.length / scaled_width;
                if(lh <= 0)
                {
                    nData2 = null;
                }
                else
                {
                    // A negative blend mode copies pixels opaquely; otherwise its low byte is the
                    // alpha applied.
                    if(alpha_blend_mode < 0)
                    {
                        // opaque copy, filled from the bottom band upwards
                        int lh_width = lh * scaled_width;
                        int srcX;
                        // Columns are written right to left, so without flip the source position
                        // starts at the right and steps back; with flip it starts at the mirrored
                        // left side and steps forward.
                        if((flip & 1) != 0)
                        {
                            srcX = (scaled_w - endX) * xscale;
                        }
                        else
                        {
                            srcX = (endX - 1) * xscale;
                            xscale = -xscale;
                        }
                        // The bottom band holds the leftover rows (a full band when they divide
                        // evenly), so it is filled first and every band above it is full.
                        int rem = scaled_h - scaled_h / lh * lh;
                        if(rem == 0)
                            rem = lh;
                        // Screen row of the top of the band being filled.
                        int lh_off = y + scaled_h - rem;
                        // Source row position starts below the last output row and is stepped back
                        // before each row is sampled.
                        int sum = (scaled_h + startY) * yscale;
                        int rows = rem;
                        int dst = rem * scaled_width;
                        while(true)
                        {
                            scaled_h--;
                            if(scaled_h < 0)
                                break;
                            sum -= yscale;
                            int src = ((sum >> 14) * width << 14) + srcX;
                            int col = endX;
                            while(true)
                            {
                                col--;
                                if(col < startX)
                                    break;
                                dst--;
                                nData2[dst] = nTransformData[src >> 14];
                                src += xscale;
                            }
                            rem--;
                            // A band is complete; it is drawn when flag is set, then the next band
                            // up is filled from the end of the buffer.
                            if(rem == 0)
                            {
                                if(flag)
                                    drawPixelRows(g, nData2, 0, scaled_width, x, lh_off, scaled_width, rows, bTransparent);
                                lh_off -= lh;
                                rem = lh;
                                rows = lh;
                                dst = lh_width;
                            }
                        }
                    }
                    else
                    {
                        // Rows are written top to bottom and left to right; flip starts at the
                        // mirrored right side and steps backwards.
                        int srcX;
                        if((flip & 1) != 0)
                        {
                            srcX = (scaled_w - startX - 1) * xscale;
                            xscale = -xscale;
                        }
                        else
                        {
                            srcX = startX * xscale;
                        }
                        int remaining;
                        // Neither transparency mode: every pixel keeps its colour and takes the
                        // constant alpha.
                        if(!bTransparentAddress && !bTransparent)
                        {
                            int alpha = (alpha_blend_mode & 0xff) << 24;
                            int sum = startY * yscale;
                            remaining = lh;
                            for(int row = 0; row < scaled_h; row++)
                            {
                                int base = (sum >> 14) * width;
                                int col = 0;
                                int src = srcX;
                                while(col < scaled_width)
                                {
                                    nData2[pos] = nTransformData[base + (src >> 14)] & 0xffffff | alpha;
                                    col++;
                                    src += xscale;
                                    pos++;
                                }
                                // A full band of lh rows is drawn and filling restarts at the top
                                // of the buffer one band lower.
                                if(--remaining == 0)
                                {
                                    if(flag)
                                        drawPixelRows(g, nData2, 0, scaled_width, x, y, scaled_width, lh, true);
                                    y += lh;
                                    pos = 0;
                                    remaining = lh;
                                }
                                sum += yscale;
                            }
                        }
                        else if(!bTransparentAddress && bTransparent)
                        {
                            // Colour-key mode: pixels whose RGB is 0 or 0xFF00FF become fully
                            // transparent, all others get the constant alpha.
                            int alpha = (alpha_blend_mode & 0xff) << 24;
                            int sum = startY * yscale;
                            int out = 0;
                            remaining = lh;
                            for(int row = 0; row < scaled_h; row++)
                            {
                                int base = (sum >> 14) * width;
                                int src = srcX;
                                int col = 0;
                                while(col < scaled_width)
                                {
                                    int rgb = 0xffffff & nTransformData[(src >> 14) + base];
                                    int next;
                                    if(rgb != 16711935 && rgb != 0)
                                    {
                                        next = out + 1;
                                        nData2[out] = rgb | alpha;
                                    }
                                    else
                                    {
                                        next = out + 1;
                                        nData2[out] = 0;
                                    }
                                    col++;
                                    src += xscale;
                                    out = next;
                                }
                                remaining--;
                                if(remaining == 0)
                                {
                                    if(flag)
                                        drawPixelRows(g, nData2, 0, scaled_width, x, y, scaled_width, lh, true);
                                    y += lh;
                                    out = 0;
                                    remaining = lh;
                                }
                                sum += yscale;
                            }
                        }
                        else
                        {
                            // Per-pixel alpha: each source alpha is scaled by the blend value /
                            // 256, so alpha 255 with mode 128 gives 127.
                            int sum = startY * yscale;
                            remaining = lh;
                            for(int row = 0; row < scaled_h; row++)
                            {
                                int base = (sum >> 14) * width;
                                int col = 0;
                                int src = srcX;
                                while(col < scaled_width)
                                {
                                    int index = base + (src >> 14);
                                    int alpha = ((nTransformData[index] >>> 24) * alpha_blend_mode >> 8 & 0xff & 0xff) << 24;
                                    nData2[pos] = nTransformData[index] & 0xffffff | alpha;
                                    col++;
                                    src += xscale;
                                    pos++;
                                }
                                if(--remaining == 0)
                                {
                                    if(flag)
                                        drawPixelRows(g, nData2, 0, scaled_width, x, y, scaled_width, lh, true);
                                    y += lh;
                                    pos = 0;
                                    remaining = lh;
                                }
                                sum += yscale;
                            }
                        }
                        // Draws the rows of the last, partial band.
                        if(flag && remaining != lh)
                            drawPixelRows(g, nData2, 0, scaled_width, x, y, scaled_width, lh - remaining, true);
                    }
                    // With flag set the pixels are already on screen, so null tells the caller
                    // there is nothing more to draw.
                    if(flag)
                        nData2 = null;
                }
            }
            else
            {
                nData2 = null;
            }
        } else
        {
            // Bit 16 stops every effect below, and the method returns null.
            if((effectMask & 0x10000) == 0)
            {
                if((effectMask & 0x1000) != 0)
                {
                    // Alpha effect: entry 1 is the alpha, and entry 0 uses 1 and 2 to force off or
                    // on the per-pixel mode.
                    int j3 = effectParams[12][0];
                    boolean additive = j3 == 1 ? false : j3 == 2 ? true : bTransparentAddress;
                    return applyAlphaScale(nTransformData, nData2, width * height, effectParams[12][1], bTransparent, additive);
                }
                if((effectMask & 0x200) != 0)
                {
                    // Grayscale effect with entry 2 as blend factor and entry 1 as alpha.
                    int k3 = effectParams[9][0];
                    boolean additive = k3 == 1 ? false : k3 == 2 ? true : bTransparentAddress;
                    return applyAlphaScale(nTransformData, nData2, width * height, effectParams[9][2], effectParams[9][1], bTransparent, additive);
                }
                if((effectMask & 0x400) != 0)
                {
                    // Shadow band, with the same 1 and 2 override of per-pixel alpha.
                    int l3 = effectParams[10][0];
                    return applyShadow(g, nTransformData, nData2, x, y, width, height, l3 == 1 ? false : l3 == 2 ? true : bTransparentAddress);
                }
                // The fill effect applies only while bits 5..8 are all clear.
                if((effectMask & 0x20) == 0 && (effectMask & 0x40) == 0 && (effectMask & 0x80) == 0 && (effectMask & 0x100) == 0)
                {
                    if((effectMask & 0x4000) != 0)
                        return fillOpaque(nTransformData, nData2, width * height, effectParams[14][0]);
                    int mask = effectMask;
                }
            }
            nData2 = null;
        }
        return nData2;
    }

    /**
     * Draws the source block, then returns a mask of the shadow colour whose alpha forms a
     * vertical band: highest at its centre, falling off linearly towards both edges, and present
     * only where the source pixel is not fully transparent.
     */
    private static final int[] applyShadow(Graphics g, int nSrcPixelData[], int nDstPixelData[], int x, int y, int width, int height, boolean bTransparentAddress)
    {
        // Entry 1 is where the band starts and entry 2 its width, both in columns of the block.
        int pxShadowHorizontal = effectParams[10][1];
        int pxShadowVertical = effectParams[10][2];
        int intensity = effectParams[10][3] & 0xffffff;
        // The peak alpha is (1 << shift) - 1, so the default shift 8 gives 255.
        int shift = effectParams[10][5];
        int intensityMask = (1 << shift) - 1;
        int i = 0;
        // With centring on, entry 1 is the band centre in screen coordinates; subtracting the
        // block x and half the width turns it into a start column inside the block.
        if(effectParams[10][4] != 0)
            pxShadowHorizontal = pxShadowHorizontal - x - (pxShadowVertical >> 1);

        // The source is drawn before the mask is built, whatever the caller's flag.
        drawPixelRows(g, nSrcPixelData, 0, width, x, y, width, height, true);

        if(!bTransparentAddress){
            for(int axisY = 0; axisY < height; axisY++)
            {
                for(int axisX = 0; axisX < width; axisX++){
                    int aa2 = 0;
                    // Columns exactly on the band edges get no alpha.
                    if(axisX > pxShadowHorizontal && axisX < pxShadowHorizontal + pxShadowVertical && (nSrcPixelData[i] & 0xff000000) != 0)
                    {
                        int axisValue = axisX - ((pxShadowVertical >> 1) + pxShadowHorizontal);
                        if (axisValue < 0)
                            axisValue = -axisValue;
                        // Defaults, column 30: the distance from centre 20 is 10, so alpha is 255
                        // - 2559 / 20 = 128; the centre column itself keeps 255.
                        aa2 = intensityMask - ((axisValue << shift) - 1) / (pxShadowVertical >> 1);
                    }
                    nDstPixelData[i] = (aa2 & 0xff) << 24 | intensity;
                    i++;
                }
            }

        }else{
            for(int axisY = 0; axisY < height; axisY++)
            {
                for(int axisX = 0; axisX < width; axisX++){
                    int aa2 = 0;
                    if(axisX > pxShadowHorizontal && axisX < pxShadowHorizontal + pxShadowVertical && (nSrcPixelData[i] & 0xff000000) != 0)
                    {
                        int axisValue = axisX - ((pxShadowVertical >> 1) + pxShadowHorizontal);
                        if (axisValue < 0)
                            axisValue = -axisValue;
                        // Per-pixel variant: the band alpha, 255 - 2560 / 20 = 127 at column 30,
                        // is then scaled by the source alpha.
                        aa2 = intensityMask - (axisValue << shift) / (pxShadowVertical >> 1);
                    }
                    nDstPixelData[i] = (aa2 * (nSrcPixelData[i] >>> 24) >> 8 & 0xff) << 24 | intensity;
                    i++;
                }
            }
        }

        // The mask always carries partial alpha.
        effectUsesAlpha = true;
        return nDstPixelData;
    }

    /**
     * Replaces every pixel that has any alpha with the colour alpha_argb and copies fully
     * transparent pixels unchanged, giving a silhouette of the block.
     */
    private static final int[] fillOpaque(int nSrcPixels[], int nDstPixels[], int width, int alpha_argb)
    {
        while(width > 0)
        {
            width--;
            // width is the pixel count, walked from the end towards index 0.
            if((nSrcPixels[width] & 0xff000000) != 0) {

                nDstPixels[width] = alpha_argb;

            }
            else
                nDstPixels[width] = nSrcPixels[width];
        }
        // Only a colour that is not fully opaque needs alpha processing.
        if((alpha_argb & 0xff000000) != 0xff000000)
            effectUsesAlpha = true;
        return nDstPixels;
    }

    // Grayscale from the red channel, optionally blended towards the source colour
    private static final int[] applyAlphaScale(int nSrcPixels[], int nTempPixels[], int pixels_length, int factor, int alpha, boolean transparent, boolean additive) {
        // A negative alpha keeps the source alpha and only grays the colour; factor says how much
        // of the original green and blue returns.
        if (alpha < 0) {
            // factor 0 or below is full gray: green and blue are replaced by red, and alpha and
            // red stay.
            if (factor <= 0) {
                while (pixels_length != 0) {
                    pixels_length--;
                    int pixel = nSrcPixels[pixels_length];
                    int intensity = pixel >> 16 & 0xff & 0xff;
                    nTempPixels[pixels_length] = pixel & ~0xffff | intensity << 8 | intensity;
                }
            } else if (factor < 255) {
                // Partial blend: green and blue move from the red value towards their own by
                // factor / 256. Example: red 200, green 100 and factor 128 give (-100 * 128 >> 8)
                // + 200 = 150.
                while (pixels_length != 0) {
                    pixels_length--;
                    int pixel = nSrcPixels[pixels_length];
                    int intensity = pixel >> 16 & 0xff & 0xff;
                    nTempPixels[pixels_length] = pixel & ~0xffff;
                    nTempPixels[pixels_length] = ((((pixel >> 8 & 0xff & 0xff) - intensity) * factor >> 8) + intensity & 0xff) << 8 | nTempPixels[pixels_length];
                    nTempPixels[pixels_length] = (((pixel & 0xff) - intensity) * factor >> 8) + intensity & 0xff | nTempPixels[pixels_length];
                }
            } else {
                // A factor of 255 or more leaves the colour alone and returns the source array
                // itself.
                nTempPixels = nSrcPixels;
            }
        } else {
            // With alpha given, every result is gray from red and carries alpha.
            effectUsesAlpha = true;
            if (additive)
            {
                while (pixels_length != 0)
                {
                    pixels_length--;
                    int intensity = nSrcPixels[pixels_length] >> 16 & 0xff & 0xff;
                    // Per-pixel mode scales each source alpha by alpha / 256.
                    nTempPixels[pixels_length] = intensity | (((nSrcPixels[pixels_length] >>> 24) * alpha >> 8 & 0xff) << 24 | intensity << 16 | intensity << 8);
                }
            }
            else if (transparent)
            {
                // alpha is shifted without masking, so it needs to lie in 0..255.
                int alphaBits = alpha << 24;
                while (pixels_length != 0)
                {
                    pixels_length--;
                    int pixel = nSrcPixels[pixels_length];
                    // Pixels whose red and blue are both 0xFF, whatever their green, become fully
                    // transparent.
                    if ((pixel & 0xff00ff) != 16711935)
                    {
                        int intensity = pixel >> 16 & 0xff & 0xff;
                        nTempPixels[pixels_length] = intensity | (intensity << 16 | alphaBits | intensity << 8);
                        continue;
                    }
                    nTempPixels[pixels_length] = 0;
                }
            }
            else
            {
                // Every pixel becomes gray with the constant alpha.
                int alphaBits = alpha << 24;
                while (pixels_length != 0)
                {
                    pixels_length--;
                    int intensity = nSrcPixels[pixels_length] >> 16 & 0xff & 0xff;
                    nTempPixels[pixels_length] = intensity | (intensity << 16 | alphaBits | intensity << 8);
                }
            }
        }
        return nTempPixels;
    }

    /**
     * Gives the first width pixels a new alpha and keeps their colour: scaled per pixel, constant
     * except on transparent pixels, or constant everywhere.
     */
    private static final int[] applyAlphaScale(int nSrcPixels[], int nDstPixels[], int width, int alpha, boolean bTransparent, boolean bTransparentAddress)
    {
        // Clamped so the shifted alpha stays within the top byte.
        if(alpha < 0)
            alpha = 0;
        else if(alpha > 255)
            alpha = 255;
        alpha = alpha & 255;
        // Per-pixel mode multiplies: source alpha 255 with alpha 128 gives 127, and fully
        // transparent pixels stay 0.
        if(bTransparentAddress)
        {
            while(width > 0)
            {
                width--;
                int j = nSrcPixels[width] >>> 24;
                if(j != 0)
                    nDstPixels[width] = (j * alpha >> 8 & 255) << 24 | nSrcPixels[width] & 0xffffff;
                else
                    nDstPixels[width] = 0;
            }
        } else
        if(bTransparent)
        {
            // Colour-key mode keeps fully transparent pixels at 0 and gives every other pixel the
            // constant alpha.
            alpha = alpha << 24;
            while(width > 0)
            {
                width--;
                if((nSrcPixels[width] & 0xff000000) != 0)
                    nDstPixels[width] = nSrcPixels[width] & 0xffffff | alpha;
                else
                    nDstPixels[width] = 0;
            }
        } else
        {
            alpha = alpha << 24;
            while(width > 0)
            {
                width--;
                nDstPixels[width] = nSrcPixels[width] & 0xffffff | alpha;
            }
        }
        // The output carries alpha in every mode.
        effectUsesAlpha = true;
        return nDstPixels;
    }

    /**
     * Returns the next byte as 0..255, or -1 at end of stream, counting only bytes actually read.
     */
    private static int readUnsignedByte(InputStream inputstream)
        throws IOException
    {
        int i = inputstream.read();
        if(i >= 0)
            byteCounter++;
        return i;
    }

    /**
     * Reads j bytes into abyte0 from index 0 (i is not used), repeating partial reads and stopping
     * early on an exception; j is returned and counted either way.
     */
    private static int readFully(InputStream inputstream, byte abyte0[], int i, int j)
    {
        int k = 0;
        for(int l = j; l > 0;)
            try
            {
                int i1 = inputstream.read(abyte0, k, l);
                l -= i1;
                k += i1;
            }
            catch(Exception _ex)
            {
                break;
            }

        byteCounter += j;
        return j;
    }

    /**
     * Clip left edge from SpriteRenderer while an offscreen target is active, otherwise from g.
     */
    static final int getClipX(Graphics g)
    {
        return SpriteRenderer.targetBuffer == null ? g.getClipX() : SpriteRenderer.clipX;
    }

    /**
     * Little-endian 32-bit value at i; bytes 01 00 00 00 give 1.
     */
    static int readInt(byte abyte0[], int i)
    {
        int j = abyte0[i++] & 0xff;
        int k = (abyte0[i++] & 0xff) << 8;
        int l = (abyte0[i++] & 0xff) << 16;
        int i1 = (abyte0[i++] & 0xff) << 24;
        return j | k | l | i1;
    }

    /**
     * Clears effect bit i, and the stateMask copy too for bits 0..4.
     */
    static final void unsetEffectFlag(int i, boolean flag)
    {
        effectMask &= ~(1 << i);
        if((1 << i & 0x1f) != 0)
            stateMask &= ~(1 << i);
    }

    /**
     * Opens the named pack for later chunk reads.
     */
    static final void openSoundAlias(String s)
    {
        openPack(s);
    }

    /**
     * Reloads chunk i of pack s into its table without releasing slot i first; it does nothing
     * until loadSlot has created the slot tables.
     */
    static void reloadSlot(String s, int i)
    {
        if(slotHashes == null || slotData == null)
        {
            return;
        } else
        {
            openPack(s);
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(fixedSlot(i));
            int j = loadSlotData(bytearrayinputstream);
            slotHashes[i] = j;
            syncResource();
            return;
        }
    }

    /**
     * Draws a line from (i, j) to (k, l) in the current Graphics colour, forced fully opaque when
     * drawn into the offscreen target.
     */
    static final void drawSpan(Graphics g, int i, int j, int k, int l)
    {
        if(SpriteRenderer.targetBuffer != null)
        {
            SpriteRenderer.drawLine(SpriteRenderer.targetBuffer, SpriteRenderer.savedWidth, SpriteRenderer.savedHeight, SpriteRenderer.targetMode, i, j, k, l, 0xff000000 | g.getColor());
        } else
        {
            g.drawLine(i, j, k, l);
        }
    }

    /**
     * Draws an arc outline through Graphics.drawArc with the given bounds, start angle and arc
     * angle.
     */
    static final void drawTriangle(Graphics g, int i, int j, int k, int l, int i1, int j1)
    {
        g.drawArc(i, j, k, l, i1, j1);
    }

    // Anti-aliased line: each step writes two pixels weighted by the sub-pixel position
    private static void drawLineSegment(Graphics g, int x1, int y1, int x2, int y2, int color, int alpha1, int alpha2)
    {
        // The longer axis is stepped one pixel at a time while the other runs in 16.16 fixed
        // point.
        int dx = x2 - x1;
        int dy = y2 - y1;

        // Mostly horizontal lines step along x, writing a pair of vertically stacked pixels at
        // each column.
        if((dx < 0 ? -dx : dx) > (dy < 0 ? -dy : dy)){
            int endX;
            // The loop runs from the smaller x, so when the first point is to the right, its y and
            // alpha are swapped with the second point's.
            if(x2 < x1)
            {
                endX = x1;
            }else{
                endX = x2;
                x2 = x1;
                int t = y2;
                y2 = y1;
                y1 = t;
                t = alpha2;
                alpha2 = alpha1;
                alpha1 = t;
            }

            int length = endX - x2;
            int rise = y1 - y2;
            int slope;
            // A zero length gives a zero step, which avoids the division.
            if(length != 0)
                slope = (rise << 16) / length;
            else
                slope = 0;
            // The first sample is taken one step past the starting row.
            int start = (y2 << 16) + 0 + slope;
            int alphaStep;
            // Alpha is interpolated from one end to the other in 16.16 fixed point.
            if(length != 0)
                alphaStep = (alpha1 - alpha2 << 16) / length;
            else
                alphaStep = 0;

            int aint1[] = SpriteRenderer.acquireBuffer((int[])null);
            int alpha = alpha2 << 16;

            int x_max;
            // Columns left of the clip are skipped, and the row and alpha are advanced by the same
            // number of steps so the line stays on course.
            if(x2 > g.getClipX())
                x_max = x2;
            else
                x_max = g.getClipX();

            int x_min = endX < g.getClipX() + g.getClipWidth() ? endX : g.getClipX() + g.getClipWidth();

            int skip = x_max - x2;
            int pos = slope * skip + start;
            int curAlpha = skip * alphaStep + alpha;

            int height = g.getClipY() + g.getClipHeight();
            int top = g.getClipY();
            int drawn = 0;
            for(; x_max < x_min; x_max++)
            {
                int py = pos >> 16;
                // Rows outside the vertical clip are skipped.
                if(py >= top && py < height) {
                    int frac = 0xffff & pos;
                    // The two pixels share the coverage: with y exactly halfway (fraction 0x8000)
                    // and alpha 255, each gets about 126.
                    aint1[0] = (65535 - frac >> 8) * curAlpha & ~0xffffff | color;
                    aint1[1] = (frac >> 8) * curAlpha & ~0xffffff | color;
                    drawPixels(g, aint1, 0, 1, x_max, py, 1, 2, true, true, 0, -1, true);
                    pos += slope;
                    curAlpha += alphaStep;
                    drawn = 1;
                }else{
                    pos += slope;
                    curAlpha += alphaStep;
                    // After drawing has started, the first column outside the clip ends the line,
                    // since later columns cannot come back into the clip.
                    if(drawn != 0)
                        return;
                }
            }
        } else {
            // Mostly vertical lines step along y and write a pair of side-by-side pixels at each
            // row.
            int endY;
            if(y2 < y1)
            {
                endY = y1;
            } else
            {
                endY = y2;
                y2 = y1;
                int t = alpha2;
                alpha2 = alpha1;
                alpha1 = t;
                t = x2;
                x2 = x1;
                x1 = t;
            }
            // x is the secondary axis here, interpolated in 16.16 fixed point between the ordered
            // endpoints.
            int run = x1 - x2;
            int length = endY - y2;
            int slope;
            if(length != 0)
                slope = (run << 16) / length;
            else
                slope = 0;
            int start = (x2 << 16) + 0 + slope;
            int alphaStep;
            if(length != 0)
                alphaStep = (alpha1 - alpha2 << 16) / length;
            else
                alphaStep = 0;
            int alpha = alpha2 << 16;
            // Writes straight into the shared pixel buffer, which must hold at least two entries.
            int aint[] = SpriteRenderer.pixelBuffer;
            int y_max;
            if(y2 > g.getClipY())
                y_max = y2;
            else
                y_max = g.getClipY();
            int y_min = endY < g.getClipY() + g.getClipHeight() ? endY : g.getClipY() + g.getClipHeight();

            int skip = y_max - y2;
            int pos = slope * skip + start;
            int curAlpha = skip * alphaStep + alpha;
            int right = g.getClipX() + g.getClipWidth();
            int left = g.getClipX();
            int drawn = 0;
            for(; y_max < y_min; y_max++)
            {
                int px = pos >> 16;
                // Columns outside the horizontal clip are skipped; once drawing has started,
                // leaving the clip ends the line.
                if(px >= left && px < right)
                {
                    int frac = 0xffff & pos;
                    aint[0] = (65535 - frac >> 8) * curAlpha & ~0xffffff | color;
                    aint[1] = (frac >> 8) * curAlpha & ~0xffffff | color;
                    drawPixels(g, aint, 0, 2, px, y_max, 2, 1, true, true, 0, -1, true);
                    pos += slope;
                    curAlpha += alphaStep;
                    drawn = 1;
                } else
                {
                    pos += slope;
                    curAlpha += alphaStep;
                    if(drawn != 0)
                        return;
                }
            }
        }
    }

    /**
     * True only on the first frame a key is down.
     */
    public static boolean isKeyPressed(int i)
    {
        return keyState[i] == 1;
    }

    /**
     * Little-endian unsigned 16-bit value from two stream bytes.
     */
    private static int readShortStream(InputStream inputstream)
        throws IOException
    {
        int i = readUnsignedByte(inputstream) & 0xff | (readUnsignedByte(inputstream) & 0xff) << 8;
        return i;
    }

    /**
     * Clip top edge from SpriteRenderer while an offscreen target is active, otherwise from g.
     */
    static final int getClipY(Graphics g)
    {
        return SpriteRenderer.targetBuffer == null ? g.getClipY() : SpriteRenderer.clipY;
    }

    /**
     * Fills a rectangle in the Graphics colour, forced fully opaque when filled in the offscreen
     * target.
     */
    static final void fillRectClipped(Graphics g, int i, int j, int k, int l)
    {
        if(SpriteRenderer.targetBuffer != null)
        {
            SpriteRenderer.fillRect(SpriteRenderer.targetBuffer, SpriteRenderer.savedWidth, SpriteRenderer.savedHeight, SpriteRenderer.targetMode, i, j, k, l, 0xff000000 | g.getColor());
        } else
        {
            g.fillRect(i, j, k, l);
        }
    }

    /**
     * Outlines the triangle with drawSpan, then fills it through Graphics.fillTriangle.
     */
    static final void fillTriangle(Graphics g, int i, int j, int k, int l, int i1, int j1)
    {
        drawSpan(g, i, j, k, l);
        drawSpan(g, i, j, i1, j1);
        drawSpan(g, i1, j1, k, l);
        g.fillTriangle(i, j, k, l, i1, j1);
    }

    /**
     * Turns the vector (dx, dy) into an angle where 16384 is a full turn. The axes are handled
     * exactly and every other direction is found by bisection over its quadrant.
     */
    static int computeAngleStep(int dx, int dy) {

        int value = 0;

        // Points on the axes need no search: (+, 0) and (0, 0) give 0, (0, +) gives FIX_QUARTER,
        // (-, 0) FIX_HALF_TURN and (0, -) FIX_THREE_QUARTER.
        if (dx > 0) {
            if (dy > 0) {
                // Arctan(dy/dx)

                value = binarySearchIndex(0, FIX_QUARTER,
                        (dy << 14) / dx);

            } else if (dy != 0) {
                // Negative dy with positive dx lies in the fourth quadrant, searched between 270
                // and 360 degrees.
                value = binarySearchIndex(FIX_THREE_QUARTER, FIX_FULL_TURN,
                        (dy << 14) / dx);
            }
        } else if (dx == 0) {
            if (dy > 0) {
                value = FIX_QUARTER;
            } else if (dy != 0) {
                value = FIX_THREE_QUARTER;
            }

        } else {
            // With negative dx the search runs over the second quadrant when dy > 0 and the third
            // when dy < 0.
            if (dy > 0) {
                value = binarySearchIndex(FIX_QUARTER, FIX_HALF_TURN,
                        (dy << 14) / dx);

            } else if (dy == 0) {
                value = FIX_HALF_TURN;

            } else {
                value = binarySearchIndex(FIX_HALF_TURN,
                        FIX_THREE_QUARTER, (dy << 14) / dx);
            }
        }
        return value;
    }

    /**
     * Little-endian 32-bit value from four stream bytes.
     */
    private static int readIntStream(InputStream inputstream)
        throws IOException
    {
        return readUnsignedByte(inputstream) & 0xff | (readUnsignedByte(inputstream) & 0xff) << 8 | (readUnsignedByte(inputstream) & 0xff) << 16 | (readUnsignedByte(inputstream) & 0xff) << 24;

    }

    /**
     * Clip width from SpriteRenderer while an offscreen target is active, otherwise from g.
     */
    static final int getClipWidth(Graphics g)
    {
        return SpriteRenderer.targetBuffer == null ? g.getClipWidth() : SpriteRenderer.clipWidth;
    }

    /**
     * Loads the string table from resource s on first use only. The format is a count byte
     * followed by entries of a length byte and that many bytes, so each count and length is at
     * most 255.
     */
    static void loadStringTable(String s)
    {
        if(stringTable == null)
        {
            // dataStream is borrowed for the load and restored afterwards, so any stream it held
            // stays in place.
            InputStream inputstream = dataStream;
            dataStream = openStream(s);
            int i = readByteFromData();
            stringTable = new byte[i][];
            for(int k = 0; k < i; k++)
            {
                int j = readByteFromData();
                stringTable[k] = new byte[j];
                readFromData(stringTable[k], 0, j);
            }

            try
            {
                dataStream.close();
            }
            catch(Exception _ex) { }
            // Puts back the stream borrowed at the start.
            dataStream = inputstream;
        }
    }

    /**
     * Outlines a rectangle in the Graphics colour, forced fully opaque in the offscreen target.
     */
    static final void drawRectClipped(Graphics g, int x, int y, int width, int height)
    {
        if(SpriteRenderer.targetBuffer != null)
        {
            SpriteRenderer.drawRectOutline(SpriteRenderer.targetBuffer, SpriteRenderer.savedWidth, SpriteRenderer.savedHeight, SpriteRenderer.targetMode, x, y, width, height, 0xff000000 | g.getColor());
        } else
        {
            g.drawRect(x, y, width, height);
        }
    }

    /**
     * Parses a string-table chunk and returns the table number it names: a number byte, a 32-bit
     * count, count 32-bit end offsets and then the string bytes. On a parse error the number read
     * so far is returned.
     */
    private static int loadSlotData(InputStream s) {

        int i = 0;
        try {
            // The table number is used directly as an index into the 32-entry tables.
            i = readUnsignedByte(s);
            slotSize[i] = readIntStream(s);

            // Capped at 1024 so every entry can be addressed by the 10 low bits of a getSlotString
            // id.
            if (slotSize[i] > 1024)
                slotSize[i] = 1024;

            // Entry 0 stays 0 as the start of the first string; entries 1..n are end offsets.
            slotHashesTable[i] = new int[slotSize[i] + 1];
            for (int j = 1; j < slotSize[i] + 1; j++) {
                slotHashesTable[i][j] = readIntStream(s);
            }

            // The last end offset is the total byte count. Example: ends 5 and 12 give strings at
            // bytes 0..4 and 5..11 in 12 bytes of data.
            slotData[i] = new byte[slotHashesTable[i][slotSize[i]]];

            readFully(s, slotData[i], 0, slotData[i].length);

        } catch (Exception _ex) {

        }
        return i;
    }

    /**
     * Clip height from SpriteRenderer while an offscreen target is active, otherwise from g.
     */
    static final int getClipHeight(Graphics g)
    {
        return SpriteRenderer.targetBuffer == null ? g.getClipHeight() : SpriteRenderer.clipHeight;
    }

    /**
     * Marks the engine suspended and flushes SoundPlayer, only on the first call; run() then idles
     * until resumeEngine clears the flag.
     */
    protected static void ensureInit(){
        if(!suspended)
        {
            suspended = true;
            SoundPlayer.flush();
        }
    }

    /**
     * Fills the part of the rectangle inside the clip with fillColor by stamping the 100x100
     * dotPattern, so setFillColor must have been called first.
     */
    public static void drawTiledBackground(Graphics g, int x, int y, int width,
            int height) {
        int i = getClipX(g);
        int j = getClipY(g);
        int k = getClipWidth(g);
        int l = getClipHeight(g);

        // Intersects the rectangle with the current clip; an empty intersection draws nothing.
        int i1 = (x > i ? x : i);
        int j1 = (y > j ? y : j);
        int k1 = (x + width < i + k ? x + width : i + k) - i1;
        int l1 = (y + height < j + l ? y + height : j + l) - j1;
        if (k1 > 0 && l1 > 0) {
            // Narrows the clip to the intersection so the last stamp in each row and column cannot
            // spill over.
            fillRect(g, i1, j1, k1, l1);
            int right = k1 + i1;
            int bottom = l1 + j1;

            // Stamps every 100 pixels, which is the size of the pattern image.
            for (; i1 < right; i1 += 100) {
                for (int row = j1; row < bottom; row += 100) {
                    drawImageTiled(g, dotPattern, i1, row, 20, true);
                }
            }
            // Restores the clip saved at the start.
            fillRect(g, i, j, k, l);
        }
    }

    /**
     * True on the single frame after a key is released.
     */
    public static boolean isKeyReleased(int i)
    {
        return keyState[i] < 0;
    }

    /**
     * Returns record 1 of the named store, or null when the store is empty or cannot be read; the
     * store is always closed afterwards.
     */
    static byte[] readRecord(String s)
    {
        byte abyte0[] = null;
        try
        {
            openRecordStore(s);
            if(recordStore.getNumRecords() > 0)
                abyte0 = recordStore.getRecord(1);
        }
        catch(RecordStoreException _ex) { }
        closeRecordStore();
        return abyte0;
    }

    /**
     * Fixed-point sine with 16384 angle units per turn; the table covers one quarter wave and the
     * other quadrants are folded onto it.
     */
    static int sineFixed(int a)
    {
        if(a < 0)
            a = -a;

        // Wraps the angle into 0..16383 with a mask, which works because a full turn is a power of
        // two.
        a = a & FIX_FULL_TURN-1;
        int sin = 0;
        // Up to 90 degrees the table is read directly; 4096 reads the last entry.
        if(a <= FIX_QUARTER)
            sin = sineTableFixed[a];

        else if(a < FIX_HALF_TURN)
        {
            // Second quadrant, negated from the mirrored table entry: 6144 (135 degrees) reads
            // entry 2048 and negates it.
            sin = FIX_HALF_TURN-a;
            sin = -sineTableFixed[sin];
        } else if (a <= FIX_THREE_QUARTER)
        {
            // Third quadrant negates the entry for the angle past 180: 10240 reads entry 2048 and
            // negates it.
            sin = a-FIX_HALF_TURN;
            sin = -sineTableFixed[sin];
        } else {
            // Fourth quadrant mirrors from the full turn without negation.
            sin = FIX_FULL_TURN-a;
            sin = sineTableFixed[sin];}
       return sin;
    }

    /**
     * Opens resource s according to loadMode: mode 3 streams the rest of loadBuffer from
     * loadBufferPos, mode 1 opens through AndroidWrapper, and any other mode returns null.
     */
    private static InputStream openStream(String s)
    {
        InputStream inputstream = null;
        if(loadMode == 3)
            inputstream = new ByteArrayInputStream(loadBuffer, loadBufferPos, loadBuffer.length - loadBufferPos);
        else
        if(loadMode != 2 && loadMode == 1)
        {
            GameEngine engine = instance;
            inputstream = loadResourceStream("".getClass(), s);
        }
        return inputstream;
    }

    // Fixed-point square root (bit by bit)
    static int toFixedLog(int i)
    {
        // Zero and FIX_ONE return unchanged.
        if(i != 0 && i != FIX_ONE)
        {
            long l = i;
            long k = 0L;
            // The trial bit j walks down from 2^30 to 2^8 while l is shifted left each pass to
            // bring in fraction bits; k collects twice the root found so far.
            for(long j = 1073741824L; j >= 256L; j >>= 1)
            {
                long l2 = k + j;
                if(l >= l2)
                {
                    l -= l2;
                    // Accepting the bit subtracts the trial value and adds the bit twice into k.
                    k = l2 + j;
                }
                l <<= 1;
            }
            // Rescales the result to 14 fraction bits. Example: 4 returns 256, since 4 reaches
            // 2^16 after 14 doublings, k becomes 2^17 and 2^17 >> 9 = 256, the square root of 4 *
            // 16384.
            i = (int)(k >> 9);
        }
        return i;
    }

    /**
     * Opens the named store, creating it when it does not exist yet.
     */
    private static void openRecordStore(String s)
    {
        recordStore = RecordStore.openRecordStore(s, true);
    }

    /**
     * Multiplies i by FIX_SCALE / 16384 and rounds to nearest by adding half before the shift;
     * 16384 gives exactly 745654.
     */
    static final int scaleFixed(int i)
    {
        return (int)(i * 745654L + 8192L >> 14);
    }

    /**
     * Angle of the vector (a, b) in units of 16384 per turn, read from a lookup table for the
     * first octant and mirrored into the others.
     */
    static int computeFixedRatio(int a, int b)
    {
        int value = 0;

        // The first call pays for 16385 bisections to fill the table; later calls only divide and
        // look up.
        if(angleTable == null)
        {
            angleTable = new int[0x4001];
            for(int a1 = 0; a1 < 0x4001; a1++)
                angleTable[a1] = computeAngleStep(0x4000, a1);

        }
        // (0, 0) gives 0.
        if(a == 0)
        {
            if(b > 0)
                value = FIX_QUARTER;
            else if(b != 0)
                value = FIX_THREE_QUARTER;

        } else
        if(a > 0)
        {
            if(b >= 0)
            {
                // The smaller component is divided by the larger so the index stays within
                // 0..16384. Below the diagonal the table is read directly; above it the result is
                // FIX_QUARTER minus the table value.
                if(a >= b)
                {
                    int b1 = (b<<14)/a;
                    value = angleTable[b1];

                } else
                {
                    int a3 = (a<<14)/b;
                    value = FIX_QUARTER-angleTable[a3];
                }
            } else
            {
                // Negative b with positive a lies in the fourth quadrant, mirrored down from the
                // full turn or up from 270 degrees.
                int b3 = -b;
                if(a >= b3)
                {
                    int a4 = (b3<<14)/a;
                    a4 = angleTable[a4];
                    value = FIX_FULL_TURN-a4;
                } else
                {
                    int b4 = (a<<14)/b3;
                    b4 = FIX_THREE_QUARTER+angleTable[b4];
                    value=b4;
                }
            }
        } else
        {
            // Negative a uses the second and third quadrants. Example: (-5, 0) gives index 0,
            // whose table value is 0, so the result is FIX_HALF_TURN.
            int a5 = -a;
            if(b >= 0)
            {
                if(a5 >= b)
                {
                    int b5 = (b<<14)/a5;
                    b5 = FIX_HALF_TURN-angleTable[b5];
                    value=b5;

                } else
                {
                    int a6 = (a5<<14)/b;
                    value = FIX_QUARTER+angleTable[a6];
                }
            } else
            {
                int b6 = -b;
                if(a5 >= b6)
                {
                    int a7 = (b6<<14)/a5;
                    value = FIX_HALF_TURN+angleTable[a7];
                } else
                {
                    int b7 = (a5<<14)/b6;
                    value = FIX_THREE_QUARTER-angleTable[b7];
                }
            }
        }
        return value;
    }

    // Length of the vector (i, j) in fixed point
    static final int hypotFixed(int i, int j)
    {
        // Squares are summed in long so large components do not overflow; adding half before the
        // shift rounds back to 14 fraction bits. Example: (65536, 0) gives 262144, whose root
        // 65536 is 4.0.
        return sqrtFixed((long)i * i + (long)j * j + HALF_FIX_ONE >> 14);
    }

    /**
     * Loads chunk i of the pack that is currently open, using the name stored when it opened.
     */
    static final byte[] fixedSlot(int i)
    {
        return loadBytes(resourceName, i, false);
    }

    /**
     * Decodes chunk i of the open pack as a tagged array through readObject.
     */
    static final Object readObjectAt(int i)
    {
        return readObject(new ByteArrayInputStream(fixedSlot(i)));
    }

    /**
     * Formats a 14-bit fixed-point value with its integer part and 10 decimal digits; j is not
     * used.
     */
    static String formatFixed(int i, int j)
    {
        String s = "";
        // A negative value gets the sign and is then formatted as positive.
        if(i < 0)
            s = "-";
        if(i < 0)
            i = -i;
        int k = -1;
        // One pass for the integer part followed by 10 for digits; 24576 (1.5) gives
        // "1.5000000000".
        do
        {
            if(k >= 10)
                break;
            // The integer bits give the next digit, and the fraction is multiplied by 10 to bring
            // the next digit up.
            int l = i >> 14;
            s = s + l;
            if(k == -1)
                s = s + ".";
            i = i - (l << 14);
            i = i * 10;
            k++;
        } while(true);
        return s;
    }

    /**
     * Decodes entry i of the string table as UTF-8; an index past the end or a decoding error
     * gives "".
     */
    static String getStringAt(int i)
    {
        String s = "";
        if(i >= stringTable.length)
            return s;
        s = "";
        try
        {
            s = new String(stringTable[i], "UTF-8");
        }
        catch(Exception _ex) { }
        return s;
    }

    /**
     * Formats value with a thousands separator chosen by type; values below 1000, and unknown
     * types, are plain decimal.
     */
    static String formatNumber(int value, int type)
    {
        String s2 = "";
        // Negative values are always below 1000, so they never get separators.
        if(value < 1000)
            return s2 + value;
        String s = " ";
        // Types 0, 7, 8, 9, 15 and 17 use ","; 1, 3, 5 and 16 use "."; 12 and 13 keep the space.
        switch(type)
        {
        case 0:
        case 7:
        case 8:
        case 9:
        case 15:
        case 17:
            s = ",";
            break;

        case 1:
        case 3:
        case 5:
        case 16:
            s = ".";
            break;

        // These types use no separator below 10000 and a space from 10000 up.
        case 2:
        case 4:
        case 6:
        case 10:
            if(value < 10000)
                s = "";
            break;

        // These types use no separator below 10000 and "." from 10000 up.
        case 11:
        case 14:
            s = "";
            if(value >= 10000)
                s = ".";
            break;

        case 12:
        case 13:
            break;

        default:
            return s2 + value;
        }
        int i;
        // Starts from the lowest group of three digits.
        if(value % 1000 < 0)
            i = -(value % 1000);
        else
            i = value % 1000;
        value /= 1000;
        // Groups are padded to three digits, except the highest, which is added unpadded. Example,
        // type 0: 1234567 builds "567", then "234,567", then "1,234,567", and 1005 gives "1,005".
        while(i != 0 || value != 0)
        {
            if(i < 10)
                s2 = "00" + (i < 0 ? -i : i) + s2;
            else
            if(i < 100)
                s2 = "0" + (i < 0 ? -i : i) + s2;
            else
                s2 = "" + (i < 0 ? -i : i) + s2;
            i = value % 1000;
            value /= 1000;
            // A separator is added only while higher groups remain.
            if(value != 0)
                s2 = s + s2;
            else
            if(i != 0)
            {
                s2 = i + s + s2;
                i = 0;
            }
        }
        return s2;
    }

    /**
     * Two-letter code for language index 0..17, or null for any other index.
     */
    static String getLanguageCode(int i)
    {
        switch(i)
        {
        case 0:
            return "EN";

        case 1:
            return "DE";

        case 2:
            return "FR";

        case 3:
            return "IT";

        case 4:
            return "ES";

        case 5:
            return "BR";

        case 6:
            return "PT";

        case 7:
            return "JP";

        case 8:
            return "CN";

        case 9:
            return "KR";

        case 10:
            return "RU";

        case 11:
            return "TR";

        case 12:
            return "PL";

        case 13:
            return "CZ";

        case 14:
            return "NL";

        case 15:
            return "TH";

        case 16:
            return "VI";

        case 17:
            return "AR";
        }
        return null;
    }

    /**
     * Returns string k of table j for an id built as j * 1024 + k, or null when the entry is empty
     * or the table is not loaded. Example: id 0x805 reads entry 5 of table 2, from offset 5 to
     * offset 6.
     */
    static String getSlotString(int i)
    {
        String s = null;
        try
        {
            int j = i >> 10;
            int k = i & 0x3ff;
            int l = slotHashesTable[j][k+1]-slotHashesTable[j][k];
            if(l != 0)
                s = new String(slotData[j], slotHashesTable[j][k], l, encoding);
        }
        catch(Exception _ex)
        {
        }
        return s;
    }

    /**
     * Prepares the 100x100 solid image drawTiledBackground stamps; repeated calls with the same
     * colour do nothing once the image exists.
     */
    public static void setFillColor(int i)
    {
        int j = 10000;
        if(i != fillColor || dotPattern == null)
        {
            fillColor = i;
            // The shared pixel buffer is reused as scratch when it exists, which then needs at
            // least 10000 entries, and its first 10000 entries are overwritten.
            fillBuffer = SpriteRenderer.pixelBuffer;
            if(fillBuffer == null)
                fillBuffer = new int[10000];
            while(j > 0)
                fillBuffer[--j] = i;
            // Built with alpha processing on, so a colour with partial alpha stays translucent
            // when drawn.
            dotPattern = Image.fromArgb(fillBuffer, 100, 100, true);
        }
    }

    /**
     * Makes gray from the red channel: alpha and red are kept and green and blue become red, so
     * 0xFF804020 gives 0xFF808080.
     */
    static final int brightenColor(int i)
    {
        int j = i >> 16 & 0xff & 0xff;
        return j | (~0xffff & i | j << 8);
    }

    /**
     * Sets both scaling percentages at once; 50 halves the width and height of blocks drawn by the
     * scaling effect.
     */
    static final void setAlphaOverride(int i)
    {
        effectParams[13][1] = i;
        effectParams[13][3] = i;
        effectParams[13][4] = i;
    }

    /**
     * Returns the highest logical key that is down this frame, or -1 when none is.
     */
    public static int findLastKey()
    {
        int i = keyCount;
        do
        {
            if(--i < 0)
                break;
            if(keyState[i] > 0)
                return i;
        } while(true);
        return -1;
    }

    /**
     * True on the frame after a pointer release; the argument is not used.
     */
    public static final boolean isStateTwo(int i)
    {
        return inputState == 2;
    }

    /**
     * Returns the highest logical key pressed on this very frame, or -1.
     */
    public static int findLastTypedKey()
    {
        int i = keyCount;
        do
        {
            if(--i < 0)
                break;
            if(keyState[i] == 1)
                return i;
        } while(true);
        return -1;
    }

    public static final boolean isStateOne(int i)
    {
        return inputState == 1;
    }

    /**
     * Returns the highest logical key released on this frame, or -1.
     */
    public static int findLastReleasedKey()
    {
        int i = keyCount;
        do
        {
            if(--i < 0)
                break;
            if(keyState[i] < 0)
                return i;
        } while(true);
        return -1;
    }

    public static final boolean isStateThree(int i)
    {
        return inputState == 3;
    }

    static void emptyHook()
    {
    }

    public static final boolean isStateZero(int i)
    {
        return inputState == 0;
    }

    static void emptyCallback()
    {
    }

    public static final boolean isStateFour(int i)
    {
        return inputState == 4;
    }

    static void emptyAction()
    {
    }

    /**
     * True while the pointer is down: just pressed, dragged or held.
     */
    public static final boolean isStateFourOrOther(int i)
    {
        return inputState == 4 || inputState == 1 || inputState == 3;
    }

    /**
     * Maps a device key code to a logical index through keyMap, then keyCodeMap. Unknown codes,
     * and any code before the maps exist, give 0, an index no mapping uses.
     */
    static byte keyToIndex(int key)
    {
        Integer integer = new Integer(key);
        byte b;
        if (keyMap == null) {
            b = 0;
        } else {
            Integer integer2 = (Integer)keyMap.get(integer);
            if(integer2 != null)
                b = integer2.byteValue();
            else
            {
                Integer integer3 = (Integer)keyCodeMap.get(integer);
                b = integer3 != null ? integer3.byteValue() : (byte)0;
            }
        }
        return b;
    }

    /**
     * Closes the pack and forgets it; in mode 3 the in-memory source is dropped as well.
     */
    static final void syncResource()
    {
        resetResource();
        if(loadMode == 3)
            loadBuffer = null;
        else
        {
            int mode = loadMode;
        }
    }

    /**
     * Ratio sine(90 degrees - i) / sine(i) in 14-bit fixed point, the value binarySearchIndex
     * compares; where the sine is 0 it returns Integer.MAX_VALUE instead of dividing.
     */
    private static int getStepFixed(int i)
    {
        int j = sineFixed(i);
        if(j == 0) {
            return Integer.MAX_VALUE;
        }

        return (sineFixed(FIX_QUARTER - i) << 14) / j;
    }

    /**
     * Releases all 32 slots; empty ones are skipped inside releaseSlot.
     */
    static void releaseAllSlots()
    {
        for(int i = 0; i < 32; i++)
            releaseSlot(i);

    }

    /**
     * Turns every effect off and rebuilds the parameter rows with their defaults; it must run
     * before any effect helper reads effectParams.
     */
    static final void resetEffects()
    {
        effectMask = 0;
        designWidth = screenWidth;
        designHeight = screenHeight;
        effectParams = new int[17][];
        effectParams[9] = new int[3];
        resetEffect(9);
        effectParams[10] = new int[6];
        resetEffect(10);
        effectParams[12] = new int[2];
        resetEffect(12);
        effectParams[13] = new int[5];
        resetEffect(13);
        effectParams[14] = new int[1];
        resetEffect(14);
        stateMask = 0;
        transformActive = true;
    }

    /**
     * Horizontal scale percentage: row 13 entry 1 unless it is 100, then entry 3.
     */
    static final int getScaleWidth() {
        int i = effectParams[13][1];
        if (i == 100)
            return effectParams[13][3];
        else
            return i;
    }

    /**
     * Per-frame game logic, called from paint() with screenGraphics and currentGraphics set to the
     * frame's Graphics; an exception thrown here ends the game loop.
     */
    abstract void update();

    /**
     * One frame: snapshot and age key states, advance the pointer phase, measure the frame time
     * and call update().
     */
    @Override
    public void paint(Graphics g)
    {
        // Frames are skipped while suspended and before run() has started the loop.
        activeGraphics = g;
        if(suspended || notRunning)
            return;
        notRunning = true;
        // keyState receives the pending values; pending values then age so a release shows for one
        // frame and a hold counts up.
        for(int q = 0; q < keyCount; q++)
        {
            keyState[q] = keyStatePending[q];
            // A negative (released) entry returns to 0 on the next frame, so isKeyReleased is true
            // for exactly one frame.
            if(keyStatePending[q] != 0)
                if(keyStatePending[q] < 0)
                    keyStatePending[q] = 0;
                else
                if(keyStatePending[q] < 126)
                {
                    if(keyStatePending[q] == 1)
                    {
                        long l = lastTimeMillis;
                    }
                    keyStatePending[q]++;
                    // Indices from 18 up (the soft keys) are turned into releases right after
                    // their first frame, so they act as one-frame taps: 1 this frame, negative the
                    // next.
                    if(q >= 18)
                        keyStatePending[q] = (byte)-keyStatePending[q];
                }
        }

        // While input is blocked, keys are cleared after the snapshot, so this frame sees no key
        // at all.
        if(timeLeft > 0)
        {
            if(timeLeft != Integer.MAX_VALUE)
                timeLeft -= frameDeltaMillis;
            clearKeys();
        }
        // Pressed becomes held and released becomes idle, unless a new pointer event below sets a
        // fresher phase.
        switch(inputState)
        {
        case 1:
            setInputState(4);
            break;

        case 2:
            setInputState(0);
            break;
        }

        int l1 = lastPointerX;
        int j2 = lastPointerY;
        // A press wins over a release in the same frame; the release flag stays set and is handled
        // next frame.
        if(pointerPressed)
        {
            setInputState(1);
            pointerPressed = false;
        } else
        if(releasePending)
        {
            setInputState(2);
            releasePending = false;
            releaseDone = false;
        } else
        if(releaseDone)
        {
            setInputState(3);
            releaseDone = false;
        }
        lastPointerX = pointerX;
        lastPointerY = pointerY;

        lastTimeMillis = System.currentTimeMillis();

        // Time since the previous frame, clamped so a pause or clock jump cannot yield a negative
        // or huge step.
        frameDeltaMillis = (int)(lastTimeMillis - startTimeMillis);
        if(frameDeltaMillis < 0)
            frameDeltaMillis = 0;
        if(frameDeltaMillis > 1000)
            frameDeltaMillis = 1000;
        startTimeMillis = lastTimeMillis;

        accumulatedTime += frameDeltaMillis;
        int k2 = frameCount;
        int k3 = accumulatedTime;
        frameCount++;

        try
        {
            screenGraphics = g;
            currentGraphics = g;
            update();
        }catch(Exception exception)
        {
            runState = -1;
        }
        // Requests a collection when the heap has grown past 18 MiB and under 1 MiB of it is free.
        if(Runtime.getRuntime().totalMemory() > 18874368L && Runtime.getRuntime().freeMemory() < 0x100000L)
            System.gc();

        // Allows the next paint() to run a frame.
        notRunning = false;
        activeGraphics = null;
    }

    @Override
    public void addCommand(Command event)
    {
        super.addCommand(event);
    }

    /**
     * Stores the new canvas size used to bound screen drawing.
     */
    @Override
    public void sizeChanged(int wid, int hgt)
    {
        screenWidth = wid;
        screenHeight = hgt;
    }

    /**
     * Records a key press in the pending array for the next paint() to pick up.
     */
    @Override
    protected void keyPressed(int keyCode)
    {
        byte byte0 = keyToIndex(keyCode);
        // A key already held is ignored, so device key repeats do not restart the press count.
        if(keyStatePending == null || keyStatePending[byte0] > 0)
            return;
        // A release not yet seen by paint() is dropped, so a quick re-press starts at count 1.
        if(keyStatePending[byte0] < 0)
            keyStatePending[byte0] = 0;
        if(keyStatePending[byte0] < 126)
            keyStatePending[byte0]++;
    }

    /**
     * One-time setup before the loop: key arrays, pointer phase and random seed, then the first
     * run() is queued. A second call returns at once while runState is 0 or more.
     */
    protected final void start()
    {
        if(runState >= 0)
            return;
        screenWidth = 400;
        screenHeight = 240;
        keyState = new byte[keyCount];
        keyStatePending = new byte[keyCount];
        inputState = 0;
        long l = System.currentTimeMillis();
        // Seeded from the clock; an existing generator is reseeded rather than replaced.
        if(random == null)
            random = new Random(l);
        else
            random.setSeed(l);
        runState = 0;
        // Queues the first frame; later frames queue themselves from run().
        if(host != null)
            host.callSerially((Runnable) this);
    }

    /**
     * Negates the held count so the next paint() reports a release; a key that is not down is
     * ignored.
     */
    @Override
    protected void keyReleased(int i)
    {
        byte byte0 = keyToIndex(i);
        if(keyStatePending == null || keyStatePending[byte0] <= 0)
        {
            return;
        } else
        {
            keyStatePending[byte0] = (byte)-keyStatePending[byte0];
            return;
        }
    }

    /**
     * Stores the position and flags a press for the next paint().
     */
    @Override
    protected void pointerPressed(int j, int k)
    {
        pointerX = j;
        pointerY = k;
        pointerPressed = true;
    }

    /**
     * Stores the position and flags a release for the next paint().
     */
    @Override
    protected void pointerReleased(int k, int l)
    {
        pointerX = k;
        pointerY = l;
        releasePending = true;
    }

    /**
     * Resumes the loop when the canvas is shown again.
     */
    @Override
    public void showNotify() {
        resumeEngine();
    }

    /**
     * Stores the position and sets releaseDone, which the next paint() turns into phase 3
     * (dragged).
     */
    @Override
    protected void pointerDragged(int l, int i1)
    {
        pointerX = l;
        pointerY = i1;
        releaseDone = true;
    }

    /**
     * Suspends the loop and flushes sound when the canvas is hidden.
     */
    @Override
    public void hideNotify() {
        ensureInit();
    }

    /**
     * Leaves the suspended state: timing restarts from now, the canvas is made current again and
     * keys held across the pause are cleared.
     */
    protected final void resumeEngine(){
        if(suspended){
            long now = System.currentTimeMillis();
            // Resetting all three clocks makes the first frame after resume measure only from now.
            lastTimeMillis = now;
            startTimeMillis = now;
            lastFrameMillis = now;
            suspended = false;
            initHost();
            wasSuspended = true;
            // Repaints only when the game loop is already running.
            if(!notRunning)
                repaint();
            clearKeys();
        }
    }

    /**
     * One frame per call: repaint and wait for it, pace to the frame interval, then queue the next
     * call. When runState is negative or an exception escapes, it drops state and ends the MIDlet.
     */
    @Override
    public void run() {
        try {
            // Clearing the guard lets paint() run frames from this first call on.
            notRunning = false;
            if (runState >= 0) {

                // While suspended, no frame is drawn; the call only yields and queues the next
                // one.
                if (suspended) {
                    lastFrameMillis = Math.min(lastFrameMillis, System
                            .currentTimeMillis());
                    Thread.yield();
                } else {
                    repaint();
                    serviceRepaints();
                    wasSuspended = false;
                    long l = System.currentTimeMillis();
                    lastFrameMillis = Math.min(lastFrameMillis, l);

                    // Fixed pacing: sleepMillis 0 yields once and a positive value sleeps that
                    // long.
                    if (sleepMillis >= 0) {
                        if (sleepMillis == 0)
                            Thread.yield();
                        else
                            Thread.sleep(sleepMillis);
                    } else {
                        // Yields until the interval has passed since the last frame; a frame that
                        // took 15 ms waits about 25 ms more at the default 40.
                        while ((l - lastFrameMillis) < frameIntervalMillis)
                        {
                            Thread.yield();
                            l = System.currentTimeMillis();
                            lastFrameMillis = Math.min(lastFrameMillis, l);
                        }
                    }

                    // The new frame's time is taken after the wait, so the wait itself counts as
                    // part of the interval.
                    lastFrameMillis = System.currentTimeMillis();

                }
                // Queues the next frame on the Display's event thread, which keeps frames running
                // one at a time.
                host.callSerially((Runnable) this);
                return;
            }
        } catch (Exception exception) {
            runState = -1;
        }
        // Reached when runState is negative or after an exception: input and strings are dropped
        // and the MIDlet ends.
        keyState = null;
        keyStatePending = null;
        stringTable = null;
        midlet.notifyDestroyed();
    }
}
