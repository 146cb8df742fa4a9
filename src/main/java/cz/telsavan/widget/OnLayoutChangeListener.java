/*
 * Receives the view and its edges after a LayoutChangable view lays out.
 */
package cz.telsavan.widget;

import android.view.View;

/**
 * The OnLayoutChangeListener interface.
 * 
 */
public interface OnLayoutChangeListener {
    void onLayoutChanged(View view, boolean changed, int l, int t, int r, int b);
}
