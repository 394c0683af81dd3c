<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="java.util.Map, java.util.Date, fr.pelsator.nds.lib.commons.SupElementUUID, fr.pelsator.nds.lib.ncas.models.MetricStatisticsModel, fr.pelsator.nds.ncas.server.cron.reporting.SaturationStatisticsModel" %>
<%
	SaturationStatisticsModel result = (SaturationStatisticsModel) request.getAttribute("result");
%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>NCAS - Saturation</title></head>
<body>
<p><a href="index">Accueil</a> | <a href="reporting">Rapports</a></p>
<h1><%= result.getName() %></h1>
<p>Du <%= new Date(result.getStart() * 1000) %> au <%= new Date(result.getEnd() * 1000) %></p>
<%
	String[] titles = {"Trafic entrant", "Trafic sortant"};
	Map[] traffics = {result.getTrafficIn(), result.getTrafficOut()};
	for (int t = 0; t < titles.length; t++) {
%>
<h2><%= titles[t] %></h2>
<table border="1">
	<tr><th>Rang</th><th>Hôte</th><th>Service</th><th>Moyenne</th><th>95P</th><th>Saturation</th><th>Maximum</th></tr>
<%
		for (Map.Entry<SupElementUUID, MetricStatisticsModel> e : ((Map<SupElementUUID, MetricStatisticsModel>) traffics[t]).entrySet()) {
			MetricStatisticsModel m = e.getValue();
%>
	<tr><td><%= m.getRank() %></td><td><%= e.getKey().getName() %></td><td><%= e.getKey().getServiceName() %></td><td><%= m.getAverageString() %>bps</td>
		<td><%= m.getPercentil95String() %>bps</td><td><%= m.getSaturationPercentageString() %>%</td><td><%= m.getMetric().getMaximum() %></td></tr>
<%
		}
%>
</table>
<%
	}
%>
</body>
</html>
