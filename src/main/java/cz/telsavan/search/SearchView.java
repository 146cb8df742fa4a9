/*
 * A collapsible search widget: a button that expands into an input field with a suggestion
 * dropdown fed by an AbstractSuggestionProvider. Text edits, editor actions, dropdown clicks,
 * provider results and input focus-clear events all arrive through one inner SearchViewListener,
 * which forwards them to private handlers on the outer view. Those handlers share the flags
 * mHidden, mInputActive and mBlockSuggestion and two remembered queries, and they report to the
 * registered query, suggestion and visibility listeners. Suggestions only flow after
 * setSuggestionProvider, because that call also creates the adapter the provider's results are
 * written into.
 */
package cz.telsavan.search;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Custom SearchView.
 */
public class SearchView extends RelativeLayout {

    /**
     * True while the input layout is collapsed; showSearchInput clears it and hideSearchInput sets
     * it, and both the dropdown and text-change forwarding check it.
     */
    private boolean mHidden = true;
    private boolean mIconifyOnSubmit = false;

    /**
     * Text the user had typed before a suggestion replaced it; mInputQuery below holds the text
     * finally put in the field by a suggestion click or a submit.
     */
    private String mEnteredQuery = "";
    private String mInputQuery = "";

    /**
     * Used by the clear button: when the field is inactive and had text, true reopens it with
     * focus instead of closing.
     */
    private boolean mRequestFocusOnClear = false;

    /**
     * While false, text changes reach neither the query listener nor the provider; non-empty text
     * only expands the view.
     */
    private boolean mInputActive = false;

    private boolean mIconifyEnabled = true;
    /**
     * The constructor overwrites this from a styled attribute whose default is false.
     */
    private boolean mAlwaysShowClearButton = true;

    /**
     * When true, gaining focus puts mEnteredQuery back into the field and losing focus puts
     * mInputQuery back.
     */
    private boolean mRespectSearchViewContext = false;
    private SearchViewListener mSearchViewListener;

    private SearchInputView mInput;
    private ViewGroup mSearchInputLayout;
    private ImageButton mSearchButton;
    private ImageButton mClearButton;

    private AbstractSuggestionProvider mSuggestionProvider;

    private boolean mSuggestionsAlwaysVisible;
    private boolean mSubmitOnSuggestionClick;
    private boolean mRequestEmptySuggestions;
    /**
     * Raised only for the duration of setQuery's setText, so the text-change callback that setText
     * fires synchronously skips the provider.
     */
    private boolean mBlockSuggestion;

    private SimpleSuggestionAdapter mSuggestionAdapter;

    private OnSuggestionListener mOnSuggestionListener;

    private OnQueryTextListener mOnQueryTextListener;
    private OnVisibilityChangeListener mOnVisibilityChangeListener;



    /**
     * Snapshot of the two remembered queries, produced by saveSearchViewContext and restored by
     * loadSearchViewContext.
     */
    public static class SearchViewContext {
        public String enteredQuery;
        public String inputQuery;

        @Override
        public String toString() {
            return String.format("SearchViewContext (e=%s, i=%s)", enteredQuery, inputQuery);
        }
    }



    /**
     * One instance is registered as every listener the input and the provider take, so all their
     * events funnel into the outer view's handlers.
     */
    private class SearchViewListener implements TextWatcher, TextView.OnEditorActionListener, AdapterView.OnItemClickListener,
            AbstractSuggestionProvider.SuggestionProviderListener, SearchInputView.OnSearchInputFocusListener {

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Runs for programmatic setText calls too, which is why setQuery uses
            // mBlockSuggestion.
            onQueryTextChanged(s.toString());
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;

            // The search IME action or an Enter key-down event submits. Anything else returns
            // false, so the default editor action handling still runs.
            if (actionId == EditorInfo.IME_ACTION_SEARCH
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                String query = v.getText().toString();
                onQueryTextSubmit(query, query);
                handled = true;
            }

            return handled;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View itemView, int position, long id) {
            // Positions map directly to the adapter because the filter never reorders or removes
            // items.
            Suggestion suggestion = mSuggestionAdapter.getItem(position);
            onSuggestionClick(suggestion);
        }

