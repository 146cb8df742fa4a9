package cz.obrirel.libmapdataupdater;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;

import cz.telsavan.util.Log;
import cz.obrirel.anuc.AnucArray;
import cz.obrirel.anuc.AnucClient;
import cz.obrirel.anuc.AnucConfig;
import cz.obrirel.anuc.AnucStruct;
import cz.obrirel.anuc.CallResult;
import cz.obrirel.libmapdataupdater.data.ComponentUpdate;
import cz.obrirel.libmapdataupdater.data.UpdateDatabase;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Asynchronous task for check available updates. Returns list of ComponentInfo
 */
public class CheckAvailableUpdatesTask extends MapUpdateTask<Void, Void, ArrayList<ComponentInfo>> {

    public static final String LOGTAG = "MapUpdate::CheckAvailableUpdatesTask"; // logovací tag
    /**
     * Intent extras for result.
     */
    static final String EXTRA_SUCCESS = "success"; // success of operation -> boolean extra
    static final String EXTRA_UNCOMPLETE_UPDATES = "uncompleteUpdates"; // komponenty k dokoncení updatu -> ArrayList<ComponentInfo> extra
    /**
     * Struct containing device infos: OS, dpi, etc.
     */
    private HashMap<String, Object> mDeviceInfo = new HashMap<String, Object>();
    /**
     * Update request objects. Struct with list of currently installed components and their versions: ComponentInfo struct fill with current versions.
     */
    private ArrayList<ComponentInfo> mUpdateRequestStruct;
    private UpdateDatabase mUpdateDatabase;
    /**
     * List of incomplete updates.
     */
    private ArrayList<ComponentInfo> mUncompleteUpdates;

    /**
     * @param service       Service where result of this action should be send to.
     * @param requestStruct List of objects containing components current versions.
     */
    public CheckAvailableUpdatesTask(int taskId, MapUpdateService service, UpdateDatabase database, ArrayList<ComponentInfo> requestStruct) {
        super(taskId, service);
        mUpdateRequestStruct = requestStruct;
        mUpdateDatabase = database;
        //load device info
        loadDeviceInfo(service);
    }

