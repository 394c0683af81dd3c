/*
 * Holds one color scheme as strings of the form "#RRGGBB": a background and a text color for each
 * host state (up, down, unreachable, acknowledged) and each service state (ok, warning, unknown,
 * pending, critical, acknowledged), plus an overall background and two further text colors. Each
 * field carries a @MyAnnotation whose name is one of the public string constants, so each field
 * and its key are tied together in one place, and the same keys are open to other code. Every
 * color field starts with a default, so a new instance is already a complete scheme. Only
 * colorName starts null and colorId starts at -1. The accessors are final and each reads or writes
 * one field.
 */
package fr.pelsator.nds.lib.nas.models;

/**
 * Extends nothing, unlike ViewModel and WallModel, which extend ChangeModel.
 */
public class ViewColorModel {

    // Color name
    public static final String COLOR_ID = "color_id";
    /**
     * Only the string value acts as the key in the annotations below. Renaming a constant leaves
     * the key unchanged, while editing a value changes the key of the field annotated with that
     * constant.
     */
    public static final String COLOR_NAME = "color_name";
    public static final String COLOR_BG_HOST_UP = "color_bg_host_up";
    public static final String COLOR_BG_HOST_DOWN = "color_bg_host_down";
    public static final String COLOR_BG_HOST_UNREACHABLE = "color_bg_host_unreachable";
    public static final String COLOR_BG_HOST_ACK = "color_bg_host_ack";
    public static final String COLOR_BG_SERVICE_OK = "color_bg_service_ok";
    public static final String COLOR_BG_SERVICE_WARNING = "color_bg_service_warning";
    public static final String COLOR_BG_SERVICE_UNKNOWN = "color_bg_service_unknown";
    public static final String COLOR_BG_SERVICE_CRITICAL = "color_bg_service_critical";
    public static final String COLOR_BG_SERVICE_PENDING = "color_bg_service_pending";
    public static final String COLOR_BG_SERVICE_ACK = "color_bg_service_ack";
    public static final String COLOR_TEXT_HOST_UP = "color_text_host_up";
    public static final String COLOR_TEXT_HOST_DOWN = "color_text_host_down";
    public static final String COLOR_TEXT_HOST_UNREACHABLE = "color_text_host_unreachable";
    public static final String COLOR_TEXT_HOST_ACK = "color_text_host_ack";
    public static final String COLOR_TEXT_SERVICE_OK = "color_text_service_ok";
    public static final String COLOR_TEXT_SERVICE_WARNING = "color_text_service_warning";
    public static final String COLOR_TEXT_SERVICE_UNKNOWN = "color_text_service_unknown";
    public static final String COLOR_TEXT_SERVICE_PENDING = "color_text_service_pending";
    public static final String COLOR_TEXT_SERVICE_CRITICAL = "color_text_service_critical";
    public static final String COLOR_TEXT_SERVICE_ACK = "color_text_service_ack";
    /**
     * These last three values do not follow the pattern of their constant names. COLOR_BG maps to
     * "color_background", COLOR_TEXT_RECT_BLINK to "color_rect_blink_text" and COLOR_TEXT_INFOS to
     * "color_infos_text", so search by the value string, not by a string built from the constant
     * name.
     */
    public static final String COLOR_BG = "color_background";
    public static final String COLOR_TEXT_RECT_BLINK = "color_rect_blink_text";
    public static final String COLOR_TEXT_INFOS = "color_infos_text";

    /**
     * Shared default for eleven fields: colorBackground and all ten host and service text colors.
     * Changing it here changes the starting value of each of them at once.
     */
    private static final String BLACK = "#000000";

    /**
     * Starts at -1 until setColorId stores another value. Nothing in this class checks the id, so
     * any int, negative included, is kept as given.
     */
    @MyAnnotation(name = COLOR_ID)
    protected int colorId = -1;
    /**
     * The only field without a default, so getColorName returns null on a fresh instance.
     */
    @MyAnnotation(name = COLOR_NAME)
    protected String colorName;
    /**
     * Host background defaults. Each default is its own literal: colorBgHostDown and
     * colorBgServiceCritical both start as "#F91E05", and colorBgHostAck and colorBgServiceAck
     * both start as "#00BFFF". Changing one of these literals still leaves its twin as it is.
     */
    @MyAnnotation(name = COLOR_BG_HOST_UP)
    protected String colorBgHostUp = "#19EE11";
    @MyAnnotation(name = COLOR_BG_HOST_DOWN)
    protected String colorBgHostDown = "#F91E05";
    @MyAnnotation(name = COLOR_BG_HOST_UNREACHABLE)
    protected String colorBgHostUnreachable = "#82CFD8";
    @MyAnnotation(name = COLOR_BG_HOST_ACK)
    protected String colorBgHostAck = "#00BFFF";

