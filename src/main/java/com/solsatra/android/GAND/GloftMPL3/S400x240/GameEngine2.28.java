/*
 * Computes an automatic aiming turn for the active side and keeps several menu screens' cells,
 * labels and coin counts in step with the player's choices. runStep is called with a phase id and
 * a direction: direction 0 sets a phase up and direction 1 does its repeated work. Phase 1 walks a
 * fixed script of runUnitActions and processEvents calls. applyMove and canReachTarget test candidate
 * shots on the GameObject copies refreshed by syncCopies, and the best result lands in bestScore
 * and bestMove. Phase 5 copies that into lockedMove and phase 6 turns it into cameraAngle and
 * menuBackground, so the phases must run in that order. All state is static and shared by every
 * call.
 */
package com.solsatra.android.GAND.GloftMPL3.S400x240;

import javax.microedition.wrapper.Graphics;


/**
 * Every member is static, so its state lasts from one turn or screen to the next until a method
 * resets it.
 */
public final class GameEngine2 extends GameEngine implements FixedPointConstants, MathConstants, MapConstants, LayoutConstants {
	static int gameMode;
	static byte[] resourceData;
	static GameObject playerSprite;
	static int menuBackground;
	static int activeSide;
	static GameObject secondarySprite;
	static boolean loaded;
	static int cameraAngle;
	public static ShadedPoint[][] cells;
	public static int[][][] animData;
	private static int difficulty;
	private static boolean ballsMoving;
	private static int menuOption;
	private static int lastKey;
	private static String subtitleText;
	private static String footerText;
	private static String infoText;
	private static String detailText;
	private static String firstOption;
	private static String centerLabel;
	private static String countText2;
	private static int[] itemFlags;
	private static int menuId;
	private static String messageText;
	private static int prevScreen;
	private static int levelCost;
	private static int coins;
	private static boolean gameOver;
	private static boolean isBusy;
	private static boolean canMove;
	private static int shotTimer;
	private static boolean aborted;
	private static int phase;
	private static int turnCount;
	private static int stepCounter;
	/**
	 * Holds one row of 14 ints per side profile, read as levelParams[sideProfiles[activeSide] * 14
	 * + field].
	 */
	private static int[] levelParams;
	private static boolean hasPrimary;
	private static boolean hasSecondary;
	private static GameObject currentUnit;
	private static int bestScore;
	private static int bestMove;
	private static int actionBudget;
	private static int actionsUsed;
	private static int lockedMove;
	private static byte modeFlag;
	private static boolean forceAction;
	private static int animTick;
	private static int retryCount;
	private static int cursorScaleY;
	private static int cursorAngle;
	private static int lastFailState;
	private static int[] labelIds;
	private static int entryCursor;
	private static int selectedLevel;
	private static int altTabState;
	private static int selectedTable;
	private static int commandId;
	private static int pendingMenuArg;
	private static int savedScore;
	private static int[] menuEntries = { 2, 174, 175 };
	private static int[] singleEntryMenu = { 1 };
	private static int[] titledSingleEntryMenu = { 1, 32768 };
	private static int[] optionEntries = { 494, 6, 7 };
	private static int[] titledBackMenu = { 32768, 1 };
	private static int[] numberedEntries = { 32768, 1, 2, 3, 4, 5, 6, -2147483641 };
	private static int[] choiceEntries = { 404, 405, 2 };
	private static int[] titledChoiceMenu = { 32768, 2 };
	private static int[] titledListEntries = { 32768, 539, 540, 541, 542, 543, 544, 2 };
	private static short[][][] frameData;
	private static int[] scoreTable;
	static int currentScreen;
	/**
	 * Holds four masks per side, read at activeSide << 2 plus an offset of 0 or 1; a unit matches
	 * when bit (1 << layer) is set.
	 */
	private static int[] activeMasks;
	private static boolean repositionOnLoad;
	private static int[] attackPos;
	private static int[] cursorPos2;
	private static int[] sideProfiles;
	private static int cursorZ;
	private static int availableCoins;
	private static int[][] actionCounts;
	private static Object[][] actionCache;
	/**
	 * Holds three ints per candidate move; the first of the three is the actionCache slot that
	 * phase 6 reads.
	 */
	private static int[] cacheIndex;
	public static GameObject[] sceneObjects;

	// -- turn state machine -----------------------------------------------------------

