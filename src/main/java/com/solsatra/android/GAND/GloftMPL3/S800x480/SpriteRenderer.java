package com.solsatra.android.GAND.GloftMPL3.S800x480;

import java.lang.reflect.Array;

import javax.microedition.wrapper.ah;
import javax.microedition.wrapper.h;

public final class SpriteRenderer
{
    private static int savedLayer;
    private static int[] altBuffer;
    private static int boundsLeft;
    private static int boundsTop;
    private static int boundsRight;
    private static int boundsBottom;
    public static int textWidth;
    public static int textHeight;
    static short[] lineBuffer;
    static int[] pixelBuffer;
    public static int[] currentTarget;
    static int lastTargetWidth;
    static int lastTargetHeight;
    static int targetFlags;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    private static byte[] pngSignature;
    private static byte[] ihdrType;
    private static byte[] plteType;
    private static byte[] trnsType;
    private static byte[] idatType;
    private static byte[] ihdrTail;
    private static byte[] iendTrailer;
    private static byte[] zlibHeader;
    private static int[] crcTable;
    public static boolean paintBlankFlag;
    public static boolean paintAltFlag;
    public static int lastCallCode;
    public static int lastCallCode2;
    private static final boolean useDefaults;
    private static int[] cachedPalette;
    private static int textStartIndex;
    private static int textEndIndex;
    private static int textMaxChars;
    private static int pendingWidthHint;
    private static int pendingHeightHint;
    private static int measureMode;
    static int screenWidth;
    static int screenHeight;
    private static int frameCounter;
    private static int[] transformOrderA;
    private static int[] mirrorHorizMap;
    private static int[] mirrorVertMap;
    private static int[] rotate90Map;
    static int[] boundsScratch;
    private static boolean renderCacheEnabled;
    static boolean isDirty;
    static char lineBreakChar;
    static boolean boldEnabled;
    private static boolean hasSavedState;
    private static int pendingIndexA;
    private static int pendingIndexB;
    private byte[] tileCacheState;
    private int lineSpacingBase;
    private int letterSpacingBase;
    private int spaceWidthBase;
    private int baselineOffset;
    private short[] frameRectShorts;
    private short[] frameRectStart;
    private byte[] spareFrameBytes;
    private byte[] tileIndexBytes;
    private byte[] tileFlagBytes;
    private short[] tileXs;
    private short[] tileYs;
    private byte[] frameDurations;
    private short[] frameStartIndex;
    private byte[] frameBytes;
    private byte[] tileLayerBytes;
    private byte[] sequenceValueBytes;
    private short[] tileOffsetXs;
    private short[] tileOffsetYs;
    private byte[] tileTransformBytes;
    private short[][] frameRemap;
    private int currentFrame;
    private byte[] frameData;
    private int[] frameDataStart;
    private int formatFlags;
    private short[][][] frameTiles;
    private int[][][] frameCache;
    private byte[] frameAlphaMask;
    private int frameCount;
    private int[] paletteSizes;
    private int currentLayer;
    private short[][] tileLookup;
    private short tileLookupBuckets;
    private int tileCount;
    private short[] tileStartsA;
    private short[] tileStartsB;
    private short[] extraData;
    private short[] extraIndex;
    private byte[] frameIdBytes;
    private short[] frameTileStart;
    private byte[] tileDataBytes;
    private short[] tileDataShorts;
    private byte[] tileDataBytes2;
    private short[] tileDataShorts2;
    private byte[] frameRectBytes;
    private boolean hasAlphaPixels;
    private boolean hasSemiAlpha;
    private int loadFlags;
    private short decodeMode;
    private int[] decodeBase;
    private int[] decodeShift;
    private int[][][] colorFrames;
    private ah[][] frameHandles;
    private ah[] handleCache;
    private int[] scratchA;
    private int[] scratchB;
    private int[] scratchC;
    private int[] scratchD;
    private int[] scratchE;
    private byte[] tileKinds;
    private byte[] tileAnchorBytes;
    private int[] tileColors;
    int lineStep;
    short[] tileWidths;
    short[] tileHeights;
    private int spareIndex = -1;
    private int cacheSlotA = -1;
    private int cacheSlotB = -1;
    private int cachedLayer = -1;
    private int lastTint = -1;
    private boolean blendToColor = false;
    private boolean clipEnabled = false;
    private boolean outlineOn = false;
    private int layerOffset = 0;
    private boolean underlineOn = false;
    private boolean boldOn = false;
    private byte[] textBuffer = null;
    private int fontScale = -1;
    private int[] tempOffsets = new int[4];
    private boolean hasCachedTile = false;
    private int colorKey = -1;

    private static int decodeShorts(final byte[] data, int offset, final short[] out, final int outOffset, final int count, final boolean signedBytes) {
        int i = 0;
        while (i < count) {
            int next;
            short value;
            if (signedBytes) {
                next = offset + 1;
                value = (short) data[offset];
            } else {
                int highPos = offset + 1;
                int low = data[offset] & 0xff;
                next = highPos + 1;
                value = (short) (((data[highPos] & 0xff) << 8) + low);
            }
            out[i] = value;
            i++;
            offset = next;
        }
        return offset;
    }

    private static final int getAdvance(final short[] lines, final int line) {
        return lines[line * 3 + 1];
    }

    public static void resetLineBreakChar(final char c) {
        SpriteRenderer.lineBreakChar = '|';
    }

    // Draws one text line; "\_" toggles underline, "\^" toggles bold, "\<digit>" switches palette.
    private void drawTextLine(final h graphics, final String text, int x, final int y, final int anchor, final boolean restoreLayer) {
        if (text != null) {
            int drawY;
            if (this.fontScale >= 0) {
                drawY = y + (this.baselineOffset * this.fontScale >> 8);
            } else {
                drawY = y + this.baselineOffset;
            }
            int fromString;
            if (text != null) {
                fromString = 1;
            } else {
                fromString = 0;
            }
            this.measureText(text, null);
            if ((anchor & 0x2b) != 0) {
                if ((anchor & 8) != 0) {
                    x -= SpriteRenderer.textWidth;
                } else if ((anchor & 1) != 0) {
                    x -= SpriteRenderer.textWidth >> 1;
                }
                if ((anchor & 0x20) != 0) {
                    drawY -= SpriteRenderer.textHeight;
                } else if ((anchor & 2) != 0) {
                    drawY -= SpriteRenderer.textHeight >> 1;
                }
            }
            if (restoreLayer) {
                SpriteRenderer.savedLayer = this.currentLayer;
            }
            int index;
            if (SpriteRenderer.textStartIndex >= 0) {
                index = SpriteRenderer.textStartIndex;
            } else {
                index = 0;
            }
            int end;
            if (fromString != 0) {
                if (SpriteRenderer.textEndIndex >= 0) {
                    end = SpriteRenderer.textEndIndex;
                } else {
                    end = text.length();
                }
            } else if (SpriteRenderer.textEndIndex >= 0) {
                end = SpriteRenderer.textEndIndex;
            } else {
                end = ((Object[]) null).length;
            }
            int limit = SpriteRenderer.textMaxChars >= 0 && end > SpriteRenderer.textMaxChars ? SpriteRenderer.textMaxChars : end;
            int penX = x;
            for (; index < limit; index++) {
                char c;
                if (fromString != 0) {
                    c = text.charAt(index);
                } else {
                    c = ((char[]) null)[index];
                }
                if (c == '\\') {
                    index++;
                    char code;
                    if (fromString != 0) {
                        code = text.charAt(index);
                    } else {
                        code = ((char[]) null)[index];
                    }
                    if (code == '_') {
                        this.underlineOn = !this.underlineOn;
                    } else if (code == '^') {
                        this.boldOn = !this.boldOn;
                    } else {
                        this.setCurrentLayer((code & 0xff) - 48);
                    }
                } else if (c != SpriteRenderer.lineBreakChar) {
                    int glyph;
                    if (c > ' ') {
                        glyph = this.lookupGlyphIndex(c);
                    } else {
                        if (c == ' ') {
                            if (this.underlineOn) {
                                int underscore = this.lookupGlyphIndex(95);
                                this.drawSprite(graphics, underscore, penX + (this.getSpaceWidthScaled() - this.getGlyphAdvance(underscore) >> 1), drawY, 0, 0, 0);
                            }
                            penX += this.getSpaceWidthScaled();
                            continue;
                        }
                        if (c == '\n') {
                            drawY += this.getLineStep() + this.getLineSpacing();
                            penX = x;
                            continue;
                        }
                        if (c == '\u0001') {
                            index++;
                            char layer;
                            if (fromString != 0) {
                                layer = text.charAt(index);
                            } else {
                                layer = ((char[]) null)[index];
                            }
                            if (layer < this.frameCount) {
                                this.setCurrentLayer(layer);
                            }
                            if (layer == '\u00ff') {
                                this.currentLayer = SpriteRenderer.savedLayer;
                            }
                            continue;
                        }
                        if (c != '\u0002') {
                            continue;
                        }
                        index++;
                        if (fromString != 0) {
                            glyph = text.charAt(index);
                        } else {
                            glyph = ((char[]) null)[index];
                        }
                    }
                    this.drawSprite(graphics, glyph, penX, drawY, 0, 0, 0);
                    if (this.underlineOn) {
                        int underscore = this.lookupGlyphIndex(95);
                        this.drawSprite(graphics, underscore, penX + (this.getGlyphAdvance(glyph) - this.getGlyphAdvance(underscore) >> 1), drawY, 0, 0, 0);
                    }
                    if (this.boldOn) {
                        penX++;
                        this.drawSprite(graphics, glyph, penX, drawY, 0, 0, 0);
                    }
                    penX += this.getGlyphAdvance(glyph) + this.getLetterSpacing();
                }
            }
            if (restoreLayer) {
                this.currentLayer = SpriteRenderer.savedLayer;
            }
        }
    }

    private static void setRenderTarget(final int[] target, int width, int height, final int flags) {
        if (target == null) {
            width = Engine.screenWidth;
            height = Engine.screenHeight;
        }
        SpriteRenderer.currentTarget = target;
        SpriteRenderer.screenWidth = width;
        SpriteRenderer.screenHeight = height;
        SpriteRenderer.targetFlags = flags;
        SpriteRenderer.lastTargetWidth = width;
        SpriteRenderer.lastTargetHeight = height;
        Engine.setClip(Engine.graphics, 0, 0, width, height);
    }

    private void storeTileBitmap(final int[] pixels, final int width, final int height, final int layer, final int tile) {
        boolean hasAlpha = false;
        int count = width * height;
        if ((this.loadFlags & 1) == 0) {
            for (int i = 0; i < count; i++) {
                if ((pixels[i] & ~0xffffff) != -16777216) {
                    hasAlpha = true;
                    break;
                }
            }
            this.frameHandles[layer][tile] = ah.a(pixels, width, height, hasAlpha);
            return;
        }
        if (this.colorFrames[layer][tile] == null || this.colorFrames[layer][tile].length != count) {
            this.colorFrames[layer][tile] = new int[count];
        }
        System.arraycopy(pixels, 0, this.colorFrames[layer][tile], 0, count);
    }

    static void fillRectBlend(final int[] target, final int targetWidth, final int targetHeight, final int alphaMode, final int x, final int y, final int width, final int height, final int color) {
        if (width > 0 && height > 0) {
            int left;
            if (x > 0) {
                left = x;
            } else {
                left = 0;
            }
            int right;
            if (x + width < targetWidth) {
                right = x + width;
            } else {
                right = targetWidth;
            }
            int top;
            if (y > 0) {
                top = y;
            } else {
                top = 0;
            }
            int bottom = targetHeight;
            if (y + height < targetHeight) {
                bottom = y + height;
            }
            if (left <= SpriteRenderer.clipX) {
                left = SpriteRenderer.clipX;
            }
            if (right >= SpriteRenderer.clipX + SpriteRenderer.clipWidth) {
                right = SpriteRenderer.clipX + SpriteRenderer.clipWidth;
            }
            if (top <= SpriteRenderer.clipY) {
                top = SpriteRenderer.clipY;
            }
            if (bottom >= SpriteRenderer.clipY + SpriteRenderer.clipHeight) {
                bottom = SpriteRenderer.clipY + SpriteRenderer.clipHeight;
            }
            if (left <= right && top <= bottom) {
                int alpha = color >>> 24;
                if (alpha != 0) {
                    int spanWidth = right - left;
                    int rows = bottom - top;
                    int rowSkip = targetWidth - spanWidth;
                    int pos = left + top * targetWidth - 1;
                    if (alpha == 255) {
                        while (true) {
                            rows--;
                            if (rows < 0) {
                                return;
                            }
                            int col = spanWidth;
                            while (--col >= 0) {
                                pos++;
                                target[pos] = color;
                            }
                            pos += rowSkip;
                        }
                    }
                    int colorRB = color & 0xff00ff;
                    int colorG = color & 0xff00;
                    if (alphaMode == 0) {
                        int inverseAlpha = 255 - alpha;
                        while (true) {
                            rows--;
                            if (rows < 0) {
                                return;
                            }
                            int col = spanWidth;
                            while (--col >= 0) {
                                pos++;
                                target[pos] = 0xff000000 | (((target[pos] & 0xff00ff) - colorRB) * inverseAlpha >> 8) + colorRB & 0xff00ff
                                        | (((target[pos] & 0xff00) - colorG) * inverseAlpha >> 8) + colorG & 0xff00;
                            }
                            pos += rowSkip;
                        }
                    }
                    while (true) {
                        rows--;
                        if (rows < 0) {
                            return;
                        }
                        int col = spanWidth;
                        while (true) {
                            col--;
                            if (col < 0) {
                                break;
                            }
                            pos++;
                            int dstAlpha = target[pos] >>> 24;
                            if (dstAlpha == 0) {
                                target[pos] = color;
                                continue;
                            }
                            if (dstAlpha == 255) {
                                int inverseAlpha = 255 - alpha;
                                target[pos] = 0xff000000 | (((target[pos] & 0xff00ff) - colorRB) * inverseAlpha >> 8) + colorRB & 0xff00ff
                                        | (((target[pos] & 0xff00) - colorG) * inverseAlpha >> 8) + colorG & 0xff00;
                                continue;
                            }
                            int outAlpha = 65025 - (255 - dstAlpha) * (255 - alpha) >> 8;
                            if (outAlpha == 0) {
                                target[pos] = 0;
                                continue;
                            }
                            int dstWeight = dstAlpha * (255 - alpha);
                            int red = (((target[pos] >> 16 & 0xff) * dstWeight >> 8) + (color >> 16 & 0xff) * alpha) / outAlpha;
                            int green = (((target[pos] >> 8 & 0xff) * dstWeight >> 8) + (color >> 8 & 0xff) * alpha) / outAlpha;
                            int blue = ((dstWeight * (target[pos] & 0xff) >> 8) + (color & 0xff) * alpha) / outAlpha;
                            if (red > 255) {
                                red = 255;
                            }
                            if (green > 255) {
                                green = 255;
                            }
                            if (blue > 255) {
                                blue = 255;
                            }
                            target[pos] = blue | (green << 8 | (red << 16 | outAlpha << 24));
                        }
                        pos += rowSkip;
                    }
                }
            }
        }
    }

