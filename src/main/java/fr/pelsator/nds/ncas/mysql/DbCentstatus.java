/*
 * Reads monitoring data for the supervision layer from a MySQL schema of nagios_* tables through
 * plain JDBC. The class covers instance and program status, the host/service/hostgroup layout,
 * host and service status, recent acknowledgements and active scheduled downtimes. Every method
 * builds a fixed SQL string, prepares it as a scroll-insensitive, read-only statement on the
 * caller's connection, binds any parameters and returns the open ResultSet. No state is kept
 * between calls, so methods can be called in any order. The caller owns the result and, through
 * ResultSet.getStatement(), the statement behind it.
 */
package fr.pelsator.nds.ncas.mysql;

import fr.pelsator.nds.lib.commons.SupElementUUID;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Holds no fields. Every query depends only on the Connection and arguments passed in, so one
 * instance can serve several connections.
 */
public class DbCentstatus implements DbStatus {

	/**
	 * Returns every column and row of the informations table. Column order and count follow the
	 * table definition, so readers should fetch columns by name.
	 */
	public ResultSet getInformations(Connection connection) throws SQLException {
		String sqlRequest = "SELECT * FROM informations";
		
		// TYPE_SCROLL_INSENSITIVE lets callers move freely through the rows, for example last() to
		// count them and beforeFirst() to rewind. CONCUR_READ_ONLY forbids updating rows through
		// the result. The same pair is used in every method of this class.
		PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		
		return pstmt.executeQuery();
	}

	/**
	 * Lists each row of nagios_instances with its program status columns.
	 */
	@Override
	public ResultSet getInstances(Connection connection) throws SQLException {
		// The LEFT JOIN keeps an instance that has no nagios_programstatus row. All program status
		// columns for that instance come back NULL, so getters on primitive types return 0 or
		// false and wasNull() is needed to tell them apart.
		String sqlRequest = "SELECT " +
							"nagios_instances.instance_id, nagios_instances.instance_name, nagios_instances.instance_description, " +
							"nagios_programstatus.status_update_time, nagios_programstatus.program_start_time, nagios_programstatus.program_end_time, " +
							"nagios_programstatus.is_currently_running, nagios_programstatus.process_id, nagios_programstatus.daemon_mode, " +
							"nagios_programstatus.last_command_check, nagios_programstatus.last_log_rotation, " +
							"nagios_programstatus.notifications_enabled, nagios_programstatus.active_service_checks_enabled, " +
							"nagios_programstatus.passive_service_checks_enabled, nagios_programstatus.active_host_checks_enabled, " +
							"nagios_programstatus.passive_host_checks_enabled, nagios_programstatus.event_handlers_enabled, " +
							"nagios_programstatus.flap_detection_enabled, nagios_programstatus.failure_prediction_enabled, " +
							"nagios_programstatus.process_performance_data, nagios_programstatus.obsess_over_hosts, " +
							"nagios_programstatus.modified_host_attributes, nagios_programstatus.modified_service_attributes, " +
							"nagios_programstatus.obsess_over_services, nagios_programstatus.global_host_event_handler, " +
							"nagios_programstatus.global_service_event_handler " +
							"FROM nagios_instances " +
							"Left Join nagios_programstatus ON nagios_instances.instance_id = nagios_programstatus.instance_id";
		
		
		PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		
		return pstmt.executeQuery();
	}

	/**
	 * Builds the layout of hostgroups, hosts and services, with one row for each service and
	 * hostgroup membership of its host.
	 */
	@Override
	public ResultSet getArchitecture(Connection connection) throws SQLException {
		// The LEFT JOINs on hostgroup tables give one row per group the host belongs to. A host
		// with 3 services in 2 groups yields 6 rows. A host in no group still yields its 3 rows,
		// with hostgroups_name and hostgroups_alias NULL. The INNER JOINs drop services or hosts
		// that lack a nagios_objects row. The two config_type = '0' filters must hold for both the
		// service and its host.
		String sqlRequest = "SELECT " +
							"nagios_services.instance_id AS instance_id, " +
							"nagios_objects.name1 AS hostgroups_name, nagios_hostgroups.alias AS hostgroups_alias, " +
							"host.name1 AS host_display_name, nagios_hosts.alias AS host_alias, " +
							"service.name2 AS service_display_name, " +
							"nagios_hosts.notes AS host_notes " +
							"FROM nagios_services " +
							"Inner Join nagios_hosts ON nagios_services.host_object_id = nagios_hosts.host_object_id " +
							"Left Join nagios_hostgroup_members ON nagios_hostgroup_members.host_object_id = nagios_hosts.host_object_id " +
							"Left Join nagios_hostgroups ON nagios_hostgroups.hostgroup_id = nagios_hostgroup_members.hostgroup_id " +
							"Left Join nagios_objects ON nagios_hostgroups.hostgroup_object_id = nagios_objects.object_id " +
							"Inner Join nagios_objects AS host ON nagios_hosts.host_object_id = host.object_id " +
							"Inner Join nagios_objects AS service ON nagios_services.service_object_id = service.object_id " +
							"WHERE nagios_services.config_type = '0' AND nagios_hosts.config_type = '0'";
		
		// The query has no parameters, so nothing is bound before execution.
		PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		

		return pstmt.executeQuery();
	}
	
