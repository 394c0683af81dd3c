/*
 * Builds and mails an availability report as a Quartz job. execute picks a time window from the
 * configured period and reads host state events from the centstorage database. It turns each row
 * into a percentage in a map keyed by host UUID. createIpsilanExcel then walks the shared
 * collector model, writes one summary row per host group and one row per member host into an XLSX
 * file, and returns its name so execute can attach it to the mail. Any failure sends an error mail
 * instead. save and loadReport also write and read a statistics model as XStream XML.
 */
package fr.pelsator.nds.ncas.server.cron.reporting;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import fr.fenvavio.com.mail.SendMail;
import fr.fenvavio.common.FileUtils;
import fr.fenvavio.common.Tools;
import fr.pelsator.nds.lib.commons.SupElementUUID;
import fr.pelsator.nds.lib.ncas.models.CollectorModel;
import fr.pelsator.nds.lib.ncas.models.HostModel;
import fr.pelsator.nds.lib.ncas.models.InstanceModel;
import fr.pelsator.nds.ncas.mysql.DbCentstorage;
import fr.pelsator.nds.ncas.session.ReportingConfiguration;
import fr.pelsator.nds.ncas.session.SharedMemory;
import fr.pelsator.nds.ncas.web.context.ApplicationContextListener;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.VerticalAlignment;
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
 * Runs are serialized by a static lock rather than by Quartz settings.
 */
public class IpsilanLogAvailabiltyRateJob extends AbstractReportingJob implements Job {
	private static final Logger _log = LoggerFactory.getLogger(IpsilanLogAvailabiltyRateJob.class);
	/**
	 * The lock is static, so it is shared by every instance of this job class in the JVM.
	 */
	private static final ReentrantLock LOCK = new ReentrantLock();

	/**
	 * Needs the ReportingConfiguration under CONFIGURATION in the merged job data map. The custom
	 * period and any unknown period return early, but still pass through the finally block that
	 * releases the lock.
	 */
	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		
		_log.info("Saturation Job start");
		// tryLock does not wait, so a trigger that fires while a run is active is dropped rather
		// than queued.
		if (LOCK.tryLock() == false) {
			_log.info("Saturation Job already active. End.");
			return;
		}
		ReportingConfiguration rce = (ReportingConfiguration) context.getMergedJobDataMap().get(CONFIGURATION);

