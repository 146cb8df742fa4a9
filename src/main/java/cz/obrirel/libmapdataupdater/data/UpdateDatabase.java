package cz.obrirel.libmapdataupdater.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import cz.telsavan.database.SimpleDatabase;
import cz.telsavan.util.Log;

import java.util.List;
import java.util.Locale;

/**
 * Holds pending updates in three linked tables: ComponentUpdate, UpdatePart and UpdateFile.
 */
public class UpdateDatabase extends SimpleDatabase {

	public static final String LOGTAG = "UpdateDatabase";
	/**
	 * The id is formatted into the SQL text rather than bound.
	 */
	private static final String STMT_SUM_SIZE="SELECT sum(%s) FROM %s WHERE %s=%d;";
	private static final String STMT_INSERT_FILE = "INSERT INTO UpdateFile ( updatePartId, name, hash, size) VALUES ( ?, ?, ?, ?);";
	
    private static final String DB_NAME = "MapUpdateDb2";
    private static final int DB_VERSION = 2;
    
    public UpdateDatabase() {
        super(DB_NAME, DB_VERSION);
        registerTable(ComponentUpdate.class);
        registerTable(UpdatePart.class);
        registerTable(UpdateFile.class);
    }
    
    /**
     * Insert component update and its parts to DB.
     * This method won't update any existing values - it deletes old ones.
     * 
     * @return true if all rows were successfully inserted.
     */
    public boolean insertComponentUpdate(ComponentUpdate componentUpdate) {
    	//remove possible older components first - its guaranteed we only have info for one update per component
    	removeFrom(ComponentUpdate.class, "component=?", new String[]{componentUpdate.getComponent()});
    	
    	//begin transaction for insert of whole structure
    	getSQLiteDatabase().beginTransaction();
    	    	
    	// A negative column id marks a failed insert. Ending the transaction without marking it
    	// successful rolls back every row inserted so far.
    	ComponentUpdate resultComponentUpdate = insert(componentUpdate);
    	if (resultComponentUpdate.getColumnId() < 0) {
    		//error inserting component update
    		Log.w(LOGTAG, "Error inserting component update!");
        	getSQLiteDatabase().endTransaction();
    		return false;
    	}
    	
    	//insert update parts
    	List<UpdatePart>updateParts = resultComponentUpdate.getUpdateParts();
    	// The parts list must be set on the update; a null list throws here.
    	for (UpdatePart part : updateParts) {
    		// Each part points at the generated id of its parent. The cascade on that key deletes
    		// the parts together with the update.
    		part.setComponentUpdateId(resultComponentUpdate.getColumnId());
    		UpdatePart resultPart = insert(part);
    		if (resultPart.getColumnId() < 0) {
    			//error inserting component update
    			Log.w(LOGTAG, "Error inserting component update part!");
	        	getSQLiteDatabase().endTransaction();
    			return false;
    		}
        	
        	//insert update files
        	try {
        		insertUpdatePartFiles( resultPart.getColumnId(), resultPart.getFiles());
        	} catch (RuntimeException e) {
        		// A failed file insert rolls back the whole update, as a failed part does.
        		getSQLiteDatabase().endTransaction();
        		throw e;
        	}
    	}
    	
    	//if all inserts went well, set transaction as successfull
    	getSQLiteDatabase().setTransactionSuccessful();
    	// Commits only because setTransactionSuccessful ran just before.
    	getSQLiteDatabase().endTransaction();
    	return true;
    }

    /**
     * Compiles one statement and reuses it for every file, clearing bindings between rows. A null
     * array throws. The statement is closed even when an insert throws.
     */
    private void insertUpdatePartFiles(long updatePartId, UpdateFile[] files) {
    	SQLiteStatement stmt = getSQLiteDatabase().compileStatement(STMT_INSERT_FILE);
    	try {
    		for (UpdateFile file : files ){
    			stmt.bindString(1, Long.toString(updatePartId));
    			stmt.bindString(2, file.getName());
    			stmt.bindString(3, file.getHash());
    			stmt.bindString(4, Long.toString(file.getSize()));
    			long resultId = stmt.executeInsert();
    			// The row id is narrowed to int.
    			file.setColumnId((int)resultId);
    			file.setUpdatePartId(updatePartId);
    			stmt.clearBindings();
    		}
    	} finally {
    		stmt.close();
    	}
    }

	/**
	 * Get size of update part in bytes
	 */
	public synchronized long getUpdatePartSize(long updatePartId) {
		// Locale.US keeps the id in ASCII digits on any device locale. For id 7: "SELECT sum(size)
		// FROM UpdateFile WHERE updatePartId=7;".
		String sql = String.format(Locale.US, STMT_SUM_SIZE, "size", "UpdateFile", "updatePartId", updatePartId );
		Cursor c = getSQLiteDatabase().rawQuery(sql, null);
		long sum = 0;
		// An aggregate query returns one row; sum stays 0 only if there is none.
		if (c.moveToFirst())
			sum = c.getLong(0);
		c.close();
		return sum;
	}
    
}
