/*
 * Runs the search.searchPremises call on a background thread and turns the reply into a page of
 * SearchItem objects. search fills the list from "premises" first, then tops it up from
 * "premisesExt" up to the page size given to the constructor. It also records the total match
 * count, the raw "result" struct and whether a further page exists. onPostExecute hands those
 * values to the listener, or reports failure when the list is null, so fields written in the
 * background are read only after the task ends.
 */
package cz.obrirel.firmy.net;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

import cz.obrirel.anuc.AnucArray;
import cz.obrirel.anuc.AnucClient;
import cz.obrirel.anuc.AnucConfig;
import cz.obrirel.anuc.AnucStruct;
import cz.obrirel.anuc.CallResult;
import cz.obrirel.firmy.search.SearchItem;

import java.util.ArrayList;
import java.util.List;

public class SearchCompanyTask extends AsyncTask<Object, Void, List<SearchItem>> {

	private String mQuery;

	private AnucStruct mData = null;
	private OnSearchCompanyListener mListener;
	private int mTotalCount = 0;
	private boolean mDisableNextPage = false;
	private int mPerPageCount;

	public SearchCompanyTask(int maxRepliesPerPage) {
		mPerPageCount = maxRepliesPerPage;
	}

	@Override
	protected List<SearchItem> doInBackground(Object... args) {
		if (isCancelled()) {
			return null;
		}

		return search(args);
	}

	/**
	 * The first five values passed to executeMethod become the call arguments in that order, so
	 * data must hold at least five entries.
	 */
	private List<SearchItem> search(Object... data) {
		AnucConfig config = getConfig();
		String method = getMethod();

		AnucClient client = new AnucClient(config);
		List<SearchItem> result = null;
		try {
			Object[] arg = new Object[] { data[0], data[1], data[2], data[3], data[4]};
			CallResult cresult = client.callAsResult(method, arg);	
			if (cresult.status == CallResult.CallResultStatus.ResultOk && cresult.data != null) {
				int status = cresult.data.getInt("status");
				if (status == 200) {
					// totalMatches defaults to 0 when absent.
					mTotalCount = cresult.data.getInt("totalMatches", 0);
					AnucStruct content = cresult.data.getStruct("result");
					mData = content;

					AnucArray dataArray = content.getArray("premises");
					AnucArray extArray = content.getArray("premisesExt");


					result = new ArrayList<SearchItem>();
					getSearchItem(dataArray, result);
					// Extended results only fill the gap: with 20 per page and 15 premises, left
					// is 5 and at most 5 items from premisesExt are added.
					if (dataArray.getLength() < mPerPageCount) {
						int left = mPerPageCount - dataArray.getLength();
						getSearchItem(extArray, result, left);
					}

					// The next page is disabled whenever the primary premises fall short of a full
					// page, however many extended items were added.
					if (dataArray.getLength() < mPerPageCount) {
						mDisableNextPage = true;
					}
				}		 
			}
		} catch (ClassCastException e) {

		}
		// Only a ClassCastException is caught. The method then returns null if it happened before
		// the list was created, or otherwise the items added so far.
		return result;
	}


	protected String getMethod() {
		return "search.searchPremises";
	}

	protected AnucConfig getConfig() {
		return AnucDefines.getAnucConfig();
	}

	@Override
	protected void onPostExecute(List<SearchItem> result) {
		// A cancelled task notifies nobody, not even of failure.
		if (isCancelled()) {
			return;
		}

		if (mListener != null) {
			if (result != null) {
				mListener.onSearchCompanySuccess(result, mData, mTotalCount, mDisableNextPage);
			} else {
				mListener.onSearchCompanyFail();
			}
		}
	}


	public interface OnSearchCompanyListener {
		public void onSearchCompanySuccess(List<SearchItem> result, AnucStruct data, int totalCount, boolean disableNextPage);

		public void onSearchCompanyFail();
	}

	public void setOnSearchCompanyListener(OnSearchCompanyListener listener) {
		this.mListener = listener;
	}

	@SuppressLint("NewApi") // checked in code
	public void executeMethod(Object... data) {
		// From API 11 the thread pool executor lets this search run alongside other tasks instead
		// of queueing behind them.
		if (Build.VERSION.SDK_INT >= 11) {
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
		} else {
			execute(data);
		}
	}

	private boolean getSearchItem(AnucArray items, List<SearchItem> result) {
		return getSearchItem(items, result, items.getLength());
	}

	/**
	 * Copies at most maxLength structs: with maxLength 5 and 3 items it stops at 3. A null items
	 * array adds nothing but still returns true; only a null result list gives false.
	 */
	private boolean getSearchItem(AnucArray items, List<SearchItem> result, int maxLength) {
		if (result != null) {

			if (items != null && items.getLength() < maxLength) {
				maxLength = items.getLength();
			}

			if (items != null) {
				for(int i=0; i< maxLength; i++) {
					AnucStruct pInfo = items.getStruct(i);
					if (pInfo != null) {

						SearchItem item = new SearchItem();

						// Absent text fields become empty strings, absent flags false, and absent
						// id and stars 0.
						item.mTitile = pInfo.containsKey("title") ? pInfo.getString("title") : "";
						item.mTitleAddition = pInfo.containsKey("title_addition") ? pInfo.getString("title_addition") : "";
						item.mUseTitleAlternative = pInfo.getBoolean("title_use_alternative", false);
						item.mAlternativeTitle = pInfo.containsKey("title_alternative") ? pInfo.getString("title_alternative") : "";

						item.mDescription = pInfo.containsKey("description") ? pInfo.getString("description") : "";
						item.mStreet = pInfo.containsKey("addr_street") ? pInfo.getString("addr_street") : "";
						item.mCity = pInfo.containsKey("addr_city") ? pInfo.getString("addr_city") : "";

						item.mActoionBoardUrl = pInfo.containsKey("board_url") ? pInfo.getString("board_url") : "";

						item.mHouseNumber = pInfo.containsKey("addr_house_num") ? pInfo.getString("addr_house_num") : "";
						item.mZip = pInfo.containsKey("addr_zip") ? pInfo.getString("addr_zip") : "";

						item.mIsPaid = pInfo.getBoolean("is_paid", false);

						AnucArray photos = pInfo.containsKey("photos_premise_url") ? pInfo.getArray("photos_premise_url") : null;
						if ((photos != null) && (photos.getLength() > 0)) {
							item.mIsPhoto = true;
							// Only the first photo's "custom" URL is kept; mIsPhoto is set even
							// when that first entry is not a struct.
							AnucStruct photo = photos.getStruct(0);
							if (photo != null)
								item.mImageUrl = photo.getString("custom");
						}

						item.mId = pInfo.containsKey("id") ? pInfo.getInt("id") : 0;

						item.mStars = pInfo.containsKey("stars") ? pInfo.getDouble("stars") : 0;
						result.add(item);
					}
				}
			}
			return true;
		}

		return false;
	}
}
