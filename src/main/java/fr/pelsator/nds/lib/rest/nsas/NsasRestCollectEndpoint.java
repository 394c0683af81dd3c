/*
 * Exchanges collector data with NSAS under baseUrl/collect. Two GETs return String-keyed maps of
 * collector data or collector status. Two POSTs push raw data models as JSON and return the
 * Boolean reply body. Two more GETs pass a system's or a service's geographic position in request
 * headers and read a Boolean reply. Every method is static and stateless and takes a client from
 * createClient.
 */
package fr.pelsator.nds.lib.rest.nsas;

import fr.pelsator.nds.lib.commons.models.BasicRawDataModel;
import fr.pelsator.nds.lib.commons.models.MultipleRawDataModel;
import fr.pelsator.nds.lib.ncas.models.CollectorModel;
import fr.pelsator.nds.lib.player.models.StatusModels.CollectorStatusModel;

import java.util.Map;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;

public class NsasRestCollectEndpoint extends AbstractNsasRestClient {

    /**
     * Every URL here shares this segment, e.g. baseUrl/collect/pushBasicRawData.
     */
    private static final String endpoint = "collect";

    public static Map<String, CollectorModel> getCollectorsData(Client client, String baseUrl) {

        // Call the the NSAS public API
        WebTarget webTarget = client.target(baseUrl).path(endpoint).path("getCollectorsData");
        Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON_TYPE);
        // GenericType preserves the CollectorModel value type, so the map values are not left as
        // untyped maps.
        GenericType<Map<String, CollectorModel>> type = new GenericType<Map<String, CollectorModel>>() {
        };

        return invocationBuilder.get(type);

    }

    public static Map<String, CollectorStatusModel> getCollectorStatus(Client client, String baseUrl) {

        // Call the the NSAS public API
        WebTarget webTarget = client.target(baseUrl).path(endpoint).path("getCollectorStatus");
        Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON_TYPE);
        // Likewise preserves CollectorStatusModel as the value type.
        GenericType<Map<String, CollectorStatusModel>> type = new GenericType<Map<String, CollectorStatusModel>>() {
        };

        return invocationBuilder.get(type);

    }

    public static boolean pushMultipleRawData(Client client, String baseUrl, MultipleRawDataModel mrdm) {

        // Call the the NSAS public API
        WebTarget webTarget = client.target(baseUrl).path(endpoint).path("pushMultipleRawData");
        Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON_TYPE);
        // Sends mrdm as a JSON body and unboxes the reply body read as a Boolean, without a
        // separate status check.
        return invocationBuilder.post(Entity.entity(mrdm, MediaType.APPLICATION_JSON_TYPE))
                .readEntity(Boolean.class);
    }

    public static boolean pushBasicRawData(Client client, String baseUrl, BasicRawDataModel brdm) {

        // Call the the NSAS public API
        WebTarget webTarget = client.target(baseUrl).path(endpoint).path("pushBasicRawData");
        Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON_TYPE);
        // Works like pushMultipleRawData, for a single BasicRawDataModel.
        return invocationBuilder.post(Entity.entity(brdm, MediaType.APPLICATION_JSON_TYPE))
                .readEntity(Boolean.class);
    }

    public static boolean updateSystemGeoPosition(Client client, String baseUrl, String SourceID, String SystemID,
            Double latitude, Double longitude, Double elevation) {

        // Call the the NSAS public API
        WebTarget webTarget = client.target(baseUrl).path(endpoint).path("updateSystemGeoPosition");
        Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON_TYPE);
        // Positions go in headers, not in the URL or a body, and each Double is sent in its string
        // form, e.g. 48.85 gives the header latitude: 48.85. A null value removes that header
        // instead of sending an empty one. The builder returned by header() is not kept; the GET
        // below is sent from invocationBuilder.
        invocationBuilder.header("sourceId", SourceID).header("systemId", SystemID).header("latitude", latitude).header("longitude",
                longitude).header("elevation", elevation);
        // get(Boolean.class) throws a WebApplicationException subtype on a non-2xx status and
        // otherwise returns the unboxed reply.
        return invocationBuilder.get(Boolean.class);
    }

    public static boolean updateServiceGeoPosition(Client client, String baseUrl, String SourceID, String SystemID,
            String serviceID, Double latitude, Double longitude, Double elevation) {

        // Call the the NSAS public API
        WebTarget webTarget = client.target(baseUrl).path(endpoint).path("updateServiceGeoPosition");
        Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON_TYPE);
        // Sends the same headers as updateSystemGeoPosition, plus the service id under the header
        // name "id".
        invocationBuilder.header("sourceId", SourceID).header("systemId", SystemID).header("id", serviceID).header("latitude",
                latitude).header("longitude", longitude).header("elevation", elevation);
        return invocationBuilder.get(Boolean.class);
    }
}
