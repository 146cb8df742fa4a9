/*
 * Robolectric tests that drive the company detail screen against StubServer, from the search
 * result that opens it to its photos, reviews, feedback and error states. Every test except the
 * adapter test builds CompanyDetailActivity from an intent with "id" and "comeFrom" extras. open()
 * then polls the main looper until the rating view and the review adapter exist. Assertions read
 * the intents recorded by the shadow activity, the title of the latest shown dialog, or what the
 * server stored. The server's status is shared by all tests, so tearDown resets it after tests
 * that force a failure.
 */
package cz.obrirel.firmy;

import static cz.obrirel.firmy.TestViews.find;
import static cz.obrirel.firmy.TestViews.reviews;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import cz.obrirel.firmy.adapter.ReviewAdapter;
import cz.obrirel.firmy.search.SearchItem;
import cz.obrirel.firmy.widget.CustomViewPager;
import cz.obrirel.stub.DetailStub;
import cz.obrirel.stub.DirectoryStub;
import cz.obrirel.stub.StubServer;
import cz.telsavan.os.MainLooper;
import cz.telsavan.search.SearchInputView;

/**
 * The company detail as a user meets it after tapping a search result, against the stand-in
 * directory server.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON) // the stand-in must run before the application calls it
public class CompanyDetailActivityTest {

	/** U Zlatého lva: three photos, opening hours, one phone, e-mail and web, five reviews. */
	private static final int FIRM = 1001;
	/** Restaurace Zelená kočka: no photos of its own, one review. */
	private static final int FIRM_WITHOUT_PHOTO = 1006;

	/**
	 * One server object from StubServer.get(); tests change its replies and the images it stores.
	 */
	private StubServer mServer;

	@Before
	public void setUp() {
		mServer = StubServer.get();
	}

	@After
	public void tearDown() {
		// Puts the host back to normal replies, so a status 500 set by a test does not fail the
		// calls of the next one.
		mServer.setStatus(DirectoryStub.HOST, 0, 0);
	}

	@Test
	public void searchResultOpensTheDetailWithTitleHoursContactsAndFirstReviews() throws Exception {
		// Registers a handler for ACTION_DIAL with the shadow package manager, so a lookup of dial
		// handlers finds one when the phone row is tapped.
		ResolveInfo dialer = new ResolveInfo();
		dialer.activityInfo = new ActivityInfo();
		dialer.activityInfo.packageName = "com.example.dialer";
		dialer.activityInfo.name = "Dialer";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_DIAL), dialer);
		// The home screen disables its search input with no active network, so the typing below
		// needs one.
		HomePageActivityTest.setNetwork(true);
		HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
		SearchInputView input = (SearchInputView) home.findViewById(R.id.searchViewInput);
		// Tap, type and Enter submit the query as a user would; Enter goes through
		// dispatchKeyEvent so the input's own key handling runs.
		input.performClick();
		input.setText("zlatého lva");
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		// The list view may not exist yet and the first rows may be headers, so the wait needs
		// both a list and a SearchItem row.
		waitFor(() -> home.findViewById(R.id.search_list) != null
				&& firstResult((ListView) home.findViewById(R.id.search_list)) >= 0);
		ListView results = (ListView) home.findViewById(R.id.search_list);
		results.performItemClick(null, firstResult(results), 0);
		// The next started activity is the intent the result row built, so open() also checks that
		// it targets the detail.
		CompanyDetailActivity a = open(shadowOf(home).getNextStartedActivity());

		assertEquals("U Zlatého lva", text(a, R.id.detail_title));
		// DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, and adding 5 mod 7 makes Monday 0:
		// Monday 2 gives 7 % 7 = 0, Saturday 7 gives 12 % 7 = 5, Sunday 1 gives 6. So 5 selects
		// the Saturday hours and 6 the Sunday hours.
		int day = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7; // Monday 0
		assertEquals("Dnes: " + (day == 5 ? "11:00 - 23:00" : day == 6 ? "11:00 - 21:00" : "11:00 - 22:00"),
				text(a, R.id.detailOpeningToday));

		// Each contact row is found by the text it shows, and each tap must start exactly one
		// intent, read back before the next tap.
		withText(a, "+420 600 100 200").performClick();
		Intent dial = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+420 600 100 200", dial.getDataString());
		withText(a, "info@u-zlateho-lva.example").performClick();
		Intent mail = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "info@u-zlateho-lva.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		withText(a, "http://www.u-zlateho-lva.example").performClick();
		Intent web = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.u-zlateho-lva.example", web.getDataString());

		ReviewAdapter reviews = reviews(a);
		// Only three of the firm's five reviews are in the adapter at first; the rest come through
		// the footer.
		assertEquals(3, reviews.getCount());
		// The review row is inflated with the detail list as parent, as the list would inflate it.
		View first = reviews.getView(0, null, listOf(a));
		assertEquals("dává Jana Dvořáková", ((TextView) first.findViewById(R.id.review_name)).getText().toString());
		assertEquals("\"Výborná svíčková a rychlá obsluha.\"", ((TextView) first.findViewById(R.id.review_text)).getText().toString());
	}

	@Test
	public void mapImageOpensTheMapScreenAtTheCompany() throws Exception {
		CompanyDetailActivity a = open(FIRM);
		a.findViewById(R.id.detail_address_image).performClick();

		Intent map = shadowOf(a).getNextStartedActivity();
		assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
		// The coordinates travel as double extras named "x" and "y"; the default 0 would fail
		// these checks if an extra were missing.
		assertEquals(50.08045, map.getDoubleExtra("x", 0), 1e-9);
		assertEquals(14.40035, map.getDoubleExtra("y", 0), 1e-9);
		assertEquals(FIRM, map.getIntExtra("id", -1));
	}

	@Test
	public void moreLoadsTheNextReviews() throws Exception {
		CompanyDetailActivity a = open(FIRM);
		ListView list = listOf(a);
		// One footer while more reviews remain on the server.
		assertEquals(1, list.getFooterViewsCount());
		ListAdapter adapter = list.getAdapter();
		// The wrapped adapter counts the footer as its last position, so getView at count - 1
		// yields the footer row.
		adapter.getView(adapter.getCount() - 1, null, list).performClick();

		waitFor(() -> reviews(a).getCount() == 5);
		// Index 4 is the fifth review, which only the second request brings.
		assertEquals("Polední menu za rozumnou cenu.", reviews(a).getItem(4).text);
		// all five are shown, so the footer goes
		assertEquals(0, list.getFooterViewsCount());
	}

	@Test
	public void firmFeedbackReachesTheServer() throws Exception {
		CompanyDetailActivity a = open(FIRM);
		// premiseFeedback keeps every earlier message, so nanoTime makes this text unique and the
		// search below finds only this test's entry.
		String message = "Od června otevíráme už v 10:00 (" + System.nanoTime() + ")";
		((View) withText(a, "Doplnit informace o firmě").getParent()).performClick();
		waitFor(() -> a.findViewById(R.id.text_feedback).isShown());
		View send = a.findViewById(R.id.send_firm_feedback);
		assertFalse(send.isEnabled()); // nothing to send yet
		((EditText) a.findViewById(R.id.email_address_feedback)).setText("host@mail.example");
		((EditText) a.findViewById(R.id.text_feedback)).setText(message);
		// Send is enabled once both the e-mail and the text fields hold text.
		assertTrue(send.isEnabled());
		send.performClick();

		// A dialog with this title is shown only after the server has answered, so the stored
		// feedback is checked after it.
		waitFor(() -> dialogText(a).equals("Děkujeme, informace jsme přijali."));
		Map<String, Object> received = null;
		// The list is read under its own lock because the server thread adds to it; the loop keeps
		// the last match.
		synchronized (DetailStub.premiseFeedback) {
			for (Map<String, Object> f : DetailStub.premiseFeedback) {
				if (message.equals(f.get("text"))) {
					received = f;
				}
			}
		}
		assertNotNull(received);
		assertEquals(FIRM, received.get("premiseId"));
		assertEquals("host@mail.example", received.get("email"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // real JPEG coding
	public void photoPickedFromTheGalleryIsUploadedAndThenListed() throws Exception {
		CompanyDetailActivity a = open(FIRM_WITHOUT_PHOTO);
		// A hidden header pager counts as zero photos in headerPhotoCount.
		assertEquals(0, headerPhotoCount(a));
		View noImage = a.findViewById(R.id.detailHeaderNoImage);
		assertEquals(View.VISIBLE, noImage.getVisibility());
		noImage.performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		find(popup.getContentView(), ListView.class).performItemClick(null, 1, 1); // "Vybrat z galerie"

		// The gallery pick is started for a result, so it is read from the for-result queue.
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// The shadow content resolver serves the generated 800 x 600 JPEG for the picked URI,
		// where the activity reads the photo from.
		shadowOf(a.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg(800, 600)));
		// Delivering RESULT_OK with the URI as data imitates the gallery's answer.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		waitFor(() -> dialogText(a).equals("Děkujeme za fotografii. Zobrazí se po schválení."));

		// opened again, the detail shows the new photo in its header
		CompanyDetailActivity again = open(FIRM_WITHOUT_PHOTO);
		assertEquals(1, headerPhotoCount(again));
		// The upload is read back from the image host: for firm 1006 the first added photo is path
		// 1006/0.jpg.
		byte[] stored = new URL("http://img.directory.example/added/" + FIRM_WITHOUT_PHOTO + "/0.jpg").openStream().readAllBytes();
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(stored));
		// a 4:3 photo goes up as 3:2 with the long side of 1920 px
		assertEquals(1920, image.getWidth());
		// 1920 / 1280 = 1.5, so the 800 x 600 source is 1920 wide at a 3:2 ratio.
		assertEquals(1280, image.getHeight());
	}

	@Test
	public void galleryOpensAtTheTappedPhoto() throws Exception {
		CompanyDetailActivity a = open(FIRM);
		CustomViewPager header = (CustomViewPager) a.findViewById(R.id.detailHeaderImage);
		assertEquals(3, header.getAdapter().getCount()); // each photo once: the main image, then the other two
		// Jumps to the third page without animation, so the tap below lands on it at once.
		header.setCurrentItem(2, false);
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same point, 50 ms apart, make a tap; onTouchEvent is called
		// directly on the pager.
		header.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
		header.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 20, 20, 0));

		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(GalleryActivity.class.getName(), intent.getComponent().getClassName());
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
		// The index is 1-based, so the third of three photos reads "3/3".
		assertEquals("3/3", ((TextView) gallery.findViewById(R.id.gallery_index)).getText().toString());
		ViewGroup pager = (ViewGroup) gallery.findViewById(R.id.gallery_pager);
		View shown = null;
		// The page on screen is the child whose left edge equals the pager's horizontal scroll.
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
				shown = pager.getChildAt(i);
			}
		}
		assertNotNull(shown);
		// The image view's tag holds the URL it was loaded from, which tells which photo is shown.
		assertEquals("http://img.directory.example/foto/restaurace-3.png", shown.findViewById(R.id.gallery_image).getTag());
	}

	@Test
	public void photoPagesOfUrlsShowAPlaceholderThenKeepTheLoadedPhoto() throws Exception {
		GalleryAdapter adapter = new GalleryAdapter(RuntimeEnvironment.getApplication(),
				new String[] { "http://img.directory.example/foto/restaurace-2.png" });
		FrameLayout container = new FrameLayout(RuntimeEnvironment.getApplication());

		// The page comes back with a placeholder drawable before the photo has loaded.
		ImageView first = (ImageView) adapter.anuInstantiateItem(container, 0);
		assertNotNull("no placeholder", first.getDrawable());
		// The placeholder has another width, so a width of 160 means the photo itself is in the
		// view.
		waitFor(() -> first.getDrawable().getIntrinsicWidth() == 160); // the photo is 160 x 100

		// the photo is in the loader's memory now, and the page made again keeps it
		ImageView again = (ImageView) adapter.anuInstantiateItem(container, 0);
		assertNotNull(again.getDrawable());
		assertEquals(160, again.getDrawable().getIntrinsicWidth());
	}

	@Test
	public void failedLoadOffersARetryThatSucceeds() throws Exception {
		// The host answers 500 until the reset below; -1 is passed where a later test passes a
		// count of 1.
		mServer.setStatus(DirectoryStub.HOST, 500, -1);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CompanyDetailActivity.class)
				.putExtra("id", FIRM).putExtra("comeFrom", "{}");
		CompanyDetailActivity a = Robolectric.buildActivity(CompanyDetailActivity.class, intent).setup().get();
		View message = a.findViewById(R.id.overlayProgressMessage_layout);
		waitFor(() -> message.getVisibility() == View.VISIBLE);
		assertEquals("Detail firmy se nepodařilo načíst.", text(a, R.id.overlayProgressMessage));

		// With normal replies back, Retry must load the detail again in the same activity.
		mServer.setStatus(DirectoryStub.HOST, 0, 0);
		a.findViewById(R.id.overlayProgressRetry).performClick();
		waitFor(() -> "U Zlatého lva".equals(text(a, R.id.detail_title)));
		// After a successful retry the progress view is gone.
		assertEquals(View.GONE, a.findViewById(R.id.read_detail_progress).getVisibility());
	}

	// ---- helpers ----

	/** Opens the detail with the extras a search result gives it and waits for the first reviews. */
	private static CompanyDetailActivity open(int id) throws InterruptedException {
		return open(new Intent(RuntimeEnvironment.getApplication(), CompanyDetailActivity.class)
				.putExtra("id", id).putExtra("comeFrom", "{\"from\":\"search\"}"));
	}

	private static CompanyDetailActivity open(Intent intent) throws InterruptedException {
		// Fails fast when an intent, such as the one a search result started, does not target the
		// detail.
		assertEquals(CompanyDetailActivity.class.getName(), intent.getComponent().getClassName());
		CompanyDetailActivity a = Robolectric.buildActivity(CompanyDetailActivity.class, intent).setup().get();
		// setup() returns before the load ends; the rating view appears with the loaded detail and
		// the review adapter with the first reviews.
		waitFor(() -> a.findViewById(R.id.detail_rating_firm) != null);
		waitFor(() -> reviews(a) != null);
		return a;
	}

	/** Position of the first company in a search result list, or -1. */
	private static int firstResult(ListView results) {
		// The adapter may still be null before results arrive, which the loop guard turns into -1.
		for (int i = 0; results.getAdapter() != null && i < results.getAdapter().getCount(); i++) {
			if (results.getItemAtPosition(i) instanceof SearchItem) {
				return i;
			}
		}
		return -1;
	}

	private static ListView listOf(Activity a) {
		return (ListView) a.findViewById(R.id.detail_list);
	}

	private static int headerPhotoCount(Activity a) {
		CustomViewPager header = (CustomViewPager) a.findViewById(R.id.detailHeaderImage);
		// The pager stays in the layout with no photos, so only a visible pager's adapter count is
		// taken.
		return header.getVisibility() == View.VISIBLE ? header.getAdapter().getCount() : 0;
	}

	private static String text(Activity a, int id) {
		TextView view = (TextView) a.findViewById(id);
		// Null when the layout has no such view, so callers can poll before the view exists.
		return view != null ? view.getText().toString() : null;
	}

	private static String dialogText(Activity a) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView title = dialog != null && dialog.isShowing() ? (TextView) dialog.findViewById(R.id.dialog_title) : null;
		// An empty string rather than null when no dialog is showing, so waitFor conditions can
		// call equals on it.
		return title != null ? title.getText().toString() : "";
	}

	private static View withText(Activity a, String text) {
		View v = TestViews.withText(a.getWindow().getDecorView(), text);
		// A missing view fails here with the text in the message, not later with a
		// NullPointerException.
		assertNotNull("no view shows " + text, v);
		return v;
	}

	/** A photo as a camera app would store it: 4:3 JPEG. */
	private static byte[] jpeg(int w, int h) {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// One solid colour in an ARGB bitmap, compressed as JPEG at quality 90 with the native
		// graphics the test requests.
		bitmap.eraseColor(Color.rgb(40, 120, 200));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	static void waitFor(BooleanSupplier cond) throws InterruptedException {
		// Passes a limit of 10000 ms together with the condition.
		MainLooper.waitFor(10000, cond);
	}
}
