/*
 * Writes one raw check result into a CollectorModel tree and creates any missing instance, host
 * group, host or service on the way. The path runs from collector to instance, then to host and
 * host group, with host and group linked both ways, and ends at the service that gets the output,
 * performance data, state and times. Existing nodes are reused, so repeated calls with the same
 * identifiers update the same service. Fixed values are written for the host's state and for most
 * service flags.
 */
package fr.pelsator.nds.lib.commons;

import fr.pelsator.nds.lib.ncas.models.CollectorModel;
import fr.pelsator.nds.lib.ncas.models.HostGroupModel;
import fr.pelsator.nds.lib.ncas.models.HostModel;
import fr.pelsator.nds.lib.ncas.models.InstanceModel;
import fr.pelsator.nds.lib.ncas.models.ServiceModel;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;

public final class NDSCollectorUtils {
    /**
     * Changes ncm in place and marks it active on each call. dateTime and expirationDateTime are
     * read with the pattern "yyyy-MM-dd HH:mm:ss z".
     */
    public static void setRawDataInStore(
            CollectorModel ncm,
            String SourceID,
            String GroupID,
            String SystemID,
            String ID,
            String name, int state, String dateTime, String expirationDateTime, String expirationOutput,
            String output,
            String perfdata) {

        // Both identifiers use "1" as their second part, the same value set below as the instance
        // name and alias; the group identifier has no system or service part.
        SupElementUUID uuid   = new SupElementUUID(SourceID, "1", SystemID, ID);
        SupElementUUID uuidHg = new SupElementUUID(SourceID, "1", GroupID);

        ncm.setActive(true);
        // Each level is created only when its key is absent, so data already stored under that key
        // is kept.
        if (!ncm.getInstances().containsKey(uuid.getInstanceUuid()))
            ncm.getInstances().put(uuid.getInstanceUuid(), new InstanceModel(uuid.getInstanceUuid()));

        InstanceModel nim = ncm.getInstances().get(uuid.getInstanceUuid());
        nim.setActive(true);
        nim.setName("1");
        nim.setAlias("1");
        nim.setStatusUpdateTime(ZonedDateTime.now());

        // Program start time is set on the first call for an instance and kept after that.
        if (nim.getProgramStartTime() == null) nim.setProgramStartTime(ZonedDateTime.now());

        if (!nim.getHostgroups().containsKey(uuidHg.getUuid())) {
            HostGroupModel nhgm = new HostGroupModel(uuidHg.getUuid());

            nim.getHostgroups().put(uuidHg.getUuid(), nhgm);
            // A new group is named after the raw GroupID.
            nhgm.setName(GroupID);
            nhgm.setAlias(GroupID);
        }

        if (!nim.getHosts().containsKey(uuid.getHostUuid()))
            nim.getHosts().put(uuid.getHostUuid(), new HostModel(uuid.getHostUuid()));

        HostModel nhm = nim.getHost(uuid.getHostUuid());

        // The host keeps its groups by uuid, with the raw GroupID as the value; the group keeps
        // its host uuids in a list, which is filled below.
        if (!nhm.getHostgroups().containsKey(uuidHg.getUuid())) {
            nhm.getHostgroups().put(uuidHg.getUuid(), GroupID);
        }

        nhm.setName(uuid.getName());
        nhm.setAlias(uuid.getName());

        // The host is always reported as state 0 and hard, whatever the service state.
        nhm.setStateType(1);
        nhm.setHard(true);
        nhm.setCurrentState(0);
        nhm.setStatusUpdateTime(ZonedDateTime.now());
        if (!nhm.getServices().containsKey(uuid.getUuid()))
            nhm.getServices().put(uuid.getUuid(), new ServiceModel(uuid.getUuid()));

        // The group's host list may be null, so it is created before use; the contains check keeps
        // a host from being listed twice.
        if (nim.getHostgroups().get(uuidHg.getUuid()).getHosts() == null)
            nim.getHostgroups().get(uuidHg.getUuid()).setHosts(new ArrayList<>());

        if (!nim.getHostgroups().get(uuidHg.getUuid()).getHosts().contains(uuid.getHostUuid()))
            nim.getHostgroups().get(uuidHg.getUuid()).getHosts().add(uuid.getHostUuid());

        ServiceModel nsm = nhm.getService(uuid.getUuid());

        nsm.setName(name);
        nsm.setAlias(name);

        nsm.setOutput(output);
        nsm.setLongOutput("");
        nsm.parsePerfdata(perfdata);
        nsm.setPerfdataString(perfdata);
        nsm.setCheckCommand("");
        nsm.setPercentStateChange(0);
        nsm.setLatency(0);
        nsm.setExecutionTime(0);
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss z");
        try {
            // One parsed time fills every last, next and status time of the service. If parsing
            // fails or dateTime is null, the stack trace is printed, these fields keep their
            // earlier values and the rest of the method still runs.
            ZonedDateTime date = ZonedDateTime.parse(dateTime, formatter);
            nsm.setLastHardStateChange(date);
            nsm.setStatusUpdateTime(date);
            nsm.setLastCheck(date);
            nsm.setNextCheck(date);
            nsm.setLastStateChange(date);

            nsm.setLastTimeOk(date);
            nsm.setLastTimeWarning(date);
            nsm.setLastTimeUnknown(date);
            nsm.setLastTimeCritical(date);
            nsm.setLastNotification(date);
            nsm.setNextNotification(date);
        }
        catch (Exception e) {e.printStackTrace();}

        // An expiration time sets the expiration on both host and service and marks the service as
        // actively checked; without one, the service is passive. If that parse fails, neither
        // check flag is changed.
        if (expirationDateTime != null) {
            try {
                ZonedDateTime date = ZonedDateTime.parse(expirationDateTime, formatter);

                nhm.setStatusExpirationTime(date);
                nsm.setStatusExpirationTime(date);
                nsm.setActiveChecksEnabled(true);
                nsm.setPassiveChecksEnabled(false);
            }
            catch (Exception e) {e.printStackTrace(); }
        }
        else {

            nsm.setActiveChecksEnabled(false);
            nsm.setPassiveChecksEnabled(true);
        }

        // The remaining fields get fixed values; only the state comes from the caller.
        nsm.setStatusExpiredOutput(expirationOutput);
        nsm.setCurrentNotificationNumber(0);
        nsm.setCurrentState(state);
        nsm.setStateType(1);
        nsm.setCurrentCheckAttempt(0);
        nsm.setMaxCheckAttempts(0);
        nsm.setCheckType(0);
        nsm.setLastHardState(0);
        nsm.setAcknowledgementType(0);
        nsm.setNormalCheckInterval(1);
        nsm.setRetryCheckInterval(1);
        nsm.setProblemHasBeenAcknowledged(false);
        nsm.setScheduledDowntimeDepth(false);
        nsm.setHard(true);
        nsm.setHasBeenChecked(true);
        nsm.setShouldBeScheduled(true);
        nsm.setNoMoreNotifications(true);
        nsm.setNotificationsEnabled(true);
        nsm.setEventHandlerEnabled(true);
        nsm.setFlapDetectionEnabled(true);
        nsm.setFlapping(false);
        nsm.setFailurePredictionEnabled(true);
        nsm.setProcessPerformanceData(true);
        nsm.setObsessOverService(true);
    }
}
