/*
 * Receives new and old scroll offsets; AnuWebView calls it on scroll changes.
 */
package cz.telsavan.widget;

public interface OnViewScrollListener {
	void onScrollChanged(int l, int t, int oldl, int oldt);
}
