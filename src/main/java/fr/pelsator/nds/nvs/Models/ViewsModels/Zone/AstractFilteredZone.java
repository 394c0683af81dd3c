/*
 * Decides which supervised hosts, host-group members and services a zone shows, using a filter
 * read from an XML zone model. fillExtendedConfiguration fills the status lists, the time limit,
 * its comparison operator and the supervised uids. The two processThisSupervisedElement overloads
 * then test one element at a time through getHost_status_filter, getService_status_filter,
 * isDisplayOnlyHost and checkTimeOfElement. The deprecated overload reads JDOM attributes and
 * appends ids to a list. The other reads typed models, resolves group members through
 * MonitoringSharedMemory, and puts ids into a map keyed by a duration. The filter must be loaded
 * before elements are processed, because empty status lists match nothing in either overload.
 */
package fr.pelsator.nds.nvs.Models.ViewsModels.Zone;

import fr.pelsator.nds.lib.commons.SupElementUUID;
import fr.pelsator.nds.lib.ncas.models.AbstractElementModel;
import fr.pelsator.nds.lib.ncas.models.HostGroupModel;
import fr.pelsator.nds.lib.ncas.models.HostModel;
import fr.pelsator.nds.lib.ncas.models.ServiceModel;
import fr.pelsator.nds.lib.player.models.zone.AbstractZoneModel;
import fr.pelsator.nds.nvs.Data.SharedMemories.MonitoringSharedMemory;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jdom2.Element;

public abstract class AstractFilteredZone extends AbstractZoneModel {

    /**
     * When true, SERVICE elements are dropped before any test in both overloads; hosts and host
     * groups are not affected.
     */
    protected boolean displayOnlyHost = false;
    /**
     * Limit compared with element durations by checkTimeOfElement. It is 15 * 60 = 900 until
     * fillExtendedConfiguration replaces it, and a value of 0 or less disables the time test.
     */
    protected int time = 15 * 60;
    /**
     * One of lt, le, eq, ge or gt, matched case-sensitively; any other value makes the time test
     * pass. fillExtendedConfiguration uses le when the attribute is absent, not the eq set here.
     */
    protected String timeOperation = "eq";
    /**
     * Taken from the time_order attribute, which gives DESC when absent; ASC holds only until that
     * happens.
     */
    protected String timeOrder = "ASC";
    /**
     * Host status names such as UP, DOWN, UNREACHABLE, ACKNOWLEDGED, DOWNTIME and
     * WITH_SERVICE_PROBLEM, tested with List.contains, so case and any surrounding whitespace must
     * match exactly.
     */
    protected List<String> host_status_filter = new ArrayList<>();
    /**
     * Service status names OK, WARNING, CRITICAL, UNKNOWN, ACKNOWLEDGED and DOWNTIME. Hosts read
     * it too: WITH_SERVICE_PROBLEM matches only when a service name listed here also matches a
     * nonzero counter.
     */
    protected List<String> service_status_filter = new ArrayList<>();
    /**
     * Filled from the texts of the uids element's children, in document order.
     */
    protected List<String> supervised_elements_uids = new ArrayList<>();

    /**
     * Reads the filter and uids children of model. The filter element and its host_status and
     * service_status children must exist, and so must uids, because each is dereferenced directly.
     * Entries are appended to the current lists without clearing them, so a second call adds them
     * again. Matching by contains is not changed by such duplicates.
     */
    public void fillExtendedConfiguration(Element model) {
        Element filter = model.getChild("filter");
        // time is parsed first as an integer, then as a decimal truncated toward zero: "900" gives
        // 900 and "900.7" gives 900. Text neither form accepts lets the NumberFormatException
        // escape. An absent attribute reads as "0", which disables the time test.
        try {
            time = Integer.parseInt(filter.getAttributeValue("time", "0"));
        } catch (Exception e) {
            time = (int) Double.parseDouble(filter.getAttributeValue("time", "0"));
        }
        // Defaults differ from the field initializers. Boolean.parseBoolean accepts only "true" in
        // any case, so "1" or "yes" reads as false.
        timeOperation = filter.getAttributeValue("time_operation", "le");
        timeOrder = filter.getAttributeValue("time_order", "DESC");
        displayOnlyHost = Boolean.parseBoolean(filter.getAttributeValue("display_only_host", "false"));

        Element host_status = filter.getChild("host_status");
        // Each child's raw text becomes one entry, whatever the child element is named.
        for (Element status : host_status.getChildren()) {
            _log.info("Add host status {}", status.getText());
            host_status_filter.add(status.getText());
        }
        Element service_status = filter.getChild("service_status");
        for (Element status : service_status.getChildren()) {
            _log.info("Add service status {}", status.getText());
            service_status_filter.add(status.getText());
        }
        Element uids = model.getChild("uids");
        for (Element uid : uids.getChildren()) {
            supervised_elements_uids.add(uid.getText());
        }
    }

