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
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import fr.pelsator.nds.lib.commons.SupElementUUID;
import fr.pelsator.nds.lib.ncas.models.InstanceModel;
import fr.pelsator.nds.lib.ncas.models.ServiceModel;
import fr.pelsator.nds.ncas.mysql.DbCentreonNdsConfiguration;
import fr.pelsator.nds.ncas.server.GenericCollectorController;
import fr.pelsator.nds.ncas.session.AbstractGenericCollectorConfiguration;
import fr.pelsator.nds.ncas.session.ConfigurationModel;
import fr.pelsator.nds.ncas.session.SQLJobConfiguration;
import fr.pelsator.nds.ncas.session.SharedMemory;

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
