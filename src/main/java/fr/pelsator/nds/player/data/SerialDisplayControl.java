package fr.pelsator.nds.player.data;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Display (TV) controlled through a serial port. The port is opened as the device file the
 * system lists (Device.getCommPorts). No TV command set is known here, so the manufacturer of
 * the display stays unknown and initialize() reports it as not determined.
 */
public class SerialDisplayControl {
	private static final Logger _log = LoggerFactory.getLogger(SerialDisplayControl.class);

	private final String port;
	private RandomAccessFile serial = null;
	private String manufacturer = null;

	public SerialDisplayControl(String port) {
		this.port = port;
	}

	/**
	 * Opens the port.
	 * @return true when the type of the display connected to it is known
	 * @throws InactiveSerialDisplayControllerException when the port can't be opened
	 */
	public boolean initialize() throws InactiveSerialDisplayControllerException {
		try {
			serial = new RandomAccessFile(port, "rw");
		} catch (IOException e) {
			throw new InactiveSerialDisplayControllerException(port, e);
		}
		return manufacturer != null;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public void close() {
		if (serial != null) {
			try {
				serial.close();
			} catch (IOException e) {
				_log.debug("Close {}", port, e);
			}
			serial = null;
		}
	}
}
