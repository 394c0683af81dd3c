package fr.pelsator.nds.ncas.web.servlets.nds;

import fr.fenvavio.tickets.wssupervision.CRTWebServiceSupervisionPort;
import fr.fenvavio.tickets.wssupervision.CRTWebServiceSupervisionServiceLocator;
import fr.fenvavio.tickets.wssupervision.DataSheets;

import java.io.IOException;
import java.net.URL;
import java.util.Scanner;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.axis.client.Stub;
import org.apache.axis.message.SOAPHeaderElement;

/**
 * Servlet implementation PortalSignIn.
 * 
 * Variables d'etats de flux sous request:
 * - "datasheets" present dans la servlet portal (DataSheets) 
 * - "simulation" present dans la servlet portal (Boolean) 
 * - "refused" present dans la page no jsp (Boolean) 
 * - "reason" present dans la page no jsp (String)
 * 
 */

// Servlet
@WebServlet(name = "PortalSignInServlet", urlPatterns = "/portalsignin", displayName = "portalsignin")

// Controlleur
public class PortalSignIn extends HttpServlet {
	private static final long serialVersionUID = 1L;

	// Defini l'URL de redirection en cas d'erreur via RequestDispatcher
	public static final String VUE = "WEB-INF/nds/portalSignIn.jsp";
	public static final String SUCCESSRVLT = "portalimport";
	
	// Adresse de l'API WebService du portail client, -Dncas.portalAddress=<host[:port]> en donne une autre
	public static final String SERVERADDR = System.getProperty("ncas.portalAddress", "172.16.26.6");

    /**
     * Affiche le formulaire HTML.
     * 
     * @see HttpServlet#doGet(HttpServletRequest, HttpServletResponse)
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        doPost(req, resp);
    }

    /**
     * Traite et enregistre les donnees du formulaire.
     * Notifie l'utilisateur.
     * 
     * @see HttpServlet#doPost(HttpServletRequest, HttpServletResponse)
     */
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    	System.out.println(req.getMethod());
    	
    	// En cas de POST
    	if(req.getMethod().equals("POST")) {
    		
    		System.out.println("POST");
    		
    		// Recupere les parametres en request
    		String usernameField = req.getParameter("username");
            String passwordField = req.getParameter("password");
            
            try {
            	
            	CRTWebServiceSupervisionServiceLocator cwsssl = new CRTWebServiceSupervisionServiceLocator();
        		CRTWebServiceSupervisionPort cwssp = cwsssl.getCRTWebServiceSupervisionPort(new URL("http://" + SERVERADDR + "/wssupervision"));
        		
        		SOAPHeaderElement authentication = new SOAPHeaderElement("auth","authenticate");
        		SOAPHeaderElement user = new SOAPHeaderElement("http://" + SERVERADDR + "/","username", usernameField);
            	SOAPHeaderElement pass = new SOAPHeaderElement("http://" + SERVERADDR + "/","password", passwordField);
            	authentication.addChild(user);
            	authentication.addChild(pass);
        		((Stub) cwssp).setHeader(authentication);
        		
        		System.out.println(req.getParameter("simulation"));
            	
    			DataSheets ds = cwssp.getAllLinks();
    			
    			// Passe les DataSheets en request
    			req.setAttribute("simulation", req.getParameter("simulation") != null);
                req.setAttribute("datasheets", ds);
                
                // Renvoie la vue
        		req.getRequestDispatcher(SUCCESSRVLT).forward(req, resp);
    			
    		} catch (Exception e) {
    			
    			// Passe les variables par la request
    			req.setAttribute("refused", true);
				req.setAttribute("reason", e.getMessage());
				
				// Renvoie la vue
		        req.getRequestDispatcher(VUE).forward(req, resp);
    			
    		}
    		
    	}
    	else {
    		req.getRequestDispatcher(VUE).forward(req, resp);
    	}
    }
    
    // Retourne l'entier correspondant a l'address format "0.0.0.0"
    static Long toNumeric(String ip) {
    	
    	Long retour = 0L;
    	
    	Scanner sc = new Scanner(ip);
    	sc.useDelimiter("\\.");
    	
    	retour = (sc.nextLong() << 24)+(sc.nextLong() << 16)+(sc.nextLong() << 8)+sc.nextLong();
    	
    	sc.close();
    	
    	return retour;
    }
    
}
