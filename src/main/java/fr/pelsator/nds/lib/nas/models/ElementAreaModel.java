package fr.pelsator.nds.lib.nas.models;

/**
 * <code>ElementAreaModel</code> est la représentation d'une ligne de la table
 * <code>T_NDS_ZONE_ZON</code> de la BDD NDS.
 */
public final class ElementAreaModel extends ElementComponentModel {

    /**
     * NbLabel d'une zone.
     */
    public int m_iZoneNbRect = 1;
    /**
     * Nombre de rectangles enregistre en BDD.
     */
    public int m_iZoneNbRectBdd;
    /**
     * Hauteur des rectangles d'un label.
     */
    public int m_iZoneRectHeight;

    /**
     * Largeur des rectangles d'un label.
     */
    public int m_iZoneRectWidth;

    /**
     * Nombre de rectangles en largeur.
     */
    public int m_iZoneNbRectWidth;

    /**
     * Nombre de rectangles en hauteur.
     */
    public int m_iZoneNbRectHeight;

    /**
     * Distance entre 2 rectangles (largeur).
     */
    public int m_iZoneRectWidthSpace;
    /**
     * Distance entre 2 rectangles (hauteur).
     */
    public int m_iZoneRectHeightSpace;
    /**
     * Ratio des rectangles (largeur/hauteur).
     */
    public double m_dZoneRectRatio;

    /**
     * Type de configuration de la zone.
     */
    public int m_iZoneConfType;

    /**
     * Type de zone.
     */
    public String m_sGraphicAreaType;

    /**
     * verrouillage de zone.
     */
    public boolean m_bIsLockArea;

    /**
     * Configuration graphique de la zone.
     */
    public String m_sZoneExtendedConfiguration;

    /**
     * Durée du graphique
     */
    public int m_iGraphDuration;

    /**
     * Type de graphique.
     */
    public String m_sGraphType;

    /**
     * Lit le Nombre de rectangle par le cablage de la carte à la BDD.
     *
     * @return m_iZoneNbRectBdd
     */
    public int getM_iZoneNbRectBdd() {
        // Every field in this class is public, so it can be read and written directly, bypassing
        // these accessors. Unlike the inherited fields, none of them carries a MyAnnotation column
        // name. The stored rectangle count is kept apart from m_iZoneNbRect, and nothing here
        // copies one into the other, so the two can differ.
        return m_iZoneNbRectBdd;
    }

    /**
     * Définit le nombre de rectangle par le cablage de la carte à la BDD.
     *
     * @param iZoneNbRectBdd Nombre de rectangle par le cablage de la carte
     *                       à la BDD
     */
    public void setM_iZoneNbRectBdd(final int iZoneNbRectBdd) {
        // Any int is stored without a check.
        this.m_iZoneNbRectBdd = iZoneNbRectBdd;
    }

    /**
     * Definit le nombre de labels a afficher dans une zone.
     *
     * @param iZoneNbRect Le nombre de label éditable
     * dans la zone
     */
    public void setM_iZoneNbLabel(final int iZoneNbRect) {
        // This "label" setter writes m_iZoneNbRect. There is no separate label count field.
        this.m_iZoneNbRect = iZoneNbRect;
    }

    /**
     * Lit le nombre de labels a afficher dans une zone.
     *
     * @return m_iZoneNbRect
     */
    public int getM_iZoneNbLabel() {
        // Returns m_iZoneNbRect, which starts at 1 rather than 0, so a zone reports one label
        // until set otherwise.
        return m_iZoneNbRect;
    }

    /**
     * Definit la nouvelle hauteur de rectangle.
     *
     * @param iZoneRectHeight hauteur des rectangles
     */
    public void setM_iZoneRectHeight(final int iZoneRectHeight) {
        this.m_iZoneRectHeight = iZoneRectHeight;
    }

    /**
     * Lit la hauteur des rectangles.
     *
     * @return m_iZoneRectHeight
     */
    public int getM_iZoneRectHeight() {
        return m_iZoneRectHeight;
    }

    /**
     * Definit la nouvelle largeur des rectangles.
     *
     * @param iZoneRectWidth largeur des rectangles
     */
    public void setM_iZoneRectWidth(final int iZoneRectWidth) {
        this.m_iZoneRectWidth = iZoneRectWidth;
    }

    /**
     * Lit la largeur des rectangles.
     *
     * @return m_iZoneRectWidth
     */
    public int getM_iZoneRectWidth() {
        return m_iZoneRectWidth;
    }

    /**
     * Definit le nombre de rectangles en largeur.
     *
     * @param iZoneNbRectWidth Le nombre de rectangles
     *                         dans la largeur
     */
    public void setM_iZoneNbRectWidth(final int iZoneNbRectWidth) {
        this.m_iZoneNbRectWidth = iZoneNbRectWidth;
    }

    /**
     * Lit le nombre de rectangles en largeur.
     *
     * @return m_iZoneNbRectWidth
     */
    public int getM_iZoneNbRectWidth() {
        // If the rectangles form a grid of these counts, 4 across and 3 down gives 12. Nothing
        // here keeps m_iZoneNbRect equal to that product.
        return m_iZoneNbRectWidth;
    }

