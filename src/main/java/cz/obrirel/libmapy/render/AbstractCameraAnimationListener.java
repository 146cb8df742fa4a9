package cz.obrirel.libmapy.render;

/**
 * Subclass this class if you want to get notified about camera animation events.
 */
public abstract class AbstractCameraAnimationListener {
	@SuppressWarnings("unused")
	private static final String LOGTAG = "CameraAnimationListener";

	private long mNativeHandle;

	/**
	 * Each listener registers its own native counterpart when constructed. That handle is what
	 * Camera passes on in registerCameraAnimationListener.
	 */
	public AbstractCameraAnimationListener(){
		mNativeHandle = nativeRegisterNativeInterface();
	}

	/**
	 * Called when currently running camera animation ends.
	 */
	public abstract void onCameraAnimationEnd();

	/**
	 * Called when camera animation starts.
	 */
	public abstract void onCameraAnimationStart();

	/**
	 * Used internally to get native listener object.
	 */
	long getNativeListenerHandler(){
		return mNativeHandle;
	}

	private native long nativeRegisterNativeInterface();
}
