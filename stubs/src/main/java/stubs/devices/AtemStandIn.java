package stubs.devices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for an ATEM video switcher, for fr.sollafen.blackmagic.BMDClient: UDP on 127.0.0.1 (port
 * 9910 unless given). It answers the hello with a connect packet, takes the client's ack, sends its
 * state under a new session id (version, product, input names, program/preview, aux, transition,
 * media locks, one macro) then an empty packet for "init done", acks every client packet, sends a
 * keep-alive each second and applies the commands it gets to its state, sending back the state
 * commands a switcher sends. Still uploads (FTSD, FTDa, FTFD) are asked for in chunks and checked
 * against their MD5. Every command received is kept by name for the tests.
 *
 * Run: java -cp ... stubs.devices.AtemStandIn [port]
 */
public class AtemStandIn implements AutoCloseable {
	private static final Logger _log = LoggerFactory.getLogger(AtemStandIn.class);

	static final int ACK_REQUESTED = 0x01, CONNECT = 0x02, RESEND = 0x04, ACK = 0x10;
	static final int CHUNKS_PER_REQUEST = 20;

	private final DatagramSocket socket;
	private final ScheduledExecutorService keepAlive = Executors.newSingleThreadScheduledExecutor();
	private final Map<SocketAddress, Session> sessions = new ConcurrentHashMap<>();
	private final Map<String, byte[]> received = new ConcurrentHashMap<>();
	private int nextSessionId = 0x8001;
	private volatile boolean running = true;

	// Switcher state
	private final Map<Integer, Integer> program = new ConcurrentHashMap<>(Map.of(0, 1));
	private final Map<Integer, Integer> preview = new ConcurrentHashMap<>(Map.of(0, 2));
	private final Map<Integer, Integer> aux = new ConcurrentHashMap<>(Map.of(0, 1));
	private final Map<Integer, Boolean> locks = new ConcurrentHashMap<>(Map.of(0, false, 1, false));
	private final Map<String, String> stills = new ConcurrentHashMap<>();
	private int transitionStyle = 0, nextTransition = 1;
	private boolean fadeToBlack = false;

	private class Session {
		final SocketAddress address;
		int id;
		boolean ready = false;
		int lastLocalId = 0, lastRemoteId = 0;
		long lastSeen = System.currentTimeMillis();
		final Map<Integer, byte[]> unacked = new ConcurrentHashMap<>();
		final Map<Integer, Transfer> transfers = new ConcurrentHashMap<>();
		final Set<Integer> locksHeld = ConcurrentHashMap.newKeySet();

		Session(SocketAddress address, int id) {
			this.address = address;
			this.id = id;
		}
	}

	private static class Transfer {
		int id, store, index, size, asked;
		String name;
		byte[] md5;
		final ByteArrayOutputStream data = new ByteArrayOutputStream();
	}

	public AtemStandIn(int port) throws IOException {
		socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	public AtemStandIn start() {
		Thread t = new Thread(this::receiveLoop, "atem-stand-in");
		t.setDaemon(true);
		t.start();
		keepAlive.scheduleAtFixedRate(this::keepAlive, 1, 1, TimeUnit.SECONDS);
		_log.info("ATEM stand-in on udp {}", socket.getLocalSocketAddress());
		return this;
	}

	/** Waits for a command of that name and returns its body, or null after timeoutMs. */
	public byte[] awaitCommand(String name, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!received.containsKey(name) && System.currentTimeMillis() < end) Thread.sleep(20);
		return received.get(name);
	}

	/** Name of the still stored at store/index by a completed upload. */
	public String getStill(int store, int index) {
		return stills.get(store + "/" + index);
	}

	@Override
	public void close() {
		running = false;
		keepAlive.shutdownNow();
		socket.close();
	}

	private void receiveLoop() {
		byte[] buffer = new byte[2048];
		while (running) {
			DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
			try {
				socket.receive(dp);
				onPacket(dp.getSocketAddress(), Arrays.copyOf(dp.getData(), dp.getLength()));
			} catch (Exception e) {
				if (running) _log.error("ATEM stand-in", e);
			}
		}
	}

