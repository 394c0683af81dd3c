/*
 * Lists recent Nagios notifications from the Centreon storage database. doPost reads the rows
 * returned by DbCentreonStorage.getNotificationEvents, turns each row into a NotificationItem and
 * forwards the list to nagiosNotification.jsp; GET is handled the same way.
 */
package fr.pelsator.nds.ncas.web.servlets.nagios;

import fr.pelsator.nds.ncas.mysql.DbCentreonStorage;
import fr.pelsator.nds.ncas.nagios.NotificationItem;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "NagiosNotificationServlet", urlPatterns = { "/nagiosnotification" })
public class NagiosNotificationServlet extends HttpServlet{

	private static final long serialVersionUID = 1L;
	
	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doPost(req,resp);
	}


	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		List<NotificationItem> notifications = new ArrayList<NotificationItem>();
		
		Connection connection = null;
		try {
			connection = DbCentreonStorage.getInstance().getConnection();
			
			// Called with 100 on a connection that the finally block closes whatever happens.
			ResultSet res = DbCentreonStorage.getNotificationEvents(connection, 100);
			while(res.next()){
				String element = res.getString("host_name");
				// The label is the host name, followed by the service description in parentheses
				// when there is one, e.g. "srv1 (Disk)".
				if(res.getString("service_description")!=null){
					element+= " ("+res.getString("service_description")+")";
				}
				// ctime is stored in epoch seconds
				notifications.add(new NotificationItem(new Timestamp(res.getLong("timstamp") * 1000), res.getString("output"), element, res.getString("notification_contact"), res.getString("notification_cmd")));
				
			}
			DbCentreonStorage.fermetureSilencieuse(res);
			
		} catch (SQLException e) {
			// On a database error the items read so far are kept, and the page still renders with
			// a partial or empty list.
			e.printStackTrace();
		}finally{
			DbCentreonStorage.fermetureSilencieuse(connection);
		}
		req.setAttribute("list", notifications);
		
		req.getRequestDispatcher("WEB-INF/nagios/nagiosNotification.jsp").forward(req, resp);
	}

}
