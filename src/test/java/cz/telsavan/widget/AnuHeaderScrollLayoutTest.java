package cz.telsavan.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A web page under a header laid over it: the page leaves room for the header, and scrolling the
 * page moves the header up until it is gone.
 */
@RunWith(RobolectricTestRunner.class)
public class AnuHeaderScrollLayoutTest {

	@Test
	public void webPageScrollMovesTheHeaderAway() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AnuHeaderScrollLayout layout = new AnuHeaderScrollLayout(activity);
		AnuWebView page = new AnuWebView(activity);
		layout.addView(page, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		TextView header = new TextView(activity);
		header.setText("Obchodní podmínky");
		layout.addView(header, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 120));
		layout.setHeaderFronView(AnuHeaderScrollLayout.HEADER_FULLL_SCROLL);
		activity.setContentView(layout);
		shadowOf(Looper.getMainLooper()).idle();

		assertSame(page, layout.getScrollableView());
		assertSame(header, layout.getHeaderView());
		assertEquals(120, layout.getHeaderHeight());
		// the page is told to leave the header's height free at its top
		assertEquals(120, page.getTopOffset());

		page.scrollTo(0, 50);
		assertEquals(-50f, header.getTranslationY(), 0);
		page.scrollTo(0, 500);
		assertEquals(-120f, header.getTranslationY(), 0);
		page.scrollTo(0, 0);
		assertEquals(0f, header.getTranslationY(), 0);
	}
}
