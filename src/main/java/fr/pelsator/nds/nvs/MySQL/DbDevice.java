/*
 * Reads and writes device records, and the display, view, plan and virtual-element links around
 * them, in a MySQL database on behalf of NDS_Device objects. Each method takes a fresh connection
 * from the data source manager held by the _MySQL base class. It runs one parameterized statement,
 * or two in sequence for the token-relation methods, with the inherited query timeout, and turns
 * the rows into a flag, string, map or list. The connection is closed in a finally block, so it is
 * released even when an SQLException escapes to the caller. The methods share no state beyond the
 * logger and the inherited manager, so they can be called in any order.
 */
package fr.pelsator.nds.nvs.MySQL;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import fr.fenvavio.sgbd.MySQL.MySQLDataSourceManager;
import fr.pelsator.nds.nvs.Data.DisplayViewRelation;
import fr.pelsator.nds.nvs.Data.NDS_Device;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data-access object for the device table and its joins. Every query and update goes through the
 * _sql manager, _QUERY_TIMEOUT and the closeResultSet/hasColumn helpers, all inherited from
 * _MySQL.
 */
public class DbDevice extends _MySQL
{
	/**
	 * Used only by getDisplays and getConfigIds, to trace display modes and the configs found for
	 * a screen.
	 */
	private static final Logger _log = LoggerFactory.getLogger(DbDevice.class);

	/**
	 * Hands the shared manager to the base class, which exposes it as _sql for every method here.
	 */
	public DbDevice(MySQLDataSourceManager sqlConnection)
	{
		super(sqlConnection);
	}

	/**
	 * Returns true when a device row with device.uuid exists, whatever its device_valid value.
	 * Unlike getValid, a disabled device still counts as existing.
	 */
	public boolean exist(NDS_Device device) throws SQLException
	{
		boolean retour = false;
		String sqlRequest = "SELECT device_valid FROM device WHERE device_uuid= ? LIMIT 1";

		Connection connection = _sql.getConnection();

		try {
			// A scroll-insensitive result set is needed here, because the result is read with
			// last() and getRow() rather than next().
			PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

			// Settings
			pstmt.setString(1, device.uuid);

			// timeout
			pstmt.setQueryTimeout(_QUERY_TIMEOUT);

			// execution
			ResultSet res = pstmt.executeQuery();

			// Moving to the last row makes getRow() report the row count. With LIMIT 1 that is 1
			// for a known uuid and 0 for an empty result, so the test below separates the two.
			res.last();
			if (res.getRow() > 0) {
				retour = true;
			}

			closeResultSet(res);
		} finally 
		{
			connection.close();
		}

		return retour;
	}

	/**
	 * check if device is enabled
	 * @param device the device to check
	 * @return the device_valid flag, false if the device is unknown
	 * @throws SQLException 
	 */
	public boolean getValid(NDS_Device device) throws SQLException
	{
		boolean retour = false;
		String sqlRequest = "SELECT device_valid FROM device WHERE device_uuid = ? LIMIT 1";

		Connection connection = _sql.getConnection();

		try {
			PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

			// Settings
			pstmt.setString(1, device.uuid);

			// timeout
			pstmt.setQueryTimeout(_QUERY_TIMEOUT);

			// execution
			ResultSet res = pstmt.executeQuery();

			if (res.next()) {
				retour = res.getBoolean("device_valid");
			}

			closeResultSet(res);
		} finally 
		{
			connection.close();
		}
		return retour;
	}


	/**
	 * Returns the anonymization parameters stored as XML for the device, decoded into a map. It
	 * returns null when the uuid is unknown, when either column is absent from the result, when
	 * the flag is false, or when the parameters are null or empty.
	 */
	public HashMap<String, String> getAnonymization(String device_uuid) throws SQLException 
	{
		HashMap<String, String> retour = null;
		String sqlRequest = "SELECT device_anonymization, device_anonymizationParameters FROM device WHERE device_uuid = ? LIMIT 1";


		Connection connection = _sql.getConnection();

		try {
			PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

			// Settings
			pstmt.setString(1, device_uuid);

			// timeout
			pstmt.setQueryTimeout(_QUERY_TIMEOUT);

			// execution
			ResultSet res = pstmt.executeQuery();

			if (res.next()) {
				// Both columns are checked first so that a schema lacking them yields null instead
				// of an SQLException from the getters.
				if (hasColumn(res, "device_anonymizationParameters") && hasColumn(res, "device_anonymization")) {
					String params = res.getString("device_anonymizationParameters");

					if (res.getBoolean("device_anonymization") && params != null && !params.isEmpty()) {
						// XStream starts from a deny-everything policy, then admits null,
						// primitive types, HashMap and String. XML naming any other class is
						// rejected with an exception during fromXML instead of being instantiated.
						XStream xs = new XStream(new DomDriver());
						xs.addPermission(NoTypePermission.NONE);
						xs.addPermission(NullPermission.NULL);
						xs.addPermission(PrimitiveTypePermission.PRIMITIVES);
						xs.allowTypes(new Class[] { HashMap.class, String.class });
						retour = (HashMap<String, String>) xs.fromXML(params);
					}
				}
			}

			closeResultSet(res);
		} finally 
		{
			connection.close();
		}
		return retour;
	}