        @Override
        public void onSuggestionsFound(String query, List<Suggestion> suggestions) {
            // With notifyOnChange enabled, clear and each add update the dropdown immediately.
            mSuggestionAdapter.clear();
            for (Suggestion s : suggestions) {
                mSuggestionAdapter.add(s);
            }

            // Results that arrive after the view collapsed or the field lost focus fill the
            // adapter but do not pop the dropdown open.
            if (!mHidden && mInputActive) {
                mInput.showDropDown();
            }
        }

        @Override
        public void onSearchInputFocusCleared() {
            SearchView.this.onSearchInputFocusCleared();
        }

        @Override
        public void onBackKeyClear() {
            if (mOnQueryTextListener != null) {
                mOnQueryTextListener.onBackKeyClear();
            }
        }
    }



    public interface OnVisibilityChangeListener {
        void onExpanded();

        void onCollapsed();

        void onFocusObtained();
        void onFocusCleared();

    }

    public interface OnQueryTextListener {

        /**
         * Receives mInputActive as it was at the moment clearQuery ran.
         */
        void onQueryCleared(boolean viaHw);
        void onQueryTextFocusCleared();

        boolean onQueryTextChange(String newText);
        boolean onQueryTextSubmit(String query);

        void onBackKeyClear();
    }

    public interface OnSuggestionListener {
        public void onSuggestionClick(String inputQuery, Suggestion suggestion);
    }

    public SearchView(Context context) {
        this(context, null);
    }

    /**
     * Inflates the layout into this view, wires both buttons, applies the styled attributes, then
     * attaches the input listeners last.
     */
    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.widget_search_view, this);

        mSearchViewListener = new SearchViewListener();

        mInput = (SearchInputView) findViewById(R.id.searchViewInput);
        mSearchInputLayout = (ViewGroup) findViewById(R.id.searchViewInputLayout);

        mSearchButton = (ImageButton) findViewById(R.id.searchViewButton);
        mSearchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearchInput(true);
            }
        });

        mClearButton = (ImageButton) findViewById(R.id.searchViewClearButton);
        mClearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Captured before clearQuery, which empties the field.
                String inputText = mInput.getText().toString();

                clearQuery();

                // Non-empty text with an inactive field reopens with focus or closes; non-empty
                // text with an active field is only cleared and keeps focus; an already empty
                // field closes.
                if (!inputText.isEmpty()) {
                    if (!mInputActive) {
                        if (mRequestFocusOnClear) {
                            showSearchInput(true);
                        } else {
                            close();
                        }
                    }
                } else {
                    close();
                }
            }
        });

        // Attributes are read by index; each optional one is applied only when present, so the
        // layout's own defaults otherwise remain.
        TypedArray values = context.obtainStyledAttributes(attrs, R.styleable.AnuSearchView, 0, 0);

        Drawable searchButtonDrawable = values.getDrawable(0);
        if (searchButtonDrawable != null) {
            mSearchButton.setImageDrawable(searchButtonDrawable);
        }

        Drawable searchButtonBackground = values.getDrawable(1);
        if (searchButtonBackground != null) {
            mSearchButton.setBackgroundDrawable(searchButtonBackground);
        }

        // Show suggestions whenever the input is clicked, and mark the input as active.
        mInput.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSuggestionsAlwaysVisible) {
                    mInput.showDropDown();
                }
                mInputActive = true;
            }
        });

        // We need to track focus change on input
        mInput.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    onFocusObtained();
                } else {
                    onInputFocusLost();
                }
            }

        });


        Drawable searchInputIconDrawable = values.getDrawable(2);
        if (searchInputIconDrawable != null) {
            mInput.setCompoundDrawablesWithIntrinsicBounds(searchInputIconDrawable, null, null, null);
        }

        // Missing padding becomes 0.
        int searchInputIconPadding = values.getDimensionPixelSize(3, 0);
        mInput.setCompoundDrawablePadding(searchInputIconPadding);

        // The search IME action set here is one of the two cases onEditorAction treats as a
        // submit.
        boolean extractUi = values.getBoolean(17, false);
        if (extractUi) {
            mInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        }

        // The default of -1 means only a positive configured width is applied.
        int maxWidth = values.getDimensionPixelSize(18, -1);
        if (maxWidth > 0) {
            mInput.setMaxWidth(maxWidth);
        }

        Drawable clearDrawable = values.getDrawable(9);
        if (clearDrawable != null) {
            mClearButton.setImageDrawable(clearDrawable);
        }

        mAlwaysShowClearButton = values.getBoolean(16, false);

        Drawable searchBackground = values.getDrawable(8);
        if (searchBackground != null) {
            mSearchInputLayout.setBackgroundDrawable(searchBackground);
        }

        Drawable suggestionsBackground = values.getDrawable(11);
        if (suggestionsBackground != null) {
            mInput.setDropDownBackgroundDrawable(suggestionsBackground);
        }

        // Integer.MAX_VALUE is the sentinel for an absent attribute; the size is applied in
        // pixels, as read. The two colour reads below use the same sentinel.
        int searchInputTextSize = values.getDimensionPixelSize(4, Integer.MAX_VALUE);
        if (searchInputTextSize != Integer.MAX_VALUE) {
            mInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, searchInputTextSize);
        }

        int searchInputColor = values.getColor(5, Integer.MAX_VALUE);
        if (searchInputColor != Integer.MAX_VALUE) {
            mInput.setTextColor(searchInputColor);
        }

        int searchHintColor = values.getColor(6, Integer.MAX_VALUE);
        if (searchHintColor != Integer.MAX_VALUE) {
            mInput.setHintTextColor(searchHintColor);
        }

        String searchHint = values.getString(7);
        if (searchHint != null) {
            mInput.setHint(searchHint);
        }

        mIconifyEnabled = values.getBoolean(14, true);

        // Disable auto replacement by default
        mInput.setAutoReplaceText(false);

        // The clear button starts hidden and onQueryTextChanged shows it once the text is
        // non-empty.
        if (!mAlwaysShowClearButton) {
            mClearButton.setVisibility(View.INVISIBLE);
        }

        boolean suggestionsAlwaysVisible = values.getBoolean(10, false);
        boolean suggestOnEmptyQuery = values.getBoolean(12, false);
        boolean submitOnSuggestionClick = values.getBoolean(13, false);
        // Without the attribute, suggestions start at three typed characters.
        int suggestThreshold = values.getInt(15, 3);

        setSuggestionsAlwaysVisible(suggestionsAlwaysVisible);
        setSubmitOnSuggestionClick(submitOnSuggestionClick);
        setSuggestOnEmptyQuery(suggestOnEmptyQuery);
        setThreshold(suggestThreshold);

        // Recycled only after the last attribute read, since the array cannot be read afterwards.
        values.recycle();

        // With iconify disabled the field is expanded at once without focus, and
        // onSearchInputFocusCleared never collapses it again.
        if (!mIconifyEnabled) {
            mIconifyOnSubmit = false;
            showSearchInput(false);
        }

        setFocusableInTouchMode(true);

        setupInput();
    }

    /**
     * onExpanded fires only on an actual transition, judged by the layout's visibility before it
     * is changed.
     */
    private void showSearchInput(boolean requestFocus) {
        if (mOnVisibilityChangeListener != null && mSearchInputLayout.getVisibility() != View.VISIBLE) {
            mOnVisibilityChangeListener.onExpanded();
        }

        mSearchButton.setVisibility(View.GONE);
        mSearchInputLayout.setVisibility(View.VISIBLE);

        // With focus requested, an empty field asks the provider for suggestions for "" when empty
        // suggestions are enabled; otherwise the dropdown opens only if suggestions are always
        // visible.
        if (requestFocus) {
            mInputActive = true;
            mInput.requestFocus();

            if (mInput.isEnabled()) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mInput, 0);
            }

            if (mInput.getText().length() == 0 && mRequestEmptySuggestions && mSuggestionProvider != null) {
                mSuggestionProvider.suggest("");
                mInput.showDropDown();
            } else if (mSuggestionsAlwaysVisible) {
                mInput.showDropDown();
            }
        }

        mHidden = false;
    }

    /**
     * onCollapsed fires only when the view was expanded; pending provider work is cancelled so it
     * stops producing results for a hidden field.
     */
    private void hideSearchInput() {
        if (mOnVisibilityChangeListener != null && !mHidden) {
            mOnVisibilityChangeListener.onCollapsed();
        }

        mSearchButton.setVisibility(View.VISIBLE);
        mSearchInputLayout.setVisibility(View.GONE);

        if (mSuggestionProvider != null) {
            mSuggestionProvider.cancelCurrentSuggestion();
        }

        mHidden = true;
    }

    /**
     * Clear focus from the input field.
     */
    public void clearSearchFocus() {
        // The keyboard and focus are touched only when the field was active, but
        // onSearchInputFocusCleared runs in both cases, so close() can still collapse an empty
        // field.
        if (mInputActive) {
            mInputActive = false;

            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mInput.getWindowToken(), 0);

            // clearFocus triggers the focus listener, so onInputFocusLost also runs and fires
            // onFocusCleared.
            mInput.clearFocus();
        }

        onSearchInputFocusCleared();
    }

    /**
     * Example: with context respected, typing "pra" and then picking "Prague" leaves "pra" in
     * mEnteredQuery; refocusing shows "pra" with the cursor at 3. That setText is not blocked, so
     * with the field now active it also requests suggestions.
     */
    private void onFocusObtained() {
        mInputActive = true;

        if (mRespectSearchViewContext) {
            mInput.setText(mEnteredQuery);
            mInput.setSelection(mEnteredQuery.length());
        }

        if (mOnVisibilityChangeListener != null) {
            mOnVisibilityChangeListener.onFocusObtained();
        }
    }

    private void onInputFocusLost() {
        mInputActive = false;

        if (mOnVisibilityChangeListener != null) {
            mOnVisibilityChangeListener.onFocusCleared();
        }
    }

    public void open() {
        showSearchInput(true);
    }

    /**
     * Selects the whole text, from 0 to its length.
     */
    public void selectQuery() {
        mInput.setSelection(0, mInput.getText().length());
    }

    /**
     * Whether the field collapses is decided in onSearchInputFocusCleared.
     */
    public void close() {
        clearSearchFocus();
    }

    private void setupInput() {
        // Add all listeners for input field

        mInput.setOnEditorActionListener(mSearchViewListener);
        mInput.setOnSearchInputFocusListener(mSearchViewListener);
        mInput.addTextChangedListener(mSearchViewListener);

        // The dropdown spans the parent's width.
        mInput.setDropDownWidth(LayoutParams.MATCH_PARENT);
        mInput.setDropDownHorizontalOffset(-1000);
    }

    /**
     * Set suggestion provider and optionally adapter for input suggestions.
     * 
     * @param provider
     *            suggestion provider to be used as suggestion source
     * @param adapter
     *            optional adapter; a new one is instantiated when null is specified
     */
    public void setSuggestionProvider(AbstractSuggestionProvider provider, SimpleSuggestionAdapter adapter) {
        // The provider must be non-null, because its listener is set right away.
        mSuggestionProvider = provider;
        mSuggestionProvider.setSuggestionProviderListener(mSearchViewListener);

        // If no adapter is given, create the default one
        mSuggestionAdapter = (adapter == null ? new SimpleSuggestionAdapter(getContext(), 0,
                new ArrayList<Suggestion>()) : adapter);
        // Lets each clear or add made in onSuggestionsFound refresh the dropdown without an
        // explicit notify.
        mSuggestionAdapter.setNotifyOnChange(true);
        mInput.setAdapter(mSuggestionAdapter);

        mInput.setOnItemClickListener(mSearchViewListener);
    }

    public AbstractSuggestionProvider getSuggestionProvider() {
        return mSuggestionProvider;
    }

    public void setOnQueryTextListener(OnQueryTextListener l) {
        this.mOnQueryTextListener = l;
    }

    public void setSuggestionsAlwaysVisible(boolean alwaysVisible) {
        this.mSuggestionsAlwaysVisible = alwaysVisible;
    }

    /**
     * The flag is reset right after setText, because the text-change callback has already run by
     * then; the query listener is still told of the change if the field is active and expanded.
     */
    public void setQuery(String s, boolean blockSuggestionProvider) {
        mBlockSuggestion = blockSuggestionProvider;
        mInput.setText(s);
        mBlockSuggestion = false;
    }

    public void setHint(String text) {
        mInput.setHint(text);
    }

    public void setHint(int hintRes) {
        mInput.setHint(hintRes);
    }

    public void setSubmitOnSuggestionClick(boolean submitOnSuggestionClick) {
        this.mSubmitOnSuggestionClick = submitOnSuggestionClick;
    }

    public void setRequestFocusOnClear(boolean request) {
        this.mRequestFocusOnClear = request;
    }

    public void setThreshold(int threshold) {
        mInput.setThreshold(threshold);
    }

    /**
     * Both remembered queries are reset before the field is emptied, so a later focus change under
     * context restores nothing stale.
     */
    public void clearQuery() {
        mEnteredQuery = "";
        mInputQuery = "";

        setQuery("", true);

        if (mSuggestionAdapter != null) {
            mSuggestionAdapter.clear();
        }

        if (mOnQueryTextListener != null) {
            mOnQueryTextListener.onQueryCleared(mInputActive);
        }

        // Refills the suggestions for an empty query when that mode is on, so the dropdown is not
        // left blank.
        if (mRequestEmptySuggestions && mSuggestionProvider != null) {
            mSuggestionProvider.suggest("");
        }
    }

    public String getQuery() {
        return mInput.getText().toString();
    }

    /**
     * Also tells the input to keep the dropdown available with no text.
     */
    public void setSuggestOnEmptyQuery(boolean request) {
        mRequestEmptySuggestions = request;
        mInput.setDropdownVisibleWithoutQuery(request);
    }

    public void setSuggestionsBackgroundDrawable(Drawable suggestionsBackground) {
        mInput.setDropDownBackgroundDrawable(suggestionsBackground);
    }

    public void setSuggestionsBackgroundResource(int suggestionsBackground) {
        mInput.setDropDownBackgroundResource(suggestionsBackground);
    }

    /**
     * Clear-button visibility is updated first, for every change, whether the field is active or
     * not.
     */
    private void onQueryTextChanged(String newQuery) {

        if (!mAlwaysShowClearButton && newQuery.isEmpty()) {
            mClearButton.setVisibility(View.INVISIBLE);
        } else {
            mClearButton.setVisibility(View.VISIBLE);
        }

        // Inactive field: non-empty text, for example from setQuery while collapsed, expands the
        // view without focus.
        if (!mInputActive) {
            if (!newQuery.isEmpty()) {
                showSearchInput(false);
            }
        } else if (!mHidden) {

            if (mOnQueryTextListener != null) {
                mOnQueryTextListener.onQueryTextChange(newQuery);
            }

            // Skipped while the input is itself inserting a completion, so picking an item does
            // not trigger a new request.
            if (mSuggestionProvider != null && !mBlockSuggestion && !mInput.isPerformingCompletion()) {
                // Some previous suggestion may be still in progress - cancel it.
                mSuggestionProvider.cancelCurrentSuggestion();
                // Example: with threshold 3 and empty suggestions off, "pr" (length 2) just clears
                // the adapter, while "pra" calls suggest("pra").
                if (newQuery.length() < mInput.getThreshold() && !mRequestEmptySuggestions) {
                    mSuggestionAdapter.clear();
                } else {
                    mSuggestionProvider.suggest(newQuery);
                }
            }
        }
    }

    /**
     * Ignored entirely when the field is disabled.
     */
    private void onSuggestionClick(Suggestion suggestion) {
        if (mInput.isEnabled()) {

            // The typed text is saved before setQuery replaces it with the suggestion's title.
            mEnteredQuery = mInput.getText().toString();
            mInputQuery = suggestion.getTitle();

            setQuery(mInputQuery, true);

            if (mInput.isEnabled()) {
                // Puts the cursor after the inserted title.
                mInput.setSelection(suggestion.getTitle().length());
            }

            if (mInput.isEnabled() && mSubmitOnSuggestionClick) {
                onQueryTextSubmit(mEnteredQuery, mInputQuery);
            }

            if (mSuggestionsAlwaysVisible) {
                // Keeps the dropdown from being dismissed when suggestions are always visible.
                mInput.enableDropdownDismiss(false);
            }

            if (mOnSuggestionListener != null) {
                // The listener gets the text typed before the click, not the title.
                mOnSuggestionListener.onSuggestionClick(mEnteredQuery, suggestion);
            }
        }
    }

    public void setOnSuggestionListener(OnSuggestionListener l) {
        mOnSuggestionListener = l;
    }

    public void clearSuggestions() {
        if (mSuggestionAdapter != null) {
            mSuggestionAdapter.clear();
        }
    }

    public void submit() {
        String query = mInput.getText().toString();
        // A plain submit uses the field's text as both the entered and the input query.
        onQueryTextSubmit(query, query);
    }

    /**
     * Lets a caller submit distinct entered and input queries, as a suggestion click does.
     */
    public void submitQuery(String originalQuery, String inputQuery) {
        onQueryTextSubmit(originalQuery, inputQuery);
    }

    /**
     * Stores both queries first, so clearSearchFocus, which may restore mInputQuery under context,
     * uses the submitted value; the query listener receives only inputQuery.
     */
    private void onQueryTextSubmit(String enteredQuery, String inputQuery) {
        mEnteredQuery = enteredQuery;
        mInputQuery = inputQuery;

        clearSearchFocus();

        if (mIconifyOnSubmit) {
            hideSearchInput();
        }

        if (mSuggestionProvider != null) {
            mSuggestionProvider.cancelCurrentSuggestion();
        }

        if (mOnQueryTextListener != null) {
            mOnQueryTextListener.onQueryTextSubmit(inputQuery);
        }
    }

    /**
     * Example: after submitting "Prague" with context respected, the field is set back to
     * "Prague", which is non-empty, so the view stays expanded; an empty field collapses when
     * iconify is enabled.
     */
    private void onSearchInputFocusCleared() {
        if (mRespectSearchViewContext) {
            setQuery(mInputQuery, true);
        }

        if (mIconifyEnabled && (mIconifyOnSubmit || mInput.getText().toString().isEmpty())) {
            hideSearchInput();
        }

        if (mOnQueryTextListener != null) {
            mOnQueryTextListener.onQueryTextFocusCleared();
        }
    }

    public void setIconifyEnabled(boolean iconifyAllowed) {
        this.mIconifyEnabled = iconifyAllowed;
    }

    /**
     * A disabled field gets no soft keyboard from showSearchInput and ignores suggestion clicks.
     */
    public void setInputEnabled(boolean enabled, int hintRes) {
        mInput.setEnabled(enabled);
        mInput.setHint(hintRes);
    }

    public void setOnVisibilityChangeListener(OnVisibilityChangeListener listener) {
        this.mOnVisibilityChangeListener = listener;
    }

    public SearchViewContext saveSearchViewContext() {
        SearchViewContext context = new SearchViewContext();
        context.enteredQuery = mEnteredQuery;
        context.inputQuery = mInputQuery;
        return context;
    }

    /**
     * The context must be non-null; the restored text is set with suggestions blocked.
     */
    public void loadSearchViewContext(SearchViewContext context) {
        this.mEnteredQuery = context.enteredQuery;
        this.mInputQuery = context.inputQuery;
        setQuery(mInputQuery, true);
    }

    public void setRespectSearchViewContext(boolean respect) {
        this.mRespectSearchViewContext = respect;
    }

    /**
     * Clear the contents of input on back key. Accessible only programmatically.
     * 
     * @param clear
     *            whether to clear the contents
     */
    public void setCloseOnBackKey(boolean clear) {
        // Passed straight to the input, which performs the clearing on back key.
        mInput.setClearOnBackKey(clear);
    }

    /**
     * Gives direct access to the inner field for settings not wrapped by this view.
     */
    public SearchInputView getSearchInputView() {
        return this.mInput;
    }
}
