/*
 * Displays and saves the Centreon connection settings on the shared ConfigurationModel. Only a
 * real POST changes anything. Each form section (centreon, centstorage, centstatus, clapi) is
 * applied only when its marker parameter is present, so one submit can update any subset. The
 * configuration is then saved and all services are stopped and restarted to pick up the new
 * values. Finally the page is rendered from the same model, along with initialization flags from
 * SharedMemory.
 */
package fr.pelsator.nds.ncas.web.servlets.settings;

import fr.pelsator.nds.ncas.session.ConfigurationModel;
import fr.pelsator.nds.ncas.session.SharedMemory;
import fr.pelsator.nds.ncas.web.context.ApplicationContextListener;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "CentreonSettingsServlet", urlPatterns = { "/centreonsettings" })
public class CentreonSettingsServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;
	public static final String VUE = "WEB-INF/settings/centreonSettings.jsp";

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{	
		// doPost checks the method below, so a GET only renders the page.
		this.doPost(req, resp);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		// cm is the shared instance itself, so every setter below is visible to other readers even
		// before save runs.
		ConfigurationModel cm = SharedMemory.getInstance().getConfiguration();

		// The method check separates real POSTs from GETs routed here by doGet.
		if (req.getMethod().equals("POST"))
		{
			if(req.getParameter("centreon") != null){
				//On récupére les valeurs du formulaires
				cm.setCentreon_address(req.getParameter("centreon_address"));
				// Port fields must contain integers, because parseInt throws NumberFormatException
				// on text or an empty value.
				cm.setCentreon_port(Integer.parseInt(req.getParameter("centreon_port")));
				cm.setCentreon_database(req.getParameter("centreon_database"));
				cm.setCentreon_user(req.getParameter("centreon_user"));
				cm.setCentreon_password(req.getParameter("centreon_password"));
				cm.setCentreonExternalCommand(req.getParameter("centreonExternalCommand"));
				// An unchecked checkbox sends no parameter, so a missing value means false and
				// only "on" means true.
				cm.setCentstorage_convertToUTF8(req.getParameter("centstorage_convertToUTF8") != null && req.getParameter("centstorage_convertToUTF8").equals("on"));
				cm.setRrdPath(req.getParameter("rrdPath"));
				// type must be the exact name of a COLLECTORTYPE constant, because valueOf throws
				// for anything else.
				cm.setCollectorType(ConfigurationModel.COLLECTORTYPE.valueOf(req.getParameter("type")));
			}

			if(req.getParameter("centstorage") != null){
				cm.setCentstorage_address(req.getParameter("centstorage_address"));
				cm.setCentstorage_port(Integer.parseInt(req.getParameter("centstorage_port")));
				cm.setCentstorage_database(req.getParameter("centstorage_database"));
				cm.setCentstorage_user(req.getParameter("centstorage_user"));
				cm.setCentstorage_password(req.getParameter("centstorage_password"));
			}

			if(req.getParameter("centstatus") != null){
				cm.setCentstatus_address(req.getParameter("centstatus_address"));
				cm.setCentstatus_port(Integer.parseInt(req.getParameter("centstatus_port")));
				cm.setCentstatus_database(req.getParameter("centstatus_database"));
				cm.setCentstatus_user(req.getParameter("centstatus_user"));
				cm.setCentstatus_password(req.getParameter("centstatus_password"));
			}
			
			if(req.getParameter("clapi") != null){
				cm.setClapi_binPath(req.getParameter("clapi_binPath"));
				cm.setClapi_user(req.getParameter("clapi_user"));
				cm.setClapi_password(req.getParameter("clapi_password"));
				cm.setClapi_useSHA1(req.getParameter("clapi_useSHA1") != null && req.getParameter("clapi_useSHA1").equals("on"));
			}
			
			try {
				// The save runs first, then services stop and start again; any exception in these
				// steps becomes the failure message, while the in-memory model keeps the new
				// values.
				ApplicationContextListener.save();
				ApplicationContextListener.stopServices();
				ApplicationContextListener.startServices();

				req.setAttribute("message",  "La configuration à été appliquée");
			} catch (Exception e) {
				e.printStackTrace();
				req.setAttribute("message",  "La configuration n'à été appliquée, veuillez contacter l'administrateur");
			}
		}


		req.setAttribute("collectortype", ConfigurationModel.COLLECTORTYPE.values());
		req.setAttribute("isClapiInitialized", SharedMemory.getInstance().isClapiInitialized());
		req.setAttribute("isMysqlCentreonInitialized", SharedMemory.getInstance().isMysqlCentreonInitialized());
		req.setAttribute("isMysqlCentstorageInitialized", SharedMemory.getInstance().isMysqlCentstorageInitialized());
		req.setAttribute("conf",  cm );
		// Each flag is converted to the text "checked" or to nothing, so the JSP can print it
		// straight into the checkbox tag.
		req.setAttribute("centstorage_convertToUTF8",  cm.isCentstorage_convertToUTF8() ? "checked" : "" );
		req.setAttribute("useSHA1",  cm.isClapi_useSHA1() ? "checked" : "" );

		req.getRequestDispatcher(VUE).forward(req, resp);
	}

}
