/*
 * Pulls sites, devices, ports and links from an RRT JSON API, joins them in memory by their
 * numeric IDs, and turns each monitored device into Centreon hosts, hostgroups, macros and
 * interface services through CentreonCLAPI. GET and POST both run the same sync, and whether the
 * "simulation" request parameter is present decides whether the buffered CLAPI commands are
 * committed and the configuration applied. Every CLAPI call falls between startCommandBuffer and
 * stopCommandBuffer. Any exception during fetching or processing sets a failure flag, and then
 * nothing is committed. Per-item outcomes go into two maps keyed by hostname, "hostname - port" or
 * "hostname - port_ping", and these are forwarded with title and message to the rrtsync JSP.
 */
package fr.pelsator.nds.ncas.web.servlets.nds;

import fr.fenvavio.com.centreon.CentreonCLAPI;
import fr.fenvavio.com.centreon.CentreonCLAPIException;
import fr.fenvavio.com.rrt.RRTClient;
import fr.fenvavio.com.rrt.RrtResquests;
import fr.pelsator.nds.ncas.session.ConfigurationModel;
import fr.pelsator.nds.ncas.session.SharedMemory;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;

/**
 * Servlet implementation class RRTSyncServlet.
 * 
 * Variables d'etats de flux sous request:
 * - "simulation" parametre de la request
 * - "title" present dans la page no jsp (String) 
 * - "message" present dans la page no jsp (String) 
 * - "imported" present dans la page no jsp (HashMap<String, Boolean>) 
 * - "importedReasons" present dans la page no jsp (HashMap<String, String>)
 * 
 */

// Servlet
@WebServlet(name = "RRTSyncServlet", urlPatterns = "/rrtsync", displayName = "rrtsync")

