package fr.pelsator.nds.player;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.fenvavio.com.socket.SSLServer;
import fr.fenvavio.com.socket.SSLServerClient;
import fr.fenvavio.common.Device;
import fr.fenvavio.common.NHDSConfiguration;
import fr.fenvavio.sgbd.MySQL.MySQLDataSourceManager;
import fr.fenvavio.ui.agenda.model.TaskModel;
import fr.pelsator.nds.lib.commons.NHDSv2Protocol;
import fr.pelsator.nds.lib.languages.LanguageLoader;
import fr.pelsator.nds.lib.ncas.models.CollectorModel;
import fr.pelsator.nds.lib.ncas.models.CollectorStatusModel.CollectorType;
import fr.pelsator.nds.lib.ncas.models.HostModel;
import fr.pelsator.nds.lib.ncas.models.InstanceModel;
import fr.pelsator.nds.lib.player.models.InitModel;
import fr.pelsator.nds.nsas.server.ServerController;
import fr.pelsator.nds.nsas.session.ConfigurationModel;
import fr.pelsator.nds.nvs.Data.CollectorConfiguration;
import fr.pelsator.nds.nvs.Data.SharedMemories.MonitoringSharedMemory;
import fr.pelsator.nds.nvs.NvsTestSupport;
import fr.pelsator.nds.player.common.global;
import fr.pelsator.nds.player.controllers.NHDSController;
import fr.pelsator.nds.player.controllers.agenda.ValidateTask;
import fr.pelsator.nds.player.models.NHDSModel;
import fr.pelsator.nds.player.objects.RectNhdsLabel;
import fr.pelsator.nds.player.views.AcknowledgementInternalFrame;
import fr.pelsator.nds.player.views.DowntimeInternalFrame;
import fr.pelsator.nds.player.views.ScreenSurface;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.AbstractButton;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.joda.time.DateTime;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The player against the display server (ServerController and its NVS core), and against a TLS
 * server speaking its protocol with NHDSv2Protocol (as V3_NHDS does) to see what it sends.
 */
class NDSPlayerTest {

	static final String HOST = "Centreon-1-Host-srv1";

	@TempDir
	static Path dir;
	static String keystore;