	private static void runStep(int phaseId, int direction, boolean forward) {
		// Phases and directions with no case here, such as phases 2 and 4, do nothing.
		switch (phaseId) {
		case 0:
			if (direction == 0) {
				// When the side can't move, the power is random between profile fields 3 and 4.
				// Each is turned from 2.14 fixed point into a percent, so 8192 gives 50 and 16384
				// gives 100, and the result is scaled back by ONE_UNIT / 100.
				if (!canMove) {
					cameraAngle = 4096;
					menuBackground = (Vec2Math.randomBelow((levelParams[sideProfiles[activeSide] * 14 + 4] * 100 >> 14)
							- (levelParams[sideProfiles[activeSide] * 14 + 3] * 100 >> 14))
							+ (levelParams[sideProfiles[activeSide] * 14 + 3] * 100 >> 14)) * Vec2Math.ONE_UNIT / 100;
				} else if (!loaded) {
					// The player is moved unless currentScreen is 610 and prevScreen is 510
					// together: mode 1 reads the spot from the data, mode 4 uses attackPos, and
					// any other mode uses a fixed point.
					if (currentScreen != 610 || prevScreen != 510) {
						if (gameMode == 1) {
							int[] pos = Vec2Math.makeVector(0, 0);
							applyRandomOffset(pos);
							playerSprite.setPosition(pos[0], pos[1]);
						} else if (gameMode != 4) {
							playerSprite.posX = 4423680;
							playerSprite.posY = -9830400;
						} else {
							playerSprite.setPosition(attackPos[0], attackPos[1]);
						}
					}
					int[] pos = Vec2Math.makeVector(TileMap.PANEL_RIGHT - playerSprite.posX, TileMap.PANEL_OFFSET - playerSprite.posY);
					int dist = GameEngine.hypotFixed(pos[0], pos[1]);
					// normalise to unit length in 2.14 fixed point, rounded
					if (dist != 0) {
						// Shifting by 15, dividing, adding 1 and shifting back rounds to the
						// nearest step. For (3<<14, 4<<14) with a length of 5<<14, x becomes
						// (98304 + 1) >> 1 = 9830, which is 0.6 in 2.14.
						pos[0] = (int) (((long) pos[0] << 14 << 1) / dist + 1L) >> 1;
						pos[1] = (int) (((long) pos[1] << 14 << 1) / dist + 1L) >> 1;
					}
					cameraAngle = GameEngine.computeFixedRatio(pos[0], pos[1]);
					// Multiplying by 21533 and adding 8192 before >> 14 scales the random profile
					// value by about 1.314, rounded.
					menuBackground = (int) (scaleByRandom(levelParams[sideProfiles[activeSide] * 14 + 1]) * 21533L + 8192L >> 14);
				} else if (loaded && isBusy && gameMode == 1 && repositionOnLoad
						&& (currentScreen != 610 || prevScreen != 510)) {
					int[] pos = Vec2Math.makeVector(0, 0);
					applyRandomOffset(pos);
					playerSprite.setPosition(pos[0], pos[1]);
				}
				initCannonTargeting();

				// These per-turn flags are cleared on every entry to phase 0, after initCannonTargeting.
				modeFlag = 0;
				forceAction = false;
				retryCount = 0;
				aborted = false;
			}
			break;
		case 1:
			if (direction == 1) {
				// Each call runs at most two enabled script steps. A step that is switched off
				// sets advance to false, which bumps turnCount so the same pass tries the next
				// step. A step that ran leaves turnCount as it is here. For example, with only
				// hasSecondary set and turnCount 2, cases 2 to 4 are skipped and runUnitActions(3, 1,
				// false) runs.
				int stepsDone = 0;
				while (stepsDone < 2) {
					boolean advance = false;
					switch (turnCount) {
					case 0:
						runUnitActions(1, 0, false);
						advance = true;
						break;
					case 1:
						processEvents(1, false);
						advance = true;
						break;
					case 2:
						if (hasPrimary) {
							processEvents(1, true);
							advance = true;
						}
						break;
					case 3:
						if (hasPrimary) {
							runUnitActions(2, 0, true);
							advance = true;
						}
						break;
					case 4:
						if (hasPrimary) {
							processEvents(2, false);
							advance = true;
						}
						break;
					case 5:
						if (hasSecondary) {
							runUnitActions(3, 1, false);
							advance = true;
						}
						break;
					case 6:
						if (hasSecondary) {
							processEvents(3, false);
							advance = true;
						}
						break;
					case 7:
						if (hasSecondary && hasPrimary) {
							processEvents(3, true);
							advance = true;
						}
						break;
					case 8:
						if (hasSecondary && hasPrimary) {
							runUnitActions(4, 1, true);
							advance = true;
						}
						break;
					case 9:
						if (hasSecondary && hasPrimary) {
							processEvents(4, false);
							advance = true;
						}
						break;
					default:
						break;
					}

					stepsDone += advance ? 1 : 0;
					// When turnCount reaches 9, this pass is the last, so a call never runs past
					// the end of the script.
					if (turnCount >= 9) {
						stepsDone = 2;
						++turnCount;
					}
					if (!advance) {
						++turnCount;
					}
				}
			}

			else if (direction == 0) {
				phase = 0;
				// modeFlag 1 forces the secondary steps on and modeFlag 2 forces the primary ones;
				// otherwise profile fields 12 and 13 decide both.
				if (modeFlag == 1) {
					hasPrimary = (levelParams[sideProfiles[activeSide] * 14 + 12] != 0);
					hasSecondary = true;
				} else if (modeFlag == 2) {
					hasPrimary = true;
					hasSecondary = (levelParams[sideProfiles[activeSide] * 14 + 13] != 0);
				} else {
					hasPrimary = (levelParams[sideProfiles[activeSide] * 14 + 12] != 0);
					hasSecondary = levelParams[sideProfiles[activeSide] * 14 + 13] != 0;
				}
				actionsUsed = 0;
				// The budget is one more than actionCounts[0][1]; rows 1 to 4 are cleared so this
				// turn's counts start from zero.
				actionBudget = actionCounts[0][1] + 1;
				turnCount = 0;
				stepCounter = 0;
				bestMove = -1;
				bestScore = 0;
				for (int k = 1; k < 5; k++) {
					actionCounts[k][0] = 0;
					actionCounts[k][1] = 0;
				}
				// The copies are refreshed before the unit walk, so the simulations see the live
				// positions.
				GameObject.syncCopies();
				currentUnit = GameObject.activeHead;
			}
			break;
		case 3:
			if (direction == 1) {
				processEvents(1, false);
			} else if (direction == 0) {
				phase = 1;
				actionsUsed = 0;
				actionBudget = actionCounts[0][1] + 1;
				// The budget is stored in row 1 as a marker. If the value still equals it after
				// the loop, the row is cleared; otherwise its second field takes budget - 1.
				actionCounts[1][0] = actionBudget;
				GameObject.syncCopies();
				currentUnit = GameObject.activeHead;
				if (isBusy) {
					playerSprite.posX = 4423680;
					playerSprite.posY = -9830400;
				}

				while (currentUnit != null) {

					// Only units not yet placed whose layer bit is in the side's first mask become
					// candidates.
					if (!currentUnit.placed && ((1 << currentUnit.layer) & activeMasks[activeSide << 2]) != 0) {

						int[] pos = Vec2Math.makeVector((currentUnit.posX - playerSprite.posX),
								(currentUnit.posY - playerSprite.posY));

						// The target point lies LANDING_DISTANCE from the unit, along the line back
						// toward the player, so it sits on the player's side of the unit.
						Vec2Math.normalizeVector(pos);
						Vec2Math.scaleVector(pos, (-TileMap.LANDING_DISTANCE));
						pos[0] = currentUnit.posX + pos[0];
						pos[1] = currentUnit.posY + pos[1];
						int[] limits = { Vec2Math.ONE_UNIT, 0, Vec2Math.ONE_UNIT / 5, Vec2Math.ONE_UNIT };
						addAction(currentUnit, pos, null, limits, null);
					}
					currentUnit = currentUnit.next;
				}

				if (actionCounts[1][0] == actionBudget) {
					actionCounts[1][0] = 0;
					actionCounts[1][1] = 0;
				} else {
					actionCounts[1][1] = actionBudget - 1;
				}
				bestScore = 0;
			}

			break;
		case 5:
			if (direction == 1) {
				// Freezes the best chain found so far, for phase 6 to use; -1 means none was
				// found.
				lockedMove = bestMove;
			}

			break;
		case 6:
			if (direction == 0) {
				// Without a locked move, the code aims at the first unplaced unit in the side's
				// mask: mask 1 in mode 2, mask 0 in the others. If no unit matches, cameraAngle
				// keeps its old value and only the power is set, to three quarters of ONE_UNIT.
				if (lockedMove < 0) {
					// aim at the first active unit of the current side
					currentUnit = GameObject.activeHead;
					while (currentUnit != null) {
						if (!currentUnit.placed) {
							final int layer = currentUnit.layer;
							if ((gameMode == 2)
									? ((1 << layer) & activeMasks[(activeSide << 2) + 1]) != 0
									: ((1 << layer) & activeMasks[activeSide << 2]) != 0) {

								int[] pos = Vec2Math.makeVector((currentUnit.posX - playerSprite.posX),
										(currentUnit.posY - playerSprite.posY));
								int dist = GameEngine.hypotFixed(pos[0], pos[1]);
								if (dist != 0) {
									pos[0] = (int) (((long) pos[0] << 14 << 1) / dist + 1L) >> 1;
									pos[1] = (int) (((long) pos[1] << 14 << 1) / dist + 1L) >> 1;
								}
								cameraAngle = (GameEngine.computeFixedRatio(pos[0], pos[1]));
								break;

							}
						}
						currentUnit = currentUnit.next;
					}

					menuBackground = Vec2Math.ONE_UNIT * 3 >> 2;

				} else {
					final int lockedIndex = lockedMove;
					// The cache entry holds a direction vector at [2], an optional object array at
					// [3] and shot values at [4], whose index 2 is the base power.
					final Object[] entry = actionCache[cacheIndex[(lockedIndex * 3)]];
					final int[] shot = (int[]) entry[4];

					// When busy and the entry names a unit, the aim goes from the player to that
					// unit; in every other case it follows the stored direction vector.
					if (isBusy) {
						final Object[] objects = (Object[]) entry[3];
						if (objects != null) {
							final GameObject unit = (GameObject) objects[0];

							int dx = unit.posX - playerSprite.posX;
							int dy = unit.posY - playerSprite.posY;
							int dist = GameEngine.hypotFixed(dx, dy);
							if (dist != 0) {
								dx = (int) (((long) dx << 14 << 1) / dist + 1L) >> 1;
								dy = (int) (((long) dy << 14 << 1) / dist + 1L) >> 1;
							}
							cameraAngle = (GameEngine.computeFixedRatio(dx, dy));

						} else {
							int dx = ((int[]) entry[2])[0];
							int dy = ((int[]) entry[2])[1];
							int dist = GameEngine.hypotFixed(dx, dy);
							if (dist != 0) {
								dx = (int) (((long) dx << 14 << 1) / dist + 1L) >> 1;
								dy = (int) (((long) dy << 14 << 1) / dist + 1L) >> 1;
							}
							cameraAngle = (GameEngine.computeFixedRatio(dx, dy));
						}
					} else {
						int dx = ((int[]) entry[2])[0];
						int dy = ((int[]) entry[2])[1];
						int dist = GameEngine.hypotFixed(dx, dy);
						if (dist != 0) {
							dx = (int) (((long) dx << 14 << 1) / dist + 1L) >> 1;
							dy = (int) (((long) dy << 14 << 1) / dist + 1L) >> 1;
						}
						cameraAngle = (GameEngine.computeFixedRatio(dx, dy));

					}

					// random aim spread for this side
					final int spread = levelParams[sideProfiles[activeSide] * 14 + 11];
					if (spread != 0) {
						// A spread of 0 leaves the aim exact. For example, with a spread of 4096
						// and a random remainder of 100, the offset is (3996 * 10) >> 14 = 2.
						cameraAngle = ((spread - Vec2Math.randomInt() % ((spread << 1) - 1)) * 10 >> 14) + cameraAngle;
					}

					menuBackground = scaleByRandom(shot[2]);

					// The cursor and shot timer restart at zero, so the shot begins from a clean
					// state.
					Vec2Math.setVector(cursorPos2, 0, 0);
					shotTimer = 0;

				}
			}
			break;
		default:
			break;
		}
	}

