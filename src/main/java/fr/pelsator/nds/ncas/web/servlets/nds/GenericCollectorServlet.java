/*
 * Lists and edits the SQL collector jobs held in the shared configuration map, then renders them
 * with the JSP view. A request may carry an action: "add" builds an SQLJobConfiguration from form
 * fields and stores it under its name, and "delete" removes an entry by key. After either change
 * the whole map is passed to GenericCollectorController.update. Whatever the action, the current
 * map and the job type and trigger enum values are then put on the request before forwarding, so
 * the page shows the state after the change.
 */
package fr.pelsator.nds.ncas.web.servlets.nds;

import fr.pelsator.nds.ncas.server.GenericCollectorController;
import fr.pelsator.nds.ncas.session.AbstractGenericCollectorConfiguration;
import fr.pelsator.nds.ncas.session.SQLJobConfiguration;
import fr.pelsator.nds.ncas.session.SharedMemory;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "GenericCollectorServlet", urlPatterns = "/gencollector")
public class GenericCollectorServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	public static final String VUE = "WEB-INF/nds/genCollector.jsp";

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		
		// GET goes through the same handling, so an action given in a query string is carried out
		// just like a posted one.
		doPost(req, resp);
	}
	
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String targetView = VUE;
		
		String action = req.getParameter("action");
		// A missing or empty action skips straight to rendering the current list.
		if ((action != null) && (!action.isEmpty())) {
			
			// Init
			String id = req.getParameter("id");
			String name = req.getParameter("name");
			
			// Actions
			switch (action) {
				case "add":
					// Enum valueOf throws IllegalArgumentException for an unknown constant and
					// NullPointerException for a missing parameter, and neither is caught here.
					AbstractGenericCollectorConfiguration.GCOLLECTORJOBTYPE type = AbstractGenericCollectorConfiguration.GCOLLECTORJOBTYPE.valueOf(req.getParameter("type"));
					AbstractGenericCollectorConfiguration.GCOLLECTORTRIGGER trigger = AbstractGenericCollectorConfiguration.GCOLLECTORTRIGGER.valueOf(req.getParameter("trigger"));
					String description = req.getParameter("description");
					String cronExpression = req.getParameter("cronExpression");
					
					// Names are the map keys, so a duplicate name is refused with an error message
					// and the existing job is left as it is.
					if (SharedMemory.getInstance().getConfiguration().getGenericCollectors().containsKey(name)) {
						req.setAttribute("errorMessage", "This reporting name already exist !");
					} else {
						SQLJobConfiguration sjc = new SQLJobConfiguration();
						sjc.setName(name);
						sjc.setType(type);
						sjc.setDescription(description);
						sjc.setSqlQuery(req.getParameter("query"));
						sjc.setAddress(req.getParameter("address"));
						sjc.setDatabase(req.getParameter("database"));
						sjc.setUser(req.getParameter("user"));
						sjc.setPassword(req.getParameter("password"));
						try {
							sjc.setPort(Integer.parseInt(req.getParameter("port")));
						} catch (NumberFormatException e) {
							req.setAttribute("errorMessage", "Invalid port !");
							// Leaves the switch before the put, so a port such as "abc" leaves
							// both the configuration map and the controller untouched.
							break;
						}
						sjc.setHostname(req.getParameter("id"));
						sjc.setHostgroupname(req.getParameter("group"));
						sjc.setTrigger(trigger);
						sjc.setCronExpression(cronExpression);
						SharedMemory.getInstance().getConfiguration().getGenericCollectors().put(sjc.getName(), sjc);
						GenericCollectorController.getInstance().update(SharedMemory.getInstance().getConfiguration().getGenericCollectors());
					}
					break;
				case "delete":
					// The key comes from the "id" parameter, while add stores jobs under their
					// name. An unknown key leaves the map unchanged, but the controller is still
					// updated.
					SharedMemory.getInstance().getConfiguration().getGenericCollectors().remove(id);
					GenericCollectorController.getInstance().update(SharedMemory.getInstance().getConfiguration().getGenericCollectors());
					break;
			}
		}	
		
		// Attributes
		req.setAttribute("genericCollectorConfiguration", SharedMemory.getInstance().getConfiguration().getGenericCollectors());
		req.setAttribute("GCOLLECTORJOBTYPE", AbstractGenericCollectorConfiguration.GCOLLECTORJOBTYPE.values());
		req.setAttribute("GCOLLECTORTRIGGER", AbstractGenericCollectorConfiguration.GCOLLECTORTRIGGER.values());
		
		// Forward
		req.getRequestDispatcher(targetView).forward(req, resp);
	}
	
}
