package fr.pelsator.nds.nvs.Controllers;
import fr.fenvavio.common.Xml2Utils;
import fr.pelsator.nds.lib.commons.NHDSv2Protocol;
import fr.pelsator.nds.lib.commons.SupElementUUID;
import fr.pelsator.nds.lib.ncas.models.AcknowledgeModel;
import fr.pelsator.nds.lib.ncas.models.DowntimeModel;
import fr.pelsator.nds.lib.ncas.models.ElementModel;
import fr.pelsator.nds.lib.ncas.models.HostModel;
import fr.pelsator.nds.lib.ncas.models.ServiceModel;
import fr.pelsator.nds.lib.player.models.DetailDataModel;
import fr.pelsator.nds.lib.player.models.EventsModels.AcknowledgeEventModel;
import fr.pelsator.nds.lib.player.models.EventsModels.DowntimeEventModel;
import fr.pelsator.nds.lib.player.models.EventsModels.StatusEventModel;
import fr.pelsator.nds.lib.player.models.rectangle.RectangleModel;
import fr.pelsator.nds.nsas.server.ServerController;
import fr.pelsator.nds.nsas.session.ConfigurationModel;
import fr.pelsator.nds.nvs.Data.OBJECTSTATE;
import fr.pelsator.nds.nvs.Data.SharedMemories.MonitoringSharedMemory;
import fr.pelsator.nds.nvs.Data.ViewModel;
import fr.pelsator.nds.nvs.Languages.LanguageLoader;
import fr.pelsator.nds.nvs.Languages.V3_NHDSText;
import java.text.MessageFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import org.jdom2.Content;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A thread whose manageRectangleElement rebuilds a rectangle XML element from the monitoring
 * shared memory on each call. Per-rectangle state persists in model, keyed by the ID attribute.
 */
public class ViewController extends Thread {
    private static final Logger _log = LoggerFactory.getLogger(ViewController.class);

    /**
     * Loaded once per class with the default locale at load time.
     */
    private static ResourceBundle lang = ResourceBundle.getBundle(V3_NHDSText.class.getName(), Locale.getDefault());
    private MonitoringSharedMemory _sm;
    private ViewModel model = new ViewModel();
    private final ConfigurationModel _configuration;
    /**
     * The Z in the pattern needs a zoned value. The strings it produces are compared between
     * passes, so changing the pattern makes every rectangle report one change.
     */
    private DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss Z");

