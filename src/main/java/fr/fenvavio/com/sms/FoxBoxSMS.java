package fr.fenvavio.com.sms;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends SMS through the HTTP scripts of a FoxBox SMS gateway: one form POST per message.
 */
public final class FoxBoxSMS {

	private static final Logger _log = LoggerFactory.getLogger(FoxBoxSMS.class);

	private FoxBoxSMS() {
	}

	/**
	 * Send a SMS to one phone number
	 * @param url address of the gateway send script
	 * @throws IOException the gateway is unreachable or refused the message
	 */
	public static void sendSMS(String url, String user, String password, String title, String phoneNumber, String message) throws IOException {
		Map<String, String> form = new LinkedHashMap<>();
		form.put("username", user);
		form.put("password", password);
		form.put("title", title);
		form.put("phone", phoneNumber);
		form.put("message", message);
		post(url, form);
	}

	/**
	 * Send a SMS to the people on call in a calendar of the gateway
	 * @param url address of the gateway on-call script
	 * @throws IOException the gateway is unreachable or refused the message
	 */
	public static void sendOnCallSMS(String url, String user, String password, String title, String message, String calendarAddress1, String calendarAddress2, String calendar) throws IOException {
		Map<String, String> form = new LinkedHashMap<>();
		form.put("username", user);
		form.put("password", password);
		form.put("title", title);
		form.put("message", message);
		form.put("calendarAddress1", calendarAddress1);
		form.put("calendarAddress2", calendarAddress2);
		form.put("calendar", calendar);
		post(url, form);
	}

	private static void post(String url, Map<String, String> form) throws IOException {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> field : form.entrySet()) {
			if (body.length() > 0) body.append('&');
			body.append(field.getKey()).append('=')
				.append(URLEncoder.encode(field.getValue() == null ? "" : field.getValue(), StandardCharsets.UTF_8));
		}
		byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(data);
			}
			int code = connection.getResponseCode();
			try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
				String answer = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
				if (code != HttpURLConnection.HTTP_OK) {
					throw new IOException("SMS gateway answered " + code + " " + answer);
				}
				_log.debug("SMS gateway answer : {}", answer);
			}
		} finally {
			connection.disconnect();
		}
	}
}
