/*
 * Drives AnucClient end to end against StubServer, one scenario per test: FRPC calls whose echoed
 * reply is checked value by value, cookie and header round trips, fault and non-struct replies,
 * HTTP status and connection failures, the GeneralHttp connection with the JSON and plain-text
 * unmarshallers, and the listener path of FrpcCallbackAsyncTask. setUp registers the shared
 * test.echo handler before every test, and the other tests register their own handlers on HOST
 * before calling. Request counts are taken as differences from a value read before the call,
 * because the log of StubServer.get() is not cleared here.
 */
package cz.obrirel.anuc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cz.obrirel.anuc.frpc.FrpcCallbackAsyncTask;
import cz.obrirel.anuc.unmarschaller.OnFrpcUnmarschallerListener;
import cz.obrirel.stub.FrpcFault;
import cz.obrirel.stub.StubServer;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * AnucClient against the stand-in server: FRPC encoding/decoding, faults, HTTP and network errors,
 * the JSON, plain-text and callback paths.
 */
@RunWith(RobolectricTestRunner.class)
public class AnucClientTest {

	/**
	 * Host that every handler in this class is registered under; requests in the server's log are
	 * told apart by this host.
	 */
	private static final String HOST = "rpc.anuc.example";

	private StubServer mServer;

	@Before
	public void setUp() {
		// Handlers and the request log live on this instance, so they are reached through mServer.
		mServer = StubServer.get();
		// echoes the decoded params and the request's cookie and header back
		mServer.frpc(HOST, "test.echo", c -> {
			// The params entry carries the whole decoded argument array back, so each value can be
			// checked after a full encode and decode round trip.
			HashMap<String, Object> reply = new HashMap<String, Object>();
			reply.put("status", 200);
			reply.put("params", c.params);
			reply.put("session", c.cookie("ds"));
			reply.put("client", c.header("X-Client"));
			// The response cookie is derived from the request's, so a test can tell the client
			// read it from the reply: request ds=abc comes back as renewed-abc.
			c.setCookie("ds", "renewed-" + c.cookie("ds"));
			return reply;
		});
	}

	/**
	 * FRPC calls to HOST on port 80 under /RPC2/, with no wrapper or unmarshaller set; the
	 * content-type check below shows this default sends application/x-frpc.
	 */
	private static AnucConfig frpcConfig() {
		return new AnucConfig(HOST, 80, "/RPC2/");
	}

	@Test
	public void callCarriesEveryParamTypeAndDecodesEveryReplyType() {
		HashMap<String, Object> struct = new HashMap<String, Object>();
		struct.put("version", "1.0");
		struct.put("empty", new HashMap<String, Object>());
		// GregorianCalendar months are zero-based, hence Calendar.MARCH; only the instant in
		// milliseconds is compared later.
		GregorianCalendar date = new GregorianCalendar(2024, Calendar.MARCH, 15, 13, 45, 30);
		// One parameter of each kind: a non-ASCII string, an int, a negative int, a long beyond
		// the int range, a double, both booleans, binary with a byte above 127, empty binary, a
		// struct with a nested empty struct, an Object array, an int array, a calendar and null.
		// Index i in got below matches index i here.
		Object[] params = { "Příliš žluťoučký", 42, -7, 5_000_000_000L, 49.195, true, false,
				new byte[] { 1, 2, (byte) 250 }, new byte[0], struct, new Object[] { "a", 1 },
				new int[] { 3, -4 }, date, null };

		// callAsResult returns once the reply is handled and reports failures through status and
		// errorSource, as the later tests show.
		CallResult result = new AnucClient(frpcConfig()).callAsResult("test.echo", params);

		assertEquals(CallResult.CallResultStatus.ResultOk, result.status);
		assertEquals(200, result.data.getInt("status"));
		AnucArray echo = result.data.getArray("params");
		assertEquals(params.length, echo.getLength());
		// getSourceData gives the raw decoded map, so the exact Java types can be checked where
		// the Anuc wrappers would convert them.
		Object[] got = (Object[]) result.data.getSourceData().get("params");
		assertEquals("Příliš žluťoučký", echo.getString(0));
		assertEquals(Integer.valueOf(42), got[1]);
		assertEquals(Integer.valueOf(-7), got[2]);
		// 5_000_000_000 is larger than Integer.MAX_VALUE (2_147_483_647), so it comes back as a
		// Long, while 42 and -7 come back as Integers.
		assertEquals(Long.valueOf(5_000_000_000L), got[3]);
		assertEquals(Double.valueOf(49.195), got[4]);
		assertEquals(Boolean.TRUE, got[5]);
		assertEquals(Boolean.FALSE, got[6]);
		assertArrayEquals(new byte[] { 1, 2, (byte) 250 }, (byte[]) got[7]);
		assertArrayEquals(new byte[0], (byte[]) got[8]);
		AnucStruct gotStruct = echo.getStruct(9);
		assertEquals("1.0", gotStruct.getString("version"));
		assertEquals(0, gotStruct.getStruct("empty").getKeys().size());
		assertArrayEquals(new Object[] { "a", 1 }, (Object[]) got[10]);
		// The int[] parameter comes back as an Object array of Integers, not as an int[].
		assertArrayEquals(new Object[] { 3, -4 }, (Object[]) got[11]);
		assertEquals(date.getTimeInMillis(), ((GregorianCalendar) got[12]).getTimeInMillis());
		// The trailing null still counts toward the length checked above.
		assertNull(got[13]);

		// the method name travels in the body, not in the URL
		StubServer.Request request;
		// The log is read under its own lock, the same one requestsTo takes.
		synchronized (mServer.requests) {
			// reduce((a, b) -> b) keeps the last matching request, which is the one this call
			// made.
			request = mServer.requests.stream().filter(r -> r.host.equals(HOST)).reduce((a, b) -> b).get();
		}
		assertEquals("/RPC2/", request.path);
		assertEquals("test.echo", request.frpcMethod);
		assertEquals("application/x-frpc", request.headers.get("Content-type").get(0));
	}

