/*
 * Finds the display settings (power, volume, luminosity, contrast) that apply to a device right
 * now. The device's own time zone picks both the weekday column of its week program and the
 * time-of-day period inside that day's program. One query does the lookup, and absent or NULL
 * values are reported as -1.
 */
package fr.pelsator.nds.nvs.MySQL;

import fr.fenvavio.sgbd.MySQL.MySQLDataSourceManager;
import fr.pelsator.nds.nvs.Data.NDS_Device;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Display control access
 */

public class DbDisplayControl extends _MySQL{
	public  DbDisplayControl( MySQLDataSourceManager sql ) {
		super(sql);
	}
	public class DisplayControlPeriod {
		/**
		 * -1 marks a setting that the matching period leaves undefined.
		 */
		public int start = -1;
		public int end = -1;
		public int contrast = -1;
		public int luminosity = -1;
		public int volume = -1;
		public int power = -1;
	}
	/**
	 * Get Display control parameters
	 * @param device
	 * @throws SQLException 
	 */
	public DisplayControlPeriod getDisplayControlPeriod(NDS_Device device) throws SQLException {
		DisplayControlPeriod retour = null;
		// The English weekday name, such as Monday, is appended to build the column name
		// display_week_program_Monday, so the join follows the day program assigned to that
		// weekday.
		String day  = Calendar.getInstance(device.getTimezone()).getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.ENGLISH);
		int dayTime = getMyDayTimestamp(device.getTimezone());

		String sqlRequest = "SELECT * FROM display_period_program "
				+ "Inner Join display_day_program ON display_period_program.display_period_program_display_day_program_id = display_day_program.display_day_program_id "
				+ "Inner Join display_week_program ON display_week_program.display_week_program_"+day+" = display_day_program.display_day_program_id "
				+ "Inner Join device ON device.device_display_week_program = display_week_program.display_week_program_id "
				+ "WHERE device.device_uuid = ? AND display_period_program_start <= ? AND display_period_program_end >= ?";

		Connection connection = _sql.getConnection();
		try {
			PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

			pstmt.setString(1, device.uuid);
			// The same HHMM value binds both bounds, so a period matches when start <= now <= end;
			// at 14:05 dayTime is 1405, which matches a period from 1400 to 1800.
			pstmt.setInt(2, dayTime);
			pstmt.setInt(3, dayTime);
			pstmt.setQueryTimeout(_QUERY_TIMEOUT);

			ResultSet res = pstmt.executeQuery();
			// With no matching period the method returns null; if periods overlap, only the first
			// row is read.
			if (res.next()) {
				retour = new DisplayControlPeriod();
				retour.start = res.getInt("display_period_program_start");
				retour.end = res.getInt("display_period_program_end");
				retour.power = res.getInt("display_period_program_powerStatus");
				// wasNull is checked right after each getInt because getInt reports SQL NULL as 0,
				// which would be a valid setting.
				if(res.wasNull()) {
					retour.power = -1;
				}
				retour.volume = res.getInt("display_period_program_volume");
				if(res.wasNull()) {
					retour.volume = -1;
				}
				retour.luminosity = res.getInt("display_period_program_luminosity");
				if(res.wasNull()) {
					retour.luminosity = -1;
				}
				retour.contrast = res.getInt("display_period_program_contrast");
				if(res.wasNull()) {
					retour.contrast = -1;
				}
			}
			closeResultSet(res);
		}
		finally {
			connection.close();
		}
		return retour;
	}
	// Current time of day as HHMM
	private int getMyDayTimestamp(TimeZone tz) {
		Calendar now = Calendar.getInstance(tz);
		// Minutes never exceed 59, so values run from 0 to 2359 and sort in time order.
		return now.get(Calendar.HOUR_OF_DAY)*100 + now.get(Calendar.MINUTE);
	}
}
