/*
 * Runs one frame of a cue-sports game as a state machine. updateState first advances the shared
 * match timers, sprites, cue stick and message queue, then switches on screenId. Inside each
 * screen it switches again on frameDelay: the 0 branch prepares the screen, 10 builds its menu, 40
 * handles input every frame, and 30 undoes what the screen set up. Screens hand over by passing
 * another case value of this switch to openScreen, pushScreen or returnState. A shot runs through
 * aiming (520), power (530), stroke (540), ball motion (550) and evaluation (560). All state lives
 * in static fields shared by the screens, so a value written in one screen, such as
 * savedGuidePattern or boostTurns, is read back in a later one.
 */
package com.solsatra.android.GAND.GloftMPL3.S400x240;

import javax.microedition.wrapper.Image;


public final class GameEngine2 extends GameEngine implements FixedPointConstants, MathConstants, MapConstants, LayoutConstants {

  // ---------------------------------------------------------------
  //  Static state
  // ---------------------------------------------------------------
  static int topDown;
  static int groundPixels;
  static byte[] textData;
  static GameObject spareBall;
  static GameObject cueBall;
  static GameObject objectBall;
  /**
   * Screen 550 sets this every frame to whether any ball is still moving while flagHS is clear;
   * several menu-building phases and the result screen reset it to false.
   */
  static boolean dirty;
  static int cueDistance;
  /**
   * Shot strength in the same 14-fraction-bit fixed-point scale as the other values here. Screen
   * 520 resets it to 14336, screen 530 swings it along the meter, and screen 540 copies it into
   * savedPower and writes it back in its 30 phase.
   */
  static int shotPower;
  /**
   * Index (0 or 1) of the side now at the table; it selects slotStates[activeSide]. A controller
   * entry of -1 is the one given touch controls for placement, aiming and the power menu.
   */
  static int activeSide;
  static boolean optionFlag;
  static GameObject cameraSprite2;
  static boolean placementAllowed;
  static boolean restrictedPlacement;
  static int pendingState;
  /**
   * Cue direction as returned by GameEngine.computeFixedRatio. Screen 500 starts it at 4096, screen 520
   * rewrites it from drags and scrollAngle, and the guide item copies it to savedAim.
   */
  static int aimAngle;
  static boolean resultAnimating;
  static int[][] anchorTable;
  /**
   * Screen 500 rebuilds this as 55 rows of 5 ints at every game start and gives row 37 the fixed
   * entry {0, 0, 26, 19, 1}. The result screen fills row 34 from menu 94 and clears that row's
   * last column when it leaves.
   */
  static int[][] layoutTable;
  static int[][] pathTable;
  static int[] rankTable;
  static int[] scoreValues;
  public static int[][][] frameOffsets;
  public static int[] slotValues;
  /**
   * Chooses how screen 500 sets up the level. 0 calls applyMenuState(track, true) unless challenge 4
   * or 5 is running; 1 skips the call; other values call applyMenuState(track, false) unless
   * resumeChallenge is set. In every case the call is made only when releaseSlot(0) differs from
   * topDown + 1.
   */
  private static int difficulty;
  private static boolean zoomEnabled;
  private static int nextMenuId;
  private static int menuParam;
  private static int popupTimer;
  private static boolean hintVisible;
  private static boolean replayQueued;
  private static boolean spinHintActive;
  private static boolean aimHintActive;
  private static int tutorialStep;
  private static int tutorialTimer;
  private static boolean boostActive;
  private static SpriteRenderer fontSheet;
  private static Image displayImage;
  private static byte[] saveData;
  private static String titleText;
  private static int itemCount;
  private static int dialogValue;
  private static boolean updating;
  private static boolean aiThinking;
  private static int movingBalls;
  private static int shotCount;
  private static int[] nextMenuItems;
  private static String headerText;
  private static String detailText;
  private static String coinsText;
  private static String betText;
  private static String timeItemText;
  private static String spinItemText;
  private static String boostItemText;
  private static String placeItemText;
  private static String guideItemText;
  private static String powerItemText;
  private static String promptText;
  private static int[] itemFlags;
  /**
   * Screen 520 reads this and never assigns it. When it is -1, the pointer is treated as an aiming
   * drag around the cue ball; otherwise it is passed to stepSprites while dragging.
   */
  private static int touchedButton;
  /**
   * Index into itemFlags of the item picked this frame, or -1 when none. Most handlers set it back
   * to -1 after acting so the same pick is not handled on the next frame.
   */
  private static int selectedIndex2;
  private static int menuId;
  /**
   * Mode switch used throughout. 5 drives the challenge texts and steps, 4 the 48-cell itemFlags2
   * grid at cursorCell, 3 names the winner through anchorB, 2 counts winStreak, and 0
   * applies the mapVariant reward scaling.
   */
  private static int gameMode2;
  private static int quickPlayerOne;
  private static int quickPlayerTwo;
  private static int versusPlayerOne;
  private static int versusPlayerTwo;
  private static int tourPlayerOne;
  private static int tourPlayerTwo;
  private static String messageText;
  private static String statusText;
  private static int sceneIndex;
  private static int unlockLevel;
  private static boolean bonusPending;
  /**
   * Countdown in ms for script steps whose getTableValue(0) is 3. Screens 505 and 506 subtract the
   * frame time, clamp it at 0 and advance the script when it runs out.
   */
  private static int waitTimer;
  private static int animIndex;
  private static boolean firstWin;
  private static int powerPeriod;
  private static boolean secondPlayerShot;
  private static boolean bannerShown;
  /**
   * Phase of the current screen, tested by every case as 0, 10, 30 or 40. Screens 530 and 535
   * overwrite it with 40 during their own 0 phase.
   */
  private static int frameDelay;
  /**
   * Screen shown before the current one. It is checked so that coming back from a subscreen (521
   * or 522 back to 520, 513 back to 620, 440 into 580) does not repeat entry work or one-time
   * hints.
   */
  private static int prevScreen;
  private static long elapsed;
  private static int cueIndex;
  private static int[][] cueStats;
  /**
   * Bit set describing the current shot's outcome; screen 550 clears it at the start of each shot.
   * Timeouts set 0x10 and winning conditions set 8. Bit 2 sends screen 560 on to 660, and 0x4000
   * or 0x40000 select the end-of-turn banner branch.
   */
  private static int shotFlags;
  /**
   * One bit per ball number (1 << number); screen 560 sets the bit of the group ball found by its
   * groundPixels 5 scan.
   */
  private static int pocketedMask;
  private static boolean freeBall;
  private static int shotCounter;
  private static int aiLevel;
  private static int cursorCell;
  private static boolean cancelled;
  private static int challengeIndex;
  private static int breakState;
  private static int pocketedCount;
  private static int lastPocketed;
  /**
   * While this is true, the timers at the top of updateState stop and screen 550 neither skips nor
   * moves the balls. Screen 521 sets it when an item is missing; popup 760 sets it while shown and
   * clears it on close.
   */
  private static boolean flagHS;
  private static boolean keyHandled;
  /**
   * Together with overlayShown or mode 5, makes updateState sync object copies and follow the cue
   * ball's target every frame.
   */
  private static boolean effectsOn;
  /**
   * While true, updateState calls cueStick.update() every frame.
   */
  private static boolean cueVisible;
  private static boolean placingBall;
  private static boolean aimingActive;
  private static boolean menuShown;
  private static boolean animationSkippable;
  private static boolean autoAim;
  /**
   * Set by the fast-mode prompt (popup 760) together with autoAim; while set, controller-0 shots
   * skip the shot-control menu and are fired at once.
   */
  private static boolean fastMode;
  /**
   * Index into scoreTable of the item found missing in screen 521, or -1.
   */
  private static int missingItem;
  /**
   * Set by the retry choice of screen 670; screen 500 consumes it so the next game start keeps
   * the challenge texts and skips the intro.
   */
  private static boolean resumeChallenge;
  /**
   * Consecutive wins in mode 2; a loss sets it back to 1.
   */
  private static int winStreak;
  /**
   * Racks counted in groundPixels 3, capped at 5; reset with the frame counters.
   */
  private static int rackCount;
  /**
   * Period in ms of the power meter swing, cueStats[cueIndex][2] * 450 + TIME_LIMITS[2], doubled
   * for a boosted shot.
   */
  private static int powerCycle;
  /**
   * Frame-score state of screen 440: below 10000 it detours once to screen 735, which sets it to
   * 10001.
   */
  private static int matchScore;
  /**
   * Whether the last mode-4 win cleared cursorCell for the first time.
   */
  private static boolean newLevelCleared;
  /**
   * True while a touch that started near the cue ball drags the aim in screen 520.
   */
  private static boolean dragAiming;
  /**
   * True while the info popup of screens 720 and 730 is open; selection input waits until it
   * closes.
   */
  private static boolean infoOpen;
  /**
   * Direction of the screen-660 table slide: 1 toward cameraOffset 20, -1 toward -30, 0 idle.
   */
  private static int slideDirection;
  /**
   * Guide hit counter reset by screen 610 before the guide is traced.
   */
  private static int[] guideHits = new int[1];
  private static boolean challengeMode;
  private static SoundPlayer loadingLevel;
  private static long slideStart;
  private static long slideNow;
  private static long startTime;
  private static short[][][] guideLines;
  private static GameObject cueStick;
  private static GameObject aimMarker;
  private static GameObject lastHitBall;
  private static boolean placementMoved;
  private static boolean foulCommitted;
  private static boolean playerTurn;
  private static boolean sideChosen;
  private static boolean restorePosition;
  private static boolean spinTutorialDone;
  private static boolean rackHintShown;
  private static boolean rulesHintShown;
  private static boolean aimHintShown;
  private static boolean foulHintShown;
  private static boolean firstShotTaken;
  private static boolean powerHintShown;
  private static boolean pushHintShown;
  private static boolean releaseArmed;
  private static boolean pushOut;
  private static boolean cameraMoved;
  private static boolean draggingBall;
  private static boolean savedActive;
  private static boolean dragging;
  private static int shotPhase;
  private static long animStart;
  private static int savedPower;
  /**
   * 0 or 1 once a game ends; -1 from game start and for a tied frame in 735. The result screen
   * reads slotStates[winnerSide] to pick the win or the lose panel.
   */
  private static int winnerSide;
  private static int firstHitBall;
  private static int lastHitId;
  /**
   * String ids of a pending titled message, -1 when none. While messageBodyId is set, updateState
   * queues the pair again in phase 40 of most screens, and screen 513 clears both ids when it
   * closes.
   */
  private static int messageTitleId;
  private static int messageBodyId;
  /**
   * Turning speed for held aim controls. It starts at 588 and grows by 1762 per second up to 3114;
   * rotateHeld counts the ms a direction has been held, and rotateStep is reset to 48 whenever the
   * speed ramp restarts.
   */
  private static int rotateSpeed;
  private static int rotateHeld;
  private static int rotateStep;
  /**
   * Spin mode 0, 1 or 2, chosen by items 177, 179 and 186 in screen 620. Mode 2 freezes the spin
   * marker and, for groundPixels 3, records a push-out in 550. Mode 1 with a large offset doubles
   * the power cycle and uses the boosted range in 530.
   */
  private static int spinMode;
  private static int savedSpinMode;
  private static int placementLimit;
  private static boolean limitToKitchen;
  private static int turnSide;
  private static int shooterSide;
  private static int targetPocket;
  private static int targetBallId;
  private static int hoverButton;
  private static boolean scoredThisShot;
  private static int shotIndex;
  private static boolean shotRequested;
  private static boolean touchReleased;
  private static boolean collisionStarted;
  private static boolean offerRerack;
  private static boolean rerackAccepted;
  private static boolean offerPush;
  private static boolean pushPending;
  private static boolean breakRepositioned;
  private static boolean viewDirty;
  private static int currentGroup;
  private static boolean boostUsed;
  private static boolean tutorialMode;
  private static boolean cameraLocked;
  /**
   * Where screens 507, 512 and 513 go once dismissed: -1 goes back to the pushed screen, -2 shows the
   * current dialog, and any other value is handed to openScreen as a screen id.
   */
  private static int returnState;
  private static int spinHintTimer;
  private static int helpTimer;
  private static int releaseTimer;
  private static boolean inputEnabled;
  /**
   * Step length in ms for screen 523. It starts at 50 and grows by a third at each step until it
   * passes 1000.
   */
  private static int speedupInterval;
  private static int chosenSide;
  private static int resultMode;
  /**
   * Set to 3 when the boost item is used in 521. Screen 610's 30 phase counts it down only on
   * turns whose controller entry is 0, and it calls loadTerrain when the count reaches 0.
   */
  private static int boostTurns;
  private static int savedAim;
  private static int guideCount;
  private static int challengeStep;
  private static boolean challengeRetry;
  private static boolean guideEnabled;
  /**
   * Timing for the scrolling messages of screen 508. scrollDuration allows 300 ms per entry plus
   * 750 ms, and scrollInterval is that total split evenly across the entries.
   */
  private static int scrollDuration;
  private static int scrollInterval;
  private static int scrollTimer;
  private static short[] guidePattern;
  /**
   * Holds the pattern that the guide item replaced. Screen 560 restores it and sets it to null, so
   * a non-null value means a guide pattern is in use for the current shot.
   */
  private static short[] savedGuidePattern;
  /**
   * -1 when no shot is queued; otherwise screen 610 passes it to setLevelVolume once the guide is
   * ready.
   */
  private static int queuedShot;
  private static int[] aimPathPoints;
  /**
   * Becomes true only after a press is seen on the current screen, so a release counts only if its
   * press started there. Screens clear it on entry and after each accepted release.
   */
  private static boolean touchArmed;
  private static int menuBackground2;
  private static int heldButton;
  private static int messageTimer;
  private static boolean hasBackground;
  private static Pair currentEntry;
  private static int guideOffset;
  private static Pair pendingPair;
  private static int storeScroll;
  private static int maxCoins;
  private static int minBet;
  private static int viewLimit;
  private static int scrollStep;
  private static int tableIndex;
  private static int betAmount;
  private static int powerDirection;
  /**
   * Shared ms counter. It holds the meter phase in screen 530, counts down to the next step in
   * screen 523, and is reset by screens 720 and 730.
   */
  private static int powerTimer;
  private static boolean redrawNeeded;
  private static boolean airborne;
  private static boolean popupActive;
  private static int itemDigits;
  private static int[] touchStart = new int[2];
  private static int[] touchLast = new int[2];
  private static boolean[] touchDown = new boolean[2];
  private static int pendingSound = -1;
  private static int pendingMusic = -1;
  private static int[] queuedItems = null;
  /**
   * Every screen that leaves the match for a menu assigns this to nextMenuItems, together with a
   * nextMenuId and resetEffect(4).
   */
  private static int[] returnMenuItems = {22, 21, 20, 40, 7, 41, 0, 33, 9, 500, 0, 102};
  private static int[] popupSize = {200, 50};
  /**
   * Menu holding the single item code 32768; every screen answers that code with resetEffect(16).
   */
  private static int[] backOnlyMenu = {32768};

