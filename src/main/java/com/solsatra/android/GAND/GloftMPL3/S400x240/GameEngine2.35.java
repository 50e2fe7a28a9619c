package com.solsatra.android.GAND.GloftMPL3.S400x240;

/**
 * Main game engine: extends GameEngine and handles the per-frame update,
 * drawing of the bottom bar messages and input routing.
 */
public final class GameEngine2 extends GameEngine implements FixedPointConstants, MathConstants, MapConstants, LayoutConstants {
    static byte[] packedData;
    static GameObject loader;
    private static boolean finished;
    /**
     * On a loading transition, update() shifts these values: nextState2 moves into lastKey, the
     * old lastKey moves into lastState, and nextState2 is reset to -1.
     */
    private static int lastState, lastKey, nextState2;

    /**
     * A one-shot flag; update() clears it when it runs the transition and sets isMuted, so the
     * reset block below also runs in that same frame.
     */
    private static boolean isLoading;
    private static boolean isMuted;
    /**
     * Counts frames since the last reset in update().
     */
    private static int frameCount2;
    /**
     * Adds up GameEngine.frameDeltaMillis, so it holds the milliseconds elapsed since the last
     * reset.
     */
    private static int frameCounter2;
    private static boolean dirty3;
    /**
     * Each row holds a box in indices 0 to 3 as x, y, width and height, and computeIntersection
     * writes the overlap area into index 8.
     */
    private static int[][] entries;
    /**
     * Scratch box that every computeIntersection call overwrites, so a scrolled copy can be tested
     * without changing entries.
     */
    private static int[] targetRect;
    /**
     * Rows at these indexes are tested at their stored position and ignore the scroll offset.
     */
    private static int highlightRowA, downRow;
    private static SpriteRenderer[] animSprites;
    private static boolean needsRedraw2;

    /** Countdown for the short sleep taken every third frame. */
    private static int counter = 0;
    /** Bottom-left message id (-1 = hidden, -2 = arrow marker). */
    private static int lastCommand = -1;
    /** Bottom-right message id (-1 = hidden, -2 = arrow marker). */
    private static int bottomMessageId = -1;
    static SpriteRenderer[] sprites;
    /** Pointer box: [x, y, width, height]. */
    private static int[] playerRect;

    // -----------------------------------------------------------------------
    // computeIntersection() -- overlap area between the pointer box and an entry
    // -----------------------------------------------------------------------

    /**
     * Stores in entries[i][8] the overlap area between the pointer box and
     * entry i, shifted vertically by scrollOffset.
     */
    private static void computeIntersection(int i, int scrollOffset) {
        // Both start at "no result", so entry[8] gets 0 when either box is null or the boxes do
        // not meet.
        boolean overlap = true;
        int area = 0;

        // While isStateZero(0) holds, the area is forced to 0 without testing any geometry.
        if (GameEngine.isStateZero(0)) {
            entries[i][8] = 0;
        } else {
            // Rows highlightRowA and downRow are not shifted
            int effectiveScroll = (i == highlightRowA || i == downRow) ? 0 : scrollOffset;

            targetRect[0] = entries[i][0];
            targetRect[1] = entries[i][1] + effectiveScroll;
            targetRect[2] = entries[i][2];
            targetRect[3] = entries[i][3];

            int[] entry = entries[i];
            int[] rectA = playerRect;
            int[] rectB = targetRect;

            if (rectA != null && rectB != null) {
                int a1 = rectA[0], b1 = rectB[0];
                int a2 = rectA[0] + rectA[2], b2 = rectB[0] + rectB[2];
                int a3 = rectA[1], b3 = rectB[1];
                int a4 = rectA[1] + rectA[3], b4 = rectB[1] + rectB[3];

                // The comparisons are strict, so boxes that only touch edges still pass, and their
                // width or height comes out as 0, which gives an area of 0.
                if (a2 < b1) overlap = false;
                else if (a1 > b2) overlap = false;
                else if (a4 < b3) overlap = false;
                else if (a3 > b4) overlap = false;

                if (overlap) {
                    // Example: pointer box (10,10,16,16) and target (20,20,30,30) give height
                    // 26-20=6 and width 26-20=6, so the area is 36.
                    int height = (b3 >= a3) ? (a4 - b3) : (b4 - a3);
                    int width = (b1 >= a1) ? (a2 - b1) : (b2 - a1);
                    area = height * width;
                }
            }
            entry[8] = area;
        }
    }

    // -----------------------------------------------------------------------
    // update() -- per-frame game state processing and rendering
    // -----------------------------------------------------------------------

