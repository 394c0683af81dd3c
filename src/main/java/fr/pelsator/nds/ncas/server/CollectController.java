/*
 * Runs as a background thread that, every configured number of seconds, builds a new
 * CollectorModel from the monitoring status database and the Centreon configuration database and
 * publishes it through SharedMemory. Each cycle follows a fixed order: instances first, which also
 * decide the active flag; then the hostgroup, host and service tree; then hostgroup aliases from
 * Centreon; then host and service statuses; and finally the instances held by the generic
 * collector model are merged in. The status steps look nodes up by UUID and skip rows whose node
 * an earlier step did not create, so reordering the steps loses data. The Centreon version is read
 * once and kept across cycles, while the active flag is reset at the start of every cycle.
 */
package fr.pelsator.nds.ncas.server;

import fr.fenvavio.common.OperatingSystem;
import fr.fenvavio.common.Tools;
import fr.pelsator.nds.lib.commons.SupElementUUID;
import fr.pelsator.nds.lib.ncas.models.AcknowledgeModel;
import fr.pelsator.nds.lib.ncas.models.CollectorModel;
import fr.pelsator.nds.lib.ncas.models.DowntimeModel;
import fr.pelsator.nds.lib.ncas.models.HostGroupModel;
import fr.pelsator.nds.lib.ncas.models.HostModel;
import fr.pelsator.nds.lib.ncas.models.InstanceModel;
import fr.pelsator.nds.lib.ncas.models.ServiceModel;
import fr.pelsator.nds.ncas.mysql.DbCentEngine;
import fr.pelsator.nds.ncas.mysql.DbCentreon;
import fr.pelsator.nds.ncas.mysql.DbCentstatus;
import fr.pelsator.nds.ncas.mysql.DbStatus;
import fr.pelsator.nds.ncas.session.ConfigurationModel;
import fr.pelsator.nds.ncas.session.SharedMemory;
import fr.pelsator.nds.ncas.web.context.ApplicationContextListener;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CollectController extends Thread {
	private static final Logger _log = LoggerFactory.getLogger(CollectController.class);

	private ConfigurationModel _conf;

	/**
	 * Reset to false at the start of each update() and set to true as soon as one instance row
	 * passes both the process check and the freshness check, so it means "at least one instance is
	 * live".
	 */
	private boolean active = false; // means status is OK
	/**
	 * Chosen once in the constructor from the collector type, and the source of every status query
	 * made during a cycle.
	 */
	private final DbStatus db;
	/**
	 * Volatile so that a terminate() call from another thread is seen by the loop, which checks it
	 * only between cycles.
	 */
	private volatile boolean running = true;
	/**
	 * -1 means not read yet. Once parsed it is kept for the thread's lifetime and passed to the
	 * host and service status queries. A failed parse leaves it at -1, so the next cycle tries
	 * again.
	 */
	private int centreonVersion = -1;
	

	/**
	 * Picks the DbStatus implementation for the configured collector type. Any other type throws,
	 * so no controller is built. The assert only runs when assertions are enabled; otherwise a
	 * null conf fails on the getCollectorType call.
	 */
	public CollectController(ConfigurationModel conf) throws Exception {
		assert (conf != null);
		_conf = conf;
		this.setName("CollectController");
		switch (_conf.getCollectorType()) {
		case CentreonEngine:
			db = new DbCentEngine();
			break;
		case Nagios:
			db = new DbCentstatus();
			break;
		default:
			throw new Exception("Unable to determine collector type");
		}		
	}
	
	@Override
	public void run() {
		// One cycle times update() and stores both the duration and the end time in SharedMemory.
		// Exceptions are logged and the loop goes on, so only an interrupt during the sleep ends
		// the thread early. For example, a frequency of 60 gives a 60000 ms sleep.
		try {
			while(running) {
				try {
					// measure time elapsed during update
					long debut = System.currentTimeMillis();
					update();
					long fin = System.currentTimeMillis();
					SharedMemory.getInstance().setCollectorUpdateTime(fin - debut);
						_log.info("Update time {}ms", fin - debut);
						
					SharedMemory.getInstance().setCollectorLastUpdate(fin);
				} catch (Exception e) {
					_log.error("CollectController", e);
				}
				Thread.sleep(_conf.getCollectorFrequency() * 1000);
			}
		} catch (InterruptedException e) {
			_log.error("Thread wait", e);
		}
		System.out.println("CollectController stop");
	}
	
	/**
	 * Only clears the flag. The thread still finishes its current update and its sleep before it
	 * leaves the loop, unless it is interrupted, which ends the sleep at once through the
	 * InterruptedException path.
	 */
	public void terminate(){
		this.running = false;
	}

	private void updateInstances(Connection sql_centstatus, Connection sql_centreon, CollectorModel cm, long startTime) throws SQLException {
		// The version is fetched only while it is unknown, and a failure here is logged without
		// stopping the instance update.
		if( centreonVersion < 0 ) {
			try {
				ResultSet result = DbCentreon.getInformations(sql_centreon);
				result.beforeFirst();
				if( result.next() ) {
					// drop the last version component, then the dots
					String v = result.getString("value");
					v = v.substring(0, v.lastIndexOf("."));
					v = v.replaceAll("\\.", "");
					centreonVersion = Integer.parseInt(v);
					_log.info("Centreon Version {}", centreonVersion);
				}
			} catch( Exception e ) {
				_log.error("Get Centreon Version", e);
			}
		}
		
		// One row per monitoring instance. Each instance is keyed by a UUID built from the
		// collector prefix and instance_id.
		ResultSet result = db.getInstances(sql_centstatus);
		_log.debug("getInstances {}ms after start", System.currentTimeMillis() - startTime);
		result.beforeFirst();	
		while (result.next()) {
			String name = result.getString("instance_name");
			// Conversion failures are printed and the unconverted name is kept.
			if( _conf.isCentstorage_convertToUTF8() ) {
				try {
					name = Tools.toUTF8(name);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			String instance_id = result.getString("instance_id");

			SupElementUUID uuid = new SupElementUUID(_conf.getCollectorPrefix(), instance_id);

			InstanceModel im = cm.getInstances().get(uuid.getUuid());
			// cm is new in every cycle, so this normally creates the model. A repeated instance_id
			// reuses the first model: it keeps the first row's name, while the later fields below
			// are overwritten by the last row.
			if (im == null) {
				im =new InstanceModel(uuid.getUuid());
				im.setName(name);
				im.setInstanceId(instance_id);
				cm.getInstances().put(uuid.getUuid(), im);
			}
			
			im.setAlias(result.getString("instance_description"));		
			im.setProgramStartTime(getZonedDateTime(result.getLong("program_start_time")));
			im.setStatusUpdateTime(getZonedDateTime(result.getLong("status_update_time")));
			im.setNotificationsEnabled(result.getBoolean("notifications_enabled"));		
			im.setActive(result.getBoolean("is_currently_running"));
			// An instance that reports itself as running, and that has a pid, is marked inactive
			// when the process count for that pid is zero or less. If the count lookup throws, the
			// instance stays active.
			if(im.isActive()) {
				String process_id = result.getString("process_id");
				if(process_id != null) {
					try {
						if(OperatingSystem.getNumberProcess(process_id) <= 0){ 
							im.setActive(false);	
							_log.warn("Instance {} active but not running on pid {}", name, process_id);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// status_update_time is in seconds while startTime is in milliseconds. For example,
			// startTime 1000600000 and a status time of 1000000 seconds (1000000000 ms) give
			// 600000 ms, which is more than the 480000 ms (8 minutes) limit, so the instance
			// becomes inactive.
			if(im.isActive()) {
				long statusTime = result.getLong("status_update_time");
				long freshTime = (startTime - (statusTime * 1000));
				if( freshTime > (8 * 60 * 1000) ) {
					im.setActive(false);
					_log.warn("freshness {}ms", freshTime);
				} 
			}
			
			if( active == false && im.isActive() ) {
				active = true;
			}
		}
		result.close();
	}

	/**
	 * Each row pairs one hostgroup with one host and one of its services, so a host appears once
	 * per service and per hostgroup, and this method builds the instance, hostgroup, host and
	 * service tree from those rows.
	 */
	private void updateArchitectures(Connection sql_centstatus, CollectorModel cm, long startTime) throws SQLException {
		_log.debug("getArchitecture db {}ms after start", System.currentTimeMillis() - startTime);
		ResultSet result = db.getArchitecture(sql_centstatus);
		_log.debug("getArchitecture {}ms after start", System.currentTimeMillis() - startTime);

		result.beforeFirst();                                                                                                                                  
		while (result.next()) {
			String hostgroup_name = result.getString("hostgroups_name");
			String hostgroup_alias = result.getString("hostgroups_alias");
			String host_name = result.getString("host_display_name");
			String svc_name = result.getString("service_display_name");
			String instance_id = result.getString("instance_id");
			// A missing or empty hostgroup name is replaced before the UTF-8 conversion, so hosts
			// with no hostgroup all fall into one shared group.
			if( hostgroup_name == null || hostgroup_name.equals("") ) {
				hostgroup_name = "Orphan-Hosts";
				hostgroup_alias = "Orphan Hosts";
			}

			try {
				if( _conf.isCentstorage_convertToUTF8() ) {
					hostgroup_name = Tools.toUTF8(hostgroup_name);
					hostgroup_alias = Tools.toUTF8(hostgroup_alias);
					host_name = Tools.toUTF8(host_name);
					svc_name = Tools.toUTF8(svc_name);
					instance_id = Tools.toUTF8(instance_id);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			// The hostgroup UUID comes from prefix, instance and hostgroup name. The element UUID
			// from prefix, instance, host and service supplies the instance, host and service keys
			// used below.
			SupElementUUID uuidHg = new SupElementUUID(_conf.getCollectorPrefix(), instance_id, hostgroup_name);
			SupElementUUID uuid = new SupElementUUID(_conf.getCollectorPrefix(), instance_id, host_name, svc_name);

			// Rows for instances that updateInstances did not create are dropped, along with their
			// hosts and services.
			InstanceModel im = cm.getInstances().get(uuid.getInstanceUuid());
			if (im == null) {
				continue;
			}

			// Inside the instance, hostgroups are keyed by name, while inside a host they are
			// keyed by hostgroup UUID. The alias set here comes from the first row and may later
			// be replaced from the Centreon configuration.
			if (!im.getHostgroups().containsKey(hostgroup_name)) {
				HostGroupModel model = new HostGroupModel(uuidHg.getUuid());
				model.setName(hostgroup_name);
				model.setAlias(hostgroup_alias);
				im.getHostgroups().put(hostgroup_name, model);
			}
			
			HostModel hm = im.getHosts().get(uuid.getHostUuid());
			if (hm == null) {
				hm = new HostModel(uuid.getHostUuid());
				im.getHosts().put(uuid.getHostUuid(), hm);
			}
			if (!hm.getHostgroups().containsKey(uuidHg.getUuid())) {
				hm.getHostgroups().put(uuidHg.getUuid(), hostgroup_name);
			}
			// The contains check keeps each host listed once in its hostgroup, even though the
			// host repeats on every service row.
			if (!im.getHostgroups().get(hostgroup_name).getHosts().contains(uuid.getHostUuid())) {
				im.getHostgroups().get(hostgroup_name).getHosts().add(uuid.getHostUuid());
			}
			
			// These are set again on every row for the host, so the last row wins. The name comes
			// from the UUID object rather than straight from host_display_name.
			hm.setName(uuid.getName());
			hm.setAlias(result.getString("host_alias"));		
			hm.setNotes(result.getString("host_notes"));
			
			// A service listed under several hostgroups arrives in several rows but is created
			// only once, under its full element UUID.
			ServiceModel sm = hm.getServices().get(uuid.getUuid());
			if (sm == null) {
				sm = new ServiceModel(uuid.getUuid());
				hm.getServices().put(uuid.getUuid(), sm);
			}
			sm.setName(svc_name);
		}
		result.close();
	}

	/**
	 * Fills in the status of hosts that updateArchitectures created. Rows whose instance or host
	 * is missing from the tree are logged and skipped.
	 */
	private void updateHostsStatus(Connection sql_centstatus, CollectorModel cm, long startTime) throws SQLException {
		_log.debug("getHostsStatus begin {}ms after start", System.currentTimeMillis() - startTime);
		ResultSet result = db.getHostsStatus(sql_centstatus, centreonVersion);
		_log.debug("getHostsStatus {}ms after start", System.currentTimeMillis() - startTime);		

		result.beforeFirst();                                                                                                                                  
		while (result.next()) {
			String instance_id = result.getString("instance_id");
			String host_display_name = result.getString("host_display_name");
			try {
				if( _conf.isCentstorage_convertToUTF8() ) {
					instance_id = Tools.toUTF8(instance_id);
					host_display_name = Tools.toUTF8(host_display_name);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// Built with a null service, and its getUuid() is the key used to look up the host in
			// the instance.
			SupElementUUID uuid = new SupElementUUID(_conf.getCollectorPrefix(), instance_id, host_display_name, null);
			if (uuid != null && uuid.getInstanceUuid() != null && uuid.getUuid() != null) {
				
				InstanceModel instance = cm.getInstances().get(uuid.getInstanceUuid());
				HostModel hm = instance == null ? null : instance.getHost(uuid.getUuid());
				if (hm == null) {
					_log.error("Collect - HostModel is null " + uuid.getUuid());
					continue;
				}
				hm.setAddress(result.getString("address"));
				hm.setOutput(result.getString("output"));
				hm.setLongOutput(result.getString("long_output"));
				// The raw perfdata text is stored and also parsed into the host model.
				hm.setPerfdataString(result.getString("perfdata"));
				hm.parsePerfdata(result.getString("perfdata"));
				hm.setCurrentState(result.getInt("current_state"));
				hm.setHasBeenChecked(result.getBoolean("has_been_checked"));
				hm.setShouldBeScheduled(result.getBoolean("should_be_scheduled"));
				hm.setCurrentCheckAttempt(result.getInt("current_check_attempt"));
				hm.setMaxCheckAttempts(result.getInt("max_check_attempts"));
				
				hm.setLastCheck(getZonedDateTime(result.getLong("last_check")));
				hm.setNextCheck(getZonedDateTime(result.getLong("next_check")));
				
				hm.setCheckType(result.getInt("check_type"));
				hm.setLastStateChange(getZonedDateTime(result.getLong("last_state_change")));
				hm.setLastHardStateChange(getZonedDateTime(result.getLong("last_hard_state_change")));
				hm.setLastHardState(result.getInt("last_hard_state"));
				hm.setLastTimeUp(getZonedDateTime(result.getLong("last_time_up")));
				hm.setLastTimeDown(getZonedDateTime(result.getLong("last_time_down")));
				hm.setLastTimeUnreachable(getZonedDateTime(result.getLong("last_time_unreachable")));
				// A state_type of 1 counts as a hard state, and the raw value is kept as well.
				hm.setHard(result.getInt("state_type") == 1);
				hm.setStateType(result.getInt("state_type"));

				hm.setLastNotification(getZonedDateTime(result.getLong("last_notification")));
				hm.setNextNotification(getZonedDateTime(result.getLong("next_host_notification")));
				hm.setNoMoreNotifications(result.getBoolean("no_more_notifications"));
				hm.setNotificationsEnabled(result.getBoolean("notifications_enabled"));
				
				hm.setProblemHasBeenAcknowledged(result.getBoolean("problem_has_been_acknowledged"));
				hm.setAcknowledgementType(result.getInt("acknowledgement_type"));
				hm.setCurrentNotificationNumber(result.getInt("current_notification_number"));
				hm.setPassiveChecksEnabled(result.getBoolean("passive_checks_enabled"));
				hm.setActiveChecksEnabled(result.getBoolean("active_checks_enabled"));
				hm.setEventHandlerEnabled(result.getBoolean("event_handler_enabled"));
				hm.setFlapDetectionEnabled(result.getBoolean("flap_detection_enabled"));		
				hm.setFlapping(result.getBoolean("is_flapping"));
				hm.setPercentStateChange(result.getFloat("percent_state_change"));
				hm.setLatency(result.getFloat("latency"));				
				hm.setExecutionTime(result.getFloat("execution_time"));
				hm.setScheduledDowntimeDepth(result.getBoolean("scheduled_downtime_depth"));

				hm.setFailurePredictionEnabled(result.getBoolean("failure_prediction_enabled")); 
				hm.setProcessPerformanceData(result.getBoolean("process_performance_data"));	
				hm.setObsessOverHost(result.getBoolean("obsess_over_host"));
				hm.setCheckCommand(result.getString("check_command"));	
				hm.setNormalCheckInterval(result.getInt("normal_check_interval"));
				hm.setRetryCheckInterval(result.getInt("retry_check_interval"));

				// Only hosts with active checks get an expiration, set to next_check plus 10
				// minutes; for example, a next_check of 12:00 gives 12:10. Passive hosts keep the
				// value a new HostModel starts with.
				if( hm.isActiveChecksEnabled() ) {
					hm.setStatusExpirationTime(getZonedDateTime(result.getLong("next_check")).plusMinutes(10));
				}

				// Accepts "lat,long" or "lat,long,elevation"; for example, "48.85,2.35" sets
				// elevation 0. Any other number of parts is ignored. A part that does not parse
				// stops the sets at that point, and the error is silently swallowed.
				try {
					String geoCoords = result.getString("geo_coords");
					if( geoCoords != null && geoCoords.contains(",") ) {
						String[] g = geoCoords.split(",");
						if( g.length == 3 ) {
							hm.setLatitude(Double.parseDouble(g[0]));
							hm.setLongitude(Double.parseDouble(g[1]));
							hm.setElevation(Double.parseDouble(g[2]));
						} else if( g.length == 2 ) {
							hm.setLatitude(Double.parseDouble(g[0]));
							hm.setLongitude(Double.parseDouble(g[1]));							
							hm.setElevation(0d);							
						}
					}
				} catch(Exception e ) {}
				
				
				// Acknowledgements are requested from the last state change onward; that time is
				// in seconds and is multiplied by 1000 for the Timestamp. Entries are keyed by
				// date, so a second entry with the same date is not added.
				if( hm.isProblemHasBeenAcknowledged() ) {
					ResultSet acks = db.getHostAcknowledgement(sql_centstatus, uuid, new Timestamp(result.getLong("last_state_change") * 1000));
					acks.beforeFirst();
					while(acks.next()) {
						ZonedDateTime date = getZonedDateTime(acks.getLong("date"));
						if(!hm.getAcknowledge().containsKey(date)) {
							String author = acks.getString("author"); 
							String comment = acks.getString("comment");
							try {
								if( _conf.isCentstorage_convertToUTF8() ) {
									author = Tools.toUTF8(author);
									comment = Tools.toUTF8(comment);
								}
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							hm.getAcknowledge().put(date, new AcknowledgeModel(uuid.getUuid(), uuid.getName(), uuid.getServiceName(), author, comment, date));
							
						}
					}
					acks.close();
				}
				
				// An acknowledgement cached in SharedMemory is merged in and forces the
				// acknowledged flag, even if the database has not caught up yet. It is dropped
				// from the cache once it is more than 5 minutes old. For example, one dated 10:00
				// is still merged at 10:06, and is then removed.
				if( SharedMemory.getInstance().getCachedAcknowledgedUuids().containsKey(uuid.getUuid()) ) {
					AcknowledgeModel am = SharedMemory.getInstance().getCachedAcknowledgedUuids().get(uuid.getUuid());
					hm.getAcknowledge().put(am.getDate(), am);
					hm.setProblemHasBeenAcknowledged(true);
					
					if( ZonedDateTime.now().isAfter(am.getDate().plusMinutes(5)) ) {
						SharedMemory.getInstance().getCachedAcknowledgedUuids().remove(uuid.getUuid());			
					}
				}
				
				
				// Downtimes are fetched only when the row reports a downtime depth. Entries are
				// keyed by their date, and the first entry for a given date is kept.
				if( hm.isScheduledDowntimeDepth() ) {
					ResultSet dts = db.getHostDowntime(sql_centstatus, uuid);
					dts.beforeFirst();
					while(dts.next()) {
						ZonedDateTime date = getZonedDateTime(dts.getLong("date"));
						if(!hm.getDowntime().containsKey(date)) {
							String author = dts.getString("author"); 
							String comment = dts.getString("comment");
							ZonedDateTime start_date = getZonedDateTime(dts.getLong("start_date"));
							ZonedDateTime end_date = getZonedDateTime(dts.getLong("end_date"));
							String id = dts.getString("downtime_id");
							try {
								if( _conf.isCentstorage_convertToUTF8() ) {
									author = Tools.toUTF8(author);
									comment = Tools.toUTF8(comment);
								}
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							hm.getDowntime().put(date, new DowntimeModel(uuid.getUuid(), uuid.getName(), uuid.getServiceName(), author, comment, date, start_date, end_date, id));
						}
					}
					dts.close();
				}
				
				// Works the same way as the acknowledgement cache: the cached downtime is merged,
				// the flag is forced on, and the entry is removed once it is more than 5 minutes
				// past its date.
				if( SharedMemory.getInstance().getCachedDowntimeUuids().containsKey(uuid.getUuid()) ) {
					DowntimeModel dm = SharedMemory.getInstance().getCachedDowntimeUuids().get(uuid.getUuid());
					hm.getDowntime().put(dm.getDate(), dm);
					hm.setScheduledDowntimeDepth(true);
					
					if( ZonedDateTime.now().isAfter(dm.getDate().plusMinutes(5)) ) {
						SharedMemory.getInstance().getCachedDowntimeUuids().remove(uuid.getUuid());			
					}
				}
			} else {
				if (uuid != null) {
					_log.error("Collect - Host Problem -  Instance = " + uuid.getInstanceUuid() + ", Host UUID = " + uuid.getUuid());
				}
			}
		}
		result.close();

	}

	/**
	 * Fills in the status of services that updateArchitectures created, in the same way as
	 * updateHostsStatus, but without the geo-only host fields and without the SharedMemory caches.
	 */
	private void updateServicesStatus(Connection sql_centstatus, CollectorModel cm, long startTime) throws SQLException {
		_log.debug("getServicesStatus begin {}ms after start", System.currentTimeMillis() - startTime);		
		ResultSet result = db.getServicesStatus(sql_centstatus, centreonVersion);
		_log.debug("getServicesStatus {}ms after start", System.currentTimeMillis() - startTime);		

		result.beforeFirst();                                                                                                                                  
		while (result.next()) {
			String instance_id = result.getString("instance_id");
			String host_display_name = result.getString("host_display_name");
			String service_display_name = result.getString("service_display_name");
			
			
			try {
				if( _conf.isCentstorage_convertToUTF8() ) {
					instance_id = Tools.toUTF8(instance_id);
					host_display_name = Tools.toUTF8(host_display_name);
					service_display_name = Tools.toUTF8(service_display_name);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			SupElementUUID uuid = new SupElementUUID(_conf.getCollectorPrefix(), instance_id, host_display_name, service_display_name);
			if (uuid!= null && uuid.getInstanceUuid() != null && uuid.getHostUuid() != null && uuid.getUuid() != null) {

				// A missing instance or host makes the chained lookup throw, which is logged here.
				// The null check below then logs again and skips the row.
				ServiceModel sm = null;
				try {
					sm = cm.getInstances().get(uuid.getInstanceUuid()).getHost(uuid.getHostUuid()).getService(uuid.getUuid());
				} catch (Exception e) {
					_log.error("Collect - Service problem Instance = " + uuid.getInstanceUuid() + ", Host UUID = " + uuid.getHostUuid() + ", Service UUID = " + uuid.getUuid());
				}
				if (sm == null) {
					_log.error("Collect - ServiceModel is null " + uuid.getUuid());
					continue;
				}
				sm.setStatusUpdateTime(getZonedDateTime(result.getLong("status_update_time")));
				sm.setOutput(result.getString("output"));
				sm.setLongOutput(result.getString("long_output"));
				sm.parsePerfdata(result.getString("perfdata"));		
				sm.setPerfdataString(result.getString("perfdata"));
				sm.setCurrentState(result.getInt("current_state"));
				sm.setHasBeenChecked(result.getBoolean("has_been_checked"));
				sm.setShouldBeScheduled(result.getBoolean("should_be_scheduled"));
				sm.setCurrentCheckAttempt(result.getInt("current_check_attempt"));
				sm.setMaxCheckAttempts(result.getInt("max_check_attempts"));
				
				sm.setLastCheck(getZonedDateTime(result.getLong("last_check")));
				sm.setNextCheck(getZonedDateTime(result.getLong("next_check")));
				// Unlike hosts, services always get an expiration time of next_check plus 10
				// minutes, whatever their active-check setting.
				sm.setStatusExpirationTime(getZonedDateTime(result.getLong("next_check")).plusMinutes(10));
				
				sm.setCheckType(result.getInt("check_type"));
				sm.setLastStateChange(getZonedDateTime(result.getLong("last_state_change")));
				sm.setLastHardStateChange(getZonedDateTime(result.getLong("last_hard_state_change")));
				sm.setLastHardState(result.getInt("last_hard_state"));
				sm.setLastTimeOk(getZonedDateTime(result.getLong("last_time_ok")));
				sm.setLastTimeWarning(getZonedDateTime(result.getLong("last_time_warning")));
				sm.setLastTimeUnknown(getZonedDateTime(result.getLong("last_time_unknown")));
				sm.setLastTimeCritical(getZonedDateTime(result.getLong("last_time_critical")));
				sm.setHard(result.getInt("state_type") == 1);
				sm.setStateType(result.getInt("state_type"));

				sm.setLastNotification(getZonedDateTime(result.getLong("last_notification")));
				sm.setNextNotification(getZonedDateTime(result.getLong("next_notification")));

				sm.setNoMoreNotifications(result.getBoolean("no_more_notifications"));
				sm.setNotificationsEnabled(result.getBoolean("notifications_enabled"));
				
				sm.setProblemHasBeenAcknowledged(result.getBoolean("problem_has_been_acknowledged"));
				sm.setAcknowledgementType(result.getInt("acknowledgement_type"));
				sm.setCurrentNotificationNumber(result.getInt("current_notification_number"));
				sm.setPassiveChecksEnabled(result.getBoolean("passive_checks_enabled"));
				sm.setActiveChecksEnabled(result.getBoolean("active_checks_enabled"));
				sm.setEventHandlerEnabled(result.getBoolean("event_handler_enabled"));
				sm.setFlapDetectionEnabled(result.getBoolean("flap_detection_enabled"));		
				sm.setFlapping(result.getBoolean("is_flapping"));
				sm.setPercentStateChange(result.getFloat("percent_state_change"));
				sm.setLatency(result.getFloat("latency"));				
				sm.setExecutionTime(result.getFloat("execution_time"));
				sm.setScheduledDowntimeDepth(result.getBoolean("scheduled_downtime_depth"));

				sm.setFailurePredictionEnabled(result.getBoolean("failure_prediction_enabled")); 
				sm.setProcessPerformanceData(result.getBoolean("process_performance_data"));	
				sm.setObsessOverService(result.getBoolean("obsess_over_service"));
				sm.setCheckCommand(result.getString("check_command"));	
				sm.setNormalCheckInterval(result.getInt("normal_check_interval"));
				sm.setRetryCheckInterval(result.getInt("retry_check_interval"));

				
				try {
					String geoCoords = result.getString("geo_coords");
					if( geoCoords != null && geoCoords.contains(",") ) {
						String[] g = geoCoords.split(",");
						if( g.length == 3 ) {
							sm.setLatitude(Double.parseDouble(g[0]));
							sm.setLongitude(Double.parseDouble(g[1]));
							sm.setElevation(Double.parseDouble(g[2]));
						} else if( g.length == 2 ) {
							sm.setLatitude(Double.parseDouble(g[0]));
							sm.setLongitude(Double.parseDouble(g[1]));							
							sm.setElevation(0d);							
						}
					}
				} catch(Exception e ) {}
				
				
				
				
				// Uses the same since-last-state-change query and date keying as for hosts.
				if( sm.isProblemHasBeenAcknowledged() ) {
					ResultSet acks = db.getSvcAcknowledgement(sql_centstatus, uuid, new Timestamp(result.getLong("last_state_change") * 1000));
					acks.beforeFirst();
					while(acks.next()) {
						ZonedDateTime date = getZonedDateTime(acks.getLong("date"));
						if(!sm.getAcknowledge().containsKey(date)) {
							String author = acks.getString("author"); 
							String comment = acks.getString("comment");
							try {
								if( _conf.isCentstorage_convertToUTF8() ) {
									author = Tools.toUTF8(author);
									comment = Tools.toUTF8(comment);
								}
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							sm.getAcknowledge().put(date, new AcknowledgeModel(uuid.getUuid(), uuid.getName(), uuid.getServiceName(), author, comment, date));
						}
					}
					acks.close();
				}
				
				// Uses the same date keying as host downtimes, and the first entry for a given
				// date is kept.
				if( sm.isScheduledDowntimeDepth() ) {
					ResultSet dts = db.getSvcDowntime(sql_centstatus, uuid);
					dts.beforeFirst();
					while(dts.next()) {
						ZonedDateTime date = getZonedDateTime(dts.getLong("date"));
						if(!sm.getDowntime().containsKey(date)) {
							String author = dts.getString("author"); 
							String comment = dts.getString("comment");
							ZonedDateTime start_date = getZonedDateTime(dts.getLong("start_date"));
							ZonedDateTime end_date = getZonedDateTime(dts.getLong("end_date"));
							String id = dts.getString("downtime_id");
							try {
								if( _conf.isCentstorage_convertToUTF8() ) {
									author = Tools.toUTF8(author);
									comment = Tools.toUTF8(comment);
								}
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							sm.getDowntime().put(date, new DowntimeModel(uuid.getUuid(), uuid.getName(), uuid.getServiceName(), author, comment, date, start_date, end_date, id));
						}
					}
					dts.close();
				}

			} else {
				_log.error("Collect - SupElementUUID = " + uuid);
				if (uuid != null) {
					_log.error("Collect - Service ? Instance = " + uuid.getInstanceUuid() + ", Host UUID = " + uuid.getHostUuid() + ", Service UUID = " + uuid.getUuid());
				}
			}
		}
		result.close();

		_log.info("Finished {}ms after start", System.currentTimeMillis() - startTime);
	}
	
	
	/**
	 * Builds a new model on each call, so instances, hosts and services no longer in the database
	 * disappear once the new model is published. The previous model stays visible until setModel
	 * runs. Always returns true.
	 */
	public boolean update() {
		active = false;
		
		String collectorName = _conf.getCollectorName();
		String collectorUUID = _conf.getCollectorPrefix();
		long startTime = System.currentTimeMillis();

		CollectorModel cm = new CollectorModel(collectorUUID);
		cm.setName(collectorName);

		
		// When the status storage is not initialized, all database steps are skipped, and the
		// published model holds only the generic collector's instances.
		if( SharedMemory.getInstance().isMysqlCentstorageInitialized() ) {
			Connection sql_centstatus = null;
			Connection sql_centreon = null;
			try {
				sql_centstatus = ApplicationContextListener.getSqlCentstatus().getConnection();
				sql_centreon = ApplicationContextListener.getSqlCentreon().getConnection();
				
				// An exception in any step skips the steps after it, but the partly built model is
				// still merged and published below.
				updateInstances(sql_centstatus, sql_centreon, cm, startTime);
				if (active == false) {
					_log.warn("One or more instance is inactive");
				}
				cm.setActive(active);
				// The collector status is published from the instance checks alone, before the
				// host and service tree is built.
				SharedMemory.getInstance().setCollectorStatus(active);
				updateArchitectures(sql_centstatus, cm, startTime);
				// Opens its own Centreon connection instead of reusing sql_centreon.
				upadateWithCentreonConfigucation(cm, startTime);
				updateHostsStatus(sql_centstatus, cm, startTime);
				updateServicesStatus(sql_centstatus, cm, startTime);
			} catch (SQLException se1) {
				_log.error("SQL", se1);
			} catch (Exception e) {
				_log.error("Other", e);
			} finally {
				// Both connections are closed here on every path, including after an exception.
				try {
					if (sql_centstatus != null)
						sql_centstatus.close();
					if (sql_centreon != null)
						sql_centreon.close();
				} catch (SQLException se) {
					_log.error("MySQL - {}", se.getMessage());
				}
			}
		}
		// Runs even when the database steps were skipped or failed. computeFields comes after the
		// merge, so it also covers the generic instances.
		try {
			updateGenericCollectorStatus(cm, startTime);
			for(InstanceModel i : cm.getInstances().values()) {
				i.computeFields();
			}
			SharedMemory.getInstance().setModel(cm);
		} catch (Exception e) {
			_log.error("Other", e);
		}
		return true;
	}

	/**
	 * Replaces each hostgroup alias with the alias Centreon holds for the same name. Names
	 * Centreon does not know, such as the orphan group unless Centreon defines it, keep the alias
	 * read from the status database. Failures are printed and the aliases are left as they were.
	 */
	private void upadateWithCentreonConfigucation(CollectorModel cm, long startTime) {
		_log.debug("upadateWithCentreonConfigucation begin {}ms after start", System.currentTimeMillis() - startTime);		
		Connection sql_centreon = null;
		try {
			sql_centreon = ApplicationContextListener.getSqlCentreon().getConnection();
			HashMap<String, String> hostgroups = DbCentreon.getHostgroupNameAndAlias(sql_centreon);
			for(InstanceModel instance:cm.getInstances().values()) {
				for(HostGroupModel hg:instance.getHostgroupsValues()) {
					if( hostgroups.containsKey(hg.getName()) ) {
						hg.setAlias(hostgroups.get(hg.getName()));
					}
				}
			}
			sql_centreon.close();
		} catch (Exception e1) {
			e1.printStackTrace();
		} finally {
			// Covers the failure path. By the JDBC contract, closing an already closed connection
			// does nothing, so the earlier close in the try block causes no error here.
			if(sql_centreon != null) {
				try {
					sql_centreon.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		
	}

	/**
	 * Merges every instance of the shared generic collector model into cm. Missing instances are
	 * added whole; for instances that already exist, the generic hosts and hostgroups are put in
	 * and replace entries with the same key. The objects are inserted by reference, so later
	 * changes to cm, such as computeFields, reach them too.
	 */
	private void updateGenericCollectorStatus(CollectorModel cm, long startTime) {
		_log.debug("updateGenericCollectorStatus begin {}ms after start", System.currentTimeMillis() - startTime);
		_log.debug(" -> Contains {} instances", SharedMemory.getInstance().getGenericCollectorModel().getInstances().size());
		
		for(Map.Entry<String, InstanceModel> model:SharedMemory.getInstance().getGenericCollectorModel().getInstances().entrySet()) {
			// Any generic instance marks cm active. SharedMemory, however, receives the active
			// flag that the instance checks computed, not true.
			cm.setActive(true);
			SharedMemory.getInstance().setCollectorStatus(active);
			if(!cm.getInstances().containsKey(model.getKey()) ) {
				cm.getInstances().put(model.getKey(), model.getValue());
			} 
			InstanceModel im = cm.getInstances().get(model.getKey());
			
			_log.debug("Generic collector contains {} hosts on Instance {}", model.getValue().getHosts().size(), model.getValue().getId());
			for(Map.Entry<String, HostModel> host:model.getValue().getHosts().entrySet() ) {
				im.getHosts().put(host.getKey(), host.getValue());
			}
			
			for(Map.Entry<String, HostGroupModel> hostgroup:SharedMemory.getInstance().getGenericCollectorModel().getInstances().get(model.getKey()).getHostgroups().entrySet() ) {
				im.getHostgroups().put(hostgroup.getKey(), hostgroup.getValue());
			}
		}
		_log.debug("Finished {}ms after start", System.currentTimeMillis() - startTime);		
	}


	/**
	 * The system default zone is read once, when the class loads.
	 */
	private static ZoneId zoneid = ZoneOffset.systemDefault();                                                                                                                                                                                                                 
	/**
	 * Converts epoch seconds to a time in that zone, so 0 (which getLong returns for SQL NULL)
	 * gives the 1970 epoch in local time. A value outside the range Instant supports is logged and
	 * replaced with midnight on 1 January 1990.
	 */
	private ZonedDateTime getZonedDateTime(long timestampSecond){
		try {
			return ZonedDateTime.ofInstant(Instant.ofEpochSecond(timestampSecond), zoneid);
		}catch(Exception e) {
			_log.error("Fail to parse {}", timestampSecond, e);
			return ZonedDateTime.of(1990,1,1,0,0,0,0,zoneid);
		}
	}

	/**
	 * Reflects the latest cycle. Because update() resets the flag first, a read taken during a
	 * cycle can return false.
	 */
	public boolean isActive() {
		return active;
	}

	
}
