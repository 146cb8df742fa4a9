package cz.obrirel.firmy;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import cz.obrirel.stub.StubServer;

/**
 * Starts the app the way its host does, with Robolectric as the host: starts the stand-ins of
 * stubs/ (the JVM's HTTP proxy then points at them), starts FirmyApplication as the manifest gives
 * it and launches HomePageActivity straight away, as the launcher does, runs its looper, prints the
 * texts on screen and writes a picture of the screen to target/start-screen.png. With -Dquery=TEXT it also types TEXT into the search
 * box and presses Enter, as a user would, and shows that screen too (target/start-search.png).
 * Run by the README's start command; not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		final StubServer server = StubServer.get();
		HomePageActivityTest.setNetwork(true);

		// the launcher starts the main activity as the process starts; the categories arrive later
		HomePageActivity activity = Robolectric.buildActivity(HomePageActivity.class).setup().get();
		settle(server);
		show(activity, "start-screen.png");

		String query = System.getProperty("query");
		if (query != null && !query.isEmpty()) {
			EditText input = (EditText) activity.findViewById(R.id.searchViewInput);
			input.performClick();
			input.setText(query);
			settle(server);
			input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
			settle(server);
			show(activity, "start-search.png");
		}
	}

	/** Runs the main looper until the condition holds or the time is up. */
	private static void runLooper(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(10);
		}
	}

	/** Runs the looper until the stand-ins have had no request for half a second. */
	private static void settle(final StubServer server) throws InterruptedException {
		final int[] seen = { -1 };
		final long[] since = { 0 };
		runLooper(() -> {
			int n = server.requests.size();
			if (n != seen[0]) {
				seen[0] = n;
				since[0] = System.currentTimeMillis();
			}
			return System.currentTimeMillis() - since[0] > 500;
		}, 10000);
	}

	private static void show(HomePageActivity activity, String picture) throws Exception {
		View screen = activity.getWindow().getDecorView();
		System.out.println("---- screen (" + picture + ") ----");
		print(screen);
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File file = new File(new File(System.getProperty("basedir", "."), "target"), picture);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("picture: " + file.getAbsolutePath());
	}

	/** The texts of the shown views, top to bottom; an empty input shows its hint in brackets. */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			if (text.getText().toString().trim().length() > 0) {
				System.out.println(text.getText());
			} else if (text.getHint() != null) {
				System.out.println("[" + text.getHint() + "]");
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
