/*
 * Builds a selection screen and a list of on-screen rows from script data, and runs a shot search
 * over the game objects for the computer side. setupBoard stores the coin range and texts, and
 * layoutRow turns frameData script values into unit, slot and arrow records and cell bounds for a
 * straight or arc-shaped list. runUnitActions expands one actionCache entry per call, walking the
 * GameObject list and handing each eligible unit to moveUnit or applyMove. moveUnit aims via each
 * border and checks each leg with isAttackReady; checkProjectileHit simulates a shot on an
 * object's ghost copy. All of these share static budgets (actionBudget, actionsUsed, stepCounter,
 * blockedMask2), and every simulation puts the ghost back at its real position before it returns.
 */
package com.solsatra.android.GAND.GloftMPL3.S400x240;

import javax.microedition.wrapper.Graphics;

public final class GameEngine2 extends GameEngine implements FixedPointConstants, MathConstants, MapConstants, LayoutConstants
{

    static int levelIndex;

    static int gameMode;

    static byte[] packedData;

    static GameObject playerSprite;

    static GameObject cameraSprite;

    static int activeSide;

    public static ShadedPoint[][] cells;

    private static SpriteRenderer bgLayer;

    private static int extraRows;

    private static String titleText;

    private static String subtitleText;

    private static String footerText;

    private static String hintText;

    private static String hudLabelH;

    private static String bonusText;

    /**
     * Per-row values read by layoutRow: 59 or 62 marks a row as enabled.
     */
    private static int itemFlags[];

    private static int itemCount2;

    /**
     * Number of rows shown at once, read from script[8]; when it is below the item count,
     * scroll-arrow rows are added.
     */
    private static int visibleCount;

    /**
     * Number of pairs stored in layerPairs, capped at 200 by addPathNode.
     */
    private static int cursorX;

    private static boolean canMove;

    private static int selectedSlotA;

    private static int selectedSlotB;

    private static int defaultKey;

    /**
     * Incremented each time runUnitActions finishes a whole range of actionCache entries.
     */
    private static int turnCount;

    /**
     * Offset inside the actionCache range that the next runUnitActions call expands; reset to 0
     * when the range ends.
     */
    private static int stepCounter;

    private static GameObject currentUnit;

    /**
     * Highest non-zero chain score seen by moveUnit; bestMove holds the cache index that earned
     * it.
     */
    private static int bestScore;

    private static int bestMove;

    /**
     * Running count of actionCache use; the search stops adding at 200, and moveUnit gives back 2
     * when a path is dropped.
     */
    private static int actionBudget;

    /**
     * Counted against a limit of 20 in runUnitActions and moveUnit; decremented when a chain
     * scores zero.
     */
    private static int actionsUsed;

    /**
     * When set, runUnitActions skips all of its unit filters.
     */
    private static boolean forceAction;

    private static int cursorScaleY;

    private static int cursorAngle;

    private static Quaternion boardState;

    /**
     * Cell ids of the up and down scroll arrows set by layoutRow, or -1 when the list has no
     * arrows.
     */
    private static int highlightRowA;

    private static int downRow;

    private static int maxCoins;

    private static int minCoins;

    /**
     * Upper end of the selectable range: maxCoins, or availableCoins if that is smaller.
     */
    private static int viewLimit;

    /**
     * Step for moving through the range, one tenth of its span, never zero.
     */
    private static int scrollStep;

    private static int defaultState;

    private static short frameData[][][];

    private static short cellFramesB[][][];

    private static short activeRecords[][];

    private static short rowSpritesB[][];

    private static int currentBank;

    private static int curSoftKey;

    private static int anchorRow;

    private static int anchorCol;

    private static int markZ;

    private static boolean active;

    private static boolean finished2;

    /**
     * Read in groups of four ints per side or slot: index slot*4 is a team mask, slot*4+1 a second
     * mask that also selects marker sprites.
     */
    private static int[] activeMasks;

    /**
     * Pairs of objects stored by addPathNode, up to 200 rows of [creator, target].
     */
    private static GameObject[][] layerPairs;

    private static GameObject[] spriteSlots;

    private static int availableCoins;

    /**
     * Rows of [first, last] index pairs into actionCache; runUnitActions reads the range in one
     * row and records the new range in another.
     */
    private static int actionCounts[][];

    /**
     * Search entries; element [0] is the GameObject the entry belongs to and element [1] an int[2]
     * position in 14-bit fixed point.
     */
    private static Object[][] actionCache;

    /**
     * One bit per unit in list order, set when runUnitActions filters a unit out; cleared when a
     * range completes.
     */
    private static int blockedMask2;

    public static GameObject[] moveTargets;

