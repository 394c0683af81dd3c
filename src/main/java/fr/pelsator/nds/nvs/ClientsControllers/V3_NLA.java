/*
 * Handles one NLA player connection: it authenticates the device from its key=value reply,
 * registers or updates it in the database, records its virtual element id and then processes
 * incoming SYSTEMINFO messages. The constructor replaces the inherited device object with an
 * NLA_Device. The getters and the setter cast to that type, so they rely on that replacement.
 */
package fr.pelsator.nds.nvs.ClientsControllers;

import fr.pelsator.nds.lib.commons.NHDSv2Protocol;
import fr.fenvavio.com.socket.SSLServerClient;
import fr.fenvavio.sgbd.MySQL.MySQLDataSourceManager;
import fr.pelsator.nds.nvs.Controllers.ClientController;
import fr.pelsator.nds.nvs.Data.NLA_Device;
import fr.pelsator.nds.nvs.Data.SharedMemories.MonitoringSharedMemory;
import fr.pelsator.nds.nvs.Data.SharedMemories.StatusSharedMemory;
import fr.pelsator.nds.nvs.Exception.DeviceAddedException;
import fr.pelsator.nds.nvs.Exception.DeviceNotConfiguredException;
import fr.pelsator.nds.nvs.Exception.DeviceNotValidatedException;
import fr.pelsator.nds.nvs.MySQL.DbDevice;
import fr.pelsator.nds.nvs.MySQL.DbDisplay;

import java.io.IOException;
import java.net.SocketException;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class V3_NLA extends _PlayerV3 {
	private static final Logger _log = LoggerFactory.getLogger(V3_NLA.class);

	private SSLServerClient _socket;

	private MySQLDataSourceManager _sql;
	private StatusSharedMemory _status = null;
	
	public boolean sendCompressSizeImage = false;

	public V3_NLA(SSLServerClient socket, StatusSharedMemory status, MonitoringSharedMemory sm, MySQLDataSourceManager sql, ClientController controller) {
		super(controller, socket);
		_device = new NLA_Device();

		this._sql = sql;
		this._socket = socket;

		this._status = status;
	}

	public int getVirtualElementId() {
		return ((NLA_Device) this._device).virtualHost_id;
	}

	public int getState() {
		return ((NLA_Device)this._device).state;
	}

	public void setState(int state) {
		((NLA_Device)this._device).state = state;
	}

	public void authentification()
			throws DeviceNotValidatedException, SocketException, IOException, SQLException, DeviceNotConfiguredException, DeviceAddedException {
		DbDevice dbDevice = new DbDevice(_sql);
		DbDisplay dbDisplay = new DbDisplay(_sql);

		_socket.write(NHDSv2Protocol.makePduAuthentication());

		String reply = _socket.read();
		// A reply without both the SOT and EOT markers is rejected as not validated before any
		// field is read.
		if (reply.contains("EOT") && reply.contains("SOT")) {
			_device.uuid = NHDSv2Protocol.getValueOf(reply, "MACADDRESS");
			_device.name = NHDSv2Protocol.getValueOf(reply, "HOSTNAME");
			_device.ipaddr = NHDSv2Protocol.getValueOf(reply, "IPADDRESS");
			_device.token = NHDSv2Protocol.getValueOf(reply, "DEVICETOKEN");
			_device.model = NHDSv2Protocol.getValueOf(reply, "MODEL");
			_device.version = NHDSv2Protocol.getValueOf(reply, "VERSION");

			if (_device.model.equals(""))
				_device.model = "other";

			// A device seen for the first time is inserted, and a display row is added only if
			// that insert succeeds. The call then ends with DeviceAddedException either way, so a
			// new device is not authenticated on this connection.
			if (!dbDevice.exist(_device)) {
				if (dbDevice.insertDevice(_device))
					dbDisplay.insertDisplay(_device, "3", "1", 0);

				throw new DeviceAddedException("Device added");
			}

			// Known devices are updated and then must be marked valid. Integer.decode reads the
			// virtual element id as decimal, 0x hex or leading-zero octal, so "010" gives 8.
			dbDevice.updateDevice(_device);

			// Check key and stop it if necessary
			if(!dbDevice.getValid(_device))
				throw new DeviceNotValidatedException("Not validated");

			((NLA_Device) this._device).virtualHost_id  = Integer.decode(dbDevice.getNlaVirtualElementId(_device));
		} else
			throw new DeviceNotValidatedException("Not validated");
	}

	public void initialization() throws IOException {
	}

	@Override
	protected void processIncomingMessage(String type, String message) throws SQLException {
		// Only SYSTEMINFO is handled, and its framing is stripped, so
		// SOT";"TYPE=SYSTEMINFO";"DATA=abc";"EOT leaves abc. That text is stored on the device,
		// published to the status memory under the device uuid and saved through the controller.
		if(type.equals("SYSTEMINFO")) {
			_log.debug("Receive system informations");
			// retrieve informations
			message = message.replaceFirst("SOT\";\"TYPE=SYSTEMINFO\";\"DATA=", "");
			int index = message.lastIndexOf("\";\"EOT");
			message = message.substring(0, index);
			_device.infos = message;

			// inform central observers
			_status.setClientInfos(_device.uuid, message);
			_controller.dbUpdateDevice(_device);
		}
	}
}
