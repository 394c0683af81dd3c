/*
 * Creates and reads the NDS auto-discovery rows of a monitoring configuration database (the
 * command, timeperiod, host, service and hostgroup tables) over a JDBC connection the caller
 * supplies. Each check method looks up one named row and returns its id, or -1 if none is found.
 * Each matching insert method creates that row from fixed literal values.
 * initializeNdsConfiguration inserts whatever is missing in dependency order and then re-runs
 * checkConfiguration. The public insert and import methods later create concrete hosts and
 * services that reference those generic templates, commands and group by id, so the name constants
 * are the shared keys that tie every lookup to its insert.
 */
package fr.pelsator.nds.ncas.mysql;

import fr.pelsator.nds.ncas.nds.importationModels.HostImportationModel;
import fr.pelsator.nds.ncas.nds.importationModels.ServiceImportationModel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

/**
 * Has only static members, and every method works on the caller's Connection. It never opens,
 * commits or closes that connection, so transaction and connection handling belong to the caller.
 */
public class DbCentreonNdsConfiguration
{
	
	/**
	 * These names are written into name columns on insert and then used as the exact lookup keys.
	 * If a value changes after rows exist, the checks stop finding the old rows and initialization
	 * inserts a second set under the new name.
	 */
	public static final String GENERIC_HOST_TEMPLATE = "nds-generic-host";
	/**
	 * Looked up by hg_name alone in checkNdsGenericHostGroup. insertHost links every new host to
	 * the group with this name.
	 */
	public static final String GENERIC_HOSTGROUP = "NDS_AUTODISCOVERY";
	public static final String GENERIC_SERVICE_TEMPLATE = "nds-generic-service";
	public static final String GENERIC_TIMEPERIOD = "nds-24-24";
	/**
	 * Stored as command_name and found again through checkNdsCommand. The name a
	 * ServiceImportationModel returns from getNdsCommandName must equal one of these stored names,
	 * or insertService throws.
	 */
	public static final String GENERIC_COMMAND_PING = "nds-ping";
	public static final String GENERIC_COMMAND_IF32 = "nds-interface";
	public static final String GENERIC_COMMAND_IF64 = "nds-interface-giga";
	public static final String GENERIC_COMMAND_ROUTE = "nds-route";
	public static final String GENERIC_COMMAND_STORAGE = "nds-storage";
	public static final String GENERIC_COMMAND_CPU = "nds-cpu";
	public static final String GENERIC_COMMAND_MEMORY = "nds-memory";
	public static final String GENERIC_COMMAND_PROCESS = "nds-process";
	public static final String GENERIC_COMMAND_GENERIC = "nds-generic";
	/**
	 * The SNMPv3 variants are created by initializeNdsConfiguration, but checkConfiguration does
	 * not look for them.
	 */
	public static final String GENERIC_COMMAND_SNMPV3_IF32 = "nds-snmpv3-interface";
	public static final String GENERIC_COMMAND_SNMPV3_IF64 = "nds-snmpv3-interface-giga";
	public static final String GENERIC_COMMAND_SNMPV3_CPU = "nds-snmpv3-cpu";
	public static final String GENERIC_COMMAND_SNMPV3_MEMORY = "nds-snmpv3-memory";
	public static final String GENERIC_COMMAND_SNMPV3_PROCESS = "nds-snmpv3-process";
	public static final String GENERIC_COMMAND_SNMPV3_STORAGE = "nds-snmpv3-storage";
	
	/**
	 * Returns true only when ten lookups all find a row: the generic host and service templates,
	 * seven commands and the time period. The && chain stops at the first -1, so later queries are
	 * skipped. The process command, the SNMPv3 commands and the host group are not checked, so a
	 * true result says nothing about them.
	 */
	public static boolean checkConfiguration(Connection connection) throws SQLException
	{
		return (checkNdsGenericHost(connection) != -1) &&
			(checkNdsGenericService(connection) != -1) &&
			(checkNdsCommand(connection, GENERIC_COMMAND_PING) != -1) &&
			(checkNdsCommand(connection, GENERIC_COMMAND_IF32) != -1) &&
			(checkNdsCommand(connection, GENERIC_COMMAND_IF64) != -1) &&
			(checkNdsCommand(connection, GENERIC_COMMAND_CPU) != -1) &&
			(checkNdsCommand(connection, GENERIC_COMMAND_MEMORY) != -1) &&
			(checkNdsCommand(connection, GENERIC_COMMAND_ROUTE) != -1) &&
			(checkNdsCommand(connection, GENERIC_COMMAND_STORAGE) != -1) &&
			(checkNdsTimePeriod24(connection) != -1);
	}
	
