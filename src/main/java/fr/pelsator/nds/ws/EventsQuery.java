/*
 * Holds a mutable list of EventQuery entries, starting empty.
 */
package fr.pelsator.nds.ws;

import java.util.ArrayList;
import java.util.List;

public class EventsQuery
{
    public List<EventQuery> queries = new ArrayList<>();
}
