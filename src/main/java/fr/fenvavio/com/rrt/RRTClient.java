package fr.fenvavio.com.rrt;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client of the RRT REST API (JSON). Requests carry the account as HTTP Basic until a login
 * answers a token, then the token.
 */
public class RRTClient {

	private static final Logger _log = LoggerFactory.getLogger(RRTClient.class);

	private final String user;
	private final String password;
	private String token = null;

	public RRTClient(String user, String password) {
		this.user = user;
		this.password = password;
	}

	/**
	 * POST of a JSON object; a "token" in the answer is used for the next requests
	 * @return the answer
	 * @throws IOException the API is unreachable or refused the request
	 */
	public JSONObject postJSONObject(String url, JSONObject body) throws IOException {
		JSONObject answer = new JSONObject(request("POST", url, body.toString()));
		if (answer.has("token"))
			token = answer.getString("token");
		return answer;
	}

	/**
	 * GET of a list
	 * @param parameters query parameters, or null
	 * @throws IOException the API is unreachable or refused the request
	 */
	public JSONArray getJSONArray(String url, Map<String, String> parameters) throws IOException {
		StringBuilder sb = new StringBuilder(url);
		if (parameters != null) {
			for (Map.Entry<String, String> p : parameters.entrySet()) {
				sb.append(sb.indexOf("?") < 0 ? '?' : '&').append(p.getKey()).append('=').append(URLEncoder.encode(p.getValue(), StandardCharsets.UTF_8));
			}
		}
		return new JSONArray(request("GET", sb.toString(), null));
	}

	private String request(String method, String url, String body) throws IOException {
		_log.debug("RRT {} {}", method, url);
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(60000);
			connection.setRequestMethod(method);
			connection.setRequestProperty("Accept", "application/json");
			if (token != null)
				connection.setRequestProperty("Authorization", "Token " + token);
			else
				connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(body.getBytes(StandardCharsets.UTF_8));
				}
			}
			int code = connection.getResponseCode();
			try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
				String answer = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
				if (code >= 300)
					throw new IOException("RRT " + method + " " + url + " : " + code + " " + answer);
				return answer;
			}
		} finally {
			connection.disconnect();
		}
	}
}
