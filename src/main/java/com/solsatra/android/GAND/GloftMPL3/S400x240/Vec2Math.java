/*
 * Vectors are two-element int arrays, and most helpers change them in place. Angles use PERIOD,
 * 16384, per turn, and wrapAngle folds them into -HALF_PERIOD..HALF_PERIOD. Trig, lengths and
 * random numbers come from GameEngine.
 */
package com.solsatra.android.GAND.GloftMPL3.S400x240;

// 2D vector and angle helpers in 14-bit fixed point
final class Vec2Math {

    static final int SHIFT_BITS = 14;
    private static int ONE = 1 << SHIFT_BITS;
    static final int PERIOD = ONE;
    static final int HALF_PERIOD = ONE >> 1;
    static final int QUARTER_PERIOD = ONE >> 2;

    public Vec2Math() {}

    static int randomInt() {
        return GameEngine.random.nextInt();
    }

    public static int cosine(int a) {
        return GameEngine.sineFixed(GameEngine.FIX_QUARTER - a);
    }

    public static int angleOf(int dx, int dy) {
        return GameEngine.computeFixedRatio(dx, dy);
    }

    /**
     * Moves a1 a fifth of the shorter arc toward a2: mix is 0.2 from the low end and 0.8 when a1
     * is the high end. For a1 = 100 and a2 = 16000, diff wraps to 484 with sign -1, giving 100 -
     * 97 = 3.
     */
    static int lerpAngle(int a1, int a2, int t) {
        int lo, hi, diff;
        int sign = 1;
        if (a1 < a2) {
            lo = a1;
        } else {
            lo = a2;
        }
        if (a1 > a2) {
            hi = a1;
        } else {
            hi = a2;
        }
        diff = hi - lo;
        if (diff > HALF_PERIOD) {
            diff = PERIOD - diff;
            sign = -1;
        }
        int mix = a1 == hi ? 13107 : 3277;
        return wrapAngle((int) ((long) diff * mix + 8192L >> 14) * sign + lo);
    }

    static void scaleVector(int[] v, int s) {
        // The shift floors rather than rounds, unlike the helpers that add 8192.
        v[0] = (int) ((long) v[0] * (long) s >> SHIFT_BITS);
        v[1] = (int) ((long) v[1] * (long) s >> SHIFT_BITS);
    }

    static void setVector(int[] v, int x, int y) {
        v[0] = x;
        v[1] = y;
    }

    static void copyVector(int[] dst, int[] src) {
        dst[0] = src[0];
        dst[1] = src[1];
    }

    static int[] cloneVector(int[] src) {
        return new int[]{src[0], src[1]};
    }

    public static int sqrt(int v) {
        return GameEngine.toFixedLog(v);
    }

    /**
     * Signed result: a = 100 and b = 16000 give 484, and swapping them gives -484.
     */
    static int angleDiff(int a, int b) {
        int d = wrapAngle(a - b);
        if (d > HALF_PERIOD) {
            d = PERIOD - d;
        }
        return d;
    }

    /**
     * Moves a1 toward a2 by the fraction t. When a1 is the high end, lo + (1 - t) * diff equals hi
     * - t * diff.
     */
    static int lerpAngleBy(int a1, int a2, int t) {
        int lo, hi, diff;
        int sign = 1;
        if (a1 < a2) {
            lo = a1;
        } else {
            lo = a2;
        }
        if (a1 > a2) {
            hi = a1;
        } else {
            hi = a2;
        }
        diff = hi - lo;
        if (diff > HALF_PERIOD) {
            diff = PERIOD - diff;
            sign = -1;
        }
        int tval = (a1 == hi) ? 16384 - t : t;
        return wrapAngle((int) ((long) tval * diff + 8192L >> 14) * sign + lo);
    }

    static int length(int[] v) {
        return GameEngine.hypotFixed(v[0], v[1]);
    }

    static void divideVector(int[] v, int s) {
        // Computes v * 16384 / s: v = 16384 and s = 32768 give 8192, that is 0.5. An s of zero
        // throws ArithmeticException.
        v[0] = (int) (((long) v[0] << SHIFT_BITS * 2) / s >> SHIFT_BITS);
        v[1] = (int) (((long) v[1] << SHIFT_BITS * 2) / s >> SHIFT_BITS);
    }

