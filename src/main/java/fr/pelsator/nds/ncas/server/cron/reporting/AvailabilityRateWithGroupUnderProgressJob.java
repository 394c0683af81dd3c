/*
 * Produces availability reports for configured time periods, one XML file per period, and
 * publishes the most recent report as an HTML table. execute walks forward one period at a time,
 * starting at the configuration's maximum statistics age. For each finished period that has no
 * file yet, it reads all metrics from the database, groups them by element name, averages their
 * RRD data and saves the result with save. The last report it saved, or else the last existing
 * file it met, which is read back with loadReport, is rendered by toTable and stored through
 * NDSCollectorUtils.
 */
package fr.pelsator.nds.ncas.server.cron.reporting;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import fr.fenvavio.common.FileUtils;
import fr.pelsator.nds.lib.commons.NDSCollectorUtils;
import fr.pelsator.nds.lib.commons.SupElementUUID;
import fr.pelsator.nds.lib.ncas.models.MetricModel;
import fr.pelsator.nds.ncas.RRDFetcher;
import fr.pelsator.nds.ncas.mysql.DbCentstorage;
import fr.pelsator.nds.ncas.server.cron.ThisLocalizedWeek;
import fr.pelsator.nds.ncas.session.ReportingConfiguration;
import fr.pelsator.nds.ncas.session.SharedMemory;
import fr.pelsator.nds.ncas.web.context.ApplicationContextListener;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sourceforge.jrrd.RRDException;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AvailabilityRateWithGroupUnderProgressJob extends AbstractReportingJob implements Job {
	private static final Logger _log = LoggerFactory.getLogger(AvailabilityRateWithGroupUnderProgressJob.class); 
	/**
	 * Static, so every instance of this job shares it; a trigger that fires while a run holds it
	 * returns at once instead of waiting.
	 */
	private static final ReentrantLock LOCK=new ReentrantLock();
	/**
	 * When true, each group's counters and results are printed to standard output.
	 */
	private static boolean		debug	= true;

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		_log.info("Availability Job start");
		// tryLock does not block, so runs that overlap are dropped rather than queued; the finally
		// at the end releases the lock only on the path that acquired it.
		if (!LOCK.tryLock()) {
			_log.info("Availability Job already active. End.");
			return;
		}
		try {
			ReportingConfiguration rce = (ReportingConfiguration) context.getMergedJobDataMap().get(CONFIGURATION);
			// The directory name comes from the configuration and is joined onto the application
			// reporting directory, so each configuration writes into its own folder.
			String reportDir = ApplicationContextListener.getReportingDir() + rce.getFileSystemDirName() + File.separatorChar;
			String lastExistingReportFilePath = null;
			
			FileUtils.createFolderIfNotExist(reportDir);

			//On crée les variables pour le traitement des données brutes
			ZonedDateTime		date = rce.getMaxAgeStats();
			AvailabilityRateStatisticsModel	last = null;
			// Replaced by every handled period in the switch; it is the number of points kept for
			// the graph.
			int					nbValuesGraph = 60;
			List<String>		list = new ArrayList<String>();

			// Only metrics named rta or time, compared in lower case, take part in the report.
			list.add("rta".toLowerCase());
			list.add("time".toLowerCase());
			rce.setMetricsList(list);
			
			// Element names such as web-HZ and web-REN both fall into group web; a name that does
			// not match forms a group of its own.
			rce.setGroupingRegex("(.*)-(HZ|REN)");
			
			_log.info("Start loop");
			// Each pass handles the period containing date and then moves date by one period, so
			// every period from the maximum age up to now is visited once.
			while (date.isBefore(ZonedDateTime.now())) {
				ZonedDateTime	start	= ZonedDateTime.now();
				ZonedDateTime	end	= ZonedDateTime.now();

				String reportFile;
				switch (rce.getPeriod()) {
					case daily: {
						// The name is year.month.day with month and day padded to two digits, for
						// example month 3 gives 03.
						reportFile	= reportDir +
								+ date.getYear() + "." 
								+ (date.getMonthValue()<10 ? "0"+date.getMonthValue():date.getMonthValue()) + "."
								+ (date.getDayOfMonth()<10 ? "0"+date.getDayOfMonth() : date.getDayOfMonth());
						start	= date.withHour(0).withMinute(0).withSecond(0).withNano(0);
						end		= date.withHour(23).withMinute(59).withSecond(59).withNano(0);
						nbValuesGraph = 24;
						break;
					}
					case weekly:
						ThisLocalizedWeek frenchWeek = new ThisLocalizedWeek(Locale.FRANCE);
						// The week bounds come from a French locale week, taken from the date at
						// midnight and at the end of the day.
						start = frenchWeek.getFirstDay(date.withHour(0).withMinute(0).withSecond(0).withNano(0));
						end = frenchWeek.getLastDay(date.withHour(23).withMinute(59).withSecond(59).withNano(0));
						Calendar cal = Calendar.getInstance();
						cal.setTime(Date.from(date.toInstant()));

						int week = cal.get(Calendar.WEEK_OF_YEAR);
						// The week number and week-based year come from a Calendar set to the same
						// instant, padded to two digits, giving year.week.NN.
						reportFile = reportDir + cal.getWeekYear() + ".week." + (week < 10 ? "0" + week : week);
						nbValuesGraph = 7;
						break;
					case monthly:
						reportFile      = reportDir
								   		+ date.getYear() + "."
								   		+ (date.getMonthValue() < 10 ? "0" + date.getMonthValue() : date.getMonthValue());
						start           = date.withDayOfMonth(1).withHour(0).withMinute(0).withSecond(0).withNano(0);
						// One month after the first day, minus one day, is the month's last day,
						// for example day 30 for a 30-day month.
						end             = start.plusMonths(1).minusDays(1).withHour(23).withMinute(59).withSecond(59).withNano(0);
						nbValuesGraph   = 31;
						break;
					case yearly:
						reportFile = reportDir
								+ date.getYear();
						start = date.withDayOfYear(1).withHour(0).withMinute(0).withSecond(0).withNano(0);
						// The year runs from its first day to the last second of the thirty-first
						// of December.
						end = date.withMonth(12).withDayOfMonth(31).withHour(23).withMinute(59).withSecond(59).withNano(0);
						nbValuesGraph   = 365;
						break;
					default:
						// An unhandled period ends the whole run; the finally block still releases
						// the lock.
						return;
				}
				reportFile += ".xml";

				// A period that already has a file is never computed again; only its path is
				// remembered for publishing.
				if (!(new File(reportFile)).exists()) {
					//on ne traite pas les periodes finissant après maintenant ou commençant avant la date limite de stockage
					if (!end.isAfter(ZonedDateTime.now()) && !start.isBefore(rce.getMaxAgeStats())) {

						_log.info(" from {} to {}", start, end);
						Map<String,HashMap<SupElementUUID,MetricModel>> groups=new HashMap<String,HashMap<SupElementUUID,MetricModel>>();
						//On crée un nouveau StatisticsModel
						AvailabilityRateStatisticsModel arsm = new AvailabilityRateStatisticsModel();
						arsm.setStart(start.toEpochSecond());
						arsm.setEnd(end.toEpochSecond());
						arsm.setName(rce.getName());

						// Every fetch asks the RRD reader for this many points, whatever the
						// period length.
						int	nbValues = 60;

						boolean complete = true;
						Connection sql_centstorage = null;
						try {
							sql_centstorage = ApplicationContextListener.getSqlCentstorage().getConnection();
							HashMap<SupElementUUID, MetricModel> metrics;
							try {
								metrics = DbCentstorage.getAllMetrics(sql_centstorage);
							} finally {
								// The connection is closed right after the metrics are read,
								// before grouping, and whether or not the read succeeded.
								sql_centstorage.close();
							}
							Pattern pat=Pattern.compile(rce.getGroupingRegex());
							for(Entry<SupElementUUID,MetricModel> e:metrics.entrySet()) {
								Matcher m=pat.matcher(e.getKey().getName());
								String group=e.getKey().getName();
								if(m.matches()) {
									group=m.group(1);
								}
								if(!groups.containsKey(group)) {
									groups.put(group, new HashMap<>());
								}
								groups.get(group).put(e.getKey(), e.getValue());
							}
							for(Entry<String,HashMap<SupElementUUID,MetricModel>> e:groups.entrySet()) {
								List<String>				filesPath		= new ArrayList<String>();
								AvailabilityRateModel   	arm         	= new AvailabilityRateModel();
								
								Double minimum=0.0;
								Double maximum=0.0;
								
								arm.setElements(new ArrayList<String>());
								for (Entry<SupElementUUID,MetricModel> mme :e.getValue().entrySet()) {
									
									MetricModel mm=mme.getValue();
									// Metrics whose name is not in the list are skipped, so a
									// group can end up with no files.
									if(!rce.getMetricsList().contains(mm.getName().toLowerCase()))
										continue;
									//On récupère le chemin des fichiers rrd pour récupérer les données brutes
									arm.getElements().add(mme.getKey().toString()+" ("+mme.getValue().getName()+")");
									filesPath.add(SharedMemory.getInstance().getConfiguration().getRrdPath() + mm.getMetricId() + ".rrd");
									// Both bounds start at 0.0; when warning is at most critical
									// the smallest minimum is kept, otherwise the largest, and the
									// result becomes the threshold for low values below.
									if (mm.getWarning() <= mm.getCritical()) {
										minimum = Math.min(minimum, mm.getMinimum());
										maximum = Math.max(maximum, mm.getMaximum());
									} else {
										minimum = Math.max(minimum, mm.getMinimum());
										maximum = Math.min(maximum, mm.getMaximum());
									}
								}

								// A group without any matching metric adds no entry to the report.
								if (filesPath.size() == 0) {
									continue;
								}
								Map<Date,Double>    		values			= null;
								try {
									// On a read failure the trace is printed and the report of this
									// period is not saved.
									values = RRDFetcher.getAverageValueOfMultipleMetrics(filesPath, start.toEpochSecond(), end.toEpochSecond(), nbValues);
								} catch (IOException | RRDException e1) {
									e1.printStackTrace();
									complete = false;
								}
								if (values == null) {
									continue;
								}
								// Steps sets the bucket size: a daily period with 60 values and 24
								// graph points gives steps 2, so each bucket holds 3 values and
								// about 20 points result; with fewer values than graph points
								// steps is 0 and each value is its own bucket.
								int steps = values.size() / nbValuesGraph;

								Map<Date, Double> shrinkValues = new TreeMap<>();
								Iterator<Entry<Date, Double>> it = values.entrySet().iterator();
								while (it.hasNext()) {
									Date    dateEntry    = null;
									Double  valueEntries = 0d;
									int     nbEntries    = 0;
									for (int i = 0; i <= steps && it.hasNext(); i++) {
										Entry<Date, Double> entry = it.next();
										// The bucket keeps the date of its entry at index steps/2,
										// its middle one, while the value is the mean of its
										// non-NaN entries; a bucket of only NaN values is dropped.
										if (i <= steps / 2) {
											dateEntry = entry.getKey();
										}
										if (!Double.isNaN(entry.getValue())) {
											valueEntries += entry.getValue();
											nbEntries++;
										}
									}
									if (dateEntry != null && !Double.isNaN(valueEntries) && nbEntries != 0) {
										shrinkValues.put(dateEntry, valueEntries / (double) nbEntries);
									}
								}
								arm.setUuid(e.getKey());
								arm.setDatas(shrinkValues);

								Double  cumul                   = 0d;
								int     nombreDeValeursInferieurs = 0;
								int     nombreDeValeursInconus    = 0;
								int     nombreDeValeursValides    = 0;

								// The counters use the full fetched values, not the shrunk ones,
								// so availability and average ignore the graph bucketing.
								for (Entry<Date, Double> entry : values.entrySet()) {
									if (Double.isNaN(entry.getValue())) {
										nombreDeValeursInconus++;
										continue;
									}
									if(entry.getValue()<=minimum) {
										nombreDeValeursInferieurs++;
									} else {
										nombreDeValeursValides++;
									}
									cumul += entry.getValue();
								}

								// No known value, for instance when every value is NaN, gives 0 for
								// both the average and the availability.
								if (nombreDeValeursInferieurs + nombreDeValeursValides == 0) {
									arm.setAverage(0d);
									arm.setAvailability(0d);
								} else {
									// The average divides the sum of all known values by the count
									// of known values.
									arm.setAverage(cumul / (double) (nombreDeValeursInferieurs + nombreDeValeursValides));
									// Values at or below the threshold still count as known, so
									// availability is known values over all values: 45 known out
									// of 60 gives 75, and the result is capped at 100.
									arm.setAvailability(Math.min((((double) (nombreDeValeursInferieurs + nombreDeValeursValides) * 100d) / (double) (values.size())),100d));
								}

								if (debug) {
									System.out.println("Cumul = " + cumul);
									System.out.println("nombreDeValeursValides = " + nombreDeValeursValides);
									System.out.println("nombreDeValeursInferieur = " + nombreDeValeursInferieurs);
									System.out.println("nombreDeValeursInconus = " + nombreDeValeursInconus);
									System.out.println("nombreDenregistrement = " + values.size());
									System.out.println("setAverage = " + arm.getAverage());
									System.out.println("setAvailability = " + arm.getAvailability());
								}

								//On ajoute l'objet arm à arsm
								arsm.getAvailabilities().put(e.getKey(), arm);
							}
						} catch (SQLException e) {
							_log.error("Saturation Job problem", e);
							complete = false;
						}

						// The model is saved only when every group was computed, so an
						// incomplete period is computed again on a later run.
						if (complete) {
							// The save method prints and swallows write errors, so this model is
							// published even if the file was not written.
							last = arsm;
							save(reportFile, arsm);
							// A newly computed report takes priority over an earlier existing file
							// when publishing.
							lastExistingReportFilePath = null;
						}
					}

				} else {
					// Periods that are skipped because they are not finished leave this path
					// unchanged.
					lastExistingReportFilePath = reportFile;
				}
				// Each handled period advances date by one unit; the default case never reaches
				// here because it returns earlier.
				switch (rce.getPeriod()) {
					case daily: {
						date	= date.plusDays(1);
						break;
					}
					case weekly: {
						date	= date.plusWeeks(1);
						break;
					}
					case monthly: {
						date    = date.plusMonths(1);
						break;
					}
					case yearly: {
						date    = date.plusYears(1);
						break;
					}
				}
			}

			// If the last report met in the loop already existed as a file, that file is
			// published.
			if (lastExistingReportFilePath != null) {
				// The report is read back from XML so the table can be built from it.
				last = loadReport(lastExistingReportFilePath);
			}

			if (last != null) {
				DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss z");
				String output = "";
				String perfdata = "";
				output = toTable(last.getAvailabilities(), last.getName());
				// The table text is given as both output arguments with state 0 and empty
				// perfdata; the second time stamp is the job's next fire time plus one minute, in
				// the system zone.
				NDSCollectorUtils.setRawDataInStore(
							SharedMemory.getInstance().getGenericCollectorModel(),
							SharedMemory.getInstance().getConfiguration().getCollectorPrefix(),
							"Reporting NDS",
							rce.getName(),
							rce.getName(),
							rce.getName(),
							0,
							ZonedDateTime.now().format(formatter),
							ZonedDateTime.ofInstant(Instant.ofEpochMilli(context.getNextFireTime().getTime()), ZoneId.systemDefault()).plusMinutes(1).format(formatter),
							output, output, perfdata);
			}
		} finally {
			_log.info("Availability Job ended");
			LOCK.unlock();
			_log.info("Availability Job Unlok");
		}
	}

	/**
	 * Builds an HTML table with an optional title band and one row per group, showing availability
	 * as a percentage and the average value; the rank cell is left empty.
	 */
	private String toTable(Map<String,AvailabilityRateModel> availabilities, String title) {
		String retour="<html><table>";
		if(!title.isEmpty()) {
			retour+="<tr><td colspan=5 bgcolor=\"#424242\"><center><font color=\"white\">"+title+"</font></center></td></tr>";
		}
		retour+="<tr><td><b>Rank</b></td><td><b>Name</b></td><td><b>Availability</b></td><td><b>Average value</b></td></tr>";
		int i=1;
		for (Entry<String, AvailabilityRateModel> entry : availabilities.entrySet()) {
			// Only the first ten entries, in the map's iteration order, are written; the loop
			// still runs through the rest without adding rows.
			if(i>10)
				continue;
			retour+="<tr><td></td><td><b>"+entry.getKey()+"</b></td><td>"+entry.getValue().getAvailabilityString()+"%</td><td>"+entry.getValue().getAverageString()+"</td></tr>";
			i++;
		}
		retour+="</table></html>";
		return retour;
	}

	/**
	 * Serializes the model with XStream using its annotations and writes it to the given path; an
	 * IOException is printed and not passed on.
	 */
	public static void save(String name, AvailabilityRateStatisticsModel arsm) {
		XStream xstream = new XStream(new DomDriver());
		xstream.autodetectAnnotations(true);
		try {
			FileUtils.writeFileStringContent(name, xstream.toXML(arsm));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads a file written by save; all types are allowed by the wildcard, and the model's
	 * annotations are processed before reading so field names map back as they were written.
	 */
	public static AvailabilityRateStatisticsModel loadReport(String reportFileName) {
		XStream		xstream         = new XStream(new DomDriver());
		xstream.autodetectAnnotations(true);
		xstream.allowTypesByWildcard(new String[] {
									"**"
		});
		xstream.processAnnotations(AvailabilityRateStatisticsModel.class);
		return (AvailabilityRateStatisticsModel) xstream.fromXML(new File(reportFileName));
	}
}
