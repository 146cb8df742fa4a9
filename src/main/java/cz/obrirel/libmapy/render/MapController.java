/*
 * Drives a native map renderer from Java. setup stores the resource paths and picks render and UI
 * densities. It then creates the native controller, its resource manager and the Render, Camera
 * and SceneDrawer objects, and sizes the tile cache from device RAM. Camera gestures go to Camera
 * and are followed by native map-load and map-update requests, while animated moves ask for
 * continuous drawing instead. Events from the render side arrive as messages on
 * RenderCallbackHandler and are passed on to the registered listeners. Most native calls take the
 * handle returned by nativeInit, which cleanup zeroes, so setup must return true before other
 * methods are used.
 */
package cz.obrirel.libmapy.render;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;

import cz.telsavan.location.AnuLocation;
import cz.telsavan.os.AnuSystemUtils;
import cz.telsavan.storage.ApplicationStorage;
import cz.telsavan.util.Log;
import cz.obrirel.libmapy.MapStateChangeListener;
import cz.obrirel.libmapy.mapappsupport.MapAppInfo;
import cz.obrirel.libmapy.render.externalobject.ExternalObjectRenderModule;
import cz.obrirel.libmapy.util.ActivityCallbacks;
import cz.obrirel.libmapy.util.MapMath;
import cz.obrirel.libmapy.util.NativeInitFailRuntimeException;
import cz.obrirel.libmapy.util.style.StyleEntry;
import cz.obrirel.libmapy.util.style.StyleSet;
import cz.obrirel.libmapy.util.style.StyleSetParser;
import cz.obrirel.maps.R;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Controller of map rendering, handles {@link Render}, {@link MapResourceManager}, {@link Camera} and various overlays
 */
public class MapController implements ActivityCallbacks {
    
    public static final boolean LOG_MAP_CONTROLLER = true;
    public static final String LOGTAG = "MapController";

    /**
     * Only the major and minor parts of this string are read, by isMapComponentCompatibile, to
     * accept offline data offered by another app.
     */
    public static final String MAP_COMPONENT_VERSION = "2.6.0";

    /**
     * Joined between the internal resource path and SETS_FILENAME to locate the style set file
     * read by loadStyleSet.
     */
    public static final String SETS_PATH = "/online/styleSets/data/";
    public static final String SETS_FILENAME = "sets.xml";

    /** Default map style */
    public static final String DEFAULT_MAP_STYLE = "default_style.xml";
    public static final String OPHOTO_MAP_STYLE = "ophoto_style.xml";
    /** Default poi style */
    public static final String DEFAULT_POI_STYLE = "default_poistyle.xml";

    private MapRenderControllerListener mMapRenderControllerListener;
    private MapStateChangeListener mMapRenderStateListener;
    private MapResourceManager mMapResourceManager;
    /**
     * Created on the first call to getTextRenderModule and reused afterwards.
     */
    private TextRenderModule mTextRenderModule;
	private PoiRenderModule mPoiRenderModule;
    
    public static enum DataMode {
        
        DM_Online,
        DM_Offline,
    }
    
    public interface MapRenderControllerListener {
        
        public void onZoomChanged(int currentZoom);
    }
    
    /**
     * Created without a Looper argument in createRender, so its messages are handled on the thread
     * that called setup; Render, Camera and SceneDrawer post their events here.
     */
    class RenderCallbackHandler extends Handler {
        
        public static final int MSG_RENDER_READY = 101;
        public static final int MSG_RENDER_INFO = 102;
        public static final int MSG_CAMERA_ZOOMCHANGED = 103;
        public static final int MSG_RENDER_STOP = 104;
        public static final int MSG_RENDER_START = 105;
        public static final int MSG_RENDER_CREATED = 106;
        
        @Override
        public void handleMessage(Message msg) {
            
            switch( msg.what ) {
                case MSG_CAMERA_ZOOMCHANGED:
                  onCameraZoomChanged(msg.arg1);
                  break;
                            
                case MSG_RENDER_READY:
                    // A ready render marks the controller ready and triggers a full load and
                    // update through onMapSizeChanged.
                    onMapSizeChanged();
                    break;
                    
                case MSG_RENDER_INFO:
                    setRenderInfo(msg.getData());
                    break;
                    
                case MSG_RENDER_STOP:
                    // May not stop rendering; see requestRenderStop for the conditions.
                    requestRenderStop();
                    break;
                    
                case MSG_RENDER_START:
                    requestRenderDraw();
                    break;
                    
                case MSG_RENDER_CREATED:
                    onMapSurfaceCreated();
                    break;
            }
        }
    }

    /**
     * Snapshot built by setRenderInfo from a render info message and published through the
     * synchronized getter.
     */
    public static class RenderDebugInfo{
        public int fps;
        public int zoom;
        public float scale;
        public float zoomScale;
        public String cache;
        public int renderObjects;
        public int triangles;
    }
    
    /**
     * Pointer to the native controller; zero means none exists yet or cleanup has freed it.
     */
    private long mNativeHandle;
    
    /**
     * Set only by setViewport and used as the pivot source for animateZoomIn, animateZoomOut and
     * showSpace; it stays 0 until setViewport is called.
     */
    private int mViewportWidth;
    private int mViewportHeight;
    
