package fr.fenvavio.com.snmp.models;

/**
 * One entry of HOST-RESOURCES-MIB hrStorageTable. Size and used are in bytes.
 */
public class SnmpStorageModel {
	/**
	 * hrStorageTypes, in the order of their OID .1.3.6.1.2.1.25.2.1.n (n = ordinal + 1).
	 */
	public enum hrType {
		other, ram, virtualMemory, fixedDisk, removableDisk, floppyDisk, compactDisc, ramDisk, flashMemory, networkDisk
	}

	private int hrStorageIndex;
	private String desc = "";
	private hrType type = hrType.other;
	public long size;
	public long used;

	public SnmpStorageModel(int hrStorageIndex, String desc, hrType type, long size, long used) {
		this.hrStorageIndex = hrStorageIndex;
		this.desc = desc;
		this.type = type;
		this.size = size;
		this.used = used;
	}

	public int getHrStorageIndex() {
		return hrStorageIndex;
	}

	public String getDesc() {
		return desc;
	}

	public hrType getType() {
		return type;
	}

	public long getSize() {
		return size;
	}
}
