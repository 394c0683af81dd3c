/*
 * Imports a two-sheet workbook into Centreon through the CLAPI wrapper and shows a per-host result
 * page. After the upload is copied to a temporary file, a bundled check plugin is installed if
 * absent and the check_generic command is defined in its own command buffer. A second buffer then
 * makes three passes in a fixed order. Sheet 1 rows without a host become host and service
 * templates, sheet 0 rows become hostgroups and hosts that use those templates, and sheet 1 rows
 * with a host become services on hosts created in the pass before. Outcomes are collected in
 * importationMap for the result view.
 */
package fr.pelsator.nds.ncas.web.servlets.nds;

import fr.fenvavio.com.centreon.CentreonCLAPI;
import fr.fenvavio.com.centreon.CentreonCLAPIException;
import fr.pelsator.nds.ncas.nds.importationModels.GenericServiceImportationModel;
import fr.pelsator.nds.ncas.nds.importationModels.HostImportationModel;
import fr.pelsator.nds.ncas.session.ConfigurationModel;
import fr.pelsator.nds.ncas.session.SharedMemory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.HashMap;
import java.util.Scanner;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Servlet implementation class ExcelGenericImportServlet
 */
@WebServlet(name = "ExcelGenericImportServlet", urlPatterns = { "/excelgenericimport" }, displayName = "excelgenericimport")
@MultipartConfig(location = "/tmp", maxFileSize = 1024 * 1024 * 10, maxRequestSize = 1024 * 1024 * 50, fileSizeThreshold = 1024 * 1024)
public class ExcelGenericImportServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	public static final String VUE = "WEB-INF/nds/excelgenericimport.jsp";
	public static final String VUERESULTAT = "WEB-INF/nagios/centreonImport.jsp";
	// Multipart field name that carries the workbook.
	private static final String CHAMP_FICHIER = "fichier";

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Delegates, and the POST check below turns a GET into a plain display of the upload form.
		doPost(req, resp);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String vue = ExcelGenericImportServlet.VUE;

		if (req.getMethod().equals("POST")) {
			System.out.println("POST");
			Part part = req.getPart(CHAMP_FICHIER);
			String nomFichier = getNomFichier(part);
			System.out.println("Nom du fichier : " + nomFichier);
			// With no file chosen, the upload form is shown again.
			if (nomFichier != null && !nomFichier.isEmpty()) {
				String nomChamp = part.getName();
				req.setAttribute(nomChamp, nomFichier);
				// WorkbookFactory.create is given a File, so the upload is first written to a
				// temporary file in /tmp.
				File tmp = File.createTempFile("excelgenericimport", null, new File("/tmp"));
				try (InputStream is = part.getInputStream();
						FileOutputStream fos = new FileOutputStream(tmp)) {
				int read = 0;
				byte[] bytes = new byte[1024];
				while ((read = is.read(bytes)) != -1) {
					fos.write(bytes, 0, read);
				}
				fos.close();
				}
				// Keyed by host name for equipment rows and by service name for template rows; a
				// later row with the same key replaces the earlier entry.
				HashMap<String, HostImportationModel> importationMap = new HashMap<>();
				Workbook wb = WorkbookFactory.create(tmp);
				try {
				// The CLAPI binary path, user, password and hashing option all come from the
				// shared configuration.
				ConfigurationModel configuration = SharedMemory.getInstance().getConfiguration();
				CentreonCLAPI cclapi = new CentreonCLAPI(configuration.getClapi_binPath(),
						configuration.getClapi_user(), configuration.getClapi_password(),
						configuration.isClapi_useSHA1());
				// The command is buffered on its own, and this buffer is stopped before a second
				// one opens for the templates, hosts and services that use check_generic.
				cclapi.startCommandBuffer();
				try {
					// A failed plugin install is only logged, and the import goes on.
					installPlugin(configuration, "check_pelsator_snmp_regex.pl");
				} catch (Exception e1) {
					System.err.println(e1);
				}
				try {
					// ARG1 receives the OID and ARG2 the cases string, matching the "!" + oid +
					// "!" + cases argument built for each service below.
					cclapi.addCommand("check_generic",
							"$USER1$/check_pelsator_snmp_regex.pl -H $HOSTADDRESS$  -o $ARG1$  -l ' , ' --cases-str \""
									+ "$ARG2$\" -v $_HOSTSNMPVERSION$ -C $_HOSTSNMPCOMMUNITY$ -u $_HOSTSNMPCOMMUNITY$ --authprotocol"
									+ " $_HOSTSNMPV3AUTHPROTOCOL$ --password $_HOSTSNMPV3AUTHPASS$ --privprotocol $_HOSTPRIVPROTOCOL$"
									+ " --privpassword $_HOSTPRIVPASSWORD$");
				} catch (CentreonCLAPIException e1) {
					e1.printStackTrace();
				}
				cclapi.stopCommandBuffer(true);
				cclapi.startCommandBuffer();
				// DataFormatter renders cells as displayed text, so numeric cells become strings,
				// and a blank cell returned as null formats to "", which keeps trim() safe.
				DataFormatter formatter = new DataFormatter();
				System.out.println("Process template");
				// Sheet 1 columns are host, template, service name, OID and conditions.
				Sheet services = wb.getSheetAt(1);
				for (Row service : services) {
					if (service.getRowNum() == 0)
						continue;
					System.out.println("Template traitement de la ligne : " + service.getRowNum());
					String host = formatter
							.formatCellValue(service.getCell(0, Row.MissingCellPolicy.RETURN_BLANK_AS_NULL)).trim();

					String template = formatter
							.formatCellValue(service.getCell(1, Row.MissingCellPolicy.RETURN_BLANK_AS_NULL)).trim();
					String name = formatter
							.formatCellValue(service.getCell(2, Row.MissingCellPolicy.RETURN_BLANK_AS_NULL)).trim();
					String oid = formatter
							.formatCellValue(service.getCell(3, Row.MissingCellPolicy.RETURN_BLANK_AS_NULL)).trim();
					String conditions = formatter
							.formatCellValue(service.getCell(4, Row.MissingCellPolicy.RETURN_BLANK_AS_NULL)).trim();
					StringBuffer cases = new StringBuffer();
					// Each line of the conditions cell becomes one case, e.g. "up\ndown" gives "up
					// , down", and an empty cell gives "".
					for (String condition : conditions.split("\n")) {
						if (cases.length() != 0)
							cases.append(" , ");
						cases.append(condition.trim());
					}
					// Rows without a service name are skipped in every pass.
					if (name.isEmpty())
						continue;
					System.out.println("Ajout du template : " + template);
					HostImportationModel him = null;
					GenericServiceImportationModel sim = null;
					try {
						// rows without a host describe templates
						if (host == null || host.isEmpty()) {
							// The result entry shows as "Template <template>" but is keyed by
							// service name.
							him = new HostImportationModel();
							him.setAddress("");
							him.setName("Template " + template);
							him.setImportStatus(true);
							him.setImportMessage("OK");
							importationMap.put(name, him);
							cclapi.addHostTemplate(template, template, "nds-generic-host", "", "");
							sim = new GenericServiceImportationModel(name, 2);
							sim.setName(name);
							sim.setImportStatus(true);
							sim.setImportMessage("OK");
							him.getServices().put(name, sim);
							// Service templates are named "<template>-<service>", e.g. Switch and
							// Fan give Switch-Fan, and that name links it to the host template on
							// the next call.
							cclapi.addServiceTemplate(template + "-" + name, name, "check_generic", template,
									"nds-generic-service", "!" + oid + "!" + cases.toString().trim());
							cclapi.addServiceTemplateToHostTemplate(template + "-" + name, template);
						}
					} catch (CentreonCLAPIException e) {
						// Only the entries created before the failure are marked as failed, and
						// the loop moves on to the next row.
						e.printStackTrace();
						if (him != null) {
							him.setImportStatus(false);
							him.setImportMessage(e.getMessage());
						}
						if (sim != null) {
							sim.setImportStatus(false);
							sim.setImportMessage(e.getMessage());
						}
					}
				}

				System.out.println("Process equipement");
				// Sheet 0 columns are name, description, address, SNMP version, community,
				// hostgroup and template.
				Sheet equipements = wb.getSheetAt(0);
				for (Row equipement : equipements) {
					if (equipement.getRowNum() == 0)
						continue;

					System.out.println("Equipement traitement de la ligne : " + equipement.getRowNum());
					String name = formatter
							.formatCellValue(equipement.getCell(0, Row.MissingCellPolicy.RETURN_BLANK_AS_NULL)).trim();
					String desription = formatter
							.formatCellValue(equipement.getCell(1, Row.MissingCellPolicy.RETURN_BLANK_AS_NULL)).trim();
					String address = formatter
							.formatCellValue(equipement.getCell(2, Row.MissingCellPolicy.RETURN_BLANK_AS_NULL)).trim();
					String snmpversion = formatter
							.formatCellValue(equipement.getCell(3, Row.MissingCellPolicy.RETURN_BLANK_AS_NULL)).trim();
					String snmpcommunity = formatter
							.formatCellValue(equipement.getCell(4, Row.MissingCellPolicy.RETURN_BLANK_AS_NULL)).trim();
					String group = formatter
							.formatCellValue(equipement.getCell(5, Row.MissingCellPolicy.RETURN_BLANK_AS_NULL)).trim();
					String template = formatter
							.formatCellValue(equipement.getCell(6, Row.MissingCellPolicy.RETURN_BLANK_AS_NULL)).trim();
					if (name.isEmpty())
						continue;
					System.out.println("Ajout du host : " + name);
					// The hostgroup is created for every host that names one, and a failure here
					// is only logged.
					if (!group.isEmpty()) {
						try {
							cclapi.addHostgroup(group, group);
						} catch (CentreonCLAPIException e1) {
							e1.printStackTrace();
						}
					}
					HostImportationModel him = new HostImportationModel();
					try {
						him.setAddress("");
						him.setName(name);
						him.setImportStatus(true);
						him.setImportMessage("OK");
						// Stored before the CLAPI calls, so a failing host still appears in the
						// results with its error message.
						importationMap.put(name, him);
						cclapi.addHost(name, desription, address, template, "Central", group, "", snmpcommunity,
								snmpversion, false);
						// Runs only when addHost did not throw, since an exception jumps straight
						// to the catch.
						cclapi.applytpl(name);
					} catch (CentreonCLAPIException e) {
						e.printStackTrace();
						him.setImportStatus(false);
						him.setImportMessage(e.getMessage());
					}
				}

				System.out.println("Process service");
				// Second walk over sheet 1. Template rows are skipped here by the host check, and
				// rows with a host become services.
				for (Row service : services) {
					if (service.getRowNum() == 0)
						continue;

					System.out.println("Service traitement de la ligne : " + service.getRowNum());
					String host = formatter
							.formatCellValue(service.getCell(0, Row.MissingCellPolicy.RETURN_BLANK_AS_NULL)).trim();
					String name = formatter
							.formatCellValue(service.getCell(2, Row.MissingCellPolicy.RETURN_BLANK_AS_NULL)).trim();
					String oid = formatter
							.formatCellValue(service.getCell(3, Row.MissingCellPolicy.RETURN_BLANK_AS_NULL)).trim();
					// Not trimmed as a whole here, unlike the first pass; each line is trimmed as
					// it is joined.
					String conditions = formatter
							.formatCellValue(service.getCell(4, Row.MissingCellPolicy.RETURN_BLANK_AS_NULL));
					StringBuffer cases = new StringBuffer();
					for (String condition : conditions.split("\n")) {
						if (cases.length() != 0)
							cases.append(" , ");
						cases.append(condition.trim());
					}
					if (name.isEmpty())
						continue;
					System.out.println("Ajout du service : " + name);
					try {
						// Service failures are only logged and do not appear in importationMap.
						if (host != null && !host.isEmpty())
							cclapi.addService(host, name, "check_generic", name, "nds-generic-service",
									"!" + oid + "!" + cases.toString().trim());
					} catch (CentreonCLAPIException e) {
						e.printStackTrace();
					}
				}
				// Stops the buffer holding all three passes.
				cclapi.stopCommandBuffer(true);

				} finally {
					// Runs even when the import throws, so the workbook is closed and the
					// temporary file is removed.
					wb.close();
					tmp.delete();
				}

				// The result view is chosen only when a file was uploaded and processed.
				req.setAttribute("importation", importationMap);
				vue = ExcelGenericImportServlet.VUERESULTAT;
			}
		}
		req.getRequestDispatcher(vue).forward(req, resp);
	}

	/**
	 * Changement d'une IP en entier long non signé
	 * 
	 * @param ip
	 * @return
	 */
	static Long toNumeric(String ip) {
		Long retour = 0L;
		Scanner sc = new Scanner(ip);
		sc.useDelimiter("\\.");
		retour = (sc.nextLong() << 24) + ((sc.nextLong()) << 16) + ((sc.nextLong()) << 8) + sc.nextLong();
		sc.close();
		return retour;
	}

	// Takes the quoted filename token from Content-Disposition and keeps only its last path part;
	// returns null if there is none.
	private static String getNomFichier(Part part) {
		for (String contentDisposition : part.getHeader("content-disposition").split(";")) {
			if (contentDisposition.trim().startsWith("filename")) {
				contentDisposition = contentDisposition.substring(contentDisposition.indexOf('=') + 1);
				// keep only the file name, without any client-supplied path
				return new File(contentDisposition.substring(1, contentDisposition.length() - 1)).getName();
			}
		}
		return null;
	}

	// Copies a plugin bundled under /resources/plugins into the Nagios plugin directory. An
	// existing file of that name is left as it is, even if its content differs.
	private void installPlugin(ConfigurationModel cm, String pluginName) throws Exception {
		String pluginsDir = "/usr/lib/nagios/plugins/" + File.separatorChar;

		if (new File(pluginsDir + pluginName).exists()) {
			System.out.println("Plugin " + pluginName + " is already installed");
		} else {
			Path path = new File(pluginsDir + pluginName).toPath();
			// A missing resource gives a null stream, so Files.copy throws, and the caller logs
			// the error.
			try (InputStream in = this.getClass().getResourceAsStream("/resources/plugins/" + pluginName)) {
				Files.copy(in, path, StandardCopyOption.REPLACE_EXISTING);
			}
			// Mode 0750: the owner can read, write and execute, the group can read and execute,
			// and others get no access.
			Set<PosixFilePermission> ownerWritable = PosixFilePermissions.fromString("rwxr-x---");
			Files.setPosixFilePermissions(path, ownerWritable);
		}
	}

}