	private static void applyMenuState(int background1, boolean az1) {
		// A nonzero background always forces the flag to false. In difficulty 1 or 2, nothing
		// changes unless the last key was 5.
		if (background1 != 0) {
			az1 = false;
		}
		if (difficulty == 1 || difficulty == 2) {
			if (lastKey != 5) {
				return;
			}
		}
		playSound(0, background1, az1, 1);
		ballsMoving = az1;
		menuOption = background1;
	}

	private static void applyMove(GameObject unit, Object[] data) {
		// A unit is only tested when it isn't the object the data entry already refers to. The
		// copy starts at the unit's position, with an offset reaching to the target in data[1].
		if (data == null || unit != data[0]) {
			unit.copy.posX = unit.posX;
			unit.copy.posY = unit.posY;
			unit.copy.offset[0] = 0;
			unit.copy.offset[1] = 0;
			final int[] to = (int[]) data[1];
			Vec2Math.setVector(unit.copy.offset, to[0] - unit.copy.posX, to[1] - unit.copy.posY);
			if (isAttackReady(unit, data)) {

				final int slot = addAction(unit, null, unit.copy.offset, null, data);
				if (unit == playerSprite) {

					// For the player, the chain is scored. A score of 0 takes back the action it
					// used from both counters, and a higher score replaces the best move.
					final int chain = allocChain(slot);
					final int score = computeChainScore(chain);
					if (score == 0) {
						actionsUsed--;
						actionBudget--;
					} else if (bestScore < score) {
						bestScore = score;
						bestMove = chain;
					}
				} else {
					final int[] landing = (int[]) actionCache[slot][1];

					landing[0] = unit.copy.offset[0];
					landing[1] = unit.copy.offset[1];

					// For other units, the landing point is LANDING_DISTANCE back from the unit,
					// against the direction of its offset. If that point falls outside the
					// playfield box, inset by HALF_COLLISION_RADIUS on every side, one unit of budget is lost.
					Vec2Math.normalizeVector(landing);
					Vec2Math.scaleVector(landing, (-(TileMap.LANDING_DISTANCE)));
					landing[0] = unit.copy.posX + landing[0];
					landing[1] = unit.copy.posY + landing[1];
					// landing point outside the playfield
					if (landing[0] < 2015232 + TileMap.HALF_COLLISION_RADIUS
							|| landing[0] > 6684672 - TileMap.HALF_COLLISION_RADIUS
							|| landing[1] < -11091968 + TileMap.HALF_COLLISION_RADIUS
							|| landing[1] > -2015232 - TileMap.HALF_COLLISION_RADIUS) {
						actionBudget--;
					}
				}
			}
			// The offset is cleared afterward so the copy carries no leftover motion into later
			// simulations.
			unit.copy.offset[0] = 0;
			unit.copy.offset[1] = 0;
		}
	}

