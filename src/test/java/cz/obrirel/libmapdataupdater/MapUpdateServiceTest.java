/*
 * Runs MapUpdateService through its static calls, DialogUpdateBroadcastReceiver and MapActivity,
 * with update data served by StubServer. The service reports its results as broadcasts, which
 * Recorder, registered in setUp, keeps in fields that the tests poll. Robolectric does not run
 * started services on its own, so pump hands each started Intent to one MapUpdateService and idles
 * the main looper until a condition holds. Results are checked by comparing downloaded bytes with
 * the files under update/ in the server data. Tests also read back the rows left in UpdateDatabase
 * and the versions stored in the update preferences.
 */
package cz.obrirel.libmapdataupdater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import cz.obrirel.firmy.MapActivity;
import cz.obrirel.libmapdataupdater.data.ComponentUpdate;
import cz.obrirel.libmapdataupdater.data.UpdateDatabase;
import cz.obrirel.libmapdataupdater.data.UpdateFile;
import cz.obrirel.stub.MapUpdateStub;
import cz.obrirel.stub.StubServer;
import cz.telsavan.storage.ApplicationStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The map-data update jobs through MapUpdateService's public calls, against the update stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MapUpdateServiceTest {

	/**
	 * The shared server; tests that change its handlers or statuses set them back in finally so
	 * later tests see normal answers.
	 */
	private StubServer mStub;
	private Application mApp;
	private Recorder mRecorder;
	/**
	 * Created by pump from the first started intent and kept for the later ones, so one service
	 * instance handles every command in a test; tearDown destroys it.
	 */
	private ServiceController<MapUpdateService> mService;
	/**
	 * Increased for each delivered intent, so each onStartCommand call gets its own start id,
	 * beginning at 1.
	 */
	private int mStartId;

	@Before
	public void setUp() {
		mStub = StubServer.get();
		mApp = RuntimeEnvironment.getApplication();
		mRecorder = new Recorder();
		// Registered before any test step, so broadcasts from the very first service call are
		// recorded.
		mRecorder.register(mApp, false);
	}

	@After
	public void tearDown() {
		mRecorder.unregister(mApp, true);
		if (mService != null)
			mService.destroy();
	}

	@Test
	public void checkListsWhatIsNewerThanStoredVersions() throws Exception {
		// styleSets is stored at 1;2, the version the update offers, so it is left out of the
		// result. currentMap is stored at 2;5, which is below the offered 3.0, so it is listed and
		// flagged major.
		SharedPreferences prefs = MapUpdateService.getUpdatePreferences(mApp);
		MapUpdateService.saveCurrentUpdateVersion(prefs, "styleSets", "1;2");
		MapUpdateService.saveCurrentUpdateVersion(prefs, "currentMap", "2;5");

		ArrayList<ComponentInfo> updates = check(true);

		assertEquals(names("currentOnlineMapStyle", "currentOnlinePoiStyle", "currentMap", "currentPoi"), names(updates));
		ComponentInfo map = find(updates, "currentMap");
		assertEquals(new ComponentVersion(3, 0), map.getNewVersion());
		assertTrue(map.isMajor());
		// The announced size of a component is the sum of its file sizes, here the two map files.
		assertEquals(dataSize("currentMap/cz/praha.map", "currentMap/cz/brno.map"), map.getUpdateSize());
		// Nothing was interrupted before, so there is no uncompleted update to offer.
		assertTrue(mRecorder.uncomplete.isEmpty());
	}

	@Test
	public void startedUpdateDownloadsFilesIntoComponentFolderAndStoresVersions() throws Exception {
		ArrayList<ComponentInfo> internal = internal(check(false), true);
		String dir = mApp.getFilesDir().getAbsolutePath();

		// Each internal component lands in its own folder under online/: styleSets in
		// online/styleSets, the map style in online/map and the POI style in online/poi.
		MapUpdateService.startUpdate(mApp, internal, true, dir, null);
		pump(() -> mRecorder.stopped && mRecorder.ended);

		assertTrue(mRecorder.endSuccess);
		assertSameFile("styleSets/data/sets.xml", new File(dir, "online/styleSets/data/sets.xml"));
		assertSameFile("currentOnlineMapStyle/style/default_style.xml", new File(dir, "online/map/style/default_style.xml"));
		assertSameFile("currentOnlineMapStyle/style/ophoto_style.xml", new File(dir, "online/map/style/ophoto_style.xml"));
		assertSameFile("currentOnlinePoiStyle/style/default_poistyle.xml", new File(dir, "online/poi/style/default_poistyle.xml"));
		// The temporary download folder is gone after a successful update.
		assertFalse(new File(dir, "tmp/online/styleSets").exists());
		SharedPreferences prefs = MapUpdateService.getUpdatePreferences(mApp);
		assertEquals(new ComponentVersion(1, 2), MapUpdateService.getCurrentVersion(prefs, "styleSets"));
		assertEquals(new ComponentVersion(1, 1), MapUpdateService.getCurrentVersion(prefs, "currentOnlinePoiStyle"));
		assertTrue(MapUpdateService.isComponentReady(mApp, "styleSets"));
		// A finished update leaves no ComponentUpdate rows in the database.
		assertTrue(pendingUpdates().isEmpty());
	}

	@Test
	public void interruptedUpdateIsResumedFromDatabase() throws Exception {
		ArrayList<ComponentInfo> offline = internal(check(true), false);
		String dir = mApp.getExternalFilesDir(null).getAbsolutePath();
		// Every request to the file host fails with 503 for the whole first run, and the 0, 0 call
		// in finally returns the host to normal.
		mStub.setStatus(MapUpdateStub.FILES_HOST, 503, -1);
		try {
			MapUpdateService.startUpdate(mApp, offline, false, dir, "cz");
			pump(() -> mRecorder.stopped && mRecorder.ended);
		} finally {
			mStub.setStatus(MapUpdateStub.FILES_HOST, 0, 0);
		}
		assertFalse(mRecorder.endSuccess);

		// Later the check offers the stored update as uncompleted, and the user continues it.
		ArrayList<ComponentInfo> available = check(true);
		// The interrupted components come back as uncompleted, not among the available offline
		// updates.
		assertEquals(names("currentMap", "currentPoi"), names(mRecorder.uncomplete));
		assertEquals(names(), names(internal(available, false)));
		int updateCalls = mStub.frpcCalls("update");
		MapUpdateService.resumeUpdate(mApp, mRecorder.uncomplete, false, dir, "cz");
		pump(() -> mRecorder.stopped && mRecorder.ended);

		assertTrue(mRecorder.endSuccess);
		// The resume makes no new "update" call to the server; it works from what the database
		// stored for the first run.
		assertEquals(updateCalls, mStub.frpcCalls("update"));
		assertSameFile("currentMap/cz/praha.map", new File(dir, "offline/map/cz/praha.map"));
		assertSameFile("currentMap/cz/brno.map", new File(dir, "offline/map/cz/brno.map"));
		assertSameFile("currentPoi/cz/cz.poi", new File(dir, "offline/poi/cz/cz.poi"));
		assertEquals(new ComponentVersion(3, 0), MapUpdateService.getCurrentVersion(MapUpdateService.getUpdatePreferences(mApp), "currentMap"));
		assertTrue(pendingUpdates().isEmpty());
	}

	@Test
	public void cancelStopsUpdate() throws Exception {
		ArrayList<ComponentInfo> offline = internal(check(true), false);
		String dir = mApp.getExternalFilesDir(null).getAbsolutePath();
		final CountDownLatch gate = new CountDownLatch(1);
		// The file server answers only once the test lets it, so the cancel comes mid-download.
		for (final String component : new String[] { "currentMap", "currentPoi" }) {
			// Both component paths get a handler that waits on the gate before sending the file,
			// so a download is still open when the cancel arrives.
			mStub.http(MapUpdateStub.FILES_HOST, "/" + component + "/", ex -> {
				gate.await(10, TimeUnit.SECONDS);
				String path = ex.getRequestURI().getPath();
				StubServer.send(ex, 200, null, Files.readAllBytes(StubServer.dataFile("update" + path).toPath()));
			});
		}
		// Only requests made after this point are counted, so earlier checks do not count as
		// downloads.
		int before = mStub.requests.size();
		try {
			MapUpdateService.startUpdate(mApp, offline, false, dir, "cz");
			// Waits until at least one file request has reached the server and is held at the
			// gate, and only then cancels.
			pump(() -> fileRequests(before) > 0);
			MapUpdateService.cancelUpdate(mApp, "cz");
			// A condition that is always true delivers the cancel intent and runs one looper pass
			// before the gate opens.
			pump(() -> true);
			gate.countDown();
			pump(() -> mRecorder.stopped && mRecorder.ended);
		} finally {
			// A second countDown on a latch already at zero does nothing; it is here to open the
			// gate if the test fails earlier.
			gate.countDown();
			restoreFileServer("currentMap", "currentPoi");
		}

		assertTrue(mRecorder.endCanceled);
		assertFalse(mRecorder.endSuccess);
		// The service reports ProcessingUpdates as the state it stopped in, while its state
		// afterwards is Idle.
		assertEquals(MapUpdateService.UpdateServiceState.ProcessingUpdates, mRecorder.lastState);
		assertEquals(MapUpdateService.UpdateServiceState.Idle, MapUpdateService.getUpdateServiceState());
		// The component after the cancelled one is never fetched, and both stay stored for a resume.
		HashSet<String> fetched = new HashSet<String>();
		for (StubServer.Request r : mStub.requests.subList(before, mStub.requests.size()))
			if (MapUpdateStub.FILES_HOST.equals(r.host))
				fetched.add(r.path.split("/")[1]);
		// Only one component's files were requested before the cancel took effect.
		assertEquals(1, fetched.size());
		assertEquals(names("currentMap", "currentPoi"), pendingUpdates());
		// The cancelled component's version is not stored, so it stays at 0.0.
		assertEquals(new ComponentVersion(0, 0), MapUpdateService.getCurrentVersion(MapUpdateService.getUpdatePreferences(mApp), "currentPoi"));
	}

	@Test
	public void dialogReceiverShowsAvailableComponentsAndProgress() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DialogUpdateBroadcastReceiver receiver = new DialogUpdateBroadcastReceiver(activity);
		receiver.register(activity, false);
		try {
			receiver.checkUpdates();
			// The check runs in the service; the offer dialog appears once its result reaches the
			// receiver.
			pump(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

			AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(activity.getString(R.string.title_new_upates), shadowOf(offer).getTitle().toString());
			ViewGroup rows = (ViewGroup) shadowOf(offer).getView();
			HashSet<String> shown = new HashSet<String>();
			for (int i = 0; i < rows.getChildCount(); i++) {
				String group = ((TextView) rows.getChildAt(i).findViewById(R.id.componentUpdateName)).getText().toString();
				String size = ((TextView) rows.getChildAt(i).findViewById(R.id.componentUpdateSize)).getText().toString();
				shown.add(group + " " + size);
			}
			long offline = dataSize("currentMap/cz/praha.map", "currentMap/cz/brno.map", "currentPoi/cz/cz.poi");
			long internal = dataSize("styleSets/data/sets.xml", "currentOnlineMapStyle/style/default_style.xml",
					"currentOnlineMapStyle/style/ophoto_style.xml", "currentOnlinePoiStyle/style/default_poistyle.xml");
			// This receiver groups the offer into one row for the offline components of the region
			// ("offline_cz") and one row for all internal ones, each with its total size as
			// formatted by sizeToString.
			assertEquals(names("offline_cz " + ApplicationStorage.sizeToString(offline), "internal " + ApplicationStorage.sizeToString(internal)), shown);

			offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			pump(() -> ShadowAlertDialog.getLatestAlertDialog() != offer);
			AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(activity.getString(R.string.title_updating), shadowOf(progress).getTitle().toString());
			pump(() -> mRecorder.stopped && mRecorder.ended);

			assertTrue(mRecorder.endSuccess);
			assertEquals(activity.getString(R.string.message_update_complete), ((TextView) progress.findViewById(R.id.updateComponentName)).getText().toString());
			// The progress bar's maximum is the total byte count of both groups together.
			assertEquals(offline + internal, ((ProgressBar) progress.findViewById(R.id.updateProgress)).getMax());
			String sizeLine = ((TextView) progress.findViewById(R.id.updateSize)).getText().toString();
			// The size line ends with the total after " / ", whatever the downloaded part before
			// it shows.
			assertTrue(sizeLine, sizeLine.endsWith(" / " + ApplicationStorage.sizeToString(offline + internal)));
			assertTrue(((TextView) progress.findViewById(R.id.updateSpeed)).getText().toString().endsWith("/s"));
			assertTrue(progress.getButton(AlertDialog.BUTTON_NEGATIVE).isShown());
		} finally {
			receiver.unregister(activity, false);
		}
	}

	@Test
	public void failedCheckIsReportedAndServiceBecomesIdle() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DialogUpdateBroadcastReceiver receiver = new DialogUpdateBroadcastReceiver(activity);
		receiver.register(activity, false);
		// Only the next request to the update RPC host fails, which is enough to fail the check.
		mStub.setStatus(MapUpdateStub.RPC_HOST, 500, 1);
		try {
			receiver.checkUpdates();
			pump(() -> mRecorder.checkFailed && mRecorder.stopped);
		} finally {
			mStub.setStatus(MapUpdateStub.RPC_HOST, 0, 0);
			receiver.unregister(activity, false);
		}

		assertEquals(activity.getString(R.string.message_update_check_failed), ShadowToast.getTextOfLatestToast());
		assertEquals(MapUpdateService.UpdateServiceState.Idle, MapUpdateService.getUpdateServiceState());
		// A later check works again, so a failed check leaves the service able to take new work.
		assertNotNull(check(true));
	}

	@Test
	public void fileOfOtherSizeThanAnnouncedFailsItsComponent() throws Exception {
		ArrayList<ComponentInfo> offline = internal(check(true), false);
		String dir = mApp.getExternalFilesDir(null).getAbsolutePath();
		// The file changed on the server after the update was listed.
		mStub.http(MapUpdateStub.FILES_HOST, "/currentPoi/", ex -> StubServer.send(ex, 200, null, "POI1 cz 3 changed\n".getBytes("UTF-8")));
		try {
			MapUpdateService.startUpdate(mApp, offline, false, dir, "cz");
			pump(() -> mRecorder.stopped && mRecorder.ended);
		} finally {
			restoreFileServer("currentPoi");
		}

		assertFalse(mRecorder.endSuccess);
		// The map component still completes, even though the POI component fails.
		assertTrue(new File(dir, "offline/map/cz/praha.map").exists());
		UpdateDatabase db = new UpdateDatabase();
		db.openWritable(mApp);
		try {
			ArrayList<UpdateFile> left = db.list(UpdateFile.class, null);
			// Only the POI file's row stays in the database, with its name given relative to the
			// component's folder.
			assertEquals(1, left.size());
			assertEquals("/cz.poi", left.get(0).getName());
		} finally {
			db.close();
		}
		assertEquals(new ComponentVersion(0, 0), MapUpdateService.getCurrentVersion(MapUpdateService.getUpdatePreferences(mApp), "currentPoi"));
	}

	@Test
	public void mapScreenUpdatesInternalDataSilentlyAndOffersOfflineData() throws Exception {
		shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// The extras are read by MapActivity at start-up; the location permissions are granted
		// first so the screen can set up fully.
		Intent open = new Intent(mApp, MapActivity.class).putExtra("x", 50.0875).putExtra("y", 14.4213).putExtra("id", 155088);
		ActivityController<MapActivity> screen = Robolectric.buildActivity(MapActivity.class, open).setup();
		try {
			// The internal components are installed without asking; the offline ones are offered.
			pump(() -> mRecorder.lastState == MapUpdateService.UpdateServiceState.ProcessingUpdates);
			String internalDir = mApp.getFilesDir().getAbsolutePath();
			assertSameFile("styleSets/data/sets.xml", new File(internalDir, "online/styleSets/data/sets.xml"));
			assertSameFile("currentOnlineMapStyle/style/default_style.xml", new File(internalDir, "online/map/style/default_style.xml"));
			assertEquals(new ComponentVersion(1, 2), MapUpdateService.getCurrentVersion(MapUpdateService.getUpdatePreferences(mApp), "styleSets"));

			AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(mApp.getString(R.string.title_new_upates), shadowOf(offer).getTitle().toString());
			ViewGroup rows = (ViewGroup) shadowOf(offer).getView();
			HashSet<String> shown = new HashSet<String>();
			for (int i = 0; i < rows.getChildCount(); i++)
				shown.add(((TextView) rows.getChildAt(i).findViewById(R.id.componentUpdateName)).getText() + " "
						+ ((TextView) rows.getChildAt(i).findViewById(R.id.componentUpdateSize)).getText());
			long mapSize = dataSize("currentMap/cz/praha.map", "currentMap/cz/brno.map");
			long poiSize = dataSize("currentPoi/cz/cz.poi");
			// Unlike the dialog receiver, the map screen offers each offline component in its own
			// row with that component's size.
			assertEquals(names("currentMap " + ApplicationStorage.sizeToString(mapSize), "currentPoi " + ApplicationStorage.sizeToString(poiSize)), shown);

			// Clears the flags left by the silent internal update, so the waits below only see the
			// offline update's end.
			mRecorder.reset();
			offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			pump(() -> ShadowAlertDialog.getLatestAlertDialog() != offer);
			AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(mApp.getString(R.string.title_updating), shadowOf(progress).getTitle().toString());
			assertTrue(progress.getButton(AlertDialog.BUTTON_NEGATIVE).isShown());
			pump(() -> mRecorder.stopped && mRecorder.ended);

			assertTrue(mRecorder.endSuccess);
			String offlineDir = mApp.getExternalFilesDir(null).getAbsolutePath();
			assertSameFile("currentMap/cz/praha.map", new File(offlineDir, "offline/map/cz/praha.map"));
			assertSameFile("currentPoi/cz/cz.poi", new File(offlineDir, "offline/poi/cz/cz.poi"));
			assertEquals(mApp.getString(R.string.message_update_complete), ((TextView) progress.findViewById(R.id.updateComponentName)).getText().toString());
			String sizeLine = ((TextView) progress.findViewById(R.id.updateSize)).getText().toString();
			assertTrue(sizeLine, sizeLine.endsWith(" / " + ApplicationStorage.sizeToString(mapSize + poiSize)));
			assertTrue(((TextView) progress.findViewById(R.id.updateSpeed)).getText().toString().endsWith("/s"));
		} finally {
			// Takes the screen through pause, stop and destroy so it stops listening before the
			// next test.
			screen.pause().stop().destroy();
		}
	}

	// ---- helpers ----

	/** Checks for updates and returns the available ones (the uncompleted ones are in the recorder). */
	private ArrayList<ComponentInfo> check(boolean offline) throws Exception {
		// Clears earlier results before the check so the wait below reacts only to this check's
		// answer.
		mRecorder.reset();
		MapUpdateService.checkUpdates(mApp, offline);
		pump(() -> mRecorder.available != null || mRecorder.checkFailed);
		// A failed check fails the calling test here, with this message.
		assertNotNull("check failed", mRecorder.available);
		ArrayList<ComponentInfo> available = mRecorder.available;
		pump(() -> mRecorder.stopped);
		// The service stops after a check; the flag is cleared so the next pump condition does not
		// see this stop.
		mRecorder.stopped = false;
		return available;
	}

	/**
	 * Delivers the intents started for the service (as the system would) and runs the main looper
	 * until the condition holds.
	 */
	private void pump(BooleanSupplier until) throws InterruptedException {
		// Ten seconds from now is the deadline for the condition.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			Intent next;
			// Robolectric only records intents passed to startService; this loop takes each one
			// and delivers it to the service by hand.
			while ((next = shadowOf(mApp).getNextStartedService()) != null) {
				if (mService == null)
					mService = Robolectric.buildService(MapUpdateService.class, next).create();
				mService.get().onStartCommand(next, 0, ++mStartId);
			}
			// Runs posted main-thread work, which includes delivering the service's broadcasts to
			// the receivers.
			shadowOf(Looper.getMainLooper()).idle();
			if (until.getAsBoolean())
				return;
			// Fails the test once the deadline has passed without the condition holding.
			assertTrue("timed out", System.currentTimeMillis() < end);
			// The short sleep gives the download and server threads time to work between passes.
			Thread.sleep(5);
		}
	}

	/**
	 * Serves each component's files again from update/<component>, undoing a handler that a test
	 * put in place.
	 */
	private void restoreFileServer(String... components) {
		for (String component : components)
			mStub.files(MapUpdateStub.FILES_HOST, "/" + component + "/", StubServer.dataFile("update/" + component));
	}

	/**
	 * Counts file host requests made from index from onward; the lock is held because the server
	 * thread adds to the list meanwhile.
	 */
	private int fileRequests(int from) {
		int count = 0;
		synchronized (mStub.requests) {
			for (StubServer.Request r : mStub.requests.subList(from, mStub.requests.size()))
				if (MapUpdateStub.FILES_HOST.equals(r.host))
					count++;
		}
		return count;
	}

	/**
	 * Names of the components that still have a ComponentUpdate row in the database, meaning an
	 * update that has not finished.
	 */
	private HashSet<String> pendingUpdates() {
		UpdateDatabase db = new UpdateDatabase();
		db.openWritable(mApp);
		try {
			HashSet<String> names = new HashSet<String>();
			for (ComponentUpdate update : db.list(ComponentUpdate.class, null))
				names.add(update.getComponent());
			return names;
		} finally {
			db.close();
		}
	}

	/**
	 * Keeps only the updates whose internal flag equals the one asked for.
	 */
	private static ArrayList<ComponentInfo> internal(ArrayList<ComponentInfo> updates, boolean internal) {
		ArrayList<ComponentInfo> result = new ArrayList<ComponentInfo>();
		for (ComponentInfo update : updates)
			if (update.internal == internal)
				result.add(update);
		return result;
	}

	/**
	 * Throws AssertionError naming the component and the whole list when the component is missing.
	 */
	private static ComponentInfo find(ArrayList<ComponentInfo> updates, String name) {
		for (ComponentInfo update : updates)
			if (update.name.equals(name))
				return update;
		throw new AssertionError("no " + name + " in " + updates);
	}

	private static HashSet<String> names(ArrayList<ComponentInfo> updates) {
		HashSet<String> names = new HashSet<String>();
		for (ComponentInfo update : updates)
			names.add(update.name);
		return names;
	}

	/**
	 * Sets are used so the comparisons in the tests do not depend on order.
	 */
	private static HashSet<String> names(String... names) {
		HashSet<String> result = new HashSet<String>();
		for (String name : names)
			result.add(name);
		return result;
	}

	/**
	 * Adds up the lengths of the given files under update/, which the tests compare with the sizes
	 * the service reports.
	 */
	private static long dataSize(String... files) {
		long size = 0;
		for (String file : files)
			size += StubServer.dataFile("update/" + file).length();
		return size;
	}

	/**
	 * The file must exist and match the served data file byte for byte.
	 */
	private static void assertSameFile(String dataFile, File file) throws Exception {
		assertTrue(file + " missing", file.isFile());
		assertArrayEquals(Files.readAllBytes(StubServer.dataFile("update/" + dataFile).toPath()), Files.readAllBytes(file.toPath()));
	}

	/** Records what the service broadcasts, as a caller's receiver sees it. */
	private static class Recorder extends BaseUpdateBroadcastReceiver {
		/**
		 * Null until the service reports a check result; check waits for this to become non-null.
		 */
		ArrayList<ComponentInfo> available;
		/**
		 * The components of an earlier, unfinished update, as reported along with the check
		 * result.
		 */
		ArrayList<ComponentInfo> uncomplete;
		boolean checkFailed;
		boolean ended;
		boolean endCanceled;
		boolean endSuccess;
		/**
		 * Set each time the service reports that it stopped; check clears it after use.
		 */
		boolean stopped;
		/**
		 * The state the service reported on its last stop.
		 */
		MapUpdateService.UpdateServiceState lastState;

		/**
		 * Clears all results so a wait that follows sees only new broadcasts.
		 */
		void reset() {
			available = uncomplete = null;
			checkFailed = ended = endCanceled = endSuccess = stopped = false;
			lastState = null;
		}

		@Override
		protected void onUpdatesAvailable(ArrayList<ComponentInfo> componentUpdates, ArrayList<ComponentInfo> uncompleteComponentUpdates) {
			available = componentUpdates;
			uncomplete = uncompleteComponentUpdates;
		}

		@Override
		protected void onUpdatesCheckFailed() {
			checkFailed = true;
		}

		@Override
		protected void onUpdateEnd(boolean canceled, boolean success, ArrayList<ComponentInfo> components, String id) {
			// The component list and id passed with the end are not kept; tests only check whether
			// the update was cancelled or succeeded.
			ended = true;
			endCanceled = canceled;
			endSuccess = success;
		}

		@Override
		protected void onUpdateServiceStop(MapUpdateService.UpdateServiceState state) {
			stopped = true;
			lastState = state;
		}
	}
}
