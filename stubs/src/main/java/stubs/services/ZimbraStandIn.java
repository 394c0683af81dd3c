package stubs.services;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.filter.Filters;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the Zimbra calendar server used by fr.fenvavio.com.zimbra.ZimbraApiStub: plain HTTP
 * on 127.0.0.1 (port 8097 unless given), one account (given after the port, agenda / secret by
 * default) holding one calendar of appointments.
 * GET /home/{user}/{calendar}?fmt=xml with Basic authentication answers
 * &lt;appts&gt;&lt;appt id&gt;&lt;inv&gt;&lt;comp name&gt;&lt;s d/&gt;&lt;e d/&gt;&lt;desc/&gt;...
 * POST /service/soap takes AuthRequest (account, password: gives an authToken) and
 * ModifyAppointmentRequest (authToken in the header context; id, m/inv/comp with name, s, e, desc),
 * which rewrites the appointment; errors answer a SOAP fault.
 *
 * Run: java -cp ... stubs.services.ZimbraStandIn [port [user password]]
 */
public class ZimbraStandIn implements AutoCloseable {
	private static final Logger _log = LoggerFactory.getLogger(ZimbraStandIn.class);
	private static final Namespace SOAP = Namespace.getNamespace("soap", "http://schemas.xmlsoap.org/soap/envelope/");
	private static final Namespace ACCOUNT = Namespace.getNamespace("urn:zimbraAccount");
	private static final Namespace MAIL = Namespace.getNamespace("urn:zimbraMail");
	private static final Namespace ZIMBRA = Namespace.getNamespace("urn:zimbra");

	private final HttpServer server;
	private final String user;
	private final String password;
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	/** Appointments by id: name, start, end, description */
	private final Map<String, String[]> appointments = new ConcurrentHashMap<>();

	public ZimbraStandIn(int port, String user, String password) throws IOException {
		this.user = user;
		this.password = password;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/home/", this::calendar);
		server.createContext("/service/soap", this::soap);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public ZimbraStandIn start() {
		server.start();
		return this;
	}

	/** Adds or replaces an appointment; times as yyyyMMdd'T'HHmmss */
	public void putAppointment(String id, String name, String start, String end, String description) {
		appointments.put(id, new String[] { name, start, end, description });
	}

	public String[] getAppointment(String id) {
		return appointments.get(id);
	}

	private void calendar(HttpExchange exchange) throws IOException {
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		String expected = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		String[] path = exchange.getRequestURI().getPath().split("/");
		if (!expected.equals(auth) || path.length != 4 || !user.equals(URLDecoder.decode(path[2], StandardCharsets.UTF_8))) {
			answer(exchange, 401, "text/plain", "Unauthorized");
			return;
		}
		Element appts = new Element("appts");
		for (Map.Entry<String, String[]> a : appointments.entrySet()) {
			Element comp = new Element("comp").setAttribute("name", a.getValue()[0]);
			comp.addContent(new Element("s").setAttribute("d", a.getValue()[1]));
			comp.addContent(new Element("e").setAttribute("d", a.getValue()[2]));
			comp.addContent(new Element("desc").setText(a.getValue()[3]));
			appts.addContent(new Element("appt").setAttribute("id", a.getKey()).addContent(new Element("inv").addContent(comp)));
		}
		answer(exchange, 200, "text/xml", new XMLOutputter(Format.getCompactFormat()).outputString(appts));
	}

	private void soap(HttpExchange exchange) throws IOException {
		Element response;
		try {
			Document request = new SAXBuilder().build(new StringReader(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			Element body = request.getRootElement().getChild("Body", SOAP);
			Element auth = body.getChild("AuthRequest", ACCOUNT);
			Element modify = body.getChild("ModifyAppointmentRequest", MAIL);
			if (auth != null) {
				if (!user.equals(auth.getChildText("account", ACCOUNT)) || !password.equals(auth.getChildText("password", ACCOUNT)))
					throw new IllegalArgumentException("authentication failed");
				String token = UUID.randomUUID().toString();
				tokens.add(token);
				response = new Element("AuthResponse", ACCOUNT).addContent(new Element("authToken", ACCOUNT).setText(token));
			} else if (modify != null) {
				String token = null;
				for (Element t : request.getDescendants(Filters.element("authToken", ZIMBRA))) token = t.getText();
				if (token == null || !tokens.contains(token)) throw new IllegalArgumentException("no valid authToken");
				String id = modify.getAttributeValue("id");
				if (!appointments.containsKey(id)) throw new IllegalArgumentException("no such appointment " + id);
				Element comp = modify.getChild("m", MAIL).getChild("inv", MAIL).getChild("comp", MAIL);
				putAppointment(id, comp.getAttributeValue("name"), comp.getChild("s", MAIL).getAttributeValue("d"),
						comp.getChild("e", MAIL).getAttributeValue("d"), comp.getChildText("desc", MAIL));
				_log.info("Appointment {} modified", id);
				response = new Element("ModifyAppointmentResponse", MAIL);
			} else {
				throw new IllegalArgumentException("unknown request");
			}
		} catch (Exception e) {
			response = new Element("Fault", SOAP).addContent(new Element("faultcode").setText("soap:Client"))
					.addContent(new Element("faultstring").setText(String.valueOf(e.getMessage())));
		}
		Element envelope = new Element("Envelope", SOAP).addContent(new Element("Body", SOAP).addContent(response));
		answer(exchange, "Fault".equals(response.getName()) ? 500 : 200, "text/xml; charset=utf-8",
				new XMLOutputter(Format.getCompactFormat()).outputString(envelope));
	}

	private static void answer(HttpExchange exchange, int code, String type, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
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
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8097;
		ZimbraStandIn zimbra = new ZimbraStandIn(port, args.length > 2 ? args[1] : "agenda", args.length > 2 ? args[2] : "secret").start();
		zimbra.putAppointment("1", "Shift handover", "20250101T080000", "20250101T090000", "Night to day team");
		_log.info("Zimbra stand-in on 127.0.0.1:{}", port);
	}
}