	private void onPacket(SocketAddress from, byte[] p) throws Exception {
		if (p.length < 12) return;
		int flags = (p[0] & 0xFF) >> 3;
		int length = word(p[0] & 0x07, p[1]);
		int sessionId = word(p[2], p[3]), ackId = word(p[4], p[5]), resendId = word(p[6], p[7]), packetId = word(p[10], p[11]);

		if ((flags & CONNECT) != 0) {
			Session s = new Session(from, sessionId);
			sessions.put(from, s);
			_log.info("Hello from {} session {}", from, sessionId);
			send(s, CONNECT, new byte[] {0x02, 0, 0, 0, 0, 0, 0, 0});
			return;
		}
		Session s = sessions.get(from);
		if (s == null) return;
		s.lastSeen = System.currentTimeMillis();

		if ((flags & ACK) != 0) {
			if (!s.ready) {
				// Ack of our connect packet: the rest goes under a new session id
				synchronized (this) {
					s.id = nextSessionId++;
				}
				sendInitialState(s);
				s.ready = true;
			}
			s.unacked.keySet().removeIf(id -> id <= ackId);
		}
		if ((flags & RESEND) != 0 && (flags & ACK_REQUESTED) == 0) {
			byte[] again = s.unacked.get(resendId);
			if (again != null) {
				again[0] = (byte) (((ACK_REQUESTED | RESEND) << 3) | (again[0] & 0x07));
				socket.send(new DatagramPacket(again, again.length, s.address));
			}
		}
		if ((flags & ACK_REQUESTED) != 0) {
			sendAck(s, packetId);
			// A resent packet already handled is only acked
			if (((packetId - s.lastRemoteId) & 0xFFFF) == 0 || ((packetId - s.lastRemoteId) & 0xFFFF) > 0x7FFF) {
				_log.debug("Packet {} already handled", packetId);
				return;
			}
			s.lastRemoteId = packetId;
			ByteBuffer payload = ByteBuffer.wrap(p, 12, Math.min(length, p.length) - 12);
			while (payload.remaining() >= 8) {
				int cmdLength = word(payload.get(), payload.get());
				payload.getShort();
				byte[] name = new byte[4];
				payload.get(name);
				if (cmdLength < 8 || cmdLength - 8 > payload.remaining()) break;
				byte[] body = new byte[cmdLength - 8];
				payload.get(body);
				onCommand(s, new String(name, StandardCharsets.US_ASCII), body);
			}
		}
	}

