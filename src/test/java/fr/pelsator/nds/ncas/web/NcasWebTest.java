package fr.pelsator.nds.ncas.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import fr.fenvavio.com.snmp.SnmpAgent;
import fr.pelsator.nds.lib.commons.SupElementUUID;
import fr.pelsator.nds.lib.commons.WebAppLauncher;
import fr.pelsator.nds.lib.commons.models.BasicRawDataModel;
import fr.pelsator.nds.lib.commons.models.MultipleRawDataModel;
import fr.pelsator.nds.lib.ncas.models.ServiceModel;
import fr.pelsator.nds.lib.rest.ncas.AcknowledgeQuery;
import fr.pelsator.nds.lib.rest.ncas.DeleteDowntimeQuery;
import fr.pelsator.nds.lib.rest.ncas.DowntimeQuery;
import fr.pelsator.nds.lib.rest.ncas.Event;
import fr.pelsator.nds.lib.rest.ncas.EventQuery;
import fr.pelsator.nds.lib.rest.ncas.EventsQuery;
import fr.pelsator.nds.lib.rest.ncas.GraphQuery;
import fr.pelsator.nds.lib.rest.ncas.GraphsQuery;
import fr.pelsator.nds.lib.rest.ncas.NcasRestClient;
import fr.pelsator.nds.ncas.nds.importationModels.HostImportationModel;
import fr.pelsator.nds.ncas.nds.importationModels.PingServiceImportationModel;
import fr.pelsator.nds.ncas.session.ConfigurationModel;
import fr.pelsator.nds.ncas.session.SharedMemory;
import fr.pelsator.nds.nvs.NvsTestSupport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.ws.rs.client.Client;

import org.apache.catalina.startup.Tomcat;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.rest.CentreonRestStandIn;

/**
 * NCAS as its start runs it: embedded Tomcat with the listener and pages, the configuration file in
 * /opt/nds/ncas, the Centreon stand-in databases, CLAPI stand-in, REST v2 stand-in and RRD files,
 * a keystore made by keytool, the engine command file a plain file.
 */
class NcasWebTest {

	static final String ROOT = "/opt/nds/ncas/";
	static final DateTimeFormatter RAW = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss z");

	@TempDir
	static Path dir;
	static ConfigurationModel conf = new ConfigurationModel();
	static CentreonRestStandIn centreonApi;
	static Tomcat tomcat;
	static String web, rest, soap;
	static Path commands, store;

