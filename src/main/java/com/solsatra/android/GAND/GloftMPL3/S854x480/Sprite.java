package com.solsatra.android.GAND.GloftMPL3.S854x480;

import java.lang.reflect.Array;

import javax.microedition.wrapper.ah;

public final class Sprite {
    private static int lastStyleKey;
    private static int[] Buffer0;
    private static int boundLeft;
    private static int boundTop;
    private static int boundRight;
    private static int boundBottom;
    public static int textWidth;
    public static int textHeight;
    static short[] lineBreaks;
    static int[] pixelBuffer;
    public static int[] renderTarget;
    static int lastWidth;
    static int lastHeight;
    static int lastFlags;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    private static byte[] pngSignature = {-119, 80, 78, 71, 13, 10, 26, 10};
    private static byte[] ihdrTag = {73, 72, 68, 82};
    private static byte[] plteTag = {80, 76, 84, 69};
    private static byte[] trnsTag = {116, 82, 78, 83};
    private static byte[] idatTag = {73, 68, 65, 84};
    private static byte[] ihdrIndexedTail;
    private static byte[] iendChunk;
    private static byte[] zlibHeader;
    private static int[] crcTable;
    public static boolean ready;
    public static boolean debugMode;
    public static int lastX;
    public static int lastY;
    private static final boolean _PROFILE;
    private static int[] tempPalette;
    private static int text_start;
    private static int text_end;
    private static int text_maxlen;
    private static int lastZoomIndex;
    private static int lastScaleIndex;
    private static int measureMode;
    static int screenWidth;
    static int screenHeight;
    private static int animTime;
    private static int[] transformToMidp;
    private static int[] flipXTransforms;
    private static int[] flipYTransforms;
    private static int[] rotateTransforms;
    static int[] boundsScratch;
    private static boolean cacheEnabled;
    static boolean wrapEnabled;
    static char escapeChar;
    static boolean debugFlag;
    private static boolean pendingFlush;
    private static int lastIndexA;
    private static int lastIndexB;
    private byte[] frameFadeLevels;
    private int lineSpacing;
    private int charSpacing;
    private int spaceWidth;
    private int baseline;
    private short[] auxBoundsShorts;
    private short[] frameExtraStarts;
    private byte[] extraBytes;
    private byte[] elementIds;
    private byte[] elementFlags;
    private short[] elementX;
    private short[] elementY;
    private byte[] partExtraBytes;
    private short[] partStarts;
    private byte[] animExtraBytes;
    private byte[] partTypes;
    private byte[] partIndices;
    private short[] partX;
    private short[] partY;
    private byte[] partFlags;
    private short[][] remapTables;
    private int remapIndex;
    private byte[] regionData;
    private int[] regionOffsets;
    private int formatFlags;
    private short[][][] animationData;
    private int[][][] _palettes;
    private byte[] scratchBytes;
    private int paletteCount;
    private int[] paletteSizes;
    private int currentPalette;
    private short[][] charIndexTable;
    private short charHashSize;
    private int elementCount;
    private short[] frameOffsetX;
    private short[] frameOffsetY;
    private short[] transformParams;
    private short[] transformIndex;
    private byte[] sequenceElementCounts;
    private short[] sequenceElementStarts;
    private byte[] frameBounds;
    private short[] frameBoundsShort;
    private byte[] auxBytes;
    private short[] auxShorts;
    private byte[] auxBoundsBytes;
    private boolean hasAlpha;
    private boolean hasSemiAlpha;
    private int renderFlags;
    private short pixelFormat;
    private int[] rleMasks;
    private int[] rleShifts;
    private int[][][] pixelCache;
    private ah[][] imageCache;
    private ah[] moduleImages;
    private int[] moduleImageX;
    private int[] moduleImageY;
    private int[] moduleImageWidths;
    private int[] moduleImageHeights;
    private int[] moduleImagePalettes;
    private byte[] elementTypes;
    private byte[] elementExtras;
    private int[] elementColors;
    int lineHeight;
    short[] frameWidths;
    short[] frameHeights;
    private int reservedPalette = -1;
    private int fadeSourcePalette = -1;
    private int fadeTarget = -1;
    private int lastAutoPalette = -1;
    private int fadeLevel = -1;
    private boolean fadeToColor = false;
    private boolean lockedState = false;
    private boolean dirtyState = false;
    private int textOffset = 0;
    private boolean underlineOn = false;
    private boolean strikeOn = false;
    private byte[] textBytes = null;
    private int textScale = -1;
    private int[] textBounds = new int[4];
    private boolean textDirty = false;
    private int clipSlot = -1;

    static {
        byte[] iendTag = {73, 69, 78, 68};
        byte[] ihdrRgbaTail = {8, 6, 0, 0, 0};
        ihdrIndexedTail = new byte[]{8, 3, 0, 0, 0};
        iendChunk = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
        zlibHeader = new byte[]{120, -100, 1};
        crcTable = new int[256];
        ready = false;
        debugMode = false;
        lastX = 0;
        lastY = 0;
        _PROFILE = true;
        tempPalette = null;
        text_start = -1;
        text_end = -1;
        text_maxlen = -1;
        lastZoomIndex = -1;
        lastScaleIndex = -1;
        measureMode = 0;
        screenWidth = 854;
        screenHeight = 480;
        animTime = 0;
        transformToMidp = new int[]{0, 2, 1, 3, 5, 7, 4, 6};
        flipXTransforms = new int[]{1, 0, 3, 2, 6, 7, 4, 5};
        flipYTransforms = new int[]{2, 3, 0, 1, 5, 4, 7, 6};
        rotateTransforms = new int[]{4, 5, 6, 7, 3, 2, 1, 0};
        boundsScratch = new int[4];
        cacheEnabled = true;
        wrapEnabled = false;
        escapeChar = '|';
        debugFlag = false;
        pendingFlush = false;
        lastIndexA = -1;
        lastIndexB = -1;
    }

    private static int readPackedShorts(byte[] data, int offset, short[] dest, int destOffset, int count, boolean singleByte) {
        int index = 0;
        while (index < count) {
            int next;
            short value;
            if (singleByte) {
                next = offset + 1;
                value = (short) data[offset];
            } else {
                int highPos = offset + 1;
                int low = data[offset] & 0xff;
                next = highPos + 1;
                value = (short) (((data[highPos] & 0xff) << 8) + low);
            }
            dest[index] = value;
            index++;
            offset = next;
        }
        return offset;
    }

    private static final int getLineEnd(short[] lines, int line) {
        return lines[line * 3 + 1];
    }

    public static void resetEscapeChar(char ch) {
        escapeChar = '|';
    }

    private void drawTextLine(javax.microedition.c.h g, String text, int x, int y, int anchor, boolean restorePalette) {
        if (text != null) {
            int drawY;
            if (textScale >= 0) {
                drawY = y + (baseline * textScale >> 8);
            } else {
                drawY = y + baseline;
            }
            int isString;
            if (text != null) {
                isString = 1;
            } else {
                isString = 0;
            }
            measureText(text, null);
            if ((anchor & 0x2b) != 0) {
                if ((anchor & 8) != 0) {
                    x -= textWidth;
                } else if ((anchor & 1) != 0) {
                    x -= textWidth >> 1;
                }
                if ((anchor & 0x20) != 0) {
                    drawY -= textHeight;
                } else if ((anchor & 2) != 0) {
                    drawY -= textHeight >> 1;
                }
            }
            if (restorePalette) {
                lastStyleKey = currentPalette;
            }
            int index;
            if (text_start >= 0) {
                index = text_start;
            } else {
                index = 0;
            }
            int end;
            if (isString != 0) {
                if (text_end >= 0) {
                    end = text_end;
                } else {
                    end = text.length();
                }
            } else if (text_end >= 0) {
                end = text_end;
            } else {
                end = ((char[]) null).length;
            }
            int limit = text_maxlen >= 0 && end > text_maxlen ? text_maxlen : end;
            int drawX = x;
            for (; index < limit; index++) {
                char ch;
                if (isString != 0) {
                    ch = text.charAt(index);
                } else {
                    ch = ((char[]) null)[index];
                }
                if (ch == '\\') {
                    index++;
                    char control;
                    if (isString != 0) {
                        control = text.charAt(index);
                    } else {
                        control = ((char[]) null)[index];
                    }
                    if (control == '_') {
                        underlineOn = !underlineOn;
                    } else if (control == '^') {
                        strikeOn = !strikeOn;
                    } else {
                        setPalette((control & 0xff) - 48);
                    }
                } else if (ch != escapeChar) {
                    int glyph;
                    if (ch > ' ') {
                        glyph = getCharIndex(ch);
                    } else {
                        if (ch == ' ') {
                            if (underlineOn) {
                                int underscore = getCharIndex(95);
                                drawFrame(g, underscore, drawX + (getSpaceWidth() - getCharWidth(underscore) >> 1), drawY, 0, 0, 0);
                            }
                            drawX += getSpaceWidth();
                            continue;
                        }
                        if (ch == '\n') {
                            drawY += getLineHeight() + getLineSpacing();
                            drawX = x;
                            continue;
                        }
                        if (ch == '\u0001') {
                            index++;
                            char palette;
                            if (isString != 0) {
                                palette = text.charAt(index);
                            } else {
                                palette = ((char[]) null)[index];
                            }
                            if (palette < paletteCount) {
                                setPalette(palette);
                            }
                            if (palette == '\u00ff') {
                                currentPalette = lastStyleKey;
                            }
                            continue;
                        }
                        if (ch != '\u0002') {
                            continue;
                        }
                        index++;
                        if (isString != 0) {
                            glyph = text.charAt(index);
                        } else {
                            glyph = ((char[]) null)[index];
                        }
                    }
                    drawFrame(g, glyph, drawX, drawY, 0, 0, 0);
                    if (underlineOn) {
                        int underscore = getCharIndex(95);
                        drawFrame(g, underscore, drawX + (getCharWidth(glyph) - getCharWidth(underscore) >> 1), drawY, 0, 0, 0);
                    }
                    if (strikeOn) {
                        drawX++;
                        drawFrame(g, glyph, drawX, drawY, 0, 0, 0);
                    }
                    drawX += getCharWidth(glyph) + getCharSpacing();
                }
            }
            if (restorePalette) {
                currentPalette = lastStyleKey;
            }
        }
    }

    private static void setRenderTarget(int[] buffer, int width, int height, int flags) {
        if (buffer == null) {
            width = BillingLog.targetWidth;
            height = BillingLog.targetHeight;
        }
        renderTarget = buffer;
        screenWidth = width;
        screenHeight = height;
        lastFlags = flags;
        lastWidth = width;
        lastHeight = height;
        BillingLog.setTarget(BillingLog.targetBuffer, 0, 0, width, height);
    }

    private void cachePixels(int[] pixels, int width, int height, int palette, int module) {
        boolean transparent = false;
        int size = width * height;
        if ((renderFlags & 1) == 0) {
            for (int i = 0; i < size; i++) {
                if ((pixels[i] & ~0xffffff) != -16777216) {
                    transparent = true;
                    break;
                }
            }
            imageCache[palette][module] = ah.a(pixels, width, height, transparent);
            return;
        }
        if (pixelCache[palette][module] == null || pixelCache[palette][module].length != size) {
            pixelCache[palette][module] = new int[size];
        }
        System.arraycopy(pixels, 0, pixelCache[palette][module], 0, size);
    }

