/*
 * Accepts SSL client connections on its own thread and runs each one as a ClientController on a
 * cached thread pool. It keeps a registry of live controllers, which the controllers add and
 * remove themselves from. run opens the server socket from the shared configuration, sends a start
 * mail on a background thread, then accepts clients until running is cleared. On exit it closes
 * the socket and sends a stop mail. terminate clears the flag, asks each registered controller to
 * stop, closes the socket, interrupts the pool and waits up to ten seconds.
 */
package fr.pelsator.nds.ncas.server;

import fr.sollafen.blackmagic.NameableThreadFactory;
import fr.fenvavio.com.mail.SendMail;
import fr.fenvavio.com.socket.SSLServer;
import fr.pelsator.nds.ncas.session.ConfigurationModel;
import fr.pelsator.nds.ncas.session.SharedMemory;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serveur SSL acceptant les connexions des clients
 */
public class ClientServer extends Thread {
	private final static Logger _log = LoggerFactory.getLogger(ClientServer.class);
	// Threads Connected
	private ArrayList<ClientController> _tabClients = new ArrayList<ClientController>();
	/**
	 * Counted separately from the list and changed only inside the synchronized add and remove
	 * methods.
	 */
	private int _nbClients = 0;
	// Keep server alive
	private volatile boolean running = true;
	private SSLServer ss = null;

	private final ExecutorService clientsExecutorService;

	/**
	 * Constructeur
	 */
	public ClientServer() {
		super();
		setName("ClientServer");
		ThreadFactory threadFactory = new NameableThreadFactory("Clients");
		// A cached pool gives each client its own thread, with no limit on concurrent clients.
		this.clientsExecutorService = Executors.newCachedThreadPool(threadFactory);
	}

	/**
	 * Boucle principale
	 */
	@Override
	public void run() {

		_log.info("Start server");

		final ConfigurationModel cm = SharedMemory.getInstance().getConfiguration();

		try {
			// Initialize listening
			_log.info("Start server with keystore : {}", cm.getServerKeystore());
			ss = new SSLServer(cm.getServerPort(), 3000, cm.getServerKeystore(), cm.getServerKeystorePass(), cm.getServerKeyPass(), true, true);

			/**
			 * Send the start notification mail in background
			 */
			new Thread(new Runnable() {
				@Override
				public void run() {
					SendMail.sendMail("no-reply@mailer.example", cm.getCollectorAdminMail(), "[INFO] NDS Nagios collector start - "
							+ cm.getCollectorPrefix(),
							"NDS Collector start successfully." + "\nListen port : " + cm.getServerPort(), "smtp.mailer.example", "587",
							"no-reply",
							"<SMTP_PASSWORD>");
				}
			}).start();

			// Main boucle for client
			while (running) {
				try {
					// Each accepted socket gets a new controller sharing the same configuration.
					// Accept errors are printed and the loop goes on, so running is rechecked
					// after every accept.
					clientsExecutorService.execute(new ClientController(ss.accept(), cm));
				} catch (SocketTimeoutException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			_log.error("Exception", e);
		} finally {

			try {
				if (ss != null) {
					if (!ss.isClosed()) {
						ss.close();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			new Thread(new Runnable() {
				@Override
				public void run() {
					SendMail.sendMail("no-reply@mailer.example", cm.getCollectorAdminMail(), "[INFO] NDS Nagios collector start -  stopped",
							"NDS Collector is stopped.\n", "smtp.mailer.example",
							"587", "no-reply", "<SMTP_PASSWORD>");
				}
			}).start();
		}

		System.out.println("ClientServer stop");
	}

	/**
	 * Suppression d'un client de la liste
	 * @param client : client à supprimer
	 */
	public synchronized void delClient(ClientController client) {
		_log.debug("Client quit {}", client.getClientInfo());
		// Decrements whether or not the client is still in the list.
		_nbClients--;
		if (_tabClients.contains(client)) {
			_tabClients.remove(client);
		}
	}

	/**
	 * Ajout d'un client dans la liste
	 * @param client : client à ajouter
	 */
	public synchronized void addClient(ClientController client) {
		_nbClients++;
		_tabClients.add(client);
		_log.debug("New client {}", client.getClientInfo());
	}

	/**
	 * Retourne le nombre de clients
	 * @return nombre de clients connecté
	 */
	public synchronized int getNbClients() {
		return _nbClients;
	}

	/**
	 * Return true if server is running
	 * @return Server status
	 */
	public boolean isRunning() {
		return running;
	}

	/**
	 * Set the running status
	 * @param running
	 */
	public void setRunning(boolean running) {
		this.running = running;
	}

	/**
	 * Terminate server
	 */
	public void terminate() {
		_log.info("Terminate Client server");
		setRunning(false);

		// close only sets each controller's flag; shutdownNow below interrupts the pool threads.
		for (ClientController c : _tabClients) {
			c.close();
		}

		try {
			ss.close();
		} catch (Exception e) {
		}
		this.clientsExecutorService.shutdownNow();
		try {
			_log.info("Await clients termination");
			System.out.println("Await clients termination (10s)");
			// Returns when all client threads have ended or after ten seconds, whichever comes
			// first.
			this.clientsExecutorService.awaitTermination(10L, TimeUnit.SECONDS);
		} catch (InterruptedException e1) {
			_log.error("Await termination timeout");
		}
	}
}
