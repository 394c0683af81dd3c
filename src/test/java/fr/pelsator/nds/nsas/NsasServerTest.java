package fr.pelsator.nds.nsas;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import fr.pelsator.nds.lib.commons.WebAppLauncher;
import fr.pelsator.nds.lib.rest.nsas.AbstractNsasRestClient;
import fr.pelsator.nds.lib.rest.nsas.NsasRestBroadcastEndpoint;
import fr.pelsator.nds.lib.rest.nsas.NsasRestClientEndpoint;
import fr.pelsator.nds.lib.rest.nsas.NsasRestCollectEndpoint;
import fr.pelsator.nds.lib.rest.nsas.NsasRestPredictifEndpoint;
import fr.pelsator.nds.lib.rest.nsas.NsasRestServerEndpoint;
import fr.pelsator.nds.lib.rest.nsas.NsasRestViewEndpoint;
import fr.pelsator.nds.nsas.server.ServerController;
import fr.pelsator.nds.nsas.session.ConfigurationModel;
import fr.pelsator.nds.nsas.session.SharedMemory;
import fr.pelsator.nds.nsas.web.context.ApplicationContextListener;
import fr.pelsator.nds.nvs.NvsTestSupport;
import fr.pelsator.nds.nvs.NvsTestSupport.Player;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.ws.rs.ForbiddenException;
import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The display server as its start runs it: embedded Tomcat with the NSAS listener and servlet, the
 * configuration file in /opt/nds/nsas, an nds database of this run and a keystore made by keytool;
 * no licence file, so the restrictive mode.
 */
class NsasServerTest {

	static final String DB = NvsTestSupport.dbName("nds_nsas");
	static final String ROOT = "/opt/nds/nsas/";
	static final String PLAYER = "00:11:22:33:44:77";
	static final String SECRET_MD5 = "5ebe2294ecd0e0f08eab7690d2a6ee69";
	static final String[][] SOAP_COPIES = { { "/nws", "http://WebServices.nvs.fenvavio.fr/" }, { "/nsas", "http://WebServices.nsas.nds.pelsator.fr/" } };

	@TempDir
	static Path dir;
	static ConfigurationModel conf = new ConfigurationModel();
	static String keystore;
	static Tomcat tomcat;
	static String web, rest, soap;

	@BeforeAll
	static void start() throws Exception {
		NvsTestSupport.database(DB,
				"INSERT INTO user (login, password, is_admin) VALUES ('admin', MD5('secret'), 1)",
				"INSERT INTO user (login, password, is_admin, role) VALUES ('airtrack', MD5('secret'), 0, 'AIRTRACK')",
				"INSERT INTO color (color_id) VALUES (1)",
				"INSERT INTO view (view_id, view_name, view_width, view_height, view_color_id) VALUES (1, 'Main', 800, 600, 1)",
				"INSERT INTO device (device_uuid, device_name, device_type, device_valid) VALUES ('" + PLAYER + "', 'player1', 'test', 1)",
				"INSERT INTO display (display_id, display_device_uuid, display_remote_id, display_mode) VALUES (1, '" + PLAYER + "', 0, 'view')",
				"INSERT INTO display_view_relation VALUES (1, 1)").closeConnection();
		keystore = NvsTestSupport.keystore(dir);

		conf.setSqlDatabase(DB);
		conf.setSqlUser(NvsTestSupport.SQL_USER);
		conf.setSqlPass(NvsTestSupport.SQL_PASS);
		conf.setServerKeystore(keystore);
		conf.setServerKeystorePass(NvsTestSupport.STORE_PASS);
		conf.setServerKeyPass(NvsTestSupport.STORE_PASS);
		conf.serverPort = NvsTestSupport.freePort();
		conf.setWebServicePort(NvsTestSupport.freePort());
		conf.setWebServiceSSLPort(NvsTestSupport.freePort());
		// the virtual element controller ends the process on any SQL error, as while an import restores the tables
		conf.virtualElementFrequency = 3600;
		SharedMemory sm = new SharedMemory();
		sm.setConfiguration(conf);
		Files.createDirectories(Paths.get(ROOT));
		Files.writeString(Paths.get(ROOT, "sharedmemory.dbs"), new XStream(new DomDriver()).toXML(sm));

		tomcat = WebAppLauncher.start(new String[] { "0", "src/main/webapp/nsas", "fr.pelsator.nds.nsas.web" });
		web = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort();
		rest = "https://127.0.0.1:" + conf.getWebServiceSSLPort() + "/rest";
		soap = "http://127.0.0.1:" + conf.getWebServicePort();
		awaitServer(null);
	}

	@AfterAll
	static void stop() throws Exception {
		if (tomcat != null) {
			tomcat.stop();
			tomcat.destroy();
		}
		// the listener deregisters the JDBC drivers when it stops; the next tests configure a new server
		DriverManager.registerDriver(new org.mariadb.jdbc.Driver());
		SharedMemory.setInstance(null);
		NvsTestSupport.dropDatabase(DB);
	}

