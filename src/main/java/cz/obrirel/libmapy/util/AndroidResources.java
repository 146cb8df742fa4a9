/*
 * Registers a native interface at construction and keeps its handle next to the application, whose
 * resources loadBitmapByResId decodes into bitmaps by resource ID.
 */
package cz.obrirel.libmapy.util;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class AndroidResources {
    private Application mContext;
    private long mNativeHandle;

    public AndroidResources(Application context) {
        mContext = context;
        mNativeHandle = nativeRegisterInterface();
    }

    public Bitmap loadBitmapByResId(int resId) {
        // Returns null when the resource cannot be decoded, as BitmapFactory does.
        return BitmapFactory.decodeResource(mContext.getResources(), resId);
    }

    public long getNativeHandle() {
        return mNativeHandle;
    }

    private native long nativeRegisterInterface();
}
