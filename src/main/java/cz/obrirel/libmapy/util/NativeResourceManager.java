/*
 * Opens input streams from an app's Resources, either by asset path or by raw resource id, and
 * returns null instead of throwing when the item can't be opened. The caller owns any stream that
 * is returned and must close it.
 */
package cz.obrirel.libmapy.util;

import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;

public class NativeResourceManager {

        private Resources resources;
        private AssetManager assets;

        public NativeResourceManager(Resources res) {
                resources = res;
                assets = resources.getAssets();
        }

        /**
         * resName is a path inside the assets folder; on IOException the stack trace is printed
         * and null is returned.
         */
        public InputStream openResourceStream(String resName) {
                InputStream is = null;
                try {
                        is = assets.open(resName);
                } catch (IOException e) {
                        e.printStackTrace();
                }
                return is;
        }
        
        /**
         * An unknown id yields null rather than Resources.NotFoundException.
         */
        public InputStream openResourceStream(int resId) {
            InputStream is = null;
            try {
                    is = resources.openRawResource(resId);
            } catch (Resources.NotFoundException e) {
                   // return null
            }
            return is;
    }
        
}
