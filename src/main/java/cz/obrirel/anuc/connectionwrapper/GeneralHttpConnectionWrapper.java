/*
 * Sends a flat map of parameters in application/x-www-form-urlencoded form. prepareParams packs
 * the first element of mParams, which must be a HashMap, into key=value pairs joined by "&",
 * repeating the key for each element of an array or List. The result is stored in mOutputData. For
 * GET and DELETE, prepareUrl appends that string as a query. For POST and PUT, prepareConnection
 * sets the length and type headers and flush writes it as the body.
 */
package cz.obrirel.anuc.connectionwrapper;

import android.util.Log;

import cz.obrirel.anuc.AnucConfig;
import cz.obrirel.anuc.AnucConnectionException;
import cz.obrirel.anuc.AnucDataException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class GeneralHttpConnectionWrapper extends AbstractConnectionWrapper {
	
	private static final String LOGTAG = "GeneralHttpConnectionWrapper";
	
	/**
	 * Packed parameter string. It stays null until packing succeeds, and while it is null
	 * prepareUrl falls back to the plain method URL.
	 */
	private String mOutputData;
	
	/**
	 * Set once the root passes the type check, so later packItem calls return at once and keep the
	 * first result.
	 */
	private boolean mItemPacked;
	
	public GeneralHttpConnectionWrapper(AnucConfig config, String methodName, Object[] params) {
		super(config, methodName, params);
	}
	
	@Override
	public void prepareParams() throws AnucDataException {
		// Only the first parameter is used; null or empty params leave mOutputData null.
		if (mParams != null && mParams.length > 0) {
			packItem(mParams[0]);
		}
	}
	
	private void packItem(Object item) throws AnucDataException {
		if (mItemPacked) {
			return;
		}
		
		// instanceof is false for null, so a null root also ends here and is reported as "null".
		if (!(item instanceof HashMap)) {
			throw new AnucDataException("Unsupported root parametr in JsonMarschaller! Param type: " + (item == null ? "null" : item.getClass().getName()), null);
		}
		
		// Set before the loop, so if a null value throws below, a later call returns without
		// packing and mOutputData stays null.
		mItemPacked = true;
		HashMap<String, Object> params = (HashMap<String, Object>) item;
		// Pairs appear in HashMap iteration order, which is not fixed.
		Set<String> keys = params.keySet();
		StringBuilder outputBuilder = new StringBuilder();
		try {
			Iterator<String> iter = keys.iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				Object value = params.get(key);
				if (value == null) {
					throw new AnucDataException("Null value for parameter: " + key, null);
				}
				// Array and List values expand into one pair per element, so {"id": int[]{1,2}}
				// gives "id=1&id=2".
				if (isArray(value)) {
					packArray(key, value, outputBuilder);
				}
				else {
					//we must encode params
					outputBuilder.append(key).append("=").append(URLEncoder.encode(value.toString(), "UTF-8"));
				}
				// "&" goes between entries but not after the last, so {a=1, b="x y"} gives
				// a=1&b=x+y, because URLEncoder turns a space into "+".
				if (iter.hasNext()) {
					outputBuilder.append("&");
				}
			}
		} catch (UnsupportedEncodingException ue) {
			// UTF-8 is always supported
		}
		
		// An empty map yields an empty string rather than null.
		mOutputData = outputBuilder.toString();
		Log.d(LOGTAG, "Output data: " + mOutputData);
	}
	
	@Override
	public URL prepareUrl() {
		// && binds tighter than ||, so the plain URL is used for any other method or when nothing
		// was packed. Only GET or DELETE with packed data gets the "?query" form.
		if (mConfiguration.getRequestMethod() != AnucConfig.RequestMethod.GET && mConfiguration.getRequestMethod() != AnucConfig.RequestMethod.DELETE || mOutputData == null) {
			return super.prepareUrl();
		}
		else {
			//we have to add parameters to url for GET and DELETE methods
			return AnucConfig.buildUrl(mConfiguration, mMethodName + "?" + mOutputData);
		}
	}
	
	/**
	 * The key is appended as is, without encoding. Object and List elements go through
	 * encodeValue, while primitives are appended as their plain text, so double[]{1.5} gives
	 * key=1.5. A type not matched here appends nothing.
	 */
	private void packArray(String key, Object item, StringBuilder outputBuilder) {
		if (item instanceof Object[]) {
			Object[] data = (Object[]) item;
			for (int i = 0, size = ((Object[]) item).length; i < size; i++) {
				outputBuilder.append(key).append("=").append(encodeValue(data[i]));
				if (i < size - 1) {
					outputBuilder.append("&");
				}
			}
		}
		else if (item instanceof int[]) {
			int[] data = (int[]) item;
			for (int i = 0, size = ((int[]) item).length; i < size; i++) {
				outputBuilder.append(key).append("=").append(data[i]);
				if (i < size - 1) {
					outputBuilder.append("&");
				}
			}
		}
		else if (item instanceof long[]) {
			long[] data = (long[]) item;
			for (int i = 0, size = ((long[]) item).length; i < size; i++) {
				outputBuilder.append(key).append("=").append(data[i]);
				if (i < size - 1) {
					outputBuilder.append("&");
				}
			}
		}
		else if (item instanceof double[]) {
			double[] data = (double[]) item;
			for (int i = 0, size = ((double[]) item).length; i < size; i++) {
				outputBuilder.append(key).append("=").append(data[i]);
				if (i < size - 1) {
					outputBuilder.append("&");
				}
			}
		}
		else if (item instanceof float[]) {
			float[] data = (float[]) item;
			for (int i = 0, size = ((float[]) item).length; i < size; i++) {
				outputBuilder.append(key).append("=").append(data[i]);
				if (i < size - 1) {
					outputBuilder.append("&");
				}
			}
		}
		else if (item instanceof boolean[]) {
			boolean[] data = (boolean[]) item;
			for (int i = 0, size = ((boolean[]) item).length; i < size; i++) {
				outputBuilder.append(key).append("=").append(data[i]);
				if (i < size - 1) {
					outputBuilder.append("&");
				}
			}
		}
		else if (item instanceof List<?>) {
			List<?> data = (List<?>) item;
			for (int i = 0, size = data.size(); i < size; i++) {
				outputBuilder.append(key).append("=").append(encodeValue(data.get(i)));
				if (i < size - 1) {
					outputBuilder.append("&");
				}
			}
		}
	}
	
	/**
	 * Lists the same types packArray handles; a type missing from either list would be dropped or
	 * sent through toString instead.
	 */
	private static boolean isArray(Object item) {
		return (item instanceof Object[] || item instanceof int[] || item instanceof long[] || item instanceof double[] || item instanceof float[] || item instanceof boolean[] || item instanceof List<?>);
	}
	
	/**
	 * String.valueOf turns a null element into the text "null", so null elements inside arrays are
	 * sent rather than rejected.
	 */
	private static String encodeValue(Object value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException ue) {
			// UTF-8 is always supported
			return String.valueOf(value);
		}
	}
	
	@Override
	public HttpURLConnection prepareConnection() throws AnucConnectionException {
		HttpURLConnection connection = super.prepareConnection();
		// Headers are set only when there is data and the method sends a body. Content-Length
		// counts bytes from getBytes(), so "a=1" gives 3.
		if (mOutputData != null && (mConfiguration.getRequestMethod() == AnucConfig.RequestMethod.POST || mConfiguration.getRequestMethod() == AnucConfig.RequestMethod.PUT)) {
			connection.setRequestProperty("Content-Length", Integer.toString(mOutputData.getBytes().length));
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		}
		return connection;
	}

	@Override
	public void flush(OutputStream os) throws IOException {
		// Writes the same bytes whose count was set as Content-Length.
		os.write(mOutputData.getBytes());
	}

}
