package fr.pelsator.nds.nsas.web.context;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import fr.sollafen.blackmagic.NameableThreadFactory;
import fr.fenvavio.com.mail.SendMail;
import fr.fenvavio.common.BuildInfo;
import fr.fenvavio.common.Device;
import fr.fenvavio.common.FileUtils;
import fr.fenvavio.common.OperatingSystem;
import fr.fenvavio.nvs.WebServices.WSBroadcast;
import fr.fenvavio.nvs.WebServices.WSClient;
import fr.fenvavio.nvs.WebServices.WSCollect;
import fr.fenvavio.nvs.WebServices.WSNotification;
import fr.fenvavio.nvs.WebServices.WSPredictif;
import fr.fenvavio.nvs.WebServices.WSRawDatastore;
import fr.fenvavio.nvs.WebServices.WSServer;
import fr.fenvavio.nvs.WebServices.WSView;
import fr.fenvavio.sgbd.MySQL.MySQLTools;
import fr.pelsator.nds.lib.ncas.models.CollectorStatusModel;
import fr.pelsator.nds.nsas.WebServices.rest.AuthenticationFilter;
import fr.pelsator.nds.nsas.WebServices.rest.server.EndpointBroadcast;
import fr.pelsator.nds.nsas.WebServices.rest.server.EndpointClient;
import fr.pelsator.nds.nsas.WebServices.rest.server.EndpointCollect;
import fr.pelsator.nds.nsas.WebServices.rest.server.EndpointNotification;
import fr.pelsator.nds.nsas.WebServices.rest.server.EndpointPredictif;
import fr.pelsator.nds.nsas.WebServices.rest.server.EndpointServer;
import fr.pelsator.nds.nsas.WebServices.rest.server.EndpointSync;
import fr.pelsator.nds.nsas.WebServices.rest.server.EndpointView;
import fr.pelsator.nds.nsas.server.ServerController;
import fr.pelsator.nds.nsas.session.ConfigurationModel;
import fr.pelsator.nds.nsas.session.SharedMemory;
import fr.pelsator.nds.nvs.Controllers.ImageCacheGeneratorRunnable;
import fr.pelsator.nds.nvs.Data.CollectorConfiguration;
import fr.pelsator.nds.nvs.Data.SharedMemories.MonitoringSharedMemory;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.ws.rs.core.UriBuilder;

import org.apache.cxf.BusFactory;
import org.apache.cxf.endpoint.Server;
import org.apache.cxf.jaxws.JAXWSMethodInvoker;
import org.apache.cxf.jaxws.JaxWsServerFactoryBean;
import org.apache.cxf.service.invoker.SessionFactory;
import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngine;
import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngineFactory;
import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.message.GZipEncoder;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.filter.EncodingFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebListener
public class ApplicationContextListener implements ServletContextListener {
	private static final Logger _log = LoggerFactory.getLogger(ApplicationContextListener.class);

	protected static ServerController serverController = null; // Controleur client

	protected static HttpServer httpsServer = null; // Serveur HTTPS
	protected static HttpServer httpServer = null; // Serveur HTTP

	protected static Map<String, HttpContext> contextWebServiceSSL = new HashMap<>(); // Contexte pour webservices SSL
	protected static Map<String, HttpContext> contextWebService = new HashMap<>(); // Contextes pour webservices non SSL

	protected static String path = "/opt/nds/nsas/"; // Racine du path où sont les datas du serveur: configuration
														// serveur, archives, alarmes, ...

	// Used only dev (debugger)
	protected static String devpath = "/Users/devuser/Developments/Git-ACME/nds.nsas/datas/nsas/"; // Root path to the server
																								// data: configuration
																								// server, archives,
																								// alarms, ...

	protected static String pathConfiguration = ""; // Chemin sur la configuration générale du serveur
	protected static String pathLicenceFile = ""; // Chemin sur la clé de licence

	protected static Thread shutdownHook = null;

	protected static List<Server> endpointSoap = new ArrayList<>();
	protected static JettyHTTPServerEngine soapEngine;

	/**
	 * Computed once when the class loads and upper-cased; setUuid can replace it.
	 */
	public static String uuid = Device.getUUID().toUpperCase(); // Serveur Unique ID

