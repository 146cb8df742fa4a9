/*
 * Runs RatingCompanyActivity under Robolectric and checks the web-analytics hits that SznStats
 * produces, as recorded by StatsStub. These are the session start with app, OS, device and screen
 * data, an event with its company params, the https address when the config asks for SSL, and the
 * session end after its delay. endSession runs before and after every test, so each test opens its
 * activity in a new session. Each test reads hits only from the size StatsStub.hits had before its
 * activity started, so hits of earlier tests are ignored.
 */
package cz.obrirel.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.DisplayMetrics;

import cz.obrirel.firmy.RatingCompanyActivity;
import cz.obrirel.firmy.net.WebAnalyticsDefines;
import cz.obrirel.stats.webanalytics.WebAnalyticStats;
import cz.obrirel.stats.webanalytics.WebAnalyticsConfig;
import cz.obrirel.stub.StatsStub;
import cz.obrirel.stub.StubServer;
import cz.telsavan.os.MainLooper;

import java.util.Map;
import java.util.Timer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Web-analytics hits of the running app reach the stand-in: session start, events, session end.
 */
@RunWith(RobolectricTestRunner.class)
public class SznStatsTest {

	@Before
	public void setUp() {
		// Called first so StatsStub is in place before any activity can send.
		StubServer.get();
		endSession();
	}

	@After
	public void tearDown() {
		endSession();
	}

	/** As in a new process: no session counted, no end timer pending, no hit sender running. */
	private static void endSession() {
		// The singleton is read by reflection. Its mTimer is cancelled before the reference is
		// dropped, otherwise a task it still has scheduled could fire during the next test.
		Object stats = ReflectionHelpers.getStaticField(SznStats.class, "sMyself");
		if (stats != null) {
			Timer timer = ReflectionHelpers.getField(stats, "mTimer");
			if (timer != null) {
				timer.cancel();
			}
		}
		ReflectionHelpers.setStaticField(SznStats.class, "sMyself", null);
		WebAnalyticStats.onStop(RuntimeEnvironment.getApplication());
	}

	/**
	 * Opens RatingCompanyActivity with the id and name extras and runs it through setup, which
	 * creates, starts and resumes it. The controller is returned so a test can pause and stop it
	 * later.
	 */
	private static ActivityController<RatingCompanyActivity> openRating(int id, String name) {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(context, RatingCompanyActivity.class);
		intent.putExtra("id", id);
		intent.putExtra("name", name);
		return Robolectric.buildActivity(RatingCompanyActivity.class, intent).setup();
	}

	@Test
	public void startingTheAppSendsSessionStartWithVersionAndDevice() throws Exception {
		int from = StatsStub.hits.size();

		RatingCompanyActivity activity = openRating(7, "Pekárna").get();

		// The test expects null if no session-start hit arrives after index from within 5000 ms,
		// hence the assertNotNull.
		Map<String, String> hit = StatsStub.awaitHit(from, SznStats.EVENT_PV_SESSION_START, 5000);
		assertNotNull("no session-start hit", hit);
		assertEquals("firmy", hit.get("s"));
		// v joins a prefix with the same 2.6.0 that appVersion carries alone.
		assertEquals("APP_AND_2.6.0", hit.get("v"));
		assertEquals("2.6.0", hit.get("appVersion"));
		assertEquals("Android_" + Build.VERSION.RELEASE, hit.get("osVersion"));
		assertEquals(Build.BRAND + "_" + Build.MODEL, hit.get("deviceModel"));
		assertEquals(SznStats.DEVICE_PHONE, hit.get("deviceType"));
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		assertEquals(dm.widthPixels + "x" + dm.heightPixels, hit.get("screen"));
		assertEquals(SznStats.getDeviceId(activity), hit.get("did"));
	}

	@Test
	public void loggedEventReachesTheServerWithItsIdAndParams() throws Exception {
		int from = StatsStub.hits.size();

		// The name has spaces, an ampersand and accented letters, so the check below shows it
		// arrives whole after being sent as a parameter.
		openRating(4711, "Kavárna U Lípy & syn");

		// pvAddComment is the event expected from opening the rating screen.
		Map<String, String> hit = StatsStub.awaitHit(from, "pvAddComment", 5000);
		assertNotNull("no event hit", hit);
		assertEquals("event", hit.get("a"));
		assertEquals("4711", hit.get("companyId"));
		assertEquals("Kavárna U Lípy & syn", hit.get("companyName"));
	}

	@Test
	public void hitsGoOverHttpsWhenTheConfigAsksForIt() throws Exception {
		WebAnalyticsConfig config = WebAnalyticsDefines.getConfig();
		// The config object is shared, so both flags are restored in finally; otherwise later
		// tests would only log or would use https.
		config.useSSL = true;
		config.fake = true; // logged instead of sent: the stand-in speaks no TLS
		try {
			openRating(7, "Pekárna");

			// In fake mode nothing reaches StatsStub, so the test waits for the WebAnalytics log
			// tag to show a hit line whose address starts with https.
			MainLooper.waitFor(() -> ShadowLog.getLogsForTag("WebAnalytics").stream()
					.anyMatch(log -> log.msg.startsWith("WebAnalytics hit https://stats.example/hit/?")));
		} finally {
			config.useSSL = false;
			config.fake = false;
		}
	}

	@Test
	public void stoppingSendsSessionEndAfterItsDelay() throws Exception {
		ActivityController<RatingCompanyActivity> rating = openRating(1, "Pekárna");
		// from is taken after setup, so the session-start hit from opening the activity is not
		// counted.
		int from = StatsStub.hits.size();
		long stopped = System.currentTimeMillis();

		// Pausing and stopping the activity must lead to the session-end hit, no sooner than 3000
		// ms later and within the 8000 ms wait.
		rating.pause().stop();

		Map<String, String> hit = StatsStub.awaitHit(from, SznStats.EVENT_PV_SESSION_END, 8000);
		assertNotNull("no session-end hit", hit);
		assertTrue(System.currentTimeMillis() - stopped >= 3000);
	}

}
