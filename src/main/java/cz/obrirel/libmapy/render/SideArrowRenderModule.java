/*
 * Side-arrow render module: location updates are forwarded only with a nonzero handle, while
 * obstacle calls are forwarded unconditionally.
 */
package cz.obrirel.libmapy.render;

public class SideArrowRenderModule extends RenderModuleWrapper{	
	
	@Override
	protected long nativeInit(){
		return nativeCreateInstance();
	}

	public void setLocation(double wgsX, double wgsY, double direction, double hAccuracy){
		if(mNativeHandle != 0){
			// Coordinates, direction and horizontal accuracy reach native code unchanged; no unit
			// conversion happens here.
			nativeSetLocation(mNativeHandle, wgsX, wgsY, direction, hAccuracy);
		}
	}
	
	public void clearObstacles(){
		nativeClearObstacles(mNativeHandle);
	}
	
	public void addLineSegmentObstacle(int x1, int y1, int x2, int y2){
		// Segment endpoints are int pairs, unlike the double WGS values taken by setLocation.
		nativeAddLineSegmentObstacle(mNativeHandle, x1, y1, x2, y2);
	}
	
	private native long nativeCreateInstance();
	private native void nativeSetLocation(long nativeHandle, double wgsX, double wgsY, double direction, double hAccuracy);
	private native void nativeAddLineSegmentObstacle(long nativeHandle, int x1, int y1, int x2, int y2);
	private native void nativeClearObstacles(long nativeHandle);
}
