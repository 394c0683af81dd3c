package fr.pelsator.nds.ncas.session;

import java.io.Serializable;
import java.time.ZonedDateTime;
import java.util.List;

/**
 * One scheduled report, stored in ConfigurationModel.getReportings() under its name. The job reads
 * it back from its job data map.
 */
public class ReportingConfiguration implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum REPORTINGJOBTYPE {
		SaturationJob, AvailabilityRateJob, LogAvailabilityRateJob, LogDbReport, IpsilanLogDbReport, IpsilanLogAvailabilityRateJob, PowerReportJob, EnvironmentaleReportJob
	}

	/**
	 * Length of the period each report covers
	 */
	public enum REPORTINGPERIOD {
		daily, weekly, monthly, yearly, custom
	}

	/**
	 * When the job fires; cronly uses the cron expression
	 */
	public enum REPORTINGTRIGGER {
		cronly, daily, weekly, monthly, yearly, immediately
	}

	private String name = "";
	private String description = "";
	private REPORTINGJOBTYPE type;
	private REPORTINGPERIOD period;
	private REPORTINGTRIGGER trigger;
	private String cronExpression = "";
	/**
	 * Oldest date the reports go back to
	 */
	private ZonedDateTime maxAgeStats;
	private String[] hostgroupList = new String[0];
	private List<String> metricsList;
	private String groupingRegex;

	private String smtpFrom = "";
	private String smtpDestination = "";
	private String smtpSubject = "";
	private String smtpServer = "";
	private String smtpPort = "";
	private String smtpUsername = "";
	private String smtpPassword = "";

	/**
	 * Folder name of the reports under the reporting folder: the name with its spaces replaced
	 */
	public String getFileSystemDirName() {
		return name.replaceAll(" ", "_");
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public REPORTINGJOBTYPE getType() {
		return type;
	}

	public void setType(REPORTINGJOBTYPE type) {
		this.type = type;
	}

	public REPORTINGPERIOD getPeriod() {
		return period;
	}

	public void setPeriod(REPORTINGPERIOD period) {
		this.period = period;
	}

	public REPORTINGTRIGGER getTrigger() {
		return trigger;
	}

	public void setTrigger(REPORTINGTRIGGER trigger) {
		this.trigger = trigger;
	}

	public String getCronExpression() {
		return cronExpression;
	}

	public void setCronExpression(String cronExpression) {
		this.cronExpression = cronExpression;
	}

	public ZonedDateTime getMaxAgeStats() {
		return maxAgeStats;
	}

	public void setMaxAgeStats(ZonedDateTime maxAgeStats) {
		this.maxAgeStats = maxAgeStats;
	}

	public String[] getHostgroupList() {
		return hostgroupList;
	}

	public void setHostgroupList(String[] hostgroupList) {
		this.hostgroupList = hostgroupList;
	}

	public List<String> getMetricsList() {
		return metricsList;
	}

	public void setMetricsList(List<String> metricsList) {
		this.metricsList = metricsList;
	}

	public String getGroupingRegex() {
		return groupingRegex;
	}

	public void setGroupingRegex(String groupingRegex) {
		this.groupingRegex = groupingRegex;
	}

	public String getSmtpFrom() {
		return smtpFrom;
	}

	public void setSmtpFrom(String smtpFrom) {
		this.smtpFrom = smtpFrom;
	}

	public String getSmtpDestination() {
		return smtpDestination;
	}

	public void setSmtpDestination(String smtpDestination) {
		this.smtpDestination = smtpDestination;
	}

	public String getSmtpSubject() {
		return smtpSubject;
	}

	public void setSmtpSubject(String smtpSubject) {
		this.smtpSubject = smtpSubject;
	}

	public String getSmtpServer() {
		return smtpServer;
	}

	public void setSmtpServer(String smtpServer) {
		this.smtpServer = smtpServer;
	}

	public String getSmtpPort() {
		return smtpPort;
	}

	public void setSmtpPort(String smtpPort) {
		this.smtpPort = smtpPort;
	}

	public String getSmtpUsername() {
		return smtpUsername;
	}

	public void setSmtpUsername(String smtpUsername) {
		this.smtpUsername = smtpUsername;
	}

	public String getSmtpPassword() {
		return smtpPassword;
	}

	public void setSmtpPassword(String smtpPassword) {
		this.smtpPassword = smtpPassword;
	}
}
