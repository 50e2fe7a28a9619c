/*
 * Parses a packed little-endian sprite description into per-instance arrays of tiles,
 * element-built frames and timed animations, and draws them to a Graphics target or an int ARGB
 * buffer. After loadTileMap fills the arrays, drawFrame either draws a prerendered whole-frame
 * cache or hands each element to drawTile, which decodes palette-indexed pixels or paints a shape
 * tile. Once loadFrames builds the glyph map, the frames serve as a bitmap font: wrapText produces
 * line runs that drawWrappedText draws through drawString. Statics are shared by every instance:
 * clip and bounds boxes, decode and scratch buffers, the text window and a per-cell ring of cached
 * tile bitmaps.
 */
package com.solsatra.android.GAND.GloftMPL3.S240x320;

import java.lang.reflect.Array;

import javax.microedition.lcdui.Graphics;
import javax.microedition.wrapper.Image;

public final class TileMap {
    /**
     * Ring cache slots per cell. Each entry packs a tile index in the low 10 bits and a layer
     * above them, so tile 5 on layer 2 is stored as 5 + (2 << 10) = 2053. The value -1 marks an
     * empty slot.
     */
    private static short[][] spriteCache;
    /**
     * Next ring slot to overwrite for each cell; cacheTile advances it modulo that cell's entry in
     * topDown.
     */
    private static int[] cellCache;
    /**
     * Number of ring slots for each cell, set by initLayersStatic and zeroed by releaseLayer.
     */
    private static int[] topDown;
    /**
     * Instance whose bitmap occupies each ring slot, so that cacheTile can null that instance's
     * cached bitmap when another tile takes the slot.
     */
    private static TileMap[][] groundPixels;
    /**
     * Layer to restore after text drawing, because style escapes and per-run styles change
     * currentLayer while a string is drawn.
     */
    private static int savedLayer;
    /**
     * Second shared 15000-int buffer, handed out by scratchFor when the caller already holds
     * pixelBuffer, so a transform never reads and writes the same array.
     */
    private static int[] scratchBuffer;
    /**
     * Bounding box grown by drawTile while boundsMode is 1, or set directly from stored frame
     * bounds in setBoundsFor; the max values are exclusive edges.
     */
    private static int clipMinX;
    private static int clipMinY;
    private static int clipMaxX;
    private static int clipMaxY;
    /**
     * Set once renderCell has drawn into a buffer; buildPalette passes it as the alpha flag when
     * it builds Images from such buffers.
     */
    private static boolean bufferDirty;
    /**
     * Size of the last text measured by measureText; drawString reads both to apply its anchor.
     */
    public static int textWidth;
    public static int textHeight;
    /**
     * Shared output of wrapText. runs[0] holds the run count and each run takes three shorts (end
     * index, width, style), so 500 shorts hold at most 166 runs. Every call overwrites the
     * previous result.
     */
    static short[] textRuns;
    /**
     * Shared 15000-int target of decodeBitmap, so a decoded tile must fit in 15000 pixels, and its
     * contents are overwritten by the next decode.
     */
    static int[] pixelBuffer;
    /**
     * Int buffer that drawing is redirected into while setOverride has set it; null while drawing
     * goes to the screen.
     */
    public static int[] overridePalette;
    /**
     * Size and mode last passed to setOverride.
     */
    static int lastHeight;
    static int lastWidth;
    static int lastFlags;
    /**
     * Clip rectangle that fillBlend, blitAlpha and drawLine intersect with the target buffer's
     * bounds before touching any pixel.
     */
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    private static byte[] pngSignature = {-119, 80, 78, 71, 13, 10, 26, 10};
    private static byte[] ihdrTag = {73, 72, 68, 82};
    private static byte[] plteTag = {80, 76, 84, 69};
    private static byte[] trnsTag = {116, 82, 78, 83};
    private static byte[] idatTag = {73, 68, 65, 84};
    private static byte[] ihdrIndexed;
    private static byte[] iendChunk;
    private static byte[] zlibHeader;
    private static int[] crcTable;
    public static boolean globalFlag;
    public static boolean globalToggle;
    public static int globalCounter;
    public static int globalValue;
    private static final boolean DEFAULT_ENABLED;
    private static int[] sharedPixels;
    /**
     * Character window for drawString and measureText. Drawing covers indices startChar up to
     * endChar, cut to maxChars when that is smaller, and -1 in any of them means no limit.
     * drawWrappedText sets them per line and resets them afterwards.
     */
    private static int startChar;
    private static int endChar;
    private static int maxChars;
    private static int markStart;
    private static int markEnd;
    /**
     * When 1, drawTile only grows the clipMin/Max box instead of drawing, and drawFrame skips the
     * whole-frame caches. setBoundsFor sets it around a measuring draw.
     */
    private static int boundsMode;
    /**
     * Size of the current drawing target. drawTile and drawFrame subtract from screenHeightStatic
     * to turn a y coordinate into the x passed to the draw calls, so the target is addressed with
     * its axes exchanged. setOverride replaces both values.
     */
    static int screenWidthStatic;
    static int screenHeightStatic;
    private static int staticCounter;
    /**
     * Permutations of the 3-bit transform code (bits 1 and 2 flip, bit 4 swaps axes). drawFrame
     * and drawTileFull compose an element's own transform with the caller's: mirrorV for bit 1,
     * mirrorBoth for bit 2 and rotate90 for bit 4, so rotate90[1] is 5. mirrorH maps a code to the
     * value handed to drawRegion.
     */
    private static int[] mirrorH;
    private static int[] mirrorV;
    private static int[] mirrorBoth;
    private static int[] rotate90;
    /**
     * Shared four-int scratch. drawSpriteAt and drawFrame pass a tile's width and height to
     * drawTile in bounds[0] and bounds[1], and loadTileMap receives measured frame bounds in it.
     */
    static int[] bounds;
    /**
     * Cleared while drawTile re-renders a tile for a new alpha, then restored to its previous
     * value.
     */
    private static boolean recording;
    static boolean staticFlag;
    /**
     * Break character that wrapText treats like a zero-width space; drawString skips it.
     */
    static char separator;
    static boolean altFlag;
    private static boolean cacheLocked;
    private static int cachedIndex;
    private static int cachedLayer;
    /**
     * Alpha value each tile was last rendered with on resultLayer. drawTile re-renders a tile
     * whose mark differs from currentAlpha.
     */
    private byte[] tileMarks;
    /**
     * Extra vertical gap between text lines, derived by loadFrames; scaledLeading applies the text
     * scale.
     */
    private int leading;
    /**
     * Extra horizontal gap after each glyph, set by setSpacing and cleared by resetSpacing.
     */
    private int spacing;
    /**
     * Stored frame bounds, four values per frame (x, y, width, height). They live in tileBoundsS
     * when flagsWord has 0x400 or renderFlags has 4, and in tileBoundsB otherwise.
     */
    private short[] tileBoundsS;
    private byte[] auxFrameBytes;
    private short[] auxFrameShorts;
    private byte[] extraBytes;
    private short[] extraShorts;
    /**
     * Prefix sums of a per-frame byte read when flagsWord has 0x8000; the extra last entry holds
     * the total.
     */
    private short[] frameOffsets;
    private byte[] auxAnimBytes;
    /**
     * Frame elements, indexed by groupStart[frame] plus the element number. Each has a tile or
     * frame id, transform flags (low 3 bits, with 0x10 meaning the id names a nested frame) and x,
     * y offsets.
     */
    private byte[] elementIds;
    private byte[] elementFlags;
    private short[] elementX;
    private short[] elementY;
    /**
     * Per animation: its frame count and the index of its first entry in the animFrame arrays.
     */
    private byte[] animLengths;
    private short[] animStarts;
    private byte[] auxAnimFlags;
    /**
     * Per animation frame entry: a frame id, a duration byte, x and y offsets, and a transform in
     * the low 4 bits of the flags byte.
     */
    private byte[] animFrameIds;
    private byte[] animFrameTimes;
    private short[] animFrameX;
    private short[] animFrameY;
    private byte[] animFrameFlags;
    /**
     * Sixteen optional tile remapping tables. When frameIndex is 0 to 15, drawTile and drawFrame
     * use frameMap[frameIndex][id] in place of tile id; -1 disables remapping.
     */
    private short[][] frameMap;
    private int frameIndex;
    /**
     * Encoded pixels of all bitmap tiles, stored back to back; pixelOffsets[i] is where tile i
     * starts.
     */
    private byte[] pixelData;
    private int[] pixelOffsets;
    /**
     * Header flag bits read by loadTileMap. They choose field widths while parsing and gate bitmap
     * drawing through the 0x1000008 test.
     */
    private int flagsWord;
    private short[][][] spareFrames;
    /**
     * Colour tables indexed [palette set][layer]; getObject returns null for missing entries.
     */
    private int[][][] palettes;
    private int spaceWidth;
    private int baselineOffset;
    /**
     * Glyph lookup built by loadFrames: charMapSize buckets, each a list of (character, glyph
     * frame) pairs.
     */
    private short[][] charMap;
    private short charMapSize;
    /**
     * Number of tiles parsed by loadTileMap; it sizes every per-tile array and every cache row.
     */
    private int tileCount;
    /**
     * Optional per-tile anchor offsets, read only for bitmap tiles and only when flagsWord has
     * 0x20.
     */
    private short[] anchorX;
    private short[] anchorY;
    /**
     * Flattened shape parameters. vertexIndex holds (tile, start) pairs, and vertexData holds the
     * values from that start on: two for arcs, four for triangles, three for gradients.
     */
    private short[] vertexData;
    private short[] vertexIndex;
    /**
     * Per frame: element count (unsigned byte) and the index of its first element.
     */
    private byte[] cellCounts;
    private short[] groupStart;
    private byte[] tileBoundsB;
    /**
     * Per-tile kind, where null means every tile is a bitmap. 0 is a bitmap, 1 a filled rectangle,
     * 2 a rectangle outline, 3 an arc, 4 drawn by GameCore.drawSprite with arc angles, 5 drawn as
     * nothing but centred in bounds and reported by collectPairs, 6 a triangle outline, 7 a filled
     * triangle, 8 a diagonal line, 9 a gradient.
     */
    private byte[] tileTypes;
    /**
     * Palette set index per tile, read when flagsWord has 4; auxAt gives 0 without it.
     */
    private byte[] tileAux;
    /**
     * Per-tile ARGB colour used by shape tiles.
     */
    private int[] tileColors;
    private byte[] sourceBytes;
    /**
     * Number of palette layers; setCurrentLayer accepts only 0 to layerCount - 1.
     */
    private int layerCount;
    /**
     * Colour count of each palette set, 256 when the stored byte is 0.
     */
    private int[] paletteSizes;
    private int currentLayer;
    /**
     * hasTransparency is set when any colour is not fully opaque, and hasTranslucency when an
     * alpha lies strictly between 0 and 255.
     */
    private boolean hasTransparency;
    private boolean hasTranslucency;
    /**
     * Bit 1 stores decoded tiles and whole frames as int arrays instead of Images (set by
     * markAlpha). Bit 4 forces 16-bit frame bounds.
     */
    private int renderFlags;
    /**
     * Pixel encoding used by decodeBitmap, read after the palettes.
     */
    private short paletteFormat;
    /**
     * Per palette set: a mask selecting the colour index in the low bits of a packed byte, and the
     * shift down to the run length stored above it.
     */
    private int[] indexMask;
    private int[] indexShift;
    /**
     * Per-layer caches of decoded tiles: tileBitmapsInt in int mode, tileBitmaps otherwise.
     */
    private int[][][] tileBitmapsInt;
    private Image[][] tileBitmaps;
    /**
     * Whole-frame caches filled by buildPalette: int arrays per layer, or Images per layer and
     * frameMap slot, where slot 0 is the unmapped set.
     */
    private int[][][] tileColorSets;
    private Image[][][] tileImages3;
    private byte[][][] tileDataBytes;
    private Image[] layerImages;
    private int[] cachedOffsets;
    private int[] cachedWidths;
    private int[] cachedHeights;
    private int[] cachedPosX;
    private int[] cachedPosY;
    /**
     * Pixel height of a text line, computed by updateLineHeight.
     */
    int lineHeight;
    /**
     * Per-tile width and height, always read as unsigned.
     */
    short[] widths;
    short[] heights;
    /**
     * Ring-cache cell used by cacheTile; -1 turns the ring off.
     */
    private int currentCell = -1;
    /**
     * Palette blending inputs for applyAlpha: the source layer, the target layer (or a colour when
     * blendSolid is set), the result layer and the alpha last applied.
     */
    private int sourceLayer = -1;
    private int blendTarget = -1;
    private int resultLayer = -1;
    private int currentAlpha = -1;
    private boolean blendSolid = false;
    private boolean initialized = false;
    private boolean locked = false;
    private int spareCounter = 0;
    /**
     * Text styles toggled by escapes; drawWrappedText saves and restores both.
     */
    private boolean underlined = false;
    private boolean italic = false;
    private byte[] spareBytes = null;
    /**
     * Text scale in 1/256 steps, with -1 meaning unscaled; 128 halves glyph widths, gaps and line
     * heights.
     */
    private int scalePercent = -1;
    private int[] tempRect = new int[4];
    private boolean spareFlag = false;
    /**
     * Passed through to GameCore.drawBitmap when int-mode pixels are drawn.
     */
    private int pendingLoop = -1;

    static {
        byte[] iendTag = {73, 69, 78, 68};
        byte[] ihdrRgba = {8, 6, 0, 0, 0};
        ihdrIndexed = new byte[]{8, 3, 0, 0, 0};
        iendChunk = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
        zlibHeader = new byte[]{120, -100, 1};
        crcTable = new int[256];
        globalFlag = false;
        globalToggle = false;
        globalCounter = 0;
        globalValue = 0;
        DEFAULT_ENABLED = true;
        sharedPixels = null;
        startChar = -1;
        endChar = -1;
        maxChars = -1;
        markStart = -1;
        markEnd = -1;
        boundsMode = 0;
        // Default target size, used until setOverride replaces it.
        screenWidthStatic = 320;
        screenHeightStatic = 240;
        staticCounter = 0;
        mirrorH = new int[]{0, 2, 1, 3, 5, 7, 4, 6};
        mirrorV = new int[]{1, 0, 3, 2, 6, 7, 4, 5};
        mirrorBoth = new int[]{2, 3, 0, 1, 5, 4, 7, 6};
        rotate90 = new int[]{4, 5, 6, 7, 3, 2, 1, 0};
        bounds = new int[4];
        recording = true;
        staticFlag = false;
        separator = '|';
        altFlag = false;
        cacheLocked = false;
        cachedIndex = -1;
        cachedLayer = -1;
    }

    /**
     * Reads count values from data, starting at offset, into out from index 0. Each value is
     * either one sign-extended byte or two bytes with the low byte first (0x34, 0x12 gives
     * 0x1234). Returns the offset just past the bytes consumed, which is offset + 2 * count in
     * two-byte mode.
     */
    private static int unpackShorts(byte[] data, int offset, short[] out, int outOffset, int count, boolean singleBytes) {
        int index = 0;
        while (index < count) {
            short value;
            if (singleBytes) {
                value = (short) data[offset++];
            } else {
                int low = data[offset++] & 0xff;
                value = (short) (((data[offset++] & 0xff) << 8) + low);
            }
            out[index] = value;
            index++;
        }
        return offset;
    }

    // A wrapped-text run is stored as three shorts: end index, width and style.
    private static final int runEnd(short[] runs, int i) {
        // runs[0] holds the run count, so run i occupies runs[3i+1] to runs[3i+3], and run 0 ends
        // at runs[1].
        return runs[i * 3 + 1];
    }

    /**
     * Puts the wrap-and-skip character back to '|'.
     */
    public static void resetSeparator(char c) {
        separator = '|';
    }

    /**
     * Stores a freshly built bitmap of tile module on currentLayer in the shared ring of the
     * current cell, evicting whatever tile held the slot from its owner's cache. It does nothing
     * when the ring is off (currentCell below 0) or when the tile already has a cached bitmap in
     * this layer. The ring bounds how many decoded bitmaps are kept for one cell, however many
     * instances draw into it.
     */
    private final void cacheTile(int module, Object data) {
        if (currentCell >= 0 && ((renderFlags & 1) != 0 ? tileBitmapsInt[currentLayer][module] == null : tileBitmaps[currentLayer][module] == null)) {
            int slot = cellCache[currentCell];
            short entry = spriteCache[currentCell][slot];
            // Unpack the slot being evicted: with entry 2053, layer is 2 and index is 5. The
            // packing keeps tile numbers to 10 bits.
            int layer = entry >> 10;
            int index = entry & 0x3ff;
            // A negative entry is an empty slot from initLayersStatic, so nothing is evicted.
            if (entry >= 0) {
                TileMap owner = groundPixels[currentCell][slot];
                if (owner != null) {
                    if ((renderFlags & 1) != 0) {
                        owner.tileBitmapsInt[layer][index] = null;
                    } else {
                        owner.tileBitmaps[layer][index] = null;
                    }
                }
            }
            spriteCache[currentCell][slot] = (short) ((module & 0x3ff) + (currentLayer << 10));
            groundPixels[currentCell][slot] = this;
            // Advance the ring. With three slots the order is 0, 1, 2, 0, so the oldest entry is
            // overwritten next.
            cellCache[currentCell] = (cellCache[currentCell] + 1) % topDown[currentCell];
            if ((renderFlags & 1) != 0) {
                if (tileBitmapsInt[currentLayer][module] == null || tileBitmapsInt[currentLayer][module].length != 0) {
                    tileBitmapsInt[currentLayer][module] = new int[0];
                }
                System.arraycopy((int[]) data, 0, tileBitmapsInt[currentLayer][module], 0, 0);
            } else {
                tileBitmaps[currentLayer][module] = (Image) data;
            }
        }
    }