	@BeforeAll
	static void keystore() throws Exception {
		keystore = NvsTestSupport.keystore(dir);
		// server files: an image and a sound
		File image = dir.resolve("server/images/Common/ok.png").toFile();
		image.getParentFile().mkdirs();
		BufferedImage red = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		ImageIO.write(red, "png", image);
		File sound = dir.resolve("server/sounds/beep.wav").toFile();
		sound.getParentFile().mkdirs();
		AudioFormat format = new AudioFormat(8000, 8, 1, true, false);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[800]), format, 800), AudioFileFormat.Type.WAVE, sound);
	}

	/**
	 * The server side of a session up to READY: IDENT, AUTH, SYSTEMINFO, the image and sound lists
	 * and the files the player asks for.
	 */
	static HashMap<String, String> handshake(SSLServerClient c) throws Exception {
		HashMap<String, String> seen = new HashMap<>();
		c.write("SOT\";\"TYPE=IDENT\";\"SERVERVERSION=3.0\";\"EOT\n");
		seen.put("IDENT", c.read());
		c.write(NHDSv2Protocol.makePduAuthentication());
		seen.put("AUTH", c.read());
		c.write(NHDSv2Protocol.makeAuthSuccess("server-uuid", "3.0", new HashMap<>(), "true"));
		c.write(NHDSv2Protocol.makePduSystemInfo());
		seen.put("SYSTEMINFO", c.read());
		c.write(NHDSv2Protocol.makePduImagesList(dir.resolve("server/images").toString()));
		c.write(NHDSv2Protocol.makePduSoundsList(dir.resolve("server/sounds").toString()));
		String pdu;
		while (!NHDSv2Protocol.getValueOf(pdu = c.read(), "TYPE").equals("READY")) {
			String type = NHDSv2Protocol.getValueOf(pdu, "TYPE");
			String path = NHDSv2Protocol.getValueOf(pdu, "PATH");
			seen.put(type, path);
			String file = dir.resolve("server/" + (type.equals("GETIMAGE") ? "images/" : "sounds/") + path).toString();
			long size = new File(file).length();
			c.write(type.equals("GETIMAGE") ? NHDSv2Protocol.makePduImageTransfert(size, c.getSizeDeflateFile(file), path)
					: NHDSv2Protocol.makePduSoundTransfert(size, c.getSizeDeflateFile(file), path));
			c.sendFile(new File(file));
		}
		return seen;
	}

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static NHDSConfiguration configuration(String file) {
		NHDSConfiguration conf = new NHDSConfiguration(file);
		conf._keystore = keystore;
		conf._keystorePassword = NvsTestSupport.STORE_PASS;
		conf._username = "admin";
		conf._password = "nds";
		return conf;
	}

	/**
	 * NDS started as its users do, without a display (--width --height), against the display
	 * server's player port (ServerController): it logs in, receives its view, draws it to its
	 * picture files and streams it.
	 */
	@Test
	void headlessPlayerShowsTheViewOfTheServer() throws Exception {
		String db = NvsTestSupport.dbName("nds_player");
		String uuid = Device.getUUID();
		MySQLDataSourceManager sql = NvsTestSupport.database(db, "INSERT INTO color (color_id) VALUES (1)",
				"INSERT INTO view (view_id, view_name, view_width, view_height, view_color_id) VALUES (1, 'Main', 800, 600, 1)",
				"INSERT INTO component (component_view_id, component_type, component_x, component_y, component_width, component_height, component_text, component_data_uid) VALUES (1, 'rect', 10, 10, 100, 50, '[NAME]', '"
						+ HOST + "')",
				"INSERT INTO device (device_uuid, device_name, device_type, device_valid) VALUES ('" + uuid + "', 'player1', 'test', 1)",
				"INSERT INTO display (display_id, display_device_uuid, display_remote_id, display_mode) VALUES (1, '" + uuid + "', 0, 'view')",
				"INSERT INTO display_view_relation VALUES (1, 1)",
				"INSERT INTO user (login, password, is_admin) VALUES ('admin', MD5('secret'), 1)");
		CollectorModel collector = new CollectorModel("Centreon");
		InstanceModel instance = new InstanceModel("Centreon-1");
		HostModel host = new HostModel(HOST);
		host.setName("srv1");
		host.setCurrentState(1);
		host.setHard(true);
		instance.getHosts().put(HOST, host);
		collector.getInstances().put("Centreon-1", instance);
		MonitoringSharedMemory.getInstance().setCollector("Centreon", collector);
		ConfigurationModel conf = NvsTestSupport.configure(db, keystore, dir.resolve("nsas"));
		ServerController server = NvsTestSupport.startServer(conf);

		File home = dir.resolve("player").toFile();
		home.mkdirs();
		NHDSConfiguration nhds = new NHDSConfiguration(new File(home, "nhds.xml").getPath());
		nhds._keystore = keystore;
		nhds._keystorePassword = NvsTestSupport.STORE_PASS;
		nhds._username = "admin";
		nhds._password = "secret";
		nhds.save(new FileOutputStream(new File(home, "nhds.xml")));
		Process nds = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true", "-cp",
				System.getProperty("java.class.path"), NDS.class.getName(), "--ip=127.0.0.1", "--port=" + conf.serverPort, "--width=800",
				"--height=600").directory(home).redirectErrorStream(true).redirectOutput(new File(home, "nds.log")).start();
		try {
			// The picture is written every 10 s once the view is shown
			File png = new File(home, "output/Main/Main.png");
			for (int i = 0; i < 60 && !png.isFile(); i++) {
				Thread.sleep(1000);
			}
			assertTrue(png.isFile(), "no picture of the view");
			Thread.sleep(1000);
			BufferedImage picture = ImageIO.read(png);
			assertEquals(800, picture.getWidth());
			assertEquals(Color.red.getRGB(), picture.getRGB(15, 15), "the rectangle of the host down");

			try (Connection c = sql.getConnection(); ResultSet rs = c.createStatement().executeQuery(
					"SELECT device_online FROM device WHERE device_uuid = '" + uuid + "'")) {
				rs.next();
				assertEquals(1, rs.getInt(1));
			}

			HttpURLConnection stream = (HttpURLConnection) new URL("http://127.0.0.1:10001/stream").openConnection();
			try (InputStream in = stream.getInputStream()) {
				assertTrue(stream.getContentType().startsWith("multipart/x-mixed-replace"));
				String head = "";
				while (!head.endsWith("\r\n\r\n")) {
					head += (char) in.read();
				}
				assertTrue(head.contains("image/jpeg"));
				assertEquals(0xFF, in.read());
				assertEquals(0xD8, in.read());
			}
		} finally {
			nds.destroy();
			nds.waitFor();
			NvsTestSupport.stopServer(server);
			MonitoringSharedMemory.getInstance().removeCollector("Centreon");
			sql.closeConnection();
			NvsTestSupport.dropDatabase(db);
		}
	}

	/**
	 * A port the player cannot read ("08" is not a number for it): the run ends and the process
	 * exits, its pid file removed, instead of staying up without doing anything.
	 */
	@Test
	void aPlayerWithAnUnreadablePortExits() throws Exception {
		File home = dir.resolve("player-bad-port").toFile();
		home.mkdirs();
		configuration(new File(home, "nhds.xml").getPath()).save(new FileOutputStream(new File(home, "nhds.xml")));
		Process nds = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true", "-cp",
				System.getProperty("java.class.path"), NDS.class.getName(), "--ip=127.0.0.1", "--port=08", "--width=800",
				"--height=600").directory(home).redirectErrorStream(true).redirectOutput(new File(home, "nds.log")).start();
		try {
			assertTrue(nds.waitFor(60, TimeUnit.SECONDS), "the player still runs");
			assertFalse(new File(home, "nds.pid").exists());
		} finally {
			nds.destroyForcibly();
			nds.waitFor();
		}
	}

	/**
	 * What the player sends: its session (protocol, the MD5 of its password, the files it lacks),
	 * the commands of a rectangle and of an agenda; and its sound resource plays a file of the
	 * sound folder.
	 */
	@Test
	void commandsReachTheServerAndSoundsPlay() throws Exception {
		int port = freePort();
		SSLServer server = new SSLServer(port, 30000, keystore, NvsTestSupport.STORE_PASS, NvsTestSupport.STORE_PASS, true, false);
		NDS.currentLocale = Locale.ENGLISH;
		NDS._conf = configuration(dir.resolve("nhds.xml").toString());
		global.imagePath = dir.resolve("images").toString() + File.separator;
		global.soundPath = dir.resolve("sounds").toString() + File.separator;
		NHDSController controller = new NHDSController();
		controller.initializeSocket("127.0.0.1", port);
		controller.start();
		try {
			SSLServerClient c = server.accept();
			HashMap<String, String> seen = handshake(c);
			assertEquals("32", NHDSv2Protocol.getValueOf(seen.get("IDENT"), "TYPE"));
			assertEquals("7bc4fc082fcbb303343765a065237b9b", NHDSv2Protocol.getValueOf(seen.get("AUTH"), "PASSWORD"), "the MD5 NSAS compares");
			assertTrue(NHDSv2Protocol.getValueOf(seen.get("SYSTEMINFO"), "DATA").startsWith("<system>"));
			assertEquals("Common/ok.png", seen.get("GETIMAGE"));

			// left click: the action of the rectangle
			RectNhdsLabel rect = new RectNhdsLabel(new NHDSModel(controller, new InitModel()));
			rect.setAction("5f0c5a2e-8d1b-4c55-a0e6-0a1b2c3d4e5f");
			rect.mouseClicked(new MouseEvent(rect, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON1));
			String action = c.read();
			assertEquals("ACTION", NHDSv2Protocol.getValueOf(action, "TYPE"));
			assertEquals("5f0c5a2e-8d1b-4c55-a0e6-0a1b2c3d4e5f", NHDSv2Protocol.getValueOf(action, "ACTIONUUID"));

			// downtime frame, one hour from now by default
			DowntimeInternalFrame frame = new DowntimeInternalFrame(controller, "admin", "host-uuid");
			button(frame, "Valider").doClick();
			String downtime = c.read();
			assertEquals("DOWNTIME", NHDSv2Protocol.getValueOf(downtime, "NAGCMDTYPE"));
			assertEquals("host-uuid", NHDSv2Protocol.getValueOf(downtime, "uid"));
			assertEquals("admin", NHDSv2Protocol.getValueOf(downtime, "USERNAME"));
			assertEquals(3600, Long.parseLong(NHDSv2Protocol.getValueOf(downtime, "END_TIME"))
					- Long.parseLong(NHDSv2Protocol.getValueOf(downtime, "START_TIME")));

			// agenda task validation
			TaskModel task = new TaskModel("62", "t1", new DateTime(2024, 5, 1, 10, 0), new DateTime(2024, 5, 1, 11, 0), "Backup",
					"switch_auto=false;");
			new ValidateTask(controller, task).actionPerformed(null);
			String zimbra = c.read();
			assertEquals("ZIMBRACMD", NHDSv2Protocol.getValueOf(zimbra, "TYPE"));
			assertEquals("20240501T100000", NHDSv2Protocol.getValueOf(zimbra, "startTime"));
			assertTrue(NHDSv2Protocol.getValueOf(zimbra, "taskDescription").contains("validation_status=true"));

			// sound resource
			assertEquals(200, get("beep.wav"));
			assertEquals(404, get("none.wav"));
			assertEquals(400, get("..%2F..%2Fnhds.xml"));
		} finally {
			controller.stopController();
			controller.join(5000);
			server.close();
		}
	}

	/**
	 * The player on a display (Xvfb here) against the display server collecting from NCAS (its
	 * socket server on the Centreon stand-ins): the menu of a rectangle of a host down opens the
	 * acknowledgement and downtime frames, and their commands reach NCAS's engine command file.
	 */
	@Test
	void aRectangleAcknowledgeAndDowntimeReachTheCollector() throws Exception {
		String id = "NCAS-1-Host-srv-db-01";
		String db = NvsTestSupport.dbName("nds_player_cmd");
		MySQLDataSourceManager sql = NvsTestSupport.database(db, "INSERT INTO color (color_id) VALUES (1)",
				"INSERT INTO view (view_id, view_name, view_width, view_height, view_color_id) VALUES (1, 'Main', 800, 600, 1)",
				"INSERT INTO component (component_view_id, component_type, component_x, component_y, component_width, component_height, component_text, component_data_uid) VALUES (1, 'rect', 10, 10, 100, 50, '[NAME]', '"
						+ id + "')",
				"INSERT INTO device (device_uuid, device_name, device_type, device_valid) VALUES ('" + Device.getUUID() + "', 'player1', 'test', 1)",
				"INSERT INTO display (display_id, display_device_uuid, display_remote_id, display_mode) VALUES (1, '" + Device.getUUID() + "', 0, 'view')",
				"INSERT INTO display_view_relation VALUES (1, 1)",
				"INSERT INTO user (login, password, is_admin) VALUES ('admin', MD5('secret'), 1)");
		Path commands = Files.createFile(dir.resolve("centengine.cmd"));
		CollectorConfiguration ncas = new CollectorConfiguration();
		ncas.name = "NCAS";
		ncas.type = CollectorType.NAGIOS;
		ncas.address = "127.0.0.1";
		ncas.port = NvsTestSupport.startNcas(keystore, commands).getServerPort();
		ncas.keyStorePath = keystore;
		ncas.keyStorePass = NvsTestSupport.STORE_PASS;
		ncas.keyPass = NvsTestSupport.STORE_PASS;
		ConfigurationModel conf = NvsTestSupport.configure(db, keystore, dir.resolve("nsas-ncas"));
		conf.collectors.add(ncas);
		ServerController server = NvsTestSupport.startServer(conf);
		NDS.currentLocale = Locale.ENGLISH;
		NDS._conf = configuration(dir.resolve("nhds-ncas.xml").toString());
		NDS._conf._password = "secret";
		global.imagePath = dir.resolve("images").toString() + File.separator;
		global.soundPath = dir.resolve("sounds").toString() + File.separator;
		NHDSController controller = new NHDSController();
		controller.initializeSocket("127.0.0.1", conf.serverPort);
		controller.start();
		try {
			ScreenSurface surface = controller.getFirstScreenSurface();
			RectNhdsLabel rect = null;
			for (int i = 0; i < 300 && (rect == null || !rect.isShowing()); i++) {
				Thread.sleep(100);
				rect = find(surface, RectNhdsLabel.class);
			}
			menu(rect, LanguageLoader.RECTANGLEMODELACTIONS.getString("text_acknowledge"));
			// the surface shows the frame after the menu's event
			SwingUtilities.invokeAndWait(() -> {
				AcknowledgementInternalFrame ack = find(surface, AcknowledgementInternalFrame.class);
				find(ack, JTextArea.class).setText("on it");
				button(ack, "Acquitter").doClick();
			});
			menu(rect, LanguageLoader.RECTANGLEMODELACTIONS.getString("text_downtime"));
			SwingUtilities.invokeAndWait(() -> {
				DowntimeInternalFrame downtime = find(surface, DowntimeInternalFrame.class);
				find(downtime, JTextArea.class).setText("disk");
				button(downtime, "Valider").doClick();
			});

			List<String> lines = List.of();
			for (int i = 0; i < 150 && lines.size() < 2; i++) {
				Thread.sleep(100);
				lines = Files.readAllLines(commands);
			}
			assertEquals(2, lines.size(), lines.toString());
			assertTrue(lines.stream().anyMatch(l -> l.endsWith("] ACKNOWLEDGE_HOST_PROBLEM;srv-db-01;2;1;1;admin;on it")), lines.toString());
			assertTrue(lines.stream().anyMatch(l -> l.matches(".*\\] SCHEDULE_HOST_DOWNTIME;srv-db-01;\\d+;\\d+;1;0;3600;admin;disk")), lines.toString());
		} finally {
			controller.stopController();
			controller.join(5000);
			NvsTestSupport.stopServer(server);
			NvsTestSupport.stopNcas();
			conf.collectors.clear();
			MonitoringSharedMemory.getInstance().removeCollector("NCAS");
			sql.closeConnection();
			NvsTestSupport.dropDatabase(db);
		}
	}

	/** Right click on the rectangle, then the item of its menu */
	static void menu(RectNhdsLabel rect, String item) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			rect.mouseClicked(new MouseEvent(rect, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON3));
			JPopupMenu popup = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
			button(popup, item).doClick();
		});
	}

	static <T> T find(Container c, Class<T> type) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				return type.cast(child);
			}
			if (child instanceof Container) {
				T found = find((Container) child, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static int get(String file) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + NHDSController.REST_PORT + "/player/play/" + file)
				.openConnection();
		return c.getResponseCode();
	}

	static AbstractButton button(Container c, String text) {
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) {
				return (AbstractButton) child;
			}
			if (child instanceof Container) {
				AbstractButton b = button((Container) child, text);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}
}
