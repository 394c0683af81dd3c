package fr.pelsator.nds.ncas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import fr.fenvavio.com.socket.SSLClient;
import fr.fenvavio.sgbd.MySQL.MySQLDataSourceManager;
import fr.pelsator.nds.lib.commons.SupElementUUID;
import fr.pelsator.nds.lib.ncas.models.HostModel;
import fr.pelsator.nds.lib.ncas.models.InstanceModel;
import fr.pelsator.nds.lib.ncas.models.ServiceModel;
import fr.pelsator.nds.ncas.mysql.DbCentreonNdsConfiguration;
import fr.pelsator.nds.ncas.server.ClientServer;
import fr.pelsator.nds.ncas.server.CollectController;
import fr.pelsator.nds.ncas.server.GenericCollectorController;
import fr.pelsator.nds.ncas.session.AbstractGenericCollectorConfiguration;
import fr.pelsator.nds.ncas.session.ConfigurationModel;
import fr.pelsator.nds.ncas.session.ReportingConfiguration;
import fr.pelsator.nds.ncas.session.SQLJobConfiguration;
import fr.pelsator.nds.ncas.session.SharedMemory;
import fr.pelsator.nds.ncas.web.context.ApplicationContextListener;

/**
 * NCAS collector core against the Centreon stand-in databases (stubs/centreon) and the CLAPI
 * stand-in.
 */
class NcasCoreTest {

	@TempDir
	static Path dir;

