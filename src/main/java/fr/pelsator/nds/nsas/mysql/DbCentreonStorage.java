/*
 * Wraps a second MySQL database through _MySQLDb and keeps one shared instance, set by initialize
 * and read by getInstance. getInstance returns null until initialize runs, and each later call
 * replaces it. Two static helpers work on a connection the caller passes in: one rewrites a
 * service's command argument string, the other returns the newest notification log rows.
 */
package fr.pelsator.nds.nsas.mysql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DbCentreonStorage extends _MySQLDb
{
	private static DbCentreonStorage instance;
		
	public static DbCentreonStorage getInstance() { return instance; }
	
    public static void initialize(String sUrl,String sUser, String sPwd, boolean autoReconnect)
    {
    	instance = new DbCentreonStorage(sUrl,sUser,sPwd,autoReconnect);
    }

	public DbCentreonStorage(String sUrl,String sUser, String sPwd, boolean autoReconnect) {
		super(sUrl,sUser,sPwd,autoReconnect);
	}


    public static void updateServiceCommandArguments(Connection connection,int serviceId, String arguments) throws SQLException
    {
    	
		// A SQL Request is modelized for development, but run as a PreparedStatement
    	String sqlRequest = "UPDATE service SET command_command_id_arg = ? WHERE service_id = ?";
    	
    	
    	PreparedStatement pstmt = connection.prepareStatement(sqlRequest,ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
    	// The statement is closed in finally, so it is released even when execute throws; this
    	// method returns nothing, so nothing depends on it staying open.
    	try {
    	pstmt.setString(1,arguments);
    	pstmt.setInt(2, serviceId);
    	
    	pstmt.execute();
    	} finally {
    		pstmt.close();
    	}
    }


	/**
	 * Returns up to size log rows whose msg_type is one of the four listed codes, newest ctime
	 * first; the statement stays open behind the returned result.
	 */
	public static ResultSet getNotificationEvents(Connection connection, int size) throws SQLException
	{

		String sqlRequest = "SELECT `log`.ctime AS timstamp, " +
									"`log`.status, " +
									"`log`.output, " +
									"`log`.notification_cmd, " +
									"`log`.notification_contact, " +
									"`log`.type, " +
									"`log`.retry, " +
									"`log`.msg_type, " +
									"`log`.host_name, " +
									"`log`.service_description " +
									"FROM `log` " +
									"WHERE `log`.msg_type in ('2','3','10','11') " +
									"ORDER BY ctime DESC " +
							        "LIMIT ?";



		PreparedStatement pstmt = connection.prepareStatement(sqlRequest,ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

		pstmt.setInt(1, size);

		return pstmt.executeQuery();


	}

}
