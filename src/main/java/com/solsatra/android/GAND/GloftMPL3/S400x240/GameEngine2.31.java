/*
 * Builds a level from tileData into shared static tables and then drives each shot on it: balls,
 * markers, wall segments and corners, pockets and pickups. Once the level exists, setLevelVolume
 * picks an aim direction and power, and selectMenuItem steps through target balls. After a shot,
 * checkErrors raises events from the flags the shot left, saveBackup adds the shot's score parts
 * once, and updateScores stores each player's turn result and decides the match. All state is
 * static and shared by every method, so the order of these calls matters. The remaining helpers
 * rewrite message text (gender choices, accents, punctuation spacing, name and "%t" placeholders)
 * and queue it in the eight-slot message arrays.
 */
package com.solsatra.android.GAND.GloftMPL3.S400x240;

import javax.microedition.wrapper.Graphics;

public final class GameEngine2 extends GameEngine implements FixedPointConstants, MathConstants, MapConstants, LayoutConstants {
   static int gameMode;
   static GameObject trackedBall;
   static boolean trackedBallDone;
   /**
    * One flag per pocket (allocated as byte[6] at startup); GameObject sets a pocket's flag to 1 when
    * a ball drops into it, and checkErrors raises event 1041 only when none of them is zero.
    */
   static byte[] ballFlags;
   static GameObject cueBall;
   static GameObject eightBall;
   static int shotPower;
   static int currentPlayer;
   static boolean frameDecided;
   static boolean matchFlag;
   static boolean matchOver;
   static int shotDirection;
   private static int pendingCount;
   private static int[] scriptIds;
   private static int scriptCursor;
   private static int ruleSet;
   private static int genderIndex;
   private static int stageId;
   /**
    * Count of shots that hit no ball; checkErrors adds to it and never resets it, so event 1065
    * repeats once it reaches 3.
    */
   private static int consecutiveCount;
   private static boolean ballHit;
   static boolean bonusTriggered;
   private static boolean cushionHit;
   private static boolean ballPotted;
   /**
    * Bit set read and written by updateScores: 2 and 0x40 are set at a turn change, 0x200 and
    * 0x400 are cleared, and 0x10 or 8 marks which result was lower.
    */
   private static int shotFlags;
   private static int lastShotResult;
   private static int shotTimer;
   private static int pottedCount;
   /**
    * Indexed [level][entry][field]: field 1 is the column, 2 the row, 3 the level, 7 the flag bits
    * and 8 and 9 the marker offsets, as loadSprite reads them.
    */
   private static short[][][] tileData;
   /**
    * End point of the previous opcode-26 wall point; each new wall point closes a segment back to
    * it.
    */
   private static int[] lastWallPoint;
   private static GameObject[] pockets;
   /**
    * Tail and head of the singly linked list built by loadSprite, kept so appending takes constant
    * time.
    */
   private static GameObject listTail;
   private static GameObject listHead;
   private static boolean specialShot;
   private static String messageArg1;
   private static String messageArg2;
   private static int spinMode;
   private static int opponentIndex;
   private static int shotCount;
   private static int targetCount;
   private static int targetIndex;
   private static boolean targetSelected;
   private static boolean penaltyActive;
   private static int eventGroupIndex;
   private static int eventStep;
   private static int actionCount;
   private static int activeActionCount;
   private static boolean scoresCommitted;
   private static int penaltyCount;
   /**
    * Tuning values read by setLevelVolume: 3 is the deviation scale, 4 the deviation exponent, 7
    * and 8 the power percent range, and 24 to 27 the random power ranges.
    */
   private static short[] shotParams;
   private static int[] aimVector;
   private static int minShotPower;
   private static int maxShotPower;
   private static String messageTemplate;
   private static int scoreStart;
   private static int bonusStart;
   private static int scoreShown;
   private static int bonusShown;
   private static int multiplierBonus;
   private static boolean doubleBonus;
   private static int numberFormat;
   private static int[] scriptOffsets;
   private static short[][][] scripts;
   private static short[][] scriptBuffers;
   private static SoundPlayer[] soundPlayers;
   private static int scriptIndex;
   private static int scriptLine;
   static int screenWidth;
   static int screenHeight;
   private static int firstPlayerResult;
   private static int secondPlayerResult;
   /**
    * Turn results as they were before updateScores remaps them to 13 minus the potted count.
    */
   private static int firstPlayerSavedResult;
   private static int secondPlayerSavedResult;
   private static int firstPlayerPotted;
   private static int secondPlayerPotted;
   private static int currentResult;
   private static int resultStep;
   private static int selectedOption;
   private static boolean clearMode;
   private static boolean earlyFinish;
   private static boolean timeBonus;
   private static boolean perfectRun;
   private static boolean extraShot;
   private static long elapsedTime;
   private static long startTime;
   private static int currentTime;
   /**
    * Read at index currentPlayer * 4 + 1 as a bit mask of layers.
    */
   private static int[] groupMasks;
   private static GameObject[] balls;
   static GameObject[] markers;
   private static GameObject[] pickups;
   private static int pocketCount;
   private static int pickupCount;
   private static int wallIndex;
   private static int secondaryWallCount;
   private static int primaryWallCount;
   private static int cornerCount;
   static int viewOffsetY;
   private static int[] spinOffset;
   static int[] assignedGroup;
   private static int[] nameIndices;
   /**
    * Rows of {angle, ball index}, scanned by angle in selectMenuItem.
    */
   private static int[][] targets;
   private static int[] scoreParts;
   private static int score;
   private static int[] bonusParts;
   private static int bonus;
   /**
    * Per group, the first and last index into eventActions; a first index of 0 marks an empty
    * group.
    */
   private static int[][] eventRanges;
   private static Object[][] eventActions;
   private static PathNode[] aimPresets;
   /**
    * Parallel message slots, indexed from 0 to messageCount, which addMessage caps at 8.
    */
   private static int[] messageTypes;
   private static String[] messageTexts;
   private static int[] messageDurations;
   private static int[] messageStates;
   private static int[] messageTargets;
   private static int messageCount;

