/*
 * Serves one connected display player over the NHDS text protocol. authentification() reads the
 * player's handshake PDU, then registers or refreshes the device and its screens in MySQL. It
 * builds each display's view program in _device and subscribes one shared listener to every view
 * it uses. View updates arrive through processUpdate, which clones the XML, prunes it, cuts zoned
 * views into separately numbered copies and queues the result for the socket. Client PDUs go
 * through processIncomingMessage, and switchConfig and the send*ViewForDisplay methods rotate
 * views. The three HashMaps keyed by configuration id, including the offset ids of zoned copies,
 * hold the per-view state these methods share.
 */
package fr.pelsator.nds.nvs.ClientsControllers;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.StaxDriver;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import fr.pelsator.nds.lib.commons.NHDSv2Protocol;
import fr.fenvavio.com.snmp.workers.SnmpClient;
import fr.fenvavio.com.socket.SSLServerClient;
import fr.fenvavio.common.BleDeviceModel;
import fr.fenvavio.common.BuildInfo;
import fr.fenvavio.common.WirelessLANModel;
import fr.fenvavio.nvs.WebServices.WSRawDatastore;
import fr.fenvavio.sgbd.MySQL.MySQLDataSourceManager;
import fr.pelsator.nds.lib.player.models.ActionsModels.ActionModel;
import fr.pelsator.nds.lib.player.models.ActionsModels.ActionRemoteSnmpSetModel;
import fr.pelsator.nds.lib.player.models.ActionsModels.ActionRemoteTelnetModel;
import fr.pelsator.nds.lib.player.models.ActionsModels.ActionSwitchViewModel;
import fr.pelsator.nds.nsas.session.SharedMemory;
import fr.pelsator.nds.nvs.Controllers.ClientController;
import fr.pelsator.nds.nvs.Controllers.NotificationController;
import fr.pelsator.nds.nvs.Controllers.ViewController;
import fr.pelsator.nds.nvs.Data.DisplayViewRelation;
import fr.pelsator.nds.nvs.Data.NDS_Device;
import fr.pelsator.nds.nvs.Data.NDS_User;
import fr.pelsator.nds.nvs.Data.SharedMemories.BroadcastSharedMemory;
import fr.pelsator.nds.nvs.Data.SharedMemories.StatusSharedMemory;
import fr.pelsator.nds.nvs.Data.SharedMemories.ViewSharedMemory;
import fr.pelsator.nds.nvs.Exception.ConfigurationNotExistException;
import fr.pelsator.nds.nvs.Exception.DeviceAddedException;
import fr.pelsator.nds.nvs.Exception.DeviceEmptyUUIDException;
import fr.pelsator.nds.nvs.Exception.DeviceNotConfiguredException;
import fr.pelsator.nds.nvs.Exception.DeviceNotValidatedException;
import fr.pelsator.nds.nvs.Languages.V3_NHDSText;
import fr.pelsator.nds.nvs.MySQL.DbDevice;
import fr.pelsator.nds.nvs.MySQL.DbDisplay;
import fr.pelsator.nds.nvs.MySQL.DbDisplayControl;
import fr.pelsator.nds.nvs.MySQL.DbUser;
import fr.pelsator.nds.nvs.XML.ServerFieldsFilter;
import fr.pelsator.nds.nvs.XML.UnChangedFilter;
import fr.pelsator.nds.nvs.XML.metricFilter;
import fr.pelsator.nds.nvs.XML.noChildFilter;
import fr.pelsator.nds.nvs.XML.noGraphChildFilter;
import fr.pelsator.nds.nvs.XML.noNotification;
import fr.pelsator.nds.nvs.XML.offsetFilter;
import fr.pelsator.nds.nvs.XML.zoneFilter;

import java.awt.Point;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.UUID;

import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.filter.Filters;
import org.jdom2.xpath.XPathExpression;
import org.jdom2.xpath.XPathFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Version client controller for protocol NHDS V2
 */
public class V3_NHDS extends _PlayerV3 {

	static private final Logger _log = LoggerFactory.getLogger(V3_NHDS.class);
	// Loading bundle with language data.
	static private ResourceBundle lang = ResourceBundle.getBundle(V3_NHDSText.class.getName(), Locale.getDefault());
	/* Connection to client */
	private SSLServerClient _socket = null;
	/* Access to broadcast shared memory */
	private final BroadcastSharedMemory _broadcastSM;
	/* Access to view shared memory */
	private final ViewSharedMemory _viewSM;
	/* Access to MySQL connections pool */
	private MySQLDataSourceManager _sql;
	/**
	 * Receives the client's system information string when a SYSTEMINFO PDU arrives.
	 */
	private StatusSharedMemory _status = null;
	/**
	 * Delay in milliseconds that switchConfig waits after a successful automatic switch before the
	 * next one.
	 */
	private int _timeViewChange = 10000; // defaut : 10s
	/**
	 * End of the current display-control period, compared with the device's control time. It is
	 * printed as hours and minutes through a three-digit format, so 930 reads as 9h30.
	 */
	private int _nextControlChange = 0;
	/**
	 * Epoch time in milliseconds when the next automatic view switch is due. A value of 0 makes
	 * switchConfig switch on its next call.
	 */
	private long _nextViewChange = 0;
	/**
	 * Per configuration id, the value returned by destroyGraphValues, passed back as the cutoff
	 * for that id's next update. processClean resets it to 0.
	 */
	private final HashMap<Integer, Long> _lastUpdates = new HashMap<>();
	/**
	 * False until the valid PDU has been queued for an id. While false, updates keep unchanged
	 * elements but drop notification elements; once true, unchanged elements are dropped.
	 */
	private final HashMap<Integer, Boolean> _initialized = new HashMap<>();
	/**
	 * Records that the initialization PDU was queued for an id, so processUpdate sends it only
	 * once per clean cycle.
	 */
	private final HashMap<Integer, Boolean> _initSended = new HashMap<>();

	/**
	 * Zoned views keyed by their source configuration id. Each entry cuts a rectangle out of that
	 * view and presents it to the client under its own id.
	 */
	private final Hashtable<Integer, ArrayList<zoneToShow>> _zoneToShow = new Hashtable<>();

	/**
	 * newConfigId is the id the client sees for the zone, and zone is the rectangle kept from the
	 * source view.
	 */
	private class zoneToShow {
		public int newConfigId = 0;
		public Rectangle zone = null;
	}

	/* Channel call on view update */
	private ViewController.ConfigurationListener listener = null;
	/* Channel call on news conductor data arriving */
	private PropertyChangeListener conductorData = null;
	/* Channel call on news conductor messages arriving */
	private PropertyChangeListener conductor = null;
	/* Channel call on asRun messages arriving */
	private PropertyChangeListener asrun = null;
	/* Channel call on airSpeed file size arriving */
	private PropertyChangeListener fileSize = null;

	/**
	 * Constructor
	 *
	 * @param socket
	 *            Established connection to client.
	 * @param sql
	 *            Connection to MySQL server
	 * @param controller
	 *            Client controller contains this player controller.
	 */
	public V3_NHDS(SSLServerClient socket, MySQLDataSourceManager sql, ClientController controller) {
		// Each connection starts with a fresh device and user, which authentification() then fills
		// from the handshake.
		super(controller, socket);
		_device = new NDS_Device();
		_user = new NDS_User();
		_sql = sql;
		_broadcastSM = BroadcastSharedMemory.getInstance();
		_viewSM = ViewSharedMemory.getInstance();
		_socket = socket;
		_status = StatusSharedMemory.getInstance();
	}

