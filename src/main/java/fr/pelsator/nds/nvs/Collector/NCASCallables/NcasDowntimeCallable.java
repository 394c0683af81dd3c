/*
 * Sets the same downtime window, author and comment on each stored id through the REST service at
 * baseUrl. The start and end arrive as strings and are turned into numbers only inside call, so
 * bad values show up there and not in the constructor. call uses one client for all requests and
 * prints and skips each failure. It returns false if any id failed, and an empty list returns
 * true.
 */
package fr.pelsator.nds.nvs.Collector.NCASCallables;

import fr.pelsator.nds.lib.rest.ncas.DowntimeQuery;
import fr.pelsator.nds.lib.rest.ncas.NcasRestClient;

import javax.ws.rs.client.Client;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class NcasDowntimeCallable implements Callable<Boolean> {

    public NcasDowntimeCallable(String id, String start_time, String end_time, String author, String comment, String baseUrl) {

        this.ids.add(id);
        // Both times are stored unparsed. For example, "120" becomes 120L when call runs, while
        // "12a" is accepted here and fails later.
        this.start_time = start_time;
        this.end_time = end_time;
        this.author = author;
        this.comment = comment;
        this.baseUrl = baseUrl;

    }

    public NcasDowntimeCallable(List<String> ids, String start_time, String end_time, String author, String comment, String baseUrl) {

        // The ids are copied into this object's own list, so a duplicate id in the input gets the
        // same downtime sent twice.
        this.ids.addAll(ids);
        this.start_time = start_time;
        this.end_time = end_time;
        this.author = author;
        this.comment = comment;
        this.baseUrl = baseUrl;

    }

    private final List<String> ids = new ArrayList<>();

    private final String start_time;
    private final String end_time;
    private final String author;
    private final String comment;

    private final String baseUrl;

    @Override
    public Boolean call() throws Exception {
        Client client = NcasRestClient.createClient();
        boolean ok = true;
        try {
            for (String id : this.ids) {
                try {
                    DowntimeQuery downtime = new DowntimeQuery();
                    downtime.setId(id);
                    // Both times are parsed again for each id inside the try. A non-numeric value
                    // makes every request fail with NumberFormatException, and call then returns
                    // false.
                    downtime.setStart(Long.parseLong(this.start_time));
                    downtime.setEnd(Long.parseLong(this.end_time));
                    downtime.setAuthor(this.author);
                    downtime.setComment(this.comment);
                    NcasRestClient.downtime(client, this.baseUrl, downtime);
                } catch (Exception e) {
                    e.printStackTrace();
                    ok = false;
                }
            }
        } finally {
            // Because each failure is caught inside the loop, the client is always closed here
            // once all ids have been tried.
            client.close();
        }
        return ok;
    }

}
