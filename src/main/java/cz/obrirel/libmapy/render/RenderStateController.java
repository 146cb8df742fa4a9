/*
 * Thread-safe pair of flags: a draw lock set and cleared explicitly, and a draw request that
 * consumeRenderDraw reads and clears in one step. Several requests made before a consume collapse
 * into one.
 */
package cz.obrirel.libmapy.render;

public class RenderStateController {
	private boolean mRenderDrawLocked = false;
	private boolean mRenderDrawRequest = false;
	
	synchronized void lockRenderDraw(){
		mRenderDrawLocked = true;
	}
	synchronized void unlockRenderDraw(){
		mRenderDrawLocked = false;
	}
	synchronized boolean isRenderDrawLocked(){
		return mRenderDrawLocked;
	}
	
	synchronized void requestRenderDraw(){
		mRenderDrawRequest = true;
	}
	synchronized boolean consumeRenderDraw(){
		boolean req = mRenderDrawRequest;
		mRenderDrawRequest = false;
		return req;
	}
	
}
