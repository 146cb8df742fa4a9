/*
 * Lays a SearchView over a FrameLayout container, and SuggestionFragmentHelper ties the search
 * view, TestSuggestionProvider and the container id together. Clicking searchViewButton adds the
 * fragment, whose ListView becomes the container's child. Setting "piz" fills the list, which is
 * polled with the main looper until rows appear. Clicking row 2 reports the query and the title to
 * the listener. Enter removes the fragment and leaves no back stack entry.
 */
package cz.telsavan.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import cz.telsavan.app.AnuActivity;

/**
 * Suggestions in a fragment under the search view: opening the search shows the fragment, typing
 * fills it from the provider, a picked suggestion reaches the listener, and submitting removes the
 * fragment.
 */
@RunWith(RobolectricTestRunner.class)
public class SuggestionFragmentTest {

	/**
	 * Reads only the rows laid out as children, not every adapter item.
	 */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(((TextView) list.getChildAt(i)).getText().toString());
		}
		return rows;
	}

	@Test
	public void typedQueryFillsTheSuggestionListAndAPickReachesTheListener() throws Exception {
		AnuActivity activity = Robolectric.buildActivity(AnuActivity.class).setup().get();
		LinearLayout screen = new LinearLayout(activity);
		screen.setOrientation(LinearLayout.VERTICAL);
		SearchView searchView = new SearchView(activity);
		screen.addView(searchView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		FrameLayout container = new FrameLayout(activity);
		// The helper places the fragment by this generated id.
		container.setId(View.generateViewId());
		screen.addView(container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		activity.setContentView(screen);

		SuggestionFragment.SuggestionFragmentHelper helper = new SuggestionFragment.SuggestionFragmentHelper(activity,
				searchView, new TestSuggestionProvider(), container.getId());
		final List<String> picked = new ArrayList<String>();
		helper.setSuggestionListener(new SearchView.OnSuggestionListener() {
			@Override
			public void onSuggestionClick(String inputQuery, Suggestion suggestion) {
				picked.add(inputQuery + " -> " + suggestion.getTitle());
			}
		});
		// Runs pending fragment transactions and posted work before the search is opened.
		shadowOf(Looper.getMainLooper()).idle();

		// the user opens the search
		searchView.findViewById(R.id.searchViewButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		SuggestionFragment fragment = helper.getSuggestionFragment();
		assertTrue(fragment.isVisible());
		ListView list = fragment.getListView();
		// The fragment's view is the list itself, placed directly into the container.
		assertSame(list, container.getChildAt(0));

		// and types a query of three letters
		searchView.getSearchInputView().setText("piz");
		long end = System.currentTimeMillis() + 5000;
		// Nothing is asserted at the deadline here; if the rows never come, the count assertion
		// below fails instead.
		while (list.getChildCount() == 0 && System.currentTimeMillis() < end) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The adapter count comes from the provider's results and does not depend on how many rows
		// are laid out.
		assertEquals(10, list.getAdapter().getCount());
		assertEquals("piz0", rows(list).get(0));
		assertEquals("piz2", rows(list).get(2));

		// Position 2 is "piz2", and the listener receives the typed "piz" as the input query.
		list.performItemClick(list.getChildAt(2), 2, 2);
		assertEquals("[piz -> piz2]", picked.toString());

		// Enter submits: the suggestions go away
		searchView.getSearchInputView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(helper.getSuggestionFragment());
		assertEquals(0, container.getChildCount());
		// Removing the fragment leaves nothing on the back stack, so a later back press would not
		// bring it back.
		assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
	}
}
