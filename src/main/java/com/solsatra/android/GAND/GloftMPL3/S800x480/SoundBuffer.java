/*
 * A plain holder whose constructor starts maxA, maxB and maxC at Integer.MIN_VALUE (0x80000000),
 * allocates a 2048-int data array and sets the four step fields to 1; openResource ignores
 * providerClass and forwards path to AndroidWrapper.
 */
package com.solsatra.android.GAND.GloftMPL3.S800x480;

import com.solsatra.android.wrapper.AndroidWrapper;
import java.io.InputStream;

final class SoundBuffer {

    public SoundBuffer() {
        maxC = 0x80000000;
        maxB = 0x80000000;
        maxA = 0x80000000;
        data = new int[2048];
        steps = 1;
        stepE = 1;
        stepD = 1;
        stepC = 1;
    }

    public static final InputStream openResource(Class providerClass, String path)
    {
      return AndroidWrapper.openResource(path);
    }

    int maxA;
    int maxB;
    int maxC;
    int[] data;
    int stepC;
    int stepE;
    int stepD;
    int steps;
}
