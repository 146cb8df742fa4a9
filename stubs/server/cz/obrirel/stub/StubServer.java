package cz.obrirel.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import cz.obrirel.auth.anuc.AnucAuthorizedUtils;
import cz.obrirel.firmy.net.AnucDefines;
import cz.obrirel.libmapdataupdater.UpdateFrpcDefine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Stand-in for the remote servers the app talks to (directory, auth, update, web-analytics,
 * map images...). One in-process HTTP server on 127.0.0.1 (free port) that the JVM uses as its
 * HTTP proxy, so every http:// host the code names reaches it unchanged; it answers by the
 * request's host and path. FRPC calls (POST, Content-Type application/x-frpc) go to the methods
 * registered with {@link #frpc}; other requests go to the responders registered with {@link #http}
 * (longest path prefix wins).
 *
 * A module is a class with {@code public static void install(StubServer s)}; add one line for it
 * to {@link #MODULES}.
 */
public class StubServer {

	/** Modules installed on start: class names, one line per module. */
	static final String[] MODULES = {
		"cz.obrirel.stub.MapUpdateStub",
		"cz.obrirel.stub.DirectoryStub",
		"cz.obrirel.stub.DetailStub",
		"cz.obrirel.stub.RegionStub",
		"cz.obrirel.stub.AuthStub",
		"cz.obrirel.stub.PremisesStub",
		"cz.obrirel.stub.StatsStub",
	};

	/** One received request (log). */
	public static class Request {
		public final String httpMethod;
		public final String host;
		public final String path;
		public final String query;
		public final Map<String, List<String>> headers;
		public final byte[] body;
		/** FRPC method name, or null for a plain HTTP request. */
		public final String frpcMethod;

		Request(String httpMethod, String host, String path, String query,
				Map<String, List<String>> headers, byte[] body, String frpcMethod) {
			this.httpMethod = httpMethod;
			this.host = host;
			this.path = path;
			this.query = query;
			this.headers = headers;
			this.body = body;
			this.frpcMethod = frpcMethod;
		}

		@Override
		public String toString() {
			return httpMethod + " " + host + path + (query != null ? "?" + query : "")
					+ (frpcMethod != null ? " " + frpcMethod : "");
		}
	}

	private static StubServer sInstance;

	private final HttpServer mServer;
	private final ExecutorService mExecutor;
	private final Map<String, FrpcMethod> mFrpc = new HashMap<String, FrpcMethod>();
	private final Map<String, Map<String, HttpResponder>> mHttp = new HashMap<String, Map<String, HttpResponder>>();
	private final Map<String, int[]> mForcedStatus = new HashMap<String, int[]>();

	/** All requests received, in order. */
	public final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());

	/** The server, started on first use. */
	public static synchronized StubServer get() {
		if (sInstance == null) {
			try {
				sInstance = new StubServer();
			} catch (IOException e) {
				throw new IllegalStateException("stand-in server did not start", e);
			}
			sInstance.installModules();
		}
		// each Robolectric sandbox loads its own copy of this class: the caller's one takes the proxy
		sInstance.useAsProxy();
		usePlainHttp();
		return sInstance;
	}

	/** This server speaks no TLS: the sign-in, directory and update configs are switched to plain http. */
	private static void usePlainHttp() {
		AnucAuthorizedUtils.getDefaultRusFrpcConfig().setUseSSL(false);
		AnucDefines.getAnucConfig().setUseSSL(false);
		UpdateFrpcDefine.getDefaultFrpcConfig().setUseSSL(false);
	}

	private StubServer() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mExecutor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		});
		mServer.setExecutor(mExecutor);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	private void useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(getPort()));
		System.setProperty("http.nonProxyHosts", "");
	}

	private void installModules() {
		for (String name : MODULES) {
			try {
				Class.forName(name).getMethod("install", StubServer.class).invoke(null, this);
			} catch (ClassNotFoundException e) {
				System.err.println("StubServer: module " + name + " not found");
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("module " + name + " failed to install", e);
			}
		}
	}

	private int getPort() {
		return mServer.getAddress().getPort();
	}

	/** Registers an FRPC method of a host (any path). */
	public synchronized void frpc(String host, String method, FrpcMethod m) {
		mFrpc.put(host + " " + method, m);
	}

	/** Registers a plain HTTP responder for a host and a path prefix. */
	public synchronized void http(String host, String pathPrefix, HttpResponder responder) {
		Map<String, HttpResponder> paths = mHttp.get(host);
		if (paths == null) {
			paths = new HashMap<String, HttpResponder>();
			mHttp.put(host, paths);
		}
		paths.put(pathPrefix, responder);
	}

	/** Serves the files of a directory under a host and a path prefix (GET). */
	public void files(String host, String pathPrefix, File dir) {
		http(host, pathPrefix, ex -> {
			String rest = ex.getRequestURI().getPath().substring(pathPrefix.length());
			File root = dir.getCanonicalFile();
			File file = new File(root, rest).getCanonicalFile();
			if (!file.toPath().startsWith(root.toPath()) || !file.isFile()) {
				send(ex, 404, "text/plain", ("not found: " + rest).getBytes(StandardCharsets.UTF_8));
				return;
			}
			send(ex, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
		});
	}

	/**
	 * Forces the HTTP status of the next requests to a host (times &lt; 0: until set again with
	 * status 0). The body is empty.
	 */
	public synchronized void setStatus(String host, int status, int times) {
		if (status == 0 || times == 0) {
			mForcedStatus.remove(host);
		} else {
			mForcedStatus.put(host, new int[] { status, times });
		}
	}

	private synchronized int takeForcedStatus(String host) {
		int[] forced = mForcedStatus.get(host);
		if (forced == null) {
			return 0;
		}
		if (forced[1] > 0 && --forced[1] == 0) {
			mForcedStatus.remove(host);
		}
		return forced[0];
	}

	/** A data file of the stand-ins: stubs/server/data/NAME. */
	public static File dataFile(String name) {
		return new File(new File(System.getProperty("basedir", "."), "stubs/server/data"), name);
	}

	/** The text (UTF-8) of a data file of the stand-ins. */
	public static String dataText(String name) throws IOException {
		return new String(Files.readAllBytes(dataFile(name).toPath()), StandardCharsets.UTF_8);
	}

	/** How many FRPC calls of a method were received. */
	public int frpcCalls(String method) {
		int n = 0;
		synchronized (requests) {
			for (Request r : requests) {
				if (method.equals(r.frpcMethod)) {
					n++;
				}
			}
		}
		return n;
	}

	// ---- request handling ----

	private static String hostOf(HttpExchange ex) {
		URI uri = ex.getRequestURI();
		if (uri.getHost() != null) {
			return uri.getHost();
		}
		String host = ex.getRequestHeaders().getFirst("Host");
		if (host == null) {
			return "";
		}
		int colon = host.lastIndexOf(':');
		return colon > 0 && host.indexOf(']') < colon ? host.substring(0, colon) : host;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String host = hostOf(ex);
			String path = ex.getRequestURI().getPath();
			byte[] body = readAll(ex.getRequestBody());
			ex.setAttribute("stub.body", body);
			String contentType = ex.getRequestHeaders().getFirst("Content-Type");
			boolean isFrpc = "POST".equals(ex.getRequestMethod())
					&& contentType != null && contentType.startsWith("application/x-frpc");
			Frpc.Call call = null;
			if (isFrpc) {
				try {
					call = Frpc.decodeCall(body);
				} catch (IllegalArgumentException e) {
					requests.add(new Request(ex.getRequestMethod(), host, path, ex.getRequestURI().getRawQuery(),
							new HashMap<String, List<String>>(ex.getRequestHeaders()), body, null));
					send(ex, 400, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
					return;
				}
			}
			requests.add(new Request(ex.getRequestMethod(), host, path, ex.getRequestURI().getRawQuery(),
					new HashMap<String, List<String>>(ex.getRequestHeaders()), body, call != null ? call.method : null));

			int forced = takeForcedStatus(host);
			if (forced != 0) {
				send(ex, forced, "text/plain", new byte[0]);
				return;
			}
			if (call != null) {
				handleFrpc(ex, host, call);
				return;
			}
			HttpResponder responder = findResponder(host, path);
			if (responder == null) {
				send(ex, 404, "text/plain", ("no stand-in for " + host + path).getBytes(StandardCharsets.UTF_8));
				return;
			}
			responder.respond(ex);
		} catch (Throwable t) {
			t.printStackTrace();
			try {
				send(ex, 500, "text/plain", t.toString().getBytes(StandardCharsets.UTF_8));
			} catch (IOException | RuntimeException e) {
				// reply already started
			}
		} finally {
			ex.close();
		}
	}

	private void handleFrpc(HttpExchange ex, String host, Frpc.Call call) throws Exception {
		FrpcMethod m;
		synchronized (this) {
			m = mFrpc.get(host + " " + call.method);
		}
		if (m == null) {
			boolean knownHost;
			synchronized (this) {
				knownHost = false;
				for (String key : mFrpc.keySet()) {
					knownHost |= key.startsWith(host + " ");
				}
			}
			if (!knownHost) {
				send(ex, 404, "text/plain", ("no FRPC stand-in for " + host).getBytes(StandardCharsets.UTF_8));
				return;
			}
			send(ex, 200, "application/x-frpc", Frpc.encodeFault(501, "Method " + call.method + " not found"));
			return;
		}
		byte[] reply;
		try {
			reply = Frpc.encodeResponse(m.call(new FrpcCall(host, call.method, call.params, ex)));
		} catch (FrpcFault f) {
			reply = Frpc.encodeFault(f.code, f.msg);
		}
		send(ex, 200, "application/x-frpc", reply);
	}

	private synchronized HttpResponder findResponder(String host, String path) {
		Map<String, HttpResponder> paths = mHttp.get(host);
		if (paths == null) {
			return null;
		}
		String best = null;
		for (String prefix : paths.keySet()) {
			if (path.startsWith(prefix) && (best == null || prefix.length() > best.length())) {
				best = prefix;
			}
		}
		return best != null ? paths.get(best) : null;
	}

	// ---- helpers for responders ----

	/** The request body (already read by the server). */
	public static byte[] body(HttpExchange ex) {
		return (byte[]) ex.getAttribute("stub.body");
	}

	/** Query parameters of the request, URL-decoded (the last value of a repeated name wins). */
	public static Map<String, String> query(HttpExchange ex) {
		return parseQuery(ex.getRequestURI().getRawQuery());
	}

	/** Parses "a=1&b=x%20y" into a map, URL-decoded; empty parts are skipped. */
	public static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> result = new LinkedHashMap<String, String>();
		if (rawQuery == null) {
			return result;
		}
		for (String part : rawQuery.split("&")) {
			if (part.isEmpty()) {
				continue;
			}
			int eq = part.indexOf('=');
			String name = eq < 0 ? part : part.substring(0, eq);
			String value = eq < 0 ? "" : part.substring(eq + 1);
			result.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return result;
	}

	/** Value of a request cookie, or null. */
	public static String cookie(HttpExchange ex, String name) {
		List<String> headers = ex.getRequestHeaders().get("Cookie");
		if (headers == null) {
			return null;
		}
		for (String header : headers) {
			for (String part : header.split(";")) {
				int eq = part.indexOf('=');
				if (eq > 0 && part.substring(0, eq).trim().equals(name)) {
					return part.substring(eq + 1).trim();
				}
			}
		}
		return null;
	}

	/** Sends a complete reply. */
	public static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
		if (contentType != null) {
			ex.getResponseHeaders().set("Content-Type", contentType);
		}
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		}
	}

	private static String contentType(String name) {
		String lower = name.toLowerCase();
		if (lower.endsWith(".png")) {
			return "image/png";
		}
		if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
			return "image/jpeg";
		}
		if (lower.endsWith(".gif")) {
			return "image/gif";
		}
		if (lower.endsWith(".xml")) {
			return "text/xml";
		}
		if (lower.endsWith(".json")) {
			return "application/json";
		}
		if (lower.endsWith(".txt") || lower.endsWith(".tsv")) {
			return "text/plain; charset=utf-8";
		}
		return "application/octet-stream";
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/** Lower-case hex of bytes. */
	public static String hex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	/** MD5 of bytes, as hex. */
	public static String md5(byte[] bytes) throws NoSuchAlgorithmException {
		return hex(MessageDigest.getInstance("MD5").digest(bytes));
	}

	/** A PNG image of w x h pixels in one colour (0xRRGGBB). */
	public static byte[] png(int w, int h, int rgb) {
		byte[] raw = new byte[(w * 3 + 1) * h];
		for (int y = 0; y < h; y++) {
			int row = y * (w * 3 + 1);
			for (int x = 0; x < w; x++) {
				raw[row + 1 + x * 3] = (byte) (rgb >> 16);
				raw[row + 2 + x * 3] = (byte) (rgb >> 8);
				raw[row + 3 + x * 3] = (byte) rgb;
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw);
		deflater.finish();
		ByteArrayOutputStream idat = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		while (!deflater.finished()) {
			idat.write(buffer, 0, deflater.deflate(buffer));
		}
		deflater.end();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' }, 0, 8);
		byte[] ihdr = new byte[13];
		putInt(ihdr, 0, w);
		putInt(ihdr, 4, h);
		ihdr[8] = 8; // bit depth
		ihdr[9] = 2; // truecolour
		pngChunk(out, "IHDR", ihdr);
		pngChunk(out, "IDAT", idat.toByteArray());
		pngChunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void putInt(byte[] b, int off, int v) {
		b[off] = (byte) (v >>> 24);
		b[off + 1] = (byte) (v >>> 16);
		b[off + 2] = (byte) (v >>> 8);
		b[off + 3] = (byte) v;
	}

	private static void pngChunk(ByteArrayOutputStream out, String type, byte[] data) {
		byte[] head = new byte[8];
		putInt(head, 0, data.length);
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(t, 0, head, 4, 4);
		out.write(head, 0, 8);
		out.write(data, 0, data.length);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		byte[] c = new byte[4];
		putInt(c, 0, (int) crc.getValue());
		out.write(c, 0, 4);
	}

}
