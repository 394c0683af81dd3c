/*
 * Builds periodic traffic saturation reports from RRD data and publishes the latest one. execute
 * walks forward from the configured oldest date one period at a time. For each finished period
 * that has no XML report file, it loads the traffic metrics of the configured host groups from the
 * database, reads their RRD statistics, ranks them by saturation and saves the result with
 * XStream. The newest report, whether just built or reloaded from disk by loadReport, is rendered
 * by toTable as two HTML top-ten tables and handed to the collector store. A static lock keeps
 * runs from overlapping, and errors are mailed to the configured SMTP destination.
 */
package fr.pelsator.nds.ncas.server.cron.reporting;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import fr.fenvavio.com.mail.SendMail;
import fr.fenvavio.common.FileUtils;
import fr.fenvavio.common.Tools;
import fr.pelsator.nds.lib.commons.NDSCollectorUtils;
import fr.pelsator.nds.lib.commons.SupElementUUID;
import fr.pelsator.nds.lib.ncas.models.MetricModel;
import fr.pelsator.nds.lib.ncas.models.MetricStatisticsModel;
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
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import net.sourceforge.jrrd.RRDException;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SaturationJob extends AbstractReportingJob implements Job {
	private static final Logger _log = LoggerFactory.getLogger(SaturationJob.class);
	/**
	 * Shared by every instance, so at most one run of this job executes at a time in this JVM; a
	 * second trigger returns at once without waiting.
	 */
	private static final ReentrantLock LOCK = new ReentrantLock();
	
	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		_log.info("Saturation Job start");
		if (!LOCK.tryLock()) {
			_log.info("Saturation Job already active. End.");
			return;
		}
		//Get configuration
		final ReportingConfiguration rce =(ReportingConfiguration) context.getMergedJobDataMap().get(CONFIGURATION);

		try {
			//Report file path
			final String reportDir = ApplicationContextListener.getReportingDir()+rce.getFileSystemDirName()+File.separatorChar;
			FileUtils.createFolderIfNotExist(reportDir);
			
			//Get Max date for request stats
			ZonedDateTime date = rce.getMaxAgeStats();

			// last holds the newest report built in this run, and lastExistingReportFilePath holds
			// the newest period whose file already existed. Whichever comes from the later period
			// wins after the loop, because building a report clears the path and a set path
			// replaces last.
			SaturationStatisticsModel last = null;
			String lastExistingReportFilePath = null;

			//Create the stats until a period is in the future
			_log.info("Start loop");
			// Each pass handles the period containing date and then moves date one period ahead,
			// so the loop stops once date passes the present.
			while( date.isBefore(ZonedDateTime.now())) {
				//Compute start and end date
				//Create file name
				//Add 1 period
				ZonedDateTime start = ZonedDateTime.now();
				ZonedDateTime end = ZonedDateTime.now();
				String reportFile;
				// File names are zero-padded: a daily date on day 2 of month 3 of year Y gives
				// reportDir + Y.03.02, and the extension is appended later.
				switch (rce.getPeriod()) {
				case daily:
					reportFile = reportDir
					+ date.getYear() + "."
					+ (date.getMonthValue()<10?"0"+date.getMonthValue():date.getMonthValue())
					+ "."
					+ (date.getDayOfMonth()<10?"0"+date.getDayOfMonth():date.getDayOfMonth());
					start = date.withHour(0).withMinute(0).withSecond(0).withNano(0);
					end = date.withHour(23).withMinute(59).withSecond(59).withNano(0);
					break;

				case monthly:
					reportFile = reportDir
					+ date.getYear() + "."
					+ (date.getMonthValue()<10?"0"+date.getMonthValue():date.getMonthValue());
					start = date.withDayOfMonth(1).withHour(0).withMinute(0).withSecond(0).withNano(0);
					end = start.plusMonths(1).minusDays(1).withHour(23).withMinute(59).withSecond(59).withNano(0);
					break;

				case weekly:
					// Week bounds follow the French locale's week rules, while the week number and
					// week-year in the file name come from a Calendar in the JVM default locale.
					ThisLocalizedWeek frenchWeek = new ThisLocalizedWeek(Locale.FRANCE);
					start = frenchWeek.getFirstDay(date.withHour(0).withMinute(0).withSecond(0).withNano(0));
					end = frenchWeek.getLastDay(date.withHour(23).withMinute(59).withSecond(59).withNano(0));
					
					Calendar cal = Calendar.getInstance();
					cal.setTime(Date.from(date.toInstant()));
					int week = cal.get(Calendar.WEEK_OF_YEAR);
					
					reportFile = reportDir
					+ cal.getWeekYear() + ".week."+(week<10?"0"+week:week);
					break;

				case yearly:
					reportFile = reportDir
					+ date.getYear();
					start = date.withDayOfYear(1).withHour(0).withMinute(0).withSecond(0).withNano(0);
					end = date.withMonth(12).withDayOfMonth(31).withHour(23).withMinute(59).withSecond(59).withNano(0);
					break;

				// An unknown period ends the whole run; the finally block still releases the lock.
				default:
					return;
				}
				
				// date is advanced before the skip checks below, so a skipped period still moves
				// the loop forward.
				switch (rce.getPeriod()) {
				case daily:
					date = date.plusDays(1);
					break;

				case monthly:
					date = date.plusMonths(1);
					break;

				case weekly:
					date = date.plusWeeks(1);
					break;

				case yearly:
					date = date.plusYears(1);
				break;

				default:
					break;
				}
				
				// A period that has not finished gets no report; a later run builds it once its
				// end has passed.
				if (end.isAfter(ZonedDateTime.now())) {
					continue;
				}

				// Drops a leading partial period. With a monthly period and an oldest date on the
				// 15th, that month starts on the 1st, before the oldest date, so it is skipped and
				// the first report covers the following month.
				if (start.isBefore(rce.getMaxAgeStats())) {
					continue;
				}
				
				reportFile+=".xml";
				
				// An existing file means the period was already reported, so it is not recomputed;
				// deleting the file makes the next run rebuild it.
				if (!new File(reportFile).exists()) {
					_log.info(" from {} to {}", start, end);
					
					//Hashmap to get the top saturation
					Map<SupElementUUID, Double> topTrafficIn = new HashMap<SupElementUUID, Double>();
					Map<SupElementUUID, Double> topTrafficOut = new HashMap<SupElementUUID, Double>();

					//Create the data
					Map<SupElementUUID, MetricStatisticsModel> statsIn = new HashMap<SupElementUUID, MetricStatisticsModel>();
					Map<SupElementUUID, MetricStatisticsModel> statsOut = new HashMap<SupElementUUID, MetricStatisticsModel>();
					// Number of values requested from RRDFetcher for each metric over the period.
					final int nbValues=60;
					Connection sql_centstorage = null;
					try {
						//Get All Metrics from DB to get the max
						sql_centstorage = ApplicationContextListener.getSqlCentstorage().getConnection();
						HashMap<SupElementUUID, MetricModel> metrics = DbCentstorage.getAllMetrics(sql_centstorage, rce.getHostgroupList());
						// The connection is needed only for the metric list; the finally block
						// closes it only when this line was not reached.
						sql_centstorage.close();
						
						//Get the data from the RRD files
						for (Entry<SupElementUUID, MetricModel> e : metrics.entrySet()) {
							//Only metric traffic in or out
							if (!e.getValue().getName().contains("traffic_in")&&!e.getValue().getName().contains("traffic_out")) {
								continue;
							}
							
							_log.info(" Process metric {} of {} in file {}", e.getValue().getName(), e.getKey(),SharedMemory.getInstance().getConfiguration().getRrdPath() + e.getValue().getMetricId() + ".rrd");
							try {
								String filename=SharedMemory.getInstance().getConfiguration().getRrdPath() + e.getValue().getMetricId() + ".rrd";
								MetricStatisticsModel msm = RRDFetcher.getStatsOfMetrics(filename, start.toEpochSecond(), end.toEpochSecond(), nbValues);
								// A NaN average means the RRD file held no data in the range. A
								// zero SQL maximum is also skipped, so the division below never
								// divides by zero.
								if ( Double.isNaN( msm.getAverage() )||e.getValue().getMaximum()==0) {
									_log.error(" Ignore empty metric {} FileAvg={} SqlMax={}", e.getValue().getName(), msm.getAverage(), e.getValue().getMaximum());
								}
								else {
									msm.setMetric(e.getValue());
									// Saturation is the average as a percentage of the SQL
									// maximum: an average of 250 against a maximum of 1000 gives
									// 25. The same value goes into the top map, which is used for
									// sorting.
									msm.setSaturationPercentage(msm.getAverage()*100/e.getValue().getMaximum());
									if (e.getValue().getName().contains("traffic_in")) {
										topTrafficIn.put(e.getKey(), msm.getAverage()*100/e.getValue().getMaximum());
										statsIn.put(e.getKey(), msm);
									}
									else if (e.getValue().getName().contains("traffic_out")) {
										topTrafficOut.put(e.getKey(), msm.getAverage()*100/e.getValue().getMaximum());
										statsOut.put(e.getKey(), msm);
									}
									else {
										_log.error(" Ignore not corresponding metric {}", e.getValue().getName());
									}	
								}
							} catch (IOException | RRDException e1) {
								// A failing RRD file drops only that metric; the other metrics of
								// the period are still processed.
								_log.error("Saturation RRD Problem",e1);
							}
						}
					} catch (SQLException e) {
						_log.error("Saturation Job problem",e);
						// A database failure skips this period without writing its file, so the
						// period is tried again on the next run.
						continue;
					} finally {
						if (sql_centstorage != null) {
							try {
								if (!sql_centstorage.isClosed()) {
									sql_centstorage.close();
								}
							} catch (SQLException closeError) {
								_log.error("Saturation Job problem",closeError);
							}
						}
					}
					
					//Order metric
					//Get UUID
					statsIn = order(topTrafficIn, statsIn);
					statsOut = order(topTrafficOut, statsOut);
					
					//Create worker model
					SaturationStatisticsModel ssm = new SaturationStatisticsModel();
					//Set stat
					ssm.setStart(start.toEpochSecond());
					ssm.setEnd(end.toEpochSecond());
					ssm.setTrafficIn(statsIn);
					ssm.setTrafficOut(statsOut);
					ssm.setName(rce.getName());
					// A newly built report becomes the one to publish and cancels any earlier
					// existing file recorded for reuse.
					last=ssm;
					lastExistingReportFilePath = null;
					//Write a file report
					save(reportFile, ssm);
				}
				else {
					// The period is already on disk; if no later period is built, this file is
					// reloaded after the loop for publishing.
					lastExistingReportFilePath = reportFile;
				}
			}
			if (lastExistingReportFilePath!=null) {
				last = loadReport(lastExistingReportFilePath);
			}	

			// Nothing is published when no period in range was built or found on disk.
			if (last!=null) {
				DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss z");
				String output="";
				String perfdata="";
				// A run started now has no next fire time: one day ahead is used instead.
				long nextFireTime = Instant.now().plus(1, ChronoUnit.DAYS).toEpochMilli();
				if (context.getNextFireTime() != null) {
					nextFireTime = context.getNextFireTime().getTime();
				}
				//Write IN stats
				output=toTable(last.getTrafficIn(),last.getName()+" Traffic IN ");
				// The IN table is passed as both output arguments with empty perfdata; the second
				// time stamp is the next trigger time plus one minute.
				NDSCollectorUtils.setRawDataInStore(SharedMemory.getInstance().getGenericCollectorModel(),
						SharedMemory.getInstance().getConfiguration().getCollectorPrefix(),
						"Reporting NDS",
						rce.getName(),
						rce.getName()+"_Traffic_IN",
						rce.getName()+" Traffic IN",
						0,
						ZonedDateTime.now().format(formatter),
						ZonedDateTime.ofInstant(Instant.ofEpochMilli(nextFireTime), ZoneId.systemDefault()).plusMinutes(1).format(formatter),
						output,
						output,
						perfdata);
				
				//Write OUT stats
				output=toTable(last.getTrafficOut(),last.getName()+" Traffic OUT ");
				NDSCollectorUtils.setRawDataInStore(SharedMemory.getInstance().getGenericCollectorModel(),
						SharedMemory.getInstance().getConfiguration().getCollectorPrefix(),
						"Reporting NDS",
						rce.getName(),
						rce.getName()+"_Traffic_OUT",
						rce.getName()+" Traffic OUT",
						0,
						ZonedDateTime.now().format(formatter),
						ZonedDateTime.ofInstant(Instant.ofEpochMilli(nextFireTime), ZoneId.systemDefault()).plusMinutes(1).format(formatter),
						output,
						output,
						perfdata);
			}
			
		} catch (Exception e) {
			_log.error("Saturation Job problem",e);
			// A failure to send the mail is only logged, so the finally block still runs and the
			// lock is released.
			try {
				SendMail.sendMail(rce.getSmtpFrom(),
						rce.getSmtpDestination(),
						"Error on "+rce.getSmtpSubject(), 
						Tools.exceptionToString(e),
						rce.getSmtpServer(),
						rce.getSmtpPort(),
						rce.getSmtpUsername(),
						rce.getSmtpPassword());
			}
			catch (Exception e2) {
				_log.error("Cannot send email",e2);
			}
		}
		finally {
			_log.info("Saturation Job ended");
			// Reached only by a run that acquired the lock, because the early return above happens
			// before the try.
			LOCK.unlock();
			_log.info("Saturation Job Unlok");
		}
	}

	/**
	 * Renders the map in its iteration order as an HTML table of five columns; after order, that
	 * is descending saturation. The title row is left out when the title is empty.
	 */
	private String toTable(Map<SupElementUUID, MetricStatisticsModel> traffic, String title) {
		String retour="<html><table>";

		if (!title.isEmpty()) {
			retour+="<tr><td colspan=5 bgcolor=\"#424242\"><center><font color=\"white\">"+title+"</font></center></td></tr>";
		}

		retour+="<tr><td><b>Rank</b></td><td><b>Name</b></td><td><b>Average</b></td><td><b>95P</b></td><td><b>Saturation</b></td></tr>";
		int i = 1;
		for (Entry<SupElementUUID, MetricStatisticsModel> entry : traffic.entrySet()) {
			// Only the first ten entries become rows; later entries are still iterated but
			// skipped.
			if (i>10) {
				continue;
			}	
			retour+="<tr><td>"+entry.getValue().getRank()+"</td>"+
					"<td><b>"+entry.getKey().getName()+"</b> - "+entry.getKey().getServiceName()+"</td>"+
					"<td>"+entry.getValue().getAverageString()+"bps</td>"+
					"<td>"+entry.getValue().getPercentil95String()+"bps</td>"+
					"<td>"+entry.getValue().getSaturationPercentageString()+"%</td></tr>";
			i++;
		}

		retour+="</table></html>";

		return retour;
	}

	/**
	 * Serializes the model to XML with XStream, with annotation detection on and every type
	 * allowed, and writes it to the file at name. A write failure is logged and not rethrown, so
	 * the run goes on and the period is left without a file.
	 */
	public static void save(String name,SaturationStatisticsModel ssm) {		
		_log.error("Saturation Job Save file",name);
		XStream xstream = new XStream(new DomDriver());
		xstream.autodetectAnnotations(true);
		xstream.allowTypesByWildcard(new String[] { "**" });
		
		//Write file
		try {
			FileUtils.writeFileStringContent(name, xstream.toXML(ssm));
		} catch (IOException e) {
			_log.error("StaturationJob",e);
		}
	}
	
	/**
	 * Sorts topTraffic by descending saturation into a LinkedHashMap, then copies each matching
	 * stats entry in that order and sets its rank, starting from 1. execute fills both maps
	 * together, so every key of topTraffic is also in stats.
	 */
	private Map<SupElementUUID, MetricStatisticsModel> order(Map<SupElementUUID, Double> topTraffic, Map<SupElementUUID, MetricStatisticsModel> stats){
		//Create return model
		Map<SupElementUUID, MetricStatisticsModel> retour = new LinkedHashMap<SupElementUUID, MetricStatisticsModel>();
		
		//Sort hasmap
		Map<SupElementUUID, Double> topTrafficSorted = topTraffic.entrySet()
		.stream()
		.sorted(Collections.reverseOrder(Entry.comparingByValue()))
		.collect(Collectors.toMap(Entry::getKey, Entry::getValue, (e1, e2) -> e2,
				LinkedHashMap::new));
		int i=1;
		for(SupElementUUID uuid: topTrafficSorted.keySet()) {
			stats.get(uuid).setRank(i);
			retour.put(uuid, stats.get(uuid));
			i+=1;
		}
		
		return retour;
	}

	/**
	 * Reads a report written by save back into a model with the same XStream setup; the file must
	 * hold a SaturationStatisticsModel or the cast fails.
	 */
	public static SaturationStatisticsModel loadReport(String reportFileName){
		XStream xstream = new XStream(new DomDriver());
		xstream.autodetectAnnotations(true);
		xstream.allowTypesByWildcard(new String[] { "**" });
		xstream.processAnnotations(SaturationStatisticsModel.class);
		return (SaturationStatisticsModel) xstream.fromXML(new File(reportFileName));
	}
}
