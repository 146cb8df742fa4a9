/*
 * Puts a 200 px header over the list of AnuHeaderListView, with the header's bottom 56 px TextView
 * named as its front part by id. The test fills the list with 50 rows, scrolls it and reads the
 * header's translationY. The translation follows the scroll down to 200 - 56 = 144 px and returns
 * to 0 when the list is scrolled back.
 */
package cz.telsavan.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * A list under a 200 px header whose 56 px front part stays: the header scrolls away with the list
 * until only the front part is left.
 */
@RunWith(RobolectricTestRunner.class)
public class AnuHeaderListViewTest {

	@Test
	public void headerScrollsWithTheListUntilOnlyItsFrontIsLeft() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AnuHeaderListView view = new AnuHeaderListView(activity);

		LinearLayout header = new LinearLayout(activity);
		header.setOrientation(LinearLayout.VERTICAL);
		header.setBackgroundColor(0xFF1976D2);
		header.addView(new View(activity), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 144));
		TextView front = new TextView(activity);
		front.setId(android.R.id.title);
		front.setText("Pizzerie U Mostu");
		header.addView(front, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 56));
		// setHeader takes the id of the front part (the 56 px title), which tells the header how
		// far it may move.
		view.setHeader(header, android.R.id.title);
		header.setLayoutParams(new android.widget.RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 200));

		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < 50; i++) {
			rows.add("Recenze " + i);
		}
		ListView list = view.getListView();
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, rows));
		activity.setContentView(view);
		shadowOf(Looper.getMainLooper()).idle();
		// the list's first row keeps the header's place
		assertEquals(200, list.getChildAt(0).getHeight());
		assertEquals(0f, header.getTranslationY(), 0);

		// A 100 px scroll moves the header up by the same 100 px.
		list.scrollListBy(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(-100f, header.getTranslationY(), 0);

		// The total scroll is now 400 px, but the translation stops at -144, the header height
		// minus its 56 px front.
		list.scrollListBy(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(-144f, header.getTranslationY(), 0);

		// Scrolling back by 400 px returns the list to the top, so the header is fully shown
		// again.
		list.scrollListBy(-400);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0f, header.getTranslationY(), 0);
	}
}
