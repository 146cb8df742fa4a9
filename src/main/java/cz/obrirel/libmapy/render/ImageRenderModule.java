/*
 * Render module that draws an image from Android resources at a position, with alignment, priority
 * and optional clickable text. The constructor builds an AndroidResources object from the
 * application and creates the native module from that object's handle, storing the result
 * directly. Each setter forwards to native code only while the handle is positive.
 */
package cz.obrirel.libmapy.render;

import android.app.Application;

import cz.obrirel.libmapy.util.AndroidResources;

public class ImageRenderModule extends RenderModuleWrapper {

	/**
	 * Alignment values by number, from 0 to 4.
	 */
	public static final int ALIGNMENT_CENTER = 0;
	public static final int ALIGNMENT_TOP = 1;
	public static final int ALIGNMENT_BOTTOM = 2;
	public static final int ALIGNMENT_LEFT = 3;
	public static final int ALIGNMENT_RIGHT = 4;

	/**
	 * Held in a field, so the resources object stays reachable for as long as this module is.
	 */
	private AndroidResources mAndroidResources;

	public ImageRenderModule(Application context) {
		super();

		mAndroidResources = new AndroidResources(context);
		mNativeHandle = nativeCreateInstance(mAndroidResources.getNativeHandle());
	}

	@Override
	protected long nativeInit() {
		return 0;
	}

	public void setImageResId(int resourceId) {
		if (mNativeHandle > 0) {
			nativeSetImageResId(mNativeHandle, resourceId);
		}
	}

	public void setPosition(int x, int y) {
		if (mNativeHandle > 0) {
			nativeSetPosition(mNativeHandle, x, y);
		}
	}

	public void setPriority(int priority) {
		if (mNativeHandle > 0) {
			nativeSetPriority(mNativeHandle, priority);
		}
	}

	public void setImageAlignment(int vAlign, int hAlign) {
		if (mNativeHandle > 0) {
			nativeSetImageAlignment(mNativeHandle, vAlign, hAlign);
		}
	}

	/**
	 * Only while a native instance exists. Empty strings are passed as null.
	 */
	public void setClickable(String title, String subtitle, String subtitle2, int clickableId){
		if (mNativeHandle > 0) {

			if("".equals(title)){
				title = null;
			}
			if("".equals(subtitle)){
				subtitle = null;
			}
			if("".equals(subtitle2)){
				subtitle2 = null;
			}

			nativeSetClickable(mNativeHandle, title, subtitle, subtitle2, clickableId);
		}
	}

	/* native methods */

	private native long nativeCreateInstance(long resources);
	private native void nativeSetImageResId(long modulePtr, int resourceId);
	private native void nativeSetPosition(long modulePtr, int x, int y);
	private native void nativeSetPriority(long modulePtr, int priority);
	private native void nativeSetImageAlignment(long modulePtr, int vAlign, int gAlign);
	private native void nativeSetClickable(long modulePtr, String title, String subtitle, String subtitle2, int clickableId);
}