    /**
     * Changes rect in place: removes its children, rewrites its attributes, and adds problem,
     * detail and notification children. The ID attribute is the key into the rectangle models.
     */
    private void manageRectangleElement(Element rect) throws Exception {
        final String rectId = rect.getAttributeValue("ID");
        final String idXml = rect.getAttributeValue("IDxml");

        // Suppression du contenu existant pour mise a jour
        rect.removeContent().clear();

        // Conversion des constantes vers les constantes Swing
        rect.setAttribute("HALIGNEMENT", NHDSv2Protocol.toJavaSwingConstant(rect.getAttributeValue("HALIGNEMENT")));
        rect.setAttribute("HTEXTPOSITION", NHDSv2Protocol.toJavaSwingConstant(rect.getAttributeValue("HTEXTPOSITION")));
        rect.setAttribute("VALIGNEMENT", NHDSv2Protocol.toJavaSwingConstant(rect.getAttributeValue("VALIGNEMENT")));
        rect.setAttribute("VTEXTPOSITION", NHDSv2Protocol.toJavaSwingConstant(rect.getAttributeValue("VTEXTPOSITION")));
        rect.setAttribute("RECTID", rect.getAttributeValue("ID"));

        // Colours and colour-change settings are reset on each pass, so values from a previous
        // state never carry over. The status-4 host colours are the starting values until a state
        // branch replaces them.
        rect.setAttribute("ColorChangeDest", "");
        rect.setAttribute("ColorChangeMask", "");
        rect.setAttribute("ColorChangeIsDomain", "false");
        rect.setAttribute("FOREGROUND1", model.getColorModel().getHostStatusTextColor(4));
        rect.setAttribute("FOREGROUND2", model.getColorModel().getHostStatusTextColor(4));
        rect.setAttribute("BACKGROUND1", model.getColorModel().getHostStatusBgColor(4));
        rect.setAttribute("BACKGROUND2", model.getColorModel().getHostStatusBgColor(4));
        // TEXT is always present after this point.
        if (rect.getAttribute("TEXT") == null) {
            rect.setAttribute("TEXT", "");
        }

        RectangleModel rectangleModel = null;
        // The model is built only the first time this ID is seen. Options, opacity and original
        // text are read from the element only then, so later changes to those attributes have no
        // effect.
        if (!model.getRectangleModels().containsKey(rectId)) {
            Element options = null;

            // A literal "null" string counts as absent. _OPTIONS is removed in finally, so it is
            // removed whether or not it parsed.
            if (rect.getAttribute("_OPTIONS") != null && !rect.getAttributeValue("_OPTIONS").isEmpty() && !rect.getAttributeValue("_OPTIONS").equals("null")) {
                try {
                    options = Xml2Utils.getRootElement(rect.getAttributeValue("_OPTIONS"));
                } catch (JDOMException e) {
                    _log.error("Rectangle options", e);
                } finally {
                    rect.removeAttribute("_OPTIONS");
                }
            }
            if (options != null) {
                rectangleModel = new RectangleModel(LanguageLoader.RECTANGLEMODELACTIONS, options);
            } else {
                rectangleModel = new RectangleModel(LanguageLoader.RECTANGLEMODELACTIONS);
            }

            // Falls back to _ORIGINALICON only when the options gave no default image.
            if (rectangleModel.getDefaultImagePath().equals("")) {
                rectangleModel.setDefaultImagePath(rect.getAttributeValue("_ORIGINALICON"));
            }
            // Only "1" or "true" mean opaque. Both the current and the original flag are stored.
            // Association restores the current flag from the original, while DO_NOT_SHOW changes
            // only the current one.
            if (!rect.getAttributeValue("OPAQUE").equals("1") && !rect.getAttributeValue("OPAQUE").equals("true")) {
                rectangleModel.setOpaque(false);
                rectangleModel.setOriginalyOpaque(false);
            } else {
                rectangleModel.setOpaque(true);
                rectangleModel.setOriginalyOpaque(true);
            }

            model.getRectangleModels().put(rectId, rectangleModel);
            rectangleModel.setOriginaltext(rect.getAttributeValue("_ORIGINALTEXT"));
        } else {
            rectangleModel = model.getRectangleModels().get(rectId);
        }
        // Reset on every call. It becomes true only on first association, on a detected change, or
        // when association is lost.
        rectangleModel.setUpdated(false);

        // Gestion de l'état
        SupElementUUID elementUUID = null;
        ElementModel supervisedElement = null;

        // Without IDxml the element is handled as not associated.
        if (idXml != null) {
            elementUUID = new SupElementUUID(idXml);
            supervisedElement = _sm.getElement(elementUUID);
        }
        boolean debug = false;
        if (elementUUID != null && supervisedElement != null) {
            // Going from unassociated to associated always counts as a change.
            if (!rectangleModel.isAssociated()) {
                rectangleModel.setUpdated(true);
            }
            rectangleModel.setAssociated(true);
            rect.setAttribute("_ASSOCIATED", "true");
            rectangleModel.setOpaque(rectangleModel.isOriginalyOpaque());
            rect.setAttribute("OPAQUE", Boolean.toString(rectangleModel.isOriginalyOpaque()));

            rect.setAttribute("LONGITUDE", Double.toString(supervisedElement.getLongitude()));
            rect.setAttribute("LATITUDE", Double.toString(supervisedElement.getLatitude()));
            rect.setAttribute("ELEVATION", Double.toString(supervisedElement.getElevation()));

            int maxServiceState = 0;

            int current_state = supervisedElement.getCurrentState();
            int hard_state = supervisedElement.getStateType();
            boolean acknowledged = supervisedElement.isProblemHasBeenAcknowledged();
            boolean downtime = supervisedElement.isScheduledDowntimeDepth();

            ZonedDateTime last_state = supervisedElement.getLastStateChange();
            ZonedDateTime last_check = supervisedElement.getLastCheck();
            // Taken before the OK-host loop, which may move last_check forward to a later service
            // check. Change detection at the _LAST_CHECK test therefore follows only the element's
            // own check time.
            String last_check_string = dateFormatter.format(last_check);

            if (debug) {
                _log.info("DBG : Service {}", elementUUID.getUuid());
                _log.info("DBG : State : {}, Hard {}", current_state, hard_state);
                _log.info("DBG : Ack : {}, Downt {}", acknowledged, downtime);
            }

            rectangleModel.deleteDetail();
            rectangleModel.setText(textReplacements(rectangleModel.getOriginaltext(), supervisedElement));

            String bgColor = "#000000";
            String bgColor2 = "#000000";
            String textColor = "#000000";
            String textColor2 = "#000000";
            String icon = rect.getAttributeValue("_ORIGINALICON");
            String backImage = "";

            // A HOSTGROUP keeps an empty back image, so the SIMPLE-mode icon suffixes below never
            // apply to it.
            switch (elementUUID.getType()) {
                case HOST:
                    backImage = rectangleModel.getImagePath(OBJECTSTATE.getTextForNagiosHost(current_state));
                    break;
                case SERVICE:
                    backImage = rectangleModel.getImagePath(OBJECTSTATE.getTextForNagiosService(current_state));
                    break;
                case HOSTGROUP:
                    break;
            }
            if (debug) {
                _log.info("DBG : backImage {}", backImage);
            }

            String quarterImage = "";
            DetailDataModel detailModel = null;
            switch (elementUUID.getType()) {
                case HOST:
                    HostModel host = (HostModel) supervisedElement;
                    bgColor = model.getColorModel().getHostStatusBgColor(current_state);
                    bgColor2 = model.getColorModel().getHostStatusBgColor(current_state);
                    textColor = model.getColorModel().getHostStatusTextColor(current_state);
                    textColor2 = model.getColorModel().getHostStatusTextColor(current_state);

                    //
                    // Gestion des hosts OK
                    //
                    if (current_state == 0) {
                        StringBuilder detailComment = new StringBuilder();

                        detailComment.append("<html><table>");

                        for (ServiceModel service : host.getServices().values()) {

                            try {
                                int state = service.getCurrentState();

                                ZonedDateTime service_last_check = service.getLastCheck();
                                if (service_last_check.isAfter(last_check)) {
                                    last_check = service_last_check;
                                }

                                // Rebuilt for each service. It uses the system zone's offset at
                                // this moment and a fixed French locale, so month names do not
                                // follow the default locale.
                                LocalDateTime now = LocalDateTime.now();
                                ZoneId zone = ZoneId.systemDefault();
                                ZoneOffset zoneOffSet = zone.getRules().getOffset(now);
                                DateTimeFormatter ft = DateTimeFormatter.ofPattern("dd MMM HH:mm:ss").withZone(zoneOffSet).withLocale(Locale.FRANCE);

                                if (state != 0) {
                                    Element svcPb = new Element("problem");

                                    rect.addContent(svcPb);

                                    ZonedDateTime last_svc_state = service.getLastStateChange();

                                    svcPb.setAttribute("name", service.getName());
                                    svcPb.setAttribute("text", getOutput(service));
                                    // Only services that are neither acknowledged nor in downtime
                                    // drive the problem colour.
                                    if (!service.isProblemHasBeenAcknowledged() && !service.isScheduledDowntimeDepth()) {
                                        svcPb.setAttribute("background", model.getColorModel().getSvcStatusBgColor(state));

                                        detailComment.append("<tr><td bgcolor=").append(model.getColorModel().getSvcStatusBgColor(state)).append('>').append(service.getName()).append("</td><td>").
                                                append(ft.format(last_svc_state)).append(" : ").append(getOutput(service)).
                                                append("</td></tr>");

                                        // Priority between unhandled service problems: once a 2 is
                                        // recorded nothing changes; a 1 or 2 replaces anything but
                                        // 2; a 3 or 4 is taken only while nothing is recorded yet.
                                        // For example, services in states 3, 1, 2 give
                                        // maxServiceState 3, then 1, then 2, so the colour ends as
                                        // that of state 2. Services in states 1, 3 keep the colour
                                        // of state 1.
                                        if (maxServiceState != 2)
                                            switch (state) {
                                                case 1:
                                                case 2:
                                                    bgColor2 = model.getColorModel().getSvcStatusBgColor(state);
                                                    maxServiceState = state;
                                                    break;
                                                case 3:
                                                case 4:
                                                    if (maxServiceState == 0) {
                                                        bgColor2 = model.getColorModel().getSvcStatusBgColor(state);
                                                        maxServiceState = state;
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                    } else {
                                        svcPb.setAttribute("background", model.getColorModel().color_bg_service_ack);

                                        String comment = "";
                                        // Acknowledgement comments are read after downtime
                                        // comments, so when both exist an acknowledgement comment
                                        // ends up in comment.
                                        if (service.getDowntime() == null && service.getAcknowledge() == null) {
                                            comment = getOutput(service);
                                        } else {
                                            if (service.getDowntime() != null) {
                                                for (DowntimeModel dwt : service.getDowntime().values()) {
                                                    comment = dwt.getComment();
                                                }
                                            }
                                            for (AcknowledgeModel ack : service.getAcknowledge().values()) {
                                                comment = ack.getComment();
                                            }
                                        }

                                        detailComment.append("<tr><td bgcolor=").append(model.getColorModel().color_bg_service_ack).append('>').append(service.getName()).append("</td><td>").
                                                append(ft.format(last_svc_state)).append(" : ").append(comment).
                                                append("</td></tr>");

                                        // Handled services colour the rectangle only while no
                                        // unhandled problem has been seen. Storing their state
                                        // means a later unhandled 1 or 2 still overrides, but a 3
                                        // or 4 does not. The "nosup" test covers every row built
                                        // so far, not just this one.
                                        if (maxServiceState == 0) {
                                            bgColor2 = model.getColorModel().color_bg_service_ack;
                                            if (comment.contains("nosup") || detailComment.indexOf("nosup") > -1) {
                                                bgColor2 = model.getColorModel().color_nosup_crt_informatique;
                                            }
                                            maxServiceState = state;
                                        }
                                    }
                                }
                            } catch (NullPointerException e) {
                                _log.error("For element : {}", supervisedElement.getName());
                                _log.error("Manage rectangle", e);
                            }
                        }
                        detailComment.append("</table></html>");

                        // An OK host whose services are all OK gets no detail, so HAVEDETAILS is
                        // false.
                        if (maxServiceState > 0) {
                            detailModel = new DetailDataModel();
                            detailModel.setState(getHostStatusName(current_state));
                            detailModel.setName(supervisedElement.getName());
                            detailModel.setDescription(supervisedElement.getAlias());
                            detailModel.setElementUID(elementUUID.getUuid());
                            detailModel.setInfo(detailComment.toString());
                            detailModel.setSlaExecutionComment(detailComment.toString());
                            detailModel.setTime(duration(last_state, ZonedDateTime.now()));
                            rectangleModel.setDetail(detailModel);
                            rect.addContent(detailModel.getXml());
                        }
                        //
                        // Gestion des host avec problèmes
                        //
                    } else {
                        // Both this and the detail time measure from the host's last state change
                        // up to now.
                        String reactionElapsedTime = duration(last_state, ZonedDateTime.now());

                        detailModel = new DetailDataModel();
                        detailModel.setState(getHostStatusName(current_state));
                        detailModel.setName(supervisedElement.getName());
                        detailModel.setDescription(supervisedElement.getAlias());
                        detailModel.setElementUID(elementUUID.getUuid());
                        detailModel.setInfo(getOutput(supervisedElement));
                        detailModel.setSlaExecutionComment(getOutput(supervisedElement));
                        detailModel.setTime(duration(last_state, ZonedDateTime.now()));
                        detailModel.setSlaReactionDate(dateFormatter.format(supervisedElement.getLastStateChange()));
                        detailModel.setSlaReactionText(reactionElapsedTime);

                        // Problem-host branches go in this order: downtime, then acknowledgement,
                        // then hard_state 0, then the rest. Only the first match applies.
                        if (downtime) {
                            detailModel.setAcknownledged("true");

                            StringBuilder downTimeComment = new StringBuilder();

                            downTimeComment.append("<html><table>");
                            for (DowntimeModel dt : supervisedElement.getDowntime().values()) {
                                downTimeComment.append("<tr><td colspan=2>").append("Maintenance programmée par ").append(dt.getAuthor()).append("</td>").
                                        append("<tr><td>Début</td><td>: ").append(dt.getStartDate()).append("</td></tr>").
                                        append("<tr><td>Fin</td><td>: ").append(dt.getEndDate()).append("</td></tr>").
                                        append("<tr><td>Note(s)</td><td>: ").append(dt.getComment()).append("</td></tr>");
                            }
                            downTimeComment.append("</table></html>");

                            detailModel.setInfo(downTimeComment.toString());
                            detailModel.setSlaExecutionComment(downTimeComment.toString());
                            if (rectangleModel.getMode() == RectangleModel.MODE.SIMPLE && backImage.length() != 0) {
                                icon = icon + "_dwt.png";
                                quarterImage = "Common/dwt.png";
                            }
                        } else if (acknowledged) {
                            detailModel.setAcknownledged("true");
                            // Defaults to now when there are no acknowledgements. Otherwise it
                            // ends as the date of the last acknowledgement iterated.
                            ZonedDateTime ack_date = ZonedDateTime.now();
                            StringBuilder comment = new StringBuilder();

                            comment.append("<html><table>");
                            for (AcknowledgeModel ack : supervisedElement.getAcknowledge().values()) {
                                ack_date = ack.getDate();
                                comment.append("<tr><td bgcolor=").append(model.getColorModel().color_bg_host_ack).append(">T0 + ").append(duration(last_state, ack.getDate())).append(" </td><td>").
                                        append(ack.getAuthor()).append(" : ").append(ack.getComment()).
                                        append("</td>");
                            }

                            comment.append("<tr><td bgcolor=").append(model.getColorModel().getHostStatusBgColor(current_state)).
                                    append(">T0 </td><td bgcolor=").append(model.getColorModel().getHostStatusBgColor(current_state)).append('>').append(getHostStatusName(current_state)).
                                    append("</td></tr><tr><td COLSPAN=2>").append(getOutput(supervisedElement)).append("</td>").
                                    append("</table></html>");

                            // Measured from the last acknowledgement, or from now if there is
                            // none, so it is zero then.
                            String executionElapsedTime = duration(ack_date, ZonedDateTime.now());

                            detailModel.setSlaExecutionText(executionElapsedTime);
                            detailModel.setSlaExecutionDate(dateFormatter.format(ack_date));
                            detailModel.setSlaExecutionComment(comment.toString());

                            bgColor = bgColor2 = model.getColorModel().color_bg_host_ack;
                            if (detailModel != null && (detailModel.getInfo().contains("nosup") || detailModel.getSlaExecutionComment().contains("nosup"))) {
                                bgColor = bgColor2 = model.getColorModel().color_nosup_crt_informatique;
                            }

                            if (rectangleModel.getMode() == RectangleModel.MODE.SIMPLE && backImage.length() != 0) {
                                icon = icon + "_ack.png";
                                quarterImage = "Common/ack.png";
                            }
                        } else if (hard_state == 0) {
                            // For hard_state 0 the rectangle takes the state-0 host colours
                            // despite the problem. In SIMPLE mode with no back image, the arrow
                            // replaces both icon and back image.
                            bgColor = model.getColorModel().getHostStatusBgColor(0);
                            bgColor2 = model.getColorModel().getHostStatusBgColor(0);
                            textColor = model.getColorModel().getHostStatusTextColor(0);
                            textColor2 = model.getColorModel().getHostStatusTextColor(0);
                            if (rectangleModel.getMode() == RectangleModel.MODE.SIMPLE && backImage.length() != 0) {
                                icon = icon + "_arrow_down_red.png";
                                quarterImage = "Common/arrow_down_red.png";
                            } else if (rectangleModel.getMode() == RectangleModel.MODE.SIMPLE) {
                                icon = "Common/arrow_down_red.png";
                                backImage = "Common/arrow_down_red.png";
                            }
                        } else if (rectangleModel.getMode() == RectangleModel.MODE.SIMPLE && backImage.length() != 0) {
                            icon = icon + "_alert.png";
                            quarterImage = "Common/alert.png";
                        }

                        rectangleModel.setDetail(detailModel);
                        rect.addContent(detailModel.getXml());
                    }

                    // Downtime is applied after the state branches, so it overrides their colours.
                    // For an OK host with service problems, only bgColor2 changes.
                    if (downtime) {
                        //ALERT
                        if (current_state != 0) {
                            bgColor = bgColor2 = model.getColorModel().color_bg_host_ack;
                            if (detailModel != null && (detailModel.getInfo().contains("nosup") || detailModel.getSlaExecutionComment().contains("nosup"))) {
                                bgColor = bgColor2 = model.getColorModel().color_nosup_crt_informatique;
                            }
                        }

                        //DOWNTIME
                        if (maxServiceState != 0) {
                            bgColor2 = model.getColorModel().color_bg_host_ack;
                        }
                        if (rectangleModel.getMode() == RectangleModel.MODE.SIMPLE && backImage.length() != 0) {
                            icon = icon + "_dwt.png";
                            quarterImage = "Common/dwt.png";
                        } else if (rectangleModel.getMode() == RectangleModel.MODE.SIMPLE) {
                            icon = "Common/dwt.png";
                            backImage = "Common/dwt.png";
                        }
                    }


                    break;
                case SERVICE:
                    bgColor = model.getColorModel().getSvcStatusBgColor(current_state);
                    bgColor2 = model.getColorModel().getSvcStatusBgColor(current_state);
                    textColor = model.getColorModel().getSvcStatusTextColor(current_state);
                    textColor2 = model.getColorModel().getSvcStatusTextColor(current_state);
                    if (debug) {
                        _log.info("DBG : current_state {}", current_state);
                        _log.info("DBG : bgcolors {} / {}", bgColor, bgColor2);
                        _log.info("DBG : textColors {} / {}", textColor, textColor2);
                    }

                    // Measured from the service's last state change.
                    String reactionElapsedTime = duration(last_state, ZonedDateTime.now());

                    if (current_state != 0) {
                        detailModel = new DetailDataModel();
                        detailModel.setState(getHostStatusName(current_state));
                        detailModel.setName(supervisedElement.getName());
                        detailModel.setDescription(supervisedElement.getAlias());
                        detailModel.setElementUID(elementUUID.getUuid());
                        detailModel.setInfo(getOutput(supervisedElement));
                        detailModel.setSlaExecutionComment(getOutput(supervisedElement));
                        detailModel.setTime(duration(last_state, ZonedDateTime.now()));
                        detailModel.setSlaReactionDate(dateFormatter.format(supervisedElement.getLastStateChange()));
                        detailModel.setSlaReactionText(reactionElapsedTime);

                        if (downtime) {
                            detailModel.setAcknownledged("true");

                            StringBuilder downTimeComment = new StringBuilder("<html><table>");
                            for (DowntimeModel dt : supervisedElement.getDowntime().values()) {
                                downTimeComment.append("<tr><td colspan=2>").append("Maintenance programmée par ").append(dt.getAuthor()).append("</td>").
                                        append("<tr><td>Début  : ").append(dt.getStartDate()).append("</td></tr>").
                                        append("<tr><td>Fin    : ").append(dt.getEndDate()).append("</td></tr>").
                                        append("<tr><td>Note(s): ").append(dt.getComment()).append("</td></tr>");
                            }
                            downTimeComment.append("</table></html>");

                            detailModel.setInfo(downTimeComment.toString());
                            detailModel.setSlaExecutionComment(downTimeComment.toString());
                            if (rectangleModel.getMode() == RectangleModel.MODE.SIMPLE && backImage.length() != 0) {
                                icon = icon + "_dwt.png";
                                quarterImage = "Common/dwt.png";
                            }
                        } else if (acknowledged) {
                            detailModel.setAcknownledged("true");
                            ZonedDateTime date = ZonedDateTime.now();
                            StringBuilder comment = new StringBuilder("<html><table>");

                            for (AcknowledgeModel ack : supervisedElement.getAcknowledge().values()) {
                                date = ack.getDate();
                                comment.append("<tr><td bgcolor=").append(model.getColorModel().color_bg_service_ack).append(">T0 + ").append(duration(last_state, date)).append(" </td><td>").
                                        append(ack.getAuthor()).append(" : ").append(ack.getComment()).
                                        append("</td></tr>");
                            }

                            comment.append("<tr><td bgcolor=").append(model.getColorModel().getHostStatusBgColor(current_state)).
                                    append(">T0 </td><td bgcolor=").append(model.getColorModel().getHostStatusBgColor(current_state)).append('>').
                                    append(getSvcStatusName(current_state)).append("</td></tr><tr><td COLSPAN=2>").
                                    append(getOutput(supervisedElement)).append("</td>");
                            comment.append("</table></html>");

                            String executionElapsedTime = duration(date, ZonedDateTime.now());

                            // For services, an acknowledgement replaces the reaction date and text
                            // with the acknowledgement time. The host path keeps the last state
                            // change instead.
                            detailModel.setSlaReactionText(duration(last_state, date));
                            detailModel.setSlaReactionDate(dateFormatter.format(date));
                            detailModel.setSlaExecutionText(executionElapsedTime);
                            detailModel.setSlaExecutionComment(comment.toString());

                            bgColor = bgColor2 = model.getColorModel().color_bg_service_ack;
                            if (detailModel != null && (detailModel.getInfo().contains("nosup") || detailModel.getSlaExecutionComment().contains("nosup"))) {
                                bgColor = bgColor2 = model.getColorModel().color_nosup_crt_informatique;
                            }

                            if (rectangleModel.getMode() == RectangleModel.MODE.SIMPLE && backImage.length() != 0) {
                                icon = icon + "_ack.png";
                                quarterImage = "Common/ack.png";
                            }
                        } else if (hard_state == 0) {
                            bgColor = model.getColorModel().getHostStatusBgColor(0);
                            bgColor2 = model.getColorModel().getHostStatusBgColor(0);
                            textColor = model.getColorModel().getHostStatusTextColor(0);
                            textColor2 = model.getColorModel().getHostStatusTextColor(0);

                            if (rectangleModel.getMode() == RectangleModel.MODE.SIMPLE && backImage.length() != 0) {
                                icon = icon + "_arrow_down_red.png";
                                quarterImage = "Common/arrow_down_red.png";
                            }
                        } else if (rectangleModel.getMode() == RectangleModel.MODE.SIMPLE && backImage.length() != 0) {
                            icon = icon + "_alert.png";
                            quarterImage = "Common/alert.png";
                        }

                        rectangleModel.setDetail(detailModel);
                        rect.addContent(detailModel.getXml());
                    }

                    // In SIMPLE mode with no back image, downtime replaces both icon and back
                    // image.
                    if (downtime) {
                        if (rectangleModel.getMode() == RectangleModel.MODE.SIMPLE && backImage.length() != 0) {
                            icon = icon + "_dwt.png";
                            quarterImage = "Common/dwt.png";
                        } else if (rectangleModel.getMode() == RectangleModel.MODE.SIMPLE) {
                            icon = "Common/dwt.png";
                            backImage = "Common/dwt.png";
                        }

                        if (current_state != 0) {
                            bgColor = bgColor2 = model.getColorModel().color_bg_host_ack;
                            if (detailModel != null && (detailModel.getInfo().contains("nosup") || detailModel.getSlaExecutionComment().contains("nosup"))) {
                                bgColor = bgColor2 = model.getColorModel().color_nosup_crt_informatique;
                            }
                        }
                    }

                    break;
                case HOSTGROUP:
                    break;
            }

            // Tells the client whether a detail model was built during this pass.
            if (detailModel != null) {
                rect.setAttribute("HAVEDETAILS", "true");
            } else {
                rect.setAttribute("HAVEDETAILS", "false");
            }

            // True only if a child named "detail" was added during this pass, since all children
            // were removed at the start.
            if (rect.getChild("detail") != null) {
                rectangleModel.setActionDetail(true);
            } else {
                rectangleModel.setActionDetail(false);
            }

            // ALERT
            if (current_state == 0 && maxServiceState == 0) {
                rectangleModel.setActionAcknowledge(false, null);
            } else {
                rectangleModel.setActionAcknowledge(true, elementUUID.getUuid());
            }

            // DOWNTIME
            if (downtime) {
                rectangleModel.setActionAcknowledge(false, null);

                rectangleModel.setActionDowntime(false, null);
                rectangleModel.setActionPreparedDowntime(false, null);
                rectangleModel.setActionPreparedDowntime3h(false, null);
                rectangleModel.setActionPreparedDowntime24h(false, null);
                rectangleModel.setActionDisableDowntime(true, elementUUID.getUuid());
            } else {
                rectangleModel.setActionDowntime(true, elementUUID.getUuid());
                rectangleModel.setActionPreparedDowntime(true, elementUUID.getUuid());
                rectangleModel.setActionPreparedDowntime3h(true, elementUUID.getUuid());
                rectangleModel.setActionPreparedDowntime24h(true, elementUUID.getUuid());
                rectangleModel.setActionDisableDowntime(false, null);
            }

            // A change is reported on first association, on a downtime or acknowledgement flip, on
            // a new check time, or when 60 * 1000 = 60000 ms have passed since the last reported
            // change. An unchanged rectangle therefore still sends _CHANGE true about once a
            // minute.
            if (rectangleModel.isUpdated()
                    || downtime != rectangleModel.isLastDWState()
                    || acknowledged != rectangleModel.isLastACKState()
                    || rect.getAttribute("_LAST_CHECK") == null
                    || !rect.getAttributeValue("_LAST_CHECK").contentEquals(last_check_string)
                    || System.currentTimeMillis() - rectangleModel.getLastComponentUpdate() >= 60 * 1000) {

                rect.setAttribute("_LAST_CHECK", last_check_string);
                rect.setAttribute("_CHANGE", "true");
                rectangleModel.setUpdated(true);
                rectangleModel.setLastComponentUpdate(System.currentTimeMillis());

            } else {
                rect.setAttribute("_CHANGE", "false");
                rectangleModel.setUpdated(false);
            }

            // These must stay after the comparison above, which reads the previous pass's values.
            rectangleModel.setLastACKState(acknowledged);
            rectangleModel.setLastDWState(downtime);

            String logName = "";
            String objectState = "UNKNOWN";
            switch (elementUUID.getType()) {
                case HOST:
                    objectState = OBJECTSTATE.getTextForNagiosHost(current_state);
                    logName = elementUUID.getName();
                    break;
                case SERVICE:
                    objectState = OBJECTSTATE.getTextForNagiosService(current_state);
                    logName = elementUUID.getServiceName() + " on " + elementUUID.getName();
                    break;
                case HOSTGROUP:
                    logName = elementUUID.getName();
                    break;
                default:
                    break;
            }

            // add current events
            if (rectangleModel.isInitialized() && rectangleModel.isLogInitialized() && rectangleModel.isUpdated()) {
                ZonedDateTime last_hard_state = supervisedElement.getLastHardStateChange();
                if (rectangleModel.getLastStateChange().toEpochSecond() < last_hard_state.toEpochSecond()) {

                    // Logged only when the hard change is newer than the stored one, after which
                    // the stored time moves forward.
                    String output = getOutput(supervisedElement);
                    _log.info("Add log for rectangle {} ({})", logName, output);
                    _log.info(" -> {} < {}", rectangleModel.getLastStateChange().toEpochSecond(), last_hard_state.toEpochSecond());
                    pushTolog(new StatusEventModel(elementUUID.getUuid(), last_hard_state, logName, objectState, output));
                    rectangleModel.setLastStateChange(last_hard_state);
                }

                for (DowntimeModel dt : supervisedElement.getDowntime().values()) {
                    ZonedDateTime date = dt.getStartDate();
                    String author = dt.getAuthor();
                    String comment = dt.getComment();

                    // The marker moves on in iteration order. An entry older than one already seen
                    // in this loop is not logged.
                    if (rectangleModel.getLastDWStateChange().isBefore(date)) {
                        pushTolog(new DowntimeEventModel(elementUUID.getUuid(), date, logName, objectState, author, comment));
                        rectangleModel.setLastDWStateChange(date);
                    }
                }

                for (AcknowledgeModel ack : supervisedElement.getAcknowledge().values()) {
                    ZonedDateTime date = ack.getDate();
                    String author = ack.getAuthor();
                    String comment = ack.getComment();

                    if (rectangleModel.getLastACKStateChange().isBefore(date)) {
                        pushTolog(new AcknowledgeEventModel(elementUUID.getUuid(), date, logName, objectState, author, comment));
                        rectangleModel.setLastACKStateChange(date);
                    }
                }
            }

            // add logs and set last change time
            if (rectangleModel.isInitialized() && !rectangleModel.isLogInitialized() && model.getNbEventsLog() > 0) {
                try {
                    final int size = 20;

                    // initialisation du temps du dernier changement d'état
                    rectangleModel.setLastStateChange(supervisedElement.getLastHardStateChange());

                    // initialisation du log
                    CollectController cw = ServerController.getInstance().getCollectWorker();

                    if (cw != null && cw.isAlive()) {
                        List<Content> logElements = cw.getLog(elementUUID.getUuid(), size);
                        if (logElements != null) {
                            for (Content el : logElements) {
                                if (el.getCType().equals(Content.CType.Element)) {
                                    Element l = (Element) el;
                                    if (l.getName().equals("event")) {

                                        // The attribute name "timstamp" is read exactly as
                                        // written. The value is epoch seconds shown in the system
                                        // zone. A missing or non-numeric value throws, and the
                                        // catch below drops the remaining entries.
                                        ZonedDateTime eventDate = ZonedDateTime.ofInstant(Instant.ofEpochSecond(l.getAttribute("timstamp").getLongValue()),
                                                ZoneId.systemDefault());
                                        String eventType = l.getAttributeValue("msg_type");
                                        String eventStatus = l.getAttributeValue("status");
                                        String eventOutput = l.getAttributeValue("output");
                                        String eventContact = l.getAttributeValue("notification_contact");

                                        // manage event/model creation
                                        switch (eventType) {
                                            // Only these msg_type values produce events. Any other
                                            // value is ignored, and a missing one throws into the
                                            // catch below.
                                            case ("0"):
                                            case ("1"):
                                                pushTolog(new StatusEventModel(elementUUID.getUuid(), eventDate, logName, eventStatus, eventOutput));
                                                break;

                                            case ("9"):
                                            case ("10"):
                                                pushTolog(new AcknowledgeEventModel(elementUUID.getUuid(), eventDate, logName, eventStatus, eventContact, eventOutput));
                                                // The acknowledgement marker only moves forward, so
                                                // live acknowledgements at or before the newest
                                                // history entry are not logged twice.
                                                if (eventDate.toEpochSecond() > rectangleModel.getLastACKStateChange().toEpochSecond()) {
                                                    rectangleModel.setLastACKStateChange(eventDate);
                                                }
                                                break;
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        _log.error("CollectWorker problem - Null Pointer !", (cw == null));
                        _log.error("CollectWorker problem - Alive ? {} !", cw.isAlive());
                    }
                } catch (Exception e) {
                    _log.error("log", e);
                } finally {
                    rectangleModel.setLogInitialized(true);
                }
            }

            /* NOTIFICATION */
            if (!rectangleModel.isNotified() && supervisedElement.getCurrentNotificationNumber() == 1) {   // If Notification Not Send , create and add
                rectangleModel.setNotified(true);
                Element notif = new org.jdom2.Element("notification");
                notif.setAttribute("title", "Alert");
                // The TEXT attribute here still holds the value from before this pass. It is
                // overwritten from the model only near the end of the method.
                notif.setAttribute("message", MessageFormat.format("{0}", (rectangleModel.getText().isEmpty()) ? idXml : rect.getAttributeValue("TEXT")));
                switch (elementUUID.getType()) {
                    case HOST:
                        notif.setAttribute("sound", rectangleModel.getSoundPath(OBJECTSTATE.getTextForNagiosHost(current_state)));
                        break;
                    case SERVICE:
                        notif.setAttribute("sound", rectangleModel.getSoundPath(OBJECTSTATE.getTextForNagiosService(current_state)));
                        break;
                    default:
                        notif.setAttribute("sound", rectangleModel.getDefaultProblemSoundPath());
                        break;
                }
                rect.addContent(notif);
            } else if (rectangleModel.isNotified() && supervisedElement.getCurrentNotificationNumber() == 0) { //If notification active and no problem set inactive
                rectangleModel.setNotified(false);
                Element notif = new org.jdom2.Element("notification");
                notif.setAttribute("title", "Recovery");
                notif.setAttribute("message", MessageFormat.format("{0}", (rectangleModel.getText().isEmpty()) ? idXml : rect.getAttributeValue("TEXT")));
                switch (elementUUID.getType()) {
                    case HOST:
                        notif.setAttribute("sound", rectangleModel.getSoundPath(OBJECTSTATE.getTextForNagiosHost(current_state)));
                        break;
                    case SERVICE:
                        notif.setAttribute("sound", rectangleModel.getSoundPath(OBJECTSTATE.getTextForNagiosService(current_state)));
                        break;
                    default:
                        notif.setAttribute("sound", rectangleModel.getDefaultRecoverySoundPath());
                        break;
                }
                rect.addContent(notif);
            }

            // A non-opaque rectangle swaps the roles, so the status colour is drawn as foreground.
            // Colour recolouring applies only to problem states on colorizable models.
            if (rectangleModel.isOpaque()) {
                rect.setAttribute("FOREGROUND1", textColor);
                rect.setAttribute("FOREGROUND2", textColor2);
                rect.setAttribute("BACKGROUND1", bgColor);
                rect.setAttribute("BACKGROUND2", bgColor2);
            } else {
                rect.setAttribute("FOREGROUND1", bgColor);
                rect.setAttribute("FOREGROUND2", bgColor2);
                rect.setAttribute("BACKGROUND1", textColor);
                rect.setAttribute("BACKGROUND2", textColor2);

                if (current_state != 0 && rectangleModel.isColorizable()) {
                    rect.setAttribute("ColorChangeDest", bgColor);
                    rect.setAttribute("ColorChangeMask", "#FFFFFF");
                    rect.setAttribute("ColorChangeIsDomain", "true");
                }
            }

            // ICON is never left null. With no _ORIGINALICON it is empty.
            if (icon != null) {
                rect.setAttribute("ICON", icon);
            } else {
                rect.setAttribute("ICON", "");
            }

            rect.setAttribute("backImage", backImage);
            // The quarter image is always computed but is sent only when the configuration enables
            // it.
            if (_configuration.use_quarter_image) {
                rect.setAttribute("quarterImage", quarterImage);
            } else {
                rect.setAttribute("quarterImage", "");
            }

            // Serialized after every action flag above has been set for this pass.
            rect.setAttribute("ACTION", Xml2Utils.toString(rectangleModel.getActionModel()));
            rect.setAttribute("TEXT", rectangleModel.getText());
            // Set last. The event and history sections above check it, so they start on the next
            // pass.
            rectangleModel.setInitialized(true);

        } else {
            _log.debug("element not find or corrupt : {}, {}", idXml, rect.getAttributeValue("ID"));

            // Emptied so that when the element is associated again, the _LAST_CHECK comparison
            // forces a change.
            rect.setAttribute("_LAST_CHECK", "");

            rect.setAttribute("ColorChangeDest", "#D3D3D3");
            rect.setAttribute("ColorChangeMask", "#FFFFFF");
            rect.setAttribute("ColorChangeIsDomain", "true");

            rect.setAttribute("_ASSOCIATED", "false");

            // DO_NOT_SHOW is matched ignoring case. It hides the text and clears only the current
            // opacity, and the original is restored on association.
            if (idXml != null && idXml.equalsIgnoreCase("DO_NOT_SHOW")) {
                rect.setAttribute("TEXT", "");
                rectangleModel.setOpaque(false);
                rect.setAttribute("OPAQUE", "false");
            } else {
                rect.setAttribute("TEXT", lang.getString("text_not_associated"));
            }

            // A change is reported only when association has just been lost.
            if (rectangleModel.isAssociated()) {
                rect.setAttribute("_CHANGE", "true");
                rectangleModel.setUpdated(true);
            } else {
                rect.setAttribute("_CHANGE", "false");
                rectangleModel.setUpdated(false);
            }

            rectangleModel.setAssociated(false);
        }

    }

}
