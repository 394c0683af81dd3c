/*
 * Displays and saves general settings on the shared ConfigurationModel: collector identity, server
 * port and keystore, web service ports and SMTP values. As on the Centreon page, a GET only
 * renders the page. A POST applies each section whose marker parameter is present, then saves and
 * restarts the services. The multipart setup lets the server section upload a keystore file, which
 * is written to a fixed name under the application path.
 */
package fr.pelsator.nds.ncas.web.servlets.settings;

import fr.pelsator.nds.ncas.session.ConfigurationModel;
import fr.pelsator.nds.ncas.session.SharedMemory;
import fr.pelsator.nds.ncas.web.context.ApplicationContextListener;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

@WebServlet(name = "GeneralSettingsServlet", urlPatterns = { "/generalsettings" })
@MultipartConfig(location="/tmp", maxFileSize=1024*1024*10,	maxRequestSize=1024*1024*50, fileSizeThreshold=1024*1024)

public class GeneralSettingsServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;
	public static final String VUE = "WEB-INF/settings/generalSettings.jsp";
	// Form field that carries the uploaded keystore.
	private static final String CHAMP_FICHIER = "fichier";

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		this.doPost(req, resp);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		ConfigurationModel cm = SharedMemory.getInstance().getConfiguration();

		if (req.getMethod().equals("POST"))
		{
			if(req.getParameter("collector") != null){
				//On récupére les valeurs du formulaires
				cm.setCollectorName(req.getParameter("collectorName"));
				cm.setCollectorPrefix(req.getParameter("collectorPrefix"));
				cm.setCollectorAdminMail(req.getParameter("collectorAdminMail"));
				// The frequency must be an integer, because parseInt throws on text or an empty
				// value.
				cm.setCollectorFrequency(Integer.parseInt(req.getParameter("collectorFrequency")));
			}

			if(req.getParameter("server") != null){
				//on stocke le port d'écoute du serveur
				cm.setServerPort(Integer.parseInt(req.getParameter("serverPort")));
				
				//on récupère le fichier et on le stocke avec le nom dans le répertoire de l'application
				Part part = req.getPart(CHAMP_FICHIER);

				// A missing or empty file part leaves the keystore and both passwords unchanged,
				// so only the port is updated.
				if (part != null && part.getSize() > 0)
				{

					// Every upload overwrites the same collector.keystore.jks under the
					// application path, whatever name the uploaded file had.
					String nomFichier = ApplicationContextListener.getPath() + "collector.keystore.jks";
					System.out.println("Nom du fichier : " + nomFichier);

					if (nomFichier != null && !nomFichier.isEmpty())
					{
						String nomChamp = part.getName();

						// The saved path is passed to the view under the form field's name.
						req.setAttribute(nomChamp, nomFichier);
						try (InputStream is = part.getInputStream();
							FileOutputStream fos = new FileOutputStream(nomFichier))
						{
						int read = 0;
						byte[] bytes = new byte[1024];

						// The file is copied in 1024-byte chunks until read returns -1 at end of
						// stream.
						while ((read = is.read(bytes)) != -1)
						{
							fos.write(bytes, 0, read);
						}
						fos.close();
						}

						//on stocke le nom et les deux mdp d'accés
						cm.setServerKeystore(nomFichier);
						cm.setServerKeyPass(req.getParameter("serverKeyPass"));
						cm.setServerKeystorePass(req.getParameter("serverKeystorePass"));
					}
				}
			}

			if(req.getParameter("webservice") != null){
				cm.setWebServicePort(Integer.parseInt(req.getParameter("webServicePort")));
				cm.setWebServiceSSLPort(Integer.parseInt(req.getParameter("webServiceSSLPort")));
			}


			// The smtpServer field also acts as this section's marker, so a form without that
			// field skips every SMTP value.
			if(req.getParameter("smtpServer") != null){
				cm.setSmtpFrom(req.getParameter("smtpFrom"));
				cm.setSmtpDestination(req.getParameter("smtpDestination"));
				cm.setSmtpSubject(req.getParameter("smtpSujet"));
				cm.setSmtpServer(req.getParameter("smtpServer"));
				// The SMTP port is stored as text, unlike the ports above, which are parsed to
				// integers.
				cm.setSmtpPort(req.getParameter("smtpPort"));
				cm.setSmtpUsername(req.getParameter("smtpUsername"));
				cm.setSmtpPassword(req.getParameter("smtpPassword"));
			}

			try 
			{
				// Same order as the Centreon page: save, stop, start, with any exception turned
				// into the failure message.
				ApplicationContextListener.save();
				ApplicationContextListener.stopServices();
				ApplicationContextListener.startServices();

				req.setAttribute("message",  "La configuration à été appliquée");
			}
			catch (Exception e) 
			{
				e.printStackTrace();
				req.setAttribute("message",  "La configuration n'à été appliquée, veuillez contacter l'administrateur");
			}
		}


		req.setAttribute("isClapiInitialized", SharedMemory.getInstance().isClapiInitialized());
		req.setAttribute("isMysqlCentreonInitialized", SharedMemory.getInstance().isMysqlCentreonInitialized());
		req.setAttribute("isMysqlCentstorageInitialized", SharedMemory.getInstance().isMysqlCentstorageInitialized());
		req.setAttribute("conf",  cm );
		
		if (cm != null)
		{
			// Only the SHA1 checkbox text is prepared here; the JSP reads every other value from
			// conf.
			req.setAttribute("useSHA1",  cm.isClapi_useSHA1() ? "checked" : "" );
		}
		else
		{
			req.setAttribute("useSHA1",  "");
		}

		req.getRequestDispatcher(VUE).forward(req, resp);
	}



}
