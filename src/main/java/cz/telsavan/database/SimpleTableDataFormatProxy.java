/*
 * Converts between database rows and SimpleTable subclasses using reflection. A table class must
 * first go through registerTable, which builds and caches its TableInfo. parseCursor and
 * prepareContentValues look that info up and return null for any class not yet registered. Reading
 * walks each cursor row, creates an instance and copies every column into a same-named field or a
 * "set" method; writing reads fields or "get" methods back into ContentValues.
 * getTableClassFromName maps a simple class name back to a registered class.
 */
package cz.telsavan.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import cz.telsavan.database.SimpleTable.ColumnInfo;
import cz.telsavan.database.SimpleTable.TableInfo;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

public class SimpleTableDataFormatProxy {

	private static final String LOGTAG = "SimpleTableCursorParser";

	/**
	 * Column metadata keyed by table class; only registerTable adds entries, and every other
	 * public method reads them.
	 */
	private HashMap<Class<? extends SimpleTable>, TableInfo> mRegisteredTables;
	
	public SimpleTableDataFormatProxy(){
		 mRegisteredTables = new HashMap<Class<? extends SimpleTable>, SimpleTable.TableInfo>();
	}
	
	/**
	 * Builds the TableInfo once per class; later calls for the same class return the cached
	 * instance, so every caller shares one description.
	 */
	public synchronized TableInfo registerTable(Class<? extends SimpleTable> table){
				
		TableInfo tmpTableDatai;
		
		if(!mRegisteredTables.containsKey(table)){	
			
		  tmpTableDatai = SimpleTable.prepareTable(table);
	      mRegisteredTables.put(table, tmpTableDatai);
		
		}else{
			tmpTableDatai = mRegisteredTables.get(table);
		}
		return tmpTableDatai;
	}

	/**
	 * Returns one new object per row, or null when the class is unregistered. A row whose
	 * reflection fails is logged and left out while later rows are still read, so the list can be
	 * shorter than the cursor.
	 */
	public <T extends SimpleTable> ArrayList<T> parseCursor(Cursor cursor, Class<T> table) {
			
		TableInfo tableInfo = mRegisteredTables.get(table);
		
		if(tableInfo == null){
			Log.w(LOGTAG, "Has no table " + table.toString() + ", tables: "  + mRegisteredTables.values().toString());
			return null;
		}

		int colIndex;
		T newObject;
		
		ArrayList<T> result = new ArrayList<T>();

		// moveToNext starts from the cursor's current position, so a cursor that has already been
		// advanced yields only its remaining rows.
		while(cursor.moveToNext()){	
			try {
				// newInstance needs an accessible no-argument constructor; without one,
				// InstantiationException or IllegalAccessException drops this row.
				newObject = table.newInstance();
		
				// Cursor positions are assumed to follow mColumns order: with columns _id, name,
				// age, name is read from index 1 and age from index 2. The query's projection must
				// therefore list the columns in that same order.
				colIndex = 0;
				for(ColumnInfo col : tableInfo.mColumns){
				
					if(col.isFieldMethod())
						setColumnByMethod(newObject, table, colIndex, col, cursor);
					else
						setColumnByField(newObject, table, colIndex, col, cursor);
							
					colIndex++;
				}
				result.add(newObject);
			
			} catch (InstantiationException e) {
				Log.e(LOGTAG, "Can't create instance of " + table); 
			} catch (IllegalAccessException e) {
				Log.e(LOGTAG, "Can't access object: " + e);
			} catch (SecurityException e) {
				Log.e(LOGTAG, "Can't access object: " + e);	
			} catch (NoSuchFieldException e) {		
				Log.e(LOGTAG, "Table has no field " + e);
			} catch (NoSuchMethodException e) {
				Log.e(LOGTAG, "Table has no method for setting field " + e);
			} catch (InvocationTargetException e) {
				Log.e(LOGTAG, e.toString());				
			}
		}
		return result;
	}

	/**
	 * Calls set<Name> with the exact parameter type matching the column type. getDeclaredMethod
	 * finds only methods declared on the class itself, not inherited ones.
	 */
	private <T extends SimpleTable> void setColumnByMethod(T newObject, Class<T> table, int colIndex, ColumnInfo col,
			Cursor cursor) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {

		Method method;
		String methodName;
		methodName = "set" + col.getName();	
		
		switch(col.mType){
		case CT_Integer:
			method = table.getDeclaredMethod(methodName, int.class);
			method.invoke(newObject, cursor.getInt(colIndex));
			break;
		case CT_Long:
			method = table.getDeclaredMethod(methodName, long.class);
			method.invoke(newObject, cursor.getLong(colIndex));
			break;
		case CT_Float:
			method = table.getDeclaredMethod(methodName, float.class);
			method.invoke(newObject, cursor.getFloat(colIndex));
			break;
		case CT_Double:
			method = table.getDeclaredMethod(methodName, double.class);
			method.invoke(newObject, cursor.getDouble(colIndex));
			break;
		case CT_Text:
			method = table.getDeclaredMethod(methodName, String.class);
			method.invoke(newObject, cursor.getString(colIndex));
			break;
		case CT_Blob:
			method = table.getDeclaredMethod(methodName, byte[].class);
			// The cast stops invoke from treating the byte array as its varargs array, so the
			// array is passed as a single argument.
			method.invoke(newObject, (Object) cursor.getBlob(colIndex));
			break;
		case CT_Boolean:
			method = table.getDeclaredMethod(methodName, boolean.class);
			// Any nonzero stored integer maps to true, e.g. 2 gives true and 0 gives false.
			method.invoke(newObject, cursor.getInt(colIndex) == 0 ? false : true);
			break;
		default:
			Log.w(LOGTAG, "Unknown data type for column " + col.mName);
			break;
		}
	}

