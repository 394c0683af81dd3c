/*
 * Stores a device's display layouts and reads the plan navigation tied to them; each method opens
 * its own connection from the inherited _sql source and closes it in a finally block.
 * insertDisplays walks an XML displays element and feeds each screen child to insertDisplay, which
 * records it under a remote id given by its order. getPlanHome later looks a plan up by device
 * uuid plus that same remote id. getPlanMap then expands the plan's links, following sub plans one
 * level, into a map from element id to target.
 */
package fr.pelsator.nds.nvs.MySQL;

import fr.fenvavio.sgbd.MySQL.MySQLDataSourceManager;
import fr.pelsator.nds.nvs.Data.NDS_Device;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

import org.jdom2.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbDisplay extends _MySQL {
	private final static Logger _log = LoggerFactory.getLogger(DbDisplay.class);

	public DbDisplay(MySQLDataSourceManager sqlConnection) {
		super(sqlConnection);
	}

	/**
	 * Insert the "screen" children of the displays element into db
	 *
	 * @param device
	 * @param displays
	 * @throws SQLException
	 */
	public boolean insertDisplays(NDS_Device device, Element displays) throws SQLException {
		boolean retour = false;

		// Only screen children advance the counter, so ids stay dense: children screen, speaker,
		// screen get remote ids 0 and 1.
		int count =0;
		List<Element> list = displays.getChildren();
		for (Element e : list) {
			if ("screen".equals(e.getAttributeValue("type"))) {
				// Attributes missing from the element come back from JDOM as null and are bound as
				// SQL NULL.
				insertDisplay(device, e.getAttributeValue("x"), e.getAttributeValue("y"), e.getAttributeValue("height"), e.getAttributeValue("width"), count);
				count++;
			}
		}

		return retour;
	}
	
	// Inserts a display positioned at 0,0
	public boolean insertDisplay(NDS_Device device, String height, String width, int id) throws SQLException {
		return insertDisplay(device, "0", "0", height, width, id);
	}

	/**
	 * Insert Display element into db
	 *
	 * @param device
	 * @param x
	 * @param y
	 * @param height
	 * @param width
	 * @param id
	 * @throws SQLException
	 */
	public boolean insertDisplay(NDS_Device device, String x, String y, String height, String width, int id) throws SQLException {
		boolean retour = false;
		String sqlRequest = "INSERT INTO display (display_device_uuid,display_x,display_y,display_height,display_width,display_remote_id) VALUES (?,?,?,?,?,?)";
		Connection connection = _sql.getConnection();
		try {
			PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			pstmt.setString(1, device.uuid);
			pstmt.setString(2, x);
			pstmt.setString(3, y);
			pstmt.setString(4, height);
			pstmt.setString(5, width);
			pstmt.setInt(6, id);
			pstmt.setQueryTimeout(_QUERY_TIMEOUT);

			// execute returns true only when the first result is a result set, so for this INSERT
			// it yields false even on success; a failed insert surfaces as SQLException.
			retour = pstmt.execute();
			pstmt.close();
		}
		finally {
			connection.close();
		}

		return retour;
	}
	/**
	 * Plan and home view id of a specific display
	 */
	public class PlanModel {
		public int planId = 0;
		public int homeId = 0;
	}
	
	
	public PlanModel getPlanHome(String device_uuid, int displayId) throws SQLException {
		PlanModel retour = new PlanModel();
		String sqlRequest = "SELECT plan.plan_id, plan_home_view_id FROM plan "
				+ "Inner Join display_plan_relation on display_plan_relation.plan_id = plan.plan_id "
				+ "Inner Join display on display.display_id = display_plan_relation.display_id "
				+ "Inner Join device on device.device_uuid = display.display_device_uuid "
				+ "WHERE device_uuid = ? AND display.display_remote_Id = ?";

		Connection connection = _sql.getConnection();
		try {
			PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

			pstmt.setString(1, device_uuid);
			pstmt.setInt(2, displayId);
			pstmt.setQueryTimeout(_QUERY_TIMEOUT);

			ResultSet res = pstmt.executeQuery();
			// Only the first matching row is used; with no match, both ids keep their default of
			// 0.
			if (res.next()) {
				retour.planId = res.getInt("plan_id");
				retour.homeId = res.getInt("plan_home_view_id");
			}
			closeResultSet(res);
		}
		finally {
			connection.close();
		}
		return retour;
	}
	
	public class PlanMap {
		private int viewId;
		/**
		 * subPlan becomes true only through setSubPlanId, so a link without a sub plan reports
		 * false with id -1.
		 */
		private boolean subPlan = false;
		private int subPlanId = -1;
		
		public int getViewId() {
			return viewId;
		}
		public void setViewId(int viewId) {
			this.viewId = viewId;
		}

		public int getSubPlanId() {
			return subPlanId;
		}

		public void setSubPlanId(int subPlanId) {
			this.subPlan = true;
			this.subPlanId = subPlanId;
		}

		public boolean isSubPlan() {
			return subPlan;
		}
	}
	
	public HashMap<String, PlanMap> getPlanMap(int planId) throws SQLException {
		HashMap<String, PlanMap> retour = new HashMap<String, PlanMap>();
		
		HashMap<String, PlanMap> mainPlan = subGetPlanMap(planId);
		retour.putAll(mainPlan);
		
		// Iterating mainPlan rather than retour follows sub plans one level only: links found in a
		// sub plan are merged, but their own sub plans are not queried. Sub plan entries are added
		// after the main ones, so an element_id present in both maps ends up with the sub plan's
		// target.
		for(PlanMap pm : mainPlan.values()) {
			if(pm.isSubPlan()) {
				retour.putAll(subGetPlanMap(pm.getSubPlanId()));
			}
		}
	
		
		return retour;
	}
	
	private HashMap<String, PlanMap> subGetPlanMap(int planId) throws SQLException {
		HashMap<String, PlanMap> retour = new HashMap<String, PlanMap>();
		String sqlRequest = "SELECT * FROM plan_link WHERE plan_id = ?";

		Connection connection = _sql.getConnection();
		try {
			PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

			pstmt.setInt(1, planId);
			pstmt.setQueryTimeout(_QUERY_TIMEOUT);

			ResultSet res = pstmt.executeQuery();
			while (res.next()) {
				_log.debug("Plan : "+"Element {} nav to view {}", res.getString("element_id"), res.getInt("view_id"));
				PlanMap pm = new PlanMap();
				pm.setViewId(res.getInt("view_id"));
				// The null test uses getString because getInt turns SQL NULL into 0, which would
				// otherwise mark every link as a sub plan with id 0.
				if(res.getString("sub_plan_id") != null) {
					pm.setSubPlanId(res.getInt("sub_plan_id"));
				}
				// If two rows share an element_id, the later row replaces the earlier one.
				retour.put(res.getString("element_id"), pm);
			}

			closeResultSet(res);
		}
		finally {
			connection.close();
		}
		return retour;
	}
	
}
