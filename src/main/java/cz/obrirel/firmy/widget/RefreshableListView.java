/*
 * ListView with a pull-to-refresh header placed above the rows. The header is hidden by a negative
 * top margin equal to its height, and mRefreshHeaderOffset counts how many of its pixels are
 * shown. When the list is at its top and the finger has pulled down past a threshold, touch moves
 * change that offset instead of scrolling the list, and the listener receives the pulled fraction.
 * On release, checkRefreshableHeaderState slides the header away and calls refresh only if it was
 * fully pulled. Subclasses must set mHeaderLayout and then call init, because these constructors
 * do not.
 */
package cz.obrirel.firmy.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import cz.obrirel.firmy.R;

public class RefreshableListView extends ListView {
	private enum ScrollMode {
		SM_Extended, SM_Own;
	}

	/**
	 * In density-independent pixels; init converts it, so a density of 2.0 gives 80 px.
	 */
	private static final int PULL_TO_REFRESH_TRASHOLD = 40;

	private LinearLayout mRefreshHeaderContainer;
	protected View mRefreshHeaderView;
	/**
	 * Ranges from 0 (hidden) to mRefreshHeaderHeight (fully shown) while the header is pulled.
	 */
	protected int mRefreshHeaderOffset = 0;
	protected int mHeaderLayout = R.layout.layout_refresh_header;

	/**
	 * Zero until the first onLayout measures the header; onLayout uses the zero value as its
	 * trigger.
	 */
	private int mRefreshHeaderHeight;
	private float mPullToRefreshTrashhold;

	private ScrollMode mScrollMode = ScrollMode.SM_Extended;

	private float mScrollY = 0;

	private boolean mTopPosition = true;

	private float mTouchStartY = 0;

	public interface OnRefreshListListener {
		void onRefresh();

		void onPullToRefresh(float pullOffsetPercent);
	}

	protected boolean mTouchEventAvailable = false;

	private OnRefreshListListener mOnRefreshListListener;

	public RefreshableListView(Context context) {
		super(context);
	}

	public RefreshableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RefreshableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Must run before the first layout or touch, because the header fields it fills are used there
	 * without checks.
	 */
	protected void init(Context context) {
		final LayoutInflater inflater = (android.view.LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final float scale = getResources().getDisplayMetrics().density;
		mPullToRefreshTrashhold = PULL_TO_REFRESH_TRASHOLD * scale;
		mRefreshHeaderContainer = new LinearLayout(context);
		mRefreshHeaderView = inflater.inflate(mHeaderLayout, null);
		mRefreshHeaderView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mRefreshHeaderContainer.addView(mRefreshHeaderView);
		addHeaderView(mRefreshHeaderContainer);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:

			mScrollY = ev.getY();
			mTouchStartY = mScrollY;
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			checkRefreshableHeaderState();
			mScrollMode = ScrollMode.SM_Extended;
			// Resets the top flag on release, since a move that finds the list scrolled sets it to
			// false for the rest of the gesture.
			mTopPosition = true;
			setVerticalScrollBarEnabled(true);

			break;
		case MotionEvent.ACTION_MOVE:

			// Positive when the finger moves up and negative when it moves down; for example, from
			// y=300 to y=310 gives -10.
			int diffY = (int) (mScrollY - ev.getY());
			mScrollY = ev.getY();

			switch (mScrollMode) {
			case SM_Extended:
				int scrollPosition = getFirstVisiblePosition();
				if (scrollPosition == 0 && getChildAt(0).getTop() == 0) {
					// nemusim menit, mTopPosition uz je true
				} else {
					mTopPosition = false;
				}
				if (mTopPosition) {
					// v dosahu jsem vrcholu, zkontroluju pohybovy vektor
					float mScrollSize = mScrollY - mTouchStartY;
					// For example, with an 80 px threshold, a touch that starts at y=300 and is
					// now at y=390 while moving down has pulled 90 px, so the gesture switches to
					// header mode.
					if (diffY < 0 && mScrollSize >= mPullToRefreshTrashhold) {
						// diffY je < 0 => scrolluju k vrcholu
						// dokud je netah vetsi nebo roven nastavene hodnote - rusim scrolleni listu
						setVerticalScrollBarEnabled(false);
						mScrollMode = ScrollMode.SM_Own;
					}
				}
				break;

			case SM_Own:

				onPullToRefresh(diffY);

				break;
			default:
				break;

			}

		}
		// The superclass still receives every event, including moves made while in header mode.
		return super.onTouchEvent(ev);
	}

	/**
	 * checkRefreshableHeaderState - Nastavi pohled refresh hlavicky na spravne misto podle jeste hodnoty.
	 * Dolni rezim.
	 */
	protected void checkRefreshableHeaderState() {
		if (mRefreshHeaderOffset > 0) {
			hideRefreshHeader();
			// Equality is reached only when onPullToRefresh clamped the offset at full height, so
			// a partial pull just hides the header.
			if (mRefreshHeaderOffset == mRefreshHeaderHeight) {
				
				// znovu naplnim list daty
				refresh();
			}
		}

	}

