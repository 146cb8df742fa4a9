/*
 * Turns broadcasts from the map update service into typed callbacks that subclasses override;
 * every hook does nothing by default. onReceive first reads the "broadcastAction" extra. Service
 * messages then report start or stop, while task messages name the task that sent them and are
 * told apart further by which extras they carry. register listens on the library's action and can
 * replay the last broadcast the service stored, so a receiver created after an event still sees
 * it. Successful update checks are stored in MapUpdateService so broadcastLastUpdates can deliver
 * them again.
 */
package cz.obrirel.libmapdataupdater;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import cz.telsavan.util.Log;
import cz.obrirel.libmapdataupdater.data.ComponentUpdate;

import java.util.ArrayList;
import java.util.HashMap;

public class BaseUpdateBroadcastReceiver extends BroadcastReceiver {

    private static final String LOGTAG = "MapUpdate::MapUpdateBroadcastReceiver";

    /**
     * Tracks only register and unregister calls made through this object.
     */
    private boolean mRegistered;

    public BaseUpdateBroadcastReceiver(){
    }

    /**
     * Final so all routing stays here. Unknown actions, messages or task names are ignored without
     * logging.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        String broadcastAction = intent.getStringExtra("broadcastAction");

        if ("broadcastMessage".equals(broadcastAction)) {
            String message = intent.getStringExtra("message");
            if ("actionUpdateServiceStart".equals(message)) {
                onUpdateServiceStart();
            }else if ("actionUpdateServiceStop".equals(message)) {
                String lastState = intent.getStringExtra("lastState");
                // A missing or unknown state name is logged and the stop hook is skipped.
                MapUpdateService.UpdateServiceState state = parseServiceState(lastState);
                if (state != null) {
                    onUpdateServiceStop(state);
                } else {
                    Log.i(LOGTAG, "Unknown service state: " + lastState);
                }
            }
        } else if ("taskMessage".equals(broadcastAction)) {
            String updateTaskName = intent.getStringExtra("updateTaskName");

            if ("updateTaskCheckAvailableUpdates".equals(updateTaskName)) {
                onCheckAvailableUpdatesBroadcast(intent);
            } else if ("updateUpdateProcess".equals(updateTaskName)){
                onUpdateProcessBroadcast(intent);
            }
        }
    }

    /**
     * Returns null both for a null name and for a name with no matching constant, instead of
     * letting valueOf throw.
     */
    private static MapUpdateService.UpdateServiceState parseServiceState(String name) {
        if (name == null) {
            return null;
        }
        try {
            return MapUpdateService.UpdateServiceState.valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Success needs the flag and both lists. Otherwise the stored lists are reset to null and the
     * failure hook runs. On success the hook runs first and the lists are stored afterwards for
     * broadcastLastUpdates.
     */
    private void onCheckAvailableUpdatesBroadcast(Intent intent) {
        ArrayList<ComponentInfo> updates = null;
        ArrayList<ComponentInfo> uncompleteUpdates = null;
        boolean success = intent.getBooleanExtra("success", false);
        if (success) {
            updates = intent.getParcelableArrayListExtra("parcelableDataArray");
            uncompleteUpdates = intent.getParcelableArrayListExtra("uncompleteUpdates");
        }
        if (success && updates != null && uncompleteUpdates != null) {
            onUpdatesAvailable(updates, uncompleteUpdates);
            MapUpdateService.setLastAvailableUpdates(updates, uncompleteUpdates);
        } else {
            MapUpdateService.setLastAvailableUpdates(null, null);
            onUpdatesCheckFailed();
        }
    }

    /**
     * Branches are tried in order and the first matching extra wins. State broadcasts also carry
     * "updatedComponent", so the state test must stay ahead of the component-end test, or state
     * changes would be reported as component ends.
     */
    private void onUpdateProcessBroadcast(Intent intent) {
        if (intent.hasExtra("updateState")) {
            ComponentInfo updateInfo = intent.getParcelableExtra("updatedComponent");
            UpdateProcessTask.UpdateTaskState[] states = UpdateProcessTask.UpdateTaskState.values();
            // The state travels as its ordinal. A missing extra defaults to 0, the first constant.
            // With N constants only 0 to N-1 are accepted; any other index, or a missing
            // component, is logged and dropped.
            int stateIndex = intent.getIntExtra("updateState", 0);
            if (stateIndex < 0 || stateIndex >= states.length || updateInfo == null) {
                Log.i(LOGTAG, "Invalid update state: " + stateIndex);
                return;
            }
            onComponentUpdateStateChanged(
                    states[stateIndex],
                    updateInfo,
                    intent.getStringExtra("extraUpdateId"));
        } else if (intent.hasExtra("progress")) {
            // Any missing progress value defaults to 0.
            onDownloadProgress(
                    intent.getIntExtra("progress", 0),
                    intent.getIntExtra("progressMax", 0),
                    intent.getIntExtra("speed", 0),
                    intent.getStringExtra("extraUpdateId"));
        } else if (intent.hasExtra("updatedComponent")) {
            ComponentInfo updateInfo = intent.getParcelableExtra("updatedComponent");
            boolean success = intent.getBooleanExtra("success", false);
            onComponentUpdateEnd(updateInfo, success, intent.getStringExtra("extraUpdateId"));
        } else if (intent.hasExtra("updateStart")) {
            ArrayList<ComponentInfo> updates = intent.getParcelableArrayListExtra("updatedComponentList");
            onUpdateStart(updates, intent.getStringExtra("extraUpdateId"));
        } else if (intent.hasExtra("updateEnd")) {
            ArrayList<ComponentInfo> updates = intent.getParcelableArrayListExtra("updatedComponentList");
            // The boolean value of the "updateEnd" extra is the success flag, and "updateCanceled"
            // defaults to false when absent.
            onUpdateEnd(
                    intent.getBooleanExtra("updateCanceled", false),
                    intent.getBooleanExtra("updateEnd", false),
                    updates,
                    intent.getStringExtra("extraUpdateId"));
        }
    }

    //==================================================================================
    // Processing broadcasts
    //==================================================================================

    public void register(Context context, boolean checkLastBroadcast){
        // From API 33 (TIRAMISU) on, the receiver is registered as not exported, so broadcasts
        // from other apps are not delivered to it.
        IntentFilter filter = new IntentFilter("cz.obrirel.libmapdataupdater");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, filter);
        }
        mRegistered = true;
        // The replay calls onReceive directly with the stored intent, after registration, so it is
        // routed exactly like a live broadcast.
        if (checkLastBroadcast){
            Intent lastBroadcast = MapUpdateService.getLastBroadcast();
            if (lastBroadcast != null){
                Log.i(LOGTAG, "Processing last broadcast");
                onReceive(context, lastBroadcast);
            }
        }
    }

