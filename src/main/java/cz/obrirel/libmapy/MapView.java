package cz.obrirel.libmapy;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import cz.telsavan.location.AnuLocation;
import cz.telsavan.storage.ApplicationStorage;
import cz.telsavan.util.Log;
import cz.telsavan.widget.motion.ViewTouchController;
import cz.obrirel.libmapy.exceptions.NativeComponentException;
import cz.obrirel.libmapy.exceptions.NativeLibrariesLoadException;
import cz.obrirel.libmapy.render.AbstractClickableItem;
import cz.obrirel.libmapy.render.MapController;
import cz.obrirel.libmapy.render.MapSpaceInfo;
import cz.obrirel.libmapy.util.ActivityCallbacks;
import cz.obrirel.libmapy.util.NativeAssetBuilder;
import cz.obrirel.libmapy.util.location.MapLocationItem;

/**
 * <p>
 * Map View.
 * </p>
 * <p>
 * This view represents render view, which runs within own thread. Wraps map controller and map render controller.
 * </p>
 * 
 */
public class MapView extends FrameLayout implements ActivityCallbacks {

	/**
	 * TAG of mapview logging system.
	 */
	public static final String LOGTAG = "MapView";

	/**
	 * Shared preferences filename to store data in.
	 */
	public static final String SHARED_PREFERENCES = "mapPreferences";

	/**
	 * Interface definition for a callback to be invoked when a user starts or stop to interact with map view
	 */
	public interface OnMapInteractionListener {

		/**
		 * Called when user starts to interact with map view by move or pinch.
		 */
		public void onUserMapInteractionStart();

		/**
		 * Called when user stops interaction with map view (end of move or pinch).
		 */
		public void onUserMapInteractionEnd();
	}

	/**
	 * Interface definition for a callback to be invoked when a user click over map or one of clickable items located
	 * within map view.
	 */
	public interface OnMapItemClickListener {

		/**
		 * Called when user click on clickable POI.
		 * 
		 * @param clickable clickable item abstraction
		 * @param lon x coordinate in map space where user click
		 * @param lat y coordinate in map space where user click
		 */
		public void onClickableItemClick(AbstractClickableItem clickable, float lon, float lat);

		/**
		 * Called when user long-click over clickable POI.
		 * 
		 * @param clickable clickable item abstraction
		 * @param lon x coordinate in map space where user click
		 * @param lat y coordinate in map space where user click
		 */
		public void onClickableItemLongClick(AbstractClickableItem clickable, float lon, float lat);

		/**
		 * Called when there is a click on empty space.
		 * 
		 * @param lon x coordinate in map space where user click
		 * @param lat y coordinate in map space where user click
		 */
		public void onVoidClick(float lon, float lat);
	}

	/**
	 * Interface definition for a callback to be invoked when the native asset builder changes state.
	 */
	public interface OnMapAssetBuilderListener {
		/**
		 * Called when asset builder has not started of some reason.
		 */
		public void onAssetBuildNoNeed();

		/**
		 * Called when asset builder has been started.
		 */
		public void onAssetBuildStart();

		/**
		 * Called when asset builder has been done.
		 */
		public void onAssetBuildDone();
	}

