/*
 * Runs one SNMP CDP discovery scan at a time for this servlet. A POST starts a ScanCDPTask on a
 * new thread and shows a progress page. A GET with "data" returns the task's scanner as JSON for
 * polling, and any other GET renders results through doPost. Once the task reports completion,
 * optional renaming options saved at start are applied to the interfaces, and the host keys are
 * sorted numerically as IPv4 addresses before being passed to the JSP. The task, thread and
 * options fields are shared by all requests, so each new POST interrupts and replaces the running
 * scan.
 */
package fr.pelsator.nds.ncas.web.servlets.nds;

import com.google.gson.Gson;

import fr.fenvavio.com.snmp.SnmpHost;
import fr.fenvavio.com.snmp.models.SnmpCDPModel;
import fr.fenvavio.com.snmp.models.SnmpInterfaceModel;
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

@WebServlet(name = "ScanCDPServlet", urlPatterns =
{
    "/cdpscan"
}, displayName = "cdpscan")
public class ScanCDPServlet extends HttpServlet
{

    private static final long serialVersionUID = 1L;
    public static final String VUE = "WEB-INF/nds/cdpScan.jsp";
    public static final String VUEPROGRESS = "WEB-INF/nds/progress.jsp";
    // The latest scan, or null when none exists; read and replaced by every request.
    private ScanCDPTask task = null;
    private Thread taskThread = null;
    // SNMP port of the scanned hosts, -Dncas.snmpPort=<port> sets another one
    private static final int SNMP_PORT = Integer.getInteger("ncas.snmpPort", 161);
    // Captured when a scan starts; applied to the result on the first completed view, then
    // cleared.
    private String[] options = null;

    @Override
    @SuppressWarnings(
    {
        "CallToThreadDumpStack", "SleepWhileInLoop", "SleepWhileHoldingLock", "UseOfSystemOutOrSystemErr"
    })
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
                  throws ServletException, IOException
    {
        if (req.getParameter("data") != null)
        {
            // With no task, the body is the JSON literal null.
            String json = new Gson().toJson(task != null ? task.getScanner() : null);

            resp.setContentType("application/json");
            resp.setCharacterEncoding("UTF-8");
            resp.getWriter()
                .write(json);
        }
        else
            doPost(req, resp);
    }

