/*
 * Represents one downloadable part of a component update as a database row, linked by foreign key
 * to its ComponentUpdate so that deleting the update deletes its parts. Its files travel with it
 * in memory and are stored by UpdateDatabase as UpdateFile rows.
 */
package cz.obrirel.libmapdataupdater.data;

import cz.telsavan.database.SimpleTable;

public class UpdatePart extends SimpleTable {

	@DbForeignKey(foreignTable = "ComponentUpdate", foreignKey = "_id", onDelete = OnAction.Cascade, onUpdate = OnAction.No_Action)
	@DbColumn(index = 1)
	private long updateId;

	@DbColumn(index = 2)
	@DbConstraintNotNull
	private String name;
	
	@DbColumn(index = 3)
	@DbConstraintNotNull
	private String baseUrl;
	
	/**
	 * Not a column. insertUpdatePartFiles iterates it, so it must be set before the part is
	 * inserted.
	 */
	private UpdateFile[] mFiles;
	
	
	public long getUpdateId() {
		return updateId;
	}

	public void setComponentUpdateId(long updateId) {
		this.updateId = updateId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}
	

	public void setFiles(UpdateFile[] files) {
    	mFiles = files;
    }
	
	public UpdateFile[] getFiles() {
		return mFiles;
	}
}
