package fr.pelsator.nds.ncas.web.servlets.nds;

import fr.fenvavio.com.centreon.CentreonCLAPI;
import fr.fenvavio.com.centreon.CentreonCLAPIException;
import fr.fenvavio.tickets.wssupervision.DataSheet;
import fr.fenvavio.tickets.wssupervision.DataSheets;
import fr.pelsator.nds.ncas.session.ConfigurationModel;
import fr.pelsator.nds.ncas.session.SharedMemory;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementation class PortalImport.
 * 
 * Variables d'etats de flux sous request:
 * - "datasheets" passee par la servlet PortalSignIn (DataSheets) 
 * - "simulation" passee par la servlet PortalSignIn (Boolean) 
 * - "title" present dans la page no jsp (String) 
 * - "message" present dans la page no jsp (String) 
 * - "imported" present dans la page no jsp (HashMap<String, Boolean>) 
 * - "importedReasons" present dans la page no jsp (HashMap<String, String>)
 * 
 */

// Servlet
@WebServlet(name = "PortalImportServlet", urlPatterns = "/" + PortalImport.SRVLET, displayName = PortalImport.SRVLET)

// Controlleur
public class PortalImport extends HttpServlet {
	private static final long serialVersionUID = 1L;

	// Defini la vue renvoyee via RequestDispatcher
	public static final String VUE = "WEB-INF/nds/portalImport.jsp";
	public static final String SRVLET = "portalimport";