	/**
	 * Can be run repeatedly. Each insert is guarded by its own lookup, so a second run on a
	 * complete database only runs the SELECTs and inserts nothing. Any SQLException from an insert
	 * propagates and leaves the rows created so far in place.
	 */
	public static boolean initializeNdsConfiguration(Connection connection) throws SQLException
	{
		
		// Commands and the time period come first because the two template inserts below look up
		// the ping command and the time period. Those inserts silently return -1 without inserting
		// if either is missing.
		if (checkNdsCommand(connection, GENERIC_COMMAND_PING) == -1)
		{
			insertNdsCommandPing(connection);
		}
	
		if (checkNdsCommand(connection, GENERIC_COMMAND_IF32) == -1)
		{
			insertNdsCommandInterface(connection);
		}
	
		if (checkNdsCommand(connection, GENERIC_COMMAND_IF64) == -1)
		{
			insertNdsCommandInterfaceGiga(connection);
		}
	
		if (checkNdsCommand(connection, GENERIC_COMMAND_ROUTE) == -1)
		{
			insertNdsCommandRoute(connection);
		}
	
		if (checkNdsCommand(connection, GENERIC_COMMAND_STORAGE) == -1)
		{
			insertNdsCommandStorage(connection);
		}
	
		if (checkNdsCommand(connection, GENERIC_COMMAND_CPU) == -1)
		{
			insertNdsCommandCpu(connection);
		}
		
		if (checkNdsCommand(connection, GENERIC_COMMAND_MEMORY) == -1)
		{
			insertNdsCommandMemory(connection);
		}
		
		if (checkNdsCommand(connection, GENERIC_COMMAND_PROCESS) == -1)
		{
			insertNdsCommandProcess(connection);
		}
		
		if (checkNdsCommand(connection, GENERIC_COMMAND_SNMPV3_IF32) == -1)
		{
			insertNdsCommandSnmpv3Interface(connection);
		}
		
		if (checkNdsCommand(connection, GENERIC_COMMAND_SNMPV3_IF64) == -1)
		{
			insertNdsCommandSnmpv3InterfaceGiga(connection);
		}
		
		if (checkNdsCommand(connection, GENERIC_COMMAND_SNMPV3_CPU) == -1)
		{
			insertNdsCommandSnmpv3Cpu(connection);
		}

		if (checkNdsCommand(connection, GENERIC_COMMAND_SNMPV3_MEMORY) == -1)
		{
			insertNdsCommandSnmpv3Memory(connection);
		}

		if (checkNdsCommand(connection, GENERIC_COMMAND_SNMPV3_PROCESS) == -1)
		{
			insertNdsCommandSnmpv3Process(connection);
		}
		
		if (checkNdsCommand(connection, GENERIC_COMMAND_SNMPV3_STORAGE) == -1)
		{
			insertNdsCommandSnmpv3Storage(connection);
		}
		
		// Has to exist before the generic service and host are inserted, because both template
		// inserts require its tp_id.
		if (checkNdsTimePeriod24(connection) == -1)
		{
			insertNdsTimePeriod24(connection);
		}
		
		// insertNdsGenericService returns -1 when its prerequisites are missing, and the > 0 test
		// then skips the extended-info row. The service template is created before any imported
		// service needs it as service_template_model_stm_id.
		if (checkNdsGenericService(connection) == -1)
		{
			int retour = insertNdsGenericService(connection);
			if (retour > 0)
			{
				DbCentreon.insertServiceExtendedInfo(connection, retour);
			}
		}
		
		// Same pattern as the service template. The ping command id found here becomes the host
		// template's check command.
		if (checkNdsGenericHost(connection) == -1)
		{
			int retour = insertNdsGenericHost(connection);
			if (retour > 0)
			{
				DbCentreon.insertHostExtendedInfo(connection, retour);
			}
		}
		
		// Comes last but must exist before insertHost runs, since insertHost reads hg_id to link
		// each new host to the group.
		if (checkNdsGenericHostGroup(connection) == -1)
		{
			insertNdsGenericHostGroup(connection);
		}
		
		// The result comes from a fresh set of lookups, not from the inserts. A false result
		// therefore means some checked row is still missing after this run.
		return checkConfiguration(connection);
	}
	
	/**
	 * Inserts the generic host template and returns its generated host_id. It returns -1 without
	 * inserting when the ping command or the time period is missing, and it throws when no row is
	 * written or no key comes back. host_register is bound to "0", which is the value
	 * checkNdsGenericHost filters on, so the two methods must agree.
	 */
	private static int insertNdsGenericHost(Connection connection) throws SQLException
	{
		
		// There are 26 columns and 26 placeholders. The setXxx indices below follow this column
		// order one for one, so adding or moving a column means renumbering every later parameter.
		String sqlRequest = "INSERT INTO host (command_command_id, timeperiod_tp_id, timeperiod_tp_id2, host_name, host_alias, host_max_check_attempts, host_check_interval, host_retry_check_interval, "
				+ "host_active_checks_enabled, host_passive_checks_enabled, host_checks_enabled, host_obsess_over_host, host_check_freshness, host_event_handler_enabled, "
				+ "host_low_flap_threshold, host_high_flap_threshold, host_flap_detection_enabled, host_process_perf_data, host_retain_status_information, "
				+ "host_retain_nonstatus_information, host_notification_interval, host_notifications_enabled, host_snmp_community, host_snmp_version, "
				+ "host_register, host_activate) VALUES "
				+ "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		
		int retour = -1;
		
		// Both ids must be real. For example, if nds-ping has command_id 4 and nds-24-24 has tp_id
		// 2, the template gets command_command_id 4 and timeperiod 2 in both time period columns.
		int command_command_id = checkNdsCommand(connection, GENERIC_COMMAND_PING);
		int timeperiod_tp_id = checkNdsTimePeriod24(connection);
		
		if ((command_command_id != -1) && (timeperiod_tp_id != -1))
		{
			// RETURN_GENERATED_KEYS lets getGeneratedKeys return the new auto-increment host_id,
			// which callers use to add extended info and relations.
			PreparedStatement pstmt = connection.prepareStatement(sqlRequest, Statement.RETURN_GENERATED_KEYS);
			
			pstmt.setInt(1, command_command_id);
			pstmt.setInt(2, timeperiod_tp_id);
			// The same time period id fills both timeperiod_tp_id and timeperiod_tp_id2.
			pstmt.setInt(3, timeperiod_tp_id);
			// host_name and host_alias both get the template name, and checkNdsGenericHost matches
			// on host_name.
			pstmt.setString(4, GENERIC_HOST_TEMPLATE);
			pstmt.setString(5, GENERIC_HOST_TEMPLATE);
			pstmt.setString(6, "3");
			pstmt.setString(7, "5");
			pstmt.setString(8, "1");
			pstmt.setString(9, "1");
			pstmt.setString(10, "2");
			pstmt.setString(11, "2");
			pstmt.setString(12, "2");
			pstmt.setString(13, "2");
			pstmt.setString(14, "2");
			pstmt.setString(15, "25");
			pstmt.setString(16, "50");
			pstmt.setString(17, "2");
			pstmt.setString(18, "2");
			pstmt.setString(19, "2");
			pstmt.setString(20, "2");
			pstmt.setString(21, "60");
			pstmt.setString(22, "1");
			// The template's SNMP community and version are the literal strings "public" and "2c".
			// Concrete hosts from insertHost set their own values.
			pstmt.setString(23, "public");
			pstmt.setString(24, "2c");
			// host_register "0" and host_activate "1" must match the "0"/"1" filter in
			// checkNdsGenericHost, or initialization would insert a new template on every run.
			pstmt.setString(25, "0");
			pstmt.setString(26, "1");
			
			int affectedRows = pstmt.executeUpdate();
			
			// executeUpdate returning 0 is turned into an exception, so callers never receive a -1
			// that only means a failed write.
			if (affectedRows == 0)
			{
				throw new SQLException("Creating generic host failed, no rows affected.");
			}
			
			// Reads the first column of the first key row as the new id. Try-with-resources closes
			// the key ResultSet even when the else branch throws.
			try (ResultSet generatedKeys = pstmt.getGeneratedKeys())
			{
				if (generatedKeys.next())
				{
					retour = generatedKeys.getInt(1);
					_MySQLDb.fermetureSilencieuse(generatedKeys);
				}
				else
				{
					throw new SQLException("Creating user failed, no ID obtained.");
				}
			}
		}
		// This is -1 only when the prerequisite check above failed; every other failure path
		// throws.
		return retour;
	}
	
