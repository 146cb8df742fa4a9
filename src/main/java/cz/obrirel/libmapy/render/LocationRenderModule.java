/*
 * Render module that forwards position, heading, accuracy and compass updates to native code. Its
 * native instance is created through nativeInit.
 */
package cz.obrirel.libmapy.render;

public class LocationRenderModule extends RenderModuleWrapper {

	public void setLocation(double lon, double lat, double azimut, double accuracy, boolean animate) {
		// The check is != 0, so any nonzero handle is passed on, including a negative one.
		// Longitude comes before latitude.
		if (mNativeHandle != 0) {
			nativeSetLocation(mNativeHandle, lon, lat, azimut, accuracy, animate);
		}
	}

	public void enableCompas(boolean enable){
		if (mNativeHandle!=0){
			nativeEnableCompass(mNativeHandle, enable);
		}
	}
	
	public void setCompassAzimut(float azimuth){
		if (mNativeHandle!=0){
			nativeSetCompassAzimut(mNativeHandle, azimuth);
		}
	}
	
	@Override
	protected long nativeInit() {
		return nativeCreateInstance();
	}

	private native long nativeCreateInstance();
	
	private native void nativeSetLocation(long modulePtr, double lon, double lat, double azimut, double accuracy, boolean animated);
	
	private native void nativeEnableCompass(long modulePtr, boolean enabled);
	
	private native void nativeSetCompassAzimut(long modulePtr, float azimuth);
}
