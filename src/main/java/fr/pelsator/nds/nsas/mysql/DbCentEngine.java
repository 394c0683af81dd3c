/*
 * Reads monitoring state from a MySQL database through JDBC, one fixed query per method: the
 * instance list, the host, group and service layout, host and service status rows, and the recent
 * acknowledgements and current downtime of one element. Each method builds its SQL text, prepares
 * it as a scroll-insensitive, read-only statement on the connection the caller passes in, binds
 * any parameters and returns the ResultSet as is. The caller owns the connection, the returned
 * ResultSet and the statement behind it. Epoch-second columns go through FROM_UNIXTIME in SQL, so
 * callers read them as datetimes. Single-element lookups match a SupElementUUID's collector
 * instance, name and service name against hosts.instance_id, hosts.name and services.description.
 */
package fr.pelsator.nds.nsas.mysql;

import fr.pelsator.nds.lib.commons.SupElementUUID;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Keeps no fields, so one object can serve any number of connections and threads, each call
 * working only on the connection it is given.
 */
public class DbCentEngine implements DbStatus
{
	/**
	 * Returns every row of instances with no filter, converting last_alive, start_time and
	 * end_time from Unix seconds.
	 */
	@Override
	public ResultSet getInstances(Connection connection) throws SQLException {
		
    	// A SQL Request is modelized for development, but run as a PreparedStatement
    	String sqlRequest = "SELECT instances.instance_id, " + 
    			            "instances.name AS instance_name, " + 
    			            "instances.description AS instance_description, " + 
    			            "FROM_UNIXTIME(instances.last_alive) AS status_update_time, " + 
    			            "FROM_UNIXTIME(instances.start_time) AS program_start_time, " + 
    			            "FROM_UNIXTIME(instances.end_time) AS program_end_time, " + 
    			            "instances.running AS is_currently_running, " + 
    			            "instances.pid AS process_id, " + 
    			            "instances.notifications AS notifications_enabled " + 
    			            "FROM instances";
    	
    	// The statement is left open on purpose: under JDBC, closing a statement also closes its
    	// ResultSet, so closing it here would hand the caller a dead result; being scrollable, the
    	// result also lets the caller move backwards or jump to the last row.
    	PreparedStatement pstmt = connection.prepareStatement(sqlRequest,ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

    	return pstmt.executeQuery();
    }

	/**
	 * The inner join drops services whose host is missing, while the left joins keep hosts that
	 * belong to no group, with null group columns; a host in two groups that has three enabled
	 * services yields six rows, one per service per group.
	 */
	@Override
	public ResultSet getArchitecture(Connection connection) throws SQLException {
		
    	// A SQL Request is modelized for development, but run as a PreparedStatement
		String sqlRequest = "SELECT hosts.instance_id AS instance_id, " + 
		                    "hostgroups.name AS hostgroups_name, " +
		                    "hostgroups.name AS hostgroups_alias, " +
		                    "hosts.name AS host_display_name, " +
				            "hosts.alias AS host_alias, " +
				            "services.description AS service_display_name, " +
				            "hosts.notes AS host_notes " + 
				            "FROM services " + 
				            "Inner Join hosts ON services.host_id = hosts.host_id " +
				            "Left Join hosts_hostgroups ON hosts_hostgroups.host_id = hosts.host_id " + 
				            "Left Join hostgroups ON hostgroups.hostgroup_id = hosts_hostgroups.hostgroup_id " + 
				            "WHERE hosts.enabled = '1' AND services.enabled = '1'";

		PreparedStatement pstmt = connection.prepareStatement(sqlRequest,ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

		return pstmt.executeQuery();
    }

	/**
	 * Gives one row per enabled host from the hosts table alone; output is selected twice, under
	 * output and long_output, so both columns always hold the same text.
	 */
	@Override
	public ResultSet getHostsStatus(Connection connection) throws SQLException {
		
		// A SQL Request is modelized for development, but run as a PreparedStatement
		String sqlRequest = "SELECT hosts.instance_id AS instance_id, " + 
							"hosts.name AS host_display_name, " +
							"FROM_UNIXTIME(hosts.last_update) AS status_update_time, " +
							"hosts.address, " +
							"hosts.output, " +
							"hosts.output AS long_output, " +
							"hosts.perfdata, " + 
							"hosts.state AS current_state, " + 
							"hosts.checked AS has_been_checked, " +
							"hosts.should_be_scheduled, " + 
							"hosts.check_attempt AS current_check_attempt, " + 
							"hosts.max_check_attempts, " + 
							"FROM_UNIXTIME(hosts.last_check) AS last_check, " +  
							"FROM_UNIXTIME(hosts.next_check) AS next_check, " +
							"hosts.check_type, " + 
							"FROM_UNIXTIME(hosts.last_state_change) AS last_state_change, " +
							"FROM_UNIXTIME(hosts.last_hard_state_change) AS last_hard_state_change, " +				            
							"hosts.last_hard_state AS last_hard_state, " + 
							"FROM_UNIXTIME(hosts.last_time_up) AS last_time_up, " + 
							"FROM_UNIXTIME(hosts.last_time_down) AS last_time_down, " + 
							"FROM_UNIXTIME(hosts.last_time_unreachable) AS last_time_unreachable, " +
							"hosts.state_type, " + 
							"FROM_UNIXTIME(hosts.last_notification) AS last_notification, " + 
							"FROM_UNIXTIME(hosts.next_host_notification) AS next_host_notification, " +
							"hosts.no_more_notifications, hosts.notify AS notifications_enabled, " +
							"hosts.acknowledged AS problem_has_been_acknowledged, " +
							"hosts.acknowledgement_type, " +
							"hosts.notification_number AS current_notification_number, " + 
							"hosts.passive_checks AS passive_checks_enabled, " + 
							"hosts.active_checks AS active_checks_enabled, " +
							"hosts.event_handler_enabled, " + 
							"hosts.flap_detection AS flap_detection_enabled, " +
							"hosts.flapping AS is_flapping, " +
							"hosts.percent_state_change, " +
							"hosts.latency, hosts.execution_time, " +
							"hosts.scheduled_downtime_depth, " +
							"hosts.failure_prediction AS failure_prediction_enabled, " +
							"hosts.process_perfdata AS process_performance_data, " +
							"hosts.obsess_over_host, " +
							"hosts.modified_attributes AS modified_host_attributes, " +
							"hosts.event_handler, " +
							"hosts.check_command, " +
							"hosts.check_interval AS normal_check_interval, " +
							"hosts.retry_interval AS retry_check_interval " +
							"FROM hosts " + 
							"WHERE hosts.enabled = '1'";

		// Same prepare-and-return pattern as the other queries, so the caller must close the
		// result and statement when done.
		PreparedStatement pstmt = connection.prepareStatement(sqlRequest,ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

		return pstmt.executeQuery();
    }
	
	/**
	 * The join to hosts only supplies instance_id and the host name; rows are filtered on
	 * services.enabled alone, so a service whose host is disabled is still returned.
	 */
	@Override
	public ResultSet getServicesStatus(Connection connection) throws SQLException {
	
		// A SQL Request is modelized for development, but run as a PreparedStatement
		String sqlRequest = "SELECT hosts.instance_id AS instance_id, " + 
							"hosts.name AS host_display_name, " +
							"services.description AS service_display_name, " +
							"FROM_UNIXTIME(services.last_update) AS status_update_time, " + 
							"services.output, services.output AS long_output, services.perfdata, " +
							"services.state AS current_state, services.checked AS has_been_checked, " + 
							"services.should_be_scheduled, " + 
							"services.check_attempt AS current_check_attempt, " +
							"services.max_check_attempts, " + 
							"FROM_UNIXTIME(services.last_check) AS last_check, " +
							"FROM_UNIXTIME(services.next_check) AS next_check, " + 
							"services.check_type, " +
							"FROM_UNIXTIME(services.last_state_change) AS last_state_change, " +
							"FROM_UNIXTIME(services.last_hard_state_change) AS last_hard_state_change, " +
							"services.last_hard_state AS last_hard_state, " + 
							"FROM_UNIXTIME(services.last_time_ok) AS last_time_ok, " +
							"FROM_UNIXTIME(services.last_time_warning) AS last_time_warning, " +
							"FROM_UNIXTIME(services.last_time_unknown) AS last_time_unknown, " +
							"FROM_UNIXTIME(services.last_time_critical) AS last_time_critical, " +
							"services.state_type, " + 
							"FROM_UNIXTIME(services.last_notification) AS last_notification, " + 
							"FROM_UNIXTIME(services.next_notification) AS next_notification, " +
							"services.no_more_notifications, " +
							"services.notify AS notifications_enabled, " +
							"services.acknowledged AS problem_has_been_acknowledged, " +
							"services.acknowledgement_type, " +
							"services.notification_number AS current_notification_number, " +
							"services.passive_checks AS passive_checks_enabled, " + 
							"services.active_checks AS active_checks_enabled, " +
							"services.event_handler_enabled, " + 
							"services.flap_detection AS flap_detection_enabled, " +
							"services.flapping AS is_flapping, " +
							"services.percent_state_change, " +
							"services.latency, " +
							"services.execution_time, " +
							"services.scheduled_downtime_depth, " +
							"services.failure_prediction AS failure_prediction_enabled, " +
							"services.process_perfdata AS process_performance_data, " +
							"services.obsess_over_service, " +
							"services.modified_attributes AS modified_service_attributes, " +
							"services.event_handler, " +
							"services.check_command, " +
							"services.check_interval AS normal_check_interval, " +
							"services.retry_interval AS retry_check_interval " +
							"FROM services " +
							"Inner Join hosts ON services.host_id = hosts.host_id " +
							"WHERE services.enabled = '1'";

		PreparedStatement pstmt = connection.prepareStatement(sqlRequest,ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

		return pstmt.executeQuery();
	}

	
	/**
	 * The service_id IS NULL condition keeps only acknowledgements made on the host itself; of
	 * those newer than startDate, at most the ten newest are returned, newest first.
	 */
	@Override
	public ResultSet getHostAcknowledgement(Connection connection,
			SupElementUUID id, Timestamp startDate) throws SQLException {

		// A SQL Request is modelized for development, but run as a PreparedStatement
		String sqlRequest = "SELECT acknowledgements.author AS author, " +
				"acknowledgements.comment_data AS comment, " +
				"FROM_UNIXTIME(acknowledgements.entry_time) AS date " +
				"FROM acknowledgements " +
				"INNER JOIN hosts ON acknowledgements.host_id = hosts.host_id " +
				"WHERE acknowledgements.service_id is null AND " +
				"acknowledgements.entry_time > ? AND " +
				"hosts.instance_id = ? AND hosts.name = ?  " +
				"ORDER BY entry_time DESC " +
				" LIMIT 10";
		PreparedStatement pstmt = connection.prepareStatement(sqlRequest,ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

		// entry_time is in Unix seconds while getTime gives milliseconds, so it is divided by 1000
		// with truncation; 1500 ms becomes 1, and because the comparison is strict, an entry at
		// second 1 is excluded. A null startDate throws NullPointerException here.
		pstmt.setLong(1, startDate.getTime()/1000);
		// Bind order must follow the placeholder order in the SQL: time, then instance, then host
		// name.
		pstmt.setString(2, id.getCollectorInstance());
		pstmt.setString(3, id.getName());

		return pstmt.executeQuery();
	}

	/**
	 * The inner join on services keeps only acknowledgements tied to a service, matched by host
	 * name, instance and service description, again ten at most, newest first.
	 */
	@Override
	public ResultSet getSvcAcknowledgement(Connection connection,
			SupElementUUID id, Timestamp startDate) throws SQLException {

		// A SQL Request is modelized for development, but run as a PreparedStatement
		String sqlRequest;
		
		sqlRequest = "SELECT acknowledgements.author AS author, " +
		   	"acknowledgements.comment_data AS comment, " +
		   	"FROM_UNIXTIME(acknowledgements.entry_time) AS date " +
		   	"FROM acknowledgements " +
		   	"INNER JOIN hosts ON acknowledgements.host_id = hosts.host_id " +
		   	"INNER JOIN services ON acknowledgements.service_id = services.service_id " +
		   	"WHERE acknowledgements.entry_time > ? AND " +
		   	"hosts.instance_id = ? AND " +
		   	"hosts.name = ? AND " +
		   	"services.description = ? " +
		   	"ORDER BY entry_time DESC " + 
		   	" LIMIT 10";
		
		PreparedStatement pstmt = connection.prepareStatement(sqlRequest,ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

		// Same millisecond-to-second truncation as the host query, with the strict greater-than on
		// entry_time.
		pstmt.setLong(1, startDate.getTime()/1000);
		pstmt.setString(2, id.getCollectorInstance());
		pstmt.setString(3, id.getName());
		// The fourth placeholder is services.description, so the id must carry a service name; a
		// null binds as SQL NULL, and since equality with NULL is never true, no rows come back.
		pstmt.setString(4, id.getServiceName());

		return pstmt.executeQuery();
	}

	/**
	 * Returns at most one host-level downtime: among those whose end has not passed, the one with
	 * the latest start. Because only end_time is checked, a downtime scheduled for the future can
	 * be the one returned.
	 */
	@Override
	public ResultSet getHostDowntime(Connection connection,SupElementUUID id) throws SQLException {

		// A SQL Request is modelized for development, but run as a PreparedStatement
		String sqlRequest = "SELECT downtimes.author AS author, " +
				"downtimes.comment_data AS comment, " +
				"FROM_UNIXTIME(downtimes.entry_time) AS date, " +
				"FROM_UNIXTIME(downtimes.start_time) AS start_date, " +
				"FROM_UNIXTIME(downtimes.end_time) AS end_date, " +
				"downtimes.internal_id AS downtime_id " +
				"FROM downtimes " +
				"INNER JOIN hosts ON downtimes.host_id = hosts.host_id " +
				"WHERE downtimes.service_id is null AND hosts.instance_id = ? AND hosts.name = ?  " + 
				     "AND FROM_UNIXTIME(end_time) >= NOW() " + 
				"ORDER BY start_time DESC " +
				"LIMIT 1";

		PreparedStatement pstmt = connection.prepareStatement(sqlRequest,ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

		pstmt.setString(1, id.getCollectorInstance());
		pstmt.setString(2, id.getName());

		return pstmt.executeQuery();
		
	}

	/**
	 * The services join also requires services.host_id to equal the host's id, so a service with
	 * the same description on another host cannot match; only the latest-starting downtime that
	 * has not ended is returned.
	 */
	@Override
	public ResultSet getSvcDowntime(Connection connection,SupElementUUID id) throws SQLException {
		
		// A SQL Request is modelized for development, but run as a PreparedStatement
		String sqlRequest = "SELECT downtimes.author AS author, " +
				"downtimes.comment_data AS comment, " +
				"FROM_UNIXTIME(downtimes.entry_time) AS date, " +
				"FROM_UNIXTIME(downtimes.start_time) AS start_date, " +
				"FROM_UNIXTIME(downtimes.end_time) AS end_date, " +
				"downtimes.internal_id AS downtime_id " +
				"FROM downtimes " +
				"INNER JOIN hosts ON downtimes.host_id = hosts.host_id " +
				"INNER JOIN services ON downtimes.service_id = services.service_id AND services.host_id = hosts.host_id " +
				"WHERE hosts.instance_id = ? AND hosts.name = ? AND services.description = ? " +
						"AND FROM_UNIXTIME(end_time) >= NOW() " + 
				"ORDER BY start_time DESC " + 
				"LIMIT 1";

		PreparedStatement pstmt = connection.prepareStatement(sqlRequest,ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

		pstmt.setString(1, id.getCollectorInstance());
		pstmt.setString(2, id.getName());
		pstmt.setString(3, id.getServiceName());

		return pstmt.executeQuery();
		
	}

}
