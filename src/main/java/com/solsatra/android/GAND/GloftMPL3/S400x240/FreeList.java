/*
 * Keeps four doubly linked lists of FreeList nodes whose heads sit in one shared static array, and
 * can empty them all; a node's index records which list it is on, and is -1 once it is unlinked.
 * openResource only forwards the name to AndroidWrapper and does not use the class.
 */
package com.solsatra.android.GAND.GloftMPL3.S400x240;

import com.solsatra.android.wrapper.AndroidWrapper;
import java.io.InputStream;

final class FreeList {

    private static FreeList[] heads = new FreeList[4];
    private FreeList next;
    private FreeList prev;
    private int index = -1;

    public static final InputStream openResource(final Class cls, final String name) {
        return AndroidWrapper.openResource(name);
    }

    static void unlinkAll() {
        for (int i = 0; i < 4; i++) {
            // Each pass unlinks the current head, so the loop ends once list i is empty; this
            // relies on the head's index naming list i.
            while (heads[i] != null) {
                FreeList node = heads[i];
                if (node.prev != null) {
                    node.prev.next = node.next;
                } else {
                    heads[node.index] = node.next;
                }
                if (node.next != null) {
                    node.next.prev = node.prev;
                }
                node.index = -1;
                node.next = null;
                node.prev = null;
            }
        }
    }
}
