/*
 * Checks a login against the user table by matching login and stored password in one parameterized
 * query.
 */
package fr.pelsator.nds.nvs.MySQL;

import fr.fenvavio.sgbd.MySQL.MySQLDataSourceManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Access to user database
 */
public class DbUser extends _MySQL {

	public DbUser(MySQLDataSourceManager sqlConnection) {
		super(sqlConnection);
	}

	/**
	 * Valid password for a user
	 * @param login
	 * @param md5Password
	 * @throws SQLException
	 */
	public boolean validUserPassword(String login, String md5Password) throws SQLException {
		boolean retour = false;

		String sqlRequest = "SELECT is_admin FROM user WHERE login = ? AND password = ?";
		Connection connection = _sql.getConnection();
		try {
			PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

			pstmt.setString(1, login);
			// The password is compared exactly as passed in; no hashing happens here.
			pstmt.setString(2, md5Password);
			pstmt.setQueryTimeout(_QUERY_TIMEOUT);

			ResultSet res = pstmt.executeQuery();
			// first() moves to the first row and returns false on an empty result, so any matching
			// row gives true.
			retour = res.first();
			closeResultSet(res);
		}
		finally {
			connection.close();
		}

		return retour;
	}
}
