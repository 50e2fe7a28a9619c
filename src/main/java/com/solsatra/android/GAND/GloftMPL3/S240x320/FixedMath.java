/*
 * Supplies fixed-point arithmetic in which 16384 stands for both 1.0 and one full turn of angle,
 * so halfTurn is 8192 and quarterTurn is 4096. Two-element int arrays serve as 2D vectors, and
 * each void vector method changes its first argument in place. Square roots, lengths, cosines,
 * atan2 and random numbers come from GameCore, and sin is derived from GameCore.cos.
 */
package com.solsatra.android.GAND.GloftMPL3.S240x320;

/** Fixed-point helpers (14 fractional bits) for angles and 2D vectors. */
final class FixedMath {
    public static final int angleStep;
    static final int fixedBits = 14;
    static final int fullTurn;
    static final int halfTurn;
    private static int one;
    public static final int precisionBits = 14;
    static final int quarterTurn;
    public static final int unit;
    private static int unitMask;

    public FixedMath() {
    }

    static {
        one = 16384;
        fullTurn = one;
        halfTurn = one >> 1;
        quarterTurn = one >> 2;
        short[] table = {0, 0, 0, -32768};
        unit = 16384;
        unitMask = 16383;
        angleStep = 163;
    }

    static void addVector(int[] dst, int[] src) {
        dst[0] = dst[0] + src[0];
        dst[1] = dst[1] + src[1];
    }

    static void subtractVector(int[] dst, int[] src) {
        dst[0] = dst[0] - src[0];
        dst[1] = dst[1] - src[1];
    }

    static int lengthSquared(int[] v) {
        int x = v[0];
        int y = v[1];
        // Each square is shifted down to 14 bits before the two are added, and the sum is clamped
        // to Integer.MAX_VALUE, so (16384, 0) gives 16384 and very long vectors saturate instead
        // of wrapping.
        long len = ((long) y * y >> 14) + ((long) x * x >> 14);
        return (int) (len <= 2147483647L ? len : 2147483647L);
    }

    static int dotProduct(int[] a, int[] b) {
        return (int) ((long) a[0] * b[0] >> 14) + (int) ((long) a[1] * b[1] >> 14);
    }

    static int crossProduct(int[] a, int[] b) {
        // Returns a.x*b.y − a.y*b.x, with each product rounded by adding 8192 before the shift; a
        // = (16384, 0) and b = (0, 16384) give 16384.
        return (int) ((long) b[1] * a[0] + 8192L >> 14) - (int) ((long) b[0] * a[1] + 8192L >> 14);
    }

    static int[] makeVector(int x, int y) {
        return new int[]{x, y};
    }

    public static int sqrt(int x) {
        return GameCore.sqrt(x);
    }

    static int length(int[] v) {
        return GameCore.hypot(v[0], v[1]);
    }

    static void normalizeVector(int[] v) {
        // halve until both components fit in 16 bits
        while (true) {
            int rx = v[0] < 0 ? -v[0] : v[0];
            if (rx <= 32767) {
                int ry = v[1] < 0 ? -v[1] : v[1];
                if (ry <= 32767) {
                    break;
                }
            }
            v[0] = v[0] >> 1;
            v[1] = v[1] >> 1;
        }
        int l = length(v);
        if (l != 0) {
            // d is 2^29 / l, rounded and then halved, which makes it 1/l in 14-bit form; for l =
            // 16384 it is (32768 + 1) >> 1 = 16384, which leaves v unchanged, and a zero length
            // skips the division entirely.
            int d = (int) (536870912L / l + 1L) >> 1;
            v[0] = (int) ((long) v[0] * d + 8192L >> 14);
            v[1] = (int) ((long) v[1] * d + 8192L >> 14);
            return;
        }
        v[0] = 0;
        v[1] = 0;
    }

    static void scaleVector(int[] v, int s) {
        v[0] = (int) ((long) v[0] * s >> 14);
        v[1] = (int) ((long) v[1] * s >> 14);
    }

