/*
 * Decodes binary FRPC method-call bodies into a method name and parameter objects, and encodes
 * response and fault bodies. decodeCall reads the bytes through a Reader that keeps its own
 * cursor, and the recursive value reader rebuilds strings, numbers, dates, structs and arrays from
 * their type tags. encodeResponse and encodeFault write a fixed header and pass values to a
 * recursive writer. That writer uses the smallest little-endian width that holds each length or
 * integer. Decoded integers come back as Integer when they fit and as Long otherwise, and lists
 * and primitive arrays are written as FRPC arrays.
 */
package cz.obrirel.stub;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the binary FRPC codec of a remote FRPC server: decodes the method calls that
 * AnucClient sends and encodes responses and faults in the format its decoder reads.
 * Call: CA 11 02 01, 68, name length (1 byte), name, then param values up to the end of the body.
 * Response: CA 11 02 01, 70, value. Fault: CA 11 02 01, 78, int status, string message.
 */
public final class Frpc {

	private Frpc() {
	}

	/** A decoded method call. */
	public static final class Call {
		public final String method;
		public final Object[] params;

		Call(String method, Object[] params) {
			this.method = method;
			this.params = params;
		}
	}

	// ---- replies ----

	/** The reply struct {status, statusMessage} the remote methods answer with. */
	public static HashMap<String, Object> status(int status, String message) {
		HashMap<String, Object> reply = new HashMap<String, Object>();
		reply.put("status", status);
		reply.put("statusMessage", message);
		return reply;
	}

	/** A 200 reply struct, with result when it is not null. */
	public static HashMap<String, Object> ok(Object result) {
		HashMap<String, Object> reply = status(200, "OK");
		if (result != null) {
			reply.put("result", result);
		}
		return reply;
	}

	// ---- decoding ----

	private static final class Reader {
		final byte[] data;
		int pos;

		Reader(byte[] data) {
			this.data = data;
		}

		int u8() {
			if (pos >= data.length) {
				throw new IllegalArgumentException("FRPC data end at " + pos);
			}
			return data[pos++] & 0xFF;
		}

		long le(int n) {
			long v = 0;
			for (int i = 0; i < n; i++) {
				v |= ((long) u8()) << (8 * i);
			}
			return v;
		}

		byte[] bytes(long n) {
			if (n < 0 || pos + n > data.length) {
				throw new IllegalArgumentException("FRPC length " + n + " beyond data end");
			}
			byte[] b = new byte[(int) n];
			System.arraycopy(data, pos, b, 0, b.length);
			pos += b.length;
			return b;
		}

		boolean atEnd() {
			return pos >= data.length;
		}
	}

	/** Decodes a method call body. */
	public static Call decodeCall(byte[] body) {
		Reader r = new Reader(body);
		if (r.u8() != 0xCA) {
			throw new IllegalArgumentException("not an FRPC body");
		}
		r.le(3);
		int tag = r.u8();
		if (tag != 0x68) {
			throw new IllegalArgumentException("not an FRPC method call: tag " + tag);
		}
		String method = new String(r.bytes(r.u8()), StandardCharsets.UTF_8);
		List<Object> params = new ArrayList<Object>();
		while (!r.atEnd()) {
			params.add(value(r));
		}
		return new Call(method, params.toArray());
	}

	private static Object value(Reader r) {
		int tag = r.u8();
		int n = (tag & 7) + 1;
		switch (tag & 0xF8) {
			case 0x10:
				return Boolean.valueOf((tag & 1) == 1);
			case 0x18:
				return Double.valueOf(Double.longBitsToDouble(r.le(8)));
			case 0x20:
				return new String(r.bytes(r.le(n)), StandardCharsets.UTF_8);
			case 0x28: {
				r.u8();
				r.le(4);
				long f = r.le(5);
				int sec = (int) (f >> 3) & 0x3F;
				int min = (int) (f >> 9) & 0x3F;
				int hour = (int) (f >> 15) & 0x1F;
				int day = (int) (f >> 20) & 0x1F;
				int month = (int) (f >> 25) & 0x0F;
				int year = (int) (f >> 29) + 1600;
				return new GregorianCalendar(year, month - 1, day, hour, min, sec);
			}
			case 0x30:
				return r.bytes(r.le(n));
			case 0x38:
				return number(r.le(n));
			case 0x40:
				return number(-r.le(n));
			case 0x50: {
				long count = r.le(n);
				HashMap<String, Object> map = new HashMap<String, Object>();
				for (long i = 0; i < count; i++) {
					String name = new String(r.bytes(r.u8()), StandardCharsets.UTF_8);
					map.put(name, value(r));
				}
				return map;
			}
			case 0x58: {
				long count = r.le(n);
				if (count > r.data.length - r.pos) {
					throw new IllegalArgumentException("FRPC array count " + count + " beyond data end");
				}
				Object[] array = new Object[(int) count];
				for (int i = 0; i < array.length; i++) {
					array[i] = value(r);
				}
				return array;
			}
			case 0x60:
				return null;
			default:
				throw new IllegalArgumentException("unknown FRPC tag " + tag);
		}
	}