	/**
	 * Dispatch touch events to map view controller.
	 * 
	 * @hide
	 */
	private class OnTouchEventListener implements ViewTouchController.OnClickListener,
			ViewTouchController.OnMoveListener {

		@Override
		public boolean onTouchStart() {
			// A new touch stops any running camera animation, such as a kinetic move, so the
			// finger takes over at once.
			mMapController.getCamera().cancelAnimation();
			return true;
		}

		@Override
		public boolean onTouchEnd() {
			return true;
		}

		@Override
		public void onMoveStart(float startX, float startY) {
			// lock rendering until onMoveEnd is called
			mMapController.lockRenderDraw();
			startRender();
			// Text scene updates stay off for the whole gesture and are re-enabled in the matching
			// end callback.
			mMapController.enableTextSceneUpdate(false);
			if (mOnMapInteractionListener != null) {
				mOnMapInteractionListener.onUserMapInteractionStart();
			}
		}

		@Override
		public void onMoveEnd(float endX, float endY) {
			mMapController.enableTextSceneUpdate(true);
			mMapController.requestMapLoad(true);
			mMapController.requestMapUpdate(true, true, true);

			// Lifts the release velocity into the kinetic move, scaled by 18 and divided by
			// display density. For example, endX 100 at density 2 gives a kinetic X of 900.
			mMapController.getCamera().animateKineticMove(endX * 18.0f / mDisplayDensity,
					endY * 18.0f / mDisplayDensity, 0.1f);
			if (mOnMapInteractionListener != null) {
				mOnMapInteractionListener.onUserMapInteractionEnd();
			}
			// unlock rendering after onMoveEnd
			mMapController.unlockRenderDraw();
		}

		@Override
		public boolean onMove(float x, float y) {
			// Raw pixel deltas are divided by density before reaching the controller, as with all
			// positions in this listener.
			mMapController.moveBy(x / mDisplayDensity, y / mDisplayDensity);
			return true;
		}

		@Override
		public boolean onPinchStart() {
			// lock rendering until onPinchEnd is called
			mMapController.lockRenderDraw();
			startRender();
			mMapController.enableTextSceneUpdate(false);
			if (mOnMapInteractionListener != null) {
				mOnMapInteractionListener.onUserMapInteractionStart();
			}
			return true;
		}

		@Override
		public void onPinchEnd(float speed_x1, float speed_y1, float speed_x2, float speed_y2) {
			mMapController.enableTextSceneUpdate(true);
			mMapController.requestMapUpdate(false, true, true);
			if (mOnMapInteractionListener != null) {
				mOnMapInteractionListener.onUserMapInteractionEnd();
			}
			// unlock rendering after onPinchEnd
			mMapController.unlockRenderDraw();
		}

		@Override
		public boolean onPinchScale(float degree, float x, float y) {
			mMapController.scaleBy(degree, x / mDisplayDensity, y / mDisplayDensity);
			return true;
		}

		@Override
		public boolean onPinchRotate(float angle, float x, float y) {
			// Rotation is ignored but still reported as handled.
			return true;
		}

		@Override
		public boolean onClick(final float x, final float y) {
			float clickedX = x / mDisplayDensity;
			float clickedY = y / mDisplayDensity;
			AbstractClickableItem clickable = mMapController.onClick(clickedX, clickedY);
			MapSpaceInfo mapInfo = mMapController.getMapSpaceInfo();
			float scale = 1.0f / mapInfo.getScale();
			RectF mapSpace = mapInfo.getMapSpace();
			// Scale is the inverse of the map scale, so it gives map units per density-independent
			// pixel. With left 1000, map scale 0.5 and clickedX 10, mapX is 1000 + 10 * 2 = 1020.
			float mapX = mapSpace.left + clickedX * scale;
			// Measured from the bottom edge and subtracted, because screen Y grows downward while
			// map Y grows upward.
			float mapY = mapSpace.bottom - clickedY * scale;
			if (mOnMapItemClickListener != null) {
				if (clickable != null) {
					mOnMapItemClickListener.onClickableItemClick(clickable, mapX, mapY);
					// The click is consumed only when a listener exists and an item was hit. A
					// void click still notifies the listener but returns false.
					return true;
				} else {
					mOnMapItemClickListener.onVoidClick(mapX, mapY);
				}
			}
			return false;
		}

		@Override
		public void onLongClick(float xPos, float yPos) {
			float x = xPos / mDisplayDensity;
			float y = yPos / mDisplayDensity;
			if (mOnMapItemClickListener != null) {
				MapSpaceInfo mapInfo = mMapController.getMapSpaceInfo();
				float scale = 1.0f / mapInfo.getScale();
				RectF mapSpace = mapInfo.getMapSpace();
				// Truncated to int because the location is built from integer LMS coordinates. The
				// long-click callback therefore receives whole-number coordinates.
				int mapX = (int) (mapSpace.left + x * scale);
				int mapY = (int) (mapSpace.bottom - y * scale);
				AnuLocation location = AnuLocation.createLocationFromLMS(mapX, mapY, 0);
				AbstractClickableItem clickable = mMapController.onClick(x, y);
				// keep only items of type 7, otherwise use the long-clicked location
				if (clickable == null || clickable.getItemType() != 7) {
					// Any other hit, or no hit, is reported as a location item at the pressed
					// point and current zoom.
					clickable = MapLocationItem.createInstance(location, mapInfo.getZoom());
				}

				mOnMapItemClickListener.onClickableItemLongClick(clickable, mapX, mapY);
			}
		}

		@Override
		public boolean onDoubleClick(float xPos, float yPos) {
			float x = xPos / mDisplayDensity;
			float y = yPos / mDisplayDensity;
			// Zooms in one step around the tapped point. A double touch zooms out one step.
			mMapController.animateZoom(x, y, 1);
			return true;
		}

		@Override
		public void onDoubleTouch(float xPos, float yPos) {
			float x = xPos / mDisplayDensity;
			float y = yPos / mDisplayDensity;
			mMapController.animateZoom(x, y, -1);
			mMapController.unlockRenderDraw();
		}

	}

