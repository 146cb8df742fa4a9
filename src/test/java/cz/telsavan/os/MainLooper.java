package cz.telsavan.os;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * Test helper: runs what is queued on the main looper (task results, UI updates) and waits for a
 * condition the app meets on it.
 */
public final class MainLooper {

	private MainLooper() {
	}

	/** Runs what the main looper holds now. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until done holds; fails after 5 s. */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		waitFor(5000, done);
	}

	/** Runs the main looper until done holds; fails after millis. */
	public static void waitFor(long millis, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while ( true ) {
			idle();
			if ( done.getAsBoolean() ) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}
}
