package cz.telsavan.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;

/**
 * A file cache of 250 bytes: once it is over its limit, the next file put evicts the least
 * recently used files.
 */
@RunWith(RobolectricTestRunner.class)
public class AnuFileCacheTest {

	private static void put(AnuFileCache cache, String name) throws InterruptedException {
		assertEquals(100, cache.putFile(name, new ByteArrayInputStream(new byte[100])));
		// file times are compared; keep them apart
		Thread.sleep(20);
	}

	@Test
	public void leastRecentlyUsedFileIsEvictedPastTheSizeLimit() throws Exception {
		String dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "images").getAbsolutePath();
		AnuFileCache cache = new AnuFileCache(dir, 250);
		put(cache, "a.png");
		put(cache, "b.png");
		put(cache, "c.png");
		assertEquals(300, cache.getCacheSize());
		// a is read again, so b is now the least recently used
		assertNotNull(cache.getFile("a.png"));
		Thread.sleep(20);

		put(cache, "d.png");

		assertNull(cache.getFile("b.png"));
		assertNotNull(cache.getFile("a.png"));
		assertNotNull(cache.getFile("c.png"));
		assertNotNull(cache.getFile("d.png"));
		assertEquals(300, cache.getCacheSize());
		// a cache opened later on the same folder counts what is there
		assertEquals(300, new AnuFileCache(dir, 250).getCacheSize());
	}
}
