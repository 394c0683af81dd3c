/*
 * Reads monitoring data from the nagios_* tables of a MySQL schema over a JDBC connection supplied
 * by the caller. Every method follows the same three steps: build a fixed SELECT, prepare it as a
 * scroll-insensitive, read-only statement, and bind any parameters from a SupElementUUID. It then
 * returns the open ResultSet without reading it. The class keeps no fields, so the calls are
 * independent and can come in any order. Closing is left to the caller, who can reach the
 * statement through ResultSet.getStatement().
 */
package fr.pelsator.nds.nsas.mysql;

import fr.pelsator.nds.lib.commons.SupElementUUID;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Within nagios_objects, a host row is one whose name2 is NULL, and a service row has name1 as its
 * host and name2 as its service. The acknowledgement and downtime queries rely on this split to
 * tell hosts from services.
 */
public class DbCentstatus implements DbStatus {

	/**
	 * Lists every row of nagios_instances with its program status columns. The LEFT JOIN keeps an
	 * instance that has no nagios_programstatus row; in that case every programstatus column comes
	 * back as SQL NULL.
	 */
	@Override
	public ResultSet getInstances(final Connection connection) throws SQLException {
		final String sqlRequest = "SELECT nagios_instances.instance_id, "
				+ "nagios_instances.instance_name, "
				+ "nagios_instances.instance_description, "
				+ "nagios_programstatus.status_update_time, "
				+ "nagios_programstatus.program_start_time, "
				+ "nagios_programstatus.program_end_time, "
				+ "nagios_programstatus.is_currently_running, "
				+ "nagios_programstatus.process_id, "
				+ "nagios_programstatus.daemon_mode, "
				+ "nagios_programstatus.last_command_check, "
				+ "nagios_programstatus.last_log_rotation, "
				+ "nagios_programstatus.notifications_enabled, "
				+ "nagios_programstatus.active_service_checks_enabled, "
				+ "nagios_programstatus.passive_service_checks_enabled, "
				+ "nagios_programstatus.active_host_checks_enabled, "
				+ "nagios_programstatus.passive_host_checks_enabled, "
				+ "nagios_programstatus.event_handlers_enabled, "
				+ "nagios_programstatus.flap_detection_enabled, "
				+ "nagios_programstatus.failure_prediction_enabled, "
				+ "nagios_programstatus.process_performance_data, "
				+ "nagios_programstatus.obsess_over_hosts, "
				+ "nagios_programstatus.modified_host_attributes, "
				+ "nagios_programstatus.modified_service_attributes, "
				+ "nagios_programstatus.obsess_over_services, "
				+ "nagios_programstatus.global_host_event_handler, "
				+ "nagios_programstatus.global_service_event_handler "
				+ "FROM nagios_instances Left Join nagios_programstatus "
				+ "ON nagios_instances.instance_id = nagios_programstatus.instance_id";
		
		// TYPE_SCROLL_INSENSITIVE lets the caller move backwards or jump within the rows. Under
		// JDBC it also means later changes in the database do not show up in rows already fetched.
		// CONCUR_READ_ONLY rules out updating rows through this result.
		final PreparedStatement pstmt = connection.prepareStatement(sqlRequest, 
				 ResultSet.TYPE_SCROLL_INSENSITIVE, 
				 ResultSet.CONCUR_READ_ONLY);
		
		return pstmt.executeQuery();
	}

