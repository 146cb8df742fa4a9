/*
 * Inflates ImageGalleryFragment4 the way a layout's fragment tag would, and checks that the grid
 * and the detail pager react to a click and to back. GalleryScreen hands PHOTOS to the fragment as
 * it attaches, and the test pumps the main looper so posted work runs. waitFor polls first until
 * all three thumbnails and then the chosen full photo show a BitmapDrawable. The test then clicks
 * the second thumbnail, expects the pager to open on page 1, and presses back to hide the detail
 * while the activity stays open.
 */
package cz.telsavan.imagegallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import cz.obrirel.stub.DirectoryStub;
import cz.obrirel.stub.StubServer;
import cz.telsavan.app.AnuActivity;
import cz.telsavan.widget.AnuViewPager;

/**
 * The photo gallery declared in a layout: thumbnails load from the image server stand-in, a
 * thumbnail opens the photo's detail, and back closes the detail.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageGalleryFragment4Test {

	/**
	 * Base URL on DirectoryStub.PHOTO_HOST; each photo URL below is this prefix plus a file name.
	 */
	private static final String FOTO = "http://" + DirectoryStub.PHOTO_HOST + "/foto/";

	/**
	 * Order matters: the test clicks index 1 and then waits for that item's second URL,
	 * "restaurace-1.png", to appear as the tag of a detail image.
	 */
	static final ImageGalleryItem[] PHOTOS = {
		new ImageGalleryItem(FOTO + "hotel-1.png", FOTO + "hotel-2.png"),
		new ImageGalleryItem(FOTO + "kavarna.png", FOTO + "restaurace-1.png"),
		new ImageGalleryItem(FOTO + "kvetiny.png", FOTO + "zubar.png"),
	};

	/** A screen that hands its photos to the gallery its layout declares, as it attaches. */
	public static class GalleryScreen extends AnuActivity {
		/**
		 * Runs at attach time, which comes before the fragment creates its views, so the photos
		 * are in place when the grid is built; the instanceof check leaves other fragments
		 * untouched.
		 */
		@Override
		public void onAttachFragment(Fragment fragment) {
			super.onAttachFragment(fragment);
			if (fragment instanceof ImageGalleryFragment4) {
				((ImageGalleryFragment4) fragment).setPhotos(PHOTOS);
			}
		}
	}

	@Before
	public void setUp() {
		// Obtains StubServer before each test, because every photo URL here points at
		// DirectoryStub.PHOTO_HOST.
		StubServer.get();
	}

	/**
	 * Each round checks the condition first, then the 5000 ms deadline, then sleeps 10 ms to let
	 * background work progress, and finally idles the main looper to run whatever that work
	 * posted.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * A null view counts as not loaded, so the waitFor lambdas can pass getChildAt results while
	 * the grid is still empty.
	 */
	static boolean loaded(ImageView view) {
		return view != null && view.getDrawable() instanceof BitmapDrawable;
	}

	@Test
	public void thumbnailOpensTheDetailAndBackClosesIt() throws Exception {
		// setup() takes the activity through create, start and resume, so its fragment manager is
		// ready for the inflation below.
		final GalleryScreen screen = Robolectric.buildActivity(GalleryScreen.class).setup().get();
		FrameLayout content = new FrameLayout(screen);
		// The attributes carry no android:id, so the fragment built from the tag needs a parent
		// with an id; a generated id gives it one.
		content.setId(View.generateViewId());
		screen.setContentView(content);
		// <fragment android:name="cz.telsavan.imagegallery.ImageGalleryFragment4" app:gridColumns="2" .../>
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(android.R.attr.name, ImageGalleryFragment4.class.getName())
				.addAttribute(R.attr.gridColumns, "2")
				.addAttribute(R.attr.gridBackground, "#FF202020")
				.addAttribute(R.attr.detailBackground, "#FF000000")
				.addAttribute(R.attr.scaleImageToFit, "false")
				.build();
		// Passing "fragment" as the name takes the activity's fragment inflation path: it creates
		// ImageGalleryFragment4 from android:name, which triggers onAttachFragment, and returns
		// the fragment's root view.
		View galleryView = screen.onCreateView(content, "fragment", screen, attrs);
		content.addView(galleryView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		shadowOf(Looper.getMainLooper()).idle();

		final GridView grid = (GridView) galleryView.findViewById(R.id.photoGalleryGrid);
		final AnuViewPager detail = (AnuViewPager) galleryView.findViewById(R.id.photoGalleryDetail);
		// The gridColumns value "2" becomes the grid's column count, and gridBackground becomes
		// the background of the root view.
		assertEquals(2, grid.getNumColumns());
		assertEquals(0xFF202020, ((ColorDrawable) galleryView.getBackground()).getColor());
		assertEquals(View.GONE, detail.getVisibility());
		// Expects three cells, one for each PHOTOS entry.
		waitFor(() -> grid.getChildCount() == 3 && loaded((ImageView) grid.getChildAt(0))
				&& loaded((ImageView) grid.getChildAt(1)) && loaded((ImageView) grid.getChildAt(2)));
		// square cells
		assertEquals(grid.getChildAt(0).getWidth(), grid.getChildAt(0).getHeight());

		// Position 1 and id 1 select the second item.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(View.VISIBLE, detail.getVisibility());
		assertEquals(1, detail.getCurrentItem());
		// the full photo of the second thumbnail loads into its page, and its progress goes away
		final View[] page = new View[1];
		// The pager can keep pages beside the current one, so every child is searched for an image
		// tagged with the expected full URL.
		waitFor(() -> {
			for (int i = 0; i < detail.getChildCount(); i++) {
				View p = detail.getChildAt(i);
				ImageView image = (ImageView) p.findViewById(R.id.galleryDetailImage);
				if ((FOTO + "restaurace-1.png").equals(image.getTag()) && loaded(image)) {
					page[0] = p;
					return true;
				}
			}
			return false;
		});
		assertEquals(View.GONE, page[0].findViewById(R.id.galleryDetailProgress).getVisibility());

		// A true result means back was consumed by closing the detail instead of finishing the
		// activity.
		assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		// Moves the main looper clock forward 300 ms, so work posted with a delay up to that time
		// also runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

		assertEquals(View.GONE, detail.getVisibility());
		assertFalse(screen.isFinishing());
		assertNotNull(grid.getChildAt(0));
	}
}
