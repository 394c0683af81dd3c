/*
 * Quartz job that walks reporting periods from the configured oldest statistics date up to now.
 * For each finished period that has no saved XML report, it reads per-host availability from RRD
 * status files, saves the model as XML, writes an Excel copy and mails it. Ping services are
 * processed before WAN services because each host's ping data map then serves as a filter for its
 * WAN and underlay figures. After the loop, the most recent model, either freshly computed or
 * loaded from the last existing file, is pushed to the collector store. A static lock lets only
 * one run proceed at a time.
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
import java.util.Map.Entry;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.rrd4j.core.jrrd.ConsolidationFunctionType;
import org.rrd4j.core.jrrd.DataChunk;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinktSynergieAvailabilityRateJob extends AbstractReportingJob implements Job {

	private static final Logger _log = LoggerFactory.getLogger(LinktSynergieAvailabilityRateJob.class);
	/**
	 * Static, so it is shared by every job instance Quartz creates, and it serialises runs across
	 * all configurations.
	 */
	private static final ReentrantLock LOCK = new ReentrantLock();

	/**
	 * Single shared time filter, applied to hosts whose group contains C2, C3 or C4.
	 */
	private final static DateTimeFilterLinktSynergie filtre = new DateTimeFilterLinktSynergie();

	@Override
	public void execute(final JobExecutionContext context) throws JobExecutionException {
		// Avoid to run two report at the same time
		_log.info("Availability Job start");
		// tryLock does not wait, so an overlapping trigger returns at once; the return sits before
		// the try, so unlock in the finally is only reached by the run that holds the lock.
		if (!LOCK.tryLock()) { _log.info("Availability Job already active. End."); return; }
		try {
			final ReportingConfiguration rce = (ReportingConfiguration) context.getMergedJobDataMap().get("Configuration");
			final String reportDir = ApplicationContextListener.getReportingDir() + rce.getFileSystemDirName() + File.separatorChar;
			String lastExistingReportFilePath = null;
			FileUtils.createFolderIfNotExist(reportDir);
			// The cursor starts at the oldest allowed statistics date and moves forward by one
			// period per iteration.
			ZonedDateTime date = rce.getMaxAgeStats();
			LinktSynergieAvailabilityModel last = null;
			final List<String> list = new ArrayList<String>();
			list.add("rta".toLowerCase());
			list.add("time".toLowerCase());
			ZonedDateTime start, end;
			String reportFile;
			rce.setMetricsList(list);
			rce.setGroupingRegex("(.*)-(HZ|REN)");
			_log.info("Start loop");
			while (date.isBefore(ZonedDateTime.now())) {
				start = ZonedDateTime.now();
				end = ZonedDateTime.now();
				switch (rce.getPeriod()) {
					case daily :
						// Month and day are padded to two digits, so March 5 gives the name
						// year.03.05.
						reportFile = reportDir + date.getYear() + "." + (date.getMonthValue() < 10 ? "0" + date.getMonthValue() : date.getMonthValue()) + "." + (date.getDayOfMonth() < 10 ? "0" + date.getDayOfMonth() : date.getDayOfMonth());
						start = date.withHour(0).withMinute(0).withSecond(0).withNano(0);
						end = date.withHour(23).withMinute(59).withSecond(59).withNano(0);
						break;
					case monthly :
						reportFile = reportDir + date.getYear() + "." + (date.getMonthValue() < 10 ? "0" + date.getMonthValue() : date.getMonthValue());

						start = date.withDayOfMonth(1).withHour(0).withMinute(0).withSecond(0).withNano(0);
						// Day 1 plus one month minus one day is the last day of the month, closed
						// at 23:59:59.
						end = start.plusMonths(1).minusDays(1).withHour(23).withMinute(59).withSecond(59).withNano(0);
						break;
					case weekly :
						ThisLocalizedWeek fw = new ThisLocalizedWeek(Locale.FRANCE);
						start = fw.getFirstDay(date.withHour(0).withMinute(0).withSecond(0).withNano(0));
						end = fw.getLastDay(date.withHour(23).withMinute(59).withSecond(59).withNano(0));
						Calendar cal = Calendar.getInstance();
						cal.setTime(Date.from(date.toInstant()));
						int week = cal.get(Calendar.WEEK_OF_YEAR);
						// The week number and week-year come from the JVM default Calendar, so a
						// date near New Year can be filed under the neighbouring year's week.
						reportFile = reportDir + cal.getWeekYear() + ".week." + (week < 10 ? "0" + week : week);
						break;
					case yearly :
						reportFile = reportDir + date.getYear();
						start = date.withDayOfYear(1).withHour(0).withMinute(0).withSecond(0).withNano(0);
						end = date.withMonth(12).withDayOfMonth(31).withHour(23).withMinute(59).withSecond(59).withNano(0);
						break;
					default :
						// An unsupported period ends the whole job without publishing anything;
						// the finally still releases the lock.
						return;
				}
				reportFile += ".xml";
				// An existing report is never recomputed; its path is kept so that it can be
				// published if no later period gets computed.
				if (new File(reportFile).exists()) {
					lastExistingReportFilePath = reportFile;
				} else if (!end.isAfter(ZonedDateTime.now()) && !start.isBefore(rce.getMaxAgeStats())) {
					_log.info(" from {} to {}", start, end);
					final LinktSynergieAvailabilityModel lsam = new LinktSynergieAvailabilityModel();
					lsam.setStart(start.toEpochSecond());
					lsam.setEnd(end.toEpochSecond());
					lsam.setName(rce.getName());
					Connection sql_centstorage = null;
					// Stays false when the database step throws, which blocks saving and mailing
					// for this period.
					boolean computed = false;
					try {
						sql_centstorage = ApplicationContextListener.getSqlCentstorage().getConnection();
						final HashMap<SupElementUUID, PerformanceDetail> dbRefs = DbCentstorage.getPerformanceIds(sql_centstorage, rce.getHostgroupList());

						LinktSynergieHostAvailabilityModel lsham;
						DateTimeFilter filtreautiliser;

						Map<Date, Double> dataFilter = null;
						final Map<String, Map<Date, Double>> dataFilters = new HashMap<String, Map<Date, Double>>();
						// on fait d'abord tous ce qui est ping
						for (final Entry<SupElementUUID, PerformanceDetail> e : dbRefs.entrySet()) {
							// The ping pass must run first: it fills dataFilters, which the WAN
							// pass and the underlay pass read by host UUID.
							if (!e.getKey().getServiceName().equalsIgnoreCase("Ping")) continue;
							
							// getOrDefault followed by put makes both passes share one host model
							// per host UUID.
							lsham = lsam.availabilities.getOrDefault(e.getKey().getHostUuid(), new LinktSynergieHostAvailabilityModel());
							lsam.availabilities.put(e.getKey().getHostUuid(), lsham);
							lsham.name = e.getValue().host_name;
							lsham.group = e.getValue().hostgroup_name;
							filtreautiliser = null;
							// C1 is tested first, so a group name containing both C1 and another
							// class gets no time filter.
							if (lsham.group.contains("C1")) filtreautiliser = null;
							else if (lsham.group.contains("C2") || lsham.group.contains("C3") || lsham.group.contains("C4")) filtreautiliser = filtre;
							else filtreautiliser = null;
							// The status RRD lives under the configured RRD path with metrics
							// replaced by status, and is named after the index_data_id.
							final String file = SharedMemory.getInstance().getConfiguration().getRrdPath().replaceAll("metrics", "status") + e.getValue().index_data_id + ".rrd";
							
							try {
								// on parcourt cette liste pour extraire la liste d'incident et calculer l'indisponibilité de ce service
								lsham.overlayAvailabilityDetails = RRDFetcher.getDetailedAvailability(file, start.toEpochSecond(), end.toEpochSecond(), filtreautiliser);
								lsham.overlayAvailability = lsham.overlayAvailabilityDetails.getAvailabilityWithNan();
								// At 100 percent the unavailability keeps its default; a NaN
								// availability also skips this, because NaN < 100 is false.
								if (lsham.overlayAvailability < 100)
									lsham.unavailability = calculerEtAfficherIndisponibilite(start, end, lsham.overlayAvailability, lsham.overlayAvailabilityDetails.getExcludedDuration().toSeconds());

								// les données ping servent de filtre pour le calcul des services WAN
								final DataChunk datas = RRDFetcher.fetchFileData(ConsolidationFunctionType.AVERAGE, file, start.toEpochSecond(), end.toEpochSecond(), 1);
								// The averaged ping series is turned into a date-to-value map and
								// stored per host, to be used as the filter for that host's WAN
								// services.
								dataFilter = RRDFetcher.toMap(datas, 0, start.toEpochSecond(), false);
								dataFilters.put(e.getKey().getHostUuid(), dataFilter);
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						}
						
						for (final Entry<SupElementUUID, PerformanceDetail> e : dbRefs.entrySet()) {
							// A WAN service whose host had no readable ping gets a null filter
							// from dataFilters.get.
							if (!e.getKey().getServiceName().startsWith("WAN")) continue;
							
							lsham = lsam.availabilities.getOrDefault(e.getKey().getHostUuid(), new LinktSynergieHostAvailabilityModel());
							lsam.availabilities.put(e.getKey().getHostUuid(), lsham);
							lsham.name = e.getValue().host_name;
							lsham.group = e.getValue().hostgroup_name;
							filtreautiliser = null;
							if (lsham.group.contains("C1")) filtreautiliser = null;
							else if (lsham.group.contains("C2") || lsham.group.contains("C3") || lsham.group.contains("C4")) filtreautiliser = filtre;
							else filtreautiliser = null;

							final LinktSynergieServiceAvailabilityModel lssam = new LinktSynergieServiceAvailabilityModel();
							lsham.services.put(e.getKey().getUuid(), lssam);
							lssam.name = e.getValue().service_description;
							try {
								// The path is kept on the service so that the underlay pass can
								// combine several files per host.
								lssam.filepath = SharedMemory.getInstance().getConfiguration().getRrdPath().replaceAll("metrics", "status") + e.getValue().index_data_id + ".rrd";
								// on parcourt cette liste pour extraire la liste d'incident et calculer l'indisponibilité de ce service
								lssam.availabilityDetails = RRDFetcher.getDetailedAvailability(SharedMemory.getInstance().getConfiguration().getRrdPath().replaceAll("metrics", "status") + e.getValue().index_data_id + ".rrd", start.toEpochSecond(), end.toEpochSecond(), filtreautiliser, dataFilters.get(e.getKey().getHostUuid()));
								lssam.availability = lssam.availabilityDetails.getAvailabilityWithNan();
								if (lssam.availability < 100)
									lssam.unavailability = calculerEtAfficherIndisponibilite(start, end, lssam.availability, lssam.availabilityDetails.getExcludedDuration().toSeconds());
								
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						}
						// disponibilité underlay : combinaison des services retenus selon le groupe du site
						List<String> file;
						
						for (final Entry<String, LinktSynergieHostAvailabilityModel> he : lsam.availabilities.entrySet()) {
							final LinktSynergieHostAvailabilityModel h = he.getValue();
							file = new ArrayList<String>();
							for (final LinktSynergieServiceAvailabilityModel e : h.services.values()) {
								// C1 and C2 sites leave out services whose name ends in _4G, C3
								// and C4 sites take every service, and other groups get an empty
								// list and no underlay value.
								if ((h.group.contains("C1") || h.group.contains("C2")) && !e.name.endsWith("_4G")) file.add(e.filepath);
								else if (h.group.contains("C3") || h.group.contains("C4")) file.add(e.filepath);
							}
							try {
								if (h.group.contains("C1")) {
									// C1 underlay uses only the ping filter, while C2 to C4 also
									// apply the shared time filter.
									h.underlayAvailabilityDetails = RRDFetcher.getDetailedAvailabilityOfMultipleMetrics(file, start.toEpochSecond(), end.toEpochSecond(), null, dataFilters.get(he.getKey()));
									h.underlayAvailability = h.underlayAvailabilityDetails.getAvailabilityWithNan();
									
								} else if (h.group.contains("C2") || h.group.contains("C3") || h.group.contains("C4")) {
									h.underlayAvailabilityDetails = RRDFetcher.getDetailedAvailabilityOfMultipleMetrics(file, start.toEpochSecond(), end.toEpochSecond(), filtre, dataFilters.get(he.getKey()));
									h.underlayAvailability = h.underlayAvailabilityDetails.getAvailabilityWithNan();
								}
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						}

						// Reached only when no SQLException was thrown; per-service failures were
						// already caught inside the loops.
						computed = true;
					} catch (final SQLException e) {
						_log.error("Availability Job problem", e);
					} finally {
						// Closed in the finally so that the connection goes back even when a query
						// fails.
						if (sql_centstorage != null) {
							try {
								sql_centstorage.close();
							} catch (final SQLException e) {
								_log.error("Availability Job problem", e);
							}
						}
					}
					// This runs only when the SQL step succeeded.
					if (computed) {
					// The fresh model becomes the one to publish, and clearing the path ensures an
					// earlier existing file does not replace it.
					last = lsam;
					lastExistingReportFilePath = null;
					// conversion en xml de l'objet afin de le sauvegarder sur disque
					save(reportFile, lsam);
					
					DateTimeFormatter dtf = DateTimeFormatter.ofPattern("dd/MM/yyyy - HH:mm:ss"); 
					final XSSFWorkbook wbAR2 = lsam.toExcelv2();
					
					try {
						// The Excel name mirrors the report name relative to reportDir, so a file
						// ending week.07.xml is written as week.07.xlsx under /tmp.
						String filepath = "/tmp/"+reportFile.replace(reportDir, "").replace(".xml", ".xlsx");
						try (FileOutputStream fileOut = new FileOutputStream(filepath)) {
							wbAR2.write(fileOut);
						}
						
						StringBuilder sb = new StringBuilder();
						sb.append("<html>")
						.append("Availability report from ")
						.append(start.format(dtf))
						.append(" to ")
						.append(end.format(dtf))
						.append("<br/>")
						.append("</html>");
						
						SendMail.sendMail(rce.getSmtpFrom(), 
								rce.getSmtpDestination(), 
								rce.getSmtpSubject(), 
								sb.toString(), 
								rce.getSmtpServer(),
								rce.getSmtpPort(), 
								rce.getSmtpUsername()
								, rce.getSmtpPassword(), null, null, filepath, null);
						
					} catch(Exception e) {
						e.printStackTrace();
					}
					}

				}
				// Advances the cursor by one period; yearly falls through into an empty default,
				// which has no effect.
				switch (rce.getPeriod()) {
					case daily :
						date = date.plusDays(1);
						break;
					case monthly :
						date = date.plusMonths(1);
						break;
					case weekly :
						date = date.plusWeeks(1);
						break;
					case yearly :
						date = date.plusYears(1);
					default :
				}
			}

			// If an existing report file was seen after the last freshly computed period, it
			// replaces that model for publishing.
			if (lastExistingReportFilePath != null) {
				// Loading can throw on an unreadable file, which ends the job; the finally still
				// unlocks.
				last = loadReport(lastExistingReportFilePath);
			}

			if (last != null) {

				DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss z");

				String output = "";
				String perfdata = "";
				// Falls back to now plus one day, in milliseconds, when Quartz reports no next
				// fire time; one minute is added to this before it is stored.
				long nextFireTime = Instant.now().plus(1, ChronoUnit.DAYS).getEpochSecond() * 1000;
				if (context.getNextFireTime() != null) {
					nextFireTime = context.getNextFireTime().getTime();
				}
				// The summary table is stored under the configuration name, followed by one entry
				// per host keyed by host UUID.
				output = toTable(last, last.getName());
				NDSCollectorUtils.setRawDataInStore(SharedMemory.getInstance().getGenericCollectorModel(), SharedMemory.getInstance().getConfiguration().getCollectorPrefix(), "Reporting NDS", rce.getName(), rce.getName(), rce.getName(), 0, ZonedDateTime.now().format(formatter), ZonedDateTime.ofInstant(Instant.ofEpochMilli(nextFireTime), ZoneId.systemDefault()).plusMinutes(1).format(formatter), output, output, perfdata);

				for (final Entry<String, LinktSynergieHostAvailabilityModel> e : last.availabilities.entrySet()) {
					output = "Availability " + e.getValue().getAvailability() + "%";
					// Perfdata follows the Nagios label=value;warn;crit;min;max layout, here with
					// warning 90, critical 80 and range 0 to 100.
					perfdata = "availability=" + e.getValue().getAvailability() + "%;90;80;0;100";
					NDSCollectorUtils.setRawDataInStore(SharedMemory.getInstance().getGenericCollectorModel(), SharedMemory.getInstance().getConfiguration().getCollectorPrefix(), "Reporting NDS", rce.getName(), e.getKey(), e.getKey(), 0, ZonedDateTime.now().format(formatter), ZonedDateTime.ofInstant(Instant.ofEpochMilli(nextFireTime), ZoneId.systemDefault()).plusMinutes(1).format(formatter), output, output, perfdata);
				}
			}

		} finally {
			_log.info("Availability Job ended");
			// Released only by the run that acquired the lock, because a failed tryLock returned
			// before the try.
			LOCK.unlock();
			_log.info("Availability Job Unlok");
		}
	}

	/**
	 * Converts an availability percentage into minutes of downtime over the period minus the
	 * excluded seconds. Example: one day from 00:00:00 to 23:59:59 is 86399 s; minus 3599 excluded
	 * seconds leaves 82800 s; at 99.5 percent this gives 82,800,000 ms × 0.005 = 414,000 ms, which
	 * toMinutes truncates to 6. Both boxed arguments are unboxed, so a null would throw.
	 */
	private long calculerEtAfficherIndisponibilite(ZonedDateTime start, ZonedDateTime end, Double tauxDeDisponibilite, Long minusSecond) {
		// Calculer la durée totale entre les deux dates, moins la durée exclue
		Duration dureeTotale = Duration.between(start, end).minusSeconds(minusSecond);

		// Calculer le taux d'indisponibilité en pourcentage
		double tauxIndisponibilite = 100.0 - tauxDeDisponibilite;

		// Calculer la durée d'indisponibilité en millisecondes
		long dureeIndisponibiliteMillis = (long) ((dureeTotale.toMillis() * (tauxIndisponibilite / 100.0)));

		// Convertir la durée d'indisponibilité en une Duration
		Duration dureeIndisponibilite = Duration.ofMillis(dureeIndisponibiliteMillis);

		// Basé la valeur en minute
		return dureeIndisponibilite.toMinutes();
	}

	/**
	 * Builds the HTML summary stored for the configuration, one row per host showing overlay
	 * availability followed by one row per service. The counter caps the output at 10 rows in
	 * total; later hosts and services are passed over with continue rather than ending the loops.
	 */
	private String toTable(final LinktSynergieAvailabilityModel data, final String title) {

		String retour = "<html><table>";

		// The title row is added only when the title is not empty.
		if (!title.isEmpty()) {
			retour += "<tr><td colspan=5 bgcolor=\"#424242\"><center><font color=\"white\">" + title + "</font></center></td></tr>";
		}
		retour += "<tr><td><b>Groupe</b></td><td><b>Site</b></td><td><b>Service</b></td><td><b>Disponibilité</b></td></tr>";
		int i = 1;
		for (final LinktSynergieHostAvailabilityModel host : data.availabilities.values()) {
			if (i > 10) {
				continue;
			}
			retour += "<tr><td>" + host.group + "</td><td><b>" + host.name + "</b></td><td></td><td>" + host.overlayAvailability + "%</td></tr>";
			i++;
			for (final LinktSynergieServiceAvailabilityModel service : host.services.values()) {
				if (i > 10) {
					continue;
				}
				retour += "<tr><td>" + host.group + "</td><td><b>" + host.name + "</b></td><td>" + service.name + "</td><td>" + service.availability + "%</td></tr>";
				i++;

			}
		}
		retour += "</table></html>";

		return retour;
	}

	/**
	 * Serialises the model with XStream, using annotations found on the classes. An IOException is
	 * only printed, so the caller goes on to build the Excel file and send the mail even if the
	 * XML was not written.
	 */
	public static void save(String name, LinktSynergieAvailabilityModel model) {

		XStream xstream = new XStream(new DomDriver());
		xstream.autodetectAnnotations(true);

		try {
			FileUtils.writeFileStringContent(name, xstream.toXML(model));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads a report written by save, registering the model's annotations before parsing so that
	 * the XML written with them maps back onto the model. The type permission accepts every type
	 * in the file, and parse errors propagate to the caller.
	 */
	public static LinktSynergieAvailabilityModel loadReport(String reportFileName) {
		XStream xstream = new XStream(new DomDriver());
		xstream.autodetectAnnotations(true);
		xstream.allowTypesByWildcard(new String[] { "**" });
		xstream.processAnnotations(LinktSynergieAvailabilityModel.class);
		return (LinktSynergieAvailabilityModel) xstream.fromXML(new File(reportFileName));
	}
}
