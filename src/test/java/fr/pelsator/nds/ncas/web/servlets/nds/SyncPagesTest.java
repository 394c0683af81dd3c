package fr.pelsator.nds.ncas.web.servlets.nds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import fr.fenvavio.com.snmp.SnmpAgent;
import fr.pelsator.nds.lib.commons.WebAppLauncher;
import fr.pelsator.nds.lib.ncas.models.CollectorModel;
import fr.pelsator.nds.lib.ncas.models.HostModel;
import fr.pelsator.nds.lib.ncas.models.InstanceModel;
import fr.pelsator.nds.ncas.server.iTopSyncController;
import fr.pelsator.nds.ncas.session.ConfigurationModel;
import fr.pelsator.nds.ncas.session.SharedMemory;
import fr.pelsator.nds.ncas.web.context.ApplicationContextListener;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import stubs.rest.ITopStandIn;
import stubs.rest.RrtStandIn;
import stubs.services.PortalStandIn;

/**
 * The three synchronisation pages of NCAS (iTop, RRT, customer portal) against their stand-ins,
 * each producing its CLAPI commands for the CLAPI stand-in.
 */
class SyncPagesTest {

	@RegisterExtension
	static GreenMailExtension smtp = new GreenMailExtension(ServerSetupTest.SMTP);

	@TempDir
	static Path dir;

	static Tomcat tomcat;
	static String web;
	static Path store;
	static ITopStandIn itop;
	static RrtStandIn rrt;
	static PortalStandIn portal;

	@BeforeAll
	static void start() throws Exception {
		itop = new ITopStandIn(0, "stubs/sync/itop.json", "itop", "itop").start();
		rrt = new RrtStandIn(0, "stubs/sync/rrt.json", "noc", "secret").start();
		portal = new PortalStandIn(0, "stubs/sync/portal.json", "portal", "portal").start();
		System.setProperty("ncas.snmpPort", Integer.toString(SnmpAgent.start()));
		System.setProperty("ncas.rrtUrl", "http://127.0.0.1:" + rrt.getPort() + "/api/");
		System.setProperty("ncas.rrtPassword", "secret");
		System.setProperty("ncas.portalAddress", "127.0.0.1:" + portal.getPort());

		// CLAPI stand-in with the objects the runs expect
		Path clapi = dir.resolve("clapi");
		Files.copy(Paths.get("stubs/centreon/clapi"), clapi, StandardCopyOption.COPY_ATTRIBUTES);
		assertEquals(0, new ProcessBuilder(clapi.toString(), "-u", "admin", "-p", "secret", "-i", "stubs/sync/centreon-objects.clapi").start().waitFor());
		store = dir.resolve("clapi-data/objects.clapi");

		ConfigurationModel conf = new ConfigurationModel();
		conf.setClapi_binPath(clapi.toString());
		conf.setClapi_user("admin");
		conf.setClapi_password("secret");
		SharedMemory sm = new SharedMemory();
		sm.setConfiguration(conf);
		// the collector already sees srv-web-01
		CollectorModel model = new CollectorModel(conf.getCollectorPrefix());
		String instance = conf.getCollectorPrefix() + "-1";
		HostModel host = new HostModel(instance + "-Host-srv-web-01");
		host.setName("srv-web-01");
		model.getInstances().put(instance, new InstanceModel(instance));
		model.getInstances().get(instance).getHosts().put(instance + "-Host-srv-web-01", host);
		sm.setModel(model);
		SharedMemory.setInstance(sm);
		ApplicationContextListener.setReportingDir(dir.resolve("reporting") + "/");

		tomcat = WebAppLauncher.start(new String[] { "0", "src/main/webapp/ncas", "fr.pelsator.nds.ncas.web.servlets.nds" });
		web = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/";
	}

	@AfterAll
	static void stop() throws Exception {
		iTopSyncController.getInstance().terminate();
		tomcat.stop();
		tomcat.destroy();
		itop.close();
		rrt.close();
		portal.close();
		SharedMemory.setInstance(null);
	}

