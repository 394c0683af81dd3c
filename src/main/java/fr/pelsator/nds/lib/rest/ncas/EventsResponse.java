/*
 * Maps Long keys to events, kept in ascending key order, as read from the events reply.
 */
package fr.pelsator.nds.lib.rest.ncas;

import java.util.TreeMap;

public class EventsResponse {
	public TreeMap<Long, Event> events = new TreeMap<Long, Event>();
}
