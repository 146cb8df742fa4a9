/*
 * Checks pull to refresh on the list view itself, once built from attributes with a header layout
 * and lock on refresh, and once built in code with the default header. The show helper attaches 30
 * rows and a recording listener, then measures and lays out the list at 480 by 800 without a
 * window. The pull helper sends touch events straight to onTouchEvent. Each test pulls 60 px past
 * the header height after a 60 px lead, and expects "refresh" among the recorded events.
 */
package cz.telsavan.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Pull to refresh on the list: a pull of the whole header height asks the listener to refresh.
 */
@RunWith(RobolectricTestRunner.class)
public class AnuRefreshableListViewTest {

	/** What the listener heard. */
	private final List<String> mEvents = new ArrayList<String>();

	/**
	 * The adapter gets a freshly set-up activity as its context, separate from the context the
	 * list was built with; every callback is appended to mEvents.
	 */
	private AnuRefreshableListView show(AnuRefreshableListView list) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		list.setAdapter(TestAdapters.rows(activity));
		list.setOnRefreshListListener(new AnuRefreshableListView.OnRefreshListListener() {
			@Override
			public void onPullToRefresh(float offsetInPercent, int offsetPx, boolean isScrollable) {
				// Records the pixel offset of every pull callback, so the first test can look for
				// an offset equal to the header height.
				mEvents.add("pull " + offsetPx);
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
		// Exact 480 by 800 specs give the list a fixed size without attaching it to a window;
		// layout then creates the visible child rows.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list;
	}

	/** A finger that goes down at the top, moves down by steps of 20 px to y, and lifts. */
	private static void pull(View view, int y) {
		long t = SystemClock.uptimeMillis();
		// Events go to onTouchEvent directly, skipping dispatch and interception; the finger
		// starts at y 10.
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int at = 30; at <= y; at += 20) {
			view.onTouchEvent(MotionEvent.obtain(t, t + at, MotionEvent.ACTION_MOVE, 100, at, 0));
		}
		// The lift is at y even when the last move stopped short of it; for example, y 168 gives
		// moves at 30, 50, …, 150 and the lift at 168.
		view.onTouchEvent(MotionEvent.obtain(t, t + y + 20, MotionEvent.ACTION_UP, 100, y, 0));
	}

	@Test
	public void pullOfTheWholeHeaderRefreshesTheListFromXml() {
		Activity context = Robolectric.buildActivity(Activity.class).get();
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.refreshHeader, "@layout/layout_refresh_header")
				.addAttribute(R.attr.lockHeaderOnRefresh, "true")
				.build();
		AnuRefreshableListView list = show(new AnuRefreshableListView(context, attrs));
		// the header row is the list's first row
		int headerHeight = ((android.view.ViewGroup) list.getChildAt(0)).getChildAt(0).getMeasuredHeight();
		assertTrue(headerHeight > 0);

		// The test expects an offset equal to headerHeight among the reported pulls, and a refresh
		// after the lift.
		pull(list, 60 + headerHeight + 60);

		assertTrue(mEvents.toString(), mEvents.contains("refresh"));
		assertTrue(mEvents.contains("pull " + headerHeight));
		// The list is still refreshing after the finger lifts; resetRefreshHeader is what ends
		// that state here.
		assertTrue(list.isRefreshing());

		list.resetRefreshHeader();
		assertFalse(list.isRefreshing());
	}

	@Test
	public void listMadeInCodeHasTheDefaultHeaderAndRefreshes() {
		Activity context = Robolectric.buildActivity(Activity.class).get();
		// No attributes are given here, so the header is expected to be a TextView showing the
		// txt_refresh_header string.
		AnuRefreshableListView list = show(new AnuRefreshableListView(context));
		View header = ((android.view.ViewGroup) list.getChildAt(0)).getChildAt(0);
		assertTrue(header instanceof TextView);
		assertEquals(context.getString(R.string.txt_refresh_header), ((TextView) header).getText().toString());

		pull(list, 60 + header.getMeasuredHeight() + 60);

		assertTrue(mEvents.toString(), mEvents.contains("refresh"));
	}
}
