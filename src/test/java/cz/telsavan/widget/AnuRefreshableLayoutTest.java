/*
 * Wraps a header and a list in the refreshable layout, then feeds it a synthetic drag and lets
 * time pass on the main looper. The layout is built from attributes that name the list by id as
 * its lock entity and set an auto-hide timeout of 1000. The listener records refresh and reset
 * into mEvents, so the assertions check order as well as presence. A refresh is expected once the
 * finger lifts after a long pull. A reset, with the header hidden again, is expected only after
 * the timeout has run out.
 */
package cz.telsavan.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Pull to refresh on the layout that wraps a list: a pull past the header refreshes, and the
 * header hides itself after the timeout the layout names.
 */
@RunWith(RobolectricTestRunner.class)
public class AnuRefreshableLayoutTest {

	/**
	 * Written by the anonymous listener and read by the assertions; holds callback names in firing
	 * order.
	 */
	private final List<String> mEvents = new ArrayList<String>();

	@Test
	public void pullPastTheHeaderRefreshesAndTheHeaderHidesAfterItsTimeout() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// lockEntity points at android:id/list, which is why the ListView below is given that id.
		// autoHideTimeout 1000 is the delay that the later idleFor calls are measured against.
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.lockEntity, "@android:id/list")
				.addAttribute(R.attr.autoHideTimeout, "1000")
				.build();
		AnuRefreshableLayout layout = new AnuRefreshableLayout(activity, attrs);
		TextView header = new TextView(activity);
		header.setText("Aktualizuji…");
		// The header is added first, with a fixed height of 100 px, so the 300 px pull below goes
		// well past it.
		layout.addView(header, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
		ListView list = new ListView(activity);
		list.setId(android.R.id.list);
		list.setAdapter(TestAdapters.rows(activity));
		layout.addView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		layout.setOnRefreshListListener(new AnuRefreshableListView.OnRefreshListListener() {
			@Override
			public void onPullToRefresh(float offsetInPercent, int offsetPx, boolean isScrollable) {
			}

			@Override
			public void onRefresh() {
				mEvents.add("refresh");
			}

			@Override
			public void onReset() {
				mEvents.add("reset");
			}
		});
		activity.setContentView(layout);
		shadowOf(Looper.getMainLooper()).idle();
		// Before any pull the header is expected to be hidden.
		assertEquals(View.INVISIBLE, header.getVisibility());

		// the finger goes down on the list at its top and moves down by 300 px
		long t = SystemClock.uptimeMillis();
		// All events share downTime t and advance eventTime by y, so they form one continuous
		// gesture; the loop sends 15 moves, at y 70, 90, …, 350.
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
		for (int y = 70; y <= 350; y += 20) {
			layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		assertEquals(View.VISIBLE, header.getVisibility());
		// the list follows the finger down
		assertTrue(list.getTop() > 0);
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 100, 350, 0));

		// 400 ms lets the release settle; at that point only refresh has been heard, and the
		// layout is still refreshing because 1000 ms have not passed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertEquals("[refresh]", mEvents.toString());
		assertTrue(layout.isRefreshing());

		// A further 1500 ms takes the total past the 1000 ms timeout, so reset fires and the
		// header is invisible again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals("[refresh, reset]", mEvents.toString());
		assertFalse(layout.isRefreshing());
		assertEquals(View.INVISIBLE, header.getVisibility());
	}
}
