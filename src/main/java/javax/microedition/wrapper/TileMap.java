package javax.microedition.wrapper;

/**
 * The lcdui Font, under the name its callers use; ChoiceGroup and StringItem only pass it on.
 */
public class TileMap {
}
