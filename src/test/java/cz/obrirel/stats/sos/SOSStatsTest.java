/*
 * Checks that SOSStats delivers queued events to StatsStub as one batch once onStop is called. The
 * test sets the config with the server address and device strings, logs two events and calls
 * onStop. It then waits up to 5000 ms for StatsStub.batches to grow by one, and checks the batch's
 * main fields and both events in logging order.
 */
package cz.obrirel.stats.sos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cz.obrirel.anuc.AnucConfig;
import cz.obrirel.stats.StatsEvent;
import cz.obrirel.stub.StatsStub;
import cz.obrirel.stub.StubServer;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * SOSStats, given a config by its caller, sends its queued events as one batchStat call.
 */
@RunWith(RobolectricTestRunner.class)
public class SOSStatsTest {

	/**
	 * An anonymous StatsEvent whose only non-null id is the one from getSznId. Its param is added
	 * under the key query, which the batch entry must carry.
	 */
	private static StatsEvent event(final String sznId, String param) {
		StatsEvent event = new StatsEvent() {
			@Override
			public String getFlurryId() {
				return null;
			}

			@Override
			public String getSznId() {
				return sznId;
			}

			@Override
			public String getWebAnalyticsId() {
				return null;
			}
		};
		event.addFlurryParam("query", param);
		return event;
	}

	@Test
	public void batchStatDeliversABatchOfTwoEvents() throws Exception {
		StubServer.get();
		// Batches recorded by earlier tests are skipped by starting from this index.
		int from = StatsStub.batches.size();
		SOSStats.setConfig(new AnucConfig(StatsStub.HOST, 80, "/RPC2/"), "Android_15", "2.6.0", "phone", "Brand_Model");

		SOSStats.logEvent(event("search", "pizza"));
		SOSStats.logEvent(event("detail", "42"));
		SOSStats.onStop();

		long end = System.currentTimeMillis() + 5000;
		synchronized (StatsStub.batches) {
			// Waits on the list's monitor in 100 ms steps, rechecking the size after each wake-up,
			// until it grows or the 5000 ms deadline passes.
			while (StatsStub.batches.size() == from && System.currentTimeMillis() < end) {
				StatsStub.batches.wait(100);
			}
		}
		assertEquals(from + 1, StatsStub.batches.size());
		StatsStub.Batch batch = StatsStub.batches.get(from);
		assertEquals("and", batch.main.get("platform"));
		assertEquals("Android", batch.main.get("os"));
		assertEquals("Android_15", batch.main.get("osVersion"));
		assertEquals("2.6.0", batch.main.get("version"));
		assertEquals("phone", batch.main.get("deviceType"));
		assertEquals("Brand_Model", batch.main.get("deviceModel"));
		assertEquals(2, batch.events.size());
		Map<String, Object> first = batch.events.get(0);
		assertEquals("search", first.get("eventId"));
		assertEquals("pizza", first.get("query"));
		// A date with zero seconds that lies within two minutes of now matches the logging time
		// cut to whole minutes.
		assertEquals(0, ((GregorianCalendar) first.get("date")).get(Calendar.SECOND));
		assertTrue(Math.abs(((GregorianCalendar) first.get("date")).getTimeInMillis() - System.currentTimeMillis()) < 120000);
		assertEquals("detail", batch.events.get(1).get("eventId"));
		assertEquals("42", batch.events.get(1).get("query"));
	}

}