	/**
	 * Finds the active host template row (register "0", activate "1") named GENERIC_HOST_TEMPLATE
	 * and returns its host_id, or -1 if there is none. There is no ORDER BY, so if duplicates
	 * exist, whichever row the database returns first wins.
	 */
	private static int checkNdsGenericHost(Connection connection) throws SQLException
	{
		
		String sqlRequest = "SELECT host_id FROM host WHERE host_register = ? AND host_activate = ? AND host_name = ?";
		// The scrollable, read-only cursor is not needed here, because only next() is called once.
		PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		
		int retour = -1;
		
		pstmt.setString(1, "0");
		pstmt.setString(2, "1");
		pstmt.setString(3, GENERIC_HOST_TEMPLATE);
		
		ResultSet res = pstmt.executeQuery();
		
		if (res.next())
		{
			retour = res.getInt("host_id");
		}
		// Both the ResultSet and the statement are released before returning, so this lookup can
		// be called many times per import without piling up open statements.
		_MySQLDb.fermetureSilencieuse(res);
		pstmt.close();
		
		return retour;
	}
	
	/**
	 * Matches on hg_name only, with no activate filter, and returns the first hg_id or -1.
	 */
	private static int checkNdsGenericHostGroup(Connection connection) throws SQLException
	{
		
		String sqlRequest = "SELECT hg_id FROM hostgroup WHERE hg_name = ?";
		PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		
		int retour = -1;
		
		pstmt.setString(1, GENERIC_HOSTGROUP);
		
		ResultSet res = pstmt.executeQuery();
		
		if (res.next())
		{
			retour = res.getInt("hg_id");
		}
		_MySQLDb.fermetureSilencieuse(res);
		pstmt.close();
		
		return retour;
	}
	
	/**
	 * Returns nothing. Callers that need the new hg_id get it afterwards through
	 * checkNdsGenericHostGroup.
	 */
	private static void insertNdsGenericHostGroup(Connection connection) throws SQLException
	{
		
		String sqlRequest = "INSERT INTO hostgroup (hg_name, hg_alias, hg_activate) VALUES (?, ?, ?)";
		PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		
		pstmt.setString(1, GENERIC_HOSTGROUP);
		pstmt.setString(2, "NDS Importation");
		pstmt.setString(3, "1");
		pstmt.execute();
	}
	
	/**
	 * Creates a time period named and aliased GENERIC_TIMEPERIOD whose seven weekday columns all
	 * hold the full-day range "00:00-24:00".
	 */
	private static void insertNdsTimePeriod24(Connection connection) throws SQLException
	{
		
		String sqlRequest = "INSERT INTO timeperiod (tp_name, tp_alias, tp_sunday, tp_monday, tp_tuesday, tp_wednesday, tp_thursday, tp_friday, tp_saturday) "
				+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
		PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		
		pstmt.setString(1, GENERIC_TIMEPERIOD);
		pstmt.setString(2, GENERIC_TIMEPERIOD);
		pstmt.setString(3, "00:00-24:00");
		pstmt.setString(4, "00:00-24:00");
		pstmt.setString(5, "00:00-24:00");
		pstmt.setString(6, "00:00-24:00");
		pstmt.setString(7, "00:00-24:00");
		pstmt.setString(8, "00:00-24:00");
		pstmt.setString(9, "00:00-24:00");
		pstmt.execute();
	}
	
	/**
	 * Looks up by tp_name alone and returns the first tp_id, or -1 when the time period does not
	 * exist yet.
	 */
	private static int checkNdsTimePeriod24(Connection connection) throws SQLException
	{
		
		String sqlRequest = "SELECT tp_id FROM timeperiod WHERE tp_name = ?";
		PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		
		int retour = -1;
		
		pstmt.setString(1, GENERIC_TIMEPERIOD);
		
		ResultSet res = pstmt.executeQuery();
		
		if (res.next())
		{
			retour = res.getInt("tp_id");
		}
		
		_MySQLDb.fermetureSilencieuse(res);
		pstmt.close();
		
		return retour;
	}
	
