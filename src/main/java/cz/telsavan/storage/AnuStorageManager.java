/*
 * Lists storage volumes with their name, path, total and free bytes. getStorages, and
 * getExternalFilesDirs below API 19, read /proc/mounts through a shell command. From that output
 * they keep each mount point that is a readable, writable directory with nonzero total space,
 * dropping repeats by path or device. From API 19 the platform's per-app external directories are
 * used instead.
 */
package cz.telsavan.storage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

import cz.telsavan.os.AnuSystemUtils;

import java.io.File;
import java.util.ArrayList;

public class AnuStorageManager {

	/**
	 * Together with DIR_DATA_ROOT and the package name this forms
	 * "<mount>/Android/data/<package>/files" on older devices.
	 */
	private static final String DIR_FILES = "/files";

	private static final String DIR_DATA_ROOT = "/Android/data";

	private static final String LOGTAG = "AnuStorageManager";

	/**
	 * @return vraci vsechny storage dostupne
	 */
	public static final ArrayList<StorageInfo> getStorages(Context context) {
		return listStorage9(context, false);
	}

	/**
	 * @return vraci vsechny storage dostupne na urovni aplikace ( /<storage>/
	 *         /Android/data/<android-package>/files )
	 */
	public static final ArrayList<StorageInfo> getExternalFilesDirs(Context context) {
		if (Build.VERSION.SDK_INT < 19) {
			return listStorage9(context, true);
		} else {
			return listStorage19(context);
		}
	}

	/**
	 * When asExternalStorage is true the path points to the package's files directory under the
	 * mount point; otherwise it is the mount point itself. Space figures always come from the
	 * mount point.
	 */
	private static final ArrayList<StorageInfo> listStorage9(Context context, boolean asExternalStorage) {
		ArrayList<StorageInfo> storageList = new ArrayList<StorageInfo>();

		String[] lines = AnuSystemUtils.execute("cat", "/proc/mounts").split("\n");

		String packageName = null;
		if (asExternalStorage)
			packageName = context.getPackageName();

		for (String line : lines) {
			StorageInfo storage = parseStorageFromMountLine(line, packageName);

			// The first entry for a path or device wins, and later duplicates are dropped.
			if (storage != null && !containsStorage(storageList, storage))
				storageList.add(storage);
		}

		return storageList;
	}

	@SuppressLint("NewApi")
	private static final ArrayList<StorageInfo> listStorage19(Context context) {
		ArrayList<StorageInfo> storageList = new ArrayList<StorageInfo>();

		File[] folders = context.getExternalFilesDirs(null);

		int i = 0;
		for (File file : folders) {
			// Null entries, for volumes that are not available, are skipped and do not advance the
			// counter used in the default name.
			if (file != null) {
				String path = file.getAbsolutePath();
				String name = "Storage " + i;

				int dataRootIndex = path.indexOf(DIR_DATA_ROOT);
				// The name is the last folder before "/Android/data":
				// "/storage/sdcard1/Android/data/pkg/files" gives "sdcard1". Without that marker,
				// or with it at the start, the default "Storage i" stays.
				if (dataRootIndex > 0) {
					String rootPath = path.substring(0, dataRootIndex);

					String[] pathParts = rootPath.split("/");
					name = pathParts[pathParts.length - 1];
				}

				StorageInfo storage = new StorageInfo(null, name, path, file.getTotalSpace(), file.getFreeSpace());
				storageList.add(storage);

				i++;
			}
		}

		return storageList;
	}

	private static StorageInfo parseStorageFromMountLine(String line, String packageName) {
		StorageInfo info = null;

		// Fields are device, mount point, type and so on: a line "dev /mnt/sdcard vfat ..." with a
		// package gives device "dev", name "sdcard" and path
		// "/mnt/sdcard/Android/data/<package>/files".
		String[] lineParts = line.split(" ");

		// Lines with fewer than three fields, such as a trailing empty line, give null.
		if (lineParts.length >= 3) {

			File file = new File(lineParts[1]);
			if (file.isDirectory() && file.canRead() && file.canWrite() && file.getTotalSpace() > 0) {
				String s = packageName == null ? lineParts[1] : lineParts[1] + DIR_DATA_ROOT + "/" + packageName + DIR_FILES;

				String[] pathParts = lineParts[1].split("/");
				String name = pathParts[pathParts.length - 1];

				info = new StorageInfo(lineParts[0], name, s, file.getTotalSpace(), file.getFreeSpace());
			}
		}

		return info;
	}

	private static boolean containsStorage(ArrayList<StorageInfo> storages, StorageInfo storage) {
		for (StorageInfo info : storages) {
			// A match on either path or device counts as the same storage.
			if (info.path.equals(storage.path) || info.device.equals(storage.device)) {
				return true;
			}
		}

		return false;
	}

	public static class StorageInfo {
		private String device;

		public final String name;

		public final String path;

		public final long totalSpace, freeSpace;

		public StorageInfo(String device, String name, String path, long totalSpace, long freeSpace) {
			this.device = device;
			this.name = name;
			this.path = path;
			this.totalSpace = totalSpace;
			this.freeSpace = freeSpace;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			// Formats as "name (free/total)", with both sizes rendered by
			// ApplicationStorage.sizeToString.
			sb.append(name).append(" (").append(ApplicationStorage.sizeToString(freeSpace)).append("/")
					.append(ApplicationStorage.sizeToString(totalSpace)).append(")");
			return sb.toString();
		}
	}
}