    // Prepares the range values and the texts shown by the selection screen
    private static void setupBoard(int minCoins, int maxCoins, int bankIndex, int flags, int startTile)
    {
        GameEngine2.minCoins = minCoins;
        GameEngine2.maxCoins = maxCoins;
        // viewLimit is the smaller of availableCoins and maxCoins, so the range never shows more
        // than the player owns.
        viewLimit = availableCoins >= maxCoins ? maxCoins : availableCoins;
        // Example: minCoins 100 and viewLimit 1000 give a step of 90; minCoins 100 and viewLimit
        // 105 give 0, which is raised to 1 below so the step always moves.
        scrollStep = (viewLimit - minCoins) / 10;
        if( scrollStep == 0 )
        {
            scrollStep = 1;
        }

        levelIndex = bankIndex;

        defaultState = flags;

        titleText = formatItemName( 159 );
        subtitleText = formatItemName( 161 );
        footerText = formatItemName( 160 );

        // The footer text is replaced only for startTile 386; all other tiles keep string 160.
        if( startTile == 386 )
        {
            footerText = formatItemName( 165 );
        }

        // flags and startTile are used directly as string ids for the hint and HUD label.
        hintText = formatItemName( flags );
        hudLabelH = formatItemName( startTile );

        // bonusText is built as two lines, each a label string followed by string 302 formatted
        // with a number: 32 on the first line, maxCoins on the second.
        bonusText = "\n" + formatItemName( 456 );
        bonusText = bonusText + GameEngine.formatString( formatItemName( 302 ), new String[] { Integer.toString( 32 ) } );

        bonusText = bonusText + "\n" + formatItemName( 455 );
        bonusText = bonusText + GameEngine.formatString( formatItemName( 302 ), new String[] { Integer.toString( maxCoins ) } );
    }

