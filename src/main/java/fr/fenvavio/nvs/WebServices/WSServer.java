/*
 * Gives logged-in SOAP clients server administration functions. These are identity and licence
 * retrieval, licence import, service reload, running status and uptime, configuration and device
 * information as XML, and listing, upload and deletion of files under the configured update
 * folder. Every web method checks the inherited logged flag before doing any work. Values come
 * from process-wide singletons and statics (ServerController, SharedMemory,
 * ApplicationContextListener, StatusSharedMemory), so the class keeps no state of its own beyond
 * its logger. Client-supplied update paths go through requireInside before any file is touched.
 */
package fr.fenvavio.nvs.WebServices;

import fr.fenvavio.common.Device;
import fr.fenvavio.common.FileUtils;
import fr.fenvavio.common.OperatingSystem;
import fr.fenvavio.common.Xml2Utils;
import fr.pelsator.nds.nsas.server.ServerController;
import fr.pelsator.nds.nsas.session.ConfigurationModel;
import fr.pelsator.nds.nsas.session.SharedMemory;
import fr.pelsator.nds.nsas.web.context.ApplicationContextListener;
import fr.pelsator.nds.nvs.Data.SharedMemories.StatusSharedMemory;
import fr.pelsator.nds.nvs.Exception.ServerNotRunningException;
import fr.pelsator.nds.nvs.Exception.UserNotLoggedException;
import fr.pelsator.nds.nvs.Exception.VersionNotCheckedException;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebService
@SOAPBinding(style = SOAPBinding.Style.RPC)
public class WSServer extends AbstractWebService {
	private static final Logger	_log = LoggerFactory.getLogger(WSServer.class);

	@WebMethod
	public String getUUID() throws UserNotLoggedException, ServerNotRunningException, VersionNotCheckedException {
		if (!this.logged) {
			throw new UserNotLoggedException();
		}
		// The UUID is a static field of ApplicationContextListener, so this works without a live
		// ServerController.
		return ApplicationContextListener.uuid;
	}
	@WebMethod
	public String getLicenceToken() throws UserNotLoggedException, ServerNotRunningException, VersionNotCheckedException {
		if (!this.logged) {
			throw new UserNotLoggedException();
		}
		// This is a static call on ServerController, so it needs no controller instance.
		return ServerController.getLicenceToken();
	}
	@WebMethod
	public byte[] getLicence() throws UserNotLoggedException, ServerNotRunningException, VersionNotCheckedException {
		if (!this.logged) {
			throw new UserNotLoggedException();
		}
		try {
            // Any exception is caught, printed and followed by a null return, including the
            // NullPointerException raised when no controller instance exists. Clients must
            // therefore treat null as failure.
            return ServerController.getInstance().getLicence().getLicence(ServerController.LICKEY);
		} catch (Exception e) {
            e.printStackTrace();
        }
		return null;
	}

	@WebMethod
	public void reload() throws Exception {
		if (!this.logged) {
			throw new UserNotLoggedException();
		}
		// user is inherited from the base class and records in the log who triggered the reload.
		_log.info("Reload server initiate by {}", user);
		ApplicationContextListener.reloadServices();
	}

	@WebMethod
	public boolean getRunningStatus() throws Exception {
		if (!this.logged) {
			throw new UserNotLoggedException();
		}
		// Returns false rather than throwing when no controller exists, so clients can poll this
		// before the server has started.
		if (ServerController.getInstance()!=null) {
			return ServerController.getInstance().isAlive();
		}
		return false;
	}

	@WebMethod
	public long getUptime() throws Exception {
		// The value stays -1 when the controller is absent or not alive, where other methods here
		// throw ServerNotRunningException instead.
		long retour = -1;
		if (!this.logged) {
			throw new UserNotLoggedException();
		}
		if (ServerController.getInstance()!=null && ServerController.getInstance().isAlive())  {
			retour = ServerController.getInstance().getUptime();
		}
		return retour;
	}

	@WebMethod
	public void importLicence(@WebParam(name="licence") byte[] licence) throws UserNotLoggedException, IOException, ServerNotRunningException, VersionNotCheckedException {
		if (!this.logged) {
			throw new UserNotLoggedException();
		}
		// The bytes are written to the licence file path as received; nothing here validates them
		// or reloads the licence.
		FileUtils.writeFile(ApplicationContextListener.getPathLicenceFile(), licence);
		_log.info("New licence imported by {}", user);
	}

