/*
 * ImageView that calls a registered listener whenever a non-null drawable is set. Null drawables,
 * and calls made with no listener set, only reach the normal ImageView behaviour. The callback
 * runs before the superclass stores the drawable, so the new image is not yet applied when the
 * listener runs.
 */
package cz.obrirel.firmy.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 
 * Listener is calling when is set image to ImageView
 * 
 */
public class DetailMapImageView extends ImageView {

	public DetailMapImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public DetailMapImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetailMapImageView(Context context) {
		super(context);
	}

	private OnSetImageDrawableListener mListener;

	
	@Override
	public void setImageDrawable(Drawable drawable) {

		if (mListener != null && drawable != null) {
			mListener.onSetImageDrawable();
		}

		super.setImageDrawable(drawable);
	}

	public void setOnSetImageDrawable(OnSetImageDrawableListener listener) {
		mListener = listener;
	}

	public interface OnSetImageDrawableListener {

		/**
		 * Called when is set image to ImageView
		 */
		public void onSetImageDrawable();
	}
}
