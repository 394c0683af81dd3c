/*
 * Handles one NAS client over its socket: it pushes client and collector status changes to that
 * client, sends heartbeats and configuration files, and checks the user's login against the
 * database. Status pushing works through listeners built here for a StatusSharedMemory, which
 * ignore events from any other source and write to the same socket as the send methods.
 * Authentication is a single request and reply exchange that blocks on the socket read.
 */
package fr.pelsator.nds.nvs.ClientsControllers;

import fr.fenvavio.com.nds.messages.ClientStatusEvent;
import fr.fenvavio.com.nds.messages.CollectorStatusEvent;
import fr.fenvavio.com.nds.messages.HeartBeatEvent;
import fr.fenvavio.com.protocols.NDSv3Protocol;
import fr.fenvavio.com.socket.SSLServerClient;
import fr.fenvavio.common.Xml2Utils;
import fr.fenvavio.sgbd.MySQL.MySQLDataSourceManager;
import fr.pelsator.nds.nvs.Controllers.ClientController;
import fr.pelsator.nds.nvs.Data.SharedMemories.MonitoringSharedMemory;
import fr.pelsator.nds.nvs.Data.SharedMemories.StatusSharedMemory;
import fr.pelsator.nds.nvs.MySQL.DbUser;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.sql.SQLException;
import java.util.Map;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class V3_NAS extends _PlayerV3 {
	private static final Logger _log = LoggerFactory.getLogger(V3_NAS.class);

	private SSLServerClient _socket;

	private MonitoringSharedMemory _sm;
	private MySQLDataSourceManager _sql;
	private StatusSharedMemory _status = null;

	public V3_NAS(SSLServerClient socket, StatusSharedMemory status, MonitoringSharedMemory sm, MySQLDataSourceManager sql, ClientController controller) {
		super(controller, socket);
		this._sql = sql;
		this._sm = sm;
		this._socket = socket;
		this._status = status;
	}

	public PropertyChangeListener getClientStatusChangeListener() {
		return new PropertyChangeListener() {
			// This method is called each time a property is changed in event
			// source
			@Override
			public void propertyChange(final PropertyChangeEvent event) {
				// check if event source is proper
				if (!(event.getSource() instanceof StatusSharedMemory))
					return;

				// Only "update" events are forwarded, and the new value is taken as the map of
				// client statuses and sent as one ClientStatusEvent. If the write fails, the
				// listener removes itself from the source, so a broken connection stops being
				// notified instead of failing on every later update.
				if (event.getPropertyName().equals("update")) {
					try {
						ClientStatusEvent csr = new ClientStatusEvent();
						csr.setClientsStatus((Map) event.getNewValue());
						_socket.write(csr);
					} catch (IOException e) {
						_log.error("Socket", e);
						((StatusSharedMemory) event.getSource()).removeClientStatusChangeListener(this);
					}
				}
			}
		};
	}

	public PropertyChangeListener getCollectorStatusChangeListener() {
		return new PropertyChangeListener() {
			// This method is called each time a property is changed in event
			// source
			@Override
			public void propertyChange(final PropertyChangeEvent event) {
				// check if event source is proper
				if (!(event.getSource() instanceof StatusSharedMemory))
					return;

				// This works like the client listener, but the map is sent as a
				// CollectorStatusEvent, and on a write failure the listener leaves the collector
				// listener list.
				if (event.getPropertyName().equals("update")) {
					try {
						CollectorStatusEvent csr = new CollectorStatusEvent();
						csr.setCollectorsStatus((Map) event.getNewValue());
						_socket.write(csr);
					} catch (IOException e) {
						_log.error("Socket", e);
						((StatusSharedMemory) event.getSource()).removeCollectorStatusChangeListener(this);
					}
				}
			}
		};
	}

	public void sendHeartBeat() throws IOException {
		_socket.write(new HeartBeatEvent());
	}

	public void sendConfiguration(String imagePath, String distantPath) throws IOException {
		File file = new File(imagePath);
		String output = null;

		if (file.exists()) {
			// The header carries the local file size and the target path given by the caller. The
			// file bytes follow on the socket right after it, so the two writes must stay in this
			// order. A null header sends nothing and returns without error.
			output = NDSv3Protocol.makeConfigurationTransfertHeader(file.length(), -1, distantPath);
			if (output != null) {
				_log.info("Send file : {}", distantPath);
				_socket.write(output);
				_socket.sendFile(file);
			}
		} else {
			// A missing local file is reported to the caller as an IOException naming the path.
			output = imagePath + " does not exist";
			throw new IOException(output);
		}
	}

	public boolean authentification() throws JDOMException, SocketException, IOException, SQLException {
		DbUser dbUser = new DbUser(_sql);
		boolean retour = false;

		Document xmlRequest = new Document();
		Element rootElement = new Element("request");
		rootElement.setAttribute("request", "userIdentification");
		xmlRequest.setRootElement(rootElement);

		// The request is a root element "request" whose attribute "request" is
		// "userIdentification", written in compact form. The next read is taken as the client's
		// whole reply.
		_socket.write(DocumentToString(xmlRequest));

		String reply = _socket.read();

		Element root = Xml2Utils.getRootElement(reply);
		if (root == null)
			return false;

		// The reply must have a root named userIdentification carrying login and password
		// attributes. A null root or any other root name gives false without querying the
		// database.
		if (root.getName().equals("userIdentification")) {
			String login = root.getAttributeValue("login");
			String password = root.getAttributeValue("password");

			retour = dbUser.validUserPassword(login, password);
		}

		return retour;
	}

	private String DocumentToString(Document doc) {
		XMLOutputter sortie = new XMLOutputter(Format.getCompactFormat());
		return sortie.outputString(doc);
	}

	@Override
	protected void processIncomingMessage(String type, String message) throws Exception {

	}
}
