package fr.fenvavio.sgbd.MySQL;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.mariadb.jdbc.MariaDbPoolDataSource;

/**
 * Connections to one MySQL/MariaDB database, given as "//host[:port]/database". Each
 * getConnection() gives a connection that the caller closes; with a pool, closing it gives it
 * back to the pool. closeConnection() ends the manager (and its pool).
 */
public class MySQLDataSourceManager {

	private final String url;
	private final String user;
	private final String password;
	private MariaDbPoolDataSource pool = null;
	private volatile boolean lastConnectionSuccess = false;
	private volatile boolean closed = false;

	/**
	 * A new connection for each getConnection().
	 */
	public MySQLDataSourceManager(final String url, final String user, final String password) {
		this.url = "jdbc:mariadb:" + url;
		this.user = user;
		this.password = password;
	}

	/**
	 * @param poolSize most connections kept open at once, when pooled
	 * @param pooled connections come from a pool
	 */
	public MySQLDataSourceManager(final String url, final String user, final String password, final int poolSize,
			final boolean pooled) {
		this(url, user, password);
		if (pooled) {
			pool = new MariaDbPoolDataSource();
			try {
				pool.setUser(user);
				pool.setPassword(password);
				pool.setUrl(this.url + (this.url.contains("?") ? "&" : "?") + "maxPoolSize=" + poolSize);
			} catch (final SQLException e) {
				throw new IllegalArgumentException("Invalid database address " + url, e);
			}
		}
	}

	public Connection getConnection() throws SQLException {
		try {
			if (closed) {
				throw new SQLException("Connections to " + url + " are closed");
			}
			final Connection c = pool != null ? pool.getConnection() : DriverManager.getConnection(url, user, password);
			lastConnectionSuccess = true;
			return c;
		} catch (final SQLException e) {
			lastConnectionSuccess = false;
			throw e;
		}
	}

	/**
	 * Whether the last getConnection() succeeded.
	 */
	public boolean isLastConnectionSuccess() {
		return lastConnectionSuccess;
	}

	/**
	 * Closes the pool and its connections; getConnection() fails from then on.
	 */
	public void closeConnection() {
		closed = true;
		if (pool != null) {
			pool.close();
		}
	}
}
