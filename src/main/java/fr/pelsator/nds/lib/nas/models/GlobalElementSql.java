/*
 * Defines the string names that @MyAnnotation attaches to model fields, grouped by prefix into
 * area settings, model links, component properties, graph settings and link geometry. Each is a
 * static final String set from a literal, so it is a compile-time constant: that is what lets it
 * appear as an annotation value. The compiler copies the text into each class that uses it, so a
 * changed value takes effect there only after that class is recompiled.
 */
package fr.pelsator.nds.lib.nas.models;

/**
 * Only constants live here; the class has no methods and gets the default public constructor.
 */
public class GlobalElementSql {
	
	
	
	/**
	 * The AREA_ constants down to AREA_COMPONENT_ISLOCK have values starting with zone_, so the
	 * identifier and its text differ, as AREA_ID holding zone_id shows.
	 */
	public final static String AREA_ID = "zone_id";
	public final static String AREA_TYPE = "zone_type";
	public final static String AREA_TYPE_CONF = "zone_type_conf";
	public final static String AREA_HEIGHT = "zone_height";
	public final static String AREA_WITDH = "zone_width";
	public final static String AREA_ZONEX = "zone_x";
	public final static String AREA_ZONEY = "zone_y";
	
	/**
	 * Names and values use different words here: COMPONENT in the identifier, rect in the text;
	 * for example, AREA_NB_COMPONENT holds zone_nb_rect, so search by value when tracing one.
	 */
	public final static String AREA_NB_COMPONENT = "zone_nb_rect";
	public final static String AREA_NB_COMPONENT_HEIGHT = "zone_nbrect_height";
	public final static String AREA_NB_COMPONENT_WITDH = "zone_nbrect_width";
	
	public final static String AREA_COMPONENT_HEIGHT = "zone_rect_height";
	public final static String AREA_COMPONENT_WITDH = "zone_rect_width";
	public final static String AREA_COMPONENT_WITDH_SPACE = "zone_rect_width_space";
	public final static String AREA_COMPONENT_HEIGHT_SPACE = "zone_rect_height_space";
	public final static String AREA_COMPONENT_RATIO_HW = "zone_rect_ratio_hl";
	
	public final static String AREA_COMPONENT_FONT = "zone_font";
	public final static String AREA_COMPONENT_FONT_SIZE = "zone_font_size";
	public final static String AREA_COMPONENT_FONT_STYLE = "zone_font_style";
	public final static String AREA_COMPONENT_FONT_ICON = "zone_icon";
	public final static String AREA_COMPONENT_FONT_ISOPAQUE = "zone_isOpaque";
	/**
	 * zone_layer is the name both link model classes put on their m_iLayer field.
	 */
	public final static String AREA_COMPONENT_FONT_LAYER = "zone_layer";
	public final static String AREA_COMPONENT_ISLOCK = "zone_isLock";
	
	/**
	 * Mixed prefixes in this group: the first three values start with zone_, the next two with
	 * component_model_, then graph_model_ and link_model_.
	 */
	public final static String AREA_MODEL_AREA_ID="zone_model_zone_id";
	public final static String AREA_MODEL_VIEW_ID="zone_model_view_id";
	public final static String AREA_MODEL_AREA_EXTENDED_CONFIGURATION="zone_extended_configuration";
	public final static String AREA_MODEL_COMPONENT_ID = "component_model_component_id";
	public final static String AREA_MODEL_COMPONENT_AREA_ID = "component_model_zone_id";
	public final static String AREA_MODEL_GRAPH_ID = "graph_model_graph_id";
	public final static String AREA_MODEL_LINK_ID = "link_model_link_id";
	
	/**
	 * Every component value starts with component_; a few keep mixed case, such as
	 * component_HAlignement and component_isOpaque, and String.equals tells that case apart.
	 */
	public final static String COMPONENT_ID = "component_id";
	public final static String COMPONENT_TEXT = "component_text";
    public final static String COMPONENT_TYPE = "component_type";
	public final static String COMPONENT_FONT = "component_font";
	public final static String COMPONENT_FONT_SIZE = "component_font_size";
	public final static String COMPONENT_FONT_STYLE = "component_font_style";
	public final static String COMPONENT_COMPONENT_NUM = "component_component_num";
	public final static String COMPONENT_EXTERNAL_ID = "component_external_id";
	public final static String COMPONENT_ICON = "component_icon";
	public final static String COMPONENT_X = "component_x";
	public final static String COMPONENT_Y = "component_y";
	public final static String COMPONENT_WIDTH = "component_width";
	public final static String COMPONENT_HEIGHT = "component_height";
	public final static String COMPONENT_HALIGNEMENT = "component_HAlignement";
	public final static String COMPONENT_HTEXTPOSITION = "component_HTextPosition";
	public final static String COMPONENT_VALIGNEMENT = "component_VAlignement";
	public final static String COMPONENT_VTEXTPOSITION = "component_VTextPosition";
	public final static String COMPONENT_ISOPAQUE = "component_isOpaque";
	public final static String COMPONENT_AREA_ID = "component_zone_id";
	public final static String COMPONENT_LAYER = "component_layer";
	public final static String COMPONENT_BG = "component_background";
	public final static String COMPONENT_FG = "component_foreground";
	public final static String COMPONENT_XML_EXTENAL_ID = "component_xml_external_id";
	public final static String COMPONENT_VIEW_ID = "component_view_id";
	/**
	 * Holds component_data_uid, the name the link models put on m_sObjectInterface1.
	 */
	public final static String COMPONENT_DATA_UUID = "component_data_uid";
	public final static String COMPONENT_DEFIL = "component_defil";
	
	public final static String GRAPH_DURATION = "graph_duration";
	public final static String GRAPH_TYPE = "graph_type";
	
	/**
	 * Numbered 1 and 2 to match m_iPercentage1/2 and m_iStrokeSize1/2 in the link models.
	 */
	public final static String LINK_PERCENTAGE1= "link_percentage1";
	public final static String LINK_PERCENTAGE2= "link_percentage2";
	public final static String LINK_STROKE_SIZE1= "link_strokesize1";
	public final static String LINK_STROKE_SIZE2= "link_strokesize2";
	
	/**
	 * Three points: in the link models, X1/Y1 tag the origin, X2/Y2 the destination and X3/Y3 the
	 * center, though these identifiers start with AREA_ and their values with link_.
	 */
	public final static String AREA_LINK_X1 = "link_x1";
	public final static String AREA_LINK_Y1 = "link_y1";
	public final static String AREA_LINK_X2 = "link_x2";
	public final static String AREA_LINK_Y2 = "link_y2";
	public final static String AREA_LINK_X3 = "link_x3";
	public final static String AREA_LINK_Y3 = "link_y3";

}