   private static void initLevelData(boolean freshInit) {
      if (freshInit) {
         // Two extra slots are reserved while scriptCursor has not passed the last id; for example
         // 4 ids with the cursor at 2 give 6 players and 10 buffers.
         int count = scriptIds.length + (scriptCursor < scriptIds.length?2:0);
         soundPlayers = new SoundPlayer[count];
         scriptBuffers = new short[count + scriptIds.length][];
      } else if(scriptLine >= 0) {
         // Off the fresh path, the buffers are reallocated only when the current script line
         // starts with opcode 209.
         if(scripts[scriptIndex][scriptLine][0] == 209) {
            int count = scriptIds.length + (scriptCursor < scriptIds.length?2:0);
            soundPlayers = new SoundPlayer[count];
            scriptBuffers = new short[count + scriptIds.length][];
         }
      } else {
         allocateRouteBuffers(scriptIds);
      }

   }

   // Replaces a space before punctuation with a non-breaking space.
   private static String openStream(String src) {
      // The swap replaces one space with one non-breaking space, so the length read here stays
      // valid for the whole loop.
      int width = src.length();

      String result;
      // Starts at 1 because each punctuation mark (!, comma, -, ., :, ; or ?) is checked against
      // the character before it.
      for(int i = 1; i < width; ++i) {
         switch(src.charAt(i)) {
         case 33:
         case 44:
         case 45:
         case 46:
         case 58:
         case 59:
         case 63:
            if(src.charAt(i - 1) == 32) {
               result = new StringBuffer().append(src.substring(0, i - 1)).append('\u00a0').append(src.substring(i)).toString();
               src = result;
            }
         }
      }

      return src;
   }

