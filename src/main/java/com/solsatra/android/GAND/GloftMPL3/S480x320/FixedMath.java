/*
 * Integer fixed-point helpers in Q14, where 16384 stands for one: two-element int arrays act as
 * vectors and are changed in place, angle helpers treat ONE as a full turn, and products are
 * formed in long before shifting right 14. Random numbers, sine, magnitude and angle normalisation
 * are passed on to GameEngine.
 */
package com.solsatra.android.GAND.GloftMPL3.S480x320;

final class FixedMath {

    // Q14 fixed-point constants
    static final int SHIFT_BITS = 14;
    static final int ONE = 16384;
    static final int HALF = 8192;
    static final int QUARTER = 4096;

    public static final int FRAC_BITS = 14;
    public static final int FRAC_ONE = 16384;
    private static final int ONE_MASK = 16383;
    public static final int UNIT_ANGLE_RATIO = 163;

    public FixedMath() {
    }

    // --- Game utilities (delegate to GameEngine) ---

    static int randomInt() {
        return GameEngine.random.nextInt();
    }

    public static int angleComplement(int angle) {
        return GameEngine.normalizeAngle(GameEngine.angleTurn - angle);
    }

    public static int combineFixed(int a, int b) {
        return GameEngine.combine(a, b);
    }

    /**
     * Moves from the smaller angle toward the larger by a fixed fraction of the gap, going the
     * short way: a gap over HALF is replaced by ONE minus the gap and walked backwards. The
     * fraction depends on whether a is the larger input, and adding 8192 before the shift rounds
     * the product.
     */
    static int lerpAngle(int a, int b, int t) {
        int lo = a < b ? a : b;
        int hi = a > b ? a : b;
        int diff = hi - lo;
        int sign = 1;
        if (diff > HALF) {
            diff = ONE - diff;
            sign = -1;
        }
        int t2 = (a == hi) ? 13107 : 3277;
        diff = (int)((long)diff * t2 + 8192L >> 14);
        return wrapAngle(lo + diff * sign);
    }

    static void scaleVector(int[] v, int s) {
        v[0] = (int)((long)v[0] * s >> 14);
        v[1] = (int)((long)v[1] * s >> 14);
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
        return new int[] { v[0], v[1] };
    }

    public static int sinFixed(int angle) {
        return GameEngine.sin(angle);
    }

    /**
     * Returns a minus b wrapped into -HALF..HALF; for a 100 and b 16000 that is -15900 plus ONE,
     * 484.
     */
    static int angleDiff(int a, int b) {
        int diff = wrapAngle(a - b);
        if (diff > HALF) {
            diff = ONE - diff;
        }
        return diff;
    }

    /**
     * Same short-way step as lerpAngle, with weight w out of ONE measured from a: if a is the
     * smaller, t is w, else ONE minus w. For a 0, b 4096 and w 8192 the gap 4096 becomes 2048,
     * giving 2048.
     */
    static int lerpAngleByWeight(int a, int b, int w) {
        int lo = a < b ? a : b;
        int hi = a > b ? a : b;
        int diff = (int)(((long)(hi - lo) << 14) >> 14);
        int sign = 1;
        if (diff > HALF) {
            diff = ONE - diff;
            sign = -1;
        }
        int t = (a == hi) ? (ONE - w) : w;
        diff = (int)(((long)diff * t + 8192L >> 14));
        return wrapAngle(lo + diff * sign);
    }

    static int angleOf(int[] v) {
        return GameEngine.magnitude(v[0], v[1]);
    }

    /**
     * Divides two Q14 values: shifting left 28 then right 14 keeps 14 fraction bits, so 16384
     * divided by 32768 gives 8192. A divisor of 0 throws ArithmeticException.
     */
    static void divideVector(int[] v, int divisor) {
        v[0] = (int)(((long)v[0] << 28) / divisor >> 14);
        v[1] = (int)(((long)v[1] << 28) / divisor >> 14);
    }

    static void addVector(int[] dst, int[] src) {
        dst[0] = dst[0] + src[0];
        dst[1] = dst[1] + src[1];
    }

    static int randomBelow(int n) {
        return GameEngine.randomInRange(0, n);
    }

    static int randomChoice(int a, int b) {
        return GameEngine.randomInRange(0, 2) == 0 ? a : b;
    }

    /**
     * Moves about 200/1024 of the remaining distance, never less than one unit while the values
     * differ: from 0 to 100 the step is 19, from 0 to 3 it is 1.
     */
    static int moveToward(int current, int target, int amount) {
        int dist = target - current;
        int scaled = (dist * 20 * 10) >> 10;
        if (scaled == 0 && current != target) {
            scaled = dist < 0 ? -1 : 1;
        }
        return current + scaled;
    }

    /**
     * Each square is shifted back to Q14 before adding, and the total is clamped to
     * Integer.MAX_VALUE instead of wrapping.
     */
    static int lengthSquared(int[] v) {
        int x = v[0];
        int y = v[1];
        long sum = ((long)x * x >> 14) + ((long)y * y >> 14);
        if (sum > Integer.MAX_VALUE) sum = Integer.MAX_VALUE;
        return (int)sum;
    }

    static void subVector(int[] dst, int[] src) {
        dst[0] = dst[0] - src[0];
        dst[1] = dst[1] - src[1];
    }

    // --- Angle helpers ---

    private static int wrapAngle(int angle) {
        // Adds or subtracts ONE until the magnitude is at most HALF; 10000 becomes -6384, and
        // exactly HALF stays as is.
        int abs = angle < 0 ? -angle : angle;
        while (abs > HALF) {
            angle += (angle < 0 ? -1 : 1) * -1 * ONE;
            abs = angle < 0 ? -angle : angle;
        }
        return angle;
    }

    static int[] makeVector(int x, int y) {
        return new int[] { x, y };
    }

    // --- Vector arithmetic ---

    static void normalizeVector(int[] v) {
        // Halves both components until each fits in 32767, keeping their ratio roughly, then
        // multiplies by the rounded value of 2^28 divided by the length from angleOf. With a
        // length of 16384, (16384, 0) stays (16384, 0); a zero length yields the zero vector.
        int x = v[0];
        int y = v[1];
        while ((x < 0 ? -x : x) > 32767 || (y < 0 ? -y : y) > 32767) {
            v[0] >>= 1;
            v[1] >>= 1;
            x = v[0];
            y = v[1];
        }
        int len = angleOf(v);
        if (len != 0) {
            int invQ14 = (int)((536870912L / len + 1L) >> 1);
            v[0] = (int)((((long)v[0] * invQ14) + 8192L) >> 14);
            v[1] = (int)((((long)v[1] * invQ14) + 8192L) >> 14);
        } else {
            v[0] = 0;
            v[1] = 0;
        }
    }

    static int dotVector(int[] a, int[] b) {
        return (int)((long)a[0] * b[0] >> 14) + (int)((long)a[1] * b[1] >> 14);
    }

    /**
     * Returns the squared length in Q14, not its root, clamped like lengthSquared.
     */
    static int vectorMagnitude(int x, int y) {
        long sum = ((long)x * x + (long)y * y) >> 14;
        return sum > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)sum;
    }

    static void rotateVector90(int[] v) {
        // Rotate (x, y) to (-y, x)
        int tmp = v[0];
        v[0] = -v[1];
        v[1] = tmp;
    }

    static int crossVector(int[] a, int[] b) {
        // cross = a[0]*b[1] - a[1]*b[0] (Q14 scaled)
        return (int)((((long)a[0] * b[1]) + 8192L) >> 14) - (int)((((long)a[1] * b[0]) + 8192L) >> 14);
    }
}