// Controlleur
public class RRTSyncServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	// Defini la vue renvoyee via RequestDispatcher
	public static final String VUE = "WEB-INF/nds/rrtsync.jsp";

    /**
     * Affiche le formulaire HTML.
     * 
     * @see HttpServlet#doGet(HttpServletRequest, HttpServletResponse)
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    	
        // doGet hands over to doPost, so a plain GET also performs a full synchronisation rather
        // than only showing the form.
        doPost(req, resp);
    }

    /**
     * Traite et enregistre les donnees du formulaire.
     * Notifie l'utilisateur.
     * 
     * @see HttpServlet#doPost(HttpServletRequest, HttpServletResponse)
     */
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    	
    	System.out.println(req.getMethod());
    	System.out.println();
    	
		// Recupere le mode de d'execution depuis la request
    	boolean simulation = req.getParameter("simulation") != null;
		
		// Title and message are set before any work is done; the message is overwritten later if
		// fetching or applying the configuration fails.
		if(simulation) {
			req.setAttribute("title", "Simulation");
			req.setAttribute("message", "Résultats de la simulation");
		}
		else {
			req.setAttribute("title", "Importation");
			req.setAttribute("message", "Résultats de l'importation");
		}
		
		// Init les HashMap de retour
    	HashMap<String, Boolean> imported = new HashMap<String, Boolean>();
    	HashMap<String, String> importedReasons = new HashMap<String, String>();
    	
    	// -Dncas.rrtUser=<user> and -Dncas.rrtPassword=<password> set another account
    	String username = System.getProperty("ncas.rrtUser", "noc");
    	// Credentials come from system properties with built-in defaults, and the same pair is
    	// used both to build the RRTClient and in the login payload sent below.
    	String password = System.getProperty("ncas.rrtPassword", "CHANGE_ME");
    	// -Dncas.rrtUrl=<address of the API> sets another one
    	String baseUrl = System.getProperty("ncas.rrtUrl", "https://rrt.example/api/");
		
		ConfigurationModel cm = SharedMemory.getInstance().getConfiguration();
		
		// Connection settings come from the shared ConfigurationModel, so each request uses the
		// current global CLAPI binary path, account and hashing mode.
		CentreonCLAPI cclapi = new CentreonCLAPI(cm.getClapi_binPath(), cm.getClapi_user(), cm.getClapi_password(), cm.isClapi_useSHA1());
		
		// Buffering starts before any add call, so every command of this run can be committed or
		// dropped together at stopCommandBuffer further down.
		cclapi.startCommandBuffer();
		// Only the outer catch sets this flag, and it blocks the commit and the configuration
		// restart even when simulation is off.
		boolean failed = false;
        
        try {
        	
        	// The login request is sent on this same client before any data request is made.
        	RRTClient rc = new RRTClient(username, password);
            
            // Login
            rc.postJSONObject(RrtResquests.getRRTUrlLogin(baseUrl), RrtResquests.getRRTLogin(username, password));
            
            // Every map is keyed by the RRT object id, so a duplicate id in a response replaces
            // the earlier entry.
            HashMap<Integer, RrtResquests.Device> devices = new HashMap<>();
            HashMap<Integer, RrtResquests.Port> ports = new HashMap<>();
            HashMap<Integer, RrtResquests.Site> sites = new HashMap<>();
            HashMap<Integer, RrtResquests.LinkType> linkTypes = new HashMap<>();
            HashMap<Integer, RrtResquests.DeviceCategory> deviceCategories = new HashMap<>();
            HashMap<Integer, RrtResquests.Member> members = new HashMap<>();
            
            JSONArray ja = null;
            
            /////////////////
            // JSON Request
            /////////////////
            
            // LinkProviders
            HashMap<Integer, RrtResquests.LinkProvider> linkProviders = new HashMap<>();
            // Link providers, like link types, must be loaded before WAN links, because WAN links
            // resolve their type and provider names from these maps.
            ja = rc.getJSONArray(RrtResquests.getRRTUrlLinkProviders(baseUrl, null), null);
            System.out.println(ja);
            for (int i = 0; i < ja.length(); i++) {
            	RrtResquests.LinkProvider d = new RrtResquests.LinkProvider(ja.getJSONObject(i));
            	linkProviders.put(d.id, d);
            }
            
            // Members
            ja = rc.getJSONArray(RrtResquests.getRRTUrlMembers(baseUrl), null);
            for (int i = 0; i < ja.length(); i++) {
            	RrtResquests.Member d = new RrtResquests.Member(ja.getJSONObject(i));
            	members.put(d.id, d);
            }
            
            // Site list
            ja = rc.getJSONArray(RrtResquests.getRRTUrlSites(baseUrl, null), null);
            // Sites are loaded before devices because each device is attached to its site's
            // devices map by id. A device whose site id is unknown is only logged, and it is never
            // processed, since processing walks sites.
            for (int i = 0; i < ja.length(); i++) {
            	RrtResquests.Site d = new RrtResquests.Site(ja.getJSONObject(i));
            	sites.put(d.id, d);
            }
            
            // Device list
            ja = rc.getJSONArray(RrtResquests.getRRTUrlDevices(baseUrl, null, true), null);
            for (int i = 0; i < ja.length(); i++) {
                RrtResquests.Device d = new RrtResquests.Device(ja.getJSONObject(i));
                devices.put(d.id, d);
                
                if(sites.containsKey(d.site)) {
                	sites.get(d.site).devices.put(d.id, d);
                	System.out.println("Device ID " + d.id + " is attached to site ID " + d.site);
                }
                else {
                	System.err.println("Site ID " + d.site + " not found");
                }
            }
            
            // Link Types
            ja = rc.getJSONArray(RrtResquests.getRRTUrlLinkTypes(baseUrl), null);
            for (int i = 0; i < ja.length(); i++) {
            	RrtResquests.LinkType d = new RrtResquests.LinkType(ja.getJSONObject(i));
            	linkTypes.put(d.id, d);
            }
            
            // Devices Categories
            ja = rc.getJSONArray(RrtResquests.getRRTUrlDeviceCategories(baseUrl), null);
            for (int i = 0; i < ja.length(); i++) {
            	RrtResquests.DeviceCategory d = new RrtResquests.DeviceCategory(ja.getJSONObject(i));
            	deviceCategories.put(d.id, d);
            }
            
            // Interfaces
            ja = rc.getJSONArray(RrtResquests.getRRTUrlPort(baseUrl, null, null, true), null);
            // Ports are attached to their device in the same way; ports of an unknown device stay
            // only in the flat ports map and so never become services.
            for (int i = 0; i < ja.length(); i++) {
                RrtResquests.Port d = new RrtResquests.Port(ja.getJSONObject(i));
                ports.put(d.id, d);
                
                if(devices.containsKey(d.device)) {
                	devices.get(d.device).ports.put(d.id, d);
                }
                else {
                	System.err.println("Devices ID " + d.device + " not found");
                }
            }
            
            // WanLink
            ja = rc.getJSONArray(RrtResquests.getRRTUrlWanLinks(baseUrl), null);
            // A WAN link is stored only under a known port. For a known type, the type name is
            // copied, and the provider name is looked up through the type's provider id, with
            // "Inconnu" when either lookup fails.
            for (int i = 0; i < ja.length(); i++) {
                RrtResquests.WanLink d = new RrtResquests.WanLink(ja.getJSONObject(i));
                if(ports.containsKey(d.port)) {
                	ports.get(d.port).wanlinks.put(d.id, d);
                	if(linkTypes.containsKey(d.type)) {
                		d._type = linkTypes.get(d.type).name;
                		if(linkProviders.containsKey(linkTypes.get(d.type).provider)) {
                			d._provider = linkProviders.get(linkTypes.get(d.type).provider).name;
                		}
                		else {
                			d._provider = "Inconnu";
                		}
                	}
                	else {
                		d._type = "Inconnu";
                	}
                }
                else {
                	System.err.println("Port ID " + d.port + " not found");
                }
            }
            
            // PortAddresses
            ja = rc.getJSONArray(RrtResquests.getRRTUrlPortAddresses(baseUrl), null);
            // Port addresses feed the ping services created per port further down.
            for (int i = 0; i < ja.length(); i++) {
                RrtResquests.PortAddress d = new RrtResquests.PortAddress(ja.getJSONObject(i));
                
                if(ports.containsKey(d.port)) {
                	ports.get(d.port).portAddresses.put(d.id, d);
                }
                else {
                	System.err.println("Port ID " + d.port + " not found");
                }
            }
            
            /////////////////
            // Traitement
            /////////////////
                	
                	int host = 0, hostTotal = 0;
                	// These counters are only printed in the summary: host counts monitored
                	// devices against all devices, and service counts queued or considered
                	// services and pings against all ports.
                	int service = 0, serviceTotal = 0;
            		
            		// Pour chaque site
            		for (RrtResquests.Site s : sites.values()) {
            		
            		System.out.println("#" + s.id + " " + s.name + " - " + s.address_1 + " " + s.label);
            		
            		// Get member or use another category
            		String hostGroup = "Autres";
            		// A site whose member is -1 or unknown falls into the "Autres" hostgroup;
            		// otherwise the member name, normalised by prepareHostgroup, is used.
            		if(s.member != -1 && members.containsKey(s.member)) {
            			hostGroup = CentreonCLAPI.prepareHostgroup(members.get(s.member).name);
            		}
                	
            		for (RrtResquests.Device d : s.devices.values()) {
            			
            			hostTotal++;
                		
                		String hostname = CentreonCLAPI.prepareHostname(d.name);
                		// The existence check uses the shared model rather than CLAPI; a non-null
                		// result means the host is already known.
                		boolean hostnameExist = SharedMemory.getInstance().getModel().isHostExistByHostname(hostname) != null;
                		
                		// Supervised
                		if(d.noc_monitoring) {
                			
                			// HostGroup
                			cclapi.addHostgroup(hostGroup, hostGroup);
                			
                			host++;
                			
                			// Check if already exist
                			if(! hostnameExist) {
                				
                				System.out.println(" - #" + s.id + " " + hostname + " - " + d.mgmt_ip + " " + s.name + " #" + d.id);
                				
                				// Check ip
                				if(d.mgmt_ip == null || d.mgmt_ip.equalsIgnoreCase("null")) {
                					// A device with no management IP, either Java null or the text
                					// "null", is skipped entirely here. It gets no category
                					// hostgroup, no port services, no applytpl and no entry in the
                					// result maps.
                					continue;
                				}
                				// The IP may carry a prefix length; everything from the slash on
                				// is dropped, so "x/24" becomes "x".
                				if(d.mgmt_ip.contains("/")) {
                					cclapi.addHost(hostname, s.name, d.mgmt_ip.substring(0, d.mgmt_ip.indexOf("/")), "Net-Cisco-Standard-SNMP-custom", "Central", hostGroup, s.label, "SNMP_COMMUNITY_PLACEHOLDER", "2c");
                				}
                				else {
                					cclapi.addHost(hostname, s.name, d.mgmt_ip, "Net-Cisco-Standard-SNMP-custom", "Central", hostGroup, s.label, "SNMP_COMMUNITY_PLACEHOLDER", "2c");
                				}
                				// Besides the site hostgroup, four macros tie the Centreon host
                				// back to the RRT site id, site name, site identifier and device
                				// id.
                				cclapi.addHostToHostgroup(hostname, hostGroup);
                				cclapi.addHostMacro(hostname, "SITEID", Integer.toString(s.id), false, "ID du site");
                				cclapi.addHostMacro(hostname, "SITENAME", s.name, false, "Nom du site");
                				cclapi.addHostMacro(hostname, "SITEIDENTIFIER", s.identifier, false, "Identifier du site");
                				cclapi.addHostMacro(hostname, "DEVICEID", Integer.toString(d.id), false, "ID du device");
                				
                				imported.put(hostname, true);
    			            	importedReasons.put(hostname, "OK");
                			}
                			else {
                				// An existing host is not re-added and gets no macros, but it
                				// still receives the category hostgroup and its ports are still
                				// examined below.
                				imported.put(hostname, false);
    			            	importedReasons.put(hostname, "Already exist");
                			}
                			
                			// The category hostgroup is added only for monitored devices whose
                			// category id resolves to a non-null entry.
                			if(deviceCategories.containsKey(d.category) && deviceCategories.get(d.category) != null) {
                				RrtResquests.DeviceCategory cat = deviceCategories.get(d.category);
                				String hostGroup2 = CentreonCLAPI.prepareHostgroup(cat.name);
                				cclapi.addHostgroup(hostGroup2, hostGroup2);
                				cclapi.addHostToHostgroup(hostname, hostGroup2);
                			}
                		}
                		
                        for (RrtResquests.Port p : d.ports.values()) {
                        	
                        	// Service existence is checked by port name alone across the whole
                        	// model, not per host.
                        	boolean serviceNameExist = SharedMemory.getInstance().getModel().isServiceExist(p.name) != null;
                        	
                        	serviceTotal++;
                        	
                            // A port is handled only if it is flagged for monitoring, has an SNMP
                            // index other than -1, and its device is monitored or already exists.
                            // For example, a port on an unmonitored device that is absent from
                            // Centreon adds to serviceTotal but creates nothing.
                            if(p.monitoring && p.snmp_index != -1 && (hostnameExist || d.noc_monitoring)) {
                            	
                            	service++;
                            	
                            	// As written, this is true only when the host already exists and
                            	// the port name is already a known service. In every other case
                            	// the interface service and its INTERFACENAME macro are queued.
                            	if(hostnameExist && (! hostnameExist || serviceNameExist)) {
                            		imported.put(hostname + " - " + p.name, false);
        			            	importedReasons.put(hostname + " - " + p.name, "Already exist");
                        		}
                            	else {
                            		cclapi.addService(hostname, p.name, "", p.description, "SNMP-INTERFACE-GIGA", "");
                            		cclapi.addServicetMacro(hostname, p.name, "INTERFACENAME", p.short_name, false, "Nom de l'interface");
                            		System.out.println(" - - " + p.name + " (" + p.description + ")");
                            		
                            		imported.put(hostname + " - " + p.name, true);
    			            		importedReasons.put(hostname + " - " + p.name, "OK");
                            	}
                            	
                            	for (RrtResquests.PortAddress pa : p.portAddresses.values()) {
									// The test looks at the port name, not the address. For a port
									// whose name ends in ".1" or ".101", the break below means
									// only the first address in map order gets a ping service;
									// other ports get none.
									if(p.name.endsWith(".1") || p.name.endsWith(".101")) {
										
										service++;
										
										System.out.println(" - - - " + pa.address);
                            			// The prefix length is stripped as for the host IP, and
                            			// the bare address is passed as the check argument after
                            			// "!".
                            			if(pa.address.contains("/")) {
                            				cclapi.addService(hostname, p.name + "_ping", "", "Ping de " + p.description, "nds-ping", "!" + pa.address.substring(0, pa.address.indexOf("/")));
                            			}
                            			else {
                            				cclapi.addService(hostname, p.name + "_ping", "", "Ping de " + p.description, "nds-ping", "!" + pa.address);
                            			}
                            			
                            			imported.put(hostname + " - " + p.name + "_ping", true);
            			            	importedReasons.put(hostname + " - " + p.name + "_ping", "OK");
            			            	break;
									}
                                }
                            	
                            	// Each WAN link on a handled port adds the host to an operator
                            	// hostgroup named after the link's provider, so several links from
                            	// one provider add the same group repeatedly.
                            	for (RrtResquests.WanLink wl : p.wanlinks.values()) {
                                	System.out.println(" - - - " + wl._type + " - " + wl.id + " (" + wl.m_state + ") => Paying : " + wl.paying_member);
                                	
                                	String hgs = "Opérateur_" + wl._provider;
                                	cclapi.addHostgroup(hgs, hgs);
                                	cclapi.addHostToHostgroup(hostname, hgs);
                                }
                            	
                            }
                        }
                        
                        // Templates are applied to every monitored device, including ones that
                        // already existed, after its hostgroups and services have been queued.
                        if(d.noc_monitoring) {
                        	cclapi.applytpl(hostname);
                        }
                        
                	}
                	
            }
                
            // The summary prints counted against total; for example, 3 monitored devices out of 5
            // print "3 / 5".
            System.out.println("------------------------");
            System.out.println("- " + host + " / " + hostTotal + " HOSTS à supervisé");
            System.out.println("- " + service + " / " + serviceTotal + " SERVICES à supervisé");
            
        } catch (Exception e) {
        	e.printStackTrace();
        	// Any exception, such as one from the login or from JSON parsing, stops processing of
        	// the remaining sites, but the result maps keep the entries already recorded.
        	failed = true;
        	req.setAttribute("message", "Erreur lors de la synchronisation : " + e.getMessage());
        }
        
        try {
		
			// Construit les fichiers de configurations
        	cclapi.stopCommandBuffer(! simulation && ! failed);
        	
        	// The commit flag and applyCFG on "Central" share one condition: only a real run with
        	// no earlier failure writes the configuration and restarts.
        	if(! simulation && ! failed) {
        		// Redemarre Centreon
        		cclapi.applyCFG("Central");
        	}
        	
		} catch (CentreonCLAPIException e) {
			
			// Log l'erreur
			e.printStackTrace();
			// A failure here only replaces the message; items queued earlier still show true in
			// the imported map.
			req.setAttribute("message", "Erreur lors de l'application de la configuration : " + e.getMessage());
		}
		
		// Passe les listes en request
		req.setAttribute("imported", imported);
		// Both maps are forwarded even after a failure, so the view lists whatever was processed
		// before it.
		req.setAttribute("importedReasons", importedReasons);
    	
    	// Renvoie la vue
		req.getRequestDispatcher(VUE).forward(req, resp);

    }

}