   // Place a map entity into the level based on its opcode type and world coordinates.
   private static void loadSprite(int levelIdx, int spriteIdx, int opcode) {
      // Column and row become world positions by shifting left 14 and negating the row, so larger
      // rows lie lower in world space.
      short col = tileData[levelIdx][spriteIdx][1];
      short row = tileData[levelIdx][spriteIdx][2];
      GameObject obj = null;

      // Opcode 25: marker with a second point given by entries 8 and 9.
      if(opcode == 25) {
         GameObject marker = new GameObject(2);
         marker.layer = opcode;
         // Positions are 18.14 fixed point.
         marker.setPosition(col << 14, -row << 14);
         short offsetX = tileData[levelIdx][spriteIdx][8];
         short offsetY = tileData[levelIdx][spriteIdx][9];
         Vec2Math.setVector(marker.boundsMin, col + offsetX << 14, -(row + offsetY) << 14);
         markers[spriteIdx] = marker;
         // Screen conversion: the 18.14 value is halved and rounded back to whole units. For
         // example, row 60 gives 30, so screenY is 400 - 30 + viewOffsetY; column 100 gives 50, so
         // screenX is 50 - 41 = 9.
         marker.screenY = 400 - (((int) (((long) -marker.posY << 13) + 8192L >> 14) + 8192 >> 14) - viewOffsetY);
         marker.screenX = ((int) (((long) marker.posX << 13) + 8192L >> 14) + 8192 >> 14) - 41;

      // Opcode 26: wall point; joins a segment to the previous wall point.
      } else if(opcode == 26) {
         // The first wall point has no previous point, so it only records itself and its corner.
         if(lastWallPoint != null) {
            GameObject prevWall = new GameObject(8);
            prevWall.layer = opcode;
            Vec2Math.copyVector(prevWall.boundsMin, lastWallPoint);
            Vec2Math.setVector(prevWall.boundsMax, col << 14, -row << 14);
            // Every fourth wall point, counting from index 1, sends its segment to the secondary
            // list, which starts at slot 18 of GameObject.wallObjects; all others fill the list from slot 0.
            if (wallIndex % 4 == 1) {
               GameObject.wallObjects[secondaryWallCount++ + 18] = prevWall;
               prevWall.flagF = true;
            } else {
               GameObject.wallObjects[primaryWallCount++] = prevWall;
            }
            // Segment direction and its perpendicular.
            Vec2Math.copyVector(prevWall.velocity, prevWall.boundsMax);
            Vec2Math.subtractVector(prevWall.velocity, lastWallPoint);
            Vec2Math.normalizeVector(prevWall.velocity);
            Vec2Math.copyVector(prevWall.goal, prevWall.velocity);
            Vec2Math.rotate90(prevWall.goal);
         }

         wallIndex++;
         // A corner object is added unless flag bit 2 is set.
         if((tileData[levelIdx][spriteIdx][7] & 2) == 0) {
            GameObject corner = new GameObject(16);
            corner.layer = opcode;
            corner.setPosition(col << 14, -row << 14);
            GameObject.cornerObjects[cornerCount++] = corner;
         }
         lastWallPoint = Vec2Math.makeVector(col << 14, -row << 14);

      // Opcode 27: pocket.
      } else if(opcode == 27) {
         GameObject pocket = new GameObject(1024);
         pocket.layer = opcode;
         pocket.setPosition(col << 14, -row << 14);
         pocket.screenY = 400 - (((int) (((long) -pocket.posY << 13) + 8192L >> 14) + 8192 >> 14) - viewOffsetY);
         pocket.screenX = ((int) (((long) pocket.posX << 13) + 8192L >> 14) + 8192 >> 14) - 41;
         pockets[pocketCount++] = pocket;

      } else {
         // Opcodes 0-15: balls, stored by number.
         if(opcode >= 0 && opcode <= 15) {
            obj = new GameObject(1);
            obj.setPosition(col << 14, -row << 14);
            Vec2Math.setVector(obj.boundsMin, col << 14, -row << 14);
            obj.screenY = 400 - (((int) (((long) -obj.posY << 13) + 8192L >> 14) + 8192 >> 14) - viewOffsetY);
            obj.screenX = ((int) (((long) obj.posX << 13) + 8192L >> 14) + 8192 >> 14) - 41;
            obj.state = 0;
            obj.phase = 1;
            obj.layer = opcode;
            obj.level = tileData[levelIdx][spriteIdx][3];
            obj.copy.level = obj.level;
            obj.category = opcode;
            obj.alive = true;
            obj.needsUpdate = true;
            obj.launched = false;
            obj.selected = false;
            obj.needsUpdate = false;
            obj.target = null;
            balls[opcode] = obj;
         // Opcode 99: pickup, its level taken from TileMap.FRAME_STARTS.
         } else if(opcode == 99) {
            GameObject pickup = new GameObject(2048);
            pickup.layer = opcode;
            pickup.setPosition(col << 14, -row << 14);
            pickup.screenY = 400 - (((int) (((long) -pickup.posY << 13) + 8192L >> 14) + 8192 >> 14) - viewOffsetY);
            pickup.screenX = ((int) (((long) pickup.posX << 13) + 8192L >> 14) + 8192 >> 14) - 41;
            pickup.boundsMin[0] = pickup.posX;
            pickup.boundsMin[1] = pickup.posY;
            // Pickups take their level from TileMap.FRAME_STARTS in load order, and they return
            // before the list append below.
            pickup.level = TileMap.FRAME_STARTS[pickupCount];
            pickups[pickupCount++] = pickup;
            return;
         }

         // Append the created object to the singly-linked object list.
         if(listTail == null) {
            listHead = obj;
            listTail = obj;
            obj.next = null;
         } else {
            listTail.next = obj;
            obj.next = null;
            listTail = obj;
         }

         // Remember balls 0 and 8.
         switch(opcode) {
         case 0:
            obj.flagM = true;
            cueBall = obj;
            break;
         case 8:
            obj.flagM = true;
            eightBall = obj;
         }

      }
   }

