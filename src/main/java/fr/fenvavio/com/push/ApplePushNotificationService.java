package fr.fenvavio.com.push;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends notifications to the iOS players through the Apple Push Notification service (HTTP/2
 * provider API, one POST per device token). The service address is the "apns.url" system property
 * (default the production service) and the TLS client certificate is the JVM key store
 * (javax.net.ssl.keyStore); "apns.topic", when set, names the application.
 */
public final class ApplePushNotificationService {

	private static final Logger _log = LoggerFactory.getLogger(ApplePushNotificationService.class);

	private ApplePushNotificationService() {
	}

	public static void sendPush(String title, String subtitle, String message, int badge, String sound, String token, String category, String threadId) throws IOException, InterruptedException {
		sendPush(title, subtitle, message, badge, sound, Collections.singletonList(token), category, threadId);
	}

	/**
	 * Send the same notification to each token; a refused token is logged and the others are still
	 * sent.
	 */
	public static void sendPush(String title, String subtitle, String message, int badge, String sound, List<String> tokens, String category, String threadId) throws IOException, InterruptedException {
		JsonObject alert = new JsonObject();
		alert.addProperty("title", title);
		if (subtitle != null) alert.addProperty("subtitle", subtitle);
		alert.addProperty("body", message);
		JsonObject aps = new JsonObject();
		aps.add("alert", alert);
		aps.addProperty("badge", badge);
		aps.addProperty("sound", sound == null ? "default" : sound);
		if (category != null) aps.addProperty("category", category);
		if (threadId != null) aps.addProperty("thread-id", threadId);
		JsonObject payload = new JsonObject();
		payload.add("aps", aps);

		String base = System.getProperty("apns.url", "https://api.push.apple.com");
		String topic = System.getProperty("apns.topic");
		HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_2).build();
		for (String token : tokens) {
			if (token == null || token.isEmpty()) continue;
			HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + "/3/device/" + token))
				.header("apns-push-type", "alert")
				.POST(HttpRequest.BodyPublishers.ofString(payload.toString()));
			if (topic != null) request.header("apns-topic", topic);
			HttpResponse<String> response = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
			if (response.statusCode() != 200) {
				_log.warn("Push refused for {} : {} {}", token, response.statusCode(), response.body());
			}
		}
	}
}
