/*
 * Holds the status of one client as seen by a server: a connection flag, identity, type, owning
 * server and anonymization settings. It is Java-serializable and also bound to XML through JAXB
 * field access, so each field is written under its annotated element name and the getters play no
 * part in marshalling. A fresh instance reads as disconnected and of unknown type, with empty
 * strings, anonymization on and an empty parameter map.
 */
package fr.pelsator.nds.lib.player.models.StatusModels;

import java.io.Serializable;
import java.util.HashMap;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * With no name given, JAXB derives the root element name from the class name, giving
 * clientStatusModel.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ClientStatusModel implements Serializable {

	/**
	 * Serialized instances read back only while this number and the field layout stay compatible.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * JAXB writes an enum constant as its name, so renaming a constant changes the XML and breaks
	 * reading older documents.
	 */
	public enum ClientType { 
		UNKNOWN, //inconnu
		NAS,
		NHDS,
		iNHDS,
		aNHDS,
		};
	
	@XmlElement(name = "connected")
	private boolean connected = false;	
	@XmlElement(name = "name")
	private String name = "";	
	@XmlElement(name = "uuid")
	private String uuid = "";	
	/**
	 * Unlike the other strings, infos starts as null. JAXB omits the element for a null field, so
	 * it is absent from the XML until it is set.
	 */
	@XmlElement(name = "infos")
	private String infos = null;	
	@XmlElement(name = "type")
	private ClientType type = ClientType.UNKNOWN ;		
	@XmlElement(name = "serverUuid")
	private String serverUuid = "";
	@XmlElement(name = "serverName")
	private String serverName = "";
	/**
	 * The getter returns this same map, not a copy, so edits made by callers change this object.
	 */
	@XmlElement(name = "anonymizationParameters")
	private HashMap<String, String> anonymizationParameters = new HashMap<String, String>();
	@XmlElement(name = "anonymization")
	private boolean anonymization = true;
	
	public ClientStatusModel() {
	}
	
	/**
	 * Only the uuid is set here; every other field keeps its default.
	 */
	public ClientStatusModel(String uuid) {
		this.uuid = uuid;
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

}
