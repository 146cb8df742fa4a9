/*
 * Checks the order in which PriorityQueue hands out requests. After createPriorityQueue sets up
 * the HIGH_PRIORITY level, two high-priority requests and one of priority 5 are added.
 * obtaionRequestToHandle must then return both high ones before the other, and null once the count
 * reaches zero.
 */
package cz.obrirel.libmapy.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PriorityQueueTest {

	@Test
	public void highPriorityFirstThenTheOthers() {
		PriorityQueue<String> queue = new PriorityQueue<String>();
		queue.createPriorityQueue(PriorityQueue.HIGH_PRIORITY);
		queue.add("tile", 5);
		queue.add("first", PriorityQueue.HIGH_PRIORITY);
		queue.add("second", PriorityQueue.HIGH_PRIORITY);
		assertEquals(3, queue.getCountOfRequestsInQueue());

		// priority 0 is served before the rest, newest first
		assertEquals("second", queue.obtaionRequestToHandle());
		assertEquals("first", queue.obtaionRequestToHandle());
		assertEquals("tile", queue.obtaionRequestToHandle());
		assertTrue(queue.isEmpty());
		assertEquals(0, queue.getCountOfRequestsInQueue());
		assertNull(queue.obtaionRequestToHandle());
	}
}
