package cz.telsavan.util;

/**
 * Logging with optional String.format arguments. The message is formatted only when arguments
 * are given, so plain messages may hold '%'.
 */
public class Log {

	public static void v(String tag, String msg, Object... args) {
		android.util.Log.v(tag, format(msg, args));
	}

	public static void d(String tag, String msg, Object... args) {
		android.util.Log.d(tag, format(msg, args));
	}

	public static void i(String tag, String msg, Object... args) {
		android.util.Log.i(tag, format(msg, args));
	}

	public static void w(String tag, String msg, Object... args) {
		android.util.Log.w(tag, format(msg, args));
	}

	public static void e(String tag, String msg, Object... args) {
		android.util.Log.e(tag, format(msg, args));
	}

	private static String format(String msg, Object[] args) {
		return args != null && args.length > 0 ? String.format(msg, args) : msg;
	}
}
