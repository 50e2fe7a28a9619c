/*
 * Fixed-point quaternion with 16384 as 1.0. toMatrix treats z as the scalar part and w, x, y as
 * the vector part. Factories build one from random angles or from an axis and an angle, and
 * multiply and multiplyBy combine two. normalize rescales to unit length, and toMatrix turns the
 * result into a Matrix3. Each product is widened to long and rounded with +8192 before the shift
 * by 14.
 */
package com.solsatra.android.GAND.GloftMPL3.S400x240;

import java.io.InputStream;

final class Quaternion {

    public int w, x, y, z;

    public Quaternion(int qw, int qx, int qy, int qz) {
        w = qw;
        x = qx;
        y = qy;
        z = qz;
    }

    public Quaternion(Quaternion q) {
        w = q.w;
        x = q.x;
        y = q.y;
        z = q.z;
    }

    /**
     * yaw and pitch from randomRange feed sineFixed to fill w, x and y. z is a separate
     * randomRange(0, PERIOD) value. normalize then rescales all four together.
     */
    public static Quaternion random() {
        int yaw = GameEngine.randomRange(0, Vec2Math.PERIOD);
        int pitch = GameEngine.randomRange(-Vec2Math.QUARTER_PERIOD, Vec2Math.QUARTER_PERIOD);
        int sh = GameEngine.sineFixed(pitch);
        int w = (int) ((long) sh * GameEngine.sineFixed(GameEngine.FIX_QUARTER - yaw) + 8192L >> 14);
        int x = (int) ((long) sh * GameEngine.sineFixed(yaw) + 8192L >> 14);
        int y = GameEngine.sineFixed(GameEngine.FIX_QUARTER - pitch);
        int z = GameEngine.randomRange(0, Vec2Math.PERIOD);
        Quaternion q = new Quaternion(w, x, y, z);
        q.normalize();
        return q;
    }

    // builds a rotation of sw2 around the axis (ca, sa, cw2)
    public static Quaternion scaled(int ca, int sa, int cw2, int sw2) {
        // Halves sw2, multiplies each axis component by sineFixed(FIX_QUARTER - half) and puts
        // sineFixed(half) in z. Nothing is normalized here, so the result has unit length only if
        // the axis does.
        int ha2 = sw2 >> 1;
        int v = GameEngine.sineFixed(GameEngine.FIX_QUARTER - ha2);
        return new Quaternion(
                (int) ((long) ca * v + 8192L >> 14),
                (int) ((long) sa * v + 8192L >> 14),
                (int) ((long) cw2 * v + 8192L >> 14),
                GameEngine.sineFixed(ha2)
        );
    }

    /**
     * Uses eight rounded partial products, w1 to w8, and halves the sums b1 to b4, instead of
     * sixteen direct multiplies. The result is returned without normalize, unlike multiplyBy.
     */
    public static Quaternion multiply(Quaternion qa, Quaternion qb) {
        int w1 = (int) ((long) (qa.z + qa.w) * (qb.z + qb.w) + 8192L >> 14);
        int w2 = (int) ((long) (qa.y - qa.x) * (qb.x - qb.y) + 8192L >> 14);
        int w3 = (int) ((long) (qa.z - qa.w) * (qb.x + qb.y) + 8192L >> 14);
        int w4 = (int) ((long) (qa.x + qa.y) * (qb.z - qb.w) + 8192L >> 14);
        int w5 = (int) ((long) (qa.w + qa.y) * (qb.w + qb.x) + 8192L >> 14);
        int w6 = (int) ((long) (qa.w - qa.y) * (qb.w - qb.x) + 8192L >> 14);
        int w7 = (int) ((long) (qa.z + qa.x) * (qb.z - qb.y) + 8192L >> 14);
        int w8 = (int) ((long) (qa.z - qa.x) * (qb.z + qb.y) + 8192L >> 14);
        int a1 = w1;
        int b1 = w5 + w6 + w7 + w8 >> 1;
        int a2 = w3;
        int b2 = w5 - w6 + w7 - w8 >> 1;
        int a3 = w4;
        int b3 = w5 - w6 - w7 + w8 >> 1;
        int a4 = w2;
        int b4 = -w5 - w6 + w7 + w8 >> 1;
        Quaternion result = new Quaternion(
                a1 - b1, a2 + b2, a3 + b3, a4 + b4);
        return result;
    }