	private <T extends SimpleTable> void setColumnByField(T newObject, Class<T> table, int colIndex, ColumnInfo col,
			Cursor cursor) throws NoSuchFieldException, IllegalAccessException {
		
		Field field;
		
		// _id is looked up on the immediate superclass, so it must be declared there. Every other
		// column must be declared on the table class itself.
		if("_id".equals(col.getName())){
			field = table.getSuperclass().getDeclaredField("_id");
		}else{
			field = table.getDeclaredField(col.getName());
		}
		// Lets private fields be written.
		field.setAccessible(true);

		switch(col.mType){
		case CT_Integer:
			field.setInt(newObject, cursor.getInt(colIndex));
			break;
		case CT_Long:
			field.setLong(newObject, cursor.getLong(colIndex));
			break;
		case CT_Float:
			field.setFloat(newObject, cursor.getFloat(colIndex));
			break;
		case CT_Double:
			field.setDouble(newObject, cursor.getDouble(colIndex));
			break;
		case CT_Text:
			field.set(newObject, cursor.getString(colIndex));
			break;
		case CT_Blob:
			field.set(newObject, cursor.getBlob(colIndex));
			break;
		case CT_Boolean:
			field.set(newObject, cursor.getInt(colIndex) == 0 ? false : true);
			break;
		default:
			Log.w(LOGTAG, "Unknown data type for column " + col.mName);
			break;
		}
	}


	/**
	 * Builds values keyed by column name. Any reflection failure discards the partly filled values
	 * and returns null, as does an unregistered class.
	 */
	public ContentValues prepareContentValues(SimpleTable newData, Class<? extends SimpleTable> table) {

		TableInfo tableInfo = mRegisteredTables.get(table);
		
		if(tableInfo == null){
			Log.w(LOGTAG, "Has no table " + table.toString() + ", tables: "  + mRegisteredTables.values().toString());
			return null;
		}

		ContentValues result = new ContentValues();
		
		try {
			for(ColumnInfo col : tableInfo.mColumns){
				
				// _id is never copied into the values, so callers cannot set or change it through
				// this map.
				if("_id".equals(col.mName))
					continue;
		
				if(col.isFieldMethod())
					prepapareContentValueFromMethod(newData, result, col);
				else
					prepapareContentValueFromField(newData, result, col);
			}
		} catch (SecurityException e) {
			e.printStackTrace();
			result = null;
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
			result = null;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			result = null;
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			result = null;
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			result = null;
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	private static void prepapareContentValueFromField(SimpleTable newData, ContentValues result, ColumnInfo col) throws NoSuchFieldException, IllegalAccessException {

		// Fields are looked up on newData's runtime class, not on the table argument.
		Field field = newData.getClass().getDeclaredField(col.getName());
		field.setAccessible(true);
			
		switch(col.mType){
		case CT_Integer:
			result.put(col.mName, field.getInt(newData));
			break;
		case CT_Long:
			result.put(col.mName, field.getLong(newData));
			break;
		case CT_Float:
			result.put(col.mName, field.getFloat(newData));
			break;
		case CT_Double:
			result.put(col.mName, field.getDouble(newData));
			break;
		case CT_Text:
			result.put(col.mName, (String)field.get(newData));
			break;
		case CT_Blob:
			result.put(col.mName, (byte[])field.get(newData));
			break;
		case CT_Boolean:
			// Booleans are stored as 1 or 0, the same encoding parseCursor turns back into true or
			// false.
			result.put(col.mName, field.getBoolean(newData) ? 1 : 0);
			break;
		default:
			break;
		}
	}	
	
	private static void prepapareContentValueFromMethod(SimpleTable newData, ContentValues result, ColumnInfo col) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {

		Method method;
		Object outCols;
		String methodName = "get" + col.getName();	
		// The getter must take no arguments and be declared on newData's runtime class. Its result
		// is cast to the boxed type that the column type names.
		method = newData.getClass().getDeclaredMethod(methodName);
		
		outCols = method.invoke(newData);
			
		switch(col.mType){
		case CT_Integer:
			result.put(col.mName, (Integer) outCols);
			break;
		case CT_Long:
			result.put(col.mName, (Long) outCols);
			break;
		case CT_Float:
			result.put(col.mName, (Float) outCols);
			break;
		case CT_Double:
			result.put(col.mName, (Double) outCols);
			break;
		case CT_Text:
			result.put(col.mName, (String)outCols);
			break;
		case CT_Blob:
			result.put(col.mName, (byte[])outCols);
			break;
		case CT_Boolean:
			result.put(col.mName, (Boolean) outCols ? 1 : 0);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Scans registered classes comparing simple names only, and returns the first match in the
	 * map's iteration order, or null when none matches.
	 */
	public Class<? extends SimpleTable> getTableClassFromName(String name){
		
		for(Class<? extends SimpleTable> dataClass : mRegisteredTables.keySet()){
			if(dataClass.getSimpleName().equals(name)){
				return dataClass;
			}
		}
		return null;
	}
}