	private static Object number(long v) {
		if (v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE) {
			return Integer.valueOf((int) v);
		}
		return Long.valueOf(v);
	}

	// ---- encoding ----

	private static void head(ByteArrayOutputStream out, int tag) {
		out.write(0xCA);
		out.write(0x11);
		out.write(0x02);
		out.write(0x01);
		out.write(tag);
	}

	/** Encodes a response holding one value. */
	public static byte[] encodeResponse(Object value) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		head(out, 0x70);
		write(out, value);
		return out.toByteArray();
	}

	/** Encodes a fault reply. */
	public static byte[] encodeFault(int code, String message) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		head(out, 0x78);
		write(out, Integer.valueOf(code));
		write(out, message);
		return out.toByteArray();
	}

	private static void sized(ByteArrayOutputStream out, int type, long v) {
		int n = 1;
		while (n < 8 && (v >>> (8 * n)) != 0) {
			n++;
		}
		out.write(type | (n - 1));
		le(out, v, n);
	}

	private static void le(ByteArrayOutputStream out, long v, int n) {
		for (int i = 0; i < n; i++) {
			out.write((int) (v >>> (8 * i)) & 0xFF);
		}
	}

	private static void write(ByteArrayOutputStream out, Object v) {
		if (v == null) {
			out.write(0x60);
		} else if (v instanceof Boolean) {
			out.write(0x10 | (((Boolean) v) ? 1 : 0));
		} else if (v instanceof Double || v instanceof Float) {
			out.write(0x18);
			le(out, Double.doubleToLongBits(((Number) v).doubleValue()), 8);
		} else if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte) {
			long l = ((Number) v).longValue();
			if (l < 0) {
				sized(out, 0x40, -l);
			} else {
				sized(out, 0x38, l);
			}
		} else if (v instanceof String) {
			byte[] b = ((String) v).getBytes(StandardCharsets.UTF_8);
			sized(out, 0x20, b.length);
			out.write(b, 0, b.length);
		} else if (v instanceof byte[]) {
			byte[] b = (byte[]) v;
			sized(out, 0x30, b.length);
			out.write(b, 0, b.length);
		} else if (v instanceof Date || v instanceof Calendar) {
			Calendar c;
			if (v instanceof Date) {
				c = Calendar.getInstance();
				c.setTime((Date) v);
			} else {
				c = (Calendar) v;
			}
			out.write(0x28);
			out.write(0);
			le(out, c.getTimeInMillis() / 1000, 4);
			long f = ((long) c.get(Calendar.SECOND) << 3)
					| ((long) c.get(Calendar.MINUTE) << 9)
					| ((long) c.get(Calendar.HOUR_OF_DAY) << 15)
					| ((long) c.get(Calendar.DAY_OF_MONTH) << 20)
					| ((long) (c.get(Calendar.MONTH) + 1) << 25)
					| ((long) (c.get(Calendar.YEAR) - 1600) << 29);
			le(out, f, 5);
		} else if (v instanceof Map) {
			Map<?, ?> m = (Map<?, ?>) v;
			sized(out, 0x50, m.size());
			for (Map.Entry<?, ?> e : m.entrySet()) {
				byte[] name = String.valueOf(e.getKey()).getBytes(StandardCharsets.UTF_8);
				if (name.length > 255) {
					throw new IllegalArgumentException("struct member name over 255 bytes");
				}
				out.write(name.length);
				out.write(name, 0, name.length);
				write(out, e.getValue());
			}
		} else if (v instanceof Object[]) {
			Object[] a = (Object[]) v;
			sized(out, 0x58, a.length);
			for (Object o : a) {
				write(out, o);
			}
		} else if (v instanceof List) {
			write(out, ((List<?>) v).toArray());
		} else if (v instanceof int[]) {
			int[] a = (int[]) v;
			sized(out, 0x58, a.length);
			for (int o : a) {
				write(out, Integer.valueOf(o));
			}
		} else if (v instanceof long[]) {
			long[] a = (long[]) v;
			sized(out, 0x58, a.length);
			for (long o : a) {
				write(out, Long.valueOf(o));
			}
		} else if (v instanceof double[]) {
			double[] a = (double[]) v;
			sized(out, 0x58, a.length);
			for (double o : a) {
				write(out, Double.valueOf(o));
			}
		} else {
			throw new IllegalArgumentException("no FRPC type for " + v.getClass().getName());
		}
	}

}
