package cz.telsavan.search;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Suggestion provider abstract class. <code>onSuggestRequested()</code> is
 * called when a query needs to be autocompleted. This method is called on a
 * background thread, so provider can use time consuming methods to process
 * the query if needed.
 */
public abstract class AbstractSuggestionProvider {

	/**
	 * Callback interface for results from suggestion provider.
	 */
	public interface SuggestionProviderListener {

		/**
		 * Handle suggestion provider's suggestion results.
		 * 
		 * @param query The query these results are for.
		 *        
		 * @param results Suggestion results from provider.
		 */
		void onSuggestionsFound(String query, List<Suggestion> results);
	}

	/**
	 * Bound to the Looper of the thread running the constructor, so results posted from the
	 * background reach the listener on that thread.
	 */
	private Handler mSuggestionHandler;
	private SuggestionProviderListener mSuggestionProviderListener;
	/**
	 * Weak, so a finished task can be collected; after that cancelCurrentSuggestion does nothing.
	 */
	private WeakReference<SuggestTask> mLastSuggestTask;
	private String mLastQuery;

	private static class SuggestionHandler extends Handler {

		private WeakReference<AbstractSuggestionProvider> mProvider;

		public SuggestionHandler(AbstractSuggestionProvider provider) {
			mProvider = new WeakReference<AbstractSuggestionProvider>(provider);
		}

		@Override
		public void handleMessage(Message msg) {
			AbstractSuggestionProvider provider = mProvider.get();

			if (provider != null) {
				SuggestionResultHolder holder = (SuggestionResultHolder) msg.obj;
				provider.onSuggestionsAvailabe(holder.query, holder.suggestions);
			}
		}
	}

	private static class SuggestionResultHolder {
		String query;
		List<Suggestion> suggestions;
	}

	private class SuggestTask extends AsyncTask<Object, Void, List<Suggestion>> {
		
		private String mQuery;

		@Override
		protected List<Suggestion> doInBackground(Object... params) {
			// A task cancelled before it runs returns null, and null results never reach the
			// listener.
			if (!isCancelled()) {
				mQuery = (String) params[0];
				return onSuggestRequested(mQuery);
			} else {
				return null;
			}
		}

		@Override
		protected void onPostExecute(List<Suggestion> result) {
			// A cancelled task's results are dropped even if onSuggestRequested already finished.
			if (!isCancelled()) {
				onSuggestionsAvailabe(mQuery, result);
			}
		}
	}

	public AbstractSuggestionProvider() {
		mSuggestionHandler = new SuggestionHandler(this);
	}


	/**
	 *  Requests suggestions to the input query. Non-blocking.
	 *  
	 * @param query Input query to suggest for.
	 */
	public synchronized void suggest(String query) {
		// Set before the task starts so that results from older tasks fail the check in
		// onSuggestionsAvailabe.
		mLastQuery = query;
		final SuggestTask lastSuggestTask = new SuggestTask();
		lastSuggestTask.execute(query);
		mLastSuggestTask = new WeakReference<SuggestTask>(lastSuggestTask);
	}

	
	/**
	 * Terminates the last running task started by <code>suggest()</code>.
	 */
	public synchronized void cancelCurrentSuggestion() {
		if (mLastSuggestTask != null && mLastSuggestTask.get() != null) {
			// Only the last task is cancelled. Earlier tasks keep running, but their results are
			// filtered by query. cancel(true) may interrupt onSuggestRequested.
			mLastSuggestTask.get().cancel(true);
		}
	}

	/**
	 * @param l The callback that will run on UI thread.
	 */
	public void setSuggestionProviderListener(SuggestionProviderListener l) {
		mSuggestionProviderListener = l;
	}

	/**
	 * Called typically in <code>onSuggestRequested()</code> to publish partial
	 * results of suggestion.
	 * 
	 * @param query Query to which the result are related.
	 * @param partialResults Partial results of suggestion.
	 */
	protected synchronized void publishPartialSuggestions(String query,
			List<Suggestion> partialResults) {

		// May be called from the background thread. The handler delivers the holder on its own
		// thread, where the same last-query check applies.
		Message message = mSuggestionHandler.obtainMessage();
		SuggestionResultHolder holder = new SuggestionResultHolder();
		holder.query = query;
		holder.suggestions = partialResults;
		message.obj = holder;
		mSuggestionHandler.sendMessage(message);
	}

	/**
	 * Publish results of suggestions. Results for queries other than the last
	 * requested one are dropped.
	 * 
	 * @param query Query to which the result are related.
	 * @param results Suggestion results.
	 */
	private synchronized void onSuggestionsAvailabe(String query, List<Suggestion> results) {
		// Identity comparison: only results tagged with the exact String instance last passed to
		// suggest() get through, and an equal but separate instance is dropped. Null results and a
		// missing listener also drop them.
		if (query == mLastQuery && mSuggestionProviderListener != null && results != null) {
			mSuggestionProviderListener.onSuggestionsFound(query, results);
		}
	}

	/**
	 * Called on a background thread to get suggestions to the input query.
	 * 
	 * @param query Input query to suggest for.
	 * @return Results of suggestion or null.
	 */
	protected abstract List<Suggestion> onSuggestRequested(String query);
}
