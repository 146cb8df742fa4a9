/*
 * Checks that a selectable text view, set as its own long-click listener, copies its text on long
 * press. The view is first made the activity's content, then long-clicked. The clipboard's first
 * clip item is compared with the view's text, and Robolectric's latest toast is compared with the
 * expected message.
 */
package cz.telsavan.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Copy on long press: the text goes to the clipboard and a toast says so.
 */
@RunWith(RobolectricTestRunner.class)
public class AnuTextViewTest {

	@Test
	public void longPressCopiesTheTextToTheClipboard() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AnuTextView phone = new AnuTextView(activity);
		phone.setText("+420 603 123 456");
		phone.setSelectable(true);
		// the view is its own long-press listener
		phone.setOnLongClickListener(phone);
		activity.setContentView(phone);

		// performLongClick returns true only when a listener consumed the long press.
		assertTrue(phone.performLongClick());

		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("+420 603 123 456", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("Text zkopírován do schránky", ShadowToast.getTextOfLatestToast());
	}
}
