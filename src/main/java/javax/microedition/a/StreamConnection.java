package javax.microedition.a;

/**
 * This interface describes a stream-oriented connection,
 * combining the functionality of the InputConnection
 * and the OutputConnection interfaces.
 */
public abstract interface StreamConnection extends InputConnection, OutputConnection {
}
