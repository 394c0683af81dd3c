/*
 * Base model for PLAYER components: position, size, alignment, font, colour and text fields, each
 * tagged with an @SQL column name and, for most, an @NDS key. serialize and deserialize move the
 * @NDS-tagged fields of the whole class hierarchy to and from a flat text record by reflection.
 * Each record starts with SOT, then holds name=value blocks separated by the three characters
 * `";"`, and ends with EOT. Subclasses supply setOptions to read their own settings from an XML
 * options element.
 */
package fr.pelsator.nds.lib.player.models;

import fr.pelsator.nds.lib.annotations.NDS;
import fr.pelsator.nds.lib.annotations.SQL;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.Hashtable;

import org.jdom2.Element;

/**
 * Represent component data, parsed and deserialized for PLAYER.
 */
public abstract class AbstractComponentModel extends NdsModel {
	public static final long COMPONENT_MAX_UPDATE_AGE = 60000; // 60s
	
	public boolean associated = true;
	
	/**
	 * Defaults to -1 until a view id is assigned; travels under the NDS key CONFID and has no SQL
	 * column.
	 */
	@NDS(name = "CONFID") 
	public int viewId = -1; // id of the view this componentView belongs to.

	/**
	 * component id
	 */
	@SQL(name = "component_id")
	@NDS(name = "ID")
	public int id;
	/**
	 * Shares the SQL column of id but has its own NDS key RECTID, so the two can differ in a
	 * serialized record.
	 */
	@SQL(name = "component_id")
	@NDS(name = "RECTID")
	public int rectId;
	/**
	 * component xml data
	 */
	@SQL(name = "component_data_uid")
	@NDS(name = "IDxml")
	public String supElementUuid;

	@SQL(name = "component_font")
	public String font;
	@SQL(name = "component_font_size")
	public int fontSize;
	
	@SQL(name = "component_font_style")
	public String fontStyle;
	@SQL(name = "component_isOpaque")
	@NDS(name = "OPAQUE")
	public boolean opaque;
	/**
	 * Same SQL column as opaque, different NDS key, so a record can hold both the current and the
	 * original opacity.
	 */
	@SQL(name = "component_isOpaque")
	@NDS(name = "_ORIGINALYOPAQUE")
	public boolean originalyOpaque;

	@SQL(name = "component_text")
	@NDS(name = "_ORIGINALTEXT")
	public String originaltext;
	@SQL(name = "component_icon")
	@NDS(name = "_ORIGINALICON")
	public String originalicon;
	@SQL(name = "component_x")
	@NDS(name = "X")
	public int x;
	@SQL(name = "component_y")
	@NDS(name = "Y")
	public int y;
	@SQL(name = "component_width")
	@NDS(name = "WIDTH")
	public int width;
	@SQL(name = "component_height")
	@NDS(name = "HEIGHT")
	public int height;
	@SQL(name = "component_HAlignement")
	@NDS(name = "HALIGNEMENT")
	public int halignement;
	@SQL(name = "component_HTextPosition")
	@NDS(name = "HTEXTPOSITION")
	public int htextposition;
	@SQL(name = "component_VAlignement")
	@NDS(name = "VALIGNEMENT")
	public int valignement;
	@SQL(name = "component_VTextPosition")
	@NDS(name = "VTEXTPOSITION")
	public int vtextposition;
	@SQL(name = "component_defil")
	@NDS(name = "DEFIL")
	public boolean defil;
	@SQL(name = "component_layer")
	@NDS(name = "LAYER")
	public int layer;
	
	@SQL(name = "component_background")
	@NDS(name = "BACKGROUND1")
	public String background;
	@SQL(name = "component_foreground")
	@NDS(name = "FOREGROUND1")
	public String foreground;
	/**
	 * background2 and foreground2 reuse the SQL columns of background and foreground but have
	 * their own NDS keys.
	 */
	@SQL(name = "component_background")
	@NDS(name = "BACKGROUND2")
	public String background2;
	@SQL(name = "component_foreground")
	@NDS(name = "FOREGROUND2")
	public String foreground2;
	
	/** Last timestamp of component update received by PLAYER */
	public long lastComponentUpdate = 0;
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getSupElementUuid() {
		return supElementUuid;
	}

	public void setSupElementUuid(String supElementUuid) {
		this.supElementUuid = supElementUuid;
	}

	public String getFont() {
		return font;
	}

	public void setFont(String font) {
		this.font = font;
	}

	public boolean isOpaque() {
		return opaque;
	}

	public void setOpaque(boolean opaque) {
		this.opaque = opaque;
	}

	public String getOriginaltext() {
		return originaltext;
	}

	public void setOriginaltext(String originaltext) {
		this.originaltext = originaltext;
	}

	public String getOriginalicon() {
		return originalicon;
	}