	/**
	 * Sends directly through sendSocket. Handshake and session replies use this path, while view
	 * traffic goes through addToSocketBuffer.
	 */
	private void write(String value) throws IOException {
		sendSocket(value);
	}

	/**
	 * Builds an XStream reader that first denies every type, then allows null, primitives, any
	 * Collection type, String and the two wireless models. A new reader is built for each
	 * COLLECTWIFI and COLLECTBLE message.
	 */
	private static XStream createModelReader() {
		XStream xstream = new XStream(new StaxDriver());
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xstream.allowTypeHierarchy(Collection.class);
		xstream.allowTypes(new Class[] { String.class, WirelessLANModel.class, BleDeviceModel.class });
		return xstream;
	}

	/**
	 * Handshake: the server sends an authentication request and reads one reply. A new device is
	 * stored and announced, then rejected with DeviceAddedException. A known device is updated and
	 * checked for validation, its displays are turned into view programs and subscribed, and the
	 * method ends by requesting system info.
	 */
	public void authentification()
			throws DeviceNotValidatedException, SocketException, IOException, SQLException,
			DeviceNotConfiguredException, DeviceAddedException, DeviceEmptyUUIDException, InterruptedException {
		String reply;
		String message;
		DbDevice dbDevice = new DbDevice(_sql);
		DbDisplay dbDisplay = new DbDisplay(_sql);
		DbUser dbUser = new DbUser(_sql);

		// write Authentification request.
		write(NHDSv2Protocol.makePduAuthentication());

		// read answer from client
		reply = _socket.read();
		// the password is masked before logging
		_log.debug(reply.replaceAll("PASSWORD=[^\"]*", "PASSWORD=***"));

		// Verify PDU model
		if (!reply.contains("EOT") || !reply.contains("SOT")) {
			// An incomplete PDU is refused like a device that is not validated.
			throw new DeviceNotValidatedException(lang.getString("text_device_not_validated"));
		}

		// MACADDRESS is the device identifier. An empty value or the literal text "null" stops the
		// handshake.
		_device.uuid = NHDSv2Protocol.getValueOf(reply, "MACADDRESS").trim();
		// verify if PDU contains uuid.
		if (_device.uuid == null || _device.uuid.isEmpty() || _device.uuid.equalsIgnoreCase("null")) {
			throw new DeviceEmptyUUIDException("No UUID are sent by client " + _socket.getClientIP());
		}

		// Collect device informations.
		_device.name = NHDSv2Protocol.getValueOf(reply, "HOSTNAME");
		_device.ipaddr = NHDSv2Protocol.getValueOf(reply, "IPADDRESS");
		_device.token = NHDSv2Protocol.getValueOf(reply, "DEVICETOKEN");
		_device.model = NHDSv2Protocol.getValueOf(reply, "MODEL");
		_device.version = NHDSv2Protocol.getValueOf(reply, "VERSION");

		// collect optionals informations
		String username = NHDSv2Protocol.getValueOf(reply, "USERNAME");
		// The credentials are optional. They are checked only when both are present.
		String password = NHDSv2Protocol.getValueOf(reply, "PASSWORD");

		// verify if username and password are defined and
		// if association username and password exist in MySQL.
		if (!username.isEmpty() && !password.isEmpty()) {
			// Reached only when both values are non-empty. The validation flag comes from the user
			// table.
			_user.setUsername(username);
			_user.setPassword(password);
			_user.setValidated(dbUser.validUserPassword(username, password));
		}

		// If not validated, log a simple message.
		if (!_user.isValidated()) {
			// An unvalidated user does not stop the handshake. The flag is reported to the client
			// in the auth-success PDU.
			_log.info("User not validated");
		}

		// If empty set value to "other"
		if (_device.model.equals("")) {
			// A device that sends no model is stored with the model "other".
			_device.model = "other";
		}

		// Collect timezone from client and set to device object
		String timezone = NHDSv2Protocol.getValueOf(reply, "TIMEZONE");
		if (timezone != null && !timezone.isEmpty()) {
			// TimeZone.getTimeZone falls back to GMT for an id it does not recognise, so a bad
			// value still sets a zone.
			_device.setTimezone(TimeZone.getTimeZone(timezone));
			_log.debug("Device timezone {}", _device.getTimezone());
		}

		// Verify if device already exist in MySQL
		if (!dbDevice.exist(_device)) {

			// First sight of this uuid. Displays are inserted, contacts are notified, and the
			// method then always throws DeviceAddedException, so a new device never finishes
			// authentication on this connection.
			message = "New device was added :\n\t Name \t\t: " + _device.name + "\n\t Identifier \t: " + _device.uuid + "\n\t Resolution : ";

			// add device in Mysql
			if (dbDevice.insertDevice(_device)) {
				// The first screen is stored as display index 0. When SCREENX or SCREENY is
				// missing, only its size is stored.
				String width = NHDSv2Protocol.getValueOf(reply, "SCREENWIDTH");
				String height = NHDSv2Protocol.getValueOf(reply, "SCREENHEIGHT");
				String x = NHDSv2Protocol.getValueOf(reply, "SCREENX");
				String y = NHDSv2Protocol.getValueOf(reply, "SCREENY");
				if (x != null && y != null && !x.isEmpty() && !y.isEmpty()) {
					dbDisplay.insertDisplay(_device, x, y, height, width, 0);
				} else {
					dbDisplay.insertDisplay(_device, height, width, 0);
				}
				message += "\n\t\t Display 1 : " + width + "x" + height;
				// Extra screens use suffixed keys from 2 to 4 and are stored at index i-1, so
				// SCREENX3 becomes display 2. A screen is skipped when its X value is empty or
				// "null".
				for (int i = 2; i <= 4; i++) {
					String x2 = NHDSv2Protocol.getValueOf(reply, "SCREENX" + i);
					if (x2 != null && !x2.isEmpty() && !x2.equalsIgnoreCase("null")) {
						String y2 = NHDSv2Protocol.getValueOf(reply, "SCREENY" + i);
						String width2 = NHDSv2Protocol.getValueOf(reply, "SCREENWIDTH" + i);
						String height2 = NHDSv2Protocol.getValueOf(reply, "SCREENHEIGHT" + i);
						if (width2 != null && height2 != null) {
							if (x2 != null && y2 != null && !x2.isEmpty() && !y2.isEmpty()) {
								dbDisplay.insertDisplay(_device, x2, y2, height2, width2, i - 1);
							} else {
								dbDisplay.insertDisplay(_device, height2, width2, i - 1);
							}
						}
						if (width2 != null && height2 != null)
							message += "\n\t\t Display " + i + " : " + width2 + "x" + height2;
					}
				}
			}
			// Mail and SMS go to the contacts in the shared configuration, with the same text
			// built above.
			NotificationController.getInstance().sendMail(SharedMemory.getInstance().getConfiguration().serverContact, "[INFO] New device !", message);
			NotificationController.getInstance().sendSms(SharedMemory.getInstance().getConfiguration().smsContact, "[INFO] New device !", message);

			// Thrown even when insertDevice returned false, after the notifications have been
			// sent.
			throw new DeviceAddedException(lang.getString("text_device_added"));
		} else {
			// Device exist, then update informations.
			dbDevice.updateDevice(_device);
			// The device row is refreshed before the valid flag is read, so a rejected device
			// still has its latest details stored.
			if (!dbDevice.getValid(_device)) {
				throw new DeviceNotValidatedException(lang.getString("text_device_not_validated"));
			}
			// Display modes come from the database, keyed by display id, and drive both loops
			// below.
			_device.setDisplaysMode(dbDevice.getDisplays(_device.uuid));
		}

		// Maps each mode to a protocol value: PLAN becomes "navigation" and VIEW becomes "view",
		// so display 1 in PLAN mode gives DISPLAY1_MODE=navigation. Other modes add no entry.
		Hashtable<String, String> modes = new Hashtable<>();
		HashMap<Integer, NDS_Device.DISPLAYMODE> displays = _device.getDisplaysMode();
		// A failure while building or sending the success PDU is only logged, and view setup
		// continues.
		try {
			for (int displayId : displays.keySet()) {
				switch (_device.getDisplaysMode().get(displayId)) {
					case PLAN:
						modes.put("DISPLAY" + Integer.toString(displayId) + "_MODE", "navigation");
						break;
					case VIEW:
						modes.put("DISPLAY" + Integer.toString(displayId) + "_MODE", "view");
						break;
				}
			}

			// Build message
			write(NHDSv2Protocol.makeAuthSuccess(
				BuildInfo.getInstance().getUuid(),
				BuildInfo.getInstance().getVersion(),
				modes,
				_user.isValidated() ? "true" : "false"));

		} catch (Exception e) {
			_log.error("auth", e);
		}

		// Second pass over the displays: builds each display's view program and subscribes the
		// views it uses.
		for (int displayId : displays.keySet()) {
			switch (_device.getDisplaysMode().get(displayId)) {
				// Building Navigation (or Plan) mode display
				case PLAN:
					// A plan display gets a one-view program holding its home view. Its viewStatus
					// holds that view id itself, not an index into the program.
					DbDisplay.PlanModel planModel = dbDisplay.getPlanHome(_device.uuid, displayId);
					_device.getDisplaysPlanHome().put(displayId, planModel.homeId);
					_device.getDisplaysPlanId().put(displayId, planModel.planId);
					ArrayList<Integer> list = new ArrayList<>();
					list.add(planModel.homeId);
					_device.viewProgram.put(displayId, list);
					_device.viewStatus.put(displayId, planModel.homeId);
					_device.device_viewsIds.add(planModel.homeId);
					try {
						// The listener is attached only when addConfiguration returns true.
						if (_viewSM.addConfiguration(planModel.homeId))
							addListener(planModel.homeId);
					} catch (ConfigurationNotExistException e) {
						_log.error("Adopt view", e);
					}
					break;

				// Building View mode display
				case VIEW:
					// A view display can hold several configurations, each described by a relation
					// that may carry a zone.
					ArrayList<DisplayViewRelation> configs = dbDevice.getConfigIds(_device.uuid, displayId);
					for (DisplayViewRelation relation : configs) {

						// A configuration already used on this device gets a new id, made by
						// adding 100000 until the id is unused. Config 12 used a second time
						// becomes 100012, and a third time 200012. The new id is kept in
						// configIdOffset.
						if (_device.device_viewsIds.contains(relation.configId)) {
							int id = relation.configId;
							while (_device.device_viewsIds.contains(id)) {
								id += 100000;
							}
							if (id > relation.configId) relation.configIdOffset = id;
							_device.device_viewsIds.add(id);
						}
						// Zoned relations are grouped under the source id, with the offset id as
						// the id the client sees.
						if (relation.zone != null) {
							if (!_zoneToShow.containsKey(relation.configId)) _zoneToShow.put(relation.configId, new ArrayList<zoneToShow>());
							zoneToShow temp = new zoneToShow();
							temp.newConfigId = relation.configIdOffset;
							temp.zone = relation.zone;
							_zoneToShow.get(relation.configId).add(temp);
						}
						// The source id is recorded too, so device_viewsIds can hold both a source
						// id and its offset ids.
						_device.device_viewsIds.add(relation.configId);

						if (!_device.viewProgram.containsKey(relation.displayScreenId))
							_device.viewProgram.put(relation.displayScreenId, new ArrayList<Integer>());
						// The program lists the offset id when there is one, and otherwise the
						// source id. A configId of -1 adds nothing. The listener is always
						// attached to the source configuration.
						if (relation.configIdOffset != 0) {
							_device.viewProgram.get(relation.displayScreenId).add(relation.configIdOffset);
							_log.info("Put view {} for display {}", relation.configIdOffset, relation.displayScreenId);
							try {
								if (_viewSM.addConfiguration(relation.configId))
									addListener(relation.configId);
							} catch (ConfigurationNotExistException e) {
								_log.error("Adopt view", e);
							}
						} else if (relation.configId != -1) {
							_device.viewProgram.get(relation.displayScreenId).add(relation.configId);
							_log.info("Put view {} for display {}", relation.configId, relation.displayScreenId);
							try {
								if (_viewSM.addConfiguration(relation.configId))
									addListener(relation.configId);
							} catch (ConfigurationNotExistException e) {
								_log.error("Adopt view", e);
							}
						}
					}
					break;
			}
		}
		// Previous states, the configured check and the system-info request run once, after
		// every display is processed.
		_device.initializeViewStatus(NHDSv2Protocol.getValueOf(reply, "PREVIOUSVIEWSSTATES"));
		// verify if device is configured
		if (_device.device_viewsIds.size() == 0) {
			// A device that has no view after both passes is rejected as not configured.
			throw new DeviceNotConfiguredException(lang.getString("text_device_not_configured"));
		}

		// The client answers with a SYSTEMINFO PDU, which processIncomingMessage stores.
		write(NHDSv2Protocol.makePduSystemInfo());
	}

