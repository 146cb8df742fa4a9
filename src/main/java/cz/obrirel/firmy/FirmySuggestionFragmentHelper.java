/*
 * Connects a search view to one suggestion fragment: the fragment is shown when the query text
 * becomes non-empty and removed when the text is emptied or the query is cleared. Submitted
 * queries go to the superclass and then to an optional listener. mSuggestionFragment records
 * whether a fragment is currently shown, with null meaning none.
 */
package cz.obrirel.firmy;

import android.support.v7.app.ActionBarActivity;

import cz.telsavan.search.AbstractSuggestionProvider;
import cz.telsavan.search.SearchView;
import cz.telsavan.search.SimpleSuggestionAdapter;
import cz.obrirel.firmy.search.CustomSuggestionFragment;

public class FirmySuggestionFragmentHelper extends  CustomSuggestionFragment.CustomSuggestionFragmentHelper {
    
    public interface OnQueryTextSubmitListener {
        void onQueryTextSubmit(String query);
    };

    /**
     * Receives submitted queries. While it is null, submissions reach only the superclass.
     */
    private OnQueryTextSubmitListener mListener = null;
    /**
     * The fragment currently shown, or null. onQueryTextChange tests this for null to decide
     * whether to create one.
     */
    private CustomSuggestionFragment mSuggestionFragment = null;
    private ActionBarActivity mActivity = null;
    
    public FirmySuggestionFragmentHelper(ActionBarActivity activity, SearchView searchView, AbstractSuggestionProvider suggestionProvider,
            SimpleSuggestionAdapter simpleSuggestionAdapter, int suggestionRootContainerId) {
        super(activity, searchView, suggestionProvider, simpleSuggestionAdapter, suggestionRootContainerId);
    mActivity = activity;
    }

    @Override
    public void onFocusObtained() {
    }

    @Override
    public void onQueryCleared(boolean goToHomescreenIfSearching) {
        super.onQueryCleared(goToHomescreenIfSearching);

        removeSuggestionFragment();

    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        super.onQueryTextSubmit(query);
        if(mListener != null) {
            mListener.onQueryTextSubmit(query);
        }
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newQuery) {
        // Empty text removes the fragment, and non-empty text creates one only when none exists.
        // For example, typing "a" then "ab" shows a fragment once, and deleting back to "" removes
        // it.
        if (newQuery.length() == 0) {
            removeSuggestionFragment();
            mSuggestionFragment = null;
        }else  if (mSuggestionFragment == null){
        	mSuggestionFragment = showSuggestionFragment();
        }
        return true;
    }

    @Override
    protected void removeSuggestionFragment(){
        super.removeSuggestionFragment();
        // Clearing the reference here means every removal path, onQueryCleared included, lets the
        // next non-empty text create a fresh fragment.
        mSuggestionFragment = null;
    }
    public void setOnQueryTextSubmitListener( OnQueryTextSubmitListener listener){
        mListener = listener;
    }

    /** return  suggestion fragment or null */
    @Override
    public CustomSuggestionFragment getSuggestionFragment(){
        return mSuggestionFragment;
    }
}
