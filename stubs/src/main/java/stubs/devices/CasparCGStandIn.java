package stubs.devices;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for a CasparCG playout server, for fr.pelsator.com.CasparCG.AMCPClient: AMCP over TCP
 * 127.0.0.1 (port 5250 unless given), one command per CRLF line. It has one video channel and a
 * media library (the names given after the port, AMB and DEMO by default) and runs PLAY (a clip,
 * optionally LOOP, or resume), PAUSE and STOP on channel 1 (layer 10 unless given as "1-N"),
 * answering 202 &lt;CMD&gt; OK, 404 when the clip or nothing is loaded, 401 for another channel
 * and 400 ERROR for any other command.
 *
 * Run: java -cp ... stubs.devices.CasparCGStandIn [port [media...]]
 */
public class CasparCGStandIn implements AutoCloseable {
	private static final Logger _log = LoggerFactory.getLogger(CasparCGStandIn.class);
	private static final String CRLF = "\r\n";

	private final ServerSocket server;
	private final Set<String> media = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
	/** Layer "channel-layer" to what it holds: the clip name, with " LOOP" and " PAUSED" flags. */
	private final Map<String, String> layers = new ConcurrentHashMap<>();

	public CasparCGStandIn(int port, String... mediaNames) throws IOException {
		server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
		media.addAll(Arrays.asList(mediaNames.length > 0 ? mediaNames : new String[] {"AMB", "DEMO"}));
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** What channel 1, layer 10 holds, as "AMB LOOP", or null. */
	public String getLayer() {
		return layers.get("1-10");
	}

	public CasparCGStandIn start() {
		new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					new Thread(() -> serve(s), "casparcg-stand-in-client").start();
				} catch (IOException e) {
					if (!server.isClosed()) _log.error("CasparCG stand-in", e);
				}
			}
		}, "casparcg-stand-in").start();
		_log.info("CasparCG stand-in on tcp {} with media {}", server.getLocalSocketAddress(), media);
		return this;
	}

	@Override
	public void close() throws IOException {
		server.close();
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			OutputStream out = s.getOutputStream();
			String line;
			while ((line = in.readLine()) != null) {
				if (line.isBlank()) continue;
				String reply = answer(line.trim());
				_log.info("{} -> {}", line.trim(), reply);
				out.write((reply + CRLF).getBytes(StandardCharsets.UTF_8));
				out.flush();
			}
		} catch (IOException e) {
			_log.debug("Connection ended: {}", e.getMessage());
		}
	}

	private synchronized String answer(String line) {
		String[] words = line.split("\\s+");
		String cmd = words[0].toUpperCase();
		if (!cmd.equals("PLAY") && !cmd.equals("PAUSE") && !cmd.equals("STOP")) return "400 ERROR";
		if (words.length < 2 || !words[1].matches("1(-\\d+)?")) return "401 " + cmd + " ERROR";
		String layer = words[1].contains("-") ? words[1] : words[1] + "-10";
		String held = layers.get(layer);
		switch (cmd) {
		case "PLAY":
			if (words.length > 2) {
				if (!media.contains(words[2])) return "404 PLAY FAILED";
				boolean loop = Arrays.stream(words).anyMatch(w -> w.equalsIgnoreCase("LOOP"));
				layers.put(layer, words[2].toUpperCase() + (loop ? " LOOP" : ""));
			} else {
				if (held == null) return "404 PLAY FAILED";
				layers.put(layer, held.replace(" PAUSED", ""));
			}
			return "202 PLAY OK";
		case "PAUSE":
			if (held == null) return "404 PAUSE FAILED";
			if (!held.endsWith(" PAUSED")) layers.put(layer, held + " PAUSED");
			return "202 PAUSE OK";
		default:
			layers.remove(layer);
			return "202 STOP OK";
		}
	}

	public static void main(String[] args) throws IOException {
		new CasparCGStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 5250,
				args.length > 1 ? Arrays.copyOfRange(args, 1, args.length) : new String[0]).start();
	}
}
