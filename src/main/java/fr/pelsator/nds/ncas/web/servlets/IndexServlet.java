/*
 * Serves the dashboard at /index in two modes. A GET with a data parameter answers with JSON:
 * "system" gives CPU, memory and swap usage read from the JVM's operating-system bean, and
 * "storage" gives a used-space percentage for each file store. Any request without that parameter
 * goes to doPost. doPost gathers database, thread and process status plus load figures into
 * request attributes and forwards to index.jsp.
 */
package fr.pelsator.nds.ncas.web.servlets;

import com.google.gson.Gson;

import fr.fenvavio.common.OperatingSystem;
import fr.pelsator.nds.ncas.session.ConfigurationModel;
import fr.pelsator.nds.ncas.session.SharedMemory;
import fr.pelsator.nds.ncas.web.context.ApplicationContextListener;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.nio.file.FileStore;
import java.nio.file.FileSystems;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "IndexServlet", urlPatterns = { "/index" })

public class IndexServlet extends HttpServlet{

	private static final long serialVersionUID = 1L;
	
	public static final String VUE = "index.jsp";
	
	// Pairs a raw figure with a percentage so that each metric becomes a JSON object with value
	// and percent fields when Gson writes the map.
	private class MyValue{
		Object value;
		Object percent;
	}

	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		if(req.getParameter("data")!=null){
			// A data value other than "system" or "storage" matches no case, so the response is
			// sent with no body.
			switch(req.getParameter("data")){
			case "system":
				OperatingSystemMXBean osmxb = ManagementFactory.getOperatingSystemMXBean();
				// Cast to the com.sun.management subtype because only that subtype exposes
				// physical memory and swap sizes; a JVM whose bean is not of that type makes the
				// cast throw ClassCastException.
				com.sun.management.OperatingSystemMXBean sunOsmxb = (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean(); 
 
 
				HashMap<String, MyValue> data = new HashMap<String, IndexServlet.MyValue>();
				MyValue cpu = new MyValue();
				cpu.value = osmxb.getSystemLoadAverage() ;
				// Percent treats twice the processor count as full load: a load average of 2.0 on
				// 4 processors gives 2.0*100/8 = 25. getSystemLoadAverage returns a negative value
				// where the platform has no load average, and that value passes through unchanged.
				cpu.percent = osmxb.getSystemLoadAverage() *100 / (osmxb.getAvailableProcessors()*2);
				data.put("cpu", cpu);

				MyValue mem = new MyValue();
				// Long arithmetic that truncates: 4 GiB free of 16 GiB gives 100 - 400/16 = 75.
				// Multiplying before dividing keeps small ratios from collapsing to zero.
				mem.value = 100-sunOsmxb.getFreePhysicalMemorySize() *100 / sunOsmxb.getTotalPhysicalMemorySize();
				mem.percent = mem.value;
				data.put("mem", mem);

				MyValue swap = new MyValue();
				// a system without swap reports a total of 0
				swap.value = sunOsmxb.getTotalSwapSpaceSize()==0 ? 0L : 100-sunOsmxb.getFreeSwapSpaceSize()*100/sunOsmxb.getTotalSwapSpaceSize();
				swap.percent = swap.value;
				data.put("swap", swap);

				String json = new Gson().toJson(data);
				resp.setContentType("application/json");
				resp.setCharacterEncoding("UTF-8");
				resp.getWriter().write(json);

				break;
			case "storage":
				HashMap<String, Long> disks = new HashMap<String, Long>();
				
				  // Each file store of the default file system becomes one entry keyed by its
				  // toString() text up to the first space; two stores with the same key keep only
				  // the later value.
				  for (FileStore store: FileSystems.getDefault().getFileStores()) {
					  
					  // Stores named "cgroup" and stores that report no total space are left out
					  // of the result.
					  if(!store.name().equals("cgroup") && store.getTotalSpace()>0){
						  if( store.getTotalSpace() ==0){
							  disks.put(store.toString().split(" ")[0], 0L);
						  }else{
							  // Used percent from usable space, truncated: 30 GB usable of 120 GB
							  // gives 100 - 3000/120 = 75.
							  disks.put(store.toString().split(" ")[0], (100-store.getUsableSpace() *100 / store.getTotalSpace()));
						  }
					  }
				  }
				  
				  String storageJson = new Gson().toJson(disks);
				  resp.setContentType("application/json");
				  resp.setCharacterEncoding("UTF-8");
				  resp.getWriter().write(storageJson);
				  break;
			}
		  }
		  else{
			  doPost(req,resp);
		  }
	}
	
		
	// Builds the status page; GET requests without a data parameter arrive here too. Each status
	// becomes a request attribute read by index.jsp, and the listener getters are null-checked
	// before use because they can return null.
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException{
		req.setAttribute("isMysqlCentreonInitialized", SharedMemory.getInstance().isMysqlCentreonInitialized());
		req.setAttribute("isMysqlCentstorageInitialized", SharedMemory.getInstance().isMysqlCentstorageInitialized());
		// The client server counts as running only when it exists, isRunning() is true and
		// isAlive() is true.
		req.setAttribute("isClientServerRunning", ApplicationContextListener.getClientServer()!=null && ApplicationContextListener.getClientServer().isRunning() && ApplicationContextListener.getClientServer().isAlive());
		req.setAttribute("isCollectControllerRunning", ApplicationContextListener.getCollectController()!=null && ApplicationContextListener.getCollectController().isAlive());
		req.setAttribute("collectControllerActive", ApplicationContextListener.getCollectController()!=null && ApplicationContextListener.getCollectController().isActive());
		if(ApplicationContextListener.getCollectController()!=null){
			DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"); 

			// The collector's last update, held as epoch milliseconds, is shown in the server's
			// default time zone with a yyyy-MM-dd HH:mm:ss pattern.
			ZonedDateTime zdt = ZonedDateTime.ofInstant(Instant.ofEpochMilli(SharedMemory.getInstance().getCollectorLastUpdate()), ZoneId.systemDefault()); 

			
			req.setAttribute("collectControlleLastUpdate", zdt.format(formatter));
			req.setAttribute("collectControllerUpdateTime", SharedMemory.getInstance().getCollectorUpdateTime()+"ms");
		}else{
			// With no collect controller both timing attributes read "n/a", so the JSP finds them
			// set in either branch.
			req.setAttribute("collectControlleLastUpdate", "n/a");
			req.setAttribute("collectControllerUpdateTime", "n/a");
		}
		req.setAttribute("isRouterScanControllerRunning", ApplicationContextListener.getRouterScanController()!=null && ApplicationContextListener.getRouterScanController().isAlive());
		boolean isNagiosRunning=false;
		boolean isCentCoreRunning=false;
		boolean isCentStorageRunning=false;
		try {
			// The engine process checked depends on the configured collector type: centengine for
			// CentreonEngine, nagios for any other type.
			if(SharedMemory.getInstance().getConfiguration().getCollectorType()==ConfigurationModel.COLLECTORTYPE.CentreonEngine){
				isNagiosRunning = OperatingSystem.getNumberProcess("centengine")>0;
			}else{
				isNagiosRunning = OperatingSystem.getNumberProcess("nagios")>0;
			}
		} catch (Exception e1) {
			// process state stays reported as not running
		}
		req.setAttribute("isNagiosRunning",isNagiosRunning);
		try {
			isCentCoreRunning = OperatingSystem.getNumberProcess("centcore")>0;
		} catch (Exception e1) {
			// process state stays reported as not running
		}
		req.setAttribute("isCentCoreRunning",isCentCoreRunning);
		
		try {
			// Likewise the storage daemon is cbd for CentreonEngine and centstorage otherwise.
			if(SharedMemory.getInstance().getConfiguration().getCollectorType()==ConfigurationModel.COLLECTORTYPE.CentreonEngine){
				isCentStorageRunning = OperatingSystem.getNumberProcess("cbd")>0;
			}else{
				isCentStorageRunning = OperatingSystem.getNumberProcess("centstorage")>0;
			}
		} catch (Exception e1) {
			// process state stays reported as not running
		}
		req.setAttribute("isCentStorageRunning",isCentStorageRunning);
		
		req.setAttribute("isClapiInitialized", SharedMemory.getInstance().isClapiInitialized());
		OperatingSystemMXBean osmxb = ManagementFactory.getOperatingSystemMXBean();
		
		// Load average and processor count are passed raw here, not as the percentage that the
		// JSON mode computes.
		req.setAttribute("systemLoadAverage", osmxb.getSystemLoadAverage());
		req.setAttribute("availableProcessors", osmxb.getAvailableProcessors());
		req.getRequestDispatcher(VUE).forward(req, resp);
	}

}
