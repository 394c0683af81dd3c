package fr.pelsator.nds.nvs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.fenvavio.com.nds.messages.ClientStatusEvent;
import fr.fenvavio.com.nds.messages.CollectorStatusEvent;
import fr.fenvavio.com.nds.messages.HeartBeatEvent;
import fr.fenvavio.com.snmp.SnmpAgent;
import fr.fenvavio.com.snmp.workers.SnmpClient;
import fr.fenvavio.com.socket.SSLServer;
import fr.fenvavio.com.socket.SSLServerClient;
import fr.fenvavio.sgbd.MySQL.MySQLDataSourceManager;
import fr.pelsator.nds.lib.ncas.models.CollectorModel;
import fr.pelsator.nds.lib.ncas.models.HostModel;
import fr.pelsator.nds.lib.ncas.models.InstanceModel;
import fr.pelsator.nds.lib.commons.NHDSv2Protocol;
import fr.pelsator.nds.nsas.server.ServerController;
import fr.pelsator.nds.nsas.session.ConfigurationModel;
import fr.pelsator.nds.nvs.ClientsControllers._PlayerV3;
import fr.pelsator.nds.nvs.Controllers.ProxyController;
import fr.pelsator.nds.nvs.Data.SharedMemories.MonitoringSharedMemory;
import fr.pelsator.nds.nvs.Data.SharedMemories.StatusSharedMemory;
import fr.pelsator.nds.nvs.Data.VirtualElement;
import fr.pelsator.nds.nvs.NvsTestSupport.Player;

import java.beans.PropertyChangeSupport;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.InflaterInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Player sessions over the real TLS server started by ServerController: the display player
 * (V3_NHDS), the alert lamp (V3_NLA), the status client (V3_NAS) and a player behind a reverse
 * proxy; the remote control of the walls and the virtual elements the server evaluates.
 */
class PlayerSessionTest {

	static final String PLAYER = "00:11:22:33:44:55";
	static final String LAMP = "00:11:22:33:44:66";
	/** A player of the first wall of the remote control */
	static final String WALL = "300D4D5E-5BC5-5CDC-B5BD-D4975F11C1D3";
	static final String HOST = "Centreon-1-Host-srv1";
	static final String DB = NvsTestSupport.dbName("nds_nvs_session");

	@TempDir
	static Path dir;
	static String keystore;
	static ConfigurationModel conf;
	static MySQLDataSourceManager sql;
	static ServerController server;

	@BeforeAll
	static void start() throws Exception {
		sql = NvsTestSupport.database(DB,
				"INSERT INTO color (color_id) VALUES (1)",
				"INSERT INTO view (view_id, view_name, view_width, view_height, view_color_id) VALUES (1, 'Main', 800, 600, 1)",
				"INSERT INTO component (component_view_id, component_type, component_x, component_y, component_width, component_height, component_text, component_data_uid) VALUES (1, 'rect', 10, 10, 100, 50, '[NAME]', 'Centreon-1-Host-srv1')",
				"INSERT INTO device (device_uuid, device_name, device_type, device_valid) VALUES ('" + PLAYER + "', 'player1', 'test', 1)",
				"INSERT INTO display (display_id, display_device_uuid, display_remote_id, display_mode) VALUES (1, '" + PLAYER + "', 0, 'view')",
				"INSERT INTO display_view_relation VALUES (1, 1)",
				"INSERT INTO virtualHost (virtualHost_id, virtualHost_name) VALUES (7, 'Lamp group')",
				"INSERT INTO device (device_uuid, device_name, device_type, device_valid) VALUES ('" + LAMP + "', 'lamp1', 'nla', 1)",
				"INSERT INTO display (display_id, display_device_uuid, display_remote_id) VALUES (2, '" + LAMP + "', 0)",
				"INSERT INTO display_virtualElement_relation VALUES (2, 7)",
				"INSERT INTO user (login, password, is_admin) VALUES ('admin', MD5('secret'), 1)",
				"INSERT INTO view (view_id, view_name, view_width, view_height, view_color_id) VALUES (2, 'Second', 800, 600, 1)",
				"INSERT INTO device (device_uuid, device_name, device_type, device_valid) VALUES ('" + WALL + "', 'wall1', 'test', 1)",
				"INSERT INTO display (display_id, display_device_uuid, display_remote_id, display_mode) VALUES (3, '" + WALL + "', 0, 'view')",
				"INSERT INTO display_view_relation VALUES (3, 1), (3, 2)",
				"INSERT INTO virtualHost (virtualHost_id, virtualHost_name, virtualHost_definition) VALUES (8, 'Core routers', "
						+ "'<virtualElement><elements><element id=\"1\" virtualElement=\"false\">" + HOST + "</element></elements><formula>(1)*1</formula></virtualElement>')");
		CollectorModel collector = new CollectorModel("Centreon");
		InstanceModel instance = new InstanceModel("Centreon-1");
		HostModel host = new HostModel(HOST);
		host.setName("srv1");
		host.setCurrentState(1);
		host.setHard(true);
		instance.getHosts().put(HOST, host);
		collector.getInstances().put("Centreon-1", instance);
		MonitoringSharedMemory.getInstance().setCollector("Centreon", collector);
		keystore = NvsTestSupport.keystore(dir);
		conf = NvsTestSupport.configure(DB, keystore, dir);
		conf.remoteControlPort = NvsTestSupport.freePort();
		server = NvsTestSupport.startServer(conf);
	}

