/*
 * Lays a caller-supplied header over an internally created ListView and slides the header up as
 * the list scrolls, optionally keeping part of it visible. A blank holder view is added as the
 * list's first header row and sized to the header's measured height, so list rows do not start
 * under the header. Each measure pass recomputes the header height and how far the header may
 * move. Each scroll event moves the header by the holder row's top within that limit, and draw
 * paints a shadow under the part that stays pinned.
 */
package cz.telsavan.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;

/**
 * Scrollable view with header that can smoothly scroll.
 * 
 */
public class AnuHeaderListView extends RelativeLayout {

	// ////////////////
	// PUBLIC FIELDS
	// ////////////////
	public static final int HEADER_FULLL_SCROLL = 0;
	/**
	 * Any other setHeader argument is taken as the id of a header child whose height stays
	 * visible.
	 */
	public static final int HEADER_NO_SCROLL = -1;

	// ////////////////
	// PRIVATE FIELDS
	// ////////////////
	// Header properties
	private View mHeaderView;
	private int mHeaderMinHeight = 0;
	private int mHeaderMaxHeight = 0;
	/**
	 * How far the header may move up, e.g. 144 for a 200 px header with a 56 px front view.
	 */
	private int mMaxHeaderScrollHeight;
	private int mHeaderFrontViewRes;
	private int mHeaderOffset;

	// Header shadow views
	private View mOffsetHolderView;
	private GradientDrawable mShadowDrawable;
	private HeaderScroller mHeaderScroller;
	/**
	 * Starts as 7 dp and is turned into pixels in init (14 px at density 2); it caps the shadow
	 * height.
	 */
	private int mMaxScrollShadowHeight = 7;
	private int mShadowOffset = 0;

	// List view
	private ListView mListView;

	public AnuHeaderListView(Context context) {
		super(context);
		init(context);
	}

	public AnuHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public AnuHeaderListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mHeaderScroller = HeaderScroller.createInstance(context);
		mShadowDrawable = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
						Color.parseColor("#70000000"),
						Color.parseColor("#00000000") });
		DisplayMetrics dm = getResources().getDisplayMetrics();
		mMaxScrollShadowHeight = (int) (mMaxScrollShadowHeight * dm.density);
		mOffsetHolderView = new View(context);
		mListView = new ListView(context);
		mListView.addHeaderView(mOffsetHolderView);
		mListView.setOnScrollListener(new ScrollListener());
		// The list is added first, so the header added later by setHeader is drawn over it.
		addView(mListView);
	}

	/**
	 * Set header view
	 * 
	 * @param headerView
	 * @param headerFrontViewRes
	 *            Id of header's front view.
	 */
	public void setHeader(View headerView, int headerFrontViewRes) {
		mHeaderView = headerView;
		mHeaderFrontViewRes = headerFrontViewRes;
		addView(headerView);
	}

	/**
	 * Set listview origin offset. Use this method before you set header view
	 * 
	 * @param min
	 *            Set origin offset
	 */
	public void setMinHeaderHeight(int min) {
		// Once a header is set, measureHeader recomputes this distance on every pass.
		mHeaderMinHeight = min;
		mMaxHeaderScrollHeight = mHeaderMaxHeight - mHeaderMinHeight;
	}

	/**
	 * Get internal listview
	 * 
	 * @return
	 */
	public ListView getListView() {
		return mListView;
	}

	/**
	 * Get header view
	 * 
	 * @return
	 */
	public View getHeaderView() {
		return mHeaderView;
	}

	private void measureHeader() {
		if (mHeaderView != null) {
			mHeaderMaxHeight = mHeaderView.getMeasuredHeight();
			// NO_SCROLL leaves no movable distance and FULLL_SCROLL lets the whole header leave.
			// Any other value is looked up as a child of this layout whose measured height stays
			// on screen.
			if (mHeaderFrontViewRes == HEADER_NO_SCROLL) {
				mMaxHeaderScrollHeight = HEADER_FULLL_SCROLL;
			} else if (mHeaderFrontViewRes == HEADER_FULLL_SCROLL) {
				mMaxHeaderScrollHeight = mHeaderMaxHeight;
			} else {
				mHeaderMinHeight = findViewById(mHeaderFrontViewRes)
						.getMeasuredHeight();
				mMaxHeaderScrollHeight = mHeaderMaxHeight - mHeaderMinHeight;
			}
			// List rows need AbsListView params, and giving the holder the full header height
			// makes the first real row start just below the header.
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(
					LayoutParams.MATCH_PARENT, mHeaderMaxHeight);
			mOffsetHolderView.setLayoutParams(params);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mOffsetHolderView.getMeasuredHeight() != mHeaderMaxHeight) {
			mOffsetHolderView.setMinimumHeight(mHeaderMaxHeight);
			mOffsetHolderView.requestLayout();
		}
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		// The shadow is painted after the children, and only once the header is fully pushed up.
		// With 200/56 and a 14 px cap, an offset of 150 gives a 6 px shadow from y 56 to 62, while
		// an offset of 200 gives 56, which is capped to 14.
		if (mShadowOffset >= mHeaderMaxHeight - mHeaderMinHeight) {
			int shadowHeight = mShadowOffset - mMaxHeaderScrollHeight;
			if (shadowHeight >= mMaxScrollShadowHeight) {
				shadowHeight = mMaxScrollShadowHeight;
			}
			mShadowDrawable.setBounds(0, mHeaderMinHeight, getWidth(),
					mHeaderMinHeight + shadowHeight);
			mShadowDrawable.draw(canvas);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measureHeader();
	}

	@SuppressLint("NewApi")
	private static class HeaderScroller11 extends HeaderScroller {
		@Override
		void scrollHeader(View header, int value) {
			if (header != null) {
				header.setTranslationY(value);
			}
		}
	}

	private static class HeaderScroller9 extends HeaderScroller {
		@Override
		void scrollHeader(View header, int value) {
			((LayoutParams) header.getLayoutParams()).setMargins(0, value, 0, 0);
			header.requestLayout();
		}
	}

	private static abstract class HeaderScroller {
		static HeaderScroller createInstance(Context context) {
			return Build.VERSION.SDK_INT >= 11 ? new HeaderScroller11()
					: new HeaderScroller9();
		}

		abstract void scrollHeader(View header, int value);
	}

	private class ScrollListener implements AbsListView.OnScrollListener {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			float newOffset = 0;
			int newTop = 0;

			// While the holder row is visible, the header follows its top, clamped to the
			// scrollable distance, e.g. top -180 becomes -144 for 200/56.
			if (firstVisibleItem == 0) {
				View firstChild = mListView.getChildAt(0);
				if (firstChild != null) {
					newOffset = mListView.getChildAt(0).getTop();
					// newTop keeps the unclamped scroll for the shadow; only newOffset is clamped
					// before it moves the header.
					newTop = -(int) newOffset;
					if (newOffset < -mMaxHeaderScrollHeight) {
						newOffset = -mMaxHeaderScrollHeight;
					}
				}
			} else {
				// Once the holder row is off screen, the header stays fully up and the shadow
				// offset becomes the full header height, so the shadow reaches its cap.
				newOffset = -mMaxHeaderScrollHeight;
				newTop = mHeaderMaxHeight;
			}

			mHeaderScroller.scrollHeader(mHeaderView, (int) newOffset);
			if (mHeaderOffset != -(int) newOffset) {
				mHeaderOffset = -(int) newOffset;
			}

			if (newTop != mShadowOffset) {
				mShadowOffset = newTop;
				invalidate();
			}
		}
	};

}