	@Test
	public void cookiesAndRequestPropertiesGoOutAndResponseCookiesComeBack() {
		AnucClient client = new AnucClient(frpcConfig());
		// The echo handler reports this cookie as session and turns it into renewed-abc in its
		// reply.
		client.addRequestCookie("ds", "abc");
		client.addRequestProperty("X-Client", "test");

		AnucStruct data = client.callAsResult("test.echo", new Object[0]).data;

		assertEquals("abc", data.getString("session"));
		assertEquals("test", data.getString("client"));
		// getResponseCookies holds the cookie the reply set, not the one that was sent.
		assertEquals("renewed-abc", client.getResponseCookies().get("ds"));
	}

	@Test
	public void faultReplyGivesItsStatusAndMessage() {
		mServer.frpc(HOST, "test.fail", c -> {
			// FrpcFault makes the server answer with an FRPC fault that carries this code and
			// message; with param x the message is 'Chyba x'.
			throw new FrpcFault(500, "Chyba " + c.params[0]);
		});

		CallResult result = new AnucClient(frpcConfig()).callAsResult("test.fail", new Object[] { "x" });

		// A fault still counts as ResultOk; its code and message arrive in data as status and
		// statusMessage.
		assertEquals(CallResult.CallResultStatus.ResultOk, result.status);
		assertEquals(500, result.data.getInt("status"));
		assertEquals("Chyba x", result.data.getString("statusMessage"));
	}

	@Test
	public void replyThatIsNotAStructIsADataError() {
		// Returns a bare string, so the reply is not a struct.
		mServer.frpc(HOST, "test.text", c -> "text " + c.params.length);

		CallResult result = new AnucClient(frpcConfig()).callAsResult("test.text", new Object[0]);

		// A reply that is not a struct gives ResultDataError with null data.
		assertEquals(CallResult.CallResultStatus.ResultDataError, result.status);
		assertNull(result.data);
	}

	@Test
	public void httpErrorGivesResultHttpErrorWithCodeAndIsNotRetried() {
		// Read before the call so that requests from earlier tests do not affect the count.
		long before = requestsTo(HOST);
		mServer.setStatus(HOST, 403, 1);

		CallResult result = new AnucClient(frpcConfig()).callAsResult("test.echo", new Object[0]);

		assertEquals(CallResult.CallResultStatus.ResultHttpError, result.status);
		assertEquals(403, ((AnucHttpException) result.errorSource).getHttpStatus());
		// Exactly one more request reached HOST, so an HTTP error status is not retried. The
		// refused connection below reports three attempts instead.
		assertEquals(before + 1, requestsTo(HOST));
	}

	/**
	 * Number of logged requests to the given host, read under the log's lock.
	 */
	private long requestsTo(String host) {
		synchronized (mServer.requests) {
			return mServer.requests.stream().filter(r -> r.host.equals(host)).count();
		}
	}

