/*
 * Turns the result of a discovery task into a Centreon import proposal and renders it. doPost
 * picks the first discovery task singleton that exists and copies its force-import flags. On a
 * POST with ticked hosts it then runs three steps: prepareList keeps only the ticked hosts,
 * convertList builds a HostImportationModel with candidate services for each, and compareList
 * marks the hosts and services already stored in the Centreon database. The result is stored in
 * SharedMemory and put on the request together with the escalation templates, then forwarded to
 * the import JSP. The task and flags are instance fields that convertList reads, which is why
 * doPost is synchronized.
 */
package fr.pelsator.nds.ncas.web.servlets.nds;

import fr.fenvavio.com.snmp.SnmpHost;
import fr.fenvavio.com.snmp.models.SnmpInterfaceModel;
import fr.fenvavio.com.snmp.models.SnmpProcessModel;
import fr.fenvavio.com.snmp.models.SnmpStorageModel;
import fr.pelsator.nds.ncas.TaskBean;
import fr.pelsator.nds.ncas.mysql.DbCentreon;
import fr.pelsator.nds.ncas.nds.AutoDiscoveryTask;
import fr.pelsator.nds.ncas.nds.ByListDiscoveryTask;
import fr.pelsator.nds.ncas.nds.ScanCDPTask;
import fr.pelsator.nds.ncas.nds.importationModels.CPUServiceImportationModel;
import fr.pelsator.nds.ncas.nds.importationModels.HostImportationModel;
import fr.pelsator.nds.ncas.nds.importationModels.Interface32ServiceImportationModel;
import fr.pelsator.nds.ncas.nds.importationModels.Interface64ServiceImportationModel;
import fr.pelsator.nds.ncas.nds.importationModels.InterfaceServiceImportationModel;
import fr.pelsator.nds.ncas.nds.importationModels.MemoryServiceImportationModel;
import fr.pelsator.nds.ncas.nds.importationModels.PingServiceImportationModel;
import fr.pelsator.nds.ncas.nds.importationModels.ProcessServiceImportationModel;
import fr.pelsator.nds.ncas.nds.importationModels.ServiceImportationModel;
import fr.pelsator.nds.ncas.nds.importationModels.StorageServiceImportationModel;
import fr.pelsator.nds.ncas.session.SharedMemory;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "ImportDiscoveryServlet", urlPatterns = {"/importdiscovery"})
public class ImportDiscoveryServlet extends HttpServlet

{

    private static final long serialVersionUID = 1L;
    public static final String VUE = "WEB-INF/nds/importDiscovery.jsp";
    // Set at the start of each doPost call and read until its end. The servlet instance is shared
    // between requests, so these fields are only consistent because doPost is synchronized.
    private TaskBean adt = null;
    // The force flags decide which proposed services start pre-ticked in the page. They keep their
    // last values when no task is found, but in that case no import runs.
    private boolean forceImportPing = false;
    private boolean forceImportCpu = false;
    private boolean forceImportMemory = false;
 
    private boolean forceImportInterfaceCdp = false;

    private boolean forceImportAll = false;
    private boolean forceImportStorage = false;
    
    protected void doGet(HttpServletRequest req,
            HttpServletResponse resp) throws ServletException, IOException {
        // GET shares the flow but never imports, because the import branch also requires the POST
        // method.
        doPost(req, resp);
    }

