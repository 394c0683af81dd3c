package fr.pelsator.nds.lib.commons;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.SwingConstants;

import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * Builds and reads the PDUs exchanged between the display server and its players. A PDU is one
 * line of text, the same form NdsProtocolSerializer reads:
 * <pre>SOT";"TYPE=INIT";"CONFID=5";"CONFNAME=Main";"EOT</pre>
 * Keys are matched whole and case-sensitive. A line feed in a value is sent as the two characters
 * "\n", so a PDU never spans two lines.
 * <BR>
 * Server to player: AUTH (send your identity), AUTHSUCCESS, SYSTEMINFO (send your system
 * informations), IMAGELIST / SOUNDSLIST (LIST of cached paths, ";" separated), INIT, one PDU per
 * view component (RECT, NLA, INFOS, DETAILS, WIDGET, LINK, GRAPH, ... see fromXML), VALIDCONFIG,
 * CLEANCONFIG, SWITCHCONFIG, DISPLAYCONTROL, IMAGE / SOUND / UPDATE (file header, the file follows),
 * MSG, NOTIFICATION, SESSION and the broadcast PDUs NEWSCONDUCTORDATA, NEWSCONDUCTOR, ASRUN and
 * AIRSPEEDFILESIZE.
 */
public final class NHDSv2Protocol {

	private static final String SEP = "\";\"";

	/** Element names of the view XML whose PDU type is not their upper-cased name. */
	private static final Map<String, String> TYPES = Map.of(
			"rectangle", "RECT",
			"nla", "NLA",
			"info", "INFOS",
			"detailsposition", "DETAILS",
			"widget", "WIDGET",
			"link", "LINK");

	private NHDSv2Protocol() {
	}

	/**
	 * Value of key in pdu, "" when the key is absent (or pdu is null).
	 */
	public static String getValueOf(String pdu, String key) {
		if (pdu == null) return "";
		for (String s : pdu.split(SEP)) {
			String[] property = s.split("=", 2);
			if (property.length == 2 && property[0].equals(key))
				return property[1];
		}
		return "";
	}

