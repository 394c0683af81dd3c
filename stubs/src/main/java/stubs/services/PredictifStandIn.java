package stubs.services;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the RS2i predictif server read by nvs PredictifCollectorT: HTTPS on 127.0.0.1 with
 * the given JKS keystore, which also holds the client certificates it trusts (it asks clients for
 * one).
 * <ul>
 * <li>POST /predictif/services/PredictifWSInterface, SOAP 1.1 document/literal wrapped, namespace
 * http://services.predictif.fenvavio.fr: get{Set}DataVersion answers the time (ms) the data set last
 * changed, 0 if never set; get{Set} its content, one "return" element per value;
 * getElementPositioningRuleListKeys the keys of the IngestElementWorkflows sets;
 * getIngestElementWorkflows[DataVersion](key) the set of that key. An unknown set is a SOAP
 * fault.</li>
 * <li>GET /predictif/newsConductors: the NewsConductors set as JSON.</li>
 * </ul>
 * Data sets are Playlists, Workflows, NonLinearPrograms, UrgentAlertsOnSubtitleMetrics,
 * IngestElementWorkflows/{key} and NewsConductors, given by put(); from the command line, each file
 * of the data folder is the set of its name without extension ("IngestElementWorkflows_key.xml" for
 * a key).
 *
 * Run: java -cp ... stubs.services.PredictifStandIn port keystore password [data folder]
 */
public class PredictifStandIn implements AutoCloseable {
	private static final Logger _log = LoggerFactory.getLogger(PredictifStandIn.class);
	private static final String NS = "http://services.predictif.fenvavio.fr";
	private static final String INGEST = "IngestElementWorkflows/";

	private final HttpsServer server;
	private final Map<String, String[]> sets = new ConcurrentHashMap<>();
	private final Map<String, Long> versions = new ConcurrentHashMap<>();

	public PredictifStandIn(int port, String keystore, String password) throws Exception {
		KeyStore ks = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(keystore)) {
			ks.load(in, password.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password.toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context) {
			@Override
			public void configure(HttpsParameters params) {
				params.setWantClientAuth(true);
			}
		});
		server.createContext("/predictif/services/PredictifWSInterface", this::soap);
		server.createContext("/predictif/newsConductors", this::newsConductors);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** Sets the content of a data set; its version becomes the current time */
	public void put(String set, String... values) {
		long now = System.currentTimeMillis();
		versions.merge(set, now, (old, t) -> Math.max(old + 1, t));
		sets.put(set, values);
	}

	public PredictifStandIn start() {
		server.start();
		return this;
	}

	private void newsConductors(HttpExchange exchange) throws IOException {
		String[] json = sets.get("NewsConductors");
		reply(exchange, json == null ? 404 : 200, "application/json", json == null ? "" : json[0]);
	}

	private void soap(HttpExchange exchange) throws IOException {
		String operation = "?";
		try {
			Element body = null;
			for (Node n = DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder().parse(exchange.getRequestBody())
					.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
				if ("Body".equals(n.getLocalName())) body = (Element) n;
			}
			Element call = firstElement(body);
			operation = call.getLocalName();
			Element parameter = firstElement(call);
			String set = operation.substring(3).replace("DataVersion", "");
			if (parameter != null) set += "/" + parameter.getTextContent();
			String[] answer;
			if (operation.equals("getElementPositioningRuleListKeys")) {
				answer = sets.keySet().stream().filter(k -> k.startsWith(INGEST)).map(k -> k.substring(INGEST.length())).sorted().toArray(String[]::new);
			} else if (operation.endsWith("DataVersion")) {
				answer = new String[] { Long.toString(versions.getOrDefault(set, 0L)) };
			} else if (sets.containsKey(set)) {
				answer = sets.get(set);
			} else {
				throw new IllegalArgumentException("No data for " + set);
			}
			StringBuilder xml = new StringBuilder("<ns:" + operation + "Response xmlns:ns=\"" + NS + "\">");
			for (String value : answer) {
				xml.append("<ns:return>").append(escape(value)).append("</ns:return>");
			}
			reply(exchange, 200, "text/xml; charset=UTF-8", envelope(xml.append("</ns:" + operation + "Response>").toString()));
		} catch (Exception e) {
			_log.warn("Predictif {} : {}", operation, e.toString());
			reply(exchange, 500, "text/xml; charset=UTF-8", envelope("<soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>"
					+ escape(e.toString()) + "</faultstring></soapenv:Fault>"));
		}
	}

	private static Element firstElement(Node parent) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) return (Element) n;
		}
		return null;
	}

	private static String envelope(String body) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
				+ body + "</soapenv:Body></soapenv:Envelope>";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void reply(HttpExchange exchange, int code, String type, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	@Override
	public void close() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		PredictifStandIn standIn = new PredictifStandIn(Integer.parseInt(args[0]), args[1], args[2]);
		if (args.length > 3) {
			try (var files = Files.list(Paths.get(args[3]))) {
				for (Path file : (Iterable<Path>) files::iterator) {
					String name = file.getFileName().toString().replaceFirst("\\.[^.]*$", "").replaceFirst("^(IngestElementWorkflows)_", "$1/");
					standIn.put(name, Files.readString(file));
				}
			}
		}
		standIn.start();
		_log.info("RS2i predictif stand-in on 127.0.0.1:{}", args[0]);
	}
}
