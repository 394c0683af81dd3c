/*
 * Deletes downtimes on the REST service at baseUrl, sending one request for each entry that maps
 * an id to the downtime id to remove. call shares one client across the requests and closes it
 * afterwards. It returns true only when no request failed, so an empty map sends nothing and
 * returns true.
 */
package fr.pelsator.nds.nvs.Collector.NCASCallables;

import fr.pelsator.nds.lib.rest.ncas.DeleteDowntimeQuery;
import fr.pelsator.nds.lib.rest.ncas.NcasRestClient;

import javax.ws.rs.client.Client;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public class NcasDeleteDowntimeCallable implements Callable<Boolean> {

    public NcasDeleteDowntimeCallable(HashMap<String, String> ids, String baseUrl) {

        // Entries are copied into this object's own map, so later changes to the caller's map are
        // not seen. Each id carries exactly one downtime id.
        this.ids.putAll(ids);
        this.baseUrl = baseUrl;

    }

    public NcasDeleteDowntimeCallable(String id, String downtimeId, String baseUrl) {
        this.ids.put(id, downtimeId);
        this.baseUrl = baseUrl;
    }

    private final HashMap<String, String> ids = new HashMap<>();

    private final String baseUrl;

    @Override
    public Boolean call() throws Exception {
        // Client creation sits outside the try, so a failure here propagates out of call instead
        // of being counted as a failed deletion.
        Client client = NcasRestClient.createClient();
        boolean allDeleted = true;
        try {
            // HashMap order is unspecified, so requests go out in no fixed order. Each failure is
            // printed and skipped, and false is returned if any request failed.
            for (Map.Entry<String, String> entry : this.ids.entrySet()) {
                try {
                    DeleteDowntimeQuery downtime = new DeleteDowntimeQuery();
                    downtime.setId(entry.getKey());
                    downtime.setDowntimeId(entry.getValue());
                    NcasRestClient.deleteDowntime(client, this.baseUrl, downtime);
                } catch (Exception e) {
                    e.printStackTrace();
                    allDeleted = false;
                }
            }
        } finally {
            client.close();
        }
        return allDeleted;
    }

}