	public void setOriginalicon(String originalicon) {
		this.originalicon = originalicon;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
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

	public boolean isDefil() {
		return defil;
	}

	public void setDefil(boolean defil) {
		this.defil = defil;
	}

	public int getLayer() {
		return layer;
	}

	public void setLayer(int layer) {
		this.layer = layer;
	}
	
	/** From data model */
	public abstract void setOptions(final Element options);

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getHalignement() {
		return halignement;
	}

	public void setHalignement(int halignement) {
		this.halignement = halignement;
	}

	public int getHtextposition() {
		return htextposition;
	}

	public void setHtextposition(int htextposition) {
		this.htextposition = htextposition;
	}

	public int getValignement() {
		return valignement;
	}

	public void setValignement(int valignement) {
		this.valignement = valignement;
	}

	public int getVtextposition() {
		return vtextposition;
	}

	public void setVtextposition(int vtextposition) {
		this.vtextposition = vtextposition;
	}

	public long getLastComponentUpdate() {
		return lastComponentUpdate;
	}

	public void setLastComponentUpdate(long lastComponentUpdate) {
		this.lastComponentUpdate = lastComponentUpdate;
	}

	public boolean isAssociated() {
		return associated;
	}

	public void setAssociated(boolean associated) {
		this.associated = associated;
	}

	public String getBackground() {
		return background;
	}

	public void setBackground(String background) {
		this.background = background;
	}

	public String getForeground() {
		return foreground;
	}

	public void setForeground(String foreground) {
		this.foreground = foreground;
	}

	public int getFontSize() {
		return fontSize;
	}

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	public String getFontStyle() {
		return fontStyle;
	}

	public void setFontStyle(String fontStyle) {
		this.fontStyle = fontStyle;
	}

	public int getRectId() {
		return rectId;
	}

	public void setRectId(int rectId) {
		this.rectId = rectId;
	}

	public String getBackground2() {
		return background2;
	}

	public void setBackground2(String background2) {
		this.background2 = background2;
	}

	public String getForeground2() {
		return foreground2;
	}

	public void setForeground2(String foreground2) {
		this.foreground2 = foreground2;
	}

	public boolean isOriginalyOpaque() {
		return originalyOpaque;
	}

	public void setOriginalyOpaque(boolean originalyOpaque) {
		this.originalyOpaque = originalyOpaque;
	}

	/** Serialize every NDS-annotated field of the component to a String */
	public String serialize() {
		// Worked example: a component with id 3 and x 10 gives SOT";"...ID=3";"...X=10";"...EOT. A
		// null field goes through StringBuffer.append(Object) and is written as the text "null",
		// which deserialize reads back as that four-letter string for a String field.
		final StringBuffer sb = new StringBuffer();
		sb.append("SOT").append("\";\"");
		
		// The loop visits the concrete class first, then each superclass up to Object, whose
		// superclass is null and ends the loop. Subclass fields therefore come before inherited
		// ones in the record.
		for(Class<?> type = this.getClass(); type != null; type = type.getSuperclass()) {
			for (final Field f : type.getDeclaredFields()) {
				if (f.getAnnotationsByType(NDS.class).length > 0) {
					// Only the first @NDS annotation on a field supplies its key.
					final Annotation annotation = f.getAnnotationsByType(NDS.class)[0];
					try {
						sb.append(((NDS)annotation).name()).append("=").append(f.get(this)).append("\";\"");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		sb.append("EOT");
		
		return sb.toString();
	}

	public void deserialize(String pdu) {
		final Hashtable<String, String> h = new Hashtable<String, String>();
	    // Splitting on the same separator as serialize gives blocks such as "SOT", "ID=3" and
	    // "EOT". The framing blocks have no '=' and are dropped below.
	    final String[] table = pdu.split("\";\"");
	    for(final String block : table) {
	    	// The limit of 2 keeps any later '=' in the value: "TEXT=a=b" gives key TEXT and value
	    	// "a=b".
	    	final String[] property = block.split("=", 2);
	    	if (property.length == 2) {
	    		h.put(property[0], property[1]);
	    	}
	    }
	    
		for (Class<?> type = this.getClass(); type != null; type = type.getSuperclass()) {
			for(final Field f : type.getDeclaredFields()) {
				if (f.getAnnotationsByType(NDS.class).length > 0) {
					final Annotation annotation = f.getAnnotationsByType(NDS.class)[0];
					try {
						// Dispatch is on the field's declared type name. For a key absent from the
						// record, h.get returns null: int and long parsing then throws, the
						// exception is printed and the field keeps its value. A boolean is set to
						// false, because Boolean.parseBoolean(null) is false. A String is set to
						// null.
						switch(f.getGenericType().getTypeName()) {
						case "int":
							f.set(this, Integer.parseInt(h.get(((NDS)annotation).name())));
							break;
						case "long":
							f.set(this, Long.parseLong(h.get(((NDS)annotation).name())));
							break;
						case "java.lang.Boolean":
						case "boolean":
							f.set(this, Boolean.parseBoolean(h.get(((NDS)annotation).name())));
							break;
						case "java.lang.String":
							f.set(this, h.get(((NDS)annotation).name()));
							break;
						// Any other field type, for example float or a date, is reported on stderr
						// and left untouched.
						default:
							System.err.println("Not managed type " + f.getGenericType().getTypeName());
							break;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}				
				}
			}
		}
	}
}
