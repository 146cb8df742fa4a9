/*
 * Shows a list of locations to choose from: a fixed first entry at coordinates 0,0, then up to
 * five recently chosen places, newest first. The recent places are stored in private
 * SharedPreferences as one string of "name#lat#lon;" entries. A tap on any entry goes to
 * OnLastLocationClickListener with refresh false. saveLastLocations updates the in-memory list and
 * rewrites the stored string, but the views are not rebuilt, so a new place appears only on the
 * next onCreateView.
 */
package cz.obrirel.firmy;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.telsavan.location.AnuLocation;

import java.util.ArrayList;
import java.util.List;

public class LocationChangeFragment extends Fragment {

	public interface OnLastLocationClickListener {
		public void onLastLocationClick(String pName, AnuLocation pLocation, boolean pRefresh);
	}

	private class OnContanctItemClickListener implements View.OnClickListener {

		@Override
		public void onClick(View pView) {
			// Each entry's TextView carries its LocationItem as the tag, set in onCreateView. The
			// activity registers the listener in its onCreate.
			if(pView instanceof TextView) {
				LocationItem mItem = (LocationItem)pView.getTag();
				mOnLastLocalityClickListener.onLastLocationClick(mItem.mLocationName, mItem.mLocation, false);
			}
		}
	}

	public static final String PREFERENCES = "Firmy_cz_location_preferences";
	public static final String PREFERENCES_LAST_LOCATIONS = "last_locations_preferences";
	private List<LocationItem> mLocationItems = new ArrayList<LocationItem>();
	private OnContanctItemClickListener mOnClickListener = new OnContanctItemClickListener();
	private OnLastLocationClickListener mOnLastLocalityClickListener = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mView = inflater.inflate(R.layout.location_fragment_layout, container, false);
		LinearLayout mLastLocationsLayout = (LinearLayout) mView.findViewById(R.id.last_locations);
		// This entry is built in code each time and is never written to preferences.
		LocationItem mCR = new LocationItem("Celá ČR", 0, 0);
		View mCrItem = inflater.inflate(R.layout.location_item, null);
		TextView mTextView = (TextView) mCrItem.findViewById(R.id.location_address);
		mTextView.setText(mCR.mLocationName);
		mTextView.setOnClickListener(mOnClickListener);
		mTextView.setTag(mCR);
		mLastLocationsLayout.addView(mCrItem);
		// Loading into mLocationItems also fills the list that saveLastLocations later extends and
		// trims.
		loadLastLocations(mLocationItems);

		// Walks backwards so the most recently appended place is on top; for example, stored A;B;C
		// shows as C, B, A under the fixed entry.
		for (int i = mLocationItems.size(); i > 0; i--) {
			LocationItem mLocationItem = mLocationItems.get(i - 1);
			View mView1 = inflater.inflate(R.layout.location_item, null);
			TextView mLocationAddress = (TextView) mView1.findViewById(R.id.location_address);
			mLocationAddress.setText(mLocationItem.mLocationName);
			mLocationAddress.setOnClickListener(mOnClickListener);
			mLocationAddress.setTag(mLocationItem);
			mLastLocationsLayout.addView(mView1);
		}

		return mView;
	}

	public void loadLastLocations(List<LocationItem> pList) {
		String mLocationsString = getActivity().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(PREFERENCES_LAST_LOCATIONS, null);
		if(mLocationsString != null) {
			// String.split drops the trailing empty piece left by the final ";" that
			// saveLastLocations writes.
			String[] mArray = mLocationsString.split(";");
			for(String s : mArray){
				pList.add(LocationItem.createItem(s));
			}
		}
	}

	/**
	 * A null location is ignored. A name contained in any stored name counts as a duplicate, so
	 * "Praha" is not added when "Praha 5" is already stored.
	 */
	public void saveLastLocations(String pName, AnuLocation pLocationObject) {
		if(pLocationObject != null) {
			for(LocationItem item : mLocationItems){
				if(item.mLocationName.contains(pName)){
					return;
				}
			}
			LocationItem mLocationItem = new LocationItem(pName, pLocationObject);

			// At five entries, index 0 (the oldest) is dropped before the new one is appended, so
			// at most five places are kept.
			if(mLocationItems.size() == 5) {
				mLocationItems.remove(0);
			}
			mLocationItems.add(mLocationItem);
			SharedPreferences mPrefences = getActivity().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
			StringBuilder mBuilder = new StringBuilder();
			for(LocationItem item : mLocationItems)
				mBuilder.append(item.toString()).append(";");
			// The whole list is rewritten on every save, and commit writes it synchronously.
			mPrefences.edit().putString(PREFERENCES_LAST_LOCATIONS, mBuilder.toString()).commit();

		}

	}

	public void setOnLastLocationClickListener(OnLastLocationClickListener pListener) {
		mOnLastLocalityClickListener = pListener;
	}
}