	/**
	 * Sends the image cache list and then the sound list. A missing path is logged and does not
	 * stop the other list from being sent.
	 */
	public void initialization() throws IOException {
		try {
			write(NHDSv2Protocol.makePduImagesList(SharedMemory.getInstance().getConfiguration().getImageCachePath()));
		} catch (FileNotFoundException e) {
			_log.error("FileSystem", e);
		}
		try {
			write(NHDSv2Protocol.makePduSoundsList(SharedMemory.getInstance().getConfiguration().getSoundPath()));
		} catch (FileNotFoundException e) {
			_log.error("FileSystem", e);
		}
	}

	/**
	 * Adds the view listener to the given view and sends its initialization.
	 *
	 * @param viewId
	 *        Id of the view to listen.
	 *
	 * @throws java.io.IOException
	 *     Problem when reading/writing socket.
	 */
	public void addListener(int viewId) throws IOException, InterruptedException {

		// One listener object serves every view of this client. It is created on first use and
		// nulled by removeListeners.
		if (listener == null) {
			listener = new ViewController.ConfigurationListener() {
				@Override
				public void update(final ViewController configuration, final Element element) {
					try {
						// Any failure detaches the listener from that view and marks the client
						// inactive, so the controller's next cleaning pass can drop it.
						processUpdate(configuration, element);
					} catch (Exception e) {
						_log.error("Update configuration listener", e);
						// set client state to INACTIVE for next loop cleaning
						configuration.removeConfigurationListener(this);
						_controller.setInactive();
					}
				}

				@Override
				public void clean(final ViewController configuration) {
					try {
						processClean(configuration);
					} catch (Exception e) {
						_log.error("Clean configuration listener", e);
						// set client state to INACTIVE for next loop cleaning
						configuration.removeConfigurationListener(this);
						_controller.setInactive();
					}
				}
			};
		}

		// A view that the view shared memory does not hold is only logged, and no listener is
		// added.
		ViewController conf = _viewSM.getConfiguration(viewId);
		if (conf != null) {
			// A zoned view gets one init PDU per zone, with the zone's size and offset id. Only
			// the source id is flagged as sent, which stops processUpdate from sending the inits
			// again.
			if (_zoneToShow.containsKey(viewId)) {
				// Init send for divide view
				for (zoneToShow zone : _zoneToShow.get(viewId)) {
					int width = zone.zone.width;
					int height = zone.zone.height;
					String init = NHDSv2Protocol.makePduInitialization(zone.newConfigId, conf.getModel().getName(),
						width, height,
						conf.getModel().getNbRect(), conf.getModel().getNbDetails(), conf.getModel().getNbInfos(),
						conf.getModel().getNbGraphs(), conf.getModel().getNbLinks(), conf.getModel().getNbNla(),
						conf.getModel().getNbWidgets(), conf.getModel().getDetailsInterval(),
						conf.getModel().getColorModel().color_background,
						conf.getModel().getColorModel().color_rect_blink_text);
					try {
						addToSocketBuffer(init);
					} catch (Exception e) {
						_log.error("Init", e);
					}
					_initSended.put(viewId, true);
				}
			} else {
				// normal init
				int width = conf.getModel().getWidth();
				int height = conf.getModel().getHeight();
				String init = NHDSv2Protocol.makePduInitialization(conf.getConfigurationId(), conf.getModel().getName(),
					width, height,
					conf.getModel().getNbRect(), conf.getModel().getNbDetails(), conf.getModel().getNbInfos(),
					conf.getModel().getNbGraphs(), conf.getModel().getNbLinks(), conf.getModel().getNbNla(),
					conf.getModel().getNbWidgets(), conf.getModel().getDetailsInterval(),
					conf.getModel().getColorModel().color_background,
					conf.getModel().getColorModel().color_rect_blink_text);
				try {
					addToSocketBuffer(init);
				} catch (Exception e) {
					_log.error("Init", e);
				}
				_initSended.put(viewId, true);
			}
			// Registration happens after the init PDUs have been queued by this method.
			conf.addConfigurationListener(listener);
		} else {
			_log.error("Configuration controller {} didn't exist", viewId);
		}
	}

