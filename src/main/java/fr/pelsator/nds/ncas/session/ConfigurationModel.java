package fr.pelsator.nds.ncas.session;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Collector settings, stored with SharedMemory by XStream in sharedmemory.dbs. XStream does not run
 * the field initializers when it reads the file back, so a field missing from an older file stays
 * null (SharedMemory.initialize fills the maps in).
 */
public class ConfigurationModel implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum COLLECTORTYPE {
		CentreonEngine, Nagios
	}

	// Collector
	private String collectorPrefix = "NCAS";
	private String collectorName = "NCAS";
	private String collectorAdminMail = "";
	/**
	 * Pause between two collect cycles, in seconds
	 */
	private int collectorFrequency = 30;
	private COLLECTORTYPE collectorType = COLLECTORTYPE.CentreonEngine;

	// SSL socket server
	private int serverPort = 55123;
	private String serverKeystore = "/opt/nds/ncas/collector.keystore.jks";
	private String serverKeystorePass = "";
	private String serverKeyPass = "";

	// Webservices, -1 = off
	private int webServicePort = 55124;
	private int webServiceSSLPort = 55125;
	private String webServiceUrl = "/nws";

	// Mail
	private String smtpFrom = "";
	private String smtpDestination = "";
	private String smtpSubject = "";
	private String smtpServer = "";
	private String smtpPort = "";
	private String smtpUsername = "";
	private String smtpPassword = "";

	// Centreon configuration database
	private String centreon_address = "127.0.0.1";
	private int centreon_port = 3306;
	private String centreon_database = "centreon";
	private String centreon_user = "centreon";
	private String centreon_password = "";

	// Centreon storage database (metrics, logs)
	private String centstorage_address = "127.0.0.1";
	private int centstorage_port = 3306;
	private String centstorage_database = "centreon_storage";
	private String centstorage_user = "centreon";
	private String centstorage_password = "";
	private boolean centstorage_convertToUTF8 = false;

	// Status database: centreon_storage with Centreon Engine, the NDO database with Nagios
	private String centstatus_address = "127.0.0.1";
	private int centstatus_port = 3306;
	private String centstatus_database = "centreon_storage";
	private String centstatus_user = "centreon";
	private String centstatus_password = "";

	/**
	 * Engine external command file
	 */
	private String centreonExternalCommand = "/var/lib/centreon-engine/rw/centengine.cmd";
	/**
	 * Folder of the metric RRD files, ends with a separator
	 */
	private String rrdPath = "/var/lib/centreon/metrics/";

	// CLAPI
	private String clapi_binPath = "/usr/share/centreon/bin/centreon";
	private String clapi_user = "admin";
	private String clapi_password = "";
	private boolean clapi_useSHA1 = false;

	private String centreonApiUrl = "";

	// Scheduled jobs, keyed by name
	private HashMap<String, ReportingConfiguration> reportings = new HashMap<>();
	private HashMap<String, AbstractGenericCollectorConfiguration> genericCollectors = new HashMap<>();
	private HashMap<String, iTopSyncConfiguration> iTopSyncCron = new HashMap<>();

	public String getCollectorPrefix() {
		return collectorPrefix;
	}

	public void setCollectorPrefix(String collectorPrefix) {
		this.collectorPrefix = collectorPrefix;
	}

	public String getCollectorName() {
		return collectorName;
	}

	public void setCollectorName(String collectorName) {
		this.collectorName = collectorName;
	}

	public String getCollectorAdminMail() {
		return collectorAdminMail;
	}

	public void setCollectorAdminMail(String collectorAdminMail) {
		this.collectorAdminMail = collectorAdminMail;
	}

	public int getCollectorFrequency() {
		return collectorFrequency;
	}

	public void setCollectorFrequency(int collectorFrequency) {
		this.collectorFrequency = collectorFrequency;
	}

	public COLLECTORTYPE getCollectorType() {
		return collectorType;
	}

	public void setCollectorType(COLLECTORTYPE collectorType) {
		this.collectorType = collectorType;
	}

	public int getServerPort() {
		return serverPort;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	public String getServerKeystore() {
		return serverKeystore;
	}

	public void setServerKeystore(String serverKeystore) {
		this.serverKeystore = serverKeystore;
	}

	public String getServerKeystorePass() {
		return serverKeystorePass;
	}

	public void setServerKeystorePass(String serverKeystorePass) {
		this.serverKeystorePass = serverKeystorePass;
	}

	public String getServerKeyPass() {
		return serverKeyPass;
	}

	public void setServerKeyPass(String serverKeyPass) {
		this.serverKeyPass = serverKeyPass;
	}

	public int getWebServicePort() {
		return webServicePort;
	}

	public void setWebServicePort(int webServicePort) {
		this.webServicePort = webServicePort;
	}

	public int getWebServiceSSLPort() {
		return webServiceSSLPort;
	}

	public void setWebServiceSSLPort(int webServiceSSLPort) {
		this.webServiceSSLPort = webServiceSSLPort;
	}

	public String getWebServiceUrl() {
		return webServiceUrl;
	}

	public void setWebServiceUrl(String webServiceUrl) {
		this.webServiceUrl = webServiceUrl;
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

	public String getCentreon_address() {
		return centreon_address;
	}

	public void setCentreon_address(String centreon_address) {
		this.centreon_address = centreon_address;
	}

	public int getCentreon_port() {
		return centreon_port;
	}

	public void setCentreon_port(int centreon_port) {
		this.centreon_port = centreon_port;
	}

	public String getCentreon_database() {
		return centreon_database;
	}

	public void setCentreon_database(String centreon_database) {
		this.centreon_database = centreon_database;
	}

	public String getCentreon_user() {
		return centreon_user;
	}

	public void setCentreon_user(String centreon_user) {
		this.centreon_user = centreon_user;
	}

	public String getCentreon_password() {
		return centreon_password;
	}

	public void setCentreon_password(String centreon_password) {
		this.centreon_password = centreon_password;
	}

	public String getCentstorage_address() {
		return centstorage_address;
	}

	public void setCentstorage_address(String centstorage_address) {
		this.centstorage_address = centstorage_address;
	}

	public int getCentstorage_port() {
		return centstorage_port;
	}

	public void setCentstorage_port(int centstorage_port) {
		this.centstorage_port = centstorage_port;
	}

	public String getCentstorage_database() {
		return centstorage_database;
	}

	public void setCentstorage_database(String centstorage_database) {
		this.centstorage_database = centstorage_database;
	}

	public String getCentstorage_user() {
		return centstorage_user;
	}

	public void setCentstorage_user(String centstorage_user) {
		this.centstorage_user = centstorage_user;
	}

	public String getCentstorage_password() {
		return centstorage_password;
	}

	public void setCentstorage_password(String centstorage_password) {
		this.centstorage_password = centstorage_password;
	}

	public boolean isCentstorage_convertToUTF8() {
		return centstorage_convertToUTF8;
	}

	public void setCentstorage_convertToUTF8(boolean centstorage_convertToUTF8) {
		this.centstorage_convertToUTF8 = centstorage_convertToUTF8;
	}

	public String getCentstatus_address() {
		return centstatus_address;
	}

	public void setCentstatus_address(String centstatus_address) {
		this.centstatus_address = centstatus_address;
	}

	public int getCentstatus_port() {
		return centstatus_port;
	}

	public void setCentstatus_port(int centstatus_port) {
		this.centstatus_port = centstatus_port;
	}

	public String getCentstatus_database() {
		return centstatus_database;
	}

	public void setCentstatus_database(String centstatus_database) {
		this.centstatus_database = centstatus_database;
	}

	public String getCentstatus_user() {
		return centstatus_user;
	}

	public void setCentstatus_user(String centstatus_user) {
		this.centstatus_user = centstatus_user;
	}

	public String getCentstatus_password() {
		return centstatus_password;
	}

	public void setCentstatus_password(String centstatus_password) {
		this.centstatus_password = centstatus_password;
	}

	public String getCentreonExternalCommand() {
		return centreonExternalCommand;
	}

	public void setCentreonExternalCommand(String centreonExternalCommand) {
		this.centreonExternalCommand = centreonExternalCommand;
	}

	public String getRrdPath() {
		return rrdPath;
	}

	public void setRrdPath(String rrdPath) {
		this.rrdPath = rrdPath;
	}

	public String getClapi_binPath() {
		return clapi_binPath;
	}

	public void setClapi_binPath(String clapi_binPath) {
		this.clapi_binPath = clapi_binPath;
	}

	public String getClapi_user() {
		return clapi_user;
	}

	public void setClapi_user(String clapi_user) {
		this.clapi_user = clapi_user;
	}

	public String getClapi_password() {
		return clapi_password;
	}

	public void setClapi_password(String clapi_password) {
		this.clapi_password = clapi_password;
	}

	public boolean isClapi_useSHA1() {
		return clapi_useSHA1;
	}

	public void setClapi_useSHA1(boolean clapi_useSHA1) {
		this.clapi_useSHA1 = clapi_useSHA1;
	}

	public String getCentreonApiUrl() {
		return centreonApiUrl;
	}

	public HashMap<String, ReportingConfiguration> getReportings() {
		return reportings;
	}

	public void setReportings(HashMap<String, ReportingConfiguration> reportings) {
		this.reportings = reportings;
	}

	public HashMap<String, AbstractGenericCollectorConfiguration> getGenericCollectors() {
		return genericCollectors;
	}

	public void setGenericCollectors(HashMap<String, AbstractGenericCollectorConfiguration> genericCollectors) {
		this.genericCollectors = genericCollectors;
	}

	public HashMap<String, iTopSyncConfiguration> getiTopSyncCron() {
		return iTopSyncCron;
	}

	public void setiTopSyncCron(HashMap<String, iTopSyncConfiguration> iTopSyncCron) {
		this.iTopSyncCron = iTopSyncCron;
	}
}
