/*
 * Keeps a process-wide registry of map and POI data components grouped by name, and runs a started
 * Android service that checks for, prepares, resumes and cancels their updates in background
 * tasks. Callers use the static helpers, which pack their arguments into intents for startService.
 * onStartCommand dispatches each intent by action, sets the shared service state and creates a
 * task, which is recorded in the static running-task list before it executes. onUpdateTaskEnd and
 * onUpdateTaskCancelled remove finished tasks, and when the list empties the state returns to Idle
 * and the service stops itself with a broadcast naming the previous state. Installed versions,
 * last update versions and sizes live in a private SharedPreferences file, and stored partial
 * updates live in an UpdateDatabase.
 */
package cz.obrirel.libmapdataupdater;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;

import cz.telsavan.storage.ApplicationStorage;
import cz.telsavan.util.Log;
import cz.obrirel.libmapdataupdater.data.ComponentUpdate;
import cz.obrirel.libmapdataupdater.data.UpdateDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * Service checking and processing updates of registered map data components.
 *
 * Usage:
 * E.g. starting MapUpdateService and checking updates:
 * MapUpdateService.checkUpdates(context, checkOffline);
 */
public class MapUpdateService extends Service {
    private static final String LOGTAG = "MapUpdateService";

    /**
     * Name of the private preferences file opened both by onCreate and by getUpdatePreferences, so
     * the service and the static helpers read and write the same version and size entries.
     */
    public final static String MAP_UPDATE_PREFERENCES = "MapUpdatePreferences";
    public final static String SERVICE_NAME = "MapUpdateSrevice";
    
    
    /**
     * Extra key whose value tells receivers which kind of broadcast arrived: BROADCAST_MESSAGE for
     * text messages or BROADCAST_TASK_DATA for task data.
     */
    final static String BROADCAST_ACTION = "broadcastAction";
    final static String BROADCAST_MESSAGE = "broadcastMessage";
    final static String BROADCAST_TASK_DATA = "taskMessage";
    final static String BROADCAST_PARCELABLE_DATA = "parcelableData";
    final static String BROADCAST_PARCELABLE_DATA_ARRAY = "parcelableDataArray";
    
    /**
     * Message texts sent in EXTRA_MESSAGE when onStartCommand handles a command and when
     * stopSelfWithBroadcast stops the service.
     */
    final static String ACTION_UPDATE_SERVICE_START = "actionUpdateServiceStart";
    final static String ACTION_UPDATE_SERVICE_STOP = "actionUpdateServiceStop";
    
    /**
     * Intent actions that checkUpdateTask dispatches on; any other action makes the service stop
     * at once.
     */
    final static String ACTION_CHECK_AVAILABLE_UPDATES = "actionCheckAvailableUpdates";
    final static String ACTION_START_UPDATE = "actionStartUpdate";
    final static String ACTION_RESUME_UPDATE = "actionResumeUpdate";
    final static String ACTION_CANCEL_UPDATE = "actionCancelUpdate";

    /**
     * Task names sent in EXTRA_UPDATE_TASK_NAME of data broadcasts; propagateUpdateProcessStart
     * sends UPDATE_TASK_UPDATEPROCESS.
     */
    final static String UPDATE_TASK_CHECKAVAILABLEUPDATES = "updateTaskCheckAvailableUpdates";
    final static String UPDATE_TASK_PREPAREUPDATEFILES = "updatePrepareUpdateFiles";
    final static String UPDATE_TASK_UPDATEPROCESS = "updateUpdateProcess";
    

    
    
    /**
     * Keys for extras of command intents and broadcasts; EXTRA_LAST_STATE carries the name of an
     * UpdateServiceState and EXTRA_UPDATE_START marks the broadcast that opens an update process.
     */
    final static String EXTRA_CHECK_OFFLINE = "checkOffline";
    final static String EXTRA_MESSAGE = "message";
    final static String EXTRA_UPDATE_TASK_NAME = "updateTaskName";
    final static String EXTRA_UPDATE_ID = "extraUpdateId";
    final static String EXTRA_SILENT_UPDATE = "extraSilentUpdate";
    final static String EXTRA_DATA_DIR = "extraDataDir";
    final static String EXTRA_LAST_STATE = "lastState";
    final static String EXTRA_UPDATE_START = "updateStart";

    
    /**
     * Action of the intents broadcast by this service.
     */
    public final static String SERVICE_TAG = "cz.obrirel.libmapdataupdater";

    
    /**
     * Coarse state kept in a static field; checkUpdates refuses to start a check unless it is
     * Idle, and checkRunningTasks resets it to Idle when the last task leaves.
     */
    public enum UpdateServiceState {
        Idle,
        CheckingUpdates,
        ProcessingUpdates
    }


    
    
