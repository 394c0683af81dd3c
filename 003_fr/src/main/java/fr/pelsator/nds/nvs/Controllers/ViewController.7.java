package fr.pelsator.nds.nvs.Controllers;
import fr.fenvavio.common.Xml2Utils;
import fr.fenvavio.ui.TrafficLights;
import fr.pelsator.nds.lib.commons.NHDSv2Protocol;
import fr.pelsator.nds.lib.commons.SupElementUUID;
import fr.pelsator.nds.lib.ncas.models.ElementModel;
import fr.pelsator.nds.lib.ncas.models.MetricModel;
import fr.pelsator.nds.lib.player.models.ChartModel;
import fr.pelsator.nds.lib.player.models.nla.NLAModel;
import fr.pelsator.nds.lib.rest.ncas.GraphMetricResponse;
import fr.pelsator.nds.lib.rest.ncas.GraphResponse;
import fr.pelsator.nds.lib.rest.ncas.GraphsResponse;
import fr.pelsator.nds.nsas.server.ServerController;
import fr.pelsator.nds.nvs.Data.OBJECTSTATE;
import fr.pelsator.nds.nvs.Data.SharedMemories.MonitoringSharedMemory;
import fr.pelsator.nds.nvs.Data.ViewModel;
import fr.pelsator.nds.nvs.Data.VirtualElement;
import fr.pelsator.nds.nvs.Languages.LanguageLoader;
import fr.pelsator.nds.nvs.Languages.V3_NHDSText;
import java.io.IOException;
import java.text.MessageFormat;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ViewController extends Thread {
    private final static Logger _log = LoggerFactory.getLogger(ViewController.class);
    /**
     * Resolved once when the class loads, so a later change to the default locale is not picked
     * up.
     */
    private static ResourceBundle lang = ResourceBundle.getBundle(V3_NHDSText.class.getName(), Locale.getDefault());

    private MonitoringSharedMemory _sm;

    /**
     * Holds the rectangle and chart models keyed by the element's ID attribute. They persist
     * across calls and carry the previous values used for change detection.
     */
    private ViewModel model = new ViewModel();

    private DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss Z");

    /**
     * Rewrites one rectangle element in place from the supervised element found through IDxml. It
     * sets STATE, TOOLTIP, TEXT, _ASSOCIATED and _CHANGE, and adds notification children when
     * needed. The model for the ID is created on first sight and reused afterwards.
     */
    private void manageNlaElement(Element nla) throws JDOMException, IOException {

        String nlaId = nla.getAttributeValue("ID"),
                idXml = nla.getAttributeValue("IDxml");
        NLAModel nlaModel = null;

        if (!model.getNlaModels().containsKey(nlaId)) {
            // if this rectangle not been initialized
            Element options = null;
            // An empty value and the literal text "null" both count as no options.
            if (nla.getAttribute("_OPTIONS") != null
                    && !nla.getAttributeValue("_OPTIONS").isEmpty()
                    && !nla.getAttributeValue("_OPTIONS").equals("null")) {
                // the option might exist
                try {
                    options = Xml2Utils.getRootElement(nla.getAttributeValue("_OPTIONS"));
                } catch (JDOMException e) {
                    _log.error("Rectangle options", e);
                }
                finally {
                    // The attribute is removed whether or not it parsed, and it is read only when
                    // no model exists for this ID. A parse failure therefore means default options
                    // for the life of the model.
                    nla.removeAttribute("_OPTIONS");
                }
            }

            if (options != null) {
                // options exists we use it
                nlaModel = new NLAModel(LanguageLoader.RECTANGLEMODELACTIONS, options);
            } else {
                // no options exists we generate default one
                nlaModel = new NLAModel(LanguageLoader.RECTANGLEMODELACTIONS);
            }

            //store this nlaModel
            model.getNlaModels().put(nlaId, nlaModel);
            // retrieve the original original text, in case of the text change during runtime
            nlaModel.setOriginaltext(nla.getAttributeValue("_ORIGINALTEXT"));
        } else {
            // return the nlaModel
            nlaModel = model.getNlaModels().get(nlaId);
        }

        // removing all previous children
        nla.removeContent().clear();

        // convert nds constants to java swing constants
        nla.setAttribute("HALIGNEMENT", NHDSv2Protocol.toJavaSwingConstant(nla.getAttributeValue("HALIGNEMENT")));
        nla.setAttribute("HTEXTPOSITION", NHDSv2Protocol.toJavaSwingConstant(nla.getAttributeValue("HTEXTPOSITION")));
        nla.setAttribute("VALIGNEMENT", NHDSv2Protocol.toJavaSwingConstant(nla.getAttributeValue("VALIGNEMENT")));
        nla.setAttribute("VTEXTPOSITION", NHDSv2Protocol.toJavaSwingConstant(nla.getAttributeValue("VTEXTPOSITION")));

        SupElementUUID elementUUID = null;
        ElementModel supervisedElement = null;
        if (idXml != null) {
            elementUUID = new SupElementUUID(idXml);
            supervisedElement = (ElementModel) _sm.getElement(elementUUID);
        }


        // _CHANGE is "true" only on the move from associated to unassociated; an element that
        // stays unassociated reports "false".
        if (elementUUID == null || supervisedElement == null) {
            // then it's not associated, the supervisedElement is not existing
            if (nlaModel.isAssociated()) {
                // the object was previously associated, then it's updated
                nlaModel.setUpdated(true);
                nla.setAttribute("_CHANGE", "true");
            } else {
                nlaModel.setUpdated(false);
                nla.setAttribute("_CHANGE", "false");
            }
            nlaModel.setAssociated(false);
            nla.setAttribute("_ASSOCIATED", "false");

        } else {
            //object is associated ! magic time !
            // the supervisedElement exist, it's very likely than the element exist too.

            nlaModel.setAssociated(true);
            nla.setAttribute("_ASSOCIATED", "true");
        }

        if (nlaModel.isAssociated()) {
            int state = 3,
                    current_state;
            nlaModel.setText(textReplacements(nlaModel.getOriginaltext(), supervisedElement));
            nlaModel.setTooltip(supervisedElement.getOutput());
            boolean downtime = supervisedElement.isScheduledDowntimeDepth();
            boolean acknowledged = supervisedElement.isProblemHasBeenAcknowledged();
            String last_check_string = dateFormatter.format(supervisedElement.getLastCheck());
            current_state = supervisedElement.getCurrentState();

            // Both elementUUID and supervisedElement are non-null here, because associated is set
            // true only when both were found. State starts at 3 and HOSTGROUP keeps it. For hosts,
            // 1 becomes 2; for hosts and services, acknowledgement or downtime forces 4 whatever
            // the current state.
            switch (elementUUID.getType()) { //todo define constants values instead of hard codes numbers
                case HOST:
                    state = current_state;
                    if (state == 1) // map host state 1 onto state 2
                        state = 2;
                    if (acknowledged) state = 4;
                    if (downtime) state = 4;
                    break;
                case SERVICE:
                    state = current_state;
                    if (acknowledged) state = 4;
                    if (downtime) state = 4;
                    break;
                case HOSTGROUP:
                    break;
                // Any other type returns before STATE, TOOLTIP and TEXT are written and before the
                // model is marked initialized, although _ASSOCIATED is already "true".
                default:
                    return;
            }

            // While a downtime runs, only the unschedule action is offered. Outside downtime the
            // acknowledge action is left as it was set before.
            if (downtime) {
                // downtime is in progress, then the only option is to unschedule
                nlaModel.setActionAcknowledge(false, null);
                nlaModel.setActionDowntime(false, null);
                nlaModel.setActionPreparedDowntime(false, null);
                nlaModel.setActionDisableDowntime(true, elementUUID.getUuid());
            } else {
                nlaModel.setActionDowntime(true, elementUUID.getUuid());
                nlaModel.setActionPreparedDowntime(true, elementUUID.getUuid());
                nlaModel.setActionDisableDowntime(false, null);
            }

            nlaModel.setState(state);


            // Updated depends on downtime, acknowledgement and the last check text only, not on
            // the mapped state. The last check text is stored only when one of them differs.
            if (downtime == nlaModel.isLastDWState() && acknowledged == nlaModel.isLastACKState() && nlaModel.getLastCheckString().contentEquals(last_check_string)) {
                //nothing change, no need to redraw
                nlaModel.setUpdated(false);
            } else {
                //one or more components are changed, then let's make a real update
                nlaModel.setLastCheckString(last_check_string);
                nlaModel.setUpdated(true);
            }

            // update the nlaModel values
            nlaModel.setLastACKState(acknowledged);
            nlaModel.setLastDWState(downtime);

            //notification
            if (!nlaModel.isNotified() && supervisedElement.getCurrentNotificationNumber() == 1) {
                //entering in alert
                nlaModel.setNotified(true);
                Element notif = new Element("notification");
                notif.setAttribute("title", "Alert");
                notif.setAttribute("message", MessageFormat.format("{0}", nlaModel.getOriginaltext().isEmpty() ? idXml : nlaModel.getText()));
                notif.setAttribute("sound", nlaModel.getSoundPath(OBJECTSTATE.getTextForNagiosService(nlaModel.getState())));
                nla.addContent(notif);
            } else if (nlaModel.isNotified() && supervisedElement.getCurrentNotificationNumber() == 0) {
                //recovery
                nlaModel.setNotified(false);
                Element notif = new Element("notification");
                notif.setAttribute("title", "Recovery");
                notif.setAttribute("message", MessageFormat.format("{0}", nlaModel.getOriginaltext().isEmpty() ? idXml : nlaModel.getText()));
                notif.setAttribute("sound", nlaModel.getSoundPath(OBJECTSTATE.getTextForNagiosService(nlaModel.getState())));
                nla.addContent(notif);
            } // end of notification task
        } else {
            // With no original text the label stays empty; otherwise it shows the localized
            // not-associated text.
            nlaModel.setText(nlaModel.getOriginaltext().isEmpty() ? "" : lang.getString("text_not_associated"));
            nlaModel.setTooltip(lang.getString("text_not_associated"));
            nlaModel.setActionAcknowledge(false, null);
            nlaModel.setActionDowntime(false, null);
            nlaModel.setActionPreparedDowntime(false, null);
            nlaModel.setActionDisableDowntime(false, null);
        }

        //update the nlaModel information
        nla.setAttribute("STATE", Integer.toString(nlaModel.getState()));
        nla.setAttribute("TOOLTIP", nlaModel.getTooltip());
        nla.setAttribute("TEXT", nlaModel.getText());

        //declare that this nlaModel has already been initialized
        nlaModel.setInitialized(true);
    }

    /**
     * Same flow as manageNlaElement for an element bound through virtualHost_id. STATE carries a
     * TrafficLights.Mode ordinal, and the placeholders "NULL", "null" and "[NAME]" in the original
     * text are replaced with the element's name.
     */
    private void manageNlaVirtualElement(Element nla) throws IOException {
        // use to change the backgroundColor
        TrafficLights.Mode state = TrafficLights.Mode.OFF;
        // stores the previous state
        int previous_state = TrafficLights.Mode.OFF.ordinal();

        VirtualElement ve;

        String nlaId = nla.getAttributeValue("ID");
        NLAModel nlaModel = null;

        if (!model.getNlaModels().containsKey(nlaId)) {
            Element options = null;
            if (nla.getAttribute("_OPTIONS") != null
                    && !nla.getAttributeValue("_OPTIONS").isEmpty()
                    && !nla.getAttributeValue("_OPTIONS").equals("null")) {
                // the option might exist
                try {
                    options = Xml2Utils.getRootElement(nla.getAttributeValue("_OPTIONS"));
                } catch (JDOMException e) {
                    _log.error("Rectangle options", e);
                }
                finally {
                    nla.removeAttribute("_OPTIONS");
                }
            }

            if (options != null) {
                // options exists we use it
                nlaModel = new NLAModel(LanguageLoader.RECTANGLEMODELACTIONS, options);
            } else {
                // no options exists we generate default one
                nlaModel = new NLAModel(LanguageLoader.RECTANGLEMODELACTIONS);
            }

            //store this nlaModel
            model.getNlaModels().put(nlaId, nlaModel);
            // retrieve the original text
            nlaModel.setOriginaltext(nla.getAttributeValue("_ORIGINALTEXT"));
        } else {
            // return the nlaModel
            nlaModel = model.getNlaModels().get(nlaId);
            // Read before the state is recomputed, so the comparison below sees the value from the
            // last pass.
            previous_state = nlaModel.getState();
        }

        // removing all previous children
        nla.removeContent().clear();

        // convert nds constants to java swing constants
        nla.setAttribute("HALIGNEMENT", NHDSv2Protocol.toJavaSwingConstant(nla.getAttributeValue("HALIGNEMENT")));
        nla.setAttribute("HTEXTPOSITION", NHDSv2Protocol.toJavaSwingConstant(nla.getAttributeValue("HTEXTPOSITION")));
        nla.setAttribute("VALIGNEMENT", NHDSv2Protocol.toJavaSwingConstant(nla.getAttributeValue("VALIGNEMENT")));
        nla.setAttribute("VTEXTPOSITION", NHDSv2Protocol.toJavaSwingConstant(nla.getAttributeValue("VTEXTPOSITION")));

        // Integer.decode also accepts "0x" hex and leading-zero octal. A missing attribute throws
        // NullPointerException and a malformed one NumberFormatException, both reaching the
        // caller.
        int id = Integer.decode(nla.getAttributeValue("virtualHost_id"));
        ve = _sm.getVirtualHost(id);
        // This return leaves STATE, TOOLTIP and TEXT as they were and does not mark the model
        // initialized.
        if (ve == null) {
            // then it's not associated, the supervisedElement is not existing
            if (nlaModel.isAssociated()) {
                // the object was previously associated, then it's updated
                nlaModel.setUpdated(true);
                nla.setAttribute("_CHANGE", "true");
            } else {
                nlaModel.setUpdated(false);
                nla.setAttribute("_CHANGE", "false");
            }
            nlaModel.setAssociated(false);
            nla.setAttribute("_ASSOCIATED", "false");
            return;
        }

        // ve is associated
        nlaModel.setAssociated(true);
        nla.setAttribute("_ASSOCIATED", "true");

        if (nlaModel.isAssociated()) {
            //switch the status of the ve to the rectangle state
            switch (ve._state) {
                // OK is green, WARNING orange and CRITICAL red. Acknowledgement or scheduled
                // downtime turns a warning or critical blue. UNKNOWN and any other state give OFF.
                case OK:
                    state = TrafficLights.Mode.GREEN;
                    break;
                case WARNING:
                    state = TrafficLights.Mode.ORANGE;
                    if (ve.isProblemHasBeenAcknowledged() || ve.isScheduledDowntime())
                        state = TrafficLights.Mode.BLUE;
                    break;
                case CRITICAL:
                    state = TrafficLights.Mode.RED;
                    if (ve.isProblemHasBeenAcknowledged() || ve.isScheduledDowntime())
                        state = TrafficLights.Mode.BLUE;
                    break;
                case UNKNOWN:
                default:
                    state = TrafficLights.Mode.OFF;
                    break;
            }

            // Stored as the enum ordinal, so reordering TrafficLights.Mode changes the STATE
            // values sent. Updated then becomes true when the ordinal differs from the previous
            // one or the model has not finished a pass.
            nlaModel.setState(state.ordinal());


            // nothing changed if the previous state == new value and
            // if it's not the first initialisation.
            nlaModel.setUpdated(nlaModel.getState() != previous_state || !nlaModel.isInitialized());


            // replace the name placeholders by the name of the ve
            nlaModel.setText(nlaModel.getOriginaltext()
                    .replace("NULL", ve._name)
                    .replace("null", ve._name)
                    .replace("[NAME]", ve._name)
            );

            nlaModel.setTooltip(ve._output);

            // Notifications fire only on a state change or a first pass. Any non-OK state raises
            // one alert, and only a return to OK raises the recovery. The message falls back to
            // the numeric virtualHost_id when there is no original text.
            if (nlaModel.isUpdated()) {
                // notifications:
                if (!nlaModel.isNotified() && ve._state != VirtualElement.VeState.OK) {
                    //alert
                    nlaModel.setNotified(true);
                    Element notif = new Element("notification");
                    notif.setAttribute("title", "Alert");
                    notif.setAttribute("message", MessageFormat.format("{0}", nlaModel.getOriginaltext().isEmpty() ? id : nlaModel.getText()));
                    notif.setAttribute("sound", nlaModel.getSoundPath(OBJECTSTATE.getTextForVeState(ve._state)));
                    nla.addContent(notif);
                } else if (nlaModel.isNotified() && ve._state == VirtualElement.VeState.OK) {
                    //recovery
                    nlaModel.setNotified(false);
                    Element notif = new Element("notification");
                    notif.setAttribute("title", "Recovery");
                    notif.setAttribute("message", MessageFormat.format("{0}", nlaModel.getOriginaltext().isEmpty() ? id : nlaModel.getText()));
                    notif.setAttribute("sound", nlaModel.getSoundPath(OBJECTSTATE.getTextForVeState(ve._state)));
                    nla.addContent(notif);
                }
            } // end of notification task
        } else {
            nlaModel.setText(nlaModel.getOriginaltext().isEmpty() ? "" : lang.getString("text_not_associated"));
            nlaModel.setTooltip(lang.getString("text_not_associated"));
            nlaModel.setActionAcknowledge(false, null);
            nlaModel.setActionDowntime(false, null);
            nlaModel.setActionPreparedDowntime(false, null);
            nlaModel.setActionDisableDowntime(false, null);
        }

        //update the nlaModel information
        nla.setAttribute("STATE", Integer.toString(nlaModel.getState()));
        nla.setAttribute("TOOLTIP", nlaModel.getTooltip());
        nla.setAttribute("TEXT", nlaModel.getText());

        //declare that this nlaModel has already been initialized
        nlaModel.setInitialized(true);
    }

    /**
     * Adapt the chart options following the change of the supervised element
     *
     * @param graph chart xml elements
     */
    private void manageGraphElement(Element graph) throws Exception {
        // Gauge types get one chosen metric, "xy" gets series from the collect worker, and any
        // other type gets every metric. A missing GRAPHTYPE makes the string switch throw
        // NullPointerException. WIDTH and GRAPHDURATION are decoded as with Integer.decode, so
        // they also accept hex.
        String rectId = graph.getAttributeValue("ID"),
                id = graph.getAttributeValue("IDxml");

        final int width = Integer.decode(graph.getAttributeValue("WIDTH"));
        final int duration = Integer.decode(graph.getAttributeValue("GRAPHDURATION"));
        // Integer division, then a clamp to 1..500. WIDTH 300 gives 75, WIDTH 3 gives 0 and
        // becomes 1, and WIDTH 4000 gives 1000 and becomes 500.
        long step = width / 4;
        if (step < 1) step = 1;
        if (step > 500) step = 500;
        // the supervised element associated to this chart
        SupElementUUID elementUUID = null;
        ElementModel supervisedElement = null;
        ZonedDateTime last_state;
        int current_state;
        boolean downtime,
                acknowledged;
        ChartModel chartModel = null;
        String text;


        if (!model.getChartModels().containsKey(rectId)) {
            // this rectangle hasn't been initialized
            Element options = null;
            // Only a non-empty value is parsed, and the attribute stays on the element.
            if (graph.getAttribute("_OPTIONS") != null
                    && graph.getAttributeValue("_OPTIONS").length() != 0) {
                //options exist continue
                try {
                    options = Xml2Utils.getRootElement(graph.getAttributeValue("_OPTIONS"));
                } catch (JDOMException e) {
                    _log.error("Chart options", e);
                }
            }

            if (options != null) {
                chartModel = new ChartModel(options);
            } else {
                chartModel = new ChartModel();
            }

            // store the new chartModel
            model.getChartModels().put(rectId, chartModel);
            chartModel.setOriginaltext(graph.getAttributeValue("_ORIGINALTEXT"));
            // The original text is read once per ID; later passes use the copy held by the model.
            graph.removeAttribute("_ORIGINALTEXT");
        } else {
            chartModel = model.getChartModels().get(rectId);
        }

        // look up the supervised element
        if (id != null) {
            elementUUID = new SupElementUUID(id);
            supervisedElement = (ElementModel) _sm.getElement(elementUUID);
        }
        // Also reached when IDxml is absent. _CHANGE is "true" only when the chart was associated
        // on the previous pass.
        if (supervisedElement == null) {
            //the supervised element do not exist or it has been removed
            _log.debug("Element not find or corrupt : {}", id);
            graph.setAttribute("_ASSOCIATED", "false");
            if (chartModel.isAssociated())
                graph.setAttribute("_CHANGE", "true");
            else
                graph.setAttribute("_CHANGE", "false");
            chartModel.setAssociated(false);
            return;
        }
        chartModel.setAssociated(true);

        graph.setAttribute("_ASSOCIATED", "true");

        last_state = supervisedElement.getLastCheck();
        // Change detection rests only on the last check time; state, acknowledgement and downtime
        // are not compared. ZonedDateTime.compareTo returns 0 only for the same instant, local
        // time and zone, so the same instant in another zone counts as a change. A model that has
        // not finished a pass is never treated as unchanged.
        if (chartModel.isInitialized()
                && last_state.compareTo(chartModel.getLastStateChange()) == 0) {
            //nothing changed since the last check, no deeper process
            graph.setAttribute("_CHANGE", "false");
            chartModel.setUpdated(false);
            return;
        }

        // The "Z" pattern letter writes the offset as +HHMM.
        graph.setAttribute("_LAST_CHECK", dateFormatter.format(last_state));
        graph.setAttribute("_CHANGE", "true");
        chartModel.setLastStateChange(last_state);
        chartModel.setUpdated(true);

        current_state = supervisedElement.getCurrentState();
        acknowledged = supervisedElement.isProblemHasBeenAcknowledged();
        downtime = supervisedElement.isScheduledDowntimeDepth();


        text = textReplacements(chartModel.getOriginaltext(), supervisedElement);
        graph.setAttribute("TEXT", text);
        graph.setAttribute("ID", rectId);
        graph.setAttribute("OPAQUE", "true");

        graph.setAttribute("BACKGROUND1", chartModel.getGraph_color1());
        graph.setAttribute("FOREGROUND1", chartModel.getGraph_color2());

        // convert nds constants to java swing constants
        graph.setAttribute("HALIGNEMENT", NHDSv2Protocol.toJavaSwingConstant(graph.getAttributeValue("HALIGNEMENT")));
        graph.setAttribute("HTEXTPOSITION", NHDSv2Protocol.toJavaSwingConstant(graph.getAttributeValue("HTEXTPOSITION")));
        graph.setAttribute("VALIGNEMENT", NHDSv2Protocol.toJavaSwingConstant(graph.getAttributeValue("VALIGNEMENT")));
        graph.setAttribute("VTEXTPOSITION", NHDSv2Protocol.toJavaSwingConstant(graph.getAttributeValue("VTEXTPOSITION")));


        // remove all children elements
        graph.removeContent().clear();

        // generate graph information
        switch (graph.getAttributeValue("GRAPHTYPE")) {
            case "flatSimpleBarGauge":
            case "flatSimpleCircleGauge":
            case "flatPercentCircleGauge":
                // The acknowledgement colour replaces the status colour when acknowledged or in
                // downtime. The status name still follows current_state.
                graph.setAttribute("color", model.getColorModel().getSvcStatusBgColor(current_state));
                if (acknowledged || downtime) graph.setAttribute("color", model.getColorModel().color_bg_service_ack);
                graph.setAttribute("status", getSvcStatusName(current_state));
                // Placeholder metric with range 0 to 100, warn 80, crit 90 and value 0, named
                // UNKNOWN, with the colour forced to that of state 3.
                if (supervisedElement.getPerfdata().isEmpty()) {
                    //add a new element to indicate no perf data have been found
                    Element metricElement;
                    metricElement = new Element("metric");
                    graph.addContent(metricElement);
                    metricElement.setAttribute("min", "0");
                    metricElement.setAttribute("max", "100");
                    metricElement.setAttribute("warn", "80");
                    metricElement.setAttribute("crit", "90");
                    metricElement.setAttribute("metric_name", "UNKNOWN");
                    metricElement.setAttribute("unit_name", "");
                    Element valueElement = new Element("value");
                    metricElement.addContent(valueElement);
                    valueElement.setText("0");
                    graph.setAttribute("color", model.getColorModel().getSvcStatusBgColor(3));
                } else {
                    // pick a preferred metric by name, otherwise the first one
                    MetricModel mm = null;
                    Map.Entry<String, MetricModel> perfdata;
                    // The first entry in the map's iteration order that matches any of the four
                    // names wins, so these checks are not a priority list. If "avg" is iterated
                    // before "used", "avg" is chosen. The array usage check is a case-sensitive
                    // substring match; the other three are whole-key matches that ignore case.
                    Iterator<Map.Entry<String, MetricModel>> it = supervisedElement.getPerfdata().entrySet().iterator();
                    while (it.hasNext()) {
                        perfdata = it.next();
                        if (perfdata.getKey().equalsIgnoreCase("used")) {
                            mm = perfdata.getValue();
                            break;
                        }
                        if (perfdata.getKey().equalsIgnoreCase("cpu_total")) {
                            mm = perfdata.getValue();
                            break;
                        }
                        if (perfdata.getKey().equalsIgnoreCase("avg")) {
                            mm = perfdata.getValue();
                            break;
                        }
                        if (perfdata.getKey().contains("array.space.usage.percentage")) {
                            mm = perfdata.getValue();
                            break;
                        }
                    }
                    if (mm == null) {
                        // Perfdata is non-empty in this branch, so next() always finds an entry.
                        // The fallback is the first entry in map order.
                        mm = supervisedElement.getPerfdata().values().iterator().next();
                    }

                    Element metricElement = new Element("metric");
                    metricElement.setAttribute("min", Double.toString(mm.getMinimum()));
                    metricElement.setAttribute("max", Double.toString(mm.getMaximum()));
                    metricElement.setAttribute("warn", Double.toString(mm.getWarning()));
                    metricElement.setAttribute("crit", Double.toString(mm.getCritical()));
                    metricElement.setAttribute("metric_name", mm.getName());
                    metricElement.setAttribute("unit_name", mm.getUnit());
                    Element valueElement = new Element("value");
                    metricElement.addContent(valueElement);
                    valueElement.setText(Double.toString(mm.getValue()));
                    graph.addContent(metricElement);
                }

                break;

            case "xy":
                // Start is the last check minus GRAPHDURATION seconds, truncated to whole seconds.
                // A duration of 3600 gives a one-hour window ending at the last check. duration *
                // 1000 is an int product, so a duration above 2147483 seconds wraps before it is
                // widened to long.
                final Date start = new Date(last_state.toEpochSecond() * 1000 - duration * 1000);
                GraphsResponse graphElements;
                CollectController cw = ServerController.getInstance().getCollectWorker();
                try {
                    // break leaves the switch, not the method, so the chart is still marked
                    // initialized with no metric children, since they were removed above.
                    if ((cw == null) || !cw.isAlive()) {
                        _log.error("CollectWorker problem - Null Pointer !", (cw == null));
                        _log.error("CollectWorker problem - Alive ? {} !", (cw != null && cw.isAlive()));
                        break;
                    }

                    graphElements = cw.getGraph(elementUUID, start, new Date(last_state.toEpochSecond() * 1000), step);
                    // A null response or an empty query list leaves the chart with no series.
                    if (graphElements == null || graphElements.queries.isEmpty()) {
                        _log.error("Graph callable return null value");
                        break;
                    }

                    // append graph element to this XML
                    for (GraphResponse query : graphElements.queries) {
                        for (GraphMetricResponse metric : query.metrics) {
                            graph.addContent(metric.getV2XmlElement());
                        }
                    }
                } catch (Exception e) {
                    // Any failure here is logged, and the chart keeps whatever series were
                    // appended before it.
                    _log.error("Get Graph", e);
                }
                break;
            default:
                // one metric element per perfdata value
                graph.setAttribute("color", model.getColorModel().getSvcStatusBgColor(current_state));
                if (acknowledged || downtime) graph.setAttribute("color", model.getColorModel().color_bg_service_ack);
                graph.setAttribute("status", getSvcStatusName(current_state));
                // Each perfdata entry becomes one metric child, in the map's iteration order.
                if (supervisedElement.getPerfdata().isEmpty()) {
                    //add a new element to indicate no perf data have been found
                    Element metricElement;
                    metricElement = new Element("metric");
                    graph.addContent(metricElement);
                    metricElement.setAttribute("min", "0");
                    metricElement.setAttribute("max", "100");
                    metricElement.setAttribute("warn", "80");
                    metricElement.setAttribute("crit", "90");
                    metricElement.setAttribute("metric_name", "UNKNOWN");
                    metricElement.setAttribute("unit_name", "");
                    Element valueElement = new Element("value");
                    metricElement.addContent(valueElement);
                    valueElement.setText("0");
                    graph.setAttribute("color", model.getColorModel().getSvcStatusBgColor(3));
                } else {
                    // perfdata values exist display it

                    //todo add multiple graph base on service type
                    for (MetricModel mm : supervisedElement.getPerfdata().values()) {
                        Element metricElement = new Element("metric");
                        metricElement.setAttribute("min", Double.toString(mm.getMinimum()));
                        metricElement.setAttribute("max", Double.toString(mm.getMaximum()));
                        metricElement.setAttribute("warn", Double.toString(mm.getWarning()));
                        metricElement.setAttribute("crit", Double.toString(mm.getCritical()));
                        metricElement.setAttribute("metric_name", mm.getName());
                        metricElement.setAttribute("unit_name", mm.getUnit());
                        Element valueElement = new Element("value");
                        metricElement.addContent(valueElement);
                        valueElement.setText(Double.toString(mm.getValue()));
                        graph.addContent(metricElement);
                    }
                }
                break;
        }

        //declare that this chartModel has already been initialized
        chartModel.setInitialized(true);
    }
}