	/**
	 * Dispatch start event of rendering to map view
	 * 
	 * @hide
	 */
	private class MapRenderListener implements MapController.RenderListener {

		@Override
		public void onRenderStop() {
			stopRender();
		}

		@Override
		public void onRenderStart() {
			startRender();
		}
	}

	public static float sDensity;
	private String mExternalResourcePath;
	private String mInternalResourcePath;
	private IMapRenderView mMapRenderView;
	private MapController mMapController;
	private boolean mCreated = false;
	private boolean mMapInteractionEnabled = true;
	private ViewTouchController mViewTouchController;
	private MapStateChangeListener mMapStateChangeListener;
	private OnMapInteractionListener mOnMapInteractionListener;
	private OnMapItemClickListener mOnMapItemClickListener;
	private boolean mRenderEnabled = true;
	private float mDisplayDensity = 1.0f;
	private OnMapAssetBuilderListener mOnMapAssetBuilderListener;

	private abstract static class MapRenderViewCreator {
		public static MapRenderViewCreator createInstance() {
			// The texture view is used from API 14 on, except on devices whose brand is
			// BlackBerry. Those and older devices use the surface view.
			if (Build.VERSION.SDK_INT >= 14 && !"BlackBerry".equals(Build.BRAND)) {
				return new MapRenderViewCreator14();
			} else {
				return new MapRenderViewCreator9();
			}
		}

		public abstract IMapRenderView createMapRenderView(Context context);
	}

	private static class MapRenderViewCreator14 extends MapRenderViewCreator {
		@Override
		public IMapRenderView createMapRenderView(Context context) {
			Log.i(LOGTAG, "Using GLTextureView implementation");
			return new MapTextureView(context);
		}
	}

	private static class MapRenderViewCreator9 extends MapRenderViewCreator {
		@Override
		public IMapRenderView createMapRenderView(Context context) {
			Log.i(LOGTAG, "Using GLSurfaceView implementation");
			return new MapGLSurfaceView(context);
		}
	}

	public static boolean sNativeLibreriesLoaded = false;

	static {
		try {
			loadNativeLibreries();
			sNativeLibreriesLoaded = true;
		} catch (UnsatisfiedLinkError exception) {
			Log.e(LOGTAG, "Error loading native libreries: " + exception.toString());
			sNativeLibreriesLoaded = false;
		}
	}

