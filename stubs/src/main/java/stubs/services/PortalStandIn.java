package stubs.services;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the customer portal's supervision SOAP service, for
 * fr.fenvavio.tickets.wssupervision.CRTWebServiceSupervisionBindingStub: plain HTTP on 127.0.0.1
 * (port 8099 unless given), SOAP 1.1 document/literal on /wssupervision, namespace
 * urn:wssupervision. A call must carry the header "authenticate" with "username" and "password"
 * children, the account given after the data file (portal / portal by default), else a SOAP fault
 * answers. getAllLinks answers the data sheets of the data file (stubs/sync/portal.json by
 * default: a JSON array of sheets with the fields ref, entity_name, org, hostgroup, status,
 * equipment_ref, snmp_version, snmp_community, vrf, ip, comment) as
 * return/dataSheet/data_sheet_&lt;field&gt;; another operation gets a fault.
 *
 * Run: java -cp ... stubs.services.PortalStandIn [port [data file [user password]]]
 */
public class PortalStandIn implements AutoCloseable {
	private static final Logger _log = LoggerFactory.getLogger(PortalStandIn.class);
	private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String[] FIELDS = { "ref", "entity_name", "org", "hostgroup", "status", "equipment_ref", "snmp_version", "snmp_community", "vrf", "ip", "comment" };

	private final HttpServer server;
	private final JSONArray sheets;
	private final String user;
	private final String password;

	public PortalStandIn(int port, String dataFile, String user, String password) throws IOException {
		this.sheets = new JSONArray(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
		this.user = user;
		this.password = password;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/wssupervision", this::handle);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public PortalStandIn start() {
		server.start();
		return this;
	}

	@Override
	public void close() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		StringBuilder body = new StringBuilder();
		int code = 200;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			Document request = dbf.newDocumentBuilder().parse(ex.getRequestBody());
			Element auth = first(request.getElementsByTagNameNS("*", "authenticate"));
			Element operation = first(first(request.getElementsByTagNameNS(SOAP_NS, "Body")).getChildNodes());
			if (auth == null || !user.equals(text(auth, "username")) || !password.equals(text(auth, "password"))) {
				throw new IllegalArgumentException("Authentification refusée");
			}
			if (operation == null || !operation.getLocalName().equals("getAllLinks")) {
				throw new IllegalArgumentException("Unknown operation");
			}
			body.append("<ns1:getAllLinksResponse><ns1:return>");
			for (int i = 0; i < sheets.length(); i++) {
				JSONObject sheet = sheets.getJSONObject(i);
				body.append("<dataSheet>");
				for (String f : FIELDS) {
					body.append("<data_sheet_").append(f).append('>').append(escape(sheet.optString(f))).append("</data_sheet_").append(f).append('>');
				}
				body.append("</dataSheet>");
			}
			body.append("</ns1:return></ns1:getAllLinksResponse>");
			_log.info("Portal getAllLinks for {} : {} data sheets", user, sheets.length());
		} catch (Exception e) {
			code = 500;
			body.setLength(0);
			body.append("<SOAP-ENV:Fault><faultcode>SOAP-ENV:Client</faultcode><faultstring>").append(escape(String.valueOf(e.getMessage()))).append("</faultstring></SOAP-ENV:Fault>");
		}
		byte[] answer = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\"" + SOAP_NS
				+ "\" xmlns:ns1=\"urn:wssupervision\"><SOAP-ENV:Body>" + body + "</SOAP-ENV:Body></SOAP-ENV:Envelope>").getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		ex.sendResponseHeaders(code, answer.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(answer);
		}
	}

	private static Element first(NodeList nodes) {
		for (int i = 0; nodes != null && i < nodes.getLength(); i++) {
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE)
				return (Element) nodes.item(i);
		}
		return null;
	}

	private static String text(Element parent, String name) {
		Element e = first(parent.getElementsByTagNameNS("*", name));
		return e == null ? null : e.getTextContent();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
		new PortalStandIn(port, args.length > 1 ? args[1] : "stubs/sync/portal.json", args.length > 3 ? args[2] : "portal", args.length > 3 ? args[3] : "portal").start();
		_log.info("Portal SOAP stand-in on http://127.0.0.1:{}/wssupervision", port);
	}
}
