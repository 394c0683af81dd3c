package fr.pelsator.nds.ncas.nds.importationModels;

/**
 * 
 * Define information about 64 bits interface monitoring service associated with a NDS host
 *
 */
public class Interface64ServiceImportationModel extends InterfaceServiceImportationModel {

	/**
	 * Constructor
	 * @param ID id
	 * @param snmpversion snmp version
	 */
	public Interface64ServiceImportationModel(String ID, int snmpversion) {
		// Type is Interface64. It shares levels and the argument format with the 32-bit variant.
		super(serviceType.Interface64, ID, snmpversion);
	}

	/* (non-Javadoc)
	 * @see fr.pelsator.nds.ncas.nds.importationModels.ServiceImportationModel#getNdsCommandName()
	 */
	@Override
	public String getNdsCommandName() {
		switch(this.snmpversion)
		{
		// Version 3 selects the SNMPv3 "-giga" command. Any other version gives
		// "nds-interface-giga".
		case 3:
			return "nds-snmpv3-interface-giga";
		default:
			return "nds-interface-giga";
		}
	}
}
