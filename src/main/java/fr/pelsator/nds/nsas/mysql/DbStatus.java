/*
 * Declares the queries a status database must answer: instances, architecture, host and service
 * status, acknowledgements and downtimes, each run on a Connection the caller supplies and
 * returning a ResultSet or throwing SQLException.
 */
package fr.pelsator.nds.nsas.mysql;

import fr.pelsator.nds.lib.commons.SupElementUUID;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public interface DbStatus {

	public ResultSet  getInstances(Connection connection) throws SQLException;
	
    public ResultSet  getArchitecture(Connection connection) throws SQLException;

    public ResultSet  getHostsStatus(Connection connection) throws SQLException;

    public ResultSet  getServicesStatus(Connection connection) throws SQLException;

    /**
     * Acknowledgement lookups take the element id plus an insert_time and come as a host and
     * service pair.
     */
    public ResultSet  getHostAcknowledgement(Connection connection, SupElementUUID s_uuid, Timestamp insert_time) throws SQLException;
    public ResultSet  getSvcAcknowledgement(Connection connection, SupElementUUID s_uuid, Timestamp insert_time) throws SQLException;

    /**
     * Downtime lookups take only the element id.
     */
    public ResultSet  getHostDowntime(Connection connection, SupElementUUID s_uuid) throws SQLException;
    public ResultSet  getSvcDowntime(Connection connection, SupElementUUID s_uuid) throws SQLException;  
}
