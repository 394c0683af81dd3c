/*
 * Handles the view subsystem under /view. It serves an XML status report of the known views and
 * per-view reload and restart. It also lists, downloads, uploads and deletes image and sound files
 * kept in folders named by the shared configuration. Each file handler takes a client path from a
 * request header, turns backslashes into the platform separator and appends the result to the
 * relevant configured folder. It then passes the file through isInsideFolder before reading,
 * writing or deleting. View data comes from the ViewSharedMemory singleton, and folder paths come
 * from SharedMemory's configuration. Uploading an image also refreshes the image cache, and
 * deleting one also removes the same relative path under the image cache folder.
 */
package fr.pelsator.nds.nsas.WebServices.rest.server;

import fr.fenvavio.common.OperatingSystem;
import fr.fenvavio.common.Xml2Utils;
import fr.pelsator.nds.nsas.WebServices.rest.AbstractEndpoint;
import fr.pelsator.nds.nsas.server.ServerController;
import fr.pelsator.nds.nsas.session.SharedMemory;
import fr.pelsator.nds.nsas.web.context.ApplicationContextListener;
import fr.pelsator.nds.nvs.Controllers.ViewController;
import fr.pelsator.nds.nvs.Data.SharedMemories.ViewSharedMemory;
import fr.pelsator.nds.nvs.Exception.FileNotExistException;
import fr.pelsator.nds.nvs.Exception.ServerNotRunningException;
import fr.pelsator.nds.nvs.Exception.UserNotLoggedException;
import fr.pelsator.nds.nvs.Exception.VersionNotCheckedException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.jdom2.Document;
import org.jdom2.Element;

@Path("/view")
public class EndpointView extends AbstractEndpoint {

	
	@Path("/getXmlViewStatus")
	@GET
	public String getXmlViewStatus() throws UserNotLoggedException, ServerNotRunningException, VersionNotCheckedException {
		// Check server is alive to work
		if(ServerController.getInstance()==null || !ServerController.getInstance().isAlive()) {
			throw new ServerNotRunningException("Server not running");
		}
			
		// Builds one view element per controller in the shared map, for example <view name="Hall"
		// id="3" time="1200" running="true"/>. An empty map yields a viewStatus root with no
		// children.
		Element root = new Element("viewStatus");
		Document doc = new Document(root);
		
		// Views are listed in the order the returned map yields its values.
		Map<Integer, ViewController> states = ViewSharedMemory.getInstance().getViews();
		for(ViewController cc:states.values()) {
			Element e = new Element("view");
			e.setAttribute("name", cc.getName());
			e.setAttribute("id", Integer.toString(cc.getConfigurationId()));
			e.setAttribute("time", Long.toString(cc.getProcessDuration()));
			e.setAttribute("running", Boolean.toString(cc.isAlive()));
			root.addContent(e);
		}
					
		return Xml2Utils.toString(doc);
	}

	@Path("/getXmlImageList")
	@GET
	public String getXmlImageList() throws FileNotFoundException, UserNotLoggedException, VersionNotCheckedException {
		List<String> filesToIgnore = new ArrayList<String>();
		filesToIgnore.add("Thumbs.db");
		// Lists the image folder under a root element named images and skips any Thumbs.db
		// entries.
		Element list = OperatingSystem.getDirectoryFilesList("images", SharedMemory.getInstance().getConfiguration().getImagePath(), filesToIgnore);
		Document doc= new Document(list);		
		return Xml2Utils.toString(doc);
	}
	