	/**
	 * Yields one row for each pairing of a service with a hostgroup that its host belongs to. A
	 * host that belongs to no hostgroup still yields its services, but hostgroups_name and
	 * hostgroups_alias are NULL because of the LEFT JOINs. A host in two groups repeats each of
	 * its services twice. nagios_objects is joined three times under different names: once
	 * unaliased for the hostgroup name, as host for the host name, and as service for the service
	 * name.
	 */
	@Override
	public ResultSet getArchitecture(final Connection connection) throws SQLException {
		// The config_type = '0' filter must hold for both the service and its host. A service is
		// dropped if either side carries another config_type.
		final String sqlRequest = "SELECT nagios_services.instance_id AS instance_id, "
				+ "nagios_objects.name1 AS hostgroups_name, "
				+ "nagios_hostgroups.alias AS hostgroups_alias, "
				+ "host.name1 AS host_display_name, "
				+ "nagios_hosts.alias AS host_alias, "
				+ "service.name2 AS service_display_name, "
				+ "nagios_hosts.notes AS host_notes "
				+ "FROM nagios_services "
				+ "Inner Join nagios_hosts "
				+ "ON nagios_services.host_object_id = nagios_hosts.host_object_id "
				+ "Left Join nagios_hostgroup_members "
				+ "ON nagios_hostgroup_members.host_object_id = nagios_hosts.host_object_id "
				+ "Left Join nagios_hostgroups "
				+ "ON nagios_hostgroups.hostgroup_id = nagios_hostgroup_members.hostgroup_id "
				+ "Left Join nagios_objects "
				+ "ON nagios_hostgroups.hostgroup_object_id = nagios_objects.object_id "
				+ "Inner Join nagios_objects AS host "
				+ "ON nagios_hosts.host_object_id = host.object_id "
				+ "Inner Join nagios_objects AS service "
				+ "ON nagios_services.service_object_id = service.object_id "
				+ "WHERE nagios_services.config_type = '0' AND nagios_hosts.config_type = '0'";
		
		final PreparedStatement pstmt = connection.prepareStatement(sqlRequest, 
				 ResultSet.TYPE_SCROLL_INSENSITIVE, 
				 ResultSet.CONCUR_READ_ONLY);
		
		return pstmt.executeQuery();
	}

	/**
	 * Status rows come from nagios_hoststatus. Their display name comes from nagios_objects.name1
	 * and their address from nagios_hosts. Both joins are INNER, so a status row with no matching
	 * object or host row is left out. instance_id is taken from nagios_hoststatus itself.
	 */
	@Override
	public ResultSet getHostsStatus(final Connection connection) throws SQLException {
		final String sqlRequest = "SELECT nagios_hoststatus.instance_id AS instance_id, "
				+ "nagios_objects.name1 AS host_display_name, "
				+ "nagios_hoststatus.status_update_time, "
				+ "nagios_hosts.address, "
				+ "nagios_hoststatus.output, "
				+ "nagios_hoststatus.long_output, "
				+ "nagios_hoststatus.perfdata, "
				+ "nagios_hoststatus.current_state, "
				+ "nagios_hoststatus.has_been_checked, "
				+ "nagios_hoststatus.should_be_scheduled, "
				+ "nagios_hoststatus.current_check_attempt, "
				+ "nagios_hoststatus.max_check_attempts, "
				+ "nagios_hoststatus.last_check, "
				+ "nagios_hoststatus.next_check, "
				+ "nagios_hoststatus.check_type, "
				+ "nagios_hoststatus.last_state_change, "
				+ "nagios_hoststatus.last_hard_state_change, "
				+ "nagios_hoststatus.last_hard_state, "
				+ "nagios_hoststatus.last_time_up, "
				+ "nagios_hoststatus.last_time_down, "
				+ "nagios_hoststatus.last_time_unreachable, "
				+ "nagios_hoststatus.state_type, "
				+ "nagios_hoststatus.last_notification, "
				+ "nagios_hoststatus.next_notification, "
				+ "nagios_hoststatus.no_more_notifications, "
				+ "nagios_hoststatus.notifications_enabled, "
				+ "nagios_hoststatus.problem_has_been_acknowledged, "
				+ "nagios_hoststatus.acknowledgement_type, "
				+ "nagios_hoststatus.current_notification_number, "
				+ "nagios_hoststatus.passive_checks_enabled, "
				+ "nagios_hoststatus.active_checks_enabled, "
				+ "nagios_hoststatus.event_handler_enabled, "	
				+ "nagios_hoststatus.flap_detection_enabled, "
				+ "nagios_hoststatus.is_flapping, "
				+ "nagios_hoststatus.percent_state_change, "
				+ "nagios_hoststatus.latency, "
				+ "nagios_hoststatus.execution_time, "
				+ "nagios_hoststatus.scheduled_downtime_depth, "
				+ "nagios_hoststatus.failure_prediction_enabled, "
				+ "nagios_hoststatus.process_performance_data, "
				+ "nagios_hoststatus.obsess_over_host, "
				+ "nagios_hoststatus.modified_host_attributes, "
				+ "nagios_hoststatus.event_handler, "
				+ "nagios_hoststatus.check_command, "
				+ "nagios_hoststatus.normal_check_interval, "
				+ "nagios_hoststatus.retry_check_interval "
				+ "FROM nagios_hoststatus "
				+ "Inner Join nagios_objects "
				+ "ON nagios_hoststatus.host_object_id = nagios_objects.object_id "
				+ "Inner Join nagios_hosts "
				+ "ON nagios_hosts.host_object_id = nagios_objects.object_id";
		
		final PreparedStatement pstmt = connection.prepareStatement(sqlRequest, 
				 ResultSet.TYPE_SCROLL_INSENSITIVE, 
				 ResultSet.CONCUR_READ_ONLY);
		
		return pstmt.executeQuery();
	}

