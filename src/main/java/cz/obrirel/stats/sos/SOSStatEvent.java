/*
 * Pairs a queued StatsEvent with the minute-precision time it was queued.
 */
package cz.obrirel.stats.sos;

import cz.obrirel.stats.StatsEvent;

import java.util.GregorianCalendar;

public class SOSStatEvent {
	public StatsEvent event;
	public GregorianCalendar date;
	
	public SOSStatEvent(StatsEvent event, GregorianCalendar date) {
		this.event = event;
		this.date = date;
	}
}