	/**
	 * zajisteni toho, aby se i naroleni nastavili okraje od horniho view.
	 * Implicitne se to nastavovalo podle velikosti elementu v ramci refresh
	 * hlavicky (zaokrouhleni na cele hodnoty)
	 * 
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (mRefreshHeaderHeight == 0) {
			// Runs once, on the first layout, to learn the header height, and then hides the
			// header by that amount minus the current offset.
			mRefreshHeaderContainer.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, MeasureSpec.EXACTLY));
			mRefreshHeaderHeight = mRefreshHeaderView.getMeasuredHeight();
			MarginLayoutParams lp = (MarginLayoutParams) mRefreshHeaderView.getLayoutParams();
			lp.setMargins(0, -(mRefreshHeaderHeight - mRefreshHeaderOffset), 0, 0);
			mRefreshHeaderView.setLayoutParams(lp);
			if (mRefreshHeaderOffset == 0) {
				setHeaderOffset(-mRefreshHeaderView.getMeasuredHeight());
			}

			mRefreshHeaderContainer.requestLayout();
		}
	}

	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
		// Passes zero maximum overscroll distances, so the list does not overscroll.
		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, 0, 0, isTouchEvent);
	}

	private void onPullToRefresh(int deltaY) {
		// For example, with a header height of 120 and an offset of 100, a pull of diffY -30 gives
		// 130, which is clamped to 120; the margin becomes 0 and the listener gets 1.0. From an
		// offset of 0, a diffY of -10 gives a margin of -110 and a fraction of about 0.083.
		if (((mRefreshHeaderOffset < mRefreshHeaderHeight) && (deltaY < 0)) || ((mRefreshHeaderOffset > 0) && (deltaY > 0))) {

			// roztah
			mRefreshHeaderOffset += -deltaY;
			if (mRefreshHeaderOffset >= mRefreshHeaderHeight) {
				mRefreshHeaderOffset = mRefreshHeaderHeight;
			} else if (mRefreshHeaderOffset < 0) {
				mRefreshHeaderOffset = 0;
			}
			setHeaderOffset(-(mRefreshHeaderHeight - mRefreshHeaderOffset));

			if (mOnRefreshListListener != null) {
				float part = (float) mRefreshHeaderOffset / (float) mRefreshHeaderHeight;
				mOnRefreshListListener.onPullToRefresh(part);
			}

		}
		// Keeps the list at its first row while the header is being pulled.
		setSelection(0);
	}

	public final void refresh() {
		if (mOnRefreshListListener != null) {
			mOnRefreshListListener.onRefresh();
		}
	}

	public void setHeaderOffset(int offset) {
		MarginLayoutParams lp = (MarginLayoutParams) mRefreshHeaderView.getLayoutParams();
		lp.setMargins(0, offset, 0, 0);
		mRefreshHeaderView.setLayoutParams(lp);
		mRefreshHeaderContainer.requestLayout();
	}

	protected void resetRefreshHeader() {
		setHeaderOffset(-mRefreshHeaderHeight);
		mRefreshHeaderOffset = 0;
	}

	public final void hideRefreshHeader() {
		// Slides the whole list up by the visible header height over 250 ms; the real margin is
		// reset when the animation ends.
		final TranslateAnimation anim = new TranslateAnimation(0, 0, 0, -mRefreshHeaderOffset);
		anim.setDuration(250);
		anim.setAnimationListener(new HeaderAnimationListener());
		anim.setFillAfter(false);
		anim.setFillBefore(true);
		anim.setFillEnabled(true);
		startAnimation(anim);

	}

	public void setOnRefreshListListener(OnRefreshListListener onRefreshListListener) {
		mOnRefreshListListener = onRefreshListListener;
	}

	/**
	 * Animation listener - Nastaveni polohy po provedeni animace
	 * 
	 */

	private class HeaderAnimationListener implements Animation.AnimationListener {
		private int mOriginHeight;

		@Override
		public void onAnimationEnd(Animation animation) {
			setSelection(0);
			final ViewGroup.LayoutParams lp = getLayoutParams();
			// Restores the height saved at the start, then collapses the header, so the list
			// returns to its normal size and position together.
			lp.height = mOriginHeight;
			setLayoutParams(lp);
			resetRefreshHeader();
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
			final ViewGroup.LayoutParams lp = getLayoutParams();
			mOriginHeight = lp.height;
			// Makes the list taller by the offset for the length of the slide, so its bottom edge
			// still reaches the original bottom while it is shifted up by that amount.
			lp.height = getHeight() + RefreshableListView.this.mRefreshHeaderOffset;
			setLayoutParams(lp);
		}
	}
}