    private static void layoutRow(int index, int bankIndex, int rowY, int rowH, int rowX, int rowW)
    {
        // 206: straight list
        if( cellFramesB[bankIndex][0][0] == 206 )
        {
            int[] flags = itemFlags;
            active = false;
            finished2 = false;

            currentBank = bankIndex;
            curSoftKey = 0;
            anchorRow = -1;
            anchorCol = 0;
            markZ = 3;

            short[] script = frameData[bankIndex][0];

            rowSpritesB = new short[markZ][];
            for( int i = 0; i < markZ; i++ )
            {
                rowSpritesB[i] = frameData[anchorRow][anchorCol + i];
            }

            // Script layout used below: [2],[3] offsets, [6],[7] area width and height, [8]
            // visible rows, [9] row height, [10] gap between rows, [11],[12] horizontal and
            // vertical alignment.
            visibleCount = script[8];
            initLevelData( true );
            setScrollPosition( -1, visibleCount );

            int startX = 0;

            int startY = 0;
            int cellXOffset = script[2];
            int cellYOffset = script[3];
            int cellWidth = script[6];
            int cellHeight = script[7];
            int cellX = script[9];
            int cellY = script[10];

            int posX;
            int posY;
            int totalHeight = 0;

            int n;
            // After this loop n equals itemCount2, and later tests compare it with visibleCount.
            for( n = 0; n < itemCount2; n++ )
            {
                totalHeight += ( cellX + cellY );
            }

            // Rows have height cellX and a gap cellY between them but none after the last.
            // Example: 4 items, cellX 20, cellY 4 give 4*24-4 = 92.
            totalHeight -= cellY;
            // Alignment 0 uses the left offset, 1 the middle of the area, 2 its right edge; other
            // values fall back to 0.
            switch( script[11] )
            {
                case 0:
                    posX = cellXOffset;
                    break;
                case 1:
                    posX = cellWidth / 2 + cellXOffset;
                    break;
                case 2:
                    posX = cellXOffset + cellWidth;
                    break;
                default:
                    posX = startX;
                    break;
            }
            // Vertical alignment 1 centres the block. Example: cellHeight 200, offset 10,
            // totalHeight 92 give posY = 100+10-46 = 64; alignment 2 puts the block's bottom at
            // the area's bottom.
            switch( script[12] )
            {
                case 0:
                    posY = cellYOffset;
                    break;
                case 1:
                    posY = startY + ( cellHeight / 2 + cellYOffset - totalHeight / 2 );
                    break;
                case 2:
                    posY = startY + ( cellYOffset + cellHeight - totalHeight );
                    break;
                default:
                    posY = startY;
                    break;
            }
            // Slot records are stored after the unit records; when arrows are needed the two arrow
            // records take indices itemCount2 and itemCount2+1, so the slots start two later.
            extraRows = visibleCount < n ? itemCount2 + 2 : itemCount2;
            for( int row = 0; row < itemCount2; row++ )
            {
                // Enabled rows get unit state 1, others state 0; the unit is placed at the
                // vertical middle of its row (cellX/2 down), while its slot record uses the row's
                // top.
                boolean enabled = itemFlags[row] == 59 || itemFlags[row] == 62;
                short[] rec1 = createRecord( row, enabled ? 1 : 0, posX, posY + ( cellX + cellY ) * row + cellX / 2 );
                activeRecords[row] = rec1;
                loadRecord( row, rec1 );

                short[] rec2 = buildPacket( extraRows + row, 0, cellXOffset, posY + ( cellX + cellY ) * row );
                activeRecords[extraRows + row] = rec2;
            }

            // Scroll arrows above and below the visible rows
            if( visibleCount < n )
            {
                int itemSelected = itemCount2;
                short[] rec = createRecord( itemSelected, 2, posX, posY - ( cellX + cellY ) + cellX / 2 );
                activeRecords[itemSelected] = rec;
                loadRecord( itemSelected, rec );

                itemSelected += 1;
                rec = createRecord( itemSelected, 3, posX, posY + ( cellX + cellY ) * visibleCount + cellX / 2 );
                activeRecords[itemSelected] = rec;
                loadRecord( itemSelected, rec );
            }

            // Only the first n of the 25 cell objects get bounds; the rest are deactivated so
            // stale cells from an earlier list are not hit.
            for( int i = 0; i < 25; i++ )
            {
                if( i < n )
                {
                    addOverlayEntry( i, -1, posX - cellWidth / 2, posY + ( cellX + cellY ) * i, cellWidth, cellX );
                }
                else
                {
                    activateLevelById( i, -1 );
                }
            }

            if( visibleCount < n )
            {
                // Arrow cells use ids n and n+1, the same positions as the arrow records, and
                // those ids are kept for scroll handling.
                addOverlayEntry( n, -1, posX - cellWidth / 2, posY - ( cellX + cellY ), cellWidth, cellX );
                addOverlayEntry( n + 1, -1, posX - cellWidth / 2, posY + ( cellX + cellY ) * visibleCount, cellWidth, cellX );
                highlightRowA = n;
                downRow = n + 1;
            }
            else
            {
                highlightRowA = downRow = -1;
            }
        }
        // 209: list whose rows follow an arc
        else if( cellFramesB[bankIndex][0][0] == 209 )
        {
            int[] flags = itemFlags;
            active = true;
            finished2 = true;
            currentBank = bankIndex;
            curSoftKey = 0;
            anchorRow = -1;
            anchorCol = 0;
            markZ = 3;

            short[] script = frameData[bankIndex][0];
            rowSpritesB = new short[markZ][];

            for( int i = 0; i < markZ; i++ )
            {
                rowSpritesB[i] = frameData[anchorRow][anchorCol + i];
            }

            visibleCount = script[8];
            initLevelData( false );
            setScrollPosition( -1, visibleCount );
            int startX = 0;
            int startY = 0;
            int cellXOffset = script[2];
            int cellYOffset = script[3];
            int cellWidth = script[6];
            int cellHeight = script[7];
            int cellX = script[9];
            int cellY = script[10];

            int posX;
            int posY;

            int totalHeight = 0;
            int n;
            for( n = 0; n < itemCount2; n++ )
            {
                totalHeight += ( cellX + cellY );
            }

            totalHeight -= cellY;

            switch( script[11] )
            {
                case 0:
                    posX = cellXOffset;
                    break;
                case 1:
                    posX = cellWidth / 2 + cellXOffset;
                    break;
                case 2:
                    posX = cellXOffset + cellWidth;
                    break;
                default:
                    posX = startX;
                    break;
            }
            switch( script[12] )
            {
                case 0:
                    posY = cellYOffset;
                    break;
                case 1:
                    posY = startY + ( cellHeight / 2 + cellYOffset - totalHeight / 2 );
                    break;
                case 2:
                    posY = startY + ( cellYOffset + cellHeight - totalHeight );
                    break;
                default:
                    posY = startY;
                    break;
            }

            extraRows = visibleCount < n ? itemCount2 + 2 : itemCount2;
            for( int row = 0; row < itemCount2; row++ )
            {
                boolean enabled = itemFlags[row] == 59 || itemFlags[row] == 62;
                short[] rec1 = createRecord( row, enabled ? 1 : 0, posX, posY + ( cellX + cellY ) * row + cellX / 2 );
                activeRecords[row] = rec1;
                loadRecord( row, rec1 );

                short[] rec2 = buildPacket( extraRows + row, 0, cellXOffset, posY + ( cellX + cellY ) * row );
                activeRecords[extraRows + row] = rec2;
            }

            if( visibleCount < n )
            {
                int itemSelected = itemCount2;
                short[] rec = createRecord( itemSelected, 2, posX, posY - ( cellX + cellY ) + cellX / 2 );
                activeRecords[itemSelected] = rec;
                loadRecord( itemSelected, rec );

                itemSelected += 1;
                rec = createRecord( itemSelected, 3, posX, posY + ( cellX + cellY ) * visibleCount + cellX / 2 );
                activeRecords[itemSelected] = rec;
                loadRecord( itemSelected, rec );
            }

            // Number of steps between the first and last visible rows, at least 1 so the division
            // below cannot be by zero.
            int radiusTemp = visibleCount - 1;
            if( radiusTemp <= 0 )
            {
                radiusTemp = 1;
            }

            // Half the area height is the arc radius; radius holds its square scaled by 1 << 14
            // for the fixed-point math.
            int tempRadius = cellHeight >> 1;
            int radius = tempRadius * tempRadius << 14;

            int sign1 = script[15];
            int sign2 = script[16];
            int signTotal = script[17];

            // Start and end values come from the radius projected through sineFixed of FIX_QUARTER
            // minus the script angles [15] and [16]; [17] equal to 1 flips the side the arc bends
            // to.
            int deltaX = -( tempRadius * GameEngine.sineFixed( GameEngine.FIX_QUARTER - GameEngine.scaleFixed( sign1 ) ) );
            int deltaY = tempRadius * GameEngine.sineFixed( GameEngine.FIX_QUARTER - GameEngine.scaleFixed( sign2 ) );
            boolean flipY = signTotal == 1;

            // Reference offset: the rounded result of toFixedLog on the whole radius term, halved;
            // each row's offset is measured from it.
            int maxDeltaY = GameEngine.toFixedLog( radius ) + 8192 >> 14 >> 1;

            // deltaX moves from its start towards -deltaY in radiusTemp equal steps, one per row,
            // so the last visible row ends at the far angle.
            int step = ( -deltaY - deltaX ) / radiusTemp;
            for( int i = 0; i < 25; i++ )
            {
                if( i < n )
                {
                    long modifiedY = ( long )deltaX * deltaX;
                    // The 64-bit square of deltaX is rounded back to 14-bit scale (+8192, >>14)
                    // before it is subtracted, so rows with different deltaX get different
                    // horizontal offsets.
                    int X2 = GameEngine.toFixedLog( radius - ( int )( ( modifiedY + 8192L ) >> 14 ) ) + 8192 >> 14;
                    int x = flipY ? maxDeltaY - X2 : X2 - maxDeltaY;
                    addOverlayEntry( i, -1, x + ( posX - cellWidth / 2 ), posY + ( cellX + cellY ) * i, cellWidth, cellX );
                }
                else
                {
                    activateLevelById( i, -1 );
                }
                // deltaX advances on every iteration, including deactivated ones, so row i always
                // uses the i-th step.
                deltaX += step;
            }

            if( visibleCount < n )
            {
                addOverlayEntry( n, -1, posX - cellWidth / 2, posY - ( cellX + cellY ), cellWidth, cellX );
                addOverlayEntry( n + 1, -1, posX - cellWidth / 2, posY + ( cellX + cellY ) * visibleCount, cellWidth, cellX );
                highlightRowA = n;
                downRow = n + 1;
            }
            else
            {
                highlightRowA = downRow = -1;
            }
        }
        else
        {
            loadScene( -1, itemFlags, bankIndex );
        }
    }

