/*
 * Runs two read-only queries over component image widths on a connection the caller supplies and
 * returns the open result set, which the caller must consume and close along with the connection.
 */
package fr.pelsator.nds.nvs.MySQL;

import fr.fenvavio.sgbd.MySQL.MySQLDataSourceManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DbNds extends _MySQL
{
	public DbNds(MySQLDataSourceManager sqlConnection) {
		super(sqlConnection);
	}
	
	public ResultSet getMaxSizeUsedImages(Connection connection) throws SQLException {
		// Grouping by icon gives one row per icon, holding the widest component that uses it.
		String sqlRequest = "SELECT  MAX(component.component_width) AS width, component.component_icon AS icon FROM component GROUP BY component.component_icon";
		PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		pstmt.setQueryTimeout(_QUERY_TIMEOUT);
		return pstmt.executeQuery();
	}
	
	public ResultSet getMaxSizeUsedImagesInMultiple(Connection connection) throws SQLException {
		// There is no grouping here: each component with an external XML id gives its own row, so
		// the caller sees every width.
		String sqlRequest = "SELECT  component.component_width AS width, component.component_xml_external_id AS xml FROM component WHERE component.component_xml_external_id IS NOT NULL";
		PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		pstmt.setQueryTimeout(_QUERY_TIMEOUT);
		return pstmt.executeQuery();
	}
}
