/*
 * Shows search suggestions in a list topped by a location header row, with the list filled either
 * by a suggestion provider or by direct calls. onCreateView inflates the chosen layout, builds the
 * header from the stored title and the host activity's region name, and builds an adapter from the
 * default list only if none was supplied earlier. One inner listener takes provider results, which
 * replace the adapter contents, and handles list clicks, passing suggestion clicks on to the
 * external listener.
 */
package cz.obrirel.firmy;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cz.telsavan.search.AbstractSuggestionProvider;
import cz.telsavan.search.SearchView;
import cz.telsavan.search.Suggestion;
import cz.obrirel.firmy.search.SuggestionAdapter;
import cz.obrirel.firmy.widget.CustomListView;

import java.util.ArrayList;
import java.util.List;

public class SuggestionFragment extends Fragment {

    private ViewGroup mMainLayout;
    private CustomListView mListView = null;
    private SuggestionAdapter mSuggestionAdapter = null;
    private SearchView mSearchView = null;
    private OnSuggestionListener mInternalSuggestionListener = new OnSuggestionListener();
    private SearchView.OnSuggestionListener mExternalSuggestionListener;
    private int mSuggestionFragmentLayout = 0;
    private int mSuggestionListViewId = 0;
    private boolean mHideMenu = true;
    private ViewGroup mLocationHeader = null;
    /**
     * Kept so a title set before the view exists is still applied when onCreateView builds the
     * header.
     */
    private String mHeaderViewText = "";
    /**
     * Read only in onCreateView, so setResoutceLayout must run before the view is created; the
     * layout must contain a CustomListView with id suggest_main_list.
     */
    private int mLayoutResoutce = R.layout.suggestion_fragment_layout;
    private ImageView mLogo;
    private List<Suggestion> mDefault = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainLayout = (ViewGroup) inflater.inflate(mLayoutResoutce, null);
        this.mListView = (CustomListView) mMainLayout.findViewById(R.id.suggest_main_list);
        this.mLocationHeader = (ViewGroup) inflater.inflate(R.layout.suggestion_list_location_header, null);
        ((TextView) this.mLocationHeader.findViewById(R.id.location_title)).setText(mHeaderViewText);
        // The host activity must be a HomePageActivity. The header must already be inflated here,
        // because setRegion does nothing while mLocationHeader is null.
        String name = ((HomePageActivity) getActivity()).getRegionName();
        setRegion(name);
        // The header is added before the adapter is set, since older platform list views accept
        // headers only before an adapter is attached.
        this.mListView.addHeaderView(mLocationHeader);
        if (this.mSuggestionAdapter == null) {
            // The adapter survives view recreation, so it is built only once. setDefault must have
            // been called with a non-null list first, or copying it throws NullPointerException;
            // the copy keeps later changes to that list out of the adapter.
            this.mSuggestionAdapter = new SuggestionAdapter(this.getActivity(), 0, new ArrayList<Suggestion>(mDefault));
            this.mSuggestionAdapter.setIcons(((FirmyApplication) this.getActivity().getApplication()).getIcons());
        }
        this.mListView.setAdapter(this.mSuggestionAdapter);
        this.mListView.setOnItemClickListener(this.mInternalSuggestionListener);
        return mMainLayout;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    public void setFragmentLayout(int fragmentLayout, int suggestionListViewId) {
        this.mSuggestionFragmentLayout = fragmentLayout;
        this.mSuggestionListViewId = suggestionListViewId;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * May be called before or after the view exists; before, onCreateView keeps this adapter
     * instead of building one from the defaults.
     */
    public void setSuggestionAdapter(SuggestionAdapter suggestionAdapter) {
        mSuggestionAdapter = suggestionAdapter;
        if (mListView != null) {
            this.mListView.setAdapter(mSuggestionAdapter);
        }
        this.mSuggestionAdapter.notifyDataSetChanged();
    }

    public View getMainLayout() {
        return this.mMainLayout;
    }

    public ListView getListView() {
        return this.mListView;
    }

    /**
     * A null list leaves the current rows unchanged, while an empty list clears them all. The
     * adapter must already exist.
     */
    public void setSuggestions(List<Suggestion> suggestions) {
        if (suggestions != null) {
            this.mSuggestionAdapter.clear();
            for (Suggestion s : suggestions) {
                this.mSuggestionAdapter.add(s);
            }
            this.mSuggestionAdapter.notifyDataSetChanged();
        }
    }

    public void clear() {
        this.mSuggestionAdapter.clear();
        this.mSuggestionAdapter.notifyDataSetChanged();
    }

    /**
     * Registers the inner listener with the provider, so found suggestions go through
     * onSuggestionsFound into setSuggestions. This must run before any suggestion click, because
     * clicks read the query from mSearchView.
     */
    public void setSearchView(SearchView searchView, AbstractSuggestionProvider suggestionProvider,
            SearchView.OnVisibilityChangeListener listener) {
        this.mSearchView = searchView;
        this.mSearchView.setSuggestionProvider(suggestionProvider, null);
        this.mSearchView.setOnVisibilityChangeListener(listener);
        this.mSearchView.getSuggestionProvider().setSuggestionProviderListener(this.mInternalSuggestionListener);
    }

    public void setOnSuggestionListener(SearchView.OnSuggestionListener listener) {
        this.mExternalSuggestionListener = listener;
    }

    public void setResoutceLayout(int layout) {
        this.mLayoutResoutce = layout;
    }

    /**
     * The adapter is detached while the header changes and then reattached, so the header can be
     * changed after the list already has an adapter.
     */
    public void addHeaderView() {
        this.mListView.setAdapter(null);
        this.mListView.addHeaderView(this.mLocationHeader);
        this.mListView.setAdapter(this.mSuggestionAdapter);
    }

    public void removeHeaderView() {
        this.mListView.setAdapter(null);
        this.mListView.removeHeaderView(this.mLocationHeader);
        this.mListView.setAdapter(this.mSuggestionAdapter);
    }

    public void setRegion(String region) {
        if (this.mLocationHeader != null) {
            TextView text = (TextView) this.mLocationHeader.findViewById(R.id.location_address);
            text.setText(region);
        }
    }

    /**
     * A single instance serves as both the list click handler and the provider's result listener.
     */
    private class OnSuggestionListener implements AdapterView.OnItemClickListener, AbstractSuggestionProvider.SuggestionProviderListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // With no external listener set, every click is ignored, header rows included.
            if (mExternalSuggestionListener != null) {
                Object obj = adapterView.getItemAtPosition(position);
                if (obj instanceof Suggestion) {
                    Suggestion suggestion = (Suggestion) obj;
                    mExternalSuggestionListener.onSuggestionClick(mSearchView.getQuery(), suggestion);
                } else {
                    // Header rows yield non-Suggestion items. Only when exactly two headers are
                    // present do positions 0 and 1 open the about and location screens; otherwise
                    // a header click does nothing.
                    if (mListView.getHeaderViewsCount() == 2) {
                        if (position == 0) {
                            ((HomePageActivity) SuggestionFragment.this.getActivity()).startAboutActivity();
                        } else if (position == 1) {
                            ((HomePageActivity) SuggestionFragment.this.getActivity()).startLocationActivity();
                        }
                    }
                }
            }
        }

        @Override
        public void onSuggestionsFound(String query, List<Suggestion> suggestions) {
            setSuggestions(suggestions);
        }

    }

    public SuggestionAdapter getSuggestionAdapter() {
        return this.mSuggestionAdapter;
    }

    /**
     * Stored as given and copied only when onCreateView builds a new adapter.
     */
    public void setDefault(List<Suggestion> suggestios) {
        this.mDefault = suggestios;
    }

    /**
     * Updates the header at once if it exists, and is also kept for the next onCreateView.
     */
    public void setHeaderText(String str) {
        mHeaderViewText = str;
        if (this.mLocationHeader != null) {
            TextView textView = (TextView) this.mLocationHeader.findViewById(R.id.location_title);
            textView.setText(str);
        }
    }

}
