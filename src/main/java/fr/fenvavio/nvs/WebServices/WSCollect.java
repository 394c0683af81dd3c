/*
 * Serves collector status and the monitoring XML over SOAP. Every web method checks the inherited
 * logged flag and that the ServerController singleton exists and is alive. It then reads
 * StatusSharedMemory for collectors or MonitoringSharedMemory for monitoring. Monitoring comes
 * back as XML text, as a zip archive holding that text in one entry, or as bytes from
 * ZipUtils.deflate. The zipped variants call the text methods, so the guard runs twice per call,
 * and the deprecated Architecture methods return the same monitoring data.
 */
package fr.fenvavio.nvs.WebServices;

import fr.fenvavio.common.Xml2Utils;
import fr.fenvavio.common.ZipUtils;
import fr.pelsator.nds.nsas.WebServices.StatusMapAdapter;
import fr.pelsator.nds.lib.player.models.StatusModels.CollectorStatusModel;
import fr.pelsator.nds.nsas.server.ServerController;
import fr.pelsator.nds.nvs.Data.SharedMemories.MonitoringSharedMemory;
import fr.pelsator.nds.nvs.Data.SharedMemories.StatusSharedMemory;
import fr.pelsator.nds.nvs.Exception.ServerNotRunningException;
import fr.pelsator.nds.nvs.Exception.UserNotLoggedException;
import fr.pelsator.nds.nvs.Exception.VersionNotCheckedException;

import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jdom2.Document;
import org.jdom2.Element;

@WebService
// indique un WEBSERVICE
@SOAPBinding(style = SOAPBinding.Style.RPC)
// style RPC
public class WSCollect extends AbstractWebService {

    // Retourne Status
    @WebMethod
    public String getXmlCollectorStatus() throws UserNotLoggedException, ServerNotRunningException,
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
        final Element root = new Element("collectorStatus");
        final Document doc = new Document(root);

        // Affichage etat des collecteurs
        final Map<String, CollectorStatusModel> states = StatusSharedMemory.getInstance().getCollectorsStatus();
        // One collector element is added per entry, with id, name, type and connected attributes;
        // unlike the client status, no nested infos are added, and an empty map gives an empty
        // root.
        for (final CollectorStatusModel csm : states.values()) {
            final Element e = new Element("collector");
            e.setAttribute("id", csm.getUuid());
            e.setAttribute("name", csm.getName());
            e.setAttribute("type", csm.getType().name());
            e.setAttribute("connected", Boolean.toString(csm.isConnected()));
            root.addContent(e);
        }

