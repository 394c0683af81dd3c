/*
 * Reports view controller status and manages the image and sound folders named in the shared
 * configuration. View operations take a configuration id and delegate to the ViewSharedMemory
 * singleton: the status listing, reload, restart and the XStream dump of a configuration. Media
 * operations list, read, write and delete files. Each one maps the client's path into the
 * configured folder and proceeds only when isInsideFolder finds the canonical path under that
 * folder. Every method requires the session's logged flag. Only getXmlViewStatus also requires a
 * live ServerController, and only importImage refreshes a cache after writing.
 */
package fr.pelsator.nds.nsas.WebServices;

import com.thoughtworks.xstream.XStream;

import fr.fenvavio.common.OperatingSystem;
import fr.fenvavio.common.Xml2Utils;
import fr.pelsator.nds.nsas.server.ServerController;
import fr.pelsator.nds.nsas.session.SharedMemory;
import fr.pelsator.nds.nsas.web.context.ApplicationContextListener;
import fr.pelsator.nds.nvs.Controllers.ViewController;
import fr.pelsator.nds.nvs.Data.SharedMemories.ViewSharedMemory;
import fr.pelsator.nds.nvs.Exception.FileNotExistException;
import fr.pelsator.nds.nvs.Exception.ServerNotRunningException;
import fr.pelsator.nds.nvs.Exception.UserNotLoggedException;
import fr.pelsator.nds.nvs.Exception.VersionNotCheckedException;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jdom2.Document;
import org.jdom2.Element;

@WebService
@SOAPBinding(style = SOAPBinding.Style.RPC)
public class WSView extends AbstractWebService {

    @WebMethod
    public String getXmlViewStatus() throws UserNotLoggedException, ServerNotRunningException, VersionNotCheckedException {
        if (!logged)
            throw new UserNotLoggedException();

        if (ServerController.getInstance() == null || !ServerController.getInstance().isAlive())
            throw new ServerNotRunningException("Server not running");

        // Each controller becomes one view element carrying its name, configuration id, process
        // duration and alive flag. An empty map yields a bare viewStatus root.
        Element root = new Element("viewStatus");
        Document doc = new Document(root);

        Map<Integer, ViewController> states = ViewSharedMemory.getInstance().getViews();

        // Elements appear in whatever order the map's values() yields.
        for (ViewController cc : states.values()) {
            Element e = new Element("view");
            e.setAttribute("name", cc.getName());
            e.setAttribute("id", Integer.toString(cc.getConfigurationId()));
            e.setAttribute("time", Long.toString(cc.getProcessDuration()));
            e.setAttribute("running", Boolean.toString(cc.isAlive()));

            root.addContent(e);
        }

        return Xml2Utils.toString(doc);
    }

    @WebMethod
    public String getXmlImageList() throws FileNotFoundException, UserNotLoggedException, VersionNotCheckedException {
        if (!logged)
            throw new UserNotLoggedException();

        List<String> filesToIgnore = new ArrayList<String>();
        // Thumbs.db is the only name left out of the image listing.
        filesToIgnore.add("Thumbs.db");

        Element list = OperatingSystem.getDirectoryFilesList("images", SharedMemory.getInstance()
                .getConfiguration().getImagePath(), filesToIgnore);
        Document doc = new Document(list);

        return Xml2Utils.toString(doc);
    }

    @WebMethod
    public byte[] getImage(@WebParam(name = "imagePath") String imagePath) throws IOException,
            UserNotLoggedException, FileNotExistException, VersionNotCheckedException {
        if (!logged)
            throw new UserNotLoggedException();

        // Backslashes become the platform separator, and the result is always appended to the
        // image folder.
        String path = imagePath.replace("\\", File.separator);
        File file = new File(SharedMemory.getInstance().getConfiguration().getImagePath() + File.separator + path);
        // Existence and containment must both hold. A path that escapes the folder is reported
        // with the same FileNotExistException as a missing file.
        if (file != null && file.exists()
                && isInsideFolder(SharedMemory.getInstance().getConfiguration().getImagePath(), file)) {
            // The buffer is sized from file.length(). readFully either fills it completely or
            // throws EOFException if the file has shrunk since then.
            byte[] mybytearray = new byte[(int) file.length()];
            FileInputStream fis = new FileInputStream(file);
            BufferedInputStream bis = new BufferedInputStream(fis);
            try {
                new DataInputStream(bis).readFully(mybytearray, 0, mybytearray.length);
            } finally {
                // Closing the BufferedInputStream also closes the FileInputStream underneath it.
                bis.close();
            }
            return mybytearray;
        }

        throw new FileNotExistException();
    }

    @WebMethod
    public void importImage(@WebParam(name = "imagePath") String imagePath,
                            @WebParam(name = "image") byte[] image) throws Exception {
        if (!logged)
            throw new UserNotLoggedException();

        String path = imagePath.replace("\\", File.separator);
        File file = new File(SharedMemory.getInstance().getConfiguration().getImagePath() + File.separator + path);
        // Writes follow the same rules as importUpdate: the path must stay inside the image
        // folder, and an existing read-only file is refused.
        if (!isInsideFolder(SharedMemory.getInstance().getConfiguration().getImagePath(), file))
            throw new Exception("Unable to write file");
        if (file.exists() && !file.canWrite())
            throw new Exception("Unable to write file");

        // Missing subfolders are created so nested image paths can be written.
        file.getParentFile().mkdirs();
        FileOutputStream fos = new FileOutputStream(file);
        BufferedOutputStream bos = new BufferedOutputStream(fos);

        try {
            bos.write(image, 0, image.length);
        } finally {
            bos.close();
        }

        // The image cache is refreshed only after the stream has closed without error; if the
        // write throws, this line is skipped.
        ApplicationContextListener.updateImageCache();
    }

