/*
 * Reads monitoring data from a MySQL schema through static query methods that take a JDBC
 * Connection from the caller and keep no state between calls. The map-building methods read every
 * row and key it by a SupElementUUID built from the collector prefix in SharedMemory's
 * configuration, the fixed string "1", the host name and the service description. They close their
 * ResultSet and statement before returning. The other methods bind their parameters and return an
 * open, scroll-insensitive, read-only ResultSet that the caller must close. Hostgroup filters
 * expand into one ? placeholder per array entry, bound in array order after any other parameters.
 */
package fr.pelsator.nds.ncas.mysql;

import fr.pelsator.nds.lib.commons.SupElementUUID;
import fr.pelsator.nds.lib.ncas.models.MetricModel;
import fr.pelsator.nds.ncas.session.ConfigurationModel;
import fr.pelsator.nds.ncas.session.SharedMemory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import static java.sql.ResultSet.CONCUR_READ_ONLY;
import static java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE;

public final class DbCentstorage {

  /**
   * Joins each metric to its index row and returns one MetricModel per key. The key has no metric
   * name, so rows for the same host and service overwrite each other and only the last row read
   * stays in the map. The min and storage_type columns are selected but never read.
   */
  public static HashMap<SupElementUUID, MetricModel> getAllMetrics(Connection connection) throws SQLException {
    String sqlRequest = "SELECT metrics.metric_id, metrics.metric_name, metrics.unit_name, metrics.warn, metrics.crit, metrics.`min`, metrics.`max`, metrics.`current_value`, index_data.host_name, index_data.service_description, index_data.storage_type FROM index_data Inner Join metrics ON index_data.id = metrics.index_id";
    PreparedStatement pstmt = connection.prepareStatement(sqlRequest, TYPE_SCROLL_INSENSITIVE, CONCUR_READ_ONLY);
    HashMap<SupElementUUID, MetricModel> retour = new HashMap();
    ConfigurationModel cm = SharedMemory.getInstance().getConfiguration();
    ResultSet res = pstmt.executeQuery();
    // Moves the cursor before the first row so the loop below starts at row one; a fresh ResultSet
    // is already there, so this has no effect on a new query.
    res.beforeFirst();
    try {
      while (res.next()) {
        SupElementUUID uuid = new SupElementUUID(cm.getCollectorPrefix(), "1", res.getString("host_name"), res.getString("service_description"));
        MetricModel mm = new MetricModel();
        // getDouble returns 0 for a SQL NULL, so a metric with no crit, max, warn or current value
        // gets 0.0 rather than a missing value.
        mm.setCritical(res.getDouble("crit"));
        mm.setMaximum(res.getDouble("max"));
        mm.setName(res.getString("metric_name"));
        mm.setUnit(res.getString("unit_name"));
        mm.setValue(res.getDouble("current_value"));
        mm.setWarning(res.getDouble("warn"));
        mm.setMetricId(res.getInt("metric_id"));
        retour.put(uuid, mm);
      }
    } finally {
      res.close();
      pstmt.close();
    }
    return retour;
  }
  