        // retourne le status en XML
        return Xml2Utils.toString(doc);
    }

    // Retourne Status
    @WebMethod
    @XmlJavaTypeAdapter(StatusMapAdapter.Collectors.class)
    public HashMap<String, CollectorStatusModel> getCollectorStatus() throws UserNotLoggedException,
            ServerNotRunningException, VersionNotCheckedException {
        // Doit etre authentifie
        if (!logged) {
            throw new UserNotLoggedException();
        }

        // Le server doit tourner
        if (ServerController.getInstance() == null || !ServerController.getInstance().isAlive()) {
            throw new ServerNotRunningException("Server not running");
        }

        // The map is copied into a new HashMap at call time, since the return type that
        // StatusMapAdapter.Collectors is attached to is HashMap.
        final Map<String, CollectorStatusModel> states = StatusSharedMemory.getInstance().getCollectorsStatus();

        // retourne le status
        return new HashMap<>(states);
    }

    @WebMethod
    public String getXmlMonitoring() throws UserNotLoggedException, ServerNotRunningException,
            VersionNotCheckedException {
        // Doit etre autorise
        if (!logged) {
            throw new UserNotLoggedException();
        }

        // Le server doit tourner
        if (ServerController.getInstance() == null || !ServerController.getInstance().isAlive()) {
            throw new ServerNotRunningException("Server not running");
        }

        // retourne monitoring xml
        return Xml2Utils.toString(MonitoringSharedMemory.getInstance().getXmlMonitoring());

    }

    // Retourne l'XML d'etat du monitoring sous forme zipee
    @WebMethod
    public byte[] getZippedXMLMonitoring() throws IOException, UserNotLoggedException, VersionNotCheckedException,
            ServerNotRunningException {
        // Doit etre autorise
        if (!logged) {
            throw new UserNotLoggedException();
        }

        // Le server doit tourner
        if (ServerController.getInstance() == null || !ServerController.getInstance().isAlive()) {
            // After this check, the zip call below invokes getXmlMonitoring, which repeats both
            // checks before building the text.
            throw new ServerNotRunningException("Server not running");
        }

        // zip monitoring xml
        return zip(getXmlMonitoring());
    }

    @WebMethod
    public byte[] getCompressedXmlMonitoring() throws UserNotLoggedException, ServerNotRunningException, UnsupportedEncodingException, VersionNotCheckedException {
        // Doit etre autorise
        if (!logged) {
            throw new UserNotLoggedException();
        }

        // Le server doit tourner
        if (ServerController.getInstance() == null || !ServerController.getInstance().isAlive()) {
            throw new ServerNotRunningException("Server not running");
        }
        // The document is serialized once to text, then encoded as UTF-8 so ZipUtils.deflate
        // receives bytes.
        final String value = Xml2Utils.toString(MonitoringSharedMemory.getInstance().getXmlMonitoring());

        // This goes through ZipUtils.deflate rather than the private zip helper used by
        // getZippedXMLMonitoring.
        return ZipUtils.deflate(value.getBytes("UTF-8"));
    }

    /**
     * Returns the same text as getXmlMonitoring, read from MonitoringSharedMemory.
     */
    @Deprecated
    // Retourne l'XML d'etat du monitoring
    @WebMethod
    public String getXmlArchitecture() throws UserNotLoggedException, ServerNotRunningException,
            VersionNotCheckedException {
        // Doit etre autorise
        if (!logged) {
            throw new UserNotLoggedException();
        }

        // Le server doit tourner
        if (ServerController.getInstance() == null || !ServerController.getInstance().isAlive()) {
            throw new ServerNotRunningException("Server not running");
        }

        // retourne monitoring xml
        return Xml2Utils.toString(MonitoringSharedMemory.getInstance().getXmlMonitoring());

    }

    /**
     * Returns the same archive as getZippedXMLMonitoring, built through getXmlArchitecture.
     */
    @Deprecated
    // Retourne l'XML d'etat du monitoring sous forme zipee
    @WebMethod
    public byte[] getZippedXMLArchitecture() throws IOException, UserNotLoggedException, VersionNotCheckedException,
            ServerNotRunningException {
        // Doit etre autorise
        if (!logged) {
            throw new UserNotLoggedException();
        }

        // Le server doit tourner
        if (ServerController.getInstance() == null || !ServerController.getInstance().isAlive()) {
            throw new ServerNotRunningException("Server not running");
        }

        // zip monitoring xml
        return zip(getXmlArchitecture());

    }

    // Zip un String
    private byte[] zip(final String text) throws IOException {
        // zip monitoring xml
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The BufferedOutputStream sits between the zip stream and the byte array, so data reaches
        // baos only when close flushes it.
        final ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(baos));
        // The archive holds a single entry named content, and a reader must open that entry to get
        // the XML.
        final ZipEntry zipentry = new ZipEntry("content");
        // The text is stored as UTF-8 bytes; an empty string still gives a valid archive with an
        // empty entry.
        final byte[] data = text.getBytes("UTF-8");

        out.putNextEntry(zipentry);
        out.write(data);
        out.closeEntry();
        // close writes the zip central directory and flushes the buffer, so reading baos before
        // this would return an incomplete archive.
        out.close();

        // Closing a ByteArrayOutputStream has no effect, so toByteArray still works afterwards.
        baos.close();
        return baos.toByteArray();
    }
}
