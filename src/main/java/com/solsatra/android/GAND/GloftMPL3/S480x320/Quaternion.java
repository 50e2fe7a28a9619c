/*
 * Holds a rotation as four ints in 14-bit fixed point, where 16384 is 1.0, and rounds every
 * product by adding 8192 before the right shift by 14. Quaternions come from random angles or an
 * axis and angle, are combined with multiply or multiplyInPlace, and become a Matrix3 through
 * toMatrix. In fromScaled and toMatrix, imagK plays the scalar part while real, imagI and imagJ
 * carry the axis. normalize rescales the fields to unit length, and multiplyInPlace calls it after
 * each product to limit rounding drift.
 */
package com.solsatra.android.GAND.GloftMPL3.S480x320;

import java.io.InputStream;

import com.solsatra.android.wrapper.AndroidWrapper;

final class Quaternion
{
    public int real;
    public int imagI;
    public int imagJ;
    public int imagK;
    
    public Quaternion(int w, int i, int j, int k)
    {
        real = w;
        imagI = i;
        imagJ = j;
        imagK = k;
    }
    
    public Quaternion(Quaternion q)
    {
        real = q.real;
        imagI = q.imagI;
        imagJ = q.imagJ;
        imagK = q.imagK;
    }
    
    // Builds a normalized quaternion from random angles
    public static Quaternion randomRotation()
    {
        // theta spans 0 to ONE and phi spans plus or minus QUARTER. w and i share the cosine of
        // phi as a factor, and k is an independent random value, so normalize at the end is what
        // brings the four values to unit length.
        int theta = GameEngine.randomInt(0, FixedMath.ONE);
        int phi = GameEngine.randomInt(-FixedMath.QUARTER, FixedMath.QUARTER);
        int cosPhi = GameEngine.cos(phi);
        
        int w = (int)(((long)cosPhi * GameEngine.cos(GameEngine.ANGLE_90 - theta) + 8192L) >> 14);
        int i = (int)(((long)cosPhi * GameEngine.cos(theta) + 8192L) >> 14);
        int j = GameEngine.cos(GameEngine.ANGLE_90 - phi);
        int k = GameEngine.randomInt(0, FixedMath.ONE);
        
        Quaternion result = new Quaternion(w, i, j, k);
        result.normalize();
        return result;
    }
    
    // Factory: from axis-angle representation
    public static Quaternion fromScaled(int ax, int ay, int az, int angle)
    {
        // The axis components are scaled by the cosine of ANGLE_90 minus half the angle and go
        // into real, imagI and imagJ, while the cosine of the half angle goes into imagK. Nothing
        // is normalized here, so the result's length depends on the axis passed in.
        int halfAngle = angle >> 1;
        int cosHalf = GameEngine.cos(GameEngine.ANGLE_90 - halfAngle);
        
        int w = (int)(((long)ax * cosHalf + 8192L) >> 14);
        int i = (int)(((long)ay * cosHalf + 8192L) >> 14);
        int j = (int)(((long)az * cosHalf + 8192L) >> 14);
        int k = GameEngine.cos(halfAngle);
        
        return new Quaternion(w, i, j, k);
    }
    
    /**
     * Uses eight rounded multiplications of component sums and differences instead of sixteen
     * single products, then combines them with halving shifts. The formula is not symmetric, so
     * swapping lhs and rhs changes the result, and unlike multiplyInPlace the result is not
     * normalized.
     */
    public static Quaternion multiply(Quaternion lhs, Quaternion rhs)
    {
        int term1 = (int)(((long)(rhs.imagK + rhs.real) * (lhs.imagK + lhs.real) + 8192L) >> 14);
        int term2 = (int)(((long)(rhs.imagI - rhs.imagJ) * (lhs.imagJ - lhs.imagI) + 8192L) >> 14);
        int term3 = (int)(((long)(rhs.imagI + rhs.imagJ) * (lhs.imagK - lhs.real) + 8192L) >> 14);
        int term4 = (int)(((long)(rhs.imagK - rhs.real) * (lhs.imagI + lhs.imagJ) + 8192L) >> 14);
        int term5 = (int)(((long)(rhs.real + rhs.imagI) * (lhs.real + lhs.imagJ) + 8192L) >> 14);
        int term6 = (int)(((long)(rhs.real - rhs.imagI) * (lhs.real - lhs.imagJ) + 8192L) >> 14);
        int term7 = (int)(((long)(rhs.imagK - rhs.imagJ) * (lhs.imagK + lhs.imagI) + 8192L) >> 14);
        int term8 = (int)(((long)(rhs.imagK + rhs.imagJ) * (lhs.imagK - lhs.imagI) + 8192L) >> 14);
        
        int resultW = term1 - ((term5 + term6 + term7 + term8) >> 1);
        int resultI = term3 + ((term5 - term6 + term7 - term8) >> 1);
        int resultJ = term4 + ((term5 - term6 - term7 + term8) >> 1);
        int resultK = term2 + ((-term5 - term6 + term7 + term8) >> 1);
        
        return new Quaternion(resultW, resultI, resultJ, resultK);
    }
    
