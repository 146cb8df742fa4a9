package cz.telsavan.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView which has internal refresh header. 
 * Header is pushed down on pull down.
 * 
 * <p> Refresh header is set like normal header view.
 * 
 * <div class = "xml attributes">
 * <p> {@code app:refreshHeader} - set layout resource
 * <p> {@code app:refreshHeaderTitle} - set refresh hinder title
 * <p> {@code app:lockHeaderOnRefresh} - set if list is locked when refresh. Set to false if you want finish refresh automatically when refresh opration is finished.
 */

public class AnuRefreshableListView extends ListView {

	private static final int PULL_TO_REFRESH_TRASHOLD = 40;

	public static final int REFRESH_HEADER_ANIMATION_DURATION = 250;

	// internal fields
	private int mRefreshHeaderOffset = 0;
	private int mMaxHiddenHeight = 0;

	private int mRefreshHeaderHeight = 0;
	private float mScrollY = 0;

	private float mPullToRefreshTrashhold = 0;

	private float mTouchStartY = 0;

	/**
	 * SM_Extended means normal list scrolling; SM_Own means moves change the refresh header
	 * offset.
	 */
	private enum ScrollMode {
		SM_Extended, SM_Own
	}

	;

	private ScrollMode mScrollMode = ScrollMode.SM_Extended;
	// if is top position
	private boolean mTopPosition = true;
	private boolean mPullToRefreshEnabled = true;

	private boolean mRefreshing = false;
	private boolean mLockHeaderOnRefresh = true;

	private boolean mInvisibleRefresh = false;

	private int mRefreshHeaderRes;
	private int mRefreshHeaderTitle;
	private View mRefreshHeaderView;
	private LinearLayout mRefreshHeaderContainer;

	private OnRefreshListListener mOnRefreshListListener;

	private int mSectionHeaderPosition = -2;
	private View mSectionHeaderView;
	private int mSectionHeaderHeight;
	private int mSectionHeaderWidth;
	private int mDividerHeight = 0;
	private int mDividerCorrection = -1;

	private boolean mHasSectionListAdapter = false;
	private boolean mDrawSectionHeader = false;

	/**
	 * Refresh list listener. Set for notitication about refresh or pull to
	 * refresh operations.
	 */
	public interface OnRefreshListListener {

		/**
		 * Pull on startpoint listener. Fire when list is not able to scroll.
		 * 
		 * @param offsetInPercent
		 *            offset in percent
		 */
		public void onPullToRefresh(float offsetInPercent, int offsetPx,
				boolean isScrollable);

		/**
		 * Fire on refresh
		 */
		public void onRefresh();

		/**
		 * Fire on reset
		 */
		public void onReset();

	}

	public interface RefreshHeaderListener {
		public void onRefreshHeaderHide();
	}

	/**
	 * Constructor
	 */
	public AnuRefreshableListView(Context context) {
		super(context);
		mRefreshHeaderRes = R.layout.layout_refresh_header;
		init(context);
	}

