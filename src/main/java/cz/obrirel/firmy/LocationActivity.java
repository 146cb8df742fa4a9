/*
 * Lets the user pick a search region and returns it to the calling activity through a result
 * Intent holding "position", "name" and "refresh" extras. The choice can come from three places,
 * and all of them end in sendResult. The first is the current fix, which is reverse-geocoded by
 * WhereAmITask and shown in the address row. The second is a region suggestion from the action-bar
 * SearchView, and the third is an entry in LocationChangeFragment. Location updates run from
 * onResume to onPause through an AnuLocationManager that is dropped on pause and rebuilt on
 * resume.
 */
package cz.obrirel.firmy;

import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import cz.telsavan.app.AnuActivity;
import cz.telsavan.location.AnuLocation;
import cz.telsavan.location.AnuLocationChangeListener;
import cz.telsavan.location.AnuLocationManager;
import cz.telsavan.search.SearchView;
import cz.telsavan.search.Suggestion;
import cz.obrirel.firmy.analytics.FirmyStatsEvent;
import cz.obrirel.firmy.net.WebAnalyticsDefines;
import cz.obrirel.firmy.net.WhereAmITask;
import cz.obrirel.firmy.search.RegionSuggestionAdapter;
import cz.obrirel.firmy.search.SuggestionProvider;
import cz.obrirel.stats.StatsEvent;
import cz.obrirel.stats.SznStats;

import java.util.HashMap;
import java.util.LinkedList;

public class LocationActivity extends AnuActivity implements SearchView.OnQueryTextListener, SearchView.OnSuggestionListener {

	private AnuLocation mLocation = null;
	private TextView mLocationAddress;
	private AnuLocationManager mLocationManager = null;
	private OnGpsLocationChangeListener mLocationListener = null;
	private SearchView mSearchView = null;
	private RegionSuggestionAdapter mSuggestionAdapter;
	private FirmySuggestionFragmentHelper mSuggestionFragmetHelper;
	private SuggestionProvider mSuggestionProvider;
	private LocationChangeFragment mLocationFragment = null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Passing null instead of savedInstanceState means the superclass restores no saved state,
		// so the fragment and views are always built fresh from the layout.
		super.onCreate(null);
		setContentView(R.layout.location_layout);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setIcon(R.drawable.ic_launcher);

		// The fragment is declared in the layout, so it exists only after setContentView. Its
		// click listener has to be set here, before any entry can be tapped.
		mLocationFragment = (LocationChangeFragment) getSupportFragmentManager().findFragmentById(R.id.mainLocationFragment);
		mLocationFragment.setOnLastLocationClickListener(new LastLocationClickListener());
		mSuggestionAdapter = new RegionSuggestionAdapter(this, 0, new LinkedList<Suggestion>());
		// The region provider is given the home screen's location once, here. Later fixes are not
		// passed to it.
		mSuggestionProvider = new SuggestionProvider(this, SuggestionProvider.SuggestionProviderType.SPT_REGION, "Tak tohle místo opravdu nemůžeme najít. Zkuste najít jiné.");
		// The caller may pass its own position as the "location" extra. Without it, the region
		// provider gets null.
		Location intentLocation = getIntent().getParcelableExtra("location");
		mSuggestionProvider.setLocation(intentLocation != null ? AnuLocation.createLocationFromWGS(intentLocation.getLatitude(), intentLocation.getLongitude(), intentLocation.getAccuracy()) : null);
		mLocationAddress = (TextView) findViewById(R.id.location_address);
		mLocationManager = new AnuLocationManager(this);
		mLocationListener = new OnGpsLocationChangeListener();
		// Tapping the current-location row returns the geocoded fix with refresh true. It does
		// nothing until the first successful lookup has set mLocation.
		findViewById(R.id.location_change_layout).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (mLocation == null || mLocationAddress == null) {
					return;
				}

