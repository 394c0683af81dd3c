/*
 * Holds the server's settings as one serializable object: database connections, SMTP and SMS alert
 * settings, listening ports, web-service paths, backup timing, view scheduling, and the lists of
 * collectors, proxies and link colour ranges. Most values are plain fields with defaults and
 * matching getters and setters. The three lists are final and are returned by reference, so
 * callers fill them in place. check() normalises an instance after it is loaded or edited: it
 * restores a null mode to ON and splits address strings written as "//host/database" into their
 * address and database fields.
 */
package fr.pelsator.nds.nsas.session;

import fr.pelsator.nds.lib.player.models.LinkColorRangeModel;
import fr.pelsator.nds.nvs.Data.CollectorConfiguration;
import fr.pelsator.nds.nvs.Data.ProxyConfiguration;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Java serialization with a fixed serialVersionUID of 1 keeps accepting streams written before
 * fields were added. Such fields then read as their type's default (null, 0, false), not the
 * initialisers below, which is one way mode can come back null.
 */
public class ConfigurationModel implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum COLLECTORTYPE {
		CentreonEngine, Nagios
	}

	/**
	 * Values for the mode field; check() falls back to ON.
	 */
	public enum SERVERMODE {
		ON, MAINTENANCE
	}

	/**
	 * Precondition: sqlAddress and administrationSqlAddress are non-null, because startsWith is
	 * called on both directly and a null throws NullPointerException.
	 */
	public void check() {
		if (mode == null) {
			mode = SERVERMODE.ON;
		}

		if (sqlAddress.startsWith("//")) {
			sqlAddress = sqlAddress.replaceFirst("//", "");
			String[] split = sqlAddress.split("/");
			// Both fields are updated only on an exact two-part split. "//host/db/" also
			// qualifies, because split drops the trailing empty part. "//host" or
			// "//host/db/extra" keeps just the stripped string as the address and leaves the
			// database unchanged.
			if (split.length == 2) {
				this.sqlAddress = split[0];
				this.sqlDatabase = split[1];
			}
		}
		// Same rule for the administration connection; the default "IP_PUBLIC" has no "//" prefix,
		// so nothing changes.
		if (administrationSqlAddress.startsWith("//")) {
			administrationSqlAddress = administrationSqlAddress.replaceFirst("//", "");
			String[] split = administrationSqlAddress.split("/");
			if (split.length == 2) {
				this.administrationSqlAddress = split[0];
				this.administrationSqlDatabase = split[1];
			}
		}
	}

	/**
	 * These lists are final and public, and the getters return the same objects. Additions made
	 * through either route are therefore seen by every holder of this model;
	 * SharedMemory.initialize fills linkColors this way.
	 */
	public final ArrayList<CollectorConfiguration> collectors = new ArrayList<CollectorConfiguration>();
	public final ArrayList<ProxyConfiguration> proxies = new ArrayList<ProxyConfiguration>();
	public final ArrayList<LinkColorRangeModel> linkColors = new ArrayList<LinkColorRangeModel>();

	public String SOUNDPROBLEM = "problem.wav";
	public String SOUNDRECOVERY = "recovery.wav";

	private boolean iOSPelsatorMigration = true;

	private boolean backupTimer = false;
	/**
	 * 1*60*1000 evaluates to 60000 and 24*60*60*1000 to 86400000, both within int range.
	 * Multiplying 86400000 by 25 already exceeds Integer.MAX_VALUE (2147483647).
	 */
	private int backupDelay = 1 * 60 * 1000;
	private int backupPeriod = 24 * 60 * 60 * 1000;

	public String collectOutputFile = "NDSCollect.xml";

	public String serverName = "NDS";
	public String serverContact = "";
	public boolean smtp = true;
	
	/**
	 * Unlike the public smtp flag, these are protected, so code outside the package and subclasses
	 * reaches them only through the getters and setters below. All default to empty strings.
	 */
	protected String smtpFrom = "";
	protected String smtpDestination = "";
	protected String smtpSubject = "";
	protected String smtpServer = "";
	/**
	 * Kept as a String, unlike the int ports, so any numeric use needs parsing;
	 * administrationSqlPort is stored the same way.
	 */
	protected String smtpPort = "";
	protected String smtpUsername = "";
	protected String smtpPassword = "";

	public int serverPort = 55123;
	/**
	 * The keystore file name and both passwords are read back unchanged by their getters. The
	 * passwords default to empty strings.
	 */
	private String serverKeystore = "server.keystore.jks";
	private String serverKeystorePass = "";
	private String serverKeyPass = "";

	/**
	 * Defaults to a local address and database "nds"; check() may replace both from a
	 * "//host/database" value.
	 */
	public String sqlAddress = "127.0.0.1";
	public String sqlDatabase = "nds";
	public String sqlUser = "";
	public String sqlPass = "";

	public int virtualElementFrequency = 1;
	public boolean virtualElementDbLog = true;

	public int collectFrequency = 1;
	public int collectTimeout = 30;

	/**
	 * true = quarter / false = widescreen
	 */
	public boolean use_quarter_image = true;

	public int view_scheduling_min = 1;
	public int view_scheduling_max = 2;

	/**
	 * Paramètre permettant de changer l'intervale de rotation des vue dans le
	 * scheduling.
	 */
	public int view_duration = 10000;

	public boolean sms = false;
	public String smsUrl = "http://sms.gateway.example/source/send_sms.php";
	public String smsUser = "smsuser";
	public String smsPass = "CHANGE_ME";
	public String smsContact = "0600000000";

	private String administrationSqlAddress = "IP_PUBLIC";
	/**
	 * Set by check() together with administrationSqlAddress when that address carries a
	 * "//host/database" form.
	 */
	private String administrationSqlDatabase = "nds";
	private String administrationSqlUser = "";
	private String administrationSqlPass = "";
	private String administrationSqlPort = "3306";

	public int remoteControlPort = -1;

	private int webServicePort = 55124;
	private int webServiceSSLPort = 55125;

	/**
	 * webServiceUrl, imageCachePath, imagePath, soundPath and updatePath have no trailing slash,
	 * while viewPath, persistencePath and backupPath end with one. Code that joins these with file
	 * names depends on each keeping its form.
	 */
	private String webServiceUrl = "/nws";
	private String imageCachePath = "/imagesCache";
	private String imagePath = "/images";
	private String soundPath = "/sounds";
	private String updatePath = "/updates";
	private String viewPath = "/views/";
	private String persistencePath = "/persistence/";
	private String backupPath = "/backups/";
	private int socketTimeout = 15;
	/**
	 * Defaults to ON; setMode accepts null, which check() turns back into ON.
	 */
	private SERVERMODE mode = SERVERMODE.ON;

	public String getServerKeystore() {
		return serverKeystore;
	}

	/**
	 * The parameter is named as a path and is stored as given; getServerKeystore returns exactly
	 * this string.
	 */
	public void setServerKeystore(String serverKeystorePath) {
		this.serverKeystore = serverKeystorePath;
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

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public String getSoundPath() {
		return soundPath;
	}

	public void setSoundPath(String soundPath) {
		this.soundPath = soundPath;
	}

	public String getUpdatePath() {
		return updatePath;
	}

	public void setUpdatePath(String updatePath) {
		this.updatePath = updatePath;
	}

	public String getViewPath() {
		return viewPath;
	}

	public void setViewPath(String viewPath) {
		this.viewPath = viewPath;
	}

	public String getPersistencePath() {
		return persistencePath;
	}

	public void setPersistencePath(String persistencePath) {
		this.persistencePath = persistencePath;
	}

	public String getBackupPath() {
		return backupPath;
	}

	public void setBackupPath(String backupPath) {
		this.backupPath = backupPath;
	}

	public int getSocketTimeout() {
		return socketTimeout;
	}

	public void setSocketTimeout(int socketTimeout) {
		this.socketTimeout = socketTimeout;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public boolean isSmtp() {
		return smtp;
	}

	public void setSmtp(boolean smtp) {
		this.smtp = smtp;
	}

	public String getSmtpPort() {
		return smtpPort;
	}

	public void setSmtpPort(String smtpPort) {
		this.smtpPort = smtpPort;
	}

	public int getServerPort() {
		return serverPort;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	public boolean isSms() {
		return sms;
	}

	public void setSms(boolean sms) {
		this.sms = sms;
	}

	public String getSmsUrl() {
		return smsUrl;
	}

	public void setSmsUrl(String smsUrl) {
		this.smsUrl = smsUrl;
	}

	public String getSmsUser() {
		return smsUser;
	}

	public void setSmsUser(String smsUser) {
		this.smsUser = smsUser;
	}

	public String getSmsPass() {
		return smsPass;
	}

	public void setSmsPass(String smsPass) {
		this.smsPass = smsPass;
	}

	public String getSmsContact() {
		return smsContact;
	}

	public void setSmsContact(String smsContact) {
		this.smsContact = smsContact;
	}

	public String getServerContact() {
		return serverContact;
	}

	public void setServerContact(String serverContact) {
		this.serverContact = serverContact;
	}

	public String getSqlAddress() {
		return sqlAddress;
	}

	public void setSqlAddress(String sqlAddress) {
		this.sqlAddress = sqlAddress;
	}

	public String getSqlUser() {
		return sqlUser;
	}

	public void setSqlUser(String sqlUser) {
		this.sqlUser = sqlUser;
	}

	public String getSqlPass() {
		return sqlPass;
	}

	public void setSqlPass(String sqlPass) {
		this.sqlPass = sqlPass;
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

	public String getAdministrationSqlAddress() {
		return administrationSqlAddress;
	}

	public void setAdministrationSqlAddress(String administrationSqlAddress) {
		this.administrationSqlAddress = administrationSqlAddress;
	}

	public String getAdministrationSqlUser() {
		return administrationSqlUser;
	}

	public void setAdministrationSqlUser(String administrationSqlUser) {
		this.administrationSqlUser = administrationSqlUser;
	}

	public String getAdministrationSqlPass() {
		return administrationSqlPass;
	}

	public void setAdministrationSqlPass(String administrationSqlPass) {
		this.administrationSqlPass = administrationSqlPass;
	}

	public String getAdministrationSqlPort() {
		return administrationSqlPort;
	}

	public void setAdministrationSqlPort(String administrationSqlPort) {
		this.administrationSqlPort = administrationSqlPort;
	}

	/**
	 * Returns the live final list, not a copy, so changes made by the caller alter this
	 * configuration.
	 */
	public ArrayList<CollectorConfiguration> getCollectors() {
		return this.collectors;
	}

	public ArrayList<ProxyConfiguration> getProxies() {
		return this.proxies;
	}

	public ArrayList<LinkColorRangeModel> getLinkColors() {
		return this.linkColors;
	}

	public int getBackupPeriod() {
		return backupPeriod;
	}

	public void setBackupPeriod(int backupPeriod) {
		this.backupPeriod = backupPeriod;
	}

	public boolean isBackupTimer() {
		return backupTimer;
	}

	public void setBackupTimer(boolean backupTimer) {
		this.backupTimer = backupTimer;
	}

	public int getBackupDelay() {
		return backupDelay;
	}

	public void setBackupDelay(int backupDelay) {
		this.backupDelay = backupDelay;
	}

	public boolean isiOSPelsatorMigration() {
		return iOSPelsatorMigration;
	}

	public void setiOSPelsatorMigration(boolean iOSPelsatorMigration) {
		this.iOSPelsatorMigration = iOSPelsatorMigration;
	}

	public String getSqlDatabase() {
		return sqlDatabase;
	}

	public void setSqlDatabase(String sqlDatabase) {
		this.sqlDatabase = sqlDatabase;
	}

	public String getAdministrationSqlDatabase() {
		return administrationSqlDatabase;
	}

	public void setAdministrationSqlDatabase(String administrationSqlDatabase) {
		this.administrationSqlDatabase = administrationSqlDatabase;
	}

	/**
	 * May return null if setMode(null) was called or the field was absent on deserialization and
	 * check() has not run since.
	 */
	public SERVERMODE getMode() {
		return mode;
	}

	public void setMode(SERVERMODE mode) {
		this.mode = mode;
	}

	public String getImageCachePath() {
		return imageCachePath;
	}

	public void setImageCachePath(String imageCachePath) {
		this.imageCachePath = imageCachePath;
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