	@BeforeAll
	static void start() throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/?allowMultiQueries=true", "nds", "nds"); Statement st = c.createStatement()) {
			for (String file : new String[] { "centreon.sql", "centreon_storage.sql", "reporting.sql" })
				st.execute(Files.readString(Paths.get("stubs/centreon", file)));
		}
		assertEquals(0, new ProcessBuilder("stubs/centreon/make-rrd", dir.toString(), "1").inheritIO().start().waitFor());
		Path clapi = dir.resolve("clapi");
		Files.copy(Paths.get("stubs/centreon/clapi"), clapi, StandardCopyOption.COPY_ATTRIBUTES);
		store = dir.resolve("clapi-data/objects.clapi");
		commands = Files.createFile(dir.resolve("centengine.cmd"));
		centreonApi = new CentreonRestStandIn(0, "srv-web-01").start();

		for (String db : new String[] { "centreon", "centstorage", "centstatus" }) {
			ConfigurationModel.class.getMethod("set" + cap(db) + "_user", String.class).invoke(conf, "nds");
			ConfigurationModel.class.getMethod("set" + cap(db) + "_password", String.class).invoke(conf, "nds");
		}
		conf.setClapi_binPath(clapi.toString());
		conf.setClapi_password("secret");
		conf.setCentreonExternalCommand(commands.toString());
		conf.setRrdPath(dir.resolve("metrics") + "/");
		conf.setServerKeystore(NvsTestSupport.keystore(dir));
		conf.setServerKeystorePass(NvsTestSupport.STORE_PASS);
		conf.setServerKeyPass(NvsTestSupport.STORE_PASS);
		conf.setServerPort(NvsTestSupport.freePort());
		conf.setWebServicePort(NvsTestSupport.freePort());
		conf.setWebServiceSSLPort(NvsTestSupport.freePort());
		SharedMemory sm = new SharedMemory();
		sm.setConfiguration(conf);
		XStream xstream = new XStream(new DomDriver());
		xstream.autodetectAnnotations(true);
		Files.createDirectories(Paths.get(ROOT));
		// the REST v2 address has no setter: it is only in the file
		Files.writeString(Paths.get(ROOT, "sharedmemory.dbs"), xstream.toXML(sm).replace("<centreonApiUrl></centreonApiUrl>",
				"<centreonApiUrl>http://127.0.0.1:" + centreonApi.getPort() + CentreonRestStandIn.BASE + "</centreonApiUrl>"));

		tomcat = WebAppLauncher.start(new String[] { "0", "src/main/webapp/ncas", "fr.pelsator.nds.ncas.web" });
		web = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/";
		rest = "https://127.0.0.1:" + conf.getWebServiceSSLPort() + "/rest/ncas";
		soap = "http://127.0.0.1:" + conf.getWebServicePort() + conf.getWebServiceUrl();
		// the first collect fills the model
		for (int i = 0; i < 100 && SharedMemory.getInstance().getModel().isHostExistByHostname("srv-db-01") == null; i++)
			Thread.sleep(100);
	}

	@AfterAll
	static void stop() throws Exception {
		if (tomcat != null) {
			tomcat.stop();
			tomcat.destroy();
		}
		centreonApi.close();
		// the listener deregisters the JDBC drivers when it stops
		DriverManager.registerDriver(new org.mariadb.jdbc.Driver());
		SharedMemory.setInstance(null);
	}

	static String cap(String s) {
		return Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}

	@Test
	void settingsPagesSaveAndRestartTheServices() throws Exception {
		assertTrue(get("index").body.contains("<td>Base Centstorage</td><td>true</td>"));
		assertTrue(get("index?data=system").body.contains("\"cpu\""));
		String page = post("generalsettings", "collector=&collectorName=NCAS test&collectorPrefix=NCAS&collectorAdminMail=&collectorFrequency=30");
		assertTrue(page.contains("La configuration à été appliquée"), page);
		assertTrue(Files.readString(Paths.get(ROOT, "sharedmemory.dbs")).contains("<collectorName>NCAS test</collectorName>"));
		// the restarted services answer again
		assertTrue(get("centreonsettings").body.contains("CLAPI (initialisé : true)"));
		Client c = NcasRestClient.createClient();
		assertEquals("NCAS", NcasRestClient.status(c, rest).getPrefix());
		c.close();
	}

	@Test
	void nagiosToolsInstallThenExportAndImportTheConfiguration() throws Exception {
		Files.createDirectories(Paths.get("/usr/lib/nagios/plugins"));
		post("nagios", "installOpenManage=");
		assertTrue(Files.isExecutable(Paths.get("/usr/lib/nagios/plugins/check_openmanage")));
		assertTrue(Files.readString(store).contains("STPL;ADDHOSTTEMPLATE;nds-openmanage;nds-openmanage"));

		assertTrue(post("nagios", "export=").contains("Export :"));
		Response download = null;
		for (int i = 0; i < 100 && (download == null || download.disposition == null); i++) {
			Thread.sleep(100);
			download = get("nagios");
		}
		assertTrue(download.disposition.contains("exportNagios-"));
		Workbook wb = WorkbookFactory.create(new ByteArrayInputStream(download.bytes));
		Sheet services = wb.getSheet("Services");
		Row mysql = null;
		for (Row row : services)
			if (row.getRowNum() > 0 && row.getCell(3).getStringCellValue().equals("MySQL"))
				mysql = row;
		assertEquals("Escalade-N2", mysql.getCell(4).getStringCellValue());
		mysql.getCell(9).setCellValue(7);
		ByteArrayOutputStream edited = new ByteArrayOutputStream();
		wb.write(edited);

		upload("nagios", "import", "config.xlsx", edited.toByteArray());
		String page = "";
		for (int i = 0; i < 100 && !page.contains("Configuration OK"); i++) {
			Thread.sleep(100);
			page = get("nagios").body;
		}
		assertTrue(page.contains("Centreon Engine reloaded"), page);
		assertEquals("7", sql("centreon", "SELECT service_normal_check_interval FROM service WHERE service_id = 4"));
	}

	@Test
	void centreonPagesShowLookupNotificationsExportAndImport() throws Exception {
		assertTrue(get("centreonlookup").body.contains("<td>srv-db-01</td><td>MySQL</td>"));
		// epoch seconds read as a date of this century
		assertTrue(get("nagiosnotification").body.matches("(?s).*<tr><td>20\\d\\d-.*"));

		new ProcessBuilder(conf.getClapi_binPath(), "-u", "admin", "-p", "secret", "-o", "HOST", "-a", "ADD", "-v", "srv-web-01;Web;127.0.0.1;;Central;Servers").start().waitFor();
		Response clapi = request("centreonexport", "hostGroupCheckBox=Servers".getBytes(StandardCharsets.UTF_8), "application/x-www-form-urlencoded");
		assertTrue(clapi.disposition.endsWith("_export.clapi"));
		assertEquals("HOST;ADD;srv-web-01;Web;127.0.0.1;;Central;Servers\n", clapi.body);

		HostImportationModel host = new HostImportationModel();
		host.setAddress("127.0.0.9");
		host.setVersion("2c");
		host.setCommunity("public");
		PingServiceImportationModel ping = new PingServiceImportationModel("Ping", 2);
		ping.setID("Ping");
		host.getServices().put("Ping", ping);
		HashMap<String, HostImportationModel> map = new HashMap<>();
		map.put("h1", host);
		SharedMemory.getInstance().setCentreonImportationMap(map);
		String page = post("centreonimport", "name_h1=srv-new&desc_h1=New server&notification_h1=Escalade-N1&checkbox_h1=Ping&name_h1_Ping=Ping&description_h1_Ping=Ping");
		assertTrue(page.contains("<td>srv-new</td><td>Ping</td><td>OK</td>"), page);
		assertEquals("127.0.0.9", sql("centreon", "SELECT host_address FROM host WHERE host_name = 'srv-new'"));
	}

	@Test
	void excelGenericImportAddsTemplatesHostsAndServices() throws Exception {
		XSSFWorkbook wb = new XSSFWorkbook();
		String[][][] sheets = { { { "Nom" }, { "ups-01", "Onduleur", "127.0.0.1", "2c", "public", "Energie", "tpl-ups" } },
				{ { "Hote" }, { "", "tpl-ups", "Batterie", ".1.3.6.1.2.1.33.1.2.1.0", "^2$=OK\n^3$=CRITICAL" } } };
		for (String[][] rows : sheets) {
			Sheet sheet = wb.createSheet();
			for (int i = 0; i < rows.length; i++) {
				Row row = sheet.createRow(i);
				for (int j = 0; j < rows[i].length; j++)
					row.createCell(j).setCellValue(rows[i][j]);
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		wb.write(bytes);
		Files.createDirectories(Paths.get("/usr/lib/nagios/plugins"));
		String page = upload("excelgenericimport", "submit", "generic.xlsx", bytes.toByteArray()).body;
		// the template row is named after its template and lists its service
		assertTrue(page.contains("<td>Template tpl-ups</td><td>Batterie</td><td>OK</td>"), page);
		String objects = Files.readString(store);
		assertTrue(objects.contains("STPL;SETPARAM;tpl-ups-Batterie;check_command_arguments;!.1.3.6.1.2.1.33.1.2.1.0!^2$=OK , ^3$=CRITICAL"), objects);
		assertTrue(objects.contains("HOST;ADD;ups-01;Onduleur;127.0.0.1;tpl-ups;Central;Energie"), objects);
	}

	@Test
	void genericCollectorsAreAddedOnceThenDeleted() throws Exception {
		String add = "action=add&name=hosts&type=SQLQuesryJob&trigger=cronly&cronExpression=0 0 * * * ?&query=SELECT COUNT(*) FROM hosts"
				+ "&address=127.0.0.1&port=3306&database=centreon_storage&user=nds&password=nds&id=db&group=SQL&description=";
		assertTrue(post("gencollector", add).contains("<td>hosts</td>"));
		assertTrue(post("gencollector", add).contains("This reporting name already exist"));
		assertFalse(post("gencollector", "action=delete&id=hosts").contains("<td>hosts</td>"));
	}

	@Test
	void maintenanceExportIsOneZipDownload() throws Exception {
		Response zip = get("maintenance?action=export");
		assertEquals("application/zip", zip.type);
		boolean configuration = false;
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.bytes))) {
			for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry())
				configuration |= e.getName().endsWith("sharedmemory.dbs");
		}
		assertTrue(configuration);
		assertTrue(get("maintenance").body.contains("iptables -t filter -A INPUT -p tcp --dport " + conf.getWebServiceSSLPort()));
	}

	@Test
	void restRoutesAnswerTheLibraryClient() throws Exception {
		Client c = NcasRestClient.createClient();
		assertTrue(NcasRestClient.monitoring(c, rest).isHostExistByHostname("srv-web-01") != null);

		EventsQuery events = new EventsQuery();
		EventQuery q = new EventQuery();
		q.setUuid(new SupElementUUID("NCAS-1-Host-srv-db-01"));
		q.setSize(10);
		events.queries.add(q);
		// the first host event: retry and type differ
		String dbRow = sql("centreon_storage", "SELECT CONCAT(ctime, '/', retry, '/', msg_type) FROM logs WHERE host_name = 'srv-db-01' AND service_description IS NULL ORDER BY ctime LIMIT 1");
		boolean found = false;
		for (Event e : NcasRestClient.events(c, rest, events).events.values())
			found |= (e.ctime + "/" + e.retry + "/" + e.msg_type).equals(dbRow);
		assertTrue(found, dbRow);

		GraphsQuery graphs = new GraphsQuery();
		GraphQuery g = new GraphQuery();
		long now = System.currentTimeMillis() / 1000;
		g.setUuid(new SupElementUUID("NCAS-1-Host-srv-web-01-Svc-Ping"));
		g.setStart(now - 3600);
		g.setEnd(now);
		g.setStep(300);
		graphs.queries.add(g);
		assertFalse(NcasRestClient.graphs(c, rest, graphs).queries.get(0).metrics.get(0).values.isEmpty());

		AcknowledgeQuery ack = new AcknowledgeQuery();
		ack.setId("NCAS-1-Host-srv-web-01-Svc-HTTP");
		ack.setAuthor("noc");
		ack.setComment("seen");
		NcasRestClient.acknowledge(c, rest, ack);
		DowntimeQuery downtime = new DowntimeQuery();
		downtime.setId("NCAS-1-Host-srv-db-01");
		downtime.setStart(now);
		downtime.setEnd(now + 60);
		downtime.setAuthor("noc");
		downtime.setComment("work");
		NcasRestClient.downtime(c, rest, downtime);
		DeleteDowntimeQuery delete = new DeleteDowntimeQuery();
		delete.setId("NCAS-1-Host-sw-core-01");
		delete.setDowntimeId("11");
		NcasRestClient.deleteDowntime(c, rest, delete);
		String sent = Files.readString(commands);
		assertTrue(sent.contains("ACKNOWLEDGE_SVC_PROBLEM;srv-web-01;HTTP;2;1;1;noc;seen"), sent);
		assertTrue(sent.contains("SCHEDULE_AND_PROPAGATE_HOST_DOWNTIME;srv-db-01;" + now + ";" + (now + 60)), sent);
		assertTrue(sent.contains("DEL_HOST_DOWNTIME;11"), sent);

		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new java.awt.image.BufferedImage(2, 2, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
		NcasRestClient.pushImage(c, rest, "rest.png", png.toByteArray());
		assertEquals(2, ImageIO.read(new ByteArrayInputStream(get("imageproxy?name=rest.png").bytes)).getWidth());

		MultipleRawDataModel data = new MultipleRawDataModel();
		data.setBasics(new BasicRawDataModel[] { raw("fan", ZonedDateTime.now().plusHours(2)) });
		NcasRestClient.pushMultipleRawData(c, rest, data);
		assertTrue(SharedMemory.getInstance().getGenericCollectorModel().isServiceExist("fan") != null);
		c.close();

		// one sheet a month; each traffic header over its own column
		Workbook wb = WorkbookFactory.create(new ByteArrayInputStream(get(rest + "/exportTrafficExcel/sw-core-01/Traffic-Gi0-1").bytes));
		assertEquals(3, wb.getNumberOfSheets());
		assertEquals("traffic_in", wb.getSheetAt(0).getRow(0).getCell(1).getStringCellValue());
		assertEquals("traffic_out", wb.getSheetAt(0).getRow(0).getCell(2).getStringCellValue());
	}

	@Test
	void adminAndTv5RoutesAreServedBesideNcas() throws Exception {
		String base = rest.replace("/ncas", "");
		assertTrue(get(base + "/admin/centreon/export/db").body.contains("CREATE TABLE `host`"));
		assertEquals(200, get(base + "/admin/centreon/applycfg").code);
		assertEquals(1, centreonApi.getReloads());

		// a plugin zip: scripts become executable, the check_icmp binary keeps its rights
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			for (String name : new String[] { "nagios/plugins/check_icmp", "nagios/plugins/check_test.sh" }) {
				out.putNextEntry(new ZipEntry(name));
				out.write("#!/bin/sh\n".getBytes(StandardCharsets.UTF_8));
			}
		}
		Files.createDirectories(Paths.get("/usr/lib/nagios/plugins"));
		assertEquals(200, request(base + "/admin/nagios/import/plugins", zip.toByteArray(), "application/octet-stream").code);
		assertEquals("rwxrwxr-x", PosixFilePermissions.toString(Files.getPosixFilePermissions(Paths.get("/usr/lib/nagios/plugins/check_test.sh"))));
		assertEquals("rw-r--r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(Paths.get("/usr/lib/nagios/plugins/check_icmp"))));

		Path channels = Paths.get("/tmp/channels_ncastest.json");
		Files.writeString(channels, "[{\"id\":5}]");
		try {
			assertTrue(get(base + "/tv5/vdcm/channels/export").body.contains("{\"id\":5}"));
		} finally {
			Files.delete(channels);
		}
	}

	@Test
	void soapGroupsAnswer() throws Exception {
		String now = ZonedDateTime.now().format(RAW);
		ZonedDateTime expiration = ZonedDateTime.now().plusHours(3).withNano(0);
		assertTrue(soap("setRawDataWithExpirationDate", "<sourceId>SRC</sourceId><groupId>GRP</groupId><systemId>SYS</systemId><id>door</id><name>Door</name>"
				+ "<state>2</state><dateTime>" + now + "</dateTime><expirationTime>" + expiration.format(RAW) + "</expirationTime><output>open</output><perfdata></perfdata>").contains(">true<"));
		ServiceModel door = SharedMemory.getInstance().getGenericCollectorModel().isServiceExist("Door");
		assertEquals(expiration.toEpochSecond(), door.getStatusExpirationTime().toEpochSecond());

		assertTrue(soap("getXMLCollectorData", "").contains("srv-db-01"));
		assertTrue(soap("getJSONCollectorData", "").contains("srv-db-01"));
		long end = System.currentTimeMillis() / 1000;
		assertTrue(soap("getXMLGraph", "<id>NCAS-1-Host-srv-web-01-Svc-Ping</id><start>" + (end - 3600) + "</start><end>" + end + "</end><nbValues>300</nbValues>").contains("value timestamp"));
		assertTrue(soap("getXMLEventsBySize", "<id>NCAS-1-Host-srv-db-01</id><size>5</size>").contains("msg_type"));
		assertTrue(soap("acknowledgeUUID", "<id>NCAS-1-Host-srv-db-01</id><author>noc</author><comment>soap</comment>").contains(">OK<"));
		assertTrue(Files.readString(commands).contains("ACKNOWLEDGE_HOST_PROBLEM;srv-db-01;2;1;1;noc;soap"));
		new ProcessBuilder(conf.getClapi_binPath(), "-u", "admin", "-p", "secret", "-o", "HG", "-a", "ADD", "-v", "Soap;Soap").start().waitFor();
		assertTrue(soap("exportCentreonConfiguration", "").contains("HG;ADD;Soap;Soap"));
		assertTrue(soap("scanHost", "<arg0>127.0.0.1</arg0><arg1>" + SnmpAgent.start() + "</arg1><arg2>public</arg2><arg3>2</arg3>").contains("&lt;isReachableBySnmp&gt;true"));
		assertTrue(soap("pushImageToProxy", "<name>../out.png</name><image>AA==</image>").contains("Invalid image name"));
	}

	static BasicRawDataModel raw(String id, ZonedDateTime expiration) {
		BasicRawDataModel b = new BasicRawDataModel();
		b.setSourceId("SRC");
		b.setGroupId("GRP");
		b.setSystemId("SYS");
		b.setServiceId(id);
		b.setServiceName(id);
		b.setDateTime(ZonedDateTime.now().format(RAW));
		b.setExpirationTime(expiration.format(RAW));
		b.setExpirationOutput("stale");
		b.setOutput("OK");
		b.setPerfdata("");
		return b;
	}

	static String sql(String db, String query) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/" + db, "nds", "nds"); ResultSet rs = c.createStatement().executeQuery(query)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	static String soap(String method, String parameters) throws Exception {
		return request(soap, ("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns:" + method + " xmlns:ns=\"http://webservices.ncas.nds.pelsator.fr/\">"
				+ parameters + "</ns:" + method + "></S:Body></S:Envelope>").getBytes(StandardCharsets.UTF_8), "text/xml; charset=UTF-8").body;
	}

	static class Response {
		int code;
		String type, disposition, body;
		byte[] bytes;
	}

	static Response get(String page) throws Exception {
		return request(page, null, null);
	}

	/** POSTs a form (values not yet encoded) and returns the page */
	static String post(String page, String form) throws Exception {
		StringBuilder body = new StringBuilder();
		for (String field : form.isEmpty() ? new String[0] : form.split("&")) {
			String[] kv = field.split("=", 2);
			body.append(body.length() > 0 ? "&" : "").append(kv[0]).append('=').append(URLEncoder.encode(kv[1], StandardCharsets.UTF_8));
		}
		return request(page, body.toString().getBytes(StandardCharsets.UTF_8), "application/x-www-form-urlencoded").body;
	}

	/** POSTs a multipart form: the file as "fichier" and the named submit button */
	static Response upload(String page, String button, String fileName, byte[] file) throws Exception {
		String b = "----ncas" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + button + "\"\r\n\r\nx\r\n--" + b
				+ "\r\nContent-Disposition: form-data; name=\"fichier\"; filename=\"" + fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(file);
		body.write(("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return request(page, body.toByteArray(), "multipart/form-data; boundary=" + b);
	}

	static Response request(String page, byte[] body, String type) throws Exception {
		URL url = new URL(page.startsWith("http") ? page : web + page);
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		if (c instanceof javax.net.ssl.HttpsURLConnection) {
			// the collector's own certificate
			javax.net.ssl.SSLContext ssl = javax.net.ssl.SSLContext.getInstance("TLS");
			java.security.KeyStore ks = java.security.KeyStore.getInstance("JKS");
			try (java.io.InputStream in = Files.newInputStream(Paths.get(conf.getServerKeystore()))) {
				ks.load(in, NvsTestSupport.STORE_PASS.toCharArray());
			}
			javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(ks);
			ssl.init(null, tmf.getTrustManagers(), null);
			((javax.net.ssl.HttpsURLConnection) c).setSSLSocketFactory(ssl.getSocketFactory());
		}
		if (body != null) {
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", type);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body);
			}
		}
		Response r = new Response();
		r.code = c.getResponseCode();
		r.type = c.getContentType();
		r.disposition = c.getHeaderField("Content-Disposition");
		java.io.InputStream in = r.code < 400 ? c.getInputStream() : c.getErrorStream();
		r.bytes = in == null ? new byte[0] : in.readAllBytes();
		r.body = new String(r.bytes, StandardCharsets.UTF_8);
		return r;
	}
}
