/*
 * Computes availability reports period by period for one reporting configuration, stores each
 * report as an XML file, and publishes the newest one to the collector store. A Quartz run walks
 * from the configuration's max-age date up to now in daily, weekly, monthly or yearly steps
 * through loopEnd. For each finished period that has no file yet, it reads the hosts' status,
 * groups the hosts by name, reads each group's status RRD files and saves the result with save.
 * After the loop, the latest report, either computed or read back by loadReport, is rendered by
 * toTable and pushed as a table entry, one entry per group and one global entry. A static lock
 * keeps runs from overlapping.
 */
package fr.pelsator.nds.ncas.server.cron.reporting;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import fr.fenvavio.common.FileUtils;
import fr.pelsator.nds.lib.commons.NDSCollectorUtils;
import fr.pelsator.nds.lib.commons.SupElementUUID;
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sourceforge.jrrd.RRDException;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AvailabilityRateJob extends AbstractReportingJob implements Job {
	
	private static final Logger _log = LoggerFactory.getLogger(AvailabilityRateJob.class);
	
	/**
	 * Static, so it is shared by every job instance Quartz creates; a new object on each fire
	 * still sees a run that is in progress.
	 */
	private static final ReentrantLock LOCK = new ReentrantLock();

	@SuppressWarnings("deprecation")
	public void execute(JobExecutionContext jec) throws JobExecutionException {
		_log.info("Availability Job start");
		
		// tryLock does not wait: a second trigger during an active run only logs and returns.
		// Because the lock was not taken, it must return before the try whose finally block
		// unlocks.
		if (!LOCK.tryLock()){
			_log.info("Availability Job already active. End.");
			return;
		}
		
		try {
			// The configuration comes from the merged job data map under the key defined in the
			// base class, and it is cast without a check.
			ReportingConfiguration rce = (ReportingConfiguration)jec.getMergedJobDataMap().get(AbstractReportingJob.CONFIGURATION);
			
			// Reports for one configuration live in their own subdirectory of the reporting
			// directory, which is created if absent.
			String reportDir = ApplicationContextListener.getReportingDir() + rce.getFileSystemDirName() + File.separatorChar; 
			String lastExistingReportFilePath = null;
			FileUtils.createFolderIfNotExist(reportDir);
			
			// The walk starts at the max-age date, and date moves forward one period on each pass.
			ZonedDateTime date = rce.getMaxAgeStats();
			AvailabilityRateStatisticsModel last = null;
			
			List<String> list = new ArrayList<>();
			list.add("rta".toLowerCase());
			list.add("time".toLowerCase());
			
			// These fixed values replace whatever the shared configuration object held, on every
			// run. The regex keeps the part before a -HZ or -REN suffix, so web01-HZ and web01-REN
			// fall into one group, web01.
			rce.setMetricsList(list);
			rce.setGroupingRegex("(.*)-(HZ|REN)");
			
			_log.info("Start loop");
			while (date.isBefore(ZonedDateTime.now())){
				// Placeholders; each handled period below sets both values.
				ZonedDateTime start = ZonedDateTime.now();
				ZonedDateTime end  = ZonedDateTime.now();
				
				String reportFile;
				
				switch (rce.getPeriod()){
					case daily:
						// The file name is year.MM.dd with month and day zero-padded, so month 3,
						// day 5 gives .03.05.
						reportFile = reportDir + date.getYear()+ "." + (date.getMonthValue() < 10 ? "0" + date.getMonthValue() : date.getMonthValue()) + "." + (date.getDayOfMonth() < 10 ? "0" + date.getDayOfMonth() : date.getDayOfMonth());
						start = date.withHour(0).withMinute(0).withSecond(0).withNano(0);
						end = date.withHour(23).withMinute(59).withSecond(59).withNano(0);
						break;
					case weekly:
						ThisLocalizedWeek frenchWeek = new ThisLocalizedWeek(Locale.FRANCE);
						start = frenchWeek.getFirstDay(date.withHour(0).withMinute(0).withSecond(0).withNano(0));
						end = frenchWeek.getLastDay(date.withHour(23).withMinute(59).withSecond(59).withNano(0));
						Calendar cal = Calendar.getInstance();
						cal.setTime(Date.from(date.toInstant()));
						// The file name uses the default Calendar's week number together with
						// getWeekYear. A late-December day counted in week 1 therefore files under
						// the next year.
						int week = cal.get(Calendar.WEEK_OF_YEAR);
						reportFile = reportDir  + cal.getWeekYear()+ ".week." + (week < 10 ? "0" + week : week); 
					break;
					case monthly:
						reportFile = reportDir  + date.getYear()+ "." + (date.getMonthValue() < 10 ? "0" + date.getMonthValue() : date.getMonthValue());
						start = date.withDayOfMonth(1).withHour(0).withMinute(0).withSecond(0).withNano(0);
						// Adding a month to day 1 and taking off one day lands on the month's last
						// day; a 30-day month ends on day 30.
						end = start.plusMonths(1).minusDays(1).withHour(23).withMinute(59).withSecond(59).withNano(0);
					break;
					case yearly:
						reportFile = reportDir + date.getYear();
						start = date.withDayOfYear(1).withHour(0).withMinute(0).withSecond(0).withNano(0);
						end = date.withMonth(12).withDayOfMonth(31).withHour(23).withMinute(59).withSecond(59).withNano(0);
					break;
					default:
						// An unhandled period ends the run, and the finally block still releases
						// the lock.
						return;
				}
				reportFile = reportFile + ".xml";
				
				// A period whose file already exists is not recomputed; only its path is kept for
				// the final publish.
				if (!new File(reportFile).exists()){
					// Unfinished periods wait for a later run, and periods that start before the
					// max-age date are skipped. If that date falls mid-month, the first monthly
					// period starts on day 1, before it, so reporting begins with the next month.
					if (end.isAfter(ZonedDateTime.now()) || start.isBefore(rce.getMaxAgeStats())){	
						date = loopEnd(rce, date);
						continue;
					}
					_log.info(" from {} to {}", start, end);
					
					Map<String, HashMap<SupElementUUID, Integer>> groups = new HashMap<>();
	                AvailabilityRateStatisticsModel arsm = new AvailabilityRateStatisticsModel();
	                arsm.setStart(start.toEpochSecond());
	                arsm.setEnd(end.toEpochSecond());
					arsm.setName(rce.getName());
					
					Connection sql_centstorage = null;
					boolean failed = false;
					
					try {
						sql_centstorage = ApplicationContextListener.getSqlCentstorage().getConnection();
						// Maps each host element of the configured host groups to an integer,
						// which becomes a status RRD file name below.
						HashMap<SupElementUUID, Integer> status = DbCentstorage.getAllStatus(sql_centstorage, rce.getHostgroupList());
							
						sql_centstorage.close();
						
						Pattern pat = Pattern.compile(rce.getGroupingRegex());
						for (Entry<SupElementUUID, Integer> e : status.entrySet()) {
							Matcher m = pat.matcher(e.getKey().getName());
							
							// Names that don't match the regex form a group of their own, keyed by
							// the full name.
							String group = e.getKey().getName();
							if (m.matches()){
								group = m.group(1);
							}
							
							if (!groups.containsKey(group)) {
								groups.put(group, new HashMap<SupElementUUID, Integer>());
							}
							groups.get(group).put(e.getKey(), e.getValue());
						}
						
						for (Entry<String, HashMap<SupElementUUID, Integer>> e : groups.entrySet()) {
							
							List<String> statusFilesPath = new ArrayList<>();
							
							AvailabilityRateModel arm = new AvailabilityRateModel();
							arm.setElements(new ArrayList<String>());
							
							for (Entry<SupElementUUID, Integer> mme : e.getValue().entrySet()) {		
								arm.getElements().add(mme.getKey().toString());
								// The status file path is the configured RRD path with every
								// "metrics" replaced by "status", followed by the element's
								// integer value and .rrd.
								statusFilesPath.add(SharedMemory.getInstance().getConfiguration().getRrdPath().replaceAll("metrics", "status") + mme.getValue() + ".rrd");
							}
							
							if (statusFilesPath.size() != 0) {
								
								// Stays NaN if the RRD read fails; the period is then not saved
								// and is retried on a later run.
								Double availability = Double.NaN;
					            try {
					            	// Gives one availability figure for the whole group, read
					            	// between the period's start and end in epoch seconds.
					            	availability = RRDFetcher.getAvailabilityOfMultipleMetrics(statusFilesPath, start.toEpochSecond(), end.toEpochSecond());
								} catch (IOException | RRDException e1) {
									e1.printStackTrace();
									failed = true;
								}
					            
								arm.setAvailability(availability);
								arm.setUuid(e.getKey());
								
								// No average is computed here, so it is always 0.0 in the saved
								// report.
								arm.setAverage(0.0);
								
								// Entries are keyed by group name, which toTable and the publish
								// loop use as the entry label.
								arsm.getAvailabilities().put(e.getKey(), arm);
							} 
						}
					} catch (SQLException e) {
						_log.error("Saturation Job problem", e);
						failed = true;
					} finally {
						if (sql_centstorage != null) {
							try {
								sql_centstorage.close();
							} catch (SQLException e) {
								_log.error("Saturation Job problem", e);
							}
						}
					}
					// Any SQL or RRD failure drops the whole period without writing a file, so the
					// same period is tried again on the next run.
					if (failed) {
						date = loopEnd(rce, date);
						continue;
					}
						
					Double total = 0.0;
					
					for (Entry<String, AvailabilityRateModel> e : arsm.getAvailabilities().entrySet()) {
						total += e.getValue().getAvailability();
					}
					
					// This is an unweighted mean over groups: groups at 100 and 90 give 95
					// whatever their sizes. With no groups, 0.0/0 yields NaN.
					arsm.setGlobalAvailability(total/arsm.getAvailabilities().size());
					last = arsm; 
					save(reportFile, arsm);
					// Clearing the path makes a computed report win when it belongs to the newest
					// period seen.
					lastExistingReportFilePath = null;
				} else {
					lastExistingReportFilePath = reportFile;
				}
				date = loopEnd(rce, date);
			}
			if (lastExistingReportFilePath != null) {
				// If the newest report met was an existing file, it is loaded in place of any
				// report computed earlier in this run.
				last = loadReport(lastExistingReportFilePath);
			}
			
			if (last != null){
				DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss z");
				String output = "";
				String perfdata = "";
				
				// Falls back to now plus one day, in milliseconds, when the trigger has no next
				// fire time.
				long nextFireTime = Instant.now().plus(1, ChronoUnit.DAYS).getEpochSecond() * 1000; // default
				if (jec.getNextFireTime() != null){
					nextFireTime = jec.getNextFireTime().getTime();
				}
				
				output = toTable(last.getAvailabilities(), last.getName());
				// The second timestamp is the next fire time plus one minute. The HTML table has
				// its own entry, apart from the global figure stored under the configuration name.
				NDSCollectorUtils.setRawDataInStore(SharedMemory.getInstance().getGenericCollectorModel(), 
						SharedMemory.getInstance().getConfiguration().getCollectorPrefix(), 
						"Reporting NDS", 
						rce.getName(), 
						rce.getName() + "_Table", 
						rce.getName() + " Table", 
						0, 
						ZonedDateTime.now().format(formatter),
						ZonedDateTime.ofInstant(Instant.ofEpochMilli(nextFireTime), ZoneId.systemDefault()).plusMinutes(1).format(formatter), 
						output, 
						output, 
						perfdata
						);
				
				// One store entry per group, keyed and labelled by the group name under the
				// configuration's name.
				for (Entry<String, AvailabilityRateModel> e : last.getAvailabilities().entrySet()) {
					
					output = "Availability " + e.getValue().getAvailability() + "%";
					// Perfdata uses the value;warn;crit;min;max form: warning at 90, critical at
					// 80, range 0 to 100.
					perfdata = "availability=" + e.getValue().getAvailability() + "%;90;80;0;100";
		
					NDSCollectorUtils.setRawDataInStore(SharedMemory.getInstance().getGenericCollectorModel(), 
							SharedMemory.getInstance().getConfiguration().getCollectorPrefix(), 
							"Reporting NDS", 
							rce.getName(), 
							e.getKey(), 
							e.getKey(), 
							0, 
							ZonedDateTime.now().format(formatter),
							ZonedDateTime.ofInstant(Instant.ofEpochMilli(nextFireTime), ZoneId.systemDefault()).plusMinutes(1).format(formatter), 
							output, 
							output, 
							perfdata
							);
			
				}
				

				// The global figure is stored under the configuration name itself, the same key
				// used for the table's group.
				output = "Availability " +  last.getGlobalAvailability() + "%";
				perfdata = "availability=" + last.getGlobalAvailability() + "%;90;80;0;100";
				NDSCollectorUtils.setRawDataInStore(SharedMemory.getInstance().getGenericCollectorModel(), 
						SharedMemory.getInstance().getConfiguration().getCollectorPrefix(), 
						"Reporting NDS", 
						rce.getName(), 
						rce.getName(), 
						rce.getName(), 
						0, 
						ZonedDateTime.now().format(formatter),
						ZonedDateTime.ofInstant(Instant.ofEpochMilli(nextFireTime), ZoneId.systemDefault()).plusMinutes(1).format(formatter), 
						output, 
						output, 
						perfdata
						);

			}
			
		}finally {
			_log.info("Availability Job ended");
			// Reached on every path after the lock is taken, including the early return for an
			// unhandled period.
			LOCK.unlock();
			_log.info("Availability Job Unlok");
		}
	}
	
	// Advances the date by one reporting period; unknown periods leave it unchanged
	private static ZonedDateTime loopEnd(ReportingConfiguration rce, ZonedDateTime date){
		switch (rce.getPeriod()){
			case daily:
				return date.plusDays(1);
			case monthly:
				return date.plusMonths(1);
			case weekly:
				return date.plusWeeks(1);
			case yearly:
				return date.plusYears(1);
			default:
				return date;
		}
	}
	
	/**
	 * Builds an HTML table with an optional title row and one row per group. Only the first ten
	 * entries in the map's iteration order are written, and they are ranked 1 to 10 by that order,
	 * not by availability.
	 */
	private String toTable(Map<String, AvailabilityRateModel> availabilities, String title){
		String retour = "<html><table>";

		if (!title.isEmpty()){
			retour += "<tr><td colspan=5 bgcolor=\"#424242\"><center><font color=\"white\">"+title+"</font></center></td></tr>";
		}

		retour +="<tr><td><b>Rank</b></td><td><b>Name</b></td><td><b>Availability</b></td><td><b>Average value</b></td></tr>";
		int i=1;
		for (Entry<String, AvailabilityRateModel> entry : availabilities.entrySet()){
			if (i<=10){
				retour += "<tr><td>"+ i +"</td><td><b>"+ entry.getKey() +"</b></td><td>"+ entry.getValue().getAvailabilityString()+"%</td><td>"+ entry.getValue().getAverageString()+"</td></tr>";
				i++;
			}
		}
		retour +="</table></html>";
		return retour;
	}
	
	/**
	 * Writes the model as XML through XStream using its annotations. An IOException is only
	 * printed, so no file exists and the period is computed again on the next run.
	 */
	public static void save(String name, AvailabilityRateStatisticsModel arsm){
		XStream xstream = new XStream(new DomDriver());
		xstream.autodetectAnnotations(true);

		try {
			FileUtils.writeFileStringContent(name, xstream.toXML(arsm));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads a saved report back; processing the model's annotations lets the aliased names written
	 * by save map back to the right classes.
	 */
	public static AvailabilityRateStatisticsModel loadReport(String reportFileName) {
		
		XStream xstream = new XStream(new DomDriver());
		xstream.autodetectAnnotations(true);
		xstream.allowTypesByWildcard(new String[] {"**"});
		xstream.processAnnotations(AvailabilityRateStatisticsModel.class);
		return (AvailabilityRateStatisticsModel) xstream.fromXML(new File(reportFileName));
	}
}
