/*
 * Applies the host and service import form to the importation map kept in SharedMemory and writes
 * the chosen hosts and services into the Centreon database. doPost first merges the submitted
 * names, descriptions, notification flags, thresholds and service selection into the map through
 * prepareImportation. For each host it then inserts the host if needed, adds SNMP v3 macros
 * through CLAPI and imports each remaining service, recording failures and service results on the
 * models. One database connection is opened on demand, shared by all hosts and closed at the end,
 * and the JSP then shows the map with those results.
 */
package fr.pelsator.nds.ncas.web.servlets.nagios;

import fr.fenvavio.com.centreon.CentreonCLAPI;
import fr.fenvavio.com.centreon.CentreonCLAPIException;
import fr.pelsator.nds.ncas.mysql.DbCentreon;
import fr.pelsator.nds.ncas.mysql.DbCentreonNdsConfiguration;
import fr.pelsator.nds.ncas.nds.importationModels.CPUServiceImportationModel;
import fr.pelsator.nds.ncas.nds.importationModels.HostImportationModel;
import fr.pelsator.nds.ncas.nds.importationModels.Interface32ServiceImportationModel;
import fr.pelsator.nds.ncas.nds.importationModels.Interface64ServiceImportationModel;
import fr.pelsator.nds.ncas.nds.importationModels.InterfaceServiceImportationModel;
import fr.pelsator.nds.ncas.nds.importationModels.MemoryServiceImportationModel;
import fr.pelsator.nds.ncas.nds.importationModels.ServiceImportationModel;
import fr.pelsator.nds.ncas.nds.importationModels.StorageServiceImportationModel;
import fr.pelsator.nds.ncas.session.ConfigurationModel;
import fr.pelsator.nds.ncas.session.SharedMemory;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "CentreonImportServlet", urlPatterns = { "/centreonimport" })
public class CentreonImportServlet extends HttpServlet{