	@Path("/getImage")
	@GET
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	public byte[] getImage(@HeaderParam("imagePath") String imagePath) throws IOException, UserNotLoggedException, FileNotExistException, VersionNotCheckedException {
		
		// The imagePath header is relative to the image folder; for example, logos\a.png becomes
		// logos/a.png on Linux. A missing header makes this replace call throw before any file
		// work.
		String path = imagePath.replace("\\", File.separator);
		
		// load image from configuration folder
		File file = new File(SharedMemory.getInstance().getConfiguration().getImagePath() + File.separator + path);
		// The containment test runs before the existence test. A path that leaves the image folder
		// therefore gets the same FileNotExistException as a file that is absent.
		if (!isInsideFolder(SharedMemory.getInstance().getConfiguration().getImagePath(), file)) {
			throw new FileNotExistException();
		}
		if (file != null && file.exists()) {
			// open file
			byte[] mybytearray = new byte[(int) file.length()];
			// The buffer is sized from the file length before the stream is opened. The finally
			// block closes the file stream even when the read throws.
			FileInputStream fis = new FileInputStream(file);
			try {
			BufferedInputStream bis = new BufferedInputStream(fis);
			bis.read(mybytearray, 0, mybytearray.length);
			bis.close();
			} finally {
				fis.close();
			}
			return mybytearray;
		}

			// Reached when the resolved file does not exist.
			throw new FileNotExistException();
	}
	
	
	@Path("/importImage")
	@POST
	@Consumes(MediaType.APPLICATION_OCTET_STREAM)
	public void importImage(@HeaderParam("imagePath") String imagePath, byte[] image) throws Exception {
		
		String path = imagePath.replace("\\", File.separator);
		// target file inside the configured image folder
		File file = new File(SharedMemory.getInstance().getConfiguration().getImagePath() + File.separator + path);
		
		// Rejects any path whose canonical form leaves the image folder. An existing file that
		// cannot be written is rejected the same way.
		if(!isInsideFolder(SharedMemory.getInstance().getConfiguration().getImagePath(), file)) {
			throw new Exception("Unable to write file");
		}
		if(file.exists() && !file.canWrite()) {
			throw new Exception("Unable to write file");
		}
		// Creates any missing subfolders so that nested image paths can be written.
		file.getParentFile().mkdirs();
		
        FileOutputStream fos = new FileOutputStream(file);
        try {
        BufferedOutputStream bos = new BufferedOutputStream(fos);
        bos.write(image, 0, image.length);
        bos.close();		
        } finally {
            fos.close();
        }
        
        // Refreshes the image cache after the file is closed. importSound has no matching step.
        ApplicationContextListener.updateImageCache();
	}
	
	@Path("/deleteImage")
	@DELETE
	public void deleteImage(@HeaderParam("path") String imagePath) throws Exception {
		// Here the header is named path, not imagePath as in getImage and importImage.
		String path = SharedMemory.getInstance().getConfiguration().getImagePath() + File.separator + imagePath.replace("\\", File.separator);
		System.out.println("Delete image " +path);
		File file = new File(path);
		// A path outside the folder is skipped without an error. The boolean result of delete() is
		// ignored, so a missing file is not reported either.
		if(isInsideFolder(SharedMemory.getInstance().getConfiguration().getImagePath(), file)) {
			file.delete();
		}

		// The same relative path is also removed from the image cache folder, under its own
		// containment check.
		String cachePath = SharedMemory.getInstance().getConfiguration().getImageCachePath() + File.separator + imagePath.replace("\\", File.separator);
		System.out.println("Delete image " +cachePath);
		File cacheFile = new File(cachePath);
		if(isInsideFolder(SharedMemory.getInstance().getConfiguration().getImageCachePath(), cacheFile)) {
			cacheFile.delete();
		}
	}
	

	@Path("/getXmlSoundList")
	@GET
	public String getXmlSoundList() throws FileNotFoundException, UserNotLoggedException, VersionNotCheckedException {
		List<String> filesToIgnore = new ArrayList<String>();
		filesToIgnore.add("Thumbs.db");
		// The configuration's SOUNDPROBLEM and SOUNDRECOVERY file names are left out of the
		// listing, along with Thumbs.db.
		filesToIgnore.add(SharedMemory.getInstance().getConfiguration().SOUNDPROBLEM);
		filesToIgnore.add(SharedMemory.getInstance().getConfiguration().SOUNDRECOVERY);
		Element list = OperatingSystem.getDirectoryFilesList("sounds", SharedMemory.getInstance().getConfiguration().getSoundPath(), filesToIgnore);
		Document doc= new Document(list);		
		return Xml2Utils.toString(doc);
	}
	