	/**
	 * Remove all listeners on view, news, airSpeed and asRun.
	 */
	public void removeListeners() throws InterruptedException {
		// remove view listener.
		if (_device != null && _device.device_viewsIds != null && listener != null) {
			// Detaches the shared listener from every id the device recorded. Ids with no
			// configuration in shared memory are only logged.
			for (int i : _device.device_viewsIds) {
				_log.info("remove listener to configuration {}", i);
				ViewController conf = _viewSM.getConfiguration(i);
				if (conf != null) {
					conf.removeConfigurationListener(listener);
				} else {
					_log.warn("Can't access to configuration {} to remove listener", i);
				}
			}
		}
		// Cleared so that a later addListener builds a fresh listener.
		listener = null;
		// remove airspeed listeners.
		if (fileSize != null) {
			// Each broadcast listener exists only if processUpdate created it, hence the null
			// checks.
			_broadcastSM.removeAirspeedFileSizeUpdateMessagesChangeListener(fileSize);
		}

		// remove asRun listeners.
		if (asrun != null) {
			_broadcastSM.removeAsrunChangeListener(asrun);
		}

		// remove conductor listeners.
		if (conductorData != null) {
			_broadcastSM.removeNewsConductorChangeListener(conductorData);
		}
		if (conductor != null) {
			_broadcastSM.removeNewsConductorMessagesChangeListener(conductor);
		}
	}

	/**
	 * Static method invoked to destroy all graphs values older than specified time.
	 *
	 * @param timestamp
	 *            Older values limit to destroy.
	 * @param root
	 *            Current XML input element
	 */
	public static long destroyGraphValues(long timestamp, Element root) {
		// For each graph, a metricFilter removes metric content based on the cutoff, then
		// noChildFilter prunes the graph and noGraphChildFilter prunes the root. The method
		// returns the smallest non -1 retour over all metrics, or -1: retours of 500, 300 and -1
		// return 300.
		_log.debug("Destroy graph for timestamp < {}", timestamp);
		metricFilter filtre;
		noChildFilter nocf;
		long returnTimestamp = -1;

		for (Element graph : root.getChildren("graph")) {
			for (Element metric : graph.getChildren("metric")) {
				// A new filter is made for each metric because it records that metric's retour.
				filtre = new metricFilter(timestamp);
				metric.removeContent(filtre).clear();
				if (filtre.retour != -1) {
					// The first valid retour seeds the minimum, and later ones can only lower it.
					if (returnTimestamp == -1) returnTimestamp = filtre.retour;
					if (filtre.retour < returnTimestamp) returnTimestamp = filtre.retour;
				}
			}
			// Runs after the metrics are pruned, so it sees each graph in its reduced state.
			nocf = new noChildFilter();
			graph.removeContent(nocf).clear();
		}

		noGraphChildFilter ncrf = new noGraphChildFilter();
		// JDOM's removeContent(Filter) acts on direct children only. The returned list of detached
		// nodes is emptied.
		root.removeContent(ncrf).clear();
		return returnTimestamp;
	}

	/**
	 * Static method invoked to destroy all
	 * xml element declared as unchanged.
	 *
	 * @param root
	 *            Current XML input element
	 */
	public static void destroyUnchangedElement(Element root) {
		// Only direct children of root that match UnChangedFilter are removed.
		UnChangedFilter filtre = new UnChangedFilter();
		List<?> contents = root.removeContent(filtre);
		_log.debug("Remove {} elements", contents.size());
		contents.clear();
	}

	/**
	 * Static method invoked to destroy all
	 * xml element declared as server specific.
	 *
	 * @param root
	 *            Current XML input element
	 */
	public static void destroyServerAttributes(Element root) {
		// Removes the direct children of root that ServerFieldsFilter matches.
		ServerFieldsFilter filtre = new ServerFieldsFilter();
		List<?> contents = root.removeContent(filtre);
		_log.debug("Remove {} elements", contents.size());
		contents.clear();
	}

	/**
	 * Static method invoked to destroy all
	 * xml element declared with notification attribute.
	 *
	 * @param root
	 *            Current XML input element
	 */
	public static void destroyNotificationElement(Element root) {
		// Applied to first updates, so notification elements are left out of the initial content.
		noNotification filtre = new noNotification();
		List<Content> contents = root.removeContent(filtre);
		_log.debug("Remove {} elements", contents.size());
		contents.clear();
	}