    /**
     * Builds the deviceInfo struct that is sent as the first call parameter. It is filled once, in
     * the constructor, so every key is present before doInBackground runs.
     */
    private void loadDeviceInfo(Context context) {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); // "android_id"
        // A missing or empty ANDROID_ID is replaced by a fixed placeholder, so "deviceID" is never
        // null or empty.
        if (deviceId == null || "".equals(deviceId)) {
            deviceId = "unknownDeviceId";
        }
        mDeviceInfo.put("dpi", context.getResources().getDisplayMetrics().densityDpi);
        mDeviceInfo.put("deviceModel", UpdateFrpcDefine.getDeviceModel());
        mDeviceInfo.put("OS", UpdateFrpcDefine.getOS());
        // A fixed literal, not read from the package info; it has to be edited by hand when the
        // version changes.
        mDeviceInfo.put("appVersion", "2.6.0");
        mDeviceInfo.put("deviceID", deviceId);
    }

    /**
     * Return default FRPC configuration for Update service.
     *
     * @return
     */
    protected AnucConfig getConfig() {
        return UpdateFrpcDefine.getDefaultFrpcConfig();
    }

    /**
     * Returns Update service method name.
     *
     * @return
     */
    protected String getMethod() {
        return "updateAvailable";
    }

    @Override
    protected ArrayList<ComponentInfo> doInBackground(Void... params) {
        // The pending updates are read from the database before the network call. They are kept in
        // a field and reach listeners only through onPostExecute, and only when the check
        // succeeds.
        loadUncompleteUpdates();

        // create parameters for ANUC call
        HashMap<String, Object> clientVersion = new HashMap<String, Object>();
        // Each component name maps to a two-int array of major and minor; for example, version 1;9
        // becomes {1, 9}. If two request entries share a name, the later one overwrites the
        // earlier.
        for (int i = 0; i < mUpdateRequestStruct.size(); i++) {
            ComponentVersion v = mUpdateRequestStruct.get(i).getCurrentVersion();
            int[] version = new int[2];
            version[0] = v.major;
            version[1] = v.minor;
            clientVersion.put(mUpdateRequestStruct.get(i).name, version);
        }

        // The order matters to the server method: deviceInfo first, client versions second.
        Object[] methodCallParams = new Object[2]; // parameters for updateAvailable ANUC method
        methodCallParams[0] = mDeviceInfo; // deviceInfo struct for updateAvailable ANUC method
        methodCallParams[1] = clientVersion; // version struct for updateAvailable ANUC method
        // create ANUC client
        AnucClient client = new AnucClient(getConfig());
        // do update available call
        CallResult result = client.callAsResult(getMethod(), methodCallParams);

        return handleResult(result);
    }

    /**
     * Builds one ComponentInfo per stored ComponentUpdate row. The current version comes from
     * preferences, while the target version and size come from the row. A row whose version string
     * lacks exactly two parts gets 0;0 from fromString.
     */
    private void loadUncompleteUpdates() {
        ArrayList<ComponentUpdate> updates = mUpdateDatabase.list(ComponentUpdate.class, null);
        ArrayList<ComponentInfo> uncompleteUpdates = new ArrayList<ComponentInfo>();

        for (ComponentUpdate cu : updates) {
            String component = cu.getComponent();
            ComponentInfo ci = new ComponentInfo(MapUpdateService.getComponent(component), MapUpdateService.getCurrentVersion(mMapUpdateService.getPreferences(), component));
            ci.setNewUpdateVersion(ComponentVersion.fromString(cu.getVersion()));
            ci.setUpdateSize(cu.getSize());
            uncompleteUpdates.add(ci);
        }

        mUncompleteUpdates = uncompleteUpdates;
    }

    /**
     * Handle result data. Extract ArrayList of ComponentInfo representing components with update from CallResult.
     *
     * @param callResult CallResult structure filled with reply from updateavailable method.
     * @return ArrayList of ComponentInfo representing components with update.
     */
    protected ArrayList<ComponentInfo> handleResult(CallResult callResult) {
        ArrayList<ComponentInfo> updateAvailableList = new ArrayList<ComponentInfo>(); // list of components which have update and their agtual version.
        AnucStruct result = callResult.data;
        // Success needs a transport-level ok, non-null data and status 200. Anything else returns
        // null, which onPostExecute reports as failure. An empty list means the check succeeded
        // but nothing is available.
        if (callResult.status == CallResult.CallResultStatus.ResultOk && result != null && result.getInt("status") == 200) {
            AnucStruct updates = result.getStruct("updates");
            if (updates != null) {
                ComponentInfo updateRequest; // current processed update request from mUpdateRequestStruct
                // Only components that were in the request are looked up, so server entries for
                // other names are ignored. Matching request objects are changed in place and
                // returned as the same instances.
                for (int i = 0; i < mUpdateRequestStruct.size(); i++) {
                    updateRequest = mUpdateRequestStruct.get(i);
                    AnucStruct updateFrpcStruct = updates.getStruct(updateRequest.name);
                    if (updateFrpcStruct != null && updateFrpcStruct.getBoolean("available")) {
                        AnucArray actualVersion = updateFrpcStruct.getArray("actualVersion");
                        // actualVersion must hold exactly two items. Otherwise the component is
                        // skipped even though it is marked available.
                        if (actualVersion != null && actualVersion.getLength() == 2) {
                            updateRequest.setUpdateSize(updateFrpcStruct.getInt("size"));
                            ComponentVersion updateVersion = new ComponentVersion(actualVersion.getInt(0), actualVersion.getInt(1));
                            updateRequest.setNewUpdateVersion(updateVersion);
                            // add component to component with update list
                            updateAvailableList.add(updateRequest);
                        }
                    }
                }
            }
        } else {
            Log.e(LOGTAG, callResult.toString());
            updateAvailableList = null;
        }
        return updateAvailableList;
    }

    @Override
    protected void onPostExecute(ArrayList<ComponentInfo> result) {
        super.onPostExecute(result);
        //create intent extra
        Bundle extras = new Bundle();
        // The incomplete-updates list is attached only on success; a failure broadcast carries
        // just the success flag.
        if (result != null) {
            extras.putBoolean(EXTRA_SUCCESS, true);
            extras.putParcelableArrayList(EXTRA_UNCOMPLETE_UPDATES, mUncompleteUpdates);
            mMapUpdateService.broadcastDataArray("updateTaskCheckAvailableUpdates", result, extras);
        } else {
            extras.putBoolean(EXTRA_SUCCESS, false);
            mMapUpdateService.broadcastDataArray("updateTaskCheckAvailableUpdates", null, extras);
        }
    }

    /**
     * Returning false tells the service this task may not be cancelled.
     */
    @Override
    public boolean isCancelable() {
        return false;
    }
}
