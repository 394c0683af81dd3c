package stubs.devices;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for a HyperDeck disk recorder, for fr.sollafen.blackmagic.HyperDeskStudioMiniClient:
 * the text protocol on TCP 127.0.0.1 (port 9993 unless given). It greets with a 500 block, keeps a
 * deck (transport status, slot, clip list, timecode, video format), answers slot, device, transport
 * and clip queries with their blocks, runs record, stop, play, goto, preview and the two-step
 * format, and pushes 508 transport changes to the connections that asked for them with notify.
 *
 * Run: java -cp ... stubs.devices.HyperDeckStandIn [port]
 */
public class HyperDeckStandIn implements AutoCloseable {
	private static final Logger _log = LoggerFactory.getLogger(HyperDeckStandIn.class);
	private static final String CRLF = "\r\n";
	private static final String VIDEO_FORMAT = "1080i50";

	private final ServerSocket server;
	private final List<Connection> connections = new CopyOnWriteArrayList<>();
	private final Random random = new Random();

	// Deck state
	private final TreeMap<Integer, String> clips = new TreeMap<>(Map.of(1, "Opening.mov", 2, "Interview.mov"));
	private String status = "stopped";
	private int clipId = 1;
	private int speed = 0;
	private String timecode = "00:00:00:00";
	private String formatToken = null;

	private class Connection implements Runnable {
		final Socket socket;
		final Set<String> notify = new HashSet<>();

		Connection(Socket socket) {
			this.socket = socket;
		}

		synchronized void send(String text) throws IOException {
			OutputStream out = socket.getOutputStream();
			out.write(text.getBytes(StandardCharsets.UTF_8));
			out.flush();
		}

		@Override
		public void run() {
			try (Socket s = socket) {
				send(block("500 connection info:", "protocol version: 1.6", "model: stand-in deck"));
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
				String line;
				while ((line = in.readLine()) != null) {
					if (line.isBlank()) continue;
					if (line.trim().equalsIgnoreCase("quit")) break;
					send(answer(this, line.trim()));
				}
			} catch (IOException e) {
				_log.debug("Connection ended: {}", e.getMessage());
			}
			connections.remove(this);
		}
	}

	public HyperDeckStandIn(int port) throws IOException {
		server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public HyperDeckStandIn start() {
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Connection c = new Connection(server.accept());
					connections.add(c);
					new Thread(c, "hyperdeck-stand-in-client").start();
				} catch (IOException e) {
					if (!server.isClosed()) _log.error("HyperDeck stand-in", e);
				}
			}
		}, "hyperdeck-stand-in");
		t.start();
		_log.info("HyperDeck stand-in on tcp {}", server.getLocalSocketAddress());
		return this;
	}

	public synchronized List<String> getClips() {
		return new ArrayList<>(clips.values());
	}

	@Override
	public void close() throws IOException {
		server.close();
		for (Connection c : connections) c.socket.close();
	}

	private synchronized String answer(Connection c, String line) throws IOException {
		_log.debug("Command: {}", line);
		String[] cmd = line.split(":", 2);
		String name = cmd[0].trim().toLowerCase();
		String args = cmd.length > 1 ? cmd[1].trim() : "";
		switch (name) {
		case "notify":
			// "notify: transport: true"
			String[] n = args.split(":\\s*", 2);
			if (n.length == 2 && n[1].trim().equalsIgnoreCase("true")) c.notify.add(n[0].trim()); else c.notify.remove(n[0].trim());
			return "200 ok" + CRLF;
		case "slot info":
			return block("202 slot info:", "slot id: 1", "status: mounted", "volume name: Media",
					"recording time: 3600", "video format: " + VIDEO_FORMAT);
		case "device info":
			return block("204 device info:", "protocol version: 1.6", "model: stand-in deck", "slot count: 2");
		case "transport info":
			return block("208 transport info:", "status: " + status, "speed: " + speed, "slot id: 1",
					"clip id: " + (clips.isEmpty() ? "none" : clipId), "single clip: false", "display timecode: " + timecode,
					"timecode: " + timecode, "video format: " + VIDEO_FORMAT, "loop: false");
		case "clips get":
			List<String> lines = new ArrayList<>();
			lines.add("205 clips info:");
			lines.add("clip count: " + clips.size());
			clips.forEach((id, clip) -> lines.add(id + ": " + clip + " 00:00:00:00 00:00:10:00"));
			return block(lines.toArray(new String[0]));
		case "disk list":
			lines = new ArrayList<>();
			lines.add("206 disk list:");
			lines.add("slot id: 1");
			clips.forEach((id, clip) -> lines.add(id + ": " + clip + " QuickTimeProRes " + VIDEO_FORMAT + " 00:00:10:00"));
			return block(lines.toArray(new String[0]));
		case "record":
			// "record" or "record: name: take1"
			String clip = args.startsWith("name:") ? args.substring(5).trim() : String.format("Capture%04d", clips.size() + 1);
			clipId = clips.isEmpty() ? 1 : clips.lastKey() + 1;
			clips.put(clipId, clip + ".mov");
			return transport(c, "record", 100);
		case "stop":
			return transport(c, "stopped", 0);
		case "play":
			// "play: speed: 100", "play: loop: true speed: 100"
			int at = args.indexOf("speed:");
			return transport(c, "play", at < 0 ? 100 : Integer.parseInt(args.substring(at + 6).trim().split("\\s")[0]));
		case "preview":
			return transport(c, args.endsWith("true") ? "preview" : "stopped", 0);
		case "goto":
			if (args.startsWith("clip id:")) {
				String v = args.substring(8).trim();
				int id = v.startsWith("+") || v.startsWith("-") ? clipId + Integer.parseInt(v) : Integer.parseInt(v);
				if (!clips.containsKey(id)) return "109 out of range" + CRLF;
				clipId = id;
			} else if (args.startsWith("timecode:")) {
				timecode = args.substring(9).trim();
			} else if (args.startsWith("clip:")) {
				timecode = args.endsWith("end") ? "00:00:10:00" : "00:00:00:00";
			}
			return transport(c, status, speed);
		case "playrange set":
		case "playrange clear":
		case "configuration":
			return "200 ok" + CRLF;
		case "format":
			if (args.startsWith("prepare")) {
				formatToken = Integer.toHexString(0x1000 + random.nextInt(0xF000));
				return block("216 format ready:", formatToken);
			}
			if (args.startsWith("confirm:") && formatToken != null && args.substring(8).trim().equals(formatToken)) {
				formatToken = null;
				clips.clear();
				_log.info("Disk formatted");
				return "200 ok" + CRLF;
			}
			return "109 out of range" + CRLF;
		default:
			return "100 syntax error" + CRLF;
		}
	}

	/** Changes the transport, answers 200 and sends a 508 to every connection that asked for it. */
	private String transport(Connection c, String newStatus, int newSpeed) throws IOException {
		status = newStatus;
		speed = newSpeed;
		for (Connection other : connections) {
			if (other != c) other.send(notifyTransport(other));
		}
		return "200 ok" + CRLF + notifyTransport(c);
	}

	private String notifyTransport(Connection c) {
		if (!c.notify.contains("transport")) return "";
		return block("508 transport info:", "status: " + status, "speed: " + speed,
				"clip id: " + (clips.isEmpty() ? "none" : clipId), "timecode: " + timecode);
	}

	private static String block(String... lines) {
		StringBuilder sb = new StringBuilder();
		for (String l : lines) sb.append(l).append(CRLF);
		return sb.append(CRLF).toString();
	}

	public static void main(String[] args) throws IOException {
		new HyperDeckStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 9993).start();
	}
}