	@AfterAll
	static void stop() throws Exception {
		NvsTestSupport.stopServer(server);
		MonitoringSharedMemory.getInstance().removeCollector("Centreon");
		sql.closeConnection();
		NvsTestSupport.dropDatabase(DB);
	}

	/** The licence in force (restrictive mode) admits one more player only once the last one left */
	@AfterEach
	void playerGone() throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (StatusSharedMemory.getInstance().getNbActiveClients() > 0 && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
	}

	private static Player connect(int type) throws Exception {
		Player player = new Player(keystore, conf.serverPort);
		String ident = player.await("IDENT", 10);
		assertTrue(ident.contains("SERVERVERSION="));
		player.send("SOT\";\"TYPE=" + type + "\";\"EOT");
		return player;
	}

	private static String auth(String uuid, String name) {
		return "SOT\";\"TYPE=AUTH\";\"MACADDRESS=" + uuid + "\";\"HOSTNAME=" + name + "\";\"IPADDRESS=127.0.0.1\";\"DEVICETOKEN=tok"
				+ "\";\"MODEL=test\";\"VERSION=1.0\";\"USERNAME=admin\";\"PASSWORD=5ebe2294ecd0e0f08eab7690d2a6ee69\";\"TIMEZONE=Europe/Paris"
				+ "\";\"SCREENWIDTH=800\";\"SCREENHEIGHT=600\";\"EOT";
	}

