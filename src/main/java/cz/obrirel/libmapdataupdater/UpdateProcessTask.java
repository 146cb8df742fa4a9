/*
 * Downloads and installs a batch of map component updates in the background, reporting progress
 * through broadcasts. doInBackground first works out the total and already-finished sizes, then
 * downloads every part of each update with a pool of worker threads. Unless the task is cancelled,
 * it then moves each component's files into place. Only if every step succeeded does it record the
 * new versions and delete the update records. Outside silent mode, a timer recomputes the speed
 * and rebroadcasts progress every two seconds. The workers share the downloaded-size counters with
 * that timer and with the getters through this task's monitor.
 */
package cz.obrirel.libmapdataupdater;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;

import cz.telsavan.storage.ApplicationStorage;
import cz.telsavan.util.Log;
import cz.obrirel.libmapdataupdater.data.ComponentUpdate;
import cz.obrirel.libmapdataupdater.data.UpdateDatabase;
import cz.obrirel.libmapdataupdater.data.UpdateFile;
import cz.obrirel.libmapdataupdater.data.UpdatePart;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * <p>
 *     Task for processing component updates
 * </p>
 */
public class UpdateProcessTask extends MapUpdateTask<Void, Void, Void> {
    /**
     * Logging identificator
     */
    public static final String LOGTAG = "UpdateTask";


    /**
     * Intent extra string for download process progress
     */
    public static final String EXTRA_DOWNLOAD_PROGRESS = "progress";

    /**
     * Intent extra string for maximum of download process progress
     */
    public static final String EXTRA_DOWNLOAD_PROGRESS_MAX = "progressMax";

    /**
     * Intent extra string for current download speed
     */
    public static final String EXTRA_DOWNLOAD_SPEED = "speed";

    /**
     * Intent extra string for actually processed {@link ComponentUpdate}
     */
    public static final String EXTRA_COMPONENT_UPDATE = "updatedComponent";

    /**
     * Intent extra string for actual {@link UpdateTaskState} of proccessing update
     */
    public static final String EXTRA_UPDATE_STATE = "updateState";

    /**
     * Intent extra string for last set of updates we process
     */
    public static final String EXTRA_COMPONENT_UPDATE_LIST = "updatedComponentList";

    /**
     * Intent extra string for whatever update of the set has ended. Success is sucessfully downloaded
     * safe update.
     */
    public static final String EXTRA_UPDATE_END = "updateEnd";

    /**
     * Itent extra string for whatever update was cancelled
     */
    public static final String EXTRA_UPDATE_CANCELED = "updateCanceled";

    /**
     * Intent extra string for status of finished component update
     */
    public static final String EXTRA_SUCCESS = "success";

    /**
     * Attempts per file before a worker marks the whole part as failed.
     */
    private static final int DOWNLOAD_TRY_COUNT = 3;

    /**
     * Number of threads that download the files of one update part at the same time.
     */
    private static final int DOWNLOAD_WORKER_COUNT = 3;

    /**
     * Broadcast as ordinal(), so reordering these constants changes the integers sent in
     * EXTRA_UPDATE_STATE.
     */
    public enum UpdateTaskState {
        UTS_GettingUpdateInfo,
        UTS_PreparingFiles,
        UTS_DownloadingFiles,
        UTS_RemovingOldFiles,
        UTS_RemovingTempFiles,
        UTS_Complete;
    }

    private String mDataDirectory;

    private String mId;

    /**
     * Update database
     */
    private UpdateDatabase mUpdateDb;

    /**
     * Sum of ComponentUpdate.getSize() over the batch; the maximum in progress broadcasts.
     */
    private int mUpdateSize;

    /**
     * Progress counter that includes work finished in earlier runs; workers add to it under this
     * task's lock.
     */
    private int mCompleteDownloadedSize;

    /**
     * Only what this run downloaded; used for the speed so that resumed work does not inflate it.
     */
    private int mCurrentRunDownloadedSize = 0;

    private int mCurrentSpeed = 0;

