/*
 * Builds and closes the JAX-RS clients used by the NSAS endpoint classes, which extend this class
 * to reach createClient, close and the shared logger. A client made here carries HTTP basic
 * credentials, a TLS SSLContext, 5 second connect and read timeouts, and gzip support. Each
 * endpoint method takes such a client plus a base URL as arguments instead of keeping its own.
 */
package fr.pelsator.nds.lib.rest.nsas;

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
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;

import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;
import org.glassfish.jersey.client.filter.EncodingFilter;
import org.glassfish.jersey.message.GZipEncoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractNsasRestClient {

    /**
     * A single logger serves the whole hierarchy, so subclasses log under AbstractNsasRestClient's
     * name.
     */
    static protected final Logger _log = LoggerFactory.getLogger(AbstractNsasRestClient.class);

    public static Client createClient(String user, String password) throws NoSuchAlgorithmException, KeyManagementException {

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

        // Create a custom HostnameVerifier that trusts all hostnames
        HostnameVerifier hv = new HostnameVerifier() {

            @Override
            public boolean verify(String hostname, SSLSession session) {
                return true;
            }
        };

        // basic() uses preemptive mode, so the credentials are sent on every request instead of
        // waiting for a 401 challenge.
        HttpAuthenticationFeature auth = HttpAuthenticationFeature.basic(user, password);

        SSLContext sc = SSLContext.getInstance("TLS");
        sc.init(null, trustAllCerts, new SecureRandom());

        // Both timeouts are 5 seconds here, unlike the 2 second connect timeout in NcasRestClient.
        // EncodingFilter with GZipEncoder adds gzip to Accept-Encoding and decodes gzip replies.
        Client client = ClientBuilder.newBuilder().connectTimeout(5, TimeUnit.SECONDS).readTimeout(5,
                TimeUnit.SECONDS).register(auth).sslContext(sc).hostnameVerifier(hv).register(EncodingFilter.class).register(
                        GZipEncoder.class).build();

        return client;

    }

    /**
     * Releases the client; the endpoint methods cannot use it afterwards.
     */
    public static void close(Client client) {
        client.close();
    }

}