   // Set column 10 of rows 0-11 to 1 for the selected row and 0 for all others.
   private static void setRowSelection(int menuId, int selectedRow, int extra1, int extra2) {
      // Rows 0 to 11 inclusive are rewritten every call, so exactly one row ends up holding 1 when
      // selectedRow is in range and none does otherwise.
      for(int x = 0; x <= 11; ++x) {
         if(x == selectedRow) {
            setFrameValue(menuId, x, 10, 1);
         } else {
            setFrameValue(menuId, x, 10, 0);
         }
      }

   }

   // Step to the next target ball, starting from the current aim direction, and nudge the aim angle.
   private static void selectMenuItem(int panel, boolean selectedX) {
      if(targetCount > 0) {
         // With no current target, the scan moves past entries whose angle is below shotDirection.
         // For example, with 3 targets at angles 1000, 5000 and 9000 and a direction of 6000, the
         // scan stops at index 2.
         if(targetIndex < 0) {
            int direction = shotDirection;
            targetIndex = -1;

            while(targetIndex < targets.length && direction > targets[++targetIndex][0] && targetIndex < targetCount) {
               ;
            }

            ++targetIndex;
            --targetIndex;
         } else {
            ++targetIndex;
         }

         // Wraps the index into range, so stepping past the last target returns to target 0: (3 +
         // 3) % 3 = 0.
         targetIndex = (targetIndex + targetCount) % targetCount;
         aimAt(balls[targets[targetIndex][1]].layer, true);
         // After highlighting the chosen ball's layer, the aim is nudged by a random amount
         // between -12 and 12.
         scrollAngle(GameEngine.randomRange(-12, 12));
         targetSelected = true;
      }

   }

   private static void drawFullScreen(Graphics g) {
      g.setClip(0, 0, screenWidth, screenHeight);
   }

