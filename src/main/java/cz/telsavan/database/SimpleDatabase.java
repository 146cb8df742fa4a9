package cz.telsavan.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cz.telsavan.database.SimpleTable.ColumnInfo;
import cz.telsavan.database.SimpleTable.TableInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * SQLite database made of registered SimpleTable classes. Each table is named after the simple
 * class name; rows are converted by SimpleTableDataFormatProxy.
 */
public class SimpleDatabase {

	private final String mName;
	private final int mVersion;
	private final SimpleTableDataFormatProxy mDataFormatProxy = new SimpleTableDataFormatProxy();
	/**
	 * Tables in registration order, which is also the order they are created in.
	 */
	private final LinkedHashMap<Class<? extends SimpleTable>, TableInfo> mTables = new LinkedHashMap<Class<? extends SimpleTable>, TableInfo>();
	private SQLiteOpenHelper mOpenHelper;
	private SQLiteDatabase mDatabase;

	public SimpleDatabase(String name, int version) {
		mName = name;
		mVersion = version;
	}

	public void registerTable(Class<? extends SimpleTable> table) {
		mTables.put(table, mDataFormatProxy.registerTable(table));
	}

	public void openWritable(Context context) {
		mOpenHelper = new SQLiteOpenHelper(context, mName, null, mVersion) {
			@Override
			public void onConfigure(SQLiteDatabase db) {
				// Needed for the ON DELETE CASCADE of the foreign keys.
				db.setForeignKeyConstraintsEnabled(true);
			}

			@Override
			public void onCreate(SQLiteDatabase db) {
				for (TableInfo table : mTables.values())
					db.execSQL(table.mCreateStatement);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				// The old layout is unknown, so the tables are made anew.
				// Dropped in reverse creation order so children go before their parents.
				ArrayList<TableInfo> tables = new ArrayList<TableInfo>(mTables.values());
				for (int i = tables.size() - 1; i >= 0; i--)
					db.execSQL("DROP TABLE IF EXISTS " + tables.get(i).mName);
				onCreate(db);
			}
		};
		mDatabase = mOpenHelper.getWritableDatabase();
	}

	public void close() {
		if (mOpenHelper != null)
			mOpenHelper.close();
		mDatabase = null;
	}

	public SQLiteDatabase getSQLiteDatabase() {
		return mDatabase;
	}

	/**
	 * Sets the new row id on the object, or -1 if the insert failed.
	 */
	public <T extends SimpleTable> T insert(T row) {
		ContentValues values = mDataFormatProxy.prepareContentValues(row, row.getClass());
		long id = -1;
		if (values != null)
			id = mDatabase.insert(row.getClass().getSimpleName(), null, values);
		row.setColumnId(id);
		return row;
	}

	/**
	 * Writes the row with the object's id. Returns the number of rows changed.
	 */
	public <T extends SimpleTable> int update(T row) {
		ContentValues values = mDataFormatProxy.prepareContentValues(row, row.getClass());
		if (values == null)
			return 0;
		return mDatabase.update(row.getClass().getSimpleName(), values, "_id=?", new String[] { Long.toString(row.getColumnId()) });
	}

	public int removeFrom(Class<? extends SimpleTable> table, String where, String[] whereArgs) {
		return mDatabase.delete(table.getSimpleName(), where, whereArgs);
	}

	public <T extends SimpleTable> ArrayList<T> list(Class<T> table, String where) {
		return list(table, where, null, null);
	}

	public <T extends SimpleTable> ArrayList<T> list(Class<T> table, String where, String[] whereArgs, String orderBy) {
		// The proxy reads cells by position, so the projection follows the column order.
		ArrayList<String> columns = new ArrayList<String>();
		for (ColumnInfo col : mTables.get(table).mColumns)
			columns.add(col.getName());

		Cursor cursor = mDatabase.query(table.getSimpleName(), columns.toArray(new String[columns.size()]), where, whereArgs, null, null, orderBy);
		try {
			return mDataFormatProxy.parseCursor(cursor, table);
		} finally {
			cursor.close();
		}
	}
}