	/**
	 * Loads the stand-in schemas and their seed into the MariaDB of the tests
	 */
	static void loadCentreonStandIn() throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/?allowMultiQueries=true", "nds", "nds");
				Statement st = c.createStatement()) {
			for (String file : new String[] { "centreon.sql", "centreon_storage.sql" })
				st.execute(new String(Files.readAllBytes(Paths.get("stubs/centreon", file)), StandardCharsets.UTF_8));
		}
	}

	/**
	 * Collector configuration pointing at the stand-ins
	 */
	static ConfigurationModel standIn() throws Exception {
		Path clapi = dir.resolve("clapi");
		if (!Files.exists(clapi))
			Files.copy(Paths.get("stubs/centreon/clapi"), clapi, StandardCopyOption.COPY_ATTRIBUTES);
		ConfigurationModel conf = new ConfigurationModel();
		conf.setCentreon_user("nds");
		conf.setCentreon_password("nds");
		conf.setCentstorage_user("nds");
		conf.setCentstorage_password("nds");
		conf.setCentstatus_user("nds");
		conf.setCentstatus_password("nds");
		conf.setClapi_binPath(clapi.toString());
		conf.setClapi_password("secret");
		return conf;
	}

	@BeforeAll
	static void load() throws Exception {
		loadCentreonStandIn();
	}

	@Test
	void initializeProbesBothDatabasesAndClapi() throws Exception {
		SharedMemory sm = new SharedMemory();
		sm.setConfiguration(standIn());
		sm.initialize();
		assertTrue(sm.isMysqlCentreonInitialized());
		assertTrue(sm.isMysqlCentstorageInitialized());
		assertTrue(sm.isClapiInitialized());
		assertNotNull(sm.getGenericCollectorModel());

		// A refused probe leaves only its own flag down
		ConfigurationModel conf = standIn();
		conf.setCentreon_password("wrong");
		conf.setClapi_password("");
		SharedMemory refused = new SharedMemory();
		refused.setConfiguration(conf);
		refused.initialize();
		assertFalse(refused.isMysqlCentreonInitialized());
		assertTrue(refused.isMysqlCentstorageInitialized());
		assertFalse(refused.isClapiInitialized());
	}

	@Test
	void configurationIsSavedAndReadBack() throws Exception {
		SharedMemory sm = new SharedMemory();
		sm.setConfiguration(standIn());
		ReportingConfiguration report = new ReportingConfiguration();
		report.setName("Daily traffic");
		report.setType(ReportingConfiguration.REPORTINGJOBTYPE.SaturationJob);
		report.setMaxAgeStats(ZonedDateTime.now().minusYears(1));
		report.setHostgroupList(new String[] { "Servers", "Network" });
		sm.getConfiguration().getReportings().put(report.getName(), report);
		sm.getConfiguration().getGenericCollectors().put("down", sqlJob("down", 3307, "SELECT 1"));
		SharedMemory.setInstance(sm);
		ApplicationContextListener.setConfigurationPath(dir.resolve("sharedmemory.dbs").toString());
		ApplicationContextListener.save();

		SharedMemory back = ApplicationContextListener.load();
		ReportingConfiguration r = back.getConfiguration().getReportings().get("Daily traffic");
		assertEquals(report.getMaxAgeStats(), r.getMaxAgeStats());
		assertEquals("Daily_traffic", r.getFileSystemDirName());
		assertEquals(3307, ((SQLJobConfiguration) back.getConfiguration().getGenericCollectors().get("down")).getPort());
		// the collector status is not saved: read back, it is up, as on a new instance
		assertTrue(back.getCollectorStatus());
		// the omitted fields come back with initialize
		back.initialize();
		assertNotNull(back.getCachedAcknowledgedUuids());
		assertTrue(back.isMysqlCentstorageInitialized());
	}

	@Test
	void bootstrapInsertsTheNdsObjectsOnce() throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/centreon", "nds", "nds")) {
			assertTrue(DbCentreonNdsConfiguration.initializeNdsConfiguration(c));
			assertTrue(DbCentreonNdsConfiguration.initializeNdsConfiguration(c));
			assertEquals(14, count(c, "SELECT COUNT(*) FROM command WHERE command_name LIKE 'nds-%'"));
			assertEquals(1, count(c, "SELECT COUNT(*) FROM host WHERE host_name = 'nds-generic-host' AND host_register = '0'"));
			assertEquals(1, count(c, "SELECT COUNT(*) FROM service WHERE service_description = 'nds-generic-service' AND service_register = '0'"));
			assertEquals(1, count(c, "SELECT COUNT(*) FROM hostgroup WHERE hg_name = 'NDS_AUTODISCOVERY'"));
			assertEquals(1, count(c, "SELECT COUNT(*) FROM timeperiod WHERE tp_name = 'nds-24-24'"));
		}
	}

	@Test
	void genericSqlCollectorPublishesTheQueryResult() throws Exception {
		SharedMemory sm = new SharedMemory();
		sm.setConfiguration(standIn());
		sm.initialize();
		SharedMemory.setInstance(sm);

		HashMap<String, AbstractGenericCollectorConfiguration> jobs = new HashMap<>();
		jobs.put("down", sqlJob("down", 3306, "SELECT name, state FROM hosts WHERE state <> 0"));
		// the configured port is the one used: nothing listens on this one
		jobs.put("elsewhere", sqlJob("elsewhere", 1, "SELECT name FROM hosts"));
		GenericCollectorController.getInstance().update(jobs);
		try {
			ServiceModel down = waitForService(sm, "down");
			assertEquals(0, down.getCurrentState());
			assertEquals("<html><table><tr><td><b>name</b></td><td><b>state</b></td></tr><tr><td>srv-db-01</td><td>1</td></tr></table></html>", down.getOutput());
			// numeric cells are the perfdata, labelled by the first column
			assertEquals(1.0, down.getPerfdata().get("srv-db-01").getValue());

			ServiceModel elsewhere = waitForService(sm, "elsewhere");
			assertEquals(2, elsewhere.getCurrentState());
			assertTrue(elsewhere.getOutput().startsWith("Fail to get data"));
		} finally {
			GenericCollectorController.getInstance().terminate();
		}
	}

	/**
	 * SharedMemory initialized on the stand-ins, with the listener's database managers
	 */
	private static SharedMemory started() throws Exception {
		SharedMemory sm = new SharedMemory();
		sm.setConfiguration(standIn());
		sm.initialize();
		SharedMemory.setInstance(sm);
		ApplicationContextListener.setSqlCentstatus(new MySQLDataSourceManager("//127.0.0.1:3306/centreon_storage", "nds", "nds"));
		ApplicationContextListener.setSqlCentstorage(ApplicationContextListener.getSqlCentstatus());
		ApplicationContextListener.setSqlCentreon(new MySQLDataSourceManager("//127.0.0.1:3306/centreon", "nds", "nds"));
		return sm;
	}

	@Test
	void collectCycleBuildsTheModelFromTheCentreonDatabases() throws Exception {
		loadCentreonStandIn();
		SharedMemory sm = started();
		CollectController cc = new CollectController(sm.getConfiguration());
		assertTrue(cc.update());
		assertTrue(sm.getCollectorStatus());

		InstanceModel im = sm.getModel().getInstances().get("NCAS-1");
		assertEquals("Central", im.getName());
		assertEquals("Serveurs", im.getHostgroups().get("Servers").getAlias());
		HostModel db = im.getHost("NCAS-1-Host-srv-db-01");
		assertEquals(1, db.getCurrentState());
		assertEquals("Server being replaced", db.getAcknowledge().values().iterator().next().getComment());
		assertEquals(170.0, db.getElevation());
		assertEquals(2, db.getService("NCAS-1-Host-srv-db-01-Svc-MySQL").getCurrentState());
		// "lat,lon" gives elevation 0
		assertEquals(0.0, im.getHost("NCAS-1-Host-srv-web-01").getElevation());
		assertEquals(0.5, im.getHost("NCAS-1-Host-srv-web-01").getService("NCAS-1-Host-srv-web-01-Svc-Ping").getPerfdata().get("rta").getValue());
		assertEquals(1, im.getHost("NCAS-1-Host-sw-core-01").getService("NCAS-1-Host-sw-core-01-Svc-Ping").getDowntime().size());

		// a poller silent for more than 8 minutes is down
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/centreon_storage", "nds", "nds");
				Statement st = c.createStatement()) {
			st.execute("UPDATE instances SET last_alive = UNIX_TIMESTAMP() - 600");
		}
		cc.update();
		assertFalse(sm.getCollectorStatus());
		assertFalse(sm.getModel().getInstances().get("NCAS-1").isActive());
		loadCentreonStandIn();
	}

	@Test
	void aHostOfAnUnknownPollerDoesNotStopTheStatusUpdates() throws Exception {
		loadCentreonStandIn();
		SharedMemory sm = started();
		// a host still in the status tables of a poller that is gone
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/centreon_storage", "nds", "nds");
				Statement st = c.createStatement()) {
			st.execute("INSERT INTO centreon.host (host_id, host_name) VALUES (99, 'srv-old-01')");
			st.execute("INSERT INTO hosts (host_id, instance_id, name) VALUES (99, 2, 'srv-old-01')");
		}
		try {
			assertTrue(new CollectController(sm.getConfiguration()).update());
			InstanceModel im = sm.getModel().getInstances().get("NCAS-1");
			assertEquals(2, im.getHost("NCAS-1-Host-srv-db-01").getService("NCAS-1-Host-srv-db-01-Svc-MySQL").getCurrentState());
		} finally {
			loadCentreonStandIn();
		}
	}

	@Test
	void socketServerAnswersItsClient() throws Exception {
		SharedMemory sm = started();
		new CollectController(sm.getConfiguration()).update();
		ConfigurationModel conf = sm.getConfiguration();
		Path keystore = dir.resolve("collector.keystore.jks");
		new ProcessBuilder("keytool", "-genkeypair", "-alias", "ncas", "-keyalg", "RSA", "-dname", "CN=localhost", "-storetype", "JKS",
				"-keystore", keystore.toString(), "-storepass", "secret", "-keypass", "secret").inheritIO().start().waitFor();
		Path commands = Files.createFile(dir.resolve("centengine.cmd"));
		try (ServerSocket free = new ServerSocket(0)) {
			conf.setServerPort(free.getLocalPort());
		}
		conf.setServerKeystore(keystore.toString());
		conf.setServerKeystorePass("secret");
		conf.setServerKeyPass("secret");
		conf.setCentreonExternalCommand(commands.toString());

		ClientServer server = new ClientServer();
		ApplicationContextListener.setClientServer(server);
		server.start();
		SSLClient client = new SSLClient();
		try {
			for (int i = 0; i < 50 && !connect(client, conf); i++)
				Thread.sleep(100);
			assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><request type=\"request\" request=\"status\">true</request>",
					ask(client, "<request type=\"request\" request=\"status\"/>"));
			assertTrue(ask(client, "<request type=\"request\" request=\"prefix\"/>").contains(">NCAS</request>"));
			assertTrue(ask(client, "<request type=\"request\" request=\"monitoring schema\"/>").contains("<host id=\"NCAS-1-Host-srv-db-01\""));
			assertTrue(ask(client, "<request type=\"request\" request=\"json monitoring schema\"/>").contains("\"NCAS-1-Host-srv-db-01\""));
			String events = ask(client, "<request type=\"request\" request=\"monitoring events\"><host id=\"NCAS-1-Host-srv-db-01\" size=\"10\"/></request>");
			assertTrue(events.contains("output=\"Server being replaced\" ") && events.contains("msg_type=\"11\""), events);

			ask(client, "<request type=\"request\" request=\"acknowledgment\"><host id=\"NCAS-1-Host-srv-db-01-Svc-MySQL\" author=\"bob\" comment=\"on&#10;it\"/></request>");
			ask(client, "<request type=\"request\" request=\"downtime\"><host id=\"NCAS-1-Host-sw-core-01\" author=\"bob\" comment=\"fw\" start_time=\"1000\" end_time=\"4600\"/></request>");
			ask(client, "<request type=\"request\" request=\"deletedowntime\"><host id=\"NCAS-1-Host-sw-core-01-Svc-Ping\" downtimeId=\"12\"/></request>");
			// a command naming another collector is ignored
			ask(client, "<request type=\"request\" request=\"acknowledgment\"><host id=\"OTHER-1-Host-srv-db-01\" author=\"bob\" comment=\"no\"/></request>");
			List<String> lines = Files.readAllLines(commands);
			assertEquals(3, lines.size(), lines.toString());
			assertTrue(lines.get(0).endsWith("] ACKNOWLEDGE_SVC_PROBLEM;srv-db-01;MySQL;2;1;1;bob;on it"), lines.get(0));
			assertTrue(lines.get(1).endsWith("] SCHEDULE_HOST_DOWNTIME;sw-core-01;1000;4600;1;0;3600;bob;fw"), lines.get(1));
			assertTrue(lines.get(2).endsWith("] DEL_SVC_DOWNTIME;12"), lines.get(2));
		} finally {
			client.close();
			server.terminate();
		}
	}

	private static boolean connect(SSLClient client, ConfigurationModel conf) {
		try {
			return client.connect(conf.getServerKeystore(), "secret", "secret", "127.0.0.1", conf.getServerPort(), 5000);
		} catch (Exception e) {
			return false;
		}
	}

	private static String ask(SSLClient client, String request) throws Exception {
		client.write(request);
		return client.read();
	}

	private static SQLJobConfiguration sqlJob(String name, int port, String query) {
		SQLJobConfiguration sjc = new SQLJobConfiguration();
		sjc.setName(name);
		sjc.setTrigger(AbstractGenericCollectorConfiguration.GCOLLECTORTRIGGER.cronly);
		sjc.setCronExpression("* * * * * ?");
		sjc.setAddress("127.0.0.1");
		sjc.setPort(port);
		sjc.setDatabase("centreon_storage");
		sjc.setUser("nds");
		sjc.setPassword("nds");
		sjc.setSqlQuery(query);
		sjc.setHostname("sql");
		sjc.setHostgroupname("Generic");
		return sjc;
	}

	private static ServiceModel waitForService(SharedMemory sm, String name) throws InterruptedException {
		SupElementUUID uuid = new SupElementUUID(sm.getConfiguration().getCollectorPrefix(), "1", "sql", name);
		for (int i = 0; i < 100; i++) {
			InstanceModel im = sm.getGenericCollectorModel().getInstances().get(uuid.getInstanceUuid());
			if (im != null && im.getHost(uuid.getHostUuid()) != null && im.getHost(uuid.getHostUuid()).getService(uuid.getUuid()) != null) {
				// the job fills the service in just after adding it
				Thread.sleep(200);
				return im.getHost(uuid.getHostUuid()).getService(uuid.getUuid());
			}
			Thread.sleep(100);
		}
		throw new AssertionError("No service " + name);
	}

	private static int count(Connection c, String sql) throws Exception {
		try (Statement st = c.createStatement(); ResultSet res = st.executeQuery(sql)) {
			res.next();
			return res.getInt(1);
		}
	}
}
