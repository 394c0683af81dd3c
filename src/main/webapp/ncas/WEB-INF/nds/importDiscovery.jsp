<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="java.util.*, fr.pelsator.nds.ncas.nds.importationModels.*, org.apache.commons.lang.StringEscapeUtils" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>NCAS - Import de la découverte</title></head>
<body>
<p><a href="index">Accueil</a></p>
<h1>Import de la découverte dans Centreon</h1>
<%
	Map<String, HostImportationModel> importation = (Map<String, HostImportationModel>) request.getAttribute("importation");
	Map<String, Integer> escalations = (Map<String, Integer>) request.getAttribute("notification");
	boolean hide = Boolean.TRUE.equals(request.getAttribute("hideAlreadyExistServices"));
	StringBuilder options = new StringBuilder("<option value=\"\"></option>");
	if (escalations != null)
		for (String n : new TreeSet<String>(escalations.keySet()))
			options.append("<option>").append(StringEscapeUtils.escapeHtml(n)).append("</option>");
	if (!Boolean.TRUE.equals(request.getAttribute("isAdtReady")) || importation == null) {
%>
<p>${message}</p>
<%
	} else {
%>
<form method="post" action="centreonimport">
<%
		for (Map.Entry<String, HostImportationModel> e : new TreeMap<String, HostImportationModel>(importation).entrySet()) {
			String h = e.getKey();
			HostImportationModel him = e.getValue();
%>
<h2><%= him.getAddress() %><%= him.isAlreadyExistInDb() ? " (déjà dans Centreon)" : "" %></h2>
Nom <input name="name_<%= h %>" value="<%= StringEscapeUtils.escapeHtml(him.getName()) %>">
Description <input name="desc_<%= h %>" size="60" value="<%= StringEscapeUtils.escapeHtml(him.getDescription()) %>">
Escalade <select name="notification_<%= h %>"><%= options %></select>
<table border="1">
	<tr><th></th><th>Service</th><th>Description</th><th>Info</th><th>Alerte</th><th>Critique</th><th>Escalade</th></tr>
<%
			for (String k : him.getSortedServiceKeySet()) {
				ServiceImportationModel s = him.getServices().get(k);
				if (hide && s.isAlreadyExistInDb())
					continue;
				String p = h + "_" + s.getID();
%>
	<tr><td><input type="checkbox" name="checkbox_<%= h %>" value="<%= StringEscapeUtils.escapeHtml(k) %>" <%= s.getHtmlChecked() %>></td>
		<td><input name="name_<%= p %>" value="<%= StringEscapeUtils.escapeHtml(s.getName()) %>"><%= s.isAlreadyExistInDb() ? " (existe)" : "" %></td>
		<td><input name="description_<%= p %>" value="<%= StringEscapeUtils.escapeHtml(s.getDescription()) %>"></td>
		<td><%= s.getInfo() %></td>
		<td><input name="warning_<%= p %>" size="4" value="<%= s.getWarningLevel() %>"> <%= s.getLevelUnit() %></td>
		<td><input name="critical_<%= p %>" size="4" value="<%= s.getCriticalLevel() %>"> <%= s.getLevelUnit() %></td>
		<td><select name="notification_<%= p %>"><%= options %></select></td></tr>
<%
			}
%>
</table>
<%
		}
%>
<input type="submit" value="Importer dans Centreon">
</form>
<%
	}
%>
</body>
</html>
