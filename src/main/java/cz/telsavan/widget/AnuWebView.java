/*
 * A WebView that passes each scroll change to every registered OnViewScrollListener and exposes
 * its protected scrollbar drawing. Depending on the API level, it shows or hides the zoom buttons
 * and clears its content, through small strategy classes chosen in createInstance. An optional
 * GestureDetector, installed by enableDoubleTapToZoom(false), filters touches. Only events with
 * pointer id 0 reach WebView, and events arriving within the double-tap timeout after a double tap
 * are consumed without being passed on.
 */
package cz.telsavan.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ZoomButtonsController;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class AnuWebView extends WebView
{
    /**
     * Constructor. Just calls parent's constructor.
     * 
     * @param context The context for the web view.
     */
    public AnuWebView(Context context)
    {
        super(context);
        init(context);
    }

    /**
     * Constructor. Just calls parent's constructor.
     * 
     * @param context The context for the web view.
     * @param attributeSet The attributes for the web view.
     */
    public AnuWebView(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
        init(context);
    }

    /**
     * Constructor. Just calls parent's constructor.
     * 
     * @param context The context for the web view.
     * @param attributeSet The attributes for the web view.
     * @param defaultStyle The default style.
     */
    public AnuWebView(Context context, AttributeSet attributeSet, int defaultStyle)
    {
        super(context, attributeSet, defaultStyle);
        init(context);
    }

    /**
     * Constructor. Just calls parent's constructor.
     * 
     * @param context The context for the web view.
     * @param attributeSet The attributes for the web view.
     * @param defaultStyle The default style.
     * @param privateBrowsing Use privateBrowsing mode.
     */
    @SuppressLint("NewApi")
	public AnuWebView(Context context, AttributeSet attributeSet, int defaultStyle, boolean privateBrowsing)
    {
        super(context, attributeSet, defaultStyle, privateBrowsing);
        init(context);
    }

    private static final String TAG = "TitleBarWebView";

    /**
     * Null until enableDoubleTapToZoom(false), so by default every touch goes straight to WebView.
     */
    private GestureDetector mGestureDetector;
    /**
     * Set by onDoubleTapEvent and cleared once the double-tap timeout has passed since
     * mPreventActionTime.
     */
    private boolean mPreventAction;
    private long mPreventActionTime;

    /**
     * Called in insertion order; a listener added twice is called twice.
     */
    private ArrayList<OnViewScrollListener> mOnViewScrollListeners = new ArrayList<OnViewScrollListener>();
    
    /**
     * Only stored and returned here; nothing in this class reads it for layout or drawing.
     */
    private int mTopOffset = 0;
    
    private void init(Context context)
    {
    }

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// WebView updates its own state first, then each listener gets the new and old offsets.
		super.onScrollChanged(l, t, oldl, oldt);
		for (OnViewScrollListener onScrollItem : mOnViewScrollListeners){
			onScrollItem.onScrollChanged(l, t, oldl, oldt);
		}
	}
	
	public void addOnViewScrollListener(OnViewScrollListener onScrollListener){
		mOnViewScrollListeners.add(onScrollListener);
	}
	
	public void setTopOffset(int value){
		mTopOffset = value;
	}
	
	public int getTopOffset(){
		return mTopOffset;
	}
	
	
	/**
	 * Lets outside code draw this view's scrollbars onto any canvas by calling the protected
	 * onDrawScrollBars.
	 */
	public void drawScrollBars(Canvas canvas){
		onDrawScrollBars(canvas);
	}
	
	// /////////////////////////////////////////////////////////////
	// //// INNER METHODS
	// /////////////////////////////////////////////////////////////

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Starts as true, so an event the filter drops, whether from another pointer or inside the
		// double-tap window, is still reported as consumed.
		boolean result = true;
		if (mGestureDetector != null){
			final int action = ev.getAction();

			// Extract the pointer index from the action
			final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			final int pointerId = ev.getPointerId(pointerIndex);

			if (pointerId == 0) {
				// The detector sees the event before the check, so a double-tap event refreshes
				// the timestamp that the check below uses.
				mGestureDetector.onTouchEvent(ev);

				// Swallow events that belong to a recent double tap
				if (mPreventAction) {
					// Events within one double-tap timeout of the last double-tap event are
					// consumed here and never reach WebView.
					if (System.currentTimeMillis() - mPreventActionTime <= ViewConfiguration.getDoubleTapTimeout()) {
						return result;
					}
	
					mPreventAction = false;
				}
	
				result = super.onTouchEvent(ev);
			}
		}else{
			result = super.onTouchEvent(ev);
		}
		
		return result;
	}


	/**
	 * Passing false installs the detector that swallows double-tap events; passing true removes it
	 * and restores plain WebView handling.
	 */
	public void enableDoubleTapToZoom(boolean enable) {

		if (!enable) {
			mGestureDetector = new GestureDetector(getContext(), new GestureListener());
		} else {
			mGestureDetector = null;
		}

	}
	
	public void enableZoomButtons(boolean enable){
		if (enable == false){
			ZoomButtonHider.createInstance().hideZoomButtons(this);
		}else{
			ZoomButtonHider.createInstance().showZoomButtons(this);
		}
	}
	
	public void clearWebContent(){
		WebViewContentCleaner.createInstance().clearWebContent(this);
	}
	
	private static abstract class ZoomButtonHider {

		/**
		 * API 11 and later use the public WebSettings switch; older versions fall back to
		 * reflection.
		 */
		public static ZoomButtonHider createInstance() {
			ZoomButtonHider result = null;

			if (Build.VERSION.SDK_INT >= 11) {
				result = new ZoomButtonHider11();
			} else {
				result = new ZoomButtonHider9();
			}

			return result;
		}

		public abstract void hideZoomButtons(WebView webView);
		public abstract void showZoomButtons(WebView webView);
	}
	private static class ZoomButtonHider11 extends ZoomButtonHider {

		@SuppressLint("NewApi")
		@Override
		public void hideZoomButtons(WebView webView) {
			WebSettings settings = webView.getSettings();
			settings.setDisplayZoomControls(false);
		}

		@SuppressLint("NewApi")
		@Override
		public void showZoomButtons(WebView webView) {
			WebSettings settings = webView.getSettings();
			settings.setDisplayZoomControls(true);
		}
	}

	private static class ZoomButtonHider9 extends ZoomButtonHider {

		@Override
		public void hideZoomButtons(WebView webView) {
			// Replaces WebView's private mZoomButtonsController with a new controller whose
			// controls have the requested visibility. If the field is missing or cannot be set,
			// the exception is printed and the view is left unchanged.
			Field f;
			try {
				f = WebView.class.getDeclaredField("mZoomButtonsController");
				f.setAccessible(true);
				ZoomButtonsController z = new ZoomButtonsController(webView);
				z.getZoomControls().setVisibility(View.GONE);
				try {
					f.set(webView, z);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void showZoomButtons(WebView webView) {
			Field f;
			try {
				f = WebView.class.getDeclaredField("mZoomButtonsController");
				f.setAccessible(true);
				ZoomButtonsController z = new ZoomButtonsController(webView);
				z.getZoomControls().setVisibility(View.VISIBLE);
				try {
					f.set(webView, z);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			}
		}
	}
	
	private static abstract class WebViewContentCleaner{

		public static WebViewContentCleaner createInstance() {
			WebViewContentCleaner result = null;

			// API 18 and later load a blank page; older versions call clearView.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				result = new WebViewContentCleaner18();
			} else {
				result = new WebViewContentCleaner9();
			}

			return result;
		}
		
		public abstract void clearWebContent(WebView webView);
		
	}
	
	private static class WebViewContentCleaner18 extends WebViewContentCleaner
	{
		@Override
		public void clearWebContent(WebView webView) {
			// Loading about:blank replaces the current page with an empty one.
			webView.loadUrl("about:blank");
		}
	}

	private static class WebViewContentCleaner9 extends WebViewContentCleaner {
		@Override
		public void clearWebContent(WebView webView) {
			webView.clearView();
		}
	}
	
	// /////////////////////////////////////////////////////////////
	// //// INNER CLASSES
	// /////////////////////////////////////////////////////////////

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {

		/**
		 * Runs on the second tap's down event; onDoubleTapEvent follows for that same event and
		 * sets the flag again, so this reset lasts only until then.
		 */
		@Override
		public boolean onDoubleTap(MotionEvent e) {

			mPreventAction = false;
			mPreventActionTime = System.currentTimeMillis();

			return true;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			// Called for each down, move and up of the second tap, so the swallow window is
			// measured from the last of them.
			mPreventAction = true;
			mPreventActionTime = System.currentTimeMillis();
			return true;
		}
	}
}