    private static void runUnitActions(int teamFilter, int unitType, boolean smartMode)
    {
        // At the start of a range, the row at teamFilter records where the new entries will begin
        // in actionCache.
        if( stepCounter == 0 )
        {
            actionCounts[teamFilter][0] = actionBudget;
        }
        // countCurrent is the actionCache index expanded by this call. Example: a range stored as
        // [10, 14] in row unitType is expanded over five calls with stepCounter 0 to 4.
        int countCurrent = stepCounter + actionCounts[unitType][0];
        if( actionCounts[unitType][0] != 0 || unitType == 0 )
        {
            Object[] context = actionCache[countCurrent];
            // n becomes one bit per unit in list order (the first unit gets 2), used to mark units
            // in blockedMask2.
            int n = 1;
            for( currentUnit = GameObject.activeHead; currentUnit != null; currentUnit = currentUnit.next )
            {
                n <<= 1;
                int seqLen = currentUnit.layer;
                // A unit is used if not placed, not already blocked, not the entry's own object,
                // and, when unitType is 0, only if its team is non-zero; forceAction lets every
                // unit through.
                if( !( !currentUnit.placed && ( blockedMask2 & n ) == 0 && currentUnit != context[0] && ( unitType != 0 || seqLen != 0 ) || forceAction ) )
                {
                    continue;
                }
                switch( gameMode )
                {
                    case 0:
                    case 1:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        // Modes other than 2 block a team-0 unit when the entry's object has
                        // kind 1 and its layer bit is in the side's second mask, and block
                        // units whose team bit is missing from the side's first mask when unitType
                        // is 0.
                        if( ( ( GameObject ) context[0] ).kind == 1 && ( seqLen == 0 && ( 1 << ( ( GameObject ) context[0] ).layer & activeMasks[( activeSide << 2 ) + 1] ) != 0 ) )
                        {
                            blockedMask2 |= n;
                            continue;
                        }
                        if( unitType == 0 && ( activeMasks[( activeSide << 2 )] & 1 << seqLen ) == 0 )
                        {
                            blockedMask2 |= n;
                            continue;
                        }
                        break;
                    case 2:
                        // Mode 2 skips, without blocking, a team-0 unit against an entry of
                        // kind 1 whose layer differs from defaultKey.
                        if( ( ( GameObject ) context[0] ).kind == 1 && ( seqLen == 0 && ( ( GameObject ) context[0] ).layer != defaultKey ) )
                        {
                            continue;
                        }
                        break;
                    default:
                        break;
                }
                // Stops the walk once the cache budget or the action limit is reached; the range
                // bookkeeping below still runs.
                if( actionBudget >= 200 || actionsUsed >= 20 )
                {
                    break;
                }
                if( smartMode )
                {
                    moveUnit( currentUnit, context );
                }
                else
                {
                    applyMove( currentUnit, context );
                }
            }
        }
        // When the last entry of the range has been expanded, the new range is closed: if nothing
        // was added both bounds become 0, otherwise the end is the last index used.
        if( countCurrent >= actionCounts[unitType][1] )
        {
            if( actionCounts[teamFilter][0] == actionBudget )
            {
                actionCounts[teamFilter][0] = 0;
                actionCounts[teamFilter][1] = 0;
            }
            else
            {
                actionCounts[teamFilter][1] = actionBudget - 1;
            }
            turnCount++;
            stepCounter = 0;
            blockedMask2 = 0;
        }
        else
        {
            stepCounter++;
        }
    }

