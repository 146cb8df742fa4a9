/*
 * An ArrayAdapter that shows each Suggestion as a single TextView row holding its title. Its
 * filter leaves the contents unchanged, so the dropdown shows exactly what SearchView's
 * onSuggestionsFound put in.
 */
package cz.telsavan.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.List;

public class SimpleSuggestionAdapter extends ArrayAdapter<Suggestion> {

    private LayoutInflater mInflator;

    public SimpleSuggestionAdapter(Context context, int textViewResourceId, List<Suggestion> objects) {
        super(context, textViewResourceId, objects);

        mInflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView tv;

        Suggestion suggeststion = getItem(position);

        // A recycled row is cast straight to TextView, so the row layout's root must be a
        // TextView.
        if (convertView != null) {
            tv = (TextView) convertView;
        } else {
            tv = (TextView) mInflator.inflate(R.layout.list_simple_suggestion, null);
        }

        tv.setText(suggeststion.getTitle());

        return tv;
    }

    @Override
    public Filter getFilter() {
        // Only reports the current count and publishes nothing, so the input's own filtering never
        // removes or reorders suggestions.
        Filter filter = new Filter() {
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults fr = new FilterResults();
                fr.count = getCount();
                return fr;
            }
        };

        return filter;
    }

    public LayoutInflater getLayoutInflater() {
        return mInflator;
    }
}