  // ---------------------------------------------------------------
  //  Updates the current screen; frameDelay selects the phase of that screen
  // ---------------------------------------------------------------
  private static void updateState() {
    long lastElapsed = elapsed;
    // Match timers advance only while flagHS is clear, and never while screen 508 scrolls its
    // messages.
    if (!flagHS) {
      // The countdown runs for groundPixels 6 once isTimerRunning is set (screen 550 sets it when
      // a shot starts). elapsedTime grows by the frame time and is clamped to currentTime: 179990
      // + 33 with currentTime 180000 gives 180000.
      if (groundPixels == 6 && isTimerRunning && screenId != 508) {
        if (elapsedTime < currentTime) {
          elapsedTime += GameEngine.frameDeltaMillis;
        } else {
          elapsedTime = currentTime;
        }
        // bonusTime drops to 0 as soon as elapsedTime reaches it.
        if (elapsedTime >= bonusTime) {
          bonusTime = 0L;
        }
      }
      // bonusTimer counts while cancelled is set and saturates at 120000 ms. Screen 550 sets
      // cancelled for groundPixels 0 to 2 in modes 2 and 6 on a player turn; screens 440, 500 and
      // 505 clear it.
      if (cancelled && screenId != 508) {
        if (bonusTimer < 120000L) {
          bonusTimer += GameEngine.frameDeltaMillis;
        } else {
          bonusTimer = 120000L;
        }
      }
    }
    updateSlotTimers();
    updateSprites();
    if (cueVisible) {
      cueStick.update();
    }
    // effectsOn alone is not enough: the camera follows the cue ball's copy only while an
    // overlay is shown or in mode 5.
    if (effectsOn && (overlayShown || gameMode2 == 5)) {
      GameObject.syncCopies();
      computeView(cueBall.copy, true);
    }
    // While animStart is non-zero a message is on display and updateFadeTimer handles it. Otherwise
    // the next pending pair is popped, its text becomes statusText with sound 12, and the display
    // clock restarts with startTime 340 ms after animStart.
    if (animStart != 0L) {
      updateFadeTimer();
    } else if (pendingPair != null) {
      Object message = pollQueueB();
      if (message != null) {
        statusText = (String) message;
        sendEvent(12, 3);
      }
      startTime = System.currentTimeMillis() + 340L;
      animStart = System.currentTimeMillis();
    }
    // Screens that run their own popups (507, 508, 509, 513, 550, 760) are left out. Elsewhere,
    // queued menu labels with no scroll entry take over the screen's own phases.
    if (screenId != 507 && screenId != 508 && screenId != 513 && screenId != 509 && screenId != 550 && screenId != 760
        && currentEntry == null && menuCount > 0) {
      // Returning here in phase 10 skips the whole switch below, so the screen does not build its
      // own menu while the queued labels wait.
      if (frameDelay == 10) {
        return;
      }
      // In phase 40 the labels are joined one per line, so A and B give A newline B newline. They
      // are shown with showText(..., -1), and the screen's switch is again skipped for this
      // frame.
      if (frameDelay == 40) {
        String message = "";
        for (int j = 0; j < menuCount; j++) message = message + menuLabels[j] + "\n";
        showText(new String(message), -1);
        return;
      }
    } else if (screenId != 507 && screenId != 508 && screenId != 550 && screenId != 560 && screenId != 513
        && messageBodyId != -1) {
      // Same pattern for a pending title and body pair outside the message screens: phase 10 skips
      // the screen, and phase 40 queues the pair again with return target -1.
      if (frameDelay == 10) {
        return;
      }
      if (frameDelay == 40) {
        queueMessagePair(formatItemName(messageTitleId), formatItemName(messageBodyId), -1);
      }
    }
    switch (screenId) {
      case 280:
        runAnimPhase();
        break;

      case 281:
        // Screen 281 builds menu 111 from backMenuItems in phase 10. In phase 40, picking an item
        // whose code is 1 calls handleConfirm.
        if (frameDelay != 0) {
          if (frameDelay == 10) {
            dirty = false;
            drawBackgroundLayer();
            menuId = 111;
            initTables();
            buildSprites(menuId);
            initList(-1, backMenuItems, backMenuItems.length, true);
            loadScene(-1, backMenuItems, menuId);
            break;
          }
          if (frameDelay == 40) {
            updateSelection();
            if (selectedIndex2 != -1 && itemFlags[selectedIndex2] == 1) {
              handleConfirm();
            }
          }
        }
        break;

      case 440:
        // Phase 0 of screen 440 settles rewards and progress once per game. For groundPixels 3
        // with matchScore under 10000 it first detours to the frame-score screen 735 unless coming
        // from it; 735 sets matchScore to 10001, so the detour happens only once.
        if (frameDelay == 0) {
          cancelled = false;
          if (groundPixels == 3 && matchScore < 10000 && prevScreen != 735) {
            openScreen(735);
            break;
          }
          boolean won = winnerSide == 0;
          if (won) {
            int reward;
            // The base reward is REWARD_SIXTH[groundPixels + 1]; groundPixels 7 or more earns 0.
            if (groundPixels < 7) {
              reward = TileMap.REWARD_SIXTH[groundPixels + 1];
            } else {
              reward = 0;
            }
            // In mode 5, the first win of a challenge marks it cleared. Message 1035 is queued
            // when isRangeFilled(config, 0, 6, 1) holds.
            if (gameMode2 == 5) {
              if (config[challengeIndex] == 0) {
                config[challengeIndex] = 1;
                if (isRangeFilled(config, 0, 6, 1)) {
                  queueMessage(1035);
                }
              }
            } else if (gameMode2 == 0) {
              // mapVariant 11 halves the reward and 13 doubles it, so 300 becomes 150 or
              // 600; other settings keep it unchanged.
              if (mapVariant == 11) {
                reward /= 2;
              } else if (mapVariant == 13) {
                reward <<= 1;
              }
            } else if (gameMode2 == 4) {
              // Mode 4 marks cursorCell as 2 on its first clear, and newLevelCleared records
              // whether this win was new. A 12-cell page that becomes all 2 queues 1054 plus the
              // page number: cell 17 is on page 1 (cells 12 to 23) and queues 1055.
              if (itemFlags2[cursorCell] == 2) {
                newLevelCleared = false;
              } else {
                itemFlags2[cursorCell] = 2;
                newLevelCleared = true;
                queueMessage(1030);
                int page = cursorCell / 12;
                if (isRangeFilled(itemFlags2, page * 12, 12, 2)) {
                  page += 1054;
                  queueMessage(page);
                }
              }
              // Unlocks the following cell by turning a 0 into 1. The condition reduces to
              // cursorCell != 47, so the last of the 48 cells has no follower.
              if ((cursorCell == 0 || cursorCell != 47) && itemFlags2[cursorCell + 1] == 0) {
                itemFlags2[cursorCell + 1] = 1;
              }
              // Counts all cleared cells; reaching exactly 24 queues 1040 and reaching all 48
              // queues 1066.
              int cleared = 0;
              for (int j2 = 0; j2 < 48; j2++) {
                if (itemFlags2[j2] == 2) {
                  cleared++;
                }
              }
              if (cleared == 24) {
                queueMessage(1040);
              }
              if (cleared == 48) {
                queueMessage(1066);
              }
            }
            // The reward sprite is added at (200, 120) unless cameraLocked is set.
            if (!cameraLocked) {
              addSpriteAt(200, 120, reward, TileMap.REWARD_SIXTH[0]);
            }
            // Mode 2 counts consecutive wins, and the fourth one queues 1061. A loss resets
            // winStreak to 1, not 0.
            if (gameMode2 == 2 && ++winStreak == 4) {
              queueMessage(1061);
            }
          } else {
            winStreak = 1;
          }
          // A win by the side with controller entry -1, in mode 6 or in mode 2 with airborne set
          // on the fourth straight win, marks opponent animIndex as defeated. firstWin tells
          // whether that defeat is new, and only a new defeat with maxSlots() == 4 unlocks
          // saveBufferB[tableIndex].
          if (gameMode2 != 5 && slotStates[winnerSide] == -1 && won
              && (gameMode2 == 6 || gameMode2 == 2 && airborne && winStreak == 4)) {
            firstWin = ballOwned[animIndex] == 0;
            ballOwned[animIndex] = 1;
            if (saveBufferB[tableIndex] == 0 && firstWin && maxSlots() == 4) {
              saveBufferB[tableIndex] = 1;
            }
          }
          // saveBackup and checkErrors receive the outcome before saveProgress runs; for
          // groundPixels 3 only screen 735 calls checkErrors.
          saveBackup(won);
          if (groundPixels != 3) {
            checkErrors(won);
          }
          saveProgress();
          break;
        }
        // Phase 10 shows only the back button. Phase 40 moves on to the result screen 580 once no
        // message is on display or pending, and any picked button runs resetEffect(16).
        if (frameDelay == 10) {
          menuId = 9;
          initTables();
          buildSprites(menuId);
          initList(-1, backOnlyMenu, 10, true);
          layoutRow(-1, menuId, 0, -1, 0, 3);
          break;
        }
        if (frameDelay == 40) {
          if (animStart == 0L && pendingPair == null) {
            openScreen(580);
          }
          updateSelection();
          if (selectedIndex2 >= 0) {
            resetEffect(16);
            selectedIndex2 = -1;
          }
        }
        break;

      case 500:
        // Phase 0 of screen 500 resets everything for a new game: menu and turn state, per-game
        // arrays, the loading animation, level selection, per-shot markers, timers and spin. It
        // then chooses the opening dialog or screen by mode.
        if (frameDelay == 0) {
          initTables();
          initList(-1, emptyMenu, emptyMenu.length, true);
          menuBackground2 = -1;
          bufferIndex = 0;
          turnSide = activeSide;
          shotIndex = 0;
          shotRequested = false;
          animationSkippable = false;
          aimingActive = false;
          dirty = false;
          menuShown = false;
          layoutTable = new int[55][5];
          layoutTable[37][0] = 0;
          layoutTable[37][1] = 0;
          layoutTable[37][2] = 26;
          layoutTable[37][3] = 19;
          layoutTable[37][4] = 1;
          boostTurns = 0;
          // Drains the queued menu entries by removing index 0 until menuCount reaches 0.
          for (; menuCount > 0; removeQueued(0)) ;
          spinHintTimer = 0;
          helpTimer = 0;
          resetGameState();
          enterState(true);
          cameraLocked = false;
          shooterSide = 0;
          turnSide = 0;
          activeSide = 0;
          // Side 0 opens, except in mode 5 when not coming from screen 670, where side 1 opens; a
          // break (breakState 3) overrides this below.
          if (gameMode2 == 5 && prevScreen != 670) activeSide = 1;
          int[] sides = TileMap.FRAME_DIRECTIONS;
          int side = activeSide;
          for (int j8 = 0; j8 < stateFlags.length; j8++) stateFlags[j8] = 0;
          for (int i7 = 0; i7 < rotationState.length; i7++) rotationState[i7] = 0;
          counterC = 0;
          counterB = 0;
          clearCollisionGrid();
          loadingLevel = new SoundPlayer(centerY[42], 0, 0);
          // track is topDown + 1. applyMenuState is skipped when releaseSlot(0) already returns that
          // track.
          if (difficulty == 0) {
            if (!challengeMode || challengeIndex != 4 && challengeIndex != 5) {
              int track = topDown + 1;
              if (releaseSlot(0) != track) {
                applyMenuState(track, true);
              }
            }
          } else if (!resumeChallenge) {
            int scene = sceneIndex;
            if (difficulty != 1) {
              int track = topDown + 1;
              if (releaseSlot(0) != track) {
                applyMenuState(track, false);
              }
            }
          }
          firstHitBall = -1;
          lastHitId = -1;
          messageTitleId = -1;
          messageBodyId = -1;
          winnerSide = -1;
          effectsOn = false;
          cueVisible = false;
          placingBall = false;
          flagHS = false;
          popupActive = false;
          buildSprites(5);
          buildSprites(7);
          buildSprites(49);
          if (!resumeChallenge) statusText = "";
          buildSprites(58);
          layoutSlots();
          isTimerRunning = false;
          cancelled = false;
          elapsedTime = 0L;
          bonusTimer = 0L;
          spinMode = 0;
          spinOffset[0] = 0;
          spinOffset[1] = 0;
          aimAngle = 4096;
          aimPathPoints = null;
          scrollTimer = 0;
          messageTimer = 0;
          pushOut = false;
          targetBallId = -1;
          targetPocket = -1;
          guideEnabled = false;
          guideOffset = 0;
          cueBall.hasBoost = false;
          // For breakState 3 the opening side is forced: side 0 in mode 3, side 1 otherwise.
          // Screen 660 applies the same rule after a break.
          if (breakState == 3)
            if (gameMode2 == 3) {
              turnSide = 0;
              activeSide = 0;
            } else {
              turnSide = 1;
              activeSide = 1;
            }
          // Opening by mode. Modes 0 and 3 zero the bet and show the dialog at once. Mode 4 shows
          // the level text, string cursorCell + 2048. Mode 5 shows the current challenge step's
          // text. Other modes go to the intro 505 unless resumeChallenge is set.
          if (gameMode2 == 0 || gameMode2 == 3) {
            betAmount = 0;
            layoutSlots();
            showCurrentDialog();
          } else if (gameMode2 == 4) showText(formatItemName(cursorCell + 2048), -2);
          else if (gameMode2 == 5) {
            initScriptSprites(66);
            // On a retry, challengeStep is lowered before the text is chosen and raised after, so
            // it ends unchanged: step 4 shows text 3 and stays 4. A first attempt shows the
            // current step's text and then resets the step to 1.
            if (challengeRetry) challengeStep--;
            if (challengeIndex == 0) showText(idTableA[challengeStep], -2);
            else if (challengeIndex == 1) showText(idTableB[challengeStep], -2);
            else if (challengeIndex == 2) showText(idTableC[challengeStep], -2);
            else if (challengeIndex == 3) showText(idTableD[challengeStep], -2);
            else if (challengeIndex == 4) showText(idTableE[challengeStep], -2);
            else if (challengeIndex == 5) showText(idTableF[challengeStep], -2);
            if (!challengeRetry) challengeStep = 1;
            else challengeStep++;
          } else if (!resumeChallenge) openScreen(505);
          else if (gameMode2 != 6 && !airborne) {
            betAmount = 0;
            layoutSlots();
            showCurrentDialog();
          } else openScreen(509);
          // resumeChallenge is consumed here, so only one game start sees it.
          resumeChallenge = false;
          // Challenge 4 keeps its own flags and skips updateFlagsFromGrid.
          if (gameMode2 != 5 || challengeIndex != 4) updateFlagsFromGrid();
          cueBall.hasBoost = false;
          cueBall.hasShield = false;
        }
        break;

      case 505:
        // Screen 505 plays the intro. With sceneIndex -1 it animates two character panels,
        // animation 34 then 35; otherwise it runs a script that advanceScript steps through.
        if (frameDelay == 0) {
          if (sceneIndex == -1) {
            // Player names come from string anchorB[i] + 207, passed through
            // fixGenderFormat.
            headerText = fixGenderFormat(formatItemName(anchorB[0] + 207));
            detailText = fixGenderFormat(formatItemName(anchorB[1] + 207));
          }
          break;
        }
        if (frameDelay == 10) {
          menuId = 16;
          initTables();
          buildSprites(menuId);
          touchArmed = false;
          if (sceneIndex == -1) {
            setFrameValue(16, 4, 10, 0);
            setFrameValue(16, 5, 19, 0);
            setFrameValue(16, 6, 10, 0);
            setFrameValue(16, 7, 19, 0);
          } else {
            applyStateFlags();
            placeSprites(menuId);
          }
          initList(-1, emptyMenu, emptyMenu.length, true);
          break;
        }
        // Phase 30 resets the match timers and bonus state and builds the back-only menu before
        // calling setupPanels.
        if (frameDelay == 30) {
          animationSkippable = false;
          elapsedTime = 0L;
          bonusTimer = 0L;
          isTimerRunning = false;
          cancelled = false;
          menuId = 9;
          initTables();
          buildSprites(menuId);
          initList(-1, backOnlyMenu, 10, true);
          layoutRow(-1, menuId, 0, -1, 0, 3);
          setupPanels();
          break;
        }
        if (frameDelay == 40) {
          if (sceneIndex == -1) {
            updateSprites(16, GameEngine.frameDeltaMillis);
            redrawNeeded = true;
            // Rectangles for panel rows 0 to 2 are read every frame from the sheet's current
            // animation frame, so the panels track the animation. Row 0 gets rects[0..1], row 1
            // gets rects[2..3] and row 2 gets rects[4..5].
            short spriteIndex = frameData[16][3][5];
            short animationSlot = frameData[16][3][17];
            SoundPlayer player = backLayers[animationSlot];
            SpriteRenderer sheet = centerY[spriteIndex];
            int frame = player.getTrackValue();
            int animation = player.sequenceId;
            int[] rects = sheet.getEntryPairs(frame, null, 0, -1);
            setFrameValue(16, 0, 2, rects[0]);
            setFrameValue(16, 0, 3, rects[1]);
            setFrameValue(16, 1, 2, rects[2]);
            setFrameValue(16, 1, 3, rects[3]);
            setFrameValue(16, 2, 2, rects[4]);
            setFrameValue(16, 2, 3, rects[5]);
            // When animation 34 finishes, rows 4 and 5 are switched on; when 35 finishes, rows 6
            // and 7 are. animationSkippable stays true only while the current animation has
            // finished; otherwise all four rows are switched off again below.
            if (animation == 34 && player.isFinished()) {
              animationSkippable = true;
              setFrameValue(16, 4, 10, 1);
              setFrameValue(16, 5, 19, 1);
            } else if (animation == 35 && player.isFinished()) {
              animationSkippable = true;
              setFrameValue(16, 6, 10, 1);
              setFrameValue(16, 7, 19, 1);
            }
            if (GameEngine.isStateOne(0)) touchArmed = true;
            // A release after a press on this screen plays sound 26. It then either starts
            // animation 35 or leaves for the dialog, or for the bet screen 509 in mode 6 or with
            // airborne set.
            if (GameEngine.isStateTwo(0) && touchArmed) {
              sendEvent(26, 4);
              if (animation == 34 && player.isFinished()) {
                animationSkippable = false;
                player.setSequence(35, 1);
              } else if (animation == 35 && player.isFinished()) {
                layoutSlots();
                if (gameMode2 != 6 && !airborne) showCurrentDialog();
                else openScreen(509);
              }
            }
            if (!animationSkippable) {
              setFrameValue(16, 4, 10, 0);
              setFrameValue(16, 5, 19, 0);
              setFrameValue(16, 6, 10, 0);
              setFrameValue(16, 7, 19, 0);
            }
            break;
          }
          // Script mode. getTableValue(0) of 2 waits for a tap, 3 waits for waitTimer to run out,
          // and any other value advances every frame. When advanceScript returns true, the slots
          // are laid out and the bet screen 509 follows.
          boolean finished = false;
          if (getTableValue(0) == 2) {
            if (GameEngine.isStateOne(0)) touchArmed = true;
            if (GameEngine.isStateTwo(0) && touchArmed) {
              touchArmed = false;
              sendEvent(26, 4);
              finished = advanceScript();
            }
          } else if (getTableValue(0) == 3) {
            if ((waitTimer -= GameEngine.frameDeltaMillis) <= 0) {
              waitTimer = 0;
              finished = advanceScript();
            }
          } else {
            finished = advanceScript();
          }
          if (finished) {
            layoutSlots();
            openScreen(509);
          }
        }
        break;

      case 506:
        // Screen 506 sets the unlocked rank, then runs the same script loop as 505. When the
        // script ends it returns to menu 43 in mode 2 and to menu 36 otherwise.
        if (frameDelay == 0) {
          loadScript(findNextAction());
          break;
        }
        if (frameDelay == 10) {
          menuId = 16;
          initTables();
          buildSprites(menuId);
          applyStateFlags();
          placeSprites(menuId);
          initList(-1, emptyMenu, emptyMenu.length, true);
          break;
        }
        if (frameDelay == 40) {
          boolean finished = false;
          if (getTableValue(0) == 2) {
            if (GameEngine.isStateOne(0)) touchArmed = true;
            if (GameEngine.isStateTwo(0) && touchArmed) {
              touchArmed = false;
              finished = advanceScript();
              sendEvent(26, 4);
            }
          } else if (getTableValue(0) == 3) {
            if ((waitTimer -= GameEngine.frameDeltaMillis) <= 0) {
              waitTimer = 0;
              finished = advanceScript();
            }
          } else {
            finished = advanceScript();
          }
          if (finished) {
            if (gameMode2 == 2) {
              nextMenuItems = returnMenuItems;
              nextMenuId = 43;
              resetEffect(4);
              break;
            }
            nextMenuItems = returnMenuItems;
            nextMenuId = 36;
            resetEffect(4);
          }
        }
        break;

      case 507:
        // Confirmation menu. Item 0 empties the queued menu entries and goes to returnState, or
        // queues the pending message pair again. Item 1 runs resetEffect(16).
        if (frameDelay != 0) {
          if (frameDelay == 10) {
            menuId = 33;
            initTables();
            buildSprites(menuId);
            initList(-1, continueBackItems, 10, true);
            loadScene(-1, continueBackItems, menuId);
            break;
          }
          if (frameDelay == 40) {
            updateSelection();
            if (selectedIndex2 == 0) {
              while (menuCount > 0) removeQueued(0);
              if (messageBodyId == -1) {
                if (returnState == -1) goBack();
                else if (returnState == -2) showCurrentDialog();
                else openScreen(returnState);
              } else queueMessagePair(formatItemName(messageTitleId), formatItemName(messageBodyId), -1);
            } else if (selectedIndex2 == 1) resetEffect(16);
          }
        }
        break;

      case 508:
        // Counts the entries linked from currentEntry to size the scroll: with 3 entries
        // scrollDuration is 300 * 3 + 750 = 1650 ms and scrollInterval is 1650 / 3 = 550 ms.
        if (frameDelay == 0) {
          Pair pair = currentEntry;
          int count = 0;
          for (; pair != null; pair = (Pair) pair.second) count++;
          scrollInterval = 300;
          scrollInterval = (scrollDuration = scrollInterval * count + 750) / count;
          initCloudLayers();
          // With a background, a pocketed ball and aiLevel 4 or less, chooseMode runs when
          // randomRange(0, 2) returns 0 and sound 36 plays otherwise. Without a background, sound
          // 20 plays.
          if (hasBackground) {
            if (lastPocketed != -1 && aiLevel <= 4) {
              if (GameEngine.randomRange(0, 2) == 0) chooseMode();
              else sendEvent(36, 5);
            } else chooseMode();
          } else sendEvent(20, 2);
          String message = (String) pollQueueA();
          scrollTimer = scrollDuration;
          messageTimer = scrollInterval;
          messageText = message;
          break;
        }
        if (frameDelay == 10) {
          initTables();
          menuId = 9;
          buildSprites(9);
          initList(-1, backOnlyMenu, backOnlyMenu.length, true);
          loadScene(-1, backOnlyMenu, menuId);
          buildSprites(55);
          // The two rows of menu 55 are shifted by cameraOffset here and shifted back by the same
          // amount when the scroll ends.
          for (int k1 = 0; k1 < 2; k1++) setFrameValue(55, k1, 2, getFrameValue(55, k1, 2) + cameraOffset);
          break;
        }
        if (frameDelay == 40) {
          updateSelection();
          if (selectedIndex2 != -1 && itemFlags[selectedIndex2] == 32768) {
            selectedIndex2 = -1;
            resetEffect(16);
            break;
          }
          // While scrollTimer is positive, a new message replaces messageText each time
          // messageTimer runs out. Once scrollTimer is done, goBack returns to the pushed screen.
          if (scrollTimer > 0) {
            updateCloudLayers();
            if (currentEntry != null && messageTimer <= 0) {
              Object obj = pollQueueA();
              if (obj != null) messageText = (String) obj;
              messageTimer = scrollInterval;
            }
            break;
          }
          goBack();
          for (int l1 = 0; l1 < 2; l1++) setFrameValue(55, l1, 2, getFrameValue(55, l1, 2) - cameraOffset);
        }
        break;

      case 509:
        if (frameDelay == 0) {
          // The starting bet is the smaller of availableCoins and minBet: 30 coins with minBet 50
          // gives 30. With 0 coins, betting is skipped and the dialog opens at once.
          int amount = availableCoins;
          int minimum = minBet;
          if (amount >= minimum) amount = minimum;
          betAmount = amount;
          if (amount == 0) {
            showCurrentDialog();
            layoutSlots();
          }
          break;
        }
        if (frameDelay == 10) {
          // Phase 10 builds the bet menu only when a bet exists or itemCount is 16.
          if (betAmount == 0 && itemCount != 16) {
            break;
          }
          if (betAmount > availableCoins) betAmount = availableCoins;
          if (betAmount > availableCoins) betAmount = availableCoins;
          getFrameValue(56, 6, 10);
          coinsText = GameEngine.formatString(formatItemName(300), new String[]{
              buildEscapeString(availableCoins, 13, 0)
          });
          betText = buildEscapeString(betAmount, 13, 0);
          menuId = 56;
          initTables();
          buildSprites(menuId);
          initList(-1, opponentItems, 10, true);
          loadScene(-1, opponentItems, menuId);
          // viewLimit is the smaller of maxCoins and availableCoins, and each press moves the bet
          // by a tenth of the range, at least 1. With 1000 coins, maxCoins 500 and minBet 50,
          // viewLimit is 500 and scrollStep is 45.
          int limit;
          if (maxCoins < availableCoins) limit = maxCoins;
          else limit = availableCoins;
          viewLimit = limit;
          if ((scrollStep = (limit - minBet) / 10) == 0) scrollStep = 1;
          // Item 0 (code 174) and item 1 (code 175) get the high bit at the lower and upper limit.
          // The handlers below compare unmasked codes, so a marked button no longer matches.
          if (betAmount <= minBet) {
            itemFlags[0] |= 0x80000000;
            if (betAmount == availableCoins) itemFlags[1] |= 0x80000000;
          }
          if (betAmount >= viewLimit) itemFlags[1] |= 0x80000000;
          break;
        }
        if (frameDelay == 40 && menuId == 56) {
          updateSelection();
          if (selectedIndex2 >= 0) {
            // 175 raises and 174 lowers the bet by scrollStep, each clearing the other button's
            // mark. Code 1 pays the bet from availableCoins, saves, and starts play.
            if (itemFlags[selectedIndex2] == 175) {
              betAmount += scrollStep;
              itemFlags[0] &= 0x7fffffff;
              if (betAmount == viewLimit) itemFlags[1] |= 0x80000000;
            } else if (itemFlags[selectedIndex2] == 174) {
              betAmount -= scrollStep;
              itemFlags[1] &= 0x7fffffff;
              if (betAmount == minBet) itemFlags[0] |= 0x80000000;
            } else if (itemFlags[selectedIndex2] == 1) {
              availableCoins -= betAmount;
              saveProgress();
              showCurrentDialog();
              layoutSlots();
              break;
            } else if (itemFlags[selectedIndex2] == 32768) {
              resetEffect(16);
              break;
            }
            // The bet is clamped to [minBet, viewLimit] (480 + 45 = 525 becomes 500) before its
            // text and the limit marks are refreshed.
            int i3 = betAmount;
            int k1 = minBet;
            int i2 = viewLimit;
            if (i3 < k1) i3 = k1;
            else if (i3 > i2) i3 = i2;
            betAmount = i3;
            betText = buildEscapeString(i3, 13, 0);
            placeSprites(menuId);
            if (betAmount == minBet) itemFlags[0] |= 0x80000000;
            else if (betAmount == viewLimit) itemFlags[1] |= 0x80000000;
            selectedIndex2 = -1;
          }
        }
        break;

      case 510:
        // For groundPixels 4, reaching phase 40 from any screen but 521 ends placement at once.
        // With restorePosition set, the cue ball returns to attackPos and aiming (520)
        // resumes. Otherwise the object ball goes to its stored position for controller -1, or to
        // attackPos for the other side, and the flow moves to 520 or 610 respectively.
        if (groundPixels == 4 && frameDelay == 40 && prevScreen != 521) {
          placementAllowed = true;
          placingBall = false;
          draggingBall = false;
          placementMoved = false;
          if (restorePosition) {
            Vec2Math.setVector(attackPos, cueBall.posX, cueBall.posY);
            cueBall.setPosition(attackPos[0], attackPos[1]);
            openScreen(520);
            restorePosition = false;
            Vec2Math.setVector(axisZ, objectBall.posX, objectBall.posY);
          } else if (slotStates[activeSide] == -1) {
            objectBall.setPosition(axisZ[0], axisZ[1]);
            cueBall.placed = false;
            openScreen(520);
          } else {
            objectBall.setPosition(attackPos[0], attackPos[1]);
            cueBall.placed = false;
            openScreen(610);
          }
          dragging = false;
          break;
        }
        // Phase 0 starts ball placement. The cue ball becomes the dragged sprite (cameraSprite2)
        // with its motion state reset, the normal placement area applies, and kitchen limiting is
        // on unless restrictedPlacement. One-time hints for groundPixels 5, 3 and 4 are queued
        // before checkSingleTarget runs.
        if (frameDelay == 0) {
          effectsOn = false;
          cueVisible = false;
          placingBall = true;
          dragging = false;
          placementAllowed = false;
          aimMarker.state = 0;
          aimMarker.sprite.a(0);
          aimMarker.done = false;
          aimMarker.selected = true;
          cueBall.done = false;
          cueBall.anchor = null;
          cueBall.placed = false;
          cueBall.dying = false;
          cueBall.timer = 0;
          cueBall.timerHalf = 0;
          cueBall.state = 5;
          cameraSprite2 = cueBall;
          placementLimit = TileMap.TRACK_LENGTH;
          if (!restrictedPlacement) limitToKitchen = true;
          if (!rulesHintShown && groundPixels == 5) {
            rulesHintShown = true;
            queueMessagePair(formatItemName(594), formatItemName(596), -1);
            break;
          }
          if (!rackHintShown && groundPixels == 3) {
            rackHintShown = true;
            queueMessagePair(formatItemName(594), formatItemName(597), -1);
            break;
          }
          if (!pushHintShown && groundPixels == 4) {
            pushHintShown = true;
            queueMessagePair(formatItemName(594), formatItemName(598), -1);
            break;
          }
          checkSingleTarget();
          break;
        }
        if (frameDelay == 10) {
          menuShown = true;
          // Controller -1 gets the placement menu 8; the other side gets only the back button.
          if (slotStates[activeSide] == -1) {
            menuId = 8;
            initTables();
            buildSprites(menuId);
            initList(-1, skipItems, 10, true);
            layoutRow(-1, menuId, 0, -1, 0, 3);
            break;
          }
          menuId = 9;
          initTables();
          buildSprites(menuId);
          initList(-1, backOnlyMenu, 10, true);
          layoutRow(-1, menuId, 0, -1, 0, 3);
          break;
        }
        // Phase 30 leaves placement mode and plays sound 17.
        if (frameDelay == 30) {
          menuShown = false;
          placingBall = false;
          draggingBall = false;
          placementMoved = false;
          sendEvent(17, 4);
          break;
        }
        if (frameDelay == 40) {
          selectedIndex2 = -1;
          updateSprites(7, GameEngine.frameDeltaMillis);
          updateSprites(49, GameEngine.frameDeltaMillis);
          // Timeout check shared by the aiming screens. When groundPixels 6 time has run out, the
          // timer stops, shotFlags gets 0x10, the board updates and the result screen 580 follows.
          if (groundPixels == 6 && elapsedTime >= currentTime) {
            isTimerRunning = false;
            shotFlags |= 0x10;
            updateBoard();
            openScreen(580);
            break;
          }
          if (slotStates[activeSide] == -1) {
            // A press in the area tested by isPointerInRect(0, 1, cameraOffset + 45, 17, 308, 153) starts
            // a drag, but only while placement is allowed. Item 1 is marked while
            // isOpenPath(cueBall) holds.
            if (placementAllowed && GameEngine.isPointerInRect(0, 1, cameraOffset + 45, 17, 308, 153)) dragging = true;
            if (GameObject.isOpenPath(cueBall)) itemFlags[1] |= 0x80000000;
            else itemFlags[1] &= 0x7fffffff;
            updateSelection();
            updateSprites(8, GameEngine.frameDeltaMillis);
          } else {
            updateSelection();
          }
          if (aimMarker.state == 1 && aimMarker.sprite.getSequence() != 1) aimMarker.sprite.a(1);
          if (slotStates[activeSide] == -1) {
            // While clampCamera returns true, the tighter CAMERA_HEIGHT applies.
            if (clampCamera()) placementLimit = TileMap.CAMERA_HEIGHT;
            else placementLimit = TileMap.TRACK_LENGTH;
          }
          if (slotStates[activeSide] == -1) {
            if (dragging) {
              // While the pointer is held, the ball follows it. The pointer is converted by
              // multiplying with DOUBLE_TURN in 14-fraction-bit fixed point, adding 8192 and
              // shifting right by 14 to round.
              if (!GameEngine.isStateZero(0)) {
                GameObject dragged = cameraSprite2;
                int touchX = GameEngine.pointerX;
                int touchY = GameEngine.pointerY;
                // the screen is rotated: the pointer's y gives the world x and its x the world y
                int worldX = (int) ((long) FixedPointConstants.DOUBLE_TURN * (touchY + 41 << 14) + 8192L >> 14);
                int touchX2 = GameEngine.pointerX;
                int touchY2 = GameEngine.pointerY;
                dragged.setPosition(worldX,
                    (int) ((long) FixedPointConstants.DOUBLE_TURN * (touchX2 - 400 - cameraOffset << 14) + 8192L >> 14));
                if (limitToKitchen) {
                  // For groundPixels 1 the ball is kept within 1179648 of the head spot. A longer
                  // offset is scaled by (1179648 << 28) / distance >> 14, which is the ratio
                  // radius / distance with 14 fraction bits: an offset twice the radius gets
                  // factor 8192 and lands on the circle.
                  if (groundPixels == 1) {
                    int[] offset = {
                        cameraSprite2.posX - (TileMap.PANEL_CENTER << 14), cameraSprite2.posY + (TileMap.PANEL_HEIGHT << 14)
                    };
                    int distance = Vec2Math.length(offset);
                    if (distance > 1179648) {
                      Vec2Math.scaleVector(offset, (int) (316659348799488L / distance >> 14));
                      cameraSprite2.posX = offset[0] + (TileMap.PANEL_CENTER << 14);
                      cameraSprite2.posY = offset[1] - (TileMap.PANEL_HEIGHT << 14);
                    }
                    // Every kitchen placement is also capped at posY -8863744.
                    if (cameraSprite2.posY > -8863744) cameraSprite2.posY = -8863744;
                  } else if (cameraSprite2.posY > -8863744) cameraSprite2.posY = -8863744;
                }
                // The ball is then clamped between 2015232 and 6684672 on x and between -11091968
                // and -2015232 on y, each bound pulled inward by HALF_COLLISION_RADIUS.
                if (cameraSprite2.posX > 6684672 - TileMap.HALF_COLLISION_RADIUS)
                  cameraSprite2.posX = 6684672 - TileMap.HALF_COLLISION_RADIUS;
                if (cameraSprite2.posX < 2015232 + TileMap.HALF_COLLISION_RADIUS)
                  cameraSprite2.posX = 2015232 + TileMap.HALF_COLLISION_RADIUS;
                if (cameraSprite2.posY < -(11091968 - TileMap.HALF_COLLISION_RADIUS))
                  cameraSprite2.posY = -(11091968 - TileMap.HALF_COLLISION_RADIUS);
                if (cameraSprite2.posY > -(2015232 + TileMap.HALF_COLLISION_RADIUS))
                  cameraSprite2.posY = -(2015232 + TileMap.HALF_COLLISION_RADIUS);
              }
              if (GameEngine.isStateTwo(0)) dragging = false;
              break;
            }
            // For controller -1, code 2 confirms the placement, but only while placement is
            // allowed and the cue ball's path is not open; the flow then returns to aiming (520).
            if (selectedIndex2 >= 0) {
              if ((itemFlags[selectedIndex2] & 0xfffffff) == 2 && placementAllowed && !GameObject.isOpenPath(cueBall)) {
                openScreen(520);
                break;
              }
              if ((itemFlags[selectedIndex2] & 0xfffffff) == 32768) resetEffect(16);
            }
            break;
          }
          if (selectedIndex2 >= 0) {
            if ((itemFlags[selectedIndex2] & 0xfffffff) == 32768) resetEffect(16);
            break;
          }
          // For the other controller, placement ends as soon as it is allowed and hands over to
          // screen 610.
          if (placementAllowed) openScreen(610);
        }
        break;

      case 512:
        if (frameDelay == 0) {
          touchArmed = false;
          break;
        }
        if (frameDelay == 10) {
          helpTimer = 0;
          menuId = 65;
          initTables();
          buildSprites(menuId);
          initList(-1, emptyMenu, 10, true);
          loadScene(-1, emptyMenu, menuId);
          runOnShotCanvas(40);
          if (gameMode2 == 5 && activeSide == 1) {
            setFrameValue(65, 0, 2, getFrameValue(65, 0, 2) - 40);
            setFrameValue(65, 1, 2, getFrameValue(65, 1, 2) - 40);
          }
          break;
        }
        if (frameDelay == 40) {
          updateSelection();
          if (GameEngine.isStateOne(0)) touchArmed = true;
          if (GameEngine.isStateTwo(0) && touchArmed) {
            if (activeSide == 1) {
              advanceTurn();
              openScreen(660);
              break;
            }
            touchArmed = false;
            while (menuCount > 0) removeQueued(0);
            if (returnState == -1) {
              goBack();
              break;
            }
            if (returnState == -2) {
              showCurrentDialog();
              break;
            }
            openScreen(returnState);
          }
          break;
        }
        if (frameDelay == 30) {
          renderSceneToBuffer();
        }
        break;

      case 513:
        if (frameDelay == 0) {
          releaseArmed = false;
          saveProgress();
          break;
        }
        if (frameDelay == 10) {
          menuId = 53;
          initTables();
          buildSprites(menuId);
          initList(-1, backMenuItems, backMenuItems.length, true);
          loadScene(-1, backMenuItems, menuId);
          int soundId = 38;
          if (messageTitleId == 589) {
            setFrameValue(menuId, 1, 10, 2);
            placeSprites(menuId);
            soundId = 37;
          }
          runOnShotCanvas(40);
          sendEvent(soundId, 5);
          break;
        }
        if (frameDelay == 40) {
          updateSelection();
          if (GameEngine.isStateOne(0)) releaseArmed = true;
          if (releaseArmed && GameEngine.isStateTwo(0)) {
            if (returnState == -1) {
              goBack();
              if (screenId == 507) goBack();
              break;
            }
            if (returnState == -2) {
              showCurrentDialog();
              break;
            }
            openScreen(returnState);
          }
          break;
        }
        if (frameDelay == 30) {
          messageBodyId = -1;
          messageTitleId = -1;
          menuId = -1;
          renderSceneToBuffer();
        }
        break;

      case 520:
        if (frameDelay == 0) {
          // Screen 520 is aiming. Coming back from 530 keeps all aiming state. Coming back from
          // 521 or 522 skips saving positions, resetting the guide and moving the camera.
          shotPower = 14336;
          powerItemText = "";
          guideItemText = "";
          if (prevScreen != 530) {
            helpTimer = 0;
            if (prevScreen != 521 && prevScreen != 522) {
              GameObject.syncCopies();
              sortSpritesByDistance();
            }
            inputEnabled = true;
            cueVisible = true;
            effectsOn = true;
            cameraMoved = false;
            dragging = false;
            // effectsOn is kept only on a player's turn.
            if (!playerTurn) effectsOn = false;
            if (prevScreen != 521 && prevScreen != 522) {
              // Challenge 5 aims at ball slot 5 and other restricted placements step to the next target
              // ball (selectMenuItem); unrestricted placement aims at ball slot 1 directly.
              if (restrictedPlacement) {
                if (gameMode2 == 5 && challengeIndex == 5) aimAt(5, true);
                else selectMenuItem(1, true);
              } else aimAt(1, true);
            }
            // A first-shot hint appears on a restricted-placement player turn without freeBall and
            // with the side's guide unused. It shows in mode 3 for groundPixels 0, or for
            // groundPixels 1 when the side's controller entry is -1.
            if (restrictedPlacement && playerTurn && !freeBall && !dirtyFlags[activeSide]) {
              if (groundPixels == 0 && gameMode2 == 3) {
                showConfirmPrompt();
                break;
              }
              if (groundPixels == 1 && slotStates[activeSide] == -1) showConfirmPrompt();
            }
          }
          break;
        }
        if (frameDelay == 10) {
          menuShown = true;
          viewDirty = true;
          menuId = 6;
          initTables();
          buildSprites(menuId);
          buildSprites(53);
          initList(-1, chapterItems, 10, true);
          layoutRow(-1, menuId, 0, -1, 0, 3);
          // Item 5 is marked outside mode 4. Item 6 is marked in modes 4 and 3 or without
          // restrictedPlacement, and modes 4 and 3 also set field 11 of row 6 to -1.
          if (gameMode2 != 4) itemFlags[5] |= 0x80000000;
          if (gameMode2 == 4 || gameMode2 == 3 || !restrictedPlacement) {
            itemFlags[6] |= 0x80000000;
            if (gameMode2 == 4 || gameMode2 == 3) setFrameValue(menuId, 6, 11, -1);
          }
          if (gameMode2 == 5) applyStateFlags();
          if (tutorialMode) markAllDirty();
          break;
        }
        if (frameDelay == 30) {
          menuShown = false;
          helpTimer = 0;
          break;
        }
        if (frameDelay == 40) {
          // helpTimer counts down, and on reaching 0 it clears field 6 of row 5 of the current
          // menu.
          if (helpTimer > 0 && (helpTimer -= GameEngine.frameDeltaMillis) <= 0) setFrameValue(menuId, 5, 6, 0);
          if (gameMode2 == 4 && tutorialMode) {
            updateAngle();
            break;
          }
          selectedIndex2 = -1;
          // In mode 5, input re-enables after a press when coming back from 507, and stays off
          // from challenge step 2 of challenge 0.
          if (gameMode2 == 5 && prevScreen == 507 && GameEngine.isStateOne(0) && !inputEnabled) inputEnabled = true;
          if (gameMode2 == 5 && challengeStep >= 2 && challengeIndex == 0) inputEnabled = false;
          if (!dragging) updateSelection();
          else stepSprites(touchedButton);
          // With no button under the pointer, the touch is converted to an offset from the cue
          // ball. A press close enough for isInViewCone starts drag aiming, which points the cue
          // away from the touch by negating the normalized offset.
          if (touchedButton == -1) {
            int touchX = GameEngine.pointerX;
            int touchY = GameEngine.pointerY;
            int deltaX = (int) ((long) FixedPointConstants.DOUBLE_TURN * (touchY + 41 << 14) + 8192L >> 14) - cueBall.posX;
            int touchX2 = GameEngine.pointerX;
            int touchY2 = GameEngine.pointerY;
            int deltaY = (int) ((long) FixedPointConstants.DOUBLE_TURN * (touchX2 - 400 - cameraOffset << 14) + 8192L >> 14)
                - cueBall.posY;
            if (!dragAiming && GameEngine.isStateOne(0) && (gameMode2 != 5 || inputEnabled)) {
              dragAiming = isInViewCone(deltaX, deltaY);
            }
            if (dragAiming) {
              dragging = true;
              int distance = GameEngine.hypotFixed(deltaX, deltaY);
              // Normalization keeps 14 fraction bits and rounds half up as ((d << 15) / length +
              // 1) >> 1, so d = 3 with length = 5 gives (98304 / 5 + 1) >> 1 = 9830.
              if (distance != 0) {
                aimAngle = GameEngine.computeFixedRatio(-((int) (((long) deltaX << 14 << 1) / distance + 1L) >> 1),
                    -((int) (((long) deltaY << 14 << 1) / distance + 1L) >> 1));
              }
              if (GameEngine.isStateTwo(0)) {
                dragAiming = false;
                dragging = false;
              }
            }
          }
          // With neither button 1 nor button 2 held, a press in the area tested by isPointerInRect starts
          // a drag for controller -1.
          if (findRowValue(1) < 0 && findRowValue(2) < 0 && slotStates[activeSide] == -1
              && GameEngine.isPointerInRect(0, 1, cameraOffset + 45, 17, 308, 153) && (gameMode2 != 5 || inputEnabled)) {
            dragging = true;
          }
          if (groundPixels == 6 && elapsedTime >= currentTime) {
            isTimerRunning = false;
            shotFlags |= 0x10;
            updateBoard();
            openScreen(580);
            break;
          }
          updateSprites(6, GameEngine.frameDeltaMillis);
          if (playerTurn) {
            // rotation is this frame's signed speed. Code 1, or keys 12, 4 and 9, turn the aim
            // negatively; code 2, or keys 10, 3 and 7, turn it positively. A fresh press resets
            // the ramp to 588, and groundPixels 8 with handleGoalSatisfied forces 0.
            int held = heldButton;
            int rotation;
            if (held >= 0 && GameEngine.isStateFour(0)) {
              if ((itemFlags[held] & 0xfffffff) == 1) {
                if (getCachedSlot(held, 7) < 0) {
                  rotateHeld = 0;
                  rotateSpeed = 588;
                  rotateStep = 48;
                }
                rotation = -rotateSpeed;
                if (groundPixels == 8 && handleGoalSatisfied()) rotation = 0;
              } else if ((itemFlags[held] & 0xfffffff) == 2) {
                if (getCachedSlot(held, 7) < 0) {
                  rotateHeld = 0;
                  rotateSpeed = 588;
                  rotateStep = 48;
                }
                rotation = rotateSpeed;
                if (groundPixels == 8 && handleGoalSatisfied()) rotation = 0;
              } else {
                rotation = 0;
              }
            } else if (GameEngine.findLastKey() != -1
                && (gameMode2 != 5 || inputEnabled || !inputEnabled && (itemFlags[1] & 0x80000000) != Integer.MIN_VALUE)) {
              if (GameEngine.isKeyHeld(12) || GameEngine.isKeyHeld(4) || GameEngine.isKeyHeld(9)) {
                if (GameEngine.isKeyPressed(12) || GameEngine.isKeyPressed(4) || GameEngine.isKeyHeld(9)) {
                  rotateHeld = 0;
                  rotateSpeed = 588;
                  rotateStep = 48;
                }
                rotation = -rotateSpeed;
                if (groundPixels == 8 && handleGoalSatisfied()) rotation = 0;
              } else if (GameEngine.isKeyHeld(10) || GameEngine.isKeyHeld(3) || GameEngine.isKeyHeld(7)) {
                if (GameEngine.isKeyPressed(10) || GameEngine.isKeyPressed(3) || GameEngine.isKeyHeld(7)) {
                  rotateHeld = 0;
                  rotateSpeed = 588;
                  rotateStep = 48;
                }
                rotation = rotateSpeed;
                if (groundPixels == 8 && handleGoalSatisfied()) rotation = 0;
              } else {
                rotation = 0;
              }
            } else {
              rotation = 0;
            }
            // Masked codes route the turn: 3 to spin (620), 4 to power (530), 6 to items (521), 7
            // to forfeit (522), and 32768 resets. The unmasked code 5 shows hint string cursorCell
            // + 2096; any other pick is dropped.
            if (selectedIndex2 >= 0) {
              if ((itemFlags[selectedIndex2] & 0xfffffff) == 3) {
                pushScreen(620);
              } else if ((itemFlags[selectedIndex2] & 0xfffffff) == 4) {
                openScreen(530);
              } else if (itemFlags[selectedIndex2] == 5) {
                queueMessagePair(formatItemName(594), formatItemName(cursorCell + 2096), -1);
              } else if ((itemFlags[selectedIndex2] & 0xfffffff) == 32768) {
                resetEffect(16);
              } else if ((itemFlags[selectedIndex2] & 0xfffffff) == 6) {
                openScreen(521);
              } else if ((itemFlags[selectedIndex2] & 0xfffffff) == 7) {
                openScreen(522);
              } else {
                selectedIndex2 = -1;
              }
            }
            // A drag outside drag aiming points the cue from the ball's screen position to the
            // pointer. Both points are converted with the same scaling before normalizing, and a
            // release ends the drag.
            if (dragging && (gameMode2 != 5 || inputEnabled)) {
              if (!dragAiming) {
                if (GameEngine.isStateTwo(0)) dragging = false;
                int[] direction = new int[2];
                int touchX = GameEngine.pointerX;
                int touchY = GameEngine.pointerY;
                int worldX = (int) ((long) FixedPointConstants.DOUBLE_TURN * (touchY + 41 << 14) + 8192L >> 14);
                int ballScreenX = cueBall.screenX;
                direction[0] = worldX
                    - (int) ((long) (cueBall.screenY + 41 << 14) * FixedPointConstants.DOUBLE_TURN + 8192L >> 14);
                int touchX2 = GameEngine.pointerX;
                int touchY2 = GameEngine.pointerY;
                int worldY = (int) ((long) FixedPointConstants.DOUBLE_TURN * (touchX2 - 400 - cameraOffset << 14) + 8192L >> 14);
                int screenX = cueBall.screenX;
                int screenY = cueBall.screenY;
                int scale = FixedPointConstants.DOUBLE_TURN;
                direction[1] = worldY - (int) ((long) (screenX - 400 - cameraOffset << 14) * scale + 8192L >> 14);
                int length = GameEngine.hypotFixed(direction[0], direction[1]);
                if (length != 0) {
                  direction[0] = (int) (((long) direction[0] << 14 << 1) / length + 1L) >> 1;
                  direction[1] = (int) (((long) direction[1] << 14 << 1) / length + 1L) >> 1;
                  aimAngle = GameEngine.computeFixedRatio(direction[0], direction[1]);
                }
              }
              hoverButton = -1;
              viewDirty = true;
            }
            // Held rotation turns by 8 on the first frame, then does nothing until 250 ms have
            // passed. After that each frame turns by frameDeltaMillis * rotation / 1000 (at least
            // 1 either way), and the speed ramps by frameDeltaMillis * 1762 / 1000 up to 3114. At
            // 50 ms frames and speed 588 that is 29 per frame, and the speed rises by 88, reaching
            // the cap after about 29 frames.
            if (rotation != 0) {
              if (rotateHeld == 0) {
                scrollAngle((rotation >= 0 ? 1 : -1) << 3);
              } else if (rotateHeld >= 250) {
                int amount = -1;
                int step = GameEngine.frameDeltaMillis * rotation / 1000;
                if (step == 0) {
                  if (rotation >= 0) amount = 1;
                } else {
                  amount = step;
                }
                scrollAngle(amount);
                int acceleration = GameEngine.frameDeltaMillis * 1762 / 1000;
                int increment = acceleration > 0 ? acceleration : 1;
                int speed = rotateSpeed + increment;
                rotateSpeed = speed;
                rotateSpeed = speed >= 3114 ? 3114 : speed;
                rotateStep = 48;
              }
              rotateHeld += GameEngine.frameDeltaMillis;
            } else {
              // Letting go restarts the speed ramp.
              rotateSpeed = 588;
              rotateStep = 48;
            }
            if (gameMode2 == 5) checkSectionChange();
          }
        }
        break;

      case 521:
        if (frameDelay == 0) {
          // Screen 521 is the item menu. The spin and power counts shown subtract an already armed
          // boost, because those items are deducted only when the shot is played in 540.
          missingItem = -1;
          storeScroll = 0;
        } else if (frameDelay == 10) {
          timeItemText = GameEngine.formatNumber(scoreTable[24], itemDigits);
          spinItemText = GameEngine.formatNumber(scoreTable[25] - (cueBall.hasBoost ? 1 : 0), itemDigits);
          boostItemText = GameEngine.formatNumber(scoreTable[26], itemDigits);
          placeItemText = GameEngine.formatNumber(scoreTable[27], itemDigits);
          int guideCountValue = scoreTable[28];
          guideItemText = GameEngine.formatNumber((gameMode2 == 5 ? 1 : 0) + guideCountValue, itemDigits);
          powerItemText = GameEngine.formatNumber(scoreTable[29] - (cueBall.hasShield ? 1 : 0), itemDigits);
          menuId = 81;
          initTables();
          buildSprites(menuId);
          initList(-1, trophyItems, trophyItems.length, true);
          // Items that cannot be used now are marked and their row's field 10 is set to 20: item 1
          // in mode 5; item 2 with spin armed or in mode 5; item 3 after a boost, in mode 5 or for
          // groundPixels 6; item 4 in mode 5; item 6 with power armed or in mode 5.
          if (gameMode2 == 5) {
            itemFlags[1] |= 0x80000000;
            setFrameValue(menuId, 8, 10, 20);
          }
          if (cueBall.hasBoost || gameMode2 == 5) {
            itemFlags[2] |= 0x80000000;
            setFrameValue(menuId, 9, 10, 20);
          }
          if (boostUsed || gameMode2 == 5 || groundPixels == 6) {
            itemFlags[3] |= 0x80000000;
            setFrameValue(menuId, 10, 10, 20);
          }
          if (gameMode2 == 5) {
            itemFlags[4] |= 0x80000000;
            setFrameValue(menuId, 11, 10, 20);
          }
          if (cueBall.hasShield || gameMode2 == 5) {
            itemFlags[6] |= 0x80000000;
            setFrameValue(menuId, 13, 10, 20);
          }
          placeSprites(menuId);
          loadScene(-1, trophyItems, menuId);
        } else if (frameDelay == 40) {
          updateSelection();
          if (groundPixels == 6 && elapsedTime >= currentTime) {
            isTimerRunning = false;
            shotFlags |= 0x10;
            updateBoard();
            openScreen(580);
            break;
          }
          if (selectedIndex2 != -1) {
            if (itemFlags[selectedIndex2] == 32768) {
              resetEffect(16);
            } else if (itemFlags[selectedIndex2] == 543) {
              // Code 543 is the guide. Outside mode 5 it needs stock and is deducted at once. It
              // saves aimAngle, hides the cue and swaps guidePattern for guideLines[62][14] until
              // screen 560 restores it.
              if (scoreTable[28] <= 0 && gameMode2 != 5) {
                // A missing item records its index in missingItem and sets flagHS, which freezes
                // the timers and the balls, before resetEffect(28) runs.
                missingItem = 28;
                flagHS = true;
                resetEffect(28);
              } else {
                if (gameMode2 != 5) {
                  scoreTable[28]--;
                  saveProgress();
                }
                savedAim = aimAngle;
                cueVisible = false;
                effectsOn = false;
                savedGuidePattern = guidePattern;
                guidePattern = guideLines[62][14];
                openScreen(610);
              }
            } else if (itemFlags[selectedIndex2] == 541) {
              // Code 541 is the boost. It is deducted at once, stays active for 3 turns through
              // boostTurns, and its row is marked in the menu.
              if (scoreTable[26] > 0) {
                scoreTable[26]--;
                saveProgress();
                initTables2();
                boostTurns = 3;
                itemFlags[2] |= 0x80000000;
                detailText = Integer.toString(scoreTable[26]);
                setFrameValue(menuId, 2, 6, 8);
                setFrameValue(menuId, 10, 10, 20);
                placeSprites(menuId);
                openScreen(520);
              } else {
                missingItem = 26;
                flagHS = true;
                resetEffect(28);
              }
            } else if (itemFlags[selectedIndex2] == 542) {
              // Code 542 is deducted and lifts the kitchen limit before placement (510).
              if (scoreTable[27] > 0) {
                scoreTable[27]--;
                saveProgress();
                limitToKitchen = false;
                openScreen(510);
              } else {
                missingItem = 27;
                flagHS = true;
                resetEffect(28);
              }
            } else if (itemFlags[selectedIndex2] == 540) {
              // Codes 540 and 544 only arm the spin or power boost on the cue ball. Their stock is
              // checked here but deducted later in screen 540.
              if (scoreTable[25] > 0) {
                cueBall.hasBoost = true;
                openScreen(520);
              } else {
                missingItem = 25;
                flagHS = true;
                resetEffect(28);
              }
            } else if (itemFlags[selectedIndex2] == 539) {
              // Code 539 is deducted and leads to screen 523.
              if (scoreTable[24] > 0) {
                scoreTable[24]--;
                saveProgress();
                openScreen(523);
              } else {
                missingItem = 24;
                flagHS = true;
                resetEffect(28);
              }
            } else if (itemFlags[selectedIndex2] == 544) {
              if (scoreTable[29] > 0) {
                cueBall.hasShield = true;
                openScreen(520);
              } else {
                missingItem = 29;
                flagHS = true;
                resetEffect(28);
              }
            } else if (itemFlags[selectedIndex2] == 2) {
              missingItem = -1;
              openScreen(520);
            }
            selectedIndex2 = -1;
          }
        }
        // Challenge 5 checks item use in every phase of this screen.
        if (gameMode2 == 5 && challengeIndex == 5) {
          handleMenuValue();
        }
        break;

      case 522:
        // Forfeit menu. Code 404 adds the five reward sprites and declares side 0 the winner, 405
        // declares side 1, and 2 returns to aiming.
        if (frameDelay != 0) {
          if (frameDelay == 10) {
            menuId = 88;
            initTables();
            buildSprites(menuId);
            initList(-1, unlockItems, unlockItems.length, true);
            loadScene(-1, unlockItems, menuId);
            break;
          }
          if (frameDelay == 40) {
            updateSelection();
            if (selectedIndex2 != -1) {
              if (itemFlags[selectedIndex2] == 404) {
                addSpriteAt(0, 0, TileMap.REWARD_FIRST[1], TileMap.REWARD_FIRST[0]);
                addSpriteAt(0, 0, TileMap.REWARD_SECOND[1], TileMap.REWARD_SECOND[0]);
                addSpriteAt(0, 0, TileMap.REWARD_THIRD[1], TileMap.REWARD_THIRD[0]);
                addSpriteAt(0, 0, TileMap.REWARD_FOURTH[1], TileMap.REWARD_FOURTH[0]);
                addSpriteAt(0, 0, TileMap.REWARD_FIFTH[1], TileMap.REWARD_FIFTH[0]);
                winnerSide = 0;
                openScreen(580);
                break;
              }
              if (itemFlags[selectedIndex2] == 405) {
                winnerSide = 1;
                openScreen(580);
                break;
              }
              if (itemFlags[selectedIndex2] == 2) {
                openScreen(520);
                break;
              }
              selectedIndex2 = -1;
            }
          }
        }
        break;

      case 523:
        // Screen 523 calls shuffleUnits at growing intervals. Each step sets the interval to four
        // thirds of the last and adds it to powerTimer: 50, 66, 88, 117, ..., 874, 1165 ms. The
        // eleventh step passes 1000 ms, brings back the cue and effects, and returns to aiming.
        if (frameDelay == 0) {
          speedupInterval = 50;
          powerTimer = 50;
          effectsOn = false;
          cueVisible = false;
          break;
        }
        if (frameDelay == 10) {
          menuId = 9;
          initList(-1, backOnlyMenu, backOnlyMenu.length, true);
          loadScene(-1, backOnlyMenu, menuId);
          break;
        }
        if (frameDelay == 40) {
          effectsOn = false;
          cueVisible = false;
          updateSelection();
          if (selectedIndex2 >= 0) resetEffect(16);
          if ((powerTimer -= GameEngine.frameDeltaMillis) <= 0) {
            speedupInterval = (speedupInterval << 2) / 3;
            powerTimer += speedupInterval;
            shuffleUnits();
            if (speedupInterval > 1000) {
              effectsOn = true;
              cueVisible = true;
              viewDirty = true;
              openScreen(520);
            }
          }
        }
        break;

      case 530:
        // Screen 530 is the power meter; phase 0 also jumps frameDelay to 40. A break (breakState
        // 3) keeps effects off, and challenge 0 at step 3 shows its text once and moves to step 4.
        if (frameDelay == 0) {
          powerDirection = 1;
          redrawNeeded = true;
          frameDelay = 40;
          shotPower = MathConstants.UNIT;
          effectsOn = breakState != 3;
          cueVisible = true;
          cueStick.state = 5;
          if (gameMode2 == 5 && challengeIndex == 0 && challengeStep == 3) {
            showText(idTableA[challengeStep], -1);
            challengeStep = 4;
          }
          colorA[2] = 0;
          break;
        }
        if (frameDelay == 10) {
          menuId = 13;
          initTables();
          buildSprites(menuId);
          initList(-1, keyMapB, keyMapB.length, true);
          loadScene(-1, keyMapB, menuId);
          if (breakState == 3) itemFlags[2] |= 0x80000000;
          boolean centered;
          // A centered no-spin shot resets the power and centers the view. Otherwise the starting
          // power is 12288 for a large offset in spin mode 1, or MathConstants.EDGE -
          // MathConstants.HALF_GAP, and the view is centered afterwards.
          if (spinMode == 0 && isNearPoint(0, 0, TileMap.FRICTION << 3)) {
            viewDirty = true;
            shotPower = 14336;
            computeView(cueBall.copy, true);
            centered = true;
          } else {
            centered = false;
          }
          powerTimer = 0;
          if (spinMode == 1 && GameEngine.hypotFixed(spinOffset[0], spinOffset[1]) >= TileMap.ACCELERATION / 3) {
            shotPower = 12288;
          } else {
            shotPower = MathConstants.EDGE - MathConstants.HALF_GAP;
          }
          if (!centered) {
            viewDirty = true;
            computeView(cueBall.copy, true);
          }
          GameObject.syncCopies();
          if (tutorialMode) markAllDirty();
          break;
        }
        if (frameDelay == 40) {
          redrawNeeded = true;
          if (breakState != 3 && (spinMode == 1 || spinMode == 2 || !isNearPoint(0, 0, TileMap.FRICTION << 3))) {
            viewDirty = true;
          }
          // The meter period comes from the cue's stats: cueStats[cueIndex][2] * 450 + TIME_LIMITS[2].
          // It doubles for a spin-mode-1 shot whose offset reaches a third of ACCELERATION, which
          // also switches to the narrow boosted range.
          powerCycle = powerPeriod = cueStats[cueIndex][2] * 450 + TileMap.TIME_LIMITS[2];
          boolean boosted;
          if (spinMode == 1 && GameEngine.hypotFixed(spinOffset[0], spinOffset[1]) >= TileMap.ACCELERATION / 3) {
            powerCycle <<= 1;
            boosted = true;
          } else {
            boosted = false;
          }
          if (gameMode2 != 4 || !tutorialMode) {
            updateSelection();
            int held = findRowValue(1);
            if (held < 0) held = findRowValue(2);
            // Code 1, or key 11 or 5, stops the meter. Below LIMIT_SCALED (and SCALE when
            // boosted) the shot goes straight to 540; stronger shots go to 535 first. A no-spin
            // player shot outside restricted placement is scaled by 21982/16384 for groundPixels 1
            // and 20726/16384 otherwise, so 10000 becomes (20726 * 10000 + 8192) >> 14 = 12650.
            if (held >= 0 && itemFlags[held] == 1 || GameEngine.isKeyPressed(11) || GameEngine.isKeyPressed(5)) {
              powerTimer = 0;
              if (shotPower < MathConstants.LIMIT_SCALED && (!boosted || shotPower < MathConstants.SCALE)) {
                if (!restrictedPlacement && playerTurn && spinMode == 0) {
                  shotPower = (int) ((long) (groundPixels == 1 ? 21982 : 20726) * shotPower + 8192L >> 14);
                }
                touchReleased = false;
                openScreen(540);
                break;
              }
              touchReleased = false;
              openScreen(535);
              break;
            }
            if (selectedIndex2 >= 0) {
              powerTimer = 0;
              if (itemFlags[selectedIndex2] == 32768) {
                resetEffect(16);
                break;
              }
              // Item 2 returns to aiming with power reset to 14336. In challenge 0 it also sets
              // step 3, so 530's phase 0 shows that step's text again.
              if (itemFlags[selectedIndex2] == 2) {
                if (gameMode2 == 5 && challengeIndex == 0) challengeStep = 3;
                openScreen(520);
                shotPower = 14336;
                break;
              }
            }
          }
          // the power meter swings back and forth with the sine of the elapsed time
          int wave = GameEngine.sineFixed((powerTimer << 14) / powerCycle) * 2;
          // level runs from 16384 when wave is 0 down to 0 when the absolute value of wave is
          // 16384. Normal power maps it onto MathConstants.EDGE plus HALF_GAP times level; boosted power maps it
          // onto 14336 to 16384 (2048 * level >> 14 added to 14336).
          int level = 16384 - (wave < 0 ? -wave : wave);
          if (boosted) {
            shotPower = (int) (2048L * level + 8192L >> 14) + 14336;
          } else {
            shotPower = (int) ((long) MathConstants.HALF_GAP * level + 8192L >> 14) + MathConstants.EDGE;
          }
          if (gameMode2 == 4 && tutorialMode) checkTimeout();
          // The meter bar is 79 plus level * 79 / 16384, rounded, so it reads 158 at full level
          // and 79 at zero.
          colorA[2] = (level * 79 + 8192 >> 14) + 79;
          // The meter clock advances at most 50 ms per frame, so a long frame cannot jump over
          // part of the swing, and it wraps at powerCycle.
          if (GameEngine.frameDeltaMillis > 50) {
            powerTimer += 50;
          } else {
            powerTimer += GameEngine.frameDeltaMillis;
          }
          powerTimer %= powerCycle;
          // Here a timeout goes to screen 560 rather than 580.
          if (groundPixels == 6 && elapsedTime >= currentTime) {
            isTimerRunning = false;
            shotFlags |= 0x10;
            updateBoard();
            openScreen(560);
          }
        }
        break;

      case 535:
        if (frameDelay == 0) {
          // Screen 535 queues a one-time hint (strings 589 and 631) outside breaks; otherwise it
          // jumps straight to phase 40 and on to 540. Its phase 30 turns the aim by a random angle
          // between HORIZON_Y and GROUND_Y with a random sign, except on a break.
          if (!powerHintShown && breakState != 3) {
            powerHintShown = true;
            queueMessagePair(formatItemName(589), formatItemName(631), -1);
            break;
          }
          initTables();
          buildSprites(14);
          powerDirection = 1;
          powerTimer = 0;
          redrawNeeded = true;
          frameDelay = 40;
          break;
        }
        if (frameDelay == 10) {
          initList(-1, emptyMenu, emptyMenu.length, true);
          break;
        }
        if (frameDelay == 30) {
          effectsOn = false;
          cueVisible = true;
          if (breakState != 3) {
            int angle = GameEngine.randomRange(TileMap.HORIZON_Y, TileMap.GROUND_Y);
            scrollAngle(GameEngine.randomRange(0, 2) == 0 ? -angle : angle);
          }
          break;
        }
        if (frameDelay == 40) {
          openScreen(540);
        }
        break;

      case 540:
        // Screen 540 plays the stroke. The cue stick gets state 9 for controller -1 and 8
        // otherwise, with a 350 ms animation. Armed spin and power boosts are deducted and saved
        // now, and shotPower is copied so phase 30 can restore it.
        if (frameDelay == 0) {
          cueVisible = true;
          shooterSide = activeSide;
          if (slotStates[activeSide] == -1) {
            cueStick.state = 9;
          } else {
            cueStick.state = 8;
          }
          cueStick.timer = 350;
          if (cueBall.hasBoost) {
            scoreTable[25]--;
            saveProgress();
          }
          if (cueBall.hasShield) {
            scoreTable[29]--;
            saveProgress();
          }
          savedPower = shotPower;
          break;
        }
        if (frameDelay == 10) {
          // Controller 0 outside fastMode gets the shot-control menu, built only if it is not
          // already up; for controller -1, item 2 is marked.
          if (slotStates[activeSide] == 0 && !fastMode) {
            if (menuId != 21) {
              menuId = 21;
              initTables();
              buildSprites(menuId);
              initList(-1, keyMapB, 10, true);
              loadScene(-1, keyMapB, menuId);
            }
            break;
          }
          if (slotStates[activeSide] == -1) itemFlags[2] |= 0x80000000;
          break;
        }
        if (frameDelay == 30) {
          cueStick.state = 0;
          // Sound 13 plays for power above 8738 and sound 14 otherwise.
          if ((shotPower = savedPower) > 8738) {
            sendEvent(13, 4);
            break;
          }
          sendEvent(14, 4);
          break;
        }
        if (frameDelay == 40) {
          // touchReleased becomes true only after a press on this screen; screen 530 clears it
          // before handing over, so a touch carried over from the meter picks nothing.
          if (GameEngine.isStateOne(0)) touchReleased = true;
          if (touchReleased) updateSelection();
          if (selectedIndex2 >= 0) {
            if (itemFlags[selectedIndex2] == 32768) {
              resetEffect(16);
              break;
            }
            if (itemFlags[selectedIndex2] == 1 && groundPixels != 6) shotRequested = true;
          }
          // A requested skip (outside the tutorial), or fastMode for controller 0, fires the shot
          // at once. Otherwise the flow moves on when the cue stick reaches state 4 within
          // HALF_COLLISION_RADIUS of the ball.
          if (!tutorialMode && shotRequested || fastMode && slotStates[activeSide] == 0) {
            fireShot();
            openScreen(550);
            break;
          }
          if (cueDistance <= TileMap.HALF_COLLISION_RADIUS && cueStick.state == 4) {
            if (shotPower > 0) {
              boolean restricted = restrictedPlacement;
            }
            openScreen(550);
          }
        }
        break;

      case 550:
        // Screen 550 follows the balls. Phase 0 clears every per-shot record (contacts, rails,
        // fouls, pocketed ball, flags, counters) so executeSequence sees only this shot. It also
        // starts the camera on the cue ball and starts the groundPixels 6 clock if it is not
        // running.
        if (frameDelay == 0) {
          foulFlag = false;
          ballHit = false;
          railHit = false;
          effectsOn = false;
          cueVisible = false;
          lastHitBall = null;
          rackCount++;
          firstContact = null;
          scratchFoul = false;
          railCount = 0;
          shotFlags = 0;
          firstHitBall = -1;
          lastHitId = -1;
          shotPhase = 0;
          scoredThisShot = false;
          foulCommitted = false;
          lastPocketed = -1;
          cueBall.dying = false;
          cueBall.done = false;
          cueBall.anchor = null;
          resetShotStats();
          boolean tutorial = tutorialMode;
          shotCounter = 0;
          shotFlags = 0;
          if (slotStates[activeSide] == -1) {
            int state = breakState;
          }
          computeView(cueBall, false);
          collisionStarted = false;
          GameObject.syncCopies();
          if ((groundPixels == 0 || groundPixels == 1 || groundPixels == 2) && (gameMode2 == 2 || gameMode2 == 6) && playerTurn) {
            cancelled = true;
          }
          // A push-out is recorded for groundPixels 3 in spin mode 2. Controller -1 otherwise
          // clears it, while the other side keeps any earlier value.
          if (groundPixels == 3 && spinMode == 2) {
            pushOut = true;
          } else if (slotStates[activeSide] == -1) {
            pushOut = false;
          }
          if (groundPixels == 6 && !isTimerRunning) isTimerRunning = true;
          if (playerTurn && activeSide == 1) secondPlayerShot = true;
          if (playerTurn && activeSide == 1) secondPlayerShot = true;
          break;
        }
        if (frameDelay == 10) {
          if (tutorialMode) {
            menuId = 9;
            initTables();
            buildSprites(menuId);
            initList(-1, backOnlyMenu, 10, true);
            loadScene(-1, backOnlyMenu, menuId);
            break;
          }
          // Shots in fastMode by controller 0, and all shots for groundPixels 6, get only the back
          // button.
          if (fastMode && slotStates[activeSide] == 0 || groundPixels == 6) {
            menuId = 9;
            initTables();
            buildSprites(menuId);
            initList(-1, backOnlyMenu, 10, true);
            loadScene(-1, backOnlyMenu, menuId);
            break;
          }
          if (menuId != 21) {
            menuId = 21;
            initTables();
            buildSprites(menuId);
            initList(-1, keyMapB, 10, true);
            loadScene(-1, keyMapB, menuId);
          }
          break;
        }
        if (frameDelay == 30) {
          dirty = false;
          break;
        }
        if (frameDelay == 40) {
          dirty = movingBalls > 0 && !flagHS;
          if (GameEngine.isStateOne(0)) touchReleased = true;
          if (touchReleased) updateSelection();
          if (selectedIndex2 >= 0) {
            if (itemFlags[selectedIndex2] == 32768) {
              resetEffect(16);
              break;
            }
            if (itemFlags[selectedIndex2] == 1) shotRequested = true;
          }
          // updateRetryState runs when requested or in fastMode for controller 0. If it did not end the
          // shot and flagHS is clear, the balls advance one step; when simulateTable reports they
          // have stopped, the shot is evaluated and 560 follows.
          boolean skipped = (!tutorialMode && shotRequested || fastMode && slotStates[activeSide] == 0) ? updateRetryState() : false;
          if (!skipped && !flagHS) {
            boolean stopped = simulateTable();
            if (slotStates[activeSide] == -1) {
              updateTargetIndex();
            } else {
              menuBackground2 = -1;
            }
            if (stopped) {
              executeSequence();
              openScreen(560);
            }
          }
        }
        break;

      case 560:
        // Screen 560 settles the shot. Boosts and any guide pattern swapped in by item 543 end
        // with it.
        if (frameDelay == 0) {
          cueBall.hasBoost = false;
          cueBall.hasShield = false;
          if (savedGuidePattern != null) {
            guidePattern = savedGuidePattern;
            savedGuidePattern = null;
          }
          // For groundPixels 5, a scored ball cancels bit 2 unless bit 0x4000 or 0x40000 is set.
          if (groundPixels == 5 && scoredThisShot && (shotFlags & 2) != 0 && (shotFlags & 0x4000) == 0 && (shotFlags & 0x40000) == 0) {
            shotFlags &= ~2;
          }
          // A one-time hint for groundPixels 0 when the first ball hit is not 192; its return
          // target 560 re-enters this screen.
          if (!foulHintShown && groundPixels == 0 && firstShotTaken && firstHitBall != 192) {
            foulHintShown = true;
            queueMessagePair(formatItemName(594), formatItemName(600), 560);
            break;
          }
          GameEngine.timeLeft = 0;
          if (!pushPending) updateBoard();
          // Bit 0x4000, bit 0x40000 or a foulFlag ends the turn. Banner 421 shows for a
          // decisive foul and 422 otherwise, unless a timeout already set 0x10.
          if ((shotFlags & 0x4000) == 0 && (shotFlags & 0x40000) == 0 && !foulFlag) {
            int[] sides = slotStates;
            int side = turnSide;
          } else {
            endTurn();
            if ((shotFlags & 0x10) == 0) {
              if (foulFlag) {
                queueMessage(formatItemName(421), false);
              } else {
                queueMessage(formatItemName(422), false);
              }
              bannerShown = true;
            }
            // For groundPixels 5 the shooter's counter drops by one (counterC for side 1, counterB
            // for side 0), and the group falls back to the other one when its first slot is -1.
            // The scan keeps the last of the group's nine slots whose number is still on the list
            // after cueBall (numbers up to 15) and sets that bit in pocketedMask: slots 1, 2, 3
            // with only 1 and 3 listed give bit 3.
            if (groundPixels == 5) {
              int group;
              if (shooterSide == 1) {
                counterC--;
                group = 1;
              } else {
                counterB--;
                group = 0;
              }
              if (collisionGrid[group][0] == -1) group = 1 - group;
              int slot = 0;
              int lastBall = -1;
              while (slot < 9) {
                GameObject first = cueBall.next;
                int found = lastBall;
                for (GameObject ball = first; ball != null && ball.layer <= 15; ball = ball.next) {
                  if (ball.layer == collisionGrid[group][slot]) found = ball.layer;
                }
                slot++;
                lastBall = found;
              }
              if (lastBall != -1) pocketedMask |= 1 << lastBall;
            } else if (groundPixels == 3 && shooterSide == activeSide) {
              int racks = rackCount + 1;
              rackCount = racks;
              rackCount = racks >= 5 ? 5 : racks;
              updateScores(true);
            }
          }
          // The cue ball's spin and animation are reset before the next shot.
          cueBall.rotation = 0;
          cueBall.timer = 0;
          cueBall.timerHalf = 0;
          cueBall.state = 5;
          menuBackground2 = -1;
          // For groundPixels 5, bit 2 or 14 pocketed balls count as a foul and end the turn.
          if (groundPixels == 5) {
            if ((shotFlags & 2) != 0) foulCommitted = true;
            if (pocketedCount >= 14) foulCommitted = true;
          }
          if (foulCommitted) endTurn();
          // For groundPixels 2, ending with bit 0x4000 or 0x40000 sets every 9 in the current
          // group to -1 and lowers flagsArray[currentGroup] once for each -1 slot found.
          if (groundPixels == 2 && ((shotFlags & 0x4000) != 0 || (shotFlags & 0x40000) != 0)) {
            boolean removed = false;
            for (int i = 0; i < flagsArray[currentGroup]; i++) {
              if (collisionGrid[currentGroup][i] == 9) {
                collisionGrid[currentGroup][i] = -1;
                removed = true;
              }
            }
            if (removed) {
              for (int i = 0; i < flagsArray[currentGroup]; i++) {
                if (collisionGrid[currentGroup][i] == -1) {
                  for (int k = collisionGrid[currentGroup][i] + 1; k < flagsArray[currentGroup]; k++) {
                    collisionGrid[currentGroup][i] = collisionGrid[currentGroup][i] + 1;
                  }
                  flagsArray[currentGroup]--;
                }
              }
            }
          }
          break;
        }
        if (frameDelay == 10) {
          // Phase 10 builds the back button only when no queued menu entries are waiting.
          if (menuCount <= 0) {
            menuId = 9;
            initTables();
            buildSprites(menuId);
            initList(-1, backOnlyMenu, 10, true);
            layoutRow(-1, menuId, 0, -1, 0, 3);
          }
          break;
        }
        if (frameDelay == 40) {
          // Phase 40 first shows any scroll entries through 508. Next, breaks reposition or switch
          // sides, and modes 5 and 4 finish their shots. Otherwise win checks and pending offers
          // decide the next screen.
          if (currentEntry != null) {
            pushScreen(508);
            break;
          }
          if (breakState == 3) {
            // When playerTurn is false, the first pass swaps the balls: the object ball goes two
            // ball radii along x from the cue ball, and the cue ball takes the object ball's old
            // spot. Later passes only switch sides.
            if (!playerTurn && !breakRepositioned) {
              breakRepositioned = true;
              int savedX = objectBall.posX;
              int savedY = objectBall.posY;
              objectBall.posX = cueBall.posX + (TileMap.HALF_COLLISION_RADIUS << 1);
              objectBall.posY = cueBall.posY;
              objectBall.done = false;
              objectBall.placed = false;
              objectBall.update();
              cueBall.posX = savedX;
              cueBall.posY = savedY;
              openScreen(660);
              break;
            }
            if (!playerTurn) {
              openScreen(660);
              enterState(true);
              break;
            }
            openScreen(660);
            enterState(false);
            showCurrentDialog();
            sendEvent(15, 3);
            break;
          }
          if (gameMode2 == 5) {
            handleKeyInput();
            break;
          }
          if (gameMode2 == 4) {
            handleFireInput();
            break;
          }
          if (groundPixels == 6) {
            // Timed game: 9 pocketed balls win with bit 8, plus message 1043 under 180000 ms.
            // Running out of time loses with bit 0x10 and winner 1, and the flow goes to 440.
            if (pocketedCount == 9) {
              isTimerRunning = false;
              shotFlags |= 8;
              if (elapsedTime < 180000L) queueMessage(1043);
              if (animIndex == 3 && elapsedTime < 180000L) {
                int opponent = animIndex;
              }
              updateBoard();
            } else if (elapsedTime >= currentTime) {
              isTimerRunning = false;
              shotFlags |= 0x10;
              winnerSide = 1;
              openScreen(440);
            }
          }
          if (groundPixels == 5) {
            // For groundPixels 5, a counter reaching 8 sets win bit 8 when it belongs to the
            // active side and 0x10 otherwise; counterB is side 0's counter and counterC side 1's.
            if (counterB >= 8) {
              if (activeSide == 0) {
                shotFlags |= 8;
              } else {
                shotFlags |= 0x10;
              }
            } else if (counterC >= 8) {
              if (activeSide == 1) {
                shotFlags |= 8;
              } else {
                shotFlags |= 0x10;
              }
            }
            if ((shotFlags & 8) != 0) updateBoard();
          }
          // With no result yet, several cases are checked in order. An open-table free ball for
          // groundPixels 1 needs groups: menu 720 for controller -1, a random setSlotPair
          // otherwise. Rerack and push offers go to 730 for controller -1 and are declined for the
          // other side. A pending push switches turns, and bit 2 switches through 660. Otherwise
          // the turn continues at the dialog.
          if ((shotFlags & 8) == 0 && (shotFlags & 0x10) == 0) {
            if (restrictedPlacement && freeBall && gameMode2 != 4 && gameMode2 != 5 && groundPixels == 1 && activeSide == turnSide) {
              if (slotStates[activeSide] == -1) {
                openScreen(720);
                break;
              }
              if (Vec2Math.randomTriState(0, 2) == 0) {
                setSlotPair(0, 1, false);
              } else {
                setSlotPair(1, 0, false);
              }
            }
            if (offerRerack && slotStates[activeSide] == -1) {
              openScreen(730);
              break;
            }
            if (offerRerack && slotStates[activeSide] != -1) {
              offerRerack = false;
              rerackAccepted = false;
            }
            if (offerPush && slotStates[activeSide] == -1 && !pushPending) {
              openScreen(730);
              break;
            }
            if (pushPending && slotStates[activeSide] != -1) {
              offerPush = false;
              pushPending = false;
              shotFlags |= 2;
              advanceTurn();
            }
            if ((shotFlags & 2) != 0) {
              openScreen(660);
              break;
            }
            // aiLevel drops to 0 without bit 0x2000 for groundPixels 6 and 3.
            if ((shotFlags & 0x2000) == 0 && (groundPixels == 6 || groundPixels == 3)) aiLevel = 0;
            showCurrentDialog();
            break;
          }
          // A decided game clears the pending message and goes to the result screen 580.
          messageBodyId = -1;
          openScreen(580);
        }
        break;

      case 580:
        // Screen 580 shows the result. It passes through 440 first unless it came from there, so
        // rewards are settled once.
        if (frameDelay == 0) {
          if (prevScreen != 440) openScreen(440);
          break;
        }
        if (frameDelay == 10) {
          // A winning side with controller -1 gets the win panel, with header 406 carrying the
          // winner's name in mode 3 and 404 otherwise. Any other winner gets the lose panel with
          // header 405.
          if (slotStates[winnerSide] == -1) {
            if (gameMode2 == 3) {
              headerText = GameEngine.formatString(formatItemName(406), new String[]{formatItemName(anchorB[winnerSide] + 248)});
            } else {
              headerText = formatItemName(404);
            }
            initTables();
            buildSprites(50);
            resetBonusState();
            resultMode = 2;
            spawnBurstParticles();
            chooseMode();
            initList(-1, emptyMenu, emptyMenu.length, true);
          } else {
            headerText = formatItemName(405);
            initTables();
            buildSprites(50);
            resetBonusState();
            resultMode = 1;
            spawnRainParticles();
            sendEvent(20, 2);
            initList(-1, emptyMenu, emptyMenu.length, true);
          }
          menuId = -1;
          // Row 34 of layoutTable copies fields 2, 3, 5 and 6 of menu 94 and is switched on
          // through its last column; phase 30 switches it off.
          int[] entry = layoutTable[34];
          entry[0] = getFrameValue(94, 0, 2);
          entry[1] = getFrameValue(94, 0, 3);
          entry[2] = getFrameValue(94, 0, 5);
          entry[3] = getFrameValue(94, 0, 6);
          entry[4] = 1;
          break;
        }
        if (frameDelay == 30) {
          layoutTable[34][4] = 0;
          break;
        }
        if (frameDelay == 40) {
          updateParticles();
          // Once the panel stops animating, the next step depends on mode. Challenges advance, or
          // after challenge 5 unlock level 5 and go to menu 46 or 26. Mode 4 returns to menu 42 on
          // a win or offers a retry (670). Mode 3 goes to menu 6. Other modes save and open career
          // screen 280 with menu 47.
          if (!resultAnimating) {
            dirty = false;
            if (challengeMode) {
              if (challengeIndex == 5) {
                unlockLevel = 5;
                saveProgress();
                nextMenuItems = returnMenuItems;
                challengeMode = false;
                if (bonusPending) {
                  nextMenuId = 46;
                  loadScript(1);
                  resetEffect(4);
                  break;
                }
                nextMenuId = 26;
                resetEffect(4);
                break;
              }
              advanceSection();
              break;
            }
            if (gameMode2 == 4) {
              if (winnerSide == 0) {
                saveProgress();
                nextMenuId = 42;
                nextMenuItems = returnMenuItems;
                resetEffect(4);
                break;
              }
              drawBackgroundLayer();
              openScreen(670);
              break;
            }
            if (gameMode2 == 3) {
              nextMenuId = 6;
              nextMenuItems = returnMenuItems;
              resetEffect(4);
              break;
            }
            saveProgress();
            if (gameMode2 != 5) {
              resetLayout();
              menuId = 47;
              initTables();
              buildSprites(menuId);
              initList(-1, emptyMenu, 10, true);
              loadScene(-1, emptyMenu, menuId);
              setFrameValue(47, 10, 19, 0);
              openScreen(280);
              break;
            }
            nextMenuItems = returnMenuItems;
            nextMenuId = 26;
            resetEffect(4);
          }
        }
        break;

      case 590:
        if (frameDelay == 0) {
          // Screen 590 re-spots the cue ball. An open-table free ball for groundPixels 1 asks for
          // groups first. Otherwise the ball moves back to its anchor and its spot is set to
          // (4423680, -9830400) before placement (510).
          if (groundPixels == 1 && restrictedPlacement && freeBall) {
            openScreen(720);
            break;
          }
          if (cueBall.anchor != null) {
            cueBall.posX = cueBall.anchor.posX;
            cueBall.posY = cueBall.anchor.posY;
          }
          cueBall.boundsMin[0] = 4423680;
          cueBall.boundsMin[1] = -9830400;
          break;
        }
        if (frameDelay == 40) {
          openScreen(510);
        }
        break;

      case 600:
        // Screen 600 works out where the cue ball would be placed without leaving it there. It
        // saves the position, moves the ball to the spot or anchor, computes the guide, keeps the
        // result in attackPos and restores the saved position; phase 30 restores it again.
        if (frameDelay == 0) {
          if (groundPixels == 4) {
            openScreen(510);
            break;
          }
          if (groundPixels == 1 && restrictedPlacement && freeBall) {
            if (Vec2Math.randomTriState(0, 2) == 0) {
              setSlotPair(0, 1, false);
            } else {
              setSlotPair(1, 0, false);
            }
          }
          savedActive = cueBall.placed;
          Vec2Math.setVector(axisX, cueBall.posX, cueBall.posY);
          if (restrictedPlacement) {
            cueBall.posX = 4423680;
            cueBall.posY = -9830400;
          } else if (cueBall.anchor != null) {
            cueBall.posX = cueBall.anchor.posX;
            cueBall.posY = cueBall.anchor.posY;
          }
          cueBall.anchor = null;
          cueBall.timer = 0;
          cueBall.timerHalf = 0;
          cueBall.dying = false;
          GameObject.syncCopies();
          if (!restrictedPlacement) {
            resetAiSearch();
            restrictPlacement();
          } else {
            resetAiSearch();
          }
          Vec2Math.setVector(attackPos, cueBall.posX, cueBall.posY);
          cueBall.setPosition(axisX[0], axisX[1]);
          break;
        }
        if (frameDelay == 10) {
          aimingActive = true;
          break;
        }
        if (frameDelay == 30) {
          cueBall.setPosition(axisX[0], axisX[1]);
          break;
        }
        // Phase 40 checks the candidate spot. Unrestricted placements are validated and always go
        // on to 510. Restricted ones advance the simple placement search one stage and go on only
        // once wasSimpleMoveFinished; otherwise the saved active and done flags come back.
        if (frameDelay == 40) {
          cueBall.placed = false;
          cueBall.done = false;
          if (!restrictedPlacement) {
            validatePlacement();
            Vec2Math.setVector(cueBall.boundsMin, cueBall.posX, cueBall.posY);
            cueBall.setPosition(axisX[0], axisX[1]);
            openScreen(510);
            break;
          }
          advanceSimplePathing();
          if (wasSimpleMoveFinished()) {
            Vec2Math.setVector(cueBall.boundsMin, cueBall.posX, cueBall.posY);
            cueBall.setPosition(axisX[0], axisX[1]);
            openScreen(510);
            break;
          }
          cueBall.setPosition(axisX[0], axisX[1]);
          cueBall.placed = savedActive;
          cueBall.done = savedActive;
        }
        break;

      case 610:
        // Screen 610 traces the guide before the shot. Phase 0 resets guideCount and guideHits[0]
        // and traces from the saved positions. Phase 40 keeps updating until isAiFinished, then
        // plays a queued shot or opens the push dialog.
        if (frameDelay == 0) {
          GameObject.syncCopies();
          guideCount = 0;
          guideHits[0] = 0;
          runStep(0, 0, false);
          resetAiSearch();
          break;
        }
        if (frameDelay == 10) {
          aimingActive = true;
          if (!fastMode && groundPixels != 6) {
            menuId = 21;
            initTables();
            buildSprites(menuId);
            initList(-1, keyMapB, 10, true);
            loadScene(-1, keyMapB, menuId);
            break;
          }
          menuId = 9;
          initTables();
          buildSprites(menuId);
          initList(-1, backOnlyMenu, 10, true);
          loadScene(-1, backOnlyMenu, menuId);
          break;
        }
        if (frameDelay == 30) {
          aimingActive = false;
          if (boostTurns > 0 && slotStates[activeSide] == 0 && --boostTurns == 0) {
            boostUsed = false;
            loadTerrain();
          }
          break;
        }
        if (frameDelay == 40) {
          if (!isAiFinished()) {
            updateAi();
          } else if (queuedShot != -1) {
            cueVisible = true;
            offerPush = false;
            setLevelVolume(queuedShot, false);
            openScreen(540);
          } else if (pushPending) {
            showText(GameEngine.formatString(formatItemName(593), new String[]{formatItemName(anchorB[activeSide] + 234)}), 560);
            break;
          }
          updateSelection();
          if (selectedIndex2 >= 0) {
            if (itemFlags[selectedIndex2] == 32768) {
              resetEffect(16);
              break;
            }
            if (itemFlags[selectedIndex2] == 1) shotRequested = true;
          }
          // fireShot runs on every phase-40 frame except when the push dialog opens or the back
          // code is picked.
          fireShot();
        }
        break;

      case 620:
        if (frameDelay == 0) {
          // Screen 620 sets cue-ball spin. A one-time hint (599) appears unless coming back from
          // 513 or in mode 5. Challenges 1 to 3 show their step text, then set step 3 and start
          // the spin challenge.
          if (!aimHintShown && prevScreen != 513 && gameMode2 != 5) {
            aimHintShown = true;
            queueMessagePair(formatItemName(594), formatItemName(599), -1);
            break;
          }
          powerDirection = 1;
          powerTimer = 0;
          redrawNeeded = true;
          dragging = false;
          spinHintTimer = 0;
          helpTimer = 0;
          releaseTimer = 0;
          if (gameMode2 == 5) {
            if (challengeIndex == 1 && !isNearPoint(0, TileMap.ACCELERATION, TileMap.FRICTION << 2)) {
              showText(idTableB[challengeStep], -1);
            } else if (challengeIndex == 2) {
              showText(idTableC[challengeStep], -1);
            } else if (challengeIndex == 3) {
              showText(idTableD[challengeStep], -1);
            }
            challengeStep = 3;
          }
          if (gameMode2 == 5) applyStateFlags();
        }
        if (frameDelay == 10) {
          menuId = 12;
          // Entering from anywhere but popup 513 saves the spin, so item 3 can cancel back to it.
          if (prevScreen != 513) {
            axisV[0] = spinOffset[0];
            axisV[1] = spinOffset[1];
            savedSpinMode = spinMode;
          }
          buildSprites(menuId);
          buildSprites(52);
          buildSprites(53);
          setupDifficultyMenu();
          // For side 1, row 13 takes row 11's x position.
          if (activeSide == 1) {
            int position = getFrameValue(menuId, 11, 2);
            setFrameValue(menuId, 13, 2, position);
          }
          initList(8, keyMapA, keyMapA.length, true);
          loadScene(8, keyMapA, menuId);
          setupDifficultyMenu();
          if (gameMode2 == 5) applyStateFlags();
          if (tutorialMode) markAllDirty();
          break;
        }
        if (frameDelay == 30) {
          spinHintTimer = 0;
          helpTimer = 0;
          releaseTimer = 0;
          renderSceneToBuffer();
          break;
        }
        if (frameDelay == 40) {
          if (gameMode2 == 5) checkSlideDone();
          if (gameMode2 == 4 && tutorialMode) {
            int markerValue = -1;
            if (spinMode != 2) markerValue = 0;
            for (int row = 4; row < 8; row++) setFrameValue(menuId, row, 11, markerValue);
            updateSelector();
            break;
          }
          // Menu picks are skipped while the marker is dragged and while releaseTimer is strictly
          // between 0 and 3500.
          if (!dragging && (releaseTimer == 0 || releaseTimer == 3500)) updateSelection();
          if (groundPixels == 6 && elapsedTime >= currentTime) {
            isTimerRunning = false;
            shotFlags |= 0x10;
            updateBoard();
            openScreen(580);
            break;
          }
          if (releaseTimer != 0 && GameEngine.isStateTwo(0)) {
            hideHud();
            renderSceneToBuffer();
          }
          if (spinHintTimer > 0) spinHintTimer -= GameEngine.frameDeltaMillis;
          if (helpTimer > 0) helpTimer -= GameEngine.frameDeltaMillis;
          if (releaseTimer > 0 && (releaseTimer -= GameEngine.frameDeltaMillis) <= 0) {
            renderSceneToBuffer();
            if (!spinTutorialDone) hideHud();
          }
          // Outside spin mode 2 the marker moves by FRICTION per frame: up for 172 or keys 8 and
          // 1, down for 173 or 14 and 2, left for 174 or 10 and 3, right for 175 or 12 and 4. Its
          // screen position is the offset >> 14 around (310, 196).
          if (spinMode != 2) {
            int held = findRowValue(2);
            if (held >= 0 && itemFlags[held] == 172 || GameEngine.isKeyHeld(8) || GameEngine.isKeyHeld(1)) {
              moveCamera(0, -TileMap.FRICTION);
              setFrameValue(12, 2, 2, (spinOffset[0] >> 14) + 310);
              setFrameValue(12, 2, 3, (spinOffset[1] >> 14) + 196);
              redrawNeeded = true;
            } else if (held >= 0 && itemFlags[held] == 173 || GameEngine.isKeyHeld(14) || GameEngine.isKeyHeld(2)) {
              moveCamera(0, TileMap.FRICTION);
              setFrameValue(12, 2, 2, (spinOffset[0] >> 14) + 310);
              setFrameValue(12, 2, 3, (spinOffset[1] >> 14) + 196);
              redrawNeeded = true;
            } else if (held >= 0 && itemFlags[held] == 174 || GameEngine.isKeyHeld(10) || GameEngine.isKeyHeld(3)) {
              moveCamera(-TileMap.FRICTION, 0);
              setFrameValue(12, 2, 2, (spinOffset[0] >> 14) + 310);
              setFrameValue(12, 2, 3, (spinOffset[1] >> 14) + 196);
              redrawNeeded = true;
            } else if (held >= 0 && itemFlags[held] == 175 || GameEngine.isKeyHeld(12) || GameEngine.isKeyHeld(4)) {
              moveCamera(TileMap.FRICTION, 0);
              setFrameValue(12, 2, 2, (spinOffset[0] >> 14) + 310);
              setFrameValue(12, 2, 3, (spinOffset[1] >> 14) + 196);
              redrawNeeded = true;
            }
          }
          // Items 179, 177 and 186 switch to spin modes 1, 0 and 2, each clearing the offset and
          // starting a 3500 ms hint. The switch to mode 2 on groundPixels 1 before
          // spinTutorialDone shows hint 591 instead.
          if (spinMode != 1 && selectedIndex2 >= 0 && itemFlags[selectedIndex2] == 179) {
            spinMode = 1;
            spinOffset[0] = 0;
            spinOffset[1] = 0;
            setupDifficultyMenu();
            viewDirty = true;
            GameObject.syncCopies();
            redrawNeeded = true;
            selectedIndex2 = -1;
            spinHintTimer = 3500;
            if (gameMode2 == 5) applyStateFlags();
          } else if (spinMode != 0 && selectedIndex2 >= 0 && itemFlags[selectedIndex2] == 177) {
            spinMode = 0;
            spinOffset[0] = 0;
            spinOffset[1] = 0;
            setupDifficultyMenu();
            viewDirty = true;
            GameObject.syncCopies();
            redrawNeeded = true;
            selectedIndex2 = -1;
            spinHintTimer = 3500;
          } else if (spinMode != 2 && selectedIndex2 >= 0 && itemFlags[selectedIndex2] == 186) {
            spinMode = 2;
            spinOffset[0] = 0;
            spinOffset[1] = 0;
            setupDifficultyMenu();
            viewDirty = true;
            GameObject.syncCopies();
            redrawNeeded = true;
            selectedIndex2 = -1;
            if (groundPixels == 1 && !spinTutorialDone) {
              queueMessagePair(formatItemName(589), formatItemName(591), -1);
              spinHintTimer = 0;
            } else {
              spinHintTimer = 3500;
            }
            if (gameMode2 == 5) applyStateFlags();
          } else if (selectedIndex2 >= 0 && itemFlags[selectedIndex2] == 32768) {
            resetEffect(16);
          } else if (selectedIndex2 >= 0 && itemFlags[selectedIndex2] == 2) {
            goBack();
            if (gameMode2 == 5 && challengeIndex == 2 && challengeStep == 3) {
              showText(idTableC[challengeStep], -1);
              challengeStep = 4;
            }
          } else if (selectedIndex2 >= 0 && itemFlags[selectedIndex2] == 3) {
            spinOffset[0] = axisV[0];
            spinOffset[1] = axisV[1];
            spinMode = savedSpinMode;
            viewDirty = true;
            goBack();
          } else if (selectedIndex2 >= 0 && itemFlags[selectedIndex2] == 68) {
            helpTimer = 3500;
            selectedIndex2 = -1;
            redrawNeeded = true;
          } else if (selectedIndex2 >= 0) {
            selectedIndex2 = -1;
            redrawNeeded = true;
          }
          // A press within ACCELERATION of (310, 196) starts dragging and sets the spin to the touch
          // offset times FRICTION. A touch at (320, 196) gives offset (10, 0), which is inside
          // when the radius is at least 10 pixels.
          if (GameEngine.isStateOne(0) && spinMode != 2 && heldButton == -1) {
            int offsetX = GameEngine.pointerX - 310;
            int offsetY = GameEngine.pointerY - 196;
            if (offsetX * offsetX + offsetY * offsetY <= (TileMap.ACCELERATION >> 14) * (TileMap.ACCELERATION >> 14)) {
              dragging = true;
              moveCameraTo(offsetX * TileMap.FRICTION, offsetY * TileMap.FRICTION);
              setFrameValue(12, 2, 2, (spinOffset[0] >> 14) + 310);
              setFrameValue(12, 2, 3, (spinOffset[1] >> 14) + 196);
              redrawNeeded = true;
            }
            break;
          }
          // During a drag the offset follows the pointer without the radius test, and moveCameraTo
          // receives the raw offset.
          if ((GameEngine.isStateThree(0) || GameEngine.isStateThree(0)) && dragging) {
            int offsetX = GameEngine.pointerX - 310;
            int offsetY = GameEngine.pointerY - 196;
            moveCameraTo(offsetX * TileMap.FRICTION, offsetY * TileMap.FRICTION);
            setFrameValue(12, 2, 2, (spinOffset[0] >> 14) + 310);
            setFrameValue(12, 2, 3, (spinOffset[1] >> 14) + 196);
            redrawNeeded = true;
            break;
          }
          dragging = false;
        }
        break;

      case 640:
        // Screen 640 only hands over to 650. Screen 650 routes by mode: 800 for mode 5, 810 for
        // mode 4, the intro 505 for modes other than 3, and the dialog for mode 3.
        if (frameDelay != 0) {
          if (frameDelay == 10) {
            initList(-1, emptyMenu, emptyMenu.length, true);
            break;
          }
          if (frameDelay == 40) {
            openScreen(650);
          }
        }
        break;

      case 650:
        if (frameDelay == 0) {
          if (gameMode2 == 5) {
            openScreen(800);
            break;
          }
          if (gameMode2 == 4) {
            openScreen(810);
            break;
          }
          if (gameMode2 != 3) {
            openScreen(505);
            break;
          }
          showCurrentDialog();
        }
        break;

      case 660:
        if (frameDelay == 0) {
          // Screen 660 slides the table view: side 0 slides toward cameraOffset 20 and side 1
          // toward -30, over at most 1000 ms.
          if (activeSide == 0) {
            slideDirection = 1;
          } else {
            slideDirection = -1;
          }
          slideStart = System.currentTimeMillis();
          break;
        }
        if (frameDelay == 10) {
          menuId = 9;
          initTables();
          buildSprites(menuId);
          initList(-1, backOnlyMenu, 10, true);
          layoutRow(-1, menuId, 0, -1, 0, 3);
          break;
        }
        if (frameDelay == 40) {
          updateSelection();
          if (selectedIndex2 >= 0) {
            // Any button press makes slideStart negative, so the next elapsed time exceeds 1000 ms
            // and the slide jumps to its end.
            slideStart = -(slideNow - slideStart);
            if (itemFlags[selectedIndex2] == 32768) {
              resetEffect(16);
              break;
            }
          }
          if (slideDirection != 0) {
            int offset;
            // Within 1000 ms and before reaching the target, the offset follows a sine of the
            // elapsed time (scaled by Vec2Math.HALF_PERIOD / 1000) with amplitude 25 around -5. At the end
            // it snaps to 20 or -30 and the dialog opens.
            if ((slideNow = System.currentTimeMillis()) - slideStart <= 1000L && (slideDirection != 1 || cameraOffset != 20)
                && (slideDirection != -1 || cameraOffset != -30)) {
              int slideTime = (int) (slideNow - slideStart);
              offset = slideDirection == 1
                  ? -5 - (GameEngine.sineFixed(slideTime * Vec2Math.HALF_PERIOD / 1000) * 25 + 8192 >> 14)
                  : (GameEngine.sineFixed(slideTime * Vec2Math.HALF_PERIOD / 1000) * 25 + 8192 >> 14) - 5;
            } else {
              offset = slideDirection == 1 ? 20 : slideDirection == -1 ? -30 : 0;
              slideDirection = 0;
              showCurrentDialog();
            }
            // Five rows of menu 5 follow cameraOffset, two of them at double rate; with
            // cameraOffset 20 they get x 0, 10, 470, 220 and 220 for rows 0 to 4.
            cameraOffset = offset;
            setFrameValue(5, 0, 2, cameraOffset - 20);
            setFrameValue(5, 3, 2, cameraOffset + 200);
            setFrameValue(5, 4, 2, cameraOffset + 200);
            setFrameValue(5, 1, 2, (cameraOffset << 1) - 30);
            setFrameValue(5, 2, 2, (cameraOffset << 1) + 430);
          }
          break;
        }
        if (frameDelay == 30) {
          // Phase 30 fixes whose turn it is. After a break with bit 0x20 the same side rule as
          // screen 500 applies; otherwise turnSide follows activeSide. Bit 2 is cleared.
          slideDirection = 0;
          if (breakState == 3 && (shotFlags & 0x20) != 0) {
            if (gameMode2 == 3) {
              turnSide = 0;
              activeSide = 0;
            } else {
              turnSide = 1;
              activeSide = 1;
            }
          } else {
            turnSide = activeSide;
          }
          layoutSlots();
          shotFlags &= ~2;
        }
        break;

      case 670:
        // Retry offer; key 24 backs out in any phase. Yes (6) retries through 500: in mode 4 every
        // fifth retry goes to 680 instead, and in mode 5 the challenge is reset to step 3 or 4. No
        // (7) leaves for menu 26 or 42, or for 671 when a bonus is pending.
        if (GameEngine.isKeyPressed(24)) {
          resetEffect(16);
        }
        if (frameDelay == 10) {
          menuId = 34;
          initTables();
          buildSprites(menuId);
          initList(-1, keyMapJ, 10, true);
          loadScene(-1, keyMapJ, menuId);
          break;
        }
        if (frameDelay == 40) {
          updateSelection();
          keyHandled = false;
          if (selectedIndex2 >= 0) {
            if (itemFlags[selectedIndex2] == 6) {
              if (gameMode2 == 4) {
                if (++retryCount == 5) {
                  retryCount = 0;
                  openScreen(680);
                } else {
                  openScreen(500);
                }
              } else if (gameMode2 == 5) {
                challengeRetry = true;
                if (challengeIndex != 0 && challengeIndex != 4) {
                  challengeStep = 4;
                } else {
                  challengeStep = 3;
                }
                openScreen(500);
              }
              resumeChallenge = true;
            } else if (itemFlags[selectedIndex2] == 7) {
              if (gameMode2 == 5) {
                challengeRetry = true;
                challengeMode = false;
                if (challengeIndex != 0 && challengeIndex != 4) {
                  challengeStep = 4;
                } else {
                  challengeStep = 3;
                }
                if (bonusPending) {
                  bonusPending = false;
                  openScreen(671);
                  break;
                }
                nextMenuId = 26;
              } else {
                nextMenuId = 42;
                newLevelCleared = false;
              }
              nextMenuItems = returnMenuItems;
              resetEffect(4);
            } else {
              resetEffect(16);
            }
          }
          if (GameEngine.isKeyPressed(19)) {
            resetEffect(16);
          }
        }
        break;

      case 671:
        // Yes unlocks rank 1 and level 5 and opens menu 46; no, or key 19, opens menu 6.
        if (frameDelay == 10) {
          promptText = formatItemName(657);
          menuId = 44;
          initTables();
          buildSprites(menuId);
          initList(-1, keyMapJ, 10, true);
          loadScene(-1, keyMapJ, menuId);
          break;
        }
        if (frameDelay == 40) {
          updateSelection();
          keyHandled = false;
          if (selectedIndex2 >= 0) {
            if (itemFlags[selectedIndex2] == 6) {
              loadScript(1);
              nextMenuId = 46;
              unlockLevel = 5;
              saveProgress();
            } else if (itemFlags[selectedIndex2] == 7) {
              nextMenuId = 6;
            }
            nextMenuItems = returnMenuItems;
            resetEffect(4);
          }
          if (GameEngine.isKeyPressed(19)) {
            nextMenuId = 6;
            nextMenuItems = returnMenuItems;
            resetEffect(4);
          }
        }
        break;

      case 680:
        // Yes calls startDemo; no, or key 19, returns to 500.
        if (GameEngine.isKeyPressed(24)) {
          resetEffect(16);
        }
        if (frameDelay == 10) {
          menuId = 35;
          initTables();
          buildSprites(menuId);
          initList(-1, keyMapJ, 10, true);
          loadScene(-1, keyMapJ, menuId);
          break;
        }
        if (frameDelay == 40) {
          updateSelection();
          keyHandled = false;
          if (selectedIndex2 >= 0) {
            if (itemFlags[selectedIndex2] == 6) {
              startDemo();
            } else if (itemFlags[selectedIndex2] == 7) {
              openScreen(500);
            } else {
              resetEffect(16);
            }
          }
          if (GameEngine.isKeyPressed(19)) {
            openScreen(500);
          }
        }
        break;

      case 710:
        // Items 0 and 1 choose a side and go to the toss screen 711; item 2 backs out.
        if (frameDelay != 0) {
          if (frameDelay == 10) {
            menuId = 59;
            initTables();
            buildSprites(menuId);
            initList(-1, keyMapC, 10, true);
            loadScene(-1, keyMapC, menuId);
            break;
          }
          if (frameDelay == 40) {
            updateSelection();
            if (selectedIndex2 != 0 && selectedIndex2 != 1) {
              if (selectedIndex2 == 2) {
                resetEffect(16);
              }
              break;
            }
            chosenSide = selectedIndex2;
            openScreen(711);
          }
        }
        break;

      case 711:
        if (frameDelay != 0) {
          if (frameDelay == 10) {
            menuId = 60;
            initTables();
            buildSprites(menuId);
            // The toss face is randomRange(0, 4). Faces 1 and 3 stand for choice 0 and the others
            // for choice 1; when that matches chosenSide, side 0 opens. chosenSide 0 with face 3
            // gives side 0, and with face 2 gives side 1.
            int face = GameEngine.randomRange(0, 4);
            setFrameValue(menuId, 7, 7, face);
            if (selectedIndex2 == 0) {
              setFrameValue(menuId, 1, 6, 71);
            } else if (selectedIndex2 == 1) {
              setFrameValue(menuId, 2, 6, 71);
            }
            initScriptSprites(menuId);
            initList(-1, emptyMenu, emptyMenu.length, true);
            break;
          }
          if (frameDelay == 40) {
            stepSprites(-1);
            int animationSlot = getFrameValue(menuId, 7, 17);
            if (backLayers[animationSlot].isFinished()) {
              int face = getFrameValue(menuId, 7, 7);
              if ((face != 1 && face != 3 ? 1 : 0) == chosenSide) {
                turnSide = 0;
                activeSide = 0;
                if (gameMode2 != 3) {
                  String text = formatItemName(446);
                  showText(groundPixels == 5 ? new StringBuffer().append(text).append("\n").append(formatItemName(448)).toString() : text,
                      590);
                } else {
                  showText(GameEngine.formatString(formatItemName(447), new String[]{formatItemName(anchorB[activeSide] + 234)}), 590);
                }
              } else {
                activeSide = 1;
                turnSide = 1;
                String text = GameEngine.formatString(formatItemName(447), new String[]{formatItemName(anchorB[activeSide] + 234)});
                showText(gameMode2 != 3 && groundPixels == 5
                    ? new StringBuffer().append(text).append("\n").append(formatItemName(449)).toString() : text,
                    660);
              }
              sideChosen = false;
            }
          }
        }
        break;

      case 720:
        if (frameDelay == 10) {
          // Group choice: 309 calls setSlotPair(1, 0, true) and 310 calls setSlotPair(0, 1,
          // true). 616 opens an info popup, which pauses menu picks until a release with
          // touchActive clear closes it.
          if (gameMode2 == 3) {
            String name = formatItemName(anchorB[activeSide] + 248);
            headerText = GameEngine.formatString(formatItemName(308), new String[]{name});
          } else {
            headerText = formatItemName(307);
          }
          menuId = 20;
          buildSprites(20);
          initList(-1, keyMapI, keyMapI.length, true);
          loadScene(-1, keyMapI, menuId);
          infoOpen = false;
          powerTimer = 0;
          break;
        }
        if (frameDelay == 40) {
          if (!infoOpen) {
            updateSelection();
          }
          if (selectedIndex2 >= 0) {
            if (itemFlags[selectedIndex2] == 309) {
              setSlotPair(1, 0, true);
              showCurrentDialog();
            } else if (itemFlags[selectedIndex2] == 310) {
              setSlotPair(0, 1, true);
              showCurrentDialog();
            } else if (itemFlags[selectedIndex2] == 616) {
              infoOpen = true;
              runOnShotCanvas(40);
            } else if (itemFlags[selectedIndex2] == 32768) {
              resetEffect(16);
            }
            selectedIndex2 = -1;
          }
          if (GameEngine.isStateTwo(0) && infoOpen && !touchActive) {
            powerTimer = 0;
            infoOpen = false;
            renderSceneToBuffer();
          }
        }
        break;

      case 730:
        if (frameDelay == 10) {
          // Rerack offer (menu 17) or push offer (menu 18); with bit 2 already set the screen goes
          // straight to 660. Yes accepts the rerack, or on a push offer just clears it and
          // continues. No on a push offer switches turns; on a rerack offer it continues. Key 19
          // acts as no.
          if ((shotFlags & 2) != 0) {
            openScreen(660);
            break;
          }
          if (offerRerack) {
            menuId = 17;
          } else {
            menuId = 18;
          }
          buildSprites(menuId);
          initList(-1, keyMapG, keyMapG.length, true);
          loadScene(-1, keyMapG, menuId);
          infoOpen = false;
          powerTimer = 0;
          break;
        }
        if (frameDelay == 40) {
          if (!infoOpen) {
            if (GameEngine.isKeyPressed(24)) {
              resetEffect(16);
            }
            updateSelection();
          }
          keyHandled = false;
          popupActive = false;
          if (selectedIndex2 >= 0) {
            if (itemFlags[selectedIndex2] == 6) {
              if (offerRerack) {
                offerRerack = false;
                rerackAccepted = true;
              } else {
                offerPush = false;
                rerackAccepted = false;
              }
              showCurrentDialog();
            } else if (itemFlags[selectedIndex2] == 7) {
              if (!offerRerack) {
                offerPush = false;
                rerackAccepted = false;
                advanceTurn();
                openScreen(660);
                break;
              }
              offerRerack = false;
              rerackAccepted = false;
              showCurrentDialog();
            } else if (itemFlags[selectedIndex2] == 616) {
              infoOpen = true;
              runOnShotCanvas(40);
            } else if (itemFlags[selectedIndex2] == 32768) {
              resetEffect(16);
            }
            selectedIndex2 = -1;
          }
          if (GameEngine.isKeyPressed(19) && !infoOpen) {
            if (!offerRerack) {
              offerPush = false;
              rerackAccepted = false;
              advanceTurn();
              openScreen(660);
              break;
            }
            offerRerack = false;
            rerackAccepted = false;
            showCurrentDialog();
          }
          if (GameEngine.isStateTwo(0) && infoOpen && !touchActive) {
            powerTimer = 0;
            infoOpen = false;
            renderSceneToBuffer();
          }
        }
        break;

      case 735:
        if (frameDelay == 0) {
          // Frame score. Setting matchScore to 10001 keeps 440 from detouring here again. Fewer
          // counterB than counterC wins for side 0, more loses, and equal is a tie with winnerSide
          // -1: 3 to 5 gives winnerSide 0.
          matchScore = 10001;
          shotFlags = (shotFlags &= ~0x10) & ~8;
          boolean won;
          if (counterB < counterC) {
            shotFlags |= 0x10;
            winnerSide = 0;
            won = true;
          } else if (counterB > counterC) {
            shotFlags |= 8;
            winnerSide = 1;
            won = false;
          } else {
            winnerSide = -1;
            won = false;
          }
          if (won && (gameMode2 == 6 || gameMode2 == 2 && airborne && winStreak == 4)) {
            firstWin = ballOwned[animIndex] == 0;
            ballOwned[animIndex] = 1;
            if (saveBufferB[tableIndex] == 0 && firstWin && maxSlots() == 4) {
              saveBufferB[tableIndex] = 1;
            }
          }
          // A win pays REWARD_SIXTH[3], with the same mode 0 difficulty scaling as screen 440.
          if (won) {
            int reward = TileMap.REWARD_SIXTH[3];
            if (gameMode2 == 0) {
              if (mapVariant == 11) {
                reward /= 2;
              } else if (mapVariant == 13) {
                reward <<= 1;
              }
            }
            addSpriteAt(200, 120, reward, TileMap.REWARD_SIXTH[0]);
          }
          // A tie skips saveBackup but still runs checkErrors with won false.
          if (counterB != counterC) {
            saveBackup(won);
          }
          checkErrors(won);
          saveProgress();
          break;
        }
        if (frameDelay == 10) {
          if (gameMode2 == 0) {
            headerText = formatItemName(quickPlayerOne + 248);
            detailText = formatItemName(quickPlayerTwo + 248);
          } else if (gameMode2 == 3) {
            headerText = formatItemName(versusPlayerOne + 248);
            detailText = formatItemName(versusPlayerTwo + 248);
          } else {
            headerText = formatItemName(tourPlayerOne + 248);
            detailText = formatItemName(tourPlayerTwo + 248);
          }
          headerText = new StringBuffer().append(headerText).append("\n")
              .append(GameEngine.formatString(formatItemName(605), new String[]{Integer.toString(bestWins)})).toString();
          headerText = new StringBuffer().append(headerText).append("\n")
              .append(GameEngine.formatString(formatItemName(606), new String[]{Integer.toString(counterF)})).toString();
          detailText = new StringBuffer().append(detailText).append("\n")
              .append(GameEngine.formatString(formatItemName(605), new String[]{Integer.toString(bestLosses)})).toString();
          detailText = new StringBuffer().append(detailText).append("\n")
              .append(GameEngine.formatString(formatItemName(606), new String[]{Integer.toString(counterG)})).toString();
          menuId = 64;
          initTables();
          buildSprites(menuId);
          initList(-1, continueBackItems, continueBackItems.length, true);
          loadScene(-1, continueBackItems, menuId);
          break;
        }
        if (frameDelay == 40) {
          updateSelection();
          if (selectedIndex2 >= 0) {
            if (itemFlags[selectedIndex2] == 32768) {
              resetEffect(16);
              break;
            }
            // Any button decides the next screen: side 0 ahead goes to 440. A tie resets counters,
            // frames, pocketedCount, racks and the collision grid and goes to 740. Otherwise the
            // flow goes to 440.
            if (counterB < counterC) {
              openScreen(440);
              break;
            }
            if (counterB == counterC) {
              counterC = 0;
              counterB = 0;
              bestLosses = 0;
              bestWins = 0;
              pocketedCount = 0;
              rackCount = 0;
              clearCollisionGrid();
              openScreen(740);
              break;
            }
            openScreen(440);
          }
        }
        break;

      case 740:
        // Continue menu; keys 24 and 19 back out. Yes resets frames, runs and counters, sets
        // shotFlags to 1 and switches through 660. No for groundPixels 3 leaves for menu 38 in
        // mode 6 and menu 6 otherwise. Every pick that does not leave rebuilds the back-only menu.
        if (GameEngine.isKeyPressed(24) || GameEngine.isKeyPressed(19)) {
          resetEffect(16);
        }
        if (frameDelay == 10) {
          menuId = 19;
          buildSprites(19);
          initList(-1, keyMapH, keyMapH.length, true);
          loadScene(-1, keyMapH, menuId);
          break;
        }
        if (frameDelay == 40) {
          updateSelection();
          keyHandled = false;
          popupActive = false;
          if (selectedIndex2 >= 0) {
            if (itemFlags[selectedIndex2] == 6) {
              counterG = 0;
              counterF = 0;
              bestLosses = 0;
              bestWins = 0;
              counterC = 0;
              counterB = 0;
              shotFlags = 1;
              updateBoard();
              openScreen(660);
            } else if (itemFlags[selectedIndex2] == 7) {
              if (groundPixels == 3) {
                if (gameMode2 != 3 && gameMode2 != 0) {
                  if (gameMode2 == 6) {
                    nextMenuId = 38;
                    nextMenuItems = returnMenuItems;
                    resetEffect(4);
                    break;
                  }
                  nextMenuId = 6;
                  nextMenuItems = returnMenuItems;
                  resetEffect(4);
                  break;
                }
                nextMenuId = 6;
                nextMenuItems = returnMenuItems;
                resetEffect(4);
                break;
              }
            } else if (itemFlags[selectedIndex2] == 32768) {
              resetEffect(16);
            }
            menuId = 9;
            initTables();
            buildSprites(menuId);
            initList(-1, backOnlyMenu, 10, true);
            layoutRow(-1, menuId, 0, -1, 0, 3);
          }
        }
        break;

      case 760:
        // Fast-mode prompt that holds flagHS while shown. Yes turns fastMode and autoAim on, no or
        // key 19 turns both off, and either choice saves and returns to 560. Phase 30 restores the
        // back-only menu for a fastMode turn of a controller other than -1 and the shot-control
        // menu otherwise.
        if (frameDelay == 10) {
          menuId = 22;
          buildSprites(22);
          initList(-1, keyMapJ, keyMapJ.length, true);
          loadScene(-1, keyMapJ, menuId);
          flagHS = true;
          dirty = false;
          break;
        }
        if (frameDelay == 40) {
          updateSelection();
          keyHandled = false;
          if (selectedIndex2 >= 0) {
            if (itemFlags[selectedIndex2] == 6) {
              fastMode = true;
              autoAim = true;
            } else {
              fastMode = false;
              autoAim = false;
            }
            saveProgress();
            shotRequested = false;
            flagHS = false;
            popupActive = false;
            openScreen(560);
          }
          if (GameEngine.isKeyPressed(19)) {
            fastMode = false;
            autoAim = false;
            saveProgress();
            shotRequested = false;
            flagHS = false;
            popupActive = false;
            openScreen(560);
          }
          break;
        }
        if (frameDelay == 30) {
          if (fastMode && slotStates[activeSide] != -1) {
            menuId = 9;
            loadScene(-1, backOnlyMenu, menuId);
            break;
          }
          menuId = 21;
          loadScene(-1, keyMapB, menuId);
        }
        break;

      default:
        // Screens without a case show the current dialog on every phase-40 frame.
        if (frameDelay == 40) {
          showCurrentDialog();
        }
        break;
    }
  }

  /**
   * Ends the stroke at once: the cue stick gets state 4 at the radius floor, which is where screen
   * 540 otherwise waits for it before moving on to 550.
   */
  private static void fireShot() {
    cueStick.state = 4;
    cueDistance = TileMap.HALF_COLLISION_RADIUS;
  }

  /**
   * Runs every stage of the simple placement search (advanceSimplePathing) in one call, so the cue
   * ball ends on the spot it picks. It also stops on the early exits, which jump past the finished
   * stage 6.
   */
  private static void restrictPlacement() {
    do {
      advanceSimplePathing();
    } while (fadeA < 6);
  }

  /**
   * Puts the cue ball on the spot that phase 0 of screen 600 kept in attackPos.
   */
  private static void validatePlacement() {
    cueBall.setPosition(attackPos[0], attackPos[1]);
  }
}
