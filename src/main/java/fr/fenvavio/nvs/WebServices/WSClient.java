/*
 * Exposes the status and remote control of connected player clients over SOAP. Read methods check
 * the inherited logged flag, then that the ServerController singleton exists and is alive, and
 * then read StatusSharedMemory. They return its data as hand-built JDOM XML, as Gson JSON or
 * XStream XML chosen by a boolean, or as a copied map. Command methods check only the login, look
 * up a ClientController by uuid in the same shared memory, and return false when none is
 * registered for it.
 */
package fr.fenvavio.nvs.WebServices;

import com.google.gson.Gson;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import fr.fenvavio.common.Xml2Utils;
import fr.pelsator.nds.nsas.WebServices.StatusMapAdapter;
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

import org.jdom2.Document;
import org.jdom2.Element;

@WebService
// indique un WEBSERVICE
@SOAPBinding(style = SOAPBinding.Style.RPC)
// style RPC
public class WSClient extends AbstractWebService {

    // Retourne Status
    @WebMethod
    public int getClientCount() throws UserNotLoggedException, ServerNotRunningException, VersionNotCheckedException {
        // Doit etre authentifie
        if (!logged) {
            throw new UserNotLoggedException();
        }

        // Le server doit tourner
        if (ServerController.getInstance() == null || !ServerController.getInstance().isAlive()) {
            throw new ServerNotRunningException("Server not running");
        }

        // retourne le nombre de clients
        return StatusSharedMemory.getInstance().getNbClients();
    }

    // Retourne Status
    @WebMethod
    public String getXmlClientStatus() throws UserNotLoggedException, ServerNotRunningException,
            VersionNotCheckedException {
        // Doit etre authentifie
        if (!logged) {
            throw new UserNotLoggedException();
        }

        // Le server doit tourner
        if (ServerController.getInstance() == null || !ServerController.getInstance().isAlive()) {
            throw new ServerNotRunningException("Server not running");
        }

        // Creation du root
        final Element root = new Element("clientStatus");
        final Document doc = new Document(root);

        // Affichage etat des clients
        final Map<String, ClientStatusModel> states = StatusSharedMemory.getInstance().getClientsStatus();
        // One client element is added per status entry, in the map's iteration order; an empty map
        // yields an empty clientStatus root.
        for (final ClientStatusModel csm : states.values()) {
            final Element e = new Element("client");
            e.setAttribute("id", csm.getUuid());
            e.setAttribute("name", csm.getName());
            // This line is outside the try block below, so a null type throws and fails the whole
            // call.
            e.setAttribute("type", csm.getType().name());
            e.setAttribute("connected", Boolean.toString(csm.isConnected()));
            // Add Xml info
            try {
                // Infos, when present, are parsed as XML and nested under the client element; a
                // parse failure is logged at debug level and the client is still listed without
                // them.
                if (csm.getInfos() != null && !csm.getInfos().isEmpty()) {
                    e.addContent(Xml2Utils.getRootElement(csm.getInfos()));
                }
            } catch (final Exception e1) {
                _log.debug("Client info problem", e1);
            }
            root.addContent(e);
        }

        // retourne le status en XML
        return Xml2Utils.toString(doc);
    }

    @WebMethod
    public String getClientsWirelessLAN(final boolean JSON) throws UserNotLoggedException, ServerNotRunningException, VersionNotCheckedException {
        // Doit etre authentifie
        if (!logged) {
            throw new UserNotLoggedException();
        }

        // Le server doit tourner
        if (ServerController.getInstance() == null || !ServerController.getInstance().isAlive()) {
            throw new ServerNotRunningException("Server not running");
        }

        // Retourne status wifi en JSON ou XML
        if (JSON) {
            // Gson writes the map returned by getClientsWireless; when JSON is false, the same
            // data goes through XStream, whose XML follows the Java class and field names.
            return new Gson().toJson(StatusSharedMemory.getInstance().getClientsWireless());
        } else {
            // A new XStream with a DomDriver is created on each call.
            final XStream xstream = new XStream(new DomDriver());
            return xstream.toXML(StatusSharedMemory.getInstance().getClientsWireless());
        }
    }

    @WebMethod
    public String getClientsBleDevice(final boolean JSON) throws UserNotLoggedException, ServerNotRunningException, VersionNotCheckedException {
        // Doit etre authentifie
        if (!logged) {
            throw new UserNotLoggedException();
        }

        // Le server doit tourner
        if (ServerController.getInstance() == null || !ServerController.getInstance().isAlive()) {
            throw new ServerNotRunningException("Server not running");
        }

        // Retourne les peripheriques BLE en JSON ou XML
        if (JSON) {
            // Same JSON-or-XML choice as above, applied to the BLE device data.
            return new Gson().toJson(StatusSharedMemory.getInstance().getClientsBleDevice());
        } else {
            final XStream xstream = new XStream(new DomDriver());
            return xstream.toXML(StatusSharedMemory.getInstance().getClientsBleDevice());
        }
    }

