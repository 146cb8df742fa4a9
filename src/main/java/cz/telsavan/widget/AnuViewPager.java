/*
 * A ViewPager that draws a row of page-indicator dots over its pages and can force a 16:9 or 4:3
 * height from its width. It advances one page per tick of an AnuTimerTask and forwards page and
 * layout events to one outside listener each. The adapter must be set through setPagerAdapter. In
 * circular paging mode the pager starts at the middle of the adapter's count, and both the drawn
 * dot and the reported selected position are reduced modulo the real page count. The internal page
 * listener restarts the timer on every scroll callback.
 */
package cz.telsavan.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import cz.telsavan.os.AnuTimerTask;

/**
 * Rozsírená ViewPager verze s podporou nekonečného flipovaní.
 * 
 */
public class AnuViewPager extends ViewPager implements LayoutChangable {

	// /////////////////////////////////////////////////////////////
	// //// CLASS VARIABLES
	// /////////////////////////////////////////////////////////////

	public static final int ASPECT_RATIO_UNSPECIFIED = 0;
	public static final int ASPECT_RATIO_16_9 = 1;
	public static final int ASPECT_RATIO_4_3 = 2;

	/**
	 * True only while setPagerAdapter calls setAdapter, so that call passes the guard in
	 * setAdapter and any other call throws.
	 */
	private boolean mPagerSetup = false;
	private Paint mPaint;
	/**
	 * Outside listener only. The ViewPager's real listener is the internal one that init registers
	 * through super, because this class's own setOnPageChangeListener only stores its argument.
	 */
	private ViewPager.OnPageChangeListener mOnPageChangeListener;
	private AnuPagerAdapter mPagerAdapter;
	private int mIndicatorSelectedColor;
	private int mIndicatorColor;
	private int mIndicatorSpacing;
	private int mIndicatorRadius;
	private int mIndicatorPadding;
	private boolean mShowIndicator;
	private AnuTimerTask mTimerTask;
	private boolean mAutoFlipeEnabled;
	private int mAutoFlipInterval;
	private boolean mTouchesBlocked = false;
	private boolean mTouchesCanceled = false;
	private cz.telsavan.widget.OnLayoutChangeListener mOnLayoutChangeListener;
	private int mAspectRatio;

	// /////////////////////////////////////////////////////////////
	// //// CONSTRUCTORS
	// /////////////////////////////////////////////////////////////

	public AnuViewPager(Context context) {
		super(context);
		init(context, null);
	}

	public AnuViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {

		mPaint = new Paint();

		// Enable anti aliasing for the cleanest results
		mPaint.setAntiAlias(true);

		// Retrieve styles attributs
		TypedArray styleAttrs = context.obtainStyledAttributes(attrs, R.styleable.AnuViewPager, 0, 0);
		// Retrieve the different attribute values that can be set in the layout
		mShowIndicator = styleAttrs.getBoolean(0, false);
		// Values are read by position in the styleable array. Defaults are 5 px for radius,
		// spacing and padding, 10000 for the timer interval and 0 (unspecified) for the aspect
		// ratio.
		mIndicatorRadius = styleAttrs.getDimensionPixelSize(1, 5);
		mIndicatorSpacing = styleAttrs.getDimensionPixelSize(4, 5);
		mIndicatorColor = styleAttrs.getColor(3, Color.LTGRAY);
		mIndicatorSelectedColor = styleAttrs.getColor(2, Color.WHITE);
		mIndicatorPadding = styleAttrs.getDimensionPixelSize(5, 5);
		mAutoFlipeEnabled = styleAttrs.getBoolean(7, false);
		mAutoFlipInterval = styleAttrs.getInteger(6, 10000);
		mAspectRatio = styleAttrs.getInteger(8, 0);

		styleAttrs.recycle();

		// Register the listener that will notify the this view when page change
		super.setOnPageChangeListener(new InternalOnPageChangeListener());

		// start auto timer task
		if (mAutoFlipeEnabled) {
			// The timer is created and started here, before the view is attached;
			// onAttachedToWindow starts it again on attach.
			startFling(mAutoFlipInterval);
		}
	}