	/**
	 * Every command insert binds the same six columns in the same order: name, command line,
	 * example, type "2", enable_shell "0" and a comment. Only the name, line, example and comment
	 * vary between them.
	 */
	private static void insertNdsCommandPing(Connection connection) throws SQLException
	{
		
		String sqlRequest = "INSERT INTO command (command_name, command_line, command_example, command_type, enable_shell, command_comment) "
				+ "VALUES (? ,? ,? ,? ,? ,?)";
		PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		
		pstmt.setString(1, GENERIC_COMMAND_PING);
		pstmt.setString(2, "$USER1$/check_icmp -H $HOSTADDRESS$ -w $ARG1$ -c $ARG2$");
		// The example holds one '!'-prefixed value for each $ARGn$ in the line. Here the two
		// values line up with -w $ARG1$ and -c $ARG2$.
		pstmt.setString(3, "!3000,50%!500000,80%");
		pstmt.setString(4, "2");
		pstmt.setString(5, "0");
		pstmt.setString(6, "Commande pour l'importation automatique NDS");
		pstmt.execute();
	}
	
	/**
	 * Reads the host's community and SNMP version from the $_HOSTSNMPCOMMUNITY$ and
	 * $_HOSTSNMPVERSION$ macros, so a single command row serves every imported host.
	 */
	private static void insertNdsCommandCpu(Connection connection) throws SQLException
	{
		
		String sqlRequest = "INSERT INTO command (command_name, command_line, command_example, command_type, enable_shell, command_comment) "
				+ "VALUES (? ,? ,? ,? ,? ,?)";
		PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		
		pstmt.setString(1, GENERIC_COMMAND_CPU);
		pstmt.setString(2,
				"$USER1$/check_centreon_snmp_cpu -H $HOSTADDRESS$ -C $_HOSTSNMPCOMMUNITY$ -v $_HOSTSNMPVERSION$ -w $ARG1$ -c $ARG2$");
		pstmt.setString(3, "!80%!90%");
		pstmt.setString(4, "2");
		pstmt.setString(5, "0");
		pstmt.setString(6, "Commande pour l'importation automatique NDS");
		pstmt.execute();
	}
	
	/**
	 * In the SNMPv3 variant, the $_HOSTSNMPCOMMUNITY$ macro is passed to -u, and password and
	 * protocol settings come from further host macros. The thresholds stay the same as in the v2
	 * command.
	 */
	private static void insertNdsCommandSnmpv3Cpu(Connection connection) throws SQLException
	{
		
		String sqlRequest = "INSERT INTO command (command_name, command_line, command_example, command_type, enable_shell, command_comment) "
				+ "VALUES (? ,? ,? ,? ,? ,?)";
		PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		
		pstmt.setString(1, GENERIC_COMMAND_SNMPV3_CPU);
		pstmt.setString(2,
				"$USER1$/check_centreon_snmp_cpu -H $HOSTADDRESS$ -v $_HOSTSNMPVERSION$ -w $ARG1$ -c $ARG2$ -u $_HOSTSNMPCOMMUNITY$ -p $_HOSTSNMPPASSWORD$ "
						+ "--authprotocol $_HOSTAUTHPROTOCOL$ --privprotocol $_HOSTPRIVPROTOCOL$ --privpassword $_HOSTPRIVPASSWORD$");
		pstmt.setString(3, "!80%!90%");
		pstmt.setString(4, "2");
		pstmt.setString(5, "0");
		pstmt.setString(6, "Commande pour l'importation automatique NDS");
		pstmt.execute();
	}
	
	/**
	 * Unlike the CPU command, this line passes a fixed "-v 2" instead of the $_HOSTSNMPVERSION$
	 * macro.
	 */
	private static void insertNdsCommandMemory(Connection connection) throws SQLException
	{
		
		String sqlRequest = "INSERT INTO command (command_name, command_line, command_example, command_type, enable_shell, command_comment) "
				+ "VALUES (? ,? ,? ,? ,? ,?)";
		PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		
		pstmt.setString(1, GENERIC_COMMAND_MEMORY);
		pstmt.setString(2,
				"$USER1$/check_centreon_snmp_memory -H $HOSTADDRESS$ -C $_HOSTSNMPCOMMUNITY$ -v 2 -w $ARG1$ -c $ARG2$");
		pstmt.setString(3, "!80%!90%");
		pstmt.setString(4, "2");
		pstmt.setString(5, "0");
		pstmt.setString(6, "Commande pour l'importation automatique NDS");
		pstmt.execute();
	}
	
	private static void insertNdsCommandSnmpv3Memory(Connection connection) throws SQLException
	{
		
		String sqlRequest = "INSERT INTO command (command_name, command_line, command_example, command_type, enable_shell, command_comment) "
				+ "VALUES (? ,? ,? ,? ,? ,?)";
		PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		
		pstmt.setString(1, GENERIC_COMMAND_SNMPV3_MEMORY);
		pstmt.setString(2,
				"$USER1$/check_centreon_snmp_memory -H $HOSTADDRESS$ -v $_HOSTSNMPVERSION$ -w $ARG1$ -c $ARG2$ -u $_HOSTSNMPCOMMUNITY$ -p "
						+ "$_HOSTSNMPPASSWORD$ --authprotocol $_HOSTAUTHPROTOCOL$ --privprotocol $_HOSTPRIVPROTOCOL$ --privpassword $_HOSTPRIVPASSWORD$");
		pstmt.setString(3, "!80%!90%");
		pstmt.setString(4, "2");
		pstmt.setString(5, "0");
		pstmt.setString(6, "Commande pour l'importation automatique NDS");
		pstmt.execute();
	}
	
