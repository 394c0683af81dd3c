<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="java.util.List, fr.pelsator.nds.ncas.nagios.NotificationItem" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>NCAS - Notifications</title></head>
<body>
<p><a href="index">Accueil</a></p>
<h1>Dernières notifications</h1>
<table border="1">
	<tr><th>Date</th><th>Elément</th><th>Sortie</th><th>Contact</th><th>Commande</th></tr>
<%
	List<NotificationItem> list = (List<NotificationItem>) request.getAttribute("list");
	if (list != null) {
		for (NotificationItem item : list) {
%>
	<tr><td><%= item.getDate() %></td><td><%= item.getElement() %></td><td><%= item.getOutput() %></td><td><%= item.getContact() %></td><td><%= item.getCommand() %></td></tr>
<%
		}
	}
%>
</table>
</body>
</html>
