/*
 * Asks the update server which of the requested data components have newer versions, and turns the
 * reply into ComponentUpdate records. The constructor collects device details. doInBackground
 * sends them in an "update" call together with each component's current major and minor version,
 * and handleResult parses the reply. When at least one component qualifies, prepareUpdateFiles
 * stores each update in the database, empties its download directory and records versions in
 * shared preferences. onPostExecute then passes the list to the service to start downloading;
 * otherwise the result is null and nothing starts.
 */
package cz.obrirel.libmapdataupdater;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import cz.telsavan.storage.ApplicationStorage;
import cz.telsavan.util.Log;
import cz.obrirel.anuc.AnucArray;
import cz.obrirel.anuc.AnucClient;
import cz.obrirel.anuc.AnucConfig;
import cz.obrirel.anuc.AnucLog;
import cz.obrirel.anuc.AnucStruct;
import cz.obrirel.anuc.CallResult;
import cz.obrirel.libmapdataupdater.data.ComponentUpdate;
import cz.obrirel.libmapdataupdater.data.UpdateDatabase;
import cz.obrirel.libmapdataupdater.data.UpdateFile;
import cz.obrirel.libmapdataupdater.data.UpdatePart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class PrepareUpdateFilesTask extends MapUpdateTask<Void, Void, ArrayList<ComponentUpdate>> {
	public static final String LOGTAG = "MapUpdate::PreprateUpdateFilesTask"; 
	
	/**
	 * Components to ask about. The request loop and the reply loop both walk this list, so only
	 * these names are looked up in the server's updates struct.
	 */
	private ArrayList<ComponentInfo> mUpdateRequestStruct;
	private UpdateDatabase mUpdateDatabase;
	/**
	 * Filled once by loadDeviceInfo from the constructor and sent as the first call parameter. The
	 * field initializer runs before the constructor body, so the map already exists when
	 * loadDeviceInfo writes to it.
	 */
	private HashMap<String, Object> mDeviceInfo = new HashMap<String, Object>();
	private boolean mSilent;
	private String mDataDirectory;
	private String mUpdateId;
	
	public PrepareUpdateFilesTask(int taskId, MapUpdateService service, ArrayList<ComponentInfo> dataComponents,
								  UpdateDatabase database, boolean silent, String dataDir, String updateId) {
		super(taskId, service);
		mUpdateRequestStruct = dataComponents;
		mUpdateDatabase = database;
		mSilent = silent;
		mDataDirectory = dataDir;
		mUpdateId = updateId;
		
		Log.i(LOGTAG, "Preparing update files: %s - %b", mDataDirectory, mSilent);
		
		loadDeviceInfo(service);
	}
	

	protected AnucConfig getConfig() {
		return UpdateFrpcDefine.getDefaultFrpcConfig();
	}
	
	protected String getMethod() {
		return "update";
	}
	
	
	@Override
	protected ArrayList<ComponentUpdate> doInBackground(Void... voids) {
		// Maps each component name to a two-element int array of its current version. For example,
		// a component at version 3.1 becomes name -> {3, 1}. If two entries share a name, only the
		// last one is kept.
		HashMap<String, Object> clientVersion = new HashMap<String, Object>(); 
		for (int i = 0; i < mUpdateRequestStruct.size(); i++) {
			ComponentVersion version = mUpdateRequestStruct.get(i).getCurrentVersion();
			int[] versionArray = {version.major, version.minor};
			clientVersion.put(mUpdateRequestStruct.get(i).name, versionArray);
		}
		// The device info struct goes first and the version map second.
		Object[] params = {mDeviceInfo, clientVersion};

		AnucClient client = new AnucClient(getConfig());
		// The outcome, success or failure, is handed whole to handleResult, which decides whether
		// anything is returned.
		CallResult result = client.callAsResult(getMethod(), params);
		return handleResult(result);
	}
	
	public void loadDeviceInfo (Context context) {
		String deviceId = Settings.Secure.getString(context.getContentResolver(),  Settings.Secure.ANDROID_ID);
		// An unset or empty Android ID is replaced by a fixed placeholder, so the device struct
		// always carries a device ID.
		if (deviceId == null || "".equals(deviceId)) {
			deviceId = "unknownDeviceId";
		}

		mDeviceInfo.put(UpdateFrpcDefine.DPI, context.getResources().getDisplayMetrics().densityDpi);
		mDeviceInfo.put(UpdateFrpcDefine.DEVICEMODEL, UpdateFrpcDefine.getDeviceModel());
		mDeviceInfo.put(UpdateFrpcDefine.OS, UpdateFrpcDefine.getOS());
		mDeviceInfo.put(UpdateFrpcDefine.APPVERSION, "2.6.0");
		mDeviceInfo.put(UpdateFrpcDefine.DEVICEID, deviceId);
		
		AnucLog.logFrpcStruct(LOGTAG, mDeviceInfo);
	}
	
	
	/**
	 * A component is accepted only when all of these hold: the call succeeded, the reply status is
	 * 200, its entry under updates is marked available, its actualVersion has exactly two numbers,
	 * and it carries a data array. Anything else is skipped without logging. When no component
	 * qualifies, the call result is logged and null is returned, which is also how a failed call
	 * reaches onPostExecute.
	 */
	protected ArrayList<ComponentUpdate> handleResult(CallResult callResult) {
		ArrayList<ComponentUpdate> updateResults = new  ArrayList<ComponentUpdate>();
		
		if (callResult.status == CallResult.CallResultStatus.ResultOk) {			
			if (callResult.data != null && callResult.data.getInt(UpdateFrpcDefine.STATUS)==200) {
				AnucStruct updates = callResult.data.getStruct(UpdateFrpcDefine.UPDATES);
				if (updates != null) {
					for (int index=0; index < mUpdateRequestStruct.size(); index++) {
						ComponentInfo updateRequest = mUpdateRequestStruct.get(index);
						String componentName = updateRequest.name;	
						AnucStruct updateStruct = updates.getStruct(componentName);
						
						if (updateStruct != null && updateStruct.getBoolean(UpdateFrpcDefine.AVAILABLE)) {
							AnucArray updateVersion = updateStruct.getArray(UpdateFrpcDefine.ACTUALVERSION);
							if (updateVersion.getLength()==2) {
								// The server's int is widened to long for setSize.
								long size = updateStruct.getInt(UpdateFrpcDefine.SIZE); 
								// 1 = major update, 2 = minor update
								int updateType = (updateRequest.isMajor() ? 1 : 2);
								ComponentUpdate componentUpdate = new ComponentUpdate();
								componentUpdate.setUpdateType(updateType);
								componentUpdate.setComponent(componentName);
								componentUpdate.setSize(size);
								componentUpdate.setVersion(ComponentVersion.versionToString(updateVersion.getInt(0), updateVersion.getInt(1)));
								LinkedList<UpdatePart> updateParts = new LinkedList<UpdatePart>();
								AnucArray data = updateStruct.getArray(UpdateFrpcDefine.DATA);
			    				// A missing data array drops the component from the result, even
			    				// though the server marked it available.
			    				if (data != null) {
				    				for (int i = 0; i < data.getLength(); i++) {
				    					updateParts.add(createUpdatePartFromStruct(data.getStruct(i)));
				    				}
				    				componentUpdate.setUpdateParts(updateParts);
				    				updateResults.add(componentUpdate);
		    					}
							}
						}
					}
				}
			} 
		}
		// prepareUpdateFiles runs here on the background thread, before the list reaches
		// onPostExecute.
		if (updateResults.size() > 0) {
			prepareUpdateFiles(updateResults);
		} else {
			Log.e(LOGTAG, callResult.toString());
			updateResults = null;
		}
		return updateResults;
	}
	
	/**
	 * 
	 * <pre>
	 *       struct UpdatePart
     *       {
     *          string basePath;
     *          string path;
     *          struct UpdateFile files[];
     *       }
     *	</pre>
	 */
	private UpdatePart createUpdatePartFromStruct(AnucStruct data) {
		// Copies basePath and path, then converts each entry of files, in order, into an
		// UpdateFile. The array length equals the number of entries in the reply.
		UpdatePart updatePart = new UpdatePart();
		updatePart.setBaseUrl(data.getString(UpdateFrpcDefine.BASEPATH));
		updatePart.setName(data.getString(UpdateFrpcDefine.PATH));
		
		AnucArray files = data.getArray(UpdateFrpcDefine.FILES);
		int fileCount = files.getLength();
		UpdateFile updateFiles[] = new UpdateFile[fileCount];
		
		for (int j = 0; j < fileCount; j++) {
			UpdateFile updateFile = UpdateFile.fromAnucStruct(files.getStruct(j));
			updateFiles[j] = updateFile;
			
		}
		updatePart.setFiles(updateFiles);
		return updatePart;
	}
	
	private void prepareUpdateFiles(ArrayList<ComponentUpdate> results) {
		for (ComponentUpdate update : results) {
			Component component = MapUpdateService.getComponent(update.getComponent());
			
			// Each update is recorded in the database before its download directory is cleared and
			// its versions are saved.
			mUpdateDatabase.insertComponentUpdate(update);
			
			ApplicationStorage storage = new ApplicationStorage(mMapUpdateService, mDataDirectory);
			if (storage != null) {
				// Get rid of potential wrong mapdata while updating
				String downloadDir = ComponentUpdate.getComponentUpdatePath(update.getUpdateType(), update.getComponent());
				storage.clearDirectory(downloadDir);
			}
			
			SharedPreferences sp = mMapUpdateService.getPreferences();
			// Stores the version being downloaded, kept apart from the installed version that may
			// be reset below.
			MapUpdateService.saveCurrentUpdateVersion(sp, update.getComponent(), update.getVersion());
			
			// if there will be a major update, reset the current version
			if (update.getUpdateType() == ComponentUpdate.UPDATE_TYPE_MAJOR && !component.requireMajorSafeUpdates()) {
				// Components whose requireMajorSafeUpdates returns true keep their current version
				// through a major update; all others have it set to 0;0 here.
				MapUpdateService.saveCurrentVersion(sp, update.getComponent(), "0;0");
			}
		}
	}
		
	@Override
	protected void onPostExecute(ArrayList<ComponentUpdate> result) {
		// Only a non-null list starts the download process; a failed preparation just finishes the
		// task through the superclass.
		if (result!=null) {
			mMapUpdateService.startUpdateProcess(taskId, result, mSilent, mDataDirectory, mUpdateId);
			super.onPostExecute(result);
		} else {
			// Preparation failed
			super.onPostExecute(result);
		}
	}
	
	@Override
	public boolean isCancelable() {
		// Always reported as not cancelable; while it runs, prepareUpdateFiles changes the
		// database, storage and preferences.
		return false;
	}

	public String getUpdateId() {
		return mUpdateId;
	}
}
