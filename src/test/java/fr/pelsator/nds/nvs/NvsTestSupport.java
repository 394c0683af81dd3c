package fr.pelsator.nds.nvs;

import fr.fenvavio.com.socket.SSLClient;
import fr.fenvavio.sgbd.MySQL.MySQLDataSourceManager;
import fr.pelsator.nds.lib.commons.NHDSv2Protocol;
import fr.pelsator.nds.ncas.server.ClientServer;
import fr.pelsator.nds.ncas.server.CollectController;
import fr.pelsator.nds.ncas.web.context.ApplicationContextListener;
import fr.pelsator.nds.nsas.server.ServerController;
import fr.pelsator.nds.nsas.session.ConfigurationModel;
import fr.pelsator.nds.nsas.session.SharedMemory;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Shared set-up of the NVS tests: an nds database made from the shipped schema on the local
 * MariaDB (nds/nds), a keystore made by keytool, the server configuration, and a player end of
 * the TLS protocol.
 */
public final class NvsTestSupport {

	public static final String SQL_USER = "nds";
	public static final String SQL_PASS = "nds";
	public static final String STORE_PASS = "changeit";

	private NvsTestSupport() {
	}

	/** The name of a test database, of this run only (runs may share the MariaDB server) */
	public static String dbName(String base) {
		return base + "_" + ProcessHandle.current().pid();
	}

