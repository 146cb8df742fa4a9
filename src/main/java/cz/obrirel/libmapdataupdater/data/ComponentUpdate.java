/*
 * Describes one pending update of a named map component as a database row (update type, component
 * name, version, size and progress state) and holds, outside the row, the list of parts that
 * UpdateDatabase stores under it. The static helpers look the component up through
 * MapUpdateService and turn its internal flag and directory into the relative folder its data
 * lives in or its download goes to. Each helper returns null when no component of that name is
 * found.
 */
package cz.obrirel.libmapdataupdater.data;

import cz.telsavan.database.SimpleTable;
import cz.telsavan.util.Log;
import cz.obrirel.libmapdataupdater.Component;
import cz.obrirel.libmapdataupdater.ComponentInfo;
import cz.obrirel.libmapdataupdater.ComponentVersion;
import cz.obrirel.libmapdataupdater.MapUpdateService;

import java.util.List;

public class ComponentUpdate extends SimpleTable {

	/**
	 * Of the two update types, only the minor type by itself sends a download under the temp
	 * folder.
	 */
	public static final int UPDATE_TYPE_MAJOR = 1;
	public static final int UPDATE_TYPE_MINOR = 2;
	
	/**
	 * Download files are stored to different folders.
	 */
	public static final String DOWNLOAD_FOLDER_ONLINE = "online";
	public static final String DOWNLOAD_FOLDER_OFFLINE = "offline";
	public static final String DOWNLOAD_SUBFOLDER_MAP = "map";
	public static final String DOWNLOAD_SUBFOLDER_STYLESET = "styleSets";
	public static final String DOWNLOAD_SUBFOLDER_POI = "poi";
	public static final String DOWNLOAD_SUBFOLDER_TEMP = "tmp";
	
	public static final String GROUP_OFFLINE_CZ = "offline_cz";
	public static final String GROUP_OFFLINE_SK = "offline_sk";
	public static final String GROUP_INTERNAL = "internal";
	
	/**
	 * Progress values for the updateState column; a newly created object starts as NEW.
	 */
	public static final int UPDATE_STATE_NEW = 400;
	public static final int UPDATE_STATE_DOWNLOADING = 401;
	public static final int UPDATE_STATE_MERGING = 402;
	
	
	@DbColumn(index = 1)
	private int updateType;
	
	/**
	 * The unique constraint with REPLACE makes SQLite drop an existing row for the same component
	 * when another is inserted, so at most one update per component is stored.
	 */
	@DbColumn(index = 2 )
	@DbConstraintNotNull
	@DbConstraintUnique(conflictClause = "REPLACE")
	String component;
	
	@DbColumn(index = 3)
	@DbConstraintNotNull
	String version;
	
	@DbColumn(index = 4)
	@DbConstraintNotNull
	private long size;
	
	@DbColumn(index = 5)
	private int updateState = UPDATE_STATE_NEW;

	/**
	 * Not a column. UpdateDatabase iterates this list when inserting and gives each part the new
	 * row id, so it must be set, even to an empty list, before insertComponentUpdate.
	 */
	private List<UpdatePart> mUpdateParts;
	
	
	public int getUpdateType() {
		return updateType;
	}

	public void setUpdateType(int updateType) {
		this.updateType = updateType;
	}

	public String getComponent() {
		return component;
	}

	public void setComponent(String component) {
		this.component = component;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
	
	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}
	
	
	/**
	 * Only the state accessors are synchronized, so a state change made on one thread is seen by
	 * another thread that reads it through the getter.
	 */
	public synchronized int getUpdateState() {
		return updateState;
	}

	public synchronized void setUpdateState(int updateState) {
		this.updateState = updateState;
	}

	public void setUpdateParts(List<UpdatePart> updateParts) {
		mUpdateParts= updateParts;
	}

	public List<UpdatePart> getUpdateParts() {
		return mUpdateParts;
	}


	/**
	 * Get sub-path for a component.
	 */
	public static String getComponentDataPath(final String componentName) {
		// Internal components live under online and others under offline, so a component with
		// directory d gives "online/d" or "offline/d".
		Component c = MapUpdateService.getComponent(componentName);
		if (c == null)
			return null;
		else
			return (c.internal ? DOWNLOAD_FOLDER_ONLINE : DOWNLOAD_FOLDER_OFFLINE) + "/" + c.directory;
	}

	/**
	 * Get path variable for a component updated with desired update type.
	 * Some updates are downloaded to a special temp path instead of the component data path.
	 */
	public static String getComponentUpdatePath(int updateType, final String componentName) {
		String path = getComponentDataPath(componentName);
		Component c = MapUpdateService.getComponent(componentName);
		// The log runs before the null check, so an unknown name is logged with a null path.
		Log.i("ComponentUpdate", "%s (%d) - %s", componentName, updateType, path);
		if (c == null)
			return null;
		//minor updates, internal components and components requiring safe major updates go to tmp folder
		if (updateType == UPDATE_TYPE_MINOR ||
				c.internal ||
				c.requireMajorSafeUpdates()) {
			path = DOWNLOAD_SUBFOLDER_TEMP + "/" + path; 
		}
		return path;
	}
	
	public static final String getComponentRootFolder(final String componentName) {
		final Component c = MapUpdateService.getComponent(componentName);
		return c == null ? null : (c.internal?DOWNLOAD_FOLDER_ONLINE:DOWNLOAD_FOLDER_OFFLINE);
	}
	
	public static final String getComponentSubfolder(final String componentName) {
		final Component c = MapUpdateService.getComponent(componentName);
		return c == null ? null : c.directory;
	}
	
	public static final String getComponentGroup(final String componentName) {
		final Component c = MapUpdateService.getComponent(componentName);
		return c == null ? null : c.group;
	}

	/**
	 * The stored version is used both as the component's version and as the new update version;
	 * for an unknown name the looked-up component passed in is null.
	 */
	public ComponentInfo toUpdateInfo() {
		ComponentInfo ui = new ComponentInfo( MapUpdateService.getComponent(component), ComponentVersion.fromString(version) );
		ui.setUpdateSize(size);
		ui.setNewUpdateVersion(	ComponentVersion.fromString(version) );
		return ui;
	}
	
	/**
	 * Unknown names count as not internal.
	 */
	public static boolean isInternalComponent(String componentName) {
		Component c = MapUpdateService.getComponent(componentName);
		return c != null ? c.internal : false;
	}
	
}
