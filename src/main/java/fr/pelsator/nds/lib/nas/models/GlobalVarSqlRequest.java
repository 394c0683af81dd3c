package fr.pelsator.nds.lib.nas.models;

/** <b>an utility class</b> with SQL queries */
public final class GlobalVarSqlRequest {

  /**
   * Holds every SQL statement of this library as a constant, plus a few relation keys at the end.
   * The class is final and cannot be instantiated, so the constants are its only use.
   */
  private GlobalVarSqlRequest() {
    // Throwing here, not just keeping the constructor private, makes an instance impossible even
    // when the constructor is reached through reflection.
    throw new IllegalAccessError("Utility class");
  }

  /** <b>SQL queries for logs</b> */

  /**
   * INSERT_LOG : <b>add log</b>
   */
  public static final String INSERT_LOG = "INSERT INTO log (level, controller, message, user, version ) "
      + "VALUES (?,?,?,?,?)";
  /**
   * SELECT_LOG : <b>select log</b>
   */
  public static final String SELECT_LOG =
      "SELECT * FROM log WHERE log.time >= (now()-INTERVAL 30 DAY) ORDER BY log.time DESC";
  /**
   * SELECT_LOG_USER : <b>select log of user</b>
   */
  public static final String SELECT_LOG_USER =
      "SELECT * FROM log WHERE log.time >= (now()-INTERVAL 3 DAY) and user=? ORDER BY log.time DESC";

  /**
   * SQL queries for group
   */

  /**
   * DELETE_GROUP : <b>delete a group</b>
   */
  public static final String DELETE_GROUP = "DELETE  FROM `group` WHERE group_id = ?";

  /**
   * SELECT_GROUPS : <b>select groups</b>
   */
  public static final String SELECT_GROUPS = "SELECT * FROM `group`";

  /**
   * INSERT_GROUP : <b>add group</b>
   */
  public static final String INSERT_GROUP =
      "INSERT INTO `group` (group_name,group_is_admin) VALUES(?,?)";

  /**
   * UPDATE_GROUP : <b>update group</b>
   */
  public static final String UPDATE_GROUP =
      "UPDATE `group` SET  group_name =? , group_is_admin =?  WHERE group_id  =?";

  /**
   * SQL queries for :
   * <ul>
   * <li><b>relation between group and data</b></li>
   * <li><b>select data uid of a group</b></li>
   * <li><b>relation between group and view</b></li>
   * <li><b>relation between group and widget</b></li>
   * <li><b>relation between group and virtual host</b></li>
   * </ul>
   */

  /**
   * INSERT_GROUP_DEVICE_RELATION: <b>insert devices related to a group</b>
   */
  public static final String INSERT_GROUP_DEVICE_RELATION =
      "INSERT INTO group_device_relation(device_device_uuid ,group_group_id) VALUES (?,?)";

  /**
   * INSERT_GROUP_VIEW_RELATION: <b>insert views related to a group</b>
   */
  public static final String INSERT_GROUP_VIEW_RELATION =
      "INSERT INTO group_view_relation(view_view_id , group_group_id) VALUES (?,?)";

  /**
   * INSERT_GROUP_WIDGET_RELATION : <b>insert widgets related to a group</b>
   */
  public static final String INSERT_GROUP_WIDGET_RELATION =
      "INSERT INTO group_widget_relation(widget_widget_id,group_group_id) VALUES (?,?)";

  /**
   * INSERT_GROUP_VIRTUAL_ELEMENT_RELATION : <b>insert virtual hosts elements related to a
   * group</b>
   */
  public static final String INSERT_GROUP_VIRTUAL_ELEMENT_RELATION =
      "INSERT INTO group_virtualHost_relation (virtualHost_virtualHost_id, group_group_id) VALUES (?,?)";
  /**
   * INSERT_GROUP_OBJECT_RELATION : <b>insert data related to a granted group</b>
   */
  public static final String INSERT_GROUP_OBJECT_RELATION =
      "INSERT INTO group_object_relation(data_uid , group_group_id) VALUES (?,?)";

  /**
   * SELECT_RELATION_GROUP_OBJECT : <b>SELECT data related to a granted group</b>
   */
  public static final String SELECT_RELATION_GROUP_OBJECT =
      "SELECT group_object_relation.data_uid FROM group_object_relation  WHERE group_group_id  = ? ORDER BY group_object_relation.data_uid ASC";

  /**
   * DELETE_RELATION_GROUP_DEVICE : <b>delete devices related to a granted group</b>
   */
  public static final String DELETE_RELATION_GROUP_DEVICE =
      "DELETE FROM group_device_relation WHERE group_group_id  = ?";

  /**
   * DELETE_RELATION_GROUP_VIEW : <b>delete view related to a group</b>
   */
  public static final String DELETE_RELATION_GROUP_VIEW =
      "DELETE FROM group_view_relation WHERE group_group_id  = ?";

  /**
   * DELETE_RELATION_GROUP_VIRTUALHOST : <b>delete virtual host elements related to a granted
   * group</b>
   */
  public static final String DELETE_RELATION_GROUP_VIRTUALHOST =
      "DELETE FROM group_virtualHost_relation WHERE group_group_id  = ?";

