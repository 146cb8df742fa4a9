package cz.obrirel.libmapy.mapappsupport;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;

import cz.telsavan.util.Log;

import java.util.List;

/**
 * Reads version and data details from the installed map app, through its package entry and its
 * content provider.
 */
public class MapAppInfo {

	public static final String MAP_INFO_PROVIDER = "cz.obrirel.mapy.data.MapContentProvider";
	public static final String ONLINE_MAP_VERSION = "onlineMapVersion";
	public static final String ONLINE_POI_VERSION = "onlinePoiVersion";
	public static final String OFFLINE_MAP_VERSION = "offlineMapVersion";
	public static final String OFFLINE_POI_VERSION = "offlinePoiVersion";
	public static final String OFFLINE_DATA_PATH = "offlineDataPath";
	public static final String MAP_COMPONENT_VERSION = "mapComponentVersion";

	private static final String MAP_APP_PACKAGE = "cz.obrirel.mapy";

	private PackageInfo mMapAppInfo;
	private Context mContext;

	/**
	 * Creates new instance and finds map application among installed apps.
	 */
	public MapAppInfo(Context context) {
		mContext = context;
		mMapAppInfo = findMapApplication();
	}

	/**
	 * Scans every installed package once, at construction, so a later install or uninstall is not
	 * seen by this instance.
	 */
	private PackageInfo findMapApplication(){
		PackageInfo mapAppInfo = null;

		List<PackageInfo> installedApps = mContext.getPackageManager()
				.getInstalledPackages(0);

		for (PackageInfo app : installedApps) {
			if (MAP_APP_PACKAGE.equals(app.packageName)) {
				mapAppInfo = app;
				break;
			}
		}

		return mapAppInfo;
	}

	public boolean isInstalled() {
		return (mMapAppInfo != null);
	}

	/**
	 * Returns version code of map app
	 */
	public int getVersionCode(){
		// Requires isInstalled() to be true; mMapAppInfo is null otherwise.
		return mMapAppInfo.versionCode;
	}

	/**
	 * Returns version name of map app
	 */
	public String getVersionName(){
		return mMapAppInfo.versionName;
	}


	/**
	 * Returns version of online map data.
	 * @return Version of currently downloaded data version or null if map app is not installed.
	 */
	public DataVersion getOnlineMapVersion() {
		Uri uri = new Uri.Builder()
				.authority(MAP_INFO_PROVIDER)
				.scheme("content")
				.path(ONLINE_MAP_VERSION)
				.build();
		DataVersion version = null;

		// Column 0 holds the major and column 1 the minor version. A null cursor or an empty
		// result gives null.
		Cursor cursor = mContext.getContentResolver().query(uri, null, null, null, null);
		if (cursor != null){
			if (cursor.moveToFirst()){
				version = new DataVersion(cursor.getInt(0), cursor.getInt(1));
			}
			cursor.close();
		}

		return version;
	}

	/**
	 * Returns version of online POI data.
	 * @return Version of currently downloaded data version or null if map app is not installed.
	 */
	public DataVersion getOnlinePoiVersion() {
		Uri uri = new Uri.Builder()
				.authority(MAP_INFO_PROVIDER)
				.scheme("content")
				.path(ONLINE_POI_VERSION)
				.build();
		DataVersion version = null;

		Cursor cursor = mContext.getContentResolver().query(uri, null, null, null, null);
		if (cursor != null){
			if (cursor.moveToFirst()){
				version = new DataVersion(cursor.getInt(0), cursor.getInt(1));
			}
			cursor.close();
		}

		return version;
	}

	/**
	 * Returns version of offline map data.
	 * @return Version of currently downloaded data version or null if map app is not installed.
	 */
	public DataVersion getOfflineMapVersion() {
		Uri uri = new Uri.Builder()
				.authority(MAP_INFO_PROVIDER)
				.scheme("content")
				.path(OFFLINE_MAP_VERSION)
				.build();
		DataVersion version = null;

		Cursor cursor = mContext.getContentResolver().query(uri, null, null, null, null);
		if (cursor != null){
			if (cursor.moveToFirst()){
				version = new DataVersion(cursor.getInt(0), cursor.getInt(1));
			}
			cursor.close();
		}

		return version;
	}

	/**
	 * Returns version of offline POI data.
	 * @return Version of currently downloaded data version or null if map app is not installed.
	 */
	public DataVersion getOfflinePoiVersion() {
		Uri uri = new Uri.Builder()
				.authority(MAP_INFO_PROVIDER)
				.scheme("content")
				.path(OFFLINE_POI_VERSION)
				.build();
		DataVersion version = null;

		Cursor cursor = mContext.getContentResolver().query(uri, null, null, null, null);
		if (cursor != null){
			if (cursor.moveToFirst()){
				version = new DataVersion(cursor.getInt(0), cursor.getInt(1));
			}
			cursor.close();
		}

		return version;
	}


	public OfflineInfo getOfflineInfo() {
		Uri uri = new Uri.Builder()
				.authority(MAP_INFO_PROVIDER)
				.scheme("content")
				.path(OFFLINE_DATA_PATH)
				.build();
		OfflineInfo offlineInfo = null;

		// Unlike the version getters, any failure here, including a bad version string in
		// OfflineInfo, is logged and gives null.
		try {
			Cursor cursor = mContext.getContentResolver().query(uri, null, null, null, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						offlineInfo = new OfflineInfo(
								cursor.getInt(0) == 1, // Offline data available?
								cursor.getString(1),  // Offline data path
								cursor.getString(2)   // Version
						);
					}
				} finally {
					cursor.close();
				}
			}
		} catch (Exception e) {
			Log.w("MapAppInfo", "Error retrieving map app info: " + e.toString());
		}

		return offlineInfo;
	}

	public static class DataVersion {
		public final int major;
		public final int minor;

		public DataVersion(int major, int minor){
			this.major = major;
			this.minor = minor;
		}
	}

	public static class OfflineInfo {
		public final boolean available;
		public final String dataPath;
		public final MapComponentVersion mapComponentVersion;

		public OfflineInfo(boolean available, String dataPath, String version) {
			this.available = available;
			this.dataPath = dataPath;

			Log.d("OfflineInfo", "Version: " + version);

			// "1.2.3" gives 1, 2, 3. Any other part count, such as "1.2", gives -1, -1, -1. A
			// non-numeric part throws NumberFormatException.
			String[] versionParts = version.split("\\.");
			if (versionParts.length == 3) {
				this.mapComponentVersion = new MapComponentVersion(
						Integer.parseInt(versionParts[0].toString()),
						Integer.parseInt(versionParts[1].toString()),
						Integer.parseInt(versionParts[2].toString()));
			} else {
				this.mapComponentVersion = new MapComponentVersion(-1, -1, -1);
			}
		}
	}

	public static class MapComponentVersion {
		public final int major;
		public final int minor;
		public final int revision;

		public MapComponentVersion(int major, int minor, int revision) {
			this.major = major;
			this.minor = minor;
			this.revision = revision;
		}
	}
}
