/*
 * Writes one raw check result into a collector model as a four-level tree of instance, host group,
 * host and service. Each level is keyed by an id taken from a SupElementUUID built from the
 * source, system and item ids. A level is created only when its key is missing and is then updated
 * in place, so repeated calls with the same ids refresh one service instead of adding copies.
 * Apart from its names, output, perfdata, state, expiration text and the two parsed times, the
 * service gets fixed values.
 */
package fr.fenvavio.com.nds.collectors;

import fr.pelsator.nds.lib.commons.SupElementUUID;
import fr.fenvavio.ndo2nds.models.HostGroupModel;
import fr.fenvavio.ndo2nds.models.HostModel;
import fr.fenvavio.ndo2nds.models.InstanceModel;
import fr.fenvavio.ndo2nds.models.ServiceModel;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * NDSCollectorUtils stateless functions
 */
public final class NDSCollectorUtils {

	private static final Logger _log = LoggerFactory.getLogger(NDSCollectorUtils.class);

	/**
	 * Range une donnée brute dans le store du collecteur sous forme d'instance, de groupe d'hôtes, d'hôte et de service.
	 */
	public static void setRawDataInStore(final fr.fenvavio.ndo2nds.models.CollectorModel ncm, final String SourceID,final String GroupID, final String SystemID, final String ID,final String name,final int state,
			final String dateTime,
			final String expirationDateTime,
			final String expirationOutput,
			final String output,
			final String perfdata) {

		
		// The item's SupElementUUID supplies the instance, host and service keys and names, while
		// the one built from GroupID supplies the host-group key; GroupID itself becomes the
		// group's name, its alias and the value stored on the host.
		final SupElementUUID uuid = new SupElementUUID(SourceID, "1", SystemID, ID);
		final SupElementUUID uuidHg = new SupElementUUID(SourceID, "1", GroupID);
		

		_log.debug("RawDataStore ingest : {} {}", uuid, " \n =>" + name + " \n =>" + dateTime + " \n =>" + output + " \n =>" + perfdata);
		// on construit l'objet correspondant à l'instance

		if (!ncm.getInstances().containsKey(uuid.getInstanceUuid())) {
			ncm.getInstances().put(uuid.getInstanceUuid(), new InstanceModel(uuid.getInstanceUuid()));
		}
		final InstanceModel nim = (InstanceModel) ncm.getInstances().get(uuid.getInstanceUuid());

		// Every call marks the instance active and moves its status time to now; the program start
		// time is set only when none is stored yet.
		nim.setActive(true);
		nim.setName("1");
		nim.setAlias("1");
		nim.setStatusUpdateTime(ZonedDateTime.now());

		if (nim.getProgramStartTime() == null) {
			nim.setProgramStartTime(ZonedDateTime.now());
		}

		// The group is registered on the instance, and separately on the host below; entries are
		// only added, never removed, so a host seen under several groups keeps all of them.
		if (!nim.getHostgroups().containsKey(uuidHg.getUuid())) {
			final HostGroupModel nhgm = new HostGroupModel(uuidHg.getUuid());
			nim.getHostgroups().put(uuidHg.getUuid(), nhgm);
			nhgm.setName(GroupID);
			nhgm.setAlias(GroupID);
		}

		if (!nim.getHosts().containsKey(uuid.getHostUuid())) {
			nim.getHosts().put(uuid.getHostUuid(), new HostModel(uuid.getHostUuid()));
		}
		final HostModel nhm = nim.getHost(uuid.getHostUuid());


		// On ajoute le groupe d'hôte si l'élément ne le connait pas encore
			if (!nhm.getHostgroups().containsKey(uuidHg.getUuid())) {
				nhm.getHostgroups().put(uuidHg.getUuid(), GroupID);
			}





		// Host name and state are overwritten on every call, and the host is always reported with
		// state 0 and state type 1 whatever the service state.
		nhm.setName(uuid.getName());
		nhm.setAlias(uuid.getName());

		nhm.setStateType(1);
		nhm.setCurrentState(0);

		if (!nhm.getServices().containsKey(uuid.getUuid())) {
			nhm.getServices().put(uuid.getUuid(), new ServiceModel(uuid.getUuid()));
		}
		final ServiceModel nsm = nhm.getService(uuid.getUuid());
		
		
		nsm.setName(uuid.getServiceName());
		nsm.setAlias(uuid.getServiceName());

		

		// Output and perfdata replace the previous values, and perfdata is stored through both
		// setPerfdata and setPerfdataString.
		nsm.setOutput(output);
		nsm.setLongOutput("");
		nsm.setPerfdata(perfdata);
		nsm.setPerfdataString(perfdata);
		nsm.setCheckCommand("");
		
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss z");
		// One parsed time fills every check and notification timestamp. If dateTime does not
		// parse, an IllegalArgumentException is thrown to the caller.
		try {
			// When parsing fails, everything set above has already been written, so the store
			// keeps the new output and perfdata alongside the old timestamps.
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
			catch (Exception e) {
				throw new IllegalArgumentException("Unparsable dateTime: " + dateTime, e);
			}
		
		try {
			// An unparsable or null expiration time only prints a stack trace and leaves the
			// previous expiration time in place; processing continues.
			ZonedDateTime date = ZonedDateTime.parse(expirationDateTime, formatter);
			nsm.setStatusExpirationTime(date);
		}
			catch (Exception e) {
				e.printStackTrace();
			}
		
		nsm.setStatusExpiredOutput(expirationOutput);
		nsm.setCurrentNotificationNumber(0);
		// The service state is the only status value taken from the caller; the counters and check
		// flags around it are fixed values written on every call.
		nsm.setCurrentState(state);
		nsm.setStateType(1);
		nsm.setCurrentCheckAttempt(0);
		nsm.setMaxCheckAttempts(0);
		
		nsm.setPercentStateChange((float) 0.0);
		nsm.setLatency((float) 0.0);
		nsm.setExecutionTime((float) 0.0);
		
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
		  nsm.setPassiveChecksEnabled(true);
		  nsm.setActiveChecksEnabled(true);
		  nsm.setEventHandlerEnabled(true);
		  nsm.setFlapDetectionEnabled(true);
		  nsm.setFlapping(false);
		  nsm.setFailurePredictionEnabled(true);
		  nsm.setProcessPerformanceData(true);
		  nsm.setObsessOverService(true);
		 

	}
}