	/**
	 * Maps each display_remote_id of the device to its mode. The result is never null: an unknown
	 * uuid or a device with no displays gives an empty map. If two rows share a remote id, the
	 * later row overwrites the earlier one.
	 */
	public HashMap<Integer,NDS_Device.DISPLAYMODE> getDisplays(String device_uuid) throws SQLException
	{
		HashMap<Integer,NDS_Device.DISPLAYMODE> retour = new HashMap<>();
		String sqlRequest = "SELECT display_remote_id, display_mode FROM display Inner Join device on device.device_uuid = display.display_device_uuid WHERE device_uuid= ? ";

		Connection connection = _sql.getConnection();

		try {

			PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

			// Settings
			pstmt.setString(1, device_uuid);

			// timeout
			pstmt.setQueryTimeout(_QUERY_TIMEOUT);

			// execution
			ResultSet res = pstmt.executeQuery();
			while (res.next()) {
				int display = res.getInt("display_remote_id");
				String mode = res.getString("display_mode");
				_log.info("Display "+ display + " = "+mode+" mode");
				// The match is exact and case-sensitive, so only "plan" gives PLAN. A null mode,
				// "Plan" or any other text falls back to VIEW.
				if(mode != null && mode.equals("plan")) {
					retour.put(display,NDS_Device.DISPLAYMODE.PLAN);
				}
				else {
					retour.put(display,NDS_Device.DISPLAYMODE.VIEW);
				}
			}

			closeResultSet(res);
		} finally 
		{
			connection.close();
		}
		return retour;
	}

	/**
	 * find all views linked to the given display of the given device
	 * @param device_uuid uuid of the device to search
	 * @param display_id remote id of the display
	 * @return the list of display/view relations
	 * @throws SQLException 
	 */
	public ArrayList<DisplayViewRelation> getConfigIds(String device_uuid, int display_id) throws SQLException
	{
		// Every row carries the same display_remote_id because of the WHERE clause. Several
		// entries therefore mean several views linked to that one display, and possibly the same
		// view linked more than once.
		ArrayList<DisplayViewRelation> list = new ArrayList<DisplayViewRelation>();
		String sqlRequest = "SELECT view.view_id, display.display_remote_id, view_zoneToShow FROM display_view_relation INNER JOIN view ON display_view_relation.view_view_id = view.view_id INNER JOIN display ON display_view_relation.display_display_id = display.display_id INNER JOIN device ON device.device_uuid = display.display_device_uuid WHERE device.device_uuid = ? AND display.display_remote_id = ?";
		Connection connection = _sql.getConnection();

		try {
			PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

			// Settings
			pstmt.setString(1, device_uuid);
			pstmt.setInt(2, display_id);

			// timeout
			pstmt.setQueryTimeout(_QUERY_TIMEOUT);

			// execution
			ResultSet res = pstmt.executeQuery();

			while (res.next()) {
				DisplayViewRelation relation = new DisplayViewRelation();
				relation.displayScreenId = res.getInt("display_remote_id");
				relation.configId = res.getInt("view_id");

				// get zone if any
				String rect = res.getString("view_zoneToShow");
				// The zone is stored as "x,y,width,height". For example "0,0,800,600" becomes
				// Rectangle(0,0,800,600). Integer.decode also accepts hex such as "0x20".
				if (rect != null) {
					String[] coords = rect.split(",");
					// A string that does not split into exactly four parts leaves zone unassigned
					// here.
					if (coords.length == 4) {
						try {
							relation.zone = new Rectangle(
									Integer.decode(coords[0]), Integer.decode(coords[1]),
									Integer.decode(coords[2]), Integer.decode(coords[3]));
						} catch (Exception e) {
							// Any part that fails to decode, for instance " 0" with a leading
							// space or an empty part, gives a null zone rather than aborting the
							// whole list.
							relation.zone = null;
						}
					}
				}

				// Offset for double view save
				relation.configIdOffset = relation.configId;
				_log.info("check list {}", list.size());
				for (DisplayViewRelation dvr : list) {
					_log.info("check if {} equal {}", relation.configId, dvr.configId);
					if (dvr.configId == relation.configId) {
						relation.configIdOffset += 100000;
					}
				}

				// add to results
				_log.debug("Find config {} for screen {}", res.getInt("view_id"), res.getInt("display_remote_id"));
				list.add(relation);
			}

			closeResultSet(res);
		} finally 
		{
			connection.close();
		}

		return list;
	}


