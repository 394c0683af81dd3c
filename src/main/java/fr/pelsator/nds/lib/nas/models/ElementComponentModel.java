package fr.pelsator.nds.lib.nas.models;

/**
 * <code>ElementComponentModel</code> est la représentation d'une ligne de la
 * table <code>T_NDS_COMPONENT_CPT</code> de la BDD NDS.
 */
public class ElementComponentModel {

    /**
     * Identifiant de la zone.
     */
    @MyAnnotation(name = "component_zone_id")
    protected int m_iGraphicAreaId = -1;

    /**
     * Identifiant du composant.
     */
    @MyAnnotation(name = "component_id")
    protected int m_iGraphicElementId = -1;

    /**
     * Numero du composant.
     */
    @MyAnnotation(name = "component_component_num")
    protected int m_iElementNum;

    /**
     * Identifiant de donnees de composant.
     */
    @MyAnnotation(name = "component_data_uid")
    protected String m_sDataUid = "";

    /**
     * Type du composant.
     */
    @MyAnnotation(name = "component_type")
    protected String m_sGraphicElementType;

    /**
     * L'abscisse du labels.
     */
    @MyAnnotation(name = "component_x")
    protected int m_iXOrigine = -1;

    /**
     * L'ordonnee du labels.
     */
    @MyAnnotation(name = "component_y")
    protected int m_iYOrigine = -1;

    /**
     * Largeur du composant.
     */
    @MyAnnotation(name = "component_width")
    protected int m_iWitdh = -1;

    /**
     * Hauteur du composant.
     */
    @MyAnnotation(name = "component_height")
    protected int m_iHeight = -1;

    /**
     * Couche du labels (Z index).
     */
    @MyAnnotation(name = "component_layer")
    protected int m_iLayer;

    /**
     * Police d'ecriture.
     */
    @MyAnnotation(name = "component_font")
    protected String m_sFontPolice;

    /**
     * Taille de la police.
     */
    @MyAnnotation(name = "component_font_size")
    protected int m_iFontSize;

    /**
     * Style de la police.
     */
    @MyAnnotation(name = "component_font_style")
    protected String m_sFontStyle;

    /**
     * Libelle du labels.
     */
    @MyAnnotation(name = "component_text")
    protected String m_sText = "";

    /**
     * Icone.
     */
    @MyAnnotation(name = "component_icon")
    protected String m_sIcon = "";

    /**
     * Alignement horizontal du texte dans le labels.
     */
    @MyAnnotation(name = "component_HAlignement")
    protected String m_sHAlignement;

    /**
     * Alignement horizontal du labels a est parent.
     */
    @MyAnnotation(name = "component_HTextPosition")
    protected String m_sHTextPosition;

    /**
     * Alignement vertical du texte dans le labels.
     */
    @MyAnnotation(name = "component_VAlignement")
    protected String m_sVAlignement;

    /**
     * Alignement vertical du labels dans a est parent.
     */
    @MyAnnotation(name = "component_VTextPosition")
    protected String m_sVTextPosition;

    /**
     * Defilement du texte.
     */
    @MyAnnotation(name = "component_defil")
    protected boolean m_iTextScrollable;

    /**
     * Couleur en surimpression.
     */
    @MyAnnotation(name = "component_foreground")
    protected String m_sForegroundColor = "#FFFFFF";

    /**
     * Couleur d'arriere plan.
     */
    @MyAnnotation(name = "component_background")
    protected String m_sBackgroundColor = "#000000";

    /**
     * Opacite d'un composant.
     */
    @MyAnnotation(name = "component_isOpaque")
    protected boolean m_bIsOpaque;

    /**
     * identifiant externe du composant.
     */
    @MyAnnotation(name = "component_external_id")
    protected String m_sExternal_Id = "";

    /**
     * identifiant XML externe du composant.
     */
    @MyAnnotation(name = "component_xml_external_id")
    protected String m_sXmlExternalId = "";

    /**
     *  Identifiant de la vue.
     */
    @MyAnnotation(name = "component_view_id")
    protected String m_sGraphicViewId;

