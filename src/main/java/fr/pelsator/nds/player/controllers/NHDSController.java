package fr.pelsator.nds.player.controllers;

import fr.fenvavio.com.socket.SSLClient;
import fr.fenvavio.common.BuildInfo;
import fr.fenvavio.common.NHDSConfiguration;
import fr.fenvavio.common.OperatingSystem;
import fr.fenvavio.com.nds.configModels.zimbra.ZimbraNCModel;
import fr.fenvavio.common.Tools;
import fr.fenvavio.ui.ProgressBarLabel;
import fr.fenvavio.ui.agenda.model.AgendaModel;
import fr.fenvavio.ui.agenda.model.TaskModel;
import fr.fenvavio.ui.TrafficLights;
import fr.pelsator.nds.lib.commons.NHDSv2Protocol;
import fr.pelsator.nds.lib.commons.NdsProtocolSerializer;
import fr.pelsator.nds.lib.player.models.InitModel;
import fr.pelsator.nds.player.NDS;
import fr.pelsator.nds.player.common.global;
import fr.pelsator.nds.player.languages.NHDSControllerText;
import fr.pelsator.nds.player.models.NHDSModel;
import fr.pelsator.nds.player.objects.DetailsNhdsLabel;
import fr.pelsator.nds.player.objects.Link;
import fr.pelsator.nds.player.objects.NhdsLabel;
import fr.pelsator.nds.player.objects.RectNhdsLabel;
import fr.pelsator.nds.player.views.DetailsInternalFrame;
import fr.pelsator.nds.player.views.NHDSView;
import fr.pelsator.nds.player.views.ScreenSurface;
import fr.pelsator.nds.player.views.agenda.AgendaPanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.IntConsumer;

import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.sun.net.httpserver.HttpServer;

/**
 * Client of the display server (NSAS) over TLS, one PDU per line (NHDSv2Protocol). The server
 * sends IDENT, the player answers its protocol (TYPE=32, NDSv3 - NHDS); the server asks AUTH, the
 * player sends its identity, account and screens; then SYSTEMINFO, IMAGELIST and SOUNDSLIST, to
 * which it answers with its system informations and GETIMAGE / GETSOUND for the files it lacks,
 * then READY. From then on the server sends the views (INIT, one PDU per component, VALIDCONFIG,
 * SWITCHCONFIG to show one on a display, CLEANCONFIG) and an ACK every second that the player
 * answers. The player sends ACTION, NAGCMD, ZIMBRACMD and VIEWCONTROL on its user's request.
 * A lost connection is opened again every RETRY_DELAY ms until stopController.
 * <BR>
 * It also holds one ScreenSurface per screen (none without a display) and serves
 * NDSPlayerWebRessource on REST_PORT.
 */
public class NHDSController extends Thread {

	private static final Logger _log = LoggerFactory.getLogger(NHDSController.class);

	/** Protocol the player speaks (ClientController: 0x20, NDSv3 - NHDS) */
	public static final int PROTOCOL = 0x20;
	/** The server sends an ACK every second once the player is ready */
	private static final int READ_TIMEOUT = 60000;
	private static final int RETRY_DELAY = 10000;
	/** Port of the REST resource playing the sounds (/player/play/{filename}) */
	public static final int REST_PORT = 55126;

	private final ResourceBundle lang = ResourceBundle.getBundle(NHDSControllerText.class.getName(),
			NDS.currentLocale != null ? NDS.currentLocale : Locale.getDefault());