    // dstHeight is reused as the bottom edge of the filled area
    static void fillRectAlpha(int[] pixels, int dstWidth, int dstHeight, int blendMode, int x, int y, int width, int height, int color) {
        if (width > 0 && height > 0) {
            int left;
            if (x > 0) {
                left = x;
            } else {
                left = 0;
            }
            int right;
            if (x + width < dstWidth) {
                right = x + width;
            } else {
                right = dstWidth;
            }
            int top;
            if (y > 0) {
                top = y;
            } else {
                top = 0;
            }
            if (y + height < dstHeight) {
                dstHeight = y + height;
            }
            if (left <= clipX) {
                left = clipX;
            }
            if (right >= clipX + clipWidth) {
                right = clipX + clipWidth;
            }
            if (top <= clipY) {
                top = clipY;
            }
            if (dstHeight >= clipY + clipHeight) {
                dstHeight = clipY + clipHeight;
            }
            if (left <= right && top <= dstHeight) {
                int alpha = color >>> 24;
                if (alpha != 0) {
                    int spanWidth = right - left;
                    int rows = dstHeight - top;
                    int rowSkip = dstWidth - spanWidth;
                    int pos = left + top * dstWidth - 1;
                    if (alpha == 255) {
                        while (true) {
                            rows--;
                            if (rows < 0) {
                                return;
                            }
                            int col = spanWidth;
                            while (--col >= 0) {
                                pos++;
                                pixels[pos] = color;
                            }
                            pos += rowSkip;
                        }
                    }
                    int colorRB = color & 0xff00ff;
                    int colorG = color & 0xff00;
                    if (blendMode == 0) {
                        int inverse = 255 - alpha;
                        while (true) {
                            rows--;
                            if (rows < 0) {
                                return;
                            }
                            int col = spanWidth;
                            while (--col >= 0) {
                                pos++;
                                pixels[pos] = 0xff000000 | (((pixels[pos] & 0xff00ff) - colorRB) * inverse >> 8) + colorRB & 0xff00ff
                                        | (((pixels[pos] & 0xff00) - colorG) * inverse >> 8) + colorG & 0xff00;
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
                            int dstAlpha = pixels[pos] >>> 24;
                            if (dstAlpha == 0) {
                                pixels[pos] = color;
                                continue;
                            }
                            if (dstAlpha == 255) {
                                int inverse = 255 - alpha;
                                pixels[pos] = 0xff000000 | (((pixels[pos] & 0xff00ff) - colorRB) * inverse >> 8) + colorRB & 0xff00ff
                                        | (((pixels[pos] & 0xff00) - colorG) * inverse >> 8) + colorG & 0xff00;
                                continue;
                            }
                            int outAlpha = 65025 - (255 - dstAlpha) * (255 - alpha) >> 8;
                            if (outAlpha == 0) {
                                pixels[pos] = 0;
                                continue;
                            }
                            int dstWeight = dstAlpha * (255 - alpha);
                            int red = (((pixels[pos] >> 16 & 0xff) * dstWeight >> 8) + (color >> 16 & 0xff) * alpha) / outAlpha;
                            int green = (((pixels[pos] >> 8 & 0xff) * dstWeight >> 8) + (color >> 8 & 0xff) * alpha) / outAlpha;
                            int blue = ((dstWeight * (pixels[pos] & 0xff) >> 8) + (color & 0xff) * alpha) / outAlpha;
                            if (red > 255) {
                                red = 255;
                            }
                            if (green > 255) {
                                green = 255;
                            }
                            if (blue > 255) {
                                blue = 255;
                            }
                            pixels[pos] = blue | (green << 8 | (red << 16 | outAlpha << 24));
                        }
                        pos += rowSkip;
                    }
                }
            }
        }
    }

    // dstHeight is reused as the bottom edge, dstWidth as the destination step;
    // after the orientation swap spanY holds the source stride and srcHeight the source rows
    static void blitRegion(int[] dst, int dstWidth, int dstHeight, int blendMode, int x, int y, int[] src, int srcWidth,
            int srcHeight, int alphaMode, int transform, int reserved) {
        if (srcWidth > 0 && srcHeight > 0) {
            int spanY;
            if ((transform & 4) != 0) {
                spanY = srcWidth;
            } else {
                spanY = srcHeight;
                srcHeight = srcWidth;
            }
            int left;
            if (x > 0) {
                left = x;
            } else {
                left = 0;
            }
            int right;
            if (x + srcHeight < dstWidth) {
                right = x + srcHeight;
            } else {
                right = dstWidth;
            }
            int top;
            if (y > 0) {
                top = y;
            } else {
                top = 0;
            }
            if (y + spanY < dstHeight) {
                dstHeight = y + spanY;
            }
            if (left <= clipX) {
                left = clipX;
            }
            if (right >= clipX + clipWidth) {
                right = clipX + clipWidth;
            }
            if (top <= clipY) {
                top = clipY;
            }
            if (dstHeight >= clipY + clipHeight) {
                dstHeight = clipY + clipHeight;
            }
            if (left <= right && top <= dstHeight) {
                int cols = right - left;
                int rows = dstHeight - top;
                int srcSkip = srcHeight - cols;
                int orientation = transform & 7;
                int count;
                if ((orientation & 4) != 0) {
                    count = cols;
                    cols = rows;
                    srcSkip = spanY - rows;
                } else {
                    count = rows;
                    int swap = spanY;
                    spanY = srcHeight;
                    srcHeight = swap;
                }
                int dstPos;
                int srcPos;
                int dstRowStep;
                if (orientation == 0) {
                    dstPos = top * dstWidth + left - 1;
                    srcPos = left - x + (top - y) * spanY - 1;
                    dstRowStep = dstWidth - cols;
                    dstWidth = 1;
                } else if (orientation == 1) {
                    srcPos = (top - y) * spanY + (spanY - (right - x)) - 1;
                    dstPos = top * dstWidth + right;
                    dstRowStep = dstWidth + cols;
                    dstWidth = -1;
                } else if (orientation == 2) {
                    dstPos = (dstHeight - 1) * dstWidth + left - 1;
                    srcPos = left - x + (srcHeight - (dstHeight - y)) * spanY - 1;
                    dstRowStep = -(dstWidth + cols);
                    dstWidth = 1;
                } else if (orientation == 3) {
                    srcPos = (srcHeight - (dstHeight - y)) * spanY + (spanY - (right - x)) - 1;
                    dstPos = (dstHeight - 1) * dstWidth + right;
                    dstRowStep = -(dstWidth - cols);
                    dstWidth = -1;
                } else if (orientation == 4) {
                    srcPos = (srcHeight - (right - x)) * spanY + (top - y) - 1;
                    dstPos = (top - 1) * dstWidth + right - 1;
                    dstRowStep = -(dstWidth * cols) - 1;
                } else if (orientation == 5) {
                    srcPos = (srcHeight - (right - x)) * spanY + (spanY - (dstHeight - y)) - 1;
                    dstPos = dstHeight * dstWidth + right - 1;
                    dstRowStep = dstWidth * cols - 1;
                    dstWidth = -dstWidth;
                } else if (orientation == 6) {
                    dstPos = (top - 1) * dstWidth + left;
                    srcPos = (left - x) * spanY + (top - y) - 1;
                    dstRowStep = -(dstWidth * cols) + 1;
                } else if (orientation == 7) {
                    dstPos = dstHeight * dstWidth + left;
                    srcPos = (left - x) * spanY + (spanY - (dstHeight - y)) - 1;
                    dstRowStep = dstWidth * cols + 1;
                    dstWidth = -dstWidth;
                } else {
                    srcPos = 0;
                    dstPos = 0;
                    dstWidth = 0;
                    dstRowStep = 0;
                }
                if (alphaMode == 0) {
                    while (--count >= 0) {
                        int col = cols;
                        while (--col >= 0) {
                            dstPos += dstWidth;
                            srcPos++;
                            dst[dstPos] = src[srcPos];
                        }
                        dstPos += dstRowStep;
                        srcPos += srcSkip;
                    }
                } else if (alphaMode == 1) {
                    while (--count >= 0) {
                        int col = cols;
                        while (--col >= 0) {
                            dstPos += dstWidth;
                            srcPos++;
                            if ((src[srcPos] & ~0xffffff) != 0) {
                                dst[dstPos] = src[srcPos];
                            }
                        }
                        dstPos += dstRowStep;
                        srcPos += srcSkip;
                    }
                } else if (blendMode == 0) {
                    while (--count >= 0) {
                        int col = cols;
                        while (--col >= 0) {
                            dstPos += dstWidth;
                            srcPos++;
                            int srcAlpha = src[srcPos] >>> 24;
                            if (srcAlpha == 255) {
                                dst[dstPos] = src[srcPos];
                                continue;
                            }
                            if (srcAlpha != 0) {
                                int dstRB = dst[dstPos] & 0xff00ff;
                                int blendedRB = dstRB + (((src[srcPos] & 0xff00ff) - dstRB) * srcAlpha >> 8) & 0xff00ff | 0xff000000;
                                int dstG = dst[dstPos] & 0xff00;
                                dst[dstPos] = (srcAlpha * ((src[srcPos] & 0xff00) - dstG) >> 8) + dstG & 0xff00 | blendedRB;
                            }
                        }
                        dstPos += dstRowStep;
                        srcPos += srcSkip;
                    }
                } else {
                    if (alphaMode != 3) {
                        while (true) {
                            count--;
                            if (count < 0) {
                                return;
                            }
                            int col = cols;
                            while (true) {
                                col--;
                                if (col < 0) {
                                    break;
                                }
                                dstPos += dstWidth;
                                srcPos++;
                                int dstAlpha = dst[dstPos] >>> 24;
                                int srcAlpha = src[srcPos] >>> 24;
                                if (dstAlpha != 0 && srcAlpha != 255) {
                                    if (srcAlpha != 0) {
                                        if (dstAlpha == 255) {
                                            int dstRB = dst[dstPos] & 0xff00ff;
                                            int blendedRB = dstRB + (((src[srcPos] & 0xff00ff) - dstRB) * srcAlpha >> 8) & 0xff00ff
                                                    | 0xff000000;
                                            int dstG = dst[dstPos] & 0xff00;
                                            dst[dstPos] = blendedRB | dstG + (((src[srcPos] & 0xff00) - dstG) * srcAlpha >> 8) & 0xff00;
                                            continue;
                                        }
                                        int outAlpha = 65025 - (255 - dstAlpha) * (255 - srcAlpha) >> 8;
                                        if (outAlpha == 0) {
                                            dst[dstPos] = 0;
                                            continue;
                                        }
                                        int dstWeight = dstAlpha * (255 - srcAlpha);
                                        int red = (((dst[dstPos] >> 16 & 0xff) * dstWeight >> 8) + (src[srcPos] >> 16 & 0xff) * srcAlpha)
                                                / outAlpha;
                                        int green = (((dst[dstPos] >> 8 & 0xff) * dstWeight >> 8) + (src[srcPos] >> 8 & 0xff) * srcAlpha)
                                                / outAlpha;
                                        int blue = ((dstWeight * (dst[dstPos] & 0xff) >> 8) + srcAlpha * (src[srcPos] & 0xff)) / outAlpha;
                                        if (red > 255) {
                                            red = 255;
                                        }
                                        if (green > 255) {
                                            green = 255;
                                        }
                                        if (blue > 255) {
                                            blue = 255;
                                        }
                                        dst[dstPos] = blue | (green << 8 | (red << 16 | outAlpha << 24));
                                    }
                                    continue;
                                }
                                dst[dstPos] = src[srcPos];
                            }
                            dstPos += dstRowStep;
                            srcPos += srcSkip;
                        }
                    }
                    while (--count >= 0) {
                        int col = cols;
                        while (--col >= 0) {
                            dstPos += dstWidth;
                            srcPos++;
                            if (src[srcPos] != -1) {
                                dst[dstPos] = src[srcPos];
                            }
                        }
                        dstPos += dstRowStep;
                        srcPos += srcSkip;
                    }
                }
            }
        }
    }

    private void measureBounds(int[] bounds, int frame, int x, int y, int flags, boolean writeToArray, boolean fromModules) {
        if (!fromModules) {
            int offsetX = getFrameOffsetX(frame);
            int offsetY = getFrameOffsetY(frame);
            int width = getFrameWidth(frame);
            int height = getFrameHeight(frame);
            if ((flags & 1) != 0) {
                offsetX = -offsetX - width;
            }
            if ((flags & 2) != 0) {
                offsetY = -offsetY - height;
            }
            int spanY;
            int top;
            if ((flags & 4) != 0) {
                top = offsetX;
                offsetX = -offsetY - height;
                spanY = width;
            } else {
                top = offsetY;
                spanY = height;
                height = width;
            }
            boundLeft = offsetX + x;
            boundTop = top + y;
            boundRight = height + boundLeft;
            boundBottom = boundTop + spanY;
        } else {
            boundLeft = Integer.MAX_VALUE;
            boundTop = Integer.MAX_VALUE;
            boundRight = Integer.MIN_VALUE;
            boundBottom = Integer.MIN_VALUE;
            measureMode = 1;
            drawFrame(null, frame, x, y, flags, 0, 0);
            measureMode = 0;
        }
        bounds[0] = boundLeft;
        bounds[1] = boundTop;
        bounds[2] = boundRight;
        bounds[3] = boundBottom;
    }

    private boolean decodeRows(int paletteGroup, byte[] data, int offset, int width, int height) {
        int out = 0;
        int pixelCount = width * height;
        if (pixelBuffer == null) {
            pixelBuffer = new int[54000];
        }
        int[] palette = (int[]) getCachedBuffer(paletteGroup, currentPalette);
        boolean decoded;
        if (palette == null) {
            decoded = false;
        } else {
            decode: {
                if (pixelFormat == 25840) {
                    int pos = 0;
                    while (pos < pixelCount) {
                        int next = offset + 1;
                        int code = data[offset] & 0xff;
                        int color = palette[rleMasks[paletteGroup] & code];
                        int run = code >> rleShifts[paletteGroup];
                        int dest = pos;
                        while (true) {
                            int remaining = run - 1;
                            if (run < 0) {
                                break;
                            }
                            pixelBuffer[dest] = color;
                            dest++;
                            run = remaining;
                        }
                        pos = dest;
                        offset = next;
                    }
                } else if (pixelFormat == 10225) {
                    int pos = 0;
                    while (pos < pixelCount) {
                        int next = offset + 1;
                        int code = data[offset] & 0xff;
                        if (code > 127) {
                            offset = next + 1;
                            int color = palette[data[next] & 0xff];
                            int run = code - 128;
                            int dest = pos;
                            while (true) {
                                int remaining = run - 1;
                                if (run <= 0) {
                                    break;
                                }
                                pixelBuffer[dest] = color;
                                dest++;
                                run = remaining;
                            }
                            pos = dest;
                            continue;
                        }
                        pixelBuffer[pos] = palette[code];
                        pos++;
                        offset = next;
                    }
                } else if (pixelFormat == 22258) {
                    int pos = offset - 1;
                    int dest = -1;
                    int last = pixelCount - 1;
                    while (dest < last) {
                        pos++;
                        int run = data[pos];
                        if (run < 0) {
                            run += 128;
                            do {
                                dest++;
                                pos++;
                                pixelBuffer[dest] = palette[data[pos] & 0xff];
                            } while (--run > 0);
                            continue;
                        }
                        pos++;
                        int color = palette[data[pos] & 0xff];
                        do {
                            dest++;
                            pixelBuffer[dest] = color;
                        } while (--run > 0);
                    }
                } else if (pixelFormat == 5632) {
                    int bytes = ((pixelCount & 1) == 0 ? 0 : 2) + pixelCount >> 1;
                    while (--bytes >= 0) {
                        byte packed = data[offset];
                        pixelBuffer[out++] = palette[packed >> 4 & 0xf];
                        pixelBuffer[out++] = palette[packed & 0xf];
                        offset++;
                    }
                } else if (pixelFormat == 1024) {
                    int bytes = ((pixelCount & 3) == 0 ? 0 : 4) + pixelCount >> 2;
                    while (--bytes >= 0) {
                        byte packed = data[offset];
                        pixelBuffer[out++] = palette[packed >> 6 & 3];
                        pixelBuffer[out++] = palette[packed >> 4 & 3];
                        pixelBuffer[out++] = palette[packed >> 2 & 3];
                        pixelBuffer[out++] = palette[packed & 3];
                        offset++;
                    }
                } else if (pixelFormat == 512) {
                    int bytes = ((pixelCount & 7) == 0 ? 0 : 8) + pixelCount >> 3;
                    while (--bytes >= 0) {
                        byte packed = data[offset];
                        pixelBuffer[out++] = palette[packed >> 7 & 1];
                        pixelBuffer[out++] = palette[packed >> 6 & 1];
                        pixelBuffer[out++] = palette[packed >> 5 & 1];
                        pixelBuffer[out++] = palette[packed >> 4 & 1];
                        pixelBuffer[out++] = palette[packed >> 3 & 1];
                        pixelBuffer[out++] = palette[packed >> 2 & 1];
                        pixelBuffer[out++] = palette[packed >> 1 & 1];
                        pixelBuffer[out++] = palette[packed & 1];
                        offset++;
                    }
                } else if (pixelFormat == 22018) {
                    while (--pixelCount >= 0) {
                        pixelBuffer[out] = palette[data[offset] & 0xff];
                        out++;
                        offset++;
                    }
                } else {
                    if (pixelFormat == -23198) {
                        int remaining = pixelCount;
                        while (true) {
                            int left = remaining - 1;
                            if (left < 0) {
                                break decode;
                            }
                            int alpha = (data[offset] & 0xff) << 24;
                            pixelBuffer[out] = palette[data[offset + 1] & 0xff] & 0xffffff | alpha;
                            offset += 2;
                            out++;
                            remaining = left;
                        }
                    }
                    if (pixelFormat == -23978) {
                        int pos = offset;
                        while (out < pixelCount) {
                            int next = pos + 1;
                            int code = data[pos] & 0xff;
                            int dataPos;
                            int dest;
                            if (code > 127) {
                                code -= 128;
                                dataPos = next;
                                int run = code;
                                dest = out;
                                while (true) {
                                    int remaining = run - 1;
                                    if (run <= 0) {
                                        break;
                                    }
                                    pixelBuffer[dest] = palette[data[dataPos] & 0xff];
                                    dest++;
                                    dataPos++;
                                    run = remaining;
                                }
                            } else {
                                dataPos = next + 1;
                                int color = palette[data[next] & 0xff];
                                dest = out;
                                int run = code;
                                while (true) {
                                    int remaining = run - 1;
                                    if (run <= 0) {
                                        break;
                                    }
                                    pixelBuffer[dest] = color;
                                    dest++;
                                    run = remaining;
                                }
                            }
                            out = dest;
                            pos = dataPos;
                        }
                        // the alpha channel follows the colour runs
                        int index = 0;
                        while (index < pixelCount) {
                            int next = pos + 1;
                            int alpha = data[pos] & 0xff;
                            if (alpha == 254) {
                                int alphaPos = next + 1;
                                int run = data[next] & 0xff;
                                int after = alphaPos + 1;
                                int runAlpha = data[alphaPos] & 0xff;
                                while (true) {
                                    int remaining = run - 1;
                                    if (run <= 0) {
                                        break;
                                    }
                                    pixelBuffer[index] = runAlpha << 24 | pixelBuffer[index] & 0xffffff;
                                    index++;
                                    run = remaining;
                                }
                                pos = after;
                                continue;
                            }
                            pixelBuffer[index] = alpha << 24 | pixelBuffer[index] & 0xffffff;
                            index++;
                            pos = next;
                        }
                    }
                }
            }
            decoded = true;
        }
        return decoded;
    }

    public static int[] getScratchBuffer(int[] existing) {
        int[] buffer;
        if (existing != null && existing == pixelBuffer) {
            if (existing != null && existing == Buffer0) {
                buffer = null;
            } else {
                if (Buffer0 == null) {
                    Buffer0 = new int[54000];
                }
                buffer = Buffer0;
            }
        } else {
            if (pixelBuffer == null) {
                pixelBuffer = new int[54000];
            }
            buffer = pixelBuffer;
        }
        return buffer;
    }

    static final int[] getScratchBufferFor(int[] existing, int width, int height) {
        return getScratchBuffer(existing);
    }

    static final int[] transformPixels(int[] pixels, int width, int height, int transform, int[] target) {
        int srcPos = 0;
        if ((transform & 7) != 0) {
            int[] result = getScratchBuffer(pixels);
            switch (transform & 7) {
                case 1:
                    {
                        int dest = width * height;
                        int src = (height - 1) * width;
                        while (--height >= 0) {
                            int col = width;
                            while (true) {
                                col--;
                                if (col < 0) {
                                    break;
                                }
                                dest--;
                                result[dest] = pixels[src];
                                src++;
                            }
                            src -= width << 1;
                        }
                        break;
                    }
                case 2:
                    {
                        int dest = (height - 1) * width;
                        while (--height >= 0) {
                            System.arraycopy(pixels, srcPos, result, dest, width);
                            dest -= width;
                            srcPos += width;
                        }
                        break;
                    }
                case 3:
                    {
                        int src = width * height - 1;
                        int dest = 0;
                        while (src >= 0) {
                            result[dest] = pixels[src];
                            src--;
                            dest++;
                        }
                        break;
                    }
                case 4:
                    {
                        int dest = width * height;
                        int row = height;
                        while (--row >= 0) {
                            int col = width;
                            int src = row;
                            while (--col >= 0) {
                                dest--;
                                result[dest] = pixels[src];
                                src += height;
                            }
                        }
                        break;
                    }
                case 5:
                    {
                        int dest = width * height;
                        int row = height;
                        while (true) {
                            row--;
                            if (row < 0) {
                                break;
                            }
                            int src = height - 1 - row;
                            int col = width;
                            while (--col >= 0) {
                                dest--;
                                result[dest] = pixels[src];
                                src += height;
                            }
                        }
                        break;
                    }
                case 6:
                    {
                        int dest = width * height;
                        int src = dest - 1;
                        int row = height;
                        while (true) {
                            row--;
                            if (row < 0) {
                                break;
                            }
                            int nextSrc = src - 1;
                            int col = width;
                            while (--col >= 0) {
                                dest--;
                                result[dest] = pixels[src];
                                src -= height;
                            }
                            src = nextSrc;
                        }
                        break;
                    }
                case 7:
                    {
                        int dest = width * height;
                        int src = dest - height;
                        int row = height;
                        while (true) {
                            row--;
                            if (row < 0) {
                                break;
                            }
                            int nextSrc = src + 1;
                            int col = width;
                            while (--col >= 0) {
                                dest--;
                                result[dest] = pixels[src];
                                src -= height;
                            }
                            src = nextSrc;
                        }
                        break;
                    }
                default:
                    break;
            }
            pixels = result;
        }
        return pixels;
    }

    private static final int getLineWidth(short[] lines, int line) {
        return lines[line * 3 + 2];
    }

    static void drawRectAlpha(int[] pixels, int dstWidth, int dstHeight, int blendMode, int x, int y, int width, int height, int color) {
        drawLine(pixels, dstWidth, dstHeight, blendMode, x, y, x + width, y, color);
        drawLine(pixels, dstWidth, dstHeight, blendMode, x, y, x, y + height, color);
        drawLine(pixels, dstWidth, dstHeight, blendMode, x + width, y, x + width, y + height, color);
        drawLine(pixels, dstWidth, dstHeight, blendMode, x, y + height, x + width, y + height, color);
    }

    private static boolean isVisible(javax.microedition.c.h g, int x, int y, int width, int height) {
        boolean visible = true;
        int clipLeft = BillingLog.getClipX(g);
        int clipTop = BillingLog.getClipY(g);
        int clipW = BillingLog.getClipWidth(g);
        int clipH = BillingLog.getClipHeight(g);
        if ((BillingLog.renderMode & 0x2000) != 0) {
            int scaleX = BillingLog.getScaleX();
            int scaleY = BillingLog.getScaleY();
            width = scaleX * width / 100;
            height = height * scaleY / 100;
        } else if ((BillingLog.renderMode & 0x8000) != 0) {
            return visible;
        }
        if (x + width < clipLeft || y + height < clipTop || x >= clipLeft + clipW || y >= clipTop + clipH) {
            visible = false;
        }
        return visible;
    }

    private static final int getLineFlags(short[] lines, int line) {
        return lines[line * 3 + 3];
    }

    private void drawElement(javax.microedition.c.h g, int module, int x, int y, int flags, int width, int height) {
        if (remapIndex >= 0) {
            module = remapTables[remapIndex][module];
        }
        int drawWidth;
        int drawHeight;
        if ((flags & 4) != 0) {
            drawHeight = width;
            drawWidth = height;
        } else {
            drawHeight = height;
            drawWidth = width;
        }
        if ((elementTypes != null ? elementTypes[module] : (byte) 0) != 0 && g != null) {
            if ((BillingLog.renderMode & 0x200) != 0) {
                g.a(BillingLog.mapColor(elementColors[module]));
            } else if ((BillingLog.renderMode & 0x4000) != 0) {
                g.a(BillingLog.effectParams[14][0]);
            } else {
                g.a(elementColors[module]);
            }
            if ((BillingLog.renderMode & 0x2000) != 0) {
                int scaleX = BillingLog.getScaleX();
                int scaleY = BillingLog.getScaleY();
                drawWidth = scaleX * drawWidth / 100;
                drawHeight = drawHeight * scaleY / 100;
            }
            switch (elementTypes[module]) {
                case 1:
                    drawWidth--;
                    drawHeight--;
                    if ((BillingLog.renderMode & 0x1000) != 0) {
                        int alpha = BillingLog.effectParams[12][1];
                        BillingLog.drawTintedRect(g, x, y, drawWidth, drawHeight, elementColors[module] & 0xffffff | alpha << 24);
                        break;
                    }
                    BillingLog.drawRect(g, x, y, drawWidth, drawHeight);
                    break;
                case 2:
                    if ((elementColors[module] & ~0xffffff) != -16777216 && (elementColors[module] & ~0xffffff) != 0) {
                        if ((BillingLog.renderMode & 0x200) != 0) {
                            BillingLog.setColor(BillingLog.mapColor(elementColors[module]));
                            BillingLog.fillRect(g, x, y, drawWidth, drawHeight);
                            break;
                        }
                        BillingLog.setColor(elementColors[module]);
                        BillingLog.fillRect(g, x, y, drawWidth, drawHeight);
                        break;
                    }
                    if ((BillingLog.renderMode & 0x1000) != 0) {
                        BillingLog.setColor(BillingLog.effectParams[12][1] << 24 | elementColors[module] & 0xffffff);
                        BillingLog.fillRect(g, x, y, drawWidth, drawHeight);
                        break;
                    }
                    BillingLog.drawRectOutline(g, x, y, drawWidth, drawHeight);
                    break;
                case 3:
                case 4:
                    {
                        int paramPos = findTransform(module);
                        if (paramPos != -1) {
                            int startAngle = transformParams[paramPos];
                            paramPos++;
                            int arcAngle = transformParams[paramPos];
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
                            if (elementTypes[module] == 3) {
                                BillingLog.drawRotatedMirrored(g, x, y, drawWidth, drawHeight, startAngle, arcAngle);
                                break;
                            }
                            BillingLog.drawRotated(g, x, y, drawWidth, drawHeight, startAngle, arcAngle);
                        }
                        break;
                    }
                case 6:
                case 7:
                    {
                        int paramPos = findTransform(module);
                        if (paramPos != -1) {
                            int ax = transformParams[paramPos];
                            int ay = transformParams[paramPos + 1];
                            int bx = transformParams[paramPos + 2];
                            paramPos += 3;
                            int by = transformParams[paramPos];
                            int originX;
                            if ((flags & 1) != 0) {
                                ax = -ax;
                                bx = -bx;
                                originX = x + (Math.abs(ax) > Math.abs(bx) ? Math.abs(ax) : Math.abs(bx));
                            } else {
                                originX = x;
                            }
                            int originY;
                            if ((flags & 2) != 0) {
                                ay = -ay;
                                by = -by;
                                originY = y + (Math.abs(ay) > Math.abs(by) ? Math.abs(ay) : Math.abs(by));
                            } else {
                                originY = y;
                            }
                            // after this ax holds the y offset of the second corner
                            int cornerAX;
                            int cornerY;
                            int cornerBX;
                            if ((flags & 4) != 0) {
                                int maxY = Math.abs(ay) > Math.abs(by) ? Math.abs(ay) : Math.abs(by);
                                cornerAX = -ay;
                                cornerY = originX - x + y;
                                cornerBX = -by;
                                by = bx;
                                originX = x - (originY - y) + maxY;
                            } else {
                                cornerY = originY;
                                cornerBX = bx;
                                cornerAX = ax;
                                ax = ay;
                            }
                            if (elementTypes[module] == 6) {
                                BillingLog.drawLine(g, originX, cornerY, originX + cornerAX, cornerY + ax);
                                BillingLog.drawLine(g, cornerAX + originX, ax + cornerY, originX + cornerBX, cornerY + by);
                                BillingLog.drawLine(g, originX, cornerY, originX + cornerBX, by + cornerY);
                                break;
                            }
                            BillingLog.fillTriangle(g, originX, cornerY, cornerAX + originX, ax + cornerY, cornerBX + originX, cornerY + by);
                        }
                        break;
                    }
                case 8:
                    {
                        int lineX1 = x + drawWidth;
                        int lineY1 = y + drawHeight;
                        int lineX2;
                        if ((flags & 1) != 0) {
                            lineX2 = lineX1;
                            lineX1 = x;
                        } else {
                            lineX2 = x;
                        }
                        if ((flags & 2) == 0) {
                            int swap = lineY1;
                            lineY1 = y;
                            y = swap;
                        }
                        if ((flags & 4) == 0) {
                            int swap = lineX1;
                            lineX1 = lineX2;
                            lineX2 = swap;
                        }
                        BillingLog.drawLine(g, lineX1, lineY1, lineX2, y);
                        break;
                    }
                case 9:
                    {
                        int paramPos = findTransform(module);
                        if (paramPos != -1) {
                            int colorA = elementColors[module];
                            int colorB = transformParams[paramPos] & 0xffff | transformParams[paramPos + 1] << 16 & ~0xffff;
                            paramPos += 2;
                            short direction = transformParams[paramPos];
                            int fromColor;
                            if ((flags & 1) != 0 && direction < 2) {
                                fromColor = colorA;
                            } else {
                                fromColor = colorB;
                                colorB = colorA;
                            }
                            int toColor;
                            if ((flags & 2) != 0 && direction > 1) {
                                toColor = colorB;
                            } else {
                                toColor = fromColor;
                                fromColor = colorB;
                            }
                            int gradient;
                            if (direction == 0) {
                                gradient = 4;
                            } else if (direction == 1) {
                                gradient = 8;
                            } else if (direction == 2) {
                                gradient = 16;
                            } else {
                                gradient = 32;
                            }
                            if ((flags & 4) != 0) {
                                if (gradient == 4) {
                                    gradient = 16;
                                } else if (gradient == 8) {
                                    gradient = 32;
                                } else if (gradient == 16) {
                                    gradient = 8;
                                } else if (gradient == 32) {
                                    gradient = 4;
                                }
                            }
                            BillingLog.drawSlice(g, x, y, drawWidth, drawHeight, fromColor, toColor, gradient);
                        }
                        break;
                    }
                default:
                    break;
            }
        } else if (measureMode == 1) {
            if ((elementTypes != null ? elementTypes[module] : (byte) 0) == 5) {
                x -= drawWidth >> 1;
                y -= drawHeight >> 1;
            }
            if (x < boundLeft) {
                boundLeft = x;
            }
            if (y < boundTop) {
                boundTop = y;
            }
            if (x + drawWidth > boundRight) {
                boundRight = x + drawWidth;
            }
            if (y + drawHeight > boundBottom) {
                boundBottom = drawHeight + y;
            }
        } else if ((elementTypes != null ? elementTypes[module] : (byte) 0) == 0) {
            // refresh a faded module whose cached pixels are from another fade level
            if (currentPalette == lastAutoPalette && frameFadeLevels != null && frameFadeLevels[module] != (byte) fadeLevel) {
                boolean savedCacheEnabled = cacheEnabled;
                cacheEnabled = false;
                cacheFramePixels(currentPalette, module, module, -1);
                cacheEnabled = savedCacheEnabled;
                frameFadeLevels[module] = (byte) fadeLevel;
            }
            if (drawWidth > 0 && drawHeight > 0 && (renderTarget == null && g == null || isVisible(g, x, y, drawWidth, drawHeight))) {
                int[] pixels = null;
                ah image = null;
                if ((formatFlags & 0x1000008) != 0) {
                    if (imageCache != null && imageCache[currentPalette] != null) {
                        image = imageCache[currentPalette][module];
                    }
                    if (pixelCache != null && pixelCache[currentPalette] != null) {
                        pixels = pixelCache[currentPalette][module];
                    }
                    boolean alpha = this.hasAlpha;
                    if ((renderFlags & 1) != 0) {
                        if (pixels == null) {
                            pixels = decodeFrame(module);
                        }
                        if ((BillingLog.renderMode & 0x1f7e0) != 0) {
                            pixels = BillingLog.applyEffect(g, pixels, x, y, width, height, flags, alpha, this.hasSemiAlpha, true);
                            if (pixels == null) {
                                return;
                            }
                            alpha = BillingLog.resultAlpha;
                            width = BillingLog.resultWidth;
                            height = BillingLog.resultHeight;
                            flags = 0;
                        }
                        if (pixels != null) {
                            BillingLog.drawPixels(g, pixels, 0, width, x, y, width, height, alpha, alpha, flags, clipSlot, true);
                        }
                    } else {
                        if (image == null) {
                            if (pixels == null) {
                                pixels = decodeFrame(module);
                            }
                            if (pixels == null) {
                                return;
                            }
                            if ((BillingLog.renderMode & 0x1f7e0) != 0) {
                                if ((BillingLog.renderMode & 0x1f7e0) != 0) {
                                    pixels = BillingLog.applyEffect(g, pixels, x, y, width, height, flags, alpha, this.hasSemiAlpha, true);
                                    if (pixels == null) {
                                        return;
                                    }
                                    alpha = BillingLog.resultAlpha;
                                    width = BillingLog.resultWidth;
                                    height = BillingLog.resultHeight;
                                    flags = 0;
                                }
                                BillingLog.drawPixels(g, pixels, 0, width, x, y, width, height, alpha, alpha, flags, -1, true);
                                return;
                            }
                            if (renderTarget != null) {
                                BillingLog.drawPixels(g, pixels, 0, width, x, y, width, height, alpha, alpha, flags, -1, true);
                                return;
                            }
                            if ((flags & 4) != 0) {
                                image = ah.a(pixels, drawHeight, drawWidth, this.hasAlpha);
                            } else {
                                image = ah.a(pixels, drawWidth, drawHeight, this.hasAlpha);
                            }
                        }
                        if ((BillingLog.renderMode & 0x1f7e0) != 0) {
                            boolean semiAlpha = this.hasSemiAlpha;
                            int[] scratch = getScratchBuffer((int[]) null);
                            BillingLog.copyPixels(image, scratch, 0, width, 0, 0, width, height);
                            int[] result = BillingLog.applyEffect(g, scratch, x, y, width, height, flags, alpha, semiAlpha, true);
                            if (result != null) {
                                boolean resultAlpha = BillingLog.resultAlpha;
                                int resultWidth = BillingLog.resultWidth;
                                BillingLog.drawPixels(g, result, 0, resultWidth, x, y, resultWidth, BillingLog.resultHeight, resultAlpha, true, 0, -1, true);
                            }
                        } else if (renderTarget != null) {
                            int[] scratch = getScratchBuffer(renderTarget);
                            BillingLog.copyPixels(image, scratch, 0, width, 0, 0, width, height);
                            BillingLog.drawPixels(g, scratch, 0, width, x, y, width, height, alpha, alpha, flags, -1, false);
                        } else {
                            if (image != null) {
                                if (transformToMidp[flags & 7] == 0) {
                                    g.a(image, x, y, 0);
                                } else {
                                    g.a(image, 0, 0, width, height, transformToMidp[flags & 7], x, y, 0);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Bresenham line; after the axis swap y1/y2, clipTop and maxY describe the major axis
    // and dstWidth holds the step for a minor-axis move
    static void drawLine(int[] pixels, int dstWidth, int dstHeight, int blendMode, int x1, int y1, int x2, int y2, int color) {
        int alpha = color >>> 24;
        if (alpha != 0) {
            int clipLeft;
            if (clipX > 0) {
                clipLeft = clipX;
            } else {
                clipLeft = 0;
            }
            int clipRight = clipX + clipWidth < dstWidth ? clipX + clipWidth : dstWidth;
            int clipTop;
            if (clipY > 0) {
                clipTop = clipY;
            } else {
                clipTop = 0;
            }
            int clipBottom = clipY + clipHeight < dstHeight ? clipY + clipHeight : dstHeight;
            int maxX = clipRight - 1;
            int maxY = clipBottom - 1;
            if ((x1 > x2 ? x1 : x2) >= clipLeft && (x1 < x2 ? x1 : x2) <= maxX && (y1 > y2 ? y1 : y2) >= clipTop
                    && (y1 < y2 ? y1 : y2) <= maxY) {
                int dx = x2 - x1;
                int dy = y2 - y1;
                int steep;
                int minorMin;
                int minorMax;
                int minorOther;
                int minorPos;
                if ((dy < 0 ? -dy : dy) > (dx < 0 ? -dx : dx)) {
                    steep = 1;
                    minorMin = clipLeft;
                    minorMax = maxX;
                    minorOther = x1;
                    minorPos = x2;
                } else {
                    steep = 0;
                    minorMin = clipTop;
                    clipTop = clipLeft;
                    minorMax = maxY;
                    minorPos = y2;
                    y2 = x2;
                    minorOther = y1;
                    maxY = maxX;
                    y1 = x1;
                }
                int minorTarget;
                if (y1 > y2) {
                    minorTarget = minorOther;
                } else {
                    minorTarget = minorPos;
                    minorPos = minorOther;
                    int swap = y2;
                    y2 = y1;
                    y1 = swap;
                }
                int span = y1 - y2;
                int minorDelta;
                if (minorTarget - minorPos < 0) {
                    minorDelta = -(minorTarget - minorPos);
                } else {
                    minorDelta = minorTarget - minorPos;
                }
                int error = span / 2;
                int minorStep;
                if (minorPos < minorTarget) {
                    minorStep = 1;
                } else {
                    minorStep = -1;
                }
                if (y2 < clipTop) {
                    for (; y2 < clipTop; y2++) {
                        error -= minorDelta;
                        if (error < 0) {
                            minorPos += minorStep;
                            error += span;
                        }
                    }
                } else {
                    clipTop = y2;
                }
                while (minorPos < minorMin || minorPos > minorMax) {
                    clipTop++;
                    error -= minorDelta;
                    if (error < 0) {
                        minorPos += minorStep;
                        error += span;
                    }
                }
                int count = (y1 < maxY ? y1 : maxY) - (clipTop - 1);
                int majorStep;
                int pos;
                if (steep != 0) {
                    pos = clipTop * dstWidth + minorPos;
                    majorStep = dstWidth;
                    dstWidth = minorStep;
                } else {
                    pos = minorPos * dstWidth + clipTop;
                    if (minorStep > 0) {
                        majorStep = 1;
                    } else {
                        dstWidth = -dstWidth;
                        majorStep = 1;
                    }
                }
                if (alpha == 255) {
                    while (--count >= 0) {
                        pixels[pos] = color;
                        pos += majorStep;
                        error -= minorDelta;
                        if (error < 0) {
                            minorPos += minorStep;
                            pos += dstWidth;
                            error += span;
                            if (minorPos >= minorMin && minorPos <= minorMax) {
                                continue;
                            }
                            return;
                        }
                    }
                    return;
                }
                if (blendMode == 0) {
                    while (--count >= 0) {
                        int dstRB = pixels[pos] & 0xff00ff;
                        int dstG = pixels[pos] & 0xff00;
                        pixels[pos] = dstRB + (((0xff00ff & color) - dstRB) * alpha >> 8) & 0xff00ff | 0xff000000
                                | dstG + (((0xff00 & color) - dstG) * alpha >> 8) & 0xff00;
                        pos += majorStep;
                        error -= minorDelta;
                        if (error < 0) {
                            minorPos += minorStep;
                            pos += dstWidth;
                            error += span;
                            if (minorPos >= minorMin && minorPos <= minorMax) {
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
                    int dstAlpha = pixels[pos] >>> 24;
                    if (dstAlpha == 0) {
                        pixels[pos] = color;
                    } else if (dstAlpha == 255) {
                        int dstRB = pixels[pos] & 0xff00ff;
                        int dstG = pixels[pos] & 0xff00;
                        pixels[pos] = dstRB + (((0xff00ff & color) - dstRB) * alpha >> 8) & 0xff00ff | 0xff000000
                                | dstG + (((0xff00 & color) - dstG) * alpha >> 8) & 0xff00;
                    } else {
                        int outAlpha = 65025 - (255 - dstAlpha) * (255 - alpha) >> 8;
                        if (outAlpha == 0) {
                            pixels[pos] = 0;
                        } else {
                            int dstWeight = dstAlpha * (255 - alpha);
                            int red = (((pixels[pos] >> 16 & 0xff) * dstWeight >> 8) + (color >> 16 & 0xff) * alpha) / outAlpha;
                            int green = (((pixels[pos] >> 8 & 0xff) * dstWeight >> 8) + (color >> 8 & 0xff) * alpha) / outAlpha;
                            int blue = ((dstWeight * (pixels[pos] & 0xff) >> 8) + (color & 0xff) * alpha) / outAlpha;
                            if (red > 255) {
                                red = 255;
                            }
                            if (green > 255) {
                                green = 255;
                            }
                            if (blue > 255) {
                                blue = 255;
                            }
                            pixels[pos] = blue | (green << 8 | (red << 16 | outAlpha << 24));
                        }
                    }
                    pos += majorStep;
                    error -= minorDelta;
                    if (error < 0) {
                        minorPos += minorStep;
                        pos += dstWidth;
                        error += span;
                        if (minorPos < minorMin || minorPos > minorMax) {
                            return;
                        }
                    }
                }
            }
        }
    }

    private int getElementId(int frame, int index) {
        int pos = sequenceElementStarts[frame] + index;
        return elementIds[pos] & 0xff;
    }

    private int getElementFlags(int frame, int index) {
        return elementFlags[sequenceElementStarts[frame] + index] & 0xff;
    }

    private int getElementX(int frame, int index) {
        int pos = sequenceElementStarts[frame] + index;
        return elementX[pos];
    }

    private int getElementY(int frame, int index) {
        int pos = sequenceElementStarts[frame] + index;
        return elementY[pos];
    }

    private Object getCachedBuffer(int group, int palette) {
        return palette >= 0 && palette < paletteCount && _palettes != null && palette < _palettes[group].length ? _palettes[group][palette] : null;
    }

    private int getSequenceCount() {
        return sequenceElementCounts == null ? 0 : sequenceElementCounts.length;
    }

    private int getSpaceWidth() {
        return textScale >= 0 ? spaceWidth * textScale >> 8 : spaceWidth;
    }

    private void ensureFrameTypes(int count) {
        if (elementTypes == null) {
            elementTypes = new byte[count];
            for (int i = 0; i < count; i++) {
                elementTypes[i] = 0;
            }
        }
        if (elementColors == null) {
            elementColors = new int[count];
        }
    }

    private int getSequenceElementCount(int frame) {
        return sequenceElementCounts[frame] & 0xff;
    }

    private int getElementExtra(int module) {
        return elementExtras == null ? 0 : (int) elementExtras[module];
    }

    private boolean hasRegion(int module) {
        return regionOffsets != null && regionData != null;
    }

    private int getRegionOffset(int module) {
        return regionOffsets != null ? regionOffsets[module] : -1;
    }

    private void ensureCacheSlot(int palette) {
        if ((renderFlags & 1) != 0) {
            if (pixelCache == null) {
                pixelCache = new int[paletteCount][][];
            }
            if (pixelCache[palette] == null) {
                pixelCache[palette] = new int[elementCount][];
            }
        } else {
            if (imageCache == null) {
                imageCache = new ah[paletteCount][];
            }
            if (imageCache[palette] == null) {
                imageCache[palette] = new ah[elementCount];
            }
        }
    }

    private int growCache(int palette) {
        if ((renderFlags & 1) != 0) {
            if (this.pixelCache != null) {
                if (palette >= this.pixelCache.length) {
                    int[][][] old = this.pixelCache;
                    this.pixelCache = new int[palette + 1][][];
                    int length = old.length;
                    while (--length >= 0) {
                        this.pixelCache[length] = old[length];
                    }
                }
            } else {
                palette = -1;
            }
        } else if (this.imageCache != null) {
            if (palette >= this.imageCache.length) {
                ah[][] old = this.imageCache;
                this.imageCache = new ah[palette + 1][];
                int length = old.length;
                while (--length >= 0) {
                    this.imageCache[length] = old[length];
                }
            }
        } else {
            palette = -1;
        }
        if (palette >= 0) {
            if (paletteCount <= palette) {
                paletteCount = palette + 1;
            }
            ensureCacheSlot(palette);
        }
        return palette;
    }

    private int findTransform(int module) {
        if (this.transformIndex != null) {
            for (int i = 0; i < this.transformIndex.length; i += 2) {
                if (this.transformIndex[i] == module) {
                    i++;
                    return transformIndex[i];
                }
            }
        }
        return -1;
    }

    private int[] decodeFrame(int module) {
        return hasRegion(module) && decodeRows(getElementExtra(module), regionData, getRegionOffset(module), frameWidths[module] & 0xffff, 0xffff & frameHeights[module]) ? pixelBuffer : null;
    }

    private int getCharIndex(int ch) {
        short index = 0;
        if (charIndexTable != null) {
            int bucket = ch % charHashSize;
            if (charIndexTable[bucket][0] == ch) {
                index = charIndexTable[bucket][1];
            } else {
                int pos = 2;
                int length = charIndexTable[bucket].length;
                for (; pos < length && charIndexTable[bucket][pos] != ch; pos += 2) {}
                if (pos >= length) {
                    index = 1;
                } else {
                    short[] entries = charIndexTable[bucket];
                    pos++;
                    index = entries[pos];
                }
            }
        }
        return index;
    }

    private final int getCharWidth(int glyph) {
        return textScale >= 0 ? getElementX(glyph, 0) * textScale >> 8 : getElementX(glyph, 0);
    }

    public final int getPartCount(int anim) {
        return partExtraBytes[anim] & 0xff;
    }

    public final int getPartIndex(int anim, int part) {
        return partIndices[partStarts[anim] + part] & 0xff;
    }

    final int createFadePalette(int source, int target, int level, boolean toColor, boolean reuse) {
        fadeToColor = false;
        fadeSourcePalette = 1;
        fadeTarget = 11;
        int palette = this.paletteCount;
        int size = paletteSizes[0];
        _palettes[0][palette] = new int[size];
        if (growCache(palette) < 0 && palette >= this.paletteCount) {
            this.paletteCount = palette + 1;
        }
        lastAutoPalette = palette;
        setFadeLevel(0);
        frameFadeLevels = new byte[elementCount];
        return lastAutoPalette;
    }

    final void unload() {
        int index = 0;
        frameOffsetY = null;
        frameOffsetX = null;
        frameWidths = null;
        frameHeights = null;
        elementIds = null;
        sequenceElementCounts = null;
        partTypes = null;
        partExtraBytes = null;
        sequenceElementStarts = null;
        frameBounds = null;
        frameBoundsShort = null;
        auxBytes = null;
        auxShorts = null;
        auxBoundsBytes = null;
        auxBoundsShorts = null;
        frameExtraStarts = null;
        extraBytes = null;
        partStarts = null;
        animExtraBytes = null;
        if (remapTables != null) {
            for (int i = 0; i < remapTables.length; i++) {
                remapTables[i] = null;
            }
            remapTables = null;
        }
        if (_palettes != null) {
            for (int i = 0; i < _palettes.length; i++) {
                _palettes[i] = null;
            }
            _palettes = null;
        }
        if ((renderFlags & 1) != 0) {
            if (pixelCache != null) {
                for (int i = 0; i < pixelCache.length; i++) {
                    if (pixelCache[i] != null) {
                        for (int j = 0; j < pixelCache[i].length; j++) {
                            pixelCache[i][j] = null;
                        }
                        pixelCache[i] = null;
                    }
                }
                pixelCache = null;
            }
        } else if (imageCache != null) {
            for (; index < imageCache.length; index++) {
                imageCache[index] = null;
            }
            imageCache = null;
        }
        moduleImages = null;
        moduleImageX = null;
        moduleImageY = null;
        moduleImageWidths = null;
        moduleImageHeights = null;
        moduleImagePalettes = null;
    }

    public final void cacheFramePixels(int palette, int first, int last, int unused) {
        ensureCacheSlot(palette);
        if (elementCount != 0) {
            if (last == -1) {
                last = elementCount - 1;
            }
            if ((formatFlags & 0x1000008) != 0) {
                int savedPalette = this.currentPalette;
                this.currentPalette = palette;
                for (; first <= last; first++) {
                    if ((elementTypes != null ? elementTypes[first] : (byte) 0) == 0) {
                        int width = frameWidths[first] & 0xffff;
                        int height = frameHeights[first] & 0xffff;
                        if (width > 0 && height > 0) {
                            int[] pixels = decodeFrame(first);
                            if (pixels != null) {
                                if ((BillingLog.renderMode & 0x1f7e0) != 0) {
                                    pixels = BillingLog.applyEffect(null, pixels, 0, 0, width, height, 0, hasAlpha, hasSemiAlpha, false);
                                    width = BillingLog.lastResultWidth;
                                    height = BillingLog.lastResultHeight;
                                }
                                cachePixels(pixels, width, height, palette, first);
                            }
                        }
                    }
                }
                this.currentPalette = savedPalette;
            }
        }
    }

    final void measureText(String text, char[] chars) {
        if (text != null || chars != null) {
            textWidth = 0;
            textHeight = getLineSpacing();
            int isString;
            if (text != null) {
                isString = 1;
            } else {
                isString = 0;
            }
            int index;
            if (text_start >= 0) {
                index = text_start;
            } else {
                index = 0;
            }
            int end = isString != 0 ? text_end >= 0 ? text_end : text.length() : text_end >= 0 ? text_end : chars.length;
            boolean bold = this.strikeOn;
            int lineWidth = 0;
            for (; index < end; index++) {
                char ch;
                if (isString != 0) {
                    ch = text.charAt(index);
                } else {
                    ch = chars[index];
                }
                if (ch == '\\') {
                    index++;
                    if ((isString != 0 ? text.charAt(index) : chars[index]) == '^') {
                        bold = !bold;
                    }
                } else {
                    int glyph;
                    if (ch > ' ' && ch != escapeChar) {
                        glyph = getCharIndex(ch);
                    } else {
                        if (ch == ' ' || ch == escapeChar) {
                            lineWidth = ch == ' ' ? getSpaceWidth() + lineWidth : lineWidth;
                            continue;
                        }
                        if (ch == ' ') {
                            lineWidth += getSpaceWidth();
                            continue;
                        }
                        if (ch == '\n') {
                            if (lineWidth > textWidth) {
                                textWidth = lineWidth;
                            }
                            textHeight += getLineHeight() + getLineSpacing();
                            lineWidth = 0;
                            continue;
                        }
                        if (ch == '\u0001') {
                            index++;
                            continue;
                        }
                        if (ch != '\u0002') {
                            continue;
                        }
                        index++;
                        glyph = isString != 0 ? (int) text.charAt(index) : (int) chars[index];
                    }
                    lineWidth += getCharWidth(glyph) + getCharSpacing();
                    if (bold) {
                        lineWidth++;
                    }
                }
            }
            if (lineWidth > textWidth) {
                textWidth = lineWidth;
            }
            if (textWidth > 0) {
                textWidth -= getCharSpacing();
            }
        }
    }

    public final void drawModule(javax.microedition.c.h g, int module, int x, int y, int flags) {
        drawElement(g, module, x, y, flags, frameWidths[module] & 0xffff, frameHeights[module] & 0xffff);
    }

    final void drawFrameWithAlpha(javax.microedition.c.h g, int frame, int x, int y, int flags, int alpha) {
        BillingLog.enableEffect(12, false);
        BillingLog.effectParams[12][1] = alpha;
        drawFrame(g, frame, x, y, flags, 0, 0);
        BillingLog.disableEffect(12, false);
    }

    public final void drawFrame(javax.microedition.c.h g, int frame, int x, int y, int flags, int width, int height) {
        paintFrame(g, frame, x, y, flags, width, height);
    }

    // after the rotation step offsetX holds the vertical displacement
    public final void drawAnimFrame(javax.microedition.c.h g, int anim, int part, int x, int y, int flags, int width, int height) {
        int pos = partStarts[anim] + part;
        int frame = partTypes[pos] & 0xff;
        int offsetX = partX[pos];
        int offsetY = partY[pos];
        int partFlag = partFlags[pos] & 0xf;
        if ((flags & 1) != 0) {
            partFlag = flipXTransforms[partFlag & 7] | partFlag & ~7;
            offsetX = -offsetX;
        }
        if ((flags & 2) != 0) {
            partFlag = flipYTransforms[partFlag & 7] | partFlag & ~7;
            offsetY = -offsetY;
        }
        int drawX;
        if ((flags & 4) != 0) {
            partFlag = rotateTransforms[partFlag & 7] | partFlag & ~7;
            drawX = -offsetY;
        } else {
            drawX = offsetX;
            offsetX = offsetY;
        }
        if ((BillingLog.renderMode & 0x2000) != 0) {
            int scaleX = BillingLog.getScaleX();
            int scaleY = BillingLog.getScaleY();
            drawX = drawX * scaleX / 100;
            offsetX = offsetX * scaleY / 100;
        }
        drawFrame(g, frame, x + drawX, y + offsetX, partFlag, 0, 0);
    }

    public final void drawString(javax.microedition.c.h g, String text, int x, int y, int anchor) {
        drawTextLine(g, text, x, y, anchor, true);
    }

    public final void drawPage(javax.microedition.c.h g, String text, short[] lines, int x, int y, int startLine, int lineCount, int anchor,
            int pageFlags, boolean reverse) {
        short totalLines = lines[0];
        int spacing = getLineSpacing();
        if (lineCount == -1) {
            lineCount = totalLines;
        }
        if (lineCount + 0 > totalLines) {
            lineCount = totalLines;
        }
        int lineStep = getLineHeight() + spacing;
        if ((anchor & 0x20) != 0) {
            y -= (lineCount - 1) * lineStep;
        } else if ((anchor & 2) != 0) {
            y -= (lineCount - 1) * lineStep >> 1;
        }
        lastStyleKey = currentPalette;
        boolean savedBold = this.strikeOn;
        boolean savedUnderline = underlineOn;
        int clipTop = BillingLog.getClipY(g);
        int clipBottom = BillingLog.getClipHeight(g) + clipTop;
        int minY = clipTop - lineStep;
        int maxY = clipBottom + lineStep;
        if (reverse) {
            int line = totalLines - 1;
            for (int row = 0; line >= 0 && row <= lineCount - 1; row++, line--) {
                text_start = line > 0 ? getLineEnd(lines, line - 1) : 0;
                text_end = getLineEnd(lines, line);
                if (text_start < text.length() && text.charAt(text_start) == '\n') {
                    text_start++;
                }
                int lineY = y + row * lineStep;
                if (lineY >= minY) {
                    if (lineY > maxY) {
                        break;
                    }
                    int lineX;
                    if ((anchor & 0x2b) != 0) {
                        if (textScale >= 0) {
                            if ((anchor & 8) != 0) {
                                lineX = x - (getLineWidth(lines, line) * textScale >> 8);
                            } else if ((anchor & 1) != 0) {
                                lineX = x - (getLineWidth(lines, line) * textScale >> 9);
                            } else {
                                lineX = x;
                            }
                        } else if ((anchor & 8) != 0) {
                            lineX = x - getLineWidth(lines, line);
                        } else if ((anchor & 1) != 0) {
                            lineX = x - (getLineWidth(lines, line) >> 1);
                        } else {
                            lineX = x;
                        }
                        if ((anchor & 0x20) != 0) {
                            lineY -= getLineSpacing();
                        } else if ((anchor & 2) != 0) {
                            lineY -= getLineSpacing() >> 1;
                        }
                    } else {
                        lineX = x;
                    }
                    int lineFlags = getLineFlags(lines, line);
                    this.strikeOn = (lineFlags & 0x1000) != 0;
                    underlineOn = (lineFlags & 0x2000) != 0;
                    setPalette(lineFlags & 0xfff);
                    drawTextLine(g, text, lineX, lineY, 0, false);
                }
            }
        } else {
            int line = 0;
            for (int row = 0; line < totalLines && row <= lineCount - 1; row++, line++) {
                text_start = line > 0 ? getLineEnd(lines, line - 1) : 0;
                text_end = getLineEnd(lines, line);
                if (text_start < text.length() && text.charAt(text_start) == '\n') {
                    text_start++;
                }
                int lineY = y + row * lineStep;
                if (lineY >= minY) {
                    if (lineY > maxY) {
                        break;
                    }
                    int lineX;
                    if ((anchor & 0x2b) != 0) {
                        if (textScale >= 0) {
                            if ((anchor & 8) != 0) {
                                lineX = x - (getLineWidth(lines, line) * textScale >> 8);
                            } else if ((anchor & 1) != 0) {
                                lineX = x - (getLineWidth(lines, line) * textScale >> 9);
                            } else {
                                lineX = x;
                            }
                        } else if ((anchor & 8) != 0) {
                            lineX = x - getLineWidth(lines, line);
                        } else if ((anchor & 1) != 0) {
                            lineX = x - (getLineWidth(lines, line) >> 1);
                        } else {
                            lineX = x;
                        }
                        if ((anchor & 0x20) != 0) {
                            lineY -= getLineSpacing();
                        } else if ((anchor & 2) != 0) {
                            lineY -= getLineSpacing() >> 1;
                        }
                    } else {
                        lineX = x;
                    }
                    int lineFlags = getLineFlags(lines, line);
                    this.strikeOn = (lineFlags & 0x1000) != 0;
                    underlineOn = (lineFlags & 0x2000) != 0;
                    setPalette(lineFlags & 0xfff);
                    drawTextLine(g, text, lineX, lineY, 0, false);
                }
            }
        }
        text_start = -1;
        text_end = -1;
        text_maxlen = -1;
        currentPalette = lastStyleKey;
        this.strikeOn = savedBold;
        underlineOn = savedUnderline;
    }

    final void releaseImageData(boolean all) {
        scratchBytes = null;
        animationData = null;
        _palettes = null;
        regionData = null;
        regionOffsets = null;
    }

    public final void loadSprite(byte[] data, int offset) {
        if (data != null) {
            try {
                formatFlags = (data[2] & 0xff) + ((data[3] & 0xff) << 8) + ((data[4] & 0xff) << 16) + ((data[5] & 0xff) << 24);
                int countLow = data[6] & 0xff;
                int pos = 8;
                elementCount = (short) (((data[7] & 0xff) << 8) + countLow);
                if (elementCount > 0) {
                    if ((formatFlags & 0x20) != 0) {
                        this.frameOffsetX = new short[elementCount];
                        this.frameOffsetY = new short[elementCount];
                    }
                    this.frameWidths = new short[elementCount];
                    this.frameHeights = new short[elementCount];
                    if ((formatFlags & 4) != 0) {
                        elementExtras = new byte[elementCount];
                    }
                    int hasColor = 0;
                    int hasOffset = 0;
                    int hasSize = 0;
                    short[][] params = null;
                    int paramTotal = 0;
                    int paramCount = 0;
                    pos = 8;
                    for (int module = 0; module < elementCount; module++) {
                        int hasArc;
                        int hasGradient;
                        int hasTriangle;
                        if ((data[pos] & 0xff) == 0) {
                            pos++;
                            if ((formatFlags & 4) != 0) {
                                elementExtras[module] = data[pos];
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
                            ensureFrameTypes(elementCount);
                            elementTypes[module] = 1;
                            hasColor = 1;
                            hasSize = 1;
                            hasArc = 0;
                            hasGradient = 0;
                            pos++;
                            hasOffset = 0;
                            hasTriangle = 0;
                        } else if ((data[pos] & 0xff) == 254) {
                            ensureFrameTypes(elementCount);
                            elementTypes[module] = 2;
                            hasColor = 1;
                            hasSize = 1;
                            hasArc = 0;
                            hasGradient = 0;
                            pos++;
                            hasOffset = 0;
                            hasTriangle = 0;
                        } else if ((data[pos] & 0xff) == 253) {
                            ensureFrameTypes(elementCount);
                            elementTypes[module] = 5;
                            hasColor = 0;
                            hasSize = 1;
                            hasArc = 0;
                            hasGradient = 0;
                            pos++;
                            hasOffset = 0;
                            hasTriangle = 0;
                        } else if ((data[pos] & 0xff) == 252) {
                            ensureFrameTypes(elementCount);
                            elementTypes[module] = 3;
                            hasArc = 1;
                            hasColor = 1;
                            hasSize = 1;
                            hasGradient = 0;
                            pos++;
                            hasOffset = 0;
                            hasTriangle = 0;
                        } else if ((data[pos] & 0xff) == 251) {
                            ensureFrameTypes(elementCount);
                            elementTypes[module] = 4;
                            hasArc = 1;
                            hasColor = 1;
                            hasSize = 1;
                            hasGradient = 0;
                            pos++;
                            hasOffset = 0;
                            hasTriangle = 0;
                        } else if ((data[pos] & 0xff) == 250) {
                            ensureFrameTypes(elementCount);
                            elementTypes[module] = 6;
                            hasColor = 1;
                            hasSize = 0;
                            hasArc = 0;
                            hasGradient = 0;
                            pos++;
                            hasOffset = 0;
                            hasTriangle = 1;
                        } else if ((data[pos] & 0xff) == 249) {
                            ensureFrameTypes(elementCount);
                            elementTypes[module] = 7;
                            hasColor = 1;
                            hasSize = 0;
                            hasArc = 0;
                            hasGradient = 0;
                            pos++;
                            hasOffset = 0;
                            hasTriangle = 1;
                        } else if ((data[pos] & 0xff) == 248) {
                            ensureFrameTypes(elementCount);
                            elementTypes[module] = 8;
                            hasColor = 1;
                            hasSize = 1;
                            hasArc = 0;
                            hasGradient = 0;
                            pos++;
                            hasOffset = 0;
                            hasTriangle = 0;
                        } else if ((data[pos] & 0xff) == 247) {
                            ensureFrameTypes(elementCount);
                            elementTypes[module] = 9;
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
                            int rgb = ((data[pos + 2] & 0xff) << 16) + ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                            elementColors[module] = ((data[pos + 3] & 0xff) << 24) + rgb;
                            pos += 4;
                        }
                        if (hasGradient != 0) {
                            if (params == null) {
                                params = new short[elementCount][];
                            }
                            short[] values = new short[3];
                            int packed = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8) + ((data[pos + 2] & 0xff) << 16)
                                    + ((data[pos + 3] & 0xff) << 24);
                            values[0] = (short) packed;
                            values[1] = (short) (packed >> 16);
                            values[2] = (short) data[pos + 4];
                            params[module] = values;
                            paramCount++;
                            paramTotal += 3;
                            pos += 5;
                        }
                        if (hasOffset != 0 && (formatFlags & 0x20) != 0) {
                            frameOffsetX[module] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                            frameOffsetY[module] = (short) (((data[pos + 3] & 0xff) << 8) + (data[pos + 2] & 0xff));
                            pos += 4;
                        }
                        if (hasSize != 0) {
                            if ((formatFlags & 0x10) == 0) {
                                frameWidths[module] = (short) (data[pos] & 0xff);
                                frameHeights[module] = (short) (data[pos + 1] & 0xff);
                                pos += 2;
                            } else {
                                frameWidths[module] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                frameHeights[module] = (short) (((data[pos + 3] & 0xff) << 8) + (data[pos + 2] & 0xff));
                                pos += 4;
                            }
                        }
                        if (hasArc != 0) {
                            if (params == null) {
                                params = new short[elementCount][];
                            }
                            short[] values = new short[2];
                            values[0] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                            values[1] = (short) (((data[pos + 3] & 0xff) << 8) + (data[pos + 2] & 0xff));
                            params[module] = values;
                            paramCount++;
                            paramTotal += 2;
                            pos += 4;
                        }
                        if (hasTriangle != 0) {
                            if (params == null) {
                                params = new short[elementCount][];
                            }
                            short[] values = new short[4];
                            values[0] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                            values[1] = (short) (((data[pos + 3] & 0xff) << 8) + (data[pos + 2] & 0xff));
                            values[2] = (short) (((data[pos + 5] & 0xff) << 8) + (data[pos + 4] & 0xff));
                            values[3] = (short) (((data[pos + 7] & 0xff) << 8) + (data[pos + 6] & 0xff));
                            params[module] = values;
                            paramCount++;
                            paramTotal += 4;
                            pos += 8;
                        }
                    }
                    if (paramCount > 0) {
                        transformParams = new short[paramTotal];
                        transformIndex = new short[paramCount << 1];
                        int entry = 0;
                        int paramPos = 0;
                        for (short module = 0; module < elementCount; module++) {
                            int size;
                            if (elementTypes[module] != 3 && elementTypes[module] != 4) {
                                if (elementTypes[module] != 6 && elementTypes[module] != 7) {
                                    if (elementTypes[module] == 9) {
                                        size = 3;
                                    } else {
                                        size = -1;
                                    }
                                } else {
                                    size = 4;
                                }
                            } else {
                                size = 2;
                            }
                            if (size > 0) {
                                transformIndex[entry << 1] = module;
                                transformIndex[(entry << 1) + 1] = (short) paramPos;
                                for (int k = 0; k < size; k++) {
                                    transformParams[paramPos] = params[module][k];
                                    paramPos++;
                                    paramPos = (short) paramPos;
                                }
                                params[module] = null;
                                entry++;
                            }
                        }
                    }
                }
                short frameModuleCount = (short) (((data[pos + 1] & 0xff) << 8) + (data[pos] & 0xff));
                pos += 2;
                if (frameModuleCount > 0) {
                    this.elementIds = new byte[frameModuleCount];
                    this.elementX = new short[frameModuleCount];
                    this.elementY = new short[frameModuleCount];
                    elementFlags = new byte[frameModuleCount];
                    int index = 0;
                    while (index < frameModuleCount) {
                        elementIds[index] = data[pos];
                        pos++;
                        if ((formatFlags & 0x400) == 0) {
                            elementX[index] = (short) data[pos];
                            elementY[index] = (short) data[pos + 1];
                            pos += 2;
                        } else {
                            elementX[index] = (short) (((data[pos + 1] & 0xff) << 8) + (data[pos] & 0xff));
                            elementY[index] = (short) (((data[pos + 3] & 0xff) << 8) + (data[pos + 2] & 0xff));
                            pos += 4;
                        }
                        elementFlags[index] = data[pos];
                        index++;
                        pos++;
                    }
                }
                if ((formatFlags & 0x8000) != 0) {
                    short rectCount = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                    pos += 2;
                    if ((formatFlags & 0x400) == 0) {
                        auxBoundsBytes = new byte[rectCount << 2];
                        System.arraycopy(data, pos, auxBoundsBytes, 0, rectCount << 2);
                        pos = (rectCount << 2) + pos;
                    } else {
                        auxBoundsShorts = new short[rectCount << 2];
                        pos = readPackedShorts(data, pos, auxBoundsShorts, 0, rectCount << 2, false);
                    }
                }
                short frameCount = (short) (((data[pos + 1] & 0xff) << 8) + (data[pos] & 0xff));
                pos += 2;
                if (frameCount > 0) {
                    this.sequenceElementCounts = new byte[frameCount];
                    this.sequenceElementStarts = new short[frameCount];
                    if ((formatFlags & 0x8000) != 0) {
                        frameExtraStarts = new short[frameCount + 1];
                    }
                    short extraTotal = 0;
                    for (int frame = 0; frame < frameCount; frame++) {
                        sequenceElementCounts[frame] = data[pos];
                        sequenceElementStarts[frame] = (short) ((data[pos + 1] & 0xff) + ((data[pos + 2] & 0xff) << 8));
                        pos += 3;
                        if ((formatFlags & 0x8000) != 0 && (formatFlags & 0x8000) != 0) {
                            frameExtraStarts[frame] = extraTotal;
                            extraTotal += data[pos];
                            pos++;
                        }
                    }
                    if ((formatFlags & 0x8000) != 0) {
                        frameExtraStarts[frameExtraStarts.length - 1] = extraTotal;
                    }
                    if ((formatFlags & 0x1000) == 0) {
                        int boundsLength = frameCount << 2;
                        if ((formatFlags & 0x400) == 0) {
                            this.frameBounds = new byte[boundsLength];
                            int index = 0;
                            while (index < boundsLength) {
                                this.frameBounds[index] = data[pos];
                                index++;
                                pos++;
                            }
                        } else {
                            this.frameBoundsShort = new short[boundsLength];
                            int index = 0;
                            while (index < boundsLength) {
                                frameBoundsShort[index] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                index++;
                                pos += 2;
                            }
                        }
                    }
                }
                short partCount = (short) (((data[pos + 1] & 0xff) << 8) + (data[pos] & 0xff));
                pos += 2;
                if (partCount > 0) {
                    this.partTypes = new byte[partCount];
                    this.partIndices = new byte[partCount];
                    this.partX = new short[partCount];
                    this.partY = new short[partCount];
                    partFlags = new byte[partCount];
                    int index = 0;
                    while (index < partCount) {
                        partTypes[index] = data[pos];
                        partIndices[index] = data[pos + 1];
                        pos += 2;
                        if ((formatFlags & 0x40000) == 0) {
                            partX[index] = (short) data[pos];
                            partY[index] = (short) data[pos + 1];
                            pos += 2;
                        } else {
                            partX[index] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                            partY[index] = (short) (((data[pos + 3] & 0xff) << 8) + (data[pos + 2] & 0xff));
                            pos += 4;
                        }
                        partFlags[index] = data[pos];
                        index++;
                        pos++;
                    }
                }
                short animCount = (short) (((data[pos + 1] & 0xff) << 8) + (data[pos] & 0xff));
                pos += 2;
                if (animCount > 0) {
                    this.partExtraBytes = new byte[animCount];
                    this.partStarts = new short[animCount];
                    int index = 0;
                    while (index < animCount) {
                        partExtraBytes[index] = data[pos];
                        partStarts[index] = (short) ((data[pos + 1] & 0xff) + ((data[pos + 2] & 0xff) << 8));
                        index++;
                        pos += 3;
                    }
                }
                if (elementCount > 0) {
                    if ((formatFlags & 0x1000000) != 0 && (formatFlags & 0x1000000) != 0 && pos < data.length) {
                        short paletteFormat = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                        pos += 2;
                        byte groupCount;
                        if ((formatFlags & 0x40000000) != 0) {
                            groupCount = (byte) data[pos];
                            pos++;
                        } else {
                            groupCount = 1;
                        }
                        if (paletteSizes == null) {
                            paletteSizes = new int[groupCount];
                        }
                        for (int group = 0; group < groupCount; group++) {
                            this.paletteCount = data[pos] & 0xff;
                            int colors = data[pos + 1] & 0xff;
                            pos += 2;
                            if (colors == 0) {
                                colors = 256;
                            }
                            paletteSizes[group] = colors;
                            if (_palettes == null) {
                                int[] dimensions = {groupCount, 25};
                                _palettes = (int[][][]) Array.newInstance(int[].class, dimensions);
                            }
                            for (int palette = 0; palette < this.paletteCount; palette++) {
                                _palettes[group][palette] = new int[colors];
                                int[] table = _palettes[group][palette];
                                if (paletteFormat == -30584) {
                                    for (int c = 0; c < colors; c++) {
                                        int argb = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8) + ((data[pos + 2] & 0xff) << 16)
                                                + ((data[pos + 3] & 0xff) << 24);
                                        pos += 4;
                                        if ((~0xffffff & argb) != -16777216) {
                                            hasAlpha = true;
                                            if ((~0xffffff & argb) != 0) {
                                                hasSemiAlpha = true;
                                            }
                                        }
                                        table[c] = argb;
                                    }
                                } else if (paletteFormat == 17476) {
                                    for (int c = 0; c < colors; c++) {
                                        short value = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                        pos += 2;
                                        if ((0xf000 & value) != 61440) {
                                            hasAlpha = true;
                                            if ((0xf000 & value) != 0) {
                                                hasSemiAlpha = true;
                                            }
                                        }
                                        table[c] = value & 0xf | ((0xf000 & value) << 16 | (0xf000 & value) << 12
                                                | (value & 0xf00) << 12 | (value & 0xf00) << 8 | (value & 0xf0) << 8
                                                | (value & 0xf0) << 4 | (value & 0xf) << 4);
                                    }
                                } else if (paletteFormat == 21781) {
                                    for (int c = 0; c < colors; c++) {
                                        short value = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                        pos += 2;
                                        int alpha = -16777216;
                                        if ((0x8000 & value) != 32768) {
                                            alpha = 0;
                                            hasAlpha = true;
                                        }
                                        int color = alpha | (value & 0x7c00) << 9 | (value & 0x3e0) << 6 | (value & 0x1f) << 3;
                                        if (color == 16253176) {
                                            color = 16711935;
                                        }
                                        table[c] = color;
                                    }
                                } else if (paletteFormat == 25861) {
                                    for (int c = 0; c < colors; c++) {
                                        short value = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                        pos += 2;
                                        int alpha = -16777216;
                                        if ((0xffff & value) == 63519) {
                                            alpha = 0;
                                            hasAlpha = true;
                                        }
                                        int color = alpha | (0xf800 & value) << 8 | (value & 0x7e0) << 5 | (value & 0x1f) << 3;
                                        if (color == 16253176) {
                                            color = 16711935;
                                        }
                                        table[c] = color;
                                    }
                                } else if (paletteFormat == -30712) {
                                    hasSemiAlpha = false;
                                    for (int c = 0; c < colors; c++) {
                                        int rgb = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8) + ((data[pos + 2] & 0xff) << 16);
                                        pos += 3;
                                        if (rgb == 16711935) {
                                            hasAlpha = true;
                                        } else {
                                            rgb |= 0xff000000;
                                        }
                                        table[c] = rgb;
                                    }
                                }
                            }
                        }
                        pixelFormat = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                        pos += 2;
                        if (pixelFormat == -23978 || pixelFormat == -23198) {
                            hasAlpha = true;
                            hasSemiAlpha = true;
                        }
                        if (pixelFormat == 25840 || pixelFormat == -22976) {
                            if (rleMasks == null) {
                                rleMasks = new int[groupCount];
                                rleShifts = new int[groupCount];
                            }
                            for (int group = 0; group < groupCount; group++) {
                                int bits = paletteSizes[group] - 1;
                                rleMasks[group] = 1;
                                rleShifts[group] = 0;
                                while (bits != 0) {
                                    bits >>= 1;
                                    rleMasks[group] <<= 1;
                                    rleShifts[group]++;
                                }
                                rleMasks[group]--;
                            }
                        }
                        if (elementCount > 0) {
                            regionOffsets = new int[elementCount];
                            int total = 0;
                            int scan = pos;
                            for (int module = 0; module < elementCount; module++) {
                                int next;
                                int size;
                                if ((formatFlags & 0x80) != 0) {
                                    int low = (data[scan] & 0xff) + ((data[scan + 1] & 0xff) << 8);
                                    int mid = ((data[scan + 2] & 0xff) << 16) + low;
                                    next = scan + 4;
                                    size = ((data[scan + 3] & 0xff) << 24) + mid;
                                } else {
                                    next = scan + 2;
                                    size = (short) (((data[scan + 1] & 0xff) << 8) + (data[scan] & 0xff));
                                }
                                regionOffsets[module] = total;
                                total += size;
                                scan = next + size;
                            }
                            regionData = new byte[total];
                            int module = 0;
                            while (module < elementCount) {
                                int next;
                                int size;
                                if ((formatFlags & 0x80) != 0) {
                                    int low = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
                                    int mid = low + ((data[pos + 2] & 0xff) << 16);
                                    next = pos + 4;
                                    size = mid + ((data[pos + 3] & 0xff) << 24);
                                } else {
                                    next = pos + 2;
                                    size = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                }
                                System.arraycopy(data, next, regionData, getRegionOffset(module), size);
                                module++;
                                pos = next + size;
                            }
                        }
                    }
                    remapTables = new short[16][];
                    remapIndex = -1;
                    if ((formatFlags & 0x1000) != 0) {
                        int frames = getSequenceCount();
                        if (frames > 0) {
                            if ((formatFlags & 0x400) == 0 && (renderFlags & 4) == 0) {
                                this.frameBounds = new byte[frames << 2];
                                int frame = 0;
                                int out = 0;
                                while (frame < frames) {
                                    measureFrameBounds(boundsScratch, frame, 0, 0, 0, false);
                                    this.frameBounds[out] = (byte) boundsScratch[0];
                                    this.frameBounds[out + 1] = (byte) boundsScratch[1];
                                    this.frameBounds[out + 2] = (byte) (boundsScratch[2] - boundsScratch[0]);
                                    this.frameBounds[out + 3] = (byte) (boundsScratch[3] - boundsScratch[1]);
                                    frame++;
                                    out += 4;
                                }
                            } else {
                                this.frameBoundsShort = new short[frames << 2];
                                int frame = 0;
                                int out = 0;
                                while (frame < frames) {
                                    measureFrameBounds(boundsScratch, frame, 0, 0, 0, false);
                                    this.frameBoundsShort[out] = (short) boundsScratch[0];
                                    this.frameBoundsShort[out + 1] = (short) boundsScratch[1];
                                    this.frameBoundsShort[out + 2] = (short) (boundsScratch[2] - boundsScratch[0]);
                                    this.frameBoundsShort[out + 3] = (short) (boundsScratch[3] - boundsScratch[1]);
                                    frame++;
                                    out += 4;
                                }
                            }
                        }
                    } else if ((renderFlags & 4) != 0) {
                        renderFlags &= ~4;
                    }
                }
            } catch (Exception ex) {
                // malformed data leaves the sprite partly loaded
            }
        }
    }

    final void getAnimFrameBounds(int[] bounds, int anim, int part, int x, int y, int flags) {
        int partFlag = partFlags[partStarts[anim] + 0] & 0xf;
        int frame = getPartType(anim, 0);
        int posX = partStarts[anim] + 0;
        short offsetX = partX[posX];
        int posY = partStarts[anim] + 0;
        measureBounds(bounds, frame, x + offsetX, y + partY[posY], partFlag, false, false);
    }

    public final void measureFrameBounds(int[] bounds, int frame, int x, int y, int flags, boolean writeToArray) {
        measureBounds(bounds, frame, x, y, 0, false, true);
    }

    public final void loadCharMap(short[] map) {
        charHashSize = map[0];
        charIndexTable = new short[charHashSize][];
        int pos = 1;
        for (int i = 0; i < charHashSize; i++) {
            charIndexTable[i] = new short[2];
            charIndexTable[i][0] = map[pos++];
            charIndexTable[i][1] = map[pos++];
        }
        while (pos < map.length) {
            short bucket = map[pos++];
            short extra = map[pos++];
            short[] table = new short[(extra << 1) + 2];
            table[0] = charIndexTable[bucket][0];
            table[1] = charIndexTable[bucket][1];
            for (int i = 0; i < extra; i++) {
                table[(i << 1) + 2] = map[pos++];
                table[(i << 1) + 3] = map[pos++];
            }
            charIndexTable[bucket] = table;
        }
        baseline = -getElementY(0, 0);
        lineSpacing = getElementY(0, 1) + baseline;
        computeLineHeight();
        spaceWidth = getElementX(getCharIndex(32), 0);
    }

    final int[] renderFrameToPixels(int frame, int palette, int[] target, int width2, int height2) {
        int width = getFrameWidth(frame);
        int height = getFrameHeight(frame);
        int offsetX = getFrameOffsetX(frame);
        int offsetY = getFrameOffsetY(frame);
        int drawX = -offsetX;
        int drawY = -offsetY;
        if ((BillingLog.renderMode & 0x2000) != 0) {
            int scaleX = BillingLog.getScaleX();
            int scaleY = BillingLog.getScaleY();
            width = width * scaleX / 100;
            height = height * scaleY / 100;
            drawX = scaleX * drawX / 100;
            drawY = drawY * scaleY / 100;
        }
        int size = width * height;
        int[] pixels;
        if (width != 0 && height != 0) {
            pixels = new int[size];
            int savedPalette = this.currentPalette;
            this.currentPalette = palette;
            setRenderTarget(pixels, width, height, 2);
            drawFrame(BillingLog.targetBuffer, frame, drawX, drawY, 0, 0, 0);
            setRenderTarget(null, 0, 0, 2);
            this.currentPalette = savedPalette;
        } else {
            pixels = null;
        }
        return pixels;
    }

    public final int[] getFrameMarkers(int frame, int[] buffer, int x, int y) {
        int count = getSequenceElementCount(frame);
        int markers = 0;
        for (int i = 0; i < count; i++) {
            int module = getElementId(frame, i);
            if ((getElementFlags(frame, i) & 0x10) == 0 && (elementTypes != null ? elementTypes[module] : (byte) 0) == 5 && (-1 == -1 || -1 == module)) {
                markers++;
            }
        }
        int[] result;
        if (markers > 0) {
            result = new int[markers << 1];
            int elements = getSequenceElementCount(frame);
            int out = 0;
            for (int i = 0; i < elements; i++) {
                int module = getElementId(frame, i);
                if ((getElementFlags(frame, i) & 0x10) == 0 && (elementTypes != null ? elementTypes[module] : (byte) 0) == 5) {
                    result[out] = getElementX(frame, i);
                    result[out + 1] = getElementY(frame, i);
                    out += 2;
                }
            }
        } else {
            result = null;
        }
        return result;
    }

    // result: [0] line count, then per line end index, width and style bits
    public final short[] wrapText(String text, int maxWidth, boolean unused) {
        if (lineBreaks == null) {
            lineBreaks = new short[500];
        }
        int length = text.length();
        short lineWidth = 0;
        short out = 1;
        int lastBreak = 0;
        boolean breakBold = this.strikeOn;
        boolean breakUnderline = underlineOn;
        int breakPalette = this.currentPalette;
        int hasBreak = 0;
        short wordWidth = 0;
        boolean bold = this.strikeOn;
        boolean underline = underlineOn;
        int palette = this.currentPalette;
        int lineStyle = palette & 0xfff | (bold ? 4096 : 0) | (underline ? 8192 : 0);
        for (int i = 0; i < length; i++) {
            char ch = text.charAt(i);
            if (ch != ' ' && ch != escapeChar) {
                if (ch == '\\') {
                    i++;
                    char control = text.charAt(i);
                    if (control == '^') {
                        bold = !bold;
                    } else if (control == '_') {
                        underline = !underline;
                    } else {
                        int newPalette = (control & 0xff) - 48;
                        if (newPalette >= paletteCount) {
                            newPalette = palette;
                        }
                        palette = newPalette;
                    }
                } else if (ch == '\n') {
                    lineBreaks[out++] = (short) i;
                    lineBreaks[out++] = lineWidth;
                    lineBreaks[out++] = (short) lineStyle;
                    lineStyle = (underline ? 8192 : 0) | (palette & 0xfff | (bold ? 4096 : 0));
                    wordWidth = 0;
                    lineWidth = 0;
                } else {
                    int glyph;
                    if (ch < ' ') {
                        if (ch == '\u0001') {
                            i++;
                            continue;
                        }
                        if (ch != '\u0002') {
                            continue;
                        }
                        i++;
                        glyph = text.charAt(i);
                    } else {
                        glyph = getCharIndex(ch);
                    }
                    if (glyph >= getSequenceCount()) {
                        glyph = 0;
                    }
                    int advance = getCharWidth(glyph) + getCharSpacing();
                    if (bold) {
                        advance++;
                    }
                    wordWidth += (short) advance;
                    lineWidth += (short) advance;
                    if (lineWidth > maxWidth && hasBreak != 0) {
                        for (int j = lastBreak; j >= 0 && (text.charAt(j) == ' ' || text.charAt(j) == escapeChar); j--) {
                            if (text.charAt(j) == ' ') {
                                lineWidth -= (short) getSpaceWidth();
                            }
                        }
                        lineBreaks[out++] = (short) (lastBreak + 1);
                        lineBreaks[out++] = (short) (lineWidth - wordWidth);
                        lineBreaks[out++] = (short) lineStyle;
                        lineStyle = (breakUnderline ? 8192 : 0) | (breakPalette & 0xfff | (breakBold ? 4096 : 0));
                        hasBreak = 0;
                        lineWidth = 0;
                        i = lastBreak;
                        palette = breakPalette;
                        bold = breakBold;
                        underline = breakUnderline;
                    }
                }
            } else {
                if (ch == ' ') {
                    lineWidth = (short) ((short) getSpaceWidth() + lineWidth);
                }
                short pos = (short) i;
                if (lineWidth > maxWidth) {
                    for (int j = pos; j >= 0 && (text.charAt(j) == ' ' || text.charAt(j) == escapeChar); j--) {
                        if (text.charAt(j) == ' ') {
                            lineWidth -= (short) getSpaceWidth();
                        }
                    }
                    for (; pos < length && (text.charAt(pos) == ' ' || text.charAt(pos) == escapeChar); pos++) {}
                    i = (short) (pos - 1);
                    lineBreaks[out++] = (short) (i + 1);
                    lineBreaks[out++] = (short) lineWidth;
                    lineBreaks[out++] = (short) lineStyle;
                    lineStyle = (underline ? 8192 : 0) | (palette & 0xfff | (bold ? 4096 : 0));
                    breakBold = bold;
                    lastBreak = i;
                    lineWidth = 0;
                    breakPalette = palette;
                    breakUnderline = underline;
                    hasBreak = 0;
                    wordWidth = 0;
                } else {
                    wordWidth = 0;
                    lastBreak = pos;
                    breakPalette = palette;
                    breakBold = bold;
                    hasBreak = 1;
                    breakUnderline = underline;
                }
            }
        }
        lineBreaks[out++] = (short) length;
        lineBreaks[out++] = lineWidth;
        lineBreaks[out] = (short) lineStyle;
        lineBreaks[0] = (short) ((short) (out + 1) / 3);
        return lineBreaks;
    }

    final int getFrameWidth(int frame) {
        return (formatFlags & 0x400) == 0 && (renderFlags & 4) == 0 ? frameBounds[(frame << 2) + 2] & 0xff : frameBoundsShort[(frame << 2) + 2] & 0xffff;
    }

    final int getPartType(int anim, int part) {
        int pos = partStarts[anim] + part;
        return partTypes[pos] & 0xff;
    }

    final Object getImageCache() {
        return (renderFlags & 1) != 0 ? pixelCache : imageCache;
    }

    // after the rotation step offsetX holds the vertical displacement
    final void paintFrame(javax.microedition.c.h g, int frame, int x, int y, int flags, int width, int height) {
        int count = getSequenceElementCount(frame);
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                int pos = sequenceElementStarts[frame] + i;
                int elementFlag = elementFlags[pos] & 0xff;
                int id = elementIds[pos] & 0xff;
                int module;
                if ((elementFlag & 0x10) == 0 && remapIndex >= 0) {
                    module = remapTables[remapIndex][id];
                } else {
                    module = id;
                }
                int moduleWidth = 0;
                int moduleHeight = 0;
                if ((elementFlag & 0x10) == 0) {
                    moduleWidth = frameWidths[module] & 0xffff;
                    moduleHeight = frameHeights[module] & 0xffff;
                }
                int offsetX = elementX[pos];
                int offsetY = elementY[pos];
                int spanY;
                int spanX;
                if ((elementFlag & 4) != 0) {
                    spanY = moduleWidth;
                    spanX = moduleHeight;
                } else {
                    spanY = moduleHeight;
                    spanX = moduleWidth;
                }
                if ((flags & 1) != 0) {
                    elementFlag = elementFlag & ~7 | flipXTransforms[elementFlag & 7];
                    offsetX = -offsetX - spanX;
                }
                if ((flags & 2) != 0) {
                    elementFlag = elementFlag & ~7 | flipYTransforms[elementFlag & 7];
                    offsetY = -offsetY - spanY;
                }
                int drawX;
                if ((flags & 4) != 0) {
                    elementFlag = elementFlag & ~7 | rotateTransforms[elementFlag & 7];
                    drawX = -offsetY - spanY;
                } else {
                    drawX = offsetX;
                    offsetX = offsetY;
                }
                if ((BillingLog.renderMode & 0x2000) != 0 && measureMode != 1) {
                    int scaleX = BillingLog.getScaleX();
                    int scaleY = BillingLog.getScaleY();
                    drawX = drawX * scaleX / 100;
                    offsetX = offsetX * scaleY / 100;
                }
                int elementPosX = x + drawX;
                int elementPosY = y + offsetX;
                if ((elementFlag & 0x10) != 0) {
                    drawFrame(g, module, elementPosX, elementPosY, elementFlag & 0xf, width, height);
                } else {
                    drawElement(g, id, elementPosX, elementPosY, elementFlag & 0xf, moduleWidth, moduleHeight);
                }
            }
        }
    }

    final void enablePixelCache(boolean enable) {
        renderFlags |= 1;
    }

    final int getLineHeight() {
        return textScale >= 0 ? lineHeight * textScale >> 8 : lineHeight;
    }

    final int getFrameHeight(int frame) {
        return (formatFlags & 0x400) == 0 && (renderFlags & 4) == 0 ? frameBounds[(frame << 2) + 3] & 0xff : frameBoundsShort[(frame << 2) + 3] & 0xffff;
    }

    final void clearCache(int palette, int unused) {
        if ((renderFlags & 1) != 0) {
            if (pixelCache != null && palette < pixelCache.length) {
                pixelCache[palette] = null;
            }
        } else if (imageCache != null && palette < imageCache.length) {
            imageCache[palette] = null;
        }
    }

    final int getFrameOffsetX(int frame) {
        return (formatFlags & 0x400) == 0 && (renderFlags & 4) == 0 ? (int) frameBounds[frame << 2] : (int) frameBoundsShort[frame << 2];
    }

    public final void computeLineHeight() {
        lineHeight = getElementY(0, 2) - getElementY(0, 1);
    }

    final int getCharSpacing() {
        return textScale >= 0 ? charSpacing * textScale >> 8 : charSpacing;
    }

    final int getFrameOffsetY(int frame) {
        return (formatFlags & 0x400) == 0 && (renderFlags & 4) == 0 ? (int) frameBounds[(frame << 2) + 1] : (int) frameBoundsShort[(frame << 2) + 1];
    }

    final void resetCharSpacing() {
        charSpacing = 0;
    }

    public final boolean hasPixelCache(int palette) {
        return palette >= 0 && pixelCache != null && palette < pixelCache.length && pixelCache[palette] != null;
    }

    final int getLineSpacing() {
        return textScale >= 0 ? lineSpacing * textScale >> 8 : lineSpacing;
    }

    public final boolean hasImageCache(int palette) {
        return palette >= 0 && imageCache != null && palette < imageCache.length && imageCache[palette] != null;
    }

    final int getPaletteIndex() {
        return currentPalette;
    }

    // blends palette fadeSourcePalette towards fadeTarget (a palette or, with fadeToColor, a colour)
    final void setFadeLevel(int level) {
        int hasTransparency = 0;
        if (level < 0) {
            level = 0;
        } else if (level > 255) {
            level = 255;
        }
        if (level != fadeLevel) {
            int source = fadeSourcePalette;
            int target = fadeTarget;
            int destination = lastAutoPalette;
            boolean toColor = fadeToColor;
            int[] from = (int[]) getCachedBuffer(0, source);
            int[] result = (int[]) getCachedBuffer(0, destination);
            int index = paletteSizes[0];
            if (!toColor) {
                int[] to = (int[]) getCachedBuffer(0, target);
                while (--index >= 0) {
                    int color = from[index];
                    if ((0xffffff & color) == 16711935) {
                        result[index] = 16711935;
                        hasTransparency = 1;
                        continue;
                    }
                    int targetColor = to[index];
                    int colorRB = color & 0xff00ff;
                    result[index] = colorRB + (((targetColor & 0xff00ff) - colorRB) * level >> 8) & 0xff00ff;
                    int colorAG = color >> 8 & 0xff00ff;
                    result[index] = ((targetColor >> 8 & 0xff00ff) - colorAG) * level + (colorAG << 8) & ~0xff00ff | result[index];
                    if ((result[index] & ~0xffffff) != -16777216) {
                        hasTransparency = 1;
                    }
                }
            } else {
                int targetRB = (target & 0xff00ff) * level;
                int targetAG = (target >> 8 & 0xff00ff) * level;
                int inverse = 256 - level;
                hasTransparency = 0;
                while (--index >= 0) {
                    if ((from[index] & 0xffffff) == 16711935) {
                        result[index] = 16711935;
                        hasTransparency = 1;
                        continue;
                    }
                    result[index] = (from[index] & 0xff00ff) * inverse + targetRB >> 8 & 0xff00ff;
                    result[index] |= (from[index] >> 8 & 0xff00ff) * inverse + targetAG & ~0xff00ff;
                    if ((result[index] & ~0xffffff) != -16777216) {
                        hasTransparency = 1;
                    }
                }
            }
            if (hasTransparency == 0 && hasAlpha) {}
            fadeLevel = level;
        }
    }

    final void setCharSpacing(int spacing) {
        charSpacing = spacing;
    }

    public final void setPalette(int palette) {
        if (palette < paletteCount && palette >= 0) {
            this.currentPalette = palette;
        }
    }
}
