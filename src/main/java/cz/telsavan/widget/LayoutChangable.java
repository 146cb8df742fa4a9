/*
 * Implemented by AnuViewPager, which calls onLayoutChanged after each layout pass.
 */
package cz.telsavan.widget;

/**
 * The LayoutChangable interface.
 * 
 */
public interface LayoutChangable {

    void setOnLayoutChangeListener(OnLayoutChangeListener onLayoutChangeListener);
    
    void onLayoutChanged(boolean changed, int l, int t, int r, int b);
}
