/*
 * Checks that FragmentFlowController replaces one gallery with another in a plain FrameLayout on
 * an AnuActivity, and that the back key brings the first gallery back. Each showFragment and the
 * back key are followed by idling the main looper, so the fragment transactions have run before
 * the checks. The thumbnail count of a gallery's grid shows which photos it holds and that its
 * view exists again after returning.
 */
package cz.telsavan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cz.obrirel.stub.DirectoryStub;
import cz.obrirel.stub.StubServer;
import cz.telsavan.imagegallery.ImageGalleryFragment4;
import cz.telsavan.imagegallery.ImageGalleryItem;
import cz.telsavan.imagegallery.R;

/**
 * Two galleries shown one after the other in one container: back returns to the first one.
 */
@RunWith(RobolectricTestRunner.class)
public class FragmentFlowControllerTest {

	private static final String FOTO = "http://" + DirectoryStub.PHOTO_HOST + "/foto/";

	/**
	 * Every item uses one address for both constructor arguments, and the photos are set before
	 * the fragment is shown.
	 */
	private static ImageGalleryFragment4 gallery(String... names) {
		ImageGalleryItem[] photos = new ImageGalleryItem[names.length];
		for (int i = 0; i < names.length; i++) {
			photos[i] = new ImageGalleryItem(FOTO + names[i], FOTO + names[i]);
		}
		ImageGalleryFragment4 gallery = new ImageGalleryFragment4();
		gallery.setPhotos(photos);
		return gallery;
	}

	private static int thumbnails(ImageGalleryFragment4 gallery) {
		// Needs the fragment's view, so it is called only after the looper has been idled; the
		// grid adapter holds one entry per photo given to gallery.
		return ((GridView) gallery.getView().findViewById(R.id.photoGalleryGrid)).getAdapter().getCount();
	}

	@Test
	public void backReturnsToTheGalleryShownBefore() {
		StubServer.get();
		AnuActivity activity = Robolectric.buildActivity(AnuActivity.class).setup().get();
		FrameLayout container = new FrameLayout(activity);
		// The controller receives only the container id, so the container needs a generated id
		// that the activity's views can be searched by.
		container.setId(View.generateViewId());
		activity.setContentView(container);
		FragmentFlowController flow = new FragmentFlowController(activity, container.getId());
		activity.setFragmentFlowController(flow);

		ImageGalleryFragment4 hotels = gallery("hotel-1.png", "hotel-2.png");
		ImageGalleryFragment4 cafes = gallery("kavarna.png", "restaurace-1.png", "restaurace-2.png");
		flow.showFragment(hotels, "hotels");
		shadowOf(Looper.getMainLooper()).idle();
		flow.showFragment(cafes, "cafes");
		shadowOf(Looper.getMainLooper()).idle();

		assertSame(cafes, flow.getCurrentFragment());
		assertTrue(cafes.isVisible());
		// The first gallery is removed rather than hidden, while the controller keeps one
		// back-stack entry for it.
		assertFalse(hotels.isAdded());
		assertEquals(3, thumbnails(cafes));
		assertEquals(1, flow.getBackStackSize());

		// onKeyDown must report the back key as handled; the restored state is checked only after
		// the looper runs.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		shadowOf(Looper.getMainLooper()).idle();

		assertSame(hotels, flow.getCurrentFragment());
		assertTrue(hotels.isVisible());
		assertFalse(cafes.isAdded());
		assertEquals(2, thumbnails(hotels));
		// After going back, the container holds exactly one child, the first gallery's view.
		assertSame(hotels.getView(), container.getChildAt(0));
		assertEquals(1, container.getChildCount());
		assertEquals(0, flow.getBackStackSize());
		// The controller's own back stack is empty again while the support FragmentManager still
		// counts one entry, so the two counts differ.
		assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
	}
}
