/*
 * Draws one page of data-driven screen actions and provides a few helpers for camera offset,
 * angles, a view-cone test, messages and level activation. drawPuzzle walks the short arrays
 * stored for a page in unsolvedPuzzleActions. It first decides whether each action belongs to the
 * current pass, which drawHiddenOnly selects, and then dispatches on action[0]. The action types
 * draw solid and translucent rectangles, gradients, anchored text, background images, records,
 * unit commands and entry tiles with a required count. Shared static state steers what each action
 * shows, including timerState, difficulty, spawnTimer, the presetText fields, the fonts in
 * bossSprites2 and the clip rectangles in viewBounds.
 */
package com.solsatra.android.GAND.GloftMPL3.S400x240;

import javax.microedition.wrapper.Graphics;
import javax.microedition.wrapper.Image;


public final class GameEngine2 extends GameEngine implements FixedPointConstants, MathConstants, MapConstants, LayoutConstants
{
  static int flagA;
  static byte[] unsolvedPuzzleBundle;
  static boolean ObjectShown;
  static int currentZone;
  static boolean stopped;
  /**
   * Each row holds x, y, width and height in columns 0 to 3 and an enable flag in column 4; type
   * 202 fills are repeated once per enabled row, clipped to it.
   */
  static int[][] viewBounds;
  private static Image imgTimer7;
  private static Image puzzle1SolvedBmp;
  private static int arrayIndex2;
  private static String presetText2;
  private static String presetText3;
  private static String presetText4;
  private static String presetText5;
  private static String presetText6;
  private static String presetText7;
  private static String presetText8;
  private static String presetText9;
  private static String presetText10;
  private static String presetText11;
  private static String presetText12;
  private static String presetText13;
  private static String presetText15;
  private static String presetText16;
  private static String presetText17;
  private static String presetText18;
  private static String presetText19;
  private static String presetText20;
  private static String presetText21;
  private static String presetText22;
  private static String presetText23;
  private static String presetText24;
  private static String presetText25;
  private static int gameState;
  private static String presetText26;
  private static String presetText27;
  private static Image backgroundImage;
  private static int animationTimer;
  private static int subState;
  private static boolean cameraMoved;
  private static boolean puzzle1Solved;
  private static int stateCounter;
  private static boolean cameraLockOverride;
  private static int hintState;
  private static boolean interactionPressed;
  private static int[][] levelsInfo;
  /**
   * Values that type 213 tiles show, indexed by the tile's action[10].
   */
  private static int[] recordValues;
  private static int difficulty;
  private static SpriteRenderer[] bossSprites2;
  private static boolean updateFontFlag;
  private static int timerState;
  private static int[] specialIndices = {1, 13, 16, 19, 23, 24, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 38, 39, 43, 48};
  /**
   * Indexed [page][entry]; each entry is an action array whose element 0 is its type code and
   * element 1 its id, which other actions reference through element 20; null entries are skipped.
   */
  private static short[][][] unsolvedPuzzleActions;
  static SpriteRenderer[] spriteRendererObjects;
  private static short[][] spriteSheets;
  private static SoundPlayer[] puzzleSolutionSounds;
  private static int currentLevel;
  private static GameObject[] objects;
  private static int[] position2;
  /**
   * Per-slot lists of object indices filled by addPuzzle, with ppzOffsets holding each slot's
   * current fill count.
   */
  private static int[][] zOffsetValues;
  private static int[] ppzOffsets;
  private static int spawnTimer;
  /**
   * Selects the drawing pass: when true, drawPuzzle draws only hidden actions; when false, it
   * draws the visible ones plus the mismatched switches and texts described in drawPuzzle.
   */
  static boolean drawHiddenOnly;

  /**
   * Squares the value, squares again and drops 42 bits, squares twice more and drops 40 bits,
   * which gives about gravity^16 >> 208; only bits 8 to 15 are kept. For example, 16384 gives 2^56
   * >> 40 = 65536, which the 0xFF00 mask turns into 0.
   */
  public static final int getGravity(int gravity)
  {
    long x = gravity * gravity;
    long x2 = x * x;
    x2 >>= 42;
    x2 *= x2;
    x2 *= x2;
    x2 >>= 40;
    return (int)x2 & 0xFF00;
  }

