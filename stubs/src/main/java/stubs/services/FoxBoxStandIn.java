package stubs.services;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the FoxBox SMS gateway used by fr.fenvavio.com.sms.FoxBoxSMS: plain HTTP on
 * 127.0.0.1 (port 8096 unless given). POST /source/send_sms.php (username, password, title, phone,
 * message) and POST /source/send_OnCallSms.php (username, password, title, message,
 * calendarAddress1, calendarAddress2, calendar) take a form; with the account given after the port
 * (nvs / secret by default) the message is kept in the sent list and "OK" answered, else 401.
 *
 * Run: java -cp ... stubs.services.FoxBoxStandIn [port [user password]]
 */
public class FoxBoxStandIn implements AutoCloseable {
	private static final Logger _log = LoggerFactory.getLogger(FoxBoxStandIn.class);

	private final HttpServer server;
	private final String user;
	private final String password;
	private final List<Map<String, String>> sent = new CopyOnWriteArrayList<>();

	public FoxBoxStandIn(int port, String user, String password) throws IOException {
		this.user = user;
		this.password = password;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/source/send_sms.php", this::handle);
		server.createContext("/source/send_OnCallSms.php", this::handle);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The forms of the messages sent, in order */
	public List<Map<String, String>> getSent() {
		return sent;
	}

	public FoxBoxStandIn start() {
		server.start();
		return this;
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] kv = field.split("=", 2);
			if (kv.length == 2) form.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
		}
		int code;
		String answer;
		if (!"POST".equals(exchange.getRequestMethod())) {
			code = 405;
			answer = "POST only";
		} else if (!user.equals(form.get("username")) || !password.equals(form.get("password"))) {
			code = 401;
			answer = "Bad account";
		} else {
			form.put("script", exchange.getRequestURI().getPath());
			sent.add(form);
			_log.info("SMS {} : {}", form.getOrDefault("phone", form.get("calendar")), form.get("message"));
			code = 200;
			answer = "OK";
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	@Override
	public void close() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8096;
		new FoxBoxStandIn(port, args.length > 2 ? args[1] : "nvs", args.length > 2 ? args[2] : "secret").start();
		_log.info("FoxBox SMS gateway stand-in on 127.0.0.1:{}", port);
	}
}
