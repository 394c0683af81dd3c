/*
 * Static JDBC lookups that find metric rows for a host and service, and read event log entries by
 * host, by service, or across all hosts. Host and service names are matched in several forms: as
 * given, with slashes and backslashes replaced in the service, and cut to 74 characters. All
 * methods but the three-argument getRrdFilename return an open scrollable read-only ResultSet. The
 * caller owns that ResultSet and the statement behind it. getRrdFilename with a metric name closes
 * its own resources and returns a file name.
 */
package fr.pelsator.nds.nsas.mysql;

import fr.pelsator.nds.lib.commons.SupElementUUID;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * MySQL request to StatusAssurer through Nagios, Centreon, Centstorage, Centstatus
 */
public final class DbCentstorage {
	
	/**
	 * Returns every metric row for the element's host and service, joined through index_data, and
	 * only for hosts whose enabled column is 1.
	 */
	public static ResultSet getRrdFilename(Connection connection, SupElementUUID id) throws SQLException {
		// replaceAll takes a regex, so "\\\\" matches one backslash; for example the service a/b\c
		// becomes a#S#b#BS#c.
		String service = id.getServiceName().replaceAll("/", "#S#").replaceAll("\\\\", "#BS#");
		String sqlRequest = "SELECT metrics.metric_id, metrics.metric_name, metrics.unit_name, metrics.warn, metrics.crit, metrics.`min`, metrics.`max`, index_data.storage_type "
	          +"FROM index_data Inner Join metrics ON index_data.id = metrics.index_id Inner Join hosts ON index_data.host_id = hosts.host_id "
	          +"WHERE (index_data.host_name = ? OR index_data.host_name = ?) AND hosts.enabled = ? AND (index_data.service_description like ? OR index_data.service_description like ? OR index_data.service_description like ? OR index_data.service_description like ?)";
		PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		pstmt.setString(1, id.getName());
		// Names longer than 74 characters are also tried cut to their first 74; an 80-character
		// name binds both the full name and its 74-character prefix, and a short name binds the
		// same value twice.
		pstmt.setString(2, ((id.getName().length() > 74) ? id.getName().substring(0, 74) : id.getName()));
		pstmt.setInt(3, 1);
		// The service forms are compared with LIKE, so any % or _ in a service name acts as a
		// wildcard rather than a literal.
		pstmt.setString(4, service);
		pstmt.setString(5, ((service.length() > 74) ? service.substring(0, 74) : service));
		pstmt.setString(6, id.getServiceName());
		pstmt.setString(7, ((id.getServiceName().length() > 74) ? id.getServiceName().substring(0, 74) : id.getServiceName()));
		return pstmt.executeQuery();
	}

	/**
	 * Same name matching as the query above, but with no hosts join and so no enabled filter, and
	 * narrowed to one metric_name.
	 */
	public static String getRrdFilename(Connection connection, SupElementUUID id, String metric_name) throws SQLException {
		String retour = null;
		String service = id.getServiceName().replaceAll("/", "#S#").replaceAll("\\\\", "#BS#");
		String sqlRequest = "SELECT metrics.metric_id "
	          +"FROM index_data Inner Join metrics ON index_data.id = metrics.index_id "
	          +"WHERE (index_data.host_name = ? OR index_data.host_name = ?) AND (index_data.service_description like ? OR index_data.service_description like ? OR index_data.service_description like ? OR index_data.service_description like ?) AND metrics.metric_name = ?";
		PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		pstmt.setString(1, id.getName());
		pstmt.setString(2, ((id.getName().length() > 74) ? id.getName().substring(0, 74) : id.getName()));
		pstmt.setString(3, service);
		pstmt.setString(4, ((service.length() > 74) ? service.substring(0, 74) : service));
		pstmt.setString(5, id.getServiceName());
		pstmt.setString(6, ((id.getServiceName().length() > 74) ? id.getServiceName().substring(0, 74) : id.getServiceName()));
		pstmt.setString(7, metric_name);
		ResultSet res = null;
		try {
			res = pstmt.executeQuery();
			// Only the first matching row is used; metric id 1234 gives "1234.rrd", and no row
			// leaves the result null.
			while (res.next()) {
				retour = res.getString("metric_id") + ".rrd";
				break;
			}
		} finally {
			// The nested finally closes the statement even when closing the result set throws.
			try {
				if (res != null) {
					res.close();
				}
			} finally {
				pstmt.close();
			}
		}
		return retour;
	}

