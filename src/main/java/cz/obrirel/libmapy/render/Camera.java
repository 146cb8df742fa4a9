/*
 * Controls the native map camera through a handle. Gestures move, scale, rotate and tilt it,
 * animate methods start native animations, and getters read back the viewport, zoom and rotation.
 * Every direct change marks the camera out of sync, and synchronize pushes the state to native
 * code only when something changed since the last call. The camera is also its own animation
 * listener: the superclass constructor creates the listener handle, and when an animation ends a
 * changed zoom is posted to the callback handler. Tilt and camera distance are totalled in Java so
 * they can be undone.
 */
package cz.obrirel.libmapy.render;

import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;

public class Camera extends AbstractCameraAnimationListener implements AbstractMapViewPort{

	private static final int MIN_INCLINE_ANGLE = 50;

	/* fields */
	private boolean mOutOfSync = true;
	/**
	 * Handle of the native camera. It is separate from the listener handle that the superclass
	 * keeps.
	 */
	private long mNativeHandle;
	private float mFullIncline = 0f; // store full user-made incline so we don't get beyond MIN_INCLINE_ANGLE
	private float mFullCloser = 0f; // store full user-made closer
	private Handler mCameraCallBackHandler;
	/**
	 * Last zoom level known to Java. Scale and zoom calls update it, and it is compared with the
	 * native zoom when an animation ends.
	 */
	private int mCurrentZoom = 0;

	/* constructors */
	public Camera(long nativeHandle) {
		mNativeHandle = nativeHandle;
		mCameraCallBackHandler = null;
	}

	boolean moveBy(float dx, float dy) {
		boolean request = nativeMoveBy(mNativeHandle, dx, dy);
		// The flag is set after the native call, so the next synchronize pushes the change.
		mOutOfSync = true;
		return request;
	}

	/**
	 * Moves camera centre immediately to position (x,y)
	 * @param x
	 * @param y
	 */
	void teleportTo(float x, float y) {
		nativeTeleportTo(mNativeHandle, x, y);
		mOutOfSync = true;
	}

	// Instantly zoom and teleport
	void teleportTo(float x, float y, int zoom){
		nativeTeleportToZoom(mNativeHandle, x, y, zoom);
		mOutOfSync = true;
	}

	int scaleBy(float diff, float x, float y) {
		// Native code returns the resulting zoom level, which is cached for onCameraAnimationEnd.
		mCurrentZoom = nativeScaleBy(mNativeHandle, diff, x, y);
		mOutOfSync = true;
		return mCurrentZoom;
	}

	void rotateBy(float angle, float x, float y) {
		// The angle is negated before native code sees it, so a positive angle here acts like a
		// negative native angle.
		nativeRotateBy(mNativeHandle, -angle, x, y);
		mOutOfSync = true;
	}

	void resetRotation() {
		nativeResetRotation(mNativeHandle);
		mOutOfSync = true;
	}

	void synchronize() {
		// The native call is skipped when nothing changed, and the flag is cleared either way.
		if(mOutOfSync) {
			nativeSynchronize(mNativeHandle);
		}

		mOutOfSync = false;
	}

	@Override
	public RectF getViewPort() {
		float[] viewportArray = nativeGetViewport(mNativeHandle);
		// The native array is read in the order left, top, right, bottom.
		RectF viewPort = new RectF(viewportArray[0], viewportArray[1], viewportArray[2], viewportArray[3]);
		return viewPort;
	}

	public float getScale() {
		return nativeGetScale(mNativeHandle);
	}

	public float getZoomScale() {
		return nativeGetZoomScale(mNativeHandle);
	}

	public int getZoom() {
		return nativeGetZoom(mNativeHandle);
	}

	public float getRotation() {
		return nativeGetRotation(mNativeHandle);
	}

	public int zoomIn(float focusX, float focusY) {
		mCurrentZoom = nativeZoomIn(mNativeHandle, focusX, focusY);
		mOutOfSync = true;
		return mCurrentZoom;
	}

	public int zoomOut(float focusX, float focusY) {
		int retVal = -1;
		// While the map is tilted, a zoom-out only undoes tilt and distance and returns -1. The
		// zoom level stays the same and mCurrentZoom is not touched.
		if(mFullIncline != 0){ // if map is 3D reset perspective
			resetPerspective();
		}else{
			mCurrentZoom = nativeZoomOut(mNativeHandle, focusX, focusY);
			mOutOfSync = true;
			retVal = mCurrentZoom;
		}
		return retVal;
	}

	/**
	 * An increase is checked against the total before the change, so the total can pass the limit
	 * once. For example, from 45 a diff of 10 is applied and gives 55, and later positive diffs
	 * are ignored until the total falls below 50.
	 */
	public void inclineBy(float diff) {
		// Approve if we are decreasing incline or are not above maximum
		if (diff < 0 || mFullIncline < MIN_INCLINE_ANGLE) {
			nativeInclineBy(mNativeHandle, diff);
			mFullIncline += diff;
			mOutOfSync = true;
		}
	}