    // Copies a source bitmap into the target with one of the eight flip/rotate transforms and clipping.
    static void blitPixels(final int[] target, final int targetWidth, final int targetHeight, final int alphaMode, final int x, final int y,
            final int[] source, final int sourceWidth, final int sourceHeight, final int drawMode, final int transform, final int unusedParam) {
        if (sourceWidth > 0 && sourceHeight > 0) {
            int drawnWidth;
            int drawnHeight;
            if ((transform & 4) != 0) {
                drawnHeight = sourceWidth;
                drawnWidth = sourceHeight;
            } else {
                drawnHeight = sourceHeight;
                drawnWidth = sourceWidth;
            }
            int left;
            if (x > 0) {
                left = x;
            } else {
                left = 0;
            }
            int right;
            if (x + drawnWidth < targetWidth) {
                right = x + drawnWidth;
            } else {
                right = targetWidth;
            }
            int top;
            if (y > 0) {
                top = y;
            } else {
                top = 0;
            }
            int bottom = targetHeight;
            if (y + drawnHeight < targetHeight) {
                bottom = y + drawnHeight;
            }
            if (left <= SpriteRenderer.clipX) {
                left = SpriteRenderer.clipX;
            }
            if (right >= SpriteRenderer.clipX + SpriteRenderer.clipWidth) {
                right = SpriteRenderer.clipX + SpriteRenderer.clipWidth;
            }
            if (top <= SpriteRenderer.clipY) {
                top = SpriteRenderer.clipY;
            }
            if (bottom >= SpriteRenderer.clipY + SpriteRenderer.clipHeight) {
                bottom = SpriteRenderer.clipY + SpriteRenderer.clipHeight;
            }
            if (left <= right && top <= bottom) {
                int columns = right - left;
                int rows = bottom - top;
                int sourceSkip = drawnWidth - columns;
                int flip = transform & 7;
                int outer;
                int sourceStride;
                int sourceRows;
                if ((flip & 4) != 0) {
                    outer = columns;
                    columns = rows;
                    sourceSkip = drawnHeight - rows;
                    sourceStride = drawnHeight;
                    sourceRows = drawnWidth;
                } else {
                    outer = rows;
                    sourceStride = drawnWidth;
                    sourceRows = drawnHeight;
                }
                int dst;
                int src;
                int dstSkip;
                int dstStep;
                if (flip == 0) {
                    dst = top * targetWidth + left - 1;
                    src = left - x + (top - y) * sourceStride - 1;
                    dstSkip = targetWidth - columns;
                    dstStep = 1;
                } else if (flip == 1) {
                    src = (top - y) * sourceStride + (sourceStride - (right - x)) - 1;
                    dst = top * targetWidth + right;
                    dstSkip = targetWidth + columns;
                    dstStep = -1;
                } else if (flip == 2) {
                    dst = (bottom - 1) * targetWidth + left - 1;
                    src = left - x + (sourceRows - (bottom - y)) * sourceStride - 1;
                    dstSkip = -(targetWidth + columns);
                    dstStep = 1;
                } else if (flip == 3) {
                    src = (sourceRows - (bottom - y)) * sourceStride + (sourceStride - (right - x)) - 1;
                    dst = (bottom - 1) * targetWidth + right;
                    dstSkip = -(targetWidth - columns);
                    dstStep = -1;
                } else if (flip == 4) {
                    src = (sourceRows - (right - x)) * sourceStride + (top - y) - 1;
                    dst = (top - 1) * targetWidth + right - 1;
                    dstSkip = -(targetWidth * columns) - 1;
                    dstStep = targetWidth;
                } else if (flip == 5) {
                    src = (sourceRows - (right - x)) * sourceStride + (sourceStride - (bottom - y)) - 1;
                    dst = bottom * targetWidth + right - 1;
                    dstSkip = targetWidth * columns - 1;
                    dstStep = -targetWidth;
                } else if (flip == 6) {
                    dst = (top - 1) * targetWidth + left;
                    src = (left - x) * sourceStride + (top - y) - 1;
                    dstSkip = -(targetWidth * columns) + 1;
                    dstStep = targetWidth;
                } else if (flip == 7) {
                    dst = bottom * targetWidth + left;
                    src = (left - x) * sourceStride + (sourceStride - (bottom - y)) - 1;
                    dstSkip = targetWidth * columns + 1;
                    dstStep = -targetWidth;
                } else {
                    src = 0;
                    dst = 0;
                    dstStep = 0;
                    dstSkip = 0;
                }
                if (drawMode == 0) {
                    while (--outer >= 0) {
                        int count = columns;
                        while (--count >= 0) {
                            dst += dstStep;
                            src++;
                            target[dst] = source[src];
                        }
                        dst += dstSkip;
                        src += sourceSkip;
                    }
                } else if (drawMode == 1) {
                    while (--outer >= 0) {
                        int count = columns;
                        while (--count >= 0) {
                            dst += dstStep;
                            src++;
                            if ((source[src] & ~0xffffff) != 0) {
                                target[dst] = source[src];
                            }
                        }
                        dst += dstSkip;
                        src += sourceSkip;
                    }
                } else if (alphaMode == 0) {
                    while (--outer >= 0) {
                        int count = columns;
                        while (--count >= 0) {
                            dst += dstStep;
                            src++;
                            int srcAlpha = source[src] >>> 24;
                            if (srcAlpha == 255) {
                                target[dst] = source[src];
                                continue;
                            }
                            if (srcAlpha != 0) {
                                int rb = target[dst] & 0xff00ff;
                                int blendedRB = rb + (((source[src] & 0xff00ff) - rb) * srcAlpha >> 8) & 0xff00ff | 0xff000000;
                                int g = target[dst] & 0xff00;
                                target[dst] = (srcAlpha * ((source[src] & 0xff00) - g) >> 8) + g & 0xff00 | blendedRB;
                            }
                        }
                        dst += dstSkip;
                        src += sourceSkip;
                    }
                } else {
                    if (drawMode != 3) {
                        while (true) {
                            outer--;
                            if (outer < 0) {
                                return;
                            }
                            int count = columns;
                            while (true) {
                                count--;
                                if (count < 0) {
                                    break;
                                }
                                dst += dstStep;
                                src++;
                                int dstAlpha = target[dst] >>> 24;
                                int srcAlpha = source[src] >>> 24;
                                if (dstAlpha != 0 && srcAlpha != 255) {
                                    if (srcAlpha != 0) {
                                        if (dstAlpha == 255) {
                                            int rb = target[dst] & 0xff00ff;
                                            int blendedRB = rb + (((source[src] & 0xff00ff) - rb) * srcAlpha >> 8) & 0xff00ff
                                                    | 0xff000000;
                                            int g = target[dst] & 0xff00;
                                            target[dst] = blendedRB | g + (((source[src] & 0xff00) - g) * srcAlpha >> 8) & 0xff00;
                                            continue;
                                        }
                                        int outAlpha = 65025 - (255 - dstAlpha) * (255 - srcAlpha) >> 8;
                                        if (outAlpha == 0) {
                                            target[dst] = 0;
                                            continue;
                                        }
                                        int dstWeight = dstAlpha * (255 - srcAlpha);
                                        int red = (((target[dst] >> 16 & 0xff) * dstWeight >> 8) + (source[src] >> 16 & 0xff) * srcAlpha)
                                                / outAlpha;
                                        int green = (((target[dst] >> 8 & 0xff) * dstWeight >> 8) + (source[src] >> 8 & 0xff) * srcAlpha)
                                                / outAlpha;
                                        int blue = ((dstWeight * (target[dst] & 0xff) >> 8) + srcAlpha * (source[src] & 0xff)) / outAlpha;
                                        if (red > 255) {
                                            red = 255;
                                        }
                                        if (green > 255) {
                                            green = 255;
                                        }
                                        if (blue > 255) {
                                            blue = 255;
                                        }
                                        target[dst] = blue | (green << 8 | (red << 16 | outAlpha << 24));
                                    }
                                    continue;
                                }
                                target[dst] = source[src];
                            }
                            dst += dstSkip;
                            src += sourceSkip;
                        }
                    }
                    while (--outer >= 0) {
                        int count = columns;
                        while (--count >= 0) {
                            dst += dstStep;
                            src++;
                            if (source[src] != -1) {
                                target[dst] = source[src];
                            }
                        }
                        dst += dstSkip;
                        src += sourceSkip;
                    }
                }
            }
        }
    }

    private void computeBounds(final int[] out, final int frame, final int x, final int y, final int transform, final boolean unused, final boolean fromModules) {
        if (!fromModules) {
            int rectX = this.getTileOffset(frame);
            int rectY = this.getTileWidth(frame);
            int rectWidth = this.getLineStepAlt(frame);
            int rectHeight = this.getTileHeight(frame);
            if ((transform & 1) != 0) {
                rectX = -rectX - rectWidth;
            }
            if ((transform & 2) != 0) {
                rectY = -rectY - rectHeight;
            }
            int spanWidth;
            int spanHeight;
            int top;
            if ((transform & 4) != 0) {
                top = rectX;
                rectX = -rectY - rectHeight;
                spanHeight = rectWidth;
                spanWidth = rectHeight;
            } else {
                top = rectY;
                spanHeight = rectHeight;
                spanWidth = rectWidth;
            }
            SpriteRenderer.boundsLeft = rectX + x;
            SpriteRenderer.boundsTop = top + y;
            SpriteRenderer.boundsRight = spanWidth + SpriteRenderer.boundsLeft;
            SpriteRenderer.boundsBottom = SpriteRenderer.boundsTop + spanHeight;
        } else {
            SpriteRenderer.boundsLeft = Integer.MAX_VALUE;
            SpriteRenderer.boundsTop = Integer.MAX_VALUE;
            SpriteRenderer.boundsRight = Integer.MIN_VALUE;
            SpriteRenderer.boundsBottom = Integer.MIN_VALUE;
            SpriteRenderer.measureMode = 1;
            this.drawSprite(null, frame, x, y, transform, 0, 0);
            SpriteRenderer.measureMode = 0;
        }
        out[0] = SpriteRenderer.boundsLeft;
        out[1] = SpriteRenderer.boundsTop;
        out[2] = SpriteRenderer.boundsRight;
        out[3] = SpriteRenderer.boundsBottom;
    }

    // Decodes a module's packed pixel data into pixelBuffer using the current palette.
    private boolean decodeRows(final int paletteSet, final byte[] data, int offset, final int width, final int height) {
        int out = 0;
        int count = width * height;
        if (SpriteRenderer.pixelBuffer == null) {
            SpriteRenderer.pixelBuffer = new int[54000];
        }
        int[] palette = (int[]) this.getCachedFrame(paletteSet, this.currentLayer);
        boolean decoded;
        if (palette == null) {
            decoded = false;
        } else {
            if (this.decodeMode == 25840) {
                int pos = 0;
                while (pos < count) {
                    int value = data[offset] & 0xff;
                    offset++;
                    int color = palette[this.decodeBase[paletteSet] & value];
                    int run = value >> this.decodeShift[paletteSet];
                    while (run-- >= 0) {
                        SpriteRenderer.pixelBuffer[pos] = color;
                        pos++;
                    }
                }
            } else if (this.decodeMode == 10225) {
                int pos = 0;
                while (pos < count) {
                    int value = data[offset] & 0xff;
                    offset++;
                    if (value > 127) {
                        int color = palette[data[offset] & 0xff];
                        offset++;
                        int run = value - 128;
                        while (run-- > 0) {
                            SpriteRenderer.pixelBuffer[pos] = color;
                            pos++;
                        }
                        continue;
                    }
                    SpriteRenderer.pixelBuffer[pos] = palette[value];
                    pos++;
                }
            } else if (this.decodeMode == 22258) {
                int readPos = offset - 1;
                int writePos = -1;
                int last = count - 1;
                while (writePos < last) {
                    readPos++;
                    int run = data[readPos];
                    if (run < 0) {
                        run += 128;
                        do {
                            writePos++;
                            readPos++;
                            SpriteRenderer.pixelBuffer[writePos] = palette[data[readPos] & 0xff];
                        } while (--run > 0);
                        continue;
                    }
                    readPos++;
                    int color = palette[data[readPos] & 0xff];
                    do {
                        writePos++;
                        SpriteRenderer.pixelBuffer[writePos] = color;
                    } while (--run > 0);
                }
            } else if (this.decodeMode == 5632) {
                int bytes = ((count & 1) == 0 ? 0 : 2) + count >> 1;
                while (--bytes >= 0) {
                    byte packed = data[offset];
                    SpriteRenderer.pixelBuffer[out++] = palette[packed >> 4 & 0xf];
                    SpriteRenderer.pixelBuffer[out++] = palette[packed & 0xf];
                    offset++;
                }
            } else if (this.decodeMode == 1024) {
                int bytes = ((count & 3) == 0 ? 0 : 4) + count >> 2;
                while (--bytes >= 0) {
                    byte packed = data[offset];
                    offset++;
                    SpriteRenderer.pixelBuffer[out++] = palette[packed >> 6 & 3];
                    SpriteRenderer.pixelBuffer[out++] = palette[packed >> 4 & 3];
                    SpriteRenderer.pixelBuffer[out++] = palette[packed >> 2 & 3];
                    SpriteRenderer.pixelBuffer[out++] = palette[packed & 3];
                }
            } else if (this.decodeMode == 512) {
                int bytes = ((count & 7) == 0 ? 0 : 8) + count >> 3;
                while (--bytes >= 0) {
                    byte packed = data[offset];
                    offset++;
                    SpriteRenderer.pixelBuffer[out++] = palette[packed >> 7 & 1];
                    SpriteRenderer.pixelBuffer[out++] = palette[packed >> 6 & 1];
                    SpriteRenderer.pixelBuffer[out++] = palette[packed >> 5 & 1];
                    SpriteRenderer.pixelBuffer[out++] = palette[packed >> 4 & 1];
                    SpriteRenderer.pixelBuffer[out++] = palette[packed >> 3 & 1];
                    SpriteRenderer.pixelBuffer[out++] = palette[packed >> 2 & 1];
                    SpriteRenderer.pixelBuffer[out++] = palette[packed >> 1 & 1];
                    SpriteRenderer.pixelBuffer[out++] = palette[packed & 1];
                }
            } else if (this.decodeMode == 22018) {
                while (--count >= 0) {
                    SpriteRenderer.pixelBuffer[out] = palette[data[offset] & 0xff];
                    out++;
                    offset++;
                }
            } else if (this.decodeMode == -23198) {
                int remaining = count;
                while (--remaining >= 0) {
                    int alpha = (data[offset] & 0xff) << 24;
                    offset++;
                    SpriteRenderer.pixelBuffer[out] = palette[data[offset] & 0xff] & 0xffffff | alpha;
                    offset++;
                    out++;
                }
            } else if (this.decodeMode == -23978) {
                // colour runs first, then a separate run-length alpha channel
                int readPos = offset;
                while (out < count) {
                    int value = data[readPos] & 0xff;
                    readPos++;
                    if (value > 127) {
                        int run = value - 128;
                        while (run-- > 0) {
                            SpriteRenderer.pixelBuffer[out] = palette[data[readPos] & 0xff];
                            out++;
                            readPos++;
                        }
                    } else {
                        int color = palette[data[readPos] & 0xff];
                        readPos++;
                        int run = value;
                        while (run-- > 0) {
                            SpriteRenderer.pixelBuffer[out] = color;
                            out++;
                        }
                    }
                }
                int pos = 0;
                while (pos < count) {
                    int value = data[readPos] & 0xff;
                    readPos++;
                    if (value == 254) {
                        int run = data[readPos] & 0xff;
                        readPos++;
                        int alpha = data[readPos] & 0xff;
                        readPos++;
                        while (run-- > 0) {
                            SpriteRenderer.pixelBuffer[pos] = alpha << 24 | SpriteRenderer.pixelBuffer[pos] & 0xffffff;
                            pos++;
                        }
                        continue;
                    }
                    SpriteRenderer.pixelBuffer[pos] = value << 24 | SpriteRenderer.pixelBuffer[pos] & 0xffffff;
                    pos++;
                }
            }
            decoded = true;
        }
        return decoded;
    }