  /**
   * Adds delta and corrects the angle once by a full 16384 when it leaves the range -16384..16384;
   * for example 16000 + 1000 = 17000 becomes 616. A single correction keeps the result in range
   * only when the input angle is in range and |delta| is at most 16384.
   */
  private static int rotateLeft(int angle, int delta)
  {
    angle += delta;
    if (angle > 16384)
      angle -= 16384;
    else if (angle < -16384)
      angle += 16384;
    return angle;
  }

  /**
   * Relative form of moveCameraTo, offsetting from the stored position.
   */
  private static void moveCamera(int dx, int dy)
  {
    moveCameraTo(position2[0] + dx, position2[1] + dy);
  }

  private static void moveCameraTo(int x, int y)
  {
    // The move is ignored only in gameState 5 with subState 1 or 3 once stateCounter reaches 4,
    // unless cameraLockOverride is set.
    if (gameState != 5 || subState != 1 && subState != 3 || stateCounter < 4 || cameraLockOverride)
    {
      position2[0] = x;
      position2[1] = y;
      // The offset is limited to length TileMap.ACCELERATION. It is first scaled by the limit and then
      // divided by its length, so the integer math keeps precision; for example (300, 400) with
      // length 500 and a limit of 250 becomes (150, 200).
      int length = Vec2Math.length(position2);
      // clamp the vector to the maximum length
      if (length > TileMap.ACCELERATION)
      {
        Vec2Math.scaleVector(position2, TileMap.ACCELERATION);
        Vec2Math.divideVector(position2, length);
      }
      cameraMoved = true;
    }
  }

  /**
   * Index 0 means no object and is ignored. Otherwise the index is appended to the slot's list,
   * the slot's count is advanced and the object's maxSpeed is set.
   */
  private static void addPuzzle(int objectIndex, int slot)
  {
    if (objectIndex != 0)
    {
      zOffsetValues[slot][(ppzOffsets[slot]++)] = objectIndex;
      objects[objectIndex].maxSpeed = 1605632;
    }
  }

