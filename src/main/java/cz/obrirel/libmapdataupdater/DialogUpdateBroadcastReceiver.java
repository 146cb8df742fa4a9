/*
 * Turns update broadcasts, delivered through the base receiver's callbacks, into dialogs. A
 * finished check shows a list of groups and their sizes, preferring unfinished updates over new
 * ones; confirming resumes or starts the update through MapUpdateService and opens a progress
 * dialog. Progress, state and end callbacks write into that dialog's views only while
 * mProgressDialogHolder is set, and dismissing the dialog clears it so later callbacks skip the
 * UI. Downloaded files go under the app's external files directory.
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
import android.widget.Toast;

import cz.telsavan.storage.ApplicationStorage;

import java.util.ArrayList;

public class DialogUpdateBroadcastReceiver extends BaseUpdateBroadcastReceiver {
	private Context mContext;
	private UpdateProgressDialogHolder mProgressDialogHolder;
	/**
	 * Byte counts from the latest progress callback, shown as "done / total".
	 */
	private long mCompleteSize;
	private long mUpdateSize;

	public DialogUpdateBroadcastReceiver(Context context) {
		mContext = context;
	}

	public void checkUpdates() {
		try {
			MapUpdateService.checkUpdates(mContext, true);
		} catch (MapUpdateExceptions.MapUpdateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Start update process.
	 * 
	 * @param updates
	 *            List of updates.
	 */
	private void startUpdate(ArrayList<ComponentInfo> updates) {
		// Creates the holder before the service call; callbacks handled while it is null leave the
		// UI untouched.
		showProgressDialog();
		MapUpdateService.startUpdate(mContext, updates, false, getOfflineResourcePath(), null);
	}

	/**
	 * Resume update process.
	 * 
	 * @param updates
	 *            List of updates.
	 */
	private void resumeUpdate(ArrayList<ComponentInfo> updates) {
		showProgressDialog();
		MapUpdateService.resumeUpdate(mContext, updates, false, getOfflineResourcePath(), null);
	}

	private void cancelUpdate() {
		MapUpdateService.cancelUpdate(mContext, null);
	}

	@Override
	protected void onUpdatesAvailable(ArrayList<ComponentInfo> availableUpdates, ArrayList<ComponentInfo> uncompleteUpdates) {
		// Unfinished updates win over new ones; when both lists are empty nothing is shown, and
		// neither list may be null.
		if (!uncompleteUpdates.isEmpty()) {
			showUncompleteUpdatesDialog(uncompleteUpdates);
		} else if (!availableUpdates.isEmpty()) {
			showNewUpdatesDialog(availableUpdates);
		}
	}

	@Override
	protected void onComponentUpdateStateChanged(UpdateProcessTask.UpdateTaskState state, ComponentInfo component, String requestId) {
		if (mProgressDialogHolder != null) {
			mProgressDialogHolder.componentName.setText(resolveComponentReadableName(component.name));
			mProgressDialogHolder.componentState.setText(resolveStateReadableName(state));
		}
	}

	@Override
	protected void onDownloadProgress(int progress, int progressMax, int speed, String requestId) {
		// Stored even without a dialog, so the fields always hold the last broadcast values.
		mUpdateSize = progress;
		mCompleteSize = progressMax;
		if (mProgressDialogHolder != null) {
			mProgressDialogHolder.progress.setProgress(progress);
			mProgressDialogHolder.progress.setMax(progressMax);
			mProgressDialogHolder.speed.setText(ApplicationStorage.sizeToString(speed)+"/s");
			mProgressDialogHolder.size.setText(ApplicationStorage.sizeToString(mUpdateSize)+" / "+ApplicationStorage.sizeToString(mCompleteSize));
		}
	}

	@Override
	protected void onComponentUpdateEnd(ComponentInfo component, boolean success, String requestId) {
		if (mProgressDialogHolder != null) {
			// Uses the raw component name; resolveComponentReadableName returns it unchanged
			// anyway.
			mProgressDialogHolder.componentName.setText(component.name);
			mProgressDialogHolder.componentState.setText(success ? R.string.message_update_success : R.string.message_update_failed);
		}
	}

	@Override
	protected void onUpdateEnd(boolean canceled, boolean success, ArrayList<ComponentInfo> components, String requestId) {
		// A cancelled run keeps its last texts; otherwise the completion message appears whether
		// or not the update succeeded.
		if (!canceled && mProgressDialogHolder != null) {
			mProgressDialogHolder.componentName.setText(R.string.message_update_complete);
			mProgressDialogHolder.componentState.setText("");
		}
	}

	@Override
	protected void onUpdatesCheckFailed() {
		Toast.makeText(mContext, R.string.message_update_check_failed, Toast.LENGTH_LONG).show();
	}

	private void showNewUpdatesDialog(final ArrayList<ComponentInfo> updates) {
		ViewGroup contentView = (ViewGroup) View.inflate(mContext, R.layout.dialog_updates_available, null);
		// Groups come from the base class helper; each group's size is the sum of its components'
		// update sizes, e.g. 10 MB and 5 MB show as 15 MB. The cast holds because the groups are
		// built from this ComponentInfo list.
		ArrayList<ComponentGroup> groups = sortIntoGroups(updates);
		for (ComponentGroup group : groups) {
			long size = 0;
			for (Component component : group.components) {
				size += ((ComponentInfo) component).getUpdateSize();
			}
			View updateInfo = View.inflate(mContext, R.layout.layout_update_info, null);
			((TextView) updateInfo.findViewById(R.id.componentUpdateName)).setText(group.name);
			((TextView) updateInfo.findViewById(R.id.componentUpdateSize)).setText(ApplicationStorage.sizeToString(size));
			contentView.addView(updateInfo);
		}

		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == Dialog.BUTTON_POSITIVE) {
					startUpdate(updates);
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		// The negative button has no listener and just closes; the back key may cancel the dialog,
		// touching outside may not.
		builder.setView(contentView).setTitle(R.string.title_new_upates).setPositiveButton(R.string.button_update, onClickListener)
				.setNegativeButton(R.string.button_cancel, null).setCancelable(true).show().setCanceledOnTouchOutside(false);
	}

	private void showUncompleteUpdatesDialog(final ArrayList<ComponentInfo> updates) {
		ViewGroup contentView = (ViewGroup) View.inflate(mContext, R.layout.dialog_updates_available, null);
		ArrayList<ComponentGroup> groups = sortIntoGroups(updates);
		for (ComponentGroup group : groups) {
			long size = 0;
			for (Component component : group.components) {
				size += ((ComponentInfo) component).getUpdateSize();
			}
			View updateInfo = View.inflate(mContext, R.layout.layout_update_info, null);
			((TextView) updateInfo.findViewById(R.id.componentUpdateName)).setText(group.name);
			((TextView) updateInfo.findViewById(R.id.componentUpdateSize)).setText(ApplicationStorage.sizeToString(size));
			contentView.addView(updateInfo);
		}

		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The same listener serves both buttons, but only the positive one resumes; cancel
				// just closes the dialog.
				if (which == Dialog.BUTTON_POSITIVE) {
					resumeUpdate(updates);
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setView(contentView).setTitle(R.string.title_uncomplete_upates).setPositiveButton(R.string.button_continue, onClickListener)
				.setNegativeButton(R.string.button_cancel, onClickListener).setCancelable(true).show().setCanceledOnTouchOutside(false);
	}

	private void showProgressDialog() {
		View contentView = View.inflate(mContext, R.layout.dialog_update_progress, null);
		// Each call builds a new holder, replacing any earlier one so callbacks target the newest
		// dialog.
		mProgressDialogHolder = new UpdateProgressDialogHolder();
		mProgressDialogHolder.progress = (ProgressBar) contentView.findViewById(R.id.updateProgress);
		mProgressDialogHolder.componentName = (TextView) contentView.findViewById(R.id.updateComponentName);
		mProgressDialogHolder.componentState = (TextView) contentView.findViewById(R.id.updateComponentState);
		mProgressDialogHolder.speed = (TextView) contentView.findViewById(R.id.updateSpeed);
		mProgressDialogHolder.size = (TextView) contentView.findViewById(R.id.updateSize);
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Asks the service to cancel; the button also closes the dialog, whose dismiss
				// listener then clears the holder.
				cancelUpdate();
			}
		};
		
		DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface dialog) {
				mProgressDialogHolder = null;
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		// Not cancelable, so the back key cannot close it; only the cancel button or code can.
		mProgressDialogHolder.dialog = builder.setTitle(R.string.title_updating).setView(contentView).setNegativeButton(R.string.button_cancel, onClickListener)
				.setCancelable(false).show();
		mProgressDialogHolder.dialog.setCanceledOnTouchOutside(false);
		// Attached after show, so the holder is cleared whenever this dialog is dismissed for any
		// reason.
		mProgressDialogHolder.dialog.setOnDismissListener(onDismissListener);
	}
	
	protected String getOfflineResourcePath() {
		// Absolute path of the app-specific external files directory, passed to the service as the
		// offline resource location.
		return mContext.getExternalFilesDir(null).getAbsolutePath();
	}

	private String resolveComponentReadableName(String component) {
		return component;
	}

	private String resolveStateReadableName(UpdateProcessTask.UpdateTaskState state) {
		String text = "";
		// States without a case here produce an empty string.
		switch (state) {
		case UTS_DownloadingFiles:
			text = mContext.getString(R.string.state_downloading_files);
			break;
		case UTS_RemovingOldFiles:
			text = mContext.getString(R.string.state_updating_files);
			break;
		case UTS_RemovingTempFiles:
			text = mContext.getString(R.string.state_removing_temp_files);
			break;
		case UTS_Complete:
			text = mContext.getString(R.string.state_complete);
			break;
		}
		return text;
	}

	/**
	 * Views of the current progress dialog plus the dialog itself, filled once in
	 * showProgressDialog.
	 */
	private static class UpdateProgressDialogHolder {
		TextView componentName;
		TextView componentState;
		ProgressBar progress;
		TextView speed;
		TextView size;
		Dialog dialog;
	}
}
