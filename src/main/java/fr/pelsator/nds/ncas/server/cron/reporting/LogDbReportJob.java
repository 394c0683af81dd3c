/*
 * Runs one scheduled report: it reads monitoring events for the configured host groups over a
 * window reaching one period back from now, then writes them to an XLSX sheet, an HTML table and a
 * timeline PNG, and mails the HTML with both files. A static lock lets only one run proceed at a
 * time, and a later trigger that finds it taken simply returns. The event ResultSet is scrolled
 * twice: backwards to pair each problem with its recovery and compute durations, then forwards to
 * emit rows. Any exception from the report path is mailed as an error message instead. Two static
 * helpers save and load a SaturationStatisticsModel as XStream XML.
 */
package fr.pelsator.nds.ncas.server.cron.reporting;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import fr.fenvavio.com.mail.SendMail;
import fr.fenvavio.common.FileUtils;
import fr.fenvavio.common.Tools;
import fr.fenvavio.ui.graphs.XYChartPanel;
import fr.pelsator.nds.ncas.mysql.DbCentstorage;
import fr.pelsator.nds.ncas.mysql._MySQLDb;
import fr.pelsator.nds.ncas.session.ReportingConfiguration;
import fr.pelsator.nds.ncas.web.context.ApplicationContextListener;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

import javax.imageio.ImageIO;