  /**
   * Draws every action of the page in stored order, so later entries paint over earlier ones and
   * clip actions 210 and 211 affect every draw that follows them.
   */
  static void drawPuzzle(int page)
  {
    for (int i = 0; i < unsolvedPuzzleActions[page].length; i++)
    {
      if (unsolvedPuzzleActions[page][i] == null)
        continue;
      short[] action = unsolvedPuzzleActions[page][i];
      boolean draw;
      // In the normal pass an action is drawn when it is not hidden, when it is a 207 switch whose
      // action[6] differs from the sequenceId of puzzleSolutionSounds[action[18]], or when it is a
      // 204 text linked to such a switch. Other actions fall through to false. In the hidden pass
      // only hidden actions are drawn, so a hidden mismatched switch appears in both passes.
      check:
      {
        if (!drawHiddenOnly)
        {
          if (!hasUnlockFlag(action) || action[0] == 207 && action[6] != puzzleSolutionSounds[action[18]].sequenceId)
          {
            draw = true;
            break check;
          }
          if (action[0] == 204)
          {
            // a text linked to a switch whose state does not match is drawn as well
            short linkedId = action[20];
            boolean linkedStateMismatch = false;
            if (linkedId != -1)
            {
              // Takes the first entry on the page whose id equals the link; a link with no match
              // leaves the text hidden.
              for (int k = 0; k < unsolvedPuzzleActions[page].length; k++)
              {
                if (linkedId == unsolvedPuzzleActions[page][k][1])
                {
                  linkedStateMismatch = unsolvedPuzzleActions[page][k][0] == 207 && unsolvedPuzzleActions[page][k][6] != puzzleSolutionSounds[unsolvedPuzzleActions[page][k][18]].sequenceId;
                  break;
                }
              }
            }
            if (linkedStateMismatch)
            {
              draw = true;
              break check;
            }
          }
        }
        draw = drawHiddenOnly && hasUnlockFlag(action);
      }
      if (!draw)
        continue;
      switch (action[0])
      {
      case 201:
      {
        short left = action[2];
        short top = action[3];
        short width = action[5];
        short height = action[6];
        // Packs three 0 to 255 channel values into an opaque RGB fill.
        int color = (action[7] & 0xFF) << 16 | (action[8] & 0xFF) << 8 | action[9] & 0xFF;
        currentGraphics.setColor(color);
        fillRectClipped(currentGraphics, left, top, width, height);
        break;
      }
      case 202:
      {
        // Nothing is drawn when the flag in action[11] is 0 or the alpha in action[7] is 0.
        if (action[11] == 0)
          break;
        short left = action[2];
        short top = action[3];
        short width = action[5];
        short height = action[6];
        int red = action[8] & 0xFF;
        int green = action[9] & 0xFF;
        int blue = action[10] & 0xFF;
        int alpha = action[7] & 0xFF;
        if (alpha == 0)
          break;
        int color = alpha << 24 | red << 16 | green << 8 | blue;
        // While ObjectShown is set and the game was not suspended, the fill is repeated inside
        // each enabled viewBounds rectangle, last row first, and the caller's clip is saved and
        // restored afterwards. Opaque colours go through fillRectClipped and translucent ones through
        // setFillColor and drawTiledBackground.
        if ((ObjectShown) && (!wasSuspended))
        {
          int clipX = getClipX(currentGraphics);
          int clipY = getClipY(currentGraphics);
          int clipWidth = getClipWidth(currentGraphics);
          int clipHeight = getClipHeight(currentGraphics);
          if (alpha == 255)
          {
            currentGraphics.setColor(color);
            for (int v = viewBounds.length - 1; v >= 0; v--)
              if (viewBounds[v][4] != 0)
              {
                fillRect(currentGraphics, viewBounds[v][0], viewBounds[v][1], viewBounds[v][2], viewBounds[v][3]);
                fillRectClipped(currentGraphics, left, top, width, height);
              }
          }
          else
          {
            setFillColor(color);
            for (int v = viewBounds.length - 1; v >= 0; v--)
              if (viewBounds[v][4] != 0)
              {
                fillRect(currentGraphics, viewBounds[v][0], viewBounds[v][1], viewBounds[v][2], viewBounds[v][3]);
                drawTiledBackground(currentGraphics, left, top, width, height);
              }
          }
          fillRect(currentGraphics, clipX, clipY, clipWidth, clipHeight);
        }
        else if (alpha == 255)
        {
          currentGraphics.setColor(color);
          fillRectClipped(currentGraphics, left, top, width, height);
        }
        else
        {
          setFillColor(color);
          drawTiledBackground(currentGraphics, left, top, width, height);
        }
        break;
      }
      case 203:
      {
        short left = action[2];
        short top = action[3];
        short width = action[5];
        short height = action[6];
        int startAlpha = action[9] & 0xFF;
        int firstColor = (action[10] & 0xFF) << 16 | startAlpha << 24 | (action[11] & 0xFF) << 8 | action[12] & 0xFF;
        int endAlpha = action[13] & 0xFF;
        int color = (action[14] & 0xFF) << 16 | endAlpha << 24 | (action[15] & 0xFF) << 8 | action[16] & 0xFF;
        int direction = 16;
        // action[8] values 0 to 3 map to direction codes 16, 32, 4 and 8, and unknown values keep
        // 16. Codes 16 and 32 change colour from row to row, while codes 4 and 8 change it from
        // column to column.
        switch (action[8])
        {
        case 0:
          direction = 16;
          break;
        case 1:
          direction = 32;
          break;
        case 2:
          direction = 4;
          break;
        case 3:
          direction = 8;
          break;
        default:
          break;
        }
        // Fully opaque gradients are handed to drawGradient; only translucent ones are built pixel by
        // pixel below.
        if ((startAlpha == 255) && (endAlpha == 255))
        {
          drawGradient(currentGraphics, left, top, width, height, firstColor, color, direction);
          break;
        }
        // translucent gradient: fill the pixel buffer line by line, then blit it in strips
        short length;
        int steps;
        // length is the extent of one uniform line and steps is the number of lines that change
        // colour. For codes 16 and 32 the lines are rows of width pixels; for 4 and 8 they are
        // columns of height pixels.
        if (direction != 16 && direction != 32)
        {
          length = height;
          steps = width;
        }
        else
        {
          length = width;
          steps = height;
        }
        int lastColor;
        // Codes 32 and 8 run from the first colour to the second, while codes 4 and 16 start at
        // the second colour and end at the first.
        if (direction != 4 && direction != 16)
        {
          lastColor = color;
          color = firstColor;
        }
        else
        {
          lastColor = firstColor;
        }
        int[] buffer = SpriteRenderer.acquireBuffer((int[]) null);
        int lineLength;
        // Limits each line so that steps lines fit in the shared pixel buffer. For example, a
        // 4096-pixel buffer with 40 rows and width 200 gives min(200, 102) = 102, so the fill is
        // drawn as strips 102 and 98 wide.
        if (length < buffer.length / steps)
          lineLength = length;
        else
          lineLength = buffer.length / steps;
        int alpha0 = color >>> 24;
        int red0 = color >> 16 & 0xFF;
        int green0 = color >> 8 & 0xFF;
        int blue0 = color & 0xFF;
        int red1 = lastColor >> 16 & 0xFF;
        int green1 = lastColor >> 8 & 0xFF;
        int blue1 = lastColor & 0xFF;
        // Dividing by steps - 1 makes the last line land on the end colour. For example, red 0 to
        // 255 over 3 lines uses a step of 127.5 in 16.16 and yields 0, 127 and 255.
        steps--;
        int alphaStep = ((lastColor >>> 24) - alpha0 << 16) / steps;
        int redStep = (red1 - red0 << 16) / steps;
        int greenStep = (green1 - green0 << 16) / steps;
        int blueStep = (blue1 - blue0 << 16) / steps;
        int stepCount = steps + 1;
        int alpha = alpha0 << 16;
        int red = red0 << 16;
        int green = green0 << 16;
        int blue = blue0 << 16;
        int rowSkip;
        short stride;
        // For row gradients the pixels are written one after another, one row per line. For column
        // gradients the pixels are written down a column at stride width, and rowSkip then returns
        // to the top of the next column.
        if (direction != 4 && direction != 8)
        {
          stride = 1;
          rowSkip = 0;
        }
        else
        {
          rowSkip = -(width * lineLength) + 1;
          stride = width;
        }
        int index = 0;
        int step = 0;
        while (step < stepCount)
        {
          int n = lineLength;
          while (--n >= 0)
          {
            buffer[index] = color;
            index += stride;
          }
          alpha += alphaStep;
          red += redStep;
          green += greenStep;
          blue += blueStep;
          // Repacks the four 16.16 channel accumulators into one ARGB pixel for the next line.
          color = blue >> 16 & 0xFF | (alpha << 8 & ~0xFFFFFF | 0xFF0000 & red | green >> 8 & 0xFF00);
          step++;
          index += rowSkip;
        }
        // Row gradients are blitted in side-by-side strips lineLength wide at full height; column
        // gradients are blitted in stacked strips lineLength tall at full width.
        if (direction != 4 && direction != 8)
        {
          if (direction != 16 && direction != 32)
            break;
          int remaining = length;
          int drawX = left;
          while (remaining > 0)
          {
            drawPixels(currentGraphics, buffer, 0, lineLength, drawX, top, lineLength < remaining ? lineLength : remaining, height, true, true, 0, -1, true);
            remaining -= lineLength;
            drawX += lineLength;
          }
          break;
        }
        int remaining = length;
        int drawY = top;
        while (remaining > 0)
        {
          drawPixels(currentGraphics, buffer, 0, width, left, drawY, width, lineLength < remaining ? lineLength : remaining, true, true, 0, -1, true);
          remaining -= lineLength;
          drawY += lineLength;
        }
        break;
      }
      case 204:
      {
        // Text is drawn only while updateFontFlag is set or after a suspension.
        if ((!updateFontFlag) && (!wasSuspended))
          break;
        short textSource = action[17];
        // source 1 blinks every 512 ms
        if ((System.currentTimeMillis() & 0x200L) == 0L && textSource == 1 || action[19] == 0)
          break;
        short sheetIndex = action[18];
        int x = action[2];
        int y = action[3];
        short width = action[5];
        short height = action[6];
        // Text actions number their fonts from 0 while bossSprites2 is used from index 1.
        int fontIndex = action[7] + 1;
        short stringId = action[8];
        short palette = action[10];
        short anchor = action[9];
        short extraSpacing = action[11];
        short extraLineHeight = action[12];
        short linkedId = action[20];
        // Anchor bit 0x1 moves x to the box centre and 0x8 to its right edge; 0x2 and 0x20 do the
        // same for y. For example, x 10 with width 100 and bit 0x1 becomes 60.
        if ((anchor & 0x1) == 1)
          x += (width >> 1);
        else if ((anchor & 0x8) == 8)
          x += width;
        if ((anchor & 0x2) == 2)
          y += (height >> 1);
        else if ((anchor & 0x20) == 32)
          y += height;
        String str = null;
        // Sources 0 and 1 read the string table by action[8], sources 2 to 27 take a preset text,
        // and source 14 draws null. Source 26 is set after the switch.
        switch (textSource)
        {
        case 0:
        case 1:
          str = formatItemName(stringId);
          break;
        case 2:
          str = presetText2;
          break;
        case 3:
          str = presetText3;
          break;
        case 4:
          str = presetText4;
          break;
        case 5:
          str = presetText5;
          break;
        case 6:
          str = presetText6;
          break;
        case 7:
          str = presetText7;
          break;
        case 8:
          str = presetText8;
          break;
        case 9:
          str = presetText9;
          break;
        case 10:
          str = presetText10;
          break;
        case 11:
          str = presetText11;
          break;
        case 12:
          str = presetText12;
          break;
        case 13:
          str = presetText13;
          break;
        case 14:
          str = null;
          break;
        case 15:
          str = presetText15;
          break;
        case 16:
          str = presetText16;
          break;
        case 17:
          str = presetText17;
          break;
        case 18:
          str = presetText18;
          break;
        case 19:
          str = presetText19;
          break;
        case 20:
          str = presetText20;
          break;
        case 21:
          str = presetText21;
          break;
        case 22:
          str = presetText22;
          break;
        case 23:
          str = presetText23;
          break;
        case 24:
          str = presetText24;
          break;
        case 25:
          str = presetText25;
          break;
        case 27:
          str = presetText27;
          break;
        }
        if (textSource == 26)
          str = presetText26;
        // The font's spacing and line height are saved, recomputed, raised by 2 in timerState 8 or
        // 16 and by the action's extras, then restored after drawing so later users of the font
        // see the original metrics.
        int charSpacing = bossSprites2[fontIndex].getCharSpacing();
        int lineHeight = bossSprites2[fontIndex].getLineHeight();
        bossSprites2[fontIndex].computeLineHeight();
        bossSprites2[fontIndex].resetCharSpacing();
        int newSpacing = bossSprites2[fontIndex].getCharSpacing();
        int newLineHeight = bossSprites2[fontIndex].getLineHeight();
        if (timerState == 8)
          newSpacing += 2;
        if (timerState == 16)
          newLineHeight += 2;
        bossSprites2[fontIndex].setCharSpacing(newSpacing + extraSpacing);
        bossSprites2[fontIndex].baseLineHeight = (newLineHeight + extraLineHeight);
        // Palette -2 gives a pulsing alpha whose phase advances 16384 per 2000 units of
        // animationTimer, clamped to 0..255. A linked entry whose level, taken from levelsInfo at
        // that entry's action[18], is in state 1, 2 or 3 forces the alpha to 0. Any other value
        // selects that palette layer directly.
        if (palette == -2)
        {
          // pulsing fade, switched off while the linked level is in state 1, 2 or 3
          int phase = (animationTimer << 14) / 2000;
          int fade = 255 - ((8192 - sineFixed(GameEngine.FIX_QUARTER - phase) / 2) * 11 >> 10);
          if (fade < 0)
            fade = 0;
          else if (fade > 255)
            fade = 255;
          if (linkedId != -1)
            for (int k = 0; k < unsolvedPuzzleActions[page].length; k++)
            {
              if (unsolvedPuzzleActions[page][k][1] != linkedId)
                continue;
              short levelIndex = unsolvedPuzzleActions[page][k][18];
              int levelState = levelsInfo[levelIndex][4];
              if (levelState != 2 && levelState != 1 && levelState != 3)
                break;
              fade = 0;
              break;
            }
          bossSprites2[fontIndex].applyAlpha(fade);
        }
        else
        {
          bossSprites2[fontIndex].setCurrentLayer(palette);
        }
        bossSprites2[fontIndex].drawWrappedText(currentGraphics, str, spriteSheets[sheetIndex], x, y, 0, -1, anchor, -1, false);
        bossSprites2[fontIndex].setCharSpacing(charSpacing);
        bossSprites2[fontIndex].baseLineHeight = lineHeight;
        break;
      }
      case 205:
        // On page 12, after an interaction or once puzzle1Solved is set, records with action[6] of
        // 0 or 1 draw with effect 9 cleared. The flag is set again afterwards when bit 0x200,
        // which is 1 << 9, is still present in effectMask.
        if (((interactionPressed) || (puzzle1Solved)) && (page == 12))
        {
          switch (action[6])
          {
          case 1:
          case 0:
            clearEffectFlag(9, false);
            effectParams[9][1] = -1;
            break;
          }
        }
        drawRecord(page, action, 0, 0, false);
        if ((effectMask & 0x200) != 0)
        {
          unsetEffectFlag(9, false);
        }
        break;
      case 206:
        drawLayers();
        break;
      case 207:
        // Same effect-9 handling as type 205, applied here to switches whose action[6] is 0, 2, 4
        // or 6.
        if (((interactionPressed) || (puzzle1Solved)) && (page == 12))
        {
          switch (action[6])
          {
          case 0:
          case 2:
          case 4:
          case 6:
            clearEffectFlag(9, false);
            effectParams[9][1] = -1;
            break;
          }
        }
        applyUnitCommand(action, 0, 0);
        if ((effectMask & 0x200) != 0)
        {
          unsetEffectFlag(9, false);
        }
        break;
      case 208:
        drawLayers();
        break;
      case 209:
        drawLayers();
        break;
      case 210:
      {
        short left = action[2];
        short top = action[3];
        // The clip size is read from elements 6 and 7, not from 5 and 6 as the drawing types use.
        short width = action[6];
        short height = action[7];
        fillRect(currentGraphics, left, top, width, height);
        break;
      }
      case 211:
        // Restores the clip to the full 400 by 240 screen.
        fillRect(currentGraphics, 0, 0, 400, 240);
        break;
      case 212:
      {
        // Image 2 is offset by flagA, and when it becomes 9 it is shifted 300 pixels left. Image
        // 10 is replaced by 11, 12 or 13 when timerState is 2, 4 or 3.
        int image = action[5];
        int offsetX = 0;
        if (image == 2)
        {
          image += flagA;
          if (image == 9)
            offsetX = -300;
        }
        else if (image == 10)
        {
          if (timerState == 2)
          {
            image = 11;
            offsetX = 0;
          }
          else if (timerState == 4)
          {
            image = 12;
            offsetX = 0;
          }
          else if (timerState == 3)
          {
            image = 13;
            offsetX = 0;
          }
        }
        // backgroundImage is reloaded only when the id changes and is not 9, and id 0 is loaded
        // only when arrayIndex2 is 29. The old reference is dropped and gc runs before decoding,
        // so the previous image can be collected first.
        if ((currentLevel != image) && (image != 9))
          if ((arrayIndex2 == 29) || (image != 0))
          {
            currentLevel = image;
            Image previousImage = backgroundImage;
            backgroundImage = null;
            openSound("/6");
            System.gc();
            byte[] data = fixedSlot(currentLevel);
            backgroundImage = Image.fromBytes(data, 0, data.length);
            syncResource();
          }
        // Image 9 is decoded once into its own field and kept; anchor 20 is the MIDP TOP|LEFT
        // combination.
        if (image == 9)
        {
          if (imgTimer7 == null)
          {
            openSound("/6");
            byte[] data = fixedSlot(9);
            imgTimer7 = Image.fromBytes(data, 0, data.length);
            syncResource();
          }
          drawImageTiled(currentGraphics, imgTimer7, offsetX + action[2], action[3], 20, false);
        }
        else if (image == 0)
        {
          // Outside arrayIndex2 29, image 0 draws puzzle1SolvedBmp instead of the loaded
          // background.
          if (arrayIndex2 != 29)
            drawImageTiled(currentGraphics, puzzle1SolvedBmp, offsetX + action[2], action[3], 20, false);
          else
            drawImageTiled(currentGraphics, backgroundImage, offsetX + action[2], action[3], 20, false);
        }
        else
          drawImageTiled(currentGraphics, backgroundImage, offsetX + action[2], action[3], 20, false);
        break;
      }
      case 213:
      {
        short nameId = action[5];
        short spriteIndex = action[6];
        short frame = action[7];
        short iconPalette = action[8];
        short requiredCount = action[9];
        short recordIndex = action[10];
        short recordFormat = action[11];
        short unlocked = action[12];
        short status = action[13];
        short drawX = action[2];
        int drawY = action[3];
        // Tiles beyond the 400-pixel screen width are skipped.
        if (drawX <= 400)
        {
          SpriteRenderer icon = spriteRendererObjects[spriteIndex];
          Graphics graphics = currentGraphics;
          // A tile stays locked while spawnTimer is below its required count. The frame is 17 when
          // locked, 14 when not unlocked and 9 otherwise, and the name above it uses palette 15, 9
          // or 11 to match.
          boolean locked = spawnTimer < requiredCount;
          if (locked)
            spriteRendererObjects[58].drawItemTransformed(graphics, 17, drawX, drawY, 0, 0, 0);
          else if (unlocked == 0)
            spriteRendererObjects[58].drawItemTransformed(graphics, 14, drawX, drawY, 0, 0, 0);
          else
            spriteRendererObjects[58].drawItemTransformed(graphics, 9, drawX, drawY, 0, 0, 0);
          if (locked)
            bossSprites2[1].setCurrentLayer(15);
          else if (unlocked == 1)
            bossSprites2[1].setCurrentLayer(9);
          else
            bossSprites2[1].setCurrentLayer(11);
          bossSprites2[1].drawTextAt(graphics, formatItemName(nameId), drawX, drawY - 26, 3);
          // The icon, with an underlay chosen by difficulty, is drawn for locked tiles, for tiles
          // not yet unlocked, and for status 2 outside difficulty 3. The icon's palette is swapped
          // only for the draw and then restored.
          if (unlocked == 0 || status == 2 && difficulty != 3 || locked)
          {
            if (!locked && (status != 2 || unlocked == 0) && difficulty == 0)
              spriteRendererObjects[39].drawItemTransformed(graphics, 38, action[2], action[3] - 1, 0, 0, 0);
            else if (difficulty == 1)
              spriteRendererObjects[39].drawItemTransformed(graphics, 6, action[2], action[3] - 1, 0, 0, 0);
            int previousLayer = icon.getCurrentLayer();
            icon.setCurrentLayer(iconPalette);
            icon.drawItemTransformed(graphics, frame, drawX, drawY - 1, 0, 0, 0);
            icon.setCurrentLayer(previousLayer);
          }
          // A locked tile shows the required-count hint when hintState is 0 and the lock overlay,
          // then ends without any status or value text.
          if (locked)
          {
            if (hintState == 0)
            {
              bossSprites2[1].setCurrentLayer(15);
              String str = formatString(formatItemName(626), new String[] { Integer.toString(requiredCount) });
              SpriteRenderer font = bossSprites2[1];
              drawY += 27;
              font.drawTextAt(graphics, str, drawX, drawY, 3);
            }
            spriteRendererObjects[58].drawItemTransformed(graphics, 8, action[2], action[3], 0, 0, 0);
            break;
          }
          // Status 1 or 2 shows a fixed label unless difficulty is 3. Otherwise the stored value
          // is shown, formatted as primary when action[11] is 0 and as secondary otherwise.
          if (status != 0 && difficulty != 3)
          {
            if (status == 1)
              bossSprites2[1].drawTextAt(graphics, formatItemName(627), drawX, drawY + 26, 3);
            else if (status == 2)
              bossSprites2[1].drawTextAt(graphics, formatItemName(628), drawX, drawY + 26, 3);
          }
          else
          {
            int textPalette;
            if (unlocked == 1)
              textPalette = 9;
            else
              textPalette = 11;
            bossSprites2[1].setCurrentLayer(textPalette);
            String str = recordFormat == 0 ? formatEscape(recordValues[recordIndex], textPalette, 0) : buildEscapeString(recordValues[recordIndex], textPalette, 0);
            bossSprites2[1].drawTextAt(graphics, str, drawX, drawY + 28, 3);
          }
          // Unlocked tiles get an extra centre label in font 2 with palette 13, whose previous
          // layer is restored afterwards.
          if (unlocked == 1)
          {
            int previousLayer = bossSprites2[2].getCurrentLayer();
            bossSprites2[2].setCurrentLayer(13);
            if (status != 0 && difficulty != 3)
            {
              if (status == 1)
                bossSprites2[2].drawTextAt(graphics, formatItemName(504), drawX, drawY, 3);
            }
            else
            {
              bossSprites2[2].drawTextAt(graphics, formatItemName(503), drawX, drawY, 3);
            }
            bossSprites2[2].setCurrentLayer(previousLayer);
          }
          if (difficulty != 3 && status == 2)
            spriteRendererObjects[58].drawItemTransformed(graphics, 25, drawX, drawY, 0, 0, 0);
        }
        break;
      }
      default:
        break;
      }
    }
  }

