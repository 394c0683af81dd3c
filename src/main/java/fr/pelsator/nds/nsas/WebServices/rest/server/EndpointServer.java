/*
 * Serves server administration over REST under /server. It returns identity and licence data,
 * imports a licence, reloads services and reports run status and uptime. It also builds an XML
 * summary of the administration database settings, returns device and locale information, and
 * manages files in the configured update folder. State comes from the ServerController and
 * SharedMemory singletons and from static members of ApplicationContextListener. Both the update
 * upload and delete handlers build a File from the client path and pass it through isInsideFolder
 * before touching disk, so nothing outside the update folder is written or deleted.
 */
package fr.pelsator.nds.nsas.WebServices.rest.server;

import fr.fenvavio.common.Device;
import fr.fenvavio.common.FileUtils;
import fr.fenvavio.common.OperatingSystem;
import fr.fenvavio.common.Xml2Utils;
import fr.pelsator.nds.nsas.WebServices.rest.AbstractEndpoint;
import fr.pelsator.nds.nsas.server.ServerController;
import fr.pelsator.nds.nsas.session.ConfigurationModel;
import fr.pelsator.nds.nsas.session.SharedMemory;
import fr.pelsator.nds.nsas.web.context.ApplicationContextListener;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.jdom2.Document;
import org.jdom2.Element;

@Path("/server")
public class EndpointServer extends AbstractEndpoint {
	
	@Path("/getUUID")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public String getUUID() throws Exception {
		return ApplicationContextListener.uuid;
	}

	@Path("/getLicenceToken")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public String getLicenceToken() throws Exception {
		return ServerController.getLicenceToken();
	}