	@Test
	void aPlayerLogsInAndReceivesItsView() throws Exception {
		try (Player player = connect(32)) {
			player.await("AUTH", 10);
			player.send(auth(PLAYER, "player1"));
			String success = player.await("AUTHSUCCESS", 10);
			assertEquals("view", NHDSv2Protocol.getValueOf(success, "DISPLAY0_MODE"));
			assertEquals("true", NHDSv2Protocol.getValueOf(success, "USERVALID"));
			player.await("SOUNDSLIST", 10);
			player.send("SOT\";\"TYPE=READY\";\"EOT");

			String init = player.await("INIT", 10);
			assertEquals("1", NHDSv2Protocol.getValueOf(init, "CONFID"));
			assertEquals("Main", NHDSv2Protocol.getValueOf(init, "CONFNAME"));
			assertEquals("1", NHDSv2Protocol.getValueOf(init, "NBRECT"));
			String rect = player.await("RECT", 15);
			assertEquals("1", NHDSv2Protocol.getValueOf(rect, "CONFID"));
			player.await("VALIDCONFIG", 10);
			String sw = player.await("SWITCHCONFIG", 15);
			assertEquals("0", NHDSv2Protocol.getValueOf(sw, "DISPLAY"));
			assertEquals("1", NHDSv2Protocol.getValueOf(sw, "CONFID"));

			player.send("SOT\";\"TYPE=SESSION\";\"MESSAGETYPE=CLOSE\";\"EOT");
			assertEquals("false", NHDSv2Protocol.getValueOf(player.await("SESSION", 10), "VALID"));
			player.send("SOT\";\"TYPE=SESSION\";\"MESSAGETYPE=OPEN\";\"USERNAME=admin\";\"PASSWORD=5ebe2294ecd0e0f08eab7690d2a6ee69\";\"EOT");
			assertEquals("true", NHDSv2Protocol.getValueOf(player.await("SESSION", 10), "VALID"));
			player.send("SOT\";\"TYPE=NOSUCHTYPE\";\"EOT");
			player.await("ERROR", 10);

			try (Connection c = sql.getConnection(); ResultSet rs = c.createStatement().executeQuery(
					"SELECT device_online, device_token FROM device WHERE device_uuid = '" + PLAYER + "'")) {
				rs.next();
				assertEquals(1, rs.getInt(1));
				assertEquals("tok", rs.getString(2));
			}
		}
	}

	/** With no licence file (restrictive mode, one player) a second device gets no session while the first is served */
	@Test
	void theLicenceRefusesASecondPlayer() throws Exception {
		try (Player player = connect(32)) {
			player.await("AUTH", 10);
			player.send(auth(PLAYER, "player1"));
			player.await("SOUNDSLIST", 10);
			try (Player second = new Player(keystore, conf.serverPort)) {
				assertThrows(AssertionError.class, () -> second.await("IDENT", 3));
			}
		}
	}

	/** A keypad line D{wall}BTN{n}D{..} shows the n-th view on the displays of the wall's players */
	@Test
	void theRemoteControlSwitchesTheViewOfAWallPlayer() throws Exception {
		try (Player player = connect(32); Socket keypad = new Socket("127.0.0.1", conf.remoteControlPort)) {
			player.await("AUTH", 10);
			player.send(auth(WALL, "wall1"));
			player.await("SOUNDSLIST", 10);
			player.send("SOT\";\"TYPE=READY\";\"EOT");
			// the rotation starts on the second view
			assertEquals("2", NHDSv2Protocol.getValueOf(player.await("SWITCHCONFIG", 20), "CONFID"));
			// the rotation of the views stops, the keypad chooses
			player.send("SOT\";\"TYPE=VIEWCONTROL\";\"ACTIONUUID=SWITCHPLAYPAUSE\";\"EOT");
			keypad.getOutputStream().write("D0BTN1D00\nexit\n".getBytes(StandardCharsets.US_ASCII));
			String sw = player.await("SWITCHCONFIG", 10);
			assertEquals("0", NHDSv2Protocol.getValueOf(sw, "DISPLAY"));
			assertEquals("1", NHDSv2Protocol.getValueOf(sw, "CONFID"));
		}
	}

	/** A player whose first display has no view but whose second has one is configured: it gets its view */
	@Test
	void aPlayerWithAViewOnItsSecondDisplayOnlyIsServed() throws Exception {
		String dual = "00:11:22:33:44:88";
		try (Connection c = sql.getConnection(); Statement st = c.createStatement()) {
			st.execute("INSERT INTO device (device_uuid, device_name, device_type, device_valid) VALUES ('" + dual + "', 'dual1', 'test', 1)");
			st.execute("INSERT INTO display (display_id, display_device_uuid, display_remote_id, display_mode) VALUES (10, '" + dual + "', 0, 'view'), (11, '" + dual + "', 1, 'view')");
			st.execute("INSERT INTO display_view_relation VALUES (11, 1)");
		}
		try (Player player = connect(32)) {
			player.await("AUTH", 10);
			player.send(auth(dual, "dual1"));
			player.await("SOUNDSLIST", 10);
			player.send("SOT\";\"TYPE=READY\";\"EOT");
			assertEquals("1", NHDSv2Protocol.getValueOf(player.await("INIT", 10), "CONFID"));
		}
	}