  /**
   * SQL queries for relation between group and plan
   */

  /**
   * INSERT_GROUP_PLAN_RELATION : <b>insert plans related to a group</b>
   */
  public static final String INSERT_GROUP_PLAN_RELATION =
      "INSERT INTO group_plan_relation(plan_plan_id , group_group_id) VALUES (?,?)";

  /**
   * DELETE_RELATION_GROUP_PLAN : <b>delete plans related to a group</b>
   */
  public static final String DELETE_RELATION_GROUP_PLAN =
      "DELETE FROM group_plan_relation WHERE group_group_id  = ?";

  /**
   * SQL queries for :
   * <ul>
   * <li><b>relation between group and view group</b></li>
   * <li><b>relation between group and device group</b></li>
   * </ul>
   */

  /**
   * INSERT_GROUP_VIEW_GROUP_RELATION : <b>insert view groups related to a group</b>
   */
  public static final String INSERT_GROUP_VIEW_GROUP_RELATION =
      "INSERT INTO group_view_group_relation(view_group_id , group_group_id) VALUES (?,?)";
  /**
   * DELETE_RELATION_GROUP_VIEW_GROUP : <b>delete view groups related to a group</b>
   */
  public static final String DELETE_RELATION_GROUP_VIEW_GROUP =
      "DELETE FROM group_view_group_relation WHERE group_group_id  = ?";

  /**
   * INSERT_GROUP_DEVICE_GROUP_RELATION : <b> insert device group related to a group</b>
   */
  public static final String INSERT_GROUP_DEVICE_GROUP_RELATION =
      "INSERT INTO group_device_group_relation(device_group_id , group_group_id) VALUES (?,?)";
  /**
   * DELETE_RELATION_GROUP_DEVICE_GROUP : <b>delete device groups related to a group</b>
   */
  public static final String DELETE_RELATION_GROUP_DEVICE_GROUP =
      "DELETE FROM group_device_group_relation WHERE group_group_id  = ?";

  /**
   * SQL queries for relation between group and topology
   */

  /**
   * INSERT_GROUP_TOPOLOGY_RELATION : <b>insert topology related to a group</b>
   */
  public static final String INSERT_GROUP_TOPOLOGY_RELATION =
      "INSERT INTO group_topology_relation(topology_topology_id ,group_group_id) VALUES (?,?)";
  /**
   * DELETE_RELATION_GROUPE_TOPOLOGY : <b>delete topology related to a group</b>
   */
  public static final String DELETE_RELATION_GROUPE_TOPOLOGY =
      "DELETE FROM group_topology_relation WHERE group_group_id  = ?";

  /**
   * SQL queries for relation between group and data
   */
  /**
   * DELETE_RELATION_GROUPE_OBJECT : <b>delete data related to a group</b>
   */
  public static final String DELETE_RELATION_GROUPE_OBJECT =
      "DELETE FROM group_object_relation WHERE group_group_id  = ? ORDER BY group_object_relation.data_uid ASC";

  /**
   * SQL queries for relation between group and widget
   */
  /**
   * DELETE_RELATION_GROUPE_WIDGET : <b>delete widgets related to a group</b>
   */
  public static final String DELETE_RELATION_GROUPE_WIDGET =
      "DELETE FROM group_widget_relation WHERE group_group_id  = ?";

  /**
   * SQL queries for update validation of a data
   * <ul>
   * <li><b>comment</b> of a data</li>
   * <li>Ticked <b>valid</b> of a data</li>
   * </ul>
   */

  /**
   * UPDATE_DEVICE_VALIDATION : <b>update comment and validation check box of device </b>
   */
  public static final String UPDATE_DEVICE_VALIDATION =
      "UPDATE device SET device_comment=?,device_valid=? WHERE device_uuid =?";
  /**
   * UPDATE_DEVICE_HIDDEN : <b>update comment and hidden check box of device </b>
   */
  public static final String UPDATE_DEVICE_HIDDEN =
      "UPDATE device SET device_comment=?,device_hidden=? WHERE device_uuid =?";
  /**
   * UPDATE_DEVICE_DISPLAY : <b>update week program of a device</b>
   */
  public static final String UPDATE_DEVICE_DISPLAY =
      "UPDATE device SET device_display_week_program=? WHERE device_uuid =?";
  /**
   * DELETE_DEVICE_DISPLAY : <b>delete a device</b>
   */
  public static final String DELETE_DEVICE_DISPLAY = "DELETE device.* FROM device WHERE device_uuid =?";
  /**
   * INSERT_DISPLAY_VIEW_RELATION : <b>insert views related to a screen</b>
   */
  public static final String INSERT_DISPLAY_VIEW_RELATION =
      "INSERT INTO display_view_relation (display_display_id,view_view_id)  VALUES(?,?)";

  /**
   * DELETE_DISPLAY_VIEW_RELATION : <b>delete views related to a screen</b>
   */
  public static final String DELETE_DISPLAY_VIEW_RELATION =
      "DELETE display_view_relation.* FROM display_view_relation WHERE display_display_id  =?";