   // Check the end-of-shot conditions and raise the matching events.
   private static boolean checkErrors(boolean silent) {
      // Every path through this method returns false; its effect lies wholly in the queueMessage
      // calls and in consecutiveCount.
      if (stageId == 11 && currentResult < 5) {
         int stage = stageId;
      }
      if (stageId == 13 && selectedOption == TileMap.FOURTH_REWARD_TYPE) {
         int stage = stageId;
      }
      if (stageId == 20 && selectedOption == TileMap.SECOND_REWARD_TYPE) {
         int stage = stageId;
      }
      if (stageId == 21 && selectedOption == TileMap.THIRD_REWARD_TYPE) {
         int stage = stageId;
      }
      if (stageId == 22 && currentResult < 5) {
         int stage = stageId;
      }
      // For game modes 0 to 2, the events below come from the per-shot flags; silent must be true
      // for most of them to fire.
      if ((gameMode == 0 || gameMode == 1 || gameMode == 2) && silent && trackedBall != null && !trackedBallDone) {
        queueMessage(1059);
      }

      if (score >= TileMap.MAX_EXPERIENCE) {
        queueMessage(1068);
      }

      // In mode 2, check whether every ball but the cue ball is still active.
      if (gameMode == 2 && clearMode) {
        boolean allActive = true;
        // Starts at 1, so the cue ball in slot 0 is left out of the check.
        for (int i = 1; i < balls.length; i++) {
          if (!balls[i].alive) {
            allActive = false;
            break;
          }
        }
        if (allActive) {
          queueMessage(1064);
        }
      }

      boolean allSet = true;
      for(int i = 0; i < ballFlags.length; ++i) {
         if(ballFlags[i] == 0) {
            allSet = false;
            break;
         }
      }

      if((gameMode == 0 || gameMode == 1 || gameMode == 2) && silent && allSet) {
        queueMessage(1041);
        if (stageId == 0) {
           int stage = stageId;
        }
      }

      if((gameMode == 0 || gameMode == 1 || gameMode == 2) && silent && bonusTriggered) {
        queueMessage(1033);
        if (stageId == 5) {
           int stage = stageId;
        }
        if (stageId == 8) {
           int stage = stageId;
        }
      }

      if(gameMode != 6 && silent && !ballHit) {
        queueMessage(1062);
      }

      if((gameMode == 0 || gameMode == 1 || gameMode == 2) && silent && !ballPotted) {
        queueMessage(1037);
      }

      if((gameMode == 0 || gameMode == 1 || gameMode == 2) && silent && !cushionHit) {
        queueMessage(1058);
      }

      if(silent && gameMode != 6 && ruleSet != 3 && gameMode != 7 && gameMode != 8 && !ballHit) {
        ++consecutiveCount;
      }

      if(consecutiveCount >= 3) {
        queueMessage(1065);
      }

      if(silent && earlyFinish && (gameMode == 0 || gameMode == 1)) {
        queueMessage(1063);
      }

      if(silent && gameMode == 6 && currentTime - startTime < 5000L) {
        queueMessage(1034);
      }

      if(silent && (gameMode == 0 || gameMode == 1 || gameMode == 2) && (ruleSet == 6 || ruleSet == 2) && elapsedTime < 120000L) {
        queueMessage(1047);
      }

      if(silent && (spinMode == 2 || specialShot)) {
        queueMessage(1051);
      }

      if(silent && gameMode == 5 && timeBonus) {
        queueMessage(1049);
      }

      if(silent && gameMode == 4 && perfectRun) {
        queueMessage(1050);
      }

      // Both thresholds are checked separately, so a result of 100 raises 1036 and 1067 together.
      int percentComplete = getCompletionPercent();
      if(percentComplete >= 50) {
        queueMessage(1036);
      }

      if(percentComplete == 100) {
        queueMessage(1067);
      }

      return false;
   }

   private static String loadSoundPlayer(String src) {
      int width = src.length();

      String mutated;
      // Each accented capital is swapped for one plain letter, so the string length and width stay
      // in step as the loop runs.
      for(int textX = 0; textX < width; ++textX) {
         // Replace accented capitals with their plain letters.
         switch(src.charAt(textX)) {
         case 192:
         case 194:
            mutated = new StringBuffer().append(src.substring(0, textX)).append('A').append(src.substring(textX + 1, width)).toString();
            src = mutated;
            break;
         case 200:
         case 201:
         case 202:
         case 203:
            mutated = new StringBuffer().append(src.substring(0, textX)).append('E').append(src.substring(textX + 1, width)).toString();
            src = mutated;
            break;
         case 206:
         case 207:
            mutated = new StringBuffer().append(src.substring(0, textX)).append('I').append(src.substring(textX + 1, width)).toString();
            src = mutated;
            break;
         case 212:
            mutated = new StringBuffer().append(src.substring(0, textX)).append('O').append(src.substring(textX + 1, width)).toString();
            src = mutated;
            break;
         case 217:
         case 219:
            mutated = new StringBuffer().append(src.substring(0, textX)).append('U').append(src.substring(textX + 1, width)).toString();
            src = mutated;
         }
      }

      return src;
   }

   private static void addSpriteAt(int type, int cost, int raycast2, int spriteWidth) {
      // Passes -1 and currentPlayer as the last two arguments of onResourceGain.
      onResourceGain(type, cost, raycast2, spriteWidth, -1, currentPlayer);
   }