	@Path("/getSounds")
	@GET
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	public byte[] getSounds(@HeaderParam("soundPath") String soundPath) throws IOException, UserNotLoggedException, FileNotExistException, VersionNotCheckedException {
		
		String path = soundPath.replace("\\", File.separator);
		
		// load sound from configuration folder
		File file = new File(SharedMemory.getInstance().getConfiguration().getSoundPath() + File.separator + path);
		// As in getImage, an escaping path and a missing file both raise FileNotExistException.
		if (!isInsideFolder(SharedMemory.getInstance().getConfiguration().getSoundPath(), file)) {
			throw new FileNotExistException();
		}
		if (file != null && file.exists()) {
			// open file
			byte[] mybytearray = new byte[(int) file.length()];
			FileInputStream fis = new FileInputStream(file);
			try {
			BufferedInputStream bis = new BufferedInputStream(fis);
			bis.read(mybytearray, 0, mybytearray.length);
			bis.close();
			} finally {
				fis.close();
			}
			return mybytearray;
		}

			throw new FileNotExistException();
	}	
	
	@Path("/importSound")
	@POST
	@Consumes(MediaType.APPLICATION_OCTET_STREAM)
	public void importSound(@HeaderParam("soundPath") String soundPath, byte[] sound) throws Exception {
		
		String path = soundPath.replace("\\", File.separator);
		// target file inside the configured sound folder
		File file = new File(SharedMemory.getInstance().getConfiguration().getSoundPath() + File.separator + path);
		
		// Rejects any path that leaves the sound folder, or an existing file that cannot be
		// written, before any directory or file is created.
		if(!isInsideFolder(SharedMemory.getInstance().getConfiguration().getSoundPath(), file)) {
			throw new Exception("Unable to write file");
		}
		if(file.exists() && !file.canWrite()) {
			throw new Exception("Unable to write file");
		}
		// Creates any missing subfolders so that nested sound paths can be written.
		file.getParentFile().mkdirs();
		
        FileOutputStream fos = new FileOutputStream(file);
        try {
        BufferedOutputStream bos = new BufferedOutputStream(fos);
        bos.write(sound, 0, sound.length);
        bos.close();		
        } finally {
            fos.close();
        }
	}		
	
	@Path("/deleteSound")
	@DELETE
	public void deleteSound(@HeaderParam("soundPath") String soundPath) throws Exception {
		String path = soundPath.replace("\\", File.separator);
		File file = new File(SharedMemory.getInstance().getConfiguration().getSoundPath() + File.separator + path);
		// A path outside the sound folder is ignored without an error, and the result of delete()
		// is not reported.
		if(!isInsideFolder(SharedMemory.getInstance().getConfiguration().getSoundPath(), file)) {
			return;
		}
		file.delete();
	}
	
	/**
	 * Compares canonical paths after ".." segments and links are resolved. With base /srv/sounds,
	 * the header ..\img\a.png becomes ../img/a.png and canonicalizes to /srv/img/a.png. That path
	 * does not start with /srv/sounds/ and is refused. The trailing separator in the prefix also
	 * rejects a sibling folder such as /srv/sounds2.
	 */
	private static boolean isInsideFolder(String base, File file) throws IOException {
		String basePath = new File(base + File.separator).getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.equals(basePath) || filePath.startsWith(prefix);
	}
	
	@Path("/reloadView/{id}")
	@GET
	public boolean reloadView(@PathParam("id") int id) throws UserNotLoggedException, VersionNotCheckedException  {
		try {
			// An interrupt while reloading is logged and answered with false. Otherwise the reply
			// is whatever reloadConfiguration returns for this id.
			return ViewSharedMemory.getInstance().reloadConfiguration(id);
		} catch (InterruptedException e) {
			_log.error("Reload View", e);
			return false;
		}
	}
	
	@Path("/restartView/{id}")
	@GET
	public boolean restartView(@PathParam("id") int id) throws UserNotLoggedException, VersionNotCheckedException  {
		try {
			// An interrupt while restarting is logged under the same "Reload View" label and
			// answered with false.
			return ViewSharedMemory.getInstance().restartConfiguration(id);
		} catch (InterruptedException e) {
			_log.error("Reload View", e);
			return false;
		}
	}
}