	/**
	 * Writes device.model into the device_type column. It returns true whenever execute does not
	 * throw, so the result says nothing beyond the absence of an exception.
	 */
	public boolean insertDevice(NDS_Device device) throws SQLException
	{
		String sqlRequest = "INSERT INTO device (device_name,device_uuid,device_type,device_token) VALUES (?,?,?,?)";

		// TODO vérifier si le device n'existe pas déjà.
		Connection connection = _sql.getConnection();

		try {
			PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

			// Settings
			pstmt.setString(1, device.name);
			pstmt.setString(2, device.uuid);
			pstmt.setString(3, device.model);
			pstmt.setString(4, device.token);


			// timeout
			pstmt.setQueryTimeout(_QUERY_TIMEOUT);

			// execution
			pstmt.execute();

			pstmt.close();

		} finally 
		{
			connection.close();
		}

		return true;
	}

	/**
	 * The timestamp comes from the database server's NOW(), not the JVM clock. It returns true
	 * even when no row has this uuid.
	 */
	public boolean setDeviceConnectionDateNow(String uuid) throws SQLException
	{
		String sqlRequest = "UPDATE device SET device_connection_date = NOW() WHERE device_uuid = ?";


		Connection connection = _sql.getConnection();

		try {
			PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

			// Settings
			pstmt.setString(1, uuid);


			// timeout
			pstmt.setQueryTimeout(_QUERY_TIMEOUT);

			// execution
			pstmt.execute();

			pstmt.close();

		} finally 
		{
			connection.close();
		}

		return true;
	}

	/**
	 * Replaces device_info with device.infos for the row keyed by device.uuid. It returns true
	 * even if no row matched.
	 */
	public boolean setDeviceInfos(NDS_Device device) throws SQLException
	{
		String sqlRequest = "UPDATE device SET device_info = ? WHERE device_uuid = ?";


		Connection connection = _sql.getConnection();

		try {
			PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

			// Settings
			pstmt.setString(1, device.infos);
			pstmt.setString(2, device.uuid);


			// timeout
			pstmt.setQueryTimeout(_QUERY_TIMEOUT);

			// execution
			pstmt.execute();

			pstmt.close();

		} finally 
		{
			connection.close();
		}

		return true;
	}

	/**
	 * Keyed on uuid, so the uuid itself never changes here; updateDeviceUUID does that. It returns
	 * true even if no row matched.
	 */
	public boolean updateDevice(NDS_Device device) throws SQLException
	{
		String sqlRequest = "UPDATE device SET device_name = ?, device_type = ?, device_token = ? WHERE device_uuid = ?";


		Connection connection = _sql.getConnection();

		try {
			PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

			// Settings
			pstmt.setString(1, device.name);
			pstmt.setString(2, device.model);
			pstmt.setString(3, device.token);
			pstmt.setString(4, device.uuid);


			// timeout
			pstmt.setQueryTimeout(_QUERY_TIMEOUT);

			// execution
			pstmt.execute();

			pstmt.close();

		} finally 
		{
			connection.close();
		}

		return true;
	}
	
	/**
	 * Sets device_valid to true, the flag read back by getValid. It returns true whether or not
	 * the uuid exists.
	 */
	public boolean validDevice(String uuid) throws SQLException
	{
		String sqlRequest = "UPDATE device SET device_valid = ? WHERE device_uuid = ?";


		Connection connection = _sql.getConnection();

		try {
			PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

			// Settings
			pstmt.setBoolean(1, true);
			pstmt.setString(2, uuid);


			// timeout
			pstmt.setQueryTimeout(_QUERY_TIMEOUT);

			// execution
			pstmt.execute();

			pstmt.close();

		} finally 
		{
			connection.close();
		}

		return true;
	}
	
