package stubs.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the exposure service used by fr.pelsator.nds.lib.rest.mogador.MogadorClient: plain
 * HTTP on 127.0.0.1 (port 8095 unless given). POST auth/login {login,password} gives a Bearer token,
 * POST auth/logout drops it; with a valid token GET platform/ lists the platforms (given as
 * key=name after the port, "1=Channel 1" and "2=Channel 2" by default) and GET
 * exposure/?query=key[&amp;query2=start&amp;query3=end] lists that platform's exposures in the
 * period, from a daily grid (one exposure a day, 20:00 to 21:00 UTC). Errors answer
 * {status,message}: 400 bad login body, 403 no or unknown token, 404 unknown platform, 422 bad
 * parameter.
 *
 * Run: java -cp ... stubs.rest.MogadorStandIn [port [key=name...]]
 */
public class MogadorStandIn implements AutoCloseable {
	private static final Logger _log = LoggerFactory.getLogger(MogadorStandIn.class);
	private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);

	private final HttpServer server;
	private final ObjectMapper json = new ObjectMapper();
	private final Map<Integer, String> platforms = new LinkedHashMap<>();
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();

	public MogadorStandIn(int port, String... platformList) throws IOException {
		for (String p : platformList.length > 0 ? platformList : new String[] {"1=Channel 1", "2=Channel 2"}) {
			String[] kv = p.split("=", 2);
			platforms.put(Integer.valueOf(kv[0].trim()), kv[1].trim());
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public MogadorStandIn start() {
		server.start();
		_log.info("Exposure service stand-in on http://127.0.0.1:{}/ with platforms {}", getPort(), platforms);
		return this;
	}

	@Override
	public void close() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
		try {
			if (path.equals("/auth/login") && ex.getRequestMethod().equals("POST")) {
				JsonNode body;
				try {
					body = json.readTree(ex.getRequestBody());
				} catch (IOException e) {
					body = null;
				}
				if (body == null || body.path("login").asText().isEmpty() || body.path("password").asText().isEmpty()) {
					error(ex, 400, "login and password are required");
					return;
				}
				String token = UUID.randomUUID().toString();
				tokens.add(token);
				Map<String, Object> r = new LinkedHashMap<>();
				r.put("status", "success");
				r.put("token", token);
				r.put("should_set_totp", false);
				send(ex, 200, r);
				return;
			}
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
			if (token == null || !tokens.contains(token)) {
				error(ex, 403, "Invalid or missing token");
				return;
			}
			if (path.equals("/auth/logout") && ex.getRequestMethod().equals("POST")) {
				tokens.remove(token);
				send(ex, 200, Map.of("status", "success", "message", "Logged out"));
			} else if (path.equals("/platform") && ex.getRequestMethod().equals("GET")) {
				List<Map<String, Object>> list = new ArrayList<>();
				platforms.forEach((k, v) -> list.add(Map.of("key", k, "name", v)));
				send(ex, 200, list);
			} else if (path.equals("/exposure") && ex.getRequestMethod().equals("GET")) {
				exposures(ex, query(ex.getRequestURI().getRawQuery()));
			} else {
				error(ex, 404, "Not found");
			}
		} catch (RuntimeException e) {
			error(ex, 422, e.getMessage());
		}
	}

	private void exposures(HttpExchange ex, Map<String, String> q) throws IOException {
		Integer key = Integer.valueOf(q.getOrDefault("query", ""));
		if (!platforms.containsKey(key)) {
			error(ex, 404, "Unknown platform " + key);
			return;
		}
		ZonedDateTime end = q.containsKey("query3") ? ZonedDateTime.parse(q.get("query3"), FORMAT) : ZonedDateTime.now(ZoneOffset.UTC);
		ZonedDateTime start = q.containsKey("query2") ? ZonedDateTime.parse(q.get("query2"), FORMAT) : end.minusDays(1);
		List<Map<String, Object>> list = new ArrayList<>();
		for (ZonedDateTime day = start.truncatedTo(ChronoUnit.DAYS); !day.isAfter(end); day = day.plusDays(1)) {
			ZonedDateTime from = day.withHour(20), to = from.plusHours(1);
			if (from.isBefore(start) || to.isAfter(end)) continue;
			Map<String, Object> e = new LinkedHashMap<>();
			e.put("key", (int) (from.toEpochSecond() / 86400) * 100 + key);
			e.put("platform", key);
			e.put("title", platforms.get(key) + " evening " + from.toLocalDate());
			e.put("start", FORMAT.format(from));
			e.put("end", FORMAT.format(to));
			list.add(e);
		}
		send(ex, 200, list);
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null)
			for (String p : raw.split("&")) {
				String[] kv = p.split("=", 2);
				q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		return q;
	}

	private void error(HttpExchange ex, int code, String message) throws IOException {
		send(ex, code, Map.of("status", "error", "message", message));
	}

	private void send(HttpExchange ex, int code, Object body) throws IOException {
		byte[] bytes = json.writeValueAsBytes(body);
		_log.info("{} {} -> {}", ex.getRequestMethod(), ex.getRequestURI(), code);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		new MogadorStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8095,
				args.length > 1 ? java.util.Arrays.copyOfRange(args, 1, args.length) : new String[0]).start();
	}
}