    public static int[] getScratchBuffer(final int[] inUse) {
        int[] buffer;
        if (inUse != null && inUse == SpriteRenderer.pixelBuffer) {
            if (inUse != null && inUse == SpriteRenderer.altBuffer) {
                buffer = null;
            } else {
                if (SpriteRenderer.altBuffer == null) {
                    SpriteRenderer.altBuffer = new int[54000];
                }
                buffer = SpriteRenderer.altBuffer;
            }
        } else {
            if (SpriteRenderer.pixelBuffer == null) {
                SpriteRenderer.pixelBuffer = new int[54000];
            }
            buffer = SpriteRenderer.pixelBuffer;
        }
        return buffer;
    }

    static final int[] getScratchBufferFor(final int[] inUse, final int width, final int height) {
        return getScratchBuffer(inUse);
    }

    static final int[] rotateBuffer(int[] pixels, final int width, int height, final int transform, final int[] unused) {
        int srcPos = 0;
        if ((transform & 7) != 0) {
            int[] out = getScratchBuffer(pixels);
            switch (transform & 7) {
                case 1: {
                    int dst = width * height;
                    int src = (height - 1) * width;
                    while (--height >= 0) {
                        int col = width;
                        while (true) {
                            col--;
                            if (col < 0) {
                                break;
                            }
                            dst--;
                            out[dst] = pixels[src];
                            src++;
                        }
                        src -= width << 1;
                    }
                    break;
                }
                case 2: {
                    int dst = (height - 1) * width;
                    while (--height >= 0) {
                        System.arraycopy(pixels, srcPos, out, dst, width);
                        dst -= width;
                        srcPos += width;
                    }
                    break;
                }
                case 3: {
                    int src = width * height - 1;
                    int dst = 0;
                    while (src >= 0) {
                        out[dst] = pixels[src];
                        src--;
                        dst++;
                    }
                    break;
                }
                case 4: {
                    int dst = width * height;
                    int column = height;
                    while (--column >= 0) {
                        int remaining = width;
                        int src = column;
                        while (--remaining >= 0) {
                            dst--;
                            out[dst] = pixels[src];
                            src += height;
                        }
                    }
                    break;
                }
                case 5: {
                    int dst = width * height;
                    int column = height;
                    while (true) {
                        column--;
                        if (column < 0) {
                            break;
                        }
                        int src = height - 1 - column;
                        int remaining = width;
                        while (--remaining >= 0) {
                            dst--;
                            out[dst] = pixels[src];
                            src += height;
                        }
                    }
                    break;
                }
                case 6: {
                    int dst = width * height;
                    int src = dst - 1;
                    int column = height;
                    while (true) {
                        column--;
                        if (column < 0) {
                            break;
                        }
                        int nextSrc = src - 1;
                        int remaining = width;
                        while (--remaining >= 0) {
                            dst--;
                            out[dst] = pixels[src];
                            src -= height;
                        }
                        src = nextSrc;
                    }
                    break;
                }
                case 7: {
                    int dst = width * height;
                    int src = dst - height;
                    int column = height;
                    while (true) {
                        column--;
                        if (column < 0) {
                            break;
                        }
                        int nextSrc = src + 1;
                        int remaining = width;
                        while (--remaining >= 0) {
                            dst--;
                            out[dst] = pixels[src];
                            src -= height;
                        }
                        src = nextSrc;
                    }
                    break;
                }
                default:
                    break;
            }
            pixels = out;
        }
        return pixels;
    }

    private static final int getBearing(final short[] lines, final int line) {
        return lines[line * 3 + 2];
    }

    static void drawRectOutline(final int[] target, final int targetWidth, final int targetHeight, final int alphaMode, final int x, final int y, final int width, final int height, final int color) {
        drawLineAlpha(target, targetWidth, targetHeight, alphaMode, x, y, x + width, y, color);
        drawLineAlpha(target, targetWidth, targetHeight, alphaMode, x, y, x, y + height, color);
        drawLineAlpha(target, targetWidth, targetHeight, alphaMode, x + width, y, x + width, y + height, color);
        drawLineAlpha(target, targetWidth, targetHeight, alphaMode, x, y + height, x + width, y + height, color);
    }

    private static boolean isOnScreen(final h graphics, final int x, final int y, int width, int height) {
        boolean visible = true;
        int clipLeft = Engine.getClipX(graphics);
        int clipTop = Engine.getClipY(graphics);
        int clipW = Engine.getClipWidth(graphics);
        int clipH = Engine.getClipHeight(graphics);
        if ((Engine.effectFlags & 0x2000) != 0) {
            int scaleX = Engine.getScaleX();
            int scaleY = Engine.getScaleY();
            width = scaleX * width / 100;
            height = height * scaleY / 100;
        } else if ((Engine.effectFlags & 0x8000) != 0) {
            return visible;
        }
        if (x + width < clipLeft || y + height < clipTop || x >= clipLeft + clipW || y >= clipTop + clipH) {
            visible = false;
        }
        return visible;
    }

    private static final int getExtra(final short[] lines, final int line) {
        return lines[line * 3 + 3];
    }

