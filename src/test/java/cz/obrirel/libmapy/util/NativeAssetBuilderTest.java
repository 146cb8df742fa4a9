/*
 * Checks that NativeAssetBuilder records an asset version only when reading the raw resource
 * finishes. A first builder reads through a Resources whose streams throw after 64 bytes, so its
 * doInBackground(1) breaks off and version 1 must still count as new. A second builder on the real
 * application, with the same storage and name, then reads everything, and version 1 no longer
 * counts as new.
 */
package cz.obrirel.libmapy.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.res.Resources;

import cz.telsavan.storage.ApplicationStorage;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeAssetBuilderTest {

	/** An unpack that breaks off is not counted as done: the next start unpacks again. */
	@Test
	public void assetVersionIsKeptOnlyAfterACompleteUnpack() {
		Application app = RuntimeEnvironment.getApplication();
		Resources appResources = app.getResources();
		// the bundled archive, whose reading fails after its first 64 bytes
		Resources failing = new Resources(appResources.getAssets(), appResources.getDisplayMetrics(),
				appResources.getConfiguration()) {
			@Override
			public InputStream openRawResource(int id) {
				return new FilterInputStream(appResources.openRawResource(id)) {
					private int mRead;

					@Override
					public int read(byte[] b, int off, int len) throws IOException {
						// Once 64 bytes have passed, every further read throws, however many bytes
						// are asked for.
						if (mRead >= 64) {
							throw new IOException("read failed");
						}
						// Each read is capped at the bytes left before 64. After 60 bytes, for
						// example, a request for 4096 gets at most 4, so the limit is reached
						// exactly.
						int n = super.read(b, off, Math.min(len, 64 - mRead));
						// max(n, 0) keeps the -1 returned at end of stream from lowering the
						// count.
						mRead += Math.max(n, 0);
						return n;
					}
				};
			}
		};
		// Only getResources is overridden, so the builder gets the failing streams while
		// everything else comes from the application.
		ContextWrapper context = new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				return failing;
			}
		};
		// Both builders share this storage, so the second one sees whatever version the first
		// recorded.
		ApplicationStorage storage = new ApplicationStorage(app, app.getFilesDir() + "/mapdata");

		NativeAssetBuilder broken = new NativeAssetBuilder(context, storage, "assetTest");
		broken.doInBackground(1);
		assertTrue(broken.isNewVersionAvalible(1));

		NativeAssetBuilder builder = new NativeAssetBuilder(app, storage, "assetTest");
		builder.doInBackground(1);
		assertFalse(builder.isNewVersionAvalible(1));
	}
}
