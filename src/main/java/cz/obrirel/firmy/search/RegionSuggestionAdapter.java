/*
 * Renders each region suggestion as a row with a title and an optional subtitle. Rows are reused
 * when they carry a holder tag; otherwise a new row is inflated and given one. The title comes
 * from the suggestion data's spanned-title entry, parsed as HTML, and falls back to the plain
 * title. The subtitle shows only when the data holds a nonempty subtitle, so a recycled row never
 * keeps an earlier subtitle.
 */
package cz.obrirel.firmy.search;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cz.telsavan.search.SimpleSuggestionAdapter;
import cz.telsavan.search.Suggestion;
import cz.obrirel.firmy.R;

import java.util.List;

public class RegionSuggestionAdapter extends SimpleSuggestionAdapter
{

	public RegionSuggestionAdapter(Context context, int textViewResourceId, List<Suggestion> list)
	{
		super(context, textViewResourceId, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Suggestion suggestion = getItem(position);
		Bundle suggestionData = suggestion.getData();
		RegionSuggestioViewHolder suggestionHolder;

		// A view without a tag has no holder to reuse, so it is rebuilt rather than cast.
		if (convertView == null || convertView.getTag() == null)
		{
			convertView = getLayoutInflater().inflate(R.layout.region_suggestion_list_item, null);

			suggestionHolder = new RegionSuggestioViewHolder();
			suggestionHolder.title = (TextView) convertView.findViewById(R.id.regionSuggestionTitle);
			suggestionHolder.subtitle = (TextView) convertView.findViewById(R.id.regionSuggestionSubTitle);

			convertView.setTag(suggestionHolder);
		}
		else
		{
			suggestionHolder = (RegionSuggestioViewHolder) convertView.getTag();
		}

		/* Fill data */
		Spanned title;
		// The HTML form lets part of the title, such as the matched text, carry formatting;
		// otherwise the plain title is wrapped without styling.
		if (suggestionData != null && suggestionData.containsKey("spanned-title"))
			title = Html.fromHtml(suggestionData.getString("spanned-title"));
		else
			title = new SpannedString(suggestion.getTitle()); 
		suggestionHolder.title.setText(title);

		String subtitle = null;
		if(suggestionData != null) {
			if (suggestionData.containsKey("subtitle"))
				subtitle = suggestionData.getString("subtitle");
			else subtitle = null;
		}
		// An empty subtitle is treated like a missing one, and the view is hidden with GONE so it
		// takes no space.
		if (subtitle != null && subtitle.length() > 0)
		{
			suggestionHolder.subtitle.setText(subtitle);
			suggestionHolder.subtitle.setVisibility(View.VISIBLE);
		}
		else
		{
			suggestionHolder.subtitle.setVisibility(View.GONE);
		}

		/* Return view back */
		return convertView;
	}

	/**
	 * Caches the two text views so a recycled row skips findViewById.
	 */
	private static class RegionSuggestioViewHolder
	{
		TextView title;
		TextView subtitle;
	}
}
