package javax.microedition.sound;

/**
 * Base interface of the controls that a Player may offer.
 */
public interface Control {
}