    /**
     * Held by reference and returned as-is by getComponentUpdates.
     */
    private ArrayList<ComponentUpdate> mComponentUpdates;

    /**
     * Start of this run on the elapsedRealtime clock; the speed is measured from here.
     */
    private long mStart = 0;

    private boolean mSilentUpdate = false;

    private boolean mCancelledOnNoNetwork = false;

    /**
     * Application storage handling storage
     */
    private ApplicationStorage mStorage;

    /**
     * Created only for non-silent updates, so it stays null in silent mode.
     */
    private Timer mTimer;

    /**
     * Set per component before its workers start and read by processFile on the worker threads.
     */
    private int mCurrentUpdateType;

    /**
     * Constructor
     * @param taskId Task id
     * @param navaService {@link MapUpdateService} instance
     * @param updateDatabase Update database
     * @param updateInfos Update infos
     * @param isSilentUpdate Whatever it is silent update
     * @param dataDirectory Data directory
     * @param id Update id
     */
    public UpdateProcessTask(int taskId, MapUpdateService navaService, UpdateDatabase updateDatabase, ArrayList<ComponentUpdate> updateInfos,
                             boolean isSilentUpdate, String dataDirectory, String id) {
        super(taskId, navaService);

        mUpdateDb = updateDatabase;
        mSilentUpdate = isSilentUpdate;
        mComponentUpdates = updateInfos;
        mDataDirectory = dataDirectory;
        mId = id;
    }

    @Override
    public Void doInBackground(Void... params) {
        // Must be set before the timer starts, because the first speed run fires at once.
        mStart = SystemClock.elapsedRealtime();
        boolean processSuccess = true;

        if(!mSilentUpdate) {
            mTimer = new Timer();
            // First run at delay 0, then every 2000 ms.
            mTimer.schedule(new DownloadSpeedTask(), 0, 2000);
        }

        // calculate update sizes
        mUpdateSize = getAllUpdateSize();
        // Finished work is the total minus what the database still lists. For example, a total of
        // 1000 with 300 still listed gives a starting progress of 700.
        mCompleteDownloadedSize = (int) (mUpdateSize - getUncompleteUpdateSize());

        if(!mSilentUpdate)
            propagateProgress(mCompleteDownloadedSize, mUpdateSize, mCurrentSpeed);

        // process all updates
        for (ComponentUpdate update : mComponentUpdates) {
            // Called before the && so that every component is still processed after an earlier
            // failure.
            boolean success = processComponentUpdateFiles(update);
            processSuccess = processSuccess && success;

            if (isCancelled()) {
                break;
            }
        }

        // Nothing is moved or recorded for a cancelled run, so the stored update records remain
        // for a later run.
        if (!isCancelled()) {
            // finalize updates
            for (ComponentUpdate update : mComponentUpdates) {
                boolean sucess = finalizeComponentUpdateFiles(update);
                processSuccess = processSuccess && sucess;

                // propagate update done
                propagateUpdateDone(update, sucess);

                if (!sucess) {
                    // Runs only for a component whose move failed; the others keep their state.
                    MapUpdateService.setComponentUpdateUncomplete(update.getComponent());
                }
            }

            // complete finalization
            if(processSuccess) {
                // Versions are saved and records deleted only when every download and move in the
                // batch succeeded.
                for (ComponentUpdate update : mComponentUpdates) {
                    finalizeComponentUpdate(update);
                }
            }
        }

        // Null in silent mode, where no timer was made.
        if(mTimer != null) {
            mTimer.cancel();
        }

        // Sent on every path, cancelled or not, so listeners always get a final message.
        propagateEnd(isCancelled(), processSuccess);

        return null;
    }

    private int getAllUpdateSize() {
        int size = 0;
        for(ComponentUpdate update : mComponentUpdates)
            size += update.getSize();

        return size;
    }

