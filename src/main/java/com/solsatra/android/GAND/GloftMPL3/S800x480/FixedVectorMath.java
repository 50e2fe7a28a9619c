/*
 * Collects 14-bit fixed-point helpers for angles and two-element int vectors; a full turn and 1.0
 * are both 16384. Vectors are int[2] arrays, and many methods change them in place. The angle
 * helpers move along the shorter way round the circle and pass results through wrapAngle, which
 * keeps them within plus or minus HALF_CIRCLE. Random values, trig, square roots and lengths come
 * from Engine.
 */
package com.solsatra.android.GAND.GloftMPL3.S800x480;

final class FixedVectorMath {
    
    static final int SHIFT_BITS = 14;
    
    private static int ONE = 1 << SHIFT_BITS;
    
    static final int FULL_CIRCLE = ONE;
    
    static final int HALF_CIRCLE = ONE >> 1;
    
    static final int QUARTER_CIRCLE = ONE >> 2;
    
    static
    {
        short[] seedData = new short[] { 0, 0, 0, (short)32768 };
    }
    
    public static final int TRIG_SHIFT = 14;
    
    public static final int TRIG_ONE = 1 << TRIG_SHIFT;
    
    private static int TRIG_MASK = TRIG_ONE - 1;
    
    public static final int MAX_ANGLE_STEP = 163;
    
    public FixedVectorMath() { }
    
    static int nextRandom()
    {
        return Engine.random.nextInt();
    }
    
    public static int complementAngle(int rad)
    {
        return Engine.cos(Engine.ANGLE_90 - rad);
    }
    
    public static int clampPair(int n1, int n2)
    {
        return Engine.clampPair(n1, n2);
    }
    
    /**
     * Moves startAngle a fifth of the shorter arc toward endAngle. The arc is measured from the
     * smaller angle, and the 0.8 weight used when start is larger makes both orders land on the
     * same point. Example: start 1000 and end 15000 give an arc of 16384 - 14000 = 2384 taken
     * backwards; 2384 * 3277 rounds to 477, so the result is 1000 - 477 = 523.
     */
    static int lerpAngle(int startAngle, int endAngle, int fraction)
    {
        int firstAngle, secondAngle;
        if(startAngle < endAngle)
        {
            firstAngle = startAngle;
        }
        else
        {
            firstAngle = endAngle;
        }
        
        if(startAngle > endAngle)
        {
            secondAngle = startAngle;
        }
        else
        {
            secondAngle = endAngle;
        }
        
        int angleDiff = secondAngle - firstAngle;
        int sign;
        
        if(angleDiff > HALF_CIRCLE)
        {
            angleDiff = FULL_CIRCLE - angleDiff;
            sign = -1;
        }
        else
        {
            sign = 1;
        }
        
        // weight 0.8 when startAngle is the larger angle, else 0.2
        int weight = startAngle == secondAngle ? 13107 : 3277;
        
        angleDiff = (int)(((long)angleDiff * weight + 8192L) >> SHIFT_BITS) * sign + firstAngle;
        angleDiff = wrapAngle(angleDiff);
        
        return angleDiff;
    }
    
    static void scaleVector(int[] vec, int scale)
    {
        // Unlike normalizeVector, these products are shifted without the 8192 rounding term, so
        // they round toward negative infinity.
        int x = (int)(((long)vec[0] * scale) >> SHIFT_BITS);
        vec[0] = x;
        x = (int)(((long)vec[1] * scale) >> SHIFT_BITS);
        vec[1] = x;
    }
    
    // Sets both components
    static void setVector(int[] vec, int x, int y)
    {
        vec[0] = x;
        vec[1] = y;
    }
    
    // Copies src into dest
    static void copyVector(int[] dest, int[] src)
    {
        dest[0] = src[0];
        dest[1] = src[1];
    }
    
    // Returns a new array copying the input
    static int[] cloneVector(int[] src)
    {
        return new int[]{ src[0], src[1] };
    }
    
