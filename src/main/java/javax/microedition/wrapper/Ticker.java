package javax.microedition.wrapper;

/**
 * Scrolling text of a screen; TextBox only receives it and drops it.
 */
public class Ticker {
    public final String text;

    public Ticker(String text) {
        this.text = text;
    }
}