    /**
     * Service background defaults, one literal per state; only critical and ack repeat a host
     * value, as noted above.
     */
    @MyAnnotation(name = COLOR_BG_SERVICE_OK)
    protected String colorBgServiceOk = "#13EB3A";
    @MyAnnotation(name = COLOR_BG_SERVICE_WARNING)
    protected String colorBgServiceWarning = "#F8C706";
    @MyAnnotation(name = COLOR_BG_SERVICE_UNKNOWN)
    protected String colorBgServiceUnknown = "#C0C0C0";
    @MyAnnotation(name = COLOR_BG_SERVICE_PENDING)
    protected String colorBgServicePending = "#D4D5CC";
    @MyAnnotation(name = COLOR_BG_SERVICE_CRITICAL)
    protected String colorBgServiceCritical = "#F91E05";
    @MyAnnotation(name = COLOR_BG_SERVICE_ACK)
    protected String colorBgServiceAck = "#00BFFF";

    /**
     * Overall background, taken from BLACK like all ten text colors below.
     */
    @MyAnnotation(name = COLOR_BG)
    protected String colorBackground = BLACK;

    /**
     * Host and service text colors all start equal to BLACK. Each setter replaces one field only,
     * so overriding one state leaves the other text colors at BLACK.
     */
    @MyAnnotation(name = COLOR_TEXT_HOST_UP)
    protected String colorTextHostUp = BLACK;
    @MyAnnotation(name = COLOR_TEXT_HOST_DOWN)
    protected String colorTextHostDown = BLACK;
    @MyAnnotation(name = COLOR_TEXT_HOST_UNREACHABLE)
    protected String colorTextHostUnreachable = BLACK;
    @MyAnnotation(name = COLOR_TEXT_HOST_ACK)
    protected String colorTextHostAck = BLACK;

    @MyAnnotation(name = COLOR_TEXT_SERVICE_OK)
    protected String colorTextServiceOk = BLACK;
    @MyAnnotation(name = COLOR_TEXT_SERVICE_WARNING)
    protected String colorTextServiceWarning = BLACK;
    @MyAnnotation(name = COLOR_TEXT_SERVICE_UNKNOWN)
    protected String colorTextServiceUnknown = BLACK;
    @MyAnnotation(name = COLOR_TEXT_SERVICE_PENDING)
    protected String colorTextServicePending = BLACK;
    @MyAnnotation(name = COLOR_TEXT_SERVICE_CRITICAL)
    protected String colorTextServiceCritical = BLACK;
    @MyAnnotation(name = COLOR_TEXT_SERVICE_ACK)
    protected String colorTextServiceAck = BLACK;
    /**
     * These two text colors default to "#FFFFFF" and not BLACK, so editing BLACK leaves them as
     * they are.
     */
    @MyAnnotation(name = COLOR_TEXT_RECT_BLINK)
    protected String colorRectBlinkText = "#FFFFFF";
    @MyAnnotation(name = COLOR_TEXT_INFOS)
    protected String colorInfosText = "#FFFFFF";

    /**
     * The getters are final, so a subclass cannot change what they return. Each returns the field
     * as stored, which after a setter call may be null or any other string.
     */
    public final int getColorId() {
        return colorId;
    }

    public final String getColorName() {
        return colorName;
    }

    public final String getColorBgHostUp() {
        return colorBgHostUp;
    }

    public final String getColorBgHostDown() {
        return colorBgHostDown;
    }

    public final String getColorBgHostUnreachable() {
        return colorBgHostUnreachable;
    }

    public final String getColorBgHostAck() {
        return colorBgHostAck;
    }

    public final String getColorBgServiceOk() {
        return colorBgServiceOk;
    }

    public final String getColorBgServiceWarning() {
        return colorBgServiceWarning;
    }

    public final String getColorBgServiceUnknown() {
        return colorBgServiceUnknown;
    }

    public final String getColorBgServicePending() {
        return colorBgServicePending;
    }

    public final String getColorBgServiceCritical() {
        return colorBgServiceCritical;
    }

    public final String getColorBgServiceAck() {
        return colorBgServiceAck;
    }

    public final String getColorBackground() {
        return colorBackground;
    }

    public final String getColorTextHostUp() {
        return colorTextHostUp;
    }