	/**
	 * Load native libreries.
	 * 
	 * @throws UnsatisfiedLinkError
	 */
	private static void loadNativeLibreries() {
		// Loaded one by one in this order. The first library that fails stops the rest and leaves
		// the flag false.
		System.loadLibrary("curl");
		System.loadLibrary("jniutils");
		System.loadLibrary("xml2");
		System.loadLibrary("core");
		System.loadLibrary("sharedutils");
		System.loadLibrary("dataloader");
		System.loadLibrary("maprender");
	}

	/**
	 * Create map view.
	 * 
	 * @param context context
	 */
	public MapView(Context context) {
		super(context);
		init(context);
	}

	/**
	 * Create map view.
	 * 
	 * @param context context
	 * @param attrs attribute set
	 */
	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Create map view.
	 * 
	 * @param context context
	 * @param attrs attribute set
	 * @param defStyle style of map view
	 */
	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Initialize map view.
	 * 
	 * @param context context
	 */
	private void init(Context context) {
		// Static, so every new instance overwrites it with its own context's density.
		MapView.sDensity = context.getResources().getDisplayMetrics().density;
		mMapRenderView = MapRenderViewCreator.createInstance().createMapRenderView(context);
		MapView.this.addView(mMapRenderView.getView());
		mMapController = new MapController(context, getResources());

		// keep render view hidden initially
		setVisibility(GONE);
	}

	private void createRenderController(final boolean offlineMode) {
		Context context = getContext();

		// If setup returns false, nothing below runs, the view stays hidden, mCreated stays false
		// and onMapCreated is not called.
		if (mMapController.setup(mInternalResourcePath, mExternalResourcePath)) {
			// show render view as creation of map is ready
			setVisibility(VISIBLE);

			mMapController.setRenderListener(new MapRenderListener());
			mMapController.enableOfflineMode(offlineMode);
			mMapController.loadStyleSet();

			// create interface controller
			mViewTouchController = ViewTouchController.createControlInterface(context, getWidth(), getHeight());

			OnTouchEventListener onTouchEventListener = new OnTouchEventListener();
			mViewTouchController.setOnClickListener(onTouchEventListener);
			mViewTouchController.setOnMoveListener(onTouchEventListener);

			mMapRenderView.setRenderer(mMapController.getRender());
			// Applies any rendering choice made through enableRendering before the map existed.
			enableRendering(mRenderEnabled);
			mCreated = true;

			// Until this point the density is 1.0. Touch handlers are only registered above, so
			// they always see the render density.
			mDisplayDensity = mMapController.getRenderDensity();
			if (mMapStateChangeListener != null) {
				mMapStateChangeListener.onMapCreated();
			}
		}
	}

