package javax.microedition.wrapper;

/**
 * A list of string and image elements with a selection.
 */
public interface Choice {
    int size3();

    int append2(String string, Image image);

    int getSelectedFlags2(boolean[] flags);

    String getString2(int index);

    void insert2(int index, String string, Image image);

    void setFont2(int index, TileMap font);

    void setSelectedIndex2(int index, boolean selected);

    Image getImage2(int index);

    void deleteAll2();

    void set2(int index, String string, Image image);

    void setSelectedFlags2(boolean[] flags);

    void delete2(int index);

    int getFitPolicy2();

    boolean isSelected2(int index);

    void setFitPolicy2(int policy);

    TileMap getFont2(int index);

    int getSelectedIndex2();
}