    @Deprecated
    public void processThisSupervisedElement(SupElementUUID elementUUID, Element supervisedElement, LinkedList<String> uidToShow) {
        // Shared by the DOWN and UNREACHABLE loops, which reset it for every member before testing
        // it.
        boolean ack = false;
        // The locals current_state, state_type and serviceAcknowledged are declared at switch-block level.
        // Later cases assign to them or declare them again, so moving or renaming a declaration
        // can stop this from compiling.
        switch (elementUUID.getType()) {
            case HOST:

                // A host outside the time window is skipped before any counter is parsed. A
                // missing nds_state_duration reads as "0", which always passes.
                if (!checkTimeOfElement(supervisedElement.getAttributeValue("nds_state_duration", "0"))) {
                    return;
                }

                int current_state = Integer.parseInt(supervisedElement.getAttributeValue("current_state"));

                // Per-host service counters. The WITH_SERVICE_PROBLEM tests below add the host
                // when a counter above zero pairs with a selected service status.
                int nds_nb_svc_ok = Integer.parseInt(supervisedElement.getAttributeValue("nds_nb_svc_ok"));
                int nds_nb_svc_warning = Integer.parseInt(supervisedElement.getAttributeValue("nds_nb_svc_warning"));
                int nds_nb_svc_critical = Integer.parseInt(supervisedElement.getAttributeValue("nds_nb_svc_critical"));
                int nds_nb_svc_unknown = Integer.parseInt(supervisedElement.getAttributeValue("nds_nb_svc_unknown"));
                int nds_nb_svc_acknowleged = Integer.parseInt(supervisedElement.getAttributeValue("nds_nb_svc_acknowleged"));
                int nds_nb_svc_downtime = Integer.parseInt(supervisedElement.getAttributeValue("nds_nb_svc_downtime"));

                boolean acknowledged = false;
                // Only "1" or "true", in any case, counts as acknowledged; any other text leaves
                // it false.
                if (supervisedElement.getAttributeValue("problem_has_been_acknowledged").equalsIgnoreCase("1") || supervisedElement.getAttributeValue("problem_has_been_acknowledged").equalsIgnoreCase("true")) {
                    acknowledged = true;
                }

                boolean downtime = false;
                // Only "1" or "true" counts; a depth of "2" leaves downtime false.
                if (supervisedElement.getAttributeValue("scheduled_downtime_depth").equalsIgnoreCase("1") || supervisedElement.getAttributeValue("scheduled_downtime_depth").equalsIgnoreCase("true")) {
                    downtime = true;
                }

                // Codes 0, 1 and 2 map to UP, DOWN and UNREACHABLE. state_type is not read for a
                // host, unlike for services and host-group members.
                if (current_state == 0 && getHost_status_filter().contains("UP")) {
                    uidToShow.add(elementUUID.getUuid());
                }
                if (current_state == 1 && getHost_status_filter().contains("DOWN")) {
                    uidToShow.add(elementUUID.getUuid());
                }
                if (current_state == 2 && getHost_status_filter().contains("UNREACHABLE")) {
                    uidToShow.add(elementUUID.getUuid());
                }

                // These tests do not depend on the state tests. A DOWN host that is acknowledged,
                // with both names selected, is appended twice.
                if (acknowledged && getHost_status_filter().contains("ACKNOWLEDGED")) {
                    uidToShow.add(elementUUID.getUuid());
                }

                if (downtime && getHost_status_filter().contains("DOWNTIME")) {
                    uidToShow.add(elementUUID.getUuid());
                }

                // OK is one of the paired service statuses, so with OK and WITH_SERVICE_PROBLEM
                // selected, any host with a nonzero nds_nb_svc_ok is added.
                if (nds_nb_svc_ok > 0 && getHost_status_filter().contains("WITH_SERVICE_PROBLEM") && getService_status_filter().contains("OK")) {
                    uidToShow.add(elementUUID.getUuid());
                }
                if (nds_nb_svc_warning > 0 && getHost_status_filter().contains("WITH_SERVICE_PROBLEM") && getService_status_filter().contains("WARNING")) {
                    uidToShow.add(elementUUID.getUuid());
                }
                if (nds_nb_svc_critical > 0 && getHost_status_filter().contains("WITH_SERVICE_PROBLEM") && getService_status_filter().contains("CRITICAL")) {
                    uidToShow.add(elementUUID.getUuid());
                }
                if (nds_nb_svc_unknown > 0 && getHost_status_filter().contains("WITH_SERVICE_PROBLEM") && getService_status_filter().contains("UNKNOWN")) {
                    uidToShow.add(elementUUID.getUuid());
                }
                if (nds_nb_svc_acknowleged > 0 && getHost_status_filter().contains("WITH_SERVICE_PROBLEM") && getService_status_filter().contains("ACKNOWLEDGED")) {
                    uidToShow.add(elementUUID.getUuid());
                }
                if (nds_nb_svc_downtime > 0 && getHost_status_filter().contains("WITH_SERVICE_PROBLEM") && getService_status_filter().contains("DOWNTIME")) {
                    uidToShow.add(elementUUID.getUuid());
                }

                break;
            // The group's counters only decide whether a loop runs. Members are the group's child
            // elements, each tested on its own attributes and time window. The group's own id is
            // never added, and the group itself gets no time test.
            case HOSTGROUP:
                int nds_nb_host_up = Integer.parseInt(supervisedElement.getAttributeValue("nds_nb_host_up"));
                int nds_nb_host_up_with_service_problem = Integer.parseInt(supervisedElement.getAttributeValue("nds_nb_host_up_with_service_problem"));
                int nds_nb_host_down = Integer.parseInt(supervisedElement.getAttributeValue("nds_nb_host_down"));
                int nds_nb_host_unreachable = Integer.parseInt(supervisedElement.getAttributeValue("nds_nb_host_unreachable"));
                int nds_nb_host_acknowleged = Integer.parseInt(supervisedElement.getAttributeValue("nds_nb_host_acknowleged"));
                int nds_nb_host_downtime = Integer.parseInt(supervisedElement.getAttributeValue("nds_nb_host_downtime"));

                // UP adds only members with state_type 1 and every problem counter at zero;
                // nds_nb_svc_ok is not read.
                if (nds_nb_host_up > 0 && getHost_status_filter().contains("UP")) {
                    for (Element host : supervisedElement.getChildren()) {
                        int state_type = Integer.parseInt(host.getAttributeValue("state_type"));
                        current_state = Integer.parseInt(host.getAttributeValue("current_state"));
                        int host_svc_warning = Integer.parseInt(host.getAttributeValue("nds_nb_svc_warning"));
                        int host_svc_critical = Integer.parseInt(host.getAttributeValue("nds_nb_svc_critical"));
                        int host_svc_unknown = Integer.parseInt(host.getAttributeValue("nds_nb_svc_unknown"));
                        int host_svc_acknowleged = Integer.parseInt(host.getAttributeValue("nds_nb_svc_acknowleged"));
                        int host_svc_downtime = Integer.parseInt(host.getAttributeValue("nds_nb_svc_downtime"));
                        if (current_state == 0 && state_type == 1
                                && host_svc_warning == 0
                                && host_svc_critical == 0
                                && host_svc_unknown == 0
                                && host_svc_acknowleged == 0
                                && host_svc_downtime == 0
                                && checkTimeOfElement(host.getAttributeValue("nds_state_duration", "0"))) {
                            uidToShow.add(host.getAttributeValue("id"));
                        }
                    }
                }
                // Adds members that are up with state_type 1 and have a service counter matching a
                // selected service status. Here the time test reads nds_state_svc_duration, not
                // nds_state_duration.
                if (nds_nb_host_up_with_service_problem > 0 && getHost_status_filter().contains("WITH_SERVICE_PROBLEM")) {
                    for (Element host : supervisedElement.getChildren()) {
                        int state_type = Integer.parseInt(host.getAttributeValue("state_type"));
                        current_state = Integer.parseInt(host.getAttributeValue("current_state"));
                        if (state_type == 1 && current_state == 0) {
                            int host_svc_warning = Integer.parseInt(host.getAttributeValue("nds_nb_svc_warning"));
                            int host_svc_critical = Integer.parseInt(host.getAttributeValue("nds_nb_svc_critical"));
                            int host_svc_unknown = Integer.parseInt(host.getAttributeValue("nds_nb_svc_unknown"));
                            int host_svc_acknowleged = Integer.parseInt(host.getAttributeValue("nds_nb_svc_acknowleged"));
                            int host_svc_downtime = Integer.parseInt(host.getAttributeValue("nds_nb_svc_downtime"));

                            if (((host_svc_warning > 0 && getService_status_filter().contains("WARNING"))
                                    || (host_svc_critical > 0 && getService_status_filter().contains("CRITICAL"))
                                    || (host_svc_unknown > 0 && getService_status_filter().contains("UNKNOWN"))
                                    || (host_svc_acknowleged > 0 && getService_status_filter().contains("ACKNOWLEDGED"))
                                    || (host_svc_downtime > 0 && getService_status_filter().contains("DOWNTIME")))
                                    && checkTimeOfElement(host.getAttributeValue("nds_state_svc_duration", "0"))) {
                                _log.debug("take {}", host.getAttributeValue("id"));
                                uidToShow.add(host.getAttributeValue("id"));
                            }
                        }
                    }
                }

                // DOWN and UNREACHABLE leave out members that are acknowledged or in downtime;
                // those members are added only by the ACKNOWLEDGED and DOWNTIME loops.
                if (nds_nb_host_down > 0 && getHost_status_filter().contains("DOWN")) {
                    for (Element host : supervisedElement.getChildren()) {
                        if (!checkTimeOfElement(host.getAttributeValue("nds_state_duration", "0"))) {
                            continue;
                        }
                        // Reset for every member so that an earlier acknowledged host does not
                        // carry over.
                        ack = false;
                        if (host.getAttributeValue("problem_has_been_acknowledged").equalsIgnoreCase("1") || host.getAttributeValue("problem_has_been_acknowledged").equalsIgnoreCase("true")) {
                            ack = true;
                        }
                        boolean downtime2 = false;
                        if (host.getAttributeValue("scheduled_downtime_depth").equalsIgnoreCase("1") || host.getAttributeValue("scheduled_downtime_depth").equalsIgnoreCase("true")) {
                            downtime2 = true;
                        }
                        int state_type = Integer.parseInt(host.getAttributeValue("state_type"));
                        current_state = Integer.parseInt(host.getAttributeValue("current_state"));
                        if (current_state == 1 && state_type == 1 && !downtime2 && !ack) {
                            _log.debug("take {}", host.getAttributeValue("id"));
                            uidToShow.add(host.getAttributeValue("id"));
                        }
                    }
                }
                if (nds_nb_host_unreachable > 0 && getHost_status_filter().contains("UNREACHABLE")) {
                    for (Element host : supervisedElement.getChildren()) {
                        if (!checkTimeOfElement(host.getAttributeValue("nds_state_duration", "0"))) {
                            continue;
                        }
                        ack = false;
                        if (host.getAttributeValue("problem_has_been_acknowledged").equalsIgnoreCase("1") || host.getAttributeValue("problem_has_been_acknowledged").equalsIgnoreCase("true")) {
                            ack = true;
                        }
                        boolean downtime2 = false;
                        if (host.getAttributeValue("scheduled_downtime_depth").equalsIgnoreCase("1") || host.getAttributeValue("scheduled_downtime_depth").equalsIgnoreCase("true")) {
                            downtime2 = true;
                        }
                        int state_type = Integer.parseInt(host.getAttributeValue("state_type"));
                        current_state = Integer.parseInt(host.getAttributeValue("current_state"));
                        if (current_state == 2 && state_type == 1 && !downtime2 && !ack) {
                            _log.debug("take {}", host.getAttributeValue("id"));
                            uidToShow.add(host.getAttributeValue("id"));
                        }
                    }
                }
                // ACKNOWLEDGED and DOWNTIME ignore current_state and state_type. A member that is
                // both acknowledged and in downtime is appended by each of the two loops.
                if (nds_nb_host_acknowleged > 0 && getHost_status_filter().contains("ACKNOWLEDGED")) {
                    for (Element host : supervisedElement.getChildren()) {
                        if (!checkTimeOfElement(host.getAttributeValue("nds_state_duration", "0"))) {
                            continue;
                        }
                        boolean hostAcknowledged = false;
                        if (host.getAttributeValue("problem_has_been_acknowledged").equalsIgnoreCase("1") || host.getAttributeValue("problem_has_been_acknowledged").equalsIgnoreCase("true")) {
                            hostAcknowledged = true;
                        }
                        if (hostAcknowledged) {
                            _log.debug("take {}", host.getAttributeValue("id"));
                            uidToShow.add(host.getAttributeValue("id"));
                        }
                    }
                }
                if (nds_nb_host_downtime > 0 && getHost_status_filter().contains("DOWNTIME")) {
                    for (Element host : supervisedElement.getChildren()) {
                        if (!checkTimeOfElement(host.getAttributeValue("nds_state_duration", "0"))) {
                            continue;
                        }
                        boolean downtime2 = false;
                        if (host.getAttributeValue("scheduled_downtime_depth").equalsIgnoreCase("1") || host.getAttributeValue("scheduled_downtime_depth").equalsIgnoreCase("true")) {
                            downtime2 = true;
                        }
                        if (downtime2) {
                            _log.debug("take {}", host.getAttributeValue("id"));
                            uidToShow.add(host.getAttributeValue("id"));
                        }
                    }
                }
                break;
            case SERVICE:
                // With displayOnlyHost set, a service returns before any of its attributes are
                // read.
                if (isDisplayOnlyHost()) {
                    return;
                }

                if (!checkTimeOfElement(supervisedElement.getAttributeValue("nds_state_duration", "0"))) {
                    return;
                }

                int state_type = Integer.parseInt(supervisedElement.getAttributeValue("state_type"));
                current_state = Integer.parseInt(supervisedElement.getAttributeValue("current_state"));

                boolean serviceAcknowledged = false;
                if (supervisedElement.getAttributeValue("problem_has_been_acknowledged").equalsIgnoreCase("1") || supervisedElement.getAttributeValue("problem_has_been_acknowledged").equalsIgnoreCase("true")) {
                    serviceAcknowledged = true;
                }

                boolean downtimeS = false;
                if (supervisedElement.getAttributeValue("scheduled_downtime_depth").equalsIgnoreCase("1") || supervisedElement.getAttributeValue("scheduled_downtime_depth").equalsIgnoreCase("true")) {
                    downtimeS = true;
                }

                // Every service test needs state_type 1, so any other state type is never shown.
                // Codes 0 to 3 map to OK, WARNING, CRITICAL and UNKNOWN.
                if (current_state == 0 && state_type == 1 && getService_status_filter().contains("OK")) {
                    uidToShow.add(supervisedElement.getAttributeValue("id"));
                }
                if (current_state == 1 && state_type == 1 && getService_status_filter().contains("WARNING")) {
                    uidToShow.add(supervisedElement.getAttributeValue("id"));
                }
                if (current_state == 2 && state_type == 1 && getService_status_filter().contains("CRITICAL")) {
                    uidToShow.add(supervisedElement.getAttributeValue("id"));
                }
                if (current_state == 3 && state_type == 1 && getService_status_filter().contains("UNKNOWN")) {
                    uidToShow.add(supervisedElement.getAttributeValue("id"));
                }
                if (serviceAcknowledged && state_type == 1 && getService_status_filter().contains("ACKNOWLEDGED")) {
                    uidToShow.add(supervisedElement.getAttributeValue("id"));
                }
                if (downtimeS && state_type == 1 && getService_status_filter().contains("DOWNTIME")) {
                    uidToShow.add(supervisedElement.getAttributeValue("id"));
                }
                break;
        }
    }

