package javax.microedition.f;

/**
 * The server certificate that SecurityInfo hands out; no connection here is secured, so nothing
 * reads it.
 */
public interface a {
}
