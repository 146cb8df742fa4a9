package cz.obrirel.stub;

import static cz.obrirel.stub.Frpc.status;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the statistics servers: the web-analytics hit endpoint that WebAnalyticsClient
 * calls (GET http://stats.example/hit/?...) and the SOS FRPC method batchStat (BatchStat, on the
 * host of the caller's config; here stats.example). It keeps each hit's query and each batch.
 */
public class StatsStub {

	public static final String HOST = "stats.example";

	/** The query of each hit, URL-decoded, in arrival order. */
	public static final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	/** Each accepted batchStat call: its main struct and its events. */
	public static final List<Batch> batches = Collections.synchronizedList(new ArrayList<Batch>());

	public static class Batch {
		public final Map<String, Object> main;
		public final List<Map<String, Object>> events;

		Batch(Map<String, Object> main, List<Map<String, Object>> events) {
			this.main = main;
			this.events = events;
		}
	}

	public static void install(StubServer s) {
		s.http(HOST, "/hit/", ex -> {
			hits.add(StubServer.query(ex));
			synchronized (hits) {
				hits.notifyAll();
			}
			StubServer.send(ex, 200, "image/gif", new byte[0]);
		});
		s.frpc(HOST, "batchStat", StatsStub::batchStat);
	}

	@SuppressWarnings("unchecked")
	private static Object batchStat(FrpcCall c) {
		String error = null;
		if (c.params.length != 2 || !(c.params[0] instanceof Map) || !(c.params[1] instanceof Object[])) {
			error = "params: main struct, events array";
		}
		List<Map<String, Object>> events = new ArrayList<Map<String, Object>>();
		for (int i = 0; error == null && i < ((Object[]) c.params[1]).length; i++) {
			Object item = ((Object[]) c.params[1])[i];
			if (!(item instanceof Map) || !(((Map<?, ?>) item).get("date") instanceof Calendar)) {
				error = "event " + i + ": struct with a date";
			} else {
				events.add((Map<String, Object>) item);
			}
		}
		if (error == null && ((Map<?, ?>) c.params[0]).get("platform") == null) {
			error = "main: platform missing";
		}
		if (error != null) {
			return status(400, error);
		}
		batches.add(new Batch((Map<String, Object>) c.params[0], events));
		synchronized (batches) {
			batches.notifyAll();
		}
		return status(200, "OK, " + events.size() + " events");
	}

	/** Waits for a hit of an event (query e=) at or after index from; null on timeout. */
	public static Map<String, String> awaitHit(int from, String eventId, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		synchronized (hits) {
			while (true) {
				for (int i = from; i < hits.size(); i++) {
					if (eventId.equals(hits.get(i).get("e"))) {
						return hits.get(i);
					}
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					return null;
				}
				hits.wait(left);
			}
		}
	}

}
