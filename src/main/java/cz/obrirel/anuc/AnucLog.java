/*
 * Writes a decoded FRPC value tree to the Android debug log, one line per value, recursing through
 * maps and arrays and indenting each nesting level by two more spaces.
 */
package cz.obrirel.anuc;

import android.util.Log;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Debug vypis frpc struktur.
 */
public class AnucLog {

	public static void logFrpcStruct(String tag, HashMap<String, Object> struct) {
		logValue(tag, "", null, struct);
	}

	@SuppressWarnings("unchecked")
	private static void logValue(String tag, String indent, String name, Object value) {
		// A name is passed only for map entries; array items and the root print without a label.
		String prefix = indent + (name != null ? name + ": " : "");
		if (value instanceof Map) {
			Log.d(tag, prefix + "{");
			for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
				logValue(tag, indent + "  ", e.getKey(), e.getValue());
			}
			// The closing brace uses the bare indent so it lines up under its opening line without
			// repeating the name.
			Log.d(tag, indent + "}");
		} else if (value instanceof Object[]) {
			Object[] array = (Object[]) value;
			Log.d(tag, prefix + "[");
			for (int i = 0; i < array.length; i++) {
				logValue(tag, indent + "  ", null, array[i]);
			}
			Log.d(tag, indent + "]");
		} else if (value instanceof byte[]) {
			// Binary data is shown only by its length, e.g. "binary(16)", never by content.
			Log.d(tag, prefix + "binary(" + ((byte[]) value).length + ")");
		} else if (value instanceof Calendar) {
			Log.d(tag, prefix + ((Calendar) value).getTime());
		} else {
			Log.d(tag, prefix + value);
		}
	}

}
