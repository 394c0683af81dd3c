package fr.pelsator.nds.nvs.Data;

import fr.pelsator.nds.lib.ncas.models.CollectorStatusModel.CollectorType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One collector of the server configuration (stored with it by XStream). The secondary collectors
 * are tried in turn when the main one fails.
 */
public class CollectorConfiguration implements Serializable {

	private static final long serialVersionUID = 1L;

	public String name = "";
	public CollectorType type = CollectorType.UNKNOWN;
	public String address = "127.0.0.1";
	public int port = 0;
	public String keyStorePath = "";
	public String keyStorePass = "";
	public String keyPass = "";
	public List<CollectorConfiguration> sec_collectors = new ArrayList<CollectorConfiguration>();
}