    /**
     * Becomes true the first time the render reports ready and is never reset to false.
     */
    private boolean mRenderReady = false;
    /**
     * Both densities stay at 1.0 until setup runs its density switch; the render density is also
     * passed to Render.
     */
    private float mRenderDensity = 1.0f;
    private float mUiDensity = 1.0f;
    
    private RenderListener mRenderListener;
    
    private String mMapStyle = DEFAULT_MAP_STYLE;
    
    private RenderCallbackHandler mRenderCallbackHandler;
    /**
     * Tracks pending draw requests and the draw lock, which requestRenderStop reads to decide
     * whether a stop is reported.
     */
    private RenderStateController mRenderStateController = new RenderStateController();
    
    private Render mRender;
    private Camera mCamera;
    private SceneDrawer mSceneDrawer;
    
    private Context mContext;
    private Resources mResources;

    private DisplayMetrics mDisplayMetrics;

    private String mExternalResourcePath;
    private String mInternalResourcePath;

    private RenderDebugInfo mRenderDebugInfo;
    private StyleSet mStyleSet;

    /**
     * Modules added through addRenderModule; cleanup releases each of them and clears its
     * registered flag.
     */
    private LinkedList<RenderModuleWrapper> mRegisteredRenderModules = new LinkedList<RenderModuleWrapper>();

    /**
     * Holds the value last passed to native by enableOfflineMode, which may be false even when
     * true was requested.
     */
    private boolean mOfflineResourceMode;
    /**
     * Mirrors the country codes sent to native, so getEnabledOfflineCountries needs no native
     * call; duplicates are kept.
     */
    private LinkedList<String> mEnabledOfflineCountries = new LinkedList<String>();

    public interface RenderListener {
        
        public void onRenderStart();
        public void onRenderStop();
    }
    
    /**
     * Constructor
     */
    public MapController(Context context, Resources resources) {
        
        // The display metrics read here supply screen size, dpi and density to setup and to the
        // pivot and visible-space calculations.
        mContext = context;
        mResources = resources;
        mDisplayMetrics = mContext.getResources().getDisplayMetrics();
    }
    
    /**
     * Method save paths for resources
     */
    public boolean setup(String internalPath, String externalPath) {
        Log.i(LOGTAG, "Setup: %s, %s", internalPath, externalPath);
        // The paths are stored before createRenderController runs, because that method passes them
        // straight to nativeSetResourcePath.
        mExternalResourcePath = externalPath;
        mInternalResourcePath = internalPath;

        // The resource integer selects a density pair; for example, a value of 7 on a device with
        // density 3.0 gives render density 3.0 and UI density 1.5.
        int renderDensity = mResources.getInteger(R.integer.render_density);

        // Special case for 213 dpi displays
        if(mDisplayMetrics.densityDpi == 213)
            renderDensity = 5;

        switch( renderDensity ) {
            case 2:
                mRenderDensity = 1.5f;
                mUiDensity = 1.5f;
                break;

            case 3:
                mRenderDensity = 2.0f;
                mUiDensity = mRenderDensity;
                break;
                
            case 5:
                mRenderDensity = 1.5f;
                mUiDensity = 1.5f;
                break;
                
            case 6:
                mRenderDensity = mDisplayMetrics.density;
                mUiDensity = mDisplayMetrics.density;
                break;
                
            case 7:
                mRenderDensity = mDisplayMetrics.density;
                mUiDensity = 1.5f;
                break;

            default:
                mRenderDensity = 1.0f;
                mUiDensity = 1.0f;
                break;
        }

        // DENSITY_LOW is the platform's 120 dpi bucket; this override runs after the switch, so it
        // applies whichever case was chosen.
        if(mDisplayMetrics.densityDpi == DisplayMetrics.DENSITY_LOW) {
            /*
             * For low density displays, the ui density is forced to be the same
             * as the real device density
             */
            mUiDensity = mDisplayMetrics.density;
        }

        // The order matters: the resource manager and the render both need the native handle, and
        // the cache size is set through it, so createRenderController must come first.
        try {
            createRenderController();
            createMapResourceManager();
            createRender();
            
            setCacheSizeByRAM();
        }
        catch(NativeInitFailRuntimeException ex) {
            Log.e(LOGTAG, "RenderController initialization failed, cleaning the mess");
            Log.e(LOGTAG, ex.toString());
            // Frees whatever parts were already created, so a failed setup leaves no native handle
            // or Render behind.
            cleanup();

            return false;
        }

        return true;
    }

    /**
     * Initialize native RenderController structure
     */
    private void createRenderController() {
        
        // nativeInit returns 0 on failure, which becomes a NativeInitFailRuntimeException that
        // setup catches and turns into a false result.
        mNativeHandle = nativeInit();
        
        if( mNativeHandle == 0 ) {
            throw new NativeInitFailRuntimeException("Error initializing native RenderController");
        }

        // For Honeycomb and above we can set more http clients
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            nativeSetHttpClientCount(3);
        else
            nativeSetHttpClientCount(1);

        // setup resource path
        nativeSetResourcePath(mNativeHandle, mExternalResourcePath, mInternalResourcePath);

        // setup device parameters
        nativeSetDevice(mNativeHandle, mDisplayMetrics.widthPixels, mDisplayMetrics.heightPixels, mDisplayMetrics.densityDpi, mRenderDensity, mUiDensity);

        // Called last, after paths, client count and device parameters have been given to native.
        nativeInitComponents(mNativeHandle);
    }
    