    /**
     * Lets a receiver registered after a broadcast was sent still read the latest one through
     * getLastBroadcast; every broadcast method overwrites it.
     */
    private static Intent sLastBroadcast;
    /**
     * Static, so the state outlives a single service instance and the static helpers can read it
     * without a running service.
     */
    private static UpdateServiceState sUpdateServiceState = UpdateServiceState.Idle;
    /**
     * Registry keyed by component name, with groups keyed by group name; both are filled only
     * through registerComponent and shared by every caller in the process.
     */
    private static HashMap<String, Component> sComponents;
    private static HashMap<String, ComponentGroup> sComponentGroups;


    /**
     * Tasks between onUpdateTaskStart and their end or cancellation callback; the service stops
     * itself when this list becomes empty.
     */
    private static LinkedList<MapUpdateTask<?, ?, ?>> sRunningTasks;
    /**
     * Lists handed to setLastAvailableUpdates, held by reference and edited in place by
     * removeComponentFromUpdates and setComponentUpdateUncomplete.
     */
    private static ArrayList<ComponentInfo> sLastAvailableUpdates;
    private static ArrayList<ComponentInfo> sLastUncompletedUpdates;


    static {
        // The collections are created before the registrations below, which put entries into them.
        sComponents = new HashMap<String, Component>();
        sComponentGroups = new HashMap<String, ComponentGroup>();
        sRunningTasks = new LinkedList<MapUpdateTask<?, ?, ?>>();

        // register internal components
        MapUpdateService.registerComponent(new Component(Component.ComponentType.MapData, "styleSets", "styleSets", "internal", true));
        MapUpdateService.registerComponent(new Component(Component.ComponentType.MapData, "currentOnlineMapStyle", "map", "internal", true));
        MapUpdateService.registerComponent(new Component(Component.ComponentType.PoiData, "currentOnlinePoiStyle", "poi", "internal", true));
        
        // register default components
        MapUpdateService.registerComponent(new Component(Component.ComponentType.MapData, "currentMap", "map", "offline_cz", false));
        MapUpdateService.registerComponent(new Component(Component.ComponentType.PoiData, "currentPoi", "poi", "offline_cz", false));
    }

    /**
     * Adds the component under its name and appends it to its group, creating the group on first
     * use; a second registration with the same name replaces the map entry, and addComponent is
     * still called for the new object.
     */
    public static synchronized void registerComponent(Component component) {
        sComponents.put(component.name, component);
        
        ComponentGroup componentGroup = sComponentGroups.get(component.group);
        if (componentGroup == null) {
            componentGroup = new ComponentGroup(component.group);
            sComponentGroups.put(component.group, componentGroup);
        }
        componentGroup.addComponent(component);
    }

    /**
     * Builds the Component from its parts in the order type, name, directory, group, internal
     * flag, then registers it like the other overload.
     */
    public static synchronized void registerComponent(Component.ComponentType type, String name, String directory, String group, boolean internal) {
        Component component = new Component(type, name, directory, group, internal);
        registerComponent(component);
    }

    /**
     * Returns a new map, so callers can add or remove entries without touching the registry; the
     * Component objects themselves are shared.
     */
    public static synchronized HashMap<String, Component> getRegisteredComponents() {
        return new HashMap<String, Component>(sComponents);
    }

    public static synchronized Component getComponent(String name) {
        return sComponents.get(name);
    }

    /**
     * Shallow copy like getRegisteredComponents; the ComponentGroup objects are the registry's
     * own.
     */
    public static synchronized HashMap<String, ComponentGroup> getComponentGroups() {
        return new HashMap<String, ComponentGroup>(sComponentGroups);
    }

    
    /**
     * Return a copy of the list of components in the given group.
     */
    public static synchronized ArrayList<Component> getComponentsForGroup(String group) {
        // The group must be registered; for an unknown name get returns null and reading its
        // components throws NullPointerException.
        return new ArrayList<Component>(sComponentGroups.get(group).components);
    }


    /**
     * Called by the request handlers before they create a task.
     */
    static synchronized void setUpdateServiceState(UpdateServiceState updateServiceState) {
        sUpdateServiceState = updateServiceState;
    }

    public static synchronized UpdateServiceState getUpdateServiceState() {
        return sUpdateServiceState;
    }


    /**
     * Snapshot of one running update process; the values are copied in when
     * getRunningComponentGroupUpdates builds it and do not change afterwards.
     */
    public static class RunningComponentGroupUpdate {
        public final ComponentGroup componentGroup;
        public final int progress;
        public final int maxProgress;
        public final int speed;

        public RunningComponentGroupUpdate(ComponentGroup componentGroup, int progress, int maxProgress, int speed) {
            this.componentGroup = componentGroup;
            this.progress = progress;
            this.maxProgress = maxProgress;
            this.speed = speed;
        }
    }
    