	/**
	 * Mirror of validDevice with the flag set to false. A known but invalid device still passes
	 * exist() afterwards.
	 */
	public boolean invalidDevice(String uuid) throws SQLException
	{
		String sqlRequest = "UPDATE device SET device_valid = ? WHERE device_uuid = ?";


		Connection connection = _sql.getConnection();

		try {
			PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

			// Settings
			pstmt.setBoolean(1, false);
			pstmt.setString(2, uuid);


			// timeout
			pstmt.setQueryTimeout(_QUERY_TIMEOUT);

			// execution
			pstmt.execute();

			pstmt.close();

		} finally 
		{
			connection.close();
		}

		return true;
	}

	/**
	 * The key is reversed here: rows are found by name and device_type (device.model) and given
	 * device.uuid. Every row sharing that name and model is updated, not just one.
	 */
	public boolean updateDeviceUUID(NDS_Device device) throws SQLException
	{
		String sqlRequest = "UPDATE device SET device_uuid = ? WHERE device_name = ? AND device_type = ?";


		Connection connection = _sql.getConnection();

		try {
			PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

			// Settings
			pstmt.setString(1, device.uuid);
			pstmt.setString(2, device.name);
			pstmt.setString(3, device.model);

			// timeout
			pstmt.setQueryTimeout(_QUERY_TIMEOUT);

			// execution
			pstmt.execute();

			pstmt.close();

		} finally 
		{
			connection.close();
		}

		return true;
	}

	/**
	 * With no ORDER BY, when several rows share the name and model the uuid returned is whichever
	 * the database yields first. It returns null when there is none.
	 */
	public String getDeviceUuidByNameAndModel(NDS_Device device) throws SQLException
	{
		String retour = null;
		String sqlRequest = "SELECT device_uuid FROM device WHERE device_name = ? AND device_type = ?";

		Connection connection = _sql.getConnection();

		try {
			PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

			// Settings
			pstmt.setQueryTimeout(_QUERY_TIMEOUT);
			pstmt.setString(1, device.name);
			pstmt.setString(2, device.model);

			ResultSet res = pstmt.executeQuery();

			if (res.next()) {
				retour = res.getString("device_uuid");
			}

			closeResultSet(res);
		} finally 
		{
			connection.close();
		}
		return retour;
	}

	/**
	 * Builds one NDS_Device per row, keyed by uuid. SELECT * is read by column name, so columns
	 * not listed below, such as device_online or device_cmd, are fetched but not mapped.
	 */
	public Map<String, NDS_Device> getAllDevices() throws SQLException
	{
		Map<String, NDS_Device> retour = new HashMap<String, NDS_Device>();

		String sqlRequest = "SELECT * FROM device";

		Connection connection = _sql.getConnection();

		try {
			PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

			// Settings
			// none


			// timeout
			pstmt.setQueryTimeout(_QUERY_TIMEOUT);

			// execution
			ResultSet res = pstmt.executeQuery();
			// executeQuery already leaves the cursor before the first row, so this call only
			// repeats that position. It relies on the scrollable type chosen above.
			res.beforeFirst();

			while (res.next()) {

				String uuid = res.getString("device_uuid");
				String desc = res.getString("device_comment");
				String name = res.getString("device_name");
				String type = res.getString("device_type");
				String info = res.getString("device_info");
				String token = res.getString("device_token");
				String anonymizationParameters = res.getString("device_anonymizationParameters");
				boolean valid = res.getBoolean("device_valid");

				NDS_Device nd = new NDS_Device();

				nd.description = desc;
				nd.infos = info;
				nd.model = type;
				nd.name = name;
				nd.token = token;

				nd.uuid = uuid;
				nd.setValid(valid);
				nd.setAnonymizationParameters(anonymizationParameters);

				retour.put(nd.uuid, nd);
			}
			closeResultSet(res);
		} finally 
		{
			connection.close();
		}

		return retour;
	}

