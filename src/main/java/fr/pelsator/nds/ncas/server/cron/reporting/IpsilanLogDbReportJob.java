package fr.pelsator.nds.ncas.server.cron.reporting;

import fr.fenvavio.com.mail.SendMail;
import fr.fenvavio.common.FileUtils;
import fr.fenvavio.common.Tools;
import fr.pelsator.nds.ncas.mysql.DbCentstorage;
import fr.pelsator.nds.ncas.session.ReportingConfiguration;
import fr.pelsator.nds.ncas.session.SharedMemory;
import fr.pelsator.nds.ncas.web.context.ApplicationContextListener;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.IndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbookType;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Quartz job that mails the hard events of the hostgroups over the last whole period, as an XLSX
 * sheet in the layout of the maintainer's availability report (IpsilanLogAvailabiltyRateJob): one
 * row per event, newest first.
 */
public class IpsilanLogDbReportJob extends AbstractReportingJob implements Job {
	private static final Logger _log = LoggerFactory.getLogger(IpsilanLogDbReportJob.class);
	private static final ReentrantLock LOCK = new ReentrantLock();

	private static final String[] STATUS = {"OK", "WARNING", "CRITICAL", "UNKNOWN"};

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		_log.info("Log Report Job start");
		if (!LOCK.tryLock()) {
			_log.info("Log Report Job already active. End.");
			return;
		}
		ReportingConfiguration rce = (ReportingConfiguration) context.getMergedJobDataMap().get(CONFIGURATION);

