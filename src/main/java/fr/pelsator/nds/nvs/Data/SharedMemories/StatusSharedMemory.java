package fr.pelsator.nds.nvs.Data.SharedMemories;

import fr.fenvavio.common.BleDeviceModel;
import fr.fenvavio.common.BuildInfo;
import fr.fenvavio.common.WirelessLANModel;
import fr.fenvavio.common.Xml2Utils;
import fr.fenvavio.nvs.WebServices.WSRawDatastore;
import fr.pelsator.nds.lib.player.models.StatusModels.ClientStatusModel;
import fr.pelsator.nds.lib.player.models.StatusModels.CollectorStatusModel;
import fr.pelsator.nds.nsas.session.ConfigurationModel;
import fr.pelsator.nds.nsas.session.SharedMemory;
import fr.pelsator.nds.nvs.Controllers.ClientController;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.jdom2.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * StatusSharedMemory singleton
 */
public class StatusSharedMemory {
	
	//region Object guardian
	/**
	 * Logger
	 */
    
    private static final Logger _log = LoggerFactory.getLogger(StatusSharedMemory.class);
    /**
     * Created lazily on first getInstance call. setInstance replaces it, and listeners registered
     * on the old instance stay attached to the old one.
     */
    private static StatusSharedMemory instance = null;

    public static void setInstance(StatusSharedMemory sm) {
        instance = sm;
    }
    
    public static StatusSharedMemory getInstance() {
        if (instance == null)
            instance = new StatusSharedMemory();
        return instance;
    }
	//endregion
    
    //region var definitions
    
    /**
     * Clients thread maps (UUID)
     */
    private final ConcurrentMap<String, ClientController> _clientsThreads = new ConcurrentHashMap<>();
    
    /**
     * Client model maps (UUID)
     */
    private final ConcurrentMap<String, ClientStatusModel> _clientsModel = new ConcurrentHashMap<>();
    
    /**
     * Collector model maps (UUID)
     */
    private final ConcurrentMap<String, CollectorStatusModel> _collectorsModel = new ConcurrentHashMap<>();
    
    /**
     * Wireless Data
     */
    private final ConcurrentMap<String, List<WirelessLANModel>> clientsWireless = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, List<BleDeviceModel>> clientsBleDevice = new ConcurrentHashMap<>();
    
    //endregion
    
    //region Change listeners
    
    private PropertyChangeSupport _clientStatusChange = new PropertyChangeSupport(this);

    /**
     * The new listener receives an "update" event right away. Because the old value is null,
     * PropertyChangeSupport always delivers the event. Every event carries the live map, not a
     * snapshot.
     */
    public void addClientStatusChangeListener(PropertyChangeListener listener) {
        _clientStatusChange.addPropertyChangeListener(listener);
        _clientStatusChange.firePropertyChange("update", null, _clientsModel);
    }

    public void removeClientStatusChangeListener(PropertyChangeListener listener) {
        _clientStatusChange.removePropertyChangeListener(listener);
    }
    
    private PropertyChangeSupport _collectorStatusChange = new PropertyChangeSupport(this);

    public void addCollectorStatusChangeListener(PropertyChangeListener listener) {
        _collectorStatusChange.addPropertyChangeListener(listener);
        _collectorStatusChange.firePropertyChange("update", null, _collectorsModel);
    }

    public void removeCollectorStatusChangeListener(PropertyChangeListener listener) {
        _collectorStatusChange.removePropertyChangeListener(listener);
    }
    
    //endregion
    
    //region Methods to manage Clients and collectors
    
    //region Client related Methods
    
    /**
     * Forces all client to quit.
     */
    public void stopAllClients() {
        _log.info("Force clients to quit");
        // Each controller is asked to quit, but its entry stays in the thread map. Entries are
        // removed only through delClient.
        for (ClientController cc: _clientsThreads.values())
            cc.forceQuit();
        _clientStatusChange.firePropertyChange("update", null, _clientsModel);
    }
    
