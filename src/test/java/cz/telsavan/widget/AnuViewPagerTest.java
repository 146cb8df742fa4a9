package cz.telsavan.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/**
 * A pager set up in XML with an indicator and auto-flip, over an adapter in circle mode: it starts
 * in the middle of the circle, flips by itself, and the indicator marks the page shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnuViewPagerTest {

	private static final int[] PAGES = { 0xFFE0E0E0, 0xFFC8E6C9, 0xFFFFF9C4 };

	/** The screen's pixels at the given point. */
	private static int pixel(View screen, int x, int y) {
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		return bitmap.getPixel(x, y);
	}

	@Test
	public void circlePagerFlipsByItselfAndTheIndicatorFollows() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.showIndicator, "true")
				.addAttribute(R.attr.indicatorRadius, "6px")
				.addAttribute(R.attr.indicatorSelectedColor, "#FFFF0000")
				.addAttribute(R.attr.indicatorColor, "#FF0000FF")
				.addAttribute(R.attr.indicatorSpacing, "10px")
				.addAttribute(R.attr.indicatorPadding, "-10px")
				.addAttribute(R.attr.autoFlipInterval, "200")
				.addAttribute(R.attr.autoFlipEnabled, "true")
				.build();
		AnuViewPager pager = new AnuViewPager(activity, attrs);
		final List<Integer> selected = new ArrayList<Integer>();
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selected.add(position);
			}
		});
		pager.setPagerAdapter(new TestAdapters.Pages(AnuPagerAdapter.PagingMode.PM_Circle, PAGES.length) {
			@Override
			View page(Context context, int position) {
				View page = new View(context);
				page.setBackgroundColor(PAGES[position]);
				return page;
			}
		});
		FrameLayout screen = new FrameLayout(activity);
		screen.addView(pager, new FrameLayout.LayoutParams(300, 200));
		activity.setContentView(screen);
		shadowOf(Looper.getMainLooper()).idle();

		// the circle starts in its middle, on the first page, with pages on both sides
		assertEquals(3 * 1000000 / 2, pager.getCurrentItem());
		assertEquals("[0]", selected.toString());
		// three dots of radius 6 and spacing 10, centred, 10 px above the bottom edge: x 128, 150, 172
		assertEquals(Color.RED, pixel(screen, 128, 184));
		assertEquals(Color.BLUE, pixel(screen, 150, 184));
		assertEquals(Color.BLUE, pixel(screen, 172, 184));

		long end = System.currentTimeMillis() + 3000;
		while (selected.size() < 2 && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		pager.stopFling();

		// each flip moved one page on; the listener hears page indexes, not circle positions
		int flips = selected.size() - 1;
		for (int i = 0; i < selected.size(); i++) {
			assertEquals(i % 3, (int) selected.get(i));
		}
		assertEquals(3 * 1000000 / 2 + flips, pager.getCurrentItem());
		int[] dotX = { 128, 150, 172 };
		for (int i = 0; i < 3; i++) {
			assertEquals(i == flips % 3 ? Color.RED : Color.BLUE, pixel(screen, dotX[i], 184));
		}
	}
}
