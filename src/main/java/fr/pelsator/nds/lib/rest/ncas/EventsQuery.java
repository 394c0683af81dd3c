/*
 * Wraps the EventQuery items that NcasRestClient.events posts together; the list starts empty.
 */
package fr.pelsator.nds.lib.rest.ncas;

import java.util.ArrayList;
import java.util.List;

public class EventsQuery {
	public List<EventQuery> queries = new ArrayList<EventQuery>();
}
