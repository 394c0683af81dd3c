/*
 * Holds one process-wide store of Centreon settings, collector models and acknowledge/downtime
 * caches, kept behind a lazily created singleton that can be swapped with setInstance. Only
 * configuration, collectorUpdateTime and collectorLastUpdate are written by XStream; every other
 * field is marked omitted and must be rebuilt. initialize() fills in missing models and
 * configuration maps, clears both caches, then probes the Centreon database, the storage database
 * and CLAPI in turn, setting one flag per probe that succeeds. Callers read those flags and the
 * shared models and caches through the accessors.
 */
package fr.pelsator.nds.ncas.session;

import com.thoughtworks.xstream.annotations.XStreamOmitField;

import fr.fenvavio.com.centreon.CentreonCLAPI;
import fr.pelsator.nds.lib.ncas.models.AcknowledgeModel;
import fr.pelsator.nds.lib.ncas.models.CollectorModel;
import fr.pelsator.nds.lib.ncas.models.DowntimeModel;
import fr.pelsator.nds.ncas.mysql.DbCentreon;
import fr.pelsator.nds.ncas.mysql.DbCentreonStorage;
import fr.pelsator.nds.ncas.nds.importationModels.HostImportationModel;

import java.sql.Connection;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SharedMemory {
	
	private static final Logger _log = LoggerFactory.getLogger(SharedMemory.class);
	
	/**
	 * Shared instance; stays null until the first getInstance or setInstance call.
	 */
	private static SharedMemory instance;
	
	/**
	 * Replaces the shared instance outright, so later getInstance calls return sm and the previous
	 * object is no longer reachable from here.
	 */
	public static void setInstance(SharedMemory sm)
	{
		instance = sm;
	}
	
	public static SharedMemory getInstance()
	{
		// The null check and assignment are not synchronized, so two threads making the first call
		// together can each create an instance, and one of them is lost.
		if (instance == null)
			instance = new SharedMemory();
		return instance;
	}
	
	@XStreamOmitField
	private HashMap<String, AcknowledgeModel> cachedAcknowledgedUuids = new HashMap<String, AcknowledgeModel>();
	
	@XStreamOmitField
	private HashMap<String, DowntimeModel> cachedDowntimeUuids = new HashMap<String, DowntimeModel>();

	/**
	 * Persisted by XStream, unlike the omitted fields, so a restored instance keeps its saved
	 * settings.
	 */
	private ConfigurationModel configuration = new ConfigurationModel();
	
	@XStreamOmitField
	private HashMap<String, HostImportationModel> centreonImportationMap;

	@XStreamOmitField
	private boolean mysqlCentreonInitialized = false;
	
	@XStreamOmitField
	private boolean mysqlCentstorageInitialized = false;
	
	@XStreamOmitField
	private boolean clapiInitialized = false;

	@XStreamOmitField
	private CollectorModel model = null;
	
	@XStreamOmitField
	private CollectorModel genericCollectorModel = null;
	
	@XStreamOmitField
	private boolean collectorStatus = true;
	/**
	 * Both timestamps below are persisted. collectorLastUpdate starts at construction time, and a
	 * restored instance carries the stored value instead.
	 */
	private long collectorUpdateTime = 0;
	private long collectorLastUpdate = System.currentTimeMillis();
	    
	public SharedMemory()
	{
		
	}
	
	/**
	 * Called by XStream after reading; field initializers of omitted fields do not run then.
	 */
	private Object readResolve()
	{
		// Without this, a restored instance would report a collector status of false, the boolean
		// default. The caches and models are also null after reading until initialize() runs.
		collectorStatus = true;
		return this;
	}
	
	public void initialize()
	{
		// Configuration
		if (configuration == null)
			configuration = new ConfigurationModel();
		
		// model setup
		if (model == null)
			model = new CollectorModel(configuration.getCollectorPrefix());
		
		// Both models are kept if already set, so calling initialize again does not discard a
		// loaded model.
		if (genericCollectorModel == null)
			genericCollectorModel = new CollectorModel(configuration.getCollectorPrefix());

		if (configuration.getReportings() == null)
			configuration.setReportings(new HashMap<>());
		
		if (configuration.getGenericCollectors() == null)
			configuration.setGenericCollectors(new HashMap<>());
	
		if (configuration.getiTopSyncCron() == null)
			configuration.setiTopSyncCron(new HashMap<>());
	
		// The caches are always replaced, so each initialize call empties them.
		cachedAcknowledgedUuids = new HashMap<String, AcknowledgeModel>();
		cachedDowntimeUuids = new HashMap<String, DowntimeModel>();
		
		// MySQL
		_log.info("* INIT DB Connections *");
		try
		{
			// The URL is built as "//" + address + ":" + port + "/" + database; for example, host
			// db, port 3306 and database centreon give "//db:3306/centreon".
			DbCentreon.initialize("//" + configuration.getCentreon_address() + ":" + configuration.getCentreon_port() + "/" + configuration.getCentreon_database(), configuration.getCentreon_user(), configuration.getCentreon_password(), false);
			_log.info("* Test db connection  //" + configuration.getCentreon_address() + ":" + configuration.getCentreon_port() + "/" + configuration.getCentreon_database());
			Connection c = DbCentreon.getInstance().getConnection();
			_log.info("* Test db close connection  ");
			// Opening and closing one connection is the probe. The flag is set only if both steps
			// complete without an exception.
			DbCentreon.fermetureSilencieuse(c);
			_log.info("* Test done ");
			setMysqlCentreonInitialized(true);
		}
		catch (Exception e)
		{
			// A failure is only reported to stderr. The flag keeps its current value and
			// initialization goes on to the storage database and CLAPI.
			System.err.println("Unable to connect to Centreon database. " + e.getMessage());
			e.printStackTrace();
			System.err.println("//" + configuration.getCentreon_address() + ":" + configuration.getCentreon_port() + "/" + configuration.getCentreon_database());
		}

		try
		{
			DbCentreonStorage.initialize("//" + configuration.getCentstorage_address() + ":" + configuration.getCentstorage_port() + "/" + configuration.getCentstorage_database(), configuration.getCentstorage_user(), configuration.getCentstorage_password(), false);
			_log.info("* Test db connection  //" + configuration.getCentstorage_address() + ":" + configuration.getCentstorage_port() + "/" + configuration.getCentstorage_database());
			Connection c =  DbCentreonStorage.getInstance().getConnection();
			_log.info("* Test db close connection  ");
			DbCentreonStorage.fermetureSilencieuse(c);
			_log.info("* Test done ");
			setMysqlCentstorageInitialized(true);
		}
		catch (Exception e)
		{
			System.err.println("Unable to connect to Centreon Storage (Status) database. " + e.getMessage());
			e.printStackTrace();
		}
		_log.info("* INIT DB Done *");

		
		// CLAPI
		_log.info("* INIT CALPI *");
		try
		{
			// The password is replaced by asterisks in the log; user and binary path are logged in
			// clear.
			_log.info("CLAPI Test " + configuration.getClapi_binPath() + " -> " + configuration.getClapi_user() + " : " + "****");
			CentreonCLAPI cclapi = new CentreonCLAPI(configuration.getClapi_binPath(), configuration.getClapi_user(), configuration.getClapi_password(), configuration.isClapi_useSHA1());
			_log.info("* Test getPollerList ");
			// Listing pollers is the CLAPI probe; any exception skips setting clapiInitialized.
			cclapi.getPollerList();
			_log.info("* Test done ");
			setClapiInitialized(true);
		}
		catch (Exception e)
		{
			System.err.println("Unable to connect to Centreon CLAPI. " + e.getMessage());
			e.printStackTrace();
		}

		_log.info("* INIT CALPI Done *");
	}

	public HashMap<String, HostImportationModel> getCentreonImportationMap() {
		return centreonImportationMap;
	}


	public void setCentreonImportationMap(HashMap<String, HostImportationModel> centreonImportationMap) {
		this.centreonImportationMap = centreonImportationMap;
	}

	public boolean isMysqlCentreonInitialized() {
		return mysqlCentreonInitialized;
	}

	public boolean isMysqlCentstorageInitialized() {
		return mysqlCentstorageInitialized;
	}

	public void setMysqlCentreonInitialized(boolean mysqlCentreonInitialized) {
		this.mysqlCentreonInitialized = mysqlCentreonInitialized;
	}

	public void setMysqlCentstorageInitialized(boolean mysqlCentstorageInitialized) {
		this.mysqlCentstorageInitialized = mysqlCentstorageInitialized;
	}

	public ConfigurationModel getConfiguration() {
		return configuration;
	}
	
	public void setConfiguration(ConfigurationModel configuration) {
		this.configuration = configuration;
	}

	public boolean isClapiInitialized() {
		return clapiInitialized;
	}

	public void setClapiInitialized(boolean clapiInitialized) {
		this.clapiInitialized = clapiInitialized;
	}

	/**
	 * Synchronized with getModel, so a reader sees either the old or the new model. The old
	 * reference is dropped and a collection requested before the new one is stored; System.gc() is
	 * only a hint to the JVM.
	 */
	public synchronized void setModel(CollectorModel model) {
		this.model = null;
		System.gc();
		this.model = model;
	}

	public synchronized CollectorModel getModel() {
		return model;
	}

	public boolean getCollectorStatus() {
		return collectorStatus;
	}

	public void setCollectorStatus(boolean collectorStatus) {
		this.collectorStatus = collectorStatus;
	}

	public long getCollectorUpdateTime() {
		return collectorUpdateTime;
	}

	public void setCollectorUpdateTime(long collectorUpdateTime) {
		this.collectorUpdateTime = collectorUpdateTime;
	}

	public long getCollectorLastUpdate() {
		return collectorLastUpdate;
	}

	public void setCollectorLastUpdate(long collectorLastUpdate) {
		this.collectorLastUpdate = collectorLastUpdate;
	}

	public CollectorModel getGenericCollectorModel() {
		return genericCollectorModel;
	}

	/**
	 * Returns the live map, so callers that change it change the shared cache until the next
	 * initialize call.
	 */
	public HashMap<String, AcknowledgeModel> getCachedAcknowledgedUuids() {
		return cachedAcknowledgedUuids;
	}

	public HashMap<String, DowntimeModel> getCachedDowntimeUuids() {
		return cachedDowntimeUuids;
	}
}