	@Path("/getLicence")
	@GET
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	public byte[] getLicence() {
		try {
			// Any exception on this call chain is caught below, printed and turned into a null
			// response body. That includes an exception from a missing controller or licence.
			return ServerController.getInstance().getLicence().getLicence(ServerController.LICKEY);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	@Path("/reload")
	@GET
	public void reload() throws Exception {
		_log.info("Reload server initiate");
		ApplicationContextListener.reloadServices();
	}
	
	@Path("/getRunningStatus")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public boolean getRunningStatus() throws Exception {
		// Reports false rather than failing when the controller has not been created yet.
		if(ServerController.getInstance()==null) return false;
		return ServerController.getInstance().isAlive();
	}
	
	@Path("/getUptime")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public long getUptime() throws Exception {
		// -1 is the result for a missing or stopped controller, which keeps it distinct from any
		// real uptime value.
		long retour=-1;
		if(ServerController.getInstance()!=null && ServerController.getInstance().isAlive()) {
			retour =ServerController.getInstance().getUptime();
		}
		return retour;
	}
	
	@Path("/importLicence")
	@POST
	@Consumes(MediaType.APPLICATION_OCTET_STREAM)
	public void importLicence(byte[] licence) throws Exception {
		// Writes the raw request body, exactly as received, to the licence file path supplied by
		// ApplicationContextListener.
		FileUtils.writeFile(ApplicationContextListener.getPathLicenceFile(), licence);
		_log.info("New licence imported");		
	}
	
	@Path("/getXmlNasConfiguration")
	@GET
	@Produces({MediaType.APPLICATION_XML})
	public String getXmlNasConfiguration() throws Exception {
		ConfigurationModel cm = SharedMemory.getInstance().getConfiguration();

		StringBuilder sb = new StringBuilder();
		sb.append("<nas>");
		sb.append("<mysql");
		// Address, database, user and password are XML-escaped so that quotes or ampersands cannot
		// break an attribute. The address is written as //host/database; for example, host db1 and
		// database nas give address="//db1/nas". The port is appended without escaping.
		sb.append(" address=\"//"+Xml2Utils.escapeXml(cm.getAdministrationSqlAddress())+"/"+Xml2Utils.escapeXml(cm.getAdministrationSqlDatabase())+"\"");
		sb.append(" user=\""+Xml2Utils.escapeXml(cm.getAdministrationSqlUser())+"\"");
		sb.append(" password=\""+Xml2Utils.escapeXml(cm.getAdministrationSqlPass())+"\"");
		sb.append(" port=\""+cm.getAdministrationSqlPort()+"\"");
		sb.append(" />");
		sb.append("</nas>");

		return sb.toString();
	}

	@Path("/getXmlDeviceInfo")
	@GET
	@Produces({MediaType.APPLICATION_XML})
	public String getXmlDeviceInfo() throws Exception {
		return Xml2Utils.toString(new Document(Device.getAllDeviceInfo("System")));
	}
	
	@Path("/getlocale")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Locale getlocale() throws Exception {
		return Locale.getDefault();
	}
	
	@Path("/getXmlUpdateList")
	@GET
	@Produces({MediaType.APPLICATION_XML})
	public String getXmlUpdateList() throws Exception {
		List<String> filesToIgnore = new ArrayList<String>();
		filesToIgnore.add("Thumbs.db");
		// Lists the update folder under a root element named updates and skips any Thumbs.db
		// entries.
		Element list = OperatingSystem.getDirectoryFilesList("updates", SharedMemory.getInstance().getConfiguration().getUpdatePath(), filesToIgnore);
		Document doc= new Document(list);		
		return Xml2Utils.toString(doc);
	}	
	
	@Path("/deleteUpdate/{path}")
	@DELETE
	public void deleteUpdate(@PathParam("path") String updatePath) throws Exception {
		// Backslashes become the platform separator so that Windows-style client paths work. For
		// example, sub\a.zip becomes sub/a.zip on Linux.
		String path = updatePath.replace("\\", File.separator);
		File file = new File(path);
		// An absolute path is kept as given, while a relative one is resolved against the update
		// folder. In both cases the containment check below decides whether the file may be
		// deleted.
		if(!file.isAbsolute()) {
			file = new File(SharedMemory.getInstance().getConfiguration().getUpdatePath() + File.separator + path);
		}
		// A path outside the update folder is ignored without an error. The boolean result of
		// delete() is not reported either.
		if(!isInsideFolder(SharedMemory.getInstance().getConfiguration().getUpdatePath(), file)) {
			return;
		}
		file.delete();
	}	
	
	@Path("/importUpdate/{path}")
	@POST
	public void importUpdate(@PathParam("path") String updatePath, byte[] update) throws Exception {
		
		String path = updatePath.replace("\\", File.separator);
		// target file inside the configured update folder
		File file = new File(SharedMemory.getInstance().getConfiguration().getUpdatePath() + File.separator + path);
		
		// Unlike deleteUpdate, the path is always appended to the update folder. A path that
		// leaves the folder raises an exception here instead of returning quietly.
		if(!isInsideFolder(SharedMemory.getInstance().getConfiguration().getUpdatePath(), file)) {
			throw new Exception("Unable to write file");
		}
		if(file.exists() && !file.canWrite()) {
			throw new Exception("Unable to write file");
		}
		// Creates any missing subfolders so that nested paths such as v2/app.zip can be written.
		file.getParentFile().mkdirs();
		
        // Closing the buffered stream flushes it. The finally block still closes the underlying
        // file stream if the write throws.
        FileOutputStream fos = new FileOutputStream(file);
        try {
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            bos.write(update, 0, update.length);
            bos.close();
        } finally {
            fos.close();
        }
	}
	
	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved before the test.
	 * Example: base /data/upd with file /data/upd/../etc/x canonicalizes to /data/upd and
	 * /data/etc/x, which fails the prefix test. Ending the prefix with the separator also rejects
	 * a sibling such as /data/updates/x, which shares the text /data/upd but not /data/upd/. The
	 * folder itself matches through the equals test.
	 */
	private static boolean isInsideFolder(String base, File file) throws IOException {
		String basePath = new File(base + File.separator).getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.equals(basePath) || filePath.startsWith(prefix);
	}
	
}
