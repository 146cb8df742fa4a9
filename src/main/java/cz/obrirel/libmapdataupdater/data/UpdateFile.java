/*
 * Represents one file of an update part as a database row, tied by foreign key to its UpdatePart
 * so that deleting the part deletes its files. UpdateDatabase fills in the part id and row id when
 * it inserts the file, and fromAnucStruct builds one from parsed data.
 */
package cz.obrirel.libmapdataupdater.data;

import cz.telsavan.database.SimpleTable;
import cz.obrirel.anuc.AnucStruct;

public class UpdateFile extends SimpleTable {

	@DbForeignKey(foreignTable = "UpdatePart", foreignKey = "_id", onDelete = OnAction.Cascade, onUpdate = OnAction.No_Action)
	@DbColumn(index = 1)
	private long updatePartId;

	@DbColumn(index = 2)
	@DbConstraintNotNull
	private String name;

	@DbColumn(index = 3)
	@DbConstraintNotNull
	private String hash;

	@DbColumn(index = 4)
	@DbConstraintNotNull
	private long size;

	public long getUpdatePartId() {
		return updatePartId;
	}

	public void setUpdatePartId(long updatePartId) {
		this.updatePartId = updatePartId;
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns the text after the last slash; for example "map/cz/a.dat" gives "a.dat", and a name
	 * with no slash is returned whole.
	 */
	public String getSimpleName() {
		String simpleName[] = name.split("/");
		return simpleName[simpleName.length - 1];
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public static UpdateFile fromAnucStruct(AnucStruct anucStruct) {
		UpdateFile updateFile = new UpdateFile();
		String prefix = anucStruct.getString("prefix");
		String name = anucStruct.getString("name");
		// The stored name is prefix and name joined directly with no separator added, and the size
		// is read as an int.
		updateFile.setName(prefix + name);
		updateFile.setHash(anucStruct.getString("hash"));
		updateFile.setSize(anucStruct.getInt("size"));
		return updateFile;
	}
}
