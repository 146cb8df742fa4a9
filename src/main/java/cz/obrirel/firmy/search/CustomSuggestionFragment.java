/*
 * Shows search suggestions in a list fragment that replaces the contents of a container while a
 * SearchView is active. The nested helper listens to the SearchView. Expanding it, or gaining
 * focus when no fragment exists, builds a new fragment, wires in the shared adapter, search view,
 * listener and layout, and swaps it into the container on the back stack. Collapsing or submitting
 * pops the back stack. The fragment registers as the suggestion provider's listener, so found
 * suggestions refill the adapter, and it forwards list clicks with the current query to the
 * external listener. On detach it closes the search view and clears the helper's reference.
 */
package cz.obrirel.firmy.search;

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

import cz.telsavan.search.AbstractSuggestionProvider;
import cz.telsavan.search.SearchView;
import cz.telsavan.search.SimpleSuggestionAdapter;
import cz.telsavan.search.Suggestion;
import cz.obrirel.firmy.R;

import java.util.List;

public class CustomSuggestionFragment extends Fragment
{
	public static class CustomSuggestionFragmentHelper implements SearchView.OnVisibilityChangeListener, 
			SearchView.OnQueryTextListener
	{
		private ActionBarActivity mActivity;
		private int mFragmentContainerId;
		/**
		 * Default layout; onCreateView casts this layout's root directly to ListView.
		 */
		private int mSuggestionFragmentLayout = R.layout.fragment_suggestions;
		/**
		 * Zero means the inflated root itself is the list; any other value is the id of a ListView
		 * inside a custom layout.
		 */
		private int mSuggestionListViewId = 0;

		private SearchView mSearchView;
		private SimpleSuggestionAdapter mAdapter;
		private SearchView.OnSuggestionListener mSuggestionListener;
		private CustomSuggestionFragment mSuggestionFragment;

		public CustomSuggestionFragmentHelper(ActionBarActivity activity, SearchView searchView,
				AbstractSuggestionProvider suggestionProvider, SimpleSuggestionAdapter adapter, int fragmentContainerId)
                {
                mActivity = activity;
                mFragmentContainerId = fragmentContainerId;
                mAdapter = adapter;

                // Attaches the provider and registers this helper for visibility and query events,
                // so it must run before any expand or focus event.
                setSearchView(searchView, suggestionProvider);
		}

		public void setSearchView(SearchView searchView, AbstractSuggestionProvider suggestionProvider)
		{
			mSearchView = searchView;
			mSearchView.setSuggestionProvider(suggestionProvider, null);
			mSearchView.setOnVisibilityChangeListener(this);
			mSearchView.setOnQueryTextListener(this);
		}

		@Override
		public void onCollapsed()
		{
			removeSuggestionFragment();
			// Clearing the reference lets the next expand or focus create a new fragment.
			mSuggestionFragment = null;

		}

		@Override
		public void onExpanded()
		{
			mSuggestionFragment = showSuggestionFragment();
		}

		@Override
		public boolean onQueryTextSubmit(String query)
		{
			removeSuggestionFragment();
			mSuggestionFragment = null;
			return false;
		}

		@Override
		public boolean onQueryTextChange(String newText)
		{
			return false;
		}

		@Override
		public void onQueryTextFocusCleared()
		{
		}

		@Override
		public void onQueryCleared(boolean forcedByUser)
		{
			// Empties the shared adapter; the fragment stays on screen.
			if(mSuggestionFragment != null)
				mSuggestionFragment.clear();
		}

		@Override
		public void onBackKeyClear()
		{
		}

		@Override
		public void onFocusObtained()
		{
			// Without this guard, focus returning while suggestions are shown would push a second
			// fragment onto the back stack.
			if(mSuggestionFragment == null)
				mSuggestionFragment = showSuggestionFragment();
		}

		@Override
		public void onFocusCleared()
		{
		}

		/**
		 * All setters run before commit because onCreateView reads the layout, list id and adapter
		 * when the view is built. The commit is scheduled asynchronously, so the returned fragment
		 * may have no view yet.
		 */
		protected CustomSuggestionFragment showSuggestionFragment()
		{
			CustomSuggestionFragment sf = new CustomSuggestionFragment();
			sf.setSuggestionAdapter(mAdapter);
			sf.setSearchView(mSearchView);
			sf.setOnSuggestionListener(mSuggestionListener);
			sf.setFragmentLayout(mSuggestionFragmentLayout, mSuggestionListViewId);
			sf.setHelper(this);

			FragmentManager fm = mActivity.getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(mFragmentContainerId, sf);
			// The back-stack entry is what removeSuggestionFragment later pops to restore the
			// container's previous fragment.
			ft.addToBackStack("suggestFragment");
			ft.commit();

			return sf;
		}

		protected void removeSuggestionFragment()
		{
			FragmentManager fm = mActivity.getSupportFragmentManager();
			// Pops the top back-stack entry; that entry is the suggestion fragment only if nothing
			// was pushed after it.
			fm.popBackStack();
		}

		public void setSuggestionListener(SearchView.OnSuggestionListener listener)
		{
			mSuggestionListener = listener;
			// A fragment already on screen holds its own copy of the listener, so it is updated
			// too.
			if (mSuggestionFragment != null)
				mSuggestionFragment.setOnSuggestionListener(listener);
		}

		public SearchView getSearchView()
		{
			return mSearchView;
		}

		public CustomSuggestionFragment getSuggestionFragment()
		{
			return mSuggestionFragment;
		}
		
		/**
		 * Only fragments created afterwards use the new layout and list id.
		 */
		public void setFragmentLayout(int fragmentLayout, int suggestionListViewId)
		{
			mSuggestionFragmentLayout = fragmentLayout;
			mSuggestionListViewId = suggestionListViewId;
		}
	}