	/**
	 * Only nagios_objects is joined here. Because of that, instance_id, host_display_name (name1)
	 * and service_display_name (name2) all come from the service's object row, not from any host
	 * table. A status row without a matching object is dropped by the INNER JOIN.
	 */
	@Override
	public ResultSet getServicesStatus(final Connection connection) throws SQLException {
		final String sqlRequest = "SELECT nagios_objects.instance_id AS instance_id, "
				+ "nagios_objects.name1 AS host_display_name, "
				+ "nagios_objects.name2 AS service_display_name, "
				+ "nagios_servicestatus.status_update_time, "
				+ "nagios_servicestatus.output, "
				+ "nagios_servicestatus.long_output, "
				+ "nagios_servicestatus.perfdata, "
				+ "nagios_servicestatus.current_state, "
				+ "nagios_servicestatus.has_been_checked, "
				+ "nagios_servicestatus.should_be_scheduled, "
				+ "nagios_servicestatus.current_check_attempt, "
				+ "nagios_servicestatus.max_check_attempts, "
				+ "nagios_servicestatus.last_check, "
				+ "nagios_servicestatus.next_check, "
				+ "nagios_servicestatus.check_type, "
				+ "nagios_servicestatus.last_state_change, "
				+ "nagios_servicestatus.last_hard_state_change, "
				+ "nagios_servicestatus.last_hard_state, "
				+ "nagios_servicestatus.last_time_ok, "
				+ "nagios_servicestatus.last_time_warning, "
				+ "nagios_servicestatus.last_time_unknown, "
				+ "nagios_servicestatus.last_time_critical, "
				+ "nagios_servicestatus.state_type, "
				+ "nagios_servicestatus.last_notification, "
				+ "nagios_servicestatus.next_notification, "
				+ "nagios_servicestatus.no_more_notifications, "
				+ "nagios_servicestatus.notifications_enabled, "
				+ "nagios_servicestatus.problem_has_been_acknowledged, "
				+ "nagios_servicestatus.acknowledgement_type, "
				+ "nagios_servicestatus.current_notification_number, "
				+ "nagios_servicestatus.passive_checks_enabled, "
				+ "nagios_servicestatus.active_checks_enabled, "
				+ "nagios_servicestatus.event_handler_enabled, "
				+ "nagios_servicestatus.flap_detection_enabled, "
				+ "nagios_servicestatus.is_flapping, "
				+ "nagios_servicestatus.percent_state_change, "
				+ "nagios_servicestatus.latency, "
				+ "nagios_servicestatus.execution_time, "
				+ "nagios_servicestatus.scheduled_downtime_depth, "
				+ "nagios_servicestatus.failure_prediction_enabled, "
				+ "nagios_servicestatus.process_performance_data, "
				+ "nagios_servicestatus.obsess_over_service, "
				+ "nagios_servicestatus.modified_service_attributes, "
				+ "nagios_servicestatus.event_handler, "
				+ "nagios_servicestatus.check_command, "
				+ "nagios_servicestatus.normal_check_interval, "
				+ "nagios_servicestatus.retry_check_interval "
				+ "FROM nagios_servicestatus "
				+ "Inner Join nagios_objects "
				+ "ON nagios_servicestatus.service_object_id = nagios_objects.object_id";
		
		final PreparedStatement pstmt = connection.prepareStatement(sqlRequest, 
				 ResultSet.TYPE_SCROLL_INSENSITIVE, 
				 ResultSet.CONCUR_READ_ONLY);
		
		return pstmt.executeQuery();
	}