				Bundle mBundle = new Bundle();
				mBundle.putParcelable("position", mLocation);
				mBundle.putString("name", mLocationAddress.getText().toString());
				mBundle.putBoolean("refresh", true);
				sendResult(mBundle);
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			// Finishing without setResult leaves the result at RESULT_CANCELED, so the caller
			// receives no region.
			case (android.R.id.home):
				finish();
				result = true;
				break;
		}
		return result;
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.location_menu, menu);
		// The helper below is created here, so mSuggestionFragmetHelper stays null until the
		// options menu has been built, and onBackPressed checks for that.
		mSearchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.location_menu_search));
		if (mSearchView != null) {
			mSearchView.setRequestFocusOnClear(false);
			mSearchView.setOnQueryTextListener(this);
			mSearchView.setSuggestOnEmptyQuery(true);
		}
		if (mSearchView != null) {
			mSearchView.setHint(R.string.txt_location_search_hint);
			// IME_ACTION_NONE gives the keyboard no submit action; a submit that still arrives is
			// consumed by onQueryTextSubmit returning true.
			mSearchView.getSearchInputView().setImeOptions(EditorInfo.IME_ACTION_NONE);
		}

        mSuggestionFragmetHelper = new FirmySuggestionFragmentHelper(this, mSearchView, mSuggestionProvider, mSuggestionAdapter, R.id.mainLocationFragment);
        mSuggestionFragmetHelper.setFragmentLayout(R.layout.suggestion_location_layout, 0);
        mSuggestionFragmetHelper.setSuggestionListener(this);
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onQueryTextSubmit(String pQuery) {
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Input shorter than two characters clears the list; for example, "P" clears it, while
		// "Pr" leaves suggestions to the helper and provider.
		if(newText.length() < 2) {
			mSearchView.clearSuggestions();
		}

		return true;
	}

	@Override
	public void onSuggestionClick(String pQuery, Suggestion pSuggestion) {
		// The suggestion's own data Bundle becomes the result, with its title as "name" and
		// refresh false. If the suggestion has no data, nothing happens and the activity stays
		// open.
		Bundle mBundle = pSuggestion.getData();
		if (mBundle != null) {
			mBundle.putString("name", pSuggestion.getTitle());
			Location mLocationTmp = (Location) mBundle.getParcelable("position");
			// The result's "position" is a plain Location, so it is converted to AnuLocation
			// before being saved to the fragment's recent-places list.
			AnuLocation mLoc = mLocationTmp != null ? AnuLocation.createLocationFromWGS(mLocationTmp.getLatitude(), mLocationTmp.getLongitude(), mLocationTmp.getAccuracy()) : null;
			mLocationFragment.saveLastLocations(pSuggestion.getTitle(), mLoc);
			mBundle.putBoolean("refresh", false);
			sendResult(mBundle);
		}
	}

	/**
	 * Every selection path ends here. It returns RESULT_OK with the given extras and closes the
	 * activity.
	 */
	private void sendResult(Bundle pData) {
		Intent mIntent = new Intent();
		mIntent.putExtras(pData);
		setResult(RESULT_OK, mIntent);
		finish();
	}

	/**
	 * Passes fragment taps straight through to the result; the fragment always supplies refresh
	 * false.
	 */
	private class LastLocationClickListener implements LocationChangeFragment.OnLastLocationClickListener {

		@Override
		public void onLastLocationClick(String pName, AnuLocation pLocation, boolean pRefresh) {
			Bundle mBundle = new Bundle();
			mBundle.putParcelable("position", pLocation);
			mBundle.putString("name", pName);
			mBundle.putBoolean("refresh", pRefresh);
			sendResult(mBundle);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregisters the listener and stops updates before dropping the manager, so onResume
		// starts from a new instance.
		if (mLocationManager != null) {
			mLocationManager.removeOnMapLocationChangeListener(mLocationListener);
			mLocationManager.disableLocationUpdates();
			mLocationManager.onPause();
			mLocationManager = null;

		}

	}

	/**
	 * Recreates mLocationManager if a pause released it, then registers the listener. The page-view event is
	 * logged on every resume.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (mLocationManager == null) {
			mLocationManager = new AnuLocationManager(this);
		}
		mLocationManager.addOnMapLocationChangeListener(mLocationListener);
		mLocationManager.onResume(this);
		mLocationManager.enableLocationUpdates();
		//Spoustim Event pro statistiky
		StatsEvent mEvent = FirmyStatsEvent.createPvChangeRegionStatsEvent();
		SznStats.logEvent(mEvent);
	}
	
	private class OnGpsLocationChangeListener implements AnuLocationChangeListener {

		@Override
		public void onBestMapLocationChanged(AnuLocation pLocation) {
			// A new lookup starts when no address is known yet or the best fix has moved more than
			// 50 by distanceTo. mLocation changes only when a lookup succeeds, so every fix until
			// then starts another lookup.
			if (mLocation == null || pLocation.distanceTo(mLocation) > 50) {
				getLocation(pLocation);
			}
		}

		@Override
		public void onMapPositionResolved(String pAddress) {

		}

		@Override
		public void onMapLocationProviderEnabled(String pProvider) {

		}

		@Override
		public void onMapLocationProviderDisabled(String pProvider) {

		}
	}
	
	/**
	 * Reverse-geocodes one fix. On success it hides the progress view, shows the address row and
	 * stores the fix that was sent, not pResolvedLocation. On failure the progress view stays
	 * visible.
	 */
	private void getLocation(final AnuLocation pLocation) {
		WhereAmITask mTask = new WhereAmITask();
		mTask.setOnGetLocalityListener(new WhereAmITask.OnGetLocalityListener() {

			@Override
			public void onGetLocalityNameSuccess(String pName, String pRegion, Location pResolvedLocation) {
				findViewById(R.id.search_location_progress).setVisibility(View.GONE);
				findViewById(R.id.location_change_layout).setVisibility(View.VISIBLE);
				mLocationAddress.setText(pName);
				mLocation = pLocation;

			}

			@Override
			public void onGetLocalityNameFail() {

			}

		});
		HashMap<String, Object> mParams = new HashMap<String, Object>();
		mParams.put("version", "1.0");
		// WhereAmITask receives the coordinates as longitude first, then latitude.
		Object[] mLocationArray = new Object[2];
		mLocationArray[0] = pLocation.getLongitude();
		mLocationArray[1] = pLocation.getLatitude();
		mTask.executeMethod(mParams, mLocationArray);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Starts the statistics session, which onStop closes with SznStats.onStop.
		SznStats.onStart(this, "YOUR_STATS_SERVICE_ID", null, WebAnalyticsDefines.getConfig());
	}

	@Override
	protected void onStop() {
		super.onStop();
		// onPause normally releases the manager before this runs, so the null check usually skips
		// this block.
		if (mLocationManager != null) {
			mLocationManager.onPause();
			mLocationManager = null;
		}
		SznStats.onStop(this);
	}

	@Override
	public void onBackPressed() {
		// The first back press closes an open suggestion list and clears the query; a later press
		// leaves the activity.
		if (mSuggestionFragmetHelper != null && mSuggestionFragmetHelper.getSuggestionFragment() != null) {
			mSuggestionFragmetHelper.removeSuggestionFragment();
			mSearchView.setQuery("", true);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onQueryCleared(boolean pSearchInputIsEmpty) {

	}

	@Override
	public void onBackKeyClear() {

	}

	@Override
	public void onQueryTextFocusCleared() {

	}

}