	// Thread pool pour le service general du controleur de client
	// et les services ThridParty (backups, persistences, ...)
	protected static ScheduledExecutorService thirdPartyExecutorService;

	protected static boolean devMode = false; // Mode DEV sur poste de dev (debugger)

	/**
	 * initPath must run before the two file paths are derived, since they append to path:
	 * "/opt/nds/nsas/" gives "/opt/nds/nsas/sharedmemory.dbs".
	 */
	public ApplicationContextListener() {
		System.setProperty("file.encoding", "UTF-8");
		System.setProperty("client.encoding.override", "UTF-8");

		_log.info("********************************");
		_log.info("* ACME                         *");
		_log.info("********************************");

		_log.info("Version {} build {}", BuildInfo.getInstance().getVersion(), BuildInfo.getInstance().getBuild()); // Version du code buildé
		_log.info("Program PID : {}", OperatingSystem.getMyPID()); // PID
		_log.info("System user : {}", Device.whoami()); // user ayant lancé le programme
		_log.info("User dir : {}", System.getProperty("user.dir"));

		// Chemins des dossiers Tomcat
		_log.info("Tomcat base : {}", System.getProperty("catalina.base"));
		_log.info("Tomcat home : {}", System.getProperty("catalina.home"));
		_log.info("Tomcat config : {}", System.getProperty("catalina.config"));

		_log.info("Webapp dir : {}", this.getClass().getClassLoader().getResource("").getPath()); // Chemin de la webapp

		_log.info("Java : " + System.getProperty("java.version")); // Version java

		if (System.getProperty("java.version").contains("1.8.0_131")) {
			_log.error("ATTENTION ! This Java version doesn't work with Webservices? Please Update !");
		}

		// Override path if needed
		path = initPath(path);

		// Chemin sur la sauvegarde de la configuration
		pathConfiguration = path + "sharedmemory.dbs";

		// Basename des clés de licence
		pathLicenceFile = path + "nvs.lic";

		// Création du Thread pool
		final ThreadFactory threadFactory = new NameableThreadFactory("ThirdParty");
		// Shared by the backup, persistence and image cache tasks and by updateImageCache. It is
		// created here, so it is null until the listener is constructed. Once stopServices
		// shuts it down, startServices creates a new one.
		thirdPartyExecutorService = Executors.newScheduledThreadPool(5, threadFactory);

		_log.info("Main path : {}", path);
		_log.info("Configuration file : {}", pathConfiguration);
		_log.info("License file : {}", pathLicenceFile);
	}

	public static void reloadServices() throws Exception {
		new Thread(() -> {
			Thread.currentThread().setName("Reload");

			try {
				stopServices(); // Shotdown every services

				startServices(); // Start every services
			} catch (Exception e) {
				_log.error("Reload", e);
			}
		}).start();
	}

	/**
	 * Do specific process from install (dev mode and create serveur folder)
	 * 
	 * @param defaultPath
	 * @return
	 */