  /**
   * Same join as the no-filter overload, limited to hosts in the given hostgroups. Here the key
   * includes the metric name, so each metric of a service gets its own entry.
   */
  public static HashMap<SupElementUUID, MetricModel> getAllMetrics(Connection connection, String[] hostgroups) throws SQLException {
    // Builds one placeholder per group, for example {"a","b","c"} gives "?,?,?". An empty array
    // gives "in ()", which MySQL does not accept, so executeQuery throws SQLException.
    StringBuilder sb = new StringBuilder();
    for (String h : hostgroups) {
      if (sb.length() != 0) {
        sb.append(",");
      }
      sb.append("?");
    }
    String sqlRequest = "SELECT metrics.metric_id, metrics.metric_name, metrics.unit_name, metrics.warn, metrics.crit, metrics.`min`, metrics.`max`, metrics.`current_value`, index_data.host_name, index_data.service_description, index_data.storage_type, hostgroups.name "
            + "FROM index_data JOIN metrics ON index_data.id = metrics.index_id "
            + "JOIN hosts_hostgroups ON hosts_hostgroups.host_id = `index_data`.host_id "
            + "JOIN hostgroups ON hostgroups.hostgroup_id = hosts_hostgroups.hostgroup_id "
            + "WHERE hostgroups.`name` in ("+sb.toString()+")";
    PreparedStatement pstmt = connection.prepareStatement(sqlRequest, TYPE_SCROLL_INSENSITIVE, CONCUR_READ_ONLY);
    int index = 1;
    // Binds the group names from index 1 in array order, matching the placeholders built above.
    for (String h : hostgroups) {
      pstmt.setString(index++, h);
    }
    HashMap<SupElementUUID, MetricModel> retour = new HashMap();
    ConfigurationModel cm = SharedMemory.getInstance().getConfiguration();
    ResultSet res = pstmt.executeQuery();
    res.beforeFirst();
    try {
      // A host that belongs to several of the listed groups returns the same metric once per
      // group; the identical key means put keeps a single entry.
      while (res.next()) {
        SupElementUUID uuid = new SupElementUUID(cm.getCollectorPrefix(), "1", res.getString("host_name"), res.getString("service_description"), res.getString("metric_name"));
        MetricModel mm = new MetricModel();
        mm.setCritical(res.getDouble("crit"));
        mm.setMaximum(res.getDouble("max"));
        mm.setName(res.getString("metric_name"));
        mm.setUnit(res.getString("unit_name"));
        mm.setValue(res.getDouble("current_value"));
        mm.setWarning(res.getDouble("warn"));
        mm.setMetricId(res.getInt("metric_id"));
        retour.put(uuid, mm);
      }
    } finally {
      res.close();
      pstmt.close();
    }
    return retour;
  }
  
  /**
   * Maps each host and service in the listed hostgroups to its index_data id. It has no metrics
   * join, so a service appears even if it has no metric rows. Duplicate rows from multiple groups
   * collapse onto one key.
   */
  public static HashMap<SupElementUUID, Integer> getAllStatus(Connection connection, String[] hostgroups) throws SQLException {
    StringBuilder sb = new StringBuilder();
    for (String h : hostgroups) {
      if (sb.length() != 0) {
        sb.append(",");
      }
      sb.append("?");
    }
    String sqlRequest = "SELECT index_data.id, index_data.host_name, index_data.service_description, index_data.storage_type, hostgroups.name "
            + "FROM index_data JOIN hosts_hostgroups ON hosts_hostgroups.host_id = `index_data`.host_id "
            + "JOIN hostgroups ON hostgroups.hostgroup_id = hosts_hostgroups.hostgroup_id "
            + "WHERE hostgroups.`name` in ("+sb.toString()+")";
    PreparedStatement pstmt = connection.prepareStatement(sqlRequest, TYPE_SCROLL_INSENSITIVE, CONCUR_READ_ONLY);
    int index = 1;
    for (String h : hostgroups) {
      pstmt.setString(index++, h);
    }
    HashMap<SupElementUUID, Integer> retour = new HashMap();
    ConfigurationModel cm = SharedMemory.getInstance().getConfiguration();
    ResultSet res = pstmt.executeQuery();
    res.beforeFirst();
    try {
      while (res.next()) {
        SupElementUUID uuid = new SupElementUUID(cm.getCollectorPrefix(), "1", res.getString("host_name"), res.getString("service_description"));
        retour.put(uuid, res.getInt("id"));
      }
    } finally {
      res.close();
      pstmt.close();
    }
    return retour;
  }
  
  /**
   * Delegates with filterByEnableHost set to true, so only enabled hosts match.
   */
  public static ResultSet getRrdFilename(Connection connection, SupElementUUID id) throws SQLException {
    return getRrdFilename(connection, id, true);
  }
  
