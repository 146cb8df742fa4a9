package cz.telsavan.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: plain adapters for the widgets under test.
 */
final class TestAdapters {

	private TestAdapters() {
	}

	/** 30 one-line rows "Řádek N". */
	static ArrayAdapter<String> rows(Context context) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < 30; i++) {
			rows.add("Řádek " + i);
		}
		return new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, rows);
	}

	/** A pager adapter of count pages, each the view {@link #page} makes, in the pager while it is shown. */
	abstract static class Pages extends AnuPagerAdapter {
		private final int mCount;

		Pages(PagingMode pagingMode, int count) {
			super(pagingMode);
			mCount = count;
		}

		/** The view of a page. */
		abstract View page(Context context, int position);

		@Override
		public Object anuInstantiateItem(ViewGroup container, int position) {
			View page = page(container.getContext(), position);
			container.addView(page);
			return page;
		}

		@Override
		public void anuDestroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getPageCount() {
			return mCount;
		}
	}
}
