package stubs.rest;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the RRT REST API, for fr.fenvavio.com.rrt.RRTClient: plain HTTP on 127.0.0.1 (port
 * 8098 unless given), base http://127.0.0.1:PORT/api/. POST login/ with {"username","password"} of
 * the account given after the data file (noc / CHANGE_ME by default) answers {"token"}; the lists
 * want "Authorization: Token <token>" or the account as HTTP Basic (401 otherwise). GET
 * &lt;list&gt;/ answers the JSON array of that name in the data file (stubs/sync/rrt.json by default:
 * linkproviders, members, sites, devices, linktypes, devicecategories, ports, wanlinks,
 * portaddresses), keeping the objects whose fields equal the query parameters; 404 for another name.
 *
 * Run: java -cp ... stubs.rest.RrtStandIn [port [data file [user password]]]
 */
public class RrtStandIn implements AutoCloseable {
	private static final Logger _log = LoggerFactory.getLogger(RrtStandIn.class);
	public static final String BASE = "/api/";

	private final HttpServer server;
	private final JSONObject data;
	private final String user;
	private final String password;
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();

	public RrtStandIn(int port, String dataFile, String user, String password) throws IOException {
		this.data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
		this.user = user;
		this.password = password;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(BASE, this::handle);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public RrtStandIn start() {
		server.start();
		return this;
	}

	@Override
	public void close() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring(BASE.length()).replaceAll("/+$", "");
		String authorization = ex.getRequestHeaders().getFirst("Authorization");
		boolean allowed = authorization != null && (tokens.contains(authorization.replaceFirst("^Token ", ""))
				|| authorization.equals("Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8))));
		int code = 200;
		String answer;
		if (name.equals("login") && "POST".equals(ex.getRequestMethod())) {
			JSONObject login = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			if (user.equals(login.optString("username")) && password.equals(login.optString("password"))) {
				String token = UUID.randomUUID().toString();
				tokens.add(token);
				answer = new JSONObject().put("token", token).toString();
			} else {
				code = 401;
				answer = "{\"detail\":\"Invalid credentials\"}";
			}
		} else if (!allowed) {
			code = 401;
			answer = "{\"detail\":\"Authentication credentials were not provided\"}";
		} else if (!"GET".equals(ex.getRequestMethod()) || data.optJSONArray(name) == null) {
			code = 404;
			answer = "{\"detail\":\"Not found\"}";
		} else {
			JSONArray list = data.getJSONArray(name), kept = new JSONArray();
			String query = ex.getRequestURI().getRawQuery();
			for (int i = 0; i < list.length(); i++) {
				boolean keep = true;
				for (String field : query == null ? new String[0] : query.split("&")) {
					String[] kv = field.split("=", 2);
					keep &= kv.length == 2 && String.valueOf(list.getJSONObject(i).opt(kv[0])).equals(URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
				}
				if (keep)
					kept.put(list.get(i));
			}
			_log.info("RRT {} {} : {} objects", name, query == null ? "" : query, kept.length());
			answer = kept.toString();
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8098;
		new RrtStandIn(port, args.length > 1 ? args[1] : "stubs/sync/rrt.json", args.length > 3 ? args[2] : "noc", args.length > 3 ? args[3] : "CHANGE_ME").start();
		_log.info("RRT stand-in on http://127.0.0.1:{}{}", port, BASE);
	}
}
