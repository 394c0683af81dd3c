/*
 * Holds Event objects in a TreeMap, iterated in ascending Long key order.
 */
package fr.pelsator.nds.ws;

import java.util.TreeMap;

public class EventsResponse
{
    public TreeMap<Long, Event> events = new TreeMap<>();

}