  /**
   * INSERT_DISPLAY_PLAN_RELATION : <b>insert plan related to a screen</b>
   */
  public static final String INSERT_DISPLAY_PLAN_RELATION =
      "INSERT INTO display_plan_relation (display_id,plan_id) VALUES(?,?)";
  /**
   * DELETE_DISPLAY_PLAN_RELATION : <b>delete plan related to a screen</b>
   */
  public static final String DELETE_DISPLAY_PLAN_RELATION =
      "DELETE display_plan_relation.* FROM display_plan_relation WHERE display_id  = ? ";
  /**
   * UPDATE_DISPLAY_MODE : <b>update screen mode</b>
   */
  public static final String UPDATE_DISPLAY_MODE = "UPDATE display SET  display_mode=?  WHERE display_id =?";

  /**
   * SQL queries related to <b>graph</b> <i>(For view)</i>
   */
  /**
   * DELETE_GRAPH_VIEW : <b>delete graph related to a view</b>
   */
  public static final String DELETE_GRAPH_VIEW = "DELETE graph.* FROM graph Inner Join component ON graph.graph_id = component.component_external_id WHERE component.component_type='graphs' AND component.component_view_id  =?";

  /**
   * SQL queries related to <b>link</b> <i>(For view)</i>
   */
  /**
   * DELETE_LINK_VIEW : <b>delete link related to a view</b>
   */
  public static final String DELETE_LINK_VIEW = "DELETE link.* FROM link Inner Join component ON link.link_id=component.component_external_id WHERE component.component_type='link' AND component.component_view_id =?";

  /**
   * SQL queries related to <b>area</b> <i>(For view)</i>
   */
  /**
   * DELETE_AREA_VIEW : <b>delete area related to a view</b>
   */
  public static final String DELETE_AREA_VIEW = "DELETE FROM zone WHERE zone_view_id = ?";

  /**
   * SQL queries related to <b>view</b>
   */
  /**
   * DELETE_VIEW : <b>delete a view</b>
   */
  public static final String DELETE_VIEW = "DELETE FROM view WHERE view_id  =?";
  /**
   * INSERT_VIEW : <b>insert view</b>
   */
  public static final String INSERT_VIEW =
      "INSERT INTO view (view_name,view_description,view_detailsInterval,view_height,view_width,view_color_id)"
          + " VALUES(?,?,?,?,?,?)";
  /**
   * INSERT_VIEW2 : <b>insert view without color</b>
   */
  public static final String INSERT_VIEW2 =
      "INSERT INTO view (view_name,view_description,view_detailsInterval,view_height,view_width) "
          + " VALUES(?,?,?,?,?)";

  /**
   * SQL queries related to <b>color</b> <i>(For view)</i>
   */
  /**
   * DELETE_COLOR : <b>delete a color</b>
   */
  public static final String DELETE_COLOR = "DELETE FROM color WHERE color_id = ? ";
  /**
   * SELECT_COLORS_DETAIL : <b>select all data of all colors</b>
   */
  public static final String SELECT_COLORS_DETAIL = "SELECT * FROM color";
  /**
   * SELECT_COLORS : <b>select id and name of color</b>
   */
  public static final String SELECT_COLORS = "SELECT color_id,color_name FROM color";

  /**
   * SQL queries related to <b>area</b>
   */
  /**
   * DELETE_ZONE : <b>delete a zone</b>
   */
  public static final String DELETE_ZONE = "DELETE FROM zone WHERE zone.zone_id  =?";
  /**
   * UPDATE_COMPONENT_AREA : <b>update component related to an area</b>
   */
  public static final String UPDATE_COMPONENT_AREA =
      "UPDATE component SET component_font= ? ,component_font_size= ? ,component_font_style= ? ,"
          + "component_icon= ? ,component_isOpaque= ? WHERE component_zone_id = ?";
  /**
   * DELETE_GRAPH_AREA : <b>delete graph related to an area</b>
   */
  public static final String DELETE_GRAPH_AREA = "DELETE graph.* FROM graph Inner Join component "
      + "ON graph.graph_id = component.component_external_id WHERE component.component_type='graphs'"
      + " AND component.component_zone_id = ?";
  /**
   * DELETE_AREA_LINK : <b>delete link of component related to an area</b>
   */
  public static final String DELETE_AREA_LINK =
      "DELETE link.* FROM link Inner Join component ON link.link_id=component.component_external_id"
          + "  WHERE component.component_type='link' AND  component.component_zone_id=?";
  /**
   * UPDATE_AREA_LINK : <b>update link related to an area</b>
   */
  public static final String UPDATE_AREA_LINK =
      "UPDATE zone SET zone.link_x1 =?, zone.link_x2 =?, zone.link_y1 =?, zone.link_y2 =?, "
          + "zone.link_x3 =?, zone.link_y3 =? WHERE zone.zone_id =?";
  /**
   * SELECT_AREA : <b>select all areas related to a view</b>
   */
  public static final String SELECT_AREA =
      "SELECT * FROM zone WHERE zone.zone_view_id = ? ORDER BY zone.zone_id ASC";

