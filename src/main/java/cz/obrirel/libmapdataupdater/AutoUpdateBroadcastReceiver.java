/*
 * Reacts to map-update broadcasts by splitting every component list on its internal flag. Internal
 * components are started or resumed straight away with no prompt. External ones are listed in a
 * dialog and only start or resume when the user taps its positive button, which also opens a
 * progress dialog. Progress, state and end callbacks write into that dialog through
 * mProgressDialogHolder, which is set when the dialog is shown and cleared when it is dismissed,
 * so each of them checks it for null first. After a successful internal update, map data is
 * reloaded unless offline mode is on.
 */
package cz.obrirel.libmapdataupdater;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import cz.telsavan.storage.ApplicationStorage;
import cz.obrirel.libmapy.render.MapController;

import java.util.ArrayList;

public class AutoUpdateBroadcastReceiver extends BaseUpdateBroadcastReceiver {

    /**
     * Used for service calls, layout inflation and the AlertDialog builders, so it has to be a
     * context that can show dialogs.
     */
    private Context mContext;

    /**
     * Supplies both resource paths and is told to reload data after a successful internal update.
     */
    private MapController mMapController;

    /**
     * Passed unchanged to MapUpdateService.checkUpdates as its offline flag.
     */
    private boolean mCheckOffline;

    /**
     * Non-null only while a progress dialog is open; the dismiss listener in showProgressDialog
     * resets it to null.
     */
    private UpdateProgressDialogHolder mProgressDialogHolder;

    /**
     * Last progress value from onDownloadProgress, shown as the left side of the size label.
     */
    private long mUpdateSize;

    /**
     * Last progressMax value from onDownloadProgress, shown as the right side of the size label.
     */
    private long mCompleteSize;

    public AutoUpdateBroadcastReceiver(Context context, MapController mapController, boolean checkOffline) {
        mContext = context;
        mMapController = mapController;
        mCheckOffline = checkOffline;
    }

    /**
     * The result does not come back from this call. It arrives as a broadcast that the base class
     * routes to onUpdatesAvailable or onUpdatesCheckFailed. A MapUpdateException only prints its
     * stack trace.
     */
    public void checkUpdates(){
        try {
            MapUpdateService.checkUpdates(mContext, mCheckOffline);
        } catch (MapUpdateExceptions.MapUpdateException e) {
            e.printStackTrace();
        }
    }

    /**
     * The false flag pairs with the external resource path, matching the true flag and internal
     * path used in onInternalUpdatesAvailable.
     */
    private void startUpdate(ArrayList<ComponentInfo> updates){
        showProgressDialog();
        MapUpdateService.startUpdate(mContext, updates, false, getOfflineResourcePath(), null);
    }

    /**
     * Same as startUpdate but resumes unfinished components; it is reached from the continue
     * button of the unfinished-updates dialog.
     */
    private void resumeUpdate(ArrayList<ComponentInfo> updates){
        showProgressDialog();
        MapUpdateService.resumeUpdate(mContext, updates, false, getOfflineResourcePath(), null);
    }

    /**
     * Only the cancel button of the progress dialog calls this.
     */
    private void cancelUpdate(){
        MapUpdateService.cancelUpdate(mContext, null);
    }

    /**
     * Both lists are split independently, so one check can drive both paths. For example, updates
     * [A internal, B external] with no unfinished ones starts A at once and shows the new-updates
     * dialog for B. The method is final, so subclasses customise behaviour through
     * onExternalUpdatesAvailable and the other hooks instead.
     */
    @Override
    protected final void onUpdatesAvailable(ArrayList<ComponentInfo> updates, ArrayList<ComponentInfo> uncompleteUpdates) {
        ArrayList<ComponentInfo> internalUpdates = resolveInternalUpdates(updates);
        ArrayList<ComponentInfo> externalUpdates = resolveExternalUpdates(updates);
        ArrayList<ComponentInfo> uncompleteInternalUpdates = resolveInternalUpdates(uncompleteUpdates);
        ArrayList<ComponentInfo> uncompleteExternalUpdates = resolveExternalUpdates(uncompleteUpdates);
        onInternalUpdatesAvailable(internalUpdates, uncompleteInternalUpdates);
        onExternalUpdatesAvailable(externalUpdates, uncompleteExternalUpdates);
    }

