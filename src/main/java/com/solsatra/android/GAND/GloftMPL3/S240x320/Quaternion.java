/*
 * Represents rotations as quaternions whose four components use 14-bit fixed point (16384 = 1.0).
 * Values come from an axis and angle, from a random direction, or from multiplying two
 * quaternions. multiplyBy overwrites the receiver and renormalizes it, while multiply returns a
 * new result that is not normalized. toMatrix turns a unit quaternion into a Matrix3, and
 * normalize rescales the components and returns the length measured before scaling.
 */
package com.solsatra.android.GAND.GloftMPL3.S240x320;

import com.solsatra.android.wrapper.AndroidWrapper;
import java.io.InputStream;

/** Quaternion with 14-bit fixed-point components. */
final class Quaternion {
    public int qx;
    public int qy;
    public int qz;
    public int qw;

    public Quaternion(int x, int y, int z, int w) {
        this.qx = x;
        this.qy = y;
        this.qz = z;
        this.qw = w;
    }

    public Quaternion(Quaternion q) {
        this.qx = q.qx;
        this.qy = q.qy;
        this.qz = q.qz;
        this.qw = q.qw;
    }

    public static final InputStream openResource(Class<?> c, String name) {
        return AndroidWrapper.openResource(name);
    }

    /**
     * Builds the rotation of angle about axis (x, y, z): the axis is scaled by the sine of half
     * the angle and w is its cosine, so the result is a unit quaternion only if the axis has
     * length 16384.
     */
    public static Quaternion scaledQuaternion(int x, int y, int z, int angle) {
        int halfAngle = angle >> 1;
        int sine = GameCore.cos(GameCore.rightAngle - halfAngle);
        return new Quaternion((int) ((long) x * sine + 8192L >> 14), (int) ((long) y * sine + 8192L >> 14),
                (int) ((long) z * sine + 8192L >> 14), GameCore.cos(halfAngle));
    }

    public final Quaternion multiplyBy(Quaternion q) {
        // All eight rounded products read the old components, so they must be computed before any
        // field is overwritten. Together they give this × q, and the normalize call removes the
        // drift that rounding adds.
        int p1 = (int) ((long) (q.qw + q.qx) * (this.qw + this.qx) + 8192L >> 14);
        int p2 = (int) ((long) (q.qy - q.qz) * (this.qz - this.qy) + 8192L >> 14);
        int p3 = (int) ((long) (q.qy + q.qz) * (this.qw - this.qx) + 8192L >> 14);
        int p4 = (int) ((long) (q.qw - q.qx) * (this.qy + this.qz) + 8192L >> 14);
        int p5 = (int) ((long) (q.qx + q.qy) * (this.qx + this.qz) + 8192L >> 14);
        int p6 = (int) ((long) (q.qx - q.qy) * (this.qx - this.qz) + 8192L >> 14);
        int p7 = (int) ((long) (q.qw - q.qz) * (this.qw + this.qy) + 8192L >> 14);
        int p8 = (int) ((long) (q.qw + q.qz) * (this.qw - this.qy) + 8192L >> 14);
        this.qx = p1 - (p5 + p6 + p7 + p8 >> 1);
        this.qy = (p5 - p6 + p7 - p8 >> 1) + p3;
        this.qz = (p5 - p6 - p7 + p8 >> 1) + p4;
        this.qw = (-p5 - p6 + p7 + p8 >> 1) + p2;
        normalize();
        return this;
    }

    public static Quaternion randomRotation() {
        // x, y and z form a direction from a random longitude and latitude, while w is drawn
        // independently over a full turn; everything is then normalized together.
        int longitude = GameCore.randomRange(0, FixedMath.fullTurn);
        int latitude = GameCore.randomRange(-FixedMath.quarterTurn, FixedMath.quarterTurn);
        int cosLatitude = GameCore.cos(latitude);
        int x = (int) ((long) cosLatitude * GameCore.cos(GameCore.rightAngle - longitude) + 8192L >> 14);
        int y = (int) ((long) cosLatitude * GameCore.cos(longitude) + 8192L >> 14);
        int z = GameCore.cos(GameCore.rightAngle - latitude);
        Quaternion q = new Quaternion(x, y, z, GameCore.randomRange(0, FixedMath.fullTurn));
        q.normalize();
        return q;
    }