    /**
     * Creates render classes for rendering thread.
     * Saves instance to global properties mRender and mCamera
     */
    private void createRender() {
        
        // The handler is created here so that it is bound to the thread running setup.
        mRenderCallbackHandler = new RenderCallbackHandler();

        mRender = new Render(mRenderCallbackHandler, mRenderDensity, mResources);
        mCamera = mRender.getCamera();
        mCamera.setCameraCallbackHandler(mRenderCallbackHandler);
        
        mSceneDrawer = new SceneDrawer(mRenderCallbackHandler);
        // The native controller receives the native handles of the scene drawer and render, so
        // both Java objects must exist before these calls.
        nativeSetSceneDrawer(mNativeHandle, mSceneDrawer.getNativeHandle());
        nativeSetRender(mNativeHandle, mRender.getNativeHandle());
    }

    /**
     * Sizes the cache from total RAM, starting at 512 KB free and 5 MB maximum; for example, 768
     * MB of RAM falls in the band above 512 MB up to 1 GB, which multiplies both by 4 to give 2 MB
     * and 20 MB.
     */
    private void setCacheSizeByRAM() {

        long totalRam = AnuSystemUtils.getTotalRAM();

        long freeRam = 1024*512;
        long maxSize = 1024*1024*5;

        // When going over 256 MB, we increase the cache
        if(totalRam > 1024L*1024L*256L) {
            if(totalRam <= 1024L*1024L*512L) {
                freeRam *= 2;
                maxSize *= 2;
            }
            else if(totalRam <= 1024L*1024L*1024L) {
                freeRam *= 4;
                maxSize *= 4;
            }
            else {
                freeRam *= 6;
                maxSize *= 6;
            }
        }

        Log.i(LOGTAG, "RAM size: %s, cache: %s %s",
                ApplicationStorage.sizeToString(totalRam),
                ApplicationStorage.sizeToString(freeRam),
                ApplicationStorage.sizeToString(maxSize));

        setCacheSize(freeRam, maxSize);
    }

    public Render getRender() {
        return mRender;
    }

    /**
     * A camera move needs newly visible map data loaded; when the camera reports no move, only the
     * map layer is redrawn, without text or overlay updates.
     */
    public void moveBy(float displayDiffX, float displayDiffY) {
        boolean cameraMoved = mCamera.moveBy(displayDiffX, displayDiffY);

        if (cameraMoved) {
            requestMapLoad(true);
        }
        else {
            requestMapUpdate(true, false, false);
        }
    }

    /**
     * Used by setLocation and by the non-animated branch of showSpace; a jump always asks for a
     * blocking load and a full update of map, text and overlay.
     */
    private void internalSetLocation(int locationX, int locationY) {
        mCamera.teleportTo(locationX, locationY);
        requestMapLoad(true);
        requestMapUpdate(true, true, true);
    }

    public void setLocation(AnuLocation location) {
        internalSetLocation(location.getLocalMapSpaceX(), location.getLocalMapSpaceY());
    }

    public void setLocation(AnuLocation location, int zoom) {
        mCamera.teleportTo(location.getLocalMapSpaceX(), location.getLocalMapSpaceY(), zoom);
        requestMapLoad(true);
        requestMapUpdate(true, true, true);
    }

    public void inclineBy(float degrees) {
        mCamera.inclineBy(degrees);
        requestMapLoad(true);
        requestMapUpdate(true, true, true);
    }
    
    public void closerBy(float degrees) {
        mCamera.closerBy(degrees);
        requestMapLoad(true);
        requestMapUpdate(true, true, true);
    }
    
    public void resetPerspective() {
        mCamera.resetPerspective();
        requestMapLoad(true);
        requestMapUpdate(true, true, true);
    }

    /**
     * The zoom before the call is saved so a real level change can be detected. A result of -1
     * only loads data; a positive result different from the old level loads data and notifies the
     * zoom listener; a full update follows in every case.
     */
    public void zoomIn(float displayPivotX, float displayPivotY) {
        int currentZoom = mCamera.getZoom();
        int newZoom = mCamera.zoomIn(displayPivotX, displayPivotY);

        if (newZoom == -1) {
            requestMapLoad(true);
        }
        else if (newZoom > 0 && currentZoom != newZoom) {
            requestMapLoad(true);
            onCameraZoomChanged(newZoom);
        }
        requestMapUpdate(true, true, true);
    }

    public void zoomOut(float displayPivotX, float displayPivotY) {
        int currentZoom = mCamera.getZoom();
        int newZoom = mCamera.zoomOut(displayPivotX, displayPivotY);

        if (newZoom == -1) {
            requestMapLoad(true);
        }
        else if (newZoom > 0 && currentZoom != newZoom) {
            requestMapLoad(true);
            onCameraZoomChanged(newZoom);
        }
        requestMapUpdate(true, true, true);
    }

