<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="fr.pelsator.nds.ncas.TaskBean" %>
<%
	TaskBean ccet = (TaskBean) request.getAttribute("ccet");
	TaskBean ccit = (TaskBean) request.getAttribute("ccit");
%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>NCAS - Outils Nagios</title>
<% if ((ccet != null && (!ccet.isStarted() || ccet.isRunning() || ccet.isCompleted())) || (ccit != null && (!ccit.isStarted() || ccit.isRunning()))) { %>
<meta http-equiv="refresh" content="2;url=nagios">
<% } %>
</head>
<body>
<p><a href="index">Accueil</a></p>
<h1>Outils Nagios</h1>

<h2>Plugins et modèles</h2>
<form method="post" action="nagios">
	<input type="submit" name="cmdinstall" value="Installer les plugins et modèles NDS">
	<input type="submit" name="installIsilon" value="Installer Isilon">
	<input type="submit" name="installOpenManage" value="Installer OpenManage">
</form>

<h2>Export Excel de la configuration</h2>
<form method="post" action="nagios">
	<input type="submit" name="export" value="Exporter">
</form>
<% if (ccet != null) { %>
<p>Export : <%= ccet.getStatus() %> (<%= ccet.getPercent() %> %)</p>
<% } %>

<h2>Import Excel de la configuration</h2>
<form method="post" action="nagios" enctype="multipart/form-data">
	<input type="file" name="fichier"> <input type="submit" name="import" value="Importer">
</form>
<% if (ccit != null) { %>
<p>Import : <%= ccit.getStatus() %> (<%= ccit.getPercent() %> %)</p>
<p><%= ccit.getMessage() %></p>
<% } %>
</body>
</html>
