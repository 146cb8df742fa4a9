/*
 * Base for Java wrappers of native render modules. It holds the native module pointer and a
 * registration flag that package code sets, and it forwards name, priority and enabled state to
 * native code. Without a positive handle, the getters return defaults (empty name, priority -1,
 * disabled) and setEnabled does nothing. release deletes the module and also runs on finalization.
 */
package cz.obrirel.libmapy.render;

abstract class BaseRenderModuleWrapper {

	protected long mNativeHandle;
	private boolean mRegistered;

	void setNativeHandle(long nativeHandle) {
		mNativeHandle = nativeHandle;
	}

	long getNativeHandle() {
		return mNativeHandle;
	}

	void setRegistered(boolean registered) {
		mRegistered = registered;
	}

	boolean isRegistered() {
		return mRegistered;
	}

	public String getName() {
		return mNativeHandle > 0 ? nativeGetName(mNativeHandle) : "";
	}

	public int getPriority() {
		return mNativeHandle > 0 ? nativeGetPriority(mNativeHandle) : -1;
	}

	public boolean isEnabled() {
		return mNativeHandle > 0 ? nativeIsEnabled(mNativeHandle) : false;
	}

	public void setEnabled(boolean enable) {
		if (mNativeHandle > 0) {
			nativeSetEnabled(mNativeHandle, enable);
		}
	}

	public boolean isNativeModule(){
		return mNativeHandle > 0;
	}

	@Override
	protected void finalize () throws Throwable {

		super.finalize();
		release();

	}


	public void release(){
		// Zeroing the handle keeps finalization from deleting the module again.
		if (mNativeHandle > 0) {
			nativeDelete(mNativeHandle);
			mNativeHandle = 0;
		}
	}

	/* native functions */

	native private String nativeGetName(long modulePtr);
	native private boolean nativeIsEnabled(long modulePtr);
	native private int nativeGetPriority(long modulePtr);
	native private void nativeSetEnabled(long modulePtr, boolean enable);
	native private void nativeDelete(long modulePtr);

}
