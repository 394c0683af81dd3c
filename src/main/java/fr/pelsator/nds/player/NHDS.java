/*
 * Entry point of the display player. main prepares per-platform folders and system properties,
 * loads or creates the XML configuration and writes a PID file. It then loops, building a
 * controller and an NHDS instance and calling run, until no reload is requested. run asks for a
 * server address when needed, sets up VLC, probes serial ports for TVs, starts the controller and
 * polls until the static active flag drops or the controller thread ends. Tray and dock menus, Mac
 * callbacks and the shutdown hook stop the program through closeApp or setActive, while reload
 * also sets reload so that main runs another cycle.
 */
package fr.pelsator.nds.player;

import com.apple.eawt.Application;
import com.apple.eawt.ApplicationEvent;
import com.apple.eawt.ApplicationListener;
import com.sun.jna.Native;

import fr.fenvavio.common.BuildInfo;
import fr.fenvavio.common.Device;
import fr.fenvavio.common.FileUtils;
import fr.fenvavio.common.NHDSConfiguration;
import fr.fenvavio.common.OperatingSystem;
import fr.pelsator.nds.player.common.Tools;
import fr.pelsator.nds.player.common.global;
import fr.pelsator.nds.player.controllers.NHDSController;
import fr.pelsator.nds.player.data.InactiveSerialDisplayControllerException;
import fr.pelsator.nds.player.data.SerialDisplayControl;
import fr.pelsator.nds.player.languages.NHDSControllerText;
import fr.pelsator.nds.player.views.ScreenSurface;
import fr.pelsator.nds.player.views.SettingsInternalFrame;

import java.awt.AWTException;
import java.awt.GraphicsEnvironment;
import java.awt.MenuItem;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.Robot;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jfree.util.Log;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.caprica.vlcj.binding.LibVlc;
import uk.co.caprica.vlcj.discovery.NativeDiscovery;
import uk.co.caprica.vlcj.runtime.RuntimeUtil;
import uk.co.caprica.vlcj.version.LibVlcVersion;

public class NHDS implements ApplicationListener {
	/**
	 * Held while run clears and refills _sdc, so code taking the same lock sees either the
	 * previous list or a fully detected one.
	 */
	public static final ReentrantLock _sdcMutex = new ReentrantLock();
	/**
	 * TVs on serial ports that answered initialize in the current run; they are closed in run's
	 * final cleanup.
	 */
	public static final List<SerialDisplayControl> _sdc = new ArrayList<SerialDisplayControl>();

	private static final String PIDFILE = "nds.pid";
	
	public static NHDSController _controller = null;
	public static boolean _enableVlc = false;
	public static long _confTimeOut = 1800L;
	public static NHDSConfiguration _conf;
	/**
	 * Path of the BLE scanner executable copied out on macOS; it stays empty on other systems.
	 */
	public static String _bleExec="";
	
	private static ResourceBundle lang = ResourceBundle.getBundle(NHDSControllerText.class.getName(), Locale.getDefault());
	
	private static String configurationFile = global.path + "nhds.xml";
	
	private static Logger _log = LoggerFactory.getLogger(NHDS.class);
	
	/**
	 * Volatile because menu handlers, the Mac quit callback and the shutdown hook write it from
	 * other threads while the main thread polls it in run.
	 */
	private static volatile boolean active = true;
	/**
	 * Starts true so that the loop in main runs at least once; reload() sets it again to request
	 * another cycle.
	 */
	private static boolean reload = true;
	
	private static final String UUID = Device.getUUID();
	
	private static SystemTray tray;
	private static TrayIcon tray_icon;
	/**
	 * The last instance registered with the Mac Application, kept so that an instance made on
	 * reload can unregister the previous one first.
	 */
	private static NHDS listener;
	
