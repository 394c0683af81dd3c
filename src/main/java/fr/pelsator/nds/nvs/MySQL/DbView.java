/*
 * Reads one view's configuration from MySQL into a ViewModel, and can also check that a view
 * exists or set its online flag. getNHDSConfiguration borrows one connection and fills the view's
 * colors and details. It then stores per-type component counts and runs one loader per component
 * family. Each loader queries the component table, often joined to zone, link, widget or graph,
 * and builds one model per row, filled by reflection from @SQL-annotated fields and sometimes from
 * an XML options column. The loaders take the view id from the ViewModel itself, so it must
 * already be set, while checkConfigurationExist and setNHDSConfigurationActive each open and close
 * their own connection.
 */
package fr.pelsator.nds.nvs.MySQL;

import fr.fenvavio.common.Xml2Utils;
import fr.fenvavio.sgbd.MySQL.MySQLDataSourceManager;
import fr.pelsator.nds.lib.annotations.SQL;
import fr.pelsator.nds.lib.player.models.AbstractComponentModel;
import fr.pelsator.nds.lib.player.models.ChartModel;
import fr.pelsator.nds.lib.player.models.LinkModel;
import fr.pelsator.nds.lib.player.models.SimpleComponentModel;
import fr.pelsator.nds.lib.player.models.StackModel;
import fr.pelsator.nds.lib.player.models.WidgetModel;
import fr.pelsator.nds.lib.player.models.nla.NLAModel;
import fr.pelsator.nds.lib.player.models.rectangle.RectangleModel;
import fr.pelsator.nds.nvs.Data.ViewModel;
import fr.pelsator.nds.nvs.Languages.LanguageLoader;
import fr.pelsator.nds.nvs.Models.ViewsModels.Zone.FilteredRectZoneModel;
import fr.pelsator.nds.nvs.Models.ViewsModels.Zone.OsMapZoneModel;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data-access class whose _sql manager, _QUERY_TIMEOUT and closeResultSet are inherited from the
 * _MySQL superclass rather than declared here.
 */
public class DbView extends _MySQL {
	private static final Logger _log = LoggerFactory.getLogger(DbView.class);

	public DbView(MySQLDataSourceManager sqlConnection) {
		super(sqlConnection);
	}

