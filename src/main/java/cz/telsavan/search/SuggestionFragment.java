/*
 * Shows a list of search suggestions in a fragment while a SearchView is expanded or focused. The
 * nested helper listens to the SearchView's visibility and query events. To show the list it
 * builds a fragment with a fresh adapter, layout and listener, swaps it into the container and
 * adds it to the back stack, and collapsing or submitting pops it again. The fragment registers
 * its inner listener with the view's suggestion provider, so found suggestions refill the adapter,
 * and list clicks go with the current query to the external listener. Detaching closes the
 * SearchView and clears the helper's reference to the fragment.
 */
package cz.telsavan.search;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.LinkedList;
import java.util.List;

public class SuggestionFragment extends Fragment {

	private SuggestionFragmentHelper mHelper;
	private SearchView mSearchView;
	private View mMainLayout;
	private SimpleSuggestionAdapter mSuggestionAdapter;
	private ListView mListView;
	private OnSuggestionListener mInternalSuggestionListener = new OnSuggestionListener();
	private SearchView.OnSuggestionListener mExternalSuggestionListener;
	private int mSuggestionFragmentLayout = R.layout.fragment_suggestions;
	private int mSuggestionListViewId = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mMainLayout = inflater.inflate(mSuggestionFragmentLayout, null);

		// With the default layout, or when no list id was given, the inflated root itself is cast
		// to ListView, so a custom layout passed with id 0 must have a ListView as its root.
		if (mSuggestionFragmentLayout == R.layout.fragment_suggestions || mSuggestionListViewId == 0)
			mListView = (ListView) mMainLayout;
		else
			mListView = (ListView) mMainLayout.findViewById(mSuggestionListViewId);

		// The adapter, layout and listener must already have been set through the private setters,
		// which showSuggestionFragment does before committing the transaction.
		mListView.setAdapter(mSuggestionAdapter);
		mListView.setOnItemClickListener(mInternalSuggestionListener);
		