	/**
	 * Must be called after _controller is set, because createPopupMenu reads its surfaces; main
	 * builds it right after the controller in each cycle.
	 */
	public NHDS() {
		if(global.is_OS_MAC_OSX) {
			Application app = Application.getApplication();
			if(listener != null) app.removeApplicationListener(listener);
			listener = this;
			app.addApplicationListener(this);
			app.setDockIconImage(new ImageIcon(NHDS.class.getResource("/resources/NDSx48.png")).getImage());
			app.setDockMenu(createPopupMenu());
			app.setEnabledPreferencesMenu(true);
			app.removeAboutMenuItem();
		}
		
		
		if (SystemTray.isSupported()) {
			tray = SystemTray.getSystemTray();
			// Removes the icon of a previous cycle; on the first pass tray_icon is still null, and
			// SystemTray.remove ignores null.
			tray.remove(tray_icon);
			tray_icon = new TrayIcon(new ImageIcon(NHDS.class.getResource("/resources/nds.png")).getImage(), "Open documents...", createPopupMenu());
			tray_icon.setImageAutoSize(true);
			try {
				// If adding fails, the exception is dropped and the program runs without a tray
				// icon.
				tray.add(tray_icon);
			} catch (AWTException e) {
			}
		}
		
		
	}
	
	/**
	 * Called once for the dock and once for the tray, so each gets its own PopupMenu. Per-display
	 * items come first, then a separator and the fixed items.
	 */
	private PopupMenu createPopupMenu() {
		final PopupMenu pm = new PopupMenu();
		
		MenuItem settings = new MenuItem("Settings");
		settings.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(_controller != null) {
					SettingsInternalFrame s = new SettingsInternalFrame(_controller);
					_controller.getFirstScreenSurface().showInternalFrame(s);
				}
			}
		});
		
		MenuItem minimize = new MenuItem("Minimize");
		minimize.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(_controller != null) {
					for(ScreenSurface s : _controller.getSurfaces().values()) {
						// The force-hidden flag is set together with visibility in each handler
						// here. The per-display items read that flag to choose their action.
						s.setForceHidden(true);
						s.setVisible(false);
					}
				}
			}
		});
		
		MenuItem maximize = new MenuItem("Maximize");
		maximize.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(_controller != null) {
					for(ScreenSurface s : _controller.getSurfaces().values()) {
						s.setForceHidden(false);
						s.setVisible(true);
					}
				}
			}
		});
		
		
		MenuItem exit = new MenuItem("Exit");
		exit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Exit acts only when a system tray exists. closeApp then clears active, so run's
				// wait loop ends and main exits.
				if(tray != null) {
					tray.remove(tray_icon);
					closeApp();
				}
			}
		});
		
		// Reads _controller directly, which is why NHDS must be constructed after the controller.
		for(final ScreenSurface s : _controller.getSurfaces().values()) {
			MenuItem displays = new MenuItem("Hide " + s.get_displayId());
			displays.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The label follows the state: after hiding, it reads Show plus the display
					// id, and after showing, it reads Hide again.
					if(s.isForceHidden()) {
						s.setForceHidden(false);
						s.setVisible(true);
						((MenuItem)e.getSource()).setLabel("Hide " + s.get_displayId());
					} else {
						s.setForceHidden(true);
						s.setVisible(false);
						((MenuItem)e.getSource()).setLabel("Show " + s.get_displayId());
					}
				}
			});
	
			pm.add(displays);
		}
		
		pm.addSeparator();
		pm.add(minimize);
		pm.add(maximize);
		pm.add(settings);
		pm.add(exit);
		
		return pm;
	}	
	
	/**
	 * Shutdown hook that clears active so a running wait loop in run stops, then records usage
	 * through Device.logUsage.
	 */
	private static Thread hook = new Thread() {
		public void run() {
			_log.error("Application exit");
			NHDS.setActive(false);
			Device.logUsage();
		}
	};

	/**
	 * Pointer location seen at the previous timer tick; it starts at (0, 0) and is compared with
	 * the next reading.
	 */
	private Point lastMousePosition = new Point(0, 0);


	public static void main(String[] args) throws Exception {
    	//La vérification des droits en écriture n'est pas à faire pour MacOsX
		if(!OperatingSystem.is_OS_MAC && !FileUtils.checkFileSystemPermissions()) {
			// The option type -1 is JOptionPane.DEFAULT_OPTION, an OK-only dialog; startup then
			// exits with status -1.
			JOptionPane.showConfirmDialog(null, "L'application n'a pas pu démarrée. (FileSystem permissions)", "Erreur", -1);
			System.exit(-1);
    	}
    	
		// Registered early so that the hook also runs when startup ends through one of the
		// System.exit calls below.
		Runtime.getRuntime().addShutdownHook(hook);
		    	
    	System.setProperty("file.encoding", "UTF-8");
    	System.setProperty("client.encoding.override", "UTF-8");
    	System.setProperty("apple.awt.fullscreencapturealldisplays", "true");
    	System.setProperty("apple.awt.graphics.EnableQ2DX", "true");
    	System.setProperty("apple.laf.useScreenMenuBar", "true");
    	System.setProperty("com.apple.mrj.application.apple.menu.about.name", "NHDS");
    	

    	//Cacher les rapport des applications plantées
    	if(global.is_OS_MAC_OSX) {	
	    	String command = "defaults write com.apple.CrashReporter DialogType none";
	    	OperatingSystem.execCommandReturnCode(command);
    	}
    	
    	if(global.is_OS_MAC_OSX) {
			// Folder of the running jar. Inside an app bundle, the path is cut just after ".app/"
			// and "Contents/Resources/" is appended, so a jar in App.app/Contents/Java/ gives
			// App.app/Contents/Resources/.
			global.path = getJarContainingFolder(NHDS.class);
			if(global.path.contains(".app")) {
				global.path = global.path.substring(0, global.path.indexOf(".app/") + ".app/".length());
				global.path = global.path + "Contents/Resources/";
			}
			
			String userHome = System.getProperty("user.home");
			if(FileUtils.createFolderIfNotExist(userHome + "/Library/Nds")) {
				_log.info("Create configuration directory");
			}

			// On macOS, configuration, images, sounds and native resources live under the user's
			// Library/Nds; other systems keep the defaults held in global.
			global.confPath = userHome + "/Library/Nds" + File.separator;
			global.imagePath = userHome + "/Library/Nds/images" + File.separator;
			global.soundPath = userHome + "/Library/Nds/sounds" + File.separator;
			global.resourcesPath = userHome + "/Library/Nds/resources" + File.separator;
			
			FileUtils.createFolderIfNotExist(global.resourcesPath);
			
			_bleExec = global.resourcesPath + File.separator + "NDSBleScanner";
			Path path = new File(_bleExec).toPath();

			// Copies the bundled scanner from the classpath on every start, overwriting any
			// earlier copy. Then it sets read and execute bits for owner, group and others, with
			// no write bit.
			Files.copy(NHDS.class.getResourceAsStream("/NDSBleScanner"), path, StandardCopyOption.REPLACE_EXISTING);
		    Set<PosixFilePermission> perms = new HashSet<>();
		    perms.add(PosixFilePermission.OWNER_READ);
		    perms.add(PosixFilePermission.OWNER_EXECUTE);
		    perms.add(PosixFilePermission.GROUP_READ);
		    perms.add(PosixFilePermission.GROUP_EXECUTE);
		    perms.add(PosixFilePermission.OTHERS_READ);
		    perms.add(PosixFilePermission.OTHERS_EXECUTE);
			Files.setPosixFilePermissions(path, perms);
			
		}

    	// Turns "/" into the platform separator so these paths also work on Windows.
    	global.path = global.path.replace("/", File.separator);
    	global.imagePath = global.imagePath.replace("/", File.separator);
    	global.soundPath = global.soundPath.replace("/", File.separator);
    	   	
    	_log = LoggerFactory.getLogger(NHDS.class);
    	_log.info("Version {}", fr.fenvavio.common.BuildInfo.getInstance().getVersionFormatted());
    	_log.info("Java System Java = {}", System.getProperty("java.version"));
    	_log.info("Path = {}", global.path);
    	_log.info("Config path = {}", new File(global.confPath).getAbsolutePath());
    	_log.info("Images path = {}", new File(global.imagePath).getAbsolutePath());
    	_log.info("Sounds path = {}", new File(global.soundPath).getAbsolutePath());
    	_log.info("Locale = {}", Locale.getDefault());
    	_log.info("Device ID  = {}", UUID);
    	
    	// The configuration always comes from confPath, replacing the initial value built from
    	// global.path.
    	configurationFile = global.confPath + "nhds.xml";
    	_conf = new NHDSConfiguration(configurationFile);
    	//Test de la presence ou non du fichier de configuration
    	try {
	    	_conf.load();
	    	 
    	} catch(java.io.FileNotFoundException e) {
    		// A missing file is created by saving the freshly constructed configuration with its
    		// defaults; a corrupt file stops startup with status -1.
    		_conf.save(new java.io.FileOutputStream(configurationFile));
    		_log.error("Configuration file not found, install default", e);
    	} catch (JDOMException e) {
    		JOptionPane.showConfirmDialog(null, "L'application n'a pas pu démarrée. (Configuration corrompue)", "Erreur", -1);
    		_log.error("Configuration file problem", e);
    		System.exit(-1);
    	}
    	
	    int returnCode = 0;    	
    	try {
    		//Inscription du PID dans un fichier
    		writePidFile();

    		//Syntaxe server:port
			if(args.length == 2) {
				// Two arguments, server then port, override the configured server and are saved
				// before the first run.
				_log.info("Use program args {}:{}", args[0], args[1]);
				_conf._server_ip = args[0];
				_conf._server_port = args[1];
				_conf.save(new java.io.FileOutputStream(configurationFile));
			}
    		
    		
			//La méthode run peut être appelé à la suite, ce qui demande de réinitialiser ces paramètres
			while(NHDS.isReload()) {
				// Each cycle clears reload and sets active first, so a reload() during run gives
				// exactly one more cycle, while closeApp ends the loop.
				NHDS.setReload(false);
				NHDS.setActive(true);
				//Instanciation du contrôleur
				_controller = new NHDSController();
				_controller.showMessage(lang.getString("text_welcome"));
				
				// A new instance per cycle rebuilds the tray and dock menus for the new
				// controller's surfaces and owns a fresh Timer.
				NHDS app = new NHDS();
				
				// run returns 0 on a normal end. It returns -1 if the UUID is empty or the
				// configuration cannot be written, and -2 if the user cancels or exhausts the
				// server prompts. The last cycle's code becomes the exit status.
				returnCode = app.run();
				_controller.stopController();
			}
			//Destruction du fichier du PID à la fin du programme
			removePidFile();
		} catch (IOException | NumberFormatException e) {
			// NumberFormatException comes from Integer.decode of a non-numeric stored port in run.
			_log.error("Main", e);
			System.exit(-1);
		}
		
    	_log.info("Normal exit : {}", returnCode);
    	System.exit(returnCode);
    }
	
	private int run() throws InterruptedException {		
		ndsAppMainTimer();
		// An empty device UUID aborts with -1 before any network setup.
		if(getUUID().compareTo("") == 0) {
			JOptionPane.showConfirmDialog(null, "L'application n'a pas pu démarrée. (UUID not find)", "Erreur", -1);
			return -1;
		}
		
		try {
			//Configuration de l'adresse IP et du port
			int i = 0;
			// Prompts only when no file exists at configurationFile.
			if(!new File(configurationFile).exists()) {
				_log.info("File not found {}", configurationFile);		
		    	// Allows up to four address prompts. Each rejected entry evaluates i++<3, so i
		    	// goes 0, 1, 2, 3, and the fourth rejection leaves i at 4. Cancel gives null and
		    	// also ends the loop. Either case returns -2.
		    	do {
					_conf._server_ip = JOptionPane.showInputDialog (_controller.getFirstScreenSurface(), "NDS Server address : ", "NDS - Network Display Suite", JOptionPane.INFORMATION_MESSAGE);			
				} while(_conf._server_ip != null && !OperatingSystem.checkDnsReverse(_conf._server_ip) && i++<3);
				
				if (i==4 || _conf._server_ip == null) {
					return -2;
				}
		    	
		    	i = 0;
		    	String port = new String(""); 
		    	// The port follows the same four-try pattern, checked with Tools.isAnInteger. It
		    	// is kept as a string until Integer.decode in run.
		    	do {
		    		port = JOptionPane.showInputDialog(_controller.getFirstScreenSurface(),"Port : ", "NDS - Network Display Suite", JOptionPane.INFORMATION_MESSAGE);
		    	} while(port != null && !Tools.isAnInteger(port) && i++<3);
		    	
		    	if (i==4 || port == null) {
					return -2;
				}
		    	_conf._server_port = port;
		    	_conf.save(new java.io.FileOutputStream(configurationFile));
			}
		} catch (IOException e) {
			_log.info("Le fichier de configuration n'a pas pu être chargé", e);
			return -1;
		}
		
		// Appends the extracted resources folder to java.library.path so native libraries placed
		// there can be found, and logs the resulting paths.
		System.setProperty("java.library.path", System.getProperty("java.library.path") + File.pathSeparatorChar + global.resourcesPath);
		Device.resetJavaLibraryPath();
		_log.info("Library Path = {}", System.getProperty("java.library.path"));
		_log.info("JNA Library Path = {}", System.getProperty("jna.library.path"));
		_log.info("JNA Platform Library Path = {}", System.getProperty("jna.platform.library.path"));
        
        //Suppression du LOG de VLC
        System.setProperty("vlcj.log", "NONE");
        // The result is exposed through the static _enableVlc flag; it is false when headless or
        // when no libVLC is found.
        _enableVlc = setupLibVLC();
        
        //Initialisation des differents port serie pour le controller moniteur
        if(_conf.isSerialDisplayControlEnable()) {
        	_sdcMutex.lock();
        	_sdc.clear();
        	
        	// Used only for the progress message, e.g. "Detection TV (2/3)" for the second of
        	// three ports.
        	int i = 1;
     
            try {
	            // Only ports whose ready attribute is exactly "true" are probed. Ports missing
	            // either attribute are logged as errors, and other ready values are skipped
	            // silently.
	            List<?> ports = Device.getCommPorts("Ports").getChildren("Port");
	            Iterator<?> it = ports.iterator();
	            
	            _log.info("Founds "+ ports.size() +" serial ports");
	            while (it.hasNext()) {
	                Element courant = (Element) it.next();
	                String ready = courant.getAttributeValue("ready");
	                String name = courant.getAttributeValue("name");
	                _controller.showMessage("Detection TV (" + i++ + "/" + ports.size() + ")");
	                if(ready != null && name != null) {
		                if("true".equals(ready)) {
		                	_log.info("Test " + name + " serial ports");
		                	SerialDisplayControl sd = new SerialDisplayControl(name);
		                	
		                	try {
		                		_log.info("{} - Initialize", name);
		                		// Only ports whose device answers initialize are kept. The 500 ms
		                		// sleeps leave each status message on screen before the next one
		                		// replaces it.
		                		if(sd.initialize()) {
		                			_log.info("{} - TV detected", name);
		                			_controller.showMessage("TV " + sd.getManufacturer());
		                			Thread.sleep(500);
		                			_sdc.add(sd);
				                } else {
				                	_log.info("{} - Could not determine TV type", name);
				                	_controller.showMessage("Unknown TV");
				                	Thread.sleep(500);
				                }
					
		                	} catch (InactiveSerialDisplayControllerException ex) {
		                		_log.error("{} - Not initialized", name);
		                		_log.debug("Serial Init", ex);
		                	}
		                }
	                } else {
	                	_log.error("Serial {} state : {}", name, ready);
	                }
	            }
	        } catch (Exception ex) {
	        	_log.error("Serial", ex);
	        } finally {
	        	// Unlocking in finally releases the lock even when detection throws.
	        	_sdcMutex.unlock();
	        }
        }
        
        //Start du controller moniteur
        _controller.initializeSocket(_conf._server_ip, Integer.decode(_conf._server_port));
        // Starts the controller thread whose liveness the wait loop below watches.
        _controller.start();
        
        //Attente de l'arrêt du controller
        try {
			// Polls every 500 ms. The loop ends when closeApp, reload or the shutdown hook clears
			// active, or when the controller thread stops or is interrupted.
			while(active && _controller.isAlive() && !_controller.isInterrupted()) {
				Thread.sleep(500);
			}
		} catch (InterruptedException ex) {
			_log.error("Controller", ex);
			// Rethrown after the finally cleanup; main declares throws Exception, so it propagates
			// out of main.
			throw ex;
		} finally {
			_log.info("Initiate end of run");
			//Controller de port serie
			for(SerialDisplayControl sdc : _sdc) {
				sdc.close();
			}
			
			//Controller moniteur NDS
			_controller.stopController();
			timer.cancel();
			_log.info("End of run");
		}
        return 0;
	}
	
	/**
	 * Hides every surface and clears active; reload stays false, so main leaves its loop once run
	 * returns.
	 */
	public static void closeApp() {
		if(_controller != null) {
			for(ScreenSurface s : _controller.getSurfaces().values()) {
				s.setVisible(false);
			}
		}
		setActive(false);
	}
	
	/**
	 * Overwrites the file with the current process id; the writer is closed even when the write
	 * fails.
	 */
	private static void writePidFile() throws IOException {
		FileWriter fw = null;
		try {
			fw = new FileWriter(global.confPath + PIDFILE, false);
			fw.write(Long.toString(OperatingSystem.getMyPID()));
		} finally {
			if(fw != null) fw.close();
		}
	}
	/**
	 * Returns whether File.delete succeeded.
	 */
	private static boolean removePidFile() {
		File f = new File(global.confPath + PIDFILE);
		return f.delete();
	}
	
	/**
	 * Returns false at once when headless. Otherwise it tries vlcj's NativeDiscovery, and on Linux
	 * only it falls back to loading the default libVLC name directly. UnsatisfiedLinkError is
	 * caught too, because a failed native load is an Error rather than an Exception.
	 */
	private static boolean setupLibVLC() {
		boolean retour = false;
		if(GraphicsEnvironment.isHeadless()) {
			return false;
		}
		
		try {
			if (new NativeDiscovery().discover()) {
				_log.info("VLC found : {}", LibVlcVersion.getVersion());
				retour = true;
			} else if(OperatingSystem.is_OS_LINUX) {
				_log.info("VLC discovery fail, try manual");
				Native.loadLibrary(RuntimeUtil.getLibVlcLibraryName(), LibVlc.class);
				_log.info("VLC found : {}", LibVlcVersion.getVersion());
				retour = true;
			}
		} catch(Exception|UnsatisfiedLinkError e) {
			_log.error("VLC not found", e);
		}
		
		return retour;
    }
	
	/**
	 * Returns the folder of the jar or class directory, with a trailing separator. Without a code
	 * source location, the path is cut from the class resource URL between the first ':' and the
	 * '!', as in jar:file:/x/app.jar!/..., then URL-decoded.
	 */
	public static String getJarContainingFolder(Class clazz) throws Exception {
	    CodeSource codeSource = clazz.getProtectionDomain().getCodeSource();
	
	    File jarFile;
	
	    if (codeSource.getLocation() != null) {
	        jarFile = new File(codeSource.getLocation().toURI());
	    }
	    else {
	        String path = clazz.getResource(clazz.getSimpleName() + ".class").getPath();
	        String jarFilePath = path.substring(path.indexOf(':') + 1, path.indexOf('!'));
	        jarFilePath = URLDecoder.decode(jarFilePath, "UTF-8");
	        jarFile = new File(jarFilePath);
	    }
	    return jarFile.getParentFile().getAbsolutePath() + File.separator;
	}
	
	/**
	 * One timer per NHDS instance; run cancels it when its cycle ends.
	 */
	Timer timer = new Timer("NHDS-Timer"); 
	private void ndsAppMainTimer() {
		//On reset immédiatement la position de la souris
		try {
			resetMousePosition();
		} catch (Exception e1) {
			_log.error("reset mouse position", e1);
		}

		// Runs every 30 seconds, starting at once, and compares the pointer with its previous
		// reading. If it has not moved, it is moved to the configured reset position. Pointer
		// queries can throw, for example when headless, so errors go to debug.
		TimerTask timerTask = new TimerTask() {
			public void run() {
				//Position de la souris toute les 30 secondes
				try {
				    Point mousePosition = MouseInfo.getPointerInfo().getLocation();
				    if(lastMousePosition.x == mousePosition.x && lastMousePosition.y == mousePosition.y) {
				    	//La souris n'a pas bouger depuis la dernière vérification
				    	try {
							resetMousePosition();
						} catch (AWTException e1) {
							Log.error(e1);
						}
				    }
				    lastMousePosition = mousePosition;
				} catch(Exception e) {
					_log.debug("Mouse get info", e);
				}
			}
		};
		timer.scheduleAtFixedRate(timerTask, 0, 30000);
	}
	
	/**
	 * Does nothing unless mouse reset is enabled in the configuration. Creating a Robot throws
	 * AWTException where the platform does not allow low-level input.
	 */
	private void resetMousePosition() throws Exception {
		if(_conf.isResetMouseEnable()) {
			new Robot().mouseMove(_conf.getResetMousePosition().x, _conf.getResetMousePosition().y);
		}
	}
	
	public static boolean isActive() {
		return active;
	}
	public static void setActive(boolean active) {
		NHDS.active = active;
	}
	/**
	 * Sets reload before clearing active, so when run's wait loop sees active false, main already
	 * finds reload true and starts another cycle.
	 */
	public static void reload() {
		setReload(true);
		setActive(false);
	}
	private static boolean isReload() {
		return reload;
	}
	private static void setReload(boolean reload) {
		NHDS.reload = reload;
	}
	/**
	 * Mac About and Preferences both open the settings frame on the first screen surface.
	 */
	@Override
	public void handleAbout(ApplicationEvent arg0) {
		_log.info("handleAbout");
		if(_controller != null) {
			SettingsInternalFrame s = new SettingsInternalFrame(_controller);
			_controller.getFirstScreenSurface().showInternalFrame(s);
		}
	}
	@Override
	public void handleOpenApplication(ApplicationEvent arg0) {
		_log.info("handleOpenApplication");
		
	}
	@Override
	public void handleOpenFile(ApplicationEvent arg0) {
		_log.info("handleOpenFile");
		
	}
	@Override
	public void handlePreferences(ApplicationEvent arg0) {
		_log.info("handlePreferences");
		if(_controller != null) {
			SettingsInternalFrame s = new SettingsInternalFrame(_controller);
			_controller.getFirstScreenSurface().showInternalFrame(s);
		}
	}
	@Override
	public void handlePrintFile(ApplicationEvent arg0) {
		_log.info("handlePrintFile");		
	}
	@Override
	public void handleQuit(ApplicationEvent arg0) {
		_log.info("handleQuit");
		closeApp();
	}
	@Override
	public void handleReOpenApplication(ApplicationEvent arg0) {
		_log.info("handleReOpenApplication");		
	}
	
	/**
	 * Computed once at class load through Device.getUUID; run treats an empty value as fatal.
	 */
	public static String getUUID() {
		return UUID;
	}
}
