<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="java.util.Map, java.util.Date, fr.pelsator.nds.ncas.server.cron.reporting.*" %>
<%
	AvailabilityRateStatisticsModel result = (AvailabilityRateStatisticsModel) request.getAttribute("result");
%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>NCAS - Disponibilité</title></head>
<body>
<p><a href="index">Accueil</a> | <a href="reporting">Rapports</a></p>
<h1><%= result.getName() %></h1>
<p>Du <%= new Date(result.getStart() * 1000) %> au <%= new Date(result.getEnd() * 1000) %> : disponibilité globale <%= result.getGlobalAvailability() %> %</p>
<table border="1">
	<tr><th>Groupe</th><th>Disponibilité</th><th>Eléments</th></tr>
<%
	for (Map.Entry<String, AvailabilityRateModel> e : result.getAvailabilities().entrySet()) {
%>
	<tr><td><%= e.getKey() %></td><td><%= e.getValue().getAvailabilityString() %> %</td><td><%= String.join("<br>", e.getValue().getElements()) %></td></tr>
<%
	}
%>
</table>
</body>
</html>