	/**
	 * Builds SOT";"K1=V1";"K2=V2";"EOT from key, value pairs.
	 */
	private static String pdu(Object... keyValues) {
		StringBuilder sb = new StringBuilder("SOT");
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			sb.append(SEP).append(keyValues[i]).append('=').append(escape(String.valueOf(keyValues[i + 1])));
		}
		return sb.append(SEP).append("EOT").toString();
	}

	private static String escape(String value) {
		return value.replace("\r\n", "\\n").replace("\n", "\\n").replace("\r", "\\n");
	}

	public static String makePduAuthentication() {
		return pdu("TYPE", "AUTH");
	}

	/**
	 * modes holds one DISPLAY&lt;id&gt;_MODE key per display ("view" or "navigation").
	 */
	public static String makeAuthSuccess(String serverUuid, String serverVersion, Map<String, String> modes, String userValid) {
		List<Object> kv = new ArrayList<>(List.of("TYPE", "AUTHSUCCESS", "SERVERUUID", serverUuid, "SERVERVERSION", serverVersion));
		for (Map.Entry<String, String> mode : modes.entrySet()) {
			kv.add(mode.getKey());
			kv.add(mode.getValue());
		}
		kv.add("USERVALID");
		kv.add(userValid);
		return pdu(kv.toArray());
	}

	public static String makePduSystemInfo() {
		return pdu("TYPE", "SYSTEMINFO");
	}

	public static String makePduImagesList(String directory) throws FileNotFoundException {
		return pdu("TYPE", "IMAGELIST", "LIST", listFiles(directory));
	}

	public static String makePduSoundsList(String directory) throws FileNotFoundException {
		return pdu("TYPE", "SOUNDSLIST", "LIST", listFiles(directory));
	}

	/**
	 * Paths of the files under directory, relative to it with "/" separators, joined by ";".
	 */
	private static String listFiles(String directory) throws FileNotFoundException {
		File dir = new File(directory);
		if (!dir.isDirectory())
			throw new FileNotFoundException(directory + " is not a directory");
		List<String> list = new ArrayList<>();
		listFiles(dir, "", list);
		return String.join(";", list);
	}

	private static void listFiles(File dir, String prefix, List<String> list) {
		File[] files = dir.listFiles();
		if (files == null) return;
		for (File f : files) {
			if (f.isDirectory())
				listFiles(f, prefix + f.getName() + "/", list);
			else
				list.add(prefix + f.getName());
		}
	}

	public static String makePduInitialization(int confId, String name, int width, int height, int nbRect, int nbDetails,
			int nbInfos, int nbGraphs, int nbLinks, int nbNla, int nbWidgets, int detailsInterval, String bgColor, String blinkColor) {
		return pdu("TYPE", "INIT", "CONFID", confId, "CONFNAME", name, "WIDTH", width, "HEIGHT", height,
				"NBRECT", nbRect, "NBDETAILS", nbDetails, "NBINFOS", nbInfos, "NBGRAPHS", nbGraphs, "NBLINKS", nbLinks,
				"NBNLA", nbNla, "NBWIDGETS", nbWidgets, "DETAILSINTERVAL", detailsInterval,
				"BGCOLOR", bgColor, "BLINKCOLOR", blinkColor);
	}

	/**
	 * One PDU per component of each configuration under the document root, lines joined by "\n"
	 * ("" when there is none). The PDU carries TYPE (RECT, NLA, INFOS, DETAILS, WIDGET, LINK, else
	 * the element name upper-cased), CONFID (the configuration id) and every attribute of the
	 * element under its own name. Child elements (graph metrics, rectangle problems and
	 * notifications, events log data) go as compact XML under CONTENT; an element without any
	 * sends its text there (the appointments of a calendar widget).
	 */
	public static String fromXML(Document doc) {
		XMLOutputter out = new XMLOutputter(Format.getCompactFormat());
		List<String> pdus = new ArrayList<>();
		for (Element conf : doc.getRootElement().getChildren()) {
			String confId = conf.getAttributeValue("id", "");
			for (Element e : conf.getChildren()) {
				List<Object> kv = new ArrayList<>(List.of("TYPE", TYPES.getOrDefault(e.getName(), e.getName().toUpperCase()), "CONFID", confId));
				for (Attribute a : e.getAttributes()) {
					kv.add(a.getName());
					kv.add(a.getValue());
				}
				if (!e.getChildren().isEmpty()) {
					kv.add("CONTENT");
					kv.add(out.outputString(e.getChildren()));
				} else if (!e.getTextTrim().isEmpty()) {
					kv.add("CONTENT");
					kv.add(e.getText());
				}
				pdus.add(pdu(kv.toArray()));
			}
		}
		return String.join("\n", pdus);
	}

	public static String makeValidConfig(int confId) {
		return pdu("TYPE", "VALIDCONFIG", "CONFID", confId);
	}

	public static String makeCleanConfig(int confId) {
		return pdu("TYPE", "CLEANCONFIG", "CONFID", confId);
	}

	public static String makeSwitchConfig(int display, int confId) {
		return pdu("TYPE", "SWITCHCONFIG", "DISPLAY", display, "CONFID", confId);
	}

	/**
	 * -1 leaves a setting of the screen unchanged.
	 */
	public static String makeDisplayControl(int contrast, int luminosity, int volume, int power) {
		return pdu("TYPE", "DISPLAYCONTROL", "CONTRAST", contrast, "LUMINOSITY", luminosity, "VOLUME", volume, "POWER", power);
	}

	/**
	 * Header of a file transfer: SIZE is the file size, DEFLATESIZE its compressed size on the
	 * wire, PATH where the player stores it.
	 */
	public static String makePduImageTransfert(long size, long deflateSize, String path) {
		return pdu("TYPE", "IMAGE", "SIZE", size, "DEFLATESIZE", deflateSize, "PATH", path);
	}

	public static String makePduSoundTransfert(long size, long deflateSize, String path) {
		return pdu("TYPE", "SOUND", "SIZE", size, "DEFLATESIZE", deflateSize, "PATH", path);
	}

	public static String makePduMacOsXUpdate(long size, long deflateSize, String path) {
		return pdu("TYPE", "UPDATE", "SIZE", size, "DEFLATESIZE", deflateSize, "PATH", path);
	}

	/**
	 * duration is in milliseconds.
	 */
	public static String makePduMessage(String message, String title, String messageType, boolean blocking, int duration) {
		return pdu("TYPE", "MSG", "MESSAGE", message, "TITLE", title, "MESSAGETYPE", messageType, "DURATION", duration, "BLOCKING", blocking);
	}

	/**
	 * messageType is NOTIF or ERROR; sound is the file of the player's sound folder to play.
	 */
	public static String makePduNotification(String sound, String title, String message, String messageType) {
		return pdu("TYPE", "NOTIFICATION", "SOUND", sound, "TITLE", title, "MESSAGE", message, "MESSAGETYPE", messageType);
	}

	public static String makePduSessionValid(boolean valid) {
		return pdu("TYPE", "SESSION", "MESSAGETYPE", "STATUS", "VALID", valid);
	}

	public static String makePduNewsConductorDataMessage(String data) {
		return pdu("TYPE", "NEWSCONDUCTORDATA", "DATA", data);
	}

	public static String makePduNewsConductorMessage(String data) {
		return pdu("TYPE", "NEWSCONDUCTOR", "DATA", data);
	}

	public static String makePduAsrunMessage(String data) {
		return pdu("TYPE", "ASRUN", "DATA", data);
	}

	public static String makePduAirspeedFileSizeUpdateMessage(String data) {
		return pdu("TYPE", "AIRSPEEDFILESIZE", "DATA", data);
	}

	/**
	 * Converts an alignment or text position of the view (LEFT, CENTER, RIGHT, TOP, BOTTOM,
	 * LEADING, TRAILING, any case) to its javax.swing.SwingConstants value. A number is kept;
	 * anything else gives CENTER.
	 */
	public static String toJavaSwingConstant(String value) {
		if (value == null) return Integer.toString(SwingConstants.CENTER);
		switch (value.trim().toUpperCase()) {
			case "LEFT":
				return Integer.toString(SwingConstants.LEFT);
			case "RIGHT":
				return Integer.toString(SwingConstants.RIGHT);
			case "TOP":
				return Integer.toString(SwingConstants.TOP);
			case "BOTTOM":
				return Integer.toString(SwingConstants.BOTTOM);
			case "LEADING":
				return Integer.toString(SwingConstants.LEADING);
			case "TRAILING":
				return Integer.toString(SwingConstants.TRAILING);
			default:
				return value.trim().matches("-?[0-9]+") ? value.trim() : Integer.toString(SwingConstants.CENTER);
		}
	}

	/**
	 * True when text holds a date or time field the player fills in itself ([DATE...] or
	 * [TIME...]), so the label changes even when its data does not.
	 */
	public static boolean containDatesFields(String text) {
		return text != null && (text.contains("[DATE") || text.contains("[TIME"));
	}
}
