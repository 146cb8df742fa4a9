package cz.telsavan.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import java.lang.ref.WeakReference;

public class AnuRefreshableLayout extends FrameLayout
{

	/**
	 * Moves the content view vertically. The base methods do nothing, and createInstance always
	 * returns the offsetTopAndBottom variant.
	 */
	private static class ViewScroller
	{
	
		protected View mView;
		
		public ViewScroller(View view)
		{
			mView = view;
		}
		
		public static ViewScroller createInstance(View view)
		{
			return new ViewScroller9(view);
		}
		
		public void scrollView(int newOffset)
		{
			
		}
		
		public void clearOffset()
		{
			
		}
		
		public void onLayout()
		{
			
		}
	
	}
	
	private static class ViewScroller9 extends ViewScroller
	{

		/**
		 * Stores the offset already applied to the view, because offsetTopAndBottom is relative.
		 * For example, going from 40 to 70 shifts the view by 30.
		 */
		private int mCurrentOffset;
		
		public ViewScroller9(View view)
		{
			super(view);
		}
		
		public void scrollView(int newOffset)
		{
			int diff = newOffset-mCurrentOffset;
			mView.offsetTopAndBottom(diff);
			mCurrentOffset = newOffset;
		}
		
		public void clearOffset()
		{
			// Only forgets the stored offset; the view itself is not moved.
			mCurrentOffset = 0;
		}
		
		public void onLayout()
		{
			// A layout pass puts the view back at its laid-out top, so the stored offset is
			// applied again. The outer onLayout calls this only while the header offset is
			// positive.
			mView.offsetTopAndBottom(mCurrentOffset);
		}
		
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static class ViewScroller11 extends ViewScroller
	{
	
		public ViewScroller11(View view)
		{
			super(view);
		}
		
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public void scrollView(int newOffset)
		{
			// Translation is absolute, so no previous offset has to be kept.
			mView.setTranslationY(newOffset);
		}
		
	}
	
	public static interface AnimationProgressListener
	{
		
		public void onAnimationProgress(float progress);
		
	}
	
	private class SettleAnimationListener implements Animation.AnimationListener
	{
	
		private int mOriginHeight;
		
		@Override
		public void onAnimationStart(Animation animation)
		{
			
		}
		
		@Override
		public void onAnimationEnd(Animation animation)
		{
			// Runs after the settle animation. The animation is dropped, then setRefresh pins the
			// content at the header height and starts the refresh.
			mContentView.clearAnimation();
			setRefresh();
		}
		
		@Override
		public void onAnimationRepeat(Animation animation)
		{
			
		}
	
	}
	
	/**
	 * Slides the content view and reports progress back through a Handler. With clipHeader set, it
	 * also shrinks the header clip and rewrites mRefreshHeaderOffset as it runs, so a hide ends
	 * with the offset near zero. The start offset is captured when the animation is built.
	 */
	private class HideHeaderAnimation extends TranslateAnimation
	{
	
		private Handler mHandler = new AnimHandler();
		private AnimationProgressListener mProgressListener;
		private boolean mClipHeader;
		private int mStartOffset;
		
		public HideHeaderAnimation(float fromXDelta, float toXDelta, float fromYDelta, float toYDelta, boolean clipHeader)
		{
			super(fromXDelta, toXDelta, fromYDelta, toYDelta);
			mClipHeader = clipHeader;
			mStartOffset = mRefreshHeaderOffset;
		}
		
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t)
		{
			super.applyTransformation(interpolatedTime, t);
			// Progress is posted as a whole percent in Message.what and handled later on the
			// handler's looper. For example, interpolatedTime 0.537 becomes 53 and then 0.53.
			mHandler.sendEmptyMessage((int) (100 * interpolatedTime));
		}
		
