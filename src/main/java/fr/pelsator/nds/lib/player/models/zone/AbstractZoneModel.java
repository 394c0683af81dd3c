package fr.pelsator.nds.lib.player.models.zone;

import fr.pelsator.nds.lib.annotations.SQL;

import java.io.StringReader;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.sql.ResultSet;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Zone of a view (row of the zone table), filled by processWithAnnotation from its @SQL columns.
 * The zone's own options are the XML held in zone_extended_configuration.
 */
public abstract class AbstractZoneModel {
	protected static final Logger _log = LoggerFactory.getLogger(AbstractZoneModel.class);

	@SQL(name = "zone_id")
	protected String id;
	@SQL(name = "zone_x")
	protected int x;
	@SQL(name = "zone_y")
	protected int y;
	@SQL(name = "zone_width")
	protected int width;
	@SQL(name = "zone_height")
	protected int height;
	@SQL(name = "zone_font")
	protected String font;
	@SQL(name = "zone_font_style")
	protected String fontStyle;
	@SQL(name = "zone_font_size")
	protected int fontSize;
	@SQL(name = "zone_isOpaque")
	protected boolean opaque;
	@SQL(name = "zone_layer")
	protected int layer;
	@SQL(name = "zone_nb_rect")
	protected int nb_rect;
	@SQL(name = "zone_rect_width_space")
	protected int rect_width_space;
	@SQL(name = "zone_rect_height_space")
	protected int rect_height_space;
	@SQL(name = "zone_rect_ratio_hl")
	protected double rect_ratio_hl;
	@SQL(name = "zone_extended_configuration")
	protected String extendedConfiguration;

	/** Reads the zone's options from its extended configuration. */
	public abstract void processExtendedConfiguration();

	/**
	 * Fills the @SQL fields from the current row, then reads the extended configuration. A column
	 * missing from the row is logged and leaves its field unchanged.
	 */
	public void processWithAnnotation(ResultSet result) {
		for (Class<?> type = this.getClass(); type != null; type = type.getSuperclass()) {
			for (Field f : type.getDeclaredFields()) {
				if (f.getAnnotationsByType(SQL.class).length > 0) {
					Annotation a = f.getAnnotationsByType(SQL.class)[0];
					try {
						switch (f.getGenericType().getTypeName()) {
						case "int":
							f.set(this, result.getInt(((SQL) a).name()));
							break;
						case "double":
							f.set(this, result.getDouble(((SQL) a).name()));
							break;
						case "boolean":
							f.set(this, result.getBoolean(((SQL) a).name()));
							break;
						case "java.lang.String":
							f.set(this, result.getString(((SQL) a).name()));
							break;
						default:
							break;
						}
					} catch (Exception e) {
						_log.debug("Zone column {} : {}", ((SQL) a).name(), e.getMessage());
					}
				}
			}
		}
		processExtendedConfiguration();
	}

	/**
	 * Root of the extended configuration XML, or null when there is none or it does not parse.
	 */
	public Element getExtendedConfigurationElement() {
		if (extendedConfiguration == null || extendedConfiguration.isEmpty() || extendedConfiguration.equals("null"))
			return null;
		try {
			return new SAXBuilder().build(new StringReader(extendedConfiguration)).getRootElement();
		} catch (Exception e) {
			_log.error("Zone {} extended configuration", id, e);
			return null;
		}
	}

	public String getId() {
		return id;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getFont() {
		return font;
	}

	public String getFontStyle() {
		return fontStyle;
	}

	public int getFontSize() {
		return fontSize;
	}

	public boolean isOpaque() {
		return opaque;
	}

	public int getLayer() {
		return layer;
	}

	public int getNb_rect() {
		return nb_rect;
	}

	public int getRect_width_space() {
		return rect_width_space;
	}

	public void setRect_width_space(int rect_width_space) {
		this.rect_width_space = rect_width_space;
	}

	public int getRect_height_space() {
		return rect_height_space;
	}

	public void setRect_height_space(int rect_height_space) {
		this.rect_height_space = rect_height_space;
	}

	public double getRect_ratio_hl() {
		return rect_ratio_hl;
	}

	public void setRect_ratio_hl(double rect_ratio_hl) {
		this.rect_ratio_hl = rect_ratio_hl;
	}
}
