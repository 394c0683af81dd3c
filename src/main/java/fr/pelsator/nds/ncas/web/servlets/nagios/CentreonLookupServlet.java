/*
 * Shows the lookup page. Both GET and POST put the shared CollectorModel into the request as
 * "model" and forward to the lookup JSP, without reading any parameter or changing any state.
 */
package fr.pelsator.nds.ncas.web.servlets.nagios;

import fr.pelsator.nds.ncas.session.SharedMemory;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.io.IOException;

@WebServlet(name = "CentreonLookupServlet", urlPatterns = { "/centreonlookup" })
public class CentreonLookupServlet extends HttpServlet
{
    private static final long serialVersionUID = 1L;

    // Relative JSP path that every request is forwarded to.
    public static final String VUE = "WEB-INF/nagios/centreonLookup.jsp";

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        // GET delegates to doPost, so both methods render the same view.
        doPost(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {

        req.setAttribute("model", SharedMemory.getInstance().getModel());
        req.getRequestDispatcher(VUE).forward(req, resp);

    }

}
