package org.apache.axis.client;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.axis.MessageContext;
import org.apache.axis.SimpleTargetedChain;
import org.apache.axis.components.net.BooleanHolder;
import org.apache.axis.configuration.SimpleProvider;
import org.apache.axis.transport.http.HTTPSender;
import org.apache.axis.transport.http.SocketHolder;

/**
 * Stand-in for the client SSL engine configuration of the third-party "axis-ssl" helper, which
 * Axis 1.4 does not ship: an Axis engine configuration whose https transport opens its TLS sockets
 * with the given key store (client certificate) and trust store.
 */
public class SSLClientAxisEngineConfig extends SimpleProvider {

	private String protocol = "TLS";
	private String algorithm = KeyManagerFactory.getDefaultAlgorithm();
	private String keyStore;
	private String keyStoreType = "JKS";
	private String keyStorePassword = "";
	private String trustStore;
	private String trustStoreType = "JKS";
	private String trustStorePassword = "";

	public SSLClientAxisEngineConfig() {
		deployTransport("http", new SimpleTargetedChain(new HTTPSender()));
		deployTransport("https", new SimpleTargetedChain(new SSLSender()));
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	public void setKeyStore(String keyStore) {
		this.keyStore = keyStore;
	}

	public void setKeyStoreType(String keyStoreType) {
		this.keyStoreType = keyStoreType;
	}

	public void setKeyStorePassword(String keyStorePassword) {
		this.keyStorePassword = keyStorePassword;
	}

	public void setTrustStore(String trustStore) {
		this.trustStore = trustStore;
	}

	public void setTrustStoreType(String trustStoreType) {
		this.trustStoreType = trustStoreType;
	}

	public void setTrustStorePassword(String trustStorePassword) {
		this.trustStorePassword = trustStorePassword;
	}

	private SSLContext createContext() throws Exception {
		KeyManagerFactory kmf = null;
		if (keyStore != null) {
			kmf = KeyManagerFactory.getInstance(algorithm);
			kmf.init(load(keyStore, keyStoreType, keyStorePassword), keyStorePassword.toCharArray());
		}
		TrustManagerFactory tmf = null;
		if (trustStore != null) {
			tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(load(trustStore, trustStoreType, trustStorePassword));
		}
		SSLContext context = SSLContext.getInstance(protocol);
		context.init(kmf == null ? null : kmf.getKeyManagers(), tmf == null ? null : tmf.getTrustManagers(), null);
		return context;
	}

	private static KeyStore load(String path, String type, String password) throws Exception {
		KeyStore ks = KeyStore.getInstance(type);
		try (InputStream in = new FileInputStream(path)) {
			ks.load(in, password.toCharArray());
		}
		return ks;
	}

	/** HTTP sender whose https sockets come from the configured stores */
	private class SSLSender extends HTTPSender {
		private static final long serialVersionUID = 1L;

		@Override
		protected void getSocket(SocketHolder sockHolder, MessageContext msgContext, String protocol, String host, int port, int timeout, StringBuffer otherHeaders, BooleanHolder useFullURL) throws Exception {
			if (!"https".equalsIgnoreCase(protocol)) {
				super.getSocket(sockHolder, msgContext, protocol, host, port, timeout, otherHeaders, useFullURL);
				return;
			}
			SSLSocket socket = (SSLSocket) createContext().getSocketFactory().createSocket();
			socket.connect(new InetSocketAddress(host, port < 0 ? 443 : port), timeout);
			if (timeout > 0) socket.setSoTimeout(timeout);
			socket.startHandshake();
			sockHolder.setSocket(socket);
		}
	}
}
