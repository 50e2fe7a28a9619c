package com.solsatra.android.GAND.GloftMPL3.S400x240;

import javax.microedition.wrapper.Graphics;

import java.lang.reflect.Array;

import javax.microedition.wrapper.Image;

public final class SpriteRenderer {
    private static short[][] cacheKeys;
    private static int[] cacheHead;
    private static int[] cacheSize;
    private static SpriteRenderer[][] cacheOwners;
    private static int savedLayer;
    private static int[] altPixelBuffer;
    private static int minX;
    private static int minY;
    private static int maxX;
    private static int maxY;
    private static boolean imageProcessAlpha;
    public static int textWidth;
    public static int textHeight;
    static short[] lineBreaks;
    static int[] pixelBuffer;
    public static int[] targetBuffer;
    static int savedWidth;
    static int savedHeight;
    static int targetMode;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    // PNG chunk signatures (hex: 89 50 4e 47 0d 0a 1a 0a, IHDR, PLTE, tRNS, IDAT)
    private static byte[] pngSignature;
    private static byte[] chunkIhdr;
    private static byte[] chunkPlte;
    private static byte[] chunkTrns;
    private static byte[] chunkIdat;
    private static byte[] ihdrPaletteBytes;
    private static byte[] iendChunk;
    private static byte[] zlibHeader;
    private static int[] crcTable;
    public static boolean smoothing;
    public static boolean dithering;
    public static int offsetX;
    public static int offsetY;
    private static final boolean defaultEnabled;
    private static int[] spareBuffer;
    private static int textStart;
    private static int textEnd;
    private static int maxChars;
    private static int spareIndexA;
    private static int spareIndexB;
    private static int measuring;
    static int targetWidth;
    static int targetHeight;
    private static int spareCount;
    private static int[] rotationTable;
    private static int[] flipXTable;
    private static int[] flipYTable;
    private static int[] rotate90Table;
    static int[] boundsScratch;
    private static boolean cacheEnabled;
    static boolean pendingFlag;
    static char markerChar;
    static boolean translucent;
    private static boolean spareFlag;
    private static int spareIndexC;
    private static int spareIndexD;
    private byte[] slotStamps;
    int baseLineHeight;
    private int charSpacing;
    private short[] frameBoundsShort;
    private byte[] extraBytesA;
    private short[] extraShortsA;
    private byte[] extraBytes;
    private short[] extraShorts;
    private short[] cumulativeOffsets;
    private byte[] spareBytesA;
    private byte[] partIndexes;
    private byte[] partFlags;
    private short[] partX;
    private short[] partY;
    private byte[] entryTypes;
    private short[] entryOffsets;
    private byte[] spareBytesB;
    private byte[] entryParts;
    private byte[] entryValues;
    private short[] entryX;
    private short[] entryY;
    private byte[] entryFlags;
    private short[][] indexRemaps;
    private int activeRemap;
    private byte[] regionData;
    private int[] regionOffsets;
    private int formatFlags;
    private short[][][] framePixels16;
    private int[][][] framePixels;
    private int spaceWidth;
    private int ascent;
    private short[][] charRemap;
    private short mapCount;
    private int spriteCount;
    private short[] anchorX;
    private short[] anchorY;
    private short[] transformParams;
    private short[] transformIndex;
    private byte[] sequenceSizes;
    private short[] sequenceOffsets;
    private byte[] frameBounds;
    private byte[] itemTypes;
    private byte[] frameFlags;
    private int[] itemColors;
    private byte[] spareBytesC;
    private int layerCount;
    private int[] layerSizes;
    private int currentLayer;
    private boolean hasTranslucentPixels;
    private boolean hasSemiTransparentPixels;
    private int renderFlags;
    private short compressionType;
    private int[] bitMasks;
    private int[] bitShifts;
    private int[][][] layerPixels;
    private Image[][] layerImages;
    private int[][][] layerPixelCache;
    private Image[][][] layerImageCache;
    private Image[] imageCache;
    private int[] cacheA;
    private int[] cacheB;
    private int[] cacheC;
    private int[] cacheD;
    private int[] cacheE;
    int leading;
    short[] frameWidths;
    short[] frameHeights;
    private int activeCache = -1;
    private int sourceLayer = -1;
    private int maskLayer = -1;
    private int targetLayer = -1;
    private int currentAlpha = -1;
    private boolean additiveBlend = false;
    private boolean frozen = false;
    private boolean resolved = false;
    private int pendingAdvance = 0;
    private boolean underlined = false;
    private boolean emphasized = false;
    private byte[] extraData = null;
    private int fontScale = -1;
    private int[] scratchRect = new int[4];
    private boolean dirty = false;
    private int paletteIndex = -1;

    static {
        pngSignature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
        chunkIhdr = new byte[]{73, 72, 68, 82};
        chunkPlte = new byte[]{80, 76, 84, 69};
        chunkTrns = new byte[]{116, 82, 78, 83};
        chunkIdat = new byte[]{73, 68, 65, 84};
        byte[] iendTag = new byte[]{73, 69, 78, 68};
        byte[] ihdrRgbaBytes = new byte[]{8, 6, 0, 0, 0};
        ihdrPaletteBytes = new byte[]{8, 3, 0, 0, 0};
        iendChunk = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
        zlibHeader = new byte[]{120, -100, 1};
        crcTable = new int[256];
        smoothing = false;
        dithering = false;
        offsetX = 0;
        offsetY = 0;
        defaultEnabled = true;
        spareBuffer = null;
        textStart = -1;
        textEnd = -1;
        maxChars = -1;
        spareIndexA = -1;
        spareIndexB = -1;
        measuring = 0;
        targetWidth = 400;
        targetHeight = 240;
        spareCount = 0;
        rotationTable = new int[]{0, 2, 1, 3, 5, 7, 4, 6};
        flipXTable = new int[]{1, 0, 3, 2, 6, 7, 4, 5};
        flipYTable = new int[]{2, 3, 0, 1, 5, 4, 7, 6};
        rotate90Table = new int[]{4, 5, 6, 7, 3, 2, 1, 0};
        boundsScratch = new int[4];
        cacheEnabled = true;
        pendingFlag = false;
        markerChar = '|';
        translucent = false;
        spareFlag = false;
        spareIndexC = -1;
        spareIndexD = -1;
    }

    private static int readPackedShorts(byte[] bytes, int pos, short[] out, int index, int count, boolean single) {
        int n;
        short value;
        for (n = 0; n < count; ++n) {
            if (single) {
                value = (short) bytes[pos++];
            } else {
                value = (short) ((bytes[pos++] & 255) + ((bytes[pos++] & 255) << 8));
            }

            out[n] = value;
        }

        return pos;
    }

    private static final int getLineStart(short[] lines, int line) {
        return lines[line * 3 + 1];
    }

    private static final int getLineWidth(short[] lines, int line) {
        return lines[line * 3 + 2];
    }

    private static final int getLineFlags(short[] lines, int line) {
        return lines[line * 3 + 3];
    }

    private void storeCacheEntry(int index, Object obj) {
        if (activeCache >= 0 && ((renderFlags & 1) != 0 ? layerPixels[currentLayer][index] == null
                : layerImages[currentLayer][index] == null)) {
            int slot = cacheHead[activeCache];
            short key = cacheKeys[activeCache][slot];
            int ownerLayer = key >> 10;
            int entryIndex = key & 1023;
            if (key >= 0) {
                SpriteRenderer previous = cacheOwners[activeCache][slot];
                if (previous != null) {
                    if ((renderFlags & 1) != 0) {
                        previous.layerPixels[ownerLayer][entryIndex] = null;
                    } else {
                        previous.layerImages[ownerLayer][entryIndex] = null;
                    }
                }
            }

            short newKey = (short) ((index & 1023) + (currentLayer << 10));
            cacheKeys[activeCache][slot] = newKey;
            cacheOwners[activeCache][slot] = this;
            cacheHead[activeCache] = (cacheHead[activeCache] + 1) % cacheSize[activeCache];
            if ((renderFlags & 1) != 0) {
                if (layerPixels[currentLayer][index] == null
                        || layerPixels[currentLayer][index].length != 0) {
                    layerPixels[currentLayer][index] = new int[0];
                }

                System.arraycopy((int[]) obj, 0, layerPixels[currentLayer][index], 0, 0);
            } else {
                layerImages[currentLayer][index] = (Image) obj;
            }
        }

    }

    private void drawText(Graphics gc, String text, int x, int y, int anchor, boolean save) {
        if (text != null) {
            int py;
            if (fontScale >= 0) {
                py = y + (ascent * fontScale >> 8);
            } else {
                py = y + ascent;
            }

            boolean hasText = text != null;
            measureText(text, null);
            if ((anchor & 43) != 0) {
                if ((anchor & 8) != 0) {
                    x -= textWidth;
                } else if ((anchor & 1) != 0) {
                    x -= textWidth >> 1;
                }

                if ((anchor & 32) != 0) {
                    py -= textHeight;
                } else if ((anchor & 2) != 0) {
                    py -= textHeight >> 1;
                }
            }

            if (save) {
                savedLayer = currentLayer;
            }

            int idx = textStart >= 0 ? textStart : 0;
            int limit;
            if (hasText) {
                limit = textEnd >= 0 ? textEnd : text.length();
            } else {
                limit = textEnd >= 0 ? textEnd : ((Object[]) null).length;
            }

            int clip = maxChars >= 0 && limit > maxChars ? maxChars : limit;
            int px = x;

            for (; idx < clip; ++idx) {
                char ch = hasText ? text.charAt(idx) : ((char[]) null)[idx];
                if (ch == '\\') {
                    ++idx;
                    char ch2 = hasText ? text.charAt(idx) : ((char[]) null)[idx];
                    if (ch2 == '_') {
                        this.underlined = !this.underlined;
                    } else if (ch2 == '^') {
                        this.emphasized = !this.emphasized;
                    } else {
                        setCurrentLayer((ch2 & 255) - 48);
                    }
                } else if (ch != markerChar) {
                    int glyph;
                    if (ch > ' ') {
                        glyph = getGlyphIndex(ch);
                    } else {
                        if (ch == ' ') {
                            if (this.underlined) {
                                int underscore = getGlyphIndex(95);
                                drawItemTransformed(gc, underscore, px + (getSpaceWidth() - getCharAdvance(underscore) >> 1), py, 0, 0, 0);
                            }

                            px += getSpaceWidth();
                            continue;
                        }

                        if (ch == '\n') {
                            py += getLeading() + getLineHeight();
                            px = x;
                            continue;
                        }

                        if (ch == '\u0001') {
                            ++idx;
                            char layer = hasText ? text.charAt(idx) : ((char[]) null)[idx];
                            if (layer < layerCount) {
                                setCurrentLayer(layer);
                            }

                            if (layer == '\u00ff') {
                                currentLayer = savedLayer;
                            }
                            continue;
                        }

                        if (ch != '\u0002') {
                            continue;
                        }

                        ++idx;
                        glyph = hasText ? text.charAt(idx) : ((char[]) null)[idx];
                    }

                    drawItemTransformed(gc, glyph, px, py, 0, 0, 0);
                    if (this.underlined) {
                        int u = getGlyphIndex(95);
                        drawItemTransformed(gc, u, px + (getCharAdvance(glyph) - getCharAdvance(u) >> 1), py, 0, 0, 0);
                    }

                    if (this.emphasized) {
                        ++px;
                        drawItemTransformed(gc, glyph, px, py, 0, 0, 0);
                    }

                    px += getCharAdvance(glyph) + getCharSpacing();
                }
            }

            if (save) {
                currentLayer = savedLayer;
            }

        }
    }

    private static void setRenderTarget(int[] buffer, int width, int height, int mode) {
        if (buffer == null) {
            width = GameEngine.screenWidth;
            height = GameEngine.screenHeight;
        }

        targetBuffer = buffer;
        targetWidth = width;
        targetHeight = height;
        targetMode = mode;
        savedWidth = width;
        savedHeight = height;
        GameEngine.fillRect(GameEngine.currentGraphics, 0, 0, width, height);
    }

    private void storeFramePixels(int[] pixels, int width, int height, int layer, int index) {
        boolean hasAlpha = false;
        int size = width * height;
        if ((renderFlags & 1) == 0) {
            for (int k = 0; k < size; k++) {
                if ((pixels[k] & ~0xffffff) != -16777216) {
                    hasAlpha = true;
                    break;
                }
            }

            layerImages[layer][index] = Image.fromArgb(pixels, width, height, hasAlpha);
            return;
        }

        if (layerPixels[layer][index] == null || layerPixels[layer][index].length != size) {
            layerPixels[layer][index] = new int[size];
        }

        System.arraycopy(pixels, 0, layerPixels[layer][index], 0, size);
    }

