package cz.obrirel.firmy;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cz.obrirel.firmy.adapter.ReviewAdapter;

/**
 * Test helper: views of the app's screens found as a user finds them.
 */
final class TestViews {

	private TestViews() {
	}

	/** The first text view in the tree under v that shows text, or null. */
	static TextView withText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return (TextView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView found = withText(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The first view of a type in the tree under v, or null. */
	@SuppressWarnings("unchecked")
	static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) {
			return (T) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The reviews a company detail lists, once it lists some; else null. */
	static ReviewAdapter reviews(Activity a) {
		ListAdapter adapter = ((ListView) a.findViewById(R.id.detail_list)).getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		return adapter instanceof ReviewAdapter && adapter.getCount() > 0 ? (ReviewAdapter) adapter : null;
	}
}
