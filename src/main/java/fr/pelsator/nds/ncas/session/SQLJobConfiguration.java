package fr.pelsator.nds.ncas.session;

/**
 * Generic collector running one SQL query on a MySQL database; the result is published as the
 * service of the same name on host hostname, in group hostgroupname.
 */
public class SQLJobConfiguration extends AbstractGenericCollectorConfiguration {

	private static final long serialVersionUID = 1L;

	private String address = "127.0.0.1";
	private int port = 3306;
	private String database = "";
	private String user = "";
	private String password = "";
	private String sqlQuery = "";
	private String hostname = "";
	private String hostgroupname = "";

	public SQLJobConfiguration() {
		setType(GCOLLECTORJOBTYPE.SQLQuesryJob);
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getDatabase() {
		return database;
	}

	public void setDatabase(String database) {
		this.database = database;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getSqlQuery() {
		return sqlQuery;
	}

	public void setSqlQuery(String sqlQuery) {
		this.sqlQuery = sqlQuery;
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public String getHostgroupname() {
		return hostgroupname;
	}

	public void setHostgroupname(String hostgroupname) {
		this.hostgroupname = hostgroupname;
	}
}
