/*
 * Wraps an array decoded from FRPC and reads its items by index with type checks; nested maps come
 * back as AnucStruct views over the same map, and a wrong type raises NoElementOfTypeWithName
 * naming the item as "[index]".
 */
package cz.obrirel.anuc;

import java.util.HashMap;

/**
 * Obal frpc pole (Object[]).
 */
public class AnucArray {

	private final Object[] mData;

	public AnucArray(Object[] data) {
		mData = data;
	}

	public int getLength() {
		return mData.length;
	}

	/**
	 * @return struktura na indexu, null pokud polozka neni struktura
	 */
	@SuppressWarnings("unchecked")
	public AnucStruct getStruct(int index) {
		Object value = mData[index];
		// Anything other than a HashMap, including null, yields null rather than an exception.
		return value instanceof HashMap ? AnucStruct.fromHashMap((HashMap<String, Object>) value) : null;
	}

	public AnucStruct getStruct(int index, AnucStruct defaultValue) {
		AnucStruct struct = getStruct(index);
		return struct != null ? struct : defaultValue;
	}

	public int getInt(int index) {
		Object value = mData[index];
		// A null item also fails this check, so getInt throws for null while getString returns it.
		if (!(value instanceof Number)) {
			throw new AnucExceptions.NoElementOfTypeWithName("[" + index + "]", "int");
		}
		return ((Number) value).intValue();
	}

	public String getString(int index) {
		Object value = mData[index];
		if (value != null && !(value instanceof String)) {
			throw new AnucExceptions.NoElementOfTypeWithName("[" + index + "]", "string");
		}
		return (String) value;
	}

}
