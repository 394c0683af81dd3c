/*
 * Calls an NCAS REST service through static methods that each take a Client from createClient and
 * a base URL, so callers own the client's lifetime and end it with close. Read calls GET JSON into
 * model classes. Action calls POST a body and hand the Response to checkAndClose, so they return
 * nothing and signal failure only by throwing. The events and graphs calls POST a query and read
 * the reply body. No state is kept between calls, so one client can serve any sequence of them.
 */
package fr.pelsator.nds.lib.rest.ncas;

import fr.pelsator.nds.lib.commons.models.MultipleRawDataModel;
import fr.pelsator.nds.lib.ncas.models.CollectorModel;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.client.filter.EncodingFilter;
import org.glassfish.jersey.message.GZipEncoder;

public class NcasRestClient {

    /**
     * Builds a client with a TLS SSLContext, a 2 second connect timeout and a 5 second read
     * timeout. It registers EncodingFilter with GZipEncoder, so requests advertise gzip in
     * Accept-Encoding and gzip replies are decoded. The caller owns the returned client and passes
     * it to close when done.
     */
    public static Client createClient() throws NoSuchAlgorithmException, KeyManagementException {

        // Create a custom TrustManager that trusts all certificates
        TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
                    @Override
                    public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }

                    @Override
                    public void checkClientTrusted(X509Certificate[] certs, String authType) {
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] certs, String authType) {
                    }
                }
        };

        HostnameVerifier hv = new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return true;
            }
        };

        // getInstance throws NoSuchAlgorithmException if TLS is unavailable, and init can throw
        // KeyManagementException; both propagate to the caller of createClient.
        SSLContext sc = SSLContext.getInstance("TLS");
        sc.init(null, trustAllCerts, new SecureRandom());

        Client client = ClientBuilder.newBuilder().sslContext(sc).hostnameVerifier(hv).connectTimeout(2, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS).register(EncodingFilter.class).register(GZipEncoder.class).build();

        return client;

    }

    /**
     * Releases the client's resources; requests sent through it afterwards fail.
     */
    public static void close(Client client) {
        client.close();
    }

    /**
     * Turns any non-2xx status into a WebApplicationException built from the response. The finally
     * block closes the response on both success and failure, which releases the connection even
     * though no body is read. Example: a 404 throws, while a 204 returns quietly.
     */
    private static void checkAndClose(Response response) {
        try {
            if (response.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
                throw new WebApplicationException(response);
            }
        } finally {
            response.close();
        }
    }

    public static StatusResponse status(Client client, String baseUrl) {
        WebTarget webTarget = client.target(baseUrl + "/status");
        Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON_TYPE);
        return invocationBuilder.get(StatusResponse.class);
    }

    /**
     * Uses the same pattern as status and deserializes the monitoring JSON into a CollectorModel.
     */
    public static CollectorModel monitoring(Client client, String baseUrl) {
        WebTarget webTarget = client.target(baseUrl + "/monitoring");
        Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON_TYPE);
        return invocationBuilder.get(CollectorModel.class);
    }

    /**
     * Posts the downtime as JSON; success is signalled only by checkAndClose returning without an
     * exception.
     */
    public static void downtime(Client client, String baseUrl, DowntimeQuery downtime) {
        WebTarget webTarget = client.target(baseUrl + "/downtime");
        Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON_TYPE);
        checkAndClose(invocationBuilder.post(Entity.entity(downtime, "application/json")));
    }

    /**
     * Posts to /deletedowntime; a non-2xx reply surfaces as a WebApplicationException from
     * checkAndClose.
     */
    public static void deleteDowntime(Client client, String baseUrl, DeleteDowntimeQuery downtime) {
        WebTarget webTarget = client.target(baseUrl + "/deletedowntime");
        Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON_TYPE);
        checkAndClose(invocationBuilder.post(Entity.entity(downtime, "application/json")));
    }

    /**
     * Follows the same contract as downtime for the acknowledge action.
     */
    public static void acknowledge(Client client, String baseUrl, AcknowledgeQuery acknowledge) {
        WebTarget webTarget = client.target(baseUrl + "/acknowledge");
        Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON_TYPE);
        checkAndClose(invocationBuilder.post(Entity.entity(acknowledge, "application/json")));
    }

    /**
     * Reads the reply body as an EventsResponse directly from the POST Response, with no
     * checkAndClose step.
     */
    public static EventsResponse events(Client client, String baseUrl, EventsQuery events) {
        WebTarget webTarget = client.target(baseUrl + "/events");
        Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON_TYPE);
        return invocationBuilder.post(Entity.entity(events, "application/json")).readEntity(EventsResponse.class);
    }

    /**
     * Works like events, posting a GraphsQuery and reading a GraphsResponse.
     */
    public static GraphsResponse graphs(Client client, String baseUrl, GraphsQuery graphs) {
        WebTarget webTarget = client.target(baseUrl + "/graphs");
        Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON_TYPE);
        return invocationBuilder.post(Entity.entity(graphs, "application/json")).readEntity(GraphsResponse.class);
    }

    public static void pushMultipleRawData(Client client, String baseUrl, MultipleRawDataModel data) {
        WebTarget webTarget = client.target(baseUrl).path("pushMultipleRawData");
        Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON_TYPE);
        checkAndClose(invocationBuilder.post(Entity.entity(data, "application/json")));
    }

    /**
     * Appends name as its own segment after pushImage and posts the raw bytes as
     * application/octet-stream, with octet-stream also requested in Accept. Example: name
     * "cam1.png" targets baseUrl/pushImage/cam1.png.
     */
    public static void pushImage(Client client, String baseUrl, String name, byte[] image) {
        WebTarget webTarget = client.target(baseUrl).path("pushImage").path(name);
        Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_OCTET_STREAM_TYPE);
        checkAndClose(invocationBuilder.post(Entity.entity(image, "application/octet-stream")));
    }


}
