/*
 * Sends one acknowledgement per stored id, all with the same author and comment, to the REST
 * service at baseUrl. It is built as a task for an executor. Both constructors fill the same id
 * list. call opens one client, sends the requests in list order and closes the client at the end.
 */
package fr.pelsator.nds.nvs.Collector.NCASCallables;

import fr.pelsator.nds.lib.rest.ncas.AcknowledgeQuery;
import fr.pelsator.nds.lib.rest.ncas.NcasRestClient;

import javax.ws.rs.client.Client;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class NcasAcknowledgeCallable implements Callable<Boolean> {

    public NcasAcknowledgeCallable(List<String> ids, String author, String comment, String baseUrl) {

        // The ids are copied into this object's own list, so later changes to the caller's list
        // don't change what call sends. Duplicate ids are kept and each one is sent.
        this.ids.addAll(ids);
        this.author = author;
        this.comment = comment;
        this.baseUrl = baseUrl;

    }

    public NcasAcknowledgeCallable(String id, String author, String comment, String baseUrl) {

        this.ids.add(id);
        this.author = author;
        this.comment = comment;
        this.baseUrl = baseUrl;

    }

    private final List<String> ids = new ArrayList<>();

    private final String author;
    private final String comment;
    private final String baseUrl;

    @Override
    public Boolean call() throws Exception {
        // One client serves every request. This line is outside the try, so if creating the client
        // throws, the exception leaves call and no request is sent.
        Client client = NcasRestClient.createClient();
        boolean ok = true;
        try {
            for (String id : this.ids) {
                // A failing id is printed and skipped so the rest are still sent; call returns
                // false if any request failed.
                try {
                    AcknowledgeQuery acknowledge = new AcknowledgeQuery();
                    acknowledge.setId(id);
                    acknowledge.setAuthor(this.author);
                    acknowledge.setComment(this.comment);
                    NcasRestClient.acknowledge(client, this.baseUrl, acknowledge);
                } catch (Exception e) {
                    e.printStackTrace();
                    ok = false;
                }
            }
        } finally {
            client.close();
        }
        return ok;
    }

}
