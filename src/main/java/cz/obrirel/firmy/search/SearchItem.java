/*
 * Turns one search-result struct into a flat record. Missing text keys mostly become "", except
 * title_addition and title_alternative, which stay null. id and stars default to 0. The image URL
 * comes from the first entry of photos_premise_url, looked up under the key chosen by PhotoSize. A
 * null struct yields null instead of an item.
 */
package cz.obrirel.firmy.search;

import cz.obrirel.anuc.AnucArray;
import cz.obrirel.anuc.AnucStruct;

public class SearchItem {
	
	public String mTitile;
	public String mTitleAddition;
	public String mDescription;
	public String mStreet;
	public String mHouseNumber;
	public String mCity;
	public String mZip;
	public String mActoionBoardUrl;
	public String mImageUrl;
	public double mStars;
	/**
	 * Neither this flag nor mIsPhoto is set by fromAnucStruc, so both keep their false defaults
	 * unless a caller sets them.
	 */
	public boolean mIsPaid = false;
	
	public boolean mIsPhoto = false;
		
	public int mId;
	public boolean mHasActionBoard;

    public String mAlternativeTitle;
    public boolean mUseTitleAlternative;


	/**
	 * Each constant's string is the key read inside a photo struct, so the size picks which URL
	 * variant ends up in mImageUrl.
	 */
	public enum PhotoSize {
		PS_HALF("half"), PS_CUSTOM("custom"), PS_FULL("full");

		PhotoSize(String size) {
			mSize = size;
		}

		private final String mSize;

		public String getSize() {
			return mSize;
		}
	}
	
	/**
	 * Delegates with PS_CUSTOM, so callers that pass no size get the "custom" URL.
	 */
	public static SearchItem fromAnucStruc(AnucStruct searchStruct) {
		return fromAnucStruc(searchStruct, PhotoSize.PS_CUSTOM);
	}
	
	public static SearchItem fromAnucStruc(AnucStruct searchStruct, PhotoSize ps) {
		SearchItem item = null;
		if (searchStruct != null) {			
			item = new SearchItem();
			item.mTitile = (searchStruct.containsKey("title") ? searchStruct.getString("title") : "");
            // These three reads use default-value getters, so an absent key gives null or false
            // rather than the "" used by the other text fields.
            item.mTitleAddition = searchStruct.getString("title_addition", null);
            item.mUseTitleAlternative = searchStruct.getBoolean("title_use_alternative", false);
            item.mAlternativeTitle = searchStruct.getString("title_alternative", null);
			
			item.mDescription = (searchStruct.containsKey("description") ? searchStruct.getString("description") : "");
			item.mStreet = (searchStruct.containsKey("addr_street") ? searchStruct.getString("addr_street") : "");
			item.mCity = (searchStruct.containsKey("addr_city") ? searchStruct.getString("addr_city") : "");
			item.mActoionBoardUrl = (searchStruct.containsKey("board_url") ? searchStruct.getString("board_url") : "");
			item.mHouseNumber = (searchStruct.containsKey("addr_house_num") ? searchStruct.getString("addr_house_num") : "");
			item.mZip = (searchStruct.containsKey("addr_zip") ? searchStruct.getString("addr_zip") : "");
			item.mHasActionBoard = (searchStruct.getBoolean("has_board", false));

			AnucArray urls = null;
			if (searchStruct.containsKey("photos_premise_url")) {
				urls = searchStruct.getArray("photos_premise_url");
			}
			// mImageUrl stays null when the array is absent or empty, or when its first element is
			// not a struct.
			if ((urls != null) && (urls .getLength() > 0)) {
				AnucStruct first = urls.getStruct(0);
				if (first != null) {
					// For example, PS_FULL reads the "full" entry of the first photo struct.
					item.mImageUrl = first.getString(ps.getSize());
				}
			}
			
			item.mId = (searchStruct.containsKey("id") ? searchStruct.getInt("id") : 0);
			item.mStars = (searchStruct.containsKey("stars") ?  searchStruct.getDouble("stars") : 0);
		}
		return item;
	}
}