   // Set up the aim direction and shot power: -2 and -3 use random power ranges from shotParams,
   // any other value is an index into aimPresets.
   private static void setLevelVolume(int targetIdx, boolean scrollMode) {
      // The timer and the spin are reset on every path, including -2 and -3, which do not reset
      // them again below.
      shotTimer = 0;
      Vec2Math.setVector(spinOffset, 0, 0);
      spinMode = 0;

      if(targetIdx == -2) {
         shotDirection = 4096;
         // Percentages become 18.14 values with rounding: (v << 15) / 100, plus 1, shifted right
         // by 1. For example, 50 gives 8192, which is 0.5.
         shotPower = GameEngine.randomRange((int) (((long) shotParams[24] << 14 << 1) / 100L + 1L) >> 1, (int) (((long) shotParams[25] << 14 << 1) / 100L + 1L) >> 1);
      } else if(targetIdx == -3) {
         shotPower = GameEngine.randomRange((int) (((long) shotParams[26] << 14 << 1) / 100L + 1L) >> 1, (int) (((long) shotParams[27] << 14 << 1) / 100L + 1L) >> 1);
         if(gameMode == 1) {
            // The random power is scaled by a fixed-point factor that is different in game mode 1.
            shotPower = (int) (22838L * shotPower + 8192L >> 14);
         } else {
            shotPower = (int) (21533L * shotPower + 8192L >> 14);
         }
      } else {
         PathNode startNode = aimPresets[targetIdx];
         int baseX = startNode.delta[0];
         int baseY = startNode.delta[1];
         // The preset delta is normalised to unit length before its direction is taken; a
         // zero-length delta is used as it is.
         int dist = GameEngine.hypotFixed(baseX, baseY);
         if(dist != 0) {
            baseX = (int) (((long) baseX << 14 << 1) / dist + 1L) >> 1;
            baseY = (int) (((long) baseY << 14 << 1) / dist + 1L) >> 1;
         }

         shotDirection = GameEngine.computeFixedRatio(baseX, baseY);
         if(scrollMode) {
            aimVector = startNode.delta;
         } else {
            // Random deviation: a random value in [-1, 1] raised to the power shotParams[4] + 1.
            int numHops = shotParams[4] + 1;
            int n = GameEngine.randomRange(-16384, 16385);
            int toPow = 16384;
            for(int i = 0; i < numHops; ++i) {
               // Raises n to the power numHops in fixed point. For example, with shotParams[4] = 1
               // and n = -8192 (-0.5), two steps give 4096 (0.25).
               toPow = (int) ((long) toPow * n + 8192L >> 14);
            }
            // Even powers get the sign of the random value back.
            int signed = numHops % 2 == 0 ? (n < 0?-1:1) * toPow : toPow;
            // Continuing the example, the sign is restored to give -4096, so the deviation is
            // -shotParams[3] / 4 rounded. A deviation of exactly zero keeps the preset's own aim
            // vector.
            int deviation = (int) ((long) shotParams[3] * signed + 8192L >> 14);
            if(deviation == 0) {
               aimVector = startNode.delta;
            } else {
               shotDirection = deviation + shotDirection;
            }
         }

         shotPower = startNode.evaluated;
         if(!scrollMode) {
            // Random power factor between shotParams[7] and shotParams[8] percent above 100.
            int factor = GameEngine.randomRange((int) (((long) (shotParams[7] + 100) << 14 << 1) / 100L + 1L) >> 1, (int) (((long) (shotParams[8] + 100) << 14 << 1) / 100L + 1L) >> 1);
            shotPower = (int) ((long) shotPower * factor + 8192L >> 14);
         }

         // Clamp the power to [minShotPower, maxShotPower].
         int clamped = shotPower;
         if(clamped < minShotPower) {
            clamped = minShotPower;
         } else if(clamped > maxShotPower) {
            clamped = maxShotPower;
         }

         shotPower = clamped;
         Vec2Math.setVector(spinOffset, 0, 0);
         spinMode = 0;
      }

   }

   // Add this shot's score and bonus parts once, keeping the old values for the counting display.
   private static void saveBackup(boolean skipBackup) {
      // scoresCommitted makes this run once; nothing in this method clears it, and rule sets 3, 4
      // and 5 never add anything here.
      if(!scoresCommitted && ruleSet != 3 && ruleSet != 4 && ruleSet != 5) {
         // The pre-add totals are saved as the start and shown values, so the display can count up
         // from them to the new totals.
         scoreStart = scoreShown = score;
         bonusStart = bonusShown = bonus;

         if(!skipBackup) {
            shotCount++;
         }

         for(int i = 0; i < scoreParts.length; ++i) {
            score += scoreParts[i];
         }

         for(int i = 0; i < bonusParts.length; ++i) {
            bonus += bonusParts[i];
         }

         // The multiplier is dropped unless skipBackup is true and either rule set 6 or
         // doubleBonus applies. In that case it is doubled and added, so 50 adds 100 to bonus.
         if(ruleSet != 6 && !doubleBonus || !skipBackup) {
            multiplierBonus = 0;
         } else {
            multiplierBonus *= 2;
            bonus += multiplierBonus;
         }

         scoresCommitted = true;
      }

   }

