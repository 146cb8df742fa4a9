/*
 * Sends three fixes through Robolectric's shadow LocationManager to AnuLocationManager in platform
 * mode and records what reaches onBestMapLocationChanged. Calling onResume and then
 * enableLocationUpdates starts the listening, and getLocationServiceProvider confirms LP_Platform.
 * Of the three fixes, only the first GPS fix and the third, equally accurate network fix are
 * passed on.
 */
package cz.telsavan.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * AnuLocationManager without Play services: it listens to the host's GPS and network providers
 * and passes on only the fixes its heuristics take as better.
 */
@RunWith(RobolectricTestRunner.class)
public class AnuLocationManagerTest {

	@Test
	public void muchLessAccurateFixFromAnotherProviderIsIgnored() {
		Context context = RuntimeEnvironment.getApplication();
		LocationManager host = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		final List<AnuLocation> passed = new ArrayList<AnuLocation>();
		AnuLocationManager manager = new AnuLocationManager(context);
		manager.addOnMapLocationChangeListener(new AnuLocationChangeListener() {
			@Override
			public void onBestMapLocationChanged(AnuLocation newLocation) {
				passed.add(newLocation);
			}

			@Override
			public void onMapLocationProviderDisabled(String provider) {
			}

			@Override
			public void onMapLocationProviderEnabled(String provider) {
			}

			@Override
			public void onMapPositionResolved(String formatedPosition) {
			}
		});
		manager.onResume(context);
		manager.enableLocationUpdates();
		assertEquals(AnuLocationManager.LocationServiceProvider.LP_Platform, manager.getLocationServiceProvider());

		// Times are based on the wall clock, so the fixes count as fresh rather than stale.
		long now = System.currentTimeMillis();
		shadowOf(host).simulateLocation(fix(LocationManager.GPS_PROVIDER, 49.1951, 16.6068, 10, now));
		// 490 m worse, from the network, 5 s later
		shadowOf(host).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 49.2, 16.6, 500, now + 5000));
		// as accurate, from the network, 5 s later again (the updates were asked for every 3 s)
		shadowOf(host).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 49.1960, 16.6070, 10, now + 10000));
		// Runs deliveries posted to the main looper before the results are counted.
		shadowOf(Looper.getMainLooper()).idle();

		// The 500 m network fix is dropped against the 10 m GPS fix, while the later 10 m network
		// fix passes.
		assertEquals(2, passed.size());
		assertEquals(49.1951, passed.get(0).getLatitude(), 1e-9);
		assertEquals(49.1960, passed.get(1).getLatitude(), 1e-9);
	}

	/**
	 * Elapsed realtime is derived from the same millisecond value, so a fix 5000 ms later is also
	 * 5e9 ns later and both clocks agree on the spacing.
	 */
	private static Location fix(String provider, double lat, double lon, float accuracy, long time) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(accuracy);
		l.setTime(time);
		l.setElapsedRealtimeNanos(time * 1000000L);
		return l;
	}
}
