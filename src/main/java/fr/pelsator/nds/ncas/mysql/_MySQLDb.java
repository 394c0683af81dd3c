package fr.pelsator.nds.ncas.mysql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the database access classes: holds the address of one MySQL/MariaDB database and opens
 * connections to it. Each getConnection() gives a new connection that the caller closes.
 */
public class _MySQLDb {

	private static final Logger _log = LoggerFactory.getLogger(_MySQLDb.class);

	private final String url;
	private final Properties properties = new Properties();

	/**
	 * @param sUrl database address as "//host:port/database"
	 * @param sUser user name
	 * @param sPwd password
	 * @param autoReconnect let the driver reconnect a dropped connection
	 */
	public _MySQLDb(String sUrl, String sUser, String sPwd, boolean autoReconnect) {
		url = "jdbc:mariadb:" + sUrl;
		properties.setProperty("user", sUser == null ? "" : sUser);
		properties.setProperty("password", sPwd == null ? "" : sPwd);
		properties.setProperty("autoReconnect", Boolean.toString(autoReconnect));
	}

	public Connection getConnection() throws SQLException {
		return DriverManager.getConnection(url, properties);
	}

	public static void fermetureSilencieuse(ResultSet resultSet) {
		if (resultSet != null) {
			try {
				resultSet.close();
			} catch (SQLException e) {
				_log.warn("Close result set", e);
			}
		}
	}

	public static void fermetureSilencieuse(Connection connection) {
		if (connection != null) {
			try {
				connection.close();
			} catch (SQLException e) {
				_log.warn("Close connection", e);
			}
		}
	}

	public static void fermeturesSilencieuses(ResultSet resultSet, PreparedStatement statement, Connection connection) {
		fermetureSilencieuse(resultSet);
		if (statement != null) {
			try {
				statement.close();
			} catch (SQLException e) {
				_log.warn("Close statement", e);
			}
		}
		fermetureSilencieuse(connection);
	}
}
