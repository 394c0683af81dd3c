/*
 * Static JDBC helpers that read and write rows of a monitoring configuration schema: hosts,
 * services, host groups, escalations and the relation tables that link them. Each helper takes a
 * caller-supplied Connection and runs one parameterised statement on it, so the caller keeps
 * control of connection lifetime and transactions. A single shared instance, built by initialize
 * and returned by getInstance, carries the connection settings passed up to _MySQLDb; the static
 * helpers never read it. Lookups return either a HashMap built from every row or the first
 * matching value, with -1 or null when nothing matches, and getInformations hands back the open
 * ResultSet itself.
 */
package fr.pelsator.nds.ncas.mysql;

import fr.pelsator.nds.ncas.nds.importationModels.HostImportationModel;
import fr.pelsator.nds.ncas.nds.importationModels.ServiceImportationModel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

public class DbCentreon extends _MySQLDb {

    /**
     * Shared instance; null until initialize runs, and each later call to initialize replaces it
     * with a new object.
     */
    private static DbCentreon instance;

    /**
     * Returns whatever initialize last stored, so callers must run initialize first or they
     * receive null.
     */
    public static DbCentreon getInstance() {
        return instance;
    }

    public static void initialize(final String sUrl, final String sUser, final String sPwd, final boolean autoReconnect) {
        instance = new DbCentreon(sUrl, sUser, sPwd, autoReconnect);
    }

    public DbCentreon(String sUrl, String sUser, String sPwd, boolean autoReconnect) {
        super(sUrl, sUser, sPwd, autoReconnect);
    }

    /**
     * The caller owns the returned ResultSet and must read and close it; the scroll-insensitive,
     * read-only type lets the caller move back and forth over the rows.
     */
    public static ResultSet getInformations(final Connection connection) throws SQLException {
        String sqlRequest = "SELECT value FROM informations WHERE informations.key = 'version'";
        PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        return pstmt.executeQuery();
    }

