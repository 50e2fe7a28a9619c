/*
 * Quaternions in 14-bit fixed point, where 16384 stands for one, created from random angles or an
 * axis and angle, combined by multiplication and converted to Matrix3. Every product is widened to
 * long, has 8192 added and is shifted right 14, rounding to nearest. multiply returns a fresh
 * product while multiplyBy overwrites this and renormalizes, and toMatrix reads the fields without
 * changing them.
 */
package com.solsatra.android.GAND.GloftMPL3.S800x480;

import com.solsatra.android.wrapper.AndroidWrapper;
import java.io.InputStream;

final class Quaternion
{
  /**
   * toMatrix never squares z, and z = 16384 with w, x and y at 0 makes every product zero and
   * leaves 16384 on the diagonal, the identity matrix, so z acts as the scalar part; fromAxisAngle
   * also puts its plain trig value in z.
   */
  public int w, x, y, z;

  public Quaternion(int w, int x, int y, int z)
  {
    this.w = w;
    this.x = x;
    this.y = y;
    this.z = z;
  }

  /**
   * Copies the four ints, so later changes to either object leave the other alone.
   */
  public Quaternion(Quaternion quaternion)
  {
    this.w = quaternion.w;
    this.x = quaternion.x;
    this.y = quaternion.y;
    this.z = quaternion.z;
  }

  public static Quaternion random()
  {
    // random angles mapped through the trig table, then scaled to unit length
    int a, b, c, d, radius, trigB;
    a = Engine.randomRange(0, FixedVectorMath.FULL_CIRCLE);
    b = Engine.randomRange(-FixedVectorMath.QUARTER_CIRCLE, FixedVectorMath.QUARTER_CIRCLE);
    trigB = Engine.lookupTrig(b);
    // w gets the b lookup times the lookup at trigFull - a, x the b lookup times the lookup at a,
    // and y the lookup at trigFull - b; z gets a raw random value from 0 to FULL_CIRCLE with no
    // lookup, and normalize then rescales all four.
    radius = (int) ((long) trigB * (long) Engine.lookupTrig(Engine.trigFull - a) + 8192L >> 14);
    c = (int) ((long) trigB * (long) Engine.lookupTrig(a) + 8192L >> 14);
    d = Engine.lookupTrig(Engine.trigFull - b);
    Quaternion q = new Quaternion(radius, c, d, Engine.randomRange(0, FixedVectorMath.FULL_CIRCLE));
    q.normalize();
    return q;
  }

  public static Quaternion fromAxisAngle(int xAxis, int yAxis, int zAxis, int angle)
  {
    int w, x, y, z, halfAngle;

    // Half the angle feeds the lookups, as rotation quaternions use half-angle terms.
    halfAngle = angle >> 1;

    w = Engine.lookupTrig(Engine.trigFull - halfAngle);
    x = (int)(((long)xAxis * (long)w + 8192L) >> 14);
    y = (int)(((long)yAxis * (long)w + 8192L) >> 14);
    z = (int)(((long)zAxis * (long)w + 8192L) >> 14);
    w = Engine.lookupTrig(halfAngle);

    // Values are passed as (x, y, z, w), so the constructor stores the scaled xAxis in field w,
    // yAxis in x, zAxis in y and the halfAngle lookup in z; the axis is not normalized here.
    return new Quaternion(x, y, z, w);
  }

  public static Quaternion multiply(Quaternion a, Quaternion b)
  {
    int xa, xb, wa, wb, ya, yb, za, zb, sumA, sumB, diffA, diffB, crossA, crossB, mixA, mixB;
    int sumProduct, diffProduct, crossProduct, mixProduct;

    // Factored product: these sums and differences feed eight rounded multiplications instead of
    // sixteen, and the four correction terms are combined and halved with >> 1, so each rounding
    // can move a component by about one unit.
    xa = a.z + a.w;
    xb = b.z + b.w;
    wa = a.y - a.x;
    wb = b.x - b.y;
    ya = a.z - a.w;
    yb = b.x + b.y;
    za = a.x + a.y;
    zb = b.z - b.w;
    sumA = a.w + a.y;
    sumB = b.w + b.x;
    diffA = a.w - a.y;
    diffB = b.w - b.x;
    crossA = a.z + a.x;
    crossB = b.z - b.y;
    mixA = a.z - a.x;
    mixB = b.z + b.y;

    sumProduct = (int)(((long)sumA * (long)sumB + 8192L) >> 14);
    diffProduct = (int)(((long)diffA * (long)diffB + 8192L) >> 14);
    crossProduct = (int)(((long)crossA * (long)crossB + 8192L) >> 14);
    mixProduct = (int)(((long)mixA * (long)mixB + 8192L) >> 14);

    // Unlike multiplyBy, the result is not renormalized, so rounding drift builds up over repeated
    // calls.
    return new Quaternion(
        (int)(((long)xa * (long)xb + 8192L) >> 14)
            - (sumProduct + diffProduct + crossProduct + mixProduct >> 1),
        (int)(((long)ya * (long)yb + 8192L) >> 14)
            + (sumProduct - diffProduct + crossProduct - mixProduct >> 1),
        (int)(((long)za * (long)zb + 8192L) >> 14)
            + (sumProduct - diffProduct - crossProduct + mixProduct >> 1),
        (int)(((long)wa * (long)wb + 8192L) >> 14)
            + (-sumProduct - diffProduct + crossProduct + mixProduct >> 1));
  }