		try {
			String reportDir = ApplicationContextListener.getReportingDir() + rce.getFileSystemDirName()
					+ File.separatorChar;
			FileUtils.createFolderIfNotExist(reportDir);
			ZonedDateTime start;
			ZonedDateTime end;
			_log.info("Start report génération");
			start = ZonedDateTime.now();
			end = ZonedDateTime.now();

			
			switch (rce.getPeriod()) {

			case daily:


				// Daily spans yesterday from midnight to 23:59:59, so timeRange is 86399 seconds.
				start = ZonedDateTime.now().withHour(0).withMinute(0).withSecond(0).minusDays(1);
				end = ZonedDateTime.now().withHour(0).withMinute(0).withSecond(0).minusSeconds(1);
				break;

			case weekly:
				// Weekly only moves start back one week to midnight; end keeps the current time
				// set above.
				start = ZonedDateTime.now().withHour(0).withMinute(0).withSecond(0).minusWeeks(1);

				break;
			case monthly:
				// Monthly spans the whole previous calendar month, from the first at midnight to
				// one second before this month's first.
				start = ZonedDateTime.now().withDayOfMonth(1).withHour(0).withMinute(0).withSecond(0).minusMonths(1);
				end = ZonedDateTime.now().withDayOfMonth(1).withHour(0).withMinute(0).withSecond(0).minusSeconds(1);
				break;
			case yearly:
				start = ZonedDateTime.now().withDayOfYear(1).withHour(0).withMinute(0).withSecond(0).minusYears(1);
				end = ZonedDateTime.now().withDayOfYear(1).withHour(0).withMinute(0).withSecond(0).minusSeconds(1);
				break;
			// The configuration holds no bounds for a custom period, so, as in the other report
			// jobs, it gives no report and no mail.
			case custom:
				return;
			default:

				return;
			}

			// Headless AWT lets autoSizeColumn measure fonts in the workbook code without a
			// display.
			System.setProperty("java.awt.headless", "true");
			Connection sql_centstorage = null;
			
			HashMap<String, Double> events = new HashMap<String, Double>();	
			
			try {
				sql_centstorage = ApplicationContextListener.getSqlCentstorage().getConnection();
				ResultSet result = DbCentstorage.getHostsStateEvents(sql_centstorage, rce.getHostgroupList() ,start.toEpochSecond(), end.toEpochSecond());
				System.out.println("Report start = "+start.toEpochSecond() );
				System.out.println("Report end = "+end.toEpochSecond() );
				if (result != null) {	
					// last() followed by beforeFirst() puts the cursor back before the first row
					// so the loop reads every row; JDBC allows both calls only on a scrollable
					// result set.
					result.last();
					
					System.out.println("Log reporting is valid");
					result.beforeFirst();
					
					while (result.next()){
						// The key comes from the collector prefix, "1" and the host name;
						// createIpsilanExcel looks hosts up in this map by their id. If two rows
						// share a host name, the later row overwrites the earlier one.
						SupElementUUID uuid = new SupElementUUID(
								SharedMemory.getInstance().getConfiguration().getCollectorPrefix(), "1",
								result.getString("host_name")
								);
					
						// Example for a daily run: eventduration 3600 and ackduration 600 leave
						// 3000 unacknowledged seconds, so (86399 - 3000) * 100 / 86399 ≈ 96.53.
						long timeRange = end.toEpochSecond() - start.toEpochSecond();
						// unacknowledged event time counts as downtime
						double availability = (timeRange-(result.getInt("eventduration")-result.getInt("ackduration")))*100.00/timeRange;
						
						System.out.println("Availability for "+result.getString("host_name")+" = "+availability );
						
						events.put(uuid.getHostUuid(), availability);
					}
					System.out.println("Log reporting will close");
					result.close();
					
				}else {
					System.out.println("Log reporting Retour null");
				}
				
			} catch (Exception e) {
				// A failed query ends the run through the error mail below, so no report is built
				// from partial events.
				e.printStackTrace();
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



			// Only the file name is returned, so reportDir is prepended again for the attachment.
			String ipsiFileName = createIpsilanExcel(SharedMemory.getInstance().getConfiguration().getCollectorName(), events,  rce.getHostgroupList(),reportDir);

			
			DateTimeFormatter dtf = DateTimeFormatter.ofPattern("dd/MM/yyyy - HH:mm:ss");
			StringBuilder sb = new StringBuilder();
			sb.append("<html>")
			.append("Availability report from ").append(start.format(dtf)).append(" to ").append(end.format(dtf))
			.append("<br/>").append("</html>");
			
			
			SendMail.sendMail(rce.getSmtpFrom(), rce.getSmtpDestination(), rce.getSmtpSubject(),
					sb.toString()
					,
					rce.getSmtpServer(), rce.getSmtpPort(), rce.getSmtpUsername(), rce.getSmtpPassword(), null,null,
					reportDir + ipsiFileName, null);

		} catch (Exception e) {
			try {
				// The body carries the exception text. If this mail also fails, the failure is
				// only logged and the job ends normally.
				SendMail.sendMail(rce.getSmtpFrom(), rce.getSmtpDestination(), "Error on " + rce.getSmtpSubject(),
						Tools.exceptionToString(e), rce.getSmtpServer(), rce.getSmtpPort(), rce.getSmtpUsername(),
						rce.getSmtpPassword());
			} catch (Exception e2) {
				_log.error("Cannot send email", e2);
			}
		} finally {
			_log.info("Log Report Job ended");
			// Unlocking here covers every exit after tryLock succeeded, including the early
			// returns and the error path.
			LOCK.unlock();
			_log.info("Log Report Job Unlok");
		}
	}

