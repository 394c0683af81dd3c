/*
 * Serves remote collectors with the collector status kept in `StatusSharedMemory` and the
 * monitoring document kept in `MonitoringSharedMemory`. Each public method first requires a login,
 * then a live `ServerController`, and only then reads shared memory. Monitoring XML is returned as
 * text, as a zip archive with one entry built by the private `zip` helper, or as UTF-8 bytes
 * passed through `ZipUtils.deflate`. The deprecated architecture methods return the same
 * monitoring document under older names.
 */
package fr.pelsator.nds.nsas.WebServices;

import fr.fenvavio.common.Xml2Utils;
import fr.fenvavio.common.ZipUtils;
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

/**
 * WSCollect
 * <p>
 * WebServices accessible pour les collecteurs distants
 * 
 * @see AbstractWebService
 */
@WebService
@SOAPBinding(style = SOAPBinding.Style.RPC)
public class WSCollect extends AbstractWebService
{
	//-------------------------------------------------------------------------------------------
	//Members
	//-------------------------------------------------------------------------------------------	

	//-------------------------------------------------------------------------------------------
	//Public Methods
	//-------------------------------------------------------------------------------------------
	//Status
	//-------------------------------------------------------------------------------------------
    @WebMethod
    public String getXmlCollectorStatus() throws UserNotLoggedException, ServerNotRunningException, VersionNotCheckedException {
     	if( logged == false ) {
            throw new UserNotLoggedException();
    	}
    	if( ServerController.getInstance() == null || !ServerController.getInstance().isAlive() ) {
            throw new ServerNotRunningException("Server not running");
    	}   	  
    	
    	// Output shape: a `collectorStatus` root with one `collector` element per entry, carrying
    	// `id`, `name`, `type` and `connected`. Unlike the client status XML, no infos child is
    	// added.
    	Element root = new Element("collectorStatus");
    	Document doc = new Document(root);
 		
    	Map<String, CollectorStatusModel> states = StatusSharedMemory.getInstance().getCollectorsStatus();
    	
        for (CollectorStatusModel csm : states.values()) {
			Element e = new Element("collector");
			e.setAttribute("id", csm.getUuid() );
			e.setAttribute("name", csm.getName() );
			e.setAttribute("type", csm.getType().name() );
			e.setAttribute("connected", Boolean.toString( csm.isConnected()) );
			root.addContent(e);
		} 
    	
        return Xml2Utils.toString( doc );
    }

    /**
     * Returns a fresh `HashMap` of the shared entries, marshalled through
     * `StatusMapAdapter.Collectors`. The `CollectorStatusModel` objects inside are the shared
     * ones.
     */
    @WebMethod
    @XmlJavaTypeAdapter(StatusMapAdapter.Collectors.class)
    public HashMap<String,CollectorStatusModel> getCollectorStatus() throws UserNotLoggedException, ServerNotRunningException, VersionNotCheckedException {
     	if( logged == false ) {
            throw new UserNotLoggedException();
     	}    	
    	if( ServerController.getInstance() == null || !ServerController.getInstance().isAlive() ) {
            throw new ServerNotRunningException("Server not running");
    	}
    	
    	Map<String, CollectorStatusModel> states = StatusSharedMemory.getInstance().getCollectorsStatus();
    	
        return new HashMap<>(states);
    }
    
    @WebMethod
    public String getXmlMonitoring() throws UserNotLoggedException, ServerNotRunningException, VersionNotCheckedException {
     	if( logged == false ) {
            throw new UserNotLoggedException();
    	}
    	if( ServerController.getInstance() == null || !ServerController.getInstance().isAlive() ) {
            throw new ServerNotRunningException("Server not running");
    	}   	  
        // Serialises the monitoring document as it stands at call time, so each call reflects
        // whatever `MonitoringSharedMemory` holds then.
        return Xml2Utils.toString( MonitoringSharedMemory.getInstance().getXmlMonitoring() );
    }
    
    @WebMethod
    public byte[] getZippedXMLMonitoring() throws IOException, UserNotLoggedException, VersionNotCheckedException, ServerNotRunningException {
     	if( logged == false ) {
            throw new UserNotLoggedException();
    	}
    	if( ServerController.getInstance() == null || !ServerController.getInstance().isAlive() ) {
            throw new ServerNotRunningException("Server not running");
    	}
        // `getXmlMonitoring` repeats both checks, but the checks above still decide which
        // exception is thrown first. The result is a zip archive whose single entry, `content`,
        // holds the XML as UTF-8.
        return zip(getXmlMonitoring());
    }
        
    @WebMethod
    public byte[] getCompressedXmlMonitoring() throws UserNotLoggedException, ServerNotRunningException, UnsupportedEncodingException, VersionNotCheckedException {
     	if( logged == false ) {
            throw new UserNotLoggedException();
    	}
    	if( ServerController.getInstance() == null || !ServerController.getInstance().isAlive() ) {
            throw new ServerNotRunningException("Server not running");
    	}
    	
    	String value = Xml2Utils.toString( MonitoringSharedMemory.getInstance().getXmlMonitoring() );
  		
        // The XML is encoded as UTF-8 before being passed to `ZipUtils.deflate`, so the receiver
        // must decode the restored bytes as UTF-8. The output format is whatever that helper
        // produces, handled separately from the single-entry archive of `getZippedXMLMonitoring`.
        return ZipUtils.deflate(value.getBytes("UTF-8"));
    }
    
	//-------------------------------------------------------------------------------------------
	//Public Methods Deprecated
	//-------------------------------------------------------------------------------------------
    @Deprecated
    @WebMethod()
    public String getXmlArchitecture() throws UserNotLoggedException, ServerNotRunningException, VersionNotCheckedException {
     	if( logged == false ) {
            throw new UserNotLoggedException();
    	}
    	if( ServerController.getInstance() == null || !ServerController.getInstance().isAlive() ) {
            throw new ServerNotRunningException("Server not running");
    	}  
        // Same output as `getXmlMonitoring`, kept under the older name.
        return Xml2Utils.toString( MonitoringSharedMemory.getInstance().getXmlMonitoring() );
    }

    @Deprecated
    @WebMethod()
    public byte[] getZippedXMLArchitecture() throws IOException, UserNotLoggedException, VersionNotCheckedException, ServerNotRunningException {
     	if( logged == false ) {
            throw new UserNotLoggedException();
    	}
    	if( ServerController.getInstance() == null || !ServerController.getInstance().isAlive() ) {
            throw new ServerNotRunningException("Server not running");
    	}
        // Zips the same monitoring XML as `getZippedXMLMonitoring`, through the same private
        // helper.
        return zip(getXmlArchitecture());
    }

    //-------------------------------------------------------------------------------------------
  	//Private Methods
  	//-------------------------------------------------------------------------------------------
      private byte[] zip(String text) throws IOException 
      {
          // The archive is built entirely in memory. For a text of n UTF-8 bytes the result holds
          // one entry named `content` whose uncompressed size is n.
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(baos));
          ZipEntry zipentry = new ZipEntry("content");
          byte[] data = text.getBytes("UTF-8");
          out.putNextEntry(zipentry);
          out.write(data);
          out.closeEntry();
          // Closing the `ZipOutputStream` finishes the archive and flushes the
          // `BufferedOutputStream` into `baos`. Reading `baos` before this would return a
          // truncated or empty archive.
          out.close();
          // Closing a `ByteArrayOutputStream` has no effect, so `toByteArray` still returns the
          // full content afterwards.
          baos.close();
          return baos.toByteArray();
      }    
}