	/**
	 * Returns the full status row of every host, with its display name and address.
	 */
	@Override
	public ResultSet getHostsStatus(Connection connection, int centreonVersion) throws SQLException {
		// host_display_name comes from nagios_objects.name1, and address comes from nagios_hosts
		// through the same object_id. The INNER JOINs drop a status row whose object or host
		// definition is absent. There is no WHERE clause, so every instance_id is returned
		// together, and callers group rows by the instance_id column.
		String sqlRequest = "SELECT " +
							"nagios_hoststatus.instance_id AS instance_id, nagios_objects.name1 AS host_display_name, " +
							"nagios_hoststatus.status_update_time, nagios_hosts.address, " +
							"nagios_hoststatus.output, nagios_hoststatus.long_output, nagios_hoststatus.perfdata, " +
							"nagios_hoststatus.current_state, nagios_hoststatus.has_been_checked, nagios_hoststatus.should_be_scheduled, " +
							"nagios_hoststatus.current_check_attempt, nagios_hoststatus.max_check_attempts, nagios_hoststatus.last_check, " +
							"nagios_hoststatus.next_check, nagios_hoststatus.check_type, nagios_hoststatus.last_state_change, " +
							"nagios_hoststatus.last_hard_state_change, nagios_hoststatus.last_hard_state, nagios_hoststatus.last_time_up, " +
							"nagios_hoststatus.last_time_down, nagios_hoststatus.last_time_unreachable, " +
							"nagios_hoststatus.state_type, nagios_hoststatus.last_notification, " +
							"nagios_hoststatus.next_notification, nagios_hoststatus.no_more_notifications, " +
							"nagios_hoststatus.notifications_enabled, " +
							"nagios_hoststatus.problem_has_been_acknowledged, nagios_hoststatus.acknowledgement_type, " +
							"nagios_hoststatus.current_notification_number, nagios_hoststatus.passive_checks_enabled, " +
							"nagios_hoststatus.active_checks_enabled, nagios_hoststatus.event_handler_enabled, " +
							"nagios_hoststatus.flap_detection_enabled, nagios_hoststatus.is_flapping, " +
							"nagios_hoststatus.percent_state_change, nagios_hoststatus.latency, " +
							"nagios_hoststatus.execution_time, nagios_hoststatus.scheduled_downtime_depth, " +
							"nagios_hoststatus.failure_prediction_enabled, nagios_hoststatus.process_performance_data, " +
							"nagios_hoststatus.obsess_over_host, nagios_hoststatus.modified_host_attributes, " +
							"nagios_hoststatus.event_handler, nagios_hoststatus.check_command, " +
							"nagios_hoststatus.normal_check_interval, nagios_hoststatus.retry_check_interval " +  
							"FROM nagios_hoststatus " +
							"Inner Join nagios_objects ON nagios_hoststatus.host_object_id = nagios_objects.object_id " +
							"Inner Join nagios_hosts ON nagios_hosts.host_object_id = nagios_objects.object_id";
		
		PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		
		return pstmt.executeQuery();
	}
	