	// -- HUD handlers -----------------------------------------------------------------

	private static void showText(String s, int screen) {
		// Wraps one string as the whole text set for the screen and then sends event 38 to show
		// it.
		setTexts(new String[] { s }, screen, 507);
		sendEvent(38, 5);
	}

	// Draws a soft ring of the given radius, fading out over the fade width.
	private static void drawSphere(Graphics graphics, int x, int y, int radius, int color, int fade) {
		// Adding 8192 before >> 14 rounds the 2.14 centre to the nearest pixel.
		final int centerX = x + 8192 >> 14;
		final int centerY = y + 8192 >> 14;
		// The box covers the diameter plus twice the fade, plus one pixel. For a radius of 2<<14
		// and a fade of 1<<14, size is 7 and half is 3.
		final int size = ((radius << 1) + (fade << 1) + 8192 >> 14) + 1;
		final int half = size / 2;
		final int[] drawBuffer = SpriteRenderer.acquireBuffer((int[]) null);
		final int rowRewind = size << 14;
		final int left = centerX - half;
		final int top = centerY - half;
		int index = 0;
		final int radiusSq = (int) ((long) radius * radius + 8192L >> 14);
		// Shifting the top byte down by 24 gives the colour's alpha from 0 to 255; the low 24 bits
		// are kept as the RGB part.
		final int alpha = (~0xffffff & color) >>> 24;
		final int rgb = color & 0xFFFFFF;
		final int band = (int) ((long) fade * GameEngine.toFixedLog(radius) + 8192L >> 14) >> 1;
		final int bandSq = (int) ((long) band * band + 8192L >> 14) << 2;
		int row = 0;
		// dx and dy start at the top-left pixel, measured from the exact sub-pixel centre rather
		// than the rounded one.
		int dy = -(half << 14) - (y - (centerY << 14));
		int dx = -(half << 14) - (x - (centerX << 14));
		while (row < size) {
			for (int i = 0; i < size; ++i) {
				// This is the pixel's squared distance minus the squared radius, so it is near
				// zero on the ring itself; only pixels inside bandSq get colour.
				int distance = (int) ((long) dx * dx + 8192L >> 14) + (int) ((long) dy * dy + 8192L >> 14) - radiusSq;
				if (distance < 0) {
					distance = -distance;
				}
				if (distance < bandSq) {
					// The weight falls from 16383 at the ring toward 0 at the edge of the band. It
					// is clamped, so the alpha byte stays between 0 and the colour's own alpha.
					int weight = 16383
							- ((int) (((long) (GameEngine.toFixedLog(distance) - band) << 14 << 1) / band + 1L) >> 1);
					if (weight < 0) {
						weight = 0;
					} else if (weight > 16383) {
						weight = 16383;
					}
					drawBuffer[index] = (((int) ((long) alpha * weight + 8192L >> 14) & 0xFF) << 24) + rgb;
				} else {
					drawBuffer[index] = 0;
				}
				dx += 16384;
				++index;
			}
			++row;
			dy += 16384;
			// Moves dx back by a full row of size pixels, ready for the next row.
			dx -= rowRewind;
		}
		GameEngine.drawPixels(graphics, drawBuffer, 0, size, left, top, size, size, true, true, 0, -1, true);
	}

