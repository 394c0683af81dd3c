package fr.pelsator.nds.ncas.session;

import java.io.Serializable;

/**
 * One scheduled iTop synchronization, stored in ConfigurationModel.getiTopSyncCron() under its name.
 */
public class iTopSyncConfiguration implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum ITOPSYNCJOBTYPE {
		iTopSyncJob, iTopSyncTV5Job
	}

	public enum ITOPSYNCTRIGGER {
		cronly
	}

	private String name = "";
	private String description = "";
	private ITOPSYNCJOBTYPE type;
	private ITOPSYNCTRIGGER trigger;
	private String cronExpression = "";

	// iTop access
	private String itopUrl = "";
	private String itopUsername = "";
	private String itopPassword = "";
	private String[] contractsList = new String[0];
	private String[] excludeServices = new String[0];

	// Report mail
	private String from = "";
	private String destination = "";
	private String subject = "";
	private String smtpServer = "";
	private String smtpPort = "";
	private String smtpUsername = "";
	private String smtpPassword = "";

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

	public ITOPSYNCJOBTYPE getType() {
		return type;
	}

	public void setType(ITOPSYNCJOBTYPE type) {
		this.type = type;
	}

	public ITOPSYNCTRIGGER getTrigger() {
		return trigger;
	}

	public void setTrigger(ITOPSYNCTRIGGER trigger) {
		this.trigger = trigger;
	}

	public String getCronExpression() {
		return cronExpression;
	}

	public void setCronExpression(String cronExpression) {
		this.cronExpression = cronExpression;
	}

	public String getItopUrl() {
		return itopUrl;
	}

	public void setItopUrl(String itopUrl) {
		this.itopUrl = itopUrl;
	}

	public String getItopUsername() {
		return itopUsername;
	}

	public void setItopUsername(String itopUsername) {
		this.itopUsername = itopUsername;
	}

	public String getItopPassword() {
		return itopPassword;
	}

	public void setItopPassword(String itopPassword) {
		this.itopPassword = itopPassword;
	}

	public String[] getContractsList() {
		return contractsList;
	}

	public void setContractsList(String[] contractsList) {
		this.contractsList = contractsList;
	}

	public String[] getExcludeServices() {
		return excludeServices;
	}

	public void setExcludeServices(String[] excludeServices) {
		this.excludeServices = excludeServices;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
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