    private static void addPathNode(GameObject creator, GameObject target)
    {
        // At most 200 pairs are kept, and a pair equal to the one just stored is not added again.
        // Example: adding (A,B) twice in a row stores it once; (A,B),(A,C),(A,B) stores three
        // pairs.
        if( cursorX < 200 )
        {
            if( cursorX <= 0 || creator != layerPairs[cursorX - 1][0] || target != layerPairs[cursorX - 1][1] )
            {
                layerPairs[cursorX][0] = creator;
                layerPairs[cursorX][1] = target;
                cursorX++;
            }
        }
    }

    // Tries to reach the target by bouncing off each of the four borders
    private static void moveUnit(GameObject sourceObject, Object[] SourcLink)
    {
        // The ghost copy is used for all trial moves; it starts at the real position with no
        // velocity and is reset the same way before every return.
        sourceObject.copy.posX = sourceObject.posX;
        sourceObject.copy.posY = sourceObject.posY;
        sourceObject.copy.velocity[0] = 0;
        sourceObject.copy.velocity[1] = 0;

        int[] curr_3 = ((int[]) SourcLink[1]);
        // Only targets inside the rectangle bounded by 2015232 to 6684672 in x and -11091968 to
        // -2015232 in y, inset by TileMap.HALF_COLLISION_RADIUS, are tried.
        if( curr_3[0] >= 2015232 + TileMap.HALF_COLLISION_RADIUS && curr_3[0] <= 6684672 - TileMap.HALF_COLLISION_RADIUS && curr_3[1] >= -11091968 + TileMap.HALF_COLLISION_RADIUS && curr_3[1] <= -2015232 - TileMap.HALF_COLLISION_RADIUS )
        {
            int newTarg[] = new int[2];
            for( int curId = 0; curId < 4; curId++ )
            {
                // Each successful border uses two addAction calls, so the loop stops while
                // two entries are still left under the cap of 200.
                if( actionBudget >= 200 - 2 )
                {
                    sourceObject.copy.velocity[0] = 0;
                    sourceObject.copy.velocity[1] = 0;

                    return;
                }
                sourceObject.copy.setPosition( sourceObject.posX, sourceObject.posY );
                // Each case mirrors the target across one border and takes the point where the
                // straight line to the mirror image meets the border. Example: border at y 10,
                // ghost at y 6, target at y 8 give ratio 4/6, so the point lies two thirds of the
                // way from the ghost to the target in x.
                switch( curId )
                {
                    case 1:
                        int curx_3 = curr_3[0] - sourceObject.copy.posX;
                        int cury_3 = -2015232 - TileMap.HALF_COLLISION_RADIUS - sourceObject.copy.posY;
                        int targY_3 = -2015232 - TileMap.HALF_COLLISION_RADIUS + cury_3 - curr_3[1];
                        // The ratio is computed as (cury << 28) / targY >> 14, leaving a 14-bit
                        // fixed-point fraction that is then multiplied by the other axis distance.
                        int ratio = ( int )( ( ( long )cury_3 << 28 ) / targY_3 >> 14 );
                        newTarg[1] = -2015232 - TileMap.HALF_COLLISION_RADIUS;
                        newTarg[0] = ( int )( ( long )ratio * curx_3 >> 14 ) + sourceObject.copy.posX;
                        break;
                    case 3:
                        curx_3 = curr_3[0] - sourceObject.copy.posX;
                        cury_3 = -11091968 + TileMap.HALF_COLLISION_RADIUS - sourceObject.copy.posY;
                        targY_3 = -11091968 + TileMap.HALF_COLLISION_RADIUS - curr_3[1] + cury_3;
                        ratio = ( int )( ( ( long )cury_3 << 28 ) / targY_3 >> 14 );
                        newTarg[1] = -11091968 + TileMap.HALF_COLLISION_RADIUS;
                        newTarg[0] = ( int )( ( long )ratio * curx_3 >> 14 ) + sourceObject.copy.posX;
                        break;
                    case 0:
                        int curx = curr_3[1] - sourceObject.copy.posY;
                        int cury = 2015232 + TileMap.HALF_COLLISION_RADIUS - sourceObject.copy.posX;
                        int targY = 2015232 + TileMap.HALF_COLLISION_RADIUS + cury - curr_3[0];
                        int ratiox = ( int )( ( ( long )cury << 28 ) / targY >> 14 );
                        newTarg[0] = 2015232 + TileMap.HALF_COLLISION_RADIUS;
                        newTarg[1] = ( int )( ( long )ratiox * curx >> 14 ) + sourceObject.copy.posY;
                        break;
                    case 2:
                        curx = curr_3[1] - sourceObject.copy.posY;
                        cury = 6684672 - TileMap.HALF_COLLISION_RADIUS - sourceObject.copy.posX;
                        targY = 6684672 - TileMap.HALF_COLLISION_RADIUS + cury - curr_3[0];
                        ratiox = ( int )( ( ( long )cury << 28 ) / targY >> 14 );
                        newTarg[0] = 6684672 - TileMap.HALF_COLLISION_RADIUS;
                        newTarg[1] = ( int )( ( long )ratiox * curx >> 14 ) + sourceObject.copy.posY;
                        break;
                    default:
                        break;
                }
                if( ( curId == 0 || curId == 2 ) && !( newTarg[1] <= 1900544 && ( newTarg[1] >= 1802240 || newTarg[1] <= 7028736 ) && newTarg[1] >= 6946816 ) )
                {
                    Vec2Math.setVector( sourceObject.copy.velocity, 0, 0 );

                    continue;
                }
                if( ( curId == 1 || curId == 3 ) && !( newTarg[0] >= 11665408 && newTarg[0] <= 1556480 ) )
                {
                    Vec2Math.setVector( sourceObject.copy.velocity, 0, 0 );

                    continue;
                }

                // The border point must itself lie inside the inset rectangle, otherwise this
                // border is skipped.
                if( newTarg[0] < 2015232 + TileMap.HALF_COLLISION_RADIUS || newTarg[0] > 6684672 - TileMap.HALF_COLLISION_RADIUS || newTarg[1] < -11091968 + TileMap.HALF_COLLISION_RADIUS || newTarg[1] > -2015232 - TileMap.HALF_COLLISION_RADIUS )
                {
                    Vec2Math.setVector( sourceObject.copy.velocity, 0, 0 );

                    continue;
                }
                Vec2Math.setVector( sourceObject.copy.velocity, newTarg[0] - sourceObject.copy.posX, newTarg[1] - sourceObject.copy.posY );

                // isAttackReady is checked first for the leg from the source to the border point
                // with no link, then for the leg from the border point to the target with the
                // entry as link.
                if( newTarg[0] <= 2015232 || newTarg[0] >= 6684672 || newTarg[1] <= -11091968 || newTarg[1] >= -2015232 || !isAttackReady( sourceObject, null ) )
                {
                    continue;
                }
                sourceObject.copy.setPosition( newTarg[0], newTarg[1] );
                Vec2Math.setVector( sourceObject.copy.velocity, curr_3[0] - newTarg[0], curr_3[1] - newTarg[1] );
                if( !isAttackReady( sourceObject, SourcLink ) )
                {
                    continue;
                }
                sourceObject.copy.setPosition( newTarg[0], newTarg[1] );
                Vec2Math.setVector( sourceObject.copy.velocity, curr_3[0] - newTarg[0], curr_3[1] - newTarg[1] );
                // Two entries are chained: one at the border point aiming at the target, linked to
                // the current entry, then one for the source aiming at the border point, linked to
                // the first.
                int attIdstart = addAction( GameObject.buildingHead, newTarg, sourceObject.copy.velocity, null, SourcLink );
                sourceObject.copy.setPosition( sourceObject.posX, sourceObject.posY );
                Vec2Math.setVector( sourceObject.copy.velocity, newTarg[0] - sourceObject.copy.posX, newTarg[1] - sourceObject.copy.posY );
                attIdstart = addAction( sourceObject, null, sourceObject.copy.velocity, null, ( Object[] )actionCache[attIdstart] );
                // Only the player's object, while actionsUsed is under 20, has its chain scored;
                // for others the point TileMap.LANDING_DISTANCE behind the source along the shot line
                // is computed and 2 is taken from actionBudget when it leaves the rectangle.
                if( sourceObject != playerSprite || actionsUsed >= 20 )
                {
                    int nextTarget[] = ( ( int[] )actionCache[attIdstart][1] );
                    Vec2Math.setVector( sourceObject.copy.velocity, newTarg[0] - sourceObject.copy.posX, newTarg[1] - sourceObject.copy.posY );

                    sourceObject.copy.posX = sourceObject.posX;
                    sourceObject.copy.posY = sourceObject.posY;
                    Vec2Math.copyVector( nextTarget, sourceObject.copy.velocity );
                    Vec2Math.normalizeVector( nextTarget );
                    Vec2Math.scaleVector( nextTarget, -TileMap.LANDING_DISTANCE );

                    Vec2Math.setVector( nextTarget, sourceObject.copy.posX + nextTarget[0], sourceObject.copy.posY + nextTarget[1] );

                    if( nextTarget[0] < 2015232 + TileMap.HALF_COLLISION_RADIUS || nextTarget[0] > 6684672 - TileMap.HALF_COLLISION_RADIUS || nextTarget[1] < -11091968 + TileMap.HALF_COLLISION_RADIUS || nextTarget[1] > -2015232 - TileMap.HALF_COLLISION_RADIUS )
                    {
                        actionBudget -= 2;
                    }
                    continue;
                }
                int paneMul = allocChain( attIdstart );
                // A zero score gives back one action and two budget units; otherwise the chain
                // with the highest score is kept in bestScore and bestMove.
                int paneIndex = computeChainScore( paneMul );
                if( paneIndex == 0 )
                {
                    actionsUsed--;
                    actionBudget -= 2;
                }
                else if( bestScore < paneIndex )
                {
                    bestScore = paneIndex;
                    bestMove = paneMul;
                }
            }
            sourceObject.copy.posX = sourceObject.posX;
            sourceObject.copy.posY = sourceObject.posY;
            Vec2Math.setVector( sourceObject.copy.velocity, 0, 0 );
        }
    }

