/*
 * Lets a view accept a clip rectangle as left, top, right and bottom edges.
 */
package cz.telsavan.widget;

/**
 * The ClipableView interface.
 * 
 */
public interface ClipableView {
    void setClipRect(int left, int top, int right, int bottom);
}