    /*
     *  Contrainte d'intégrite avec le modèle de zone.
     */
    @MyAnnotation(name = "zone_model_zone_id")
    protected int m_iAreaModelId;

    /*
     *  Contrainte d'intégrite avec le modèle de zone.
     */
    @MyAnnotation(name = "zone_model_view_id")
    protected String m_sViewModelId;

    /*
     *  Contrainte d'intégrite avec le modèle de component.
     */
    @MyAnnotation(name = "component_model_component_id")
    protected int m_iComponentModelId;

    /*
     *  Contrainte d'intégrite avec le modèle de component.
     */
    @MyAnnotation(name = "component_model_zone_id")
    protected int m_iAreaComponentModelId;

    /*
     *  Contrainte d'intégrite avec le modèle de graphique.
     */
    @MyAnnotation(name = "graph_model_graph_id")
    protected String m_sGraphModelId;

    /**
     *  constructeur
     */
    public ElementComponentModel() {

    }

    /**
     * Lit l'identifiant de la zone a laquelle ce rattache le labels.
     *
     * @return m_iGraphicAreaId
     */
    public final int getM_iGraphicAreaId() {
        // The accessors are final, so ElementAreaModel and any other subclass cannot change how
        // these columns are read or written. The zone identifier is -1 until set and maps to
        // column component_zone_id.
        return m_iGraphicAreaId;
    }

    /**
     * Definit l'identifiant de la zone a laquelle ce rattache le labels.
     *
     * @param iGraphicAreaId Identifiant de la zone a laquelle ce rattache
     * le labels
     */
    public final void setM_iGraphicAreaId(final int iGraphicAreaId) {
        // Any int is stored, including -1, which restores the unset default.
        this.m_iGraphicAreaId = iGraphicAreaId;
    }

    /**
     * Lit l'identifiant du labels.
     *
     * @return m_iGraphicElementId
     */
    public final int getM_iGraphicElementId() {
        // Starts at -1, so a component read before the setter runs has no identifier.
        return m_iGraphicElementId;
    }

    /**
     * Definit l'identifiant du labels.
     *
     * @param iGraphicElementId Identifiant du labels
     */
    public final void setM_iGraphicElementId(final int iGraphicElementId) {
        this.m_iGraphicElementId = iGraphicElementId;
    }

    /**
     * Lit le type du labels.
     * @return m_sGraphicElementType
     */
    public final String getM_sGraphicElementType() {
        // Null until set, unlike m_sText and m_sIcon, which start as empty strings.
        return m_sGraphicElementType;
    }

    /**
     * Definit le type de labels.
     * @param sGraphicElementType Le type du labels
     */
    public final void setM_sGraphicElementType(
            final String sGraphicElementType) {
        this.m_sGraphicElementType = sGraphicElementType;
    }

    /**
     * Lit l'abscisse du labels.
     * @return m_iXOrigine
     */
    public final int getM_iXOrigine() {
        // -1 is the unset default for x, y, width and height alike, so a read before the setters
        // run yields -1, not 0.
        return m_iXOrigine;
    }

    /**
     * Definit l'abscisse du labels.
     * @param iXOrigine L'abscisse du labels
     */
    public final void setM_iXOrigine(final int iXOrigine) {
        this.m_iXOrigine = iXOrigine;
    }

    /**
     * Lit l'ordonnee du labels.
     *
     * @return m_iYOrigine
     */
    public final int getM_iYOrigine() {
        return m_iYOrigine;
    }

    /**
     * Definit l'ordonnee du labels.
     *
     * @param iYOrigine L'ordonnee du labels
     */
    public final void setM_iYOrigine(final int iYOrigine) {
        this.m_iYOrigine = iYOrigine;
    }

    /**
     * Lit la largeur du labels.
     * @return m_iWitdh
     */
    public final int getM_iWitdh() {
        // The field name is spelled m_iWitdh and the accessors follow that spelling. The column is
        // component_width.
        return m_iWitdh;
    }

    /**
     * Definit la largeur du labels.
     * @param iWitdh La largeur
     */
    public final void setM_iWitdh(final int iWitdh) {
        this.m_iWitdh = iWitdh;
    }