    /**
     * Unfinished work wins: if any internal update is unfinished, only those are resumed and new
     * internal updates in the same batch are not started. If both lists are empty, nothing
     * happens.
     */
    private void onInternalUpdatesAvailable(ArrayList<ComponentInfo> updates, ArrayList<ComponentInfo> uncompleteUpdates){
        if (!uncompleteUpdates.isEmpty()){
            MapUpdateService.resumeUpdate(mContext, uncompleteUpdates, true, getInternalResourcePath(), null);
        } else if(!updates.isEmpty()){
            MapUpdateService.startUpdate(mContext, updates, true, getInternalResourcePath(), null);
        }
    }

    /**
     * Same priority as the internal path, but it asks the user first. An unfinished external
     * update means the new-updates dialog is not shown in this round.
     */
    protected void onExternalUpdatesAvailable(ArrayList<ComponentInfo> updates, ArrayList<ComponentInfo> uncompleteUpdates){
        if (!uncompleteUpdates.isEmpty()){
            showUncompleteUpdatesDialog(uncompleteUpdates);
        } else if(!updates.isEmpty()){
            showNewUpdatesDialog(updates);
        }
    }

    @Override
    protected void onComponentUpdateStateChanged(UpdateProcessTask.UpdateTaskState state, ComponentInfo updateInfo, String id) {
        // State changes of internal components are ignored, so only external work is described in
        // the progress dialog.
        if (!updateInfo.internal){
            if (mProgressDialogHolder != null){
                mProgressDialogHolder.componentName.setText(resolveComponentReadableName(updateInfo.name));
                mProgressDialogHolder.componentState.setText(resolveStateReadableName(state));
            }
        }
    }

    @Override
    protected void onDownloadProgress(int progress, int progressMax, int speed, String id) {
        // The values are stored even when no dialog is open. For example, progress 512000 and max
        // 2048000 set the bar to that ratio, and the size label reads sizeToString(512000) + " / "
        // + sizeToString(2048000). Speed is shown with a "/s" suffix.
        mUpdateSize = progress;
        mCompleteSize = progressMax;
        if (mProgressDialogHolder != null){
            mProgressDialogHolder.progress.setProgress(progress);
            mProgressDialogHolder.progress.setMax(progressMax);
            mProgressDialogHolder.speed.setText(ApplicationStorage.sizeToString(speed)+"/s");
            mProgressDialogHolder.size.setText(ApplicationStorage.sizeToString(mUpdateSize)+" / "+ApplicationStorage.sizeToString(mCompleteSize));
        }
    }

    /**
     * Final dispatcher: the internal flag of the finished component picks the hook.
     */
    @Override
    protected final void onComponentUpdateEnd(ComponentInfo updateInfo, boolean success, String id) {
        if (updateInfo.internal) {
            onInternalUpdateComponentEnd(updateInfo, success);
        } else {
            onExternalUpdateComponentEnd(updateInfo, success);
        }
    }

    /**
     * Empty hook for subclasses; nothing is shown for internal components.
     */
    protected void onInternalUpdateComponentEnd(ComponentInfo updateInfo, boolean success){
    }

    /**
     * Shows the component name with a success or failure message in the open progress dialog, if
     * there is one.
     */
    protected void onExternalUpdateComponentEnd(ComponentInfo updateInfo, boolean success){
        if (mProgressDialogHolder != null){
            mProgressDialogHolder.componentName.setText(updateInfo.name);
            mProgressDialogHolder.componentState.setText(success ? R.string.message_update_success : R.string.message_update_failed);
        }
    }

