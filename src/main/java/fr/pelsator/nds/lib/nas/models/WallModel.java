/*
 * Holds one wall's settings: uuid, name, description, grid rows and columns, display height and
 * width, details interval, color id and a display XML string, each field bound by @MyAnnotation to
 * one of the string constants. It extends ChangeModel. Its accessors are final, and each reads or
 * writes one field.
 */
package fr.pelsator.nds.lib.nas.models;

public class WallModel extends ChangeModel {

    // Attributes name
    public static final String WALL_UUID = "wall_uuid";
    public static final String WALL_NAME = "wall_name";
    public static final String WALL_DESCRIPTION = "wall_description";
    public static final String WALL_COLUMNS ="wall_columns";
    public static final String WALL_ROWS = "wall_rows";
    public static final String WALL_DISPLAY_HEIGHT = "wall_display_height";
    public static final String WALL_DISPLAY_WIDTH = "wall_display_witdh";
    public static final String WALL_DETAILS_INTERVALL = "wall_detailsInterval";
    public static final String WALL_COLOR_ID = "wall_color_id";
    public static final String WALL_DISPLAY_XML = "wall_display_xml";

    // Attributes
    @MyAnnotation(name = WALL_UUID)
    protected String wallUuid;
    @MyAnnotation(name = WALL_NAME)
    protected String wallName;
    @MyAnnotation(name = WALL_DESCRIPTION)
    protected String wallDescription;
    /**
     * Rows and columns are separate ints that start at 0. Nothing here checks them, so a zero or
     * negative value is kept.
     */
    @MyAnnotation(name = WALL_ROWS)
    protected int wallRows;
    @MyAnnotation(name = WALL_COLUMNS)
    protected int wallColumns;
    /**
     * Display height and width also start at 0 and are stored as given.
     */
    @MyAnnotation(name = WALL_DISPLAY_HEIGHT)
    protected int wallDisplayHeight;
    @MyAnnotation(name = WALL_DISPLAY_WIDTH)
    protected int wallDisplayWitdh;
    /**
     * Details interval is an int with no unit stated here, and it reads 0 until set.
     */
    @MyAnnotation(name = WALL_DETAILS_INTERVALL)
    protected int wallDetailsInterval;
    /**
     * Starts at 0, unlike the colorId fields of ViewModel and ViewColorModel, which start at -1.
     */
    @MyAnnotation(name = WALL_COLOR_ID)
    protected int wallColorId;
    /**
     * Held as one string; this class neither parses nor checks the XML.
     */
    @MyAnnotation(name= WALL_DISPLAY_XML)
    protected String wallDisplayXml;

    public final String getWallUuid() {
        return wallUuid;
    }

    public final String getWallName() {
        return wallName;
    }

    public final String getWallDescription() {
        return wallDescription;
    }

    public final int getWallRows() {
        return wallRows;
    }

    public final int getWallColumns() {
        return wallColumns;
    }

    public final int getWallDisplayHeight() {
        return wallDisplayHeight;
    }

    public final int getWallDisplayWitdh() {
        return wallDisplayWitdh;
    }

    public final int getWallDetailsInterval() {
        return wallDetailsInterval;
    }

    public final int getWallColorId() {
        return wallColorId;
    }

    public final String getWallDisplayXml() {
        return wallDisplayXml;
    }

    /**
     * The setters replace their field with no check, so a null passed to a string setter is kept.
     */
    public final void setWallUuid(String wallUuid) {
        this.wallUuid = wallUuid;
    }

    public final void setWallName(String wallName) {
        this.wallName = wallName;
    }

    public final void setWallDescription(String wallDescription) {
        this.wallDescription = wallDescription;
    }

    public final void setWallRows(int wallRows) {
        this.wallRows = wallRows;
    }

    public final void setWallColumns(int wallColumns) {
        this.wallColumns = wallColumns;
    }

    public final void setWallDisplayHeight(int wallDisplayHeight) {
        this.wallDisplayHeight = wallDisplayHeight;
    }

    public final void setWallDisplayWitdh(int wallDisplayWitdh) {
        this.wallDisplayWitdh = wallDisplayWitdh;
    }

    public final void setWallDetailsInterval(int wallDetailsInterval) {
        this.wallDetailsInterval = wallDetailsInterval;
    }

    public final void setWallColorId(int wallColorId) {
        this.wallColorId = wallColorId;
    }

    public final void setWallDisplayXml(String wallDisplayXml) {
        this.wallDisplayXml = wallDisplayXml;
    }

}