    /**
     * Affiche le formulaire HTML.
     * 
     * @see HttpServlet#doGet(HttpServletRequest, HttpServletResponse)
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    	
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
    	
    	if(req.getMethod().equals("POST")) {
    		
    		// Recupere le mode de d'execution depuis la request
        	boolean simulation = (Boolean)req.getAttribute("simulation");
    		
    		if(simulation) {
    			req.setAttribute("title", "Simulation");
    			req.setAttribute("message", "Résultats de la simulation");
    		}
    		else {
    			req.setAttribute("title", "Importation");
    			req.setAttribute("message", "Résultats de l'importation");
    		}
    		
    		ConfigurationModel cm = SharedMemory.getInstance().getConfiguration();
    		
    		CentreonCLAPI cclapi = new CentreonCLAPI(cm.getClapi_binPath(), cm.getClapi_user(), cm.getClapi_password(), cm.isClapi_useSHA1());
    		CentreonCLAPI.CentreonConfiguration cc = cclapi.getHostConfiguration();
    		
    		cclapi.startCommandBuffer();
    		
    		// Recupere les DataSheets depuis la page precedente
        	DataSheets ds = (DataSheets)req.getAttribute("datasheets");
        	
        	// Init les HashMap de retour
        	HashMap<String, Boolean> imported = new HashMap<String, Boolean>();
        	HashMap<String, String> importedReasons = new HashMap<String, String>();
            
            // Pour chaque fiche de données
        	
            for(DataSheet d : ds.getDataSheet()) {
            	
            	String hostName = CentreonCLAPI.prepareHostname(d.getData_sheet_ref() + "-" + d.getData_sheet_entity_name());
            	String description = CentreonCLAPI.prepareDescription(d.getData_sheet_entity_name());
            	String hostGroup = CentreonCLAPI.prepareHostgroup(d.getData_sheet_org());
            	String hostGroup2 = CentreonCLAPI.prepareHostgroup(d.getData_sheet_hostgroup());
            	
            	System.out.println(hostName + " - " + hostGroup);
            	
            	imported.put(d.getData_sheet_ref(), false);
            	importedReasons.put(d.getData_sheet_ref(), "");
            	
            	try {
            		
            		if(d.getData_sheet_status().equalsIgnoreCase("résiliée")) {
            			
            			importedReasons.put(d.getData_sheet_ref(), "résiliée");
            			
            			if(cc.hostConfigurations.containsKey(hostName)) {
            				cclapi.setHostActivated(hostName, false);
            			}
            			
            			continue;
            		}
            		else {
            			
            			if(! d.getData_sheet_status().equalsIgnoreCase("en cours de résiliation")) {
            				if(cc.hostConfigurations.containsKey(hostName)) {
            					cclapi.setHostActivated(hostName, true);
            				}
            			}
            			
            		}
            		
            		// Construction du template
        			String template = "";
        			
        			// Recupere la caracteristique equip_ref avec la valeur du template specifique
        			String eq_ref = d.getData_sheet_equipment_ref();
        			
        			// Si le modèle existe
        			if(cc.hostTemplates.containsKey(eq_ref)) {
        				template = eq_ref;
        			}
        			else {
        				importedReasons.put(d.getData_sheet_ref(), "Supervision des routeurs " + eq_ref + " non installée");
        				continue;
        			}
        			
        			// Si on a une hostgroup a ajouter
        			if(! hostGroup.isEmpty()) {
        				boolean addHG = true;
        				if(cc.hostGroups.containsKey(hostGroup))
        					addHG = false;
        				if(cc.hostGroups.containsKey(hostGroup.toUpperCase())) {
        					addHG = false;
        					hostGroup = hostGroup.toUpperCase();
        				}
        				if(addHG) {
        					cclapi.addHostgroup(hostGroup, hostGroup);
                			cc.hostGroups.put(hostGroup, hostGroup);
        				}
        			}
        			
        			// Si on a une hostgroup a ajouter
        			if(! hostGroup2.isEmpty()) {
        				boolean addHG = true;
        				if(cc.hostGroups.containsKey(hostGroup2))
        					addHG = false;
        				if(cc.hostGroups.containsKey(hostGroup2.toUpperCase())) {
        					addHG = false;
        					hostGroup2 = hostGroup2.toUpperCase();
        				}
        				if(addHG) {
        					cclapi.addHostgroup(hostGroup2, hostGroup2);
                			cc.hostGroups.put(hostGroup2, hostGroup2);
        				}
        			}
        			
        			// Recupere la version de snmp
        			String snmpVersion = "1";
        			switch (d.getData_sheet_snmp_version()) {
        			case "2":
        				snmpVersion = "2c";
        				break;
        			}
        			
        			// Recupere la chaine de communaute
        			String snmpCommunity = d.getData_sheet_snmp_community();
        			
        			// Si l'host n'a pas de VRF on suppose qu'il en utilise pas
        			if(d.getData_sheet_vrf().isEmpty()) {
        				
        				System.out.println("IMPORT HOST");
        				
        				// Ajoute le template generique
        				if(! template.isEmpty()) {
        					template += "|";
        				}
        				template += "nds-generic-host";
        				
        				// Ajout l'hote juste avec son ip
        				cclapi.addHost(hostName, description, d.getData_sheet_ip(), template, "Central",
        						hostGroup, CentreonCLAPI.prepareDescription(d.getData_sheet_comment()), snmpCommunity, snmpVersion);
        			}
        			else {
        				
        				System.out.println("IMPORT VRF HOST");
        				
        				// Ajoute le template generique
        				if(! template.isEmpty()) {
        					template += "|";
        				}
        				template += "nds-vrf-generic-host";
        				
        				cclapi.addHost(hostName, description, d.getData_sheet_ip(), template, "Central",
        						hostGroup, CentreonCLAPI.prepareDescription(d.getData_sheet_comment()), snmpCommunity, snmpVersion);
        				cclapi.addHostMacro(hostName, "VRF", d.getData_sheet_vrf(), false, "VRF du site");
        			}
        			
        			// Regroupe les 2 hostgroup a l'host
        			if(! hostGroup2.isEmpty()) {
        				if(! hostGroup.isEmpty()) {
        					hostGroup += "|" + hostGroup2;
        				}
        				else {
        					hostGroup = hostGroup2;
        				}
        			}
        			
        			// Recree les parametre affectes a l'host sur centreon
        			cclapi.setHostAddress(hostName, d.getData_sheet_ip());
        			cclapi.setHostGroup(hostName, hostGroup);
        			
        			// Ajoute la reference du site
        			cclapi.addHostMacro(hostName, "REF", d.getData_sheet_ref(), false, "Référence");
        			
        			// Apply Template
        			System.out.println("IMPORT HOST - applytpl");
        			cclapi.applytpl(hostName);
        			
        			imported.put(d.getData_sheet_ref(), true);
            		
            	} catch (CentreonCLAPIException e) {
            		
            		// Log l'erreur
					e.printStackTrace();
					
					importedReasons.put(d.getData_sheet_ref(), e.getMessage());
				}
            	
            }
            
            try {
            	
            	// Construit les fichiers de configurations
            	cclapi.stopCommandBuffer(! simulation);
            	
            	if(! simulation) {
            		// Redemarre Centreon
            		cclapi.applyCFG("Central");
            	}
            	
			} catch (CentreonCLAPIException e) {
				
				// Log l'erreur
				e.printStackTrace();
				
				// Aucun hote n'a ete applique
				for(String ref : imported.keySet()) {
					if(imported.get(ref)) {
						imported.put(ref, false);
						importedReasons.put(ref, e.getMessage());
					}
				}
			}
    		
    		// Passe les listes en request
    		req.setAttribute("imported", imported);
    		req.setAttribute("importedReasons", importedReasons);
    		
    	}
    	
    	// Renvoie la vue
		req.getRequestDispatcher(VUE).forward(req, resp);

    }

}
