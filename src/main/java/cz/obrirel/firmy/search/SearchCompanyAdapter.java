/*
 * Binds SearchItem company entries into list rows: title and subtitle, description, street, city,
 * an action strip, an image or a placeholder, and an optional star rating. Rows are reused through
 * a tag holder, and a reused row's image is cleared before anything else so it doesn't keep
 * showing another company's picture while a new one loads. Image downloads go through an
 * ImageViewLoader created for each adapter. The PlaceholdedColor enum pairs four constants with
 * fixed RGB colours.
 */
package cz.obrirel.firmy.search;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import cz.telsavan.imageviewloader.ImageViewLoader;
import cz.obrirel.firmy.R;

import java.util.List;

public class SearchCompanyAdapter extends ArrayAdapter<SearchItem>
{
    /**
     * Static, so it is shared by all instances, and each new adapter overwrites it with its own
     * context.
     */
    private static Context mContex;
    private ImageViewLoader mImageViewLoader;
    public enum PlaceholdedColor {
        PC_A(Color.rgb(250, 122, 99)),      // FA7A63
        PC_B(Color.rgb(255, 199, 80)),      // FFC750
        PC_C(Color.rgb(164, 134, 223)),     // A486DF
        PC_D(Color.rgb(117, 188, 243));     // 75BCF3
        private final int mColor;
        PlaceholdedColor(int type) {
            mColor = type;
        }
        public int getColor() { return mColor; }
    }

	public SearchCompanyAdapter(Context context,
			int textViewResourceId, List<SearchItem> searchItems)
	{
		super(context,textViewResourceId, searchItems);
        mContex = context;
        mImageViewLoader = new ImageViewLoader(3, 15L*1024*1024);
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		SearchItem searchItem = getItem(position);
		SearchViewHolder searchHolder;
		
		// Only a null view is inflated; any non-null view is assumed to be one of these rows with
		// a holder tag.
		if (convertView == null)
		{
			convertView = View.inflate(getContext(), R.layout.search_list_item,null);
            searchHolder = new SearchViewHolder();
			searchHolder.title = (TextView) convertView.findViewById(R.id.search_item_title);
            searchHolder.subtitle = (TextView) convertView.findViewById(R.id.search_item_subtitle);
            searchHolder.desc = (TextView) convertView.findViewById(R.id.search_item_description);
            searchHolder.street = (TextView) convertView.findViewById(R.id.search_item_street);
            searchHolder.city = (TextView) convertView.findViewById(R.id.search_item_city);
            searchHolder.image = (ImageView) convertView.findViewById(R.id.search_item_image);
            searchHolder.ratingBar = (RatingBar) convertView.findViewById(R.id.search_item_ratingbar);
            convertView.setTag(searchHolder);
		}
		else
        {
            // Clear the recycled image before a new one is loaded
            searchHolder = (SearchViewHolder) convertView.getTag();
            searchHolder.image.setImageBitmap(null);
        }
		
		// The alternative title wins when it is requested and nonempty, and then the subtitle is
		// hidden. When it is nonempty but not requested, it is still the title, and the regular
		// title becomes the subtitle. Only when it is empty does the regular title become the
		// title.
		if((searchItem.mUseTitleAlternative == true) && (searchItem.mAlternativeTitle != null) && (searchItem.mAlternativeTitle.length() > 0)) {
            searchHolder.title.setText(searchItem.mAlternativeTitle);
			searchHolder.subtitle.setVisibility(View.GONE);
		} else {
			if((searchItem.mAlternativeTitle != null)&&(searchItem.mAlternativeTitle.length() > 0)) {
                searchHolder.title.setText(searchItem.mAlternativeTitle);

				if((searchItem.mTitile != null)&&(searchItem.mTitile.length() > 0)) {
					String tmp = searchItem.mTitile;
                    // The addition is appended with no separator; for example, "Cafe" plus "
                    // (centre)" gives "Cafe (centre)".
                    if (searchItem.mTitleAddition != null) {
                        tmp = tmp + searchItem.mTitleAddition;
                    }

                    searchHolder.subtitle.setText(tmp);
                    searchHolder.subtitle.setVisibility(View.VISIBLE);
				} else {
                    searchHolder.subtitle.setVisibility(View.GONE);
				}
			} else {
                if((searchItem.mTitile != null)&&(searchItem.mTitile.length() > 0)) {
                    String tmp = searchItem.mTitile;
                    if (searchItem.mTitleAddition != null) {
                        tmp = tmp + searchItem.mTitleAddition;
                    }
                    searchHolder.title.setText(tmp);
                    searchHolder.subtitle.setVisibility(View.GONE);

                } else {
                    // An empty title is set explicitly so a recycled row doesn't show the previous
                    // item's title.
                    searchHolder.title.setText("");
                    searchHolder.subtitle.setVisibility(View.GONE);
                }
			}
		}
		
		searchHolder.desc.setText(searchItem.mDescription);
		searchHolder.street.setText(searchItem.mStreet);
		searchHolder.city.setText(searchItem.mCity);

		// The action strip is hidden only when the item has no action board flag and no nonempty
		// action board URL; either one shows it.
		if((searchItem.mHasActionBoard == false)&&((searchItem.mActoionBoardUrl == null)||(searchItem.mActoionBoardUrl.length()<=0)))
			convertView.findViewById(R.id.detail_akce_strip).setVisibility(View.GONE);
		else
			convertView.findViewById(R.id.detail_akce_strip).setVisibility(View.VISIBLE);
		
        ImageView placeholderTextView = (ImageView) convertView.findViewById(R.id.search_item_placeholder_char);
        // Hidden first, so only the no-image branch shows the placeholder on a recycled row.
        placeholderTextView.setVisibility(View.GONE);
		if((searchItem.mImageUrl != null)&&(searchItem.mImageUrl.length()> 0))
        {
            // Using ImageViewLoader
            searchHolder.image.setBackgroundColor(Color.rgb(234, 234, 234));
            mImageViewLoader.loadImageAtUrl(searchItem.mImageUrl, searchHolder.image, 0);
            placeholderTextView.setVisibility(View.GONE);
            searchHolder.image.setVisibility(View.VISIBLE);
        }
		else
		{
            // Placeholder background color and placeholder character
            searchHolder.image.setBackgroundColor(Color.rgb(251, 202, 78));
            placeholderTextView.setVisibility(View.VISIBLE);
            searchHolder.image.setTag(null);
		}
        // A value of -1 marks an item without a rating and hides the bar; for example, 4 shows a
        // rating of 4.0.
        if(searchItem.mStars != -1) {
            searchHolder.ratingBar.setRating((float) searchItem.mStars);
            searchHolder.ratingBar.setVisibility(View.VISIBLE);
        } else {
            searchHolder.ratingBar.setVisibility(View.GONE);
        }
		
		return convertView;
	}

    private static class SearchViewHolder
    {
        TextView title;
        TextView subtitle;
        TextView desc;
        TextView street;
        TextView city;
        ImageView image;
        RatingBar ratingBar;
    }
}