    /**
     * Removes the client from the Shared Memory Thread Map
     *
     * @param uuid Uuid of the Client to Delete
     */
    public void delClient(String uuid) {
        _log.info("Client quit");
        // The null check matters because ConcurrentHashMap throws on null keys. The event fires
        // even when nothing was removed. The status model is kept, so the client stays listed.
        if (uuid != null && _clientsThreads.containsKey(uuid))
            _clientsThreads.remove(uuid);
        _clientStatusChange.firePropertyChange("update", null, _clientsModel);
    }
    
    /**
     * Adds the ClientController given to the Shared Memory Thread Map
     *
     * @param uuid   Uuid of the Client
     * @param client Client controller
     */
    public void addClient(String uuid, ClientController client) {
        ConfigurationModel cm = SharedMemory.getInstance().getConfiguration();
        
        _clientsThreads.put(uuid, client);
        // A status model is created once per uuid and reused across reconnections. Only the server
        // name and server uuid are refreshed here.
        if ( !_clientsModel.containsKey(uuid) ) {
            _clientsModel.put(uuid, new ClientStatusModel(uuid));
        }
        _clientsModel.get(uuid).setServerName(cm.serverName);
        _clientsModel.get(uuid).setServerUuid(BuildInfo.getInstance().getUuid());
        _clientStatusChange.firePropertyChange("update", null, _clientsModel);
        _log.info("New client ({})", client.getClientInfo());
    }
    
    /**
     * Sets client with uuid 'uuid' as Active, and its name to 'name'
     *
     * @param uuid   UUID of the client
     * @param active Active?
     * @param name   Name of the client
     */
    public void setClientActive(String uuid, boolean active, String name) {
        if ( !_clientsModel.containsKey(uuid) ) {
            _clientsModel.put(uuid, new ClientStatusModel(uuid));
        }
        // A null name is logged, but the active state is still applied.
        if (name == null) {
            _log.error("Fail to set client name : name for UUID = {}", uuid);
        } else {
            _clientsModel.get(uuid).setName(name);
        }
        setClientActive(uuid, active);
        _log.info("Currently {} players are connected", getNbActiveClients());
    }
    
    /**
     * Returns whether the client with uuid 'uuid' is currently connected or not
     *
     * @param uuid UUID of the client
     * @return connected status of the client
     */
    public boolean getClientActive(String uuid) {
        // A null uuid returns false instead of reaching the map, which rejects null keys.
        if (_clientsModel == null || uuid == null) {
            _log.error("Fail to get client status : UUID = {}", uuid);
            return  false;
        }
        return _clientsModel.containsKey(uuid) && _clientsModel.get(uuid).isConnected();
    }
    
    /**
     * Returns a ClientController based on Uuid
     * Returns null if map doesn't contain the client
     *
     * @param uuid Uuid of the client
     * @return The Controller of the given device
     */
    public ClientController getClientController(String uuid) {
        if (_clientsThreads.containsKey(uuid))
            return _clientsThreads.get(uuid);
        else
            return null;
    }
    
    /**
     * Returns a ClientController based on name
     * Returns null if map doesn't contain the client
     *
     * @param name Name of the client
     * @return The Controller of the given device
     */
    public ClientController getClientControllerByDeviceName(String name) {
        String uuid = null;
        // If several clients share a name, the last one iterated wins. ConcurrentHashMap iteration
        // order is unspecified.
        for (ClientStatusModel c : _clientsModel.values()) {
            if (c.getName().equals(name)) {
                uuid = c.getUuid();
            }
        }
        if (uuid != null && _clientsThreads.containsKey(uuid))
            return _clientsThreads.get(uuid);
        else
            return null;
    }
    
    /**
     * Updates Active status of the client with uuid 'uuid'
     *
     * @param uuid   UUID of the client
     * @param active Active?
     */
    private void setClientActive(String uuid, boolean active) {
        if (_clientsModel == null || uuid == null) {
            _log.error("Fail to set client active : UUID = {}, Active = {}", uuid, active);
            return;
        }
        if ( !_clientsModel.containsKey(uuid) ) {
            _clientsModel.put(uuid, new ClientStatusModel(uuid));
        }
        // The event fires only on a real change. Repeated calls with the same state are silent.
        if (_clientsModel.get(uuid).isConnected() == active) return;
        _clientsModel.get(uuid).setConnected(active);
        _clientStatusChange.firePropertyChange("update", null, _clientsModel);
    }
    