    @WebMethod
    public String getClientsStatus(final boolean JSON) throws UserNotLoggedException, ServerNotRunningException, VersionNotCheckedException {
        // Doit etre authentifie
        if (!logged) {
            throw new UserNotLoggedException();
        }

        // Le server doit tourner
        if (ServerController.getInstance() == null || !ServerController.getInstance().isAlive()) {
            throw new ServerNotRunningException("Server not running");
        }

        // Retourne status des clients en JSON ou XML
        if (JSON) {
            // Unlike getXmlClientStatus, this serializes the whole status map, including any infos
            // text, without parsing it.
            return new Gson().toJson(StatusSharedMemory.getInstance().getClientsStatus());
        } else {
            final XStream xstream = new XStream(new DomDriver());
            return xstream.toXML(StatusSharedMemory.getInstance().getClientsStatus());
        }
    }

    @WebMethod
    @XmlJavaTypeAdapter(StatusMapAdapter.Clients.class)
    public HashMap<String, ClientStatusModel> getClientStatus() throws UserNotLoggedException, ServerNotRunningException,
            VersionNotCheckedException {
        // Doit etre authentifie
        if (!logged) {
            throw new UserNotLoggedException();
        }

        // Le server doit tourner
        if (ServerController.getInstance() == null || !ServerController.getInstance().isAlive()) {
            throw new ServerNotRunningException("Server not running");
        }
        // The shared map is copied into a new HashMap taken at call time, because the declared
        // return type carrying the StatusMapAdapter.Clients annotation is HashMap.
        final Map<String, ClientStatusModel> states = StatusSharedMemory.getInstance().getClientsStatus();

        // retourne le status
        return new HashMap<>(states);
    }

    // Demande changement de vue sur un client
    @WebMethod
    public boolean switchDeviceDisplayView(@WebParam(name = "uuid") final String uuid,
                                           @WebParam(name = "view") final int view, @WebParam(name = "display") final int display) throws UserNotLoggedException,
            VersionNotCheckedException {
        // Doit etre authentifie
        if (!logged) {
            throw new UserNotLoggedException();
        }

        // Lance commande
        final ClientController cc = StatusSharedMemory.getInstance().getClientController(uuid);
        if (cc != null) {
            // view and display are passed on unchecked; true only means rcSwitchView returned
            // without throwing.
            cc.rcSwitchView(view, display);
            return true;
        }
        return false;
    }

    // Demande un relogin
    @WebMethod
    public boolean sendLogout(@WebParam(name = "uuid") final String uuid) throws UserNotLoggedException,
            VersionNotCheckedException {
        // Doit etre authentifie
        if (!logged) {
            throw new UserNotLoggedException();
        }

        // Lance commande
        final ClientController cc = StatusSharedMemory.getInstance().getClientController(uuid);
        if (cc != null) {
            _log.warn("Force restart on {}", uuid);
            // Calls forceQuit on the controller, and the log reports it as a forced restart.
            cc.forceQuit();
            return true;
        } else {
            _log.warn("UUID Error");
            return false;
        }
    }

    // Demande un update MacOsx
    @WebMethod
    public boolean sendMacOsxUpdate(@WebParam(name = "uuid") final String uuid, @WebParam(name = "filename") final String filename)
            throws UserNotLoggedException, VersionNotCheckedException, IOException {
        // Doit etre authentifie
        if (!logged) {
            throw new UserNotLoggedException();
        }

        // Lance commande
        final ClientController cc = StatusSharedMemory.getInstance().getClientController(uuid);

        if (cc != null) {
            _log.info("Update {} with {}", uuid, filename);
            // An IOException from sendUpdate is not caught and reaches the SOAP caller, unlike
            // sendWhois, which turns it into false.
            cc.sendUpdate(filename);
            return true;
        } else {
            _log.warn("UUID Error");
            return false;
        }
    }

    // Demande un whois
    @WebMethod
    public boolean sendWhois(@WebParam(name = "uuid") final String uuid) throws UserNotLoggedException,
            VersionNotCheckedException {
        // Doit etre authentifie
        if (!logged) {
            throw new UserNotLoggedException();
        }

        // Lance commande
        final ClientController cc = StatusSharedMemory.getInstance().getClientController(uuid);

        if (cc != null) {
            try {
                // Sends the text command whois; an IOException while sending gives false without
                // logging.
                cc.sendCommand("whois");
                return true;
            } catch (final IOException e) {
                return false;
            }
        } else {
            _log.warn("UUID Error");
            return false;
        }
    }
}
