/*
 * Opens MapActivity on a company position and checks the map it builds. The tests cover the
 * enabled render modules, the default style, the map centre, the marker and the location arrow
 * found by tapping, the zoom buttons, and the error dialog shown when the native libraries are
 * flagged as not loaded. Each test opens the screen with open() and, except the dialog test, waits
 * in awaitMap, which keeps running the main looper while the map is prepared off the main thread.
 * close() tears the controller down after each test, and location permissions are granted before
 * each one.
 */
package cz.obrirel.firmy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import cz.telsavan.location.AnuLocation;
import cz.obrirel.libmapy.MapView;
import cz.obrirel.libmapy.render.AbstractClickableItem;
import cz.obrirel.libmapy.render.LocationClickableItem;
import cz.obrirel.libmapy.render.MapController;
import cz.obrirel.libmapy.render.MapSpaceInfo;
import cz.obrirel.libmapy.render.RenderModuleInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The map screen as the company detail opens it, on the native renderer's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

	/**
	 * The company position passed as extras; the map centre and marker are checked against it.
	 */
	private static final double COMPANY_LAT = 50.0875;
	private static final double COMPANY_LON = 14.4213;

	private ActivityController<MapActivity> mController;

	@Before
	public void grantLocation() {
		Application app = RuntimeEnvironment.getApplication();
		// Both location permissions are granted on the application shadow before the activity
		// starts.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	@After
	public void close() {
		// Null if the test failed before open() built the controller.
		if (mController != null) {
			mController.pause().stop().destroy();
		}
	}

	private MapActivity open() {
		// The "x" extra carries the latitude and "y" the longitude.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapActivity.class)
				.putExtra("x", COMPANY_LAT).putExtra("y", COMPANY_LON).putExtra("id", 155088);
		mController = Robolectric.buildActivity(MapActivity.class, intent).setup();
		return mController.get();
	}

	/** The map is created once its assets are unpacked, and its style set is read, off the main thread. */
	private static MapController awaitMap(MapActivity activity) throws InterruptedException {
		MapFragment fragment = (MapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mapFragment);
		MapController map = fragment.getMapView().getMapController();
		// The wait lasts up to 20 seconds, in steps of 5 ms that each run the main looper.
		long end = System.currentTimeMillis() + 20000;
		// Both conditions are needed: the style set is read separately from the map being created,
		// and it can arrive later.
		while ((!fragment.mapReady() || map.getDefaultStyle() == null) && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		// A timeout fails here with a clear message, rather than as a null map later.
		assertTrue("map created", fragment.mapReady());
		return map;
	}

	/** What the map shows at this local map space point, tapped as MapView passes taps on (dp). */
	private static AbstractClickableItem tap(MapController map, AnuLocation at) {
		MapSpaceInfo info = map.getMapSpaceInfo();
		RectF space = info.getMapSpace();
		// Converts local map space to view coordinates in dp. For x, the offset from the left edge
		// is multiplied by the scale; y is measured from the bottom edge because map space grows
		// upward and the screen grows downward. For example, a point 10 units right of space.left
		// at scale 2 gives x = 20.
		float x = (at.getLocalMapSpaceX() - space.left) * info.getScale();
		float y = (space.bottom - at.getLocalMapSpaceY()) * info.getScale();
		return map.onClick(x, y);
	}

	@Test
	public void mapShowsTheCompanyMarker() throws Exception {
		MapController map = awaitMap(open());

		List<String> enabled = new ArrayList<String>();
		for (RenderModuleInfo module : map.listRenderModules()) {
			if (module.isEnabled()) {
				enabled.add(module.getName());
			}
		}
		// containsAll lets other enabled modules pass; the message lists what was enabled.
		assertTrue(enabled.toString(), enabled.containsAll(Arrays.asList("MeasureTool", "Location", "SideArrow", "Image")));

		// the style set unpacked from the bundled assets
		assertEquals("base", map.getDefaultStyle().getId());

		AnuLocation company = AnuLocation.createLocationFromWGS(COMPANY_LAT, COMPANY_LON, 0);
		MapSpaceInfo info = map.getMapSpaceInfo();
		// The map opens centred on the company, within one unit.
		assertEquals(company.getLocalMapSpaceX(), info.getLocalMapSpaceX(), 1);
		assertEquals(company.getLocalMapSpaceY(), info.getLocalMapSpaceY(), 1);

		AbstractClickableItem marker = tap(map, company);
		assertNotNull("marker at the company", marker);
		// The marker must sit exactly on the company point.
		assertEquals(company.getLocalMapSpaceX(), marker.getPositionX(), 0);
		assertEquals(company.getLocalMapSpaceY(), marker.getPositionY(), 0);
	}

	@Test
	public void zoomButtonsZoom() throws Exception {
		MapActivity activity = open();
		MapController map = awaitMap(activity);
		int zoom = map.getMapSpaceInfo().getZoom();

		activity.findViewById(R.id.mapZoomInButton).performClick();
		// One zoom in from z gives z + 1; two zooms out from there give z - 1.
		assertEquals(zoom + 1, map.getMapSpaceInfo().getZoom());

		activity.findViewById(R.id.mapZoomOutButton).performClick();
		activity.findViewById(R.id.mapZoomOutButton).performClick();
		assertEquals(zoom - 1, map.getMapSpaceInfo().getZoom());
	}

	@Test
	public void locationFixReachesTheLocationModule() throws Exception {
		MapActivity activity = open();
		MapController map = awaitMap(activity);

		// about 100 m east and 50 m north of the company, on screen
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(COMPANY_LAT + 0.00045);
		fix.setLongitude(COMPANY_LON + 0.0014);
		fix.setAccuracy(10);
		fix.setTime(System.currentTimeMillis());
		LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// The fix goes in through the shadow LocationManager, and idling the looper delivers it to
		// the map's location module.
		shadowOf(locationManager).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();

		AnuLocation expected = AnuLocation.createLocationFromWGS(fix.getLatitude(), fix.getLongitude(), 0);
		AbstractClickableItem arrow = tap(map, expected);
		// A tap at the fix must hit the location arrow and not the company marker nearby.
		assertTrue("location arrow at the fix: " + arrow, arrow instanceof LocationClickableItem);
		assertEquals(expected.getLocalMapSpaceX(), arrow.getPositionX(), 1);
		assertEquals(expected.getLocalMapSpaceY(), arrow.getPositionY(), 1);
	}

	@Test
	public void withoutNativeLibrariesTheErrorDialogShows() {
		// The flag is static and shared by all tests, so its value is saved and restored in
		// finally for the later tests.
		boolean loaded = MapView.sNativeLibreriesLoaded;
		MapView.sNativeLibreriesLoaded = false;
		try {
			open();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertNotNull(dialog);
			assertTrue(dialog.isShowing());
			// The dialog title is the app's Czech map-error text.
			assertEquals("Chyba mapy", shadowOf(dialog).getTitle().toString());
		} finally {
			MapView.sNativeLibreriesLoaded = loaded;
		}
	}
}
