/*
 * Wraps a decoded FRPC struct map and reads members by key with type checks. Strict getters go
 * through getValue, which uses containsKey to tell a missing member from one stored as null, and
 * then check the type. Getters with a default read the map directly and fall back on any mismatch.
 * Nested maps and arrays come back as new wrappers over the same objects, so nothing is copied.
 */
package cz.obrirel.anuc;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Set;

/**
 * Obal frpc struktury (HashMap) s typovymi gettery.
 * Gettery s jednim parametrem hodi NoElementWithName, pokud prvek chybi, a
 * NoElementOfTypeWithName, pokud ma jiny typ; hodnota null vraci null.
 * Gettery s vychozi hodnotou vraci vychozi hodnotu pri chybejicim prvku,
 * hodnote null nebo jinem typu.
 */
public class AnucStruct {

	private final HashMap<String, Object> mData;

	private AnucStruct(HashMap<String, Object> data) {
		mData = data;
	}

	public static AnucStruct fromHashMap(HashMap<String, Object> data) {
		return new AnucStruct(data);
	}

	/**
	 * Returns the backing map itself, so changes made through it show up in this wrapper and in
	 * any other wrapper made from the same map.
	 */
	public HashMap<String, Object> getSourceData() {
		return mData;
	}

	public boolean containsKey(String key) {
		return mData.containsKey(key);
	}

	public Set<String> getKeys() {
		// The key set is a live view of the map, not a snapshot.
		return mData.keySet();
	}

	private Object getValue(String key) {
		// Checked before get because get returns null both for a missing key and for a key mapped
		// to null.
		if (!mData.containsKey(key)) {
			throw new AnucExceptions.NoElementWithName(key);
		}
		return mData.get(key);
	}

	private Number getNumber(String key, String type) {
		Object value = getValue(key);
		// A member stored as null fails this check too, so the numeric getters throw
		// NoElementOfTypeWithName for null instead of returning it.
		if (!(value instanceof Number)) {
			throw new AnucExceptions.NoElementOfTypeWithName(key, type);
		}
		return (Number) value;
	}

	public int getInt(String key) {
		// Narrows with intValue, so a Long of 3000000000 comes back as -1294967296; use getLong
		// when the value can exceed int range.
		return getNumber(key, "int").intValue();
	}

	public int getInt(String key, int defaultValue) {
		Object value = mData.get(key);
		return value instanceof Number ? ((Number) value).intValue() : defaultValue;
	}

	public long getLong(String key) {
		return getNumber(key, "long").longValue();
	}

	public long getLong(String key, long defaultValue) {
		Object value = mData.get(key);
		return value instanceof Number ? ((Number) value).longValue() : defaultValue;
	}

	public double getDouble(String key) {
		return getNumber(key, "double").doubleValue();
	}

	public double getDouble(String key, double defaultValue) {
		Object value = mData.get(key);
		return value instanceof Number ? ((Number) value).doubleValue() : defaultValue;
	}

	public boolean getBoolean(String key) {
		Object value = getValue(key);
		if (!(value instanceof Boolean)) {
			throw new AnucExceptions.NoElementOfTypeWithName(key, "boolean");
		}
		return (Boolean) value;
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		Object value = mData.get(key);
		return value instanceof Boolean ? (Boolean) value : defaultValue;
	}

	public String getString(String key) {
		Object value = getValue(key);
		if (value != null && !(value instanceof String)) {
			throw new AnucExceptions.NoElementOfTypeWithName(key, "string");
		}
		return (String) value;
	}

	public String getString(String key, String defaultValue) {
		Object value = mData.get(key);
		return value instanceof String ? (String) value : defaultValue;
	}

	@SuppressWarnings("unchecked")
	public AnucStruct getStruct(String key) {
		Object value = getValue(key);
		// Null is passed through before the type check, so a null member gives null while a
		// missing one still throws.
		if (value == null) {
			return null;
		}
		if (!(value instanceof HashMap)) {
			throw new AnucExceptions.NoElementOfTypeWithName(key, "struct");
		}
		return fromHashMap((HashMap<String, Object>) value);
	}

	@SuppressWarnings("unchecked")
	public AnucStruct getStruct(String key, AnucStruct defaultValue) {
		Object value = mData.get(key);
		return value instanceof HashMap ? fromHashMap((HashMap<String, Object>) value) : defaultValue;
	}

	public AnucArray getArray(String key) {
		Object value = getValue(key);
		if (value == null) {
			return null;
		}
		if (!(value instanceof Object[])) {
			throw new AnucExceptions.NoElementOfTypeWithName(key, "array");
		}
		return new AnucArray((Object[]) value);
	}

	public AnucArray getArray(String key, AnucArray defaultValue) {
		Object value = mData.get(key);
		return value instanceof Object[] ? new AnucArray((Object[]) value) : defaultValue;
	}

	public ByteBuffer getByteBuffer(String key) {
		Object value = getValue(key);
		if (value == null) {
			return null;
		}
		if (!(value instanceof byte[])) {
			throw new AnucExceptions.NoElementOfTypeWithName(key, "binary");
		}
		// ByteBuffer.wrap shares the byte array, so writes through the returned buffer change the
		// struct's data.
		return ByteBuffer.wrap((byte[]) value);
	}

	@Override
	public String toString() {
		return String.valueOf(mData);
	}

}
