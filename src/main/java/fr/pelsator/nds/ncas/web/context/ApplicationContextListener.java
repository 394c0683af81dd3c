/*
 * Starts and stops a collector service along with the servlet web application. The constructor
 * chooses a data directory and creates the folders under it. It switches to a development
 * directory, copying keystores into it, when a local development folder exists. contextInitialized
 * calls startServices, which loads the XML-serialized SharedMemory, opens three MySQL data source
 * managers, starts the controllers and can publish a SOAP endpoint over HTTP and Jersey REST
 * resources over HTTPS. Every running piece is kept in a static field reached through getters, and
 * stopServices shuts them down: HTTP servers first, then controllers, the client server and
 * finally database connections.
 */
package fr.pelsator.nds.ncas.web.context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import fr.sollafen.blackmagic.NameableThreadFactory;
import fr.fenvavio.com.mail.SendMail;
import fr.fenvavio.common.BuildInfo;
import fr.fenvavio.common.FileUtils;
import fr.fenvavio.common.OperatingSystem;
import fr.fenvavio.sgbd.MySQL.MySQLDataSourceManager;
import fr.pelsator.nds.ncas.mysql.DbCentreonNdsConfiguration;
import fr.pelsator.nds.ncas.server.ClientServer;
import fr.pelsator.nds.ncas.server.CollectController;
import fr.pelsator.nds.ncas.server.GenericCollectorController;
import fr.pelsator.nds.ncas.server.ReportingController;
import fr.pelsator.nds.ncas.server.RouterScanController;
import fr.pelsator.nds.ncas.server.iTopSyncController;
import fr.pelsator.nds.ncas.session.ConfigurationModel;
import fr.pelsator.nds.ncas.session.SharedMemory;
import fr.pelsator.nds.ncas.webservices.ApplicationWebService;
import fr.pelsator.nds.ncas.webservices.rest.AdminWebRessource;
import fr.pelsator.nds.ncas.webservices.rest.NCASWebRessource;
import fr.pelsator.nds.ncas.webservices.rest.TV5WebRessource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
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
import java.util.Enumeration;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.ext.ContextResolver;
import javax.xml.ws.Endpoint;

import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.message.GZipEncoder;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.filter.EncodingFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebListener
public class ApplicationContextListener implements ServletContextListener {
    private static final Logger _log = LoggerFactory.getLogger(ApplicationContextListener.class);
    /**
     * Controllers and servers stay null until startServices creates them. stopServices checks each
     * one for null, so it can run after a partial start or none at all.
     */
    protected static CollectController collectController = null;
    protected static ClientServer clientServer = null;
    protected static RouterScanController routerScanController = null;
    protected static ReportingController reportingController = null;
    protected static iTopSyncController itopsyncController = null;
    protected static GenericCollectorController genericController = null;
    /**
     * httpsServer holds the Jersey REST server built by startSSLEndpoint; httpServer holds the
     * SOAP server built by startWebServiceServer.
     */
    protected static HttpServer httpsServer = null;
    protected static HttpServer httpServer = null;

    /**
     * Replaces path when initPath detects development mode.
     */
    protected static String devpath = "/Users/devuser/Documents/Developpements/NHDSv2/fr.pelsator.nds.ncas/datas/nsas/";
    /**
     * Data directory used outside development mode; file names are appended straight to it, so it
     * must end with a slash.
     */
    protected static String path = "/opt/nds/ncas/";

    /**
     * These initial values come from the default path when the class loads. The constructor
     * recomputes them after initPath, or they would still point at the default directory in
     * development mode.
     */
    protected static String imageProxyDir = path+"imageProxy/";

    protected static String configurationPath = path + "sharedmemory.dbs";
    protected static String reportingDir = path+"reporting/";

    /**
     * The three database managers are assigned only when SharedMemory reports centstorage as
     * initialized; otherwise they stay null.
     */
    protected static MySQLDataSourceManager sqlCentstorage = null;
    protected static MySQLDataSourceManager sqlCentstatus = null;

    public static MySQLDataSourceManager getSqlCentstatus() {
        return sqlCentstatus;
    }

    public static void setSqlCentstatus(MySQLDataSourceManager sqlCentstatus) {
        ApplicationContextListener.sqlCentstatus = sqlCentstatus;
    }

    protected static MySQLDataSourceManager sqlCentreon = null;

    /**
     * Empty until the constructor appends the license file name to the resolved path; here it is
     * only logged.
     */
    protected static String pathLicenceFile = "";