	public static void dropDatabase(String name) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", SQL_USER, SQL_PASS);
				Statement st = c.createStatement()) {
			st.execute("DROP DATABASE IF EXISTS " + name);
		}
	}

	/** Creates the database anew from sql/nds.sql, runs the seed statements, returns its manager */
	public static MySQLDataSourceManager database(String name, String... seed) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", SQL_USER, SQL_PASS);
				Statement st = c.createStatement()) {
			st.execute("DROP DATABASE IF EXISTS " + name);
			st.execute("CREATE DATABASE " + name);
		}
		String schema;
		try (InputStream in = NvsTestSupport.class.getResourceAsStream("/sql/nds.sql")) {
			schema = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/" + name, SQL_USER, SQL_PASS);
				Statement st = c.createStatement()) {
			for (String sql : schema.replaceAll("(?m)^--.*$", "").split(";")) {
				if (!sql.isBlank()) st.execute(sql);
			}
			for (String sql : seed) {
				st.execute(sql);
			}
		}
		return new MySQLDataSourceManager("//127.0.0.1/" + name, SQL_USER, SQL_PASS, 5, true);
	}

	/** A JKS keystore holding one self-signed key pair, usable as key and trust store */
	public static String keystore(Path dir) throws Exception {
		File store = dir.resolve("test.keystore.jks").toFile();
		if (store.exists()) return store.getPath();
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "nds",
				"-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "JKS",
				"-keystore", store.getPath(), "-storepass", STORE_PASS, "-keypass", STORE_PASS).redirectErrorStream(true).start();
		p.getInputStream().readAllBytes();
		if (p.waitFor() != 0) throw new IllegalStateException("keytool failed");
		return store.getPath();
	}

	public static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** The server configuration pointing at this database, keystore and folders under dir */
	public static ConfigurationModel configure(String database, String keystore, Path dir) throws Exception {
		SharedMemory.getInstance().initialize();
		ConfigurationModel conf = SharedMemory.getInstance().getConfiguration();
		conf.setSqlAddress("127.0.0.1");
		conf.setSqlDatabase(database);
		conf.setSqlUser(SQL_USER);
		conf.setSqlPass(SQL_PASS);
		conf.serverPort = freePort();
		conf.setServerKeystore(keystore);
		conf.setServerKeystorePass(STORE_PASS);
		conf.setServerKeyPass(STORE_PASS);
		for (String folder : new String[] { "views", "images", "imagesCache", "sounds", "updates", "persistence" }) {
			Files.createDirectories(dir.resolve(folder));
		}
		conf.setViewPath(dir.resolve("views") + File.separator);
		conf.setImagePath(dir.resolve("images").toString());
		conf.setImageCachePath(dir.resolve("imagesCache").toString());
		conf.setSoundPath(dir.resolve("sounds").toString());
		conf.setUpdatePath(dir.resolve("updates").toString());
		conf.setPersistencePath(dir.resolve("persistence") + File.separator);
		return conf;
	}

	/** Starts the display server as the web listener does, and waits for its player port */
	public static ServerController startServer(ConfigurationModel conf) throws Exception {
		ServerController server = new ServerController();
		server.start();
		long end = System.currentTimeMillis() + 20000;
		while (!server.isSslServerRunning() && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		return server;
	}

	public static void stopServer(ServerController server) throws Exception {
		if (server == null) return;
		server.setActive(false);
		server.interrupt();
		server.join(20000);
	}

	/**
	 * NCAS as its listener starts it, on the Centreon stand-in databases (stubs/centreon, loaded
	 * anew; their names are Centreon's own): one collect, then its socket server on a free port
	 * with this keystore, writing the engine's external commands to commands. Stop with stopNcas.
	 */
	public static fr.pelsator.nds.ncas.session.ConfigurationModel startNcas(String keystore, Path commands) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/?allowMultiQueries=true", SQL_USER, SQL_PASS);
				Statement st = c.createStatement()) {
			for (String file : new String[] { "centreon.sql", "centreon_storage.sql" })
				st.execute(Files.readString(Paths.get("stubs/centreon", file)));
		}
		fr.pelsator.nds.ncas.session.ConfigurationModel conf = new fr.pelsator.nds.ncas.session.ConfigurationModel();
		conf.setCentreon_user(SQL_USER);
		conf.setCentreon_password(SQL_PASS);
		conf.setCentstorage_user(SQL_USER);
		conf.setCentstorage_password(SQL_PASS);
		conf.setCentstatus_user(SQL_USER);
		conf.setCentstatus_password(SQL_PASS);
		conf.setServerPort(freePort());
		conf.setServerKeystore(keystore);
		conf.setServerKeystorePass(STORE_PASS);
		conf.setServerKeyPass(STORE_PASS);
		conf.setCentreonExternalCommand(commands.toString());
		fr.pelsator.nds.ncas.session.SharedMemory sm = new fr.pelsator.nds.ncas.session.SharedMemory();
		sm.setConfiguration(conf);
		sm.initialize();
		fr.pelsator.nds.ncas.session.SharedMemory.setInstance(sm);
		ApplicationContextListener.setSqlCentstorage(new MySQLDataSourceManager("//127.0.0.1:3306/centreon_storage", SQL_USER, SQL_PASS));
		ApplicationContextListener.setSqlCentstatus(ApplicationContextListener.getSqlCentstorage());
		ApplicationContextListener.setSqlCentreon(new MySQLDataSourceManager("//127.0.0.1:3306/centreon", SQL_USER, SQL_PASS));
		if (!new CollectController(conf).update()) throw new IllegalStateException("NCAS collect failed");
		ClientServer server = new ClientServer();
		ApplicationContextListener.setClientServer(server);
		server.start();
		return conf;
	}

	public static void stopNcas() throws Exception {
		ClientServer server = ApplicationContextListener.getClientServer();
		if (server == null) return;
		server.terminate();
		server.join(20000);
	}

	/** A player: the TLS client end of the NHDS protocol */
	public static class Player implements AutoCloseable {
		public final SSLClient client = new SSLClient();
		public final List<String> received = new ArrayList<>();

		public Player(String keystore, int port) throws Exception {
			client.connect(keystore, STORE_PASS, STORE_PASS, "127.0.0.1", port, 5000);
		}

		public void send(String pdu) throws Exception {
			client.write(pdu);
		}

		/** Reads until a PDU of this type comes (answering the heartbeat), within seconds */
		public String await(String type, int seconds) throws Exception {
			long end = System.currentTimeMillis() + seconds * 1000L;
			while (System.currentTimeMillis() < end) {
				String line;
				try {
					line = client.read(500);
				} catch (SocketTimeoutException e) {
					continue;
				}
				if (line == null) break;
				received.add(line);
				String t = NHDSv2Protocol.getValueOf(line, "TYPE");
				if (t.equals("ACK")) send("SOT\";\"TYPE=ACK\";\"EOT");
				if (t.equals(type)) return line;
			}
			throw new AssertionError("No " + type + " PDU, received " + received);
		}

		@Override
		public void close() {
			client.close();
		}
	}
}