	/**
	 * Takes a single argument, the process name, so the example "!httpd" holds exactly one value
	 * for $ARG1$.
	 */
	private static void insertNdsCommandProcess(Connection connection) throws SQLException
	{
		
		String sqlRequest = "INSERT INTO command (command_name, command_line, command_example, command_type, enable_shell, command_comment) "
				+ "VALUES (? ,? ,? ,? ,? ,?)";
		PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		
		pstmt.setString(1, GENERIC_COMMAND_PROCESS);
		pstmt.setString(2,
				"$USER1$/check_centreon_snmp_process_detailed -H $HOSTADDRESS$ -C $_HOSTSNMPCOMMUNITY$ -v $_HOSTSNMPVERSION$ -n $ARG1$");
		pstmt.setString(3, "!httpd");
		pstmt.setString(4, "2");
		pstmt.setString(5, "0");
		pstmt.setString(6, "Commande pour l'importation automatique NDS");
		pstmt.execute();
	}
	
	private static void insertNdsCommandSnmpv3Process(Connection connection) throws SQLException
	{
		
		String sqlRequest = "INSERT INTO command (command_name, command_line, command_example, command_type, enable_shell, command_comment) " +
				"VALUES (? ,? ,? ,? ,? ,?)";
		PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		
		pstmt.setString(1, GENERIC_COMMAND_SNMPV3_PROCESS);
		pstmt.setString(2,
				"$USER1$/check_centreon_snmp_process_detailed -H $HOSTADDRESS$ -v $_HOSTSNMPVERSION$ -n $ARG1$ -u $_HOSTSNMPCOMMUNITY$ " +
						"-p $_HOSTSNMPPASSWORD$ --authprotocol $_HOSTAUTHPROTOCOL$ --privprotocol $_HOSTPRIVPROTOCOL$ --privpassword $_HOSTPRIVPASSWORD$");
		pstmt.setString(3, "!httpd");
		pstmt.setString(4, "2");
		pstmt.setString(5, "0");
		pstmt.setString(6, "Commande pour l'importation automatique NDS");
		pstmt.execute();
	}
	
	/**
	 * The route line has no $ARGn$ placeholder, which is why its example is an empty string.
	 */
	private static void insertNdsCommandRoute(Connection connection) throws SQLException
	{
		
		String sqlRequest = "INSERT INTO command (command_name, command_line, command_example, command_type, enable_shell, command_comment) "
				+ "VALUES (? ,? ,? ,? ,? ,?)";
		PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		
		pstmt.setString(1, GENERIC_COMMAND_ROUTE);
		pstmt.setString(2, "$USER1$/check_crt_RouteStability -H $HOSTADDRESS$ -v $_HOSTSNMPVERSION$ -C $_HOSTSNMPCOMMUNITY$");
		pstmt.setString(3, "");
		pstmt.setString(4, "2");
		pstmt.setString(5, "0");
		pstmt.setString(6, "Commande pour l'importation automatique NDS");
		pstmt.execute();
	}
	
	/**
	 * Has three arguments: the storage name for -d, the warning level and the critical level. The
	 * example "!C:!80!90" maps them to $ARG1$, $ARG2$ and $ARG3$ in that order.
	 */
	private static void insertNdsCommandStorage(Connection connection) throws SQLException
	{
		
		String sqlRequest = "INSERT INTO command (command_name, command_line, command_example, command_type, enable_shell, command_comment) "
				+ "VALUES (? ,? ,? ,? ,? ,?)";
		PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		
		pstmt.setString(1, GENERIC_COMMAND_STORAGE);
		pstmt.setString(2,
				"$USER1$/check_centreon_snmp_remote_storage -H $HOSTADDRESS$ -d $ARG1$ -n -C $_HOSTSNMPCOMMUNITY$ -w $ARG2$ " +
						"-c $ARG3$ -v $_HOSTSNMPVERSION$");
		pstmt.setString(3, "!C:!80!90");
		pstmt.setString(4, "2");
		pstmt.setString(5, "0");
		pstmt.setString(6, "Commande pour l'importation automatique NDS");
		pstmt.execute();
	}
	
	private static void insertNdsCommandSnmpv3Storage(Connection connection) throws SQLException
	{
		
		String sqlRequest = "INSERT INTO command (command_name, command_line, command_example, command_type, enable_shell, command_comment) "
				+ "VALUES (? ,? ,? ,? ,? ,?)";
		PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		
		pstmt.setString(1, GENERIC_COMMAND_SNMPV3_STORAGE);
		pstmt.setString(2,
				"$USER1$/check_centreon_snmp_remote_storage -H $HOSTADDRESS$ -d $ARG1$ -n -w $ARG2$ " +
						"-c $ARG3$ -v $_HOSTSNMPVERSION$ -u $_HOSTSNMPCOMMUNITY$ -p $_HOSTSNMPPASSWORD$ --authprotocol $_HOSTAUTHPROTOCOL$ " +
						"--privprotocol $_HOSTPRIVPROTOCOL$ --privpassword $_HOSTPRIVPASSWORD$");
		pstmt.setString(3, "!C:!80!90");
		pstmt.setString(4, "2");
		pstmt.setString(5, "0");
		pstmt.setString(6, "Commande pour l'importation automatique NDS");
		pstmt.execute();
	}
	
	/**
	 * The 32-bit interface command takes the interface name plus two thresholds, matching the
	 * three-value example "!eth0!80!90".
	 */
	private static void insertNdsCommandInterface(Connection connection) throws SQLException
	{
		
		String sqlRequest = "INSERT INTO command (command_name, command_line, command_example, command_type, enable_shell, command_comment) "
				+ "VALUES (? ,? ,? ,? ,? ,?)";
		PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		
		pstmt.setString(1, GENERIC_COMMAND_IF32);
		pstmt.setString(2,
				"$USER1$/check_centreon_snmp_traffic -H $HOSTADDRESS$ -n -i $ARG1$ -w $ARG2$ -c $ARG3$ " +
						"-C $_HOSTSNMPCOMMUNITY$ -v $_HOSTSNMPVERSION$");
		pstmt.setString(3, "!eth0!80!90");
		pstmt.setString(4, "2");
		pstmt.setString(5, "0");
		pstmt.setString(6, "NDS - Command check for interface less than 100Mpbs");
		pstmt.execute();
	}
	
