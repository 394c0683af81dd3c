/*
 * Carries a client's status, bound to XML through JAXB and also Serializable. Fields start at
 * fixed defaults: disconnected, empty name and server strings, UNKNOWN type, an empty parameter
 * map and anonymization on. The public constructor sets only the uuid, while JAXB uses the private
 * one and fills fields straight from the document.
 */
package fr.pelsator.nds.nvs.Models.StatusModels;

import java.io.Serializable;
import java.util.HashMap;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * FIELD access makes JAXB bind the private fields directly, so the setters are not called during
 * unmarshalling, and each element name equals its field name.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ClientStatusModel implements Serializable {

	private static final long serialVersionUID = 1L;

	public static enum ClientType {
		UNKNOWN,
		NAS,
		NHDS,
		iNHDS,
		aNHDS
	}

	@XmlElement(name = "connected")
	private boolean connected = false;

	@XmlElement(name = "name")
	private String name = "";

	@XmlElement(name = "uuid")
	private String uuid = "";

	/**
	 * Unlike the other strings this starts null, and JAXB writes no infos element while it stays
	 * null.
	 */
	@XmlElement(name = "infos")
	private String infos = null;

	@XmlElement(name = "type")
	private ClientType type = ClientType.UNKNOWN;

	@XmlElement(name = "serverUuid")
	private String serverUuid = "";
	@XmlElement(name = "serverName")
	private String serverName = "";

	@XmlElement(name = "anonymizationParameters")
	private HashMap<String, String> anonymizationParameters = new HashMap<String, String>();
	
	@XmlElement(name = "anonymization")
	private boolean anonymization = true;
	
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

	public String getServerUuid() {
		return serverUuid;
	}

	public void setServerUuid(String serverUuid) {
		this.serverUuid = serverUuid;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public ClientType getType() {
		return type;
	}

	public void setType(ClientType type) {
		this.type = type;
	}

	/**
	 * Returns the stored map itself, so changes made by the caller show up in this model.
	 */
	public HashMap<String, String> getAnonymizationParameters() {
		return anonymizationParameters;
	}

	public void setAnonymizationParameters(HashMap<String, String> anonymizationParameters) {
		this.anonymizationParameters = anonymizationParameters;
	}

	public boolean isAnonymization() {
		return anonymization;
	}

	public void setAnonymization(boolean anonymization) {
		this.anonymization = anonymization;
	}

	public ClientStatusModel(String uuid) {
		this.uuid = uuid;
	}

	/**
	 * Used by JAXB when reading a document. Every field keeps its default.
	 */
	private ClientStatusModel() {
	}
}
