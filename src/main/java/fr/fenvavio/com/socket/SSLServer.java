package fr.fenvavio.com.socket;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TLS server socket using a JKS keystore (its key pair identifies the server, its certificates
 * are the ones trusted). Either call accept() in a loop, or add accept listeners and start the
 * thread: each accepted client is then handed to the listeners as the new value of an "accept"
 * property change. The timeout (ms) bounds each accept and the TLS handshake, and is the read
 * timeout of the accepted clients.
 */
public class SSLServer extends Thread {

	private static final Logger _log = LoggerFactory.getLogger(SSLServer.class);

	private final SSLServerSocket _server;
	private final int _timeout;
	private final boolean _compression;
	private final PropertyChangeSupport _listeners = new PropertyChangeSupport(this);

	public SSLServer(final int port, final int timeout, final String keystore, final String keystorePass, final String keyPass,
			final boolean reuseAddress, final boolean compression) throws UnrecoverableKeyException, KeyManagementException,
			KeyStoreException, NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException {
		this(port, timeout, keystore, keystorePass, keyPass, reuseAddress, compression, false);
	}

	/**
	 * @param reuseAddress binds even if the port was just released
	 * @param compression compression of the accepted clients at start
	 * @param needClientAuth clients must show a certificate the keystore trusts
	 */
	public SSLServer(final int port, final int timeout, final String keystore, final String keystorePass, final String keyPass,
			final boolean reuseAddress, final boolean compression, final boolean needClientAuth) throws UnrecoverableKeyException,
			KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException, FileNotFoundException,
			IOException {
		super("SSLServer " + port);
		this._timeout = timeout;
		this._compression = compression;
		_server = (SSLServerSocket) createContext(keystore, keystorePass, keyPass).getServerSocketFactory().createServerSocket();
		try {
			_server.setReuseAddress(reuseAddress);
			_server.setNeedClientAuth(needClientAuth);
			_server.setSoTimeout(timeout);
			_server.bind(new InetSocketAddress(port));
		} catch (final IOException e) {
			_server.close();
			throw e;
		}
	}

	/**
	 * TLS context whose keys and trusted certificates come from the JKS keystore.
	 */
	static SSLContext createContext(final String keystore, final String keystorePass, final String keyPass)
			throws KeyStoreException, NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException,
			UnrecoverableKeyException, KeyManagementException {
		final KeyStore ks = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(keystore)) {
			ks.load(in, keystorePass == null ? null : keystorePass.toCharArray());
		}
		final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, (keyPass == null ? "" : keyPass).toCharArray());
		final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		final SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return ctx;
	}

	public void addAcceptListener(final PropertyChangeListener listener) {
		_listeners.addPropertyChangeListener("accept", listener);
	}

	/**
	 * Waits for the next client and completes its TLS handshake.
	 * @throws SocketTimeoutException when no client came within the timeout
	 */
	public SSLServerClient accept() throws IOException {
		final SSLSocket socket = (SSLSocket) _server.accept();
		try {
			socket.setSoTimeout(_timeout);
			socket.startHandshake();
			final SSLServerClient client = new SSLServerClient(socket, _timeout);
			client.enableCompression(_compression);
			return client;
		} catch (final IOException e) {
			socket.close();
			throw e;
		}
	}

	@Override
	public void run() {
		while (!_server.isClosed() && !isInterrupted()) {
			try {
				_listeners.firePropertyChange("accept", null, accept());
			} catch (final SocketTimeoutException e) {
				// no client yet
			} catch (final IOException e) {
				if (!_server.isClosed()) {
					_log.warn("Accept", e);
				}
			}
		}
	}

	public boolean isClosed() {
		return _server.isClosed();
	}

	public void close() throws IOException {
		_server.close();
	}
}
