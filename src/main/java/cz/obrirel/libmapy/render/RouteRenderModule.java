/*
 * Route render module whose methods forward to native code only while this module's handle is
 * positive. With a zero or negative handle they silently do nothing.
 */
package cz.obrirel.libmapy.render;

import cz.telsavan.location.AnuLocation;

public class RouteRenderModule extends RenderModuleWrapper {
	
	@Override
	protected long nativeInit() {
		return nativeCreateRouteRenderModule();
	}

	//set points of flags at the beginning and end of route
	public void setRouteFlagPoints(AnuLocation startPoint, AnuLocation endPoint) {
		// Both locations are dereferenced only inside the guard, so null points throw only on a
		// live module. Each point is sent as a local map-space x,y pair.
		long nativeHandle = getNativeHandle();
		if(nativeHandle > 0) {
			nativeSetRouteFlagPoints(nativeHandle, startPoint.getLocalMapSpaceX(), startPoint.getLocalMapSpaceY(),
					endPoint.getLocalMapSpaceX(), endPoint.getLocalMapSpaceY());
		}
	}
	
	//set position displayed on route where route changes its direction
	public void setActiveChangePoint(int coordinateIdx) {
		long nativeHandle = getNativeHandle();
		if(nativeHandle > 0) {
			// The index is passed through without any range check.
			nativeSetActiveChangePoint(nativeHandle, coordinateIdx);
		}
	}
	
	//nativeHandle is a handle of the native route
	public void setRoute(long nativeHandle) {
		// Two handles are involved: this module's handle is checked, while the route handle is
		// passed through unchecked, so a zero route handle still reaches native code.
		long currentNativeHndl = getNativeHandle();
		if(currentNativeHndl > 0) {
			nativeSetRoute(currentNativeHndl, nativeHandle);
		}
	}
	
	@Override
	public void setEnabled(boolean enabled){
		// Enabling is forwarded to native code only while the handle is positive, so a disabled
		// state requested earlier is not remembered.
		long nativeHandle = getNativeHandle();
		if(nativeHandle > 0){
			nativeSetEnabled(nativeHandle, enabled);
		}
	}
	
	public void clearRoute() {
		long nativeHandle = getNativeHandle();
		if(nativeHandle > 0) {
			nativeClearRoute(nativeHandle);
		}
	}
	
	public void highlightSection(int sectionIdx) {
		long nativeHandle = getNativeHandle();
		if(nativeHandle > 0) {
			// The section index is passed through without any range check.
			nativeHighlightSection(nativeHandle, sectionIdx);
		}
	}
	
	
	native long nativeCreateRouteRenderModule();
	native void nativeSetRouteFlagPoints(long nativeHandle, int x1, int y1, int x2, int y2);
	native void nativeSetActiveChangePoint(long nativeHandle, int index);
	native void nativeSetRoute(long currentNativeHndl, long nativeHandle);
	native void nativeSetEnabled(long nativeHandle, boolean enabled);
	native void nativeClearRoute(long nativeHandle);
	native void nativeHighlightSection(long nativeHandle, int sectionIdx);
}