	// /////////////////////////////////////////////////////////////
	// //// VIRTUAL METHODS
	// /////////////////////////////////////////////////////////////

	@Override
	public void draw(Canvas canvas) {
		// Draw the ViewPager
		super.draw(canvas);
		// Grab the number of pages
		if (mPagerAdapter != null) {

			// Dots are drawn after the pages so they sit on top, and only once an adapter has been
			// set through setPagerAdapter.
			int count = mPagerAdapter.getPageCount();
			// Blank out if count is 1 or less
			if (mShowIndicator && count >= 2) {

				// In circular mode the current item runs past the page count, so it is reduced;
				// with 4 pages, item 10 lights dot 2.
				int index = getCurrentItem() % count;

				// Example: 3 dots of radius 5 with spacing 5 give width 30 + 10 = 40. In a 400 px
				// view startX is (400 - 40) / 2 + 5 = 185, the centre of the first dot, plus
				// scrollX so the row stays fixed on screen while the scrolled canvas moves.
				int x = getWidth();
				int scrollX = getScrollX();

				// Calculate width of all dots
				int width = mIndicatorRadius * 2 * count + mIndicatorSpacing * (count - 1);

				// Calculate starting x
				int startX = (x - width) / 2 + mIndicatorRadius + scrollX;

				// Calculate y
				int y = 0;
				// A non-negative padding measures from the top edge, a negative one from the
				// bottom; height 300, radius 5, padding -10 gives y = 285.
				if (mIndicatorPadding >= 0)
					y = mIndicatorRadius + mIndicatorPadding;
				else
					y = getHeight() - mIndicatorRadius + mIndicatorPadding;

				// Create all points
				for (int i = 0; i < count; i++) {
					// Paint proper color
					if (i == index) {
						mPaint.setColor(mIndicatorSelectedColor);
					} else {
						mPaint.setColor(mIndicatorColor);
					}

					// Draw single dot
					canvas.drawCircle(startX, y, mIndicatorRadius, mPaint);

					// Offset to next point
					startX += mIndicatorRadius * 2 + mIndicatorSpacing;
				}
			}
		}
	}
	
	/**
	 * Width is divided before multiplying, so it truncates first: width 1000 gives 1000 / 16 * 9 =
	 * 558 for 16:9 and 750 for 4:3. Both specs become EXACTLY whatever mode came in;
	 * ASPECT_RATIO_UNSPECIFIED or any other value passes the specs through unchanged.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mAspectRatio == ASPECT_RATIO_16_9){
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = width / 16 * 9;
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		}else if (mAspectRatio == ASPECT_RATIO_4_3){
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = width / 4 * 3;
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		}
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	// /////////////////////////////////////////////////////////////
	// //// PUBLIC METHODS
	// /////////////////////////////////////////////////////////////

	public void setPagerAdapter(AnuPagerAdapter pagerAdapter) {
		// pagerAdapter must be non-null, because getPagingMode is called on it below. The flag is
		// raised only around setAdapter.
		mPagerAdapter = pagerAdapter;
		mPagerSetup = true;
		setAdapter(pagerAdapter);
		mPagerSetup = false;
		// Starting at half of getCount, the count ViewPager pages through, leaves room to swipe in
		// both directions.
		if (mPagerAdapter.getPagingMode() == AnuPagerAdapter.PagingMode.PM_Circle){
			setCurrentItem(mPagerAdapter.getCount() / 2);
		}
	}

	@Override
	public void setAdapter(PagerAdapter adapter) {
		// Blocks adapters that bypass setPagerAdapter, which would leave mPagerAdapter unset for
		// draw and onPageSelected.
		if (!mPagerSetup)
			throw new RuntimeException("Set adapter directly isn't supported! Use setPagerAdapter.");
		super.setAdapter(adapter);
	}

	/**
	 * Stops and discards any running timer first, so only one exists. Each tick moves to the next
	 * item; in normal mode ViewPager clamps the index, so the pager stays on its last page.
	 */
	public void startFling(long interval) {

		if (mTimerTask != null) {
			mTimerTask.stop();
			mTimerTask = null;
		}

		mTimerTask = new AnuTimerTask(AnuTimerTask.INFINITE_COUNTDOWN, interval) {

			@Override
			public void onTick(long millisToFinish) {
				AnuViewPager.this.setCurrentItem(AnuViewPager.this.getCurrentItem() + 1);
			}

			@Override
			public void onFinish() {
			}
		};

		mTimerTask.start();
	}

