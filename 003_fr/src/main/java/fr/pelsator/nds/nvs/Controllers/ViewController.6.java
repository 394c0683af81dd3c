package fr.pelsator.nds.nvs.Controllers;

import fr.fenvavio.common.Xml2Utils;
import fr.pelsator.nds.lib.commons.NHDSv2Protocol;
import fr.pelsator.nds.lib.ncas.models.ElementModel;
import fr.pelsator.nds.lib.player.models.DetailDataModel;
import fr.pelsator.nds.lib.player.models.EventsModels.EventModel;
import fr.pelsator.nds.lib.player.models.eventslog.EventsLogContainerModel;
import fr.pelsator.nds.lib.player.models.rectangle.RectangleModel;
import fr.pelsator.nds.nsas.session.ConfigurationModel;
import fr.pelsator.nds.nvs.Data.OBJECTSTATE;
import fr.pelsator.nds.nvs.Data.SharedMemories.MonitoringSharedMemory;
import fr.pelsator.nds.nvs.Data.ViewModel;
import fr.pelsator.nds.nvs.Data.VirtualElement;
import fr.pelsator.nds.nvs.Languages.LanguageLoader;
import fr.pelsator.nds.nvs.Languages.V3_NHDSText;
import java.io.IOException;
import java.text.MessageFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ViewController extends Thread {
    private static final Logger _log = LoggerFactory.getLogger(ViewController.class);
    /**
     * Loaded once at class initialisation with the JVM default locale; later locale changes are
     * not picked up.
     */
    private static ResourceBundle      lang                            = ResourceBundle.getBundle(V3_NHDSText.class.getName(), Locale.getDefault());

    private MonitoringSharedMemory   _sm;

    /**
     * Model holding all rectangle models
     */
    private ViewModel model = new ViewModel();
    private final ConcurrentMap<String, EventsLogContainerModel> eventslogContainers = new ConcurrentHashMap<>();

    private final ConfigurationModel _configuration;

    /**
     * date formatter to format log's date
     */
    private DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss Z");

    private void manageRectangleVHElement(Element rect) throws Exception {
        String rectId= rect.getAttributeValue("ID");
        // Integer.decode also accepts "0x", "#" and leading-zero octal forms; a missing or
        // non-numeric value throws out of this method.
        int id = Integer.decode(rect.getAttributeValue("virtualHost_id"));
        // Clearing must come first: the detail and notification children added further down would
        // otherwise pile up across passes.
        rect.removeContent().clear(); // Must be at the top, we remplace it by new view status

        rect.setAttribute("HALIGNEMENT", NHDSv2Protocol.toJavaSwingConstant(rect.getAttributeValue("HALIGNEMENT")));
        rect.setAttribute("HTEXTPOSITION", NHDSv2Protocol.toJavaSwingConstant(rect.getAttributeValue("HTEXTPOSITION")));
        rect.setAttribute("VALIGNEMENT", NHDSv2Protocol.toJavaSwingConstant(rect.getAttributeValue("VALIGNEMENT")));
        rect.setAttribute("VTEXTPOSITION", NHDSv2Protocol.toJavaSwingConstant(rect.getAttributeValue("VTEXTPOSITION")));
        rect.setAttribute("RECTID", rect.getAttributeValue("ID"));

        rect.setAttribute("ColorChangeDest", "");
        rect.setAttribute("ColorChangeMask", "");
        rect.setAttribute("ColorChangeIsDomain", "false");

        // Defaults for the not-associated case; the associated branch below overwrites them from
        // the virtual host state.
        rect.setAttribute("FOREGROUND1", model.getColorModel().getHostStatusTextColor(4));
        rect.setAttribute("FOREGROUND2", model.getColorModel().getHostStatusTextColor(4));
        rect.setAttribute("BACKGROUND1", model.getColorModel().getHostStatusBgColor(4));
        rect.setAttribute("BACKGROUND2", model.getColorModel().getHostStatusBgColor(4));

        // The OPAQUE attribute must be present or this throws. "1" and "0" become "true" and
        // "false"; any other value is left as it is.
        if (rect.getAttributeValue("OPAQUE").equals("1"))
            rect.setAttribute("OPAQUE", "true");
        else if (rect.getAttributeValue("OPAQUE").equals("0"))
            rect.setAttribute("OPAQUE", "false");

        /* Create an empty string TEXT attribute if doesn't exist */
        if (rect.getAttribute("TEXT") == null)
            rect.setAttribute("TEXT", "");


        /* Find my detail */
        DetailDataModel detailModel = null;
        RectangleModel rectangleModel = null;

        /* Find my rectangle model */
        if (!model.getRectangleModels().containsKey(rectId)) {
            _log.debug("Initialize model of rect {}", rectId);
            Element options = null;
            // A malformed _OPTIONS document is only logged, and the rectangle falls back to a
            // model built without options.
            if (rect.getAttribute("_OPTIONS")!=null && rect.getAttributeValue("_OPTIONS").length()!=0) {
                try {
                    options = Xml2Utils.getRootElement(rect.getAttributeValue("_OPTIONS"));
                } catch (JDOMException e) {
                    _log.error("Rectangle options", e);
                    // Just log!
                }
            }
            /* Create and save rectangle model */
            if (options != null) {
                rectangleModel = new RectangleModel(LanguageLoader.RECTANGLEMODELACTIONS, options);
            } else {
                rectangleModel = new RectangleModel(LanguageLoader.RECTANGLEMODELACTIONS);
            }

            if (rectangleModel.getDefaultImagePath().equals("")) {
                rectangleModel.setDefaultImagePath(rect.getAttributeValue("_ORIGINALICON"));
            }
            model.getRectangleModels().put(rectId, rectangleModel);
            // The original text is captured only when the model is first created, so later changes
            // to _ORIGINALTEXT for the same ID are not picked up.
            rectangleModel.setOriginaltext(rect.getAttributeValue("_ORIGINALTEXT"));
        } else {
            rectangleModel = (RectangleModel) model.getRectangleModels().get(rectId);
        }
        // Cleared on every pass; only the change tests below set it back to true.
        rectangleModel.setUpdated(false);

        VirtualElement ve = _sm.getVirtualHost(id);
        if (ve == null) {
            rect.setAttribute("TEXT", lang.getString("text_not_associated"));
            rect.setAttribute("_ASSOCIATED", "false");
            // Change detect
            if (rectangleModel.isAssociated()) {
                rect.setAttribute("_CHANGE", "true");
                rectangleModel.setUpdated(true);
            } else {
                rect.setAttribute("_CHANGE", "false");
                rectangleModel.setUpdated(false);
            }
            rectangleModel.setAssociated(false);
        } else {
            rectangleModel.setAssociated(true);
            rect.setAttribute("_ASSOCIATED", "true");

            /* Create and initialize detailModel with virtual host attibutes */
            rectangleModel.deleteDetail();



            /* Set text : 'TEXT" attribute support on misc characters to modify text with element name or output */
            String text = rectangleModel.getOriginaltext().replace("NULL", ve._name);
            // Replacements run in this order on the text captured at creation, so the stored
            // original keeps its placeholders for the next pass.
            text = text.replace("null", ve._name);
            text = text.replace("[NAME]", ve._name);
            text = text.replace("[OUTPUT]", ve._output);
            rectangleModel.setText(text);

            /* Set image path */
            String icon = rectangleModel.getImagePath(OBJECTSTATE.getTextForVeState(ve._state));

            String quarterImage = "";
            //Colorize
            rect.setAttribute("ColorChangeDest", "");
            rect.setAttribute("ColorChangeMask", "");
            rect.setAttribute("ColorChangeIsDomain", "false");
            // OPAQUE may already be "true" here from the conversion above, hence both spellings.
            // For non-opaque rectangles the status background colour goes to the foreground and
            // the text colour to the background.
            if (! rect.getAttributeValue("OPAQUE").equals("1") && ! rect.getAttributeValue("OPAQUE").equals("true")) {
                rect.setAttribute("OPAQUE", "false");
                rect.setAttribute("FOREGROUND1", model.getColorModel().getSvcStatusBgColor(ve._state.ordinal()));
                rect.setAttribute("FOREGROUND2", model.getColorModel().getSvcStatusBgColor(ve._state.ordinal()));
                rect.setAttribute("BACKGROUND1", model.getColorModel().getSvcStatusTextColor(ve._state.ordinal()));
                rect.setAttribute("BACKGROUND2", model.getColorModel().getSvcStatusTextColor(ve._state.ordinal()));
                // Colour substitution applies only to non-OK, colorizable rectangles. Acknowledged
                // or downtime elements use the ack colour instead of the state colour.
                if (ve._state != VirtualElement.VeState.OK && rectangleModel.isColorizable()) {
                    if (ve.isProblemHasBeenAcknowledged() || ve.isScheduledDowntime()) {
                        rect.setAttribute("ColorChangeDest", model.getColorModel().color_bg_service_ack);
                        rect.setAttribute("FOREGROUND1", model.getColorModel().color_bg_service_ack);
                        rect.setAttribute("FOREGROUND2", model.getColorModel().color_bg_service_ack);
                    } else {
                        rect.setAttribute("ColorChangeDest", model.getColorModel().getSvcStatusBgColor(ve._state.ordinal()));
                    }
                    rect.setAttribute("ColorChangeMask", "#FFFFFF");
                    rect.setAttribute("ColorChangeIsDomain", "true");
                }
            } else {
                rect.setAttribute("OPAQUE", "true");
                rect.setAttribute("FOREGROUND1", model.getColorModel().getSvcStatusTextColor(ve._state.ordinal()));
                rect.setAttribute("FOREGROUND2", model.getColorModel().getSvcStatusTextColor(ve._state.ordinal()));
                rect.setAttribute("BACKGROUND1", model.getColorModel().getSvcStatusBgColor(ve._state.ordinal()));
                rect.setAttribute("BACKGROUND2", model.getColorModel().getSvcStatusBgColor(ve._state.ordinal()));
                if (ve.isProblemHasBeenAcknowledged() || ve.isScheduledDowntime()) {
                    rect.setAttribute("BACKGROUND1", model.getColorModel().color_bg_service_ack);
                    rect.setAttribute("BACKGROUND2", model.getColorModel().color_bg_service_ack);
                }
            }

            /* Manage DWT and acknowledged, display quarter image or change default icon */
            if (ve.getScheduledDowntimeElements() > 0) {
                // In scheduled downtime
                if (icon.length() != 0) {
                    quarterImage = "Common/dwt.png";
                } else {
                    icon = "Common/dwt.png";
                    quarterImage = "";
                }
            }
            // This runs after the downtime check, so acknowledgement wins the quarter image.
            // Example: with an empty icon and both counts above zero, icon becomes dwt.png and
            // quarterImage becomes ack.png.
            if (ve.getProblemHasBeenAcknowledgedElements() > 0) {
                // Problem acknowledged
                if (icon.length() != 0) {
                    quarterImage = "Common/ack.png";
                } else {
                    icon = "Common/ack.png";
                    quarterImage = "";
                }
            }
            /* Remplace backimage with this icon */
            rect.setAttribute("ICON", icon);
            rect.setAttribute("backImage", icon);
            // When quarter images are disabled the attribute is still written, as an empty string.
            if (_configuration.use_quarter_image)
                rect.setAttribute("quarterImage", quarterImage);
            else
                rect.setAttribute("quarterImage", "");

            /* Update detail to advanced domain */
            detailModel = new DetailDataModel();
            detailModel.setState(OBJECTSTATE.getTextForVeState(ve._state));
            detailModel.setName(ve._name);
            detailModel.setDescription(ve._description);
            detailModel.setElementUID(ve.getUuid());
            detailModel.setInfo(ve._output);
            detailModel.setSlaExecutionComment(ve._output);
            detailModel.setAcknownledged(Boolean.toString(ve.isProblemHasBeenAcknowledged()));
            detailModel.setTime(duration(new Date(ve._lastStateChange.longValue()), getGMTDate()));
            detailModel.setSlaExecutionProgress("-1");
            detailModel.setSlaReactionProgress("-1");
            rectangleModel.setActionDetail(true);
            //Update action if element support acknwoledgement
            if (ve._state != VirtualElement.VeState.OK) {
                rect.setAttribute("HAVEDETAILS", "true");
                rect.addContent(detailModel.getXml());
                rectangleModel.setActionAcknowledge(true, ve.getUuid());
                rectangleModel.setDetail(detailModel);
            } else {
                rectangleModel.setActionAcknowledge(false, null);
                rect.setAttribute("HAVEDETAILS", "false");
            }
            // Update action if element support downtimes
            if (ve.isScheduledDowntime()) {
                rectangleModel.setActionAcknowledge(false, null);
                rectangleModel.setActionDowntime(false, null);
                rectangleModel.setActionPreparedDowntime(false, null);
                rectangleModel.setActionPreparedDowntime3h(false, null);
                rectangleModel.setActionPreparedDowntime24h(false, null);
                rectangleModel.setActionDisableDowntime(true, ve.getUuid());
            } else {
                rectangleModel.setActionDowntime(true, ve.getUuid());
                rectangleModel.setActionPreparedDowntime(true, ve.getUuid());
                rectangleModel.setActionPreparedDowntime3h(true, ve.getUuid());
                rectangleModel.setActionPreparedDowntime24h(true, ve.getUuid());
                rectangleModel.setActionDisableDowntime(false, null);
                if (ve.getScheduledDowntimeElements() > 0) {
                    rectangleModel.setActionDisableDowntime(true, ve.getUuid());
                }
            }
            /* Test to know if we need to update and notify the rect element ui */
            if (ve.isScheduledDowntime() == rectangleModel.isLastDWState()
                    && ve.isProblemHasBeenAcknowledged() == rectangleModel.isLastACKState()
                    && rectangleModel.getLastStateChange().toEpochSecond() == ve._lastStateChange.longValue()
                    && (int) rectangleModel.getLastElementValue() == ve._state.ordinal()
                    && rectangleModel.getLastNumberOfProblem() == (ve.getProblemHasBeenAcknowledgedElements() + ve.getScheduledDowntimeElements())) {
                rectangleModel.setUpdated(false);
                rect.setAttribute("_CHANGE", "false");
            } else {
                // Update log
                _log.info("Update log for {} ({})", ve._name, ve._lastStateChange);
                _log.debug(" -> Model {}",  rectangleModel.getLastStateChange());
                rectangleModel.setUpdated(true);
                // Logs are fetched from the previous last-state-change before it is overwritten a
                // few lines below; swapping the order would lose events.
                List<EventModel> vl = ve.getLogs(Long.valueOf(rectangleModel.getLastStateChange().toEpochSecond()));
                pushTolog(vl);

                rectangleModel.setLastNumberOfProblem(ve.getProblemHasBeenAcknowledgedElements() + ve.getScheduledDowntimeElements());
                rectangleModel.setLastElementValue(ve._state.ordinal());
                rectangleModel.setLastStateChange(ZonedDateTime.ofInstant(Instant.ofEpochSecond(ve._lastStateChange.longValue()), ZoneId.systemDefault()));
                rect.setAttribute("_CHANGE", "true");
            }
            // Unlike the values above, the ACK and downtime flags are refreshed on every pass, not
            // only on change.
            rectangleModel.setLastACKState(ve.isProblemHasBeenAcknowledged());
            rectangleModel.setLastDWState(ve.isScheduledDowntime());

            /* Test if we need to send notification */
            if (rectangleModel.isInitialized()  && rectangleModel.isUpdated() && !rectangleModel.isNotified() && ve._state != VirtualElement.VeState.OK) {
                rectangleModel.setNotified(true);

                Element notif =  new Element("notification");

                notif.setAttribute("title", "Alert");
                // Falls back to the element name when the rectangle text is empty.
                notif.setAttribute("message", MessageFormat.format("{0}", rectangleModel.getText().isEmpty()? ve._name : rectangleModel.getText()));
                notif.setAttribute("sound", rectangleModel.getSoundPath(OBJECTSTATE.getTextForVeState(ve._state)));

                rect.addContent(notif);

            } else if (rectangleModel.isInitialized() && rectangleModel.isUpdated() && rectangleModel.isNotified() && ve._state == VirtualElement.VeState.OK) {
                rectangleModel.setNotified(false);

                Element notif =  new Element("notification");

                notif.setAttribute("title", "Recovery");
                notif.setAttribute("message", MessageFormat.format("{0}", rectangleModel.getText().isEmpty()? ve._name : rectangleModel.getText()));
                notif.setAttribute("sound", rectangleModel.getSoundPath(OBJECTSTATE.getTextForVeState(ve._state)));

                rect.addContent(notif);
            }

            rect.setAttribute("IDxml", ve.getUuid());
            rect.setAttribute("TEXT", rectangleModel.getText());
            rect.setAttribute("ACTION", Xml2Utils.toString(rectangleModel.getActionModel()));

            /* Rectangle must be initialized only after we put notification to prevent send notification on server start */
            rectangleModel.setInitialized(true);
        }
    }

    /**
     * Returns the container for this ID, created once and kept across passes. DATA is parsed on
     * every call, and a parse error propagates even when the container already exists. If
     * construction fails it is only logged, and null is returned.
     */
    private EventsLogContainerModel manageEventsLogElement(final Element el) throws JDOMException, IOException {
        EventsLogContainerModel retour = null;
        String id = el.getAttributeValue("ID");
        Element root = Xml2Utils.getRootElement(el.getAttributeValue("DATA"));
        // Events log elements are never flagged as changed here.
        el.setAttribute("_CHANGE", "false");

        // Check if EventsLogContainerModel exists in eventslogContainers, and create object if not.
        if (!eventslogContainers.containsKey(id)) {
            _log.info("Put eventLogContainer {}", id);
            try {
                eventslogContainers.put(id, new EventsLogContainerModel(id, root));
            } catch (Exception e) {
                _log.error("EventsLogContainer Initialization", e);
            }
        }
        retour = eventslogContainers.get(id);
        return retour;
    }

    /**
     * Get only output if long output is blank, else put output [br -> \n] longoutput [br -> \n]/
     */
    private String getOutput(final ElementModel supervisedElement) {
        StringBuilder output = new StringBuilder();
        output.append(supervisedElement.getOutput().replace("\n", "\\n"));
        if (supervisedElement.getLongOutput() != null && supervisedElement.getLongOutput().length() != 0 && ! supervisedElement.getLongOutput().equals(supervisedElement.getOutput()) ) {
            output.append("\\n");
            output.append(supervisedElement.getLongOutput().replace("\n", "\\n"));
        }
        return output.toString().replaceAll("\\\\n+$", "");
    }

    /**
     * Add text replacement if need
     */
    private String textReplacements(String text, ElementModel supervisedElement) {
        // A null text or null element yields an empty string, not null.
        if (text == null || supervisedElement == null)
            return "";
        try {
            // Matching is case-sensitive: "null" and "NULL" are separate passes, and both are
            // applied before the bracket placeholders.
            text = text.replace("null", supervisedElement.getName());
            text = text.replace("NULL", supervisedElement.getName());
            // Bracket placeholders are processed only if the text holds both bracket characters
            // somewhere.
            if (text.contains("[") && text.contains("]")) {

                text =  text.replace("[NAME]", supervisedElement.getName());
                text =  text.replace("[OUTPUT]", getOutput(supervisedElement));
                text =  text.replace("[LAST_CHANGE]", dateFormatter.format(supervisedElement.getLastStateChange()));
                text =  text.replace("[LAST_CHECK]", dateFormatter.format(supervisedElement.getLastStateChange()));

                // manage [VALUE_<metricName>]
                String target;
                String value;
                // Each pass replaces every occurrence of the exact token found, so duplicates cost
                // one lookup. A token with no closing ']' makes indexOf return -1; substring then
                // throws, and the catch below returns the text as replaced so far.
                while (text.contains("[VALUE_")) {
                    int start = text.indexOf("[VALUE_");
                    int end = text.indexOf(']', start);
                    target = text.substring(start, end + 1);
                    // 7 is the length of "[VALUE_": "[VALUE_cpu]" gives metric "cpu".
                    String metric = text.substring(start+7, end);
                    value = valueOfMetric(metric, supervisedElement);
                    text =  text.replace(target, value);
                }

                // manage [MAX_<metricName>]
                while (text.contains("[MAX_")) {
                    int start = text.indexOf("[MAX_");
                    int end = text.indexOf(']', start);
                    target = text.substring(start, end + 1);
                    // 5 is the length of "[MAX_".
                    String metric = text.substring(start+5, end);
                    value = maxOfMetric(metric, supervisedElement);
                    text =  text.replace(target, value);
                }


                //manage [PERCENT_<metricName>]
                while (text.contains("[PERCENT_")) {
                    int start = text.indexOf("[PERCENT_");
                    int end = text.indexOf(']', start);
                    target = text.substring(start, end + 1);
                    // 9 is the length of "[PERCENT_".
                    String metric = text.substring(start+9, end);
                    value = percentOfMetric(metric, supervisedElement);
                    text =  text.replace(target, value);
                }
            }
        } catch (Exception e) {
            // On any failure the partly replaced text is returned rather than the original.
            _log.error("Fail in text replacement : " + text, e);
        }
        return text;
    }
}