	private String initPath(String defaultPath) {
		// Dev mode depends only on whether this folder exists, and nothing here sets it back to
		// false.
		if (new File(devpath).exists()) {
			_log.info("#########################");
			_log.info("####### DEV MODE ########");
			_log.info("#########################");
			devMode = true;
		}

		if (devMode) {
			// In dev mode the whole data root moves to devpath. Both keystores are copied from the
			// classpath, replacing existing copies. A copy failure is only logged.
			defaultPath = devpath;

			// Install Webservices files
			try {
				// Certificat client
				String file = "collector.keystore.jks";
				Files.copy(this.getClass().getClassLoader().getResourceAsStream("/resources/" + file), new File(defaultPath + file).toPath(), StandardCopyOption.REPLACE_EXISTING);

				// Certificat server
				file = "server.keystore.jks";
				Files.copy(this.getClass().getClassLoader().getResourceAsStream("/resources/" + file), new File(defaultPath + file).toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (Exception e) {
				_log.error("Install files", e);
			}
		}

		// Check if the path contain the last file separator. If not add it !
		if (!defaultPath.endsWith(File.separator)) {
			defaultPath += File.separator;
		}

		// Create server folders
		FileUtils.createFolderIfNotExist(defaultPath);
		FileUtils.createFolderIfNotExist(defaultPath + "logs");

		return defaultPath;
	}

	// Stop every modules and threads
	public static void stopServices() {
		// IMPORTANTE TO STOP FIRST
		// Arrêt du controleur client
		if (serverController != null) {
			try {
				serverController.setActive(false); // Arrêt du service
				_log.info("Wait for client controller termination");
				serverController.join(20000);
				_log.info("Client controller stopped");
			} catch (Exception e) {
				_log.error("Client controller fail");
				e.printStackTrace();
			}
		}

		// Shutdown immédiat du thread pool
		thirdPartyExecutorService.shutdownNow();

		// Attente de la terminaison des tâches du thread pool
		try {
			_log.info("Await third party termination");
			System.out.println("Await third party termination (10s)");
			thirdPartyExecutorService.awaitTermination(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			_log.error("Await termination timeout");
		}

		// Arrêt des webservices
		_log.info("Stop webservices SSL");
		System.out.println("Stop webservices SSL");
		try {
			if (httpsServer != null) {
				// The argument is the maximum wait in seconds for current exchanges.
				httpsServer.stop(10);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Stop les webservices non SSL
		_log.info("Stop webservices Non SSL");
		System.out.println("Stop webservices Non SSL");
		try {
			if (httpServer != null) {
				httpServer.stop(10);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Arrêt des endpoints SOAP (un reload les publie de nouveau)
		for (Server s : endpointSoap) {
			s.destroy();
		}
		endpointSoap.clear();
		// destroy leaves the contexts that a session handler wraps: the engine stops, the next start takes a new one
		if (soapEngine != null) {
			JettyHTTPServerEngineFactory.destroyForPort(soapEngine.getPort());
		}
	}

	/**
	 * Run update image cache service
	 */

	public static void updateImageCache() {
		thirdPartyExecutorService.execute(new ImageCacheGeneratorRunnable());
	}

	// On destruction du context
	@Override
	public void contextDestroyed(ServletContextEvent event) {
		_log.info("######### contextDestroyed #########");

		// A failure on one driver is logged and the loop goes on with the next.
		Enumeration<Driver> drivers = DriverManager.getDrivers();
		while (drivers.hasMoreElements()) {
			java.sql.Driver driver = drivers.nextElement();
			try {
				DriverManager.deregisterDriver(driver);
				_log.info(String.format("deregistering jdbc driver: %s", driver));
			} catch (SQLException e) {
				_log.info(String.format("Error deregistering driver %s", driver), e);
			}
		}

		try {
			// Fixed 2 s pause before stopping services; an interrupt ends it early and is ignored.
			Thread.sleep(2000);
		} catch (Exception e) {
		}

		_log.info("Context destruction");
		System.out.println("Context destruction");

		// IMPORTANTE STOP SERVICES
		stopServices();

		System.out.println("Context destruction ended");
	}

	/**
	 * Dumps the database on each run into a file named with the pattern "yyyy.MM.dd-HH.mm.ss_"
	 * followed by filename, so runs in different seconds never overwrite each other. The "log"
	 * table is left out. Failures only log a warning, so no exception escapes and the fixed-rate
	 * schedule keeps running.
	 */
	private static class saveBackup extends TimerTask {

		String address;
		String username;
		String password;
		String filepath;
		String filename;

		public saveBackup(String address, String username, String password, String filepath, String filename) {
			super();
			this.address = address;
			this.username = username;
			this.password = password;
			this.filepath = filepath;
			this.filename = filename;
		}

		@Override
		public void run() {
			try {
				SimpleDateFormat formater = new SimpleDateFormat("yyyy.MM.dd-HH.mm.ss_");

				List<String> ignoreData = new ArrayList<>();
				ignoreData.add("log");

				// Dump the database
				MySQLTools.dump(address, // Adresse de la database
						username, // Username de la database
						password, // Mot de passe de la database
						filepath, // Dossier où stocker la backup
						formater.format(new Date()) + filename, // Nom du fichier
						ignoreData // Liste des tables à ignorer
				);
			} catch (Exception e) {
				_log.warn("Backup fail", e);
			}
		}
	}

	/**
	 * Tâche planifiée qui procède à l'enregistrement des persistences des modèles de monitoring.
	 */
	private static class writePersistences extends TimerTask {
		public writePersistences() {
		}

		@Override
		public void run() {
			MonitoringSharedMemory.getInstance().writeModelsPersistence();
		}
	}

	/**
	 * Loads the saved configuration. On failure it backs the file up, rewrites the package names
	 * and loads again. If that also fails, it keeps the current SharedMemory instance, so
	 * initialize always has a non-null object.
	 */
	public static void startServices() throws Exception {		
		// Apres un stopServices (reload) le thread pool est arrete : on en cree un nouveau
		if (thirdPartyExecutorService.isShutdown()) {
			thirdPartyExecutorService = Executors.newScheduledThreadPool(5, new NameableThreadFactory("ThirdParty"));
		}

		// Vérification de la latence du reverse DNS
		_log.info("Check DNS reverse latency ...");
		// Adresse sondée : propriété système nsas.dnsCheckAddress
		long dnsLatency = OperatingSystem.checkDnsReverseLatency(System.getProperty("nsas.dnsCheckAddress", "127.0.0.1"));
		if (dnsLatency > 500) {
			_log.warn("DNS reverse latency too higth : {}ms > 500ms", dnsLatency);
		} else {
			_log.info("DNS reverse latency ok ({}ms)", dnsLatency);
		}
		
		_log.info("Locale : {}", Locale.getDefault());

		SharedMemory sm = null;

		// Récupération en mémoire des configurations du serveur
		try {
			sm = load();
			SharedMemory.setInstance(sm);
		} catch (Exception e) {
			try {
				// On conserve un backup du fichier de configuration si besoin de le restaurer
				Files.copy(new File(pathConfiguration).toPath(), new File(pathConfiguration + "." + System.currentTimeMillis()).toPath());

				// Mise à jour du namespace et chargement du fichier de configuration
				// On remplace les "fr.fenvavio." par "fr.pelsator.nds."
				Path configurationFile = Paths.get(pathConfiguration);
				Charset charset = StandardCharsets.UTF_8;

				String content = new String(Files.readAllBytes(configurationFile), charset);
				// Rewrites the package prefix in every class name of the XML so XStream can
				// resolve the types. The rewritten text replaces the file; the copy suffixed with
				// the current millis, e.g. "sharedmemory.dbs.<millis>", keeps the previous
				// content.
				content = content.replaceAll("fr.fenvavio.", "fr.pelsator.nds.");
				Files.write(configurationFile, content.getBytes(charset));

				sm = load();
				SharedMemory.setInstance(sm);
			} catch (Exception e2) {
				_log.error("Can't load SharedMemory file after package changes", e2);
			}
		}

		if (sm == null) {
			sm = SharedMemory.getInstance();
		}

		sm.initialize();

		final ConfigurationModel configuration = sm.getConfiguration();

		// Positionnement des chemins des dossiers
		configuration.setViewPath(path + "views/");
		configuration.setSoundPath(path + "sounds/");
		configuration.setUpdatePath(path + "updates/");
		configuration.setImagePath(path + "images/");
		configuration.setImageCachePath(path + "imagesCache/");
		configuration.setPersistencePath(path + "persistence/");
		configuration.setBackupPath(path + "backups/");

		// Création des dossiers
		FileUtils.createFolderIfNotExist(configuration.getViewPath());
		FileUtils.createFolderIfNotExist(configuration.getSoundPath());
		FileUtils.createFolderIfNotExist(configuration.getUpdatePath());
		FileUtils.createFolderIfNotExist(configuration.getImagePath());
		FileUtils.createFolderIfNotExist(configuration.getImageCachePath());
		FileUtils.createFolderIfNotExist(configuration.getPersistencePath());
		FileUtils.createFolderIfNotExist(configuration.getBackupPath());

		// Hook pour lorsque on coupe le serveur
		if (shutdownHook == null) {
			shutdownHook = new Thread() {
				@Override
				public void run() {
					_log.error("Service stopped !");
					ConfigurationModel configuration = SharedMemory.getInstance().getConfiguration();
					SendMail.sendMail(configuration.getSmtpFrom(), configuration.getSmtpDestination(), "" + configuration.getSmtpSubject() + "[ALERT] NDS server " + configuration.serverName + " stop", "NDS server is stopped.", configuration.getSmtpServer(), configuration.getSmtpPort(), configuration.getSmtpUsername(), configuration.getSmtpPassword(), null, null, null, null);
				}
			};
			Runtime.getRuntime().addShutdownHook(shutdownHook);
		}

		// On dump la base de données périodiquement
		if (configuration.isBackupTimer()) {
			// Delay and period are milliseconds. A period of zero or less makes
			// scheduleAtFixedRate throw, which aborts the rest of startServices. The address has
			// the form "//host/database".
			thirdPartyExecutorService.scheduleAtFixedRate(new saveBackup("//" + configuration.getSqlAddress() + "/" + configuration.getSqlDatabase(), configuration.getSqlUser(), configuration.getSqlPass(), configuration.getBackupPath(), "nds.sql"), configuration
					.getBackupDelay(), // délai avant le démarrage de la tâche
					configuration.getBackupPeriod(), // période d'appel de la tâche
					TimeUnit.MILLISECONDS // Unité de temps pour le délai et la période
			);
		}

		thirdPartyExecutorService.scheduleAtFixedRate(new writePersistences(), 10, // délai avant le démarrage de la tâche
				10, // période d'appel de la tâche
				TimeUnit.SECONDS // Unité de temps pour le délai et la période
		);

		// Instancie un nouveau controleur pour les clients
		serverController = new ServerController();

		// Pour le lancer, il suffit d'appeler la méthode start():
		serverController.start();

		_log.info("Start image cache generator");
		// On lance la tâche tous les délais et toutes les périodes
		// Attente de 5 secondes le temps que le Serveur se lance.
		// La tâche se relance toutes les minutes.
		thirdPartyExecutorService.scheduleAtFixedRate(new ImageCacheGeneratorRunnable(), 5, // délai avant le démarrage de la tâche
				60, // période d'appel de la tâche
				TimeUnit.SECONDS // Unité de temps pour le délai et la période
		);

		boolean enablePredictif = false;
		// True as soon as any collector is RS2i; an empty collector list leaves it false. It
		// decides whether the "/predictif" SOAP endpoints are published.
		for (CollectorConfiguration collectorConfig : configuration.collectors) {
			if (collectorConfig.type == CollectorStatusModel.CollectorType.RS2i) {
				enablePredictif = true;
			}
		}

		// A port of 0 or less disables REST. A start failure is only printed, and httpsServer is
		// set to null so stopServices skips it; SOAP is still attempted.
		if (configuration.getWebServiceSSLPort() > 0) {
			_log.info("Start REST webservices (" + System.getProperty("java.version") + ") on port " + configuration.getWebServiceSSLPort());

			try {
				startRestWebService();
			} catch (Exception e) {
				httpsServer = null;
				e.printStackTrace();
			}
		}

		// Start webservices SOAP
		if (configuration.getWebServicePort() > 0) {
			_log.info("Start webservices (" + System.getProperty("java.version") + ") on port " + configuration.getWebServicePort());

			try {
				startSoapWebService(enablePredictif);
			} catch (Exception e) {
				httpServer = null;
				e.printStackTrace();
			}
		}
	}

	// Initialisation du context
	@Override
	public void contextInitialized(ServletContextEvent event) {
		_log.info("Configuration path {}", pathConfiguration);
		_log.info("License path {}", pathLicenceFile);

		try {
			startServices();
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println("Services didn't start correctly : " + e.getMessage());
		}

		// Si pas de fichier de configuration on le crée (different de la clé de licence)
		if (!new File(pathConfiguration).exists()) {
			save();
		}
	}
	
	/**
	 * Writes the whole SharedMemory as XML, replacing the file; IO errors are only printed.
	 */
	public static void save() {
		XStream xstream = new XStream(new DomDriver());
		xstream.autodetectAnnotations(true);
		xstream.allowTypesByWildcard(new String[] { "**" });
		
		try {
			FileUtils.writeFileStringContent(pathConfiguration, xstream.toXML(SharedMemory.getInstance()));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Charge en mémoire les configurations du serveur.
	 * 
	 * @throws Exception
	 */

	public static SharedMemory load() throws Exception {
		XStream xstream = new XStream(new DomDriver());
		xstream.autodetectAnnotations(true);
		xstream.allowTypesByWildcard(new String[] { "**" });

		SharedMemory sm = (SharedMemory) xstream.fromXML(new File(pathConfiguration));
		sm.getConfiguration().check();
		
		return sm;
	}

	public static String getPath() {
		return path;
	}

	/**
	 * Creates an HTTPS server on the configured SSL port
	 * 
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws UnrecoverableKeyException
	 * @throws KeyManagementException
	 */

	public static void startSSLWebService() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException, UnrecoverableKeyException, KeyManagementException {
		// The server is created and given its HTTPS settings but not started, and no context is
		// added. The same keystore provides both the key and the trusted certificates.
		ConfigurationModel configuration = SharedMemory.getInstance().getConfiguration();

		String keystoreFile = configuration.getServerKeystore();
		String keystorePass = configuration.getServerKeystorePass();
		String keyPass = configuration.getServerKeyPass();
		int port = configuration.getWebServiceSSLPort();

		// Définition de type SSL
		SSLContext ssl = SSLContext.getInstance("TLS");
		KeyManagerFactory keyFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());

		// Load keystore
		KeyStore store = KeyStore.getInstance("JKS");
		try (FileInputStream keystoreStream = new FileInputStream(keystoreFile)) {
			store.load(keystoreStream, keystorePass.toCharArray());
		}

		keyFactory.init(store, keyPass.toCharArray());
		TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustFactory.init(store);

		ssl.init(keyFactory.getKeyManagers(), trustFactory.getTrustManagers(), new SecureRandom());

		HttpsConfigurator configurator = new HttpsConfigurator(ssl);

		httpsServer = HttpsServer.create(new InetSocketAddress("0.0.0.0", port), port);

		ThreadFactory httpsThreadFactory = new NameableThreadFactory("HTTPS-SRV");
		httpsServer.setExecutor(Executors.newCachedThreadPool(httpsThreadFactory));

		((HttpsServer) httpsServer).setHttpsConfigurator(configurator);
	}

	public static void startRestWebService() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException, UnrecoverableKeyException, KeyManagementException {
		ConfigurationModel configuration = SharedMemory.getInstance().getConfiguration();

		String keystoreFile = configuration.getServerKeystore();
		String keystorePass = configuration.getServerKeystorePass();
		String keyPass = configuration.getServerKeyPass();

		// Définition de type SSL
		SSLContext ssl = SSLContext.getInstance("TLS");
		int port = configuration.getWebServiceSSLPort();

		KeyManagerFactory keyFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());

		// Load keystore
		KeyStore store = KeyStore.getInstance("JKS");
		try (FileInputStream keystoreStream = new FileInputStream(keystoreFile)) {
			store.load(keystoreStream, keystorePass.toCharArray());
		}

		keyFactory.init(store, keyPass.toCharArray());
		TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustFactory.init(store);

		ssl.init(keyFactory.getKeyManagers(), trustFactory.getTrustManagers(), new SecureRandom());

		URI baseUri = UriBuilder.fromUri("https://0.0.0.0/rest").port(port).build();

		// AuthenticationFilter is registered with the endpoints, and responses are gzip-encoded
		// when the client accepts it.
		ResourceConfig config = new ResourceConfig().register(AuthenticationFilter.class).register(EndpointClient.class).register(EndpointCollect.class).register(EndpointNotification.class).register(EndpointPredictif.class).register(EndpointServer.class).register(EndpointView.class).register(EndpointBroadcast.class).register(EndpointSync.class);

		EncodingFilter.enableFor(config, GZipEncoder.class);

		httpsServer = JdkHttpServerFactory.createHttpServer(baseUri, config, ssl);
	}

	public static void startSoapWebService(boolean enablePredictif) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException, UnrecoverableKeyException, KeyManagementException, GeneralSecurityException {
		ConfigurationModel configuration = SharedMemory.getInstance().getConfiguration();

		int port = configuration.getWebServicePort();

		// Every service is published under two paths: the configured URL and the same URL with
		// each "nws" replaced by "nsas". For example "/nws" gives "/nws/client" and
		// "/nsas/client". If the URL holds no "nws", both keys are equal and the second put
		// replaces the first endpoint in the map.
		Map<String, Object> contextEndpointMap = new HashMap<>();

		// Anciennement fr.fenvavio
		contextEndpointMap.put(configuration.getWebServiceUrl() + "/client", new WSClient());
		contextEndpointMap.put(configuration.getWebServiceUrl() + "/collect", new WSCollect());
		contextEndpointMap.put(configuration.getWebServiceUrl() + "/view", new WSView());
		contextEndpointMap.put(configuration.getWebServiceUrl() + "/server", new WSServer());
		contextEndpointMap.put(configuration.getWebServiceUrl() + "/rawDatastore", new WSRawDatastore());
		contextEndpointMap.put(configuration.getWebServiceUrl() + "/notification", new WSNotification());
		contextEndpointMap.put(configuration.getWebServiceUrl() + "/broadcast", new WSBroadcast());

		// On n'ajoute le WS Predictif que dans le cas où c'est une collecte RS2i
		if (enablePredictif) {
			contextEndpointMap.put(configuration.getWebServiceUrl() + "/predictif", new WSPredictif());
		}

		// Anciennement fr.pelsator
		contextEndpointMap.put(configuration.getWebServiceUrl().replace("nws", "nsas") + "/client", new fr.pelsator.nds.nsas.WebServices.WSClient());
		contextEndpointMap.put(configuration.getWebServiceUrl().replace("nws", "nsas") + "/collect", new fr.pelsator.nds.nsas.WebServices.WSCollect());
		contextEndpointMap.put(configuration.getWebServiceUrl().replace("nws", "nsas") + "/view", new fr.pelsator.nds.nsas.WebServices.WSView());
		contextEndpointMap.put(configuration.getWebServiceUrl().replace("nws", "nsas") + "/server", new fr.pelsator.nds.nsas.WebServices.WSServer());
		contextEndpointMap.put(configuration.getWebServiceUrl().replace("nws", "nsas") + "/rawDatastore", new fr.pelsator.nds.nsas.WebServices.WSRawDatastore());
		contextEndpointMap.put(configuration.getWebServiceUrl().replace("nws", "nsas") + "/notification", new fr.pelsator.nds.nsas.WebServices.WSNotification());
		contextEndpointMap.put(configuration.getWebServiceUrl().replace("nws", "nsas") + "/broadcast", new fr.pelsator.nds.nsas.WebServices.WSBroadcast());

		if (enablePredictif) {
			contextEndpointMap.put(configuration.getWebServiceUrl().replace("nws", "nsas") + "/predictif", new fr.pelsator.nds.nsas.WebServices.WSPredictif());
		}

		if (httpServer != null) {
			httpServer.start();
		}

		// login state lives in the service object: one object per HTTP session (cookie)
		soapEngine = BusFactory.getDefaultBus().getExtension(JettyHTTPServerEngineFactory.class).createJettyHTTPServerEngine("0.0.0.0", port, "http");
		soapEngine.setSessionSupport(true);

		for (Map.Entry<String, Object> entry : contextEndpointMap.entrySet()) {
			String url = "http://0.0.0.0:" + port + entry.getKey();
			_log.info("Create SOAP endpoint " + url);

			JaxWsServerFactoryBean svrFactory = new JaxWsServerFactoryBean();
			svrFactory.setServiceClass(entry.getValue().getClass());
			svrFactory.setAddress(url);
			svrFactory.setServiceBean(entry.getValue());
			svrFactory.setInvoker(new JAXWSMethodInvoker(new SessionFactory(entry.getValue().getClass())));

			endpointSoap.add(svrFactory.create());
		}
	}

	public static String getPathLicenceFile() {
		return pathLicenceFile;
	}

	public static void setPathLicenceFile(String pathLicenceFile) {
		ApplicationContextListener.pathLicenceFile = pathLicenceFile;
	}

	public static String getPathConfiguration() {
		return pathConfiguration;
	}

	public static void setPathConfiguration(String pathConfiguration) {
		ApplicationContextListener.pathConfiguration = pathConfiguration;
	}
	
	public static String getUuid() {
		return uuid;
	}

	public static void setUuid(String uuid) {
		ApplicationContextListener.uuid = uuid;
	}
}
