/*
 * GLSurfaceView renderer that forwards surface and frame callbacks to a native renderer identified
 * by a handle. It reports events as messages to a MapController callback handler. The constructor
 * creates the native instance and its camera, then starts a timer that sends the frame count and
 * native statistics every second. onDrawFrame counts frames and posts a stop message when native
 * drawing wants no further frame. cleanup cancels the timer and frees the native instance, then
 * zeroes the handle so later surface callbacks and statistics reports skip native calls.
 */
package cz.obrirel.libmapy.render;

import android.content.res.Resources;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Message;

import cz.obrirel.libmapy.util.NativeInitFailRuntimeException;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class Render implements GLSurfaceView.Renderer{
	private static final String LOGTAG = Render.class.getSimpleName();
	
	private int totalTime = 0;	
	private int mFrameCounter = 0;
	private float mDensityScale = 1.0f;
	
	private long mNativeHandle;
	private Timer mTimer = new Timer();
	private Camera mCamera;
	
	private MapController.RenderCallbackHandler mRenderCallbackHandler; 
	
	private Resources mResources;
	
	Render(MapController.RenderCallbackHandler handler, float densityScale, Resources res)
	{
		mRenderCallbackHandler = handler;
		mNativeHandle = nativeInit();
		// A zero handle aborts construction with NativeInitFailRuntimeException, before the camera
		// is fetched.
		if(mNativeHandle == 0){
			throw new NativeInitFailRuntimeException("Error initializing native Render");
		}
		
		mCamera = new Camera(nativeGetCamera(mNativeHandle));
		mCamera.registerCameraAnimationListener();
		
		mDensityScale = densityScale;
		
		mResources = res;
		
		// The first report fires at once, then every 1000 ms on the timer's own thread while
		// drawing runs on the GL thread. That is why the counter methods and sendFPSInfo are
		// synchronized.
		mTimer.schedule(new FpsSendTask(), 0, 1000);
	}

	public synchronized void onDrawFrame(GL10 gl) 
	{
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		boolean renderAnother = nativeOnDrawFrame(mNativeHandle);
		
		increaseFpsCount();
		// A false result from native drawing means no further frame is needed, so message 104 is
		// posted.
		if(!renderAnother) {
			stopRender();
		}
	}
	
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) 
	{
		if(mNativeHandle > 0){
			nativeOnSurfaceChanged(mNativeHandle, width, height, mDensityScale);			
		}
		
		// The message is posted even when the handle is zero.
		Message msg = mRenderCallbackHandler.obtainMessage();
		msg.what = 101;
		mRenderCallbackHandler.sendMessage(msg);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) 
	{
		if(mNativeHandle > 0){
			nativeOnSurfaceCreated(mNativeHandle);
		}
		
		Message msg = mRenderCallbackHandler.obtainMessage();
		msg.what = 106;
		mRenderCallbackHandler.sendMessage(msg);
	}
	
	private void stopRender()
	{
		Message msg = mRenderCallbackHandler.obtainMessage();
		msg.what = 104;
		mRenderCallbackHandler.sendMessage(msg);
	}
	
	synchronized void cleanup(){
		mTimer.cancel();
		if(mNativeHandle > 0){
			nativeCleanup(mNativeHandle);
			mNativeHandle = 0;
		}
	}
	
	public Camera getCamera(){
		return mCamera;
	}
	
	private synchronized void sendFPSInfo()
	{
		// Skips reporting once cleanup has zeroed the handle.
		if(mNativeHandle == 0){
			return;
		}
		Message msg = mRenderCallbackHandler.obtainMessage();
		Bundle dataBundle = new Bundle();
		dataBundle.putInt("fps", getFpsCount());
		dataBundle.putInt("triangleCount", nativeGetTriangleCount(mNativeHandle));
		dataBundle.putInt("renderOjectCount", nativeGetRenderObjectCount(mNativeHandle));
		dataBundle.putFloat("scale", mCamera.getScale());
		dataBundle.putFloat("zoomScale", mCamera.getZoomScale());
		msg.setData(dataBundle);
		msg.what = 102;
		mRenderCallbackHandler.sendMessage(msg);
	}
	
	private synchronized int getFpsCount()
	{
		// Returns the frames counted since the previous report and resets the counter. With a
		// one-second period, 58 draws between two reports give fps 58.
		int fc = mFrameCounter;
		mFrameCounter = 0;
		return fc;
	}
	private synchronized void increaseFpsCount()
	{
		mFrameCounter++;
	}
	
	
	public long getNativeHandle(){
		return mNativeHandle;
	}
	
	
	
	native long nativeInit();
	native void nativeOnSurfaceCreated(long nativeHandle);
	native boolean nativeOnDrawFrame(long nativeHandle);
	native void nativeOnSurfaceChanged(long nativeHandle, int width, int height, float densityScale);
	native long nativeGetCamera(long nativeHandle);
	native int nativeGetTriangleCount(long nativeHandle);
	native int nativeGetRenderObjectCount(long nativeHandle);
	native void nativeCleanup(long nativeHandle);
	
	
	private class FpsSendTask extends TimerTask{
		@Override
		public void run() {
			sendFPSInfo();
		}
	}
	
}
