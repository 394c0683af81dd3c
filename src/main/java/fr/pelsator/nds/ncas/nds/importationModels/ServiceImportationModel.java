package fr.pelsator.nds.ncas.nds.importationModels;

import java.util.ArrayList;
import java.util.List;

/** 
 * 
 * Define basic attributes and methods for a service
 *
 */
public abstract class ServiceImportationModel {

	/**
	 * All possible service types
	 */
	public enum serviceType {	Ping, Interface32, Interface64,Stockage, Routage, CPU, Memory, Process, Generic};

	/**
	 * Service type
	 */
	protected serviceType type;
	/**
	 * Service ID
	 */
	protected String ID = "";

	// Service information

	/**
	 * Service name
	 */
	protected String name = "";

	/**
	 * Service description
	 */
	protected String description = "";

	/**
	 * Arguments list
	 */
	protected final List<String> arguments = new ArrayList<String>();

	/**
	 * Service warning level unit
	 */
	protected String levelUnit = "";

	/**
	 * Service warning level
	 */
	protected Object warningLevel = "";

	/**
	 * Service critical level
	 */
	protected Object criticalLevel = "";
	
	/**
	 * htmlChecked value
	 */
	protected String htmlChecked = "";
	
	/**
	 * notification value
	 */
	protected String notification = "";

	/**
	 * snmp version
	 */
	protected int snmpversion = 2;
	
	/**
	 * Service information
	 */
	protected String info ="";
	
	/**
	 * Optional criteria to match a specific IP address to a specific interface
	 */
	protected String criteriaInterfaceToExistingIp = "";
	
	/**
	 * Import status
	 */
	protected boolean importStatus = false;
	/**
	 * Import message
	 */
	protected String importMessage = "";

	/**
	 * Service already exists in DB
	 */
	protected boolean alreadyExistInDb = false;
	
	/**
	 * Get warning level
	 * @return warning level
	 */
	public abstract String getWarningLevel();

	/**
	 * Get critical level
	 * @return critical level
	 */
	public abstract String getCriticalLevel();

	/**
	 * Constructor
	 * @param type type
	 * @param ID ID
	 * @param snmpversion snmp version
	 */
	public ServiceImportationModel(serviceType type, String ID, int snmpversion) {
		// Only type, ID and snmpversion are stored here. Every other field keeps its
		// initial value until its setter runs.
		this.type = type;
		this.ID = ID;
		// Subclasses use this only to pick a command name. Version 3 selects an SNMPv3 variant,
		// and any other value selects the plain one.
		this.snmpversion = snmpversion;
	}

	/**
	 * Get arguments formatted for the Nagios command line
	 * @return arguments, each one prefixed by "!"
	 */
	public abstract String getNagiosArgumentsFormat();

	/**
	 * Get NDS command corresponding
	 * @return the NDS command name 
	 */
	public abstract String getNdsCommandName(); 

	/**
	 * Get service type
	 * @return service type
	 */
	public serviceType getType()
	{
		// The type is set only by the constructor, since no setter exists.
		return this.type; 
	}

	/**
	 * Get service name
	 * @return not null service name
	 */
	public String getName() {
		// The string fields start empty, so these getters return null only if a setter was passed
		// null.
		return name;
	}
	/**
	 * Get service description
	 * @return not null description
	 */
	public String getDescription() {
		return description;
	}
	/**
	 * Set service name
	 * @param name name
	 */
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * Set service description
	 * @param description description
	 */
	public void setDescription(String description) {
		this.description = description;
	}
	/**
	 * Get level unit
	 * @return not null level unit
	 */
	public String getLevelUnit() {
		return levelUnit;
	}
	/**
	 * Set level unit
	 * @param levelUnit levelUnit
	 */
	public void setLevelUnit(String levelUnit) {
		this.levelUnit = levelUnit;
	}
	/**
	 * Has service been imported
	 * @return true if imported
	 */
	public boolean isImportStatus() {
		// This starts false. Nothing in this class changes it except setImportStatus.
		return importStatus;
	}
	/**
	 * Set import status
	 * @param importStatus importStatus
	 */
	public void setImportStatus(boolean importStatus) {
		this.importStatus = importStatus;
	}
	/**
	 * Get import message
	 * @return not null mssg of status during import process
	 */
	public String getImportMessage() {
		return importMessage;
	}
	/**
	 * Set import message
	 * @param importMessage message
	 */
	public void setImportMessage(String importMessage) {
		this.importMessage = importMessage;
	}
	/**
	 * Is service already exists in DB
	 * @return true if already exists
	 */
	public boolean isAlreadyExistInDb() {
		// This starts false. The class never sets it to true itself; only callers do, through the
		// setter.
		return alreadyExistInDb;
	}
	/**
	 * Set service already exists in DB
	 * @param alreadyExistInDb true if already exists
	 */
	public void setAlreadyExistInDb(boolean alreadyExistInDb) {
		this.alreadyExistInDb = alreadyExistInDb;
	}
	
	/**
	 * Get service ID
	 * 
	 * @return  the ID not null
	 */
	public String getID() {
		// This returns the ID given to the constructor, or the one last passed to setID.
		return ID;
	}
	
	/**
	 * Set service ID
	 * @param iD ID
	 */
	public void setID(String iD) {
		ID = iD;
	}
	
	/**
	 * Get notification
	 * @return not null notification
	 */
	public String getNotification() {
		return notification;
	}
	
	/**
	 * Set notification
	 * @param notification notification
	 */
	public void setNotification(String notification) {
		this.notification = notification;
	}
	
	/**
	 * Get htmlChecked
	 * @return not null htmlChecked
	 */
	public String getHtmlChecked() {
		return htmlChecked;
	}
	
	/**
	 * Set htmlChecked
	 * @param htmlChecked the htmlChecked value
	 */
	public void setHtmlChecked(String htmlChecked) {
		this.htmlChecked = htmlChecked;
	}
	
	/**
	 * Get info
	 * @return not null info
	 */
	public String getInfo() {
		return info;
	}
	
	/**
	 * Set info
	 * @param info the info value
	 */
	public void setInfo(String info) {
		this.info = info;
	}

	/**
	 * Get criteria for interface matching for a specified address
	 * @return not null criteria
	 */
	public String getCriteriaInterfaceToExistingIp() {
		// This is empty when no matching criterion was given.
		return criteriaInterfaceToExistingIp;
	}

	/**
	 * Set criteria for interface matching for a specified address
	 * @param criteriaInterfaceToExistingIp criteria value
	 */
	public void setCriteriaInterfaceToExistingIp(
			String criteriaInterfaceToExistingIp) {
		this.criteriaInterfaceToExistingIp = criteriaInterfaceToExistingIp;
	}
}
