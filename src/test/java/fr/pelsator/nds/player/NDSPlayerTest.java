package fr.pelsator.nds.player;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.fenvavio.com.socket.SSLServer;
import fr.fenvavio.com.socket.SSLServerClient;
import fr.fenvavio.common.NHDSConfiguration;
import fr.fenvavio.ui.agenda.model.TaskModel;
import fr.pelsator.nds.lib.commons.NHDSv2Protocol;
import fr.pelsator.nds.lib.player.models.InitModel;
import fr.pelsator.nds.player.common.global;
import fr.pelsator.nds.player.controllers.NHDSController;
import fr.pelsator.nds.player.controllers.agenda.ValidateTask;
import fr.pelsator.nds.player.models.NHDSModel;
import fr.pelsator.nds.player.objects.RectNhdsLabel;
import fr.pelsator.nds.player.views.DowntimeInternalFrame;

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
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.AbstractButton;

import org.jdom2.Document;
import org.jdom2.Element;
import org.joda.time.DateTime;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The player against a display server speaking its protocol (built with NHDSv2Protocol, as
 * NSAS's V3_NHDS does) on a TLS socket.
 */
class NDSPlayerTest {

	@TempDir
	static Path dir;
	static String keystore;

	@BeforeAll
	static void keystore() throws Exception {
		keystore = dir.resolve("nsas.jks").toString();
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", keystore,
				"-storepass", "secret", "-keypass", "secret", "-alias", "nsas", "-keyalg", "RSA", "-dname", "CN=localhost",
				"-validity", "2").inheritIO().start();
		assertEquals(0, p.waitFor());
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
		conf._keystorePassword = "secret";
		conf._username = "admin";
		conf._password = "nds";
		return conf;
	}

	/**
	 * NDS started as its users do, without a display (--width --height): it registers, receives
	 * the view, draws it to its picture files and streams it.
	 */
	@Test
	void headlessPlayerShowsTheViewOfTheServer() throws Exception {
		int port = freePort();
		SSLServer server = new SSLServer(port, 30000, keystore, "secret", "secret", true, false);
		File home = dir.resolve("player").toFile();
		home.mkdirs();
		NHDSConfiguration conf = configuration(new File(home, "nhds.xml").getPath());
		conf._imageOutputPath = new File(home, "output").getPath();
		conf.save(new FileOutputStream(new File(home, "nhds.xml")));
		Process nds = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true", "-cp",
				System.getProperty("java.class.path"), NDS.class.getName(), "--ip=127.0.0.1", "--port=" + port, "--width=800",
				"--height=600").directory(home).redirectErrorStream(true).redirectOutput(new File(home, "nds.log")).start();
		try {
			SSLServerClient client = server.accept();
			HashMap<String, String> seen = handshake(client);
			assertEquals("32", NHDSv2Protocol.getValueOf(seen.get("IDENT"), "TYPE"));
			assertEquals("admin", NHDSv2Protocol.getValueOf(seen.get("AUTH"), "USERNAME"));
			assertEquals("800", NHDSv2Protocol.getValueOf(seen.get("AUTH"), "SCREENWIDTH"));
			assertTrue(!NHDSv2Protocol.getValueOf(seen.get("AUTH"), "MACADDRESS").isEmpty());
			assertTrue(NHDSv2Protocol.getValueOf(seen.get("SYSTEMINFO"), "DATA").startsWith("<system>"));
			assertEquals("Common/ok.png", seen.get("GETIMAGE"));

			Element conf7 = new Element("configuration").setAttribute("id", "7");
			conf7.addContent(new Element("rectangle").setAttribute("ID", "1").setAttribute("X", "20").setAttribute("Y", "20")
					.setAttribute("WIDTH", "120").setAttribute("HEIGHT", "60").setAttribute("OPAQUE", "true").setAttribute("TEXT", "srv1")
					.setAttribute("BACKGROUND1", "#FF0000").setAttribute("BACKGROUND2", "#FF0000").setAttribute("HAVEDETAILS", "true")
					.addContent(new Element("detail").setAttribute("DETAILSINFO", "disk full")));
			conf7.addContent(new Element("link").setAttribute("ID", "1").setAttribute("X", "200").setAttribute("Y", "200")
					.setAttribute("X2", "380").setAttribute("Y2", "280").setAttribute("X3", "290").setAttribute("Y3", "240")
					.setAttribute("InArrowColor", "#00FF00").setAttribute("OutArrowColor", "#00FF00").setAttribute("TEXT", "1M"));
			conf7.addContent(new Element("detailsposition").setAttribute("ID", "0").setAttribute("X", "200").setAttribute("Y", "20")
					.setAttribute("WIDTH", "180").setAttribute("HEIGHT", "20"));
			conf7.addContent(new Element("detailsposition").setAttribute("ID", "1").setAttribute("X", "200").setAttribute("Y", "50")
					.setAttribute("WIDTH", "180").setAttribute("HEIGHT", "100"));
			client.write(NHDSv2Protocol.makePduInitialization(7, "Main", 400, 300, 1, 2, 0, 0, 1, 0, 0, 5, "#000000", "#FFFFFF"));
			client.write(NHDSv2Protocol.fromXML(new Document(new Element("root").addContent(conf7))));
			client.write(NHDSv2Protocol.makeValidConfig(7));
			client.write(NHDSv2Protocol.makeSwitchConfig(0, 7));
			client.write("SOT\";\"TYPE=ACK\";\"EOT");
			assertEquals("ACK", NHDSv2Protocol.getValueOf(client.read(), "TYPE"));
			assertTrue(new File(home, "images/Common/ok.png").isFile());
			assertTrue(new File(home, "sounds/beep.wav").isFile());

			// The picture is written every 10 s
			File png = new File(home, "output/Main/Main.png");
			for (int i = 0; i < 30 && !png.isFile(); i++) {
				Thread.sleep(1000);
			}
			assertTrue(png.isFile(), "no picture of the view");
			Thread.sleep(1000);
			BufferedImage picture = ImageIO.read(png);
			assertEquals(800, picture.getWidth());
			assertEquals(Color.red.getRGB(), picture.getRGB(60, 60), "the rectangle is drawn at twice its size");

			HttpURLConnection stream = (HttpURLConnection) new URL("http://127.0.0.1:10007/stream").openConnection();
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
			server.close();
		}
	}

	/**
	 * The commands of a rectangle and of an agenda reach the server, and the sound resource
	 * plays a file of the sound folder.
	 */
	@Test
	void commandsReachTheServerAndSoundsPlay() throws Exception {
		int port = freePort();
		SSLServer server = new SSLServer(port, 30000, keystore, "secret", "secret", true, false);
		NDS.currentLocale = Locale.ENGLISH;
		NDS._conf = configuration(dir.resolve("nhds.xml").toString());
		global.imagePath = dir.resolve("images").toString() + File.separator;
		global.soundPath = dir.resolve("sounds").toString() + File.separator;
		NHDSController controller = new NHDSController();
		controller.initializeSocket("127.0.0.1", port);
		controller.start();
		try {
			SSLServerClient c = server.accept();
			handshake(c);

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
