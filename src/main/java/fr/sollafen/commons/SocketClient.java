package fr.sollafen.commons;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/**
 * Line-based TCP client for the text protocols of the device clients. write sends one command line
 * and adds "\n" when the caller did not end the line itself; read returns one received line without
 * its terminator, "" for a blank line.
 */
public class SocketClient {

	private Socket _socket;
	private BufferedReader _reader;
	private OutputStream _writer;

	public void connect(String ip, int port, int timeout) throws IOException {
		_socket = new Socket();
		_socket.connect(new InetSocketAddress(ip, port), timeout);
		_reader = new BufferedReader(new InputStreamReader(_socket.getInputStream(), StandardCharsets.UTF_8));
		_writer = _socket.getOutputStream();
	}

	public synchronized void write(String line) throws IOException {
		if (_writer == null) throw new SocketException("Not connected");
		if (!line.endsWith("\n")) line += "\n";
		_writer.write(line.getBytes(StandardCharsets.UTF_8));
		_writer.flush();
	}

	/**
	 * Blocks until a whole line is there; throws when the peer has closed the connection.
	 */
	public String read() throws IOException {
		String line = _reader.readLine();
		if (line == null) throw new SocketException("Connection closed by " + _socket.getRemoteSocketAddress());
		return line;
	}

	public boolean isBufferEmpty() throws IOException {
		return !_reader.ready();
	}

	/**
	 * Throws when the socket is closed or the peer has closed the connection. Nothing is consumed:
	 * a waiting character is put back for the next read.
	 */
	public void checkSocket() throws IOException {
		if (_socket == null || _socket.isClosed()) throw new SocketException("Socket closed");
		if (_reader.ready()) return;
		_socket.setSoTimeout(1);
		try {
			_reader.mark(1);
			if (_reader.read() == -1) throw new SocketException("Connection closed by " + _socket.getRemoteSocketAddress());
			_reader.reset();
		} catch (SocketTimeoutException e) {
			// Nothing to read: the connection is still open
		} finally {
			if (!_socket.isClosed()) _socket.setSoTimeout(0);
		}
	}

	public void close() throws IOException {
		if (_socket != null) _socket.close();
	}
}
