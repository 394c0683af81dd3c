/*
 * Pulls configuration items for the given contracts through ITopExtractor and reconciles each one
 * with the monitoring configuration through CentreonCLAPI. run() reads the current host
 * configuration once, then gives each CI to a ten-thread pool. Each task decides from the CI's
 * status, SNMP community and zone whether to disable, skip or ingest the host. Ingested hosts get
 * hostgroups and application templates, are added or retemplated, and then receive interface, ping
 * and disk services found by an SNMP scan. All tasks share one command buffer and one
 * configuration snapshot, whose maps they update under its lock, and they log into a synchronized
 * list.
 */
package fr.pelsator.nds.ncas.nds;

import fr.fenvavio.com.centreon.CentreonCLAPI;
import fr.fenvavio.com.snmp.SnmpHost;
import fr.fenvavio.com.snmp.models.SnmpInterfaceModel;
import fr.fenvavio.com.snmp.models.SnmpStorageModel;
import fr.fenvavio.com.snmp.workers.SnmpSystem;
import fr.fenvavio.common.OperatingSystem;
import fr.pelsator.nds.ncas.TaskBean;
import fr.pelsator.nds.ncas.server.cron.iTopSync.tv5.ITopExtractor;
import fr.pelsator.nds.ncas.session.ConfigurationModel;
import fr.pelsator.nds.ncas.session.SharedMemory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class iTopListDiscoveryTask extends TaskBean {
	private static final long serialVersionUID = 1L;
	/**
	 * Prepended to each prepared CI hostname to form the managed host name; a host found only
	 * under the bare name is treated as one ingested by hand.
	 */
	private static final String PREFIX = "iTop_";
	// SNMP port of the scanned hosts, -Dncas.snmpPort=<port> sets another one
	private static final int SNMP_PORT = Integer.getInteger("ncas.snmpPort", 161);
	private String itopUrl = "";
	private String itopUsername = "";
	private String itopPassword = "";
	/**
	 * Passed unchanged to getModelsFromContracts; may be null.
	 */
	private String[] contractsList = null;
	/**
	 * Prefixes matched case-insensitively by isExclude; the constructor turns null into an empty
	 * array, so isExclude can always loop over it.
	 */
	private String[] excludeServices = null;

	/**
	 * Filled by insertLog from the pool threads; getLogs hands out this same list.
	 */
	private List<LOGMESSAGE> logs = new ArrayList<LOGMESSAGE>();

	/**
	 * Each pool task increments this under the instance lock when it begins, and increments
	 * nbTerminatedProcess in its finally block, so getPercent can compute a ratio between the two.
	 */
	private int nbStartedProcess = 0;
	private int nbTerminatedProcess = 0;

	/**
	 * CI models keyed as getModelsFromContracts returns them; run iterates the values, and tasks
	 * store their SnmpHost scan into each model.
	 */
	private HashMap<String, ITopExtractor.ciModel> results = null;

	/**
	 * The task built by the most recent getInstance call, returned by the no-argument overload.
	 */
	private static iTopListDiscoveryTask instance = null;

	/**
	 * If an earlier instance exists and its URL, user or password field compares as different,
	 * that instance is first marked not running. A new task is then built and stored on every
	 * call, so each call returns a fresh instance.
	 */
	public static iTopListDiscoveryTask getInstance(String itopUrl, String itopUsername, String itopPassword, String[] contractsList, String[] excludeServices) {
		if ((instance == null || instance.itopUrl != itopUrl || instance.itopUsername != itopUsername || instance.itopPassword != itopPassword) && instance != null) {
			instance.setRunning(false);
			instance = null;
		}
		instance = new iTopListDiscoveryTask(itopUrl, itopUsername, itopPassword, contractsList, excludeServices);
		return instance;
	}

	public static iTopListDiscoveryTask getInstance() {
		return instance;
	}

	private iTopListDiscoveryTask(String itopUrl, String itopUsername, String itopPassword, String[] contractsList, String[] excludeServices) {
		this.itopUrl = itopUrl;
		this.itopUsername = itopUsername;
		this.itopPassword = itopPassword;
		this.contractsList = contractsList;
		this.excludeServices = excludeServices;
		// Empty exclusions mean isExclude returns false for every name.
		if (this.excludeServices == null)
			this.excludeServices = new String[0];
	}

	/**
	 * Submits each SnmpHost as a Runnable after printing its address, community and version, then
	 * shuts the service down and waits up to 20 minutes. The service cannot take new work
	 * afterwards, and the method returns either when all scans end or when the wait runs out.
	 */
	public static void executeRunnables(final ExecutorService service, HashMap<String, SnmpHost> runnables) throws InterruptedException {
		for (SnmpHost r : runnables.values()) {
			System.out.println("Scan : " + r.get_ip() + " : " + r.get_community() + " : " + r.get_version());
			service.execute(r);
		}
		service.shutdown();
		service.awaitTermination(20, TimeUnit.MINUTES);
	}

	private static final Pattern PATTERN = Pattern.compile("^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");

	public static boolean validateIpv4(final String ip) {
		return PATTERN.matcher(ip).matches();
	}

	/**
	 * Non-static inner class, so each entry is tied to a task instance; for ADD_TEMPLATE and
	 * ADD_HOSTGROUP entries, host holds the hostgroup or group name rather than a host.
	 */
	public class LOGMESSAGE {
		public LOGLEVEL level;
		public LOGTYPE type;
		public String host;
		public String service;
		public String message;
	}

	public enum LOGLEVEL {
		INFO, WARNING, CRITICAL
	}

	public enum LOGTYPE {
		ADD_HOST, ADD_SERVICE, ADD_TEMPLATE, CHANGE_TEMPLATE, CHANGE_IP, ADD_HOSTGROUP, CANT_INGEST, CANT_SUP, PROD_BUT_DISABLE, EXCLUDED, DISABLE
	}

	/**
	 * Appends one entry per call. The CI tasks log at once, hence synchronized.
	 */
	private synchronized void insertLog(LOGLEVEL level, LOGTYPE type, String hostname, String service, String log) {
		boolean exist = false;
		for (LOGMESSAGE lme : logs) {
			if (!exist) {
				if (lme.host.equalsIgnoreCase(hostname) && lme.level.equals(level) && lme.message.equalsIgnoreCase(log) && lme.service.equalsIgnoreCase(service) && lme.type.equals(type)) {
					exist = true;
				}
			}
		}
		LOGMESSAGE lm = new LOGMESSAGE();
		lm.level = level;
		lm.type = type;
		lm.host = hostname;
		lm.service = service;
		lm.message = log;
		logs.add(lm);
	}

	@Override
	public void run() {
		try {
			// Marked running before the extraction so callers polling the task see it active; the
			// finally block clears the flag whatever happens.
			this.setRunning(true);

			ITopExtractor ite = new ITopExtractor(itopUrl, itopUsername, new String(itopPassword));
			// Replaces any earlier results; getResult exposes these models while the tasks are
			// still writing their scans into them.
			this.setResults(ite.getModelsFromContracts(this.contractsList));

			ExecutorService executorServiceITop = Executors.newFixedThreadPool(10);

			ConfigurationModel conf = SharedMemory.getInstance().getConfiguration();
			// Snapshot of the hosts, templates, hostgroups and contact groups, read once with the
			// configured CLAPI credentials. Tasks check this snapshot rather than the live
			// configuration, and they record their own additions in it with explicit put calls.
			CentreonCLAPI.CentreonConfiguration centreonConfiguration = new CentreonCLAPI(conf.getClapi_binPath(), conf.getClapi_user(), conf.getClapi_password(), conf.isClapi_useSHA1()).getHostConfiguration();
			// Every task issues its commands through this single object between startCommandBuffer
			// and stopCommandBuffer; getCommandsBuffer then yields them for centreonClapiCmdList.
			CentreonCLAPI cclapi = new CentreonCLAPI();
			cclapi.startCommandBuffer();

			// A null result map throws here and is caught by the outer handler, which sets the
			// status to "Error".
			for (ITopExtractor.ciModel model : this.getResult().values()) {
				executorServiceITop.execute(() -> {
					// Counted before the early return below, so skipped CIs also count as both
					// started and terminated.
					synchronized (this) { nbStartedProcess++; }
					try {
						// CIs with neither a management address nor an alternate one leave without
						// any log entry.
						if (model.managementip_name.isEmpty() && model.altManagementip_name.isEmpty())
							return;
						String hostname = CentreonCLAPI.prepareHostname(model.hostname);
						String originalHostname = hostname;
						String desc = CentreonCLAPI.prepareDescription(model.description);
						String hostgroup = CentreonCLAPI.prepareHostgroup(model.group);
						String hostgroup2 = CentreonCLAPI.prepareHostgroup(model.ciClass);
						String templateOs = model.osFamilyName;
						String templateApps = "";
						boolean exist = false;
						boolean originalExist = false;
						// Status and SNMP community are compared trimmed and case-insensitively;
						// nosup is also set when the zone is "rouge".
						boolean production = model.status.trim().equalsIgnoreCase("production");
						boolean implementation = model.status.trim().equalsIgnoreCase("implementation");
						boolean nosnmp = model.SNMP_community.trim().equalsIgnoreCase("NOSNMP");
						boolean nosup = (model.SNMP_community.trim().equalsIgnoreCase("NOSUP")) || model.zone.trim().equalsIgnoreCase("rouge");

						/*
						 * Gets if host exist
						 */
						hostname = PREFIX + originalHostname;
						// exist refers to the prefixed name and originalExist to the bare one;
						// both are looked up in the snapshot.
						exist = centreonConfiguration.hostConfigurations.containsKey(hostname);
						originalExist = centreonConfiguration.hostConfigurations.containsKey(originalHostname);

						/*
						 * Start test of conditions
						 * -----------------------------------------------------
						 * -----------------------
						 */

						// The configuration is not active for some reason but
						// this host have to be in prod
						if (production && exist && !centreonConfiguration.hostConfigurations.get(hostname).active) {
							// It's possible monitoring was done with a host
							// ingested manually that doesn't follow the naming
							// convention
							if (originalExist) {
								// This is a production CI whose prefixed host is inactive. If the
								// bare-named host exists, its check mode is reported; otherwise
								// the host is flagged as disabled. Either way, processing of this
								// CI stops.
								insertLog(LOGLEVEL.INFO, LOGTYPE.CANT_INGEST, hostname, "", "L'équipement existe mais sous son nom original " + originalHostname + " - " + (centreonConfiguration.hostConfigurations.get(originalHostname).isHostPassiveChecksEnabled() ? "Mode Passif" : " Mode actif") + " dans la zone " + model.zone);
								return;
							} else {
								insertLog(LOGLEVEL.WARNING, LOGTYPE.PROD_BUT_DISABLE, hostname, "", "L'équipement existe mais est désactivé dans la supervision - Le statut iTop est " + model.status + " dans la zone " + model.zone);
								return;
							}
						}

						// Checked after the production test, so an inactive production host with
						// NOSUP gets the message above instead.
						if (nosup) {
							insertLog(LOGLEVEL.INFO, LOGTYPE.CANT_INGEST, hostname, "", "La supervision de l'équipement est désactivée dans iTOP  Equipement dans la zone " + model.zone);
							return;
						}

						/*
						 * Host status does not allow the ingestion of
						 * monitoring
						 */
						if (!production && !implementation) {
							// disable SUP
							if (exist && centreonConfiguration.hostConfigurations.get(hostname).active) {
								// Example: for status "obsolete" with iTop_X active, iTop_X is
								// queued for deactivation and a CRITICAL DISABLE entry is logged.
								// An inactive or missing host is left as it is.
								cclapi.setHostActivated(hostname, false);
								insertLog(LOGLEVEL.CRITICAL, LOGTYPE.DISABLE, hostname, "", "L'équipement vas être désactivé dans la supervision - Le statut iTop est " + model.status + " dans la zone " + model.zone);
							}
							return;
						} else {
							if (implementation) {
								// Implementation CIs are never changed, only reported when active,
								// so only production CIs get past this block.
								if (exist && centreonConfiguration.hostConfigurations.get(hostname).active) {
									insertLog(LOGLEVEL.CRITICAL, LOGTYPE.CANT_INGEST, hostname, "", "L'équipement doit être désactivé dans la supervision - Le statut iTop est " + model.status + " dans la zone " + model.zone);
								}
								return;
							}
						}

						/*
						 * OS Host Template do not exists
						 */
						if (templateOs != null && !templateOs.isEmpty()) {
							// A non-empty OS family must already exist as a host template;
							// otherwise the task stops before queuing any change for this host.
							if (!centreonConfiguration.hostTemplates.containsKey(templateOs)) {
								insertLog(LOGLEVEL.CRITICAL, LOGTYPE.CANT_INGEST, hostname, "", "Le template " + templateOs + " n'existe pas.");
								return;
							}
						}

						/*
						 * Vérification des services applicatifs
						 */
						for (String s : model.applicationsolutionList) {
							String app = CentreonCLAPI.prepareHostname("APP_" + s);
							// A missing APP_ template gets a placeholder host "iTop_ToFill_<app>",
							// created at most once per run thanks to the lock and the snapshot
							// put. The application is then left out of templateApps.
							if (!centreonConfiguration.hostTemplates.containsKey(app)) {
								synchronized (centreonConfiguration) {
								if (!centreonConfiguration.hostTemplates.containsKey("iTop_ToFill_" + app)) {
									insertLog(LOGLEVEL.INFO, LOGTYPE.ADD_TEMPLATE, hostgroup, "", "Ajout du template pour l'application " + app);
									cclapi.addHost("iTop_ToFill_" + app, app, "", "", "", "", "", "", "", true);
									centreonConfiguration.hostTemplates.put("iTop_ToFill_" + app, app);
								}
								}
								continue;
							}
							// Present templates are joined with "|": applications A and B give
							// "APP_A|APP_B".
							if (!templateApps.isEmpty()) {
								templateApps += "|";
							}
							templateApps += app;
						}

						/*
						 * Verify if the host has an IP to validate ICMP check
						 */
						String ipaddress = model.managementip_name;
						// The alternate address is used only when the management address is empty.
						if (ipaddress.isEmpty()) {
							if (!model.altManagementip_name.isEmpty()) {
								ipaddress = model.altManagementip_name;
							}
						}

						if (ipaddress.isEmpty() || !validateIpv4(ipaddress)) {
							insertLog(LOGLEVEL.CRITICAL, LOGTYPE.CANT_SUP, hostname, "", "L'équipement n'as pas d'adresse IP définis. Management = " + model.managementip_name + ", Alternative management = " + model.altManagementip_name);
							return;
						}

						/*
						 * Check if host is pingable
						 */
						boolean ping = OperatingSystem.isReachableByPing(ipaddress);

						// When the chosen address does not answer, a valid alternate replaces it,
						// even if the alternate fails ping as well.
						if (!ping) {
							if (!model.altManagementip_name.isEmpty() && validateIpv4(model.altManagementip_name)) {
								ipaddress = model.altManagementip_name;
								ping = OperatingSystem.isReachableByPing(ipaddress);
							}
						}

						/*
						 * Host group ingestion
						 */
						synchronized (centreonConfiguration) {
						// Done under the snapshot lock so that two CIs sharing a group queue only
						// one addHostgroup. If the call throws, the group is not recorded, and a
						// later CI tries again.
						if (!hostgroup.isEmpty()) {
							// If not exists, create the hostgroup
							if (!centreonConfiguration.hostGroups.containsKey(hostgroup)) {
								try {
									insertLog(LOGLEVEL.INFO, LOGTYPE.ADD_HOSTGROUP, hostgroup, "", "Ajout de l'hostgroup.");
									cclapi.addHostgroup(hostgroup, hostgroup);
									centreonConfiguration.hostGroups.put(hostgroup, hostgroup);
								} catch (Exception e) {
								}
							}
						} else {
							insertLog(LOGLEVEL.WARNING, LOGTYPE.ADD_HOSTGROUP, hostname, "", "L'hôte n'est pas associé à un groupe.");
						}

						/*
						 * Host group2 is the CI Class
						 */
						// If hostgroup2 not exists, create the hostgroup
						if (!centreonConfiguration.hostGroups.containsKey(hostgroup2)) {
							// The CI-class group is created whether or not the first hostgroup is
							// empty.
							try {
								insertLog(LOGLEVEL.INFO, LOGTYPE.ADD_HOSTGROUP, hostgroup2, "", "Ajout de l'hostgroup de la classe du CI.");
								cclapi.addHostgroup(hostgroup2, hostgroup2);
								centreonConfiguration.hostGroups.put(hostgroup2, hostgroup2);
							} catch (Exception e) {
							}
						}
						}

						/*
						 * Build the host templates: generic template, then the
						 * OS template and the application templates
						 */
						String genericTemplate = "nds-generic-host";
						// Example: a location of "Hong-Kong", OS "Linux" and application "APP_A"
						// give "nds-generic-host_hk|Linux|APP_A".
						if (model.location_name.equalsIgnoreCase("Hong-Kong"))
							genericTemplate = "nds-generic-host_hk";
						String template = ((templateOs == null || templateOs.isEmpty()) ? genericTemplate : (genericTemplate + "|" + templateOs));
						template = templateApps.isEmpty() ? template : (template + "|" + templateApps);

						/*
						 * If the host exists, then ensure the host templates
						 * are those in the iTOP
						 */
						if (exist) {

							// Every wanted template must already be on the host, or the whole list
							// is rewritten; extra templates on the host do not trigger a change.
							boolean allTemplateAreApplied = true;
							for (String temp : template.split("\\|")) {
								if (!centreonConfiguration.hostConfigurations.get(hostname).getTemplates().contains(temp)) {
									allTemplateAreApplied = false;
									break;
								}
							}
							// not all tremplates are associated so modify the
							// conf
							if (!allTemplateAreApplied) {
								insertLog(LOGLEVEL.INFO, LOGTYPE.CHANGE_TEMPLATE, hostname, "", "Changement des templates de " + centreonConfiguration.hostConfigurations.get(hostname).getTemplates().stream().map(Object::toString).collect(Collectors.joining("|")) + " vers " + template);
								cclapi.setHostTemplate(hostname, template);
							}
							// Groups of an existing host are reassigned on every run.
							cclapi.setHostGroup(hostname, hostgroup + "|" + hostgroup2);
						} else {
							insertLog(LOGLEVEL.INFO, LOGTYPE.ADD_HOST, hostname, "", "Ajout de l'équipement. Application des templates " + template + ", association aux groupes " + hostgroup + " et " + hostgroup2);
							// The host is added with the "Central" poller and the CI's SNMP
							// credentials; an empty hostgroup is dropped from the group list.
							cclapi.addHost(hostname, desc, ipaddress, template, "Central", (hostgroup.isEmpty() ? hostgroup2 : (hostgroup + "|" + hostgroup2)), "", model.SNMP_community, model.SNMP_version);
							// the new host is known from now on, for its services below
							CentreonCLAPI.HostConfiguration hc = new CentreonCLAPI.HostConfiguration();
							hc.ipaddress = ipaddress;
							synchronized (centreonConfiguration) {
								centreonConfiguration.hostConfigurations.put(hostname, hc);
							}
							exist = true;
						}

						// apply directly
						cclapi.applytpl(hostname);

						if (!exist) {
							insertLog(LOGLEVEL.CRITICAL, LOGTYPE.CANT_INGEST, hostname, "", "L'équipement n'existe pas et n'a pas été ajouté par le script.");
							return;
						}

						// Set host contactgroup
						String contactGroup = "";
						// Only contracts that exist as contact groups in the snapshot are joined
						// with "|"; unknown ones are skipped silently, and when none match nothing
						// is set.
						for (String c : model.contract) {
							if (!centreonConfiguration.contactGroups.containsKey(c)) {
								continue;
							}
							if (!contactGroup.isEmpty()) {
								contactGroup += "|";
							}
							contactGroup += c;
						}
						if (!contactGroup.isEmpty()) {
							cclapi.setHostContactGroup(hostname, contactGroup);
						}

						/*
						 * SNMP Management if at least one snmp response we
						 * consider SNMP available
						 */
						if (nosnmp) {
							// NOSNMP hosts keep their host-level changes but get no services.
							insertLog(LOGLEVEL.INFO, LOGTYPE.CANT_INGEST, hostname, "", "La supervision SNMP de cet équipement est désactivée dans iTOP");
							return;
						}
						// Version "2" maps to 2, and any other value maps to 1. When the
						// management address fails, snmpipaddress becomes the non-empty alternate
						// even if that one fails as well.
						String snmpipaddress = model.managementip_name;
						boolean snmp = SnmpSystem.isSNMP(snmpipaddress, SNMP_PORT, model.SNMP_community, model.SNMP_version.equalsIgnoreCase("2") ? 2 : 1, null) != null;
						if (!snmp) {
							if (model.altManagementip_name != null && !model.altManagementip_name.isEmpty()) {
								snmpipaddress = model.altManagementip_name;
								snmp = SnmpSystem.isSNMP(snmpipaddress, SNMP_PORT, model.SNMP_community, model.SNMP_version.equalsIgnoreCase("2") ? 2 : 1, null) != null;
							}
						}

						/*
						 * SNMP Scan
						 */
						model.scan = new SnmpHost(snmpipaddress, SNMP_PORT, model.SNMP_community, model.SNMP_version.equalsIgnoreCase("2") ? 2 : 1);
						// The scan is stored on the model, so it is visible through getResult; its
						// reachability flags and models drive the steps below.
						model.scan.scanHost(false, false, true, true, true, true, true, true, true, false);

						// The messages only distinguish missing credentials, a host that already
						// has more than one service, and the rest. Processing continues, and the
						// service steps rely on whatever models the scan filled.
						if (!model.scan.isReachableBySnmp) {
							if (model.SNMP_community.isEmpty() || model.SNMP_version.isEmpty()) { // No
																									// SNMP
																									// credentials
																									// available
								insertLog(LOGLEVEL.CRITICAL, LOGTYPE.CANT_INGEST, hostname, "", model.scan.isReachableByPing ? "Hôte joignable mais les informations SNMP sont manquantes" : "Hôte injoignable et les informations SNMP sont manquantes");
							} else {
								// Host exists in the monitoring with more than
								// one service linked
								if (exist && centreonConfiguration.hostConfigurations.get(hostname).getServices().size() > 1) {
									insertLog(LOGLEVEL.INFO, LOGTYPE.CANT_INGEST, hostname, "", model.scan.isReachableByPing ? "Equipement joignable mais SNMP non accessible cependant la supervision contient l'équipement et plus d'un service y est associé." : "Equipement injoignable et SNMP non accessible cependant la supervision contient l'équipement et plus d'un service y est associé.");
								} else {
									insertLog(LOGLEVEL.CRITICAL, LOGTYPE.CANT_INGEST, hostname, "", model.scan.isReachableByPing ? "Equipement joignable mais SNMP non accessible" : "Equipement injoignable et SNMP non accessible.");
									templateOs = "";
								}
							}
						}

						if (snmp) {
							if (!centreonConfiguration.hostConfigurations.get(hostname).ipaddress.equalsIgnoreCase(snmpipaddress)) {
								insertLog(LOGLEVEL.INFO, LOGTYPE.CHANGE_IP, hostname, "", "Changement de l'adresse IP");
								cclapi.setHostAddress(hostname, snmpipaddress);
							}
							if (!ipaddress.equalsIgnoreCase(snmpipaddress))
								cclapi.setHostAddress(hostname, snmpipaddress);
						}

						/*
						 * Service creation (1) { Managed interfaces
						 */
						// Manage with iTop
						if (model.scan.interfacesModel != null) {
							// Manage services from the interface model through Contract
							if (model.ciClass.equalsIgnoreCase("NetworkDevice")
								|| model.ciClass.equalsIgnoreCase("VirtualNetworkDevice")
								|| model.ciClass.equalsIgnoreCase("StackDevice")
							) {
								// For network classes, only interfaces whose contract is H1 or H2
								// are monitored; the other existing active services are disabled.
								// The contract is looked up by the raw interface name, while the
								// service uses the prepared name.
								for (SnmpInterfaceModel sim : model.scan.interfacesModel.values()) {
									// We prepare the name due to logical constraints
									String name = CentreonCLAPI.prepareHostname(sim.getName());

									// if !exclude
									if (isExclude(name)) {
										insertLog(LOGLEVEL.INFO, LOGTYPE.EXCLUDED, hostname, name, "Le service est dans la liste d'exclusion");
										continue;
									}

									// Example: "GigabitEthernet0/1" missing from the contract
									// while "GigabitEth0/1" is present renames the interface. The
									// service name was prepared before the rename, so it keeps the
									// long form.
									if (!model.interfaceContract.containsKey(sim.getName()) && model.interfaceContract.containsKey(sim.getName().replaceAll("Ethernet", "Eth"))) {
										sim.setName(sim.getName().replaceAll("Ethernet", "Eth"));
									}

									// if contract exists, is not empty and tells
									// to monitor
									if (model.interfaceContract.containsKey(sim.getName())
										&& !model.interfaceContract.get(sim.getName()).isEmpty()
										&& (model.interfaceContract.get(sim.getName()).equalsIgnoreCase("H1")
										|| model.interfaceContract.get(sim.getName()).equalsIgnoreCase("H2")
									)) {
										if (sim.getAdminStatus() == SnmpInterfaceModel.ifStatus.up 
											&& sim.getOperStatus() == SnmpInterfaceModel.ifStatus.up 
											&& sim.getSpeed() != 0
										) {
											if (!centreonConfiguration.hostConfigurations.get(hostname).services.containsKey(name)) {
												// The threshold is strict: 1000000000 b/s uses the
												// giga command, and exactly 100000000 uses the
												// standard one.
												if (sim.getSpeed() > 100000000) // Above 100 Mb/s
													cclapi.addService(
														hostname,
														name,
														"check_nds_traffic_giga",
														sim.getAlias(),
														"SNMP-IF",
														"!\"" + sim.getIfName() + "\""
													);
												else // Up to 100 Mb/s
													cclapi.addService(
														hostname,
														name,
														"check_nds_traffic",
														sim.getAlias(),
														"SNMP-IF",
														"!\"" + sim.getIfName() + "\""
													);
											}
											// Set the service contract
											if (!model.interfaceContract.get(sim.getName()).isEmpty()) {
												// H1 and H2 map to the contact groups ContratSUP-H1
												// and ContratSUP-H2, which are set even when the
												// service already existed.
												String ifContract = model.interfaceContract.get(sim.getName());
												if (ifContract.equalsIgnoreCase("H1"))
													ifContract = "ContratSUP-H1";
												if (ifContract.equalsIgnoreCase("H2"))
													ifContract = "ContratSUP-H2";
												if (!ifContract.isEmpty() && (ifContract.equalsIgnoreCase("ContratSUP-H1") || ifContract.equalsIgnoreCase("ContratSUP-H2"))) {
													cclapi.setServiceContactGroup(
														hostname,
														name,
														ifContract
													);
												}
											}
										}
									} else { // No contract or contract tells to not monitor
										// Disabled only when the snapshot knows the service and
										// shows it as active.
										if (centreonConfiguration.hostConfigurations.get(hostname).services.containsKey(name)
											&& centreonConfiguration.hostConfigurations.get(hostname).services.get(name).active
										) {
											// Disable the Service
											cclapi.setServiceActivated(hostname, name, false);
										}
									}
								}
							}
						}

						/*
						 * Non CatalystSwitch && Non NetworkDevice &&
						 * Non-Nexus7K mais qui ont un interface Ethernet On
						 * ingère toutes les interfaces physiques qui ont une IP
						 */
						if (model.scan.interfacesModel != null 
							&& !model.ciClass.equalsIgnoreCase("NetworkDevice")
							&& !model.ciClass.equalsIgnoreCase("VirtualNetworkDevice")
							&& !model.ciClass.equalsIgnoreCase("Nexus7K")
							&& !model.ciClass.equalsIgnoreCase("StackDevice")
						) {
							for (SnmpInterfaceModel sim : model.scan.interfacesModel.values()) {
								String name = CentreonCLAPI.prepareHostname(sim.getName());

								if (isExclude(name)) {
									insertLog(LOGLEVEL.INFO, LOGTYPE.EXCLUDED, hostname, name, "Le service est dans la liste d'exclusion");
									continue;
								}

								if (sim.getAdminStatus() == SnmpInterfaceModel.ifStatus.up
									&& sim.getOperStatus() == SnmpInterfaceModel.ifStatus.up
									&& sim.getSpeed() != 0
									&& sim.getIpv4Address() != null
									&& !sim.getIpv4Address().isEmpty()
									&& validateIpv4(sim.getIpv4Address())
									&& !sim.getIpv4Address().equalsIgnoreCase("127.0.0.1")
									&& !sim.getIpv4Address().equalsIgnoreCase("0.0.0.0")
									&& !centreonConfiguration.hostConfigurations.get(hostname).services.containsKey(name)
								) {
									if (sim.getSpeed() > 100000000) // Above 100 Mb/s
										cclapi.addService(
											hostname,
											name,
											"check_nds_traffic_giga",
											sim.getAlias(),
											"SNMP-IF",
											"!\""+ sim.getIfName() +"\""
										);
									else // Up to 100 Mb/s
										cclapi.addService(
											hostname,
											name,
											"check_nds_traffic",
											sim.getAlias(),
											"SNMP-IF",
											"!\""+ sim.getIfName() +"\""
										);

									/**
									 * Ping the interface
									 */
									String servicePing = CentreonCLAPI.prepareHostname("Ping_" + sim.getIpv4Address());
									// The ping service is checked against the snapshot separately,
									// because the traffic service may be new while the ping
									// service already exists.
									if (sim.getIpv4Address() != null
										&& !sim.getIpv4Address().isEmpty()
										&& !centreonConfiguration.hostConfigurations.get(hostname).services.containsKey(servicePing)
									) {
										cclapi.addService(
											hostname, 
											servicePing, 
											"check_ping", 
											"Ping interface", 
											"generic-service", 
											"!" + sim.getIpv4Address()
										);
									}

									if (sim.getIpv4Address() != null
										&& !sim.getIpv4Address().isEmpty()
										&& !OperatingSystem.isReachableByPing(sim.getIpv4Address())
									) {
										// The service is created but deactivated at once when the
										// interface address does not answer ping now.
										cclapi.setServiceActivated(hostname, servicePing, false);
									}
								}
							}
						}
						
						/*
						 * Logical disks
						 */
						if (model.scan.storagesModel != null) {
							for (SnmpStorageModel sm : model.scan.storagesModel.values()) {
								if (sm.getSize() > 0) {
									// Fixed disks with a positive size and used not above size
									// become SNMP-DISK services.
									if (sm.getType() == SnmpStorageModel.hrType.fixedDisk) { // Only
																							// fixed
																							// disks
										if (sm.size < sm.used) { // Inconsistent
																	// sizes,
																	// skipped
											continue;
										}
										String name = CentreonCLAPI.prepareHostname(sm.getDesc());
										// Exclusion is tested before "_Label" is cut, so prefixes
										// match the untrimmed name; for example, "Data_Label_X"
										// becomes the service "Data".
										if (isExclude(name)) {
											insertLog(LOGLEVEL.INFO, LOGTYPE.EXCLUDED, hostname, name, "Le service est dans la liste d'exclusion");
											continue;
										}
										if (name.contains("_Label")) {
											name = name.substring(0, name.indexOf("_Label"));
										}
										// Existing services are skipped, so rerunning adds only
										// new disks.
										if (centreonConfiguration.hostConfigurations.get(hostname).services.containsKey(name)) {
											continue;
										}
										cclapi.addService(hostname, name, "check_centreon_remote_storage", name, "SNMP-DISK", "!" + name);
										insertLog(LOGLEVEL.INFO, LOGTYPE.ADD_SERVICE, hostname, name, "Ajout du service");
									}
								}
							}
						}
					} catch (Exception e) {
						// A failure in one CI is printed and swallowed, and the other CIs
						// continue.
						e.printStackTrace();
					} finally {
						// Runs on every exit path, including the early returns, so getPercent can
						// reach 100.
						synchronized (this) { this.nbTerminatedProcess++; }
					}
				});
			}

			executorServiceITop.shutdown();
			// Waits up to two hours; the buffer is then stopped and copied whether or not every
			// task has finished.
			executorServiceITop.awaitTermination(2, TimeUnit.HOURS);
			cclapi.stopCommandBuffer(false);
			// Appended rather than replaced, so a second run on the same instance adds to the
			// earlier commands.
			centreonClapiCmdList.addAll(cclapi.getCommandsBuffer());

			this.setRunning(false);
			this.setPercent(100);
			this.setStatus("Done");
		} catch (Exception Ex) {
			// Any failure during extraction, setup or waiting sets "Error"; results may already
			// hold the extracted models.
			this.setStatus("Error");
		} finally {
			this.setRunning(false);
		}
	}

	@Override
	public synchronized int getPercent() {
		// Integer percentage; Math.max avoids dividing by zero before any task has started. For
		// example, 0 of 0 gives 0, and 7 finished of 10 started gives 70.
		return nbTerminatedProcess * 100 / Math.max(1, nbStartedProcess);
	}

	public boolean isExclude(String name) {
		for (String e : excludeServices) {
			// Case-insensitive prefix match: the entry "Loop" excludes "loopback0". Empty entries
			// are ignored, so "" does not exclude every name.
			if (!e.isEmpty() && name.toLowerCase().startsWith(e.toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Receives the buffered commands at the end of run; getCentreonClapiCmdList returns this same
	 * list.
	 */
	List<String> centreonClapiCmdList = new ArrayList<String>();

	@Override
	public HashMap<String, ITopExtractor.ciModel> getResult() {
		return results;
	}

	public void setResults(HashMap<String, ITopExtractor.ciModel> results) {
		this.results = results;
	}

	/**
	 * Returns the live list that the pool threads are still filling during a run.
	 */
	public List<LOGMESSAGE> getLogs() {
		return logs;
	}

	public List<String> getCentreonClapiCmdList() {
		return centreonClapiCmdList;
	}
}
