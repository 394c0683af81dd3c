/*
 * Reads one view's layout from a MySQL database into a JDOM document, and fills a ViewModel with
 * the view's colors, size, component counts and zone models. getNHDSConfiguration is the entry
 * point. It opens one connection, runs the private query helpers in a fixed order, and hands each
 * returned ResultSet to ResultSetToXML, which appends one child element per row under the root
 * <configuration> element. Every helper uses the caller's open connection and prepares a
 * scroll-insensitive statement with the inherited query timeout, because ResultSetToXML rewinds
 * each result with beforeFirst. checkConfigurationExist and setNHDSConfigurationActive each open
 * and close their own connection.
 */
package fr.pelsator.nds.nvs.MySQL;

import fr.fenvavio.sgbd.MySQL.MySQLDataSourceManager;
import fr.pelsator.nds.nvs.Data.ViewModel;
import fr.pelsator.nds.nvs.Models.ViewsModels.Zone.FilteredRectZoneModel;
import fr.pelsator.nds.nvs.Models.ViewsModels.Zone.OsMapZoneModel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * Every query binds the view id with setInt, and component queries filter on component_view_id
 * plus a component_type string. The column aliases in the SELECT lists become XML attribute names,
 * so renaming an alias changes the document that is produced. In MySQL, CONCAT yields NULL if any
 * part is NULL, so a component missing its font, style or size gets no FONT attribute. A complete
 * font gives a value such as 'Arial-BOLD-12'.
 */
public class DbConfiguration extends _MySQL {

    /**
     * Constructeur utilisant le gestionnaire de connexion SgbdRelationnel
     * passé en parametre.
     *
     * @param sqlConnection
     *            le gestionnaire de connexion.
     */
    public DbConfiguration(MySQLDataSourceManager sqlConnection) {
        // The manager is held by the parent class. getNHDSConfiguration, checkConfigurationExist
        // and setNHDSConfigurationActive each get a connection from it through
        // _sql.getConnection() and close that connection in a finally block.
        super(sqlConnection);
    }

