/*
 * Holds one view's settings: id, name, description, width, height, a details interval, a color id,
 * a model id and two prefix strings, each field bound by @MyAnnotation to one of the string
 * constants, plus an int relation with no annotation. It extends ChangeModel. Its accessors are
 * final and each only reads or writes one field.
 */
package fr.pelsator.nds.lib.nas.models;

public class ViewModel extends ChangeModel {

    // Attributes name
    public static final String VIEW_ID = "view_id";
    public static final String VIEW_NAME = "view_name";
    public static final String VIEW_DESCRIPTION = "view_description";
    public static final String VIEW_HEIGHT = "view_height";
    public static final String VIEW_WIDTH = "view_width";
    public static final String VIEW_COLOR_ID = "view_color_id";
    public static final String VIEW_DETAILS_INTERVAL = "view_detailsInterval";
    public static final String VIEW_MODEL_ID = "view_model_id";
    public static final String VIEW_MODEL_PREFIX_TARGET = "view_model_prefix_target";
    public static final String VIEW_MODEL_PREFIX_REPLACEMENT = "view_model_prefix_replacement";

    public static final String COUNT_DISPLAY_RELATION = "count_display_relation";
    public static final String COUNT_PLAN_RELATION = "count_plan_relation";

    /**
     * viewId is a String, while the sizes and colorId are ints; viewId stays null until setViewId
     * is called.
     */
    @MyAnnotation(name = VIEW_ID)
    protected String viewId;
    @MyAnnotation(name = VIEW_NAME)
    protected String viewName;
    @MyAnnotation(name = VIEW_DESCRIPTION)
    protected String viewDescription;
    /**
     * Width, height and details interval are ints with no initializer, so they read 0 until set.
     * No bound or unit is checked here.
     */
    @MyAnnotation(name = VIEW_WIDTH)
    protected int viewWidth;
    @MyAnnotation(name = VIEW_HEIGHT)
    protected int viewHeight;
    @MyAnnotation(name = VIEW_DETAILS_INTERVAL)
    protected int viewDetailsInterval;
    /**
     * Starts at -1, like colorId in ViewColorModel, and setColorId accepts any int.
     */
    @MyAnnotation(name = VIEW_COLOR_ID)
    protected int colorId = -1;
    /**
     * These three strings start empty rather than null, so their getters return a non-null value
     * until a setter is handed null.
     */
    @MyAnnotation(name = VIEW_MODEL_ID)
    protected String modelId = "";
    @MyAnnotation(name = VIEW_MODEL_PREFIX_TARGET)
    protected String prefixTarget ="";
    @MyAnnotation(name = VIEW_MODEL_PREFIX_REPLACEMENT)
    protected String prefixReplacement = "";

    private int relation;

    public final String getViewId() {
        return viewId;
    }

    public final String getViewName() {
        return viewName;
    }

    public final String getViewDescription() {
        return viewDescription;
    }

    public final int getViewWidth() {
        return viewWidth;
    }

    public final int getViewHeight() {
        return viewHeight;
    }

    public final int getViewDetailsInterval() {
        return viewDetailsInterval;
    }

    public final int getColorId() {
        return colorId;
    }

    public final String getModelId() {
        return modelId;
    }

    public final String getPrefixTarget() {
        return prefixTarget;
    }

    public final String getPrefixReplacement() {
        return prefixReplacement;
    }

    public final int getRelation() {
        return relation;
    }

    public final void setViewId(String viewId) {
        this.viewId = viewId;
    }

    public final void setViewName(String viewName) {
        this.viewName = viewName;
    }

    public final void setViewDescription(String viewDescription) {
        this.viewDescription = viewDescription;
    }

    public final void setViewWidth(int viewWidth) {
        this.viewWidth = viewWidth;
    }

    public final void setViewHeight(int viewHeight) {
        this.viewHeight = viewHeight;
    }

    public final void setViewDetailsInterval(int viewDetailsInterval) {
        this.viewDetailsInterval = viewDetailsInterval;
    }

    public final void setColorId(int colorId) {
        this.colorId = colorId;
    }

    public final void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public final void setPrefixTarget(String prefixTarget) {
        this.prefixTarget = prefixTarget;
    }

    public final void setPrefixReplacement(String prefixReplacement) {
        this.prefixReplacement = prefixReplacement;
    }

    /**
     * Stores iRelation as given, with no range check.
     */
    public final void setRelation(int iRelation) {
        this.relation = iRelation;
    }

}
