/*
 * Drives the view resource: it reads the view status and the image and sound lists as text,
 * fetches, uploads and deletes image and sound files, and reloads or restarts a view by number. In
 * every get, import and delete call here, the file path travels in a request header rather than in
 * the URL, while view numbers are appended as path segments. Each method is static and stateless
 * and takes the Client and base URL from the caller.
 */
package fr.pelsator.nds.lib.rest.nsas;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class NsasRestViewEndpoint extends AbstractNsasRestClient {

    /*
    Static Attributes
     */
    private static final String endpoint = "view";

    /**
     * JSON is requested, but the body is returned as an unparsed string.
     */
    public static String getXmlViewStatus(Client client, String baseUrl) {
        WebTarget webTarget = client.target(baseUrl).path(endpoint).path("getXmlViewStatus");
        Invocation.Builder invocationBuilder =
                webTarget.request(MediaType.APPLICATION_JSON_TYPE);
        return invocationBuilder.get(String.class);
    }

    public static String getXmlImageList(Client client, String baseUrl) {
        WebTarget webTarget = client.target(baseUrl).path(endpoint).path("getXmlImageList");
        Invocation.Builder invocationBuilder =
                webTarget.request(MediaType.APPLICATION_JSON_TYPE);

        return invocationBuilder.get(String.class);
    }

    public static String getXmlSoundList(Client client, String baseUrl) {
        WebTarget webTarget = client.target(baseUrl).path(endpoint).path("getXmlSoundList");
        Invocation.Builder invocationBuilder =
                webTarget.request(MediaType.APPLICATION_JSON_TYPE);
        return invocationBuilder.get(String.class);
    }

    public static byte[] getSounds(Client client, String baseUrl, String soundPath) {
        WebTarget webTarget = client.target(baseUrl).path(endpoint).path("getSounds");
        Invocation.Builder invocationBuilder =
                webTarget.request(MediaType.APPLICATION_OCTET_STREAM_TYPE);
        // The sound path travels in a soundPath header rather than in the URL, and the reply body
        // is returned as raw bytes.
        invocationBuilder.header("soundPath", soundPath);
        return invocationBuilder.get(byte[].class);
    }

    public static byte[] getImage(Client client, String baseUrl, String imagePath) {
        WebTarget webTarget = client.target(baseUrl).path(endpoint).path("getImage");
        Invocation.Builder invocationBuilder =
                webTarget.request(MediaType.APPLICATION_OCTET_STREAM_TYPE);
        invocationBuilder.header("imagePath", imagePath);
        return invocationBuilder.get(byte[].class);
    }

    public static boolean reloadView(Client client, String baseUrl, int viewId) {
        // viewId is converted to decimal text as the last segment, so viewId 3 calls
        // baseUrl/view/reloadView/3; the Boolean reply is unboxed, so a null reading throws
        // NullPointerException.
        WebTarget webTarget = client.target(baseUrl).path(endpoint).path("reloadView").path(Integer.toString(viewId));
        Invocation.Builder invocationBuilder =
                webTarget.request(MediaType.APPLICATION_JSON_TYPE);
        return invocationBuilder.get(Boolean.class);
    }

    public static boolean restartView(Client client, String baseUrl, int viewId) {
        WebTarget webTarget = client.target(baseUrl).path(endpoint).path("restartView").path(Integer.toString(viewId));
        Invocation.Builder invocationBuilder =
                webTarget.request(MediaType.APPLICATION_JSON_TYPE);
        return invocationBuilder.get(Boolean.class);
    }

    /**
     * Returns the Response unread and unclosed, so the caller owns it and must check its status
     * and close it; no exception is thrown for an error status.
     */
    public static Response deleteImage(Client client, String baseUrl, String imagePath) {
        WebTarget webTarget = client.target(baseUrl).path(endpoint).path("deleteImage");
        Invocation.Builder invocationBuilder =
                webTarget.request(MediaType.APPLICATION_JSON_TYPE);
        // The header here is named path, whereas getImage and importImage send the image path
        // under imagePath.
        invocationBuilder.header("path", imagePath);
        return invocationBuilder.delete();
    }

    /**
     * Same contract as deleteImage, but the path travels in the soundPath header.
     */
    public static Response deleteSound(Client client, String baseUrl, String soundPath) {
        WebTarget webTarget = client.target(baseUrl).path(endpoint).path("deleteSound");
        Invocation.Builder invocationBuilder =
                webTarget.request(MediaType.APPLICATION_JSON_TYPE);
        invocationBuilder.header("soundPath", soundPath);
        return invocationBuilder.delete();
    }

    public static void importImage(Client client, String baseUrl, String imagePath, byte[] image) {
        WebTarget webTarget = client.target(baseUrl).path(endpoint).path("importImage");
        Invocation.Builder invocationBuilder =
                webTarget.request(MediaType.APPLICATION_JSON_TYPE);
        invocationBuilder.header("imagePath", imagePath);
        // The image bytes go as an octet-stream body and the Response is closed at once, so its
        // status is not examined and an error reply raises no exception.
        invocationBuilder.post(Entity.entity(image, "application/octet-stream")).close();
    }

    public static void importSound(Client client, String baseUrl, String soundPath, byte[] sound) {
        WebTarget webTarget = client.target(baseUrl).path(endpoint).path("importSound");
        Invocation.Builder invocationBuilder =
                webTarget.request(MediaType.APPLICATION_JSON_TYPE);
        invocationBuilder.header("soundPath", soundPath);
        invocationBuilder.post(Entity.entity(sound, "application/octet-stream")).close();
    }

}