    // synchronized on the servlet instance, so the adt and flag fields set at the top stay
    // unchanged until convertList has read them.
    protected synchronized void doPost(HttpServletRequest req,
            HttpServletResponse resp) throws ServletException, IOException {

//        on va verifier quel est le type de DisoveryLoader a importer
        if (AutoDiscoveryTask.getInstance() != null) {
            // Tasks are probed in a fixed order, and the first singleton that exists wins even if
            // another task also holds a result.
            adt = AutoDiscoveryTask.getInstance();
        } else if (ScanCDPTask.getInstance() != null) {
            adt = ScanCDPTask.getInstance();
        } else if (ByListDiscoveryTask.getInstance() != null) {
            adt = ByListDiscoveryTask.getInstance();
            forceImportPing = true;
        } else {
            adt = null;
            System.out.println("ADT null");
        }

        // The values read from the task replace whatever the previous request left in the fields.
        if (adt != null) {
            forceImportPing = adt.isForceImportPing();
            forceImportCpu = adt.isForceImportCpu();
            forceImportMemory = adt.isForceImportMemory();
            forceImportAll = adt.isForceImportAll();
            forceImportInterfaceCdp = adt.isForceImportInterfaceCdp();
            forceImportStorage = adt.isForceImportStorage();
        }

        // A GET, an absent task and a submission with no ticked host all fall to the else branch
        // and show the page as not ready.
        if (req.getMethod().equals("POST") && (adt != null) && req.getParameterValues("hostCheckBox") != null) {
            Connection dbCentreon = null;
            try {

                // Parse selected host
                //--------------------
                String[] listVal = req.getParameterValues("hostCheckBox");
                // The task result is read as a map from host key to SnmpHost. The checkbox values
                // must be those same keys for the hosts to survive filtering.
                HashMap<String, SnmpHost> list = prepareList((HashMap<String, SnmpHost>) adt.getResult(), listVal);

                // List convertion
                //----------------
                HashMap<String, HostImportationModel> importationList = null;

                // Uses the same singleton order as above, so the cast matches the task held in
                // adt. Community and both version forms come from that task.
                if (AutoDiscoveryTask.getInstance() != null) {
                    importationList = convertList(((AutoDiscoveryTask) adt).get_community(),
                            ((AutoDiscoveryTask) adt).get_version(), ((AutoDiscoveryTask) adt).getVersion(), list);
                } else if (ScanCDPTask.getInstance() != null) {
                    importationList = convertList(((ScanCDPTask) adt).get_community(),
                            ((ScanCDPTask) adt).get_version(), ((ScanCDPTask) adt).getVersion(), list);
                } else if (ByListDiscoveryTask.getInstance() != null) {
                    importationList = convertList(((ByListDiscoveryTask) adt).get_community(),
                            ((ByListDiscoveryTask) adt).get_version(), ((ByListDiscoveryTask) adt).getVersion(), list);
                }

                // Host already exist in centreon ?
                //----------------------------------
                importationList = compareList(importationList);
                // Save in memory
                //---------------
                SharedMemory.getInstance().setCentreonImportationMap(importationList);

                // Depose request
                //---------------

                req.setAttribute("isAdtReady", true);
                // items holds only the ticked hosts, keyed as in the task result.
                req.setAttribute("items", list);
                req.setAttribute("importation", importationList);
                // True when a submit button with that name was the one pressed, whatever its
                // value.
                req.setAttribute("hideAlreadyExistServices",
                        req.getParameter("submit_without_service_already_exist") != null ? true : false);
                
                // Escalation templates
                //---------------------
                dbCentreon = DbCentreon.getInstance().getConnection();
                // Escalation templates are loaded only after the comparison has succeeded. They
                // use a connection separate from the one compareList opens.
                req.setAttribute("notification", DbCentreon.getEscalation(dbCentreon));
            } catch (SQLException | NullPointerException e) {
                // An SQLException from either database step, or a NullPointerException anywhere in
                // the try block, replaces the page content with the exception message.
                req.setAttribute("isAdtReady", false);
                req.setAttribute("message", e.getMessage());
                e.printStackTrace();
            } finally {
                // Runs on every path, including when the exception came before the connection was
                // obtained and dbCentreon is still null.
                DbCentreon.fermetureSilencieuse(dbCentreon);
            }
        } else {
            System.out.println("AutoDiscovery null");
            req.setAttribute("isAdtReady", false);
            req.setAttribute("message", "AutoDiscovery null");
        }

        // Every path forwards to the same view, and the isAdtReady attribute tells it which
        // content to show.
        req.getRequestDispatcher(VUE).forward(req, resp);
    }

    // Returns a copy of the task result that keeps only the entries whose key is among the ticked
    // values, and ticked keys absent from the map are ignored. For example, map {a, b, c} with
    // keys [a, c] gives {a, c}. The task's own map is not changed because entries are removed from
    // the new HashMap.
    private HashMap<String, SnmpHost> prepareList(HashMap<String, SnmpHost> map, String[] keys) {
        HashMap<String, SnmpHost> retour = new HashMap<>(map);

        List<String> keysList = new ArrayList<>();
        for (String k : keys) {
            keysList.add(k);
        }

        // On supprime tous ceux non sélectionnés
        List<String> toDelete = new ArrayList<>();
        for (String k : retour.keySet()) {
            if (!keysList.contains(k)) {
                System.out.print("Supression de " + k + " => " + retour.get(k).getHostname());
                // Removal waits for a second loop because removing from a HashMap while iterating
                // its keySet would throw ConcurrentModificationException.
                toDelete.add(k);
            }
        }

        for (String k : toDelete) {
            retour.remove(k);
        }

        return retour;
    }

