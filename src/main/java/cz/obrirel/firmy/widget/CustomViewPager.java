/*
 * Counts a touch on the pager as a click when the finger lifts less than 6 pixels from where it
 * went down on both axes, and then passes the current page index to the registered listener. Every
 * event still goes to the superclass first, and the method always returns true.
 */
package cz.obrirel.firmy.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import cz.telsavan.widget.AnuViewPager;

/**
 * View pager
 * 
 * For handle onClick event
 * 
 */
public class CustomViewPager extends AnuViewPager {

	private ViewPagerOnClickListener mListener;

	private int mX;
	private int mY;

	public CustomViewPager(Context context) {
		super(context);
	}

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean onTouchEvent(MotionEvent ev) {
		super.onTouchEvent(ev);

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mX = (int) ev.getX();
			mY = (int) ev.getY();

			break;
		case MotionEvent.ACTION_UP:
			// For example, a touch down at (100,200) and up at (104,195) gives differences of 4
			// and 5, which is a click; lifting at (106,200) is not.
			if (Math.abs(mX - (int) ev.getX()) < 6 && Math.abs(mY - (int) ev.getY()) < 6) {
				mListener.onItemClick(getCurrentItem());

				mX = 0;
				mY = 0;
			}
			break;
		}

		return true;
	}

	public void setOnClickListener(ViewPagerOnClickListener listener) {
		mListener = listener;
	}

	public interface ViewPagerOnClickListener {
		public void onItemClick(int position);
	}

}