    /**
     * The Class argument is not used; the stream comes from AndroidWrapper.openResource for the
     * given name.
     */
    public static final InputStream openResource(Class c, String name)
    {
        return AndroidWrapper.openResource(name);
    }
    
    // Multiplies this quaternion by another, in place
    public final Quaternion multiplyInPlace(Quaternion q)
    {
        // The current object takes the lhs role of multiply and q takes the rhs role. All eight
        // terms read the old fields before any field is overwritten, which is why the assignments
        // come last.
        int term1 = (int)(((long)(q.imagK + q.real) * (imagK + real) + 8192L) >> 14);
        int term2 = (int)(((long)(q.imagI - q.imagJ) * (imagJ - imagI) + 8192L) >> 14);
        int term3 = (int)(((long)(q.imagI + q.imagJ) * (imagK - real) + 8192L) >> 14);
        int term4 = (int)(((long)(q.imagK - q.real) * (imagI + imagJ) + 8192L) >> 14);
        int term5 = (int)(((long)(q.real + q.imagI) * (real + imagJ) + 8192L) >> 14);
        int term6 = (int)(((long)(q.real - q.imagI) * (real - imagJ) + 8192L) >> 14);
        int term7 = (int)(((long)(q.imagK - q.imagJ) * (imagK + imagI) + 8192L) >> 14);
        int term8 = (int)(((long)(q.imagK + q.imagJ) * (imagK - imagI) + 8192L) >> 14);
        
        real = term1 - ((term5 + term6 + term7 + term8) >> 1);
        imagI = ((term5 - term6 + term7 - term8) >> 1) + term3;
        imagJ = ((term5 - term6 - term7 + term8) >> 1) + term4;
        imagK = ((-term5 - term6 + term7 + term8) >> 1) + term2;
        
        // Renormalizing after every in-place product keeps repeated compositions near unit length
        // despite rounding; the returned norm is discarded.
        normalize();
        return this;
    }
    
    // Converts quaternion to 3x3 rotation matrix
    public final Matrix3 toMatrix()
    {
        // Each product is rounded once and reused across the nine entries. The diagonal is 16384
        // minus twice two squares, and the off-diagonals are doubled sums or differences. With
        // imagK at 16384 and the other fields 0, every product is 0, so the result is the identity
        // matrix.
        int wxSq = (int)(((long)real * real + 8192L) >> 14);
        int wyProd = (int)(((long)real * imagI + 8192L) >> 14);
        int wzProd = (int)(((long)real * imagJ + 8192L) >> 14);
        int wwProd = (int)(((long)real * imagK + 8192L) >> 14);
        int xxProd = (int)(((long)imagI * imagI + 8192L) >> 14);
        int xzProd = (int)(((long)imagI * imagJ + 8192L) >> 14);
        int xwProd = (int)(((long)imagI * imagK + 8192L) >> 14);
        int yySq = (int)(((long)imagJ * imagJ + 8192L) >> 14);
        int ywProd = (int)(((long)imagJ * imagK + 8192L) >> 14);
        
        return new Matrix3(
            (16384 - (xxProd + yySq) * 2), ((wyProd - ywProd) * 2), ((wzProd + xwProd) * 2),
            ((wyProd + ywProd) * 2), (16384 - (yySq + wxSq) * 2), ((xzProd - wwProd) * 2),
            ((wzProd - xwProd) * 2), ((wwProd + xzProd) * 2), (16384 - (wxSq + xxProd) * 2));
    }
    
    // Normalize quaternion and return original norm
    public final int normalize()
    {
        // Sums the four rounded squares and takes GameEngine.sqrt of the total. Then 2^29 divided
        // by that value, plus one and halved, gives its rounded reciprocal in 14-bit fixed point.
        // For a norm of 8192 (0.5), 536870912 / 8192 = 65536, and plus one and halved gives 32768
        // (2.0), so each field doubles. If the sqrt result is 0, the long division throws
        // ArithmeticException.
        int norm = (int)(((long)real * real + 8192L) >> 14) + (int)(((long)imagI * imagI + 8192L) >> 14) + (int)(((long)imagJ * imagJ + 8192L) >> 14) + (int)(((long)imagK * imagK + 8192L) >> 14);
        norm = GameEngine.sqrt(norm);

        int invNorm = (int)((1L << 29) / norm + 1L);
        invNorm >>= 1;
        
        real = (int)(((long)real * invNorm + 8192L) >> 14);
        imagI = (int)(((long)imagI * invNorm + 8192L) >> 14);
        imagJ = (int)(((long)imagJ * invNorm + 8192L) >> 14);
        imagK = (int)(((long)imagK * invNorm + 8192L) >> 14);
        
        return norm;
    }
    
    @Override
    public final String toString()
    {
        // Prints real, imagI, imagJ and imagK in square brackets, each passed through
        // GameEngine.formatFixed with 10 as its second argument.
        return new StringBuffer().append("[").append(GameEngine.formatFixed(real, 10)).append(", ").append(GameEngine.formatFixed(imagI, 10)).append(", ").append(GameEngine.formatFixed(imagJ, 10)).append(", ").append(GameEngine.formatFixed(imagK, 10)).append("]").toString();
    }
}
