/*
 * Serves the maintenance settings page and carries out one of two actions chosen by the action
 * parameter. Export streams a zip holding a database dump and a zip of the application directory.
 * Import saves an uploaded zip, extracts it into the application directory, restores the database
 * from it and copies image and sound folders to their configured places. Before each extraction,
 * the archive's entries are checked against the destination. If the response was not already
 * written by an export, the handler forwards to the JSP with the configuration, a generated
 * iptables listing and the HTML log text.
 */
package fr.pelsator.nds.nsas.web.servlets.settings;

import fr.fenvavio.common.FileUtils;
import fr.fenvavio.common.ZipUtils;
import fr.fenvavio.sgbd.MySQL.MySQLTools;
import fr.pelsator.common.CustomLogAppender;
import fr.pelsator.nds.nsas.session.ConfigurationModel;
import fr.pelsator.nds.nsas.session.SharedMemory;
import fr.pelsator.nds.nsas.web.context.ApplicationContextListener;

import javax.servlet.ServletException;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.apache.catalina.Server;

/**
 * Uploaded parts are stored under /tmp and limited to 1 GiB per file and per request; because the
 * threshold equals that limit, an upload is kept in memory until it exceeds 1 GiB.
 */
@WebServlet(name = "MaintenanceServlet", urlPatterns = { "/maintenance" })
@MultipartConfig(location = "/tmp", maxFileSize = 1024 * 1024 * 1024, maxRequestSize = 1024 * 1024 * 1024, fileSizeThreshold = 1024 * 1024 * 1024)

