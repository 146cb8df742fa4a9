/*
 * Registers a native interface on construction and turns redraw requests into message 105 posted
 * to the supplied Handler. The redraw is then processed on that Handler's thread.
 */
package cz.obrirel.libmapy.render;

import android.os.Handler;
import android.os.Message;

public class SceneDrawer {
	private static final String LOGTAG = SceneDrawer.class.getSimpleName();
	
	private long mNativeHandle;
	private Handler mHandler;

	public SceneDrawer(Handler handler)
	{
		mNativeHandle = nativeRegisterNativeInterface();
		mHandler = handler;
	}
	
	public void requestSceneRedraw(){
		Message msg = mHandler.obtainMessage();
		msg.what = 105;
		mHandler.sendMessage(msg);
	}

	long getNativeHandle(){
		return mNativeHandle;
	}
	
	
	private native long nativeRegisterNativeInterface();

}