	@Test
	public void unreachableServerGivesNetworkErrorAfterTheConfiguredAttempts() throws Exception {
		int closedPort;
		// Binding port 0 takes a free port, and closing the socket leaves that port with nothing
		// listening.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		String proxyPort = System.getProperty("http.proxyPort");
		// Points the HTTP proxy at the closed port, so every connection attempt is refused.
		System.setProperty("http.proxyPort", Integer.toString(closedPort));
		CallResult result;
		try {
			// a host never connected before, so no kept-alive connection to the proxy is reused
			result = new AnucClient(new AnucConfig("down.anuc.example", 80, "/RPC2/")).callAsResult("test.echo", new Object[0]);
		} finally {
			// Restored in finally so that later tests reach the server again even if the call
			// throws.
			System.setProperty("http.proxyPort", proxyPort);
		}

		assertEquals(CallResult.CallResultStatus.ResultNetworkError, result.status);
		// The message must report that all 3 attempts failed; it is also passed as the assertion
		// text, so a mismatch shows it.
		assertTrue(result.errorSource.getMessage(), result.errorSource.getMessage().contains("all attempts (3)"));
	}

	@Test
	public void jsonPathDecodesTheReplyOfAGetRequest() {
		// Builds JSON from the request path and query, so the reply shows the method name was
		// appended to the path and the struct went into the query: path /api/list, count 3, items
		// holding the name.
		mServer.http(HOST, "/api/", ex -> {
			Map<String, String> q = StubServer.query(ex);
			String json = "{\"path\":\"" + ex.getRequestURI().getPath() + "\",\"count\":" + q.get("count")
					+ ",\"items\":[\"" + q.get("name") + "\"]}";
			StubServer.send(ex, 200, "application/json", json.getBytes("UTF-8"));
		});
		AnucConfig config = new AnucConfig(HOST, 80, "/api/");
		config.setConnectionWrapper(AnucConfig.ConnectionWrapper.GeneralHttp);
		config.setDataUnmarschaller(AnucConfig.DataUnmarschaller.Json);
		// With GET, the struct parameter travels in the query string.
		config.mRequestMethod = AnucConfig.RequestMethod.GET;
		HashMap<String, Object> query = new HashMap<String, Object>();
		query.put("count", 3);
		// The spaces must survive encoding on the way out and decoding by StubServer.query, so the
		// name comes back unchanged.
		query.put("name", "Brno - stred");

		CallResult result = new AnucClient(config).callAsResult("list", new Object[] { query });

		assertEquals(CallResult.CallResultStatus.ResultOk, result.status);
		assertEquals(200, result.data.getInt("status"));
		// The decoded JSON object sits under result, next to the HTTP status.
		AnucStruct json = result.data.getStruct("result");
		assertEquals("/api/list", json.getString("path"));
		assertEquals(3L, json.getLong("count"));
		assertEquals("Brno - stred", json.getArray("items").getString(0));
	}

	@Test
	public void plainTextPathReturnsTheBodyOfAPostRequest() {
		// Parses the form-encoded body and sends it back sorted by key in TreeMap's toString form,
		// so the expected string does not depend on hash order.
		mServer.http(HOST, "/form/", ex -> {
			Map<String, String> form = StubServer.parseQuery(new String(StubServer.body(ex), "UTF-8"));
			StubServer.send(ex, 200, "text/plain", new TreeMap<String, String>(form).toString().getBytes("UTF-8"));
		});
		AnucConfig config = new AnucConfig(HOST, 80, "/form/");
		config.setConnectionWrapper(AnucConfig.ConnectionWrapper.GeneralHttp);
		// No request method is set, so the form goes in the request body rather than in the URL.
		config.setDataUnmarschaller(AnucConfig.DataUnmarschaller.PlainText);
		HashMap<String, Object> form = new HashMap<String, Object>();
		// The & would split the value if it were not encoded, so it must come back as '1 & 2'.
		form.put("a", "1 & 2");
		form.put("b", "x");

		CallResult result = new AnucClient(config).callAsResult("send", new Object[] { form });

		assertEquals(CallResult.CallResultStatus.ResultOk, result.status);
		// Plain text comes back unparsed as the result string.
		assertEquals("{a=1 & 2, b=x}", result.data.getString("result"));
		assertEquals(200, result.data.getInt("status"));
	}