	/**
	 * Maps uuid to token for every device that has a non-null token. Devices without a token are
	 * left out rather than mapped to null.
	 */
	public HashMap<String, String> getAllDeviceToken() throws SQLException
	{
		HashMap<String, String> retour = new HashMap<String, String>();

		String sqlRequest = "SELECT device_uuid, device_token FROM device WHERE device_token IS NOT NULL";

		Connection connection = _sql.getConnection();

		try {
			PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

			// Settings
			// none

			// timeout
			pstmt.setQueryTimeout(_QUERY_TIMEOUT);

			// execution
			ResultSet res = pstmt.executeQuery();

			while (res.next()) {

				String uuid = res.getString("device_uuid");
				String token = res.getString("device_token");

				retour.put(uuid, token);
			}
			closeResultSet(res);
		} finally 
		{
			connection.close();
		}

		return retour;
	}

	/**
	 * Returns null both for an unknown uuid and for a device whose token is null, since the WHERE
	 * clause filters out the latter.
	 */
	public String getDeviceToken(String device_uuid) throws SQLException
	{
		String retour = null;

		String sqlRequest = "SELECT device_uuid, device_token FROM device WHERE device_token IS NOT NULL AND device_uuid = ?";

		Connection connection = _sql.getConnection();

		try {
			PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

			// Settings
			pstmt.setQueryTimeout(_QUERY_TIMEOUT);
			pstmt.setString(1, device_uuid);

			// execution
			ResultSet res = pstmt.executeQuery();

			if (res.next()) {
				retour = res.getString("device_token");
			}
			closeResultSet(res);
		} finally 
		{
			connection.close();
		}
		return retour;
	}

	/**
	 * Builds a reverse index from each data_uid to the distinct tokens of devices that show it. It
	 * merges two sources: views attached directly to a display, and views reached through plans
	 * attached to a display. Unlike the virtual-element variant there is no token filter, so a
	 * null token can appear in a list.
	 */
	public HashMap<String, List<String>> getDeviceTokenSupervisedElementUuidsRelation() throws SQLException
	{
		HashMap<String, List<String>> retour = new HashMap<String, List<String>>();

		String sqlRequest = "SELECT view_data_uid_relation.data_uid AS data_uid, device.device_uuid AS device_uuid, device.device_token AS device_token FROM device Inner Join display ON device.device_uuid = display.display_device_uuid Inner Join display_view_relation ON display.display_id = display_view_relation.display_display_id Inner Join view_data_uid_relation ON display_view_relation.view_view_id = view_data_uid_relation.view_view_id Inner Join view ON display_view_relation.view_view_id = view.view_id";

		Connection connection = _sql.getConnection();

		try {
			PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

			// timeout
			pstmt.setQueryTimeout(_QUERY_TIMEOUT);

			// execution
			ResultSet res = pstmt.executeQuery();

			while (res.next()) {

				String supervisedElemntUuid = res.getString("data_uid");
				String token = res.getString("device_token");

				// The list is created on first sight of a data_uid, and contains() keeps each
				// token once. For example, device token tA showing "u1" both directly and through
				// a plan ends as "u1" to [tA].
				if (!retour.containsKey(supervisedElemntUuid)) {
					retour.put(supervisedElemntUuid, new ArrayList<String>());
				}
				if (!retour.get(supervisedElemntUuid).contains(token)) {
					retour.get(supervisedElemntUuid).add(token);
				}
			}
			closeResultSet(res);
		} finally 
		{
			connection.close();
		}


		//////////////////// planModels

		sqlRequest = "SELECT device.device_token AS device_token, device.device_uuid AS device_uuid, view_data_uid_relation.data_uid AS data_uid FROM device Inner Join display ON device.device_uuid = display.display_device_uuid Inner Join display_plan_relation ON display_plan_relation.display_id = display.display_id Inner Join plan ON plan.plan_id = display_plan_relation.plan_id Inner Join plan_link ON plan_link.plan_id = plan.plan_id Inner Join view_data_uid_relation ON view_data_uid_relation.view_view_id = plan_link.view_id";

		// A new connection is needed because the first one was closed in the finally block above.
		// Results accumulate in the same map.
		connection = _sql.getConnection();

		try {
			// A default, forward-only statement is enough here, because this result set is only
			// walked with next().
			PreparedStatement pstmt = connection.prepareStatement(sqlRequest);

			// timeout
			pstmt.setQueryTimeout(_QUERY_TIMEOUT);

			// execution
			ResultSet res = pstmt.executeQuery();

			while (res.next()) {

				String supervisedElemntUuid = res.getString("data_uid");
				String token = res.getString("device_token");

				if (!retour.containsKey(supervisedElemntUuid)) {
					retour.put(supervisedElemntUuid, new ArrayList<String>());
				}
				if (!retour.get(supervisedElemntUuid).contains(token)) {
					retour.get(supervisedElemntUuid).add(token);
				}
			}
			closeResultSet(res);
		} finally 
		{
			connection.close();
		}


		return retour;
	}

