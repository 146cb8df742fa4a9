package cz.telsavan.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Base of a database table described by annotations. A subclass extends this class directly, has a
 * no-argument constructor and marks its columns with DbColumn. The table is named after the simple
 * class name and each column after its field (or after the part of the getter name that follows
 * "get"). The row id _id is always the first column.
 */
public abstract class SimpleTable {

	/**
	 * Row id. SimpleTableDataFormatProxy looks it up on the direct superclass of a table.
	 */
	long _id = -1;

	public long getColumnId() {
		return _id;
	}

	public void setColumnId(long id) {
		_id = id;
	}

	public enum ColumnType {
		CT_Integer, CT_Long, CT_Float, CT_Double, CT_Text, CT_Blob, CT_Boolean
	}

	/**
	 * Foreign key action; the SQL keyword is the name with '_' replaced by a space.
	 */
	public enum OnAction {
		No_Action, Restrict, Set_Null, Set_Default, Cascade
	}

	/**
	 * Marks a column; columns are ordered by index.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target({ElementType.FIELD, ElementType.METHOD})
	public @interface DbColumn {
		int index();
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target({ElementType.FIELD, ElementType.METHOD})
	public @interface DbConstraintNotNull {
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target({ElementType.FIELD, ElementType.METHOD})
	public @interface DbConstraintUnique {
		String conflictClause();
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target({ElementType.FIELD, ElementType.METHOD})
	public @interface DbForeignKey {
		String foreignTable();
		String foreignKey();
		OnAction onDelete();
		OnAction onUpdate();
	}

	public static class TableInfo {
		public String mName;
		/**
		 * _id first, then the annotated columns by index.
		 */
		public ArrayList<ColumnInfo> mColumns = new ArrayList<ColumnInfo>();
		public String mCreateStatement;

		@Override
		public String toString() {
			return mCreateStatement;
		}
	}

	public static class ColumnInfo {
		public String mName;
		public ColumnType mType;
		boolean mMethod;
		int mIndex;
		String mConstraints;

		public String getName() {
			return mName;
		}

		/**
		 * True for a column read through getName()/setName() instead of a field.
		 */
		public boolean isFieldMethod() {
			return mMethod;
		}
	}

	/**
	 * Collects the columns of the table class and builds its CREATE TABLE statement.
	 */
	public static TableInfo prepareTable(Class<? extends SimpleTable> table) {
		TableInfo tableInfo = new TableInfo();
		tableInfo.mName = table.getSimpleName();

		ArrayList<ColumnInfo> columns = new ArrayList<ColumnInfo>();
		for (Field field : table.getDeclaredFields()) {
			DbColumn column = field.getAnnotation(DbColumn.class);
			if (column != null)
				columns.add(createColumn(field.getName(), field.getType(), column.index(), field.getAnnotation(DbConstraintNotNull.class),
						field.getAnnotation(DbConstraintUnique.class), field.getAnnotation(DbForeignKey.class), false));
		}
		for (Method method : table.getDeclaredMethods()) {
			DbColumn column = method.getAnnotation(DbColumn.class);
			if (column != null && method.getName().startsWith("get"))
				columns.add(createColumn(method.getName().substring(3), method.getReturnType(), column.index(), method.getAnnotation(DbConstraintNotNull.class),
						method.getAnnotation(DbConstraintUnique.class), method.getAnnotation(DbForeignKey.class), true));
		}
		Collections.sort(columns, new Comparator<ColumnInfo>() {
			@Override
			public int compare(ColumnInfo lhs, ColumnInfo rhs) {
				return lhs.mIndex < rhs.mIndex ? -1 : (lhs.mIndex == rhs.mIndex ? 0 : 1);
			}
		});

		ColumnInfo id = new ColumnInfo();
		id.mName = "_id";
		id.mType = ColumnType.CT_Long;
		id.mConstraints = " PRIMARY KEY AUTOINCREMENT";
		tableInfo.mColumns.add(id);
		tableInfo.mColumns.addAll(columns);

		StringBuilder sql = new StringBuilder("CREATE TABLE ").append(tableInfo.mName).append(" (");
		for (int i = 0; i < tableInfo.mColumns.size(); i++) {
			ColumnInfo col = tableInfo.mColumns.get(i);
			if (i > 0)
				sql.append(", ");
			sql.append(col.mName).append(' ').append(sqlType(col.mType)).append(col.mConstraints);
		}
		tableInfo.mCreateStatement = sql.append(");").toString();
		return tableInfo;
	}

	private static ColumnInfo createColumn(String name, Class<?> type, int index, DbConstraintNotNull notNull, DbConstraintUnique unique,
			DbForeignKey foreignKey, boolean method) {
		ColumnInfo col = new ColumnInfo();
		col.mName = name;
		col.mIndex = index;
		col.mMethod = method;

		if (type == int.class)
			col.mType = ColumnType.CT_Integer;
		else if (type == long.class)
			col.mType = ColumnType.CT_Long;
		else if (type == float.class)
			col.mType = ColumnType.CT_Float;
		else if (type == double.class)
			col.mType = ColumnType.CT_Double;
		else if (type == String.class)
			col.mType = ColumnType.CT_Text;
		else if (type == byte[].class)
			col.mType = ColumnType.CT_Blob;
		else if (type == boolean.class)
			col.mType = ColumnType.CT_Boolean;
		else
			throw new IllegalArgumentException("Unsupported column type " + type + " of " + name);

		StringBuilder constraints = new StringBuilder();
		if (notNull != null)
			constraints.append(" NOT NULL");
		if (unique != null)
			constraints.append(" UNIQUE ON CONFLICT ").append(unique.conflictClause());
		if (foreignKey != null)
			constraints.append(" REFERENCES ").append(foreignKey.foreignTable()).append('(').append(foreignKey.foreignKey()).append(')')
					.append(" ON DELETE ").append(foreignKey.onDelete().name().replace('_', ' '))
					.append(" ON UPDATE ").append(foreignKey.onUpdate().name().replace('_', ' '));
		col.mConstraints = constraints.toString();
		return col;
	}

	private static String sqlType(ColumnType type) {
		switch (type) {
		case CT_Float:
		case CT_Double:
			return "REAL";
		case CT_Text:
			return "TEXT";
		case CT_Blob:
			return "BLOB";
		default:
			return "INTEGER";
		}
	}
}
