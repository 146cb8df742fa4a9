/*
 * Connects a tab bar to a pager of three titled pages in normal paging mode. It puts the bar above
 * the pager in a vertical layout and checks the bar after layout. The assertions expect one tab
 * per title, dividers between the tabs and equal tab widths. Clicking the last tab should move the
 * pager and deliver exactly one selection. Selections reach the test through the listener passed
 * to connectViewPager, which records each selected position.
 */
package cz.telsavan.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Tabs bound to a pager: one tab per page title, and a tab click moves the pager to its page.
 */
@RunWith(RobolectricTestRunner.class)
public class TabBarWidgetTest {

	/**
	 * Used both as the page titles and as the text shown on each page.
	 */
	private static final String[] TITLES = { "Fotky", "Recenze", "Kontakty" };

	@Test
	public void tabClickMovesThePager() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// With tabFillViewport set, the test expects the tabs to share the bar's width; the
		// tabDivider drawable is what the row shows between tabs.
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.tabSelectorColor, "#FF1976D2")
				.addAttribute(R.attr.tabFillViewport, "true")
				.addAttribute(R.attr.tabDivider, "@drawable/tab_divider")
				.build();
		TabBarWidget tabs = new TabBarWidget(activity, attrs);
		AnuViewPager pager = new AnuViewPager(activity);
		pager.setPagerAdapter(new TestAdapters.Pages(AnuPagerAdapter.PagingMode.PM_Normal, TITLES.length) {
			@Override
			View page(Context context, int position) {
				TextView page = new TextView(context);
				page.setText(TITLES[position]);
				return page;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return TITLES[position];
			}
		});
		final List<Integer> selected = new ArrayList<Integer>();
		tabs.connectViewPager(pager, new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selected.add(position);
			}
		});
		LinearLayout screen = new LinearLayout(activity);
		screen.setOrientation(LinearLayout.VERTICAL);
		screen.addView(tabs, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 120));
		// Height 0 with weight 1 gives the pager all the height left below the 120 px tab bar.
		screen.addView(pager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		activity.setContentView(screen);
		shadowOf(Looper.getMainLooper()).idle();

		// The bar's first child is the row holding the tab views, one per title.
		LinearLayout row = (LinearLayout) tabs.getChildAt(0);
		assertEquals(3, row.getChildCount());
		assertEquals("Kontakty", ((TextView) row.getChildAt(2)).getText().toString());
		// the tabs share the bar's width, with dividers between them
		assertEquals(LinearLayout.SHOW_DIVIDER_MIDDLE, row.getShowDividers());
		assertEquals(row.getChildAt(0).getWidth(), row.getChildAt(2).getWidth());

		// Clicking the third tab should move the pager to index 2 and deliver onPageSelected(2)
		// exactly once.
		row.getChildAt(2).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// With PM_Normal paging, the current item is expected to equal the page index.
		assertEquals(2, pager.getCurrentItem());
		assertEquals("[2]", selected.toString());
	}
}