    /**
     * Envoie une requete a la base de donnée afin de recuperer la NDS
     * Configuration corespondante a ID dans un document XML et la retourne.
     *
     * @param cm
     *            le {@link ViewModel} qui va etre modifié avec les informations de la vue
     * @throws SQLException
     */
	public Document getNHDSConfiguration(int conf, ViewModel cm) throws SQLException {

		// The document is returned only if every query succeeds. If any query throws, the
		// exception propagates after the finally block closes the connection, and cm may already
		// hold part of the data.
		Document xmlConfiguration = new Document();
		Element root = new Element("configuration");	
		xmlConfiguration.setRootElement(root);
		// The root carries the requested id, so conf 12 gives <configuration id="12">. This
		// attribute is present even when no component rows exist.
		root.setAttribute("id", String.valueOf(conf));
		// The connection is obtained before the try block, so a failure here leaves nothing to
		// close. Once obtained, it is shared by every helper call below and closed only in the
		// finally block.
		Connection sql = _sql.getConnection();
		try {
			//*** Get colors ***//
			ResultSet colors = getColors(sql,conf);
			// Only the first color row is read. The query matches the view's view_color_id, so an
			// unknown view, or a view with no matching color row, leaves cm's color fields as they
			// were.
			if (colors.next()) {
				// Each field copies the column of the same name as a raw string, with no parsing
				// and no default. A NULL column puts null into the model.
				cm.getColorModel().color_background = colors.getString("color_background");
				cm.getColorModel().color_rect_blink_text = colors.getString("color_rect_blink_text");
				cm.getColorModel().color_infos_text = colors.getString("color_infos_text");
				cm.getColorModel().color_bg_host_up = colors.getString("color_bg_host_up");
				cm.getColorModel().color_bg_host_down = colors.getString("color_bg_host_down");
				cm.getColorModel().color_bg_host_unreachable = colors.getString("color_bg_host_unreachable");
				cm.getColorModel().color_bg_host_ack = colors.getString("color_bg_host_ack");
				cm.getColorModel().color_bg_service_ok = colors.getString("color_bg_service_ok");
				cm.getColorModel().color_bg_service_warning = colors.getString("color_bg_service_warning");
				cm.getColorModel().color_bg_service_critical = colors.getString("color_bg_service_critical");
				cm.getColorModel().color_bg_service_pending = colors.getString("color_bg_service_pending");
				cm.getColorModel().color_bg_service_unknown = colors.getString("color_bg_service_unknown");
				cm.getColorModel().color_bg_service_ack = colors.getString("color_bg_service_ack");
				cm.getColorModel().color_text_host_up = colors.getString("color_text_host_up");
				cm.getColorModel().color_text_host_down = colors.getString("color_text_host_down");
				cm.getColorModel().color_text_host_unreachable = colors.getString("color_text_host_unreachable");
				cm.getColorModel().color_text_host_ack = colors.getString("color_text_host_ack");
				cm.getColorModel().color_text_service_ok = colors.getString("color_text_service_ok");
				cm.getColorModel().color_text_service_warning = colors.getString("color_text_service_warning");
				cm.getColorModel().color_text_service_critical = colors.getString("color_text_service_critical");
				cm.getColorModel().color_text_service_pending = colors.getString("color_text_service_pending");
				cm.getColorModel().color_text_service_unknown = colors.getString("color_text_service_unknown");
				cm.getColorModel().color_text_service_ack = colors.getString("color_text_service_ack");
			}
			colors.close();

			//*** Get informations about configuration ***//
			ResultSet confInfos = getConfigurationInfos(sql,conf);
			// Name, size and details interval come from the view row. With no matching row these
			// setters are skipped and cm keeps its previous values, but the rest of the method
			// still runs.
			if (confInfos.next()) {
				// getInt returns 0 for a NULL column, so an unset interval, width or height
				// becomes 0 here.
				cm.setDetailsInterval(confInfos.getInt("view_detailsInterval"));
				cm.setName(confInfos.getString("view_name"));
				cm.setWidth(confInfos.getInt("view_width"));
				cm.setHeight(confInfos.getInt("view_height"));
			}
			closeResultSet(confInfos);
			
			//*** Get informations about environnement ***//
			cm.setNbLinks(getNbOfLinks(sql,conf));
			// Each count is a separate COUNT query; none is derived from the rows fetched below.
			// getNbOf has no join, so nbWidgets counts every 'widget' component, while getWidgets
			// returns only those with a matching widget row. The link count does join the link
			// table, as getLinks does.
			cm.setNbWidgets(getNbOf(sql,conf,"widget"));
			// Composite counts add two types. For example, 3 'rect' rows plus 2 'rectVirtualHost'
			// rows give setNbRect(5). The nla and details counts sum their two types the same way.
			cm.setNbRect(getNbOf(sql,conf,"rect") + getNbOf(sql,conf,"rectVirtualHost"));
			cm.setNbNla(getNbOf(sql,conf,"nla") + getNbOf(sql,conf,"nlaVirtualHost"));
			cm.setNbInfos(getNbOf(sql,conf,"infos"));
			cm.setNbDetails(getNbOf(sql,conf,"details") + getNbOf(sql,conf,"detailspages"));
			cm.setNbGraphs(getNbOf(sql,conf,"graphs"));
			// The maximum is taken over the whole component table, not only this view, so it
			// covers components of every view in the database.
			cm.setMaxIdInDb(getIdMaxInDb(sql));

            // Get components list
			ResultSet temp;	

			// **** EVENTSLOG ****//
			temp = getComponentWhereTypeEquals(sql,conf,"eventslog");
			// One variable is reused for each result. Every block fetches, converts, then closes
			// before the next query runs, so only one component result set is open at a time.
			int nb = ResultSetToXML(temp, root, "eventslog");
			// Only the eventslog block uses the row count returned by ResultSetToXML; every later
			// block ignores it.
			cm.setNbEventsLog(nb);
			closeResultSet(temp);

			// **** RECTANGLE ****//
			temp = getRectLabel(sql,conf);
			// Rows of type 'rect' and 'rectLink' both become <rectangle> elements. Only their
			// label_type attribute tells them apart.
			ResultSetToXML(temp,root,"rectangle");
			closeResultSet(temp);
			
			// **** OSMAP RECTANGLE ****//
			temp = getOsMapRect(sql,conf);
			// This list includes components of type 'osmaprectLink' as well as those of type
			// 'osmaprect'. Each row's component_external_id is written as PARENTID, and that
			// attribute is left off when the value is NULL.
			ResultSetToXML(temp,root,"osmaprect");
			closeResultSet(temp);
			
			// **** DRAWS ****//
			temp = getDrawLabel(sql,conf);
			ResultSetToXML(temp, root, "draw");
			closeResultSet(temp);

			// **** VIRTUALS OBJECT ****//
			temp = getNlaVhObject(sql,conf);
			// Virtual-host labels and rectangles are written after drawings and before links. The
			// order of the root's children follows the order of these blocks, so moving a block
			// moves its elements.
			ResultSetToXML(temp, root, "nlaVirtualElement");
			closeResultSet(temp);
			temp = getRectVhObject(sql,conf);
			ResultSetToXML(temp, root, "rectVirtualElement");
			closeResultSet(temp);
			
			// **** LINKS ****//
			temp = getLinks(sql,conf);
			ResultSetToXML(temp, root, "link");
			closeResultSet(temp);

			// **** WIDGETS ****//
			temp = getWidgets(sql, conf);
			ResultSetToXML(temp, root, "widget");
			closeResultSet(temp);

			// **** GRAPHS ****//
			temp = getGraphsLabel(sql, conf);
			ResultSetToXML(temp, root, "graph");
			closeResultSet(temp);

			// **** INFOS ****//
			temp = getInfosLabel(sql, conf);
			ResultSetToXML(temp, root, "info");
			closeResultSet(temp);

			// **** NLA (Etiquettes) ****//
			temp = getNlaObject(sql, conf);
			ResultSetToXML(temp, root, "nla");
			closeResultSet(temp);

			// **** DETAILS PAGES LABELS ****//
			temp = getDetailsPagesLabel(sql, conf);
			// Both details queries emit elements named detailsposition. The single 'detailspages'
			// row comes first, followed by the 'details' rows sorted by x then y.
			ResultSetToXML(temp, root, "detailsposition");
			closeResultSet(temp);

			// **** DETAILS LABELS ****//
			temp = getDetailsLabel(sql, conf);
			ResultSetToXML(temp, root, "detailsposition");
			closeResultSet(temp);

			// **** STACKS ****//
			temp = getStack(sql, conf);
			ResultSetToXML(temp, root, "stack");
			closeResultSet(temp);

			// **** TIMELINE ****//
			temp = getComponentWhereTypeEquals(sql,conf,"timeline");
			// Timeline, workflow and the event and conductor blocks below all go through
			// getComponentWhereTypeEquals. That query inner-joins the zone table, so a component
			// of these types with no matching zone row produces no element.
			ResultSetToXML(temp, root, "timeline");
			closeResultSet(temp);

			// **** WORKFLOWS ****//
			temp = getComponentWhereTypeEquals(sql,conf,"workflow");
			ResultSetToXML(temp, root, "workflow");
			closeResultSet(temp);

			// **** Event Boards
			temp = getComponentWhereTypeEquals(sql,conf,"eventboard");
			// The stored type is 'eventboard' but the element name is 'eventBoard'. The two
			// strings are independent, so changing one does not change the other.
			ResultSetToXML(temp, root, "eventBoard");
			closeResultSet(temp);
			
			
			// **** Event Group Summaries
			temp = getComponentWhereTypeEquals(sql,conf,"eventGroupSummaries");
			// Each block from here to the conductor train follows the same pattern: fetch one type
			// through the zone join, write it under an element of the same name, then close the
			// result.
			ResultSetToXML(temp, root, "eventGroupSummaries");
			closeResultSet(temp);
			
			// **** Event Group Counters
			temp = getComponentWhereTypeEquals(sql,conf,"eventGroupCounters");
			ResultSetToXML(temp, root, "eventGroupCounters");
			closeResultSet(temp);
	
			// **** Workflow Subtitle Alerts
			temp = getComponentWhereTypeEquals(sql,conf,"workflowSubtitleAlerts");
			ResultSetToXML(temp, root, "workflowSubtitleAlerts");
			closeResultSet(temp);
	
			// **** Conductor Alerts
			temp = getComponentWhereTypeEquals(sql,conf,"conductorAlerts");
			ResultSetToXML(temp, root, "conductorAlerts");
			closeResultSet(temp);	
	
			// **** Conductor Train
			temp = getComponentWhereTypeEquals(sql,conf,"conductorTrain");
			ResultSetToXML(temp, root, "conductorTrain");
			closeResultSet(temp);
			
			// *****
			// ***** NEW MODELS
			// *****
			
			// **** OSMAP
			temp = getZoneAsComponentWhereTypeEquals(sql,conf,"osMap");
            // osMap components use the zone variant of the generic query, so their ID attribute
            // holds component_zone_id rather than component_id.
            ResultSetToXML(temp, root, "osMap");
            closeResultSet(temp);

			// **** DROPS (DROPTV5)
            temp = getDropTV5(sql, conf);
			// Drop and drag components use dedicated queries with no zone join, so they appear
			// whether or not they reference a zone.
			ResultSetToXML(temp, root, "droptv5");
			closeResultSet(temp);

			// **** DRAGABLES (DRAGTV5)
			temp = getDragTV5(sql, conf);
			ResultSetToXML(temp, root, "dragtv5");
			closeResultSet(temp);
			
			// **** FILTEREDRECT
			temp = getFilteredRectZone(sql, conf);
            // These elements also take their ID from component_zone_id, but the query does not
            // join the zone table.
            ResultSetToXML(temp, root, "filteredRect");
            closeResultSet(temp);
			
            // These two calls fill cm's zone maps, not the document. They filter on cm.getId()
            // rather than conf, so cm must already carry this view's id for the maps to describe
            // the same view as the XML.
            getFilteredRectZone(sql,cm);
			getOsMapZone(sql,cm);
			
        } finally {
			// Close the sql connection
			sql.close();
		}

		// A new document is built on each call, while cm is changed in place and never reset.
		// Fields no query touched keep their old values, and the zone maps only receive put calls,
		// so entries from earlier calls remain.
		return xmlConfiguration;
	}

