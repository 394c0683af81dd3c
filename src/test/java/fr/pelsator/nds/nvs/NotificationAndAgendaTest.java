package fr.pelsator.nds.nvs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import fr.fenvavio.sgbd.MySQL.MySQLDataSourceManager;
import fr.pelsator.nds.nsas.server.ServerController;
import fr.pelsator.nds.nsas.WebServices.rest.server.EndpointNotification;
import fr.pelsator.nds.nsas.session.ConfigurationModel;
import fr.pelsator.nds.nvs.Controllers.NotificationController;
import fr.pelsator.nds.nvs.Controllers.ViewController;
import fr.pelsator.nds.nvs.Data.SharedMemories.ViewSharedMemory;
import fr.pelsator.nds.nvs.Data.predictif.loaders.ZimbraXmlLoader;

import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.mail.internet.MimeMessage;

import org.jdom2.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import stubs.services.ApnsStandIn;
import stubs.services.FoxBoxStandIn;
import stubs.services.ZimbraStandIn;

/**
 * Notifications (mail to an SMTP sink, SMS through the gateway stand-in, push through the Apple
 * push stand-in) and the agenda widget of a
 * view, read from and edited on the Zimbra stand-in.
 */
class NotificationAndAgendaTest {

	@RegisterExtension
	static GreenMailExtension smtp = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

	@TempDir
	static Path dir;

	@Test
	void notificationsGoByMailAndSms() throws Exception {
		ConfigurationModel conf = NvsTestSupport.configure("nds_nvs_notify", NvsTestSupport.keystore(dir), dir);
		conf.setSmtpServer("127.0.0.1");
		conf.setSmtpPort(Integer.toString(smtp.getSmtp().getPort()));
		conf.setSmtpFrom("nds@example.org");
		conf.setSmtpDestination("ops@example.org");
		try (FoxBoxStandIn gateway = new FoxBoxStandIn(0, "nvs", "secret").start()) {
			conf.sms = true;
			conf.smsUrl = "http://127.0.0.1:" + gateway.getPort() + "/source/send_sms.php";
			conf.smsUser = "nvs";
			conf.smsPass = "secret";

			NotificationController.getInstance().sendMail("ops@example.org", "[INFO] New device !", "player1 added");
			NotificationController.getInstance().sendSms("0600000001", "[INFO] New device !", "player1 added");

			assertTrue(smtp.waitForIncomingEmail(10000, 1));
			MimeMessage mail = smtp.getReceivedMessages()[0];
			assertTrue(mail.getSubject().endsWith("[INFO] New device !"));
			long end = System.currentTimeMillis() + 10000;
			while (gateway.getSent().isEmpty() && System.currentTimeMillis() < end) Thread.sleep(100);
			assertEquals("0600000001", gateway.getSent().get(0).get("phone"));
			assertEquals("player1 added", gateway.getSent().get(0).get("message"));

			// a refused account is tried twice and sends nothing
			conf.smsPass = "wrong";
			NotificationController.getInstance().sendSms("0600000001", "title", "refused");
			Thread.sleep(1000);
			assertEquals(1, gateway.getSent().size());
		} finally {
			conf.sms = false;
		}
	}

	/** The NSAS notification service pushes to the token the device registered */
	@Test
	void aPushGoesToTheTokenOfTheDevice() throws Exception {
		String db = NvsTestSupport.dbName("nds_nvs_push");
		MySQLDataSourceManager sql = NvsTestSupport.database(db,
				"INSERT INTO device (device_uuid, device_name, device_type, device_token) VALUES ('00:11:22:33:44:88', 'ipad', 'ios', '0a1b2c3d')");
		NvsTestSupport.configure(db, NvsTestSupport.keystore(dir), dir);
		new ServerController().sqlDataSourceManager = sql;
		try (ApnsStandIn apns = new ApnsStandIn(0).start()) {
			System.setProperty("apns.url", "http://127.0.0.1:" + apns.getPort());
			EndpointNotification notification = new EndpointNotification();
			assertTrue(notification.sendPushToDevice("00:11:22:33:44:88", "Alert", "srv1", "srv1 is down", 2));
			assertEquals("0a1b2c3d", apns.getDelivered().get(0)[0]);
			assertTrue(apns.getDelivered().get(0)[1].contains("\"body\":\"srv1 is down\""));
			// a device without token gets nothing
			assertFalse(notification.sendPushToDevice("00:11:22:33:44:99", "Alert", null, "none", 1));
			assertEquals(1, apns.getDelivered().size());
		} finally {
			sql.closeConnection();
			NvsTestSupport.dropDatabase(db);
		}
	}

	@Test
	void anAgendaWidgetShowsAndEditsTheZimbraCalendar() throws Exception {
		try (ZimbraStandIn zimbra = new ZimbraStandIn(0, "agenda", "secret").start()) {
			zimbra.putAppointment("1", "Shift handover", "20250101T080000", "20250101T090000", "Night to day team");
			String db = NvsTestSupport.dbName("nds_nvs_agenda");
			MySQLDataSourceManager sql = NvsTestSupport.database(db,
					"INSERT INTO color (color_id) VALUES (1)",
					"INSERT INTO view (view_id, view_name, view_color_id) VALUES (3, 'Agenda', 1)",
					"INSERT INTO widget (widget_id, widget_type, widget_name, widget_description, widget_address, widget_username, widget_password) "
							+ "VALUES (9, 'calendar', 'Team', 'Team calendar', 'http://127.0.0.1:" + zimbra.getPort() + "', 'agenda', 'secret')",
					"INSERT INTO component (component_view_id, component_type, component_external_id, component_width, component_height) VALUES (3, 'widget', 9, 400, 300)");
			NvsTestSupport.configure(db, NvsTestSupport.keystore(dir), dir);
			new ServerController().sqlDataSourceManager = sql;
			try {
				ViewSharedMemory.getInstance().addConfiguration(3);
				BlockingQueue<Element> updates = new LinkedBlockingQueue<>();
				ViewSharedMemory.getInstance().getConfiguration(3).addConfigurationListener(new ViewController.ConfigurationListener() {
					@Override
					public void update(ViewController configuration, Element element) {
						updates.add(element.clone());
					}

					@Override
					public void clean(ViewController configuration) {
					}
				});
				String agenda = "";
				long end = System.currentTimeMillis() + 20000;
				while (!agenda.contains("Shift handover") && System.currentTimeMillis() < end) {
					Element update = updates.poll(5, TimeUnit.SECONDS);
					if (update != null && update.getChild("widget") != null) agenda = update.getChild("widget").getText();
				}
				assertTrue(agenda.contains("Night to day team"), agenda);

				// the player's ZIMBRACMD edits the appointment through the agenda's loader
				ZimbraXmlLoader.getInstance("9").modifyText("1", "20250101T080000", "20250101T100000", "Shift handover", "Done by day team");
				assertArrayEquals(new String[] { "Shift handover", "20250101T080000", "20250101T100000", "Done by day team" }, zimbra.getAppointment("1"));
			} finally {
				ViewSharedMemory.getInstance().stopAllViews();
				ZimbraXmlLoader.getInstance("9").stopCollects();
				sql.closeConnection();
				NvsTestSupport.dropDatabase(db);
			}
		}
	}
}