		try {
			String reportDir = ApplicationContextListener.getReportingDir() + rce.getFileSystemDirName() + File.separatorChar;
			FileUtils.createFolderIfNotExist(reportDir);

			// Same periods as the availability report: the day, month or year before, or the
			// last seven days
			ZonedDateTime midnight = ZonedDateTime.now().withHour(0).withMinute(0).withSecond(0).withNano(0);
			ZonedDateTime start;
			ZonedDateTime end;
			switch (rce.getPeriod()) {
			case daily:
				start = midnight.minusDays(1);
				end = midnight.minusSeconds(1);
				break;
			case weekly:
				start = midnight.minusWeeks(1);
				end = ZonedDateTime.now();
				break;
			case monthly:
				start = midnight.withDayOfMonth(1).minusMonths(1);
				end = midnight.withDayOfMonth(1).minusSeconds(1);
				break;
			case yearly:
				start = midnight.withDayOfYear(1).minusYears(1);
				end = midnight.withDayOfYear(1).minusSeconds(1);
				break;
			default:
				return;
			}

			// autoSizeColumn measures the text with AWT fonts, and the server has no display
			System.setProperty("java.awt.headless", "true");
			String tiersMainteneur = SharedMemory.getInstance().getConfiguration().getCollectorName();
			XSSFWorkbook wb = new XSSFWorkbook(XSSFWorkbookType.XLSX);
			XSSFSheet sheet = wb.createSheet(tiersMainteneur);

			IndexedColorMap colorMap = wb.getStylesSource().getIndexedColors();
			Font font = wb.createFont();
			font.setColor(IndexedColors.WHITE.getIndex());
			XSSFCellStyle styleHeader = wb.createCellStyle();
			styleHeader.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			styleHeader.setFillForegroundColor(new XSSFColor(new Color(26, 69, 109), colorMap));
			styleHeader.setFont(font);
			// OK, WARNING, CRITICAL, UNKNOWN
			Color[] colors = {new Color(191, 219, 171), new Color(255, 240, 197), new Color(254, 127, 127), new Color(208, 215, 224)};
			XSSFCellStyle[] styleStatus = new XSSFCellStyle[colors.length];
			for (int i = 0; i < colors.length; i++) {
				styleStatus[i] = wb.createCellStyle();
				styleStatus[i].setFillPattern(FillPatternType.SOLID_FOREGROUND);
				styleStatus[i].setFillForegroundColor(new XSSFColor(colors[i], colorMap));
			}
			XSSFCellStyle styleDate = wb.createCellStyle();
			styleDate.setDataFormat(wb.getCreationHelper().createDataFormat().getFormat("dd/mm/yyyy hh:mm:ss"));

			String[] titles = {"Tiers-Mainteneurs", "DOMAINE", "SERVICE", "Nom de l'équipement", "Service", "Date/Heure", "Statut", "Détail"};
			int rowIndex = 0;
			Row row = sheet.createRow(rowIndex);
			for (int col = 0; col < titles.length; col++) {
				row.createCell(col).setCellValue(titles[col]);
				row.getCell(col).setCellStyle(styleHeader);
			}

			int[] nb = new int[STATUS.length];
			Connection sql_centstorage = null;
			try {
				sql_centstorage = ApplicationContextListener.getSqlCentstorage().getConnection();
				ResultSet result = DbCentstorage.getEvents(sql_centstorage, rce.getHostgroupList(), start.toEpochSecond(), end.toEpochSecond(), true);
				while (result.next()) {
					int status = result.getInt("status");
					rowIndex++;
					row = sheet.createRow(rowIndex);
					row.createCell(0).setCellValue(tiersMainteneur);
					row.createCell(1).setCellValue("RESEAU");
					row.createCell(2).setCellValue(result.getString("name"));
					row.createCell(3).setCellValue(result.getString("host_name"));
					row.createCell(4).setCellValue(result.getString("service_description") == null ? "" : result.getString("service_description"));
					row.createCell(5).setCellValue(Date.from(Instant.ofEpochSecond(result.getLong("ctime"))));
					row.getCell(5).setCellStyle(styleDate);
					row.createCell(6).setCellValue(status < STATUS.length ? STATUS[status] : "");
					if (status < STATUS.length) {
						row.getCell(6).setCellStyle(styleStatus[status]);
						nb[status]++;
					}
					row.createCell(7).setCellValue(result.getString("output"));
				}
				result.close();
			} finally {
				if (sql_centstorage != null) {
					sql_centstorage.close();
				}
			}

			for (int col = 0; col < titles.length; col++) {
				sheet.autoSizeColumn(col, true);
			}
			sheet.createFreezePane(0, 1);

			// The day of the report in the name, as for the availability report
			String filename = tiersMainteneur + "_logs_v" + new SimpleDateFormat("ddMMyy").format(new Date()) + ".xlsx";
			try (FileOutputStream fileOut = new FileOutputStream(reportDir + filename)) {
				wb.write(fileOut);
			} finally {
				wb.close();
			}

			DateTimeFormatter dtf = DateTimeFormatter.ofPattern("dd/MM/yyyy - HH:mm:ss");
			StringBuilder sb = new StringBuilder();
			sb.append("<html>")
			.append("Log report from ").append(start.format(dtf)).append(" to ").append(end.format(dtf)).append("<br/>")
			.append(nb[2]).append(" CRITICAL, ").append(nb[1]).append(" WARNING, ").append(nb[0]).append(" OK, ").append(nb[3]).append(" UNKNOWN")
			.append("</html>");

			SendMail.sendMail(rce.getSmtpFrom(), rce.getSmtpDestination(), rce.getSmtpSubject(), sb.toString(),
					rce.getSmtpServer(), rce.getSmtpPort(), rce.getSmtpUsername(), rce.getSmtpPassword(), null, null,
					reportDir + filename, null);

		} catch (Exception e) {
			_log.error("Log Report Job problem", e);
			try {
				SendMail.sendMail(rce.getSmtpFrom(), rce.getSmtpDestination(), "Error on " + rce.getSmtpSubject(),
						Tools.exceptionToString(e), rce.getSmtpServer(), rce.getSmtpPort(), rce.getSmtpUsername(),
						rce.getSmtpPassword());
			} catch (Exception e2) {
				_log.error("Cannot send email", e2);
			}
		} finally {
			_log.info("Log Report Job ended");
			LOCK.unlock();
		}
	}
}