	/**
	 * Drops the reference, so a later attach does not restart auto-flipping.
	 */
	public void stopFling() {
		if (mTimerTask != null) {
			mTimerTask.stop();
			mTimerTask = null;
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Starts the timer again, since onDetachedFromWindow stops it but keeps the reference.
		if (mTimerTask != null) {
			mTimerTask.stop();
			mTimerTask.start();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stopped but kept, so re-attaching resumes flipping.
		if (mTimerTask != null) {
			mTimerTask.stop();
		}
		super.onDetachedFromWindow();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		onLayoutChanged(changed, l, t, r, b);
	}

	@Override
	public void setOnPageChangeListener(OnPageChangeListener listener) {
		mOnPageChangeListener = listener;
	}

	@Override
	public void setOnLayoutChangeListener(cz.telsavan.widget.OnLayoutChangeListener listener) {
		mOnLayoutChangeListener = listener;
	}

	@Override
	public void onLayoutChanged(boolean changed, int l, int t, int r, int b) {
		if (mOnLayoutChangeListener != null) {
			mOnLayoutChangeListener.onLayoutChanged(this, changed, l, t, r, b);
		}
	}

	/**
	 * While enabled, onInterceptTouchEvent feeds the pager only cancel events and never
	 * intercepts, so page swiping is disabled and children still receive touches.
	 */
	public void cancelTouches(boolean enable) {
		mTouchesCanceled = enable;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean result = false;
		if (mTouchesCanceled) {
			// A cancel copy makes ViewPager drop any drag it was tracking. The copy is recycled,
			// and the caller's event is left untouched.
			MotionEvent cancelEv = MotionEvent.obtain(ev);
			cancelEv.setAction(MotionEvent.ACTION_CANCEL);
			super.onInterceptTouchEvent(cancelEv);
			cancelEv.recycle();
		} else if (mTouchesBlocked) {
			// ViewPager still sees the event to keep its state, but false is returned so it never
			// takes the gesture from children.
			super.onInterceptTouchEvent(ev);
		} else {
			result = super.onInterceptTouchEvent(ev);
		}
		return result;
	}

	// /////////////////////////////////////////////////////////////
	// //// INNER CLASES
	// /////////////////////////////////////////////////////////////

	private class InternalOnPageChangeListener implements OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
			if (mOnPageChangeListener != null)
				mOnPageChangeListener.onPageScrollStateChanged(state);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// Every scroll callback, including ones caused by the timer's own page change, stops
			// and restarts the timer.
			if (mTimerTask != null) {
				mTimerTask.stop();
				mTimerTask.start();
			}

			// Pass data to registered listener
			if (mOnPageChangeListener != null) {
				mOnPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageSelected(int position) {
			if (mOnPageChangeListener != null) {
				// Circular mode reports page positions, not adapter positions: with 5 pages,
				// position 52 is reported as 2.
				if (mPagerAdapter.getPagingMode() == AnuPagerAdapter.PagingMode.PM_Normal){
					mOnPageChangeListener.onPageSelected(position);
				}else{
					mOnPageChangeListener.onPageSelected(position % mPagerAdapter.getPageCount());
				}
				
			}
		}

	}
}