  // Tells whether the offset lies in front within the given distance band and lateral range,
  // seen along the current heading.
  private static boolean isInViewCone(int dx, int dy)
  {
    int sine = sineFixed(currentZone);
    int heading = currentZone;
    int cosine = sineFixed(GameEngine.FIX_QUARTER - heading);
    // Rotates the offset into the heading's frame using Q14 sine and cosine; adding 8192 before
    // the 14-bit shift rounds each product to the nearest value.
    int forward = -((int) ((long) dx * sine + 8192L >> 14) + (int) ((long) dy * cosine + 8192L >> 14));
    int side = (int) ((long) dy * sine + 8192L >> 14) + (int) ((long) dx * -cosine + 8192L >> 14);
    // Forward distance must fall between 327680 and 6225920, and the lateral distance between
    // -983040 and 983040.
    return forward <= 6225920 && forward >= 327680 && (side < 0 ? -side : side) <= 983040;
  }

  private static void showText(int textId, int duration)
  {
    // Shows one gender-formatted string-table entry for the given duration, then posts event 38
    // with argument 5.
    setTexts(new String[] { fixGenderFormat(formatItemName(textId)) }, duration, 512);
    sendEvent(38, 5);
  }

  private static void activateLevelById(int id, int extra)
  {
    // Activates the first level whose column 5 equals id; when no level matches, nothing happens.
    for (int i = 0; i < levelsInfo.length; i++)
    {
      if (levelsInfo[i][5] == id)
      {
        initMenuRow(i);
        break;
      }
    }
  }
}