    /**
     * Adds the database size of each part still stored for each update; those sizes come from
     * UpdateDatabase.
     */
    private int getUncompleteUpdateSize() {
        int size = 0;
        for (ComponentUpdate update : mComponentUpdates) {
            ArrayList<UpdatePart> updateParts = mUpdateDb.list(UpdatePart.class,
                    "updateId=" + update.getColumnId());

            for (UpdatePart updatePart : updateParts)
                size += mUpdateDb.getUpdatePartSize(updatePart.getColumnId());
        }

        return size;
    }

    private boolean processComponentUpdateFiles(ComponentUpdate componentUpdate) {
        Log.d(LOGTAG, "Processing update: " + componentUpdate.toUpdateInfo().toString());
        boolean processSuccess = true;

        propagateState(UpdateTaskState.UTS_DownloadingFiles, componentUpdate);

        // Go through all update parts and update them
        ArrayList<UpdatePart> updateParts = mUpdateDb.list(UpdatePart.class,
                                                           "updateId=?",
                                                           new String[] {Long.toString(componentUpdate.getColumnId())},
                                                           null);

        mCurrentUpdateType = componentUpdate.getUpdateType();

        // Moves the stored state from 400 to 401 and saves it before any part is downloaded.
        if (componentUpdate.getUpdateState() == 400) {
            componentUpdate.setUpdateState(401);
            mUpdateDb.update(componentUpdate);
        }

        // parse update parts and download them
        String downloadDir = ComponentUpdate.getComponentUpdatePath(componentUpdate.getUpdateType(), componentUpdate.getComponent());
        // Replaced for each component; the finalize steps later use the instance from the last
        // component processed.
        mStorage = new ApplicationStorage(mMapUpdateService, mDataDirectory);

        for (UpdatePart updatePart : updateParts) {
            // The &= keeps a failure of any part while still processing the later parts.
            processSuccess &= processUpdatePart(updatePart, downloadDir);

            if(isCancelled())
                return false;

            Log.d(LOGTAG, "Updating part: %s - %b", updatePart.getName(), processSuccess);
        }

        return processSuccess;
    }

    /**
     * Downloads one part's files into its own subdirectory and returns false if any file failed
     * after all its tries. The name check stops names like "../x" from leaving the update
     * directory.
     */
    private boolean processUpdatePart(UpdatePart updatePart, String downloadDir) {
        if (!isInsideDirectory(downloadDir, updatePart.getName())) {
            Log.w(LOGTAG, "Invalid update part name: %s", updatePart.getName());
            return false;
        }

        FileDownloadInfo componentFileInfo = new FileDownloadInfo();

        componentFileInfo.files = mUpdateDb.list(UpdateFile.class,
                                                       "updatePartId=?",
                                                       new String[] {Long.toString(updatePart.getColumnId())},
                                                       null);
        componentFileInfo.downloadDir = downloadDir + "/" + updatePart.getName();
        componentFileInfo.allSuccess = true;
        componentFileInfo.basePath = updatePart.getBaseUrl() + updatePart.getName();

        // All workers share one FileDownloadInfo, whose synchronized obtainFile gives each file to
        // exactly one worker.
        FileDownloadWorker [] downloadThreads = new FileDownloadWorker[DOWNLOAD_WORKER_COUNT];

        for(int workerCtr = 0; workerCtr < DOWNLOAD_WORKER_COUNT; ++workerCtr) {
            downloadThreads[workerCtr] = new FileDownloadWorker();
            downloadThreads[workerCtr].fileDownloadInfo = componentFileInfo;
            downloadThreads[workerCtr].start();
        }

        boolean interrupted = false;
        for(int i=0;i<DOWNLOAD_WORKER_COUNT; ++i) {
            try {
                // Waits for every worker, so allSuccess is final before it is read.
                downloadThreads[i].join();
            } catch(java.lang.InterruptedException ex) {
                Log.w(LOGTAG, "Main download thread interrupted!");
                ex.printStackTrace();
                interrupted = true;
                // Retries joining the same worker after an interrupt, so no running worker is left
                // behind.
                --i;
            }
        }
        if(interrupted)
            Thread.currentThread().interrupt();

        return componentFileInfo.allSuccess;
    }