    /**
     * Updates Infos linked to the client with uuid 'uuid' : set its name, and its client-infos
     *
     * @param uuid  UUID of the client
     * @param infos Infos
     * @param name  Name
     */
    public void setClientInfos(String uuid, String infos, String name) {
        if ( !_clientsModel.containsKey(uuid) ) {
            _clientsModel.put(uuid, new ClientStatusModel(uuid));
        }
        _clientsModel.get(uuid).setName(name);
        setClientInfos(uuid, infos);
    }
    
    /**
     * Updates Info linked to the client with UUID uuid
     *
     * @param uuid  Uuid of the client
     * @param infos Infos
     */
    public void setClientInfos(String uuid, String infos) {
        _log.debug("Set client infos {} , {}", uuid, infos);
        if ( !_clientsModel.containsKey(uuid) ) {
            _clientsModel.put(uuid, new ClientStatusModel(uuid));
        }
        // The type is reset to NHDS before parsing, so a report that fails to parse leaves the
        // client as NHDS.
        _clientsModel.get(uuid).setInfos(infos);
        _clientsModel.get(uuid).setType(ClientStatusModel.ClientType.NHDS);
        
        //Parse infos

        try {
            // A missing Hostname or Filesystems element throws. The outer catch then handles it,
            // and the memory and CPU metrics for this report are skipped. Those later metrics have
            // their own catches only once parsing reaches them.
            Element root = Xml2Utils.getRootElement(infos);
            String SourceID = "NDS-Server";
            String GroupID = "NDS-Players";
            
            String SystemID = root.getChild("Hostname").getText();
            Element os = root.getChild("OperatingSystem");
            if(os != null && os.getText() != null) {
	            // Matching is a case-insensitive substring test. "ios" is checked before
	            // "android".
	            if (os.getText().toLowerCase().contains("ios"))
	                _clientsModel.get(uuid).setType(ClientStatusModel.ClientType.iNHDS);
	            else if (os.getText().toLowerCase().contains("android"))
	                _clientsModel.get(uuid).setType(ClientStatusModel.ClientType.aNHDS);
	            else
	                _clientsModel.get(uuid).setType(ClientStatusModel.ClientType.NHDS);
            }
            
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
            
            // FileSystems
            for (Element fs: root.getChild("Filesystems").getChildren()) {
            	Element used = fs.getChild("used");
            	String label = fs.getAttributeValue("path");
            	if (used != null) {
            		String unit = used.getAttributeValue("unit");
	            	// A missing unit attribute throws here and ends parsing for the whole report.
	            	// Thresholds: 92 gives state 1 and 96 gives state 2. The performance string
	            	// follows the value;warn;crit;min;max layout.
	            	if(unit.equalsIgnoreCase("%")) {
	            		long lvalue = Long.parseLong(used.getText());
	            		int state = 0;
	            		if(lvalue > 90)
	            			state = 1;
	            		if(lvalue > 95)
	            			state = 2;
	            		WSRawDatastore.setRawDataInStore(SourceID, GroupID, SystemID, label, label, state, sdf.format(new Date()), label+" = "+lvalue+unit, "used="+ lvalue + unit +";90;95;0;100");
	            	}
            	} else {
            		Element TotalSpace = fs.getChild("TotalSpace");
            		Element FreeSpace = fs.getChild("FreeSpace");
            		String unit = TotalSpace != null ? TotalSpace.getAttributeValue("unit") : null;
            		if (TotalSpace != null && FreeSpace != null && unit != null && unit.endsWith("B")){
            			long TotalSpaceValue = Long.parseLong(TotalSpace.getText());
            			long FreeSpaceValue = Long.parseLong(FreeSpace.getText());
            			// Integer percentage, truncated. With total 1000 and free 55, the result
            			// is 94. A total of 0 throws ArithmeticException, which ends the report.
            			// The message has no unit, but the performance string adds "%".
            			long lvalue = ((TotalSpaceValue - FreeSpaceValue)*100) / TotalSpaceValue;
            			int state = 0;
	            		if(lvalue > 90)
	            			state = 1;
	            		if(lvalue > 95)
	            			state = 2;
	            		WSRawDatastore.setRawDataInStore(SourceID, GroupID, SystemID, label, label, state, sdf.format(new Date()), label+" = "+lvalue, "used="+ lvalue +"%;90;95;0;100");            			
            		}
            	}
            }
            
            
            Element sp = root.getChild("SystemPerformances");
            if (sp != null) {
		        try {
		            String pmtotal = sp.getAttributeValue("totalPhysicalMemorySize");
		            String pmfree = sp.getAttributeValue("freePhysicalMemorySize");
		            if (pmtotal != null && pmfree != null) {
			            BigDecimal ntotal = new BigDecimal(pmtotal);
			            BigDecimal nfree = new BigDecimal(pmfree);
			            String label = "PhysicalMemory";
			            double dfree = nfree.doubleValue();
			            double dtotal = ntotal.doubleValue();
			            // Double percentage, not rounded. With total 8000 and free 1000, the
			            // result is 87.5. A total of 0 yields NaN or Infinity instead of throwing.
			            double dused = ((dtotal - dfree)*100) / dtotal;
			        	String unit = "%";
	            		int state = 0;
			        	if(dused > 90)
			        		state = 1;
			        	if (dused > 95)
			        		state = 2;
		        		WSRawDatastore.setRawDataInStore(SourceID, GroupID, SystemID, label, label, state, sdf.format(new Date()), label+" = "+dused+unit, "used="+ dused + unit +";90;95;0;100");
	            	}
	            } catch (Exception e) {
	                _log.error("Unable to put player data in datastore", e);
	            }
		        try {
		            String smtotal = sp.getAttributeValue("totalSwapSpaceSize");
		            String smfree = sp.getAttributeValue("freeSwapSpaceSize");
		            if (smtotal != null && smfree != null) {
		            	String label = "SwapSpace";
			            BigDecimal ntotal = new BigDecimal(smtotal);
			            BigDecimal nfree = new BigDecimal(smfree);
			            double dfree = nfree.doubleValue();
			            double dtotal = ntotal.doubleValue();
			            double dused = ((dtotal - dfree)*100) / dtotal;
			        	String unit = "%";
	            		int state = 0;
			        	if(dused > 90)
			        		state = 1;
			        	if (dused > 95)
			        		state = 2;
		        		WSRawDatastore.setRawDataInStore(SourceID, GroupID, SystemID, label, label, state, sdf.format(new Date()), label+" = "+dused+unit, "used="+ dused + unit +";90;95;0;100");	            	}
	            } catch (Exception e) {
	                _log.error("Unable to put player data in datastore", e);
	            }
		        try {
		            String systemCpuLoad = sp.getAttributeValue("systemCpuLoad");
		            String availableProcessors = sp.getAttributeValue("availableProcessors");
		            if (systemCpuLoad != null && availableProcessors != null) {
		            	BigDecimal nload = new BigDecimal(systemCpuLoad);
		            	BigDecimal nap = new BigDecimal(availableProcessors);
			            String label = "CpuLoad";
			            double dload = nload.doubleValue();
			            double dnap = nap.doubleValue();
			        	String unit = "";
	            		int state = 0;
			        	// Thresholds scale with processor count. With 4 processors, a load of 5
			        	// gives state 1 and a load of 9 gives state 2. The upper bound in the
			        	// performance string stays at 100.
			        	if(dload > dnap)
			        		state = 1;
			        	if (dload > 2*dnap)
			        		state = 2;
		        		WSRawDatastore.setRawDataInStore(SourceID, GroupID, SystemID, label, label, state, sdf.format(new Date()), label+" = "+dload+unit, "used="+ dload + unit +";"+dnap+";"+dnap*2+";0;100");	            	}
	            } catch (Exception e) {
	                _log.error("Unable to put player data in datastore", e);
	            }
            }
			
        } catch (Exception e) {
            _log.error("Unable to put player data in datastore", e);
        }
    }
    
    
    /**
     * Sets client type for client with UUID 'uuid'
     *
     * @param uuid UUID of the client
     * @param type Type of the client
     */
    public void setClientType(String uuid, ClientStatusModel.ClientType type) {
        // Unlike the other setters, this one fires no change event.
        if ( !_clientsModel.containsKey(uuid) ) {
            _clientsModel.put(uuid, new ClientStatusModel(uuid));
        }
        _clientsModel.get(uuid).setType(type);
    }
    