	/**
	 * Returns the full status row of every service, named by its host and service.
	 */
	@Override
	public ResultSet getServicesStatus(Connection connection, int centreonVersion) throws SQLException {
		// Only nagios_objects is joined. Host name, service name and instance_id therefore all
		// come from the service's own object row, as name1, name2 and instance_id. A status row
		// without a matching object is dropped.
		String sqlRequest = "SELECT " +
							"nagios_objects.instance_id AS instance_id, " +
							"nagios_objects.name1 AS host_display_name, " +
							"nagios_objects.name2 AS service_display_name, " +
							"nagios_servicestatus.status_update_time, " +
							"nagios_servicestatus.output, nagios_servicestatus.long_output, " +
							"nagios_servicestatus.perfdata, " +
							"nagios_servicestatus.current_state, " +
							"nagios_servicestatus.has_been_checked, nagios_servicestatus.should_be_scheduled, " +
							"nagios_servicestatus.current_check_attempt, " +
							"nagios_servicestatus.max_check_attempts, " +
							"nagios_servicestatus.last_check, nagios_servicestatus.next_check, " +
							"nagios_servicestatus.check_type, " +
							"nagios_servicestatus.last_state_change, " +
							"nagios_servicestatus.last_hard_state_change, nagios_servicestatus.last_hard_state, " +
							"nagios_servicestatus.last_time_ok, nagios_servicestatus.last_time_warning, " +
							"nagios_servicestatus.last_time_unknown, nagios_servicestatus.last_time_critical, " +
							"nagios_servicestatus.state_type, " +
							"nagios_servicestatus.last_notification, nagios_servicestatus.next_notification, " +
							"nagios_servicestatus.no_more_notifications, " +
							"nagios_servicestatus.notifications_enabled, nagios_servicestatus.problem_has_been_acknowledged, " +
							"nagios_servicestatus.acknowledgement_type, " +
							"nagios_servicestatus.current_notification_number, " +
							"nagios_servicestatus.passive_checks_enabled, nagios_servicestatus.active_checks_enabled, " +
							"nagios_servicestatus.event_handler_enabled, nagios_servicestatus.flap_detection_enabled, " +
							"nagios_servicestatus.is_flapping, " +
							"nagios_servicestatus.percent_state_change, " +
							"nagios_servicestatus.latency, nagios_servicestatus.execution_time, " +
							"nagios_servicestatus.scheduled_downtime_depth, " +
							"nagios_servicestatus.failure_prediction_enabled, " +
							"nagios_servicestatus.process_performance_data, nagios_servicestatus.obsess_over_service, " +
							"nagios_servicestatus.modified_service_attributes, nagios_servicestatus.event_handler, " +
							"nagios_servicestatus.check_command, nagios_servicestatus.normal_check_interval, " +
							"nagios_servicestatus.retry_check_interval " +
							"FROM nagios_servicestatus " +
							"Inner Join nagios_objects ON nagios_servicestatus.service_object_id = nagios_objects.object_id";
		
		PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		
		return pstmt.executeQuery();
	}

	/**
	 * Returns up to ten acknowledgements on a host that were entered after startDate, newest
	 * first.
	 */
	@Override
	public ResultSet getHostAcknowledgement(Connection connection, SupElementUUID id,Timestamp startDate) throws SQLException {
		// name2 IS NULL limits the match to host objects, because service objects carry the
		// service name in name2. entry_time > ? is strict, so an acknowledgement entered exactly
		// at startDate is excluded.
		String sqlRequest = "SELECT " +
							"nagios_acknowledgements.author_name AS author, " +
							"nagios_acknowledgements.comment_data AS comment, " +
							"nagios_acknowledgements.entry_time AS date " +
							"FROM nagios_acknowledgements " +
							"INNER JOIN nagios_objects ON nagios_acknowledgements.object_id = nagios_objects.object_id " +
							"WHERE nagios_acknowledgements.entry_time > ? " +
							"AND nagios_objects.instance_id = ? " +
							"AND nagios_objects.name1 = ? " +
							"AND nagios_objects.name2 IS NULL "	+
							"ORDER BY entry_time DESC " + 
							" LIMIT 10";
		
		// The three placeholders are, in order, the start timestamp, the collector instance and
		// the host name. Changing the SQL's parameter order means renumbering the setters below.
		PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		// If binding or execution throws, no ResultSet reaches the caller and the statement could
		// not be closed through one, so it is closed here before rethrowing.
		try {
			pstmt.setTimestamp(1, startDate);
			pstmt.setString(2, id.getCollectorInstance());
			pstmt.setString(3, id.getName());
			
			return pstmt.executeQuery();
		} catch (SQLException e) {
			// A failure while closing is ignored so that the SQLException rethrown below is the
			// one from binding or execution.
			try {
				pstmt.close();
			} catch (SQLException closeEx) {
				// keep the original exception
			}
			throw e;
		}
	}

