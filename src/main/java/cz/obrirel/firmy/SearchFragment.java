/*
 * Paged company search list that shows results for the current query, region and optional
 * location, with a region header and a "next results" footer. setQuery and setRegion clear the
 * cached results, so the next onCreateView starts a fresh search. search(query, newSearch) cancels
 * the previous task, builds the request and, on success, appends items to both mSearchResult and
 * the adapter, advancing mSearchOffset for the next page. Each result page also produces a stats
 * event and a JSON description of the search (mComeFrom) that is handed to the detail screen on
 * item click. Scrolling to rest logs which result ids are visible.
 */
package cz.obrirel.firmy;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cz.telsavan.location.AnuLocation;
import cz.obrirel.anuc.AnucArray;
import cz.obrirel.anuc.AnucStruct;
import cz.obrirel.firmy.analytics.FirmyStatsEvent;
import cz.obrirel.firmy.net.SearchCompanyTask;
import cz.obrirel.firmy.search.SearchCompanyAdapter;
import cz.obrirel.firmy.search.SearchItem;
import cz.obrirel.stats.StatsEvent;
import cz.obrirel.stats.SznStats;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFragment extends Fragment {

	/**
	 * Page size for every request; a cached list shorter than this is treated as having no further
	 * pages.
	 */
	private final static int SEARCH_RESULT_COUNT = 10;
	private View mMainLayout;
	private ListView mListView;
	private SearchCompanyAdapter mAdapter = null;
	private Context mContext;
	private View mFoorerView = null;
	private LayoutInflater mInflater;
	private int mSearchOffset = 0;
	private AnuLocation mLocation = null;
	private int mFirstVisibleItem;
	private int mVisibleItemsCount;
	private String mQuery = "";
	private int mPremiseId= 0;
	private String mPreviousQuery = "";
	private View mNextResultLabel = null;
	private View mNextResultProgress = null;
	private boolean mNextResultLoading = false;
	private TextView mRegionTextView = null;
	private String mRegion;
	private List<SearchItem> mSearchResult = new ArrayList<SearchItem>();
	/**
	 * Weak so that keeping a handle for cancellation does not hold a finished task in memory.
	 */
	private WeakReference<SearchCompanyTask> mLastSearchTask;
	private boolean mLocationFromQuery = false;
	private boolean mHeaderViewShown = false;
	private String mComeFrom;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mLocationFromQuery = false;
		mHeaderViewShown = false;
		mInflater = inflater;
		mMainLayout = (ViewGroup) inflater.inflate(R.layout.search_layout, null);
		mListView = (ListView)mMainLayout.findViewById(R.id.search_list);
		mContext = mMainLayout.getContext();
		// Empty cache means a new search; otherwise the existing adapter is reused and only the
		// footer and progress overlay are restored.
		if(mSearchResult.size() == 0){
			search(mQuery, true);
		} else {
			// Fewer than a full page of 10 cached items means nothing more to load, so no footer
			// is offered.
			if(mSearchResult.size() < SEARCH_RESULT_COUNT){
				removeFooterView();
			} else {
				generateFooterView();
			}
			progressHide();
		}
		
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Object item = parent.getItemAtPosition(position);
				// The instanceof check skips header and footer rows, which are not SearchItem
				// objects.
				if(item instanceof SearchItem){
					HomePageActivity activity = (HomePageActivity)getActivity();
					SearchItem company = (SearchItem)item;
					activity.showDetail(company, mComeFrom);
				}
			}
		});
				
		if(mSearchResult.size() > 0 && mLocationFromQuery == false){
			generateHeaderView(mRegion);
			mHeaderViewShown = true;
		}
		
		mListView.setAdapter(mAdapter);

		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if(mVisibleItemsCount > 0){
					// Logs only when scrolling stops and the visible window does not reach the
					// list end; e.g. first 3, 5 visible, 12 rows logs positions 3 to 7.
					if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && ((mFirstVisibleItem + mVisibleItemsCount ) < mListView.getCount()) ) {
						JSONArray ids = new JSONArray();
						for(int i = mFirstVisibleItem; i < mFirstVisibleItem + mVisibleItemsCount; i++ ){
							Object obj = mListView.getItemAtPosition(i);
							if(obj instanceof SearchItem){
								SearchItem item = (SearchItem)obj;
								ids.put(item.mId);
							}
						}
						if(ids.length() > 0){
							StatsEvent event = FirmyStatsEvent.createEInViewPort("visibility", ids);
							SznStats.logEvent(event);
						}
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Only records the window; the logging itself waits for onScrollStateChanged so a
				// fling is not logged on every frame.
				mFirstVisibleItem = firstVisibleItem;
				mVisibleItemsCount = visibleItemCount;
			}
		});
		return mMainLayout;
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Used by the retry button: clears the list, shows the overlay spinner, hides the error
	 * message, then restarts from offset 0 with the current query.
	 */
	public void search() {
		mListView.setAdapter(null);
		mMainLayout.findViewById(R.id.overlayProgressBar).setVisibility(View.VISIBLE);
		mMainLayout.findViewById(R.id.overlayProgressMessage_layout).setVisibility(View.GONE);
		final String query = mQuery;
		search(query , true);
	}

	/**
	 * newSearch true resets paging and the adapter; false loads the next page at mSearchOffset and
	 * shows the footer spinner instead of the overlay.
	 */
	private void search(final String query, final boolean newSearch) {
		if(query != null){
			
			// Cancels the previous request first so an older response cannot append to the list
			// after a newer search started.
			cancelCurrentSuggestion();
		
			if(newSearch){
				mSearchOffset = 0;
				removeFooterView();
				mListView.setAdapter(null);
				mAdapter = null;
			} else {
				// The flag guards against starting the footer spinner twice when the footer is
				// tapped again during loading.
				if(mNextResultLoading == false){
					mNextResultLoading = true;
					showNextResultProgress();
				}
			}
			
			SearchCompanyTask searchLocationTask = new SearchCompanyTask(SEARCH_RESULT_COUNT);
			
			searchLocationTask.setOnSearchCompanyListener(new SearchCompanyTask.OnSearchCompanyListener() {
				@Override
				public void onSearchCompanyFail() {
					
					// A failed first page shows a retry alert, while a failed next page only
					// restores the footer label so earlier results stay visible.
					if(newSearch){
						showAllert(getString(R.string.txt_search_fail), true);
					} else {
						if(mNextResultLoading == true){
							mNextResultLoading = false;
							hideNextResultProgress();
						}
					}
				}

				@Override
				public void onSearchCompanySuccess(List<SearchItem> items ,AnucStruct rawRes, int totalMatches, boolean disableNextResult) {

					boolean showNoResultsAlert = items == null || items.size() == 0;
					// Only a first page with no items shows the no-results message, without a
					// retry button.
					if(newSearch && showNoResultsAlert){
						showAllert(getString(R.string.txt_search_no_result), false);
					} else {

						for(SearchItem item : items){
							mSearchResult.add(item);
						}
						// The offset grows by the items actually received, so the next page
						// request starts right after them.
						mSearchOffset  += items.size();
						
						AnucStruct location = rawRes.getStruct("location",null);
						if(location != null){
							// A "gps" key in the response location marks a location taken from the
							// query, in which case no region header is added.
							mLocationFromQuery = location.containsKey("gps");
						} else {
							mLocationFromQuery = false;
						}
						
						if(mLocationFromQuery == false && mHeaderViewShown == false){
							generateHeaderView(mRegion);
							mHeaderViewShown = true;
						}

						// The server decides when paging ends; otherwise a footer is created only
						// if none exists, avoiding duplicate footers.
						if(disableNextResult){
							removeFooterView();
						} else if (mFoorerView == null){
							generateFooterView();	
						}

						int startIndex = 0;
						if(mAdapter == null){
							mAdapter = new SearchCompanyAdapter(mContext, 0, items);
							mListView.setAdapter(mAdapter);
						} else {
							// startIndex becomes the absolute list position of the first new item,
							// e.g. 10 existing items give positions 10 to 19 for the next page.
							startIndex = mAdapter.getCount();
							for(int i = 0; i < items.size(); i++){
								mAdapter.add(items.get(i));
							}
							mAdapter.notifyDataSetChanged();
						}

						String premises = "[";

						for(int i = 0; i < items.size(); i++){
							SearchItem item = items.get(i);
							premises +=	String.format("{\"id\":%d,\"position\":%d,\"isPaid\":%b,\"isPhoto\":%b}",item.mId, startIndex, item.mIsPaid, item.mIsPhoto);
							if(i + 1 < items.size()){
								premises += ",";
							}
							startIndex++;
						}
						premises += "]";

						if(newSearch){
							progressHide();
						} else {
							if(mNextResultLoading == true){
								mNextResultLoading = false;
								hideNextResultProgress();
							}
						}

						int page;
						// Page number is the offset divided by 10, rounded up: offset 20 gives
						// page 2, offset 25 gives page 3.
						if(mSearchOffset % 10 == 0){
							page = mSearchOffset / 10;
						} else {
							page = mSearchOffset / 10 + 1;
						}

						String locationStr = "{}";
						if(mLocation != null){
							// Locale.US keeps the decimal point a dot so the string parses as
							// JSON; x carries latitude and y longitude.
							locationStr = String.format(Locale.US, "{\"type\":\"gps\",\"x\":%f,\"y\":%f}",mLocation.getLatitude(),mLocation.getLongitude());
						}

						String categoryStr = "[";
						AnucArray categories = rawRes.getArray("category", null);
						if(categories != null && categories.getLength() > 0){

							for(int i = 0; i < categories.getLength(); i++ ){
								AnucStruct category = categories.getStruct(i, null);
								if(category != null){
									// Categories with a missing or zero id are left out of the
									// list.
									long id = category.getInt("id",0);
									if(id != 0){
										categoryStr += String.valueOf(id);
										if(i + 1 < categories.getLength()){
											categoryStr += ",";
										}	
									}
								}
							}
						}
						categoryStr += "]";

						// {"state":"search","query":"kadeřník","category":[15000088],"locality":{"type":"gps","x":49.221000,"y":16.598188},"filters":null}
						mComeFrom = String.format("{\"state\":\"search\",\"query\":%s,\"category\":%s,\"locality\":%s,\"filters\":null}",JSONObject.quote(query),categoryStr,locationStr);

						JSONArray categoryJSONString = null;
						JSONObject lovalityJSONString = null;
						JSONArray premisesJSONString = null;
						try {
							categoryJSONString = new JSONArray(categoryStr);
							lovalityJSONString = new JSONObject(locationStr);
							premisesJSONString = new JSONArray(premises);
							
							
						} catch (JSONException e) {
							// On a parse failure the remaining values stay null and the stats
							// event is still logged with them.
							e.printStackTrace();
						}
						
						// A premise id of 1 marks a quick-link search, and ids above 1 name a
						// premise requested first, also sent as firstPremise.
						boolean isFromQuickLinks = (mPremiseId == 1);
						
						StatsEvent event = FirmyStatsEvent.createPvSearchResultPageStatsEvent("search",categoryJSONString,lovalityJSONString,mQuery,mPreviousQuery,mRegion,totalMatches,page,isFromQuickLinks,(mPremiseId > 1),premisesJSONString);
						
						SznStats.logEvent(event);
							
						
					}
				}
			});

			HashMap<String, Object> version = new HashMap<String, Object>();
			version.put("version", "1.0");
			HashMap<String, Object> optionals = new HashMap<String, Object>();
			if(mLocation != null){
				optionals.put("latitude", mLocation.getLatitude());
				optionals.put("longitude", mLocation.getLongitude());
			}
			
			Display display = getActivity().getWindowManager().getDefaultDisplay();
			
		    Point size = new Point();
		    size.x = display.getWidth();
		    size.y = display.getHeight();
		    
		    // Image width follows the result column: full screen width below 650 px, otherwise two
		    // thirds; e.g. 1080 px gives 720 minus an 18 dp margin.
		    int containerWidth = size.x < 650 ? size.x : size.x / 3 * 2;
		    int width =  containerWidth - dpToPx(18);
		    int height = dpToPx(170);
		    
		    HashMap<String, Object> customImageSize = new HashMap<String,Object>();
		    customImageSize.put("width", width);
		    customImageSize.put("height", height);
			
		    optionals.put("customImageSize", customImageSize);
		    
			if(mPremiseId > 1){
				optionals.put("firstPremise",mPremiseId);
			}
			
			searchLocationTask.executeMethod(version, query, mSearchOffset, SEARCH_RESULT_COUNT, optionals);
			// Stored only after execution so cancelCurrentSuggestion always targets the latest
			// started request.
			mLastSearchTask = new WeakReference<SearchCompanyTask>(searchLocationTask);
		}
	}
	
	private void removeFooterView(){
		if(mListView != null && mFoorerView != null){
			mListView.removeFooterView(mFoorerView);
			// Nulling the field lets a later success create a fresh footer through the mFoorerView
			// == null check.
			mFoorerView = null;
		}
	}
	
	private void progressHide() {
		mMainLayout.findViewById(R.id.overlayProgressBar).setVisibility(View.GONE);
	}
	
	/**
	 * Replaces the overlay spinner with a message; tryAgain shows a retry button that reruns
	 * search() from the first page.
	 */
	private void showAllert(String msg, boolean tryAgain) {
		mMainLayout.findViewById(R.id.overlayProgressBar).setVisibility(View.GONE);
		mMainLayout.findViewById(R.id.overlayProgressMessage_layout).setVisibility(View.VISIBLE);
		
		TextView message = (TextView)mMainLayout.findViewById(R.id.overlayProgressMessage);
		message.setText(msg);
		if(tryAgain){
			mMainLayout.findViewById(R.id.overlayProgressRetry).setVisibility(View.VISIBLE);
		mMainLayout.findViewById(R.id.overlayProgressRetry).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				search();
			}
		});
		} else {
			mMainLayout.findViewById(R.id.overlayProgressRetry).setVisibility(View.GONE);
		}
	}
	
	public void setQuery(String query, int premiseId){
		// The old query is kept as the previous query for the search stats event.
		mPreviousQuery = mQuery;
		mPremiseId = premiseId;
		mQuery= query;
		// Clearing the cache makes the next onCreateView start a new search instead of showing
		// stale results.
		if(mSearchResult.size() > 0){
			mSearchResult.clear();
		}		
	}

	public void setRegion(String city){
		mRegion= city;
		if(mSearchResult.size() > 0){
			mSearchResult.clear();
		}
		// The text view exists only after a header was generated; before that the region is shown
		// when the header is built.
		if(mRegionTextView != null){
			mRegionTextView.setText(city);
		}
	}

	public void setLocation(AnuLocation location){
		this.mLocation = location;
	}

	private void generateFooterView(){
		mFoorerView = (ViewGroup) mInflater.inflate(R.layout.search_list_footer, null);
		mListView.addFooterView(mFoorerView);

		mNextResultProgress=( ProgressBar)mFoorerView.findViewById(R.id.nextSearchResult_progress);
		mNextResultLabel = (TextView)mFoorerView.findViewById(R.id.nextSearchResult);

		mFoorerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each footer tap loads the page after mSearchOffset for the current query.
				search(mQuery,false);
			}
		});
	}
	
	private void generateHeaderView(String label){
		if(mInflater != null){
			ViewGroup headerView = (ViewGroup) mInflater.inflate(R.layout.search_list_header, null);
			headerView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					HomePageActivity activity = (HomePageActivity)getActivity();
					activity.startLocationActivity();
				}
			});
			// The adapter is cleared before adding the header because older ListView versions
			// accept headers only while no adapter is set. It is set again after the header is added.
			boolean hadAdapter = mListView.getAdapter() != null;
			if(hadAdapter){
				mListView.setAdapter(null);
			}
			// The header is added as not selectable, so clicks reach only its own listener and not
			// the list's item click listener.
			mListView.addHeaderView(headerView, null, false);
			if(hadAdapter){
				mListView.setAdapter(mAdapter);
			}
			mRegionTextView = (TextView) headerView.findViewById(R.id.search_header_location);
			mRegionTextView.setText(label);
		}
	}

	/**
	 * Swaps the footer label for a spinner; it does nothing when no footer has been generated.
	 */
	private void showNextResultProgress() {
		
		if(mNextResultProgress != null && mNextResultLabel != null){
			mNextResultLabel.setVisibility(View.GONE);
			mNextResultProgress.setVisibility(View.VISIBLE);
		}
	}
	
	private void hideNextResultProgress() {
		
		if(mNextResultProgress != null && mNextResultLabel != null){
			mNextResultProgress.setVisibility(View.GONE);
			mNextResultLabel.setVisibility(View.VISIBLE);
		}
	}
	
	public int dpToPx(int dp)
	{
	    float density = getResources().getDisplayMetrics().density;
	    // Adds 0.5 before truncating to round to the nearest pixel, e.g. 18 dp at density 0.75
	    // gives 13.5 + 0.5 = 14.
	    int px = (int)(dp * density + 0.5f);
	    
	    DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
	    float scale = metrics.xdpi / (float)DisplayMetrics.DENSITY_DEFAULT;
        return px;
	}
	/**
	 * Synchronized, and it does nothing if no search has started or the task is no longer
	 * reachable.
	 */
	public synchronized void cancelCurrentSuggestion(){
		if(mLastSearchTask != null){
			if(mLastSearchTask.get() != null){
				mLastSearchTask.get().cancel(true);
			}
		}
	}
}
