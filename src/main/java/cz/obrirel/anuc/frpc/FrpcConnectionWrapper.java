/*
 * Encodes an FRPC method call into a binary POST body and sends it. prepareParams must run before
 * flush. It writes the fixed header, the method name with a one-byte length and each parameter
 * through packItem into mData, and flush then writes that array unchanged. packItem dispatches on
 * the Java type and recurses into maps, arrays and lists; most tags carry their byte count in
 * their low bits through writeSized. The URL is the configured path with no suffix, and only HTTP
 * 200 counts as success.
 */
package cz.obrirel.anuc.frpc;

import cz.obrirel.anuc.AnucConfig;
import cz.obrirel.anuc.AnucConnectionException;
import cz.obrirel.anuc.AnucDataException;
import cz.obrirel.anuc.connectionwrapper.AbstractConnectionWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Pripojovac pro binarni frpc: zakoduje volani metody i s parametry do tela POST pozadavku.
 * Telo: CA 11 02 01, 68, delka jmena metody (1 byte), jmeno metody, hodnoty parametru.
 * Jmeno metody neni soucasti URL.
 */
public class FrpcConnectionWrapper extends AbstractConnectionWrapper {

	private static final String CONTENT_TYPE = "application/x-frpc";

	private byte[] mData;

	public FrpcConnectionWrapper(AnucConfig config, String method, Object[] params) {
		super(config, method, params);
	}

