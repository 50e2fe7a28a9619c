/*
 * Static game-state helpers that choose how play is entered from gameMode2 and gameMode, build the
 * aligned summary columns and HUD labels from stateFlags and rotationState, collect a message
 * string, blend ARGB colors, advance sound layers for a frame group, and set up a scrolled list
 * selection. Every method reads and writes the shared static fields, so results depend on values
 * left by earlier calls. For example, buildSummary reads textSelected, jumpSpeed and elapsed2, and
 * setScrollPosition expects cursorPos and itemCount2 to be set already.
 */
package com.solsatra.android.GAND.GloftMPL3.S400x240;

public final class GameEngine2 extends GameEngine implements FixedPointConstants, MathConstants, MapConstants, LayoutConstants {

    static int gameMode;
    static byte[] packedData;
    static GameObject playerSprite;
    static GameObject cameraSprite;
    static boolean dirty;
    static int activeSide;
    static boolean loaded;
    private static int difficulty;
    /**
     * Saved selection per list, read by setScrollPosition using its index argument.
     */
    private static int[] cursorPos;
    private static String titleText;
    private static String subtitleText;
    private static String footerText;
    private static String hudLabelH;
    private static String hudLabelI;
    private static String countText;
    private static String bonusText;
    private static int selectedIndex;
    private static int scrollOffset;
    private static int itemCount2;
    private static int visibleCount;
    private static int gameMode2;
    private static int animId;
    private static int cycleB;
    private static int dirtyFlags2;
    private static boolean flipped;
    private static int cooldown;
    private static int comboCount2;
    private static boolean isBusy;
    private static boolean canMove;
    private static boolean showAlert;
    private static boolean isLocked;
    private static int currentTrack;
    private static boolean canAttack;
    private static int lastPlayer;
    private static int replayFrame;
    private static int lockedIndex;
    private static int subState;
    private static boolean comboLocked;
    private static int animTick;
    private static boolean isDragging;
    /**
     * Null stands for an empty message; appendMessage treats it that way instead of adding the
     * text "null".
     */
    private static String messageTemplate;
    private static int totalCount;
    private static int bonusCount;
    private static int jumpSpeed;
    private static int currentLevel2;
    private static int[] mainMenuIds = {
            2, -2147483278, -2147483277, -2147483276, -2147483275, -2147483274, 174, 175, 1
    };
    private static int[] settingsItems = {29, 74, 637, 2};
    private static int[] dimensions = {2, 376};
    private static int[] colorIndices;
    private static short[][][] frameData;
    /**
     * Indexed by field 17 of a frame cell in updateSprites; this is only filled by enterState when
     * it is still null.
     */
    private static SoundPlayer[] backLayers;
    private static int focusIndex;
    private static int counterA;
    private static long bonusTime;
    /**
     * Parallel to rotationState: each nonzero entry gives one row in the buildSummary columns.
     */
    private static int[] stateFlags;
    private static int cursorZ;
    private static int[] rotationState;
    private static int[] idTableA;
    private static int[] idTableB;
    private static int[] idTableC;
    private static int[] idTableD;
    private static int[] idTableE;
    private static int[] idTableF;
    private static int elapsed2;
    private static int textOffsetY;
    private static int textSelected;

