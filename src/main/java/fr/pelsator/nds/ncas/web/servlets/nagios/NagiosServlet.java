/*
 * Drives the Nagios administration page. A POST can install bundled plugins together with their
 * CLAPI template files, start a background Excel export of the Centreon configuration, or start an
 * import from an uploaded workbook. The two tasks live in fields of the servlet instance, so every
 * request it serves sees the same tasks. After the POST handling, each request checks whether the
 * export has finished and, if so, streams the workbook instead of the page; otherwise both tasks
 * go to nagios.jsp as attributes.
 */
package fr.pelsator.nds.ncas.web.servlets.nagios;

import fr.fenvavio.com.centreon.CentreonCLAPI;
import fr.pelsator.nds.ncas.nagios.CentreonConfigurationExportTask;
import fr.pelsator.nds.ncas.nagios.CentreonConfigurationImportTask;
import fr.pelsator.nds.ncas.session.ConfigurationModel;
import fr.pelsator.nds.ncas.session.SharedMemory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Uploads are written under /tmp once they exceed 1 MB; a single file is capped at 10 MB and the
 * whole request at 50 MB.
 */
@WebServlet(name = "NagiosServlet", urlPatterns = { "/nagios" })
@MultipartConfig(location = "/tmp", maxFileSize = 1048576 * 10L, // 10 Mo
		maxRequestSize = (1048576 * 50L), // 50 Mo
		fileSizeThreshold = 1048576 // 1 Mo
)
	
