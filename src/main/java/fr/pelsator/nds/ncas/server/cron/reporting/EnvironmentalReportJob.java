package fr.pelsator.nds.ncas.server.cron.reporting;

import fr.fenvavio.com.mail.SendMail;
import fr.fenvavio.common.FileUtils;
import fr.fenvavio.common.Tools;
import fr.fenvavio.ui.graphs.XYChartPanel;
import fr.pelsator.nds.lib.commons.MathUtils;
import fr.pelsator.nds.lib.commons.SupElementUUID;
import fr.pelsator.nds.lib.ncas.models.MetricModel;
import fr.pelsator.nds.ncas.RRDFetcher;
import fr.pelsator.nds.ncas.mysql.DbCentstorage;
import fr.pelsator.nds.ncas.server.cron.ThisLocalizedWeek;
import fr.pelsator.nds.ncas.session.ReportingConfiguration;
import fr.pelsator.nds.ncas.session.SharedMemory;
import fr.pelsator.nds.ncas.web.context.ApplicationContextListener;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.locks.ReentrantLock;

import javax.imageio.ImageIO;

import org.apache.poi.util.Units;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.data.time.FixedMillisecond;
import org.jfree.data.time.TimeSeries;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Quartz job that writes and mails a .docx per finished period, as the power report does, for the
 * environment probes (metrics named temperature or humidity): for each hostgroup, the minimum,
 * mean and maximum of each probe and a graph of them.
 */
public class EnvironmentalReportJob extends AbstractReportingJob implements Job {
	private static final Logger _log = LoggerFactory.getLogger(EnvironmentalReportJob.class);
	private static final ReentrantLock LOCK = new ReentrantLock();

	private static final Color[] COLORS = {Color.blue, Color.red, Color.green.darker(), Color.orange, Color.magenta, Color.cyan.darker(), Color.gray, Color.black};

