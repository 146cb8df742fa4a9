package cz.obrirel.firmy.widget;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import cz.telsavan.widget.AnuImageView;

/**
 * Zoomable page image of the gallery. The progress view is hidden once an image is set.
 */
public class GalleryImageView extends AnuImageView {

	private View mProgressView;

	public GalleryImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setProgressView(View progressView) {
		mProgressView = progressView;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		// Only a real image hides the progress; clearing the image keeps it.
		if (mProgressView != null && drawable != null) {
			mProgressView.setVisibility(View.GONE);
		}
		super.setImageDrawable(drawable);
	}

	@Override
	public boolean canScrollHorizontally(int direction) {
		// The pager swipes only when the zoomed image has no more to show on that side.
		Drawable d = getDrawable();
		if (d == null || getScaleType() != ScaleType.MATRIX) {
			return false;
		}
		RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		getImageMatrix().mapRect(rect);
		return direction < 0 ? rect.left < getPaddingLeft() - 1 : rect.right > getWidth() - getPaddingRight() + 1;
	}
}