	@Test
	void anUnknownPlayerIsRegisteredThenRefused() throws Exception {
		try (Player player = connect(32)) {
			player.await("AUTH", 10);
			player.send(auth("AA:BB:CC:DD:EE:FF", "newplayer"));
			String msg = player.await("MSG", 10);
			assertEquals("Device added", NHDSv2Protocol.getValueOf(msg, "MESSAGE"));
		}
		try (Connection c = sql.getConnection(); ResultSet rs = c.createStatement().executeQuery(
				"SELECT device_valid, display_width FROM device JOIN display ON display_device_uuid = device_uuid WHERE device_uuid = 'AA:BB:CC:DD:EE:FF'")) {
			assertTrue(rs.next());
			assertEquals(0, rs.getInt(1));
			assertEquals(800, rs.getInt(2));
		}
	}

	@Test
	void aLampGetsTheColourOfItsVirtualElement() throws Exception {
		try (Player lamp = connect(1)) {
			lamp.await("AUTH", 10);
			lamp.send(auth(LAMP, "lamp1"));
			lamp.await("SYSTEMINFO", 10);
			String color = lamp.await("COLOR", 15);
			// an empty virtual element is OK: green block
			assertEquals("3", NHDSv2Protocol.getValueOf(color, "BLOCK"));
			assertEquals("0", NHDSv2Protocol.getValueOf(color, "COLOR"));
		}
	}

	@Test
	void aVirtualElementTakesTheStateOfItsHost() throws Exception {
		String state = null;
		long end = System.currentTimeMillis() + 15000;
		while (!"2".equals(state) && System.currentTimeMillis() < end) {
			Thread.sleep(500);
			try (Connection c = sql.getConnection(); ResultSet rs = c.createStatement().executeQuery(
					"SELECT virtualHost_current_state FROM virtualHost WHERE virtualHost_id = 8")) {
				rs.next();
				state = rs.getString(1);
			}
		}
		// the host is down: the virtual element is critical, in its table and in memory
		assertEquals("2", state);
		assertEquals(VirtualElement.VeState.CRITICAL, MonitoringSharedMemory.getInstance().getVirtualHost(8)._state);
	}

	@Test
	void aPlayerReachesTheServerThroughAReverseProxy() throws Exception {
		int port = NvsTestSupport.freePort();
		SSLServer proxy = new SSLServer(port, 10000, keystore, NvsTestSupport.STORE_PASS, NvsTestSupport.STORE_PASS, true, false);
		ProxyController controller = new ProxyController("127.0.0.1", port, keystore, NvsTestSupport.STORE_PASS, NvsTestSupport.STORE_PASS);
		controller.setDaemon(true);
		controller.start();
		try {
			SSLServerClient control = proxy.accept();
			control.write("still there ?");
			assertEquals("yes i am", control.read());
			control.write("new client");
			assertEquals("ok", control.read());
			// the server dials the proxy for the player, then speaks to it as to a direct player
			SSLServerClient player = proxy.accept();
			assertTrue(player.read().contains("TYPE=IDENT"));
			player.write("SOT\";\"TYPE=32\";\"EOT");
			assertEquals("AUTH", NHDSv2Protocol.getValueOf(player.read(), "TYPE"));
			player.close();
			control.close();
		} finally {
			controller.cancel();
			proxy.close();
		}
	}

