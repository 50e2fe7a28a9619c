/*
 * Wraps an Android Bitmap with cached width and height, and builds images from sizes, streams,
 * assets, byte arrays, ARGB arrays or regions of other images. Two static switches set by
 * setOptions shape that work: rgb565 picks lower-depth bitmap configs, and recycleOnEquals lets
 * equals release the bitmap. getGraphics hands out one shared Graphics per image over a Canvas on
 * the bitmap, restoring its saved state on each call.
 */
package javax.microedition.wrapper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.Log;

import com.solsatra.android.wrapper.AndroidWrapper;

import java.io.IOException;
import java.io.InputStream;

public class Image {
    private Graphics graphics;
    private int saveCount;
    public static boolean recycleOnEquals = false; // when set, equals("freeBitmap") recycles the bitmap
    public static boolean rgb565 = false; // use bitmap configs without full alpha
    public Bitmap bitmap;
    public final int width;
    public final int height;

    /**
     * A null bitmap, such as BitmapFactory returns for undecodable data, makes this throw
     * NullPointerException, which then reaches callers of each decode helper below.
     */
    public Image(Bitmap bitmap) {
        this.bitmap = bitmap;
        width = bitmap.getWidth();
        height = bitmap.getHeight();
    }

    public static Image createBlank(int width, int height) {
      // disable alpha
        return new Image(Bitmap.createBitmap(width, height,
(Image.rgb565)?Bitmap.Config.RGB_565:Bitmap.Config.ARGB_8888));
    }

    public static Image fromStream(InputStream is) {
        return new Image(BitmapFactory.decodeStream(is));
    }

    /**
     * The stream is closed in finally, so it is released even when decoding throws; a failure to
     * close is only logged.
     */
    public static Image fromAsset(String name) {
        InputStream is = AndroidWrapper.openResource(name);
        try {
            return new Image(BitmapFactory.decodeStream(is));
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.d("Image", "fromAsset: couldn't close stream.");
                }
            }
        }
    }

    public static Image copy(Image image) {
        // Copies the pixels into a new bitmap with the same config and mutability, so drawing on
        // the copy leaves the source unchanged.
        return new Image(image.bitmap.copy(image.bitmap.getConfig(), image.bitmap.isMutable()));
    }

    // the transform argument is ignored
    public static Image createSubImage(Image image, int x, int y, int width, int height, int transform) {
        Bitmap bmp = Bitmap.createBitmap(image.bitmap, x, y, width, height, null, false);
        return new Image(bmp);
    }

    public static Image fromBytes(byte[] bytes, int id, int len) {
        Bitmap bfop = BitmapFactory.decodeByteArray(bytes, id, len);
        return new Image(bfop);
    }
    
    public static Image fromArgb(int[] colors, int width, int height, boolean hasAlpha) {
        // With rgb565 on, opaque data gets RGB_565 and data with alpha gets ARGB_4444; otherwise
        // ARGB_8888 is used whatever hasAlpha says.
        Bitmap.Config c = Bitmap.Config.ARGB_8888;
        if (rgb565) {
            c = Bitmap.Config.RGB_565;
            if (hasAlpha) {
                c = Bitmap.Config.ARGB_4444;
            }
        }
        Bitmap bmp = Bitmap.createBitmap(colors, width, height, c);
        return new Image(bmp);
    }
    
    public static void setOptions(boolean rgb565, boolean recycle) {
        Image.rgb565 = rgb565;
        recycleOnEquals = recycle;
    }
    
    public Bitmap getRegion(int x, int y, int width, int height) {
        Bitmap bmp = Bitmap.createBitmap(bitmap, x, y, width, height);
        return bmp;
    }

    public Graphics getGraphics() {
        // Drawing needs a mutable bitmap, so an immutable one fails here before any Canvas is
        // made.
        if (!bitmap.isMutable()) {
            throw new IllegalStateException();
        }
        if (graphics == null) {
            graphics = new Graphics(new Canvas(bitmap));
            saveCount = graphics.canvas.save();
        } else {
            // canvas.save() returns the count to restore to, 1 on a fresh canvas, so restoring to
            // it drops any clip or transform the previous caller left before saving again.
            if (saveCount > 0) {
                graphics.canvas.restoreToCount(saveCount);
            }
            saveCount = graphics.canvas.save();
        }
        return graphics;
    }

    public void getRGB(int[] colors, int offset, int width, int x, int y, int regionWidth, int regionHeight) {
        bitmap.getPixels(colors, offset, width, x, y, regionWidth, regionHeight);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
	return height;
    }

    public boolean isMutable() {
        return bitmap.isMutable();
    }
    
    @Override
    public boolean equals (Object a) {
        // res is taken before any recycling, so the result is plain identity equality either way.
        boolean res = super.equals(a);
        // passing the literal "freeBitmap" releases the bitmap when recycling is enabled
        if (recycleOnEquals && a == "freeBitmap" && bitmap != null) {
            if (!bitmap.isRecycled()) {
                try {
                    bitmap.recycle();
                    bitmap = null;
                } catch (Exception e) {
                    Log.d("Image", "freeBitmap: couldn't recycle bitmap.");
                    if (AndroidWrapper.debugLogging)
                        e.printStackTrace();
                    bitmap = null;
                }
            }
        }
        return res;
    }
}
