/*
 * Abstract Displayable with no members of its own, extended by Form and TextBox.
 */
package javax.microedition.wrapper;

public abstract class Item extends Displayable {
}
