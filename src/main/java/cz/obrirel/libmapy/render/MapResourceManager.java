package cz.obrirel.libmapy.render;

/**
 * Uses a handle supplied by the caller. This class neither creates nor frees it.
 */
public class MapResourceManager {
	
	private long mNativeHandle;
	
	public MapResourceManager(long nativeHandle){
		mNativeHandle = nativeHandle;
	}
	
	/**
	 * Check if there is a map-style for combination of styleName and poi
	 * 
	 * @param poi if should fetch POI style
	 * @return true if style is found false otherwise
	 */
	public boolean styleExists(String styleName, boolean poi){
		// Look up whether a style exists before relying on getStylePath for it.
		return nativeStyleExists(mNativeHandle, styleName, poi);
	}
	
	/**
	 * Get actual path of used style
	 * 
	 * @see #styleExists(String, boolean)
	 * 
	 */
	public String getStylePath(boolean poi){
		return nativeGetStylePath(mNativeHandle, poi);
	}
	
	/* native methods */
	
	private native boolean nativeStyleExists(long mapRessources, String name, boolean isPoi);
	private native String nativeGetStylePath(long mapResources, boolean poi);
}
