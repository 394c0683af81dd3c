package fr.pelsator.nds.ncas.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;
import org.quartz.TriggerKey;
import org.quartz.impl.SchedulerRepository;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import fr.fenvavio.sgbd.MySQL.MySQLDataSourceManager;
import fr.pelsator.nds.lib.commons.SupElementUUID;
import fr.pelsator.nds.lib.ncas.models.ServiceModel;
import fr.pelsator.nds.ncas.mysql.DbCentstorage;
import fr.pelsator.nds.ncas.server.cron.reporting.AvailabilityRateJob;
import fr.pelsator.nds.ncas.server.cron.reporting.AvailabilityRateStatisticsModel;
import fr.pelsator.nds.ncas.server.cron.reporting.SaturationJob;
import fr.pelsator.nds.ncas.server.cron.reporting.SaturationStatisticsModel;
import fr.pelsator.nds.ncas.session.ConfigurationModel;
import fr.pelsator.nds.ncas.session.ReportingConfiguration;
import fr.pelsator.nds.ncas.session.ReportingConfiguration.REPORTINGJOBTYPE;
import fr.pelsator.nds.ncas.session.ReportingConfiguration.REPORTINGPERIOD;
import fr.pelsator.nds.ncas.session.ReportingConfiguration.REPORTINGTRIGGER;
import fr.pelsator.nds.ncas.session.SharedMemory;
import fr.pelsator.nds.ncas.web.context.ApplicationContextListener;

/**
 * Each report type run now by the reporting scheduler, as /reporting does, over the Centreon
 * stand-in databases (stubs/centreon, with reporting.sql) and RRD files made by rrdtool
 * (stubs/centreon/make-rrd), with a GreenMail SMTP sink.
 */
class ReportingJobsTest {

	@RegisterExtension
	static GreenMailExtension smtp = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

	@TempDir
	static Path dir;