	private SearchView mSearchView;
	private SimpleSuggestionAdapter mSuggestionAdapter;
	private OnSuggestionListener mInternalSuggestionListener = new OnSuggestionListener();
	private SearchView.OnSuggestionListener mExternalSuggestionListener;
	private CustomSuggestionFragmentHelper mHelper;
	private ListView mListView;
	private View mMainLayout;
	private int mSuggestionFragmentLayout = R.layout.fragment_suggestions;
	private int mSuggestionListViewId = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// With a null parent, the layout's root layout parameters are not applied from the
		// container.
		mMainLayout = inflater.inflate(mSuggestionFragmentLayout, null);
		// The default layout and any layout given with list id 0 are treated as a bare ListView;
		// any other layout is searched for the given id.
		if (mSuggestionFragmentLayout == R.layout.fragment_suggestions || mSuggestionListViewId == 0)
			mListView = (ListView) mMainLayout;
		else
			mListView = (ListView) mMainLayout.findViewById(mSuggestionListViewId);
		mListView.setAdapter(mSuggestionAdapter);
		mListView.setOnItemClickListener(mInternalSuggestionListener);
		
		return mMainLayout;
	}
	
	private void setFragmentLayout(int fragmentLayout, int suggestionListViewId)
	{
		mSuggestionFragmentLayout = fragmentLayout;
		mSuggestionListViewId = suggestionListViewId;
	}


	@Override
	public void onDetach()
	{
		super.onDetach();
		// Closing the search view ends the search session when the fragment leaves, for example
		// after a back-stack pop. The helper's reference is then cleared so onFocusObtained builds
		// a new fragment.
		mSearchView.close();
		((CustomSuggestionFragmentHelper) mHelper).mSuggestionFragment = null;
	}

	private void setSuggestionAdapter(SimpleSuggestionAdapter suggestionAdapter)
	{
		mSuggestionAdapter = suggestionAdapter;
		// Each clear or add on the adapter then refreshes the list at once, which setSuggestions
		// relies on.
		mSuggestionAdapter.setNotifyOnChange(true);
		// The list view exists only after onCreateView; before that the adapter is attached there.
		if (mListView != null)
			mListView.setAdapter(mSuggestionAdapter);
	}

	public View getMainLayout()
	{
		return mMainLayout;
	}

	public ListView getListView()
	{
		return mListView;
	}

	/**
	 * Replaces the adapter's whole contents; an empty list leaves the suggestions empty.
	 */
	public void setSuggestions(List<Suggestion> suggestions)
	{
		mSuggestionAdapter.clear();
		for(Suggestion s : suggestions) {
			mSuggestionAdapter.add(s);
		}
	}

	public void clear()
	{
		mSuggestionAdapter.clear();
	}

	public void setSearchView(SearchView searchView)
	{
		mSearchView = searchView;
		// Back-key closing is disabled while suggestions are shown, which leaves back handling to
		// the fragment back stack.
		mSearchView.setCloseOnBackKey(false);
		// Routes provider results into this fragment through onSuggestionsFound.
		mSearchView.getSuggestionProvider().setSuggestionProviderListener(mInternalSuggestionListener);
	}
	
	private void setOnSuggestionListener(SearchView.OnSuggestionListener l)
	{
		mExternalSuggestionListener = l;
	}

	private void setHelper(CustomSuggestionFragmentHelper helper)
	{
		mHelper = helper;
	}

	private class OnSuggestionListener implements AdapterView.OnItemClickListener,
			AbstractSuggestionProvider.SuggestionProviderListener
	{

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
		{

			// Clicks are ignored until an external listener has been set.
			if (mExternalSuggestionListener == null)
				return;
			else
			{
				Suggestion suggestion = (Suggestion) mSuggestionAdapter.getItem(position);
				// The query sent is the one in the search view at click time, not the one that
				// produced the suggestions.
				mExternalSuggestionListener.onSuggestionClick(mSearchView.getQuery(), suggestion);
			}
		}

		@Override
		public void onSuggestionsFound(String query, List<Suggestion> results)
		{
			setSuggestions(results);
		}

	}
}
