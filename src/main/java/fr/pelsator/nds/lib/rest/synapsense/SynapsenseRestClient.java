/*
 * Builds a JAX-RS client that uses TLS, gzip encoding and a short connect timeout, then uses it to
 * fetch a PNG from a "liveimaging" endpoint under a base URL and decode it into an image. Callers
 * create the client once, pass it to getPng, and release it with close.
 */
package fr.pelsator.nds.lib.rest.synapsense;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericType;

import org.glassfish.jersey.client.filter.EncodingFilter;
import org.glassfish.jersey.message.GZipEncoder;

public class SynapsenseRestClient {

	/**
	 * Creates a client with gzip encoding and a 2 second connect timeout.
	 * 
	 * @return
	 * @throws NoSuchAlgorithmException 
	 * @throws KeyManagementException 
	 */
	public static Client createClient() throws NoSuchAlgorithmException, KeyManagementException {
		// Use the platform's default trust managers for certificate validation
		SSLContext sc;

		sc = SSLContext.getInstance("TLS");
	
		// Passing null for the key managers as well lets init fall back to provider defaults for
		// both.
		sc.init(null, null, new SecureRandom());
	
		
		Client c = ClientBuilder.newBuilder()
    			.sslContext(sc)
    			.connectTimeout(2, TimeUnit.SECONDS)
    			.register(EncodingFilter.class)
    			.register(GZipEncoder.class)
    			.build();
		return c;
	}

	public static void close(Client client) {
		client.close();
	}
	

	public static BufferedImage getPng(Client client, String baseUrl, String path, String contains) {
		// Both values are URL-encoded as query parameters, giving
		// baseUrl/liveimaging?path=...&contains=....
		WebTarget webTarget = client.target(baseUrl).path("liveimaging").queryParam("path", path).queryParam("contains", contains);
		Invocation.Builder invocationBuilder = webTarget.request("image/png");
		GenericType<byte[]> type = new GenericType<byte[]>() {
		};
		// A non-success HTTP status makes get throw before any decoding.
		byte[] imageData = invocationBuilder.get(type);
		ByteArrayInputStream input_stream = new ByteArrayInputStream(imageData);
		try {
			// ImageIO.read returns null when no reader recognizes the bytes, so null can mean an
			// unreadable body as well as a caught failure.
			return ImageIO.read(input_stream);
		}
		catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
