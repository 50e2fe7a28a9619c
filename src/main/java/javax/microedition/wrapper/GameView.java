/*
 * Android View that forwards drawing, touch, window-focus, size and key callbacks to the
 * Displayable it was built with, returning that screen's result where one is asked for. The two
 * static helpers pass hide and show notifications to a canvas, skipping a null one and warning
 * only when debug logging is on.
 */
package javax.microedition.wrapper;

import android.content.Context;
import android.graphics.Canvas;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.solsatra.android.wrapper.AndroidWrapper;

public class GameView extends View {
    public GameView(Context ctx, Displayable screen) {
        super(ctx);
        this.screen = screen;
    }
    
    private Displayable screen;
    
    public static void hideNotify(GameCanvas canvas) {
       if(canvas!=null)
    	{
    		canvas.hideNotify();
    	}
       else if (AndroidWrapper.debugLogging)
           Log.w ("AndroidView", "Trying to do hideNotify without canvas");
    }

    public static void showNotify(GameCanvas canvas) {
    	if(canvas!= null)
    	{
    		canvas.showNotify();
    	}
    	else if (AndroidWrapper.debugLogging)
            Log.w ("AndroidView", "Trying to do showNotify without canvas");
    }
    
    /**
     * Not an override of View.onSizeChanged; the size reaches the screen only when another caller
     * invokes this.
     */
    public void sizeChanged(int width, int height) {
        screen.onSizeChanged(width, height);
    }
    
    public boolean handleKeyEvent(KeyEvent nativeEvent) {
        boolean b = screen.onKeyEvent(nativeEvent);
        return b;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
	screen.onDraw(canvas);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent nativeEvent) {
        boolean b = screen.onTouchEvent(nativeEvent);
	return b;
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
	screen.onWindowFocusChanged(hasFocus);
    }
}
