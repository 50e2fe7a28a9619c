/*
 * Translates Android key events into canvas key calls. The menu and back keys map to fixed canvas
 * codes, and other keys pass through with their Android code only when GameCanvas.handleOtherKeys
 * is set. For each key, a down event with repeat count 0 gives keyPressed, a later down gives
 * keyRepeated, and an up gives keyReleased.
 */
package javax.microedition.wrapper;

import android.view.KeyEvent;

class KeyDispatcher implements KeyListener {
    KeyDispatcher(GameCanvas canvas) {
        this.canvas = canvas;
    }

    final GameCanvas canvas;
    
    @Override
    public boolean handleKey(KeyEvent nativeEvent) {
        // Menu and back return true even for actions other than down and up, which reach the
        // canvas as nothing.
        boolean b = true;
        int keyCode = nativeEvent.getKeyCode();
        if (KeyEvent.KEYCODE_MENU == keyCode) {
            int action = nativeEvent.getAction();
            // the menu key is reported to the canvas as key code -8
            if (KeyEvent.ACTION_DOWN == action) {
                // Tracking the down event lets Android recognise a long press of the menu key.
                nativeEvent.startTracking();
                if (nativeEvent.getRepeatCount() == 0) {
            	    canvas.keyPressed(-8);
                } else {
            	    canvas.keyRepeated(-8);
                }
            } else if (KeyEvent.ACTION_UP == action) {
        	canvas.keyReleased(-8);
            }
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            int action = nativeEvent.getAction();
            if (KeyEvent.ACTION_DOWN == action) {
                if (nativeEvent.getRepeatCount() == 0) {
            	    canvas.keyPressed(GameCanvas.backKeyCode);
                } else {
            	    canvas.keyRepeated(GameCanvas.backKeyCode);
                }
            } else if (KeyEvent.ACTION_UP == action) {
        	canvas.keyReleased(GameCanvas.backKeyCode);
            }
        } else {
            // other keys are forwarded when enabled but still reported as unhandled
            if (GameCanvas.handleOtherKeys) {
                int action = nativeEvent.getAction();
                if (KeyEvent.ACTION_DOWN == action) {
                    if (nativeEvent.getRepeatCount() == 0) {
                        canvas.keyPressed(keyCode);
                    } else {
                        canvas.keyRepeated(keyCode);
                    }
                } else if (KeyEvent.ACTION_UP == action) {
                    canvas.keyReleased(keyCode);
                }
            }
            b = false;
        }
        return b;
    }
}