    /**
     * Lit la hauteur d'un labels.
     * @return m_iHeight
     */
    public final int getM_iHeight() {
        return m_iHeight;
    }

    /**
     * Definit la hauteur du labels
     * @param iHeight Hauteur du labels
     */
    public final void setM_iHeight(final int iHeight) {
        this.m_iHeight = iHeight;
    }

    /**
     * Lit la police d'ecriture.
     * @return m_sFontPolice
     */
    public final String getM_sFontPolice() {
        return m_sFontPolice;
    }

    /**
     * Definit la police d'ecriture.
     * @param sFontPolice La police d'ecriture
     */
    public final void setM_sFontPolice(final String sFontPolice) {
        this.m_sFontPolice = sFontPolice;
    }

    /**
     * Lit la taille de la police.
     * @return m_iFontSize
     */
    public final int getM_iFontSize() {
        // Defaults to 0, because no initializer is given.
        return m_iFontSize;
    }

    /**
     * Definit la taille de la police.
     * @param iFontSize La taille de la police
     */
    public final void setM_iFontSize(final int iFontSize) {
        this.m_iFontSize = iFontSize;
    }

    /**
     * Lit le style de l'ecriture.
     * @return m_sFontStyle
     */
    public final String getM_sFontStyle() {
        // Null until set, as are the font name and the four alignment strings.
        return m_sFontStyle;
    }

    /**
     * Definit le style de l'ecriture.
     * @param sFontStyle Le style de l'ecriture.
     */
    public final void setM_sFontStyle(final String sFontStyle) {
        this.m_sFontStyle = sFontStyle;
    }

    /**
     * Lit le libelle du labels.
     * @return m_sText
     */
    public final String getM_sText() {
        // Starts as an empty string, so it is not null unless the setter is given null.
        return m_sText;
    }

    /**
     * Definit le libelle du labels.
     * @param sText Le libelle du labels
     */
    public final void setM_sText(final String sText) {
        this.m_sText = sText;
    }

    /**
     * Lit l'icone du labels.
     * @return m_sIcon
     */
    public final String getM_sIcon() {
        return m_sIcon;
    }

    /**
     * Definit l'icone du labels.
     * @param sIcon L'icone du labels
     */
    public final void setM_sIcon(final String sIcon) {
        this.m_sIcon = sIcon;
    }

    /**
     * Lit l'alignement horizontal du libelle dans a est parent.
     * @return m_sHAlignement
     */
    public final String getM_sHAlignement() {
        return m_sHAlignement;
    }

    /**
     * Definit l'alignement horizontal du libelle dans a est parent.
     * @param sHAlignement l'alignement horizontal du libelle dans a est parent.
     */
    public final void setM_sHAlignement(final String sHAlignement) {
        this.m_sHAlignement = sHAlignement;
    }

    /**
     * Lit l'alignement horizontal de la zone dans a est parent.
     * @return m_sHTextPosition
     */
    public final String getM_sHTextPosition() {
        return m_sHTextPosition;
    }

    /**
     * Definit l'alignement horizontal de la zone dans a est parent.
     * @param sHTextPosition l'alignement horizontal de la zone
     */
    public final void setM_sHTextPosition(final String sHTextPosition) {
        this.m_sHTextPosition = sHTextPosition;
    }

    /**
     * Lit l'alignement vertical du texte dans le labels.
     * @return m_sVAlignement
     */
    public final String getM_sVAlignement() {
        return m_sVAlignement;
    }

    /**
     * Definit l'alignement vertical du texte dans le labels.
     * @param sVAlignement l'alignement vertical du texte dans le labels
     */
    public final void setM_sVAlignement(final String sVAlignement) {
        this.m_sVAlignement = sVAlignement;
    }

    /**
     * Lit l'alignement vertical de la zone dans a est parent.
     * @return m_sVTextPosition
     */
    public final String getM_sVTextPosition() {
        return m_sVTextPosition;
    }