	/**
	 * <p>
	 * Chargement de la configuration d'une vue : couleurs, informations de la vue,
	 * nombres de composants et création des différents models de composants.
	 * </p>
	 * 
	 * @param conf
	 * @param cm
	 * @throws SQLException
	 */
	public void getNHDSConfiguration(int conf, ViewModel cm) throws SQLException {
		// One connection is shared by every helper below and closed in the finally block, so an
		// exception from any query stops the remaining steps and leaves cm only partly filled.
		Connection sql = _sql.getConnection();
		try {

			// get colors
			ResultSet colors = getColors(sql, conf);
			// Only the first color row is used; if the view has no color row, the color model
			// keeps whatever values it already held.
			if (colors.next()) {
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

			ResultSet confInfos = getConfigurationInfos(sql, conf);
			// If no view row matches conf, the name, size and interval stay unchanged; for a NULL
			// column, getInt returns 0 as JDBC specifies.
			if (confInfos.next()) {
				cm.setDetailsInterval(confInfos.getInt("view_detailsInterval"));
				cm.setName(confInfos.getString("view_name"));
				cm.setWidth(confInfos.getInt("view_width"));
				cm.setHeight(confInfos.getInt("view_height"));
			}
			closeResultSet(confInfos);

			// The counts use conf, while the loaders below use cm.getId(), and they come from
			// separate COUNT queries, so they need not equal the number of models loaded. Example:
			// 3 'rect' rows and 2 'rectVirtualHost' rows give setNbRect(5).
			cm.setNbLinks(getNbOfLinks(sql, conf));
			cm.setNbWidgets(getNbOf(sql, conf, "widget"));
			cm.setNbRect(getNbOf(sql, conf, "rect") + getNbOf(sql, conf, "rectVirtualHost"));
			cm.setNbNla(getNbOf(sql, conf, "nla") + getNbOf(sql, conf, "nlaVirtualHost"));
			cm.setNbInfos(getNbOf(sql, conf, "infos"));
			cm.setNbDetails(getNbOf(sql, conf, "details") + getNbOf(sql, conf, "detailspages"));
			cm.setNbGraphs(getNbOf(sql, conf, "graphs"));

			// Each loader adds entries to its own map on cm; a row that fails to build is logged
			// and skipped, while a failing query throws out of this whole method.
			getRectLabel(sql, cm);
			getLinks(sql, cm);
			getWidgets(sql, cm);
			getGraphs(sql, cm);
			getStack(sql, cm);
			getOsMapRect(sql, cm);
			getFilteredRectZone(sql, cm);
			getNla(sql, cm);

			// Every call here loads all components of one type into the same simple-component map,
			// keyed by the id as a string, so an id already present from an earlier call is
			// replaced.
			getComponentWhereTypeEquals(sql, cm, "info");
			getComponentWhereTypeEquals(sql, cm, "eventslog");
			getComponentWhereTypeEquals(sql, cm, "timeline");
			getComponentWhereTypeEquals(sql, cm, "workflow");
			getComponentWhereTypeEquals(sql, cm, "eventboard");
			getComponentWhereTypeEquals(sql, cm, "eventGroupSummaries");
			getComponentWhereTypeEquals(sql, cm, "eventGroupCounters");
			getComponentWhereTypeEquals(sql, cm, "workflowSubtitleAlerts");
			getComponentWhereTypeEquals(sql, cm, "conductorAlerts");
			getComponentWhereTypeEquals(sql, cm, "conductorTrain");
			getComponentWhereTypeEquals(sql, cm, "osmap");
			getComponentWhereTypeEquals(sql, cm, "draw");

			getComponentWhereTypeEquals(sql, cm, "rectVirtualHost");
			getComponentWhereTypeEquals(sql, cm, "dragtv5");
			getComponentWhereTypeEquals(sql, cm, "droptv5");

			getComponentWhereTypeEquals(sql, cm, "detailspages");
			getComponentWhereTypeEquals(sql, cm, "details");

		}
		finally {
			sql.close();
		}
	}

	/**
	 * Loads 'filteredRect' components together with their zone row; the map key is getId() as it
	 * stands, unlike the string keys used by most other loaders.
	 */
	private void getFilteredRectZone(Connection connection, ViewModel model) throws SQLException {
		String sqlRequest = "SELECT *  FROM component  Inner Join zone ON component.component_zone_id = zone.zone_id"
				+ " WHERE component_view_id = ? AND component_type ='filteredRect'";
		PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE,
				ResultSet.CONCUR_READ_ONLY);
		pstmt.setInt(1, model.getId());

		pstmt.setQueryTimeout(_QUERY_TIMEOUT);
		ResultSet result = pstmt.executeQuery();
		// beforeFirst is allowed only on a scrollable result set, which is why the statement is
		// created TYPE_SCROLL_INSENSITIVE; on a fresh result it leaves the cursor where the first
		// next() expects it.
		result.beforeFirst();
		while (result.next()) {
			try {
				FilteredRectZoneModel zoneModel = new FilteredRectZoneModel();
				processAnnotation(zoneModel, result);
				model.getFilteredRectZoneModels().put(zoneModel.getId(), zoneModel);
			}
			catch (Exception e) {
				_log.error("LinkModels", e);
			}
		}
		closeResultSet(result);
	}

	/**
	 * Stack components come in descending layer order, joined to their zone so that zone_nb_rect
	 * can be copied explicitly after the annotated fields are filled.
	 */
	private void getStack(Connection connection, ViewModel model) throws SQLException {

		String sqlRequest = "SELECT * FROM component  Inner Join zone ON component.component_zone_id = zone.zone_id"
				+ " WHERE component_view_id = ? AND component_type ='stack' ORDER BY component_layer DESC";
		PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE,
				ResultSet.CONCUR_READ_ONLY);