  /**
   * SQL queries for :
   * <ul>
   * <li><b>view related to component </b></li>
   * </ul>
   */
  /**
   * SELECT_VIEW_COMPONENT : <b>select component related to a view</b>
   */
  public static final String SELECT_VIEW_COMPONENT =
      "SELECT * FROM component Left Join graph ON component.component_external_id = graph.graph_id "
          + "Left Join link ON component.component_external_id = link.link_id WHERE component_view_id =?";
  /**
   * SELECT_COMPONENTS : <b>select id_component,
   * num_component and zone_id of component related to an area</b>
   */
  public static final String SELECT_COMPONENTS =
      "SELECT component.component_id, component_component_num, component_zone_id FROM component WHERE component_zone_id =?";

  /**
   * SQL queries for graph
   */
  /**
   * INSERT_GRAPH : <b>insert graph</b>
   */
  public static final String INSERT_GRAPH = "INSERT INTO graph(graph_duration,graph_type) VALUES (?,?)";
  /**
   * INSERT_GRAPH_DEPEND : <b>insert graph with dependence</b>
   */
  public static final String INSERT_GRAPH_DEPEND =
      "INSERT INTO graph(graph_duration,graph_type,graph_model_graph_id) VALUES (?,?,?)";

  /**
   * SQL queries for link
   */
  /**
   * INSERT_LINK : <b>insert link</b>
   */
  public static final String INSERT_LINK =
      "INSERT INTO link  (link_x1, link_y1, link_x2, link_y2, link_x3, link_y3,link_percentage1,link_percentage2) "
          + " VALUES (?,?,?,?,?,?,?,?)";
  /**
   * INSERT_LINK2 : <b>insert link with width</b>
   */
  public static final String INSERT_LINK2 =
      "INSERT INTO link  (link_x1, link_y1, link_x2, link_y2, link_x3, link_y3,link_percentage1,link_percentage2,link_strokesize1,link_strokesize2) "
          + "VALUES (?,?,?,?,?,?,?,?,?,?)";
  /**
   * INSERT_LINK_DEPEND : <b>insert link with dependence</b>
   */
  public static final String INSERT_LINK_DEPEND =
      "INSERT INTO link  (link_x1, link_y1, link_x2, link_y2, link_x3, link_y3,link_percentage1,link_percentage2,link_model_link_id) "
          + " VALUES (?,?,?,?,?,?,?,?,?)";
  /**
   * INSERT_LINK_DEPEND2 : <b>insert link with width and dependence</b>
   */
  public static final String INSERT_LINK_DEPEND2 =
      "INSERT INTO link  (link_x1, link_y1, link_x2, link_y2, link_x3, link_y3,link_percentage1,link_percentage2,link_model_link_id,link_strokesize1,link_strokesize2) "
          + " VALUES (?,?,?,?,?,?,?,?,?,?,?)";
  /**
   * SELECT_COMPONENT_AREA : <b>select component_external_id related to an area</b>
   */
  public static final String SELECT_COMPONENT_AREA =
      "SELECT component.component_external_id FROM component WHERE component.component_zone_id =?";
  /**
   * UPDATE_LINK : <b>update a link</b>
   */
  public static final String UPDATE_LINK =
      "UPDATE link SET link_x1 = ?, link_x2 = ?, link_x3 = ?, link_y1 = ?, link_y2 = ?,"
          + " link_y3 = ? WHERE link_id = ?";
  /**
   * DELETE_COMPONENT_AREA : <b>delete component related to an area</b>
   */
  public static final String DELETE_COMPONENT_AREA = "DELETE FROM component WHERE component_zone_id  =?";
  /**
   * DELETE_COMPONENT : <b>delete a component</b>
   */
  public static final String DELETE_COMPONENT = "DELETE FROM component WHERE component_id =?";
  /**
   * UPDATE_GRAPH : <b>update a graph</b>
   */
  public static final String UPDATE_GRAPH =
      "UPDATE graph SET graph_duration= ? ,graph_type= ? WHERE graph_id = ?";
  /**
   * SELECT_DISPLAY_PERIODE_PROGRAM : <b>select periods of a day program</b>
   */
  public static final String SELECT_DISPLAY_PERIODE_PROGRAM =
      "SELECT * FROM display_period_program WHERE display_period_program.display_period_program_display_day_program_id = ?";