    /**
     * Set to true by initPath and never reset.
     */
    protected static boolean devMode = false;

    /**
     * Paths are resolved and folders created here, before contextInitialized runs, so
     * startServices can read and write under them.
     */
    public ApplicationContextListener() {
        System.setProperty("file.encoding", "UTF-8");
        System.setProperty("client.encoding.override", "UTF-8");
        _log.info("********************************");
        _log.info("* ACME                         *");
        _log.info("********************************");
        _log.info("Version {} build {}", BuildInfo.getInstance().getVersion(), BuildInfo.getInstance().getBuild());
        _log.info("Program PID : {}", OperatingSystem.getMyPID());
        _log.info("User dir : {}", System.getProperty("user.dir"));
        _log.info("Tomcat base : {}", System.getProperty("catalina.base"));
        _log.info("Tomcat home : {}", System.getProperty("catalina.home"));
        _log.info("Tomcat config : {}", System.getProperty("catalina.config"));
    	_log.info("Webapp dir : {}", getClass().getClassLoader().getResource("").getPath());
    	_log.info("Java : "+System.getProperty("java.version"));
    	// Logs an error for one exact Java update string only; startup continues either way.
    	if(System.getProperty("java.version").contains("1.8.0_131")) {_log.error("ATTENTION ! This Java version doesn't work with Webservices? Please Update !");}


        // The path must be resolved first, because every file and folder below is derived from it
        // by concatenation.
        path = initPath(path);
        configurationPath = path + "sharedmemory.dbs";
        pathLicenceFile = path + "nvs.lic";

        reportingDir = path+"reporting/";
        imageProxyDir = path+"imageProxy/";

        // Creates the data, reporting and image-proxy folders if they are absent.
        FileUtils.createFolderIfNotExist(path);
        FileUtils.createFolderIfNotExist(reportingDir);
        FileUtils.createFolderIfNotExist(imageProxyDir);

        _log.info("Configuration file : {}", configurationPath);
        _log.info("License file : {}", pathLicenceFile);
    }

    /**
     * Also stops services during finalization; each step in stopServices catches its own
     * exceptions, so running it after contextDestroyed only prints errors.
     */
    @Override
    public void finalize() {

        stopServices();
    }

    @Override
    public void contextInitialized(ServletContextEvent event) {
        // Any exception from startServices is printed and swallowed, so deployment continues;
        // services that started before the failure keep running.
        try {

            startServices();
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println("Services didn't start correctly : " + e.getMessage());
        }
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
        _log.info("######### contextDestroyed #########");
        // Every driver registered with DriverManager is deregistered before stopServices closes
        // the database managers.
        Enumeration<Driver> drivers = DriverManager.getDrivers();

        // Loop through the drivers and deregister the JDBC driver class instance
        while (drivers.hasMoreElements()) {
            Driver driver = drivers.nextElement();
            try {
                DriverManager.deregisterDriver(driver);
                _log.info(String.format("deregistering jdbc driver: %s", driver));
            } catch (SQLException e) {
                _log.info(String.format("Error deregistering driver %s", driver), e);
            }

        }
        try {
            // Pauses two seconds before stopping services; an interruption is ignored and shutdown
            // proceeds.
            Thread.sleep(2000);
        } catch (Exception e) {
        }

        _log.info("Context destruction");
        System.out.println("Context destruction");
        stopServices();
        System.out.println("Context destruction ended");
    }