    /**
     * The ids of uidToShow in its order; an element put again under the same key, as it matches
     * several conditions, counts once.
     */
    public static List<String> uidsToShow(Map<Long, String> uidToShow) {
        // Map entries are already distinct by key, so the set keeps one entry per key, in the
        // map's iteration order. An id put under two different durations appears twice. toList()
        // returns an unmodifiable list.
        return new LinkedHashSet<>(uidToShow.entrySet()).stream().map(Map.Entry::getValue).toList();
    }

    /**
     * uidToShow is keyed by state duration; the caller's map keeps every element put under an
     * equal duration. A host that matches several conditions puts the same key and value again,
     * and uidsToShow counts it only once. The model is cast to the class that matches
     * elementUUID.getType(), and a mismatch throws ClassCastException.
     */
    public void processThisSupervisedElement(SupElementUUID elementUUID, AbstractElementModel supervisedElement, Map<Long, String> uidToShow) {
        switch (elementUUID.getType()) {
            case HOST:
                // The time test runs before any state test and uses the same
                // getNds_state_duration() that later serves as the map key.
                HostModel hostModel = (HostModel) supervisedElement;

                if (!checkTimeOfElement(hostModel.getNds_state_duration())) {
                    return;
                }

                // Same mapping as the attribute-based overload: 0, 1 and 2 map to UP, DOWN and
                // UNREACHABLE, with no state-type test. Matching several conditions repeats a put
                // with the same key and value.
                if (hostModel.getCurrentState() == 0 && getHost_status_filter().contains("UP")) {
                    _log.debug("take {}", elementUUID.getUuid());
                    uidToShow.put(hostModel.getNds_state_duration(), elementUUID.getUuid());
                }
                if (hostModel.getCurrentState() == 1 && getHost_status_filter().contains("DOWN")) {
                    _log.debug("take {}", elementUUID.getUuid());
                    uidToShow.put(hostModel.getNds_state_duration(), elementUUID.getUuid());
                }
                if (hostModel.getCurrentState() == 2 && getHost_status_filter().contains("UNREACHABLE")) {
                    _log.debug("take {}", elementUUID.getUuid());
                    uidToShow.put(hostModel.getNds_state_duration(), elementUUID.getUuid());
                }

                if (hostModel.isProblemHasBeenAcknowledged() && getHost_status_filter().contains("ACKNOWLEDGED")) {
                    _log.debug("take {}", elementUUID.getUuid());
                    uidToShow.put(hostModel.getNds_state_duration(), elementUUID.getUuid());
                }

                if (hostModel.isScheduledDowntimeDepth() && getHost_status_filter().contains("DOWNTIME")) {
                    _log.debug("take {}", elementUUID.getUuid());
                    uidToShow.put(hostModel.getNds_state_duration(), elementUUID.getUuid());
                }

                // The service counters mark the host under WITH_SERVICE_PROBLEM when paired with a
                // selected service status, OK included.
                if (hostModel.getNds_nb_svc_ok() > 0 && getHost_status_filter().contains("WITH_SERVICE_PROBLEM") && getService_status_filter().contains("OK")) {
                    _log.debug("take {}", elementUUID.getUuid());
                    uidToShow.put(hostModel.getNds_state_duration(), elementUUID.getUuid());
                }
                if (hostModel.getNds_nb_svc_warning() > 0 && getHost_status_filter().contains("WITH_SERVICE_PROBLEM") && getService_status_filter().contains("WARNING")) {
                    _log.debug("take {}", elementUUID.getUuid());
                    uidToShow.put(hostModel.getNds_state_duration(), elementUUID.getUuid());
                }
                if (hostModel.getNds_nb_svc_critical() > 0 && getHost_status_filter().contains("WITH_SERVICE_PROBLEM") && getService_status_filter().contains("CRITICAL")) {
                    _log.debug("take {}", elementUUID.getUuid());
                    uidToShow.put(hostModel.getNds_state_duration(), elementUUID.getUuid());
                }
                if (hostModel.getNds_nb_svc_unknown() > 0 && getHost_status_filter().contains("WITH_SERVICE_PROBLEM") && getService_status_filter().contains("UNKNOWN")) {
                    _log.debug("take {}", elementUUID.getUuid());
                    uidToShow.put(hostModel.getNds_state_duration(), elementUUID.getUuid());
                }
                if (hostModel.getNds_nb_svc_acknowleged() > 0 && getHost_status_filter().contains("WITH_SERVICE_PROBLEM") && getService_status_filter().contains("ACKNOWLEDGED")) {
                    _log.debug("take {}", elementUUID.getUuid());
                    uidToShow.put(hostModel.getNds_state_duration(), elementUUID.getUuid());
                }
                if (hostModel.getNds_nb_svc_downtime() > 0 && getHost_status_filter().contains("WITH_SERVICE_PROBLEM") && getService_status_filter().contains("DOWNTIME")) {
                    _log.debug("take {}", elementUUID.getUuid());
                    uidToShow.put(hostModel.getNds_state_duration(), elementUUID.getUuid());
                }
                break;
            case HOSTGROUP:
                // Members come from hgModel.getHosts() as uuids and are looked up in the
                // MonitoringSharedMemory singleton, so each loop sees its state at call time. Each
                // listed uuid must resolve to a host, because the result is dereferenced directly.
                HostGroupModel hgModel = (HostGroupModel) supervisedElement;

                if (hgModel.getNds_nb_host_up() > 0 && getHost_status_filter().contains("UP")) {
                    for (String uuid : hgModel.getHosts()) {
                        HostModel host = MonitoringSharedMemory.getInstance().getHost(uuid);
                        if (host.getCurrentState() == 0 && host.getStateType() == 1
                                && host.getNds_nb_svc_warning() == 0
                                && host.getNds_nb_svc_critical() == 0
                                && host.getNds_nb_svc_unknown() == 0
                                && host.getNds_nb_svc_acknowleged() == 0
                                && host.getNds_nb_svc_downtime() == 0
                                && checkTimeOfElement(host.getNds_state_duration())) {
                            _log.debug("take {}", host.getId());
                            uidToShow.put(host.getNds_state_duration(), host.getId());
                        }
                    }
                }
                // Tested and keyed on getNds_state_svc_duration(). With time 900 and le, a member
                // with service duration 300 and host duration 1200 passes here but fails the later
                // branches. A member that also matches ACKNOWLEDGED can end up under two keys.
                if (hgModel.getNds_nb_host_up_with_service_problem() > 0 && getHost_status_filter().contains("WITH_SERVICE_PROBLEM")) {
                    for (String uuid : hgModel.getHosts()) {
                        HostModel host = MonitoringSharedMemory.getInstance().getHost(uuid);
                        if (host.getStateType() == 1
                                && host.getCurrentState() == 0
                                && ((host.getNds_nb_svc_warning() > 0 && getService_status_filter().contains("WARNING"))
                                || (host.getNds_nb_svc_critical() > 0 && getService_status_filter().contains("CRITICAL"))
                                || (host.getNds_nb_svc_unknown() > 0 && getService_status_filter().contains("UNKNOWN"))
                                || (host.getNds_nb_svc_acknowleged() > 0 && getService_status_filter().contains("ACKNOWLEDGED"))
                                || (host.getNds_nb_svc_downtime() > 0 && getService_status_filter().contains("DOWNTIME")))
                                && checkTimeOfElement(host.getNds_state_svc_duration())) {
                            _log.debug("take {}", host.getId());
                            uidToShow.put(host.getNds_state_svc_duration(), host.getId());
                        }
                    }
                }

                if (hgModel.getNds_nb_host_down() > 0 && getHost_status_filter().contains("DOWN")) {
                    for (String uuid : hgModel.getHosts()) {
                        HostModel host = MonitoringSharedMemory.getInstance().getHost(uuid);
                        // The DOWN, UNREACHABLE, ACKNOWLEDGED and DOWNTIME branches test and key
                        // on getNds_state_duration().
                        if (!checkTimeOfElement(host.getNds_state_duration())) {
                            continue;
                        }

                        // Acknowledged members and members in downtime are left out here; the
                        // ACKNOWLEDGED and DOWNTIME branches add them when those names are
                        // selected.
                        if (host.getCurrentState() == 1
                                && host.getStateType() == 1
                                && !host.isScheduledDowntimeDepth()
                                && !host.isProblemHasBeenAcknowledged()) {
                            _log.debug("take {}", host.getId());
                            uidToShow.put(host.getNds_state_duration(), host.getId());
                        }
                    }
                }
                if (hgModel.getNds_nb_host_unreachable() > 0 && getHost_status_filter().contains("UNREACHABLE")) {
                    for (String uuid : hgModel.getHosts()) {
                        HostModel host = MonitoringSharedMemory.getInstance().getHost(uuid);
                        if (!checkTimeOfElement(host.getNds_state_duration())) {
                            continue;
                        }

                        if (host.getCurrentState() == 2
                                && host.getStateType() == 1
                                && !host.isScheduledDowntimeDepth()
                                && !host.isProblemHasBeenAcknowledged()) {
                            _log.debug("take {}", host.getId());
                            uidToShow.put(host.getNds_state_duration(), host.getId());
                        }
                    }
                }
                if (hgModel.getNds_nb_host_acknowleged() > 0 && getHost_status_filter().contains("ACKNOWLEDGED")) {
                    for (String uuid : hgModel.getHosts()) {
                        HostModel host = MonitoringSharedMemory.getInstance().getHost(uuid);
                        if (!checkTimeOfElement(host.getNds_state_duration())) {
                            continue;
                        }

                        // No state or state-type test applies, so any acknowledged member inside
                        // the time window is put.
                        if (host.isProblemHasBeenAcknowledged()) {
                            _log.debug("take {}", host.getId());
                            uidToShow.put(host.getNds_state_duration(), host.getId());
                        }
                    }
                }
                if (hgModel.getNds_nb_host_downtime() > 0 && getHost_status_filter().contains("DOWNTIME")) {
                    for (String uuid : hgModel.getHosts()) {
                        HostModel host = MonitoringSharedMemory.getInstance().getHost(uuid);
                        if (!checkTimeOfElement(host.getNds_state_duration())) {
                            continue;
                        }
                        // As with ACKNOWLEDGED, the member's state is not read; being in downtime
                        // and inside the window is enough.
                        if (host.isScheduledDowntimeDepth()) {
                            _log.debug("take {}", host.getId());
                            uidToShow.put(host.getNds_state_duration(), host.getId());
                        }
                    }
                }
                break;
            case SERVICE:
                // Tested before the cast, so with displayOnlyHost set, a non-service model under
                // SERVICE returns without throwing.
                if (isDisplayOnlyHost()) {
                    return;
                }

                ServiceModel serviceModel = (ServiceModel) supervisedElement;

                // The service's own state duration is both the time test and the key for every put
                // below.
                if (!checkTimeOfElement(serviceModel.getNds_state_duration())) {
                    return;
                }

                if (serviceModel.getCurrentState() == 0 && serviceModel.getStateType() == 1 && getService_status_filter().contains("OK")) {
                    _log.debug("take {}", serviceModel.getId());
                    uidToShow.put(serviceModel.getNds_state_duration(), serviceModel.getId());
                }
                if (serviceModel.getCurrentState() == 1 && serviceModel.getStateType() == 1 && getService_status_filter().contains("WARNING")) {
                    _log.debug("take {}", serviceModel.getId());
                    uidToShow.put(serviceModel.getNds_state_duration(), serviceModel.getId());
                }
                if (serviceModel.getCurrentState() == 2 && serviceModel.getStateType() == 1 && getService_status_filter().contains("CRITICAL")) {
                    _log.debug("take {}", serviceModel.getId());
                    uidToShow.put(serviceModel.getNds_state_duration(), serviceModel.getId());
                }
                if (serviceModel.getCurrentState() == 3 && serviceModel.getStateType() == 1 && getService_status_filter().contains("UNKNOWN")) {
                    _log.debug("take {}", serviceModel.getId());
                    uidToShow.put(serviceModel.getNds_state_duration(), serviceModel.getId());
                }
                // The ACKNOWLEDGED test reads isProblemHasBeenAcknowledged() and the DOWNTIME test
                // reads isScheduledDowntimeDepth(). When both match, the second put has the same
                // key and value as the first.
                if (serviceModel.isProblemHasBeenAcknowledged() && serviceModel.getStateType() == 1 && getService_status_filter().contains("ACKNOWLEDGED")) {
                    _log.debug("take {}", serviceModel.getId());
                    uidToShow.put(serviceModel.getNds_state_duration(), serviceModel.getId());
                }
                if (serviceModel.isScheduledDowntimeDepth() && serviceModel.getStateType() == 1 && getService_status_filter().contains("DOWNTIME")) {
                    _log.debug("take {}", serviceModel.getId());
                    uidToShow.put(serviceModel.getNds_state_duration(), serviceModel.getId());
                }
                break;
        }
    }

