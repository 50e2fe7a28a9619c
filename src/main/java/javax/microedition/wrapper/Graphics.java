package javax.microedition.wrapper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * MIDP drawing calls over an Android Canvas. The translation lives in the canvas matrix and the
 * clip in the canvas clip, so the state follows the canvas when Image.getGraphics restores it.
 */
public class Graphics {
    public static final int HCENTER = 1;
    public static final int VCENTER = 2;
    public static final int LEFT = 4;
    public static final int RIGHT = 8;
    public static final int TOP = 16;
    public static final int BOTTOM = 32;
    public static final int BASELINE = 64;

    public final Canvas canvas;
    private final Paint paint = new Paint();
    private int color;
    /** Save count taken before the last setClip, or 0 when no clip was set. */
    private int clipSave;

    public Graphics(Canvas canvas) {
        this.canvas = canvas;
        paint.setAntiAlias(false);
        paint.setFilterBitmap(false);
        setColor(0);
    }

    public void setColor(int rgb) {
        color = rgb & 0xFFFFFF;
        paint.setColor(0xFF000000 | color);
    }

    public int getColor() {
        return color;
    }

    public void translate(int x, int y) {
        canvas.translate(x, y);
    }

    private float[] matrix() {
        float[] values = new float[9];
        canvas.getMatrix().getValues(values);
        return values;
    }

    public int getTranslateX() {
        return (int) matrix()[Matrix.MTRANS_X];
    }

    public int getTranslateY() {
        return (int) matrix()[Matrix.MTRANS_Y];
    }

    /** Replaces the clip, which Android can only shrink, by going back to the state before it. */
    public void setClip(int x, int y, int width, int height) {
        int tx = getTranslateX();
        int ty = getTranslateY();
        if (clipSave > 0) {
            canvas.restoreToCount(clipSave);
        }
        clipSave = canvas.save();
        canvas.setMatrix(null);
        canvas.translate(tx, ty);
        canvas.clipRect(x, y, x + width, y + height);
    }

    private Rect clip() {
        Rect r = new Rect();
        canvas.getClipBounds(r);
        return r;
    }

    public int getClipX() {
        return clip().left;
    }

    public int getClipY() {
        return clip().top;
    }

    public int getClipWidth() {
        return clip().width();
    }

    public int getClipHeight() {
        return clip().height();
    }

    /** Both end points are drawn, as in MIDP; Android's hairline may leave one out. */
    public void drawLine(int x1, int y1, int x2, int y2) {
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawLine(x1 + 0.5f, y1 + 0.5f, x2 + 0.5f, y2 + 0.5f, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(x1, y1, x1 + 1, y1 + 1, paint);
        canvas.drawRect(x2, y2, x2 + 1, y2 + 1, paint);
    }

    /** Outlines cover width + 1 by height + 1 pixels, as in MIDP. */
    public void drawRect(int x, int y, int width, int height) {
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(x + 0.5f, y + 0.5f, x + width + 0.5f, y + height + 0.5f, paint);
    }

    public void fillRect(int x, int y, int width, int height) {
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(x, y, x + width, y + height, paint);
    }

    /** MIDP angles run counter-clockwise and Android's clockwise, so both are negated. */
    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawArc(new RectF(x, y, x + width, y + height), -startAngle, -arcAngle, false, paint);
    }

    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        paint.setStyle(Paint.Style.FILL);
        canvas.drawArc(new RectF(x, y, x + width, y + height), -startAngle, -arcAngle, true, paint);
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        Path path = new Path();
        path.moveTo(x1, y1);
        path.lineTo(x2, y2);
        path.lineTo(x3, y3);
        path.close();
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint);
    }

    private static int anchorX(int x, int width, int anchor) {
        if ((anchor & HCENTER) != 0) {
            return x - width / 2;
        }
        return (anchor & RIGHT) != 0 ? x - width : x;
    }

    private static int anchorY(int y, int height, int anchor) {
        if ((anchor & VCENTER) != 0) {
            return y - height / 2;
        }
        return (anchor & BOTTOM) != 0 ? y - height : y;
    }

    public void drawImage(Image image, int x, int y, int anchor) {
        canvas.drawBitmap(image.bitmap, anchorX(x, image.width, anchor), anchorY(y, image.height, anchor), paint);
    }

    /**
     * Draws a region of the image turned by one of the eight Sprite transforms; the anchor applies
     * to the turned region.
     */
    public void drawRegion(Image src, int xSrc, int ySrc, int width, int height, int transform, int xDest, int yDest, int anchor) {
        Matrix m = new Matrix();
        boolean swap = transform >= 4;
        switch (transform) {
            case 1: m.setScale(1, -1); break;                   // MIRROR_ROT180
            case 2: m.setScale(-1, 1); break;                   // MIRROR
            case 3: m.setRotate(180); break;                    // ROT180
            case 4: m.setScale(-1, 1); m.postRotate(270); break; // MIRROR_ROT270
            case 5: m.setRotate(90); break;                     // ROT90
            case 6: m.setRotate(270); break;                    // ROT270
            case 7: m.setScale(-1, 1); m.postRotate(90); break; // MIRROR_ROT90
            default: break;
        }
        int w = swap ? height : width;
        int h = swap ? width : height;
        RectF bounds = new RectF(0, 0, width, height);
        m.mapRect(bounds);
        m.postTranslate(anchorX(xDest, w, anchor) - bounds.left, anchorY(yDest, h, anchor) - bounds.top);
        Bitmap region = Bitmap.createBitmap(src.bitmap, xSrc, ySrc, width, height);
        canvas.drawBitmap(region, m, paint);
    }

    /** Without processAlpha every pixel is drawn opaque. */
    public void drawRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha) {
        if (width <= 0 || height <= 0) {
            return;
        }
        int[] colors = rgbData;
        if (!processAlpha) {
            colors = new int[width * height];
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    colors[row * width + col] = rgbData[offset + row * scanlength + col] | 0xFF000000;
                }
            }
            offset = 0;
            scanlength = width;
        }
        canvas.drawBitmap(Bitmap.createBitmap(colors, offset, scanlength, width, height, Bitmap.Config.ARGB_8888), x, y, paint);
    }
}