    /**
     * Development mode is detected by the presence of a fixed local directory. NOFOLLOW_LINKS
     * means a symbolic link to that directory does not count. In that mode the development path is
     * returned instead of defaultPath.
     */
    private String initPath(String defaultPath) {
        if (Files.isDirectory(Paths.get("/Users/devuser/Documents/Developpements/"), LinkOption.NOFOLLOW_LINKS)) {
            _log.info("#########################");
            _log.info("####### DEV MODE ########");
            _log.info("#########################");

            devMode = true;
        }
        if (devMode) {
            defaultPath = devpath;

            try {
                String file = "collector.keystore.jks";
                // Copies the keystores from the classpath folder resources/, overwriting older
                // copies. The collector keystore is the fallback that startSSLEndpoint reads. A
                // missing resource makes Files.copy throw; the error is logged and the path is
                // still returned.
                Files.copy(getClass().getClassLoader().getResourceAsStream("resources/" + file),
                        new File(defaultPath + file).toPath(), StandardCopyOption.REPLACE_EXISTING);

                file = "server.keystore.jks";
                Files.copy(getClass().getClassLoader().getResourceAsStream("resources/" + file),
                        new File(defaultPath + file).toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception e) {
                _log.error("Install files", e);
            }
        }
        return defaultPath;
    }

    /**
     * Stops in a fixed order: HTTPS and HTTP servers, collect, router scan, reporting, iTop sync
     * and generic controllers, client server, then the three database managers.
     */
    public static void stopServices() {
    	System.out.println("SERVICES STOP");
        _log.info("Stop webservices Non SSL");
        System.out.println("Stop webservices Non SSL");
        if (httpsServer != null) {
            try {
                // stop(5) waits at most five seconds for open exchanges to finish before closing.
                httpsServer.stop(5);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (httpServer != null) {
            try {
                httpServer.stop(5);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        System.out.println("WSS STOP");
        if (collectController != null) {
            try {
                // terminate is followed by join(5000), waiting up to five seconds. Reporting, iTop
                // sync and generic controllers are only terminated, with no wait.
                collectController.terminate();
                collectController.join(5000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        System.out.println("CC STOP");
        if (routerScanController != null) {
            try {
                routerScanController.terminate();
                routerScanController.join(5000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        System.out.println("REPORTING STOP");
        if(reportingController != null) {
            try {
            	reportingController.terminate();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        System.out.println("iTopSync STOP");
        if(itopsyncController != null) {
            try {
            	itopsyncController.terminate();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        System.out.println("Generic controller STOP");
        if(genericController != null) {
            try {
            	genericController.terminate();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        System.out.println("RSC STOP");
        if (clientServer != null) {
            try {
                clientServer.terminate();
                clientServer.join(5000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        System.out.println("SERVER STOP");
        // Database managers are closed last, after everything that could still use a connection
        // has been told to stop.
        if (sqlCentstorage != null) {
            try {
                sqlCentstorage.closeConnection();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        if (sqlCentreon != null) {
            try {
                sqlCentreon.closeConnection();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        
        if (sqlCentstatus != null) {
            try {
                sqlCentstatus.closeConnection();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        System.out.println("SQL STOP");
    }

    /**
     * Loads configuration, connects databases, starts controllers, then optional web servers. Only
     * the backup copy in the load-failure branch can propagate an exception; failures in the other
     * steps are caught, logged or printed.
     */
    public static void startServices() throws Exception {
        _log.info("* START SERVICES *");

        SharedMemory sm = null;

        // If load fails and the file exists, it is kept as a copy named with a millisecond suffix,
        // such as sharedmemory.dbs.<millis>, before startup falls back to the existing instance.
        try {
            sm = load();
            SharedMemory.setInstance(sm);
        } catch (Exception e) {
            _log.error("Can't load SharedMemory file", e);
            // Create backup configuration file
            if (new File(configurationPath).exists())
                Files.copy(new File(configurationPath).toPath(), new File(configurationPath + "." + System.currentTimeMillis()).toPath());
        }
        // On failure sm stays null, so the instance SharedMemory already holds is used instead.
        if (sm == null)
            sm = SharedMemory.getInstance();

        // initialize runs before the configuration is read, so the values used below come from the
        // initialized model.
        sm.initialize();

        ConfigurationModel conf = sm.getConfiguration();

        // The hook captures conf and mails an alert whenever the JVM exits, including normal
        // shutdown. Each call to startServices registers one more hook.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                _log.error("Service stopped !");
                SendMail.sendMail(conf.getSmtpFrom(), conf.getSmtpDestination(),
                        conf.getSmtpSubject() + "[ALERT] NDS collector " + conf.getCollectorPrefix() + " stop",
                        "NDS service stopped.", conf.getSmtpServer(), conf.getSmtpPort(), conf.getSmtpUsername(),
                        conf.getSmtpPassword(), null, null, null, null);
            }
        });

        if (SharedMemory.getInstance().isMysqlCentstorageInitialized()) {
            // This builds "//host:port/database", as SharedMemory.initialize does. All three
            // managers depend on the centstorage flag. When it is false they stay null, and their
            // getters return null.
            sqlCentstorage = new MySQLDataSourceManager("//" + conf.getCentstorage_address() + ":" + conf.getCentstorage_port() + "/" + conf.getCentstorage_database(),
                    conf.getCentstorage_user(), conf.getCentstorage_password());

            sqlCentstatus = new MySQLDataSourceManager("//" + conf.getCentstatus_address() + ":" + conf.getCentstatus_port() + "/" + conf.getCentstatus_database(),
                    conf.getCentstatus_user(), conf.getCentstatus_password());

            sqlCentreon = new MySQLDataSourceManager("//" + conf.getCentreon_address() + ":" + conf.getCentreon_port() + "/" + conf.getCentreon_database(),
                    conf.getCentreon_user(), conf.getCentreon_password());
            try {
                // Failure here is only printed; the data source managers stay assigned and startup
                // continues.
                DbCentreonNdsConfiguration.initializeNdsConfiguration(sqlCentreon.getConnection());
            } catch (Exception e) {
                e.printStackTrace();
            }
		_log.info("WARNIGN : CLAPI controller is disable");
        } else {
            _log.error("Centstorage database is not correctly configured");
        }

        // The collect controller is always created but started only if update() returns true, so
        // stopServices may still find a non-null instance.
        collectController = new CollectController(conf);
        if (!collectController.update()) _log.error("Can't update ! Please check configuration.");
        else collectController.start();
        _log.info("Start client server");
        clientServer = new ClientServer();
        clientServer.start();
        _log.info("Start router scanner controller");
        routerScanController = new RouterScanController();
        routerScanController.start();
        _log.info("Start reporting controller");
        // Reporting, iTop sync and generic controllers are shared singletons configured through
        // update with their lists or schedule from the configuration.
        reportingController = ReportingController.getInstance();
        reportingController.update(conf.getReportings());
        
        _log.info("Start iTop Sync controller");
        itopsyncController = iTopSyncController.getInstance();
        itopsyncController.update(conf.getiTopSyncCron());
        
        _log.info("Start Generic controller");
        genericController = GenericCollectorController.getInstance();
        genericController.update(conf.getGenericCollectors());
        
        // A port of -1 disables a server. Each server has its own try block, so failure of the
        // plain HTTP server does not prevent the SSL one.
        if (conf.getWebServicePort() != -1)
            try {
                System.out.println("Start Non-SSL WebService");
                startWebServiceServer();
            } catch (Exception e) {
                e.printStackTrace();
            }

        if (conf.getWebServiceSSLPort() != -1)
            try {
                System.out.println("Start SSL WebService");
                startSSLEndpoint(conf);
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    /**
     * Writes the current SharedMemory to configurationPath as XML, using the same XStream setup as
     * load so the file reads back. An IOException is only printed, and the caller is not told.
     */
    public static void save() {
        XStream xstream = new XStream(new DomDriver());
        xstream.autodetectAnnotations(true);
        // Every class name is permitted, so XStream accepts any type in the SharedMemory graph
        // when writing and reading.
        xstream.allowTypesByWildcard(new String[]{
                "**"
        });
        try {
            FileUtils.writeFileStringContent(configurationPath, xstream.toXML(SharedMemory.getInstance()));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Throws if the file is missing or unparsable, and throws ClassCastException if its root
     * object is not a SharedMemory.
     */
    public static SharedMemory load() throws Exception {
        XStream xstream = new XStream(new DomDriver());
        xstream.autodetectAnnotations(true);
        xstream.allowTypesByWildcard(new String[]{
                "**"
        });
        SharedMemory sm = (SharedMemory) xstream.fromXML(new File(configurationPath));
        return sm;
    }

    public static String getPath() {
        return path;
    }

    /**
     * If the configured keystore fails to load for any reason, the collector keystore under path
     * is tried with the same store password. If that also fails, the exception propagates to
     * startServices, which prints it.
     */
    @SuppressWarnings("restriction")
    public static void startSSLEndpoint(ConfigurationModel conf)
            throws KeyStoreException, NoSuchAlgorithmException, CertificateException, FileNotFoundException,
            IOException, UnrecoverableKeyException, KeyManagementException {

        String keystoreFile = conf.getServerKeystore();
        String keystoreFileDev = path + "collector.keystore.jks";
        String keystorePass = conf.getServerKeystorePass();
        String keyPass = conf.getServerKeyPass();
        SSLContext ssl = SSLContext.getInstance("TLS");
        KeyManagerFactory keyFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        KeyStore store = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(keystoreFile)) {
            store.load(in, keystorePass.toCharArray());
        } catch (Exception e) {
            try (FileInputStream in = new FileInputStream(keystoreFileDev)) {
                store.load(in, keystorePass.toCharArray());
            }
        }
        // keyPass must unlock the private keys inside the store; the store password only opens the
        // file.
        keyFactory.init(store, keyPass.toCharArray());

        TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same keystore also serves as the trust store, so trust rests on the certificates it
        // contains.
        trustFactory.init(store);

        ssl.init(keyFactory.getKeyManagers(), trustFactory.getTrustManagers(), new SecureRandom());

        URI baseUri = UriBuilder.fromUri("https://0.0.0.0/rest").port(conf.getWebServiceSSLPort()).build();
        ResourceConfig config = new ResourceConfig();

        config.register(NCASWebRessource.class);
        config.register(AdminWebRessource.class);
        config.register(TV5WebRessource.class);
        // The models hold java.time dates, which Jackson writes with its JSR-310 module
        ObjectMapper mapper = new ObjectMapper().findAndRegisterModules();
        // Hands the module-registered mapper to Jersey for every type, so all three resources
        // serialize the same way.
        config.register(new ContextResolver<ObjectMapper>() {
            @Override
            public ObjectMapper getContext(Class<?> type) {
                return mapper;
            }
        });
        // Responses are gzip-compressed when the client accepts that encoding.
        EncodingFilter.enableFor(config, GZipEncoder.class);

        httpsServer = JdkHttpServerFactory.createHttpServer(baseUri, config, ssl);
    }

    /**
     * Reads its port and context path from the SharedMemory configuration rather than from a
     * parameter.
     */
    @SuppressWarnings("restriction")
    public static void startWebServiceServer()
            throws KeyStoreException, NoSuchAlgorithmException, CertificateException, FileNotFoundException,
            IOException, UnrecoverableKeyException, KeyManagementException {
        ConfigurationModel configuration = SharedMemory.getInstance().getConfiguration();
        int port = configuration.getWebServicePort();

        // Listens on all interfaces; requests run on a cached pool whose threads come from a
        // NameableThreadFactory labelled HTTP-SRV.
        httpServer = HttpServer.create(new InetSocketAddress("0.0.0.0", port), port);
        ThreadFactory threadFactory = new NameableThreadFactory("HTTP-SRV");
        httpServer.setExecutor(Executors.newCachedThreadPool(threadFactory));
        httpServer.start();

        System.out.println("Create context " + configuration.getWebServiceUrl());
        HttpContext httpContext = httpServer.createContext(configuration.getWebServiceUrl());

        Endpoint endpoint = Endpoint.create(new ApplicationWebService());
        endpoint.publish(httpContext);
    }

    public static CollectController getCollectController() {
        return collectController;
    }

    /**
     * Setters replace a static reference without stopping the previous instance; stopServices acts
     * only on whatever is set when it runs.
     */
    public static void setCollectController(CollectController collectController) {
        ApplicationContextListener.collectController = collectController;
    }

    public static ClientServer getClientServer() {
        return clientServer;
    }

    public static void setClientServer(ClientServer clientServer) {
        ApplicationContextListener.clientServer = clientServer;
    }

    public static RouterScanController getRouterScanController() {
        return routerScanController;
    }

    public static void setRouterScanController(RouterScanController routerScanController) {
        ApplicationContextListener.routerScanController = routerScanController;
    }

    public static MySQLDataSourceManager getSqlCentstorage() {
        return sqlCentstorage;
    }

    public static void setSqlCentstorage(MySQLDataSourceManager sqlCentstorage) {
        ApplicationContextListener.sqlCentstorage = sqlCentstorage;
    }

    public static MySQLDataSourceManager getSqlCentreon() {
        return sqlCentreon;
    }

    public static void setSqlCentreon(MySQLDataSourceManager sqlCentreon) {
        ApplicationContextListener.sqlCentreon = sqlCentreon;
    }

    public static String getConfigurationPath() {
        return configurationPath;
    }

    /**
     * Changes the file that save and load both use, and the name the backup copy is derived from.
     */
    public static void setConfigurationPath(String configurationPath) {
        ApplicationContextListener.configurationPath = configurationPath;
    }

    public static String getReportingDir() {
        return reportingDir;
    }

    public static void setReportingDir(String reportingDir) {
        ApplicationContextListener.reportingDir = reportingDir;
    }

	/**
	 * Returns the folder derived in the constructor from the resolved path.
	 */
	public static String getImageProxyDir() {
		return imageProxyDir;
	}
    
}