	private static void insertNdsCommandSnmpv3Interface(Connection connection) throws SQLException
	{
		
		String sqlRequest = "INSERT INTO command (command_name, command_line, command_example, command_type, enable_shell, command_comment) "
				+ "VALUES (? ,? ,? ,? ,? ,?)";
		PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		
		pstmt.setString(1, GENERIC_COMMAND_SNMPV3_IF32);
		pstmt.setString(2,
				"$USER1$/check_centreon_snmp_traffic -H $HOSTADDRESS$ -n -i $ARG1$ -w $ARG2$ -c $ARG3$ " +
						"-v $_HOSTSNMPVERSION$ -u $_HOSTSNMPCOMMUNITY$ -p $_HOSTSNMPPASSWORD$ --authprotocol $_HOSTAUTHPROTOCOL$ " +
						"--privprotocol $_HOSTPRIVPROTOCOL$ --privpassword $_HOSTPRIVPASSWORD$");
		pstmt.setString(3, "!eth0!80!90");
		pstmt.setString(4, "2");
		pstmt.setString(5, "0");
		pstmt.setString(6, "NDS - Command check for interface less than 100Mpbs");
		pstmt.execute();
	}
	
	/**
	 * Identical to the nds-interface line except for the trailing --64-bits flag.
	 */
	private static void insertNdsCommandInterfaceGiga(Connection connection) throws SQLException
	{
		
		String sqlRequest = "INSERT INTO command (command_name, command_line, command_example, command_type, enable_shell, command_comment) "
				+ "VALUES (? ,? ,? ,? ,? ,?)";
		PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		
		pstmt.setString(1, GENERIC_COMMAND_IF64);
		pstmt.setString(2,
				"$USER1$/check_centreon_snmp_traffic -H $HOSTADDRESS$ -n -i $ARG1$ -w $ARG2$ -c $ARG3$ " +
						"-C $_HOSTSNMPCOMMUNITY$ -v $_HOSTSNMPVERSION$ --64-bits");
		pstmt.setString(3, "!eth0!80!90");
		pstmt.setString(4, "2");
		pstmt.setString(5, "0");
		pstmt.setString(6, "NDS - Command check for interface greater than 100Mpbs");
		pstmt.execute();
	}
	
	/**
	 * This combines the --64-bits flag with the SNMPv3 argument set used by the other SNMPv3
	 * commands.
	 */
	private static void insertNdsCommandSnmpv3InterfaceGiga(Connection connection) throws SQLException
	{
		
		String sqlRequest = "INSERT INTO command (command_name, command_line, command_example, command_type, enable_shell, command_comment) "
				+ "VALUES (? ,? ,? ,? ,? ,?)";
		PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		
		pstmt.setString(1, GENERIC_COMMAND_SNMPV3_IF64);
		pstmt.setString(2,
				"$USER1$/check_centreon_snmp_traffic -H $HOSTADDRESS$ -n -i $ARG1$ -w $ARG2$ -c $ARG3$ " +
						"-v $_HOSTSNMPVERSION$ --64-bits -u $_HOSTSNMPCOMMUNITY$ -p $_HOSTSNMPPASSWORD$ --authprotocol $_HOSTAUTHPROTOCOL$ " +
						"--privprotocol $_HOSTPRIVPROTOCOL$ --privpassword $_HOSTPRIVPASSWORD$");
		pstmt.setString(3, "!eth0!80!90");
		pstmt.setString(4, "2");
		pstmt.setString(5, "0");
		pstmt.setString(6, "NDS - Command check for interface greater than 100Mpbs");
		pstmt.execute();
	}
	
	/**
	 * Serves both the configuration checks and insertServiceByCommandName. It returns the
	 * command_id of the first row whose command_name equals the argument, or -1, so an unknown
	 * name such as a misspelled model command comes back as -1.
	 */
	private static int checkNdsCommand(Connection connection, String command_name) throws SQLException
	{
		
		String sqlRequest = "SELECT command_id FROM command WHERE command_name = ?";
		PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		
		int retour = -1;
		
		pstmt.setString(1, command_name);
		
		ResultSet res = pstmt.executeQuery();
		
		if (res.next())
		{
			retour = res.getInt("command_id");
		}
		_MySQLDb.fermetureSilencieuse(res);
		pstmt.close();
		
		return retour;
	}
	
