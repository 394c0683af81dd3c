/*
 * Serializable status of one collector: a connection flag, name, uuid, free-form info and a
 * collector type taken from another package's model. Unlike the client status it has no XML
 * binding annotations. A new instance is disconnected and of type UNKNOWN, with an empty name and
 * uuid and null infos.
 */
package fr.pelsator.nds.lib.player.models.StatusModels;

import java.io.Serializable;

import fr.pelsator.nds.lib.ncas.models.CollectorStatusModel.CollectorType;

public class CollectorStatusModel implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private boolean connected = false;
	private String name = "";	
	private String uuid = "";	
	private String infos = null;
	private CollectorType type = CollectorType.UNKNOWN ;
		
	public CollectorStatusModel() {
		
	}
	
	/**
	 * Only identity is set here; connection, info and type keep their defaults.
	 */
	public CollectorStatusModel(String uuid, String name) {
		this.setUuid(uuid);
		this.setName(name);
	}
	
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

	public CollectorType getType() {
		return type;
	}

	public void setType(CollectorType type) {
		this.type = type;
	}
	
}
