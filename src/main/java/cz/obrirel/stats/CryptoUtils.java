/*
 * Turns a string into a lowercase hex digest: its UTF-8 bytes are hashed with MD5 or SHA-1 through
 * MessageDigest, and toHex writes each digest byte as two hex digits.
 */
package cz.obrirel.stats;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CryptoUtils {

	private static final String LOGTAG = "CryptoUtils";

	public static String strToMD5(String plainText) {
		byte bytesOfMessage[] = null;
		try {
			bytesOfMessage = plainText.getBytes("UTF-8");

		} catch (UnsupportedEncodingException e) {
			Log.e(LOGTAG, "Error in MD5: " + e.toString());
		}

		// A null array means the UTF-8 conversion failed, so null is returned instead of a hash.
		if (bytesOfMessage == null) {
			return null;
		}

		byte digest[] = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(bytesOfMessage, 0, bytesOfMessage.length);
			digest = md.digest();
		} catch (NoSuchAlgorithmException e) {
			Log.e(LOGTAG, "Error in MD5: " + e.toString());
		}

		return toHex(digest);
	}

	public static String strToSHA1(String plainText) {
		byte bytesOfMessage[] = null;
		try {
			bytesOfMessage = plainText.getBytes("UTF-8");

		} catch (UnsupportedEncodingException e) {
			Log.e(LOGTAG, "Error in MD5: " + e.toString());
		}

		if (bytesOfMessage == null) {
			return null;
		}

		byte digest[] = null;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(bytesOfMessage, 0, bytesOfMessage.length);
			digest = md.digest();
		} catch (NoSuchAlgorithmException e) {
			Log.e(LOGTAG, "Error in MD5: " + e.toString());
		}

		return toHex(digest);
	}

	public static final String toHex(byte[] bytes) {
		StringBuffer buff = new StringBuffer();

		for (int i = 0; i < bytes.length; i++) {
			// Masking with 0xFF maps a negative byte to 0 to 255, so byte -1 gives "ff" rather
			// than "ffffffff".
			String number = Integer.toHexString(bytes[i] & 0xFF);
			// A one-digit value gets a leading zero so each byte yields exactly two characters,
			// e.g. 0x0a becomes "0a" and a 16-byte MD5 digest gives 32 characters.
			if (number.length() == 1) {
				buff.append('0');
			}
			buff.append(number);
		}
		return buff.toString();
	}
}
