package stubs.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the monitoring server's REST API v2, for
 * fr.pelsator.nds.lib.rest.centreon.CentreonRestAPIV2Client: plain HTTP on 127.0.0.1 (port 8096
 * unless given), base http://127.0.0.1:PORT/centreon/api/latest/. POST login with
 * {"security":{"credentials":{login,password}}} gives {"contact":…,"security":{"token":…}}; the
 * other routes want that token in X-AUTH-TOKEN (401 otherwise): GET monitoring/hosts lists the
 * hosts given after the port (host1 and host2 by default), GET
 * configuration/monitoring-servers/generate-and-reload counts a reload (204), POST
 * configuration/services takes a JSON service (201) and answers 400 to a body that is not JSON,
 * GET authentication/logout drops the token.
 *
 * Run: java -cp ... stubs.rest.CentreonRestStandIn [port [host...]]
 */
public class CentreonRestStandIn implements AutoCloseable {
	private static final Logger _log = LoggerFactory.getLogger(CentreonRestStandIn.class);
	public static final String BASE = "/centreon/api/latest/";

	private final HttpServer server;
	private final ObjectMapper json = new ObjectMapper();
	private final List<String> hosts;
	private final List<JsonNode> services = new ArrayList<>();
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private final AtomicInteger reloads = new AtomicInteger();

	public CentreonRestStandIn(int port, String... hostNames) throws IOException {
		hosts = Arrays.asList(hostNames.length > 0 ? hostNames : new String[] {"host1", "host2"});
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(BASE, this::handle);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** Number of configuration reloads asked. */
	public int getReloads() {
		return reloads.get();
	}

	public CentreonRestStandIn start() {
		server.start();
		_log.info("REST v2 stand-in on http://127.0.0.1:{}{} with hosts {}", getPort(), BASE, hosts);
		return this;
	}

	@Override
	public void close() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath().substring(BASE.length()).replaceAll("/+$", "");
		if (route.equals("POST login")) {
			JsonNode credentials = readJson(ex);
			credentials = credentials == null ? null : credentials.path("security").path("credentials");
			if (credentials == null || credentials.path("login").asText().isEmpty() || credentials.path("password").asText().isEmpty()) {
				error(ex, 401, "Invalid credentials");
				return;
			}
			String token = UUID.randomUUID().toString();
			tokens.add(token);
			Map<String, Object> contact = new LinkedHashMap<>();
			contact.put("id", 1);
			contact.put("name", credentials.path("login").asText());
			contact.put("alias", credentials.path("login").asText());
			send(ex, 200, Map.of("contact", contact, "security", Map.of("token", token)));
			return;
		}
		String token = ex.getRequestHeaders().getFirst("X-AUTH-TOKEN");
		if (token == null || !tokens.contains(token)) {
			error(ex, 401, "Authentication required");
			return;
		}
		switch (route) {
		case "GET monitoring/hosts":
			List<Map<String, Object>> result = new ArrayList<>();
			for (int i = 0; i < hosts.size(); i++)
				result.add(Map.of("id", i + 1, "name", hosts.get(i), "alias", hosts.get(i), "state", 0));
			send(ex, 200, Map.of("result", result, "meta", Map.of("page", 1, "limit", 10, "total", hosts.size())));
			break;
		case "GET configuration/monitoring-servers/generate-and-reload":
			reloads.incrementAndGet();
			send(ex, 204, null);
			break;
		case "POST configuration/services":
			JsonNode service = readJson(ex);
			if (service == null) {
				error(ex, 400, "The body is not valid JSON");
				return;
			}
			synchronized (services) {
				services.add(service);
				send(ex, 201, Map.of("id", services.size()));
			}
			break;
		case "GET authentication/logout":
			tokens.remove(token);
			send(ex, 200, Map.of("message", "Successful logout"));
			break;
		default:
			error(ex, 404, "Not found");
		}
	}

	private JsonNode readJson(HttpExchange ex) {
		try {
			JsonNode node = json.readTree(ex.getRequestBody());
			return node == null || node.isMissingNode() ? null : node;
		} catch (IOException e) {
			return null;
		}
	}

	private void error(HttpExchange ex, int code, String message) throws IOException {
		send(ex, code, Map.of("code", code, "message", message));
	}

	private void send(HttpExchange ex, int code, Object body) throws IOException {
		_log.info("{} {} -> {}", ex.getRequestMethod(), ex.getRequestURI(), code);
		if (body == null) {
			ex.sendResponseHeaders(code, -1);
			ex.close();
			return;
		}
		byte[] bytes = json.writeValueAsBytes(body);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		new CentreonRestStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8096,
				args.length > 1 ? Arrays.copyOfRange(args, 1, args.length) : new String[0]).start();
	}
}