  public final Quaternion multiplyBy(Quaternion b)
  {
    int xa, xb, wa, wb, ya, yb, za, zb, sumA, sumB, diffA, diffB, crossA, crossB, mixA, mixB;
    int sumProduct, diffProduct, crossProduct, mixProduct;

    // All inputs, including this object's fields, are read into locals before any field is
    // written, so b may be this itself and assigning w first does not alter the inputs of x, y or
    // z.
    xa = z + w;
    xb = b.z + b.w;
    wa = y - x;
    wb = b.x - b.y;
    ya = z - w;
    yb = b.x + b.y;
    za = x + y;
    zb = b.z - b.w;
    sumA = w + y;
    sumB = b.w + b.x;
    diffA = w - y;
    diffB = b.w - b.x;
    crossA = z + x;
    crossB = b.z - b.y;
    mixA = z - x;
    mixB = b.z + b.y;

    sumProduct = (int)(((long)sumA * (long)sumB + 8192L) >> 14);
    diffProduct = (int)(((long)diffA * (long)diffB + 8192L) >> 14);
    crossProduct = (int)(((long)crossA * (long)crossB + 8192L) >> 14);
    mixProduct = (int)(((long)mixA * (long)mixB + 8192L) >> 14);

    w = (int)(((long)xa * (long)xb + 8192L) >> 14)
            - (sumProduct + diffProduct + crossProduct + mixProduct >> 1);
    x = (int)(((long)ya * (long)yb + 8192L) >> 14)
            + (sumProduct - diffProduct + crossProduct - mixProduct >> 1);
    y = (int)(((long)za * (long)zb + 8192L) >> 14)
            + (sumProduct - diffProduct - crossProduct + mixProduct >> 1);
    z = (int)(((long)wa * (long)wb + 8192L) >> 14)
            + (-sumProduct - diffProduct + crossProduct + mixProduct >> 1);
    
    // Renormalizing after every in-place product keeps rounding drift from changing the length
    // across repeated calls.
    normalize();
    
    return this;
  }

  public final Matrix3 toMatrix()
  {
    int ww, wx, wy, wz, xx, xy, xz, yy, yz;

    // Each product is rounded once and then doubled, so a matrix entry can be off by about two
    // units.
    ww = (int) ((long) w * (long) w + 8192L >> 14);
    wx = (int) ((long) w * (long) x + 8192L >> 14);
    wy = (int) ((long) w * (long) y + 8192L >> 14);
    wz = (int) ((long) w * (long) z + 8192L >> 14);
    xx = (int) ((long) x * (long) x + 8192L >> 14);
    xy = (int) ((long) x * (long) y + 8192L >> 14);
    xz = (int) ((long) x * (long) z + 8192L >> 14);
    yy = (int) ((long) y * (long) y + 8192L >> 14);
    yz = (int) ((long) y * (long) z + 8192L >> 14);

    return new Matrix3(
        16384 - 2 * (xx + yy), 2 * (wx - yz), 2 * (wy + xz),
        2 * (wx + yz), 16384 - 2 * (ww + yy), 2 * (xy - wz),
        2 * (wy - xz), 2 * (xy + wz), 16384 - 2 * (ww + xx));
  }

  public final int normalize()
  {
    // Each square is rounded on its own before summing, so very small components can contribute
    // zero.
    int a = (int) ((long) w * (long) w + 8192L >> 14);
    int b = a + (int) ((long) x * (long) x + 8192L >> 14);
    int c = b + (int) ((long) y * (long) y + 8192L >> 14);
    int d = c + (int) ((long) z * (long) z + 8192L >> 14);
    // The value returned at the end is this result from Engine.fixedSqrt, taken before scaling.
    d = Engine.fixedSqrt(d);
    // fixed-point reciprocal of the length, rounded
    a = (int) (536870912L / (long) d + 1L) >> 1;
    w = (int) ((long) w * a + 8192L >> 14);
    x = (int) ((long) x * a + 8192L >> 14);
    y = (int) ((long) y * a + 8192L >> 14);
    z = (int) ((long) z * a + 8192L >> 14);
    return d;
  }

  public final String toString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("[");
    sb.append(Engine.formatFixed(w, 10));
    sb.append(", ");
    sb.append(Engine.formatFixed(x, 10));
    sb.append(", ");
    sb.append(Engine.formatFixed(y, 10));
    sb.append(", ");
    sb.append(Engine.formatFixed(z, 10));
    sb.append("]");
    return sb.toString();
  }

  /**
   * providerClass is ignored; the result depends only on path.
   */
  public static final InputStream openResource(Class providerClass, String path)
  {
    return AndroidWrapper.openResource(path);
  }
}