    /**
     * Return progress of the running update processes, one entry per updated component group.
     */
    public static synchronized ArrayList<RunningComponentGroupUpdate> getRunningComponentGroupUpdates() {
        ArrayList<RunningComponentGroupUpdate> runningUpdates = new ArrayList<RunningComponentGroupUpdate>();

        for (MapUpdateTask<?, ?, ?> task : sRunningTasks) {
            String groupId = null;
            int progress = 0;
            int progressMax = 0;
            int speed = 0;

            // Only UpdateProcessTask entries set groupId; other tasks, including
            // PrepareUpdateFilesTask, leave it null and are left out of the result.
            if (task instanceof UpdateProcessTask) {
                UpdateProcessTask updateProcessTask = (UpdateProcessTask) task;
                groupId = updateProcessTask.getUpdateId();
                progress = updateProcessTask.getProgress();
                progressMax = updateProcessTask.getMaxProgress();
                speed = updateProcessTask.getCurrentSpeed();
            } else if (task instanceof PrepareUpdateFilesTask) {
                PrepareUpdateFilesTask prepareUpdateFilesTask = (PrepareUpdateFilesTask) task;
                prepareUpdateFilesTask.getUpdateId();
            }

            if (groupId != null) {
                // The update id serves as the key into the group map, so componentGroup is null
                // when the id names no registered group.
                RunningComponentGroupUpdate componentGroupUpdate = new RunningComponentGroupUpdate(sComponentGroups.get(groupId), progress, progressMax, speed);
                runningUpdates.add(componentGroupUpdate);
            }
        }
        
        return runningUpdates;
    }

    /**
     * Start checking available updates, fails if the service is not idle.
     *
     * @throws MapUpdateExceptions.MapUpdateException
     */
    public static void checkUpdates(Context context, boolean checkOffline) throws MapUpdateExceptions.MapUpdateException {
        // The state is read at call time, while the service sets CheckingUpdates only when it
        // handles the intent.
        UpdateServiceState state = getUpdateServiceState();

        if (state == UpdateServiceState.Idle) {
            Intent checkUpdateIntent = new Intent(context, MapUpdateService.class);
            checkUpdateIntent.setAction(ACTION_CHECK_AVAILABLE_UPDATES);
            checkUpdateIntent.putExtra(EXTRA_CHECK_OFFLINE, checkOffline);
            context.startService(checkUpdateIntent);
        } else if (state == UpdateServiceState.CheckingUpdates) {
            throw new MapUpdateExceptions.CheckAvailableUpdatesRunningException();
        } else if (state == UpdateServiceState.ProcessingUpdates) {
            throw new MapUpdateExceptions.ProcessingUpdateException();
        }

    }

    /**
     * Unlike checkUpdates, this does not consult the service state; the list travels under
     * BROADCAST_PARCELABLE_DATA_ARRAY, the same key broadcastDataArray uses for outgoing lists.
     */
    public static void startUpdate(Context context, ArrayList<ComponentInfo> updates, boolean silentUpdate, String dataDirectory, String id) {
        Intent startUpdateIntent = new Intent(context, MapUpdateService.class);
        startUpdateIntent.setAction(ACTION_START_UPDATE);

        startUpdateIntent.putParcelableArrayListExtra(BROADCAST_PARCELABLE_DATA_ARRAY, updates);
        startUpdateIntent.putExtra(EXTRA_SILENT_UPDATE, silentUpdate);
        startUpdateIntent.putExtra(EXTRA_DATA_DIR, dataDirectory);
        startUpdateIntent.putExtra(EXTRA_UPDATE_ID, id);

        context.startService(startUpdateIntent);
    }

    /**
     * For resuming, onResumeUpdate uses only the names of the passed infos, looking up stored
     * partial updates by component name.
     */
    public static void resumeUpdate(Context context, ArrayList<ComponentInfo> updates, boolean silentUpdate, String dataDirectory, String id) {
        Intent resumeUpdateIntent = new Intent(context, MapUpdateService.class);
        resumeUpdateIntent.setAction(ACTION_RESUME_UPDATE);

        resumeUpdateIntent.putParcelableArrayListExtra(BROADCAST_PARCELABLE_DATA_ARRAY, updates);
        resumeUpdateIntent.putExtra(EXTRA_SILENT_UPDATE, silentUpdate);
        resumeUpdateIntent.putExtra(EXTRA_DATA_DIR, dataDirectory);
        resumeUpdateIntent.putExtra(EXTRA_UPDATE_ID, id);

        context.startService(resumeUpdateIntent);
    }

    /**
     * A null id is stored as a null extra, and the service then cancels every cancelable task.
     */
    public static void cancelUpdate(Context context, String updateId) {
        Intent cancelUpdate = new Intent(context, MapUpdateService.class);
        cancelUpdate.setAction(ACTION_CANCEL_UPDATE);
        cancelUpdate.putExtra(EXTRA_UPDATE_ID, updateId);

        context.startService(cancelUpdate);
    }