    /**
     * Unlike zoomIn and zoomOut, the map update is requested only when neither the -1 case nor a
     * zoom-level change applies.
     */
    public void scaleBy(float scaleBy, float displayPivotX, float displayPivotY) {
        int currentZoom = mCamera.getZoom();
        int newZoom = mCamera.scaleBy(scaleBy, displayPivotX, displayPivotY);

        if (newZoom == -1) {
            requestMapLoad(true);
        }
        else if (newZoom > 0 && currentZoom != newZoom) {
            requestMapLoad(true);
            onCameraZoomChanged(newZoom);
        }
        else {
            requestMapUpdate(true, false, false);
        }
    }

    public void rotate(float displayPivotX, float displayPivotY, float angle) {
        mCamera.rotateBy(angle, displayPivotX, displayPivotY);
        requestMapLoad(true);
        requestMapUpdate(true, true, true);
    }
    
    public void resetRotation() {
        mCamera.resetRotation();
        requestMapLoad(true);
        requestMapUpdate(true, true, true);
    }

    /**
     * Animated moves only start the camera animation and ask for continuous drawing; loading is
     * left to the render loop. This one runs for 500 ms.
     */
    public void teleport(AnuLocation destination) {
        mCamera.animateMoveTo(destination.getLocalMapSpaceX(), destination.getLocalMapSpaceY(), 500);
        requestRenderDraw();
    }
    
    /**
     * zoomScale is an absolute zoom scale; showSpace passes its relative scale multiplied by the
     * current zoom scale.
     */
    private void internalTeleport(float mapspaceX, float mapspaceY, float zoomScale, int durationMs) {
        
        mCamera.animateTeleport(mapspaceX, mapspaceY, zoomScale, durationMs);
        requestRenderDraw();
    }

    public void animateZoom(float pivotX, float pivotY, int direction) {
        mCamera.animateZoom(pivotX, pivotY, 250, direction);
        requestRenderDraw();
    }

    public void animateZoomIn() {
        // The pivot is the viewport centre in density-independent units; for example, a
        // 1080-pixel-wide viewport at density 3.0 gives an x pivot of 180. The zoom runs for 250
        // ms, with direction 1 zooming in.
        mCamera.animateZoom(0.5f * mViewportWidth / mDisplayMetrics.density, 0.5f * mViewportHeight / mDisplayMetrics.density, 250, 1);
        requestRenderDraw();
    }

    public void animateZoomOut() {
        mCamera.animateZoom(0.5f * mViewportWidth / mDisplayMetrics.density, 0.5f * mViewportHeight / mDisplayMetrics.density, 250, -1);
        requestRenderDraw();
    }

    public void animateRotateTo(float pivotX, float pivotY, float angle, int duration) {
        mCamera.animateRotateTo(pivotX, pivotY, angle, duration);
        requestRenderDraw();
    }
    
    /**
     * Fits a map-space rectangle into the viewport, keeping the given display offsets free. The
     * offsets are divided by the current scale to get map-space units, and the smaller of the
     * width and height ratios is used so the whole rectangle fits.
     */
    public void showSpace(Rect space,
            float leftOffset, float topOffset, float rightOffset, float bottomOffset,
            boolean animate) {
        
        MapSpaceInfo info = getMapSpaceInfo();
        RectF mapSpace = info.getMapSpace();
        
        float scale = info.getScale();
        
        float widthDiff = (leftOffset + rightOffset) / scale;
        float heightDiff = (topOffset + bottomOffset) / scale;
        
        // Example: scale 2, visible map width 1000 and height 500, left offset 100, other offsets
        // 0, and a 400 by 200 space give widthScale (1000 - 50) / 400 = 2.375 and heightScale 2.5,
        // so newScale is 2.375 and dx is 0.5 * 100 / 2 / 2.375, about 10.5.
        float widthScale = (mapSpace.width() - widthDiff) / (float) space.width();
        float heightScale = (mapSpace.height() - heightDiff) / (float) space.height();
        
        float newScale = widthScale < heightScale ? widthScale : heightScale;
        float dx = 0.5f * (leftOffset - rightOffset) / scale / newScale;
        float dy = (topOffset - bottomOffset) / scale / newScale;
        
        float newX = (float) space.centerX() + dx;
        // The vertical shift is halved to match map spaces with a 2:1 ratio, as the trailing note
        // says.
        float newY = space.centerY() + dy * 0.5f; // 2:1 map spaces
        
        // Because && binds tighter than ||, animation is dropped when animating with newScale
        // above 8, and in every case when newScale is below 0.125.
        if (animate && newScale > 8 || newScale < 0.125) {
            animate = false;
        }
        
        if( animate ) {
            internalTeleport(newX, newY, newScale * info.getZoomScale(), 500);
        }
        else {
            // Without animation, the scale is applied around the viewport centre in pixels first,
            // and then the camera jumps to the target centre.
            scaleBy(newScale, mViewportWidth * 0.5f, mViewportHeight * 0.5f);
            internalSetLocation((int) newX, (int) newY);
        }
    }
    
    /**
     * The widest span in map-space units that the viewport shows at the minimal zoom; for example,
     * a viewport of 360 density-independent units and a scale of 0.5 give 720.
     */
    public int getMaximalVisibleSpaceWidth() {
    
        float viewportWidth = mViewportWidth / mDisplayMetrics.density;
        float scale = MapMath.zoomToScale(getMinimalZoom());
    
        return (int) (viewportWidth / scale);
    }
    