    /**
     * Returns true when the saved length equals the recorded size, and then deletes the file's row
     * so a later run skips it.
     */
    private boolean processFile(UpdateFile file, String basePath, String downloadDir) {
        long saveResult = 0;
        boolean result = false;
        String fileName = file.getSimpleName();
        String url = basePath + file.getName();

        if (!isInsideDirectory(downloadDir, fileName)) {
            Log.w(LOGTAG, "Invalid file name: %s", fileName);
            return false;
        }

        // In a major, non-silent update a zero-size file is not fetched. saveResult stays 0, which
        // equals the recorded size of 0, so the file counts as done.
        if (mCurrentUpdateType == ComponentUpdate.UPDATE_TYPE_MINOR || mSilentUpdate || file.getSize() > 0) {
            saveResult = saveFileAtUrl(url, fileName, downloadDir);
        } else {
            Log.w(LOGTAG, "File with zero size in major update!");
        }

        // saveFileAtUrl returns -1 on errors, which matches no non-negative recorded size.
        if (saveResult == file.getSize()) {
            mUpdateDb.removeFrom(UpdateFile.class, "_id=?",
                                 new String[] {Long.toString(file.getColumnId())});
            result = true;
        } else {
            Log.w(LOGTAG, "Error proccessing file: %s (%d;%d)", url, saveResult, file.getSize());
        }

        return result;
    }

    /**
     * Compares canonical paths, so ".." parts and symbolic links are resolved first. Adding the
     * separator to the prefix rejects look-alikes. With base "/d/u", target "/d/uu/f" fails the
     * prefix "/d/u/", and "../x" resolves to "/d/x" and is rejected.
     */
    private static boolean isInsideDirectory(String baseDir, String relativePath) {
        try {
            File base = new File(baseDir).getCanonicalFile();
            File target = new File(base, relativePath).getCanonicalFile();
            String basePath = base.getPath();
            String targetPath = target.getPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return targetPath.equals(basePath) || targetPath.startsWith(prefix);
        } catch (IOException ex) {
            // A path that cannot be resolved is treated as outside.
            return false;
        }
    }

    private boolean finalizeComponentUpdateFiles(ComponentUpdate componentUpdate) {
        // Same directory that processComponentUpdateFiles downloaded into.
        final String downloadDir = ComponentUpdate.getComponentUpdatePath(componentUpdate.getUpdateType(), componentUpdate.getComponent());

        boolean result = true;
        Component component = MapUpdateService.getComponent(componentUpdate.getComponent());

        String destDir = ComponentUpdate.getComponentDataPath(componentUpdate.getComponent());
        // Files are moved only for update type 2, silent updates, or components requiring major
        // safe updates, and only if some bytes of the whole set are complete. The type checked
        // is that of this update.
        if((componentUpdate.getUpdateType() == ComponentUpdate.UPDATE_TYPE_MINOR || mSilentUpdate || component.requireMajorSafeUpdates()) && mCompleteDownloadedSize > 0) {
            // move downloaded files into the component data dir
            propagateState(UpdateTaskState.UTS_RemovingOldFiles, componentUpdate);
            // State 402 is stored before any file is moved.
            componentUpdate.setUpdateState(402);
            mUpdateDb.update(componentUpdate);

            Log.d(LOGTAG, "Copying component to %s from %s: ", destDir, downloadDir);
            // A missing download directory leaves result true, so there is nothing to move.
            if(mStorage.hasDirectory(downloadDir))
                result &= mStorage.moveDirectoryContent(downloadDir, destDir, true);

            // The download directory is deleted only after a full move, so files stay in place
            // when the move fails.
            if(result)
                mStorage.deleteDirectory(downloadDir);
        }

        return result;
    }

