/*
 * Draws one frame of the 400 by 240 screen from static state, using screenState to choose the
 * screen when gameMode3 is 1. The default branch repaints the background, using only the marked
 * layoutTable regions when it can. It then draws either the paused slot view or the play view:
 * object lists, focus and side markers, overlays, a rotated image built strip by strip into cached
 * pixel arrays, route, bonus and HUD layers. State 280 draws a progress bar with a drag highlight
 * and particles, and states 505 and 506 draw a timed full-screen fade. Most coordinates are
 * fixed-point with 14 fractional bits, rounded to pixels by adding 8192 and shifting right by 14.
 */
package com.solsatra.android.GAND.GloftMPL3.S400x240;

import javax.microedition.wrapper.Graphics;
import javax.microedition.wrapper.Image;

import java.lang.reflect.Array;


/**
 * Holds all render state in static fields and inherits the drawing helpers, lookup tables and
 * currentGraphics from GameEngine, so every value renderFrame reads must be set by other code
 * before a frame is drawn.
 */
public final class GameEngine2
    extends GameEngine
    implements FixedPointConstants, MathConstants, MapConstants, LayoutConstants
{

    /**
     * Every draw call goes to GameEngine.currentGraphics, which must be set before this runs. It
     * reads and writes only the static fields below, and the caches it keeps (the rotated strips,
     * forceFullRedraw, dirty) carry over to the next frame. Paused frames break out early, so the
     * later play-view layers and the HUD are not drawn on those frames.
     */
    private static void renderFrame()
    {
        // Only gameMode3 equal to 1 draws anything; any other value goes to the final else and
        // returns without drawing.
        if (gameMode3 == 1)
        {
            switch (screenState)
            {
                // The default case serves every screenState not listed below, including the play
                // states 508, 510, 513, 520, 521, 530, 580 and 620 that are tested inside it.
                default:
                    // A non-zero hitCount replaces the background with layout id 5 and drops any
                    // pending forced full redraw.
                    if (hitCount != 0)
                    {
                        drawPuzzle(5);
                        forceFullRedraw = false;
                    } else
                    {
                        Image image = images[1];
                        // A partial repaint needs all four conditions. The dirty flag must be set,
                        // the engine must not have just resumed from suspension, no full redraw
                        // may be forced, and the state must not be 580. If any of these fails, the
                        // whole background image is drawn instead.
                        if (dirty && !GameEngine.wasSuspended && !forceFullRedraw && screenState != 580)
                        {
                            // Redraw the background only inside the regions marked as changed
                            for (int i = layoutTable.length - 1; i >= 0; i--)
                            {
                                // Each layoutTable row is read as x, y, width, height and a flag
                                // in index 4. Only rows whose flag is non-zero are repainted.
                                int rect[] = layoutTable[i];
                                if (rect[4] != 0)
                                {
                                    if (rect[0] > 400)
                                    {
                                        rect[0] = rect[0];
                                        rect[2] = rect[2];
                                    }
                                    // Negative y values are clamped to 0 in the table itself, so
                                    // the change persists for later frames.
                                    if (rect[1] < 0)
                                    {
                                        rect[1] = 0;
                                    }
                                    // For each marked region, fillRect is called with its bounds
                                    // and then the background image is drawn at the origin, so
                                    // only those regions are refreshed.
                                    GameEngine.fillRect(GameEngine.currentGraphics, rect[0], rect[1], rect[2], rect[3]);
                                    GameEngine.drawImageTiled(GameEngine.currentGraphics, image, 0, 0, 20, false);
                                }
                            }

                            GameEngine.fillRect(GameEngine.currentGraphics, 0, 0, 400, 240);
                        } else
                        {
                            // The full background path also clears forceFullRedraw, so a forced
                            // redraw lasts exactly one frame.
                            GameEngine.drawImageTiled(GameEngine.currentGraphics, image, 0, 0, 20, false);
                            forceFullRedraw = false;
                        }
                    }
                    // The paused view draws the slot sprites and the menu, then breaks out of the
                    // switch, which skips every later layer, including the HUD calls at the end of
                    // the play view.
                    if (isPaused)
                    {
                        // A slotStates value of -1 for the paused side suppresses the band from y
                        // 55 with height 185.
                        if (slotStates[pausedSide] != -1)
                        {
                            GameEngine.fillRect(GameEngine.currentGraphics, 0, 55, 400, 185);
                        }
                        // Only the 16 slots whose slotLocks entry is set are drawn. Each slot gets
                        // its own timer, Quaternion and values at the same index j.
                        for (int j = 0; j < 16; j++)
                        {
                            if (slotLocks[j])
                            {
                                // matrixA holds x and y, and slotValues holds a third value, all
                                // in 14-bit fixed point. Adding 8192 before the shift rounds to
                                // the nearest pixel: 40960, which is 2.5, becomes 3.
                                spriteRenderer.drawBall(GameEngine.currentGraphics, matrixA[j][0] + 8192 >> 14, matrixA[j][1] + 8192 >> 14, slotValues[j] + 8192 >> 14, j, slotTimers2[j], buttons[j], false);
                            }
                        }

                        GameEngine.fillRect(GameEngine.currentGraphics, 0, 0, 400, 240);
                        // menuId -1 means no menu layer is drawn over the paused slots.
                        if (menuId != -1)
                        {
                            drawPuzzle(menuId);
                        }
                        break;
                    } else
                    {
                        // The four slots of id 49 get alternating flags with argument 10: subState
                        // 0 gives 1, 0, 1, 0 and any other value gives 0, 1, 0, 1.
                        if (subState == 0)
                        {
                            setFrameValue(49, 0, 10, 1);
                            setFrameValue(49, 1, 10, 0);
                            setFrameValue(49, 2, 10, 1);
                            setFrameValue(49, 3, 10, 0);
                        } else
                        {
                            setFrameValue(49, 0, 10, 0);
                            setFrameValue(49, 1, 10, 1);
                            setFrameValue(49, 2, 10, 0);
                            setFrameValue(49, 3, 10, 1);
                        }
                        drawPuzzle(7);
                        // Layer 49 is added only on the key value 44, and never while menuId is
                        // 12, 13 or 81.
                        if (menuId != 13 && menuId != 12 && menuId != 81 && lastKey == 44)
                        {
                            drawPuzzle(49);
                        }
                        // The player chain is followed through parent links and stops at the first
                        // object above layer 15, so objects are updated only while the chain stays
                        // within layers up to 15.
                        for (GameObject obj = playerSprite; obj != null && obj.layer <= 15; obj = obj.parent)
                        {
                            obj.update();
                        }

                        // The wall list is walked through next links only while objects are on
                        // layer 27; the first object on another layer ends the walk, so the list
                        // must keep its layer-27 entries together from the head.
                        for (GameObject obj = GameObject.wallHead; obj != null && obj.layer == 27; obj = obj.next)
                        {
                            obj.update();
                        }

                        // The target list follows the same rule for layer 25.
                        for (GameObject obj = GameObject.targetHead; obj != null && obj.layer == 25; obj = obj.next)
                        {
                            obj.update();
                        }

                        // cursorLayer is updated only in state 510, although it is drawn below
                        // whenever overlayShown is set.
                        if (screenState == 510)
                        {
                            cursorLayer.update();
                        }
                        // State 580 skips the sprite renderer, the focus highlights and the
                        // overlays; it also disables the partial repaint and the route.
                        if (screenState != 580)
                        {
                            Graphics graphics = GameEngine.currentGraphics;
                            spriteRenderer.render(graphics);
                            // Highlights are drawn only when hasFocusSprite is set and defaultKey
                            // is positive. A highlight goes on every live object in the player
                            // chain whose layer equals defaultKey, so several objects can be
                            // marked in one frame.
                            if (hasFocusSprite && defaultKey > 0)
                            {
                                int focusColor = pulseColor(2640, 0xffffff, -1);
                                for (GameObject obj = playerSprite; obj != null && obj.layer <= 15; obj = obj.parent)
                                {
                                    if (!obj.done && defaultKey == obj.layer)
                                    {
                                        // The size argument is half of (HALF_COLLISION_RADIUS + 77824),
                                        // rounded. The value is shifted left 13 and then right 14
                                        // with 8192 added, so 81920 gives 40960. As in every
                                        // drawCell call here, screenY is passed before screenX.
                                        drawCell(graphics, obj.screenY, obj.screenX, (int) (((long) (TileMap.HALF_COLLISION_RADIUS + 77824) << 13) + 8192L >> 14), focusColor, 32768);
                                    }
                                }

                            }
                            // A negative overlayIndex means no overlay. Otherwise that overlay is
                            // drawn last in this block, on top of the sprites.
                            if (overlayIndex >= 0)
                            {
                                overlays[overlayIndex].render(graphics);
                            }
                        }
                        // The preview block draws the shaded frame, then positions the cursor
                        // owner, computes its track value and draws its preview, always in that
                        // order.
                        if (overlayShown && screenState != 513)
                        {
                            Graphics graphics = GameEngine.currentGraphics;
                            if (!gameOver && screenState != 513)
                            {
                                // The shade comes from the 2640 colour lookup with 0 and 0xffffff
                                // as its two colour arguments. The same value, with the top byte
                                // forced on, colours the cell in the narrow frame.
                                int shade = shadeColor(2640, 0, 0xffffff);
                                GameEngine.currentGraphics.setColor(shade);
                                // The narrow frame is used only when gameMode is 1 and flipped3 is
                                // set. With cameraOffset 0, left is 129 and right is 93, so the
                                // fill starts at x 93 with width 37 (the gap of 36 plus 1), and
                                // the cell sits at x 131.
                                if (gameMode == 1 && flipped3)
                                {
                                    int left = 400 - (271 - cameraOffset);
                                    int right = 400 - (307 - cameraOffset);
                                    int frameLeft = 400 - (271 - cameraOffset);
                                    int frameRight = 400 - (271 - cameraOffset);
                                    int cellX = 400 - (269 - cameraOffset);
                                    int clipX = left < right ? left : right;
                                    int clipWidth = left - right;
                                    if (clipWidth < 0)
                                    {
                                        clipWidth = -clipWidth;
                                    }
                                    clipWidth++;
                                    GameEngine.fillRect(GameEngine.currentGraphics, clipX, 56, clipWidth, 74);
                                    drawCell(graphics, cellX, 92, 589824, shade | 0xff000000, 24576);
                                    // frameLeft and frameRight are taken in min and max order
                                    // before drawSpan receives them, which also holds when the
                                    // two values are equal.
                                    int frameMin = frameLeft < frameRight ? frameLeft : frameRight;
                                    int frameMax = frameLeft > frameRight ? frameLeft : frameRight;
                                    GameEngine.drawSpan(GameEngine.currentGraphics, frameMin, 56, frameMax, 128);
                                    GameEngine.fillRect(GameEngine.currentGraphics, 0, 0, 400, 240);
                                } else
                                {
                                    // edgeB shifts the chosen constant left 13 and then twice
                                    // right 14 with rounding. With flipped3 false this gives 62,
                                    // so edgeB is 337 + cameraOffset while edgeA is 60 +
                                    // cameraOffset. With offset 0 the box starts at x 60 and is
                                    // 277 + 2 = 279 wide.
                                    int edgeA = 400 - (339 - cameraOffset) - 1;
                                    int edgeB = 400 - (((int) (((long) -(flipped3 ? -8863744 : -2015232) << 13) + 8192L >> 14) + 8192
                                            >> 14) - cameraOffset) - 1;
                                    int boxX = edgeA < edgeB ? edgeA : edgeB;
                                    int boxWidth = edgeA - edgeB;
                                    if (boxWidth < 0)
                                    {
                                        boxWidth = -boxWidth;
                                    }
                                    boxWidth += 2;
                                    GameEngine.drawRectClipped(GameEngine.currentGraphics, boxX, 22, boxWidth, 142);
                                }
                            }
                            // The owner must be given the cursor position before its track value
                            // is read and the preview is drawn. The track value's result is not
                            // used here.
                            cursorLayer.sprite.setPosition(cursorLayer.screenY, cursorLayer.screenX);
                            cursorLayer.sprite.update();
                            cursorLayer.sprite.paint(GameEngine.currentGraphics);
                        }
                        // The side marker appears only in gameMode 5, when the active side's slot
                        // state is -1 and canMove is set, and only in states 510, 520, 530 or 620.
                        if (gameMode == 5 && slotStates[activeSide] == -1 && canMove && (screenState == 520 || screenState == 530 || screenState == 620 || screenState == 510))
                        {
                            int markerColor = pulseColor(2640, -1, -16777216);
                            int markerY = 0;
                            int markerX;
                            // Side 0 takes its position from loader and side 1 from mainSprite. A
                            // null object or any other side leaves the marker at (0, 0).
                            if (activeSide == 0 && loader != null)
                            {
                                markerX = loader.screenY;
                                markerY = loader.screenX;
                            } else
                            if (activeSide == 1 && mainSprite != null)
                            {
                                markerX = mainSprite.screenY;
                                markerY = mainSprite.screenX;
                            } else
                            {
                                markerX = 0;
                            }
                            drawCell(GameEngine.currentGraphics, markerX, markerY, 147451, markerColor, 32768);
                        }
                        // The rotated image is drawn around an anchor taken from backdrop, pushed
                        // out along the angle by pointerReach[0]. Its pixels are rebuilt only when
                        // the angle or the facing changes.
                        if (menuRequested)
                        {
                            // 12288 is added to cameraAngle before any trig. The sum is also the
                            // cache key compared with lastAngle.
                            int angle = cameraAngle + 12288;
                            int center[] = {
                                backdrop.screenY, backdrop.screenX
                            };
                            // anchorPos is a shared array, so it is overwritten each frame with
                            // backdrop's screenY and screenX, in that order, before the offsets
                            // are added.
                            anchorPos[0] = center[0];
                            anchorPos[1] = center[1];
                            int anchorA[] = anchorPos;
                            anchorA[0] = anchorA[0];
                            int anchorB[] = anchorPos;
                            anchorB[1] = anchorB[1];
                            // Each offset is pointerReach[0] times the cosine or sine, rounded,
                            // divided by 17 and then rounded again from 14-bit to whole pixels.
                            // For example, with reach 2785280 and a cosine of 16384 the product
                            // gives 2785280, dividing by 17 gives 163840, and the anchor moves 10
                            // pixels.
                            int cosAngle = GameEngine.sineFixed(GameEngine.FIX_QUARTER - angle);
                            int offsetX = (int) ((long) pointerReach[0] * cosAngle + 8192L >> 14) / 17;
                            int sinAngle = GameEngine.sineFixed(angle);
                            int offsetY = (int) ((long) pointerReach[0] * sinAngle + 8192L >> 14) / 17;
                            int anchorX[] = anchorPos;
                            anchorX[0] = (offsetX + 8192 >> 14) + anchorX[0];
                            int anchorY[] = anchorPos;
                            anchorY[1] = (offsetY + 8192 >> 14) + anchorY[1];
                            if (screenState != 580)
                            {
                                Graphics graphics = GameEngine.currentGraphics;
                                // The anchor is converted to 14-bit form here and back to whole
                                // pixels at drawX and drawY, so the strips are placed on
                                // whole-pixel anchors.
                                int anchorFixedX = anchorPos[0] << 14;
                                int anchorFixedY = anchorPos[1] << 14;
                                int side = activeSide;
                                int facing;
                                // flipped2 picks facing 1 and otherwise facing 0. The facing
                                // selects the eventArgs source and is the second cache key.
                                if (flipped2)
                                {
                                    facing = 1;
                                } else
                                {
                                    facing = 0;
                                }
                                // Both strip arrays are allocated once, on first use, as
                                // int[23][256] and int[23][4]. They then persist across frames as
                                // the cache that the rebuild below refills.
                                if (rowPixels == null)
                                {
                                    int pixelDims[] = {
                                        23, 256
                                    };
                                    rowPixels = (int[][])Array.newInstance(int.class, pixelDims);
                                    int infoDims[] = {
                                        23, 4
                                    };
                                    rowInfo = (int[][])Array.newInstance(int.class, infoDims);
                                }
                                // Rebuild the rotated image strips only when the angle or facing changed
                                if (angle != lastAngle || facing != lastFacing)
                                {
                                    // The new keys are stored first, so the strips are not rebuilt
                                    // again on the next frame unless the angle or facing changes.
                                    lastAngle = angle;
                                    lastFacing = facing;
                                    // scaleX and scaleY are treated as half the source size,
                                    // because srcWidth and srcHeight below are twice these values.
                                    int width = scaleX;
                                    int height = scaleY;
                                    // sineFixed of the angle is used as the sine, and sineFixed of
                                    // QUARTER minus the angle as the cosine. Both are in 14-bit
                                    // form, so their products with pixel sizes are rounded back to
                                    // pixels.
                                    int sin = GameEngine.sineFixed(angle);
                                    int cos = GameEngine.sineFixed(GameEngine.FIX_QUARTER - angle);
                                    int widthSin = sin * width;
                                    int heightCos = cos * height;
                                    // spanA is |sin·width| + |cos·height| and spanB is |cos·width|
                                    // + |sin·height|: the two extents of a width by height box
                                    // turned by the angle. The larger extent is the one cut into
                                    // strips.
                                    int spanA = (widthSin < 0 ? -widthSin : widthSin) + (heightCos < 0 ? -heightCos : heightCos);
                                    int heightSin = sin * height;
                                    int widthCos = cos * width;
                                    int spanB = (widthCos < 0 ? -widthCos : widthCos) + (heightSin < 0 ? -heightSin : heightSin);
                                    int spanAInt = spanA + 8192 >> 14;
                                    int spanBInt = spanB + 8192 >> 14;
                                    int tileWidth;
                                    int tileHeight;
                                    int stepX;
                                    int stepY;
                                    // When spanA is at least spanB the strips are laid along
                                    // spanA. Each is |cos·height| wide, rounded and never below 8,
                                    // and tall enough to cover the turned box.
                                    if (spanA >= spanB)
                                    {
                                        int extent = cos * height;
                                        if (extent < 0)
                                        {
                                            extent = -extent;
                                        }
                                        extent += 8192;
                                        tileWidth = extent >> 14;
                                        if (tileWidth <= 8)
                                        {
                                            tileWidth = 8;
                                        }
                                        int crossA = sin * height;
                                        int crossB = cos * tileWidth;
                                        // The strip height is twice |cos·tileWidth| plus
                                        // |sin·height|, rounded, plus 2 pixels of margin so
                                        // neighbouring strips overlap rather than leave gaps.
                                        tileHeight = ((crossB < 0 ? -crossB : crossB) * 2 + (crossA < 0 ? -crossA : crossA) + 8192 >> 14) + 2;
                                        int fullTiles = spanAInt / tileWidth;
                                        // rowCount is the ceiling of spanAInt divided by
                                        // tileWidth. For example, a span of 50 with width 16 gives
                                        // 3 full strips plus one for the remainder of 2, so 4
                                        // strips.
                                        rowCount = (spanAInt % tileWidth == 0 ? 0 : 1) + fullTiles;
                                        // Consecutive strips step one tileWidth in x, with the
                                        // sign opposite to sin. The y step is minus cos/sin times
                                        // that x step, where cos/sin is a rounded 14-bit quotient,
                                        // so the strips march along the turned edge.
                                        stepX = (tileWidth << 14) * (-sin < 0 ? -1 : 1);
                                        stepY = (int) ((long) -((int) (((long) cos << 14 << 1) / sin + 1L) >> 1) * stepX + 8192L
                                                >> 14);
                                    } else
                                    {
                                        // The mirrored case cuts along spanB. The strip height
                                        // comes from |sin·height| with a minimum of 8, the width
                                        // covers the box, and the strips step one tileHeight in y
                                        // with an x step of minus sin/cos times it.
                                        int extent = sin * height;
                                        if (extent < 0)
                                        {
                                            extent = -extent;
                                        }
                                        extent += 8192;
                                        tileHeight = extent >> 14;
                                        if (tileHeight <= 8)
                                        {
                                            tileHeight = 8;
                                        }
                                        int crossA = cos * height;
                                        int crossB = sin * tileHeight;
                                        tileWidth = ((crossB < 0 ? -crossB : crossB) * 2 + (crossA < 0 ? -crossA : crossA) + 8192 >> 14) + 2;
                                        int fullTiles = spanBInt / tileHeight;
                                        rowCount = (spanBInt % tileHeight == 0 ? 0 : 1) + fullTiles;
                                        stepY = (cos < 0 ? -1 : 1) * (tileHeight << 14);
                                        stepX = (int) ((long) -((int) (((long) sin << 14 << 1) / cos + 1L) >> 1) * stepY + 8192L
                                                >> 14);
                                    }
                                    // levelFlags now points at the source pixels for this facing.
                                    // They are read at index x + y * srcWidth.
                                    levelFlags = eventArgs[facing];
                                    // The source is read as srcWidth by srcHeight pixels, and the
                                    // two sizes are also kept in 14-bit form to serve as bounds
                                    // for the crossing tests.
                                    int srcWidth = width << 1;
                                    int srcHeight = height << 1;
                                    int srcWidthFixed = srcWidth << 14;
                                    int srcHeightFixed = srcHeight << 14;
                                    // These are the source moves for one destination column (-sin,
                                    // cos) and one destination row (cos, sin). Each is doubled,
                                    // just as the source sizes are.
                                    int colStepX = -sin << 1;
                                    int rowStepX = cos << 1;
                                    int colStepY = cos << 1;
                                    int rowStepY = sin << 1;
                                    // Reciprocals of the steps; MAX_VALUE marks a zero step
                                    int invColStepX;
                                    // Each step gets a 14-bit reciprocal, used to solve at which
                                    // column or row a sample reaches a source edge. A zero step
                                    // gets Integer.MAX_VALUE, which selects the branch that
                                    // ignores that axis.
                                    if (colStepX == 0)
                                    {
                                        invColStepX = Integer.MAX_VALUE;
                                    } else
                                    {
                                        // 536870912 is 1 << 29. Dividing by the step, adding 1 and
                                        // halving gives 2^28 / step, rounded, which is the
                                        // reciprocal in 14-bit form. A step of 32768 (2.0) gives
                                        // (16384 + 1) >> 1 = 8192, which is 0.5.
                                        invColStepX = (int) (536870912L / colStepX + 1L) >> 1;
                                    }
                                    int invColStepY;
                                    if (colStepY == 0)
                                    {
                                        invColStepY = Integer.MAX_VALUE;
                                    } else
                                    {
                                        invColStepY = (int) (536870912L / colStepY + 1L) >> 1;
                                    }
                                    int invRowStepX;
                                    if (rowStepX == 0)
                                    {
                                        invRowStepX = Integer.MAX_VALUE;
                                    } else
                                    {
                                        invRowStepX = (int) (536870912L / rowStepX + 1L) >> 1;
                                    }
                                    int invRowStepY;
                                    if (rowStepY == 0)
                                    {
                                        invRowStepY = Integer.MAX_VALUE;
                                    } else
                                    {
                                        invRowStepY = (int) (536870912L / rowStepY + 1L) >> 1;
                                    }
                                    // The first strip is placed so the strips are centred on the
                                    // anchor: half a strip back in each axis, adjusted by half a
                                    // column step.
                                    int originX = -(tileWidth << 14) / 2 + colStepX / 2;
                                    int negHalfHeight = -(tileHeight << 14) / 2;
                                    int originY = rowStepX / 2 + negHalfHeight;
                                    // yOffset adds half of (srcHeight - 2) to every source y, in
                                    // 14-bit form. No matching x offset is added.
                                    int yOffset = (srcHeight - 2 << 14) / 2;
                                    int lastCol = tileWidth - 1;
                                    int lastRow = tileHeight - 1;
                                    // Each strip gets its offset and size recorded, then its
                                    // pixels filled from the bottom-right corner backwards. The
                                    // origin then advances by stepX and stepY for the next strip.
                                    for (int tile = 0; tile < rowCount; tile++)
                                    {
                                        // The stored offsets are rounded pixels relative to the
                                        // anchor, and the size is the same for every strip in one
                                        // rebuild.
                                        rowInfo[tile][0] = originX + 8192 >> 14;
                                        rowInfo[tile][1] = originY + 8192 >> 14;
                                        rowInfo[tile][2] = tileWidth;
                                        rowInfo[tile][3] = tileHeight;
                                        // The corner one past the strip's bottom-right, in 14-bit
                                        // form, is turned by the column and row steps to find the
                                        // matching source position. A destination column c then
                                        // samples at src - (tileWidth - c)·step.
                                        int cornerX = rowInfo[tile][0] + rowInfo[tile][2] << 14;
                                        int cornerY = rowInfo[tile][1] + rowInfo[tile][3] << 14;
                                        // rowBase starts at the last row of the strip, because
                                        // rows are filled from the bottom up.
                                        int rowBase = (tileHeight - 1) * tileWidth;
                                        int pixels[] = rowPixels[tile];
                                        int srcX = (int) ((long) cornerX * colStepX + 8192L >> 14)
                                                + (int) ((long) cornerY * rowStepX + 8192L >> 14);
                                        int srcY = (int) ((long) cornerX * colStepY + 8192L >> 14)
                                                + (int) ((long) cornerY * rowStepY + 8192L >> 14) + yOffset;
                                        // Wide strips are filled row by row and tall strips column
                                        // by column, so each inner run follows the longer side.
                                        if (tileWidth > tileHeight)
                                        {
                                            // Sample row by row, clipping each row to the source image
                                            int row = tileHeight - 1;
                                            while (row >= 0)
                                            {
                                                // first starts one past the last column, as a marker
                                                // that no valid column has been found yet. lastCol +
                                                // 1 is also the value used below to mark an empty
                                                // row.
                                                int first = lastCol + 1;
                                                int entry;
                                                int last;
                                                // When the column step has no x part, x is the same
                                                // along the whole row, so only the y crossings are
                                                // solved. The row counts only if that fixed x lies
                                                // inside the source.
                                                if (invColStepX == Integer.MAX_VALUE)
                                                {
                                                    // entry and last are the columns where the sample's
                                                    // y reaches 2 and srcHeight - 2. 32768 is 2.0 in
                                                    // 14-bit form, so sampling keeps a two-pixel margin,
                                                    // and the column is tileWidth plus (bound - srcY)
                                                    // times the reciprocal.
                                                    entry = (int) (((long) (32768 - srcY) * invColStepY + 8192L >> 14) + 8192L >> 14)
                                                            + tileWidth;
                                                    last = (int) (((long) (srcHeightFixed - 32768 - srcY) * invColStepY + 8192L >> 14) + 8192L
                                                            >> 14) + tileWidth;
                                                    // A crossing counts only if the other coordinate at
                                                    // that column is inside the source. first takes the
                                                    // smallest counting crossing, never below 0.
                                                    int xAtEntry = srcX - (tileWidth - entry) * colStepX >> 14;
                                                    if (xAtEntry >= 0 && xAtEntry < srcWidth)
                                                    {
                                                        if (entry < first)
                                                        {
                                                            if (entry > 0)
                                                            {
                                                                first = entry;
                                                            } else
                                                            {
                                                                first = 0;
                                                            }
                                                        }
                                                        // A counting entry is capped at lastCol. A negative
                                                        // one becomes -1, which means no start was found.
                                                        if (entry >= 0)
                                                        {
                                                            if (entry >= lastCol)
                                                            {
                                                                entry = lastCol;
                                                            }
                                                        } else
                                                        {
                                                            entry = -1;
                                                        }
                                                    } else
                                                    {
                                                        entry = -1;
                                                    }
                                                    // If the far crossing does not count or comes before
                                                    // entry, last falls back to entry, which may be -1.
                                                    // In that case the check further down empties the
                                                    // row.
                                                    int xAtLast = srcX - (tileWidth - last) * colStepX >> 14;
                                                    if (xAtLast >= 0 && xAtLast < srcWidth)
                                                    {
                                                        if (last < first)
                                                        {
                                                            first = last > 0 ? last : 0;
                                                        }
                                                        if (last > entry)
                                                        {
                                                            if (last >= lastCol)
                                                            {
                                                                last = lastCol;
                                                            }
                                                        } else
                                                        {
                                                            last = entry;
                                                        }
                                                    } else
                                                    {
                                                        last = entry;
                                                    }
                                                } else
                                                if (invColStepY != Integer.MAX_VALUE)
                                                {
                                                    // With both steps non-zero, all four crossings are
                                                    // solved: x reaching 2 and srcWidth - 2, and y
                                                    // reaching 2 and srcHeight - 2. The valid run is the
                                                    // span between the smallest and the largest crossing
                                                    // whose other coordinate is inside the source.
                                                    int xEntry = (int) (((long) (32768 - srcX) * invColStepX + 8192L >> 14) + 8192L
                                                            >> 14) + tileWidth;
                                                    int xExit = (int) (((long) (srcWidthFixed - 32768 - srcX) * invColStepX + 8192L >> 14)
                                                            + 8192L >> 14) + tileWidth;
                                                    int yEntry = (int) (((long) (32768 - srcY) * invColStepY + 8192L >> 14) + 8192L
                                                            >> 14) + tileWidth;
                                                    last = (int) (((long) (srcHeightFixed - 32768 - srcY) * invColStepY + 8192L >> 14) + 8192L
                                                            >> 14) + tileWidth;
                                                    // xEntry counts only if y at that column is inside
                                                    // the source. It can lower first and is capped at
                                                    // lastCol, or becomes -1.
                                                    int yAtXEntry = srcY - (tileWidth - xEntry) * colStepY >> 14;
                                                    if (yAtXEntry >= 0 && yAtXEntry < srcHeight)
                                                    {
                                                        if (xEntry < first)
                                                        {
                                                            if (xEntry > 0)
                                                            {
                                                                first = xEntry;
                                                            } else
                                                            {
                                                                first = 0;
                                                            }
                                                        }
                                                        if (xEntry >= 0)
                                                        {
                                                            if (xEntry >= lastCol)
                                                            {
                                                                xEntry = lastCol;
                                                            }
                                                        } else
                                                        {
                                                            xEntry = -1;
                                                        }
                                                    } else
                                                    {
                                                        xEntry = -1;
                                                    }
                                                    // xExit is kept only past xEntry and otherwise falls
                                                    // back to it, so xExit tracks the largest counting
                                                    // crossing so far.
                                                    int yAtXExit = srcY - (tileWidth - xExit) * colStepY >> 14;
                                                    if (yAtXExit >= 0 && yAtXExit < srcHeight)
                                                    {
                                                        if (xExit < first)
                                                        {
                                                            if (xExit > 0)
                                                            {
                                                                first = xExit;
                                                            } else
                                                            {
                                                                first = 0;
                                                            }
                                                        }
                                                        if (xExit > xEntry)
                                                        {
                                                            if (xExit >= lastCol)
                                                            {
                                                                xExit = lastCol;
                                                            }
                                                        } else
                                                        {
                                                            xExit = xEntry;
                                                        }
                                                    } else
                                                    {
                                                        xExit = xEntry;
                                                    }
                                                    // A counting y entry can also lower first and, if it
                                                    // lies beyond xExit, becomes the new running
                                                    // maximum.
                                                    int xAtYEntry = srcX - (tileWidth - yEntry) * colStepX >> 14;
                                                    if (xAtYEntry >= 0 && xAtYEntry < srcWidth)
                                                    {
                                                        if (yEntry < first)
                                                        {
                                                            first = yEntry > 0 ? yEntry : 0;
                                                        }
                                                        if (yEntry > xExit)
                                                        {
                                                            if (yEntry >= lastCol)
                                                            {
                                                                yEntry = lastCol;
                                                            }
                                                            xExit = yEntry;
                                                        }
                                                    }
                                                    // The last y crossing finishes the maximum: it is
                                                    // kept only if it lies past xExit, and otherwise
                                                    // last takes xExit.
                                                    int xAtYExit = srcX - (tileWidth - last) * colStepX >> 14;
                                                    if (xAtYExit >= 0 && xAtYExit < srcWidth)
                                                    {
                                                        if (last < first)
                                                        {
                                                            first = last > 0 ? last : 0;
                                                        }
                                                        if (last > xExit)
                                                        {
                                                            if (last >= lastCol)
                                                            {
                                                                last = lastCol;
                                                            }
                                                        } else
                                                        {
                                                            last = xExit;
                                                        }
                                                    } else
                                                    {
                                                        last = xExit;
                                                    }
                                                } else
                                                {
                                                    // With no y part in the column step, only the x
                                                    // crossings at 2 and srcWidth - 2 are solved,
                                                    // checked against y at those columns.
                                                    entry = (int) (((long) (32768 - srcX) * invColStepX + 8192L >> 14) + 8192L >> 14)
                                                            + tileWidth;
                                                    last = (int) (((long) (srcWidthFixed - 32768 - srcX) * invColStepX + 8192L >> 14) + 8192L
                                                            >> 14) + tileWidth;
                                                    int yAtEntry = srcY - (tileWidth - entry) * colStepY >> 14;
                                                    if (yAtEntry >= 0 && yAtEntry < srcHeight)
                                                    {
                                                        if (entry < first)
                                                        {
                                                            if (entry > 0)
                                                            {
                                                                first = entry;
                                                            } else
                                                            {
                                                                first = 0;
                                                            }
                                                        }
                                                        if (entry >= 0)
                                                        {
                                                            if (entry >= lastCol)
                                                            {
                                                                entry = lastCol;
                                                            }
                                                        } else
                                                        {
                                                            entry = -1;
                                                        }
                                                    } else
                                                    {
                                                        entry = -1;
                                                    }
                                                    int yAtLast = srcY - (tileWidth - last) * colStepY >> 14;
                                                    if (yAtLast >= 0 && yAtLast < srcHeight)
                                                    {
                                                        if (last < first)
                                                        {
                                                            first = last > 0 ? last : 0;
                                                        }
                                                        if (last > entry)
                                                        {
                                                            if (last >= lastCol)
                                                            {
                                                                last = lastCol;
                                                            }
                                                        } else
                                                        {
                                                            last = entry;
                                                        }
                                                    } else
                                                    {
                                                        last = entry;
                                                    }
                                                }
                                                // The run is used only if both ends were found and
                                                // both end samples land inside the source. Rounding
                                                // in the crossing maths can put an end just outside,
                                                // and an out-of-range end would index levelFlags
                                                // outside the source.
                                                if (last != -1 && first != lastCol + 1)
                                                {
                                                    int firstX = srcX - (tileWidth - first) * colStepX >> 14;
                                                    int firstY = srcY - (tileWidth - first) * colStepY >> 14;
                                                    if (firstX >= 0 && firstY >= 0 && firstX < srcWidth && firstY < srcHeight)
                                                    {
                                                        int lastX = srcX - (tileWidth - last) * colStepX >> 14;
                                                        int lastY = srcY - (tileWidth - last) * colStepY >> 14;
                                                        if (lastX < 0 || lastY < 0 || lastX >= srcWidth || lastY >= srcHeight)
                                                        {
                                                            // An empty row is marked by first = lastCol + 1 and
                                                            // last = lastCol. The loops below then write zero to
                                                            // every column and sample nothing.
                                                            first = lastCol + 1;
                                                            last = lastCol;
                                                        }
                                                    } else
                                                    {
                                                        first = lastCol + 1;
                                                        last = lastCol;
                                                    }
                                                } else
                                                {
                                                    first = lastCol + 1;
                                                    last = lastCol;
                                                }
                                                int col;
                                                // Columns after the valid run are set to zero,
                                                // working down from lastCol.
                                                for (col = lastCol; col > last; col--)
                                                {
                                                    pixels[rowBase + col] = 0;
                                                }
                                                // The sample starts one column step past column
                                                // last. Because it is stepped before each read,
                                                // column c reads srcX - (tileWidth - c)·colStepX,
                                                // the same position the crossings were solved for.
                                                int sampleX = srcX - (lastCol - last) * colStepX;
                                                int sampleY = srcY - (lastCol - last) * colStepY;
                                                for (; col >= first; col--)
                                                {
                                                    sampleX -= colStepX;
                                                    sampleY -= colStepY;
                                                    pixels[rowBase + col] = levelFlags[(sampleX >> 14) + (sampleY >> 14) * srcWidth];
                                                }
                                                // Columns before first are set to zero, so every
                                                // pixel of the strip is rewritten on each rebuild.
                                                for (; col >= 0; col--)
                                                {
                                                    pixels[rowBase + col] = 0;
                                                }
                                                // Adding back (tileWidth - first) steps returns to
                                                // this row's origin, and subtracting one row step
                                                // moves up a row. On an empty row this still gives
                                                // srcX - rowStepX.
                                                srcY = (tileWidth - first) * colStepY - rowStepY + sampleY;
                                                srcX = sampleX + ((tileWidth - first) * colStepX - rowStepX);
                                                row--;
                                                rowBase -= tileWidth;
                                            }
                                        } else
                                        {
                                            // Sample column by column, clipping each column to the source image
                                            for (int col = tileWidth - 1; col >= 0; col--)
                                            {
                                                // The column-by-column fill mirrors the row case
                                                // exactly, with the row steps, lastRow and
                                                // tileHeight in place of the column versions. Any
                                                // change to one must be made to both.
                                                int first = lastRow + 1;
                                                int entry;
                                                int last;
                                                // A zero row-step x means x is fixed down the
                                                // column, so only the y crossings are solved.
                                                if (invRowStepX == Integer.MAX_VALUE)
                                                {
                                                    entry = (int) (((long) (32768 - srcY) * invRowStepY + 8192L >> 14) + 8192L >> 14)
                                                            + tileHeight;
                                                    last = (int) (((long) (srcHeightFixed - 32768 - srcY) * invRowStepY + 8192L >> 14) + 8192L
                                                            >> 14) + tileHeight;
                                                    int xAtEntry = srcX - (tileHeight - entry) * rowStepX >> 14;
                                                    if (xAtEntry >= 0 && xAtEntry < srcWidth)
                                                    {
                                                        if (entry < first)
                                                        {
                                                            if (entry > 0)
                                                            {
                                                                first = entry;
                                                            } else
                                                            {
                                                                first = 0;
                                                            }
                                                        }
                                                        if (entry >= 0)
                                                        {
                                                            if (entry >= lastRow)
                                                            {
                                                                entry = lastRow;
                                                            }
                                                        } else
                                                        {
                                                            entry = -1;
                                                        }
                                                    } else
                                                    {
                                                        entry = -1;
                                                    }
                                                    int xAtLast = srcX - (tileHeight - last) * rowStepX >> 14;
                                                    if (xAtLast >= 0 && xAtLast < srcWidth)
                                                    {
                                                        if (last < first)
                                                        {
                                                            first = last > 0 ? last : 0;
                                                        }
                                                        if (last > entry)
                                                        {
                                                            if (last >= lastRow)
                                                            {
                                                                last = lastRow;
                                                            }
                                                        } else
                                                        {
                                                            last = entry;
                                                        }
                                                    } else
                                                    {
                                                        last = entry;
                                                    }
                                                } else
                                                if (invRowStepY != Integer.MAX_VALUE)
                                                {
                                                    // With both row steps non-zero, all four crossings
                                                    // are merged into the widest counting span, as in
                                                    // the row case.
                                                    int xEntry = (int) (((long) (32768 - srcX) * invRowStepX + 8192L >> 14) + 8192L
                                                            >> 14) + tileHeight;
                                                    int xExit = (int) (((long) (srcWidthFixed - 32768 - srcX) * invRowStepX + 8192L >> 14)
                                                            + 8192L >> 14) + tileHeight;
                                                    int yEntry = (int) (((long) (32768 - srcY) * invRowStepY + 8192L >> 14) + 8192L
                                                            >> 14) + tileHeight;
                                                    last = (int) (((long) (srcHeightFixed - 32768 - srcY) * invRowStepY + 8192L >> 14) + 8192L
                                                            >> 14) + tileHeight;
                                                    int yAtXEntry = srcY - (tileHeight - xEntry) * rowStepY >> 14;
                                                    if (yAtXEntry >= 0 && yAtXEntry < srcHeight)
                                                    {
                                                        if (xEntry < first)
                                                        {
                                                            if (xEntry > 0)
                                                            {
                                                                first = xEntry;
                                                            } else
                                                            {
                                                                first = 0;
                                                            }
                                                        }
                                                        if (xEntry >= 0)
                                                        {
                                                            if (xEntry >= lastRow)
                                                            {
                                                                xEntry = lastRow;
                                                            }
                                                        } else
                                                        {
                                                            xEntry = -1;
                                                        }
                                                    } else
                                                    {
                                                        xEntry = -1;
                                                    }
                                                    int yAtXExit = srcY - (tileHeight - xExit) * rowStepY >> 14;
                                                    if (yAtXExit >= 0 && yAtXExit < srcHeight)
                                                    {
                                                        if (xExit < first)
                                                        {
                                                            if (xExit > 0)
                                                            {
                                                                first = xExit;
                                                            } else
                                                            {
                                                                first = 0;
                                                            }
                                                        }
                                                        if (xExit > xEntry)
                                                        {
                                                            if (xExit >= lastRow)
                                                            {
                                                                xExit = lastRow;
                                                            }
                                                        } else
                                                        {
                                                            xExit = xEntry;
                                                        }
                                                    } else
                                                    {
                                                        xExit = xEntry;
                                                    }
                                                    int xAtYEntry = srcX - (tileHeight - yEntry) * rowStepX >> 14;
                                                    if (xAtYEntry >= 0 && xAtYEntry < srcWidth)
                                                    {
                                                        if (yEntry < first)
                                                        {
                                                            first = yEntry > 0 ? yEntry : 0;
                                                        }
                                                        if (yEntry > xExit)
                                                        {
                                                            if (yEntry >= lastRow)
                                                            {
                                                                yEntry = lastRow;
                                                            }
                                                            xExit = yEntry;
                                                        }
                                                    }
                                                    int xAtYExit = srcX - (tileHeight - last) * rowStepX >> 14;
                                                    if (xAtYExit >= 0 && xAtYExit < srcWidth)
                                                    {
                                                        if (last < first)
                                                        {
                                                            first = last > 0 ? last : 0;
                                                        }
                                                        if (last > xExit)
                                                        {
                                                            if (last >= lastRow)
                                                            {
                                                                last = lastRow;
                                                            }
                                                        } else
                                                        {
                                                            last = xExit;
                                                        }
                                                    } else
                                                    {
                                                        last = xExit;
                                                    }
                                                } else
                                                {
                                                    // With no y part in the row step, only the x
                                                    // crossings are solved.
                                                    entry = (int) (((long) (32768 - srcX) * invRowStepX + 8192L >> 14) + 8192L >> 14)
                                                            + tileHeight;
                                                    last = (int) (((long) (srcWidthFixed - 32768 - srcX) * invRowStepX + 8192L >> 14) + 8192L
                                                            >> 14) + tileHeight;
                                                    int yAtEntry = srcY - (tileHeight - entry) * rowStepY >> 14;
                                                    if (yAtEntry >= 0 && yAtEntry < srcHeight)
                                                    {
                                                        if (entry < first)
                                                        {
                                                            if (entry > 0)
                                                            {
                                                                first = entry;
                                                            } else
                                                            {
                                                                first = 0;
                                                            }
                                                        }
                                                        if (entry >= 0)
                                                        {
                                                            if (entry >= lastRow)
                                                            {
                                                                entry = lastRow;
                                                            }
                                                        } else
                                                        {
                                                            entry = -1;
                                                        }
                                                    } else
                                                    {
                                                        entry = -1;
                                                    }
                                                    int yAtLast = srcY - (tileHeight - last) * rowStepY >> 14;
                                                    if (yAtLast >= 0 && yAtLast < srcHeight)
                                                    {
                                                        if (last < first)
                                                        {
                                                            first = last > 0 ? last : 0;
                                                        }
                                                        if (last > entry)
                                                        {
                                                            if (last >= lastRow)
                                                            {
                                                                last = lastRow;
                                                            }
                                                        } else
                                                        {
                                                            last = entry;
                                                        }
                                                    } else
                                                    {
                                                        last = entry;
                                                    }
                                                }
                                                // The same end-point check as the row case. An empty
                                                // column is marked by first = lastRow + 1 and last =
                                                // lastRow.
                                                if (last != -1 && first != lastRow + 1)
                                                {
                                                    int firstX = srcX - (tileHeight - first) * rowStepX >> 14;
                                                    int firstY = srcY - (tileHeight - first) * rowStepY >> 14;
                                                    if (firstX >= 0 && firstY >= 0 && firstX < srcWidth && firstY < srcHeight)
                                                    {
                                                        int lastX = srcX - (tileHeight - last) * rowStepX >> 14;
                                                        int lastY = srcY - (tileHeight - last) * rowStepY >> 14;
                                                        if (lastX < 0 || lastY < 0 || lastX >= srcWidth || lastY >= srcHeight)
                                                        {
                                                            first = lastRow + 1;
                                                            last = lastRow;
                                                        }
                                                    } else
                                                    {
                                                        first = lastRow + 1;
                                                        last = lastRow;
                                                    }
                                                } else
                                                {
                                                    first = lastRow + 1;
                                                    last = lastRow;
                                                }
                                                // Rows are addressed as offsets of row × tileWidth,
                                                // so column col of row r lives at col + r·tileWidth.
                                                int firstOffset = first * tileWidth;
                                                int lastOffset = last * tileWidth;
                                                int offset;
                                                for (offset = lastRow * tileWidth; offset > lastOffset; offset -= tileWidth)
                                                {
                                                    pixels[col + offset] = 0;
                                                }
                                                // The sample starts one row step past row last and
                                                // is stepped before each read, matching the crossing
                                                // formula.
                                                int sampleX = srcX - (lastRow - last) * rowStepX;
                                                int sampleY = srcY - (lastRow - last) * rowStepY;
                                                for (; offset >= firstOffset; offset -= tileWidth)
                                                {
                                                    sampleX -= rowStepX;
                                                    sampleY -= rowStepY;
                                                    pixels[col + offset] = levelFlags[(sampleX >> 14) + (sampleY >> 14) * srcWidth];
                                                }
                                                for (; offset >= 0; offset -= tileWidth)
                                                {
                                                    pixels[col + offset] = 0;
                                                }
                                                // This returns to the column's origin and moves back
                                                // one column step for the next column.
                                                srcY = (tileHeight - first) * rowStepY - colStepY + sampleY;
                                                srcX = sampleX + ((tileHeight - first) * rowStepX - colStepX);
                                            }
                                        }
                                        // The origin moves to the next strip only after this strip
                                        // is filled, because its offset was recorded at the top of
                                        // the loop.
                                        originX += stepX;
                                        originY += stepY;
                                    }
                                }
                                // All strips are drawn at their stored offsets plus the rounded
                                // anchor. This happens every frame, whether or not they were
                                // rebuilt.
                                int drawX = anchorFixedX + 8192 >> 14;
                                int drawY = anchorFixedY + 8192 >> 14;
                                for (int i = 0; i < rowCount; i++)
                                {
                                    int info[] = rowInfo[i];
                                    // Each strip is passed with offset 0 and its width as the row
                                    // length, and with width and height from rowInfo, so the pixel
                                    // array is read as tileHeight rows of tileWidth.
                                    GameEngine.drawPixels(graphics, rowPixels[i], 0, info[2], info[0] + drawX, info[1] + drawY, info[2], info[3], true, true, 0, -1, true);
                                }

                            }
                        }
                        // The route is drawn when hintActive is set and either routeVisible is set
                        // or gameMode2 is 5, never in state 580.
                        if (hintActive && (routeVisible || gameMode2 == 5) && screenState != 580)
                        {
                            renderRoute(GameEngine.currentGraphics, false);
                        }
                        // The menu layer is redrawn on key 44 unless dirty4 is set, placing it
                        // above the layers drawn so far.
                        if (lastKey == 44 && menuId >= 0 && !dirty4)
                        {
                            drawPuzzle(menuId);
                        }
                        // focusIndex3 -1 suppresses layer 94.
                        if (focusIndex3 != -1 && lastKey == 44)
                        {
                            drawPuzzle(94);
                        }
                        // Each bonus layer is placed with placeSprites and then passed to
                        // drawPuzzle. bonusB2 and bonusC2 both use id 53, so when both are
                        // positive it is placed and drawn twice.
                        if (lastKey == 44 && bonusA2 > 0)
                        {
                            placeSprites(52);
                            drawPuzzle(52);
                        }
                        if (lastKey == 44 && bonusB2 > 0 && screenState != 513)
                        {
                            placeSprites(53);
                            drawPuzzle(53);
                        }
                        if (lastKey == 44 && bonusC2 > 0)
                        {
                            placeSprites(53);
                            drawPuzzle(53);
                        }
                        // Script layer 66 needs gameMode2 5, key 44 and state 520, 521 or 620. A
                        // negative result from getFrameValue(66, 0, 17) first triggers
                        // initScriptSprites(66).
                        if (gameMode2 == 5 && (screenState == 520 || screenState == 620 || screenState == 521) && lastKey == 44)
                        {
                            if (getFrameValue(66, 0, 17) < 0)
                            {
                                initScriptSprites(66);
                            }
                            drawPuzzle(66);
                        }
                        // The state-620 marker position depends on cooldown: 1 puts it at (310,
                        // 228), 3 at (276, 194) only when mode2 is 1, 2 never draws it, and any
                        // other value uses (0, 0). It also needs subState2 to be 3.
                        if (gameMode2 == 5 && screenState == 620 && !gameOver)
                        {
                            boolean showMarker = true;
                            int markerColor = pulseColor(2640, -2559236, -16639701);
                            int markerY = 0;
                            int markerX;
                            if (cooldown == 1)
                            {
                                markerX = 310;
                                markerY = 228;
                            } else
                            if (cooldown == 3)
                            {
                                markerX = 276;
                                markerY = 194;
                                if (mode2 != 1)
                                {
                                    showMarker = false;
                                }
                            } else
                            {
                                markerX = 0;
                            }
                            if (cooldown != 2 && showMarker && subState2 == 3)
                            {
                                drawCell(GameEngine.currentGraphics, markerX, markerY, 73728, markerColor, 32768);
                            }
                        }
                        // Cloud layers are drawn only in state 508 on key 44.
                        if (screenState == 508 && lastKey == 44)
                        {
                            drawCloudLayers();
                        }
                        // A running animation rebuilds the panel layout. Otherwise the flag of
                        // layoutTable row 54 is cleared, so the partial repaint stops refreshing
                        // that region.
                        if (animStart != 0L)
                        {
                            setupPanelLayout();
                        } else
                        {
                            layoutTable[54][4] = 0;
                        }
                        // The indicator picks sequence 4 while a dialog is open and the active
                        // side's slot state is 0, otherwise sequence 3. It then takes gain and pan
                        // from lookup 83 for the active side.
                        if (indicatorShown)
                        {
                            drawFullScreen(GameEngine.currentGraphics);
                            if (dialogOpen && slotStates[activeSide] == 0)
                            {
                                loadingLevel.setSequence(4, -1);
                            } else
                            {
                                loadingLevel.setSequence(3, -1);
                            }
                            SoundPlayer soundplayer = loadingLevel;
                            int gain = getFrameValue(83, activeSide, 2);
                            int pan = getFrameValue(83, activeSide, 3);
                            soundplayer.gain = gain;
                            soundplayer.pan = pan;
                            // The player is advanced by the frame's elapsed milliseconds before
                            // apply, so the indicator moves with frame time.
                            loadingLevel.advance(GameEngine.frameDeltaMillis);
                            loadingLevel.apply();
                        }
                        // Slot labels and the score HUD are drawn last, on top of everything in
                        // the play view, but they are skipped on paused frames.
                        drawSlotLabels();
                        drawScoreHud();
                        return;
                    }

                // State 280 draws the progress screen: background, layer 47, the progress bar or
                // drag highlight, particles, then layer 48.
                case 280: 
                    // This always leaves dirty set, so a later play state starts with partial
                    // repaint enabled.
                    if (!dirty || GameEngine.wasSuspended)
                    {
                        dirty = true;
                    }
                    GameEngine.drawImageTiled(GameEngine.currentGraphics, images[1], 0, 0, 20, false);
                    GameEngine.fillRect(GameEngine.currentGraphics, 0, 0, 400, 240);
                    placeSprites(47);
                    drawPuzzle(47);
                    // The fill is skipped while dragging and when cursorZ is 50. In those cases
                    // only the frame, and the drag bands if dragging, are drawn.
                    if (!isDragging && cursorZ != 50)
                    {
                        // Progress is measured within the current step of TileMap.EXPERIENCE_TABLE: the
                        // span is entry cursorZ minus entry cursorZ - 1, and the progress is
                        // elapsed2 minus the lower entry.
                        int levelSpan = TileMap.EXPERIENCE_TABLE[cursorZ] - TileMap.EXPERIENCE_TABLE[cursorZ - 1];
                        int levelProgress = elapsed2 - TileMap.EXPERIENCE_TABLE[cursorZ - 1];
                        // The fraction progress/span is formed in 14-bit form with rounding and
                        // then scaled by the frame width. With width 100, span 400 and progress
                        // 100, the fraction is 4096 (0.25) and the bar is 25 pixels wide.
                        int barWidth = (int) ((long) (sprites[13].getFrameWidth(0) << 14)
                                * ((int) (((long) (levelProgress << 14) << 14 << 1) / (levelSpan << 14) + 1L) >> 1) + 8192L >> 14) + 8192
                                >> 14;
                        GameEngine.fillRect(GameEngine.currentGraphics, 29, 177, barWidth, 21);
                    }
                    // The bar frame from sprites[13] is drawn after the fill, at (200, 189), so it
                    // sits over the fill.
                    sprites[13].drawItemTransformed(GameEngine.currentGraphics, 0, 200, 189, 0, 0, 0);
                    GameEngine.fillRect(GameEngine.currentGraphics, 0, 0, 400, 240);
                    // While dragging, the bar is filled at full frame width and two 150-pixel
                    // gradient bands meet at dragX2. Their colour arguments, 0xffffff and -1,
                    // differ only in the top byte and are swapped between the bands.
                    if (isDragging)
                    {
                        int barFullWidth = sprites[13].getFrameWidth(0);
                        int dragX = dragX2;
                        GameEngine.fillRect(GameEngine.currentGraphics, 29, 177, barFullWidth, 21);
                        fillGradientBand(dragX - 150, 177, 150, 21, 0xffffff, -1);
                        fillGradientBand(dragX, 177, 150, 21, -1, 0xffffff);
                        GameEngine.fillRect(GameEngine.currentGraphics, 0, 0, 400, 240);
                    }
                    // Only the first particleCount entries are checked, and any with sequenceId -1
                    // are skipped.
                    for (int i = 0; i < particleCount; i++)
                    {
                        if (particles[i].sequenceId != -1)
                        {
                            particles[i].apply();
                        }
                    }

                    placeSprites(48);
                    drawPuzzle(48);
                    return;

                // States 505 and 506 draw layer 16 and then, while fadeTimer is positive, a
                // full-screen colour fade.
                case 505:
                case 506:
                    drawPuzzle(16);
                    if (fadeTimer > 0)
                    {
                        // Table entries 2 to 6 give the start shade, start alpha, end shade, end
                        // alpha and fade length. The length must be non-zero, or the integer
                        // divisions throw ArithmeticException.
                        int startShade = getTableValue(2);
                        int startAlpha = getTableValue(3);
                        int endShade = getTableValue(4);
                        int endAlpha = getTableValue(5);
                        int fadeLength = getTableValue(6);
                        // Shade goes linearly from start to end as fadeTimer counts down from
                        // fadeLength to 0. Start 0, end 255, length 10 and timer 4 give 255·6/10 =
                        // 153, which is then clamped to 0..255.
                        int shade = startShade + ((endShade - startShade) * (fadeLength - fadeTimer)) / fadeLength;
                        if (shade < 0)
                        {
                            shade = 0;
                        } else
                        if (shade > 255)
                        {
                            shade = 255;
                        }
                        // Alpha is interpolated and clamped in the same way as shade.
                        int alpha = startAlpha + ((endAlpha - startAlpha) * (fadeLength - fadeTimer)) / fadeLength;
                        if (alpha < 0)
                        {
                            alpha = 0;
                        } else
                        if (alpha > 255)
                        {
                            alpha = 255;
                        }
                        // A zero alpha skips the draw. Otherwise the colour is packed with alpha
                        // in the top byte and the shade in all three lower bytes: alpha 128 and
                        // shade 153 give 0x80999999.
                        if (alpha != 0)
                        {
                            GameEngine.setFillColor(shade + ((alpha << 24) + (shade << 16) + (shade << 8)));
                            GameEngine.drawTiledBackground(GameEngine.currentGraphics, 0, 0, 400, 240);
                        }
                    }
                    return;
            }
        } else
        {
            // Any gameMode3 other than 1 only reads screenState into a local and draws nothing
            // this frame.
            int state = screenState;
        }
    }

    /**
     * Value 1 together with flipped3 selects the narrow overlay frame, and value 5 enables the
     * side marker.
     */
    static int gameMode;
    /**
     * Position source for the side-0 marker. When it is null, the marker falls back to (0, 0).
     */
    static GameObject loader;
    /**
     * Position source for the side-1 marker. When it is null, the marker falls back to (0, 0).
     */
    static GameObject mainSprite;
    /**
     * Head of the chain walked through parent links for updates and focus highlights. Walks stop
     * at the first object above layer 15.
     */
    static GameObject playerSprite;
    /**
     * When set, and no suspend or forced redraw applies, only the flagged layoutTable regions are
     * repainted. State 280 always leaves it set.
     */
    static boolean dirty;
    /**
     * Expected to be 0 or 1. It picks the marker object and indexes slotStates and the gain and
     * pan lookups.
     */
    static int activeSide;
    /**
     * Base angle of the rotated image. renderFrame adds 12288 before any trig, and a change of
     * that sum against lastAngle forces a rebuild of the strips.
     */
    static int cameraAngle;
    /**
     * When set, the default branch draws the paused slot view and ends the frame there.
     */
    static boolean isPaused;
    /**
     * Rows read as x, y, width, height and a flag in index 4. A non-zero flag marks the region for
     * partial repaint.
     */
    static int layoutTable[][];
    /**
     * The value 44 enables the menu, bonus, script, cloud and layer-49 draws in the play view.
     */
    private static int lastKey;
    /**
     * -1 means no menu layer. 12, 13 and 81 suppress layer 49.
     */
    private static int menuId;
    /**
     * The value 5 enables the route and the script layer 66, and with state 620 the cooldown
     * marker.
     */
    private static int gameMode2;
    /**
     * Counts down toward 0. The fade in states 505 and 506 is drawn only while it is positive.
     */
    private static int fadeTimer;
    /**
     * Only the value 1 lets renderFrame draw anything.
     */
    private static int gameMode3;
    /**
     * Selects the state-620 marker position (1 or 3) or hides the marker (2).
     */
    private static int cooldown;
    /**
     * Cache of up to 23 strips of 256 ints each. Each strip holds tileHeight rows of tileWidth
     * pixels, and the cache is refilled only when the angle or the facing changes.
     */
    private static int rowPixels[][];
    /**
     * Per strip: x offset, y offset, width and height, relative to the anchor.
     */
    private static int rowInfo[][];
    /**
     * Number of cached strips that are valid and drawn. It is set at each rebuild.
     */
    private static int rowCount;
    /**
     * Facing used for the cached strips. Together with lastAngle it decides whether a rebuild is
     * needed.
     */
    private static int lastFacing;
    /**
     * Source pixels for the cached facing, read at x + y * srcWidth.
     */
    private static int levelFlags[];
    /**
     * Half of the source width read by the strip rebuild.
     */
    private static int scaleX;
    /**
     * Half of the source height read by the strip rebuild.
     */
    private static int scaleY;
    /**
     * When set, the shaded preview frame and the state-620 marker are not drawn.
     */
    private static boolean gameOver;
    private static boolean hintActive;
    private static boolean menuRequested;
    private static boolean overlayShown;
    private static boolean indicatorShown;
    private static boolean hasFocusSprite;
    /**
     * Player whose sequence, gain and pan are set and which is advanced and applied each frame
     * while indicatorShown is set.
     */
    private static SoundPlayer loadingLevel;
    /**
     * Its screenY and screenX seed anchorPos for the rotated image.
     */
    private static GameObject backdrop;
    /**
     * Updated in state 510. Its owner is positioned, queried and drawn for the preview.
     */
    private static GameObject cursorLayer;
    private static boolean canMove;
    /**
     * Non-zero triggers setupPanelLayout. Zero clears the flag of layoutTable row 54.
     */
    private static long animStart;
    /**
     * Side whose slot state decides whether the paused band is drawn.
     */
    private static int pausedSide;
    private static int mode2;
    private static boolean flipped3;
    /**
     * 0 or non-zero, choosing which alternate slots of id 49 get flag 1.
     */
    private static int subState;
    /**
     * A positive value is matched against object layers to choose which objects get focus
     * highlights.
     */
    private static int defaultKey;
    private static boolean dialogOpen;
    private static int bonusA2;
    private static int bonusB2;
    private static int bonusC2;
    private static int subState2;
    private static boolean isDragging;
    /**
     * x position where the two drag gradient bands meet.
     */
    private static int dragX2;
    /**
     * Only the first particleCount entries are used. Those with sequenceId -1 are skipped.
     */
    private static SoundPlayer particles[];
    private static int particleCount;
    private static SpriteRenderer2 spriteRenderer;
    private static SpriteRenderer2 overlays[];
    /**
     * Index into overlays. Any negative value draws no overlay.
     */
    private static int overlayIndex;
    /**
     * Entry 1 is drawn as the full-screen background.
     */
    private static Image images[];
    /**
     * Forces one full background draw. It is cleared when that draw happens or when hitCount takes
     * over.
     */
    private static boolean forceFullRedraw;
    private static long sfxStartTimes[] = new long[2];
    private static int counter = 0;
    private static int levelIds[] = {
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 
        10, 11
    };
    private static int stateCodesL[] = {
        0, 1, 8, 494
    };
    /**
     * Entry 13 supplies the progress bar frame and its width in state 280.
     */
    static SpriteRenderer sprites[];
    private static boolean routeVisible;
    /**
     * Chooses the switch case, and inside the play view gates several layers by value.
     */
    static int screenState;
    /**
     * One source pixel array per facing, 0 or 1. Each must hold at least srcWidth × srcHeight
     * entries.
     */
    private static int eventArgs[][];
    /**
     * Angle sum the cached strips were built for.
     */
    private static int lastAngle;
    /**
     * -1 suppresses layer 94.
     */
    private static int focusIndex3;
    /**
     * A non-zero value replaces the background draw with layout id 5.
     */
    private static int hitCount;
    /**
     * Shifts the preview frames horizontally. Each edge is 400 minus (constant minus offset).
     */
    static int cameraOffset;
    /**
     * Selects facing 1 when set and facing 0 otherwise.
     */
    private static boolean flipped2;
    /**
     * When set, the repeat menu draw on key 44 is skipped.
     */
    private static boolean dirty4;
    /**
     * Entry 0 is the anchor's reach in 14-bit form, divided by 17 before it is applied.
     */
    private static int pointerReach[];
    /**
     * Per-side state. -1 enables the side marker and hides the paused band, and 0 with dialogOpen
     * selects indicator sequence 4.
     */
    static int slotStates[];
    /**
     * Index into TileMap.EXPERIENCE_TABLE for the bar. At 50 the fill is skipped, and otherwise entry
     * cursorZ - 1 is read as well.
     */
    private static int cursorZ;
    /**
     * Shared two-entry array holding the anchor of the rotated image, recomputed each frame.
     */
    private static int anchorPos[];
    private static Quaternion buttons[];
    /**
     * Per-slot x and y in 14-bit form, rounded to pixels for paused drawing.
     */
    private static int matrixA[][];
    /**
     * Per-slot third value in 14-bit form, rounded before drawAt.
     */
    private static int slotValues[];
    /**
     * Only slots with their entry set are drawn while paused.
     */
    private static boolean slotLocks[];
    private static int slotTimers2[];
    /**
     * Value compared against TileMap.EXPERIENCE_TABLE entries to size the progress bar.
     */
    private static int elapsed2;
}