  /**
   * Returns the metric rows of one host and service, trying several spellings of each name. When
   * filterByEnableHost is true, the query also joins hosts and requires hosts.enabled = 1. That
   * join also drops index rows whose host_id has no hosts row.
   */
  public static ResultSet getRrdFilename(Connection connection, SupElementUUID id, boolean filterByEnableHost) throws SQLException {
    // Escapes the service name: each "/" becomes "#S#" and each backslash becomes "#BS#". The
    // regex "\\\\" matches a single backslash, so "disk/C:\" becomes "disk#S#C:#BS#".
    String serviceName = id.getServiceName().replaceAll("/", "#S#").replaceAll("\\\\", "#BS#");
    String sqlRequest = "SELECT metrics.metric_id, metrics.metric_name, metrics.unit_name, metrics.warn, metrics.crit, metrics.`min`, metrics.`max`, index_data.storage_type FROM index_data Inner Join metrics ON index_data.id = metrics.index_id";
    if(filterByEnableHost){
      sqlRequest += " Inner Join hosts ON index_data.host_id = hosts.host_id";
    }
    // The service comparisons use LIKE, so any % or _ inside a service name acts as a wildcard
    // rather than a literal character.
    sqlRequest += " WHERE (index_data.host_name = ? OR index_data.host_name = ?)"
            + " AND (index_data.service_description like ? OR index_data.service_description like ? OR index_data.service_description like ? OR index_data.service_description like ?)";
    if(filterByEnableHost){
      sqlRequest += " AND hosts.enabled = ?";
    }
    PreparedStatement pstmt = connection.prepareStatement(sqlRequest, TYPE_SCROLL_INSENSITIVE, CONCUR_READ_ONLY);
    // Each name is bound twice, whole and cut to its first 74 characters. A 80-character host name
    // binds both forms; a name of 74 characters or fewer binds the same value twice.
    pstmt.setString(1, id.getName());
    pstmt.setString(2, (id.getName().length() > 74 ? id.getName().substring(0, 74) : id.getName()));
    // Parameters 3 to 6 are, in order, the escaped service name, its 74-character prefix, the raw
    // service name and its 74-character prefix.
    pstmt.setString(3, serviceName);
    pstmt.setString(4, (serviceName.length() > 74 ? serviceName.substring(0, 74) : serviceName));
    pstmt.setString(5, id.getServiceName());
    pstmt.setString(6, (id.getServiceName().length() > 74 ? id.getServiceName().substring(0, 74) : id.getServiceName()));
    // Parameter 7 exists only when the hosts join and enabled clause were appended; binding it
    // otherwise would exceed the placeholder count.
    if(filterByEnableHost){
      pstmt.setInt(7, 1);
    }
    return pstmt.executeQuery();
  }
  
  /**
   * Returns the last hard state and the time of its last change for one service id; an unknown id
   * gives an empty ResultSet.
   */
  public static ResultSet getLastHardStateChange(Connection connection, int service_id) throws SQLException {
    String sqlRequest = "SELECT last_hard_state_change,last_hard_state FROM services WHERE service_id = ?";
    PreparedStatement pstmt = connection.prepareStatement(sqlRequest, TYPE_SCROLL_INSENSITIVE, CONCUR_READ_ONLY);
    pstmt.setInt(1, service_id);
    return pstmt.executeQuery();
  }
  
  /**
   * Uses the same name matching as the ResultSet overload, without the hosts filter, and adds an
   * exact metric name test. It returns the first matching metric_id with ".rrd" appended, so id 42
   * gives "42.rrd". It returns null when no row matches. The query has no ORDER BY, so when
   * several rows match, the database decides which row comes first.
   */
  public static String getRrdFilename(Connection connection, SupElementUUID id, String metric_name) throws SQLException {
    String retour = null;
    String serviceName = id.getServiceName().replaceAll("/", "#S#").replaceAll("\\\\", "#BS#");
    String sqlRequest = "SELECT metrics.metric_id FROM index_data Inner Join metrics ON index_data.id = metrics.index_id WHERE (index_data.host_name = ? OR index_data.host_name = ?) AND (index_data.service_description like ? OR index_data.service_description like ? OR index_data.service_description like ? OR index_data.service_description like ?) AND metrics.metric_name = ?";
    PreparedStatement pstmt = connection.prepareStatement(sqlRequest, TYPE_SCROLL_INSENSITIVE, CONCUR_READ_ONLY);
    pstmt.setString(1, id.getName());
    pstmt.setString(2, (id.getName().length() > 74 ? id.getName().substring(0, 74) : id.getName()));
    pstmt.setString(3, serviceName);
    pstmt.setString(4, (serviceName.length() > 74 ? serviceName.substring(0, 74) : serviceName));
    pstmt.setString(5, id.getServiceName());
    pstmt.setString(6, (id.getServiceName().length() > 74 ? id.getServiceName().substring(0, 74) : id.getServiceName()));
    pstmt.setString(7, metric_name);
    ResultSet res = pstmt.executeQuery();
    try {
      if (res.next()) {
        retour = res.getString("metric_id") + ".rrd";
      }
    } finally {
      res.close();
      pstmt.close();
    }
    return retour;
  }