	/**
	 * Same two-source reverse index as getDeviceTokenSupervisedElementUuidsRelation, restricted to
	 * views that have at least one view_virtualHost_relation row and to devices with a non-null
	 * token.
	 */
	public HashMap<String, List<String>> getDeviceTokenVirtualElementsRelation() throws SQLException
	{
		HashMap<String, List<String>> retour = new HashMap<String, List<String>>();

		String sqlRequest = "SELECT view_data_uid_relation.data_uid AS data_uid, device.device_uuid AS device_uuid, device.device_token AS device_token FROM device Inner Join display ON device.device_uuid = display.display_device_uuid Inner Join display_view_relation ON display.display_id = display_view_relation.display_display_id Inner Join view_data_uid_relation ON display_view_relation.view_view_id = view_data_uid_relation.view_view_id Inner Join view_virtualHost_relation ON display_view_relation.view_view_id = view_virtualHost_relation.view_view_id WHERE device_token IS NOT NULL";

		Connection connection = _sql.getConnection();

		try {
			PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

			// timeout
			pstmt.setQueryTimeout(_QUERY_TIMEOUT);

			// execution
			ResultSet res = pstmt.executeQuery();

			while (res.next()) {

				String supervisedElemntUuid = res.getString("data_uid");
				String token = res.getString("device_token");

				// A view with several virtual host rows repeats the same data_uid and token pair,
				// and the contains() check collapses those repeats.
				if (!retour.containsKey(supervisedElemntUuid)) {
					retour.put(supervisedElemntUuid, new ArrayList<String>());
				}
				if (!retour.get(supervisedElemntUuid).contains(token)) {
					retour.get(supervisedElemntUuid).add(token);
				}
			}
			closeResultSet(res);
		} finally 
		{
			connection.close();
		}


		//////////////////// planModels

		sqlRequest = "SELECT device.device_token AS device_token, device.device_uuid AS device_uuid, view_data_uid_relation.data_uid AS data_uid FROM device Inner Join display ON device.device_uuid = display.display_device_uuid Inner Join display_plan_relation ON display_plan_relation.display_id = display.display_id Inner Join plan ON plan.plan_id = display_plan_relation.plan_id Inner Join plan_link ON plan_link.plan_id = plan.plan_id Inner Join view_data_uid_relation ON view_data_uid_relation.view_view_id = plan_link.view_id Inner Join view_virtualHost_relation ON plan_link.view_id = view_virtualHost_relation.view_view_id WHERE device_token IS NOT NULL";

		// Second connection for the plan-linked views, merged into the same map as the direct
		// views.
		connection = _sql.getConnection();

		try {
			PreparedStatement pstmt = connection.prepareStatement(sqlRequest);

			// timeout
			pstmt.setQueryTimeout(_QUERY_TIMEOUT);

			// execution
			ResultSet res = pstmt.executeQuery();

			while (res.next()) {

				String supervisedElemntUuid = res.getString("data_uid");
				String token = res.getString("device_token");

				if (!retour.containsKey(supervisedElemntUuid)) {
					retour.put(supervisedElemntUuid, new ArrayList<String>());
				}
				if (!retour.get(supervisedElemntUuid).contains(token)) {
					retour.get(supervisedElemntUuid).add(token);
				}
			}
			closeResultSet(res);
		} finally 
		{
			connection.close();
		}


		return retour;
	}

	public boolean setDeviceState(String uuid, boolean state) throws SQLException
	{
		boolean retour = false;
		// device_online is written as the string "0" or "1". MySQL converts it to the column's
		// type on update.
		String val = "0";

		if (state) {
			val = "1";
		}

		String sqlRequest = "UPDATE device SET device_online = ? WHERE device_uuid= ?";

		Connection connection = _sql.getConnection();
		try {
			PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

			// Settings
			pstmt.setString(1, val);
			pstmt.setString(2, uuid);


			// timeout
			pstmt.setQueryTimeout(_QUERY_TIMEOUT);

			// True when a row has this uuid. Errors arrive as SQLException.
			retour = pstmt.executeUpdate() > 0;

			pstmt.close();

		} finally 
		{
			connection.close();
		}

		return retour;
	}

