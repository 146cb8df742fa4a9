/*
 * Lets an object report and change whether it is selected.
 */
package cz.telsavan.widget;

public interface Selectable {

    boolean isSelected();

    void setSelected(boolean selected);

}