    private static void drawSelectionMarker(Graphics gfx, int slot)
    {
        int actionId = -1;
        // Nothing is drawn unless canMove is set; a frame stays -1 when no case matches, which
        // also skips drawing.
        if( !canMove )
        {
            return;
        }

        if( gameMode == 2 )
        {
            actionId = spriteSlots[defaultKey].category;
        }
        else if( gameMode == 4 )
        {
            // Mode 4 with a first mask of 256 uses frame (1 - slot) * 8: slot 0 gets frame 8, slot
            // 1 gets frame 0.
            if( activeMasks[slot << 2] == 256 )
            {
                actionId = ( 1 - slot ) * 8;
            }
            else if( slot == 0 )
            {
                actionId = cameraSprite.anchor.category;
            }
            else
            {
                actionId = playerSprite.anchor.category;
            }
        }
        else if( activeMasks[( slot << 2 ) + 1] == 256 )
        {
            actionId = cameraSprite.category;
        }
        else if( activeMasks[( slot << 2 ) + 1] == 254 )
        {
            if( gameMode == 0 )
            {
                actionId = spriteSlots[selectedSlotB].category;
            }
            else if( gameMode == 1 )
            {
                actionId = spriteSlots[3].category;
            }
        }
        else if( activeMasks[( slot << 2 ) + 1] == 65024 )
        {
            if( gameMode == 0 )
            {
                actionId = spriteSlots[selectedSlotA].category;
            }
            else if( gameMode == 1 )
            {
                actionId = spriteSlots[10].category;
            }
        }
        if( actionId != -1 )
        {
            Quaternion backup = boardState;
            // Markers are drawn at a per-slot x from TileMap.MENU_POSITION and a fixed y of 214.
            bgLayer.drawItemTransformed( gfx, actionId, TileMap.MENU_POSITION[slot], 214, 0, 0, 0 );
        }
    }

