/*
 * Writes rows into the log table. Each row is tagged either with this controller's fixed name and
 * build version or with a controller and version supplied by the caller.
 */
package fr.pelsator.nds.nvs.MySQL;

import fr.fenvavio.common.BuildInfo;
import fr.fenvavio.sgbd.MySQL.MySQLDataSourceManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DbLog extends _MySQL {

	public DbLog(MySQLDataSourceManager sqlConnection) {
		super(sqlConnection);
	}

	public boolean insertLog(String level, String message, String user) throws SQLException {
		boolean retour = false;
		String sqlRequest = "INSERT INTO log (level,message,user,controller,version) VALUES (?,?,?,?,?)";
		Connection connection = _sql.getConnection();
		try {
			PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			pstmt.setString(1, level);
			pstmt.setString(2, message);
			pstmt.setString(3, user);
			pstmt.setString(4, "fr.pelsator.nds.nsas");
			// The version is read from BuildInfo at each call rather than passed in.
			pstmt.setString(5, BuildInfo.getInstance().getVersion());
			pstmt.setQueryTimeout(_QUERY_TIMEOUT);
	
			// For an INSERT, execute returns false because the first result is an update count, so
			// the boolean does not report success; errors arrive as SQLException.
			retour = pstmt.execute();
			pstmt.close();
		}
		finally {
			connection.close();
		}

		return retour;
	}

	/**
	 * Runs the same insert as the overload above, except that controller and version are bound
	 * exactly as given.
	 */
	public boolean insertLog(String level, String message, String user, String controller, String version) throws SQLException {
		boolean retour = false;
		String sqlRequest = "INSERT INTO log (level,message,user,controller,version) VALUES (?,?,?,?,?)";

		Connection connection = _sql.getConnection();
		try {
			PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

			pstmt.setString(1, level);
			pstmt.setString(2, message);
			pstmt.setString(3, user);
			pstmt.setString(4, controller);
			pstmt.setString(5, version);

			pstmt.setQueryTimeout(_QUERY_TIMEOUT);

			retour = pstmt.execute();
			pstmt.close();
		}
		finally {
			connection.close();
		}
		return retour;
	}
}
