package javax.microedition.wrapper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.solsatra.android.driver.J2meSandboxRunner;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(J2meSandboxRunner.class)
public class GraphicsTest {
    private static final int R = 0xFFFF0000, G = 0xFF00FF00, B = 0xFF0000FF, K = 0xFF000000, W = 0xFFFFFFFF;

    private static int[] pixels(Image image) {
        int[] out = new int[image.getWidth() * image.getHeight()];
        image.getRGB(out, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return out;
    }

    @Test
    public void imagesComeFromPngBytesArgbArraysAndBlank() {
        Image argb = Image.fromArgb(new int[] {R, G, B, 0x00000000}, 2, 2, true);
        assertArrayEquals(new int[] {R, G, B, 0}, pixels(argb));

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        argb.bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        byte[] bytes = png.toByteArray();
        byte[] padded = new byte[bytes.length + 3];
        System.arraycopy(bytes, 0, padded, 3, bytes.length);
        Image decoded = Image.fromBytes(padded, 3, bytes.length);
        assertEquals(2, decoded.getWidth());
        assertArrayEquals(new int[] {R, G, B, 0}, pixels(decoded));

        Image blank = Image.createBlank(3, 2);
        assertTrue(blank.isMutable());
        assertEquals(2, blank.getHeight());
    }

    @Test
    public void drawsShapesImagesRegionsAndRgbWithClipAndTranslate() {
        Image image = Image.createBlank(8, 8);
        Graphics g = image.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 8, 8);
        g.setColor(0xFF0000);
        assertEquals(0xFF0000, g.getColor());
        g.drawRect(1, 1, 2, 2);
        g.setColor(0x0000FF);
        g.drawLine(0, 7, 7, 7);
        int[] px = pixels(image);
        assertEquals(R, px[1 * 8 + 1]);
        assertEquals(R, px[3 * 8 + 3]);
        assertEquals(W, px[2 * 8 + 2]);
        assertEquals(B, px[7 * 8 + 0]);
        assertEquals(B, px[7 * 8 + 7]);

        // Translate moves drawing; the clip keeps drawing inside it.
        g = image.getGraphics();
        g.translate(4, 0);
        assertEquals(4, g.getTranslateX());
        g.setClip(0, 0, 2, 1);
        assertEquals(0, g.getClipX());
        assertEquals(2, g.getClipWidth());
        g.setColor(0x00FF00);
        g.fillRect(0, 0, 4, 4);
        px = pixels(image);
        assertEquals(G, px[4]);
        assertEquals(G, px[5]);
        assertEquals(W, px[6]);
        assertEquals(W, px[8 + 4]);

        // A new Graphics starts with no translation and the whole image as clip.
        g = image.getGraphics();
        assertEquals(0, g.getTranslateX());
        assertEquals(8, g.getClipWidth());

        // Anchors: BOTTOM|RIGHT puts the image's corner at the point.
        Image two = Image.fromArgb(new int[] {R, G, B, K}, 2, 2, false);
        g.drawImage(two, 8, 8, Graphics.BOTTOM | Graphics.RIGHT);
        px = pixels(image);
        assertEquals(R, px[6 * 8 + 6]);
        assertEquals(K, px[7 * 8 + 7]);
        g.drawImage(two, 4, 4, Graphics.HCENTER | Graphics.VCENTER);
        assertEquals(R, pixels(image)[3 * 8 + 3]);

        // ROT90 turns the region clockwise: the top-left pixel ends up top-right.
        g.drawRegion(two, 0, 0, 2, 2, 5, 0, 0, Graphics.TOP | Graphics.LEFT);
        px = pixels(image);
        assertEquals(B, px[0]);
        assertEquals(R, px[1]);
        assertEquals(K, px[8]);
        assertEquals(G, px[9]);
        // MIRROR flips left and right.
        g.drawRegion(two, 0, 0, 2, 1, 2, 0, 0, Graphics.TOP | Graphics.LEFT);
        px = pixels(image);
        assertEquals(G, px[0]);
        assertEquals(R, px[1]);

        // drawRGB without alpha processing draws transparent pixels opaque.
        g.drawRGB(new int[] {0x00123456, R}, 0, 2, 0, 5, 2, 1, false);
        px = pixels(image);
        assertEquals(0xFF123456, px[5 * 8]);
        assertEquals(R, px[5 * 8 + 1]);
        g.drawRGB(new int[] {0x00123456}, 0, 1, 0, 5, 1, 1, true);
        assertEquals(0xFF123456, pixels(image)[5 * 8]);
    }
}
