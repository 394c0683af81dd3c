/*
 * Exposes the state of connected player clients held in `StatusSharedMemory` and relays remote
 * commands to them. Status methods require a login and a live `ServerController`, then read shared
 * memory and render it as JDOM-built XML, Gson JSON, XStream XML, or a map marshalled through
 * `StatusMapAdapter.Clients`. Device actions require only a login. They look up the
 * `ClientController` for a uuid and return false when none is registered, so a caller can tell an
 * unknown client from a command that was handed over.
 */
package fr.pelsator.nds.nsas.WebServices;

import com.google.gson.Gson;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import fr.fenvavio.common.Xml2Utils;
import fr.pelsator.nds.lib.player.models.StatusModels.ClientStatusModel;
import fr.pelsator.nds.nsas.server.ServerController;
import fr.pelsator.nds.nvs.Controllers.ClientController;
import fr.pelsator.nds.nvs.Data.SharedMemories.StatusSharedMemory;
import fr.pelsator.nds.nvs.Exception.ServerNotRunningException;
import fr.pelsator.nds.nvs.Exception.UserNotLoggedException;
import fr.pelsator.nds.nvs.Exception.VersionNotCheckedException;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

@WebService
@SOAPBinding(style = SOAPBinding.Style.RPC)
public class WSClient extends AbstractWebService
{
	//-------------------------------------------------------------------------------------------
	//Members
	//-------------------------------------------------------------------------------------------
	
	//-------------------------------------------------------------------------------------------
	//Public Methods
	//-------------------------------------------------------------------------------------------
	//Status
	//-------------------------------------------------------------------------------------------
	/**
	 * @return retourne le nombre de client connecté
	 * @throws VersionNotCheckedException 
	 */
    @WebMethod()
    public int getClientCount() throws UserNotLoggedException, ServerNotRunningException, VersionNotCheckedException
    {
    	// The login check comes first, so an unauthenticated caller gets `UserNotLoggedException`
    	// even while the server is down.
    	if( logged == false ) {
            throw new UserNotLoggedException();
    	}    	
    	// Null means no controller instance exists; `isAlive()` false means one exists but does
    	// not report itself alive. Either case ends the call before shared memory is read.
    	if( ServerController.getInstance() == null || !ServerController.getInstance().isAlive() ) {
            throw new ServerNotRunningException("Server not running");
    	}
    	return StatusSharedMemory.getInstance().getNbClients();
    }

    @WebMethod()
    public String getXmlClientStatus() throws UserNotLoggedException, ServerNotRunningException, VersionNotCheckedException
    {
     	if( logged == false ) {
                throw new UserNotLoggedException();
        }    	
    	if( ServerController.getInstance() == null || !ServerController.getInstance().isAlive() ) {
                throw new ServerNotRunningException("Server not running");
    	}    	
    	// Output shape: a `clientStatus` root with one `client` element per status entry. Each
    	// carries `id`, `name`, `type` and `connected` attributes, plus the parsed infos XML as a
    	// child when present.
    	org.jdom2.Element root = new org.jdom2.Element("clientStatus");
    	org.jdom2.Document doc = new org.jdom2.Document(root);
 		
    	// Client elements appear in whatever order this map returns its values.
    	Map<String, ClientStatusModel> states = StatusSharedMemory.getInstance().getClientsStatus();
    	
        for (ClientStatusModel csm : states.values())
		{
			org.jdom2.Element e = new org.jdom2.Element("client");
				e.setAttribute("id", csm.getUuid() );
				e.setAttribute("name", csm.getName() );
				e.setAttribute("type", csm.getType().name() );
				e.setAttribute("connected", Boolean.toString( csm.isConnected()) );
					// A parse error in the infos string is logged at debug level only; the client
					// element is still added, just without its infos child.
					try
					{
						// A null or empty infos string is skipped instead of being parsed.
						if( csm.getInfos() != null && !csm.getInfos().isEmpty() )
						{
							e.addContent( Xml2Utils.getRootElement( csm.getInfos() ) );
						}
					} catch (Exception ex) {
						_log.debug( "Client info problem", ex );
					}
			root.addContent(e);
		} 
    	
        return Xml2Utils.toString( doc );
    }
    
    @WebMethod()
    public String getClientsWirelessLAN( boolean JSON ) throws UserNotLoggedException, ServerNotRunningException, VersionNotCheckedException
    {
     	if( logged == false ) {
                throw new UserNotLoggedException();
        }    	
    	if( ServerController.getInstance() == null || !ServerController.getInstance().isAlive() ) {
                throw new ServerNotRunningException("Server not running");
    	}    	
		// When `JSON` is true the result is a Gson JSON string. When false it is XStream XML of
		// the same object, with element names taken from its Java classes.
		if(JSON) {
			return new Gson().toJson( StatusSharedMemory.getInstance().getClientsWireless() );
		} else {
			XStream xstream = new XStream(new DomDriver());
			return xstream.toXML( StatusSharedMemory.getInstance().getClientsWireless() );
		}
    }
    
    /**
     * Same contract as `getClientsWirelessLAN`, applied to the BLE device data held in shared
     * memory.
     */
    @WebMethod()
    public String getClientsBleDevice( boolean JSON ) throws UserNotLoggedException, ServerNotRunningException, VersionNotCheckedException
    {
     	if( logged == false ) {
                throw new UserNotLoggedException();
        }    	
    	if( ServerController.getInstance() == null || !ServerController.getInstance().isAlive() ) {
                throw new ServerNotRunningException("Server not running");
    	}    	
		if(JSON) {
			return new Gson().toJson( StatusSharedMemory.getInstance().getClientsBleDevice() );
		} else {
			XStream xstream = new XStream(new DomDriver());
			return xstream.toXML( StatusSharedMemory.getInstance().getClientsBleDevice() );
		}
    }
    
