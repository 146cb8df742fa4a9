/*
 * Robolectric tests of the home screen against StubServer: cached and downloaded categories, typed
 * suggestions, search with a paging footer, no-match and failure messages, the about screen's
 * feedback and the offline search input. setUp clears the Connectivity instance and reports a
 * connected Wi-Fi network. Most tests launch HomePageActivity, then use type(), which first waits
 * until the start-up calls have stored category version 3. waitFor advances the main looper in 20
 * ms steps and fails after 10 seconds. Tests that change the server's replies, such as a blocking
 * categories handler or a status 500, put the default back.
 */
package cz.obrirel.firmy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import cz.obrirel.firmy.search.SearchItem;
import cz.obrirel.firmy.search.SuggestionProvider;
import cz.obrirel.firmy.utils.CustomImageViewLoader;
import cz.obrirel.stats.Connectivity;
import cz.obrirel.stub.DirectoryStub;
import cz.obrirel.stub.StubServer;
import cz.telsavan.search.SearchInputView;
import cz.telsavan.search.Suggestion;

/**
 * The home screen against the directory stand-in: start-up categories, suggestions, search with
 * paging, the about screen's feedback and the offline state.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON) // the stand-in must run before the application calls it
public class HomePageActivityTest {

	/**
	 * Each test gets the object from StubServer.get(); its handlers and call counts live on the
	 * server across tests.
	 */
	private StubServer mServer;

	@Before
	public void setUp() {
		mServer = StubServer.get();
		// The Connectivity instance and its IS_CONNECTED flag are static, so both are reset before
		// and after each test, and no test inherits another's offline state.
		Connectivity.clearInstance();
		Connectivity.IS_CONNECTED = true;
		setNetwork(true);
	}

	@After
	public void tearDown() {
		Connectivity.clearInstance();
		Connectivity.IS_CONNECTED = true;
	}

	/** The host's active network: Wi-Fi, named as a device names it, or none. */
	static void setNetwork(boolean connected) {
		// Null active network info is how the offline state is reported.
		NetworkInfo info = null;
		if (connected) {
			info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
					true, NetworkInfo.State.CONNECTED);
			ReflectionHelpers.setField(info, "mTypeName", "WIFI");
		}
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(info);
	}

	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// The deadline uses wall time because the looper's clock moves only when it is idled.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling the shadow main looper runs posted callbacks and delayed work, such as
			// delivered server replies, before each check.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return;
			}
			// Fails with the awaited thing named once the 10 seconds have passed.
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	private static HomePageActivity launch() {
		return Robolectric.buildActivity(HomePageActivity.class).setup().get();
	}

	/** Once the start-up calls have ended and the categories show, the user taps the search box and types. */
	private static SearchInputView type(HomePageActivity activity, String text) throws InterruptedException {
		// The categories version is stored by the start-up calls; 3 marks that they have ended, so
		// typing does not race them.
		final SharedPreferences prefs = activity.getSharedPreferences(HomePageActivity.PREFERENCES, Context.MODE_PRIVATE);
		waitFor("the start-up calls", () -> prefs.getInt(HomePageActivity.PREFERENCES_CAT_VERSION, 0) == 3);
		SearchInputView input = (SearchInputView) activity.findViewById(R.id.searchViewInput);
		input.performClick();
		input.setText(text);
		return input;
	}

	/** A finger on the view, at the view's own coordinates; the looper runs after it, past a tap's pressed state. */
	private static void touch(View v, int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	private static void pressEnter(View input) {
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	private static List<SearchItem> results(ListView list) {
		List<SearchItem> items = new ArrayList<SearchItem>();
		// Only SearchItem rows count; headers and the footer are skipped, and a null adapter gives
		// an empty list.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			if (list.getItemAtPosition(i) instanceof SearchItem) {
				items.add((SearchItem) list.getItemAtPosition(i));
			}
		}
		return items;
	}

	@Test
	public void startLoadsAndSavesTheCategories() throws Exception {
		// a first start, in a new process: no icon in the loader's memory yet, and the categories
		// reply comes only once the home screen shows
		((Map<?, ?>) ReflectionHelpers.getStaticField(CustomImageViewLoader.class, "mCache")).clear();
		final CountDownLatch shown = new CountDownLatch(1);
		// The handler blocks the server thread until the latch opens, so the categories reply can
		// come only after the home screen is up.
		mServer.frpc(DirectoryStub.HOST, "mobile.getCategories", c -> {
			shown.await(10, TimeUnit.SECONDS);
			return DirectoryStub.getCategories(c);
		});
		ActivityController<HomePageActivity> first;
		try {
			first = Robolectric.buildActivity(HomePageActivity.class).setup();
			final ListView shownList = (ListView) first.get().findViewById(R.id.suggest_main_list);
			// With nothing cached, the list holds only its two header rows.
			assertEquals(2, shownList.getCount()); // an empty cache: the headers only
			shown.countDown();
			waitFor("the categories on screen", () -> TestViews.withText(shownList, "Restaurace") != null);
			// Two headers plus the eight categories from the server.
			assertEquals(2 + 8, shownList.getCount());
			// the rows take the icon map that came with the start-up calls
			final File icon = new File(first.get().getDir("icons", Context.MODE_PRIVATE), "restaurace.png");
			waitFor("the first category's icon", () -> {
				// getChildAt counts visible children, so subtracting the first visible position
				// turns adapter position 2 into a child index.
				View row = shownList.getChildAt(2 - shownList.getFirstVisiblePosition());
				ImageView image = (ImageView) row.findViewById(R.id.suggest_icon);
				// The row is checked only once the icon file exists in the "icons" directory and
				// the image view shows a drawable.
				return icon.isFile() && image.getVisibility() == View.VISIBLE && image.getDrawable() != null;
			});
		} finally {
			// In finally, the blocking handler is replaced even when an assertion fails, so later
			// tests get the categories at once.
			mServer.frpc(DirectoryStub.HOST, "mobile.getCategories", DirectoryStub::getCategories);
		}
		final SharedPreferences prefs = first.get().getSharedPreferences(HomePageActivity.PREFERENCES, Context.MODE_PRIVATE);
		String saved = prefs.getString(HomePageActivity.PREFERENCES_CATEGORIES, null);
		// Categories are stored as title#key pairs joined by ";", in server order.
		assertTrue(saved, saved.startsWith("Restaurace#restaurace;Kavárny#kavarny;"));
		assertEquals(8, saved.split(";").length);
		assertEquals(3, prefs.getInt(HomePageActivity.PREFERENCES_CAT_VERSION, 0));
		// The first activity is torn down so the next launch reads the saved preferences.
		first.pause().stop().destroy();

		// opened again: the home list holds the cached categories at once
		HomePageActivity again = launch();
		final ListView list = (ListView) again.findViewById(R.id.suggest_main_list);
		// No server wait here: the ten rows come from the preferences saved above.
		assertEquals(2 + 8, list.getCount());
		assertEquals("Restaurace", ((Suggestion) list.getItemAtPosition(2)).getTitle());
	}

	@Test
	public void typingShowsSuggestionsAndPickingOneSearchesIt() throws Exception {
		HomePageActivity activity = launch();
		type(activity, "zla");
		final ListView list = (ListView) activity.findViewById(R.id.suggest_main_list);
		// the suggestions take the place of the categories
		waitFor("suggestions", () -> list.getCount() > 2 && "U Zlatého lva".equals(((Suggestion) list.getItemAtPosition(2)).getTitle()));
		Suggestion suggestion = (Suggestion) list.getItemAtPosition(2);
		// The typed "zla" matches "Zla" in the title regardless of case, and the match is wrapped
		// in b tags.
		assertEquals("U <b>Zla</b>tého lva", suggestion.getData().getString(SuggestionProvider.SPANNED_TITLE));
		assertEquals("Praha", suggestion.getData().getString(SuggestionProvider.SPANNED_SUBTITLE));

		// Position 2 is the first suggestion, after the two headers.
		list.performItemClick(null, 2, 0);
		waitFor("search results", () -> activity.findViewById(R.id.search_list) != null
				&& results((ListView) activity.findViewById(R.id.search_list)).size() > 0);
		SearchItem first = results((ListView) activity.findViewById(R.id.search_list)).get(0);
		assertEquals(1001, first.mId);
		assertEquals("U Zlatého lva", first.mTitile);
	}

	@Test
	public void oneCharacterAsksNoServer() throws Exception {
		HomePageActivity activity = launch();
		// The counter is cumulative across tests, so only the increase is compared.
		int before = mServer.frpcCalls("mobile.suggestMain");
		type(activity, "z");
		// type() sets the whole text each time; the first call gives one character and the second
		// two.
		type(activity, "zl");
		waitFor("the two-character request", () -> mServer.frpcCalls("mobile.suggestMain") > before);
		// Exactly one more call: the two-character text asked the server, the one-character text
		// did not.
		assertEquals(before + 1, mServer.frpcCalls("mobile.suggestMain"));
	}

	@Test
	public void submittingShowsResultsAndTheFooterLoadsTheNextPage() throws Exception {
		final HomePageActivity activity = launch();
		pressEnter(type(activity, "restaurace"));
		waitFor("first page", () -> activity.findViewById(R.id.search_list) != null
				&& results((ListView) activity.findViewById(R.id.search_list)).size() == 10);
		final ListView list = (ListView) activity.findViewById(R.id.search_list);
		assertEquals("U Zlatého lva", results(list).get(0).mTitile);
		assertEquals(1, list.getFooterViewsCount());

		View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		footer.performClick();
		// Ten plus the three results of the second page make thirteen; the last page removes the
		// footer.
		waitFor("second page", () -> results(list).size() == 13);
		assertEquals("Jizerka", results(list).get(12).mTitile);
		assertEquals(0, list.getFooterViewsCount());
	}

	@Test
	public void aQueryWithNoMatchSaysSo() throws Exception {
		final HomePageActivity activity = launch();
		pressEnter(type(activity, "plavecký bazén"));
		waitFor("the message", () -> activity.findViewById(R.id.overlayProgressMessage_layout) != null
				&& activity.findViewById(R.id.overlayProgressMessage_layout).getVisibility() == View.VISIBLE);
		assertEquals(activity.getString(R.string.txt_search_no_result),
				((TextView) activity.findViewById(R.id.overlayProgressMessage)).getText().toString());
		// No match is not a failure, so the Retry button stays hidden.
		assertEquals(View.GONE, activity.findViewById(R.id.overlayProgressRetry).getVisibility());
	}

	@Test
	public void aFailedSearchOffersRetry() throws Exception {
		final HomePageActivity activity = launch();
		SearchInputView input = type(activity, "lékárna");
		final ListView suggestions = (ListView) activity.findViewById(R.id.suggest_main_list);
		// Waiting for the three suggestions first means their request is done, so the failing
		// status hits the search call.
		waitFor("suggestions", () -> suggestions.getCount() == 2 + 3);
		// The count 1 lets the failure apply to the next call only, so Retry below gets a normal
		// reply.
		mServer.setStatus(DirectoryStub.HOST, 500, 1); // the next call, the search, fails
		pressEnter(input);
		waitFor("the failure", () -> activity.findViewById(R.id.overlayProgressRetry) != null
				&& activity.findViewById(R.id.overlayProgressRetry).isShown());
		assertEquals(activity.getString(R.string.txt_search_fail),
				((TextView) activity.findViewById(R.id.overlayProgressMessage)).getText().toString());

		activity.findViewById(R.id.overlayProgressRetry).performClick();
		final ListView list = (ListView) activity.findViewById(R.id.search_list);
		waitFor("results", () -> results(list).size() == 3);
		// After a successful retry the message layout is hidden again.
		assertEquals(View.GONE, activity.findViewById(R.id.overlayProgressMessage_layout).getVisibility());
	}

	@Test
	public void aboutScreenSendsFeedback() throws Exception {
		HomePageActivity home = launch();
		ListView list = (ListView) home.findViewById(R.id.suggest_main_list);
		// the user pulls the list down: the band that opens over it shows its label
		TextView label = TestViews.withText(list, home.getString(R.string.txt_pull_header));
		// 38 moves of 10 px each drag the finger from y = 20 to 400 down the middle of the list,
		// then it is released.
		int x = list.getWidth() / 2;
		touch(list, MotionEvent.ACTION_DOWN, x, 10);
		for (int y = 20; y <= 400; y += 10) {
			touch(list, MotionEvent.ACTION_MOVE, x, y);
		}
		touch(list, MotionEvent.ACTION_UP, x, 400);
		Rect band = new Rect();
		// The visible rectangle of the label's parent, in window coordinates, is the band the pull
		// opened.
		assertTrue(((View) label.getParent()).getGlobalVisibleRect(band));
		int[] at = new int[2];
		label.getLocationInWindow(at);
		// The text's top is the label's window top plus its top padding, and its bottom adds the
		// laid-out text height.
		int textTop = at[1] + label.getTotalPaddingTop();
		int textBottom = textTop + label.getLayout().getHeight();
		assertTrue(band + " holds " + textTop + ".." + textBottom, band.top <= textTop && textBottom <= band.bottom);

		// a tap on the band
		list.getLocationInWindow(at);
		// The band centre is in window coordinates, and subtracting the list's window top gives
		// the y the list expects.
		touch(list, MotionEvent.ACTION_DOWN, x, band.centerY() - at[1]);
		touch(list, MotionEvent.ACTION_UP, x, band.centerY() - at[1]);
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());

		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
		// The version text comes from the app's build, so a version change must update it.
		assertEquals("Verze 2.6.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
		Button send = (Button) about.findViewById(R.id.about_feedback_send);
		// Disabled until both the e-mail and the text fields are filled.
		assertFalse(send.isEnabled());
		((EditText) about.findViewById(R.id.about_feedback_email)).setText("jana@example.cz");
		((EditText) about.findViewById(R.id.about_feedback_text)).setText("Chybí mi mapa.");
		send.performClick();
		waitFor("the thanks", () -> about.getString(R.string.txt_about_sent).equals(ShadowToast.getTextOfLatestToast()));
		// appFeedback keeps entries from every test, so the last one is this message.
		Map<String, Object> received = DirectoryStub.appFeedback.get(DirectoryStub.appFeedback.size() - 1);
		assertEquals("jana@example.cz", received.get("email"));
		assertEquals("Chybí mi mapa.", received.get("text"));
	}

	@Test
	public void offlineTheSearchInputIsDisabled() throws Exception {
		setNetwork(false);
		HomePageActivity activity = launch();
		SearchInputView input = (SearchInputView) activity.findViewById(R.id.searchViewInput);
		assertFalse(input.isEnabled());
		assertEquals(activity.getString(R.string.search_no_connection_hint), input.getHint().toString());

		// the connection comes back
		setNetwork(true);
		Intent back = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		// The broadcast carries the now connected network info, as a system connectivity change
		// would.
		back.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
				((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo());
		activity.sendBroadcast(back);
		// Idling delivers the broadcast to the activity's receiver before the input is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(input.isEnabled());
		assertEquals(activity.getString(R.string.search_hint), input.getHint().toString());
	}
}
