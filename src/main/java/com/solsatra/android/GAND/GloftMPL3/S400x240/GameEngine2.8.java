/*
 * Resolves contacts between table objects during a shot and turns them into shared per-shot state,
 * score counts, effects, sounds and queued messages, and also sets up a shot and draws a board row
 * and guide lines. resolveContact takes pairs of objects and branches on the kind of the second
 * one: kind 1 is a contact between two objects, kind 2 is a pocketing, and kinds 8 to 64 are wall
 * hits. Each branch updates static bit masks indexed by the first object's layer. computeView
 * launches an object and clears the per-shot state (targetAreas, showGate, displayActive) that
 * resolveContact then refills, so it must run before the contacts of that shot are resolved.
 * Positions and speeds are 14-bit fixed point, where 1 << 14 is one unit and adding 8192 before a
 * right shift by 14 rounds to nearest.
 */
package com.solsatra.android.GAND.GloftMPL3.S400x240;

import javax.microedition.wrapper.Graphics;


/**
 * Every field is static, so all methods here read and write one shared match state rather than
 * per-instance data.
 */
public final class GameEngine2 extends GameEngine
    implements FixedPointConstants, MathConstants, MapConstants, LayoutConstants
{
    static int gameMode;
    static byte[] textData;
    static GameObject goalA;
    static GameObject goalB;
    static GameObject characterSprite;
    static GameObject keyBall;
    /**
     * Base launch strength; computeView scales it by buildMovementForces() to get the shot speed.
     */
    static int shotPower;
    static int activeSide;
    static boolean paused;
    static boolean simulation;
    static boolean silent;
    /**
     * Angle fed to sineFixed to build the launch and push directions in computeView.
     */
    static int sinval;
    /**
     * A value of 4 or 5 suppresses queueMessage entirely, and 5 also stops pocket-slot tracking in
     * resolveContact.
     */
    private static int gameMode2;
    private static int stage;
    private static boolean foulFlag;
    private static boolean cueOnTable;
    /**
     * Bit 2 suppresses replacing messages in gameMode 3; bit 0x4000, read after updateBoard,
     * makes a layer-9 pocketing in gameMode 2 skip scoring.
     */
    private static int tutorialFlags;
    /**
     * Bit per layer, set in gameMode 5 when an object is pocketed into neither goal or into a goal
     * whose counter is negative.
     */
    private static int lostMask;
    private static boolean freeMode;
    /**
     * Pockets credited in the current turn; from the second one on, each credit also draws the
     * bonus marker at 200,120.
     */
    private static int pottedThisTurn;
    /**
     * Consecutive counted pockets whose contactFlag was set; any counted pocket without that flag
     * resets it to 0.
     */
    private static int contactStreak;
    private static int touchedStreak;
    /**
     * Reused as a fixed ring of 16 hit effects; effectIndex picks the next slot to overwrite.
     */
    private static SoundPlayer[] effects;
    private static int scoreCount;
    private static int pottedCount;
    /**
     * First object with a non-zero layer to take part in a kind-1 contact this shot; a layer-8
     * pocketing only scores if it is this object.
     */
    private static GameObject firstContact;
    private static GameObject ballList;
    private static boolean firstHitDone;
    private static boolean overPowered;
    /**
     * Counted only while a side with control -1 hits one of its first-mask targets in modes 0, 1
     * or 4; message 1046 is queued from the third hit on.
     */
    private static int comboHits;
    /**
     * Bit per layer; a bit set by a wall entry at index 18 or above spreads to any object that
     * later touches it.
     */
    private static int touchedMask;
    private static int controlMode;
    private static boolean goalScored;
    private static boolean itemCorrect;
    /**
     * Bit per layer, set for both objects whenever two non-zero layers touch each other.
     */
    private static int contactMask;
    private static boolean touchedFlag;
    private static boolean contactFlag;
    /**
     * False from computeView until the first kind-1 contact; while false, wall hits of layer 0
     * still count in targetAreas[0].
     */
    private static boolean showGate;
    /**
     * One-shot direction override for computeView: it is normalized, used once, then cleared.
     */
    private static int[] targetVector;
    private static SpriteRenderer2 spriteRenderer;
    /**
     * Head of the pending-message list; queueMessage appends at messageTail so the list keeps
     * arrival order.
     */
    private static Pair currentEntry;
    private static Pair messageTail;
    private static int messageCount;
    private static int[] baseFrames = {1, 13, 16, 19, 23, 24, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 38, 39, 43, 48};
    static int screenWidth2;
    static int screenHeight2;
    /**
     * Objects pocketed into goalA in gameMode 5; while it is negative, each such pocketing marks
     * lostMask and takes a point off scoreCount.
     */
    private static int goalACount;
    private static int goalBCount;
    private static boolean pocketRepeated;
    private static boolean holdFlag;
    private static boolean groupOpen;
    /**
     * Bit per index into pockets, so a second pocketing into the same pocket in one shot sets
     * pocketRepeated.
     */
    private static int pocketMask;
    /**
     * Per side: 0 means layers below 8 belong to it, 1 means layers above 8.
     */
    private static int[] groupAssignment;
    private static boolean displayActive;
    private static boolean extraSounds;
    /**
     * Four masks per side, found at index side << 2; entry +0 holds the layers the side may
     * legally pocket, and entry +1 is the mask checked for message 1044.
     */
    private static int[] targetMasks;
    static GameObject[] pockets;
    private static int effectIndex;
    static int scrollOffset;
    /**
     * Per layer, wall hits on entries at index 18 or above since the last computeView.
     */
    private static int[] targetAreas;
    private static int[] targetPos;
    /**
     * Per side; the value -1 enables groupMasks, lastPockets and the hint messages, and 0 enables
     * foulFlag.
     */
    static int[] playerControl;
    /**
     * Per side, the layer shown in each of 16 board slots, in drawing order.
     */
    private static int[][] gridLayer;
    /**
     * Per side, the layer group chosen by a pocketing: 254 is bits 1 to 7, 65024 is bits 9 to 15,
     * and -1 is all bits.
     */
    private static int[] groupMasks;
    /**
     * Per side, the last pocket used for a pocketing that was not the deciding layer (8 in modes 0
     * and 1, 9 in mode 2).
     */
    private static GameObject[] lastPockets;

    /**
     * Handles one contact between first and second, and does nothing while paused or when first
     * has no model. The case is chosen by second.kind; first.layer and second.layer select bits in
     * the per-layer masks, and firstContact, the streaks and the masks accumulate over the shot
     * until computeView clears part of them.
     */
    static void resolveContact(GameObject first, GameObject second)
    {
        if (!paused) {
            // The path node is recorded before anything else, including for kinds that the switch
            // ignores.
            addPathNode(first, second);
            if (first.body != null) {
                switch (second.kind) {
                    case 1:
                        {
                            // Any object contact ends the window in which wall hits of layer 0 are
                            // counted.
                            showGate = true;
                            int firstLayer = first.layer;
                            int secondLayer = second.layer;
                            // Spreads the touched mark both ways, so an object that hits a touched
                            // one becomes touched too; if first is already marked, second is
                            // marked and the reverse check is skipped.
                            int firstTouched = touchedMask >> firstLayer & 1;
                            if (firstTouched != 0) {
                                touchedMask = firstTouched << secondLayer | touchedMask;
                            } else {
                                int secondTouched = touchedMask >> secondLayer & 1;
                                if (secondTouched != 0) {
                                    touchedMask = secondTouched << firstLayer | touchedMask;
                                }
                            }
                            // Only contacts between two non-cue layers mark contactMask; a hit
                            // involving layer 0 leaves it unchanged.
                            if (firstLayer != 0 && secondLayer != 0) {
                                contactMask = (contactMask |= 1 << secondLayer) | 1 << firstLayer;
                            }
                            if (firstContact == null) {
                                if (firstLayer != 0) {
                                    firstContact = first;
                                } else if (secondLayer != 0) {
                                    firstContact = second;
                                }
                            }
                            // 2457600 is 150 << 14, so two objects both at 150 units or slower
                            // only play the soft sound, with no effect.
                            if (first.speed <= 2457600 && second.speed <= 2457600) {
                                if (!silent) {
                                    sendEvent(14, 4);
                                }
                            } else {
                                // The midpoint is converted to screen space. World Y becomes
                                // screen X mirrored from 400 and shifted by scrollOffset, and
                                // world X becomes screen Y minus 41, each halved and rounded from
                                // fixed point. For example, a midX of 1638400 (100.0) gives
                                // (1638400 << 13 + 8192) >> 14 = 819200, then (819200 + 8192) >>
                                // 14 = 50, so effectY is 9.
                                int midX = (first.posX + second.posX) / 2;
                                int effectX = 400 - (((int) (((long) -((first.posY + second.posY) / 2) << 13) + 8192L >> 14) + 8192
                                        >> 14) - scrollOffset);
                                int effectY = ((int) (((long) midX << 13) + 8192L >> 14) + 8192 >> 14) - 41;
                                // Outside simulation, an effect is only spawned when one of the
                                // two objects is layer 0.
                                if (simulation || firstLayer == 0 || secondLayer == 0) {
                                    // effects are reused as a ring of 16 slots
                                    SoundPlayer effect = effects[effectIndex++];
                                    if (effectIndex >= 16) {
                                        effectIndex = 0;
                                    }
                                    effect.setSequence(SoundPlayer.noValue, 1);
                                    effect.setSequence(3, 1);
                                    effect.gain = effectX;
                                    effect.pan = effectY;
                                }
                                if (!silent) {
                                    sendEvent(13, 4);
                                }
                            }
                            if (simulation) {
                                if (!silent && extraSounds) {}
                            } else if (!firstHitDone) {
                                if (!silent && extraSounds) {
                                    if (first.speed <= 2457600 && second.speed <= 2457600) {
                                        sendEvent(19, 3);
                                    } else {
                                        sendEvent(19, 3);
                                    }
                                }
                                firstHitDone = true;
                            }
                            // Message 1044 fires when layer 0 has already had three or more wall
                            // hits this shot and then touches a layer that is in the side's second
                            // mask.
                            if (playerControl[activeSide] == -1 && (firstLayer == 0 || secondLayer == 0) && targetAreas[0] >= 3
                                    && (firstLayer == 0 && (targetMasks[(activeSide << 2) + 1] & 1 << secondLayer) != 0
                                    || secondLayer == 0 && (targetMasks[(activeSide << 2) + 1] & 1 << firstLayer) != 0)) {
                                queueMessage(1044);
                            }
                            if (playerControl[activeSide] == -1 && !freeMode
                                    && (firstLayer == 0 && (targetMasks[activeSide << 2] & 1 << secondLayer) != 0
                                    || secondLayer == 0 && (1 << firstLayer & targetMasks[activeSide << 2]) != 0)
                                    && (gameMode == 0 || gameMode == 1 || gameMode == 4)
                                    && ++comboHits >= 3) {
                                queueMessage(1046);
                            }
                            int[] controls = playerControl;
                            int side = activeSide;
                            break;
                        }
                    case 2:
                        {
                            // Pocketing branch: second is the pocket or goal and first is the
                            // object that went in.
                            int layer = first.layer;
                            if ((gameMode == 3 || gameMode == 6 || gameMode == 5) && layer != 0) {
                                pottedCount++;
                            }
                            // A side with control -1 sets its layer group from the first object it
                            // pockets, but only outside simulation.
                            if (playerControl[activeSide] == -1) {
                                if (!simulation) {
                                    int bit = 1 << layer;
                                    if ((bit & 0xfe) != 0) {
                                        groupMasks[activeSide] = 254;
                                    } else if ((bit & 0xfe00) != 0) {
                                        groupMasks[activeSide] = 65024;
                                    } else {
                                        groupMasks[activeSide] = -1;
                                    }
                                }
                                // Pocketing layer 0 marks it off the table and sets displayActive,
                                // which computeView clears on the next shot.
                                if (layer == 0) {
                                    cueOnTable = false;
                                    displayActive = true;
                                    if (!silent) {}
                                } else if (activeSide == 0 && layer < 8 && gameMode == 4) {
                                    groupOpen = false;
                                } else if ((gameMode == 1 || gameMode == 0) && layer == 8
                                        && (targetMasks[activeSide << 2] & 1 << layer) == 0) {
                                    boolean silentCopy = silent;
                                }
                                if (layer != 0 && targetAreas[layer] >= 2) {
                                    int[] masks = targetMasks;
                                    int side = activeSide;
                                }
                                if (layer != 0) {
                                    // In gameMode 2 every non-cue pocketing is credited with a
                                    // pocket marker at the pocket entry.
                                    if (gameMode == 2) {
                                        onResourceGain(second.screenY, second.screenX, TileMap.REWARD_NONE[1], TileMap.REWARD_NONE[0], first.layer, activeSide);
                                        checkInputFlags();
                                        if (++pottedThisTurn > 1) {
                                            onResourceGain(200, 120, TileMap.REWARD_SECOND[1], TileMap.REWARD_SECOND[0], first.layer, activeSide);
                                        }
                                        if (activeSide != 1 && !simulation && (gameMode == 0 || gameMode == 1 || gameMode == 2 || gameMode == 3)) {
                                            queueMessage(1024);
                                            if (stage == 6) {
                                                int stageCopy = stage;
                                            }
                                            if (stage == 11) {
                                                int stageCopy = stage;
                                            }
                                        }
                                    } else if (layer == 8) {
                                        // Layer 8 is credited only when it was the first object
                                        // contacted and, outside modes 3, 5 and 6, no other
                                        // selectable object in ballList except keyBall is still in
                                        // the side's legal mask.
                                        int allowed;
                                        if (firstContact != first) {
                                            allowed = 0;
                                        } else if (gameMode != 6 && gameMode != 3 && gameMode != 5) {
                                            GameObject it = ballList;
                                            allowed = 1;
                                            // The scan does not stop early; allowed ends at 0 if
                                            // any object in the list matches.
                                            for (; it != null; it = it.parent) {
                                                if (isSelectable(it) && it != keyBall && (targetMasks[activeSide << 2] & 1 << it.layer) != 0) {
                                                    allowed = 0;
                                                }
                                            }
                                        } else {
                                            allowed = 1;
                                        }
                                        if (allowed != 0) {
                                            onResourceGain(second.screenY, second.screenX, TileMap.REWARD_NONE[1], TileMap.REWARD_NONE[0], first.layer, activeSide);
                                            checkInputFlags();
                                            if (++pottedThisTurn > 1) {
                                                onResourceGain(200, 120, TileMap.REWARD_SECOND[1], TileMap.REWARD_SECOND[0], first.layer, activeSide);
                                            }
                                            if (activeSide != 1 && !simulation && (gameMode == 0 || gameMode == 1 || gameMode == 2 || gameMode == 3)) {
                                                queueMessage(1024);
                                                if (stage == 6) {
                                                    int stageCopy = stage;
                                                }
                                                if (stage == 11) {
                                                    int stageCopy = stage;
                                                }
                                            }
                                        }
                                    } else if ((freeMode || layer < 8 && groupAssignment[activeSide] == 0
                                            || layer > 8 && groupAssignment[activeSide] == 1) && (gameMode == 5
                                            && gameMode == 5 && layer <= 15 && layer > 0
                                            && (activeSide == 0 && second != goalA || activeSide == 1 && second != goalB) ? 0 : 1) != 0) {
                                        onResourceGain(second.screenY, second.screenX, TileMap.REWARD_NONE[1], TileMap.REWARD_NONE[0], first.layer, activeSide);
                                        checkInputFlags();
                                        if (++pottedThisTurn > 1) {
                                            onResourceGain(200, 120, TileMap.REWARD_SECOND[1], TileMap.REWARD_SECOND[0], first.layer, activeSide);
                                        }
                                        if (activeSide != 1 && !simulation && (gameMode == 0 || gameMode == 1 || gameMode == 2 || gameMode == 3)) {
                                            queueMessage(1024);
                                            if (stage == 6) {
                                                int stageCopy = stage;
                                            }
                                            if (stage == 11) {
                                                int stageCopy = stage;
                                            }
                                        }
                                    }
                                }
                            } else if (!paused && playerControl[activeSide] == 0 && (targetMasks[activeSide << 2] & 1 << layer) != 0) {
                                foulFlag = true;
                            }
                            if (playerControl[activeSide] != -1 && layer == 0) {
                                displayActive = true;
                            }
                            int wrongTarget;
                            // Outside gameMode 2, pocketing any layer not in the side's legal mask
                            // is a wrong target and is not added to scoreCount.
                            if (gameMode != 2 && (targetMasks[activeSide << 2] & 1 << layer) == 0) {
                                wrongTarget = 1;
                            } else {
                                wrongTarget = 0;
                            }
                            int skipPocket;
                            // Layer type 9 in gameMode 2 can be skipped, depending on the 0x4000
                            // tutorial bit after updateBoard.
                            if (gameMode == 2 && first.category == 9) {
                                updateBoard();
                                if ((tutorialFlags & 0x4000) != 0) {
                                    skipPocket = 1;
                                } else {
                                    skipPocket = 0;
                                }
                            } else {
                                skipPocket = 0;
                            }
                            int counted;
                            // The labeled block lets the second pocket scan leave both the loop
                            // and the block as soon as it finds a repeated pocket.
                            pocketed: {
                                // Full bookkeeping runs only in simulation. The other path just
                                // credits the pending entity and marks pocketMask, so counted is
                                // always 0 there.
                                if (simulation && gameMode2 != 5) {
                                    if (wrongTarget != 0) {
                                        addPuzzle(first.category, activeSide);
                                        counted = 0;
                                    } else if (skipPocket == 0) {
                                        // In gameMode 5, an object sent into the opponent's goal
                                        // is credited to the opponent side.
                                        if (gameMode == 5 && (activeSide == 0 && second == goalB || activeSide == 1 && second == goalA)) {
                                            addPuzzle(first.category, activeSide == 0 ? 1 : 0);
                                        } else {
                                            addPuzzle(first.category, activeSide);
                                        }
                                        if (playerControl[activeSide] == -1 && (gameMode != 1 && gameMode != 0 ? gameMode == 2 ? layer == 9 ? 1 : 0 : 0
                                                : layer == 8 ? 1 : 0) == 0) {
                                            lastPockets[activeSide] = second;
                                        }
                                        // Marks this pocket's bit; finding the bit already set
                                        // sets pocketRepeated and stops the scan.
                                        for (int slot = 0; slot < pockets.length; slot++) {
                                            int slotBit = 1 << slot;
                                            if (second == pockets[slot]) {
                                                if ((pocketMask & slotBit) != 0) {
                                                    pocketRepeated = true;
                                                    break;
                                                }
                                                pocketMask = slotBit | pocketMask;
                                            }
                                        }
                                        if (layer != 0 && (touchedMask & 1 << layer) != 0) {
                                            touchedFlag = true;
                                        }
                                        if (layer != 0 && (contactMask & 1 << layer) != 0) {
                                            contactFlag = true;
                                        }
                                        // gameMode 5 counts only pocketings into the active side's
                                        // own goal; a layer from 1 to 15 elsewhere leaves counted
                                        // at 0.
                                        if (gameMode == 5 && gameMode == 5 && layer <= 15 && layer > 0
                                                && (activeSide == 0 && second != goalA || activeSide == 1 && second != goalB)) {
                                            counted = 0;
                                        } else {
                                            counted = 1;
                                        }
                                        if (counted != 0) {
                                            // A touched object takes priority over a contact
                                            // chain, so one pocketing awards at most one of the
                                            // two markers, while each streak resets on its own
                                            // flag.
                                            if (touchedFlag) {
                                                touchedStreak++;
                                                addSpriteAt(200, 120, TileMap.REWARD_FOURTH[1], TileMap.REWARD_FOURTH[0]);
                                            } else if (contactFlag) {
                                                contactStreak++;
                                                addSpriteAt(200, 120, TileMap.REWARD_THIRD[1], TileMap.REWARD_THIRD[0]);
                                            }
                                            if (!touchedFlag) {
                                                touchedStreak = 0;
                                            }
                                            if (!contactFlag) {
                                                contactStreak = 0;
                                            }
                                        }
                                    } else {
                                        counted = 0;
                                    }
                                } else {
                                    if (gameMode == 5 && (activeSide == 0 && second == goalB || activeSide == 1 && second == goalA)) {
                                        addPuzzle(first.category, activeSide == 0 ? 1 : 0);
                                    } else {
                                        addPuzzle(first.category, activeSide);
                                    }
                                    if (gameMode2 != 5) {
                                        for (int slot = 0; slot < pockets.length; slot++) {
                                            int slotBit = 1 << slot;
                                            if (second == pockets[slot]) {
                                                if ((pocketMask & slotBit) != 0) {
                                                    pocketRepeated = true;
                                                    counted = 0;
                                                    break pocketed;
                                                }
                                                pocketMask = slotBit | pocketMask;
                                            }
                                        }
                                        counted = 0;
                                    } else {
                                        counted = 0;
                                    }
                                }
                            }
                            // In gameMode 5 only a counted pocketing scores, and counted is 1 only
                            // on the simulation path.
                            if (wrongTarget == 0 && skipPocket == 0 && layer != 0 && (gameMode != 5 || counted != 0)) {
                                scoreCount++;
                            }
                            // Goal accounting for gameMode 5. Pocketing into the opponent's goal,
                            // or into any other pocket, takes a point off; a non-cue layer in the
                            // side's own goal sets goalScored.
                            if (gameMode == 5) {
                                if (second == goalA) {
                                    if (layer != 0) {
                                        if (goalACount < 0) {
                                            lostMask |= 1 << layer;
                                            scoreCount--;
                                        }
                                        goalACount++;
                                    }
                                    if (activeSide == 1) {
                                        scoreCount--;
                                    } else if (layer != 0) {
                                        goalScored = true;
                                    }
                                } else if (second == goalB) {
                                    if (layer != 0) {
                                        if (goalBCount < 0) {
                                            lostMask |= 1 << layer;
                                            scoreCount--;
                                        }
                                        goalBCount++;
                                    }
                                    // A side-0 object in goalB also clears holdFlag.
                                    if (activeSide == 0) {
                                        scoreCount--;
                                        holdFlag = false;
                                    } else if (layer != 0) {
                                        goalScored = true;
                                    }
                                } else if (second != null) {
                                    lostMask |= 1 << layer;
                                    scoreCount--;
                                    if (activeSide == 0) {
                                        holdFlag = false;
                                    }
                                }
                            }
                            if (!silent) {
                                sendEvent(16, 3);
                            }
                            break;
                        }
                    case 8:
                    case 16:
                    case 32:
                    case 64:
                        {
                            // Wall branch: the index of second in GameObject.table is looked up,
                            // giving -1 when it is missing, and only entries at index 18 or above
                            // affect the masks.
                            int layer = first.layer;
                            int wallIndex = 0;
                            while (true) {
                                if (wallIndex >= GameObject.wallObjects.length) {
                                    wallIndex = -1;
                                    break;
                                }
                                if (second == GameObject.wallObjects[wallIndex]) {
                                    break;
                                }
                                wallIndex++;
                            }
                            if (wallIndex >= 18) {
                                touchedMask |= 1 << layer;
                            }
                            if (wallIndex >= 18 && layer >= 0 && layer <= 15) {
                                // A wall hit of layer 0 counts only until the first object contact
                                // of the shot, since showGate becomes true at that contact.
                                if (layer == 0 && !showGate) {
                                    targetAreas[layer]++;
                                } else if (layer != 0) {
                                    targetAreas[layer]++;
                                }
                            }
                            if (!silent && extraSounds) {
                                sendEvent(24, 5);
                            }
                            break;
                        }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Clears the per-shot state that resolveContact gathers and that computeView leaves alone: the
     * first contact, the first-hit sound, the touched and contact marks and the pocket marks. Screen
     * 550 calls it before computeView starts the shot.
     */
    private static void resetShotStats()
    {
        firstContact = null;
        firstHitDone = false;
        touchedMask = 0;
        contactMask = 0;
        touchedFlag = false;
        contactFlag = false;
        pocketMask = 0;
        pocketRepeated = false;
    }

    /**
     * Launches camera for a new shot and resets the per-shot state. The speed is shotPower scaled
     * by buildMovementForces(). The direction comes from targetVector if one is set, or else from
     * sinval. controlMode then picks the overpowered timer (mode 2 above the FINISH_X ratio), a
     * push with a sideways correction (mode 1), or a push with spin (otherwise). freeze is stored
     * in paused, which blocks resolveContact.
     */
    private static void computeView(GameObject camera, boolean freeze)
    {
        paused = freeze;
        // t is the divisor for the power ratio below, so buildMovementForces() must not be zero
        // when controlMode is 2.
        int t = buildMovementForces() * 26214 / 100;
        int speed = shotPower * buildMovementForces() / 100;
        int tgt[] = targetPos;
        if(targetVector != null)
        {
            camera.velocity[0] = targetVector[0];
            camera.velocity[1] = targetVector[1];
            Vec2Math.normalizeVector(camera.velocity);
            targetVector = null;
        } else
        {
            camera.velocity[0] = sineFixed(sinval);
            camera.velocity[1] = sineFixed(GameEngine.FIX_QUARTER - sinval);
        }
        // The fixed-point product is shifted back by 14, so START_X acts as a 14-bit scale
        // factor.
        camera.speed = (int)(((long)speed * TileMap.START_X) >> 14);
        overPowered = false;
        // The ratio speed * 100 / t is shifted into fixed point and compared with FINISH_X; at
        // or above it, the shot is overpowered and no push or rotation is set.
        if(controlMode == 2 && (speed * 100 / t << 14) >= TileMap.FINISH_X)
        {
            // The timer grows linearly from 0 at FINISH_X to 2000 at 100 << 14 (1638400). timer
            // is a third of timerHalf, so a dist of half of delta gives timerHalf 1000 and timer
            // 333.
            int delta = (1638400 - TileMap.FINISH_X) >> 14;
            int dist = (((speed * 100 / t) << 14) - TileMap.FINISH_X) >> 14;
            camera.timer = (camera.timerHalf = (2000 * dist) / delta) / 3;
            overPowered = true;
        } else
        {
            if(camera == characterSprite && controlMode == 0)
                itemCorrect = tgt[1] > 0;
            int ty = tgt[1];
            // Converts the target offset into a 14-bit fixed ratio of ACCELERATION; dy is negated, so
            // a positive tgt[1] pushes backwards.
            int dx = (int)((((long)tgt[0] << 28) / (long)TileMap.ACCELERATION) >> 14);
            int dy = (int)((((long)-ty << 28) / (long)TileMap.ACCELERATION) >> 14);
            camera.push[0] = sineFixed(sinval);
            camera.push[1] = sineFixed(GameEngine.FIX_QUARTER - sinval);
            int forward = dy;
            // In controlMode 1, a strong backward target, below -0.8 unit, with a small sideways
            // part, at most a quarter unit, has its push scaled by speed over unit.
            if(controlMode == 1 && dy < -((Vec2Math.ONE_UNIT << 3) / 10) && Math.abs(dx) <= Vec2Math.ONE_UNIT / 4)
                forward = (dy * speed) / Vec2Math.ONE_UNIT;
            Vec2Math.scaleVector(camera.push, (int)(((long)forward * TileMap.ROLL_RATE) >> 14));
            if(controlMode == 1)
            {
                int side[] = new int[2];
                side[0] = sineFixed(sinval);
                side[1] = sineFixed(GameEngine.FIX_QUARTER - sinval);
                Vec2Math.rotate90(side);
                Vec2Math.scaleVector(side, (int)(((long)dx * TileMap.ROLL_RATE) >> 14));
                // The rotated direction, scaled by dx, is subtracted, which bends the push
                // sideways instead of adding spin.
                Vec2Math.subtractVector(camera.push, side);
            } else
            {
                // Outside controlMode 1 the push is scaled a second time, by speed, and the
                // sideways part becomes rotation.
                Vec2Math.scaleVector(camera.push, speed);
                camera.rotation = (int)(((long)speed * (long)dx) >> 14);
            }
        }
        // Clears the per-layer wall counts together with displayActive and showGate, so that
        // resolveContact starts the new shot from zero.
        for(int i = 0; i < targetAreas.length; i++)
            targetAreas[i] = 0;

        displayActive = false;
        showGate = false;
        camera.needsUpdate = true;
    }

    /**
     * Shows two texts together through setTexts, always with the flag value 0x201.
     */
    private static void queueMessagePair(String s1, String s2, int type)
    {
        String mp[] = new String[2];
        mp[0] = s1;
        mp[1] = s2;
        setTexts(mp, type, 0x201);
    }

    /**
     * Appends s to the pending-message list, or with mode false replaces the whole list with s.
     * Messages are dropped when gameMode2 is 4 or 5, when a replacing message arrives in gameMode
     * 3 with tutorialFlags bit 2 set, while the head is the text of message 421 or 422, or when s
     * is already queued.
     */
    private static void queueMessage(String s, boolean mode)
    {
        if(gameMode2 == 4 || gameMode2 == 5)
            return;
        if(!mode && gameMode == 3 && (tutorialFlags & 2) != 0)
            return;
        if(currentEntry != null && (((String) currentEntry.first).equals(formatItemName(421)) || ((String) currentEntry.first).equals(formatItemName(422))))
            return;
        // Duplicates are found by string equality over the whole list, so the same text is never
        // queued twice.
        for(Pair node = currentEntry; node != null; node = (Pair) node.second)
            if(((String) node.first).equals(s))
                return;

        // This clear runs only after the duplicate check, so a replacing message that is already
        // queued keeps the old list.
        if(!mode)
        {
            currentEntry = null;
            messageTail = null;
        }
        Pair p = new Pair();
        p.first = s;
        p.second = null;
        if(currentEntry == null)
        {
            currentEntry = p;
            messageTail = p;
        } else
        {
            messageTail.second = p;
            messageTail = p;
        }
        // messageCount grows with every accepted message; clearing the list leaves it unchanged.
        messageCount++;
    }

    /**
     * Draws the side's board image, then each of the 16 slots in gridLayer order, by walking the
     * list from characterSprite.parent. The walk stops at the first object whose layer is above
     * 15, so objects after it are never drawn.
     */
    private static void drawBoard(Graphics g, int side)
    {
        GameEngine.drawImageTiled(g, thumbnails[side], 209, 96, 11, false);
        for(int i = 0; i < 16; i++)
        {
            for(GameObject it = characterSprite.parent; it != null && it.layer <= 15; it = it.parent)
            {
                if(it.layer == gridLayer[side][i])
                    spriteRenderer.drawObject(g, it, TileMap.HINT_POSITION[side] + (side != 1 ? 1 : -1) * (it.maxSpeed + 8192 >> 14), 213, 9, false);
            }

        }

        GameEngine.fillRect(g, 0, 0, screenWidth2, screenHeight2);
    }

    /**
     * Ignores all style arguments and always draws the dashed form in white (0xFFFFFF) with pitch
     * 255 and second color 255.
     */
    private static void drawSegmentDefault(Graphics g, int ax, int ay, int bx, int by, int color, int pitch, int color2, boolean flip)
    {
        drawSegment(g, ax, ay, bx, by, 16777215, 255, 255, false, false);
    }

    /**
     * Draws a line from a to b with each end pulled in along its direction by half of HALF_COLLISION_RADIUS.
     * With mirror it is solid, and useBias splits it so that its last LABEL_OFFSET length uses
     * color2. Without mirror it is dashed.
     */
    private static void drawSegment(Graphics g, int ax, int ay, int bx, int by, int color, int pitch, int color2, boolean mirror, boolean useBias)
    {
        int pathSegment[] = Vec2Math.makeVector(bx - ax, by - ay);
        int len = Vec2Math.length(pathSegment);
        Vec2Math.normalizeVector(pathSegment);
        int trim1 = TileMap.HALF_COLLISION_RADIUS;
        // Each trim is the direction component times HALF_COLLISION_RADIUS, halved with rounding by the << 13
        // and >> 14 pair, so the start and end move in by HALF_COLLISION_RADIUS / 2.
        int trim2x = (int)((((long)(int)(((long)pathSegment[0] * (long)trim1 + 8192L) >> 14) << 13) + 8192L) >> 14);
        int trim2y = TileMap.HALF_COLLISION_RADIUS;
        int trim2y2 = (int)((((long)(int)(((long)pathSegment[1] * (long)trim2y + 8192L) >> 14) << 13) + 8192L) >> 14);
        int sx = ax + trim2x;
        int sy = ay + trim2y2;
        int ex = bx - trim2x;
        int ey = by - trim2y2;
        if(mirror)
        {
            if(useBias)
            {
                int rx = ex - sx;
                int ry = ey - sy;
                int rd = GameEngine.hypotFixed(rx, ry);
                // t is (rd - LABEL_OFFSET) / rd as a rounded 14-bit fraction; for rd = 4 *
                // LABEL_OFFSET it is about 12288 (0.75), and the first three quarters are drawn
                // with pitch as both colors.
                int t = (int)((((long)(rd - TileMap.LABEL_OFFSET) << 14) << 1) / (long)rd + 1L) >> 1;
                // When the line is no longer than LABEL_OFFSET, t is 0 or less and the whole line
                // is drawn in one piece.
                if(t > 0)
                {
                    rx = (int)(((long)rx * (long)t + 8192L) >> 14);
                    ry = (int)(((long)t * (long)ry + 8192L) >> 14);
                    drawCellScaled(g, sx, sy, sx + rx, sy + ry, color, pitch, pitch);
                    drawCellScaled(g, sx + rx, sy + ry, ex, ey, color, pitch, color2);
                } else
                {
                    drawCellScaled(g, sx, sy, ex, ey, color, pitch, color2);
                }
            } else
            {
                drawCellScaled(g, sx, sy, ex, ey, color, pitch, color2);
            }
        } else
        {
            // dashed line: one plane per dash, the last piece drawn plain
            int dashEndY = sy + trim2y2;
            int period = Vec2Math.PERIOD;
            int ang = Vec2Math.angleOf(pathSegment[0], pathSegment[1]);
            // The divisor rounds back to HALF_COLLISION_RADIUS, so segs is the untrimmed length in HALF_COLLISION_RADIUS
            // steps; a length of 10 HALF_COLLISION_RADIUS gives 9 planes and one plain end piece.
            int segs = len / (int)((((long)(TileMap.HALF_COLLISION_RADIUS << 1) << 13) + 8192L) >> 14);
            int dashEndX = sx + trim2x;
            for(int i = 0; i < segs - 1; i++)
            {
                // Triple the cosine across the line, clamped to the range 0 to 32768 (2.0 in fixed
                // point), sets each dash's parameter, so dashes past the first quarter of the
                // period get 0.
                int cm = Vec2Math.cosine(Vec2Math.PERIOD * i / segs) * 3;
                if(cm <= 0)
                    cm = 0;
                if(cm >= 32768)
                    cm = 32768;
                drawPerspectivePlane(sx, sy, dashEndX, dashEndY, color, pitch, color2, cm);
                // Each dash covers one trim step and is followed by a gap of one trim step before
                // the next dash.
                sx = dashEndX + trim2x;
                sy = dashEndY + trim2y2;
                dashEndX = sx + trim2x;
                dashEndY = sy + trim2y2;
            }

            // The leftover piece up to the trimmed end is always drawn, even when segs is 0 or 1
            // and the loop did not run.
            drawCellScaled(g, sx, sy, ex, ey, color, pitch, color2);
        }
    }
}
