package fr.pelsator.com.ACU;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.fenvavio.com.snmp.SnmpAgent;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * ACU2WS started from its main, its SOAP methods called against the loopback agent.
 */
class ACU2WSTest {
	static final HttpClient http = HttpClient.newHttpClient();

	@BeforeAll
	static void start() throws Exception {
		int port = SnmpAgent.start();
		Path sites = Files.createTempFile("acu-sites", ".properties");
		Files.writeString(sites, "TE2-SITE-00CHP-NRO=127.0.0.1\n");
		System.setProperty("acu.sites", sites.toString());
		System.setProperty("acu.snmpPort", Integer.toString(port));
		Thread t = new Thread(() -> {
			try {
				ACU2WS.main(new String[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		t.setDaemon(true);
		t.start();
		for (int i = 0; i < 50; i++) {
			try {
				if (http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:1234/acu?wsdl")).build(), HttpResponse.BodyHandlers.ofString()).statusCode() == 200)
					return;
			} catch (java.io.IOException e) {
			}
			Thread.sleep(200);
		}
	}

	static String call(String method, String args) throws Exception {
		String body = "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns:" + method
				+ " xmlns:ns=\"http://ACU.com.pelsator.fr/\">" + args + "</ns:" + method + "></S:Body></S:Envelope>";
		String xml = http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:1234/acu")).header("Content-Type", "text/xml; charset=utf-8")
				.header("SOAPAction", "\"\"").POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString()).body();
		return xml.contains("<return>") ? xml.substring(xml.indexOf("<return>") + 8, xml.indexOf("</return>")) : xml;
	}

	static String byIp(String community) {
		return "<arg0>127.0.0.1</arg0><arg1>" + System.getProperty("acu.snmpPort") + "</arg1><arg2>2</arg2><arg3>" + community + "</arg3>";
	}

	@Test
	void eachMethodOverSoap() throws Exception {
		assertEquals("1", call("openDoorByIp", byIp("private")));
		assertEquals("1", call("getDoorStatusByIp", byIp("public")));
		assertEquals("1", call("openDoor", "<arg0>TE2-SITE-00CHP-NRO</arg0>"));
		assertEquals("1", call("getDoorStatus", "<arg0>TE2-SITE-00CHP-NRO</arg0>"));
		assertEquals("true", call("isAcuReachable", "<arg0>TE2-SITE-00CHP-NRO</arg0>"));
		assertEquals("true", call("isAcuReachableByIp", "<arg0>127.0.0.1</arg0>"));
		// a read-only community can't open the door: the SNMP error comes back as a SOAP fault
		assertTrue(call("openDoorByIp", byIp("public")).contains("No access"));
	}
}