	@Test
	public void replyCutOffMidwayIsADataErrorNotPartText() throws Exception {
		// 2000 numbered lines make the compressed output large enough that its first half is a
		// truncated stream.
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 2000; i++) {
			text.append("řádek ").append(i).append('\n');
		}
		ByteArrayOutputStream gzip = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(gzip)) {
			out.write(text.toString().getBytes("UTF-8"));
		}
		// Keeps half of the compressed bytes, so the gzip data stops partway through and has no
		// trailer.
		byte[] cut = Arrays.copyOf(gzip.toByteArray(), gzip.size() / 2);
		mServer.http(HOST, "/cut/", ex -> {
			// Declares gzip encoding, so the client inflates the body and runs into the early end.
			ex.getResponseHeaders().set("Content-encoding", "gzip");
			StubServer.send(ex, 200, "text/plain", cut);
		});
		AnucConfig config = new AnucConfig(HOST, 80, "/cut/");
		config.setConnectionWrapper(AnucConfig.ConnectionWrapper.GeneralHttp);
		config.setDataUnmarschaller(AnucConfig.DataUnmarschaller.PlainText);

		CallResult result = new AnucClient(config).callAsResult("send", new Object[] { new HashMap<String, Object>() });

		// A truncated body must fail the whole call rather than return the text decoded so far.
		assertEquals(CallResult.CallResultStatus.ResultDataError, result.status);
	}

	@Test
	public void callbackPathReportsEveryValueToTheListener() throws Exception {
		// LinkedHashMap keeps status before items, which fixes the order of the listener events
		// asserted below.
		mServer.frpc(HOST, "test.items", c -> {
			LinkedHashMap<String, Object> reply = new LinkedHashMap<String, Object>();
			reply.put("status", 200);
			reply.put("items", new Object[] { c.params[0], 2.5 });
			return reply;
		});
		// Events in arrival order, read only after get() returns.
		final List<String> events = new ArrayList<String>();
		// The subclass supplies the config, the method and the result mapping; the arguments given
		// to execute become the call's params, so abc arrives as params[0].
		FrpcCallbackAsyncTask<CallResult.CallResultStatus> task = new FrpcCallbackAsyncTask<CallResult.CallResultStatus>() {
			@Override
			protected AnucConfig getConfig() {
				return frpcConfig();
			}

			@Override
			protected String getMethod() {
				return "test.items";
			}

			@Override
			protected CallResult.CallResultStatus handleResult(CallResult result) {
				return result.status;
			}
		};
		task.setFrpcUnmarschallerListener(new RecordingListener(events));

		// execute starts the task, and get waits up to 5 seconds for the value handleResult
		// returns.
		CallResult.CallResultStatus status = task.execute("abc").get(5, TimeUnit.SECONDS);

		assertEquals(CallResult.CallResultStatus.ResultOk, status);
		// Each struct member opens with member and closes with end. The array reports its length
		// at both ends, and each item is bracketed by item and item end with its index. The value
		// 200 comes through onIntUnmarschall as a long.
		assertEquals(Arrays.asList("member status", "int 200", "end status", "member items", "array 2",
				"item 0", "string abc", "item end 0", "item 1", "double 2.5", "item end 1", "array end 2",
				"end items"), events);
	}

	/**
	 * Turns each listener callback into a short text event; dates and binary values are logged
	 * only by kind.
	 */
	private static class RecordingListener implements OnFrpcUnmarschallerListener {
		private final List<String> mEvents;

		RecordingListener(List<String> events) {
			mEvents = events;
		}

		public void onStringUnmarschall(String value) { mEvents.add("string " + value); }
		public void onDoubleUnmarschall(double value) { mEvents.add("double " + value); }
		public void onIntUnmarschall(long value) { mEvents.add("int " + value); }
		public void onBooleanUnmarschall(boolean value) { mEvents.add("bool " + value); }
		public void onNullUnmarschall() { mEvents.add("null"); }
		public void onDateTimeUnmarschall(GregorianCalendar value) { mEvents.add("date"); }
		public void onBinaryUnmarschall(ByteBuffer value) { mEvents.add("binary"); }
		public void onArrayUnmarschall(int length) { mEvents.add("array " + length); }
		public void onArrayItemUnmarschall(int index) { mEvents.add("item " + index); }
		public void onArrayItemUnmarschallEnd(int index) { mEvents.add("item end " + index); }
		public void onArrayUnmarschallEnd(int length) { mEvents.add("array end " + length); }
		public void onStructUnmarschall(String name) { mEvents.add("member " + name); }
		public void onStructUnmarschallEnd(String name) { mEvents.add("end " + name); }
		/**
		 * Fault callbacks are logged too, so a fault in the reply would show up as extra events.
		 */
		public void onFaulUnmarschall(String name) { mEvents.add("fault " + name); }
		public void onFaulUnmarschallEnd(String name) { mEvents.add("fault end " + name); }
	}

}