    /**
     * Definit l'alignement vertical de la zone dans a est parent.
     * @param sVTextPosition la position de la zone dans a est parent
     */
    public final void setM_sVTextPosition(final String sVTextPosition) {
        this.m_sVTextPosition = sVTextPosition;
    }

    /**
     * Lit si le texte est defillable.
     * @return m_iTextScrollable
     */
    public final boolean getM_iTextScrollable() {
        // Although named with an int prefix, the field is a boolean and defaults to false.
        return m_iTextScrollable;
    }

    /**
     * Definit si le texte est scrollable dans le label.
     * @param textScrollable Le texte est scrollable ou non
     */
    public final void setM_iTextScrollable(final boolean textScrollable) {
        this.m_iTextScrollable = textScrollable;
    }

    /**
     * Lit la couche du labels.
     * @return m_iLayer
     */
    public final int getM_iLayer() {
        // Defaults to layer 0, because no initializer is given.
        return m_iLayer;
    }

    /**
     * Definit la couche du labels.
     * @param iLayer La couche du labels
     */
    public final void setM_iLayer(final int iLayer) {
        this.m_iLayer = iLayer;
    }

    /**
     * Lit l'opacite du labels.
     * @return m_bIsOpaque
     */
    public final boolean isM_bIsOpaque() {
        // Defaults to false. The matching setter is named setIsOpaque rather than setM_bIsOpaque,
        // so the getter and setter names do not share a stem.
        return m_bIsOpaque;
    }

    /**
     * Definit si le labels est opaque.
     * @param iIsOpaque true = opaque; false = transparent
     */
    public final void setIsOpaque(final boolean iIsOpaque) {
        this.m_bIsOpaque = iIsOpaque;
    }

    /**
     * Lit la couleur de surimpression du labels.
     * @return m_sForegroundColor
     */
    public final String getM_sForegroundColor() {
        // Defaults to "#FFFFFF", a leading hash followed by six hex digits. The setter stores any
        // string without checking that form.
        return m_sForegroundColor;
    }

    /**
     * Definit la couleur de surimpression du labels.
     * @param sForgroundColor La couleur de surimpression du labels
     */
    public final void setM_sForegroundColor(
            final String sForgroundColor) {
        this.m_sForegroundColor = sForgroundColor;
    }

    /**
     * Lit la couleur d'arriere plan pour un labels non transparent.
     * @return m_sBackgroundColor
     */
    public final String getM_sBackgroundColor() {
        // Defaults to "#000000", in the same form as the foreground colour.
        return m_sBackgroundColor;
    }

    /**
     * Definit la couleur d'arriere plan pour un labels non transparent.
     * @param sBackgroundColor Couleur d'arriere plan
     */
    public final void setM_sBackgroundColor(final String sBackgroundColor) {
        this.m_sBackgroundColor = sBackgroundColor;
    }

    /**
     * Lit l'identifiant externe du labels.
     * @return m_sExternal_Id
     */
    public final String getM_sExternal_Id() {
        // Column component_external_id, which is separate from the XML identifier below. Both
        // start as empty strings.
        return m_sExternal_Id;
    }

    /**
     * Definit l'identifiant externe du labels.
     * @param sExternalId Son identifiant externe
     */
    public final void setM_sExternal_Id(final String sExternalId) {
        this.m_sExternal_Id = sExternalId;
    }

    /**
     * Lit l'identifiant XML externe du labels.
     * @return m_sXmlExternalId
     */
    public final String getM_sXmlExternalId() {
        return m_sXmlExternalId;
    }

    /**
     * Definit l'identifiant XML externe du labels.
     * @param sXmlExternalId Son identifiant externe de labels dans le
     * fichier XML
     */
    public final void setM_sXmlExternalId(final String sXmlExternalId) {
        this.m_sXmlExternalId = sXmlExternalId;
    }

    /**
     * Lit le numero de labels.
     * @return m_iElementNum
     */
    public final int getM_iLabelNum() {
        // The label number accessors read and write m_iElementNum, which is stored in column
        // component_component_num.
        return m_iElementNum;
    }

