package cz.telsavan.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StringUtils {

	/**
	 * Reads the whole stream as UTF-8 and closes it. Returns null for a null stream or a read error.
	 */
	public static String stringFromInputStream(InputStream is) {
		if (is == null)
			return null;

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		try {
			int read;
			while ((read = is.read(buffer)) != -1)
				out.write(buffer, 0, read);
			return out.toString("UTF-8");
		} catch (IOException e) {
			return null;
		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
	}
}
