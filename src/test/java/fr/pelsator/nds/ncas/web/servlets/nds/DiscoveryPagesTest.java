package fr.pelsator.nds.ncas.web.servlets.nds;

import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.fenvavio.com.snmp.SnmpAgent;
import fr.pelsator.nds.lib.commons.WebAppLauncher;
import fr.pelsator.nds.ncas.mysql.DbCentreon;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.apache.catalina.startup.Tomcat;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The discovery pages in Tomcat, from their forms to the import form, against the loopback agent
 * (-Dncas.snmpPort) and the Centreon stand-in database.
 */
class DiscoveryPagesTest {
	static final HttpClient http = HttpClient.newHttpClient();
	static Tomcat tomcat;
	static String base;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("ncas.snmpPort", Integer.toString(SnmpAgent.start()));
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/?allowMultiQueries=true", "nds", "nds");
				Statement st = c.createStatement()) {
			st.execute(Files.readString(Paths.get("stubs/centreon/centreon.sql")));
		}
		DbCentreon.initialize("//127.0.0.1:3306/centreon", "nds", "nds", false);
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		tomcat = WebAppLauncher.start(new String[] { Integer.toString(port), "src/main/webapp/ncas", "fr.pelsator.nds.ncas.web.servlets.nds" });
		base = "http://127.0.0.1:" + port + "/";
	}

	@AfterAll
	static void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	static String send(String page, String type, byte[] body) throws Exception {
		HttpRequest.Builder rb = HttpRequest.newBuilder(URI.create(base + page));
		if (body != null)
			rb.header("Content-Type", type).POST(HttpRequest.BodyPublishers.ofByteArray(body));
		return http.send(rb.build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	static String post(String page, String form) throws Exception {
		return send(page, "application/x-www-form-urlencoded", form.getBytes(StandardCharsets.UTF_8));
	}

	/** Polls the page's JSON as progress.jsp does, then shows the page */
	static String whenDone(String page, String done) throws Exception {
		for (int i = 0; i < 100 && !send(page + "?data=", null, null).contains(done); i++)
			Thread.sleep(200);
		return send(page, null, null);
	}

	@Test
	void autoDiscoveryThenImportForm() throws Exception {
		assertTrue(post("autodiscovery", "cidr=127.0.0.0/30&version=2&community=public&importTypeCheckBox=ping").contains("progress"));
		String result = whenDone("autodiscovery", "\"counter\":100");
		assertTrue(result.contains("value=\"127.0.0.2\"") && result.contains("nds-agent"), result);
		String form = post("importdiscovery", "hostCheckBox=127.0.0.1");
		// 127.0.0.1 is already in the Centreon seed: its name there is kept, and its Ping service is known
		assertTrue(form.contains("name=\"name_127.0.0.1\" value=\"sw-core-01\"") && form.contains("value=\"Ping\" checked") && form.contains("value=\"lo\""));
	}

	@Test
	void cdpScanFollowsTheNeighbour() throws Exception {
		post("cdpscan", "cidr=127.0.0.1/32&version=2&community=public&deep=1&options=changeInterfaceNameByCDP");
		String result = whenDone("cdpscan", "\"running\":false,\"log\"");
		assertTrue(result.contains("value=\"127.0.0.2\"") && result.contains("neighbour (127.0.0.2)"), result);
	}

	@Test
	void excelListScan() throws Exception {
		ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
		try (XSSFWorkbook wb = new XSSFWorkbook()) {
			Sheet sheet = wb.createSheet();
			sheet.createRow(0).createCell(0).setCellValue("host");
			Row row = sheet.createRow(1);
			row.createCell(0).setCellValue("router-a");
			row.createCell(1).setCellValue("127.0.0.1");
			wb.write(xlsx);
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		String b = "----nds";
		for (String[] f : new String[][] { { "community", "public" }, { "version", "2" } })
			body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"\r\n\r\n" + f[1] + "\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"fichier\"; filename=\"hosts.xlsx\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(xlsx.toByteArray());
		body.write(("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
		send("excelscan", "multipart/form-data; boundary=" + b, body.toByteArray());
		String result = whenDone("excelscan", "\"counter\":100");
		assertTrue(result.contains("router-a") && result.contains("value=\"127.0.0.1\""), result);
	}
}
