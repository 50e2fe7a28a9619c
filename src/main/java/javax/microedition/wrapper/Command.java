package javax.microedition.wrapper;

/**
 * A screen command; the label, type and priority stay as given.
 */
public class Command {
    public final String label;
    public final int type;
    public final int priority;

    public Command(String label, int type, int priority) {
        this.label = label;
        this.type = type;
        this.priority = priority;
    }
}