	@Test
	void iTopSyncRunsThenAppliesItsChanges() throws Exception {
		String page = post("itopsync", "action=add&name=Client A&description=&type=iTopSyncJob&trigger=cronly&cronExpression=0 0 6 * * ?"
				+ "&itopUrl=http://127.0.0.1:" + itop.getPort() + "/&itopUsername=itop&itopPassword=itop&contracts=SUP-CLIENT-A\r\nSUP-CLIENT-B"
				+ "&excludesservices=Null&from=ncas@example.org&destination=noc@example.org&sujet=iTop&smtpServer=127.0.0.1&smtpPort=" + ServerSetupTest.SMTP.getPort()
				+ "&smtpUsername=&smtpPassword=");
		assertTrue(page.contains("SUP-CLIENT-B"));
		post("itopsync", "action=execute&id=Client A");

		Path changes = dir.resolve("reporting/Client_A/lastchanges.clapi");
		for (int i = 0; i < 600 && !Files.exists(changes); i++)
			Thread.sleep(100);
		String clapi = Files.readString(changes);
		// the configuration read back from CLAPI: the known host is deactivated, the others added with their services
		assertTrue(clapi.contains("HOST;SETPARAM;iTop_sw-ancien;activate;0"), clapi);
		assertTrue(clapi.contains("HOST;ADD;iTop_rtr-paris;Routeur du site de Paris;127.0.0.1;nds-generic-host;Central;Client_A|NetworkDevice"), clapi);
		assertTrue(clapi.contains("HOST;SETCONTACTGROUP;iTop_rtr-paris;SUP-CLIENT-A"), clapi);
		assertTrue(clapi.contains("SERVICE;ADD;iTop_rtr-paris;lo;SNMP-IF"), clapi);
		assertTrue(clapi.contains("HOST;ADD;iTop_srv-intranet;Serveur intranet;127.0.0.2;nds-generic-host|Linux;Central;Client_A|Server"), clapi);
		assertTrue(clapi.contains("HTPL;ADD;iTop_ToFill_APP_Intranet"), clapi);
		assertFalse(clapi.contains("pc-accueil"), clapi);
		// each group is added once
		assertEquals(clapi.indexOf("HG;ADD;Client_A;"), clapi.lastIndexOf("HG;ADD;Client_A;"), clapi);
		String mail = GreenMailUtil.getBody(smtp.getReceivedMessages()[0]);
		assertTrue(mail.contains("iTop_pc-accueil") && mail.contains("iTop_sw-ancien"), mail);

		// the report is listed and downloaded
		page = post("itopsync", "");
		Matcher report = Pattern.compile("report=([^\"]+report\\.log)").matcher(page);
		assertTrue(report.find(), page);
		assertTrue(post("itopsync", "download=&id=Client A&report=" + URLDecoder.decode(report.group(1), StandardCharsets.UTF_8)).contains(" Critiques, "));

		post("itopsync", "action=applylast&id=Client A");
		String objects = Files.readString(store);
		assertTrue(objects.contains("HOST;ADD;iTop_rtr-paris;"));
		assertTrue(objects.contains("HOST;SETPARAM;iTop_sw-ancien;activate;0"));
		assertTrue(Files.exists(dir.resolve("clapi-data/generated/Central.cfg")));
	}

	@Test
	void rrtSyncSimulatesThenImports() throws Exception {
		String before = Files.readString(store);
		String page = post("rrtsync", "simulation=on");
		assertTrue(page.contains("Simulation"));
		assertTrue(page.contains("<td>rtr-hdv</td><td>oui</td><td>OK</td>"), page);
		// known by its bare name in the collector
		assertTrue(page.contains("<td>srv-web-01</td><td>non</td><td>Already exist</td>"), page);
		assertEquals(before, Files.readString(store));

		page = post("rrtsync", "");
		assertTrue(page.contains("Importation"));
		String objects = Files.readString(store);
		assertTrue(objects.contains("HOST;ADD;rtr-hdv;Hotel de Ville;127.0.0.1;Net-Cisco-Standard-SNMP-custom;Central;Mairie_de_Lyon"), objects);
		assertTrue(objects.contains("SERVICE;ADD;rtr-hdv;Gi0/0.101_ping;nds-ping"), objects);
		assertTrue(objects.contains("HOST;ADDHOSTGROUP;rtr-hdv;Opérateur_Orange"), objects);
		assertFalse(objects.contains("HOST;ADD;srv-web-01;"));
		assertFalse(objects.contains("rtr-retire"));
	}

	@Test
	void portalImportSignsInThenImports() throws Exception {
		assertTrue(post("portalsignin", "username=portal&password=wrong&simulation=on").contains("Connexion refusée"));

		String before = Files.readString(store);
		String page = post("portalsignin", "username=portal&password=portal&simulation=on");
		assertTrue(page.contains("Résultats de la simulation"), page);
		assertTrue(page.contains("<td>S001</td><td>oui</td>"), page);
		assertTrue(page.contains("<td>S003</td><td>non</td><td>résiliée</td>"), page);
		assertTrue(page.contains("Supervision des routeurs Juniper-SRX300 non installée"), page);
		assertEquals(before, Files.readString(store));

		page = post("portalsignin", "username=portal&password=portal");
		assertTrue(page.contains("Résultats de l'importation"), page);
		String objects = Files.readString(store);
		assertTrue(objects.contains("HOST;ADD;S001-Agence_Lyon;Agence Lyon;127.0.0.1;Cisco-891|nds-generic-host;Central;Client_A"), objects);
		assertTrue(objects.contains("HOST;SETMACRO;S002-Agence_Nantes;VRF;CLIENT_A"), objects);
		assertFalse(objects.contains("Agence_Brest"));
	}

	/** POSTs a form (values not yet encoded) and returns the page */
	static String post(String page, String form) throws Exception {
		StringBuilder body = new StringBuilder();
		for (String field : form.isEmpty() ? new String[0] : form.split("&")) {
			String[] kv = field.split("=", 2);
			body.append(body.length() > 0 ? "&" : "").append(kv[0]).append('=').append(URLEncoder.encode(kv[1], StandardCharsets.UTF_8));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(web + page).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