    public boolean isDisplayOnlyHost() {
        return displayOnlyHost;
    }

    public void setDisplayOnlyHost(boolean displayOnlyHost) {
        this.displayOnlyHost = displayOnlyHost;
    }

    /**
     * Returns the live list, so changes a caller makes to it alter matching directly.
     */
    public List<String> getHost_status_filter() {
        return host_status_filter;
    }

    /**
     * Replaces the list reference; a later fillExtendedConfiguration appends to the list given
     * here.
     */
    public void setHost_status_filter(List<String> host_status_filter) {
        this.host_status_filter = host_status_filter;
    }

    public List<String> getService_status_filter() {
        return service_status_filter;
    }

    public void setService_status_filter(List<String> service_status_filter) {
        this.service_status_filter = service_status_filter;
    }

    /**
     * Returns the live list that fillExtendedConfiguration appends the uids to.
     */
    public List<String> getSupervised_elements_uids() {
        return supervised_elements_uids;
    }

    public void setSupervised_elements_uids(List<String> supervised_elements_uids) {
        this.supervised_elements_uids = supervised_elements_uids;
    }

    public boolean checkTimeOfElement(String duration) {
        // Parses as an int, so non-numeric text, or a value outside the int range, throws
        // NumberFormatException. "0", the default the callers pass, always passes in the long
        // overload.
        return checkTimeOfElement(Integer.parseInt(duration));
    }

    // A non-positive time limit or duration lets every element through.
    public boolean checkTimeOfElement(long duration) {
        // With time 900, le passes 600 and 900 and rejects 1200, eq passes only 900, and gt passes
        // 901 and above.
        if (time > 0 && duration > 0) {
            // Operation names are case-sensitive: LE, or any name not listed, leaves the switch
            // and reaches the final return true.
            switch (timeOperation) {
                case "lt":
                    return duration < time;
                case "le":
                    return duration <= time;
                case "eq":
                    return duration == time;
                case "ge":
                    return duration >= time;
                case "gt":
                    return duration > time;
            }
        } else {
            return true;
        }

        // Reached only when timeOperation matches none of the five cases.
        return true;
    }
}