    /**
     * Same calculation as the width variant, using the viewport height.
     */
    public int getMaximalVisibleSpaceHeight() {
        
        float viewportWidth = mViewportHeight / mDisplayMetrics.density;
        float scale = MapMath.zoomToScale(getMinimalZoom());
    
        return (int) (viewportWidth / scale);
    }

    /**
     * Each style loader sets the style and then reloads native map data so that it takes effect.
     */
    public void loadOphotoMapStyle() {
        Log.i(LOGTAG, "Loading photo map");
        setMapStyle(OPHOTO_MAP_STYLE);
        reloadMapData();
    }

    public void loadBaseMapStyle() {
        Log.i(LOGTAG, "Loading base map");
        setMapStyle(DEFAULT_MAP_STYLE);
        reloadMapData();
    }

    /**
     * Unlike the two fixed loaders, this one also replaces the POI style before the reload.
     */
    public void loadMapStyle(String mapStyle, String poiStyle) {
        Log.i(LOGTAG, "Loading map: %s - %s", mapStyle, poiStyle);
        setMapStyle(mapStyle);
        setPoiStyle(poiStyle);
        reloadMapData();
    }

    /**
     * Changes only the stored path and the native setting; reloadMapData must follow for the style
     * to be applied, as the load methods do.
     */
    public void setMapStyle(String path) {
        mMapStyle = path;
        nativeSetMapStyle(mNativeHandle, mMapStyle);
    }

    public String getMapStyle() {
        return mMapStyle;
    }

    public void setPoiStyle(String path) {
        nativeSetPoiStyle(mNativeHandle, path);
    }

    public void reloadMapData() {
        Log.i(LOGTAG, "Reloading map data");
        nativeReloadMapData(mNativeHandle);
    }
    
    /**
     * Native returns 0 when nothing was hit, giving a null result; otherwise the generic wrapper
     * is turned into a typed item.
     */
    public AbstractClickableItem onClick(float displayX, float displayY) {
        
        long newNativeHandle = nativeOnClick(mNativeHandle, displayX, displayY);
        AbstractClickableItem item = null;
        
        if( newNativeHandle != 0 ) {
            AbstractClickableItem clickable = new AbstractClickableItem(newNativeHandle);
            item = resolveClickableItem(clickable);
        }
        
        return item;
    }
    
    /**
     * Maps the native item type to a concrete class. For each wrapped type, the generic wrapper's
     * handle is zeroed so that only the new item holds it. Type 1 gives null, and unlisted types
     * return the generic wrapper itself.
     */
    private AbstractClickableItem resolveClickableItem(AbstractClickableItem clickable) {
        
        AbstractClickableItem item = null;
        
        switch( clickable.getItemType() ) {
            case 0:
                item = new PoiClickableItem(clickable.mNativeHandle);
                clickable.mNativeHandle = 0;
                break;
                
            case 1:
                break;
                
            case 2:
                item = new LocationClickableItem(clickable.mNativeHandle);
                clickable.mNativeHandle = 0;
                break;
                
            case 3:
                item = new SimplePopupClickableItem(clickable.mNativeHandle);
                clickable.mNativeHandle = 0;
                break;
                
            case 6:
                item = new GroupClickableItem(clickable.mNativeHandle);
                clickable.mNativeHandle = 0;
                break;
                
            default:
                item = clickable;
                break;
        }
        
        return item;
    }
    
    /**
     * With blocking set to true, the native load request is made in blocking mode; every camera
     * change in this class passes true.
     */
    public void requestMapLoad(boolean blocking) {
        nativeRequestMapLoad(mNativeHandle, blocking);
    }
    
    /**
     * The flags select which layers are refreshed: map, text and overlay objects.
     */
    public void requestMapUpdate(boolean updateMap, boolean updateText, boolean updateOverlay) {
        nativeRequestMapUpdate(mNativeHandle, updateMap, updateText, updateOverlay);
    }
    
    @Override
    public void onStart() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {

        // The other lifecycle callbacks do nothing; only destruction frees native state.
        cleanup();
    }

    /**
     * Releases the registered modules before freeing the native controller, then cleans up the
     * render. The handle and render checks let a second call skip what is already gone. The module
     * list itself is not emptied.
     */
    void cleanup() {

        Iterator<RenderModuleWrapper> iter = mRegisteredRenderModules.iterator();
        while(iter.hasNext()) {
            RenderModuleWrapper w = iter.next();
            w.release();
            w.setRegistered(false);
        }

        if(mNativeHandle > 0) {
            nativeFree(mNativeHandle);
            mNativeHandle = 0;
        }

        if(mRender != null) {
            mRender.cleanup();
            mRender = null;
        }
    }

    public void onNetworkStatusChangetTo(int status) {
        
        nativeNetworkStatusChangedTo(mNativeHandle, status);
    }
    