    /**
     * Must follow a matching register, because Android throws IllegalArgumentException when
     * unregistering a receiver that is not registered. Clearing the stored broadcast stops later
     * receivers from replaying it.
     */
    public void unregister(Context context, boolean clearLastBroadcast){
        context.unregisterReceiver(this);
        mRegistered = false;
        if (clearLastBroadcast){
            MapUpdateService.clearLastBroadcast();
        }
    }

    /**
     * Reflects only calls to register and unregister on this object.
     */
    public boolean isRegistered(){
        return mRegistered;
    }

    /**
     * Called with the list of available resource updates.
     *
     * @see ComponentInfo
     * @param componentUpdates - list of available resource updates
     *
     * @param uncompleteComponentUpdates - list of unfinished resource updates
     */
    protected void onUpdatesAvailable(ArrayList<ComponentInfo> componentUpdates,
                                      ArrayList<ComponentInfo> uncompleteComponentUpdates){
    }

    /**
     * Called when checking for updates failed.
     */
    protected void onUpdatesCheckFailed(){
    }

    /**
     * Get current state of updating process for each component
     * @param state - enum describing the progress of the update of the given component
     */
    protected void onComponentUpdateStateChanged(UpdateProcessTask.UpdateTaskState state, ComponentInfo component, String id){
    }

    /**
     * Get download progress
     * @param progress - current progress
     * @param progressMax - max progress
     * @param speed - actual speed in bytes/s
     */
    protected void onDownloadProgress(int progress, int progressMax, int speed, String id){
    }

    /**
     * onComponentUpdateEnd
     * @param component - updated component
     * @param success - update success
     */
    protected void onComponentUpdateEnd(ComponentInfo component, boolean success, String id){
    }

    /**
     * Called when the updating process starts.
     * @param components
     */
    protected void onUpdateStart(final ArrayList<ComponentInfo> components, String id){

    }

    /**
     * Called when the updating process ends.
     * @param success - true - update process was completed, false - update canceled or error occurred
     */
    protected void onUpdateEnd(boolean canceled, boolean success,  final ArrayList<ComponentInfo> components, String id){

    }

    /**
     * Empty hook, called when the service reports that it has started.
     */
    protected void onUpdateServiceStart(){
    }

    /**
     * Empty hook that receives the service's last state, parsed from the stop message.
     */
    protected void onUpdateServiceStop(MapUpdateService.UpdateServiceState lastState){
    }

    //==================================================================================
    // Broadcasting last messages (for activities lifecycle compatibility)
    //==================================================================================

    /**
     * Re-delivers the last known updates to onUpdatesAvailable, e.g. after rotating device.
     */
    public void broadcastLastUpdates(){
        // Replays only when both lists are stored. A failed check stores nulls, so nothing is
        // delivered after one.
        ArrayList<ComponentInfo> updates = MapUpdateService.getLastUpdates();
        ArrayList<ComponentInfo> uncompleteUpdates = MapUpdateService.getLastUncompletedUpdates();
        if (updates != null && uncompleteUpdates != null ){
            onUpdatesAvailable(updates, uncompleteUpdates);
        }
    }

    //==================================================================================
    // Helping methods
    //==================================================================================

    public static ArrayList<ComponentGroup> sortIntoGroups(ArrayList<ComponentInfo> components){
        // Groups components by ComponentUpdate.getComponentGroup of their name. The map finds
        // existing groups and the list keeps groups in order of first appearance, with components
        // in input order inside each group. For example, a1 (group X), b1 (Y), a2 (X) gives [X:
        // a1, a2], [Y: b1].
        ArrayList<ComponentGroup> groupList = new ArrayList<ComponentGroup>();
        HashMap<String, ComponentGroup> groupMap = new HashMap<String, ComponentGroup>();

        ComponentGroup group;
        String groupName;
        for (ComponentInfo component : components) {
            groupName = ComponentUpdate.getComponentGroup(component.name);
            group = groupMap.get(groupName);
            if (group == null) {
                group = new ComponentGroup(groupName);
                groupMap.put(groupName, group);
                groupList.add(group);
            }
            group.addComponent(component);
        }
        return groupList;
    }
}
