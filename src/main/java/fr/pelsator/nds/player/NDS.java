/*
 * Starts and supervises a display player: main prepares locale, icons, paths and configuration,
 * applies command-line overrides, then loops, building a new controller and tray menu and calling
 * run() for each pass. run() starts a periodic mouse reset, asks for the server address on first
 * setup, finds VLC and serial-controlled TVs, then connects the controller and polls until the
 * static active flag drops or the controller thread ends. reload() sets the reload flag before
 * clearing active, so main's loop makes another pass instead of exiting. The serial display list
 * is shared with the shutdown hook and guarded by _sdcMutex.
 */
package fr.pelsator.nds.player;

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
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.Robot;
import java.awt.SystemTray;
import java.awt.Taskbar;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.im.InputContext;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jfree.util.Log;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.caprica.vlcj.factory.discovery.NativeDiscovery;

public class NDS {
	/**
	 * Serial detection in run() and closeSerialDisplays both hold this lock while they touch _sdc,
	 * so the hook cannot close ports while a scan is adding them.
	 */
	public static final ReentrantLock _sdcMutex = new ReentrantLock();
	public static final List<SerialDisplayControl> _sdc = new ArrayList<SerialDisplayControl>();
	private static final String PIDFILE = "nds.pid";
	public static NHDSController _controller = null;
	public static boolean _enableVlc = false;
	public static long _confTimeOut = 1800;
	public static NHDSConfiguration _conf;
	public static String _bleExec = "";
	private static ResourceBundle lang;

	private static String configurationFile = global.path + "nhds.xml";

	private static Logger _log = LoggerFactory.getLogger(NDS.class);
	/**
	 * Volatile because tray actions, the shutdown hook and reload() write it from other threads
	 * while run() polls it on the main thread every 500 ms.
	 */
	private static volatile boolean active = true;
	private static boolean reload = true;
	/**
	 * Read once when the class loads; run() stops with -1 and an error dialog when it is empty.
	 */
	private static final String UUID = Device.getUUID();
	private static SystemTray tray;
	private static TrayIcon tray_icon;

	/**
	 * Defaults that the --width= and --height= arguments overwrite before the first controller is
	 * built.
	 */
	public static int DEFAULT_SCREEN_WIDTH = 3840;
	public static int DEFAULT_SCREEN_HEIGHT = 2160;

	
	public static Locale currentLocale;

	/**
	 * createPopupMenu reads _controller, so an instance must only be made after main assigns the
	 * controller. Removing the old icon first drops the one from an earlier reload pass; on the
	 * first pass tray_icon is null and SystemTray.remove ignores it.
	 */
	public NDS() {
		if (SystemTray.isSupported()) {
			tray = SystemTray.getSystemTray();
			tray.remove(tray_icon);
			tray_icon = new TrayIcon(new ImageIcon(NDS.class.getResource("/resources/nds.png")).getImage(), "Open documents...",
					createPopupMenu());
			tray_icon.setImageAutoSize(true);
			try {
				tray.add(tray_icon);
			} catch (AWTException e) {
				_log.error("Tray icon", e);
			}
		}
	}

	/**
	 * Maps each package name to its implementation version and prints one line per name; repeated
	 * names collapse in the map, and a package with no version prints as null.
	 */
	public static void printPackageNames() {
		HashMap<String, String> packageVersion = new HashMap<String, String>();
		for (Package p : Package.getPackages()) {
			packageVersion.put(p.getName(), p.getImplementationVersion());
			for (Package q : Package.getPackages()) {
				packageVersion.put(q.getName(), q.getImplementationVersion());
				for (Package r : Package.getPackages()) {
					if (!packageVersion.containsKey(r.getName())) {
						packageVersion.put(r.getName(), r.getImplementationVersion());
						for (Package s : Package.getPackages()) {
							packageVersion.put(s.getName(), s.getImplementationVersion());
						}
					}
				}
			}
		}
		for (Map.Entry<String, String> entry : packageVersion.entrySet()) {
			System.out.println(entry.getKey() + " - " + entry.getValue());
		}

	}