	/**
	 * Returns the bare file name written into reportDir. The sheet takes the name of
	 * tiersMainteneur, and POI's createSheet rejects names longer than 31 characters or containing
	 * characters such as / \ ? * [ ] :.
	 */
	public String createIpsilanExcel(String tiersMainteneur, HashMap<String, Double> events, String[] hostGroupList, String reportDir) {
		
		// nbCol is the last column index; every loop uses <=, so six columns from 0 to 5 are
		// styled.
		int nbCol =5;
		
		List<String> hgList = new ArrayList<>();
		
		for(String h :hostGroupList) {
			hgList.add(h);
		}
		
		XSSFWorkbook wb = new XSSFWorkbook(XSSFWorkbookType.XLSX);

		XSSFSheet sheet = wb.createSheet(tiersMainteneur);

		XSSFCellStyle styleDate = wb.createCellStyle();
		styleDate.setDataFormat(wb.getCreationHelper().createDataFormat().getFormat("dd/mm/yyyy hh:mm:ss"));

		IndexedColorMap colorMap = wb.getStylesSource().getIndexedColors();
		XSSFColor headerColor = new XSSFColor(new Color(26, 69, 109), colorMap);
		XSSFColor okColor = new XSSFColor(new Color(191, 219, 171), colorMap);
		XSSFColor warningColor = new XSSFColor(new Color(255, 240, 197), colorMap);
		XSSFColor criticalColor = new XSSFColor(new Color(254, 127, 127), colorMap);
		XSSFColor unknownColor = new XSSFColor(new Color(208, 215, 224), colorMap);

		Font font = wb.createFont();
		font.setColor(IndexedColors.WHITE.getIndex());

		XSSFCellStyle styleHeader = wb.createCellStyle();
		styleHeader.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		styleHeader.setFillForegroundColor(headerColor);
		styleHeader.setFont(font);
		styleHeader.setAlignment(HorizontalAlignment.CENTER);
		styleHeader.setVerticalAlignment(VerticalAlignment.CENTER);
		
		// Host group summary rows take this grey fill so they stand out from the host rows below
		// them.
		XSSFCellStyle styleHeaderHg = wb.createCellStyle();
		styleHeaderHg.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		styleHeaderHg.setFillForegroundColor(unknownColor);
		styleHeaderHg.setAlignment(HorizontalAlignment.CENTER);
		styleHeaderHg.setVerticalAlignment(VerticalAlignment.CENTER);

		XSSFCellStyle styleOK = wb.createCellStyle();
		styleOK.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		styleOK.setFillForegroundColor(okColor);
		styleOK.setAlignment(HorizontalAlignment.CENTER);
		styleOK.setVerticalAlignment(VerticalAlignment.CENTER);
		
		XSSFCellStyle styleWARNING = wb.createCellStyle();
		styleWARNING.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		styleWARNING.setFillForegroundColor(warningColor);
		styleWARNING.setAlignment(HorizontalAlignment.CENTER);
		styleWARNING.setVerticalAlignment(VerticalAlignment.CENTER);
		
		XSSFCellStyle styleCRITICAL = wb.createCellStyle();
		styleCRITICAL.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		styleCRITICAL.setFillForegroundColor(criticalColor);
		styleCRITICAL.setAlignment(HorizontalAlignment.CENTER);
		styleCRITICAL.setVerticalAlignment(VerticalAlignment.CENTER);
		
		XSSFCellStyle styleUNKNOWN = wb.createCellStyle();
		styleUNKNOWN.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		styleUNKNOWN.setFillForegroundColor(unknownColor);
		styleUNKNOWN.setAlignment(HorizontalAlignment.CENTER);
		styleUNKNOWN.setVerticalAlignment(VerticalAlignment.CENTER);
		
		CellStyle normalStyle = (CellStyle) wb.createCellStyle();
		normalStyle.setVerticalAlignment(VerticalAlignment.CENTER);
		normalStyle.setAlignment(HorizontalAlignment.CENTER);
		
		CellStyle normalStyleWrap = (CellStyle) wb.createCellStyle();
		normalStyleWrap.setWrapText(true);
		normalStyleWrap.setVerticalAlignment(VerticalAlignment.CENTER);
		normalStyleWrap.setAlignment(HorizontalAlignment.CENTER);
		
		
		
		// rowInventaireIndex always holds the index of the last written row; the header takes row
		// 0.
		int rowInventaireIndex = 0;
		Row row = sheet.createRow(rowInventaireIndex);
		row.createCell(0).setCellValue("Tiers-Mainteneurs");
		row.createCell(1).setCellValue("DOMAINE");
		row.createCell(2).setCellValue("SERVICE");
		row.createCell(3).setCellValue("Nom de l'équipement");
		row.createCell(4).setCellValue("Adresse IP");
		row.createCell(5).setCellValue("Taux de disponibilité");

		for (int col = 0; col <= nbCol; col++) {
			row.getCell(col).setCellStyle(styleHeader);
		}
		
		
		
		CollectorModel cm = SharedMemory.getInstance().getModel();
		InstanceModel instance ;
		
		// Each instance gets one block per configured host group, even when it has no host in that
		// group. For example, 2 instances and 3 groups give 6 summary rows.
		for(Iterator<InstanceModel> itIstance = cm.getInstances().values().iterator();itIstance.hasNext();) {
			instance = itIstance.next();
			
			
			for(String s:hgList) {
				// firstLigne is the index the summary row is about to get.
				int firstLigne = rowInventaireIndex +1;
				boolean oneRow = false;
				
				
				String hostgroupAlias = "";
				
				// Hosts are matched by this UUID built from the group name, while the alias lookup
				// below uses the raw name s as its key.
				SupElementUUID uuid = new SupElementUUID(
						SharedMemory.getInstance().getConfiguration().getCollectorPrefix(), "1",
						s
						);
				
				if(instance.getHostgroups().containsKey(s)) {
					
					hostgroupAlias =instance.getHostgroups().get(s).getAlias();
				}
				
				// An empty or blank alias falls back to the raw group name.
				if(hostgroupAlias.trim().isEmpty()) {
					hostgroupAlias = s;
				}
				
				rowInventaireIndex++;
				
				// summary row for the host group, detail rows follow
				Row row1 = sheet.createRow(rowInventaireIndex);
				row1.createCell(0).setCellValue(tiersMainteneur);
				row1.createCell(1).setCellValue("RESEAU");
				row1.createCell(2).setCellValue(hostgroupAlias);
				
				int nb = 0;
				double total = 0;
				
				HostModel hm;
				for(Iterator<HostModel> itHost = instance.getHosts().values().iterator();itHost.hasNext();) {
					hm = itHost.next();
					
					if(hm.getHostgroups().containsKey(uuid.getUuid())) {
						
						oneRow=true;
						rowInventaireIndex++;
						row = sheet.createRow(rowInventaireIndex);
						row.createCell(0).setCellValue(tiersMainteneur);
						row.createCell(1).setCellValue("RESEAU");
						row.createCell(2).setCellValue(hostgroupAlias);
						row.createCell(3).setCellValue(hm.getName());
						row.createCell(4).setCellValue(hm.getAddress());
						row.createCell(5).setCellValue("");

						for (int col = 0; col <= nbCol; col++) {
							row.getCell(col).setCellStyle(normalStyle);
						}
						
						System.out.println("uuid = "+hm.getId());
						// Hosts without events in the map are counted too, as 100% when their
						// current state is 0 and 0% otherwise. The rate is written as text with
						// its full double precision, not as a number.
						if(events.containsKey(hm.getId())) {
							row.getCell(5).setCellValue(events.get(hm.getId())+"%");
							total +=events.get(hm.getId());
							nb++;
						}else {
							// no event in the period: availability follows the current state
							if(hm.getCurrentState() == 0) {
								row.getCell(5).setCellValue("100"+"%");
								total +=100;
							}else {
								row.getCell(5).setCellValue("0%");
								total +=0;
							}
							nb++;
						}
					}
				}
				
				// Cells 3 to 5 must exist before the styling loop, because getCell returns null
				// for a cell that was never created.
				row1.createCell(3).setCellValue("");
				row1.createCell(4).setCellValue("");
				if(nb != 0) {
					// The summary is the plain mean of the host rates. For example, 96.5, 100 and
					// 0 give 196.5 / 3 = 65.5%.
					row1.createCell(5).setCellValue((total/(nb*1.00))+"%");
				}else {
					row1.createCell(5).setCellValue("");
				}
				
				
				
				for (int col = 0; col <= nbCol; col++) {
					row1.getCell(col).setCellStyle(styleHeaderHg);
				}
				
				if (oneRow) {
					int lastLigne = rowInventaireIndex;

					// With the summary at row 4 and hosts at rows 5 to 7, rows 5 to 7 are grouped
					// and collapsed under it; a single host at row 5 gives group 5 to 5.
					if (lastLigne - firstLigne >= 1) {
						sheet.groupRow(firstLigne+1, lastLigne);
						sheet.setRowGroupCollapsed(firstLigne+1, true);
					}
				}
				
			}
			
		}
		
		
		for (int col = 0; col <= nbCol; col++) {
			// The true flag makes merged cells count when measuring the width.
			sheet.autoSizeColumn(col, true);
		}
		
		
		SimpleDateFormat sdf = new SimpleDateFormat("ddMMyy");
		// The name carries the run day as ddMMyy, so a second run on the same day overwrites the
		// file.
		String filename = tiersMainteneur+"_v"+sdf.format(new Date())+".xlsx";
		
		// A write error is only printed, and the name is returned anyway.
		try {
			try (FileOutputStream fileOut = new FileOutputStream(reportDir+filename)) {
				wb.write(fileOut);
			} finally {
				wb.close();
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		return filename;
	}
	
	

	/**
	 * Serializes ssm to XML with XStream and writes it to the path name; an IOException is
	 * printed, not thrown.
	 */
	public static void save(String name, SaturationStatisticsModel ssm) {

		XStream xstream = new XStream(new DomDriver());
		xstream.autodetectAnnotations(true);
		xstream.allowTypesByWildcard(new String[] { "**" });
		try {
			FileUtils.writeFileStringContent(name, xstream.toXML(ssm));
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	public static SaturationStatisticsModel loadReport(String reportFileName) {
		XStream xstream = new XStream(new DomDriver());
		xstream.autodetectAnnotations(true);
		// The annotations of SaturationStatisticsModel are processed before parsing so element
		// names written by save map back to it. Parse errors propagate, and the cast fails if the
		// root element is another type.
		xstream.processAnnotations(SaturationStatisticsModel.class);
		xstream.allowTypesByWildcard(new String[] { "**" });
		return (SaturationStatisticsModel) xstream.fromXML(new java.io.File(reportFileName));
	}

}
