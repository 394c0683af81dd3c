package fr.pelsator.nds.ncas.nds.importationModels;

/**
 * 
 * Define information about process monitoring service associated with a NDS host
 * 
 */
public class ProcessServiceImportationModel extends ServiceImportationModel {

	/**
	 * Constructor
	 * 
	 * @param ID id
	 * @param snmpversion snmp version 
	 */
	public ProcessServiceImportationModel(String ID, int snmpversion) {
		// Type is fixed to Process. The snmpversion value only matters when the command name is
		// chosen below.
		super(serviceType.Process, ID, snmpversion);
	}

	/* (non-Javadoc)
	 * @see fr.pelsator.nds.ncas.nds.importationModels.ServiceImportationModel#getWarningLevel()
	 */
	@Override
	public String getWarningLevel() {
		// Levels here are Strings, so no conversion is needed. If never set, the empty default is
		// returned.
		return (String)warningLevel;
	}

	/* (non-Javadoc)
	 * @see fr.pelsator.nds.ncas.nds.importationModels.ServiceImportationModel#getCriticalLevel()
	 */
	@Override
	public String getCriticalLevel() {
		return (String)criticalLevel;
	}

	/**
	 * Set warning level
	 * @param warningLevel warning
	 */
	public void setWarningLevel(String warningLevel) {
		this.warningLevel = warningLevel;
	}

	/**
	 * Set critical level
	 * @param criticalLevel critical
	 */
	public void setCriticalLevel(String criticalLevel) {
		this.criticalLevel = criticalLevel;
	}

	/**
	 * Set process name
	 * @param processName process name
	 */
	public void setProcessName(String processName) {
		// The latest name goes to index 0, and earlier names shift down.
		this.arguments.add(0,processName);
	}

	/* (non-Javadoc)
	 * @see fr.pelsator.nds.ncas.nds.importationModels.ServiceImportationModel#getNagiosArgumentsFormat()
	 */
	@Override
	public String getNagiosArgumentsFormat() {
		StringBuffer sb = new StringBuffer();
		// Only the process name is sent. Call setProcessName first, or get(0) throws. Name "cron"
		// gives "!cron".
		sb.append("!").append(this.arguments.get(0));
		return sb.toString();
	}

	/* (non-Javadoc)
	 * @see fr.pelsator.nds.ncas.nds.importationModels.ServiceImportationModel#getNdsCommandName()
	 */
	@Override
	public String getNdsCommandName() {
		switch(this.snmpversion)
		{
		// Version 3 selects the SNMPv3 command. Any other version gives "nds-process".
		case 3:
			return "nds-snmpv3-process";
		default:
			return "nds-process";
		}
	}
}
