package fr.pelsator.nds.ncas.nds.importationModels;

/**
 * 
 * Define information about storage monitoring service associated with a NDS host
 *
 */
public class StorageServiceImportationModel extends ServiceImportationModel {

	/**
	 * Constructor
	 * @param ID id
	 * @param snmpversion snmp version
	 */
	public StorageServiceImportationModel(String ID, int snmpversion) {
		// Type is fixed to Stockage. The snmpversion value only matters when the command name is
		// chosen below.
		super(serviceType.Stockage, ID, snmpversion);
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
	 * Set storage path
	 * @param storagePath storage path
	 */
	public void setStoragePath(String storagePath) {
		// Inserting at index 0 shifts earlier paths down, so get(0) below reads the most recent
		// one.
		this.arguments.add(0, storagePath);
	}

	/* (non-Javadoc)
	 * @see fr.pelsator.nds.ncas.nds.importationModels.ServiceImportationModel#getNagiosArgumentsFormat()
	 */
	@Override
	public String getNagiosArgumentsFormat() {
		StringBuffer sb = new StringBuffer();
		// Call setStoragePath first, or get(0) throws. Path "/home" with levels 80 and 90 gives
		// "!/home!80!90".
		sb.append("!").append(this.arguments.get(0));
		sb.append("!").append(this.warningLevel);
		sb.append("!").append(this.criticalLevel);
		return sb.toString();
	}

	/* (non-Javadoc)
	 * @see fr.pelsator.nds.ncas.nds.importationModels.ServiceImportationModel#getNdsCommandName()
	 */
	@Override
	public String getNdsCommandName() {
		switch(this.snmpversion)
		{
		// Only version 3 maps to the SNMPv3 command. Every other value, including the default 2,
		// gives "nds-storage".
		case 3:
			return "nds-snmpv3-storage";
		default:
			return "nds-storage";
		}
	}
}