	/**
	 * Sets the online flag on every device at once. It returns true when at least one row was
	 * reported changed, so an empty table gives false.
	 */
	public boolean setAllDeviceState(boolean state) throws SQLException
	{
		boolean retour = false;
		String val = "0";

		if (state) {
			val = "1";
		}

		String sqlRequest = "UPDATE device SET device_online = ? WHERE device_uuid IS NOT NULL";

		Connection connection = _sql.getConnection();
		try {
			PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

			// Settings
			pstmt.setString(1, val);


			// timeout
			pstmt.setQueryTimeout(_QUERY_TIMEOUT);

			// The WHERE clause touches every row whose uuid is not null.
			retour = pstmt.executeUpdate() > 0;

			pstmt.close();

		} finally 
		{
			connection.close();
		}

		return retour;
	}

	/**
	 * Stores a pending command string in device_cmd for one device. The string is written as
	 * given, with no validation.
	 */
	public boolean setDeviceCommand(String uuid, String command) throws SQLException
	{
		boolean retour = false;
		String sqlRequest = "UPDATE device SET device_cmd = ? WHERE device_uuid = ?";

		Connection connection = _sql.getConnection();
		try {
			PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

			// Settings
			pstmt.setString(1, command);
			pstmt.setString(2, uuid);

			// timeout
			pstmt.setQueryTimeout(_QUERY_TIMEOUT);

			// No row with this uuid changes nothing and gives false.
			retour = pstmt.executeUpdate() > 0;
			pstmt.close();

		} finally 
		{
			connection.close();
		}

		return retour;
	}

	/**
	 * Returns the virtual element linked to any display of the device. With LIMIT 1 and no ORDER
	 * BY, a device with several links returns an arbitrary one. It returns null when there is
	 * none.
	 */
	public String getNlaVirtualElementId(NDS_Device device) throws SQLException
	{
		String retour = null;
		String sqlRequest = "SELECT display_virtualElement_relation.virtualElement_vitualElement_id FROM device Inner Join display ON device.device_uuid = display.display_device_uuid Inner Join display_virtualElement_relation ON display.display_id = display_virtualElement_relation.display_display_id WHERE device.device_uuid = ? LIMIT 1";

		Connection connection = _sql.getConnection();

		try {
			PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

			// Settings
			pstmt.setString(1, device.uuid);

			// timeout
			pstmt.setQueryTimeout(_QUERY_TIMEOUT);

			// execution
			ResultSet res = pstmt.executeQuery();

			// save virtual element id
			if (res.next()) {
				retour = res.getString("virtualElement_vitualElement_id");
			}
			closeResultSet(res);
		} finally 
		{
			connection.close();
		}


		return retour;
	}

	/**
	 * Returns true whenever the DELETE runs without an exception, including when no row had this
	 * uuid.
	 */
	public boolean deleteDevice(String uuid) throws SQLException
	{
		String sqlRequest = "DELETE FROM device WHERE device_uuid = ?";

		Connection connection = _sql.getConnection();
		try {
			PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

			// Settings
			pstmt.setString(1, uuid);

			// timeout
			pstmt.setQueryTimeout(_QUERY_TIMEOUT);

			// execution
			pstmt.execute();

			pstmt.close();

		} finally 
		{
			connection.close();
		}

		return true;
	}

	/**
	 * The parameters string is stored as given. getAnonymization later decodes it as XStream XML
	 * limited to HashMap and String, so other content fails there, not here.
	 */
	public boolean updateAnonymization(String uuid, String parameters) throws SQLException
	{
		boolean retour = false;

		// The flag is always set to true here. getAnonymization still returns null when the stored
		// parameters are null or empty.
		String sqlRequest = "UPDATE device SET device_anonymization = ?, device_anonymizationParameters = ? WHERE device_uuid = ?";


		Connection connection = _sql.getConnection();

		try {
			PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

			// Settings
			pstmt.setBoolean(1, true);
			pstmt.setString(2, parameters);
			pstmt.setString(3, uuid);


			// timeout
			pstmt.setQueryTimeout(_QUERY_TIMEOUT);

			// execution
			retour = pstmt.executeUpdate() > 0;
			pstmt.close();

		} finally 
		{
			connection.close();
		}

		return retour;
	}

}