    //endregion
    
    //region Collector related Methods
    
    public boolean getCollectorState(String uuid) {
        if (_collectorsModel.containsKey(uuid))
            return _collectorsModel.get(uuid).isConnected();
        else
            return false;
    }
    
    /**
     * Sets type for collector with UUID 'uuid'
     *
     * @param uuid UUID of the collector
     * @param type Type of the collector
     */
    public void setCollectorType(String uuid, fr.pelsator.nds.lib.ncas.models.CollectorStatusModel.CollectorType type) {
        // The type enum comes from the ncas model package, not from the status model imported
        // here.
        if ( !_collectorsModel.containsKey(uuid) ) {
            // The uuid is passed as both constructor arguments.
            _collectorsModel.put(uuid, new CollectorStatusModel(uuid, uuid));
        }
        _collectorsModel.get(uuid).setType(type);
        _collectorStatusChange.firePropertyChange("update", null, _collectorsModel);
    }
    
    /**
     * Sets the connected status of the collector 'uuid'
     *
     * @param uuid   uuid of the collector
     * @param active status to set to the collector
     */    
    public void setCollectorActive(String uuid, boolean active) {
        if ( !_collectorsModel.containsKey(uuid) ) {
            _collectorsModel.put(uuid, new CollectorStatusModel(uuid, uuid));
        }
        if (_collectorsModel.get(uuid).isConnected() == active) return;
        _collectorsModel.get(uuid).setConnected(active);
        _collectorStatusChange.firePropertyChange("update", null, _collectorsModel);
        
    }
    
