/*
 * Hosts a home screen whose one container, mainFragment, switches between a SuggestionFragment
 * (category and query suggestions) and a SearchFragment (results), driven by the search view in
 * the action bar. onCreate adds the suggestion list and reads the categories; mInitListener
 * refills them if the application finishes loading later. onCreateOptionsMenu wires the search
 * view to the fragment and the provider. Location fixes from AnuLocationManager arrive between
 * onStart and onStop; they update the provider and are reverse-geocoded by WhereAmITask into a
 * region name, unless the user picked a fixed place through LocationActivity. mState records how
 * the suggestion list was reached, so the back key can return to results.
 */
package cz.obrirel.firmy;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cz.telsavan.app.AnuActivity;
import cz.telsavan.location.AnuLocation;
import cz.telsavan.location.AnuLocationChangeListener;
import cz.telsavan.location.AnuLocationManager;
import cz.telsavan.search.SearchView;
import cz.telsavan.search.Suggestion;
import cz.obrirel.auth.SznAccount;
import cz.obrirel.auth.SznAccountListener;
import cz.obrirel.auth.SznAuthorizationUtils;
import cz.obrirel.firmy.analytics.FirmyStatsEvent;
import cz.obrirel.firmy.net.VersionResult;
import cz.obrirel.firmy.net.WebAnalyticsDefines;
import cz.obrirel.firmy.net.WhereAmITask;
import cz.obrirel.firmy.search.SearchItem;
import cz.obrirel.firmy.search.SuggestionProvider;
import cz.obrirel.stats.Connectivity;
import cz.obrirel.stats.StatsEvent;
import cz.obrirel.stats.SznStats;

import java.util.HashMap;
import java.util.List;

