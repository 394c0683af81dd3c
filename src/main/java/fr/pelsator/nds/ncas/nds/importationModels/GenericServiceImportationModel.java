package fr.pelsator.nds.ncas.nds.importationModels;

/**
 *
 * Define information about generic monitoring service associated with a NDS host
 */
public class GenericServiceImportationModel extends ServiceImportationModel {

    /**
     * Constructor
     *
     * @param ID id
     * @param snmpversion snmp version
     */
    public GenericServiceImportationModel(String ID, int snmpversion) {
        // Type is fixed to Generic. The snmpversion value is stored, but the command name below
        // does not depend on it.
        super(serviceType.Generic, ID, snmpversion);
    }

    /* (non-Javadoc)
     * @see fr.pelsator.nds.ncas.nds.importationModels.ServiceImportationModel#getWarningLevel()
     */
    @Override
    public String getWarningLevel() {
        // Call setWarningLevel first. The field starts as an empty String, so the Integer cast
        // fails until an int is stored.
        return Integer.toString((Integer) warningLevel);
    }

    /* (non-Javadoc)
     * @see fr.pelsator.nds.ncas.nds.importationModels.ServiceImportationModel#getCriticalLevel()
     */
    @Override
    public String getCriticalLevel() {
        return Integer.toString((Integer) criticalLevel);
    }

    /**
     * Set warning level
     *
     * @param warningLevel warning
     */
    public void setWarningLevel(int warningLevel) {
        this.warningLevel = warningLevel;
    }

    /**
     * Set critical level
     *
     * @param criticalLevel critical
     */
    public void setCriticalLevel(int criticalLevel) {
        this.criticalLevel = criticalLevel;
    }

    /**
     * Set storage path
     *
     * @param storagePath storage path
     */
    public void setStoragePath(String storagePath) {
        // Inserting at index 0 shifts any earlier value to index 1. The format below therefore
        // reads the most recent path.
        this.arguments.add(0, storagePath);
    }

    /* (non-Javadoc)
     * @see fr.pelsator.nds.ncas.nds.importationModels.ServiceImportationModel#getNagiosArgumentsFormat()
     */
    @Override
    public String getNagiosArgumentsFormat() {
        StringBuffer sb = new StringBuffer();
        // Call setStoragePath first, or get(0) throws IndexOutOfBoundsException. Path "/var" with
        // levels 80 and 90 gives "!/var!80!90".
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
        // The same command is returned for every SNMP version.
        return "nds-generic";
    }
}