    /**
     * Same JSON/XML switch over the full client status map. `getClientStatus` below returns the
     * same data as a typed map instead of a string.
     */
    @WebMethod()
    public String getClientsStatus( boolean JSON ) throws UserNotLoggedException, ServerNotRunningException, VersionNotCheckedException
    {
     	if( logged == false ) {
                throw new UserNotLoggedException();
        }    	
    	if( ServerController.getInstance() == null || !ServerController.getInstance().isAlive() ) {
                throw new ServerNotRunningException("Server not running");
    	}    	
		if(JSON) {
			return new Gson().toJson( StatusSharedMemory.getInstance().getClientsStatus() );
		} else {
			XStream xstream = new XStream(new DomDriver());
			return xstream.toXML( StatusSharedMemory.getInstance().getClientsStatus() );
		}
    }

    /**
     * The adapter converts the returned map for SOAP marshalling.
     */
    @WebMethod()
    @XmlJavaTypeAdapter(StatusMapAdapter.Clients.class)
    public HashMap<String,ClientStatusModel> getClientStatus() throws UserNotLoggedException, ServerNotRunningException, VersionNotCheckedException
    {
     	if( logged == false ) {
            throw new UserNotLoggedException();
     	}    	
    	if( ServerController.getInstance() == null || !ServerController.getInstance().isAlive() ) {
            throw new ServerNotRunningException("Server not running");
    	}    	
 	
    	Map<String, ClientStatusModel> states = StatusSharedMemory.getInstance().getClientsStatus();
    	
        // A new `HashMap` with the same entries is returned, so later additions or removals in the
        // shared map do not change it. The `ClientStatusModel` values themselves are the same
        // objects.
        return new HashMap<>(states);
    }
    
    
    
	//-------------------------------------------------------------------------------------------
	//Device Actions
	//-------------------------------------------------------------------------------------------
    /**
     * Switch la vue d'un écran
     * 
     * @param uuid	uuid du client ciblé
     * @param view	id de la vue à appliquer
     * @param display	id su player à appliquer
     */
    @WebMethod()
	public boolean switchDeviceDisplayView(@WebParam(name = "uuid") String uuid, @WebParam(name = "view") int view, @WebParam(name = "display") int display ) throws UserNotLoggedException, VersionNotCheckedException
	{
    	// Device actions skip the server-running check and go straight to the controller lookup.
    	if( logged == false ) {
            throw new UserNotLoggedException();
    	}    	
	    // A null controller means no client is registered under that uuid; the method then returns
	    // false without sending anything.
	    ClientController cc = StatusSharedMemory.getInstance().getClientController(uuid);
	    if(cc!=null)
	    {   // Lancement de la commande    	
		    // True only means the command was handed to the controller, not that the screen
		    // actually switched.
		    cc.rcSwitchView( view, display );
		    return true;
	    }
	    return false;
	}

    /**
     * Force le quit du client
     * 
     * @param uuid	uuid du client ciblé
     */
    @WebMethod()
	public boolean sendLogout(@WebParam(name = "uuid") String uuid) throws UserNotLoggedException, VersionNotCheckedException
	{
    	if( logged == false ) {
            throw new UserNotLoggedException();
    	}    	
	    ClientController cc = StatusSharedMemory.getInstance().getClientController(uuid);
	    if(cc!=null)
	    {   // Lancement de la commande    	
	    	// Logged at warn level before `forceQuit` so a forced exit appears in the logs with
	    	// its uuid.
	    	_log.warn("Force restart on {}", uuid);
		    cc.forceQuit();
		    return true;
	    }
	    _log.warn("UUID Error");
	    return false;
	}    
    @WebMethod()
	public boolean sendMacOsxUpdate(@WebParam(name = "uuid") String uuid, @WebParam(name = "filename") String filename) throws UserNotLoggedException, VersionNotCheckedException, IOException
	{
    	if( logged == false ) {
            throw new UserNotLoggedException();
    	}    	
	    ClientController cc = StatusSharedMemory.getInstance().getClientController(uuid);
	    if(cc!=null)
	    {   // Lancement de la commande    	
	    	_log.info("Update {} with {}", uuid, filename);
		    // An `IOException` from `sendUpdate` propagates to the SOAP caller instead of becoming
		    // false.
		    cc.sendUpdate( filename );
		    return true;
	    }
	    _log.warn("UUID Error");
	    return false;
	}      
    
    @WebMethod()
	public boolean sendWhois(@WebParam(name = "uuid") String uuid) throws UserNotLoggedException, VersionNotCheckedException
	{
    	if( logged == false ) {
            throw new UserNotLoggedException();
    	}    	
	    ClientController cc = StatusSharedMemory.getInstance().getClientController(uuid);
	    if(cc!=null)
	    {   // Lancement de la commande    	
	    	// Unlike `sendMacOsxUpdate`, a send failure here becomes false and is not logged.
	    	try {
				cc.sendCommand("whois");
				return true;
			} catch (IOException e) 
			{
				return false;
			}
	    }
	    _log.warn("UUID Error");
	    return false;
	}   
}
