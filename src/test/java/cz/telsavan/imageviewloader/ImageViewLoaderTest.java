/*
 * Loads one photo URL through ImageViewLoader in three ways. The first load fetches the photo,
 * which is counted through StubServer requests, and writes a file under cacheDir. A second load on
 * the same loader is answered from memory before the call returns. A fresh loader on the same
 * folder reads the file and makes no new request. The callback records each outcome as a word in
 * mEvents, which waitForEvents polls while idling the main looper. A second test checks that a
 * missing photo is reported and that its placeholder and scale type stay.
 */
package cz.telsavan.imageviewloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import cz.obrirel.stub.DirectoryStub;
import cz.obrirel.stub.StubServer;

/**
 * Photos loaded over http from the image server stand-in into image views: the first load
 * downloads, a second view of the same photo is served from memory, and a new loader (as after a
 * restart) is served from the file cache without downloading again.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageViewLoaderTest {

	private static final String PATH = "/foto/hotel-2.png";
	private static final String URL = "http://" + DirectoryStub.PHOTO_HOST + PATH;

	private StubServer mServer;
	private Context mContext;
	/**
	 * Outcomes in arrival order; the assertions compare its toString, so both order and count
	 * matter.
	 */
	private final List<String> mEvents = new ArrayList<String>();

	private final ImageViewLoader.ImageViewLoadedCallback mCallback = new ImageViewLoader.ImageViewLoadedCallback() {
		@Override
		public void onImageViewLoaded(String uri, ImageView imageView, boolean fromCache) {
			// fromCache true is logged as "memory"; the later load from the file cache is expected
			// as "loaded", so only a memory hit counts as fromCache.
			mEvents.add(fromCache ? "memory" : "loaded");
		}

		@Override
		public void onImageViewLoadFailed(String uri, ImageView imageView) {
			mEvents.add("failed");
		}
	};

	@Before
	public void setUp() {
		mServer = StubServer.get();
		mContext = RuntimeEnvironment.getApplication();
	}

	/**
	 * Holds the list's monitor while iterating, so code that locks the same list cannot append to
	 * it mid-loop.
	 */
	private int downloads(String path) {
		int n = 0;
		synchronized (mServer.requests) {
			for (StubServer.Request r : mServer.requests) {
				if (DirectoryStub.PHOTO_HOST.equals(r.host) && path.equals(r.path)) {
					n++;
				}
			}
		}
		return n;
	}

	/**
	 * The loop ends at the deadline and then asserts the exact count, so it fails both when too
	 * few events arrive and when too many do.
	 */
	private void waitForEvents(int count) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (mEvents.size() < count && System.currentTimeMillis() < end) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(count, mEvents.size());
	}

	/**
	 * Throws ClassCastException if the drawable is not a BitmapDrawable, for example while a
	 * placeholder is still showing.
	 */
	private static Bitmap bitmap(ImageView view) {
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	@Test
	public void photoIsDownloadedOnceThenServedFromMemoryAndFromTheFileCache() throws Exception {
		String cacheDir = new File(mContext.getCacheDir(), "photos").getAbsolutePath();
		// Server requests add up across tests, so the counts are compared against this baseline
		// instead of zero.
		int before = downloads(PATH);

		ImageViewLoader loader = new ImageViewLoader(2, 1024 * 1024);
		loader.enableFileCache(cacheDir, 1024 * 1024);
		ImageView first = new ImageView(mContext);
		loader.loadImageAtUrl(URL, first, mCallback, 0, ImageView.ScaleType.CENTER_CROP, ImageView.ScaleType.CENTER);
		// While loading, the view already uses the second scale type (CENTER); after the load it
		// switches to the first (CENTER_CROP).
		assertEquals(ImageView.ScaleType.CENTER, first.getScaleType());
		waitForEvents(1);
		assertEquals("[loaded]", mEvents.toString());
		assertEquals(160, bitmap(first).getWidth());
		assertEquals(100, bitmap(first).getHeight());
		assertEquals(ImageView.ScaleType.CENTER_CROP, first.getScaleType());
		assertEquals(URL, first.getTag());
		assertEquals(before + 1, downloads(PATH));
		// The cache file name is the URL with every slash replaced by an underscore, giving
		// "http:__" + PHOTO_HOST + "_foto_hotel-2.png".
		assertTrue(new File(cacheDir, URL.replace("/", "_")).isFile());

		// another view of the same photo: from memory, at once
		ImageView second = new ImageView(mContext);
		loader.loadImageAtUrl(URL, second, mCallback, 0, ImageView.ScaleType.CENTER_CROP, ImageView.ScaleType.CENTER);
		// No wait is needed here, because the memory hit calls the callback before loadImageAtUrl
		// returns.
		assertEquals("[loaded, memory]", mEvents.toString());
		// Reference comparison: both views show the same Bitmap instance.
		assertTrue(bitmap(first) == bitmap(second));

		// a new loader has an empty memory but the same files
		ImageViewLoader restarted = new ImageViewLoader(2, 1024 * 1024);
		restarted.enableFileCache(cacheDir, 1024 * 1024);
		ImageView third = new ImageView(mContext);
		restarted.loadImageAtUrl(URL, third, mCallback, 0, ImageView.ScaleType.CENTER_CROP, ImageView.ScaleType.CENTER);
		waitForEvents(3);
		assertEquals("[loaded, memory, loaded]", mEvents.toString());
		assertEquals(160, bitmap(third).getWidth());
		// The count is still before + 1, so the third view was filled from the file, not fetched.
		assertEquals(before + 1, downloads(PATH));

		loader.destroy();
		restarted.destroy();
	}

	@Test
	public void missingPhotoIsReportedAndThePlaceholderStays() throws Exception {
		ImageViewLoader loader = new ImageViewLoader(1, 1024 * 1024);
		ImageView view = new ImageView(mContext);
		String missing = "http://" + DirectoryStub.PHOTO_HOST + "/foto/neni.png";
		loader.loadImageAtUrl(missing, view, mCallback, android.R.drawable.ic_menu_gallery,
				ImageView.ScaleType.CENTER_CROP, ImageView.ScaleType.CENTER);
		waitForEvents(1);

		assertEquals("[failed]", mEvents.toString());
		// After the failure, the drawable is still the one created from the placeholder resource,
		// and the scale type is still the loading one.
		assertEquals(android.R.drawable.ic_menu_gallery, shadowOf(view.getDrawable()).getCreatedFromResId());
		assertEquals(ImageView.ScaleType.CENTER, view.getScaleType());
		loader.destroy();
	}
}