	/**
	 * Static method invoked to destroy all
	 * xml element declared out specified zone.
	 *
	 * @param root
	 *            Current XML input element
	 */
	public static void destroyOutterZoneElement(Element root, Rectangle zone) {
		// Elements outside the zone are removed first, then the rest are shifted by the zone
		// origin. A zone at (640,0) shifts everything by (640,0), and a zone at (0,0) skips the
		// shift.
		zoneFilter filtre = new zoneFilter(zone);
		List<?> contents = root.removeContent(filtre);
		_log.debug("Remove {} elements", contents.size());
		contents.clear();
		if (zone.x != 0 || zone.y != 0) offsetFilter.filter(new Point(zone.x, zone.y), root);
	}

	/**
	 * Accessible method for process an update event from view.
	 *
	 * @param configuration
	 *            Configuration update
	 * @param element
	 *            Specific update element
	 *
	 * @throws Exception
	 *            Problems processing update
	 */
	private void processUpdate(ViewController configuration, Element element) throws Exception {
		// The listener reports the source configuration id. Zoned copies are reached through
		// _zoneToShow.
		int confId = configuration.getConfigurationId();

		Element conf = null;
		String send;
		long lastUpdate;

		// On the first event for an id, the source id and all its zone ids are seeded so the map
		// lookups below always find a value.
		if (!_lastUpdates.containsKey(confId)) {
			_lastUpdates.put(confId, (long) 0);
			if (_zoneToShow.containsKey(confId)) {
				for (zoneToShow zone : _zoneToShow.get(confId)) {
					_lastUpdates.put(zone.newConfigId, (long) 0);
				}
			}
		}
		if (!_initialized.containsKey(confId)) {
			_initialized.put(confId, false);
			if (_zoneToShow.containsKey(confId)) {
				for (zoneToShow zone : _zoneToShow.get(confId)) {
					_initialized.put(zone.newConfigId, false);
				}
			}
		}
		if (!_initSended.containsKey(confId)) {
			_initSended.put(confId, false);
			if (_zoneToShow.containsKey(confId)) {
				for (zoneToShow zone : _zoneToShow.get(confId)) {
					_initialized.put(zone.newConfigId, false);
				}
			}
		}
		// Initialization message for full configuration
		if (!_initSended.get(confId)) {
			// The init PDU is queued once per clean cycle: one per zone for zoned views, or one
			// for the whole view.
			if (_zoneToShow.containsKey(confId)) {
				for (zoneToShow zone : _zoneToShow.get(confId)) {
					addToSocketBuffer(getInit(configuration, zone.newConfigId, zone.zone.width, zone.zone.height));
					_initSended.put(zone.newConfigId, true);
				}
				_initSended.put(confId, true);
			} else {
				addToSocketBuffer(getInit(configuration));
				_initSended.put(confId, true);
			}
		}
		// send transformed update
		if (_zoneToShow.containsKey(confId)) {
			// Each zone gets its own deep clone with the id attribute rewritten to the zone's id,
			// plus its own graph cutoff and its own first-update state.
			for (zoneToShow zone : _zoneToShow.get(confId)) {
				Document doc = new Document();
				doc.setRootElement(new Element("root"));
				conf = element.clone();
				// For zoned views, only an element named configuration is forwarded, and any other
				// element is dropped.
				if (conf.getName().equals("configuration")) {
					conf.setAttribute("id", Integer.toString(zone.newConfigId));
					_log.debug("Cut conf {} to conf {}", confId, zone.newConfigId);
					// Graph pruning runs before the zone cut, and the cutoff is stored under the
					// zone's id.
					lastUpdate = destroyGraphValues(_lastUpdates.get(zone.newConfigId), conf);
					if (!_initialized.get(zone.newConfigId)) {
						destroyNotificationElement(conf);
					}
					if (_initialized.get(zone.newConfigId)) destroyUnchangedElement(conf);
					destroyOutterZoneElement(conf, zone.zone); // last cause it use coordinates
					if (lastUpdate != -1) _lastUpdates.put(zone.newConfigId, lastUpdate);
					doc.getRootElement().addContent(conf);
					send = NHDSv2Protocol.fromXML(doc);
					addToSocketBuffer(send);
				}
			}
		} else {

			// A deep clone is edited, so the element the controller passed in stays unchanged.
			conf = element.clone();

			// Process Navigation mode
			Document doc = new Document();
			doc.setRootElement(new Element("root"));
			doc.getRootElement().addContent(conf);
			if (!_initialized.get(confId)) {
				int disp = _device.getDisplayIdForView(confId);
				if (_device.isDisplayPlanMode(disp)) {
					DbDisplay dbDisplay = new DbDisplay(_sql);
					HashMap<String, DbDisplay.PlanMap> labelsId = dbDisplay.getPlanMap(_device.getDisplaysPlanId().get(disp));
					if (!labelsId.isEmpty()) {
						StringBuilder xpe = new StringBuilder();
						xpe.append("//*[");
						int i = 0;
						for (String id : labelsId.keySet()) {
							xpe.append("@ID='").append(id).append("'");
							if (++i < labelsId.size()) xpe.append(" or ");
						}
						xpe.append("]");
						XPathExpression<Element> xpath = XPathFactory.instance().compile(xpe.toString(), Filters.element());
						List<Element> idElements = xpath.evaluate(doc); //evaluates the xpath expression against the document
						_log.debug("XPath {} return {} elements", xpe.toString(), idElements.size());
						for (Element e : idElements) {
							String id = e.getAttributeValue("ID");
							int target = labelsId.get(id).getViewId();
							ActionSwitchViewModel asvm = new ActionSwitchViewModel();
							asvm.setViewId(target);
							asvm.setDisplayId(disp);
							_device.getActionsMap().put(asvm.getUuid(), asvm);
							e.setAttribute("ACTIONUUID", asvm.getUuid().toString());
						}
					}
				}
				// The model's own actions are merged into the device map on each first update,
				// whether or not the display is in plan mode.
				_device.getActionsMap().putAll(configuration.getModel().getActionModelMap());
			}

			// Prunes graph values using the cutoff stored for this id, and saves the new cutoff
			// only when one was returned.
			lastUpdate = destroyGraphValues(_lastUpdates.get(confId), conf);

			if (!_initialized.get(confId)) {
				destroyNotificationElement(conf);
			}
			if (_initialized.get(confId)) destroyUnchangedElement(conf);
			if (lastUpdate != -1) _lastUpdates.put(confId, lastUpdate);
			send = NHDSv2Protocol.fromXML(doc);
			// An empty serialisation is not queued.
			if (!send.isEmpty()) {
				addToSocketBuffer(send);
			}
		}
		if (!_initialized.get(confId)) {
			// After the first update, the valid PDU is queued and the id is marked initialised, so
			// later updates drop unchanged elements.
			if (_zoneToShow.containsKey(confId)) {
				for (zoneToShow zone : _zoneToShow.get(confId)) {
					addToSocketBuffer(getValid(zone.newConfigId));
					_initialized.put(zone.newConfigId, true);

					int disp = _device.getDisplayIdForView(zone.newConfigId);
					// An initial switch is sent when auto-switch is off or the display is in plan
					// mode. viewStatus holds a view id for plan displays and a program index for
					// view displays, so an index of 2 selects the third program entry.
					if (!_device.isAutoSwitchView() || _device.getDisplaysMode().get(disp) == NDS_Device.DISPLAYMODE.PLAN) {
						int first_conf = _device.getViewIdForDisplay(disp, 0);
						if (_device.viewStatus.containsKey(disp)) {
							first_conf = _device.getDisplaysMode().get(disp) == NDS_Device.DISPLAYMODE.PLAN ? _device.viewStatus.get(disp) : _device.getViewIdForDisplay(disp, _device.viewStatus.get(disp));
						}
						addToSocketBuffer(NHDSv2Protocol.makeSwitchConfig(disp, first_conf));
					}
				}
				_initialized.put(confId, true);
			} else {
					// Same steps as the zoned branch, applied to the view's own id.
					addToSocketBuffer(getValid(confId));
					_initialized.put(confId, true);


					int disp = _device.getDisplayIdForView(confId);
					if (!_device.isAutoSwitchView() || _device.getDisplaysMode().get(disp) == NDS_Device.DISPLAYMODE.PLAN) {
						int first_conf = _device.getViewIdForDisplay(disp, 0);
						if (_device.viewStatus.containsKey(disp)) {
							first_conf = _device.getDisplaysMode().get(disp) == NDS_Device.DISPLAYMODE.PLAN ? _device.viewStatus.get(disp) : _device.getViewIdForDisplay(disp, _device.viewStatus.get(disp));
						}
						addToSocketBuffer(NHDSv2Protocol.makeSwitchConfig(disp, first_conf));
					}
			}

			// Listener for television configuration.
			if (configuration.isHaveConductorTrainPanel()) {
				// Installed on a first update of a configuration with a conductor panel. Any
				// earlier listener of each kind is removed first, so at most one of each stays
				// registered per client.
				if (conductorData != null) _broadcastSM.removeNewsConductorChangeListener(conductorData);
				conductorData = new PropertyChangeListener() {
					@Override
					public void propertyChange(PropertyChangeEvent evt) {
						// The broadcast's new value is cast to String and wrapped in a PDU. A
						// failed queue is only logged.
						String message = NHDSv2Protocol.makePduNewsConductorDataMessage((String) evt.getNewValue());
						try {
							addToSocketBuffer(message);
						} catch (Exception e) {
							_log.info("Fire client message problem", e);
						}
					}
				};
				_broadcastSM.addNewsConductorChangeListener(conductorData);

				if (conductor != null) _broadcastSM.removeNewsConductorMessagesChangeListener(conductor);
				conductor = new PropertyChangeListener() {
					@Override
					public void propertyChange(PropertyChangeEvent evt) {
						String message = NHDSv2Protocol.makePduNewsConductorMessage((String) evt.getNewValue());
						try {
							addToSocketBuffer(message);
						} catch (Exception e) {
							_log.info("Fire client message problem", e);
						}
					}
				};
				_broadcastSM.addNewsConductorMessagesChangeListener(conductor);

				if (asrun != null) _broadcastSM.removeAsrunChangeListener(asrun);
				asrun = new PropertyChangeListener() {
					@Override
					public void propertyChange(PropertyChangeEvent evt) {
						String message = NHDSv2Protocol.makePduAsrunMessage((String) evt.getNewValue());
						try {
							addToSocketBuffer(message);
						} catch (Exception e) {
							_log.info("Fire client message problem", e);
						}
					}
				};
				_broadcastSM.addAsrunChangeListener(asrun);

				if (fileSize != null) _broadcastSM.removeAirspeedFileSizeUpdateMessagesChangeListener(fileSize);
				fileSize = new PropertyChangeListener() {
					@Override
					public void propertyChange(PropertyChangeEvent evt) {
						String message = NHDSv2Protocol.makePduAirspeedFileSizeUpdateMessage((String) evt.getNewValue());
						try {
							addToSocketBuffer(message);
						} catch (Exception e) {
							_log.info("Fire client message problem", e);
						}
					}
				};
				_broadcastSM.addAirspeedFileSizeUpdateMessagesChangeListener(fileSize);

			}
		}
	}