	/**
	 * Camera distance has no limit here. Each diff is applied and added to the running total.
	 */
	public void closerBy(float diff) {
		nativeCloserBy(mNativeHandle, diff);
		mFullCloser += diff;
		mOutOfSync = true;
	}

	public void resetPerspective() {
		// Applying the negated totals brings both back to zero. A negative incline diff always
		// passes the check, and a positive one passes because the total is then below zero.
		inclineBy(-mFullIncline);
		closerBy(-mFullCloser);
	}

	public float getFullIncline() {
		return mFullIncline;
	}

	/**
	 * Moves camera centre from current position to (x,y) with animation.
	 * @param x
	 * @param y
	 */
	public void animateMoveTo(float x, float y, int durationMs){
		// Animation calls leave the sync flag unchanged.
		nativeAnimateMoveTo(mNativeHandle, x, y, durationMs);
	}

	/**
	 * Animates zoom change.
	 * @param focusX
	 * @param focusY
	 * @param durationMs
	 * @param type zoom direction
	 */
	public void animateZoom(float focusX, float focusY, int durationMs, int type){
		nativeAnimateZoom(mNativeHandle, focusX, focusY, durationMs, type);
	}

	/**
	 * Starts kinetic move animation.
	 * @param velocityX Initial kinetic velocity x.
	 * @param velocityY Initial kinetic velocity y.
	 * @param acceleration Deceleration of the move.
	 */
	public void animateKineticMove(float velocityX, float velocityY, float acceleration){
		nativeAnimateKineticMove(mNativeHandle, velocityX, velocityY, acceleration);
	}

	/**
	 * Animates {@link Camera}'s zoom and position changes
	 * @param centreX
	 * @param centreY
	 * @param zoom
	 * @param durationMs
	 */
	public void animateTeleport(float centreX, float centreY, float zoom, int durationMs) {
		nativeAnimateTeleport(mNativeHandle, centreX, centreY, zoom, durationMs);
	}

	/**
	 * Animates {@link Camera} rotation around (centreX, centreY).
	 */
	public void animateRotateTo(float centreX, float centreY, float degrees, int durationMs){
		nativeAnimateRotateTo(mNativeHandle, centreX, centreY, degrees, durationMs);
	}

	public void cancelAnimation(){
		nativeCancelAnimation(mNativeHandle);
	}

	@Override
	public void onCameraAnimationStart() {

	}

	@Override
	public void onCameraAnimationEnd() {
		// Reads the zoom from native code and posts a message only when it differs from the cached
		// value. For example, a cached 12 and a native 13 sends 13.
		int newZoom = getZoom();
		if(newZoom != mCurrentZoom){
			mCurrentZoom = newZoom;
			sendOnZoomChangedMessage(mCurrentZoom);
		}

	}

	public void registerCameraAnimationListener() {
		// Passes the listener handle created in the superclass constructor to the native camera.
		nativeRegisterCameraAnimationListener(mNativeHandle, getNativeListenerHandler());
	}

	public void setCameraCallbackHandler(Handler handler){
		mCameraCallBackHandler = handler;
	}

	private void sendOnZoomChangedMessage(int zoom) {
		// The handler is used without a null check, so setCameraCallbackHandler must be called
		// before any animation can change the zoom. The message carries what 103 and the new zoom
		// in arg1.
		Message msg = mCameraCallBackHandler.obtainMessage();
		msg.arg1 = zoom;
		msg.what = 103;
		mCameraCallBackHandler.sendMessage(msg);

	}

	/* native */

	native long nativeInit();

	// Movement
	native boolean nativeMoveBy(long cameraReference, float dx, float dy);
	native float[] nativeGetViewport(long cameraReference);
	native float nativeGetZoomScale(long cameraReference);
	native float nativeGetScale(long cameraReference);
	native int nativeGetZoom(long cameraReference);
	native float nativeGetRotation(long cameraReference);

	native void nativeInclineBy(long cameraReference, float diff);
	native void nativeCloserBy(long cameraReference, float diff);

	native int nativeScaleBy(long cameraReference, float diff, float x, float y);
	native int nativeZoomIn(long cameraReference, float x, float y);
	native int nativeZoomOut(long cameraReference, float x, float y);
	// Teleporting
	native void nativeTeleportTo(long cameraReference, float x, float y);
	native void nativeTeleportToZoom(long cameraReference, float x, float y, int zoom);
	// Rotation
	native void nativeRotateBy(long cameraReference, float angle, float x, float y);
	private native void nativeResetRotation(long cameraReference);
	// ---
	native void nativeSynchronize(long cameraReference);
	native long nativeRegisterCameraAnimationListener(long cameraReference, long animationCallbackFunction);

	// Animation
	native void nativeAnimateMoveTo(long cameraReference, float x, float y, int durationMs);
	native void nativeAnimateZoom(long cameraReference, float focusX, float focusY, int durationMs, int type);
	native void nativeAnimateKineticMove(long cameraReference, float velocityX, float velocityY, float acceleration);
	native void nativeAnimateTeleport(long cameraReference, float centreX, float centreY, float zoom, int durationMs);
	native void nativeAnimateRotateTo(long cameraReference, float x, float y, float degrees, int durationMs);
	native void nativeCancelAnimation(long cameraReference);
}
