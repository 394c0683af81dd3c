/*
 * Parses one semicolon-separated argument string into the target address, port, SNMP version, OID,
 * community and typed value of an SNMP set action, then exposes each through getters and setters.
 * Any failure while splitting or parsing is rethrown as InvalidActionArgumentFormatException with
 * the raw string as its message.
 */
package fr.pelsator.nds.nvs.Models.ActionsModels;

import fr.pelsator.nds.nvs.Exception.InvalidActionArgumentFormatException;

// Class witch describe a snmp command action (sending a snmp set to another device).

public class ActionRemoteSnmpSetModel extends fr.pelsator.nds.lib.player.models.ActionsModels.ActionModel {

	/**
	 * These defaults never survive construction, because the only constructor either assigns every
	 * field or throws.
	 */
	private String address = "";
	private String community = "";
	private int port = 161;
	private int version = 2;
	private String oid = "";
	private String oidType = "INTEGER";
	private String oidValue = "24";
	
	public ActionRemoteSnmpSetModel(String actionArgs) throws InvalidActionArgumentFormatException {
		super();
		setType(TYPE.REMOTE_SNMPSET);
		
		try {
			// Format : address;port;version;oid;community;oidType=oidValue
			String[] matches = actionArgs.split(";", 6);
			// The limit of 6 keeps extra semicolons inside the last part, e.g.
			// "host;161;2;1.3.6;public;INTEGER=24" gives matches[5] = "INTEGER=24".
			address = matches[0];
			port = Integer.parseInt(matches[1]);
			version = Integer.parseInt(matches[2]);
			oid = matches[3];
			community = matches[4];
			// The limit of 2 splits only at the first "=", so a value may itself contain "=".
			String[] last = matches[5].split("=", 2);
			oidType = last[0];
			oidValue = last[1];
		}
        catch (Exception e) {
        	// Fewer than six parts, a non-numeric port or version, a null string or a missing "="
        	// all end up here.
        	throw new InvalidActionArgumentFormatException(actionArgs);
        }
	}
	
	// Getters & Setters 
	
	public String getAddress() {
		return address;
	}

	public int getPort() {
		return port;
	}

	public String getOid() {
		return oid;
	}

	public String getOidType() {
		return oidType;
	}

	public String getOidValue() {
		return oidValue;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setOid(String oid) {
		this.oid = oid;
	}

	public void setOidType(String oidType) {
		this.oidType = oidType;
	}

	public void setOidValue(String value) {
		this.oidValue = value;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getCommunity() {
		return community;
	}

	public void setCommunity(String community) {
		this.community = community;
	}

}