    /**
     * Sets Text Info Field of the collector UUID
     *
     * @param uuid  uuid of the collector
     * @param infos infos to set to the collector
     */    
    public void setCollectorInfos(String uuid, String infos) {
        if ( !_collectorsModel.containsKey(uuid) ) {
            _collectorsModel.put(uuid, new CollectorStatusModel(uuid, uuid));
        }
        _collectorsModel.get(uuid).setInfos(infos);
        _collectorStatusChange.firePropertyChange("update", null, _collectorsModel);
        
    }
    //endregion
    
    //endregion
    
    //region Getters
    
    /**
     * Returns the number of clients connected
     *
     * @return number of clients
     */
    public int getNbClients() {
        // Counts controller entries, which only delClient removes. getNbActiveClients instead
        // counts models flagged connected.
        return _clientsThreads.size();
    }
    
    /**
     * Returns the number of active clients (set by setClientActive)
     *
     * @return number of active clients
     */
    public int getNbActiveClients() {
        int nb = 0;
        for (ClientStatusModel csm : _clientsModel.values()) {
            if (csm.isConnected())
                nb++;
        }
        return nb;
    }
    
    public void rcSwitchView(String uuid, int view, int display) {
        if (_clientsThreads.containsKey(uuid)) {
            _clientsThreads.get(uuid).rcSwitchView(view, display);
        } else {
            _log.warn("Device {} is not connected", uuid);
        }
    }    
    
    /**
     * Returns the live map. Changes made through it reach all readers without firing an event.
     */
    public ConcurrentMap<String, ClientStatusModel> getClientsStatus() {
        return _clientsModel;
    }
    
    public ConcurrentMap<String, CollectorStatusModel> getCollectorsStatus() {
        return _collectorsModel;
    }

    /**
     * Returns true when no collectors are known, and false as soon as one is disconnected.
     */
    public synchronized boolean getCollectorsState() {
        boolean retour = true;
        for (CollectorStatusModel csm : _collectorsModel.values()) {
            if (retour && !csm.isConnected())
                retour = false;
        }
        return retour;
    }

    public ConcurrentMap<String, List<WirelessLANModel>> getClientsWireless() {
        return clientsWireless;
    }

    public ConcurrentMap<String, List<BleDeviceModel>> getClientsBleDevice() {
        return clientsBleDevice;
    }

    //endregion
    
}
