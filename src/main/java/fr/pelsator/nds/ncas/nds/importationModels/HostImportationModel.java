package fr.pelsator.nds.ncas.nds.importationModels;

import java.util.HashMap;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * 
 * Host importation model definition
 *
 */
public class HostImportationModel {


	/**
	 * ID, name, description, address, community, version and notification are null until their
	 * setters run.
	 */
	private String ID; 
	/**
	 * -1 marks a host that has no database ID yet. setDbID replaces it.
	 */
	private int dbID = -1;
	private String name;
	private String description;
	private String address;
	private String community;
	private String version;
	private String notification;
	
	
	// v3 informations
	private String authprotocol = "AuthMD5";
	/**
	 * These SNMPv3 defaults apply when none are imported: MD5 authentication and AES-128 privacy.
	 * Both passphrases start as empty strings.
	 */
	private String privprotocol = "PrivAES128";
	private String authpassphrase = "";
	private String privpassphrase = "";
	
	/**
	 * Import status
	 */
	protected boolean importStatus = false;
	/**
	 * Import message
	 */
	protected String importMessage = "";
	
	/*
	 *  Services definition
	 */
	private final HashMap<String, ServiceImportationModel> services = new HashMap<String, ServiceImportationModel>();
		
	/**
	 * Get services definition
	 * @return not null map of services
	 */
	public HashMap<String, ServiceImportationModel> getServices()
	{
		// This is the live map, not a copy, so callers add and remove this host's services through
		// it. Putting a key that already exists replaces the earlier service.
		return services;
	}

	/**
	 * Host already exists in database
	 */
	private boolean alreadyExistInDb = false;
	
	/**
	 * Get host id
	 * @return not null id
	 */
	public String getID() {
		return ID;
	}

	/**
	 * Set ID
	 * @param iD not null ID
	 */
	public void setID(String iD) {
		ID = iD;
	}

	/**
	 * Get host name
	 * @return not null name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Get host description
	 * @return not null description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Set host name
	 * @param name name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Set host description
	 * @param description description
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Get address
	 * @return not null address
	 */
	public String getAddress() {
		return address;
	}

	/**
	 * Set address
	 * @param address address
	 */
	public void setAddress(String address) {
		this.address = address;
	}
	
	/**
	 * Get services in alphabetical order
	 * @return not null sorted set of services ID
	 */
	public SortedSet<String> getSortedServiceKeySet()
	{		
		// Each call builds a fresh TreeSet in natural, case-sensitive String order, so "Z" sorts
		// before "a". Later changes to the map do not appear in it. Removing keys from it leaves
		// the map untouched.
		SortedSet<String> keys = new TreeSet<String>(this.getServices().keySet());
		return keys;	
	}
	
	/**
	 * Get community
	 * @return not null community
	 */
	public String getCommunity() {
		return community;
	}
	
	/**
	 * Get version
	 * @return not null version
	 */
	public String getVersion() {
		return version;
	}
	
	/**
	 * Set community
	 * @param community community
	 */
	public void setCommunity(String community) {
		this.community = community;
	}
	
	/**
	 * Set version
	 * @param version version
	 */
	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * Is host already exists in database
	 * @return boolean not null
	 */
	public boolean isAlreadyExistInDb() {
		return alreadyExistInDb;
	}

	/**
	 * Set host already exists in database
	 * @param alreadyExistInDb boolean
	 */
	public void setAlreadyExistInDb(boolean alreadyExistInDb) {
		this.alreadyExistInDb = alreadyExistInDb;
	}

	/**
	 * Get database host ID
	 * @return not null int
	 */
	public int getDbID() {
		return dbID;
	}

	/**
	 * Set database host ID
	 * @param dbID int to set
	 */
	public void setDbID(int dbID) {
		this.dbID = dbID;
	}

	/**
	 * Get notification
	 * @return not null String
	 */
	public String getNotification() {
		return notification;
	}
	
	/**
	 * Set notification
	 * @param notification String to set
	 */
	public void setNotification(String notification) {
		this.notification = notification;
	}

	/**
	 * Has the host been imported
	 * @return the importStatus
	 */
	public boolean isImportStatus() {
		return importStatus;
	}

	/**
	 * Get import message
	 * @return the importMessage not null
	 */
	public String getImportMessage() {
		return importMessage;
	}

	/**
	 * Set import status
	 * @param importStatus the importStatus to set
	 */
	public void setImportStatus(boolean importStatus) {
		this.importStatus = importStatus;
	}

	/**
	 * Set import message
	 * @param importMessage the importMessage to set
	 */
	public void setImportMessage(String importMessage) {
		this.importMessage = importMessage;
	}

	/**
	 * @return the authprotocol
	 */
	public String getAuthprotocol() {
		return authprotocol;
	}

	/**
	 * @param authprotocol the authprotocol to set
	 */
	public void setAuthprotocol(String authprotocol) {
		this.authprotocol = authprotocol;
	}

	/**
	 * @return the privprotocol
	 */
	public String getPrivprotocol() {
		return privprotocol;
	}

	/**
	 * @param privprotocol the privprotocol to set
	 */
	public void setPrivprotocol(String privprotocol) {
		this.privprotocol = privprotocol;
	}

	/**
	 * @return the authpassphrase
	 */
	public String getAuthpassphrase() {
		return authpassphrase;
	}

	/**
	 * @param authpassphrase the authpassphrase to set
	 */
	public void setAuthpassphrase(String authpassphrase) {
		this.authpassphrase = authpassphrase;
	}

	/**
	 * @return the privpassphrase
	 */
	public String getPrivpassphrase() {
		return privpassphrase;
	}

	/**
	 * @param privpassphrase the privpassphrase to set
	 */
	public void setPrivpassphrase(String privpassphrase) {
		this.privpassphrase = privpassphrase;
	}
}
