/*
 * Callback contract that receives a command together with the screen it applies to.
 */
package javax.microedition.wrapper;

public interface ActionHandler {
    void handle(Command command, Displayable screen);
}
