/*
 * Provides 2D vector and angle helpers in 14-bit fixed point, where 16384 means 1.0 and also one
 * full turn of angle. Vectors are two-element int arrays, and most helpers change them in place.
 * Products are widened to long and shifted right by 14, some with +8192 rounding. Length, angle,
 * square root, random and time work is passed on to projection, so projection's statics must be
 * ready before those helpers run.
 */
package com.solsatra.android.GAND.GloftMPL3.S854x480;

final class FixedMath
{
	static final int shiftBits;
	static final int fullTurn;
	static final int half;
	static final int quarter;
	private static int turnBase;
	private static int precisionMask;
	public static final int precisionBits;
	public static final int precisionOne;
	public static final int angleSteps;

	static
	{
		shiftBits = 14;
		// A full turn is 16384 units, so half is 8192 and a quarter 4096.
		turnBase = 16384;//1 << shiftBits
		fullTurn = turnBase;
		half = turnBase >> 1;
		quarter = turnBase >> 2;
		short[] shortPair = new short[]{0, 0, 0, -32768};
		precisionBits = 14;
		precisionOne = 16384;//1 << precisionBits
		precisionMask = 16383;//precisionOne-1
		angleSteps = 163;
	}

	public FixedMath()
	{
	}

	static void setVec(int[] vec, int x, int y)
	{
		vec[0] = x;
		vec[1] = y;
	}

	static void normalizeVec(int[] v)
	{
		int cx;

		// halve both components until they fit in 15 bits
		for (;; v[0] >>= 1, v[1] >>= 1)
		{
			int cLen;

			cx = v[0];

			if (cx < 0)
				cx = -cx;

            if (cx > 32767) // 1<<15 - 1
                continue;

			cx = v[1];

			if (cx < 0)
				cx = -cx;

            if (cx > 32767)
                continue;

			cLen = vecAngle(v);

			if (cLen != 0)
			{
				// (2^29/len + 1) >> 1 is 2^28/len rounded, the reciprocal of the length in 1<<14
				// units, and multiplying by it scales the vector to length 16384; if the length
				// comes back as 500, (300,400) becomes (9830,13107), about (0.6,0.8).
				int cLen1 = (int)((1L<<29)/cLen + 1L) >> 1;
				v[0] = (int)(v[0] * (long)cLen1 + 8192L >> 14);
				v[1] = (int)(v[1] * (long)cLen1 + 8192L >> 14);

			}
			else
				v[0] = v[1] = 0;

			break;
		}
	}

	static int vecAngle(int[] v)
	{
		return projection.vectorLength(v[0], v[1]);
	}

	static void scaleVec(int[] v, int s)
	{
		v[0] = (int)(v[0] * (long)s >> 14);
		v[1] = (int)(v[1] * (long)s >> 14);
	}

	static int[] makeVec(int x, int y)
	{
		return new int[]{x, y};
	}

	static int magnitudeSquared(int x, int y)
	{
		long l = x * (long)x + y * (long)y >> 14;
		// The sum of squares is shifted back into 1<<14 units and clamped to Integer.MAX_VALUE
		// instead of wrapping.
		return (int)(l > 2147483647L?  2147483647L :  l);
	}

	static int[] cloneVec(int[] v)
	{
		return new int[]{v[0], v[1]};
	}

	static void divVec(int[] v, int s)
	{
		// Shifting up by 28 then down by 14 gives v*16384/s, so s is a fixed-point divisor:
		// v=16384 with s=32768 gives 8192, and s=0 throws ArithmeticException.
		v[0] = (int)(((long)v[0] << 28)/s >> 14);
		v[1] = (int)(((long)v[1] << 28)/s >> 14);
	}

	static void subVec(int[] r, int[] v)
	{
		r[0] -= v[0];
		r[1] -= v[1];
	}

	static void addVec(int[] r, int[] v)
	{
		r[0] += v[0];
		r[1] += v[1];
	}

	static void copyVec(int[] r, int[] v)
	{
		r[0] = v[0];
		r[1] = v[1];
	}

	static int lengthSquared(int[] v)
	{
		int cx = v[0];
		int cy = v[1];
		long l = (cx * (long)cx >> 14) + (cy * (long)cy >> 14);
		return (int)(l > 2147483647L? 2147483647L :  l);
	}

	static int dotVec(int[] v1, int[] v2)
	{
		return (int)(v1[0] * (long)v2[0] >> 14) + (int)(v1[1] * (long)v2[1] >> 14);
	}

	static int crossVec(int[] v1, int[] v2)
	{
		int cx = (int)((v2[1] * (long)v1[0] + 8192L) >> 14);
		return cx - ((int)((v2[0] * (long)v1[1] + 8192L) >> 14));
	}

	static void perpendicularVec(int[] v)
	{
		// (x,y) becomes (-y,x), a quarter-turn rotation.
		int cx = v[0];
		v[0] = -v[1];
		v[1] = cx;
	}

	static int angleBetween(int a, int b)
	{
		return projection.computeAngle(a, b);
	}

	static int lerpAngle(int a1, int a2, int t)
	{
		int cx;
		int cSign = 1;
		cx = a1 < a2 ? a1 : a2;
		a2 = a1 > a2 ? a1 : a2;
		int delta = a2 - cx;

		// When the gap exceeds half a turn, the step runs backward from the smaller angle across
		// the wrap, so the motion follows the shorter arc.
		if (delta > half)
		{
			cSign = -1;
			delta = fullTurn - delta;
		}

		cx += cSign * (int)((delta * (long)(a1 == a2 ? 13107 : 3277) + 8192L) >> 14);

		return wrapAngle(cx);
	}

	static int lerpAngleWeighted(int a1, int a2, int t)
	{
		int cx;
		int cSign = 1;
		cx = a1 < a2 ? a1 : a2;
		a2 = a1 > a2 ? a1 : a2;
		int delta = a2 - cx;

		if (delta > half)
		{
			cSign = -1;
			delta = fullTurn - delta;
		}

		cx += cSign * (int)((delta * (long)(a1 == a2 ? 16384 - t : t) + 8192L) >> 14);

		return wrapAngle(cx);
	}

	static int wrapDelta(int a1, int a2)
	{
		a1 -= a2;
		a1 = wrapAngle(a1);
		a1 = a1 > half ? fullTurn -a1 : a1;
		return a1;
	}

	static int sinFixed(int angle)
	{
		return projection.sqrt(angle);
	}

	static int randomInRange(int range)
	{
		return projection.randomRange(0, range);
	}

	static int randomBit(int mod1, int mod2)
	{
		return projection.randomRange(0, 2);
	}

	static int nextRandom()
	{
		return projection.random.nextInt();
	}

	static int stepToward(int a, int b, int speed)
	{
		int cx = b - a;
		// cx*200>>10 moves about 0.195 of the gap per call: a=0, b=100 gives 19.
		int cValue = cx * 20 * 10 >> 10;

		// always move at least one unit while not there yet
		if (cValue == 0 && a != b)
			cValue = cx < 0 ? -1 : 1;

		return cValue + a;
	}

	public static int timeSince(int time1)
	{
		return projection.convertTime(projection.currentTime - time1);
	}

	private static int wrapAngle(int angle)
	{
		// Adds or subtracts full turns until |angle| <= 8192, so 12000 becomes -4384.
		for (; (angle < 0 ? -angle : angle) > half; angle += (angle < 0 ? -1 : 1) * -1 * fullTurn)
		{
		}

		return angle;
	}
}