	private final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy - HH:mm");

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		_log.info("Environmental Job start");
		if (!LOCK.tryLock()) {
			_log.info("Environmental Job already active. End.");
			return;
		}
		ReportingConfiguration rce = (ReportingConfiguration) context.getMergedJobDataMap().get(CONFIGURATION);
		try {
			String reportDir = ApplicationContextListener.getReportingDir() + rce.getFileSystemDirName() + File.separatorChar;
			FileUtils.createFolderIfNotExist(reportDir);
			ZonedDateTime date = rce.getMaxAgeStats();
			while (date.isBefore(ZonedDateTime.now())) {
				String reportFile;
				ZonedDateTime start;
				ZonedDateTime end;
				switch (rce.getPeriod()) {
				case daily:
					reportFile = reportDir + date.getYear() + "." + (date.getMonthValue() < 10 ? "0" + date.getMonthValue() : date.getMonthValue()) + "." + (date.getDayOfMonth() < 10 ? "0" + date.getDayOfMonth() : date.getDayOfMonth());
					start = date.withHour(0).withMinute(0).withSecond(0).withNano(0);
					end = date.withHour(23).withMinute(59).withSecond(59).withNano(0);
					date = date.plusDays(1);
					break;
				case monthly:
					reportFile = reportDir + date.getYear() + "." + (date.getMonthValue() < 10 ? "0" + date.getMonthValue() : date.getMonthValue());
					start = date.withDayOfMonth(1).withHour(0).withMinute(0).withSecond(0).withNano(0);
					end = start.plusMonths(1).minusDays(1).withHour(23).withMinute(59).withSecond(59).withNano(0);
					date = date.plusMonths(1);
					break;
				case weekly:
					ThisLocalizedWeek frenchWeek = new ThisLocalizedWeek(Locale.FRANCE);
					start = frenchWeek.getFirstDay(date.withHour(0).withMinute(0).withSecond(0).withNano(0));
					end = frenchWeek.getLastDay(date.withHour(23).withMinute(59).withSecond(59).withNano(0));
					Calendar cal = Calendar.getInstance();
					cal.setTime(Date.from(date.toInstant()));
					int week = cal.get(Calendar.WEEK_OF_YEAR);
					reportFile = reportDir + cal.getWeekYear() + ".week." + (week < 10 ? "0" + week : week);
					date = date.plusWeeks(1);
					break;
				case yearly:
					reportFile = reportDir + date.getYear();
					start = date.withDayOfYear(1).withHour(0).withMinute(0).withSecond(0).withNano(0);
					end = date.withMonth(12).withDayOfMonth(31).withHour(23).withMinute(59).withSecond(59).withNano(0);
					date = date.plusYears(1);
					break;
				default:
					return;
				}
				reportFile += ".docx";
				// Only finished periods from the oldest date on, each written once
				if (end.isAfter(ZonedDateTime.now()) || start.isBefore(rce.getMaxAgeStats()) || new File(reportFile).exists()) {
					continue;
				}
				_log.info(" from {} to {}", start, end);

				XWPFDocument document = new XWPFDocument();
				XWPFRun run = document.createParagraph().createRun();
				run.setText(rce.getName());
				run.setBold(true);
				run.setFontSize(24);
				run.setColor("12335b");
				appendParagraph(document, "Ce rapport est généré pour la période du " + dateFormatter.format(start) + " au " + dateFormatter.format(end));

				Connection sql_centstorage = ApplicationContextListener.getSqlCentstorage().getConnection();
				try {
					for (String hostgroup : rce.getHostgroupList()) {
						appendHostgroup(document, hostgroup, DbCentstorage.getAllMetrics(sql_centstorage, new String[] {hostgroup}), start, end);
					}
				} finally {
					sql_centstorage.close();
				}

				try (FileOutputStream out = new FileOutputStream(reportFile)) {
					document.write(out);
				} finally {
					document.close();
				}

				SendMail.sendMail(rce.getSmtpFrom(), rce.getSmtpDestination(), rce.getSmtpSubject() + " : " + dateFormatter.format(start) + " - " + dateFormatter.format(end), "<html>" + "Reporting environnemental pour la période du " + dateFormatter.format(start) + " au " + dateFormatter.format(end)
						+ "<br/><br/>Ce rapport vous est envoyé automatiquement par la supervision, merci de ne pas y répondre." + "<br/>"
						+ "</html>", rce.getSmtpServer(), rce.getSmtpPort(), rce.getSmtpUsername(), rce.getSmtpPassword(), null, null, reportFile, null);
			}
		} catch (Exception e) {
			_log.error("Environmental Job problem", e);
			try {
				SendMail.sendMail(rce.getSmtpFrom(), rce.getSmtpDestination(), "Error on " + rce.getSmtpSubject(), Tools.exceptionToString(e), rce.getSmtpServer(), rce.getSmtpPort(), rce.getSmtpUsername(), rce.getSmtpPassword());
			} catch (Exception e1) {
				_log.error("Cannot send email", e1);
			}
		} finally {
			_log.info("Environmental Job ended");
			LOCK.unlock();
		}
	}

	/**
	 * Title, table (probe, minimum, mean, maximum) and graph of the probes of one hostgroup
	 */
	private void appendHostgroup(XWPFDocument document, String hostgroup, Map<SupElementUUID, MetricModel> metrics, ZonedDateTime start, ZonedDateTime end) throws Exception {
		XWPFRun run = document.createParagraph().createRun();
		run.setText(hostgroup.replaceAll("_", " "));
		run.setColor("12335b");
		run.setFontSize(16);

		XWPFTable table = document.createTable();
		XWPFTableRow header = table.getRow(0);
		header.getCell(0).setText("Equipement");
		header.addNewTableCell().setText("Sonde");
		header.addNewTableCell().setText("Minimum");
		header.addNewTableCell().setText("Moyenne");
		header.addNewTableCell().setText("Maximum");

		List<TimeSeries> series = new ArrayList<>();
		for (Entry<SupElementUUID, MetricModel> e : metrics.entrySet()) {
			String name = e.getValue().getName().toLowerCase();
			if (!name.contains("temp") && !name.contains("humid")) {
				continue;
			}
			String filename = SharedMemory.getInstance().getConfiguration().getRrdPath() + e.getValue().getMetricId() + ".rrd";
			_log.info(" Process metric {} of {} in file {}", e.getValue().getName(), e.getKey(), filename);
			Map<Date, Double> data = RRDFetcher.fetchFile(filename, start.toEpochSecond(), end.toEpochSecond(), ChronoUnit.HOURS.between(start, end))[0];
			TimeSeries ts = new TimeSeries(e.getKey().getName() + " " + e.getValue().getName());
			double min = Double.NaN, max = Double.NaN, total = 0;
			int count = 0;
			for (Entry<Date, Double> d : data.entrySet()) {
				if (!Double.isNaN(d.getValue())) {
					min = Double.isNaN(min) ? d.getValue() : Math.min(min, d.getValue());
					max = Double.isNaN(max) ? d.getValue() : Math.max(max, d.getValue());
					total += d.getValue();
					count++;
					ts.addOrUpdate(new FixedMillisecond(d.getKey()), d.getValue());
				}
			}
			if (count == 0) {
				_log.warn(" --> Ignore, all data are empty");
				continue;
			}
			String unit = e.getValue().getUnit() == null ? "" : e.getValue().getUnit();
			XWPFTableRow row = table.createRow();
			row.getCell(0).setText(e.getKey().getName());
			row.getCell(1).setText(e.getValue().getName());
			row.getCell(2).setText(MathUtils.format(min, 2) + unit);
			row.getCell(3).setText(MathUtils.format(total / count, 2) + unit);
			row.getCell(4).setText(MathUtils.format(max, 2) + unit);
			series.add(ts);
		}
		if (series.isEmpty()) {
			appendParagraph(document, "Aucune sonde d'environnement n'a de mesure durant la période sur ce périmètre.");
			return;
		}

		XYChartPanel chart = new XYChartPanel(series.size(), true);
		chart.setAntiAlias(true);
		chart.setDomainColor(Color.gray);
		chart.setMyForeground(Color.black);
		for (int i = 0; i < series.size(); i++) {
			chart.setTimeSeries(i, series.get(i), ChronoUnit.MILLIS.between(start, end));
			chart.setRenderer(i, new StandardXYItemRenderer());
			chart.setStyle(i, COLORS[i % COLORS.length], new BasicStroke(1), 1.0f);
		}
		chart.setSize(600, 250);
		chart.restoreAutoBounds();
		BufferedImage bimage = new BufferedImage(chart.getWidth(), chart.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D bGr = bimage.createGraphics();
		chart.paint(bGr);
		bGr.dispose();
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		ImageIO.write(bimage, "png", os);
		XWPFParagraph image = document.createParagraph();
		image.setAlignment(ParagraphAlignment.CENTER);
		image.createRun().addPicture(new ByteArrayInputStream(os.toByteArray()), XWPFDocument.PICTURE_TYPE_PNG, "environment_" + hostgroup, Units.pixelToEMU(bimage.getWidth()), Units.pixelToEMU(bimage.getHeight()));
	}

	private void appendParagraph(XWPFDocument document, String text) {
		XWPFParagraph paragraph = document.createParagraph();
		paragraph.setAlignment(ParagraphAlignment.LEFT);
		paragraph.createRun().setText(text);
	}
}
