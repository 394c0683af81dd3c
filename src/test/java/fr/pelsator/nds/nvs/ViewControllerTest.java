package fr.pelsator.nds.nvs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.fenvavio.sgbd.MySQL.MySQLDataSourceManager;
import fr.pelsator.nds.lib.ncas.models.CollectorModel;
import fr.pelsator.nds.lib.ncas.models.HostModel;
import fr.pelsator.nds.lib.ncas.models.InstanceModel;
import fr.pelsator.nds.nsas.server.ServerController;
import fr.pelsator.nds.nvs.Controllers.ImageCacheGeneratorRunnable;
import fr.pelsator.nds.nvs.Controllers.ViewController;
import fr.pelsator.nds.nvs.Controllers.VirtualElementController;
import fr.pelsator.nds.nvs.Data.SharedMemories.MonitoringSharedMemory;
import fr.pelsator.nds.nvs.Data.SharedMemories.ViewSharedMemory;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.jdom2.Element;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A view built by ViewController from the nds database and the monitoring shared memory; the cache
 * of the images the views use; the virtual element controller when the database fails.
 */
class ViewControllerTest {

	static final String HOST = "Centreon-1-Host-srv1";
	static final String HOST2 = "Centreon-1-Host-srv2";
	static final String DB = NvsTestSupport.dbName("nds_nvs_view");

	@TempDir
	static Path dir;
	static MySQLDataSourceManager sql;

	@BeforeAll
	static void setUp() throws Exception {
		sql = NvsTestSupport.database(DB,
				"INSERT INTO color (color_id) VALUES (1)",
				"INSERT INTO view (view_id, view_name, view_width, view_height, view_color_id) VALUES (2, 'Wall view', 1024, 768, 1)",
				"INSERT INTO component (component_view_id, component_type, component_x, component_y, component_width, component_height, component_text, component_data_uid) VALUES (2, 'rect', 10, 10, 100, 50, '[NAME]', '" + HOST + "')",
				"INSERT INTO component (component_view_id, component_type, component_x, component_y, component_width, component_height, component_text, component_data_uid) VALUES (2, 'rect', 200, 10, 100, 50, '[NAME]', 'Centreon-1-Host-nowhere')",
				"INSERT INTO link (link_id, link_x1, link_y1, link_x2, link_y2, link_x3, link_y3) VALUES (1, 0, 0, 50, 50, 100, 100)",
				"INSERT INTO component (component_view_id, component_type, component_external_id, component_data_uid, component_text) VALUES (2, 'link', 1, '" + HOST + "', 'uplink')",
				"INSERT INTO component (component_view_id, component_type, component_width, component_icon) VALUES (9, 'rect', 100, '/icons/srv.png'), (9, 'rect', 40, 'icons/srv.png')",
				"INSERT INTO zone (zone_id, zone_view_id, zone_type, zone_width, zone_height, zone_extended_configuration) VALUES (5, 2, 'filteredRect', 200, 100, '<zone><filter>"
						+ "<host_status><s>DOWN</s><s>ACKNOWLEDGED</s></host_status><service_status/></filter><uids><uid>" + HOST + "</uid><uid>" + HOST2 + "</uid></uids></zone>')",
				"INSERT INTO component (component_view_id, component_type, component_zone_id) VALUES (2, 'filteredRect', 5)");
		NvsTestSupport.configure(DB, NvsTestSupport.keystore(dir), dir);
		new ServerController().sqlDataSourceManager = sql;

		CollectorModel collector = new CollectorModel("Centreon");
		InstanceModel instance = new InstanceModel("Centreon-1");
		HostModel host = new HostModel(HOST);
		host.setName("srv1");
		host.setCurrentState(1);
		host.setOutput("CRITICAL - unreachable");
		instance.getHosts().put(HOST, host);
		HostModel host2 = new HostModel(HOST2);
		host2.setCurrentState(1);
		host2.setProblemHasBeenAcknowledged(true);
		instance.getHosts().put(HOST2, host2);
		collector.getInstances().put("Centreon-1", instance);
		MonitoringSharedMemory.getInstance().setCollector("Centreon", collector);
	}

	@AfterAll
	static void tearDown() throws Exception {
		ViewSharedMemory.getInstance().stopAllViews();
		MonitoringSharedMemory.getInstance().removeCollector("Centreon");
		sql.closeConnection();
		NvsTestSupport.dropDatabase(DB);
	}

	@Test
	void aViewIsBuiltFromTheDatabaseAndTheMonitoredStates() throws Exception {
		assertTrue(ViewSharedMemory.getInstance().addConfiguration(2));
		ViewController view = ViewSharedMemory.getInstance().getConfiguration(2);
		assertEquals("Wall view", view.getModel().getName());
		assertEquals(2, view.getModel().getNbRect());

		BlockingQueue<Element> updates = new LinkedBlockingQueue<>();
		view.addConfigurationListener(new ViewController.ConfigurationListener() {
			@Override
			public void update(ViewController configuration, Element element) {
				updates.add(element.clone());
			}

			@Override
			public void clean(ViewController configuration) {
			}
		});
		Element update = updates.poll(15, TimeUnit.SECONDS);
		assertNotNull(update);
		assertEquals("2", update.getAttributeValue("id"));
		Element associated = null, lost = null;
		for (Element rect : update.getChildren("rectangle")) {
			if (HOST.equals(rect.getAttributeValue("IDxml"))) associated = rect;
			else lost = rect;
		}
		// the host is down: its name on the host-down colour of the view
		assertEquals("srv1", associated.getAttributeValue("TEXT"));
		assertEquals("#FF0000", associated.getAttributeValue("BACKGROUND1"));
		assertEquals("DOWN", associated.getChild("detail").getAttributeValue("DETAILSSTATE"));
		assertEquals("false", lost.getAttributeValue("_ASSOCIATED"));
		assertEquals("true", update.getChild("link").getAttributeValue("_ASSOCIATED"));
		assertTrue(Files.exists(dir.resolve("views").resolve("Wallview.xml")));
		// both down hosts of the filtered zone get one rectangle each, though their state durations are equal
		assertEquals(List.of(HOST, HOST2), update.getChild("filteredRect").getChildren().stream().map(r -> r.getAttributeValue("IDxml")).toList());
	}

	/** Each image is cached once, at the largest width a component shows it */
	@Test
	void theImageCacheHoldsEachImageAtItsLargestWidth() throws Exception {
		Path icon = dir.resolve("images").resolve("icons").resolve("srv.png");
		Files.createDirectories(icon.getParent());
		ImageIO.write(new BufferedImage(400, 200, BufferedImage.TYPE_INT_ARGB), "png", icon.toFile());

		new ImageCacheGeneratorRunnable().run();

		BufferedImage cached = ImageIO.read(dir.resolve("imagesCache").resolve("icons").resolve("srv.png").toFile());
		assertEquals(100, cached.getWidth());
		assertEquals(50, cached.getHeight());
	}

	/** A database error (as while an import restores the tables) ends the controller, not the server */
	@Test
	void aDatabaseErrorEndsTheVirtualElementController() throws Exception {
		ServerController.getInstance().sqlDataSourceManager = new MySQLDataSourceManager("//127.0.0.1/" + DB + "_none", NvsTestSupport.SQL_USER, NvsTestSupport.SQL_PASS);
		try {
			VirtualElementController ve = new VirtualElementController(MonitoringSharedMemory.getInstance());
			ve.start();
			ve.join(10000);
			assertFalse(ve.isAlive());
		} finally {
			ServerController.getInstance().sqlDataSourceManager = sql;
		}
	}
}