	/**
	 * processClean Accessible method for process a clean event from view.
	 *
	 * @param configuration
	 *            Configuration to clean
	 *
	 * @throws java.lang.Exception
	 *             Problem occured on cleaning configuration.
	 * @throws java.io.IOException
	 *             Problem occured on writing socket.
	 */
	private void processClean(ViewController configuration) throws IOException, Exception {
		int confId = configuration.getConfigurationId(); // configuration id

		// Each zone is cleaned and reset, so the next update resends its init with full content.
		// The source id's init and valid flags are reset too.
		if (_zoneToShow.containsKey(confId)) {
			for (zoneToShow zone : _zoneToShow.get(confId)) {
				addToSocketBuffer(getClean(zone.newConfigId));
				_initialized.put(zone.newConfigId, false);
				_lastUpdates.put(zone.newConfigId, (long) 0);
				_initSended.put(zone.newConfigId, false);
				addToSocketBuffer(getClean(zone.newConfigId));
			}
			_initialized.put(confId, false);
			_initSended.put(confId, false);
		} else {
			//send clean message
			addToSocketBuffer(getClean(confId));

			// update configuration status variables.
			_initialized.put(confId, false);
			// Resetting these makes the next update act as a first one: full init, no graph cutoff
			// and no unchanged-element pruning.
			_lastUpdates.put(confId, (long) 0);
			_initSended.put(confId, false);

		}
	}

	/**
	 * getClean Builds the clean message.
	 *
	 * @param confId
	 *            Configuration id from view.
	 *
	 * @return Clean message to send to client.
	 *
	 * @throws java.io.IOException
	 *             Problems while building the message.
	 */
	private String getClean(int confId) throws IOException {
		// Builds the PDU that tells the client to drop the configuration with this id.
		return NHDSv2Protocol.makeCleanConfig(confId);
	}

	/**
	 * Queued once after a configuration's first update has been queued.
	 */
	private String getValid(int confId) throws IOException {
		return NHDSv2Protocol.makeValidConfig(confId);
	}

	/**
	 * getInit Builds the initialization message.
	 *
	 * @param conf
	 *            Configuration from view.
	 *
	 * @return Initialization message to send to client.
	 *
	 * @throws java.io.IOException
	 *             Problems while building the message.
	 */
	private String getInit(ViewController conf, int confId, int width, int height) throws IOException {
		// The explicit id and size let a zone be announced under its own id with its rectangle's
		// dimensions.
		return NHDSv2Protocol.makePduInitialization(confId, conf.getModel().getName(),
			width, height, conf.getModel().getNbRect(), conf.getModel().getNbDetails(), conf.getModel().getNbInfos(),
			conf.getModel().getNbGraphs(), conf.getModel().getNbLinks(), conf.getModel().getNbNla(), conf.getModel().getNbWidgets(),
			conf.getModel().getDetailsInterval(), conf.getModel().getColorModel().color_background, conf.getModel().getColorModel().color_rect_blink_text);
	}

	private String getInit(ViewController conf) throws IOException {
		// A view without zones uses its own id and the model's size.
		return getInit(conf, conf.getConfigurationId(), conf.getModel().getWidth(), conf.getModel().getHeight());
	}