	/**
	 * Host-only log entries (null service_description) with ctime between start and end inclusive,
	 * oldest first; the time column is read under the label timstamp.
	 */
	public static ResultSet getHostEvents(Connection connection, SupElementUUID id, long start, long end) throws SQLException {
		// msg_type is compared as a string, so the < '6' test orders text values rather than
		// numbers.
		String sqlRequest = "SELECT `logs`.ctime AS timstamp, `logs`.status, `logs`.output, `logs`.notification_cmd, `logs`.notification_contact, `logs`.type, `logs`.retry, `logs`.msg_type "
			  +"FROM `logs` "
			  +"WHERE `logs`.host_name = ? "
			  +"AND `logs`.service_description IS NULL "
			  +"AND `logs`.ctime >= ? AND `logs`.ctime <= ? "
			  +"AND `logs`.msg_type < '6' ORDER BY ctime ASC";
		PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		pstmt.setString(1, id.getName());
		pstmt.setLong(2, start);
		pstmt.setLong(3, end);
		return pstmt.executeQuery();
	}

	/**
	 * Like the host variant, but limited to entries whose service_description equals the service
	 * name exactly, with no escaping or truncation.
	 */
	public static ResultSet getServiceEvents(Connection connection, SupElementUUID id, long start, long end) throws SQLException {
		String sqlRequest = "SELECT `logs`.ctime AS timstamp, `logs`.status, `logs`.output, `logs`.notification_cmd, `logs`.notification_contact, `logs`.type, `logs`.retry, `logs`.msg_type "
			  +"FROM `logs` WHERE `logs`.host_name = ? AND `logs`.service_description = ? "
			  +"AND `logs`.ctime >= ? AND `logs`.ctime <= ? AND `logs`.msg_type < '6' ORDER BY ctime ASC";
		PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		pstmt.setString(1, id.getName());
		pstmt.setString(2, id.getServiceName());
		pstmt.setLong(3, start);
		pstmt.setLong(4, end);
		return pstmt.executeQuery();
	}
	
	/**
	 * collector_name is not used by the query.
	 */
	public static ResultSet getHostEvents(Connection connection, SupElementUUID id, String collector_name, int size) throws SQLException {
		// Newest first, capped at size rows, and limited to three msg_type values.
		String sqlRequest = "SELECT `logs`.ctime AS timstamp, `logs`.status, `logs`.output, `logs`.notification_cmd, `logs`.notification_contact, `logs`.type, `logs`.retry, `logs`.msg_type "
			  +"FROM `logs` "
			  +"WHERE `logs`.host_name = ? "
			  +"AND `logs`.service_description IS NULL "
			  +"AND `logs`.msg_type in ('1','3','11') ORDER BY ctime DESC LIMIT ?";
		PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		pstmt.setString(1, id.getName());
		pstmt.setInt(2, size);
		return pstmt.executeQuery();
	}

	/**
	 * Service counterpart of the size-limited host query, with its own set of msg_type values.
	 */
	public static ResultSet getServiceEvents(Connection connection, SupElementUUID id, String collector_name, int size) throws SQLException {
		String sqlRequest = "SELECT `logs`.ctime AS timstamp, `logs`.status, `logs`.output, `logs`.notification_cmd, `logs`.notification_contact, `logs`.type, `logs`.retry, `logs`.msg_type "
			  +"FROM `logs` WHERE `logs`.host_name = ? AND `logs`.service_description = ? "
			  +"AND `logs`.msg_type in ('0','2','10') ORDER BY ctime DESC LIMIT ?";
		PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		pstmt.setString(1, id.getName());
		pstmt.setString(2, id.getServiceName());
		pstmt.setInt(3, size);
		return pstmt.executeQuery();
	}

	/**
	 * Not filtered by host or service; returns the newest size entries of two msg_type values
	 * across the whole log.
	 */
	public static ResultSet getNagiosEvents(Connection connection, int size) throws SQLException {
		String sqlRequest = "SELECT `logs`.ctime AS timstamp, `logs`.status, `logs`.output, `logs`.notification_cmd, `logs`.notification_contact, `logs`.type, `logs`.retry, `logs`.msg_type "
			  +"FROM `logs` "
			  +"WHERE `logs`.msg_type in ('4','5') ORDER BY ctime DESC LIMIT ?";
		PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		pstmt.setInt(1, size);
		return pstmt.executeQuery();
	}
}
