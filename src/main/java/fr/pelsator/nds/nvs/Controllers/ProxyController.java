/*
 * Keeps a TLS connection to a proxy and answers the text commands it sends. On "new client" it
 * acknowledges and submits a new ClientController to ServerController. On "still there ?" it
 * replies and refreshes the keep-alive time. When the connection drops, or a read times out with
 * the last keep-alive more than 120 seconds old, the connection is closed. It reconnects after
 * three seconds, until cancel is called from another thread.
 */
package fr.pelsator.nds.nvs.Controllers;

import fr.fenvavio.com.socket.SSLClient;
import fr.pelsator.nds.nsas.server.ServerController;
import fr.pelsator.nds.nvs.Data.SharedMemories.MonitoringSharedMemory;
import fr.pelsator.nds.nvs.Data.SharedMemories.StatusSharedMemory;

import java.net.SocketTimeoutException;
import java.sql.SQLException;
import java.time.Duration;
import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyController extends Thread {

	private static final Logger _log = LoggerFactory.getLogger(ProxyController.class);
	private final String address;
	private final int port;
	private final String keystore;
	private final String keyStorePass;
	private final String keyPass;
	/**
	 * Volatile so that a cancel from another thread is seen by run. It is checked only between
	 * reads, so stopping can wait for the current read's timeout.
	 */
	private volatile boolean stopped = false;
	private LocalDateTime lastKeepAliveMessage = LocalDateTime.now();
	private static final int keepAliveTimeOut = 120; // Seconds
	/**
	 * Counts the clients started over the thread's life and is reset only when run ends.
	 */
	private long numberOfClients = 0;

	public ProxyController(String address, int port, String keystore, String keyStorePass, String keyPass) {
		this.address = address;
		this.port = port;
		this.keystore = keystore;
		this.keyPass = keyPass;
		this.keyStorePass = keyStorePass;
	}

	@Override
	public void run() {
		this.setName("Proxy Controller");
		while (!stopped) {
			SSLClient proxy = new SSLClient();

			try {
				proxy.connect(keystore, keyStorePass, keyPass, address, port, 0, false);
				// The keep-alive clock restarts on each connect, so every connection gets a full
				// 120 seconds.
				lastKeepAliveMessage = LocalDateTime.now();
				String line = "";
				// Starting line at "" lets the first pass in. A literal "null" reply ends this
				// connection through this condition.
				while (!isStopped() && proxy.isConnected() && (line == null || !line.equals("null"))) {
					try {
						// Waits up to 60 seconds. A timeout raises SocketTimeoutException, which
						// is handled below.
						line = proxy.read(60000);
						// A null or empty reply only pauses one second. The text "null" also
						// pauses, then the loop condition exits.
						if (line == null || "null".equals(line) || line.isEmpty()) {
							Thread.sleep(1000);
							continue;
						}
						switch (line) {
							case "new client":
								proxy.write("ok");
								_log.info("New client creation");
								try {
									ServerController.getInstance().executeNewClient(new ClientController(keystore,
											keyStorePass, keyPass, address, port, 15000,
											StatusSharedMemory.getInstance(),
											MonitoringSharedMemory.getInstance(),
											ServerController.getInstance().sqlDataSourceManager));
								} catch (SQLException e) {
									e.printStackTrace();
								}
								// The count rises even when creating the client threw
								// SQLException.
								numberOfClients++;
								System.out.println("Proxy started " + numberOfClients + " clients");
								break;
							case "still there ?":
								lastKeepAliveMessage = LocalDateTime.now();
								proxy.write("yes i am");
								_log.info("Proxy asked if I'm still there");
								break;
							default:
								_log.info("Unknow order : " + line);
						}
					} catch (SocketTimeoutException e) {
						// Example: with the last keep-alive 121 seconds ago, 121 > 120 breaks out
						// and the connection is reconnected. At exactly 120 seconds the read is
						// retried.
						long duration = Duration.between(lastKeepAliveMessage, LocalDateTime.now()).getSeconds();
						if (duration > keepAliveTimeOut) {
							_log.error("Proxy last keep alive message exceed " + keepAliveTimeOut + "s" + " (" +
									duration + "s)");
							break;
						}
					}
				}
			} catch (Exception e) {
				_log.error("Proxy exception", e);
			} finally {
				// Closing in finally releases the connection after every attempt, including failed
				// ones.
				if (proxy != null)
					proxy.close();
			}
			try {
				// The three-second pause keeps an unreachable proxy from causing a tight reconnect
				// loop.
				sleep(3_000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		numberOfClients = 0;
	}

	public boolean isStopped() {
		return stopped;
	}

	public void cancel() {
		this.stopped = true;
	}

}