	@Override
	public void prepareParams() throws AnucDataException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0xCA);
		out.write(0x11);
		out.write(0x02);
		out.write(0x01);
		out.write(0x68);
		byte[] name = mMethodName.getBytes(StandardCharsets.UTF_8);
		// The length goes out as a single byte, so a name over 255 UTF-8 bytes cannot be encoded
		// and fails here instead of writing a wrong length.
		if (name.length > 255) {
			throw new AnucDataException("Method name too long: " + mMethodName, null);
		}
		out.write(name.length);
		out.write(name, 0, name.length);
		// A null parameter array produces a call with no parameters.
		if (mParams != null) {
			for (Object param : mParams) {
				packItem(out, param);
			}
		}
		mData = out.toByteArray();
	}

	@Override
	public URL prepareUrl() {
		return AnucConfig.buildUrl(mConfiguration, "");
	}

	@Override
	public HttpURLConnection prepareConnection() throws AnucConnectionException {
		HttpURLConnection connection = super.prepareConnection();
		connection.setRequestProperty("Content-Type", CONTENT_TYPE);
		connection.setRequestProperty("Accept", CONTENT_TYPE);
		return connection;
	}

	@Override
	public boolean checkHttpStatus(int status, String statusMessage) {
		return status == 200;
	}

	@Override
	public void flush(OutputStream os) throws IOException, AnucDataException {
		os.write(mData);
	}

	/**
	 * Zapise tag s delkou: tag | (pocet bajtu - 1), pak hodnota v little-endian na nejmensim poctu bajtu.
	 */
	private static void writeSized(ByteArrayOutputStream out, int type, long value) {
		int bytes = 1;
		// Counts the bytes needed: starting from 1, one more while bits remain above the current
		// width, capped at 8. For 300, 300 >>> 8 is 1, so bytes becomes 2, and 300 >>> 16 is 0, so
		// it stops; the tag gets 1 in its low bits and 0x2C, 0x01 follow. Zero still takes one
		// byte.
		while (bytes < 8 && (value >>> (bytes << 3)) != 0) {
			bytes++;
		}
		out.write(type | (bytes - 1));
		for (int i = 0; i < bytes; i++) {
			out.write((int) (value >>> (i << 3)) & 0xFF);
		}
	}

	private static void packInt(ByteArrayOutputStream out, long value) {
		if (value < 0) {
			// Negative numbers are written as their magnitude under a separate tag, so -5 goes out
			// like 5 but tagged 0x40 instead of 0x38.
			writeSized(out, 0x40, -value);
		} else {
			writeSized(out, 0x38, value);
		}
	}

	private static void packDouble(ByteArrayOutputStream out, double value) {
		long bits = Double.doubleToLongBits(value);
		out.write(0x18);
		for (int i = 0; i < 8; i++) {
			out.write((int) (bits >>> (i << 3)) & 0xFF);
		}
	}

	private static void packBinary(ByteArrayOutputStream out, byte[] data) {
		writeSized(out, 0x30, data.length);
		out.write(data, 0, data.length);
	}

	private static void packDateTime(ByteArrayOutputStream out, Calendar cal) {
		out.write(0x28);
		// 1 byte a 4 byty, ktere se pri cteni preskakuji
		for (int i = 0; i < 5; i++) {
			out.write(0);
		}
		// Packs the fields into one bit field: second from bit 3, minute from bit 9, hour from bit
		// 15, day from bit 20, month from bit 25 (plus one because Calendar months start at 0) and
		// years since 1600 from bit 29. The low three bits stay zero, and the five lowest bytes go
		// out little-endian.
		long field = ((long) cal.get(Calendar.SECOND) << 3)
				| ((long) cal.get(Calendar.MINUTE) << 9)
				| ((long) cal.get(Calendar.HOUR_OF_DAY) << 15)
				| ((long) cal.get(Calendar.DAY_OF_MONTH) << 20)
				| ((long) (cal.get(Calendar.MONTH) + 1) << 25)
				| ((long) (cal.get(Calendar.YEAR) - 1600) << 29);
		for (int i = 0; i < 5; i++) {
			out.write((int) (field >>> (i << 3)) & 0xFF);
		}
	}

	private static void packArrayHeader(ByteArrayOutputStream out, int count) {
		writeSized(out, 0x58, count);
	}

	private static void packItem(ByteArrayOutputStream out, Object item) throws AnucDataException {
		if (item == null) {
			out.write(0x60);
		} else if (item instanceof String) {
			byte[] data = ((String) item).getBytes(StandardCharsets.UTF_8);
			writeSized(out, 0x20, data.length);
			out.write(data, 0, data.length);
		} else if (item instanceof Integer || item instanceof Long || item instanceof Short
				|| item instanceof Byte) {
			packInt(out, ((Number) item).longValue());
		} else if (item instanceof Double || item instanceof Float) {
			packDouble(out, ((Number) item).doubleValue());
		} else if (item instanceof Boolean) {
			out.write(0x10 | (((Boolean) item) ? 1 : 0));
		} else if (item instanceof byte[]) {
			packBinary(out, (byte[]) item);
		} else if (item instanceof ByteBuffer) {
			// The duplicate has its own position, so reading the remaining bytes leaves the
			// caller's buffer position untouched.
			ByteBuffer buffer = ((ByteBuffer) item).duplicate();
			byte[] data = new byte[buffer.remaining()];
			buffer.get(data);
			packBinary(out, data);
		} else if (item instanceof Calendar) {
			packDateTime(out, (Calendar) item);
		} else if (item instanceof Map) {
			Map<?, ?> map = (Map<?, ?>) item;
			// The member count is written first, then each member as a one-byte name length, the
			// UTF-8 name and the packed value.
			writeSized(out, 0x50, map.size());
			for (Map.Entry<?, ?> e : map.entrySet()) {
				if (!(e.getKey() instanceof String)) {
					throw new AnucDataException("Struct member name is not a string: " + e.getKey(), null);
				}
				byte[] name = ((String) e.getKey()).getBytes(StandardCharsets.UTF_8);
				if (name.length > 255) {
					throw new AnucDataException("Struct member name too long: " + e.getKey(), null);
				}
				out.write(name.length);
				out.write(name, 0, name.length);
				packItem(out, e.getValue());
			}
		} else if (item instanceof Object[]) {
			Object[] array = (Object[]) item;
			packArrayHeader(out, array.length);
			for (Object o : array) {
				packItem(out, o);
			}
		} else if (item instanceof List) {
			List<?> list = (List<?>) item;
			packArrayHeader(out, list.size());
			for (Object o : list) {
				packItem(out, o);
			}
		} else if (item instanceof int[]) {
			int[] array = (int[]) item;
			packArrayHeader(out, array.length);
			for (int v : array) {
				packInt(out, v);
			}
		} else if (item instanceof long[]) {
			long[] array = (long[]) item;
			packArrayHeader(out, array.length);
			for (long v : array) {
				packInt(out, v);
			}
		} else if (item instanceof double[]) {
			double[] array = (double[]) item;
			packArrayHeader(out, array.length);
			for (double v : array) {
				packDouble(out, v);
			}
		} else {
			// Any other type, such as a Character or an arbitrary object, aborts encoding of the
			// whole call.
			throw new AnucDataException("Unsupported frpc param type: " + item.getClass().getName(), null);
		}
	}

}