    public static Quaternion multiply(Quaternion a, Quaternion b) {
        // Uses the same eight-product formula as multiplyBy for a × b, but leaves the result
        // unnormalized, so chained use can let its length drift from 16384.
        int p1 = (int) ((long) (b.qw + b.qx) * (a.qw + a.qx) + 8192L >> 14);
        int p2 = (int) ((long) (b.qy - b.qz) * (a.qz - a.qy) + 8192L >> 14);
        int p3 = (int) ((long) (b.qy + b.qz) * (a.qw - a.qx) + 8192L >> 14);
        int p4 = (int) ((long) (b.qw - b.qx) * (a.qy + a.qz) + 8192L >> 14);
        int p5 = (int) ((long) (b.qx + b.qy) * (a.qx + a.qz) + 8192L >> 14);
        int p6 = (int) ((long) (b.qx - b.qy) * (a.qx - a.qz) + 8192L >> 14);
        int p7 = (int) ((long) (b.qw - b.qz) * (a.qw + a.qy) + 8192L >> 14);
        int p8 = (int) ((long) (b.qw + b.qz) * (a.qw - a.qy) + 8192L >> 14);
        return new Quaternion(p1 - (p5 + p6 + p7 + p8 >> 1), p3 + (p5 - p6 + p7 - p8 >> 1),
                p4 + (p5 - p6 - p7 + p8 >> 1), p2 + (-p5 - p6 + p7 + p8 >> 1));
    }

    public final Matrix3 toMatrix() {
        // Each product is rounded once and then doubled below; the identity (0, 0, 0, 16384)
        // yields 16384 on the diagonal and 0 everywhere else.
        int xx = (int) ((long) this.qx * this.qx + 8192L >> 14);
        int xy = (int) ((long) this.qy * this.qx + 8192L >> 14);
        int xz = (int) ((long) this.qz * this.qx + 8192L >> 14);
        int xw = (int) ((long) this.qw * this.qx + 8192L >> 14);
        int yy = (int) ((long) this.qy * this.qy + 8192L >> 14);
        int yz = (int) ((long) this.qz * this.qy + 8192L >> 14);
        int yw = (int) ((long) this.qw * this.qy + 8192L >> 14);
        int zz = (int) ((long) this.qz * this.qz + 8192L >> 14);
        int zw = (int) ((long) this.qw * this.qz + 8192L >> 14);
        return new Matrix3(16384 - (yy + zz) * 2, (xy - zw) * 2, (xz + yw) * 2, (xy + zw) * 2, 16384 - (zz + xx) * 2,
                (yz - xw) * 2, (xz - yw) * 2, (xw + yz) * 2, 16384 - (xx + yy) * 2);
    }

    public final int normalize() {
        int sum = (int) ((long) this.qx * this.qx + 8192L >> 14) + (int) ((long) this.qy * this.qy + 8192L >> 14)
                + (int) ((long) this.qz * this.qz + 8192L >> 14) + (int) ((long) this.qw * this.qw + 8192L >> 14);
        // A length of 0 makes the next division throw ArithmeticException. A length of 32768 (2.0)
        // gives s = (16384 + 1) >> 1 = 8192, which halves each component.
        int length = GameCore.sqrt(sum);
        // 1 / length in 14-bit fixed point, rounded
        int s = (int) (536870912L / length + 1L) >> 1;
        this.qx = (int) ((long) this.qx * s + 8192L >> 14);
        this.qy = (int) ((long) this.qy * s + 8192L >> 14);
        this.qz = (int) ((long) this.qz * s + 8192L >> 14);
        this.qw = (int) ((long) this.qw * s + 8192L >> 14);
        return length;
    }

    @Override
    public final String toString() {
        return "[" + GameCore.fixedToString(this.qx, 10) + ", " + GameCore.fixedToString(this.qy, 10) + ", "
                + GameCore.fixedToString(this.qz, 10) + ", " + GameCore.fixedToString(this.qw, 10) + "]";
    }
}
