package fr.fenvavio.com.socket;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * TLS client of an SSLServer. Reads and writes go through an SSLServerClient on the same socket,
 * so both ends speak the same line protocol. The timeout given to connect (ms, 0: none) bounds
 * the connection, the handshake and each read().
 */
public class SSLClient {

	private SSLSocket _socket = null;
	private SSLServerClient _client = null;

	/**
	 * Connects trusting the JVM's certificates (javax.net.ssl.trustStore, else the JDK's).
	 */
	public boolean connect(final String host, final int port, final int timeout) throws IOException, GeneralSecurityException {
		return connect(SSLContext.getDefault(), host, port, timeout, false, false);
	}

	/**
	 * Connects with the key pair and trusted certificates of the JKS keystore.
	 */
	public boolean connect(final String keystore, final String keystorePass, final String keyPass, final String host,
			final int port, final int timeout) throws IOException, GeneralSecurityException {
		return connect(keystore, keystorePass, keyPass, host, port, timeout, false, false);
	}

	public boolean connect(final String keystore, final String keystorePass, final String keyPass, final String host,
			final int port, final int timeout, final boolean compression) throws IOException, GeneralSecurityException {
		return connect(keystore, keystorePass, keyPass, host, port, timeout, compression, false);
	}

	/**
	 * @param compression compression at start
	 * @param keepAlive TCP keep-alive on the socket
	 */
	public boolean connect(final String keystore, final String keystorePass, final String keyPass, final String host,
			final int port, final int timeout, final boolean compression, final boolean keepAlive)
			throws IOException, GeneralSecurityException {
		return connect(SSLServer.createContext(keystore, keystorePass, keyPass), host, port, timeout, compression, keepAlive);
	}

	private boolean connect(final SSLContext context, final String host, final int port, final int timeout,
			final boolean compression, final boolean keepAlive) throws IOException {
		close();
		final SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket();
		try {
			socket.setKeepAlive(keepAlive);
			socket.connect(new InetSocketAddress(host, port), timeout);
			socket.setSoTimeout(timeout);
			socket.startHandshake();
			_client = new SSLServerClient(socket, timeout);
		} catch (final IOException e) {
			socket.close();
			throw e;
		}
		_client.enableCompression(compression);
		_socket = socket;
		return true;
	}

	public SSLSocket get_socket() {
		return _socket;
	}

	public String read() throws IOException {
		return _client.read();
	}

	public String read(final int timeout) throws IOException {
		return _client.read(timeout);
	}

	public void write(final String text) throws IOException {
		_client.write(text);
	}

	public void receiveFile(final File file, final long size) throws IOException {
		_client.receiveFile(file, size);
	}

	public void enableCompression(final boolean compression) {
		_client.enableCompression(compression);
	}

	public boolean isConnected() {
		return _socket != null && _socket.isConnected();
	}

	public boolean isClosed() {
		return _socket == null || _socket.isClosed();
	}

	public InetAddress getInetAddress() {
		return _socket.getInetAddress();
	}

	public int getPort() {
		return _socket.getPort();
	}

	public void close() {
		if (_client != null) {
			_client.close();
		}
	}
}
