package fr.pelsator.nds.lib.nas.models;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Element Model table display_wall.
 */
public class DisplayViewRelation {

    /**
     * Nom de la colonne.
     * @see MyAnnotation
     */
    public static final String DISPLAY_DISPLAY_ID = "display_display_id";

    /**
     * Nom de la colonne.
     * @see MyAnnotation
     */
    public static final String VIEW_VIEW_ID = "view_view_id";

    /**
     * Nom de la colonne.
     * @see MyAnnotation
     */
    public static final String VIEW_ZONETOSHOW = "view_zoneToShow";

    /**
     * Nom de la colonne.
     * @see MyAnnotation
     */
    public static final String WALL_UUID = "wall_uuid";

    /**
     *  Identifiant de l'afficheur.
     */
    @MyAnnotation(name = DISPLAY_DISPLAY_ID)
    protected String displayId;

    /**
     *  Identifiant de la vue.
     */
    @MyAnnotation(name = VIEW_VIEW_ID)
    protected String ViewID;

    /**
     *  Zone a afficher.
     */
    @MyAnnotation(name = VIEW_ZONETOSHOW)
    protected String viewZoneToShow;

    /**
     *  Identifiant du wall.
     */
    @MyAnnotation(name = WALL_UUID)
    protected String wallUUID;

    /**
     * Lit DISPLAY_DISPLAY_ID de la BDD.
     *
     * @return DISPLAY_DISPLAY_ID
     */
    @JsonProperty(DISPLAY_DISPLAY_ID)
    public final String getDisplayId() {
        // This field has no initializer, so it is null until the setter runs. Unlike the program
        // models, this class does not extend ChangeModel.
        return displayId;
    }

    /**
     * Lit VIEW_VIEW_ID de la BDD.
     *
     * @return VIEW_VIEW_ID
     */
    @JsonProperty(VIEW_VIEW_ID)
    public final String getViewID() {
        // The JSON key comes from the column constant, so the serialized name does not depend on
        // the capitalised field name ViewID.
        return ViewID;
    }

    /**
     * Lit VIEW_ZONETOSHOW de la BDD.
     *
     * @return viewZoneToShow
     */
    @JsonProperty(VIEW_ZONETOSHOW)
    public final String getViewZoneToShow() {
        // Null until set, because no default zone is supplied.
        return viewZoneToShow;
    }
    /**
     * Lit WALL ID
     *
     * @return WALL ID
     */
    @JsonProperty(WALL_UUID)
    public final String getWallUUID() {
        // The JSON key is the column name "wall_uuid", not the field name wallUUID.
        return wallUUID;
    }

    /**
     * Definit DISPLAY_DISPLAY_ID pour l'integration a la BDD.
     * @param newDisplayId identifiant de l'afficheur
     */
    public final void setDisplayId(final String newDisplayId) {
        // Any value, including null, is stored without a check.
        this.displayId = newDisplayId;
    }

    /**
     * Definit VIEW_VIEW_ID pour l'integration a la BDD.
     * @param newViewID identifiant de la vue
     */
    public final void setViewID(final String newViewID) {
        this.ViewID = newViewID;
    }

    /**
     * Definit VIEW_ZONETOSHOW pour l'integration a la BDD.
     * @param newViewZoneToShow zone a afficher
     */
    public final void setViewZoneToShow(final String newViewZoneToShow) {
        this.viewZoneToShow = newViewZoneToShow;
    }

    /**
     * Definit WALL_UUID pour l'integration a la BDD.
     * @param newWallUUID identifiant du wall
     */
    public final void setWallUUID(final String newWallUUID) {
        this.wallUUID = newWallUUID;
    }
}
