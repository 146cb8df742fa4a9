/*
 * Drives Connectivity with connectivity broadcasts in Robolectric and records what reaches a
 * registered OnNetworkChangedListener. The test clears the active network, registers the listener
 * and calls onStart. It then sends mobile, wifi and no-connectivity intents, idles the main looper
 * and calls onStop. The three onDataConnectionChange calls must arrive as cellular, wifi and none,
 * in that order.
 */
package cz.obrirel.stats;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Network changes reach the listeners with the connection type the platform names.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityTest {

	/**
	 * Builds a NetworkInfo of the given type, and the connected flag chooses both the detailed and
	 * the coarse state. The factory call passes no type name, so mTypeName is set by reflection.
	 */
	private static NetworkInfo network(int type, String name, boolean connected) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0,
				true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		ReflectionHelpers.setField(info, "mTypeName", name);
		return info;
	}

	@Test
	public void listenersHearMobileWifiAndLostConnections() {
		Context context = RuntimeEnvironment.getApplication();
		// No active network is set before Connectivity is created, so the connection information
		// the test supplies comes from the three broadcasts.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		final List<Connectivity.ConnectionType> heard = new ArrayList<Connectivity.ConnectionType>();
		Connectivity connectivity = new Connectivity(context, false);
		connectivity.registerNetworkChangeListener(new Connectivity.OnNetworkChangedListener() {
			@Override
			public void onDataConnectionChange(Connectivity.ConnectionType newConnectionType) {
				heard.add(newConnectionType);
			}

			// Left empty, as only data connection changes are checked.
			@Override
			public void onNetworkTypeChanged(int networkType) {
			}

			@Override
			public void onPhoneCellLocationChanged(int networkType, int signalStrength) {
			}
		});
		connectivity.onStart(context);

		Intent mobile = new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, network(ConnectivityManager.TYPE_MOBILE, "MOBILE", true));
		context.sendBroadcast(mobile);
		Intent wifi = new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, network(ConnectivityManager.TYPE_WIFI, "WIFI", true));
		context.sendBroadcast(wifi);
		// The lost connection carries EXTRA_NO_CONNECTIVITY as well as a disconnected wifi info,
		// and the listener must hear none for it.
		Intent none = new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, network(ConnectivityManager.TYPE_WIFI, "WIFI", false))
				.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
		context.sendBroadcast(none);
		// Idling the main looper delivers the queued broadcasts before onStop, so the listener has
		// heard all three by the time of the checks.
		shadowOf(Looper.getMainLooper()).idle();
		connectivity.onStop(context);

		assertEquals(3, heard.size());
		assertEquals(Connectivity.ConnectionType.cellular, heard.get(0));
		assertEquals(Connectivity.ConnectionType.wifi, heard.get(1));
		assertEquals(Connectivity.ConnectionType.none, heard.get(2));
	}
}