  /**
   * SQL queries related to <b>program display of screen</b>
   */
  /**
   * DELETE_DISPLAY_DAY_PROGRAM : <b>delete day program related to screen</b>
   */
  public static final String DELETE_DISPLAY_DAY_PROGRAM = "DELETE  FROM display_day_program WHERE display_day_program_id =?";
  /**
   * DELETE_DISPLAY_WEEK_PROGRAM : <b> delete week program related to screen</b>
   */
  public static final String DELETE_DISPLAY_WEEK_PROGRAM =
      "DELETE  FROM display_week_program WHERE display_week_program_id =?";
  /**
   * SELECT_DISPLAY_DAY_PROGRAM : <b>select day program related to screen</b>
   */
  public static final String SELECT_DISPLAY_DAY_PROGRAM = "SELECT * FROM display_day_program";
  /**
   * SELECT_ALL_DISPLAY_WEEK_PROGRAM : <b> select all week program related to screen</b>
   */
  public static final String SELECT_ALL_DISPLAY_WEEK_PROGRAM = "SELECT * FROM display_week_program";
  /**
   * SELECT_DISPLAY_WEEK_PROGRAM : <b>select id and name of all week programs</b>
   */
  public static final String SELECT_DISPLAY_WEEK_PROGRAM =
      "SELECT display_week_program_id,display_week_program_name FROM display_week_program";
  /**
   * INSERT_DISPLAY_DAY_PROGRAM : <b>insert day program related to screen</b>
   */
  public static final String INSERT_DISPLAY_DAY_PROGRAM =
      "INSERT INTO display_day_program  (display_day_program_name) VALUES (?)";
  /**
   * DELETE_WIDGET : <b>delete a widget</b>
   */
  public static final String DELETE_WIDGET = "DELETE  FROM widget WHERE widget_id =?";
  /**
   * DELETE_WIDGET_COMPONENT : <b>delete all components related to a widget</b>
   */
  public static final String DELETE_WIDGET_COMPONENT =
      "DELETE FROM component WHERE component_external_id =?  AND component_type= 'widget' ";
  /**
   * SELECT_WIDGETS : <b>select all widgets</b>
   */
  public static final String SELECT_WIDGETS = "SELECT * FROM widget ORDER BY  widget_name ASC";
  /**
   * INSERT_WIDGET : <b>insert a widget</b>
   */
  public static final String INSERT_WIDGET =
      "INSERT INTO widget (widget_type,widget_name,widget_description,widget_address,widget_username,widget_password) VALUES (?,?,?,?,?,?)";
  /**
   * UPDATE_WIDGET : <b>update a widget</b>
   */
  public static final String UPDATE_WIDGET =
      "UPDATE widget SET  widget_type= ?, widget_name = ?,  widget_description = ?, "
          + "widget_address = ?, widget_username = ?,  widget_password = ? WHERE widget_id =?";
  /**
   * INSERT_VIEW_FILTER : <b>insert view filters related to a view</b>
   */
  public static final String INSERT_VIEW_FILTER =
      "INSERT INTO view_filter_relation (filter_name,view_id) VALUES(?,?)";
  /**
   * SELECT_VIEW_FILTER : <b>select view filters related to a view</b>
   */
  public static final String SELECT_VIEW_FILTER = "SELECT filter_name FROM view_filter_relation WHERE view_id = ? ";
  /**
   * DELETE_VIEW_FILTER : <b>delete view filters related to a view</b>
   */
  public static final String DELETE_VIEW_FILTER =
      "DELETE view_filter_relation.* FROM view_filter_relation WHERE view_id = ?";
  /**
   * DELETE_VIEW_DATA_UID_RELATION : <b>delete data related to a view</b>
   */
  public static final String DELETE_VIEW_DATA_UID_RELATION =
      "DELETE FROM view_data_uid_relation WHERE view_view_id =?";
  /**
   * INSERT_VIEW_DATA_UID_RELATION : <b>insert data related to a view</b>
   */
  public static final String INSERT_VIEW_DATA_UID_RELATION =
      "INSERT INTO view_data_uid_relation (view_view_id,data_uid) VALUES (?,?)";
  /**
   * DELETE_COMPONENT_DATA_UID_RELATION : <b>DELETE component related to data</b>
   */
  public static final String DELETE_COMPONENT_DATA_UID_RELATION =
      "DELETE FROM component  WHERE component_data_uid =? AND component_view_id =? AND (component_type = 'rect' OR component_type = 'nla')";
  /**
   * SELECT_COMPONENT_DATA_UID_RELATION : <b>SELECT data related to view</b>
   */
  public static final String SELECT_COMPONENT_DATA_UID_RELATION =
      "SELECT view_data_uid_relation.data_uid FROM view_data_uid_relation  WHERE view_view_id  = ? ORDER BY view_data_uid_relation.data_uid ASC";
  /**
   * INSERT_PLAN_2 : <b>insert plan</b>
   */
  public static final String INSERT_PLAN_2 =
      "INSERT INTO plan  (plan_name,plan_home_view_id,plan_is_superplan)  VALUES  (?,?,?)";

  /**
   * INSERT_PLAN_VIEW_RELATION_2 : <b>insert view related to plan</b>
   */
  public static final String INSERT_PLAN_VIEW_RELATION_2 =
      "INSERT INTO plan_view_relation (plan_id,view_id,sub_plan_id) VALUES  (?,?,?)";

