package cz.telsavan.widget;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.ShareActionProvider;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Share action provider of appcompat which can hide the button of the last used share target and
 * reports the chosen target with itself as the source.
 */
public class AnuShareActionProvider extends ShareActionProvider {

	private boolean mShowDefaultActivity = true;

	public AnuShareActionProvider(Context context) {
		super(context);
	}

	/**
	 * Takes effect for action views created after the call.
	 */
	public void setShowDefaultActivity(boolean showDefaultActivity) {
		mShowDefaultActivity = showDefaultActivity;
	}

	public void setOnShareTargetSelectedListener(final OnShareTargetSelectedListener listener) {
		super.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {

			@Override
			public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
				return listener.onShareTargetSelected(AnuShareActionProvider.this, intent);
			}
		});
	}

	@Override
	public View onCreateActionView() {
		View view = super.onCreateActionView();
		final View defaultButton = view.findViewById(R.id.default_activity_button);
		if (!mShowDefaultActivity && defaultButton != null) {
			defaultButton.setVisibility(View.GONE);
			// The chooser shows the button again whenever its data changes, so it is hidden again
			// after each layout.
			view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					if (defaultButton.getVisibility() != View.GONE) {
						defaultButton.setVisibility(View.GONE);
					}
				}
			});
		}
		return view;
	}

	public interface OnShareTargetSelectedListener {
		public boolean onShareTargetSelected(AnuShareActionProvider source, Intent intent);
	}
}
