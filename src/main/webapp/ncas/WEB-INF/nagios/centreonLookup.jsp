<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="fr.pelsator.nds.lib.ncas.models.*" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>NCAS - Supervision</title></head>
<body>
<p><a href="index">Accueil</a></p>
<h1>Supervision</h1>
<table border="1">
	<tr><th>Instance</th><th>Hôte</th><th>Service</th><th>Etat</th><th>Sortie</th></tr>
<%
	CollectorModel model = (CollectorModel) request.getAttribute("model");
	if (model != null) {
		for (InstanceModel im : model.getInstances().values()) {
			for (HostModel hm : im.getHostsValues()) {
%>
	<tr><td><%= im.getName() %></td><td><%= hm.getName() %></td><td></td><td><%= hm.getCurrentState() %></td><td><%= hm.getOutput() %></td></tr>
<%
				for (ServiceModel sm : hm.getServicesValues()) {
%>
	<tr><td><%= im.getName() %></td><td><%= hm.getName() %></td><td><%= sm.getName() %></td><td><%= sm.getCurrentState() %></td><td><%= sm.getOutput() %></td></tr>
<%
				}
			}
		}
	}
%>
</table>
</body>
</html>
