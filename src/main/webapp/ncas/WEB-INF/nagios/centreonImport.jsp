<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="java.util.Map, fr.pelsator.nds.ncas.nds.importationModels.*" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>NCAS - Import Centreon</title></head>
<body>
<p><a href="index">Accueil</a></p>
<h1>Résultat de l'importation</h1>
<%
	Map<String, HostImportationModel> importation = (Map<String, HostImportationModel>) request.getAttribute("importation");
	if (importation == null) {
%>
<p>Aucune importation.</p>
<%
	} else {
%>
<table border="1">
	<tr><th>Hôte</th><th>Service</th><th>Statut</th><th>Message</th></tr>
<%
		for (HostImportationModel h : importation.values()) {
%>
	<tr><td><%= h.getName() %></td><td></td><td><%= h.isImportStatus() ? "OK" : "NOK" %></td><td><%= h.getImportMessage() == null ? "" : h.getImportMessage() %></td></tr>
<%
			for (ServiceImportationModel s : h.getServices().values()) {
%>
	<tr><td><%= h.getName() %></td><td><%= s.getName() %></td><td><%= s.isImportStatus() ? "OK" : "NOK" %></td><td><%= s.getImportMessage() == null ? "" : s.getImportMessage() %></td></tr>
<%
			}
		}
%>
</table>
<%
	}
%>
<p>${clapi_log}</p>
</body>
</html>