	/**
	 * Inserts the generic service template and returns its generated service_id, or -1 if
	 * prerequisites are missing. The ping command id is only checked here and never bound, because
	 * this column list has no command column. Only the time period id goes into the row.
	 */
	private static int insertNdsGenericService(Connection connection) throws SQLException
	{
		
		// There are 23 columns and 23 placeholders, bound by position in the order listed.
		String sqlRequest = "INSERT INTO service (timeperiod_tp_id, timeperiod_tp_id2, service_description, service_alias, service_is_volatile, "
				+ "service_normal_check_interval, service_max_check_attempts, service_retry_check_interval, service_active_checks_enabled, "
				+ "service_passive_checks_enabled, service_parallelize_check, service_obsess_over_service, service_check_freshness, "
				+ "service_event_handler_enabled, service_flap_detection_enabled, service_process_perf_data, service_retain_status_information, "
				+ "service_retain_nonstatus_information, service_notification_interval, service_notifications_enabled, service_locked, "
				+ "service_register, service_activate) "
				+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		
		int retour = -1;
		
		int command_command_id = checkNdsCommand(connection, GENERIC_COMMAND_PING);
		int timeperiod_tp_id = checkNdsTimePeriod24(connection);
		
		if ((command_command_id != -1) && (timeperiod_tp_id != -1))
		{
			PreparedStatement pstmt = connection.prepareStatement(sqlRequest, Statement.RETURN_GENERATED_KEYS);
			
			pstmt.setInt(1, timeperiod_tp_id);
			pstmt.setInt(2, timeperiod_tp_id);
			pstmt.setString(3, GENERIC_SERVICE_TEMPLATE);
			pstmt.setString(4, GENERIC_SERVICE_TEMPLATE);
			pstmt.setString(5, "2");
			pstmt.setString(6, "5");
			pstmt.setString(7, "5");
			pstmt.setString(8, "1");
			pstmt.setString(9, "2");
			pstmt.setString(10, "2");
			pstmt.setString(11, "2");
			pstmt.setString(12, "2");
			pstmt.setString(13, "2");
			pstmt.setString(14, "2");
			pstmt.setString(15, "2");
			pstmt.setString(16, "2");
			pstmt.setString(17, "2");
			pstmt.setString(18, "2");
			pstmt.setString(19, "60");
			pstmt.setString(20, "1");
			// service_locked "0" is followed by service_register "0" and service_activate "1". The
			// last two must match the filter in checkNdsGenericService.
			pstmt.setString(21, "0");
			pstmt.setString(22, "0");
			pstmt.setString(23, "1");
			
			int affectedRows = pstmt.executeUpdate();
			
			if (affectedRows == 0)
			{
				throw new SQLException("Creating command failed, no rows affected.");
			}
			
			try (ResultSet generatedKeys = pstmt.getGeneratedKeys())
			{
				if (generatedKeys.next())
				{
					retour = generatedKeys.getInt(1);
					_MySQLDb.fermetureSilencieuse(generatedKeys);
				}
				else
				{
					throw new SQLException("Creating user failed, no ID obtained.");
				}
			}
		}
		return retour;
	}
	
	/**
	 * Finds the active, unregistered service row described as GENERIC_SERVICE_TEMPLATE.
	 * insertService uses the returned id as the template of every imported service.
	 */
	private static int checkNdsGenericService(Connection connection) throws SQLException
	{
		
		String sqlRequest = "SELECT service_id FROM service WHERE service_register = ? AND service_activate = ? AND service_description = ?";
		PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		
		int retour = -1;
		
		pstmt.setString(1, "0");
		pstmt.setString(2, "1");
		pstmt.setString(3, GENERIC_SERVICE_TEMPLATE);
		
		ResultSet res = pstmt.executeQuery();
		
		if (res.next())
		{
			retour = res.getInt("service_id");
		}
		_MySQLDb.fermetureSilencieuse(res);
		pstmt.close();
		
		return retour;
	}
	
	/**
	 * Creates one concrete host from the caller's values and returns its generated host_id. It
	 * returns -1 when the host template or the time period is missing. On success it links the
	 * host to the template, to entry 1 through insertNsHostRelation, and to the NDS host group.
	 * Each of those calls needs the generated id, which is why they run only after the insert.
	 */
	public static int insertHost(Connection connection, String name, String description, String address, String community, String version)
		throws SQLException
	{
		
		// There are 19 columns and 19 placeholders. The host's template is referenced by
		// host_template_model_htm_id instead of by copying the template's timings.
		String sqlRequest = "INSERT INTO host (host_template_model_htm_id, host_name, host_alias, host_address, host_active_checks_enabled, "
				+ "host_passive_checks_enabled, host_checks_enabled, host_obsess_over_host, host_check_freshness, host_event_handler_enabled, "
				+ "host_flap_detection_enabled, host_process_perf_data, host_retain_status_information, "
				+ "host_retain_nonstatus_information, host_notifications_enabled, host_snmp_community, host_snmp_version, "
				+ "host_register, host_activate) VALUES "
				+ "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		
		int retour = -1;
		
		int host_template_model_htm_id = checkNdsGenericHost(connection);
		// The group id is read here but is not part of the guard below. Only the template and time
		// period ids decide whether the insert runs.
		int hg_id = checkNdsGenericHostGroup(connection);
		// Used only in the guard; this id is never bound into the host row.
		int timeperiod_tp_id = checkNdsTimePeriod24(connection);
		if ((host_template_model_htm_id != -1) && (timeperiod_tp_id != -1))
		{
			PreparedStatement pstmt = connection.prepareStatement(sqlRequest, Statement.RETURN_GENERATED_KEYS);
			
			pstmt.setInt(1, host_template_model_htm_id);
			pstmt.setString(2, name);
			pstmt.setString(3, description);
			pstmt.setString(4, address);
			pstmt.setString(5, "2");
			pstmt.setString(6, "2");
			pstmt.setString(7, "2");
			pstmt.setString(8, "2");
			pstmt.setString(9, "2");
			pstmt.setString(10, "2");
			pstmt.setString(11, "2");
			pstmt.setString(12, "2");
			pstmt.setString(13, "2");
			pstmt.setString(14, "2");
			pstmt.setString(15, "1");
			// Community and version come straight from the caller. The command lines read them
			// back through the $_HOSTSNMPCOMMUNITY$ and $_HOSTSNMPVERSION$ macros.
			pstmt.setString(16, community);
			pstmt.setString(17, version);
			// host_register "1" keeps concrete hosts out of checkNdsGenericHost, which only
			// matches "0".
			pstmt.setString(18, "1");
			pstmt.setString(19, "1");
			
			int affectedRows = pstmt.executeUpdate();
			
			if (affectedRows == 0)
			{
				throw new SQLException("Creating host failed, no rows affected.");
			}
			
			try (ResultSet generatedKeys = pstmt.getGeneratedKeys())
			{
				if (generatedKeys.next())
				{
					retour = generatedKeys.getInt(1);
					_MySQLDb.fermetureSilencieuse(generatedKeys);
				}
				else
				{
					throw new SQLException("Creating user failed, no ID obtained.");
				}
			}
			
			pstmt.close();
			
			// Passes the new host id, the template id and the literal 1, in that order. Reversing
			// the first two arguments would link the template to the host.
			DbCentreon.insertHostTemplateRelation(connection, retour, host_template_model_htm_id, 1);
			DbCentreon.insertNsHostRelation(connection, 1, retour);
			DbCentreon.insertHostgroupRelation(connection, retour, hg_id);
			
		}
		
		return retour;
	}
	
