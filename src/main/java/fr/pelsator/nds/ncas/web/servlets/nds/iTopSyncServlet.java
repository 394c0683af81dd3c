/*
 * Serves the /itopsync page for GET and POST alike. An action parameter picks one operation on the
 * map of sync jobs held in SharedMemory, and a download parameter overrides it. Add and delete
 * change the map and pass the whole map to iTopSyncController.update. Execute hands one job to
 * runNow, and a completed download streams the file and returns without a view. Applylast imports
 * the job's lastchanges.clapi through CLAPI and applies it. In every other case the page is
 * rebuilt, and each job's report folder is walked to list its files.
 */
package fr.pelsator.nds.ncas.web.servlets.nds;

import fr.fenvavio.com.centreon.CentreonCLAPI;
import fr.fenvavio.com.centreon.CentreonCLAPIException;
import fr.pelsator.nds.ncas.server.iTopSyncController;
import fr.pelsator.nds.ncas.session.ConfigurationModel;
import fr.pelsator.nds.ncas.session.SharedMemory;
import fr.pelsator.nds.ncas.session.iTopSyncConfiguration;
import fr.pelsator.nds.ncas.web.context.ApplicationContextListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

@WebServlet(name = "iTopSyncServlet", urlPatterns = { "/itopsync" })
public class iTopSyncServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;
	public static final String VUE = "WEB-INF/nds/iTopSync.jsp";

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		// GET is handled exactly like POST, so any action can also be triggered from a query
		// string.
		this.doPost(req, resp);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		String targetView = VUE;

		String action = req.getParameter("action");

		// A download parameter overrides any action value, so a download link needs no action
		// field; only its presence counts, not its value.
		if (req.getParameter("download") != null) action = "download";

		// With no action or an empty one, the request only renders the listing.
		if (action != null && !action.isEmpty())
		{
			// id is the map key read by delete, execute, download and applylast; name is read only
			// by add.
			String id = req.getParameter("id");
			String name = req.getParameter("name");

			switch (action)
			{
				case "add":
					// Type and trigger must be exact enum constant names, because valueOf throws
					// for any other text, including a missing parameter.
					iTopSyncConfiguration.ITOPSYNCJOBTYPE type = iTopSyncConfiguration.ITOPSYNCJOBTYPE.valueOf(req.getParameter("type"));
					iTopSyncConfiguration.ITOPSYNCTRIGGER trigger = iTopSyncConfiguration.ITOPSYNCTRIGGER.valueOf(req.getParameter("trigger"));
					String description = req.getParameter("description");
					String cronExpression = req.getParameter("cronExpression");
					
					// Job names are the map keys, so a duplicate name leaves the existing job
					// untouched and only sets an error message for the page.
					if (SharedMemory.getInstance().getConfiguration().getiTopSyncCron().containsKey(name))
					{
						req.setAttribute("errorMessage", "This reporting name already exist !");
					}
					else
					{
						iTopSyncConfiguration itsc = new iTopSyncConfiguration();
						itsc.setName(name);
						itsc.setType(type);
						itsc.setDescription(description);
						itsc.setTrigger(trigger);
						
						itsc.setCronExpression(cronExpression);
						// Carriage returns are removed before splitting on newlines, so CRLF and
						// LF input both give one entry per line; an empty text area gives a
						// one-element array holding an empty string.
						itsc.setContractsList(req.getParameter("contracts").replaceAll("\r", "").split("\n"));
						itsc.setExcludeServices(req.getParameter("excludesservices").replaceAll("\r", "").split("\n"));
						itsc.setFrom(req.getParameter("from"));
						itsc.setDestination(req.getParameter("destination"));
						itsc.setSubject(req.getParameter("sujet"));
						itsc.setSmtpServer(req.getParameter("smtpServer"));
						itsc.setSmtpPort(req.getParameter("smtpPort"));
						itsc.setSmtpUsername(req.getParameter("smtpUsername"));
						itsc.setSmtpPassword(req.getParameter("smtpPassword"));
						itsc.setItopUrl(req.getParameter("itopUrl"));
						itsc.setItopUsername(req.getParameter("itopUsername"));
						itsc.setItopPassword(req.getParameter("itopPassword"));
						
						// The job is stored under its name, which later requests send back as id.
						SharedMemory.getInstance().getConfiguration().getiTopSyncCron().put(itsc.getName(), itsc);
						// The controller always receives the entire map, not just the new entry.
						iTopSyncController.getInstance().update(SharedMemory.getInstance().getConfiguration().getiTopSyncCron());
					}

					break;
				case "delete":
					// Removing an id that is not in the map changes nothing, but the controller is
					// still refreshed.
					SharedMemory.getInstance().getConfiguration().getiTopSyncCron().remove(id);
					iTopSyncController.getInstance().update(SharedMemory.getInstance().getConfiguration().getiTopSyncCron());

					break;
				case "execute":
					iTopSyncConfiguration rcNow = SharedMemory.getInstance().getConfiguration().getiTopSyncCron().get(id);
					iTopSyncController.getInstance().runNow(rcNow);

					break;
				case "download":
					iTopSyncConfiguration rc = SharedMemory.getInstance().getConfiguration().getiTopSyncCron().get(id);

					// Only the two listed job types can download a report; any other type falls
					// through to the normal page.
					switch (rc.getType())
					{
						case iTopSyncJob:
						case iTopSyncTV5Job:
							// only files below the reporting directory may be downloaded
							if (!Paths.get(req.getParameter("report")).toAbsolutePath().normalize()
									.startsWith(Paths.get(ApplicationContextListener.getReportingDir()).toAbsolutePath().normalize()))
							{
								// Normalizing resolves ".." segments before the prefix test, so a
								// path that climbs out of the reporting directory gets the normal
								// page instead of a file.
								break;
							}
							// xlsx reports are reopened with POI and written back out to the
							// response, rather than copied byte for byte.
							if (req.getParameter("report").endsWith("xlsx"))
							{
								try (FileInputStream fis = new FileInputStream(req.getParameter("report"));
										XSSFWorkbook wb = new XSSFWorkbook(fis))
								{
									resp.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
									// Only the last path element is offered as the attachment
									// name.
									resp.setHeader("Content-Disposition", "attachment;filename=" + Paths.get(req.getParameter("report")).getFileName());

									wb.write(resp.getOutputStream());
									resp.getOutputStream().flush();
								}
							}
							else
							{
								resp.setContentType("text/plain");
								resp.setHeader("Content-Disposition", "attachment;filename=" + req.getParameter("report"));
										
								// Other files, such as the .log files in the listing, are copied
								// unchanged.
								Files.copy(new File(req.getParameter("report")).toPath(), resp.getOutputStream());
								resp.getOutputStream().flush();
							}
							// the file is the answer, no view after it
							return;
						default:
							break;
					}
					break;
					

				case "applylast":
					//on récupère le rêpertoire
					iTopSyncConfiguration rc3 = SharedMemory.getInstance().getConfiguration().getiTopSyncCron().get(id);
					// The job's folder is the reporting directory plus the job name with spaces
					// replaced by underscores, so "Daily sync" maps to Daily_sync; the listing
					// below builds the same path.
					String reportDir = ApplicationContextListener.getReportingDir() + rc3.getName().replaceAll(" ", "_") + File.separatorChar;
					
					//on execute l'import
					ConfigurationModel configuration = SharedMemory.getInstance().getConfiguration();
					// A new CLAPI client is built from the shared configuration on each request,
					// so values saved on the Centreon settings page take effect here at once.
					CentreonCLAPI cclapi = new CentreonCLAPI(configuration.getClapi_binPath(), configuration.getClapi_user(), configuration.getClapi_password(), configuration.isClapi_useSHA1());
					try
					{
						// The import must finish before applyCFG pushes the configuration to the
						// poller named Central; if the import throws, the apply step is skipped
						// and the message is shown on the page.
						cclapi.execImport(reportDir + "lastchanges.clapi");
						cclapi.applyCFG("Central");
					}
					catch (CentreonCLAPIException e)
					{
						e.printStackTrace();
						req.setAttribute("errorMessage", "Applying the last changes failed: " + e.getMessage());
					}
					break;
			}

		}

		// CONSTRUCTING REPORT FILES LISTS
		Map<String, Map<String, String>> filesLists = new TreeMap<String, Map<String, String>>();
		
		for ( Map.Entry<String, iTopSyncConfiguration> entry : SharedMemory.getInstance().getConfiguration().getiTopSyncCron().entrySet()) {
			// Every job gets an entry, even when its folder is missing or empty, and its files
			// sort by display name in reverse order.
			filesLists.put(entry.getKey(), new TreeMap<String, String>(Collections.reverseOrder()));
			
			String reportDir = ApplicationContextListener.getReportingDir() + entry.getKey().replaceAll(" ", "_") + File.separatorChar;
			// Files.walk also descends into subfolders; a missing folder throws IOException, which
			// is printed and leaves that job's list empty.
			try (Stream<Path> walk = Files.walk(Paths.get(reportDir))) {
				List<String> result = walk.map(x -> x.toString())
						 .filter(f -> f.endsWith(".xlsx") || f.endsWith(".log")).collect(Collectors.toList());
				
				for (String file : result)
				{
					// The display name drops the folder prefix and turns every dot into a space,
					// so "sync.log" shows as "sync log"; the full path is kept as the value that
					// the page sends back as the report parameter.
					String humanReadableFileName = file.replace(reportDir, "").replace(".", " ");				
					filesLists.get(entry.getKey()).put(humanReadableFileName, file);
				}
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		// These attributes are set after the action has run, so the page shows any change just
		// made.
		req.setAttribute("reportsLists", filesLists);
		req.setAttribute("iTopSyncConfiguration", SharedMemory.getInstance().getConfiguration().getiTopSyncCron());
		req.setAttribute("ITOPSYNCJOBTYPE", iTopSyncConfiguration.ITOPSYNCJOBTYPE.values());
		req.setAttribute("ITOPSYNCTRIGGER", iTopSyncConfiguration.ITOPSYNCTRIGGER.values());

		req.getRequestDispatcher(targetView).forward(req, resp);
	}

}
