/*
 * Runnable that puts on the display's activity whichever displayable is current when it runs, not
 * when it was built, and records it as the activity's current one.
 */
package javax.microedition.wrapper;

class ContentViewTask implements Runnable {
    ContentViewTask(Display display) {
        this.display = display;
    }
    
    final Display display;
    
    @Override
    public void run() {
	display.activity.setContentView(Display.current.view);
	display.activity.current = Display.current;
    }
}