  /**
   * Returns log rows for the host itself, where service_description is NULL, with ctime between
   * start and end inclusive and msg_type below '6'. At most 100 rows come back, and with no ORDER
   * BY the database decides which ones.
   */
  public static ResultSet getHostEvents(Connection connection, SupElementUUID id, long start, long end) throws SQLException {
    String sqlRequest = "SELECT `logs`.ctime AS timstamp, `logs`.status, `logs`.output, `logs`.notification_cmd, `logs`.notification_contact, `logs`.type, `logs`.retry, `logs`.msg_type FROM `logs` WHERE `logs`.host_name = ? AND `logs`.service_description IS NULL AND `logs`.ctime >= ? AND `logs`.ctime <= ? AND `logs`.msg_type < '6' LIMIT 100";
    PreparedStatement pstmt = connection.prepareStatement(sqlRequest, TYPE_SCROLL_INSENSITIVE, CONCUR_READ_ONLY);
    pstmt.setString(1, id.getName());
    pstmt.setLong(2, start);
    pstmt.setLong(3, end);
    return pstmt.executeQuery();
  }
  
  /**
   * The service counterpart of the host window query: the service description must equal the raw
   * service name, with no escaping and no truncation. The same inclusive bounds and 100-row cap
   * apply.
   */
  public static ResultSet getServiceEvents(Connection connection, SupElementUUID id, long start, long end) throws SQLException {
    String sqlRequest = "SELECT `logs`.ctime AS timstamp, `logs`.status, `logs`.output, `logs`.notification_cmd, `logs`.notification_contact, `logs`.type, `logs`.retry, `logs`.msg_type FROM `logs` WHERE `logs`.host_name = ? AND `logs`.service_description = ? AND `logs`.ctime >= ? AND `logs`.ctime <= ? AND `logs`.msg_type < '6' LIMIT 100";
    PreparedStatement pstmt = connection.prepareStatement(sqlRequest, TYPE_SCROLL_INSENSITIVE, CONCUR_READ_ONLY);
    pstmt.setString(1, id.getName());
    pstmt.setString(2, id.getServiceName());
    pstmt.setLong(3, start);
    pstmt.setLong(4, end);
    return pstmt.executeQuery();
  }
  
  /**
   * onlyHard binds type = 1 when true and type = 0 when false, so false returns only type-0 rows,
   * not both kinds. Bind order is type, start, end, then the groups from index 4.
   */
  public static ResultSet getEvents(Connection connection, String[] hostgroups, long start, long end, boolean onlyHard) throws SQLException {
    StringBuilder sb = new StringBuilder();
    for (String h : hostgroups) {
      if (sb.length() != 0) {
        sb.append(",");
      }
      sb.append("?");
    }
    String sqlRequest = "SELECT hostgroups.`name`,`logs`.ctime,`logs`.host_id,`logs`.service_id,`logs`.host_name,`logs`.service_description,`logs`.msg_type,`logs`.notification_cmd,`logs`.notification_contact,`logs`.output,`logs`.retry,`logs`.type,`logs`.`status` "
            + "FROM hostgroups "
            + "JOIN hosts_hostgroups ON hostgroups.hostgroup_id = hosts_hostgroups.hostgroup_id "
            + "JOIN `logs` ON hosts_hostgroups.host_id = `logs`.host_id "
            + "WHERE `logs`.msg_type in ('0','1','2','3','10','11') AND `logs`.type = ?  AND `logs`.ctime >= ? AND `logs`.ctime <= ? "
            + "AND hostgroups.`name` in ("+sb.toString()+") ORDER BY ctime DESC";
    PreparedStatement pstmt = connection.prepareStatement(sqlRequest, TYPE_SCROLL_INSENSITIVE, CONCUR_READ_ONLY);
    pstmt.setInt(1, ((onlyHard)?1:0));
    pstmt.setLong(2, start);
    pstmt.setLong(3, end);
    int index = 4;
    for (String h : hostgroups) {
      pstmt.setString(index++, h);
    }
    return pstmt.executeQuery();
  }
  
