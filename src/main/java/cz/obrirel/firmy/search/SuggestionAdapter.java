/*
 * Renders suggestion rows using a recycled view holder. The title is shown as HTML from the
 * bundle's SPANNED_TITLE entry when present, otherwise as the plain title. The subtitle is
 * collapsed when missing or empty. The icon is found by looking up the bundle's "icon" string in
 * the map given to setIcons. Every branch sets the subtitle and icon visibility, so a recycled row
 * never keeps the state of the item it showed before.
 */
package cz.obrirel.firmy.search;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cz.telsavan.search.SimpleSuggestionAdapter;
import cz.telsavan.search.Suggestion;
import cz.obrirel.firmy.R;
import cz.obrirel.firmy.net.Icon;
import cz.obrirel.firmy.utils.CustomImageViewLoader;

import java.util.List;
import java.util.Map;

public class SuggestionAdapter extends SimpleSuggestionAdapter {
	
	/**
	 * Caches the three child views so findViewById runs only when a row is inflated.
	 */
	private static class SuggestioViewHolder {
		TextView title;
		TextView subtitle;
		ImageView icon;
	}
	
	private CustomImageViewLoader mImageViewLoader;
	/**
	 * Stays null until setIcons is called; until then every row's icon is INVISIBLE.
	 */
	private Map<String, Icon> mIcons = null;
	private Context mContext;
	
	public SuggestionAdapter(Context context, int textViewResourceId, List<Suggestion> objects) {
		super(context, textViewResourceId, objects);
		mImageViewLoader = new CustomImageViewLoader(1, context);	
		mContext = context;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		Suggestion sug = getItem(position);
		
		SuggestioViewHolder holder;
		Bundle data = sug.getData();
		
		// A recycled view always carries a holder, because this method sets the tag on every row
		// it inflates.
		if (convertView != null) {
			holder = (SuggestioViewHolder)convertView.getTag();
		} else {
			convertView = getLayoutInflater().inflate(
					R.layout.suggestion_list_item, null);
	
			holder = new SuggestioViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.suggestionTitle);
			holder.subtitle = (TextView) convertView.findViewById(R.id.suggestionSubtitle);
			holder.icon = (ImageView) convertView.findViewById(R.id.suggest_icon);
			convertView.setTag(holder);
		}
	    
		Spanned spanText = null;
		if (data != null) {
			// This HTML is built by SuggestionProvider with <b> around the matched part, so
			// fromHtml turns it into bold spans.
			if (data.containsKey(SuggestionProvider.SPANNED_TITLE))
				spanText = Html.fromHtml(data.getString(SuggestionProvider.SPANNED_TITLE));
			else
				spanText = new SpannedString(sug.getTitle());
		} else {
			spanText = new SpannedString(sug.getTitle()); 
		}
		
		holder.title.setText(spanText);

		
		// suggestion subtitle
		String subTitle = null;
		subTitle = (data != null ? (data.containsKey(SuggestionProvider.SPANNED_SUBTITLE) ? data.getString(SuggestionProvider.SPANNED_SUBTITLE) : null) : null);
		if (subTitle != null && subTitle.length() > 0) {
			holder.subtitle.setText(subTitle);
			holder.subtitle.setVisibility(View.VISIBLE);
		} else {
			// GONE collapses the subtitle so the row shrinks, while the icon below uses INVISIBLE
			// and keeps its space.
			holder.subtitle.setVisibility(View.GONE);
		}
		
		// icon
		String iconSrc = null;
		if (data != null) {
			iconSrc = (data.containsKey("icon") ? data.getString("icon") : null);
			Icon icon = null;
			if (mIcons != null) {				
				// When the bundle has no "icon" key, iconSrc is null and that null is used as the
				// map key.
				icon = mIcons.get(iconSrc);
				if (icon != null) {
					mImageViewLoader.loadImageAtUrl(icon, holder.icon, 0);
					holder.icon.setVisibility(View.VISIBLE);
				} 
			} 
			// Reached both when no map is set and when the map has no entry for iconSrc.
			if (icon == null) {
				holder.icon.setVisibility(View.INVISIBLE);
			}
		} else {
			holder.icon.setVisibility(View.INVISIBLE);
		}
		
		return convertView;
	}
	
	
	/**
	 * Looks up a resource of type "icon" in the cz.obrirel.firmy package by name. Returns 0 for
	 * null, empty or unknown names.
	 */
	public static int resolveIconResource(Context ctx, String name) {
		int resId = 0;
		
		if (name != null && !name.isEmpty()) {
			String fullName = "cz.obrirel.firmy:icon/" + name;
			resId = ctx.getResources().getIdentifier(fullName, null, null);
		}
		
		return resId;
	}

	
	/**
	 * Stores the given map itself, not a copy; it affects only rows drawn after the call.
	 */
	public void setIcons(Map<String, Icon> icons) {
		mIcons = icons;
	}


}