    static void fillRect(int[] dst, int dstW, int dstH, int alphaMode, int x, int y, int w, int h, int color) {
        if (w > 0 && h > 0) {
            int x0;
            if (x > 0) {
                x0 = x;
            } else {
                x0 = 0;
            }

            int x1;
            if (x + w < dstW) {
                x1 = x + w;
            } else {
                x1 = dstW;
            }

            int y0;
            if (y > 0) {
                y0 = y;
            } else {
                y0 = 0;
            }

            // dstH now holds the bottom edge of the filled area
            if (y + h < dstH) {
                dstH = y + h;
            }

            if (x0 <= clipX) {
                x0 = clipX;
            }

            if (x1 >= clipX + clipWidth) {
                x1 = clipX + clipWidth;
            }

            if (y0 <= clipY) {
                y0 = clipY;
            }

            if (dstH >= clipY + clipHeight) {
                dstH = clipY + clipHeight;
            }

            if (x0 <= x1 && y0 <= dstH) {
                int alpha = color >>> 24;
                if (alpha != 0) {
                    int cols = x1 - x0;
                    int rows = dstH - y0;
                    int stride = dstW - cols;
                    int pos = x0 + y0 * dstW - 1;
                    if (alpha == 255) {
                        while (true) {
                            rows--;
                            if (rows < 0) {
                                return;
                            }

                            int n = cols;
                            while (--n >= 0) {
                                pos++;
                                dst[pos] = color;
                            }

                            pos += stride;
                        }
                    }

                    int colorRb = color & 0xff00ff;
                    int colorG = color & 0xff00;
                    if (alphaMode == 0) {
                        int inverse = 255 - alpha;
                        while (true) {
                            rows--;
                            if (rows < 0) {
                                return;
                            }

                            int n = cols;
                            while (--n >= 0) {
                                pos++;
                                dst[pos] = 0xff000000 | (((dst[pos] & 0xff00ff) - colorRb) * inverse >> 8) + colorRb & 0xff00ff
                                        | (((dst[pos] & 0xff00) - colorG) * inverse >> 8) + colorG & 0xff00;
                            }

                            pos += stride;
                        }
                    }

                    while (true) {
                        rows--;
                        if (rows < 0) {
                            return;
                        }

                        int n = cols;
                        while (true) {
                            n--;
                            if (n < 0) {
                                break;
                            }

                            pos++;
                            int dstAlpha = dst[pos] >>> 24;
                            if (dstAlpha == 0) {
                                dst[pos] = color;
                                continue;
                            }

                            if (dstAlpha == 255) {
                                int inverse = 255 - alpha;
                                dst[pos] = 0xff000000 | (((dst[pos] & 0xff00ff) - colorRb) * inverse >> 8) + colorRb & 0xff00ff
                                        | (((dst[pos] & 0xff00) - colorG) * inverse >> 8) + colorG & 0xff00;
                                continue;
                            }

                            int outAlpha = 65025 - (255 - dstAlpha) * (255 - alpha) >> 8;
                            if (outAlpha == 0) {
                                dst[pos] = 0;
                                continue;
                            }

                            int dstWeight = dstAlpha * (255 - alpha);
                            int red = (((dst[pos] >> 16 & 0xff) * dstWeight >> 8) + (color >> 16 & 0xff) * alpha) / outAlpha;
                            int green = (((dst[pos] >> 8 & 0xff) * dstWeight >> 8) + (color >> 8 & 0xff) * alpha) / outAlpha;
                            int blue = ((dstWeight * (dst[pos] & 0xff) >> 8) + (color & 0xff) * alpha) / outAlpha;
                            if (red > 255) {
                                red = 255;
                            }

                            if (green > 255) {
                                green = 255;
                            }

                            if (blue > 255) {
                                blue = 255;
                            }

                            dst[pos] = blue | (green << 8 | (red << 16 | outAlpha << 24));
                        }

                        pos += stride;
                    }
                }
            }
        }
    }