  /**
   * INSERT_PLAN_LINK_2 : <b>insert link related to plan</b>
   */
  public static final String INSERT_PLAN_LINK_2 =
      "INSERT INTO plan_link (plan_id,view_id,element_id,sub_plan_id) VALUES (?,?,?,?)";
  /**
   * SELECT_PLAN_VIEWS_RELATION_2 : <b>select views related to plan</b>
   */
  public static final String SELECT_PLAN_VIEWS_RELATION_2 =
      "SELECT plan_view_relation.view_id, plan_view_relation.sub_plan_id FROM plan_view_relation  WHERE plan_view_relation.plan_id = ?";
  /**
   * SELECT_PLAN_LINK_RELATION_2 : <b>select link related to plan</b>
   */
  public static final String SELECT_PLAN_LINK_RELATION_2 =
      "SELECT plan_link.view_id, plan_link.element_id, component.component_view_id, plan_link.sub_plan_id  FROM  plan_link"
          + "  Inner Join component ON plan_link.element_id = component.component_id  WHERE plan_link.plan_id =  ?";
  /**
   * INSERT_PLAN : <b>insert plan</b>
   */
  public static final String INSERT_PLAN =
      "INSERT INTO plan  (plan_name,plan_home_view_id)  VALUES  (?,?)";
  /**
   * INSERT_PLAN_VIEW_RELATION : <b>insert views related to plan</b>
   */
  public static final String INSERT_PLAN_VIEW_RELATION =
      "INSERT INTO plan_view_relation (plan_id,view_id) VALUES  (?,?)";
  /**
   * INSERT_PLAN_LINK : <b>insert links related to plan</b>
   */
  public static final String INSERT_PLAN_LINK = "INSERT INTO plan_link (plan_id,view_id,element_id) VALUES (?,?,?)";
  /**
   * SELECT_PLAN_VIEWS_RELATION : <b>select views related to a plan</b>
   */
  public static final String SELECT_PLAN_VIEWS_RELATION =
      "SELECT plan_view_relation.view_id FROM plan_view_relation  WHERE plan_view_relation.plan_id = ?";
  /**
   * SELECT_PLAN_LINK_RELATION : <b>select links related to a plan</b>
   */
  public static final String SELECT_PLAN_LINK_RELATION =
      "SELECT plan_link.view_id, plan_link.element_id, component.component_view_id  FROM  "
          + "plan_link  Inner Join component ON plan_link.element_id = component.component_id  "
          + "WHERE plan_link.plan_id =  ?";
  /**
   * UPDATE_PLAN : <b>update plan</b>
   */
  public static final String UPDATE_PLAN =
      "UPDATE plan SET plan_name= ?,plan_home_view_id= ? WHERE plan_id = ?";
  /**
   * SELECT_PLANS : <b>select all plan</b>
   */
  public static final String SELECT_PLANS = "SELECT * FROM plan ORDER BY plan_name ASC";
  /**
   * DELETE_PLAN_VIEW_RELATION : <b>delete views related to a plan</b>
   */
  public static final String DELETE_PLAN_VIEW_RELATION = "DELETE FROM plan_view_relation WHERE plan_id =?";
  /**
   * DELETE_PLAN_VIEW_RELATION_VIEW : <b>delete a view related to a plan</b>
   */
  public static final String DELETE_PLAN_VIEW_RELATION_VIEW =
      "DELETE  FROM plan_view_relation WHERE plan_id=?  AND view_id =?";
  /**
   * DELETE_PLAN_LINK : <b>delete all links related to plan</b>
   */
  public static final String DELETE_PLAN_LINK = "DELETE FROM plan_link WHERE plan_id =?";
  /**
   * DELETE_PLAN : <b>delete a plan</b>
   */
  public static final String DELETE_PLAN = "DELETE  FROM plan WHERE plan_id =?";
  /**
   * DELETE_PLAN_LINK_VIEW : <b>delete all links of a plan related to a view</b>
   */
  public static final String DELETE_PLAN_LINK_VIEW = "DELETE  FROM plan_link WHERE plan_id=? AND view_id =?";
  /**
   * SELECT_PLAN_DEVICE_RELATION : <b>select devices displaying a plan</b>
   */
  public static final String SELECT_PLAN_DEVICE_RELATION =
      "SELECT display.display_device_uuid "
          + "FROM display Inner Join display_plan_relation ON display_plan_relation.display_id = display.display_id"
          + " WHERE display_plan_relation.plan_id = ?";

  /**
   * SQL queries for user
   */
  /**
   * DELETE_USER : <b>delete a user</b>
   */
  public static final String DELETE_USER = "DELETE  FROM user WHERE user_id =?";
  /**
   * INSERT_USER : <b>insert a user</b>
   */
  public static final String INSERT_USER =
      "INSERT INTO user (first_name,last_name,login,password,is_admin,group_group_id) "
          + "VALUES(?,?,?,?,?,?)";
  /**
   * UPDATE_USER : <b>update a user</b>
   */
  public static final String UPDATE_USER =
      "UPDATE user SET first_name =?, last_name =?, login =?, password =?, is_admin =?"
          + ", group_group_id =? WHERE user_id =?";
  /**
   * UPDATE_USER2 : <b>update a user without changing the password</b>
   */
  public static final String UPDATE_USER2 =
      "UPDATE user SET first_name=?,  last_name=?,  login=?,  is_admin=?,  group_group_id=? WHERE user_id=?";

  /**
   * SELECT_VALID_USER : <b>select valid user</b>
   */
  public static final String SELECT_VALID_USER =
      "SELECT * FROM `user` Left Join `group` ON `user`.group_group_id = `group`.group_id "
          + " WHERE login =? AND password =?";

  /**
   * SELECT_USERS_GROUP : <b>select all users with their group</b>
   */
  public static final String SELECT_USERS_GROUP =
      "SELECT * FROM `user` Left Join `group` ON `user`.group_group_id = `group`.group_id ORDER BY last_name ASC";

