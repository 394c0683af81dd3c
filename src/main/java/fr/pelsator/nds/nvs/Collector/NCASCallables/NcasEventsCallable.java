/*
 * Fetches up to size events for one element between two dates from the REST service at baseUrl.
 * call builds a batch query that holds a single entry, sends it over a new client and then closes
 * that client. Any failure during the request is printed and call returns null instead of
 * throwing, so callers must check for null.
 */
package fr.pelsator.nds.nvs.Collector.NCASCallables;

import fr.pelsator.nds.lib.commons.SupElementUUID;
import fr.pelsator.nds.lib.rest.ncas.EventQuery;
import fr.pelsator.nds.lib.rest.ncas.EventsQuery;
import fr.pelsator.nds.lib.rest.ncas.EventsResponse;
import fr.pelsator.nds.lib.rest.ncas.NcasRestClient;

import javax.ws.rs.client.Client;

import java.util.Date;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NcasEventsCallable implements Callable<EventsResponse> {

    private static final Logger _log = LoggerFactory.getLogger(NcasEventsCallable.class);

    private final SupElementUUID uuid;
    private final Date begin;
    private final Date end;
    private final int size;

    private final String baseUrl;

    public NcasEventsCallable(SupElementUUID uuid, Date begin, Date end, int size, String baseUrl) {
        this.uuid = uuid;
        this.begin = begin;
        this.end = end;
        this.size = size;
        this.baseUrl = baseUrl;
    }

    @Override
    public EventsResponse call() throws Exception {
        EventsResponse response = null;
        // This line is outside the try, so a failure to create the client propagates out of call
        // rather than producing null.
        Client client = NcasRestClient.createClient();
        try {
            _log.debug("Get events {}", uuid);
            // A null begin or end throws NullPointerException here, inside the try, so it also
            // ends in a null result.
            _log.debug("  -> from {} to {}", begin.getTime() / 1000L, end.getTime() / 1000L);

            EventsQuery events = new EventsQuery();

            // Timestamps are sent in seconds
            EventQuery event = new EventQuery();
            event.setUuid(uuid);
            // Integer division drops the milliseconds. For example, 12,345 ms becomes 12 s.
            event.setStart(begin.getTime() / 1000L);
            event.setEnd(end.getTime() / 1000L);
            event.setSize(this.size);
            events.queries.add(event);
            response = NcasRestClient.events(client, this.baseUrl, events);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            client.close();
        }
        return response;
    }

}
