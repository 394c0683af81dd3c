/*
 * Runs a background thread that evaluates virtual elements over and over. Each pass loads every
 * equation row from the database and resolves its components against supervised elements and other
 * virtual elements held in the shared monitoring memory. It turns the weighted states into one
 * state and HTML or text output, then writes the result back to the database. The VirtualElement
 * objects live in shared memory across passes, so acknowledge flags, the last change time and the
 * bounded event log carry over from one pass to the next. Change events are only logged after the
 * first complete pass has set the initialized flag.
 */
package fr.pelsator.nds.nvs.Controllers;

import fr.fenvavio.common.Xml2Utils;
import fr.pelsator.nds.lib.commons.SupElementUUID;
import fr.pelsator.nds.lib.ncas.models.ElementModel;
import fr.pelsator.nds.lib.player.models.EventsModels.AcknowledgeEventModel;
import fr.pelsator.nds.lib.player.models.EventsModels.DowntimeEventModel;
import fr.pelsator.nds.lib.player.models.EventsModels.EventModel;
import fr.pelsator.nds.lib.player.models.EventsModels.StatusEventModel;
import fr.pelsator.nds.nsas.server.ServerController;
import fr.pelsator.nds.nsas.session.ConfigurationModel;
import fr.pelsator.nds.nsas.session.SharedMemory;
import fr.pelsator.nds.nvs.Data.OBJECTSTATE;
import fr.pelsator.nds.nvs.Data.SharedMemories.MonitoringSharedMemory;
import fr.pelsator.nds.nvs.Data.VirtualElement;
import fr.pelsator.nds.nvs.Data.VirtualElement.VeState;
import fr.pelsator.nds.nvs.Data.VirtualElementComponent;
import fr.pelsator.nds.nvs.MySQL.DbVirtualElement;
import fr.pelsator.nds.nvs.MySQL.DbVirtualElement.Equation;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.DateUtils;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Only one method does work: run is the whole evaluation loop, and the accessors let other threads
 * read the initialized flag and stop the loop through the active flag.
 */
public class VirtualElementController extends Thread {

    private static final Logger _log = LoggerFactory.getLogger(VirtualElementController.class);
    /**
     * Holds the VirtualElement objects by id and the supervised elements by UUID, and is read and
     * written on every pass.
     */
    private MonitoringSharedMemory _sm = null;
    /**
     * This flag is static, so it applies to every instance. When true, the output is a one-row
     * HTML table of coloured cells. When false, each problem element's name is followed by a
     * plain-text state phrase.
     */
    public static boolean useHTML = true;
    /**
     * Stays false for the whole first pass, so that pass neither writes events nor seeds the last
     * change time; it is set once that pass ends.
     */
    private boolean initialized = false;
    /**
     * Read only at the top of each pass, so clearing it stops the loop after the current pass and
     * its sleep.
     */
    private boolean active = true;

    /**
     * Only stores the shared memory and names the thread; nothing is evaluated until start is
     * called.
     */
    public VirtualElementController(MonitoringSharedMemory sm) {
        _sm = sm;
        this.setName("VirtualElement Controller");
    }