    @WebMethod
    public void deleteImage(@WebParam(name = "imagePath") String imagePath) throws Exception {
        if (!logged)
            throw new UserNotLoggedException();
        // An absolute input is simply appended to the image folder, unlike deleteSound, which
        // keeps absolute paths. The resolved path is printed to standard output before the
        // containment check.
        String path = SharedMemory.getInstance().getConfiguration().getImagePath() + File.separator + imagePath.replace("\\", File.separator);
        System.out.println("Delete image " + path);
        File file = new File(path);
        if (isInsideFolder(SharedMemory.getInstance().getConfiguration().getImagePath(), file))
            file.delete();
    }

    @WebMethod
    public String getXmlSoundList() throws FileNotFoundException, UserNotLoggedException, VersionNotCheckedException {
        if (!logged)
            throw new UserNotLoggedException();

        List<String> filesToIgnore = new ArrayList<String>();
        filesToIgnore.add("Thumbs.db");
        // The two configured sound names are left out of the listing along with Thumbs.db.
        filesToIgnore.add(SharedMemory.getInstance().getConfiguration().SOUNDPROBLEM);
        filesToIgnore.add(SharedMemory.getInstance().getConfiguration().SOUNDRECOVERY);

        Element list = OperatingSystem.getDirectoryFilesList("sounds", SharedMemory.getInstance()
                .getConfiguration().getSoundPath(), filesToIgnore);

        Document doc = new Document(list);

        return Xml2Utils.toString(doc);
    }

    @WebMethod
    public byte[] getSounds(@WebParam(name = "soundPath") String soundPath) throws IOException,
            UserNotLoggedException, FileNotExistException, VersionNotCheckedException {
        if (!logged)
            throw new UserNotLoggedException();

        String path = soundPath.replace("\\", File.separator);
        // Read rules match getImage: the file must exist inside the sound folder, or
        // FileNotExistException is thrown.
        File file = new File(SharedMemory.getInstance().getConfiguration().getSoundPath() + File.separator + path);
        if (file != null && file.exists()
                && isInsideFolder(SharedMemory.getInstance().getConfiguration().getSoundPath(), file)) {
            byte[] mybytearray = new byte[(int) file.length()];
            FileInputStream fis = new FileInputStream(file);
            BufferedInputStream bis = new BufferedInputStream(fis);
            try {
                new DataInputStream(bis).readFully(mybytearray, 0, mybytearray.length);
            } finally {
                bis.close();
            }
            return mybytearray;
        }

        throw new FileNotExistException();
    }

    @WebMethod
    public void importSound(@WebParam(name = "soundPath") String soundPath,
                            @WebParam(name = "sound") byte[] sound) throws Exception {
        if (!logged)
            throw new UserNotLoggedException();

        String path = soundPath.replace("\\", File.separator);
        // Writes follow the same rules as importImage, but no cache refresh follows.
        File file = new File(SharedMemory.getInstance().getConfiguration().getSoundPath() + File.separator + path);
        if (!isInsideFolder(SharedMemory.getInstance().getConfiguration().getSoundPath(), file))
            throw new Exception("Unable to write file");
        if (file.exists() && !file.canWrite())
            throw new Exception("Unable to write file");

        file.getParentFile().mkdirs();
        FileOutputStream fos = new FileOutputStream(file);
        BufferedOutputStream bos = new BufferedOutputStream(fos);

        try {
            bos.write(sound, 0, sound.length);
        } finally {
            bos.close();
        }
    }

    @WebMethod
    public void deleteSound(@WebParam(name = "soundPath") String soundPath) throws Exception {
        if (!logged)
            throw new UserNotLoggedException();

        // As in deleteUpdate, absolute paths are kept and relative ones are resolved under the
        // sound folder. Outside paths are ignored without any error.
        String path = soundPath.replace("\\", File.separator);
        File file = new File(path);
        if (!file.isAbsolute())
            file = new File(SharedMemory.getInstance().getConfiguration().getSoundPath() + File.separator + path);
        if (isInsideFolder(SharedMemory.getInstance().getConfiguration().getSoundPath(), file))
            file.delete();
    }

    /**
     * The containment rule is the same as in WSServer: both paths are canonicalised and then
     * compared element by element.
     */
    private static boolean isInsideFolder(String folder, File file) throws IOException {
        Path root = new File(folder).getCanonicalFile().toPath();
        return file.getCanonicalFile().toPath().startsWith(root);
    }

    @WebMethod
    public boolean reloadView(@WebParam(name = "id") int id) throws UserNotLoggedException, VersionNotCheckedException {
        if (!logged)
            throw new UserNotLoggedException();

        // An InterruptedException from the shared memory is logged and turned into a false return.
        try {
            return ViewSharedMemory.getInstance().reloadConfiguration(id);
        } catch (InterruptedException e) {
            _log.error("Reload View", e);
            return false;
        }
    }

    @WebMethod
    public boolean restartView(@WebParam(name = "id") int id) throws UserNotLoggedException, VersionNotCheckedException {
        if (!logged)
            throw new UserNotLoggedException();

        // An interruption during restart is handled the same way as in reloadView and gives false.
        try {
            return ViewSharedMemory.getInstance().restartConfiguration(id);
        } catch (InterruptedException e) {
            _log.error("Reload View", e);
            return false;
        }
    }

    @WebMethod
    public String getViewObject(@WebParam(name = "id") int id) throws UserNotLoggedException, VersionNotCheckedException, InterruptedException {
        if (!logged)
            throw new UserNotLoggedException();

        // XStream serialises the whole configuration object graph for this id. Here, unlike reload
        // and restart, an InterruptedException propagates to the caller.
        return new XStream().toXML(ViewSharedMemory.getInstance().getConfiguration(id));
    }
}