		private void onAnimationProgress(float progress)
		{
			if (mProgressListener!=null)
			{
				mProgressListener.onAnimationProgress(progress);
			}
			if (mClipHeader)
			{
				if (mRefreshHeader instanceof ClipableView)
				{
					ClipableView clipable = (ClipableView) mRefreshHeader;
					// The clip height is the padding top plus the remaining offset; a start of 120
					// at progress 0.25 leaves 90. The clip and the offset update happen only when
					// the header is a ClipableView.
					clipable.setClipRect(0, 0, mRefreshHeader.getWidth(), (int)(mContentView.getPaddingTop()+mStartOffset*(1-progress)));
					mRefreshHeader.invalidate();
					mRefreshHeaderOffset = (int)(mStartOffset*(1-progress));
				}
			}
		}
		
		public void setAnimationProgressListener(AnimationProgressListener listener)
		{
			mProgressListener = listener;
		}
		
		@SuppressLint("HandlerLeak")
		private class AnimHandler extends Handler
		{
	
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				onAnimationProgress(msg.what/100.0f);
			}
			
		}
	
	}
	
	private class HeaderAnimationListener implements Animation.AnimationListener
	{
	
		private int mOriginHeight;
		
		@Override
		public void onAnimationStart(Animation animation)
		{
			
		}
		
		@Override
		public void onAnimationEnd(Animation animation)
		{
			// After a hide animation, resetRefreshHeader puts everything back to the idle state.
			resetRefreshHeader();
		}
		
		@Override
		public void onAnimationRepeat(Animation animation)
		{
			
		}
	
	}
	
	/**
	 * A lock ListView that implements this can veto a pull even when it is at its top.
	 */
	public static interface RefreshableLayoutStateInterface
	{
	
		public boolean canRefresh();
	}
	private static enum ScrollMode
	{

		SM_Extended,
		SM_Own,
	}
	
	/**
	 * The value is zero, so any downward movement since ACTION_DOWN starts a pull. init multiplies
	 * it by display density to get pixels.
	 */
	private static final int PULL_TO_REFRESH_THRESHOLD = 0;
	/**
	 * Milliseconds before a settled header hides itself. A value of zero or less disables the
	 * timer.
	 */
	private static final int DEFAULT_AUTO_HIDE_TIMEOUT = 5000;
	
	/**
	 * Resource id of the view whose scroll position decides whether a pull may start. An id that
	 * finds no view allows pulling.
	 */
	private int mLockEntity;
	/**
	 * How far the content is pushed down, in pixels. 0 means the header is hidden;
	 * mRefreshHeaderHeight means it is fully shown.
	 */
	private int mRefreshHeaderOffset = 0;
	private int mRefreshHeaderHeight = 0;
	/**
	 * Last touch Y, used to compute the delta of each move. mTouchStartY holds the Y from
	 * ACTION_DOWN.
	 */
	private float mScrollY = 0;
	private float mPullToRefreshThreshold;
	private float mTouchStartY = 0;
	/**
	 * SM_Own means this layout owns the current drag after intercepting it.
	 */
	private ScrollMode mScrollMode = ScrollMode.SM_Extended;
	private boolean mPullToRefreshEnabled = true;
	private boolean mLockHeaderOnRefresh = true;
	private boolean mRefreshing = false;
	/**
	 * Set on ACTION_DOWN and cleared on ACTION_UP in own mode. It keeps the binding layout from
	 * hiding a header that a gesture has already revealed.
	 */
	private boolean mMoving = false;
	/**
	 * When true, the pull can go past the header height with growing resistance. When false, it is
	 * clamped to the header height.
	 */
	private boolean mInfinityMode = true;
	private AutoResetRunnable mAutoHideRunnable = null;
	private int mAutoHideTimeout = DEFAULT_AUTO_HIDE_TIMEOUT;
	
	private View mRefreshHeader;
	private ViewScroller mContentScroller;
	private View mContentView;
	
	private AnuRefreshableListView.OnRefreshListListener mOnRefreshListListener;
	
	public AnuRefreshableLayout(Context context)
	{
		super(context);
		init(context);
	}
	
	public AnuRefreshableLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		readAttrs(context, attrs);
		init(context);
	}
	
	public AnuRefreshableLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		readAttrs(context, attrs);
		init(context);
	}
	
	private void readAttrs(Context context, AttributeSet attrs)
	{
		// Index 0 is the lock view id and index 1 the auto-hide timeout. Only the XML constructors
		// read them, so the one-argument constructor keeps the defaults.
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AnuRefreshableLayout);
		mLockEntity = typedArray.getResourceId(0, 0);
		mAutoHideTimeout = typedArray.getInteger(1, DEFAULT_AUTO_HIDE_TIMEOUT);
		typedArray.recycle();
	}
	
	private void init(Context context)
	{
		mPullToRefreshThreshold = PULL_TO_REFRESH_THRESHOLD*getResources().getDisplayMetrics().density;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		boolean intercept = false;
		// No pull can start while a refresh is running, while pulling is disabled, or while the
		// lock view is scrolled away from its top. In those cases every event goes to the
		// children.
		if (canRefresh()&&mPullToRefreshEnabled&&!mRefreshing)
		{
			int action = ev.getAction();
			switch(action)
			{
				case MotionEvent.ACTION_DOWN:
					mScrollY = ev.getY();
					mTouchStartY = mScrollY;
					mMoving = true;
					mScrollMode = ScrollMode.SM_Extended;
					break;
				case MotionEvent.ACTION_MOVE:
					// A positive diffY means the finger moved up. For example, a last Y of 300 and
					// a new Y of 312 give -12, a downward pull.
					int diffY = (int) (mScrollY-ev.getY());
					mScrollY = ev.getY();
					// Intercepting sends the rest of this gesture to onTouchEvent in own mode. The
					// header becomes visible before any offset is applied.
					if (mScrollMode==ScrollMode.SM_Extended&&diffY<0&&mScrollY-mTouchStartY>=mPullToRefreshThreshold)
					{
						mRefreshHeader.setVisibility(View.VISIBLE);
						mScrollMode = ScrollMode.SM_Own;
						intercept = true;
					}
					break;
				case MotionEvent.ACTION_CANCEL:
					resetRefreshHeader();
					break;
			}
		}
		return intercept;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		// When no child took the gesture, events arrive here directly. They go through the
		// intercept logic so a downward drag can still switch to own mode. Returning true keeps
		// the rest of the gesture coming here.
		if (mScrollMode!=ScrollMode.SM_Own)
		{
			onInterceptTouchEvent(ev);
		}
		else
		{
			if (mPullToRefreshEnabled&&!mRefreshing)
			{
				int action = ev.getAction();
				switch(action)
				{
					case MotionEvent.ACTION_MOVE:
						int diffY = (int) (mScrollY-ev.getY());
						mScrollY = ev.getY();
						onPullToRefresh(diffY);
						break;
					case MotionEvent.ACTION_UP:
						// The release decides between settling and hiding. Scroll mode is reset so
						// the next gesture starts in extended mode.
						checkRefreshableHeaderState();
						mScrollMode = ScrollMode.SM_Extended;
						setVerticalScrollBarEnabled(true);
						mMoving = false;
						break;
					case MotionEvent.ACTION_CANCEL:
						resetRefreshHeader();
						break;
				}
			}
		}
		return true;
	}
	
	protected void checkRefreshableHeaderState()
	{
		// With a header of 100: a release at 130 settles, or hides without refreshing when locking
		// is off. A release at 60 hides. A release at 0 only makes the header view invisible.
		if (mRefreshHeaderOffset>=mRefreshHeaderHeight)
		{
			if (!mLockHeaderOnRefresh)
			{
				hideRefreshHeader();
			}
			else
			{
				settleRefreshHeader();
			}
		}
		else
		{
			if (mRefreshHeaderOffset>0)
			{
				hideRefreshHeader();
			}
			else if (mRefreshHeaderOffset==0)
			{
				mRefreshHeader.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	private void onPullToRefresh(int deltaY)
	{
		if (mInfinityMode)
		{
			if (deltaY<0)
			{
				// The offset as a fraction of header height. Up to 1, the content moves at half
				// the finger's speed.
				float oldOffset = (float)mRefreshHeaderOffset/mRefreshHeaderHeight;
				if (oldOffset<=1)
				{
					mRefreshHeaderOffset = mRefreshHeaderOffset+(-deltaY/2);
				}
				else
				{
					// beyond the header height the pull gets progressively harder
					float factor = (float) Math.pow(0.5, oldOffset-1.0f);
					// By precedence this is (-(int)(deltaY*factor))/2. With header 100, offset 150
					// and deltaY -20, the factor is about 0.707, the product truncates to -14, and
					// the step is 7. A zero step is raised to 1 so a slow pull still moves.
					int step = -(int)(deltaY*factor)/2;
					step = step==0?1:step;
					mRefreshHeaderOffset += step;
				}
				setHeaderOffset(mRefreshHeaderOffset);
				float offsetInPercent = (float) mRefreshHeaderOffset/mRefreshHeaderHeight;
				if (mOnRefreshListListener!=null)
				{
					mOnRefreshListListener.onPullToRefresh(offsetInPercent, mRefreshHeaderOffset, false);
				}
			}
			else if (mRefreshHeaderOffset>0)
			{
				// Upward moves only shrink a header that is already open. They move at full finger
				// speed and stop at 0.
				if (deltaY>0)
				{
					mRefreshHeaderOffset += -deltaY;
					if (mRefreshHeaderOffset<0)
					{
						mRefreshHeaderOffset = 0;
					}
					setHeaderOffset(mRefreshHeaderOffset);
					if (mOnRefreshListListener!=null)
					{
						float offsetInPercent = (float) mRefreshHeaderOffset/mRefreshHeaderHeight;
						mOnRefreshListListener.onPullToRefresh(offsetInPercent, mRefreshHeaderOffset, false);
					}
				}
			}
		}
		else
		{
			// Without infinity mode, the offset follows the finger one to one and stays between 0
			// and the header height.
			if ((mRefreshHeaderOffset>0&&deltaY>0)||deltaY<0)
			{
				mRefreshHeaderOffset += -deltaY;
				if (mRefreshHeaderOffset>=mRefreshHeaderHeight)
				{
					mRefreshHeaderOffset = mRefreshHeaderHeight;
				}
				else if (mRefreshHeaderOffset<0)
				{
					mRefreshHeaderOffset = 0;
				}
				setHeaderOffset(mRefreshHeaderOffset);
				if (mOnRefreshListListener!=null)
				{
					float offsetInPercent = (float) mRefreshHeaderOffset/mRefreshHeaderHeight;
					mOnRefreshListListener.onPullToRefresh(offsetInPercent, mRefreshHeaderOffset, false);
				}
			}
		}
	}
	
	private void setHeaderOffset(int offset)
	{
		// Moves the content, then clips the header to the padding top plus the offset, so only the
		// uncovered part is drawn.
		mContentScroller.scrollView(offset);
		if (mRefreshHeader instanceof ClipableView)
		{
			ClipableView clipable = (ClipableView) mRefreshHeader;
			clipable.setClipRect(0, 0, mRefreshHeader.getWidth(), mContentView.getPaddingTop()+offset);
			mRefreshHeader.invalidate();
		}
	}
	
	public final void hideRefreshHeader()
	{
		// Does nothing when the header is already hidden. Otherwise it cancels any pending
		// auto-hide and animates the content up by the current offset over 250 ms, ending in
		// resetRefreshHeader.
		if (mRefreshHeaderOffset!=0)
		{
			removeAutoHideRunnable();
			final int startOffset = mRefreshHeaderOffset;
			HideHeaderAnimation anim = new HideHeaderAnimation(0, 0, 0, -mRefreshHeaderOffset, true);
			anim.setDuration(250);
			anim.setAnimationListener(new HeaderAnimationListener());
			anim.setFillAfter(false);
			anim.setFillBefore(true);
			anim.setFillEnabled(true);
			anim.setAnimationProgressListener(new AnimationProgressListener()
			{
				
				@Override
				public void onAnimationProgress(float progress)
				{
					// Listener offsets come from the start value captured before the animation,
					// not from the field the animation rewrites.
					float currentHeaderOffset = startOffset*(1.0f-progress);
					float offsetInPer = currentHeaderOffset/mRefreshHeaderHeight;
					if (mOnRefreshListListener!=null)
					{
						mOnRefreshListListener.onPullToRefresh(offsetInPer, (int)currentHeaderOffset, true);
					}
				}
			});
			mContentView.startAnimation(anim);
		}
	}
	
	private void removeAutoHideRunnable()
	{
		if (mAutoHideRunnable!=null)
		{
			removeCallbacks(mAutoHideRunnable);
			mAutoHideRunnable = null;
		}
	}
	
	public final void settleRefreshHeader()
	{
		if (mRefreshHeaderOffset!=0)
		{
			// The distance above the header height; an offset of 150 with a header of 100 gives
			// 50. The content slides up by this much, and nothing is clipped.
			final int offsetDiff = mRefreshHeaderOffset-mRefreshHeaderHeight;
			HideHeaderAnimation anim = new HideHeaderAnimation(0, 0, 0, -offsetDiff, false);
			anim.setDuration(250);
			anim.setAnimationListener(new SettleAnimationListener());
			anim.setFillAfter(false);
			anim.setFillBefore(true);
			anim.setFillEnabled(true);
			anim.setAnimationProgressListener(new AnimationProgressListener()
			{
				
				@Override
				public void onAnimationProgress(float progress)
				{
					// mRefreshHeaderOffset is not rewritten during a settle, so this interpolates
					// from the release offset down to the header height.
					float currentHeaderOffset = mRefreshHeaderOffset-offsetDiff*progress;
					float offsetInPer = currentHeaderOffset/mRefreshHeaderHeight;
					if (mOnRefreshListListener!=null)
					{
						mOnRefreshListListener.onPullToRefresh(offsetInPer, (int)currentHeaderOffset, true);
					}
				}
			});
			mContentView.startAnimation(anim);
		}
	}
	
	public final void showRefreshHeader()
	{
		// Opens the header at full height at once, with no animation, no listener calls and no
		// auto-hide timer. The layout that binds the header must have run first.
		mRefreshing = true;
		mRefreshHeaderOffset = mRefreshHeaderHeight;
		mRefreshHeader.setVisibility(View.VISIBLE);
		setHeaderOffset(mRefreshHeaderOffset);
	}
	
	private void resetRefreshHeader()
	{
		// Returns to idle: content back at 0, header hidden and refreshing cleared. The listener
		// is told the offset is zero before onReset.
		removeAutoHideRunnable();
		setHeaderOffset(0);
		mRefreshing = false;
		mRefreshHeaderOffset = 0;
		mRefreshHeader.setVisibility(View.INVISIBLE);
		if (mOnRefreshListListener!=null)
		{
			mOnRefreshListListener.onPullToRefresh(0.0f, 0, true);
			mOnRefreshListListener.onReset();
		}
	}
	
	private void setRefresh()
	{
		// Pins the content at exactly the header height and arms the auto-hide timer when the
		// timeout is positive. It then starts the refresh.
		mRefreshHeaderOffset = mRefreshHeaderHeight;
		setHeaderOffset(mRefreshHeaderHeight);
		if (mAutoHideTimeout>0)
		{
			mAutoHideRunnable = new AutoResetRunnable(this);
			postDelayed(mAutoHideRunnable, mAutoHideTimeout);
		}
		refresh();
	}
	
	public final void refresh()
	{
		// The flag stays set until the header is reset, and it blocks new pulls until then.
		mRefreshing = true;
		if (mOnRefreshListListener!=null)
		{
			mOnRefreshListListener.onRefresh();
		}
	}
	
	public void setOnRefreshListListener(AnuRefreshableListView.OnRefreshListListener listener)
	{
		mOnRefreshListListener = listener;
	}
	
	public boolean isRefreshing()
	{
		return mRefreshing;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
		// Children are bound once: index 0 is the header and index 1 the content. The header
		// height is taken from this measure and not updated later.
		if (mContentView==null&&getChildCount()>=2)
		{
			mRefreshHeader = getChildAt(0);
			mContentView = getChildAt(1);
			mRefreshHeaderHeight = mRefreshHeader.getMeasuredHeight();
			if (!mMoving&&mRefreshHeaderOffset==0)
			{
				mRefreshHeader.setVisibility(View.INVISIBLE);
			}
			mContentScroller = ViewScroller.createInstance(mContentView);
		}
		// Re-applies the content offset that the layout pass just undid.
		if (mRefreshHeaderOffset>0)
		{
			mContentScroller.onLayout();
		}
	}
	
	private boolean canRefresh()
	{
		boolean result = true;
		// Decides whether the lock view is at its top. With no such view any pull is allowed, and
		// views other than ListView and ScrollView never block one.
		View view = findViewById(mLockEntity);
		if (view!=null)
		{
			if (view instanceof ListView)
			{
				ListView listView = (ListView) view;
				if (view instanceof RefreshableLayoutStateInterface)
				{
					RefreshableLayoutStateInterface stateInterface = (RefreshableLayoutStateInterface) view;
					// A state-aware list blocks when it vetoes, or when its first visible row is
					// not item 0 flush at the top. An empty list passes the position checks.
					if (!stateInterface.canRefresh()||listView.getFirstVisiblePosition()!=0||(listView.getChildCount()>0&&listView.getChildAt(0).getTop()!=0))
					{
						result = false;
					}
				}
				else
				{
					//indicates that listview start from beginning (if empty, that OK)
					result = listView.getChildCount()==0||(listView.getFirstVisiblePosition()==0&&listView.getChildAt(0).getTop()==0);
				}
			}
			else if (view instanceof ScrollView)
			{
				ScrollView scrollView = (ScrollView) view;
				if (scrollView.getScrollY()!=0)
				{
					result = false;
				}
			}
		}
		return result;
	}
	
	public void enablePullToRefresh(boolean enable)
	{
		// Disabling stops new pulls. It also makes this layout ignore the moves and release of a
		// drag already in own mode.
		mPullToRefreshEnabled = enable;
	}
	
	public void setInfinityMode(boolean infinity)
	{
		mInfinityMode = infinity;
	}
	
	public void setAutoHideTimeout(int timeout)
	{
		// Affects only later settles; a timer already posted keeps its delay.
		mAutoHideTimeout = timeout;
	}
	
	private static class AutoResetRunnable implements Runnable
	{
	
		/**
		 * Weak, so a pending post does not keep the layout reachable. Once the reference is
		 * cleared, run does nothing.
		 */
		private WeakReference<AnuRefreshableLayout> mLayoutRef;
		
		private AutoResetRunnable(AnuRefreshableLayout layout)
		{
			mLayoutRef = new WeakReference<AnuRefreshableLayout>(layout);
		}
		
		@Override
		public void run()
		{
			AnuRefreshableLayout layout = mLayoutRef.get();
			if (layout!=null)
			{
				layout.hideRefreshHeader();
			}
		}
	
	}
	
}
