package fr.pelsator.nds.ncas.nds.importationModels;

/**
 * 
 * Define information about route monitoring service associated with a NDS host
 * 
 */
public class RouteServiceImportationModel extends ServiceImportationModel {

	/**
	 * Constructor
	 * @param ID ID
	 * @param snmpversion snmp version
	 */
	public RouteServiceImportationModel(String ID, int snmpversion) {
		// Type is fixed to Routage. The snmpversion value is stored, but the command name does not
		// depend on it.
		super(serviceType.Routage, ID, snmpversion);
	}

	/* (non-Javadoc)
	 * @see fr.pelsator.nds.ncas.nds.importationModels.ServiceImportationModel#getWarningLevel()
	 */
	@Override
	public String getWarningLevel() {
		// Call setWarningLevel first. The field starts as an empty String, so this Integer cast
		// fails until an int is stored.
		return Integer.toString((Integer)warningLevel);
	}

	/* (non-Javadoc)
	 * @see fr.pelsator.nds.ncas.nds.importationModels.ServiceImportationModel#getCriticalLevel()
	 */
	@Override
	public String getCriticalLevel() {
		return Integer.toString((Integer)criticalLevel);
	}

	/**
	 * Set warning level
	 * @param warningLevel warning level
	 */
	public void setWarningLevel(int warningLevel) {
		this.warningLevel = warningLevel;
	}

	/**
	 * Set critical level
	 * @param criticalLevel critical level
	 */
	public void setCriticalLevel(int criticalLevel) {
		this.criticalLevel = criticalLevel;
	}

	/* (non-Javadoc)
	 * @see fr.pelsator.nds.ncas.nds.importationModels.ServiceImportationModel#getNagiosArgumentsFormat()
	 */
	@Override
	public String getNagiosArgumentsFormat() {
		StringBuffer sb = new StringBuffer();
		// Nothing is read from the argument list, so only the levels need setting. Levels 1 and 2
		// give "!1!2".
		sb.append("!").append(this.warningLevel);
		sb.append("!").append(this.criticalLevel);
		return sb.toString();
	}
	
	/* (non-Javadoc)
	 * @see fr.pelsator.nds.ncas.nds.importationModels.ServiceImportationModel#getNdsCommandName()
	 */
	@Override
	public String getNdsCommandName() {
		// The same command is returned for every SNMP version.
		return "nds-route";
	}
}
