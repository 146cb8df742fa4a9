package cz.telsavan.os;

import android.os.AsyncTask;

/**
 * AsyncTask whose executeAnu() runs on the thread pool, so several tasks run side by side.
 */
public abstract class AnuAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	@SafeVarargs
	public final AsyncTask<Params, Progress, Result> executeAnu(Params... params) {
		return executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}
}
