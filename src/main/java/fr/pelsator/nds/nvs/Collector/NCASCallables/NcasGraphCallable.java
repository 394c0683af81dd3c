/*
 * Fetches graph data for one element between two dates, sampled at the given step, from the REST
 * service at baseUrl. call wraps a single query in a batch, sends it over its own client and
 * closes that client in finally. A failed request is printed and call returns null rather than
 * throwing, so callers must check for null.
 */
package fr.pelsator.nds.nvs.Collector.NCASCallables;

import fr.pelsator.nds.lib.commons.SupElementUUID;
import fr.pelsator.nds.lib.rest.ncas.GraphQuery;
import fr.pelsator.nds.lib.rest.ncas.GraphsQuery;
import fr.pelsator.nds.lib.rest.ncas.GraphsResponse;
import fr.pelsator.nds.lib.rest.ncas.NcasRestClient;

import javax.ws.rs.client.Client;

import java.util.Date;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NcasGraphCallable implements Callable<GraphsResponse> {

    private static final Logger _log = LoggerFactory.getLogger(NcasGraphCallable.class);

    private final SupElementUUID uuid;
    private final Date begin;
    private final Date end;
    private final long step;

    private final String baseUrl;

    public NcasGraphCallable(SupElementUUID uuid, Date begin, Date end, long step, String baseUrl) {
        this.uuid = uuid;
        this.begin = begin;
        this.end = end;
        // Unlike begin and end, step is passed on as given, with no unit conversion.
        this.step = step;
        this.baseUrl = baseUrl;
    }

    @Override
    public GraphsResponse call() throws Exception {
        GraphsResponse response = null;
        Client client = NcasRestClient.createClient();
        try {
            _log.debug("Get graph {}", uuid);
            // A null begin or end fails here, inside the try, so call returns null instead of
            // throwing.
            _log.debug("  -> from {} to {}", begin.getTime() / 1000L, end.getTime() / 1000L);
            _log.debug("  -> step {}", step);

            GraphsQuery graphs = new GraphsQuery();

            // Timestamps are sent in seconds
            GraphQuery graph = new GraphQuery();
            graph.setUuid(uuid);
            // Dividing by 1000 truncates. For example, 12,999 ms becomes 12 s, so the sent start
            // can be up to a second earlier than begin.
            graph.setStart(begin.getTime() / 1000L);
            graph.setEnd(end.getTime() / 1000L);
            graph.setStep(step);
            graphs.queries.add(graph);
            response = NcasRestClient.graphs(client, this.baseUrl, graphs);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            client.close();
        }
        return response;
    }

}