  /**
   * SQL queries for wall
   */
  /**
   * DELETE_WALL : <b>delete a wall</b>
   */
  public static final String DELETE_WALL = "DELETE FROM wall WHERE wall_uuid  = ?";
  /**
   * DELETE_DISPLAY_VIEW_WALL : <b>delete view related to a wall</b>
   */
  public static final String DELETE_DISPLAY_VIEW_WALL = "DELETE display_view_relation.* FROM display_view_relation "
      + "WHERE wall_uuid = ?";
  /**
   * INSERT_DISPLAY_VIEW_WALL : <b>insert view related to Wall</b>
   */
  public static final String INSERT_DISPLAY_VIEW_WALL =
      "INSERT INTO display_view_relation (display_display_id,view_view_id,view_zoneToShow,wall_uuid) "
          + "VALUES(?,?,?,?)";

  /**
   * SQL queries for virtual host
   */
  /**
   * SELECT_VIRTUAL_HOSTS : <b>select virtual hosts</b>
   */
  public static final String SELECT_VIRTUAL_HOSTS = "SELECT * FROM virtualHost ORDER BY  virtualHost_name ASC";
  /**
   * SELECT_VIRTUAL_HOSTS_2 : <b>select id and name of virtual hosts</b>
   */
  public static final String SELECT_VIRTUAL_HOSTS_2 =
      "SELECT virtualHost_id,virtualHost_name FROM virtualHost ORDER BY  virtualHost_name ASC";

  /**
   * SELECT_VIEW_VIRTUAL_HOST : <b>select all virtual host related to view</b>
   */
  public static final String SELECT_VIEW_VIRTUAL_HOST = "SELECT * FROM virtualHost WHERE virtualHost_view_id =?";
  /**
   * UPDATE_VIRTUAL_HOST_NAME : <b>update virtual host name</b>
   */
  public static final String UPDATE_VIRTUAL_HOST_NAME = "UPDATE virtualHost SET virtualHost_name =? WHERE virtualHost_id =?";
  /**
   * UPDATE_VIRTUAL_HOST : <b>update name and definition of virtual host</b>
   */
  public static final String UPDATE_VIRTUAL_HOST = "UPDATE virtualHost SET  virtualHost_definition =?  "
      + ",virtualHost_name =?  WHERE virtualHost_id =?";
  /**
   * INSERT_VIRTUAL_HOST : <b>insert a virtual host</b>
   */
  public static final String INSERT_VIRTUAL_HOST = "INSERT INTO virtualHost (virtualHost_name,virtualHost_definition) "
      + " VALUES (?,?)";
  /**
   * INSERT_VIEW_VIRTUAL_HOST : <b>insert a virtual host related to a view</b>
   */
  public static final String INSERT_VIEW_VIRTUAL_HOST =
      "INSERT INTO virtualHost  (virtualHost_name,virtualHost_definition,virtualHost_view_id)  VALUES (?,?,?)";

  /**
   * DELETE_VIRTUAL_HOST : <b>delete a virtual host</b>
   */
  public static final String DELETE_VIRTUAL_HOST = "DELETE FROM  virtualHost WHERE virtualHost_id = ?";

  /**
   * DELETE_VIRTUAL_HOST_COMPONENT : <b>delete all component related to a virtual host</b>
   */
  public static final String DELETE_VIRTUAL_HOST_COMPONENT = " DELETE FROM component  WHERE component_external_id = ?  "
      + "AND (component_type = 'nlaVirtualHost' OR component_type = 'rectVirtualHost')";

  /**
   * DELETE_VIRTUAL_HOST_VIEW_RELATION : <b>delete all view related to a virtual host</b>
   */
  public static final String DELETE_VIRTUAL_HOST_VIEW_RELATION = "DELETE FROM view_virtualHost_relation "
      + " WHERE virtualHost_id = ?";

  /**
   * SQL queries for topology
   */

  /**
   * INSERT_TOPOLOGY : <b>insert a topology</b>
   */
  public static final String INSERT_TOPOLOGY =
      "INSERT INTO topology (topology_controller,topology_action,topology_description) VALUES(?,?,?)";
  /**
   * SELECT_TOPOLOGY : <b>select all topology</b>
   */
  public static final String SELECT_TOPOLOGY = "SELECT * FROM topology ORDER BY topology_controller ASC";
  /**
   * SELECT_TOPOLOGY_GROUP : <b>select topology related to group</b>
   */
  public static final String SELECT_TOPOLOGY_GROUP =
      "SELECT * FROM group_topology_relation Inner Join topology ON group_topology_relation.topology_topology_id = "
          + "topology.topology_id WHERE group_topology_relation.group_group_id = ?  ORDER BY  topology_controller ASC";