    @Override
    @SuppressWarnings(
    {
        "CallToThreadDumpStack", "SleepWhileInLoop", "SleepWhileHoldingLock", "UseOfSystemOutOrSystemErr"
    })
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
                  throws ServletException, IOException
    {
        String vue = VUE;

        if (req.getParameter("action") != null)
        {
            // Runs on GET too, because doGet delegates to doPost; interrupting stops the thread
            // and dropping the task clears the results view.
            switch (req.getParameter("action"))
            {
                case "deleteScan":
                    if (task != null)
                        taskThread.interrupt();

                    task = null;
                    break;

                default:
                    break;
            }
        }

        // getMethod reports the real HTTP method, so a GET delegated from doGet only displays and
        // never starts a scan.
        if (req.getMethod().equals("POST"))
        {
            if (taskThread != null)
                taskThread.interrupt();

            task = null;

            AutoDiscoveryTask.destroyInstance();

            // version and deep must be integers, or parseInt throws before any task is created.
            int version = Integer.parseInt(req.getParameter("version"));
            int deep = Integer.parseInt(req.getParameter("deep"));
            String community = req.getParameter("community");

            // Version 3 passes the four v3 authentication and privacy parameters; any other
            // version uses only the community.
            if (version == 3)
            {
                String authProtocol = req.getParameter("v3authprotocol");
                String authPassphrase = req.getParameter("v3authpassphrase");
                String privProtocol = req.getParameter("v3privprotocol");
                String privPassphrase = req.getParameter("v3privpassphrase");

                task = ScanCDPTask.getInstance(req.getParameter("cidr"), SNMP_PORT, community, version, authProtocol, authPassphrase, privProtocol, privPassphrase, deep);
            }
            else
                task = ScanCDPTask.getInstance(req.getParameter("cidr"), SNMP_PORT, community, version, deep);

            this.options = req.getParameterValues("options");

            String[] importType = req.getParameterValues("importTypeCheckBox");

            // Each checked value sets a flag on the new task; unknown values are ignored.
            if (importType != null)
            {
                for (String type : importType)
                {
                    switch (type)
                    {
                        case "ping":
                            task.setForceImportPing(true);
                            break;

                        case "cpu":
                            task.setForceImportCpu(true);
                            break;

                        case "memory":
                            task.setForceImportMemory(true);
                            break;

                        case "interfaces_cdp":
                            task.setForceImportInterfaceCdp(true);
                            break;

                        case "storage":
                            task.setForceImportStorage(true);
                            break;

                        case "all":
                            task.setForceImportAll(true);
                            break;
                    }
                }
            }

            // The flags are set before start, so the running task sees them.
            taskThread = new Thread(task);

            taskThread.start();

            vue = VUEPROGRESS;
        }

        // A local copy keeps this request on one task even if another request replaces the field
        // meanwhile.
        ScanCDPTask current = task;

        if (current != null && current.isCompleted())
        {
            HashMap<String, SnmpHost> list = current.getResult();

            if (options != null)
            {
                for (String type : options)
                {
                    switch (type)
                    {
                        // Renames each interface that has CDP neighbours to "vers " plus the
                        // neighbour's hostname, when the neighbour's address is a scanned key with
                        // a non-empty hostname; otherwise the address is used. With several
                        // neighbours, the last one wins.
                        case "changeInterfaceNameByIPorName":
                            for (SnmpHost sh : list.values())
                                if (sh.getInterfacesModel() != null)
                                    for (SnmpInterfaceModel sim : sh.getInterfacesModel().values())
                                    {
                                        if (sim.cdp.size() != 0)
                                        {
                                            for (SnmpCDPModel cdp : sim.cdp.values())
                                            {
                                                if (list.containsKey(cdp.getCdpCacheAddressFormated()) && !list.get(cdp.getCdpCacheAddressFormated()).getHostname().isEmpty())
                                                    sim.setName("vers " + list.get(cdp.getCdpCacheAddressFormated()).getHostname());
                                                else
                                                    sim.setName("vers " + cdp.getCdpCacheAddressFormated());
                                            }
                                        }
                                    }

                            break;

                        // Renames to "vers " plus the neighbour device id, suffixed with the
                        // number of interfaces on the same host whose name already contains that
                        // id. For example, two interfaces that both see "sw1" become "vers sw1"
                        // and then "vers sw1-1", because earlier renames are counted.
                        case "changeInterfaceNameByCDP":
                            int i;

                            for (SnmpHost sh : list.values())
                                if (sh.getInterfacesModel() != null)
                                    for (SnmpInterfaceModel sim : sh.getInterfacesModel().values())
                                    {
                                        if (sim.cdp.size() != 0)
                                        {
                                            for (SnmpCDPModel cdp : sim.cdp.values())
                                            {
                                                i = 0;

                                                for (SnmpInterfaceModel sim2 : sh.getInterfacesModel().values())
                                                    if (sim2.getName().contains(cdp.getCdpCacheDeviceId()))
                                                        i++;

                                                sim.setName("vers " + cdp.getCdpCacheDeviceId() + (i != 0 ? "-" + i : ""));
                                            }
                                        }
                                    }

                            break;
                    }
                }

                // Cleared so that later views of the same result do not rename the interfaces
                // again.
                options = null;
            }

            System.out.println("Result size : " + list.size());

            // Orders keys by their numeric IPv4 value. A key that fails to parse makes compare
            // return -1, so its position depends on comparison order.
            final Comparator<String> ipComparator = new Comparator<String>()
            {
                @Override
                public int compare(String ip1, String ip2)
                {

                    try
                    {
                        return toNumeric(ip1).compareTo(toNumeric(ip2));
                    }
                    catch (Exception e)
                    {
                        return -1;
                    }
                }
            };
            // The TreeSet treats keys as duplicates only when their numeric values compare equal.
            SortedSet<String> keys = new TreeSet<>(ipComparator);

            keys.addAll(list.keySet());

            System.out.println("Keys size : " + keys.size());

            // Set only once the scan has completed; while it is still running, only adt reaches
            // the view.
            req.setAttribute("isAdtReady", true);
            req.setAttribute("keys", keys);
            req.setAttribute("items", list);
        }

        req.setAttribute("adt", current);
        req.setAttribute("progressTarget", "cdpscan");

        req.getRequestDispatcher(vue).forward(req, resp);
    }

    static Long toNumeric(String ip)
    {
        Long retour = 0L;

        Scanner sc = new Scanner(ip);
        sc.useDelimiter("\\.");
        retour = (sc.nextLong() << 24) + (sc.nextLong() << 16) + (sc.nextLong() << 8) + sc.nextLong();

        sc.close();

        return retour;
    }
}
