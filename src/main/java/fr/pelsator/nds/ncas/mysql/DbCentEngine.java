/*
 * Reads monitoring data from a Centreon engine status database through JDBC, running one query per
 * method call and returning its open ResultSet to the caller. Every method builds a fixed SQL
 * string, prepares it as a scrollable, read-only statement on the supplied connection, binds any
 * parameters and executes it. The class holds no fields, so calls may be made in any order. Host
 * and service status queries switch to a wider variant that joins the centreon schema when the
 * given version number exceeds 2000, and acknowledgement and downtime lookups identify a host or
 * service by the collector instance, host name and service name taken from a SupElementUUID.
 */
package fr.pelsator.nds.ncas.mysql;

import fr.pelsator.nds.lib.commons.SupElementUUID;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Connection to centreon database. With centEngineDB, we have all information about engine used to get current status of Services
 * & Hosts.
 *
 */
public class DbCentEngine implements DbStatus {

  /**
   * Returns one row per engine instance, with no filter, and renames columns (for example
   * last_alive to status_update_time), so callers must read the aliases rather than the table's
   * own column names.
   */
  @Override
  public ResultSet getInstances(final Connection connection) throws SQLException {

    String sqlRequest = "SELECT instances.instance_id, instances.name AS instance_name, instances.description AS instance_description, instances.last_alive status_update_time, "
        + "instances.start_time program_start_time, instances.end_time program_end_time, instances.running AS is_currently_running, instances.pid AS process_id, "
        + "instances.notifications AS notifications_enabled FROM instances";
    // Scroll-insensitive and read-only so the caller can move the cursor back and forth over a
    // snapshot; the statement is not closed here, because closing a statement also closes the
    // ResultSet it produced.
    PreparedStatement pstmt = connection.prepareStatement(sqlRequest,ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
    return pstmt.executeQuery();
  }

  /**
   * Returns one row per host, hostgroup and service combination: a host in two groups with three
   * enabled services yields six rows.
   */
  @Override
  public ResultSet getArchitecture(final Connection connection) throws SQLException {

    // hostgroups.name is selected twice, under both hostgroups_name and hostgroups_alias. Because
    // the WHERE clause tests services.enabled, a host for which the left join found no service has
    // NULL there and is dropped, so only enabled hosts with at least one enabled service appear; a
    // host in no group still appears, with NULL group columns.
    String sqlRequest = "SELECT hosts.instance_id AS instance_id, hostgroups.name AS hostgroups_name, hostgroups.name AS hostgroups_alias, "
        + "hosts.name AS host_display_name, hosts.alias AS host_alias, services.description AS service_display_name, hosts.notes AS host_notes "
        + "FROM hosts "
        + "Left Join hosts_hostgroups ON hosts_hostgroups.host_id = hosts.host_id "
        + "Left Join hostgroups ON hostgroups.hostgroup_id = hosts_hostgroups.hostgroup_id "
        + "Left Join services ON services.host_id = hosts.host_id "
        + "WHERE hosts.enabled = '1' AND services.enabled = '1'";

    // Same cursor settings as every other query here; the caller owns the returned ResultSet and
    // its statement.
    PreparedStatement pstmt = connection.prepareStatement(sqlRequest,ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
    return pstmt.executeQuery();
  }

  /**
   * Returns the status of every enabled host; centreonVersion only chooses between two SQL texts,
   * which share every column except the trailing geo_coords.
   */
  @Override
  public ResultSet getHostsStatus(final Connection connection, final int centreonVersion) throws SQLException {

    // Base query used when centreonVersion is 2000 or less; hosts.output is selected a second time
    // as long_output, so both columns carry the same text.
    String sqlRequest = "SELECT hosts.instance_id AS instance_id, hosts.name AS host_display_name, hosts.last_update status_update_time, "
        + "hosts.address, hosts.output, hosts.output AS long_output, hosts.perfdata, hosts.state AS current_state, hosts.checked AS has_been_checked, "
        + "hosts.should_be_scheduled, hosts.check_attempt AS current_check_attempt, hosts.max_check_attempts, "
        + "hosts.last_check last_check, hosts.next_check next_check, hosts.check_type, "
        + "hosts.last_state_change last_state_change, hosts.last_hard_state_change last_hard_state_change, hosts.last_hard_state AS last_hard_state, "
        + "hosts.last_time_up last_time_up, hosts.last_time_down last_time_down, hosts.last_time_unreachable last_time_unreachable, hosts.state_type, "
        + "hosts.last_notification last_notification, hosts.next_host_notification next_host_notification, "
        + "hosts.no_more_notifications, hosts.notify AS notifications_enabled, "
        + "hosts.acknowledged AS problem_has_been_acknowledged, hosts.acknowledgement_type, hosts.notification_number AS current_notification_number, "
        + "hosts.passive_checks AS passive_checks_enabled, hosts.active_checks AS active_checks_enabled, "
        + "hosts.event_handler_enabled, hosts.flap_detection AS flap_detection_enabled, hosts.flapping AS is_flapping, "
        + "hosts.percent_state_change, hosts.latency, hosts.execution_time, hosts.scheduled_downtime_depth, "
        + "hosts.failure_prediction AS failure_prediction_enabled, hosts.process_perfdata AS process_performance_data, hosts.obsess_over_host, "
        + "hosts.modified_attributes AS modified_host_attributes, hosts.event_handler, "
        + "hosts.check_command, hosts.check_interval AS normal_check_interval, hosts.retry_interval AS retry_check_interval "
        + "FROM hosts " + "WHERE hosts.enabled = '1'";

    // The test is strictly greater: 2000 keeps the base query, 2001 takes the variant below.
    if (centreonVersion > 2000) {
      // Adds host.geo_coords by inner-joining the host table of the centreon schema on host_id, so
      // an enabled host with no matching row in centreon.host is left out of the result, unlike in
      // the base query.
      sqlRequest = "SELECT hosts.instance_id AS instance_id, hosts.name AS host_display_name, hosts.last_update status_update_time, "
          + "hosts.address, hosts.output, hosts.output AS long_output, hosts.perfdata, hosts.state AS current_state, hosts.checked AS has_been_checked, "
          + "hosts.should_be_scheduled, hosts.check_attempt AS current_check_attempt, hosts.max_check_attempts, "
          + "hosts.last_check last_check, hosts.next_check next_check, hosts.check_type, "
          + "hosts.last_state_change last_state_change, hosts.last_hard_state_change last_hard_state_change, hosts.last_hard_state AS last_hard_state, "
          + "hosts.last_time_up last_time_up, hosts.last_time_down last_time_down, hosts.last_time_unreachable last_time_unreachable, hosts.state_type, "
          + "hosts.last_notification last_notification, hosts.next_host_notification next_host_notification, "
          + "hosts.no_more_notifications, hosts.notify AS notifications_enabled, "
          + "hosts.acknowledged AS problem_has_been_acknowledged, hosts.acknowledgement_type, hosts.notification_number AS current_notification_number, "
          + "hosts.passive_checks AS passive_checks_enabled, hosts.active_checks AS active_checks_enabled, "
          + "hosts.event_handler_enabled, hosts.flap_detection AS flap_detection_enabled, hosts.flapping AS is_flapping, "
          + "hosts.percent_state_change, hosts.latency, hosts.execution_time, hosts.scheduled_downtime_depth, "
          + "hosts.failure_prediction AS failure_prediction_enabled, hosts.process_perfdata AS process_performance_data, hosts.obsess_over_host, "
          + "hosts.modified_attributes AS modified_host_attributes, hosts.event_handler, "
          + "hosts.check_command, hosts.check_interval AS normal_check_interval, hosts.retry_interval AS retry_check_interval, host.geo_coords "
          + "FROM hosts " + "Inner Join centreon.host ON hosts.host_id = host.host_id " + "WHERE hosts.enabled = '1'";
    }
    // The query is fixed text with no bound parameters.
    PreparedStatement pstmt = connection.prepareStatement(sqlRequest,ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
    return pstmt.executeQuery();
  }

  /**
   * Returns the status of every enabled service with its host's name and instance, one row per
   * service; version selection works as in getHostsStatus.
   */
  @Override
  public ResultSet getServicesStatus(final Connection connection, final int centreonVersion) throws SQLException {

    // The inner join on hosts drops any service whose host_id has no hosts row; hosts.enabled is
    // not tested here, so enabled services of disabled hosts are still returned.
    String sqlRequest = "SELECT hosts.instance_id AS instance_id, hosts.name AS host_display_name, services.description AS service_display_name, "
        + "services.last_update status_update_time, services.output, services.output AS long_output, services.perfdata, services.state AS current_state, "
        + "services.checked AS has_been_checked, services.should_be_scheduled, services.check_attempt AS current_check_attempt, services.max_check_attempts, "
        + "services.last_check last_check, services.next_check next_check, services.check_type, "
        + "services.last_state_change last_state_change, services.last_hard_state_change last_hard_state_change, services.last_hard_state AS last_hard_state, "
        + "services.last_time_ok last_time_ok, services.last_time_warning last_time_warning, services.last_time_unknown last_time_unknown, services.last_time_critical last_time_critical, services.state_type, "
        + "services.last_notification last_notification, services.next_notification next_notification, "
        + "services.no_more_notifications, services.notify AS notifications_enabled, "
        + "services.acknowledged AS problem_has_been_acknowledged, services.acknowledgement_type, services.notification_number AS current_notification_number, "
        + "services.passive_checks AS passive_checks_enabled, services.active_checks AS active_checks_enabled, "
        + "services.event_handler_enabled AS event_handler_enabled, services.flap_detection AS flap_detection_enabled, services.flapping AS is_flapping, "
        + "services.percent_state_change, services.latency, services.execution_time, services.scheduled_downtime_depth, "
        + "services.failure_prediction AS failure_prediction_enabled, services.process_perfdata AS process_performance_data, services.obsess_over_service, "
        + "services.modified_attributes AS modified_service_attributes, services.event_handler, "
        + "services.check_command, services.check_interval AS normal_check_interval, services.retry_interval AS retry_check_interval " + "FROM services "
        + "Inner Join hosts ON services.host_id = hosts.host_id " + "WHERE services.enabled = '1'";

    // Same threshold as the host query: values above 2000 switch to the variant with geo_coords.
    if (centreonVersion > 2000) {
      // Adds a second inner join to centreon.service on service_id to read geo_coords; services
      // without a row there drop out of the result.
      sqlRequest = "SELECT hosts.instance_id AS instance_id, hosts.name AS host_display_name, services.description AS service_display_name, "
          + "services.last_update status_update_time, services.output, services.output AS long_output, services.perfdata, services.state AS current_state, "
          + "services.checked AS has_been_checked, services.should_be_scheduled, services.check_attempt AS current_check_attempt, services.max_check_attempts, "
          + "services.last_check last_check, services.next_check next_check, services.check_type, "
          + "services.last_state_change last_state_change, services.last_hard_state_change last_hard_state_change, services.last_hard_state AS last_hard_state, "
          + "services.last_time_ok last_time_ok, services.last_time_warning last_time_warning, services.last_time_unknown last_time_unknown, services.last_time_critical last_time_critical, services.state_type, "
          + "services.last_notification last_notification, services.next_notification next_notification, "
          + "services.no_more_notifications, services.notify AS notifications_enabled, "
          + "services.acknowledged AS problem_has_been_acknowledged, services.acknowledgement_type, services.notification_number AS current_notification_number, "
          + "services.passive_checks AS passive_checks_enabled, services.active_checks AS active_checks_enabled, "
          + "services.event_handler_enabled AS event_handler_enabled, services.flap_detection AS flap_detection_enabled, services.flapping AS is_flapping, "
          + "services.percent_state_change, services.latency, services.execution_time, services.scheduled_downtime_depth, "
          + "services.failure_prediction AS failure_prediction_enabled, services.process_perfdata AS process_performance_data, services.obsess_over_service, "
          + "services.modified_attributes AS modified_service_attributes, services.event_handler, "
          + "services.check_command, services.check_interval AS normal_check_interval, services.retry_interval AS retry_check_interval, service.geo_coords "
          + "FROM services " + "Inner Join hosts ON services.host_id = hosts.host_id "
          + "Inner Join centreon.service ON service.service_id = services.service_id " + "WHERE services.enabled = '1'";
    }
    PreparedStatement pstmt = connection.prepareStatement(sqlRequest,ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
    return pstmt.executeQuery();
  }

  /**
   * Returns up to ten host-level acknowledgements entered strictly after startDate, newest first,
   * for the host named by id on its collector instance.
   */
  @Override
  public ResultSet getHostAcknowledgement(final Connection connection, final SupElementUUID id, final Timestamp startDate) throws SQLException {

    // A host-level acknowledgement is one whose service_id is NULL or 0; rows with any other
    // service_id belong to services and are skipped here.
    String sqlRequest = "SELECT acknowledgements.author AS author, acknowledgements.comment_data AS comment, acknowledgements.entry_time AS date "
        + "FROM acknowledgements " + "INNER JOIN hosts ON acknowledgements.host_id = hosts.host_id "
        + "WHERE (acknowledgements.service_id is null OR acknowledgements.service_id = '0') "
        + "AND acknowledgements.entry_time > ? AND hosts.instance_id = ? AND hosts.name = ? "
        + " ORDER BY entry_time DESC  LIMIT 10";

    PreparedStatement pstmt = connection.prepareStatement(sqlRequest,ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
    // entry_time is compared as Unix seconds, so the milliseconds from getTime are divided by 1000
    // with truncation: 5,500 ms binds 5, and an acknowledgement at second 5 is then excluded by
    // the strict comparison.
    pstmt.setLong(1, startDate.getTime() / 1000);
    // Parameters are bound in placeholder order: collector instance, then host name.
    pstmt.setString(2, id.getCollectorInstance());
    pstmt.setString(3, id.getName());

    return pstmt.executeQuery();

  }

  /**
   * Same as getHostAcknowledgement but for one service, matched by its description on the given
   * host and instance.
   */
  @Override
  public ResultSet getSvcAcknowledgement(final Connection connection, final SupElementUUID id, final Timestamp startDate) throws SQLException {
    // The services join uses only service_id, so the host is pinned through
    // acknowledgements.host_id and hosts.name, and the service through services.description; at
    // most ten rows, newest entry_time first.
    String sqlRequest = "SELECT acknowledgements.author AS author, acknowledgements.comment_data AS comment, acknowledgements.entry_time AS date "
        + "FROM acknowledgements " + "INNER JOIN hosts ON acknowledgements.host_id = hosts.host_id "
        + "INNER JOIN services ON acknowledgements.service_id = services.service_id "
        + "WHERE acknowledgements.entry_time > ? AND hosts.instance_id = ? AND hosts.name = ? AND services.description = ? " + "ORDER BY entry_time DESC  LIMIT 10";

    PreparedStatement pstmt = connection.prepareStatement(sqlRequest,ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
    // Seconds, truncated, as in getHostAcknowledgement.
    pstmt.setLong(1, startDate.getTime() / 1000);
    pstmt.setString(2, id.getCollectorInstance());
    pstmt.setString(3, id.getName());
    // The fourth placeholder is the service description.
    pstmt.setString(4, id.getServiceName());
    return pstmt.executeQuery();
  }

  /**
   * Returns at most one row: the host-level downtime for the given host with the latest start_time
   * among those not cancelled and not yet ended.
   */
  @Override
  public ResultSet getHostDowntime(final Connection connection,final SupElementUUID id) throws SQLException {

    // A downtime counts as host-level only when service_id is NULL here. end_time is stored as
    // Unix seconds and turned into a datetime for comparison with NOW(), so a downtime scheduled
    // for the future also matches, and one ending exactly now still matches because of >=.
    String sqlRequest = "SELECT downtimes.author AS author, "
        + "downtimes.comment_data AS comment, "
        + "downtimes.entry_time AS date, "
        + "downtimes.start_time AS start_date, "
        + "downtimes.end_time AS end_date, "
        + "downtimes.internal_id AS downtime_id "
        + "FROM downtimes "
        + "INNER JOIN hosts ON downtimes.host_id = hosts.host_id "
        + "WHERE downtimes.service_id is null "
        + "AND hosts.instance_id = ? AND hosts.name = ?  "
        + "AND FROM_UNIXTIME(end_time) >= NOW() "
        + "AND downtimes.cancelled = 0 "
        + "ORDER BY start_time DESC "
        + "LIMIT 1";

    // No start date is bound here; the time filter uses the database server's clock through NOW().
    PreparedStatement pstmt = connection.prepareStatement(sqlRequest,ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
    pstmt.setString(1, id.getCollectorInstance());
    pstmt.setString(2, id.getName());
    return pstmt.executeQuery();
  }

  /**
   * Service counterpart of getHostDowntime, also returning zero or one row.
   */
  @Override
  public ResultSet getSvcDowntime(final Connection connection,final SupElementUUID id) throws SQLException {

    // The services join requires both the downtime's host and its service_id, so a matching
    // service description on one host cannot pull in another host's downtime; ordering by
    // start_time DESC with LIMIT 1 keeps the latest-starting active downtime.
    String sqlRequest = "SELECT downtimes.author AS author, "
        + "downtimes.comment_data AS comment, "
        + "downtimes.entry_time AS date, "
        + "downtimes.start_time AS start_date, "
        + "downtimes.end_time AS end_date, "
        + "downtimes.internal_id AS downtime_id "
        + "FROM downtimes "
        + "INNER JOIN hosts ON downtimes.host_id = hosts.host_id "
        + "INNER JOIN services ON services.host_id = hosts.host_id AND downtimes.service_id = services.service_id "
        + "WHERE hosts.instance_id = ? AND hosts.name = ? "
        + "AND services.description = ? "
        + "AND FROM_UNIXTIME(end_time) >= NOW() "
        + "AND downtimes.cancelled = 0 "
        + "ORDER BY start_time DESC "
        + "LIMIT 1";

    PreparedStatement pstmt = connection.prepareStatement(sqlRequest,ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
    // Placeholders in order: collector instance, host name, service description; an empty
    // ResultSet means no active downtime matched.
    pstmt.setString(1, id.getCollectorInstance());
    pstmt.setString(2, id.getName());
    pstmt.setString(3, id.getServiceName());
    return pstmt.executeQuery();
  }
}