  /**
   * SQL queries for device group
   */
  /**
   * INSERT_DEVICE_GROUP : <b>insert device group</b>
   */
  public static final String INSERT_DEVICE_GROUP = "INSERT INTO device_group (device_group_name) VALUES(?)";
  /**
   * SELECT_DEVICE_GROUP : <b>SELECT all device group</b>
   */
  public static final String SELECT_DEVICE_GROUP = "SELECT * FROM device_group ORDER BY device_group_name ASC";
  /**
   * DELETE_DEVICE_GROUP : <b>delete device group</b>
   */
  public static final String DELETE_DEVICE_GROUP = "DELETE FROM device_group WHERE device_group_id = ?";
  /**
   * UPDATE_DEVICE_GROUP : <b>update a device group</b>
   */
  public static final String UPDATE_DEVICE_GROUP = "UPDATE device_group SET  device_group_name =? "
      + "WHERE device_group_id  =?";
  /**
   * INSERT_DEVICE_DEVICE_GROUP_RELATION : <b>insert a relation between device and device group</b>
   */
  public static final String INSERT_DEVICE_DEVICE_GROUP_RELATION =
      "INSERT INTO device_device_group_relation(device_uuid , device_group_id) VALUES (?,?)";
  /**
   * DELETE_RELATION_DEVICE_DEVICE_GROUP : <b>Delete relations between devices and a device group </b>
   */
  public static final String DELETE_RELATION_DEVICE_DEVICE_GROUP =
      "DELETE FROM device_device_group_relation WHERE device_group_id = ?";
  /**
   * SELECT_DEVICE_GROUP_RELATION : <b>SELECT all relation between device and device group</b>
   */
  public static final String SELECT_DEVICE_GROUP_RELATION = "SELECT * FROM device_device_group_relation";

  /**
   * SQL queries for view group
   */
  /**
   * INSERT_VIEW_GROUP : <b>insert a view group</b>
   */
  public static final String INSERT_VIEW_GROUP = "INSERT INTO view_group (view_group_name) VALUES(?)";
  /**
   * SELECT_VIEW_GROUP : <b>select all view group</b>
   */
  public static final String SELECT_VIEW_GROUP = "SELECT * FROM view_group ORDER BY view_group_name ASC";
  /**
   * DELETE_VIEW_GROUP : <b>delete a view group</b>
   */
  public static final String DELETE_VIEW_GROUP = "DELETE FROM view_group WHERE view_group_id = ?";
  /**
   * UPDATE_VIEW_GROUP : <b>update view group</b>
   */
  public static final String UPDATE_VIEW_GROUP = "UPDATE view_group SET  view_group_name =? "
      + "WHERE view_group_id  =?";
  /**
   * INSERT_VIEW_VIEW_GROUP_RELATION : <b>insert a relation between view and view group</b>
   */
  public static final String INSERT_VIEW_VIEW_GROUP_RELATION =
      "INSERT INTO view_view_group_relation(view_id , view_group_id) VALUES (?,?)";
  /**
   * DELETE_RELATION_VIEW_VIEW_GROUP : <b>delete relations between views and a view group</b>
   */
  public static final String DELETE_RELATION_VIEW_VIEW_GROUP =
      "DELETE FROM view_view_group_relation WHERE view_group_id = ?";
  /**
   * SELECT_VIEW_GROUP_RELATION : <b>select all relation between view and view group</b>
   */
  public static final String SELECT_VIEW_GROUP_RELATION = "SELECT * FROM view_view_group_relation";


  /**
   * RELATION_GROUP_VIRTUALHOST : <b>RELATION_GROUP_VIRTUALHOST</b>
   */
  public static final String RELATION_GROUP_VIRTUALHOST = "RELATION_GROUP_VIRTUALHOST";

  /**
   * RELATION_GROUPE_TOPOLOGY : <b>RELATION_GROUPE_TOPOLOGY</b>
   */
  public static final String RELATION_GROUPE_TOPOLOGY = "RELATION_GROUPE_TOPOLOGY";

  /**
   * RELATION_GROUPE_WIDGET : <b>RELATION_GROUPE_WIDGET</b>
   */
  public static final String RELATION_GROUPE_WIDGET = "RELATION_GROUPE_WIDGET";

  /**
   * RELATION_GROUP_VIEW : <b>RELATION_GROUP_VIEW </b>
   */
  public static final String RELATION_GROUP_VIEW = "RELATION_GROUP_VIEW";

  /**
   * RELATION_GROUP_DEVICE : <b>RELATION_GROUP_DEVICE</b>
   */
  public static final String RELATION_GROUP_DEVICE = "RELATION_GROUP_DEVICE";

  /**
   * RELATION_GROUP_PLAN : <b>RELATION_GROUP_PLAN</b>
   */
  public static final String RELATION_GROUP_PLAN = "RELATION_GROUP_PLAN";

  /**
   * RELATION_GROUP_VIEW_GROUP : <b>RELATION_GROUP_VIEW_GROUP</b>
   */
  public static final String RELATION_GROUP_VIEW_GROUP = "RELATION_GROUP_VIEW_GROUP";

  /**
   * RELATION_GROUP_DEVICE_GROUP : <b>RELATION_GROUP_DEVICE_GROUP</b>
   */
  public static final String RELATION_GROUP_DEVICE_GROUP = "RELATION_GROUP_DEVICE_GROUP";

  /**
   * RELATION_GROUPE_OBJECT : <b>RELATION_GROUPE_OBJECT</b>
   */
  public static final String RELATION_GROUPE_OBJECT = "RELATION_GROUPE_OBJECT";

}
