package fr.pelsator.nds.ncas.nds.importationModels;

/**
 * 
 * Define information about interface monitoring service associated with a NDS host
 * 
 */
public abstract class InterfaceServiceImportationModel extends ServiceImportationModel {

	
	/**
	 * Constructor
	 * @param type type
	 * @param ID id
	 * @param snmpversion snmp version 
	 */
	public InterfaceServiceImportationModel(serviceType type, String ID, int snmpversion) {
		// Subclasses fix the type and supply the command name. Levels and arguments are handled
		// here.
		super(type, ID, snmpversion);
	}

	/* (non-Javadoc)
	 * @see fr.pelsator.nds.ncas.nds.importationModels.ServiceImportationModel#getWarningLevel()
	 */
	@Override
	public String getWarningLevel() {
		// Call setWarningLevel first. The field starts as an empty String, so the Integer cast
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
	 * @param warningLevel warning
	 */
	public void setWarningLevel(int warningLevel) {
		this.warningLevel = warningLevel;
	}

	/**
	 * Set critical level
	 * @param criticalLevel critical
	 */
	public void setCriticalLevel(int criticalLevel) {
		this.criticalLevel = criticalLevel;
	}
	
	/**
	 * Set interface name
	 * @param interfaceName interface name
	 */
	public void setInterfaceName(String interfaceName)
	{
		// Adding at index 0 puts the latest name first. Earlier names shift down and are not sent.
		this.arguments.add(0, interfaceName);
	}

	/* (non-Javadoc)
	 * @see fr.pelsator.nds.ncas.nds.importationModels.ServiceImportationModel#getNagiosArgumentsFormat()
	 */
	@Override
	public String getNagiosArgumentsFormat() {
		StringBuffer sb = new StringBuffer();
		// Call setInterfaceName first, or get(0) throws. Interface "eth0" with levels 70 and 90
		// gives "!eth0!70!90".
		sb.append("!").append(this.arguments.get(0));
		sb.append("!").append(this.warningLevel);
		sb.append("!").append(this.criticalLevel);
		return sb.toString();
	}

	
}