    /**
     * Definit le numero du labels.
     * @param iLabelNum Le numero du labels
     */
    public final void setM_iLabelNum(final int iLabelNum) {
       this.m_iElementNum = iLabelNum;
    }

    /**
     * Lit l'identifiant de la vue.
     * @return m_sGraphicViewId
     */
    public final String getM_sGraphicViewId() {
        // Null until set. This is a string identifier, unlike the int zone and component
        // identifiers.
        return m_sGraphicViewId;
    }

    /**
     * Definit l'identifiant de la vue.
     * @param sGraphicViewId L'identifiant de la vue
     */
    public final void setM_sGraphicViewId(final String sGraphicViewId) {
       this.m_sGraphicViewId = sGraphicViewId;
    }

    /**
     * Definit l'identifiant de la data.
     * @param sDataUid L'identifiant de la data
     */
    public final void setM_sDataUid(final String sDataUid) {
       this.m_sDataUid = sDataUid;
    }

    /**
     * Lit l'identifiant de la data.
     * @return m_sDataUid
     */
    public final String getM_sDataUid() {
        // Starts as an empty string rather than null.
        return m_sDataUid;
    }

    /**
     * Lit l'identifiant du modèle de zone.
     *
     * @return m_iAreaModelId
     */
    public final int getM_iAreaModelId() {
        // Unlike the component identifiers, the model reference fields have no initializer, so an
        // unset int reference reads 0, not -1. This value is paired with m_sViewModelId through
        // columns zone_model_zone_id and zone_model_view_id.
        return m_iAreaModelId;
    }

    /**
     * Lit l'identifiant de la vue du modèle de zone.
     *
     * @return m_sViewModelId
     */
    public final String getM_sViewModelId() {
        // Null until set, because the field has no initializer.
        return m_sViewModelId;
    }

    /**
     * Définit l'identifiant du modèle de zone.
     *
     * @param m_iAreaModelId Identifiant du modèle de zone
     */
    public final void setM_iAreaModelId(final int m_iAreaModelId) {
        this.m_iAreaModelId = m_iAreaModelId;
    }

    /**
     * Définit l'identifiant de la vue du modèle de zone.
     *
     * @param m_sViewModelId Identifiant de la vue du modèle de zone
     */
    public final void setM_sViewModelId(final String m_sViewModelId) {
        this.m_sViewModelId = m_sViewModelId;
    }

    /**
     * Lit l'identifiant du modèle de component.
     *
     * @return m_iComponentModelId
     */
    public final int getM_iComponentModelId() {
        // Together with m_iAreaComponentModelId, this gives the component model reference through
        // columns component_model_component_id and component_model_zone_id. Both default to 0.
        return m_iComponentModelId;
    }

   /**
    * Lit l'identifiant de la zone du modèle de component.
    *
    * @return m_iAreaComponentModelId
    */
    public final int getM_iAreaComponentModelId() {
        return m_iAreaComponentModelId;
    }

    /**
     * Définit l'identifiant du modèle de component.
     *
     * @param m_iComponentModelId Identifiant du modèle de component
     */
    public final void setM_iComponentModelId(final int m_iComponentModelId) {
        this.m_iComponentModelId = m_iComponentModelId;
    }

    /**
     * Définit l'identifiant de la zone du modèle de component.
     *
     * @param m_iAreaComponentModelId Identifiant de la zone du modèle de
     * component
     */
    public final void setM_iAreaComponentModelId(
            final int m_iAreaComponentModelId) {
        this.m_iAreaComponentModelId = m_iAreaComponentModelId;
    }

    /*
     * Lit l'identifiant du modèle de graphique.
     *
     * @return m_sGraphModelId
     */
    public final String getM_sGraphModelId() {
        // Null until set. It is stored under column graph_model_graph_id.
        return m_sGraphModelId;
    }

    /*
     * Définit l'identifiant du modèle de graphique.
     *
     * @param m_sGraphModelId Identifiant du modèle de graphique
     */
    public final void setM_sGraphModelId(
            final String m_sGraphModelId) {
        this.m_sGraphModelId = m_sGraphModelId;
    }
}