	/** Waits until a server controller other than the given one runs its player server */
	static void awaitServer(ServerController previous) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end && (ServerController.getInstance() == previous || !ServerController.getInstance().isSslServerRunning())) {
			Thread.sleep(200);
		}
		assertTrue(ServerController.getInstance().isSslServerRunning());
	}

	/** The SOAP client's cookies: a login holds for its HTTP session */
	static CookieManager cookies = new CookieManager();

	static String soap(String[] copy, String service, String method, String parameters) throws Exception {
		URI uri = new URI(soap + copy[0] + service);
		HttpURLConnection c = (HttpURLConnection) uri.toURL().openConnection();
		cookies.get(uri, Map.of()).forEach((name, values) -> values.forEach(value -> c.addRequestProperty(name, value)));
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
		try (OutputStream out = c.getOutputStream()) {
			out.write(("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ns:" + method + " xmlns:ns=\"" + copy[1] + "\">"
					+ parameters + "</ns:" + method + "></soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8));
		}
		cookies.put(uri, c.getHeaderFields());
		return new String((c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8);
	}

	/** The text of the return element of a SOAP answer */
	static String soapReturn(String answer) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(answer.getBytes(StandardCharsets.UTF_8)))
				.getElementsByTagName("return").item(0).getTextContent();
	}

	static String login(String[] copy, String service) throws Exception {
		return soap(copy, service, "login", "<username>admin</username><password>" + SECRET_MD5 + "</password>");
	}

	static boolean userExists(String login) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/" + DB, NvsTestSupport.SQL_USER, NvsTestSupport.SQL_PASS);
				ResultSet rs = c.createStatement().executeQuery("SELECT login FROM user WHERE login = '" + login + "'")) {
			return rs.next();
		}
	}

	@Test
	void eachRestGroupAnswersAnAdministrator() throws Exception {
		Client admin = AbstractNsasRestClient.createClient("admin", "secret");
		assertEquals(ApplicationContextListener.getUuid(), NsasRestServerEndpoint.getUUID(admin, rest));
		assertTrue(NsasRestServerEndpoint.getRunningStatus(admin, rest));
		assertNotNull(NsasRestClientEndpoint.getClientsStatus(admin, rest));
		assertTrue(NsasRestCollectEndpoint.getCollectorStatus(admin, rest).isEmpty());
		assertFalse(NsasRestPredictifEndpoint.hasPredictif(admin, rest));
		assertTrue(NsasRestBroadcastEndpoint.postAsrunMessage(admin, rest, "{}"));
		NsasRestViewEndpoint.importImage(admin, rest, "logo.png", new byte[] { 1, 2, 3 });
		assertArrayEquals(new byte[] { 1, 2, 3 }, NsasRestViewEndpoint.getImage(admin, rest, "logo.png"));
		// an update goes to the update folder, where the update list reads
		NsasRestServerEndpoint.importUpdate(admin, rest, "player.pkg", new byte[] { 4 });
		assertTrue(NsasRestServerEndpoint.getXmlUpdateList(admin, rest).contains("player.pkg"));
		// notification and sync have no library client; a device without token gets no push
		assertEquals("false", admin.target(rest).path("notification/sendSimplePushToDevice").request().header("uuid", "unknown")
				.header("message", "hello").post(Entity.text("")).readEntity(String.class));
		assertTrue(new String(admin.target(rest).path("sync/export/db/nds").request().get(byte[].class), StandardCharsets.UTF_8).contains("CREATE TABLE `user`"));
		admin.close();
	}

	@Test
	void basicAuthRefusesWrongPasswordsAndOtherRoles() throws Exception {
		Client wrong = AbstractNsasRestClient.createClient("admin", "wrong");
		assertThrows(NotAuthorizedException.class, () -> NsasRestServerEndpoint.getUUID(wrong, rest));
		Client airtrack = AbstractNsasRestClient.createClient("airtrack", "secret");
		assertTrue(NsasRestClientEndpoint.getClientsWirelessLAN(airtrack, rest).isEmpty());
		assertThrows(ForbiddenException.class, () -> NsasRestServerEndpoint.getUUID(airtrack, rest));
		wrong.close();
		airtrack.close();
	}

	@Test
	void bothSoapCopiesLogInAndAnswerEachService() throws Exception {
		String time = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss z").format(new java.util.Date());
		for (String[] copy : SOAP_COPIES) {
			assertTrue(soap(copy, "/view", "getXmlImageList", "").contains("UserNotLoggedException"));
			for (String service : new String[] { "/client", "/collect", "/view", "/server", "/rawDatastore", "/notification", "/broadcast" }) {
				String answer = login(copy, service);
				assertTrue(answer.contains(">true</return>"), answer);
			}
			assertTrue(soap(copy, "/server", "getRunningStatus", "").contains(">true</return>"));
			assertTrue(soap(copy, "/client", "getClientStatus", "").contains("<return><map"));
			assertTrue(soap(copy, "/collect", "getCollectorStatus", "").contains("<return><map"));
			assertTrue(soap(copy, "/view", "getXmlImageList", "").contains("images"));
			assertTrue(soap(copy, "/rawDatastore", "setRawData", "<sourceId>9</sourceId><groupId>g</groupId><systemId>host1</systemId><id>svc1</id><name>Svc</name>"
					+ "<state>2</state><dateTime>" + time + "</dateTime><output>CRITICAL</output><perfdata>load=5</perfdata>").contains(">true</return>"));
			assertTrue(soap(copy, "/notification", "sendPushToDevice", "<arg0>unknown</arg0><arg1>hello</arg1>").contains(">false</return>"));
			assertTrue(soap(copy, "/broadcast", "postAsrunMessage", "<jsonMessage>{}</jsonMessage>").contains(">true</return>"));
			// another client, without the session cookie of these logins, is not logged in
			CookieManager session = cookies;
			cookies = new CookieManager();
			assertTrue(soap(copy, "/view", "getXmlImageList", "").contains("UserNotLoggedException"));
			assertTrue(soap(copy, "/broadcast", "postAsrunMessage", "<jsonMessage>{}</jsonMessage>").contains("UserNotLoggedException"));
			cookies = session;
		}
	}

	@Test
	void compressedMonitoringInflatesToTheMonitoringXml() throws Exception {
		for (String[] copy : SOAP_COPIES) {
			assertTrue(login(copy, "/collect").contains(">true</return>"));
			Inflater inflater = new Inflater();
			inflater.setInput(Base64.getDecoder().decode(soapReturn(soap(copy, "/collect", "getCompressedXmlMonitoring", ""))));
			byte[] xml = new byte[1 << 20];
			int length = inflater.inflate(xml);
			assertTrue(inflater.finished());
			inflater.end();
			assertEquals(soapReturn(soap(copy, "/collect", "getXmlMonitoring", "")), new String(xml, 0, length, StandardCharsets.UTF_8));
		}
	}

	@Test
	void maintenanceExportsThenImportsDatabaseAndFiles() throws Exception {
		Path sound = Paths.get(ROOT, "sounds", "alarm.wav");
		Files.write(sound, new byte[] { 7 });
		byte[] zip = new URL(web + "/maintenance?action=export").openStream().readAllBytes();
		List<String> entries = new ArrayList<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
				entries.add(e.getName());
			}
		}
		assertEquals(List.of("tmp/nds.sql", "tmp/nsas.zip"), entries);

		// what is lost after the export comes back with the import: a user row, a sound in the sound folder
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/" + DB, NvsTestSupport.SQL_USER, NvsTestSupport.SQL_PASS)) {
			c.createStatement().execute("DELETE FROM user WHERE login = 'airtrack'");
		}
		Files.delete(sound);
		HttpURLConnection post = (HttpURLConnection) new URL(web + "/maintenance?action=import").openConnection();
		post.setDoOutput(true);
		post.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
		try (OutputStream out = post.getOutputStream()) {
			out.write("--XyZ\r\nContent-Disposition: form-data; name=\"fichier\"; filename=\"backup.zip\"\r\nContent-Type: application/zip\r\n\r\n".getBytes(StandardCharsets.UTF_8));
			out.write(zip);
			out.write("\r\n--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
		}
		assertTrue(new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("Maintenance"));
		assertTrue(userExists("airtrack"));
		assertTrue(Files.exists(sound));
		assertFalse(Files.exists(Paths.get(ROOT, "images", "alarm.wav")));
	}

	@Test
	void aPlayerOpensATlsSession() throws Exception {
		try (Player player = new Player(keystore, conf.serverPort)) {
			assertTrue(player.await("IDENT", 10).contains("SERVERVERSION="));
			player.send("SOT\";\"TYPE=32\";\"EOT");
			player.await("AUTH", 10);
			player.send("SOT\";\"TYPE=AUTH\";\"MACADDRESS=" + PLAYER + "\";\"HOSTNAME=player1\";\"IPADDRESS=127.0.0.1\";\"DEVICETOKEN=tok\";\"MODEL=test\";\"VERSION=1.0"
					+ "\";\"USERNAME=admin\";\"PASSWORD=" + SECRET_MD5 + "\";\"TIMEZONE=Europe/Paris\";\"SCREENWIDTH=800\";\"SCREENHEIGHT=600\";\"EOT");
			player.await("AUTHSUCCESS", 10);
		}
	}

	@Test
	void reloadStopsThenStartsEveryService() throws Exception {
		ServerController before = ServerController.getInstance();
		Client admin = AbstractNsasRestClient.createClient("admin", "secret");
		NsasRestServerEndpoint.reload(admin, rest);
		admin.close();
		awaitServer(before);
		assertNotSame(before, ServerController.getInstance());
		assertFalse(before.isAlive());
		// REST and both SOAP copies are published again
		long end = System.currentTimeMillis() + 30000;
		String answer = "";
		while (!answer.contains(">true</return>") && System.currentTimeMillis() < end) {
			Thread.sleep(500);
			try {
				answer = login(SOAP_COPIES[1], "/server");
			} catch (Exception e) {
				answer = "";
			}
		}
		assertTrue(login(SOAP_COPIES[0], "/server").contains(">true</return>"));
		Client again = AbstractNsasRestClient.createClient("admin", "secret");
		assertTrue(NsasRestServerEndpoint.getRunningStatus(again, rest));
		again.close();
	}
}