public class HomePageActivity extends AnuActivity implements SearchView.OnQueryTextListener,
		SearchView.OnSuggestionListener, SearchView.OnVisibilityChangeListener {

	/**
	 * Request code for LocationActivity; onActivityResult acts only on results carrying this code.
	 */
	public static final int REQUEST_CHANGE_LOCATION = 256;

	private static Context mContext = null;

	private FragmentManager mFragmentManager;
	private SearchView mSearchView = null;

	private SuggestionFragment mSuggestionFragment;
	private SearchFragment mSearchFragment;

	/**
	 * HPS_SUGGESTION is the plain start list and HPS_SEARCH means results are shown.
	 * HPS_SUGGESTION_FROM_SEARCH means the list was opened by focusing the search input over
	 * results, so back returns to them.
	 */
	private HomePageState mState;

	private List<Suggestion> mCategories;
	private SuggestionProvider mSuggestionProvider;

	private AnuLocationManager mLocationManager;
	/**
	 * Latest accepted position, from a device fix or from LocationActivity. It is null until the
	 * first fix, and is then passed to the provider, the search fragment and LocationActivity.
	 */
	private AnuLocation mCurrentGpsLocation = null;
	/**
	 * Display name of the current region, kept until a locality is resolved or chosen.
	 */
	private String mRegionName = "Celá ČR";
	private LocationChangeListener mLocationListener = new LocationChangeListener();


	public static final String PREFERENCES_CATEGORIES = "pref_categories";
	public static final String PREFERENCES_CAT_VERSION = "pref_version";
	public static final String PREFERENCES_CAT_UPDATE = "pref_update";	
	public static final String PREFERENCES = "Firmy_cz_preferences";

	public static final String PREFERENCES_ICON = "Firmy_cz_preferences_icon";
	public static final String PREFERENCES_ICON_NAME = "pref_icon_name";
	public static final String PREFERENCES_ICON_URL = "pref_icon_url";
	public static final String PREFERENCES_ICON_HASH = "pref_icon_hash";


	private VersionResult mVersionResult;
	/**
	 * Region from the last successful reverse-geocode, sent with the homepage stats event; it
	 * stays "unknown" until then.
	 */
	private String mRegion = "unknown";

	private static String SZN_SERVICE_ID = "firmy";

	/**
	 * True while the position follows device fixes. It becomes false once LocationActivity returns
	 * refresh=false, which stops both new fixes and late geocoding results from overriding the
	 * chosen place.
	 */
	private boolean mRefreshableLocation = true;

	private Connectivity mConnectivity = null;

	/**
	 * Guards the homepage stats event so it is logged once per activity instance.
	 */
	private boolean mGpsStatsSend = false;

	/**
	 * On a first start the categories arrive after onCreate; they are then handed on as onCreate
	 * and onCreateOptionsMenu hand them, and the list shows them, or the typed query's suggestions.
	 */
	private FirmyApplication.OnInitApplicationListener mInitListener = new FirmyApplication.OnInitApplicationListener() {
		@Override
		public void onInitApplicationFinish() {
			mCategories = ((FirmyApplication) getApplication()).getCategories();
			mSuggestionFragment.setDefault(mCategories);
			mSuggestionProvider.setOfflineCategories(mCategories);
			if (mSuggestionFragment.getSuggestionAdapter() != null)
				mSuggestionFragment.getSuggestionAdapter().setIcons(((FirmyApplication) getApplication()).getIcons());
			// A typed query wins: the provider reruns it against the new categories. With an empty
			// query the list just shows the categories.
			if (mSearchView != null && mSearchView.getQuery().length() > 0)
				mSuggestionProvider.suggest(mSearchView.getQuery());
			else if (mSuggestionFragment.getSuggestionAdapter() != null)
				mSuggestionFragment.setSuggestions(mCategories);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Passing null means the framework restores no saved fragments, so the SuggestionFragment
		// added below is the only one placed in mainFragment on recreation.
		super.onCreate(null);
		
		setContentView(R.layout.homepage_layout);
		
		ConnectivityListener connectivityListener = new ConnectivityListener();
		mConnectivity = Connectivity.getInstance(this);
		mConnectivity.registerNetworkChangeListener(connectivityListener);
		
		mSuggestionFragment = new SuggestionFragment();
		mFragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = mFragmentManager.beginTransaction();

		transaction.add(R.id.mainFragment, mSuggestionFragment);
		transaction.commit();

		FirmyApplication application = ((FirmyApplication) getApplication());
		// Registered before the categories are read, so a load that finishes afterwards still
		// reaches mInitListener; onDestroy removes it.
		application.registerInitListener(mInitListener);
		mCategories = application.getCategories();
		mSuggestionProvider = new SuggestionProvider(this, SuggestionProvider.SuggestionProviderType.SPT_MAIN, null);
		// mCurrentGpsLocation is still null here; the provider gets a real position in
		// onBestMapLocationChanged or onActivityResult.
		mSuggestionProvider.setLocation(mCurrentGpsLocation);
		mState = HomePageState.HPS_SUGGESTION;
		mLocationManager = new AnuLocationManager(this);
		
		if (mSuggestionFragment != null) {
			mSuggestionFragment.setDefault(mCategories);
			// mRefreshableLocation is always true at this point in a new instance, so the header
			// starts with the current-position text.
			if (mRefreshableLocation) 
				mSuggestionFragment.setHeaderText(getString(R.string.actual_position_text));
			else
				mSuggestionFragment.setHeaderText(getString(R.string.selected_position_text));
		}
		
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			getSupportActionBar().setTitle(" "); // aby se nezobrazil nazev aplikace
			getSupportActionBar().setDisplayShowHomeEnabled(false);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.home_menu, menu);

		// The search view, its input and the location icon live inside the action view of the
		// menu_search item, so they exist only after this inflation, not in onCreate.
		LinearLayout ll = (LinearLayout) MenuItemCompat.getActionView(menu.findItem(R.id.menu_search));
		
		mSearchView = (SearchView) ll.findViewById(R.id.searchview);
		if (mSearchView != null) {
			mSearchView.setRequestFocusOnClear(false);
			mSearchView.setOnQueryTextListener(this);
			mSearchView.setSuggestOnEmptyQuery(true);
			// The connection may already be down when the menu is built; later changes arrive
			// through ConnectivityListener.
			if (mConnectivity != null && !mConnectivity.isConnected())			
				mSearchView.setInputEnabled(false, R.string.search_no_connection_hint);
		}

		ImageView i = (ImageView) ll.findViewById(R.id.show_location);

		// Without a stored account the account picker runs and AccountSelectionListener continues
		// the flow; with one, the premise screen opens at once.
		i.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SznAccount account = ((FirmyApplication) getApplication()).getAccount();
				if (account == null) {
					SznAuthorizationUtils.selectAccount(HomePageActivity.this, SZN_SERVICE_ID,
							new AccountSelectionListener());
				} else {
					startUserPremiseActivity();
				}
			}
		});

		mSearchView.setRespectSearchViewContext(false);
		if (mSuggestionFragment != null) {
			// A tapped suggestion carries its category id under "id" in its data bundle; 0 is
			// passed when the bundle or the key is absent.
			mSuggestionFragment.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
				@Override
				public void onSuggestionClick(String query, Suggestion s) {
					Bundle d = s.getData();
					int id = 0;
					if (d != null)
						id = d.getInt("id", 0);
					showSearchFragment(s.getTitle(), id, false);
				}
			});
			if (mSuggestionProvider != null)
				mSuggestionProvider.setOfflineCategories(mCategories);
			mSuggestionFragment.setSearchView(mSearchView, mSuggestionProvider, this);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mConnectivity != null)
			mConnectivity.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		if (mConnectivity != null)
			mConnectivity.onStart(this);
		
		// Updates and the listener are attached on each start and removed in onStop, so fixes
		// arrive only while the activity is visible.
		if (mLocationManager != null) {
			mLocationManager.onResume(this);
			mLocationManager.enableLocationUpdates();
			mLocationManager.addOnMapLocationChangeListener(mLocationListener);
		}

		// The stats session opened here is closed in onStop.
		SznStats.onStart(this, "YOUR_SZNSTATS_APP_KEY", null, WebAnalyticsDefines.getConfig());

	}

	@Override
	protected void onStop() {
		super.onStop();

		if (mConnectivity != null)
			mConnectivity.onStop(this);
		
		if (mLocationManager != null) {
			mLocationManager.disableLocationUpdates();
			mLocationManager.onPause();
			mLocationManager.removeOnMapLocationChangeListener(mLocationListener);
		}

		SznStats.onStop(this);
	}

	@Override
	protected void onDestroy() {
		((FirmyApplication) getApplication()).removeInitListener(mInitListener);
		super.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// show the keyboard when the search input has focus over the suggestion list
		if (mSearchView != null && mSearchView.getSearchInputView().hasFocus() && mFragmentManager != null && mFragmentManager.findFragmentById(R.id.mainFragment) instanceof SuggestionFragment) {
			// The keyboard request is posted to run 100 ms later instead of inside this focus
			// callback.
			mSearchView.postDelayed(new Runnable() {
                public void run() {
                    final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(mSearchView.findFocus(), InputMethodManager.SHOW_IMPLICIT);
                }
            }, 100);
		}
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mConnectivity != null) {
			mConnectivity.onResume();
		}		
	}

	private enum HomePageState {
		HPS_SUGGESTION, HPS_SEARCH, HPS_SUGGESTION_FROM_SEARCH
	}

	/**
	 * Only best-location changes are handled; the provider and position callbacks are ignored.
	 */
	private class LocationChangeListener implements AnuLocationChangeListener {

		@Override
		public void onMapLocationProviderEnabled(String provider) {

		}

		@Override
		public void onMapPositionResolved(String position) {

		}

		@Override
		public void onMapLocationProviderDisabled(String provider) {

		}

		@Override
		public void onBestMapLocationChanged(AnuLocation mapLocation) {
			// A fix is taken only while following the device, and only if it is the first one or
			// lies more than 50.0 from the stored one as measured by distanceTo. A fix 30 away is
			// dropped and starts no geocoding request.
			if (mRefreshableLocation  && 
				(mCurrentGpsLocation == null || mapLocation.distanceTo(mCurrentGpsLocation) > 50.0F)) {
				mCurrentGpsLocation = mapLocation;
				mSuggestionProvider.setLocation(mCurrentGpsLocation);
				getLocation(mapLocation);
			}
		}

	}

	public String getRegionName() {
		return mRegionName;
	}

	public AnuLocation getCurrentLocation() {
		return mCurrentGpsLocation;
	}

	/**
	 * Shows results in mainFragment, or returns the SearchFragment already there untouched. With
	 * animate false the fragment gets the query, category id, location and region, and the search
	 * input loses focus. With animate true, reached by back from the suggestion list, the kept
	 * mSearchFragment is shown with whatever query it had, which is why onBackPressed can pass a
	 * null query.
	 */
	private SearchFragment showSearchFragment(String query, int category_id, boolean animate) {
		SearchFragment frg = null;
		if (mFragmentManager.findFragmentById(R.id.mainFragment) instanceof SearchFragment) {
			frg = (SearchFragment) mFragmentManager.findFragmentById(R.id.mainFragment);
		} else {
			if (mSearchFragment == null)
				mSearchFragment = new SearchFragment();
			if (!animate) {
				mSearchFragment.setLocation(mCurrentGpsLocation);
				mSearchView.setQuery(query, true);
				mSearchFragment.setQuery(query, category_id);
				mSearchFragment.setRegion(mRegionName);
				if (mSearchView != null)
					mSearchView.clearSearchFocus();
			}
			mState = HomePageState.HPS_SEARCH;
			FragmentTransaction ft = mFragmentManager.beginTransaction();
			ft.replace(R.id.mainFragment, mSearchFragment);
			ft.commit();
			frg = mSearchFragment;
		}
		return frg;
	}

	/**
	 * Shows the suggestion list, or returns the one already in mainFragment. Any running
	 * suggestion in the search fragment is cancelled first. With animate true the list and the
	 * query are cleared and the state returns to HPS_SUGGESTION. With false the typed query is
	 * kept and the state becomes HPS_SUGGESTION_FROM_SEARCH, so back can return to results.
	 */
	private Fragment showSuggestionFragment(boolean animate) {
		SuggestionFragment frg = null;
		if (mFragmentManager.findFragmentById(R.id.mainFragment) instanceof SuggestionFragment) {
			frg = (SuggestionFragment) mFragmentManager.findFragmentById(R.id.mainFragment);
		} else {
			if (mSearchFragment != null) {
				mSearchFragment.cancelCurrentSuggestion();
			}
			// mSuggestionFragment is created in onCreate, so this runs only if it is null. The new
			// one is wired as in onCreateOptionsMenu, and a tap also copies the query into the
			// search view.
			if (mSuggestionFragment == null) {
				mSuggestionFragment = new SuggestionFragment();
				mSuggestionFragment.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
					@Override
					public void onSuggestionClick(String query, Suggestion suggestion) {
						if (mSearchView != null)
							mSearchView.setQuery(query, false);
						Bundle d = suggestion.getData();
						int id = 0;
						if (d != null)
							id = d.getInt("id", 0);
						showSearchFragment(suggestion.getTitle(), id, false);
					}
				});
				if (mSuggestionProvider != null)
					mSuggestionProvider.setOfflineCategories(mCategories);
				mSuggestionFragment.setSearchView(mSearchView, mSuggestionProvider, this);
			}
			if (mRefreshableLocation) 
				mSuggestionFragment.setHeaderText(getString(R.string.actual_position_text));
			else
				mSuggestionFragment.setHeaderText(getString(R.string.selected_position_text));

			if (animate) {
				mState = HomePageState.HPS_SUGGESTION;
				mSuggestionFragment.getSuggestionAdapter().clear();
				if (mSearchView != null)
					mSearchView.clearQuery();
			} else {
				mState = HomePageState.HPS_SUGGESTION_FROM_SEARCH;
				mSuggestionFragment.getSuggestionAdapter().clear();
				// The query is read before mSuggestionFragment.clear() and written back after it,
				// so the search view shows the same text afterwards.
				String q = "";
				if (mSearchView != null)
					q = mSearchView.getQuery();
				mSuggestionFragment.clear();
				if (mSearchView != null)
					mSearchView.setQuery(q, false);
			}
			FragmentTransaction ft = mFragmentManager.beginTransaction();
			ft.replace(R.id.mainFragment, mSuggestionFragment);
			ft.commit();
			frg = mSuggestionFragment;
		}
		return frg;
	}

	@Override
	public void onCollapsed() {

	}

	@Override
	public void onExpanded() {}

	/**
	 * Focusing the search input always brings up the suggestion list, keeping the typed query (the
	 * animate=false path).
	 */
	@Override
	public void onFocusObtained() {
		showSuggestionFragment(false);
	}

	@Override
	public void onFocusCleared() {
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// A free-text submission carries no category, hence id 0.
		showSearchFragment(query, 0, false);
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return true;
	}

	@Override
	public void onQueryTextFocusCleared() {
	}

	@Override
	public void onQueryCleared(boolean keyBack) {
		// Returns from results to the start list when the query is cleared. It does nothing only
		// if the view holds an empty query while the state is already HPS_SUGGESTION. With results
		// shown and state HPS_SEARCH, the condition holds and the list is reset.
		if ((mSearchView == null || mSearchView.getQuery().length() != 0 || mState != HomePageState.HPS_SUGGESTION)
				&& mFragmentManager.findFragmentById(R.id.mainFragment) instanceof SearchFragment) {
			showSuggestionFragment(true);
		}
	}

	@Override
	public void onSuggestionClick(String query, Suggestion suggestion) {

	}

	/**
	 * Opens the place picker with the current position and region name; its answer comes back to
	 * onActivityResult under REQUEST_CHANGE_LOCATION.
	 */
	public void startLocationActivity() {
		Bundle bundle = new Bundle();
		bundle.putParcelable("location", mCurrentGpsLocation);
		bundle.putString("name", mRegionName);
		
		Intent intent = new Intent(this, LocationActivity.class);
		intent.putExtras(bundle);
		startActivityForResult(intent, REQUEST_CHANGE_LOCATION);
	}

	/**
	 * Detaches in the same steps as onStop, then nulls the manager, after which onStart and onStop
	 * skip location handling.
	 */
	private void disableLocationManager() {
		if (mLocationManager != null) {
			mLocationManager.removeOnMapLocationChangeListener(mLocationListener);
			mLocationManager.disableLocationUpdates();
			mLocationManager.onPause();

			mLocationManager = null;
		}
	}

	/**
	 * Reverse-geocodes a fix through WhereAmITask. The request data holds a version entry, and the
	 * criteria pass longitude before latitude.
	 */
	private void getLocation(final AnuLocation location) {
		WhereAmITask task = new WhereAmITask();
	
		task.setOnGetLocalityListener(new WhereAmITask.OnGetLocalityListener() {
			@Override
			public void onGetLocalityNameSuccess(String localityName, String region, Location location1) {
				// A result that arrives after the user chose a fixed place is dropped, so it
				// cannot replace that place.
				if (!mRefreshableLocation)
					return;
				
				mRegion = region;
				mRegionName = localityName;
				// Stores the fix this request was made for, not the location1 returned by the
				// task.
				mCurrentGpsLocation = location;
				
				// The region label is pushed only when the suggestion list is on screen; the
				// SearchFragment gets mRegionName the next time showSearchFragment fills it.
				if (mFragmentManager.findFragmentById(R.id.mainFragment) instanceof SuggestionFragment)
					mSuggestionFragment.setRegion(mRegionName);
				
				// the homepage event is logged only once, after the first resolved locality
				if (!mGpsStatsSend) {
					mGpsStatsSend = true;
					StatsEvent event = FirmyStatsEvent.createPvHomepageStatsEvent(mRegion, mCurrentGpsLocation);
					SznStats.logEvent(event);
				}
				
			}
			@Override
			public void onGetLocalityNameFail() {
			
			}
		}); 
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("version", "1.0");
		
		Object[] criteria = new Object[] {location.getLongitude(), location.getLatitude()};
		
		task.executeMethod(data, criteria);
		
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);	
		switch(requestCode) {
		case REQUEST_CHANGE_LOCATION:
			if (resultCode == RESULT_OK) {
				// LocationActivity returns the chosen point as "position", a name as "name", and
				// whether to keep following the device as "refresh", which defaults to true when
				// absent.
				Location location1 = data.getParcelableExtra("position");
				
				// Built as an AnuLocation from latitude, longitude and accuracy. A missing
				// position skips the rest of this block, though the refresh flag is still applied.
				AnuLocation location = (location1 != null ? AnuLocation.createLocationFromWGS(location1.getLatitude(), location1.getLongitude(), location1.getAccuracy()) : null);
								
				boolean refresh = data.getBooleanExtra("refresh", true);
				
				mRefreshableLocation = refresh;
				
				if (location != null && location != mCurrentGpsLocation) {
					Location locationOld = mCurrentGpsLocation;
					mCurrentGpsLocation = location;
					mSuggestionProvider.setLocation(mCurrentGpsLocation);
					// Reruns suggestions around the new position, for the current query or for the
					// empty one.
					if (mSearchView != null) 
						mSuggestionProvider.suggest(mSearchView.getQuery());					
					else
						mSuggestionProvider.suggest("");
					String name = data.getStringExtra("name");
					String nameOld = mRegionName;
					mRegionName = name;
					// Whichever fragment is on screen is updated: results are searched again with
					// the new place, while the suggestion list gets the new region and header.
					if (mFragmentManager.findFragmentById(R.id.mainFragment) instanceof SearchFragment) {
						mSearchFragment.setLocation(mCurrentGpsLocation);
						mSearchFragment.setRegion(mRegionName);
						mSearchFragment.search();
					}
					if (mFragmentManager.findFragmentById(R.id.mainFragment) instanceof SuggestionFragment) {
						mSuggestionFragment.setRegion(mRegionName);						
						if (mRefreshableLocation) 
							mSuggestionFragment.setHeaderText(getString(R.string.actual_position_text));
						else
							mSuggestionFragment.setHeaderText(getString(R.string.selected_position_text));					
					}
										
					// Hides a progress view with this id if the layout has one.
					LinearLayout progressSearch = (LinearLayout) findViewById(R.id.locationSearchProgress);
					if (progressSearch != null ) 
						findViewById(R.id.locationSearchProgress).setVisibility(View.GONE);
					// Logs the change with the old and new region names and positions.
					StatsEvent event = FirmyStatsEvent.createPvHomepageRegionChangedStatsEvent(nameOld, name, locationOld, mCurrentGpsLocation);
					SznStats.logEvent(event);
				}							
			}
			break;
		}
	}	

	/**
	 * Opens the company detail for the item's id, passing comeFrom through.
	 */
	public void showDetail(SearchItem si, String comeFrom) {
		Bundle bundle = new Bundle();
		bundle.putInt("id", si.mId);
		bundle.putString("comeFrom", comeFrom);
					
		Intent intent = new Intent(this, CompanyDetailActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		
		// Back walks the screens: results go to a cleared start list, a suggestion list opened
		// over results returns to them, and only from other states does back leave the activity.
		if (mFragmentManager.findFragmentById(R.id.mainFragment) instanceof SearchFragment) {
			mSearchView.getSearchInputView().clearFocus(); 
			showSuggestionFragment(true);
		}
		else if (mFragmentManager.findFragmentById(R.id.mainFragment) instanceof SuggestionFragment && mState == HomePageState.HPS_SUGGESTION_FROM_SEARCH) {
			showSearchFragment(null, 0, true);
		} else {
			super.onBackPressed();
		}
	}

	private class ConnectivityListener implements Connectivity.OnNetworkChangedListener {
		
		@Override
		public void onNetworkTypeChanged(int networkType) {
			
		}
		
		@Override
		public void onPhoneCellLocationChanged(int cId, int lac) {
		}
		
		@Override
		public void onDataConnectionChange(Connectivity.ConnectionType type) {
	
			// A connection of type none disables the input with a no-connection hint; any other
			// type re-enables it with the normal hint.
			if (mSearchView != null) 
				if (type == Connectivity.ConnectionType.none)
					mSearchView.setInputEnabled(false, R.string.search_no_connection_hint);	
				else
					mSearchView.setInputEnabled(true, R.string.search_hint);						
		}
		
	}
		
	@Override
	public void onBackKeyClear() {
		
	}

	public void startAboutActivity() {
		
		Intent intent = new Intent(this, AboutActivity.class);
		
		startActivity(intent);
		
	}
	
	// posila se jen SznAccount
	private void onAccountObtained(SznAccount account) {
		// Saves the account on the application, then opens the premise screen.
		FirmyApplication application = ((FirmyApplication) getApplication());

		application.saveAccount(account);

		startUserPremiseActivity();
	}

	private void startUserPremiseActivity() {
		Intent intent = new Intent(this, UserPremiseActivity.class);
		startActivity(intent);
		// A login-clicked event is logged each time the premise screen opens, whether from the
		// icon click or after account selection.
		StatsEvent event = FirmyStatsEvent.createELoginClicked();
		SznStats.logEvent(event);
	}

	private class AccountSelectionListener implements SznAccountListener {

		@Override
		public void onAccountSelected(SznAccount account) {
			AccountManager am = AccountManager.get(HomePageActivity.this);

			// A stored password means the account can be used directly. Otherwise logInAccount
			// runs with this same listener, and onAccountLoggedIn finishes the flow.
			String passwd = am.getPassword(account);
			if (passwd != null) {
				onAccountObtained(account);
			} else {
				SznAuthorizationUtils.logInAccount(HomePageActivity.this, account,
						"firmy", this, 0);
			}
		}

		@Override
		public void onAccountCreated(SznAccount account) {
			onAccountObtained(account);

		}

		@Override
		public void onCancel() {

		}

		@Override
		public void onAccountLoggedIn(SznAccount account) {
			onAccountObtained(account);
		}

	}


	
}