import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFTable;
import org.apache.poi.xssf.usermodel.XSSFTableStyleInfo;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbookType;
import org.jfree.chart.renderer.xy.XYAreaRenderer2;
import org.jfree.data.time.FixedMillisecond;
import org.jfree.data.time.TimeSeries;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogDbReportJob extends AbstractReportingJob implements Job {
	private static final Logger _log = LoggerFactory.getLogger(LogDbReportJob.class);
	/**
	 * Static, so it is shared by every instance Quartz creates for this class; tryLock never
	 * waits, so an overlapping trigger skips its run rather than queueing.
	 */
	private static final ReentrantLock LOCK = new ReentrantLock();

	public void execute(JobExecutionContext context) throws JobExecutionException {
		_log.info("Saturation Job start");
		// This return sits before the try, so the finally that unlocks only runs for the thread
		// that actually acquired the lock.
		if (!LOCK.tryLock()) {
			_log.info("Saturation Job already active. End.");
			return;
		}

		// The merged map combines job and trigger data, with trigger data winning for the same
		// key.
		final ReportingConfiguration rce = (ReportingConfiguration) context.getMergedJobDataMap().get(CONFIGURATION);
		try {
			// Get the report directory
			final String reportDir = ApplicationContextListener.getReportingDir() + rce.getFileSystemDirName()
					+ File.separatorChar;

			// Create the report store folder
			FileUtils.createFolderIfNotExist(reportDir);
			
			_log.info("Start report g\u00e9n\u00e9ration");
			// Both ends start at the current time and only start is moved back, so a daily run at
			// 10:00 covers yesterday 10:00 to today 10:00.
			ZonedDateTime start = ZonedDateTime.now();
			ZonedDateTime end = ZonedDateTime.now();
			switch (rce.getPeriod()) {
			case daily:
				start = start.minusDays(1);
				break;
			case monthly:
				start = start.minusMonths(1);
				break;
			case weekly:
				start = start.minusWeeks(1);
				break;
			case yearly:
				start = start.minusYears(1);
				break;
			// Any other period ends the run with no file and no mail; the outer finally still
			// releases the lock.
			default:
				return;
			}
			
			// Per-status counters for the mail's summary line: nb0 OK, nb1 WARNING, nb2 CRITICAL,
			// nb3 UNKNOWN.
			int nb0 = 0;
			int nb1 = 0;
			int nb2 = 0;
			int nb3 = 0;
			
			// Series slots are fixed by the calls below: 0 CRITICAL in red, 1 WARNING in orange, 2
			// UNKNOWN in grey, 3 OK in green.
			XYChartPanel chart = new XYChartPanel(4, false);
			chart.setAntiAlias(false);
			chart.setRangeVisible(false);
			chart.setDomainColor(Color.gray);
			

			// OK is a flat line at 1 across the whole window, drawn as the green background. The
			// other three start at 0 and get pulses added during the second pass.
			final TimeSeries tsOK = new TimeSeries("");
			tsOK.addOrUpdate(new FixedMillisecond(start.toInstant().toEpochMilli()), 1.0);
			tsOK.addOrUpdate(new FixedMillisecond(end.toInstant().toEpochMilli()), 1.0);
			
			final TimeSeries tsWARNING = new TimeSeries("");
			tsWARNING.addOrUpdate(new FixedMillisecond(start.toInstant().toEpochMilli()), 0);
			
			final TimeSeries tsCRITICAL = new TimeSeries("");
			tsCRITICAL.addOrUpdate(new FixedMillisecond(start.toInstant().toEpochMilli()), 0);
			
			final TimeSeries tsUNKNOWN = new TimeSeries("");
			tsUNKNOWN.addOrUpdate(new FixedMillisecond(start.toInstant().toEpochMilli()), 0);

			chart.setTimeSeries(3, tsOK, 86400000);
			chart.setTimeSeries(1, tsWARNING, 86400000);
			chart.setTimeSeries(0, tsCRITICAL, 86400000);
			chart.setTimeSeries(2, tsUNKNOWN, 86400000);

			final XYAreaRenderer2 renderer0 = new XYAreaRenderer2();
			final XYAreaRenderer2 renderer1 = new XYAreaRenderer2();
			final XYAreaRenderer2 renderer2 = new XYAreaRenderer2();
			final XYAreaRenderer2 renderer3 = new XYAreaRenderer2();
			chart.setRenderer(0, renderer0);
			chart.setRenderer(1, renderer1);
			chart.setRenderer(2, renderer2);
			chart.setRenderer(3, renderer3);
			chart.setStyle(3, Color.green, new BasicStroke(2.0f), 1);
			chart.setStyle(1, Color.orange, new BasicStroke(2.0f), 1);
			chart.setStyle(0, Color.red, new BasicStroke(2.0f), 1);
			chart.setStyle(2, Color.lightGray, new BasicStroke(2.0f), 1);
			// This size must match the 640x100 image the chart is painted into later.
			chart.setSize(640, 100);
			
			
			// HTML rows are built alongside the sheet rows; rowInventaireIndex is the sheet row,
			// where 0 is the header and each event increments it before its row is created.
			StringBuilder sbtable = new StringBuilder();
			int rowInventaireIndex = 0;
			System.setProperty("java.awt.headless", "true");
			final XSSFWorkbook wb = new XSSFWorkbook(XSSFWorkbookType.XLSX);
			final XSSFSheet sheet = wb.createSheet("Logs");
			// Sheet date format; the four fill styles below use the same colours as the HTML
			// status cells.
			final XSSFCellStyle styleDate = wb.createCellStyle();
			styleDate.setDataFormat(wb.getCreationHelper().createDataFormat().getFormat("dd/mm/yyyy hh:mm:ss"));
			final XSSFCellStyle styleOK = wb.createCellStyle();
			styleOK.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			styleOK.setFillForegroundColor(IndexedColors.BRIGHT_GREEN.getIndex());
			final XSSFCellStyle styleWARNING = wb.createCellStyle();
			styleWARNING.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			styleWARNING.setFillForegroundColor(IndexedColors.ORANGE.getIndex());
			final XSSFCellStyle styleCRITICAL = wb.createCellStyle();
			styleCRITICAL.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			styleCRITICAL.setFillForegroundColor(IndexedColors.RED.getIndex());
			final XSSFCellStyle styleUNKNOWN = wb.createCellStyle();
			styleUNKNOWN.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			styleUNKNOWN.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());

			// CentStorage
			Connection sql_centstorage = null;
			try {
				// The ResultSet must be scrollable, since it is moved with last, afterLast,
				// previous and beforeFirst. The connection is closed in the finally below.
				sql_centstorage = ApplicationContextListener.getSqlCentstorage().getConnection();
				final ResultSet result = DbCentstorage.getEvents(sql_centstorage, rce.getHostgroupList(),
						start.toEpochSecond(), end.toEpochSecond(), true);
				System.out.println("Log from " + start.toEpochSecond() + " to " + end.toEpochSecond());
				if (result != null) {
					// After last(), getRow() gives the row count, or 0 when the set is empty.
					result.last();

					// The table spans columns A to G, one per header, and rows 0 to the event
					// count. For example, 10 events give A1:G11: a header plus 10 rows. Math.max
					// keeps at least three rows when there are fewer events.
					final AreaReference reference = wb.getCreationHelper().createAreaReference(new CellReference(0, 0),
							new CellReference(Math.max(result.getRow(), 2), 6));

					final XSSFTable table = sheet.createTable(reference);
					table.setName("Logs");
					table.setDisplayName("Logs");

					// The style name and autofilter are set on the underlying CT table, and the
					// same style is then set again through the XSSFTableStyleInfo wrapper.
					table.getCTTable().addNewTableStyleInfo();
					table.getCTTable().getTableStyleInfo().setName("TableStyleMedium2");
					table.getCTTable().addNewAutoFilter();

					final XSSFTableStyleInfo style = (XSSFTableStyleInfo) table.getStyle();
					style.setName("TableStyleMedium2");
					style.setFirstColumn(false);
					style.setLastColumn(false);
					style.setShowRowStripes(true);
					style.setShowColumnStripes(false);

					sbtable.append("<table>").append("<tr bgcolor=#F5F5F5>").append("<th>").append("Date/Heure")
							.append("</th>").append("<th>").append("Equipement").append("</th>").append("<th>")
							.append("Service").append("</th>").append("<th>").append("Status").append("</th>")
							.append("<th>").append("Détail").append("</th>").append("<th>").append("Durée").append("</th>")
							.append("<th>").append("Notification").append("</th>").append("</tr>");
					// The sheet header goes on row 0 with the same seven titles as the HTML
					// header, in column order 0 to 6.
					Row row = sheet.createRow(rowInventaireIndex);
					row.createCell(0).setCellValue("Date/Heure");
					row.createCell(1).setCellValue("Equipement");
					row.createCell(2).setCellValue("Service");
					row.createCell(3).setCellValue("Status");
					row.createCell(4).setCellValue("Détail");
					row.createCell(5).setCellValue("Durée");
					row.createCell(6).setCellValue("Notification");
											
					// Used only for the HTML dates; sheet cells hold real dates formatted by
					// styleDate.
					final DateTimeFormatter dtf = DateTimeFormatter.ofPattern("dd/MM/yyyy - HH:mm:ss");	
					// Keyed by "host-Svc-service". The rows come newest first, so walking backwards it
					// keeps the first problem event met for a key, which is the earliest of a run of problems.
					final HashMap<String, ZonedDateTime> lastEvent = new HashMap<String,ZonedDateTime >();
					// Keyed by ResultSet row number, so the forward pass can look up a duration
					// with getRow() on the same row.
					final HashMap<Integer, String> eventDuration = new HashMap<Integer,String>();
					// Walk events backwards to compute the duration of each problem up to its recovery
					result.afterLast();
					while (result.previous()) {
						final ZonedDateTime dt = ZonedDateTime.ofInstant(Instant.ofEpochSecond(result.getLong("ctime")),
								ZoneId.systemDefault());
						// A null service_description is concatenated as the text "null", so
						// host-level events share a key of the form host-Svc-null.
						String index =result.getString("host_name")+"-Svc-" +result.getString("service_description");
						// Status 0 closes a problem, 1 to 3 open one, and any other value is
						// ignored in this pass.
						switch(result.getInt("status")) {
						case 0:
							// An OK with no problem seen earlier in the window asks the database
							// for the service's last hard state. If that state is non-zero, its
							// change time becomes the problem start, so a problem that began
							// before the window still gets a duration.
							if (!lastEvent.containsKey(index)) {
								try {
									ResultSet r= DbCentstorage.getLastHardStateChange(sql_centstorage, result.getInt("service_id"));
									if (r.first()) {										
										final long retour= r.getLong("last_hard_state_change");
										int last_hard_state=r.getInt("last_hard_state");
										if (last_hard_state !=0) {
											lastEvent.put(index, ZonedDateTime.ofInstant(Instant.ofEpochSecond(retour),
												ZoneId.systemDefault()));
										}
										
									}
									// Lookup failures are only printed, and that OK row then gets
									// no duration.
									_MySQLDb.fermetureSilencieuse(r);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							if (lastEvent.containsKey(index)) {
								// The duration goes on the OK row and spans from the first problem
								// before it to that OK. A CRITICAL at 10:00 followed by an OK at 10:45
								// gives 45 minutes.
								eventDuration.put(result.getRow(), Tools.formatDurationSimplified(Math.abs(lastEvent.get(index).toInstant().toEpochMilli() - dt.toInstant().toEpochMilli())));
								// Removing the key lets the next problem on the same service start
								// a new run.
								lastEvent.remove(index);
							}
							break;
						case 1:
						case 2:
						case 3:
							// Only the first problem is kept, so WARNING then CRITICAL on one
							// service measures from the WARNING.
							if (!lastEvent.containsKey(index)) {
								lastEvent.put(index, dt);
							}
							
							break;
						}
						
					}
					// Second pass, newest first, which fills the sheet and the HTML table.
					result.beforeFirst();
					// Toggles the HTML row background; the first data row is left plain.
					boolean pair = true;
					while (result.next()) {
						rowInventaireIndex++;
						System.out.println("top");
						final ZonedDateTime dt = ZonedDateTime.ofInstant(Instant.ofEpochSecond(result.getLong("ctime")),
								ZoneId.systemDefault());
						row = sheet.createRow(rowInventaireIndex);
						// Stored as a Date so the cell is a real date formatted by styleDate, not
						// text.
						row.createCell(0).setCellValue(Date.from(dt.toInstant()));
						row.getCell(0).setCellStyle(styleDate);
						row.createCell(1).setCellValue(result.getString("host_name"));
						row.createCell(4).setCellValue(result.getString("output"));
						// String concatenation turns a null contact or command into the text
						// "null".
						row.createCell(6).setCellValue(result.getString("notification_contact")+" "+result.getString("notification_cmd"));
						
						if (!pair) {
							sbtable.append("<tr bgcolor=#F8F8F8>");
						} else {
							sbtable.append("<tr>");
						}
						pair = !pair;
						sbtable.append("<td>").append(dtf.format(dt)).append("</td>").append("<td>")
								.append(result.getString("host_name")).append("</td>");
						// A null service still gets an empty cell, so column 2 exists on every
						// data row.
						if ((result.getString("service_description")) != null) {
							sbtable.append("<td>").append(result.getString("service_description")).append("</td>");
							row.createCell(2).setCellValue(result.getString("service_description"));
						} else {
							row.createCell(2).setCellValue("");
							sbtable.append("<td>").append("</td>");
						}
						switch (result.getInt("status")) {
						case 0:
							nb0++;
							sbtable.append("<td bgcolor=green>").append("OK").append("</td>");
							row.createCell(3).setCellValue("OK");
							row.getCell(3).setCellStyle(styleOK);
							break;
						case 1:
							nb1++;
							sbtable.append("<td bgcolor=orange>").append("WARNING").append("</td>");
							// Each problem adds a five-minute rectangle: 0 one millisecond before
							// the event, 1 at the event and five minutes later, then 0 one
							// millisecond after that. An event at 10:00:00 gives 0 at
							// 09:59:59.999, 1 at 10:00:00 and 10:05:00, and 0 at 10:05:00.001.
							tsWARNING.addOrUpdate(new FixedMillisecond(dt.toEpochSecond() * 1000 - 1), 0);
							tsWARNING.addOrUpdate(new FixedMillisecond(dt.toEpochSecond() * 1000), 1);
							tsWARNING.addOrUpdate(new FixedMillisecond(dt.toEpochSecond() * 1000 + 5 * 60 * 1000),
									1);
							tsWARNING.addOrUpdate(new FixedMillisecond(dt.toEpochSecond() * 1000 + 5 * 60 * 1000 + 1),
									0);
							row.createCell(3).setCellValue("WARNING");
							row.getCell(3).setCellStyle(styleWARNING);
							break;
						case 2:
							nb2++;
							sbtable.append("<td bgcolor=red>").append("CRITICAL").append("</td>");
							tsCRITICAL.addOrUpdate(new FixedMillisecond(dt.toEpochSecond() * 1000 - 1),
									0);
							tsCRITICAL.addOrUpdate(new FixedMillisecond(dt.toEpochSecond() * 1000), 1);
							tsCRITICAL.addOrUpdate(new FixedMillisecond(dt.toEpochSecond() * 1000 + 5 * 60 * 1000),
									1);
							tsCRITICAL.addOrUpdate(
									new FixedMillisecond(dt.toEpochSecond() * 1000 + 5 * 60 * 1000 + 1), 0);
							row.createCell(3).setCellValue("CRITICAL");
							row.getCell(3).setCellStyle(styleCRITICAL);
							break;
						case 3:
							nb3++;
							sbtable.append("<td bgcolor=gray>").append("UNKNOWN").append("</td>");
							tsUNKNOWN.addOrUpdate(new FixedMillisecond(dt.toEpochSecond() * 1000 - 1), 0);
							tsUNKNOWN.addOrUpdate(new FixedMillisecond(dt.toEpochSecond() * 1000), 1);
							tsUNKNOWN.addOrUpdate(new FixedMillisecond(dt.toEpochSecond() * 1000 + 5 * 60 * 1000),
									1);
							tsUNKNOWN.addOrUpdate(
									new FixedMillisecond(dt.toEpochSecond() * 1000 + 5 * 60 * 1000 + 1), 0);
							row.createCell(3).setCellValue("UNKNOWN");
							row.getCell(3).setCellStyle(styleUNKNOWN);
							break;

						}
						sbtable.append("<td>").append(result.getString("output")).append("</td>");
						
						// The same ResultSet is used for both passes, so the row numbers match the
						// ones recorded by the backward pass.
						if (eventDuration.containsKey(result.getRow())) {
							sbtable.append("<td>").append(eventDuration.get(result.getRow())).append("</td>");
							row.createCell(5).setCellValue(eventDuration.get(result.getRow()));
						} else {
							sbtable.append("<td>").append("").append("</td>");
						}
						sbtable.append("<td>").append(result.getString("notification_contact")+" "+result.getString("notification_cmd")).append("</td>").append("</tr>");
					}

					result.close();

					sbtable.append("</table>");
				} else {
					// With no result the table stays empty and the sheet has no rows, but the
					// empty workbook is still written and mailed.
					System.out.println("Log reporting Retour null");
				}
			} catch (Exception e) {
				e.printStackTrace();
				// The exception is rethrown after printing, so the outer catch mails it; the
				// finally closes the connection first.
				throw e;
			} finally {
				if (sql_centstorage != null) {
					try {
						sql_centstorage.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// Autosizing runs after all rows are filled, because column widths depend on the cell
			// contents.
			for (int col = 0; col <= 6; col++) {
				sheet.autoSizeColumn(col);
			}
			// Freezes row 0 so the header stays visible while scrolling.
			sheet.createFreezePane(0, 1);
			try {
				// The workbook is closed even when writing fails. The IOException is rethrown, so
				// an unwritten report produces the error mail instead.
				try (FileOutputStream fileOut = new FileOutputStream(reportDir + "report.xlsx")) {
					wb.write(fileOut);
				} finally {
					wb.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
			final StringBuilder sb = new StringBuilder();
			// The summary order is CRITICAL, WARNING, OK, UNKNOWN. The img tag refers to content
			// id image, and the PNG is passed to sendMail below.
			sb.append("<html>").append(nb2).append(" CRITICAL, ").append(nb1).append(" WARNING, ").append(nb0).append(" OK, ").append(nb3).append(" UNKNOWN").append("<br/>")
					.append("<h2>").append("Timeline").append("</h2>").append("<img src=\"cid:image\"/>").append("<br/>")
					.append("<h2>").append("Historic alarms").append("</h2>").append(sbtable).append("</html>");

			try {
				// A failure here is only printed and the mail is still attempted with this path.
				final BufferedImage bimage = new BufferedImage(640, 100,
						java.awt.image.BufferedImage.TYPE_INT_ARGB);
				final java.awt.Graphics2D bGr = bimage.createGraphics();
				chart.paint(bGr);
				bGr.dispose();
				ImageIO.write(bimage, "PNG", new File(reportDir + "image.png"));
			} catch (IOException e) {
				e.printStackTrace();
			}

			SendMail.sendMail(rce.getSmtpFrom(), rce.getSmtpDestination(), rce.getSmtpSubject(), sb.toString(),
					rce.getSmtpServer(), rce.getSmtpPort(), rce.getSmtpUsername(), rce.getSmtpPassword(),
					reportDir + "image.png", reportDir + "report.xlsx");
		} catch (Exception e) {
			// The error mail carries the exception text and no attachments; if sending it also
			// fails, the failure is only logged.
			try {
				SendMail.sendMail(rce.getSmtpFrom(), rce.getSmtpDestination(), "Error on " + rce.getSmtpSubject(),
						Tools.exceptionToString(e), rce.getSmtpServer(), rce.getSmtpPort(), rce.getSmtpUsername(),
						rce.getSmtpPassword());
			} catch (Exception e2) {
				_log.error("Cannot send email", e2);
			}
		} finally {
			_log.info("Log Report Job ended");
			// Also reached after the unknown-period return inside the try, so the lock is always
			// released once it has been taken.
			LOCK.unlock();
			_log.info("Log Report Job Unlok");
		}
	}

	/**
	 * Save the report model in a file.
	 * 
	 * @param name file name
	 * @param ssm model to save
	 */
	public static void save(final String name, final SaturationStatisticsModel ssm) {
		// Uses a DOM-based XStream; write failures are printed and not passed to the caller.
		final XStream xstream = new XStream(new DomDriver());
		xstream.autodetectAnnotations(true);
		xstream.allowTypesByWildcard(new String[] { "**" });
		try {
			FileUtils.writeFileStringContent(name, xstream.toXML(ssm));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Load the report model from a file.
	 * 
	 * @param reportFileName file name
	 * @return the loaded model
	 */
	public static SaturationStatisticsModel loadReport(final String reportFileName) {
		final XStream xstream = new XStream(new DomDriver());
		xstream.autodetectAnnotations(true);
		xstream.allowTypesByWildcard(new String[] { "**" });
		// Registering the annotations before reading lets aliased element names in the file map to
		// the class. Parse errors propagate, and a file with a different root type fails on the
		// cast.
		xstream.processAnnotations(SaturationStatisticsModel.class);
		SaturationStatisticsModel ssm = (SaturationStatisticsModel) xstream.fromXML(new File(reportFileName));
		return ssm;
	}
}
