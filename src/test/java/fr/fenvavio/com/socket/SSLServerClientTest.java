package fr.fenvavio.com.socket;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.EOFException;
import java.io.File;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A player or collector (SSLClient) and the server (SSLServer / SSLServerClient) on loopback,
 * with a keystore made here by keytool.
 */
class SSLServerClientTest {

	@TempDir
	static Path dir;
	static String keystore;

	SSLServer server;
	SSLClient client = new SSLClient();
	SSLServerClient accepted;

	@BeforeAll
	static void makeKeystore() throws Exception {
		keystore = dir.resolve("server.keystore.jks").toString();
		Process p = new ProcessBuilder("keytool", "-genkeypair", "-alias", "nds", "-keyalg", "RSA", "-dname", "CN=localhost",
				"-validity", "2", "-storetype", "JKS", "-keystore", keystore, "-storepass", "secret", "-keypass", "secret")
				.inheritIO().start();
		assertEquals(0, p.waitFor());
	}

	@BeforeEach
	void connect() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// as NSAS starts it: accepted clients handed to a listener
		server = new SSLServer(port, 5000, keystore, "secret", "secret", true, false, false);
		BlockingQueue<Object> clients = new LinkedBlockingQueue<>();
		server.addAcceptListener(evt -> clients.add(evt.getNewValue()));
		server.start();
		client.connect(keystore, "secret", "secret", "127.0.0.1", port, 5000);
		accepted = (SSLServerClient) clients.poll(10, TimeUnit.SECONDS);
		assertNotNull(accepted);
	}

	@AfterEach
	void close() throws Exception {
		client.close();
		accepted.close();
		server.close();
	}

	@Test
	void linesTravelPlainOrCompressedAndATimeoutLosesNothing() throws Exception {
		// nothing sent yet: the short read of the player loop times out
		assertThrows(SocketTimeoutException.class, () -> accepted.read(50));

		// request written plain, as the collectors do, its final newline ending the line
		client.write("<nds type='request' request='status' compress='true'/>\n");
		assertEquals("<nds type='request' request='status' compress='true'/>", accepted.read());

		// reply compressed on both sides: one line even with newlines and accents inside
		accepted.enableCompression(true);
		client.enableCompression(true);
		accepted.write("<nds>\ttrue é\n</nds>");
		assertEquals("<nds>\ttrue é\n</nds>", client.read());

		// back to plain text, then the end of the stream: null for a read, the end of a polling loop
		accepted.enableCompression(false);
		client.enableCompression(false);
		client.write("SOT\";\"TYPE=ACK\";\"EOT");
		assertEquals("SOT\";\"TYPE=ACK\";\"EOT", accepted.read(1000));
		client.close();
		assertNull(accepted.read());
		assertThrows(EOFException.class, () -> accepted.read(50));
	}

	@Test
	void aFileFollowsItsAnnounceAndTheTextGoesOnAfterIt(@TempDir Path tmp) throws Exception {
		File image = tmp.resolve("image.png").toFile();
		byte[] content = new byte[200_000];
		for (int i = 0; i < content.length; i++) {
			content[i] = (byte) (i % 251 < 100 ? i : 0);
		}
		Files.write(image.toPath(), content);

		long deflated = accepted.getSizeDeflateFile(image.getPath());
		accepted.write("SOT\";\"TYPE=IMAGE\";\"SIZE=" + image.length() + "\";\"DEFLATESIZE=" + deflated + "\";\"EOT");
		accepted.sendFile(image);
		accepted.write("SOT\";\"TYPE=READY\";\"EOT");

		String announce = client.read();
		long size = Long.parseLong(announce.replaceAll(".*DEFLATESIZE=(\\d+).*", "$1"));
		File received = tmp.resolve("received.png").toFile();
		client.receiveFile(received, size);
		assertArrayEquals(content, Files.readAllBytes(received.toPath()));
		assertEquals("SOT\";\"TYPE=READY\";\"EOT", client.read());
	}
}