	/**
	 * Returns at most ten host acknowledgements recorded strictly after startDate, newest first.
	 * For example, with twelve matching entries the ten most recent come back. An entry whose
	 * entry_time equals startDate is excluded by the strict >.
	 */
	@Override
	public ResultSet getHostAcknowledgement(final Connection connection, final SupElementUUID id, final Timestamp startDate) 
			throws SQLException {
		// The name2 IS NULL condition restricts matches to host objects. Without it,
		// acknowledgements on the host's services would match too, since they share name1.
		final String sqlRequest = "SELECT nagios_acknowledgements.author_name AS author, "
				+ "nagios_acknowledgements.comment_data AS comment, "
				+ "nagios_acknowledgements.entry_time AS date "
				+ "FROM nagios_acknowledgements "
				+ "INNER JOIN nagios_objects "
				+ "ON nagios_acknowledgements.object_id = nagios_objects.object_id "
				+ "WHERE nagios_acknowledgements.entry_time > ? "
				+ "AND nagios_objects.instance_id = ? "
				+ "AND nagios_objects.name1 = ? "
				+ "AND nagios_objects.name2 IS NULL "
				+ "ORDER BY entry_time DESC "
				+ " LIMIT 10";
		
		final PreparedStatement pstmt = connection.prepareStatement(sqlRequest, 
				 ResultSet.TYPE_SCROLL_INSENSITIVE, 
				 ResultSet.CONCUR_READ_ONLY);
		// The parameter indexes follow the order of the ? markers: the timestamp first, then the
		// collector instance, then the host name. Reordering the WHERE clause means renumbering
		// these calls.
		pstmt.setTimestamp(1, startDate);
		pstmt.setString(2, id.getCollectorInstance());
		pstmt.setString(3, id.getName());

		return pstmt.executeQuery();
	}

	/**
	 * This is the service form of getHostAcknowledgement. It adds a fourth marker that matches
	 * name2 against the service name, with the same ten-row, newest-first and
	 * strict-after-startDate rules.
	 */
	@Override
	public ResultSet getSvcAcknowledgement(final Connection connection, final SupElementUUID id, final Timestamp startDate)
			throws SQLException {
		final String sqlRequest = "SELECT nagios_acknowledgements.author_name AS author, "
				+ "nagios_acknowledgements.comment_data AS comment, "
				+ "nagios_acknowledgements.entry_time AS date "
				+ "FROM nagios_acknowledgements "
				+ "INNER JOIN nagios_objects "
				+ "ON nagios_acknowledgements.object_id = nagios_objects.object_id "
				+ "WHERE nagios_acknowledgements.entry_time > ? "
				+ "AND nagios_objects.instance_id = ? "
				+ "AND  nagios_objects.name1 = ? "
				+ "AND nagios_objects.name2 = ? "
				+ "ORDER BY entry_time DESC "
				+ " LIMIT 10";
		
		final PreparedStatement pstmt = connection.prepareStatement(sqlRequest, 
				 ResultSet.TYPE_SCROLL_INSENSITIVE, 
				 ResultSet.CONCUR_READ_ONLY);
		pstmt.setTimestamp(1, startDate);
		pstmt.setString(2, id.getCollectorInstance());
		pstmt.setString(3, id.getName());
		// Index 4 binds the service name to the name2 = ? condition. Without this call,
		// executeQuery fails because a parameter is left unset.
		pstmt.setString(4, id.getServiceName());

		return pstmt.executeQuery();
	}

