package fr.pelsator.nds.nvs.Data;

import java.io.Serializable;

/**
 * One reverse proxy of the server configuration (stored with it by XStream): the server dials it
 * and serves the players that reach the server through it.
 */
public class ProxyConfiguration implements Serializable {

	private static final long serialVersionUID = 1L;

	private String address = "127.0.0.1";
	private int port = 0;
	private String keyStorePath = "";
	private String keyStorePass = "";
	private String keyPass = "";

	public String getAddress() {
		return address;
	}

	public int getPort() {
		return port;
	}

	public String getKeyStorePath() {
		return keyStorePath;
	}

	public String getKeyStorePass() {
		return keyStorePass;
	}

	public String getKeyPass() {
		return keyPass;
	}
}