	/**
	 * Per-display items are built from the surfaces present now, so a surface added later gets no
	 * item. Menu order is those items, a separator, then Minimize, Maximize, Settings and Exit.
	 */
	private PopupMenu createPopupMenu() {
		PopupMenu pm = new PopupMenu();
		MenuItem settings = new MenuItem("Settings");
		settings.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (_controller != null) {
					SettingsInternalFrame s = new SettingsInternalFrame(_controller);
					_controller.getFirstScreenSurface().showInternalFrame(s);
				}
			}
		});

		MenuItem minimize = new MenuItem("Minimize");
		minimize.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (_controller != null) {
					for (ScreenSurface s : _controller.getSurfaces().values()) {
						// Minimize marks every surface as force hidden, but the per-display labels
						// only change in their own handlers, so after Minimize an item may still
						// read "Hide" while its next click shows the surface.
						s.setForceHidden(true);
						s.setVisible(false);
					}
				}
			}
		});

		MenuItem maximize = new MenuItem("Maximize");
		maximize.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (_controller != null) {
					for (ScreenSurface s : _controller.getSurfaces().values()) {
						s.setForceHidden(false);
						s.setVisible(true);
					}
				}
			}
		});
		MenuItem exit = new MenuItem("Exit");
		exit.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// closeApp only clears active; run() leaves its poll loop, main sees reload still
				// false, removes the pid file and calls System.exit(0), which then runs the
				// shutdown hook.
				if (tray != null) {
					tray.remove(tray_icon);
					NDS.closeApp();
				}
			}
		});
		for (final ScreenSurface s : _controller.getSurfaces().values()) {
			MenuItem displays = new MenuItem("Hide " + s.get_displayId());
			displays.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Toggles one surface and relabels the clicked item, e.g. "Hide 2" becomes
					// "Show 2" after hiding it.
					if (s.isForceHidden()) {
						s.setForceHidden(false);
						s.setVisible(true);
						((MenuItem) e.getSource()).setLabel("Hide " + s.get_displayId());
					} else {
						s.setForceHidden(true);
						s.setVisible(false);
						((MenuItem) e.getSource()).setLabel("Show " + s.get_displayId());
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
	 * The hook clears active, then closes serial ports and stops the controller itself, because
	 * the JVM halts as soon as the hook returns.
	 */
	private static Thread hook = new Thread() {
		@Override
		public void run() {
			_log.error("Application exit");
			NDS.setActive(false);
			closeSerialDisplays();
			if (_controller != null) {
				_controller.stopController();
			}
		}
	};

	static public void main(String args[]) throws Exception {
		// The input-context locale may be null, so the JVM default is used; this locale picks the
		// bundle that supplies the welcome text.
		NDS.currentLocale = InputContext.getInstance().getLocale();
		if (NDS.currentLocale == null) {
			NDS.currentLocale = Locale.getDefault();
		}
		lang = ResourceBundle.getBundle(NHDSControllerText.class.getName(), NDS.currentLocale);
		try {
			// Taskbar.getTaskbar throws UnsupportedOperationException where the platform has no
			// taskbar support; both catches just report it so startup goes on.
			Toolkit defaultToolkit = Toolkit.getDefaultToolkit();
			URL imageResource = NDS.class.getClassLoader().getResource("resources/nds.png");
			Image image = defaultToolkit.getImage(imageResource);
			final Taskbar taskbar = Taskbar.getTaskbar();
			taskbar.setIconImage(image);

		} catch (final UnsupportedOperationException e) {
			System.err.println("The os does not support: 'taskbar.setIconImage'");
		} catch (final SecurityException e) {
			System.err.println("There was a security exception for: 'taskbar.setIconImage'");
		}
		// This exit happens before the shutdown hook is registered, so the hook does not run in
		// that case.
		if (!OperatingSystem.is_OS_MAC && !FileUtils.checkFileSystemPermissions()) {
			JOptionPane.showConfirmDialog(null, "L'application n'a pas pu démarrée. (FileSystem permissions)", "Erreur",
					JOptionPane.DEFAULT_OPTION);
			System.exit(-1);
		}
		// Registered before everything else that can call System.exit, so later -1 exits and the
		// normal exit both run the hook.
		Runtime.getRuntime().addShutdownHook(hook);
		System.setProperty("file.encoding", "UTF-8");
		System.setProperty("client.encoding.override", "UTF-8");
		System.setProperty("apple.awt.fullscreencapturealldisplays", "true");
		System.setProperty("apple.awt.graphics.EnableQ2DX", "true");
		System.setProperty("apple.laf.useScreenMenuBar", "true");
		System.setProperty("com.apple.mrj.application.apple.menu.about.name", "NDS");

		// Runs the macOS defaults command for the crash reporter, only on macOS.
		if (global.is_OS_MAC_OSX) {
			String command = "defaults write com.apple.CrashReporter DialogType none";
			OperatingSystem.execCommandReturnCode(command);
		}
		{
			// Get location of jar
			if (global.is_OS_MAC_OSX) {
				// For a jar in "/Applications/NDS.app/Contents/Java/", the cut keeps
				// "/Applications/NDS.app/" and then appends "Contents/Resources/".
				global.path = getJarContainingFolder(NDS.class);
				if (global.path.contains(".app")) {
					global.path = global.path.substring(0, global.path.indexOf(".app/") + ".app/".length());
					global.path += "Contents/Resources/";
				}
				String userHome = System.getProperty("user.home");
				// The folder creation result is only used to log that a new configuration
				// directory was made.
				boolean ret = FileUtils.createFolderIfNotExist(userHome + "/Library/Nds");
				if (ret == true) {
					_log.info("Create configuration directory");
				}
				global.confPath = userHome + "/Library/Nds" + File.separator;
				global.imagePath = userHome + "/Library/Nds/images" + File.separator;
				global.soundPath = userHome + "/Library/Nds/sounds" + File.separator;
				global.resourcesPath = userHome + "/Library/Nds/resources" + File.separator;
				FileUtils.createFolderIfNotExist(global.resourcesPath);

				// The bundled scanner is copied from the classpath on every launch, replacing any
				// earlier copy; if the resource is absent, getResourceAsStream gives null and
				// Files.copy throws, which ends main because this code is outside any catch.
				_bleExec = global.resourcesPath + File.separator + "NDSBleScanner";
				Path path = new File(_bleExec).toPath();
				Files.copy(NDS.class.getResourceAsStream("/NDSBleScanner"), path, StandardCopyOption.REPLACE_EXISTING);
				Set<PosixFilePermission> perms = new HashSet<>();

				// add owners permission
				perms.add(PosixFilePermission.OWNER_READ);
				perms.add(PosixFilePermission.OWNER_EXECUTE);

				// add group permissions
				perms.add(PosixFilePermission.GROUP_READ);
				perms.add(PosixFilePermission.GROUP_EXECUTE);

				// add others permissions
				perms.add(PosixFilePermission.OTHERS_READ);
				perms.add(PosixFilePermission.OTHERS_EXECUTE);

				// The set replaces all existing permission bits, leaving read and execute for
				// owner, group and others and no write bit.
				Files.setPosixFilePermissions(path, perms);

			}

			// On macOS the separator is already "/", so this only changes paths where it differs;
			// confPath is not converted.
			global.path = global.path.replace("/", File.separator);
			global.imagePath = global.imagePath.replace("/", File.separator);
			global.soundPath = global.soundPath.replace("/", File.separator);
		}
		_log = LoggerFactory.getLogger(NDS.class);
		_log.info("Version {}", BuildInfo.getInstance().getVersionFormatted());
		_log.info("Java System Java = {}", System.getProperty("java.version"));
		_log.info("Path = {}", global.path);
		_log.info("Config path = {}", new File(global.confPath).getAbsolutePath());
		_log.info("Images path = {}", new File(global.imagePath).getAbsolutePath());
		_log.info("Sounds path = {}", new File(global.soundPath).getAbsolutePath());
		_log.info("Locale = {}", Locale.getDefault());
		_log.info("Device ID  = {}", UUID);

		// From here the configuration lives under confPath; run() checks this same path to decide
		// whether to prompt for the server.
		configurationFile = global.confPath + "nhds.xml";
		_conf = new NHDSConfiguration(configurationFile);

		try {
			_conf.load();
		} catch (FileNotFoundException e) {
			// A missing file leaves the defaults in place and startup continues; run() asks the
			// server address and port and writes the file. A corrupt file stops the program
			// instead.
			_log.error("Configuration file not found, install default", e);
		} catch (JDOMException e) {
			JOptionPane.showConfirmDialog(null,
					"L'application n'a pas pu démarrée. (Configuration corrompue) : " + global.confPath + "nhds.xml", "Erreur",
					JOptionPane.DEFAULT_OPTION);
			_log.error("Configuration file problem", e);
			System.exit(-1);
		}
		// The image output folder named by the loaded (or default) configuration is created before
		// arguments are read.
		FileUtils.createFolderIfNotExist(_conf._imageOutputPath);
		int returnCode = 0;
		try {
			// The pid file is removed only after the reload loop ends normally; the IOException
			// path exits with -1 and leaves it.
			writePidFile();
			for (String arg : args) {
				// Matching uses contains and removes every quote, so --width="1920" gives 1920; a
				// non-numeric value throws NumberFormatException, which the IOException catch does
				// not take, so main fails.
				if (arg.contains("--width=")) {
					DEFAULT_SCREEN_WIDTH = Integer.parseInt(arg.replace("--width=", "").replace("\"", "").trim());
					System.out.println("Set default width " + DEFAULT_SCREEN_WIDTH);
				} else if (arg.contains("--height=")) {
					DEFAULT_SCREEN_HEIGHT = Integer.parseInt(arg.replace("--height=", "").replace("\"", "").trim());
					System.out.println("Set default height " + DEFAULT_SCREEN_HEIGHT);
				} else if (arg.contains("--ip=")) {
					_conf._server_ip = arg.replace("--ip=", "").replace("\"", "").trim();
					System.out.println("Set server ip : " + _conf._server_ip);
				} else if (arg.contains("--port=")) {

					_conf._server_port = arg.replace("--port=", "").replace("\"", "").trim();
					System.out.println("Set server port : " + _conf._server_port);
				} else {
					// IP
					Pattern p = Pattern.compile("^(([0-9]|[1-9][0-9]|1[0-9][0-9]|2[0-4][0-9]|25[0-5])(\\.(?!$)|$)){4}$");
					Matcher m = p.matcher(arg);
					if (m.matches()) {
						_log.info("Found ipv4 in arguments : {}", arg);
						_conf._server_ip = arg;
					}

					// PORT
					p = Pattern.compile("^[0-9]*$");
					m = p.matcher(arg);
					if (m.matches()) {
						_log.info("Found port in arguments : {}", arg);
						_conf._server_port = arg;
					}
				}
			}
			// Clearing reload first means only a new reload() call during this pass repeats the
			// loop, and active must be set again because reload() cleared it. run()'s return code
			// is not used, so returnCode stays 0.
			while (isReload()) {
				setReload(false);
				setActive(true);
				_controller = new NHDSController();
				_controller.showMessage(lang.getString("text_welcome"));
				NDS app = new NDS();
				app.run();
				_controller.stopController();
			}
			removePidFile();

		} catch (IOException e) {
			_log.error("Main", e);
			System.exit(-1);
		}
		_log.info("Normal exit : {}", returnCode);
		System.exit(returnCode);
	}

	/**
	 * Execute
	 * 
	 * @throws InterruptedException
	 */
	private int run() throws InterruptedException {
		// The mouse timer starts before the UUID check, and before any prompt or connection.
		ndsAppMainTimer();
		if (getUUID().compareTo("") == 0) {
			JOptionPane.showConfirmDialog(null, "L'application n'a pas pu démarrée. (UUID not find)", "Erreur",
					JOptionPane.DEFAULT_OPTION);
			return -1;
		}

		try {
			int i = 0;
			// On first setup the dialogs overwrite any IP or port given as arguments. The counter
			// allows four prompts: failures leave i at 1, 2, 3, and after the fourth failure i++ <
			// 3 is false and i becomes 4, giving -2. A valid fourth answer short-circuits the test
			// and leaves i at 3, so setup goes on; Cancel gives null and also -2.
			if (!new File(configurationFile).exists()) {
				_log.info("File not found {}", configurationFile);
				do {
					_conf._server_ip = JOptionPane.showInputDialog(_controller.getFirstScreenSurface(), "NDS Server address : ",
							"NDS - Network Display Suite", JOptionPane.INFORMATION_MESSAGE);
				} while (_conf._server_ip != null && !OperatingSystem.checkDnsReverse(_conf._server_ip) && i++ < 3);

				if (i == 4 || _conf._server_ip == null) {
					return -2;
				}
				i = 0;
				String port = "";
				do {
					port = JOptionPane.showInputDialog(_controller.getFirstScreenSurface(), "Port : ",
							"NDS - Network Display Suite", JOptionPane.INFORMATION_MESSAGE);
				} while (port != null && !Tools.isAnInteger(port) && i++ < 3);
				if (i == 4 || port == null) {
					return -2;
				}
				_conf._server_port = port;
				// The file is written only here, so later passes and launches find it and skip the
				// prompts.
				_conf.save(new FileOutputStream(configurationFile));
			}
		} catch (IOException e) {
			_log.info("Le fichier de configuration n'a pas pu être chargé", e);
			return -1;
		}
		// Init Library Path
		System.setProperty("java.library.path", System.getProperty("java.library.path") + File.pathSeparatorChar + global.resourcesPath);

		try {
			Device.resetJavaLibraryPath();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		_log.info("Library Path = {}", System.getProperty("java.library.path"));
		_log.info("JNA Library Path = {}", System.getProperty("jna.library.path"));
		_log.info("JNA Platform Library Path = {}", System.getProperty("jna.platform.library.path"));

		// Initialize VLC properties
		System.setProperty("vlcj.log", "NONE");
		// False when the display is headless or native discovery fails; other code reads
		// _enableVlc.
		_enableVlc = setupLibVLC();

		// Detect serial on Display(s)
		if (_conf.isSerialDisplayControlEnable()) {
			_sdcMutex.lock();
			int i = 1;
			try {
				List<?> ports = Device.getCommPorts("Ports").getChildren("Port");
				_log.info("Founds " + ports.size() + " serial ports");

				for (Iterator<?> it = ports.iterator(); it.hasNext();) {
					Element courant = (Element) it.next();
					String ready = courant.getAttributeValue("ready");
					String name = courant.getAttributeValue("name");
					_controller.showMessage("Detection TV (" + (i++) + "/" + ports.size() + ")");
					if (ready != null && name != null) {
						if (ready.equals("true")) {
							_log.info("Test " + name + " serial ports");
							SerialDisplayControl sd = new SerialDisplayControl(name);
							try {
								_log.info("{} - Initialize", name);
								if (sd.initialize()) {
									_log.info("{} - TV detected", name);
									_controller.showMessage("TV " + sd.getManufacturer());
									Thread.sleep(500);
									_sdc.add(sd);

								} else {
									_log.info("{} - Could not determine TV type", name);
									_controller.showMessage("Unknown TV");
									Thread.sleep(500);
								}
							} catch (InactiveSerialDisplayControllerException e) {
								_log.error("{} - Not initialized", name);
								_log.debug("Serial Init", e);
							}
						}
					} else {
						_log.error("Serial {} state : {}", name, ready);
					}
				}
			} catch (Exception e) {
				_log.error("Serial", e);
			} finally {
				_sdcMutex.unlock();
			}
		}
		// Integer.decode reads a leading 0 as octal and 0x as hex. For example, "010" gives port
		// 8, and "08" or an empty port throws NumberFormatException, which ends the run with -1.
		int serverPort;
		try {
			serverPort = Integer.decode(_conf._server_port);
		} catch (NumberFormatException e) {
			_log.error("Invalid server port {}", _conf._server_port, e);
			// The finally below is not reached from here, so this pass's timer and executor are
			// stopped directly.
			timer.cancel();
			executor.shutdownNow();
			return -1;
		}
		// The socket is set up before the controller thread starts.
		_controller.initializeSocket(_conf._server_ip, serverPort);
		_controller.start();

		try {
			// Ends when active is cleared by closeApp, reload() or the hook, or when the
			// controller thread has ended or been interrupted; an InterruptedException is rethrown
			// after the finally, so main fails without removing the pid file.
			for (;;) {
				if (active && _controller.isAlive() && !_controller.isInterrupted()) {
					Thread.sleep(500);
				} else {
					break;
				}
			}
		} catch (InterruptedException e) {
			_log.error("Controller", e);
			throw e;
		} finally {
			_log.info("Initiate end of run");
			closeSerialDisplays();
			_controller.stopController();
			timer.cancel();
			executor.shutdownNow();
			_log.info("End of run");
		}
		return 0;
	}

	/**
	 * Closing then clearing makes a second call, such as the hook after run's finally, find an
	 * empty list and do nothing.
	 */
	private static void closeSerialDisplays() {
		_sdcMutex.lock();
		try {
			for (SerialDisplayControl sdc : _sdc) {
				sdc.close();
			}
			_sdc.clear();
		} finally {
			_sdcMutex.unlock();
		}
	}

	/**
	 * Close Application
	 */
	static public void closeApp() {
		if (_controller != null) {
			for (ScreenSurface s : _controller.getSurfaces().values()) {
				s.setVisible(false);
			}
		}
		setActive(false);
	}

	/**
	 * Write nds.pid
	 * 
	 * @throws IOException
	 */
	private static void writePidFile() throws IOException {
		FileWriter fw = null;
		try {
			fw = new FileWriter(global.confPath + NDS.PIDFILE, false);
			fw.write(Long.toString(OperatingSystem.getMyPID()));
		} finally {
			if (fw != null) {
				fw.close();
			}
		}
	}

	/**
	 * remove nds.pid
	 */
	private static boolean removePidFile() {
		// Returns false when the file is already gone; main ignores the result.
		File f = new File(global.confPath + NDS.PIDFILE);
		return f.delete();
	}

	/**
	 * Check VLC present on Computer
	 */
	static private boolean setupLibVLC() {
		boolean retour = false;
		if (GraphicsEnvironment.isHeadless()) {
			return false;
		}
		try {
			if (new NativeDiscovery().discover()) {
				_log.info("VLC found");
				retour = true;
			} else {
				_log.error("VLC not found !");
			}
		} catch (Exception | UnsatisfiedLinkError | ExceptionInInitializerError e) {
			_log.error("VLC not found", e);
		}

		return retour;
	}

	/**
	 * Get path of jar
	 * 
	 * @param aclass
	 * @throws Exception
	 */
	static public String getJarContainingFolder(Class aclass) throws Exception {
		// Returns the folder holding the jar or class folder, with a trailing separator, e.g.
		// "/x/nds.jar" gives "/x/".
		CodeSource codeSource = aclass.getProtectionDomain().getCodeSource();

		File jarFile;

		if (codeSource.getLocation() != null) {
			jarFile = new File(codeSource.getLocation().toURI());
		} else {
			String path = aclass.getResource(aclass.getSimpleName() + ".class").getPath();
			// The URL path looks like "file:/x/nds.jar!/fr/pelsator/nds/player/NDS.class". Taking the
			// part between the first ':' and '!' gives "/x/nds.jar", and decoding turns %20 into a
			// space.
			String jarFilePath = path.substring(path.indexOf(':') + 1, path.indexOf('!'));
			jarFilePath = URLDecoder.decode(jarFilePath, "UTF-8");
			jarFile = new File(jarFilePath);
		}
		return jarFile.getParentFile().getAbsolutePath() + File.separator;
	}

	// Clear Mouse Position / Hide Dock
	Timer timer = new Timer("NDS-Timer");

	/**
	 * Resets the pointer once now, then every 30000 ms, starting at once, submits the check to the
	 * single-thread executor and waits up to 5000 ms; on a timeout cancel(true) interrupts the
	 * task so it does not block the next one.
	 */
	private void ndsAppMainTimer() {
		try {
			resetMousePosition();
		} catch (Exception e1) {
			_log.error("reset mouse position", e1);
		}

		final int timeoutMs = 5000;
		final TimerTask timerTask = new TimerTask() {
			public void run() {

				Future<Object> future = executor.submit(resetMouseTask);
				try {
					future.get(timeoutMs, TimeUnit.MILLISECONDS);
				} catch (TimeoutException | InterruptedException | ExecutionException ex) {
					_log.error("Hide dock", ex);
				} finally {
					future.cancel(true);
				}
			}
		};
		timer.scheduleAtFixedRate(timerTask, 0, 30000);
	}

	/**
	 * Starts at (0, 0). At one check the pointer is at (500, 300) and is stored; if it is still
	 * there 30 s later it is moved to the reset position, while (500, 300) stays stored, so the
	 * next check sees a different position and does not move it again.
	 */
	private Point lastMousePosition = new Point(0, 0);
	ExecutorService executor = Executors.newSingleThreadExecutor();
	Callable<Object> resetMouseTask = new Callable<Object>() {
		@Override
		public Object call() {
			try {
				Point mousePosition = MouseInfo.getPointerInfo().getLocation();
				if (lastMousePosition.x == mousePosition.x && lastMousePosition.y == mousePosition.y) {
					try {
						resetMousePosition();
					} catch (AWTException e1) {
						Log.error(e1);
					}
				}
				lastMousePosition = mousePosition;
			} catch (Exception e) {
				_log.debug("Mouse get info", e);
			}
			return null;
		}
	};

	/**
	 * Does nothing unless enabled in the configuration; the Robot constructor throws AWTException
	 * or HeadlessException where input control is not allowed, and callers catch it.
	 */
	private void resetMousePosition() throws Exception {
		if (_conf.isResetMouseEnable()) {
			new Robot().mouseMove(_conf.getResetMousePosition().x, _conf.getResetMousePosition().y);
		}
	}

	public static boolean isActive() {
		return active;
	}

	public static void setActive(boolean active) {
		NDS.active = active;
	}

	/**
	 * Reload is set before active is cleared, so by the time run() returns because active dropped,
	 * main already sees reload and starts another pass.
	 */
	public static void reload() {
		setReload(true);
		setActive(false);
	}

	private static boolean isReload() {
		return reload;
	}

	private static void setReload(boolean reload) {
		NDS.reload = reload;
	}

	public static String getUUID() {
		return UUID;
	}
}