	private static final long serialVersionUID = 1L;
	
	
	public static final String VUE = "WEB-INF/nagios/centreonImport.jsp";

	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException{
		// GET only renders the form, because doPost checks the actual method before importing.
		doPost(req,resp);
	}
	
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException{
		
		// Only a real POST imports; a GET passed on from doGet goes straight to the view.
		if(req.getMethod().equals("POST")){
			// Prints every submitted parameter name and its values to standard output.
			for(Map.Entry<String, String[]> s : req.getParameterMap().entrySet()){
				System.out.println(s.getKey()+" ================ ");
				for(String e : s.getValue()){
					System.out.println(e);
				}
			}
			
			HashMap<String,HostImportationModel> importationMap = SharedMemory.getInstance().getCentreonImportationMap();
			// prepareImportation returns a new map, but the map holds the same model objects, so
			// its edits also reach the models kept in SharedMemory.
			importationMap = this.prepareImportation(importationMap, req);
			
			req.setAttribute("importation", importationMap);
			
			req.setAttribute("clapi_log", "");
			Connection dbCentreon = null;
			ConfigurationModel cm = SharedMemory.getInstance().getConfiguration();
			CentreonCLAPI cclapi = new CentreonCLAPI(cm.getClapi_binPath(),cm.getClapi_user(), cm.getClapi_password(), cm.isClapi_useSHA1());
			System.out.println("Injection des hosts");
			for(HostImportationModel h : importationMap.values()){
				try {
					// The connection is opened on the first host and reused. If opening fails, the
					// host's catch marks that host failed and the next host tries again, because
					// the variable stays null.
					if(dbCentreon == null){
						dbCentreon = DbCentreon.getInstance().getConnection();
					}
					
					// Hosts already in the database are not inserted again, but their macros and
					// services are still processed.
					if(!h.isAlreadyExistInDb()){
						DbCentreonNdsConfiguration.importHostModel(dbCentreon, h);	
					}
					// Protocols are normalised for the macros: any auth protocol containing "SHA"
					// becomes SHA, otherwise MD5; any privacy protocol containing "DES" becomes
					// DES, otherwise AES. A CLAPI failure marks the host as failed and services are
					// still imported.
					if(h.getVersion()!=null && h.getVersion().equals("3")){
						try {
							String authproto = "MD5";
							if(h.getAuthprotocol().contains("SHA")){
								authproto = "SHA";
							}
							String privproto = "AES";
							if(h.getPrivprotocol().contains("DES")){
								privproto = "DES";
							}
							cclapi.addHostMacro(h.getName(), "SNMPPASSWORD", h.getAuthpassphrase(), true, "Auth Password snmp v3");
							cclapi.addHostMacro(h.getName(), "AUTHPROTOCOL", authproto, false, "Auth Protocol snmp v3");
							cclapi.addHostMacro(h.getName(), "PRIVPASSWORD", h.getPrivpassphrase(), false, "Priv Password snmp v3");
							cclapi.addHostMacro(h.getName(), "PRIVPROTOCOL", privproto, false, "Priv Protocol snmp v3");
						} catch (CentreonCLAPIException e) {
							h.setImportStatus(false);
							h.setImportMessage(e.getMessage());
							e.printStackTrace();
						}
					}
										
					System.out.println("Injection des services "+h.getName());
					// Only the services left by prepareImportation are imported, each under the
					// host's database id.
					for(ServiceImportationModel s : h.getServices().values()){
						try {
							System.out.println("Import "+h.getName()+ " - "+s.getName()+" ("+s.getDescription()+")");
							// Return codes: above zero is success, -2 means the service is not
							// supported, and any other value is reported as a MySQL injection
							// error.
							int retour = DbCentreonNdsConfiguration.importServiceModel(dbCentreon,h.getDbID(),s);
							if(retour>0){
								s.setImportStatus(true);
							}else{
								s.setImportStatus(false);
								if(retour==-2){
									s.setImportMessage("Le service n'est pas supporté");	
								}else{
									s.setImportMessage("Erreur lors de l'injection MySQL");
								}
							}
						} catch (SQLException e) {
							s.setImportStatus(false);
							s.setImportMessage(e.getMessage());
							e.printStackTrace();
						}
					}
					System.out.println("Injection des services OK");
					
				} catch (SQLException e1) {
					// Reached when opening the connection or inserting the host throws; the macros
					// and services of this host are then skipped.
					h.setImportStatus(false);
					h.setImportMessage(e1.getMessage());
					e1.printStackTrace();
				}
				
				
			}
						
		
			System.out.println("Fermeture MySQL");
			// Called once after all hosts, so dbCentreon is still null here if every attempt to
			// open it failed or the map was empty.
			DbCentreon.fermetureSilencieuse(dbCentreon);
			System.out.println("Fermeture MySQL OK");
		}
		
		req.getRequestDispatcher(VUE).forward(req, resp);
	}
	
	
	// Copies the map and updates each host model from parameters suffixed with the host key:
	// name_, desc_ and notification_ for the host, and checkbox_ for the service keys to keep. For
	// each kept service it reads name_, description_, notification_, warning_ and critical_,
	// suffixed with the host key and the service id. Unticked services are removed, and a host
	// with no ticked box loses all its services.
	private HashMap<String,HostImportationModel> prepareImportation(HashMap<String,HostImportationModel> map, HttpServletRequest req){
		HashMap<String,HostImportationModel> retour = new HashMap<String, HostImportationModel>(map);
		for(String h : retour.keySet()){
			HostImportationModel him = retour.get(h);
			
			String name = req.getParameter("name_"+h);
			String desc = req.getParameter("desc_"+h);
			
			// A missing host name or description becomes "-".
			if(name == null){
				System.out.println("Unanble to find parameter : name_"+h);
				name = "-";
			}
			if(desc == null){
				desc = "-";
			}
			
			// Names and descriptions are cut to at most 199 characters: a 250-character name keeps
			// characters 0 to 198.
			him.setName(name.substring(0,Math.min(199, name.length())));
			him.setDescription(desc.substring(0,Math.min(199, desc.length())));
			him.setNotification(req.getParameter("notification_"+h));
			
			
			String[] services = req.getParameterValues("checkbox_"+h);

			if(services==null || services.length==0){
				retour.get(h).getServices().clear();
				continue;
			}
			
			// Starts with every service key and strikes out each ticked one; whatever remains is
			// removed after the loop.
			List<String> toDelete = new ArrayList<String>(retour.get(h).getServices().keySet());
			
			for(String s : services){
				toDelete.remove(s);
				ServiceImportationModel sim = him.getServices().get(s);
				
				String sname = req.getParameter("name_"+h+"_"+sim.getID());
				String sdesc = req.getParameter("description_"+h+"_"+sim.getID());
				
				sim.setName(sname.substring(0,Math.min(199, sname.length())));
				sim.setDescription(sdesc.substring(0,Math.min(199, sdesc.length())));
				
				sim.setNotification(req.getParameter("notification_"+h+"_"+sim.getID()));
				
				// Warning and critical levels are parsed as integers for Interface32, Interface64,
				// storage, CPU and memory services, and other service types keep their thresholds.
				// A missing or non-numeric value makes Integer.parseInt throw
				// NumberFormatException, which this method does not catch.
				if(sim instanceof Interface32ServiceImportationModel || sim instanceof Interface64ServiceImportationModel){
					((InterfaceServiceImportationModel) sim).setWarningLevel(Integer.parseInt(req.getParameter("warning_"+h+"_"+sim.getID())));
					((InterfaceServiceImportationModel) sim).setCriticalLevel(Integer.parseInt(req.getParameter("critical_"+h+"_"+sim.getID())));
				}
				if(sim instanceof StorageServiceImportationModel){
					((StorageServiceImportationModel) sim).setWarningLevel(Integer.parseInt(req.getParameter("warning_"+h+"_"+sim.getID())));
					((StorageServiceImportationModel) sim).setCriticalLevel(Integer.parseInt(req.getParameter("critical_"+h+"_"+sim.getID())));
				}
				if(sim instanceof CPUServiceImportationModel){
					((CPUServiceImportationModel) sim).setWarningLevel(Integer.parseInt(req.getParameter("warning_"+h+"_"+sim.getID())));
					((CPUServiceImportationModel) sim).setCriticalLevel(Integer.parseInt(req.getParameter("critical_"+h+"_"+sim.getID())));
				}
				if(sim instanceof MemoryServiceImportationModel){
					((MemoryServiceImportationModel) sim).setWarningLevel(Integer.parseInt(req.getParameter("warning_"+h+"_"+sim.getID())));
					((MemoryServiceImportationModel) sim).setCriticalLevel(Integer.parseInt(req.getParameter("critical_"+h+"_"+sim.getID())));
				}
 			}
			for(String s : toDelete){
				retour.get(h).getServices().remove(s);
			}
			
		}
		return retour;
	}

}