    public static int toFixedAngle(int uintAngle)
    {
        // Returns Engine.sqrt of the argument unchanged.
        return Engine.sqrt( uintAngle);
    }
    
    static int angleDistance(int angle1, int angle2)
    {
        // wrapAngle already limits the difference to plus or minus HALF_CIRCLE, so the result is
        // signed: angle1 100 and angle2 16000 give -15900, which wraps to 484.
        int diff = wrapAngle(angle1 - angle2);
        
        if(diff > HALF_CIRCLE)
        {
            diff = FULL_CIRCLE - diff;
        }
        
        return diff;
    }
    
    /**
     * Moves a toward b by alpha along the shorter arc, where TRIG_ONE is the whole way. When a is
     * the larger angle, the weight is TRIG_ONE - alpha, measured from the smaller angle. Example:
     * a 3000, b 1000 and alpha 4096 give (12288 * 2000 + 8192) >> 14 = 1500, so the result is 1000
     * + 1500 = 2500, a quarter of the way from a.
     */
    static int lerpAlpha(int a, int b, int alpha)
    {
        int min, max;
        if(a < b)
        {
            min = a;
        }
        else
        {
            min = b;
        }
        
        if(a > b)
        {
            max = a;
        }
        else
        {
            max = b;
        }
        
        int cc = 1;
        int diff = max - min;
        
        if(diff > HALF_CIRCLE)
        {
            diff = FULL_CIRCLE - diff;
            cc = -1;
        }
        
        int result;
        if(a == max)
        {
            result = (int)(((long)(TRIG_ONE - alpha) * diff + 8192L) >> SHIFT_BITS);
        }
        else
        {
            result = (int)(((long)alpha * diff + 8192L) >> SHIFT_BITS);
        }
        
        result = result * cc + min;
        result = wrapAngle(result);
        
        return result;
    }
    
    static int vectorAngle(int[] vec)
    {
        // Returns Engine.length of the two components.
        return Engine.length(vec[0], vec[1]);
    }
    
    static void divideVector(int[] vec, int scalar)
    {
        // Shifting left by 28, dividing, then shifting right by 14 gives (v << 14) / scalar as a
        // fixed-point quotient. vec[0] 16384 with scalar 32768 (1.0 / 2.0) gives 8192. A scalar of
        // 0 throws ArithmeticException.
        long temp = ((long)vec[0] << (SHIFT_BITS * 2)) / scalar;
        int result = (int)(temp >> SHIFT_BITS);
        vec[0] = result;
        temp = ((long)vec[1] << (SHIFT_BITS * 2)) / scalar;
        result = (int)(temp >> SHIFT_BITS);
        vec[1] = result;
    }
    
    static void addVector(int[] target, int[] source)
    {
        int sum = target[0] + source[0];
        target[0] = sum;
        sum = target[1] + source[1];
        target[1] = sum;
    }
    
    static int clampAngle(int angle)
    {
        return Engine.randomInt(0, angle);
    }
    
    static int constantAngle(int angle1, int angle2)
    {
        // Both arguments are ignored; the result comes from Engine.randomInt(0, 2).
        return Engine.randomInt(0, 2);
    }
    
    /**
     * Moves about 200/1024, roughly a fifth, of the remaining distance per call, and at least one
     * unit, so target is reached without overshoot; speed is not used. From 0 toward 100 the step
     * is 20000 >> 10 = 19. Toward 3 the shift gives 0, and the step is forced to 1. diff * 200 is
     * an int product, so differences beyond about 10.7 million overflow.
     */
    static int stepToward(int current, int target, int speed)
    {
        int diff = target - current;
        int step = diff * 20 * 10 >> 10;
        
        if(step == 0 && current != target)
        {
            if(diff < 0)
            {
                step = -1;
            }
            else
            {
                step = 1;
            }
        }
        
        return current + step;
    }
    
