package fr.fenvavio.common;

import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * Settings of the display player, kept in nhds.xml:
 * <pre>
 * &lt;nhds&gt;
 *   &lt;server ip="127.0.0.1" port="55123" keystore="" keystorePassword=""/&gt;
 *   &lt;user name="" password=""/&gt;
 *   &lt;imageOutput path="./output"/&gt;
 *   &lt;splash enabled="true"/&gt;
 *   &lt;serialDisplayControl enabled="false"/&gt;
 *   &lt;resetMouse enabled="false" x="0" y="0"/&gt;
 * &lt;/nhds&gt;
 * </pre>
 * The keystore (JKS) holds the certificates the player trusts for the server's TLS; without one,
 * those of the Java runtime (javax.net.ssl.trustStore). The user is the account of the display
 * server the player opens its session with (acknowledge and downtime need it). A missing element or
 * attribute keeps its default.
 */
public class NHDSConfiguration {

	private final String file;

	public String _server_ip = "127.0.0.1";
	public String _server_port = "55123";
	public String _keystore = "";
	public String _keystorePassword = "";
	public String _username = "";
	public String _password = "";
	/** Folder where a headless player writes the pictures of its views */
	public String _imageOutputPath = "./output";
	/** Shows "loading" over a view until it is complete, and the veil over an expired view */
	public boolean _splashEnabled = true;
	private boolean serialDisplayControlEnable = false;
	private boolean resetMouseEnable = false;
	private Point resetMousePosition = new Point(0, 0);

	public NHDSConfiguration(final String file) {
		this.file = file;
	}

	/**
	 * @throws java.io.FileNotFoundException when the file does not exist
	 * @throws JDOMException when it is not XML
	 */
	public void load() throws IOException, JDOMException {
		final File f = new File(file);
		if (!f.isFile()) {
			throw new java.io.FileNotFoundException(file);
		}
		final Element root = new SAXBuilder().build(f).getRootElement();
		final Element server = root.getChild("server");
		if (server != null) {
			_server_ip = server.getAttributeValue("ip", _server_ip);
			_server_port = server.getAttributeValue("port", _server_port);
			_keystore = server.getAttributeValue("keystore", _keystore);
			_keystorePassword = server.getAttributeValue("keystorePassword", _keystorePassword);
		}
		final Element user = root.getChild("user");
		if (user != null) {
			_username = user.getAttributeValue("name", _username);
			_password = user.getAttributeValue("password", _password);
		}
		final Element output = root.getChild("imageOutput");
		if (output != null) {
			_imageOutputPath = output.getAttributeValue("path", _imageOutputPath);
		}
		_splashEnabled = enabled(root, "splash", _splashEnabled);
		serialDisplayControlEnable = enabled(root, "serialDisplayControl", serialDisplayControlEnable);
		resetMouseEnable = enabled(root, "resetMouse", resetMouseEnable);
		final Element mouse = root.getChild("resetMouse");
		if (mouse != null) {
			resetMousePosition = new Point(Integer.parseInt(mouse.getAttributeValue("x", "0")),
					Integer.parseInt(mouse.getAttributeValue("y", "0")));
		}
	}

	private static boolean enabled(final Element root, final String name, final boolean defaultValue) {
		final Element e = root.getChild(name);
		return e == null ? defaultValue : Boolean.parseBoolean(e.getAttributeValue("enabled", Boolean.toString(defaultValue)));
	}

	/**
	 * Writes the settings and closes the stream.
	 */
	public void save(final OutputStream out) throws IOException {
		final Element root = new Element("nhds");
		root.addContent(new Element("server").setAttribute("ip", _server_ip).setAttribute("port", _server_port)
				.setAttribute("keystore", _keystore).setAttribute("keystorePassword", _keystorePassword));
		root.addContent(new Element("user").setAttribute("name", _username).setAttribute("password", _password));
		root.addContent(new Element("imageOutput").setAttribute("path", _imageOutputPath));
		root.addContent(new Element("splash").setAttribute("enabled", Boolean.toString(_splashEnabled)));
		root.addContent(new Element("serialDisplayControl").setAttribute("enabled", Boolean.toString(serialDisplayControlEnable)));
		root.addContent(new Element("resetMouse").setAttribute("enabled", Boolean.toString(resetMouseEnable))
				.setAttribute("x", Integer.toString(resetMousePosition.x)).setAttribute("y", Integer.toString(resetMousePosition.y)));
		try {
			new XMLOutputter(Format.getPrettyFormat()).output(new Document(root), out);
		} finally {
			out.close();
		}
	}

	public boolean isSerialDisplayControlEnable() {
		return serialDisplayControlEnable;
	}

	public boolean isResetMouseEnable() {
		return resetMouseEnable;
	}

	public Point getResetMousePosition() {
		return resetMousePosition;
	}
}