    static void blitPixels(int[] dst, int dstW, int dstH, int alphaMode, int x, int y, int[] src, int srcW, int srcH,
            int mode, int transform, int reserved) {
        if (srcW > 0 && srcH > 0) {
            // srcH holds the drawn width and spanH the drawn height
            int spanH;
            if ((transform & 4) != 0) {
                spanH = srcW;
            } else {
                spanH = srcH;
                srcH = srcW;
            }

            int left;
            if (x > 0) {
                left = x;
            } else {
                left = 0;
            }

            int right;
            if (x + srcH < dstW) {
                right = x + srcH;
            } else {
                right = dstW;
            }

            int top;
            if (y > 0) {
                top = y;
            } else {
                top = 0;
            }

            // dstH now holds the bottom edge of the drawn area
            if (y + spanH < dstH) {
                dstH = y + spanH;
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

            if (dstH >= clipY + clipHeight) {
                dstH = clipY + clipHeight;
            }

            if (left <= right && top <= dstH) {
                int cols = right - left;
                int rows = dstH - top;
                int srcSkip = srcH - cols;
                int orient = transform & 7;
                int lines;
                if ((orient & 4) != 0) {
                    lines = cols;
                    cols = rows;
                    srcSkip = spanH - rows;
                } else {
                    lines = rows;
                    int swap = spanH;
                    spanH = srcH;
                    srcH = swap;
                }

                // from here on spanH is the source stride and dstW the per-pixel destination step
                int dstPos;
                int srcPos;
                int dstSkip;
                if (orient == 0) {
                    dstPos = top * dstW + left - 1;
                    srcPos = left - x + (top - y) * spanH - 1;
                    dstSkip = dstW - cols;
                    dstW = 1;
                } else if (orient == 1) {
                    srcPos = (top - y) * spanH + (spanH - (right - x)) - 1;
                    dstPos = top * dstW + right;
                    dstSkip = dstW + cols;
                    dstW = -1;
                } else if (orient == 2) {
                    dstPos = (dstH - 1) * dstW + left - 1;
                    srcPos = left - x + (srcH - (dstH - y)) * spanH - 1;
                    dstSkip = -(dstW + cols);
                    dstW = 1;
                } else if (orient == 3) {
                    srcPos = (srcH - (dstH - y)) * spanH + (spanH - (right - x)) - 1;
                    dstPos = (dstH - 1) * dstW + right;
                    dstSkip = -(dstW - cols);
                    dstW = -1;
                } else if (orient == 4) {
                    srcPos = (srcH - (right - x)) * spanH + (top - y) - 1;
                    dstPos = (top - 1) * dstW + right - 1;
                    dstSkip = -(dstW * cols) - 1;
                } else if (orient == 5) {
                    srcPos = (srcH - (right - x)) * spanH + (spanH - (dstH - y)) - 1;
                    dstPos = dstH * dstW + right - 1;
                    dstSkip = dstW * cols - 1;
                    dstW = -dstW;
                } else if (orient == 6) {
                    dstPos = (top - 1) * dstW + left;
                    srcPos = (left - x) * spanH + (top - y) - 1;
                    dstSkip = -(dstW * cols) + 1;
                } else if (orient == 7) {
                    dstPos = dstH * dstW + left;
                    srcPos = (left - x) * spanH + (spanH - (dstH - y)) - 1;
                    dstSkip = dstW * cols + 1;
                    dstW = -dstW;
                } else {
                    srcPos = 0;
                    dstPos = 0;
                    dstW = 0;
                    dstSkip = 0;
                }

                if (mode == 0) {
                    while (--lines >= 0) {
                        int n = cols;
                        while (--n >= 0) {
                            dstPos += dstW;
                            srcPos++;
                            dst[dstPos] = src[srcPos];
                        }

                        dstPos += dstSkip;
                        srcPos += srcSkip;
                    }
                } else if (mode == 1) {
                    while (--lines >= 0) {
                        int n = cols;
                        while (--n >= 0) {
                            dstPos += dstW;
                            srcPos++;
                            if ((src[srcPos] & ~0xffffff) != 0) {
                                dst[dstPos] = src[srcPos];
                            }
                        }

                        dstPos += dstSkip;
                        srcPos += srcSkip;
                    }
                } else if (alphaMode == 0) {
                    while (--lines >= 0) {
                        int n = cols;
                        while (--n >= 0) {
                            dstPos += dstW;
                            srcPos++;
                            int srcAlpha = src[srcPos] >>> 24;
                            if (srcAlpha == 255) {
                                dst[dstPos] = src[srcPos];
                                continue;
                            }

                            if (srcAlpha != 0) {
                                int rb = dst[dstPos] & 0xff00ff;
                                int blended = rb + (((src[srcPos] & 0xff00ff) - rb) * srcAlpha >> 8) & 0xff00ff | 0xff000000;
                                int green = dst[dstPos] & 0xff00;
                                dst[dstPos] = (srcAlpha * ((src[srcPos] & 0xff00) - green) >> 8) + green & 0xff00 | blended;
                            }
                        }

                        dstPos += dstSkip;
                        srcPos += srcSkip;
                    }
                } else {
                    if (mode != 3) {
                        while (true) {
                            lines--;
                            if (lines < 0) {
                                return;
                            }

                            int n = cols;
                            while (true) {
                                n--;
                                if (n < 0) {
                                    break;
                                }

                                dstPos += dstW;
                                srcPos++;
                                int dstAlpha = dst[dstPos] >>> 24;
                                int srcAlpha = src[srcPos] >>> 24;
                                if (dstAlpha != 0 && srcAlpha != 255) {
                                    if (srcAlpha != 0) {
                                        if (dstAlpha == 255) {
                                            int rb = dst[dstPos] & 0xff00ff;
                                            int blended = rb + (((src[srcPos] & 0xff00ff) - rb) * srcAlpha >> 8) & 0xff00ff
                                                    | 0xff000000;
                                            int green = dst[dstPos] & 0xff00;
                                            dst[dstPos] = blended | green + (((src[srcPos] & 0xff00) - green) * srcAlpha >> 8) & 0xff00;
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

                            dstPos += dstSkip;
                            srcPos += srcSkip;
                        }
                    }

                    while (--lines >= 0) {
                        int n = cols;
                        while (--n >= 0) {
                            dstPos += dstW;
                            srcPos++;
                            if (src[srcPos] != -1) {
                                dst[dstPos] = src[srcPos];
                            }
                        }

                        dstPos += dstSkip;
                        srcPos += srcSkip;
                    }
                }
            }
        }
    }

    private void drawRectIfNeeded(int[] bounds, int frame, int x, int y, int flags, boolean unused, boolean fromParts) {
        if (!fromParts) {
            int left = getFrameX(frame);
            int top = getFrameY(frame);
            int width = getFrameWidth(frame);
            int height = getFrameHeight(frame);
            if ((flags & 1) != 0) {
                left = -left - width;
            }

            if ((flags & 2) != 0) {
                top = -top - height;
            }

            int spanY;
            int rowTop;
            if ((flags & 4) != 0) {
                rowTop = left;
                left = -top - height;
                spanY = width;
            } else {
                rowTop = top;
                spanY = height;
                height = width;
            }

            minX = left + x;
            minY = rowTop + y;
            maxX = height + minX;
            maxY = minY + spanY;
        } else {
            minX = Integer.MAX_VALUE;
            minY = Integer.MAX_VALUE;
            maxX = Integer.MIN_VALUE;
            maxY = Integer.MIN_VALUE;
            measuring = 1;
            drawItemTransformed(null, frame, x, y, flags, 0, 0);
            measuring = 0;
        }

        bounds[0] = minX;
        bounds[1] = minY;
        bounds[2] = maxX;
        bounds[3] = maxY;
    }

    private boolean decodePixels(int paletteSet, byte[] data, int pos, int width, int height) {
        int out = 0;
        int total = width * height;
        if (pixelBuffer == null) {
            pixelBuffer = new int[15000];
        }

        int[] palette = (int[]) getCachedEntry(paletteSet, currentLayer);
        boolean decoded;
        if (palette == null) {
            decoded = false;
        } else {
            decode: {
                if (compressionType == 25840) {
                    // run length packed in the high bits, palette index in the low bits
                    int n = 0;
                    while (n < total) {
                        int next = pos + 1;
                        int value = data[pos] & 0xff;
                        int color = palette[bitMasks[paletteSet] & value];
                        int run = value >> bitShifts[paletteSet];
                        int k = n;
                        while (true) {
                            int left = run - 1;
                            if (run < 0) {
                                break;
                            }

                            pixelBuffer[k] = color;
                            k++;
                            run = left;
                        }

                        n = k;
                        pos = next;
                    }
                } else if (compressionType == 10225) {
                    int n = 0;
                    while (n < total) {
                        int next = pos + 1;
                        int value = data[pos] & 0xff;
                        if (value > 127) {
                            pos = next + 1;
                            int color = palette[data[next] & 0xff];
                            int run = value - 128;
                            int k = n;
                            while (true) {
                                int left = run - 1;
                                if (run <= 0) {
                                    break;
                                }

                                pixelBuffer[k] = color;
                                k++;
                                run = left;
                            }

                            n = k;
                            continue;
                        }

                        pixelBuffer[n] = palette[value];
                        n++;
                        pos = next;
                    }
                } else if (compressionType == 22258) {
                    int p = pos - 1;
                    int n = -1;
                    int last = total - 1;
                    while (n < last) {
                        p++;
                        int run = data[p];
                        if (run < 0) {
                            run += 128;
                            do {
                                n++;
                                p++;
                                pixelBuffer[n] = palette[data[p] & 0xff];
                            } while (--run > 0);
                            continue;
                        }

                        p++;
                        int color = palette[data[p] & 0xff];
                        do {
                            n++;
                            pixelBuffer[n] = color;
                        } while (--run > 0);
                    }
                } else if (compressionType == 5632) {
                    int count = ((total & 1) == 0 ? 0 : 2) + total >> 1;
                    while (--count >= 0) {
                        byte value = data[pos];
                        pixelBuffer[out++] = palette[value >> 4 & 0xf];
                        pixelBuffer[out++] = palette[value & 0xf];
                        pos++;
                    }
                } else if (compressionType == 1024) {
                    int count = ((total & 3) == 0 ? 0 : 4) + total >> 2;
                    while (--count >= 0) {
                        byte value = data[pos++];
                        pixelBuffer[out++] = palette[value >> 6 & 3];
                        pixelBuffer[out++] = palette[value >> 4 & 3];
                        pixelBuffer[out++] = palette[value >> 2 & 3];
                        pixelBuffer[out++] = palette[value & 3];
                    }
                } else if (compressionType == 512) {
                    int count = ((total & 7) == 0 ? 0 : 8) + total >> 3;
                    while (--count >= 0) {
                        byte value = data[pos++];
                        pixelBuffer[out++] = palette[value >> 7 & 1];
                        pixelBuffer[out++] = palette[value >> 6 & 1];
                        pixelBuffer[out++] = palette[value >> 5 & 1];
                        pixelBuffer[out++] = palette[value >> 4 & 1];
                        pixelBuffer[out++] = palette[value >> 3 & 1];
                        pixelBuffer[out++] = palette[value >> 2 & 1];
                        pixelBuffer[out++] = palette[value >> 1 & 1];
                        pixelBuffer[out++] = palette[value & 1];
                    }
                } else if (compressionType == 22018) {
                    while (--total >= 0) {
                        pixelBuffer[out] = palette[data[pos] & 0xff];
                        out++;
                        pos++;
                    }
                } else {
                    if (compressionType == -23198) {
                        // one alpha byte followed by one palette index per pixel
                        int count = total;
                        while (true) {
                            int left = count - 1;
                            if (left < 0) {
                                break decode;
                            }

                            int next = pos + 1;
                            int alpha = (data[pos] & 0xff) << 24;
                            pos = next + 1;
                            pixelBuffer[out] = palette[data[next] & 0xff] & 0xffffff | alpha;
                            out++;
                            count = left;
                        }
                    }

                    if (compressionType == -23978) {
                        // run length encoded colors followed by a run length encoded alpha channel
                        int p = pos;
                        while (out < total) {
                            int next = p + 1;
                            int value = data[p] & 0xff;
                            int after;
                            int k;
                            if (value > 127) {
                                value -= 128;
                                after = next;
                                int run = value;
                                k = out;
                                while (true) {
                                    int left = run - 1;
                                    if (run <= 0) {
                                        break;
                                    }

                                    pixelBuffer[k] = palette[data[after] & 0xff];
                                    k++;
                                    after++;
                                    run = left;
                                }
                            } else {
                                after = next + 1;
                                int color = palette[data[next] & 0xff];
                                k = out;
                                int run = value;
                                while (true) {
                                    int left = run - 1;
                                    if (run <= 0) {
                                        break;
                                    }

                                    pixelBuffer[k] = color;
                                    k++;
                                    run = left;
                                }
                            }

                            out = k;
                            p = after;
                        }

                        int n = 0;
                        while (n < total) {
                            int next = p + 1;
                            int alpha = data[p] & 0xff;
                            if (alpha == 254) {
                                int afterCount = next + 1;
                                int run = data[next] & 0xff;
                                int afterAlpha = afterCount + 1;
                                int runAlpha = data[afterCount] & 0xff;
                                while (true) {
                                    int left = run - 1;
                                    if (run <= 0) {
                                        break;
                                    }

                                    pixelBuffer[n] = runAlpha << 24 | pixelBuffer[n] & 0xffffff;
                                    n++;
                                    run = left;
                                }

                                p = afterAlpha;
                                continue;
                            }

                            pixelBuffer[n] = alpha << 24 | pixelBuffer[n] & 0xffffff;
                            n++;
                            p = next;
                        }
                    }
                }
            }

            decoded = true;
        }

        return decoded;
    }

    public static int[] acquireBuffer(int[] buf) {
        int[] result;
        if (buf != null && buf == pixelBuffer) {
            if (buf != null && buf == altPixelBuffer) {
                result = null;
            } else {
                if (altPixelBuffer == null) {
                    altPixelBuffer = new int[15000];
                }

                result = altPixelBuffer;
            }
        } else {
            if (pixelBuffer == null) {
                pixelBuffer = new int[15000];
            }

            result = pixelBuffer;
        }

        return result;
    }

    static final int[] acquireBufferFor(int[] buf, int w, int h) {
        return acquireBuffer(buf);
    }

    static final int[] transformPixels(int[] src, int w, int h, int mode, int[] dest) {
        int srcOff = 0;
        if ((mode & 7) != 0) {
            int[] dst = acquireBuffer(src);
            switch (mode & 7) {
                case 1: {
                    int a = w * h;
                    int b = (h - 1) * w;
                    while (--h >= 0) {
                        int n = w;
                        while (true) {
                            n--;
                            if (n < 0) {
                                break;
                            }

                            a--;
                            dst[a] = src[b];
                            b++;
                        }

                        b -= w << 1;
                    }
                    break;
                }
                case 2: {
                    int b = (h - 1) * w;
                    while (--h >= 0) {
                        System.arraycopy(src, srcOff, dst, b, w);
                        b -= w;
                        srcOff += w;
                    }
                    break;
                }
                case 3: {
                    int a = w * h - 1;
                    int b = 0;
                    while (a >= 0) {
                        dst[b] = src[a];
                        a--;
                        b++;
                    }
                    break;
                }
                case 4: {
                    int a = w * h;
                    int row = h;
                    while (--row >= 0) {
                        int n = w;
                        int s = row;
                        while (--n >= 0) {
                            a--;
                            dst[a] = src[s];
                            s += h;
                        }
                    }
                    break;
                }
                case 5: {
                    int a = w * h;
                    int row = h;
                    while (true) {
                        row--;
                        if (row < 0) {
                            break;
                        }

                        int s = h - 1 - row;
                        int n = w;
                        while (--n >= 0) {
                            a--;
                            dst[a] = src[s];
                            s += h;
                        }
                    }
                    break;
                }
                case 6: {
                    int a = w * h;
                    int s = a - 1;
                    int row = h;
                    while (true) {
                        row--;
                        if (row < 0) {
                            break;
                        }

                        int nextS = s - 1;
                        int n = w;
                        while (--n >= 0) {
                            a--;
                            dst[a] = src[s];
                            s -= h;
                        }

                        s = nextS;
                    }
                    break;
                }
                case 7: {
                    int a = w * h;
                    int s = a - h;
                    int row = h;
                    while (true) {
                        row--;
                        if (row < 0) {
                            break;
                        }

                        int nextS = s + 1;
                        int n = w;
                        while (--n >= 0) {
                            a--;
                            dst[a] = src[s];
                            s -= h;
                        }

                        s = nextS;
                    }
                    break;
                }
                default:
                    break;
            }

            src = dst;
        }

        return src;
    }

    static void drawRectOutline(int[] dst, int dstW, int dstH, int alphaMode, int x, int y, int w, int h, int color) {
        drawLine(dst, dstW, dstH, alphaMode, x, y, x + w, y, color);
        drawLine(dst, dstW, dstH, alphaMode, x, y, x, y + h, color);
        drawLine(dst, dstW, dstH, alphaMode, x + w, y, x + w, y + h, color);
        drawLine(dst, dstW, dstH, alphaMode, x, y + h, x + w, y + h, color);
    }

    private static boolean isInClip(Graphics gc, int x, int y, int width, int height) {
        boolean visible = true;
        int clipLeft = GameEngine.getClipX(gc);
        int clipTop = GameEngine.getClipY(gc);
        int clipW = GameEngine.getClipWidth(gc);
        int clipH = GameEngine.getClipHeight(gc);
        if ((GameEngine.effectMask & 0x2000) != 0) {
            int scaleX = GameEngine.getScaleWidth();
            int scaleY = GameEngine.getAlphaOverride();
            width = scaleX * width / 100;
            height = height * scaleY / 100;
        } else if ((GameEngine.effectMask & 0x8000) != 0) {
            return visible;
        }

        if (x + width < clipLeft || y + height < clipTop || x >= clipLeft + clipW || y >= clipTop + clipH) {
            visible = false;
        }

        return visible;
    }

    private void drawItem(Graphics gc, int item, int x, int y, int flags, int width, int height) {
        if (activeRemap >= 0) {
            item = indexRemaps[activeRemap][item];
        }

        int drawW;
        int drawH;
        if ((flags & 4) != 0) {
            drawH = width;
            drawW = height;
        } else {
            drawH = height;
            drawW = width;
        }

        if ((itemTypes != null ? itemTypes[item] : (byte) 0) != 0 && gc != null) {
            if ((GameEngine.effectMask & 0x200) != 0) {
                gc.setColor(GameEngine.brightenColor(itemColors[item]));
            } else if ((GameEngine.effectMask & 0x4000) != 0) {
                gc.setColor(GameEngine.effectParams[14][0]);
            } else {
                gc.setColor(itemColors[item]);
            }

            if ((GameEngine.effectMask & 0x2000) != 0) {
                int scaleX = GameEngine.getScaleWidth();
                int scaleY = GameEngine.getAlphaOverride();
                drawW = scaleX * drawW / 100;
                drawH = drawH * scaleY / 100;
            }

            switch (itemTypes[item]) {
                case 1:
                    drawW--;
                    drawH--;
                    if ((GameEngine.effectMask & 0x1000) != 0) {
                        int alpha = GameEngine.effectParams[12][1];
                        GameEngine.drawBorder(gc, x, y, drawW, drawH, itemColors[item] & 0xffffff | alpha << 24);
                        break;
                    }

                    GameEngine.drawRectClipped(gc, x, y, drawW, drawH);
                    break;
                case 2:
                    if ((itemColors[item] & ~0xffffff) != -16777216 && (itemColors[item] & ~0xffffff) != 0) {
                        if ((GameEngine.effectMask & 0x200) != 0) {
                            GameEngine.setFillColor(GameEngine.brightenColor(itemColors[item]));
                            GameEngine.drawTiledBackground(gc, x, y, drawW, drawH);
                            break;
                        }

                        GameEngine.setFillColor(itemColors[item]);
                        GameEngine.drawTiledBackground(gc, x, y, drawW, drawH);
                        break;
                    }

                    if ((GameEngine.effectMask & 0x1000) != 0) {
                        GameEngine.setFillColor(GameEngine.effectParams[12][1] << 24 | itemColors[item] & 0xffffff);
                        GameEngine.drawTiledBackground(gc, x, y, drawW, drawH);
                        break;
                    }

                    GameEngine.fillRectClipped(gc, x, y, drawW, drawH);
                    break;
                case 3:
                case 4: {
                    int p = findTransformIndex(item);
                    if (p != -1) {
                        int start = transformParams[p];
                        p++;
                        int arc = transformParams[p];
                        if ((flags & 1) != 0) {
                            start = 90 - start;
                        }

                        if ((flags & 2) != 0) {
                            start = -start;
                            arc = -arc;
                        }

                        if ((flags & 4) != 0) {
                            start -= 90;
                        }

                        if (itemTypes[item] == 3) {
                            GameEngine.drawTriangle(gc, x, y, drawW, drawH, start, arc);
                            break;
                        }

                        GameEngine.drawRoundRect(gc, x, y, drawW, drawH, start, arc);
                    }
                    break;
                }
                case 6:
                case 7: {
                    int p = findTransformIndex(item);
                    if (p != -1) {
                        int aX = transformParams[p];
                        int aY = transformParams[p + 1];
                        int bX = transformParams[p + 2];
                        p += 3;
                        int bY = transformParams[p];
                        int baseX;
                        if ((flags & 1) != 0) {
                            aX = -aX;
                            bX = -bX;
                            baseX = x + (Math.abs(aX) > Math.abs(bX) ? Math.abs(aX) : Math.abs(bX));
                        } else {
                            baseX = x;
                        }

                        int flippedY;
                        if ((flags & 2) != 0) {
                            aY = -aY;
                            bY = -bY;
                            flippedY = y + (Math.abs(aY) > Math.abs(bY) ? Math.abs(aY) : Math.abs(bY));
                        } else {
                            flippedY = y;
                        }

                        int firstDx;
                        int baseY;
                        int secondDx;
                        if ((flags & 4) != 0) {
                            int extent = Math.abs(aY) > Math.abs(bY) ? Math.abs(aY) : Math.abs(bY);
                            firstDx = -aY;
                            baseY = baseX - x + y;
                            secondDx = -bY;
                            bY = bX;
                            baseX = x - (flippedY - y) + extent;
                        } else {
                            baseY = flippedY;
                            secondDx = bX;
                            firstDx = aX;
                            aX = aY;
                        }

                        if (itemTypes[item] == 6) {
                            GameEngine.drawSpan(gc, baseX, baseY, baseX + firstDx, baseY + aX);
                            GameEngine.drawSpan(gc, firstDx + baseX, aX + baseY, baseX + secondDx, baseY + bY);
                            GameEngine.drawSpan(gc, baseX, baseY, baseX + secondDx, bY + baseY);
                            break;
                        }

                        GameEngine.fillTriangle(gc, baseX, baseY, firstDx + baseX, aX + baseY, secondDx + baseX, baseY + bY);
                    }
                    break;
                }
                case 8: {
                    int lineX0 = x + drawW;
                    int lineY0 = y + drawH;
                    int lineX1;
                    if ((flags & 1) != 0) {
                        lineX1 = lineX0;
                        lineX0 = x;
                    } else {
                        lineX1 = x;
                    }

                    if ((flags & 2) == 0) {
                        int swap = lineY0;
                        lineY0 = y;
                        y = swap;
                    }

                    if ((flags & 4) == 0) {
                        int swap = lineX0;
                        lineX0 = lineX1;
                        lineX1 = swap;
                    }

                    GameEngine.drawSpan(gc, lineX0, lineY0, lineX1, y);
                    break;
                }
                case 9: {
                    int p = findTransformIndex(item);
                    if (p != -1) {
                        int colorA = itemColors[item];
                        int colorB = transformParams[p] & 0xffff | transformParams[p + 1] << 16 & ~0xffff;
                        p += 2;
                        short direction = transformParams[p];
                        int from;
                        if ((flags & 1) != 0 && direction < 2) {
                            from = colorA;
                        } else {
                            from = colorB;
                            colorB = colorA;
                        }

                        int to;
                        if ((flags & 2) != 0 && direction > 1) {
                            to = colorB;
                        } else {
                            to = from;
                            from = colorB;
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

                        GameEngine.drawGradient(gc, x, y, drawW, drawH, from, to, gradient);
                    }
                    break;
                }
                default:
                    break;
            }
        } else if (measuring == 1) {
            if ((itemTypes != null ? itemTypes[item] : (byte) 0) == 5) {
                x -= drawW >> 1;
                y -= drawH >> 1;
            }

            if (x < minX) {
                minX = x;
            }

            if (y < minY) {
                minY = y;
            }

            if (x + drawW > maxX) {
                maxX = x + drawW;
            }

            if (y + drawH > maxY) {
                maxY = drawH + y;
            }
        } else if ((itemTypes != null ? itemTypes[item] : (byte) 0) == 0) {
            if (currentLayer == targetLayer && slotStamps != null && slotStamps[item] != (byte) currentAlpha) {
                boolean cacheWasEnabled = cacheEnabled;
                cacheEnabled = false;
                renderLayer(currentLayer, item, item, -1);
                cacheEnabled = cacheWasEnabled;
                slotStamps[item] = (byte) currentAlpha;
            }

            if (drawW > 0 && drawH > 0 && (targetBuffer == null && gc == null || isInClip(gc, x, y, drawW, drawH))) {
                int[] pixels = null;
                Image image = null;
                if ((formatFlags & 0x1000008) != 0) {
                    if (layerImages != null && layerImages[currentLayer] != null) {
                        image = layerImages[currentLayer][item];
                    }

                    if (layerPixels != null && layerPixels[currentLayer] != null) {
                        pixels = layerPixels[currentLayer][item];
                    }

                    boolean hasAlpha = this.hasTranslucentPixels;
                    if ((renderFlags & 1) != 0) {
                        if (pixels == null) {
                            pixels = decodeItem(item);
                        }

                        if ((GameEngine.effectMask & 0x1f7e0) != 0) {
                            pixels = GameEngine.renderEffects(gc, pixels, x, y, width, height, flags, hasAlpha,
                                    this.hasSemiTransparentPixels, true);
                            if (pixels == null) {
                                return;
                            }

                            hasAlpha = GameEngine.effectUsesAlpha;
                            width = GameEngine.sourceWidth;
                            height = GameEngine.sourceHeight;
                            flags = 0;
                        }

                        if (pixels != null) {
                            GameEngine.drawPixels(gc, pixels, 0, width, x, y, width, height, hasAlpha, hasAlpha, flags, paletteIndex, true);
                        }
                    } else if (image == null) {
                        if (pixels == null) {
                            pixels = decodeItem(item);
                        }

                        if (pixels != null) {
                            if ((GameEngine.effectMask & 0x1f7e0) != 0) {
                                pixels = GameEngine.renderEffects(gc, pixels, x, y, width, height, flags, hasAlpha,
                                        this.hasSemiTransparentPixels, true);
                                if (pixels == null) {
                                    return;
                                }

                                hasAlpha = GameEngine.effectUsesAlpha;
                                width = GameEngine.sourceWidth;
                                height = GameEngine.sourceHeight;
                                flags = 0;
                                drawH = height;
                                drawW = width;
                            }

                            if (activeCache >= 0) {
                                if (layerImages == null) {
                                    layerImages = new Image[layerCount][];
                                    for (int k = 0; k < layerCount; k++) {
                                        layerImages[k] = new Image[spriteCount];
                                    }
                                }

                                Image created;
                                if ((flags & 4) != 0) {
                                    created = Image.fromArgb(pixels, drawH, drawW, this.hasTranslucentPixels);
                                } else {
                                    created = Image.fromArgb(pixels, drawW, drawH, this.hasTranslucentPixels);
                                }

                                storeCacheEntry(item, created);
                                int transform = rotationTable[flags & 7];
                                if (created != null) {
                                    if (rotationTable[flags & 7] == 0) {
                                        gc.drawImage(created, x, y, 0);
                                    } else if ((flags & 4) != 0) {
                                        gc.drawRegion(created, 0, 0, drawH, drawW, rotationTable[flags & 7], x, y, 0);
                                    } else {
                                        gc.drawRegion(created, 0, 0, drawW, drawH, rotationTable[flags & 7], x, y, 0);
                                    }
                                }
                            } else {
                                GameEngine.drawPixels(gc, pixels, 0, width, x, y, width, height, hasAlpha, hasAlpha, flags, -1, true);
                            }
                        }
                    } else if ((GameEngine.effectMask & 0x1f7e0) != 0) {
                        boolean semiTransparent = this.hasSemiTransparentPixels;
                        int[] buffer = acquireBuffer((int[]) null);
                        GameEngine.readRgb(image, buffer, 0, width, 0, 0, width, height);
                        int[] result = GameEngine.renderEffects(gc, buffer, x, y, width, height, flags, hasAlpha, semiTransparent, true);
                        if (result != null) {
                            boolean resultAlpha = GameEngine.effectUsesAlpha;
                            int resultWidth = GameEngine.sourceWidth;
                            GameEngine.drawPixels(gc, result, 0, resultWidth, x, y, resultWidth, GameEngine.sourceHeight, resultAlpha, true, 0, -1, true);
                        }
                    } else if (targetBuffer != null) {
                        int[] buffer = acquireBuffer(targetBuffer);
                        GameEngine.readRgb(image, buffer, 0, width, 0, 0, width, height);
                        GameEngine.drawPixels(gc, buffer, 0, width, x, y, width, height, hasAlpha, hasAlpha, flags, -1, false);
                    } else {
                        storeCacheEntry(item, image);
                        int transform = rotationTable[flags & 7];
                        if (image != null) {
                            if (rotationTable[flags & 7] == 0) {
                                gc.drawImage(image, x, y, 0);
                            } else {
                                gc.drawRegion(image, 0, 0, width, height, rotationTable[flags & 7], x, y, 0);
                            }
                        }
                    }
                }
            }
        }
    }

    static void drawLine(int[] dst, int dstW, int dstH, int alphaMode, int x0, int y0, int x1, int y1, int color) {
        int alpha = color >>> 24;
        if (alpha != 0) {
            int left;
            if (clipX > 0) {
                left = clipX;
            } else {
                left = 0;
            }

            int right = clipX + clipWidth < dstW ? clipX + clipWidth : dstW;
            int top;
            if (clipY > 0) {
                top = clipY;
            } else {
                top = 0;
            }

            int bottom = clipY + clipHeight < dstH ? clipY + clipHeight : dstH;
            int maxCol = right - 1;
            int maxRow = bottom - 1;
            if ((x0 > x1 ? x0 : x1) >= left && (x0 < x1 ? x0 : x1) <= maxCol && (y0 > y1 ? y0 : y1) >= top
                    && (y0 < y1 ? y0 : y1) <= maxRow) {
                int dx = x1 - x0;
                int dy = y1 - y0;
                // after this block y0/y1, top and maxRow describe the major axis
                boolean steep;
                int minorMin;
                int minorMax;
                int minorOther;
                int minor;
                if ((dy < 0 ? -dy : dy) > (dx < 0 ? -dx : dx)) {
                    steep = true;
                    minorMin = left;
                    minorMax = maxCol;
                    minorOther = x0;
                    minor = x1;
                } else {
                    steep = false;
                    minorMin = top;
                    top = left;
                    minorMax = maxRow;
                    minor = y1;
                    y1 = x1;
                    minorOther = y0;
                    maxRow = maxCol;
                    y0 = x0;
                }

                int minorTarget;
                if (y0 > y1) {
                    minorTarget = minorOther;
                } else {
                    minorTarget = minor;
                    minor = minorOther;
                    int swap = y1;
                    y1 = y0;
                    y0 = swap;
                }

                int span = y0 - y1;
                int minorDelta;
                if (minorTarget - minor < 0) {
                    minorDelta = -(minorTarget - minor);
                } else {
                    minorDelta = minorTarget - minor;
                }

                int error = span / 2;
                int minorStep;
                if (minor < minorTarget) {
                    minorStep = 1;
                } else {
                    minorStep = -1;
                }

                if (y1 < top) {
                    for (; y1 < top; y1++) {
                        error -= minorDelta;
                        if (error < 0) {
                            minor += minorStep;
                            error += span;
                        }
                    }
                } else {
                    top = y1;
                }

                while (minor < minorMin || minor > minorMax) {
                    top++;
                    error -= minorDelta;
                    if (error < 0) {
                        minor += minorStep;
                        error += span;
                    }
                }

                int count = (y0 < maxRow ? y0 : maxRow) - (top - 1);
                int majorStep;
                int pos;
                // dstW now holds the position change for a minor axis step
                if (steep) {
                    pos = top * dstW + minor;
                    majorStep = dstW;
                    dstW = minorStep;
                } else {
                    pos = minor * dstW + top;
                    if (minorStep > 0) {
                        majorStep = 1;
                    } else {
                        dstW = -dstW;
                        majorStep = 1;
                    }
                }

                if (alpha == 255) {
                    while (--count >= 0) {
                        dst[pos] = color;
                        pos += majorStep;
                        error -= minorDelta;
                        if (error < 0) {
                            minor += minorStep;
                            pos += dstW;
                            error += span;
                            if (minor >= minorMin && minor <= minorMax) {
                                continue;
                            }

                            return;
                        }
                    }

                    return;
                }

                if (alphaMode == 0) {
                    while (--count >= 0) {
                        int rb = dst[pos] & 0xff00ff;
                        int green = dst[pos] & 0xff00;
                        dst[pos] = rb + (((0xff00ff & color) - rb) * alpha >> 8) & 0xff00ff | 0xff000000
                                | green + (((0xff00 & color) - green) * alpha >> 8) & 0xff00;
                        pos += majorStep;
                        error -= minorDelta;
                        if (error < 0) {
                            minor += minorStep;
                            pos += dstW;
                            error += span;
                            if (minor >= minorMin && minor <= minorMax) {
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

                    int dstAlpha = dst[pos] >>> 24;
                    if (dstAlpha == 0) {
                        dst[pos] = color;
                    } else if (dstAlpha == 255) {
                        int rb = dst[pos] & 0xff00ff;
                        int green = dst[pos] & 0xff00;
                        dst[pos] = rb + (((0xff00ff & color) - rb) * alpha >> 8) & 0xff00ff | 0xff000000
                                | green + (((0xff00 & color) - green) * alpha >> 8) & 0xff00;
                    } else {
                        int outAlpha = 65025 - (255 - dstAlpha) * (255 - alpha) >> 8;
                        if (outAlpha == 0) {
                            dst[pos] = 0;
                        } else {
                            int dstWeight = dstAlpha * (255 - alpha);
                            int red = (((dst[pos] >> 16 & 0xff) * dstWeight >> 8) + (color >> 16 & 0xff) * alpha) / outAlpha;
                            int green = (((dst[pos] >> 8 & 0xff) * dstWeight >> 8) + (color >> 8 & 0xff) * alpha) / outAlpha;
                            int blue = ((dstWeight * (dst[pos] & 0xff) >> 8) + (color & 0xff) * alpha) / outAlpha;
                            if (red > 255) {
                                red = 255;
                            }

                            if (green > 255) {
                                green = 255;
                            }

                            if (blue > 255) {
                                blue = 255;
                            }

                            dst[pos] = blue | (green << 8 | (red << 16 | outAlpha << 24));
                        }
                    }

                    pos += majorStep;
                    error -= minorDelta;
                    if (error < 0) {
                        minor += minorStep;
                        pos += dstW;
                        error += span;
                        if (minor < minorMin || minor > minorMax) {
                            return;
                        }
                    }
                }
            }
        }
    }

    public static void allocateCache(int index, int size) {
        cacheSize[index] = size;
        cacheKeys[index] = new short[size];
        cacheOwners[index] = new SpriteRenderer[size];

        for (int k = 0; k < cacheKeys[index].length; ++k) {
            cacheKeys[index][k] = -1;
        }
    }

    private int getPartIndex(int frame, int part) {
        int offset = sequenceOffsets[frame] + part;
        return partIndexes[offset] & 255;
    }

    private int getPartFlags(int frame, int part) {
        return partFlags[sequenceOffsets[frame] + part] & 255;
    }

    private int getPartX(int frame, int part) {
        int offset = sequenceOffsets[frame] + part;
        return partX[offset];
    }

    private int getPartY(int frame, int part) {
        int offset = sequenceOffsets[frame] + part;
        return partY[offset];
    }

    public static void initCacheSlots(int count) {
        cacheKeys = new short[3][];
        cacheOwners = new SpriteRenderer[3][];
        cacheHead = new int[3];
        cacheSize = new int[3];
    }

    private int getItemCount() {
        return sequenceSizes == null ? 0 : sequenceSizes.length;
    }

    private Object getCachedEntry(int index, int layer) {
        return layer >= 0 && layer < layerCount && framePixels != null && layer < framePixels[index].length ? framePixels[index][layer] : null;
    }

    public static void clearCacheSlot(int slot) {
        cacheKeys[slot] = null;
        cacheOwners[slot] = null;
        cacheHead[slot] = 0;
        cacheSize[slot] = 0;
    }

    private int getSpaceWidth() {
        return fontScale >= 0 ? spaceWidth * fontScale >> 8 : spaceWidth;
    }

    private void ensureItemArrays(int count) {
        int k;
        if (itemTypes == null) {
            itemTypes = new byte[count];

            for (k = 0; k < count; ++k) {
                itemTypes[k] = 0;
            }
        }

        if (itemColors == null) {
            itemColors = new int[count];
        }
    }

    private int getSequenceLength(int index) {
        return sequenceSizes[index] & 255;
    }

    private int getFrameFlags(int index) {
        return frameFlags == null ? 0 : (int) frameFlags[index];
    }

    private boolean hasRegion(int index) {
        return regionOffsets != null && regionData != null;
    }

    private int getRegionOffset(int index) {
        return regionOffsets != null ? regionOffsets[index] : -1;
    }

    private void ensureLayer(int layer) {
        if ((renderFlags & 1) != 0) {
            if (layerPixels == null) {
                layerPixels = new int[layerCount][][];
            }

            if (layerPixels[layer] == null) {
                layerPixels[layer] = new int[spriteCount][];
            }
        } else {
            if (layerImages == null) {
                layerImages = new Image[layerCount][];
            }

            if (layerImages[layer] == null) {
                layerImages[layer] = new Image[spriteCount];
            }
        }
    }

    private int ensureLayerCapacity(int layer) {
        if ((renderFlags & 1) != 0) {
            if (layerPixels != null) {
                if (layer >= layerPixels.length) {
                    int[][][] old = layerPixels;
                    layerPixels = new int[layer + 1][][];
                    int k = old.length;
                    while (--k >= 0) {
                        layerPixels[k] = old[k];
                    }
                }
            } else {
                layer = -1;
            }
        } else if (layerImages != null) {
            if (layer >= layerImages.length) {
                Image[][] old = layerImages;
                layerImages = new Image[layer + 1][];
                int k = old.length;
                while (--k >= 0) {
                    layerImages[k] = old[k];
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

    private int findTransformIndex(int item) {
        if (transformIndex != null) {
            for (int k = 0; k < transformIndex.length; k += 2) {
                if (transformIndex[k] == item) {
                    return transformIndex[k + 1];
                }
            }
        }

        return -1;
    }

    private int[] decodeItem(int item) {
        return hasRegion(item) && decodePixels(getFrameFlags(item), regionData, getRegionOffset(item),
                frameWidths[item] & 0xffff, 0xffff & frameHeights[item]) ? pixelBuffer : null;
    }

    private int getGlyphIndex(int ch) {
        short result = 0;
        if (charRemap != null) {
            int row = ch % mapCount;
            if (charRemap[row][0] == ch) {
                result = charRemap[row][1];
            } else {
                int k = 2;
                int len = charRemap[row].length;

                for (; k < len && charRemap[row][k] != ch; k += 2) {
                }

                if (k >= len) {
                    result = 1;
                } else {
                    result = charRemap[row][k + 1];
                }
            }
        }

        return result;
    }

    private final int getCharAdvance(int glyph) {
        return fontScale >= 0 ? getPartX(glyph, 0) * fontScale >> 8 : getPartX(glyph, 0);
    }

    public final int getEntryType(int entry) {
        return entryTypes[entry] & 255;
    }

    public final int getEntryValue(int entry, int part) {
        return entryValues[entryOffsets[entry] + part] & 255;
    }

    final int createLayer(int width, int height, int mode, boolean reverse, boolean blend) {
        additiveBlend = false;
        sourceLayer = 1;
        maskLayer = 11;
        int newLayer = layerCount;
        int count = layerSizes[0];
        framePixels[0][newLayer] = new int[count];
        if (ensureLayerCapacity(newLayer) < 0 && newLayer >= layerCount) {
            layerCount = newLayer + 1;
        }

        targetLayer = newLayer;
        applyAlpha(0);
        int result = targetLayer;
        slotStamps = new byte[spriteCount];
        return targetLayer;
    }

    final void release() {
        int i;
        anchorY = null;
        anchorX = null;
        frameWidths = null;
        frameHeights = null;
        partIndexes = null;
        sequenceSizes = null;
        entryParts = null;
        entryTypes = null;
        sequenceOffsets = null;
        frameBounds = null;
        frameBoundsShort = null;
        extraBytesA = null;
        extraShortsA = null;
        extraBytes = null;
        extraShorts = null;
        cumulativeOffsets = null;
        spareBytesA = null;
        entryOffsets = null;
        spareBytesB = null;
        if (indexRemaps != null) {
            for (i = 0; i < indexRemaps.length; ++i) {
                indexRemaps[i] = null;
            }

            indexRemaps = null;
        }

        if (framePixels != null) {
            for (i = 0; i < framePixels.length; ++i) {
                framePixels[i] = null;
            }

            framePixels = null;
        }

        if ((renderFlags & 1) != 0) {
            if (layerPixels != null) {
                for (i = 0; i < layerPixels.length; ++i) {
                    if (layerPixels[i] != null) {
                        for (int j = 0; j < layerPixels[i].length; ++j) {
                            layerPixels[i][j] = null;
                        }

                        layerPixels[i] = null;
                    }
                }

                layerPixels = null;
            }
        } else if (layerImages != null) {
            for (i = 0; i < layerImages.length; ++i) {
                layerImages[i] = null;
            }

            layerImages = null;
        }

        imageCache = null;
        cacheA = null;
        cacheB = null;
        cacheC = null;
        cacheD = null;
        cacheE = null;
    }

    final void createLayerRows(int layer, int unusedA, int unusedB) {
        int count = getItemCount();
        int last = count - 1;
        if ((renderFlags & 1) != 0) {
            if (layerPixelCache == null) {
                layerPixelCache = new int[layerCount][][];
            }

            if (layerPixelCache[layer] == null) {
                layerPixelCache[layer] = new int[count][];
            }

            for (int k = 0; k <= last; ++k) {
                layerPixelCache[layer][k] = decodeItemPixels(k, layer, null, 2, 0);
            }
        } else {
            if (layerImageCache == null) {
                layerImageCache = new Image[layerCount][][];
            }

            int remap = activeRemap + 1;
            if (layerImageCache[layer] == null) {
                int remapCount;
                if (indexRemaps != null) {
                    for (remapCount = 15; remapCount >= 0 && indexRemaps[remapCount] == null; --remapCount) {
                    }

                    remapCount++;
                } else {
                    remapCount = 0;
                }

                remapCount++;
                layerImageCache[layer] = new Image[remapCount][];
            }

            if (layerImageCache[layer][remap] == null) {
                layerImageCache[layer][remap] = new Image[count];
            }

            for (int k = 0; k <= last; ++k) {
                Image[] cells = layerImageCache[layer][remap];
                int bw = getFrameWidth(k);
                int bh = getFrameHeight(k);
                if ((GameEngine.effectMask & 0x2000) != 0) {
                    int sx = GameEngine.getScaleWidth();
                    int sy = GameEngine.getAlphaOverride();
                    bw = bw * sx / 100;
                    bh = bh * sy / 100;
                }

                Image img;
                if (bw != 0 && bh != 0) {
                    int[] px = decodeItemPixels(k, layer, null, 2, 0);
                    img = px == null ? null : Image.fromArgb(px, bw, bh, imageProcessAlpha);
                } else {
                    img = null;
                }

                cells[k] = img;
            }
        }

    }

    public final void renderLayer(int layer, int startIndex, int endIndex, int unused) {
        ensureLayer(layer);
        if (spriteCount != 0) {
            if (endIndex == -1) {
                endIndex = spriteCount - 1;
            }

            if ((formatFlags & 0x1000008) != 0) {
                int previous = currentLayer;
                currentLayer = layer;
                for (; startIndex <= endIndex; startIndex++) {
                    if ((itemTypes != null ? itemTypes[startIndex] : (byte) 0) == 0) {
                        int w = frameWidths[startIndex] & 0xffff;
                        int h = frameHeights[startIndex] & 0xffff;
                        if (w > 0 && h > 0) {
                            int[] px = decodeItem(startIndex);
                            if (px != null) {
                                if ((GameEngine.effectMask & 0x1f7e0) != 0) {
                                    px = GameEngine.renderEffects(null, px, 0, 0, w, h, 0, hasTranslucentPixels, hasSemiTransparentPixels, false);
                                    w = GameEngine.drawWidth;
                                    h = GameEngine.drawHeight;
                                }

                                storeFramePixels(px, w, h, layer, startIndex);
                            }
                        }
                    }
                }

                currentLayer = previous;
            }
        }
    }

    final void measureText(String text, char[] chars) {
        if (text != null || chars != null) {
            textWidth = 0;
            textHeight = getLineHeight();
            boolean hasText = text != null;
            int idx = textStart >= 0 ? textStart : 0;
            int limit = hasText ? (textEnd >= 0 ? textEnd : text.length())
                    : (textEnd >= 0 ? textEnd : chars.length);
            boolean bold = this.emphasized;
            int w = 0;

            for (; idx < limit; ++idx) {
                char ch = hasText ? text.charAt(idx) : chars[idx];
                if (ch == '\\') {
                    ++idx;
                    if ((hasText ? text.charAt(idx) : chars[idx]) == '^') {
                        bold = !bold;
                    }
                } else {
                    int glyph;
                    if (ch > ' ' && ch != markerChar) {
                        glyph = getGlyphIndex(ch);
                    } else {
                        if (ch == ' ' || ch == markerChar) {
                            w = ch == ' ' ? getSpaceWidth() + w : w;
                            continue;
                        }

                        if (ch == ' ') {
                            w += getSpaceWidth();
                            continue;
                        }

                        if (ch == '\n') {
                            if (w > textWidth) {
                                textWidth = w;
                            }

                            textHeight += getLeading() + getLineHeight();
                            w = 0;
                            continue;
                        }

                        if (ch == '\u0001') {
                            ++idx;
                            continue;
                        }

                        if (ch != '\u0002') {
                            continue;
                        }

                        ++idx;
                        glyph = hasText ? (int) text.charAt(idx) : (int) chars[idx];
                    }

                    w += getCharAdvance(glyph) + getCharSpacing();
                    if (bold) {
                        ++w;
                    }
                }
            }

            if (w > textWidth) {
                textWidth = w;
            }

            if (textWidth > 0) {
                textWidth -= getCharSpacing();
            }
        }
    }

    public final void drawItemAt(Graphics gc, int item, int x, int y, int flags) {
        drawItem(gc, item, x, y, flags, frameWidths[item] & 0xffff, frameHeights[item] & 0xffff);
    }

    final void drawItemWithOpacity(Graphics gc, int frame, int x, int y, int flags, int opacity) {
        GameEngine.setEffectFlag(12, false);
        GameEngine.effectParams[12][1] = opacity;
        drawItemTransformed(gc, frame, x, y, flags, 0, 0);
        GameEngine.unsetEffectFlag(12, false);
    }

    public final void drawItemTransformed(Graphics gc, int frame, int x, int y, int flags, int w, int h) {
        drawParts(gc, frame, x, y, flags, w, h);
    }

    public final void drawEntry(Graphics gc, int entry, int part, int x, int y, int flags, int reservedA, int reservedB) {
        int idx = entryOffsets[entry] + part;
        int frame = entryParts[idx] & 255;
        int ex = entryX[idx];
        int ey = entryY[idx];
        int pflags = entryFlags[idx] & 15;
        if ((flags & 1) != 0) {
            pflags = flipXTable[pflags & 7] | pflags & -8;
            ex = -ex;
        }

        if ((flags & 2) != 0) {
            pflags = flipYTable[pflags & 7] | pflags & -8;
            ey = -ey;
        }

        int ox;
        if ((flags & 4) != 0) {
            pflags = rotate90Table[pflags & 7] | pflags & -8;
            ox = -ey;
        } else {
            ox = ex;
            ex = ey;
        }

        if ((GameEngine.effectMask & 0x2000) != 0) {
            int sx = GameEngine.getScaleWidth();
            int sy = GameEngine.getAlphaOverride();
            ox = ox * sx / 100;
            ex = ex * sy / 100;
        }

        drawItemTransformed(gc, frame, x + ox, y + ex, pflags, 0, 0);
    }

    public final void drawTextAt(Graphics gc, String text, int x, int y, int anchor) {
        drawText(gc, text, x, y, anchor, true);
    }

    public final void drawWrappedText(Graphics gc, String text, short[] lines, int x, int y, int w, int maxLines, int align, int flags2, boolean reverse) {
        short lineCount = lines[0];
        int lh = getLineHeight();
        if (maxLines == -1) {
            maxLines = lineCount;
        }

        if (maxLines + 0 > lineCount) {
            maxLines = lineCount;
        }

        int lineStep = getLeading() + lh;
        if ((align & 32) != 0) {
            y -= (maxLines - 1) * lineStep;
        } else if ((align & 2) != 0) {
            y -= (maxLines - 1) * lineStep >> 1;
        }

        savedLayer = currentLayer;
        boolean savedEm = this.emphasized;
        boolean savedUl = this.underlined;
        int clipTop = GameEngine.getClipY(gc);
        int clipBottom = GameEngine.getClipHeight(gc) + clipTop;
        int minY2 = clipTop - lineStep;
        int maxY2 = clipBottom + lineStep;
        if (reverse) {
            int lineIndex = lineCount - 1;
            for (int row = 0; lineIndex >= 0 && row <= maxLines - 1; row++, lineIndex--) {
                this.textStart = lineIndex > 0 ? getLineStart(lines, lineIndex - 1) : 0;
                this.textEnd = getLineStart(lines, lineIndex);
                if (this.textStart < text.length() && text.charAt(this.textStart) == '\n') {
                    ++this.textStart;
                }

                int ty = y + row * lineStep;
                if (ty >= minY2) {
                    if (ty > maxY2) {
                        break;
                    }

                    int tx;
                    if ((align & 43) != 0) {
                        if (fontScale >= 0) {
                            if ((align & 8) != 0) {
                                tx = x - (getLineWidth(lines, lineIndex) * fontScale >> 8);
                            } else if ((align & 1) != 0) {
                                tx = x - (getLineWidth(lines, lineIndex) * fontScale >> 9);
                            } else {
                                tx = x;
                            }
                        } else if ((align & 8) != 0) {
                            tx = x - getLineWidth(lines, lineIndex);
                        } else if ((align & 1) != 0) {
                            tx = x - (getLineWidth(lines, lineIndex) >> 1);
                        } else {
                            tx = x;
                        }

                        if ((align & 32) != 0) {
                            ty -= getLineHeight();
                        } else if ((align & 2) != 0) {
                            ty -= getLineHeight() >> 1;
                        }
                    } else {
                        tx = x;
                    }

                    int lf = getLineFlags(lines, lineIndex);
                    this.emphasized = (lf & 4096) != 0;
                    this.underlined = (lf & 8192) != 0;
                    setCurrentLayer(lf & 4095);
                    drawText(gc, text, tx, ty, 0, false);
                }
            }
        } else {
            int lineIndex = 0;
            for (int row = 0; lineIndex < lineCount && row <= maxLines - 1; row++, lineIndex++) {
                this.textStart = lineIndex > 0 ? getLineStart(lines, lineIndex - 1) : 0;
                this.textEnd = getLineStart(lines, lineIndex);
                if (this.textStart < text.length() && text.charAt(this.textStart) == '\n') {
                    ++this.textStart;
                }

                int ty = y + row * lineStep;
                if (ty >= minY2) {
                    if (ty > maxY2) {
                        break;
                    }

                    int tx;
                    if ((align & 43) != 0) {
                        if (fontScale >= 0) {
                            if ((align & 8) != 0) {
                                tx = x - (getLineWidth(lines, lineIndex) * fontScale >> 8);
                            } else if ((align & 1) != 0) {
                                tx = x - (getLineWidth(lines, lineIndex) * fontScale >> 9);
                            } else {
                                tx = x;
                            }
                        } else if ((align & 8) != 0) {
                            tx = x - getLineWidth(lines, lineIndex);
                        } else if ((align & 1) != 0) {
                            tx = x - (getLineWidth(lines, lineIndex) >> 1);
                        } else {
                            tx = x;
                        }

                        if ((align & 32) != 0) {
                            ty -= getLineHeight();
                        } else if ((align & 2) != 0) {
                            ty -= getLineHeight() >> 1;
                        }
                    } else {
                        tx = x;
                    }

                    int lf = getLineFlags(lines, lineIndex);
                    this.emphasized = (lf & 4096) != 0;
                    this.underlined = (lf & 8192) != 0;
                    setCurrentLayer(lf & 4095);
                    drawText(gc, text, tx, ty, 0, false);
                }
            }
        }

        this.textStart = -1;
        this.textEnd = -1;
        this.maxChars = -1;
        this.currentLayer = savedLayer;
        this.emphasized = savedEm;
        this.underlined = savedUl;
    }

    final void clearCaches(boolean flag) {
        spareBytesC = null;
        framePixels16 = null;
        framePixels = null;
        regionData = null;
        regionOffsets = null;
    }

    public final void loadFromBytes(byte[] data, int offset) {
        if (data != null) {
            try {
                formatFlags = (data[2] & 255) + ((data[3] & 255) << 8) + ((data[4] & 255) << 16) + ((data[5] & 255) << 24);
                spriteCount = (short) ((data[6] & 255) + ((data[7] & 255) << 8));
                int p = 8;
                if (spriteCount > 0) {
                    if ((formatFlags & 32) != 0) {
                        anchorX = new short[spriteCount];
                        anchorY = new short[spriteCount];
                    }

                    frameWidths = new short[spriteCount];
                    frameHeights = new short[spriteCount];
                    if ((formatFlags & 4) != 0) {
                        frameFlags = new byte[spriteCount];
                    }

                    boolean hasColor = false;
                    boolean hasAnchor = false;
                    boolean hasSize = false;
                    short[][] tmp = null;
                    int len = 0;
                    int paramItems = 0;
                    p = 8;

                    for (int j = 0; j < spriteCount; ++j) {
                        int itemType = data[p] & 255;
                        boolean hasArc;
                        boolean hasGradient;
                        boolean hasTriangle;
                        if (itemType == 0) {
                            ++p;
                            if ((formatFlags & 4) != 0) {
                                frameFlags[j] = data[p];
                                ++p;
                            }

                            hasColor = false;
                            hasSize = true;
                            hasArc = false;
                            hasGradient = false;
                            hasAnchor = true;
                            hasTriangle = false;
                        } else if (itemType == 255) {
                            ensureItemArrays(spriteCount);
                            itemTypes[j] = 1;
                            hasColor = true;
                            hasSize = true;
                            hasArc = false;
                            hasGradient = false;
                            ++p;
                            hasAnchor = false;
                            hasTriangle = false;
                        } else if (itemType == 254) {
                            ensureItemArrays(spriteCount);
                            itemTypes[j] = 2;
                            hasColor = true;
                            hasSize = true;
                            hasArc = false;
                            hasGradient = false;
                            ++p;
                            hasAnchor = false;
                            hasTriangle = false;
                        } else if (itemType == 253) {
                            ensureItemArrays(spriteCount);
                            itemTypes[j] = 5;
                            hasColor = false;
                            hasSize = true;
                            hasArc = false;
                            hasGradient = false;
                            ++p;
                            hasAnchor = false;
                            hasTriangle = false;
                        } else if (itemType == 252) {
                            ensureItemArrays(spriteCount);
                            itemTypes[j] = 3;
                            hasArc = true;
                            hasColor = true;
                            hasSize = true;
                            hasGradient = false;
                            ++p;
                            hasAnchor = false;
                            hasTriangle = false;
                        } else if (itemType == 251) {
                            ensureItemArrays(spriteCount);
                            itemTypes[j] = 4;
                            hasArc = true;
                            hasColor = true;
                            hasSize = true;
                            hasGradient = false;
                            ++p;
                            hasAnchor = false;
                            hasTriangle = false;
                        } else if (itemType == 250) {
                            ensureItemArrays(spriteCount);
                            itemTypes[j] = 6;
                            hasColor = true;
                            hasSize = false;
                            hasArc = false;
                            hasGradient = false;
                            ++p;
                            hasAnchor = false;
                            hasTriangle = true;
                        } else if (itemType == 249) {
                            ensureItemArrays(spriteCount);
                            itemTypes[j] = 7;
                            hasColor = true;
                            hasSize = false;
                            hasArc = false;
                            hasGradient = false;
                            ++p;
                            hasAnchor = false;
                            hasTriangle = true;
                        } else if (itemType == 248) {
                            ensureItemArrays(spriteCount);
                            itemTypes[j] = 8;
                            hasColor = true;
                            hasSize = true;
                            hasArc = false;
                            hasGradient = false;
                            ++p;
                            hasAnchor = false;
                            hasTriangle = false;
                        } else if (itemType == 247) {
                            ensureItemArrays(spriteCount);
                            itemTypes[j] = 9;
                            hasColor = true;
                            hasSize = true;
                            hasArc = false;
                            hasGradient = true;
                            ++p;
                            hasAnchor = false;
                            hasTriangle = false;
                        } else {
                            hasTriangle = false;
                            hasGradient = false;
                            hasArc = false;
                        }

                        if (hasColor) {
                            itemColors[j] = (data[p++] & 255) + ((data[p++] & 255) << 8) + ((data[p++] & 255) << 16) + ((data[p++] & 255) << 24);
                        }

                        if (hasGradient) {
                            if (tmp == null) {
                                tmp = new short[spriteCount][];
                            }

                            short[] s = new short[3];
                            int color = (data[p++] & 255) + ((data[p++] & 255) << 8) + ((data[p++] & 255) << 16) + ((data[p++] & 255) << 24);
                            s[0] = (short) color;
                            s[1] = (short) (color >> 16);
                            s[2] = (short) data[p++];
                            tmp[j] = s;
                            ++paramItems;
                            len += 3;
                        }

                        if (hasAnchor && (formatFlags & 32) != 0) {
                            anchorX[j] = (short) ((data[p++] & 255) + ((data[p++] & 255) << 8));
                            anchorY[j] = (short) ((data[p++] & 255) + ((data[p++] & 255) << 8));
                        }

                        if (hasSize) {
                            if ((formatFlags & 16) == 0) {
                                frameWidths[j] = (short) (data[p++] & 255);
                                frameHeights[j] = (short) (data[p++] & 255);
                            } else {
                                frameWidths[j] = (short) ((data[p++] & 255) + ((data[p++] & 255) << 8));
                                frameHeights[j] = (short) ((data[p++] & 255) + ((data[p++] & 255) << 8));
                            }
                        }

                        if (hasArc) {
                            if (tmp == null) {
                                tmp = new short[spriteCount][];
                            }

                            short[] s = new short[2];
                            s[0] = (short) ((data[p++] & 255) + ((data[p++] & 255) << 8));
                            s[1] = (short) ((data[p++] & 255) + ((data[p++] & 255) << 8));
                            tmp[j] = s;
                            ++paramItems;
                            len += 2;
                        }

                        if (hasTriangle) {
                            if (tmp == null) {
                                tmp = new short[spriteCount][];
                            }

                            short[] s = new short[4];
                            s[0] = (short) ((data[p++] & 255) + ((data[p++] & 255) << 8));
                            s[1] = (short) ((data[p++] & 255) + ((data[p++] & 255) << 8));
                            s[2] = (short) ((data[p++] & 255) + ((data[p++] & 255) << 8));
                            s[3] = (short) ((data[p++] & 255) + ((data[p++] & 255) << 8));
                            tmp[j] = s;
                            ++paramItems;
                            len += 4;
                        }
                    }

                    if (paramItems > 0) {
                        transformParams = new short[len];
                        transformIndex = new short[paramItems << 1];
                        int n = 0;
                        int i = 0;

                        for (short j = 0; j < spriteCount; ++j) {
                            int cnt;
                            if (itemTypes[j] != 3 && itemTypes[j] != 4) {
                                if (itemTypes[j] != 6 && itemTypes[j] != 7) {
                                    if (itemTypes[j] == 9) {
                                        cnt = 3;
                                    } else {
                                        cnt = -1;
                                    }
                                } else {
                                    cnt = 4;
                                }
                            } else {
                                cnt = 2;
                            }

                            if (cnt > 0) {
                                transformIndex[n << 1] = j;
                                transformIndex[(n << 1) + 1] = (short) i;

                                for (int k = 0; k < cnt; ++k) {
                                    transformParams[i] = tmp[j][k];
                                    ++i;
                                    i = (short) i;
                                }

                                tmp[j] = null;
                                ++n;
                            }
                        }
                    }
                }

                short seqCount = (short) ((data[p++] & 255) + ((data[p++] & 255) << 8));
                if (seqCount > 0) {
                    partIndexes = new byte[seqCount];
                    partX = new short[seqCount];
                    partY = new short[seqCount];
                    partFlags = new byte[seqCount];

                    for (int k = 0; k < seqCount; ++k) {
                        partIndexes[k] = data[p++];
                        if ((formatFlags & 1024) == 0) {
                            partX[k] = (short) data[p++];
                            partY[k] = (short) data[p++];
                        } else {
                            partX[k] = (short) ((data[p++] & 255) + ((data[p++] & 255) << 8));
                            partY[k] = (short) ((data[p++] & 255) + ((data[p++] & 255) << 8));
                        }

                        partFlags[k] = data[p++];
                    }
                }

                if ((formatFlags & 0x8000) != 0) {
                    short rectCount = (short) ((data[p++] & 255) + ((data[p++] & 255) << 8));
                    if ((formatFlags & 1024) == 0) {
                        extraBytes = new byte[rectCount << 2];
                        System.arraycopy(data, p, extraBytes, 0, rectCount << 2);
                        p = (rectCount << 2) + p;
                    } else {
                        extraShorts = new short[rectCount << 2];
                        p = readPackedShorts(data, p, extraShorts, 0, rectCount << 2, false);
                    }
                }

                short frameCount = (short) ((data[p++] & 255) + ((data[p++] & 255) << 8));
                if (frameCount > 0) {
                    sequenceSizes = new byte[frameCount];
                    sequenceOffsets = new short[frameCount];
                    if ((formatFlags & 0x8000) != 0) {
                        cumulativeOffsets = new short[frameCount + 1];
                    }

                    short running = 0;

                    for (int k = 0; k < frameCount; ++k) {
                        sequenceSizes[k] = data[p++];
                        sequenceOffsets[k] = (short) ((data[p++] & 255) + ((data[p++] & 255) << 8));
                        if ((formatFlags & 0x8000) != 0 && (formatFlags & 0x8000) != 0) {
                            cumulativeOffsets[k] = running;
                            running += data[p++];
                        }
                    }

                    if ((formatFlags & 0x8000) != 0) {
                        cumulativeOffsets[cumulativeOffsets.length - 1] = running;
                    }

                    if ((formatFlags & 4096) == 0) {
                        int size = frameCount << 2;
                        if ((formatFlags & 1024) == 0) {
                            frameBounds = new byte[size];

                            for (int k = 0; k < size; ++k) {
                                frameBounds[k] = data[p++];
                            }
                        } else {
                            frameBoundsShort = new short[size];

                            for (int k = 0; k < size; ++k) {
                                frameBoundsShort[k] = (short) ((data[p++] & 255) + ((data[p++] & 255) << 8));
                            }
                        }
                    }
                }

                short entryPartCount = (short) ((data[p++] & 255) + ((data[p++] & 255) << 8));
                if (entryPartCount > 0) {
                    entryParts = new byte[entryPartCount];
                    entryValues = new byte[entryPartCount];
                    entryX = new short[entryPartCount];
                    entryY = new short[entryPartCount];
                    entryFlags = new byte[entryPartCount];

                    for (int k = 0; k < entryPartCount; ++k) {
                        entryParts[k] = data[p++];
                        entryValues[k] = data[p++];
                        if ((formatFlags & 262144) == 0) {
                            entryX[k] = (short) data[p++];
                            entryY[k] = (short) data[p++];
                        } else {
                            entryX[k] = (short) ((data[p++] & 255) + ((data[p++] & 255) << 8));
                            entryY[k] = (short) ((data[p++] & 255) + ((data[p++] & 255) << 8));
                        }

                        entryFlags[k] = data[p++];
                    }
                }

                short entryCount = (short) ((data[p++] & 255) + ((data[p++] & 255) << 8));
                if (entryCount > 0) {
                    entryTypes = new byte[entryCount];
                    entryOffsets = new short[entryCount];

                    for (int k = 0; k < entryCount; ++k) {
                        entryTypes[k] = data[p++];
                        entryOffsets[k] = (short) ((data[p++] & 255) + ((data[p++] & 255) << 8));
                    }
                }

                if (spriteCount > 0) {
                    if ((formatFlags & 16777216) != 0 && (formatFlags & 16777216) != 0 && p < data.length) {
                        short pixelType = (short) ((data[p++] & 255) + ((data[p++] & 255) << 8));
                        byte paletteCount;
                        if ((formatFlags & 1073741824) != 0) {
                            paletteCount = data[p++];
                        } else {
                            paletteCount = 1;
                        }

                        if (layerSizes == null) {
                            layerSizes = new int[paletteCount];
                        }

                        for (int set = 0; set < paletteCount; ++set) {
                            int previousCount = layerCount;
                            layerCount = data[p++] & 255;
                            int colors = data[p++] & 255;
                            if (colors == 0) {
                                colors = 256;
                            }

                            layerSizes[set] = colors;
                            if (framePixels == null) {
                                int[] dims = {paletteCount, 25};
                                framePixels = (int[][][]) Array.newInstance(int[].class, dims);
                            }

                            for (int layer = 0; layer < layerCount; ++layer) {
                                framePixels[set][layer] = new int[colors];
                                int[] palette = framePixels[set][layer];
                                if (pixelType == -30584) {
                                    for (int i = 0; i < colors; ++i) {
                                        int n = (data[p++] & 255) + ((data[p++] & 255) << 8) + ((data[p++] & 255) << 16) + ((data[p++] & 255) << 24);
                                        if ((~0xffffff & n) != -16777216) {
                                            hasTranslucentPixels = true;
                                            if ((~0xffffff & n) != 0) {
                                                hasSemiTransparentPixels = true;
                                            }
                                        }

                                        palette[i] = n;
                                    }
                                } else if (pixelType == 17476) {
                                    for (int i = 0; i < colors; ++i) {
                                        short n = (short) ((data[p++] & 255) + ((data[p++] & 255) << 8));
                                        if ((0xf000 & n) != 61440) {
                                            hasTranslucentPixels = true;
                                            if ((0xf000 & n) != 0) {
                                                hasSemiTransparentPixels = true;
                                            }
                                        }

                                        palette[i] = n & 0xf | ((0xf000 & n) << 16 | (0xf000 & n) << 12
                                                | (n & 0xf00) << 12 | (n & 0xf00) << 8 | (n & 0xf0) << 8
                                                | (n & 0xf0) << 4 | (n & 0xf) << 4);
                                    }
                                } else if (pixelType == 21781) {
                                    for (int i = 0; i < colors; ++i) {
                                        short n = (short) ((data[p++] & 255) + ((data[p++] & 255) << 8));
                                        int alpha = -16777216;
                                        if ((0x8000 & n) != 32768) {
                                            alpha = 0;
                                            hasTranslucentPixels = true;
                                        }

                                        int color = alpha | (n & 0x7c00) << 9 | (n & 0x3e0) << 6 | (n & 0x1f) << 3;
                                        if (color == 16253176) {
                                            color = 16711935;
                                        }

                                        palette[i] = color;
                                    }
                                } else if (pixelType == 25861) {
                                    for (int i = 0; i < colors; ++i) {
                                        short n = (short) ((data[p++] & 255) + ((data[p++] & 255) << 8));
                                        int alpha = -16777216;
                                        if ((0xffff & n) == 63519) {
                                            alpha = 0;
                                            hasTranslucentPixels = true;
                                        }

                                        int color = alpha | (0xf800 & n) << 8 | (n & 0x7e0) << 5 | (n & 0x1f) << 3;
                                        if (color == 16253176) {
                                            color = 16711935;
                                        }

                                        palette[i] = color;
                                    }
                                } else if (pixelType == -30712) {
                                    hasSemiTransparentPixels = false;

                                    for (int i = 0; i < colors; ++i) {
                                        int n = (data[p++] & 255) + ((data[p++] & 255) << 8) + ((data[p++] & 255) << 16);
                                        if (n == 16711935) {
                                            hasTranslucentPixels = true;
                                        } else {
                                            n |= 0xff000000;
                                        }

                                        palette[i] = n;
                                    }
                                }
                            }
                        }

                        compressionType = (short) ((data[p++] & 255) + ((data[p++] & 255) << 8));
                        if (compressionType == -23978 || compressionType == -23198) {
                            hasTranslucentPixels = true;
                            hasSemiTransparentPixels = true;
                        }

                        if (compressionType == 25840 || compressionType == -22976) {
                            if (bitMasks == null) {
                                bitMasks = new int[paletteCount];
                                bitShifts = new int[paletteCount];
                            }

                            for (int k = 0; k < paletteCount; ++k) {
                                int bits = layerSizes[k] - 1;
                                bitMasks[k] = 1;
                                bitShifts[k] = 0;

                                while (bits != 0) {
                                    bits >>= 1;
                                    bitMasks[k] <<= 1;
                                    ++bitShifts[k];
                                }

                                bitMasks[k]--;
                            }
                        }

                        if (spriteCount > 0) {
                            regionOffsets = new int[spriteCount];
                            int off = 0;
                            int scan = p;

                            for (int k = 0; k < spriteCount; ++k) {
                                int n;
                                if ((formatFlags & 128) != 0) {
                                    n = (data[scan++] & 255) + ((data[scan++] & 255) << 8) + ((data[scan++] & 255) << 16) + ((data[scan++] & 255) << 24);
                                } else {
                                    n = (short) ((data[scan++] & 255) + ((data[scan++] & 255) << 8));
                                }

                                regionOffsets[k] = off;
                                off += n;
                                scan += n;
                            }

                            regionData = new byte[off];

                            for (int k = 0; k < spriteCount; ++k) {
                                int n;
                                if ((formatFlags & 128) != 0) {
                                    n = (data[p++] & 255) + ((data[p++] & 255) << 8) + ((data[p++] & 255) << 16) + ((data[p++] & 255) << 24);
                                } else {
                                    n = (short) ((data[p++] & 255) + ((data[p++] & 255) << 8));
                                }

                                System.arraycopy(data, p, regionData, getRegionOffset(k), n);
                                p += n;
                            }
                        }
                    }

                    int previousCount = layerCount;
                    indexRemaps = new short[16][];
                    activeRemap = -1;
                    if ((formatFlags & 4096) != 0) {
                        int n = getItemCount();
                        if (n > 0) {
                            if ((formatFlags & 1024) == 0 && (renderFlags & 4) == 0) {
                                frameBounds = new byte[n << 2];

                                for (int i = 0; i < n; ++i) {
                                    drawPixelsAt(boundsScratch, i, 0, 0, 0, false);
                                    frameBounds[i * 4] = (byte) boundsScratch[0];
                                    frameBounds[i * 4 + 1] = (byte) boundsScratch[1];
                                    frameBounds[i * 4 + 2] = (byte) (boundsScratch[2] - boundsScratch[0]);
                                    frameBounds[i * 4 + 3] = (byte) (boundsScratch[3] - boundsScratch[1]);
                                }
                            } else {
                                frameBoundsShort = new short[n << 2];

                                for (int i = 0; i < n; ++i) {
                                    drawPixelsAt(boundsScratch, i, 0, 0, 0, false);
                                    frameBoundsShort[i * 4] = (short) boundsScratch[0];
                                    frameBoundsShort[i * 4 + 1] = (short) boundsScratch[1];
                                    frameBoundsShort[i * 4 + 2] = (short) (boundsScratch[2] - boundsScratch[0]);
                                    frameBoundsShort[i * 4 + 3] = (short) (boundsScratch[3] - boundsScratch[1]);
                                }
                            }
                        }
                    } else if ((renderFlags & 4) != 0) {
                        renderFlags &= -5;
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    final void drawIndexedEntry(int[] bounds, int entry, int part, int x, int y, int unused) {
        int flags = entryFlags[entryOffsets[entry] + 0] & 15;
        int frame = getEntryPart(entry, 0);
        int xIndex = entryOffsets[entry] + 0;
        short dx = entryX[xIndex];
        int yIndex = entryOffsets[entry] + 0;
        drawRectIfNeeded(bounds, frame, x + dx, y + entryY[yIndex], flags, false, false);
    }

    public final void drawPixelsAt(int[] bounds, int frame, int x, int y, int flags, boolean unused) {
        drawRectIfNeeded(bounds, frame, x, y, 0, false, true);
    }

    public final void loadGlyphMap(short[] map) {
        mapCount = map[0];
        charRemap = new short[mapCount][];
        int p = 1;

        int k;
        for (k = 0; k < mapCount; ++k) {
            charRemap[k] = new short[2];
            charRemap[k][0] = map[p++];
            charRemap[k][1] = map[p++];
        }

        while (p < map.length) {
            k = map[p++];
            int pairs = map[p++];
            short[] nr = new short[(pairs << 1) + 2];
            nr[0] = charRemap[k][0];
            nr[1] = charRemap[k][1];

            for (int pair = 0; pair < pairs; ++pair) {
                nr[(pair << 1) + 2] = map[p++];
                nr[(pair << 1) + 3] = map[p++];
            }

            charRemap[k] = nr;
        }

        ascent = -getPartY(0, 0);
        baseLineHeight = getPartY(0, 1) + ascent;
        computeLineHeight();
        spaceWidth = getPartX(getGlyphIndex(32), 0);
    }

    final int[] decodeItemPixels(int frame, int layer, int[] buffer, int mode, int flags) {
        int width = getFrameWidth(frame);
        int height = getFrameHeight(frame);
        int left = getFrameX(frame);
        int top = getFrameY(frame);
        if ((flags & 1) != 0) {
            left = -left - width;
        }

        if ((flags & 2) != 0) {
            top = -top - height;
        }

        int originX;
        if ((flags & 4) != 0) {
            originX = -top - height;
        } else {
            originX = left;
            left = top;
        }

        int drawX = -originX;
        int drawY = -left;
        if ((GameEngine.effectMask & 0x2000) != 0) {
            int sx = GameEngine.getScaleWidth();
            int sy = GameEngine.getAlphaOverride();
            width = width * sx / 100;
            height = height * sy / 100;
            drawX = drawX * sx / 100;
            drawY = drawY * sy / 100;
        }

        int size = width * height;
        if (width != 0 && height != 0) {
            if (buffer == null || buffer.length < size) {
                buffer = new int[size];
            }

            int previous = currentLayer;
            currentLayer = layer;
            setRenderTarget(buffer, width, height, mode);
            drawItemTransformed(GameEngine.currentGraphics, frame, drawX, drawY, flags, 0, 0);
            setRenderTarget(null, 0, 0, 2);
            imageProcessAlpha = true;
            currentLayer = previous;
        }

        return buffer;
    }

    public final int[] getEntryPairs(int frame, int[] out, int unusedA, int unusedB) {
        int count = getSequenceLength(frame);
        int found = 0;

        for (int k = 0; k < count; ++k) {
            int ppi = getPartIndex(frame, k);
            if ((getPartFlags(frame, k) & 16) == 0
                    && (itemTypes != null ? itemTypes[ppi] : (byte) 0) == 5
                    && (-1 == -1 || -1 == ppi)) {
                ++found;
            }
        }

        int[] px;
        if (found > 0) {
            px = new int[found << 1];
            int total = getSequenceLength(frame);
            int pos = 0;

            for (int k = 0; k < total; ++k) {
                int ppi = getPartIndex(frame, k);
                if ((getPartFlags(frame, k) & 16) == 0
                        && (itemTypes != null ? itemTypes[ppi] : (byte) 0) == 5) {
                    px[pos] = getPartX(frame, k);
                    px[pos + 1] = getPartY(frame, k);
                    pos += 2;
                }
            }
        } else {
            px = null;
        }

        return px;
    }

    public final short[] wrapText(String text, int maxWidth, boolean wrap) {
        if (lineBreaks == null) {
            lineBreaks = new short[500];
        }

        int length = text.length();
        short lineWidth = 0;
        short lineCount = 1;
        int last = 0;
        boolean em1 = this.emphasized;
        boolean ul1 = this.underlined;
        int layer1 = this.currentLayer;
        boolean sawSpace = false;
        short accum = 0;
        boolean em2 = this.emphasized;
        boolean ul2 = this.underlined;
        int layer2 = this.currentLayer;
        int flagBits = layer2 & 4095 | (em2 ? 4096 : 0) | (ul2 ? 8192 : 0);

        for (int k = 0; k < length; ++k) {
            char ch = text.charAt(k);
            if (ch != ' ' && ch != markerChar) {
                if (ch == '\\') {
                    ++k;
                    char nc = text.charAt(k);
                    if (nc == '^') {
                        em2 = !em2;
                    } else if (nc == '_') {
                        ul2 = !ul2;
                    } else {
                        int layer = (nc & 255) - 48;
                        if (layer >= layerCount) {
                            layer = layer2;
                        }

                        layer2 = layer;
                    }
                } else if (ch == '\n') {
                    lineBreaks[lineCount++] = (short) k;
                    lineBreaks[lineCount++] = lineWidth;
                    lineBreaks[lineCount++] = (short) flagBits;
                    flagBits = (ul2 ? 8192 : 0) | (layer2 & 4095 | (em2 ? 4096 : 0));
                    accum = 0;
                    lineWidth = 0;
                } else {
                    int glyph;
                    if (ch < ' ') {
                        if (ch == '\u0001') {
                            ++k;
                            continue;
                        }

                        if (ch != '\u0002') {
                            continue;
                        }

                        ++k;
                        glyph = text.charAt(k);
                    } else {
                        glyph = getGlyphIndex(ch);
                    }

                    if (glyph >= getItemCount()) {
                        glyph = 0;
                    }

                    int adv = getCharAdvance(glyph) + getCharSpacing();
                    if (em2) {
                        ++adv;
                    }

                    accum += (short) adv;
                    lineWidth += (short) adv;
                    if (lineWidth > maxWidth && sawSpace) {
                        for (int i = last; i >= 0 && (text.charAt(i) == ' ' || text.charAt(i) == markerChar); --i) {
                            if (text.charAt(i) == ' ') {
                                lineWidth -= (short) getSpaceWidth();
                            }
                        }

                        lineBreaks[lineCount++] = (short) (last + 1);
                        lineBreaks[lineCount++] = (short) (lineWidth - accum);
                        lineBreaks[lineCount++] = (short) flagBits;
                        flagBits = (ul1 ? 8192 : 0) | (layer1 & 4095 | (em1 ? 4096 : 0));
                        sawSpace = false;
                        lineWidth = 0;
                        k = last;
                        layer2 = layer1;
                        em2 = em1;
                        ul2 = ul1;
                    }
                }
            } else {
                if (ch == ' ') {
                    lineWidth = (short) ((short) getSpaceWidth() + lineWidth);
                }

                short p = (short) k;
                if (lineWidth > maxWidth) {
                    for (int i = p; i >= 0 && (text.charAt(i) == ' ' || text.charAt(i) == markerChar); --i) {
                        if (text.charAt(i) == ' ') {
                            lineWidth -= (short) getSpaceWidth();
                        }
                    }

                    for (; p < length && (text.charAt(p) == ' ' || text.charAt(p) == markerChar); ++p) {
                    }

                    k = (short) (p - 1);
                    lineBreaks[lineCount++] = (short) (k + 1);
                    lineBreaks[lineCount++] = lineWidth;
                    lineBreaks[lineCount++] = (short) flagBits;
                    flagBits = (ul2 ? 8192 : 0) | (layer2 & 4095 | (em2 ? 4096 : 0));
                    em1 = em2;
                    last = k;
                    lineWidth = 0;
                    layer1 = layer2;
                    ul1 = ul2;
                    sawSpace = false;
                    accum = 0;
                } else {
                    accum = 0;
                    last = p;
                    layer1 = layer2;
                    em1 = em2;
                    sawSpace = true;
                    ul1 = ul2;
                }
            }
        }

        lineBreaks[lineCount++] = (short) length;
        lineBreaks[lineCount++] = lineWidth;
        lineBreaks[lineCount++] = (short) flagBits;
        lineBreaks[0] = (short) (lineCount / 3);
        return lineBreaks;
    }

    final int getFrameWidth(int frame) {
        return (formatFlags & 1024) == 0 && (renderFlags & 4) == 0 ? frameBounds[(frame << 2) + 2] & 255 : frameBoundsShort[(frame << 2) + 2] & 0xffff;
    }

    final int getEntryPart(int entry, int part) {
        int offset = entryOffsets[entry] + part;
        return entryParts[offset] & 255;
    }

    final Object getLayers() {
        return (renderFlags & 1) != 0 ? layerPixels : layerImages;
    }

    final void drawParts(Graphics gc, int frame, int x, int y, int flags, int w, int h) {
        int count = getSequenceLength(frame);
        if (count > 0) {
            for (int k = 0; k < count; ++k) {
                int idx = sequenceOffsets[frame] + k;
                int pf = partFlags[idx] & 255;
                int part = partIndexes[idx] & 255;
                int target;
                if ((pf & 16) == 0 && activeRemap >= 0) {
                    target = indexRemaps[activeRemap][part];
                } else {
                    target = part;
                }

                int fw = 0;
                int fh = 0;
                if ((pf & 16) == 0) {
                    fw = frameWidths[target] & 0xffff;
                    fh = frameHeights[target] & 0xffff;
                }

                int px = partX[idx];
                int py = partY[idx];
                int spanH;
                int spanW;
                if ((pf & 4) != 0) {
                    spanH = fw;
                    spanW = fh;
                } else {
                    spanH = fh;
                    spanW = fw;
                }

                if ((flags & 1) != 0) {
                    pf = pf & -8 | flipXTable[pf & 7];
                    px = -px - spanW;
                }

                if ((flags & 2) != 0) {
                    pf = pf & -8 | flipYTable[pf & 7];
                    py = -py - spanH;
                }

                int ox;
                if ((flags & 4) != 0) {
                    pf = pf & -8 | rotate90Table[pf & 7];
                    ox = -py - spanH;
                } else {
                    ox = px;
                    px = py;
                }

                if ((GameEngine.effectMask & 0x2000) != 0 && measuring != 1) {
                    int sx = GameEngine.getScaleWidth();
                    int sy = GameEngine.getAlphaOverride();
                    ox = ox * sx / 100;
                    px = px * sy / 100;
                }

                int drawX = x + ox;
                int drawY = y + px;
                if ((pf & 16) != 0) {
                    drawItemTransformed(gc, target, drawX, drawY, pf & 15, w, h);
                } else {
                    drawItem(gc, part, drawX, drawY, pf & 15, fw, fh);
                }
            }
        }

    }

    final void enableLayers(boolean flag) {
        renderFlags |= 1;
    }

    final int getLeading() {
        return fontScale >= 0 ? leading * fontScale >> 8 : leading;
    }

    final int getFrameHeight(int frame) {
        return (formatFlags & 1024) == 0 && (renderFlags & 4) == 0 ? frameBounds[(frame << 2) + 3] & 255 : frameBoundsShort[(frame << 2) + 3] & 0xffff;
    }

    final void clearLayer(int layer, int count) {
        if ((renderFlags & 1) != 0) {
            if (layerPixels != null && layer < layerPixels.length) {
                layerPixels[layer] = null;
            }
        } else if (layerImages != null && layer < layerImages.length) {
            layerImages[layer] = null;
        }

    }

    final int getFrameX(int frame) {
        return (formatFlags & 1024) == 0 && (renderFlags & 4) == 0 ? (int) frameBounds[frame << 2] : (int) frameBoundsShort[frame << 2];
    }

    public final void computeLineHeight() {
        leading = getPartY(0, 2) - getPartY(0, 1);
    }

    final int getCharSpacing() {
        return fontScale >= 0 ? charSpacing * fontScale >> 8 : charSpacing;
    }

    final int getFrameY(int frame) {
        return (formatFlags & 1024) == 0 && (renderFlags & 4) == 0 ? (int) frameBounds[(frame << 2) + 1] : (int) frameBoundsShort[(frame << 2) + 1];
    }

    final void resetCharSpacing() {
        charSpacing = 0;
    }

    public final boolean hasLayer(int layer) {
        return layer >= 0 && layerPixels != null && layer < layerPixels.length && layerPixels[layer] != null;
    }

    final int getLineHeight() {
        return fontScale >= 0 ? baseLineHeight * fontScale >> 8 : baseLineHeight;
    }

    public final boolean hasImage(int layer) {
        return layer >= 0 && layerImages != null && layer < layerImages.length && layerImages[layer] != null;
    }

    final int getCurrentLayer() {
        return currentLayer;
    }

    public final void setActiveCache(int index) {
        activeCache = index;
        if ((renderFlags & 1) != 0) {
            if (layerPixels == null) {
                layerPixels = new int[layerCount][][];

                for (int k = 0; k < layerCount; ++k) {
                    layerPixels[k] = new int[spriteCount][];
                }
            }
        } else if (layerImages == null) {
            layerImages = new Image[layerCount][];

            for (int k = 0; k < layerCount; ++k) {
                layerImages[k] = new Image[spriteCount];
            }
        }

    }

    final void applyAlpha(int opacity) {
        boolean hasAlpha = false;
        if (opacity < 0) {
            opacity = 0;
        } else if (opacity > 255) {
            opacity = 255;
        }

        if (opacity != currentAlpha) {
            int key1 = sourceLayer;
            int key2 = maskLayer;
            int key3 = targetLayer;
            boolean tint = additiveBlend;
            int[] data = (int[]) getCachedEntry(0, key1);
            int[] dest = (int[]) getCachedEntry(0, key3);
            int length = layerSizes[0];
            if (!tint) {
                int[] mask = (int[]) getCachedEntry(0, key2);
                while (--length >= 0) {
                    int color = data[length];
                    if ((0xffffff & color) == 16711935) {
                        dest[length] = 16711935;
                        hasAlpha = true;
                        continue;
                    }

                    int other = mask[length];
                    int rb = color & 0xff00ff;
                    dest[length] = rb + (((other & 0xff00ff) - rb) * opacity >> 8) & 0xff00ff;
                    int ag = color >> 8 & 0xff00ff;
                    dest[length] = ((other >> 8 & 0xff00ff) - ag) * opacity + (ag << 8) & ~0xff00ff | dest[length];
                    if ((dest[length] & ~0xffffff) != -16777216) {
                        hasAlpha = true;
                    }
                }
            } else {
                int tintRb = (key2 & 0xff00ff) * opacity;
                int tintAg = (key2 >> 8 & 0xff00ff) * opacity;
                int inverse = 256 - opacity;
                hasAlpha = false;
                while (--length >= 0) {
                    if ((data[length] & 0xffffff) == 16711935) {
                        dest[length] = 16711935;
                        hasAlpha = true;
                        continue;
                    }

                    dest[length] = (data[length] & 0xff00ff) * inverse + tintRb >> 8 & 0xff00ff;
                    dest[length] |= (data[length] >> 8 & 0xff00ff) * inverse + tintAg & ~0xff00ff;
                    if ((dest[length] & ~0xffffff) != -16777216) {
                        hasAlpha = true;
                    }
                }
            }

            if (!hasAlpha && hasTranslucentPixels) {
            }

            currentAlpha = opacity;
        }
    }

    final void setCharSpacing(int spacing) {
        charSpacing = spacing;
    }

    public final void setCurrentLayer(int layer) {
        if (layer < layerCount && layer >= 0) {
            currentLayer = layer;
        }
    }
}
