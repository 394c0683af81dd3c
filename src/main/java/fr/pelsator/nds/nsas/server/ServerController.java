/*
 * Supervises the server from its own thread, restarting all of its services whenever any of them
 * stops. The constructor registers the singleton, loads the licence and creates a cached thread
 * pool for client sessions. Each pass of run calls initialize (wait for MySQL, then remote
 * control, collect, proxies and virtual elements) and startSSLServer, sends start notices, and
 * polls health about every ten seconds. When a check fails or an exception escapes, the finally
 * block tears everything down in a fixed order and the loop restarts after one second. Accepted
 * SSL connections are checked against the licence limit and server mode before going to the pool.
 */
package fr.pelsator.nds.nsas.server;

import fr.sollafen.blackmagic.NameableThreadFactory;
import fr.fenvavio.com.socket.SSLServer;
import fr.fenvavio.com.socket.SSLServerClient;
import fr.fenvavio.common.FileUtils;
import fr.fenvavio.common.Licence;
import fr.fenvavio.sgbd.MySQL.MySQLDataSourceManager;
import fr.pelsator.nds.nsas.session.ConfigurationModel;
import fr.pelsator.nds.nsas.session.SharedMemory;
import fr.pelsator.nds.nsas.web.context.ApplicationContextListener;
import fr.pelsator.nds.nvs.Controllers.ClientController;
import fr.pelsator.nds.nvs.Controllers.CollectController;
import fr.pelsator.nds.nvs.Controllers.NotificationController;
import fr.pelsator.nds.nvs.Controllers.ProxyController;
import fr.pelsator.nds.nvs.Controllers.RemoteControlServer;
import fr.pelsator.nds.nvs.Controllers.VirtualElementController;
import fr.pelsator.nds.nvs.Data.ProxyConfiguration;
import fr.pelsator.nds.nvs.Data.SharedMemories.BroadcastSharedMemory;
import fr.pelsator.nds.nvs.Data.SharedMemories.MonitoringSharedMemory;
import fr.pelsator.nds.nvs.Data.SharedMemories.StatusSharedMemory;
import fr.pelsator.nds.nvs.Data.SharedMemories.ViewSharedMemory;
import fr.pelsator.nds.nvs.Exception.InvalidLicenceException;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.jdom2.JDOMException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerController extends Thread {

	/**
	 * Returns the most recently constructed controller, or null before any constructor has run.
	 */
	public static ServerController getInstance() {
		return ServerController.instance;
	}

	public static ServerController instance;

	private static final Logger _log = LoggerFactory.getLogger(ServerController.class);

	private SSLServer ss = null;

	/**
	 * Main loop flag: clearing it through setActive ends the MySQL wait in initialize, the
	 * ten-second health poll within about half a second, and finally the outer loop of run.
	 */
	private boolean ACTIVE = true;

	public MySQLDataSourceManager sqlDataSourceManager = null;

	private RemoteControlServer rcs = null;

	private VirtualElementController vhWorker = null;

	private CollectController collectWorker = null;

	/**
	 * Reset by every initialize call, so getUptime measures time since the latest restart cycle
	 * rather than since the first start.
	 */
	private long startTime = 0;

	/**
	 * Ensures the connection-limit warning is logged once per stretch of rejected connections; it
	 * is reset as soon as a connection is admitted again.
	 */
	private boolean connectionLimitHasBeenNotified = false;

	protected static Licence licence = new Licence();
	/**
	 * Built during class initialization from getLicenceToken, so ApplicationContextListener.uuid
	 * must already be set when this class is first loaded.
	 */
	public final static String LICKEY = "@^" + getLicenceToken() + "#4";

	/**
	 * Static and shared by all instances; each constructor call replaces it, and run only shuts it
	 * down after the outer loop ends.
	 */
	private static ExecutorService clients = null;

	public ServerController() throws InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException,
			IllegalBlockSizeException, IOException, JDOMException,
			InvalidLicenceException {
		// Assigned before loadLicence, so getInstance returns this object even when the licence
		// load throws.
		ServerController.instance = this;

		loadLicence();

		// A cached pool gives each concurrent client session its own thread and reuses idle ones,
		// so the thread count follows the number of open sessions.
		final ThreadFactory threadFactory = new NameableThreadFactory("Client");
		ServerController.clients = Executors
				.newCachedThreadPool(threadFactory);
	}

	/**
	 * Proxy threads started by startProxiesController; emptied again by stopProxiesController.
	 */
	final List<ProxyController> pcl = new ArrayList<ProxyController>();

	private void startProxiesController(final ConfigurationModel conf) {
		// Stopping earlier proxies first keeps repeated restart cycles from piling up proxy
		// threads.
		stopProxiesController();
		for (final ProxyConfiguration proxy : conf.proxies) {
			final ProxyController pc = new ProxyController(
					proxy.getAddress(), proxy.getPort(), proxy.getKeyStorePath(),
					proxy.getKeyStorePass(), proxy.getKeyPass());
			// Daemon threads, so a proxy left running does not keep the JVM alive.
			pc.setDaemon(true);
			pc.start();
			this.pcl.add(pc);
		}
	}

	private void stopProxiesController() {
		_log.info("Stop proxy controllers");
		for (final ProxyController pc : this.pcl) {
			if (pc != null) {
				// Each proxy is cancelled and then interrupted, and null entries are skipped
				// before the list is cleared.
				pc.cancel();
				pc.interrupt();
			}
		}
		this.pcl.clear();
	}

	private void initialize() throws UnrecoverableKeyException,
			KeyManagementException, KeyStoreException,
			NoSuchAlgorithmException, CertificateException,
			FileNotFoundException, IOException, SQLException {
		final ConfigurationModel configuration = SharedMemory.getInstance()
				.getConfiguration();

		// Uptime restarts here on every cycle, even if the MySQL wait below never succeeds.
		this.startTime = System.currentTimeMillis();

		this.sqlDataSourceManager = new MySQLDataSourceManager("//"
				+ configuration.getSqlAddress() + "/"
				+ configuration.getSqlDatabase(), configuration.getSqlUser(),
				configuration.getSqlPass(), 5, true);

		System.out.print("Test MySQL connection ");
		System.out.flush();
		// First probe; its exception is ignored because success is read back through
		// isLastConnectionSuccess in isMysqlConnected.
		try {
			final Connection c = this.sqlDataSourceManager.getConnection();
			c.close();
		} catch (final Exception e) {
		}

		// Retries once per second, printing a dot per attempt, until the data source reports
		// success or the controller is deactivated.
		while (this.ACTIVE && this.isMysqlConnected() == false) {
			System.out.print(".");
			System.out.flush();
			try {
				final Connection c = this.sqlDataSourceManager.getConnection();
				c.close();
			} catch (final Exception e) {
			}

			try {
				Thread.sleep(1000);
			} catch (final InterruptedException e) {
			}
		}
		// Returning here leaves remote control, collect, proxies and virtual elements unstarted in
		// this pass.
		if (this.ACTIVE == false) {
			return;
		}

		// A port of zero or less skips remote control; a null rcs is treated as running by
		// isRemoteControlServerRunning, so the health loop still runs.
		if (configuration.remoteControlPort > 0) {
			_log.info("Start remote control service");
			this.rcs = new RemoteControlServer(
					StatusSharedMemory.getInstance(),
					configuration.remoteControlPort);
			this.rcs.start();
		}

		_log.info("Initialize collect");
		this.collectWorker = new CollectController(
				MonitoringSharedMemory.getInstance(),
				BroadcastSharedMemory.getInstance(),
				StatusSharedMemory.getInstance());
		this.collectWorker.start();

		// Proxies are started after the collect worker and before the virtual element controller.
		this.startProxiesController(configuration);

		_log.info("Initialize VirtualElements controller");
		this.vhWorker = new VirtualElementController(
				MonitoringSharedMemory.getInstance());
		this.vhWorker.start();
	}

	@Override
	public void run() {
		// Read once when the thread starts and used for notification texts, while startSSLServer
		// reads the configuration again on each cycle.
		final ConfigurationModel configuration = SharedMemory.getInstance()
				.getConfiguration();

		try {

			// Each pass is one full start, monitor and teardown cycle.
			while (this.isActive()) {
			try {
				try {
					ServerController._log.info("Start NVS Server");
					this.initialize();

					ServerController._log.info("Start SSL Server");

					// ------------------------------------------------------------------
					// SSL Server
					// ------------------------------------------------------------------
					try {
						// A failed SSL start is only printed; ss then stays null,
						// isSslServerRunning is false, the health loop is skipped and the teardown
						// and restart follow at once.
						this.startSSLServer(SharedMemory.getInstance()
								.getConfiguration());
					} catch (final Exception e) {
						e.printStackTrace();
					}

					// ------------------------------------------------------------------
					// LICENCE
					// ------------------------------------------------------------------
					ServerController._log.info(
							"Licence allows {} connections !",
							this.getLicence().getLimitePlayer());

					// Sent on every cycle, so each automatic restart produces another start
					// notice; the SMS goes out only when configuration.sms is set.
					NotificationController.getInstance().sendMail(
							configuration.serverContact,
							"[INFO] " + configuration.serverName
									+ " NDS server start",
							"NDS Server start successfully on port : "
									+ configuration.serverPort);
					if (configuration.sms) {
						NotificationController.getInstance().sendSms(
								configuration.smsContact,
								"[INFO] NDS server start",
								"[" + configuration.serverName
										+ "][INFO]\nNDS Server start successfully on port : "
										+ configuration.serverPort);
					}

					// All six conditions must hold; isMysqlConnected depends on the result of the
					// last connection attempt, which the probe below refreshes.
					while (this.isActive() && this.isSslServerRunning()
							&& this.isCollectControllerRunning()
							&& this.isRemoteControlServerRunning()
							&& this.isVirtualElementControllerRunning()
							&& this.isMysqlConnected()) {
						try {
							// The borrowed connection is closed immediately; it only refreshes the
							// data source's last-connection status.
							this.sqlDataSourceManager.getConnection().close();
						} catch (final Exception e) {
							ServerController._log.info("Mysql test fail");
						}

						// 20 sleeps of 500 ms give a probe about every 10 seconds, while isActive
						// is rechecked every half second.
						for (int i = 0; i < 20 && this.isActive(); i++) {
							Thread.sleep(500);
						}
					}

					// These logs show which condition ended the health loop.
					ServerController._log.info("Server controller active = "
							+ this.isActive());
					ServerController._log.info("SSl Server Running = "
							+ this.isSslServerRunning());
					ServerController._log.info("Collect Controller Running = "
							+ this.isCollectControllerRunning());
					ServerController._log
							.info("Remote ControlServer Running = "
									+ this.isRemoteControlServerRunning());
					ServerController._log
							.info("Virtual Element Controller Running = "
									+ this.isVirtualElementControllerRunning());
					ServerController._log.info("Mysql Connected = "
							+ this.isMysqlConnected());

				} catch (final UnrecoverableKeyException e) {
					// Each network or keystore failure from initialize is logged and the pass goes
					// on to the teardown; the outer loop then restarts.
					ServerController._log.error("Network", e);
				} catch (final KeyManagementException e) {
					ServerController._log.error("Network", e);
				} catch (final KeyStoreException e) {
					ServerController._log.error("Network", e);
				} catch (final NoSuchAlgorithmException e) {
					ServerController._log.error("Network", e);
				} catch (final CertificateException e) {
					ServerController._log.error("Network", e);
				} catch (final FileNotFoundException e) {
					ServerController._log.error("Network", e);
				} catch (final IOException e) {
					ServerController._log.error("Network", e);
				} catch (final Exception e) {
					ServerController._log.error("Unknown", e);
				} finally {
					/*
					 * STOP EVERY CONNECTIONS
					 */
					try {
						ServerController._log.info("Stop clients controllers");
						// Teardown order is clients, views, virtual elements, collect, SSL server,
						// proxies, SQL pool, remote control; each step has its own try so one
						// failure does not skip the rest.
						StatusSharedMemory.getInstance().stopAllClients();
					} catch (final Exception e) {
						ServerController._log.warn("Unable to stopAll clients",
								e);
					}

					/*
					 * STOP EVERY VIEWS
					 */
					try {
						ServerController._log.info("Stop view controllers");
						ViewSharedMemory.getInstance().stopAllViews();
					} catch (final Exception e) {
						ServerController._log.warn("Unable to stopAll views", e);
					}

					/*
					 * STOP VIRTUAL HOSTS
					 */
					if (this.vhWorker != null) {
						try {
							// Flag cleared, thread interrupted, then up to 2 seconds allowed for
							// it to end.
							this.vhWorker.setActive(false);
							this.vhWorker.interrupt();
							this.vhWorker.join(2000);
						} catch (final Exception e) {
							ServerController._log
									.warn("Unable to stop virtual element controller",
											e);
						}
					}

					/*
					 * STOP COLLECT
					 */
					try {
						ServerController._log
								.info("Stop collector controllers");
						System.out.println("Stop collector controllers");
						this.collectWorker.stopCollect();
						// Waits up to 10 seconds for the collect worker to finish after
						// stopCollect.
						this.collectWorker.join(10000);
						System.out.println("Stop collector controllers ended");
					} catch (final Exception e) {
						ServerController._log.warn(
								"Unable to stop collect worker", e);
						e.printStackTrace();
					}

					/* stop sslServer */
					try {
						ServerController._log.info("Stop player server");
						// stopSSLServer nulls ss, so the next cycle builds a fresh SSL server.
						this.stopSSLServer();
					} catch (final Exception e) {
						ServerController._log.warn(
								"Unable to stop SSL Service", e);
					}

					// Stop proxies
					try {
						this.stopProxiesController();
					} catch (final Exception e) {
						ServerController._log.warn("Unable to close proxies", e);
					}

					try {
						// The data source manager is recreated by the next initialize call.
						this.sqlDataSourceManager.closeConnection();
					} catch (final Exception e) {
						ServerController._log.warn(
								"Unable to close sql DataSourceManager", e);
						e.printStackTrace();
					}

					if (this.rcs != null) {
						try {
							// rcs is interrupted even when close throws an IOException.
							this.rcs.close();
						} catch (final IOException e) {
							ServerController._log.error(
									"Close remote control server", e);
						}
						this.rcs.interrupt();
					}

				}
				ServerController._log.info("Server Controller terminated");
			} catch (final Exception e) {
				ServerController._log.error("Main", e);
			} finally {
				// One-second pause between cycles, after a normal teardown as well as after an
				// exception.
				Thread.sleep(1000);
			}
		}
		// nds server off

		ServerController._log.info("Shutdown clients (10s)");
		System.out.println("Shutdown clients (10s)");
		// shutdownNow interrupts running client sessions and drops queued ones; up to 10 seconds
		// are then allowed for them to end.
		ServerController.clients.shutdownNow();
		ServerController.clients.awaitTermination(10, TimeUnit.SECONDS);
		ServerController._log.info("Clients are stopped");
		System.out.println("Clients are stopped");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public boolean isSslServerRunning() {
		// Running means the thread exists, is alive, and its socket is neither closed nor
		// interrupted.
		return this.ss != null && this.ss.isAlive() && !this.ss.isClosed()
				&& !this.ss.isInterrupted();
	}

	private void stopSSLServer() throws IOException {
		if (this.ss != null) {
			// Closing first ends the accept loop; interrupt and a 5-second join follow only when
			// the thread is still alive.
			this.ss.close();
			if (this.ss.isAlive()) {
				this.ss.interrupt();
				try {
					this.ss.join(5000);
				} catch (final InterruptedException e) {
					ServerController._log.error("Unable to stop SSL Server", e);
				}
			}
			// Cleared even when the join was interrupted, so isSslServerRunning reports false
			// afterwards.
			this.ss = null;
		}
	}

	/**
	 * The socket timeout is configured in seconds and converted here, so a setting of 30 gives
	 * 30000 ms.
	 */
	private void startSSLServer(final ConfigurationModel configuration)
			throws UnrecoverableKeyException, KeyManagementException,
			KeyStoreException, NoSuchAlgorithmException, CertificateException,
			FileNotFoundException, IOException {

		// Generate a sslserver on port serverPort
		this.ss = new SSLServer(configuration.serverPort,
				configuration.getSocketTimeout() * 1000,
				configuration.getServerKeystore(),
				configuration.getServerKeystorePass(),
				configuration.getServerKeyPass(), true, false, false);

		// Called for each accept event; only events whose new value is an SSLServerClient are
		// handled.
		this.ss.addAcceptListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(final PropertyChangeEvent evt) {
				if (evt.getNewValue() instanceof SSLServerClient) {
					try {
						// The limit is read from the licence on every connection; -1 means
						// unlimited.
						final int _maxConnections = ServerController.this
								.getLicence().getLimitePlayer();
						// With a limit of 10, a connection arriving while 9 clients are active is
						// admitted, and one arriving with 10 active is refused.
						if (StatusSharedMemory.getInstance()
								.getNbActiveClients() < _maxConnections
								|| _maxConnections == -1) {
							ServerController.this.connectionLimitHasBeenNotified = false;

							// MAINTENANCE closes the new connection at once, ON hands it to the
							// client pool, and any other mode leaves it untouched.
							switch (configuration.getMode()) {
							case MAINTENANCE:
								((SSLServerClient) evt.getNewValue()).close();
								break;

							case ON:
								ServerController.this
										.executeNewClient(new ClientController(
												(SSLServerClient) evt
														.getNewValue(),
												StatusSharedMemory
														.getInstance(),
												MonitoringSharedMemory
														.getInstance(),
												ServerController.this.sqlDataSourceManager));
								break;
							default:
								break;
							}
						} else {
							// Logged once per stretch of refusals; the flag is cleared when a
							// connection is admitted.
							if (ServerController.this.connectionLimitHasBeenNotified == false) {
								ServerController.this.connectionLimitHasBeenNotified = true;
								ServerController._log
										.warn(
												"Maximum number of connections has been reached ! {}/{}",
												StatusSharedMemory.getInstance()
														.getNbActiveClients(),
												_maxConnections);
							}

						}
					} catch (final SQLException e) {
						// An SQLException during the admission check is logged, and that
						// connection is not handed to the pool.
						ServerController._log.error("MySQL", e);
					}
				}
			}
		});
		this.ss.start();
	}

	public void executeNewClient(final ClientController client) {
		// After the pool has been shut down at the end of run, execute throws
		// RejectedExecutionException.
		ServerController.clients.execute(client);
	}

	public boolean isCollectControllerRunning() {
		// Null before the first initialize reaches the collect step; alive and not interrupted
		// otherwise.
		return this.collectWorker != null
				&& this.collectWorker.isAlive()
				&& this.collectWorker.isInterrupted() == false;
	}

	public boolean isVirtualElementControllerRunning() {
		return this.vhWorker != null && this.vhWorker.isAlive()
				&& !this.vhWorker.isInterrupted();
	}

	public boolean isRemoteControlServerRunning() {
		// Remote control is optional: a null rcs counts as running so it does not end the health
		// loop.
		return this.rcs == null
				|| (this.rcs.isAlive() && !this.rcs.isInterrupted());
	}

	public long getUptime() {
		// Milliseconds since the latest initialize call.
		return System.currentTimeMillis() - this.startTime;
	}

	public boolean isActive() {
		return this.ACTIVE;
	}

	public void setActive(final boolean active) {
		this.ACTIVE = active;
	}

	public CollectController getCollectWorker() {
		return this.collectWorker;
	}

	public boolean isMysqlConnected() {
		// Uses the result of the last connection attempt rather than opening a new connection.
		return this.sqlDataSourceManager != null
				&& this.sqlDataSourceManager.isLastConnectionSuccess();
	}

	// ------------------------------------------------------------------
	// LICENCE
	// ------------------------------------------------------------------
	public static String getLicenceToken() {
		// Dashes and colons are stripped and the first 10 characters kept, so a uuid of
		// 1234-5678-9abc gives 123456789a; fewer than 10 remaining characters makes substring
		// throw.
		return ApplicationContextListener.uuid.replace("-", "")
				.replace(":", "").substring(0, 10);
	}

	private void loadLicence() throws InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException,
			IllegalBlockSizeException, IOException, JDOMException,
			InvalidLicenceException {
		// Without a licence file only a warning is logged, and the static Licence keeps its
		// default state.
		if (new File(ApplicationContextListener.getPathLicenceFile()).exists()) {
			ServerController._log.info("Load licence");

			try {
				ServerController.licence.load(ServerController.LICKEY,
						FileUtils.readFile(ApplicationContextListener
								.getPathLicenceFile()));
			} catch (final BadPaddingException e) {
				// A BadPaddingException from the load is rethrown as InvalidLicenceException
				// naming the uuid, which aborts the constructor.
				throw new InvalidLicenceException("Licence key or path invalid for "
						+ ApplicationContextListener.uuid, e);
			}

			// Logs the loaded licence: name, validity period, limits, and each enabled option.
			ServerController._log.info("Licence : {}",
					ServerController.licence.getName());
			ServerController._log.info(" .from {} to {}", new Date(
					ServerController.licence.getStartDate()), new Date(
					ServerController.licence.getEndDate()));
			ServerController._log.info(" .max players {}",
					ServerController.licence.getLimitePlayer());
			ServerController._log.info(" .max objects {}",
					ServerController.licence.getNagiosLimiteObjet());
			ServerController._log.info(" .max collectors {}",
					ServerController.licence.getLimiteCollecteur());
			if (ServerController.licence.isModeBeta()) {
				ServerController._log.info(" .mode beta autorisé");
			}
			if (ServerController.licence.isModuleNagios()) {
				ServerController._log.info(" .module nagios");
			}
			if (ServerController.licence.isModuleNavigation()) {
				ServerController._log.info(" .module navigation");
			}
			if (ServerController.licence.isModuleRs2i()) {
				ServerController._log.info(" .module rs2i");
			}
			if (ServerController.licence.isModuleJ3tel()) {
				ServerController._log.info(" .module j3tel");
			}
			if (ServerController.licence.isModuleWall()) {
				ServerController._log.info(" .module wall");
			}
			if (ServerController.licence.isModulePartner()) {
				ServerController._log.info(" .module partner");
			}
			if (ServerController.licence.isModuleZimbra()) {
				ServerController._log.info(" .module zimbra");
			}

		} else {
			ServerController._log
					.warn("Unable to determine licence, Restrictive mode");
		}

	}

	public Licence getLicence() {
		// Returns the shared static licence that the accept listener reads for every new
		// connection.
		return ServerController.licence;
	}

}
