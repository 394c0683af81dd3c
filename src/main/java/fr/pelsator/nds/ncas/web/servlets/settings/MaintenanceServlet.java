/*
 * Builds a list of iptables firewall rules from the configured ports and from the ports of
 * Tomcat's Catalina connectors, then forwards to the maintenance JSP with that list and the
 * configuration. When the action parameter is "export", it instead streams a zip download to the
 * client. The zip holds a MySQL dump of the configured Centreon database, the configuration file,
 * and a zipped copy of each plugin folder that exists. GET and POST take the same path, and all
 * settings come from the configuration held by the SharedMemory singleton.
 */
package fr.pelsator.nds.ncas.web.servlets.settings;

import fr.fenvavio.common.FileUtils;
import fr.fenvavio.common.ZipUtils;
import fr.fenvavio.sgbd.MySQL.MySQLTools;
import fr.pelsator.nds.ncas.session.ConfigurationModel;
import fr.pelsator.nds.ncas.session.SharedMemory;
import fr.pelsator.nds.ncas.web.context.ApplicationContextListener;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipOutputStream;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.servlet.ServletException;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Server;
import org.apache.catalina.Service;
import org.apache.catalina.connector.Connector;

/**
 * Servlet implementation class MaintenanceServlet
 */
//servlet 3.0 option
@WebServlet(name = "MaintenanceServlet", urlPatterns = {
	"/maintenance"
})
@MultipartConfig(location = "/tmp", maxFileSize = 10485760L, maxRequestSize = 52428800L, fileSizeThreshold = 1048576)
public class MaintenanceServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    // Relative path of the JSP that every non-export request, and a failed export whose response
    // is not yet committed, is forwarded to.
    public static final String VUE = "WEB-INF/settings/maintenance.jsp";
    
    /**
     * @see HttpServlet#HttpServlet()
     */
    public MaintenanceServlet() {
        super();
    }

    /* 
     * Gestion des requetes GET
     * 
     * (non-Javadoc)
     * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {    	
        // Delegating lets a plain link such as "?action=export" start an export.
        doPost(req, resp);
    }
	
    /* 
     * Traitements des requetes POST
     * 
     * (non-Javadoc)
     * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {  
        ConfigurationModel cm = SharedMemory.getInstance().getConfiguration();        
        // Rules are joined by "<br/>" with no trailing separator, so each later block starts with
        // its own "<br/>".
        StringBuilder iptablesRules = new StringBuilder();
        
        /************
         * IPTABLES *
         ************/
        iptablesRules
            .append("# Monitoring").append("<br/>")
            .append("## SNMP").append("<br/>")
            .append("iptables -t filter -A INPUT -p udp --dport 161 -j ACCEPT").append("<br/>")
            .append("iptables -t filter -A OUTPUT -p udp --dport 161 -j ACCEPT").append("<br/>")
            .append("## NTP").append("<br/>")
            .append("iptables -A OUTPUT -p udp --dport 123 -j ACCEPT").append("<br/>")
            .append("## CENTREON").append("<br/>")
            .append("iptables -t filter -A INPUT -p tcp --dport 80 -j ACCEPT").append("<br/>")
            .append("# NDS Collector").append("<br/>")
            .append("iptables -t filter -A INPUT -p tcp --dport "+cm.getServerPort()+" -j ACCEPT").append("<br/>")
            .append("iptables -t filter -A INPUT -p tcp --dport "+cm.getWebServicePort()+" -j ACCEPT").append("<br/>")
            .append("iptables -t filter -A INPUT -p tcp --dport "+cm.getWebServiceSSLPort()+" -j ACCEPT");

        try {        	
        	// Takes the first MBean server found. Any failure in this block, such as an empty
        	// server list or a missing "Catalina" service, is swallowed by the empty catch and
        	// only drops the Tomcat lines. The "# TOMCAT" header can still remain if the failure
        	// happens after it is appended.
        	MBeanServer mBeanServer = MBeanServerFactory.findMBeanServer(null).get(0);
            ObjectName name = new ObjectName("Catalina", "type", "Server");
            // The "managedResource" attribute of the Catalina Server MBean returns the live Server
            // object, which can be queried for its services.
            Server server = (Server) mBeanServer.getAttribute(name, "managedResource");
            iptablesRules.append("<br/>").append("<br/>").append("# TOMCAT");
            Service catalina = server.findService("Catalina");
            // Each connector adds a heading with its protocol, plus one rule for its port and one
            // for its redirect port.
            for (Connector connector : catalina.findConnectors()) {
            	iptablesRules
            		.append("<br/>").append("## ").append(connector.getProtocol()).append("<br/>")
					.append("iptables -t filter -A INPUT -p tcp --dport ").append(connector.getPort()).append(" -j ACCEPT").append("<br/>")
					.append("iptables -t filter -A INPUT -p tcp --dport ").append(connector.getRedirectPort()).append(" -j ACCEPT");
            }
        } catch (Exception ex) { }
        
        iptablesRules
			.append("<br/>").append("<br/>").append("# OPTIONAL Redirect to TCP-443 and TCP-9443").append("<br/>")
			.append("iptables -A PREROUTING -t nat -p tcp --dport 443 -j REDIRECT --to-port "+cm.getServerPort()).append("<br/>")
			.append("iptables -A OUTPUT -d 127.0.0.1 -t nat -p tcp --dport 443 -j REDIRECT --to-port "+cm.getServerPort()).append("<br/>")
			.append("iptables -A PREROUTING -t nat -p tcp --dport 9443 -j REDIRECT --to-port "+cm.getWebServiceSSLPort()).append("<br/>")
			.append("iptables -A OUTPUT -d 127.0.0.1 -t nat -p tcp --dport 9443 -j REDIRECT --to-port "+cm.getWebServiceSSLPort());

        // A null or unrecognised action skips the switch and only renders the page.
        String action = req.getParameter("action");
        System.out.println("Maintenance action "+action);
        if(action != null) {
        	switch(action) {
        	  case "export":
        		    /*********
        		     * Debut *
        		     *********/        		    
	        	    String dbfilename = cm.getCentreon_database()+".sql";
	        	    // The file name is the timestamp, a hyphen, then the collector name with
	        	    // spaces replaced by underscores. For example, a collector named "Main Site"
	        	    // gives "<timestamp>-Main_Site.zip".
	        	    Date dNow = new Date( );
					SimpleDateFormat ft = new SimpleDateFormat ("yyyy.MM.dd-HH.mm.ss_zzz");
					
	        		// dbfilename is declared before the try so the finally block can delete the
	        		// dump on both success and failure.
	        		try {	        		    
	        			resp.setContentType("application/zip");
	        			resp.setHeader("Content-Disposition", "attachment;filename="+ft.format(dNow)+"-"+cm.getCollectorName().replaceAll(" ", "_")+".zip");
	        			
	        			// Entries go straight to the response stream, so once the buffer fills,
	        			// the response is committed and can no longer be reset.
	        			ZipOutputStream zipOS = new ZipOutputStream(new BufferedOutputStream(resp.getOutputStream()));
	        			
	        			/****************************
	        			 * Export Centreon Database *
	        			 ****************************/	        			
	        			List<String> ignoreData = new ArrayList<>();
	        			// The dump is written to /tmp/ under the database name plus ".sql". An
	        			// empty ignore list is passed.
	        			MySQLTools.dump(cm.getCentreon_address(), cm.getCentreon_database(), cm.getCentreon_user(), cm.getCentreon_password(), "/tmp/", dbfilename, ignoreData);
	        			
	        			/********************************
	        			 * Add DB Centreon to Zip File *
	        			 ********************************/
	        			ZipUtils.writeToZipFile("/tmp/"+dbfilename, zipOS);
	            			        			
	        			/***************************************
	        			 * Add configuration file to Zip File. *
	        			 ***************************************/
	        			ZipUtils.writeToZipFile(ApplicationContextListener.getConfigurationPath(), zipOS);
	        			
	        			/************************************
	        			 * Export Nagios plugins to ZipFile *
	        			 ************************************/
	        			String[] folders = { "/usr/lib/nagios", "/usr/lib/centreon", "/usr/local/nagios/libexec" };
	        			// Folders that don't exist are skipped. Each one that exists is first
	        			// zipped to /tmp/<folder name>.zip, and that file is then added as a
	        			// nested entry of the download.
	        			for(String folder : folders) {	        			
		        			File fd = new File(folder);
		        			if(fd.exists()) {
		        				String nameZip = "/tmp/" + fd.getName() + ".zip";
		        				ZipUtils appZip = new ZipUtils(nameZip, folder);
		        				appZip.zipIt();
		        				ZipUtils.writeToZipFile(nameZip, zipOS);
		        			}
	        			}
	        			
	        			/*****************
	        			 * Close Zip     *
	        			 *****************/
	        			zipOS.flush();
	        			// Closing writes the zip's trailing directory and closes the response
	        			// output stream.
	        			zipOS.close();
	        			
	        			req.setAttribute("message", "Export terminée avec succès");
	        			// The download is the whole response: no page follows it
	        			return;
	        			
	        		} catch(Exception e) {
	        			e.printStackTrace();
	        			// The message only reaches the user when the response is still uncommitted
	        			// and the page below is rendered.
	        			req.setAttribute("message", "Erreur lors de l'exportation "+e.getMessage());
	        			// Part of the archive was already sent: no page can follow it
	        			if(resp.isCommitted()) {
	        				return;
	        			}
	        			// Drops the zip headers and the output stream state so the page can be rendered
	        			resp.reset();
	        		} finally {
	        			/************
	        			 * Clean    *
	        			 ************/
	        			FileUtils.fileDelete("/tmp/"+dbfilename);
	        		}
        			// Reached only after a failed export that could be reset, so the page is
        			// rendered with the error message.
        			break;
        	}
        }
        
        // The JSP gets the rules text and the whole configuration model. These are set after the
        // switch so the rules also appear after an export error.
        req.setAttribute("iptablesRules", iptablesRules.toString());        
		req.setAttribute("conf", cm);        
		req.getRequestDispatcher(VUE).forward(req, resp);
    }
}