	private static void drawShadedSegment(Graphics graphics, int x1, int y1, int x2, int y2, int w, int height, int alpha) {
		// The width and height arguments are not used here; the segment is always drawn in
		// 0xFFFFFF with the given alpha.
		drawSegment(graphics, x1, y1, x2, y2, 16777215, 255, alpha, true, false);
	}

	// -- HUD label update helpers -----------------------------------------------------

	private static void refreshFlags(int[] indices) {
		// Field 10 of every cell in set 66 is reset to 0 and then set to 1 when the cell's index
		// is listed. An index listed twice has no extra effect.
		int n = 0;
		while (n < frameData[66].length) {
			setFrameValue(66, n, 10, 0);
			for (int i = 0; i < indices.length; ++i) {
				if (indices[i] == n) {
					setFrameValue(66, n, 10, 1);
					break;
				}
			}
			++n;
		}
	}

	// Simulates the shot, including one bounce off a layer-27 obstacle, and tells
	// whether it ends on the parent node's object.
	private static boolean canReachTarget(PathNode node) {
		// Nodes below the combinedScore threshold cursorAngle, or above the cost limit cursorScaleY, fail
		// at once without simulating.
		if (node.combinedScore >= cursorAngle && node.evaluated <= cursorScaleY) {
			GameObject.syncCopies();
			final GameObject unit = node.node;
			if (unit != playerSprite) {
				// The player's copy is marked placed while another unit's shot is simulated, and
				// the mark is cleared again before returning.
				playerSprite.copy.placed = true;
			}
			Vec2Math.copyVector(unit.copy.offset, node.delta);
			// Scaling by 32768, which is 2.0 in 2.14, doubles the node's delta to give the shot
			// vector.
			Vec2Math.scaleVector(unit.copy.offset, 32768);

			Vec2Math.copyVector(unit.copy.velocity, unit.copy.offset);
			unit.copy.speed = Vec2Math.length(unit.copy.velocity);

			Vec2Math.normalizeVector(unit.copy.velocity);

			int steps = 1;
			int travelled = 0;
			final int x = unit.copy.posX;
			final int y = unit.copy.posY;
			// The shot is split into 2^k substeps so that no substep moves more than 5406720. For
			// example, a speed of 12000000 becomes 3000000 over 4 steps, each given 4096 / 4 =
			// 1024 time units.
			while (unit.copy.speed > 5406720) {
				steps <<= 1;
				unit.copy.speed >>= 1;
				unit.copy.offset[0] >>= 1;
				unit.copy.offset[1] >>= 1;
			}
			GameObject.collideB = null;
			GameObject.collideA = null;
			final int stepTime = 4096 / steps;
			int hitTime = 0;
			for (int i = 0; i < steps; i++) {
				hitTime = GameObject.findCollision(GameObject.snapshotHead, stepTime, false, true, false) + travelled;
				if (GameObject.collideB != null) {
					break;
				}
				unit.copy.posX += unit.copy.offset[0];
				unit.copy.posY += unit.copy.offset[1];
				travelled += stepTime;
			}
			unit.copy.posX = x;
			unit.copy.posY = y;
			// Swapping makes collideA always the moving copy and collideB the thing it hit, which
			// the layer and parent checks below rely on.
			if (GameObject.collideA != unit.copy) {
				final GameObject swap = GameObject.collideB;
				GameObject.collideB = GameObject.collideA;
				GameObject.collideA = swap;
			}
			if (hitTime <= Integer.MAX_VALUE) {
				// Shifting by 14 and then back by 12 multiplies the hit time by 4 before it scales
				// the full travel vector (velocity × speed × steps) to the distance reached at
				// impact.
				final int factor = hitTime << 14 >> 12;
				node.delta[0] = (int) ((long) (int) ((long) unit.copy.velocity[0] * (unit.copy.speed * steps) + 8192L >> 14)
						* factor + 8192L >> 14);
				node.delta[1] = (int) ((long) (int) ((long) unit.copy.velocity[1] * (unit.copy.speed * steps) + 8192L >> 14)
						* factor + 8192L >> 14);
			}
			boolean bounced = false;
			// Only a first hit on a layer-27 object counts as a bounce. The copy is moved to the
			// hit point and the overlap resolved, and the new offset comes from velocity and
			// speed.
			if (GameObject.collideB != null && GameObject.collideB.layer == 27) {
				bounced = true;
				unit.copy.posX += node.delta[0];
				unit.copy.posY += node.delta[1];
				GameObject.resolveOverlap(GameObject.collideA, GameObject.collideB);
				Vec2Math.copyVector(unit.copy.offset, unit.copy.velocity);
				Vec2Math.scaleVector(unit.copy.offset, unit.copy.speed);
			}
			boolean b;
			if (bounced) {
				int bounceTravelled = 0;
				final int bounceX = unit.copy.posX;
				final int bounceY = unit.copy.posY;
				final GameObject obstacle = GameObject.collideB;
				// The obstacle is marked placed during the second pass and cleared afterward.
				obstacle.placed = true;
				GameObject.collideB = null;
				GameObject.collideA = null;
				int bounceHitTime = 0;
				for (int i = 0; i < steps; i++) {
					bounceHitTime = GameObject.findCollision(GameObject.snapshotHead, stepTime, false, true, false)
							+ bounceTravelled;
					if (GameObject.collideB != null) {
						break;
					}
					unit.copy.posX += unit.copy.offset[0];
					unit.copy.posY += unit.copy.offset[1];
					bounceTravelled += stepTime;
				}
				obstacle.placed = false;
				unit.copy.posX = bounceX;
				unit.copy.posY = bounceY;
				if (GameObject.collideA != unit.copy) {
					final GameObject swap = GameObject.collideB;
					GameObject.collideB = GameObject.collideA;
					GameObject.collideA = swap;
				}
				final int[] reach = new int[2];
				if (bounceHitTime <= Integer.MAX_VALUE) {
					final int factor = bounceHitTime << 14 >> 12;
					final int dirX = unit.copy.velocity[0];
					reach[0] = (int) ((long) (int) ((long) (unit.copy.speed * steps) * dirX + 8192L >> 14) * factor
							+ 8192L >> 14);
					reach[1] = (int) ((long) factor
							* (int) ((long) unit.copy.velocity[1] * (steps * unit.copy.speed) + 8192L >> 14) + 8192L >> 14);
				}

				// The shot succeeds only if the bounced path then hits the parent node's object or
				// its copy. For objects with any bit of 0x401 set, the end point must also lie
				// within 65536 of the parent's position on each axis.
				if (GameObject.collideB != null && (GameObject.collideB == node.parent.node
						|| GameObject.collideB == node.parent.node.copy)) {
					if ((GameObject.collideB.kind & 0x401) != 0) {
						final int minx = unit.copy.posX + reach[0] - node.parent.position[0];
						if ((minx < 0 ? -minx : minx) >= 65536) {
							b = false;
						} else {
							final int miny = unit.copy.posY + reach[1] - node.parent.position[1];
							b = (miny < 0 ? -miny : miny) < 65536;
						}
					} else {
						b = true;
					}
				} else {
					b = false;
				}
				unit.copy.posX = x;
				unit.copy.posY = y;
			} else {
				b = false;
			}
			// The copy's speed and the player's placed flag are reset, so later simulations start
			// clean.
			unit.copy.speed = 0;
			playerSprite.copy.placed = false;
			return b;
		}
		return false;
	}

