/*
 * Builds availability reports per reporting period, walking from the configured oldest date up to
 * now one day, week, month or year at a time. For each finished period that has no XML file yet,
 * it reads the configured host groups from the Centstorage database. It computes a host overlay
 * figure from the log archive, per-service figures, and a site underlay figure from the services'
 * status RRD files. It then saves the result as XML, writes an .xlsx copy to /tmp and mails it.
 * Finally, the newest period's results are pushed into the shared collector store as one global
 * entry plus one entry per site. A static lock makes an overlapping trigger return without doing
 * anything.
 */
package fr.pelsator.nds.ncas.server.cron.reporting;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import fr.fenvavio.com.mail.SendMail;
import fr.fenvavio.common.FileUtils;
import fr.pelsator.nds.lib.commons.NDSCollectorUtils;
import fr.pelsator.nds.lib.commons.SupElementUUID;
import fr.pelsator.nds.ncas.RRDFetcher;
import fr.pelsator.nds.ncas.mysql.DbCentstorage;
import fr.pelsator.nds.ncas.mysql.PerformanceDetail;
import fr.pelsator.nds.ncas.server.cron.ThisLocalizedWeek;
import fr.pelsator.nds.ncas.session.ReportingConfiguration;
import fr.pelsator.nds.ncas.session.SharedMemory;
import fr.pelsator.nds.ncas.web.context.ApplicationContextListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinktSynergieDbAvailabilityRateJob extends AbstractReportingJob implements Job  {

	private static final Logger _log = LoggerFactory.getLogger(LinktSynergieDbAvailabilityRateJob.class);
	/**
	 * Static, so it is shared by every instance of the job; execute only uses tryLock, so a second
	 * trigger that fires while a run is active exits instead of waiting.
	 */
	private static final ReentrantLock LOCK = new ReentrantLock();
	private static final DateTimeFilterLinktSynergie filtre = new DateTimeFilterLinktSynergie();
		
	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		
		_log.info("Availability Job start");
		// The early return sits before the try, so the unlock in the finally block only ever runs
		// for a thread that actually holds the lock.
		if (!LOCK.tryLock()){
			_log.info("Availability Job already active. End.");
			return;
		}
		try {
			final ReportingConfiguration rce = (ReportingConfiguration) context.getMergedJobDataMap().get("Configuration");

			// The directory ends with a separator so that period names such as YYYY.MM.DD can be
			// appended directly.
			final String reportDir =  ApplicationContextListener.getReportingDir()+rce.getFileSystemDirName()+File.separatorChar;

			String lastExistingReportFilePath = null;

			FileUtils.createFolderIfNotExist(reportDir);


			// Loop cursor; each pass handles the period containing this date, then the cursor
			// moves forward by one period at the bottom of the loop.
			ZonedDateTime date = rce.getMaxAgeStats();
			LinktSynergieAvailabilityModel last = null;
			
			List<String> list = new ArrayList<String>();
			list.add("rta".toLowerCase());
			list.add("time".toLowerCase());
			rce.setMetricsList(list);
			rce.setGroupingRegex("(.*)-(HZ|REN)");
			
			//Check availability by period
			_log.info("Start loop");
			while (date.isBefore(ZonedDateTime.now())) {

				// calcul de la disponibilité
				ZonedDateTime start = ZonedDateTime.now();
				ZonedDateTime end = ZonedDateTime.now();
				String reportFile;
				// Chooses the file base name and the period bounds; for a daily period, month 3
				// and day 5 give reportDir + "YYYY.03.05", covering 00:00:00 to 23:59:59.
				switch (rce.getPeriod()) {
					case daily:
						reportFile = reportDir + date.getYear() + "." + (date.getMonthValue() < 10 ? "0" + date.getMonthValue() : date.getMonthValue() ) + "."
																			   + (date.getDayOfMonth() < 10 ? "0" + date.getDayOfMonth() : date.getDayOfMonth());
						start = date.withHour(0).withMinute(0).withSecond(0).withNano(0);
						end   = date.withHour(23).withMinute(59).withSecond(59).withNano(0);
						break;
					case monthly:
						reportFile = reportDir + date.getYear() + "." + (date.getMonthValue() < 10 ? "0" + date.getMonthValue() : date.getMonthValue() );
						start = date.withDayOfMonth(1).withHour(0).withMinute(0).withSecond(0).withNano(0);
						// Last day of the month: starting from the 1st of February in a non-leap
						// year, adding one month and subtracting one day gives the 28th at
						// 23:59:59.
						end   = start.plusMonths(1).minusDays(1).withHour(23).withMinute(59).withSecond(59).withNano(0);
						break;
					case weekly:
						ThisLocalizedWeek frenchWeek = new ThisLocalizedWeek(Locale.FRANCE);
						start = frenchWeek.getFirstDay(date.withHour(0).withMinute(0).withSecond(0).withNano(0));
						end   = frenchWeek.getLastDay(date.withHour(23).withMinute(59).withSecond(59).withNano(0));
						Calendar cal = Calendar.getInstance();
						cal.setTime(Date.from(date.toInstant()));
						// The week number and week-year come from a Calendar built with the
						// default locale and zone, while the bounds follow the French week, so
						// near New Year the year in the name can differ from date.getYear().
						int week = cal.get(Calendar.WEEK_OF_YEAR);
						reportFile = reportDir + cal.getWeekYear() + ".week." + (week < 10 ? "0" + week : week);
						break;
					case yearly:
						reportFile = reportDir + date.getYear();
						start = date.withDayOfYear(1).withHour(0).withMinute(0).withSecond(0).withNano(0);
						end = date.withMonth(12).withDayOfMonth(31).withHour(23).withMinute(59).withSecond(59).withNano(0);
						break;
					default:
						// An unknown period leaves execute entirely, so nothing is published; the
						// finally block still releases the lock.
						return;
				}
				reportFile += ".xml";

				if (!new File(reportFile).exists()){

					// Skips periods that are not over yet, and periods whose start was pulled back
					// before the oldest configured date, for example the first month when that
					// date falls mid-month.
					if (end.isAfter(ZonedDateTime.now())
							||
						start.isBefore(rce.getMaxAgeStats())) {
						// skip next section
					} else {
						
						_log.info(" from {} to {}", start, end);
						final LinktSynergieAvailabilityModel lsam = new LinktSynergieAvailabilityModel();
						lsam.setStart(start.toEpochSecond());
						lsam.setEnd(end.toEpochSecond());
						lsam.setName(rce.getName());
		
						Connection sql_centstorage = null;
						boolean reportIncomplete = false;
		
						try {
							sql_centstorage = ApplicationContextListener.getSqlCentstorage().getConnection();

							// Only entries whose service name starts with WAN or is exactly CPU
							// (ignoring case) are used below; all others are skipped.
							HashMap<SupElementUUID, PerformanceDetail> dbRefs = DbCentstorage.getPerformanceIds(sql_centstorage, rce.getHostgroupList());
							for (Map.Entry<SupElementUUID, PerformanceDetail> e : dbRefs.entrySet()) {
								// filtre sur les services à considérer
								if (!e.getKey().getServiceName().startsWith("WAN") && !e.getKey().getServiceName().equalsIgnoreCase("CPU")) continue;
								
								// Creates the site entry the first time one of its services is
								// seen and reuses it afterwards; entries are keyed by host UUID.
								LinktSynergieHostAvailabilityModel lsham = lsam.availabilities.getOrDefault(e.getKey().getHostUuid(), new LinktSynergieHostAvailabilityModel());
								lsam.availabilities.put(e.getKey().getHostUuid(), lsham);
								lsham.name = e.getValue().host_name;
								lsham.group = e.getValue().hostgroup_name;

								// pour le calcul d'overlay
								// Déterminer le filtre à utiliser en fonction du groupe
	                            DateTimeFilter filtreautiliser = null;
	                            if (lsham.group.contains("C1")) {
	                                filtreautiliser = null;
	                            } else if (lsham.group.contains("C2") || lsham.group.contains("C3") || lsham.group.contains("C4")) {
	                                filtreautiliser = filtre; // Votre filtre personnalisé
	                            }

								// The CPU service stands for the host itself: its log-archive
								// figure becomes the site overlay, and it gets no entry in the
								// services map.
								if (e.getKey().getServiceName().equalsIgnoreCase("CPU")) {
									//////////////////////////////////////
									// LogArchive Host
									//////////////////////////////////////
									HashMap<String,Double> events = new HashMap<>();
									try {
	
										ResultSet result = DbCentstorage.getHostsStateEvents(sql_centstorage, rce.getHostgroupList(),start.toEpochSecond(),end.toEpochSecond());
										if(result != null){
											try {
											result.beforeFirst();
											while (result.next()) {
												SupElementUUID uuid = new SupElementUUID(SharedMemory.getInstance().getConfiguration().getCollectorPrefix(), "1", result.getString("host_name"));
												long timeRange = end.toEpochSecond() - start.toEpochSecond();
												// The period length in seconds is 86399 for a day;
												// with eventduration 3600 and ackduration 600 this
												// gives (86399 - 3000) * 100 / 86399 ≈ 96.53.
												double availability = (timeRange - (result.getInt("eventduration") - result.getInt("ackduration"))) *100.0/timeRange;
												System.out.println("Availability for " + result.getString("host_name") + " = " + availability);
												events.put(uuid.getHostUuid(), availability);
											}
							
											System.out.println("Log reporting will close");
											
											} finally {
												result.close();
											}
										}else{
											System.out.println("Log reporting Retour null");
										}
	
										// The overlay is 100 × UPTimeScheduled / duration; for
										// example, 82800 / 86400 gives about 95.83.
										ResultSet rsHost = DbCentstorage.getLogArchiveHost(sql_centstorage, e.getValue().host_id, start.toEpochSecond(), end.toEpochSecond());
										try {
											lsham.overlayAvailability = 100.0 * rsHost.getLong("UPTimeScheduled") / rsHost.getLong("duration");
										} finally {
											rsHost.close();
										}
										
										// A NaN overlay fails the comparison, so unavailability
										// keeps its default of 0. At 95.83 over 86399 s, 4.17 % of
										// 86399000 ms is about 3602838 ms, which is stored as 60
										// minutes.
										if ( lsham.overlayAvailability < 100.0) {
											// Appel de la méthode pour calculer et afficher la durée d'indisponibilité
											lsham.unavailability = calculerEtAfficherIndisponibilite(start, end, lsham.overlayAvailability);
										}
									
									} catch (Exception e1) {
										e1.printStackTrace();
										// Marking the run incomplete stops the XML from being
										// saved, so this period is computed again on a later run.
										reportIncomplete = true;
									}
								} else {
									LinktSynergieServiceAvailabilityModel lssam = new LinktSynergieServiceAvailabilityModel();
									lsham.services.put(e.getKey().getUuid(), lssam);
									lssam.name = e.getValue().service_description;
									// The status RRD of the service, read by the underlay below
									lssam.filepath = SharedMemory.getInstance().getConfiguration().getRrdPath().replaceAll("metrics", "status") + e.getValue().index_data_id + ".rrd";
									
									//////////////////////////////////////
									// LogArchive Service
									//////////////////////////////////////
									try {
			
										ResultSet rsService = DbCentstorage.getLogArchiveService(sql_centstorage, e.getValue().host_id, e.getValue().service_id, start.toEpochSecond(), end.toEpochSecond());
										try {
											// The service figure is 100 × OKTimeScheduled /
											// duration. A failure here is only printed and does
											// not mark the report incomplete, so the service keeps
											// NaN and the report is still saved.
											lssam.availability = 100.0 * rsService.getLong("OKTimeScheduled") / rsService.getLong("duration");
										} finally {
											rsService.close();
										}
										if ( lssam.availability < 100.0) {
											// Appel de la méthode pour calculer et afficher la durée d'indisponibilité
											lssam.unavailability = calculerEtAfficherIndisponibilite(start, end, lssam.availability);
										}
			
									} catch (Exception e1) {
										e1.printStackTrace();
									}
								}
							}
		
							// calcul de l'underlay
							for (LinktSynergieHostAvailabilityModel site : lsam.availabilities.values()) {
								List<String> fileList = new ArrayList<>();
								for (LinktSynergieServiceAvailabilityModel file : site.services.values()) {
									// filtrage : pour les Collectes 1-2 on exclut les services _4G, pour les Collectes 3-4 on prend tous les services
									if ((site.group.contains("C1") || site.group.contains("C2")) && !file.name.endsWith("_4G")) {
										fileList.add(file.filepath);
									} else if (site.group.contains("C3") || site.group.contains("C4")) {
										fileList.add(file.filepath);
									}
								}
			
								try {
									// Stores both the detail object for the combined status files
									// and the summary value taken from it. A failure here is only
									// printed and leaves the underlay at NaN.
									site.underlayAvailabilityDetails = RRDFetcher.getDetailedAvailabilityOfMultipleMetrics(fileList, start.toEpochSecond(), end.toEpochSecond());
									site.underlayAvailability = site.underlayAvailabilityDetails.getAvailabilityWithoutNan();
								} catch (Exception e1) {
									e1.printStackTrace();
								}
							}

							// The finally block closes the connection again; under JDBC, closing
							// an already-closed connection has no effect.
							sql_centstorage.close();
							
						} catch (java.sql.SQLException e1) {
							_log.error("Availability Job problem", e1);
							reportIncomplete = true;
						} finally {
							if (sql_centstorage != null) {
								try {
									sql_centstorage.close();
								} catch (SQLException e2) {
									_log.error("Availability Job problem", e2);
								}
							}
						}
		
						//store last generated
						if (!reportIncomplete) {
						// Clearing the path makes the model just computed win over any older
						// existing file when the results are published after the loop.
						last = lsam;
						lastExistingReportFilePath = null;
		
						// Stockage du rapport en xml
						save(reportFile, lsam);
						// The XML is saved only when collection completed, so a failed period is
						// recomputed on a later run.
						DateTimeFormatter dtf = DateTimeFormatter.ofPattern("dd/MM/yyyy - HH:mm:ss");
						XSSFWorkbook wbAR2 = lsam.toExcelv2();
						try {
							// The spreadsheet takes the XML's base name, so reportDir +
							// "YYYY.MM.DD.xml" becomes "/tmp/YYYY.MM.DD.xlsx".
							String filepath = "/tmp/"+reportFile.replace(reportDir, "").replace(".xml", ".xlsx");
							FileOutputStream fileOut = new FileOutputStream(filepath);
							wbAR2.write(fileOut);
							fileOut.close();
		
							StringBuilder sb = new StringBuilder();
							sb.append("<html>")
								.append("Availability report from ")
								.append(start.format(dtf))
								.append(" to ")
								.append(end.format(dtf))
								.append("<br/>")
								.append("</html>");
		
		
							SendMail.sendMail(
									rce.getSmtpFrom(), // From
									rce.getSmtpDestination(), // to
									rce.getSmtpSubject(), // subject
									sb.toString(), // body
									rce.getSmtpServer(), // smtp
									rce.getSmtpPort(), // port
									rce.getSmtpUsername(), // username
									rce.getSmtpPassword(), // password
									null, //attachements
									null, //attachementsNames
									filepath, //reportFile
									null); //reportFilename
						} catch (Exception e1) {
							// Spreadsheet and mail failures are only printed. Because the XML
							// already exists, the period is skipped on later runs and the mail is
							// not sent again.
							e1.printStackTrace();
						}
						}
						
					}
						
				} else { // reportFile already exists
					lastExistingReportFilePath = reportFile;
				}				
				
				
				
				// preparation date pour boucle
				switch (rce.getPeriod()) {
				case daily:
					date = date.plusDays(1);
					break;
				case weekly:
					date = date.plusWeeks(1);
					break;
				case monthly:
					date = date.plusMonths(1);
					break;
				case yearly:
					date = date.plusYears(1);
					break;
				}

			}
			
			// If the newest reported period already had a file, that file is loaded as the data
			// published below.
			if (lastExistingReportFilePath != null) {
				last = loadReport(lastExistingReportFilePath);
			}

			// Add collection alerts
			if (last != null) {
				DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss z");
				String output = ""; 
				String perfdata = "";

				// If the trigger has no next fire time, the fallback is one day from now, in
				// milliseconds.
				long nextFireTime = Instant.now().plus(1, ChronoUnit.DAYS).getEpochSecond() * 1000L;
				if (context.getNextFireTime() != null)
					nextFireTime = context.getNextFireTime().getTime();

				// Global status
				output = toTable(last, last.getName());
				// Publishes the global entry under the report name, carrying the HTML table as
				// output. It expires one minute after the next planned run.
				NDSCollectorUtils.setRawDataInStore(
						SharedMemory.getInstance().getGenericCollectorModel(), 
						SharedMemory.getInstance().getConfiguration().getCollectorPrefix(),
						"Reporting NDS",
						rce.getName(), 
						rce.getName(),
						rce.getName(),
						0, 
						ZonedDateTime.now().format(formatter), 
						ZonedDateTime.ofInstant(Instant.ofEpochMilli(nextFireTime),
										ZoneId.systemDefault()).plusMinutes(1).format(formatter), 
						output,
						output,
						perfdata);

				for (Map.Entry<String, LinktSynergieHostAvailabilityModel> e : last.availabilities.entrySet()) {
					// Global host status
					output = "Availability " + e.getValue().getAvailability() + "%";
					// Uses the monitoring perfdata layout value;warn;crit;min;max: warning at 90,
					// critical at 80, on a 0–100 scale. The value is the site overlay figure.
					perfdata = "availability=" + e.getValue().getAvailability() + "%;90;80;0;100";
					NDSCollectorUtils.setRawDataInStore(
							SharedMemory.getInstance().getGenericCollectorModel(), 
							SharedMemory.getInstance().getConfiguration().getCollectorPrefix(),
							"Reporting NDS",
							rce.getName(), 
							e.getKey(),
							e.getKey(),
							0, 
							ZonedDateTime.now().format(formatter), 
							ZonedDateTime.ofInstant(Instant.ofEpochMilli(nextFireTime),
											ZoneId.systemDefault()).plusMinutes(1).format(formatter), 
							output,
							output,
							perfdata);
				}			
			}
		}
		finally {
			_log.info("Availability Job ended");
			LOCK.unlock();
			_log.info("Availability Job Unlok");
		}
	}
	
	
	 // Méthode pour calculer la durée d'indisponibilité en minutes
    private long calculerEtAfficherIndisponibilite(ZonedDateTime start, ZonedDateTime end, Double tauxDeDisponibilite) {
        // Calculer la durée totale
        Duration dureeTotale = Duration.between(start, end);

        // Calculer le taux d'indisponibilité
        double tauxIndisponibilite = 100.00 - tauxDeDisponibilite;

        // Calculer la durée d'indisponibilité en millisecondes
        long dureeIndisponibiliteMillis = (long) (dureeTotale.toMillis() * (tauxIndisponibilite / 100.00));

        // Convertir la durée d'indisponibilité en une objet Duration
        Duration dureeIndisponibilite = Duration.ofMillis(dureeIndisponibiliteMillis);

        // Calcul en minutes
        return dureeIndisponibilite.toMinutes();
    }
	
	
	/**
	 * Builds an HTML table with one row per site and one row per service under it. The counter
	 * stops adding rows after the tenth one, counting sites and services together; the remaining
	 * entries are still iterated but skipped.
	 */
	private String toTable(LinktSynergieAvailabilityModel data, String title) {
		String retour = "<html><table>";
		if (!title.isEmpty())
			retour += "<tr><td colspan=5 bgcolor=\"#424242\"><center><font color=\"white\">"
					+ title
					+ "</font></center></td></tr>";

		retour += "<tr><td><b>Groupe</b></td><td><b>Site</b></td><td><b>Service</b></td><td><b>Disponibilité</b></td></tr>";
		int i = 1;
		for (LinktSynergieHostAvailabilityModel host : data.availabilities.values()) {
			if (i > 10)
				continue;
			retour = retour + "<tr><td>" + host.group + "</td><td><b>" + host.name + "</b></td><td>%</td><td>"
					+ host.overlayAvailability + "</td></tr>";
			i++;
			for (LinktSynergieServiceAvailabilityModel service : host.services.values()) {
				if (i > 10)
					continue;
				retour = retour + "<tr><td>" + host.group + "</td><td><b>" + host.name + "</b></td><td>" + service.name
						+ "%</td><td>" + service.availability + "</td></tr>";
				i++;
			}

		}
		retour += "</table></html>";

		return retour;
	}


	/**
	 * Writes the model through XStream with annotations detected on the fly. An IOException is
	 * only printed, so the caller still goes on to build the spreadsheet and send the mail.
	 */
	public static void save(String name, LinktSynergieAvailabilityModel ssm) {

		XStream xstream = new XStream(new DomDriver());
		xstream.autodetectAnnotations(true);
		
		try {

			FileUtils.writeFileStringContent(name, xstream.toXML(ssm));

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads back a file written by save. The annotations are processed first so the aliases match,
	 * and the wildcard lets XStream instantiate any class named in the file. Parse errors
	 * propagate out of execute.
	 */
	public static LinktSynergieAvailabilityModel loadReport(String reportFileName) {
		XStream xstream = new XStream(new DomDriver());
		xstream.autodetectAnnotations(true);
		xstream.allowTypesByWildcard(new String[] { "**"});
		xstream.processAnnotations(LinktSynergieAvailabilityModel.class);
		return (LinktSynergieAvailabilityModel) xstream.fromXML(new File(reportFileName));
	}

}