    /**
     * Picks one of three paths. With flag set and gameMode2 not 0, 4 or 5, gameMode 1 starts the
     * mode directly, while gameMode 0, 2 or 5 resets the level. Otherwise gameMode2 4 or 5
     * switches to gameMode 7 or 8. For example, flag true, gameMode2 2 and gameMode 2 takes the
     * reset path.
     */
    private static void enterState(boolean flag) {
        showAlert = (flag && gameMode2 != 4 && gameMode2 != 5 && gameMode2 != 0 && gameMode == 1);
        int resetFlag = (flag && gameMode2 != 4 && gameMode2 != 5 && gameMode2 != 0 && (gameMode == 0 || gameMode == 2 || gameMode == 5)) ? 1 : 0;
        int state4Flag = (gameMode2 == 4) ? 1 : 0;
        int level;
        if (state4Flag == 0 && gameMode2 != 5 && gameMode2 == 3) {
            level = animId;
        }
        // Cleared before branching, so every path starts with no bonus time.
        bonusTime = 0L;
        if (showAlert) {
            canMove = true;
            startMode();
        } else if (resetFlag != 0) {
            comboCount2 = 3;
            canMove = false;
            canAttack = false;
            if (gameMode == 1) {
                setAltPalette();
            } else {
                setDefaultPalette();
            }
            initLevel();
            resetPlayState();
            // Both camera flags are set before update() so that call already sees them.
            cameraSprite.done = true;
            cameraSprite.placed = true;
            cameraSprite.update();
            isLocked = false;
            isBusy = false;
            loaded = false;
        } else {
            canMove = true;
            // gameMode2 4 enters gameMode 7 on side 0, and gameMode2 5 enters gameMode 8 on side
            // 1. Both paths rebuild the level with the default palette.
            if (state4Flag != 0) {
                gameMode = 7;
                activeSide = 0;
                lastPlayer = 1;
                comboCount2 = 5;
                setDefaultPalette();
                initLevel();
                resetPlayState();
                loaded = true;
                flipped = false;
                replayFrame = 0;
                isBusy = false;
                isLocked = false;
                dirtyFlags2 = 0;
                // The value left after this path is 8192.
                dirtyFlags2 = 8192;
            } else if (gameMode2 == 5) {
                gameMode = 8;
                activeSide = 1;
                lastPlayer = 0;
                comboCount2 = 56;
                setDefaultPalette();
                initLevel();
                resetPlayState();
                loaded = true;
                flipped = false;
                isBusy = false;
                isLocked = false;
                int cooldown1 = cooldown;
                // cooldown picks lockedIndex: 0 or 1 give 3, 2 or 3 give 9, 4 gives 1, 5 gives 4,
                // and any other value gives -1.
                switch (cooldown1) {
                    case 0:
                        animTick = 0;
                        int[] tableA = idTableA;
                        lockedIndex = 3;
                        break;
                    case 1:
                        int[] tableB = idTableB;
                        lockedIndex = 3;
                        break;
                    case 2:
                        int[] tableC = idTableC;
                        lockedIndex = 9;
                        break;
                    case 3:
                        int[] tableD = idTableD;
                        lockedIndex = 9;
                        break;
                    case 4:
                        int[] tableE = idTableE;
                        lockedIndex = 1;
                        if (!comboLocked) {
                            cycleB = 0;
                        }
                        break;
                    case 5:
                        int[] tableF = idTableF;
                        lockedIndex = 4;
                        break;
                    default:
                        lockedIndex = -1;
                        break;
                }
                // While comboLocked is true, subState and cycleB keep their values across
                // re-entry.
                if (!comboLocked) {
                    subState = 0;
                }
                if (backLayers == null) {
                    initScriptSprites(66);
                }
                applyStateFlags();
            } else {
                startMode();
            }
        }
    }

    /**
     * Formats template 301 with one argument made of a backslash, the digit character for b, and a
     * formatted with currentLevel2. It then adds a backslash and the digit character for c; b = 3
     * gives "\3".
     */
    private static String formatEscape(int a, int b, int c) {
        return new StringBuffer().append(GameEngine.formatString(formatItemName(301), new String[]{new StringBuffer().append("\\").append((char) ((char) b + '0')).append(GameEngine.formatNumber(a, currentLevel2)).toString()})).append("\\").append((char) ((char) c + '0')).toString();
    }

    /**
     * Clears first so that appendMessage stores text as the whole message instead of adding to it.
     */
    private static void setMessage(String text) {
        messageTemplate = null;
        appendMessage(text);
    }

    /**
     * Builds three columns with one line per row, so that each title, value and footer line up.
     * Row i appears only if stateFlags[i] is nonzero and i <= textSelected. With stateFlags
     * {5,0,2} and textSelected 2, only rows 0 and 2 are shown, using strings 391 and 393.
     */
    private static void buildSummary(boolean flag) {
        footerText = "";
        subtitleText = "";
        titleText = "";
        for (int i = 0; i < stateFlags.length; ++i) {
            if (stateFlags[i] == 0 || textSelected < i) continue;
            int flags = stateFlags[i];
            int rot = rotationState[i];
            switch (i) {
                case 0:
                    titleText = new StringBuffer().append(titleText).append(formatItemName(391)).toString();
                    break;
                case 1:
                    titleText = new StringBuffer().append(titleText).append(formatItemName(392)).toString();
                    break;
                case 2:
                    titleText = new StringBuffer().append(titleText).append(formatItemName(393)).toString();
                    break;
                case 3:
                    titleText = new StringBuffer().append(titleText).append(formatItemName(394)).toString();
                    break;
                case 4:
                    titleText = new StringBuffer().append(titleText).append(formatItemName(395)).toString();
                    break;
                case 5:
                    titleText = new StringBuffer().append(titleText).append(formatItemName(396)).toString();
                    break;
                case 6:
                    titleText = new StringBuffer().append(titleText).append(formatItemName(397)).toString();
                    break;
            }
            titleText = new StringBuffer().append(titleText).append("\n").toString();
            // The value column uses colorIndices[0] as the number format argument, and the footer
            // column uses buildEscapeString(rot, 13, 0).
            subtitleText = new StringBuffer().append(subtitleText).append(GameEngine.formatNumber(flags, colorIndices[0])).append("\n").toString();
            footerText = new StringBuffer().append(footerText).append(buildEscapeString(rot, 13, 0)).append("\n").toString();
        }
        // The jumpSpeed row is added only once textSelected is past every stateFlags row. Only i
        // == 7 adds text, and the value column gets an empty line so the columns stay aligned.
        if (jumpSpeed != 0 && textSelected >= stateFlags.length) {
            int track = currentTrack;
            for (int i = 7; i < 10 && textSelected >= i; ++i) {
                if (i == 7 && jumpSpeed != 0) {
                    titleText = new StringBuffer().append(titleText).append(formatItemName(420)).append("\n").toString();
                    subtitleText = new StringBuffer().append(subtitleText).append("\n").toString();
                    footerText = new StringBuffer().append(footerText).append(buildEscapeString(jumpSpeed, 13, 0)).append("\n").toString();
                }
            }
        }
        // Settings are reset after the columns are built and before the HUD labels are read.
        if (flag) {
            advanceLevel();
        }
        hudLabelH = buildEscapeString(textOffsetY, 13, 0);
        // Dragging shows string 433. If elapsed2 is below TileMap.MAX_EXPERIENCE, the label is "elapsed /
        // EXPERIENCE_TABLE[cursorZ]". Otherwise only elapsed2 is shown.
        if (isDragging) {
            hudLabelI = new StringBuffer().append("\\<").append(formatItemName(433)).toString();
        } else if (elapsed2 < TileMap.MAX_EXPERIENCE) {
            hudLabelI = new StringBuffer().append("\\<").append(GameEngine.formatNumber(elapsed2, colorIndices[0])).append(" / ").append(GameEngine.formatNumber(TileMap.EXPERIENCE_TABLE[cursorZ], colorIndices[0])).toString();
        } else {
            hudLabelI = new StringBuffer().append("\\<").append(GameEngine.formatNumber(elapsed2, colorIndices[0])).toString();
        }
        countText = Integer.toString(totalCount);
        bonusText = buildEscapeString(bonusCount, 13, 0);
        // Sprites are placed last, after every text field has its new value.
        placeSprites(47);
    }