    private static void drawCell(Graphics g, int i, int j, int k, int arg1,
            int sx)
    {
        // Integer coordinates are shifted into 14-bit fixed point before drawing.
        drawSphere( g, i << 14, j << 14, k, arg1, sx );
    }

    private static void drawCellScaled(Graphics g, int i, int j,
            int k, int arg1, int sx, int sy, int sx1)
    {
        drawPerspectivePlane( i, j, k, arg1, sx, sy, sx1, 0 );
    }

    private static void applyRandomOffset(int[] vec2)
    {
        // The x offset uses part of a budget of 72 and the y offset is drawn from what is left, so
        // the two magnitudes together stay within that budget; y is never positive.
        int i = Vec2Math.randomBelow( 72 );
        int j = -Vec2Math.randomBelow( 72 - i );
        // The offset is added before the shift, so the whole position is converted to 14-bit fixed
        // point. Example: x offset -30, PANEL_CENTER 100, y offset -10, PANEL_HEIGHT 50 give (70
        // << 14, -60 << 14).
        Vec2Math.setVector( vec2, ( Vec2Math.randomBelow( 2 ) <= 0 ? -i : i ) + TileMap.PANEL_CENTER << 14, j - TileMap.PANEL_HEIGHT << 14 );
    }

    private static boolean checkProjectileHit(PathNode paramt)
    {
        // Nodes whose range lies wholly outside cursorAngle to cursorScaleY are rejected without
        // any simulation.
        if( paramt.combinedScore < cursorAngle || paramt.evaluated > cursorScaleY )
        {
            return false;
        }
        GameObject.syncCopies();

        GameObject mvobj_1 = paramt.node;

        if( mvobj_1 != playerSprite )
        {
            // Other shooters simulate with the player's ghost excluded, so it does not block the
            // path; the exclusion is cleared before returning.
            playerSprite.copy.placed = true;
        }
        Vec2Math.copyVector( mvobj_1.copy.offset, paramt.delta );
        Vec2Math.scaleVector( mvobj_1.copy.offset, 32768 );
        Vec2Math.copyVector( mvobj_1.copy.velocity, mvobj_1.copy.offset );
        mvobj_1.copy.speed = Vec2Math.length( mvobj_1.copy.velocity );

        Vec2Math.normalizeVector( mvobj_1.copy.velocity );
        int k = 1;
        int hitTime = 0;
        int ox = mvobj_1.copy.posX;
        int oy = mvobj_1.copy.posY;

        // Split the movement into smaller steps while it is too long
        for( ; mvobj_1.copy.speed > 5406720; )
        {
            k <<= 1;
            mvobj_1.copy.speed >>= 1;
            mvobj_1.copy.offset[0] >>= 1;
            mvobj_1.copy.offset[1] >>= 1;
        }

        GameObject.collideB = null;
        GameObject.collideA = null;
        // Time is measured in units of 1024 per full move, split evenly over the k steps.
        int dt = 1024;
        dt /= k;
        int i = 0;
        int j1;

        for( j1 = 0; j1 < k; j1++ )
        {
            // findCollision's result is offset by the time already stepped, so i is the contact
            // time within the whole move.
            i = GameObject.findCollision( GameObject.snapshotHead, dt, false, true, false ) + hitTime;
            if( GameObject.collideB != null )
            {
                break;
            }
            mvobj_1.copy.posX += mvobj_1.copy.offset[0];
            mvobj_1.copy.posY += mvobj_1.copy.offset[1];
            hitTime += dt;
        }

        mvobj_1.copy.posX = ox;
        mvobj_1.copy.posY = oy;

        // After this swap collideA is expected to be the shooter's ghost and collideB what it
        // struck.
        if( GameObject.collideA != mvobj_1.copy )
        {
            GameObject temp = GameObject.collideB;
            GameObject.collideB = GameObject.collideA;
            GameObject.collideA = temp;
        }
        if( i <= Integer.MAX_VALUE )
        {
            // i << 14 >> 10 turns the contact time into a fixed-point fraction of the full move.
            // Example: i 512 gives 8192, half of 1.0, so the shot becomes half of the full
            // displacement.
            int l1 = i << 14;
            l1 >>= 10;
            // The full displacement is rebuilt from direction times speed*k, undoing the substep
            // halving, then scaled by that fraction and rounded with +8192.
            paramt.delta[0] = ( int )( ( ( long )( ( int )( ( long )mvobj_1.copy.velocity[0] * ( mvobj_1.copy.speed * k ) + 8192L >> 14 ) ) * l1 + 8192L ) >> 14 );
            paramt.delta[1] = ( int )( ( ( long )( ( int )( ( long )mvobj_1.copy.velocity[1] * ( mvobj_1.copy.speed * k ) + 8192L >> 14 ) ) * l1 + 8192L ) >> 14 );
        }
        boolean hit = false;

        if( GameObject.collideB != null )
        {
            // Only objects with flagF set count as a first contact; any other contact ends the
            // check with false.
            if( GameObject.collideB.flagF )
            {
                hit = true;
            }
        }

        if( hit )
        {
            // The ghost is moved to the contact point, the contact is resolved, and the new
            // offset is rebuilt from the ghost's velocity (its direction) and speed as they stand after
            // dampCollision.
            mvobj_1.copy.posX += paramt.delta[0];
            mvobj_1.copy.posY += paramt.delta[1];

            GameObject.dampCollision( GameObject.collideA, GameObject.collideB );
            Vec2Math.copyVector( mvobj_1.copy.offset, mvobj_1.copy.velocity );
            Vec2Math.scaleVector( mvobj_1.copy.offset, mvobj_1.copy.speed );
        }

        // After a bounce, check whether the rebound reaches the threat
        if( hit )
        {
            j1 = 0;
            int hx = mvobj_1.copy.posX;
            int hy = mvobj_1.copy.posY;
            GameObject.collideB = null;
            GameObject.collideA = null;
            i = 0;
            for( int step = 0; step < k; step++ )
            {
                // The rebound is stepped with the same k and dt as the first leg, from the contact
                // point.
                i = GameObject.findCollision( GameObject.snapshotHead, dt, false, true, false ) + j1;
                if( GameObject.collideB != null )
                {
                    break;
                }
                mvobj_1.copy.posX += mvobj_1.copy.offset[0];
                mvobj_1.copy.posY += mvobj_1.copy.offset[1];
                j1 += dt;
            }
            mvobj_1.copy.posX = hx;
            mvobj_1.copy.posY = hy;
            if( GameObject.collideA != mvobj_1.copy )
            {
                GameObject temp = GameObject.collideB;
                GameObject.collideB = GameObject.collideA;
                GameObject.collideA = temp;
            }

            int varx[] = new int[2];

            if( i <= Integer.MAX_VALUE )
            {
                i <<= 14;
                i >>= 10;
                varx[0] = ( int )( ( ( ( long )( ( int )( ( long )( mvobj_1.copy.speed * k ) * mvobj_1.copy.velocity[0] + 8192L >> 14 ) ) * i + 8192L ) >> 14 ) );
                varx[1] = ( int )( ( ( ( long )( ( int )( ( long )( mvobj_1.copy.speed * k ) * mvobj_1.copy.velocity[1] + 8192L >> 14 ) ) * i + 8192L ) >> 14 ) );
            }

            // The rebound must strike the threat's source or its ghost; for objects with kind
            // bit 0 or 10 set, the end point must also lie within 65536 (4.0 in 14-bit fixed
            // point) of threat.position on both axes.
            if( GameObject.collideB != null
                    && ( GameObject.collideB == paramt.parent.node || GameObject.collideB == paramt.parent.node.copy ) )
            {
                if( ( GameObject.collideB.kind & ( 1 << 10 | 1 << 0 ) ) != 0 )
                {
                    int dx = mvobj_1.copy.posX + varx[0] - paramt.parent.position[0];
                    if( ( dx < 0 ? -dx : dx ) >= 65536 )
                    {
                        hit = false;
                    }
                    else
                    {
                        int dy = mvobj_1.copy.posY + varx[1] - paramt.parent.position[1];
                        hit = ( dy < 0 ? -dy : dy ) < 65536;
                    }
                }
                else
                {
                    hit = true;
                }
            }
            else
            {
                hit = false;
            }
            // The ghost goes back to where the shot started, so a failed or successful check
            // leaves no trace.
            mvobj_1.copy.posX = ox;
            mvobj_1.copy.posY = oy;
        }
        // Speed is cleared so the next simulation starts from rest.
        mvobj_1.copy.speed = 0;

        playerSprite.copy.placed = false;
        return hit;
    }
}
