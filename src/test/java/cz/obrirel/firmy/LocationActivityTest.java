/*
 * Drives the home screen and its region picker through Robolectric against the StubServer. It
 * checks which region the home screen shows and which coordinates its next search sends. setUp
 * builds a fresh home screen for each test. The helpers open the picker by tapping the home
 * suggestion list, build the picker from the captured start intent, and hand its result back by
 * hand in returnToHome or leavePicker, moving both activity controllers through their lifecycles
 * in that order. Device fixes go in through the shadow LocationManager, and lastCall decodes the
 * requests the server recorded to read the parameters that were sent.
 */
package cz.obrirel.firmy;

import static cz.obrirel.firmy.TestViews.find;
import static cz.telsavan.os.MainLooper.idle;
import static cz.telsavan.os.MainLooper.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cz.telsavan.search.SearchView;
import cz.telsavan.search.Suggestion;
import cz.obrirel.stats.Connectivity;
import cz.obrirel.stub.Frpc;
import cz.obrirel.stub.StubServer;

/**
 * The region picker (LocationActivity) and the device location, driven from the home screen
 * against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationActivityTest {

	/**
	 * A fix at this point is expected to be named "Brno, Brno-město", and searches are expected to
	 * send these values back within 1e-6.
	 */
	private static final double BRNO_LAT = 49.1951, BRNO_LON = 16.6068;

	private StubServer mServer;
	private ActivityController<HomePageActivity> mHomeController;
	private HomePageActivity mHome;
	/**
	 * Set by startPicker and used by returnToHome and leavePicker; it stays null in a test that
	 * never opens the picker, which tearDown checks.
	 */
	private ActivityController<LocationActivity> mPickerController;

	@Before
	public void setUp() {
		mServer = StubServer.get();
		// The server object is shared across tests, so its request log is emptied here and
		// lastCall sees only this test's calls.
		mServer.requests.clear();
		// the connectivity singleton outlives the application of the previous test
		Connectivity.clearInstance();
		HomePageActivityTest.setNetwork(true);
		// setup() runs create, start and resume; the idle() after it runs the posted work, so the
		// suggestion list and region text exist before a test reads them.
		mHomeController = Robolectric.buildActivity(HomePageActivity.class).setup();
		mHome = mHomeController.get();
		idle();
	}

	/** Closes the screens, so a late suggestion reply lays out no drop-down while the next test starts. */
	@After
	public void tearDown() {
		// returnToHome and leavePicker may already have destroyed the picker, so only a picker
		// that is still alive is destroyed here.
		if (mPickerController != null && !mPickerController.get().isDestroyed()) mPickerController.destroy();
		if (!mHome.isDestroyed()) mHomeController.destroy();
	}

	@Test
	public void regionFoundBySearchIsUsedByTheNextSearch() throws Exception {
		ShadowActivity.IntentForResult request = openPicker();
		LocationActivity picker = startPicker(request);

		pickBySearch(picker, "pr", "Prostějov");
		returnToHome(request, picker);

		// The search must carry the picked region's position, compared to four decimals, and not a
		// device position.
		assertEquals("Prostějov", homeRegion());
		Map<?, ?> opts = searchOnHome("kavárna");
		assertEquals(49.4719, (Double) opts.get("latitude"), 1e-4);
		assertEquals(17.1118, (Double) opts.get("longitude"), 1e-4);
	}

	@Test
	public void fixFromHostProviderNamesTheRegion() throws Exception {
		sendFix(BRNO_LAT, BRNO_LON);

		// The region name comes from an asynchronous lookup, so the test polls for it rather than
		// asserting at once.
		waitFor(() -> "Brno, Brno-město".equals(homeRegion()));
		Map<?, ?> opts = searchOnHome("kavárna");
		assertEquals(BRNO_LAT, (Double) opts.get("latitude"), 1e-6);
		assertEquals(BRNO_LON, (Double) opts.get("longitude"), 1e-6);
	}

	@Test
	public void wholeCountrySendsNoPlace() throws Exception {
		sendFix(BRNO_LAT, BRNO_LON);
		waitFor(() -> "Brno, Brno-město".equals(homeRegion()));
		ShadowActivity.IntentForResult request = openPicker();
		LocationActivity picker = startPicker(request);

		// The whole-country row sits among the last locations and is chosen by clicking its
		// address text.
		lastLocationRow(picker, "Celá ČR").performClick();
		returnToHome(request, picker);

		assertEquals("Celá ČR", homeRegion());
		Map<?, ?> opts = searchOnHome("kavárna");
		// the whole country is the 0,0 place of LocationChangeFragment, no real position
		assertEquals(0.0, (Double) opts.get("latitude"), 0.0);
		assertEquals(0.0, (Double) opts.get("longitude"), 0.0);
	}

	@Test
	public void recentPlaceIsOfferedOnTheNextVisit() throws Exception {
		ShadowActivity.IntentForResult request = openPicker();
		LocationActivity picker = startPicker(request);
		pickBySearch(picker, "pr", "Přerov");
		returnToHome(request, picker);
		// the app is started anew
		mHomeController.pause().stop().destroy();
		// Only stored data survives the restart: the new home screen starts on the whole country,
		// while the history still holds Přerov.
		mHomeController = Robolectric.buildActivity(HomePageActivity.class).setup();
		mHome = mHomeController.get();
		idle();
		assertEquals("Celá ČR", homeRegion());

		request = openPicker();
		picker = startPicker(request);
		// The region picked before the restart must be offered among the last locations.
		lastLocationRow(picker, "Přerov").performClick();
		returnToHome(request, picker);

		assertEquals("Přerov", homeRegion());
		Map<?, ?> opts = searchOnHome("kavárna");
		assertEquals(49.4551, (Double) opts.get("latitude"), 1e-4);
	}

	@Test
	public void currentPositionInThePickerIsNamedAndChosen() throws Exception {
		ShadowActivity.IntentForResult request = openPicker();
		LocationActivity picker = startPicker(request);
		// The current-position row stays hidden until a fix has been named.
		View current = picker.findViewById(R.id.location_change_layout);
		assertEquals(View.GONE, current.getVisibility());
		// the picker comes back from a pause, and still follows the position
		mPickerController.pause().resume();

		sendFix(BRNO_LAT, BRNO_LON);
		// After the fix is named, the row appears with the name and the progress indicator is
		// hidden; failedLookupKeepsTheCurrentPositionHidden checks the opposite case.
		waitFor(() -> current.getVisibility() == View.VISIBLE);
		assertEquals("Brno, Brno-město", ((TextView) picker.findViewById(R.id.location_address)).getText().toString());
		assertEquals(View.GONE, picker.findViewById(R.id.search_location_progress).getVisibility());
		current.performClick();
		returnToHome(request, picker);

		assertEquals("Brno, Brno-město", homeRegion());
		// Choosing the current position gives the home title the actual-position text rather than
		// the selected-position text.
		assertEquals(mHome.getString(R.string.actual_position_text), homeRegionTitle());
	}

	// ---- rules the jobs rest on ----

	@Test
	public void pickerSearchesRegionsNearTheHomePosition() throws Exception {
		// A home fix comes first, so the picker has a home position to send with its region
		// search.
		sendFix(BRNO_LAT, BRNO_LON);
		waitFor(() -> "Brno, Brno-město".equals(homeRegion()));
		LocationActivity picker = startPicker(openPicker());

		List<Suggestion> shown = typeInPicker(picker, "pr");

		// Parameter 2 of the recorded suggestRegion call is the options map holding lat and lon.
		Map<?, ?> opts = (Map<?, ?>) lastCall("mobile.suggestRegion")[2];
		assertEquals(BRNO_LAT, (Double) opts.get("lat"), 1e-6);
		assertEquals(BRNO_LON, (Double) opts.get("lon"), 1e-6);
		// nearest to Brno first (the data order is Praha, Přerov, Prostějov, Příbram)
		List<String> titles = new ArrayList<String>();
		for (Suggestion s : shown) {
			titles.add(s.getTitle());
		}
		assertEquals(List.of("Prostějov", "Přerov", "Praha", "Příbram"), titles);
	}

	@Test
	public void chosenRegionIsNotReplacedByLaterFixes() throws Exception {
		ShadowActivity.IntentForResult request = openPicker();
		LocationActivity picker = startPicker(request);
		pickBySearch(picker, "pr", "Příbram");
		returnToHome(request, picker);
		// Picking from the search marks the region as selected, which the title shows.
		assertEquals(mHome.getString(R.string.selected_position_text), homeRegionTitle());

		// Cleared so that any whereAmI call found later can only come from the fix below.
		mServer.requests.clear();
		sendFix(BRNO_LAT, BRNO_LON);
		// Nothing can be awaited for a call that must not happen, so the test sleeps a fixed time,
		// giving any lookup the chance to start, and then runs the looper.
		Thread.sleep(300);
		idle();

		assertEquals("Příbram", homeRegion());
		assertNull(lastCall("locality.whereAmI"));
	}

	@Test
	public void historyKeepsTheFiveLatestNewestFirst() throws Exception {
		LocationActivity picker = startPicker(openPicker());
		// The history is written straight through the fragment rather than through six picks in
		// the UI.
		LocationChangeFragment fragment = (LocationChangeFragment) picker.getSupportFragmentManager().findFragmentById(R.id.mainLocationFragment);
		String[] names = { "Praha", "Brno", "Ostrava", "Plzeň", "Olomouc", "Liberec" };
		for (int i = 0; i < names.length; i++) {
			// Each name gets its own longitude, from 14 for Praha to 19 for Liberec.
			fragment.saveLastLocations(names[i], cz.telsavan.location.AnuLocation.createLocationFromWGS(50, 14 + i, 0));
		}
		// a name contained in a stored one is not stored again
		fragment.saveLastLocations("Brn", cz.telsavan.location.AnuLocation.createLocationFromWGS(49, 16, 0));
		// Back closes the picker without a result, so leavePicker is used here instead of
		// returnToHome.
		picker.onBackPressed();
		leavePicker();

		// A second picker reads the stored history afresh.
		picker = startPicker(openPicker());
		ViewGroup rows = (ViewGroup) picker.findViewById(R.id.last_locations);
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < rows.getChildCount(); i++) {
			shown.add(((TextView) rows.getChildAt(i).findViewById(R.id.location_address)).getText().toString());
		}
		// Worked through: six saves keep the latest five, newest first, from Liberec down to Brno,
		// and Praha is dropped; "Brn" is skipped because "Brno" contains it; the whole-country row
		// comes first.
		assertEquals(List.of("Celá ČR", "Liberec", "Olomouc", "Plzeň", "Ostrava", "Brno"), shown);
	}

	@Test
	public void failedLookupKeepsTheCurrentPositionHidden() throws Exception {
		LocationActivity picker = startPicker(openPicker());
		// The server is made to answer with status 500, so the location lookup fails.
		mServer.setStatus("www.directory.example", 500, 1);

		sendFix(BRNO_LAT, BRNO_LON);
		// The test waits until the lookup was sent, then sleeps and runs the looper so the failed
		// reply is handled before the views are checked.
		waitFor(() -> lastCall("locality.whereAmI") != null);
		Thread.sleep(200);
		idle();

		assertEquals(View.GONE, picker.findViewById(R.id.location_change_layout).getVisibility());
		// After a failure the progress indicator stays visible and the row stays hidden.
		assertEquals(View.VISIBLE, picker.findViewById(R.id.search_location_progress).getVisibility());
	}

	// ---- helpers ----

	/**
	 * Taps the region row of the home suggestion list; the home screen goes to the background.
	 * Returns the picker request.
	 */
	private ShadowActivity.IntentForResult openPicker() {
		ListView list = (ListView) mHome.findViewById(R.id.suggest_main_list);
		// Row 1 of the home suggestion list is the region row; a click there must start the picker
		// for a result.
		list.performItemClick(list.getChildAt(1), 1, 0);
		// Robolectric records a started activity instead of running it, so the request is read
		// from the home screen's shadow.
		ShadowActivity.IntentForResult started = shadowOf(mHome).getNextStartedActivityForResult();
		assertEquals(LocationActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(HomePageActivity.REQUEST_CHANGE_LOCATION, started.requestCode);
		// The home screen is paused and stopped, as when the picker covers it; returnToHome and
		// leavePicker restart it.
		mHomeController.pause().stop();
		return started;
	}

	private LocationActivity startPicker(ShadowActivity.IntentForResult request) {
		// Built with the captured intent, so the picker gets the extras the home screen sent; the
		// controller is kept for the return helpers.
		mPickerController = Robolectric.buildActivity(LocationActivity.class, request.intent).setup();
		idle();
		return mPickerController.get();
	}

	/** Opens the picker's search, types the text and waits for the region suggestions. */
	private static List<Suggestion> typeInPicker(LocationActivity picker, String text) throws Exception {
		SearchView searchView = find(picker.getWindow().getDecorView(), SearchView.class);
		// The search field is opened by its button before text is set.
		searchView.findViewById(cz.telsavan.search.R.id.searchViewButton).performClick();
		idle();
		searchView.getSearchInputView().setText(text);
		List<Suggestion> shown = new ArrayList<Suggestion>();
		// Suggestions arrive asynchronously. Each poll re-reads the whole list into a cleared
		// result, and a list that does not exist yet counts as empty.
		waitFor(() -> {
			ListView list = suggestionList(picker);
			shown.clear();
			for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
				shown.add((Suggestion) list.getAdapter().getItem(i));
			}
			return !shown.isEmpty();
		});
		return shown;
	}

	private static void pickBySearch(LocationActivity picker, String text, String title) throws Exception {
		List<Suggestion> shown = typeInPicker(picker, text);
		ListView list = suggestionList(picker);
		for (int i = 0; i < shown.size(); i++) {
			if (shown.get(i).getTitle().equals(title)) {
				// The click passes i as both position and id of the matching row.
				list.performItemClick(list.getChildAt(i), i, i);
				idle();
				return;
			}
		}
		// fail throws, so a title that is not offered ends the test here.
		fail(title + " not offered: " + shown);
	}

	private static ListView suggestionList(LocationActivity picker) {
		View container = picker.findViewById(R.id.mainLocationFragment);
		// Null while the fragment container is absent, which typeInPicker's polling tolerates.
		return container == null ? null : find(container, ListView.class);
	}

	private static View lastLocationRow(LocationActivity picker, String name) {
		ViewGroup rows = (ViewGroup) picker.findViewById(R.id.last_locations);
		for (int i = 0; i < rows.getChildCount(); i++) {
			// The address TextView itself is returned and then clicked.
			TextView row = (TextView) rows.getChildAt(i).findViewById(R.id.location_address);
			if (row.getText().toString().equals(name)) {
				return row;
			}
		}
		fail(name + " not offered");
		// Never reached, because fail throws.
		return null;
	}

	/** Closes the finished picker and hands its result to the home screen, as the system does. */
	private void returnToHome(ShadowActivity.IntentForResult request, LocationActivity picker) {
		// The picker must have finished itself with RESULT_OK before its result is forwarded.
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// The order follows the platform: the picker pauses, home restarts, the result is
		// delivered before home resumes so onActivityResult runs ahead of onResume, and then the
		// picker stops and is destroyed.
		mPickerController.pause();
		mHomeController.restart();
		shadowOf(mHome).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		mHomeController.resume();
		mPickerController.stop().destroy();
		idle();
	}

	/** Closes the finished picker without a result. */
	private void leavePicker() {
		// The back press must already have finished the picker.
		assertTrue(mPickerController.get().isFinishing());
		mPickerController.pause();
		mHomeController.restart().resume();
		mPickerController.stop().destroy();
		idle();
	}

	private String homeRegion() {
		return ((TextView) mHome.findViewById(R.id.location_address)).getText().toString();
	}

	private String homeRegionTitle() {
		return ((TextView) mHome.findViewById(R.id.location_title)).getText().toString();
	}

	/** Types a query on the home screen, presses Enter; returns the options the search sent. */
	private Map<?, ?> searchOnHome(String query) throws Exception {
		// Cleared so that lastCall finds only the call made by this search.
		mServer.requests.clear();
		SearchView searchView = find(mHome.getWindow().getDecorView(), SearchView.class);
		searchView.findViewById(cz.telsavan.search.R.id.searchViewButton).performClick();
		searchView.getSearchInputView().setText(query);
		// A key-down Enter event submits the query.
		searchView.getSearchInputView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		waitFor(() -> lastCall("search.searchPremises") != null);
		// Parameter 4 of the searchPremises call is the options map holding latitude and
		// longitude.
		return (Map<?, ?>) lastCall("search.searchPremises")[4];
	}

	/** A fix from the host's GPS provider. */
	private static void sendFix(double lat, double lon) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setAccuracy(10);
		// The fix is stamped with the current wall-clock and elapsed-realtime time.
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The shadow LocationManager hands the fix to the registered listeners, and idle() runs
		// what they post.
		shadowOf(lm).simulateLocation(fix);
		idle();
	}

	/** Params of the last call of an FRPC method the stand-in received, or null. */
	private Object[] lastCall(String method) {
		// Locked on the request list because the server adds to it from other threads while the
		// test reads it.
		synchronized (mServer.requests) {
			// Walked from the end, so the newest matching call is returned.
			for (int i = mServer.requests.size() - 1; i >= 0; i--) {
				if (method.equals(mServer.requests.get(i).frpcMethod)) {
					return Frpc.decodeCall(mServer.requests.get(i).body).params;
				}
			}
		}
		return null;
	}
}
