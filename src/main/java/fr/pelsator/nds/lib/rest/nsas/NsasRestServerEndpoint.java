/*
 * Wraps the server calls for the UUID, licence, running state, uptime, configuration, locale and
 * update files, plus two collector queries, each as a static method over a caller-supplied JAX-RS
 * Client. Reads use typed get or post calls, which throw WebApplicationException on a non-success
 * status. reload, importLicence and deleteUpdate instead take an untyped Response and close it at
 * once without inspecting its status. Binary payloads travel as byte arrays with the
 * application/octet-stream media type, and XML documents come back as plain strings. The two
 * map-returning calls rely on GenericType to keep their generic types for the JSON reader.
 */
package fr.pelsator.nds.lib.rest.nsas;

import fr.pelsator.nds.lib.ncas.models.CollectorModel;
import fr.pelsator.nds.lib.player.models.StatusModels.CollectorStatusModel;

import java.util.Locale;
import java.util.Map;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;

/**
 * These are stateless static wrappers for the "server" resource. Each call targets
 * baseUrl/server/<operation> (the collector data and status: baseUrl/collect/<operation>) and
 * blocks until the body is read.
 */
public class NsasRestServerEndpoint extends AbstractNsasRestClient {

    /*
    Static Attributes
     */
    private static final String endpoint = "server";

    public static String getUUID(Client client, String baseUrl) {
        WebTarget webTarget = client.target(baseUrl).path(endpoint).path("getUUID");
        Invocation.Builder invocationBuilder =
                webTarget.request(MediaType.APPLICATION_JSON_TYPE);
        return invocationBuilder.get(String.class);
    }

    public static String getLicenceToken(Client client, String baseUrl) {
        WebTarget webTarget = client.target(baseUrl).path(endpoint).path("getLicenceToken");
        Invocation.Builder invocationBuilder =
                webTarget.request(MediaType.APPLICATION_JSON_TYPE);
        return invocationBuilder.get(String.class);
    }

    /**
     * Asks for application/octet-stream so the licence arrives as raw bytes rather than as JSON.
     */
    public static byte[] getLicence(Client client, String baseUrl) {
        WebTarget webTarget = client.target(baseUrl).path(endpoint).path("getLicence");
        Invocation.Builder invocationBuilder =
                webTarget.request(MediaType.APPLICATION_OCTET_STREAM_TYPE);
        return invocationBuilder.get(byte[].class);
    }

    /**
     * The licence bytes are sent as an octet-stream body; the returned Response is closed straight
     * away to release its connection, and its status is not checked, so an error reply raises no
     * exception here.
     */
    public static void importLicence(Client client, String baseUrl, byte[] licence) {
        WebTarget webTarget = client.target(baseUrl).path(endpoint).path("importLicence");
        Invocation.Builder invocationBuilder =
                webTarget.request(MediaType.APPLICATION_JSON_TYPE);
        invocationBuilder.post(Entity.entity(licence, "application/octet-stream")).close();
    }

    public static void reload(Client client, String baseUrl) {
        WebTarget webTarget = client.target(baseUrl).path(endpoint).path("reload");
        Invocation.Builder invocationBuilder =
                webTarget.request(MediaType.APPLICATION_JSON_TYPE);
        // The untyped get() hands back the Response without throwing on an error status; closing
        // it frees the connection, since no body is needed.
        invocationBuilder.get().close();
    }

    public static boolean getRunningStatus(Client client, String baseUrl) {
        WebTarget webTarget = client.target(baseUrl).path(endpoint).path("getRunningStatus");
        Invocation.Builder invocationBuilder =
                webTarget.request(MediaType.APPLICATION_JSON_TYPE);
        return invocationBuilder.get(Boolean.class);
    }

    /**
     * The Long body is unboxed on return, so a reply that reads as null throws
     * NullPointerException.
     */
    public static long getUptime(Client client, String baseUrl) {
        WebTarget webTarget = client.target(baseUrl).path(endpoint).path("getUptime");
        Invocation.Builder invocationBuilder =
                webTarget.request(MediaType.APPLICATION_JSON_TYPE);
        return invocationBuilder.get(Long.class);
    }

