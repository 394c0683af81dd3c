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
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the iTop CMDB REST/JSON API, for
 * fr.pelsator.nds.ncas.server.cron.iTopSync.tv5.ITopExtractor: plain HTTP on 127.0.0.1 (port 8097
 * unless given). POST .../webservices/rest.php takes the form auth_user, auth_pwd, json_data; with
 * the account given after the data file (itop / itop by default) it runs the operation core/get
 * over the objects of the data file (stubs/sync/itop.json by default: a list of objects per class,
 * FunctionalCI objects carrying their "finalclass"). The key is an object id or
 * "SELECT Class [WHERE field = 'value']"; all fields are answered, whatever output_fields asks.
 * Answer: {"objects":{"Class::id":{"code":0,"class","key","fields"}} or null,"code":0,"message"};
 * a bad account gives code 1, another operation or query code 100.
 *
 * Run: java -cp ... stubs.rest.ITopStandIn [port [data file [user password]]]
 */
public class ITopStandIn implements AutoCloseable {
	private static final Logger _log = LoggerFactory.getLogger(ITopStandIn.class);
	private static final Pattern OQL = Pattern.compile("SELECT\\s+(\\w+)(?:\\s+WHERE\\s+(\\w+)\\s*=\\s*'((?:[^'\\\\]|\\\\.)*)')?\\s*");

	private final HttpServer server;
	private final JSONObject data;
	private final String user;
	private final String password;

	public ITopStandIn(int port, String dataFile, String user, String password) throws IOException {
		this.data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
		this.user = user;
		this.password = password;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public ITopStandIn start() {
		server.start();
		return this;
	}

	@Override
	public void close() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String field : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] kv = field.split("=", 2);
			if (kv.length == 2) form.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
		}
		JSONObject answer;
		if (!"POST".equals(ex.getRequestMethod()) || !ex.getRequestURI().getPath().endsWith("/webservices/rest.php")) {
			answer = error(100, "Unknown page " + ex.getRequestURI().getPath());
		} else if (!user.equals(form.get("auth_user")) || !password.equals(form.get("auth_pwd"))) {
			answer = error(1, "Error: Invalid login");
		} else {
			answer = get(new JSONObject(form.getOrDefault("json_data", "{}")));
		}
		byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private JSONObject get(JSONObject request) {
		if (!"core/get".equals(request.optString("operation")))
			return error(100, "Unsupported operation " + request.optString("operation"));
		String objectClass = request.optString("class");
		String key = request.optString("key");
		String field = "id", value = key;
		if (!key.matches("\\d+")) {
			Matcher m = OQL.matcher(key);
			if (!m.matches() || !m.group(1).equals(objectClass))
				return error(100, "Unsupported query " + key);
			field = m.group(2);
			value = m.group(3) == null ? null : m.group(3).replace("\\'", "'");
		}
		JSONObject objects = new JSONObject();
		JSONArray list = data.optJSONArray(objectClass);
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject o = list.getJSONObject(i);
			if (field != null && !String.valueOf(o.opt(field)).equals(value))
				continue;
			String realClass = o.optString("finalclass", objectClass);
			objects.put(realClass + "::" + o.get("id"), new JSONObject().put("code", 0).put("message", "").put("class", realClass)
					.put("key", o.get("id").toString()).put("fields", o));
		}
		_log.info("iTop core/get {} {} : {} objects", objectClass, key, objects.length());
		return new JSONObject().put("objects", objects.isEmpty() ? JSONObject.NULL : objects).put("code", 0).put("message", "Found: " + objects.length());
	}

	private static JSONObject error(int code, String message) {
		return new JSONObject().put("code", code).put("message", message);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8097;
		new ITopStandIn(port, args.length > 1 ? args[1] : "stubs/sync/itop.json", args.length > 3 ? args[2] : "itop", args.length > 3 ? args[3] : "itop").start();
		_log.info("iTop stand-in on http://127.0.0.1:{}/", port);
	}
}
