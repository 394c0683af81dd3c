package fr.pelsator.nds.ncas.nds.importationModels;

/**
 * 
 * Define information about 32 bits interface monitoring service associated with a NDS host
 *
 */
public class Interface32ServiceImportationModel extends InterfaceServiceImportationModel {

	/**
	 * Constructor
	 * @param ID id
	 * @param snmpversion snmp version 
	 */
	public Interface32ServiceImportationModel(String ID, int snmpversion) {
		// Type is Interface32. Levels and the argument format come from the shared interface base.
		super(serviceType.Interface32, ID, snmpversion);
	}

	/* (non-Javadoc)
	 * @see fr.pelsator.nds.ncas.nds.importationModels.ServiceImportationModel#getNdsCommandName()
	 */
	@Override
	public String getNdsCommandName() {
		switch(this.snmpversion)
		{
		// Version 3 selects the SNMPv3 command. Any other version gives "nds-interface".
		case 3:
			return "nds-snmpv3-interface";
		default:
			return "nds-interface";
		}
	}
}
