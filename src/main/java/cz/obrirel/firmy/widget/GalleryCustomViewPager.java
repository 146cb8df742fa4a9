package cz.obrirel.firmy.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * Pager of the full-screen gallery. A plain ViewPager, so its adapter is set directly; its pages
 * are zoomable GalleryImageViews, which keep a drag while they can still move the image.
 */
public class GalleryCustomViewPager extends ViewPager {

	public GalleryCustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
