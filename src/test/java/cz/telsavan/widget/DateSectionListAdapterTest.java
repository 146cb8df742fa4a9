/*
 * Feeds a sectioning adapter three dated entries spread over two days, then reads back the visible
 * rows of the list as text. A small adapter subclass renders every header and entry as a TextView,
 * so the rows() helper can compare plain strings. The assertions cover the sort order, the day
 * headers, which positions are enabled, the header count and the mapping from list position to
 * entry. The last step checks that a day's header goes away together with that day's last entry.
 */
package cz.telsavan.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * A list of dated entries in sections by day: newest first, a header row above each day, header
 * rows not clickable; removing a day's last entry removes its header too.
 */
@RunWith(RobolectricTestRunner.class)
public class DateSectionListAdapterTest {

	/**
	 * Minimal entry: a name for display and a parsed date that the adapter sorts and groups by.
	 */
	private static class Visit implements DateSectionListAdapter.DateSectionItemInterface {
		final String name;
		final Date date;

		Visit(String name, String date) throws Exception {
			this.name = name;
			// Parsed to minute precision in the default time zone; a malformed string throws,
			// which is why the constructor declares throws Exception.
			this.date = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(date);
		}

		@Override
		public Date getDate() {
			return date;
		}
	}

	/**
	 * Every row is a TextView, reusing convertView when the list passes one in, so rows() can cast
	 * each child and read its text.
	 */
	private static class VisitAdapter extends DateSectionListAdapter {
		VisitAdapter(Context context) {
			super(context);
		}

		private TextView text(View convertView, String text) {
			TextView view = convertView != null ? (TextView) convertView : new TextView(getContext());
			view.setText(text);
			return view;
		}

		@Override
		public View getCustomHeaderView(int position, SectionListItem item, View convertView) {
			// Returns a fixed "?" row; no such row appears in the expected lists below.
			return text(convertView, "?");
		}

		@Override
		public View getDateHeaderView(Date date, int position, View convertView) {
			// The "d. M." pattern turns 12 March into "12. 3.", the form the assertions match.
			return text(convertView, new SimpleDateFormat("d. M.").format(date));
		}

		@Override
		public View getDateItemView(int position, DateSectionItemInterface item, View convertView) {
			return text(convertView, ((Visit) item).name);
		}
	}

	/**
	 * Idles the main looper so that the adapter's change is laid out. It then reads the visible
	 * children top to bottom; all five rows fit here.
	 */
	private static List<String> rows(ListView list) {
		shadowOf(Looper.getMainLooper()).idle();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(((TextView) list.getChildAt(i)).getText().toString());
		}
		return rows;
	}

	@Test
	public void entriesAreShownNewestFirstUnderADayHeader() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		VisitAdapter adapter = new VisitAdapter(activity);
		ListView list = new ListView(activity);
		list.setAdapter(adapter);
		activity.setContentView(list);

		Visit dinner = new Visit("Večeře", "2024-03-11 19:30");
		Visit breakfast = new Visit("Snídaně", "2024-03-12 08:00");
		Visit lunch = new Visit("Oběd", "2024-03-12 12:15");
		// Entries are added oldest first. The expected rows show them sorted newest first, with a
		// header inserted before each new day.
		adapter.addItems(Arrays.asList(dinner, breakfast, lunch));

		assertEquals(Arrays.asList("12. 3.", "Oběd", "Snídaně", "11. 3.", "Večeře"), rows(list));
		// Position 0 is the "12. 3." header, which is not enabled; position 1 is the first entry
		// row.
		assertFalse(adapter.isEnabled(0));
		assertTrue(adapter.isEnabled(1));
		assertEquals(2, adapter.getSectionHeaderCount());
		// List position 1 maps to lunch, which at 12:15 is the newest entry.
		assertEquals(lunch, adapter.getDateItem(1));

		// Dinner is the only entry on 11 March, so removing it should also drop the "11. 3."
		// header, leaving three rows.
		adapter.removeItem(dinner);
		assertEquals(Arrays.asList("12. 3.", "Oběd", "Snídaně"), rows(list));
	}
}
