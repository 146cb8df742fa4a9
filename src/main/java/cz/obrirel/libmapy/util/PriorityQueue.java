/*
 * Keeps requests in separate linked lists, one per integer priority, and hands them out one at a
 * time. Priority 0 (HIGH_PRIORITY) is always served first while it has requests. Otherwise a
 * non-empty list is drawn at random, with weight equal to its priority value, so larger numbers
 * are served more often. Adding to a priority with no list creates that list. A running counter
 * tracks the total number of requests across all lists.
 */
package cz.obrirel.libmapy.util;

import cz.telsavan.util.Log;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Random;

public class PriorityQueue<T> {

	public static final int HIGH_PRIORITY = 0;

	private int maxRequests = 10000;
	/**
	 * Adjusted on each add, each successful remove and each obtained request, so
	 * getCountOfRequestsInQueue needs no scan.
	 */
	private int numOfRequests = 0;

	/**
	 * Priorities in creation order; the weighted draw and isEmpty walk this array, and each entry
	 * has a list in priorityQueues.
	 */
	private int[] availablePriorities= new int[]{};
	private final HashMap<Integer, LinkedList<T>> priorityQueues = new HashMap<Integer, LinkedList<T>>();
	
	private Random randomGenerator = new Random();
	
	public static final String LOGTAG = "PriorityQueue";
	
	/**
	 * Returns null and leaves the existing list unchanged if the priority already exists;
	 * otherwise grows the array by one, copying all entries.
	 */
	public LinkedList<T> createPriorityQueue(int priority) {
		if (priorityQueues.containsKey(priority)) {
			return null;
		}
		LinkedList<T> queue = new LinkedList<T>();
		priorityQueues.put(priority, queue);
		int[] newPriorities = new int[availablePriorities.length+1];
		for (int i = 0; i < availablePriorities.length;i++) {
			newPriorities[i] = availablePriorities[i];
		}
		newPriorities[newPriorities.length-1] = priority;
		availablePriorities = newPriorities;
		return queue;
	}

	/**
	 * Requests are served with removeLast, so a request added here goes behind everything already
	 * queued at this priority.
	 */
	public void addFirst(T request, int priority) {
		LinkedList<T> queue = priorityQueues.get(priority);
		if (queue != null) {
			if (queue.size() > maxRequests) {
				// limit is not enforced
			}
			queue.addFirst(request);
			numOfRequests++;
		} else {
			Log.e(LOGTAG, "No queue with priority "+priority+" for request!");
			createPriorityQueue(priority);
			// The recursive call now finds the newly created list, so it recurses only once.
			addFirst(request, priority);
		}
	}

	/**
	 * The tail is served first, so the most recently added request at a priority is returned next
	 * (LIFO).
	 */
	public void addLast(T request, int priority) {
		LinkedList<T> queue = priorityQueues.get(priority);
		if (queue != null) {
			if (queue.size() > maxRequests) {
				// limit is not enforced
			}
			queue.addLast(request);
			numOfRequests++;
		} else {
			Log.e(LOGTAG, "No queue with priority "+priority+" for request!");
			createPriorityQueue(priority);
			addLast(request, priority);
		}
	}

	/**
	 * LinkedList.add appends to the tail, so this behaves the same as addLast.
	 */
	public void  add(T request, int priority) {
		LinkedList<T> queue = priorityQueues.get(priority);
		if (queue != null) {
			if (queue.size() > maxRequests) {
				// limit is not enforced
			}
			queue.add(request);
			numOfRequests++;
		} else {
			Log.e(LOGTAG, "No queue with priority "+priority+" for request!");
			createPriorityQueue(priority);
			add(request, priority);
		}
	}
	
	/**
	 * Removes the first element equal to request; the count drops only if something was removed,
	 * and an unknown priority is ignored.
	 */
	public void remove(T request, int priority) {
		LinkedList<T> queue = priorityQueues.get(priority);
		if (queue != null) {
			if (queue.remove(request)) {
				numOfRequests--;
			}
		}
	}

	/**
	 * Returns null when every list is empty. A priority 0 list has weight 0 in the draw, but it is
	 * handled by the first branch.
	 */
	public T obtaionRequestToHandle() {
		T requestToReturn = null;

		// first go through higher priority requests
		if (priorityQueues.get(HIGH_PRIORITY)!=null && !priorityQueues.get(HIGH_PRIORITY).isEmpty()) {
			LinkedList<T> queue = priorityQueues.get(HIGH_PRIORITY);
			numOfRequests--;
			requestToReturn = queue.removeLast();	
		} else {
			// there were no requests in higher priority so continue with random
			int totalWidth=0;
			// sum the weights (priorities) of all non-empty queues
			for(int priority : availablePriorities) {
				if(!priorityQueues.get(priority).isEmpty()) {
					totalWidth += priority;
				}
			}
			// pick a queue at random, weighted by its priority
			if (totalWidth>0) {
				int seekRandom = randomGenerator.nextInt(totalWidth);
				int actualPriority = 0;
				// Walks the same order as the summing loop, so the running total lines up with the
				// range that nextInt draws from.
				for (int priority : availablePriorities) {
					LinkedList<T> queue = priorityQueues.get(priority);
					if (!queue.isEmpty()) {
						actualPriority += priority;
						if(seekRandom < actualPriority) {
							numOfRequests--;
							requestToReturn = queue.removeLast();
							return requestToReturn;
						}
					}
				}
			}
		}
		return requestToReturn;
	}
	
	/**
	 * Checks the lists themselves rather than numOfRequests.
	 */
	public boolean isEmpty() {
		for (int priority : availablePriorities) {
			LinkedList<T> queue = priorityQueues.get(priority);
			if (!queue.isEmpty()) return false;
		}
		return true;
	}
	
	public void setMaxRequests(int maxRequests) {
		this.maxRequests = maxRequests;
	}
	
	public int getCountOfRequestsInQueue() {
		return numOfRequests;
	}
}