	@Override
	public ResultSet getSvcAcknowledgement(Connection connection, SupElementUUID id,Timestamp startDate) throws SQLException {
		// Matches the same way as the host query, except that name2 must equal the service name.
		// The same strict entry_time bound, newest-first order and ten-row cap apply.
		String sqlRequest = "SELECT " +
							"nagios_acknowledgements.author_name AS author, " +
							"nagios_acknowledgements.comment_data AS comment, " +
							"nagios_acknowledgements.entry_time AS date " +
							"FROM nagios_acknowledgements " +
							"INNER JOIN nagios_objects ON nagios_acknowledgements.object_id = nagios_objects.object_id " +
							"WHERE nagios_acknowledgements.entry_time > ? " +
							"AND nagios_objects.instance_id = ? " +
							"AND  nagios_objects.name1 = ? "+
							"AND nagios_objects.name2 = ? "	+
							"ORDER BY entry_time DESC " + 
							" LIMIT 10";
		
		// Unlike the host variant, this method has no try/catch. If a setter or executeQuery
		// throws, the exception goes straight to the caller.
		PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		// Placeholders 1 to 4 are the start timestamp, collector instance, host name and service
		// name.
		pstmt.setTimestamp(1, startDate);
		pstmt.setString(2, id.getCollectorInstance());
		pstmt.setString(3, id.getName());
		pstmt.setString(4, id.getServiceName());
		
		return pstmt.executeQuery();
	}

	/**
	 * Returns at most one scheduled downtime on a host that has not yet ended.
	 */
	@Override
	public ResultSet getHostDowntime(Connection connection, SupElementUUID id) throws SQLException {
	
		// scheduled_end_time >= NOW() keeps downtimes that are running now or still to come. NOW()
		// uses the database server's clock, not the JVM's. Among those, the one with the latest
		// start wins. Example at 11:00 with a downtime from 10:00 to 12:00 and another from 14:00
		// to 15:00: both pass the filter, and the 14:00 one is returned.
		String sqlRequest = "SELECT " +
							"nagios_scheduleddowntime.author_name AS author, " +
							"nagios_scheduleddowntime.comment_data AS comment, " +
							"nagios_scheduleddowntime.entry_time AS date, " +
							"nagios_scheduleddowntime.scheduled_start_time AS start_date, " +
							"nagios_scheduleddowntime.scheduled_end_time AS end_date, " + 
							"nagios_scheduleddowntime.internal_downtime_id AS downtime_id " +
							"FROM nagios_scheduleddowntime " +
							"Inner Join nagios_objects ON nagios_objects.object_id = nagios_scheduleddowntime.object_id " +
							"WHERE nagios_objects.instance_id = ? " +
							"AND nagios_objects.name1 = ? " +
							"AND nagios_objects.name2 IS NULL "	+
							"AND scheduled_end_time >= NOW() "+
							"ORDER BY scheduled_start_time DESC " + 
							"LIMIT 1";
		
		// Placeholders 1 and 2 are the collector instance and the host name.
		PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		pstmt.setString(1, id.getCollectorInstance());
		pstmt.setString(2, id.getName());
		
		return pstmt.executeQuery();
	}

	/**
	 * Service counterpart of the host downtime query, also returning at most one row.
	 */
	@Override
	public ResultSet getSvcDowntime(Connection connection, SupElementUUID id) throws SQLException {
		// The selection and ordering match the host downtime query, with name2 required to equal
		// the service name instead of being NULL.
		String sqlRequest = "SELECT " +
					"nagios_scheduleddowntime.author_name AS author, " +
					"nagios_scheduleddowntime.comment_data AS comment, " +
					"nagios_scheduleddowntime.entry_time AS date, " +
					"nagios_scheduleddowntime.scheduled_start_time AS start_date, " +
					"nagios_scheduleddowntime.scheduled_end_time AS end_date, " + 
					"nagios_scheduleddowntime.internal_downtime_id AS downtime_id " +
					"FROM nagios_scheduleddowntime " +
					"Inner Join nagios_objects ON nagios_objects.object_id = nagios_scheduleddowntime.object_id " +
					"WHERE nagios_objects.instance_id = ? " +
					"AND nagios_objects.name1 = ? " +
					"AND nagios_objects.name2 = ? "	+
					"AND scheduled_end_time >= NOW() "+
					"ORDER BY scheduled_start_time DESC " + 
					"LIMIT 1";
		
		// Placeholders 1 to 3 are the collector instance, host name and service name, in the order
		// they appear in the WHERE clause.
		PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		pstmt.setString(1, id.getCollectorInstance());
		pstmt.setString(2, id.getName());
		pstmt.setString(3, id.getServiceName());
		
		return pstmt.executeQuery();
	}

}
