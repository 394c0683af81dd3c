/*
 * Static JDBC helpers for a second database, set up like DbCentreon: initialize stores a shared
 * instance holding the connection settings, and getInstance returns it. Each helper runs one
 * parameterised statement on a connection the caller supplies.
 */
package fr.pelsator.nds.ncas.mysql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DbCentreonStorage extends _MySQLDb {

    /**
     * Shared instance; null until initialize runs, and replaced by each later call.
     */
    private static DbCentreonStorage instance;

    public static DbCentreonStorage getInstance() {
        return instance;
    }

    public static void initialize(final String sUrl, final String sUser, final String sPwd, final boolean autoReconnect) {
        instance = new DbCentreonStorage(sUrl, sUser, sPwd, autoReconnect);
    }

    public DbCentreonStorage(String sUrl, String sUser, String sPwd, boolean autoReconnect) {
        super(sUrl, sUser, sPwd, autoReconnect);
    }

    /**
     * Runs the same service update as DbCentreon.updateServiceCommandArguments, against whatever
     * database the given connection is open on.
     */
    public static void updateServiceCommandArguments(final Connection connection, final int serviceId, final String arguments) throws SQLException {
        String sqlRequest = "UPDATE service SET command_command_id_arg = ? WHERE service_id = ?";

        try (PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {

            pstmt.setString(1, arguments);
            pstmt.setInt(2, serviceId);
            pstmt.execute();
        }
    }
    
    /**
     * Returns at most size log rows whose msg_type is one of the four listed values, newest first
     * by ctime. The caller reads and closes the ResultSet and must ask for the time column under
     * the alias timstamp.
     */
    public static ResultSet getNotificationEvents(final Connection connection, final int size) throws SQLException {
        String sqlRequest = "SELECT `log`.ctime AS timstamp, `log`.status, `log`.output, `log`.notification_cmd, `log`.notification_contact, `log`.type, `log`.retry, `log`.msg_type, `log`.host_name, `log`.service_description FROM `log` WHERE `log`.msg_type in ('2','3','10','11') ORDER BY ctime DESC LIMIT ?";
        PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        pstmt.setInt(1, size);
        return pstmt.executeQuery();
    }
}
