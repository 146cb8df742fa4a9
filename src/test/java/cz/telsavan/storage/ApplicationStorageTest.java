package cz.telsavan.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Data downloaded onto a storage the device offers: the storage is listed by name with its free
 * space, files are written with progress into a download folder, then moved into place.
 */
@RunWith(RobolectricTestRunner.class)
public class ApplicationStorageTest {

	@Test
	public void downloadedFilesAreMovedIntoPlaceOnAListedStorage() {
		Context context = RuntimeEnvironment.getApplication();
		List<AnuStorageManager.StorageInfo> storages = AnuStorageManager.getExternalFilesDirs(context);
		assertEquals(1, storages.size());
		AnuStorageManager.StorageInfo storage = storages.get(0);
		// named after the folder the storage is mounted on
		assertEquals("external-files", storage.name);
		assertEquals(context.getExternalFilesDir(null).getAbsolutePath(), storage.path);
		assertTrue(storage.freeSpace > 0 && storage.freeSpace <= storage.totalSpace);

		ApplicationStorage data = new ApplicationStorage(context, storage.path + "/mapdata");
		assertTrue(data.isAvailable() && data.isWritable());

		final List<Long> progress = new ArrayList<Long>();
		byte[] tiles = new byte[150 * 1024];
		long written = data.writeFileStream("tiles.dat", "download/praha", new ByteArrayInputStream(tiles),
				new ApplicationStorage.WriteFileListener() {
					@Override
					public void onFileDataWritten(String fullPath, long fullSize) {
						progress.add(fullSize);
					}
				});
		assertEquals(tiles.length, written);
		// the running total after each 100 kB chunk
		assertEquals("[102400, 153600]", progress.toString());
		assertTrue(data.writeFile("styles.xml", "download", "<styles/>".getBytes()));
		assertTrue(data.writeFile("empty.tmp", "download", new byte[0]));

		assertTrue(data.moveDirectoryContent("download", "maps", true));

		assertEquals(tiles.length + 9, data.getFileSize("maps"));
		assertTrue(data.hasFile("maps/praha/tiles.dat"));
		assertTrue(data.hasFile("maps/styles.xml"));
		// an empty file is left behind, not moved
		assertNull(data.getFile("maps/empty.tmp"));
		assertArrayEquals(new String[] { "empty.tmp" }, new File(data.getStoragePath(), "download").list());

		assertTrue(data.deleteDirectory("download"));
		assertFalse(data.hasDirectory("download"));
		assertEquals("150 kB", ApplicationStorage.sizeToString(data.getFileSize("maps")));
	}
}
