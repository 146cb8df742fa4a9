/*
 * Forwards each size change of the layout to one optional listener, after LinearLayout has handled
 * it itself.
 */
package cz.obrirel.firmy.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout which reports its size changes to a listener.
 */
public class CustomLinearLayout extends LinearLayout {

	private OnSizeChangedListener mListener;

	public CustomLinearLayout(Context context) {
		super(context);
	}

	public CustomLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mListener != null) {
			mListener.onSizeChanged(w, h, oldw, oldh);
		}
	}

	/**
	 * Only one listener is kept: a later call replaces it, and passing null stops the reports.
	 */
	public void setOnSizeChangedListener(OnSizeChangedListener listener) {
		mListener = listener;
	}

	public interface OnSizeChangedListener {
		public void onSizeChanged(int w, int h, int oldw, int oldh);
	}
}