	@Test
	void aStatusClientReceivesStatusEventsThenHeartBeats() throws Exception {
		Field field = StatusSharedMemory.class.getDeclaredField("_collectorStatusChange");
		field.setAccessible(true);
		PropertyChangeSupport collectorStatus = (PropertyChangeSupport) field.get(StatusSharedMemory.getInstance());
		int listeners = collectorStatus.getPropertyChangeListeners().length;
		try (Player nas = connect(40)) {
			List<Object> events = new ArrayList<>();
			while (events.isEmpty() || !(events.get(events.size() - 1) instanceof HeartBeatEvent)) {
				byte[] data = Base64.getDecoder().decode(nas.client.read(5000));
				try (ObjectInputStream in = new ObjectInputStream(new InflaterInputStream(new ByteArrayInputStream(data)))) {
					events.add(in.readObject());
				}
			}
			assertTrue(events.get(0) instanceof ClientStatusEvent);
			assertTrue(events.get(1) instanceof CollectorStatusEvent);
		}
		// the ended session leaves no listener on the shared status
		for (long end = System.currentTimeMillis() + 10000; collectorStatus.getPropertyChangeListeners().length > listeners
				&& System.currentTimeMillis() < end; Thread.sleep(100)) {
		}
		assertEquals(listeners, collectorStatus.getPropertyChangeListeners().length);
	}

	/** An update that fails on the way leaves the session sending, so the broken link is noticed */
	@Test
	void aFailedUpdateDoesNotSilenceThePlayer() throws Exception {
		Path update = Files.writeString(dir.resolve("update.zip"), "zip");
		try (ServerSocket peer = new ServerSocket(0); Socket s = new Socket("127.0.0.1", peer.getLocalPort())) {
			_PlayerV3 player = new _PlayerV3(null, new SSLServerClient(s, 1000)) {
				@Override
				protected void processIncomingMessage(String type, String incomming) {
				}
			};
			s.close();
			assertThrows(IOException.class, () -> player.sendMacOsXUpdate(update.toString()));
			assertThrows(IOException.class, () -> player.sendSocket("SOT\";\"TYPE=ACK\";\"EOT"));
		}
	}

	/** A rectangle's remote SNMP set action, clicked on the player, sets the OID on the agent */
	@Test
	void aRectangleActionSetsAnOidOnTheSnmpAgent() throws Exception {
		String door = "00:11:22:33:44:77", oid = ".1.3.6.1.4.1.6302.2.1.2.14.2.0";
		int port = SnmpAgent.start();
		try (Connection c = sql.getConnection(); Statement st = c.createStatement()) {
			st.execute("INSERT INTO view (view_id, view_name, view_width, view_height, view_color_id) VALUES (3, 'Door', 800, 600, 1)");
			st.execute("INSERT INTO component (component_view_id, component_type, component_text, component_data_uid, component_xml_external_id) VALUES (3, 'rect', 'Door', '"
					+ HOST + "', '<options><actions><action name=\"Open\" type=\"remote_snmpset\" arg=\"127.0.0.1;" + port + ";2;" + oid + ";private;INTEGER=7\"/></actions></options>')");
			st.execute("INSERT INTO device (device_uuid, device_name, device_type, device_valid) VALUES ('" + door + "', 'door1', 'test', 1)");
			st.execute("INSERT INTO display (display_id, display_device_uuid, display_remote_id, display_mode) VALUES (9, '" + door + "', 0, 'view')");
			st.execute("INSERT INTO display_view_relation VALUES (9, 3)");
		}
		SnmpClient agent = new SnmpClient("udp:127.0.0.1/" + port, "private", 2, null);
		try (Player player = connect(32)) {
			player.await("AUTH", 10);
			player.send(auth(door, "door1"));
			player.await("SOUNDSLIST", 10);
			player.send("SOT\";\"TYPE=READY\";\"EOT");
			// the rectangle's action carries the UUID of the server's action model
			Matcher m = Pattern.compile("type=\"remote_snmpset\"[^>]*arg=\"([^\"]+)\"")
					.matcher(NHDSv2Protocol.getValueOf(player.await("RECT", 15), "ACTION"));
			assertTrue(m.find());
			player.await("SWITCHCONFIG", 15);
			player.send("SOT\";\"TYPE=ACTION\";\"ACTIONUUID=" + m.group(1) + "\";\"EOT");
			String value = "";
			for (long end = System.currentTimeMillis() + 10000; !value.equals("7") && System.currentTimeMillis() < end; Thread.sleep(200)) {
				value = agent.get(oid).toValueString();
			}
			assertEquals("7", value);
		} finally {
			agent.close();
		}
	}
}