	/**
	 * Constructor
	 */
	public AnuRefreshableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readStyleParameters(context, attrs);
		init(context);
	}

	/**
	 * Constructor
	 */
	public AnuRefreshableListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		readStyleParameters(context, attrs);
		init(context);
	}

	/**
	 * Read style parameters
	 * 
	 * @param context
	 *            context used for creation of obejct
	 * @param attributeSet
	 *            attribute set
	 */
	private void readStyleParameters(Context context,
			AttributeSet attributeSet) {

		TypedArray a = context.obtainStyledAttributes(attributeSet,
				R.styleable.AnuRefreshableListView);

		try {
			mRefreshHeaderRes = a.getResourceId(0,
					R.layout.layout_refresh_header);
			mRefreshHeaderTitle = a.getResourceId(1, 0);

			// When the attribute is absent this keeps the default of true.
			mLockHeaderOnRefresh = a.getBoolean(2, true);
		} finally {
			a.recycle();
		}

	}

	/**
	 * Init method
	 * 
	 * @param context
	 *            context
	 */
	private void init(Context context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The threshold is in dp and converted to pixels here, e.g. 40 * 1.5 = 60 px on a screen
		// with density 1.5.
		mPullToRefreshTrashhold = PULL_TO_REFRESH_TRASHOLD
				* getResources().getDisplayMetrics().density;

		mRefreshHeaderContainer = new LinearLayout(context);

		mRefreshHeaderView = inflater.inflate(mRefreshHeaderRes, null);
		mRefreshHeaderView.setLayoutParams(new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		mRefreshHeaderContainer.addView(mRefreshHeaderView);

		// Added as a non-selectable header, so it is always list position 0 and every adapter
		// position is shifted by one.
		addHeaderView(mRefreshHeaderContainer, null, false);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.ListView#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		if (mPullToRefreshEnabled) {
			switch (ev.getAction()) {

			case MotionEvent.ACTION_DOWN:
				mScrollY = ev.getY();
				mTouchStartY = mScrollY;
				break;
			case MotionEvent.ACTION_MOVE:
				// Positive when the finger moves up, negative when it pulls down.
				int diffY = (int) (mScrollY - ev.getY());
				mScrollY = ev.getY();

				// if does not scroll list works standardly
				if (mScrollMode == ScrollMode.SM_Extended) {
					int firstChild = getFirstVisiblePosition();

					// Pull to refresh may only start while position 0, the refresh header
					// container, is first and flush with the list top.
					if (firstChild == 0 && getChildAt(0).getTop() == 0) {
						mTopPosition &= true;
					} else {
						mTopPosition = false;
					}

					// if is on top position and scroll up start pull to refresh
					// operation
					if (mTopPosition && diffY < 0
							&& (mScrollY - mTouchStartY) >= mPullToRefreshTrashhold) {

						setVerticalScrollBarEnabled(false);

						// From now on, moves drive the header offset instead of starting a pull
						// check. The event still goes to super afterwards.
						mScrollMode = ScrollMode.SM_Own;
					}
				} else {

					onPullToRefresh(diffY);
				}
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				checkRefreshableHeaderState();
				mScrollMode = ScrollMode.SM_Extended;
				mTopPosition = true;
				setVerticalScrollBarEnabled(true);
				break;
			}
		}

		return super.onTouchEvent(ev);
	}

    /**
     * Can be overrided. In this method you can make decision about state of refresh header when finger from pull up is removed.
     */
	protected void checkRefreshableHeaderState() {
        // The offset equals the height only after a full pull, because onPullToRefresh clamps it
        // there. Only then does refresh fire; a partial pull just animates the header back.
        if (mRefreshHeaderOffset == mRefreshHeaderHeight) {
            refresh();

            if (!mLockHeaderOnRefresh) {
                hideRefreshHeader();
            }
        } else if (mRefreshHeaderOffset > 0) {
            hideRefreshHeader();
        }
    }

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.widget.AbsListView#onLayout(boolean, int, int, int, int)
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		// The height is measured once, on the first layout where it is still 0.
		// setInvisibleRefresh sets it beforehand, so this branch is skipped in that mode.
		if (mRefreshHeaderHeight == 0 && !mInvisibleRefresh) {

			// find here title text. In this case use as size only title text
			// size. This is for prevent problem with such views like progress
			// bar
			if (mRefreshHeaderTitle > 0) {

				View view = findViewById(mRefreshHeaderTitle);
				// Only the part above the title is hidden and travels with the pull. For example,
				// a 120 px header with a 40 px title gives 80 px.
				mRefreshHeaderHeight = mRefreshHeaderView.getMeasuredHeight()
						- view.getMeasuredHeight();

			} else {
				mRefreshHeaderHeight = mRefreshHeaderView.getMeasuredHeight();
			}

			// hide the refresh header above the top edge
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mRefreshHeaderView
					.getLayoutParams();
			// Top margin is -(height - offset): an offset of 0 hides the whole header, and an
			// offset equal to the height shows it fully.
			lp.setMargins(0, -(mRefreshHeaderHeight - mRefreshHeaderOffset), 0,
					0);

			mRefreshHeaderView.setLayoutParams(lp);

		} else if (mInvisibleRefresh) {
			// collapse the refresh header
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mRefreshHeaderView
					.getLayoutParams();

			lp.height = 0;

			mRefreshHeaderView.setLayoutParams(lp);

		}

		// The pinned section header cache is dropped on every layout, so drawHeader measures it
		// again for the new size.
		mSectionHeaderPosition = -2;
		mSectionHeaderView = null;
		mSectionHeaderHeight = 0;
		mSectionHeaderWidth = 0;
		mDividerHeight = getDividerHeight();
		mDividerCorrection = (mDividerHeight != -1 ? 0 : -1);
	}

	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX,
			int scrollY, int scrollRangeX, int scrollRangeY,
			int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {

		// Max over-scroll distances are forced to 0, so the list never over-scrolls; pulling past
		// the top is shown only through the header offset.
		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY,
				scrollRangeX, scrollRangeY, 0, 0, isTouchEvent);
	}

	/**
	 * Method is called on pull to refresh operation.
	 * 
	 * @param scrollY
	 *            offet in pixels
	 */
	private void onPullToRefresh(int scrollY) {

		// The header only moves while there is room: a downward pull (negative value) until it is
		// fully shown, an upward push until it is hidden.
		if ((mRefreshHeaderOffset < mRefreshHeaderHeight && scrollY < 0)
				|| (mRefreshHeaderOffset > 0 && scrollY > 0)) {
			// The value is negated because the finger moving down gives a negative delta. For
			// example, offset 30 with delta -10 becomes 40, then it is clamped to 0..height.
			mRefreshHeaderOffset += -scrollY;

			if (mRefreshHeaderOffset >= mRefreshHeaderHeight) {
				mRefreshHeaderOffset = mRefreshHeaderHeight;
			} else if (mRefreshHeaderOffset < 0) {
				mRefreshHeaderOffset = 0;
			}

			if (!mInvisibleRefresh) {
				setHeaderOffset(-(mRefreshHeaderHeight - mRefreshHeaderOffset));
			}

			if (mOnRefreshListListener != null) {
				// Ratio from 0 to 1. A height of 0 never reaches this, because both guard
				// conditions above then fail.
				float offset = (float) mRefreshHeaderOffset
						/ (float) mRefreshHeaderHeight;

				mOnRefreshListListener.onPullToRefresh(offset,
						mRefreshHeaderOffset, false);
			}
		}

		// Keeps the list pinned to its top while the finger drags the header.
		setSelection(0);
	}

	/**
	 * Set refresh state. Set internal flag. Calls onRefresh method to all
	 * listeners if exists.
	 */
	public final void refresh() {
		// Stays true until resetRefreshHeader is called.
		mRefreshing = true;

		if (mOnRefreshListListener != null) {
			mOnRefreshListListener.onRefresh();
		}
	}

	private void setHeaderOffset(int offset) {
		// shift the refresh header by its top margin
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mRefreshHeaderView
				.getLayoutParams();
		lp.setMargins(0, offset, 0, 0);

		mRefreshHeaderView.setLayoutParams(lp);

		// The container has to lay out again for the new margin to take effect.
		mRefreshHeaderContainer.requestLayout();
	}

	/**
	 * Reset refresh header. Set internal flag refreshing to false. Set all
	 * views to initial state.
	 */
	public void resetRefreshHeader() {

		if (!mInvisibleRefresh) {
			setHeaderOffset(-mRefreshHeaderHeight);
		}

		mRefreshing = false;
		mRefreshHeaderOffset = 0;

	}

	/**
	 * Set invisible refresh.
	 */
	public void setInvisibleRefresh(int refreshSize) {
		mInvisibleRefresh = true;
		// In this mode the size is only the pull distance; onLayout collapses the header view to
		// height 0.
		mRefreshHeaderHeight = refreshSize;
	}

	/**
	 * Hide refresh header. Start dissapear animation.
	 */
	public final void hideRefreshHeader() {
		// The animation runs only while the header container is the first child on screen.
		// Otherwise the header is reset at once.
		if (mRefreshHeaderContainer == getChildAt(0) && !mInvisibleRefresh) {
			// Slides the whole list up by the visible header offset; HeaderAnimationListener
			// resets the margin when it ends.
			TranslateAnimation ta = new TranslateAnimation(0, 0, 0,
					-mRefreshHeaderOffset);
			ta.setDuration(REFRESH_HEADER_ANIMATION_DURATION);

			ta.setAnimationListener(new HeaderAnimationListener());
			ta.setInterpolator(new LinearInterpolator());
			ta.setFillAfter(false);
			ta.setFillBefore(true);
			ta.setFillEnabled(true);

			startAnimation(ta);
		} else {
			resetRefreshHeader();
		}

	}

	/**
	 * Set OnRefreshListListener.
	 * 
	 * @param onRefreshListListener
	 *            OnRefreshListListener object
	 */
	public void setOnRefreshListListener(
			OnRefreshListListener onRefreshListListener) {
		mOnRefreshListListener = onRefreshListListener;
	}

	/**
	 * Enable or Disable pull to refresh mode
	 * 
	 * @param enable
	 *            if is true pull to refresh is enabled
	 */
	public void enablePullToRefresh(boolean enable) {
		mPullToRefreshEnabled = enable;
	}

	/**
	 * Returns is pull to refresh enabled
	 * 
	 * @return true when pull to refresh is anabled
	 */
	public boolean isPullToRefreshEnabled() {
		return mPullToRefreshEnabled;
	}

	/**
	 * Returns info about progress refresh. Return true if refresh progress is
	 * running.
	 * 
	 * @return true when is refresh running
	 */
	public boolean isRefreshing() {
		return mRefreshing;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);

		if (adapter instanceof SectionListAdapter) {
			mHasSectionListAdapter = true;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.ListView#draw(android.graphics.Canvas)
	 */
	@Override
	public void draw(Canvas canvas) {

		if (mHasSectionListAdapter && mDrawSectionHeader) {
			int firstVisiblePosition = getFirstVisiblePosition();
			// List position is adapter position + 1 because of the refresh header. When the first
			// row is the section header itself, it is hidden so that the pinned copy drawn over it
			// does not double up.
			if (firstVisiblePosition == mSectionHeaderPosition + 1) {
				getChildAt(0).setVisibility(View.INVISIBLE);
			}

			// Scrollbars are suppressed during super.draw and drawn last, so they stay above the
			// pinned header.
			setVerticalScrollBarEnabled(false);

			super.draw(canvas);
			drawHeader(canvas);

			if (firstVisiblePosition == mSectionHeaderPosition + 1) {
				getChildAt(0).setVisibility(View.VISIBLE);
			}

			setVerticalScrollBarEnabled(true);

			onDrawScrollBars(canvas);
		} else {
			super.draw(canvas);
		}
	}

	/**
	 * Method is called hwen enable draw section header.
	 * 
	 * @param canvas
	 *            canvas object on which will be drawn
	 */
	private void drawHeader(Canvas canvas) {
		// addHeaderView makes getAdapter return a HeaderViewListAdapter, so the section adapter is
		// the wrapped one.
		SectionListAdapter boxAdapter = (SectionListAdapter) ((HeaderViewListAdapter) getAdapter()).getWrappedAdapter();
		if (boxAdapter.isEmpty()) {
			mSectionHeaderPosition = -2;

		} else {
			int firstVisiblePosition = getFirstVisiblePosition();
			if (firstVisiblePosition == 0) {
				mSectionHeaderPosition = -2;

			} else {

				// Converts the list position to an adapter position, skipping the refresh header.
				firstVisiblePosition--;

				int headerPos = boxAdapter
						.getHeaderForPosition(firstVisiblePosition);
				if (headerPos == -1) {
					// -- if preceding section header not set then not draw
					// section header
					mSectionHeaderPosition = -2;

				} else {

					int top = 0;

					// The header view is built and measured only when the section changes, then
					// reused on later frames.
					if (mSectionHeaderPosition != headerPos) {
						// -- while mSectionHeaderPosition is -2 header not
						// set or is in first visible item
						mSectionHeaderPosition = headerPos;

						mSectionHeaderView = boxAdapter.getView(headerPos,
								null, null);

						int measureSpecW = MeasureSpec.makeMeasureSpec(
								getWidth(), MeasureSpec.EXACTLY);

						// Mode 0 is UNSPECIFIED, so the height wraps the content.
						int measureSpecH = MeasureSpec.makeMeasureSpec(
								LayoutParams.WRAP_CONTENT, 0);

						mSectionHeaderView.measure(measureSpecW,
								measureSpecH);

						mSectionHeaderWidth = mSectionHeaderView
								.getMeasuredWidth();

						mSectionHeaderHeight = mSectionHeaderView
								.getMeasuredHeight() + mDividerCorrection;

						mSectionHeaderView.layout(0, 0, mSectionHeaderWidth,
								mSectionHeaderHeight);

					}

					top = mDividerCorrection;

					if (!(firstVisiblePosition + 1 >= getAdapter()
							.getCount())) {
						// -- into top correct if is top of new section
						// header
						SectionListItem item = boxAdapter
								.getItem(firstVisiblePosition + 1);

						if (item.isSectionHeader()) {
							View firstView = getChildAt(0);
							int firstViewBottom = firstView.getBottom();

							// As the next section header nears the top, the pinned header is
							// pushed up. For example, a first row bottom of 30 and a header height
							// of 50 give top = -20.
							if (firstViewBottom < mSectionHeaderView
									.getHeight()) {
								top = firstViewBottom
										- mSectionHeaderView.getHeight();
							}

						}

					}

					if (headerPos == firstVisiblePosition) {
						// -- into top correct if is scrolled some pixels
						// into first visible item
						View firstView = getChildAt(0);

						if (firstView.getTop() > 0) {
							top = firstView.getTop();
						}

					}

					// Save and restore keep the translate and clip from leaking into later
					// drawing.
					canvas.save();
					canvas.translate(0, top);
					canvas.clipRect(0, 0, mSectionHeaderWidth,
							mSectionHeaderHeight);

					mSectionHeaderView.draw(canvas);
					canvas.restore();
				}
			}
		}

	}

	/**
	 * Returns the adapter given to setAdapter, without the header wrapper that addHeaderView adds.
	 */
	public ListAdapter getOriginalAdapter() {
		ListAdapter adapter = getAdapter();
		return (adapter instanceof HeaderViewListAdapter) ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
	}

	public void setRefreshHeaderListener(
			RefreshHeaderListener refreshHeaderListener) {
		mRefreshHeaderListener = refreshHeaderListener;
	}

	private RefreshHeaderListener mRefreshHeaderListener;

	/*
	 * Inner sub-classes
	 */

	/**
	 * Inner class used for animation.
	 */
	private class HeaderAnimationListener implements Animation.AnimationListener {
		private int mOriginHeight;

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * android.view.animation.Animation.AnimationListener#onAnimationEnd
		 * (android.view.animation.Animation)
		 */
		@Override
		public void onAnimationEnd(Animation arg0) {

			setSelection(0);

			ViewGroup.LayoutParams lp = getLayoutParams();
			lp.height = mOriginHeight;
			setLayoutParams(lp);

			resetRefreshHeader();

			if (mRefreshHeaderListener != null) {
				mRefreshHeaderListener.onRefreshHeaderHide();
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * android.view.animation.Animation.AnimationListener#onAnimationRepeat
		 * (android.view.animation.Animation)
		 */
		@Override
		public void onAnimationRepeat(Animation arg0) {

		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * android.view.animation.Animation.AnimationListener#onAnimationStart
		 * (android.view.animation.Animation)
		 */
		@Override
		public void onAnimationStart(Animation arg0) {
			ViewGroup.LayoutParams lp = getLayoutParams();
			mOriginHeight = lp.height;

			// The list is made taller by the offset while it slides up, so no empty strip shows at
			// the bottom. The original height is restored in onAnimationEnd.
			lp.height = AnuRefreshableListView.this.getHeight()
					+ mRefreshHeaderOffset;

			setLayoutParams(lp);
		}
	};

}