    // Draws a single module: either a vector shape (rect, arc, triangle, line, gradient) or a bitmap.
    private void drawTile(final h graphics, int tile, int x, int y, int transform, int width, int height) {
        if (this.currentFrame >= 0) {
            tile = this.frameRemap[this.currentFrame][tile];
        }
        int drawW;
        int drawH;
        if ((transform & 4) != 0) {
            drawH = width;
            drawW = height;
        } else {
            drawH = height;
            drawW = width;
        }
        if ((this.tileKinds != null ? this.tileKinds[tile] : (byte) 0) != 0 && graphics != null) {
            if ((Engine.effectFlags & 0x200) != 0) {
                graphics.a(Engine.filterColor(this.tileColors[tile]));
            } else if ((Engine.effectFlags & 0x4000) != 0) {
                graphics.a(Engine.effectParams[14][0]);
            } else {
                graphics.a(this.tileColors[tile]);
            }
            if ((Engine.effectFlags & 0x2000) != 0) {
                int scaleX = Engine.getScaleX();
                int scaleY = Engine.getScaleY();
                drawW = scaleX * drawW / 100;
                drawH = drawH * scaleY / 100;
            }
            switch (this.tileKinds[tile]) {
                case 1:
                    drawW--;
                    drawH--;
                    if ((Engine.effectFlags & 0x1000) != 0) {
                        int alpha = Engine.effectParams[12][1];
                        Engine.drawRectAlpha(graphics, x, y, drawW, drawH, this.tileColors[tile] & 0xffffff | alpha << 24);
                        break;
                    }
                    Engine.drawRect(graphics, x, y, drawW, drawH);
                    break;
                case 2:
                    if ((this.tileColors[tile] & ~0xffffff) != -16777216 && (this.tileColors[tile] & ~0xffffff) != 0) {
                        if ((Engine.effectFlags & 0x200) != 0) {
                            Engine.setAlphaColor(Engine.filterColor(this.tileColors[tile]));
                            Engine.fillRectAlpha(graphics, x, y, drawW, drawH);
                            break;
                        }
                        Engine.setAlphaColor(this.tileColors[tile]);
                        Engine.fillRectAlpha(graphics, x, y, drawW, drawH);
                        break;
                    }
                    if ((Engine.effectFlags & 0x1000) != 0) {
                        Engine.setAlphaColor(Engine.effectParams[12][1] << 24 | this.tileColors[tile] & 0xffffff);
                        Engine.fillRectAlpha(graphics, x, y, drawW, drawH);
                        break;
                    }
                    Engine.fillRect(graphics, x, y, drawW, drawH);
                    break;
                case 3:
                case 4: {
                    int patchIndex = this.findPatchIndex(tile);
                    if (patchIndex != -1) {
                        int startAngle = this.extraData[patchIndex];
                        patchIndex++;
                        int arcAngle = this.extraData[patchIndex];
                        if ((transform & 1) != 0) {
                            startAngle = 90 - startAngle;
                        }
                        if ((transform & 2) != 0) {
                            startAngle = -startAngle;
                            arcAngle = -arcAngle;
                        }
                        if ((transform & 4) != 0) {
                            startAngle -= 90;
                        }
                        if (this.tileKinds[tile] == 3) {
                            Engine.drawArc(graphics, x, y, drawW, drawH, startAngle, arcAngle);
                            break;
                        }
                        Engine.fillArc(graphics, x, y, drawW, drawH, startAngle, arcAngle);
                    }
                    break;
                }
                case 6:
                case 7: {
                    int patchIndex = this.findPatchIndex(tile);
                    if (patchIndex != -1) {
                        int x1 = this.extraData[patchIndex];
                        int y1 = this.extraData[patchIndex + 1];
                        int x2 = this.extraData[patchIndex + 2];
                        patchIndex += 3;
                        int y2 = this.extraData[patchIndex];
                        int originX;
                        if ((transform & 1) != 0) {
                            x1 = -x1;
                            x2 = -x2;
                            originX = x + (Math.abs(x1) > Math.abs(x2) ? Math.abs(x1) : Math.abs(x2));
                        } else {
                            originX = x;
                        }
                        int originY;
                        if ((transform & 2) != 0) {
                            y1 = -y1;
                            y2 = -y2;
                            originY = y + (Math.abs(y1) > Math.abs(y2) ? Math.abs(y1) : Math.abs(y2));
                        } else {
                            originY = y;
                        }
                        int dx1;
                        int dy1;
                        int dx2;
                        int dy2;
                        int baseX;
                        int baseY;
                        if ((transform & 4) != 0) {
                            int maxY = Math.abs(y1) > Math.abs(y2) ? Math.abs(y1) : Math.abs(y2);
                            dx1 = -y1;
                            dy1 = x1;
                            dx2 = -y2;
                            dy2 = x2;
                            baseY = originX - x + y;
                            baseX = x - (originY - y) + maxY;
                        } else {
                            dx1 = x1;
                            dy1 = y1;
                            dx2 = x2;
                            dy2 = y2;
                            baseX = originX;
                            baseY = originY;
                        }
                        if (this.tileKinds[tile] == 6) {
                            Engine.drawLine(graphics, baseX, baseY, baseX + dx1, baseY + dy1);
                            Engine.drawLine(graphics, dx1 + baseX, dy1 + baseY, baseX + dx2, baseY + dy2);
                            Engine.drawLine(graphics, baseX, baseY, baseX + dx2, dy2 + baseY);
                            break;
                        }
                        Engine.fillTriangle(graphics, baseX, baseY, dx1 + baseX, dy1 + baseY, dx2 + baseX, baseY + dy2);
                    }
                    break;
                }
                case 8: {
                    int endX = x + drawW;
                    int endY = y + drawH;
                    int startX;
                    if ((transform & 1) != 0) {
                        startX = endX;
                        endX = x;
                    } else {
                        startX = x;
                    }
                    if ((transform & 2) == 0) {
                        int swap = endY;
                        endY = y;
                        y = swap;
                    }
                    if ((transform & 4) == 0) {
                        int swap = endX;
                        endX = startX;
                        startX = swap;
                    }
                    Engine.drawLine(graphics, endX, endY, startX, y);
                    break;
                }
                case 9: {
                    int patchIndex = this.findPatchIndex(tile);
                    if (patchIndex != -1) {
                        int colorA = this.tileColors[tile];
                        int other = this.extraData[patchIndex] & 0xffff | this.extraData[patchIndex + 1] << 16 & ~0xffff;
                        patchIndex += 2;
                        short direction = this.extraData[patchIndex];
                        int start;
                        if ((transform & 1) != 0 && direction < 2) {
                            start = colorA;
                        } else {
                            start = other;
                            other = colorA;
                        }
                        int end;
                        if ((transform & 2) != 0 && direction > 1) {
                            end = other;
                        } else {
                            end = start;
                            start = other;
                        }
                        int gradientDirection;
                        if (direction == 0) {
                            gradientDirection = 4;
                        } else if (direction == 1) {
                            gradientDirection = 8;
                        } else if (direction == 2) {
                            gradientDirection = 16;
                        } else {
                            gradientDirection = 32;
                        }
                        if ((transform & 4) != 0) {
                            if (gradientDirection == 4) {
                                gradientDirection = 16;
                            } else if (gradientDirection == 8) {
                                gradientDirection = 32;
                            } else if (gradientDirection == 16) {
                                gradientDirection = 8;
                            } else if (gradientDirection == 32) {
                                gradientDirection = 4;
                            }
                        }
                        Engine.fillGradient(graphics, x, y, drawW, drawH, start, end, gradientDirection);
                    }
                    break;
                }
                default:
                    break;
            }
        } else if (SpriteRenderer.measureMode == 1) {
            if ((this.tileKinds != null ? this.tileKinds[tile] : (byte) 0) == 5) {
                x -= drawW >> 1;
                y -= drawH >> 1;
            }
            if (x < SpriteRenderer.boundsLeft) {
                SpriteRenderer.boundsLeft = x;
            }
            if (y < SpriteRenderer.boundsTop) {
                SpriteRenderer.boundsTop = y;
            }
            if (x + drawW > SpriteRenderer.boundsRight) {
                SpriteRenderer.boundsRight = x + drawW;
            }
            if (y + drawH > SpriteRenderer.boundsBottom) {
                SpriteRenderer.boundsBottom = drawH + y;
            }
        } else if ((this.tileKinds != null ? this.tileKinds[tile] : (byte) 0) == 0) {
            if (this.currentLayer == this.cachedLayer && this.tileCacheState != null && this.tileCacheState[tile] != (byte) this.lastTint) {
                boolean cacheEnabled = SpriteRenderer.renderCacheEnabled;
                SpriteRenderer.renderCacheEnabled = false;
                this.renderLayer(this.currentLayer, tile, tile, -1);
                SpriteRenderer.renderCacheEnabled = cacheEnabled;
                this.tileCacheState[tile] = (byte) this.lastTint;
            }
            if (drawW > 0 && drawH > 0 && ((SpriteRenderer.currentTarget == null && graphics == null) || isOnScreen(graphics, x, y, drawW, drawH))) {
                int[] pixels = null;
                ah image = null;
                if ((this.formatFlags & 0x1000008) != 0) {
                    if (this.frameHandles != null && this.frameHandles[this.currentLayer] != null) {
                        image = this.frameHandles[this.currentLayer][tile];
                    }
                    if (this.colorFrames != null && this.colorFrames[this.currentLayer] != null) {
                        pixels = this.colorFrames[this.currentLayer][tile];
                    }
                    boolean hasAlpha = this.hasAlphaPixels;
                    if ((this.loadFlags & 1) != 0) {
                        if (pixels == null) {
                            pixels = this.decodeFrame(tile);
                        }
                        if ((Engine.effectFlags & 0x1f7e0) != 0) {
                            pixels = Engine.applyEffects(graphics, pixels, x, y, width, height, transform, hasAlpha, this.hasSemiAlpha, true);
                            if (pixels == null) {
                                return;
                            }
                            hasAlpha = Engine.effectHasAlpha;
                            width = Engine.effectWidth;
                            height = Engine.effectHeight;
                            transform = 0;
                        }
                        if (pixels != null) {
                            Engine.drawPixels(graphics, pixels, 0, width, x, y, width, height, hasAlpha, hasAlpha, transform, this.colorKey, true);
                        }
                    } else {
                        if (image == null) {
                            if (pixels == null) {
                                pixels = this.decodeFrame(tile);
                            }
                            if (pixels == null) {
                                return;
                            }
                            if ((Engine.effectFlags & 0x1f7e0) != 0) {
                                if ((Engine.effectFlags & 0x1f7e0) != 0) {
                                    pixels = Engine.applyEffects(graphics, pixels, x, y, width, height, transform, hasAlpha, this.hasSemiAlpha, true);
                                    if (pixels == null) {
                                        return;
                                    }
                                    hasAlpha = Engine.effectHasAlpha;
                                    width = Engine.effectWidth;
                                    height = Engine.effectHeight;
                                    transform = 0;
                                }
                                Engine.drawPixels(graphics, pixels, 0, width, x, y, width, height, hasAlpha, hasAlpha, transform, -1, true);
                                return;
                            }
                            if (SpriteRenderer.currentTarget != null) {
                                Engine.drawPixels(graphics, pixels, 0, width, x, y, width, height, hasAlpha, hasAlpha, transform, -1, true);
                                return;
                            }
                            if ((transform & 4) != 0) {
                                image = ah.a(pixels, drawH, drawW, this.hasAlphaPixels);
                            } else {
                                image = ah.a(pixels, drawW, drawH, this.hasAlphaPixels);
                            }
                        }
                        if ((Engine.effectFlags & 0x1f7e0) != 0) {
                            boolean semiAlpha = this.hasSemiAlpha;
                            int[] buffer = getScratchBuffer(null);
                            Engine.getImagePixels(image, buffer, 0, width, 0, 0, width, height);
                            int[] result = Engine.applyEffects(graphics, buffer, x, y, width, height, transform, hasAlpha, semiAlpha, true);
                            if (result != null) {
                                boolean resultAlpha = Engine.effectHasAlpha;
                                int resultWidth = Engine.effectWidth;
                                Engine.drawPixels(graphics, result, 0, resultWidth, x, y, resultWidth, Engine.effectHeight, resultAlpha, true, 0, -1, true);
                            }
                        } else if (SpriteRenderer.currentTarget != null) {
                            int[] buffer = getScratchBuffer(SpriteRenderer.currentTarget);
                            Engine.getImagePixels(image, buffer, 0, width, 0, 0, width, height);
                            Engine.drawPixels(graphics, buffer, 0, width, x, y, width, height, hasAlpha, hasAlpha, transform, -1, false);
                        } else {
                            int regionTransform = SpriteRenderer.transformOrderA[transform & 7];
                            if (image != null) {
                                if (SpriteRenderer.transformOrderA[transform & 7] == 0) {
                                    graphics.a(image, x, y, 0);
                                } else {
                                    graphics.a(image, 0, 0, width, height, SpriteRenderer.transformOrderA[transform & 7], x, y, 0);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    static void drawLineAlpha(final int[] target, final int targetWidth, final int targetHeight, final int alphaMode, final int x1, final int y1, final int x2, final int y2, final int color) {
        int alpha = color >>> 24;
        if (alpha != 0) {
            int minX;
            if (SpriteRenderer.clipX > 0) {
                minX = SpriteRenderer.clipX;
            } else {
                minX = 0;
            }
            int limitX = SpriteRenderer.clipX + SpriteRenderer.clipWidth < targetWidth ? SpriteRenderer.clipX + SpriteRenderer.clipWidth : targetWidth;
            int minY;
            if (SpriteRenderer.clipY > 0) {
                minY = SpriteRenderer.clipY;
            } else {
                minY = 0;
            }
            int limitY = SpriteRenderer.clipY + SpriteRenderer.clipHeight < targetHeight ? SpriteRenderer.clipY + SpriteRenderer.clipHeight : targetHeight;
            int maxX = limitX - 1;
            int maxY = limitY - 1;
            if ((x1 > x2 ? x1 : x2) >= minX && (x1 < x2 ? x1 : x2) <= maxX && (y1 > y2 ? y1 : y2) >= minY
                    && (y1 < y2 ? y1 : y2) <= maxY) {
                int dx = x2 - x1;
                int dy = y2 - y1;
                boolean steep = (dy < 0 ? -dy : dy) > (dx < 0 ? -dx : dx);
                int mainStart;
                int mainEnd;
                int mainMin;
                int mainMax;
                int crossStart;
                int crossEnd;
                int crossMin;
                int crossMax;
                if (steep) {
                    mainStart = y1;
                    mainEnd = y2;
                    mainMin = minY;
                    mainMax = maxY;
                    crossStart = x1;
                    crossEnd = x2;
                    crossMin = minX;
                    crossMax = maxX;
                } else {
                    mainStart = x1;
                    mainEnd = x2;
                    mainMin = minX;
                    mainMax = maxX;
                    crossStart = y1;
                    crossEnd = y2;
                    crossMin = minY;
                    crossMax = maxY;
                }
                int low;
                int high;
                int cross;
                int crossTarget;
                if (mainStart > mainEnd) {
                    low = mainEnd;
                    high = mainStart;
                    cross = crossEnd;
                    crossTarget = crossStart;
                } else {
                    low = mainStart;
                    high = mainEnd;
                    cross = crossStart;
                    crossTarget = crossEnd;
                }
                int delta = high - low;
                int crossDelta;
                if (crossTarget - cross < 0) {
                    crossDelta = -(crossTarget - cross);
                } else {
                    crossDelta = crossTarget - cross;
                }
                int error = delta / 2;
                int crossStep;
                if (cross < crossTarget) {
                    crossStep = 1;
                } else {
                    crossStep = -1;
                }
                int pos;
                if (low < mainMin) {
                    for (; low < mainMin; low++) {
                        error -= crossDelta;
                        if (error < 0) {
                            cross += crossStep;
                            error += delta;
                        }
                    }
                    pos = mainMin;
                } else {
                    pos = low;
                }
                while (cross < crossMin || cross > crossMax) {
                    pos++;
                    error -= crossDelta;
                    if (error < 0) {
                        cross += crossStep;
                        error += delta;
                    }
                }
                int count = (high < mainMax ? high : mainMax) - (pos - 1);
                int mainStride;
                int offset;
                int crossStride;
                if (steep) {
                    offset = pos * targetWidth + cross;
                    mainStride = targetWidth;
                    crossStride = crossStep;
                } else {
                    offset = cross * targetWidth + pos;
                    if (crossStep > 0) {
                        mainStride = 1;
                        crossStride = targetWidth;
                    } else {
                        crossStride = -targetWidth;
                        mainStride = 1;
                    }
                }
                if (alpha == 255) {
                    while (--count >= 0) {
                        target[offset] = color;
                        offset += mainStride;
                        error -= crossDelta;
                        if (error < 0) {
                            cross += crossStep;
                            offset += crossStride;
                            error += delta;
                            if (cross >= crossMin && cross <= crossMax) {
                                continue;
                            }
                            return;
                        }
                    }
                    return;
                }
                if (alphaMode == 0) {
                    while (--count >= 0) {
                        int rb = target[offset] & 0xff00ff;
                        int g = target[offset] & 0xff00;
                        target[offset] = rb + (((0xff00ff & color) - rb) * alpha >> 8) & 0xff00ff | 0xff000000
                                | g + (((0xff00 & color) - g) * alpha >> 8) & 0xff00;
                        offset += mainStride;
                        error -= crossDelta;
                        if (error < 0) {
                            cross += crossStep;
                            offset += crossStride;
                            error += delta;
                            if (cross >= crossMin && cross <= crossMax) {
                                continue;
                            }
                            return;
                        }
                    }
                    return;
                }
                while (true) {
                    count--;
                    if (count < 0) {
                        return;
                    }
                    int dstAlpha = target[offset] >>> 24;
                    if (dstAlpha == 0) {
                        target[offset] = color;
                    } else if (dstAlpha == 255) {
                        int rb = target[offset] & 0xff00ff;
                        int g = target[offset] & 0xff00;
                        target[offset] = rb + (((0xff00ff & color) - rb) * alpha >> 8) & 0xff00ff | 0xff000000
                                | g + (((0xff00 & color) - g) * alpha >> 8) & 0xff00;
                    } else {
                        int outAlpha = 65025 - (255 - dstAlpha) * (255 - alpha) >> 8;
                        if (outAlpha == 0) {
                            target[offset] = 0;
                        } else {
                            int dstWeight = dstAlpha * (255 - alpha);
                            int red = (((target[offset] >> 16 & 0xff) * dstWeight >> 8) + (color >> 16 & 0xff) * alpha) / outAlpha;
                            int green = (((target[offset] >> 8 & 0xff) * dstWeight >> 8) + (color >> 8 & 0xff) * alpha) / outAlpha;
                            int blue = ((dstWeight * (target[offset] & 0xff) >> 8) + (color & 0xff) * alpha) / outAlpha;
                            if (red > 255) {
                                red = 255;
                            }
                            if (green > 255) {
                                green = 255;
                            }
                            if (blue > 255) {
                                blue = 255;
                            }
                            target[offset] = blue | (green << 8 | (red << 16 | outAlpha << 24));
                        }
                    }
                    offset += mainStride;
                    error -= crossDelta;
                    if (error < 0) {
                        cross += crossStep;
                        offset += crossStride;
                        error += delta;
                        if (cross < crossMin || cross > crossMax) {
                            return;
                        }
                    }
                }
            }
        }
    }

    private int getTileIndex(final int frame, final int module) {
        final int entry = this.frameTileStart[frame] + module;
        final byte[] flags = this.tileFlagBytes;
        return this.tileIndexBytes[entry] & 0xff;
    }

    private int getTileFlags(final int frame, final int module) {
        return this.tileFlagBytes[this.frameTileStart[frame] + module] & 0xff;
    }

    private int getTileX(final int frame, final int module) {
        final int entry = this.frameTileStart[frame] + module;
        return this.tileXs[entry];
    }

    private int getTileY(final int frame, final int module) {
        final int entry = this.frameTileStart[frame] + module;
        return this.tileYs[entry];
    }

    private Object getCachedFrame(final int set, final int index) {
        return index >= 0 && index < this.frameCount && this.frameCache != null && index < this.frameCache[set].length ? this.frameCache[set][index] : null;
    }

    private int getFrameCount() {
        return this.frameIdBytes == null ? 0 : this.frameIdBytes.length;
    }

    private int getSpaceWidthScaled() {
        return this.fontScale >= 0 ? this.spaceWidthBase * this.fontScale >> 8 : this.spaceWidthBase;
    }

    private void ensureTileArrays(final int count) {
        if (this.tileKinds == null) {
            this.tileKinds = new byte[count];
            for (int i = 0; i < count; i++) {
                this.tileKinds[i] = 0;
            }
        }
        if (this.tileColors == null) {
            this.tileColors = new int[count];
        }
    }

    private int getCellCount(final int frame) {
        return this.frameIdBytes[frame] & 0xff;
    }

    private int getTileAnchor(final int tile) {
        return this.tileAnchorBytes == null ? 0 : (int) this.tileAnchorBytes[tile];
    }

    private boolean hasFrameData(final int tile) {
        return this.frameDataStart != null && this.frameData != null;
    }

    private int getFrameOffset(final int tile) {
        return this.frameDataStart != null ? this.frameDataStart[tile] : -1;
    }

    private void ensureCacheSlot(final int layer) {
        if ((this.loadFlags & 1) != 0) {
            if (this.colorFrames == null) {
                this.colorFrames = new int[this.frameCount][][];
            }
            if (this.colorFrames[layer] == null) {
                this.colorFrames[layer] = new int[this.tileCount][];
            }
        } else {
            if (this.frameHandles == null) {
                this.frameHandles = new ah[this.frameCount][];
            }
            if (this.frameHandles[layer] == null) {
                this.frameHandles[layer] = new ah[this.tileCount];
            }
        }
    }

    private int growCache(int layer) {
        if ((this.loadFlags & 1) != 0) {
            if (this.colorFrames != null) {
                if (layer >= this.colorFrames.length) {
                    int[][][] old = this.colorFrames;
                    this.colorFrames = new int[layer + 1][][];
                    int n = old.length;
                    while (--n >= 0) {
                        this.colorFrames[n] = old[n];
                    }
                }
            } else {
                layer = -1;
            }
        } else if (this.frameHandles != null) {
            if (layer >= this.frameHandles.length) {
                ah[][] old = this.frameHandles;
                this.frameHandles = new ah[layer + 1][];
                int n = old.length;
                while (--n >= 0) {
                    this.frameHandles[n] = old[n];
                }
            }
        } else {
            layer = -1;
        }
        if (layer >= 0) {
            if (this.frameCount <= layer) {
                this.frameCount = layer + 1;
            }
            this.ensureCacheSlot(layer);
        }
        return layer;
    }

    private int findPatchIndex(final int tile) {
        if (this.extraIndex != null) {
            for (int i = 0; i < this.extraIndex.length; i += 2) {
                if (this.extraIndex[i] == tile) {
                    return this.extraIndex[i + 1];
                }
            }
        }
        return -1;
    }

    private int[] decodeFrame(final int tile) {
        return this.hasFrameData(tile) && this.decodeRows(this.getTileAnchor(tile), this.frameData, this.getFrameOffset(tile), this.tileWidths[tile] & 0xffff, 0xffff & this.tileHeights[tile]) ? SpriteRenderer.pixelBuffer : null;
    }

    private int lookupGlyphIndex(final int c) {
        short glyph = 0;
        if (this.tileLookup != null) {
            int bucket = c % this.tileLookupBuckets;
            if (this.tileLookup[bucket][0] == c) {
                glyph = this.tileLookup[bucket][1];
            } else {
                int i = 2;
                int length = this.tileLookup[bucket].length;
                for (; i < length && this.tileLookup[bucket][i] != c; i += 2) {}
                if (i >= length) {
                    glyph = 1;
                } else {
                    glyph = this.tileLookup[bucket][i + 1];
                }
            }
        }
        return glyph;
    }

    private final int getGlyphAdvance(final int glyph) {
        return this.fontScale >= 0 ? this.getTileX(glyph, 0) * this.fontScale >> 8 : this.getTileX(glyph, 0);
    }

    public final int getFrameDuration(final int anim) {
        return this.frameDurations[anim] & 0xff;
    }

    public final int getSequenceValue(final int anim, final int index) {
        return this.sequenceValueBytes[this.frameStartIndex[anim] + index] & 0xff;
    }

    // Creates a new palette slot that applyTint fills by blending palette 1 toward palette 11.
    final int allocateFrame(final int sourcePalette, final int targetPalette, final int amount, final boolean toColor, final boolean unused) {
        this.blendToColor = false;
        this.cacheSlotA = 1;
        this.cacheSlotB = 11;
        int newLayer = this.frameCount;
        int size = this.paletteSizes[0];
        this.frameCache[0][newLayer] = new int[size];
        if (this.growCache(newLayer) < 0 && newLayer >= this.frameCount) {
            this.frameCount = newLayer + 1;
        }
        this.cachedLayer = newLayer;
        this.applyTint(0);
        int result = this.cachedLayer;
        this.tileCacheState = new byte[this.tileCount];
        return this.cachedLayer;
    }

    final void releaseBuffers() {
        int i = 0;
        this.tileStartsB = null;
        this.tileStartsA = null;
        this.tileWidths = null;
        this.tileHeights = null;
        this.tileIndexBytes = null;
        this.frameIdBytes = null;
        this.tileLayerBytes = null;
        this.frameDurations = null;
        this.frameTileStart = null;
        this.tileDataBytes = null;
        this.tileDataShorts = null;
        this.tileDataBytes2 = null;
        this.tileDataShorts2 = null;
        this.frameRectBytes = null;
        this.frameRectShorts = null;
        this.frameRectStart = null;
        this.spareFrameBytes = null;
        this.frameStartIndex = null;
        this.frameBytes = null;
        if (this.frameRemap != null) {
            for (int j = 0; j < this.frameRemap.length; j++) {
                this.frameRemap[j] = null;
            }
            this.frameRemap = null;
        }
        if (this.frameCache != null) {
            for (int j = 0; j < this.frameCache.length; j++) {
                this.frameCache[j] = null;
            }
            this.frameCache = null;
        }
        if ((this.loadFlags & 1) != 0) {
            if (this.colorFrames != null) {
                for (int j = 0; j < this.colorFrames.length; j++) {
                    if (this.colorFrames[j] != null) {
                        for (int k = 0; k < this.colorFrames[j].length; k++) {
                            this.colorFrames[j][k] = null;
                        }
                        this.colorFrames[j] = null;
                    }
                }
                this.colorFrames = null;
            }
        } else if (this.frameHandles != null) {
            for (; i < this.frameHandles.length; i++) {
                this.frameHandles[i] = null;
            }
            this.frameHandles = null;
        }
        this.handleCache = null;
        this.scratchA = null;
        this.scratchB = null;
        this.scratchC = null;
        this.scratchD = null;
        this.scratchE = null;
    }

    public final void renderLayer(final int layer, int first, int last, final int unused) {
        this.ensureCacheSlot(layer);
        if (this.tileCount != 0) {
            if (last == -1) {
                last = this.tileCount - 1;
            }
            if ((this.formatFlags & 0x1000008) != 0) {
                int previousLayer = this.currentLayer;
                this.currentLayer = layer;
                for (; first <= last; first++) {
                    if ((this.tileKinds != null ? this.tileKinds[first] : (byte) 0) == 0) {
                        int width = this.tileWidths[first] & 0xffff;
                        int height = this.tileHeights[first] & 0xffff;
                        if (width > 0 && height > 0) {
                            int[] pixels = this.decodeFrame(first);
                            if (pixels != null) {
                                if ((Engine.effectFlags & 0x1f7e0) != 0) {
                                    pixels = Engine.applyEffects(null, pixels, 0, 0, width, height, 0, this.hasAlphaPixels, this.hasSemiAlpha, false);
                                    width = Engine.effectCacheWidth;
                                    height = Engine.effectCacheHeight;
                                }
                                this.storeTileBitmap(pixels, width, height, layer, first);
                            }
                        }
                    }
                }
                this.currentLayer = previousLayer;
            }
        }
    }

    final void measureText(final String text, final char[] chars) {
        if (text != null || chars != null) {
            SpriteRenderer.textWidth = 0;
            SpriteRenderer.textHeight = this.getLineSpacing();
            int fromString;
            if (text != null) {
                fromString = 1;
            } else {
                fromString = 0;
            }
            int index;
            if (SpriteRenderer.textStartIndex >= 0) {
                index = SpriteRenderer.textStartIndex;
            } else {
                index = 0;
            }
            int end = fromString != 0 ? SpriteRenderer.textEndIndex >= 0 ? SpriteRenderer.textEndIndex : text.length() : SpriteRenderer.textEndIndex >= 0 ? SpriteRenderer.textEndIndex : chars.length;
            boolean bold = this.boldOn;
            int lineWidth = 0;
            for (; index < end; index++) {
                char c;
                if (fromString != 0) {
                    c = text.charAt(index);
                } else {
                    c = chars[index];
                }
                if (c == '\\') {
                    index++;
                    if ((fromString != 0 ? text.charAt(index) : chars[index]) == '^') {
                        bold = !bold;
                    }
                } else if (c != SpriteRenderer.lineBreakChar) {
                    int glyph;
                    if (c > ' ') {
                        glyph = this.lookupGlyphIndex(c);
                    } else {
                        if (c == ' ' || c == SpriteRenderer.lineBreakChar) {
                            lineWidth = c == ' ' ? this.getSpaceWidthScaled() + lineWidth : lineWidth;
                            continue;
                        }
                        if (c == ' ') {
                            lineWidth += this.getSpaceWidthScaled();
                            continue;
                        }
                        if (c == '\n') {
                            if (lineWidth > SpriteRenderer.textWidth) {
                                SpriteRenderer.textWidth = lineWidth;
                            }
                            SpriteRenderer.textHeight += this.getLineStep() + this.getLineSpacing();
                            lineWidth = 0;
                            continue;
                        }
                        if (c == '\u0001') {
                            index++;
                            continue;
                        }
                        if (c != '\u0002') {
                            continue;
                        }
                        index++;
                        glyph = fromString != 0 ? (int) text.charAt(index) : (int) chars[index];
                    }
                    lineWidth += this.getGlyphAdvance(glyph) + this.getLetterSpacing();
                    if (bold) {
                        lineWidth++;
                    }
                }
            }
            if (lineWidth > SpriteRenderer.textWidth) {
                SpriteRenderer.textWidth = lineWidth;
            }
            if (SpriteRenderer.textWidth > 0) {
                SpriteRenderer.textWidth -= this.getLetterSpacing();
            }
        }
    }

    public final void drawGlyphAt(final h graphics, final int tile, final int x, final int y, final int transform) {
        this.drawTile(graphics, tile, x, y, transform, this.tileWidths[tile] & 0xffff, this.tileHeights[tile] & 0xffff);
    }

    final void drawGlyphWithColor(final h graphics, final int frame, final int x, final int y, final int transform, final int alpha) {
        Engine.beginEffect(12, false);
        Engine.effectParams[12][1] = alpha;
        this.drawSprite(graphics, frame, x, y, transform, 0, 0);
        Engine.endEffect(12, false);
    }

    public final void drawSprite(final h graphics, final int frame, final int x, final int y, final int transform, final int drawParam, final int drawParamExtra) {
        this.drawFrameAt(graphics, frame, x, y, transform, drawParam, drawParamExtra);
    }

    public final void drawTileTransformed(final h graphics, final int anim, final int index, final int x, final int y, final int transform, final int drawParam, final int drawParamExtra) {
        int entry = this.frameStartIndex[anim] + index;
        int frame = this.tileLayerBytes[entry] & 0xff;
        int offsetX = this.tileOffsetXs[entry];
        int offsetY = this.tileOffsetYs[entry];
        int flags = this.tileTransformBytes[entry] & 0xf;
        if ((transform & 1) != 0) {
            flags = SpriteRenderer.mirrorHorizMap[flags & 7] | flags & ~7;
            offsetX = -offsetX;
        }
        if ((transform & 2) != 0) {
            flags = SpriteRenderer.mirrorVertMap[flags & 7] | flags & ~7;
            offsetY = -offsetY;
        }
        int drawX;
        int drawY;
        if ((transform & 4) != 0) {
            flags = SpriteRenderer.rotate90Map[flags & 7] | flags & ~7;
            drawX = -offsetY;
            drawY = offsetX;
        } else {
            drawX = offsetX;
            drawY = offsetY;
        }
        if ((Engine.effectFlags & 0x2000) != 0) {
            int scaleX = Engine.getScaleX();
            int scaleY = Engine.getScaleY();
            drawX = drawX * scaleX / 100;
            drawY = drawY * scaleY / 100;
        }
        this.drawSprite(graphics, frame, x + drawX, y + drawY, flags, 0, 0);
    }

    public final void drawString(final h graphics, final String text, final int x, final int y, final int anchor) {
        this.drawTextLine(graphics, text, x, y, anchor, true);
    }

    // Draws text laid out by layoutText; each line entry holds end index, width and style.
    public final void drawWrappedText(final h graphics, final String text, final short[] lines, final int x, int y, final int lineOffset, int maxLines, final int anchor,
            final int lineLimit, final boolean reverse) {
        short lineCount = lines[0];
        int spacing = this.getLineSpacing();
        if (maxLines == -1) {
            maxLines = lineCount;
        }
        if (maxLines + 0 > lineCount) {
            maxLines = lineCount;
        }
        int lineHeight = this.getLineStep() + spacing;
        if ((anchor & 0x20) != 0) {
            y -= (maxLines - 1) * lineHeight;
        } else if ((anchor & 2) != 0) {
            y -= (maxLines - 1) * lineHeight >> 1;
        }
        SpriteRenderer.savedLayer = this.currentLayer;
        boolean bold = this.boldOn;
        boolean underline = this.underlineOn;
        int clipTop = Engine.getClipY(graphics);
        int clipBottom = Engine.getClipHeight(graphics) + clipTop;
        int minY = clipTop - lineHeight;
        int maxY = clipBottom + lineHeight;
        if (reverse) {
            int line = lineCount - 1;
            for (int row = 0; line >= 0 && row <= maxLines - 1; row++, line--) {
                SpriteRenderer.textStartIndex = line > 0 ? getAdvance(lines, line - 1) : 0;
                SpriteRenderer.textEndIndex = getAdvance(lines, line);
                if (SpriteRenderer.textStartIndex < text.length() && text.charAt(SpriteRenderer.textStartIndex) == '\n') {
                    SpriteRenderer.textStartIndex++;
                }
                int lineY = y + row * lineHeight;
                if (lineY >= minY) {
                    if (lineY > maxY) {
                        break;
                    }
                    int lineX;
                    if ((anchor & 0x2b) != 0) {
                        if (this.fontScale >= 0) {
                            if ((anchor & 8) != 0) {
                                lineX = x - (getBearing(lines, line) * this.fontScale >> 8);
                            } else if ((anchor & 1) != 0) {
                                lineX = x - (getBearing(lines, line) * this.fontScale >> 9);
                            } else {
                                lineX = x;
                            }
                        } else if ((anchor & 8) != 0) {
                            lineX = x - getBearing(lines, line);
                        } else if ((anchor & 1) != 0) {
                            lineX = x - (getBearing(lines, line) >> 1);
                        } else {
                            lineX = x;
                        }
                        if ((anchor & 0x20) != 0) {
                            lineY -= this.getLineSpacing();
                        } else if ((anchor & 2) != 0) {
                            lineY -= this.getLineSpacing() >> 1;
                        }
                    } else {
                        lineX = x;
                    }
                    int style = getExtra(lines, line);
                    this.boldOn = (style & 0x1000) != 0;
                    this.underlineOn = (style & 0x2000) != 0;
                    this.setCurrentLayer(style & 0xfff);
                    this.drawTextLine(graphics, text, lineX, lineY, 0, false);
                }
            }
        } else {
            int line = 0;
            for (int row = 0; line < lineCount && row <= maxLines - 1; row++, line++) {
                SpriteRenderer.textStartIndex = line > 0 ? getAdvance(lines, line - 1) : 0;
                SpriteRenderer.textEndIndex = getAdvance(lines, line);
                if (SpriteRenderer.textStartIndex < text.length() && text.charAt(SpriteRenderer.textStartIndex) == '\n') {
                    SpriteRenderer.textStartIndex++;
                }
                int lineY = y + row * lineHeight;
                if (lineY >= minY) {
                    if (lineY > maxY) {
                        break;
                    }
                    int lineX;
                    if ((anchor & 0x2b) != 0) {
                        if (this.fontScale >= 0) {
                            if ((anchor & 8) != 0) {
                                lineX = x - (getBearing(lines, line) * this.fontScale >> 8);
                            } else if ((anchor & 1) != 0) {
                                lineX = x - (getBearing(lines, line) * this.fontScale >> 9);
                            } else {
                                lineX = x;
                            }
                        } else if ((anchor & 8) != 0) {
                            lineX = x - getBearing(lines, line);
                        } else if ((anchor & 1) != 0) {
                            lineX = x - (getBearing(lines, line) >> 1);
                        } else {
                            lineX = x;
                        }
                        if ((anchor & 0x20) != 0) {
                            lineY -= this.getLineSpacing();
                        } else if ((anchor & 2) != 0) {
                            lineY -= this.getLineSpacing() >> 1;
                        }
                    } else {
                        lineX = x;
                    }
                    int style = getExtra(lines, line);
                    this.boldOn = (style & 0x1000) != 0;
                    this.underlineOn = (style & 0x2000) != 0;
                    this.setCurrentLayer(style & 0xfff);
                    this.drawTextLine(graphics, text, lineX, lineY, 0, false);
                }
            }
        }
        SpriteRenderer.textStartIndex = -1;
        SpriteRenderer.textEndIndex = -1;
        SpriteRenderer.textMaxChars = -1;
        this.currentLayer = SpriteRenderer.savedLayer;
        this.boldOn = bold;
        this.underlineOn = underline;
    }

    final void clearCaches(final boolean unused) {
        this.frameAlphaMask = null;
        this.frameTiles = null;
        this.frameCache = null;
        this.frameData = null;
        this.frameDataStart = null;
    }

    // Parses sprite data: modules, frame modules, frame rects, animation frames, animations, palettes and pixel data.
    public final void loadFromBytes(final byte[] data, final int unusedOffset) {
        if (data != null) {
            try {
                this.formatFlags = (data[2] & 0xff) + ((data[3] & 0xff) << 8) + ((data[4] & 0xff) << 16) + ((data[5] & 0xff) << 24);
                int low = data[6] & 0xff;
                int pos = 8;
                this.tileCount = (short) (((data[7] & 0xff) << 8) + low);
                if (this.tileCount > 0) {
                    if ((this.formatFlags & 0x20) != 0) {
                        this.tileStartsA = new short[this.tileCount];
                        this.tileStartsB = new short[this.tileCount];
                    }
                    this.tileWidths = new short[this.tileCount];
                    this.tileHeights = new short[this.tileCount];
                    if ((this.formatFlags & 4) != 0) {
                        this.tileAnchorBytes = new byte[this.tileCount];
                    }
                    int hasColor = 0;
                    int hasOffset = 0;
                    int hasSize = 0;
                    short[][] shapeData = null;
                    int shapeValueCount = 0;
                    int shapeCount = 0;
                    pos = 8;
                    for (int tile = 0; tile < this.tileCount; tile++) {
                        int hasArc;
                        int hasGradient;
                        int hasTriangle;
                        if ((data[pos] & 0xff) == 0) {
                            pos++;
                            if ((this.formatFlags & 4) != 0) {
                                this.tileAnchorBytes[tile] = data[pos];
                                hasColor = 0;
                                hasSize = 1;
                                hasArc = 0;
                                hasGradient = 0;
                                pos++;
                                hasOffset = 1;
                                hasTriangle = 0;
                            } else {
                                hasOffset = 1;
                                hasTriangle = 0;
                                hasGradient = 0;
                                hasColor = 0;
                                hasSize = 1;
                                hasArc = 0;
                            }
                        } else if ((data[pos] & 0xff) == 255) {
                            this.ensureTileArrays(this.tileCount);
                            this.tileKinds[tile] = 1;
                            hasColor = 1;
                            hasSize = 1;
                            hasArc = 0;
                            hasGradient = 0;
                            pos++;
                            hasOffset = 0;
                            hasTriangle = 0;
                        } else if ((data[pos] & 0xff) == 254) {
                            this.ensureTileArrays(this.tileCount);
                            this.tileKinds[tile] = 2;
                            hasColor = 1;
                            hasSize = 1;
                            hasArc = 0;
                            hasGradient = 0;
                            pos++;
                            hasOffset = 0;
                            hasTriangle = 0;
                        } else if ((data[pos] & 0xff) == 253) {
                            this.ensureTileArrays(this.tileCount);
                            this.tileKinds[tile] = 5;
                            hasColor = 0;
                            hasSize = 1;
                            hasArc = 0;
                            hasGradient = 0;
                            pos++;
                            hasOffset = 0;
                            hasTriangle = 0;
                        } else if ((data[pos] & 0xff) == 252) {
                            this.ensureTileArrays(this.tileCount);
                            this.tileKinds[tile] = 3;
                            hasArc = 1;
                            hasColor = 1;
                            hasSize = 1;
                            hasGradient = 0;
                            pos++;
                            hasOffset = 0;
                            hasTriangle = 0;
                        } else if ((data[pos] & 0xff) == 251) {
                            this.ensureTileArrays(this.tileCount);
                            this.tileKinds[tile] = 4;
                            hasArc = 1;
                            hasColor = 1;
                            hasSize = 1;
                            hasGradient = 0;
                            pos++;
                            hasOffset = 0;
                            hasTriangle = 0;
                        } else if ((data[pos] & 0xff) == 250) {
                            this.ensureTileArrays(this.tileCount);
                            this.tileKinds[tile] = 6;
                            hasColor = 1;
                            hasSize = 0;
                            hasArc = 0;
                            hasGradient = 0;
                            pos++;
                            hasOffset = 0;
                            hasTriangle = 1;
                        } else if ((data[pos] & 0xff) == 249) {
                            this.ensureTileArrays(this.tileCount);
                            this.tileKinds[tile] = 7;
                            hasColor = 1;
                            hasSize = 0;
                            hasArc = 0;
                            hasGradient = 0;
                            pos++;
                            hasOffset = 0;
                            hasTriangle = 1;
                        } else if ((data[pos] & 0xff) == 248) {
                            this.ensureTileArrays(this.tileCount);
                            this.tileKinds[tile] = 8;
                            hasColor = 1;
                            hasSize = 1;
                            hasArc = 0;
                            hasGradient = 0;
                            pos++;
                            hasOffset = 0;
                            hasTriangle = 0;
                        } else if ((data[pos] & 0xff) == 247) {
                            this.ensureTileArrays(this.tileCount);
                            this.tileKinds[tile] = 9;
                            hasColor = 1;
                            hasSize = 1;
                            hasArc = 0;
                            hasGradient = 1;
                            pos++;
                            hasOffset = 0;
                            hasTriangle = 0;
                        } else {
                            hasTriangle = 0;
                            hasGradient = 0;
                            hasArc = 0;
                        }
                        if (hasColor != 0) {
                            this.tileColors[tile] = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8) + ((data[pos + 2] & 0xff) << 16) + ((data[pos + 3] & 0xff) << 24);
                            pos += 4;
                        }
                        if (hasGradient != 0) {
                            if (shapeData == null) {
                                shapeData = new short[this.tileCount][];
                            }
                            short[] values = new short[3];
                            int packed = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8) + ((data[pos + 2] & 0xff) << 16) + ((data[pos + 3] & 0xff) << 24);
                            values[0] = (short) packed;
                            values[1] = (short) (packed >> 16);
                            values[2] = (short) data[pos + 4];
                            shapeData[tile] = values;
                            shapeCount++;
                            shapeValueCount += 3;
                            pos += 5;
                        }
                        if (hasOffset != 0 && (this.formatFlags & 0x20) != 0) {
                            this.tileStartsA[tile] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                            this.tileStartsB[tile] = (short) (((data[pos + 3] & 0xff) << 8) + (data[pos + 2] & 0xff));
                            pos += 4;
                        }
                        if (hasSize != 0) {
                            if ((this.formatFlags & 0x10) == 0) {
                                this.tileWidths[tile] = (short) (data[pos] & 0xff);
                                this.tileHeights[tile] = (short) (data[pos + 1] & 0xff);
                                pos += 2;
                            } else {
                                this.tileWidths[tile] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                this.tileHeights[tile] = (short) (((data[pos + 3] & 0xff) << 8) + (data[pos + 2] & 0xff));
                                pos += 4;
                            }
                        }
                        if (hasArc != 0) {
                            if (shapeData == null) {
                                shapeData = new short[this.tileCount][];
                            }
                            short[] values = new short[2];
                            values[0] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                            values[1] = (short) (((data[pos + 3] & 0xff) << 8) + (data[pos + 2] & 0xff));
                            shapeData[tile] = values;
                            shapeCount++;
                            shapeValueCount += 2;
                            pos += 4;
                        }
                        if (hasTriangle != 0) {
                            if (shapeData == null) {
                                shapeData = new short[this.tileCount][];
                            }
                            short[] values = new short[4];
                            values[0] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                            values[1] = (short) (((data[pos + 3] & 0xff) << 8) + (data[pos + 2] & 0xff));
                            values[2] = (short) (((data[pos + 5] & 0xff) << 8) + (data[pos + 4] & 0xff));
                            values[3] = (short) (((data[pos + 7] & 0xff) << 8) + (data[pos + 6] & 0xff));
                            pos += 8;
                            shapeData[tile] = values;
                            shapeCount++;
                            shapeValueCount += 4;
                        }
                    }
                    if (shapeCount > 0) {
                        this.extraData = new short[shapeValueCount];
                        this.extraIndex = new short[shapeCount << 1];
                        int entry = 0;
                        int valuePos = 0;
                        for (short tile = 0; tile < this.tileCount; tile++) {
                            int valuesPerTile;
                            if (this.tileKinds[tile] != 3 && this.tileKinds[tile] != 4) {
                                if (this.tileKinds[tile] != 6 && this.tileKinds[tile] != 7) {
                                    if (this.tileKinds[tile] == 9) {
                                        valuesPerTile = 3;
                                    } else {
                                        valuesPerTile = -1;
                                    }
                                } else {
                                    valuesPerTile = 4;
                                }
                            } else {
                                valuesPerTile = 2;
                            }
                            if (valuesPerTile > 0) {
                                this.extraIndex[entry << 1] = tile;
                                this.extraIndex[(entry << 1) + 1] = (short) valuePos;
                                for (int v = 0; v < valuesPerTile; v++) {
                                    this.extraData[valuePos] = shapeData[tile][v];
                                    valuePos++;
                                    valuePos = (short) valuePos;
                                }
                                shapeData[tile] = null;
                                entry++;
                            }
                        }
                    }
                }
                short moduleCount = (short) (((data[pos + 1] & 0xff) << 8) + (data[pos] & 0xff));
                pos += 2;
                if (moduleCount > 0) {
                    this.tileIndexBytes = new byte[moduleCount];
                    this.tileXs = new short[moduleCount];
                    this.tileYs = new short[moduleCount];
                    this.tileFlagBytes = new byte[moduleCount];
                    int m = 0;
                    while (m < moduleCount) {
                        this.tileIndexBytes[m] = data[pos];
                        pos++;
                        if ((this.formatFlags & 0x400) == 0) {
                            this.tileXs[m] = (short) data[pos];
                            this.tileYs[m] = (short) data[pos + 1];
                            pos += 2;
                        } else {
                            this.tileXs[m] = (short) (((data[pos + 1] & 0xff) << 8) + (data[pos] & 0xff));
                            this.tileYs[m] = (short) (((data[pos + 3] & 0xff) << 8) + (data[pos + 2] & 0xff));
                            pos += 4;
                        }
                        this.tileFlagBytes[m] = data[pos];
                        m++;
                        pos++;
                    }
                }
                if ((this.formatFlags & 0x8000) != 0) {
                    short rectCount = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                    pos += 2;
                    if ((this.formatFlags & 0x400) == 0) {
                        this.frameRectBytes = new byte[rectCount << 2];
                        System.arraycopy(data, pos, this.frameRectBytes, 0, rectCount << 2);
                        pos = (rectCount << 2) + pos;
                    } else {
                        this.frameRectShorts = new short[rectCount << 2];
                        pos = decodeShorts(data, pos, this.frameRectShorts, 0, rectCount << 2, false);
                    }
                }
                short frameTotal = (short) (((data[pos + 1] & 0xff) << 8) + (data[pos] & 0xff));
                pos += 2;
                if (frameTotal > 0) {
                    this.frameIdBytes = new byte[frameTotal];
                    this.frameTileStart = new short[frameTotal];
                    if ((this.formatFlags & 0x8000) != 0) {
                        this.frameRectStart = new short[frameTotal + 1];
                    }
                    short rectSum = 0;
                    for (int frame = 0; frame < frameTotal; frame++) {
                        this.frameIdBytes[frame] = data[pos];
                        pos++;
                        this.frameTileStart[frame] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                        pos += 2;
                        if ((this.formatFlags & 0x8000) != 0 && (this.formatFlags & 0x8000) != 0) {
                            this.frameRectStart[frame] = rectSum;
                            rectSum += data[pos];
                            pos++;
                        }
                    }
                    if ((this.formatFlags & 0x8000) != 0) {
                        this.frameRectStart[this.frameRectStart.length - 1] = rectSum;
                    }
                    if ((this.formatFlags & 0x1000) == 0) {
                        int rectValues = frameTotal << 2;
                        if ((this.formatFlags & 0x400) == 0) {
                            this.tileDataBytes = new byte[rectValues];
                            int v = 0;
                            while (v < rectValues) {
                                this.tileDataBytes[v] = data[pos];
                                v++;
                                pos++;
                            }
                        } else {
                            this.tileDataShorts = new short[rectValues];
                            int v = 0;
                            while (v < rectValues) {
                                this.tileDataShorts[v] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                v++;
                                pos += 2;
                            }
                        }
                    }
                }
                short animFrameTotal = (short) (((data[pos + 1] & 0xff) << 8) + (data[pos] & 0xff));
                pos += 2;
                if (animFrameTotal > 0) {
                    this.tileLayerBytes = new byte[animFrameTotal];
                    this.sequenceValueBytes = new byte[animFrameTotal];
                    this.tileOffsetXs = new short[animFrameTotal];
                    this.tileOffsetYs = new short[animFrameTotal];
                    this.tileTransformBytes = new byte[animFrameTotal];
                    int a = 0;
                    while (a < animFrameTotal) {
                        this.tileLayerBytes[a] = data[pos];
                        pos++;
                        this.sequenceValueBytes[a] = data[pos];
                        pos++;
                        if ((this.formatFlags & 0x40000) == 0) {
                            this.tileOffsetXs[a] = (short) data[pos];
                            this.tileOffsetYs[a] = (short) data[pos + 1];
                            pos += 2;
                        } else {
                            this.tileOffsetXs[a] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                            this.tileOffsetYs[a] = (short) (((data[pos + 3] & 0xff) << 8) + (data[pos + 2] & 0xff));
                            pos += 4;
                        }
                        this.tileTransformBytes[a] = data[pos];
                        a++;
                        pos++;
                    }
                }
                short animTotal = (short) (((data[pos + 1] & 0xff) << 8) + (data[pos] & 0xff));
                pos += 2;
                if (animTotal > 0) {
                    this.frameDurations = new byte[animTotal];
                    this.frameStartIndex = new short[animTotal];
                    int a = 0;
                    while (a < animTotal) {
                        this.frameDurations[a] = data[pos];
                        pos++;
                        this.frameStartIndex[a] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                        a++;
                        pos += 2;
                    }
                }
                if (this.tileCount > 0) {
                    if ((this.formatFlags & 0x1000000) != 0 && (this.formatFlags & 0x1000000) != 0 && pos < data.length) {
                        short paletteFormat = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                        pos += 2;
                        byte paletteSetCount;
                        if ((this.formatFlags & 0x40000000) != 0) {
                            paletteSetCount = (byte) data[pos];
                            pos++;
                        } else {
                            paletteSetCount = 1;
                        }
                        if (this.paletteSizes == null) {
                            this.paletteSizes = new int[paletteSetCount];
                        }
                        for (int set = 0; set < paletteSetCount; set++) {
                            int paletteTotal = data[pos] & 0xff;
                            pos++;
                            int previousCount = this.frameCount;
                            this.frameCount = paletteTotal;
                            int size = data[pos] & 0xff;
                            pos++;
                            if (size == 0) {
                                size = 256;
                            }
                            this.paletteSizes[set] = size;
                            if (this.frameCache == null) {
                                int[] dimensions = {paletteSetCount, 25};
                                this.frameCache = (int[][][]) Array.newInstance(int[].class, dimensions);
                            }
                            for (int p = 0; p < this.frameCount; p++) {
                                this.frameCache[set][p] = new int[size];
                                int[] palette = this.frameCache[set][p];
                                if (paletteFormat == -30584) {
                                    // ARGB 8888
                                    for (int c = 0; c < size; c++) {
                                        int color = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8) + ((data[pos + 2] & 0xff) << 16) + ((data[pos + 3] & 0xff) << 24);
                                        pos += 4;
                                        if ((~0xffffff & color) != -16777216) {
                                            this.hasAlphaPixels = true;
                                            if ((~0xffffff & color) != 0) {
                                                this.hasSemiAlpha = true;
                                            }
                                        }
                                        palette[c] = color;
                                    }
                                } else if (paletteFormat == 17476) {
                                    // ARGB 4444
                                    for (int c = 0; c < size; c++) {
                                        short value = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                        pos += 2;
                                        if ((0xf000 & value) != 61440) {
                                            this.hasAlphaPixels = true;
                                            if ((0xf000 & value) != 0) {
                                                this.hasSemiAlpha = true;
                                            }
                                        }
                                        palette[c] = value & 0xf | ((0xf000 & value) << 16 | (0xf000 & value) << 12
                                                | (value & 0xf00) << 12 | (value & 0xf00) << 8 | (value & 0xf0) << 8
                                                | (value & 0xf0) << 4 | (value & 0xf) << 4);
                                    }
                                } else if (paletteFormat == 21781) {
                                    // ARGB 1555
                                    for (int c = 0; c < size; c++) {
                                        short value = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                        pos += 2;
                                        int alpha = -16777216;
                                        if ((0x8000 & value) != 32768) {
                                            alpha = 0;
                                            this.hasAlphaPixels = true;
                                        }
                                        int color = alpha | (value & 0x7c00) << 9 | (value & 0x3e0) << 6 | (value & 0x1f) << 3;
                                        if (color == 16253176) {
                                            color = 16711935;
                                        }
                                        palette[c] = color;
                                    }
                                } else if (paletteFormat == 25861) {
                                    // RGB 565
                                    for (int c = 0; c < size; c++) {
                                        short value = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                        pos += 2;
                                        int alpha = -16777216;
                                        if ((0xffff & value) == 63519) {
                                            alpha = 0;
                                            this.hasAlphaPixels = true;
                                        }
                                        int color = alpha | (0xf800 & value) << 8 | (value & 0x7e0) << 5 | (value & 0x1f) << 3;
                                        if (color == 16253176) {
                                            color = 16711935;
                                        }
                                        palette[c] = color;
                                    }
                                } else if (paletteFormat == -30712) {
                                    // RGB 888
                                    this.hasSemiAlpha = false;
                                    for (int c = 0; c < size; c++) {
                                        int color = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8) + ((data[pos + 2] & 0xff) << 16);
                                        pos += 3;
                                        if (color == 16711935) {
                                            this.hasAlphaPixels = true;
                                        } else {
                                            color |= 0xff000000;
                                        }
                                        palette[c] = color;
                                    }
                                }
                            }
                        }
                        this.decodeMode = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                        pos += 2;
                        if (this.decodeMode == -23978 || this.decodeMode == -23198) {
                            this.hasAlphaPixels = true;
                            this.hasSemiAlpha = true;
                        }
                        if (this.decodeMode == 25840 || this.decodeMode == -22976) {
                            if (this.decodeBase == null) {
                                this.decodeBase = new int[paletteSetCount];
                                this.decodeShift = new int[paletteSetCount];
                            }
                            for (int set = 0; set < paletteSetCount; set++) {
                                int bits = this.paletteSizes[set] - 1;
                                this.decodeBase[set] = 1;
                                this.decodeShift[set] = 0;
                                while (bits != 0) {
                                    bits >>= 1;
                                    this.decodeBase[set] <<= 1;
                                    this.decodeShift[set]++;
                                }
                                this.decodeBase[set]--;
                            }
                        }
                        if (this.tileCount > 0) {
                            this.frameDataStart = new int[this.tileCount];
                            int total = 0;
                            int scan = pos;
                            for (int tile = 0; tile < this.tileCount; tile++) {
                                int next;
                                int length;
                                if ((this.formatFlags & 0x80) != 0) {
                                    length = (data[scan] & 0xff) + ((data[scan + 1] & 0xff) << 8) + ((data[scan + 2] & 0xff) << 16) + ((data[scan + 3] & 0xff) << 24);
                                    next = scan + 4;
                                } else {
                                    length = (short) (((data[scan + 1] & 0xff) << 8) + (data[scan] & 0xff));
                                    next = scan + 2;
                                }
                                this.frameDataStart[tile] = total;
                                total += length;
                                scan = next + length;
                            }
                            this.frameData = new byte[total];
                            int tile = 0;
                            while (tile < this.tileCount) {
                                int next;
                                int length;
                                if ((this.formatFlags & 0x80) != 0) {
                                    length = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8) + ((data[pos + 2] & 0xff) << 16) + ((data[pos + 3] & 0xff) << 24);
                                    next = pos + 4;
                                } else {
                                    length = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                    next = pos + 2;
                                }
                                System.arraycopy(data, next, this.frameData, this.getFrameOffset(tile), length);
                                tile++;
                                pos = next + length;
                            }
                        }
                    }
                    int layerTotal = this.frameCount;
                    this.frameRemap = new short[16][];
                    this.currentFrame = -1;
                    if ((this.formatFlags & 0x1000) != 0) {
                        // frame rectangles are not stored, compute them from the modules
                        int frames = this.getFrameCount();
                        if (frames > 0) {
                            if ((this.formatFlags & 0x400) == 0 && (this.loadFlags & 4) == 0) {
                                this.tileDataBytes = new byte[frames << 2];
                                int frame = 0;
                                int out = 0;
                                while (frame < frames) {
                                    this.drawFrame(SpriteRenderer.boundsScratch, frame, 0, 0, 0, false);
                                    this.tileDataBytes[out] = (byte) SpriteRenderer.boundsScratch[0];
                                    this.tileDataBytes[out + 1] = (byte) SpriteRenderer.boundsScratch[1];
                                    this.tileDataBytes[out + 2] = (byte) (SpriteRenderer.boundsScratch[2] - SpriteRenderer.boundsScratch[0]);
                                    this.tileDataBytes[out + 3] = (byte) (SpriteRenderer.boundsScratch[3] - SpriteRenderer.boundsScratch[1]);
                                    frame++;
                                    out += 4;
                                }
                            } else {
                                this.tileDataShorts = new short[frames << 2];
                                int frame = 0;
                                int out = 0;
                                while (frame < frames) {
                                    this.drawFrame(SpriteRenderer.boundsScratch, frame, 0, 0, 0, false);
                                    this.tileDataShorts[out] = (short) SpriteRenderer.boundsScratch[0];
                                    this.tileDataShorts[out + 1] = (short) SpriteRenderer.boundsScratch[1];
                                    this.tileDataShorts[out + 2] = (short) (SpriteRenderer.boundsScratch[2] - SpriteRenderer.boundsScratch[0]);
                                    this.tileDataShorts[out + 3] = (short) (SpriteRenderer.boundsScratch[3] - SpriteRenderer.boundsScratch[1]);
                                    frame++;
                                    out += 4;
                                }
                            }
                        }
                    } else if ((this.loadFlags & 4) != 0) {
                        this.loadFlags &= ~4;
                    }
                }
            } catch (Exception ignored) {}
        }
    }

    final void drawFrameSlice(final int[] out, final int anim, final int unusedA, final int x, final int y, final int unusedB) {
        int flags = this.tileTransformBytes[this.frameStartIndex[anim] + 0] & 0xf;
        int frame = this.getTileLayer(anim, 0);
        int entry = this.frameStartIndex[anim] + 0;
        short offsetX = this.tileOffsetXs[entry];
        int entryY = this.frameStartIndex[anim] + 0;
        this.computeBounds(out, frame, x + offsetX, y + this.tileOffsetYs[entryY], flags, false, false);
    }

    public final void drawFrame(final int[] out, final int frame, final int x, final int y, final int unused, final boolean unusedFlag) {
        this.computeBounds(out, frame, x, y, 0, false, true);
    }

    // Builds the character-to-glyph hash table of a font.
    public final void loadTileTable(final short[] table) {
        this.tileLookupBuckets = table[0];
        this.tileLookup = new short[this.tileLookupBuckets][];
        int pos = 1;
        for (int bucket = 0; bucket < this.tileLookupBuckets; bucket++) {
            this.tileLookup[bucket] = new short[2];
            this.tileLookup[bucket][0] = table[pos];
            pos++;
            this.tileLookup[bucket][1] = table[pos];
            pos++;
        }
        while (pos < table.length) {
            short bucket = table[pos];
            pos++;
            short extra = table[pos];
            pos++;
            short[] entries = new short[(extra << 1) + 2];
            entries[0] = this.tileLookup[bucket][0];
            entries[1] = this.tileLookup[bucket][1];
            for (int e = 0; e < extra; e++) {
                entries[(e << 1) + 2] = table[pos];
                pos++;
                entries[(e << 1) + 3] = table[pos];
                pos++;
            }
            this.tileLookup[bucket] = entries;
        }
        this.baselineOffset = -this.getTileY(0, 0);
        this.lineSpacingBase = this.getTileY(0, 1) + this.baselineOffset;
        this.computeLineStep();
        this.spaceWidthBase = this.getTileX(this.lookupGlyphIndex(32), 0);
    }

    final int[] renderFrameToBuffer(final int frame, final int layer, final int[] unusedBuffer, final int unusedA, final int unusedB) {
        int width = this.getLineStepAlt(frame);
        int height = this.getTileHeight(frame);
        int rectX = this.getTileOffset(frame);
        int rectY = this.getTileWidth(frame);
        int drawX = -rectX;
        int drawY = -rectY;
        if ((Engine.effectFlags & 0x2000) != 0) {
            int scaleX = Engine.getScaleX();
            int scaleY = Engine.getScaleY();
            width = width * scaleX / 100;
            height = height * scaleY / 100;
            drawX = scaleX * drawX / 100;
            drawY = drawY * scaleY / 100;
        }
        int size = width * height;
        int[] pixels;
        if (width != 0 && height != 0) {
            pixels = new int[size];
            int previousLayer = this.currentLayer;
            this.currentLayer = layer;
            setRenderTarget(pixels, width, height, 2);
            this.drawSprite(Engine.graphics, frame, drawX, drawY, 0, 0, 0);
            setRenderTarget(null, 0, 0, 2);
            this.currentLayer = previousLayer;
        } else {
            pixels = null;
        }
        return pixels;
    }

    // Returns the x/y pairs of all marker modules (kind 5) in a frame, or null if there are none.
    public final int[] collectSpecialTiles(final int frame, final int[] unused, final int unusedA, final int unusedB) {
        int modules = this.getCellCount(frame);
        int found = 0;
        for (int m = 0; m < modules; m++) {
            int tile = this.getTileIndex(frame, m);
            if ((this.getTileFlags(frame, m) & 0x10) == 0 && (this.tileKinds != null ? this.tileKinds[tile] : (byte) 0) == 5 && (-1 == -1 || -1 == tile)) {
                found++;
            }
        }
        int[] positions;
        if (found > 0) {
            positions = new int[found << 1];
            int total = this.getCellCount(frame);
            int out = 0;
            for (int m = 0; m < total; m++) {
                int tile = this.getTileIndex(frame, m);
                if ((this.getTileFlags(frame, m) & 0x10) == 0 && (this.tileKinds != null ? this.tileKinds[tile] : (byte) 0) == 5) {
                    positions[out] = this.getTileX(frame, m);
                    positions[out + 1] = this.getTileY(frame, m);
                    out += 2;
                }
            }
        } else {
            positions = null;
        }
        return positions;
    }

    // Word-wraps text to maxWidth; result[0] is the line count, then (end index, width, style) per line.
    public final short[] layoutText(final String text, final int maxWidth, final boolean unused) {
        if (SpriteRenderer.lineBuffer == null) {
            SpriteRenderer.lineBuffer = new short[500];
        }
        int length = text.length();
        short lineWidth = 0;
        short out = 1;
        int breakIndex = 0;
        boolean breakBold = this.boldOn;
        boolean breakUnderline = this.underlineOn;
        int breakLayer = this.currentLayer;
        int hasBreak = 0;
        short wordWidth = 0;
        boolean bold = this.boldOn;
        boolean underline = this.underlineOn;
        int layer = this.currentLayer;
        int lineStyle = layer & 0xfff | (bold ? 4096 : 0) | (underline ? 8192 : 0);
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            if (c != ' ' && c != SpriteRenderer.lineBreakChar) {
                if (c == '\\') {
                    i++;
                    char code = text.charAt(i);
                    if (code == '^') {
                        bold = !bold;
                    } else if (code == '_') {
                        underline = !underline;
                    } else {
                        int newLayer = (code & 0xff) - 48;
                        if (newLayer >= this.frameCount) {
                            newLayer = layer;
                        }
                        layer = newLayer;
                    }
                } else if (c == '\n') {
                    SpriteRenderer.lineBuffer[out++] = (short) i;
                    SpriteRenderer.lineBuffer[out++] = lineWidth;
                    SpriteRenderer.lineBuffer[out] = (short) lineStyle;
                    lineStyle = (underline ? 8192 : 0) | (layer & 0xfff | (bold ? 4096 : 0));
                    wordWidth = 0;
                    out = (short) (out + 1);
                    lineWidth = 0;
                } else {
                    int glyph;
                    if (c < ' ') {
                        if (c == '\u0001') {
                            i++;
                            continue;
                        }
                        if (c != '\u0002') {
                            continue;
                        }
                        i++;
                        glyph = text.charAt(i);
                    } else {
                        glyph = this.lookupGlyphIndex(c);
                    }
                    if (glyph >= this.getFrameCount()) {
                        glyph = 0;
                    }
                    int advance = this.getGlyphAdvance(glyph) + this.getLetterSpacing();
                    if (bold) {
                        advance++;
                    }
                    wordWidth += (short) advance;
                    lineWidth += (short) advance;
                    if (lineWidth > maxWidth && hasBreak != 0) {
                        for (int back = breakIndex; back >= 0 && (text.charAt(back) == ' ' || text.charAt(back) == SpriteRenderer.lineBreakChar); back--) {
                            if (text.charAt(back) == ' ') {
                                lineWidth -= (short) this.getSpaceWidthScaled();
                            }
                        }
                        SpriteRenderer.lineBuffer[out++] = (short) (breakIndex + 1);
                        SpriteRenderer.lineBuffer[out++] = (short) (lineWidth - wordWidth);
                        SpriteRenderer.lineBuffer[out] = (short) lineStyle;
                        lineStyle = (breakUnderline ? 8192 : 0) | (breakLayer & 0xfff | (breakBold ? 4096 : 0));
                        hasBreak = 0;
                        out = (short) (out + 1);
                        lineWidth = 0;
                        i = breakIndex;
                        layer = breakLayer;
                        bold = breakBold;
                        underline = breakUnderline;
                    }
                }
            } else {
                if (c == ' ') {
                    lineWidth = (short) ((short) this.getSpaceWidthScaled() + lineWidth);
                }
                short scan = (short) i;
                if (lineWidth > maxWidth) {
                    for (int back = scan; back >= 0 && (text.charAt(back) == ' ' || text.charAt(back) == SpriteRenderer.lineBreakChar); back--) {
                        if (text.charAt(back) == ' ') {
                            lineWidth -= (short) this.getSpaceWidthScaled();
                        }
                    }
                    for (; scan < length && (text.charAt(scan) == ' ' || text.charAt(scan) == SpriteRenderer.lineBreakChar); scan++) {}
                    i = (short) (scan - 1);
                    SpriteRenderer.lineBuffer[out++] = (short) (i + 1);
                    SpriteRenderer.lineBuffer[out++] = (short) lineWidth;
                    SpriteRenderer.lineBuffer[out] = (short) lineStyle;
                    lineStyle = (underline ? 8192 : 0) | (layer & 0xfff | (bold ? 4096 : 0));
                    breakBold = bold;
                    breakIndex = i;
                    out = (short) (out + 1);
                    lineWidth = 0;
                    breakLayer = layer;
                    breakUnderline = underline;
                    hasBreak = 0;
                    wordWidth = 0;
                } else {
                    wordWidth = 0;
                    breakIndex = scan;
                    breakLayer = layer;
                    breakBold = bold;
                    hasBreak = 1;
                    breakUnderline = underline;
                }
            }
        }
        SpriteRenderer.lineBuffer[out++] = (short) length;
        SpriteRenderer.lineBuffer[out++] = lineWidth;
        SpriteRenderer.lineBuffer[out] = (short) lineStyle;
        SpriteRenderer.lineBuffer[0] = (short) ((short) (out + 1) / 3);
        return SpriteRenderer.lineBuffer;
    }

    final int getLineStepAlt(final int frame) {
        return (this.formatFlags & 0x400) == 0 && (this.loadFlags & 4) == 0 ? this.tileDataBytes[(frame << 2) + 2] & 0xff : this.tileDataShorts[(frame << 2) + 2] & 0xffff;
    }

    final int getTileLayer(final int anim, final int index) {
        final int entry = this.frameStartIndex[anim] + index;
        return this.tileLayerBytes[entry] & 0xff;
    }

    final Object getCacheArray() {
        return (this.loadFlags & 1) != 0 ? this.colorFrames : this.frameHandles;
    }

    final void drawFrameAt(final h graphics, final int frame, final int x, final int y, final int transform, final int drawParam, final int drawParamExtra) {
        if (SpriteRenderer.measureMode == 0) {
            int layer = this.currentLayer;
            int remapIndex = this.currentFrame;
        }
        int modules = this.getCellCount(frame);
        if (modules > 0) {
            for (int m = 0; m < modules; m++) {
                int entry = this.frameTileStart[frame] + m;
                int flags = this.tileFlagBytes[entry] & 0xff;
                int tile = this.tileIndexBytes[entry] & 0xff;
                int mapped;
                if ((flags & 0x10) == 0 && this.currentFrame >= 0) {
                    mapped = this.frameRemap[this.currentFrame][tile];
                } else {
                    mapped = tile;
                }
                int width = 0;
                int height = 0;
                if ((flags & 0x10) == 0) {
                    width = this.tileWidths[mapped] & 0xffff;
                    height = this.tileHeights[mapped] & 0xffff;
                }
                int offsetX = this.tileXs[entry];
                int offsetY = this.tileYs[entry];
                int spanHeight;
                int spanWidth;
                if ((flags & 4) != 0) {
                    spanHeight = width;
                    spanWidth = height;
                } else {
                    spanHeight = height;
                    spanWidth = width;
                }
                if ((transform & 1) != 0) {
                    flags = flags & ~7 | SpriteRenderer.mirrorHorizMap[flags & 7];
                    offsetX = -offsetX - spanWidth;
                }
                if ((transform & 2) != 0) {
                    flags = flags & ~7 | SpriteRenderer.mirrorVertMap[flags & 7];
                    offsetY = -offsetY - spanHeight;
                }
                int drawX;
                int drawY;
                if ((transform & 4) != 0) {
                    flags = flags & ~7 | SpriteRenderer.rotate90Map[flags & 7];
                    drawX = -offsetY - spanHeight;
                    drawY = offsetX;
                } else {
                    drawX = offsetX;
                    drawY = offsetY;
                }
                if ((Engine.effectFlags & 0x2000) != 0 && SpriteRenderer.measureMode != 1) {
                    int scaleX = Engine.getScaleX();
                    int scaleY = Engine.getScaleY();
                    drawX = drawX * scaleX / 100;
                    drawY = drawY * scaleY / 100;
                }
                int px = x + drawX;
                int py = y + drawY;
                if ((flags & 0x10) != 0) {
                    this.drawSprite(graphics, mapped, px, py, flags & 0xf, drawParam, drawParamExtra);
                } else {
                    this.drawTile(graphics, tile, px, py, flags & 0xf, width, height);
                }
            }
        }
    }

    final void enableCaching(final boolean unused) {
        this.loadFlags |= 1;
    }

    final int getLineStep() {
        return this.fontScale >= 0 ? this.lineStep * this.fontScale >> 8 : this.lineStep;
    }

    final int getTileHeight(final int frame) {
        return (this.formatFlags & 0x400) == 0 && (this.loadFlags & 4) == 0 ? this.tileDataBytes[(frame << 2) + 3] & 0xff : this.tileDataShorts[(frame << 2) + 3] & 0xffff;
    }

    final void invalidateCache(final int layer, final int unused) {
        if ((this.loadFlags & 1) != 0) {
            if (this.colorFrames != null && layer < this.colorFrames.length) {
                this.colorFrames[layer] = null;
            }
        } else if (this.frameHandles != null && layer < this.frameHandles.length) {
            this.frameHandles[layer] = null;
        }
    }

    final int getTileOffset(final int frame) {
        return (this.formatFlags & 0x400) == 0 && (this.loadFlags & 4) == 0 ? (int) this.tileDataBytes[frame << 2] : (int) this.tileDataShorts[frame << 2];
    }

    public final void computeLineStep() {
        this.lineStep = this.getTileY(0, 2) - this.getTileY(0, 1);
    }

    final int getLetterSpacing() {
        return this.fontScale >= 0 ? this.letterSpacingBase * this.fontScale >> 8 : this.letterSpacingBase;
    }

    final int getTileWidth(final int frame) {
        return (this.formatFlags & 0x400) == 0 && (this.loadFlags & 4) == 0 ? (int) this.tileDataBytes[(frame << 2) + 1] : (int) this.tileDataShorts[(frame << 2) + 1];
    }

    final void resetSpacing() {
        this.letterSpacingBase = 0;
    }

    public final boolean hasColorFrame(final int layer) {
        return layer >= 0 && this.colorFrames != null && layer < this.colorFrames.length && this.colorFrames[layer] != null;
    }

    final int getLineSpacing() {
        return this.fontScale >= 0 ? this.lineSpacingBase * this.fontScale >> 8 : this.lineSpacingBase;
    }

    public final boolean hasMaskFrame(final int layer) {
        return layer >= 0 && this.frameHandles != null && layer < this.frameHandles.length && this.frameHandles[layer] != null;
    }

    final int getCurrentLayer() {
        return this.currentLayer;
    }

    // Blends the source palette toward the target palette (or a fixed colour) into the cached palette.
    final void applyTint(int amount) {
        int transparent = 0;
        if (amount < 0) {
            amount = 0;
        } else if (amount > 255) {
            amount = 255;
        }
        if (amount != this.lastTint) {
            int source = this.cacheSlotA;
            int target = this.cacheSlotB;
            int result = this.cachedLayer;
            boolean toColor = this.blendToColor;
            int[] from = (int[]) this.getCachedFrame(0, source);
            int[] out = (int[]) this.getCachedFrame(0, result);
            int n = this.paletteSizes[0];
            if (!toColor) {
                int[] to = (int[]) this.getCachedFrame(0, target);
                while (--n >= 0) {
                    int color = from[n];
                    if ((0xffffff & color) == 16711935) {
                        out[n] = 16711935;
                        transparent = 1;
                        continue;
                    }
                    int other = to[n];
                    int rb = color & 0xff00ff;
                    out[n] = rb + (((other & 0xff00ff) - rb) * amount >> 8) & 0xff00ff;
                    int g = color >> 8 & 0xff00ff;
                    out[n] = ((other >> 8 & 0xff00ff) - g) * amount + (g << 8) & ~0xff00ff | out[n];
                    if ((out[n] & ~0xffffff) != -16777216) {
                        transparent = 1;
                    }
                }
            } else {
                int colorRB = (target & 0xff00ff) * amount;
                int colorG = (target >> 8 & 0xff00ff) * amount;
                int inverse = 256 - amount;
                transparent = 0;
                while (--n >= 0) {
                    if ((from[n] & 0xffffff) == 16711935) {
                        out[n] = 16711935;
                        transparent = 1;
                        continue;
                    }
                    out[n] = (from[n] & 0xff00ff) * inverse + colorRB >> 8 & 0xff00ff;
                    out[n] |= (from[n] >> 8 & 0xff00ff) * inverse + colorG & ~0xff00ff;
                    if ((out[n] & ~0xffffff) != -16777216) {
                        transparent = 1;
                    }
                }
            }
            if (transparent == 0 && this.hasAlphaPixels) {}
            this.lastTint = amount;
        }
    }

    final void setLetterSpacing(final int spacing) {
        this.letterSpacingBase = spacing;
    }

    public final void setCurrentLayer(final int layer) {
        if (layer < this.frameCount && layer >= 0) {
            this.currentLayer = layer;
        }
    }

    static {
        SpriteRenderer.pngSignature = new byte[] { -119, 80, 78, 71, 13, 10, 26, 10 };
        SpriteRenderer.ihdrType = new byte[] { 73, 72, 68, 82 };
        SpriteRenderer.plteType = new byte[] { 80, 76, 84, 69 };
        SpriteRenderer.trnsType = new byte[] { 116, 82, 78, 83 };
        SpriteRenderer.idatType = new byte[] { 73, 68, 65, 84 };
        final byte[] iendType = { 73, 69, 78, 68 };
        final byte[] ihdrTailAlpha = { 8, 6, 0, 0, 0 };
        SpriteRenderer.ihdrTail = new byte[] { 8, 3, 0, 0, 0 };
        SpriteRenderer.iendTrailer = new byte[] { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
        SpriteRenderer.zlibHeader = new byte[] { 120, -100, 1 };
        SpriteRenderer.crcTable = new int[256];
        SpriteRenderer.paintBlankFlag = false;
        SpriteRenderer.paintAltFlag = false;
        SpriteRenderer.lastCallCode = 0;
        SpriteRenderer.lastCallCode2 = 0;
        useDefaults = true;
        SpriteRenderer.cachedPalette = null;
        SpriteRenderer.textStartIndex = -1;
        SpriteRenderer.textEndIndex = -1;
        SpriteRenderer.textMaxChars = -1;
        SpriteRenderer.pendingWidthHint = -1;
        SpriteRenderer.pendingHeightHint = -1;
        SpriteRenderer.measureMode = 0;
        SpriteRenderer.screenWidth = 800;
        SpriteRenderer.screenHeight = 480;
        SpriteRenderer.frameCounter = 0;
        SpriteRenderer.transformOrderA = new int[] { 0, 2, 1, 3, 5, 7, 4, 6 };
        SpriteRenderer.mirrorHorizMap = new int[] { 1, 0, 3, 2, 6, 7, 4, 5 };
        SpriteRenderer.mirrorVertMap = new int[] { 2, 3, 0, 1, 5, 4, 7, 6 };
        SpriteRenderer.rotate90Map = new int[] { 4, 5, 6, 7, 3, 2, 1, 0 };
        SpriteRenderer.boundsScratch = new int[4];
        SpriteRenderer.renderCacheEnabled = true;
        SpriteRenderer.isDirty = false;
        SpriteRenderer.lineBreakChar = '|';
        SpriteRenderer.boldEnabled = false;
        SpriteRenderer.hasSavedState = false;
        SpriteRenderer.pendingIndexA = -1;
        SpriteRenderer.pendingIndexB = -1;
    }
}