    /**
     * (v << 28) / s >> 14 equals v * 16384 / s, so v = 16384 and s = 32768 give 8192; s = 0 throws
     * ArithmeticException.
     */
    static void divideVector(int[] v, int s) {
        v[0] = (int) (((long) v[0] << 28) / s >> 14);
        v[1] = (int) (((long) v[1] << 28) / s >> 14);
    }

    static void setVector(int[] v, int x, int y) {
        v[0] = x;
        v[1] = y;
    }

    static void copyVector(int[] dst, int[] src) {
        dst[0] = src[0];
        dst[1] = src[1];
    }

    static int[] cloneVector(int[] v) {
        return new int[]{v[0], v[1]};
    }

    static void rotateQuarterTurn(int[] v) {
        int t = v[0];
        v[0] = -v[1];
        v[1] = t;
    }

    // brings the angle into [-halfTurn, halfTurn]
    private static int wrapAngle(int angle) {
        // Adds or subtracts a full turn until the magnitude is at most halfTurn, so 12000 becomes
        // −4384.
        while ((angle < 0 ? -angle : angle) > halfTurn) {
            angle += (angle < 0 ? -1 : 1) * -1 * fullTurn;
        }
        return angle;
    }

    /**
     * The result is the signed, wrapped difference in [−8192, 8192]; source 1000 and dest 16000
     * give −15000 + 16384 = 1384.
     */
    static int angularDistance(int source, int dest) {
        int d = wrapAngle(source - dest);
        return d > halfTurn ? fullTurn - d : d;
    }

    /**
     * w is a 14-bit weight that gives a at 0 and b at 16384, taken along the shorter arc. For a =
     * −8000 and b = 8000, the arc is 384 across the seam, so w = 16384 yields −8384, which wraps
     * to 8000.
     */
    static int blendAngle(int a, int b, int w) {
        int low = a < b ? a : b;
        int high = a > b ? a : b;
        int mode = 1;
        int dist = high - low;
        if (dist > halfTurn) {
            dist = fullTurn - dist;
            mode = -1;
        }
        return wrapAngle((int) ((long) (a == high ? 16384 - w : w) * dist + 8192L >> 14) * mode + low);
    }

    /**
     * Each call moves about 200/1024 of the remaining gap, and at least one unit, so repeated
     * calls reach dest; 0 toward 100 gives 19, and 0 toward 3 gives 1.
     */
    static int approach(int source, int dest, int rate) {
        int delta = dest - source;
        int step = delta * 20 * 10 >> 10;
        if (step == 0 && source != dest) {
            step = delta < 0 ? -1 : 1;
        }
        return step + source;
    }

    public static int sin(int theta) {
        return GameCore.cos(GameCore.rightAngle - theta);
    }

    public static int atan2(int x, int y) {
        return GameCore.atan2(x, y);
    }

    /**
     * Uses the same arc logic as blendAngle with a fixed weight, moving a 3277/16384 (about a
     * fifth) of the shorter arc toward b.
     */
    static int lerpAngle(int a, int b, int w) {
        int low = a < b ? a : b;
        int high = a > b ? a : b;
        int dist = high - low;
        int mode;
        if (dist > halfTurn) {
            dist = fullTurn - dist;
            mode = -1;
        } else {
            mode = 1;
        }
        return wrapAngle((int) ((long) dist * (a == high ? 13107 : 3277) + 8192L >> 14) * mode + low);
    }

    /**
     * Shifts once after summing, so the result can be one more than lengthSquared gives for the
     * same components.
     */
    static int magnitudeSquared(int x, int y) {
        long squared = (long) x * x + (long) y * y >> 14;
        return squared > 2147483647L ? Integer.MAX_VALUE : (int) squared;
    }

    static int randomBelow(int max) {
        return GameCore.randomRange(0, max);
    }

    static int randomBit(int n, int bitNum) {
        return randomBelow(2);
    }

    static int randomAngle() {
        return GameCore.random.nextInt();
    }
}