	/**
	 * This uses the same columns and zone join as getComponentWhereTypeEquals, except that ID is
	 * the component's zone id. Rows come back highest layer first. The inner join drops components
	 * whose zone id matches no zone row.
	 */
	private ResultSet getZoneAsComponentWhereTypeEquals(Connection connection,int confId, String componentType) throws SQLException {
        String sqlRequest = "SELECT "
    			+ "CONCAT(component.component_font,'-',component.component_font_style,'-',component.component_font_size) AS FONT, "
    			+ "component.component_zone_id AS ID, "
    			+ "component.component_isOpaque AS OPAQUE, "
    			+ "component.component_text AS TEXT, "
    			+ "component.component_x AS X, component.component_y AS Y, "
    			+ "component.component_width AS WIDTH, component.component_height AS HEIGHT, "
    			+ "component.component_layer AS LAYER, "
    			+ "component.component_xml_external_id AS DATA, "
    			+ "component.component_type AS label_type "
    			+ "FROM component "
    			+ "Inner Join zone ON component.component_zone_id = zone.zone_id "
    			+ "WHERE component_view_id = ? AND component_type = ? ORDER BY component_layer DESC";
        PreparedStatement pstmt = connection.prepareStatement(sqlRequest,ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        pstmt.setInt(1, confId);
        pstmt.setString(2, componentType);
        pstmt.setQueryTimeout(_QUERY_TIMEOUT);
        return pstmt.executeQuery();
	}
	
	/**
	 * Builds one OsMapZoneModel for each 'osMap' zone row of the view and stores it in the model's
	 * map under the zone model's id. A later row with the same id replaces the earlier entry.
	 */
	private void getOsMapZone(Connection connection,ViewModel model) throws SQLException {
		_log.info("Request OsMapZone for view : " + model.getId());
        String sqlRequest = "SELECT * "
    			+ " FROM zone "
    			+ " WHERE zone_view_id = ? AND zone_type ='osMap'";
        PreparedStatement pstmt = connection.prepareStatement(sqlRequest,ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        pstmt.setInt(1, model.getId());
        pstmt.setQueryTimeout(_QUERY_TIMEOUT);
        ResultSet result = pstmt.executeQuery();
        // On a freshly executed result, beforeFirst leaves the cursor ahead of the first row, so
        // the while loop visits each row exactly once.
        result.beforeFirst();
        while(result.next()){
        	// A failure while mapping one row is printed and that row is skipped, so the remaining
        	// zones still load. Only SQL errors from preparing or running the query reach the
        	// caller.
        	try{
	        	OsMapZoneModel zoneModel = new OsMapZoneModel();
	        	zoneModel.processWithAnnotation(result);
	  			_log.info("Discover OsMapZone with ID : " + zoneModel.getId());
	  			model.getOsmapZoneModels().put(zoneModel.getId(), zoneModel);
        	}catch(Exception ex){
        		ex.printStackTrace();
        	}
        }
        closeResultSet(result);
	}
	
	/**
	 * Follows the same flow as getOsMapZone, but for zones of type 'filteredRect', and fills
	 * getFilteredRectZoneModels. The two zone types therefore end up in separate maps even when
	 * their ids coincide.
	 */
	private void getFilteredRectZone(Connection connection,ViewModel model) throws SQLException {
		_log.info("Request FilteredRectZone for view : " + model.getId());
        String sqlRequest = "SELECT * "
    			+ "FROM zone "
    			+ "WHERE zone_view_id = ? AND zone_type ='filteredRect'";
        PreparedStatement pstmt = connection.prepareStatement(sqlRequest,ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        pstmt.setInt(1, model.getId());
        pstmt.setQueryTimeout(_QUERY_TIMEOUT);
        ResultSet result = pstmt.executeQuery();
        result.beforeFirst();
        while(result.next()){
        	try{
	        	FilteredRectZoneModel zoneModel = new FilteredRectZoneModel();
	        	zoneModel.processWithAnnotation(result);
	  			_log.info("Discover FilteredRect with ID : " + zoneModel.getId());
	  			model.getFilteredRectZoneModels().put(zoneModel.getId(), zoneModel);
        	}catch(Exception ex){
        		ex.printStackTrace();
        	}
        }
        closeResultSet(result);
	}
	
    /**
     * This overload takes the view id and returns 'filteredRect' components for the XML. ID is the
     * component's zone id. Because there is no join to zone, a component whose zone id has no zone
     * row is still returned.
     */
    private ResultSet getFilteredRectZone(Connection connection,int confId) throws SQLException {
        String sqlRequest = "SELECT  "
        		+ "component.component_zone_id AS ID, "
        		+ "CONCAT(component.component_font,'-',component.component_font_style,'-',component.component_font_size) AS FONT, "
        		+ "component.component_isOpaque AS OPAQUE, "
        		+ "component.component_icon AS _ORIGINALICON, "
        		+ " component.component_text AS _ORIGINALTEXT, "
        		+ " component.component_x AS X, "
        		+ " component.component_y AS Y, "
        		+ " component.component_width AS WIDTH, "
        		+ " component.component_height AS HEIGHT, "
        		+ " component.component_HAlignement AS HALIGNEMENT, "
        		+ " component.component_HTextPosition AS HTEXTPOSITION, "
        		+ " component.component_VAlignement AS VALIGNEMENT, "
        		+ " component.component_VTextPosition AS VTEXTPOSITION, "
        		+ " component.component_defil AS DEFIL, "
        		+ " component.component_layer AS LAYER, "
        		+ "component.component_xml_external_id AS _OPTIONS, "
        		+ "component.component_type AS label_type "
        		+ "FROM component "
        		+ "WHERE component_view_id = ? AND component_type ='filteredRect'";
        PreparedStatement pstmt = connection.prepareStatement(sqlRequest,ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        pstmt.setInt(1, confId);
        pstmt.setQueryTimeout(_QUERY_TIMEOUT);
        return pstmt.executeQuery();
	}


	/**
	 * Turns every row into one element named nodesName, appends it to parent, and returns how many
	 * were added. Three rows give three children and a return of 3; an empty result adds nothing
	 * and returns 0.
	 */
	private int ResultSetToXML(ResultSet result, Element parent, String nodesName) throws SQLException {
		int nb = 0;
		// Rewinding means a result is always converted from its first row, even if it was partly
		// read. This is why every query here asks for TYPE_SCROLL_INSENSITIVE: a forward-only
		// result set may reject beforeFirst.
		result.beforeFirst();

		// The metadata is read once, because the column count and labels are the same for every
		// row.
		ResultSetMetaData metadata = result.getMetaData();
		while (result.next()){
			Element object = new Element(nodesName);
			// JDBC columns are numbered from 1, so the loop runs from 1 to getColumnCount
			// inclusive.
			for (int i = 1; i <= metadata.getColumnCount(); i++){
				// Attribute names come from getColumnLabel, so the SQL alias (X, LAYER,
				// _ORIGINALTEXT) is used, and an unaliased column such as virtualHost_id keeps its
				// own name. Labels containing _NDS_ and NULL values are skipped. A row with ID 7
				// and a NULL TEXT therefore yields an element with ID="7" and no TEXT attribute.
				String value = result.getString(i);
				if (!metadata.getColumnLabel(i).contains("_NDS_") && value != null)
					object.setAttribute(metadata.getColumnLabel(i), value);
			}
			// The element is appended even when every column was skipped, so a row of all NULLs
			// still produces an empty element and still counts toward nb.
			parent.addContent(object);
			nb++;
		}
		return nb;
	}

	/**
	 * Returns at most one 'detailspages' component of the view because of LIMIT 1. There is no
	 * ORDER BY, so if several exist, the database decides which one comes back.
	 */
	private ResultSet getDetailsPagesLabel(Connection connection,int confId) throws SQLException {
		String sqlRequest = "SELECT "
				+ " component.component_id AS ID, "
				+ "CONCAT(component.component_font,'-',component.component_font_style,'-',component.component_font_size) AS FONT, "
				+ " component.component_isOpaque AS OPAQUE, "
				+ " component.component_icon AS ICON, "
				+ " component.component_text AS TEXT, "
				+ " component.component_x AS X, "
				+ " component.component_y AS Y, "
				+ " component.component_width AS WIDTH, "
				+ " component.component_height AS HEIGHT, "
				+ " component.component_HAlignement AS HALIGNEMENT, "
				+ " component.component_HTextPosition AS HTEXTPOSITION, "
				+ " component.component_VAlignement AS VALIGNEMENT, "
				+ " component.component_VTextPosition AS VTEXTPOSITION, "
				+ " component.component_defil AS DEFIL, "
				+ " component.component_layer AS LAYER "

				+ " FROM component "
				+ "WHERE component_view_id = ? AND\tcomponent_type ='detailspages' LIMIT 1";
		PreparedStatement pstmt = connection.prepareStatement(sqlRequest,ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		pstmt.setInt(1, confId);
		pstmt.setQueryTimeout(_QUERY_TIMEOUT);
		return pstmt.executeQuery();
	}

	/**
	 * Returns every 'details' component of the view sorted by x, then y. This fixes the order of
	 * the detailsposition elements written after the page entry.
	 */
	private ResultSet getDetailsLabel(Connection connection,int confId) throws SQLException {
		String sqlRequest = "SELECT  "
				+ "component.component_id AS ID, "
				+ "CONCAT(component.component_font,'-',component.component_font_style,'-',component.component_font_size) AS FONT, "
				+ " component.component_isOpaque AS OPAQUE, "
				+ " component.component_icon AS ICON, "
				+ " component.component_text AS TEXT, "
				+ " component.component_x AS X, "
				+ " component.component_y AS Y, "
				+ " component.component_width AS WIDTH, "
				+ " component.component_height AS HEIGHT, "
				+ " component.component_HAlignement AS HALIGNEMENT, "
				+ " component.component_HTextPosition AS HTEXTPOSITION, "
				+ " component.component_VAlignement AS VALIGNEMENT, "
				+ " component.component_VTextPosition AS VTEXTPOSITION, "
				+ " component.component_defil AS DEFIL, "
				+ " component.component_layer AS LAYER "

				+ " FROM component "
				+ "WHERE component_view_id = ? AND\tcomponent_type ='details' ORDER BY component_x, component_y";
		PreparedStatement pstmt = connection.prepareStatement(sqlRequest,ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		pstmt.setInt(1, confId);
		pstmt.setQueryTimeout(_QUERY_TIMEOUT);
		return pstmt.executeQuery();
	}

	/**
	 * Returns 'infos' components, highest layer first. Besides geometry and alignment, it exposes
	 * the colors as FOREGROUND1 and BACKGROUND1 and the external XML id as DATA. Text and icon are
	 * aliased with a leading underscore.
	 */
	private ResultSet getInfosLabel(Connection connection,int confId) throws SQLException {
		String sqlRequest = "SELECT "
				+ "component.component_id AS ID, "
				+ "CONCAT(component.component_font,'-',component.component_font_style,'-',component.component_font_size) AS FONT, "
				+ " component.component_isOpaque AS OPAQUE, "
				+ " component.component_icon AS _ORIGINALICON, "
				+ " component.component_text AS _ORIGINALTEXT, "
				+ " component.component_x AS X, "
				+ " component.component_y AS Y, "
				+ " component.component_width AS WIDTH, "
				+ " component.component_height AS HEIGHT, "
				+ " component.component_HAlignement AS HALIGNEMENT, "
				+ " component.component_HTextPosition AS HTEXTPOSITION, "
				+ " component.component_VAlignement AS VALIGNEMENT, "
				+ " component.component_VTextPosition AS VTEXTPOSITION, "
				+ " component.component_defil AS DEFIL, "
				+ " component.component_layer AS LAYER, "
				+ " component.component_xml_external_id AS DATA, "
				+ " component.component_foreground AS FOREGROUND1, "
				+ " component.component_background AS BACKGROUND1, "
				+ " component.component_type AS label_type"
				+ " FROM component "
				+ " WHERE component_view_id = ? AND component_type ='infos' ORDER BY component_layer DESC";
		PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		pstmt.setInt(1, confId);
		pstmt.setQueryTimeout(_QUERY_TIMEOUT);
		return pstmt.executeQuery();
	}

	/**
	 * Returns stack components joined to their zone. Here ID carries component_xml_external_id
	 * rather than component_id, and ZONE_NB_RECT comes from the zone row, so a stack with no
	 * matching zone is left out.
	 */
	private ResultSet getStack(Connection connection,int confId) throws SQLException {
		String sqlRequest = "SELECT  "
				+ "CONCAT(component.component_font,'-',component.component_font_style,'-',component.component_font_size) AS FONT, "
				+ " component.component_isOpaque AS OPAQUE, "
				+ " component.component_icon AS ICON, "
				+ " component.component_text AS TEXT, "
				+ " component.component_x AS X, "
				+ " component.component_y AS Y, "
				+ " component.component_width AS WIDTH, "
				+ " component.component_height AS HEIGHT, "
				+ " component.component_HAlignement AS HALIGNEMENT, "
				+ " component.component_HTextPosition AS HTEXTPOSITION, "
				+ " component.component_VAlignement AS VALIGNEMENT, "
				+ " component.component_VTextPosition AS VTEXTPOSITION, "
				+ " component.component_defil AS DEFIL, "
				+ " component.component_layer AS LAYER, "
				+ " component.component_xml_external_id AS ID, "
				+ " component.component_type AS label_type, "
				+ " component.component_background AS BACKGROUND1, "
				+ " component.component_foreground AS FOREGROUND1, "
				+ " zone.zone_nb_rect AS ZONE_NB_RECT "

				+ "FROM component  "
				+ "Inner Join zone ON component.component_zone_id = zone.zone_id "
				+ "WHERE component_view_id = ? AND component_type ='stack' "
				+ "ORDER BY component_layer DESC";
		PreparedStatement pstmt = connection.prepareStatement(sqlRequest,ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		pstmt.setInt(1, confId);
		pstmt.setQueryTimeout(_QUERY_TIMEOUT);
		return pstmt.executeQuery();
	}

	/**
	 * This public helper uses the caller's connection and lists the filter_name values linked to
	 * the view. It closes nothing, so the caller owns both the returned result set and the
	 * connection.
	 */
	public ResultSet getStackFilters(Connection connection,int confId) throws SQLException {
		String sqlRequest = "SELECT filter_name "
				+ "FROM view_filter_relation "
				+ "WHERE view_filter_relation.view_id = ?";
		PreparedStatement pstmt = connection.prepareStatement(sqlRequest,ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		pstmt.setInt(1, confId);
		pstmt.setQueryTimeout(_QUERY_TIMEOUT);
		return pstmt.executeQuery();
	}

	/**
	 * Shared query for component types that need only geometry, text, layer and the external XML
	 * id as DATA. The type is bound as the second parameter and matched literally, so an unknown
	 * type just returns an empty result.
	 */
	private ResultSet getComponentWhereTypeEquals(Connection connection,int confId, String componentType) throws SQLException {
		String sqlRequest = "SELECT  "
				+ "CONCAT(component.component_font,'-',component.component_font_style,'-',component.component_font_size) AS FONT, "
				+ " component.component_id AS ID, "
				+ "component.component_isOpaque AS OPAQUE, "
				+ " component.component_text AS TEXT, "
				+ " component.component_x AS X, "
				+ " component.component_y AS Y, "
				+ " component.component_width AS WIDTH, "
				+ " component.component_height AS HEIGHT, "
				+ " component.component_layer AS LAYER, "
				+ " component.component_xml_external_id AS DATA, "
				+ "component.component_type AS label_type "

				+ "FROM component  "
				+ "Inner Join zone ON component.component_zone_id = zone.zone_id "
				+ "WHERE component_view_id = ? AND component_type = ? "
				+ "ORDER BY component_layer DESC";
		PreparedStatement pstmt = connection.prepareStatement(sqlRequest,ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		pstmt.setInt(1, confId);
		pstmt.setString(2, componentType);
		pstmt.setQueryTimeout(_QUERY_TIMEOUT);
		return pstmt.executeQuery();
	}

	/**
	 * Link geometry comes from the link table: link_x1 through link_y3 become X, Y, X2, Y2, X3 and
	 * Y3, and the two percentages become TEXTPOS1 and TEXTPOS2. The component text is exposed as
	 * _ORIGINALTEXT and the data uid as IDxml.
	 */
	private ResultSet getLinks(Connection connection,int confId) throws SQLException {
		String sqlRequest = "SELECT  "
				+ "component.component_id AS ID, "
				+ "component.component_data_uid AS IDxml, "
				+ "component.component_text AS _ORIGINALTEXT, "
				+ "link.link_x1 AS X, "
				+ " link.link_y1 AS Y, "
				+ " link.link_x2 AS X2, "
				+ " link.link_y2 AS Y2, "
				+ " link.link_x3 AS X3, "
				+ " link.link_y3 AS Y3, "
				+ " link.link_percentage1 AS TEXTPOS1, "
				+ " link.link_percentage2 AS TEXTPOS2, "
				+ " link.link_strokesize1 AS STROKESIZE1, "
				+ " link.link_strokesize2 AS STROKESIZE2 "

				+ " FROM component "
				+ "Inner Join link ON component.component_external_id = link.link_id "
				+ "WHERE component_view_id = ? AND component_type ='link'";

		// Fallback for schemas without the stroke size columns
		String sqlRequestOld = "SELECT  "
				+ "component.component_id AS ID, "
				+ "component.component_data_uid AS IDxml, "
				+ "component.component_text AS _ORIGINALTEXT, "
				+ "link.link_x1 AS X, "
				+ " link.link_y1 AS Y, "
				+ " link.link_x2 AS X2, "
				+ " link.link_y2 AS Y2, "
				+ " link.link_x3 AS X3, "
				+ " link.link_y3 AS Y3, "
				+ " link.link_percentage1 AS TEXTPOS1, "
				+ " link.link_percentage2 AS TEXTPOS2 "

				+ " FROM component "
				+ "Inner Join link ON component.component_external_id = link.link_id "
				+ "WHERE component_view_id = ? AND component_type ='link'";
		// Any exception from preparing or running the first query switches to the second query,
		// not only a missing column. If the second query also fails, its SQLException reaches the
		// caller.
		try{
			PreparedStatement pstmt = connection.prepareStatement(sqlRequest,ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			pstmt.setInt(1, confId);
			pstmt.setQueryTimeout(_QUERY_TIMEOUT);
			return pstmt.executeQuery();
		}catch(Exception e){
			// The fallback query omits STROKESIZE1 and STROKESIZE2, so those attributes are absent
			// from every <link> element in that case.
			PreparedStatement pstmt = connection.prepareStatement(sqlRequestOld,ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			pstmt.setInt(1, confId);
			pstmt.setQueryTimeout(_QUERY_TIMEOUT);
			return pstmt.executeQuery();
		}
	}

	/**
	 * Graph components are inner-joined to graph through component_external_id, adding
	 * GRAPHDURATION and GRAPHTYPE. A graph component with no graph row yields no element.
	 */
	private ResultSet getGraphsLabel(Connection connection,int confId) throws SQLException {
		String sqlRequest = "SELECT  "
				+ "component.component_id AS ID, "
				+ "component.component_data_uid AS IDxml, "
				+ "CONCAT(component.component_font,'-',component.component_font_style,'-',component.component_font_size) AS FONT, "
				+ " component.component_isOpaque AS OPAQUE, "
				+ " component.component_icon AS ICON, "
				+ " component.component_text AS _ORIGINALTEXT, "
				+ " component.component_x AS X, "
				+ " component.component_y AS Y, "
				+ " component.component_width AS WIDTH, "
				+ " component.component_height AS HEIGHT, "
				+ " component.component_HAlignement AS HALIGNEMENT, "
				+ " component.component_HTextPosition AS HTEXTPOSITION, "
				+ " component.component_VAlignement AS VALIGNEMENT, "
				+ " component.component_VTextPosition AS VTEXTPOSITION, "
				+ " component.component_defil AS DEFIL, "
				+ " component.component_layer AS LAYER, "
				+ " component.component_type AS label_type, "
				+ " component.component_background AS BACKGROUND1, "
				+ "component.component_foreground AS FOREGROUND1, "
				+ "component.component_xml_external_id AS _OPTIONS, "
				+ "graph.graph_duration AS GRAPHDURATION, "
				+ " graph.graph_type AS GRAPHTYPE "

				+ "FROM component "
				+ "Inner Join graph ON component.component_external_id = graph.graph_id "
				+ "WHERE component_view_id = ? AND component_type ='graphs'";
		PreparedStatement pstmt = connection.prepareStatement(sqlRequest,ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		pstmt.setInt(1, confId);
		pstmt.setQueryTimeout(_QUERY_TIMEOUT);
		return pstmt.executeQuery();
	}

	/**
	 * Returns both 'rect' and 'rectLink' components. There is no ORDER BY, so their order in the
	 * document is whatever the database returns.
	 */
	private ResultSet getRectLabel(Connection connection,int confId) throws SQLException {
		String sqlRequest = "SELECT  "
				+ "component.component_id AS ID, "
				+ "component.component_data_uid AS IDxml, "
				+ "CONCAT(component.component_font,'-',component.component_font_style,'-',component.component_font_size) AS FONT, "
				+ "component.component_isOpaque AS OPAQUE, "
				+ "component.component_icon AS _ORIGINALICON, "
				+ " component.component_text AS _ORIGINALTEXT, "
				+ " component.component_x AS X, "
				+ " component.component_y AS Y, "
				+ " component.component_width AS WIDTH, "
				+ " component.component_height AS HEIGHT, "
				+ " component.component_HAlignement AS HALIGNEMENT, "
				+ " component.component_HTextPosition AS HTEXTPOSITION, "
				+ " component.component_VAlignement AS VALIGNEMENT, "
				+ " component.component_VTextPosition AS VTEXTPOSITION, "
				+ " component.component_defil AS DEFIL, "
				+ " component.component_layer AS LAYER, "
				+ "component.component_xml_external_id AS _OPTIONS, "
				+ "component.component_type AS label_type "
				+ "FROM component "
				+ "WHERE component_view_id = ? AND (component_type ='rect' OR component_type ='rectLink')";
		PreparedStatement pstmt = connection.prepareStatement(sqlRequest,ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		pstmt.setInt(1, confId);
		pstmt.setQueryTimeout(_QUERY_TIMEOUT);
		return pstmt.executeQuery();
	}
	
	/**
	 * AND binds tighter than OR, so the filter reads as (external id not null AND type
	 * 'osmaprect') OR type 'osmaprectLink'. Rows of type 'osmaprectLink' are therefore returned
	 * whatever their external id.
	 */
	private ResultSet getOsMapRect(Connection connection,int confId) throws SQLException {
		String sqlRequest = "SELECT  "
				+ "component.component_id AS ID, "
				+ "component.component_data_uid AS IDxml, "
				+ "CONCAT(component.component_font,'-',component.component_font_style,'-',component.component_font_size) AS FONT, "
				+ "component.component_isOpaque AS OPAQUE, "
				+ "component.component_icon AS _ORIGINALICON, "
				+ "component.component_text AS _ORIGINALTEXT, "
				+ "component.component_x AS X, "
				+ "component.component_y AS Y, "
				+ "component.component_width AS WIDTH, "
				+ "component.component_height AS HEIGHT, "
				+ "component.component_HAlignement AS HALIGNEMENT, "
				+ "component.component_HTextPosition AS HTEXTPOSITION, "
				+ "component.component_VAlignement AS VALIGNEMENT, "
				+ "component.component_VTextPosition AS VTEXTPOSITION, "
				+ "component.component_defil AS DEFIL, "
				+ "component.component_layer AS LAYER, "
				+ "component.component_xml_external_id AS _OPTIONS, "
				+ "component.component_type AS label_type, "
				+ "component.component_external_id AS PARENTID "
				+ "FROM component "
				+ "WHERE component_view_id = ? AND (component_external_id IS NOT NULL AND component_type ='osmaprect' OR component_type ='osmaprectLink')";
		PreparedStatement pstmt = connection.prepareStatement(sqlRequest,ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		pstmt.setInt(1, confId);
		pstmt.setQueryTimeout(_QUERY_TIMEOUT);
		return pstmt.executeQuery();
	}

	/**
	 * Returns 'draw' components with the same column set as getRectLabel, with no join and no
	 * ORDER BY.
	 */
	private ResultSet getDrawLabel(Connection connection,int confId) throws SQLException {
		String sqlRequest = "SELECT  "
				+ "component.component_id AS ID, "
				+ "component.component_data_uid AS IDxml, "
				+ "CONCAT(component.component_font,'-',component.component_font_style,'-',component.component_font_size) AS FONT, "
				+ "component.component_isOpaque AS OPAQUE, "
				+ "component.component_icon AS _ORIGINALICON, "
				+ " component.component_text AS _ORIGINALTEXT, "
				+ " component.component_x AS X, "
				+ " component.component_y AS Y, "
				+ " component.component_width AS WIDTH, "
				+ " component.component_height AS HEIGHT, "
				+ " component.component_HAlignement AS HALIGNEMENT, "
				+ " component.component_HTextPosition AS HTEXTPOSITION, "
				+ " component.component_VAlignement AS VALIGNEMENT, "
				+ " component.component_VTextPosition AS VTEXTPOSITION, "
				+ " component.component_defil AS DEFIL, "
				+ " component.component_layer AS LAYER, "
				+ "component.component_xml_external_id AS _OPTIONS, "
				+ "component.component_type AS label_type "
				+ "FROM component "
				+ "WHERE component_view_id = ? AND component_type ='draw'";
		PreparedStatement pstmt = connection.prepareStatement(sqlRequest,ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		pstmt.setInt(1, confId);
		pstmt.setQueryTimeout(_QUERY_TIMEOUT);
		return pstmt.executeQuery();
	}

	/**
	 * Returns 'droptv5' components. The column set matches getInfosLabel, but there is no ordering
	 * by layer.
	 */
	private ResultSet getDropTV5(Connection connection,int confId) throws SQLException {
		String sqlRequest = "SELECT component.component_id AS ID, "
				+ "CONCAT(component.component_font,'-',component.component_font_style,'-',component.component_font_size) AS FONT, "
				+ " component.component_isOpaque AS OPAQUE, "
				+ " component.component_icon AS _ORIGINALICON, "
				+ " component.component_text AS _ORIGINALTEXT, "
				+ " component.component_x AS X, "
				+ " component.component_y AS Y, "
				+ " component.component_width AS WIDTH, "
				+ " component.component_height AS HEIGHT, "
				+ " component.component_HAlignement AS HALIGNEMENT, "
				+ " component.component_HTextPosition AS HTEXTPOSITION, "
				+ " component.component_VAlignement AS VALIGNEMENT, "
				+ " component.component_VTextPosition AS VTEXTPOSITION, "
				+ " component.component_defil AS DEFIL, "
				+ " component.component_layer AS LAYER, "
				+ " component.component_xml_external_id AS DATA, "
				+ " component.component_foreground AS FOREGROUND1, "
				+ " component.component_background AS BACKGROUND1, "
				+ " component.component_type AS label_type"
				+ " FROM component "
				+ " WHERE component_view_id = ? AND component_type ='droptv5'";
		PreparedStatement pstmt = connection.prepareStatement(sqlRequest,ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		pstmt.setInt(1, confId);
		pstmt.setQueryTimeout(_QUERY_TIMEOUT);
		return pstmt.executeQuery();
	}

	/**
	 * Identical to getDropTV5 except that it selects 'dragtv5' components.
	 */
	private ResultSet getDragTV5(Connection connection,int confId) throws SQLException {
		String sqlRequest = "SELECT component.component_id AS ID, "
				+ "CONCAT(component.component_font,'-',component.component_font_style,'-',component.component_font_size) AS FONT, "
				+ " component.component_isOpaque AS OPAQUE, "
				+ " component.component_icon AS _ORIGINALICON, "
				+ " component.component_text AS _ORIGINALTEXT, "
				+ " component.component_x AS X, "
				+ " component.component_y AS Y, "
				+ " component.component_width AS WIDTH, "
				+ " component.component_height AS HEIGHT, "
				+ " component.component_HAlignement AS HALIGNEMENT, "
				+ " component.component_HTextPosition AS HTEXTPOSITION, "
				+ " component.component_VAlignement AS VALIGNEMENT, "
				+ " component.component_VTextPosition AS VTEXTPOSITION, "
				+ " component.component_defil AS DEFIL, "
				+ " component.component_layer AS LAYER, "
				+ " component.component_xml_external_id AS DATA, "
				+ " component.component_foreground AS FOREGROUND1, "
				+ " component.component_background AS BACKGROUND1, "
				+ " component.component_type AS label_type"
				+ " FROM component "
				+ " WHERE component_view_id = ? AND component_type ='dragtv5'";
		PreparedStatement pstmt = connection.prepareStatement(sqlRequest,ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		pstmt.setInt(1, confId);
		pstmt.setQueryTimeout(_QUERY_TIMEOUT);
		return pstmt.executeQuery();
	}

	/**
	 * The left join keeps every 'rectVirtualHost' component. When no virtualHost row matches,
	 * virtualHost_id is NULL and ResultSetToXML omits that attribute.
	 */
	private ResultSet getRectVhObject(Connection connection,int confId) throws SQLException {
		String sqlRequest = "SELECT  "
				+ "component.component_id AS ID, "
				+ "CONCAT(component.component_font,'-',component.component_font_style,'-',component.component_font_size) AS FONT, "
				+ "component.component_isOpaque AS OPAQUE, "
				+ "component.component_icon AS _ORIGINALICON, "
				+ " component.component_text AS _ORIGINALTEXT, "
				+ " component.component_x AS X, "
				+ " component.component_y AS Y, "
				+ " component.component_width AS WIDTH, "
				+ " component.component_height AS HEIGHT, "
				+ " component.component_HAlignement AS HALIGNEMENT, "
				+ " component.component_HTextPosition AS HTEXTPOSITION, "
				+ " component.component_VAlignement AS VALIGNEMENT, "
				+ " component.component_VTextPosition AS VTEXTPOSITION, "
				+ " component.component_defil AS DEFIL, "
				+ " component.component_layer AS LAYER, "
				+ "component.component_xml_external_id AS _OPTIONS, "
				+ "component.component_type AS label_type, "
				+ "virtualHost.virtualHost_id "

				+ "FROM component "
				+ "Left Join virtualHost ON component.component_external_id = virtualHost.virtualHost_id "
				+ "WHERE component_view_id = ? AND component_type ='rectVirtualHost'";
		PreparedStatement pstmt = connection.prepareStatement(sqlRequest,ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		pstmt.setInt(1, confId);
		pstmt.setQueryTimeout(_QUERY_TIMEOUT);
		return pstmt.executeQuery();
	}

	/**
	 * Returns 'nla' components. Compared with getRectLabel, there is no icon column and no
	 * label_type column.
	 */
	private ResultSet getNlaObject(Connection connection,int confId) throws SQLException {
		String sqlRequest = "SELECT "
				+ "component.component_id AS ID, "
				+ "component.component_data_uid AS IDxml, "
				+ "CONCAT(component.component_font,'-',component.component_font_style,'-',component.component_font_size) AS FONT, "
				+ "component.component_isOpaque AS OPAQUE, "
				+ "component.component_text AS _ORIGINALTEXT, "
				+ " component.component_x AS X, "
				+ " component.component_y AS Y, "
				+ " component.component_width AS WIDTH, "
				+ " component.component_height AS HEIGHT, "
				+ " component.component_HAlignement AS HALIGNEMENT, "
				+ " component.component_HTextPosition AS HTEXTPOSITION, "
				+ " component.component_VAlignement AS VALIGNEMENT, "
				+ " component.component_VTextPosition AS VTEXTPOSITION, "
				+ " component.component_defil AS DEFIL, "
				+ " component.component_layer AS LAYER, "
				+ "component.component_xml_external_id AS _OPTIONS "
				+ "FROM component "
				+ "WHERE component_view_id = ? AND component_type ='nla'";
		PreparedStatement pstmt = connection.prepareStatement(sqlRequest,ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		pstmt.setInt(1, confId);
		pstmt.setQueryTimeout(_QUERY_TIMEOUT);
		return pstmt.executeQuery();
	}

	/**
	 * virtualHost_id is selected without a table prefix or alias, so its label stays
	 * virtualHost_id. Because of the left join, it is NULL, and therefore omitted, when the
	 * component's external id matches no virtual host.
	 */
	private ResultSet getNlaVhObject(Connection connection,int confId) throws SQLException {
		String sqlRequest = "SELECT virtualHost_id,  "
				+ "component.component_id AS ID, "
				+ "CONCAT(component.component_font,'-',component.component_font_style,'-',component.component_font_size) AS FONT, "
				+ "component.component_isOpaque AS OPAQUE, "
				+ "component.component_text AS _ORIGINALTEXT, "
				+ " component.component_x AS X, "
				+ " component.component_y AS Y, "
				+ " component.component_width AS WIDTH, "
				+ " component.component_height AS HEIGHT, "
				+ " component.component_HAlignement AS HALIGNEMENT, "
				+ " component.component_HTextPosition AS HTEXTPOSITION, "
				+ " component.component_VAlignement AS VALIGNEMENT, "
				+ " component.component_VTextPosition AS VTEXTPOSITION, "
				+ " component.component_defil AS DEFIL, "
				+ " component.component_layer AS LAYER "
				+ "FROM component "
				+ "Left Join virtualHost ON component.component_external_id = virtualHost.virtualHost_id "
				+ "WHERE component_view_id = ? AND component_type ='nlaVirtualHost'";
		PreparedStatement pstmt = connection.prepareStatement(sqlRequest,ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		pstmt.setInt(1, confId);
		pstmt.setQueryTimeout(_QUERY_TIMEOUT);
		return pstmt.executeQuery();
	}

	/**
	 * Widget components are inner-joined to widget, and every selected widget column, including
	 * WIDGETUSERNAME and WIDGETPASSWORD, is copied as an attribute of the <widget> element.
	 * Components without a widget row are excluded.
	 */
	private ResultSet getWidgets(Connection connection,int confId) throws SQLException {
		String sqlRequest = "SELECT  "
				+ "CONCAT(component.component_font,'-',component.component_font_style,'-',component.component_font_size) AS FONT, "
				+ "component.component_id AS ID, "
				+ "component.component_isOpaque AS OPAQUE, "
				+ "component.component_icon AS ICON, "
				+ " component.component_text AS TEXT, "
				+ " component.component_x AS X, "
				+ " component.component_y AS Y, "
				+ " component.component_width AS WIDTH, "
				+ " component.component_height AS HEIGHT, "
				+ " component.component_HAlignement AS HALIGNEMENT, "
				+ " component.component_HTextPosition AS HTEXTPOSITION, "
				+ " component.component_VAlignement AS VALIGNEMENT, "
				+ " component.component_VTextPosition AS VTEXTPOSITION, "
				+ " component.component_defil AS DEFIL, "
				+ " component.component_layer AS LAYER, "
				+ " component.component_xml_external_id AS _OPTIONS, "
				+ "widget.widget_id AS WIDGETID, "
				+ " widget.widget_type AS WIDGETTYPE, "
				+ " widget.widget_name AS WIDGETNAME, "
				+ " widget.widget_description AS WIDGETDESCRIPTION, "
				+ " widget.widget_address AS WIDGETADDRESS, "
				+ " widget.widget_username AS WIDGETUSERNAME, "
				+ " widget.widget_password AS WIDGETPASSWORD "

				+ " FROM component "
				+ "Inner Join widget ON component.component_external_id = widget.widget_id "
				+ "WHERE component_view_id = ? AND component_type ='widget'";
		PreparedStatement pstmt = connection.prepareStatement(sqlRequest,ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		pstmt.setInt(1, confId);
		pstmt.setQueryTimeout(_QUERY_TIMEOUT);
		return pstmt.executeQuery();
	}

	/**
	 * Selects every column of the view row. The caller reads only view_detailsInterval, view_name,
	 * view_width and view_height.
	 */
	private ResultSet getConfigurationInfos(Connection connection,int confId) throws SQLException {
		String sqlRequest = "SELECT * FROM view WHERE view_id = ?";
		PreparedStatement pstmt = connection.prepareStatement(sqlRequest,ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		pstmt.setInt(1, confId);
		pstmt.setQueryTimeout(_QUERY_TIMEOUT);
		return pstmt.executeQuery();
	}

	/**
	 * The IN subquery resolves the view's view_color_id to its color rows, and the caller reads
	 * just the first row returned.
	 */
	private ResultSet getColors(Connection connection,int confId) throws SQLException {
		String sqlRequest = "SELECT * FROM color WHERE color.color_id IN (SELECT view_color_id FROM view WHERE view_id = ?)";
		PreparedStatement pstmt = connection.prepareStatement(sqlRequest,ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		pstmt.setInt(1, confId);
		pstmt.setQueryTimeout(_QUERY_TIMEOUT);
		return pstmt.executeQuery();
	}

	/**
	 * COUNT returns exactly one row, so retour is replaced by the count, which is 0 when no link
	 * matches. The join to link means only components with a matching link row are counted.
	 */
	private int getNbOfLinks(Connection connection,int confId) throws SQLException {
		int retour = 0;
		String sqlRequest = "SELECT Count(component_id) as nb FROM component "
				+ "Inner Join link ON component.component_external_id = link.link_id "
				+ "WHERE component_view_id = ? AND component_type = 'link'";

		PreparedStatement pstmt = connection.prepareStatement(sqlRequest,ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		pstmt.setInt(1, confId);
		pstmt.setQueryTimeout(_QUERY_TIMEOUT);
		ResultSet res = pstmt.executeQuery();
		if (res.next()) {
			retour = res.getInt("nb");
		}
		closeResultSet(res);
		return retour;
	}

	/**
	 * Counts components of one type in the view without any join, so unlike getNbOfLinks it
	 * includes rows whose external id matches nothing.
	 */
	private int getNbOf(Connection connection,int confId, String type) throws SQLException {
		int retour = 0;
		String sqlRequest = "SELECT Count(component_id) as nb FROM component WHERE component_view_id = ? AND component_type = ?";
		PreparedStatement pstmt = connection.prepareStatement(sqlRequest,ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		pstmt.setInt(1, confId);
		pstmt.setString(2, type);
		pstmt.setQueryTimeout(_QUERY_TIMEOUT);
		ResultSet res = pstmt.executeQuery();
		if (res.next()) {
			retour = res.getInt("nb");
		}
		closeResultSet(res);
		return retour;
	}

	/**
	 * MAX over an empty table returns one row holding NULL, which getInt turns into 0. An empty
	 * component table therefore reports 0.
	 */
	private int getIdMaxInDb(Connection connection) throws SQLException {
		int retour = 0;
		String sqlRequest = "SELECT MAX(component_id) as nb FROM component";
		PreparedStatement pstmt = connection.prepareStatement(sqlRequest,ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		pstmt.setQueryTimeout(_QUERY_TIMEOUT);
		ResultSet res = pstmt.executeQuery();
		if (res.next()) {
			retour = res.getInt("nb");
		}
		closeResultSet(res);
		return retour;
	}

	/**
	 * Returns true as soon as a view row with that id exists. view_name is selected only so the
	 * query has a column; its value is never read.
	 */
	public boolean checkConfigurationExist(int confId) throws SQLException {
		boolean retour = false;
		Connection connection = _sql.getConnection();

		try{
			String sqlRequest = "SELECT view_name FROM view WHERE view_id = ?";
			PreparedStatement pstmt = connection.prepareStatement(sqlRequest,ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			pstmt.setInt(1, confId);
			pstmt.setQueryTimeout(_QUERY_TIMEOUT);
			ResultSet res = pstmt.executeQuery();
			if (res.next()) {
				retour = true;
			}
			closeResultSet(res);
		}finally{
			// Close the sql connection
			connection.close();
		}
		return retour;
	}

	/**
	 * Writes 1 for active or 0 for inactive into view_online and reports whether the driver's
	 * update count is above zero. An id with no view row gives 0 and therefore returns false.
	 */
	public boolean setNHDSConfigurationActive(int confId, boolean active) throws SQLException {
		boolean retour = false;
		int value = 0;
		if(active)
			value = 1;
		String sqlRequest = "UPDATE view SET view_online = ? WHERE view_id = ?";
		Connection connection = _sql.getConnection();

		try{
			PreparedStatement pstmt = connection.prepareStatement(sqlRequest,ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			pstmt.setInt(1, value);
			pstmt.setInt(2, confId);
			pstmt.setQueryTimeout(_QUERY_TIMEOUT);
			retour = pstmt.executeUpdate() > 0;
			pstmt.close();
		}finally{
			// Close the sql connection
			connection.close();
		}

		return retour;
	}
}
