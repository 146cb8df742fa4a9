/*
 * Search-result render module that forwards adding, hiding, unhiding, clearing and bounding-box
 * queries to its native instance by handle.
 */
package cz.obrirel.libmapy.render;

import android.graphics.RectF;

public class SearchRenderModule extends RenderModuleWrapper {
	
	@Override
	protected long nativeInit() {		
		return nativeCreateInstance();		
	}
	
	public void hideSearchWithId(long itemId){
		// Hides by the ident given to addSearchItem; hideSearch below takes an index instead.
		nativeHideSearchWithId(mNativeHandle, itemId);
	}
	
	public void hideSearch(int index){
		nativeHideSearch(mNativeHandle, index);
	}
	
	public void unhideAll(){
		nativeUnhideAll(mNativeHandle);
	}
	
	public RectF getSearchBoundingBox(){
		float[] fbox = nativeGetSearchBoundingBox(mNativeHandle);
		// The native array is read as left, top, right, bottom for RectF and must hold at least
		// four values.
		return new RectF(fbox[0], fbox[1], fbox[2], fbox[3]);
	}
	
	public void addSearchItem(long ident, String title, String subtitle, String subtitle2, float x, float y) {
		// empty texts are passed to native code as null
		String nativeTitle = "".equals(title) ? null : title;
		// equals is called on the literal, so a null text stays null without throwing. Both "" and
		// null reach native code as null, while " " passes unchanged.
		String nativeSubtitle = "".equals(subtitle) ? null : subtitle;
		String nativeSubtitle2 = "".equals(subtitle2) ? null : subtitle2;
		nativeAddSearchItem(mNativeHandle, ident, nativeTitle, nativeSubtitle, nativeSubtitle2, x, y);
	}
	
	public void clear(){
		nativeClear(mNativeHandle);
	}

	private native long nativeCreateInstance();
	private native void nativeAddSearchItem(long nativeHandle, long ident, String title, String subtitle, String subtitle2, float x, float y);
	private native float[] nativeGetSearchBoundingBox(long nativeHandle);
	private native void nativeClear(long nativeHandle);
	private native void nativeHideSearch(long mNativeHandle, int index);
	private native void nativeHideSearchWithId(long nativeHandle, long identIn);
	private native void nativeUnhideAll(long nativeHandle);
}
