/*
 * Takes two children from XML or addView, makes the first the scrollable content and the second a
 * header drawn over it, and slides the header up as the content scrolls. A ListView gets a blank
 * holder row sized to the header, plus a listener that reads that row's top. An AnuWebView gets
 * the header height as its top offset, plus a listener fed raw scroll positions. Each measure pass
 * recomputes the header height and the movable distance from the mode set by setHeaderFronView,
 * and draw paints a shadow under the pinned part.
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
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

public class AnuHeaderScrollLayout extends FrameLayout {

	// ////////////////
	// PUBLIC FIELDS
	// ////////////////
	public static final int HEADER_FULLL_SCROLL = 0;
	/**
	 * These are modes for setHeaderFronView; any other value is a view id looked up in this layout
	 * whose height stays visible.
	 */
	public static final int HEADER_NO_SCROLL = -1;

	// ////////////////
	// PRIVATE FIELDS
	// ////////////////

	// Header properties
	private View mHeaderView;
	private View mScrollableView;
	private int mHeaderMinHeight = 0;
	private int mHeaderHeight = 0;
	/**
	 * Header height minus the visible part, e.g. 144 for a 200 px header with a 56 px front view.
	 */
	private int mMaxHeaderScrollHeight;
	private int mHeaderFrontViewRes;
	private int mHeaderOffset;

	// Header shadow views
	private View mOffsetHolderView;
	private GradientDrawable mShadowDrawable;
	private HeaderScroller mHeaderScroller;
	/**
	 * Converted from dp to pixels in the constructor (14 px at density 2); it caps the shadow
	 * height.
	 */
	private int mMaxScrollShadowHeight = 7;
	private int mShadowOffset = 0;

	public AnuHeaderScrollLayout(Context context) {
		this(context, null);
	}

	public AnuHeaderScrollLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AnuHeaderScrollLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

		mHeaderScroller = HeaderScroller.createInstance(context);
		mShadowDrawable = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
						Color.parseColor("#70000000"),
						Color.parseColor("#00000000") });
		DisplayMetrics dm = getResources().getDisplayMetrics();
		mMaxScrollShadowHeight = (int) (mMaxScrollShadowHeight * dm.density);
		mOffsetHolderView = new View(context);

		setOnHierarchyChangeListener(new OnHierarchyChangeListener() {

			@Override
			public void onChildViewRemoved(View parent, View child) {
			}

			@Override
			public void onChildViewAdded(View parent, View child) {
				// getChildCount already counts the new child, so the first child added becomes the
				// content and the second the header. Later children are ignored, and removing a
				// child leaves these fields unchanged.
				if (getChildCount() == 1) {
					setScrollableView(child);
				} else if (getChildCount() == 2) {
					setHeaderView(child);
				}

			}
		});
	}

	private void setHeaderView(View headerView) {
		mHeaderView = headerView;

	}

	private void setScrollableView(View scrollView) {
		mScrollableView = scrollView;
		// Content of any other type is stored but gets no scroll listener, so the header does not
		// move for it.
		if (scrollView instanceof ListView) {
			setListViewScrollable((ListView) scrollView);
		} else if (scrollView instanceof AnuWebView) {
			setWebViewScrollable((AnuWebView) scrollView);
		}

	}

	private void setListViewScrollable(ListView listView) {
		// The listener registers itself on the list in its constructor, so the list holds the only
		// reference to it.
		new ListViewScrollListener(listView);
		listView.addHeaderView(mOffsetHolderView);
	}

	private void setWebViewScrollable(AnuWebView webView) {
		webView.addOnViewScrollListener(new ScrollListener());
	}

	/**
	 * 
	 * @param headerFrontViewRes
	 *            Can be HEADER_NO_SCROLL, HEADER_FULLL_SCROLL, or other header
	 *            resource id
	 */
	public void setHeaderFronView(int headerFrontViewRes) {
		mHeaderFrontViewRes = headerFrontViewRes;
	}

	/**
	 * Get header view
	 * 
	 * @return
	 */
	public View getHeaderView() {
		return mHeaderView;
	}

	/**
	 * Get scrollable content view
	 * 
	 * @return
	 */
	public View getScrollableView() {
		return mScrollableView;
	}

	/**
	 * Measure mHeaderHeight, mHeaderMinHeight and update mOffsetHolderView
	 */
	private void measureHeader() {
		// TODO Maybe better to call measureHeader() in setter methods
		if (mHeaderView != null) {
			mHeaderHeight = mHeaderView.getMeasuredHeight();
			// NO_SCROLL leaves no movable distance and FULLL_SCROLL lets the whole header leave.
			// Any other id names a view whose measured height stays on screen.
			if (mHeaderFrontViewRes == HEADER_NO_SCROLL) {
				mMaxHeaderScrollHeight = HEADER_FULLL_SCROLL;
			} else if (mHeaderFrontViewRes == HEADER_FULLL_SCROLL) {
				mMaxHeaderScrollHeight = mHeaderHeight;
			} else {
				mHeaderMinHeight = findViewById(mHeaderFrontViewRes)
						.getMeasuredHeight();
				mMaxHeaderScrollHeight = mHeaderHeight - mHeaderMinHeight;
			}

			ViewGroup.LayoutParams params = null;
			// The holder needs AbsListView params to be a list row. A web view gets the header
			// height as its top offset instead, and other content gets no params.
			if (mScrollableView instanceof ListView) {
				params = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT,
						mHeaderHeight);
			} else if (mScrollableView instanceof AnuWebView) {
				params = new FrameLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, mHeaderHeight);
				((AnuWebView) mScrollableView).setTopOffset(mHeaderHeight);
			}
			if (params != null) {
				mOffsetHolderView.setLayoutParams(params);
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Resizes the holder whenever its measured height lags behind the header height from the
		// latest measure.
		if (mOffsetHolderView.getMeasuredHeight() != mHeaderHeight) {
			mOffsetHolderView.setMinimumHeight(mHeaderHeight);
			mOffsetHolderView.requestLayout();
		}
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		// Painted after the children once the header is fully up; only the list listener sets
		// mShadowOffset. With 200/56 and a 14 px cap, an offset of 150 draws 6 px from y 56 to 62.
		if (mShadowOffset >= mHeaderHeight - mHeaderMinHeight) {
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

	private class ScrollListener implements OnViewScrollListener {

		@Override
		public void onScrollChanged(int l, int t, int oldl, int oldt) {
			mHeaderOffset = -t;
			// The offset is clamped into the range from minus the movable distance to 0. With 144,
			// t 50 gives -50, t 300 gives -144, and a negative t gives 0. This path leaves the
			// shadow offset untouched.
			if (t > mMaxHeaderScrollHeight) {
				mHeaderOffset = -mMaxHeaderScrollHeight;
			} else if (t < 0) {
				mHeaderOffset = 0;
			}
			mHeaderScroller.scrollHeader(mHeaderView, mHeaderOffset);
		}

	}

	private class ListViewScrollListener implements AbsListView.OnScrollListener {
		private ListView mListView;

		public ListViewScrollListener(ListView listView) {
			mListView = listView;
			mListView.setOnScrollListener(this);
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			float newOffset = 0;
			int newTop = 0;

			// Same rule as the list widget: while the holder row shows, the header follows its top
			// clamped to the movable distance, and newTop stays unclamped for the shadow.
			if (firstVisibleItem == 0) {
				View firstChild = mListView.getChildAt(0);
				if (firstChild != null) {
					newOffset = mListView.getChildAt(0).getTop();
					newTop = -(int) newOffset;
					if (newOffset < -mMaxHeaderScrollHeight) {
						newOffset = -mMaxHeaderScrollHeight;
					}
				}
			} else {
				newOffset = -mMaxHeaderScrollHeight;
				newTop = mHeaderHeight;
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
			// Moves the header by its FrameLayout top margin, pinned to the top by gravity. Both
			// the header and this layout are laid out again, because margins apply only at layout.
			FrameLayout.LayoutParams params = (LayoutParams) header
					.getLayoutParams();
			params.topMargin = value;
			params.gravity = Gravity.TOP;
			header.setLayoutParams(params);
			header.requestLayout();
			header.invalidate();
			header.getParent().requestLayout();
			((View) header.getParent()).invalidate();
		}
	}

	private static abstract class HeaderScroller {
		static HeaderScroller createInstance(Context context) {
			return Build.VERSION.SDK_INT >= 11 ? new HeaderScroller11()
					: new HeaderScroller9();
		}

		abstract void scrollHeader(View header, int value);
	}

	public int getHeaderHeight() {
		// Stays 0 until the first measure pass that has a header.
		return mHeaderHeight;
	}

}