	private void onCommand(Session s, String name, byte[] b) throws Exception {
		_log.debug("Command {} ({} bytes)", name, b.length);
		List<byte[]> reply = new ArrayList<>();
		switch (name) {
		case "CPgI":
			program.put((int) b[0], word(b[2], b[3]));
			reply.add(source("PrgI", b[0], program.get((int) b[0])));
			break;
		case "CPvI":
			preview.put((int) b[0], word(b[2], b[3]));
			reply.add(source("PrvI", b[0], preview.get((int) b[0])));
			break;
		case "DCut":
		case "DAut":
			int me = b[0];
			int onAir = program.getOrDefault(me, 0);
			program.put(me, preview.getOrDefault(me, 0));
			preview.put(me, onAir);
			reply.add(source("PrgI", b[0], program.get(me)));
			reply.add(source("PrvI", b[0], preview.get(me)));
			break;
		case "CAuS":
			aux.put((int) b[1], word(b[2], b[3]));
			reply.add(source("AuxS", b[1], aux.get((int) b[1])));
			break;
		case "CTTp":
			if ((b[0] & 1) != 0) transitionStyle = b[2];
			if ((b[0] & 2) != 0) nextTransition = b[3] & 0x1F;
			reply.add(cmd("TrSS", b[1], transitionStyle, nextTransition, 0, 0, transitionStyle, nextTransition, 0));
			break;
		case "CTMx":
			reply.add(cmd("TMxP", b[0], b[1], 0, 0));
			break;
		case "FtbC":
			reply.add(cmd("FtbP", b[1], b[2], 0, 0));
			break;
		case "FtbA":
			fadeToBlack = !fadeToBlack;
			reply.add(cmd("FtbS", b[0], 0, fadeToBlack ? 1 : 0, 0));
			break;
		case "CKOn":
			reply.add(cmd("KeOn", b[0], b[1], b[2], 0));
			break;
		case "CDsL":
			reply.add(cmd("DskS", b[0], b[1], 0, 0));
			break;
		case "CDsT":
			reply.add(cmd("DskP", b[0], b[1], 0, 0));
			break;
		case "CCmd":
			// The camera takes the values and reports them back
			reply.add(command("CCdP", b));
			break;
		case "PLCK":
			int store = word(b[0], b[1]);
			boolean lock = b[5] != 0;
			if (lock && locks.getOrDefault(store, false)) break;
			locks.put(store, lock);
			if (lock) s.locksHeld.add(store); else s.locksHeld.remove(store);
			reply.add(cmd("LKST", b[0], b[1], lock ? 1 : 0, 0));
			if (lock) reply.add(cmd("LKOB", b[0], b[1], 0, 0));
			break;
		case "LOCK":
			locks.put(word(b[0], b[1]), b[2] != 0);
			if (b[2] == 0) s.locksHeld.remove(word(b[0], b[1]));
			reply.add(cmd("LKST", b[0], b[1], b[2], 0));
			break;
		case "FTSD":
			Transfer t = new Transfer();
			t.id = word(b[0], b[1]);
			t.store = b[2];
			t.index = b[7];
			t.size = ByteBuffer.wrap(b, 8, 4).getInt();
			s.transfers.put(t.id, t);
			reply.add(askChunks(t));
			break;
		case "FTDa":
			t = s.transfers.get(word(b[0], b[1]));
			if (t == null) break;
			t.data.write(b, 4, Math.min(word(b[2], b[3]), b.length - 4));
			if (--t.asked == 0 && t.data.size() < t.size) reply.add(askChunks(t));
			endOfTransfer(s, t, reply);
			break;
		case "FTFD":
			t = s.transfers.get(word(b[0], b[1]));
			if (t == null) break;
			t.name = new String(b, 2, 194, StandardCharsets.UTF_8).trim();
			t.md5 = Arrays.copyOfRange(b, 196, 212);
			endOfTransfer(s, t, reply);
			break;
		default:
			break;
		}
		received.put(name, b);
		for (byte[] r : reply) sendCommands(s, r);
	}

	private byte[] askChunks(Transfer t) {
		int left = (t.size - t.data.size() + 1391) / 1392;
		t.asked = Math.min(CHUNKS_PER_REQUEST, left);
		byte[] ftcd = new byte[16];
		ftcd[0] = (byte) (t.id >> 8);
		ftcd[1] = (byte) t.id;
		ftcd[6] = (byte) (1392 >> 8);
		ftcd[7] = (byte) (1392 & 0xFF);
		ftcd[9] = (byte) t.asked;
		return command("FTCD", ftcd);
	}

	private void endOfTransfer(Session s, Transfer t, List<byte[]> reply) throws Exception {
		if (t.md5 == null || t.data.size() < t.size) return;
		s.transfers.remove(t.id);
		byte[] md5 = MessageDigest.getInstance("MD5").digest(t.data.toByteArray());
		if (Arrays.equals(md5, t.md5)) {
			stills.put(t.store + "/" + t.index, t.name);
			_log.info("Still {} stored in {}/{} ({} bytes)", t.name, t.store, t.index, t.size);
			reply.add(cmd("FTDC", t.id >> 8, t.id, 0, 0, 0, 0, 0, 0));
		} else {
			_log.warn("Transfer {}: MD5 does not match", t.id);
			reply.add(cmd("FTDE", t.id >> 8, t.id, 0, t.index));
		}
	}

