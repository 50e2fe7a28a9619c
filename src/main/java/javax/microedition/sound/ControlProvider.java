package javax.microedition.sound;

/**
 * Gives access to the controls of an object.
 */
public interface ControlProvider {
    /**
     * Gets control by type.
     *
     * @param controlType the control type
     * @return the control
     */
    public Control findControl(String controlType);

    /**
     * Gets supported controls.
     *
     * @return an array of supported controls
     */
    public Control[] listControls();

}
