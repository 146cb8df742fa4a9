/*
 * Base for background tasks run by MapUpdateService: keeps the task id and owning service, and
 * reports completion or cancellation back through onUpdateTaskEnd and onUpdateTaskCancelled.
 */
package cz.obrirel.libmapdataupdater;

import cz.telsavan.os.AnuAsyncTask;

/**
 * Abstract base class for asynchronous tasks created by MapUpdateService.
 */
public abstract class MapUpdateTask<Params, Progress, Result> extends AnuAsyncTask<Params, Progress, Result> {

	public final int taskId;
	protected MapUpdateService mMapUpdateService;

	public MapUpdateTask(int taskId, MapUpdateService mapUpdateService) {
		this.taskId = taskId;
		mMapUpdateService = mapUpdateService;
	}

	@Override
	protected void onPostExecute(Result result) {
		mMapUpdateService.onUpdateTaskEnd(this);
	}

	@Override
	protected void onCancelled(Result result){
		mMapUpdateService.onUpdateTaskCancelled(this);
	}
	
	public abstract boolean isCancelable();
}