    /**
     * Draws tile module at x, y with a 3-bit transform in flags (1 and 2 flip, 4 swaps axes) and
     * its size in size[0] and size[1]. Shape tiles are painted with GameCore primitives when g is
     * set. In measure mode (boundsMode 1) the tile only grows the clipMin/Max box. Bitmap tiles
     * are decoded or taken from the caches and drawn with the target's axes exchanged.
     */
    private final void drawTile(Graphics g, int module, int x, int y, int flags, int[] size) {
        int transform;
        // Flip bits 1 and 2 trade places unless both are set, because the target is addressed with
        // x and y exchanged. Flags 1 gives transform 2, flags 6 gives 5, and flags 3 stays 3.
        if ((flags & 1) == 0 || (flags & 2) == 0) {
            if ((flags & 1) != 0) {
                transform = flags & ~1 | 2;
            } else if ((flags & 2) != 0) {
                transform = flags & ~2 | 1;
            } else {
                transform = flags;
            }
        } else {
            transform = flags;
        }
        // Screen x for bitmap draws: mirror y against the target height, then subtract the tile's
        // extent along that axis (its width when bit 4 swaps axes). With screenHeightStatic 240, y
        // 10 and height 16, drawX is 214.
        int flippedY = screenHeightStatic - y;
        int offset = heights[module];
        if ((transform & 7) > 3) {
            offset = widths[module];
        }
        if (offset < 0) {
            offset += 255;
        }
        int drawX = flippedY - ((GameCore.flags & 0x2000) != 0 ? offset * GameCore.scaleY() / 100 : offset);
        // Remapping happens after the extent was read from the unmapped tile.
        if (frameIndex >= 0) {
            module = frameMap[frameIndex][module];
        }
        int width = size[0];
        int height = size[1];
        int spanY;
        int spanX;
        // With bit 4 set, the on-screen spans exchange width and height.
        if ((transform & 4) != 0) {
            spanX = height;
            spanY = width;
        } else {
            spanX = width;
            spanY = height;
        }
        // Shape tiles need a Graphics. With g null they fall through to the branches below, where
        // measure mode still records their box.
        if ((tileTypes != null ? tileTypes[module] : (byte) 0) != 0 && g != null) {
            // Colour priority: a GameCore tint when 0x200 is set, else a fixed palette colour
            // under 0x4000, else the tile's own colour.
            if ((GameCore.flags & 0x200) != 0) {
                g.setColor(GameCore.applyTint(tileColors[module]));
            } else if ((GameCore.flags & 0x4000) != 0) {
                g.setColor(GameCore.palette[14][0]);
            } else {
                g.setColor(tileColors[module]);
            }
            // Scaling is in percent and crosses axes like the draw coordinates, so spanY scales by
            // scaleX: spanY 20 at scaleX 150 becomes 30.
            if ((GameCore.flags & 0x2000) != 0) {
                int scaleX = GameCore.scaleX();
                int scaleY = GameCore.scaleY();
                spanY = scaleX * spanY / 100;
                spanX = spanX * scaleY / 100;
            }
            switch (tileTypes[module]) {
                // Filled rectangle, drawn one pixel smaller in each span. Under 0x1000 it is drawn
                // with the tile's RGB and the alpha stored in palette[12][1], which
                // drawSpriteWithColor sets.
                case 1:
                    spanX--;
                    spanY--;
                    if ((GameCore.flags & 0x1000) != 0) {
                        int alpha = GameCore.palette[12][1];
                        GameCore.drawRectAlpha(g, x, y, spanX, spanY, tileColors[module] & 0xffffff | alpha << 24);
                        break;
                    }
                    GameCore.fillRect(g, x, y, spanX, spanY);
                    break;
                case 2:
                    // Outline tile. A colour with partial alpha (top byte neither 0xff nor 0, e.g.
                    // 0x80ff0000) is drawn as a shaded fill instead, as is any colour under 0x1000
                    // with the palette alpha. Otherwise it is a plain outline.
                    if ((tileColors[module] & ~0xffffff) != -16777216 && (tileColors[module] & ~0xffffff) != 0) {
                        if ((GameCore.flags & 0x200) != 0) {
                            GameCore.setColor(GameCore.applyTint(tileColors[module]));
                            GameCore.fillRectShaded(g, x, y, spanX, spanY);
                            break;
                        }
                        GameCore.setColor(tileColors[module]);
                        GameCore.fillRectShaded(g, x, y, spanX, spanY);
                        break;
                    }
                    if ((GameCore.flags & 0x1000) != 0) {
                        GameCore.setColor(GameCore.palette[12][1] << 24 | tileColors[module] & 0xffffff);
                        GameCore.fillRectShaded(g, x, y, spanX, spanY);
                        break;
                    }
                    GameCore.strokeRect(g, x, y, spanX, spanY);
                    break;
                case 3:
                case 4: {
                    // Arc tiles read a start and an arc angle from vertexData and mirror them for
                    // the transform: flip 1 gives 90 - start, flip 2 negates both, and bit 4
                    // subtracts 90. Start 30 with arc 60 under flags 1 becomes start 60, arc 60.
                    // Type 3 goes to drawArc, type 4 to drawSprite with the same arguments.
                    int aux = findAuxIndex(module);
                    if (aux != -1) {
                        int startAngle = vertexData[aux];
                        int arcAngle = vertexData[aux + 1];
                        if ((flags & 1) != 0) {
                            startAngle = 90 - startAngle;
                        }
                        if ((flags & 2) != 0) {
                            startAngle = -startAngle;
                            arcAngle = -arcAngle;
                        }
                        if ((flags & 4) != 0) {
                            startAngle -= 90;
                        }
                        if (tileTypes[module] == 3) {
                            GameCore.drawArc(g, x, y, spanX, spanY, startAngle, arcAngle);
                            break;
                        }
                        GameCore.drawSprite(g, x, y, spanX, spanY, startAngle, arcAngle);
                    }
                    break;
                }
                case 6:
                case 7: {
                    // Triangle tiles store two vertices relative to an origin, which is the third
                    // vertex. A flip negates both vertices on that axis and moves the origin by
                    // the larger magnitude, so the shape stays right of or below x, y. For
                    // example, ax 10 and bx 4 under flip 1 become -10 and -4, with originX at x +
                    // 10.
                    int aux = findAuxIndex(module);
                    if (aux != -1) {
                        int ax = vertexData[aux];
                        int ay = vertexData[aux + 1];
                        int bx = vertexData[aux + 2];
                        int by = vertexData[aux + 3];
                        int originX;
                        if ((flags & 1) != 0) {
                            ax = -ax;
                            bx = -bx;
                            originX = x + (Math.abs(ax) > Math.abs(bx) ? Math.abs(ax) : Math.abs(bx));
                        } else {
                            originX = x;
                        }
                        int baseY;
                        if ((flags & 2) != 0) {
                            ay = -ay;
                            by = -by;
                            baseY = y + (Math.abs(ay) > Math.abs(by) ? Math.abs(ay) : Math.abs(by));
                        } else {
                            baseY = y;
                        }
                        int p1x;
                        int p1y;
                        int p2x;
                        int p2y;
                        int originY;
                        // An axis swap turns each vertex (vx, vy) into (-vy, vx) and moves the
                        // flip shifts onto the other axis.
                        if ((flags & 4) != 0) {
                            int extent = Math.abs(ay) > Math.abs(by) ? Math.abs(ay) : Math.abs(by);
                            p2x = -by;
                            p1y = ax;
                            p1x = -ay;
                            p2y = bx;
                            originY = originX - x + y;
                            originX = x - (baseY - y) + extent;
                        } else {
                            p1x = ax;
                            p2x = bx;
                            p2y = by;
                            p1y = ay;
                            originY = baseY;
                        }
                        // Type 6 is drawn as three edges, type 7 as a filled triangle.
                        if (tileTypes[module] == 6) {
                            GameCore.strokeLine(g, originX, originY, originX + p1x, originY + p1y);
                            GameCore.strokeLine(g, p1x + originX, p1y + originY, originX + p2x, originY + p2y);
                            GameCore.strokeLine(g, originX, originY, p2x + originX, originY + p2y);
                            break;
                        }
                        GameCore.fillTriangle(g, originX, originY, p1x + originX, p1y + originY, originX + p2x, p2y + originY);
                    }
                    break;
                }
                case 8: {
                    // Line tile spanning the box diagonally, with the transform bits picking the
                    // diagonal. With transform 0 both swaps run, giving a line from x, y to x +
                    // spanX, y + spanY.
                    int lineX1 = x + spanX;
                    int lineY1 = y + spanY;
                    int lineX2;
                    int lineY2 = y;
                    if ((transform & 1) != 0) {
                        lineX2 = lineX1;
                        lineX1 = x;
                    } else {
                        lineX2 = x;
                    }
                    if ((transform & 2) == 0) {
                        int swap = lineY1;
                        lineY1 = lineY2;
                        lineY2 = swap;
                    }
                    if ((transform & 4) == 0) {
                        int swap = lineX1;
                        lineX1 = lineX2;
                        lineX2 = swap;
                    }
                    GameCore.strokeLine(g, lineX1, lineY1, lineX2, lineY2);
                    break;
                }
                case 9: {
                    // Gradient tile between the tile colour and a second colour rebuilt from two
                    // shorts in vertexData. The third short gives a direction 0 to 3, mapped to
                    // GameCore flag 4, 8, 16 or 32 and remapped by an axis swap. With transform 0
                    // the gradient runs from the tile colour to the second colour.
                    int aux = findAuxIndex(module);
                    if (aux != -1) {
                        int first = tileColors[module];
                        int second = vertexData[aux] & 0xffff | vertexData[aux + 1] << 16 & ~0xffff;
                        short direction = vertexData[aux + 2];
                        int fromColor;
                        // Flips exchange the two colours: flip 1 only matters for directions 0 and
                        // 1, flip 2 only for directions 2 and 3.
                        if ((transform & 1) != 0 && direction < 2) {
                            fromColor = first;
                        } else {
                            fromColor = second;
                            second = first;
                        }
                        int toColor;
                        if ((transform & 2) != 0 && direction > 1) {
                            toColor = second;
                        } else {
                            toColor = fromColor;
                            fromColor = second;
                        }
                        int gradientFlags;
                        if (direction == 0) {
                            gradientFlags = 4;
                        } else if (direction == 1) {
                            gradientFlags = 8;
                        } else if (direction == 2) {
                            gradientFlags = 16;
                        } else {
                            gradientFlags = 32;
                        }
                        if ((transform & 4) != 0) {
                            if (gradientFlags == 4) {
                                gradientFlags = 16;
                            } else if (gradientFlags == 8) {
                                gradientFlags = 32;
                            } else if (gradientFlags == 16) {
                                gradientFlags = 8;
                            } else if (gradientFlags == 32) {
                                gradientFlags = 4;
                            }
                        }
                        GameCore.fillGradient(g, x, y, spanX, spanY, fromColor, toColor, gradientFlags);
                    }
                    break;
                }
                default:
                    break;
            }
        } else if (boundsMode == 1) {
            // Measure mode: grow the box to include the tile's rectangle. Type 5 tiles are centred
            // on x, y, so a tile 8 wide at x 10 covers 6 to 14.
            if ((tileTypes != null ? tileTypes[module] : (byte) 0) == 5) {
                x -= width >> 1;
                y -= height >> 1;
            }
            if (x < clipMinX) {
                clipMinX = x;
            }
            if (y < clipMinY) {
                clipMinY = y;
            }
            if (x + width > clipMaxX) {
                clipMaxX = x + width;
            }
            if (y + height > clipMaxY) {
                clipMaxY = y + height;
            }
        } else if ((tileTypes != null ? tileTypes[module] : (byte) 0) == 0) {
            // Bitmap tile. On the blended result layer, a tile rendered for a different alpha is
            // rebuilt once through renderRange with recording off, then marked. This way
            // applyAlpha changes reach cached bitmaps lazily, tile by tile.
            if (currentLayer == resultLayer && tileMarks != null && tileMarks[module] != (byte) currentAlpha) {
                boolean wasRecording = recording;
                recording = false;
                renderRange(currentLayer, module, module, -1);
                recording = wasRecording;
                tileMarks[module] = (byte) currentAlpha;
            }
            // Skip empty tiles and, through overlapsView, tiles outside the view. With neither a
            // Graphics nor an override buffer the tile counts as visible.
            if (spanY > 0 && spanX > 0 && ((overridePalette == null && g == null) || overlapsView(g, x, y, spanX, spanY))) {
                int[] pixels = null;
                Image image = null;
                // Bitmap tiles are drawn only when flagsWord has one of the 0x1000008 bits, the
                // same test renderRange uses.
                if ((flagsWord & 0x1000008) != 0) {
                    if (tileBitmaps != null && tileBitmaps[currentLayer] != null) {
                        image = tileBitmaps[currentLayer][module];
                    }
                    if (tileBitmapsInt != null && tileBitmapsInt[currentLayer] != null) {
                        pixels = tileBitmapsInt[currentLayer][module];
                    }
                    boolean alpha = this.hasTransparency;
                    // Int mode. Cached pixels were stored already turned by storeTile, while
                    // freshly decoded ones are not, so the two cases use different transforms and
                    // argument orders.
                    if ((renderFlags & 1) != 0) {
                        boolean cached = true;
                        if (pixels == null) {
                            cached = false;
                            pixels = pixelsFor(module);
                        }
                        // Under the GameCore effect flags 0x1f7e0, the pixels go through
                        // transformTile, which reports the new size and alpha in GameCore statics;
                        // a null result means there is nothing to draw.
                        if ((GameCore.flags & 0x1f7e0) != 0) {
                            // Raw pixels get the quarter-turn code added through rotate90. Cached
                            // ones already carry the turn and only need width and height
                            // exchanged.
                            if (!cached) {
                                transform = rotate90[flags & 7] | flags & ~7;
                            } else {
                                int swap = height;
                                height = width;
                                width = swap;
                            }
                            pixels = GameCore.transformTile(g, pixels, drawX, x, width, height, transform, alpha, this.hasTranslucency, true);
                            if (pixels == null) {
                                return;
                            }
                            alpha = GameCore.resultAlpha;
                            height = GameCore.resultWidth;
                            width = GameCore.resultHeight;
                            transform = 0;
                            cached = true;
                        }
                        if (pixels != null) {
                            // Raw pixels are drawn with their own row length and the caller's
                            // flags. Cached ones are drawn at the exchanged coordinates drawX, x
                            // with their stored row length.
                            boolean raw = !cached;
                            int scan;
                            if (raw) {
                                scan = width;
                                transform = flags;
                            } else {
                                scan = height;
                                y = x;
                                x = drawX;
                                height = width;
                            }
                            GameCore.drawBitmap(g, pixels, 0, scan, x, y, scan, height, alpha, alpha, transform, pendingLoop, raw);
                        }
                    } else if (image == null) {
                        // Image mode with no cached Image yet. The tile is decoded, then either
                        // drawn through the effect path, built into an Image and cached when the
                        // ring is on, or drawn directly from the decoded pixels.
                        if (pixels == null) {
                            pixels = pixelsFor(module);
                        }
                        if (pixels != null) {
                            if ((GameCore.flags & 0x1f7e0) != 0) {
                                int[] transformed = GameCore.transformTile(g, pixels, drawX, x, width, height, rotate90[flags & 7] | flags & ~7, alpha, this.hasTranslucency, true);
                                if (transformed != null) {
                                    boolean resultAlpha = GameCore.resultAlpha;
                                    int resultWidth = GameCore.resultWidth;
                                    GameCore.drawBitmap(g, transformed, 0, resultWidth, drawX, x, resultWidth, GameCore.resultHeight, resultAlpha, resultAlpha, 0, -1, false);
                                }
                            } else if (currentCell >= 0) {
                                if (tileBitmaps == null) {
                                    tileBitmaps = new Image[layerCount][];
                                    for (int layer = 0; layer < layerCount; layer++) {
                                        tileBitmaps[layer] = new Image[tileCount];
                                    }
                                }
                                // Turn the decoded pixels a quarter so the Image matches the
                                // exchanged axes: each source column becomes an output row read
                                // from the bottom up. A tile 4 wide and 2 tall yields an Image 2
                                // wide and 4 tall.
                                int[] rotated = new int[spanY * spanX];
                                int cols;
                                int rows;
                                if ((transform & 4) != 0) {
                                    cols = spanX;
                                    rows = spanY;
                                } else {
                                    cols = spanY;
                                    rows = spanX;
                                }
                                for (int row = 0; row < rows; row++) {
                                    for (int col = 0; col < cols; col++) {
                                        rotated[cols - col - 1 + row * cols] = pixels[rows * col + row];
                                    }
                                }
                                Image created;
                                if ((transform & 4) != 0) {
                                    created = Image.createRGBImage(rotated, spanX, spanY, this.hasTransparency);
                                } else {
                                    created = Image.createRGBImage(rotated, spanY, spanX, this.hasTransparency);
                                }
                                // The new Image enters the ring before it is drawn. Transform 0
                                // maps through mirrorH to 0 and is drawn with drawImage; any other
                                // code uses drawRegion over the whole Image.
                                cacheTile(module, created);
                                int regionTransform = mirrorH[transform & 7];
                                if (created != null) {
                                    if (mirrorH[transform & 7] == 0) {
                                        g.drawImage(created, drawX, x, 0);
                                    } else if ((transform & 4) != 0) {
                                        g.drawRegion(created, 0, 0, spanX, spanY, mirrorH[transform & 7], drawX, x, 0);
                                    } else {
                                        g.drawRegion(created, 0, 0, spanY, spanX, mirrorH[transform & 7], drawX, x, 0);
                                    }
                                }
                            } else {
                                GameCore.drawBitmap(g, pixels, 0, width, x, y, width, height, alpha, alpha, flags, -1, true);
                            }
                        }
                    } else if ((GameCore.flags & 0x1f7e0) != 0) {
                        // Cached Image with effects on: copy its pixels into the shared scratch
                        // buffer, height before width because the Image was stored turned, and
                        // send them through transformTile.
                        boolean translucent = this.hasTranslucency;
                        int[] buffer = scratchFor((int[]) null);
                        GameCore.copyImage(image, buffer, 0, height, 0, 0, height, width);
                        int[] transformed = GameCore.transformTile(g, buffer, drawX, x, height, width, transform, alpha, translucent, true);
                        if (transformed != null) {
                            boolean resultAlpha = GameCore.resultAlpha;
                            int resultWidth = GameCore.resultWidth;
                            GameCore.drawBitmap(g, transformed, 0, resultWidth, drawX, x, resultWidth, GameCore.resultHeight, resultAlpha, true, 0, -1, false);
                        }
                    } else if (overridePalette != null) {
                        // Drawing into an override buffer. scratchFor(overridePalette) returns a
                        // buffer other than the target, so the Image's pixels are copied there and
                        // blitted with the tile transform.
                        int[] buffer = scratchFor(overridePalette);
                        GameCore.copyImage(image, buffer, 0, height, 0, 0, height, width);
                        GameCore.drawBitmap(g, buffer, 0, height, drawX, x, height, width, alpha, alpha, transform, -1, false);
                    } else {
                        // Plain screen draw of the cached Image.
                        cacheTile(module, image);
                        int regionTransform = mirrorH[transform & 7];
                        if (image != null) {
                            if (mirrorH[transform & 7] == 0) {
                                g.drawImage(image, drawX, x, 0);
                            } else {
                                g.drawRegion(image, 0, 0, height, width, mirrorH[transform & 7], drawX, x, 0);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws s glyph by glyph, starting y at the baseline offset. A backslash followed by '_' or
     * '^' toggles underline or italic; followed by anything else it selects layer (c & 0xff) -
     * '0', so '3' selects layer 3. A byte 1 is followed by a layer number, or by 0xff to return to
     * the saved layer. A byte 2 is followed by a raw glyph index, and the separator is skipped.
     * With sub, currentLayer is saved first and restored at the end.
     */
    private void drawString(Graphics g, String s, int x, int y, int anchor, boolean sub) {
        if (s != null) {
            if (scalePercent >= 0) {
                y += baselineOffset * scalePercent >> 8;
            } else {
                y += baselineOffset;
            }
            char[] fs = null;
            boolean useString = s != null;
            measureText(s, null);
            // The anchor bits match the MIDP Graphics constants. RIGHT (8) and HCENTER (1) shift x
            // by the measured width or half of it; BOTTOM (32) and VCENTER (2) shift y by the
            // measured height or half of it.
            if ((anchor & 0x2b) != 0) {
                if ((anchor & 8) != 0) {
                    x -= textWidth;
                } else if ((anchor & 1) != 0) {
                    x -= textWidth >> 1;
                }
                if ((anchor & 0x20) != 0) {
                    y -= textHeight;
                } else if ((anchor & 2) != 0) {
                    y -= textHeight >> 1;
                }
            }
            if (sub) {
                savedLayer = currentLayer;
            }
            // The static window limits which characters are drawn: with startChar 5, endChar 12
            // and maxChars 10, indices 5 to 9 are drawn.
            int i = (startChar >= 0) ? startChar : 0;
            int length = useString ?
                    (endChar >= 0 ? endChar : s.length()) :
                    (endChar >= 0 ? endChar : fs.length);
            if ((maxChars >= 0) && (length > maxChars)) length = maxChars;
            int x0 = x;
            for (; i < length; i++) {
                char c = useString ? s.charAt(i) : fs[i];
                if (c == '\\') {
                    i++;
                    c = useString ? s.charAt(i) : fs[i];
                    if (c == '_') underlined = !underlined;
                    else if (c == '^') italic = !italic;
                    else setCurrentLayer((c & 0xff) - '0');
                } else if (c != separator) {
                    int glyph;
                    if (c > ' ') glyph = charGlyph(c);
                    else {
                        // A space advances by the space width. When underlining, an underscore
                        // glyph is centred in that gap.
                        if (c == ' ') {
                            if (underlined) {
                                int line = charGlyph('_');
                                drawTileFlip(g, line, x0 + (scaledSpaceWidth() - charWidthScaled(line) >> 1), y, 0, 0, 0);
                            }
                            x0 += scaledSpaceWidth();
                            continue;
                        }
                        // A newline returns to the starting x, one line step lower.
                        if (c == '\n') {
                            y += scaledLineHeight() + scaledLeading();
                            x0 = x;
                            continue;
                        }
                        if (c == '\1') {
                            i++;
                            c = useString ? s.charAt(i) : fs[i];
                            if (c < layerCount)
                                setCurrentLayer(c);
                            if (c == '\u00ff')
                                currentLayer = savedLayer;
                            continue;
                        }
                        if (c != '\2') continue;
                        i++;
                        glyph = useString ? s.charAt(i) : fs[i];
                    }
                    drawTileFlip(g, glyph, x0, y, 0, 0, 0);
                    // The underscore is centred under the glyph: a glyph 8 wide with an underscore
                    // 6 wide puts it 1 pixel right of x0.
                    if (underlined) {
                        int line = charGlyph('_');
                        drawTileFlip(g, line, x0 + (charWidthScaled(glyph) - charWidthScaled(line) >> 1), y, 0, 0, 0);
                    }
                    // Italic draws the glyph a second time one pixel to the right, and that pixel
                    // stays in the advance; measureText adds the same pixel.
                    if (italic) {
                        x0++;
                        drawTileFlip(g, glyph, x0, y, 0, 0, 0);
                    }
                    // Advance by the glyph's scaled width plus the scaled spacing.
                    x0 += charWidthScaled(glyph) + scaledSpacing();
                }
            }
            if (sub) currentLayer = savedLayer;
        }
    }

    /**
     * Redirects drawing into target, sized width by height, or back to the screen when target is
     * null, in which case the size comes from GameCore. The static target size drives the
     * coordinate flip in drawTile and drawFrame, and the GameCore clip is reset to the whole
     * target. renderCell calls it in pairs around a single draw.
     */
    private static void setOverride(int[] target, int width, int height, int mode) {
        if (target == null) {
            width = GameCore.screenWidth;
            height = GameCore.screenHeight;
        }
        overridePalette = target;
        screenWidthStatic = width;
        screenHeightStatic = height;
        lastFlags = mode;
        lastHeight = height;
        lastWidth = width;
        GameCore.setClip(GameCore.activeCanvas, 0, 0, width, height);
    }

    /**
     * Stores the decoded pixels of tile module for a layer, turned a quarter by transformPixels
     * code 4 so the stored width and height are exchanged. In Image mode the Image gets an alpha
     * channel only when some pixel is not fully opaque. In int mode the row is reused when its
     * length matches. The copy is needed because transformPixels returns a shared buffer.
     */
    private void storeTile(int[] pixels, int width, int height, int layer, int module) {
        boolean translucent = false;
        int count = width * height;
        if ((renderFlags & 1) == 0) {
            for (int i = 0; i < count; i++) {
                if ((pixels[i] & ~0xffffff) != -16777216) {
                    translucent = true;
                    break;
                }
            }
            tileBitmaps[layer][module] = Image.createRGBImage(transformPixels(pixels, height, width, 4, null), height, width, translucent);
            return;
        }
        if (tileBitmapsInt[layer][module] == null || tileBitmapsInt[layer][module].length != count) {
            tileBitmapsInt[layer][module] = new int[count];
        }
        System.arraycopy(transformPixels(pixels, height, width, 4, null), 0, tileBitmapsInt[layer][module], 0, count);
    }

    /**
     * Fills the rectangle x, y, w, h of a width by height ARGB buffer with color, clipped to the
     * buffer and to the static clip rectangle. Alpha 0 writes nothing and alpha 255 overwrites.
     * Otherwise mode 0 blends as if the destination were opaque, and any other mode composites
     * over the destination's own alpha.
     */
    static void fillBlend(int[] pixels, int width, int height, int mode, int x, int y, int w, int h, int color) {
        if (w > 0 && h > 0) {
            int x0 = x > 0 ? x : 0;
            int x1 = x + w < width ? x + w : width;
            int y0 = y > 0 ? y : 0;
            int y1 = y + h < height ? y + h : height;
            if (x0 <= clipX) {
                x0 = clipX;
            }
            if (x1 >= clipX + clipWidth) {
                x1 = clipX + clipWidth;
            }
            if (y0 <= clipY) {
                y0 = clipY;
            }
            if (y1 >= clipY + clipHeight) {
                y1 = clipY + clipHeight;
            }
            if (x0 <= x1 && y0 <= y1) {
                int alpha = color >>> 24;
                if (alpha != 0) {
                    int cols = x1 - x0;
                    int rows = y1 - y0;
                    int skip = width - cols;
                    // The index starts one before the first pixel because every write
                    // pre-increments it; skip then jumps to the start of the next row.
                    int index = x0 + y0 * width - 1;
                    if (alpha == 255) {
                        while (--rows >= 0) {
                            int n = cols;
                            while (--n >= 0) {
                                index++;
                                pixels[index] = color;
                            }
                            index += skip;
                        }
                        return;
                    }
                    int colorRB = color & 0xff00ff;
                    int colorG = color & 0xff00;
                    if (mode == 0) {
                        // Opaque blend per channel: result = colour + (dst - colour) * (255 -
                        // alpha) / 256, with red and blue handled together in 0xff00ff. At alpha
                        // 128, a red channel blending 255 over 0 ends at 128.
                        int inverse = 255 - alpha;
                        while (--rows >= 0) {
                            int n = cols;
                            while (--n >= 0) {
                                index++;
                                pixels[index] = 0xff000000 | (((pixels[index] & 0xff00ff) - colorRB) * inverse >> 8) + colorRB & 0xff00ff
                                        | (((pixels[index] & 0xff00) - colorG) * inverse >> 8) + colorG & 0xff00;
                            }
                            index += skip;
                        }
                        return;
                    }
                    while (--rows >= 0) {
                        int n = cols;
                        while (--n >= 0) {
                            index++;
                            // Transparent destination pixels take the colour unchanged, and opaque
                            // ones use the opaque blend.
                            int dstAlpha = pixels[index] >>> 24;
                            if (dstAlpha == 0) {
                                pixels[index] = color;
                                continue;
                            }
                            if (dstAlpha == 255) {
                                int inverse = 255 - alpha;
                                pixels[index] = 0xff000000 | (((pixels[index] & 0xff00ff) - colorRB) * inverse >> 8) + colorRB & 0xff00ff
                                        | (((pixels[index] & 0xff00) - colorG) * inverse >> 8) + colorG & 0xff00;
                                continue;
                            }
                            // For a partial destination alpha, the output alpha is (65025 - (255 -
                            // da) * (255 - sa)) >> 8, so da 128 and sa 128 give 191. Each channel
                            // is the alpha-weighted sum divided by that alpha and clamped to 255.
                            int outAlpha = 65025 - (255 - dstAlpha) * (255 - alpha) >> 8;
                            if (outAlpha == 0) {
                                pixels[index] = 0;
                                continue;
                            }
                            int weight = dstAlpha * (255 - alpha);
                            int red = (((pixels[index] >> 16 & 0xff) * weight >> 8) + (color >> 16 & 0xff) * alpha) / outAlpha;
                            int green = (((pixels[index] >> 8 & 0xff) * weight >> 8) + (color >> 8 & 0xff) * alpha) / outAlpha;
                            int blue = ((weight * (pixels[index] & 0xff) >> 8) + (color & 0xff) * alpha) / outAlpha;
                            if (red > 255) {
                                red = 255;
                            }
                            if (green > 255) {
                                green = 255;
                            }
                            if (blue > 255) {
                                blue = 255;
                            }
                            pixels[index] = blue | (green << 8 | (red << 16 | outAlpha << 24));
                        }
                        index += skip;
                    }
                }
            }
        }
    }

    /**
     * Copies a width by height ARGB source into dst at x, y under one of eight orientations
     * (transform & 7, with bit 4 exchanging the on-screen extents), clipped to dst and to the
     * static clip. The source is always read in order; each orientation only chooses where the
     * destination walk starts, its per-pixel step and the jump between lines. copyMode 0 copies
     * and 1 skips fully transparent pixels. Other modes blend onto opaque pixels when blendMode is
     * 0; otherwise they composite, except copyMode 3, which skips pixels equal to 0xffffffff.
     */
    static void blitAlpha(int[] dst, int dstWidth, int dstHeight, int blendMode, int x, int y, int[] src, int width, int height,
            int copyMode, int transform, int unused) {
        if (width > 0 && height > 0) {
            int spanX;
            int spanY;
            if ((transform & 4) != 0) {
                spanY = width;
                spanX = height;
            } else {
                spanY = height;
                spanX = width;
            }
            int left = x > 0 ? x : 0;
            int right = x + spanX < dstWidth ? x + spanX : dstWidth;
            int top = y > 0 ? y : 0;
            int bottom = y + spanY < dstHeight ? y + spanY : dstHeight;
            if (left <= clipX) {
                left = clipX;
            }
            if (right >= clipX + clipWidth) {
                right = clipX + clipWidth;
            }
            if (top <= clipY) {
                top = clipY;
            }
            if (bottom >= clipY + clipHeight) {
                bottom = clipY + clipHeight;
            }
            if (left <= right && top <= bottom) {
                int cols = right - left;
                int rows = bottom - top;
                // srcSkip is the part of each source line cut away by clipping.
                int srcSkip = spanX - cols;
                int orientation = transform & 7;
                int lines;
                int srcStride;
                int srcRows;
                if ((orientation & 4) != 0) {
                    lines = cols;
                    cols = rows;
                    srcSkip = spanY - rows;
                    srcStride = spanY;
                    srcRows = spanX;
                } else {
                    lines = rows;
                    srcStride = spanX;
                    srcRows = spanY;
                }
                int dstIndex;
                int srcIndex;
                int dstSkip;
                int step;
                // Orientation 0 walks rows left to right with step 1. Orientation 1 starts one
                // past the right edge and steps -1, and dstSkip dstWidth + cols jumps from the
                // left end of one row to one past the right end of the next: with cols 4 and
                // dstWidth 10, an index ending at 16 moves to 30. Orientations 4 to 7 walk
                // destination columns with a step of plus or minus dstWidth.
                if (orientation == 0) {
                    dstIndex = top * dstWidth + left - 1;
                    srcIndex = left - x + (top - y) * srcStride - 1;
                    dstSkip = dstWidth - cols;
                    step = 1;
                } else if (orientation == 1) {
                    srcIndex = (top - y) * srcStride + (srcStride - (right - x)) - 1;
                    dstIndex = top * dstWidth + right;
                    dstSkip = dstWidth + cols;
                    step = -1;
                } else if (orientation == 2) {
                    dstIndex = (bottom - 1) * dstWidth + left - 1;
                    srcIndex = left - x + (srcRows - (bottom - y)) * srcStride - 1;
                    dstSkip = -(dstWidth + cols);
                    step = 1;
                } else if (orientation == 3) {
                    srcIndex = (srcRows - (bottom - y)) * srcStride + (srcStride - (right - x)) - 1;
                    dstIndex = (bottom - 1) * dstWidth + right;
                    dstSkip = -(dstWidth - cols);
                    step = -1;
                } else if (orientation == 4) {
                    srcIndex = (srcRows - (right - x)) * srcStride + (top - y) - 1;
                    dstIndex = (top - 1) * dstWidth + right - 1;
                    dstSkip = -(dstWidth * cols) - 1;
                    step = dstWidth;
                } else if (orientation == 5) {
                    srcIndex = (srcRows - (right - x)) * srcStride + (srcStride - (bottom - y)) - 1;
                    dstIndex = bottom * dstWidth + right - 1;
                    dstSkip = dstWidth * cols - 1;
                    step = -dstWidth;
                } else if (orientation == 6) {
                    dstIndex = (top - 1) * dstWidth + left;
                    srcIndex = (left - x) * srcStride + (top - y) - 1;
                    dstSkip = -(dstWidth * cols) + 1;
                    step = dstWidth;
                } else if (orientation == 7) {
                    dstIndex = bottom * dstWidth + left;
                    srcIndex = (left - x) * srcStride + (srcStride - (bottom - y)) - 1;
                    dstSkip = dstWidth * cols + 1;
                    step = -dstWidth;
                } else {
                    srcIndex = 0;
                    dstIndex = 0;
                    step = 0;
                    dstSkip = 0;
                }
                if (copyMode == 0) {
                    // plain copy
                    while (--lines >= 0) {
                        int n = cols;
                        while (--n >= 0) {
                            dstIndex += step;
                            srcIndex++;
                            dst[dstIndex] = src[srcIndex];
                        }
                        dstIndex += dstSkip;
                        srcIndex += srcSkip;
                    }
                } else if (copyMode == 1) {
                    // copy only pixels with any alpha
                    while (--lines >= 0) {
                        int n = cols;
                        while (--n >= 0) {
                            dstIndex += step;
                            srcIndex++;
                            if ((src[srcIndex] & ~0xffffff) != 0) {
                                dst[dstIndex] = src[srcIndex];
                            }
                        }
                        dstIndex += dstSkip;
                        srcIndex += srcSkip;
                    }
                } else if (blendMode == 0) {
                    // blend onto an opaque destination
                    while (--lines >= 0) {
                        int n = cols;
                        while (--n >= 0) {
                            dstIndex += step;
                            srcIndex++;
                            int srcAlpha = src[srcIndex] >>> 24;
                            if (srcAlpha == 255) {
                                dst[dstIndex] = src[srcIndex];
                                continue;
                            }
                            if (srcAlpha != 0) {
                                int dstRB = dst[dstIndex] & 0xff00ff;
                                int blendedRB = dstRB + (((src[srcIndex] & 0xff00ff) - dstRB) * srcAlpha >> 8) & 0xff00ff | 0xff000000;
                                int dstG = dst[dstIndex] & 0xff00;
                                dst[dstIndex] = (srcAlpha * ((src[srcIndex] & 0xff00) - dstG) >> 8) + dstG & 0xff00 | blendedRB;
                            }
                        }
                        dstIndex += dstSkip;
                        srcIndex += srcSkip;
                    }
                } else {
                    if (copyMode != 3) {
                        // full alpha compositing
                        while (--lines >= 0) {
                            int n = cols;
                            while (--n >= 0) {
                                dstIndex += step;
                                srcIndex++;
                                int dstAlpha = dst[dstIndex] >>> 24;
                                int srcAlpha = src[srcIndex] >>> 24;
                                // A transparent destination or an opaque source takes the source
                                // pixel unchanged, and a fully transparent source leaves the
                                // destination as it is.
                                if (dstAlpha != 0 && srcAlpha != 255) {
                                    if (srcAlpha != 0) {
                                        if (dstAlpha == 255) {
                                            int dstRB = dst[dstIndex] & 0xff00ff;
                                            int blendedRB = dstRB + (((src[srcIndex] & 0xff00ff) - dstRB) * srcAlpha >> 8) & 0xff00ff
                                                    | 0xff000000;
                                            int dstG = dst[dstIndex] & 0xff00;
                                            dst[dstIndex] = blendedRB | dstG + (((src[srcIndex] & 0xff00) - dstG) * srcAlpha >> 8) & 0xff00;
                                            continue;
                                        }
                                        int outAlpha = 65025 - (255 - dstAlpha) * (255 - srcAlpha) >> 8;
                                        if (outAlpha == 0) {
                                            dst[dstIndex] = 0;
                                            continue;
                                        }
                                        int weight = dstAlpha * (255 - srcAlpha);
                                        int red = (((dst[dstIndex] >> 16 & 0xff) * weight >> 8) + (src[srcIndex] >> 16 & 0xff) * srcAlpha)
                                                / outAlpha;
                                        int green = (((dst[dstIndex] >> 8 & 0xff) * weight >> 8) + (src[srcIndex] >> 8 & 0xff) * srcAlpha)
                                                / outAlpha;
                                        int blue = ((weight * (dst[dstIndex] & 0xff) >> 8) + srcAlpha * (src[srcIndex] & 0xff)) / outAlpha;
                                        if (red > 255) {
                                            red = 255;
                                        }
                                        if (green > 255) {
                                            green = 255;
                                        }
                                        if (blue > 255) {
                                            blue = 255;
                                        }
                                        dst[dstIndex] = blue | (green << 8 | (red << 16 | outAlpha << 24));
                                    }
                                    continue;
                                }
                                dst[dstIndex] = src[srcIndex];
                            }
                            dstIndex += dstSkip;
                            srcIndex += srcSkip;
                        }
                        return;
                    }
                    // copy all pixels except pure white with full alpha
                    while (--lines >= 0) {
                        int n = cols;
                        while (--n >= 0) {
                            dstIndex += step;
                            srcIndex++;
                            if (src[srcIndex] != -1) {
                                dst[dstIndex] = src[srcIndex];
                            }
                        }
                        dstIndex += dstSkip;
                        srcIndex += srcSkip;
                    }
                }
            }
        }
    }

    /**
     * Writes a frame's box into out as left, top, right, bottom. Without measure it transforms the
     * stored frame bounds: flip 1 mirrors x around the width (frameX -4 with width 10 becomes -6,
     * so -4..6 turns into -6..4), flip 2 does the same on y, and bit 4 exchanges the axes. With
     * measure it draws the frame with no Graphics in bounds mode and takes the accumulated box, so
     * a frame with no elements leaves min above max.
     */
    private void setBoundsFor(int[] out, int frame, int x, int y, int flags, boolean rotated, boolean measure) {
        if (!measure) {
            int frameX = frameX(frame);
            int frameY = frameY(frame);
            int width = frameWidth(frame);
            int height = frameHeight(frame);
            if ((flags & 1) != 0) {
                frameX = -frameX - width;
            }
            if ((flags & 2) != 0) {
                frameY = -frameY - height;
            }
            int left;
            int top;
            int spanX;
            int spanY;
            if ((flags & 4) != 0) {
                top = frameX;
                left = -frameY - height;
                spanY = width;
                spanX = height;
            } else {
                left = frameX;
                top = frameY;
                spanY = height;
                spanX = width;
            }
            clipMinX = left + x;
            clipMinY = top + y;
            clipMaxX = spanX + clipMinX;
            clipMaxY = clipMinY + spanY;
        } else {
            // measure by drawing without a target
            clipMinX = Integer.MAX_VALUE;
            clipMinY = Integer.MAX_VALUE;
            clipMaxX = Integer.MIN_VALUE;
            clipMaxY = Integer.MIN_VALUE;
            boundsMode = 1;
            drawTileFlip(null, frame, x, y, flags, 0, 0);
            boundsMode = 0;
        }
        // rotated converts the box to the exchanged screen axes: with screenHeight 240 and a box
        // spanning x 10..20 and y 5..8, out becomes 5, 220, 8, 230.
        if (rotated) {
            out[0] = clipMinY;
            out[1] = GameCore.screenHeight - clipMaxX;
            out[2] = clipMaxY;
            out[3] = GameCore.screenHeight - clipMinX;
        } else {
            out[0] = clipMinX;
            out[1] = clipMinY;
            out[2] = clipMaxX;
            out[3] = clipMaxY;
        }
    }

    /**
     * Decodes tile pixels of width by height into the shared pixelBuffer, using palette set
     * paletteSet on currentLayer and the encoding named by paletteFormat. It returns false only
     * when that palette is missing. The buffer holds 15000 ints, and the packed formats always
     * write whole bytes' worth of pixels, so count rounded up to a full byte must fit.
     */
    private boolean decodeBitmap(int paletteSet, byte[] data, int offset, int width, int height) {
        int out = 0;
        int count = width * height;
        if (pixelBuffer == null) {
            pixelBuffer = new int[15000];
        }
        int[] palette = (int[]) getObject(paletteSet, currentLayer);
        boolean decoded;
        if (palette == null) {
            decoded = false;
        } else {
            if (paletteFormat == 25840) {
                // run length in the high bits, color index in the low bits
                int pos = 0;
                // With 16 colours (mask 15, shift 4), byte 0x23 gives colour index 3 and run 2.
                // Because the loop runs while run-- >= 0, it writes three pixels.
                while (pos < count) {
                    int value = data[offset++] & 0xff;
                    int color = palette[indexMask[paletteSet] & value];
                    int run = value >> indexShift[paletteSet];
                    while (run-- >= 0) {
                        pixelBuffer[pos++] = color;
                    }
                }
            } else if (paletteFormat == 10225) {
                int pos = 0;
                while (pos < count) {
                    int value = data[offset++] & 0xff;
                    if (value > 127) {
                        int color = palette[data[offset++] & 0xff];
                        int run = value - 128;
                        while (run-- > 0) {
                            pixelBuffer[pos++] = color;
                        }
                        continue;
                    }
                    pixelBuffer[pos] = palette[value];
                    pos++;
                }
            } else if (paletteFormat == 22258) {
                int src = offset - 1;
                int dst = -1;
                int last = count - 1;
                while (dst < last) {
                    src++;
                    int run = data[src];
                    if (run < 0) {
                        run += 128;
                        do {
                            dst++;
                            src++;
                            pixelBuffer[dst] = palette[data[src] & 0xff];
                        } while (--run > 0);
                        continue;
                    }
                    src++;
                    int color = palette[data[src] & 0xff];
                    do {
                        dst++;
                        pixelBuffer[dst] = color;
                    } while (--run > 0);
                }
            } else if (paletteFormat == 5632) {
                int bytes = ((count & 1) == 0 ? 0 : 2) + count >> 1;
                while (--bytes >= 0) {
                    byte packed = data[offset];
                    pixelBuffer[out++] = palette[packed >> 4 & 0xf];
                    pixelBuffer[out++] = palette[packed & 0xf];
                    offset++;
                }
            } else if (paletteFormat == 1024) {
                int bytes = ((count & 3) == 0 ? 0 : 4) + count >> 2;
                while (--bytes >= 0) {
                    byte packed = data[offset++];
                    pixelBuffer[out++] = palette[packed >> 6 & 3];
                    pixelBuffer[out++] = palette[packed >> 4 & 3];
                    pixelBuffer[out++] = palette[packed >> 2 & 3];
                    pixelBuffer[out++] = palette[packed & 3];
                }
            } else if (paletteFormat == 512) {
                int bytes = ((count & 7) == 0 ? 0 : 8) + count >> 3;
                while (--bytes >= 0) {
                    byte packed = data[offset++];
                    pixelBuffer[out++] = palette[packed >> 7 & 1];
                    pixelBuffer[out++] = palette[packed >> 6 & 1];
                    pixelBuffer[out++] = palette[packed >> 5 & 1];
                    pixelBuffer[out++] = palette[packed >> 4 & 1];
                    pixelBuffer[out++] = palette[packed >> 3 & 1];
                    pixelBuffer[out++] = palette[packed >> 2 & 1];
                    pixelBuffer[out++] = palette[packed >> 1 & 1];
                    pixelBuffer[out++] = palette[packed & 1];
                }
            } else if (paletteFormat == 22018) {
                while (--count >= 0) {
                    pixelBuffer[out] = palette[data[offset] & 0xff];
                    out++;
                    offset++;
                }
            } else if (paletteFormat == -23198) {
                // alpha byte followed by color index
                int n = count;
                // The palette colour's own alpha is replaced by the stored alpha byte.
                while (--n >= 0) {
                    int alphaBits = (data[offset++] & 0xff) << 24;
                    pixelBuffer[out] = palette[data[offset++] & 0xff] & 0xffffff | alphaBits;
                    out++;
                }
            } else if (paletteFormat == -23978) {
                // color runs first, then an alpha pass
                int src = offset;
                // First pass: a byte above 127 starts value - 128 literal indices, and any other
                // byte repeats the next index that many times, the reverse of the 10225 rule.
                while (out < count) {
                    int value = data[src++] & 0xff;
                    if (value > 127) {
                        int run = value - 128;
                        while (run-- > 0) {
                            pixelBuffer[out++] = palette[data[src++] & 0xff];
                        }
                    } else {
                        int color = palette[data[src++] & 0xff];
                        int run = value;
                        while (run-- > 0) {
                            pixelBuffer[out++] = color;
                        }
                    }
                }
                // Second pass sets only alpha. 254 is followed by a count and an alpha for that
                // many pixels (254, 4, 0 clears four pixels); any other byte is the alpha of one
                // pixel.
                int pos = 0;
                while (pos < count) {
                    int value = data[src++] & 0xff;
                    if (value == 254) {
                        int run = data[src++] & 0xff;
                        int alphaLevel = data[src++] & 0xff;
                        while (run-- > 0) {
                            pixelBuffer[pos] = alphaLevel << 24 | pixelBuffer[pos] & 0xffffff;
                            pos++;
                        }
                        continue;
                    }
                    pixelBuffer[pos] = value << 24 | pixelBuffer[pos] & 0xffffff;
                    pos++;
                }
            }
            decoded = true;
        }
        return decoded;
    }

    /**
     * Effect path used when GameCore flags 0x1f7e0 are on. It sends either pixels or an Image
     * (copied into the shared scratch buffer first) through transformTile and draws the result at
     * the size GameCore reports. Returns false when neither or both sources are given, so the
     * caller draws without effects; otherwise true, even when transformTile yields nothing.
     */
    private boolean drawBitmapOrTint(Graphics g, int[] pixels, Image image, int x, int y, int width, int height, int transform) {
        int[] transformed;
        if (pixels != null && image == null) {
            transformed = GameCore.transformTile(g, pixels, x, y, width, height, transform, this.hasTransparency, this.hasTranslucency, true);
        } else {
            if (image == null || pixels != null) {
                return false;
            }
            boolean transparent = this.hasTransparency;
            boolean translucent = this.hasTranslucency;
            int[] buffer = scratchFor((int[]) null);
            GameCore.copyImage(image, buffer, 0, width, 0, 0, width, height);
            transformed = GameCore.transformTile(g, buffer, x, y, width, height, transform, transparent, translucent, true);
        }
        if (transformed != null) {
            GameCore.drawBitmap(g, transformed, 0, GameCore.resultWidth, x, y, GameCore.resultWidth, GameCore.resultHeight, GameCore.resultAlpha, true, 0, -1, false);
        }
        return true;
    }

    /**
     * Hands out one of two shared 15000-int buffers: scratchBuffer when pixels is pixelBuffer,
     * pixelBuffer otherwise, allocating each on first use. The returned buffer is reused by later
     * calls, so its contents must be consumed before the next decode or transform.
     */
    public static int[] scratchFor(int[] pixels) {
        int[] buffer;
        if (pixels != null && pixels == pixelBuffer) {
            if (pixels != null && pixels == scratchBuffer) {
                buffer = null;
            } else {
                if (scratchBuffer == null) {
                    scratchBuffer = new int[15000];
                }
                buffer = scratchBuffer;
            }
        } else {
            if (pixelBuffer == null) {
                pixelBuffer = new int[15000];
            }
            buffer = pixelBuffer;
        }
        return buffer;
    }

    /**
     * Returns the same buffer as scratchFor(pixels).
     */
    static final int[] fillBuffer(int[] pixels, int width, int orientation) {
        return scratchFor(pixels);
    }

    /**
     * Returns pixels reoriented by flags & 7 into a scratchFor buffer, or pixels itself for code
     * 0. For codes 4 to 7, height is the source row length and width the row count, and the output
     * exchanges them. For a source of a b c / d e f (width 2, height 3): 4 gives d a / e b / f c,
     * 5 gives f c / e b / d a, 6 gives a d / b e / c f, and 7 gives c f / b e / a d.
     */
    static final int[] transformPixels(int[] pixels, int width, int height, int flags, int[] dst) {
        int srcPos = 0;
        if ((flags & 7) != 0) {
            int[] tempBuffer = scratchFor(pixels);
            switch (flags & 7) {
                // Code 1 reverses every row: a b c / d e f with width 3 becomes c b a / f e d.
                case 1: {
                    int out = width * height;
                    int in = (height - 1) * width;
                    while (--height >= 0) {
                        int n = width;
                        while (--n >= 0) {
                            out--;
                            tempBuffer[out] = pixels[in];
                            in++;
                        }
                        in -= width << 1;
                    }
                    break;
                }
                // Code 2 copies the rows in reverse order, turning the image upside down.
                case 2: {
                    int out = (height - 1) * width;
                    while (--height >= 0) {
                        System.arraycopy(pixels, srcPos, tempBuffer, out, width);
                        out -= width;
                        srcPos += width;
                    }
                    break;
                }
                // Code 3 reverses the whole array, a half turn.
                case 3: {
                    int in = width * height - 1;
                    int out = 0;
                    while (in >= 0) {
                        tempBuffer[out] = pixels[in];
                        in--;
                        out++;
                    }
                    break;
                }
                case 4: {
                    int out = width * height;
                    int col = height;
                    while (--col >= 0) {
                        int n = width;
                        int in = col;
                        while (--n >= 0) {
                            out--;
                            tempBuffer[out] = pixels[in];
                            in += height;
                        }
                    }
                    break;
                }
                case 5: {
                    int out = width * height;
                    int col = height;
                    while (--col >= 0) {
                        int in = height - 1 - col;
                        int n = width;
                        while (--n >= 0) {
                            out--;
                            tempBuffer[out] = pixels[in];
                            in += height;
                        }
                    }
                    break;
                }
                case 6: {
                    int out = width * height;
                    int in = out - 1;
                    int col = height;
                    while (--col >= 0) {
                        int next = in - 1;
                        int n = width;
                        while (--n >= 0) {
                            out--;
                            tempBuffer[out] = pixels[in];
                            in -= height;
                        }
                        in = next;
                    }
                    break;
                }
                case 7: {
                    int out = width * height;
                    int in = out - height;
                    int col = height;
                    while (--col >= 0) {
                        int next = in + 1;
                        int n = width;
                        while (--n >= 0) {
                            out--;
                            tempBuffer[out] = pixels[in];
                            in -= height;
                        }
                        in = next;
                    }
                    break;
                }
                default:
                    break;
            }
            pixels = tempBuffer;
        }
        return pixels;
    }

    /**
     * Width in pixels of run i, as measured by wrapText.
     */
    private static final int runWidth(short[] runs, int i) {
        return runs[i * 3 + 2];
    }

    /**
     * Outlines a w by h rectangle with four drawLine calls that share the corner pixels, so it
     * covers w + 1 by h + 1 pixels.
     */
    static void strokeQuad(int[] pixels, int width, int height, int mode, int x, int y, int w, int h, int color) {
        drawLine(pixels, width, height, mode, x, y, x + w, y, color);
        drawLine(pixels, width, height, mode, x, y, x, y + h, color);
        drawLine(pixels, width, height, mode, x + w, y, x + w, y + h, color);
        drawLine(pixels, width, height, mode, x, y + h, x + w, y + h, color);
    }

    /**
     * Tests a rectangle against GameCore's view of g. Sizes are scaled in percent under 0x2000;
     * under 0x8000 without scaling, every rectangle counts as visible. The edge test keeps a
     * rectangle whose right edge only touches viewX, such as x -10 with width 10 and viewX 0.
     */
    private static boolean overlapsView(Graphics g, int x, int y, int width, int height) {
        boolean visible = true;
        int viewX = GameCore.viewX(g);
        int viewY = GameCore.viewY(g);
        int viewWidth = GameCore.viewWidth(g);
        int viewHeight = GameCore.viewHeight(g);
        if ((GameCore.flags & 0x2000) != 0) {
            int scaleX = GameCore.scaleX();
            int scaleY = GameCore.scaleY();
            width = scaleX * width / 100;
            height = height * scaleY / 100;
        } else if ((GameCore.flags & 0x8000) != 0) {
            return visible;
        }
        if (x + width < viewX || y + height < viewY || x >= viewX + viewWidth || y >= viewY + viewHeight) {
            visible = false;
        }
        return visible;
    }

    /**
     * Style of run i: layer in the low 12 bits, 0x1000 for italic, 0x2000 for underline.
     */
    private static final int runFlags(short[] runs, int i) {
        return runs[i * 3 + 3];
    }

    /**
     * Draws a clipped line into an ARGB buffer with Bresenham stepping, blending as fillBlend does
     * when alpha is below 255. The axis with the larger delta is the main axis, and the endpoints
     * are ordered along it. The error term starts at half the length, and before drawing, the walk
     * advances to the first pixel inside the clip on both axes. Drawing stops when the cross
     * coordinate leaves the clip. From 0,0 to 4,2 it sets 0,0, 1,0, 2,1, 3,1 and 4,2.
     */
    static void drawLine(int[] pixels, int width, int height, int mode, int x0, int y0, int x1, int y1, int color) {
        int alpha = color >>> 24;
        if (alpha != 0) {
            int minX = clipX > 0 ? clipX : 0;
            int maxX = clipX + clipWidth < width ? clipX + clipWidth : width;
            int minY = clipY > 0 ? clipY : 0;
            int maxY = clipY + clipHeight < height ? clipY + clipHeight : height;
            int lastX = maxX - 1;
            int lastY = maxY - 1;
            // Lines whose bounding box misses the clip are dropped at once.
            if ((x0 > x1 ? x0 : x1) >= minX && (x0 < x1 ? x0 : x1) <= lastX && (y0 > y1 ? y0 : y1) >= minY
                    && (y0 < y1 ? y0 : y1) <= lastY) {
                int dx = x1 - x0;
                int dy = y1 - y0;
                boolean steep;
                int crossMin;
                int crossMax;
                int mainPos;
                int mainLast;
                int mainStart;
                int mainEnd;
                int crossStart;
                int crossEnd;
                if ((dy < 0 ? -dy : dy) > (dx < 0 ? -dx : dx)) {
                    steep = true;
                    crossMin = minX;
                    crossMax = lastX;
                    mainPos = minY;
                    mainLast = lastY;
                    mainStart = y0;
                    mainEnd = y1;
                    crossStart = x0;
                    crossEnd = x1;
                } else {
                    steep = false;
                    crossMin = minY;
                    crossMax = lastY;
                    mainPos = minX;
                    mainLast = lastX;
                    mainStart = x0;
                    mainEnd = x1;
                    crossStart = y0;
                    crossEnd = y1;
                }
                int lowMain;
                int highMain;
                int cross;
                int crossTarget;
                if (mainStart > mainEnd) {
                    lowMain = mainEnd;
                    highMain = mainStart;
                    cross = crossEnd;
                    crossTarget = crossStart;
                } else {
                    lowMain = mainStart;
                    highMain = mainEnd;
                    cross = crossStart;
                    crossTarget = crossEnd;
                }
                int length = highMain - lowMain;
                int crossDelta;
                if (crossTarget - cross < 0) {
                    crossDelta = -(crossTarget - cross);
                } else {
                    crossDelta = crossTarget - cross;
                }
                int error = length / 2;
                int crossStep;
                if (cross < crossTarget) {
                    crossStep = 1;
                } else {
                    crossStep = -1;
                }
                // advance to the clip start along the main axis
                if (lowMain < mainPos) {
                    // The error term is run through the skipped pixels, so the visible part keeps
                    // the slope of the whole line.
                    for (; lowMain < mainPos; lowMain++) {
                        error -= crossDelta;
                        if (error < 0) {
                            cross += crossStep;
                            error += length;
                        }
                    }
                } else {
                    mainPos = lowMain;
                }
                while (cross < crossMin || cross > crossMax) {
                    mainPos++;
                    error -= crossDelta;
                    if (error < 0) {
                        cross += crossStep;
                        error += length;
                    }
                }
                // Pixels left along the main axis, up to and including the clip end.
                int count = (highMain < mainLast ? highMain : mainLast) - (mainPos - 1);
                int mainStride;
                int crossStride;
                int index;
                // Index steps: in a steep line the main axis is y, so a main step adds width and a
                // cross step adds ±1; otherwise the roles are reversed.
                if (steep) {
                    index = mainPos * width + cross;
                    mainStride = width;
                    crossStride = crossStep;
                } else {
                    index = cross * width + mainPos;
                    mainStride = 1;
                    crossStride = crossStep > 0 ? width : -width;
                }
                if (alpha == 255) {
                    while (--count >= 0) {
                        pixels[index] = color;
                        index += mainStride;
                        error -= crossDelta;
                        if (error < 0) {
                            cross += crossStep;
                            index += crossStride;
                            error += length;
                            if (cross >= crossMin && cross <= crossMax) {
                                continue;
                            }
                            return;
                        }
                    }
                    return;
                }
                if (mode == 0) {
                    while (--count >= 0) {
                        int dstRB = pixels[index] & 0xff00ff;
                        int dstG = pixels[index] & 0xff00;
                        pixels[index] = dstRB + (((0xff00ff & color) - dstRB) * alpha >> 8) & 0xff00ff | 0xff000000
                                | dstG + (((0xff00 & color) - dstG) * alpha >> 8) & 0xff00;
                        index += mainStride;
                        error -= crossDelta;
                        if (error < 0) {
                            cross += crossStep;
                            index += crossStride;
                            error += length;
                            if (cross >= crossMin && cross <= crossMax) {
                                continue;
                            }
                            return;
                        }
                    }
                    return;
                }
                while (--count >= 0) {
                    int dstAlpha = pixels[index] >>> 24;
                    if (dstAlpha == 0) {
                        pixels[index] = color;
                    } else if (dstAlpha == 255) {
                        int dstRB = pixels[index] & 0xff00ff;
                        int dstG = pixels[index] & 0xff00;
                        pixels[index] = dstRB + (((0xff00ff & color) - dstRB) * alpha >> 8) & 0xff00ff | 0xff000000
                                | dstG + (((0xff00 & color) - dstG) * alpha >> 8) & 0xff00;
                    } else {
                        int outAlpha = 65025 - (255 - dstAlpha) * (255 - alpha) >> 8;
                        if (outAlpha == 0) {
                            pixels[index] = 0;
                        } else {
                            int weight = dstAlpha * (255 - alpha);
                            int red = (((pixels[index] >> 16 & 0xff) * weight >> 8) + (color >> 16 & 0xff) * alpha) / outAlpha;
                            int green = (((pixels[index] >> 8 & 0xff) * weight >> 8) + (color >> 8 & 0xff) * alpha) / outAlpha;
                            int blue = ((weight * (pixels[index] & 0xff) >> 8) + (color & 0xff) * alpha) / outAlpha;
                            if (red > 255) {
                                red = 255;
                            }
                            if (green > 255) {
                                green = 255;
                            }
                            if (blue > 255) {
                                blue = 255;
                            }
                            pixels[index] = blue | (green << 8 | (red << 16 | outAlpha << 24));
                        }
                    }
                    index += mainStride;
                    error -= crossDelta;
                    if (error < 0) {
                        cross += crossStep;
                        index += crossStride;
                        error += length;
                        if (cross < crossMin || cross > crossMax) {
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Gives ring cell type length slots, all marked empty with -1; initLayers must already have
     * created the per-cell arrays.
     */
    public static void initLayersStatic(int type, int length) {
        topDown[type] = length;
        spriteCache[type] = new short[length];
        groundPixels[type] = new TileMap[length];
        for (int i = 0; i < spriteCache[type].length; i++) {
            spriteCache[type][i] = -1;
        }
    }

    /**
     * Accessors for element n of frame group, found at groupStart[group] + n; ids and flags are
     * read unsigned.
     */
    private int cellSpriteAt(int group, int n) {
        int index = groupStart[group] + n;
        byte[] flags = this.elementFlags;
        return elementIds[index] & 0xff;
    }

    private int cellFlagAt(int group, int n) {
        return elementFlags[groupStart[group] + n] & 0xff;
    }

    private int cellXAt(int group, int n) {
        int index = groupStart[group] + n;
        return elementX[index];
    }

    private int cellYAt(int group, int n) {
        int index = groupStart[group] + n;
        return elementY[index];
    }

    /**
     * Creates the ring cache arrays for three cells, indices 0 to 2, each empty until
     * initLayersStatic sizes it.
     */
    public static void initLayers(int i) {
        spriteCache = new short[3][];
        groundPixels = new TileMap[3][];
        cellCache = new int[3];
        topDown = new int[3];
    }

    /**
     * Number of frames loaded, 0 before loadTileMap has read any.
     */
    private int tileCountOf() {
        return cellCounts == null ? 0 : cellCounts.length;
    }

    /**
     * Palette of set and layer, or null when the layer is outside 0 to layerCount - 1, past the
     * set's length, or no palettes are loaded.
     */
    private Object getObject(int set, int layer) {
        return layer >= 0 && layer < layerCount && palettes != null && layer < palettes[set].length ? palettes[set][layer] : null;
    }

    /**
     * Drops ring cell i's slots and owners and zeroes its counters.
     */
    public static void releaseLayer(int i) {
        spriteCache[i] = null;
        groundPixels[i] = null;
        cellCache[i] = 0;
        topDown[i] = 0;
    }

    /**
     * Space advance, scaled by scalePercent/256 when set: spaceWidth 6 at 128 gives 3.
     */
    private int scaledSpaceWidth() {
        return scalePercent >= 0 ? spaceWidth * scalePercent >> 8 : spaceWidth;
    }

    /**
     * Whole-frame Image for the active frameMap slot. Slot 0 holds the unmapped set, so frameIndex
     * -1 reads slot 0.
     */
    private Image imageAt(int frame, int layer) {
        Image image;
        if (tileImages3 != null && tileImages3[layer] != null) {
            int slot = frameIndex + 1;
            image = tileImages3[layer][slot][frame];
        } else {
            image = null;
        }
        return image;
    }

    /**
     * Allocates the shape arrays the first time a shape tile is parsed; tiles left at type 0 stay
     * bitmaps.
     */
    private void ensureTileArrays(int count) {
        if (tileTypes == null) {
            tileTypes = new byte[count];
            for (int i = 0; i < count; i++) {
                tileTypes[i] = 0;
            }
        }
        if (tileColors == null) {
            tileColors = new int[count];
        }
    }

    /**
     * Element count of frame i, from 0 to 255.
     */
    private int cellCountAt(int i) {
        return cellCounts[i] & 0xff;
    }

    /**
     * Palette set used by tile i, 0 when no per-tile sets were loaded.
     */
    private int auxAt(int i) {
        return tileAux == null ? 0 : (int) tileAux[i];
    }

    /**
     * True once encoded pixel data and offsets are loaded.
     */
    private boolean hasIndexData(int i) {
        return pixelOffsets != null && pixelData != null;
    }

    /**
     * Start of tile i in pixelData, or -1 before loading.
     */
    private int pixelOffsetAt(int i) {
        return pixelOffsets != null ? pixelOffsets[i] : -1;
    }

    /**
     * Makes sure the cache row for layer exists, in the representation chosen by renderFlags bit
     * 1. When the outer array is first created it has layerCount rows, so layer must be below
     * layerCount then.
     */
    private void ensureLayer(int layer) {
        if ((renderFlags & 1) != 0) {
            if (tileBitmapsInt == null) {
                tileBitmapsInt = new int[layerCount][][];
            }
            if (tileBitmapsInt[layer] == null) {
                tileBitmapsInt[layer] = new int[tileCount][];
            }
        } else {
            if (tileBitmaps == null) {
                tileBitmaps = new Image[layerCount][];
            }
            if (tileBitmaps[layer] == null) {
                tileBitmaps[layer] = new Image[tileCount];
            }
        }
    }

    /**
     * Extends the outer tile cache so it has a row for layer, copying the existing rows (length 2
     * with layer 3 gives length 4), raises layerCount to include it and creates the row. Returns
     * layer, or -1 when no cache array exists yet, in which case nothing changes.
     */
    private int growLayers(int layer) {
        if ((renderFlags & 1) != 0) {
            if (this.tileBitmapsInt != null) {
                if (layer >= this.tileBitmapsInt.length) {
                    int[][][] previous = this.tileBitmapsInt;
                    this.tileBitmapsInt = new int[layer + 1][][];
                    int length = previous.length;
                    while (--length >= 0) {
                        this.tileBitmapsInt[length] = previous[length];
                    }
                }
            } else {
                layer = -1;
            }
        } else if (this.tileBitmaps != null) {
            if (layer >= this.tileBitmaps.length) {
                Image[][] previous = this.tileBitmaps;
                this.tileBitmaps = new Image[layer + 1][];
                int length = previous.length;
                while (--length >= 0) {
                    this.tileBitmaps[length] = previous[length];
                }
            }
        } else {
            layer = -1;
        }
        if (layer >= 0) {
            if (layerCount <= layer) {
                layerCount = layer + 1;
            }
            ensureLayer(layer);
        }
        return layer;
    }

    /**
     * Start of tile module's parameters in vertexData, found by a linear scan of the (tile, start)
     * pairs; -1 when it has none.
     */
    private int findAuxIndex(int module) {
        if (vertexIndex != null) {
            for (int i = 0; i < vertexIndex.length; i += 2) {
                if (vertexIndex[i] == module) {
                    return vertexIndex[i + 1];
                }
            }
        }
        return -1;
    }

    /**
     * Int whole-frame cache of frame on the current layer, or null.
     */
    private int[] colorSetAt(int frame) {
        int layer = this.currentLayer;
        return tileColorSets != null && tileColorSets[layer] != null ? tileColorSets[layer][frame] : null;
    }

    /**
     * Decoded pixels of tile module in pixelBuffer, or null when there is no data or palette. The
     * array is shared and overwritten by the next decode.
     */
    private int[] pixelsFor(int module) {
        return hasIndexData(module) && decodeBitmap(auxAt(module), pixelData, pixelOffsetAt(module), widths[module] & 0xffff, 0xffff & heights[module]) ? pixelBuffer : null;
    }

    /**
     * Glyph frame for character c. Bucket c % charMapSize holds (character, glyph) pairs; the
     * first is checked directly and the rest are scanned. With 64 buckets, 'A' (65) lands in
     * bucket 1. Returns 0 when no map is loaded and 1 for an unmapped character.
     */
    private int charGlyph(int c) {
        if (charMap == null) {
            return 0;
        }
        int bucket = c % charMapSize;
        if (charMap[bucket][0] == c) {
            return charMap[bucket][1];
        }
        int k = 2;
        int length = charMap[bucket].length;
        for (; k < length && charMap[bucket][k] != c; k += 2) {
        }
        if (k >= length) {
            return 1;
        } else {
            return charMap[bucket][k + 1];
        }
    }

    /**
     * Glyph advance, taken from the x offset of element 0 of the glyph frame and scaled by
     * scalePercent/256.
     */
    private final int charWidthScaled(int glyph) {
        return scalePercent >= 0 ? cellXAt(glyph, 0) * scalePercent >> 8 : cellXAt(glyph, 0);
    }

    /**
     * Number of frames in animation anim, read unsigned.
     */
    public final int flagAt(int anim) {
        return animLengths[anim] & 0xff;
    }

    /**
     * Duration byte of entry frame of animation anim, read unsigned.
     */
    public final int pairValueAt(int anim, int frame) {
        return animFrameTimes[animStarts[anim] + frame] & 0xff;
    }

    /**
     * Adds a palette layer at index layerCount, sized like set 0, and makes it the result of
     * blending layer 1 toward layer 11, filled at alpha 0 through applyAlpha. tileMarks is
     * recreated so drawTile can track which alpha each tile was last rendered with. palettes[0]
     * has 25 layer slots, so this fits only while layerCount stays below 25. Returns the new layer
     * index.
     */
    final int beginLayer(int frame, int layer, int alpha, boolean transparent, boolean clipped) {
        blendSolid = false;
        sourceLayer = 1;
        blendTarget = 11;
        int newLayer = this.layerCount;
        int size = paletteSizes[0];
        palettes[0][newLayer] = new int[size];
        // growLayers returns -1 when no tile cache exists yet; layerCount is then raised here
        // instead.
        if (growLayers(newLayer) < 0 && newLayer >= this.layerCount) {
            this.layerCount = newLayer + 1;
        }
        resultLayer = newLayer;
        applyAlpha(0);
        int created = resultLayer;
        tileMarks = new byte[tileCount];
        return resultLayer;
    }

    /**
     * Drops the loaded tile, frame, animation and palette arrays and every per-layer cache, so
     * frames cannot be drawn until the instance is loaded again.
     */
    final void releaseData() {
        int layer = 0;
        anchorY = null;
        anchorX = null;
        widths = null;
        heights = null;
        elementIds = null;
        cellCounts = null;
        animFrameIds = null;
        animLengths = null;
        groupStart = null;
        tileBoundsB = null;
        tileBoundsS = null;
        auxFrameBytes = null;
        auxFrameShorts = null;
        extraBytes = null;
        extraShorts = null;
        frameOffsets = null;
        auxAnimBytes = null;
        animStarts = null;
        auxAnimFlags = null;
        if (frameMap != null) {
            for (int i = 0; i < frameMap.length; i++) {
                frameMap[i] = null;
            }
            frameMap = null;
        }
        if (palettes != null) {
            for (int i = 0; i < palettes.length; i++) {
                palettes[i] = null;
            }
            palettes = null;
        }
        if ((renderFlags & 1) != 0) {
            if (tileBitmapsInt != null) {
                for (int i = 0; i < tileBitmapsInt.length; i++) {
                    if (tileBitmapsInt[i] != null) {
                        for (int j = 0; j < tileBitmapsInt[i].length; j++) {
                            tileBitmapsInt[i][j] = null;
                        }
                        tileBitmapsInt[i] = null;
                    }
                }
                tileBitmapsInt = null;
            }
        } else if (tileBitmaps != null) {
            for (; layer < tileBitmaps.length; layer++) {
                tileBitmaps[layer] = null;
            }
            tileBitmaps = null;
        }
        layerImages = null;
        cachedOffsets = null;
        cachedWidths = null;
        cachedHeights = null;
        cachedPosX = null;
        cachedPosY = null;
    }

    /**
     * Prerenders every frame of layer into the whole-frame cache that drawFrame checks first. In
     * int mode these are int arrays from renderCell; otherwise they are Images stored in the slot
     * of the active frameMap table.
     */
    final void buildPalette(int layer, int unusedA, int unusedB) {
        int count = tileCountOf();
        int last = count - 1;
        if ((renderFlags & 1) != 0) {
            if (tileColorSets == null) {
                tileColorSets = new int[layerCount][][];
            }
            if (tileColorSets[layer] == null) {
                tileColorSets[layer] = new int[count][];
            }
            for (int frame = 0; frame <= last; frame++) {
                tileColorSets[layer][frame] = renderCell(frame, layer, null, 2, 0);
            }
        } else {
            if (tileImages3 == null) {
                tileImages3 = new Image[layerCount][][];
            }
            int slot = frameIndex + 1;
            // The slot count is the highest frameMap table in use plus one, plus one more for the
            // unmapped slot: tables 0 to 2 in use give 4 slots, and none gives 1.
            if (tileImages3[layer] == null) {
                int slots;
                if (frameMap != null) {
                    for (slots = 15; slots >= 0 && frameMap[slots] == null; slots--) {}
                    slots++;
                } else {
                    slots = 0;
                }
                slots++;
                tileImages3[layer] = new Image[slots][];
            }
            if (tileImages3[layer][slot] == null) {
                tileImages3[layer][slot] = new Image[count];
            }
            for (int frame = 0; frame <= last; frame++) {
                Image[] images = tileImages3[layer][slot];
                int width = frameWidth(frame);
                int height = frameHeight(frame);
                // Frames whose size is zero after percent scaling get no Image.
                if ((GameCore.flags & 0x2000) != 0) {
                    int scaleX = GameCore.scaleX();
                    int scaleY = GameCore.scaleY();
                    width = width * scaleX / 100;
                    height = height * scaleY / 100;
                }
                Image image;
                if (width != 0 && height != 0) {
                    int[] pixels = renderCell(frame, layer, null, 2, 0);
                    // rotate90[0] is 4, so the Image is always made height wide and width tall,
                    // matching the height-by-width order drawFrame uses when it draws it.
                    int transform = rotate90[0] | 0;
                    image = pixels == null ? null : (transform & 4) != 0 ? Image.createRGBImage(pixels, height, width, bufferDirty) : Image.createRGBImage(pixels, width, height, bufferDirty);
                } else {
                    image = null;
                }
                images[frame] = image;
            }
        }
    }

    /**
     * Decodes bitmap tiles fromTile to toTile (toTile -1 meaning the last tile) into layer's tile
     * cache through storeTile. currentLayer is switched for the loop because decodeBitmap reads
     * the palette of currentLayer, and restored afterwards. Shape tiles and zero-size tiles are
     * skipped, and nothing happens unless flagsWord has a bit of 0x1000008.
     */
    public final void renderRange(int layer, int fromTile, int toTile, int unused) {
        ensureLayer(layer);
        if (tileCount != 0) {
            if (toTile == -1) {
                toTile = tileCount - 1;
            }
            if ((flagsWord & 0x1000008) != 0) {
                int savedLayer = this.currentLayer;
                this.currentLayer = layer;
                for (; fromTile <= toTile; fromTile++) {
                    if ((tileTypes != null ? tileTypes[fromTile] : (byte) 0) == 0) {
                        int width = widths[fromTile] & 0xffff;
                        int height = heights[fromTile] & 0xffff;
                        if (width > 0 && height > 0) {
                            int[] pixels = pixelsFor(fromTile);
                            if (pixels != null) {
                                // Under the effect flags the pixels are transformed first and
                                // stored at the size GameCore reports.
                                if ((GameCore.flags & 0x1f7e0) != 0) {
                                    pixels = GameCore.transformTile(null, pixels, 0, 0, width, height, 0, hasTransparency, hasTranslucency, false);
                                    width = GameCore.transformedWidth;
                                    height = GameCore.transformedHeight;
                                }
                                storeTile(pixels, width, height, layer, fromTile);
                            }
                        }
                    }
                }
                this.currentLayer = savedLayer;
            }
        }
    }

    /**
     * Measures s, or chars when s is null, within the startChar/endChar window into textWidth and
     * textHeight. The width is the widest line's sum of glyph advances and spacing, minus one
     * trailing spacing; the height starts at the leading and adds a line step per newline. Glyphs
     * 5 and 6 wide with spacing 1 measure 12. Italic escapes add one pixel per glyph, as
     * drawString does.
     */
    final void measureText(String s, char[] chars) {
        if (s != null || chars != null) {
            textWidth = 0;
            textHeight = scaledLeading();
            boolean useString = s != null;
            int i = (startChar >= 0) ? startChar : 0;
            int length = useString ? (endChar >= 0 ? endChar : s.length()) : (endChar >= 0 ? endChar : chars.length);
            boolean italicOn = this.italic;
            int lineWidth = 0;
            for (; i < length; i++) {
                char c = useString ? s.charAt(i) : chars[i];
                if (c == '\\') {
                    i++;
                    if ((useString ? s.charAt(i) : chars[i]) == '^') {
                        italicOn = !italicOn;
                    }
                } else {
                    int glyph;
                    if (c > ' ' && c != separator) {
                        glyph = charGlyph(c);
                    } else {
                        // Spaces add the space width and the separator adds nothing, so wrap
                        // points cost no width.
                        if (c == ' ' || c == separator) {
                            lineWidth = c == ' ' ? scaledSpaceWidth() + lineWidth : lineWidth;
                            continue;
                        }
                        if (c == ' ') {
                            lineWidth += scaledSpaceWidth();
                            continue;
                        }
                        if (c == '\n') {
                            if (lineWidth > textWidth) {
                                textWidth = lineWidth;
                            }
                            textHeight += scaledLineHeight() + scaledLeading();
                            lineWidth = 0;
                            continue;
                        }
                        // A byte 1 and the layer number after it take no width.
                        if (c == '\1') {
                            i++;
                            continue;
                        }
                        if (c != '\2') {
                            continue;
                        }
                        i++;
                        glyph = useString ? (int) s.charAt(i) : (int) chars[i];
                    }
                    lineWidth += charWidthScaled(glyph) + scaledSpacing();
                    if (italicOn) {
                        lineWidth++;
                    }
                }
            }
            if (lineWidth > textWidth) {
                textWidth = lineWidth;
            }
            if (textWidth > 0) {
                textWidth -= scaledSpacing();
            }
        }
    }

    /**
     * Draws one tile at its own stored size. The size travels in the shared bounds array, which
     * drawTile reads before any nested draw.
     */
    public final void drawSpriteAt(Graphics g, int module, int x, int y, int flags) {
        int width = widths[module] & 0xffff;
        int height = heights[module] & 0xffff;
        bounds[0] = width;
        bounds[1] = height;
        drawTile(g, module, x, y, flags, bounds);
    }

    /**
     * Draws a frame with palette[12][1] set to alpha, between applyColor and resetColor of entry
     * 12. Shape tiles drawn under GameCore flag 0x1000 take that value as their alpha.
     */
    final void drawSpriteWithColor(Graphics g, int frame, int x, int y, int flags, int alpha) {
        GameCore.applyColor(12, false);
        GameCore.palette[12][1] = alpha;
        drawTileFlip(g, frame, x, y, flags, 0, 0);
        GameCore.resetColor(12, false);
    }

    /**
     * Draws frame at x, y through drawFrame.
     */
    public final void drawTileFlip(Graphics g, int frame, int x, int y, int flags, int extraA, int extraB) {
        drawFrame(g, frame, x, y, flags, extraA, extraB);
    }

    /**
     * Draws entry frame of animation anim at its stored offset. The entry's own transform is
     * composed with the caller's through the mirror tables, and a caller flip negates the offset
     * on that axis. An axis swap turns offset (dx, dy) into (-dy, dx), and under 0x2000 the offset
     * is scaled in percent. dx 5 and dy 2 under flags 4 give an offset of -2, 5.
     */
    public final void drawTileFull(Graphics g, int anim, int frame, int x, int y, int flags, int extraA, int extraB) {
        int index = animStarts[anim] + frame;
        int frameId = animFrameIds[index] & 0xff;
        int dx = animFrameX[index];
        int dy = animFrameY[index];
        int frameFlags = animFrameFlags[index] & 0xf;
        if ((flags & 1) != 0) {
            frameFlags = mirrorV[frameFlags & 7] | frameFlags & ~7;
            dx = -dx;
        }
        if ((flags & 2) != 0) {
            frameFlags = mirrorBoth[frameFlags & 7] | frameFlags & ~7;
            dy = -dy;
        }
        int offX;
        int offY;
        if ((flags & 4) != 0) {
            frameFlags = rotate90[frameFlags & 7] | frameFlags & ~7;
            offX = -dy;
            offY = dx;
        } else {
            offX = dx;
            offY = dy;
        }
        if ((GameCore.flags & 0x2000) != 0) {
            int scaleX = GameCore.scaleX();
            int scaleY = GameCore.scaleY();
            offX = offX * scaleX / 100;
            offY = offY * scaleY / 100;
        }
        drawTileFlip(g, frameId, x + offX, y + offY, frameFlags, 0, 0);
    }

    /**
     * Draws s anchored at x, y, restoring the current layer afterwards.
     */
    public final void drawTextAt(Graphics g, String s, int x, int y, int anchor) {
        drawString(g, s, x, y, anchor, true);
    }

    /**
     * Draws up to lineCount runs produced by wrapText (-1 for all), one line step apart, drawing
     * only lines within one step of the view's top and bottom. Each run sets the static character
     * window, style and layer before drawString draws it, and reverse draws the last run first.
     * The window, italic, underline and layer are restored at the end.
     */
    public final void drawWrappedText(Graphics g, String s, short[] runs, int x, int y, int unusedA, int lineCount, int anchor,
            int unusedB, boolean reverse) {
        short total = runs[0];
        int gap = scaledLeading();
        if (lineCount == -1) {
            lineCount = total;
        }
        if (lineCount + 0 > total) {
            lineCount = total;
        }
        int lineStep = scaledLineHeight() + gap;
        // BOTTOM and VCENTER anchors move the block up by all or half of its extra lines: three
        // lines with a step of 12 under BOTTOM start 24 higher.
        if ((anchor & 0x20) != 0) {
            y -= (lineCount - 1) * lineStep;
        } else if ((anchor & 2) != 0) {
            y -= (lineCount - 1) * lineStep >> 1;
        }
        savedLayer = currentLayer;
        boolean savedItalic = this.italic;
        boolean savedUnderlined = this.underlined;
        int viewTop = GameCore.viewY(g);
        int viewBottom = GameCore.viewHeight(g) + viewTop;
        // Lines within one line step of the view are drawn, so partly visible lines are kept; the
        // first line past the bottom ends the loop.
        int minY = viewTop - lineStep;
        int maxY = viewBottom + lineStep;
        if (reverse) {
            int run = total - 1;
            for (int line = 0; run >= 0 && line <= lineCount - 1; line++, run--) {
                // A run starts where the previous one ended, and a leading newline left there by
                // wrapText is skipped.
                startChar = run > 0 ? runEnd(runs, run - 1) : 0;
                endChar = runEnd(runs, run);
                if (startChar < s.length() && s.charAt(startChar) == '\n') {
                    startChar++;
                }
                int lineY = y + line * lineStep;
                if (lineY >= minY) {
                    if (lineY > maxY) {
                        break;
                    }
                    int lineX;
                    if ((anchor & 0x2b) != 0) {
                        // Horizontal anchor from the stored run width: for RIGHT it is scaled by
                        // scalePercent/256, and for HCENTER by /512, which is half of it.
                        if (scalePercent >= 0) {
                            if ((anchor & 8) != 0) {
                                lineX = x - (runWidth(runs, run) * scalePercent >> 8);
                            } else if ((anchor & 1) != 0) {
                                lineX = x - (runWidth(runs, run) * scalePercent >> 9);
                            } else {
                                lineX = x;
                            }
                        } else if ((anchor & 8) != 0) {
                            lineX = x - runWidth(runs, run);
                        } else if ((anchor & 1) != 0) {
                            lineX = x - (runWidth(runs, run) >> 1);
                        } else {
                            lineX = x;
                        }
                        // Anchored lines are raised by the leading, or by half of it for VCENTER.
                        if ((anchor & 0x20) != 0) {
                            lineY -= scaledLeading();
                        } else if ((anchor & 2) != 0) {
                            lineY -= scaledLeading() >> 1;
                        }
                    } else {
                        lineX = x;
                    }
                    // Each run carries its own style, so a style change inside a wrapped paragraph
                    // carries over to the following lines.
                    int style = runFlags(runs, run);
                    this.italic = (style & 0x1000) != 0;
                    this.underlined = (style & 0x2000) != 0;
                    setCurrentLayer(style & 0xfff);
                    drawString(g, s, lineX, lineY, 0, false);
                }
            }
        } else {
            int run = 0;
            for (int line = 0; run < total && line <= lineCount - 1; line++, run++) {
                startChar = run > 0 ? runEnd(runs, run - 1) : 0;
                endChar = runEnd(runs, run);
                if (startChar < s.length() && s.charAt(startChar) == '\n') {
                    startChar++;
                }
                int lineY = y + line * lineStep;
                if (lineY >= minY) {
                    if (lineY > maxY) {
                        break;
                    }
                    int lineX;
                    if ((anchor & 0x2b) != 0) {
                        if (scalePercent >= 0) {
                            if ((anchor & 8) != 0) {
                                lineX = x - (runWidth(runs, run) * scalePercent >> 8);
                            } else if ((anchor & 1) != 0) {
                                lineX = x - (runWidth(runs, run) * scalePercent >> 9);
                            } else {
                                lineX = x;
                            }
                        } else if ((anchor & 8) != 0) {
                            lineX = x - runWidth(runs, run);
                        } else if ((anchor & 1) != 0) {
                            lineX = x - (runWidth(runs, run) >> 1);
                        } else {
                            lineX = x;
                        }
                        if ((anchor & 0x20) != 0) {
                            lineY -= scaledLeading();
                        } else if ((anchor & 2) != 0) {
                            lineY -= scaledLeading() >> 1;
                        }
                    } else {
                        lineX = x;
                    }
                    int style = runFlags(runs, run);
                    this.italic = (style & 0x1000) != 0;
                    this.underlined = (style & 0x2000) != 0;
                    setCurrentLayer(style & 0xfff);
                    drawString(g, s, lineX, lineY, 0, false);
                }
            }
        }
        // Reset the window so later text calls draw whole strings.
        startChar = -1;
        endChar = -1;
        maxChars = -1;
        currentLayer = savedLayer;
        this.italic = savedItalic;
        this.underlined = savedUnderlined;
    }

    /**
     * Drops the palettes and encoded pixels. Afterwards getObject returns null, so tiles not
     * already cached can no longer be decoded.
     */
    final void clearCaches(boolean flag) {
        sourceBytes = null;
        spareFrames = null;
        palettes = null;
        pixelData = null;
        pixelOffsets = null;
    }

    /**
     * Parses a sprite description: header flag word at bytes 2 to 5, tile count at 6 and 7, then
     * tile records, elements, an optional extra block, frames with optional stored bounds,
     * animation frames, animations, and palettes with encoded pixels. Multi-byte numbers are
     * little-endian. Any exception, such as reading past the end, stops parsing where it happened
     * without reporting it, and whatever was filled so far is kept.
     */
    public final void loadTileMap(byte[] bt, int pal) {
        if (bt != null) {
            try {
                // Flag bits used below: 4 per-tile palette set byte, 0x10 two-byte tile sizes,
                // 0x20 tile anchors, 0x80 four-byte pixel data sizes, 0x400 two-byte element
                // offsets and bounds, 0x1000 bounds computed rather than stored, 0x8000 extra
                // block and frame offsets, 0x40000 two-byte animation offsets, 0x1000000 palette
                // section, 0x40000000 palette set count byte.
                flagsWord = (bt[2] & 0xff) + ((bt[3] & 0xff) << 8) + ((bt[4] & 0xff) << 16) + ((bt[5] & 0xff) << 24);
                int low = bt[6] & 0xff;
                int offset = 8;
                // The count is cast to short, so values above 32767 read as negative and no tiles
                // are parsed.
                tileCount = (short) (((bt[7] & 0xff) << 8) + low);
                if (tileCount > 0) {
                    if ((flagsWord & 0x20) != 0) {
                        anchorX = new short[tileCount];
                        anchorY = new short[tileCount];
                    }
                    widths = new short[tileCount];
                    heights = new short[tileCount];
                    if ((flagsWord & 4) != 0) {
                        tileAux = new byte[tileCount];
                    }
                    boolean hasColor = false;
                    boolean hasAnchor = false;
                    boolean hasSize = false;
                    short[][] multiSelection = null;
                    int numVerts = 0;
                    int numMulti = 0;
                    offset = 8;
                    for (int k = 0; k < tileCount; k++) {
                        boolean hasArc;
                        boolean hasGradient;
                        boolean hasTriangle;
                        // Kind byte: 0 is a bitmap tile, optionally followed by its palette set.
                        // 255 down to 247 are shape kinds, stored as tileTypes 1, 2, 5, 3, 4, 6,
                        // 7, 8 and 9.
                        int kind = bt[offset] & 0xff;
                        if (kind == 0) {
                            offset++;
                            if ((flagsWord & 4) != 0) {
                                tileAux[k] = bt[offset];
                                offset++;
                            }
                            hasColor = false;
                            hasSize = true;
                            hasAnchor = true;
                            hasArc = false;
                            hasGradient = false;
                            hasTriangle = false;
                        } else if (kind == 255) {
                            ensureTileArrays(tileCount);
                            tileTypes[k] = 1;
                            hasColor = true;
                            hasSize = true;
                            hasArc = false;
                            hasGradient = false;
                            offset++;
                            hasAnchor = false;
                            hasTriangle = false;
                        } else if (kind == 254) {
                            ensureTileArrays(tileCount);
                            tileTypes[k] = 2;
                            hasColor = true;
                            hasSize = true;
                            hasArc = false;
                            hasGradient = false;
                            offset++;
                            hasAnchor = false;
                            hasTriangle = false;
                        } else if (kind == 253) {
                            ensureTileArrays(tileCount);
                            tileTypes[k] = 5;
                            hasColor = false;
                            hasSize = true;
                            hasArc = false;
                            hasGradient = false;
                            offset++;
                            hasAnchor = false;
                            hasTriangle = false;
                        } else if (kind == 252) {
                            ensureTileArrays(tileCount);
                            tileTypes[k] = 3;
                            hasArc = true;
                            hasColor = true;
                            hasSize = true;
                            hasGradient = false;
                            offset++;
                            hasAnchor = false;
                            hasTriangle = false;
                        } else if (kind == 251) {
                            ensureTileArrays(tileCount);
                            tileTypes[k] = 4;
                            hasArc = true;
                            hasColor = true;
                            hasSize = true;
                            hasGradient = false;
                            offset++;
                            hasAnchor = false;
                            hasTriangle = false;
                        } else if (kind == 250) {
                            ensureTileArrays(tileCount);
                            tileTypes[k] = 6;
                            hasColor = true;
                            hasSize = false;
                            hasArc = false;
                            hasGradient = false;
                            offset++;
                            hasAnchor = false;
                            hasTriangle = true;
                        } else if (kind == 249) {
                            ensureTileArrays(tileCount);
                            tileTypes[k] = 7;
                            hasColor = true;
                            hasSize = false;
                            hasArc = false;
                            hasGradient = false;
                            offset++;
                            hasAnchor = false;
                            hasTriangle = true;
                        } else if (kind == 248) {
                            ensureTileArrays(tileCount);
                            tileTypes[k] = 8;
                            hasColor = true;
                            hasSize = true;
                            hasArc = false;
                            hasGradient = false;
                            offset++;
                            hasAnchor = false;
                            hasTriangle = false;
                        } else if (kind == 247) {
                            ensureTileArrays(tileCount);
                            tileTypes[k] = 9;
                            hasColor = true;
                            hasSize = true;
                            hasArc = false;
                            hasGradient = true;
                            offset++;
                            hasAnchor = false;
                            hasTriangle = false;
                        } else {
                            // unknown kind: keeps the previous color, anchor and size settings
                            hasTriangle = false;
                            hasGradient = false;
                            hasArc = false;
                        }
                        // The colour is four bytes, low byte first: 00 00 ff 80 gives 0x80ff0000.
                        if (hasColor) {
                            tileColors[k] = (bt[offset++] & 0xff)
                                    + ((bt[offset++] & 0xff) << 8)
                                    + ((bt[offset++] & 0xff) << 16)
                                    + ((bt[offset++] & 0xff) << 24);
                        }
                        if (hasGradient) {
                            if (multiSelection == null) {
                                multiSelection = new short[tileCount][];
                            }
                            short[] gradient = new short[3];
                            // The four bytes after a gradient's colour are split into two shorts
                            // (low half, high half) holding the second colour, followed by a
                            // direction byte; drawTile joins the halves again.
                            int value = (bt[offset++] & 0xff)
                                    + ((bt[offset++] & 0xff) << 8)
                                    + ((bt[offset++] & 0xff) << 16)
                                    + ((bt[offset++] & 0xff) << 24);
                            gradient[0] = (short) value;
                            gradient[1] = (short) (value >> 16);
                            gradient[2] = (short) bt[offset++];
                            multiSelection[k] = gradient;
                            numMulti++;
                            numVerts += 3;
                        }
                        // Only bitmap tiles carry anchors.
                        if (hasAnchor && (flagsWord & 0x20) != 0) {
                            int lowX = bt[offset++] & 0xff;
                            anchorX[k] = (short) (lowX + ((bt[offset++] & 0xff) << 8));
                            int lowY = bt[offset++] & 0xff;
                            anchorY[k] = (short) (((bt[offset++] & 0xff) << 8) + lowY);
                        }
                        // Sizes are one unsigned byte each, or two bytes under 0x10.
                        if (hasSize) {
                            if ((flagsWord & 0x10) == 0) {
                                widths[k] = (short) (bt[offset++] & 0xff);
                                heights[k] = (short) (bt[offset++] & 0xff);
                            } else {
                                int lowW = bt[offset++] & 0xff;
                                widths[k] = (short) (lowW + ((bt[offset++] & 0xff) << 8));
                                int lowH = bt[offset++] & 0xff;
                                heights[k] = (short) (((bt[offset++] & 0xff) << 8) + lowH);
                            }
                        }
                        // Arc tiles store a start angle and an arc angle as two-byte values.
                        if (hasArc) {
                            if (multiSelection == null) {
                                multiSelection = new short[tileCount][];
                            }
                            short[] arc = new short[2];
                            int lowStart = bt[offset++] & 0xff;
                            arc[0] = (short) (lowStart + ((bt[offset++] & 0xff) << 8));
                            int lowAngle = bt[offset++] & 0xff;
                            arc[1] = (short) (((bt[offset++] & 0xff) << 8) + lowAngle);
                            multiSelection[k] = arc;
                            numMulti++;
                            numVerts += 2;
                        }
                        // Triangle tiles store two vertices, x then y, each as two bytes.
                        if (hasTriangle) {
                            if (multiSelection == null) {
                                multiSelection = new short[tileCount][];
                            }
                            short[] triangle = new short[4];
                            for (int v = 0; v < 4; v++) {
                                int lowV = bt[offset++] & 0xff;
                                triangle[v] = (short) (((bt[offset++] & 0xff) << 8) + lowV);
                            }
                            multiSelection[k] = triangle;
                            numMulti++;
                            numVerts += 4;
                        }
                    }
                    // Flatten the per-tile parameters, giving each shape tile a (tile, start) pair
                    // in vertexIndex: arc tile 3 and triangle tile 7 give pairs 3, 0 and 7, 2 over
                    // six values. tileTypes exists here because any parameter implies that a shape
                    // tile was parsed.
                    if (numMulti > 0) {
                        vertexData = new short[numVerts];
                        vertexIndex = new short[numMulti << 1];
                        int entry = 0;
                        int pos = 0;
                        for (short t = 0; t < tileCount; t++) {
                            int values;
                            if (tileTypes[t] != 3 && tileTypes[t] != 4) {
                                if (tileTypes[t] != 6 && tileTypes[t] != 7) {
                                    if (tileTypes[t] == 9) {
                                        values = 3;
                                    } else {
                                        values = -1;
                                    }
                                } else {
                                    values = 4;
                                }
                            } else {
                                values = 2;
                            }
                            if (values > 0) {
                                vertexIndex[entry << 1] = t;
                                vertexIndex[(entry << 1) + 1] = (short) pos;
                                for (int v = 0; v < values; v++) {
                                    vertexData[pos] = multiSelection[t][v];
                                    pos++;
                                    pos = (short) pos;
                                }
                                multiSelection[t] = null;
                                entry++;
                            }
                        }
                    }
                }
                // Element records: an id byte, x and y (signed bytes, or two bytes under 0x400),
                // and a flags byte.
                int lowCount = bt[offset++] & 0xff;
                short elementCount = (short) (((bt[offset++] & 0xff) << 8) + lowCount);
                if (elementCount > 0) {
                    elementIds = new byte[elementCount];
                    elementX = new short[elementCount];
                    elementY = new short[elementCount];
                    elementFlags = new byte[elementCount];
                    for (int k = 0; k < elementCount; k++) {
                        elementIds[k] = bt[offset++];
                        if ((flagsWord & 0x400) == 0) {
                            elementX[k] = (short) bt[offset++];
                            elementY[k] = (short) bt[offset++];
                        } else {
                            int lowX = bt[offset++] & 0xff;
                            elementX[k] = (short) (((bt[offset++] & 0xff) << 8) + lowX);
                            int lowY = bt[offset++] & 0xff;
                            elementY[k] = (short) (((bt[offset++] & 0xff) << 8) + lowY);
                        }
                        elementFlags[k] = bt[offset++];
                    }
                }
                // Extra block: four values per entry, stored as bytes, or as two-byte values under
                // 0x400.
                if ((flagsWord & 0x8000) != 0) {
                    int lowExtra = bt[offset++] & 0xff;
                    short extraCount = (short) (lowExtra + ((bt[offset++] & 0xff) << 8));
                    if ((flagsWord & 0x400) == 0) {
                        extraBytes = new byte[extraCount << 2];
                        System.arraycopy(bt, offset, extraBytes, 0, extraCount << 2);
                        offset = (extraCount << 2) + offset;
                    } else {
                        extraShorts = new short[extraCount << 2];
                        offset = unpackShorts(bt, offset, extraShorts, 0, extraCount << 2, false);
                    }
                }
                // Frame records: element count, two-byte first element index and, under 0x8000, a
                // byte whose running total goes into frameOffsets, so bytes 2 and 3 give 0, 2, 5.
                int lowFrames = bt[offset++] & 0xff;
                short frameCount = (short) (((bt[offset++] & 0xff) << 8) + lowFrames);
                if (frameCount > 0) {
                    cellCounts = new byte[frameCount];
                    groupStart = new short[frameCount];
                    if ((flagsWord & 0x8000) != 0) {
                        frameOffsets = new short[frameCount + 1];
                    }
                    short runningOffset = 0;
                    for (int k = 0; k < frameCount; k++) {
                        cellCounts[k] = bt[offset++];
                        int lowStart = bt[offset++] & 0xff;
                        groupStart[k] = (short) (lowStart + ((bt[offset++] & 0xff) << 8));
                        if ((flagsWord & 0x8000) != 0 && (flagsWord & 0x8000) != 0) {
                            frameOffsets[k] = runningOffset;
                            runningOffset += bt[offset++];
                        }
                    }
                    if ((flagsWord & 0x8000) != 0) {
                        frameOffsets[frameOffsets.length - 1] = runningOffset;
                    }
                    // Stored bounds, four values per frame (x, y, width, height), present unless
                    // 0x1000 asks for them to be computed after loading.
                    if ((flagsWord & 0x1000) == 0) {
                        int numBytes = frameCount << 2;
                        if ((flagsWord & 0x400) == 0) {
                            tileBoundsB = new byte[numBytes];
                            int k = 0;
                            while (k < numBytes) {
                                tileBoundsB[k] = bt[offset];
                                k++;
                                offset++;
                            }
                        } else {
                            tileBoundsS = new short[numBytes];
                            int k = 0;
                            while (k < numBytes) {
                                tileBoundsS[k] = (short) ((bt[offset++] & 0xff) + ((bt[offset++] & 0xff) << 8));
                                k++;
                            }
                        }
                    }
                }
                // Animation frame records: frame id, duration, x and y offsets (bytes, or two
                // bytes under 0x40000) and flags.
                int lowAnimFrames = bt[offset++] & 0xff;
                short animFrameCount = (short) (((bt[offset++] & 0xff) << 8) + lowAnimFrames);
                if (animFrameCount > 0) {
                    animFrameIds = new byte[animFrameCount];
                    animFrameTimes = new byte[animFrameCount];
                    animFrameX = new short[animFrameCount];
                    animFrameY = new short[animFrameCount];
                    animFrameFlags = new byte[animFrameCount];
                    for (int k = 0; k < animFrameCount; k++) {
                        animFrameIds[k] = bt[offset++];
                        animFrameTimes[k] = bt[offset++];
                        if ((flagsWord & 0x40000) == 0) {
                            animFrameX[k] = (short) bt[offset++];
                            animFrameY[k] = (short) bt[offset++];
                        } else {
                            int lowX = bt[offset++] & 0xff;
                            animFrameX[k] = (short) (lowX + ((bt[offset++] & 0xff) << 8));
                            int lowY = bt[offset++] & 0xff;
                            animFrameY[k] = (short) (((bt[offset++] & 0xff) << 8) + lowY);
                        }
                        animFrameFlags[k] = bt[offset++];
                    }
                }
                // Animation records: frame count and the two-byte index of the first animation
                // frame.
                int lowAnims = bt[offset++] & 0xff;
                short animCount = (short) (((bt[offset++] & 0xff) << 8) + lowAnims);
                if (animCount > 0) {
                    animLengths = new byte[animCount];
                    animStarts = new short[animCount];
                    for (int k = 0; k < animCount; k++) {
                        animLengths[k] = bt[offset++];
                        animStarts[k] = (short) ((bt[offset++] & 0xff) + ((bt[offset++] & 0xff) << 8));
                    }
                }
                if (tileCount > 0) {
                    // Palette section: palNum selects the colour encoding for all sets. Under
                    // 0x40000000 a byte gives the number of sets; otherwise there is one.
                    if ((flagsWord & 0x1000000) != 0 && (flagsWord & 0x1000000) != 0 && offset < bt.length) {
                        int lowType = bt[offset++] & 0xff;
                        short palNum = (short) (lowType + ((bt[offset++] & 0xff) << 8));
                        byte layerNum;
                        if ((flagsWord & 0x40000000) != 0) {
                            layerNum = (byte) bt[offset++];
                        } else {
                            layerNum = 1;
                        }
                        if (paletteSizes == null) {
                            paletteSizes = new int[layerNum];
                        }
                        for (int p = 0; p < layerNum; p++) {
                            // Each set begins with its layer count, which replaces layerCount so
                            // the last set decides it, and a colour count in which 0 means 256.
                            // The palette table is allocated with 25 layers per set.
                            int layers = bt[offset++] & 0xff;
                            int previousLayerCount = this.layerCount;
                            this.layerCount = layers;
                            int colors = bt[offset++] & 0xff;
                            if (colors == 0) {
                                colors = 256;
                            }
                            paletteSizes[p] = colors;
                            if (palettes == null) {
                                int[] dimensions = {layerNum, 25};
                                palettes = (int[][][]) Array.newInstance(int[].class, dimensions);
                            }
                            for (int t = 0; t < this.layerCount; t++) {
                                palettes[p][t] = new int[colors];
                                int[] palette = palettes[p][t];
                                if (palNum == -30584) {
                                    // 32-bit ARGB
                                    for (int i = 0; i < colors; i++) {
                                        int color = (bt[offset++] & 0xff)
                                                + ((bt[offset++] & 0xff) << 8)
                                                + ((bt[offset++] & 0xff) << 16)
                                                + ((bt[offset++] & 0xff) << 24);
                                        // Track alpha: any colour not fully opaque sets
                                        // hasTransparency, and one whose alpha is neither 0 nor
                                        // 255 also sets hasTranslucency.
                                        if ((~0xffffff & color) != -16777216) {
                                            hasTransparency = true;
                                            if ((~0xffffff & color) != 0) {
                                                hasTranslucency = true;
                                            }
                                        }
                                        palette[i] = color;
                                    }
                                } else if (palNum == 17476) {
                                    // 16-bit ARGB 4444
                                    for (int i = 0; i < colors; i++) {
                                        int lowColor = bt[offset++] & 0xff;
                                        short s1 = (short) (lowColor + ((bt[offset++] & 0xff) << 8));
                                        if ((0xf000 & s1) != 61440) {
                                            hasTransparency = true;
                                            if ((0xf000 & s1) != 0) {
                                                hasTranslucency = true;
                                            }
                                        }
                                        // Each 4-bit channel is widened by repeating it in both
                                        // nibbles, so 0xf0f0 becomes 0xff00ff00.
                                        palette[i] = s1 & 0xf | ((0xf000 & s1) << 16 | (0xf000 & s1) << 12
                                                | (s1 & 0xf00) << 12 | (s1 & 0xf00) << 8 | (s1 & 0xf0) << 8
                                                | (s1 & 0xf0) << 4 | (s1 & 0xf) << 4);
                                    }
                                } else if (palNum == 21781) {
                                    // 16-bit ARGB 1555
                                    for (int i = 0; i < colors; i++) {
                                        int lowColor = bt[offset++] & 0xff;
                                        short s1 = (short) (lowColor + ((bt[offset++] & 0xff) << 8));
                                        int alpha = -16777216;
                                        if ((0x8000 & s1) != 32768) {
                                            alpha = 0;
                                            hasTransparency = true;
                                        }
                                        // The 5-bit channels move to the top of each byte. The
                                        // result 0xf800f8 (16253176) can only occur with alpha 0,
                                        // and is stored as 0xff00ff.
                                        int color = alpha | (s1 & 0x7c00) << 9 | (s1 & 0x3e0) << 6 | (s1 & 0x1f) << 3;
                                        if (color == 16253176) {
                                            color = 16711935;
                                        }
                                        palette[i] = color;
                                    }
                                } else if (palNum == 25861) {
                                    // 16-bit RGB 565
                                    for (int i = 0; i < colors; i++) {
                                        int lowColor = bt[offset++] & 0xff;
                                        short s1 = (short) (lowColor + ((bt[offset++] & 0xff) << 8));
                                        int alpha = -16777216;
                                        // Entry 0xf81f (63519) gets alpha 0; it widens to 0xf800f8
                                        // and is then stored as 0xff00ff.
                                        if ((0xffff & s1) == 63519) {
                                            alpha = 0;
                                            hasTransparency = true;
                                        }
                                        int color = alpha | (0xf800 & s1) << 8 | (s1 & 0x7e0) << 5 | (s1 & 0x1f) << 3;
                                        if (color == 16253176) {
                                            color = 16711935;
                                        }
                                        palette[i] = color;
                                    }
                                } else if (palNum == -30712) {
                                    // 24-bit RGB
                                    hasTranslucency = false;
                                    // 24-bit colours become opaque, except 0xff00ff, which keeps
                                    // alpha 0 and marks the palette as transparent.
                                    for (int i = 0; i < colors; i++) {
                                        int color = (bt[offset++] & 0xff)
                                                + ((bt[offset++] & 0xff) << 8)
                                                + ((bt[offset++] & 0xff) << 16);
                                        if (color == 16711935) {
                                            hasTransparency = true;
                                        } else {
                                            color |= 0xff000000;
                                        }
                                        palette[i] = color;
                                    }
                                }
                            }
                        }
                        int lowFormat = bt[offset++] & 0xff;
                        paletteFormat = (short) (lowFormat + ((bt[offset++] & 0xff) << 8));
                        // These two encodings carry per-pixel alpha, so both alpha flags are set
                        // whatever the palette holds.
                        if (paletteFormat == -23978 || paletteFormat == -23198) {
                            hasTransparency = true;
                            hasTranslucency = true;
                        }
                        // Bits needed for a colour index: with 16 colours the loop shifts 4 times,
                        // giving mask 15 and shift 4; with 256 colours it gives mask 255 and shift
                        // 8.
                        if (paletteFormat == 25840 || paletteFormat == -22976) {
                            if (indexMask == null) {
                                indexMask = new int[layerNum];
                                indexShift = new int[layerNum];
                            }
                            for (int p = 0; p < layerNum; p++) {
                                int rest = paletteSizes[p] - 1;
                                indexMask[p] = 1;
                                indexShift[p] = 0;
                                while (rest != 0) {
                                    rest >>= 1;
                                    indexMask[p] <<= 1;
                                    indexShift[p]++;
                                }
                                indexMask[p]--;
                            }
                        }
                        // Pixel data: each tile's block is preceded by its size (two bytes, or
                        // four under 0x80). A first pass with a separate cursor sums the sizes
                        // into pixelOffsets, and a second pass copies the blocks into one array.
                        if (tileCount > 0) {
                            pixelOffsets = new int[tileCount];
                            int pixelDataSize = 0;
                            int scan = offset;
                            for (int i = 0; i < tileCount; i++) {
                                int size;
                                if ((flagsWord & 0x80) != 0) {
                                    size = (bt[scan++] & 0xff)
                                            + ((bt[scan++] & 0xff) << 8)
                                            + ((bt[scan++] & 0xff) << 16)
                                            + ((bt[scan++] & 0xff) << 24);
                                } else {
                                    int lowSize = bt[scan++] & 0xff;
                                    size = (short) (((bt[scan++] & 0xff) << 8) + lowSize);
                                }
                                pixelOffsets[i] = pixelDataSize;
                                pixelDataSize += size;
                                scan += size;
                            }
                            pixelData = new byte[pixelDataSize];
                            int i = 0;
                            while (i < tileCount) {
                                int size;
                                if ((flagsWord & 0x80) != 0) {
                                    size = (bt[offset++] & 0xff)
                                            + ((bt[offset++] & 0xff) << 8)
                                            + ((bt[offset++] & 0xff) << 16)
                                            + ((bt[offset++] & 0xff) << 24);
                                } else {
                                    int lowSize = bt[offset++] & 0xff;
                                    size = (short) (lowSize + ((bt[offset++] & 0xff) << 8));
                                }
                                System.arraycopy(bt, offset, pixelData, pixelOffsetAt(i), size);
                                i++;
                                offset += size;
                            }
                        }
                    }
                    int numLayers = this.layerCount;
                    // Sixteen empty remap tables; frameIndex -1 keeps remapping off.
                    frameMap = new short[16][];
                    frameIndex = -1;
                    // Computed bounds: each frame is measured by drawing it in bounds mode at the
                    // origin, and stored as x, y, width, height, in bytes, or in shorts under
                    // 0x400 or renderFlags bit 4.
                    if ((flagsWord & 0x1000) != 0) {
                        // frame bounds are not stored, compute them from the frame contents
                        int frames = tileCountOf();
                        if (frames > 0) {
                            if ((flagsWord & 0x400) == 0 && (renderFlags & 4) == 0) {
                                tileBoundsB = new byte[frames << 2];
                                int k = 0;
                                int pos = 0;
                                while (k < frames) {
                                    getFrameBounds(bounds, k, 0, 0, 0, false);
                                    tileBoundsB[pos++] = (byte) bounds[0];
                                    tileBoundsB[pos++] = (byte) bounds[1];
                                    tileBoundsB[pos++] = (byte) (bounds[2] - bounds[0]);
                                    tileBoundsB[pos++] = (byte) (bounds[3] - bounds[1]);
                                    k++;
                                }
                            } else {
                                tileBoundsS = new short[frames << 2];
                                int k = 0;
                                int pos = 0;
                                while (k < frames) {
                                    getFrameBounds(bounds, k, 0, 0, 0, false);
                                    tileBoundsS[pos++] = (short) bounds[0];
                                    tileBoundsS[pos++] = (short) bounds[1];
                                    tileBoundsS[pos++] = (short) (bounds[2] - bounds[0]);
                                    tileBoundsS[pos++] = (short) (bounds[3] - bounds[1]);
                                    k++;
                                }
                            }
                        }
                    } else if ((renderFlags & 4) != 0) {
                        // Bounds were stored in the width flagsWord chose, so bit 4 is cleared to
                        // stop it from redirecting reads to the short array.
                        renderFlags &= ~4;
                    }
                }
            } catch (Exception exception) {}
        }
    }

    /**
     * Box of the first frame of animation anim, placed at x, y plus that frame's offset, using the
     * stored frame bounds and the frame's own transform.
     */
    final void getAnimBounds(int[] out, int anim, int unused, int x, int y, int extra) {
        int frameFlags = animFrameFlags[animStarts[anim] + 0] & 0xf;
        int frameId = animFrameId(anim, 0);
        int indexX = animStarts[anim] + 0;
        short dx = animFrameX[indexX];
        int indexY = animStarts[anim] + 0;
        setBoundsFor(out, frameId, x + dx, y + animFrameY[indexY], frameFlags, false, false);
    }

    /**
     * Measures frame by drawing it in bounds mode at the origin without a transform, and writes
     * left, top, right, bottom to out.
     */
    public final void getFrameBounds(int[] out, int frame, int x, int y, int flags, boolean rotated) {
        setBoundsFor(out, frame, 0, 0, 0, false, true);
    }

    /**
     * Builds the glyph map from ss: ss[0] buckets, then one (character, glyph) pair per bucket,
     * then overflow records of a bucket, a pair count and the pairs. Each overflow record replaces
     * that bucket with its first pair followed by the new ones. Font metrics come from the element
     * y offsets of frame 0: elements at -10, 2 and 14 give baseline offset 10, leading 12 and line
     * height 12. The space width is the advance of the glyph for ' '.
     */
    public final void loadFrames(short[] ss) {
        charMapSize = ss[0];
        charMap = new short[charMapSize][];
        int i = 1;
        for (int j = 0; j < charMapSize; j++) {
            charMap[j] = new short[2];
            charMap[j][0] = ss[i++];
            charMap[j][1] = ss[i++];
        }
        while (i < ss.length) {
            short k = ss[i++];
            short l = ss[i++];
            short[] entries = new short[(l << 1) + 2];
            entries[0] = charMap[k][0];
            entries[1] = charMap[k][1];
            for (int i2 = 0; i2 < l; i2++) {
                entries[(i2 << 1) + 2] = ss[i++];
                entries[(i2 << 1) + 3] = ss[i++];
            }
            charMap[k] = entries;
        }
        baselineOffset = -cellYAt(0, 0);
        leading = cellYAt(0, 1) + baselineOffset;
        updateLineHeight();
        spaceWidth = cellXAt(charGlyph(32), 0);
    }

    /**
     * Renders frame on layer into an ARGB buffer sized to the frame's bounds (percent-scaled),
     * drawn so its top-left corner lands at 0, 0. It does this by pointing setOverride at the
     * buffer for one draw, then back at the screen. A buffer that is null or too small is replaced
     * with a new one, and zero-size frames return buffer untouched. currentLayer is switched for
     * the draw and restored.
     */
    final int[] renderCell(int frame, int layer, int[] buffer, int mode, int flags) {
        int width = frameWidth(frame);
        int height = frameHeight(frame);
        int frameX = frameX(frame);
        int frameY = frameY(frame);
        if ((flags & 1) != 0) {
            frameX = -frameX - width;
        }
        if ((flags & 2) != 0) {
            frameY = -frameY - height;
        }
        int left;
        int top;
        if ((flags & 4) != 0) {
            left = -frameY - height;
            top = frameX;
        } else {
            left = frameX;
            top = frameY;
        }
        // Shift by the negated box corner: a frame whose box starts at -4, -6 is drawn at 4, 6.
        int offX = -left;
        int offY = -top;
        if ((GameCore.flags & 0x2000) != 0) {
            int scaleX = GameCore.scaleX();
            int scaleY = GameCore.scaleY();
            width = width * scaleX / 100;
            height = height * scaleY / 100;
            offX = offX * scaleX / 100;
            offY = offY * scaleY / 100;
        }
        int size = width * height;
        if (width != 0 && height != 0) {
            if (buffer == null || buffer.length < size) {
                buffer = new int[size];
            }
            int previousLayer = this.currentLayer;
            this.currentLayer = layer;
            int[] rotateTable = rotate90;
            setOverride(buffer, width, height, mode);
            drawTileFlip(GameCore.activeCanvas, frame, offX, offY, flags, 0, 0);
            setOverride(null, 0, 0, 2);
            bufferDirty = true;
            this.currentLayer = previousLayer;
        }
        return buffer;
    }

    /**
     * Returns the x, y offsets of frame's elements that are type 5 tiles, as consecutive pairs
     * (two such elements give four ints), or null when there are none. The first pass counts them
     * so the array is allocated at its exact size.
     */
    public final int[] collectPairs(int frame, int[] ai, int j, int k) {
        int count = cellCountAt(frame);
        int found = 0;
        for (int n = 0; n < count; n++) {
            int sprite = cellSpriteAt(frame, n);
            if ((cellFlagAt(frame, n) & 0x10) == 0 && (tileTypes != null ? tileTypes[sprite] : (byte) 0) == 5 && (-1 == -1 || -1 == sprite)) {
                found++;
            }
        }
        int[] pairs;
        if (found > 0) {
            pairs = new int[found << 1];
            int total = cellCountAt(frame);
            int pos = 0;
            for (int n = 0; n < total; n++) {
                int sprite = cellSpriteAt(frame, n);
                if ((cellFlagAt(frame, n) & 0x10) == 0 && (tileTypes != null ? tileTypes[sprite] : (byte) 0) == 5) {
                    pairs[pos] = cellXAt(frame, n);
                    pairs[pos + 1] = cellYAt(frame, n);
                    pos += 2;
                }
            }
        } else {
            pairs = null;
        }
        return pairs;
    }

    /**
     * Splits s into lines no wider than maxWidth and returns them in the shared textRuns. runs[0]
     * is the number of runs, and each run holds its end index, width and style (layer in the low
     * 12 bits, 0x1000 italic, 0x2000 underline), as drawWrappedText reads them. Spaces and the
     * separator are break points, newlines force a new run, and a word longer than the line stays
     * on one line.
     */
    public final short[] wrapText(String s, int maxWidth, boolean flag) {
        if (textRuns == null) {
            textRuns = new short[500];
        }
        int length = s.length();
        short lineWidth = 0;
        short runs = 1;
        int breakIndex = 0;
        boolean breakItalic = this.italic;
        boolean breakUnderlined = this.underlined;
        int breakLayer = this.currentLayer;
        boolean canBreak = false;
        short wordWidth = 0;
        boolean italics = this.italic;
        boolean underline = this.underlined;
        int layer = this.currentLayer;
        // Style at the start of the current run, updated whenever a run is emitted.
        int flags = layer & 0xfff | (italics ? 4096 : 0) | (underline ? 8192 : 0);
        for (int i = 0; i < length; i++) {
            char c = s.charAt(i);
            if (c != ' ' && c != separator) {
                if (c == '\\') {
                    i++;
                    char escape = s.charAt(i);
                    if (escape == '^') {
                        italics = !italics;
                    } else if (escape == '_') {
                        underline = !underline;
                    } else {
                        // A digit after a backslash selects layer digit - '0'; values past
                        // layerCount keep the current layer.
                        int newLayer = (escape & 0xff) - '0';
                        if (newLayer >= layerCount) {
                            newLayer = layer;
                        }
                        layer = newLayer;
                    }
                } else if (c == '\n') {
                    // A newline ends the run at its own index, so the next run starts on the
                    // newline, which drawWrappedText skips.
                    textRuns[runs++] = (short) i;
                    textRuns[runs++] = lineWidth;
                    textRuns[runs++] = (short) flags;
                    flags = (underline ? 8192 : 0) | (layer & 0xfff | (italics ? 4096 : 0));
                    wordWidth = 0;
                    lineWidth = 0;
                } else {
                    int glyph;
                    if (c < ' ') {
                        if (c == '\1') {
                            i++;
                            continue;
                        }
                        if (c != '\2') {
                            continue;
                        }
                        i++;
                        glyph = s.charAt(i);
                    } else {
                        glyph = charGlyph(c);
                    }
                    // Glyph numbers past the frame count are measured as glyph 0.
                    if (glyph >= tileCountOf()) {
                        glyph = 0;
                    }
                    int advance = charWidthScaled(glyph) + scaledSpacing();
                    if (italics) {
                        advance++;
                    }
                    wordWidth += (short) advance;
                    lineWidth += (short) advance;
                    // Too wide inside a word after a break point: drop the trailing spaces before
                    // the break and end the run just after the break point, with the width minus
                    // the current word. Then restore the style recorded there and resume scanning
                    // from it, so the word is measured again on the next line.
                    if (lineWidth > maxWidth && canBreak) {
                        // wrap before the current word
                        for (int l = breakIndex; l >= 0 && (s.charAt(l) == ' ' || s.charAt(l) == separator); l--) {
                            if (s.charAt(l) == ' ') {
                                lineWidth -= (short) scaledSpaceWidth();
                            }
                        }
                        textRuns[runs++] = (short) (breakIndex + 1);
                        textRuns[runs++] = (short) (lineWidth - wordWidth);
                        textRuns[runs++] = (short) flags;
                        flags = (breakUnderlined ? 8192 : 0) | (breakLayer & 0xfff | (breakItalic ? 4096 : 0));
                        canBreak = false;
                        lineWidth = 0;
                        i = breakIndex;
                        layer = breakLayer;
                        italics = breakItalic;
                        underline = breakUnderlined;
                    }
                }
            } else {
                // A space adds its width; the separator adds nothing.
                if (c == ' ') {
                    lineWidth = (short) ((short) scaledSpaceWidth() + lineWidth);
                }
                short spacePos = (short) i;
                // Too wide at a break point: trim the trailing spaces from the width, skip all
                // following spaces and separators, and end the run after them.
                if (lineWidth > maxWidth) {
                    for (int l = spacePos; l >= 0 && (s.charAt(l) == ' ' || s.charAt(l) == separator); l--) {
                        if (s.charAt(l) == ' ') {
                            lineWidth -= (short) scaledSpaceWidth();
                        }
                    }
                    for (; spacePos < length && (s.charAt(spacePos) == ' ' || s.charAt(spacePos) == separator); spacePos++) {}
                    i = (short) (spacePos - 1);
                    textRuns[runs++] = (short) (i + 1);
                    textRuns[runs++] = (short) lineWidth;
                    textRuns[runs++] = (short) flags;
                    flags = (underline ? 8192 : 0) | (layer & 0xfff | (italics ? 4096 : 0));
                    breakItalic = italics;
                    breakIndex = i;
                    lineWidth = 0;
                    breakLayer = layer;
                    breakUnderlined = underline;
                    canBreak = false;
                    wordWidth = 0;
                } else {
                    // The line still fits, so this position and its style become the latest break
                    // point.
                    wordWidth = 0;
                    breakIndex = spacePos;
                    breakLayer = layer;
                    breakItalic = italics;
                    canBreak = true;
                    breakUnderlined = underline;
                }
            }
        }
        // The final run ends at the string's end. runs[0] becomes (runs + 1) / 3, so a string with
        // no wraps gives 1.
        textRuns[runs++] = (short) length;
        textRuns[runs++] = lineWidth;
        textRuns[runs] = (short) flags;
        textRuns[0] = (short) ((short) (runs + 1) / 3);
        return textRuns;
    }

    /**
     * Frame bounds are four values per frame: x, y, width, height. Width and height are read
     * unsigned, from bytes unless flagsWord has 0x400 or renderFlags has 4.
     */
    final int frameWidth(int frame) {
        return (flagsWord & 0x400) == 0 && (renderFlags & 4) == 0 ? tileBoundsB[(frame << 2) + 2] & 0xff : tileBoundsS[(frame << 2) + 2] & 0xffff;
    }

    /**
     * Frame id of entry frame of animation anim.
     */
    final int animFrameId(int anim, int frame) {
        int index = animStarts[anim] + frame;
        return animFrameIds[index] & 0xff;
    }

    /**
     * Tile cache in the current representation: int arrays or Images.
     */
    final Object getCache() {
        return (renderFlags & 1) != 0 ? tileBitmapsInt : tileBitmaps;
    }

    /**
     * Draws frame at x, y with transform flags. Outside measure mode it first tries the
     * whole-frame caches from buildPalette; if one is drawn, or the frame lies outside the view,
     * the elements are skipped. Otherwise each element is drawn in turn: a nested frame (element
     * flag 0x10) recursively through drawTileFlip, a tile through drawTile, with the element's
     * offset and transform composed with the caller's.
     */
    final void drawFrame(Graphics g, int frame, int x, int y, int flags, int extraA, int extraB) {
        int count;
        if (boundsMode == 0) {
            int layer = this.currentLayer;
            int slot = frameIndex + 1;
            if (this.tileImages3 != null) {
                Image[][][] images = this.tileImages3;
            }
            if (this.tileImages3 != null && this.tileImages3[layer] != null && this.tileImages3[layer][slot][frame] != null
                    || tileColorSets != null && tileColorSets[layer] != null && tileColorSets[layer][frame] != null
                    || tileDataBytes != null && tileDataBytes[layer] != null && tileDataBytes[layer][frame] != null) {
                // the whole frame is cached as one image
                int width = frameWidth(frame);
                int height = frameHeight(frame);
                int first = frameX(frame);
                int second = frameY(frame);
                // Frame offset under the caller's transform, matching setBoundsFor. With flags 0
                // it ends as offX = frameX and offY = frameY.
                if ((flags & 4) == 0) {
                    int swap = second;
                    second = first;
                    first = swap;
                }
                if ((flags & 1) != 0) {
                    second = -second - width;
                }
                if ((flags & 2) != 0) {
                    first = -first - height;
                }
                int offX;
                if ((flags & 4) != 0) {
                    offX = -first - height;
                } else {
                    offX = second;
                    second = first;
                }
                int offY = second;
                int left = x + offX;
                int top = y + offY;
                // Under 0x2000 the offset is scaled, so that left becomes x + offX * scaleX / 100:
                // offX -10 at scale 150 gives x - 15.
                if ((GameCore.flags & 0x2000) != 0) {
                    int scaleX = GameCore.scaleX();
                    int scaleY = GameCore.scaleY();
                    offX -= scaleX * offX / 100;
                    offY -= scaleY * offY / 100;
                    left -= offX;
                    top -= offY;
                }
                // Under 0x8000 the offset is taken back out; without scaling, left and top become
                // x and y.
                if ((GameCore.flags & 0x8000) != 0) {
                    left -= offX;
                    top -= offY;
                }
                boolean drawn;
                // A frame outside the view counts as drawn, so its elements are skipped too.
                if ((overridePalette != null || g != null) && !overlapsView(g, left, top, width, height)) {
                    drawn = true;
                } else {
                    int transform;
                    // The flip bits trade places as in drawTile, because of the exchanged axes.
                    if ((flags & 1) == 0 || (flags & 2) == 0) {
                        if ((flags & 1) != 0) {
                            transform = flags & ~1 | 2;
                        } else if ((flags & 2) != 0) {
                            transform = flags & ~2 | 1;
                        } else {
                            transform = flags;
                        }
                    } else {
                        transform = flags;
                    }
                    int scaledHeight = (GameCore.flags & 0x2000) != 0 ? GameCore.scaleY() * height / 100 : height;
                    // Screen x is mirrored against the target height as in drawTile. The draw
                    // calls receive drawX, left and the size as height by width.
                    int drawX = screenHeightStatic - top - scaledHeight;
                    // Image mode tries the cached Image first and then the int cache; int mode
                    // tries them the other way round.
                    if ((renderFlags & 1) == 0) {
                        Image image = imageAt(frame, this.currentLayer);
                        if (image != null) {
                            if ((GameCore.flags & 0x1f7e0) == 0 || !drawBitmapOrTint(g, null, image, drawX, left, height, width, transform)) {
                                if (transform == 0) {
                                    g.drawImage(image, drawX, left, 0);
                                } else {
                                    g.drawRegion(image, 0, 0, height, width, mirrorH[transform & 7], drawX, left, 0);
                                }
                            }
                            drawn = true;
                        } else {
                            int previousLayer = this.currentLayer;
                            int[] pixels = colorSetAt(frame);
                            if (pixels == null) {
                                drawn = false;
                            } else {
                                if ((GameCore.flags & 0x1f7e0) == 0 || !drawBitmapOrTint(g, pixels, null, drawX, left, height, width, transform)) {
                                    GameCore.drawBitmap(g, pixels, 0, height, drawX, left, height, width, true, true, transform, -1, true);
                                }
                                drawn = true;
                            }
                        }
                    } else {
                        int previousLayer = this.currentLayer;
                        int[] pixels = colorSetAt(frame);
                        if (pixels != null) {
                            if ((GameCore.flags & 0x1f7e0) == 0 || !drawBitmapOrTint(g, pixels, null, drawX, left, height, width, transform)) {
                                GameCore.drawBitmap(g, pixels, 0, height, drawX, left, height, width, true, true, transform, pendingLoop, false);
                            }
                            drawn = true;
                        } else {
                            Image image = imageAt(frame, this.currentLayer);
                            if (image != null) {
                                if ((GameCore.flags & 0x1f7e0) != 0 && drawBitmapOrTint(g, null, image, drawX, left, height, width, transform)) {
                                    drawn = true;
                                } else if (transform == 0) {
                                    g.drawImage(image, drawX, left, 0);
                                    drawn = true;
                                } else {
                                    g.drawRegion(image, 0, 0, height, width, mirrorH[transform & 7], drawX, left, 0);
                                    drawn = true;
                                }
                            } else {
                                drawn = false;
                            }
                        }
                    }
                }
                // count -1 skips the element loop. A cache entry that drew nothing falls back to
                // drawing the elements.
                if (drawn) {
                    count = -1;
                } else {
                    count = cellCountAt(frame);
                }
            } else {
                count = cellCountAt(frame);
            }
        } else {
            count = cellCountAt(frame);
        }
        if (count > 0) {
            for (int n = 0; n < count; n++) {
                int index = groupStart[frame] + n;
                int elementFlag = elementFlags[index] & 0xff;
                int elementId = elementIds[index] & 0xff;
                int mapped;
                // Only tile elements are remapped through frameMap here, to look up the size.
                if ((elementFlag & 0x10) == 0 && frameIndex >= 0) {
                    mapped = frameMap[frameIndex][elementId];
                } else {
                    mapped = elementId;
                }
                int elementWidth = 0;
                int elementHeight = 0;
                // Nested frames have no size of their own, so flips do not shift them by a span.
                if ((elementFlag & 0x10) == 0) {
                    elementWidth = 0xffff & widths[mapped];
                    elementHeight = heights[mapped] & 0xffff;
                }
                int ex = elementX[index];
                int ey = elementY[index];
                int spanY;
                int spanX;
                if ((elementFlag & 4) != 0) {
                    spanY = elementWidth;
                    spanX = elementHeight;
                } else {
                    spanY = elementHeight;
                    spanX = elementWidth;
                }
                // Mirror the element inside the frame: offset 3 with span 8 becomes -11, so 3..11
                // turns into -11..-3. The element's transform is composed with the caller's flip.
                if ((flags & 1) != 0) {
                    elementFlag = elementFlag & ~7 | mirrorV[elementFlag & 7];
                    ex = -ex - spanX;
                }
                if ((flags & 2) != 0) {
                    elementFlag = elementFlag & ~7 | mirrorBoth[elementFlag & 7];
                    ey = -ey - spanY;
                }
                int offX;
                int offY;
                // An axis swap maps offset (ex, ey) to (-ey - spanY, ex).
                if ((flags & 4) != 0) {
                    elementFlag = rotate90[elementFlag & 7] | elementFlag & ~7;
                    offX = -ey - spanY;
                    offY = ex;
                } else {
                    offX = ex;
                    offY = ey;
                }
                // Offsets are scaled, except in measure mode, where boxes are measured unscaled.
                if ((GameCore.flags & 0x2000) != 0 && boundsMode != 1) {
                    int scaleX = GameCore.scaleX();
                    int scaleY = GameCore.scaleY();
                    offX = offX * scaleX / 100;
                    offY = offY * scaleY / 100;
                }
                int drawX = offX + x;
                int drawY = offY + y;
                if ((elementFlag & 0x10) != 0) {
                    // Nested frames get the composed transform. drawTile gets the unmapped id
                    // because it applies frameMap itself.
                    drawTileFlip(g, mapped, drawX, drawY, elementFlag & 0xf, extraA, extraB);
                } else {
                    bounds[0] = elementWidth;
                    bounds[1] = elementHeight;
                    drawTile(g, elementId, drawX, drawY, elementFlag & 0xf, bounds);
                }
            }
        }
    }

    /**
     * Switches the caches to int arrays by setting renderFlags bit 1. Every cache method branches
     * on this bit, so it belongs before any cache is built.
     */
    final void markAlpha(boolean flag) {
        renderFlags |= 1;
    }

    /**
     * Line height, scaled by scalePercent/256 when set.
     */
    final int scaledLineHeight() {
        return scalePercent >= 0 ? lineHeight * scalePercent >> 8 : lineHeight;
    }

    /**
     * Frame height from the stored bounds, read the same way as frameWidth.
     */
    final int frameHeight(int frame) {
        return (flagsWord & 0x400) == 0 && (renderFlags & 4) == 0 ? tileBoundsB[(frame << 2) + 3] & 0xff : tileBoundsS[(frame << 2) + 3] & 0xffff;
    }

    /**
     * Drops the cached tiles of one layer in the current representation; renderRange recreates the
     * row through ensureLayer.
     */
    final void releaseLayerCache(int layer, int unused) {
        if ((renderFlags & 1) != 0) {
            if (tileBitmapsInt != null && layer < tileBitmapsInt.length) {
                tileBitmapsInt[layer] = null;
            }
        } else if (tileBitmaps != null && layer < tileBitmaps.length) {
            tileBitmaps[layer] = null;
        }
    }

    /**
     * Signed x of the frame's box, the first of its four bound values.
     */
    final int frameX(int frame) {
        return (flagsWord & 0x400) == 0 && (renderFlags & 4) == 0 ? (int) tileBoundsB[frame << 2] : (int) tileBoundsS[frame << 2];
    }

    /**
     * Line height is the distance between the y offsets of elements 1 and 2 of frame 0.
     */
    public final void updateLineHeight() {
        lineHeight = cellYAt(0, 2) - cellYAt(0, 1);
    }

    /**
     * Glyph spacing, scaled by scalePercent/256 when set.
     */
    final int scaledSpacing() {
        return scalePercent >= 0 ? spacing * scalePercent >> 8 : spacing;
    }

    /**
     * Signed y of the frame's box, the second of its four bound values.
     */
    final int frameY(int frame) {
        return (flagsWord & 0x400) == 0 && (renderFlags & 4) == 0 ? (int) tileBoundsB[(frame << 2) + 1] : (int) tileBoundsS[(frame << 2) + 1];
    }

    final void resetSpacing() {
        spacing = 0;
    }

    public final boolean hasIntLayer(int layer) {
        return layer >= 0 && tileBitmapsInt != null && layer < tileBitmapsInt.length && tileBitmapsInt[layer] != null;
    }

    final int scaledLeading() {
        return scalePercent >= 0 ? leading * scalePercent >> 8 : leading;
    }

    public final boolean hasImageLayer(int layer) {
        return layer >= 0 && tileBitmaps != null && layer < tileBitmaps.length && tileBitmaps[layer] != null;
    }

    final int getCurrentLayer() {
        return currentLayer;
    }

    /**
     * Turns on the shared ring for cell and allocates every layer's tile cache. cell must already
     * have slots from initLayersStatic for cacheTile to use it.
     */
    public final void enableCache(int cell) {
        int layer = 0;
        currentCell = cell;
        if ((renderFlags & 1) != 0) {
            if (tileBitmapsInt == null) {
                tileBitmapsInt = new int[layerCount][][];
                for (; layer < layerCount; layer++) {
                    tileBitmapsInt[layer] = new int[tileCount][];
                }
            }
        } else if (tileBitmaps == null) {
            tileBitmaps = new Image[layerCount][];
            for (; layer < layerCount; layer++) {
                tileBitmaps[layer] = new Image[tileCount];
            }
        }
    }

    /**
     * Recomputes the result palette layer for alpha, clamped to 0..255, when it differs from the
     * last value applied. Unless blendSolid is set, each colour moves from the source layer's
     * colour toward the target layer's by alpha/256 per channel. With blendSolid it mixes with
     * blendTarget as a colour. Entries whose RGB is 0xff00ff are copied as 0xff00ff in both cases.
     * drawTile compares currentAlpha with tileMarks to re-render tiles for the new palette.
     */
    final void applyAlpha(int alpha) {
        boolean edited = false;
        if (alpha < 0) {
            alpha = 0;
        } else if (alpha > 255) {
            alpha = 255;
        }
        if (alpha != currentAlpha) {
            int source = sourceLayer;
            int target = blendTarget;
            int result = resultLayer;
            boolean solid = blendSolid;
            int[] baseColors = (int[]) getObject(0, source);
            int[] resultColors = (int[]) getObject(0, result);
            int i = paletteSizes[0];
            if (!solid) {
                // blend towards another palette layer
                int[] targetColors = (int[]) getObject(0, target);
                while (--i >= 0) {
                    int color = baseColors[i];
                    if ((0xffffff & color) == 16711935) {
                        resultColors[i] = 16711935;
                        edited = true;
                        continue;
                    }
                    int other = targetColors[i];
                    int colorRB = color & 0xff00ff;
                    // Red and blue move together in 0xff00ff: red 0x20 toward 0xa0 at alpha 128
                    // gives 0x20 + (0x80 * 128 >> 8) = 0x60.
                    resultColors[i] = colorRB + (((other & 0xff00ff) - colorRB) * alpha >> 8) & 0xff00ff;
                    int colorAG = color >> 8 & 0xff00ff;
                    // Alpha and green are shifted down into the 0xff00ff positions so they blend
                    // the same way. Multiplying without the >> 8 puts them back in their own
                    // bytes.
                    resultColors[i] = ((other >> 8 & 0xff00ff) - colorAG) * alpha + (colorAG << 8) & ~0xff00ff | resultColors[i];
                    if ((resultColors[i] & ~0xffffff) != -16777216) {
                        edited = true;
                    }
                }
            } else {
                // blend towards a solid color
                int tintRB = (target & 0xff00ff) * alpha;
                // Solid blend: each channel becomes (base * (256 - alpha) + tint * alpha) / 256,
                // so alpha 0 keeps the base colour.
                int tintAG = (target >> 8 & 0xff00ff) * alpha;
                int inverse = 256 - alpha;
                edited = false;
                while (--i >= 0) {
                    if ((baseColors[i] & 0xffffff) == 16711935) {
                        resultColors[i] = 16711935;
                        edited = true;
                        continue;
                    }
                    resultColors[i] = (baseColors[i] & 0xff00ff) * inverse + tintRB >> 8 & 0xff00ff;
                    resultColors[i] |= (baseColors[i] >> 8 & 0xff00ff) * inverse + tintAG & ~0xff00ff;
                    if ((resultColors[i] & ~0xffffff) != -16777216) {
                        edited = true;
                    }
                }
            }
            if (!edited && hasTransparency) {}
            // Remember the alpha so that repeated calls with the same value do nothing.
            currentAlpha = alpha;
        }
    }

    final void setSpacing(int spaceA) {
        spacing = spaceA;
    }

    /**
     * Out-of-range layers are ignored, keeping the current one.
     */
    public final void setCurrentLayer(int layer) {
        if (layer < layerCount && layer >= 0) {
            this.currentLayer = layer;
        }
    }
}
