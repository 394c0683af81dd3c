package fr.pelsator.nds.nvs.Controllers;
import fr.fenvavio.common.Xml2Utils;
import fr.pelsator.nds.lib.commons.SupElementUUID;
import fr.pelsator.nds.lib.ncas.models.AcknowledgeModel;
import fr.pelsator.nds.lib.ncas.models.DowntimeModel;
import fr.pelsator.nds.lib.ncas.models.ElementModel;
import fr.pelsator.nds.lib.player.models.EventsModels.AcknowledgeEventModel;
import fr.pelsator.nds.lib.player.models.EventsModels.DowntimeEventModel;
import fr.pelsator.nds.lib.player.models.EventsModels.StatusEventModel;
import fr.pelsator.nds.lib.player.models.draw.DrawModel;
import fr.pelsator.nds.lib.player.models.draw.DrawParametersModel;
import fr.pelsator.nds.nsas.server.ServerController;
import fr.pelsator.nds.nvs.Data.OBJECTSTATE;
import fr.pelsator.nds.nvs.Data.SharedMemories.MonitoringSharedMemory;
import fr.pelsator.nds.nvs.Data.ViewModel;
import fr.pelsator.nds.nvs.Languages.V3_NHDSText;
import java.text.MessageFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ViewController extends Thread
{

    private final static Logger _log = LoggerFactory.getLogger(ViewController.class);
    /**
     * Resolved once at class load for the default locale.
     */
    private static ResourceBundle lang = ResourceBundle.getBundle(V3_NHDSText.class.getName(),
            Locale.getDefault());

    private MonitoringSharedMemory _sm;
    private ViewModel model = new ViewModel();

    /**
     * Pattern ends with an offset, so the formatted value must carry one. Its second resolution
     * makes two checks in the same second compare equal.
     */
    private DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss Z");

    /**
     * Binds a draw node to its supervised element, updates the draw's style and
     * text, and records state, downtime and acknowledge events.
     */
    private void manageDrawElement(Element draw) throws Exception
    {

        String id = draw.getAttributeValue("ID");
        String idXml = draw.getAttributeValue("IDxml");
        // Drops every child left from the last pass, including earlier notification nodes, so a
        // notification is sent only in the pass that creates it.
        draw.removeContent().clear();

        //init
        DrawModel drawModel = null;
        Document options = null;

        //Init params (two step)
        if (!model.getDrawModels().containsKey(id))
        {
            //First look for options
            if (draw.getAttribute("_OPTIONS") != null
                    && !draw.getAttributeValue("_OPTIONS").isEmpty()
                    && !draw.getAttributeValue("_OPTIONS").equals("null"))
            {
                try
                {
                    options = Xml2Utils.getDocument(draw.getAttributeValue("_OPTIONS"));
                    _log.error(draw.getAttributeValue("_OPTIONS"));
                } catch (JDOMException e)
                {
                    _log.error("Draw options", e);
                } finally
                {
                    // Removed whether or not parsing worked. The cached model below stops any
                    // later pass from reading the options again.
                    draw.removeAttribute("_OPTIONS");
                }
            }
            if (options != null)
            {
                // The model is built before parameters is removed. DATA gets the options without
                // that child.
                drawModel = new DrawModel(options.getRootElement());
                options.getRootElement().removeChild("parameters");
                draw.setAttribute("DATA", Xml2Utils.toString(options));
            } else
            {
                drawModel = new DrawModel();
            }
            // Kept as the template. Replacements always start from this text, so placeholders
            // survive after the first substitution.
            drawModel.setOriginaltext(draw.getAttributeValue("_ORIGINALTEXT"));
            model.getDrawModels().put(id, drawModel);
        } else
        {
            drawModel = model.getDrawModels().get(id);
        }
        if (draw.getAttribute("TEXT") == null)
        {
            draw.setAttribute("TEXT", "");
        }
        //init ElementUUID && First Associated ?
        SupElementUUID elementUUID = null;
        ElementModel supervisedElement = null;
        if (idXml != null)
        {
            elementUUID = new SupElementUUID(idXml);
            supervisedElement = _sm.getElement(elementUUID);
        }
        // Associated only when IDxml is present and shared memory holds that element.
        if (elementUUID != null && supervisedElement != null)
        {
            //Associated
            draw.setAttribute("_ASSOCIATED", "true");
            boolean acknowledged = supervisedElement.isProblemHasBeenAcknowledged();
            boolean downtime = supervisedElement.isScheduledDowntimeDepth();
            String last_check_string = dateFormatter.format(supervisedElement.getLastCheck());
            //Set parameters
            String match = null;
            String field = drawModel.getParametersModel().getRegexField();
            // The regex field must not be null, since a string switch throws on null.
            switch (field)
            {
                case "current_state":
                case "state":
                    // Types other than HOST and SERVICE leave match null, which gives the error
                    // text.
                    switch (elementUUID.getType())
                    {
                        case HOST:
                            match = OBJECTSTATE.getTextForNagiosHost(supervisedElement.getCurrentState());
                            break;
                        case SERVICE:
                            match = OBJECTSTATE.getTextForNagiosService(supervisedElement.getCurrentState());
                            break;
                    }
                    break;
                default:
                    // Any other field uses the UNDETERMINATED style entry.
                    match = "UNDETERMINATED";
            }
            if (match != null)
            {
                DrawParametersModel dpm = drawModel.getParametersModel().getDrawParametersModel(match);
                //Apply style
                draw.setAttribute("strokeColor", dpm.getStrokeColor());
                draw.setAttribute("fillColor", dpm.getFillColor());
                draw.setAttribute("lineDashPattern", dpm.getLineDashPattern());
                draw.setAttribute("lineWidth", dpm.getLineWidth());
                //Work find
                drawModel.setText("OK");
            } else
            {
                drawModel.setText("Error : " + lang.getString("field_not_finded"));
            }

            //Set text replacements
            drawModel.setText(textReplacements(drawModel.getOriginaltext(), supervisedElement));
            //if there is no changes
            if (downtime == drawModel.isLastDWState()
                    && acknowledged == drawModel.isLastACKState()
                    && draw.getAttribute("_LAST_CHECK") != null
                    && (draw.getAttributeValue("_LAST_CHECK").contentEquals(last_check_string)))
            {
                draw.setAttribute("_CHANGE", "false");
                drawModel.setUpdated(false);
            } else
            {
                draw.setAttribute("_LAST_CHECK", last_check_string);
                draw.setAttribute("_CHANGE", "true");
                drawModel.setUpdated(true);

            }
            //Log Events
            int current_state = supervisedElement.getCurrentState();
            String logName = "";
            // Stays UNKNOWN for host groups and any other type. logName stays empty for types not
            // listed.
            String objectState = "UNKNOWN";
            switch (elementUUID.getType())
            {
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
            }

            // Live events start only on a later pass. The first pass sets the model as
            // initialized, and the history fetch sets the log as initialized, so one draw never
            // does both in the same pass.
            if (drawModel.isInitialized() && drawModel.isLogInitialized() && drawModel.isUpdated())
            {

                ZonedDateTime last_hard_state = supervisedElement.getLastHardStateChange();
                //Check if a state change
                if (drawModel.getLastStateChange().toEpochSecond() < last_hard_state.toEpochSecond())
                {
                    String output = getOutput(supervisedElement);
                    _log.info("Add log for rectangle {} ({})", logName, output);
                    _log.info(" -> {} < {}", drawModel.getLastStateChange().toEpochSecond(),
                            last_hard_state.toEpochSecond());
                    pushTolog(new StatusEventModel(
                            elementUUID.getUuid(),
                            last_hard_state,
                            logName,
                            objectState,
                            output
                    ));
                    drawModel.setLastStateChange(last_hard_state);
                }
                //Check if a downtime change
                for (DowntimeModel dt : supervisedElement.getDowntime().values())
                {
                    ZonedDateTime date = dt.getStartDate();
                    String author = dt.getAuthor();
                    String comment = dt.getComment();
                    if (drawModel.getLastDWStateChange().isBefore(date))
                    {
                        pushTolog(new DowntimeEventModel(
                                elementUUID.getUuid(),
                                date, //Date
                                logName, //Name
                                objectState, //State
                                author, //Author
                                comment //Comment
                        ));
                        drawModel.setLastDWStateChange(date);
                    }
                }
                //Check if a Acknowledge change
                for (AcknowledgeModel ack : supervisedElement.getAcknowledge().values())
                {
                    ZonedDateTime date = ack.getDate();
                    String author = ack.getAuthor();
                    String comment = ack.getComment();
                    if (drawModel.getLastACKStateChange().isBefore(date))
                    {
                        pushTolog(new AcknowledgeEventModel(
                                elementUUID.getUuid(),
                                date, //Date
                                logName, //Name
                                objectState, //State
                                author, //Author
                                comment //Comment
                        ));
                        drawModel.setLastACKStateChange(date);
                    }
                }
            }
            //First Log Initialization ?
            if (drawModel.isInitialized() && !drawModel.isLogInitialized() && model.getNbEventsLog() > 0)
            {
                try
                {
                    int size = 20;
                    //Init last change
                    ZonedDateTime last_hard_state = supervisedElement.getLastHardStateChange();
                    // Moves the state watermark to the current hard state before history is
                    // replayed, so the regular check does not log that change a second time.
                    drawModel.setLastStateChange(last_hard_state);
                    //Get an array of log from Nagios
                    CollectController cw = ServerController.getInstance().getCollectWorker();
                    if (cw != null && cw.isAlive())
                    {
                        List<Content> logElements = cw.getLog(elementUUID.getUuid(), 20);
                        if (logElements != null)
                        {
                            for (Content el : logElements)
                            {
                                if (el.getCType().equals(Content.CType.Element))
                                {
                                    Element l = (Element) el;
                                    if (l.getName().equals("event"))
                                    {
                                        //Get some useful infos from Nagios Log
                                        ZonedDateTime eventDate = ZonedDateTime.ofInstant(Instant.ofEpochSecond(l.getAttribute("timstamp").getLongValue()), ZoneId.systemDefault());
                                        String eventType = l.getAttributeValue("msg_type");
                                        String eventStatus = l.getAttributeValue("status");
                                        String eventOutput = l.getAttributeValue("output");
                                        String eventContact = l.getAttributeValue("notification_contact");

                                        // Only codes 0 and 1 (status) and 9 and 10 (acknowledge)
                                        // are replayed. A null msg_type throws and is caught
                                        // below.
                                        switch (eventType)
                                        {
                                            case "0":
                                            case "1":
                                                pushTolog(new StatusEventModel(
                                                        elementUUID.getUuid(), //Element ID
                                                        eventDate, //Date
                                                        logName, //Name
                                                        eventStatus, //State
                                                        eventOutput //Output
                                                ));
                                                break;
                                            case "9":
                                            case "10":
                                                pushTolog(new AcknowledgeEventModel(
                                                        elementUUID.getUuid(),
                                                        eventDate, //Date
                                                        logName, //Name
                                                        eventStatus, //State
                                                        eventContact, //Author
                                                        eventOutput //Comment
                                                ));
                                                // Moves the acknowledge watermark past the replayed
                                                // history so the regular check does not push the
                                                // same acknowledgements again.
                                                if (eventDate.toEpochSecond() > drawModel.getLastACKStateChange().toEpochSecond()){
                                                    drawModel.setLastACKStateChange(eventDate);
                                                }
                                                break;
                                            default:
                                                //Log hasn't handle Type
                                                break;
                                        }
                                    }
                                }
                            }
                        }
                    } else
                    {
                        _log.error("CollectWorker problem - Null Pointer ? {} !", cw == null);
                        _log.error("CollectWorker problem - Alive ? {} !", cw != null && cw.isAlive());
                    }
                } catch (Exception e)
                {
                    _log.error("log", e);

                } finally
                {
                    // Set in finally, so the history fetch runs at most once per draw model, even
                    // when the collector is missing or dead or an event is malformed.
                    drawModel.setLogInitialized(true);
                }
            }
            // Notification
            if (!drawModel.isNotified() && supervisedElement.getCurrentNotificationNumber() == 1)
            {
                drawModel.setNotified(true);
                Element notif = new Element("notification");
                notif.setAttribute("title", "Alert");
                // TEXT here still holds the previous pass's text, because the new text is written
                // only after this block.
                notif.setAttribute("message", MessageFormat.format("{0}", drawModel.getText().isEmpty() ? idXml : draw.getAttributeValue("TEXT")));
                draw.addContent(notif);
            } else if (drawModel.isNotified() && supervisedElement.getCurrentNotificationNumber() == 0)
            {
                drawModel.setNotified(false);
                Element notif = new Element("notification");
                notif.setAttribute("title", "Recovery");
                notif.setAttribute("message", MessageFormat.format("{0}", drawModel.getText().isEmpty() ? idXml : draw.getAttributeValue("TEXT")));
                draw.addContent(notif);
            }

            draw.setAttribute("TEXT", drawModel.getText());
            // Marks the first full pass done, which enables live events and the history fetch from
            // the next pass.
            drawModel.setInitialized(true);
        } else
        {
            //element not associated
            _log.debug("element not find or corrupt : {}, {}", draw.getAttributeValue("IDxml"), draw.getAttributeValue("ID"));
            //Not associated - Get parameters model
            DrawParametersModel dpm = drawModel.getParametersModel().getNotAssociatedDrawParametersModel();
            //Set draw parameters
            draw.setAttribute("_LAST_CHECK", "");
            draw.setAttribute("_CHANGE", "true");
            draw.setAttribute("_ASSOCIATED", "false");
            draw.setAttribute("TEXT", lang.getString("text_not_associated"));
            draw.setAttribute("strokeColor", dpm.getStrokeColor());
            draw.setAttribute("fillColor", dpm.getFillColor());
            draw.setAttribute("lineDashPattern", dpm.getLineDashPattern());
            draw.setAttribute("lineWidth", dpm.getLineWidth());

        }
    }

}