public class MaintenanceServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	// JSP view that every request ends on unless an export has already committed the response.
	public static final String VUE = "WEB-INF/settings/maintenance.jsp";

	// Multipart field name under which the import archive is expected.
	private static final String CHAMP_FICHIER = "fichier";

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// GET is routed to the same handler, so the action parameter works with either method.
		doPost(req, resp);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		ConfigurationModel cm = SharedMemory.getInstance().getConfiguration();
		Date dNow = new Date();
		SimpleDateFormat ft = new SimpleDateFormat("yyyy.MM.dd-HH.mm.ss_zzz");

		String action = req.getParameter("action");
		System.out.println("Maintenance aciton " + action);
		if (action != null) {
			switch (action) {
			case "export":
				String dbfilename = "nds.sql";
				try {
					resp.setContentType("application/zip");
					resp.setHeader("Content-Disposition", "attachment;filename=" + ft.format(dNow) + "-"
							+ cm.getServerName().replaceAll(" ", "_") + ".zip");

					ZipOutputStream zipOS = new ZipOutputStream(new BufferedOutputStream(resp.getOutputStream()));

					List<String> ignoreData = new ArrayList<>();
					ignoreData.add("log");
					// Writes the dump to /tmp/nds.sql, passing "log" in the ignore list; the
					// finally block deletes this file whether or not the export succeeds.
					MySQLTools.dump(cm.getSqlAddress(), cm.getSqlDatabase(), cm.getSqlUser(), cm.getSqlPass(), "/tmp/", dbfilename, ignoreData);
					ZipUtils.writeToZipFile("/tmp/" + dbfilename, zipOS);

					// Only the application directory is archived: it is zipped to
					// /tmp/<dirname>.zip, and that zip is then added as an entry of the outgoing
					// archive.
					String[] folders = { new File(ApplicationContextListener.getPath()).getPath() };
					for (String folder : folders) {
						File fd = new File(folder);
						if (fd.exists()) {
							String nameZip = "/tmp/" + fd.getName() + ".zip";
							ZipUtils appZip = new ZipUtils(nameZip, folder);
							appZip.zipIt();

							ZipUtils.writeToZipFile(nameZip, zipOS);
						}
					}
					zipOS.flush();
					// Closing finishes the zip's central directory; without it the downloaded
					// archive would be unreadable.
					zipOS.close();

					req.setAttribute("message", "Export terminée avec succès");
				} catch (Exception e) {
					e.printStackTrace();
					req.setAttribute("message", "Erreur lors de l'exportation " + e.getMessage());
				} finally {
					FileUtils.fileDelete("/tmp/" + dbfilename);
				}
				break;
			case "import":
				Part part = req.getPart(CHAMP_FICHIER);
				if (part != null && part.getSize() > 0) {
					// The paths here and below are built by plain concatenation, so
					// ApplicationContextListener.getPath() is expected to end with a separator.
					String nomFichier = ApplicationContextListener.getPath() + "backup.zip";
					System.out.println("Nom du fichier : " + nomFichier);
					if (nomFichier != null && !nomFichier.isEmpty()) {
						/* Tu traites le nom du fichier s'il est non nul */

						String nomChamp = part.getName();
						// Exposes the saved path to the view under the part's own field name.
						req.setAttribute(nomChamp, nomFichier);

						try (InputStream is = part.getInputStream();
								FileOutputStream fos = new FileOutputStream(nomFichier)) {
							int read = 0;
							byte[] bytes = new byte[1024];

							while ((read = is.read(bytes)) != -1) {
								fos.write(bytes, 0, read);
							}
						}
						File appDir = new File(ApplicationContextListener.getPath());
						// Extraction happens only after every entry is known to land inside the
						// application directory; otherwise the request stops with an error
						// message.
						if (!isZipContained(nomFichier, appDir)) {
							req.setAttribute("message", "Archive invalide");
							break;
						}
						ZipUtils.unzipIt(nomFichier, appDir);

						try {
							// The restore reads nds.sql from the tmp subfolder, so the uploaded
							// archive must unpack it there; any failure ends the import before
							// files are copied.
							MySQLTools.restore(cm.getSqlAddress(), cm.getSqlDatabase(), cm.getSqlUser(), cm.getSqlPass(), ApplicationContextListener.getPath() + "tmp", "nds.sql");
						} catch (Exception e) {
							e.printStackTrace();
							req.setAttribute("message", "Erreur lors de la restauration " + e.getMessage());
							break;
						}

						File nsasZip = new File(ApplicationContextListener.getPath() + "tmp/nsas.zip");
						File tmpDir = new File(ApplicationContextListener.getPath() + "tmp");
						// The nested nsas.zip is checked only when it is present in tmp.
						if (nsasZip.exists() && !isZipContained(nsasZip.getPath(), tmpDir)) {
							req.setAttribute("message", "Archive invalide");
							break;
						}
						ZipUtils.unzipIt(ApplicationContextListener.getPath() + "tmp/nsas.zip", tmpDir);

						if (new File(ApplicationContextListener.getPath() + "tmp/nsas/images").exists()) {
							// Folders found in the extracted archive overwrite same-named files in
							// the configured image and sound directories.
							FileUtils.copyFolder(new File(ApplicationContextListener.getPath() + "tmp/nsas/images").toPath(), new File(SharedMemory.getInstance().getConfiguration().getImagePath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
						}
						if (new File(ApplicationContextListener.getPath() + "tmp/nsas/sounds").exists()) {
							FileUtils.copyFolder(new File(ApplicationContextListener.getPath() + "tmp/nsas/sounds").toPath(), new File(SharedMemory.getInstance().getConfiguration().getSoundPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
						}
					}
				}
				break;
			}
		}

		// Apres un export le zip est la reponse : pas de page
		if (resp.isCommitted()) {
			return;
		}

		req.setAttribute("conf", cm);
		req.setAttribute("iptablesRules", generateIptablesRules(cm));
		req.setAttribute("logs", CustomLogAppender.getHtmlLogText());
		req.getRequestDispatcher(VUE).forward(req, resp);
	}

	// Returns false as soon as any entry name, resolved against the normalized destination, leaves
	// it. For example, with base /opt/app, the entry "../etc/x" resolves to /opt/etc/x and is
	// rejected, while "tmp/nds.sql" is accepted. Path.startsWith compares whole name elements, so
	// /opt/app2 does not count as inside /opt/app. An archive with no entries returns true.
	private static boolean isZipContained(String zipPath, File destDir) throws IOException {
		Path base = destDir.toPath().toAbsolutePath().normalize();
		try (ZipFile zf = new ZipFile(zipPath)) {
			Enumeration<? extends ZipEntry> entries = zf.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				Path target = base.resolve(entry.getName()).normalize();
				if (!target.startsWith(base)) {
					return false;
				}
			}
		}
		return true;
	}

	// Builds the rules as one HTML string joined by <br/>, filling in the ports from the
	// configuration. For example, a server port of 8443 yields "iptables -t filter -A INPUT -p tcp
	// --dport 8443 -j ACCEPT".
	private String generateIptablesRules(ConfigurationModel cm) {
		StringBuilder iptablesRules = new StringBuilder();
		iptablesRules.append("# Monitoring").append("<br/>");
		iptablesRules.append("# - SNMP").append("<br/>");
		iptablesRules.append("iptables -t filter -A INPUT -p udp --dport 161 -j ACCEPT").append("<br/>");
		iptablesRules.append("iptables -t filter -A OUTPUT -p udp --dport 161 -j ACCEPT").append("<br/>");
		iptablesRules.append("# - NTP").append("<br/>");
		iptablesRules.append("iptables -A OUTPUT -p udp --dport 123 -j ACCEPT").append("<br/>");
		iptablesRules.append("# - CENTREON").append("<br/>");
		iptablesRules.append("iptables -t filter -A INPUT -p tcp --dport 80 -j ACCEPT").append("<br/>");

		iptablesRules.append("# NDS Collector").append("<br/>");
		iptablesRules.append("iptables -t filter -A INPUT -p tcp --dport " + cm.getServerPort() + " -j ACCEPT").append("<br/>");
		iptablesRules.append("iptables -t filter -A INPUT -p tcp --dport " + cm.getWebServicePort() + " -j ACCEPT").append("<br/>");
		// This line has no trailing <br/>, which is why each later block begins with two of them.
		iptablesRules.append("iptables -t filter -A INPUT -p tcp --dport " + cm.getWebServiceSSLPort() + " -j ACCEPT");

		int port = -1;
		try {
			// Takes the first MBean server found; if none exists or the lookup fails, the
			// exception is swallowed and port stays at -1.
			MBeanServer mBeanServer = MBeanServerFactory.findMBeanServer(null).get(0);
			ObjectName name = new ObjectName("Catalina", "type", "Server");
			Server server = (Server) mBeanServer.getAttribute(name, "managedResource");
			port = server.getPort();
		} catch (Exception ignored) {
		}
		// The TOMCAT block appears only when the Catalina Server MBean reported a port.
		if (port != -1) {
			iptablesRules.append("<br/>").append("<br/>");
			iptablesRules.append("# TOMCAT").append("<br/>");
			iptablesRules.append("iptables -t filter -A INPUT -p tcp --dport ").append(port).append(" -j ACCEPT");
		}

		iptablesRules.append("<br/>").append("<br/>");
		iptablesRules.append("# OPTIONAL Redirect to TCP-443 and TCP-9443").append("<br/>");
		// The redirect rules send port 443 to the server port and 9443 to the SSL web service
		// port, both for incoming traffic and for local traffic to 127.0.0.1.
		iptablesRules.append("iptables -A PREROUTING -t nat -p tcp --dport 443 -j REDIRECT --to-port " + cm.getServerPort()).append("<br/>");
		iptablesRules.append("iptables -A OUTPUT -d 127.0.0.1 -t nat -p tcp --dport 443 -j REDIRECT --to-port " + cm.getServerPort()).append("<br/>");
		iptablesRules.append("iptables -A PREROUTING -t nat -p tcp --dport 9443 -j REDIRECT --to-port " + cm.getWebServiceSSLPort()).append("<br/>");
		iptablesRules.append("iptables -A OUTPUT -d 127.0.0.1 -t nat -p tcp --dport 9443 -j REDIRECT --to-port " + cm.getWebServiceSSLPort());

		return iptablesRules.toString();
	}
}
