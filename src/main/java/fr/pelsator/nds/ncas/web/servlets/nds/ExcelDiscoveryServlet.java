/*
 * Runs an SNMP discovery over a host list read from an uploaded Excel workbook, on a background
 * thread, and renders its progress or its result. On a real POST the file part is copied to a
 * temporary file, and rows of the first sheet are read as host name in column A and IP in column
 * B. Each distinct IP is kept, and the task is started with the community and version from the
 * form. A GET with "data" returns the task as JSON for polling. Once the task completes, result
 * keys are sorted with parseable IPs first in numeric order and other keys after them in string
 * order.
 */
package fr.pelsator.nds.ncas.web.servlets.nds;

import com.google.gson.Gson;

import fr.fenvavio.com.snmp.SnmpHost;
import fr.pelsator.nds.ncas.nds.ByListDiscoveryTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Scanner;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.servlet.ServletException;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Servlet implementation class ExcelDiscoveryServlet
 */
@WebServlet(name = "ExcelDiscoveryServlet", urlPatterns = { "/excelscan" }, displayName = "excelscan")
@MultipartConfig(location = "/tmp", maxFileSize = 1024 * 1024 * 10, maxRequestSize = 1024 * 1024 * 50, fileSizeThreshold = 1024 * 1024)
public class ExcelDiscoveryServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	public static final String VUE = "WEB-INF/nds/excelscan.jsp";
	public static final String VUEPROGRESS = "WEB-INF/nds/progress.jsp";
	// The single current list scan shared by all requests; it replaces any earlier one only when a
	// non-empty list is imported.
	private ByListDiscoveryTask bldt = null;
	private Thread bldtThread = null;
	// SNMP port of the scanned hosts, -Dncas.snmpPort=<port> sets another one
	private static final int SNMP_PORT = Integer.getInteger("ncas.snmpPort", 161);
	// Multipart field name that carries the workbook.
	private static final String CHAMP_FICHIER = "fichier";

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		if (req.getParameter("data") != null) {
			String json = new Gson().toJson(this.bldt);
			resp.setContentType("application/json");
			resp.setCharacterEncoding("UTF-8");
			resp.getWriter().write(json);
		} else
			doPost(req, resp);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String vue = ExcelDiscoveryServlet.VUE;
		// doGet forwards here too, so deleteScan also works from a plain GET link.
		if (req.getParameter("action") != null) {
			switch (req.getParameter("action")) {
			case "deleteScan":
				if (this.bldtThread != null)
					this.bldtThread.interrupt();
				this.bldt = null;
				break;
			}
		}

		// doGet delegates to this method, so this check limits upload handling to real POSTs; a
		// GET only renders the current state.
		if (req.getMethod().equals("POST")) {
			System.out.println("POST");
			Part part = req.getPart(CHAMP_FICHIER);
			String nomFichier = getNomFichier(part);
			System.out.println("Nom du fichier : " + nomFichier);
			// With no file chosen, the page is shown again and the current scan is left running.
			if (nomFichier != null && !nomFichier.isEmpty()) {
				String nomChamp = part.getName();
				// Echoes the file name to the view under the part's own name, "fichier".
				req.setAttribute(nomChamp, nomFichier);
				// WorkbookFactory.create is given a File, so the upload is first written to a
				// temporary file in /tmp, 1 KB at a time.
				File tmp = File.createTempFile("excelscan", null, new File("/tmp"));
				try (InputStream is = part.getInputStream();
						FileOutputStream fos = new FileOutputStream(tmp)) {
					int read = 0;
					byte[] bytes = new byte[1024];
					while ((read = is.read(bytes)) != -1) {
						fos.write(bytes, 0, read);
					}
				}
				// POI picks the format (.xls or .xlsx) from the file content, not from its name.
				Workbook wb = WorkbookFactory.create(tmp);
				HashMap<String, String> list = new HashMap<String, String>();
				try {
					Sheet sheet = wb.getSheetAt(0);
					for (Row row : sheet) {
						// Row 0 is the header row.
						if (row.getRowNum() == 0)
							continue;
						if (row.getCell(0) == null || row.getCell(1) == null)
							continue;
						// Both cells must be text cells; POI's getStringCellValue throws on a
						// numeric cell.
						String host = row.getCell(0).getStringCellValue();
						String ip = row.getCell(1).getStringCellValue();
						// The first row for a given IP wins, later duplicates are ignored, and
						// rows with a blank name or IP are skipped.
						if (!host.isEmpty() && !ip.isEmpty() && !list.containsKey(ip)) {
							System.out.println("Import de " + host + "(" + ip + ")");
							list.put(ip, host);
						}
					}
				} finally {
					// Runs even when parsing throws, so the workbook is closed and the temporary
					// file is removed in both cases.
					wb.close();
					tmp.delete();
				}
				System.out.println("Nombre de ligne importés : " + list.size());
				// An empty list starts nothing and leaves any existing scan in place.
				if (list.size() > 0) {
					System.out.println("Démarrage de la découverte");
					if (this.bldtThread != null)
						this.bldtThread.interrupt();
					this.bldt = null;
					// Version must be a plain integer here, since no "c" is stripped, and no
					// SNMPv3 credentials are passed.
					bldt = ByListDiscoveryTask.getInstance(list, SNMP_PORT, req.getParameter("community"),
							Integer.parseInt(req.getParameter("version")));
					bldtThread = new Thread(bldt);
					bldtThread.start();
					vue = ExcelDiscoveryServlet.VUEPROGRESS;

				}
			}
		}

		ByListDiscoveryTask task = this.bldt;
		if (task != null && task.isCompleted()) {
			HashMap<String, SnmpHost> list = task.getResult();
			System.out.println("Result size : " + list.size());
			Comparator<String> ipComparator = new Comparator<String>() {
				public int compare(String ip1, String ip2) {
					Long n1 = null;
					Long n2 = null;
					try {
						n1 = toNumeric(ip1);
					} catch (Exception e) {
					}
					try {
						n2 = toNumeric(ip2);
					} catch (Exception e) {
					}
					if (n1 != null && n2 != null) {
						int c = n1.compareTo(n2);
						if (c != 0)
							return c;
					} else if (n1 != null || n2 != null) {
						// A key that parses as an IP comes before one that does not.
						return n1 != null ? -1 : 1;
					}
					// Ties and pairs that cannot be parsed fall back to string order, so two
					// distinct strings never compare equal and the TreeSet keeps every key.
					return ip1.compareTo(ip2);
				}
			};
			SortedSet<String> keys = new TreeSet<>(ipComparator);
			keys.addAll(list.keySet());
			System.out.println("Keys size : " + keys.size());
			req.setAttribute("keys", keys);
			req.setAttribute("items", list);
		}
		// Uses the attribute name "adt", as AutoDiscoveryServlet does, so the shared progress view
		// reads either task the same way.
		req.setAttribute("adt", this.bldt);
		req.setAttribute("progressTarget", "excelscan");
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

	// Takes the file name from the Content-Disposition header, e.g. filename="list.xlsx" gives
	// list.xlsx. The value is assumed to be quoted, since its first and last characters are
	// dropped. Returns null when there is no filename token.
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

}