    public static String getXmlNasConfiguration(Client client, String baseUrl) {
        WebTarget webTarget = client.target(baseUrl).path(endpoint).path("getXmlNasConfiguration");
        Invocation.Builder invocationBuilder =
                webTarget.request(MediaType.APPLICATION_XML_TYPE);
        return invocationBuilder.get(String.class);
    }

    public static String getXmlDeviceInfo(Client client, String baseUrl) {
        WebTarget webTarget = client.target(baseUrl).path(endpoint).path("getXmlDeviceInfo");
        Invocation.Builder invocationBuilder =
                webTarget.request(MediaType.APPLICATION_XML_TYPE);
        return invocationBuilder.get(String.class);
    }

    /**
     * The Locale is built from the JSON reply by the registered provider; if no provider can
     * produce a Locale, the read fails with a ProcessingException.
     */
    public static Locale getlocale(Client client, String baseUrl) {
        WebTarget webTarget = client.target(baseUrl).path(endpoint).path("getlocale");
        Invocation.Builder invocationBuilder =
                webTarget.request(MediaType.APPLICATION_JSON_TYPE);
        return invocationBuilder.get(Locale.class);
    }

    public static String getXmlUpdateList(Client client, String baseUrl) {
        WebTarget webTarget = client.target(baseUrl).path(endpoint).path("getXmlUpdateList");
        Invocation.Builder invocationBuilder =
                webTarget.request(MediaType.APPLICATION_XML_TYPE);
        return invocationBuilder.get(String.class);
    }

    public static void deleteUpdate(Client client, String baseUrl, String updatePath) {
        // updatePath becomes trailing path segments with its slashes kept as separators, so
        // "dir/pkg.zip" targets baseUrl/server/deleteUpdate/dir/pkg.zip.
        WebTarget webTarget = client.target(baseUrl).path(endpoint).path("deleteUpdate").path(updatePath);
        Invocation.Builder invocationBuilder =
                webTarget.request(MediaType.APPLICATION_JSON_TYPE);
        invocationBuilder.delete().close();
    }

    public static void importUpdate(Client client, String baseUrl, String updatePath, byte[] update) {
        WebTarget webTarget = client.target(baseUrl).path(endpoint).path("importUpdate").path(updatePath);
        Invocation.Builder invocationBuilder =
                webTarget.request(MediaType.APPLICATION_JSON_TYPE);
        // Unlike importLicence, the typed post reads the reply as a String and discards it, so a
        // non-success status throws WebApplicationException here instead of being ignored.
        invocationBuilder.post(Entity.entity(update, "application/octet-stream"), String.class);
    }

    public static Map<String, CollectorModel> getCollectorsData(Client client, String baseUrl) {
        WebTarget webTarget = client.target(baseUrl).path("collect").path("getCollectorsData");
        Invocation.Builder invocationBuilder =
                webTarget.request(MediaType.APPLICATION_JSON_TYPE);
        // The anonymous GenericType subclass records Map<String, CollectorModel> at runtime, which
        // a plain Map.class would lose to erasure, letting the JSON reader build CollectorModel
        // values instead of untyped maps.
        GenericType<Map<String, CollectorModel>> type =
                new GenericType<Map<String, CollectorModel>>() {
                };
        return invocationBuilder.get(type);
    }

    public static Map<String, CollectorStatusModel> getCollectorStatus(Client client, String baseUrl) {
        WebTarget webTarget = client.target(baseUrl).path("collect").path("getCollectorStatus");
        Invocation.Builder invocationBuilder =
                webTarget.request(MediaType.APPLICATION_JSON_TYPE);
        // Uses the same type capture as getCollectorsData, here typing the map values as
        // CollectorStatusModel.
        GenericType<Map<String, CollectorStatusModel>> type =
                new GenericType<Map<String, CollectorStatusModel>>() {
                };
        return invocationBuilder.get(type);
    }
}