    /**
     * cls is ignored; the resource is found by name alone through AndroidWrapper.
     */
    public static final InputStream openResource(Class cls, String name) {
        return com.solsatra.android.wrapper.AndroidWrapper.openResource(name);
    }

    /**
     * Same eight-product scheme, written into this and then renormalized. All partials are
     * computed before any field is overwritten, so q.multiplyBy(q) reads consistent inputs.
     */
    public final Quaternion multiplyBy(Quaternion qa) {
        int w1 = (int) ((long) (qa.z + qa.w) * (z + w) + 8192L >> 14);
        int w2 = (int) ((long) (qa.x - qa.y) * (y - x) + 8192L >> 14);
        int w3 = (int) ((long) (qa.x + qa.y) * (z - w) + 8192L >> 14);
        int w4 = (int) ((long) (qa.z - qa.w) * (x + y) + 8192L >> 14);
        int w5 = (int) ((long) (qa.w + qa.x) * (w + y) + 8192L >> 14);
        int w6 = (int) ((long) (qa.w - qa.x) * (w - y) + 8192L >> 14);
        int w7 = (int) ((long) (qa.z - qa.y) * (z + x) + 8192L >> 14);
        int w8 = (int) ((long) (qa.z + qa.y) * (z - x) + 8192L >> 14);
        int a1 = w1;
        int b1 = w5 + w6 + w7 + w8 >> 1;
        int a2 = w3;
        int b2 = w5 - w6 + w7 - w8 >> 1;
        int a3 = w4;
        int b3 = w5 - w6 - w7 + w8 >> 1;
        int a4 = w2;
        int b4 = -w5 - w6 + w7 + w8 >> 1;
        this.w = a1 - b1;
        x = b2 + a2;
        y = b3 + a3;
        z = b4 + a4;
        normalize();
        return this;
    }

    public final Matrix3 toMatrix() {
        // zz is never formed. Each diagonal entry is 16384 minus twice two squares, which equals
        // the full formula only for a unit quaternion, so normalize first.
        int ww = (int) ((long) w * w + 8192L >> 14);
        int wx = (int) ((long) x * w + 8192L >> 14);
        int wy = (int) ((long) y * w + 8192L >> 14);
        int wz = (int) ((long) z * w + 8192L >> 14);
        int xx = (int) ((long) x * x + 8192L >> 14);
        int xy = (int) ((long) y * x + 8192L >> 14);
        int xz = (int) ((long) z * x + 8192L >> 14);
        int yy = (int) ((long) y * y + 8192L >> 14);
        int yz = (int) ((long) z * y + 8192L >> 14);
        return new Matrix3(
                (16384 - ((xx + yy) * 2)),
                (wx - yz) * 2,
                (wy + xz) * 2,
                (wx + yz) * 2,
                (16384 - ((yy + ww) * 2)),
                (xy - wz) * 2,
                (wy - xz) * 2,
                (wz + xy) * 2,
                (16384 - ((ww + xx) * 2))
        );
    }

    public final int normalize() {
        int ww = (int) ((long) w * w + 8192L >> 14);
        int xx = (int) ((long) x * x + 8192L >> 14);
        int yy = (int) ((long) y * y + 8192L >> 14);
        int zz = (int) ((long) z * z + 8192L >> 14);
        int sum = ww + xx + yy + zz;
        // len is toFixedLog of the fixed-point sum of squares, and it is also what the method
        // returns.
        int len = GameEngine.toFixedLog(sum);
        // inv is 2^28 / len rounded, the reciprocal in 14-bit fixed point. For example, len =
        // 16384 gives inv = 16384 and leaves the components unchanged. A len of zero throws
        // ArithmeticException.
        int inv = (int) ((1L << 29) / (long) len + 1L) >> 1;
        w = (int) ((long) w * inv + 8192L >> 14);
        x = (int) ((long) x * inv + 8192L >> 14);
        y = (int) ((long) y * inv + 8192L >> 14);
        z = (int) ((long) z * inv + 8192L >> 14);
        return len;
    }

    @Override
    public final String toString() {
        return "[" + GameEngine.formatFixed((int) w, 10) + ", "
                + GameEngine.formatFixed((int) x, 10) + ", "
                + GameEngine.formatFixed((int) y, 10) + ", "
                + GameEngine.formatFixed((int) z, 10) + "]";
    }
}