		return mMainLayout;
	}

	/**
	 * Read only in onCreateView, so a change after the view exists does not alter the shown list.
	 */
	private void setFragmentLayout(int fragmentLayout, int suggestionListViewId) {
		mSuggestionFragmentLayout = fragmentLayout;
		mSuggestionListViewId = suggestionListViewId;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Relies on setSearchView and setHelper having been called. Clearing the helper's field
		// lets the next expand or focus event build a new fragment.
		mSearchView.close();
		mHelper.mSuggestionFragment = null;
	}

	private void setSuggestionAdapter(SimpleSuggestionAdapter suggestionAdapter) {
		mSuggestionAdapter = suggestionAdapter;
		mSuggestionAdapter.setNotifyOnChange(true);
		// Before the view exists the adapter is only stored, and onCreateView attaches it.
		if (mListView != null) {
			mListView.setAdapter(mSuggestionAdapter);
		}
	}

	public View getMainLayout() {
		return mMainLayout;
	}

	public ListView getListView() {
		return mListView;
	}

	/**
	 * Replaces the whole list: clears the adapter, then adds each suggestion in order, so an empty
	 * list leaves the adapter empty.
	 */
	public void setSuggestions(List<Suggestion> suggestions) {
		mSuggestionAdapter.clear();

		for (Suggestion s : suggestions) {
			mSuggestionAdapter.add(s);
		}
	}

	public void clear() {
		mSuggestionAdapter.clear();
	}

	public void setSearchView(SearchView searchView) {
		mSearchView = searchView;
		// Back-key closing is turned off, so the back key pops this fragment from the back stack
		// and onDetach then closes the view. The newest fragment's listener replaces any earlier
		// registration on the provider.
		mSearchView.setCloseOnBackKey(false);
		mSearchView.getSuggestionProvider().setSuggestionProviderListener(mInternalSuggestionListener);
	}

	private void setOnSuggestionListener(SearchView.OnSuggestionListener listener) {
		mExternalSuggestionListener = listener;
	}

	private void setHelper(SuggestionFragmentHelper helper) {
		mHelper = helper;
	}

	/**
	 * Holds the activity, search view and container id, and tracks the one fragment it is showing,
	 * which is null while none is shown.
	 */
	public static class SuggestionFragmentHelper implements SearchView.OnVisibilityChangeListener,
			SearchView.OnQueryTextListener {
		private ActionBarActivity mActivity;
		private SearchView mSearchView;
		private int mFragmentContainerId;
		private SuggestionFragment mSuggestionFragment;
		private SearchView.OnSuggestionListener mSuggestionListener;
		private int mSuggestionFragmentLayout = R.layout.fragment_suggestions;
		private int mSuggestionListViewId = 0;

		public SuggestionFragmentHelper(ActionBarActivity activity, SearchView searchView,
				AbstractSuggestionProvider suggestionProvider, int fragmentContainerId) {
			mActivity = activity;
			mFragmentContainerId = fragmentContainerId;

			setSearchView(searchView, suggestionProvider);
		}

		/**
		 * Registers this helper as both the visibility and the query listener, replacing whatever
		 * the view had before.
		 */
		public void setSearchView(SearchView searchView, AbstractSuggestionProvider suggestionProvider) {
			mSearchView = searchView;
			mSearchView.setSuggestionProvider(suggestionProvider, null);
			mSearchView.setOnVisibilityChangeListener(this);
			mSearchView.setOnQueryTextListener(this);
		}

		@Override
		public void onCollapsed() {
			// Pops only when a fragment is shown, so another back stack entry is not removed on a
			// plain collapse.
			if (mSuggestionFragment != null)
				removeSuggestionFragment();
			mSuggestionFragment = null;
		}

		@Override
		public void onExpanded() {
			mSuggestionFragment = showSuggestionFragment();
		}

		@Override
		public boolean onQueryTextSubmit(String query) {
			removeSuggestionFragment();
			mSuggestionFragment = null;
			return false;
		}

		@Override
		public boolean onQueryTextChange(String newText) {
			return false;
		}

		@Override
		public void onQueryTextFocusCleared() {
		}

		@Override
		public void onQueryCleared(boolean expanded) {
			// Empties the list but keeps the fragment on screen.
			if (mSuggestionFragment != null)
				mSuggestionFragment.clear();
		}

		@Override
		public void onBackKeyClear() {
		}

		@Override
		public void onFocusObtained() {
			// The null check stops a second fragment from being stacked when focus returns while
			// suggestions are already shown.
			if (mSuggestionFragment == null)
				mSuggestionFragment = showSuggestionFragment();
		}

		@Override
		public void onFocusCleared() {
		}

		/**
		 * All setters run before commit, so the fields are ready when onCreateView runs later.
		 * Using replace with addToBackStack means a pop restores the container's previous content.
		 */
		private SuggestionFragment showSuggestionFragment() {
			SuggestionFragment sf = new SuggestionFragment();
			sf.setSuggestionAdapter(new SimpleSuggestionAdapter(mActivity, 0, new LinkedList<Suggestion>()));
			sf.setSearchView(mSearchView);
			sf.setOnSuggestionListener(mSuggestionListener);
			sf.setFragmentLayout(mSuggestionFragmentLayout, mSuggestionListViewId);
			sf.setHelper(this);

			FragmentManager fm = mActivity.getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(mFragmentContainerId, sf);
			ft.addToBackStack("suggestFragment");
			ft.commit();

			return sf;
		}

		private void removeSuggestionFragment() {
			FragmentManager fm = mActivity.getSupportFragmentManager();
			// The pop detaches the fragment, whose onDetach closes the search view and clears
			// mSuggestionFragment.
			fm.popBackStack();
		}

		public void setSuggestionListener(SearchView.OnSuggestionListener listener) {
			mSuggestionListener = listener;

			// Also updates the fragment currently shown, so the new listener takes effect without
			// rebuilding it.
			if (mSuggestionFragment != null)
				mSuggestionFragment.setOnSuggestionListener(listener);
		}

		public SearchView getSearchView() {
			return mSearchView;
		}

		public SuggestionFragment getSuggestionFragment() {
			return mSuggestionFragment;
		}

		/**
		 * Pokud je layout jine nez specifikovane fragment_suggestions
		 */
		public void setFragmentLayout(int fragmentLayout, int suggestionListViewId) {
			// Applies from the next fragment shown onward. A list id of 0 makes the root view the
			// list.
			mSuggestionFragmentLayout = fragmentLayout;
			mSuggestionListViewId = suggestionListViewId;
		}
	}

	/**
	 * Serves both as the list's click listener and as the provider's result listener, sharing the
	 * outer fragment's adapter and search view.
	 */
	private class OnSuggestionListener implements AdapterView.OnItemClickListener,
			AbstractSuggestionProvider.SuggestionProviderListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (mExternalSuggestionListener != null) {
				Suggestion suggestion = (Suggestion) mSuggestionAdapter.getItem(position);
				// Passes the search view's current query text, not the query that produced the
				// list.
				mExternalSuggestionListener.onSuggestionClick(mSearchView.getQuery(), suggestion);
			}
		}

		@Override
		public void onSuggestionsFound(String queryString, List<Suggestion> suggestions) {
			// The query string is ignored, so each result set replaces the list whatever query it
			// came from.
			setSuggestions(suggestions);
		}
	}
}
