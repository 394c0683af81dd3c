/*
 * Posts text messages to the NSAS broadcast resource, one method per message kind. Each method
 * builds baseUrl/broadcast/<kind> and returns the server's reply read as a Boolean. The message
 * string travels twice, as a "message" header and as the JSON request body, and application/json
 * is used for both Accept and content type.
 */
package fr.pelsator.nds.lib.rest.nsas;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;

public class NsasRestBroadcastEndpoint extends AbstractNsasRestClient {

    /**
     * This first path segment is shared by every method here; the method's own segment follows it.
     */
    private static final String endpoint = "broadcast";

    public static boolean postNewsSignalMessage(Client client, String baseUrl, String message) {

        // Call the the NSAS public API
        WebTarget webTarget = client.target(baseUrl).path(endpoint).path("postNewsSignalMessage");
        Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON_TYPE).header("message",
                message);
        return invocationBuilder.post(Entity.entity(message, MediaType.APPLICATION_JSON_TYPE))
                .readEntity(Boolean.class);
    }

    /**
     * Uses the same request shape as postNewsSignalMessage, sent to the postAsrunMessage segment.
     */
    public static boolean postAsrunMessage(Client client, String baseUrl, String message) {

        // Call the the NSAS public API
        WebTarget webTarget = client.target(baseUrl).path(endpoint).path("postAsrunMessage");
        Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON_TYPE).header("message",
                message);
        return invocationBuilder.post(Entity.entity(message, MediaType.APPLICATION_JSON_TYPE))
                .readEntity(Boolean.class);
    }

    /**
     * Uses the same request shape, sent to the postAirspeedFileSizeUpdateMessage segment.
     */
    public static boolean postAirspeedFileSizeUpdateMessage(Client client, String baseUrl, String message) {

        // Call the the NSAS public API
        WebTarget webTarget = client.target(baseUrl).path(endpoint).path("postAirspeedFileSizeUpdateMessage");
        Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON_TYPE).header("message",
                message);
        return invocationBuilder.post(Entity.entity(message, MediaType.APPLICATION_JSON_TYPE))
                .readEntity(Boolean.class);
    }

    /**
     * Uses the same request shape, sent to the postCurrentConductorData segment.
     */
    public static boolean postCurrentConductorData(Client client, String baseUrl, String message) {

        // Call the the NSAS public API
        WebTarget webTarget = client.target(baseUrl).path(endpoint).path("postCurrentConductorData");
        Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON_TYPE).header("message",
                message);
        return invocationBuilder.post(Entity.entity(message, MediaType.APPLICATION_JSON_TYPE))
                .readEntity(Boolean.class);
    }
}