    /**
     * Each hook runs only when its part of the list is non-empty, so an update made only of
     * internal components never touches the progress dialog.
     */
    @Override
    protected final void onUpdateEnd(boolean canceled, boolean success, ArrayList<ComponentInfo> updates, String id) {
        ArrayList<ComponentInfo> internalUpdates = resolveInternalUpdates(updates);
        ArrayList<ComponentInfo> externalUpdates = resolveExternalUpdates(updates);
        if (!internalUpdates.isEmpty()) {
            onInternalUpdateEnd(canceled, success, internalUpdates);
        }
        if (!externalUpdates.isEmpty()) {
            onExternalUpdateEnd(canceled, success, externalUpdates);
        }
    }

    protected void onInternalUpdateEnd(boolean canceled, boolean success, ArrayList<ComponentInfo> updates){
        // All three conditions are needed: a failed update, a missing controller or enabled
        // offline mode each skip the reload.
        if (success && mMapController != null && !mMapController.isOfflineModeEnabled()){
            mMapController.reloadMapData();
        }
    }

    protected void onExternalUpdateEnd(boolean canceled, boolean success, ArrayList<ComponentInfo> updates){
        // After a cancel, the dialog text is left as it was. Otherwise the name line shows the
        // completion message and the state line is cleared.
        if (!canceled && mProgressDialogHolder != null){
            mProgressDialogHolder.componentName.setText(R.string.message_update_complete);
            mProgressDialogHolder.componentState.setText("");
        }
    }

    /**
     * Check failures are ignored here; no dialog or message is shown.
     */
    @Override
    protected void onUpdatesCheckFailed() {
    }

