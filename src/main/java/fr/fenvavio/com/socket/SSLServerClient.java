package fr.fenvavio.com.socket;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import fr.fenvavio.common.ZipUtils;

import javax.net.ssl.SSLSocket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One end of a connection, on the server side as accepted by SSLServer, or wrapping the socket
 * of an SSLClient. The text protocol is one message per line (UTF-8, ended by '\n'). With
 * compression enabled, a message travels as the Base64 text of its deflated bytes, still one
 * line; the setting applies to each write and read from the moment it is changed, so both ends
 * switch it around the same message. Objects are written as one Base64 line of their Java
 * serialisation (deflated first with compression). A file is sent as its deflated bytes, whose
 * count getSizeDeflateFile gives beforehand, right after a text line announcing it.
 */
public class SSLServerClient {

	private static final Logger _log = LoggerFactory.getLogger(SSLServerClient.class);

	private final Socket _socket;
	private final int _timeout;
	private final InputStream _in;
	private final OutputStream _out;
	/** Bytes of the line being read, kept when a read times out in the middle of a line. */
	private final ByteArrayOutputStream _line = new ByteArrayOutputStream();
	private final ReentrantLock _lock = new ReentrantLock();
	private volatile boolean _compression = false;

	/**
	 * @param timeout read timeout of read(), in ms (0: none)
	 */
	public SSLServerClient(final Socket socket, final int timeout) throws IOException {
		this._socket = socket;
		this._timeout = timeout;
		socket.setSoTimeout(timeout);
		this._in = new BufferedInputStream(socket.getInputStream());
		this._out = new BufferedOutputStream(socket.getOutputStream());
	}

	public void enableCompression(final boolean compression) {
		this._compression = compression;
	}

	/**
	 * The next message, waiting at most the timeout given to the constructor.
	 * @return the message, null at the end of the stream
	 * @throws java.net.SocketTimeoutException when no full message came in time
	 */
	public String read() throws IOException {
		return readLine(_timeout);
	}

	/**
	 * The next message, waiting at most timeout ms (0: no limit), as polled by the session
	 * loops.
	 * @throws java.net.SocketTimeoutException when no full message came in time
	 * @throws EOFException at the end of the stream, so that the loop ends
	 */
	public String read(final int timeout) throws IOException {
		final String line = readLine(timeout);
		if (line == null) {
			throw new EOFException("Connection closed by " + getClientIP());
		}
		return line;
	}

	private String readLine(final int timeout) throws IOException {
		_socket.setSoTimeout(timeout);
		try {
			int b;
			while ((b = _in.read()) != -1) {
				if (b == '\n') {
					final byte[] bytes = _line.toByteArray();
					_line.reset();
					final int len = bytes.length > 0 && bytes[bytes.length - 1] == '\r' ? bytes.length - 1 : bytes.length;
					if (_compression) {
						return new String(inflate(Base64.getDecoder().decode(new String(bytes, 0, len, StandardCharsets.US_ASCII))),
								StandardCharsets.UTF_8);
					}
					return new String(bytes, 0, len, StandardCharsets.UTF_8);
				}
				_line.write(b);
			}
			return null;
		} finally {
			_socket.setSoTimeout(_timeout);
		}
	}

	/**
	 * Sends the text as one message; a final '\n' in the text ends the line instead of an added one.
	 */
	public synchronized void write(final String text) throws IOException {
		final String line = text.endsWith("\n") ? text.substring(0, text.length() - 1) : text;
		final byte[] data = line.getBytes(StandardCharsets.UTF_8);
		writeLine(_compression ? Base64.getEncoder().encode(ZipUtils.deflate(data)) : data);
	}

	/**
	 * Sends a serializable object as one message.
	 */
	public synchronized void write(final Object object) throws IOException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream oos = new ObjectOutputStream(bytes)) {
			oos.writeObject(object);
		}
		writeLine(Base64.getEncoder().encode(_compression ? ZipUtils.deflate(bytes.toByteArray()) : bytes.toByteArray()));
	}

	private void writeLine(final byte[] data) throws IOException {
		_out.write(data);
		_out.write('\n');
		_out.flush();
	}

	/**
	 * Sends the file's deflated bytes (getSizeDeflateFile of them).
	 */
	public synchronized void sendFile(final File file) throws IOException {
		final Deflater deflater = new Deflater();
		final DeflaterOutputStream dos = new DeflaterOutputStream(_out, deflater);
		try {
			try (InputStream in = new FileInputStream(file)) {
				in.transferTo(dos);
			}
			dos.finish();
			_out.flush();
		} finally {
			deflater.end();
		}
	}

	/**
	 * Number of bytes sendFile sends for this file.
	 */
	public long getSizeDeflateFile(final String path) throws IOException {
		final long[] count = { 0 };
		final OutputStream counter = new OutputStream() {
			@Override
			public void write(final int b) {
				count[0]++;
			}

			@Override
			public void write(final byte[] b, final int off, final int len) {
				count[0] += len;
			}
		};
		try (InputStream in = new FileInputStream(path); DeflaterOutputStream dos = new DeflaterOutputStream(counter)) {
			in.transferTo(dos);
		}
		return count[0];
	}

	/**
	 * Receives a file sent by sendFile: reads its size deflated bytes and writes them inflated
	 * to file.
	 */
	public void receiveFile(final File file, final long size) throws IOException {
		final byte[] data = _in.readNBytes((int) size);
		if (data.length < size) {
			throw new IOException("Connection closed during the transfer of " + file.getName());
		}
		try (InputStream in = new InflaterInputStream(new ByteArrayInputStream(data)); OutputStream out = new FileOutputStream(file)) {
			in.transferTo(out);
		}
	}

	/**
	 * True when no received byte waits to be read.
	 */
	public boolean isBufferEmpty() {
		try {
			return _line.size() == 0 && _in.available() == 0;
		} catch (final IOException e) {
			return true;
		}
	}

	public void lock() {
		_lock.lock();
	}

	public void unlock() {
		_lock.unlock();
	}

	public String getClientIP() {
		return _socket.getInetAddress().getHostAddress();
	}

	public String[] getEnabledCipherSuites() {
		return _socket instanceof SSLSocket ? new String[] { ((SSLSocket) _socket).getSession().getCipherSuite() } : new String[0];
	}

	/**
	 * Closes at once: without a read timeout the TLS layer does not wait for the peer's answer.
	 */
	public void close() {
		if (_socket.isClosed()) {
			return;
		}
		try {
			_socket.setSoTimeout(0);
			_socket.close();
		} catch (final IOException e) {
			_log.debug("Close", e);
		}
	}

	private static byte[] inflate(final byte[] data) throws IOException {
		try (InputStream in = new InflaterInputStream(new ByteArrayInputStream(data))) {
			return in.readAllBytes();
		}
	}
}