  /**
   * Same as the onlyHard overload without the type condition, so rows of every type are returned.
   * start and end take indexes 1 and 2, and the groups start at index 3.
   */
  public static ResultSet getEvents(Connection connection, String[] hostgroups, long start, long end) throws SQLException {
    StringBuilder sb = new StringBuilder();
    for (String h : hostgroups) {
      if (sb.length() != 0) {
        sb.append(",");
      }
      sb.append("?");
    }
    String sqlRequest = "SELECT hostgroups.`name`,`logs`.ctime,`logs`.host_id,`logs`.service_id,`logs`.host_name,`logs`.service_description,`logs`.msg_type,`logs`.notification_cmd,`logs`.notification_contact,`logs`.output,`logs`.retry,`logs`.type,`logs`.`status` "
            + "FROM hostgroups "
            + "JOIN hosts_hostgroups ON hostgroups.hostgroup_id = hosts_hostgroups.hostgroup_id "
            + "JOIN `logs` ON hosts_hostgroups.host_id = `logs`.host_id "
            + "WHERE `logs`.msg_type in ('0','1','2','3','10','11') AND `logs`.ctime >= ? AND `logs`.ctime <= ? "
            + "AND hostgroups.`name` in ("+sb.toString()+") ORDER BY ctime DESC";
    PreparedStatement pstmt = connection.prepareStatement(sqlRequest, TYPE_SCROLL_INSENSITIVE, CONCUR_READ_ONLY);
    pstmt.setLong(1, start);
    pstmt.setLong(2, end);
    int index = 3;
    for (String h : hostgroups) {
      pstmt.setString(index++, h);
    }
    return pstmt.executeQuery();
  }
  
  /**
   * Start and end are bound first, then the groups. Only events lying fully inside the window
   * count. Rows are grouped per host and sum durations over states 1 and 2. SUM skips NULL
   * differences, so an event with a NULL ack_time adds nothing to ackduration.
   */
  public static ResultSet getHostsStateEvents(Connection connection, String[] hostgroups, long start, long end) throws SQLException {
    StringBuilder sb = new StringBuilder();
    for (String h : hostgroups) {
      if (sb.length() != 0) {
        sb.append(",");
      }
      sb.append("?");
    }
    // The sums run over every joined row. A host in two listed groups counts each event once per
    // group, so a single 600-second event yields an eventduration of 1200.
    String sqlRequest = "SELECT hostgroups.`name`, SUM(hoststateevents.end_time - hoststateevents.start_time) AS eventduration, "
            + "SUM(hoststateevents.end_time - hoststateevents.ack_time) AS ackduration, "
            + "hosts.name AS host_name, hoststateevents.state, hoststateevents.in_downtime, hoststateevents.last_update "
            + "FROM hostgroups "
            + "JOIN hosts_hostgroups ON hostgroups.hostgroup_id = hosts_hostgroups.hostgroup_id "
            + "JOIN hoststateevents ON hosts_hostgroups.host_id = hoststateevents.host_id "
            + "JOIN hosts ON hoststateevents.host_id = hosts.host_id "
            + "WHERE hoststateevents.start_time >= ? AND hoststateevents.end_time <= ? AND hoststateevents.state in (1,2) "
            + "AND hostgroups.`name` in ("+sb.toString()+") "
            + "GROUP BY hosts.host_id";
    PreparedStatement pstmt = connection.prepareStatement(sqlRequest, TYPE_SCROLL_INSENSITIVE, CONCUR_READ_ONLY);
    pstmt.setLong(1, start);
    pstmt.setLong(2, end);
    int index = 3;
    for (String h : hostgroups) {
      pstmt.setString(index++, h);
    }
    return pstmt.executeQuery();
  }
  
