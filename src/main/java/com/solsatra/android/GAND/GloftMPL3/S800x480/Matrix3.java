/*
 * A 3x3 int matrix in nine public fields, filled by Quaternion.toMatrix in 14-bit fixed point
 * where 16384 is one, plus a text dump and a resource opener.
 */
package com.solsatra.android.GAND.GloftMPL3.S800x480;

import com.solsatra.android.wrapper.AndroidWrapper;
import java.io.InputStream;

final class Matrix3
{
  /**
   * Named row then column: m12 is row 1, column 2; toString prints m00, m01, m02 as the first
   * bracketed row.
   */
  public int m00, m01, m02, m10, m11, m12, m20, m21, m22;

  public Matrix3(int m00, int m01, int m02, 
          int m10, int m11, int m12,
          int m20, int m21, int m22)
  {
      this.m00 = m00;
      this.m01 = m01;
      this.m02 = m02;
      this.m10 = m10;
      this.m11 = m11;
      this.m12 = m12;
      this.m20 = m20;
      this.m21 = m21;
      this.m22 = m22;
  }

  public final String toString()
  {
      // Each entry goes through Engine.formatFixed with argument 10; every row but the last ends
      // with a newline.
      StringBuffer sb = new StringBuffer();
      sb.append("[");
      sb.append(Engine.formatFixed(m00, 10)); sb.append(" ");
      sb.append(Engine.formatFixed(m01, 10)); sb.append(" ");
      sb.append(Engine.formatFixed(m02, 10)); sb.append("]\n");
      sb.append("[");
      sb.append(Engine.formatFixed(m10, 10)); sb.append(" ");
      sb.append(Engine.formatFixed(m11, 10)); sb.append(" ");
      sb.append(Engine.formatFixed(m12, 10)); sb.append("]\n");
      sb.append("[");
      sb.append(Engine.formatFixed(m20, 10)); sb.append(" ");
      sb.append(Engine.formatFixed(m21, 10)); sb.append(" ");
      sb.append(Engine.formatFixed(m22, 10)); sb.append("]");
      return sb.toString();
  }

  public static final InputStream openResource(Class providerClass, String path)
  {
    // providerClass is ignored; only path reaches AndroidWrapper.
    return AndroidWrapper.openResource(path);
  }
}
