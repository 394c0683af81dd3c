package fr.pelsator.nds.ncas.mysql;

import fr.pelsator.nds.lib.commons.SupElementUUID;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Status queries. Each method returns a ResultSet that the caller must close. The host and service
 * status lookups take the Centreon version (for example 2010 for 20.10), which picks the columns
 * the schema holds, and the acknowledgement lookups take a since Timestamp.
 */
public interface DbStatus {
  public ResultSet getInstances(Connection connection) throws SQLException;
  public ResultSet getArchitecture(Connection connection) throws SQLException;
  public ResultSet getHostsStatus(Connection connection, int centreonVersion) throws SQLException;
  public ResultSet getServicesStatus(Connection connection, int centreonVersion) throws SQLException;
  public ResultSet getHostAcknowledgement(Connection connection, SupElementUUID id, Timestamp since) throws SQLException;
  public ResultSet getSvcAcknowledgement(Connection connection, SupElementUUID id, Timestamp since) throws SQLException;
  public ResultSet getHostDowntime(Connection connection, SupElementUUID id) throws SQLException;
  public ResultSet getSvcDowntime(Connection connection, SupElementUUID id) throws SQLException;
}