	private final Map<Integer, ScreenSurface> surfaces = new TreeMap<>();
	private final Map<Integer, NHDSModel> models = new ConcurrentHashMap<>();
	/** View shown on each display when there is no surface (headless) */
	private final Map<Integer, NHDSView> shownViews = new ConcurrentHashMap<>();
	private final ExecutorService sounds = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "NDS-Sounds");
		t.setDaemon(true);
		return t;
	});

	private String host = null;
	private int port = 0;
	private volatile SSLClient client = null;
	private volatile boolean active = true;
	private HttpServer restServer = null;
	private int requestedFiles = 0;
	private int receivedFiles = 0;

	public NHDSController() {
		super("NHDSController");
		if (!GraphicsEnvironment.isHeadless()) {
			try {
				SwingUtilities.invokeAndWait(() -> {
					GraphicsDevice[] screens = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
					for (int i = 0; i < screens.length; i++) {
						ScreenSurface s = new ScreenSurface(this, i, screens[i].getDefaultConfiguration().getBounds());
						surfaces.put(i, s);
						s.setVisible(true);
					}
				});
			} catch (InvocationTargetException | InterruptedException e) {
				_log.error("Screen surfaces", e);
			}
		}
	}

	public void initializeSocket(String host, int port) {
		this.host = host;
		this.port = port;
	}

	@Override
	public void run() {
		try {
			restServer = JdkHttpServerFactory.createHttpServer(URI.create("http://0.0.0.0:" + REST_PORT + "/"),
					new ResourceConfig(NDSPlayerWebRessource.class));
		} catch (Exception e) {
			_log.error("Player REST server on port {}", REST_PORT, e);
		}
		while (active) {
			try {
				showMessage(lang.getString("text_connection") + " " + host + ":" + port);
				SSLClient c = new SSLClient();
				NHDSConfiguration conf = NDS._conf;
				if (conf._keystore.isEmpty()) {
					c.connect(host, port, READ_TIMEOUT);
				} else {
					c.connect(conf._keystore, conf._keystorePassword, conf._keystorePassword, host, port, READ_TIMEOUT);
				}
				client = c;
				session();
			} catch (Exception e) {
				if (active) {
					_log.error("Connection to {}:{} : {}", host, port, e.toString());
					_log.debug("Connection", e);
				}
			} finally {
				if (client != null) {
					client.close();
					client = null;
				}
				for (NHDSModel m : models.values()) {
					m.getView().setExpired(true);
				}
			}
			if (active) {
				showMessage(lang.getString("text_connection_lost"));
				try {
					Thread.sleep(RETRY_DELAY);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
		_log.info("Controller stopped");
	}

	/**
	 * Reads the PDUs of the connection until it ends.
	 */
	private void session() throws IOException {
		String ident = client.read();
		_log.info("Server protocol version {}", NHDSv2Protocol.getValueOf(ident, "SERVERVERSION"));
		write(pdu("TYPE", Integer.toString(PROTOCOL)));
		String line;
		while (active && (line = client.read()) != null) {
			if (line.isEmpty()) {
				continue;
			}
			try {
				process(line);
			} catch (IOException e) {
				throw e;
			} catch (Exception e) {
				_log.error("PDU {}", line, e);
			}
		}
	}

	private void process(String pdu) throws Exception {
		String type = NHDSv2Protocol.getValueOf(pdu, "TYPE");
		switch (type) {
			case "ACK":
				write(pdu("TYPE", "ACK"));
				break;
			case "AUTH":
				write(getAuthentication());
				break;
			case "AUTHSUCCESS":
				_log.info("Authentified on server {} ({}), user valid : {}", NHDSv2Protocol.getValueOf(pdu, "SERVERUUID"),
						NHDSv2Protocol.getValueOf(pdu, "SERVERVERSION"), NHDSv2Protocol.getValueOf(pdu, "USERVALID"));
				break;
			case "SYSTEMINFO":
				write(pdu("TYPE", "SYSTEMINFO", "DATA",
						new XMLOutputter(Format.getCompactFormat()).outputString(OperatingSystem.getAllSystemInfo("system"))));
				break;
			case "IMAGELIST":
				requestMissingFiles(pdu, global.imagePath, "GETIMAGE");
				break;
			case "SOUNDSLIST":
				// The lists are the last thing the server sends before it waits for the player.
				requestMissingFiles(pdu, global.soundPath, "GETSOUND");
				write(pdu("TYPE", "READY"));
				break;
			case "IMAGE":
				receiveFile(pdu, global.imagePath);
				SwingUtilities.invokeLater(() -> {
					for (NHDSModel m : models.values()) {
						for (RectNhdsLabel r : m.rect.values()) {
							r.refreshImage();
						}
					}
				});
				break;
			case "SOUND":
				receiveFile(pdu, global.soundPath);
				break;
			case "UPDATE":
				receiveFile(pdu, global.confPath);
				break;
			case "INIT":
				initView(pdu);
				break;
			case "VALIDCONFIG":
				validView(getModel(pdu));
				break;
			case "CLEANCONFIG":
				removeView(Integer.parseInt(NHDSv2Protocol.getValueOf(pdu, "CONFID")));
				break;
			case "SWITCHCONFIG":
				switchView(Integer.parseInt(NHDSv2Protocol.getValueOf(pdu, "DISPLAY")), getModel(pdu));
				break;
			case "MSG":
				showMessage(NHDSv2Protocol.getValueOf(pdu, "MESSAGE"));
				showNotification(NHDSv2Protocol.getValueOf(pdu, "TITLE"), NHDSv2Protocol.getValueOf(pdu, "MESSAGE"),
						NHDSv2Protocol.getValueOf(pdu, "MESSAGETYPE"));
				break;
			case "NOTIFICATION":
				playSound(NHDSv2Protocol.getValueOf(pdu, "SOUND"));
				showNotification(NHDSv2Protocol.getValueOf(pdu, "TITLE"), NHDSv2Protocol.getValueOf(pdu, "MESSAGE"),
						NHDSv2Protocol.getValueOf(pdu, "MESSAGETYPE"));
				break;
			case "CMD":
				if (NHDSv2Protocol.getValueOf(pdu, "CMDTYPE").equals("RESTART")) {
					NDS.reload();
				} else {
					_log.warn("Command not supported : {}", pdu);
				}
				break;
			case "SESSION":
				_log.info("Session valid : {}", NHDSv2Protocol.getValueOf(pdu, "VALID"));
				break;
			case "DISPLAYCONTROL":
				_log.info("Display control (no serial display command set) : {}", pdu);
				break;
			case "ERROR":
				_log.error("Server : {}", NHDSv2Protocol.getValueOf(pdu, "COMMENT"));
				break;
			default:
				NHDSModel model = getModel(pdu);
				if (model != null) {
					updateComponent(model, type, pdu);
				} else {
					_log.debug("PDU not used : {}", type);
				}
		}
	}

	/**
	 * The model of the view the PDU names (CONFID), null if it is not known.
	 */
	private NHDSModel getModel(String pdu) {
		String id = NHDSv2Protocol.getValueOf(pdu, "CONFID");
		return id.isEmpty() ? null : models.get(Integer.parseInt(id));
	}

	/**
	 * The identity of the device (MACADDRESS is its id for the server), its account and its
	 * screens (SCREENWIDTH..., SCREENWIDTH2... for the second one).
	 */
	private String getAuthentication() {
		NHDSConfiguration conf = NDS._conf;
		String hostname;
		try {
			hostname = InetAddress.getLocalHost().getHostName();
		} catch (IOException e) {
			hostname = "";
		}
		List<String> kv = new ArrayList<>(List.of("TYPE", "AUTH", "MACADDRESS", NDS.getUUID(),
				"HOSTNAME", hostname, "IPADDRESS", client.get_socket().getLocalAddress().getHostAddress(), "DEVICETOKEN", "",
				"MODEL", System.getProperty("os.name"), "VERSION", BuildInfo.getInstance().getVersion(), "USERNAME",
				conf._username, "PASSWORD", md5(conf._password), "TIMEZONE", TimeZone.getDefault().getID()));
		if (surfaces.isEmpty()) {
			kv.addAll(List.of("SCREENWIDTH", Integer.toString(NDS.DEFAULT_SCREEN_WIDTH), "SCREENHEIGHT",
					Integer.toString(NDS.DEFAULT_SCREEN_HEIGHT), "SCREENX", "0", "SCREENY", "0"));
		}
		for (ScreenSurface s : surfaces.values()) {
			String n = s.get_displayId() == 0 ? "" : Integer.toString(s.get_displayId() + 1);
			Rectangle b = s.getBounds();
			kv.addAll(List.of("SCREENWIDTH" + n, Integer.toString(b.width), "SCREENHEIGHT" + n, Integer.toString(b.height),
					"SCREENX" + n, Integer.toString(b.x), "SCREENY" + n, Integer.toString(b.y)));
		}
		return pdu(kv.toArray(new String[0]));
	}

	/**
	 * The server keeps and compares the MD5 of the passwords, written in hexadecimal.
	 */
	private static String md5(String password) {
		if (password.isEmpty()) {
			return "";
		}
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8))));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private void requestMissingFiles(String pdu, String folder, String request) throws IOException {
		for (String path : NHDSv2Protocol.getValueOf(pdu, "LIST").split(";")) {
			if (!path.isEmpty() && !new File(folder, path).exists()) {
				write(pdu("TYPE", request, "PATH", path));
				requestedFiles++;
			}
		}
	}

	/**
	 * Receives the file announced by the PDU (PATH in folder, DEFLATESIZE bytes on the wire); the
	 * status bars show how many of the files asked for have come.
	 */
	private void receiveFile(String pdu, String folder) throws IOException {
		File base = new File(folder).getCanonicalFile();
		File file = new File(base, NHDSv2Protocol.getValueOf(pdu, "PATH")).getCanonicalFile();
		if (!file.toPath().startsWith(base.toPath())) {
			throw new IOException("Path outside of " + folder + " : " + NHDSv2Protocol.getValueOf(pdu, "PATH"));
		}
		file.getParentFile().mkdirs();
		client.receiveFile(file, Long.parseLong(NHDSv2Protocol.getValueOf(pdu, "DEFLATESIZE")));
		_log.info("Received {}", file);
		receivedFiles++;
		for (ScreenSurface s : surfaces.values()) {
			s.setProgress(receivedFiles >= requestedFiles ? 100 : receivedFiles * 100 / requestedFiles);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// VIEWS
	// ---------------------------------------------------------------------------------------------

	private void initView(String pdu) throws InvocationTargetException, InterruptedException {
		InitModel init = (InitModel) NdsProtocolSerializer.fromNdsPdu(pdu);
		if (init.bgColor == null) {
			init.bgColor = Color.black;
		}
		if (init.blinkColor == null) {
			init.blinkColor = Color.white;
		}

		// A view sent again (new connection, changed view) replaces the one received before.
		removeView(init.viewId);
		_log.info("Initialize view {} \"{}\" {}x{}", init.viewId, init.viewName, init.width, init.height);
		NHDSModel model = new NHDSModel(this, init);
		NHDSView view = new NHDSView(model);
		view.setOriginalSize(new Dimension(init.width, init.height));
		view.setBackground(init.bgColor);
		view.setLayerLink(model.linkPanel);
		model.setView(view);
		models.put(init.viewId, model);
	}

	private void validView(NHDSModel model) {
		if (model == null) {
			return;
		}
		model.getView().setValidated(true);
		model.getView().setExpired(false);
		if (model.getDetailsController() == null) {
			model.setDetailsController(new DetailsController(model));
			model.getDetailsController().start();
		}
	}

	private void switchView(int display, NHDSModel model) {
		if (model == null) {
			return;
		}
		_log.info("Show view {} on display {}", model.getId(), display);
		if (surfaces.isEmpty()) {
			NHDSView previous = shownViews.put(display, model.getView());
			if (previous != null && previous != model.getView()) {
				previous.hideView();
			}
			model.getView().showView();
		} else {
			ScreenSurface s = surfaces.containsKey(display) ? surfaces.get(display) : getFirstScreenSurface();
			s.showView(model.getView());
		}
	}

	private void removeView(int id) {
		NHDSModel model = models.remove(id);
		if (model == null) {
			return;
		}
		if (model.getDetailsController() != null) {
			model.getDetailsController().stopThread();
			model.getDetailsController().interrupt();
		}
		for (AgendaPanel agenda : model.agendas.values()) {
			agenda.stop();
		}
		model.getView().cleanBeforDestroy();
		shownViews.values().remove(model.getView());
		for (ScreenSurface s : surfaces.values()) {
			s.removeView(model.getView());
		}
	}

	/**
	 * Creates the component the PDU describes the first time, then updates its state.
	 */
	private void updateComponent(NHDSModel model, String type, String pdu) throws Exception {
		int id = toInt(NHDSv2Protocol.getValueOf(pdu, "ID"), -1);
		// The rectangles and traffic lights of virtual elements are shown as the others.
		if (type.equals("RECTVIRTUALELEMENT")) {
			type = "RECT";
		} else if (type.equals("NLAVIRTUALELEMENT")) {
			type = "NLA";
		}
		switch (type) {
			case "RECT": {
				RectNhdsLabel label = model.rect.get(id);
				if (label == null) {
					label = new RectNhdsLabel(model);
					label.m_iId = id;
					label.setOriginalBounds(bounds(pdu));
					place(model, label, pdu);
					model.rect.put(id, label);
					model.addLoaded(type);
				}
				updateRect(model, label, pdu);
				break;
			}
			case "DETAILS":
				// The details pages label is the first details position of the view (ID 0), the
				// detail zones follow it.
				if (id == 0) {
					ProgressBarLabel page = new ProgressBarLabel();
					page.setForeground(Color.white);
					page.setVisible(false);
					model.detailPage = page;
					place(model, page, pdu);
				} else if (!model.details.containsKey(id - 1)) {
					DetailsNhdsLabel zone = new DetailsNhdsLabel();
					zone.setVisible(false);
					model.details.put(id - 1, zone);
					place(model, zone, pdu);
				}
				model.addLoaded(type);
				break;
			case "LINK": {
				Link link = model.links.get(id);
				if (link == null) {
					link = new Link(model.linkPanel, 0, 0, 0, 0, 0, 0);
					model.links.put(id, link);
					model.addLoaded(type);
				}
				updateLink(link, pdu);
				break;
			}
			case "INFOS":
			case "NLA":
			case "WIDGET":
			case "GRAPH": {
				if (NHDSv2Protocol.getValueOf(pdu, "WIDGETTYPE").equals("calendar")) {
					updateAgenda(model, id, pdu);
					break;
				}
				NhdsLabel label = model.labels.get(type + id);
				if (label == null) {
					label = new NhdsLabel();
					place(model, label, pdu);
					model.labels.put(type + id, label);
					model.addLoaded(type);
				}
				updateLabel(label, pdu);
				if (type.equals("NLA")) {
					setTrafficLight(label, pdu);
				} else if (type.equals("WIDGET") && label.getText().isEmpty()) {
					label.setText(NHDSv2Protocol.getValueOf(pdu, "WIDGETNAME"));
				}
				break;
			}
			default:
				_log.debug("Component not shown by this player : {}", type);
				return;
		}
		model.getView().updateLoadText();
	}

	private static Rectangle bounds(String pdu) {
		return new Rectangle(toInt(NHDSv2Protocol.getValueOf(pdu, "X"), 0), toInt(NHDSv2Protocol.getValueOf(pdu, "Y"), 0),
				toInt(NHDSv2Protocol.getValueOf(pdu, "WIDTH"), 0), toInt(NHDSv2Protocol.getValueOf(pdu, "HEIGHT"), 0));
	}

	/**
	 * Puts a new component at its place and size in the view (the view scales them) on its
	 * layer: LAYER 0 is the front, 1 the middle, 2 the background.
	 */
	private static void place(NHDSModel model, JComponent component, String pdu) {
		component.setBounds(bounds(pdu));
		String font = NHDSv2Protocol.getValueOf(pdu, "FONT");
		if (!font.isEmpty()) {
			component.setFont(font(font));
		}
		int layer = toInt(NHDSv2Protocol.getValueOf(pdu, "LAYER"), NHDSView.NDS_FRONT);
		if (layer != NHDSView.NDS_MIDDLE && layer != NHDSView.NDS_BACKGROUND) {
			layer = NHDSView.NDS_FRONT;
		}
		model.getView().addComponentToLayer(component, layer);
	}

	/**
	 * FONT is "name-style-size", the style written as a word (PLAIN, BOLD...) or as its Font
	 * constant ("Arial-1-12" is Arial bold 12).
	 */
	private static Font font(String font) {
		String[] f = font.split("-");
		if (f.length == 3 && f[1].matches("[0-3]")) {
			return new Font(f[0], Integer.parseInt(f[1]), toInt(f[2], 12));
		}
		return Font.decode(font);
	}

	/**
	 * Text, colours, alignments and icon of a label.
	 */
	private static void updateLabel(NhdsLabel label, String pdu) {
		String text = NHDSv2Protocol.getValueOf(pdu, "TEXT");
		label.setText(text.startsWith("<html>") ? text : text.replace("\\n", " "));
		label.m_ColBackground1 = color(NHDSv2Protocol.getValueOf(pdu, "BACKGROUND1"), label.m_ColBackground1);
		label.m_ColBackground2 = color(NHDSv2Protocol.getValueOf(pdu, "BACKGROUND2"), label.m_ColBackground1);
		label.m_ColForeground1 = color(NHDSv2Protocol.getValueOf(pdu, "FOREGROUND1"), Color.white);
		label.m_ColForeground2 = color(NHDSv2Protocol.getValueOf(pdu, "FOREGROUND2"), label.m_ColForeground1);
		label.setBackground(label.m_ColBackground1, label.m_ColBackground2);
		label.setForeground(label.m_ColForeground1, label.m_ColForeground2);
		label.setOpaque(Boolean.parseBoolean(NHDSv2Protocol.getValueOf(pdu, "OPAQUE")) || NHDSv2Protocol.getValueOf(pdu, "OPAQUE").equals("1"));
		align(label::setHorizontalAlignment, pdu, "HALIGNEMENT");
		align(label::setHorizontalTextPosition, pdu, "HTEXTPOSITION");
		align(label::setVerticalAlignment, pdu, "VALIGNEMENT");
		align(label::setVerticalTextPosition, pdu, "VTEXTPOSITION");
		String icon = NHDSv2Protocol.getValueOf(pdu, "ICON");
		label.setIconFilename(icon.isEmpty() ? null : label.m_sIconPath + icon);
		label.setIconColorChange(Boolean.parseBoolean(NHDSv2Protocol.getValueOf(pdu, "ColorChangeIsDomain"))
				? color(NHDSv2Protocol.getValueOf(pdu, "ColorChangeDest"), null) : null);
		label.refreshImage();
	}

	/**
	 * An alignment the label does not take on this axis leaves it centred.
	 */
	private static void align(IntConsumer setter, String pdu, String key) {
		try {
			setter.accept(Integer.parseInt(NHDSv2Protocol.toJavaSwingConstant(NHDSv2Protocol.getValueOf(pdu, key))));
		} catch (IllegalArgumentException e) {
			setter.accept(SwingConstants.CENTER);
		}
	}

	/**
	 * A rectangle: its label, the actions of its popup menu, its left-click action (navigation),
	 * its details and the sounds of its notifications.
	 */
	private void updateRect(NHDSModel model, RectNhdsLabel label, String pdu) throws Exception {
		updateLabel(label, pdu);
		label.m_ColBlinkForegroundColor = model.getInit().blinkColor;
		String action = NHDSv2Protocol.getValueOf(pdu, "ACTIONUUID");
		label.setAction(action.isEmpty() ? null : action);
		String actions = NHDSv2Protocol.getValueOf(pdu, "ACTION");
		if (!actions.isEmpty()) {
			label.setActions(new SAXBuilder().build(new StringReader(actions)).getRootElement());
		}
		label.m_haveDetail = Boolean.parseBoolean(NHDSv2Protocol.getValueOf(pdu, "HAVEDETAILS"));
		String content = NHDSv2Protocol.getValueOf(pdu, "CONTENT");
		if (!content.isEmpty()) {
			Element contentElement = new SAXBuilder().build(new StringReader("<content>" + content + "</content>")).getRootElement();
			Element detail = contentElement.getChild("detail");
			if (detail != null) {
				label.m_info = detail.getAttributeValue("DETAILSINFO", "");
				label.m_isAcknowledged = Boolean.parseBoolean(detail.getAttributeValue("DETAILSACKNOWLEDGED"));
				label.m_SLA_ReactionDate = detail.getAttributeValue("SLA_REACTIONDATE", "");
				label.m_SLA_ReactionText = detail.getAttributeValue("SLA_REACTIONTEXT", "");
				label.m_SLA_ReactionProgress = toInt(detail.getAttributeValue("SLA_REACTIONPROGRESS"), -1);
				label.m_SLA_ExecutionDate = detail.getAttributeValue("SLA_EXECUTIONDATE", "");
				label.m_SLA_ExecutionText = detail.getAttributeValue("SLA_EXECUTIONTEXT", "");
				label.m_SLA_ExecutionComment = detail.getAttributeValue("SLA_EXECUTIONCOMMENT", "");
				label.m_SLA_ExecutionProgress = toInt(detail.getAttributeValue("SLA_EXECUTIONPROGRESS"), -1);
				label.m_SLA_TotalTime = detail.getAttributeValue("DETAILSTOTALTIME", "");
			}
			for (Element notification : contentElement.getChildren("notification")) {
				playSound(notification.getAttributeValue("sound"));
			}
		}
		String icon = NHDSv2Protocol.getValueOf(pdu, "ICON");
		if (!icon.isEmpty() && !new File(global.imagePath, icon).exists()) {
			write(pdu("TYPE", "GETIMAGE", "PATH", icon));
		}
	}

	/**
	 * A calendar widget: an agenda of the appointments the server reads from Zimbra, one day back
	 * and five ahead, sent as its content (appts, appt id, inv, comp name with s d, e d and desc).
	 * Its tasks can be validated and switched to automatic (ZIMBRACMD).
	 */
	private void updateAgenda(NHDSModel model, int id, String pdu) throws Exception {
		AgendaPanel agenda = model.agendas.get(id);
		if (agenda == null) {
			AgendaModel agendaModel = new AgendaModel(NHDSv2Protocol.getValueOf(pdu, "WIDGETDESCRIPTION"), 1, 5);
			agenda = new AgendaPanel(this, true, agendaModel, 20, 60, "Dialog", Color.darkGray, Color.gray, Color.white, Color.black,
					Color.white, new HashMap<>(), new ZimbraNCModel());
			model.agendas.put(id, agenda);
			place(model, agenda, pdu);
			model.addLoaded("WIDGET");
			agenda.start();
		}
		String content = NHDSv2Protocol.getValueOf(pdu, "CONTENT");
		if (!content.isEmpty()) {
			DateTimeFormatter time = DateTimeFormat.forPattern("yyyyMMdd'T'HHmmss");
			List<TaskModel> tasks = new ArrayList<>();
			for (Element appt : new SAXBuilder().build(new StringReader(content)).getRootElement().getChildren("appt")) {
				Element comp = appt.getChild("inv").getChild("comp");
				tasks.add(new TaskModel(NHDSv2Protocol.getValueOf(pdu, "WIDGETID"), appt.getAttributeValue("id"),
						time.parseDateTime(comp.getChild("s").getAttributeValue("d")), time.parseDateTime(comp.getChild("e").getAttributeValue("d")),
						comp.getAttributeValue("name"), comp.getChildText("desc")));
			}
			agenda.getAgendaModel().setTasks(tasks);
		}
	}

	private static void setTrafficLight(NhdsLabel label, String pdu) {
		int state = toInt(NHDSv2Protocol.getValueOf(pdu, "STATE"), TrafficLights.Mode.OFF.ordinal());
		TrafficLights.Mode mode = state >= 0 && state < TrafficLights.Mode.values().length ? TrafficLights.Mode.values()[state] : TrafficLights.Mode.OFF;
		Color[] colors = { Color.green, Color.orange, Color.red, Color.darkGray, Color.blue };
		label.setOpaque(true);
		label.setBackground(colors[mode.ordinal()]);
		label.setToolTipText(NHDSv2Protocol.getValueOf(pdu, "TOOLTIP"));
	}

	private static void updateLink(Link link, String pdu) {
		link.m_iX1 = toInt(NHDSv2Protocol.getValueOf(pdu, "X"), 0);
		link.m_iY1 = toInt(NHDSv2Protocol.getValueOf(pdu, "Y"), 0);
		link.m_iX2 = toInt(NHDSv2Protocol.getValueOf(pdu, "X2"), 0);
		link.m_iY2 = toInt(NHDSv2Protocol.getValueOf(pdu, "Y2"), 0);
		link.m_iX3 = toInt(NHDSv2Protocol.getValueOf(pdu, "X3"), 0);
		link.m_iY3 = toInt(NHDSv2Protocol.getValueOf(pdu, "Y3"), 0);
		link._text = NHDSv2Protocol.getValueOf(pdu, "TEXT");
		link._InArrowColor = color(NHDSv2Protocol.getValueOf(pdu, "InArrowColor"), null);
		link._InArrowDashed = Boolean.parseBoolean(NHDSv2Protocol.getValueOf(pdu, "InDashed"));
		link._InArrowText = NHDSv2Protocol.getValueOf(pdu, "InArrowText");
		link._InArrowTextColor = color(NHDSv2Protocol.getValueOf(pdu, "InArrowTextColor"), null);
		link._InBorderColor = color(NHDSv2Protocol.getValueOf(pdu, "InBorderColor"), null);
		link._InTextPosition = toInt(NHDSv2Protocol.getValueOf(pdu, "InTextPosition"), link._InTextPosition);
		link._InStrokeSize = toInt(NHDSv2Protocol.getValueOf(pdu, "InStrokeSize"), (int) link._InStrokeSize);
		link._InVisible = !NHDSv2Protocol.getValueOf(pdu, "InVisible").equals("false");
		link._OutArrowColor = color(NHDSv2Protocol.getValueOf(pdu, "OutArrowColor"), null);
		link._OutArrowDashed = Boolean.parseBoolean(NHDSv2Protocol.getValueOf(pdu, "OutDashed"));
		link._OutArrowText = NHDSv2Protocol.getValueOf(pdu, "OutArrowText");
		link._OutArrowTextColor = color(NHDSv2Protocol.getValueOf(pdu, "OutArrowTextColor"), null);
		link._OutBorderColor = color(NHDSv2Protocol.getValueOf(pdu, "OutBorderColor"), null);
		link._OutTextPosition = toInt(NHDSv2Protocol.getValueOf(pdu, "OutTextPosition"), link._OutTextPosition);
		link._OutStrokeSize = toInt(NHDSv2Protocol.getValueOf(pdu, "OutStrokeSize"), (int) link._OutStrokeSize);
		link._OutVisible = !NHDSv2Protocol.getValueOf(pdu, "OutVisible").equals("false");
		link.refresh();
	}

	private static int toInt(String value, int defaultValue) {
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException | NullPointerException e) {
			return defaultValue;
		}
	}

	private static Color color(String value, Color defaultValue) {
		try {
			return value == null || value.isEmpty() ? defaultValue : Tools.getColor(value);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * Plays a sound of the sound folder after the ones already asked, as the REST resource does.
	 */
	private void playSound(String sound) {
		if (sound != null && !sound.isEmpty()) {
			sounds.submit(() -> new NDSPlayerWebRessource().play(sound));
		}
	}

	// ---------------------------------------------------------------------------------------------
	// SURFACES AND MESSAGES
	// ---------------------------------------------------------------------------------------------

	public Map<Integer, ScreenSurface> getSurfaces() {
		return surfaces;
	}

	/**
	 * @return the surface of the first display, null without a display
	 */
	public ScreenSurface getFirstScreenSurface() {
		return surfaces.isEmpty() ? null : surfaces.values().iterator().next();
	}

	/**
	 * Shows a line on the status bar of the surfaces.
	 */
	public void showMessage(String message) {
		_log.info(message);
		for (ScreenSurface s : surfaces.values()) {
			s.showMessage(message);
		}
	}

	/**
	 * Opens a frame with the message over the first display for 10 s.
	 * @param level NOTIF, INFO, WARNING or ERROR
	 */
	public void showNotification(String title, String text, String level) {
		if (level != null && level.equals("ERROR")) {
			_log.error("{} : {}", title, text);
		} else {
			_log.info("{} : {}", title, text);
		}
		ScreenSurface s = getFirstScreenSurface();
		if (s != null) {
			SwingUtilities.invokeLater(() -> {
				DetailsInternalFrame frame = new DetailsInternalFrame(text);
				frame.setTitle(title);
				s.showInternalFrame(frame);
				Timer close = new Timer(10000, e -> frame.dispose());
				close.setRepeats(false);
				close.start();
			});
		}
	}

	public void stopController() {
		active = false;
		if (client != null) {
			client.close();
		}
		interrupt();
		sounds.shutdownNow();
		if (restServer != null) {
			restServer.stop(0);
			restServer = null;
		}
		for (Integer id : models.keySet()) {
			removeView(id);
		}
		SwingUtilities.invokeLater(() -> {
			for (ScreenSurface s : surfaces.values()) {
				s.dispose();
			}
		});
	}

	// ---------------------------------------------------------------------------------------------
	// REQUESTS TO THE SERVER
	// ---------------------------------------------------------------------------------------------

	/**
	 * Builds SOT";"K1=V1";"K2=V2";"EOT; a line feed in a value goes as the two characters "\n".
	 */
	private static String pdu(String... keyValues) {
		StringBuilder sb = new StringBuilder("SOT");
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			sb.append("\";\"").append(keyValues[i]).append('=').append(keyValues[i + 1].replace("\r\n", "\\n").replace("\n", "\\n"));
		}
		return sb.append("\";\"EOT").toString();
	}

	private void write(String pdu) throws IOException {
		SSLClient c = client;
		if (c == null) {
			throw new IOException("Not connected to the server");
		}
		c.write(pdu);
	}

	/**
	 * Maintenance of a monitored element from start to end (s since 1970).
	 */
	public void sendDowntime(String uid, long start, long end, String username, String comment) throws IOException {
		write(pdu("TYPE", "NAGCMD", "NAGCMDTYPE", "DOWNTIME", "uid", uid, "START_TIME", Long.toString(start), "END_TIME",
				Long.toString(end), "USERNAME", username, "MESSAGE", comment));
	}

	public void sendDeleteDowntime(String uid) throws IOException {
		write(pdu("TYPE", "NAGCMD", "NAGCMDTYPE", "DELETEDOWNTIME", "uid", uid));
	}

	public void sendAcknowledge(String uid, String username, String comment) throws IOException {
		write(pdu("TYPE", "NAGCMD", "NAGCMDTYPE", "ACKNOWLEDGE", "uid", uid, "USERNAME", username, "MESSAGE", comment));
	}

	/**
	 * Runs an action the server gave a component (its ACTIONUUID).
	 */
	public void sendAction(String action) throws IOException {
		write(pdu("TYPE", "ACTION", "ACTIONUUID", action));
	}

	/**
	 * @param action NEXT, PREVIOUS or SWITCHPLAYPAUSE (the automatic change of views)
	 */
	public void sendViewControl(String action) throws IOException {
		write(pdu("TYPE", "VIEWCONTROL", "ACTIONUUID", action));
	}

	/**
	 * Changes an appointment of a Zimbra agenda (start and end as yyyyMMdd'T'HHmmss).
	 */
	public void sendModifyZimbraApptRequest(String agendaId, String taskId, String startTime, String endTime, String taskObject,
			String taskDescription) throws IOException {
		write(pdu("TYPE", "ZIMBRACMD", "agendaId", agendaId, "taskId", taskId, "startTime", startTime, "endTime", endTime,
				"taskObject", taskObject, "taskDescription", taskDescription));
	}
}
