/*
 * Checks that MapAppInfo, built on the Robolectric application, reports not installed and returns
 * null for both the offline info and the online map version.
 */
package cz.obrirel.libmapy.mapappsupport;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MapAppInfoTest {

	@Test
	public void noMapAppInstalledGivesNoInfo() {
		MapAppInfo info = new MapAppInfo(RuntimeEnvironment.getApplication());

		assertFalse(info.isInstalled());
		assertNull(info.getOfflineInfo());
		assertNull(info.getOnlineMapVersion());
	}
}
