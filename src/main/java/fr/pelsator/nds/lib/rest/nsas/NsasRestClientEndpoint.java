/*
 * Queries NSAS clients and sends them commands under baseUrl/client. Query methods GET maps keyed
 * by String, whose values are ClientStatusModel objects or lists of WirelessLANModel or
 * BleDeviceModel, and use GenericType so the value types survive erasure. Command methods put a
 * target id and any arguments in path segments, send a GET, log an error for any status other than
 * 200, close the response and return whether the status was exactly 200. Every method takes a
 * client from AbstractNsasRestClient.createClient.
 */
package fr.pelsator.nds.lib.rest.nsas;

import fr.fenvavio.common.BleDeviceModel;
import fr.fenvavio.common.WirelessLANModel;
import fr.pelsator.nds.lib.player.models.StatusModels.ClientStatusModel;

import java.util.List;
import java.util.Map;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class NsasRestClientEndpoint extends AbstractNsasRestClient {

    /**
     * Every method places this segment after baseUrl, e.g. baseUrl/client/getClientsStatus.
     */
    private static final String endpoint = "client";

    public static Map<String, ClientStatusModel> getClientsStatus(Client client, String baseUrl) {
        // Call the the NSAS public API
        WebTarget webTarget = client.target(baseUrl).path(endpoint).path("getClientsStatus");
        Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON_TYPE);
        // The anonymous GenericType subclass keeps Map<String, ClientStatusModel> at runtime,
        // which a plain Map.class would lose, so the values deserialize as ClientStatusModel and
        // not as untyped maps.
        GenericType<Map<String, ClientStatusModel>> type = new GenericType<Map<String, ClientStatusModel>>() {
        };

        // get(GenericType) throws a WebApplicationException subtype when the status is not 2xx.
        return invocationBuilder.get(type);

    }

    /**
     * Targets baseUrl/client/sendMacOsxUpdate/{id}/{filename}. Only 200 counts as success: a 204
     * also returns false and is logged as an error along with its reason phrase.
     */
    public static boolean sendMacOsxUpdate(Client client, String baseUrl, String id, String filename) {

        // Call the the NSAS public API
        WebTarget webTarget = client.target(baseUrl).path(endpoint).path("sendMacOsxUpdate").path(id).path(filename);
        Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON_TYPE);
        Response response = invocationBuilder.get();
        if (response.getStatus() != Response.Status.OK.getStatusCode()) {
            _log.error("Error {} : {}", response.getStatus(), response.getStatusInfo().getReasonPhrase());
        }

        int status = response.getStatus();
        // Closing releases the connection, because no body is read.
        response.close();
        return (status == Response.Status.OK.getStatusCode());
    }

    /**
     * Uses the same GET-and-check pattern as sendMacOsxUpdate, with id as the only extra segment.
     */
    public static boolean sendWhois(Client client, String baseUrl, String id) {

        // Call the the NSAS public API
        WebTarget webTarget = client.target(baseUrl).path(endpoint).path("sendWhois").path(id);
        Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON_TYPE);
        Response response = invocationBuilder.get();
        if (response.getStatus() != Response.Status.OK.getStatusCode()) {
            _log.error("Error {} : {}", response.getStatus(), response.getStatusInfo().getReasonPhrase());
        }

        int status = response.getStatus();
        response.close();
        return (status == Response.Status.OK.getStatusCode());
    }

    /**
     * Uses the same pattern, targeting sendLogout/{id}.
     */
    public static boolean sendLogout(Client client, String baseUrl, String id) {

        // Call the the NSAS public API
        WebTarget webTarget = client.target(baseUrl).path(endpoint).path("sendLogout").path(id);
        Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON_TYPE);
        Response response = invocationBuilder.get();
        if (response.getStatus() != Response.Status.OK.getStatusCode()) {
            _log.error("Error {} : {}", response.getStatus(), response.getStatusInfo().getReasonPhrase());
        }

        int status = response.getStatus();
        response.close();
        return (status == Response.Status.OK.getStatusCode());
    }

    public static Map<String, List<WirelessLANModel>> getClientsWirelessLAN(Client client, String baseUrl) {
        // Call the the NSAS public API
        WebTarget webTarget = client.target(baseUrl).path(endpoint).path("getClientsWirelessLAN");
        Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON_TYPE);
        // GenericType keeps the List<WirelessLANModel> value type, so each list deserializes into
        // WirelessLANModel objects.
        GenericType<Map<String, List<WirelessLANModel>>> type = new GenericType<Map<String, List<WirelessLANModel>>>() {
        };

        return invocationBuilder.get(type);
    }

    public static Map<String, List<BleDeviceModel>> getClientsBleDevice(Client client, String baseUrl) {
        // Call the the NSAS public API
        WebTarget webTarget = client.target(baseUrl).path(endpoint).path("getClientsBleDevice");
        Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON_TYPE);
        // Likewise keeps List<BleDeviceModel> as the map's value type.
        GenericType<Map<String, List<BleDeviceModel>>> type = new GenericType<Map<String, List<BleDeviceModel>>>() {
        };

        return invocationBuilder.get(type);

    }

    /**
     * The path puts display before view, although the parameters are ordered (view, display).
     * Example: id "p1", view 2 and display 0 target baseUrl/client/switchDeviceDisplayView/p1/0/2.
     */
    public static boolean switchDeviceDisplayView(Client client, String baseUrl, String id, int view, int display) {

        // Call the the NSAS public API
        WebTarget webTarget = client.target(baseUrl).path(endpoint).path("switchDeviceDisplayView").path(id).path(String.valueOf(
                display)).path(String.valueOf(view));
        Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON_TYPE);
        Response response = invocationBuilder.get();
        if (response.getStatus() != Response.Status.OK.getStatusCode()) {
            _log.error("Error {} : {}", response.getStatus(), response.getStatusInfo().getReasonPhrase());
        }

        int status = response.getStatus();
        response.close();
        return (status == Response.Status.OK.getStatusCode());
    }

    /**
     * active becomes the segment "true" or "false", e.g. baseUrl/client/blurViews/{uuid}/true; the
     * method returns true only on status 200.
     */
    public static boolean blurViews(Client client, String baseUrl, String uuid, boolean active) {

        // Call the the NSAS public API
        WebTarget webTarget = client.target(baseUrl).path(endpoint).path("blurViews").path(uuid).path(String.valueOf(active));
        Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON_TYPE);
        Response response = invocationBuilder.get();
        if (response.getStatus() != Response.Status.OK.getStatusCode()) {
            _log.error("Error {} : {}", response.getStatus(), response.getStatusInfo().getReasonPhrase());
        }

        int status = response.getStatus();
        response.close();
        return (status == Response.Status.OK.getStatusCode());
    }

}