	/**
	 * Inserts one concrete service under the generic service template and returns its generated
	 * service_id. Unlike insertHost, it throws instead of returning -1 when either the template or
	 * the command id is missing.
	 */
	private static int insertService(Connection connection, int command_command_id, String name, String description, String arguments)
		throws SQLException
	{
		
		String sqlRequest =
				"INSERT INTO service (service_template_model_stm_id, command_command_id, service_description, " +
					"service_alias, service_active_checks_enabled, " +
					"service_passive_checks_enabled, service_parallelize_check, service_obsess_over_service, service_check_freshness, " +
					"service_event_handler_enabled, service_flap_detection_enabled, service_process_perf_data, " +
					"service_retain_status_information, service_retain_nonstatus_information, " +
					"service_locked, command_command_id_arg, " +
					"service_register, service_activate) " +
					"VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		
		int retour = -1;
		
		int service_template_model_stm_id = checkNdsGenericService(connection);
		
		if ((service_template_model_stm_id != -1) && (command_command_id != -1))
		{
			PreparedStatement pstmt = connection.prepareStatement(sqlRequest, Statement.RETURN_GENERATED_KEYS);
			
			pstmt.setInt(1, service_template_model_stm_id);
			pstmt.setInt(2, command_command_id);
			pstmt.setString(3, name);
			pstmt.setString(4, description);
			pstmt.setString(5, "2");
			pstmt.setString(6, "2");
			pstmt.setString(7, "2");
			pstmt.setString(8, "2");
			pstmt.setString(9, "2");
			pstmt.setString(10, "2");
			pstmt.setString(11, "2");
			pstmt.setString(12, "2");
			pstmt.setString(13, "2");
			pstmt.setString(14, "2");
			pstmt.setString(15, "0");
			// The model's arguments string goes into command_command_id_arg, and is presumably
			// expected in the same '!'-prefixed form as the command examples.
			pstmt.setString(16, arguments);
			pstmt.setString(17, "1");
			pstmt.setString(18, "1");
			
			int affectedRows = pstmt.executeUpdate();
			
			if (affectedRows == 0)
			{
				throw new SQLException("Creating service failed, no rows affected.");
			}
			
			try (ResultSet generatedKeys = pstmt.getGeneratedKeys())
			{
				if (generatedKeys.next())
				{
					retour = generatedKeys.getInt(1);
					_MySQLDb.fermetureSilencieuse(generatedKeys);
				}
				else
				{
					throw new SQLException("Creating user failed, no ID obtained.");
				}
			}
			pstmt.close();
		}
		else
		{
			// For example, with a template id of 9 and an unknown command name, the message reads
			// "service_template_model_stm_id = 9, command_command_id = -1", which shows which
			// lookup failed.
			throw new SQLException("service_template_model_stm_id = " + service_template_model_stm_id + ", command_command_id = " + command_command_id);
		}
		
		return retour;
	}
	
	/**
	 * Turns a command name into its id and delegates. An unknown name becomes -1 and makes
	 * insertService throw.
	 */
	private static int insertServiceByCommandName(Connection connection, String command_name, String name, String description, String arguments)
		throws SQLException
	{
		int command_command_id = checkNdsCommand(connection, command_name);
		return insertService(connection, command_command_id, name, description, arguments);
	}
	
	/**
	 * Inserts the host, records the new id on the model through setDbID, and adds extended info.
	 * It then adds an escalation only when the escalation map contains the model's notification
	 * value. A null map or a missing key just skips the escalation. Returns the host id, or -1 if
	 * insertHost did not run.
	 */
	public static int importHostModel(Connection connection, HostImportationModel him) throws SQLException
	{
		int retour = insertHost(connection, him.getName(), him.getDescription(), him.getAddress(), him.getCommunity(), him.getVersion());
		if (retour > 0)
		{
			him.setDbID(retour);
			DbCentreon.insertHostExtendedInfo(connection, retour);
			// The map is fetched again on every import. Its Integer value for the matching key is
			// passed to insertHostEscalation as given.
			HashMap<String, Integer> escalations = DbCentreon.getEscalation(connection);
			if ((escalations != null) && (escalations.containsKey(him.getNotification())))
			{
				DbCentreon.insertHostEscalation(connection, retour, escalations.get(him.getNotification()));
			}
		}
		return retour;
	}
	
	/**
	 * Creates the service and then ties it to host_id. The host id is passed through unchecked, so
	 * callers should pass an id from importHostModel that is greater than 0.
	 */
	public static int importServiceModel(Connection connection, int host_id, ServiceImportationModel sim)
		throws SQLException
	{
		int retour = -1;
		// A missing template or command makes this call throw, so execution only continues past
		// here with a generated id.
		retour = insertServiceByCommandName(connection, sim.getNdsCommandName(), sim.getName(), sim.getDescription(), sim.getNagiosArgumentsFormat());
		if (retour > 0)
		{
			DbCentreon.insertServiceExtendedInfo(connection, retour);
			// The extended info and the host relation are written before the escalation lookup, so
			// they exist even when no escalation matches.
			DbCentreon.insertHostServiceRelation(connection, host_id, retour);
			HashMap<String, Integer> escalations = DbCentreon.getEscalation(connection);
			if ((escalations != null) && (escalations.containsKey(sim.getNotification())))
			{
				DbCentreon.insertServiceEscalation(connection, retour, host_id, escalations.get(sim.getNotification()));
			}
		}
		return retour;
	}
	
}