    /**
     * Each square is truncated before summing, so the result can be a unit below squaredLength,
     * which shifts once after adding. Both functions cap at Integer.MAX_VALUE instead of wrapping.
     */
    static int vectorLengthSquared(int[] vec)
    {
        int x = vec[0];
        int y = vec[1];
        long result = ((long)y * y >> SHIFT_BITS) + ((long)x * x >> SHIFT_BITS);
        if(result > 2147483647L)
        {
            result = 2147483647L;
        }
        return (int)result;
    }
    
    static void subtractVector(int[] a, int[] b)
    {
        a[0] -= b[0];
        a[1] -= b[1];
    }
    
    /**
     * Adds or subtracts FULL_CIRCLE until the magnitude is at most HALF_CIRCLE, so 10000 becomes
     * -6384. Each pass moves one turn, so very large inputs loop many times.
     */
    private static int wrapAngle(int angle)
    {
        int sign = 1;
        
        while((angle < 0 ? -angle : angle) > HALF_CIRCLE)
        {
            if(angle < 0)
            {
                sign = -1;
            }
            else
            {
                sign = 1;
            }

            angle += sign * -1 * FULL_CIRCLE;
        }
        
        return angle;
    }
    
    static int dotProduct(int[] a, int[] b)
    {
        // Each product is truncated, not rounded, before the two are added.
        int dot = (int)((long)a[0] * b[0] >> SHIFT_BITS) + (int)((long)a[1] * b[1] >> SHIFT_BITS);
        return dot;
    }
    
    /**
     * The loop halves both components until each magnitude is at most 32767, which keeps the
     * direction and bounds the input to Engine.length. The reciprocal is (2^29 / length + 1) >> 1.
     * From (49152, 65536), two halvings give (12288, 16384); if the length is 20480, the
     * reciprocal is 13107 and the vector becomes (9830, 13107). A zero length gives the zero
     * vector instead of dividing.
     */
    static void normalizeVector(int[] vec)
    {
        int x;
        int y;
        do
        {
            x = vec[0];
            if(x < 0)
            {
                x = -x;
            }
            
            if(x <= 32767)
            {
                y = vec[1];
                if(y < 0)
                {
                    y = -y;
                }
                if(y <= 32767)
                {
                    break;
                }
            }
            
            // halve until both components fit in 16 bits
            vec[0] = vec[0] >> 1;
            x = vec[1] >> 1;
            vec[1] = x;
        } while(true);
        
        int angle = vectorAngle(vec);
        if(angle != 0)
        {
            long temp = 536870912L / angle + 1L;
            angle = (int)temp >> 1;
            int scaled = (int)(((long)vec[0] * angle + 8192L) >> SHIFT_BITS);
            vec[0] = scaled;
            scaled = (int)(((long)vec[1] * angle + 8192L) >> SHIFT_BITS);
            vec[1] = scaled;
        }
        else
        {
            vec[0] = 0;
            vec[1] = 0;
        }
    }
    
    static int[] makeVector(int x, int y)
    {
        return new int[]{ x, y };
    }
    
    static int squaredLength(int x, int y)
    {
        long result = ((long)x * x + (long)y * y) >> SHIFT_BITS;
        if(result > Integer.MAX_VALUE)
        {
            result = Integer.MAX_VALUE;
        }
        return (int)result;
    }
    
    static int crossProduct(int[] a, int[] b)
    {
        // Computes a[0]*b[1] - a[1]*b[0], rounding each product separately.
        int cross = (int)((long)a[0] * b[1] + 8192L >> SHIFT_BITS) - (int)((long)a[1] * b[0] + 8192L >> SHIFT_BITS);
        return cross;
    }
    
    static void rotateVector90(int[] vec)
    {
        // Turns (x, y) into (-y, x), so (16384, 0) becomes (0, 16384).
        int temp = vec[0];
        vec[0] = -vec[1];
        vec[1] = temp;
    }
}
