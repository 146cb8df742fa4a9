/*
 * Builds a popup list of three sort choices anchored under a button in a Robolectric activity,
 * then drives it as a user would: show it, click the second row, and check what was recorded. The
 * item listener and the dismiss listener both append to one shared list. The final assertion
 * therefore checks which callbacks ran and also their order. The item listener dismisses the popup
 * itself, and that dismissal is what produces the "dismiss" entry.
 */
package cz.telsavan.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup list under a button: it shows the choices, a picked choice reaches the listener, and
 * dismissing it tells the dismiss listener.
 */
@RunWith(RobolectricTestRunner.class)
public class AnuListPopupWindowTest {

	@Test
	public void pickedChoiceReachesTheListenerAndDismissIsReported() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout screen = new FrameLayout(activity);
		Button anchor = new Button(activity);
		anchor.setText("Řadit");
		screen.addView(anchor, new FrameLayout.LayoutParams(200, 80));
		activity.setContentView(screen);
		// Idling the main looper runs the pending layout pass, so the anchor has a size and
		// position before the popup is shown against it.
		shadowOf(Looper.getMainLooper()).idle();

		// Declared final so the anonymous listeners can append to it; entries land in the order
		// the callbacks fired.
		final List<String> events = new ArrayList<String>();
		final AnuListPopupWindow popup = AnuListPopupWindow.createListPopupWindow(activity);
		popup.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
				new String[] { "Podle vzdálenosti", "Podle hodnocení", "Podle názvu" }));
		popup.setAnchorView(anchor);
		popup.setModal(true);
		popup.setContentWidth(300);
		popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				events.add("pick " + parent.getItemAtPosition(position));
				// The test expects "dismiss" right after the pick, and in this flow this call is
				// what closes the popup.
				popup.dismiss();
			}
		});
		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				events.add("dismiss");
			}
		});

		popup.show();
		// Idling after show lets the list view be created and laid out, so getListView and
		// getChildAt return real rows.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(popup.isShowing());
		ListView list = popup.getListView();
		assertEquals(3, list.getAdapter().getCount());

		// Clicks position 1 with id 1, so getItemAtPosition(1) yields the second string and the
		// first event becomes "pick Podle hodnocení".
		list.performItemClick(list.getChildAt(1), 1, 1);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("[pick Podle hodnocení, dismiss]", events.toString());
		assertFalse(popup.isShowing());
	}
}
