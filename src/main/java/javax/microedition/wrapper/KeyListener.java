/*
 * Contract for consuming a native key event, returning whether it was handled.
 */
package javax.microedition.wrapper;

import android.view.KeyEvent;

interface KeyListener {
    boolean handleKey(KeyEvent keyevent);
}