	@WebMethod
	public String getXmlNasConfiguration() throws Exception {
		if (!this.logged) {
			throw new UserNotLoggedException();
		}
		// The XML is built by hand. String values go through Xml2Utils.escapeXml, so quotes or
		// ampersands in configuration values cannot break the attributes, while the numeric port
		// is appended unescaped.
		final ConfigurationModel cm = SharedMemory.getInstance().getConfiguration();
		final StringBuilder sb = new StringBuilder();
		sb.append("<nas>");
		sb.append("<mysql");
		// Host and database are joined as //host/database; for example, host db and database nas
		// give address="//db/nas".
		sb.append(" address=\"//"+Xml2Utils.escapeXml(cm.getAdministrationSqlAddress())+"/"+Xml2Utils.escapeXml(cm.getAdministrationSqlDatabase())+"\"");
		sb.append(" user=\""+Xml2Utils.escapeXml(cm.getAdministrationSqlUser())+"\"");
		sb.append(" password=\""+Xml2Utils.escapeXml(cm.getAdministrationSqlPass())+"\"");
		sb.append(" port=\""+cm.getAdministrationSqlPort()+"\"");
		sb.append(" />");
		sb.append("</nas>");
		return sb.toString();
	}

	@WebMethod
	public String getXmlDeviceInfo() throws Exception {
		if (!this.logged) {
			throw new UserNotLoggedException();
		}
		// The element returned by Device.getAllDeviceInfo("System") becomes the document root, and
		// the document is then serialized to a string.
		return Xml2Utils.toString(new Document(Device.getAllDeviceInfo("System")));
	}

	@WebMethod
	public StatusSharedMemory getClientStatus() throws UserNotLoggedException, ServerNotRunningException, VersionNotCheckedException {
		if (!this.logged) {
			throw new UserNotLoggedException();
		}
		if (ServerController.getInstance()!=null && ServerController.getInstance().isAlive())  {
			// Returns the shared status singleton itself, not a copy, so the reply reflects its
			// state at the moment of serialization.
			return StatusSharedMemory.getInstance();
		}else{
			throw new ServerNotRunningException("Server not running");
		}
	}

	@WebMethod
	public String getXmlUpdateList() throws FileNotFoundException, UserNotLoggedException, VersionNotCheckedException {
		if (!this.logged) {
			throw new UserNotLoggedException();
		}
		// Thumbs.db is left out of the listing, and the root element of the result is named
		// updates.
		final List<String> filesToIgnore = new ArrayList<String>();
		filesToIgnore.add("Thumbs.db");
		final Element list = OperatingSystem.getDirectoryFilesList("updates", SharedMemory.getInstance().getConfiguration().getUpdatePath(), filesToIgnore);
		final Document doc = new Document(list);
		return Xml2Utils.toString(doc);
	}
	
	@WebMethod
	public void deleteUpdate(@WebParam(name="updatePath") String updatePath) throws Exception {
		if (!this.logged) {
			throw new UserNotLoggedException();
		}
		// Backslashes become the local separator, so a client path such as sub\a.zip turns into
		// sub/a.zip on Unix before it is joined to the update folder.
		final String path = updatePath.replace("\\", File.separator);
		// The file is deleted only if requireInside accepts its resolved location; otherwise an
		// IOException propagates to the caller.
		final File file = requireInside(SharedMemory.getInstance().getConfiguration().getUpdatePath(), new File(SharedMemory.getInstance().getConfiguration().getUpdatePath()+File.separator+path));
		file.delete();
	}

	@WebMethod
	public void importUpdate(@WebParam(name="imagePath") String updatePath, @WebParam(name="update") byte[] update) throws Exception {
		if (!this.logged) {
			throw new UserNotLoggedException();
		}
		final String path = updatePath.replace("\\", File.separator);
		final String basePath = SharedMemory.getInstance().getConfiguration().getUpdatePath();
		File file = requireInside(basePath, new File(basePath+File.separator+path));
		// An existing read-only file is refused. Any other target, new or existing, is created or
		// overwritten in full.
		if (file.exists() && !file.canWrite()) {
			throw new Exception("Unable to write file");	// Read only file
		}
		// mkdirs creates intermediate folders named in the client path, such as v2/pkg for
		// v2/pkg/file.bin, before the stream opens the file.
		file.getParentFile().mkdirs();
		final FileOutputStream fos = new FileOutputStream(file);
		final BufferedOutputStream bos = new BufferedOutputStream(fos);
		try {
			bos.write(update, 0, update.length);
		} finally {
			bos.close();
		}
	}

	/**
	 * Accepts a file only if its canonical path lies under the canonical base folder, and returns
	 * the file unchanged, not canonicalized. Path.startsWith compares whole name elements. With
	 * base /srv/up, sub/a passes, ../x (which resolves to /srv/x) fails, and /srv/upx/a fails as
	 * well. Canonicalization resolves symbolic links and can itself throw IOException.
	 */
	private static File requireInside(String basePath, File file) throws IOException {
		final File baseDir = new File(basePath).getCanonicalFile();
		if (!file.getCanonicalFile().toPath().startsWith(baseDir.toPath())) {
			throw new IOException("Path outside of base folder: " + file.getPath());
		}
		return file;
	}
}
