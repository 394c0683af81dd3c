/*
 * Holds one widget's id, type, name, description, address, username and password as strings, each
 * field bound by @MyAnnotation to one of the string constants. All fields start empty rather than
 * null.
 */
package fr.pelsator.nds.lib.nas.models;

public class WidgetModel {

    // Attributes name
    public static final String WIDGET_ID = "widget_id";
    public static final String WIDGET_TYPE = "widget_type";
    public static final String WIDGET_NAME = "widget_name";
    public static final String WIDGET_ADDRESS = "widget_address";
    public static final String WIDGET_DESCRIPTION = "widget_description";
    public static final String WIDGET_PASS = "widget_password";
    public static final String WIDGET_USERNAME = "widget_username";

    // Attributes
    @MyAnnotation(name = WIDGET_ID)
    protected String widgetId = "";
    @MyAnnotation(name = WIDGET_TYPE)
    protected String widgetType = "";
    @MyAnnotation(name = WIDGET_NAME)
    protected String widgetName = "";
    @MyAnnotation(name = WIDGET_DESCRIPTION)
    protected String widgetDescription = "";
    @MyAnnotation(name = WIDGET_ADDRESS)
    protected String widgetAddress = "";
    @MyAnnotation(name = WIDGET_USERNAME)
    protected String widgetUsername = "";
    @MyAnnotation(name = WIDGET_PASS)
    protected String widgetPassword = "";

    /**
     * These getters are not final, unlike the setters below, so a subclass may override reads but
     * not writes.
     */
    public String getWidgetId() { return widgetId; }
    public String getWidgetType() { return widgetType; }
    public String getWidgetName() { return widgetName; }
    public String getWidgetDescription() { return widgetDescription; }
    public String getWidgetAddress() { return widgetAddress; }
    public String getWidgetUsername() { return widgetUsername; }
    public String getWidgetPassword() { return widgetPassword; }

    /**
     * Each setter stores its argument as given. Passing null replaces the empty default, after
     * which the matching getter returns null.
     */
    public final void setWidgetId(String widgetId) { this.widgetId = widgetId; }
    public final void setWidgetType(String widgetType) { this.widgetType = widgetType; }
    public final void setWidgetName(String widgetName) { this.widgetName = widgetName; }
    public final void setWidgetDescription(String widgetDescription) { this.widgetDescription = widgetDescription; }
    public final void setWidgetAddress(String widgetAddress) { this.widgetAddress = widgetAddress; }
    public final void setWidgetUsername(String widgetUsername) {
        this.widgetUsername = widgetUsername;
    }
    /**
     * The password is stored and returned as the exact string given, with no transformation in
     * this class.
     */
    public final void setWidgetPassword(String widgetPassword) {
        this.widgetPassword = widgetPassword;
    }
}
