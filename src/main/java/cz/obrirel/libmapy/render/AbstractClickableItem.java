/*
 * Wraps one tappable native map item and reads its title, subtitles, type, id and position through
 * the handle on every call, caching nothing in Java. Each instance owns its handle: the copy
 * constructor asks native code for a new object, and release or finalization destroys it. The
 * ITEM_ constants name item kinds by number, from 0 to 8.
 */
package cz.obrirel.libmapy.render;

import cz.telsavan.location.AnuLocation;

public class AbstractClickableItem {

	/**
	 * Data from external resources
	 */
	public static final int ITEM_EXTERNAL = 1;
	/**
	 * Offline/vector POI
	 */
	public static final int ITEM_POI = 0;

	/**
	 * Item for location arrow
	 */
	public static final int ITEM_LOCATION_ARROW = 2;
	/**
	 * Simple popup
	 */
	public static final int ITEM_SIMPLEPOPUP = 3;
	/**
	 * Search results
	 */
	public static final int ITEM_SEARCH = 4;
	/**
	 * Place popup
	 */
	public static final int ITEM_PLACEPOPUP = 5;
	/**
	 * Grouped POIs
	 */
	public static final int ITEM_GROUP = 6;

	public static final int ITEM_MY_LOCATION = 7;

	/**
	 * Image item
	 */
	public static final int ITEM_IMAGE = 8;

	/**
	 * Native object pointer. A value of 0 or below means there is no native object, and release
	 * sets it to 0.
	 */
	protected long mNativeHandle;

	public AbstractClickableItem(AbstractClickableItem item) {
		// Makes a separate native copy, so the new wrapper and the source can each be released on
		// their own.
		mNativeHandle = nativeCopy(item.mNativeHandle);
	}

	protected AbstractClickableItem(long nativeHandle) {
		mNativeHandle = nativeHandle;
	}

	public String getTile() {
		return nativeTitle(mNativeHandle);
	}

	public String getSubtitle() {
		return nativeSubtitle(mNativeHandle);
	}

	public String getSubtitle2() {
		return nativeSubtitle2(mNativeHandle);
	}

	public int getItemType() {
		return nativeClickableItemType(mNativeHandle);
	}

	public int getItemId() {
		return nativeClickableItemId(mNativeHandle);
	}

	public float getPositionX() {
		return nativePositionX(mNativeHandle);
	}

	public float getPositionY() {
		return nativePositionY(mNativeHandle);
	}

	public AnuLocation getLocation() {
		// The position is truncated to whole units before conversion, so 1234.9 becomes 1234. The
		// third argument is fixed at 0.
		int x = (int) nativePositionX(mNativeHandle);
		int y = (int) nativePositionY(mNativeHandle);
		return AnuLocation.createLocationFromLMS(x, y, 0.0F);
	}

	/**
	 * Finalization releases the native object if release was not called explicitly.
	 */
	@Override
	protected void finalize () throws Throwable {
		super.finalize();
		release();
	}

	long getNativeHandle() {
		return mNativeHandle;
	}

	public void release(){
		// A second release, or finalization after an explicit release, does nothing because the
		// handle is already 0.
		if (mNativeHandle > 0) {
			nativeDestroy(mNativeHandle);
			mNativeHandle = 0;
		}
	}

	// Native methods

	private native String nativeTitle(long nativeHandle);
	private native String nativeSubtitle(long nativeHandle);
	private native String nativeSubtitle2(long nativeHandle);
	private native int nativeClickableItemType(long nativeHandle);
	private native int nativeClickableItemId(long nativeHandle);
	private native float nativePositionX(long nativeHandle);
	private native float nativePositionY(long nativeHandle);
	private native long nativeCopy(long nativeHandle);
	private native void nativeDestroy(long nativeHandle);
}
