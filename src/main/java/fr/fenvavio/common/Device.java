package fr.fenvavio.common;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import org.jdom2.Element;

/**
 * Identity and hardware of this machine.
 */
public class Device {

	/**
	 * The machine's id: the hardware address of its first network interface that is up and not
	 * loopback ("00:1A:2B:3C:4D:5E"), else /etc/machine-id as a UUID, else a UUID made from the
	 * host name. Never empty.
	 */
	public static String getUUID() {
		try {
			for (final NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				final byte[] mac = ni.getHardwareAddress();
				if (ni.isUp() && !ni.isLoopback() && mac != null && mac.length == 6) {
					final StringBuilder sb = new StringBuilder();
					for (final byte b : mac) {
						sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02X", b));
					}
					return sb.toString();
				}
			}
			final File machineId = new File("/etc/machine-id");
			if (machineId.canRead()) {
				final String id = new String(Files.readAllBytes(machineId.toPath()), StandardCharsets.US_ASCII).trim();
				if (id.matches("[0-9a-f]{32}")) {
					return id.replaceFirst("(.{8})(.{4})(.{4})(.{4})(.{12})", "$1-$2-$3-$4-$5");
				}
			}
			return UUID.nameUUIDFromBytes(InetAddress.getLocalHost().getHostName().getBytes(StandardCharsets.UTF_8)).toString();
		} catch (final Exception e) {
			return UUID.nameUUIDFromBytes(System.getProperty("user.name", "").getBytes(StandardCharsets.UTF_8)).toString();
		}
	}

	/**
	 * The user running the program.
	 */
	public static String whoami() {
		return System.getProperty("user.name");
	}

	/**
	 * &lt;rootName uuid= hostname= address= user= processors= memory=&gt;.
	 */
	public static Element getAllDeviceInfo(final String rootName) {
		final Element root = new Element(rootName).setAttribute("uuid", getUUID()).setAttribute("user", whoami());
		try {
			final InetAddress local = InetAddress.getLocalHost();
			root.setAttribute("hostname", local.getHostName()).setAttribute("address", local.getHostAddress());
		} catch (final Exception e) {
			root.setAttribute("hostname", "").setAttribute("address", "");
		}
		root.setAttribute("processors", Integer.toString(Runtime.getRuntime().availableProcessors()));
		root.setAttribute("memory", Long.toString(Runtime.getRuntime().maxMemory()));
		return root;
	}

	/**
	 * &lt;rootName&gt; with one &lt;Port name= ready=&gt; per serial port device of /dev
	 * (ttyS*, ttyUSB*, ttyACM*, cu.*); ready is true when the program may read and write it.
	 */
	public static Element getCommPorts(final String rootName) {
		final Element root = new Element(rootName);
		final File[] ports = new File("/dev").listFiles((d, n) -> n.matches("tty(S|USB|ACM)\\d+|cu\\..+"));
		if (ports != null) {
			Arrays.sort(ports);
			for (final File p : ports) {
				root.addContent(new Element("Port").setAttribute("name", p.getPath())
						.setAttribute("ready", Boolean.toString(p.canRead() && p.canWrite())));
			}
		}
		return root;
	}

	/**
	 * The JVM reads java.library.path once, at start: the folders added to it since are handed
	 * to JNA, which loads the native libraries (VLC), through jna.library.path.
	 */
	public static void resetJavaLibraryPath() {
		final String jna = System.getProperty("jna.library.path");
		System.setProperty("jna.library.path",
				(jna == null || jna.isEmpty() ? "" : jna + File.pathSeparator) + System.getProperty("java.library.path"));
	}
}