	@BeforeAll
	static void standIn() throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/?allowMultiQueries=true", "nds", "nds");
				Statement st = c.createStatement()) {
			for (String file : new String[] {"centreon.sql", "centreon_storage.sql", "reporting.sql"})
				st.execute(new String(Files.readAllBytes(Paths.get("stubs/centreon", file)), StandardCharsets.UTF_8));
		}
		assertEquals(0, new ProcessBuilder("stubs/centreon/make-rrd", dir.resolve("rrd").toString(), "10").inheritIO().start().waitFor());

		ConfigurationModel conf = new ConfigurationModel();
		conf.setCollectorName("Maintenance");
		conf.setRrdPath(dir.resolve("rrd").resolve("metrics") + "/");
		conf.setCentstorage_user("nds");
		conf.setCentstorage_password("nds");
		conf.setCentreon_user("nds");
		conf.setCentreon_password("nds");
		conf.setCentstatus_user("nds");
		conf.setCentstatus_password("nds");
		SharedMemory sm = new SharedMemory();
		sm.setConfiguration(conf);
		sm.initialize();
		SharedMemory.setInstance(sm);
		ApplicationContextListener.setReportingDir(dir.resolve("reporting") + "/");
		ApplicationContextListener.setSqlCentstorage(new MySQLDataSourceManager("//127.0.0.1:3306/centreon_storage", "nds", "nds"));
		ApplicationContextListener.setSqlCentstatus(new MySQLDataSourceManager("//127.0.0.1:3306/centreon_storage", "nds", "nds"));
		ApplicationContextListener.setSqlCentreon(new MySQLDataSourceManager("//127.0.0.1:3306/centreon", "nds", "nds"));
		// the live model of the hosts, which the availability sheet lists
		assertTrue(new CollectController(conf).update());
		ReportingController.getInstance().update(new HashMap<>());
	}

	@AfterAll
	static void stop() throws Exception {
		ReportingController.getInstance().terminate();
	}

	@Test
	void saturationRanksTheInterfacesByTheirMeanTrafficAgainstTheirSpeed() throws Exception {
		ReportingConfiguration rce = run(report("Saturation", REPORTINGJOBTYPE.SaturationJob, REPORTINGPERIOD.daily), 2);
		File report = waitForFile(rce, yesterday() + ".xml");
		SaturationStatisticsModel ssm = SaturationJob.loadReport(report.getPath());
		assertEquals(2, ssm.getTrafficIn().size());
		assertEquals(2, ssm.getTrafficOut().size());
		// first the 100 Mb/s port, at 60 % of its speed over the day, then the 1 Gb/s one at 30 %
		SupElementUUID first = ssm.getTrafficIn().keySet().iterator().next();
		assertEquals("Traffic-Gi0-2", first.getServiceName());
		assertEquals(1, ssm.getTrafficIn().get(first).getRank());
		assertEquals(60, ssm.getTrafficIn().get(first).getSaturationPercentage(), 1);
		assertEquals(30, ssm.getTrafficIn().values().stream().filter(m -> m.getRank() == 2).findFirst().get().getSaturationPercentage(), 1);
		// the latest report is published to the collector's own model
		assertNotNull(SharedMemory.getInstance().getGenericCollectorModel().isServiceExist("Saturation Traffic IN"));
	}

	@Test
	void availabilityGroupsTheStatusFilesOfEachHost() throws Exception {
		ReportingConfiguration rce = run(report("Availability", REPORTINGJOBTYPE.AvailabilityRateJob, REPORTINGPERIOD.daily), 2);
		File report = waitForFile(rce, yesterday() + ".xml");
		AvailabilityRateStatisticsModel arsm = AvailabilityRateJob.loadReport(report.getPath());
		assertEquals(3, arsm.getAvailabilities().size());
		assertEquals(100, arsm.getAvailabilities().get("srv-web-01").getAvailability(), 0.01);
		// Ping down one hour a day, beside a status always up
		assertEquals((100 + 100 * 23 / 24.0) / 2, arsm.getAvailabilities().get("srv-db-01").getAvailability(), 0.5);
		// the table and the global figure are both published
		assertTrue(SharedMemory.getInstance().getGenericCollectorModel().isServiceExist("Availability Table").getOutput().startsWith("<html><table>"));
		assertTrue(SharedMemory.getInstance().getGenericCollectorModel().isServiceExist("Availability").getOutput().startsWith("Availability "));
	}

	@Test
	void availabilityPublishesTheNewestReportAndNotAnOlderStoredOne() throws Exception {
		ReportingConfiguration rce = report("Newest availability", REPORTINGJOBTYPE.AvailabilityRateJob, REPORTINGPERIOD.daily);
		// the day before yesterday is already reported, with a figure of its own
		AvailabilityRateStatisticsModel older = new AvailabilityRateStatisticsModel();
		older.setName(rce.getName());
		older.setGlobalAvailability(12.0);
		Path reportDir = Paths.get(ApplicationContextListener.getReportingDir() + rce.getFileSystemDirName());
		Files.createDirectories(reportDir);
		AvailabilityRateJob.save(reportDir.resolve(ZonedDateTime.now().minusDays(2).format(DateTimeFormatter.ofPattern("yyyy.MM.dd")) + ".xml").toString(), older);
		File report = waitForFile(run(rce, 3), yesterday() + ".xml");
		AvailabilityRateStatisticsModel newest = AvailabilityRateJob.loadReport(report.getPath());
		ServiceModel published = null;
		for (int i = 0; i < 100 && published == null; i++, Thread.sleep(100))
			published = SharedMemory.getInstance().getGenericCollectorModel().isServiceExist(rce.getName());
		assertNotNull(published);
		// yesterday's report, just computed, is the one shown
		assertEquals("Availability " + newest.getGlobalAvailability() + "%", published.getOutput());
	}

	@Test
	void logAvailabilitySheetListsTheHostsOfEachGroupWithTheirUnacknowledgedDowntime() throws Exception {
		run(report("Availability sheet", REPORTINGJOBTYPE.LogAvailabilityRateJob, REPORTINGPERIOD.daily), 2);
		XSSFSheet sheet = attachedSheet("Maintenance_v" + today() + ".xlsx");
		assertEquals("Maintenance", sheet.getSheetName());
		assertEquals("Taux de disponibilité", sheet.getRow(0).getCell(5).getStringCellValue());
		// yesterday srv-web-01 was down one hour, acknowledged after half an hour
		assertEquals((86399 - 1800) * 100.0 / 86399 + "%", cell(sheet, "srv-web-01", 5));
		// no event: the current state, down
		assertEquals("0%", cell(sheet, "srv-db-01", 5));
		assertEquals("100%", cell(sheet, "sw-core-01", 5));
	}

	@Test
	void logAvailabilitySheetIsNotMailedWhenTheQueryFails() throws Exception {
		ReportingConfiguration rce = report("No groups", REPORTINGJOBTYPE.LogAvailabilityRateJob, REPORTINGPERIOD.daily);
		rce.setHostgroupList(new String[0]);
		run(rce, 2);
		assertEquals("Error on No groups", mail().getSubject());
	}

	@Test
	void logReportMailsTheEventsTheirTimelineAndTheirSheet() throws Exception {
		ReportingConfiguration rce = run(report("Logs", REPORTINGJOBTYPE.LogDbReport, REPORTINGPERIOD.daily), 1);
		MimeMessage mail = mail();
		// the page and its timeline image, then the sheet
		MimeMultipart page = (MimeMultipart) ((MimeMultipart) mail.getContent()).getBodyPart(0).getContent();
		String body = (String) page.getBodyPart(0).getContent();
		assertEquals("image.png", page.getBodyPart(1).getFileName());
		assertEquals("report.xlsx", ((MimeMultipart) mail.getContent()).getBodyPart(1).getFileName());
		assertTrue(body.contains(" CRITICAL, ") && body.contains("srv-db-01") && body.contains("cid:image"), body);
		try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(ApplicationContextListener.getReportingDir() + rce.getFileSystemDirName() + "/report.xlsx"))) {
			assertEquals("Equipement", wb.getSheet("Logs").getRow(0).getCell(1).getStringCellValue());
			assertTrue(wb.getSheet("Logs").getLastRowNum() >= 7);
		}
	}

	@Test
	void maintainerLogReportMailsYesterdaysHardEvents() throws Exception {
		run(report("Maintainer logs", REPORTINGJOBTYPE.IpsilanLogDbReport, REPORTINGPERIOD.daily), 1);
		XSSFSheet sheet = attachedSheet("Maintenance_logs_v" + today() + ".xlsx");
		assertEquals("Statut", sheet.getRow(0).getCell(6).getStringCellValue());
		assertEquals("HTTP OK: HTTP/1.1 200 OK - 0.1 second response time", cell(sheet, "srv-web-01", 7));
		assertEquals("OK", cell(sheet, "srv-web-01", 6));
	}

	@Test
	void powerReportWritesAndMailsAWordDocumentPerPeriod() throws Exception {
		ReportingConfiguration rce = run(report("Power", REPORTINGJOBTYPE.PowerReportJob, REPORTINGPERIOD.daily), 2);
		MimeMessage mail = mail();
		String name = yesterday() + ".docx";
		assertEquals(name, ((MimeMultipart) mail.getContent()).getBodyPart(1).getFileName());
		String text = text(ApplicationContextListener.getReportingDir() + rce.getFileSystemDirName() + "/" + name);
		assertTrue(text.contains("Top 10 des puissances consommées") && text.contains("srv-web-01") && text.contains("srv-db-01"), text);
	}

	@Test
	void environmentalReportGivesTheRangeOfEachProbe() throws Exception {
		ReportingConfiguration rce = run(report("Environment", REPORTINGJOBTYPE.EnvironmentaleReportJob, REPORTINGPERIOD.daily), 2);
		mail();
		String text = text(ApplicationContextListener.getReportingDir() + rce.getFileSystemDirName() + "/" + yesterday() + ".docx");
		// 22 °C and 45 % with a daily wave of 2 and 5
		assertTrue(text.contains("temperature\t20") && text.contains("\t24") && text.contains("humidity\t40"), text);
	}

	@Test
	void aCustomPeriodEndsTheRunAndFreesTheReportingThread() throws Exception {
		for (REPORTINGJOBTYPE type : new REPORTINGJOBTYPE[] {REPORTINGJOBTYPE.SaturationJob, REPORTINGJOBTYPE.AvailabilityRateJob, REPORTINGJOBTYPE.PowerReportJob, REPORTINGJOBTYPE.EnvironmentaleReportJob, REPORTINGJOBTYPE.LogAvailabilityRateJob})
			run(report("Custom " + type, type, REPORTINGPERIOD.custom), 2);
		waitForFile(run(report("After custom", REPORTINGJOBTYPE.AvailabilityRateJob, REPORTINGPERIOD.daily), 2), yesterday() + ".xml");
		// no bounds for a custom period: nothing is mailed
		assertEquals(0, smtp.getReceivedMessages().length);
	}

	@Test
	void weeklyReportsAreTriggeredOnMondayAtMidnight() throws Exception {
		ReportingConfiguration rce = report("Weekly", REPORTINGJOBTYPE.SaturationJob, REPORTINGPERIOD.weekly);
		rce.setTrigger(REPORTINGTRIGGER.weekly);
		HashMap<String, ReportingConfiguration> reportings = new HashMap<>();
		reportings.put(rce.getName(), rce);
		ReportingController.getInstance().update(reportings);
		try {
			Date next = SchedulerRepository.getInstance().lookup("Reporting").getTrigger(TriggerKey.triggerKey("Weekly Trigger")).getNextFireTime();
			ZonedDateTime fire = next.toInstant().atZone(ZoneId.systemDefault());
			assertEquals(DayOfWeek.MONDAY, fire.getDayOfWeek());
			assertEquals(LocalTime.MIDNIGHT, fire.toLocalTime());
		} finally {
			ReportingController.getInstance().update(new HashMap<>());
		}
	}

	@Test
	void stateEventsKeepToTheListedHostgroups() throws Exception {
		long yesterday = ZonedDateTime.now().minusDays(1).withHour(0).withMinute(0).withSecond(0).toEpochSecond();
		try (Connection c = ApplicationContextListener.getSqlCentstorage().getConnection()) {
			ResultSet res = DbCentstorage.getHostsStateEvents(c, new String[] {"Network"}, yesterday, yesterday + 86399);
			assertFalse(res.next());
			res = DbCentstorage.getHostsStateEvents(c, new String[] {"Servers"}, yesterday, yesterday + 86399);
			assertTrue(res.next());
			assertEquals("srv-web-01", res.getString("host_name"));
			assertEquals(1800, res.getInt("eventduration") - res.getInt("ackduration"));
		}
	}

	private static String today() {
		return new SimpleDateFormat("ddMMyy").format(new Date());
	}

	private static String yesterday() {
		return ZonedDateTime.now().minusDays(1).format(DateTimeFormatter.ofPattern("yyyy.MM.dd"));
	}

	private static MimeMessage mail() {
		assertTrue(smtp.waitForIncomingEmail(30000, 1));
		return smtp.getReceivedMessages()[0];
	}

	/**
	 * The sheet attached to the mail under this name
	 */
	private static XSSFSheet attachedSheet(String name) throws Exception {
		MimeMultipart parts = (MimeMultipart) mail().getContent();
		assertEquals(name, parts.getBodyPart(1).getFileName());
		try (XSSFWorkbook wb = new XSSFWorkbook(parts.getBodyPart(1).getInputStream())) {
			return wb.getSheetAt(0);
		}
	}

	/**
	 * Text of the column in the first row holding this host name
	 */
	private static String cell(XSSFSheet sheet, String host, int column) {
		for (Row row : sheet)
			for (Cell c : row)
				if (c.getCellType() == CellType.STRING && host.equals(c.getStringCellValue()))
					return row.getCell(column).getStringCellValue();
		throw new AssertionError("No row for " + host);
	}

	private static String text(String docx) throws Exception {
		try (XWPFDocument document = new XWPFDocument(new FileInputStream(docx));
				XWPFWordExtractor extractor = new XWPFWordExtractor(document)) {
			return extractor.getText();
		}
	}

	private static ReportingConfiguration report(String name, REPORTINGJOBTYPE type, REPORTINGPERIOD period) {
		ReportingConfiguration rce = new ReportingConfiguration();
		rce.setName(name);
		rce.setType(type);
		rce.setPeriod(period);
		rce.setTrigger(REPORTINGTRIGGER.cronly);
		rce.setHostgroupList(new String[] {"Servers", "Network"});
		rce.setSmtpFrom("ncas@nds.test");
		rce.setSmtpDestination("noc@nds.test");
		rce.setSmtpSubject(name);
		rce.setSmtpServer("127.0.0.1");
		rce.setSmtpPort(Integer.toString(smtp.getSmtp().getPort()));
		return rce;
	}

	private static ReportingConfiguration run(ReportingConfiguration rce, int days) {
		rce.setMaxAgeStats(ZonedDateTime.now().minusDays(days));
		ReportingController.getInstance().runNow(rce);
		return rce;
	}

	private static File waitForFile(ReportingConfiguration rce, String name) throws InterruptedException {
		File file = new File(ApplicationContextListener.getReportingDir() + rce.getFileSystemDirName(), name);
		for (int i = 0; i < 300 && !file.exists(); i++)
			Thread.sleep(100);
		assertTrue(file.exists(), name);
		// the job writes its file at once
		Thread.sleep(300);
		return file;
	}
}