	/**
	 * Start map rendering controller.
	 * 
	 * @param internalResourcePath internal resource path
	 * @param externalResourcePath external resource path
	 * @param offlineMode true to enable offline mode, false for online
	 * @throws NativeComponentException
	 */
	public void startMap(String internalResourcePath, String externalResourcePath, final boolean offlineMode)
			throws NativeComponentException {
		if (!sNativeLibreriesLoaded) {
			throw new NativeLibrariesLoadException("Error when loading native libreries", null);
		}

		mInternalResourcePath = internalResourcePath;
		mExternalResourcePath = externalResourcePath;
		int versionCode = 0;
		final Context context = getContext();
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 1);
			versionCode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// versionCode stays 0
		}

		// Hidden while assets are checked or built. createRenderController shows it again once the
		// map is set up.
		setVisibility(GONE);

		ApplicationStorage storage = new ApplicationStorage(context, mInternalResourcePath);
		NativeAssetBuilder builder = new NativeAssetBuilder(context, storage, SHARED_PREFERENCES);
		if (builder.isNewVersionAvalible(versionCode)) {
			if (mOnMapAssetBuilderListener != null) {
				mOnMapAssetBuilderListener.onAssetBuildStart();
			}
			// The listener is attached before execute, and the render controller is created only
			// from its callback once the asset check is done.
			builder.setNativeAssetBuilderListener(new NativeAssetBuilder.NativeAssetBuilderListener() {

				@Override
				public void onNativeAssetCheckDone() {
					createRenderController(offlineMode);
					if (mOnMapAssetBuilderListener != null) {
						mOnMapAssetBuilderListener.onAssetBuildDone();
					}
				}
			});
			builder.execute(versionCode);
		} else {
			if (mOnMapAssetBuilderListener != null) {
				mOnMapAssetBuilderListener.onAssetBuildNoNeed();
			}
			createRenderController(offlineMode);
		}
	}

	/**
	 * @return map controller
	 */
	public MapController getMapController() {
		return mMapController;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Events are consumed even while interaction is disabled, so they never fall through to
		// views underneath.
		if (mMapInteractionEnabled) {
			mViewTouchController.onTouchEvent(event);
		}
		return true;
	}

	@Override
	public void onResume() {
		// Lifecycle calls reach the render view and controller only after creation has succeeded.
		if (isCreated()) {
			mMapRenderView.onResume();
			mMapController.onResume();
		}
	}

	public void enableMapInteraction(boolean enable) {
		mMapInteractionEnabled = enable;
	}

	@Override
	public void onPause() {
		if (mCreated) {
			mMapRenderView.onPause();
			mMapController.onPause();
		}
	}

	@Override
	public void onStart() {
		mMapController.onStart();
	}

	@Override
	public void onStop() {
		mMapController.onStop();
	}

	@Override
	public void onDestroy() {
		mMapRenderView.onDestroy();
		mMapController.onDestroy();
	}

	public void setOnMapItemClickListener(OnMapItemClickListener onMapItemClickListener) {
		mOnMapItemClickListener = onMapItemClickListener;
	}

	public boolean isCreated() {
		return mCreated;
	}

	public void setMapRenderStateChangeListener(MapStateChangeListener mapStateChangeListener) {
		mMapStateChangeListener = mapStateChangeListener;
		mMapController.setMapRenderStateChangeListener(mapStateChangeListener);
	}

	public void setMapRenderControllerListener(MapController.MapRenderControllerListener renderListener) {
		mMapController.setMapRenderControllerListener(renderListener);
	}

	public void setOnMapInteractionListener(OnMapInteractionListener onMapInteractionListener) {
		mOnMapInteractionListener = onMapInteractionListener;
	}

	public void enableRendering(boolean enable) {
		mRenderEnabled = enable;

		// Before creation the choice is only stored. createRenderController applies it later.
		if (!mCreated) {
			return;
		}

		if (enable) {
			mMapRenderView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		} else {
			mMapRenderView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		}
	}

	private void startRender() {
		// Switches to continuous rendering only when rendering is enabled and the render is ready.
		// This avoids setting a mode that is already active.
		if (mRenderEnabled && mMapController.isRenderReady()
				&& mMapRenderView.getRenderMode() != GLSurfaceView.RENDERMODE_CONTINUOUSLY) {
			mMapRenderView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		}
	}

	private void stopRender() {
		// Unlike startRender, this ignores mRenderEnabled and always drops to on-demand rendering.
		if (mMapRenderView.getRenderMode() != GLSurfaceView.RENDERMODE_WHEN_DIRTY) {
			mMapRenderView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
			Log.d(LOGTAG, "Stoping render...");
		}
	}

	public void setOnMapAssetBuilderListener(OnMapAssetBuilderListener onMapAssetBuilderListener) {
		mOnMapAssetBuilderListener = onMapAssetBuilderListener;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		mViewTouchController.setViewport(getWidth(), getHeight());
		mMapController.setViewport(getMeasuredWidth(), getMeasuredHeight());
	}

	public boolean isAnimable() {
		return mMapRenderView.isViewAnimable();
	}

}