    // Builds one HostImportationModel per host, with its candidate services keyed by id. Community
    // and version apply to every host, and iversion is passed to every service constructor. A
    // later service with the same id replaces an earlier one, so CPU and Memory, added last, win
    // over any interface, storage or process with that id.
    private HashMap<String, HostImportationModel> convertList(String community, String version,
            int iversion, HashMap<String, SnmpHost> map) {
        HashMap<String, HostImportationModel> retour = new HashMap<>();

        // Parser la liste pour l'importation
        //-----------------------------------

        for (String key : map.keySet()) {
            SnmpHost sh = map.get(key);

            // Keys come from a keySet, so each is seen once and the model is created on first
            // sight.
            if (!retour.containsKey(key)) {
                retour.put(key, new HostImportationModel());
            }

            System.out.println(key);
            // Names and descriptions are cut to at most 199 characters: a 250-character host name
            // keeps its first 199, and a 20-character one is kept whole. A null hostname throws a
            // NullPointerException, which doPost catches for the whole request.
            retour.get(key).setName(sh.hostname.substring(0, Math.min(199, sh.hostname.length())));
            retour.get(key).setDescription(sh.hostname.substring(0, Math.min(199, sh.hostname.length())));
            retour.get(key).setAddress(sh.get_ip());
            // The IP serves as both the model ID and its address.
            retour.get(key).setID(sh.get_ip());
            retour.get(key).setCommunity(community);
            retour.get(key).setVersion(version);
            retour.get(key).setAuthprotocol(sh.get_authProtocol());
            retour.get(key).setAuthpassphrase(sh.get_authPassphrase());
            retour.get(key).setPrivprotocol(sh.get_privProtocol());
            retour.get(key).setPrivpassphrase(sh.get_privPassphrase());

            // With forced ping, a host gets a Ping service even when it did not answer ping.
            if (sh.isReachableByPing || forceImportPing) {
                System.out.println(key + " - Ping OK");
                String id = "Ping";
                PingServiceImportationModel service = new PingServiceImportationModel(id, iversion);
                // The service is stored before its fields are set, and the setters still apply
                // because the map holds the same object.
                retour.get(key).getServices().put(id, service);

                service.setID(id);
                service.setName("Ping");
                service.setDescription("Supervision du temps de transit");
                service.setLevelUnit("ms");
                // Thresholds are in milliseconds, with warning at 1000 and critical at 2000.
                service.setWarningLevel(1000);
                service.setCriticalLevel(2000);
                if (forceImportAll || forceImportPing) {
                    service.setHtmlChecked("checked");
                }
            }
            if (sh.isReachableBySnmp) {
                System.out.println(key + " - SNMP OK");

                // For SNMP-reachable hosts the description becomes sysDescr, which is not cut to
                // 199 characters like the host name.
                retour.get(key).setDescription(sh.getSystemModel().sysDescr);

                if (sh.getInterfacesModel() != null) {
                        for (SnmpInterfaceModel sim : sh.getInterfacesModel().values()) {
                            try {

                                InterfaceServiceImportationModel service;
                                // A speed of 1000000000, or a name starting with "Gigabit",
                                // selects the 64 model. A speed of exactly 100000000 with any
                                // other name selects the 32 one.
                                if ((sim.getSpeed() > 100000000) || sim.getName().startsWith("Gigabit")) {
      
                                    service = new Interface64ServiceImportationModel("if" + sim.getIfIndex(), iversion);
                                } else {
                
                                    service = new Interface32ServiceImportationModel("if" + sim.getIfIndex(), iversion);
                                }

                                // Mise a jour base HTML
                                //----------------------
                                String info = "";
                                if (sim.getClientIp() != null) {
                                    // info is HTML shown in the page. When a MAC is present but no
                                    // client IP, the text begins with "<br>".
                                    info += sim.getClientIp();
                                }
                                if (sim.getClientMac() != null) {
                                    info += "<br>" + sim.getClientMac();
                                }
                                if (sim.getClientMacVendor() != null) {
                                    info += "<br>" + sim.getClientMacVendor();
                                }

                                // Mise a jour de l'identifiant
                                //-----------------------------
                                String id = sim.getIfName();

                                // Creation du modele
                                service.setID(id);
                                // The service is keyed by ifName, while its name and description
                                // come from the interface name and alias, each cut to 199
                                // characters.
                                service.setName(sim.getName().substring(0, Math.min(199, sim.getName().length())));
                                service.setDescription(sim.getAlias().substring(0, Math.min(199, sim.getAlias().length())));

                                if (forceImportAll) {
                                    service.setHtmlChecked("checked");
                                }
                                // A non-empty cdp collection marks an interface with a neighbour.
                                // Under the CDP flag it is pre-ticked unless its lower-cased name
                                // contains "vers sep".
                                if (sim.cdp.size() != 0) {
                                    // Si Interface cdp
                                    if (forceImportAll || (forceImportInterfaceCdp && !sim.getName().toLowerCase().contains("vers sep"))) {
                                        // Si on a forcer mettre le check
                                        //-------------------------------
                                        service.setHtmlChecked("checked");
                                    }
                                }
                                // The interface name is stored wrapped in double quotes, so Gi0/1
                                // becomes "Gi0/1".
                                service.setInterfaceName("\"" + sim.getIfName() + "\"");
                                service.setInfo(info);
                                // The criterion is set only for a non-blank client IP. compareList
                                // later uses it to tick and rename interfaces that lead to a known
                                // host.
                                if ((sim.getClientIp() != null) && (!sim.getClientIp().trim().isEmpty())) {
                                    service.setCriteriaInterfaceToExistingIp(sim.getClientIp());
                                }
                                service.setLevelUnit("%");
                                service.setWarningLevel(80);
                                service.setCriticalLevel(90);

                                //-----------------
                                retour.get(key).getServices().put(id, service);
                            } catch (Exception e) {
                                // A failing interface is logged and skipped. Because the put comes
                                // last in the try, it leaves no partial entry, and the other
                                // interfaces are still added.
                                e.printStackTrace();
                            }
                        }
                }

                //--------------------Storage---------------------------------
                if (sh.getStoragesModel() != null) {
                    for (SnmpStorageModel ssm : sh.getStoragesModel().values()) {
                        try {

                            // Storage services are keyed by description, so two storages with the
                            // same description leave a single entry, the later one.
                            StorageServiceImportationModel service = new StorageServiceImportationModel("storage" + ssm.getHrStorageIndex(), iversion);

                            // Mise a jour de l'identifiant
                            //-----------------------------
                            String id = ssm.getDesc();

                            // Creation du modele
                            service.setID(id);
                            service.setStoragePath(ssm.getDesc());
                            service.setName(ssm.getDesc().substring(0, Math.min(199, ssm.getDesc().length())));
                            service.setDescription(ssm.getDesc().substring(0, Math.min(199, ssm.getDesc().length())));

                            // Mise en place du template par default
                            // 80% - 90%
                            //-----------
                            service.setLevelUnit("%");
                            service.setWarningLevel(80);
                            service.setCriticalLevel(90);
                            if (forceImportAll || forceImportStorage) {
                                service.setHtmlChecked("checked");
                            }

                            //-----------------
                            retour.get(key).getServices().put(id, service);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                //--------Process-------------------------
                if (sh.getProcessModel() != null) {
                    for (SnmpProcessModel spm : sh.getProcessModel().values()) {
                        try {

                            // Mise a jour de l'identifiant
                            //-----------------------------
                            String id = spm.getName();

                            // Processes are keyed by name, so several running instances of the
                            // same program collapse into one service.
                            ProcessServiceImportationModel service = new ProcessServiceImportationModel("process" + spm.getHrSWRunIndex(), iversion);
                            // Creation du modele
                            service.setID(id);
                            service.setName(spm.getName().substring(0, Math.min(199, spm.getName().length())));
                            service.setDescription(spm.getName().substring(0, Math.min(199, spm.getName().length())));

                            service.setProcessName(spm.getName());

                            // Pas de seuils par default
                            //-----------
                            service.setLevelUnit("");
                            // Empty strings leave the process service without default levels.
                            service.setWarningLevel("");
                            service.setCriticalLevel("");

                            //-----------------
                            retour.get(key).getServices().put(id, service);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Gestion du CPU
                if (sh.isProcessorLoadCapable()) {

                    // Mise a jour de l'identifiant
                    //-----------------------------
                    String id = "CPU";

                    CPUServiceImportationModel service = new CPUServiceImportationModel(id, iversion);
                    retour.get(key).getServices().put(id, service);


                    // Creation du modele
                    service.setID(id);
                    service.setName("CPU");
                    service.setDescription("Supervision de la charge processeur");

                    // Mise en place du template par default
                    // 80% - 90%
                    //-----------
                    service.setLevelUnit("%");
                    service.setWarningLevel(80);
                    service.setCriticalLevel(90);
                    if (forceImportAll || forceImportCpu) {
                        service.setHtmlChecked("checked");
                    }
                }

                // Gestion du Memory
                if (sh.isMemoryLoadCapable()) {

                    // Mise a jour de l'identifiant
                    //-----------------------------
                    String id = "Memory";

                    MemoryServiceImportationModel service = new MemoryServiceImportationModel(id, iversion);
                    retour.get(key).getServices().put(id, service);


                    // Creation du modele
                    service.setID(id);
                    service.setName("Memory");
                    service.setDescription("Supervision de la charge m\u00e9moire");

                    // Mise en place du template par default
                    // 80% - 90%
                    //-----------
                    service.setLevelUnit("%");
                    service.setWarningLevel(80);
                    service.setCriticalLevel(90);

                    // continue is the last step of the loop body, so it only skips pre-ticking
                    // Memory when neither flag is set.
                    if (!forceImportAll && !forceImportMemory) {
                        continue;
                    }

                    //-----------------
                    service.setHtmlChecked("checked");


                }
            }
        }




        return retour;
    }

    // Opens its own connection and matches each proposed host against the hosts stored in
    // Centreon, first by address and then by name, copying the stored identity into each match. It
    // then ticks interfaces that point to known hosts and flags services already configured on
    // matched hosts. The map is changed in place and returned.
    private HashMap<String, HostImportationModel> compareList(HashMap<String, HostImportationModel> map) throws SQLException {
        Connection dbCentreon = DbCentreon.getInstance().getConnection();
        try {
            // ByIP
            HashMap<String, HostImportationModel> dbByIP = DbCentreon.getHostHIModelFromDb(dbCentreon);
            // Index from name to address. When two stored hosts share a name, the later one wins.
            HashMap<String, String> dbByName = new HashMap<>();
            for (HostImportationModel him : dbByIP.values()) {
                dbByName.put(him.getName(), him.getAddress());
            }
            for (String key : map.keySet()) {

                // Host already exist in centreon ?
                //----------------------------------
                // by IP
                if (dbByIP.containsKey(map.get(key).getAddress())) {
                    HostImportationModel him = map.get(key);
                    HostImportationModel himDb = dbByIP.get(him.getAddress());

                    // An address match takes the stored name, description, community and version,
                    // so the proposal shows the host as already configured.
                    him.setAlreadyExistInDb(true);
                    him.setDbID(himDb.getDbID());
                    him.setName(himDb.getName());
                    him.setDescription(himDb.getDescription());
                    him.setCommunity(himDb.getCommunity());
                    him.setVersion(himDb.getVersion());

                } else if (dbByName.containsKey(map.get(key).getName())) {
                    // by Name
                    HostImportationModel him = map.get(key);
                    // A name match looks the stored host up again by its address, and the proposal
                    // then takes that stored address in place of the discovered one.
                    HostImportationModel himDb = dbByIP.get(dbByName.get(him.getName()));

                    him.setAlreadyExistInDb(true);
                    him.setDbID(himDb.getDbID());
                    him.setDescription(himDb.getDescription());
                    him.setAddress(himDb.getAddress());
                    him.setCommunity(himDb.getCommunity());
                    him.setVersion(himDb.getVersion());
                }
            }

            // This loop covers every host, new or matched, before the skip below.
            for (HostImportationModel value : map.values()) {

                for (ServiceImportationModel sim : value.getServices().values()) {
                    if (!sim.getCriteriaInterfaceToExistingIp().isEmpty()) {

                        if ((sim.getType() == ServiceImportationModel.serviceType.Interface32)
                                || (sim.getType() == ServiceImportationModel.serviceType.Interface64)) {
                            // Interface vers un hote deja connu
                            if (dbByIP.containsKey(sim.getCriteriaInterfaceToExistingIp())) {
                                //on coche
                                sim.setHtmlChecked("checked");
                                // Update du nom
                                String name = "vers " + dbByIP.get(sim.getCriteriaInterfaceToExistingIp()).getName();
                                sim.setName(name);
                            }
                        }
                    }
                }
                if (!value.isAlreadyExistInDb()) {
                    // Only hosts matched above have a database id to fetch services for.
                    continue;
                }
                HashMap<String, ServiceImportationModel> dbSvc = DbCentreon.getServiceHostSIModelFromDb(dbCentreon, value.getDbID());
                for (ServiceImportationModel sim : value.getServices().values()) {
                    if (dbSvc.containsKey(sim.getName())) {
                        sim.setAlreadyExistInDb(true);
                    }
                    // A second test with ".exe" removed lets a process service named "java.exe"
                    // match a stored service named "java".
                    if (dbSvc.containsKey(sim.getName().replace(".exe", ""))) {
                        sim.setAlreadyExistInDb(true);
                    }
                }
            }

        } finally {
            // Closed in finally, so the connection is released even when a query throws, and the
            // SQLException still reaches doPost.
            dbCentreon.close();
        }
        return map;
    }
}
