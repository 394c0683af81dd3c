/*
 * Holds a collector's status: a connection flag, name, uuid, free-text infos and a type taken from
 * another class with the same simple name. The only constructor sets uuid and name through the
 * setters. The other fields keep their defaults until set: disconnected, null infos and UNKNOWN
 * type.
 */
package fr.pelsator.nds.nvs.Models.StatusModels;

import java.io.Serializable;

public class CollectorStatusModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean connected = false;

	private String name = "";

	private String uuid = "";

	private String infos = null;

	/**
	 * Fully qualified because this class has the same simple name as the class that declares
	 * CollectorType.
	 */
	private fr.pelsator.nds.lib.ncas.models.CollectorStatusModel.CollectorType type = fr.pelsator.nds.lib.ncas.models.CollectorStatusModel.CollectorType.UNKNOWN;

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getInfos() {
		return infos;
	}

	public void setInfos(String infos) {
		this.infos = infos;
	}

	public fr.pelsator.nds.lib.ncas.models.CollectorStatusModel.CollectorType getType() {
		return type;
	}

	public void setType(fr.pelsator.nds.lib.ncas.models.CollectorStatusModel.CollectorType type) {
		this.type = type;
	}

	public CollectorStatusModel(String uuid,
			String name) {
		this.setUuid(uuid);
		this.setName(name);
	}
}
