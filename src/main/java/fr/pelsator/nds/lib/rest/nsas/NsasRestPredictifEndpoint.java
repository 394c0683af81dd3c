/*
 * Builds blocking JAX-RS GET requests against the predictif resource of a server and turns each
 * JSON reply into a boolean, a string, a string array or a bean array. Every method is static and
 * keeps no state. The caller supplies the Client and the base URL, and the endpoint constant forms
 * the first path segment, so hasPredictif resolves to baseUrl/predictif/hasPredictif. The typed
 * get(Class) variant is used throughout, so a non-success status surfaces as a
 * WebApplicationException rather than as a return value.
 */
package fr.pelsator.nds.lib.rest.nsas;

import fr.pelsator.nds.lib.predictif.models.ChannelBean;
import fr.pelsator.nds.lib.predictif.models.NonLinearProgramFieldTypeBean;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;

public class NsasRestPredictifEndpoint extends AbstractNsasRestClient {

    /*
    Static Attributes
     */
    private static final String endpoint = "predictif";

    /**
     * Reads the body as a Boolean and unboxes it on return, so a reply that reads as null throws
     * NullPointerException rather than yielding false.
     */
    public static boolean hasPredictif(Client client, String baseUrl) {
        WebTarget webTarget = client.target(baseUrl).path(endpoint).path("hasPredictif");
        Invocation.Builder invocationBuilder =
                webTarget.request(MediaType.APPLICATION_JSON_TYPE);
        return invocationBuilder.get(Boolean.class);
    }

    /**
     * Returns the raw body text unparsed even though JSON is requested, leaving any decoding of
     * the field list to the caller.
     */
    public static String getNonLinearProgramFields(Client client, String baseUrl) {
        WebTarget webTarget = client.target(baseUrl).path(endpoint).path("getNonLinearProgramFields");
        Invocation.Builder invocationBuilder =
                webTarget.request(MediaType.APPLICATION_JSON_TYPE);
        return invocationBuilder.get(String.class);
    }

    public static String[] getExistingPlaylistEventCategories(Client client, String baseUrl) {
        WebTarget webTarget = client.target(baseUrl).path(endpoint).path("getExistingPlaylistEventCategories");
        Invocation.Builder invocationBuilder =
                webTarget.request(MediaType.APPLICATION_JSON_TYPE);
        return invocationBuilder.get(String[].class);
    }

    public static String[] getExistingIndicatorIds(Client client, String baseUrl) {
        WebTarget webTarget = client.target(baseUrl).path(endpoint).path("getExistingIndicatorIds");
        Invocation.Builder invocationBuilder =
                webTarget.request(MediaType.APPLICATION_JSON_TYPE);
        return invocationBuilder.get(String[].class);
    }

    public static String[] getElementPositioningRuleListKeys(Client client, String baseUrl) {
        WebTarget webTarget = client.target(baseUrl).path(endpoint).path("getElementPositioningRuleListKeys");
        Invocation.Builder invocationBuilder =
                webTarget.request(MediaType.APPLICATION_JSON_TYPE);
        return invocationBuilder.get(String[].class);
    }

    /**
     * id is appended as a further path segment, e.g. id "main" gives
     * baseUrl/predictif/getExistingOutputStackIds/main; WebTarget.path keeps any slash in id as a
     * segment separator and rejects a null id with NullPointerException.
     */
    public static String[] getExistingOutputStackIds(Client client, String baseUrl, String id) {
        WebTarget webTarget = client.target(baseUrl).path(endpoint).path("getExistingOutputStackIds").path(id);
        Invocation.Builder invocationBuilder =
                webTarget.request(MediaType.APPLICATION_JSON_TYPE);
        return invocationBuilder.get(String[].class);
    }

    /**
     * The JSON array is bound directly to ChannelBean[] by the JSON provider registered on the
     * client; a body it cannot read raises a ProcessingException instead of returning.
     */
    public static ChannelBean[] getExistingNonLinearChannels(Client client, String baseUrl) {
        WebTarget webTarget = client.target(baseUrl).path(endpoint).path("getExistingNonLinearChannels");
        Invocation.Builder invocationBuilder =
                webTarget.request(MediaType.APPLICATION_JSON_TYPE);
        return invocationBuilder.get(ChannelBean[].class);
    }

    /**
     * Same pattern as getExistingNonLinearChannels, with the reply bound to
     * NonLinearProgramFieldTypeBean[].
     */
    public static NonLinearProgramFieldTypeBean[] getExistingNonLinearProgramFieldTypes(Client client, String baseUrl) {
        WebTarget webTarget = client.target(baseUrl).path(endpoint).path("getExistingNonLinearProgramFieldTypes");
        Invocation.Builder invocationBuilder =
                webTarget.request(MediaType.APPLICATION_JSON_TYPE);
        return invocationBuilder.get(NonLinearProgramFieldTypeBean[].class);
    }

    public static String[] getExistingNonLinearChannelCounters(Client client, String baseUrl) {
        WebTarget webTarget = client.target(baseUrl).path(endpoint).path("getExistingNonLinearChannelCounters");
        Invocation.Builder invocationBuilder =
                webTarget.request(MediaType.APPLICATION_JSON_TYPE);
        return invocationBuilder.get(String[].class);
    }

    public static String[] getExistingPlaylistChannels(Client client, String baseUrl) {
        WebTarget webTarget = client.target(baseUrl).path(endpoint).path("getExistingPlaylistChannels");
        Invocation.Builder invocationBuilder =
                webTarget.request(MediaType.APPLICATION_JSON_TYPE);
        return invocationBuilder.get(String[].class);
    }
}