    static void addVector(int[] a, int[] b) {
        a[0] += b[0];
        a[1] += b[1];
    }

    static int randomBelow(int max) {
        return GameEngine.randomRange(0, max);
    }

    static int randomTriState(int a, int b) {
        return GameEngine.randomRange(0, 2);
    }

    static int stepToward(int cur, int target, int scale) {
        int diff = target - cur;
        // The step is about 200/1024 of the gap: from 0 toward 100 it is 19. The shift floors, so
        // toward -100 it is -20.
        int step = diff * 20 * 10 >> 10;
        // always move at least one step while not at the target
        if (step == 0 && cur != target) {
            if (diff < 0) {
                step = -1;
            } else {
                step = 1;
            }
        }
        return cur + step;
    }

    static int lengthSquared(int[] v) {
        int a = v[0];
        int b = v[1];
        long d = ((long) b * b >> 14) + ((long) a * a >> 14);
        if (d > Integer.MAX_VALUE) {
            d = Integer.MAX_VALUE;
        }
        return (int) d;
    }

    static void subtractVector(int[] a, int[] b) {
        a[0] -= b[0];
        a[1] -= b[1];
    }

    /**
     * Adds or subtracts PERIOD until the magnitude is at most HALF_PERIOD, so 20000 becomes 3616.
     * The loop runs once per extra turn.
     */
    private static int wrapAngle(int a) {
        int sign;
        int abs;
        while (true) {
            int av = a < 0 ? -a : a;
            if (!(av > HALF_PERIOD)) {
                break;
            }
            sign = a < 0 ? -1 : 1;
            abs = sign * -1;
            a += abs * PERIOD;
        }
        return a;
    }

    static int dotProduct(int[] a, int[] b) {
        return (int) ((long) a[0] * (long) b[0] >> SHIFT_BITS) + (int) ((long) a[1] * (long) b[1] >> SHIFT_BITS);
    }

    static void normalizeVector(int[] v) {
        // Halving both components keeps the direction and brings them to at most 32767 before
        // length is taken.
        while (Math.abs(v[0]) > Short.MAX_VALUE || Math.abs(v[1]) > Short.MAX_VALUE) {
            v[0] >>= 1;
            v[1] >>= 1;
        }
        int d = length(v);
        if (d != 0) {
            // scale is 2^28 / d rounded, so d = 8192 gives 32768, that is 2.0. A zero length gives
            // (0, 0).
            int scale = (int) ((1L << 29) / (long) d + 1L) >> 1;
            v[0] = (int) ((long) v[0] * scale + 8192L >> 14);
            v[1] = (int) ((long) v[1] * scale + 8192L >> 14);
        } else {
            v[0] = 0;
            v[1] = 0;
        }
    }

    static int[] makeVector(int x, int y) {
        return new int[]{x, y};
    }

    static int hypot(int a, int b) {
        // Returns (a² + b²) >> 14 clamped to Integer.MAX_VALUE; no root is taken.
        long d = (long) a * a + (long) b * b >> 14;
        if (d > Integer.MAX_VALUE) {
            d = Integer.MAX_VALUE;
        }
        return (int) d;
    }

    static int crossProduct(int[] a, int[] b) {
        // a.x times b.y minus a.y times b.x, with each product rounded separately.
        return (int) ((long) b[1] * a[0] + 8192L >> 14) - (int) ((long) b[0] * a[1] + 8192L >> 14);
    }

    static void rotate90(int[] v) {
        int temp = v[0];
        // (x, y) becomes (-y, x), so (1, 0) turns into (0, 1).
        v[0] = -v[1];
        v[1] = temp;
    }

    public static final int FRACTION_BITS = SHIFT_BITS;
    private static int MASK;
    public static final int ONE_UNIT = ONE;

    static {
        short[] init = new short[]{0, 0, 0, -32768};
        MASK = ONE - 1;
    }

    public static final int DEGREE_SCALE = 163;
}
