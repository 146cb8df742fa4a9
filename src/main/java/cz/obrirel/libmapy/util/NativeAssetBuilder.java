/*
 * Checks an asset version number against the one stored in the named shared preferences and, when
 * the stored one is lower, empties application storage and unpacks the raw resource zip into it.
 * The screen density folder (mdpi, hdpi or xhdpi) is chosen once at construction. Entries under a
 * density folder are written only for that density, with the density segment removed from their
 * path. Entries outside density folders are written unchanged. The new version is saved only after
 * the archive has been fully read, and onPostExecute then notifies the listener, if one is set.
 */
package cz.obrirel.libmapy.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;

import cz.telsavan.os.AnuAsyncTask;
import cz.telsavan.storage.ApplicationStorage;
import cz.telsavan.util.Log;
import cz.obrirel.maps.R;

import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class NativeAssetBuilder extends AnuAsyncTask<Integer, Void, Void> {
	
	private static final String LOGTAG = "NativeAssetBuilder";

	private static final String ASSET_FOLDER_MDPI = "mdpi";
	private static final String ASSET_FOLDER_HDPI = "hdpi";
	private static final String ASSET_FOLDER_XHDPI = "xhdpi";
	
	/**
	 * Preferences key for the last version that was completely unpacked; public so other code can
	 * read or reset the same value.
	 */
	public static final String ASSET_VERSION = "assetVersion";
	
	private Context mContext;
	private ApplicationStorage mStorage;
	private SharedPreferences mSharedPreferences;
	private NativeAssetBuilderListener mListener;
	
	/**
	 * Cached in the constructor, so every zip entry is compared against one density for the whole
	 * run.
	 */
	private String mCurrentDpiName;
	
	public interface NativeAssetBuilderListener {
		public void onNativeAssetCheckDone();
	}
		
	public NativeAssetBuilder(Context context, ApplicationStorage storage, String preferencesName) {
		super();
		mContext = context;
		mStorage = storage;
		mSharedPreferences = mContext.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
		mCurrentDpiName = getCurrentDpiName();
	}
	
	/**
	 * Uses the same default as doInBackground: with nothing stored, -1 is compared, so any version
	 * of 0 or above counts as new (for example, 0 gives -1 < 0, which is true).
	 */
	public boolean isNewVersionAvalible(int version) {
		int lastCheckedVersion = mSharedPreferences.getInt(ASSET_VERSION, -1);
		return lastCheckedVersion < version;
	}
	
	public void setNativeAssetBuilderListener(final NativeAssetBuilderListener listener) {
		mListener = listener;
	}

	/**
	 * Only params[0] is read; it is the version the bundled archive represents.
	 */
	@Override
	protected Void doInBackground(Integer... params) {
		// get map assets version, we dont want to copy it every time
		int lastCheckedVersion = mSharedPreferences.getInt(ASSET_VERSION, -1);
		// The version is stored only after a complete unpack, so a later run with the same number
		// skips this block, and a failed unpack runs again.
		if(lastCheckedVersion < params[0]) {
				
			// erase previously extracted assets before unpacking the new version
			mStorage.clearDirectory("/");
			// unpack the bundled assets archive
			InputStream is = mContext.getResources().openRawResource(R.raw.assets);

			ZipEntry zipEntry = null;
			ZipInputStream zipInput = null;
			try {
				zipInput = new ZipInputStream(is);
				while ((zipEntry = zipInput.getNextEntry()) != null) {
					checkEntry(zipEntry, zipInput);
					// Skips any bytes of the entry that writeFileStream left unread, so the next
					// getNextEntry starts on an entry boundary.
					zipInput.closeEntry();
				}

				// update the asset versions for future
				SharedPreferences.Editor editor = mSharedPreferences.edit();
				editor.putInt(ASSET_VERSION, params[0]);
				editor.commit();
			} catch (Exception e) {
				
			} finally {
				try {
					// Closing the ZipInputStream also closes the raw stream it wraps; the else
					// branch closes the raw stream alone when wrapping never happened.
					if (zipInput != null) zipInput.close(); else is.close();
				} catch (Exception e) {
				}
			}
		} 
		
		return null;
	}
		
	/**
	 * The zip stream is positioned at this entry's data, so writeFileStream reads only the bytes
	 * of this entry. Directory entries produce no output.
	 */
	private void checkEntry(ZipEntry path, ZipInputStream is) {
		if (!path.isDirectory()) {
			
			String targetFileName = null;
			String fileName = path.getName();
			
			// we found some file containing some hdpi/xhdpi/mdpi folder
			// select targetFileName without dpi folder only if it is in current screen resolution
			if (isInDpiFolder(fileName)) {
				// Example on an hdpi device: "icons/hdpi/pin.png" is written as "icons/pin.png",
				// while "icons/xhdpi/pin.png" leaves targetFileName null and is dropped.
				if (isInCurrentDpiFolder(fileName)) {
					targetFileName = removeDpiFromPath(fileName);
				} 
			} 
			else {
				targetFileName = fileName;
			}
			if (targetFileName != null) {
				// write it to the right place
				String[] parts = targetFileName.split("/");
				// Example: "a/b/c.png" gives filename "c.png" and folder "a/b"; a top-level
				// "c.png" gives folder "".
				String filename = parts[parts.length-1];
				String folder = parts.length > 1 ? joinStrings(parts, "/", 0, parts.length-1) : "";
				// A negative result means the write failed; it is logged and the loop goes on with
				// the remaining entries.
				if (mStorage.writeFileStream(filename, folder, is) < 0) {
					Log.e(LOGTAG, "Can't write map asset: %s - %s", filename, folder);
				}
			}
		}
	}
	
	private boolean isInDpiFolder(String filePath) {
		// Matches by substring anywhere in the path, not by folder segment, so "xhdpi/..." also
		// satisfies the hdpi test.
		return filePath.contains(ASSET_FOLDER_MDPI) || filePath.contains(ASSET_FOLDER_HDPI) || filePath.contains(ASSET_FOLDER_XHDPI);
	}
	
	private boolean isInCurrentDpiFolder(String filePath) {
		// The leading "/" and the slashes around the name make this match a whole folder segment:
		// on an hdpi device "/xhdpi/a.png" does not contain "/hdpi/".
		return ("/" + filePath).contains("/" + mCurrentDpiName + "/");	
	}
	
	private String getCurrentDpiName() {
		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		String s;
		// TV and HIGH map to hdpi, and XHIGH and XXHIGH map to xhdpi; every other density, lower
		// or higher, falls through to mdpi.
		switch(dm.densityDpi){
		case DisplayMetrics.DENSITY_TV:
		case DisplayMetrics.DENSITY_HIGH:
			s = ASSET_FOLDER_HDPI;
			break;
		case DisplayMetrics.DENSITY_XHIGH:
		case DisplayMetrics.DENSITY_XXHIGH:
			s = ASSET_FOLDER_XHDPI;
			break;
		default:
			s = ASSET_FOLDER_MDPI;
			break;
		}
		return s;
	}
	
	private String removeDpiFromPath(String path) {
		// Removes every occurrence of "<density>/" in the path, for example "a/hdpi/b.png" becomes
		// "a/b.png".
		return path.replace(mCurrentDpiName+"/", "");
	}
	
	@Override
	protected void onPostExecute(Void result) {
		// Runs whether or not the unpack block ran or succeeded, so the callback marks the end of
		// the check, not success.
		if (mListener!=null) mListener.onNativeAssetCheckDone();
	}
	
	/**
	 * Joins strings[from] through strings[to-1], so "from" must be a valid index. Example:
	 * ["a","b","c.png"] with 0 and 2 gives "a/b".
	 */
	public static String joinStrings(String[] strings, String join, int from, int to) {
        StringBuilder sb = new StringBuilder();
        sb.append(strings[from]);
        for (int i=from+1;i<to;i++) {
            sb.append(join);
            sb.append(strings[i]);
        }
        return sb.toString();
    }	
}