public class NagiosServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	public static final String VUE = "WEB-INF/nagios/nagios.jsp";
    public static final String CHAMP_FICHIER = "fichier";
        
    // Held across requests: set when an export starts and cleared once a finished export has been
    // handled.
    private CentreonConfigurationExportTask ccet = null;
    // The import task stays referenced after it ends and is replaced only when a new import
    // starts.
    private CentreonConfigurationImportTask ccit = null;
    
    
    @Override
  	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException{
  		doPost(req,resp);
  	}

  @Override
  @SuppressWarnings("unused")
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
  	
  	ConfigurationModel configuration = SharedMemory.getInstance().getConfiguration();
  	
  	if(req.getMethod().equals("POST") ){

  		// Each install action copies its plugins, then feeds a bundled .clapi command file to
  		// CLAPI. Any exception is printed, and the other actions of the same request still run.
  		if(req.getParameter("cmdinstall")!=null){
  			try {
  				installPlugin(configuration,"notif_nds_push.php");
  				installPlugin(configuration,"check_centreon_snmp_traffic_dsl_v4");
  				installPlugin(configuration,"check_nds_subnet.py");
  				
  				

  				// Chargement des Templates NDS 
  				URL url = NagiosServlet.class.getResource("/resources/genericNdsTemplates.clapi");
  				// Paths.get on the resource URL needs the resource to be a plain file on disk; a
  				// resource inside a jar has a jar: URI that the default file system does not
  				// accept, and the resulting exception lands in the catch below.
  				Path path = Paths.get(url.toURI());
  				List<String> buffer = Files.readAllLines(path, StandardCharsets.UTF_8);
  				CentreonCLAPI cclapi = new CentreonCLAPI(configuration.getClapi_binPath(),configuration.getClapi_user(), configuration.getClapi_password(), configuration.isClapi_useSHA1());
  				cclapi.execCommands(buffer, "/tmp/");
  				
  			} catch (Exception e) {
  				e.printStackTrace();
  			}
  		}
  		if(req.getParameter("installIsilon")!=null){
  			try {
  				installPlugin(configuration,"check_nds_snmp_isi_cluster_ifs");
  				installPlugin(configuration,"check_crt_snmp_isi_temp");
  				installPlugin(configuration,"check_crt_snmp_isi_disks");
  				installPlugin(configuration,"check_crt_snmp_isi_fan");
  				installPlugin(configuration,"check_crt_snmp_isi_power");
  				
  				

  				// Chargement des Templates Isilon 
  				URL url = NagiosServlet.class.getResource("/resources/isilon.clapi");
  				Path path = Paths.get(url.toURI());
  				List<String> buffer = Files.readAllLines(path, StandardCharsets.UTF_8);
  				CentreonCLAPI cclapi = new CentreonCLAPI(configuration.getClapi_binPath(),configuration.getClapi_user(), configuration.getClapi_password(), configuration.isClapi_useSHA1());
  				cclapi.execCommands(buffer, "/tmp/");
  			} catch (Exception e) {
  				e.printStackTrace();
  			}
  		}
  		if(req.getParameter("installOpenManage")!=null){
  			try {
  				installPlugin(configuration,"check_openmanage");
  				

  				// Chargement des Templates OpenManage 
  				URL url = NagiosServlet.class.getResource("/resources/openManage.clapi");
  				Path path = Paths.get(url.toURI());
  				List<String> buffer = Files.readAllLines(path, StandardCharsets.UTF_8);
  				CentreonCLAPI cclapi = new CentreonCLAPI(configuration.getClapi_binPath(),configuration.getClapi_user(), configuration.getClapi_password(), configuration.isClapi_useSHA1());
  				cclapi.execCommands(buffer, "/tmp/");
  			} catch (Exception e) {
  				e.printStackTrace();
  			}
  		}
  		
  		// Export Excel de la configuration : la tâche tourne en fond, le fichier est livré à la
  		// première requête qui la trouve terminée.
  		if(req.getParameter("export")!=null && (ccet==null || !ccet.isRunning())){
  			// A new export starts only when none is running, so a second request made during a run
  			// starts nothing.
  			ccet = new CentreonConfigurationExportTask();
  			new Thread(ccet).start();
  		}
  		// Import du fichier Excel modifié
  		if(req.getParameter("import")!=null && (ccit==null || !ccit.isRunning())){
  			// The upload comes from the part named by CHAMP_FICHIER, and an absent or empty file
  			// starts no import. WorkbookFactory parses the whole file before the thread starts, so
  			// a file that cannot be read as a workbook fails this request.
  			Part part = req.getPart(CHAMP_FICHIER);
  			if(part!=null && part.getSize()>0){
  				ccit = new CentreonConfigurationImportTask(WorkbookFactory.create(part.getInputStream()));
  				new Thread(ccit).start();
  			}
  		}
  	}
  	
  	

  	// Runs on every request, GET included: a finished export is written as an .xlsx attachment
  	// named with the current epoch milliseconds, then cleared so that it is sent only once.
  	if(ccet!=null && ccet.isCompleted() && !ccet.isRunning()){
  		Date date = new Date();
  		Workbook wb = ccet.getResult();
  		if(wb!=null){
  			resp.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
  			resp.setHeader("Content-Disposition", "attachment;filename=exportNagios-"+date.getTime()+".xlsx");
  			wb.write(resp.getOutputStream());
  			resp.getOutputStream().flush();
  			ccet = null;
  			return;
  		}
  		// A finished export that produced no workbook is dropped and the page is shown instead.
  		ccet = null;
  	}
  	if(ccit!=null && ccit.isCompleted() && !ccit.isRunning()){
  	}
  	
  	
  	// Both task fields go to the JSP and either may be null.
  	req.setAttribute("ccit", ccit);
  	req.setAttribute("ccet", ccet);
  	
  	
  	req.getRequestDispatcher(VUE).forward( req, resp );
      }
      
      @SuppressWarnings("unused")
  	private void installPlugin(ConfigurationModel cm, String pluginName) throws IOException{
      	String pluginsDir = "/usr/lib/nagios/plugins/"+File.separatorChar;
      	
      	Path path = new File(pluginsDir+pluginName).toPath();
      	try (InputStream in = this.getClass().getResourceAsStream("/resources/plugins/"+pluginName)) {
      		Files.copy(in,path,StandardCopyOption.REPLACE_EXISTING);
      	}
      	
      	
      	Set<PosixFilePermission> ownerWritable = PosixFilePermissions.fromString("rwxr-x---");
      	Files.setPosixFilePermissions(path, ownerWritable);
      }
  }