	/**
	 * Finds the single host downtime that has not ended yet and starts latest. scheduled_end_time
	 * >= NOW() is checked against the database server's clock, so downtimes running now and
	 * downtimes in the future both qualify. If one started at 10:00 and another starts at 14:00,
	 * and both end after now, the 14:00 row is returned. An empty result means the host has no
	 * current or upcoming downtime.
	 */
	@Override
	public ResultSet getHostDowntime(final Connection connection, SupElementUUID id) throws SQLException {
		final String sqlRequest = "SELECT nagios_scheduleddowntime.author_name AS author, "
				+ "nagios_scheduleddowntime.comment_data AS comment, "
				+ "nagios_scheduleddowntime.entry_time AS date, "
				+ "nagios_scheduleddowntime.scheduled_start_time AS start_date, "
				+ "nagios_scheduleddowntime.scheduled_end_time AS end_date, "
				+ "nagios_scheduleddowntime.internal_downtime_id AS downtime_id "
				+ "FROM nagios_scheduleddowntime "
				+ "Inner Join nagios_objects "
				+ "ON nagios_objects.object_id = nagios_scheduleddowntime.object_id "
				+ "WHERE nagios_objects.instance_id = ? "
				+ "AND nagios_objects.name1 = ? "
				+ "AND nagios_objects.name2 IS NULL "
				+ "AND scheduled_end_time >= NOW() "
				+ "ORDER BY scheduled_start_time DESC "
				+ "LIMIT 1"; 

		final PreparedStatement pstmt = connection.prepareStatement(sqlRequest, 
				 ResultSet.TYPE_SCROLL_INSENSITIVE, 
				 ResultSet.CONCUR_READ_ONLY);
		// Unlike the acknowledgement queries there is no timestamp, so the collector instance
		// takes index 1 and the host name index 2.
		pstmt.setString(1, id.getCollectorInstance());
		pstmt.setString(2, id.getName());

		return pstmt.executeQuery();
	}

	/**
	 * This is the service form of getHostDowntime. name2 must equal the service name instead of
	 * being NULL, and the same end-time filter and latest-start, single-row choice apply.
	 */
	@Override
	public ResultSet getSvcDowntime(final Connection connection, SupElementUUID id) throws SQLException {
		final String sqlRequest = "SELECT nagios_scheduleddowntime.author_name AS author, "
				+ "nagios_scheduleddowntime.comment_data AS comment, "
				+ "nagios_scheduleddowntime.entry_time AS date, "
				+ "nagios_scheduleddowntime.scheduled_start_time AS start_date, "
				+ "nagios_scheduleddowntime.scheduled_end_time AS end_date, "
				+ "nagios_scheduleddowntime.internal_downtime_id AS downtime_id "
				+ "FROM nagios_scheduleddowntime "
				+ "Inner Join nagios_objects "
				+ "ON nagios_objects.object_id = nagios_scheduleddowntime.object_id "
				+ "WHERE nagios_objects.instance_id = ? "
				+ "AND nagios_objects.name1 = ? "
				+ "AND nagios_objects.name2 = ? "
				+ "AND scheduled_end_time >= NOW() "
				+ "ORDER BY scheduled_start_time DESC "
				+ "LIMIT 1";

		final PreparedStatement pstmt = connection.prepareStatement(sqlRequest, 
				 ResultSet.TYPE_SCROLL_INSENSITIVE, 
				 ResultSet.CONCUR_READ_ONLY);
		// The indexes follow the marker order in the WHERE clause: instance, host name, then
		// service name.
		pstmt.setString(1, id.getCollectorInstance());
		pstmt.setString(2, id.getName());
		pstmt.setString(3, id.getServiceName());

		return pstmt.executeQuery();
	}

}