    @Override
    public void run() {
        // Read once, but virtualElementDbLog and virtualElementFrequency are read from this same
        // object on every pass.
        ConfigurationModel configuration = SharedMemory.getInstance().getConfiguration();

        try {

            _log.info("Wait until SharedMemory initialisation");
            {
                int i = 0;
                // Waits for at most ten one-second sleeps and then goes on even if the shared
                // memory is still not initialized.
                while (!_sm.initialized() && i < 10) {
                    Thread.sleep(1000);
                    ++i;
                }
            }

            _log.info("Start VirtualElement calculation");

            while (active) {

                DbVirtualElement db = new DbVirtualElement(ServerController.getInstance().sqlDataSourceManager);

                // The list is fetched again on every pass, so equations added to the database or
                // removed from it take effect on the next pass.
                List<Equation> dbVhList = db.getEquations();

                for (Equation eq : dbVhList) {
                    // Only SQL and XML errors are caught per equation; any other exception leaves
                    // the loop through the outer catch.
                    try {

                        // These counters and sums start again for each equation; the problem,
                        // acknowledge, downtime and unknown counts only count components whose
                        // weighted value ends up above zero.
                        boolean allElementWasFind = true;
                        int elementsDwt = 0;
                        int elementsAck = 0;
                        int elementsUnkown = 0;
                        int elementsProblem = 0;
                        int nbElementNotFound = 0;
                        // Ends as the largest AND-branch sum across the OR branches, with the
                        // value that leaves out acknowledged and downtimed components kept beside
                        // it.
                        float valeurEquation = 0.0f;
                        float valeurEquationSansAckDwt = 0.0f;
                        // The newest change time, in epoch seconds, among the resolved components;
                        // it seeds the element's change time after the first pass.
                        long maxLastStateChange = 0L;

                        int id = eq.getId();

                        // Collects the UUIDs of the referenced components, including simple
                        // elements that turn out to be missing, and is stored on the element at
                        // the end.
                        List<String> elementsUUIDs = new ArrayList<String>();
                        StringBuilder output = new StringBuilder();

                        VirtualElement vh = null;
                        // An existing object is reused, so the database state and acknowledge flag
                        // are only loaded the first time an id is seen.
                        if (_sm.getVirtualHost(id) != null) {
                            vh = _sm.getVirtualHost(id);

                        } else {
                            vh = new VirtualElement(id);
                            // The stored current_state must be a valid VeState ordinal. A value
                            // outside that range throws ArrayIndexOutOfBoundsException, which only
                            // the outer catch handles, and that ends the controller.
                            vh._state = VeState.values()[eq.getCurrent_state()];
                            if (eq.getProblem_has_been_acknowledged() == 1) {
                                vh.setProblemHasBeenAcknowledged(true);
                            }

                            _log.debug("Initialize logs of VirtualElement {} ({})", eq.getName(), id);
                            // Preloads past events and sets the last change time to the newest
                            // event date, in epoch seconds.
                            List<EventModel> events = db.getVirtualElementEvent(id, eq.getName());
                            vh.log.addAll(events);
                            for (EventModel ev : vh.log) {
                                if (vh._lastStateChange < ev.getEventDate().toEpochSecond()) {
                                    vh._lastStateChange = ev.getEventDate().toEpochSecond();
                                }
                            }

                            // Registering before evaluation lets equations later in this list that
                            // reference this id find it during the same pass.
                            _sm.setVirtualHost(id, vh);
                        }

                        if (vh == null) {
                            continue;
                        }
                        // Name and description are refreshed from the row on every pass, and null
                        // becomes an empty string.
                        vh._name = eq.getName();
                        if (vh._name == null) {
                            vh._name = "";
                        }
                        vh._description = eq.getDescription();

                        if (vh._description == null) {
                            vh._description = "";
                        }

                        // The definition has a root with an elements child holding element
                        // entries, each carrying an id attribute, a virtualElement attribute and a
                        // UUID text, plus a formula child. JDOM's getChild returns null when
                        // elements is absent, and the NullPointerException that follows reaches
                        // the outer catch.
                        String xml = eq.getDefinition();
                        if (xml != null) {
                            Document doc = Xml2Utils.getDocument(xml);
                            for (Element el : doc.getRootElement().getChild("elements").getChildren("element")) {
                                VirtualElementComponent vec = new VirtualElementComponent();
                                vec.setUuid(el.getText());
                                // parseBoolean gives true only for "true" in any case, so a
                                // missing attribute marks a simple element.
                                vec.setVirtualElement(Boolean.parseBoolean(el.getAttributeValue("virtualElement")));
                                // This loop only adds or overwrites map entries, keyed by the
                                // numeric id that the formula refers to.
                                vh._equationElements.put(Integer.parseInt(el.getAttributeValue("id")), vec);
                            }

                            // When the definition has no formula, the previously stored equation
                            // is kept.
                            String formula = doc.getRootElement().getChildText("formula");

                            if (formula != null) {
                                vh._equation = formula;
                            }
                        }

                        // The HTML prefix is appended before the empty check, and the empty branch
                        // never uses the builder.
                        if (useHTML) {
                            output.append("<html><table><tr>");
                        }

                        // An empty equation is forced to OK, and its status is written with
                        // acknowledge 0; no event is logged and the component UUIDs are not
                        // updated.
                        if (vh._equation == null || vh._equation.length() == 0) {
                            vh._output = "VirtualElement is empty";
                            vh._state = VeState.OK;
                            vh.notifyListeners();
                            db.updateVirtualElementStatus(id, vh._state.ordinal(), vh._output, 0);
                            _log.debug("VirtualElement {} equation is empty", vh._name);
                            continue;
                        } else {
                            // Sums every AND-branch total. It is stored as the status value and
                            // compared with the previous one to detect a change.
                            float valeurCumuleeOU = 0;

                            /*
                             * Decomposition formule par OU
                             */
                            String OUmatches[] = vh._equation.split("\\|\\|");

                            /*
                             * Parcours des OU
                             */
                            for (String OUmatch : OUmatches) {
                                /*
                                 * OU - Booléen
                                 * 0 OK / 1 WARNING / 2 CRITICAL / 3 UNKNOWN
                                 */
                                float valeurCumuleeET = 0;
                                // Formula grammar: OR branches are split on "||", AND terms on
                                // "+", and each term is "(id)*factor". For example,
                                // "(1)*1+(2)*1||(3)*2" sums the states of 1 and 2 in the first
                                // branch and doubles the state of 3 in the second.
                                float valeurCumuleeETsansAckDwt = 0;

                                /*
                                 * Decomposition formule par ET
                                 */
                                String ETmatches[] = OUmatch.split("\\+");

                                /*
                                 * Parcours des ET
                                 */
                                for (String ETmatch : ETmatches) {
                                    /*
                                     * ET - Booléen
                                     * 0 OK / 1 WARNING / 2 CRITICAL / 3 UNKNOWN
                                     * On récupère les infos depuis le BLOC concerné
                                     */
                                    float BLOCvalue = 0;

                                    /*
                                     * Decomposition formule par BLOC
                                     */
                                    String components[] = ETmatch.split("\\*");

                                    // A term without exactly one "*" adds nothing and is not
                                    // counted as missing, so it does not affect allElementWasFind.
                                    if (components.length != 2) {
                                        _log.debug("Incorrect equation, please check it on NAS");
                                        _log.debug("La taille du ET est < à 2. {}", ETmatch);
                                    } else {
                                        float factor = Float.parseFloat(components[1]);
                                        // The first and last character around the id are dropped.
                                        // For example, "(3)*1.5" gives element 3 with factor 1.5.
                                        // A NumberFormatException from either parse is not caught
                                        // per equation, so it reaches the outer catch and ends
                                        // the controller.
                                        int elementId = Integer.parseInt(components[0].substring(1, components[0].length() - 1));
                                        // The id must be declared in the definition's elements
                                        // list.
                                        VirtualElementComponent vec = vh._equationElements.get(elementId);

                                        // An undeclared id clears allElementWasFind, so the output
                                        // is not replaced at the end, but it is not added to
                                        // nbElementNotFound.
                                        if (vec == null) {
                                            allElementWasFind = false;
                                            _log.debug("Incorrect equation, please check it on NAS");
                                            _log.debug("Unknow id : {}", elementId);
                                        } else {
                                            int state = 0;
                                            boolean elementHard = false;
                                            boolean elementAcknowledged = false;
                                            boolean elementDowntimed = false;
                                            boolean elementUnkown = false;
                                            String text = "";
                                            String color = "";
                                            String elementName = "";

                                            // A simple component is looked up in shared memory by
                                            // its supervised element UUID.
                                            if (!vec.isVirtualElement()) {
                                                SupElementUUID uuid = new SupElementUUID(vec.getUuid());
                                                // The UUID is recorded before the lookup, so missing
                                                // elements still appear in the element's UUID list.
                                                elementsUUIDs.add(uuid.getUuid());

                                                ElementModel supervisedElement = (ElementModel) _sm.getElement(uuid);
                                                // A missing element gives a gray "not find" cell, is
                                                // counted, and adds nothing; continue moves on to
                                                // the next AND term.
                                                if (supervisedElement == null) {
                                                    nbElementNotFound++;

                                                    allElementWasFind = false;

                                                    if (useHTML) {
                                                        output.append("<td bgcolor=gray").append("> VE ");
                                                    }

                                                    output.append(uuid.getUuid()).append(" not find");

                                                    if (useHTML) {
                                                        output.append("</td>");
                                                    }

                                                    continue;
                                                }

                                                int elementState = 0;
                                                long last_state = 0;

                                                // If reading any field throws, for example when
                                                // getLastStateChange returns null, the term is
                                                // logged and skipped without being counted as
                                                // missing.
                                                try {
                                                    elementState = supervisedElement.getCurrentState();
                                                    elementName = uuid.getServiceName();
                                                    // Soft states are later weighted to zero; only state
                                                    // type 1 or isHard makes a component count.
                                                    if (supervisedElement.getStateType() == 1 || supervisedElement.isHard()) {
                                                        elementHard = true;
                                                    }
                                                    if (supervisedElement.isProblemHasBeenAcknowledged()) {
                                                        elementAcknowledged = true;
                                                    }
                                                    if (supervisedElement.isScheduledDowntimeDepth()) {
                                                        elementDowntimed = true;
                                                    }
                                                    last_state = supervisedElement.getLastStateChange().toEpochSecond();

                                                } catch (Exception e) {
                                                    _log.error("Parse element fail {} : {}", uuid.getUuid(), supervisedElement.getLastStateChange());
                                                    _log.error("Parse element fail {}", uuid.getUuid(), e);
                                                    continue;
                                                }

                                                if (last_state > maxLastStateChange) {
                                                    maxLastStateChange = last_state;
                                                }

                                                // Host states are mapped onto the service scale: 2
                                                // becomes 3 (UNKNOWN) and 1 becomes 2 (CRITICAL).
                                                // Checking 2 first matters, because a host at 1
                                                // becomes 2 and is not then turned into 3.
                                                if (uuid.isHost()) {
                                                    /*
                                                     * Mapping problem for host
                                                     */
                                                    if (elementState == 2) {
                                                        elementState = 3;
                                                    }

                                                    if (elementState == 1) {
                                                        elementState = 2;

                                                    }
                                                }

                                                // Case 3 falls through to default, so the state is
                                                // still set to 3 while the unknown flag is raised;
                                                // every other value is copied unchanged.
                                                switch (elementState) {
                                                    case 3:
                                                        elementUnkown = true;
                                                    default:
                                                        state = elementState;
                                                }

                                                // set the BLOC value
                                                BLOCvalue = state * factor;

                                            } else { //vec.isVirtualElement
                                                // For a virtual component the UUID is the numeric id
                                                // of another virtual element, and a reference to
                                                // itself is skipped without being counted. A
                                                // non-numeric UUID throws here and reaches the outer
                                                // catch.
                                                if (!vec.getUuid().equalsIgnoreCase(Integer.toString(id))) { // Prevent recursivity
                                                    int ve_id = Integer.parseInt(vec.getUuid());

                                                    // The numeric comparison also catches self
                                                    // references that differ as text; for example "07"
                                                    // in element 7 passes the text check, parses to 7
                                                    // and is skipped.
                                                    if (ve_id == id) {
                                                        continue;
                                                    }

                                                    // Reads whatever state the other element has now:
                                                    // this pass's value if it comes earlier in the list,
                                                    // otherwise the value from the previous pass.
                                                    VirtualElement ve = _sm.getVirtualHost(ve_id);
                                                    // On the first pass, an element referenced before it
                                                    // has been created here is reported as missing.
                                                    if (ve == null) {
                                                        nbElementNotFound++;

                                                        allElementWasFind = false;
                                                        _log.debug("Virtual element {} can't be found", ve_id);

                                                        if (useHTML) {
                                                            output.append("<td bgcolor=gray").append("> VE ");
                                                        }

                                                        output.append(vec.getUuid()).append(" not find");

                                                        if (useHTML) {
                                                            output.append("</td>");
                                                        }

                                                        continue;
                                                    }

                                                    elementsUUIDs.add(ve.getUuid());

                                                    // Turns the referenced element's VeState back into
                                                    // the numeric 0 to 3 scale that simple elements use.
                                                    switch (ve._state) {
                                                        case OK:
                                                            state = 0;
                                                            break;
                                                        case UNKNOWN:
                                                            state = 3;
                                                            elementUnkown = true;
                                                            break;
                                                        case WARNING:
                                                            state = 1;
                                                            break;
                                                        case CRITICAL:
                                                            state = 2;
                                                            break;
                                                        default:
                                                            state = 0;
                                                    }

                                                    if (ve._lastStateChange > maxLastStateChange) {
                                                        maxLastStateChange = ve._lastStateChange;
                                                    }

                                                    elementName = ve._name;
                                                    elementAcknowledged = ve.isProblemHasBeenAcknowledged();
                                                    elementDowntimed = ve.isScheduledDowntime();
                                                    // Virtual components are always treated as hard
                                                    // states.
                                                    elementHard = true;

                                                    // set the BLOC value
                                                    BLOCvalue = state * factor;
                                                }
                                            }
                                            // A soft-state component contributes zero and is left
                                            // out of every problem counter below.
                                            if (!elementHard) {
                                                BLOCvalue = 0.0f;
                                            }
                                            if (BLOCvalue > 0.0f && elementDowntimed) {
                                                elementsDwt++;
                                            }
                                            if (BLOCvalue > 0.0f && elementAcknowledged) {
                                                elementsAck++;
                                            }
                                            if (BLOCvalue > 0.0f && elementUnkown) {
                                                elementsUnkown++;
                                            }
                                            // Only components with a positive value are written to
                                            // the output, coloured cyan for acknowledged or
                                            // downtimed, gray for unknown, and orange or red for
                                            // warning or critical.
                                            if (BLOCvalue > 0.0f) {
                                                elementsProblem++;
                                                if (elementAcknowledged || elementDowntimed) {
                                                    color = "#00FFFF";
                                                    if (elementAcknowledged) {
                                                        text = " is acknowledged ";
                                                    } else {
                                                        text = " is in downtime period";
                                                    }
                                                } else if (elementUnkown) {
                                                    color = "gray";
                                                    text = " is UNKNOWN ";
                                                    BLOCvalue = 0;
                                                } else {
                                                    switch (state) {
                                                        case 1:
                                                            color = "orange";
                                                            text = " is WARNING ";
                                                            break;
                                                        case 2:
                                                            color = "red";
                                                            text = " is CRITICAL ";
                                                            break;
                                                        default:
                                                            color = "gray";
                                                            text = " is UNKNOWN ";
                                                    }
                                                }

                                                if (useHTML) {
                                                    output.append("<td bgcolor=").append(color).append(">");
                                                }
                                                output.append(elementName);
                                                if (useHTML) {
                                                    output.append("</td>");
                                                } else {
                                                    output.append(text);
                                                }
                                            }
                                            // The first sum includes acknowledged and downtimed
                                            // components; the second leaves them out.
                                            valeurCumuleeET += BLOCvalue;
                                            if (!elementAcknowledged && !elementDowntimed) {
                                                valeurCumuleeETsansAckDwt += BLOCvalue;
                                            }
                                        }
                                    }
                                }
                                /*
                                 * OU - Booléen
                                 * On prend le cas le plus défavorable
                                 */
                                if (valeurEquation < valeurCumuleeET) {
                                    // OR means the worst branch wins; for example, branch sums 1
                                    // and 2 give 2.
                                    valeurEquation = valeurCumuleeET;
                                }

                                if (valeurEquationSansAckDwt < valeurCumuleeETsansAckDwt) {
                                    valeurEquationSansAckDwt = valeurCumuleeETsansAckDwt;
                                }
                                // Unlike the maximum above, this adds the totals of all branches,
                                // so branch sums 1 and 2 give 3.
                                valeurCumuleeOU += valeurCumuleeET;
                            }

                            if (useHTML) {
                                output.append("</tr></table></html>");
                            }

                            // Also true when there are no problem components, because 0 <= 0.
                            boolean allElementWasAck = elementsProblem <= elementsAck;
                            boolean allElementWasDwt = elementsProblem <= elementsDwt;
                            // The earlier value is replaced. The flag is true when the problem
                            // count equals the downtime and acknowledged counts added together;
                            // for example, 3 problems with 1 acknowledged and 2 downtimed gives
                            // true.
                            allElementWasDwt = (elementsProblem == (elementsDwt + elementsAck));

                            // When neither flag holds, the score is recomputed without the
                            // acknowledged and downtimed components. Otherwise the full score is
                            // kept, so a fully acknowledged critical element stays CRITICAL and
                            // carries the acknowledge flag.
                            if (!(allElementWasAck || allElementWasDwt)) {
                                valeurEquation = valeurEquationSansAckDwt;
                            }

                            VeState new_state = VeState.OK;
                            // Thresholds on the score: 2 or more is CRITICAL, 1 or more is
                            // WARNING. For example, 1.5 gives WARNING.
                            if (valeurEquation >= 2) {
                                new_state = VeState.CRITICAL;
                            } else if (valeurEquation >= 1) {
                                new_state = VeState.WARNING;
                            } else {
                                // This text only stays when some component could not be resolved,
                                // because in every other case the output is replaced below.
                                vh._output = "All elements are ok";
                                new_state = VeState.OK;
                            }

                            // Forced to UNKNOWN when the missing count equals the number of
                            // declared components, or when the score is below 1 and some component
                            // is unknown; for example, one unknown component with every other
                            // component OK scores 0 and becomes UNKNOWN.
                            if (nbElementNotFound == vh._equationElements.size()
                                    || (valeurEquation < 1 && elementsUnkown > 0)) {
                                new_state = VeState.UNKNOWN;
                            }

                            boolean new_ack = false;
                            boolean new_dwt = false;

                            // Acknowledge and downtime flags are only raised when at least one
                            // component has a problem.
                            if (elementsProblem > 0) {
                                if (allElementWasAck) {
                                    new_ack = true;
                                }
                                if (allElementWasDwt) {
                                    new_dwt = true;
                                }
                            }
                            // Counts as a change if the state, status value, either flag or either
                            // component count differs from what is stored; the status value is
                            // compared with float equality.
                            boolean state_change = true;
                            if (vh._state.equals(new_state)
                                    && vh.getStatusValue() == valeurCumuleeOU
                                    && vh.isProblemHasBeenAcknowledged() == new_ack
                                    && vh.isScheduledDowntime() == new_dwt
                                    && vh.getProblemHasBeenAcknowledgedElements() == elementsAck
                                    && vh.getScheduledDowntimeElements() == elementsDwt) {
                                state_change = false;
                            }

                            // The new values are stored whether or not anything changed.
                            vh.setStatusValue(valeurCumuleeOU);
                            vh.setProblemHasBeenAcknowledged(new_ack);
                            vh.setProblemHasBeenAcknowledgedElements(elementsAck);
                            vh.setScheduledDowntime(new_dwt);
                            vh.setScheduledDowntimeElements(elementsDwt);

                            vh._state = new_state;
                            // The output is replaced only when every term resolved; otherwise the
                            // previous text is kept, or the OK text set above.
                            if (allElementWasFind) {
                                vh._output = output.toString();
                                // An empty HTML table means no problem component was listed.
                                if (vh._output.isEmpty() || vh._output.equals("<html><table><tr></tr></table></html>")) {
                                    if (new_state == VeState.OK) {
                                        vh._output = "All elements are ok";
                                    } else if (vh._output.equals("<html><table><tr></tr></table></html>")) {
                                        vh._output = "No details available";
                                    }
                                }
                            }

                            // Events are written only after the first full pass, for an element
                            // that already has a change time and an actual change.
                            if (initialized && vh._lastStateChange != 0 && state_change) {
                                /*
                                 * Das Element hat gewechselt
                                 */
                                _log.debug("VirtualHost {} change {} elements", vh._name, elementsProblem);
                                _log.debug(" |-> {} acknownledged", vh.getProblemHasBeenAcknowledgedElements());
                                _log.debug(" |-> {} downtimed", vh.getScheduledDowntimeElements());
                                _log.debug(" |-> isAcknownledged {}", vh.isProblemHasBeenAcknowledged());
                                _log.debug(" |-> isScheduledDowntime {}", vh.isScheduledDowntime());
                                _log.debug(" |-> status {}", valeurEquation);
                                // Stored in epoch seconds, like the event dates
                                vh._lastStateChange = System.currentTimeMillis() / 1000L;

                                // The acknowledge event takes precedence over the downtime event,
                                // and the status event is written only when neither flag is set.
                                if (vh.isProblemHasBeenAcknowledged()) {

                                    _log.info("Add acknowledge event logs for VirtualElement {} ({})", vh._name, vh._output);

                                    AcknowledgeEventModel aem = new AcknowledgeEventModel(MessageFormat.format("VirtualElement {0}", id),
                                            ZonedDateTime.ofInstant(Instant.ofEpochSecond(vh._lastStateChange), ZoneId.systemDefault()),
                                            vh._name,
                                            OBJECTSTATE.getTextForVeState(vh._state),
                                            "NDS",
                                            vh._output);

                                    // The log accepts a bounded number of events: when offer
                                    // fails, the oldest event is dropped and the offer is tried
                                    // once more.
                                    if (!vh.log.offer(aem)) {
                                        vh.log.poll();
                                        if (!vh.log.offer(aem)) {
                                            _log.error("Unable to add new Acknowledge Event Log");
                                        }
                                    }

                                } else if (vh.isScheduledDowntime()) {

                                    _log.info("Add downtime event logs for VirtualElement {} ({})", vh._name, vh._output);

                                    DowntimeEventModel dem = new DowntimeEventModel(MessageFormat.format("VirtualElement {0}", id),
                                            ZonedDateTime.ofInstant(Instant.ofEpochSecond(vh._lastStateChange), ZoneId.systemDefault()),
                                            vh._name,
                                            OBJECTSTATE.getTextForVeState(vh._state),
                                            "NDS",
                                            vh._output);

                                    if (!vh.log.offer(dem)) {
                                        vh.log.poll();
                                        if (!vh.log.offer(dem)) {
                                            _log.error("Unable to add new Downtime Event Log");
                                        }
                                    }
                                } else {

                                    _log.info("Add status event logs for VirtualElement {} ({})", vh._name, vh._output);

                                    StatusEventModel sem = new StatusEventModel(MessageFormat.format("VirtualElement {0}", id),
                                            ZonedDateTime.ofInstant(Instant.ofEpochSecond(vh._lastStateChange), ZoneId.systemDefault()),
                                            vh._name,
                                            OBJECTSTATE.getTextForVeState(vh._state),
                                            vh._output);

                                    if (!vh.log.offer(sem)) {
                                        vh.log.poll();
                                        if (!vh.log.offer(sem)) {
                                            _log.error("Unable to add new Status Event Log");
                                        }
                                    }
                                }

                                // Listeners hear about real changes here, and about the first
                                // seeding below; otherwise they are notified only on the
                                // empty-equation path.
                                vh.notifyListeners();

                                if (configuration.virtualElementDbLog) {
                                    // The change time is stored in seconds, so it is multiplied by
                                    // 1000 to build the millisecond Timestamp.
                                    db.insertVirtualElementEvent(id, new Timestamp(vh._lastStateChange * 1000L), vh._state.ordinal(), vh._output);
                                }
                            } else if (initialized && vh._lastStateChange == 0L) {
                                // An element that still has no change time after the first pass is
                                // seeded with its newest component change, and no event is written
                                // for it.
                                vh._lastStateChange = maxLastStateChange;
                                /*
                                 * Das Element hat gewechselt
                                 */
                                vh.notifyListeners();
                            }

                            vh.setElementsUUIDs(elementsUUIDs);

                            // Written on every pass, whether or not anything changed.
                            db.updateVirtualElementStatus(id, vh._state.ordinal(), vh._output, vh.isProblemHasBeenAcknowledged() ? 1 : 0);
                        }

                    } catch (SQLException e) {
                        // Per-equation database or XML errors are only logged, and the next
                        // equation is still evaluated.
                        _log.error("MySQL", e);
                    } catch (JDOMException e) {
                        _log.error("XML", e);
                    }
                }

                if (configuration.virtualElementDbLog) {
                    for (Equation eq : dbVhList) {
                        int id = eq.getId();
                        // After each pass, every equation's stored events are pruned with a limit
                        // of 200.
                        db.cleanVirtualElementEvents(id, 200);
                    }
                }

                if (!isInitialized()) {
                    // Set only once a whole pass has finished, which turns on event logging from
                    // the next pass.
                    setInitialized(true);
                }

                // The frequency is in seconds; an interrupt during this sleep ends the thread
                // through the catch below.
                Thread.sleep(configuration.virtualElementFrequency * 1000);
            }
        } catch (InterruptedException e) {
            _log.info("VirtualElement controller interrupted");
        } catch (Exception e) {
            // Any unexpected exception ends the loop for good, and the finally block only logs the
            // stop.
            _log.error("Main resendRequest", e);
        } finally {
            _log.info("VirtualElement controller stopped");
        }
    }

    private Date stringToDate(String sDate, String sFormat) throws Exception {

        // Tries the given format first and then four timezone variants in order; DateUtils throws
        // ParseException when none of them matches.
        return DateUtils.parseDate(sDate,
                new String[]{sFormat, "yyyy-MM-dd HH:mm:ss z", "yyyy-MM-dd HH:mm:ss Z", "yyyy-MM-dd HH:mm:ss 'z'", "yyyy-MM-dd HH:mm:ss 'Z'"});
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Another thread can call this to stop the loop, which only takes effect at the next check at
     * the top of the loop.
     */
    public void setActive(boolean active) {
        this.active = active;
    }
}