   private static boolean isNearPoint(int targetAX, int targetAY, int targetRadius) {
      // Inclusive square test on spinOffset rather than a circle: a target at (100, 200) with
      // radius 10 accepts (110, 190) and rejects (111, 200).
      return spinOffset[0] >= targetAX - targetRadius && spinOffset[0] <= targetAX + targetRadius && spinOffset[1] >= targetAY - targetRadius && spinOffset[1] <= targetAY + targetRadius;
   }

   // Resolve "[first/second]" choices by genderIndex.
   private static String fixGenderFormat(String str) {
      while(true) {
         // Looks for "[" (91), "/" (47) and "]" (93); each search finds the first one in the whole
         // string, so a slash earlier in the text makes the string malformed.
         int specialB = str.indexOf(91);
         if(specialB == -1) {
            return str;
         }

         int specialSlash = str.indexOf(47);
         int specialC = str.indexOf(93);
         String pluralChoice = str.substring(0, specialB);
         // Malformed order leaves the loop, and the error prefix below is added to the partly
         // resolved text.
         if(specialSlash < specialB || specialC < specialB || specialC < specialSlash) {
            break;
         }

         String singularChoice;
         // Index 1 picks the part after the slash, and any other value picks the part before it.
         // For example, "[he/she] won" becomes "he won" for 0 and "she won" for 1.
         if(genderIndex != 1) {
            singularChoice = str.substring(specialB + 1, specialSlash);
         } else {
            singularChoice = str.substring(specialSlash + 1, specialC);
         }

         str = new StringBuffer().append(pluralChoice).append(singularChoice).append(str.substring(specialC + 1)).toString();
      }

      str = new StringBuffer().append("ERROR: INVALID GENDER FORMAT\n").append(str).toString();
      return str;
   }

   // Queue a message; "$a" and "$b" become the names of the current player and of opponentIndex.
   private static void addMessage(int category, int messageIndex, int extra) {
      // Once eight messages are queued, further calls are dropped without notice.
      if(messageCount < 8) {
         String message = formatItemName(messageIndex);

         for(int openPos = message.indexOf("$a"); openPos != -1; openPos = message.indexOf("$a")) {
            int index = nameIndices[currentPlayer];
            if(currentPlayer == 1 && ruleSet == 3) {
               index = nameIndices[currentPlayer];
            }

            // Player names are message strings stored at offset 234 plus the player's name index.
            message = new StringBuffer().append(message.substring(0, openPos)).append(formatItemName(index + 234)).append(message.substring(openPos + 2)).toString();
         }

         while(true) {
            int openPos = message.indexOf("$b");
            if(openPos == -1) {
               break;
            }

            message = new StringBuffer().append(message.substring(0, openPos)).append(formatItemName(nameIndices[opponentIndex] + 234)).append(message.substring(openPos + 2)).toString();
         }

         // The extra arguments are formatted in only when messageArg1 is set; messageArg2 alone is
         // ignored.
         if(messageArg1 != null) {
            if(messageArg2 != null) {
               message = GameEngine.formatString(message, new String[] {messageArg1, messageArg2});
            } else {
               message = GameEngine.formatString(message, new String[] {messageArg1});
            }
         }

         setMessage(message);
         messageTypes[messageCount] = 2;
         // The slot stores messageTemplate as it stands after setMessage has run, with type 2, a
         // duration of 2000 and state 1.
         messageTexts[messageCount] = messageTemplate;
         messageDurations[messageCount] = 2000;
         messageStates[messageCount] = 1;
         messageTargets[messageCount] = -1;
         messageCount++;
      }
   }

   private static void setIconTriple(int row, int first, int second, int third) {
      setFrameValue(51, row, 8, first);
      setFrameValue(51, row, 9, second);
      setFrameValue(51, row, 10, third);
   }

   // Run the actions of one event group against the cue ball, then move on to the next group.
   private static void processEvents(int editorID, boolean transitionX) {
      if(eventRanges[editorID][0] != 0) {
         // The range is inclusive, and the loop also stops once actionCount reaches 200 or
         // activeActionCount reaches 20.
         for(int i = eventRanges[editorID][0]; i <= eventRanges[editorID][1] && actionCount < 200 && activeActionCount < 20; ++i) {
            Object[] sprEntry = eventActions[i];
            GameObject entryObject = (GameObject)sprEntry[0];
            // Objects of kind 1 only count when their layer is in the current player's group mask.
            if((entryObject.kind != 1 || (1 << entryObject.layer & groupMasks[(currentPlayer << 2) + 1]) != 0) && (GameObject)sprEntry[0] != currentUnit) {
               if(transitionX) {
                  moveUnit(cueBall, sprEntry);
               } else {
                  applyMove(cueBall, sprEntry);
               }
            }
         }
      }

      // The group index advances even when the group was empty or was cut short, so each call
      // consumes exactly one group.
      eventGroupIndex++;
      eventStep = 0;
   }