    /**
     * Definit le nombre de rectangles en hauteur.
     *
     * @param iZoneNbRectHeight Le nombre de rectangles
     *                          en hauteur
     */
    public void setM_iZoneNbRectHeight(final int iZoneNbRectHeight) {
        this.m_iZoneNbRectHeight = iZoneNbRectHeight;
    }

    /**
     * Lit le nombre de rectangles en hauteur.
     *
     * @return m_iZoneNbRectHeight
     */
    public int getM_iZoneNbRectHeight() {
        return m_iZoneNbRectHeight;
    }

    /**
     * Definit la distance entre 2 rectangles.
     *
     * @param iZoneRectWidthSpace La distance entre 2 rectangles
     */
    public void setM_iZoneRectWidthSpace(final int iZoneRectWidthSpace) {
        this.m_iZoneRectWidthSpace = iZoneRectWidthSpace;
    }

    /**
     * Lit la distance entre 2 rectangles.
     *
     * @return m_iZoneRectWidthSpace
     */
    public int getM_iZoneRectWidthSpace() {
        return m_iZoneRectWidthSpace;
    }

    /**
     * Definit la distance entre 2 rectangles en hauteur.
     *
     * @param iZoneRectHeightSpace La distance entre 2 rectangles en hauteur
     */
    public void setM_iZoneRectHeightSpace(final int iZoneRectHeightSpace) {
        this.m_iZoneRectHeightSpace = iZoneRectHeightSpace;
    }

    /**
     * Lit la distance entre 2 rectangles en hauteur
     *
     * @return m_iZoneRectHeightSpace
     */
    public int getM_iZoneRectHeightSpace() {
        return m_iZoneRectHeightSpace;
    }

    /**
     * Definit le ratio des rectangles (largeur/hauteur).
     *
     * @param dZoneRectRatio Ratio des rectangles
     */
    public void setM_dZoneRectRatio(final double dZoneRectRatio) {
        // The ratio is stored, not computed from m_iZoneRectWidth and m_iZoneRectHeight. A caller
        // that changes either size must keep the ratio in step itself; for example, 160 by 90
        // gives about 1.78.
        this.m_dZoneRectRatio = dZoneRectRatio;
    }

    /**
     * Lit le ratio des rectangles (largeur/hauteur).
     *
     * @return m_dZoneRectRatio
     */
    public double getM_dZoneRectRatio() {
        // Zero until set. Dividing by it before a value is assigned gives infinity or NaN in
        // double arithmetic rather than an exception.
        return m_dZoneRectRatio;
    }

    /**
     * Definit le type de configuration de la zone.
     *
     * @param iZoneConfType Type de configuration de la zone
     */
    public void setM_iZoneConfType(final int iZoneConfType) {
        this.m_iZoneConfType = iZoneConfType;
    }

    /**
     * Lit le type de configuration de la zone.
     *
     * @return m_iZoneConfType
     */
    public int getM_iZoneConfType() {
        return m_iZoneConfType;
    }

    /**
     * Définit la duree du graphique dans une zone.
     *
     * @param iGraphDuration duree du graphique
     */
    public void setM_iGraphDuration(final int iGraphDuration) {
        this.m_iGraphDuration = iGraphDuration;
    }

    /**
     * Lit la duree du graphique dans une zone.
     *
     * @return m_iGraphDuration
     */
    public int getM_iGraphDuration() {
        return m_iGraphDuration;
    }

    /**
     * Lit le type de graphique.
     *
     * @return m_sGraphType
     */
    public String getM_sGraphType() {
        return m_sGraphType;
    }

    /**
     * Définit le type de graphique.
     *
     * @param sGraphType Type de graphique
     */
    public void setM_sGraphType(final String sGraphType) {
        this.m_sGraphType = sGraphType;
    }

    /**
     * Lit le type de zone : graphique ou alarmes actives.
     *
     * @return m_sGraphicAreaType
     */
    public String getM_sGraphicAreaType() {
        // Null until set, because the field has no initializer.
        return m_sGraphicAreaType;
    }

    /**
     * Définit le type de zone : graphique ou alarmes actives.
     *
     * @param sGraphicAreaType Type de zone : graphique ou alarmes actives
     */
    public void setM_sGraphicAreaType(final String sGraphicAreaType) {
        this.m_sGraphicAreaType = sGraphicAreaType;
    }

    /**
     * @return the m_bIsLockArea
     */
    public boolean isM_IsLockArea() {
        // The getter name isM_IsLockArea does not follow the field or setter name, so code that
        // pairs accessors by name must use both names as they stand.
        return m_bIsLockArea;
    }

    /**
     * @param m_bIsLockArea the m_bIsLockArea to set
     */
    public void setM_bIsLockArea(boolean m_bIsLockArea) {
        this.m_bIsLockArea = m_bIsLockArea;
    }

    /**
     *
     * @return m_sZoneExtendedConfiguration
     */
    public String getM_sZoneExtendedConfiguration() {
        // Null until set. It is stored as an unparsed string, with no parsing done here.
        return m_sZoneExtendedConfiguration;
    }

    /**
     *
     * @param m_sZoneExtendedConfiguration configuration graphique de la zone
     */
    public void setM_sZoneExtendedConfiguration(String m_sZoneExtendedConfiguration) {
        this.m_sZoneExtendedConfiguration = m_sZoneExtendedConfiguration;
    }
}
