/*
 * Holds a 3×3 int matrix in nine public, mutable fields named by row then column, and renders it
 * as text. The constructor takes the entries in row order and stores them unchanged.
 */
package com.solsatra.android.GAND.GloftMPL3.S400x240;

import com.solsatra.android.wrapper.AndroidWrapper;
import java.io.InputStream;

final class Matrix3
{
    /**
     * toString reads these values as fixed point through GameEngine.formatFixed; nothing here
     * rescales them.
     */
    public int m00;
    public int m01;
    public int m02;
    public int m10;
    public int m11;
    public int m12;
    public int m20;
    public int m21;
    public int m22;
    
    /**
     * Passes only the resource name to AndroidWrapper; the class argument is ignored.
     */
    public static final InputStream openResource(final Class clazz, final String s) {
        return AndroidWrapper.openResource(s);
    }
    
    /**
     * Arguments go row by row: m00, m01 and m02 form the first row, m10 to m12 the second, m20 to
     * m22 the third.
     */
    public Matrix3(final int m00, final int m01, final int m02, final int m10, final int m11, final int m12, final int m20, final int m21, final int m22) {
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
    
    /**
     * Builds three lines, each "[a b c]". Entries are formatted with GameEngine.formatFixed(value,
     * 10) and separated by single spaces, and the last line has no trailing newline.
     */
    @Override
    public final String toString() {
        return new StringBuffer().append("[").append(GameEngine.formatFixed(this.m00, 10)).append(" ").append(GameEngine.formatFixed(this.m01, 10)).append(" ").append(GameEngine.formatFixed(this.m02, 10)).append("]\n").append("[").append(GameEngine.formatFixed(this.m10, 10)).append(" ").append(GameEngine.formatFixed(this.m11, 10)).append(" ").append(GameEngine.formatFixed(this.m12, 10)).append("]\n").append("[").append(GameEngine.formatFixed(this.m20, 10)).append(" ").append(GameEngine.formatFixed(this.m21, 10)).append(" ").append(GameEngine.formatFixed(this.m22, 10)).append("]").toString();
    }
}