	// -- menu HUD updates -------------------------------------------------------------
	private static void setupStepCounts() {
		// Tables 0 to 3 each have their own step array, and any other table uses the default one;
		// six values go to cells 18 to 23.
		int[] array = TileMap.ENABLED_FLAGS;
		switch (selectedTable) {
		case 0: {
			array = TileMap.LOCK_FLAGS;
			break;
		}
		case 1: {
			array = TileMap.LOCK_FLAGS_SECOND;
			break;
		}
		case 2: {
			array = TileMap.LOCK_FLAGS_THIRD;
			break;
		}
		case 3: {
			array = TileMap.LOCK_FLAGS_FOURTH;
			break;
		}
		default:
			break;
		}
		if (animTick == 0) {
			int i = 0;
			while (i < 6) {
				setFrameValue(menuId, i + 18, 9, array[i]);
				++i;
			}
		}
	}

	private static void finishPlacement() {
		final int chosen = pendingMenuArg;
		int i = 0;
		while (i < 8) {
			// Any entry in this table whose stat is 2 is dropped back to 1; the cell writes happen
			// only when animTick is 0. Then the chosen entry becomes the only one marked 2.
			if (getAdjustedStat(i, selectedTable) == 2) {
				if (animTick == 0) {
					setGridCell(i, selectedTable, (byte) 1);
					setFrameValue(menuId, i + 18, 13, 1);
					setFrameValue(67, i + 24, 6, 8);
					setFrameValue(67, i + 24, 7, 6);
					setFrameValue(67, i + 24, 8, 6);
				}

			}

			++i;
		}
		setGridCell(chosen, selectedTable, (byte) 2);
		setFrameValue(67, chosen + 24, 6, 7);
		setFrameValue(67, chosen + 24, 7, 7);
		setFrameValue(67, chosen + 24, 8, 7);
		setFrameValue(menuId, chosen + 18, 13, 2);
		// When animTick is 1, the top bit of flag 11 is cleared, the top bit of flag 5 is set, and
		// a message is shown.
		if (animTick == 1) {
			itemFlags[11] &= 0x7FFFFFFF;
			itemFlags[5] |= Integer.MIN_VALUE;
			refreshFlags(new int[] { 11 });
			showMessage(4134);
			setFrameValue(menuId, 36, 19, 1);
		}
	}

