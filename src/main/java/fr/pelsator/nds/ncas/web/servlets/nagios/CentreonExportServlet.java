/*
 * Builds a downloadable CLAPI script that covers only the host groups ticked in a form, or else
 * shows the selection page. A POST collects each selected group name and the names of that group's
 * member hosts from the shared CollectorModel. It then asks CentreonCLAPI for the full
 * configuration export and keeps only the lines that have a field equal to one of those names. Any
 * other method, which reaches doPost through doGet, forwards the current model to the JSP view so
 * the form can be rendered.
 */
package fr.pelsator.nds.ncas.web.servlets.nagios;

import fr.fenvavio.com.centreon.CentreonCLAPI;
import fr.fenvavio.com.centreon.CentreonCLAPIException;
import fr.pelsator.nds.lib.ncas.models.CollectorModel;
import fr.pelsator.nds.lib.ncas.models.HostGroupModel;
import fr.pelsator.nds.lib.ncas.models.HostModel;
import fr.pelsator.nds.ncas.session.ConfigurationModel;
import fr.pelsator.nds.ncas.session.SharedMemory;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

@WebServlet(name = "CentreonExportServlet", urlPatterns = { "/centreonexport" })
public class CentreonExportServlet extends HttpServlet
{
    private static final long serialVersionUID = 1L;

    // Relative JSP path that non-POST requests are forwarded to.
    public static final String VUE = "WEB-INF/nagios/exportCentreon.jsp";
    
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        // GET is routed into doPost so both methods share one entry point; the method check inside
        // doPost decides which branch runs.
        doPost(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {

        // Only a real POST exports. A GET delegated from doGet skips straight to the forward at
        // the end of the method.
        if (req.getMethod().equals("POST"))
        {
            // This is null when no checkbox was ticked. Then hostnames stays empty, no line can
            // match, and the downloaded file is empty.
            String[] hostgroups = req.getParameterValues("hostGroupCheckBox");

            List<String> hostnames = new ArrayList<>();
            CollectorModel model = SharedMemory.getInstance().getModel();
            if (model != null && hostgroups != null)
            {
                for (String hg : hostgroups)
                {
                    System.out.println("Process hostgroup " + hg);
                    // The group name itself is kept as well, so export lines that name the group,
                    // and not only its hosts, are selected.
                    hostnames.add(hg);
                    // Returns null for an unknown group. Such a group still contributes its own
                    // name but no hosts.
                    HostGroupModel hgm = model.isHostGroupExist(hg);
                    if (hgm != null)
                    {
                        for (String hostUUID : hgm.getHosts())
                        {
                            System.out.println("Looking for host : " + hostUUID);
                            HostModel hm = model.isHostExist(hostUUID);
                            if (hm != null)
                            {
                                System.out.println("add host in list : " + hm.getName());
                                hostnames.add(hm.getName());
                            }
                            else
                                System.out.println("Can't find " + hostUUID);
                        }
                    }
                }
            }

            // Exportation des clapi correspond a cette liste.
            ConfigurationModel cm = SharedMemory.getInstance().getConfiguration();
            StringBuffer sb = new StringBuffer();

            // A new CLAPI client is built on every request from the binary path, user, password
            // and SHA1 flag in the shared configuration.
            CentreonCLAPI cclapi = new CentreonCLAPI(cm.getClapi_binPath(), cm.getClapi_user(), cm.getClapi_password(), cm.isClapi_useSHA1());
            try
            {
                String cfg = cclapi.exportCFG();
                Scanner scanner = new Scanner(cfg);
                while (scanner.hasNextLine())
                {
                    String line = scanner.nextLine();
                    // A SERVICE;ADD line that ends in ';' has an empty last field, and appending
                    // fills it. For example, "SERVICE;ADD;web01;ping;" becomes
                    // "SERVICE;ADD;web01;ping;generic-service".
                    if (line.startsWith("SERVICE;ADD") && line.endsWith(";"))
                        line += "generic-service";
                    // Splits on ';', ',' or '|', and limit -1 keeps trailing empty fields.
                    // Matching is on whole fields and is case-sensitive: with host "web01", the
                    // line "HOST;ADD;web01;..." matches but a field "web010" does not.
                    List<String> fields = Arrays.asList(line.split("[;,|]", -1));
                    for (String host : hostnames)
                    {
                        if (fields.contains(host))
                        {
                            sb.append(line).append("\n");
                            // Stops at the first matching name, so a line is written once even
                            // when it names several selected hosts.
                            break;
                        }
                    }
                }
                // Fermer le Scanner
                scanner.close();

                String pattern = "yyyy.MM.dd_HH-mm-ss";
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
                // Local-time stamp in the form year.month.day_hour-minute-second, used as the
                // prefix of the "_export.clapi" download name.
                String date = simpleDateFormat.format(new Date());
                resp.setContentType("text/plain");
                resp.setHeader("Content-Disposition", "attachment;filename=" + date + "_export.clapi");
                try (OutputStreamWriter writer = new OutputStreamWriter(resp.getOutputStream(), StandardCharsets.UTF_8))
                {
                    writer.write(sb.toString());
                }
                resp.getOutputStream().flush();
                return;
            }
            catch (CentreonCLAPIException e)
            {
                e.printStackTrace();
                // A failed CLAPI export ends the request with HTTP 500, and no partial file is
                // sent.
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Centreon export failed");
                return;
            }

        }
        // Reached only for non-POST requests; the JSP reads the shared model under the attribute
        // name "model".
        req.setAttribute("model", SharedMemory.getInstance().getModel());
        req.getRequestDispatcher(VUE).forward(req, resp);

    }

}