	private void sendInitialState(Session s) throws IOException {
		List<byte[]> state = new ArrayList<>();
		state.add(cmd("_ver", 0, 2, 0, 30));
		byte[] pin = new byte[44];
		byte[] product = "ATEM Television Studio".getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(product, 0, pin, 0, product.length);
		state.add(command("_pin", pin));
		for (int i = 1; i <= 4; i++) {
			byte[] inPr = new byte[36];
			inPr[1] = (byte) i;
			byte[] longName = ("Camera " + i).getBytes(StandardCharsets.US_ASCII);
			System.arraycopy(longName, 0, inPr, 2, longName.length);
			System.arraycopy(("CAM" + i).getBytes(StandardCharsets.US_ASCII), 0, inPr, 22, 4);
			state.add(command("InPr", inPr));
		}
		program.forEach((me, input) -> state.add(source("PrgI", me, input)));
		preview.forEach((me, input) -> state.add(source("PrvI", me, input)));
		aux.forEach((a, input) -> state.add(source("AuxS", a, input)));
		state.add(cmd("TrSS", 0, transitionStyle, nextTransition, 0, 0, transitionStyle, nextTransition, 0));
		state.add(cmd("FtbS", 0, 0, fadeToBlack ? 1 : 0, 0));
		locks.forEach((store, locked) -> state.add(cmd("LKST", store >> 8, store, locked ? 1 : 0, 0)));
		byte[] macro = new byte[8 + 4];
		macro[2] = 1;
		macro[5] = 4;
		System.arraycopy("Open".getBytes(StandardCharsets.US_ASCII), 0, macro, 8, 4);
		state.add(command("MPrp", macro));
		for (byte[] c : state) sendCommands(s, c);
		// An empty packet tells the client its initial state is complete
		send(s, ACK_REQUESTED, new byte[0]);
	}

	private void keepAlive() {
		for (Session s : sessions.values()) {
			try {
				if (System.currentTimeMillis() - s.lastSeen > 5000) {
					sessions.remove(s.address);
					// A lost client gives its media locks back
					for (Integer store : s.locksHeld) locks.put(store, false);
					_log.info("Session {} timed out", s.id);
				} else if (s.ready) {
					send(s, ACK_REQUESTED, new byte[0]);
				}
			} catch (IOException e) {
				_log.error("Keep-alive", e);
			}
		}
	}

	private void sendAck(Session s, int packetId) throws IOException {
		byte[] p = header(ACK, 12, s.id, packetId, 0);
		socket.send(new DatagramPacket(p, p.length, s.address));
	}

	private void sendCommands(Session s, byte[] commands) throws IOException {
		send(s, ACK_REQUESTED, commands);
	}

	private void send(Session s, int flags, byte[] payload) throws IOException {
		synchronized (s) {
			int id = (flags & ACK_REQUESTED) != 0 ? (s.lastLocalId = (s.lastLocalId + 1) & 0xFFFF) : 0;
			byte[] p = header(flags, 12 + payload.length, s.id, 0, id);
			System.arraycopy(payload, 0, p, 12, payload.length);
			if (id != 0) s.unacked.put(id, p);
			socket.send(new DatagramPacket(p, p.length, s.address));
		}
	}

	private static byte[] header(int flags, int length, int session, int ackId, int packetId) {
		byte[] p = new byte[length];
		p[0] = (byte) ((flags << 3) | (length >> 8));
		p[1] = (byte) length;
		p[2] = (byte) (session >> 8);
		p[3] = (byte) session;
		p[4] = (byte) (ackId >> 8);
		p[5] = (byte) ackId;
		p[10] = (byte) (packetId >> 8);
		p[11] = (byte) packetId;
		return p;
	}

	/** One command: 2-byte length with the 8-byte header, 2 zero bytes, 4-character name, body. */
	private static byte[] command(String name, byte[] body) {
		ByteBuffer bb = ByteBuffer.allocate(8 + body.length);
		bb.putShort((short) (8 + body.length)).putShort((short) 0);
		bb.put(name.getBytes(StandardCharsets.US_ASCII)).put(body);
		return bb.array();
	}

	private static byte[] cmd(String name, int... body) {
		byte[] b = new byte[body.length];
		for (int i = 0; i < body.length; i++) b[i] = (byte) body[i];
		return command(name, b);
	}

	private static byte[] source(String name, int index, int input) {
		return cmd(name, index, 0, input >> 8, input);
	}

	private static int word(int high, int low) {
		return ((high & 0xFF) << 8) | (low & 0xFF);
	}

	public static void main(String[] args) throws IOException {
		// The keep-alive thread keeps the program running
		new AtemStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 9910).start();
	}
}
