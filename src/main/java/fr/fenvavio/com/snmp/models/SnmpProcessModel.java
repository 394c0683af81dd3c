package fr.fenvavio.com.snmp.models;

/**
 * One running program of HOST-RESOURCES-MIB hrSWRunTable.
 */
public class SnmpProcessModel {
	private int hrSWRunIndex;
	private String name = "";

	public SnmpProcessModel(int hrSWRunIndex, String name) {
		this.hrSWRunIndex = hrSWRunIndex;
		this.name = name;
	}

	public int getHrSWRunIndex() {
		return hrSWRunIndex;
	}

	public String getName() {
		return name;
	}
}