    /**
     * Adds one row per component, with name and formatted size, to the inflated container. The
     * positive button starts the update and the negative one dismisses. Back can close the dialog,
     * but a touch outside cannot.
     */
    private void showNewUpdatesDialog(final  ArrayList<ComponentInfo> updates){
        ViewGroup contentView = (ViewGroup) View.inflate(mContext, R.layout.dialog_updates_available, null);

        View updateInfo;
        for (ComponentInfo update : updates) {
            updateInfo = View.inflate(mContext, R.layout.layout_update_info, null);
            ((TextView) updateInfo.findViewById(R.id.componentUpdateName)).setText(resolveComponentReadableName(update.name));
            ((TextView) updateInfo.findViewById(R.id.componentUpdateSize)).setText(ApplicationStorage.sizeToString(update.getUpdateSize()));
            contentView.addView(updateInfo);
        }

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button starts the update; any other button just closes the
                // dialog.
                if (which == AlertDialog.BUTTON_POSITIVE){
                    AutoUpdateBroadcastReceiver.this.startUpdate(updates);
                } else {
                    dialog.dismiss();
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setView(contentView)
                .setTitle(R.string.title_new_upates)
                .setPositiveButton(R.string.button_update, listener)
                .setNegativeButton(R.string.button_cancel, listener)
                .setCancelable(true).show().setCanceledOnTouchOutside(false);
    }

    /**
     * Mirror of showNewUpdatesDialog for unfinished components: it has a different title and
     * button text, and its positive button resumes instead of starting.
     */
    private void showUncompleteUpdatesDialog(final  ArrayList<ComponentInfo> updates){
        ViewGroup contentView = (ViewGroup) View.inflate(mContext, R.layout.dialog_updates_available, null);

        View updateInfo;
        for (ComponentInfo update : updates) {
            updateInfo = View.inflate(mContext, R.layout.layout_update_info, null);
            ((TextView) updateInfo.findViewById(R.id.componentUpdateName)).setText(resolveComponentReadableName(update.name));
            ((TextView) updateInfo.findViewById(R.id.componentUpdateSize)).setText(ApplicationStorage.sizeToString(update.getUpdateSize()));
            contentView.addView(updateInfo);
        }

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == AlertDialog.BUTTON_POSITIVE){
                    AutoUpdateBroadcastReceiver.this.resumeUpdate(updates);
                } else {
                    dialog.dismiss();
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setView(contentView)
                .setTitle(R.string.title_uncomplete_upates)
                .setPositiveButton(R.string.button_continue, listener)
                .setNegativeButton(R.string.button_cancel, listener)
                .setCancelable(true).show().setCanceledOnTouchOutside(false);
    }

    /**
     * Builds the views and fills the holder before showing the dialog, so the holder is complete
     * by the time the dialog is visible. Back and outside touches cannot close the dialog; only
     * its cancel button does, and that also asks the service to cancel.
     */
    private void showProgressDialog(){
        View contentView = View.inflate(mContext, R.layout.dialog_update_progress, null);

        mProgressDialogHolder = new UpdateProgressDialogHolder();
        mProgressDialogHolder.progress = (ProgressBar) contentView.findViewById(R.id.updateProgress);
        mProgressDialogHolder.componentName = (TextView) contentView.findViewById(R.id.updateComponentName);
        mProgressDialogHolder.componentState = (TextView) contentView.findViewById(R.id.updateComponentState);
        mProgressDialogHolder.speed = (TextView) contentView.findViewById(R.id.updateSpeed);
        mProgressDialogHolder.size = (TextView) contentView.findViewById(R.id.updateSize);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AutoUpdateBroadcastReceiver.this.cancelUpdate();
            }
        };
        // Clearing the holder on dismiss stops later broadcasts from writing into views of a
        // closed dialog.
        DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                AutoUpdateBroadcastReceiver.this.mProgressDialogHolder = null;
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        mProgressDialogHolder.dialog = builder.setTitle(R.string.title_updating)
                .setView(contentView)
                .setNegativeButton(R.string.button_cancel, listener)
                .setCancelable(false).show();
        // Set on the dialog that show() returned, because the builder's setCancelable covers only
        // the back key.
        mProgressDialogHolder.dialog.setCanceledOnTouchOutside(false);
        mProgressDialogHolder.dialog.setOnDismissListener(dismissListener);
    }

    /**
     * Delegates to the map controller; used as the target path for internal updates.
     */
    protected String getInternalResourcePath(){
        return mMapController.getInternalResourcePath();
    }

    /**
     * Delegates to the controller's external resource path, which startUpdate and resumeUpdate use
     * for external components.
     */
    protected String getOfflineResourcePath(){
        return mMapController.getExternalResourcePath();
    }

    private String resolveComponentReadableName(String componentName){
        //TODO resolve componentName
        return componentName;
    }

    /**
     * Maps four task states to localised strings. Any other state gives an empty string, which
     * clears the state label.
     */
    private String resolveStateReadableName(UpdateProcessTask.UpdateTaskState state){
        String result;
        switch (state){
            case UTS_DownloadingFiles:
                result = mContext.getString(R.string.state_downloading_files);
                break;
            case UTS_RemovingOldFiles:
                result = mContext.getString(R.string.state_updating_files);
                break;
            case UTS_RemovingTempFiles:
                result = mContext.getString(R.string.state_removing_temp_files);
                break;
            case UTS_Complete:
                result = mContext.getString(R.string.state_complete);
                break;
            default:
                result = "";
        }
        return result;
    }

    /**
     * Returns a new list of the internal components in input order. Together with
     * resolveExternalUpdates it splits the input into two parts; for [A int, B ext, C int] this
     * returns [A, C].
     */
    protected ArrayList<ComponentInfo> resolveInternalUpdates(ArrayList<ComponentInfo> updates){
        ArrayList<ComponentInfo> internalUpdates = new ArrayList<ComponentInfo>();
        for (ComponentInfo update : updates) {
            if (update.internal){
                internalUpdates.add(update);
            }
        }
        return internalUpdates;
    }

    /**
     * Complement of resolveInternalUpdates; for [A int, B ext, C int] this returns [B].
     */
    protected ArrayList<ComponentInfo> resolveExternalUpdates(ArrayList<ComponentInfo> updates){
        ArrayList<ComponentInfo> externalUpdates = new ArrayList<ComponentInfo>();
        for (ComponentInfo update : updates) {
            if (!update.internal){
                externalUpdates.add(update);
            }
        }
        return externalUpdates;
    }

    /**
     * Views of the open progress dialog, looked up once in showProgressDialog so callbacks can
     * update them directly.
     */
    private static class UpdateProgressDialogHolder {
        ProgressBar progress;
        Dialog dialog;
        TextView componentName;
        TextView componentState;
        TextView speed;
        TextView size;
    }
}
