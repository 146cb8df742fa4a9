/*
 * Builds list rows for SubjectItem objects, showing each item's name and, for a positive ic value
 * only, a second line prefixed "IČ: ". Rows are recycled: a new row is inflated and gets a holder
 * stored in its tag, and a reused row takes that holder back from the tag.
 */
package cz.obrirel.firmy.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cz.obrirel.firmy.R;
import cz.obrirel.firmy.search.SubjectItem;

import java.util.List;

/**
 * Rows of the "my firms" subject list: the subject name and, when known, its IČ.
 */
public class UserSubjectAdapter extends ArrayAdapter<SubjectItem> {

	public UserSubjectAdapter(Context context, int textViewResourceId,
			List<SubjectItem> objects) {
		super(context, textViewResourceId, objects);
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		View resView = convertView;
		SubjectHolder holder;
		// The id lookups run only when a row is inflated, because a recycled row already carries
		// its holder.
		if(resView == null)
		{
			resView = View.inflate(getContext(), R.layout.user_subject_item, null);
			holder = new SubjectHolder();
			holder.name = (TextView)resView.findViewById(R.id.user_subject_name);
			holder.ic = (TextView)resView.findViewById(R.id.user_subject_ic);
			resView.setTag(holder);
		}else{
			holder = (SubjectHolder)resView.getTag();
		}

		SubjectItem item = getItem(position);
		holder.name.setText(item.name);
		// A reused row may come from an item that had an IČ, so for zero or negative values the
		// line must be hidden again.
		if(item.ic > 0)
		{
			holder.ic.setText("IČ: " + item.ic);
			holder.ic.setVisibility(View.VISIBLE);
		}else{
			holder.ic.setVisibility(View.GONE);
		}

		return resView;
	}

	private static class SubjectHolder
	{
		public TextView name;
		public TextView ic;
	}
}