    @Override
    final void update() {
        // Places the top-left corner of the pointer box 8 pixels left of and above the pointer;
        // the width and height in indices 2 and 3 are not set here.
        playerRect[0] = GameEngine.pointerX - 8;
        playerRect[1] = GameEngine.pointerY - 8;

        // Runs only once per request, on the first update after isLoading is set.
        if (isLoading) {
            setInputState(3);
            isLoading = false;
            isMuted = true;
            lastState = lastKey;
            lastKey = nextState2;
            nextState2 = -1;
        }
        // Resets the frame counters and dirty3, then fires input state 0 and shot event 0, once
        // per transition.
        if (isMuted) {
            isMuted = false;
            frameCount2 = 0;
            frameCounter2 = 0;
            dirty3 = false;
            setInputState(0);
            handleShotEvent(0);
        }
        // Input state 1 is sent on every frame, before the counters advance.
        setInputState(1);
        frameCount2++;
        frameCounter2 += GameEngine.frameDeltaMillis;

        // A runState of -1 skips the resource refresh and the sound thread check for this frame.
        if (GameEngine.runState != -1) {
            updateFingerTimers();
            SoundPlayer.ensureThread();
        }

        // Shot events 1 and 2 run on every frame, in that order, after any reset events.
        handleShotEvent(1);
        handleShotEvent(2);

        // 5ms sleep every 3 frames
        if (--counter < 0) {
            // Reloading with 2 means the sleep happens on every third frame; because counter
            // starts at 0, the first frame already sleeps.
            counter = 2;
            try {
                Thread.sleep(5L);
            } catch (Exception ignored) {
            }
        }

        if (!needsRedraw2) {
            boolean suspended = GameEngine.wasSuspended;
        }

        setInputState(2);
        // The bottom bar is drawn only after animSprites and its third renderer exist, which
        // avoids a null dereference before sprites are loaded.
        if (animSprites != null && animSprites[2] != null) {
            animSprites[2].setCurrentLayer(0);

            // --- Bottom-left: message or arrow marker ---
            if (lastCommand != -1) {
                // The marker is a shape through (0,h-9), (10,h-9) and (5,h-1), where h is
                // screenHeight.
                if (lastCommand == -2) {
                    GameEngine.currentGraphics.setColor(0xFFFFFF);
                    GameEngine.fillTriangle(GameEngine.currentGraphics,
                            0, GameEngine.screenHeight - 10 + 1,
                            10, GameEngine.screenHeight - 10 + 1,
                            5, GameEngine.screenHeight - 1);
                } else {
                    // anchor 36: bottom | left
                    animSprites[2].drawTextAt(GameEngine.currentGraphics, formatItemName(lastCommand),
                            3, GameEngine.screenHeight - 3, 36);
                }
            }

            // --- Bottom-right: message or arrow marker ---
            if (bottomMessageId != -1) {
                if (bottomMessageId == -2) {
                    GameEngine.currentGraphics.setColor(0xFFFFFF);
                    // This mirrors the left marker: the points are (w-9,h-9), (w-1,h-9) and
                    // (w-4,h-1), where w is screenWidth.
                    GameEngine.fillTriangle(GameEngine.currentGraphics,
                            GameEngine.screenWidth - 10 + 1, GameEngine.screenHeight - 10 + 1,
                            GameEngine.screenWidth - 1, GameEngine.screenHeight - 10 + 1,
                            GameEngine.screenWidth - 5 + 1, GameEngine.screenHeight - 1);
                } else {
                    // anchor 40: bottom | right
                    animSprites[2].drawTextAt(GameEngine.currentGraphics, formatItemName(bottomMessageId),
                            GameEngine.screenWidth - 3, GameEngine.screenHeight - 3, 40);
                }
            }
        }

        GameEngine.fillRect(GameEngine.currentGraphics, 0, 0, 400, 240);
    }

    // -----------------------------------------------------------------------
    // Input routing (overrides of the canvas callbacks that GameEngine handles)
    // -----------------------------------------------------------------------

    /**
     * The canvas reports a size change here; the game keeps its fixed 400x240 screen, so nothing
     * is done and GameEngine's handling is not run.
     */
    @Override
    public final void sizeChanged(int px, int py) {
    }

    /**
     * Routes key press events to the audio player. gameAction is the game key index that
     * GameEngine maps the device key code to (keyToIndex).
     */
    @Override
    protected final void keyPressed(int key) {
        int gameAction = keyToIndex(key);
        // The base class handles the key first, and then the audio player gets the same key code
        // and game action.
        super.keyPressed(key);
        AudioPlayer.handleKey(key, gameAction);
    }

    /**
     * Routes key release events to the audio player.
     */
    @Override
    protected final void keyReleased(int key) {
        int gameAction = keyToIndex(key);
        super.keyReleased(key);
        AudioPlayer.handleKeyRelease(key, gameAction);
    }

    /**
     * Calls setInputState(4) then handleShotEvent(4).
     */
    @Override
    public final void showNotify() {
        // The base class runs its show handling before input state 4 and shot event 4 are fired.
        super.showNotify();
        setInputState(4);
        handleShotEvent(4);
    }

    /**
     * Routes key repeat events to the audio player.
     */
    @Override
    protected final void keyRepeated(int key) {
        int gameAction = keyToIndex(key);
        super.keyRepeated(key);
        AudioPlayer.handleKeyRepeat(key, gameAction);
    }

    /**
     * Calls setInputState(5).
     */
    @Override
    public final void hideNotify() {
        // The base class hides first, and only then is input state 5 set.
        super.hideNotify();
        setInputState(5);
    }

}