    public final String getColorTextHostDown() {
        return colorTextHostDown;
    }

    public final String getColorTextHostUnreachable() {
        return colorTextHostUnreachable;
    }

    public final String getColorTextHostAck() {
        return colorTextHostAck;
    }

    public final String getColorTextServiceOk() {
        return colorTextServiceOk;
    }

    public final String getColorTextServiceWarning() {
        return colorTextServiceWarning;
    }

    public final String getColorTextServiceUnknown() {
        return colorTextServiceUnknown;
    }

    public final String getColorTextServicePending() {
        return colorTextServicePending;
    }

    public final String getColorTextServiceCritical() {
        return colorTextServiceCritical;
    }

    public final String getColorTextServiceAck() {
        return colorTextServiceAck;
    }

    public final String getColorRectBlinkText() {
        return colorRectBlinkText;
    }

    public final String getColorInfosText() {
        return colorInfosText;
    }

    /**
     * The setters are final and store their argument without checking it. A null, an empty string
     * or text not in "#RRGGBB" form replaces the default as it is.
     */
    public final void setColorId(int colorId) {
        this.colorId = colorId;
    }

    public final void setColorName(String colorName) {
        this.colorName = colorName;
    }

    public final void setColorBgHostUp(String colorBgHostUp) {
        this.colorBgHostUp = colorBgHostUp;
    }

    public final void setColorBgHostDown(String colorBgHostDown) {
        this.colorBgHostDown = colorBgHostDown;
    }

    public final void setColorBgHostUnreachable(String colorBgHostUnreachable) {
        this.colorBgHostUnreachable = colorBgHostUnreachable;
    }

    public final void setColorBgHostAck(String colorBgHostAck) {
        this.colorBgHostAck = colorBgHostAck;
    }

    public final void setColorBgServiceOk(String colorBgServiceOk) {
        this.colorBgServiceOk = colorBgServiceOk;
    }

    public final void setColorBgServiceWarning(String colorBgServiceWarning) {
        this.colorBgServiceWarning = colorBgServiceWarning;
    }

    public final void setColorBgServiceUnknown(String colorBgServiceUnknown) {
        this.colorBgServiceUnknown = colorBgServiceUnknown;
    }

    public final void setColorBgServicePending(String colorBgServicePending) {
        this.colorBgServicePending = colorBgServicePending;
    }

    public final void setColorBgServiceCritical(String colorBgServiceCritical) {
        this.colorBgServiceCritical = colorBgServiceCritical;
    }

    public final void setColorBgServiceAck(String colorBgServiceAck) {
        this.colorBgServiceAck = colorBgServiceAck;
    }

    /**
     * Changes only the overall background; each per-state background has its own setter above.
     */
    public final void setColorBackground(String colorBackground) {
        this.colorBackground = colorBackground;
    }

    public final void setColorTextHostUp(String colorTextHostUp) {
        this.colorTextHostUp = colorTextHostUp;
    }

    public final void setColorTextHostDown(String colorTextHostDown) {
        this.colorTextHostDown = colorTextHostDown;
    }

    public final void setColorTextHostUnreachable(String colorTextHostUnreachable) {
        this.colorTextHostUnreachable = colorTextHostUnreachable;
    }

    public final void setColorTextHostAck(String colorTextHostAck) {
        this.colorTextHostAck = colorTextHostAck;
    }

    public final void setColorTextServiceOk(String colorTextServiceOk) {
        this.colorTextServiceOk = colorTextServiceOk;
    }

    public final void setColorTextServiceWarning(String colorTextServiceWarning) {
        this.colorTextServiceWarning = colorTextServiceWarning;
    }

    public final void setColorTextServiceUnknown(String colorTextServiceUnknown) {
        this.colorTextServiceUnknown = colorTextServiceUnknown;
    }

    public final void setColorTextServicePending(String colorTextServicePending) {
        this.colorTextServicePending = colorTextServicePending;
    }

    public final void setColorTextServiceCritical(String colorTextServiceCritical) {
        this.colorTextServiceCritical = colorTextServiceCritical;
    }

    public final void setColorTextServiceAck(String colorTextServiceAck) {
        this.colorTextServiceAck = colorTextServiceAck;
    }

    /**
     * This setter and setColorInfosText affect only their own field and have no link to BLACK or
     * to the other text colors.
     */
    public final void setColorRectBlinkText(String colorRectBlinkText) {
        this.colorRectBlinkText = colorRectBlinkText;
    }

    public final void setColorInfosText(String colorInfosText) {
        this.colorInfosText = colorInfosText;
    }

}