    /**
     * Saves the installed version and the size on disk of the component's data path, drops the
     * component from the pending updates and deletes its ComponentUpdate row.
     */
    private void finalizeComponentUpdate(ComponentUpdate componentUpdate) {
        String componentDataPath = ComponentUpdate.getComponentDataPath(componentUpdate.getComponent());
        String updatedComponentId = componentUpdate.getComponent();
        // Measured after finalizeComponentUpdateFiles moved the new files in.
        long componentSize = mStorage.getFileSize(componentDataPath);

        // get SharedPreferences and update version
        SharedPreferences prefs = mMapUpdateService.getPreferences();
        MapUpdateService.saveCurrentVersion(prefs, updatedComponentId, componentUpdate.getVersion().toString());
        MapUpdateService.saveComponentSize(prefs, updatedComponentId, componentSize);
        MapUpdateService.removeComponentFromUpdates(updatedComponentId);

        // remove the finished update record
        propagateState(UpdateTaskState.UTS_RemovingTempFiles, componentUpdate);

        mUpdateDb.removeFrom(ComponentUpdate.class, "_id=?",
                new String[] {Long.toString(componentUpdate.getColumnId())});
    }

    /**
     * This and the other propagate methods all use the "updateUpdateProcess" action and add mId
     * under "extraUpdateId", so broadcasts from different update runs can be told apart.
     */
    private void propagateProgress(int progress, int progressMax, int speed) {
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_DOWNLOAD_PROGRESS, progress);
        bundle.putInt(EXTRA_DOWNLOAD_PROGRESS_MAX, progressMax);
        bundle.putInt(EXTRA_DOWNLOAD_SPEED, speed);
        bundle.putString("extraUpdateId", mId);