    /**
     * Concatenates onto the current message; the first call after setMessage or a null message
     * stores text alone.
     */
    private static void appendMessage(String text) {
        if (messageTemplate == null) {
            messageTemplate = text;
        } else {
            messageTemplate = new StringBuffer().append(messageTemplate).append(text).toString();
        }
    }

    /**
     * Plays nothing while difficulty is 0; the call always passes false as the third argument.
     */
    public static void sendEvent(int a, int b) {
        if (difficulty != 0) {
            playSound(1, a, false, b);
        }
    }

    // Blends colorB over colorA by colorB's alpha, keeping the larger alpha.
    public static final int blendColor(int colorA, int colorB) {
        int alphaA = colorA >>> 24;
        int alphaB = colorB >>> 24;
        int invAlphaB = 255 - alphaB;
        // Each channel is (a*(255-alphaB) + b*alphaB) >> 8, which divides by 256. Black 0xFF000000
        // under 0x80FFFFFF gives (255*128)>>8 = 127 per channel, so 0xFF7F7F7F. An opaque 255
        // channel comes out as 254. The alpha values use >>> so they stay in the range 0..255.
        return ((alphaA <= alphaB ? alphaB : alphaA) << 24) + ((colorA >> 16 & 255) * invAlphaB + (colorB >> 16 & 255) * alphaB >> 8 << 16) + ((colorA >> 8 & 255) * invAlphaB + (colorB >> 8 & 255) * alphaB >> 8 << 8) + (alphaB * (colorB & 255) + (colorA & 255) * invAlphaB >> 8);
    }

    /**
     * Advances by ticks only the layers named by cells of type 205 in this group. A negative index
     * in field 17 means the cell has no layer.
     */
    private static void updateSprites(int group, int ticks) {
        for (int i = 0; i < frameData[group].length; ++i) {
            short[] cell = frameData[group][i];
            if (cell[0] == 205 && cell[17] >= 0) {
                backLayers[cell[17]].advance(ticks);
            }
        }
    }

    /**
     * A negative index selects row 0, and a saved position past itemCount2 also falls back to 0.
     * Scrolling puts the selected row at the bottom. With count 5 and selection 7, scrollOffset is
     * 7 - 4 = 3, so rows 3 to 7 are visible.
     */
    private static void setScrollPosition(int index, int count) {
        resetEntries();
        scrollOffset = 0;
        visibleCount = count;
        int value = index < 0 ? 0 : cursorPos[index];
        selectedIndex = value;
        if (value > itemCount2) {
            selectedIndex = 0;
        }
        if (selectedIndex > visibleCount - 1) {
            scrollOffset = selectedIndex - (visibleCount - 1);
        }
        focusIndex = -1;
    }

    /**
     * Maps counterA - 159 to a frame of cell set 6: 6 becomes 0, 7 becomes 2, 8 or more becomes 6,
     * and smaller values are used as they are. counterA 166 gives 7, which draws frame 2.
     */
    private static void drawAt(int x, int y) {
        int frame = counterA - 159;
        if (frame == 6) {
            frame = 0;
        } else if (frame == 7) {
            frame = 2;
        } else if (frame >= 8) {
            frame = 6;
        }
        setFrameValue(x, y, 6, frame);
    }
}