		pstmt.setInt(1, model.getId());
		pstmt.setQueryTimeout(_QUERY_TIMEOUT);
		ResultSet result = pstmt.executeQuery();

		result.beforeFirst();
		while (result.next()) {
			try {
				StackModel componentModel = new StackModel();
				processAnnotation(componentModel, result);
				processXmlField(componentModel, result, "component_xml_external_id");
				componentModel.setZone_nb_rect(result.getInt("zone_nb_rect"));
				model.getStackModels().put(Integer.toString(componentModel.getId()), componentModel);
			}
			catch (Exception e) {
				_log.error("LinkModels", e);
			}
		}
		closeResultSet(result);
	}

	/**
	 * Unlike the private loaders, this returns the still-open ResultSet of a view's filter names;
	 * the caller supplies the connection and must close the result itself.
	 */
	public ResultSet getStackFilters(Connection connection, int confId) throws SQLException {
		String sqlRequest = "SELECT filter_name FROM view_filter_relation WHERE view_filter_relation.view_id = ?";
		PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE,
				ResultSet.CONCUR_READ_ONLY);
		pstmt.setInt(1, confId);
		pstmt.setQueryTimeout(_QUERY_TIMEOUT);
		return pstmt.executeQuery();
	}

	/**
	 * Only 'link' components whose external id matches a row in the link table are loaded, which
	 * is the same set that getNbOfLinks counts.
	 */
	private void getLinks(Connection connection, ViewModel model) throws SQLException {

		String sqlRequest = "SELECT * FROM component Inner Join link ON component.component_external_id = link.link_id"
				+ " WHERE component_view_id = ? AND component_type ='link'";
		PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE,
				ResultSet.CONCUR_READ_ONLY);

		pstmt.setInt(1, model.getId());
		pstmt.setQueryTimeout(_QUERY_TIMEOUT);
		ResultSet result = pstmt.executeQuery();

		result.beforeFirst();
		while (result.next()) {
			try {
				LinkModel componentModel = new LinkModel();
				processAnnotation(componentModel, result);
				model.getLinkModels().put(Integer.toString(componentModel.getId()), componentModel);
			}
			catch (Exception e) {
				_log.error("LinkModels", e);
			}
		}
		closeResultSet(result);
	}

	/**
	 * Both 'nla' and 'nlaVirtualHost' components, joined to their link rows, go into one shared
	 * map.
	 */
	private void getNla(Connection connection, ViewModel model) throws SQLException {
		String sqlRequest = "SELECT * FROM component Inner Join link ON component.component_external_id = link.link_id"
				+ " WHERE component_view_id = ? AND (component_type ='nla' OR component_type ='nlaVirtualHost')";
		PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE,
				ResultSet.CONCUR_READ_ONLY);

		pstmt.setInt(1, model.getId());
		pstmt.setQueryTimeout(_QUERY_TIMEOUT);

		ResultSet result = pstmt.executeQuery();
		result.beforeFirst();
		while (result.next()) {
			try {
				NLAModel componentModel = new NLAModel(LanguageLoader.RECTANGLEMODELACTIONS);
				processAnnotation(componentModel, result);
				model.getNlaModels().put(Integer.toString(componentModel.getId()), componentModel);
			}
			catch (Exception e) {
				_log.error("LinkModels", e);
			}
		}
		closeResultSet(result);
	}

	/**
	 * 'graphs' components joined to their graph rows become ChartModel entries; only annotated
	 * fields are filled, with no XML options step.
	 */
	private void getGraphs(Connection connection, ViewModel model) throws SQLException {
		String sqlRequest = "SELECT * FROM component Inner Join graph ON component.component_external_id = graph.graph_id"
				+ " WHERE component_view_id = ? AND component_type ='graphs'";
		PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE,
				ResultSet.CONCUR_READ_ONLY);

		pstmt.setInt(1, model.getId());
		pstmt.setQueryTimeout(_QUERY_TIMEOUT);

		ResultSet result = pstmt.executeQuery();
		result.beforeFirst();
		while (result.next()) {
			try {
				ChartModel componentModel = new ChartModel();
				processAnnotation(componentModel, result);
				model.getChartModels().put(Integer.toString(componentModel.getId()), componentModel);
			}
			catch (Exception e) {
				_log.error("LinkModels", e);
			}
		}
		closeResultSet(result);
	}

	/**
	 * Generic loader for component types without a dedicated model. Rows arrive by descending
	 * layer, then ascending x and y, and each row's XML options are parsed after its annotated
	 * fields are filled.
	 */
	private void getComponentWhereTypeEquals(Connection connection, ViewModel model, String componentType)
			throws SQLException {
		String sqlRequest = "SELECT * FROM component  Inner Join zone ON component.component_zone_id = zone.zone_id"
				+ " WHERE component_view_id = ? AND component_type = ? ORDER BY component_layer DESC, component_x ASC , component_y ASC";
		PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE,
				ResultSet.CONCUR_READ_ONLY);

		pstmt.setInt(1, model.getId());
		pstmt.setString(2, componentType);
		pstmt.setQueryTimeout(_QUERY_TIMEOUT);

		ResultSet result = pstmt.executeQuery();
		result.beforeFirst();
		while (result.next()) {
			try {
				SimpleComponentModel componentModel = new SimpleComponentModel();
				processAnnotation(componentModel, result);
				processXmlField(componentModel, result, "component_xml_external_id");
				model.getSimpleComponentModels().put(Integer.toString(componentModel.getId()), componentModel);

			}
			catch (Exception e) {
				// The component type is included in the log, so a failing row can be traced to the
				// call that loaded it.
				_log.error("SimpleComponentModel {}", componentType, e);
			}
		}
		closeResultSet(result);
	}

	/**
	 * Loads 'rect' and 'rectLink' components that have no external id, with no join, so only
	 * columns of the component table are available to the annotated fields.
	 */
	private void getRectLabel(Connection connection, ViewModel model) throws SQLException {
		String sqlRequest = "SELECT * FROM component WHERE component_view_id = ? AND component_external_id IS NULL AND (component_type ='rect' OR component_type ='rectLink')";
		PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE,
				ResultSet.CONCUR_READ_ONLY);

		pstmt.setInt(1, model.getId());
		pstmt.setQueryTimeout(_QUERY_TIMEOUT);
		ResultSet result = pstmt.executeQuery();
		result.beforeFirst();
		while (result.next()) {
			try {
				RectangleModel componentModel = new RectangleModel(LanguageLoader.RECTANGLEMODELACTIONS);
				processAnnotation(componentModel, result);
				processXmlField(componentModel, result, "component_xml_external_id");
				model.getRectangleModels().put(Integer.toString(componentModel.getId()), componentModel);
			}
			catch (Exception e) {
				_log.error("Rectangle", e);
			}
		}
		closeResultSet(result);
	}

	/**
	 * Sets the model's options only when the column holds text starting with "<?xml". Null, empty
	 * text and the literal string "null" are skipped, and a parse error is only logged, so in all
	 * these cases the model's existing options are left untouched.
	 */
	private void processXmlField(AbstractComponentModel toModel, ResultSet result, String dbColumns)
			throws SQLException {
		Element xmlOptions = null;
		String options = result.getString(dbColumns);
		if (options != null && !options.isEmpty() && !options.equals("null") && options.startsWith("<?xml")) {
			try {
				xmlOptions = Xml2Utils.getRootElement(options);
			}
			catch (JDOMException | IOException e) {
				_log.error("Options decode fail", e);
			}
		}
		if (xmlOptions != null)
			toModel.setOptions(xmlOptions);
	}

	/**
	 * Counterpart of getRectLabel for map rectangles: only 'osmaprect' and 'osmaprectLink' rows
	 * with a non-null external id. The zone model fills itself from the row and is keyed by
	 * getId().
	 */
	private void getOsMapRect(Connection connection, ViewModel model) throws SQLException {
		String sqlRequest = "SELECT * FROM component WHERE component_view_id = ? AND component_external_id IS NOT NULL AND (component_type ='osmaprect' OR component_type ='osmaprectLink')";
		PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE,
				ResultSet.CONCUR_READ_ONLY);

		pstmt.setInt(1, model.getId());
		pstmt.setQueryTimeout(_QUERY_TIMEOUT);
		ResultSet result = pstmt.executeQuery();
		result.beforeFirst();
		while (result.next()) {
			try {
				OsMapZoneModel zoneModel = new OsMapZoneModel();
				zoneModel.processWithAnnotation(result);
				_log.info("Discover OsMapZone with ID : " + zoneModel.getId());
				model.getOsmapZoneModels().put(zoneModel.getId(), zoneModel);
			}
			catch (Exception e) {
				_log.error("OsMapRectangleModel ", e);
			}
		}
		closeResultSet(result);
	}

	// Fills the fields annotated with @SQL (in the class and its superclasses) from the current row
	private void processAnnotation(Object componentModel, ResultSet result) {

		// Walks from the concrete class up through each superclass until getSuperclass returns
		// null, so annotated fields declared in AbstractComponentModel or deeper ancestors are
		// filled as well.
		Class<?> type = componentModel.getClass();
		while (type != null) {
			for (Field f : type.getDeclaredFields()) {
				// Only the first @SQL annotation on a field is used; its name is the column label
				// read from the current row. Example: an int field annotated with name
				// "component_x" receives result.getInt("component_x").
				if (f.getAnnotationsByType(SQL.class).length > 0) {
					Annotation a = f.getAnnotationsByType(SQL.class)[0];
					try {

						// Dispatches on the declared type name: only int, long, boolean and String
						// fields are set, and a field of any other type keeps its current value.
						switch (f.getGenericType().getTypeName()) {
						case "int":
							f.set(componentModel, result.getInt(((SQL) a).name()));
							break;

						case "long":
							f.set(componentModel, result.getLong(((SQL) a).name()));
							break;

						case "boolean":
							f.set(componentModel, result.getBoolean(((SQL) a).name()));
							break;

						case "java.lang.String":
							f.set(componentModel, result.getString(((SQL) a).name()));
							break;

						default:
							break;

						}

					}
					catch (Exception e) {
						// Any exception while reading a column or setting the field, such as a
						// column absent from this query, is printed and the loop moves on, so one
						// bad field does not stop the remaining ones.
						e.printStackTrace();
					}
				}
			}
			// Moving to the superclass only after all declared fields of the current class are
			// handled makes the walk end after java.lang.Object.
			type = type.getSuperclass();
		}

	}

	/**
	 * Widget components are joined to their widget rows, and their XML options are parsed the same
	 * way as for simple components.
	 */
	private void getWidgets(Connection connection, ViewModel model) throws SQLException {
		String sqlRequest = "SELECT *  FROM component Inner Join widget ON component.component_external_id = widget.widget_id"
				+ " WHERE component_view_id = ? AND component_type ='widget'";

		PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE,
				ResultSet.CONCUR_READ_ONLY);

		pstmt.setInt(1, model.getId());
		pstmt.setQueryTimeout(_QUERY_TIMEOUT);

		ResultSet result = pstmt.executeQuery();
		result.beforeFirst();
		while (result.next()) {
			try {
				WidgetModel componentModel = new WidgetModel();
				processAnnotation(componentModel, result);
				processXmlField(componentModel, result, "component_xml_external_id");
				model.getWidgetModels().put(Integer.toString(componentModel.getId()), componentModel);
			}
			catch (Exception e) {
				_log.error("WidgetModel ", e);
			}
		}
		closeResultSet(result);
	}

	/**
	 * Returns the open result holding the view row; getNHDSConfiguration reads at most its first
	 * row and then closes it.
	 */
	private ResultSet getConfigurationInfos(Connection connection, int confId) throws SQLException {
		String sqlRequest = "SELECT * FROM view WHERE view_id = ?";
		PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE,
				ResultSet.CONCUR_READ_ONLY);
		pstmt.setInt(1, confId);
		pstmt.setQueryTimeout(_QUERY_TIMEOUT);

		return pstmt.executeQuery();
	}

	private ResultSet getColors(Connection connection, int confId) throws SQLException {
		// The subquery picks the color set referenced by the view's view_color_id, so a view
		// without a matching color row yields an empty result.
		String sqlRequest = "SELECT * FROM color WHERE color.color_id IN (SELECT view_color_id FROM view WHERE view_id = ?)";
		PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE,
				ResultSet.CONCUR_READ_ONLY);
		pstmt.setInt(1, confId);
		pstmt.setQueryTimeout(_QUERY_TIMEOUT);

		return pstmt.executeQuery();
	}

	/**
	 * Returns 0 when no row comes back; since COUNT returns a single row, 0 in practice means no
	 * matching links.
	 */
	private int getNbOfLinks(Connection connection, int confId) throws SQLException {
		int retour = 0;
		String sqlRequest = "SELECT Count(component_id) as nb FROM component Inner Join link ON component.component_external_id = link.link_id"
				+ " WHERE component_view_id = ? AND component_type = 'link'";
		PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE,
				ResultSet.CONCUR_READ_ONLY);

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
	 * Counts components of one type directly in the component table, with no join, unlike
	 * getNbOfLinks.
	 */
	private int getNbOf(Connection connection, int confId, String type) throws SQLException {
		int retour = 0;
		String sqlRequest = "SELECT Count(component_id) as nb FROM component"
				+ " WHERE component_view_id = ? AND component_type = ?";
		PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE,
				ResultSet.CONCUR_READ_ONLY);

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
	 * Check if a configuration exists
	 * 
	 * @param confId
	 * @return
	 * @throws SQLException
	 */

	public boolean checkConfigurationExist(int confId) throws SQLException {
		// Becomes true as soon as one view row with that id is found; the connection is closed in
		// finally even when the query throws.
		boolean retour = false;
		Connection connection = _sql.getConnection();
		try {
			String sqlRequest = "SELECT view_name FROM view WHERE view_id = ?";
			PreparedStatement pstmt = connection.prepareStatement(sqlRequest,
					ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			pstmt.setInt(1, confId);
			pstmt.setQueryTimeout(_QUERY_TIMEOUT);

			ResultSet res = pstmt.executeQuery();
			if (res.next()) {
				retour = true;
			}
			closeResultSet(res);
		}
		finally {
			connection.close();
		}
		return retour;
	}

	/*
	 * Activate or deactivate a configuration
	 */

	public boolean setNHDSConfigurationActive(int confId, boolean active) throws SQLException {
		boolean retour = false;
		// The boolean flag is stored in view_online as 1 for active and 0 for inactive.
		int value = 0;
		if (active)
			value = 1;

		String sqlRequest = "UPDATE view SET view_online = ? WHERE view_id = ?";
		Connection connection = _sql.getConnection();
		try {
			PreparedStatement pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY);

			pstmt.setInt(1, value);
			pstmt.setInt(2, confId);
			pstmt.setQueryTimeout(_QUERY_TIMEOUT);

			// True when the update reports at least one affected row, so an id with no matching
			// view gives false.
			retour = pstmt.executeUpdate() > 0;
			pstmt.close();
		}
		finally {
			connection.close();
		}
		return retour;
	}
}