	private static void confirmPlacement() {
		if (animTick == 0) {
			// The price comes from coins when the cell lookup returns 1, and from availableCoins
			// otherwise. No money is taken when animTick isn't 0.
			if (getFrameValue(menuId, pendingMenuArg + 18, 11) == 1) {
				coins -= getTableEntry(selectedTable, pendingMenuArg);
			} else {
				availableCoins -= getTableEntry(selectedTable, pendingMenuArg);
			}
		}

		// scoreTable holds eight entries per table, indexed by item + table * 8.
		scoreTable[pendingMenuArg + selectedTable * 8]++;
		updateHud(true, false);
		setFrameValue(menuId, pendingMenuArg + 18, 13, scoreTable[pendingMenuArg + selectedTable * 8]);
		if (animTick == 0) {
			saveProgress();
		}

		// Only table 3 shows a formatted line with the item's adjusted stat; the other tables
		// clear it.
		if (selectedTable == 3) {
			firstOption = GameEngine.formatString(formatItemName(699),
					new String[] { Integer.toString(getAdjustedStat(pendingMenuArg, selectedTable)) });

		} else {
			firstOption = "";
		}

		sendEvent(33, 2);
	}

	private static int getSlot() {
		return getFrameValue(82, 0, 10);
	}

	private static void clearSelection() {
		if (animTick == 0) {
			// Clearing the top bit of flag 11 and setting cell field 19 to 1 happens only when
			// animTick is 0; the command and message are reset every time.
			itemFlags[11] &= 0x7FFFFFFF;
			setFrameValue(menuId, 36, 19, 1);
		}
		commandId = -1;
		messageText = "";
	}