    public static void updateServiceCommandArguments(final Connection connection, final int serviceId, final String arguments) throws SQLException {
        String sqlRequest = "UPDATE service SET command_command_id_arg = ? WHERE service_id = ?";

        // try-with-resources closes the statement even when execute throws.
        try (PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {

            pstmt.setString(1, arguments);
            pstmt.setInt(2, serviceId);
            pstmt.execute();
        }
    }

    public static void updateServiceActive(final Connection connection, final int serviceId, final boolean active) throws SQLException {
        String sqlRequest = "UPDATE service SET service_activate = ? WHERE service_id = ?";

        try (PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
            // The flag is written as the string '1' or '0' rather than as a boolean, e.g.
            // active=false stores '0'.
            if (active) {
                pstmt.setString(1, "1");
            } else {
                pstmt.setString(1, "0");
            }
            pstmt.setInt(2, serviceId);
            pstmt.execute();
        }
    }

    /**
     * The interval is stored exactly as given; no range check is done here.
     */
    public static void updateServiceNormalInterval(final Connection connection, final int serviceId, final int interval) throws SQLException {
        String sqlRequest = "UPDATE service SET service_normal_check_interval = ? WHERE service_id = ?";
        PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        pstmt.setInt(1, interval);
        pstmt.setInt(2, serviceId);
        pstmt.execute();
        pstmt.close();
    }

    public static void updateServiceMaxCheckAttempts(final Connection connection, final int serviceId, final int max) throws SQLException {
        String sqlRequest = "UPDATE service SET service_max_check_attempts = ? WHERE service_id = ?";
        PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        pstmt.setInt(1, max);
        pstmt.setInt(2, serviceId);
        pstmt.execute();
        pstmt.close();
    }

    /**
     * Host counterpart of updateServiceActive, with the same '1' or '0' encoding of the flag.
     */
    public static void updateHostActive(final Connection connection, final int hostId, final boolean active) throws SQLException {
        String sqlRequest = "UPDATE host SET host_activate = ? WHERE host_id = ?";

        PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        if (active) {
            pstmt.setString(1, "1");
        } else {
            pstmt.setString(1, "0");
        }
        pstmt.setInt(2, hostId);
        pstmt.execute();
        pstmt.close();
    }

    /**
     * Builds an escalation name to id map from every row. If two rows share a name, the later row
     * read overwrites the earlier one, and with no ORDER BY the database decides which row comes
     * last.
     */
    public static HashMap<String, Integer> getEscalation(final Connection connection) throws SQLException {
        String sqlRequest = "SELECT esc_id, esc_name FROM escalation";

        HashMap<String, Integer> retour = new HashMap<>();

        PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

        ResultSet res = pstmt.executeQuery();
        while (res.next()) {
            retour.put(res.getString("esc_name"), res.getInt("esc_id"));
        }
        fermetureSilencieuse(res);
        pstmt.close();
        return retour;
    }

    /**
     * Returns hg_id from the first row whose name matches, or -1 when none does; an unknown group
     * name therefore yields -1, which callers must test before passing the id to
     * insertHostgroupRelation.
     */
    public static int getHostgroupId(final Connection connection, final String hostgroupName) throws SQLException {
        String sqlRequest = "SELECT hg_id FROM hostgroup WHERE hg_name = ?";
        int retour = -1;

        PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        pstmt.setString(1, hostgroupName);

        ResultSet res = pstmt.executeQuery();
        if (res.next()) {
            retour = res.getInt("hg_id");
        }
        fermetureSilencieuse(res);
        return retour;
    }

    /**
     * Maps every host group name to its alias; if a name occurs twice, the alias from the last row
     * read is kept.
     */
    public static HashMap<String, String> getHostgroupNameAndAlias(final Connection connection) throws SQLException {
        String sqlRequest = "SELECT hg_name, hg_alias FROM hostgroup";

        HashMap<String, String> retour = new HashMap<>();

        PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

        ResultSet res = pstmt.executeQuery();
        while (res.next()) {
            retour.put(res.getString("hg_name"), res.getString("hg_alias"));
        }
        fermetureSilencieuse(res);
        return retour;
    }

    /**
     * Returns the name of the escalation linked to the host through escalation_host_relation, or
     * null when the host has none; if several relations exist, only the first row returned is
     * used.
     */
    public static String getHostEscalation(final Connection connection, final int hostId) throws SQLException {
        String sqlRequest = "SELECT escalation_esc_id, esc_name FROM escalation_host_relation Inner Join escalation ON escalation_host_relation.escalation_esc_id = escalation.esc_id WHERE host_host_id = ?";
        String retour = null;

        PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        pstmt.setInt(1, hostId);
        ResultSet res = pstmt.executeQuery();
        if (res.next()) {
            retour = res.getString("esc_name");
        }
        fermetureSilencieuse(res);
        pstmt.close();
        return retour;
    }

    /**
     * Points the host's existing relation rows at esc_id. When the host has no relation row, no
     * rows change and no error is raised, so a first assignment has to go through
     * insertHostEscalation instead. Returns null in every case.
     */
    public static String updateHostEscalation(final Connection connection, final int hostId, final int esc_id) throws SQLException {
        String sqlRequest = "UPDATE escalation_host_relation SET escalation_esc_id = ? WHERE host_host_id = ?";
        String retour = null;
        PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        pstmt.setInt(1, esc_id);
        pstmt.setInt(2, hostId);
        pstmt.execute();
        pstmt.close();
        return retour;
    }

    /**
     * Adds one host-to-escalation relation row; repeated calls add repeated rows unless the table
     * forbids them. Returns null in every case.
     */
    public static String insertHostEscalation(final Connection connection, final int hostId, int esc_id) throws SQLException {
        String sqlRequest = "INSERT INTO escalation_host_relation (escalation_esc_id,host_host_id) VALUES (?,?)";
        String retour = null;
        PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        pstmt.setInt(1, esc_id);
        pstmt.setInt(2, hostId);
        pstmt.execute();
        pstmt.close();
        return retour;
    }

    /**
     * Removes every relation row for the host, so a host linked to several escalations loses all
     * of them; returns null.
     */
    public static String deleteHostEscalation(final Connection connection, final int hostId) throws SQLException {
        String sqlRequest = "DELETE FROM escalation_host_relation WHERE host_host_id = ?";
        String retour = null;
        PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        pstmt.setInt(1, hostId);
        pstmt.execute();
        pstmt.close();
        return retour;
    }

    /**
     * Same lookup as getHostEscalation, but the relation is keyed by both service and host, so the
     * same service on another host does not match; null when no row matches.
     */
    public static String getServiceEscalation(final Connection connection, final int serviceId, final int hostId) throws SQLException {
        String sqlRequest = "SELECT escalation_esc_id, esc_name FROM escalation_service_relation Inner Join escalation ON escalation_service_relation.escalation_esc_id = escalation.esc_id WHERE service_service_id = ? AND host_host_id = ?";
        String retour = null;

        PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        pstmt.setInt(1, serviceId);
        pstmt.setInt(2, hostId);
        ResultSet res = pstmt.executeQuery();
        if (res.next()) {
            retour = res.getString("esc_name");
        }
        fermetureSilencieuse(res);
        pstmt.close();
        return retour;
    }

    /**
     * Changes only rows that match both ids; like updateHostEscalation, it changes nothing when no
     * relation exists yet. Returns null.
     */
    public static String updateServiceEscalation(final Connection connection, final int serviceId, final int hostId, final int esc_id) throws SQLException {
        String sqlRequest = "UPDATE escalation_service_relation SET escalation_esc_id = ? WHERE service_service_id = ? AND host_host_id = ?";
        String retour = null;
        PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        pstmt.setInt(1, esc_id);
        pstmt.setInt(2, serviceId);
        pstmt.setInt(3, hostId);
        pstmt.execute();
        pstmt.close();
        return retour;
    }

    /**
     * Bind order follows the column list: esc_id first, then serviceId, then hostId, which differs
     * from the order of the method's parameters.
     */
    public static String insertServiceEscalation(final Connection connection, final int serviceId, final int hostId, int esc_id) throws SQLException {
        String sqlRequest = "INSERT INTO escalation_service_relation (escalation_esc_id,service_service_id,host_host_id) VALUES (?,?,?)";
        String retour = null;

        PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        pstmt.setInt(1, esc_id);
        pstmt.setInt(2, serviceId);
        pstmt.setInt(3, hostId);
        pstmt.execute();
        pstmt.close();
        return retour;
    }

    /**
     * Deletes only the relation rows for this service on this host; the same service on other
     * hosts keeps its escalations. Returns null.
     */
    public static String deleteServiceEscalation(final Connection connection, final int serviceId, final int hostId) throws SQLException {
        String sqlRequest = "DELETE FROM escalation_service_relation WHERE service_service_id = ? AND host_host_id = ?";

        String retour = null;
        PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        pstmt.setInt(1, serviceId);
        pstmt.setInt(2, hostId);
        pstmt.execute();
        pstmt.close();
        return retour;
    }

    /**
     * Links a service to a host; the statement is closed by try-with-resources even if the insert
     * fails.
     */
    public static void insertHostServiceRelation(final Connection connection, final int host_host_id, final int service_service_id) throws SQLException {
        String sqlRequest = "INSERT INTO host_service_relation (host_host_id,service_service_id) VALUES (?,?)";

        try (PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
            pstmt.setInt(1, host_host_id);
            pstmt.setInt(2, service_service_id);
            pstmt.execute();
        }
    }

    /**
     * Creates the extended-information row for a host with only its id set, so every other column
     * takes its table default.
     */
    public static void insertHostExtendedInfo(final Connection connection, final int host_host_id) throws SQLException {
        String sqlRequest = "INSERT INTO extended_host_information (host_host_id) VALUES (?)";

        PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        pstmt.setInt(1, host_host_id);
        pstmt.execute();
        pstmt.close();
    }

    /**
     * order gives the template's position in the host's template list and is stored as given.
     */
    public static void insertHostTemplateRelation(final Connection connection, final int host_host_id, final int host_tpl_id, int order) throws SQLException {
        // order is a reserved word in MySQL, so the column names are backquoted; without the
        // quotes the INSERT is a syntax error.
        String sqlRequest = "INSERT INTO host_template_relation (`host_host_id`,`host_tpl_id`,`order`) VALUES (?,?,?)";

        PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        pstmt.setInt(1, host_host_id);
        pstmt.setInt(2, host_tpl_id);
        pstmt.setInt(3, order);
        pstmt.execute();
        pstmt.close();

    }

    public static void insertNsHostRelation(final Connection connection, final int nagios_server_id, final int host_host_id) throws SQLException {
        String sqlRequest = "INSERT INTO ns_host_relation (`nagios_server_id`,`host_host_id`) VALUES (?,?)";

        PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        pstmt.setInt(1, nagios_server_id);
        pstmt.setInt(2, host_host_id);
        pstmt.execute();
        pstmt.close();
    }

    /**
     * The SQL lists hostgroup_hg_id first, so hg_id goes to slot 1 and host_host_id to slot 2, the
     * reverse of the method's parameter order.
     */
    public static void insertHostgroupRelation(final Connection connection, final int host_host_id, final int hg_id) throws SQLException {
        String sqlRequest = "INSERT INTO hostgroup_relation (`hostgroup_hg_id`,`host_host_id`) VALUES (?,?)";

        PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        pstmt.setInt(1, hg_id);
        pstmt.setInt(2, host_host_id);
        pstmt.execute();
        pstmt.close();
    }

    /**
     * Service counterpart of insertHostExtendedInfo: inserts a row that holds only the service id.
     */
    public static void insertServiceExtendedInfo(final Connection connection, final int service_service_id) throws SQLException {
        String sqlRequest = "INSERT INTO extended_service_information (service_service_id) VALUES (?)";

        PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        pstmt.setInt(1, service_service_id);
        pstmt.execute();
        pstmt.close();
    }

    /**
     * Loads every host into a model keyed by its address, not by its name. Hosts that share an
     * address collapse into one entry and the later row read wins; for example, hosts 4 and 9 that
     * both have address A leave only host 9's model under A if 9 is read second.
     */
    public static HashMap<String, HostImportationModel> getHostHIModelFromDb(final Connection connection) throws SQLException {
        HashMap<String, HostImportationModel> retour = new HashMap<>();

        String sqlRequest = "SELECT host_id, host_name, host_alias, host_address, host_snmp_community, host_snmp_version FROM host";

        PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        ResultSet res = pstmt.executeQuery();
        while (res.next()) {

            HostImportationModel him = new HostImportationModel();
            him.setDbID(res.getInt("host_id"));
            him.setName(res.getString("host_name"));
            him.setDescription(res.getString("host_alias"));
            him.setAddress(res.getString("host_address"));
            him.setCommunity(res.getString("host_snmp_community"));
            him.setVersion(res.getString("host_snmp_version"));

            // The key comes from the row itself, so a host with a NULL address is stored under the
            // null key, which HashMap allows.
            retour.put(res.getString("host_address"), him);
        }
        fermetureSilencieuse(res);
        return retour;
    }

    /**
     * Returns the descriptions of all services linked to host_id as map keys, each mapped to null.
     * Callers must test membership with containsKey, because get returns null for present and
     * absent keys alike. Services that share a description merge into one key.
     */
    public static HashMap<String, ServiceImportationModel> getServiceHostSIModelFromDb(final Connection connection, final int host_id) throws SQLException {
        HashMap<String, ServiceImportationModel> retour = new HashMap<>();

        String sqlRequest = "SELECT service_description, service_alias FROM service INNER JOIN host_service_relation ON service.service_id = host_service_relation.service_service_id  WHERE  host_service_relation.host_host_id = ?";
        PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        pstmt.setInt(1, host_id);
        ResultSet res = pstmt.executeQuery();
        while (res.next()) {
            retour.put(res.getString("service_description"), null);
        }
        fermetureSilencieuse(res);
        return retour;
    }
}