   // Store the result of the finished turn for the current player and detect the end of the match.
   private static void updateScores(boolean recordLean) {
      if(pottedCount == 3 && assignedGroup[currentPlayer] == -1) {
         queueMessage(1031);
      }

      // By operator precedence, the second player having potted more than the first's stored count
      // ends the turn even after frameDecided is set.
      if(!frameDecided && (pottedCount == 3 || currentResult >= 5 || firstPlayerResult != 0 && currentResult >= firstPlayerResult) || currentPlayer == 1 && firstPlayerPotted < pottedCount) {
         if(!recordLean && (extraShot || lastShotResult == 128)) {
            int next = currentResult + 1;
            currentResult = next;
            // A bonus step from extraShot or a lastShotResult of 128 raises the result by one,
            // capped at 5.
            currentResult = next >= 5?5:next;
         }

         if(currentPlayer == 0) {
            // The saved value is taken before the remap below, so it keeps the raw 0 to 5 result.
            firstPlayerSavedResult = firstPlayerResult = currentResult;
            firstPlayerPotted = pottedCount;
         } else {
            secondPlayerSavedResult = secondPlayerResult = currentResult;
            secondPlayerPotted = pottedCount;
         }

         if(currentResult >= 5 || pottedCount < 3) {
            // The result is remapped to 13 minus the potted count, so 1 ball potted gives 12 and 3
            // potted give 10. A 3-ball turn below 5 keeps its raw value.
            currentResult = 3 - pottedCount + 10;
         }

         if(currentPlayer == 0) {
            firstPlayerResult = currentResult;
         } else {
            secondPlayerResult = currentResult;
         }

         // The per-turn counters are cleared before the round helpers run, so they see a fresh
         // turn.
         pottedCount = 0;
         currentResult = 0;
         initLevel();
         shotFlags |= 2;
         shotFlags &= ~0x200;
         shotFlags &= ~0x400;
         // 0x40 marks that at least one player has not yet finished a turn.
         if(firstPlayerResult == 0 || secondPlayerResult == 0) {
            shotFlags |= 0x40;
         }

         if((shotFlags & 0x40000) != 0) {
            releaseMarkedSlots();
         }

         resetScene();
         resetPlayState();
         if(penaltyCount > 0) {
            penaltyActive = false;
            loadTerrain();
         }

         matchOver = false;
      }

      // Both results being non-zero ends the match; the lower first result sets 0x10, and ties or
      // higher set 8. For example, 11 against 12 sets 0x10.
      if(firstPlayerResult != 0 && secondPlayerResult != 0) {
         matchOver = true;
         if(firstPlayerResult < secondPlayerResult) {
            shotFlags |= 0x10;
         } else {
            shotFlags |= 8;
         }

         resultStep = 0;
         setPendingValue(-1);
      }

   }

   private static String setMessageText(String newStr) {
      String tmpStr = messageTemplate;
      // Only the first "%t" is replaced, and a template without one is passed on unchanged.
      int pos = tmpStr.indexOf("%t");
      if(pos != -1) {
         tmpStr = new StringBuffer().append(tmpStr.substring(0, pos)).append(newStr).append(tmpStr.substring(pos + 2)).toString();
      }

      setMessage(tmpStr);
      return messageTemplate;
   }

   private static String buildEscapeString(int stringIndex, int cNum, int color_ID) {
      // The escape is a backslash and the digit for cNum (48 + cNum, so 3 gives "\3"), then
      // stringIndex formatted by numberFormat. It is inserted into message 302, and "\0" is
      // appended after it.
      return new StringBuffer().append(GameEngine.formatString(formatItemName(302), new String[] {new StringBuffer().append("\\").append((char)(cNum + 48)).append(GameEngine.formatNumber(stringIndex, numberFormat)).toString()})).append("\\").append('0').toString();
   }

}