    /**
     * Opened in onCreate and closed in onDestroy; tasks created by this instance receive this same
     * database object.
     */
    private SharedPreferences mSharedPreferences;
    private UpdateDatabase mUpdateDatabase;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients reach the service only through startService intents
        // and the broadcasts it sends.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        mSharedPreferences = getSharedPreferences(MAP_UPDATE_PREFERENCES, MODE_PRIVATE);
        mUpdateDatabase = new UpdateDatabase();
        mUpdateDatabase.openWritable(getApplicationContext());
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every command, even one that only cancels, announces the start before it is dispatched.
        broadcastMessage(ACTION_UPDATE_SERVICE_START);

        checkUpdateTask(intent, startId);
        
        // START_NOT_STICKY keeps Android from recreating the service with a null intent after its
        // process is killed.
        return START_NOT_STICKY;
    }
    
    /**
     * Runs under the instance lock, the same lock taken by onUpdateTaskStart, onUpdateTaskEnd,
     * onUpdateTaskCancelled and cancelTasks.
     */
    private synchronized void checkUpdateTask(Intent intent, int startId) {
        Log.d(LOGTAG, "New update task request: " + intent.toString());

        String action = intent.getAction();

        if (ACTION_CHECK_AVAILABLE_UPDATES.equals(action)) {
            onCheckAvailableUpdatesRequest(startId, intent);
        } else if (ACTION_START_UPDATE.equals(action)) {
            onStartUpdate(startId, intent);
        } else if (ACTION_RESUME_UPDATE.equals(action)) {
            onResumeUpdate(startId, intent);
        } else if (ACTION_CANCEL_UPDATE.equals(action)) {
            onCancelUpdate(startId, intent);
        } else {
            // An unknown or missing action stops the service without looking at sRunningTasks,
            // reporting Idle as the last state.
            stopSelfWithBroadcast(UpdateServiceState.Idle);
        }
    }
    
    private void onCheckAvailableUpdatesRequest(int startId, Intent intent) {
        setUpdateServiceState(UpdateServiceState.CheckingUpdates);

        boolean checkOffline = intent.getBooleanExtra(EXTRA_CHECK_OFFLINE, false);

        ArrayList<ComponentInfo> updateInfoList = new ArrayList<ComponentInfo>();
        Set<Map.Entry<String, Component>> components = sComponents.entrySet();

        for (Map.Entry<String, Component> component : components) {
            Component c = component.getValue();

            // Internal components are always checked, the others only when offline data was
            // requested; with the default registrations, false gives styleSets,
            // currentOnlineMapStyle and currentOnlinePoiStyle, and true adds currentMap and
            // currentPoi.
            if (c.internal || checkOffline) {
                // Each component is paired with its last update version from the Update_ entry,
                // which reads as "0;0" when absent.
                updateInfoList.add(new ComponentInfo(c, getCurrentUpdateVersion(mSharedPreferences, c.name)));
            }
        }

        CheckAvailableUpdatesTask updateTask = new CheckAvailableUpdatesTask(startId, this, mUpdateDatabase, updateInfoList);

        // The task is recorded before it executes, so checkRunningTasks cannot find the list empty
        // while it runs and getRunningComponentGroupUpdates can see it.
        onUpdateTaskStart(updateTask);
        updateTask.executeAnu();
    }

    private void onCancelUpdate(int startId, Intent intent) {
        String updateId = intent.getStringExtra(EXTRA_UPDATE_ID);

        // If nothing is running, the list is still empty after cancelTasks, and the service,
        // started only for this request, stops immediately.
        cancelTasks(updateId);
    }

    private void onStartUpdate(int startId, Intent intent) {
        setUpdateServiceState(UpdateServiceState.ProcessingUpdates);

        ArrayList<ComponentInfo> updates = intent.getParcelableArrayListExtra(BROADCAST_PARCELABLE_DATA_ARRAY);
        String dataDirectory = intent.getStringExtra(EXTRA_DATA_DIR);
        boolean silent = intent.getBooleanExtra(EXTRA_SILENT_UPDATE, false);
        String id = intent.getStringExtra(MapUpdateService.EXTRA_UPDATE_ID);

        // File preparation gets the original ComponentInfo list; startUpdateProcess is not called
        // here.
        PrepareUpdateFilesTask preparFilesTask = new PrepareUpdateFilesTask(startId, this, updates, mUpdateDatabase, silent, dataDirectory, id);

        onUpdateTaskStart(preparFilesTask);
        preparFilesTask.executeAnu();
    }

    private void onResumeUpdate(int startId, Intent intent) {
        setUpdateServiceState(UpdateServiceState.ProcessingUpdates);

        ArrayList<ComponentInfo> updates = intent.getParcelableArrayListExtra(BROADCAST_PARCELABLE_DATA_ARRAY);
        String dataDirectory = intent.getStringExtra(EXTRA_DATA_DIR);
        boolean silent = intent.getBooleanExtra(EXTRA_SILENT_UPDATE, false);
        String id = intent.getStringExtra(MapUpdateService.EXTRA_UPDATE_ID);

        // Collects every stored ComponentUpdate row for each named component; components without
        // rows add nothing, and an empty result still starts an update process with an empty list.
        ArrayList<ComponentUpdate> uncompleteUpdates = new ArrayList<ComponentUpdate>();

        for (ComponentInfo updateInfo : updates) {
            ArrayList<ComponentUpdate> uncompleteUpdate = mUpdateDatabase.list(ComponentUpdate.class, "component=?", new String[] { updateInfo.name }, null);

            Log.d(LOGTAG, "Uncomplete Update: " + uncompleteUpdate.toString());
            
            uncompleteUpdates.addAll(uncompleteUpdate);
        }

        startUpdateProcess(startId, uncompleteUpdates, silent, dataDirectory, id);
    }
    
    void startUpdateProcess(int startId, ArrayList<ComponentUpdate> updates, boolean silent, String dataDirectory, String id) {
        // Receivers get the start broadcast with the converted component list before the task
        // exists.
        propagateUpdateProcessStart(id, updates);

        Log.i(LOGTAG, "Starting update process: %b %s", new Object[] { silent, dataDirectory });

        UpdateProcessTask updateTask = new UpdateProcessTask(startId, this, mUpdateDatabase, updates, silent, dataDirectory, id);
        onUpdateTaskStart(updateTask);
        updateTask.executeAnu();
    }

    /**
     * Broadcasts and then adds; a task must pass through here before it executes, or its end
     * callback could find the list empty and stop the service.
     */
    synchronized void onUpdateTaskStart(MapUpdateTask<?, ?, ?> updateTask) {
        broadcastMessage("Task started: " + updateTask.getClass().getSimpleName());
        sRunningTasks.add(updateTask);
    }

    /**
     * Removal and the stop check happen under the instance lock, so onUpdateTaskStart on another
     * thread cannot add a task between them.
     */
    synchronized void onUpdateTaskEnd(MapUpdateTask<?, ?, ?> updateTask) {
        Log.i(LOGTAG, "Update task end: " + updateTask.getClass().getSimpleName());
        broadcastMessage("Task ended: " + updateTask.getClass().getSimpleName());

        sRunningTasks.remove(updateTask);
        checkRunningTasks();
    }

    /**
     * Same removal and stop check as onUpdateTaskEnd, with a cancellation message instead.
     */
    synchronized void onUpdateTaskCancelled(MapUpdateTask<?, ?, ?> updateTask) {
        Log.i(LOGTAG, "Update task cancelled: " + updateTask.getClass().getSimpleName());
        broadcastMessage("Task cancelled: " + updateTask.getClass().getSimpleName());
        
        sRunningTasks.remove(updateTask);
        checkRunningTasks();
    }
    
    /**
     * Cancel the cancelable tasks of the given update, or all of them if updateId is null.
     */
    synchronized void cancelTasks(String updateId) {
        // Cancelling does not remove a task from sRunningTasks; that waits for
        // onUpdateTaskCancelled, so the checkRunningTasks call below stops the service only if the
        // list was already empty.
        for (MapUpdateTask<?, ?, ?> task : sRunningTasks) {
            if (task.isCancelable()) {
                // With an id, only a matching UpdateProcessTask is cancelled; checking and
                // preparing tasks keep running even when cancelable.
                if (updateId != null) {
                    if (task instanceof UpdateProcessTask) {
                        UpdateProcessTask updateProcessTask = (UpdateProcessTask) task;
                        
                        if (updateId.equals(updateProcessTask.getUpdateId())) {
                            updateProcessTask.cancel(false);
                        }
                    }
                } else {
                    task.cancel(false);
                }
            }
        }
        
        checkRunningTasks();
    }
    
    /**
     * Check running update tasks, stop service if no other tasks are running.
     */
    private void checkRunningTasks() {
        if (sRunningTasks.isEmpty()) {
            Log.i(LOGTAG, "No more update tasks, stopping");
            // Keeps the previous state for the stop broadcast, e.g. a finished check reports
            // CheckingUpdates and a finished update reports ProcessingUpdates.
            UpdateServiceState lastState = sUpdateServiceState;
            sUpdateServiceState = UpdateServiceState.Idle;

            stopSelfWithBroadcast(lastState);
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // Closes the database opened in onCreate; the static remove methods open and close their
        // own instances.
        mUpdateDatabase.close();
        
        Log.i(LOGTAG, "Ending...");
    }

    /**
     * Package-private access to the preferences object opened in onCreate.
     */
    SharedPreferences getPreferences() {
        return mSharedPreferences;
    }

    /**
     * Return shared preferences storing component versions for update.
     */
    public static SharedPreferences getUpdatePreferences(Context context) {
        return context.getSharedPreferences(MAP_UPDATE_PREFERENCES, MODE_PRIVATE);
    }

    /**
     * Installed version under "Component_" plus the name; an absent entry reads as "0;0", the same
     * string removeComponentGroup writes to reset it.
     */
    public static synchronized ComponentVersion getCurrentVersion(SharedPreferences preferences, String component) {
        String versionString = preferences.getString("Component_" + component, "0;0");
        return ComponentVersion.fromString(versionString);
    }

    public static synchronized void saveCurrentVersion(SharedPreferences preferences, String component, String versionString) {
        // commit writes synchronously on the calling thread, and its boolean result is ignored.
        preferences.edit().putString("Component_" + component, versionString).commit();
    }

    /**
     * Version of the last downloaded update under "Update_" plus the name, with the same "0;0"
     * default.
     */
    public static synchronized ComponentVersion getCurrentUpdateVersion(SharedPreferences preferences, String component) {
        String versionString = preferences.getString("Update_" + component, "0;0");
        return ComponentVersion.fromString(versionString);
    }

    public static synchronized void saveCurrentUpdateVersion(SharedPreferences preferences, String componentId, String versionString) {
        preferences.edit().putString("Update_" + componentId, versionString).commit();
    }

    /**
     * Size is kept as a long under "Size_" plus the id; absent entries read as 0.
     */
    public static synchronized void saveComponentSize(SharedPreferences preferences, String componentId, long size) {
        preferences.edit().putLong("Size_" + componentId, size).commit();
    }

    public static synchronized long getComponentSize(SharedPreferences preferences, String componentId) {
        return preferences.getLong("Size_" + componentId, 0);
    }

    /**
     * A component is ready when its installed major version matches the last update and is not zero.
     */
    public static synchronized boolean isComponentReady(Context context, String component) {
        SharedPreferences preferences = MapUpdateService.getUpdatePreferences(context);

        ComponentVersion lastUpdateVersion = MapUpdateService.getCurrentUpdateVersion(preferences, component);
        ComponentVersion currentVersion = MapUpdateService.getCurrentVersion(preferences, component);

        // Example: update major 3 with installed major 3 gives true; installed major 2 with update
        // major 3 gives false; installed major 0 gives false even when the update major is 0 too.
        return ((lastUpdateVersion.major == currentVersion.major) && (currentVersion.major != 0));
    }

    /**
     * True only if every component is ready; an empty group yields true, since nothing clears the
     * flag.
     */
    public static synchronized boolean isComponentGroupReady(Context context, ComponentGroup group) {
        boolean offline = true;

        for (Component component : group.components) {
            offline &= isComponentReady(context, component.name);
        }

        return offline;
    }

    /**
     * True if any component has an installed major above 0, whatever its update version; an empty
     * group yields false and an unregistered name throws NullPointerException.
     */
    public static synchronized boolean hasComponentGroup(Context context, String componentGroupName) {
        ComponentGroup group = sComponentGroups.get(componentGroupName);
        SharedPreferences preferences = MapUpdateService.getUpdatePreferences(context);

        boolean offline = false;

        for (Component component : group.components) {
            offline |= MapUpdateService.getCurrentVersion(preferences, component.name).major > 0;
        }

        return offline;
    }   
    
    /**
     * Return true if the group holds update infos and any map or poi component is a major update.
     */
    public static synchronized boolean isMajorMapDataUpdate(ComponentGroup group) {
        // Only the first element decides whether the loop runs, so the group must be non-empty,
        // and once it starts with a ComponentInfo every element must be one or the cast below
        // throws ClassCastException.
        Object component = group.components.get(0);
        boolean isMajor = false;
        
        if (component instanceof ComponentInfo) {
            for (Component comp : group.components) {
                ComponentInfo componentInfo = (ComponentInfo) comp;
                
                if (componentInfo.type == Component.ComponentType.MapData || componentInfo.type == Component.ComponentType.PoiData) {
                    if (componentInfo.isMajor()) {
                        return true;
                    }
                }
            }
        }

        // Reached when no map or poi info is major, or when the first element is a plain
        // Component; the value is false.
        return isMajor;
    }    
    
    /**
     * Sums the stored Size_ values, e.g. 120 and 80 give 200, with components never sized counting
     * 0; the group must be registered.
     */
    public static synchronized long computeComponentGroupFilesystemSize(Context context, String groupName) {
        long size = 0;
        SharedPreferences sp = MapUpdateService.getUpdatePreferences(context);
        ComponentGroup group = sComponentGroups.get(groupName);

        for (Component component : group.components) {
            size += getComponentSize(sp, component.name);
        }

        return size;
    }

    /**
     * Delete data and update files of all components in the group and reset their stored versions.
     */
    public static synchronized void  removeComponentGroup(Context context, String dataDirectory, String groupName) {
        // Opens its own database because this static method works without a service instance; it
        // is closed after the loop.
        ApplicationStorage storage = new ApplicationStorage(context, dataDirectory);
        SharedPreferences sp = MapUpdateService.getUpdatePreferences(context);
        ComponentGroup group = sComponentGroups.get(groupName);
        UpdateDatabase db = new UpdateDatabase();
        db.openWritable(context);
       
        for (Component component : group.components) {
            String componentDir = ComponentUpdate.getComponentDataPath(component.name);
            // The update path is taken with 2, the index removeComponentUpdate uses for non-major
            // updates.
            String componentUpdateDir = ComponentUpdate.getComponentUpdatePath(2, component.name);
            
            storage.deleteDirectory(componentDir);
            storage.deleteDirectory(componentUpdateDir);
            
            // All three stored values are reset to the same defaults an absent entry gives.
            saveComponentSize(sp, component.name, 0);
            saveCurrentVersion(sp, component.name, "0;0");
            saveCurrentUpdateVersion(sp, component.name, "0;0");
            
            // Also drops the stored partial updates, so a later resume finds no rows for these
            // components.
            db.removeFrom(ComponentUpdate.class, "component=?", new String[] { component.name });
        }
        
        db.close();
    }


    /**
     * Removes only the downloaded update: its directory (index 1 for a major update, 2 otherwise),
     * the Update_ version and the database rows; installed data, the Component_ version and the
     * size stay.
     */
    public static synchronized void removeComponentUpdate(Context context, String dataDirectory, ComponentInfo componentUpdate) {
        ApplicationStorage storage = new ApplicationStorage(context, dataDirectory);
        SharedPreferences sp = MapUpdateService.getUpdatePreferences(context);
        
        String componentDir = ComponentUpdate.getComponentUpdatePath(componentUpdate.isMajor() ? 1 : 2, componentUpdate.name);
        
        storage.deleteDirectory(componentDir);
        saveCurrentUpdateVersion(sp, componentUpdate.name, "0;0");
        
        Log.i(LOGTAG, "Removing component update: %s - %s", componentUpdate.name, componentDir);
       
        UpdateDatabase db = new UpdateDatabase();
        db.openWritable(context);
        db.removeFrom(ComponentUpdate.class, "component=?", new String[] { componentUpdate.name });
        db.close();
    }
    
    /**
     * Stores the given lists themselves, so later removals made here also change the caller's
     * lists.
     */
    static synchronized void setLastAvailableUpdates(ArrayList<ComponentInfo> updates, ArrayList<ComponentInfo> uncompletedUpdates) {
        sLastAvailableUpdates = updates;
        sLastUncompletedUpdates = uncompletedUpdates;
    }

    /**
     * Return internal array of last available updates, not suitable for modification.
     */
    static synchronized ArrayList<ComponentInfo> getLastUpdates() {
        return sLastAvailableUpdates;
    }

    /**
     * Return internal array of uncompleted updates, not suitable for modification.
     */
    static synchronized ArrayList<ComponentInfo> getLastUncompletedUpdates() {
        return sLastUncompletedUpdates;
    }

    /**
     * Removes the first entry with the name from each list; the break matters because continuing a
     * for-each after removing from its list throws ConcurrentModificationException.
     */
    static synchronized void removeComponentFromUpdates(String componentName) {
        if (sLastAvailableUpdates != null) {
            for (ComponentInfo component : sLastAvailableUpdates) {
                if (component.name.equals(componentName)) {
                    sLastAvailableUpdates.remove(component);
                    break;
                }
            }
        }

        if (sLastUncompletedUpdates != null) {
            for (ComponentInfo component : sLastUncompletedUpdates) {
                if (component.name.equals(componentName)) {
                    sLastUncompletedUpdates.remove(component);
                    break;
                }
            }
        }
    }

    /**
     * Move the component from the available updates to the uncompleted ones.
     */
    static synchronized void setComponentUpdateUncomplete(String componentName) {
        // Same single-removal pattern; sLastUncompletedUpdates must be set whenever a matching
        // available update exists, since the entry is added to it.
        if (sLastAvailableUpdates != null) {
            for (ComponentInfo componentUpdate : sLastAvailableUpdates) {
                if (componentUpdate.name.equals(componentName)) {
                    sLastAvailableUpdates.remove(componentUpdate);
                    sLastUncompletedUpdates.add(componentUpdate);
                    break;
                }
            }
        }
    }

    /**
     * broadcastData copies these bundle keys to the top level of the broadcast intent, next to
     * BROADCAST_ACTION and EXTRA_UPDATE_TASK_NAME.
     */
    private void propagateUpdateProcessStart(String updateId, ArrayList<ComponentUpdate> components) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(EXTRA_UPDATE_START, true);
        bundle.putString(MapUpdateService.EXTRA_UPDATE_ID, updateId);

        ArrayList<ComponentInfo> updateInfoList = new ArrayList<ComponentInfo>();

        for (ComponentUpdate update : components) {
            updateInfoList.add(update.toUpdateInfo());
        }

        // The list goes under its own literal key, not BROADCAST_PARCELABLE_DATA_ARRAY.
        bundle.putParcelableArrayList("updatedComponentList", updateInfoList);

        broadcastData(UPDATE_TASK_UPDATEPROCESS, bundle);
    }


    /**
     * Text broadcast with action SERVICE_TAG; receivers tell it from data broadcasts by the
     * BROADCAST_ACTION value.
     */
    void broadcastMessage(String message) {
        Intent intent = new Intent(SERVICE_TAG);
        intent.putExtra(BROADCAST_ACTION, BROADCAST_MESSAGE);
        intent.putExtra(EXTRA_MESSAGE, message);
       

        sendBroadcast(intent);

        // Recorded after sending, so getLastBroadcast returns the most recent broadcast.
        setLastBroadcast(intent);
    }

    void broadcastData(String updateTaskName, Bundle data) {
        Intent intent = new Intent(SERVICE_TAG);
        intent.putExtra(BROADCAST_ACTION, BROADCAST_TASK_DATA);
        intent.putExtra(EXTRA_UPDATE_TASK_NAME, updateTaskName);

        if (data != null) {
            // putExtras copies the bundle keys into the intent, so a bundle key equal to one set
            // above overwrites it.
            intent.putExtras(data);
        }

        sendBroadcast(intent);

        setLastBroadcast(intent);
    }

    void broadcastData(String updateTaskName, final Parcelable data) {
        Intent intent = new Intent(SERVICE_TAG);
        intent.putExtra(BROADCAST_ACTION, BROADCAST_TASK_DATA);
        intent.putExtra(EXTRA_UPDATE_TASK_NAME, updateTaskName);

        if (data != null) {
            // A single Parcelable travels under BROADCAST_PARCELABLE_DATA; with null data
            // receivers get only the task name.
            intent.putExtra(BROADCAST_PARCELABLE_DATA, data);
        }

        sendBroadcast(intent);

        setLastBroadcast(intent);
    }

    void broadcastDataArray(String updateTaskName, final ArrayList<? extends Parcelable> data, Bundle extras) {
        Intent intent = new Intent(SERVICE_TAG);
        intent.putExtra(BROADCAST_ACTION, BROADCAST_TASK_DATA);
        intent.putExtra(EXTRA_UPDATE_TASK_NAME, updateTaskName);

        if (data != null) {
            intent.putParcelableArrayListExtra(BROADCAST_PARCELABLE_DATA_ARRAY, data);
        }

        if (extras != null) {
            // Extras are merged after the array, so an extras entry under
            // BROADCAST_PARCELABLE_DATA_ARRAY would replace it.
            intent.putExtras(extras);
        }

        sendBroadcast(intent);

        setLastBroadcast(intent);
    }
    
    private static synchronized void setLastBroadcast(Intent intent) {
        sLastBroadcast = intent;
    }
    
    /**
     * Shared across service instances; it stays set after the service stops until
     * clearLastBroadcast is called.
     */
    public static synchronized Intent getLastBroadcast() {
        return sLastBroadcast;
    }
    
    public static synchronized void clearLastBroadcast() {
        sLastBroadcast = null;
    }

    /**
     * Return component path.
     */
    public static String getComponentPath(String componentName) {
        // Uses index 1, the one removeComponentUpdate chooses for major updates.
        return ComponentUpdate.getComponentUpdatePath(1, componentName);
    }

    private void stopSelfWithBroadcast(UpdateServiceState lastState) {
        // stopSelf without a start id stops the service regardless of later start requests; the
        // stop broadcast follows and carries the previous state name, e.g. "ProcessingUpdates".
        stopSelf();
        
        Intent intent = new Intent(SERVICE_TAG);
        intent.putExtra(BROADCAST_ACTION, BROADCAST_MESSAGE);
        intent.putExtra(EXTRA_MESSAGE, ACTION_UPDATE_SERVICE_STOP);
        intent.putExtra(EXTRA_LAST_STATE, lastState.name());
        
        sendBroadcast(intent);

        setLastBroadcast(intent);
    }

}