    /**
     * Keys come from the render's info bundle. The native cache size in bytes is divided by 1024
     * twice, so 3145728 bytes is shown as "CS: 3.00 MB".
     */
    private void setRenderInfo(Bundle data) {

        RenderDebugInfo renderDebugInfo = new RenderDebugInfo();

        renderDebugInfo.fps = data.getInt("fps");
        renderDebugInfo.scale = data.getFloat("scale");
        renderDebugInfo.zoomScale = data.getFloat("zoomScale");
        // The zoom is read from the camera rather than from the bundle.
        renderDebugInfo.zoom = mCamera.getZoom();
        renderDebugInfo.renderObjects = data.getInt("renderOjectCount");
        renderDebugInfo.triangles = data.getInt("triangleCount");

        double cacheSize = nativeGetCacheSize(mNativeHandle) / 1024f/1024f;
        
        renderDebugInfo.cache = String.format("CS: %.2f MB", cacheSize);

        setRenderDebugInfo(renderDebugInfo);
    }
    
    private void onMapSurfaceCreated() {
        if (mMapRenderStateListener != null) {
            mMapRenderStateListener.onMapSurfaceCreated();
        }
    }
    
    /**
     * The ready flag is set before the load and update requests, so isRenderReady is already true
     * when the state listener is called.
     */
    private void onMapSizeChanged() {

        mRenderReady = true;
        requestMapLoad(true);
        requestMapUpdate(true, true, true);
        
        if( mMapRenderStateListener != null ) {
            mMapRenderStateListener.onMapSizeChanged();
        }
    }
    
    /**
     * A stop is passed to the listener only when consumeRenderDraw and isRenderDrawLocked both
     * return false, so a draw request made since the last stop, or a held lock, keeps rendering
     * going. With no listener set, neither state method is called.
     */
    private void requestRenderStop() {
        
        if( mRenderListener != null ) {
            boolean isRenderDrawFlagSet = mRenderStateController.consumeRenderDraw();
            boolean isRenderDrawLocked = mRenderStateController.isRenderDrawLocked();
            
            if( !isRenderDrawFlagSet && !isRenderDrawLocked ) {
                mRenderListener.onRenderStop();
            }
        }
    }
    
    /**
     * The request is recorded before the listener is told to start, so a stop message handled
     * later sees it.
     */
    public void requestRenderDraw() {
        
        mRenderStateController.requestRenderDraw();
        
        if( mRenderListener != null ) {
            mRenderListener.onRenderStart();
        }
    }
    
    public ExternalObjectRenderModule getExternalObjectRenderModule() {
    
        // A new module object is created on every call, bound to the current render's native
        // handle.
        return new ExternalObjectRenderModule(mRender.getNativeHandle());
    }
    
    void onCameraZoomChanged(int zoom) {

        if (mMapRenderControllerListener != null) {
            mMapRenderControllerListener.onZoomChanged(zoom);
        }
    }
    
    public boolean isRenderReady() {
        return mRenderReady;
    }
    
    /**
     * Builds a fresh snapshot from the camera on each call; showSpace uses it for the visible
     * map-space rectangle and the scales.
     */
    public MapSpaceInfo getMapSpaceInfo(){
        return new MapSpaceInfo(mCamera.getViewPort(),
                                mCamera.getZoom(),
                                mCamera.getScale(),
                                mCamera.getZoomScale());
    }
    
    public float getRenderDensity() {
        return mRenderDensity;
    }

    public Camera getCamera() {
        return mCamera;
    }

    public void setMapRenderStateChangeListener(MapStateChangeListener listener) {
        this.mMapRenderStateListener = listener;
    }

    public void enableTextSceneUpdate(boolean enabled) {
        nativeEnableTextSceneUpdate(mNativeHandle, enabled);
    }

    public void enableTextDebug(boolean enabled) {
        nativeEnableTextDebug(mNativeHandle,  enabled);
    }

    public void enableOfflineMode(boolean enabled) {

        // A request to enable is turned into false when external storage is not available; a
        // request to disable is passed through unchanged.
        if(enabled) {
            // If we want to enable offline mode, we need external storage
            final ApplicationStorage externalStorage =
                    new ApplicationStorage(mContext, ApplicationStorage.StorageMode.SM_External);
            enabled = externalStorage.isAvailable();
        }

        mOfflineResourceMode = enabled;
        nativeSetResourceMode(mNativeHandle, enabled);
    }

    public boolean isOfflineModeEnabled() {
        return mOfflineResourceMode;
    }

    public void setMapRenderControllerListener(MapRenderControllerListener listener) {
        this.mMapRenderControllerListener = listener;
    }

    public void showPopup(
            int posX, int posY,
            String title, String subtitle1, String subtitle2, int itemId,
            AbstractClickableItem context,
            boolean grouped, int pixelOffset) {
        
        // Empty strings are replaced with null before the native call, so native only sees null
        // for a missing text.
        if( "".equals(title) ) {
            title = null;
        }
        
        if( "".equals(subtitle1) ) {
            subtitle1 = null;
        }
        
        if( "".equals(subtitle2) ) {
            subtitle2 = null;
        }
        
        // A missing context item is sent to native as handle 0.
        long nativeContextHandle = context != null ? context.mNativeHandle : 0;
        
        nativeShowPopup(mNativeHandle, posX, posY, title, subtitle1, subtitle2, itemId, nativeContextHandle, grouped, pixelOffset);
    }
    
