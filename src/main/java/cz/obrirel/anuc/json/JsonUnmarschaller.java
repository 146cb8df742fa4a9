/*
 * Turns a JSON response body into plain Java objects. The body is read as a string by
 * stringFromInputStream, parsed as a single JSON value, and converted recursively: objects become
 * HashMaps, arrays become Object arrays, and Integers become Longs. The converted value is stored
 * under "result", next to the HTTP status and message that setHttpStatus stored earlier.
 */
package cz.obrirel.anuc.json;

import android.util.Log;

import cz.obrirel.anuc.AnucDataException;
import cz.obrirel.anuc.unmarschaller.AbstractDataUnmarschaller;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Unmarshaller of JSON API responses.
 * 
 * <pre>
 * +--------------------+---------------+
 * | JSON type          | Java Type     |
 * +--------------------+---------------+
 * | object             | HashMap       |
 * | array              | Object array  |
 * | int                | Long          |
 * | other values       | unchanged     |
 * +--------------------+---------------+
 * </pre>
 */
public class JsonUnmarschaller extends AbstractDataUnmarschaller {
	@Override
	public Object unmarschallData(InputStream in) throws AnucDataException {
		Object result = null;
		String str = stringFromInputStream(in);
		
		HashMap<String, Object> returnStruct = new HashMap<String, Object>(1);
		
		// An empty body, which also covers a null stream because stringFromInputStream returns ""
		// for it, skips parsing and leaves result null.
		if(! str.isEmpty()) {
			JSONTokener tknr = new JSONTokener(str);
			try {
				// nextValue reads only the first JSON value in the text, and any text after it is
				// ignored.
				result = unmarschall(tknr.nextValue());
			} catch (JSONException e) {
				// A parse error does not escape: it is logged, result stays null, and the status
				// fields are still returned.
				Log.e("JsonUnmarschaller", e.toString());
				e.printStackTrace();
			}
		}
		
		returnStruct.put("result", result);
		returnStruct.put("status", this.mStatus);
		returnStruct.put("statusMessage", this.mStatusMessage);
		
		return returnStruct;
	}
	
	/**
	 * Integers are widened so callers always see whole numbers as Long, for example 42 becomes
	 * 42L. Strings, booleans, doubles and values that are already Long pass through unchanged.
	 */
	private Object unmarschall(Object input) throws JSONException {
		Object output = null;
		if(input instanceof JSONObject)
			output = unmarshallStruct((JSONObject)input);
		else if(input instanceof JSONArray)
			output = unmarschallArray((JSONArray)input);
		else if(input instanceof Integer)
			output = Long.valueOf(((Integer)input).longValue());
		else
			output = input;
		
		return output;
	}
	
	/**
	 * Keys are copied into a HashMap, so callers cannot rely on the key order of the source
	 * object.
	 */
	private HashMap<String, Object> unmarshallStruct(JSONObject input) throws JSONException {
		HashMap<String, Object> struct = new HashMap<String, Object>();
		
		Iterator<String> iter = input.keys();
		while(iter.hasNext()) {
			String key = iter.next();
			struct.put(key, unmarschall(input.get(key)));
		}
		
		return struct;
	}
	
	/**
	 * The output array has the same length and element order as the JSON array, and each element
	 * is converted recursively.
	 */
	private Object[] unmarschallArray(JSONArray input) throws JSONException {
		Object[] array = new Object[input.length()];
		
		for(int i = 0; i < array.length; i++) {
			array[i] = unmarschall(input.get(i));
		}
			
		return array;
	}
}