	/**
	 * Processes an incoming message of the given type from the client.
	 *
	 * @param type
	 *            PDU type
	 * @param incomming
	 *            Raw incoming message
	 */
	@Override
	protected void processIncomingMessage(String type, String incomming) throws Exception {
		if (type.equals("SYSTEMINFO")) { // System informations
			_log.debug("Receive system informations");
			// Strips the protocol frame down to the DATA payload:
			// SOT";"TYPE=SYSTEMINFO";"DATA=abc";"EOT leaves abc. Without the trailer, lastIndexOf
			// returns -1 and substring throws.
			incomming = incomming.replaceFirst("SOT\";\"TYPE=SYSTEMINFO\";\"DATA=", "");
			int index = incomming.lastIndexOf("\";\"EOT");
			incomming = incomming.substring(0, index);
			_device.infos = incomming;
			_status.setClientInfos(_device.uuid, incomming);
			_controller.dbUpdateDevice(_device);

		} else if (type.equals("READY")) { // Client is ready to receive update
			_device.ready = true;
			_log.debug("Device is ready");

		} else if (type.equals("PUSH")) {
			// The new token is stored on the device and written to the database at once.
			String token = NHDSv2Protocol.getValueOf(incomming, "DEVICETOKEN");
			_device.token = token;
			_log.info("Update token of device {} : {}", _device.name, _device.token);
			DbDevice dbDevice = new DbDevice(_sql);
			dbDevice.updateDevice(_device);

		} else if (type.equals("VIEWCONTROL")) {
			// SWITCHPLAYPAUSE toggles auto-switch, and NEXT or PREVIOUS step every display. Any
			// other value is ignored.
			String action = NHDSv2Protocol.getValueOf(incomming, "ACTIONUUID");
			if (action.equals("SWITCHPLAYPAUSE")) {
				_device.setAutoSwitchView(!_device.isAutoSwitchView());
				_log.info("Autoswitch is now {}", _device.isAutoSwitchView()?"enable":"disable");
			} else if (action.equals("NEXT")) {
				for (int display : _device.viewProgram.keySet()) {
					sendNextViewForDisplay(display);
				}
			} else if (action.equals("PREVIOUS")) {
				for (int display : _device.viewProgram.keySet()) {
					sendPreviousViewForDisplay(display);
				}
			}

		} else if (type.equals("ACTION")) {
			// A malformed ACTIONUUID makes UUID.fromString throw IllegalArgumentException, which
			// leaves this method.
			UUID key = UUID.fromString(NHDSv2Protocol.getValueOf(incomming, "ACTIONUUID"));
			if (_device.getActionsMap().containsKey(key)) {
				ActionModel am = _device.getActionsMap().get(key);
				if (am instanceof ActionSwitchViewModel) {
					// Get views to remove
					Integer oldView = _device.viewStatus.get(((ActionSwitchViewModel) am).getDisplayId());
					_device.device_viewsIds.remove(oldView);
					_viewSM.getConfiguration(oldView).removeConfigurationListener(listener);
					addToSocketBuffer(NHDSv2Protocol.makeCleanConfig(oldView));
					_initialized.remove(oldView);
					_initSended.remove(oldView);
					_lastUpdates.remove(oldView);
					_device.viewProgram.remove(((ActionSwitchViewModel) am).getDisplayId());
					_device.viewStatus.remove(((ActionSwitchViewModel) am).getDisplayId());

					// Get views to add
					Integer newView = ((ActionSwitchViewModel) am).getViewId();
					Integer display = ((ActionSwitchViewModel) am).getDisplayId();
					// The new view's state is cleared so its next update counts as a first one.
					// addListener queues its init before the switch request.
					_initialized.remove(newView);
					_initSended.remove(newView);
					_lastUpdates.remove(newView);
					ArrayList<Integer> list = new ArrayList<>();
					list.add(newView);
					_device.viewProgram.put(display, list);
					_device.device_viewsIds.add(newView);
					_device.viewStatus.put(display, newView);
					_viewSM.addConfiguration(newView);
					addListener(newView);
					// Send switch config request
					addToSocketBuffer(NHDSv2Protocol.makeSwitchConfig(display, newView));
				} else if (am instanceof ActionRemoteSnmpSetModel) {
					// The SNMP target is "udp:" followed by the action's address, a slash and its
					// port. The client is closed in finally even when set throws.
					SnmpClient sc = new SnmpClient(
						"udp:" + ((ActionRemoteSnmpSetModel) am).getAddress() + "/" + ((ActionRemoteSnmpSetModel) am).getPort(),
						((ActionRemoteSnmpSetModel) am).getCommunity(),
						((ActionRemoteSnmpSetModel) am).getVersion(),
						null);
					try {
						sc.set(
							((ActionRemoteSnmpSetModel) am).getOid(),
							((ActionRemoteSnmpSetModel) am).getOidType(),
							((ActionRemoteSnmpSetModel) am).getOidValue());
					} finally {
						sc.close();
					}
				} else if (am instanceof ActionRemoteTelnetModel) {
					_log.info("Action TELNET not implemented");
				}
			} else {
				_log.warn("Action {} not defined (ActionMap size = {}", key, _device.getActionsMap().size());
			}

		} else if (type.equals("SESSION")) {
			// OPEN validates the given credentials, then falls through to STATUS, so both reply
			// with the current validation. CLOSE clears validation and replies false, and other
			// message types get no reply.
			String messageType = NHDSv2Protocol.getValueOf(incomming, "MESSAGETYPE");
			switch (messageType){
				case "OPEN":
					// collect optionals informations
					String username = NHDSv2Protocol.getValueOf(incomming, "USERNAME");
					String password = NHDSv2Protocol.getValueOf(incomming, "PASSWORD");
					if (!username.isEmpty() && !password.isEmpty()) {
						_user.setUsername(username);
						_user.setPassword(password);
						DbUser dbUser = new DbUser(_sql);
						_user.setValidated(dbUser.validUserPassword(username, password));
					}
				case "STATUS":
					write(NHDSv2Protocol.makePduSessionValid(_user.isValidated()));
					break;
				case "CLOSE":
					_user.setValidated(false);
					write(NHDSv2Protocol.makePduSessionValid(_user.isValidated()));
					break;
			}


		} else if (type.equals("COLLECTWIFI")) {
			try {
				// The pattern ends with the time-zone name, and the timestamp is taken when the
				// data is stored.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
				String xml = NHDSv2Protocol.getValueOf(incomming, "DATA");
				// The DATA payload is read by the whitelisted reader and cast unchecked to a list
				// of WiFi models.
				List<WirelessLANModel> wlm = (List<WirelessLANModel>) createModelReader().fromXML(xml);
				StatusSharedMemory.getInstance().getClientsWireless().put(_device.uuid, wlm);
				String output = "";
				String perfdata = "";
				for (WirelessLANModel ssid : wlm) {
					// Quality is the RSSI plus 130, clamped between 0 and 100. An RSSI of -60
					// gives 70, and -20 gives 110, clamped to 100.
					int value = 100 + ssid.getRSSI() + 30;
					if (value < 0) value = 0;
					if (value > 100) value = 100;
					output += ssid.getSSID() + "(" + ssid.getBSSID() + ") " + value + "%, ";
					// Each performance entry reads name(id)=value% followed by four fixed fields,
					// with spaces in the name replaced by underscores.
					perfdata += ssid.getSSID().replace(" ", "_") + "(" + ssid.getBSSID() + ")=" + value + "%;80;90;0;100 ";
				}
				// Stored against the device name with service "WiFi" and state 0. Any parsing or
				// storage error is only logged.
				WSRawDatastore.setRawDataInStore("NDS-Server", "NDS-Players", _device.name, "WiFi", "WiFi", 0, sdf.format(new Date()), output, perfdata);
			} catch (Exception e){
				_log.error("Error in wifi parsing", e);
			}

		} else if (type.equals("COLLECTBLE")) {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
				String xml = NHDSv2Protocol.getValueOf(incomming, "DATA");
				List<BleDeviceModel> bdm = (List<BleDeviceModel>) createModelReader().fromXML(xml);
				StatusSharedMemory.getInstance().getClientsBleDevice().put(_device.uuid, bdm);
				String output = "";
				String perfdata = "";
				for (BleDeviceModel device : bdm) {
					// Same scaling as WiFi: an RSSI of -80 gives 50.
					int value = 100 + device.getRssi() + 30;
					if (value < 0) value = 0;
					if (value > 100) value = 100;
					output += device.getName() + "(" + device.getUuid() + ") " + value + "%, ";
					perfdata += device.getName().replace(" ", "_") + "(" + device.getUuid() + ")=" + value + "%;80;90;0;100 ";
				}
				// Stored against the device name with service "BLE" and state 0.
				WSRawDatastore.setRawDataInStore("NDS-Server", "NDS-Players", _device.name, "BLE", "BLE", 0, sdf.format(new Date()), output, perfdata);
			} catch (Exception e){
				_log.error("Error in ble parsing", e);
			}

			// Unsupported message type
		} else {
			// Unknown types get an ERROR PDU with a localised comment, built inline rather than
			// through the protocol helper.
			write("SOT\";\"TYPE=ERROR\";\"COMMENT=" + lang.getString("text_unsupported_request") + "\";\"EOT\n");
			_log.info("UNKNOWN PDU Type : {}}", type);
		}
	}

	/**
	 * Only view displays rotate. viewStatus is an index into the program. At or past the last
	 * index it becomes -1, so the +1 below wraps to 0: with 3 views and status 2, index 0 is sent.
	 * A missing status starts at 0, so index 1 is shown first.
	 */
	public boolean sendNextViewForDisplay(final int display) throws IOException {
		if (_device.getDisplaysMode().get(display) != NDS_Device.DISPLAYMODE.VIEW) return false;
		if (!_device.viewStatus.containsKey(display)) {
			_device.viewStatus.put(display, Integer.valueOf(0)); // init counter at 0
		}
		if (_device.viewStatus.get(display) >= _device.viewProgram.get(display).size() - 1) {
			_device.viewStatus.put(display, -1); // if last viewId reset counter
		}

		int nextConfigId = _device.viewProgram.get(display).get(_device.viewStatus.get(display) + 1);
		// The switch is sent only if the target has been initialised. Otherwise false is returned
		// and the status stays where it was, which can be -1 after a wrap.
		if (_initialized.get(nextConfigId) != null && _initialized.get(nextConfigId).booleanValue()) {
			_log.debug("Set view {} on screen {}", nextConfigId, display);
			sendSocket(NHDSv2Protocol.makeSwitchConfig(display, nextConfigId));
			_device.viewStatus.put(display, _device.viewStatus.get(display) + 1);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Method to change configuration on user/planner request
	 *
	 * @param viewIndex
	 *            Index of the view in the display program
	 * @param display
	 *            Display id
	 * @return true if the switch request was sent
	 * @throws IOException
	 *            Problem writing socket
	 */
	public boolean sendViewForDisplay(final int viewIndex, final int display) throws IOException {
		// Checks neither display mode nor initialisation. -1 from getViewIdForDisplay means the
		// index is out of range.
		int nextConfigId = _device.getViewIdForDisplay(display, viewIndex);
		if (nextConfigId == -1) {
			_log.warn("Display {} didn't contains View at index {} (OutOfBounds)", display, viewIndex);
			return false;
		} else {
			_log.debug("Set view {} on screen {}", nextConfigId, display);
			sendSocket(NHDSv2Protocol.makeSwitchConfig(display, nextConfigId));
			_device.viewStatus.put(display, viewIndex);
			return true;
		}
	}

	/**
	 * A missing status, or one at or below 0, becomes the program size, so size-1 selects the last
	 * view: with 3 views and status 0, index 2 is sent.
	 */
	public boolean sendPreviousViewForDisplay(final int display) throws IOException {
		if (_device.getDisplaysMode().get(display) != NDS_Device.DISPLAYMODE.VIEW) return false;
		if (!_device.viewStatus.containsKey(display)) {
			_device.viewStatus.put(display, _device.viewProgram.get(display).size()); // init counter at max
		}
		if (_device.viewStatus.get(display) <= 0) {
			_device.viewStatus.put(display, _device.viewProgram.get(display).size()); // if first viewId reset counter
		}

		int nextConfigId = _device.viewProgram.get(display).get(_device.viewStatus.get(display) - 1);
		if (_initialized.get(nextConfigId) != null && _initialized.get(nextConfigId).booleanValue()) {
			_log.debug("Set view {} on screen {}", nextConfigId, display);
			sendSocket(NHDSv2Protocol.makeSwitchConfig(display, nextConfigId));
			_device.viewStatus.put(display, _device.viewStatus.get(display) - 1);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Change configuration if timeViewChange elapsed
	 */
	public void switchConfig() throws IOException {
		// Next view if playlist is enable.
		if (_device.isAutoSwitchView() && (java.lang.System.currentTimeMillis() > _nextViewChange || _nextViewChange == 0)) {
			// The switch is due once the deadline has passed, or right away when no deadline is
			// set.
			boolean change = false;
			for (int display : _device.viewProgram.keySet()) {
				// Using |= rather than || makes every display try to switch, even after one has
				// succeeded.
				change |= sendNextViewForDisplay(display);
			}
			// The timer restarts only when some display switched. Otherwise 0 makes the next call
			// try again.
			if (change == true) {
				_nextViewChange = java.lang.System.currentTimeMillis() + _timeViewChange;
			} else {
				_nextViewChange = 0;
			}
		}
	}

	public void updateDisplayControl() throws SQLException, IOException {
		if (_device.device_displayControl && (_device.getDisplayControlTime() > _nextControlChange || _device.isNewDay())) {
			// Runs when display control is on and the device's control time is past the stored
			// period end, or a new day has begun. The period comes from the database.
			DbDisplayControl dbDisplayControl = new DbDisplayControl(_sql);
			DbDisplayControl.DisplayControlPeriod dcp = dbDisplayControl.getDisplayControlPeriod(_device);
			if (dcp != null) {
				// A null period sends nothing and keeps the old end, so the check repeats on the
				// next call.
				sendSocket(NHDSv2Protocol.makeDisplayControl(dcp.contrast, dcp.luminosity, dcp.volume, dcp.power));
				_nextControlChange = dcp.end;
				// Padding to three digits splits hours from minutes: 930 gives "9h30", and 45
				// becomes "045", giving "0h45".
				String end = String.format("%03d", _nextControlChange);
				_log.info("Display control sended, next change : {}h{}", end.substring(0, end.length() - 2), end.substring(end.length() - 2));
			}
		}
	}
}