    /**
     * Takes the position, texts and id from the item itself, with no grouping and no pixel offset.
     */
    public void showPopup(AbstractClickableItem context) {
        
        showPopup((int) context.getPositionX(), (int) context.getPositionY(), 
                context.getTile(), context.getSubtitle(), context.getSubtitle2(), context.getItemId(), 
                context, false, 0);
    }
    
    public void hidePopup() {
        
        nativeHidePopup(mNativeHandle);
    }
    
    public boolean isPopupVisible() {
        return nativeIsPopupVisible(mNativeHandle);
    }
    
    public void setCacheSize(long freeSizeUnderLimit, long sizeLimit) {
        nativeSetCacheSize(mNativeHandle, freeSizeUnderLimit, sizeLimit);
    }
  
    /**
     * The setter and the getter are both synchronized on the controller, so a reader on another
     * thread sees the latest snapshot set by the handler.
     */
    synchronized private void setRenderDebugInfo(RenderDebugInfo renderDebugInfo) {
        this.mRenderDebugInfo = renderDebugInfo;
    }
    
    synchronized public RenderDebugInfo getRenderDebugInfo() {
        
        return mRenderDebugInfo;
    }

    public void setRenderListener(RenderListener renderListener) {
        
        this.mRenderListener = renderListener;
    }

    /**
     * While locked, stop messages from the render do not reach the listener; see
     * requestRenderStop.
     */
    public void lockRenderDraw() {
        
        mRenderStateController.lockRenderDraw();
    }

    public void unlockRenderDraw() {
        
        mRenderStateController.unlockRenderDraw();
    }

    public int getMinimalZoom() {
        return (int) nativeGetMinZoom();
    }

    public int getMaximalZoom() {
        return (int) nativeGetMaxZoom();
    }

    /**
     * Updates both the stored path, returned by getExternalResourcePath, and the native setting.
     */
    public void setOfflineResourcePath(String path) {
        Log.i(LOGTAG, "Setting new offline resource path: " + path);

        mExternalResourcePath = path;
        nativeSetExternalResourcePath(mNativeHandle, path);
    }

    private void createMapResourceManager() {
        long resourceManagerNativeHandler = nativeGetResourceManager(mNativeHandle);
        mMapResourceManager = new MapResourceManager(resourceManagerNativeHandler);
    }
    
    public MapResourceManager getMapResourceManager() {
        return mMapResourceManager;
    }

    public void setViewport(int width, int height) {
        mViewportWidth = width;
        mViewportHeight = height;
    }

    /**
     * Returns null until a style set has been parsed.
     */
    public List<StyleEntry> getStyles() {
        return mStyleSet == null ? null : mStyleSet.getStyles();
    }

    /**
     * Parses the style set file under the internal resource path and handles the result in
     * StyleSetParseListener.
     */
    public void loadStyleSet() {
        Log.i(LOGTAG, "Loading style set");

        StyleSetParser styleSetParser = new StyleSetParser();
        styleSetParser.getStyles(mInternalResourcePath + SETS_PATH + SETS_FILENAME, new StyleSetParseListener());
    }

    /**
     * Runs only when both the set and the resource manager exist; each entry is marked with
     * whether its map style is present.
     */
    private void checkStyles() {
        Log.i(LOGTAG, "Checking style set");

        if (mStyleSet != null && mMapResourceManager != null) {
            List<StyleEntry> styles = mStyleSet.getStyles();

            for(StyleEntry s : styles) {
                s.setStyleExists(getMapResourceManager().styleExists(s.getMapStyle(), false));
            }
        }
    }

    private class StyleSetParseListener implements StyleSetParser.OnStyleSetParseListener {

        /**
         * A null set is ignored. Otherwise the set is stored, its entries are checked, and its
         * default map and POI styles are applied with a data reload.
         */
        @Override
        public void onStyleSetParseSuccess(StyleSet set) {
            Log.i(LOGTAG, "Style set parsed");

            if (set != null) {
                mStyleSet = set;
                checkStyles();

                setMapStyle(mStyleSet.getDefaultMapStyle());
                setPoiStyle(mStyleSet.getDefaultPoiStyle());
                reloadMapData();
            }
        }

        @Override
        public void onStyleSetParseFail() {
        }
    }

    public StyleEntry getDefaultStyle() {
        return mStyleSet == null ? null : mStyleSet.getDefaultStyle();
    }

    /**
     * The module is registered in native first, then flagged and remembered so that cleanup can
     * release it.
     */
    public void addRenderModule(RenderModuleWrapper module) {
        nativeAddRenderModule(mNativeHandle, module.getNativeHandle());
        module.setRegistered(true);
        mRegisteredRenderModules.add(module);
    }

    public void removeRenderModule(RenderModuleWrapper module) {
        nativeRemoveRenderModule(mNativeHandle, module.getNativeHandle());
        mRegisteredRenderModules.remove(module);
        module.setRegistered(false);
    }

    /**
     * Wraps every native pointer in a new RenderModuleInfo on each call, so the list reflects the
     * native side at call time.
     */
    public List<RenderModuleInfo> listRenderModules() {
        long[] pointers = nativeListRenderModules(mNativeHandle);
        LinkedList<RenderModuleInfo> list = new LinkedList<RenderModuleInfo>();

        for(long p : pointers) {
            RenderModuleInfo i = new RenderModuleInfo(p);
            list.add(i);
        }

        return list;
    }