        mMapUpdateService.broadcastData("updateUpdateProcess", bundle);
    }

    private void propagateState(UpdateTaskState state, ComponentUpdate componentUpdate) {
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_UPDATE_STATE, state.ordinal());
        bundle.putParcelable(EXTRA_COMPONENT_UPDATE, componentUpdate.toUpdateInfo());
        bundle.putString("extraUpdateId", mId);

        mMapUpdateService.broadcastData("updateUpdateProcess", bundle);
    }

    /**
     * end carries the overall success flag from doInBackground, not whether the run finished.
     */
    private void propagateEnd(boolean canceled, boolean end) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(EXTRA_UPDATE_END, end);
        bundle.putBoolean(EXTRA_UPDATE_CANCELED, canceled);
        bundle.putString("extraUpdateId", mId);

        // Sends the whole batch, so the final broadcast lists every component of the run.
        ArrayList<ComponentInfo> infoList = new ArrayList<ComponentInfo>();
        for(ComponentUpdate update : mComponentUpdates) {
            infoList.add(update.toUpdateInfo());
        }
        bundle.putParcelableArrayList(EXTRA_COMPONENT_UPDATE_LIST, infoList);
        mMapUpdateService.broadcastData("updateUpdateProcess", bundle);
    }

    private void propagateUpdateDone(ComponentUpdate update, boolean success) {
        ComponentInfo info = update.toUpdateInfo();

        Bundle bundle = new Bundle();
        bundle.putBoolean(EXTRA_SUCCESS, success);
        bundle.putParcelable(EXTRA_COMPONENT_UPDATE, info);
        bundle.putString("extraUpdateId", mId);

        mMapUpdateService.broadcastData("updateUpdateProcess", bundle);
    }

    /**
     * Silent updates block and, per isCancelable, cannot be cancelled.
     */
    public boolean isBlocking() {
        return mSilentUpdate;
    }

    /**
     * Streams the URL body into name inside tempDir and returns the count from writeFileStream, or
     * -1 when the URL or the I/O fails.
     */
    private long saveFileAtUrl(String url, String name, String tempDir) {
        long saveResult = -1;
        HttpURLConnection connection = null;
        InputStream inputStream = null;

        try {
            URL urlObject = new URL(url);
            connection = (HttpURLConnection)urlObject.openConnection();
            inputStream = connection.getInputStream();
            saveResult = mStorage.writeFileStream(name, tempDir, inputStream);
        } catch (MalformedURLException ex) {
            Log.w(LOGTAG, "Malformed url for file: %s", ex.toString());
        } catch (IOException ex) {
            Log.w(LOGTAG, "IOException when getting bitmap: %s", ex.toString());
        } finally {
            // The stream and connection are closed in finally so a failed write still releases
            // them.
            if(inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    Log.w(LOGTAG, "IOException when closing stream: %s", ex.toString());
                }
            }
            if(connection != null)
                connection.disconnect();
        }

        return saveResult;
    }

    /**
     * Synchronized with isCancelledOnNoNetwork so readers see the flag together with the cancel.
     */
    public synchronized void cancelOnNoNetwork() {
        cancel(true);
        mCancelledOnNoNetwork = true;
    }

    public synchronized boolean isCancelledOnNoNetwork() {
        return mCancelledOnNoNetwork;
    }

    public ArrayList<ComponentUpdate> getComponentUpdates() {
        return mComponentUpdates;
    }

    @Override
    public boolean isCancelable() {
        return !mSilentUpdate;
    }

    public String getUpdateId() {
        return mId;
    }

    /**
     * Shared work queue and result for one update part; its fields are set before the workers
     * start.
     */
    private static class FileDownloadInfo {
        ArrayList<UpdateFile> files;
        String downloadDir;
        String basePath;
        boolean allSuccess = true;
        int currentIndex = 0;

        /**
         * Hands out files in list order and returns null when the list is used up, which ends the
         * worker's loop.
         */
        synchronized UpdateFile obtainFile() {
            UpdateFile result = null;
            if(files.size() != currentIndex) {
                result = files.get(currentIndex);
                ++currentIndex;
            }

            return result;
        }

        /**
         * Only ever called with false, so any single failing file makes the whole part fail.
         */
        synchronized void setSuccess(boolean success) {
            this.allSuccess = success;
        }
    }

    private class FileDownloadWorker extends Thread {
        FileDownloadInfo fileDownloadInfo;

        @Override
        public void run() {
            // Each worker keeps taking files until the queue is empty or the task is cancelled.
            UpdateFile file = fileDownloadInfo.obtainFile();
            while(file != null) {
                int tryCtr = 0;
                boolean success = false;
                // Up to DOWNLOAD_TRY_COUNT attempts per file, with no wait between them.
                for(; tryCtr<DOWNLOAD_TRY_COUNT; ++tryCtr) {
                    if(processFile(file, fileDownloadInfo.basePath, fileDownloadInfo.downloadDir)) {
                        // success
                        synchronized (UpdateProcessTask.this) {
                            mCompleteDownloadedSize += file.getSize();
                            mCurrentRunDownloadedSize += file.getSize();
                        }
                        success = true;
                        break;
                    } else {
                        Log.w(LOGTAG, "Error proccessing file %s, try %d", file.getName(), tryCtr);
                    }

                    // Checked after each failed try so a cancel does not wait for all retries.
                    if(isCancelled())
                        break;
                }

                if(!success) {
                    fileDownloadInfo.setSuccess(false);
                }

                // A cancelled worker marks the part failed even if this file succeeded, then stops
                // taking files.
                if(isCancelled()) {
                    fileDownloadInfo.setSuccess(false);
                    return;
                }

                file = fileDownloadInfo.obtainFile();
            }
        }
    }

    public synchronized int getProgress() {
        return mCompleteDownloadedSize;
    }

    public synchronized int getMaxProgress() {
        return mUpdateSize;
    }

    public synchronized int getCurrentSpeed() {
        return mCurrentSpeed;
    }

    /**
     * Runs on the timer thread. Speed is this run's downloaded size divided by whole elapsed
     * seconds: 600 units after 3 s gives 200. During the first second timeDiff is 0, so the
     * previous speed is kept.
     */
    private class DownloadSpeedTask extends TimerTask {

        @Override
        public void run() {
            long timeDiff = (SystemClock.elapsedRealtime() - mStart) / 1000;
            if(timeDiff > 0)
                mCurrentSpeed = (int) (mCurrentRunDownloadedSize / timeDiff);

            // No progress broadcast after cancellation.
            if(!isCancelled())
                propagateProgress(mCompleteDownloadedSize, mUpdateSize, mCurrentSpeed);
        }
    }
}
