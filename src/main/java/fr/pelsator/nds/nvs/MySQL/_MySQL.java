package fr.pelsator.nds.nvs.MySQL;

import fr.fenvavio.sgbd.MySQL.MySQLDataSourceManager;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the Db* classes: holds the connection manager they take their connections from.
 */
public abstract class _MySQL {

	protected static final Logger _log = LoggerFactory.getLogger(_MySQL.class);

	/** Timeout of each query, in seconds */
	protected static final int _QUERY_TIMEOUT = 30;

	protected MySQLDataSourceManager _sql;

	public _MySQL(MySQLDataSourceManager sqlConnection) {
		_sql = sqlConnection;
	}

	/**
	 * Close a result set and the statement that made it
	 * @param res the result set, may be null
	 */
	public void closeResultSet(ResultSet res) {
		if (res == null) {
			return;
		}
		try {
			Statement stmt = res.getStatement();
			res.close();
			if (stmt != null) {
				stmt.close();
			}
		} catch (SQLException e) {
			_log.error("Unable to close result set", e);
		}
	}

	/**
	 * Tell if a result set holds a column
	 * @param res the result set
	 * @param column the column label
	 */
	protected boolean hasColumn(ResultSet res, String column) throws SQLException {
		ResultSetMetaData meta = res.getMetaData();
		for (int i = 1; i <= meta.getColumnCount(); i++) {
			if (column.equalsIgnoreCase(meta.getColumnLabel(i))) {
				return true;
			}
		}
		return false;
	}
}
