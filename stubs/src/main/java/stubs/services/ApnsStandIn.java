package stubs.services;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the Apple Push Notification service used by
 * fr.fenvavio.com.push.ApplePushNotificationService (-Dapns.url=http://127.0.0.1:port): plain HTTP
 * on 127.0.0.1 (port 8097 unless given). POST /3/device/{token} with an "apns-push-type" header and
 * a JSON payload holding aps.alert is kept in the delivered list and answered 200 with an apns-id;
 * a token that is not hexadecimal is answered 400 BadDeviceToken, a payload without aps.alert 400
 * BadPayload.
 *
 * Run: java -cp ... stubs.services.ApnsStandIn [port]
 */
public class ApnsStandIn implements AutoCloseable {
	private static final Logger _log = LoggerFactory.getLogger(ApnsStandIn.class);

	private final HttpServer server;
	private final List<String[]> delivered = new CopyOnWriteArrayList<>();

	public ApnsStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/3/device/", this::handle);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The notifications delivered, in order: device token and JSON payload */
	public List<String[]> getDelivered() {
		return delivered;
	}

	public ApnsStandIn start() {
		server.start();
		return this;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String token = exchange.getRequestURI().getPath().substring("/3/device/".length());
		String payload = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		int code = 200;
		String reason = null;
		if (!"POST".equals(exchange.getRequestMethod())) {
			code = 405;
			reason = "MethodNotAllowed";
		} else if (!token.matches("[0-9a-fA-F]+")) {
			code = 400;
			reason = "BadDeviceToken";
		} else if (exchange.getRequestHeaders().getFirst("apns-push-type") == null) {
			code = 400;
			reason = "InvalidPushType";
		} else {
			try {
				JsonObject aps = JsonParser.parseString(payload).getAsJsonObject().getAsJsonObject("aps");
				if (aps == null || !aps.has("alert")) {
					code = 400;
					reason = "BadPayload";
				}
			} catch (RuntimeException e) {
				code = 400;
				reason = "BadPayload";
			}
		}
		byte[] body = new byte[0];
		if (code == 200) {
			delivered.add(new String[] { token, payload });
			_log.info("Push to {} : {}", token, payload);
			exchange.getResponseHeaders().add("apns-id", UUID.randomUUID().toString());
		} else {
			body = ("{\"reason\":\"" + reason + "\"}").getBytes(StandardCharsets.UTF_8);
		}
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	@Override
	public void close() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8097;
		new ApnsStandIn(port).start();
		_log.info("Apple push stand-in on 127.0.0.1:{}", port);
	}
}
