/*
 * Runs an SNMP sweep of a CIDR range on a background thread and renders its progress or its
 * result. A request carrying "cidr" interrupts any running scan, builds a new task from the SNMP
 * version and credentials, applies the chosen force-import flags, starts it and shows the progress
 * page. A GET with "data" returns the current task as JSON so the page can poll it. The task and
 * its thread are fields shared by every request, so the servlet holds one scan at a time. Once the
 * task reports completion, its result keys are sorted by numeric IP and handed to the view.
 */
package fr.pelsator.nds.ncas.web.servlets.nds;

import com.google.gson.Gson;

import fr.fenvavio.com.snmp.SnmpHost;
import fr.pelsator.nds.ncas.nds.AutoDiscoveryTask;
import fr.pelsator.nds.ncas.nds.ScanCDPTask;

import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Scanner;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementation class AutoDiscoveryServlet
 */
@WebServlet(name = "AutoDiscoveryServlet", urlPatterns = { "/autodiscovery" }, displayName = "autodiscovery")
public class AutoDiscoveryServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	public static final String VUE = "WEB-INF/nds/autoDiscovery.jsp";
	public static final String VUEPROGRESS = "WEB-INF/nds/progress.jsp";
	// The single current scan for all users of this servlet instance; null means no scan, and the
	// views receive it under the name "adt".
	private AutoDiscoveryTask adt = null;
	private Thread adtThread = null;
	// SNMP port of the scanned hosts, -Dncas.snmpPort=<port> sets another one
	private static final int SNMP_PORT = Integer.getInteger("ncas.snmpPort", 161);

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Polling path. Gson serializes the task's fields, and a null task is written as the JSON
		// literal null.
		if (req.getParameter("data") != null) {
			String json = new Gson().toJson(this.adt);
			resp.setContentType("application/json");
			resp.setCharacterEncoding("UTF-8");
			resp.getWriter().write(json);
		} else
			doPost(req, resp);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String vue = AutoDiscoveryServlet.VUE;
		AutoDiscoveryTask current;
		// Holds the lock while the old thread is interrupted and the fields are replaced, so that
		// two concurrent submissions cannot both start a task and leave one running thread without
		// a field referring to it.
		synchronized (this) {
		if (req.getParameter("action") != null) {
			switch (req.getParameter("action")) {
			case "deleteScan":
				if (this.adtThread != null)
					this.adtThread.interrupt();
				// Clearing the field hides the scan at once, while interrupt only signals the old
				// thread.
				this.adt = null;
				break;
			}
		}
		if (req.getParameter("cidr") != null) {
			if (this.adtThread != null)
				this.adtThread.interrupt();
			this.adt = null;
			ScanCDPTask.destroyInstance();
			// The version parameter is required, and a "c" is removed before parsing, so "2c"
			// gives 2 and "1" gives 1; a non-numeric value throws NumberFormatException.
			int version = Integer.parseInt(req.getParameter("version").replaceAll("c", ""));
			String community = req.getParameter("community");
			// Only SNMPv3 passes authentication and privacy protocols and passphrases; other
			// versions use the community alone.
			if (version == 3) {
				String authProtocol = req.getParameter("v3authprotocol");
				String authPassphrase = req.getParameter("v3authpassphrase");
				String privProtocol = req.getParameter("v3privprotocol");
				String privPassphrase = req.getParameter("v3privpassphrase");
				adt = AutoDiscoveryTask.getInstance(req.getParameter("cidr"), SNMP_PORT, community, version, authProtocol,
						authPassphrase, privProtocol, privPassphrase);
			} else
				adt = AutoDiscoveryTask.getInstance(req.getParameter("cidr"), SNMP_PORT, community, version);
			String[] importType = req.getParameterValues("importTypeCheckBox");
			if (importType != null) {
				// Unknown checkbox values are ignored, and flags can only be switched on.
				for (String type : importType) {
					switch (type) {
					case "ping":
						adt.setForceImportPing(true);
						break;
					case "cpu":
						adt.setForceImportCpu(true);
						break;
					case "memory":
						adt.setForceImportMemory(true);
						break;
					case "interfaces_cdp":
						adt.setForceImportInterfaceCdp(true);
						break;
					case "storage":
						adt.setForceImportStorage(true);
						break;
					case "all":
						adt.setForceImportAll(true);
						break;
					}
				}
			}
			// The thread starts only after every flag is set, so the task sees them from its first
			// step.
			adtThread = new Thread(adt);
			adtThread.start();
			vue = AutoDiscoveryServlet.VUEPROGRESS;
		}
		// Snapshot taken under the lock; the code below uses this one task even if another request
		// replaces the field meanwhile.
		current = this.adt;
		}
		// While the scan is running, only "adt" is set, and "keys"/"items" appear once it has
		// completed.
		if (current != null && current.isCompleted()) {
			HashMap<String, SnmpHost> list = current.getResult();
			System.out.println("Result size : " + list.size());
			Comparator<String> ipComparator = new Comparator<String>() {
				public int compare(String ip1, String ip2) {
					try {
						return toNumeric(ip1).compareTo(toNumeric(ip2));
					} catch (Exception e) {
						return -1;
					}
				}
			};
			SortedSet<String> keys = new TreeSet<>(ipComparator);
			keys.addAll(list.keySet());
			System.out.println("Keys size : " + keys.size());
			req.setAttribute("keys", keys);
			req.setAttribute("items", list);
		}
		req.setAttribute("adt", current);
		// progress.jsp is also used by ExcelDiscoveryServlet, which sets "excelscan" here instead.
		req.setAttribute("progressTarget", "autodiscovery");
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

}