    /**
     * The text and POI modules are created on first request and the same object is returned
     * afterwards.
     */
    public TextRenderModule getTextRenderModule() {
        if (mTextRenderModule == null) {
            mTextRenderModule = new TextRenderModule(nativeGetTextRenderModule(mNativeHandle));
        }
        return mTextRenderModule;
    }
    
    public PoiRenderModule getPoiRenderModule() {
    	if( mPoiRenderModule == null ) {
    		mPoiRenderModule = new PoiRenderModule(nativeGetPoiRenderModule(mNativeHandle));
    	}
    	
    	return mPoiRenderModule;
	}

    public String getExternalResourcePath() {
        return mExternalResourcePath;
    }

    public String getInternalResourcePath() {
        return mInternalResourcePath;
    }

    /**
     * Offline mode is only turned on here, and only when the other app reports available data with
     * a compatible map component version; otherwise nothing changes.
     */
    public void checkOfflineModeFromExternalApp() {

        MapAppInfo i = new MapAppInfo(mContext);
        MapAppInfo.OfflineInfo info = i.getOfflineInfo();
        String path = null;
        boolean offline = false;

        if(info != null && info.available) {
            path = info.dataPath;
            offline = isMapComponentCompatibile(info.mapComponentVersion);
        }

        if(path != null && offline) {
            setOfflineResourcePath(path);
            enableOfflineMode(true);
        }
    }

    /**
     * Compares only the major and minor numbers of MAP_COMPONENT_VERSION; with 2.6.0, any 2.6
     * version matches while 2.7 does not.
     */
    public static boolean isMapComponentCompatibile(MapAppInfo.MapComponentVersion version) {
        String[] cv = MAP_COMPONENT_VERSION.split("\\.");

        int cm = Integer.parseInt(cv[0]);
        int cn = Integer.parseInt(cv[1]);

        return cm == version.major && cn == version.minor;
    }

    public void addOfflineCountry(String code) {

        mEnabledOfflineCountries.add(code);
        nativeAddOfflineCountry(mNativeHandle, code);
    }

    /**
     * Removes one matching entry from the local list and asks native to remove the country.
     */
    public void removeOfflineCountry(String code) {

        mEnabledOfflineCountries.remove(code);
        nativeRemoveOfflineCountry(mNativeHandle,code);
    }

    /**
     * Returns a copy, so callers cannot change the controller's list.
     */
    public List<String> getEnabledOfflineCountries() {

        return new LinkedList<String>(mEnabledOfflineCountries);
    }
    
    private native long nativeInit();
    private native long nativeInitComponents(long handle);
    native void nativeSetRender(long handle, long nativeRenderHandle);
    private native void nativeSetSceneDrawer(long handle, long nativeSceneDrawerHandle);
    private native void nativeSetResourcePath(long handle, String externalStoragePath, String internalStoragePath);
    private native void nativeSetDevice(long handle, int width, int height, int dpi, float renderDensity, float uiDensity );
    private native void nativeSetHttpClientCount(int itemCnt);
    
    native void nativeRequestMapLoad(long handle, boolean blocking);
    native void nativeRequestMapUpdate(long handle, boolean updateMap, boolean updateText, boolean updateObjects);
    private native void nativeSetTextAnimation(long handle, int animationPercent);
    private native void nativeFree(long handle);
    
    private native void nativeNetworkStatusChangedTo(long handle, int status);
    private native int nativeGetTileCacheSizeState(long handle);
    private native int nativeGetCacheSize(long handle);
    private native int nativeGetCacheItemsCount(long handle, int cacheType);
    
    native long nativeOnClick(long handle, float displayX, float displayY);
    
    private native void nativeShowPopup(long handle, int posX, int posY, String title, String subtitle1, String subtitle2, int itemId, long contextHandle, boolean grouped, int pixelOffset);
    private native void nativeHidePopup(long handle);
    private native boolean nativeIsPopupVisible(long handle);
    
    private native boolean nativeSetCacheSize(long handle, long freeSizeUnderLimit, long sizeLimit);
    
    private native int nativeGetMinZoom();
    private native int nativeGetMaxZoom();

    private native boolean nativeSetMapStyle(long handle, String path);
    private native boolean nativeSetPoiStyle(long handle, String path);
    private native boolean nativeReloadMapData(long handle);

    private native long nativeGetResourceManager(long handle);
    private native long nativeGetTextRenderModule(long handle);
	private native long nativeGetPoiRenderModule(long handle);

    private native void nativeEnableTextSceneUpdate(long handle, boolean enabled);
    private native void nativeEnableTextDebug(long handle, boolean enabled);

    private native void nativeSetResourceMode(long handle, boolean offlineEnabled);
    private native void nativeSetExternalResourcePath(long handle, String externalStorage);

    private native void nativeAddOfflineCountry(long handle, String shortName);
    private native void nativeRemoveOfflineCountry(long handle, String shortName);

    private native long nativeAddRenderModule(long handle, long pointer);
    private native void nativeRemoveRenderModule(long handle, long pointer);

    private native long[] nativeListRenderModules(long handle);
}
