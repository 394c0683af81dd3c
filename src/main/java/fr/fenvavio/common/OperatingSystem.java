package fr.fenvavio.common;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.util.List;

import org.jdom2.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Facts about the running system: platform, processes, name resolution, reachability, fonts and
 * folder listings.
 */
public class OperatingSystem {

	private static final Logger _log = LoggerFactory.getLogger(OperatingSystem.class);

	public static final boolean is_OS_MAC = System.getProperty("os.name", "").toLowerCase().startsWith("mac");

	public static long getMyPID() {
		return ProcessHandle.current().pid();
	}

	/**
	 * Number of running processes whose pid is name, or whose program file is named name
	 * (e.g. "centengine").
	 */
	public static int getNumberProcess(final String name) {
		return (int) ProcessHandle.allProcesses()
				.filter(p -> Long.toString(p.pid()).equals(name)
						|| p.info().command().map(c -> new File(c).getName().equals(name)).orElse(false))
				.count();
	}

	/**
	 * Runs the command (words separated by spaces) and waits for its exit code; -1 if it could
	 * not be run.
	 */
	public static int execCommandReturnCode(final String command) {
		try {
			return new ProcessBuilder(command.split(" ")).inheritIO().start().waitFor();
		} catch (final Exception e) {
			_log.warn("Command failed : {}", command, e);
			return -1;
		}
	}

	/**
	 * True if the address resolves and its reverse lookup gives a name.
	 */
	public static boolean checkDnsReverse(final String address) {
		try {
			final InetAddress a = InetAddress.getByName(address);
			return !a.getCanonicalHostName().equals(a.getHostAddress());
		} catch (final Exception e) {
			return false;
		}
	}

	/**
	 * Time in milliseconds taken by the reverse lookup of the address.
	 */
	public static long checkDnsReverseLatency(final String address) {
		final long start = System.currentTimeMillis();
		checkDnsReverse(address);
		return System.currentTimeMillis() - start;
	}

	/**
	 * True if the host answers an echo (ICMP when allowed, else TCP port 7) within 3 s.
	 */
	public static boolean isReachableByPing(final String address) {
		try {
			return InetAddress.getByName(address).isReachable(3000);
		} catch (final Exception e) {
			return false;
		}
	}

	/**
	 * Registers a TrueType font given as a stream (e.g. a resource) with the graphics environment.
	 */
	public static void loadFontResource(final InputStream font) {
		if (font == null) {
			_log.warn("Font resource not found");
			return;
		}
		try (InputStream in = font) {
			GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(Font.createFont(Font.TRUETYPE_FONT, in));
		} catch (final Exception e) {
			_log.warn("Unable to load font", e);
		}
	}

	/**
	 * &lt;rootName&gt; with the facts NSAS reads from a player's SYSTEMINFO: &lt;Hostname&gt;,
	 * &lt;OperatingSystem&gt;, &lt;Filesystems&gt; (one &lt;Filesystem path=&gt; per root, with
	 * &lt;TotalSpace unit="B"&gt; and &lt;FreeSpace unit="B"&gt;) and &lt;SystemPerformances&gt;
	 * (physical memory and swap sizes, in bytes, as attributes).
	 */
	public static Element getAllSystemInfo(final String rootName) {
		final Element root = new Element(rootName);
		String hostname;
		try {
			hostname = InetAddress.getLocalHost().getHostName();
		} catch (final Exception e) {
			hostname = System.getProperty("user.name", "unknown");
		}
		root.addContent(new Element("Hostname").setText(hostname));
		root.addContent(new Element("OperatingSystem").setText(
				System.getProperty("os.name", "") + " " + System.getProperty("os.version", "")));
		final Element filesystems = new Element("Filesystems");
		for (final File fs : File.listRoots()) {
			filesystems.addContent(new Element("Filesystem").setAttribute("path", fs.getPath())
					.addContent(new Element("TotalSpace").setAttribute("unit", "B").setText(Long.toString(fs.getTotalSpace())))
					.addContent(new Element("FreeSpace").setAttribute("unit", "B").setText(Long.toString(fs.getUsableSpace()))));
		}
		root.addContent(filesystems);
		final Element performances = new Element("SystemPerformances");
		if (ManagementFactory.getOperatingSystemMXBean() instanceof com.sun.management.OperatingSystemMXBean) {
			final com.sun.management.OperatingSystemMXBean os = (com.sun.management.OperatingSystemMXBean) ManagementFactory
					.getOperatingSystemMXBean();
			performances.setAttribute("totalPhysicalMemorySize", Long.toString(os.getTotalMemorySize()))
					.setAttribute("freePhysicalMemorySize", Long.toString(os.getFreeMemorySize()))
					.setAttribute("totalSwapSpaceSize", Long.toString(os.getTotalSwapSpaceSize()))
					.setAttribute("freeSwapSpaceSize", Long.toString(os.getFreeSwapSpaceSize()));
		}
		root.addContent(performances);
		return root;
	}

	/**
	 * &lt;rootName&gt; with one &lt;file name= size= date=&gt; per file of the folder and its
	 * sub-folders; name is the path inside the folder, date the last change in ms. Files named
	 * in ignore are left out.
	 */
	public static Element getDirectoryFilesList(final String rootName, final String dir, final List<String> ignore)
			throws FileNotFoundException {
		final File folder = new File(dir);
		final Element root = new Element(rootName);
		for (final File f : FileUtils.getFileListing(folder, true, false)) {
			if (!ignore.contains(f.getName())) {
				root.addContent(new Element("file")
						.setAttribute("name", folder.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/'))
						.setAttribute("size", Long.toString(f.length()))
						.setAttribute("date", Long.toString(f.lastModified())));
			}
		}
		return root;
	}
}