  /**
   * Service counterpart of getHostsStateEvents with the extra in_ack column. Rows are still
   * grouped by host, so the events of all services on a host add into one row per host. Binding
   * follows the same order: start, end, then groups from index 3.
   */
  public static ResultSet getServicesStateEvents(Connection connection, String[] hostgroups, long start, long end) throws SQLException {
    StringBuilder sb = new StringBuilder();
    for (String h : hostgroups) {
      if (sb.length() != 0) {
        sb.append(",");
      }
      sb.append("?");
    }
    String sqlRequest = "SELECT hostgroups.`name`, SUM(servicestateevents.end_time - servicestateevents.start_time) AS eventduration, SUM(servicestateevents.end_time - servicestateevents.ack_time) AS ackduration, hosts.name AS host_name, servicestateevents.state, servicestateevents.in_downtime, servicestateevents.in_ack, servicestateevents.last_update FROM hostgroups JOIN hosts_hostgroups ON hostgroups.hostgroup_id = hosts_hostgroups.hostgroup_id JOIN servicestateevents ON hosts_hostgroups.host_id = servicestateevents.host_id JOIN hosts ON servicestateevents.host_id = hosts.host_id WHERE servicestateevents.start_time >= ? AND servicestateevents.end_time <= ? AND servicestateevents.state in (1,2) AND hostgroups.`name` in ("+sb.toString()+") GROUP BY hosts.host_id";
    PreparedStatement pstmt = connection.prepareStatement(sqlRequest, TYPE_SCROLL_INSENSITIVE, CONCUR_READ_ONLY);
    pstmt.setLong(1, start);
    pstmt.setLong(2, end);
    int index = 3;
    for (String h : hostgroups) {
      pstmt.setString(index++, h);
    }
    return pstmt.executeQuery();
  }

  /**
   * Returns the newest size log rows for the host itself with msg_type 1, 3 or 11. Host-level rows
   * are those whose service_description is NULL or empty. size is bound as the LIMIT value, newest
   * ctime first.
   */
  public static ResultSet getHostEvents(Connection connection, SupElementUUID id, String collector_name, int size) throws SQLException {
    String sqlRequest = "SELECT `logs`.ctime AS timstamp, `logs`.status, `logs`.output, `logs`.notification_cmd, `logs`.notification_contact, `logs`.type, `logs`.retry, `logs`.msg_type FROM `logs` WHERE `logs`.host_name = ? AND (`logs`.service_description IS NULL OR `logs`.service_description = '') AND `logs`.msg_type in ('1','3','11') ORDER BY ctime DESC LIMIT ?";
    PreparedStatement pstmt = connection.prepareStatement(sqlRequest, TYPE_SCROLL_INSENSITIVE, CONCUR_READ_ONLY);
    pstmt.setString(1, id.getName());
    pstmt.setInt(2, size);
    return pstmt.executeQuery();
  }

  /**
   * Returns the newest size log rows for one host and service with msg_type 0, 2 or 10. The
   * service description is matched exactly against the raw service name.
   */
  public static ResultSet getServiceEvents(Connection connection, SupElementUUID id, String collector_name, int size) throws SQLException {
    String sqlRequest = "SELECT `logs`.ctime AS timstamp, `logs`.status, `logs`.output, `logs`.notification_cmd, `logs`.notification_contact, `logs`.type, `logs`.retry, `logs`.msg_type FROM `logs` WHERE `logs`.host_name = ? AND `logs`.service_description = ? AND `logs`.msg_type in ('0','2','10') ORDER BY ctime DESC LIMIT ?";
    PreparedStatement pstmt = connection.prepareStatement(sqlRequest, TYPE_SCROLL_INSENSITIVE, CONCUR_READ_ONLY);
    pstmt.setString(1, id.getName());
    pstmt.setString(2, id.getServiceName());
    pstmt.setInt(3, size);
    return pstmt.executeQuery();
  }

  /**
   * Returns the newest size log rows with msg_type 4 or 5 across all hosts, with no host or
   * service filter.
   */
  public static ResultSet getNagiosEvents(Connection connection, int size) throws SQLException {
    String sqlRequest = "SELECT `logs`.ctime AS timstamp, `logs`.status, `logs`.output, `logs`.notification_cmd, `logs`.notification_contact, `logs`.type, `logs`.retry, `logs`.msg_type FROM `logs` WHERE `logs`.msg_type in ('4','5') ORDER BY ctime DESC LIMIT ?";
    PreparedStatement pstmt = connection.prepareStatement(sqlRequest, TYPE_SCROLL_INSENSITIVE, CONCUR_READ_ONLY);
    pstmt.setInt(1, size);
    return pstmt.executeQuery();
  }
}