	private static void restoreAnimTick() {
		// The saved tick is restored unless lastFailState is 44 or 4 while the game isn't over.
		// savedScore is zeroed afterward so the restore happens only once.
		if (lastFailState != 44 && lastFailState != 4 || gameOver) {
			animTick = savedScore;
			savedScore = 0;
		}
	}

	private static void resetLabels() {
		// The five label ids are set to -1 and the texts to "-", and entryCursor returns to 0
		// before the cells are refilled.
		for (int i = 0; i < 5; i++) {
			labelIds[i] = -1;
		}
		infoText = "-";
		detailText = "-";
		firstOption = "-";
		centerLabel = "-";
		countText2 = "-";
		entryCursor = 0;
		placeSprites(69);
		fillRangeWithValues(menuId, entryCursor + 12, 30, 35, 12, 9, 8);
		itemFlags[19] |= 0x80000000;
	}

	private static void updateCostLabels() {
		setFrameValue(menuId, 3, 6, 276);
		// A level is open when levelCost reaches the previous level's unlock score and
		// selectedLevel is at most altTabState + 1. This test reads WAVE_COUNTS[selectedLevel -
		// 1], so selectedLevel must be at least 1 here.
		if (levelCost >= TileMap.WAVE_COUNTS[selectedLevel - 1] && selectedLevel <= altTabState + 1) {
			setFrameValue(menuId, 5, 10, 0);
			subtitleText = "";
		} else {
			setFrameValue(menuId, 5, 10, 1);
			int[] iArr = TileMap.WAVE_COUNTS;
			int i = selectedLevel - 1;
			// The index is clamped at 0 for the message; the level name label is selectedLevel +
			// 379.
			if (i <= 0) {
				i = 0;
			}
			subtitleText = GameEngine.formatString(formatItemName(581),
					new String[] { Integer.toString(iArr[i]), formatItemName((selectedLevel + 380) - 1) });
		}
		// A separate footer appears while cursorZ is below this level's WAVE_DELAYS.
		if (cursorZ < TileMap.WAVE_DELAYS[selectedLevel]) {
			setFrameValue(menuId, 6, 10, 1);
			footerText = GameEngine.formatString(formatItemName(582),
					new String[] { Integer.toString(TileMap.WAVE_DELAYS[selectedLevel]) });
		} else {
			setFrameValue(menuId, 6, 10, 0);
			footerText = "";
		}
	}

}
